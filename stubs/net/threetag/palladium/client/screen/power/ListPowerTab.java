// Stand-in for Palladium: a power tab listing the abilities.
package net.threetag.palladium.client.screen.power;

import net.minecraft.client.Minecraft;
import net.threetag.palladium.power.IPowerHolder;

public class ListPowerTab extends PowerTab {
    public ListPowerTab(Minecraft minecraft, PowersScreen screen, PowerTabType type, int index, IPowerHolder holder) {
        super(minecraft, screen, type, index, holder);
    }

    public static ListPowerTab create(Minecraft minecraft, PowersScreen screen, int index, IPowerHolder holder) {
        for (PowerTabType type : PowerTabType.values()) {
            if (index < type.getMax()) return new ListPowerTab(minecraft, screen, type, index, holder);
            index -= type.getMax();
        }
        return null;
    }

    /**
     * Adds no entries in this stub, unlike Palladium, which lists the holder's abilities.
     */
    @Override
    public void populate() {
    }
}
