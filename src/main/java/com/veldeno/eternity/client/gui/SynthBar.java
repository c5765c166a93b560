package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.client.render.SynthFx;
import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.network.MsgSynthMenu;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.ability.AbilityInstance;

/**
 * The synthezoid's ability bar: frame art drawn under the slots, lit boxes for
 * enabled or held abilities, and the unit's face on each synth slot. It is
 * drawn in the player's palette accent, or in the link blue while linked.
 */
@OnlyIn(Dist.CLIENT)
public final class SynthBar {

    /** The bar texture this class draws over. */
    public static final ResourceLocation TEXTURE = new ResourceLocation("eternity",
            "textures/gui/ability_bars/synthezoid_ability_bar.png");

    /**
     * Indexed by variant ordinal; the static block fills one face per variant.
     */
    private static final ResourceLocation[] FACES = new ResourceLocation[EntitySynthezoid.Variant.values().length];
    private static final ResourceLocation LINK;

    static {
        for (EntitySynthezoid.Variant v : EntitySynthezoid.Variant.values()) {
            FACES[v.ordinal()] = new ResourceLocation("eternity",
                    "textures/abilities/synth_face_" + v.name().toLowerCase(Locale.ROOT) + ".png");
        }
        // The id of the link power, compared in link(). LINK_ABILITY is the ability key inside
        // that power.
        LINK = new ResourceLocation("eternity", "synth_link");
    }

    private static final String SLOT = "synth_slot_";
    private static final String LINK_ABILITY = "synth_link";
    /** The accent used while linked. */
    private static final int LINK_BLUE = 0xFF5EC8FF;

    private SynthBar() {}

    /**
     * Whether the given texture is this bar's.
     *
     * @param texture the texture Palladium is about to blit
     * @return whether it is {@link #TEXTURE}
     */
    public static boolean ours(ResourceLocation texture) {
        return TEXTURE.equals(texture);
    }

    /**
     * Whether the holder's power is the synth link.
     *
     * @param holder the power holder to look at, or null
     * @return whether it is the link power
     */
    public static boolean link(@Nullable IPowerHolder holder) {
        return holder != null && holder.getPower() != null
                && LINK.equals(holder.getPower().getId());
    }

    private static int accent(boolean link) {
        var mc = Minecraft.m_91087_();
        if (link) {
            return LINK_BLUE;
        }
        // Gold is the fallback when there is no client player. Otherwise the accent is entry 1 of
        // the player's palette.
        return mc.f_91074_ == null ? 0xFFFFC830 : SynthHud.rgb(
                SynthFx.paletteOf(mc.f_91074_.m_19879_())[1]);
    }

    /**
     * While linked, hides synth slots that are still locked and puts the first
     * slot, or the link ability if that slot is locked, in the first position.
     *
     * @param holder the holder being drawn
     * @param shown  the shown slots, edited in place
     */
    public static void linkSlots(@Nullable IPowerHolder holder, AbilityInstance[] shown) {
        if (!link(holder)) {
            return;
        }
        // holder is non-null here because link() returned true.
        AbilityInstance first = holder.getAbilities().get(SLOT + "1");
        AbilityInstance open = holder.getAbilities().get(LINK_ABILITY);
        // Hides locked synth slots first; slot 0 is then overwritten whatever it held.
        for (int i = 0; i < shown.length; i++) {
            if (shown[i] != null && shown[i].getConfiguration().getId().startsWith(SLOT)
                    && !shown[i].isUnlocked()) {
                shown[i] = null;
            }
        }
        if (shown.length > 0) {
            // May set null if slot 1 is locked and the power has no link ability.
            shown[0] = first != null && first.isUnlocked() ? first : open;
        }
    }

