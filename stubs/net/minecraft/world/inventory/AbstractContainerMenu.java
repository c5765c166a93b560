// Stand-in for Minecraft 1.20.1 (the host): a plain menu: its slots, data slots, carried stack, the shift-click moving of stacks,
// a slot's click, and the changes the server's menu sends to the client's.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    public final int f_38840_;
    @Nullable private final MenuType<?> menuType;
    private final List<ContainerData> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    /** What the client was last sent: the slots, the carried stack (last) and the data values. */
    private final List<ItemStack> sent = new ArrayList<>();
    private final List<Integer> sentData = new ArrayList<>();

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.f_38840_ = containerId;
        this.menuType = menuType;
    }

    /** getType */
    public MenuType<?> m_6772_() { return menuType; }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    protected void m_38884_(ContainerData data) { dataSlots.add(data); }

    public Slot m_38853_(int index) { return f_38839_.get(index); }

    public abstract ItemStack m_7648_(Player player, int index);

    public abstract boolean m_6875_(Player player);

    public boolean m_6366_(Player player, int id) { return false; }

    /** broadcastChanges: the changed slots, carried stack and data go to the client's menu of this id, as the game's packets do */
    public void m_38946_() {
        List<ItemStack> now = new ArrayList<>();
        for (Slot slot : f_38839_) now.add(slot.m_7993_());
        now.add(carried);
        for (int i = 0; i < now.size(); i++) {
            if (i < sent.size() && ItemStack.m_41728_(sent.get(i), now.get(i))) continue;
            ItemStack copy = now.get(i).m_41777_();
            if (i < sent.size()) sent.set(i, copy); else sent.add(copy);
            int index = i;
            toClient(menu -> {
                if (index < menu.f_38839_.size()) menu.f_38839_.get(index).m_5852_(copy.m_41777_());
                else menu.carried = copy.m_41777_();
            });
        }
        int id = 0;
        for (ContainerData data : dataSlots)
            for (int i = 0; i < data.m_6499_(); i++, id++) {
                int value = data.m_6413_(i);
                if (id < sentData.size() && sentData.get(id) == value) continue;
                if (id < sentData.size()) sentData.set(id, value); else sentData.add(value);
                int index = id;
                toClient(menu -> menu.setData(index, value));
            }
    }

    private void toClient(java.util.function.Consumer<AbstractContainerMenu> change) {
        LocalConnection.enqueue(NetworkDirection.PLAY_TO_CLIENT, () -> {
            AbstractContainerMenu menu = Minecraft.m_91087_().f_91074_ == null ? null : Minecraft.m_91087_().f_91074_.f_36096_;
            if (menu != null && menu != this && menu.f_38840_ == f_38840_) change.accept(menu);
        });
    }

    /** setData: the data value of that index, counted across the data slots */
    public void setData(int id, int value) {
        for (ContainerData data : dataSlots) {
            if (id < data.m_6499_()) {
                data.m_8050_(id, value);
                return;
            }
            id -= data.m_6499_();
        }
    }

    /**
     * Host: a click on a slot (the game's clicked, for its pickup and quick-move clicks). A shift-click moves the stack by
     * quickMoveStack; a left click takes the slot's stack, puts down or swaps the carried one, a right click takes half
     * or puts down one.
     */
    public void clicked(int slotId, int button, boolean quickMove, Player player) {
        // An id outside the list, as -999 for a click outside the window, is just ignored; the
        // game's menu drops the carried stack there, all of it on a left click and one on a right.
        if (slotId < 0 || slotId >= f_38839_.size()) return;
        Slot slot = f_38839_.get(slotId);
        if (quickMove) {
            for (ItemStack moved = m_7648_(player, slotId); !moved.m_41619_() && slot.m_7993_().m_41720_() == moved.m_41720_(); moved = m_7648_(player, slotId)) {
            }
            return;
        }
        ItemStack here = slot.m_7993_();
        if (carried.m_41619_()) {
            if (here.m_41619_()) return;
            // No mayPickup check is made before taking, unlike the game's menu, whose tryRemove
            // asks the slot first.
            ItemStack taken = here.m_41620_(button == 0 ? here.m_41613_() : (here.m_41613_() + 1) / 2);
            slot.m_6654_();
            slot.m_142406_(player, taken);
            carried = taken;
        } else if (slot.m_5857_(carried)) {
            int max = maxFor(slot, carried);
            if (here.m_41619_()) {
                slot.m_5852_(carried.m_41620_(Math.min(button == 0 ? carried.m_41613_() : 1, max)));
            } else if (ItemStack.m_150942_(here, carried)) {
                int put = Math.min(button == 0 ? carried.m_41613_() : 1, max - here.m_41613_());
                if (put > 0) {
                    here.m_41769_(put);
                    carried.m_41774_(put);
                    slot.m_6654_();
                }
            } else if (carried.m_41613_() <= max) {
                slot.m_5852_(carried);
                carried = here;
            }
        }
    }

    public ItemStack m_142621_() { return carried; }

    public void m_142503_(ItemStack stack) { this.carried = stack; }

    private static int maxFor(Slot slot, ItemStack stack) { return Math.min(slot.m_6641_(), stack.m_41741_()); }

    /** Moves the stack into the slots from start to end (backwards if reverse), merging first; true if any moved. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41741_() > 1) {
            int i = reverse ? end - 1 : start;
            while (!stack.m_41619_() && (reverse ? i >= start : i < end)) {
                Slot slot = f_38839_.get(i);
                ItemStack here = slot.m_7993_();
                if (!here.m_41619_() && ItemStack.m_150942_(stack, here)) {
                    int total = here.m_41613_() + stack.m_41613_();
                    int max = maxFor(slot, stack);
                    if (total <= max) {
                        stack.m_41764_(0);
                        here.m_41764_(total);
                        slot.m_6654_();
                        moved = true;
                    } else if (here.m_41613_() < max) {
                        stack.m_41774_(max - here.m_41613_());
                        here.m_41764_(max);
                        slot.m_6654_();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.m_41619_()) {
            int i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = f_38839_.get(i);
                if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                    int max = maxFor(slot, stack);
                    slot.m_5852_(stack.m_41620_(Math.min(stack.m_41613_(), max)));
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
