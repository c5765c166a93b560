// Stand-in for the Infinity mod: the look (colours, frames, background) of each stone power's screen. No
// themes are loaded in the stand-in, so theme() finds none.
package net.pugmeowla.infinity.overlay;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class AbilityOverlays {
    private static final Map<ResourceLocation, Theme> THEMES = new HashMap<>();

    public static Theme theme(ResourceLocation power) {
        return THEMES.get(power);
    }

    public record Theme(int line, int lockedLine, int frame, int locked, ResourceLocation frameTexture,
                        ResourceLocation lockedFrameTexture, Background backgroundTexture) {
    }

    /** A background picture. Drawing does nothing in the stand-in. */
    public record Background(ResourceLocation texture) {
        public void draw(GuiGraphics gui, int x, int y) {
        }
    }
}
