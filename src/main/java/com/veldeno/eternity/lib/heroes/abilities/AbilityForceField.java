/*
 * A toggle ability that, each tick while on, throws back projectiles inside a box reaching REACH
 * beyond the user's bounds that are still heading toward the box's centre, and flashes a synced
 * opacity value. The fade runs before the f_46443_ check and the projectile push only after it.
 * lastTick zeroes the opacity so a switched-off field does not stay visible.
 */
package com.veldeno.eternity.lib.heroes.abilities;

import com.veldeno.eternity.lib.heroes.util.HEIconHelper;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.EnumSync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A toggled field around the user that throws back projectiles coming at it. {@link #OPACITY}
 * is how visible the field is: a hit lights it up to 1 and it fades back out.
 */
public class AbilityForceField extends Ability {

    /**
     * Synced with EVERYONE rather than SELF, so others see it too; it is registered at 0 in the
     * constructor, so the field starts out unseen.
     */
    public static final AbilityData<Float> OPACITY = AbilityData.ofFloat("opacity", EnumSync.EVERYONE);

    /** How far out the field reaches from the user's box. */
    private static final double REACH = 1.5D;

    public AbilityForceField(LivingEntity entity) {
        super(entity);
        this.dataManager.register(OPACITY, 0F);
    }

    @Override
    public AbilityType getAbilityType() {
        return AbilityType.TOGGLE;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void drawIcon(Minecraft mc, GuiGraphics gui, int x, int y) {
        HEIconHelper.drawIcon(mc, gui, x, y, 1, 0);
    }

    @Override
    public void updateTick() {
        float opacity = this.dataManager.get(OPACITY);
        // From 1 it takes 20 steps of 0.05 to reach 0; the max keeps a float leftover from ending
        // below 0.
        if (opacity > 0F) {
            // A full flash fades out in a second.
            this.dataManager.set(OPACITY, Math.max(0F, opacity - 0.05F));
        }
        if (entity.m_9236_().f_46443_) {
            return;
        }
        Vec3 centre = entity.m_20191_().m_82399_();
        // Projectiles whose m_19749_ is the user are left out of the search.
        for (Projectile projectile : entity.m_9236_().m_6443_(Projectile.class, entity.m_20191_().m_82400_(REACH),
                p -> p.m_19749_() != entity)) {
            Vec3 motion = projectile.m_20184_();
            // Only what is still coming closer is thrown back.
            if (motion.m_82526_(centre.m_82546_(projectile.m_20182_())) > 0) {
                // Reversing and halving the motion, e.g. (0, 0, 0.8) becomes (0, 0, -0.4), points
                // it away from the centre, so the approach test fails on later ticks and it is not
                // pushed twice.
                projectile.m_20256_(motion.m_82490_(-0.5D));
                this.dataManager.set(OPACITY, 1F);
            }
        }
    }

    @Override
    public void lastTick() {
        this.dataManager.set(OPACITY, 0F);
    }
}
