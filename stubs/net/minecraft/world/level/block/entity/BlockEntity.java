// Stand-in for Minecraft 1.20.1 (the host): data and behaviour kept at one block position (BlockEntity), with its NBT save and load, written from the mod's callers.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public abstract class BlockEntity extends CapabilityProvider<BlockEntity> {
    private final BlockEntityType<?> type;
    @Nullable protected Level f_58857_;
    protected final BlockPos f_58858_;
    protected boolean f_58859_;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(BlockEntity.class);
        this.type = type; this.f_58858_ = pos.m_7949_(); this.blockState = state;
        this.gatherCapabilities();
    }

    // Makes a block entity from saved data for the block at pos (null when the block has none).
    @Nullable public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        // Ignores the tag's id and asks the block for its entity; Minecraft's version looks the
        // type up by that id and checks it fits the block.
        if (!(state.m_60734_() instanceof net.minecraft.world.level.block.EntityBlock eb)) return null;
        BlockEntity be = eb.m_142194_(pos, state);
        if (be != null) be.m_142466_(tag);
        return be;
    }

    public BlockEntityType<?> m_58903_() { return type; }
    public BlockPos m_58899_() { return f_58858_; }
    public BlockState m_58900_() { return blockState; }
    public void m_155250_(BlockState state) { this.blockState = state; }
    @Nullable public Level m_58904_() { return f_58857_; }
    public void m_142339_(Level level) { this.f_58857_ = level; }

    public void m_142466_(CompoundTag tag) {}
    protected void m_183515_(CompoundTag tag) {}
    public final CompoundTag m_187480_() { CompoundTag tag = new CompoundTag(); m_183515_(tag); return tag; }
    /**
     * Writes no id, unlike Minecraft's full save, which adds it along with x, y and z.
     */
    public final CompoundTag m_187482_() {
        CompoundTag tag = m_187480_();
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }
    public CompoundTag m_5995_() { return new CompoundTag(); }
    @Nullable public Packet<ClientGamePacketListener> m_58483_() { return null; }

    // Marks the data as changed (the stand-in has no chunk to mark for saving).
    public void m_6596_() {}
    public boolean m_58901_() { return f_58859_; }
    public void m_7651_() { this.f_58859_ = true; }
    public void m_6339_() { this.f_58859_ = false; }

    // Forge's additions.
    public void onLoad() {}
    public void onChunkUnloaded() {}
    public AABB getRenderBoundingBox() { return new AABB(f_58858_.m_123341_() - 1, f_58858_.m_123342_(), f_58858_.m_123343_() - 1, f_58858_.m_123341_() + 2, f_58858_.m_123342_() + 2, f_58858_.m_123343_() + 2); }
}
