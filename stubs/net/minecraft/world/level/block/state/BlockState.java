// Stand-in for Minecraft 1.20.1 (the host): one state of a block with its property values (BlockState); states are interned and ask their block for behaviour, written from the mod's callers.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = values; }

    public Block m_60734_() { return owner; }
    public Map<Property<?>, Comparable<?>> values() { return values; }

    public boolean m_61138_(Property<?> p) { return values.containsKey(p); }
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> p) {
        // Vanilla blocks of the stand-in don't all declare their properties: a property never set reads as its first value.
        Comparable<?> v = values.get(p);
        // The game throws IllegalArgumentException for a property the block doesn't have.
        return v == null ? p.values().get(0) : (T) v;
    }
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> p, V value) {
        // ...and setting one they lack adds it to the state.
        if (!p.values().contains(value)) throw new IllegalArgumentException("Cannot set property " + p + " to " + value + " on " + owner + ", it is not an allowed value");
        if (value.equals(values.get(p))) return this;
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        // In the game, setting a property the block lacks throws IllegalArgumentException instead.
        next.put(p, value);
        return owner.m_49965_().state(next);
    }

    public boolean m_60713_(Block b) { return owner == b; }
    public boolean m_204336_(TagKey<Block> tag) {
        return BuiltInRegistries.f_256975_.m_7981_(owner) != null && BuiltInRegistries.f_256975_.m_263177_(owner).m_203656_(tag);
    }
    public boolean m_60795_() { return owner.properties().isAir; }
    public boolean m_155947_() { return owner instanceof EntityBlock; }
    public boolean m_247087_() { return owner.properties().replaceable || owner.properties().isAir; }
    /**
     * The context is ignored; the game's default also refuses when the held item is this block's
     * own item.
     */
    public boolean m_60629_(BlockPlaceContext context) { return m_247087_(); }
    public boolean m_280296_() { return !m_60795_() && owner.properties().hasCollision && !owner.properties().liquid; }
    public boolean m_280555_() { return m_280296_(); }
    public FluidState m_60819_() { return owner.m_5888_(this); }
    public float m_60800_(BlockGetter level, BlockPos pos) { return owner.properties().destroyTime; }
    public float m_60625_(Player player, BlockGetter level, BlockPos pos) { return owner.m_5880_(this, player, level, pos); }
    public int m_60791_() { return owner.properties().lightEmission.applyAsInt(this); }
    public int m_60739_(BlockGetter level, BlockPos pos) { return owner.m_7753_(this, level, pos); }
    public RenderShape m_60799_() { return owner.m_7514_(this); }
    public SoundType m_60827_() { return owner.properties().soundType; }
    public long m_60726_(BlockPos pos) {
        long l = (long) (pos.m_123341_() * 3129871) ^ (long) pos.m_123343_() * 116129781L ^ (long) pos.m_123342_();
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }
    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return owner.m_5940_(this, level, pos, CollisionContext.m_82749_()); }
    public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.m_5939_(this, level, pos, ctx); }
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return m_60742_(level, pos, CollisionContext.m_82749_()); }
    public boolean m_60838_(BlockGetter level, BlockPos pos) { return Shapes.isFullBlock(m_60812_(level, pos)); }
    /**
     * The face is ignored, so the whole collision shape must be full; the game checks only that
     * face, so a bottom slab's underside is sturdy there but not here.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return Shapes.isFullBlock(m_60812_(level, pos)); }
    public boolean m_60710_(LevelReader level, BlockPos pos) { return owner.m_7898_(this, level, pos); }
    public boolean m_60823_() { return owner.m_6724_(this); }
    public void m_222972_(ServerLevel level, BlockPos pos, RandomSource random) { owner.m_213898_(this, level, pos, random); }
    // Forge's additions: slipperiness (the vanilla default) and whether fire spreads to it (blocks that lava ignites).
    public float getFriction(LevelReader level, BlockPos pos, @javax.annotation.Nullable net.minecraft.world.entity.Entity entity) { return 0.6F; }
    public boolean isFlammable(BlockGetter level, BlockPos pos, Direction face) { return owner.properties().ignitedByLava; }
    // Each neighbour's shape is updated for this state; a neighbour whose state changes is set, or destroyed when it becomes air.
    public void m_60701_(LevelAccessor level, BlockPos pos, int flags) {
        // No recursion limit is kept here; the game's stops after 512 nested updates and doesn't
        // destroy blocks on the client.
        for (Direction d : new Direction[] {Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH, Direction.DOWN, Direction.UP}) {
            BlockPos at = pos.m_121945_(d);
            BlockState was = level.m_8055_(at);
            BlockState now = was.m_60734_().m_7417_(was, d.m_122424_(), this, level, at, pos);
            if (now == was) continue;
            if (now.m_60795_()) level.m_46961_(at, (flags & 32) == 0);
            else level.m_7731_(at, now, flags & -33);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) { return p.valueName((T) v); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("Block{").append(owner.idString()).append('}');
        if (!values.isEmpty()) {
            b.append('[');
            values.forEach((p, v) -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(p.getName()).append('=').append(name(p, v)));
            b.append(']');
        }
        return b.toString();
    }
}
