package com.veldeno.eternity.compat;

import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.infinity.items.InventoryInfinityGauntlet;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityGauntlet;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.pugmeowla.infinity.gauntlet.Gauntlet;

/**
 * Bitmasks of the Infinity Stones an entity holds, one bit per
 * {@link EnumInfinityStone} ordinal.
 */
public final class InfinityStones {

    /**
     * One bit per stone ordinal, e.g. six stones give (1 << 6) - 1 = 63. The stone count must stay
     * below 32 for an int mask.
     */
    public static final int ALL = (1 << EnumInfinityStone.values().length) - 1;

    private InfinityStones() {}

    public static int bit(EnumInfinityStone stone) {
        return 1 << stone.ordinal();
    }

    public static int count(int mask) {
        // Bits outside ALL are ignored, so a stray high bit never inflates the count.
        return Integer.bitCount(mask & ALL);
    }

    /**
     * The bitmask of recognized stones the player carries, wears, or rides with.
     */
    public static int scan(Entity entity) {
        if (!(entity instanceof Player player)) return 0;
        // On the client side Relics.recognized passes every stone, so a remote scan counts copies
        // as well.
        boolean remote = player.m_9236_().f_46443_;
        int mask = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) mask |= of(stack, remote); // main 36 (hotbar + bag)
        for (ItemStack stack : player.m_150109_().f_35975_) mask |= of(stack, remote); // worn armor slots
        for (ItemStack stack : player.m_150109_().f_35976_) mask |= of(stack, remote); // off-hand
        // stones loaded into a ridden destroyer armor count
        if (player.m_20202_() instanceof EntityDestroyerArmor mech) {
            // Only slots 3 through 8 of the ridden armor's inventory are read.
            for (int i = 0; i < 6; i++) mask |= of(mech.getInventory().m_8020_(3 + i), remote);
        }
        // a stone carried on the cursor counts too
        mask |= of(player.f_36096_.m_142621_(), remote);
        // The worn gauntlet is read apart from the inventory slots, so its sockets add to the mask
        // even with no gauntlet item in a slot.
        mask |= worn(player, remote);
        return mask;
    }

    public static int countHeld(Entity entity) {
        return count(scan(entity));
    }

    /** Whether the entity is wielding {@code stone} (main hand, off hand, or worn gauntlet). */
    public static boolean wields(LivingEntity entity, EnumInfinityStone stone) {
        int bit = bit(stone);
        boolean remote = entity.m_9236_().f_46443_;
        // Only the two hands and the worn gauntlet count here; a stone elsewhere in the inventory
        // does not make the entity wield it.
        return ((of(entity.m_21205_(), remote) | of(entity.m_21206_(), remote) | worn(entity, remote))
                & bit) != 0;
    }

    /** Convenience: wields the Power Stone. */
    public static boolean wieldsPower(LivingEntity entity) {
        return wields(entity, EnumInfinityStone.POWER);
    }

    /**
     * Removes one recognized stone of {@code type} from the player's inventory, cursor,
     * ridden destroyer armor, gauntlets or worn gauntlet and returns it, or EMPTY when
     * there is none.
     */
    public static ItemStack take(Player player, EnumInfinityStone type) {
        // The order here decides which copy is removed first: main inventory, off-hand, armor,
        // cursor, then the ridden armor's slots.
        final List<ItemStack> places = new ArrayList<>();
        places.addAll(player.m_150109_().f_35974_);
        places.addAll(player.m_150109_().f_35976_);
        places.addAll(player.m_150109_().f_35975_);
        places.add(player.f_36096_.m_142621_());
        if (player.m_20202_() instanceof EntityDestroyerArmor mech) {
            for (int i = 0; i < 6; i++) places.add(mech.getInventory().m_8020_(3 + i));
        }
        for (ItemStack stack : places) {
            if (stack.m_41619_()) continue;
            if (ItemInfinityStone.is(stack)
                    && ItemInfinityStone.getType(stack) == type
                    && Relics.recognized(stack, false)) {
                // Splits one item off the slot's own stack, so the slot shrinks in place and the
                // result holds one item.
                return stack.m_41620_(1);
            }
            if (ItemInfinityGauntlet.is(stack) && stack.m_41782_()) {
                var gauntlet = new InventoryInfinityGauntlet(stack);
                for (int i = 0; i < gauntlet.getSizeInventory(); i++) {
                    ItemStack socket = gauntlet.getStackInSlot(i);
                    if (socket.m_41619_()) continue;
                    if (ItemInfinityStone.is(socket)
                            && ItemInfinityStone.getType(socket) == type
                            && Relics.recognized(socket, false)) {
                        // Copied first, because the socket is replaced with EMPTY on the next
                        // line.
                        ItemStack out = socket.m_41777_();
                        gauntlet.setInventorySlotContents(i, ItemStack.f_41583_);
                        gauntlet.markDirty();
                        return out;
                    }
                }
            }
        }
        // finally, the sockets of the worn gauntlet
        var worn = Gauntlet.worn(player);
        if (worn != null) {
            // The same 27-slot container as ofSockets, so both read saved sockets alike.
            var sockets = new SimpleContainer(27);
            Gauntlet.load(worn.stones(player), sockets);
            for (int i = 0; i < sockets.m_6643_(); i++) {
                ItemStack socket = sockets.m_8020_(i);
                if (socket.m_41619_() || ItemInfinityStone.getType(socket) != type) continue;
                if (!Relics.recognized(socket, false)) continue;
                sockets.m_6836_(i, ItemStack.f_41583_);
                // The remaining sockets are saved back before returning, so the worn gauntlet no
                // longer holds the removed stone.
                worn.setStones(player, Gauntlet.save(sockets));
                return socket;
            }
        }
        return ItemStack.f_41583_;
    }

    /** Relic bits of the stones in a saved socket container. */
    private static int ofSockets(@Nullable CompoundTag stones, boolean remote) {
        if (stones == null) return 0;
        var sockets = new SimpleContainer(27);
        Gauntlet.load(stones, sockets);
        int mask = 0;
        for (int i = 0; i < sockets.m_6643_(); i++) {
            ItemStack socket = sockets.m_8020_(i);
            if (socket.m_41619_() || !ItemInfinityStone.is(socket)) continue;
            // unrecognized copies grant nothing
            if (!Relics.recognized(socket, remote)) continue;
            EnumInfinityStone type = ItemInfinityStone.getType(socket);
            // A stone with no type adds nothing rather than failing.
            mask |= (type == null) ? 0 : bit(type);
        }
        return mask;
    }

    /** Relic bits of the gauntlet the entity wears, if any. */
    private static int worn(LivingEntity entity, boolean remote) {
        var worn = Gauntlet.worn(entity);
        return (worn == null) ? 0 : ofSockets(worn.stones(entity), remote);
    }

    private static int of(ItemStack stack, boolean remote) {
        if (stack.m_41619_()) return 0;
        if (ItemInfinityStone.is(stack)) {
            if (!Relics.recognized(stack, remote)) return 0; // unrecognized copies grant nothing
            EnumInfinityStone type = ItemInfinityStone.getType(stack);
            return (type == null) ? 0 : bit(type);
        }
        // a gauntlet projects the stones socketed in it
        if (ItemInfinityGauntlet.is(stack) && stack.m_41782_()) {
            // Only gauntlets with a tag are read; an untagged gauntlet contributes 0.
            return ofSockets(Gauntlet.stones(stack), remote);
        }
        return 0;
    }

    /** A fresh stack of the stone with the given ordinal, or EMPTY. */
    public static ItemStack stack(int ordinal) {
        // An out-of-range ordinal gives EMPTY instead of throwing.
        if (ordinal < 0 || ordinal >= EnumInfinityStone.values().length) return ItemStack.f_41583_;
        Item item = EnumInfinityStone.values()[ordinal].getItem();
        return (item == null) ? ItemStack.f_41583_ : new ItemStack(item);
    }

    /** The relic bits a stack contributes, read as on the server. */
    public static int maskOf(ItemStack stack) {
        // Always applies the ledger check, whichever side calls it.
        return of(stack, false);
    }
}
