package com.veldeno.eternity.compat;

import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.lib.lucraft.infinity.items.InventoryInfinityGauntlet;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemIndestructible;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityGauntlet;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * Walks into nested inventories: gauntlet sockets and container items that keep
 * their contents in BlockEntityTag. Depth-capped so a tampered save cannot recurse
 * forever.
 */
public final class RelicScanner {

    /**
     * Depth starts at 0, so four levels are examined: the stack itself and three nested
     * containers.
     */
    private static final int MAX_DEPTH = 3;

    private RelicScanner() {}

    /**
     * Call {@code found} for every recognized stone or astral regulator inside
     * {@code stack}.
     */
    public static void forEachRelic(ItemStack stack, Consumer<ItemStack> found) {
        // Stones must pass the server-side ledger check; astral regulators are reported without
        // any check.
        visit(stack, s -> (ItemInfinityStone.is(s) && Relics.recognized(s, false))
                || s.m_41720_() instanceof ItemAstralRegulator, found, 0);
    }

    /**
     * Whether anything inside is an indestructible item. Walks gauntlet sockets and
     * BlockEntityTag item lists.
     */
    public static boolean containsIndestructible(ItemStack stack) {
        boolean[] any = {false};
        // The one-element array lets the lambda record a hit. The walk does not stop at the first
        // match.
        visit(stack, s -> s.m_41720_() instanceof ItemIndestructible, s -> any[0] = true, 0);
        return any[0];
    }

    /**
     * The walk both of them share. A matching stack is reported and not descended
     * into; otherwise gauntlet sockets or BlockEntityTag items are visited.
     */
    private static void visit(ItemStack stack, Predicate<ItemStack> match, Consumer<ItemStack> found, int depth) {
        if (stack.m_41619_() || depth > MAX_DEPTH) return;
        // A matching stack is not opened, so the contents of a matching container are never
        // reported.
        if (match.test(stack)) {
            found.accept(stack);
            return;
        }
        if (ItemInfinityGauntlet.is(stack)) {
            if (stack.m_41782_()) {
                var gauntlet = new InventoryInfinityGauntlet(stack);
                for (int i = 0; i < gauntlet.getSizeInventory(); i++) visit(gauntlet.getStackInSlot(i), match, found, depth + 1);
            }
            // A gauntlet never falls through to the BlockEntityTag branch, even if it has such a
            // tag.
            return;
        }
        // shulker-style: contents live in BlockEntityTag.Items
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128425_("BlockEntityTag", 10)) {
            ListTag items = tag.m_128469_("BlockEntityTag").m_128437_("Items", 10);
            for (int i = 0; i < items.size(); i++) {
                // Each entry is decoded into a new stack, so consumers receive copies rather than
                // the stored contents.
                visit(ItemStack.m_41712_(items.m_128728_(i)), match, found, depth + 1);
            }
        }
    }
}
