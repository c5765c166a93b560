/*
 * Lets the user pick up the entity or block found by a stepped ray along the look vector, hold it
 * in front of them each tick, and throw it. When grabbed is null, updateTick looks for a target
 * through getPosLookingAt, turning a block into a new EntityGrabbedBlock on the server; then each
 * tick it zeroes the target's motion, moves it to the hold point, sends teleport packets to
 * tracking players and spawns a colored particle trail every other tick. throwEntity launches the
 * held entity and disables the ability; the client EventHandler asks the server to throw when a
 * key mapping is pressed. Key press and key release both clear grabbed.
 */
package com.veldeno.eternity.lib.heroes.abilities;

import com.veldeno.eternity.lib.heroes.entities.EntityGrabbedBlock;
import com.veldeno.eternity.lib.heroes.items.HEItems;
import com.veldeno.eternity.lib.heroes.network.HEPacketDispatcher;
import com.veldeno.eternity.lib.heroes.network.MessageSendInfoToServer;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityHeld;
import com.veldeno.eternity.lib.lucraft.util.helper.LCEntityHelper;
import com.veldeno.eternity.lib.lucraft.util.particles.ParticleColoredCloud;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Grabs the entity or block at the looking position and holds it in front of the user; it can be thrown at the
 * looking direction.
 */
public class AbilityGrabEntity extends AbilityHeld {

    /**
     * Entity currently held; while null, updateTick tries to acquire one.
     */
    public Entity grabbed;