    private static int slotOf(AbilityInstance ability) {
        String id = ability.getConfiguration().getId();
        if (!id.startsWith(SLOT)) {
            return -1;
        }
        try {
            // "synth_slot_3" maps to roster index 2. A suffix that isn't a number gives -1, which
            // draws no face.
            return Integer.parseInt(id.substring(SLOT.length())) - 1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Lays down the bar's art under the stock icons: the frame with its corner
     * marks and scan line, one box per unlocked slot, lit while enabled or held,
     * and the unit's face on each synth slot.
     *
     * @param g         the current frame
     * @param abilities the slots, in order
     * @param simple    true while drawing a single-slot bar
     */
    public static void slots(GuiGraphics g, AbilityInstance[] abilities, boolean simple) {
        boolean link = false;
        for (AbilityInstance ability : abilities) {
            // If any shown ability belongs to the link power, the whole bar takes the link blue.
            link |= ability != null && link(ability.getHolder());
        }
        int accent = accent(link);
        float secs = InfinityStonesTab.now();
        int n = simple ? 1 : abilities.length;
        // Each slot is 22 px plus a 2 px border, so 3 slots give a height of 68. A single slot is
        // a flat 24.
        int h = n == 1 ? 24 : 22 * n + 2;

        SynthUi.edge(g, 1, 1, 22, h - 2, 3, 1, SynthUi.alpha(accent, 0.3F));
        // Corner marks at the top left and bottom right.
        for (int i = 0; i < 3; i++) {
            g.m_280509_(3 - i, 1 + i, 4 - i, 2 + i, SynthUi.alpha(accent, 0.85F));
            g.m_280509_(20 + i, h - 2 - i, 21 + i, h - 1 - i, SynthUi.alpha(accent, 0.85F));
        }
        // One sweep takes about 2.9 s. The sin(run·π) fade is zero at both ends, so the jump back
        // to the top is never seen.
        float run = (secs * 0.35F) % 1.0F;
        int sy = 2 + (int) (run * (h - 8));
        float scan = Mth.m_14031_(run * (float) Math.PI);
        g.m_280509_(1, sy, 2, sy + 5, SynthUi.alpha(accent, 0.7F * scan));
        g.m_280509_(22, sy, 23, sy + 5, SynthUi.alpha(accent, 0.7F * scan));

        for (int i = 1; i < n; i++) {
            g.m_280509_(1, 22 * i, 2, 22 * i + 1, SynthUi.lighten(accent, 0.5F));
            g.m_280509_(22, 22 * i, 23, 22 * i + 1, SynthUi.lighten(accent, 0.5F));
        }
        // Also bounded by the array, so a simple bar with no abilities draws only the frame.
        for (int i = 0; i < n && i < abilities.length; i++) {
            AbilityInstance ability = abilities[i];
            if (ability == null || !ability.isUnlocked()) {
                continue;
            }
            int y = simple ? 0 : 22 * i;
            if (ability.isEnabled() || held(ability)) {
                // Lit: whether held down or left on.
                float breathe = 0.5F + 0.5F * Mth.m_14031_(secs * 4.0F + i * 1.3F);
                SynthUi.edge(g, 2, y + 2, 20, 20, 0, 0, SynthUi.alpha(accent, 0.6F + 0.35F * breathe));
                SynthUi.edge(g, 1, y + 1, 22, 22, 0, 0, SynthUi.alpha(accent, 0.12F + 0.18F * breathe));
                SynthUi.brackets(g, 0, y, 24, 24, 4, SynthUi.lighten(accent, 0.4F));
            } else {
                SynthUi.edge(g, 2, y + 2, 20, 20, 0, 0, SynthUi.alpha(accent, 0.16F));
            }
            int which = slotOf(ability);
            // A face is drawn only when the roster has a unit at that slot's index.
            if (which >= 0 && which < GuiSynthControl.roster().size()) {
                face(g, GuiSynthControl.roster().get(which), 4, y + 4);
            }
        }
    }

    /** Whether the phase or density ability is active on the controlled body. */
    private static boolean held(AbilityInstance ability) {
        String id = ability.getConfiguration().getId();
        // Only phase and density can be lit by being held on the body; every other ability depends
        // on isEnabled() alone.
        EntitySynthezoid body = ("synth_phase".equals(id) || "synth_density".equals(id))
                ? SynthSelf.body() : null;
        if (body == null) {
            return false;
        }
        return "synth_phase".equals(id) ? body.isPhasing() : body.isDense();
    }

    /**
     * Draws the small indicator strip with its frame, corner marks, centre
     * diamond and moving marker.
     *
     * @param g    the current frame
     * @param link whether to use the link accent
     */
    public static void indicator(GuiGraphics g, boolean link) {
        int accent = accent(link);
        float secs = InfinityStonesTab.now();
        SynthUi.edge(g, 1, 1, 50, 26, 4, 1, SynthUi.alpha(accent, 0.35F));
        for (int i = 0; i < 4; i++) {
            g.m_280509_(4 - i, 1 + i, 5 - i, 2 + i, SynthUi.alpha(accent, 0.85F));
            g.m_280509_(47 + i, 26 - i, 48 + i, 27 - i, SynthUi.alpha(accent, 0.85F));
        }
        SynthUi.diamond(g, 26, 14, 2, SynthUi.alpha(accent, 0.75F));
        g.m_280509_(26, 14, 27, 15, 0xFFF2FBFF);
        float run = (secs * 0.5F) % 1.0F;
        // The marker sweeps x 9 to 41 once every 2 s, fading at both ends.
        int mx = 9 + (int) (run * 32.0F);
        g.m_280509_(mx, 23, mx + 4, 25, SynthUi.alpha(accent, 0.75F * Mth.m_14031_(run * (float) Math.PI)));
    }

    /** The unit's face with a health strip along its bottom edge. */
    private static void face(GuiGraphics g, MsgSynthMenu.Entry e, int x, int y) {
        EntitySynthezoid.Variant variant;
        try {
            variant = EntitySynthezoid.Variant.valueOf(e.variant);
        } catch (IllegalArgumentException ex) {
            // An unknown variant name falls back to VISION, so the FACES lookup never fails.
            variant = EntitySynthezoid.Variant.VISION;
        }
        boolean offline = e.state == EntitySynthezoid.State.OFFLINE.ordinal() && !e.docked;
        // Units neither loaded nor docked are drawn dimmer.
        float lit = (e.loaded || e.docked) ? 1.0F : 0.45F;
        if (offline) {
            g.m_280246_(0.45F * lit, 0.45F * lit, 0.5F * lit, 1.0F);
        } else {
            g.m_280246_(lit, lit, lit, 1.0F);
        }
        g.m_280163_(FACES[variant.ordinal()], x, y, 0.0F, 0.0F, 16, 16, 16, 16);
        // Resets the tint so later draws in this frame are not dimmed.
        g.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
        // maxHealth is floored at 1 to avoid dividing by zero. The ratio is clamped to 0–1.
        float health = Mth.m_14036_(e.health / Math.max(1.0F, e.maxHealth), 0.0F, 1.0F);
        int colour = health > 0.5F ? LINK_BLUE : health > 0.25F ? 0xFFFFB347 : 0xFFE5484D;
        g.m_280509_(x, y + 15, x + 16, y + 16, 0xC0080B0F);
        // The strip is at least 1 px wide, so even an empty unit shows a sliver. A ratio of 0.3
        // gives round(4.8) = 5 px.
        g.m_280509_(x, y + 15, x + Math.max(1, Math.round(16 * health)), y + 16,
                lit < 1.0F ? SynthUi.alpha(colour, 0.5F) : colour);
    }
}
