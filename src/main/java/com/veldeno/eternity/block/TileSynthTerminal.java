/*
 * Keeps one mind chip in a one-slot container, saves it under "Items", and opens a
 * ContainerSynthTerminal menu over it. write swaps the chip for a programmed copy only while the
 * player is within reach. The container passes its change and reach checks through to this block
 * entity, so slot edits are saved and a removed terminal refuses use.
 */
package com.veldeno.eternity.block;

import com.veldeno.eternity.entity.SynthProgram;
import com.veldeno.eternity.inventory.ContainerSynthTerminal;
import com.veldeno.eternity.item.ItemMindChip;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The terminal's block entity: a single mind chip slot that programs can be written to.
 */
public class TileSynthTerminal extends BlockEntity implements MenuProvider {

    /**
     * Slot changes also mark the block entity dirty, so the chunk saves the new chip.
     */
    private final SimpleContainer inventory = new SimpleContainer(1) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            TileSynthTerminal.this.m_6596_();
        }

        @Override
        public boolean m_6542_(Player player) {
            // 64.0 is a squared distance, so the player must be within 8 blocks of the block
            // centre.
            return !TileSynthTerminal.this.m_58901_()
                    && player.m_20238_(Vec3.m_82512_(TileSynthTerminal.this.f_58858_)) <= 64.0;
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            return ItemMindChip.isBrain(stack);
        }

        @Override
        public int m_6893_() {
            // A stack limit of 1 keeps at most one chip in the slot.
            return 1;
        }
    };

    public TileSynthTerminal(BlockPos pos, BlockState state) {
        super(EternityBlocks.TILE_SYNTH_TERMINAL.get(), pos, state);
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    /**
     * Writes the program to the chip in the slot. Returns false when the slot holds no mind
     * chip or the player is out of reach.
     */
    public boolean write(Player player, SynthProgram program) {
        ItemStack chip = inventory.m_8020_(0);
        // The reach rule is the container's own validity check, so menu use and writing share one
        // limit.
        if (!ItemMindChip.isBrain(chip) || !inventory.m_6542_(player)) return false;
        // The chip is set through the container, so its overridden change hook marks this block
        // entity dirty.
        inventory.m_6836_(0, ItemMindChip.program(chip, program, player));
        if (f_58857_ != null) {
            // An empty program plays a different sound from a real one.
            f_58857_.m_5594_(null, f_58858_,
                    program.isEmpty() ? SoundEvents.f_11738_ : SoundEvents.f_11739_,
                    SoundSource.BLOCKS, 0.8F, 1.6F);
        }
        return true;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.eternity.synth_terminal");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory player, Player who) {
        return new ContainerSynthTerminal(id, player, this);
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        nbt.m_128365_("Items", inventory.m_7927_());
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        // 10 is the compound tag type, so only compound entries are read back.
        inventory.m_7797_(nbt.m_128437_("Items", 10));
    }

}
