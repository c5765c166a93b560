/*
 * Completes an advancement from the eternity namespace for a player by awarding each criterion the
 * player still lacks; the constants are the advancement names callers pass to grant.
 */
package com.veldeno.eternity.world;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Grants the Eternity advancements by awarding every criterion still
 * missing from the player's progress.
 */
public final class Advancements {

    public static final String ROOT = "root";
    public static final String WITNESS = "witness";
    public static final String SURVIVOR = "survivor";
    public static final String SLAYER = "the_slayer_of_eternity";
    public static final String KEEPER = "keeper_of_reality";
    public static final String COMET = "comet_breaker";

    private Advancements() {}

    public static void grant(ServerPlayer player, String name) {
        // Without a server attached there is nothing to look the advancement up in, so nothing is
        // granted.
        if (player.m_20194_() == null) {
            return;
        }
        Advancement adv = player.m_20194_().m_129889_().m_136041_(new ResourceLocation("eternity", name));
        // An unknown name finds no advancement and is ignored.
        if (adv == null) {
            return;
        }
        AdvancementProgress progress = player.m_8960_().m_135996_(adv);
        // Progress that is already complete is left untouched.
        if (progress.m_8193_()) {
            return;
        }
        for (String criterion : progress.m_8219_()) {
            player.m_8960_().m_135988_(adv, criterion);
        }
    }
}
