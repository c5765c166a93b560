// Stand-in for Minecraft 1.20.1's CreativeModeInventoryScreen: the creative inventory with its selected tab, scroll and tab page;
// opening it builds the tabs' contents, a click on a tab selects it, and the tab's items (five rows) and the hotbar are slots: a
// click on an item takes it onto the cursor, one on the hotbar puts it there, which the server's creative player is given.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.CreativeTabsScreenPage;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.registries.ForgeRegistry;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static CreativeModeTab selectedTab;
    private float scrollOffs;
    private final boolean hasPermissions;
    private CreativeTabsScreenPage currentPage;

    public CreativeModeInventoryScreen(Player player, FeatureFlagSet enabledFeatures, boolean hasPermissions) {
        // The player's open menu is left as it was, unlike the game, which makes this picker the
        // player's container menu.
        super(new ItemPickerMenu(player), player.m_150109_(), Component.m_237119_());
        this.f_97727_ = 136;
        this.f_97726_ = 195;
        this.hasPermissions = hasPermissions;
    }

    /** init: each registered tab's contents are built afresh, all tabs on one page; the selected tab stays selected (the
     * stand-in has none of the game's own tabs, so none is selected until the player clicks one) */
    @Override
    protected void m_7856_() {
        // Opens in any game mode and builds no search box, unlike the game, which switches to the
        // survival inventory outside creative.
        super.m_7856_();
        List<CreativeModeTab> tabs = new ArrayList<>(ForgeRegistry.of(Registries.f_279569_).getValues());
        for (CreativeModeTab tab : tabs) tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(hasPermissions));
        currentPage = new CreativeTabsScreenPage(tabs);
        if (selectedTab != null) m_98560_(selectedTab);
    }

    public CreativeTabsScreenPage getCurrentPage() {
        return currentPage;
    }

    /** selectTab: the picker shows the tab's items, scrolled to the top */
    private void m_98560_(CreativeModeTab tab) {
        selectedTab = tab;
        scrollOffs = 0.0F;
        f_97732_.items.clear();
        f_97732_.items.addAll(tab.m_260957_());
        f_97732_.m_98642_(0.0F);
    }

    /** mouseClicked: on a tab's item with nothing carried, its stack is taken onto the cursor (shift-clicked, a full one); with the
     * same carried, a left click adds one (shift, fills it) and a right click takes one off; on another, a left click lets the
     * carried go and a right click takes one off. On the hotbar the stack is put, swapped or taken as in any menu, and the slot
     * goes to the server's player, as the game's creative slot packet (kept only for a creative player). */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        Slot slot = m_97744_(mouseX, mouseY);
        if (slot != null) {
            ItemStack carried = f_97732_.m_142621_(), here = slot.m_7993_();
            boolean full = m_96638_();
            if (slot.f_40219_ >= 45) {
                f_97732_.clicked(slot.f_40219_, button, full, f_96541_.f_91074_);
                int index = slot.f_40219_ - 45;
                ItemStack stack = slot.m_7993_().m_41777_();
                LocalConnection.enqueue(NetworkDirection.PLAY_TO_SERVER, () -> {
                    ServerPlayer player = LocalConnection.player();
                    if (player.m_7500_()) player.m_150109_().m_6836_(index, stack);
                });
            } else if (!carried.m_41619_() && ItemStack.m_150942_(carried, here)) {
                if (button == 1) carried.m_41774_(1);
                else carried.m_41764_(full ? carried.m_41741_() : Math.min(carried.m_41613_() + 1, carried.m_41741_()));
            } else if (carried.m_41619_() && !here.m_41619_()) {
                ItemStack taken = here.m_41777_();
                taken.m_41764_(full ? taken.m_41741_() : here.m_41613_());
                f_97732_.m_142503_(taken);
            } else if (button == 0) {
                f_97732_.m_142503_(ItemStack.f_41583_);
            } else {
                carried.m_41774_(1);
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /** mouseReleased: a left click released over a tab of the page selects it */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            for (CreativeModeTab tab : currentPage.getVisibleTabs()) {
                if (tabClicked(tab, mouseX - f_97735_, mouseY - f_97736_)) {
                    m_98560_(tab);
                    return true;
                }
            }
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /** Whether the point lies on the tab: 26 wide and 32 high, in its column above or below the inventory. */
    private boolean tabClicked(CreativeModeTab tab, double x, double y) {
        int column = currentPage.getColumn(tab);
        int left = tab.m_6563_() ? f_97726_ - 27 * (7 - column) + 1 : 27 * column;
        int top = currentPage.isTop(tab) ? -28 : f_97727_ - 4;
        return x >= left && x < left + 26 && y >= top && y < top + 32;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    public static class ItemPickerMenu extends AbstractContainerMenu {
        private static final SimpleContainer CONTAINER = new SimpleContainer(45);
        private final List<ItemStack> items = new ArrayList<>();

        /** Five rows of nine of the tab's items, then the player's hotbar */
        public ItemPickerMenu(Player player) {
            super(null, 0);
            for (int row = 0; row < 5; row++)
                for (int column = 0; column < 9; column++) m_38897_(new Slot(CONTAINER, row * 9 + column, 9 + column * 18, 18 + row * 18));
            for (int column = 0; column < 9; column++) m_38897_(new Slot(player.m_150109_(), column, 9 + column * 18, 112));
            m_98642_(0.0F);
        }

        /** scrollTo: the rows shown start at that share of those that don't fit */
        public void m_98642_(float pos) {
            int first = Math.max(0, (int) (pos * ((items.size() + 8) / 9 - 5) + 0.5));
            for (int i = 0; i < 45; i++)
                CONTAINER.m_6836_(i, first * 9 + i < items.size() ? items.get(first * 9 + i).m_41777_() : ItemStack.f_41583_);
        }

        /** canScroll: more than five rows of items */
        public boolean m_98654_() {
            return items.size() > 45;
        }

        @Override
        public ItemStack m_7648_(Player player, int index) {
            // Clears nothing, unlike the game, where a shift-click on a hotbar slot of the picker
            // empties that slot.
            return ItemStack.f_41583_;
        }

        @Override
        public boolean m_6875_(Player player) {
            return true;
        }
    }
}
