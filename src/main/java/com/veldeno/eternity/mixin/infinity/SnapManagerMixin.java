/*
 * Wraps SnapManager's start and destroyStones with SnapHooks. Before each call, the current
 * handler either lets it proceed or cancels it with a fixed result. After a call that returned
 * true, the handler's after hook runs, preceded by SnapHooks.started for start only. Inside
 * snapEntity, the kill and teleport calls are skipped for any entity that SnapHooks.taking claims
 * on its server. At the end of each server tick, a server absent from ACTIVE_SNAPS is passed to
 * SnapHooks.finished.
 */
package com.veldeno.eternity.mixin.infinity;

import com.veldeno.eternity.lib.infinity.snap.SnapHooks;
import com.veldeno.eternity.lib.infinity.snap.SnapResult;

import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraftforge.event.TickEvent;
import net.pugmeowla.infinity.forge.SnapManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SnapManager.class, remap = false)
public abstract class SnapManagerMixin {

    @Inject(method = "start", at = @At("HEAD"), cancellable = true)
    private static void eternity$beforeSnap(ServerPlayer snapper, SnapManager.SnapType type, CallbackInfoReturnable<Boolean> cir) {

        SnapHooks.Outcome outcome = SnapHooks.handler().before(snapper, SnapHooks.mode(type));

        // PROCEED lets the original method run. HANDLED cancels it with a result of true, and any
        // other outcome cancels it with false.
        if (outcome != SnapHooks.Outcome.PROCEED) cir.setReturnValue(outcome == SnapHooks.Outcome.HANDLED);
    }

    @Inject(method = "start", at = @At("RETURN"))
    private static void eternity$afterSnap(ServerPlayer snapper, SnapManager.SnapType type, CallbackInfoReturnable<Boolean> cir) {

        // The follow-up only runs when start reported success through its boolean result.
        if (!cir.getReturnValueZ()) return;

        SnapResult mode = SnapHooks.mode(type);

        // started is recorded before the handler's after hook, so the handler sees the snap
        // already registered.
        SnapHooks.started(snapper, mode);
        SnapHooks.handler().after(snapper, mode);
    }

    @Inject(method = "destroyStones", at = @At("HEAD"), cancellable = true)
    private static void eternity$beforeDestroy(ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {

        SnapHooks.Outcome outcome = SnapHooks.handler().before(player, SnapResult.DESTROYSTONES);

        if (outcome != SnapHooks.Outcome.PROCEED) cir.setReturnValue(outcome == SnapHooks.Outcome.HANDLED);
    }

    @Inject(method = "destroyStones", at = @At("RETURN"))
    private static void eternity$afterDestroy(ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {

        // A successful destroyStones only triggers the after hook, with no started call.
        if (!cir.getReturnValueZ()) return;

        SnapHooks.handler().after(player, SnapResult.DESTROYSTONES);
    }

    @Redirect(method = "snapEntity", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;kill()V", remap = true))
    private static void eternity$kill(Entity target) {

        // When m_20194_ returns null, or SnapHooks.taking does not claim the entity, m_6074_ still
        // runs on it. A claimed entity is left alone.
        if (target.m_20194_() == null || !SnapHooks.taking(target.m_20194_(), target)) target.m_6074_();
    }

    @Redirect(method = "snapEntity", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FF)Z", remap = true))
    private static boolean eternity$teleport(Entity target, ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yaw, float pitch) {

        // A claimed entity is not moved, and snapEntity receives false in place of a teleport
        // result. Otherwise the same arguments go to m_264318_ and its result is returned.
        if (target.m_20194_() != null && SnapHooks.taking(target.m_20194_(), target)) return false;

        return target.m_264318_(level, x, y, z, relative, yaw, pitch);
    }

    // At the end of a tick, a server with no active snap left is reported as finished.
    @Inject(method = "onServerTick", at = @At("TAIL"))
    private static void eternity$tick(TickEvent.ServerTickEvent event, CallbackInfo ci) {

        MinecraftServer server = event.getServer();

        // Forge fires ServerTickEvent in both the START and END phases, so filtering to END checks
        // once per tick.
        if (event.phase != TickEvent.Phase.END || server == null) return;
        // finished is called on every END tick while no snap is active, not just once when a snap
        // ends.
        if (!eternity$active(server)) SnapHooks.finished(server);
    }

    /**
     * Only a key lookup is made here; the map's values are never read.
     */
    private static boolean eternity$active(MinecraftServer server) {

        return SnapManagerAccessor.eternity$activeSnaps().containsKey(server);
    }
}
