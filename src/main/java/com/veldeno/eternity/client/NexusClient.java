package com.veldeno.eternity.client;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.client.render.NexusRenderer;
import com.veldeno.eternity.client.render.ScreenFx;
import com.veldeno.eternity.client.sound.LoopSound;
import com.veldeno.eternity.client.sound.SoundFx;
import com.veldeno.eternity.world.Nexus;

import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.lwjgl.opengl.GL11;

/**
 * Client-side atmosphere for the Nexus dimension: movement, particles, sounds, fog,
 * camera and screen overlays. Neutrality is computed once per client tick and cached.
 */
@OnlyIn(Dist.CLIENT)
public final class NexusClient {

    /**
     * The handlers are instance methods, so this instance is what gets registered on the event
     * bus.
     */
    public static final NexusClient INSTANCE = new NexusClient();

    private static final List<Supplier<SoundEvent>> WHISPERS = List.of(
            EternitySounds.FAR_REVERSE, EternitySounds.OMEN_SHIMMER, EternitySounds.FAR_CHAINS, EternitySounds.FAR_NOISE);

    private final Minecraft mc = Minecraft.m_91087_();
    private final Random rand = new Random();

    private int tick;
    private LoopSound hum;
    private LoopSound screams;
    /** True once the player has sunk below the rim; cleared when they rise above it,
     *  become a spectator, or leave the Nexus. */
    private boolean taken;
    /** How far the taken player has sunk; drives the corruption overlay, camera shake and FOV. */
    private float sunk;
    /**
     * Compared against tick and never reset on leaving, so the first glitch after being taken
     * again can fire at once.
     */
    private int nextGlitch;
    /** 0 before the Nexus, 1 at the epicentre. Recomputed every client tick. */
    private float neutral;

    private NexusClient() { }

    private boolean inNexus() {
        return mc.f_91073_ != null && mc.f_91073_.m_46472_() == Nexus.dimension();
    }

