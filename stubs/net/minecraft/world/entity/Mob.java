// Stand-in for Minecraft 1.20.1 (the host): a plain Mob written from the mod's callers: goal and target selectors run each server
// tick, move control, navigation (which steers the move control each tick), target, persistence, no-AI and left-handed flags,
// drop chances and xp reward; a mob without AI neither thinks nor moves.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected MoveControl f_21342_;
    private final LookControl lookControl;
    protected PathNavigation f_21344_;
    protected int f_21364_;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    @Nullable private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean leftHanded;
    private boolean aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21342_ = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.f_21344_ = m_6037_(level);
        if (level != null && !level.f_46443_) m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0).m_22266_(Attributes.f_22282_);
    }

    protected void m_8099_() {
    }

    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); }

    public MoveControl m_21566_() { return f_21342_; }

    public LookControl m_21563_() { return lookControl; }

    public int m_8132_() { return 40; }

    public PathNavigation m_21573_() { return f_21344_; }

    @Nullable
    public LivingEntity m_5448_() { return target; }

    public void m_6710_(@Nullable LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (!MinecraftForge.EVENT_BUS.post(event)) this.target = event.getNewTarget();
    }

    public void m_21530_() { this.persistenceRequired = true; }

    public void m_21557_(boolean noAi) { this.noAi = noAi; }

    public void m_21559_(boolean leftHanded) { this.leftHanded = leftHanded; }

    @Override
    public HumanoidArm m_5737_() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }

    public void m_21561_(boolean aggressive) { this.aggressive = aggressive; }

    /**
     * Nothing in this stub reads these chances; Minecraft's rolls them to drop equipment on death.
     */
    public void m_21409_(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    public boolean m_6785_(double distanceSqr) { return true; }

    protected boolean m_6125_() { return false; }

    public int m_8100_() { return 80; }

    @Nullable
    protected SoundEvent m_7515_() { return null; }

    /** Sets up a newly spawned mob; the plain stand-in has nothing to roll. */
    @Nullable
    public SpawnGroupData m_6518_(LevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        // Unlike Minecraft's, no follow-range bonus or left-handed roll happens here.
        return data;
    }

    /** Player interaction: the mob's own reaction (mobInteract) decides. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Leads, name tags and spawn eggs aren't handled first as in Minecraft's; only mobInteract
        // decides.
        return m_6071_(player, hand);
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Strikes the target with its attack damage (doHurtTarget). */
    public boolean m_7327_(Entity target) {
        // Unlike Minecraft's, no enchantment bonus damage, knockback or fire aspect is applied.
        return target.m_6469_(m_269291_().m_269333_(this), (float) m_21133_(Attributes.f_22281_));
    }

    // The server's AI step: the target and goal selectors, the navigation, then the move control it steers (no-AI mobs have none).
    @Override
    protected void m_6140_() {
        if (noAi) return;
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        f_21344_.m_7638_();
        // The look control isn't ticked in this step and there is no customServerAiStep call,
        // unlike Minecraft's.
        f_21342_.m_8126_();
    }

    @Override
    public void m_7023_(Vec3 travel) {
        if (!noAi) super.m_7023_(travel);
    }

    @Override
    public void m_6075_() {
        super.m_6075_();
    }
}
