/*
 * Spawns a singularity entity in front of the user while the ability key is held, grows it every
 * tick, and shoots it when the key is released. onKeyPressed creates and spawns the entity and
 * stores it in entityBlackHole; while enabled, onUpdate calls updateTick, which keeps the entity
 * at getSingularityPos and adds 2 to its size; onKeyReleased launches it and clears the reference.
 * Cooldown is set when the ability turns off and counts down by one per update while disabled.
 */
package com.veldeno.eternity.lib.heroes.abilities;

import com.veldeno.eternity.lib.heroes.entities.EntityBlackHole;
import com.veldeno.eternity.lib.heroes.util.HEIconHelper;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityHeld;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.EnumSync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Creates a growing singularity as a {@link EntityBlackHole}, which is shot at the looking direction when the key
 * is released.
 */
public class AbilityBlackHole extends AbilityHeld {

    /**
     * Singularity currently being held; null when none is held, in which case updateTick and
     * onKeyReleased leave it alone.
     */
    public EntityBlackHole entityBlackHole;

    public AbilityBlackHole(LivingEntity entity) {
        super(entity);
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public void drawIcon(Minecraft mc, GuiGraphics gui, int x, int y) {
        HEIconHelper.drawIcon(mc, gui, x, y, 2, 0);
    }

    @Override
    public void onUpdate() {

        if (isUnlocked()) {
            if (isEnabled()) {
                // firstTick fires only on the first enabled update, before ticks is incremented.
                if (this.ticks == 0) {
                    firstTick();
                }
                this.ticks++;
                updateTick();
            } else {
                // A non-zero ticks marks the first update after being disabled, so lastTick and
                // the cooldown reset happen once per use.
                if (this.ticks != 0) {
                    lastTick();
                    if (hasCooldown())
                        setCooldown(getMaxCooldown());
                    this.ticks = 0;
                }

                // Cooldown decreases only while disabled; a maximum of 100 needs 100 disabled
                // updates to reach 0.
                if (hasCooldown() && getCooldown() > 0) {
                    setCooldown(getCooldown() - 1);
                }
            }
        } else {
            // Locking the ability mid-use ends it through lastTick without starting a cooldown.
            if (this.ticks != 0) {
                lastTick();
                this.ticks = 0;
            }
        }

        // Pending sync flags from the data manager are merged into sync and then reset to NONE, so
        // each one is added only once.
        if (this.dataManager.sync != null) {
            this.sync = this.sync.add(this.dataManager.sync);
            this.dataManager.sync = EnumSync.NONE;
        }

    }

    @Override
    public void updateTick() {
        if (this.entityBlackHole != null) {
            Vec3 pos = getSingularityPos();
            this.entityBlackHole.m_6021_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            // Size grows by 2 every enabled tick, so holding the key for 20 updates adds 40.
            this.entityBlackHole.setSize(this.entityBlackHole.getSize() + 2);
        }
    }

    @Override
    public void onKeyPressed() {
        if (isUnlocked()) {
            // A new singularity is spawned only when the cooldown is 0; child abilities are still
            // forwarded the key press either way.
            if (getCooldown() == 0) {
                setEnabled(true);
                Vec3 pos = getSingularityPos();
                this.entityBlackHole = new EntityBlackHole(entity.m_9236_(), pos.f_82479_, pos.f_82480_, pos.f_82481_, entity);
                entity.m_9236_().m_7967_(this.entityBlackHole);
            }

            // Child abilities are those whose parent is this instance.
            Ability[] otherAbilities = getAbilities(this.entity).stream().filter((a) -> {
                return a.getParentAbility() == this;
            }).toArray(Ability[]::new);

            for (Ability ability : otherAbilities) {
                ability.onKeyPressed();
            }

        }
    }

    @Override
    public void onKeyReleased() {
        super.onKeyReleased();

        if (this.entityBlackHole != null) {
            // Clearing the reference after the launch stops updateTick from moving the shot entity
            // back in front of the user.
            this.entityBlackHole.shoot(entity, entity.m_146909_(), entity.m_146908_(), 0.0F, 0.5F, 0.0F);
            this.entityBlackHole = null;
        }
    }

    /**
     * Starts at m_20182_, raises it by m_20192_, adds m_20154_ scaled by three times m_20205_,
     * then lowers by 0.25; with m_20205_ at 0.6 that is 1.8 along m_20154_.
     */
    public Vec3 getSingularityPos() {
        return entity.m_20182_().m_82520_(0, entity.m_20192_(), 0).m_82549_(entity.m_20154_().m_82490_(entity.m_20205_() * 3)).m_82492_(
                0, 0.25, 0);
    }
}
