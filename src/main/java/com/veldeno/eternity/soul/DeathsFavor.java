package com.veldeno.eternity.soul;

import com.veldeno.eternity.story.StoryData;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Death's favor: until a player is forsaken, death sends them back; once forsaken,
 * the next death leaves the soul behind.
 */
public final class DeathsFavor {

    /** The story beat that marks a forsaken player. */
    public static final String FORSAKEN = "death_forsaken";

    private DeathsFavor() {
    }

    /** True until the player has been forsaken. */
    public static boolean holds(ServerPlayer player) {
        // The player counts as favored until the forsaken beat is recorded.
        return !StoryData.get().player(player.m_20148_()).seen(FORSAKEN);
    }

    /** Marks the player as forsaken, once, and tells them so. */
    public static void forsake(ServerPlayer player) {
        StoryData data = StoryData.get();
        // add returns false when the beat is already present, so later calls save nothing, send no
        // message and do no sync.
        if (data.player(player.m_20148_()).beats.add(FORSAKEN)) {
            data.m_77762_();
            player.m_213846_(Component.m_237113_(
                            "Something cold lets go of you. She won't send you back again: the next time you die, your soul stays behind.")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            Souls.sync(player, Souls.FX_NONE);
        }
    }
}
