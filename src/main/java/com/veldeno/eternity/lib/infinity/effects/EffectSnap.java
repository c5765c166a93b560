/*
 * A harmful mob effect with no curative items, plus a static tick listener that kills an affected
 * entity on the effect's last tick. On the server only, it plays the snap sound, announces the
 * death to all players if the entity is a player or has a custom name, and then sets its health to
 * zero.
 */
package com.veldeno.eternity.lib.infinity.effects;

import com.veldeno.eternity.lib.infinity.registry.Effects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EffectSnap extends MobEffect
{

    public EffectSnap()
    {
        super(MobEffectCategory.HARMFUL, 0);
    }

    public List<ItemStack> getCurativeItems()
    {
        // An empty list means no curative item can remove this effect early.
        return new ArrayList<>();
    }

    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent e) {
        LivingEntity entity = e.getEntity();
        MobEffectInstance snapped = entity.m_21124_((MobEffect) Effects.snapEffect.get());
        // The listener only acts when the remaining duration is exactly 1, so the entity dies as
        // the effect is about to run out, not when it is first applied.
        if(snapped == null || snapped.m_19557_() != 1) return;
        // Client worlds return here, so the sound, the message and the death each happen once, on
        // the server.
        if(entity.m_9236_().f_46443_) return;
        entity.m_5496_((SoundEvent) Effects.SNAP_SOUND.get(), 5f, 0f);
        // Unnamed mobs die without a chat announcement.
        if (entity.m_8077_() || entity instanceof Player)
            if (entity.m_20194_() != null)
                entity.m_20194_().m_6846_().m_240416_(Component.m_237113_(entity.m_7755_().getString() + " ").m_7220_(Component.m_237115_("infinity.snap.death")), false);
        entity.m_21153_(0);
    }

}
