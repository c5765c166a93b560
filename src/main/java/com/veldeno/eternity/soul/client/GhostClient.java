/*
 * Drives the client-side look and feel of souls and ghosts, reading the per-player soul state that
 * ClientSouls keeps. ClientSouls.receive calls fx through INSTANCE when a server message carries
 * an effect code; fx spawns particles and, for the local player, starts a screen flash that onHud
 * later fades out. The event handlers rewrite the death screen for a forsaken soul, turn a ghost's
 * attack into a possession request, tick disguise animations and ghost particles, and draw the
 * ghost overlay. forsaken() and ghost() both rely on ClientSouls.self(), so nothing shows until a
 * soul message for the local player has arrived.
 */
package com.veldeno.eternity.soul.client;

import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgPossess;
import com.veldeno.eternity.soul.Bodies;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

public final class GhostClient {

    /**
     * The only instance, since the constructor is private; ClientSouls.receive reaches fx through
     * it.
     */
    public static final GhostClient INSTANCE = new GhostClient();

    /**
     * Orange dust with full red, 0.55 green and 0.1 blue at scale 1.0, used only by the burst in
     * effect 3.
     */
    private static final DustParticleOptions SOUL_STONE = new DustParticleOptions(new Vector3f(1.0F, 0.55F, 0.1F), 1.0F);

    /** Full-screen colour flash for the local player, started by {@link #fx}. */
    private long flashAt = -1L;
    /**
     * How many ticks the flash lasts; it divides the elapsed time in onHud, and each flash call
     * passes a positive constant, so it is never zero there.
     */
    private int flashTicks;
    /**
     * RGB only, with the top byte zero, because onHud ORs the computed alpha into bits 24 to 31.
     */
    private int flashColor;

    private GhostClient() {
    }

