// Stand-in for Forge 1.20.1 (events): an event type with its fields and getters, written from the mod's callers.
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

/** An event about an explosion. */
public class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    public ExplosionEvent(Level level, Explosion explosion) {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel() {
        return level;
    }

    /** Posted once the explosion knows what it hits; listeners may change both lists. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> blockList;

        /**
         * entityList is dropped and the explosion has no getter here; Forge offers
         * getAffectedEntities and getExplosion.
         */
        public Detonate(Level level, Explosion explosion, List<Entity> entityList, List<BlockPos> blockList) {
            super(level, explosion);
            this.blockList = blockList;
        }

        /** The explosion's own list of positions to blow up. */
        public List<BlockPos> getAffectedBlocks() {
            return blockList;
        }

    }
}
