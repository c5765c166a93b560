package com.veldeno.eternity.block;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.inventory.ContainerRegenerationCradle;
import com.veldeno.eternity.item.ItemMindChip;
import com.veldeno.eternity.item.ItemSolarGem;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Regeneration Cradle: builds a Synthezoid from a mind, vibranium and a variant material.
 *
 * The server drives a progress counter and fires its cues; the client plays its particles from
 * the same counter. The build is plotted on one timeline: the fraction of the build.
 */
public class TileRegenerationCradle extends BlockEntity implements MenuProvider {

	public static final int SLOT_BRAIN = 0;
	public static final int SLOT_STONE = 1;
	public static final int SLOT_VIBRANIUM = 2;
	public static final int SLOT_MATERIAL = 3;
	public static final int SLOTS = 4;

	/** Button ids. Ids below Variant.values().length pick a variant; the next one starts a build. */
	public static final int BUTTON_BUILD = EntitySynthezoid.Variant.values().length;

	private static final ResourceLocation VIBRANIUM = new ResourceLocation("palladium", "vibranium_ingot");

	private final Inventory inventory = new Inventory();
	/** Where the picker points. While a build runs, buildVariant is shown instead. */
	private EntitySynthezoid.Variant variant = EntitySynthezoid.Variant.VISION;
	private boolean building;
	private int progress;
	private ItemStack buildBrain = ItemStack.f_41583_;
	private ItemStack buildStone = ItemStack.f_41583_;
	private int spentVibranium;
	private int spentMaterial;
	/** The variant being built, fixed when a build starts. */
	private EntitySynthezoid.Variant buildVariant = EntitySynthezoid.Variant.VISION;

	/**
	 * Every change to the slots also marks the block entity changed, so edits through the menu get
	 * saved.
	 */
	public class Inventory extends SimpleContainer {

		Inventory() {
			super(SLOTS);
		}

		@Override
		public void m_6596_() {
			super.m_6596_();
			TileRegenerationCradle.this.m_6596_();
		}

		@Override
		public boolean m_6542_(Player player) {
			// A player may keep using the menu only while the block entity exists and they stand
			// within 8 blocks, since 64 is a squared distance.
			return !TileRegenerationCradle.this.m_58901_() && player.m_20238_(Vec3.m_82512_(TileRegenerationCradle.this.f_58858_)) <= 64.0;
		}

		@Override
		public boolean m_7013_(int slot, ItemStack stack) {
			return accepts(slot, stack);
		}

	}

	/** Which items each slot takes. */
	public static boolean accepts(int slot, ItemStack stack) {
		// Slot rules, also used by the menu's slot filter; an out-of-range slot takes nothing.
		return switch (slot) {
			case SLOT_BRAIN -> ItemMindChip.isBrain(stack);
			case SLOT_STONE -> ItemInfinityStone.is(stack) || ItemSolarGem.is(stack);
			case SLOT_VIBRANIUM -> VIBRANIUM.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
			case SLOT_MATERIAL -> {
				for (EntitySynthezoid.Variant v : EntitySynthezoid.Variant.values()) {
					if (stack.m_150930_(v.material()))
						yield true;
				}
				yield false;
			}
			default -> false;
		};
	}

	/**
	 * Read-only view for the menu; writes are ignored, and the count of 4 must match the indices
	 * served.
	 */
	public final ContainerData data = new ContainerData() {

		@Override
		public int m_6413_(int index) {
			return switch (index) {
				case 0 -> progress;
				case 1 -> total();
				case 2 -> (building ? buildVariant : variant).ordinal(); // the build's variant while one runs
				case 3 -> building ? 1 : 0;
				default -> 0;
			};
		}

		@Override
		public void m_8050_(int index, int value) {
		}

		@Override
		public int m_6499_() {
			return 4;
		}

	};

	public TileRegenerationCradle(BlockPos pos, BlockState state) {
		super(EternityBlocks.TILE_REGENERATION_CRADLE.get(), pos, state);
	}

