package com.veldeno.eternity.client;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.network.play.server.SPacketUpdateHealth;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

/** Reads health updates ahead of the vanilla packet handler and applies drops on the main thread. */
public final class HealthSync {

    /**
     * Shared instance; the private constructor keeps it the only one.
     */
    public static final HealthSync INSTANCE = new HealthSync();

    private static final String HANDLER = "eternity:health_sync";

    private HealthSync() {}

    @SubscribeEvent
    public void onConnect(FMLNetworkEvent.ClientConnectedToServerEvent event) {
        // only one watcher per pipeline, placed in front of the vanilla handler
        ChannelPipeline pipeline = event.getManager().channel().pipeline();
        // A second connect event on the same pipeline adds nothing, and with no "packet_handler"
        // entry no watcher is installed at all.
        if (pipeline.get(HANDLER) == null && pipeline.get("packet_handler") != null)
            pipeline.addBefore("packet_handler", HANDLER, new Watch());
    }

    private static void arrive(float health) {
        EntityPlayerSP player = Minecraft.func_71410_x().field_71439_g;
        // no player yet, or a death / invalid value: leave it to the vanilla handler
        if (player == null || !(health > 0f))
            return;
        float had = player.func_110143_aJ();
        if (had > health || Float.isNaN(had)) {
            // For finite values this lands on health: had 20, health 12 gives 20 - 8 = 12, inside
            // the 0.5 tolerance, so nothing is set. If had is NaN or infinite, landed is NaN, the
            // check fails and health is written.
            float landed = had - (had - health);
            if (!(Math.abs(landed - health) <= Math.max(0.5f, health * 0.001f)))
                player.func_70606_j(health);
        }
    }

    private static final class Watch extends ChannelInboundHandlerAdapter {

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof SPacketUpdateHealth) {
                float health = ((SPacketUpdateHealth) msg).func_149332_c();
                // runs on the client thread, in the order the packets arrived
                Minecraft.func_71410_x().func_152344_a(() -> arrive(health));
            }
            // Every message, health update or not, is still passed on to the vanilla handler.
            super.channelRead(ctx, msg);
        }
    }
}