    @SubscribeEvent
    public void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientSouls.clear();
        // Also stops any running flash, whose start time was taken from the level being left and
        // would be meaningless against another level's clock.
        flashAt = -1L;
    }

    /* ---------- soul effects

        Particles around the player for a soul event, plus a screen flash when it happened to us. */
    void fx(Player player, byte fx) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Code 0 means the message carried no effect; codes above 4 fall through to the empty
        // default.
        if (level == null || fx == 0) return;

        // Compared by identity with the local player, so the flash only plays for our own soul
        // events.
        boolean self = player == mc.f_91074_;
        Vec3 at = player.m_20182_();

        switch (fx) {
            case 1 -> {
                /* A spiral winding inward and down. */
                for (int i = 0; i < 60; i++) {
                    // With 60 steps the angle turns 0.45 rad each, about 4.3 turns, while the
                    // radius shrinks from 1.4 to 0.22 and the height drops from 2.6 to 0.24 blocks
                    // at i = 59.
                    double a = i * 0.45;
                    double r = 1.4 - i * 0.02;
                    double h = 2.6 - i * 0.04;
                    // The velocity is the negated radial direction, so each particle drifts toward
                    // the axis while sinking at 0.02 per tick.
                    level.m_7106_(ParticleTypes.f_123745_, at.f_82479_ + Math.cos(a) * r, at.f_82480_ + h, at.f_82481_ + Math.sin(a) * r, -Math.cos(a) * 0.03, -0.02, -Math.sin(a) * 0.03);
                }
                if (self) flash(0x40E0FF, 40);
            }
            case 2 -> {
                /* A light puff rising from the body. */
                for (int i = 0; i < 30; i++) {
                    // Each particle starts within half a block sideways and 0.5 to 1.5 blocks up,
                    // rising at 0.06 to 0.11.
                    level.m_7106_(ParticleTypes.f_123746_, at.f_82479_ + (level.f_46441_.m_188500_() - 0.5), at.f_82480_ + 0.5 + level.f_46441_.m_188500_(), at.f_82481_ + (level.f_46441_.m_188500_() - 0.5), 0.0, 0.06 + level.f_46441_.m_188500_() * 0.05, 0.0);
                }
                if (self) flash(0x0A1830, 60);
            }
            case 3 -> {
                /* Stone-coloured dust bursting outward from the chest. */
                for (int i = 0; i < 80; i++) {
                    // A random heading around the full circle, with outward speed between 0.10 and
                    // 0.25.
                    double a = level.f_46441_.m_188500_() * Math.PI * 2;
                    double v = 0.10 + level.f_46441_.m_188500_() * 0.15;
                    // Vertical speed is (random - 0.3) * 0.2, from -0.06 to 0.14, so the burst
                    // leans upward.
                    level.m_7106_(SOUL_STONE, at.f_82479_, at.f_82480_ + 1.0, at.f_82481_, Math.cos(a) * v, (level.f_46441_.m_188500_() - 0.3) * 0.2, Math.sin(a) * v);
                }
                if (self) flash(0xFFB040, 50);
            }
            case 4 -> {
                /* A ring collapsing inward, with a burst at the body. */
                for (int i = 0; i < 70; i++) {
                    // Particles start on a ring of radius 1.6 at a random height of 0 to 2 blocks
                    // and move inward at 0.08.
                    double a = level.f_46441_.m_188500_() * Math.PI * 2;
                    double h = level.f_46441_.m_188500_() * 2.0;
                    level.m_7106_(ParticleTypes.f_123810_, at.f_82479_ + Math.cos(a) * 1.6, at.f_82480_ + h, at.f_82481_ + Math.sin(a) * 1.6, -Math.cos(a) * 0.08, 0.0, -Math.sin(a) * 0.08);
                }
                for (int i = 0; i < 30; i++) {
                    // The second burst is centred one block up and scattered by a separate random
                    // draw per axis, with no velocity.
                    level.m_7106_(ParticleTypes.f_175830_, at.f_82479_ + level.f_46441_.m_188583_() * 0.4, at.f_82480_ + 1.0 + level.f_46441_.m_188583_() * 0.5, at.f_82481_ + level.f_46441_.m_188583_() * 0.4, 0.0, 0.0, 0.0);
                }
                if (self) flash(0x30FFE0, 45);
            }
            default -> {
            }
        }
    }

    private void flash(int colour, int ticks) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // -1 is the "no flash" marker, so a flash asked for without a level never shows.
        this.flashAt = level == null ? -1 : level.m_46467_();
        this.flashTicks = ticks;
        this.flashColor = colour;
    }

    /* ---------- death screen copy */

    @SubscribeEvent
    public void onScreenInit(ScreenEvent.Init.Post event) {
        // Only acts on the death screen and only for a soul marked forsaken.
        if (!(event.getScreen() instanceof DeathScreen) || !forsaken()) return;
        /* Relabel the respawn and spectate buttons for a forsaken soul. */
        for (var listener : event.getListenersList()) {
            // Buttons are matched by translation key, not by their shown text, so the match holds
            // in any language.
            if (listener instanceof Button button
                    && button.m_6035_().m_214077_() instanceof TranslatableContents contents
                    && (contents.m_237508_().equals("deathScreen.respawn") || contents.m_237508_().equals("deathScreen.spectate"))) {
                // Both the respawn and the spectate button get the same label.
                button.m_93666_(Component.m_237113_("Rise as a Ghost"));
            }
        }
    }

    @SubscribeEvent
    public void onScreenRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof DeathScreen screen) || !forsaken()) return;

        Font font = Minecraft.m_91087_().f_91062_;
        // The two lines sit a quarter of the way down plus 44 pixels, the second 11 pixels below
        // the first.
        int y = screen.f_96544_ / 4 + 44;
        event.getGuiGraphics().m_280137_(font, "Death has let go of you.", screen.f_96543_ / 2, y, 0xFFAFE6FF);
        event.getGuiGraphics().m_280137_(font, "Your soul will linger where you fell, looking for one of the undead to rise in.", screen.f_96543_ / 2, y + 11, 0xFF8FB6DC);
    }

    private static boolean forsaken() {
        ClientSouls.Soul soul = ClientSouls.self();
        return soul != null && soul.forsaken;
    }

    private static boolean ghost() {
        ClientSouls.Soul soul = ClientSouls.self();
        // Being a ghost also needs a local player that passes the m_6084_ check, so the ghost
        // overlay and input handling stop once that check fails.
        return soul != null && soul.ghost && Minecraft.m_91087_().f_91074_ != null && Minecraft.m_91087_().f_91074_.m_6084_();
    }

    /* ---------- possessing, from our side */

    /** The inhabitable entity under the crosshair, or null. */
    private static @Nullable Entity target() {
        Minecraft mc = Minecraft.m_91087_();
        // Null unless the crosshair rests on an entity that Bodies.inhabitable accepts.
        return mc.f_91077_ instanceof EntityHitResult hit && Bodies.inhabitable(hit.m_82443_()) ? hit.m_82443_() : null;
    }

    @SubscribeEvent
    public void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        // Only attack presses are handled, and only while a ghost; use and pick presses go through
        // untouched.
        if (!event.isAttack() || !ghost()) return;
        /* A ghost's attack never reaches the world; it only asks the server to possess the target. */
        event.setCanceled(true);
        // Suppresses the arm swing as well as the attack itself.
        event.setSwingHand(false);
        Entity target = target();
        // The server receives the target's numeric id; a miss sends nothing but the attack stays
        // cancelled.
        if (target != null) EternityNetwork.sendToServer(new MsgPossess(target.m_19879_()));
    }

    /* ---------- the ghost's own field of vision */

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Runs once per tick, at the END phase, and only with a level and a local player.
        if (event.phase != TickEvent.Phase.END || level == null || mc.f_91074_ == null || mc.m_91104_()) return;

        /* Disguises are never ticked by the world, so their animation is advanced here, whether or not we are a ghost. */
        ClientSouls.tick(level);

        // Everything below is for the local ghost only.
        if (!ghost()) return;
        Player player = mc.f_91074_;

        /* Inhabitable entities within 32 blocks give off a faint glow above their heads. */
        if (player.f_19797_ % 4 == 0) {
            for (Entity entity : level.m_104735_()) {
                // 1024 is 32 squared, so this compares against the squared distance and skips a
                // square root.
                if (entity.m_20280_(player) < 1024.0 && Bodies.inhabitable(entity)) {
                    level.m_7106_(ParticleTypes.f_123745_, entity.m_20185_() + (level.f_46441_.m_188500_() - 0.5) * entity.m_20205_(), entity.m_20186_() + entity.m_20206_() + 0.1, entity.m_20189_() + (level.f_46441_.m_188500_() - 0.5) * entity.m_20205_(), 0.0, 0.03, 0.0);
                }
            }
        }

        /* Two particles circling and rising around the targeted body. */
        Entity target = target();
        if (target != null) {
            // The angle advances 0.35 rad per tick; the two particles sit pi apart on a radius of
            // 0.9 times the target's width plus 0.3.
            double a = player.f_19797_ * 0.35;
            double r = target.m_20205_() * 0.9 + 0.3;
            for (int i = 0; i < 2; i++) {
                // The height climbs 0.08 per tick over a 20-tick cycle, from 0.1 to 1.62, then
                // restarts at the bottom.
                level.m_7106_(ParticleTypes.f_123746_, target.m_20185_() + Math.cos(a + Math.PI * i) * r, target.m_20186_() + 0.1 + (player.f_19797_ % 20) * 0.08, target.m_20189_() + Math.sin(a + Math.PI * i) * r, 0.0, 0.01, 0.0);
            }
        }

        /* An occasional ambient sound. */
        if (player.f_19797_ % 240 == 0 && level.f_46441_.m_188503_(2) == 0) {
            // Checked every 240 ticks, and the nextInt-style draw of 0 out of 2 lets about half of
            // those play.
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119759_(SoundEvents.f_12219_.get()));
        }
    }

    @SubscribeEvent
    public void onHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing when the f_92062_ option is set or before a player and level exist.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null || mc.f_91073_ == null) return;

        GuiGraphics g = event.getGuiGraphics();
        int w = g.m_280182_();
        int h = g.m_280206_();
        ClientSouls.Soul soul = ClientSouls.self();

        if (ghost()) {
            ghostHud(g, mc.f_91062_, soul, w, h);
        } else if (soul != null && soul.body != null && Bodies.undead(Bodies.type(soul.body)) && mc.f_91066_.m_92176_().m_90612_()) {
            /* A dark edge vignette in first person while in an undead body. */
            int edge = 0x58101810;
            // Top and bottom bands each one sixth of the screen tall, fading from the edge colour
            // to the same RGB with zero alpha.
            g.m_280024_(0, 0, w, h / 6, edge, 0x00101810);
            g.m_280024_(0, h - h / 6, w, h, 0x00101810, edge);
        }

        if (flashAt >= 0) {
            // Example: a 40-tick flash 20 ticks in with partial tick 0 gives life 0.5.
            float life = (mc.f_91073_.m_46467_() - flashAt + event.getPartialTick()) / flashTicks;
            // Clearing the marker here ends the flash without any timer of its own.
            if (life >= 1.0F) flashAt = -1;
            else {
                // The alpha falls off with the square of the remaining life: 0.5 gives 200 * 0.25
                // = 50, and life 0 gives 200.
                int a = (int) (200 * (1.0F - life) * (1.0F - life));
                g.m_280509_(0, 0, w, h, a << 24 | flashColor);
            }
        }
    }

    /**
     * soul is non-null here because ghost(), checked just before, needs a soul from the same
     * self() lookup.
     */
    private static void ghostHud(GuiGraphics g, Font font, ClientSouls.Soul soul, int w, int h) {
        /* A blue haze over the whole screen, stronger at the top and bottom. */
        g.m_280509_(0, 0, w, h, 0x2A3A6A8A);
        g.m_280024_(0, 0, w, h / 3, 0x5080C0FF, 0x0080C0FF);
        g.m_280024_(0, h - h / 3, w, h, 0x0080C0FF, 0x5080C0FF);

        // The pulse is 0.75 plus a quarter of the sine term, driven by the player's tick count
        // times 0.08.
        float pulse = 0.75F + 0.25F * Mth.m_14031_(Minecraft.m_91087_().f_91074_.f_19797_ * 0.08F);
        // At pulse 1 the alpha is 255, and at 0.5 it is 127.
        int ink = (int) (255 * pulse) << 24 | 0x00AFE6FF;
        g.m_280137_(font, "YOU ARE A GHOST", w / 2, 14, ink);
        g.m_280137_(font, "Drift to any of the undead and reach into it to rise in its body.", w / 2, 28, 0xFF8FB6DC);

        if (soul.deathPos != null) {
            // The death position shows only when the server sent one.
            g.m_280137_(font, "You fell at " + soul.deathPos.m_123341_() + ", " + soul.deathPos.m_123342_() + ", " + soul.deathPos.m_123343_(), w / 2, 40, 0xFF6F8CB4);
        }

        /* Prompt with the attack key, which is what reaches into the target. */
        Entity target = target();
        if (target != null) {
            String key = Minecraft.m_91087_().f_91066_.f_92096_.m_90863_().getString();
            // Names the target by its entity type's description, 14 pixels below the screen
            // centre.
            g.m_280137_(font, "[" + key + "] Rise in the " + target.m_6095_().m_20676_().getString(), w / 2, h / 2 + 14, 0xFF7FF0FF);
        }
    }
}
