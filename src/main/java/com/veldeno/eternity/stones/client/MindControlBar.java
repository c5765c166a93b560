/*
 * Keeps the client's copy of the Mind Control entry list and draws a 16x16 portrait for each
 * entry. `set` replaces the list, rebuilds the companion view and throws away cached portraits
 * whose entry changed or disappeared. `drawFace` lazily creates a per-UUID `Face`, which draws a
 * live player's skin face directly, or else renders a living entity once into a 32x32 off-screen
 * target and reuses it. Captures are throttled per face and across all faces through shared tick
 * counters, and a failed or impossible capture shows the fallback icon.
 */
package com.veldeno.eternity.stones.client;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.stones.mind.MindCompanions;
import com.veldeno.eternity.stones.network.MsgMindControlEntries;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Client-side render state for the Mind Control bar, fed by its own packet. It also owns
 * the little 3D head portraits, rendered into off-screen buffers like the inventory paper doll.
 */
@OnlyIn(Dist.CLIENT)
public final class MindControlBar {
    /**
     * Icon drawn when no player skin or captured bust is available for an entry.
     */
    private static final ResourceLocation FALLBACK = new ResourceLocation("eternity", "textures/abilities/mind_control.png");
    /**
     * Replaced wholesale by `set` with an unmodifiable copy, so later changes to the incoming list
     * do not reach it.
     */
    private static List<MsgMindControlEntries.Entry> entries = Collections.emptyList();
    @Nullable
    private static MindCompanions.Listed companions;
    /**
     * Cached portraits keyed by entry UUID; `set` keeps this map in step with `entries`.
     */
    private static final Map<UUID, Face> FACES = new HashMap<>();
    /**
     * Player tick before which no face may start a capture; shared by every `Face`.
     */
    private static int nextGlobalCapture;

    private MindControlBar() {
    }