    private boolean warp() {
        // Reduced flashing overrides the warp setting.
        return EternityConfig.client.nexusWarp && !EternityConfig.client.reduceFlashing;
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) {
            return;
        }
        // Counts every unpaused tick in any dimension, so the timers built on it keep running
        // while away.
        tick++;
        // Leaving fades both loops and resets taken, sunk and neutral; tick and nextGlitch are
        // kept.
        if (!inNexus()) {
            if (hum != null) {
                hum.fadeOut();
                hum = null;
            }
            if (screams != null) {
                screams.fadeOut();
                screams = null;
            }
            taken = false;
            sunk = 0.0F;
            neutral = 0.0F;
            return;
        }
        LocalPlayer player = mc.f_91074_;
        // Computed before the steps below, which all read it; the fog, camera, FOV and dust
        // handlers reuse this cached value until the next tick.
        neutral = Nexus.neutrality(player.m_20185_(), player.m_20189_());
        // While airborne, slow every fall and cap the descent speed.
        if (!player.m_20096_() && !player.m_150110_().f_35935_ && !player.m_20069_()) {
            if (player.m_20184_().f_82480_ < 0.0) {
                player.m_20256_(player.m_20184_().m_82520_(0.0, 0.04, 0.0));
            }
            // Keeps vertical speed at or above -1.0 block per tick; upward speed passes unchanged.
            player.m_20256_(player.m_20184_().m_193103_(net.minecraft.core.Direction.Axis.Y, Math.max(player.m_20184_().f_82480_, -1.0)));
        }
        // Order matters: weightless adjusts Y before abyss, which overrides Y while taken.
        weightless(player);
        abyss(player);
        colour(player);
        ambience(player);
    }

    /** Ambient violet particles that thin out as neutrality rises, plus particles
     *  circling a ring near the centre. */
    private void colour(LocalPlayer player) {
        // Fewer coloured particles the more neutral the area is.
        for (int i = 0; i < 2; i++) {
            // Each of the two particles is skipped with probability neutral: two per tick at 0,
            // one on average at 0.5, none at 1.
            if (rand.nextFloat() < neutral) continue;
            // Hue spans 0.72 to 0.92.
            float hue = 0.72F + rand.nextFloat() * 0.2F;
            float[] rgb = NexusRenderer.hue(hue, 0.6F, 1.0F);
            mc.f_91073_.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123811_,
                    player.m_20185_() + (rand.nextDouble() - 0.5D) * 24.0,
                    player.m_20186_() + (rand.nextDouble() - 0.3D) * 12.0,
                    player.m_20189_() + (rand.nextDouble() - 0.5D) * 24.0,
                    rgb[0], rgb[1], rgb[2]);
        }
        // An occasional extra particle, also rarer with neutrality.
        if (rand.nextInt(8) == 0 && rand.nextFloat() > neutral) {
            // Fires on 1 tick in 8 on average, scaled by 1 - neutral.
            mc.f_91073_.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123810_,
                    player.m_20185_() + (rand.nextDouble() - 0.5D) * 30.0,
                    player.m_20186_() + (rand.nextDouble() - 0.5D) * 20.0,
                    player.m_20189_() + (rand.nextDouble() - 0.5D) * 30.0, 0.0D, 0.02D, 0.0D);
        }
        // Within 80 blocks of the centre, particles spawn on a ring at y=127.5 and move inward.
        double dx = player.m_20185_() - 0.5D;
        double dz = player.m_20189_() - 0.5D;
        // Squared distances avoid a square root; the centre is the middle of block column 0, 0.
        if (dx * dx + dz * dz < 80D * 80D) {
            for (int i = 0; i < 2; i++) {
                double a = rand.nextDouble() * Math.PI * 2.0D;
                // Radius 5.6 to 9.8 around (0.5, 127.5) in the vertical plane z = 0.5; velocity is
                // 0.2 of the radius, pointing back toward that centre.
                double r = 7.0D * (0.80D + rand.nextDouble() * 0.6D);
                mc.f_91073_.m_6493_(net.minecraft.core.particles.ParticleTypes.f_123760_, true,
                        0.5D + Math.cos(a) * r, 127.5D + Math.sin(a) * r, 0.5D,
                        -Math.cos(a) * r * 0.2D, -Math.sin(a) * r * 0.2D, 0.0D);
            }
        }
    }

    private void ambience(LocalPlayer player) {
        if (hum == null || hum.m_7801_()) {
            // Looping ambient drone, restarted whenever it has stopped.
            hum = new LoopSound(EternitySounds.AMBIENT_ABYSS.get(), SoundSource.AMBIENT, true, 0.03F).pitch(1.35F);
            SoundFx.play(hum);
        }
        // The drone fades out as neutrality rises.
        hum.setTarget(0.45F * (1.0F - neutral));
        // Every 140 ticks, sometimes, a faint far-off whisper; rarer with neutrality.
        if (tick % 140 == 0 && rand.nextBoolean() && rand.nextFloat() > neutral) {
            // Suppliers resolve only when a whisper plays. Odds are half of 1 - neutral once per
            // 140 ticks.
            SoundEvent w = WHISPERS.get(rand.nextInt(WHISPERS.size())).get();
            // Volume 0.5 to 0.9, pitch 0.6 to 1.8, direction a random angle in radians.
            SoundFx.carried(w, 0.5F + rand.nextFloat() * 0.4F, 0.6F + rand.nextFloat() * 1.2F,
                    rand.nextDouble() * Math.PI * 2.0D);
        }
    }

    private void abyss(LocalPlayer player) {
        // Height above the rim at y=6.
        double s = player.m_20186_() - 6.0D;
        // Taken starts only below the rim (s < 0) but ends only above 1.5, so a player bobbing at
        // the rim does not flip state every tick. A dead player is never newly taken.
        if (player.m_5833_() || s > 1.5D) {
            taken = false; // above the rim or spectating
        } else if (!taken && s < 0.0D && player.m_21223_() > 0.0F) {
            // Math.max lifts only players deeper than 5.7 (0.3 under the rim); anyone between 5.7
            // and 6 stays put.
            taken = true; // one way down
            // Lift the player back to just below the rim.
            player.m_6034_(player.m_20185_(), Math.max(player.m_20186_(), 5.7D), player.m_20189_());
        }
        // Sunk is 0 whenever not taken, which zeroes the sunk-scaled shake and FOV terms.
        sunk = taken ? Nexus.sunk(player) : 0.0F;

        // Screams swell as the player nears the rim and are at full volume once taken.
        float loud = taken ? 1.0F : (float) Mth.m_14008_(1.0D - s / 56.0D, 0.0D, 1.0D);
        // Screams run within 56 blocks above the rim: s = 28 gives half volume, s = 0 or below
        // gives full. Spectators never hear them.
        if (loud > 0.0F && !player.m_5833_()) {
            if (screams == null || screams.m_7801_()) {
                screams = new LoopSound(EternitySounds.NEXUS_ABYSS.get(), SoundSource.AMBIENT, true, 0.05F);
                SoundFx.play(screams);
            }
            screams.setTarget(loud);
        } else if (screams != null) {
            // Dropping the reference means a later approach starts a new loop from its 0.05
            // starting volume.
            screams.fadeOut();
            screams = null;
        }

        if (!taken) {
            // Within 8 blocks above the rim, a downward pull that grows as the rim nears.
            if (s < 8.0D && !player.m_150110_().f_35935_ && !player.m_5833_()) {
                // Pull per tick is 0.06 at or below the rim and falls linearly to 0 at 8 blocks
                // up; s = 4 gives 0.03. The max keeps negative s from raising it past 0.06.
                double pull = 0.06D * (1.0D - Math.max(0.0D, s) / 8.0D);
                player.m_20256_(player.m_20184_().m_82520_(0.0D, -pull, 0.0D));
            }
            return;
        }

        // Taken: no horizontal motion, and a sink speed set by how far the player has sunk.
        if (player.m_21223_() > 0.0F) {
            // Cleared every tick, so flight switched on mid-sink is undone on the next tick.
            player.m_150110_().f_35935_ = false; // no flying while taken
            // Multiplying by (0, 1, 0) zeroes horizontal speed; the next call then overwrites Y,
            // so only the sink speed survives.
            player.m_20256_(player.m_20184_().m_82542_(0.0D, 1.0D, 0.0D));
            player.m_20256_(player.m_20184_()
                .m_193103_(net.minecraft.core.Direction.Axis.Y, -Nexus.sinkSpeed(sunk)));
            player.f_19789_ = 0.0F; // descending should not bank up fall damage
        }

        if (tick >= nextGlitch) {
            SoundFx.everywhere(EternitySounds.ENTITY_GLITCH.get(), SoundSource.AMBIENT,
                0.25F + 0.6F * sunk, 0.6F + rand.nextFloat() * 0.6F);
            // The interval is 40 - 30 * sunk plus 0 to 19 ticks: 40 to 59 at sunk 0, 10 to 29 at
            // sunk 1.
            nextGlitch = tick + 40 - (int) (30.0F * sunk) + rand.nextInt(20);
        }

        // Particles just above the rim around the sinking player.
        for (int i = 0; i < 3; i++) {
            // Three points per tick on a ring 0.4 to 1.8 blocks out, at y 6.1, just above the rim.
            double a = rand.nextDouble() * Math.PI * 2.0D;
            double r = 0.4D + rand.nextDouble() * 1.4D;
            mc.f_91073_.m_7106_(net.minecraft.core.particles.ParticleTypes.f_123811_,
                player.m_20185_() + Math.cos(a) * r, 6.1D,
                player.m_20189_() + Math.sin(a) * r, 0.25D, 0.02D, 0.12D);
        }
    }

    /** Corruption intensity while taken; at least 0.05 so the effect always shows. */
    public float sinking() { return taken ? Math.max(sunk, 0.05F) : 0.0F; }

    /** 0 (before the Nexus) to 1 (at the epicentre), the cached value from the last tick. */
    public float neutrality() { return inNexus() ? neutral : 0.0F; }

    /** Whether the area is neutral enough to hold the music back. */
    private boolean silenced() { return neutral > 0.4F; }

    /** Whether the Nexus is holding the music back right now. */
    public boolean holdsMusic() { return inNexus() && silenced(); }

    @SubscribeEvent
    public void onPlaySound(net.minecraftforge.client.event.sound.PlaySoundEvent event) {
        // Fight music is exempt from both the music hold and the epicentre hush; a null sound is
        // not played.
        if (event.getSound() == null || FightMusic.isFightMusic(event.getSound())) return;
        // Music is held back once the area is silenced; other world sounds are hushed at the epicentre.
        if ((event.getSound().m_8070_() == SoundSource.MUSIC && inNexus() && silenced()) || hushed(event.getSound())) {
            event.setSound(null);
        }
    }

    /** Whether the player is at the very dead centre - where the hush reaches full. */
    public boolean atEpicentre() {
        // Public and reached from sound events, so the player can be null here.
        return inNexus() && mc.f_91074_ != null
            && Nexus.inEpicentre(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_(), mc.f_91074_.m_20189_());
    }

    /** At the epicentre the player floats: vertical speed eases toward a small drift
     *  steered by jump and sneak, and fall distance is cleared. */
    private void weightless(LocalPlayer player) {
        if (!Nexus.inEpicentre(player.m_20185_(), player.m_20186_(), player.m_20189_())) return;
        if (player.m_150110_().f_35935_ || player.m_20096_() || player.m_5833_()) return;
        // f_108572_ steers up and f_108573_ down at 0.14; each tick closes 35% of the gap, so -0.5
        // with no input becomes -0.325.
        double driftY = player.f_108618_.f_108572_ ? 0.14D
            : player.f_108618_.f_108573_ ? -0.14D : 0.0D;
        player.m_20256_(player.m_20184_().m_82520_(0.0D,
            (driftY - player.m_20184_().f_82480_) * 0.35D, 0.0D));
        player.f_19789_ = 0.0F;
    }

    /** At the epicentre, sounds outside the mod's own namespace are muted in the block,
     *  neutral, player, ambient, weather and record categories. */
    private boolean hushed(net.minecraft.client.resources.sounds.SoundInstance sound) {
        // The mod's own sounds, and any category not listed below, music included, always pass.
        if (!atEpicentre() || "eternity".equals(sound.m_7904_().m_135827_())) return false;
        net.minecraft.sounds.SoundSource s = sound.m_8070_();
        return s == SoundSource.BLOCKS || s == SoundSource.NEUTRAL || s == SoundSource.PLAYERS
            || s == SoundSource.AMBIENT || s == SoundSource.WEATHER || s == SoundSource.RECORDS;
    }

    /** Sparse, static grey dust points on a hashed grid around the camera, denser as
     *  neutrality rises past 0.3. */
    private void stillDust(Vec3 camera) {
        if (neutral < 0.3F) return;
        float density = (neutral - 0.3F) / 0.7F; // stronger only at the very centre
        final int spacing = 3;
        final int range = 6;
        // 13 cells per axis (2197 in all) of 3 blocks each, about 18 to 21 blocks either side of
        // the camera.
        int cx = Mth.m_14107_(camera.f_82479_ / spacing);
        int cy = Mth.m_14107_(camera.f_82480_ / spacing);
        int cz = Mth.m_14107_(camera.f_82481_ / spacing);

        com.veldeno.eternity.client.gl.LegacyGL.pushMatrix();
        com.veldeno.eternity.client.gl.LegacyGL.disableTexture2D();
        com.veldeno.eternity.client.gl.LegacyGL.disableLighting();
        com.veldeno.eternity.client.gl.LegacyGL.enableBlend();
        com.veldeno.eternity.client.gl.LegacyGL.blendFunc(com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA, com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        com.veldeno.eternity.client.gl.LegacyGL.depthMask(false);
        com.veldeno.eternity.client.gl.LegacyGL.glPointSize(2.5F);

        com.veldeno.eternity.client.gl.LegacyTessellator tessellator = com.veldeno.eternity.client.gl.LegacyTessellator.getInstance();
        com.veldeno.eternity.client.gl.LegacyBuffer buffer = tessellator.getBuffer();
        buffer.begin(GL11.GL_POINTS, com.veldeno.eternity.client.gl.LegacyFormat.POSITION_COLOR);

        for (int x = cx - range; x <= cx + range; x++) {
            for (int y = cy - range; y <= cy + range; y++) {
                for (int z = cz - range; z <= cz + range; z++) {
                    // The hash depends only on cell coordinates, so each point stays fixed in the
                    // world between frames; int overflow wraps identically every time.
                    int hash = x * 73856093 ^ y * 19349663 ^ z * 83492791;
                    hash ^= hash >>> 13;
                    // A cell is kept when its byte / 255 is at most 0.6 * density: about 60% at full
                    // neutrality, 30% at 0.65; a byte of 0 passes even at density 0.
                    hash *= 1540483477;
                    // Only some cells hold a point; more of them as density rises.
                    if (((hash >>> 8) & 0xFF) / 255.0F > density * 0.6F) continue;
                    // Offsets run 0 to 3.0 blocks, anywhere in the 3-block cell, edge included.
                    double px = x * spacing + ((hash >>> 16) & 0xF) / 5.0D;
                    double py = y * spacing + ((hash >>> 20) & 0xF) / 5.0D;
                    double pz = z * spacing + ((hash >>> 24) & 0xF) / 5.0D;
                    float grey = 0.55F + ((hash >>> 4) & 0xF) / 100.0F;
                    // Positions are drawn relative to the camera.
                    buffer.pos(px - camera.f_82479_, py - camera.f_82480_, pz - camera.f_82481_)
                        .color(grey, grey, grey + 0.02F, 0.65F).endVertex();
                }
            }
        }
        tessellator.draw();

        // Restores the state set above; push and pop must stay paired.
        com.veldeno.eternity.client.gl.LegacyGL.glPointSize(1.0F);
        com.veldeno.eternity.client.gl.LegacyGL.depthMask(true);
        com.veldeno.eternity.client.gl.LegacyGL.disableBlend();
        com.veldeno.eternity.client.gl.LegacyGL.enableTexture2D();
        com.veldeno.eternity.client.gl.LegacyGL.popMatrix();
    }

    @SubscribeEvent
    public void onFog(net.minecraftforge.client.event.ViewportEvent.RenderFog event) {
        if (!inNexus() || neutral < 0.5F) return;
        // fz runs from 0 at neutrality 0.5 to 1 at 1.0. With a far plane of 192 and fz 0.5, near
        // becomes 76 and far 151.
        float fz = (neutral - 0.5F) / 0.5F;
        float far = event.getFarPlaneDistance();
        // Past neutrality 0.5 the fog moves toward a near plane of 8 and a far plane of 110.
        event.setNearPlaneDistance(far * 0.75F + (8.0F - far * 0.75F) * fz);
        event.setFarPlaneDistance(far + (110.0F - far) * fz);
        // Cancelling is what makes the new plane distances take effect.
        event.setCanceled(true);
    }

    /** A grey vignette at the screen edges, stronger as neutrality rises past 0.4. */
    @SubscribeEvent
    public void onVignette(net.minecraftforge.client.event.RenderGuiEvent.Pre event) {
        // beginGui runs before the try and end() sits in finally, so the early return on the next
        // line still closes it; keep every return inside the try.
        com.veldeno.eternity.client.gl.LegacyGL.beginGui(event.getGuiGraphics());
        try {
            if (!inNexus() || neutral < 0.4F) return;
            float glow = (neutral - 0.4F) / 0.6F;
            com.mojang.blaze3d.platform.Window window = event.getWindow();
            int w = window.m_85445_();
            int h = window.m_85446_();
            // Bands are 22% of the shorter side: 237 for a 1920 by 1080 window.
            int band = (int) (Math.min(w, h) * 0.22F);
            int rgb = 0x808084;
            // Edge alpha reaches 0x70 at glow 1; fade has alpha 0, so each band shades from tinted
            // at the edge to clear inside. Corners where bands overlap are drawn twice.
            int edge = (int) (0x70 * glow) << 24 | rgb;
            int fade = rgb;

            com.veldeno.eternity.client.gl.LegacyGL.disableTexture2D();
            com.veldeno.eternity.client.gl.LegacyGL.enableBlend();
            com.veldeno.eternity.client.gl.LegacyGL.disableAlpha();
            com.veldeno.eternity.client.gl.LegacyGL.tryBlendFuncSeparate(com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA, com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, com.mojang.blaze3d.platform.GlStateManager.SourceFactor.ONE, com.mojang.blaze3d.platform.GlStateManager.DestFactor.ZERO);
            com.veldeno.eternity.client.gl.LegacyGL.shadeModel(7425);

            com.veldeno.eternity.client.gl.LegacyTessellator tessellator = com.veldeno.eternity.client.gl.LegacyTessellator.getInstance();
            com.veldeno.eternity.client.gl.LegacyBuffer buffer = tessellator.getBuffer();
            buffer.begin(GL11.GL_QUADS, com.veldeno.eternity.client.gl.LegacyFormat.POSITION_COLOR);
            // Arguments are tl, tr, br, bl, so every band puts edge on its outer side.
            band(buffer, 0, 0, w, band, edge, edge, fade, fade);
            band(buffer, 0, h - band, w, h, fade, fade, edge, edge);
            band(buffer, 0, 0, band, h, edge, fade, fade, edge);
            band(buffer, w - band, 0, w, h, fade, edge, edge, fade);
            tessellator.draw();

            com.veldeno.eternity.client.gl.LegacyGL.shadeModel(7424);
            com.veldeno.eternity.client.gl.LegacyGL.enableAlpha();
            com.veldeno.eternity.client.gl.LegacyGL.disableBlend();
            com.veldeno.eternity.client.gl.LegacyGL.enableTexture2D();
        } finally {
            com.veldeno.eternity.client.gl.LegacyGL.end();
        }
    }

    private static void band(com.veldeno.eternity.client.gl.LegacyBuffer buffer, int x0, int y0, int x1, int y1,
                             int tl, int tr, int br, int bl) {
        // All bands emit corners in the same order: top-right, top-left, bottom-left,
        // bottom-right.
        corner(buffer, x1, y0, tr);
        corner(buffer, x0, y0, tl);
        corner(buffer, x0, y1, bl);
        corner(buffer, x1, y1, br);
    }

    private static void corner(com.veldeno.eternity.client.gl.LegacyBuffer buffer, int x, int y, int argb) {
        buffer.pos(x, y, 0.0D)
            .color(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24 & 255).endVertex();
    }

    @SubscribeEvent
    public void onInput(MovementInputUpdateEvent event) {
        // While taken, all movement input is cleared - you sink where taken.
        if (taken && event.getEntity() == mc.f_91074_) {
            net.minecraft.client.player.Input input = event.getInput();
            // Clears both axes and all six flags, and only for the local player.
            input.f_108567_ = 0.0F;
            input.f_108566_ = 0.0F;
            input.f_108572_ = false;
            input.f_108573_ = false;
            input.f_108571_ = false;
            input.f_108570_ = false;
            input.f_108569_ = false;
            input.f_108568_ = false;
        }
    }

    @SubscribeEvent
    public void onOverlay(RenderGuiEvent.Post event) {
        com.veldeno.eternity.client.gl.LegacyGL.beginGui(event.getGuiGraphics());
        try {
            // Drawn only while taken; sinking() keeps the intensity at least 0.05.
            if (!inNexus() || !taken) return;
            com.mojang.blaze3d.platform.Window window = event.getWindow();
            ScreenFx.renderCorruption(window.m_85445_(), window.m_85446_(), sinking(),
                tick + event.getPartialTick(), EternityConfig.client.reduceFlashing);
        } finally {
            com.veldeno.eternity.client.gl.LegacyGL.end();
        }
    }

    /** A muted violet haze that goes grey toward the epicentre. */
    @SubscribeEvent
    public void onFogColour(net.minecraftforge.client.event.ViewportEvent.ComputeFogColor event) {
        if (!inNexus()) return;
        float t = tick + (float) event.getPartialTick();
        // Hue drifts between 0.74 and 0.86 over roughly 7,850 ticks.
        float hue = 0.80F + 0.06F * Mth.m_14031_(t * 0.0008F);
        float[] violet = NexusRenderer.hue(hue, 0.65F, 0.62F);
        // Greying out: blend the fog toward a pale colourless haze by the world's neutrality.
        event.setRed(violet[0] + (0.50F - violet[0]) * neutral);
        event.setGreen(violet[1] + (0.50F - violet[1]) * neutral);
        event.setBlue(violet[2] + (0.52F - violet[2]) * neutral);
    }

    @SubscribeEvent
    public void onCamera(net.minecraftforge.client.event.ViewportEvent.ComputeCameraAngles event) {
        if (!inNexus()) return;
        // Roll drift is ±1.2 at neutrality 0 over about 1,570 ticks; shake adds up to 2.5 roll and
        // 1.5 pitch at sunk 1, phase-offset so the two move out of step.
        float t = tick + (float) event.getPartialTick();
        // A slow roll drift, weaker as neutrality rises.
        if (warp()) event.setRoll(event.getRoll() + Mth.m_14031_(t * 0.004F) * 1.2F * (1.0F - neutral));
        // While taken, the view shakes harder the deeper the player has sunk.
        if (taken && !EternityConfig.client.reduceFlashing) {
            event.setRoll(event.getRoll() + Mth.m_14031_(t * 0.7F) * 2.5F * sunk);
            event.setPitch(event.getPitch() + Mth.m_14031_(t * 0.53F + 1.0F) * 1.5F * sunk);
        }
    }

    @SubscribeEvent
    public void onFov(net.minecraftforge.client.event.ComputeFovModifierEvent event) {
        // A ±1.5% swing over about 1,260 ticks, fading with neutrality; the taken factor
        // multiplies on top, 0.7 at sunk 1.
        if (inNexus() && warp())
            event.setNewFovModifier(event.getNewFovModifier() * (1.0F + 0.015F * (1.0F - neutral) * Mth.m_14031_(tick * 0.005F)));
        // The view tunnels closer the deeper the player has sunk.
        if (inNexus() && taken) event.setNewFovModifier(event.getNewFovModifier() * (1.0F - 0.3F * sunk));
    }

    @SubscribeEvent
    public void onRenderWorldLast(net.minecraftforge.client.event.RenderLevelStageEvent event) {
        if (event.getStage() != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        // The stage check above returns before beginWorldLast, so no end() is owed there; after
        // this call, every return must stay inside the try.
        com.veldeno.eternity.client.gl.LegacyGL.beginWorldLast(event);
        try {
        Entity view = mc.m_91288_();
        if (!inNexus() || view == null) return;
        float pt = event.getPartialTick();
        // Interpolates from the f_19790_ fields to the current position by partial tick, matching
        // where the view is drawn this frame.
        Vec3 camera = new Vec3(
            view.f_19790_ + (view.m_20185_() - view.f_19790_) * pt,
            view.f_19791_ + (view.m_20186_() - view.f_19791_) * pt,
            view.f_19792_ + (view.m_20189_() - view.f_19792_) * pt);
        NexusRenderer.renderWorld(camera, tick + pt);
        // Grey dust points once neutrality passes 0.3.
        stillDust(camera);
        } finally {
            com.veldeno.eternity.client.gl.LegacyGL.end();
        }
    }

    /** Drop client-side Nexus state when a client world unloads. */
    @SubscribeEvent
    public void onWorldUnload(net.minecraftforge.event.level.LevelEvent.Unload event) {
        // Loops are dropped without fading; sunk and neutral are left for the next tick to reset.
        if (!event.getLevel().m_5776_()) return;
        hum = null;
        screams = null;
        taken = false;
    }

    /** Also clear the state when logging out. */
    @SubscribeEvent
    public void onDisconnect(net.minecraftforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        // Runs the reset on the client's main thread, where the tick handler reads and writes
        // these fields.
        mc.execute(() -> {
            hum = null;
            screams = null;
            taken = false;
        });
    }
}
