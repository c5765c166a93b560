/*
 * Holds the client's copy of story progress (a chapter, a goal and notes), which each snapshot
 * passed to receive() replaces wholesale. It uses that state for three key bindings and a timed
 * toast. The single instance counts client ticks in onClientTick; receive() stamps the current
 * tick into toastAt when the goal changes, and onOverlay measures the toast's age from that stamp
 * plus the partial tick, sliding it in and fading it out within TOAST_TICKS. Logging out clears
 * the story state and pushes toastAt back so no toast shows.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgStoryAct;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The client-side quest journal.
 *
 * <p>It is fed snapshots ({@link #receive}), handles the journal, fellowship and
 * skip keys, and draws the toast that says the goal has changed.
 */
@OnlyIn(Dist.CLIENT)
public final class StoryJournal {

    public static final StoryJournal INSTANCE = new StoryJournal();

    /** Open the journal (J). */
    public static final KeyMapping OPEN = new KeyMapping("key.eternity.journal",
            74, "key.categories.eternity");

    /** Speed through a talking scene (Enter). */
    public static final KeyMapping SKIP = new KeyMapping("key.eternity.skip_line",
            257, "key.categories.eternity");

    /** The fellowship screen (K). */
    public static final KeyMapping FELLOWSHIP = new KeyMapping("key.eternity.fellowship",
            75, "key.categories.eternity");

    static final int ACCENT = 0xD8B86A;
    /**
     * Total toast lifetime in ticks; the last 20 are the fade out.
     */
    private static final int TOAST_TICKS = 220;

    private final Minecraft mc = Minecraft.m_91087_();

    /** Everything the journal currently knows. */
    String chapter = "";
    String goal = "";
    final List<String> notes = new ArrayList<>();

    /** The toast: the goal it last showed, and when. */
    private String toastChapter = "";
    private String toastGoal = "";
    private int tick;
    /**
     * An age of at least 10000 exceeds TOAST_TICKS, so no toast draws until a goal is stamped.
     */
    private int toastAt = -10000;

    private StoryJournal() {
    }

