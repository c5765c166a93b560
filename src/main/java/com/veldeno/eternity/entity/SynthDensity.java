package com.veldeno.eternity.entity;

import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.soul.SoulData;
import com.veldeno.eternity.soul.Souls;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.threetag.palladium.entity.PalladiumAttributes;

/**
 * The synth's two density forms.
 * <p>
 * Phasing: most attacks, melee and projectiles pass through, fall damage is ignored, and the player cannot strike.
 * <p>
 * Dense: extra armour, toughness, knockback resistance and attack power, slower movement, sinking in fluids,
 * light blows shrugged off, damage halved, and falls turned into a shockwave around the landing.
 */
public final class SynthDensity {
	public static final SynthDensity INSTANCE = new SynthDensity();

	public static final String PHASING = "Phasing";
	public static final String DENSE = "Dense";

	/** Entity tag marking a phased player. */
	public static final String PHASED_TAG = "eternity.synth_phased";
	/** Entity tag marking a dense player. */
	public static final String DENSE_TAG = "eternity.synth_dense";

	/** Hits on a dense body below this amount are cancelled. */
	public static final float THRESHOLD = 12;
	public static final float PAST_THRESHOLD = 0.5f;

	public enum Mode {SOLID, PHASED, DENSE}

	/**
	 * Fixed ids let apply find its own modifiers. It adds each one only when absent and removes it
	 * by id, so repeated calls never stack.
	 */
	private static final UUID SPEED = UUID.fromString("2d7c3a14-8e5b-4f61-a0c9-3b1e7d5f2a01");
	private static final UUID FLIGHT = UUID.fromString("2d7c3a14-8e5b-4f61-a0c9-3b1e7d5f2a02");
	private static final UUID SOAR = UUID.fromString("2d7c3a14-8e5b-4f61-a0c9-3b1e7d5f2a03");
	private static final UUID ARMOR = UUID.fromString("2d7c3a14-8e5b-4f61-a0c9-3b1e7d5f2a04");
	private static final UUID TOUGHNESS = UUID.fromString("2d7c3a14-8e5b-4f61-a0c9-3b1e7d5f2a05");
	private static final UUID STEADY = UUID.fromString("2d7c3a14-8e5b-4f61-a0c9-3b1e7d5f2a06");
	private static final UUID HEAVY = UUID.fromString("2d7c3a14-8e5b-4f61-a0c9-3b1e7d5f2a07");
	private static final UUID SHOVE = UUID.fromString("2d7c3a14-8e5b-4f61-a0c9-3b1e7d5f2a08");

	private record Weight(Supplier<Attribute> attribute, UUID id, double amount, AttributeModifier.Operation operation) {}

	/**
	 * With MULTIPLY_TOTAL, -0.6 leaves 40% of the value, so 0.1 becomes 0.04, and 0.75 raises a
	 * value by 75%.
	 */
	private static final Weight[] WEIGHTS = {
			new Weight(() -> Attributes.f_22279_, SPEED, -0.6, AttributeModifier.Operation.MULTIPLY_TOTAL),
			new Weight(PalladiumAttributes.FLIGHT_SPEED, FLIGHT, -0.6, AttributeModifier.Operation.MULTIPLY_TOTAL),
			new Weight(PalladiumAttributes.FLIGHT_SPRINT_SPEED, SOAR, -0.6, AttributeModifier.Operation.MULTIPLY_TOTAL),
			new Weight(() -> Attributes.f_22284_, ARMOR, 10, AttributeModifier.Operation.ADDITION),
			new Weight(() -> Attributes.f_22285_, TOUGHNESS, 8, AttributeModifier.Operation.ADDITION),
			new Weight(() -> Attributes.f_22278_, STEADY, 1.0, AttributeModifier.Operation.ADDITION),
			new Weight(() -> Attributes.f_22281_, HEAVY, 0.75, AttributeModifier.Operation.MULTIPLY_TOTAL),
			new Weight(() -> Attributes.f_22282_, SHOVE, 1.5, AttributeModifier.Operation.ADDITION),
	};

	/** Phased players who asked to turn solid while inside a block; they turn solid once free. */
	private static final Set<UUID> SURFACING = new HashSet<>();

	private SynthDensity() {}

	public static Mode mode(ServerPlayer player) {
		SoulData.Soul soul = SoulData.get().peek(player.m_20148_());
		if (soul == null) {
			return Mode.SOLID;
		}
		// If both flags were set, phasing wins.
		return soul.look.m_128471_(PHASING) ? Mode.PHASED : soul.look.m_128471_(DENSE) ? Mode.DENSE : Mode.SOLID;
	}

