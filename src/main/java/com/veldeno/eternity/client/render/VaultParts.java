/*
 * Builds model parts from named box lists on a sheet and provides easing curves for animation
 * values. part makes a Peel part sized to the sheet, adds one box per sheet entry for that name
 * with grow added to each box's inflation, sets the pivot, and attaches the part to parent when
 * one is given. The easing helpers clamp their input to 0..1 first.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyModel;
import com.veldeno.eternity.client.gl.LegacyModelBox;
import com.veldeno.eternity.client.gl.LegacyModelPart;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class VaultParts {

    private VaultParts() {
    }

    static LegacyModelPart part(LegacyModel model, VaultBoxes.Sheet sheet, String name,
            LegacyModelPart parent, float x, float y, float z) {
        return part(model, sheet, name, parent, x, y, z, 0);
    }

    static LegacyModelPart part(LegacyModel model, VaultBoxes.Sheet sheet, String name,
            LegacyModelPart parent, float x, float y, float z, float grow) {
        LegacyModelPart part = new Peel(model, name);
        part.setTextureSize(sheet.width, sheet.height);

        for (VaultBoxes.Box b : sheet.of(name)) {
            part.cubeList.add(new LegacyModelBox(part, b.u, b.v, b.x, b.y, b.z,
                    b.w, b.h, b.d, b.delta + grow, false));
        }

        part.setRotationPoint(x, y, z);

        if (parent != null) {
            parent.addChild(part);
        }

        return part;
    }

    static float clamp(float x) {
        return x < 0 ? 0 : (x > 1 ? 1 : x);
    }

    static float smooth(float x) {
        x = clamp(x);
        return x * x * (3 - 2 * x);
    }

    static float outCubic(float x) {
        x = 1 - clamp(x);
        return 1 - x * x * x;
    }

    /**
     * This curve overshoots before settling: for example, x=0.8 gives about 1.046, and x=1 gives
     * exactly 1.
     */
    static float outBack(float x) {
        x = clamp(x) - 1;
        return 1 + 2.70158F * x * x * x + 1.70158F * x * x;
    }

    /**
     * Returns a rise–hold–fall envelope. The value eases up from start to contact, holds at 1 for
     * one unit, then eases down to 0 at end+2. For example, start 0, contact 4, end 10 gives 0.875
     * at t=2 and about 0.61 at t=8.
     */
    static float strike(float t, float start, float contact, float end) {
        if (t < start || t > end + 2) {
            return 0;
        }

        if (t < contact) {
            return outCubic((t - start) / (contact - start));
        }

        return t < contact + 1 ? 1 : 1 - smooth((t - contact - 1) / (end - contact + 1));
    }

    /**
     * Moves p[i] the fraction f toward value; for example, f=0.5 from 0 toward 10 gives 5.
     */
    static void set(float[] p, int i, float value, float f) {
        p[i] += (value - p[i]) * f;
    }
}
