/*
 * Runs the ascent scene on the client and tracks it tick by tick. ascent builds camera keys around
 * the kneeling and standing points and hands them to Cutscene, with finished as the end callback.
 * finished clears playing, starts the after count and sends MsgStoryAct for the scene.
 * onClientTick advances time while the scene plays, calls finished itself if the cutscene is no
 * longer active, and then counts after up to MUSIC_AFTER. wantsMusic reads those fields, onHud
 * draws the title from time, and logging out clears them all.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgStoryAct;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Warlock's ascent (story scene 3): the camera watches him kneel beside her, then looks up as he
 * rises into the sky, and his name comes up as a title over the letterbox. The uprising theme
 * plays through it and a while after. When the scene ends, skipped or not, the server is told,
 * as for the other scenes.
 */
@OnlyIn(Dist.CLIENT)
public final class TitleCard {

    /**
     * The single shared instance. Its methods carry SubscribeEvent, so it must be registered on
     * the event bus to receive ticks and HUD events.
     */
    public static final TitleCard INSTANCE = new TitleCard();

    private static final int SCENE = StoryClient.ASCENT;
    /**
     * Scene length in ticks. Together with the 20-tick fade, it sets the title's fade-out to start
     * at tick 300.
     */
    private static final int LENGTH = 320;
    /** Scene ticks at which the title starts to show and is fully up. */
    private static final int TITLE_IN = 150;
    private static final int TITLE_FULL = 175;
    /** Ticks the music keeps playing after the scene. */
    private static final int MUSIC_AFTER = 200;
    private static final String TITLE = "ADAM WARLOCK";

    private final Minecraft mc = Minecraft.m_91087_();
    /** Ticks since the ascent began, or -1 when there is none. */
    private int time = -1;
    /**
     * True from ascent until finished runs. time only advances while it is set.
     */
    private boolean playing;
    /** Ticks since the scene ended, counting toward the music's end; -1 when not running. */
    private int after = -1;

    private TitleCard() {
    }

    /** Plays the ascent for Warlock kneeling at kneel beside her. */
    public void ascent(Vec3 kneel, Vec3 her) {
        // With no player there is no eye to frame from, so nothing starts and the server is not
        // told.
        if (mc.f_91074_ == null) {
            return;
        }

        Cutscene cut = Cutscene.INSTANCE;
        // fov is truncated to a whole number. Each key takes the smaller of fov and its own cap,
        // so a lower value is never raised.
        float fov = (float) (int) mc.f_91066_.m_231837_().m_231551_();
        Vec3 toHer = new Vec3(her.f_82479_ - kneel.f_82479_, 0, her.f_82481_ - kneel.f_82481_);
        // Only the horizontal direction counts. When the two points are almost stacked, the code
        // falls back to +x instead of normalising a near-zero vector.
        toHer = toHer.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : toHer.m_82541_();
        // toHer turned a quarter turn about the vertical, so side lies flat and has unit length.
        Vec3 side = new Vec3(-toHer.f_82481_, 0, toHer.f_82479_);
        Vec3 eye = mc.f_91074_.m_20299_(1.0F);

        // Open on the player's side of the pair.
        if (side.m_82526_(eye.m_82546_(kneel)) < 0) {
            side = side.m_82490_(-1);
        }

        // pair is midway between the two points, 0.8 up.
        Vec3 pair = kneel.m_82549_(her).m_82490_(0.5).m_82520_(0, 0.8, 0);
        Vec3 him = kneel.m_82520_(0, 1.1, 0);
        Vec3 wide = pair.m_82549_(side.m_82490_(6.0)).m_82520_(0, 1.6, 0);
        Vec3 close = him.m_82549_(side.m_82490_(2.6)).m_82549_(toHer.m_82490_(-1.2)).m_82520_(0, 0.3, 0);
        // Low by the floor, looking up the line he rises along.
        Vec3 low = kneel.m_82549_(side.m_82490_(4.5)).m_82549_(toHer.m_82490_(-2.0)).m_82520_(0, 0.4, 0);

        List<Cutscene.Key> keys = new ArrayList<>();
        // The first and last keys come from cut.home, at ticks 0 and 320. The ticks between them
        // rise through 25, 80, 100, 120, 140 and 300.
        keys.add(cut.home(0));
        keys.add(new Cutscene.Key(25, wide, pair, Math.min(fov, 66F)));
        keys.add(new Cutscene.Key(80, close, him, Math.min(fov, 56F)));
        keys.add(new Cutscene.Key(100, low, him.m_82520_(0, 1.0, 0), Math.min(fov, 70F)));
        // From tick 100 the camera stays at low and only its target climbs: 1 above him, then 25,
        // 75 and 85 above kneel. So the view tilts up as he rises.
        keys.add(new Cutscene.Key(120, low, kneel.m_82520_(0, 25, 0), Math.min(fov, 76F)));
        keys.add(new Cutscene.Key(140, low, kneel.m_82520_(0, 75, 0), Math.min(fov, 80F)));
        keys.add(new Cutscene.Key(LENGTH - 20, low, kneel.m_82520_(0, 85, 0), Math.min(fov, 80F)));
        keys.add(cut.home(LENGTH));

        // Reset before play, so a new ascent restarts time and cancels any music tail left from an
        // earlier one.
        time = 0;
        playing = true;
        after = -1;
        cut.play(keys, new ArrayList<>(), 6, LENGTH, this::finished);
    }

