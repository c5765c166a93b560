/*
 * Draws the armor's close-up forearms in camera space and its screen overlays: the visor frame,
 * the gauges, the overcharge row, the breach alert and the stepping-out bar. visor draws the frame
 * and calls gauges when the armor is manned. gauges calls overcharge and breach as the armor's
 * state requires. Every colored shape is pushed into the shared tessellator buffer through rect,
 * gradientX or gradientY between a begin and a draw, with texturing off; texturing is switched
 * back on before any text, since font drawing uses textures. The one piece of static state is the
 * forearm model, built once and reused by every arms call.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.ArmorClient;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyModel;
import com.veldeno.eternity.client.gl.LegacyModelPart;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.entity.ArmorPowers;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.Overcharge;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Holds only static members and cannot be instantiated; the annotation keeps it to the client
 * side.
 */
@OnlyIn(Dist.CLIENT)
public final class ArmorView {
    /**
     * Built once when the class loads and shared by every arms call, so the model parts are never
     * rebuilt per frame.
     */
    private static final Arms ARMS = new Arms();

    private ArmorView() {}

    /** Close-up arms drawn in camera space: they swing with walking, punch,
        rise for the slam, brace for the ray, and fade out while climbing in,
        stepping out or flying. */
    public static void arms(EntityDestroyerArmor armor, float pt) {
        LegacyGL.bindTexture(RenderDestroyer.skinTexture(armor.skin()));

        // Time inside the current state plus the partial tick, so the animation curves below move
        // smoothly between ticks and start again at each state change.
        float t = armor.clientStateTicks + pt;
        EntityDestroyerArmor.State state = armor.getState();
        float swing = armor.f_267362_.m_267711_(pt);
        float phase = armor.f_267362_.m_267590_(pt) * 0.42F;

        // How much of the arms is shown, from 0 to 1. In ENTER the smooth argument runs from 0 at
        // t = 30 to 1 at t = 42, so the arms rise only after the climb-in. In EXIT it runs from 0
        // to 1 over the first 10 ticks.
        float present = switch (state) {
            case ENTER -> VaultParts.smooth((t - 30.0F) / 12.0F);
            case EXIT -> 1.0F - VaultParts.smooth(t / 10.0F);
            default -> 1.0F;
        };
        // Flight cuts presence by up to 90 percent as lean grows. With flight 1 and lean 0.5, the
        // clamp gives 0.5 and presence is multiplied by 0.55. A lean at or below 0.1 leaves
        // presence untouched.
        present *= 1.0F - 0.9F * armor.flight(pt)
                * VaultParts.clamp((armor.lean(pt) - 0.1F) / 0.8F);
        // Returning here, before any GL state changes, means nothing needs to be undone when the
        // arms are hidden.
        if (present <= 0.01F) return;

        LegacyGL.enableRescaleNormal();
        LegacyGL.enableCull();
        // Runs twice, with side = -1 and then +1. Every sideways offset, yaw and roll is
        // multiplied by side, so the two arms mirror each other.
        for (int side = -1; side <= 1; side += 2) {
            boolean right = side > 0;
            float x = 0.58F * side;
            float y = -0.62F;
            float z = -0.95F;
            float pitch = -78.0F;
            float yaw = 13.0F * side;
            float roll = 0.0F;

            // Walking swing.
            float step = Mth.m_14089_(phase) * swing;
            // Adds a small vertical bob to the walking swing. The z term uses side, so the two
            // arms move in opposite directions along z.
            y += Math.abs(Mth.m_14031_(phase)) * 0.05F * swing;
            z += step * 0.08F * side;

            switch (state) {
                case PUNCH_R, PUNCH_L -> {
                    // Only the arm that matches the punch direction strikes; the other raises its
                    // guard.
                    boolean mine = (state == EntityDestroyerArmor.State.PUNCH_R) == right;
                    // With hit = 6, the wind-up smooth argument t/3 reaches 1 at t = 3. Its
                    // fall-off factor has the argument (t - 3)/2, which runs from 0 at t = 3 to 1
                    // at t = 5. The blow takes over through strike with the marks 3, 6 and 11.
                    int hit = 6;
                    float wind = VaultParts.smooth(t / (hit - 3.0F))
                            * (1.0F - VaultParts.smooth((t - hit + 3.0F) / 2.0F));
                    float blow = VaultParts.strike(t, hit - 3.0F, (float) hit, 11.0F);
                    if (mine) {
                        z += 0.22F * wind - 0.75F * blow;
                        y += -0.08F * wind + 0.16F * blow;
                        x -= 0.34F * blow * side;
                        yaw -= 10.0F * blow * side;
                        pitch += 4.0F * blow;
                    } else {
                        // Whichever curve is larger drives the guard, so the idle arm stays braced
                        // through both the wind-up and the blow.
                        float guard = Math.max(wind, blow);
                        z += 0.18F * guard;
                        y -= 0.06F * guard;
                    }
                }
                case SLAM -> {
                    // With hit = 18, the raise argument t/12 reaches 1 at t = 12 and fades as (t -
                    // 14)/3 goes from 0 to 1. The slam-down clamps (t - 15)/3 and eases it through
                    // outCubic, then fades as (t - 26)/10 goes from 0 to 1.
                    int hit = 18;
                    float raise = VaultParts.smooth(t / (hit - 6.0F))
                            * (1.0F - VaultParts.smooth((t - hit + 4.0F) / 3.0F));
                    float down = VaultParts.outCubic(VaultParts.clamp((t - hit + 3.0F) / 3.0F))
                            * (1.0F - VaultParts.smooth((t - hit - 8.0F) / 10.0F));
                    y += 0.95F * raise - 0.22F * down;
                    z -= 0.1F * raise + 0.35F * down;
                    // Both curves pull the arms toward the middle, so they close in while rising
                    // and stay together through the slam.
                    x -= 0.3F * side * (raise + down);
                    pitch += 55.0F * raise - 30.0F * down;
                    yaw -= 10.0F * side * raise;
                }
                case RAY -> {
                    float brace = VaultParts.smooth(t / 8.0F);
                    x += 0.22F * side * brace;
                    y -= 0.2F * brace;
                    z += 0.12F * brace;
                    yaw += 12.0F * side * brace;
                    // A small oscillation of the state timer is added on top of the braced roll,
                    // scaled by brace, so the shake grows as the arms settle.
                    roll = -8.0F * side * brace + Mth.m_14031_(t * 2.9F) * 0.6F * brace;
                }
                // Lowers the arms over the first 8 ticks. The second smooth argument (t - 70)/10
                // starts the fade back at t = 70.
                case VENT -> y -= 0.3F * VaultParts.smooth(t / 8.0F)
                        * (1.0F - VaultParts.smooth((t - 80.0F + 10.0F) / 10.0F));
                default -> {
                }
            }
            // Sinks the arms 1.2 units at zero presence, so fading also reads as lowering out of
            // view.
            y -= (1.0F - present) * 1.2F;

            LegacyGL.pushMatrix();
            LegacyGL.translate(x, y, z);
            LegacyGL.rotate(roll, 0.0F, 0.0F, 1.0F);
            LegacyGL.rotate(yaw, 0.0F, 1.0F, 0.0F);
            LegacyGL.rotate(pitch, 1.0F, 0.0F, 0.0F);
            LegacyModelPart fore = right ? ARMS.foreL : ARMS.foreR;
            // The skin texture bound at entry, or re-bound after the scars, is the one used for
            // this pass.
            fore.render(0.05F);

            // A scar stage of 0 skips the overlay. Stage 1 adds one alpha-blended pass. Stage 2 or
            // more also adds an additive, full-bright glowing pass.
            int stage = RenderDestroyer.scarred(armor);
            if (stage > 0) {
                // The snapshot is taken before the blend and depth changes, so restore returns the
                // GL state that the skin pass used.
                GlSnapshot before = GlSnapshot.take();
                LegacyGL.enableBlend();
                LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                // LEQUAL with depth writes off lets the overlay draw exactly on top of the forearm
                // just drawn without disturbing the depth buffer.
                LegacyGL.depthFunc(GL11.GL_LEQUAL);
                LegacyGL.depthMask(false);
                LegacyGL.bindTexture(RenderDestroyer.scarTexture(stage, false));
                fore.render(0.05F);
                if (stage > 1) {
                    LegacyGL.disableLighting();
                    LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                            GlStateManager.DestFactor.ONE);
                    // Sets the lightmap coordinates to 240, 240 so the glow pass is drawn at full
                    // brightness whatever the world light.
                    LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2, 240.0F, 240.0F);
                    // The alpha pulses around 0.65 with the entity timer, scaled by 0.35.
                    LegacyGL.color(1.0F, 1.0F, 1.0F, 0.65F + 0.35F * Mth.m_14031_(armor.f_19797_ * 0.3F));
                    LegacyGL.bindTexture(RenderDestroyer.scarTexture(stage, true));
                    fore.render(0.05F);
                    // Resets the color so the tint does not carry into later draws.
                    LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
                }
                LegacyGL.depthMask(true);
                before.restore();
                // Re-binds the skin because the scar passes replaced the bound texture, and the
                // next side's forearm must be drawn with the skin.
                LegacyGL.bindTexture(RenderDestroyer.skinTexture(armor.skin()));
            }
            LegacyGL.popMatrix();
        }
        LegacyGL.disableRescaleNormal();
    }

    /** Forearms with their fists, taken from the destroyer's skin sheet. */
    private static final class Arms extends LegacyModel {
        final LegacyModelPart foreR, foreL;

        /**
         * The texture size comes from the same sheet that supplies the box layout, so the UVs line
         * up with the destroyer skin. Each fist is parented to its forearm, offset 8 units along
         * y, so it follows the forearm's transform.
         */
        Arms() {
            VaultBoxes.Sheet sheet = VaultBoxes.DESTROYER;
            this.textureWidth = sheet.width;
            this.textureHeight = sheet.height;
            this.foreR = VaultParts.part(this, sheet, "foreR", null, 0.0F, 0.0F, 0.0F);
            VaultParts.part(this, sheet, "fistR", this.foreR, 0.0F, 8.0F, 0.0F);
            this.foreL = VaultParts.part(this, sheet, "foreL", null, 0.0F, 0.0F, 0.0F);
            VaultParts.part(this, sheet, "fistL", this.foreL, 0.0F, 8.0F, 0.0F);
        }
    }

    /** Screen overlay: in first person, slatted side bands, a top and bottom
        frame, a glow from heat and the open face, and the blackout while
        climbing in; then the gauges when the armor is manned. */
    public static void visor(EntityDestroyerArmor armor, double w, double h,
                             float pt, boolean firstPerson) {
        // The state timer with the partial tick, used here only for the ENTER blackout timing.
        float t = armor.clientStateTicks + pt;
        float heat = armor.heat(pt);
        float open = armor.faceOpen(pt);
        EntityDestroyerArmor.State state = armor.getState();

        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.disableAlpha();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.shadeModel(GL11.GL_SMOOTH);

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // Every first-person shape below goes into this single quad batch and is flushed by one
        // draw call.
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

        if (firstPerson) {
            // Slatted bands down both edges, warmed by heat.
            double band = w * 0.13;
            double slat = h / 17.0;
            for (int side = 0; side < 2; side++) {
                double outer = side == 0 ? 0 : w;
                double inner = side == 0 ? band : w - band;
                for (int i = 0; i < 17; i++) {
                    double y0 = i * slat, y1 = y0 + slat;
                    boolean gap = i % 2 == 1;
                    float edge = gap ? 0.94F : 0.88F;
                    // Gaps become nearly black but gain more heat tint (0.16 times heat) than the
                    // slats (0.02 times heat). With heat 1, a gap's red is 0.005 + 0.16 = 0.165.
                    float c = gap ? 0.005F : 0.045F + 0.02F * heat;
                    float warm = gap ? 0.16F * heat : 0.02F * heat;
                    // Alpha runs from edge at the screen border to 0 at the inner side, so the
                    // slats fade toward the center.
                    gradientX(buffer, outer, inner, y0, y1, c + warm,
                            c + warm * 0.4F, c, edge, 0.0F);
                }
            }
            // The top frame fades from 0.92 alpha at y = 0 down to clear at 11 percent of the
            // height. The bottom frame fades from 0.85 at y = h up to clear at 90 percent of the
            // height.
            gradientY(buffer, 0, w, 0, h * 0.11, 0.03F, 0.03F, 0.035F, 0.92F, 0.0F);
            gradientY(buffer, 0, w, h, h * 0.9, 0.05F + 0.1F * heat,
                    0.03F + 0.03F * heat, 0.02F, 0.85F, 0.0F);

            // Glow from heat and the open face.
            float glow = 0.05F * heat + 0.22F * open;
            // Covers the whole screen with an orange wash whose alpha is capped at 0.35. With heat
            // 0.5 and face open 1, the glow is 0.025 + 0.22 = 0.245.
            rect(buffer, 0, 0, w, h, 1.0F, 0.45F, 0.1F, Math.min(0.35F, glow));

            float dark = 0.0F;
            if (state == EntityDestroyerArmor.State.ENTER) {
                // Up to t = 30 the view is clear. From 30 to 36 it is fully black, then it fades
                // out over 8 ticks as the smooth argument (shut - 6)/8 goes from 0 to 1.
                float shut = t - 30.0F;
                dark = shut < 0.0F ? 0.0F
                        : shut < 6.0F ? 1.0F
                        : 1.0F - VaultParts.smooth((shut - 6.0F) / 8.0F);
                // The flicker condition is checked after the fade, so it overrides it. For
                // example, t = 39 gives shut = 9, and 39 % 3 == 0, so dark becomes 0.85 for that
                // frame.
                if (shut > 6.0F && shut < 12.0F && (int) t % 3 == 0) {
                    dark = 0.85F; // flicker while the view clears
                }
            }
            if (dark > 0.0F) {
                rect(buffer, 0, 0, w, h, 0.0F, 0.0F, 0.0F, dark);
            }
        }
        // The draw runs even when the batch is empty in third person, so every begin is matched by
        // a draw.
        tessellator.draw();
        LegacyGL.shadeModel(GL11.GL_FLAT);

        if (armor.isManned()) {
            gauges(armor, w, h, pt);
        }

        LegacyGL.enableTexture2D();
        LegacyGL.enableAlpha();
    }

    /**
     * Shows integrity and furnace bars, a fuel bar, stone pips, the labels, the overcharge row,
     * the flight label and one warning, with the breach alert taking the warning's place.
     */
    private static void gauges(EntityDestroyerArmor armor, double w, double h, float pt) {
        Minecraft mc = Minecraft.m_91087_();
        Font font = mc.f_91062_;
        float health = armor.m_21223_() / armor.m_21233_();
        float furnace = armor.getFurnace() / 100.0F;
        boolean venting = armor.getState() == EntityDestroyerArmor.State.VENT;
        // A running timer that is not reset at state changes, so the pulses stay continuous across
        // states.
        float t = armor.f_19797_ + pt;

        int segments = 20;
        // Each bar is at most 130 pixels wide. For w = 480 it is 105.6, split into 20 segments of
        // 5.28.
        double width = Math.min(130.0, w * 0.22);
        double seg = width / segments;
        double y = h - 34.0;
        double left = 12.0;
        double right = w - 12.0 - width;

        LegacyGL.disableTexture2D();
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        for (int i = 0; i < segments; i++) {
            // Each segment is sampled at its center. With health 0.5, segment 9 (at 0.475) is lit
            // and segment 10 (at 0.525) is not, so ten segments light.
            float at = (i + 0.5F) / segments;
            // Integrity bar, pulsing below a quarter.
            boolean lit = at <= health;
            float pulse = health < 0.25F && lit ? 0.6F + 0.4F * Mth.m_14031_(t * 0.5F) : 1.0F;
            // The right edge is one pixel short so neighboring segments show a gap.
            rect(buffer, left + i * seg, y, left + (i + 1) * seg - 1, y + 6, lit ? 1.0F * pulse : 0.15F,
                    lit ? 0.7F * pulse : 0.1F, lit ? 0.25F * pulse : 0.06F, lit ? 0.9F : 0.6F);
            // Furnace bar, shading toward red as it fills, dimmed while venting.
            boolean hot = at <= furnace;
            float r = hot ? 1.0F : 0.15F;
            // Green and blue fall with the segment's position, not with the fill level, so the bar
            // shades toward red along its length.
            float g = hot ? 0.75F - 0.6F * at : 0.1F;
            float b = hot ? 0.15F * (1.0F - at) : 0.06F;
            float flash = venting ? 0.7F : 1.0F;
            rect(buffer, right + i * seg, y, right + (i + 1) * seg - 1, y + 6, r * flash,
                    g * flash, b * flash, hot ? 0.9F : 0.6F);
        }
        tessellator.draw();

        // Fuel bar: lava, or energy when electric; flashes when low.
        boolean electric = armor.electric();
        float lava = armor.getLava() / armor.lavaCapacity();
        double ly = y + 10;
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        rect(buffer, left, ly, left + width - 1, ly + 3, 0.12F, 0.08F, 0.05F, 0.6F);
        float ripple = 0.85F + 0.15F * Mth.m_14031_(t * 0.3F);
        float r = electric ? 0.9F : 1.0F;
        float g = electric ? 0.12F : 0.42F;
        float b = electric ? 0.16F : 0.05F;
        // The fill width scales linearly with lava divided by capacity. Below 0.15 its alpha
        // pulses around 0.6.
        rect(buffer, left, ly, left + (width - 1) * lava, ly + 3, r * ripple, g * ripple,
                b * ripple, lava < 0.15F ? 0.6F + 0.4F * Mth.m_14031_(t * 0.6F) : 0.9F);
        // Socketed stones: six pips, lit when held.
        int stones = armor.stones();
        if (stones != 0) {
            // Six pips and five 1-pixel gaps exactly fill the width: 6 × pip + 5 = width.
            double pip = (width - 5) / 6.0;
            for (int i = 0; i < 6; i++) {
                int rgb = ArmorPowers.RGB[i];
                // Bit i of the stones mask marks stone i as held, and ArmorPowers.RGB[i] gives its
                // color. The shifts unpack a 0xRRGGBB value into channels from 0 to 1.
                boolean held = (stones & (1 << i)) != 0;
                float pr = ((rgb >> 16) & 0xFF) / 255.0F;
                float pg = ((rgb >> 8) & 0xFF) / 255.0F;
                float pb = (rgb & 0xFF) / 255.0F;
                // Adding i to the phase offsets each pip's shimmer from its neighbors.
                float k = held ? 0.8F + 0.2F * Mth.m_14031_(t * 0.15F + i) : 0.18F;
                rect(buffer, right + i * (pip + 1), ly, right + i * (pip + 1) + pip,
                        ly + 3, pr * k, pg * k, pb * k, held ? 0.95F : 0.5F);
            }
        }
        tessellator.draw();
        LegacyGL.enableTexture2D();

        // Texturing is back on at this point, which the text below needs.
        LegacyGui.drawStringWithShadow(font, "INTEGRITY", (float) left, (float) y - 10, 0xD8B070);
        String fuel = electric
                ? "ENERGY " + ItemAstralRegulator.formatEnergy(armor.energy()) + " FE"
                : String.format("LAVA %.1f", armor.getLava() / 1000.0F);
        LegacyGui.drawStringWithShadow(font, fuel, (float) left, (float) ly + 6,
                armor.cold() ? 0xFF3B2B : electric ? 0xE05060 : 0xC08048);
        String heat = venting ? "VENTING" : "FURNACE";
        LegacyGui.drawStringWithShadow(font, heat,
                (float) (right + width - font.m_92895_(heat)), (float) y - 10,
                venting ? 0xFF5030 : 0xD8B070);

        // Count of socketed stones.
        if (stones != 0) {
            // A full set of six bits shows INFINITY. Otherwise a count of 1 shows "1 STONE" and a
            // count of 3 shows "3 STONES".
            String count = Integer.bitCount(stones) == 6
                    ? "INFINITY" : Integer.bitCount(stones) + " STONE" + (Integer.bitCount(stones) == 1 ? "" : "S");
            LegacyGui.drawStringWithShadow(font, count,
                    (float) (right + width - font.m_92895_(count)), (float) ly + 6, 0xC890FF);
        }
        // Overcharge dials, when the armor can overcharge.
        if (armor.canOvercharge()) {
            overcharge(armor, font, w, y, t);
        }

        if (armor.isFlying()) {
            String fly = armor.soaring() ? "FLYING" : "ASCENDED";
            LegacyGui.drawStringWithShadow(font, fly, (float) (w - font.m_92895_(fly)) / 2, (float) y + 4,
                    armor.soaring() ? 0xFFE03A : 0xC890FF);
        }

        // Most urgent warning first.
        String warning = null;
        // Checks run from most to least urgent, and the first match wins. With a breach, no
        // warning is set, because breach draws its own alert.
        if (armor.breach() > 0) {
            warning = null; // the full-screen breach alert owns this space
        } else if (armor.scorching()) {
            warning = "CORE OVERHEATING  -  IT IS TEARING ITSELF APART";
        } else if (armor.core() >= 90) {
            warning = "CORE CRITICAL  -  TURN THE OVERCHARGE DOWN";
        } else if (armor.surging() && armor.surgeDraw() > armor.supply()
                && armor.energy() < armor.surgeDraw()) {
            warning = "DYNAMO STARVED  -  OVERCHARGE DRAWS MORE THAN IT IS FED";
        } else if (armor.cold()) {
            warning = electric ? "DYNAMO DRAINED  -  NEEDS FORGE ENERGY" : "FURNACE COLD  -  NEEDS LAVA";
        } else if (armor.condition() == EntityDestroyerArmor.Condition.CRITICAL) {
            warning = "INTEGRITY CRITICAL  -  NEEDS URU PLATE";
        } else if (lava < 0.1F) {
            warning = electric ? "ENERGY LOW" : "LAVA LOW";
        }
        if (armor.breach() > 0) {
            breach(armor, font, w, h, pt);
        } else if (warning != null) {
            LegacyGui.drawStringWithShadow(font, warning,
                    (float) (w - font.m_92895_(warning)) / 2, (float) (h * 0.28), 0xFF3B2B);
        }
    }

    /**
     * The overcharge row: each part with its level, the picked part marked and
     * underlined, a line with draw, supply and core, and a core bar while
     * anything is turned up or the core still holds charge.
     */
    private static void overcharge(EntityDestroyerArmor armor, Font font,
                                   double w, double y, float t) {
        Overcharge[] parts = Overcharge.values();
        // floorMod wraps ArmorClient.surgePart into range even when it is negative. With four
        // parts, -1 picks index 3.
        int picked = java.lang.Math.floorMod(ArmorClient.surgePart, parts.length);

        String[] labels = new String[parts.length];
        int width = 0;
        int gap = 8;
        for (int i = 0; i < parts.length; i++) {
            // The labels are built first so their total width, including the 8-pixel gaps between
            // them, can center the whole row.
            labels[i] = (i == picked ? "> " : "") + parts[i].title.toUpperCase()
                    + " " + armor.surge(parts[i]);
            width += font.m_92895_(labels[i]) + (i > 0 ? gap : 0);
        }
        float x = (float) (w - width) / 2.0F;
        float row = (float) y - 26;
        for (int i = 0; i < parts.length; i++) {
            int level = armor.surge(parts[i]);
            // The picked part shows its own color when turned up and a pale tan when off. Other
            // parts show a dimmed version of their color, or gray when off.
            int color = i == picked ? (level > 0 ? parts[i].color : 0xD8B070)
                    : (level > 0 ? dim(parts[i].color) : 0x6A645A);
            LegacyGui.drawStringWithShadow(font, labels[i], x, row, color);
            if (i == picked) {
                LegacyGui.drawRect((int) x, (int) row + 9,
                        (int) x + font.m_92895_(labels[i]), (int) row + 10,
                        0xC0000000 | color);
            }
            x += font.m_92895_(labels[i]) + gap;
        }

        String line;
        int color;
        int total = armor.surgeTotal();
        // With nothing turned up and the core below 1, a key hint replaces the figures. Otherwise
        // draw, supply and core percentage are shown.
        if (total == 0 && armor.core() < 1) {
            line = String.format("OVERCHARGE OFF  -  %s/%s pick a part, %s turns it up",
                    ArmorClient.OVERCHARGE_PREV.m_90863_().getString(),
                    ArmorClient.OVERCHARGE_NEXT.m_90863_().getString(),
                    ArmorClient.OVERCHARGE_UP.m_90863_().getString());
            color = 0x80786C;
        } else {
            int draw = armor.surgeDraw();
            int fed = armor.supply();
            line = String.format("DRAW %s / FED %s FE/t  -  CORE %.0f%%",
                    ItemAstralRegulator.formatEnergy(draw),
                    ItemAstralRegulator.formatEnergy(fed), armor.core());
            // The line turns red during a breach and orange when the core is at 65 or more or the
            // draw exceeds supply.
            color = armor.breach() > 0 ? 0xFF3B2B
                    : armor.core() >= 65 || draw > fed ? 0xFF7040 : 0xC8BCA8;
        }
        LegacyGL.pushMatrix();
        LegacyGL.scale(0.75F, 0.75F, 1);
        // The text is drawn inside a 0.75 scale, so the positions are divided by 0.75 to land at
        // the intended screen coordinates. Centering uses w / 0.75 because the text width is
        // measured in scaled units.
        LegacyGui.drawStringWithShadow(font, line,
                (float) (w / 0.75 - font.m_92895_(line)) / 2, (float) ((y - 14) / 0.75), color);
        LegacyGL.popMatrix();

        // Core charge bar.
        if (total > 0 || armor.core() >= 1) {
            double bw = 90.0;
            double bx = (w - bw) / 2;
            double by = y - 6;
            float core = armor.core() / 100.0F;
            LegacyGL.disableTexture2D();
            LegacyTessellator tessellator = LegacyTessellator.getInstance();
            LegacyBuffer buffer = tessellator.getBuffer();
            buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
            rect(buffer, bx, by, bx + bw, by + 2, 0.12F, 0.06F, 0.04F, 0.7F);
            float r = 0.6F + 0.4F * core;
            // Green grows with the square of the charge, and blue only above 0.6. At core 0.5 the
            // color is 0.8, 0.3125, 0.05. At core 1 it is 1.0, 0.95, 0.37.
            float g = 0.1F + 0.85F * core * core;
            float b = 0.05F + 0.8F * java.lang.Math.max(0.0F, core - 0.6F);
            rect(buffer, bx, by, bx + bw * core, by + 2, r, g, b, 0.95F);
            tessellator.draw();
            LegacyGL.enableTexture2D();
        }
    }

    /** Core breach alert: a red wash closing in from the screen edges and a
        panel with the key that cuts the overcharge and the seconds left. */
    private static void breach(EntityDestroyerArmor armor, Font font,
                               double w, double h, float pt) {
        // near is the breach tick count over 200, clamped to 0..1. left turns the remaining ticks
        // into seconds at 20 ticks per second: at breach 100 it shows 5.0.
        float near = Mth.m_14036_((armor.breach() + pt) / 200.0F, 0.0F, 1.0F);
        float left = java.lang.Math.max(0.0F, (200 - armor.breach() - pt) / 20.0F);

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyGL.enableBlend();
        LegacyGL.disableAlpha();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyBuffer buffer = tessellator.getBuffer();

        // Red wash from all four edges, growing as the breach nears.
        LegacyGL.disableTexture2D();
        LegacyGL.shadeModel(GL11.GL_SMOOTH);
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        // The wash width grows with near. On a 480 × 270 screen with near 0.5 it is 270 × 0.21 =
        // 56.7.
        double band = java.lang.Math.min(w, h) * (0.12 + 0.18 * near);
        float edge = 0.25F + 0.4F * near;
        gradientX(buffer, 0, band, 0, h, 0.35F, 0.02F, 0.01F, edge, 0.0F);
        // Passing w as the first x and w - band as the second makes gradientX put the edge alpha
        // at the right border and the clear side inward. The bottom band does the same with h.
        gradientX(buffer, w, w - band, 0, h, 0.35F, 0.02F, 0.01F, edge, 0.0F);
        gradientY(buffer, 0, w, 0, band, 0.35F, 0.02F, 0.01F, edge, 0.0F);
        gradientY(buffer, 0, w, h, h - band, 0.35F, 0.02F, 0.01F, edge, 0.0F);

        // The panel with a red border.
        double pw = 230.0;
        double ph = 62.0;
        double px = (w - pw) / 2;
        double py = h * 0.16;
        // A dark fill followed by four 1-pixel red strips drawn on top makes the border.
        rect(buffer, px, py, px + pw, py + ph, 0.04F, 0.02F, 0.02F, 0.82F);
        rect(buffer, px, py, px + pw, py + 1, 0.9F, 0.2F, 0.1F, 1.0F);
        rect(buffer, px, py + ph - 1, px + pw, py + ph, 0.9F, 0.2F, 0.1F, 1.0F);
        rect(buffer, px, py, px + 1, py + ph, 0.9F, 0.2F, 0.1F, 1.0F);
        rect(buffer, px + pw - 1, py, px + pw, py + ph, 0.9F, 0.2F, 0.1F, 1.0F);
        // The countdown bar, draining as the breach nears.
        double bx = px + 10;
        double by = py + ph - 12;
        double bw = pw - 20;
        rect(buffer, bx, by, bx + bw, by + 5, 0.15F, 0.05F, 0.04F, 1.0F);
        // The bar drains from full to empty as near goes from 0 to 1. Its green and blue fall, so
        // it reddens as it drains.
        rect(buffer, bx, by, bx + bw * (1.0F - near), by + 5, 1.0F, 0.75F - 0.6F * near,
                0.2F - 0.15F * near, 1.0F);
        tessellator.draw();
        LegacyGL.shadeModel(GL11.GL_FLAT);
        LegacyGL.enableTexture2D();

        String head = "CORE BREACH  -  IMPLODING";
        LegacyGui.drawStringWithShadow(font, head, (float) (px + 10), (float) (py + 8), 0xFF5A40);

        // The key that cuts the overcharge.
        String key = "Press " + ArmorClient.OVERCHARGE_CUT.m_90863_().getString().toUpperCase()
                + " to cut the overcharge";
        LegacyGui.drawStringWithShadow(font, key, (float) (px + 10), (float) (py + 22), 0xF0E0D0);

        // Seconds left, enlarged and redder as time runs out.
        String secs = String.format("%.1f", left);
        // Above 5 seconds the countdown is amber, above 2.5 it is orange, and below that it is
        // red.
        int color = left > 5.0F ? 0xFFC060 : left > 2.5F ? 0xFF8040 : 0xFF3B2B;
        LegacyGL.pushMatrix();
        LegacyGL.translate(px + pw - 10, py + 7, 0);
        LegacyGL.scale(2.5F, 2.5F, 1);
        // After translating to the panel's inner right edge, drawing at minus the text width
        // right-aligns the scaled number.
        LegacyGui.drawStringWithShadow(font, secs, -font.m_92895_(secs), 0.0F, color);
        LegacyGL.popMatrix();
        String unit = "SECONDS";
        LegacyGL.pushMatrix();
        LegacyGL.translate(px + pw - 10, py + 32, 0);
        LegacyGL.scale(0.75F, 0.75F, 1);
        LegacyGui.drawStringWithShadow(font, unit, -font.m_92895_(unit), 0.0F, 0xC8BCA8);
        LegacyGL.popMatrix();
    }

    /**
     * Scales each 8-bit channel to three fifths using integer division, and drops any alpha bits.
     * For example, 0xFF8040 becomes 0x994C26.
     */
    private static int dim(int rgb) {
        return ((rgb >> 16) & 0xFF) * 3 / 5 << 16
                | ((rgb >> 8) & 0xFF) * 3 / 5 << 8
                | (rgb & 0xFF) * 3 / 5;
    }

    /** Progress bar and label while stepping out of the armor. */
    public static void leaving(double w, double h, float progress) {
        Minecraft mc = Minecraft.m_91087_();
        double width = 60.0;
        double x0 = (w - width) / 2;
        double y0 = h / 2 + 14;
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        rect(buffer, x0, y0, x0 + width, y0 + 3, 0.1F, 0.08F, 0.06F, 0.7F);
        rect(buffer, x0, y0, x0 + width * progress, y0 + 3, 1.0F, 0.7F, 0.25F, 0.95F);
        tessellator.draw();
        LegacyGL.enableTexture2D();
        String text = "Stepping out";
        LegacyGui.drawStringWithShadow(mc.f_91062_, text, (float) (w - mc.f_91062_.m_92895_(text)) / 2, (float) y0 + 6, 0xD8B070);
    }

    /**
     * Adds one flat-colored quad with four vertices in a fixed winding order. The caller must have
     * begun a QUADS batch with POSITION_COLOR.
     */
    private static void rect(LegacyBuffer buffer, double x0, double y0, double x1, double y1,
                             float r, float g, float b, float a) {
        buffer.pos(x0, y1, 0).color(r, g, b, a).endVertex();
        buffer.pos(x1, y1, 0).color(r, g, b, a).endVertex();
        buffer.pos(x1, y0, 0).color(r, g, b, a).endVertex();
        buffer.pos(x0, y0, 0).color(r, g, b, a).endVertex();
    }

    /**
     * The horizontal extent is sorted so the winding matches rect whichever way the caller passes
     * the x values, while a0 stays at x0 and a1 at x1. With smooth shading the alpha blends across
     * the quad.
     */
    private static void gradientX(LegacyBuffer buffer, double x0, double x1, double y0,
                                  double y1, float r, float g, float b, float a0, float a1) {
        double lo = Math.min(x0, x1), hi = Math.max(x0, x1);
        float alo = x0 < x1 ? a0 : a1, ahi = x0 < x1 ? a1 : a0;
        buffer.pos(lo, y1, 0).color(r, g, b, alo).endVertex();
        buffer.pos(hi, y1, 0).color(r, g, b, ahi).endVertex();
        buffer.pos(hi, y0, 0).color(r, g, b, ahi).endVertex();
        buffer.pos(lo, y0, 0).color(r, g, b, alo).endVertex();
    }

    /**
     * Does the same as gradientX along y: the vertical extent is sorted for winding, and each
     * alpha stays with the y value it was passed with.
     */
    private static void gradientY(LegacyBuffer buffer, double x0, double x1, double y0,
                                  double y1, float r, float g, float b, float a0, float a1) {
        double lo = Math.min(y0, y1), hi = Math.max(y0, y1);
        float alo = y0 < y1 ? a0 : a1, ahi = y0 < y1 ? a1 : a0;
        buffer.pos(x0, hi, 0).color(r, g, b, ahi).endVertex();
        buffer.pos(x1, hi, 0).color(r, g, b, ahi).endVertex();
        buffer.pos(x1, lo, 0).color(r, g, b, alo).endVertex();
        buffer.pos(x0, lo, 0).color(r, g, b, alo).endVertex();
    }
}
