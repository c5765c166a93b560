// Stand-in for Forge's CreativeTabsScreenPage (1.20.1): one page of creative tabs, ten a page, five on top and five below.
package net.minecraftforge.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeTabsScreenPage {
    private final List<CreativeModeTab> tabs;
    private final List<CreativeModeTab> topTabs = new ArrayList<>();
    private final List<CreativeModeTab> bottomTabs = new ArrayList<>();

    public CreativeTabsScreenPage(List<CreativeModeTab> tabs) {
        this.tabs = tabs;
        // Seven tabs go four on top and three below; Forge puts the first five on top.
        for (int i = 0; i < tabs.size(); i++) (i < tabs.size() / 2 + tabs.size() % 2 ? topTabs : bottomTabs).add(tabs.get(i));
    }

    public List<CreativeModeTab> getVisibleTabs() {
        return tabs;
    }

    public boolean isTop(CreativeModeTab tab) {
        return topTabs.contains(tab);
    }

    public int getColumn(CreativeModeTab tab) {
        return isTop(tab) ? topTabs.indexOf(tab) : bottomTabs.indexOf(tab);
    }
}
