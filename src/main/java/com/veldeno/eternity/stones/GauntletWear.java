/*
 * Reads and advances a gauntlet stack's wear stage, always kept in the range 0 to FUSED.
 */
package com.veldeno.eternity.stones;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;

/**
 * Wear stage of the gauntlet, stored in the EternityWear stack tag.
 */
public final class GauntletWear {
    /** Stack tag holding the stage: 0 pristine, 1 scorched, 2 charred, 3 cracked, 4 fused. */
    public static final String TAG = "EternityWear";
    public static final int FUSED = 4;
    private static final String[] NAMES = {"", "Scorched", "Charred", "Cracked", "Fused"};

    private GauntletWear() {
    }

    public static int stage(ItemStack stack) {
        NBTTagCompound nbt = stack.getTagCompound();
        if (nbt == null) {
            return 0;
        }
        // A missing key reads as 0, and out-of-range stored values are clamped, so a stored 9
        // reads as 4.
        return Math.max(0, Math.min(FUSED, nbt.getInteger(TAG)));
    }

    public static String name(int stage) {
        // Clamping keeps any stage value a valid index into NAMES.
        return NAMES[Math.max(0, Math.min(FUSED, stage))];
    }

    public static void wear(ItemStack stack, boolean melt) {
        if (stack.isEmpty()) {
            return;
        }
        if (!stack.hasTagCompound()) {
            stack.setTagCompound(new NBTTagCompound());
        }
        // A melt jumps straight to FUSED; otherwise the stage rises by one and stops at FUSED, so
        // 3 becomes 4 and 4 stays 4.
        stack.getTagCompound().setInteger(TAG, melt ? FUSED : Math.min(FUSED, stage(stack) + 1));
    }
}
