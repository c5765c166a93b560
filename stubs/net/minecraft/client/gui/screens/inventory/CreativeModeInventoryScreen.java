// Stand-in for Minecraft 1.20.1's CreativeModeInventoryScreen: the creative inventory with its selected tab, scroll and tab page;
// opening it builds the tabs' contents, and a click on a tab selects it.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.CreativeTabsScreenPage;
import net.minecraftforge.registries.ForgeRegistry;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static CreativeModeTab selectedTab;
    private float scrollOffs;
    private final boolean hasPermissions;
    private CreativeTabsScreenPage currentPage;

    public CreativeModeInventoryScreen(Player player, FeatureFlagSet enabledFeatures, boolean hasPermissions) {
        super(new ItemPickerMenu(player), player.m_150109_(), Component.m_237119_());
        this.f_97727_ = 136;
        this.f_97726_ = 195;
        this.hasPermissions = hasPermissions;
    }

    /** init: each registered tab's contents are built afresh, all tabs on one page; the selected tab stays selected (the
     * stand-in has none of the game's own tabs, so none is selected until the player clicks one) */
    @Override
    protected void m_7856_() {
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
        private final List<ItemStack> items = new ArrayList<>();

        public ItemPickerMenu(Player player) {
            super(null, 0);
        }

        /** canScroll: more than five rows of items */
        public boolean m_98654_() {
            return items.size() > 45;
        }

        @Override
        public ItemStack m_7648_(Player player, int index) {
            return ItemStack.f_41583_;
        }

        @Override
        public boolean m_6875_(Player player) {
            return true;
        }
    }
}
