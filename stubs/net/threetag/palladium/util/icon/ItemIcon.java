// Stand-in for Palladium: an icon showing an item stack.
package net.threetag.palladium.util.icon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;
import net.threetag.palladium.util.context.DataContext;

public class ItemIcon implements IIcon {
    private final ItemStack stack;

    public ItemIcon(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack stack() {
        return this.stack;
    }

    @Override
    public void draw(Minecraft mc, GuiGraphics gui, DataContext context, int x, int y, int width, int height) {
    }

    @Override
    public IconSerializer<?> getSerializer() {
        // Null in this stub; a Palladium icon gives its own serializer.
        return null;
    }
}