    /**
     * Two passes over the cache: first drop faces whose entry changed, then drop faces whose UUID
     * is no longer listed. For example, if A and B are cached and only A arrives with a new name,
     * both are disposed and A gets a fresh `Face` on its next draw.
     */
    static void set(List<MsgMindControlEntries.Entry> incoming) {
        entries = Collections.unmodifiableList(new ArrayList<>(incoming));
        // An empty update leaves `companions` null rather than an empty `Listed`.
        companions = entries.isEmpty() ? null : new MindCompanions.Listed(entries);
        final Set<UUID> keep = new HashSet<>();
        for (final MsgMindControlEntries.Entry entry : entries) {
            keep.add(entry.id);
            final Face face = FACES.get(entry.id);
            // A stale face is removed so `drawFace` rebuilds it from the new entry.
            if (face != null && !face.matches(entry)) {
                face.dispose();
                FACES.remove(entry.id);
            }
        }
        final Iterator<Map.Entry<UUID, Face>> it = FACES.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<UUID, Face> face = it.next();
            if (!keep.contains(face.getKey())) {
                face.getValue().dispose();
                it.remove();
            }
        }
    }

    /** The listed companions, or null when there are no entries. */
    @Nullable
    public static MindCompanions.Listed companions() {
        return companions;
    }

    /** Draws a 16x16 head portrait: a player skin, a captured 3D bust, or the fallback icon. */
    public static void drawFace(final Minecraft mc, final MsgMindControlEntries.Entry entry, final int x, final int y) {
        // The first draw for a UUID creates the face; later draws reuse it and its captured
        // target.
        FACES.computeIfAbsent(entry.id, id -> new Face(entry)).draw(mc, x, y);
    }

    private static final class Face {
        final MsgMindControlEntries.Entry entry;
        @Nullable TextureTarget head;
        int nextCapture;      // per-face retry backoff

        Face(final MsgMindControlEntries.Entry entry) {
            this.entry = entry;
        }

        /**
         * Compares the numeric entity id, the player flag and the name, not the UUID, which is the
         * map key already.
         */
        boolean matches(final MsgMindControlEntries.Entry other) {
            return entry.entityId == other.entityId && entry.player == other.player && entry.name.equals(other.name);
        }

        void dispose() {
            if (head != null) {
                head.m_83930_();
                head = null;
            }
        }

        void draw(final Minecraft mc, final int x, final int y) {
            // Resolved each draw by numeric id, so a player who comes into range switches from
            // bust or icon to skin without a new packet.
            final Entity found = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(entry.entityId);
            if (found instanceof AbstractClientPlayer) {
                LegacyGL.bindTexture(((AbstractClientPlayer) found).m_108560_());
                LegacyGL.color(1f, 1f, 1f, 1f);
                // Samples the 8x8 face region at (8,8) of a 64x64 skin, then the overlay layer at
                // (40,8) on top.
                LegacyGui.drawScaledCustomSizeModalRect(x, y, 8f, 8f, 8, 8, 16, 16, 64f, 64f);
                LegacyGui.drawScaledCustomSizeModalRect(x, y, 40f, 8f, 8, 8, 16, 16, 64f, 64f);
                return;
            }
            // Captures only when nothing is cached, the entity is living and both throttles have
            // passed.
            if (head == null && found instanceof LivingEntity && mc.f_91074_ != null
                    && passed(mc.f_91074_.f_19797_, nextCapture, 40) && passed(mc.f_91074_.f_19797_, nextGlobalCapture, 2)) {
                // At most one capture per 2 client ticks, across all faces.
                nextGlobalCapture = mc.f_91074_.f_19797_ + 2;
                capture(mc, (LivingEntity) found);
            }
            if (head != null) {
                drawTarget(head, x, y);
                return;
            }
            LegacyGL.bindTexture(FALLBACK);
            LegacyGui.drawModalRectWithCustomSizedTexture(x, y, 0f, 0f, 16, 16, 16f, 16f);
        }

        /** A throttle further ahead than it is ever set means the tick counter restarted, so it counts as passed. */
        private static boolean passed(final int tick, final int next, final int span) {
            // With tick 100, next 140 and span 40, 140-100 is not above 40, so it has not passed.
            // After a counter reset to 5, 135 exceeds 40, so it passes.
            return tick >= next || next - tick > span;
        }

        private void capture(final Minecraft mc, final LivingEntity entity) {
            // Retry backoff, success or failure.
            nextCapture = mc.f_91074_ == null ? 20 : mc.f_91074_.f_19797_ + 40;
            // Projection, sorting and model-view are saved here and restored in `finally`, so the
            // surrounding GUI render is unaffected whatever happens.
            LegacyGL.flush();
            final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
            final VertexSorting sorting = RenderSystem.getVertexSorting();
            final PoseStack view = RenderSystem.getModelViewStack();
            boolean pushed = false;
            try {
                // The target is assigned before rendering, so if a later step throws, the catch
                // disposes it and `head` returns to null.
                head = new TextureTarget(32, 32, true, Minecraft.f_91002_);
                head.m_83931_(0f, 0f, 0f, 0f);
                head.m_83954_(Minecraft.f_91002_);
                head.m_83947_(true);

                // A 32-unit orthographic box with depth 1000 to 3000; the -2000 translation below
                // puts the model mid-range.
                RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, 32f, 32f, 0f, 1000f, 3000f), VertexSorting.f_276633_);
                view.m_85836_();
                // Recorded so `finally` pops the model-view stack only if the push really
                // happened.
                pushed = true;
                view.m_166856_();
                view.m_252880_(0f, 0f, -2000f);
                RenderSystem.applyModelViewMatrix();

                // Fit the body into the 32x32 target: scale shrinks with entity width,
                // clamped between 16 and 42.
                final int scale = (int) Math.max(16, Math.min(42, 22 / Math.max(0.45, entity.m_20205_())));
                // The draw anchor is placed 16 plus `m_20192_` times `scale` down from the top,
                // e.g. 16 + 1.62·36 ≈ 74.
                final int feet = (int) Math.round(16.0 + entity.m_20192_() * scale);
                final GuiGraphics graphics = new GuiGraphics(mc, mc.m_91269_().m_110104_());
                InventoryScreen.m_274545_(graphics, 16, feet, scale, 0f, 0f, entity);
                graphics.m_280262_();
            } catch (final Throwable t) {
                dispose();      // capture failure: draw(...) falls back to the mind-control icon
            } finally {
                // Restoration runs on success and failure alike, and main-target rebinding comes
                // last so later GUI drawing goes to the screen.
                if (pushed) {
                    view.m_85849_();
                    RenderSystem.applyModelViewMatrix();
                }
                RenderSystem.setProjectionMatrix(projection, sorting);
                mc.m_91385_().m_83947_(true);
                LegacyGL.color(1f, 1f, 1f, 1f);
            }
        }

        /**
         * The V coordinates are flipped because an OpenGL render target's texture origin is
         * bottom-left: screen top `y` samples V=1.
         */
        private static void drawTarget(final TextureTarget target, final int x, final int y) {
            LegacyGL.enableTexture2D();
            LegacyGL.enableAlpha();
            LegacyGL.enableBlend();
            LegacyGL.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            LegacyGL.color(1f, 1f, 1f, 1f);
            LegacyGL.bindTexture(target.m_83975_());
            final LegacyTessellator tessellator = LegacyTessellator.getInstance();
            final LegacyBuffer buffer = tessellator.getBuffer();
            buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX);
            buffer.pos(x, y + 16.0, 0.0).tex(0.0, 0.0).endVertex();
            buffer.pos(x + 16.0, y + 16.0, 0.0).tex(1.0, 0.0).endVertex();
            buffer.pos(x + 16.0, y, 0.0).tex(1.0, 1.0).endVertex();
            buffer.pos(x, y, 0.0).tex(0.0, 1.0).endVertex();
            tessellator.draw();
            LegacyGL.disableBlend();
        }
    }
}
