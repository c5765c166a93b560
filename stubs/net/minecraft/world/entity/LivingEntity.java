// Stand-in for Minecraft 1.20.1 (the host): a plain LivingEntity written from the mod's callers, not the real one.
// It keeps health (max health from its attributes), attributes with modifiers, effects that count down, equipment
// slots, the last attacker and target, use of an item over time and the animation fields; `hurt` lowers health and a body whose
// health reaches 0 dies and is removed after its death time; a raised shield stops a blow from the front (a player's wears);
// it travels by its motion with the game's gravity (as Ad Astra's gravity listeners scale it) and drag; it breathes (its air
// runs out in water or, by Ad Astra's oxygen listeners, where there is no oxygen, and then it drowns). Drawing does nothing.
package net.minecraft.world.entity;

import earth.terrarium.adastra.api.events.AdAstraEvents;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    protected boolean dead;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private float lastHurt;
    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    @Nullable private InteractionHand usedHand;
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public float f_20900_;
    public float f_20902_;
    /** jumping: its jump held (a player's key), which jumps from the ground */
    public boolean f_20899_;
    public boolean f_20911_;
    public InteractionHand f_20912_;
    public int f_20913_;
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    public float f_20920_;
    public float f_20921_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    /** Earth's gravity as Ad Astra gives it (m/s²), which every level has here. */
    private static final float EARTH_GRAVITY = 9.807F;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier registered = DefaultAttributes.m_22297_(type);
        this.supplier = registered != null ? registered : m_21183_().m_22265_();
        this.health = m_21233_();
        this.f_20883_ = this.f_20885_ = m_146908_();
        m_274367_(0.6F);
    }

    /** The attributes every living entity has. */
    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Only health is saved; Minecraft's also saves absorption, attributes, effects and hurt
        // and death times, so those are lost on reload.
        tag.m_128350_("Health", health);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) this.health = tag.m_128457_("Health");
    }

    // ---- attributes and health ----

    @Nullable
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, a -> supplier.m_22245_(a) ? supplier.createInstance(a) : null);
    }

    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = m_21051_(attribute);
        return instance != null ? instance.m_22135_() : attribute.m_22082_();
    }

    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.f_22284_)); }

    public float m_21223_() { return health; }

    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(health, m_21233_())); }

    public final float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }

    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getAmount() <= 0.0F) return;
        if (health > 0.0F) m_21153_(health + event.getAmount());
    }

    @Override
    public boolean m_6084_() { return !m_213877_() && health > 0.0F; }

    /** isPickable: a living body can be aimed at (the crosshair's pick) while it is in the level */
    @Override
    public boolean m_6087_() { return !m_213877_(); }

    // ---- effects ----

    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }

    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }

    @Nullable
    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }

    public final boolean m_7292_(MobEffectInstance effect) { return m_147207_(effect, null); }

    public boolean m_147207_(MobEffectInstance effect, @Nullable Entity source) {
        if (!m_7301_(effect)) return false;
        MobEffectInstance had = activeEffects.get(effect.m_19544_());
        if (had == null) {
            // A new effect posts no MobEffectEvent.Added and adds no attribute modifiers here,
            // unlike Minecraft's.
            activeEffects.put(effect.m_19544_(), new MobEffectInstance(effect));
            return true;
        }
        return had.m_19558_(effect);
    }

    // Forge's MobEffectEvent.Applicable may allow or deny the effect.
    public boolean m_7301_(MobEffectInstance effect) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, effect);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != Event.Result.DEFAULT) return event.getResult() == Event.Result.ALLOW;
        return m_6072_();
    }

    /**
     * Removal here posts no MobEffectEvent.Remove and takes off no effect modifiers, unlike
     * Minecraft's; the same holds for clearing all.
     */
    public boolean m_21195_(MobEffect effect) { return activeEffects.remove(effect) != null; }

    public boolean m_21219_() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    // ---- equipment ----

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    @Override
    public Iterable<ItemStack> m_6167_() { return List.of(m_6844_(EquipmentSlot.MAINHAND), m_6844_(EquipmentSlot.OFFHAND)); }

    @Override
    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }

    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    public void m_21166_(EquipmentSlot slot) {
    }

    // ---- using items and swinging ----

    public ItemStack m_21211_() { return useItem; }

    public int m_21252_() { return useItemRemaining; }

    public boolean m_6117_() { return !useItem.m_41619_(); }

    /** getUsedItemHand */
    public InteractionHand m_7655_() { return usedHand; }

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && !m_6117_()) {
            LivingEntityUseItemEvent.Start event = new LivingEntityUseItemEvent.Start(this, stack, stack.m_41779_());
            if (MinecraftForge.EVENT_BUS.post(event) || event.getDuration() <= 0) return;
            this.useItem = stack;
            this.usedHand = hand;
            this.useItemRemaining = event.getDuration();
        }
    }

    // Each tick of a use: as Forge's, the use goes on with the hand's stack while the item can continue using it (canContinueUsing);
    // the item's onUseTick; when its time runs out, finishUsingItem. Another stack in the hand stops the use.
    private void updatingUsingItem() {
        ItemStack held = m_21120_(usedHand);
        if (!held.m_41619_() && useItem.m_41720_().canContinueUsing(useItem, held)) this.useItem = held;
        if (useItem != held) {
            m_5810_();
            return;
        }
        // No LivingEntityUseItemEvent.Tick is posted here, so listeners can't change the remaining
        // time as in Minecraft's.
        useItem.m_41720_().m_5929_(m_9236_(), this, useItem, useItemRemaining);
        if (--useItemRemaining == 0 && !m_9236_().f_46443_) completeUsingItem();
    }

    private void completeUsingItem() {
        // No LivingEntityUseItemEvent.Finish is posted here, so listeners can't swap the result as
        // in Minecraft's.
        ItemStack result = useItem.m_41720_().m_5922_(useItem, m_9236_(), this);
        if (result != useItem) m_21008_(usedHand, result);
        m_5810_();
    }

    /** The use is let go before its time ran out: the item's releaseUsing. */
    public void m_21253_() {
        // Minecraft's posts LivingEntityUseItemEvent.Stop first, which can cancel the release;
        // none is posted here.
        if (!useItem.m_41619_()) useItem.m_41720_().m_5551_(useItem, m_9236_(), this, useItemRemaining);
        m_5810_();
    }

    /** stopUsingItem */
    public void m_5810_() {
        this.useItem = ItemStack.f_41583_;
        this.useItemRemaining = 0;
        this.usedHand = null;
    }

    /**
     * Blocks from the first tick of use; Minecraft's waits until the shield has been raised for 5
     * ticks.
     */
    public boolean m_21254_() { return m_6117_() && useItem.m_41780_() == net.minecraft.world.item.UseAnim.BLOCK; }

    public boolean m_21255_() { return false; }

    public boolean m_6147_() { return false; }

    /**
     * A fixed 0.42 upward; Minecraft's adds jump boost and a sprint's push and posts
     * LivingJumpEvent.
     */
    protected void m_6135_() {
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_, 0.42, motion.f_82481_);
        this.f_19812_ = true;
    }

    public void m_6674_(InteractionHand hand) {
        this.f_20911_ = true;
        this.f_20913_ = 0;
        this.f_20912_ = hand;
    }

    public float m_21324_(float partialTicks) { return f_20921_ + (f_20920_ - f_20921_) * partialTicks; }

    // ---- fighting ----

    @Nullable
    public LivingEntity m_21188_() { return lastHurtByMob; }

    public int m_21213_() { return lastHurtByMobTimestamp; }

    public void m_6703_(@Nullable LivingEntity attacker) {
        this.lastHurtByMob = attacker;
        this.lastHurtByMobTimestamp = f_19797_;
    }

    @Nullable
    public LivingEntity m_21214_() { return lastHurtMob; }

    public int m_21215_() { return lastHurtMobTimestamp; }

    public void m_21335_(@Nullable Entity target) {
        this.lastHurtMob = target instanceof LivingEntity living ? living : null;
        this.lastHurtMobTimestamp = f_19797_;
    }

    public boolean m_6779_(LivingEntity target) { return target.m_6084_(); }

    /**
     * No blocks are traced here, so anything in the same level counts as seen; Minecraft's casts a
     * ray between the eyes.
     */
    public boolean m_142582_(Entity other) { return other.m_9236_() == m_9236_(); }

    public MobType m_6336_() { return MobType.f_21640_; }

    public boolean m_6162_() { return false; }

    public float m_6134_() { return m_6162_() ? 0.5F : 1.0F; }

    public float m_6103_() { return absorptionAmount; }

    public void m_7911_(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }

    public boolean m_5803_() { return false; }

    public net.minecraft.util.RandomSource m_217043_() { return f_19796_; }

    /** Lowers health by the amount (less what an earlier blow in the same invulnerable time already took). */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source) || m_9236_().f_46443_ || dead || health <= 0.0F) return false;
        // Here the shield stops the whole blow; Minecraft's posts ShieldBlockEvent, may block only
        // part of the amount and pushes back a living attacker.
        if (amount > 0.0F && m_21275_(source)) {
            m_7909_(amount);
            return false;
        }
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            this.lastHurt = amount;
        } else {
            this.lastHurt = amount;
            this.f_19802_ = 20;
            actuallyHurt(source, amount);
            this.f_20917_ = 10;
            this.f_20916_ = 10;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) {
            m_6703_(living);
            living.m_21335_(this);
        }
        m_5834_();
        if (health <= 0.0F) m_6667_(source);
        return true;
    }

    // A raised shield stops a blow whose source is in front (the game's isDamageSourceBlocked), unless the damage bypasses shields.
    public boolean m_21275_(DamageSource source) {
        if (source.m_269533_(DamageTypeTags.f_268490_) || !m_21254_()) return false;
        Vec3 from = source.m_7270_();
        if (from == null) return false;
        Vec3 toward = m_20182_().m_82546_(from).m_82541_();
        // A piercing arrow is blocked here too, where Minecraft's lets it through the shield.
        return new Vec3(toward.f_82479_, 0.0, toward.f_82481_).m_82526_(m_20252_(1.0F)) < 0.0;
    }

    /** hurtCurrentlyUsedShield: the raised shield that blocked a blow of the amount (only a player's wears). */
    protected void m_7909_(float amount) {
    }

    // Forge's LivingHurtEvent may change the amount or cancel the blow.
    private void actuallyHurt(DamageSource source, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getAmount() <= 0.0F) return;
        // Armor, enchantments and absorption don't lower the amount and no LivingDamageEvent is
        // posted, unlike Minecraft's.
        m_21153_(health - event.getAmount());
    }

    /** Dies, unless a LivingDeathEvent listener cancels it. */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || dead) return;
        this.dead = true;
        if (health > 0.0F) this.health = 0.0F;
        if (!m_9236_().f_46443_) m_6668_(source);
    }

    // As in Forge: the death drops are gathered, LivingDropsEvent may change or cancel them, then they go into the level.
    protected void m_6668_(DamageSource source) {
        boolean byPlayer = source.m_7639_() instanceof net.minecraft.world.entity.player.Player;
        captureDrops(new ArrayList<>());
        // Looting is always 0 and byPlayer comes from the source, not a recent player hit;
        // Minecraft's also rolls the loot table and drops experience.
        m_7472_(source, 0, byPlayer);
        m_5907_();
        Collection<ItemEntity> drops = captureDrops(null);
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, byPlayer)))
            for (ItemEntity item : drops) m_9236_().m_7967_(item);
    }

    protected void m_5907_() {
    }

    protected void m_7472_(DamageSource source, int looting, boolean byPlayer) {
    }

    @Override
    public void m_6074_() {
        this.health = 0.0F;
        super.m_6074_();
    }

    protected void m_6153_() {
        ++this.f_20919_;
        if (f_20919_ >= 20 && !m_9236_().f_46443_ && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    // As Forge's: LivingFallEvent may change the fall's distance and multiplier or cancel it; then the distance less 3, times
    // the multiplier (rounded up), hurts.
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        // Jump boost doesn't lower the damage here, unlike Minecraft's.
        int damage = (int) Math.ceil((event.getDistance() - 3.0F) * event.getDamageMultiplier());
        return damage > 0 && m_6469_(source, damage);
    }

    public void m_147240_(double strength, double x, double z) {
        // Knockback resistance doesn't weaken the push and no LivingKnockBackEvent is posted,
        // unlike Minecraft's.
        if (strength <= 0) return;
        double length = Math.sqrt(x * x + z * z);
        if (length == 0) return;
        Vec3 motion = m_20184_();
        m_20334_(motion.f_82479_ / 2.0 - x / length * strength, m_20096_() ? Math.min(0.4, motion.f_82480_ / 2.0 + strength) : motion.f_82480_,
                motion.f_82481_ / 2.0 - z / length * strength);
    }

    @Nullable
    protected SoundEvent m_7975_(DamageSource source) { return null; }

    @Nullable
    protected SoundEvent m_5592_() { return null; }

    public float m_6100_() { return 1.0F; }

    protected float m_6121_() { return 1.0F; }

    // ---- ticking ----

    /** Out of the world, a living body takes 4 damage a tick. */
    @Override
    protected void onBelowWorld() { m_6469_(m_269291_().fellOutOfWorld(), 4.0F); }

    @Override
    public void m_6075_() {
        this.f_20921_ = f_20920_;
        super.m_6075_();
        if (m_6084_()) breathe();
        if (health <= 0.0F) m_6153_();
        if (f_20916_ > 0) --f_20916_;
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().tickDown()) it.remove();
        }
        this.f_20884_ = f_20883_;
        this.f_20886_ = f_20885_;
    }

    // As the game's baseTick: with its eyes in water or, as with Ad Astra installed, with no oxygen (every level has it; Ad Astra's
    // oxygen listeners say), one that can't breathe there (canBreatheUnderwater, the water breathing effect) loses 1 air a tick,
    // and at -20 it takes 2 drowning damage and has 0; else it gets 4 back a tick, up to its most.
    private void breathe() {
        int air = m_20146_();
        if ((m_204029_(FluidTags.f_13131_) || !AdAstraEvents.EntityOxygenEvent.fire(this, true)) && !m_6040_() && !m_21023_(MobEffects.f_19608_)) {
            // Respiration doesn't slow the loss of air here, unlike Minecraft's.
            m_20301_(--air);
            if (air != -20) return;
            m_20301_(0);
            m_6469_(m_269291_().drown(), 2.0F);
        } else if (air < m_6062_()) m_20301_(Math.min(air + 4, m_6062_()));
    }

    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        if (!m_9236_().f_46443_) detectEquipmentUpdates();
        m_8107_();
        // Swings last a fixed 6 ticks; Minecraft's lengthens or shortens them with mining fatigue
        // and haste.
        if (f_20911_ && ++f_20913_ >= 6) {
            f_20913_ = 0;
            f_20911_ = false;
        }
        this.f_20920_ = f_20913_ / 6.0F;
        if (m_6117_()) updatingUsingItem();
    }

    // As in Minecraft each tick: a changed equipment slot is announced (Forge's LivingEquipmentChangeEvent), the old
    // stack's attribute modifiers for that slot come off and the new one's go on.
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack was = lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
            ItemStack now = m_6844_(slot);
            if (ItemStack.m_41728_(was, now)) continue;
            MinecraftForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, was, now));
            // Modifiers come straight from the item, so Forge's ItemAttributeModifierEvent, which
            // the stack's getAttributeModifiers posts in Minecraft, isn't fired.
            if (!was.m_41619_()) was.m_41720_().getAttributeModifiers(slot, was).forEach((attribute, modifier) -> {
                AttributeInstance instance = m_21051_(attribute);
                if (instance != null) instance.m_22130_(modifier);
            });
            if (!now.m_41619_()) now.m_41720_().getAttributeModifiers(slot, now).forEach((attribute, modifier) -> {
                AttributeInstance instance = m_21051_(attribute);
                if (instance == null) return;
                instance.m_22130_(modifier);
                instance.m_22118_(modifier);
            });
            lastEquipment.put(slot, now.m_41777_());
        }
    }

    public void m_8107_() {
        // Motion too small to matter stops, as the game's aiStep has it.
        Vec3 motion = m_20184_();
        m_20334_(Math.abs(motion.f_82479_) < 0.003 ? 0 : motion.f_82479_, Math.abs(motion.f_82480_) < 0.003 ? 0 : motion.f_82480_,
                Math.abs(motion.f_82481_) < 0.003 ? 0 : motion.f_82481_);
        if (!m_9236_().f_46443_) m_6140_();
        // A held jump jumps on every grounded tick; Minecraft's waits 10 ticks between held jumps.
        if (f_20899_ && m_20096_()) m_6135_();
        m_7023_(new Vec3(f_20900_, 0, f_20902_));
        m_6138_();
    }

    protected void m_6140_() {
    }

    // As the game's travel: the impulses (a player's movement keys: strafe, forward) push along its facing, by its movement
    // speed on the ground and its flying speed in the air; the move by the motion, then gravity (0.08 a tick) unless it has none, flies or
    // swims, and the drag: 0.98 up and down, 0.91 across in the air and 0.91 times the slipperiness of the block below on the
    // ground. A rider goes where its vehicle puts it. As with Ad Astra installed, the gravity passes through Ad Astra's gravity
    // listeners from its level's (Earth's: no planet data ships), and the fall is scaled by what they give against that.
    public void m_7023_(Vec3 travel) {
        if (m_20159_()) return;
        BlockPos below = BlockPos.m_274561_(m_20185_(), m_20191_().f_82289_ - 0.5000001, m_20189_());
        float drag = m_20096_() ? m_9236_().m_8055_(below).getFriction(m_9236_(), below, this) * 0.91F : 0.91F;
        if (travel.m_82556_() > 1.0E-7) {
            // On the ground the push is the raw movement speed; Minecraft's scales it by 0.216
            // over the cube of the block's slipperiness.
            Vec3 push = (travel.m_82556_() > 1.0 ? travel.m_82541_() : travel).m_82490_(m_20096_() ? m_21133_(Attributes.f_22279_) : flyingSpeed());
            double sin = Math.sin(m_146908_() * Math.PI / 180.0), cos = Math.cos(m_146908_() * Math.PI / 180.0);
            m_20256_(m_20184_().m_82520_(push.f_82479_ * cos - push.f_82481_ * sin, push.f_82480_, push.f_82481_ * cos + push.f_82479_ * sin));
        }
        Vec3 motion = m_20184_();
        if (!motion.equals(Vec3.f_82478_)) m_6478_(MoverType.SELF, motion);
        motion = m_20184_();
        // Slow falling and levitation don't change the fall here, unlike Minecraft's.
        double fall = m_20068_() || m_20069_() || m_20077_() ? 0.0 : 0.08 * AdAstraEvents.EntityGravityEvent.fire(this, EARTH_GRAVITY) / EARTH_GRAVITY;
        m_20334_(motion.f_82479_ * drag, (motion.f_82480_ - fall) * 0.98, motion.f_82481_ * drag);
    }

    /**
     * Empty here, so bodies don't push one another as Minecraft's pushEntities does.
     */
    protected void m_6138_() {
    }

    /** getFlyingSpeed: how hard the impulses push in the air. */
    protected float flyingSpeed() {
        return 0.02F;
    }

    protected void m_7324_(Entity other) {
    }

    @Override
    public float m_6080_() { return f_20885_; }

    @Override
    public void m_5616_(float yHeadRot) { this.f_20885_ = yHeadRot; }

    @Override
    public void m_5618_(float yBodyRot) { this.f_20883_ = yBodyRot; }
}
