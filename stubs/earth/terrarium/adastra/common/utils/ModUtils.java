// Stand-in for Ad Astra: lands a player arriving by rocket at a position in the target level.
package earth.terrarium.adastra.common.utils;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class ModUtils {
    public static void land(ServerPlayer player, ServerLevel targetLevel, Vec3 pos) {
        player.m_8999_(targetLevel, pos.f_82479_, pos.f_82480_, pos.f_82481_, player.m_146908_(), player.m_146909_());
    }
}
