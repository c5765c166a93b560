package com.veldeno.eternity.api.event;

import com.veldeno.eternity.lib.infinity.snap.SnapResult;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Events around a snap.
 * <p>
 * {@link Pre} is cancelable; {@link Post} is not.
 */
public abstract class SnapEvent extends Event {

    private final LivingEntity snapper;
    private final SnapResult mode;

    /**
     * Protected so only subclasses such as Pre and Post build it; both share the snapper and mode.
     */
    protected SnapEvent(LivingEntity snapper, SnapResult mode) {
        this.snapper = snapper;
        this.mode = mode;
    }

    /** The entity whose snap this is. */
    public LivingEntity getSnapper() { return snapper; }

    /** The {@link SnapResult} for this snap. */
    public SnapResult getMode() { return mode; }

    /** Fired before the snap; cancelable. */
    @Cancelable
    public static class Pre extends SnapEvent {
        public Pre(LivingEntity snapper, SnapResult mode) { super(snapper, mode); }
    }

    /** Fired after the snap. Not cancelable. */
    public static class Post extends SnapEvent {
        public Post(LivingEntity snapper, SnapResult mode) { super(snapper, mode); }
    }
}