	public Inventory getInventory() {
		return inventory;
	}

	public static int total() {
		// Build length in ticks, at 20 per second; 60 seconds gives 1200.
		return EternityConfig.synthezoids.buildSeconds * 20;
	}

	public boolean isBuilding() {
		return building;
	}

	public int getProgress() {
		return progress;
	}

	public EntitySynthezoid.Variant getVariant() {
		return building ? buildVariant : variant;
	}

	/** The stone set in while a build runs. */
	public ItemStack getBuildStone() {
		return buildStone;
	}

	@Override
	public Component m_5446_() {
		return Component.m_237115_("block.eternity.regeneration_cradle");
	}

	@Override
	@Nullable
	public AbstractContainerMenu m_7208_(int id, net.minecraft.world.entity.player.Inventory player, Player who) {
		return new ContainerRegenerationCradle(id, player, this);
	}

	/**
	 * Ignored while a build runs, so neither the variant nor a second build can change mid-build.
	 * Other ids do nothing.
	 */
	public void button(Player player, int id) {
		if (building)
			return;
		if (id >= 0 && id < EntitySynthezoid.Variant.values().length) {
			variant = EntitySynthezoid.Variant.byId(id);
			m_6596_();
			sync();
			return;
		}
		if (id == BUTTON_BUILD) {
			Component why = start();
			if (why != null)
				player.m_5661_(why.m_6881_().m_130940_(ChatFormatting.RED), true);
		}
	}

