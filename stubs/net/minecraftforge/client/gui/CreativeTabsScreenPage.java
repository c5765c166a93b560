// Stand-in for Forge 1.20.1 (client GUI): one page of the creative inventory's tabs, written from the mod's callers.
package net.minecraftforge.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.CreativeModeTab;

/** Up to ten tabs: the first five along the top, the rest along the bottom, each row counted from the left. */
public class CreativeTabsScreenPage {
    private final List<CreativeModeTab> tabs;
    private final List<CreativeModeTab> topTabs = new ArrayList<>();
    private final List<CreativeModeTab> bottomTabs = new ArrayList<>();

    public CreativeTabsScreenPage(List<CreativeModeTab> tabs) {
        this.tabs = List.copyOf(tabs);
        for (int i = 0; i < tabs.size(); i++) (i < 5 ? topTabs : bottomTabs).add(tabs.get(i));
    }

    public List<CreativeModeTab> getVisibleTabs() {
        return tabs;
    }

    public boolean isTop(CreativeModeTab tab) {
        return topTabs.contains(tab);
    }

    /** The tab's column in its row, or -1 when it is not on this page. */
    public int getColumn(CreativeModeTab tab) {
        return topTabs.contains(tab) ? topTabs.indexOf(tab) : bottomTabs.indexOf(tab);
    }
}
