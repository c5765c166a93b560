/*
 * Adds a synced break timer to an indestructible item entity: the first m_7313_ call starts it at
 * 1, each m_8119_ call then adds one, and at 100 the entity removes itself and spawns an
 * indestructible space stone item in its place. The timer is also saved as "BreakTimer", and while
 * it runs m_6096_ refuses interaction.
 */
package com.veldeno.eternity.lib.heroes.entities;

import com.veldeno.eternity.lib.heroes.HeroesRegistries;
import com.veldeno.eternity.lib.heroes.items.HEItems;
import com.veldeno.eternity.lib.lucraft.infinity.EntityItemIndestructible;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Indestructible tesseract item entity; once hit it starts a break timer and
 * after 100 ticks turns into the space stone.
 */
public class EntityTesseract extends EntityItemIndestructible {

    /**
     * Synced key; 0 means idle, and any positive value means the countdown is running.
     */
    private static final EntityDataAccessor<Integer> BREAK_TIMER = SynchedEntityData.m_135353_(EntityTesseract.class, EntityDataSerializers.f_135028_);

    // Constructor used by the EntityType factory
    public EntityTesseract(EntityType<? extends EntityTesseract> type, Level worldIn) {
        super(type, worldIn);
    }

    // Convenience constructor – resolves the EntityType from HeroesRegistries at runtime
    @SuppressWarnings("unchecked")
    public EntityTesseract(Level worldIn) {
        this((EntityType<? extends EntityTesseract>) HeroesRegistries.TESSERACT.get(), worldIn);
    }

    public EntityTesseract(Level worldIn, double x, double y, double z, ItemStack stack) {
        this(worldIn);
        this.m_6034_(x, y, z);
        this.setItem(stack);
        this.m_146922_((float) (Math.random() * 360D));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Registered after the parent's own keys with the idle value 0; getBreakTimer and
        // setBreakTimer rely on this entry existing.
        this.f_19804_.m_135372_(BREAK_TIMER, 0);
    }

    public void setBreakTimer(int timer) {
        this.f_19804_.m_135381_(BREAK_TIMER, timer);
    }

    public int getBreakTimer() {
        return this.f_19804_.m_135370_(BREAK_TIMER);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.getBreakTimer() > 0) {
            // Keeps the first and third components from m_20184_ and pins the middle one at 0.07
            // on every call while the timer runs.
            this.m_20334_(this.m_20184_().f_82479_, 0.07F, this.m_20184_().f_82481_);
            this.setBreakTimer(this.getBreakTimer() + 1);

            // Equality fires the sound once: started at 1, the timer reaches 98 after 97 calls,
            // two calls before the swap.
            if (this.getBreakTimer() == 98 && !this.m_9236_().f_46443_) {
                this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11983_, SoundSource.BLOCKS, 3.125F, 1.0F);
            }

            // Using >= still swaps a timer restored at or above 100; removal and spawn happen only
            // where f_46443_ is false.
            if (!this.m_9236_().f_46443_ && this.getBreakTimer() >= 100) {
                this.m_146870_();
                this.m_9236_().m_7967_(new EntityItemIndestructible(this.m_9236_(), this.m_20185_(), this.m_20186_(), this.m_20189_(), HEItems.SPACE_STONE.stack()));
            }
        }
    }

    @Override
    public boolean m_7313_(Entity entityIn) {
        // Only an idle timer is started, so later calls never reset a running countdown.
        if (this.getBreakTimer() <= 0) {
            this.setBreakTimer(1);
        }
        return super.m_7313_(entityIn);
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (this.getBreakTimer() > 0) {
            return InteractionResult.FAIL;
        }
        return super.m_6096_(player, hand);
    }

    @Override
    protected void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        // A saved positive value resumes the countdown instead of restarting it.
        this.setBreakTimer(compound.m_128451_("BreakTimer"));
    }

    @Override
    protected void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        compound.m_128405_("BreakTimer", this.getBreakTimer());
    }

}
