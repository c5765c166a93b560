// Stand-in for Palladium: an icon of a power or ability. Drawing does nothing in the stand-in.
package net.threetag.palladium.util.icon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.threetag.palladium.util.context.DataContext;

public interface IIcon {
    void draw(Minecraft mc, GuiGraphics gui, DataContext context, int x, int y, int width, int height);

    default void draw(Minecraft mc, GuiGraphics gui, DataContext context, int x, int y) {
        draw(mc, gui, context, x, y, 16, 16);
    }

    IconSerializer<?> getSerializer();
}