	/** Whether the entity is phased: a synth entity by its own state, a player by the phased tag. */
	public static boolean phased(LivingEntity entity) {
		if (entity instanceof EntitySynthezoid synth) {
			return synth.isPhasing();
		}
		return entity instanceof Player player && player.m_19880_().contains(PHASED_TAG);
	}

	/** Whether the entity is a player carrying the dense tag. */
	private static boolean dense(LivingEntity entity) {
		return entity instanceof Player player && player.m_19880_().contains(DENSE_TAG);
	}

	/** Enters a form for a power cost, or returns to solid for free when already in it. */
	public static void toggle(ServerPlayer player, Mode want) {
		if (!SynthPlayer.inSynth(player)) {
			return;
		}
		Mode now = mode(player);
		/* Toggling the current form again returns to solid. */
		if (now == want) {
			set(player, Mode.SOLID);
			return;
		}
		// Power is checked before draining, so a refused toggle costs nothing. Returning to solid
		// above is free, even offline.
		if (player.m_19880_().contains("eternity.synth_offline") || !SynthEnergy.afford(player, 400L)) {
			sound(player, SoundEvents.f_11738_, 0.8f, 1.8f);
			player.m_5661_(Component.m_237113_("Not enough power").m_130940_(ChatFormatting.RED), true);
			return;
		}
		SynthEnergy.drain(player, 400L);
		set(player, want);
	}

