/*
 * Drives the relic tracker's needle as a 0..1 item property from static target state that receive
 * fills from a scan result and that targetName also reads. When the viewed world's dimension
 * matches the recorded one, the needle points from the holder or item frame towards the target;
 * otherwise it takes a fresh random value each call. Needles on a holder are then eased by a
 * spring kept in instance fields, once per game tick; needles in a frame are returned straight.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.network.MsgRelicTarget;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Item property for the relic tracker: a 0..1 needle rotation aimed at the
 * last received target while in the target's dimension, and a random,
 * searching needle otherwise.
 */
@OnlyIn(Dist.CLIENT)
public class RelicTrackerAngle implements ClampedItemPropertyFunction {

    /**
     * Static, so one result is shared by every tracker and is replaced wholesale by each receive
     * call.
     */
    private static boolean hasTarget;
    private static double targetX, targetZ;
    private static ResourceKey<Level> targetDimension = Level.f_46428_;
    private static String targetItem = "";

    /** Called by the tracker scan result. */
    public static void receive(MsgRelicTarget msg) {
        hasTarget = msg.found;
        targetX = msg.x;
        targetZ = msg.z;
        targetItem = msg.item;
        // The dimension is not in the message: it is taken from the client world at the moment of
        // receipt, or the default key when no world is loaded.
        targetDimension = Minecraft.m_91087_().f_91073_ == null
                ? Level.f_46428_
                : Minecraft.m_91087_().f_91073_.m_46472_();
    }

    /** Name of the item the tracker found, or null if none. */
    @Nullable
    public static String targetName() {
        Level world = Minecraft.m_91087_().f_91073_;
        // Null when there is no target, no world, or the player has left the dimension recorded at
        // receipt.
        if (!hasTarget || world == null || world.m_46472_() != targetDimension) return null;

        var id = ResourceLocation.m_135820_(targetItem);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        // The f_41852_ item counts as no item, like an unknown or unparsable id.
        return item == null || item == Items.f_41852_
                ? null : new ItemStack(item).m_41786_().getString();
    }

    private double rotation;
    private double velocity;
    private long lastUpdateTick;

    @Override
    public float m_142187_(ItemStack stack, @Nullable ClientLevel clientWorld, @Nullable LivingEntity holder, int seed) {
        Level world = clientWorld;
        // Without a holder the stack must pass m_41794_, and its entity from m_41795_ is later
        // cast to ItemFrame.
        if (holder == null && !stack.m_41794_()) return 0.0F;

        boolean inInventory = holder != null;
        Entity source = inInventory ? holder : stack.m_41795_();
        if (source == null) return 0.0F;
        if (world == null) world = source.m_9236_();

        double needle;
        if (hasTarget && world.m_46472_() == targetDimension) {
            double rotationThisFrame = inInventory ? source.m_146908_() : frameRotation((ItemFrame) source);
            // Degrees divided by 360 and wrapped with period 1, so the rotation is in whole turns.
            rotationThisFrame = Mth.m_14109_(rotationThisFrame / 360.0, 1.0);

            // Bearing to the target in turns: a target along +X gives 0, along +Z gives 0.25.
            double angleToTarget = Math.atan2(targetZ - source.m_20189_(), targetX - source.m_20185_()) / (Math.PI * 2.0);
            // Example: rotation 0 and bearing 0.25 give 0.5 - (-0.5) = 1.0, which the final wrap
            // turns into 0.
            needle = 0.5 - (rotationThisFrame - 0.25 - angleToTarget);
        } else {
            // No signal: a restless, searching needle rather than a still one.
            needle = Math.random();
        }

        if (inInventory) {
            needle = wobble(world, needle);
        }

        return Mth.m_14091_((float) needle, 1.0F);
    }

    /** Damped lean of the needle towards the target, updated once per game tick. */
    private double wobble(Level world, double target) {
        // The property is asked many times per tick; stepping only when the game time changes
        // keeps the spring speed independent of frame rate.
        if (world.m_46467_() != lastUpdateTick) {
            lastUpdateTick = world.m_46467_();

            // Shortest signed gap in (-0.5, 0.5]: target 0.9, rotation 0.1 gives (1.3 wrapped to
            // 0.3) - 0.5 = -0.2, so it swings back through 0.
            double delta = Mth.m_14109_(target - rotation + 0.5, 1.0) - 0.5;
            velocity += delta * 0.1;
            // Pull 0.1 of the gap, keep 0.8 of the speed: a damped spring that overshoots a little
            // and settles.
            velocity *= 0.8;
            rotation = Mth.m_14109_(rotation + velocity, 1.0);
        }
        return rotation;
    }

    private static double frameRotation(ItemFrame frame) {
        // Facing index times 90 plus 180 degrees, through m_14098_; index 2 gives 360.
        return Mth.m_14098_(180 + frame.m_6350_().m_122416_() * 90);
    }
}
