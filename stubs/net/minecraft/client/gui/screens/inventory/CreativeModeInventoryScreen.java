// Stand-in for Minecraft 1.20.1 (the host): the creative inventory keeping the selected tab, the scroll offset and Forge's current tab page (CreativeModeInventoryScreen).
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.CreativeTabsScreenPage;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    /** selectedTab */
    private static CreativeModeTab f_98507_;
    /** scrollOffs */
    private float f_98508_;
    private CreativeTabsScreenPage currentPage;

    /** Host: the creative screen of a player over the tabs it shows, the first one selected. */
    public CreativeModeInventoryScreen(Player player, List<CreativeModeTab> tabs) {
        super(new ItemPickerMenu(player), player.m_150109_(), Component.m_237119_());
        this.currentPage = new CreativeTabsScreenPage(tabs);
        if (f_98507_ == null && !tabs.isEmpty()) f_98507_ = tabs.get(0);
        this.f_97727_ = 136;
        this.f_97726_ = 195;
    }

    @Override
    protected void m_7286_(net.minecraft.client.gui.GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {}

    /** Forge: getCurrentPage */
    public CreativeTabsScreenPage getCurrentPage() { return currentPage; }

    public static class ItemPickerMenu extends AbstractContainerMenu {
        /** items */
        public final List<ItemStack> f_98639_ = new ArrayList<>();

        public ItemPickerMenu(Player player) {
            super(null, 0);
        }

        /** canScroll: more items than its 9 x 5 grid. */
        public boolean m_98654_() { return f_98639_.size() > 45; }

        @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
        @Override public boolean m_6875_(Player player) { return true; }
    }
}
