// Stand-in for Palladium: a reference to a texture (a plain texture location in the stand-in).
package net.threetag.palladium.client.dynamictexture;

import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.util.context.DataContext;

public class TextureReference {
    private final ResourceLocation texture;

    public TextureReference(ResourceLocation texture) {
        this.texture = texture;
    }

    public ResourceLocation getTexture(DataContext context) {
        return this.texture;
    }
}
