package com.veldeno.eternity.api.event;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraftforge.eventbus.api.Event;

/**
 * Fired when the story records a beat. Not cancelable.
 */
public class StoryBeatEvent extends Event {

    /**
     * Null marks a beat tied to no player; beat carries no such annotation and is not checked.
     */
    @Nullable
    private final UUID player;
    private final String beat;

    public StoryBeatEvent(@Nullable UUID player, String beat) {
        this.player = player;
        this.beat = beat;
    }

    /** The player tied to the beat, or {@code null} if there is none. */
    @Nullable
    public UUID getPlayer() { return player; }

    /** The beat id. */
    public String getBeat() { return beat; }
}
