/*
 * Keeps a dropped ItemStack in the world along with its own height and width, all three held in
 * synced entity data. The constructors set size, position and stack. Every change to HEIGHT or
 * WIDTH passes through m_7350_ into m_6210_, which works from the box that m_6972_ builds out of
 * the same two values. A player takes the stack through m_6096_, and an ItemIndestructible item
 * can veto that. The m_8119_ tick applies its own motion, friction, bounce and fluid steps, and
 * the save methods store the stack and both sizes under "Item", "Height" and "Width".
 */
package com.veldeno.eternity.lib.lucraft.infinity;

import com.veldeno.eternity.lib.lucraft.infinity.items.ItemIndestructible;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public class EntityItemIndestructible extends Entity {

    /**
     * These three synced slots are read and written only through f_19804_, and m_8097_ gives them
     * their defaults.
     */
    private static final EntityDataAccessor<ItemStack> ITEM = SynchedEntityData.m_135353_(EntityItemIndestructible.class, EntityDataSerializers.f_135033_);
    private static final EntityDataAccessor<Float> HEIGHT = SynchedEntityData.m_135353_(EntityItemIndestructible.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.m_135353_(EntityItemIndestructible.class, EntityDataSerializers.f_135029_);

    public EntityItemIndestructible(EntityType<? extends EntityItemIndestructible> type, Level level) {
        super(type, level);
    }

    public EntityItemIndestructible(Level worldIn) {
        this(InfinityRegistries.ITEM_INDESTRUCTIBLE.get(), worldIn);
    }

    public EntityItemIndestructible(Level worldIn, double x, double y, double z, ItemStack stack) {
        this(worldIn);
        this.m_6034_(x, y, z);
        this.setItem(stack);
        this.m_146922_((float) (Math.random() * 360.0D));
    }

    public EntityItemIndestructible(Level worldIn, double x, double y, double z, ItemStack stack, float height, float width) {
        this(worldIn);
        this.setEntitySize(height, width);
        this.m_6034_(x, y, z);
        this.setItem(stack);
        this.m_146922_((float) (Math.random() * 360.0D));
    }

    public void setEntitySize(float height, float width) {
        this.setHeight(height);
        this.setWidth(width);
        this.m_6210_();
    }

    @Override
    protected void m_8097_() {
        // These 0.25 defaults match the 0.25 by 0.25 size given to the type builder in
        // InfinityRegistries.
        this.f_19804_.m_135372_(ITEM, ItemStack.f_41583_);
        this.f_19804_.m_135372_(HEIGHT, 0.25F);
        this.f_19804_.m_135372_(WIDTH, 0.25F);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Reruns m_6210_ on every HEIGHT or WIDTH update so the box follows the synced size, while
        // ITEM updates skip it.
        if (HEIGHT.equals(key) || WIDTH.equals(key))
            this.m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Width goes first and height second here, the reverse of the argument order in
        // setEntitySize.
        return EntityDimensions.m_20395_(this.getWidth(), this.getHeight());
    }

    @Override
    protected void m_7378_(CompoundTag compound) {
        setItem(ItemStack.m_41712_(compound.m_128469_("Item")));

        // An empty loaded stack triggers m_146870_, yet both sizes below are still read.
        if (getItem().m_41619_()) {
            m_146870_();
        }

        this.setHeight(compound.m_128457_("Height"));
        this.setWidth(compound.m_128457_("Width"));
    }

    @Override
    protected void m_7380_(CompoundTag compound) {
        if (!this.getItem().m_41619_()) {
            compound.m_128365_("Item", this.getItem().m_41739_(new CompoundTag()));
        }
        compound.m_128350_("Height", this.getHeight());
        compound.m_128350_("Width", this.getWidth());
    }

    public ItemStack getItem() {
        return this.f_19804_.m_135370_(ITEM);
    }

    public void setItem(ItemStack itemStack) {
        this.f_19804_.m_135381_(ITEM, itemStack);
    }

    public float getHeight() {
        return this.f_19804_.m_135370_(HEIGHT);
    }

    public void setHeight(float height) {
        this.f_19804_.m_135381_(HEIGHT, height);
    }

    public float getWidth() {
        return this.f_19804_.m_135370_(WIDTH);
    }

    public void setWidth(float width) {
        this.f_19804_.m_135381_(WIDTH, width);
    }

    @Override
    public boolean m_6673_(DamageSource damagesource) {
        return true;
    }

    @Override
    public boolean m_5825_() {
        return true;
    }


    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return !this.m_213877_();
    }

    @Override
    public InteractionResult m_6096_(Player playerIn, InteractionHand hand) {
        if (m_213877_())
            return InteractionResult.FAIL;

        // A true result from onItemPickUp vetoes the pickup: the method returns FAIL and the stack
        // stays in the entity.
        if (this.getItem().m_41720_() instanceof ItemIndestructible item && item.onItemPickUp(this.m_9236_(), playerIn, this.getItem(), this))
            return InteractionResult.FAIL;

        if (!this.m_9236_().f_46443_) {
            // Only copies are handed out, and when m_36054_ returns false the copy goes to
            // m_36176_ instead; m_146870_ follows either way.
            if (!playerIn.m_150109_().m_36054_(this.getItem().m_41777_())) {
                playerIn.m_36176_(this.getItem().m_41777_(), false);
            }

            this.m_146870_();
        }

        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // These are the coordinates from before m_6478_ runs, kept so the moved check below can
        // compare against them.
        this.f_19854_ = this.m_20185_();
        this.f_19855_ = this.m_20186_();
        this.f_19856_ = this.m_20189_();
        // Despite its name this is the m_20184_ vector before this tick's changes, and it is
        // compared at the end to decide f_19812_.
        Vec3 lastTickPos = this.m_20184_();
        if (!this.m_20068_()) {
            this.m_20256_(this.m_20184_().m_82520_(0.0D, -0.04F, 0.0D));
        }

        if (this.m_9236_().f_46443_) {
            this.f_19794_ = false;
        } else {
            // f_19794_ is always false on the client, and on the server it is the negation of
            // m_45756_ for the box adjusted by 1.0E-7; when it is true, m_20314_ gets a y at the
            // middle of f_82289_ and f_82292_, so 64.0 and 64.25 give 64.125.
            this.f_19794_ = !this.m_9236_().m_45756_(this, this.m_20191_().m_82406_(1.0E-7D));
            if (this.f_19794_) {
                this.m_20314_(this.m_20185_(), (this.m_20191_().f_82289_ + this.m_20191_().f_82292_) / 2.0D, this.m_20189_());
            }
        }

        this.m_6478_(MoverType.SELF, this.m_20184_());

        // Each coordinate is truncated by an int cast, so 10.9 to 11.1 counts as moved but 10.1 to
        // 10.9 does not; the cast truncates toward zero, so -0.5 and 0.5 both give 0.
        boolean moved = (int) this.f_19854_ != (int) this.m_20185_() || (int) this.f_19855_ != (int) this.m_20186_() || (int) this.f_19856_ != (int) this.m_20189_();
        // The fluid check also runs when f_19797_ is a multiple of 25, such as 0, 25 or 50, so an
        // entity that has not moved is still checked.
        if (moved || this.f_19797_ % 25 == 0) {
            if (this.m_9236_().m_6425_(this.m_20183_()).m_205070_(FluidTags.f_13132_)) {
                this.m_20334_((this.f_19796_.m_188501_() - this.f_19796_.m_188501_()) * 0.2F, 0.2F, (this.f_19796_.m_188501_() - this.f_19796_.m_188501_()) * 0.2F);
                this.m_5496_(SoundEvents.f_11909_, 0.4F, 2.0F + this.f_19796_.m_188501_() * 0.4F);
            }
        }

        float f = 0.98F;
        if (this.m_20096_()) {
            BlockPos belowPos = BlockPos.m_274561_(Mth.m_14107_(this.m_20185_()), Mth.m_14107_(this.m_20191_().f_82289_) - 1, Mth.m_14107_(this.m_20189_()));
            // Friction comes from the block under the box, at the floor of f_82289_ minus one, and
            // is scaled by 0.98, so 0.6 gives 0.588; the middle axis always uses 0.98.
            f = this.m_9236_().m_8055_(belowPos).getFriction(this.m_9236_(), belowPos, this) * 0.98F;
        }

        Vec3 move = this.m_20184_().m_82542_(f, 0.98F, f);
        // While m_20096_ is true, a downward middle component is flipped and halved, so -0.2
        // becomes 0.1.
        if (this.m_20096_() && move.f_82480_ < 0.0D)
            move = move.m_82542_(1, -0.5, 1);
        this.m_20256_(move);
        this.m_20073_();

        // f_19812_ is raised only on the server, and only when m_82556_ of the change against
        // lastTickPos exceeds 0.01.
        if (!this.m_9236_().f_46443_ && this.m_20184_().m_82546_(lastTickPos).m_82556_() > 0.01D) {
            this.f_19812_ = true;
        }

        if (this.m_20186_() <= this.m_9236_().m_141937_()) {
            // At or below m_141937_ the middle component is set to zero while the other two are
            // kept.
            this.m_20334_(this.m_20184_().f_82479_, 0, this.m_20184_().f_82481_);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    protected MovementEmission m_142319_() {
        return MovementEmission.NONE;
    }

}