	/**
	 * Takes the inputs and starts a build, returning null in that case.
	 * Otherwise says what is missing.
	 */
	@Nullable
	private Component start() {
		// Checks run in order and return the first thing lacking; nothing is taken until all pass.
		// The stone is optional.
		ItemStack brain = inventory.m_8020_(SLOT_BRAIN);
		if (brain.m_41619_())
			return Component.m_237113_("It needs a mind: a Mind Chip, or a blank Vibranium Circuit.");
		int cost = EternityConfig.synthezoids.vibraniumCost;
		if (inventory.m_8020_(SLOT_VIBRANIUM).m_41613_() < cost)
			return Component.m_237113_("It needs " + cost + " vibranium ingots.");
		ItemStack material = inventory.m_8020_(SLOT_MATERIAL);
		if (!material.m_150930_(variant.material()) || material.m_41613_() < variant.materialCost)
			return Component.m_237113_(variant.title + " also takes " + variant.materialCost + " ").m_7220_(variant.material().m_41466_());
		if (!room())
			return Component.m_237113_("It needs open air above it.");

		// The brain and the stone are taken one each out of their slots and held until the build
		// finishes or the block breaks.
		buildBrain = brain.m_41620_(1);
		ItemStack stone = inventory.m_8020_(SLOT_STONE);
		buildStone = stone.m_41619_() ? ItemStack.f_41583_ : stone.m_41620_(1);
		inventory.m_8020_(SLOT_VIBRANIUM).m_41774_(cost);
		material.m_41774_(variant.materialCost);
		// The amounts actually taken are kept so a break mid-build refunds exactly those, whatever
		// the config says later.
		spentVibranium = cost;
		spentMaterial = variant.materialCost;
		buildVariant = variant;
		building = true;
		progress = 0;
		// Marks the inventory changed so the menu and the save see the consumed inputs.
		inventory.m_6596_();
		if (f_58857_ != null) {
			f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11736_, SoundSource.BLOCKS, 1.2F, 0.8F);
			f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11767_, SoundSource.BLOCKS, 1.0F, 1.0F);
		}
		sync();
		return null;
	}

	/** The two blocks above both halves of the cradle must have no collision shape. */
	private boolean room() {
		if (f_58857_ == null)
			return false;
		// The second half of the cradle is the block one step toward the facing.
		BlockPos head = f_58858_.m_121945_(m_58900_().m_61143_(BlockRegenerationCradle.f_54117_));
		for (BlockPos at : new BlockPos[] { f_58858_, head }) {
			for (int up = 1; up <= 2; up++) {
				// Four cells are checked: one and two blocks above each half.
				if (!f_58857_.m_8055_(at.m_6630_(up)).m_60812_(f_58857_, at.m_6630_(up)).m_83281_())
					return false;
			}
		}
		return true;
	}

	/** One timeline, six stages. Each stage covers its share of the build fraction, from and to. */
	public enum Stage {

		BOOT(0.00F, 0.05F),
		LATTICE(0.05F, 0.30F),
		MUSCLE(0.30F, 0.55F),
		SKIN(0.55F, 0.80F),
		MIND(0.80F, 0.95F),
		VENT(0.95F, 1.00F);

		public final float from;
		public final float to;

		Stage(float from, float to) {
			this.from = from;
			this.to = to;
		}

		/**
		 * Returns the first stage whose end lies past p, so a boundary belongs to the later stage:
		 * 0.30 is MUSCLE. A p of 1 or more gives VENT.
		 */
		public static Stage at(float p) {
			for (Stage s : values()) {
				if (p < s.to)
					return s;
			}
			return VENT;
		}

		/** 0..1 inside the stage. */
		public float local(float p) {
			// Example: in LATTICE (0.05 to 0.30), p = 0.175 gives 0.5.
			return Mth.m_14036_((p - from) / (to - from), 0.0F, 1.0F);
		}

	}

	void tick() {
		if (!building || f_58857_ == null)
			return;

		// Counted before use, so the first build tick has progress 1. The client counts too,
		// between resyncs.
		progress++;
		int total = total();
		// Clamped so the build fraction never passes 1
		float p = Math.min(1.0F, progress / (float) total);
		Stage stage = Stage.at(p);

		// The client only plays effects and returns; cues, spawn and saving happen on the server.
		if (f_58857_.f_46443_) {
			clientFx(stage, stage.local(p));
			return;
		}

		Vec3 mid = middle();
		// Stage of the previous tick, so a cue fires once per stage change. With 1200 ticks,
		// progress 60 gives p 0.05 (LATTICE) against 59 in BOOT. Progress 1 fires BOOT, which has
		// no earlier stage to change from.
		Stage was = Stage.at(Math.max(0.0F, (progress - 1) / (float) total));
		if (stage != was || progress == 1)
			cue(stage, mid);
		// A hum every 2 seconds until VENT, its pitch rising with p from 0.6 to 1.6.
		if (progress % 40 == 0 && stage != Stage.VENT)
			f_58857_.m_6263_(null, mid.f_82479_, mid.f_82480_, mid.f_82481_, SoundEvents.f_11737_, SoundSource.BLOCKS, 0.9F, 0.6F + p * 1.0F);
		if (progress % 100 == 0) // resync clients every five seconds
			sync();
		// finish clears building, so ticking stops after this.
		if (progress >= total)
			finish();
	}

	private void cue(Stage stage, Vec3 at) {
		switch (stage) {
			case BOOT -> {
				f_58857_.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11736_, SoundSource.BLOCKS, 1.2F, 0.7F);
				f_58857_.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11767_, SoundSource.BLOCKS, 1.0F, 0.8F);
			}
			case LATTICE, SKIN ->
				f_58857_.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11739_, SoundSource.BLOCKS, 1.0F, 1.5F);
			case MUSCLE -> {
				f_58857_.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11739_, SoundSource.BLOCKS, 1.0F, 0.9F);
				f_58857_.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_215753_, SoundSource.BLOCKS, 1.0F, 0.6F);
			}
			case MIND -> {
				f_58857_.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11822_, SoundSource.BLOCKS, 1.5F, 1.4F);
				f_58857_.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_276532_, SoundSource.BLOCKS, 1.5F, 0.6F);
			}
			case VENT -> {
				f_58857_.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11937_, SoundSource.BLOCKS, 1.5F, 0.4F);
				f_58857_.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11738_, SoundSource.BLOCKS, 1.0F, 1.6F);
			}
		}
	}

	/**
	 * Position of the gantry along model z (model units) at build fraction p.
	 */
	public static float gantry(float p) {
		// Travel from the foot at -5.5 to the muzzles at 16. Example: LATTICE at t = 0.5 gives e =
		// 0.5 and z = 5.25.
		Stage stage = Stage.at(p);
		float t = stage.local(p);
		float e = t * t * (3.0F - 2.0F * t); // smoothstep, fades in and out softly
		final float foot = -5.5F;
		final float muzzles = 16.0F;
		return switch (stage) {
			case BOOT -> foot;
			case LATTICE, SKIN -> Mth.m_14179_(e, foot, muzzles);
			case MUSCLE -> Mth.m_14179_(e, muzzles, foot);
			case MIND -> { // moves within the first quarter of the stage, then holds
				// Reaches 14.5 at t = 0.25 and holds there for the rest of MIND.
				float m = Math.min(1.0F, t * 4.0F);
				m = m * m * (3.0F - 2.0F * m);
				yield Mth.m_14179_(m, foot, muzzles - 1.5F);
			}
			case VENT -> Mth.m_14179_(e, muzzles - 1.5F, foot);
		};
	}

	/**
	 * A point in model units (sixteenths of a block) as a world point. Origin is the bottom centre
	 * of the block, +z along the facing, +x toward its clockwise side, -y up.
	 */
	public Vec3 local(double x, double y, double z) {
		// Model z = 16 is one block toward the facing, and y is negated so negative model y goes
		// up.
		Direction facing = m_58900_().m_61143_(BlockRegenerationCradle.f_54117_);
		Direction side = facing.m_122427_();
		return Vec3.m_82539_(f_58858_)
				.m_82520_(facing.m_122429_() * z / 16.0 + side.m_122429_() * x / 16.0, -y / 16.0, facing.m_122431_() * z / 16.0 + side.m_122431_() * x / 16.0);
	}

	/** Client side only. */
	private void clientFx(Stage stage, float t) {
		RandomSource rand = f_58857_.f_46441_;

		// Slowly rising particles over the whole bed
		if (stage != Stage.BOOT && stage != Stage.VENT && progress % 2 == 0) {
			Vec3 at = local((rand.m_188500_() - 0.5) * 10.0, -7.0 - rand.m_188500_() * 4.0, -5.0 + rand.m_188500_() * 26.0);
			f_58857_.m_7106_(ParticleTypes.f_175827_, at.f_82479_, at.f_82480_, at.f_82481_, 0.0, 0.006, 0.0);
		}

		// Sparks that follow the gantry
		if (stage == Stage.LATTICE || stage == Stage.MUSCLE || stage == Stage.SKIN) {
			if (rand.m_188503_(4) == 0) {
				Vec3 at = local((rand.m_188500_() - 0.5) * 8.0, -10.5, gantry(progress / (float) total()));
				f_58857_.m_7106_(ParticleTypes.f_175830_, at.f_82479_, at.f_82480_, at.f_82481_, (rand.m_188500_() - 0.5) * 0.1, 0.04, (rand.m_188500_() - 0.5) * 0.1);
			}
		}

		// Mind stage: sparks rising at the head end
		if (stage == Stage.MIND && t > 0.1F && rand.m_188503_(3) == 0) {
			Vec3 at = local((rand.m_188500_() - 0.5) * 3.0, -11.0, 16.0 + rand.m_188500_() * 4.0);
			f_58857_.m_7106_(ParticleTypes.f_175830_, at.f_82479_, at.f_82480_, at.f_82481_, 0.0, 0.03, 0.0);
		}

		// Vent: particles blown out to both sides, plus some rising over the bed
		if (stage == Stage.VENT) {
			for (int i = 0; i < 6; i++) {
				double side = rand.m_188499_() ? 1.0 : -1.0;
				double z = -7.0 + rand.m_188500_() * 30.0;
				Vec3 at = local(side * 8.5, -13.0, z);
				// Difference of two points one model unit apart along x: a step of 1/16 block
				// outward, scaled to 0.05625 below.
				Vec3 out = local(side * 8.5 + side, -13.0, z).m_82546_(at); // outward direction
				f_58857_.m_7106_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_, at.f_82481_, out.f_82479_ * 0.9, -0.02 - rand.m_188500_() * 0.02, out.f_82481_ * 0.9);
			}
			for (int i = 0; i < 3; i++) {
				Vec3 at = local((rand.m_188500_() - 0.5) * 10.0, -8.0, -5.0 + rand.m_188500_() * 26.0);
				f_58857_.m_7106_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_, at.f_82481_, 0.0, 0.03 + rand.m_188500_() * 0.03, 0.0);
			}
		}

	}

	/** Spawn point: half a block toward the facing from the bottom centre, 0.6875 up. */
	public Vec3 middle() {
		// 0.6875 is 11/16 of a block.
		Direction facing = m_58900_().m_61143_(BlockRegenerationCradle.f_54117_);
		return Vec3.m_82539_(f_58858_).m_82520_(facing.m_122429_() * 0.5, 0.6875, facing.m_122431_() * 0.5);
	}

	/**
	 * Spawns the finished synthezoid, turned opposite to the cradle's facing, and resets the build.
	 */
	private void finish() {
		// Runs only on the server, since client ticks return earlier; the ServerLevel cast depends
		// on that.
		Vec3 at = middle();
		Direction facing = m_58900_().m_61143_(BlockRegenerationCradle.f_54117_);

		EntitySynthezoid synth = EntitySynthezoid.build(f_58857_, buildVariant, buildBrain, buildStone);

		// The entity faces away from the cradle's facing.
		float yaw = facing.m_122424_().m_122435_();
		synth.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
		synth.m_5616_(yaw);
		synth.f_20883_ = yaw;
		f_58857_.m_7967_(synth);

		// Outcome, with sound and particles
		ServerLevel server = (ServerLevel) f_58857_;
		server.m_8767_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 80, 0.7, 0.1, 1.2, 0.04);
		server.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, 30, 0.4, 0.4, 0.9, 0.05);
		f_58857_.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11937_, SoundSource.BLOCKS, 2.0F, 0.4F);
		f_58857_.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11739_, SoundSource.BLOCKS, 1.5F, 0.8F);
		// Every player within 16 blocks of the block's box gets the message on the action bar.
		for (Player near : f_58857_.m_45976_(Player.class, new AABB(f_58858_).m_82400_(16.0)))
			near.m_5661_(Component.m_237113_(buildVariant.title + " is complete.").m_130940_(ChatFormatting.AQUA), true);

		// Cleared after the spawn so a later break refunds nothing that went into the entity.
		building = false;
		progress = 0;
		buildBrain = ItemStack.f_41583_;
		buildStone = ItemStack.f_41583_;
		spentVibranium = 0;
		spentMaterial = 0;
		m_6596_();
		sync();
	}

	/**
	 * Everything the cradle holds: the four inputs and, while a build runs, what it has
	 * already taken for it.
	 */
	public SimpleContainer contentsOnBreak() {
		// Slots 0 to 3 copy the inputs; 4 to 7 hold the taken brain, stone, vibranium and
		// material, filled only while building. Vibranium is left out if its item is not
		// registered.
		SimpleContainer out = new SimpleContainer(4 + 4);
		for (int i = 0; i < SLOTS; i++)
			out.m_6836_(i, inventory.m_8020_(i).m_41777_());
		if (building) {
			out.m_6836_(4, buildBrain.m_41777_());
			out.m_6836_(5, buildStone.m_41777_());
			Item vibranium = ForgeRegistries.ITEMS.getValue(VIBRANIUM);
			if (vibranium != null)
				out.m_6836_(6, new ItemStack(vibranium, spentVibranium));
			out.m_6836_(7, new ItemStack(buildVariant.material(), spentMaterial));
		}
		return out;
	}

	private void sync() {
		// On the server a block update with flag 3 makes clients receive the update tag below.
		m_6596_();
		if (f_58857_ != null && !f_58857_.f_46443_)
			f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
	}

	@Override
	protected void m_183515_(CompoundTag tag) {
		super.m_183515_(tag);
		// The inventory, the brain and the spent counts are kept only in the full save; clients
		// get saveState alone.
		ListTag items = new ListTag();
		for (int i = 0; i < SLOTS; i++) {
			ItemStack stack = inventory.m_8020_(i);
			if (!stack.m_41619_()) {
				CompoundTag item = stack.m_41739_(new CompoundTag());
				item.m_128344_("Slot", (byte) i);
				items.add(item);
			}
		}
		tag.m_128365_("Items", items);
		saveState(tag);
		tag.m_128365_("BuildBrain", buildBrain.m_41739_(new CompoundTag()));
		tag.m_128405_("SpentVibranium", spentVibranium);
		tag.m_128405_("SpentMaterial", spentMaterial);
	}

	private void saveState(CompoundTag tag) {
		tag.m_128359_("Variant", variant.name());
		tag.m_128359_("BuildVariant", buildVariant.name());
		tag.m_128379_("Building", building);
		tag.m_128405_("Progress", progress);
		tag.m_128365_("BuildStone", buildStone.m_41739_(new CompoundTag()));
	}

	@Override
	public void m_142466_(CompoundTag tag) {
		super.m_142466_(tag);
		// An update tag has no Items or BuildBrain, so loading one on the client keeps its
		// inventory and spent counts.
		if (tag.m_128441_("Items")) {
			ListTag items = tag.m_128437_("Items", 10);
			if (!items.isEmpty() && !items.m_128728_(0).m_128441_("Slot")) {
				inventory.m_7797_(items);
			} else {
				// Cleared first, as m_7797_ does, so slots the save leaves out come back empty.
				inventory.m_6211_();
				for (int i = 0; i < items.size(); i++) {
					CompoundTag item = items.m_128728_(i);
					int slot = item.m_128445_("Slot") & 255;
					if (slot < SLOTS)
						inventory.m_6836_(slot, ItemStack.m_41712_(item));
				}
			}
		}
		// A name that is absent or no longer an enum constant falls back to VISION through
		// variant().
		variant = variant(tag.m_128461_("Variant"));
		buildVariant = variant(tag.m_128461_("BuildVariant"));
		building = tag.m_128471_("Building");
		progress = tag.m_128451_("Progress");
		buildStone = ItemStack.m_41712_(tag.m_128469_("BuildStone"));
		if (tag.m_128441_("BuildBrain")) {
			buildBrain = ItemStack.m_41712_(tag.m_128469_("BuildBrain"));
			spentVibranium = tag.m_128451_("SpentVibranium");
			spentMaterial = tag.m_128451_("SpentMaterial");
		}
	}

	/** Anything unknown falls back to VISION. */
	private static EntitySynthezoid.Variant variant(String name) {
		try {
			return EntitySynthezoid.Variant.valueOf(name);
		} catch (IllegalArgumentException e) {
			return EntitySynthezoid.Variant.VISION;
		}
	}

	// Clients get the variants, the build state and the stone, not the inventory

	@Override
	public CompoundTag m_5995_() {
		CompoundTag tag = new CompoundTag();
		saveState(tag);
		return tag;
	}

	@Override
	public Packet<ClientGamePacketListener> m_58483_() {
		return ClientboundBlockEntityDataPacket.m_195640_(this);
	}

	/** Widened so the whole machine stays rendered. */
	@Override
	public AABB getRenderBoundingBox() {
		// Grown by 1.5 blocks sideways and 3 vertically.
		return new AABB(f_58858_).m_82377_(1.5, 3.0, 1.5);
	}

}
