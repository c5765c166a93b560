// Stand-in for the Infinity mod: the gauntlet's snap. start() picks the targets (every other living being,
// the hostile ones, or every other other player) and each server tick snaps a few of them away (players to the
// world's spawn) until none are left; destroyStones() empties the sockets of the gauntlet in use.
package net.pugmeowla.infinity.forge;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.pugmeowla.infinity.gauntlet.Gauntlet;

public class SnapManager {
    private static final int PER_TICK = 4;
    private static final Map<MinecraftServer, Deque<Entity>> ACTIVE_SNAPS = new HashMap<>();

    static {
        MinecraftForge.EVENT_BUS.addListener(SnapManager::onServerTick);
    }

    public static boolean start(ServerPlayer snapper, SnapType type) {
        MinecraftServer server = snapper.m_20194_();
        if (server == null || ACTIVE_SNAPS.containsKey(server)) return false;
        List<Entity> candidates = new ArrayList<>();
        if (type == SnapType.PLAYERS) {
            for (ServerPlayer player : server.m_6846_().m_11314_())
                if (player != snapper) candidates.add(player);
        } else {
            for (Entity entity : snapper.m_284548_().m_8583_()) {
                if (entity == snapper || !(entity instanceof LivingEntity) || !entity.m_6084_()) continue;
                if (type == SnapType.HOSTILE && !(entity instanceof Enemy)) continue;
                candidates.add(entity);
            }
        }
        Deque<Entity> targets = new ArrayDeque<>();
        for (int i = 0; i < candidates.size(); i++)
            if (type == SnapType.HOSTILE || i % 2 == 1) targets.add(candidates.get(i));
        ACTIVE_SNAPS.put(server, targets);
        return true;
    }

    /** Empties the sockets of the gauntlet the player uses; false when there were no stones. */
    public static boolean destroyStones(ServerPlayer player) {
        ItemStack gauntlet = Gauntlet.active(player);
        CompoundTag stones = gauntlet.m_41619_() ? null : Gauntlet.stones(gauntlet);
        if (stones == null || stones.m_128456_()) return false;
        Gauntlet.setStones(gauntlet, new CompoundTag());
        return true;
    }

    /** A snapped player is sent to the world's spawn; anything else is killed. */
    private static void snapEntity(Entity target) {
        if (!(target instanceof ServerPlayer player)) {
            target.m_6074_();
            return;
        }
        ServerLevel overworld = player.f_8924_.m_129783_();
        BlockPos spawn = overworld.m_220360_();
        target.m_264318_(overworld, spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, Set.of(), target.m_146908_(), target.m_146909_());
    }

    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Deque<Entity> targets = ACTIVE_SNAPS.get(event.getServer());
        if (targets == null) return;
        for (int i = 0; i < PER_TICK && !targets.isEmpty(); i++) {
            Entity target = targets.poll();
            if (target.m_6084_()) snapEntity(target);
        }
        if (targets.isEmpty()) ACTIVE_SNAPS.remove(event.getServer());
    }

    public enum SnapType {
        HALF, HOSTILE, PLAYERS
    }
}
