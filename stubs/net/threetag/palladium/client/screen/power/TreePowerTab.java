// Stand-in for Palladium: a power tab laying out the abilities as a tree (every ability has a GUI position).
package net.threetag.palladium.client.screen.power;

import net.minecraft.client.Minecraft;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;

public class TreePowerTab extends PowerTab {
    public TreePowerTab(Minecraft minecraft, PowersScreen screen, PowerTabType type, int index, IPowerHolder holder) {
        super(minecraft, screen, type, index, holder);
    }

    public static boolean canBeTree(IPowerHolder holder) {
        for (AbilityInstance instance : holder.getAbilities().values())
            if (instance.getProperty(Ability.GUI_POSITION) == null) return false;
        return true;
    }

    public static TreePowerTab create(Minecraft minecraft, PowersScreen screen, int index, IPowerHolder holder) {
        for (PowerTabType type : PowerTabType.values()) {
            if (index < type.getMax()) return new TreePowerTab(minecraft, screen, type, index, holder);
            index -= type.getMax();
        }
        return null;
    }

    /**
     * Builds no tree in this stub, unlike Palladium, which lays out the holder's abilities as
     * nodes.
     */
    @Override
    public void populate() {
    }
}