	public static void set(ServerPlayer player, Mode want) {
		SoulData.Soul soul = SoulData.get().peek(player.m_20148_());
		if (soul == null) {
			return;
		}
		Mode was = mode(player);
		/* A phased player can't leave the phase while inside a block; it is retried each tick until free. */
		if (was == Mode.PHASED && want != Mode.PHASED && buried(player)) {
			// The form is left unchanged. Tick retries the switch as solid, even when dense was
			// asked for.
			SURFACING.add(player.m_20148_());
			player.m_5661_(Component.m_237113_("Can't become solid inside something").m_130940_(ChatFormatting.AQUA), true);
			sound(player, SoundEvents.f_11738_, 0.6f, 2.0f);
			return;
		}
		// Any request that gets past the buried check drops a pending surfacing, so re-entering
		// phasing cancels it.
		SURFACING.remove(player.m_20148_());
		// Re-requesting the current form plays no effects and skips the sync.
		if (was == want) {
			return;
		}
		/* Entering a form reveals the synth. */
		if (want != Mode.SOLID) {
			SynthPlayer.reveal(player);
		}
		// Both flags are written, so at most one is ever set. They are stored before apply,
		// keeping mode() and the tags in step.
		soul.look.m_128379_(PHASING, want == Mode.PHASED);
		soul.look.m_128379_(DENSE, want == Mode.DENSE);
		SoulData.get().m_77762_();
		apply(player, want);
		Vec3 c = player.m_20182_().m_82520_(0, 1, 0);
		switch (want) {
			case PHASED -> {
				fx(player, (byte) 99, player.m_20182_(), c.f_82479_, c.f_82480_ + 1.0, c.f_82481_, 14);
				sound(player, SoundEvents.f_12052_, 1.2f, 1.4f);
				sound(player, SoundEvents.f_276532_, 1.5f, 0.6f);
				sound(player, SoundEvents.f_11739_, 0.8f, 1.9f);
			}
			case DENSE -> {
				fx(player, (byte) 106, c, 2.2, 0, 0, 20);
				sound(player, SoundEvents.f_11669_, 0.7f, 0.5f);
				sound(player, SoundEvents.f_12200_, 1.4f, 0.5f);
				sound(player, SoundEvents.f_12377_.m_203334_(), 0.9f, 0.6f);
				/* Dust from the block underfoot. */
				if (player.m_9236_() instanceof ServerLevel level && player.m_20096_()) {
					net.minecraft.world.level.block.state.BlockState under = level.m_8055_(player.m_20183_().m_7495_());
					if (!under.m_60795_()) {
						level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, under),
								player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), 24, 0.5, 0.02, 0.5, 0.12);
					}
				}
			}
			default -> {
				if (was == Mode.PHASED) {
					fx(player, (byte) 100, c, 0, 0, 0, 14);
					sound(player, SoundEvents.f_144243_, 1.6f, 1.2f);
					sound(player, SoundEvents.f_11739_, 0.8f, 1.3f);
				} else {
					sound(player, SoundEvents.f_12198_, 0.9f, 1.4f);
					sound(player, SoundEvents.f_11738_, 0.6f, 1.6f);
				}
			}
		}
		Souls.sync(player, (byte) 0);
	}

	/** Sets the form's entity tags and adds or removes the dense attribute modifiers. */
	private static void apply(ServerPlayer player, Mode mode) {
		if (mode == Mode.PHASED) {
			player.m_20049_(PHASED_TAG);
		} else {
			player.m_20137_(PHASED_TAG);
		}
		if (mode == Mode.DENSE) {
			player.m_20049_(DENSE_TAG);
		} else {
			player.m_20137_(DENSE_TAG);
		}
		for (Weight w : WEIGHTS) {
			AttributeInstance instance = player.m_21051_(w.attribute().get());
			// A player lacking one of these attributes skips that modifier.
			if (instance == null) {
				continue;
			}
			boolean has = instance.m_22111_(w.id()) != null;
			if (mode == Mode.DENSE && !has) {
				instance.m_22118_(new AttributeModifier(w.id(), "Synthezoid density", w.amount(), w.operation()));
			} else if (mode != Mode.DENSE && has) {
				instance.m_22120_(w.id());
			}
		}
	}

	/** Clears the form's tags and modifiers without touching the saved form. */
	public static void reset(ServerPlayer player) {
		// The saved form stays set, so the next tick puts the tags and modifiers back.
		SURFACING.remove(player.m_20148_());
		apply(player, Mode.SOLID);
	}

	public static void tick(ServerPlayer player) {
		Mode mode = mode(player);
		// Tags are rebuilt from the saved form whenever they disagree, so after reset the next
		// tick restores them.
		if (player.m_19880_().contains(PHASED_TAG) != (mode == Mode.PHASED)
				|| player.m_19880_().contains(DENSE_TAG) != (mode == Mode.DENSE)) {
			apply(player, mode);
		}
		if (mode == Mode.SOLID) {
			return;
		}
		// Going offline forces solid each tick; a buried phased player is queued to surface
		// instead.
		if (player.m_19880_().contains("eternity.synth_offline")) {
			set(player, Mode.SOLID);
			return;
		}
		if (mode == Mode.PHASED) {
			player.m_20095_();
			// A queued player turns solid on the first tick they are no longer buried.
			if (SURFACING.contains(player.m_20148_()) && !buried(player)) {
				set(player, Mode.SOLID);
			}
			return;
		}
		/* Dense bodies sink in water and lava. */
		Vec3 v = player.m_20184_();
		if (player.m_20069_() || player.m_20077_()) {
			// Each tick, horizontal speed drops to 70% and vertical speed is held at -0.18 or
			// faster downward, so the body sinks.
			player.m_20334_(v.f_82479_ * 0.7, Math.min(v.f_82480_, -0.18), v.f_82481_ * 0.7);
			player.f_19864_ = true;
		}
		/* Walking while dense kicks up dust and thuds. */
		if (player.m_20096_() && v.m_165925_() > 4.0e-4 && player.f_19797_ % 8 == 0
				&& player.m_9236_() instanceof ServerLevel level) {
			net.minecraft.world.level.block.state.BlockState under = level.m_8055_(player.m_20183_().m_7495_());
			if (!under.m_60795_()) {
				level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, under),
						player.m_20185_(), player.m_20186_() + 0.05, player.m_20189_(), 6, 0.2, 0, 0.2, 0.05);
			}
			sound(player, SoundEvents.f_12199_, 1.0f, 0.5f);
		}
	}

	/** Whether the player's body overlaps a block's collision shape. */
	private static boolean buried(ServerPlayer player) {
		/* Shrink the box slightly so merely touching a face doesn't count. */
		AABB box = player.m_20191_().m_82406_(1.0e-3);
		VoxelShape body = Shapes.m_83064_(box);
		for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_),
				Mth.m_14107_(box.f_82290_), Mth.m_14107_(box.f_82291_), Mth.m_14107_(box.f_82292_),
				Mth.m_14107_(box.f_82293_))) {
			net.minecraft.world.level.block.state.BlockState state = player.m_9236_().m_8055_(pos);
			if (state.m_60795_()) {
				continue;
			}
			net.minecraft.world.phys.shapes.VoxelShape shape = state.m_60742_(player.m_9236_(), pos, CollisionContext.m_82749_());
			if (shape.m_83281_()) {
				continue;
			}
			// The block's shape is moved to its position before testing overlap with the body.
			if (Shapes.m_83157_(shape.m_83216_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), body, BooleanOp.f_82689_)) {
				return true;
			}
		}
		return false;
	}

	/** Whether damage still reaches a phased body: certain damage types and tags, or the synth armour's own attacks. */
	private static boolean reaches(DamageSource source) {
		return source.m_269533_(DamageTypeTags.f_268738_)
				|| source.m_276093_(DamageTypes.f_268515_)
				|| source.m_276093_(DamageTypes.f_268530_)
				|| SynthArmor.ours(source.m_7639_()) || SynthArmor.ours(source.m_7640_());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public void onAttack(LivingAttackEvent event) {
		LivingEntity victim = event.getEntity();
		// Only server-side players are handled; other entities and the client side are left alone.
		if (victim.m_9236_().f_46443_ || !(victim instanceof ServerPlayer player)) {
			return;
		}
		DamageSource source = event.getSource();
		if (phased(player)) {
			/* Attacks pass through a phased body unless they reach it. */
			if (!reaches(source)) {
				event.setCanceled(true);
			}
			return;
		}
		// Below 12 a dense hit is cancelled outright. At 12 or more it goes through and onHurt
		// halves it, so 20 lands as 10.
		if (dense(player) && !source.m_269533_(DamageTypeTags.f_268738_)
				&& !source.m_269533_(DamageTypeTags.f_268549_)
				&& event.getAmount() < THRESHOLD) {
			event.setCanceled(true);
			/* Ring on every other tick, or whenever there is an attacker. */
			if (player.f_19797_ % 2 == 0 || source.m_7639_() != null) {
				SynthArmor.ring(player, source);
				sound(player, SoundEvents.f_11668_, 0.4f, 0.7f);
			}
		}
	}

	/** Dense bodies take half damage from most sources. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public void onHurt(LivingHurtEvent event) {
		// Of the two tags onAttack exempts, only the first also escapes halving here.
		if (!event.getEntity().m_9236_().f_46443_ && dense(event.getEntity()) && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
			event.setAmount(event.getAmount() * 0.5f);
		}
	}

	/** A phased player can't melee. */
	@SubscribeEvent
	public void onStrike(AttackEntityEvent event) {
		if (phased(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	/** Projectiles pass through phased players. */
	@SubscribeEvent
	public void onShot(ProjectileImpactEvent event) {
		if (event.getRayTraceResult() instanceof EntityHitResult hit && hit.m_82443_() instanceof Player player && phased(player)) {
			// The projectile ignores this player rather than hitting it.
			event.setImpactResult(ProjectileImpactEvent.ImpactResult.SKIP_ENTITY);
		}
	}

	/** Phased players take no fall damage; dense players take none either but slam the ground, hurting and knocking back those nearby. */
	@SubscribeEvent
	public void onFall(LivingFallEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().f_46443_) {
			return;
		}
		if (phased(player)) {
			event.setCanceled(true);
			return;
		}
		if (!dense(player)) {
			return;
		}
		float distance = event.getDistance();
		// The event is cancelled before the height check, so a dense fall deals no fall damage at
		// any height.
		event.setCanceled(true);
		if (distance < 3.0f) { /* short drops don't slam */
			return;
		}
		// A 10-block fall slams with reach 4.3 and damage 13. Reach caps at 7 from 25 blocks, and
		// damage caps at 24 from about 22.
		float reach = Math.min(2.5f + distance * 0.18f, 7.0f);
		float damage = Math.min(4.0f + distance * 0.9f, 24.0f);
		Vec3 at = player.m_20182_();
		fx(player, (byte) 102, at, reach, 0, 0, 40);
		sound(player, SoundEvents.f_11668_, 1.6f, 0.5f);
		sound(player, SoundEvents.f_11913_, 1.0f + reach * 0.15f, 1.3f);
		// The box reaches only 1.5 blocks vertically; the distance check below trims it to bodies
		// within reach.
		for (LivingEntity near : player.m_9236_().m_6443_(LivingEntity.class,
				player.m_20191_().m_82377_(reach, 1.5, reach),
				e -> e != player && e.m_6084_() && SynthPlayer.victim(player, e))) {
			double d = near.m_20270_(player);
			if (d > reach) {
				continue;
			}
			// Share falls from 1.0 at the centre to 0.4 at the edge: 2 blocks away with reach 4
			// gives 0.7.
			float share = (float) (1.0 - d / reach * 0.6);
			near.m_6469_(player.m_269291_().m_269075_(player), damage * share);
			Vec3 away = near.m_20182_().m_82546_(at).m_82542_(1, 0, 1);
			// A body straight above or below gets no sideways push, since a zero vector can't be
			// normalised.
			away = away.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 0) : away.m_82541_();
			near.m_5997_(away.f_82479_ * 0.9 * share, 0.45 * share, away.f_82481_ * 0.9 * share);
			near.f_19864_ = true;
		}
	}

	private static void fx(ServerPlayer player, byte type, Vec3 at, double dx, double dy, double dz, int time) {
		// Effects go to players within 128 blocks of the point.
		EternityNetwork.sendAround(new MsgTribunalFx(type, at.f_82479_, at.f_82480_, at.f_82481_, dx, dy, dz,
				player.m_19879_(), time), player.m_9236_().m_46472_(), at.f_82479_, at.f_82480_, at.f_82481_, 128.0);
	}

	private static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
		// Sounds play one block above the player's position, in the player sound category.
		player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), sound, SoundSource.PLAYERS, volume, pitch);
	}
}