    public AbilityGrabEntity(LivingEntity entity) {
        super(entity);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void drawIcon(Minecraft mc, GuiGraphics gui, int x, int y) {
        gui.m_280480_(HEItems.SPACE_STONE.stack(), x, y);
    }

    /**
     * Players use their block reach attribute; any other living user gets a fixed 5.
     */
    private double reach() {
        return entity instanceof Player ? entity.m_21133_((Attribute) ForgeMod.BLOCK_REACH.get()) : 5;

    }

    @Override
    public void updateTick() {
        if (this.grabbed == null) {
            HitResult hit = getPosLookingAt();
            if (hit instanceof EntityHitResult) {
                this.grabbed = ((EntityHitResult) hit).m_82443_();
            } else if (hit instanceof BlockHitResult && hit.m_6662_() == HitResult.Type.BLOCK) {
                // If the level's f_46443_ flag is set or LCEntityHelper.canDestroyBlock refuses
                // the position, the tick ends without grabbing anything.
                if (entity.m_9236_().f_46443_ ||  !LCEntityHelper.canDestroyBlock(entity.m_9236_(), ((BlockHitResult) hit).m_82425_(), entity)) {
                    return;
                }

                // The block becomes a spawned EntityGrabbedBlock, which from then on is held like
                // any other entity.
                EntityGrabbedBlock grabbedBlock = new EntityGrabbedBlock(entity.m_9236_(), ((BlockHitResult) hit).m_82425_());
                grabbedBlock.m_9236_().m_7967_(grabbedBlock);
                this.grabbed = grabbedBlock;
            }
        }
        if (this.grabbed == null) {
            return;
        } else if (!this.grabbed.m_6084_()) {
            this.grabbed = null;
            this.setEnabled(false);
            return;
        }
        // Hold point is the user position raised by m_20192_ plus m_20154_ scaled by 1.2 times
        // reach for players, or 3 otherwise; with reach 4.5 the distance is 5.4.
        Vec3 pos = entity.m_20182_().m_82520_(0.0, entity.m_20192_(), 0.0)
                .m_82549_(entity.m_20154_().m_82490_(entity instanceof Player ? reach() * 1.2 : 3));
        // Motion is zeroed and position set on every tick so the held entity stays at the hold
        // point between updates.
        this.grabbed.m_20256_(Vec3.f_82478_);
        this.grabbed.m_19890_(pos.f_82479_, pos.f_82480_, pos.f_82481_, this.grabbed.m_146908_(), this.grabbed.m_146909_());
        this.grabbed.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        this.grabbed.f_19789_ = entity.f_19789_;
        // On the server the new position is pushed to every player tracking the held entity right
        // away.
        if (entity.m_9236_() instanceof ServerLevel) {
            sendToTracking((ServerLevel) this.entity.m_9236_(), new ClientboundTeleportEntityPacket(this.grabbed), null); // move grabbed
        }
        // Particles appear on every other value of the user's f_19797_ counter.
        if (entity.f_19797_ % 2 == 0) {
            Random rand = new Random();
            float w = this.grabbed.m_20205_();
            // Random end point within the held entity: shifted back by half of m_20205_ on two
            // axes, then forward by a random fraction of m_20205_ and m_20206_.
            Vec3 lightningEnd = this.grabbed.m_20182_().m_82520_(-w / 2, 0, -w / 2).m_82520_(rand.nextFloat() * w, rand.nextFloat() * this.grabbed.m_20206_(), rand.nextFloat() * w);
            Vec3 lightningStart = entity.m_20182_().m_82520_(0, entity.m_20206_() / 2D, 0);
            double f = 5;
            float colorRnd = rand.nextFloat();
            // One random value drives all three channels: at 0 they are blue 0, green 134, red
            // 198; at 1 they are 176, 230, 255.
            int blue = (int) (176 * colorRnd);
            int green = 134 + (int) (96 * colorRnd);
            int red = 198 + (int) (57 * colorRnd);
            // The three motion arguments are the start-to-end offset divided by f, so particles
            // cover a fifth of it per step.
            ParticleColoredCloud.spawnForAll(entity.m_9236_(), 50, lightningStart.f_82479_, lightningStart.f_82480_, lightningStart.f_82481_, (lightningEnd.f_82479_ - lightningStart.f_82479_) / f, (lightningEnd.f_82480_ - lightningStart.f_82480_) / f, (lightningEnd.f_82481_ - lightningStart.f_82481_) / f, blue, green, red);
        }
    }

    /**
     * Sends packet, and packet2 when it is not null, to each player tracking the held entity's
     * chunk position.
     */
    private void sendToTracking(ServerLevel level, Packet<?> packet, Packet<?> packet2) {
        List<ServerPlayer> playerList = level.m_7726_().f_8325_.m_183262_(this.grabbed.m_146902_(), false);
        for (ServerPlayer player : playerList) {
            player.f_8906_.m_9829_(packet);
            if (packet2 != null) {
                player.f_8906_.m_9829_(packet2);
            }
        }
        // A held ServerPlayer missing from its own tracking list still gets the packets, so its
        // client also sees the move.
        if (this.grabbed instanceof ServerPlayer && !playerList.contains(this.grabbed)) {
            ((ServerPlayer) this.grabbed).f_8906_.m_9829_(packet);
            if (packet2 != null) {
                ((ServerPlayer) this.grabbed).f_8906_.m_9829_(packet2);
            }
        }
    }

    /**
     * Clearing on press means each hold searches for a target from scratch.
     */
    @Override
    public void onKeyPressed() {
        super.onKeyPressed();
        this.grabbed = null;
    }

    /**
     * Release only clears the reference; launching happens solely through throwEntity.
     */
    @Override
    public void onKeyReleased() {
        super.onKeyReleased();
        this.grabbed = null;
    }

    /**
     * Can get only blocks and entities which are precisely at the looking position
     */
    public HitResult getPosLookingAt() {
        Vec3 look = entity.m_20154_();
        double dist = reach();
        // Samples every 0.5 along the look vector while i < dist * 2, so reach 5 gives 10 samples
        // at distances 0 to 4.5.
        for (int i = 0; i < dist * 2; i++) {
            float f = 0.5F * i;
            Vec3 pos = entity.m_20182_().m_82520_(0, entity.m_20192_(), 0).m_82549_(look.m_82490_(f));
            BlockPos blockPos = BlockPos.m_274446_(pos);
            // The block at the sample wins at once when it passes m_60838_ and fails m_46859_.
            if (entity.m_9236_().m_8055_(blockPos).m_60838_(entity.m_9236_(), blockPos) && !entity.m_9236_().m_46859_(blockPos))
                return new BlockHitResult(pos, Direction.UP, blockPos, false);
            // Otherwise a box reaching 0.25 each way around the sample is searched, and the first
            // entity m_45933_ returns for it is taken.
            Vec3 min = pos.m_82520_(0.25F, 0.25F, 0.25F);
            Vec3 max = pos.m_82520_(-0.25F, -0.25F, -0.25F);
            List<Entity> list = entity.m_9236_().m_45933_(entity, new AABB(min.f_82479_, min.f_82480_, min.f_82481_, max.f_82479_, max.f_82480_, max.f_82481_));
            if (!list.isEmpty())
                return new EntityHitResult(list.get(0));
        }
        // Nothing found: a fallback result built with m_82426_; updateTick grabs a block result
        // only when its type is BLOCK.
        return BlockHitResult.m_82426_(entity.m_20182_().m_82549_(look.m_82490_(dist)), Direction.UP, entity.m_20183_());
    }

    public void throwEntity() {
        if (this.grabbed == null)
            return;
        // Grabbed blocks are marked released before launch.
        if (this.grabbed instanceof EntityGrabbedBlock) {
            ((EntityGrabbedBlock) this.grabbed).released = true;
        }
        // Projectiles are launched through m_37251_ using the user and its rotation values; other
        // entities get m_20154_ scaled by 3 as their motion.
        if (this.grabbed instanceof Projectile)
            ((Projectile) this.grabbed).m_37251_(entity, entity.m_146909_(), entity.m_146908_(), 0, 1, 1.5F);
        else
            this.grabbed.m_20256_(entity.m_20154_().m_82490_(3));
        // Teleport and motion packets go out together so tracking clients see the launch, skipped
        // once m_213877_ is true.
        if (entity.m_9236_() instanceof ServerLevel) {
            if (!this.grabbed.m_213877_()) {
                sendToTracking((ServerLevel) entity.m_9236_(), new ClientboundTeleportEntityPacket(this.grabbed),
                        new ClientboundSetEntityMotionPacket(this.grabbed));
            }
        }
        // Clearing and disabling here stops updateTick from pulling the thrown entity back.
        this.grabbed = null;
        this.setEnabled(false);
    }

    /**
     * Client tick listener: for the local player who has this ability, each tick where the
     * f_92096_ mapping's m_90857_ is true sends a throw request to the server.
     */
    @OnlyIn(Dist.CLIENT)
    public static class EventHandler {

        @SubscribeEvent
        public void onTick(TickEvent.PlayerTickEvent e) {
            Minecraft mc = Minecraft.m_91087_();
            if (e.player == mc.f_91074_ && mc.f_91066_.f_92096_.m_90857_()
                    && Ability.hasAbility(e.player, AbilityGrabEntity.class)) {
                HEPacketDispatcher.sendToServer(
                        new MessageSendInfoToServer(MessageSendInfoToServer.ServerMessageType.THROW_GRABBED_ENTITY));
            }
        }
    }
}
