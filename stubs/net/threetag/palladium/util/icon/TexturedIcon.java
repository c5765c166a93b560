// Stand-in for Palladium: an icon showing a texture.
package net.threetag.palladium.util.icon;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.util.context.DataContext;

public class TexturedIcon implements IIcon {
    private final ResourceLocation texture;

    public TexturedIcon(ResourceLocation texture) {
        this.texture = texture;
    }

    @Override
    public void draw(Minecraft mc, GuiGraphics gui, DataContext context, int x, int y, int width, int height) {
    }

    @Override
    public IconSerializer<?> getSerializer() {
        return null;
    }
}
