package com.veldeno.eternity.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Per-sub-box emission mask. A sub-box counts as lit when its texture area holds any non-black
 * pixel; dark sub-boxes can be hidden so a glow pass draws only the lit ones. Masks are cached per
 * texture.
 */
@OnlyIn(Dist.CLIENT)
final class GlowMask {

    /**
     * Entry i here goes with entry i of boxes and of every cached mask, so the two lists must stay
     * the same length and order.
     */
    private final List<ModelPart> parts;
    private final List<SynthezoidParts.Box> boxes;
    private final Map<ResourceLocation, boolean[]> lit = new HashMap<>();

    GlowMask(List<ModelPart> parts, List<SynthezoidParts.Box> boxes) {
        this.parts = parts;
        this.boxes = boxes;
    }

    /** Walks the rig's bones from the root, then returns one handle per sub-box in {@code spec.boxes} order. */
    static List<ModelPart> parts(ModelPart root, SynthezoidParts spec) {
        Map<String, ModelPart> bones = new HashMap<>();
        bones.put("root", root);
        // A bone's parent must already be in the map when the bone is reached; otherwise the
        // lookup yields null and the call on it throws.
        for (SynthezoidParts.Bone bone : spec.bones.values())
            bones.put(bone.name(), bones.get(bone.parent()).m_171324_(bone.name()));

        List<ModelPart> parts = new ArrayList<>();
        for (SynthezoidParts.Box box : spec.boxes)
            parts.add(bones.get(box.bone).m_171324_(box.id));
        return parts;
    }

    /**
     * Hides every sub-box that has no lit pixels in the given texture. The flags stay set on the
     * shared parts until {@link #restore} is called.
     */
    void hideDark(ResourceLocation texture) {
        boolean[] mask = lit.computeIfAbsent(texture, this::scan);
        // Sets the flag on every part, so a part left hidden by an earlier call is shown again
        // when its box is lit.
        for (int i = 0; i < parts.size(); i++) parts.get(i).f_233556_ = !mask[i];
    }

    /** Put back what {@link #hideDark} changed. */
    void restore() {
        // Clears the flag on every part, including any that were already set before hideDark.
        for (ModelPart part : parts) part.f_233556_ = false;
    }

    private boolean[] scan(ResourceLocation texture) {
        boolean[] mask = new boolean[boxes.size()];
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(texture);
             NativeImage image = NativeImage.m_85058_(in)) {
            // Box UVs are laid out for a 256-wide texture; the scanned area gets a one-pixel margin.
            float scale = image.m_84982_() / 256.0F;
            for (int i = 0; i < boxes.size(); i++) {
                SynthezoidParts.Box box = boxes.get(i);
                int x0 = (int) Math.floor(box.u * scale) - 1;
                int y0 = (int) Math.floor(box.v * scale) - 1;
                // The x-extent spans the side strip, 2*(d+w) wide. For u=0, v=32, w=4, h=6, d=4 on
                // a 512 texture (scale 2), the area is x -1..41, y 63..85.
                int x1 = (int) Math.ceil((box.u + 2 * (box.d + box.w)) * scale) + 1;
                int y1 = (int) Math.ceil((box.v + box.d + box.h) * scale) + 1;
                mask[i] = anyLight(image, x0, y0, x1, y1);
            }
        } catch (Exception e) {
            // Unreadable texture: treat every sub-box as lit. The result is cached like any other.
            Arrays.fill(mask, true);
        }
        return mask;
    }

    private static boolean anyLight(NativeImage image, int x0, int y0, int x1, int y1) {
        // The one-pixel margin can fall outside the image, so the bounds are clamped first.
        x0 = Math.max(0, x0); y0 = Math.max(0, y0);
        x1 = Math.min(image.m_84982_(), x1); y1 = Math.min(image.m_85084_(), y1);
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                // Presence, not brightness: any pixel whose colour is not black counts as lit.
                if ((image.m_84985_(x, y) & 0x00FFFFFF) != 0) return true;
        return false;
    }
}
