/*
 * Holds the client's latest synthezoid state in static fields, and receive overwrites all of them
 * from each MsgSynthSelf. SynthHud reads these fields every frame, along with share, limitless and
 * spentAt. body() finds the inhabited synthezoid through the player's disguise. Power defaults to
 * full until the first message arrives.
 */
package com.veldeno.eternity.client.gui;

import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.network.MsgSynthSelf;
import com.veldeno.eternity.soul.client.ClientSouls;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

// client-side copy of the player's synthezoid state, filled from MsgSynthSelf
@OnlyIn(Dist.CLIENT)
public final class SynthSelf {

    /**
     * Equal defaults make share() return 1 before any message.
     */
    public static long stored = 60000L, capacity = 60000L;
    public static long reserve = 60000L, rate;
    public static int failing;
    /**
     * The static block fills the four slots with empty stacks so cellCount never sees null;
     * receive copies exactly four entries.
     */
    public static final ItemStack[] cells = new ItemStack[4];
    public static String name = "", projectAs = "", stone = "", variant = "";
    public static boolean projecting;
    // armor visibility and model flags, updated by receive
    public static boolean armorBody = true, armorProjection = true, newLook = true;
    /**
     * Far enough in the past that no power flash shows before a real drop.
     */
    static long spentAt = -1000;

    static {
        Arrays.fill(cells, ItemStack.f_41583_);
    }

    private SynthSelf() {}

    public static void receive(MsgSynthSelf message) {
        var mc = Minecraft.m_91087_();
        // a visible drop in the reserve starts the HUD's power flash
        if (mc.f_91073_ != null && message.stored < stored - Math.max(600, message.capacity / 100))
            spentAt = mc.f_91073_.m_46467_();
        stored = message.stored;
        // Floored at 1 so share() cannot divide by zero.
        capacity = Math.max(1, message.capacity);
        reserve = message.reserve;
        rate = message.rate;
        failing = (int) message.failing;
        System.arraycopy(message.cells, 0, cells, 0, 4);
        name = message.name;
        projectAs = message.projectAs;
        projecting = message.projecting;
        stone = message.stone;
        variant = message.variant;
        armorBody = message.armorBody;
        armorProjection = message.armorProjection;
        newLook = message.newLook;
    }

    public static boolean limitless() {
        // Any non-empty stone counts as limitless.
        return !stone.isEmpty();
    }

    public static float share() {
        // Capped at 1; for example, 30000 of 60000 gives 0.5.
        return limitless() ? 1 : Math.min(1, (float) stored / capacity);
    }

    public static int cellCount() {
        int count = 0;
        for (var cell : cells)
            count += cell.m_41619_() ? 0 : 1;
        return count;
    }

    /// the synthezoid this client inhabits, else null
    @Nullable
    public static EntitySynthezoid body() {
        // Null when there is no local player or the disguise is not a synthezoid.
        var player = Minecraft.m_91087_().f_91074_;
        return player != null && ClientSouls.disguise(player)
                instanceof EntitySynthezoid synth ? synth : null;
    }
}
