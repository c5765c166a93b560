// Stand-in for Minecraft 1.20.1's CreativeModeInventoryScreen: the creative inventory with its selected tab, scroll and tab page.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.CreativeTabsScreenPage;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static CreativeModeTab selectedTab;
    private float scrollOffs;
    private final CreativeTabsScreenPage currentPage;

    public CreativeModeInventoryScreen(Player player, CreativeTabsScreenPage page) {
        super(new ItemPickerMenu(player), player.m_150109_(), net.minecraft.network.chat.Component.m_237119_());
        this.f_97727_ = 136;
        this.f_97726_ = 195;
        this.currentPage = page;
    }

    public CreativeTabsScreenPage getCurrentPage() {
        return currentPage;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }

    public static class ItemPickerMenu extends AbstractContainerMenu {
        private final java.util.List<ItemStack> items = new java.util.ArrayList<>();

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
