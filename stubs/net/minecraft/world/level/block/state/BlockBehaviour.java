// Stand-in for Minecraft 1.20.1 (the host): a block's settings (BlockBehaviour and its Properties), kept as values, written from the mod's callers.
package net.minecraft.world.level.block.state;

import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public abstract class BlockBehaviour {
    protected final Properties f_60439_;

    protected BlockBehaviour(Properties properties) { this.f_60439_ = properties; }

    public Properties properties() { return f_60439_; }

    public interface StatePredicate {
        boolean m_61035_(BlockState state, BlockGetter level, BlockPos pos);
    }

    public interface StateArgumentPredicate<A> {
        boolean m_61030_(BlockState state, BlockGetter level, BlockPos pos, A arg);
    }

    public static class Properties {
        public Function<BlockState, MapColor> mapColor = s -> MapColor.f_283808_;
        public boolean hasCollision = true;
        public boolean canOcclude = true;
        public boolean isAir;
        public boolean liquid;
        public boolean replaceable;
        public boolean ignitedByLava;
        public boolean requiresCorrectToolForDrops;
        public boolean noLootTable;
        public boolean isRandomlyTicking;
        public float destroyTime;
        public float explosionResistance;
        public SoundType soundType = SoundType.f_56742_;
        public ToIntFunction<BlockState> lightEmission = s -> 0;
        public PushReaction pushReaction = PushReaction.NORMAL;
        /**
         * Always true here; the game's default needs a full-block collision shape.
         */
        public StatePredicate isRedstoneConductor = (s, l, p) -> true;
        /**
         * Always true here; the game's default also needs the state to block motion and have a
         * full collision shape.
         */
        public StatePredicate isSuffocating = (s, l, p) -> true;
        /**
         * Always true here; the game's default needs a sturdy top face and light emission under
         * 14.
         */
        public StateArgumentPredicate<EntityType<?>> isValidSpawn = (s, l, p, t) -> true;

        public static Properties m_284310_() { return new Properties(); }

        public Properties m_284180_(MapColor c) { this.mapColor = s -> c; return this; }
        public Properties m_284495_(Function<BlockState, MapColor> f) { this.mapColor = f; return this; }
        public Properties m_60913_(float destroyTime, float resistance) { this.destroyTime = destroyTime; this.explosionResistance = Math.max(0, resistance); return this; }
        public Properties m_60966_() { return m_60913_(0, 0); }
        public Properties m_60918_(SoundType s) { this.soundType = s; return this; }
        public Properties m_60953_(ToIntFunction<BlockState> f) { this.lightEmission = f; return this; }
        public Properties m_60955_() { this.canOcclude = false; return this; }
        public Properties m_60910_() { this.hasCollision = false; this.canOcclude = false; return this; }
        public Properties m_278166_(PushReaction r) { this.pushReaction = r; return this; }
        public Properties m_60999_() { this.requiresCorrectToolForDrops = true; return this; }
        public Properties m_222994_() { this.noLootTable = true; return this; }
        public Properties m_60977_() { this.isRandomlyTicking = true; return this; }
        public Properties m_278183_() { this.ignitedByLava = true; return this; }
        public Properties m_60971_(StatePredicate p) { this.isRedstoneConductor = p; return this; }
        public Properties m_60960_(StatePredicate p) { this.isSuffocating = p; return this; }
        public Properties m_60922_(StateArgumentPredicate<EntityType<?>> p) { this.isValidSpawn = p; return this; }
        // For the host's own blocks: air, liquids, replaceable plants.
        public Properties air() { this.isAir = true; return m_60910_(); }
        /**
         * Here liquid() also sets replaceable and no collision; in the game it sets only the
         * liquid flag.
         */
        public Properties liquid() { this.liquid = true; this.replaceable = true; return m_60910_(); }
        public Properties replaceable() { this.replaceable = true; return this; }
    }
}
