// Stand-in for Palladium: an icon showing a texture (drawing does nothing in the stand-in).
package net.threetag.palladium.util.icon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.threetag.palladium.util.context.DataContext;

public class TexturedIcon implements IIcon {
    @Override
    public void draw(Minecraft mc, GuiGraphics gui, DataContext context, int x, int y, int width, int height) {
    }

    @Override
    public IconSerializer<?> getSerializer() {
        // Null in this stub; Palladium gives this icon's serializer.
        return null;
    }
}
