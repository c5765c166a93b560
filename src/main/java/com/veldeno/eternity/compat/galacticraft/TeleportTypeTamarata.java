/*
 * Picks a Tamarata landing point on a ring around the centre of block (16, 16); other dimensions
 * get the position back unchanged.
 */
package com.veldeno.eternity.compat.galacticraft;

import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class TeleportTypeTamarata {

    private TeleportTypeTamarata() {
    }

    public static Vec3 landingSite(ServerPlayer player, ServerLevel level, Vec3 pos) {
        if (!TamarataPlanet.is(level)) return pos;

        // Seeded from the player's UUID low bits XOR the level's m_46467_, so the same player with
        // the same value always gets the same spot.
        Random random = new Random(player.m_20148_().getLeastSignificantBits() ^ level.m_46467_());
        double angle = random.nextDouble() * Math.PI * 2.0;
        // The radius is 5 to 8 at a random angle, and pos's y is kept; for example, angle 0 with
        // radius 5 gives x 21.5, z 16.5.
        double radius = 5.0 + random.nextDouble() * 3.0;

        return new Vec3(16.5 + Math.cos(angle) * radius,
                pos.f_82480_,
                16.5 + Math.sin(angle) * radius);
    }
}