    private void finished() {
        playing = false;
        after = 0;
        // finished clears playing, so the tick check cannot call it again for the same ascent.
        EternityNetwork.sendToServer(new MsgStoryAct((byte) 1, SCENE, 0));
    }

    /** While the ascent plays, and a while after, its theme is the only music. */
    public boolean wantsMusic() {
        // && binds before ||: music is wanted while playing, or while after is 0 to 199. With
        // after at 150 it is still wanted; at 200 it is not.
        return playing || after >= 0 && after < MUSIC_AFTER;
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Skips every phase but END, and any tick where mc.m_91104_() is true, so neither time nor
        // after advances then.
        if (event.phase != TickEvent.Phase.END || mc.m_91104_()) {
            return;
        }

        if (playing) {
            time++;

            // The cutscene never started (no level yet) or ended without running this one's end:
            // the server is still told, so the story does not wait out its timeout.
            if (!Cutscene.INSTANCE.isActive()) {
                finished();
            }
        } else if (after >= 0 && ++after >= MUSIC_AFTER) {
            after = -1;
            time = -1;
        }
    }

    @SubscribeEvent
    public void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        playing = false;
        after = -1;
        time = -1;
    }

    /** The title, over the letterbox: it fades in as he is gone and out as the scene closes. */
    @SubscribeEvent
    public void onHud(RenderGuiEvent.Post event) {
        // Nothing is drawn before tick 150.
        if (!playing || time < TITLE_IN) {
            return;
        }

        float t = time + event.getPartialTick();
        // in goes from 0 to 1 over ticks 150 to 175; at 162.5 it is 0.5.
        float in = Mth.m_14036_((t - TITLE_IN) / (TITLE_FULL - TITLE_IN), 0.0F, 1.0F);
        // out stays 1 until tick 300 and reaches 0 at 320.
        float out = Mth.m_14036_((LENGTH - t) / 20.0F, 0.0F, 1.0F);
        // in is eased as 3in² - 2in³. At in 0.5 the alpha is 0.5, and at 0.25 it is 0.156.
        float alpha = in * in * (3 - 2 * in) * out;

        // Below 0.02 the title is skipped instead of drawn nearly invisible.
        if (alpha < 0.02F) {
            return;
        }

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.f_91062_;
        int w = g.m_280182_();
        int h = g.m_280206_();
        int a = Math.max(4, (int) (alpha * 255)) << 24;
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // The origin moves to the screen's middle, 42% of the way down, and the title is drawn
        // centred there, 4 up in scaled units.
        pose.m_252880_(w / 2.0F, h * 0.42F, 0.0F);
        // The title widens a little as it comes up.
        float scale = 3.0F + 0.3F * in;
        // Scales x and y from 3 to 3.3 as in grows; z is left at 1.
        pose.m_85841_(scale, scale, 1.0F);
        g.m_280137_(font, TITLE, 0, -4, a | 0xF2D68C);
        // Restores the pose so later HUD drawing is not scaled.
        pose.m_85849_();
    }
}