    public void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN);
        event.register(SKIP);
        event.register(FELLOWSHIP);
    }

    public boolean hasAnything() {
        // A chapter alone does not count as content.
        return !goal.isEmpty() || !notes.isEmpty();
    }

    /** A snapshot arrived. If its goal is new, that is the toast's reason to exist. */
    public void receive(CompoundTag tag) {
        // The previous goal is kept so a change can be detected after the fields are overwritten.
        String was = goal;
        chapter = tag.m_128461_("chapter");
        goal = tag.m_128461_("goal");
        notes.clear();
        // Type 8 is the NBT string tag id, so only string entries are read.
        ListTag list = tag.m_128437_("notes", 8);
        for (int i = 0; i < list.size(); i++) {
            notes.add(list.m_128778_(i));
        }
        // The chapter and notes update on every snapshot, but the toast restarts only for a
        // non-empty goal that differs from the last one and is not flagged quiet.
        if (!goal.isEmpty() && !goal.equals(was) && !tag.m_128471_("quiet")) {
            toastChapter = chapter;
            toastGoal = goal;
            toastAt = tick;
            // A first goal plays no sound.
            if (!was.isEmpty()) {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12497_, 1.0F));
            }
        }
    }

    // ------------------------------------------------------------------
    // Keys
    // ------------------------------------------------------------------

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Counting only in the END phase advances tick once per client tick, and this count is the
        // clock the toast is timed against.
        tick++;
        // Each loop drains every queued press; presses made while a screen is open are consumed
        // and dropped.
        while (OPEN.m_90859_()) {
            if (mc.f_91080_ == null && mc.f_91074_ != null) {
                mc.m_91152_(new GuiStoryJournal());
            }
        }
        while (FELLOWSHIP.m_90859_()) {
            GuiFellowship.open();
        }
        while (SKIP.m_90859_()) {
            // Only while no screen is open.
            if (mc.f_91080_ == null && mc.f_91074_ != null && SpeakerPanel.INSTANCE.skip()) {
                // The act is sent only when SpeakerPanel.skip() returns true.
                EternityNetwork.sendToServer(new MsgStoryAct((byte) 4, 0, 0));
            }
        }
    }

    @SubscribeEvent
    public void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // The reset is queued with execute so it runs on the client's main thread, the same thread
        // as the tick and render handlers that read these fields.
        mc.execute(() -> {
            goal = "";
            chapter = "";
            notes.clear();
            toastAt = -10000;
        });
    }

    // ------------------------------------------------------------------
    // The toast
    // ------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public void onOverlay(RenderGuiEvent.Post event) {
        // beginGui is paired with end() in the finally; every early return comes before any GL
        // state change, so end() is all they need.
        LegacyGL.beginGui(event.getGuiGraphics());
        try {
            if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
                return;
            }
            // The partial tick smooths motion between ticks: stamped at tick 100, drawn at tick
            // 105 with partial 0.5, age is 5.5.
            float age = tick - toastAt + event.getPartialTick();
            if (age < 0 || age > TOAST_TICKS || toastGoal.isEmpty()) {
                return;
            }
            // The toast eases in over the first 10 ticks and fades linearly over the last 20; at
            // age 210 the fade term is (210 - 200) / 20, or 0.5.
            float in = SpeakerPanel.ease(age / 10.0F) * (1.0F - SpeakerPanel.clamp((age - TOAST_TICKS + 20.0F) / 20.0F));
            if (in <= 0.02F) {
                return;
            }
            Window window = event.getWindow();
            Font font = mc.f_91062_;
            // Width is 220, or half the window if that is narrower; goal text wraps 16 pixels
            // inside it.
            int w = Math.min(220, window.m_85445_() / 2);
            List<String> lines = LegacyGui.listFormattedStringToWidth(font, toastGoal, w - 16);
            // Two wrapped lines give a height of 26 + 20 + 10 = 56.
            int h = 26 + lines.size() * 10 + 10;
            // The toast slides in from 30 pixels left of its resting x as in rises to 1.
            float x0 = 6 - (1.0F - in) * 30.0F;
            float y0 = 6;

            LegacyGL.disableTexture2D();
            LegacyGL.enableBlend();
            LegacyGL.disableAlpha();
            LegacyGL.tryBlendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                    GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
            // Smooth shading.
            LegacyGL.shadeModel(7425);
            SpeakerPanel.rect(x0, y0, x0 + w, y0 + h, 0x0D1330, 0.88F * in, 0x04060E, 0.90F * in);
            SpeakerPanel.rect(x0, y0, x0 + 2, y0 + h, ACCENT, in, ACCENT, in);
            SpeakerPanel.hgrad(x0 + 2, y0 + 17, x0 + w - 8, y0 + 17.6F, ACCENT, 0.6F * in, ACCENT, 0.0F);
            // An accent border flashes for the first 16 ticks and fades with age.
            float flash = 1.0F - SpeakerPanel.clamp(age / 16.0F);
            if (flash > 0) {
                SpeakerPanel.border(x0, y0, x0 + w, y0 + h, ACCENT, flash * in);
            }
            LegacyGL.enableTexture2D();

            // The alpha byte comes from in, so 0.5 gives 127 in the top byte, ORed onto each RGB
            // color.
            int a = (int) (in * 255) << 24;
            LegacyGui.drawString(font, "JOURNAL", (int) x0 + 8, (int) y0 + 5, (0xD8B86A & 0xFFFFFF) | a);
            // The chapter: where this goal came from.
            String ch = toastChapter.isEmpty() ? "" : toastChapter;
            LegacyGL.pushMatrix();
            // The chapter sits 6 pixels past the "JOURNAL" label and is drawn at 0.75 scale.
            LegacyGL.translate(x0 + 8 + font.m_92895_("JOURNAL") + 6, y0 + 6, 0.0F);
            LegacyGL.scale(0.75F, 0.75F, 1.0F);
            LegacyGui.drawString(font, "§o" + ch, 0.0F, 0.0F, (0x9AA4C0 & 0xFFFFFF) | a);
            LegacyGL.popMatrix();

            int y = (int) y0 + 22;
            for (String line : lines) {
                LegacyGui.drawStringWithShadow(font, line, x0 + 8, y, (0xF2F4FA & 0xFFFFFF) | a);
                y += 10;
            }
            LegacyGL.pushMatrix();
            // The hint goes just below the last goal line and names whatever key OPEN is currently
            // bound to.
            LegacyGL.translate(x0 + 8, y + 1, 0.0F);
            LegacyGL.scale(0.75F, 0.75F, 1.0F);
            LegacyGui.drawString(font, OPEN.m_90863_().getString() + ": the whole journal", 0.0F, 0.0F, (0x7A84A0 & 0xFFFFFF) | a);
            LegacyGL.popMatrix();
            LegacyGL.enableAlpha();
            LegacyGL.disableBlend();
        } finally {
            LegacyGL.end();
        }
    }
}
