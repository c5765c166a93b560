/*
 * Keeps one looping hum sound attached to each nearby Tesseract carrier on the client. The
 * end-phase client tick runs a scan on every fifth tick. The scan builds a map of entity ids that
 * should hum, with their volumes, and reconciles it against the hums map: unwanted or finished
 * hums fade out and are dropped, and wanted ids without a live hum get a new sound. A change of
 * level fades everything out first, so ids never carry across levels.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.client.sound.EntityLoopSound;
import com.veldeno.eternity.lib.heroes.items.HEItems;
import com.veldeno.eternity.lib.lucraft.infinity.EntityItemIndestructible;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Client-side hum for the Tesseract. Every few ticks it polls nearby players holding a Tesseract and
 * dropped Tesseract items, plays a {@link EntityLoopSound EntityLoopSound} on each one, and fades it out
 * when they stop holding it or leave earshot.
 */
@OnlyIn(Dist.CLIENT)
public final class TesseractClient {

    public static final TesseractClient INSTANCE = new TesseractClient();

    private static final float HELD_VOLUME   = 0.8F;
    private static final float GROUND_VOLUME = 0.4F;
    /**
     * Distances are compared against HEAR_RANGE * HEAR_RANGE, so 24 becomes 576 and no square root
     * is needed.
     */
    private static final double HEAR_RANGE = 24;
    private static final int CHECK_INTERVAL = 5;

    /**
     * Keyed by entity id, so each entity has at most one hum.
     */
    private final Map<Integer, EntityLoopSound> hums = new HashMap<>();
    private Level lastWorld;
    private int ticks;
    private TesseractClient() {}

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // This is a reference comparison, so leaving a level (the level becomes null) also stops
        // every hum.
        if (mc.f_91073_ != lastWorld) {
            stopAll();
            lastWorld = mc.f_91073_;
        }
        // Because of short-circuiting, ticks only advances while a level and player exist, and
        // scans then run at counts 5, 10, 15 and so on.
        if (mc.f_91073_ == null || mc.f_91074_ == null || ++ticks % CHECK_INTERVAL != 0) return;

        // Entities that should hum right now, and at what volume.
        Map<Integer, Float> wanted = new HashMap<>();
        for (Player player : mc.f_91073_.m_6907_()) {
            if (player.m_213877_() || player.m_20280_(mc.f_91074_) >= HEAR_RANGE * HEAR_RANGE) continue;
            if (holds(player)) wanted.put(player.m_19879_(), HELD_VOLUME);
        }
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof EntityItemIndestructible itemEntity) || entity.m_213877_()) continue;
            if (!HEItems.TESSERACT.is(itemEntity.getItem())) continue;
            if (entity.m_20280_(mc.f_91074_) < HEAR_RANGE * HEAR_RANGE)
                wanted.put(entity.m_19879_(), GROUND_VOLUME);
        }

        // Stop hums that are no longer wanted or have stopped playing.
        Set<Integer> playing = new HashSet<>();
        // An explicit iterator lets entries be removed during the loop without a concurrent
        // modification error.
        for (var it = hums.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            EntityLoopSound hum = entry.getValue();
            if (wanted.containsKey(entry.getKey()) && !hum.m_7801_()
                    && mc.m_91106_().m_120403_(hum)) {
                playing.add(entry.getKey());
            } else {
                // Removing the entry lets the next scan start a fresh hum if the entity is wanted
                // again.
                hum.fadeOut();
                it.remove();
            }
        }

        // Start a hum for every wanted entity that doesn't have one yet.
        for (Map.Entry<Integer, Float> entry : wanted.entrySet()) {
            Entity carrier = mc.f_91073_.m_6815_(entry.getKey());
            // Skips ids that no longer resolve to an entity, and skips ids whose hum survived the
            // pass above, so no id gets a second sound.
            if (carrier == null || playing.contains(entry.getKey())) continue;
            SoundSource category = carrier instanceof Player ? SoundSource.PLAYERS : SoundSource.NEUTRAL;
            EntityLoopSound hum = new EntityLoopSound(EternitySounds.TESSERACT_HUM.get(), category,
                    carrier, entry.getValue(), 0.12F);
            hums.put(entry.getKey(), hum);
            mc.m_91106_().m_120367_(hum);
        }
    }

    private static boolean holds(Player player) {
        // A Tesseract in either checked stack counts as held.
        return HEItems.TESSERACT.is(player.m_21205_()) || HEItems.TESSERACT.is(player.m_21206_());
    }

    private void stopAll() {
        hums.values().forEach(EntityLoopSound::fadeOut);
        hums.clear();
    }

}
