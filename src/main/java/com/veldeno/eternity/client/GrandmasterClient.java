/*
 * Ties the Grandmaster board to client events: each tick it advances the board and stores the
 * hovered square, after weather it draws the board, and right clicks send the hovered square to
 * the server. handle routes server messages by type to board sync, clear, a speaker line, the
 * rules cutscene or a board effect. Hovering and sending both need the board active, built, owned
 * by this player and not a demo, with no cutscene running.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gui.SpeakerPanel;
import com.veldeno.eternity.client.render.GrandmasterBoard;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgGrandmaster;
import com.veldeno.eternity.network.MsgGrandmasterAct;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * client side of the Grandmaster board: picks the square under the player's
 * look, sends chosen squares to the server and dispatches board messages
 */
@OnlyIn(Dist.CLIENT)
public final class GrandmasterClient {

    public static final GrandmasterClient INSTANCE = new GrandmasterClient();

    /**
     * Maximum distance along the look ray for picking a square.
     */
    private static final double REACH = 7;

    private final Minecraft mc = Minecraft.m_91087_();
    /**
     * Level time of the last sent pick, used to space sends.
     */
    private long lastPick;

    private GrandmasterClient() {
    }

    /**
     * Type 0 with a tag syncs, 13 with a tag speaks using tag keys s and t plus value, 14 plays
     * the rules cutscene, 1 clears; anything else, including 0 or 13 without a tag, goes to
     * effect.
     */
    public void handle(MsgGrandmaster m) {
        GrandmasterBoard board = GrandmasterBoard.INSTANCE;
        if (m.type == 0 && m.tag != null) {
            board.sync(m.tag);
        } else if (m.type == 13 && m.tag != null) {
            SpeakerPanel.INSTANCE.say(m.tag.m_128445_("s"), m.value, m.tag.m_128461_("t"));
        } else if (m.type == 14) {
            RulesCutscene.play();
        } else if (m.type == 1) {
            board.clear();
        } else {
            board.effect(m);
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Skips while paused or when there is no level or player.
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null
                || mc.f_91074_ == null || mc.m_91104_())
            return;

        GrandmasterBoard board = GrandmasterBoard.INSTANCE;
        board.tick();
        // hovered is -1 whenever any gate fails, so no square is highlighted.
        board.hovered = board.active && board.built && board.isMine()
                && !board.demo && !Cutscene.INSTANCE.isActive() ? pick() : -1;
    }

    /** square under the player's look ray within reach, or -1 */
    private int pick() {
        Entity camera = mc.f_91074_;
        Vec3 eye = camera.m_20299_(1f);
        // A distance check of 40 around the eye runs before the ray pick.
        if (!GrandmasterBoard.INSTANCE.near(eye, 40.0))
            return -1;
        return GrandmasterBoard.INSTANCE.pick(eye, camera.m_20252_(1f), REACH);
    }

    /** draws the board after weather, from the interpolated view position */
    @SubscribeEvent
    public void onRenderWorldLast(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER)
            return;
        LegacyGL.beginWorldLast(event);
        try {
            Entity view = mc.m_91288_();
            if (mc.f_91073_ == null || view == null)
                return;
            float pt = event.getPartialTick();
            // Interpolates between the view entity's previous and current positions by partial
            // tick, so the board stays steady between ticks.
            Vec3 camera = new Vec3(
                    view.f_19790_ + (view.m_20185_() - view.f_19790_) * pt,
                    view.f_19791_ + (view.m_20186_() - view.f_19791_) * pt,
                    view.f_19792_ + (view.m_20189_() - view.f_19792_) * pt);
            GrandmasterBoard.INSTANCE.render(camera, pt);
        } finally {
            LegacyGL.end();
        }
    }

    /**
     * right click on a block other than a pedestal while a board is active
     * chooses the hovered square instead
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only client-side, main-hand clicks count; pedestal clicks fall through to normal
        // handling.
        if (!event.getLevel().m_5776_()
                || event.getHand() != InteractionHand.MAIN_HAND)
            return;
        GrandmasterBoard board = GrandmasterBoard.INSTANCE;
        if (!board.active || board.isPedestal(event.getPos()))
            return;
        // Cancels only when a square was hovered, so clicks off the board act normally.
        if (layHand())
            event.setCanceled(true);
    }

    /** right click into the air */
    @SubscribeEvent
    public void onRightClickEmpty(PlayerInteractEvent.RightClickEmpty event) {
        if (event.getHand() != InteractionHand.MAIN_HAND)
            return;
        // The result is unused; nothing is cancelled here.
        layHand();
    }

    /** right click with an item while a board is active */
    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!event.getLevel().m_5776_()
                || event.getHand() != InteractionHand.MAIN_HAND)
            return;
        if (GrandmasterBoard.INSTANCE.active && layHand())
            event.setCanceled(true);
    }

    /**
     * sends the hovered square to the server at most once every 4 ticks;
     * true when a square was hovered
     */
    private boolean layHand() {
        GrandmasterBoard board = GrandmasterBoard.INSTANCE;
        if (!board.active || !board.built || !board.isMine()
                || mc.f_91073_ == null || board.demo || Cutscene.INSTANCE.isActive())
            return false;
        int square = pick();
        if (square < 0)
            return false;
        long now = mc.f_91073_.m_46467_();
        // With lastPick at 1000, a click at 1003 is dropped and one at 1004 sends; now < lastPick
        // lets sends resume if level time runs backwards.
        if (now - lastPick >= 4 || now < lastPick) {
            lastPick = now;
            EternityNetwork.sendToServer(new MsgGrandmasterAct(square));
            mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        }
        return true;
    }

    @SubscribeEvent
    public void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing is queued onto the client thread, where the tick and render handlers use the
        // board.
        mc.execute(GrandmasterBoard.INSTANCE::clear);
    }
}
