package com.veldeno.eternity.entity;

import com.veldeno.eternity.soul.SoulData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.threetag.palladium.entity.PalladiumPlayerExtension;

/**
 * The synth's power system: an internal reserve and four removable energy cells, metered by a server-side
 * ledger per player.
 *
 * <p>The ledger mirrors the reserve and cells held in the soul tag. It is written back to the tag about once a
 * second and whenever a cell is installed or ejected, and is re-read whenever the soul's snapshot changes.</p>
 */
public final class SynthEnergy {

	/** How many cells a body carries. */
	public static final int CELLS = 4;

	/** The body's internal reserve, refilled from the cells and spent after them. */
	public static final long RESERVE = 60_000L;

	/** RF per tick the body always pays. */
	public static final int UPKEEP = 8;

	public static final int FLIGHT = 36;

	/** Extra per tick while flying and sprinting or propelling. */
	public static final int BOOST = 30;

	/** Extra per tick while sprinting on foot. */
	public static final int SPRINT = 6;

	/** Per tick while a projection is alive. */
	public static final int PROJECTION = 2;

	public static final int MELEE = 250;
	public static final int BEAM_START = 1200;

	public static final int BEAM = 110;

	public static final int SHIFT = 400;

	/** Per tick while phased. */
	public static final int PHASE = 22;

	/** Per tick while densified. */
	public static final int DENSE = 14;

	/** How much the reserve takes from the cells each tick at most. */
	private static final int REFILL = 400;

	/** Charge given to each installed cell every tick while stone is carried. */
	private static final int STONE_CHARGE = 500;

	/** Ticks of grace from the first failure to shutdown. */
	public static final int GRACE = 200;

	/** Entity tag carried while the body is without power. */
	public static final String OFFLINE_TAG = "eternity.synth_offline";

	/** Soul tag keys for the reserve and the installed cells. */
	public static final String RESERVE_KEY = "Reserve";
	public static final String CELLS_KEY = "Cells";

	/** Warning fractions, checked in order, each fired once per descent. */
	private static final float[] WARNINGS = {0.20F, 0.05F};

	/**
	 * One ledger per player UUID. Entries are removed by forget and spill.
	 */
	private static final Map<UUID, Core> CORES = new HashMap<>();

	/** Per-body meter state, remade whenever the soul's snapshot is a new object. */
	private static final class Core {

		/** The exact snapshot the cells were read from. */
		final CompoundTag look;

		/**
		 * reserve stays within 0 to RESERVE. spent gathers this tick's drains and is cleared every
		 * tick. failing counts unpowered ticks. warned is how many warnings have fired.
		 */
		long reserve;
		final ItemStack[] cells = new ItemStack[CELLS];
		long spent;
		float rate;
		int failing;
		int warned;

		// What the cockpit last received, so unchanged values are not resent.
		long sentStored = -1L;
		int sentFailing = -1;

		Core(CompoundTag look) {

			this.look = look;
			// A missing key means a full reserve; a stored value is clamped to 0 to RESERVE.
			long reserve = look.m_128441_(RESERVE_KEY) ? look.m_128454_(RESERVE_KEY) : RESERVE;
			this.reserve = Math.max(0L, Math.min(RESERVE, reserve));
			// Bays not named in the list stay empty. Slots outside 0 to 3 are dropped.
			Arrays.fill(this.cells, ItemStack.f_41583_);

			// 10: list of compound tags
			ListTag list = look.m_128437_(CELLS_KEY, 10);

			for (int i = 0; i < list.size(); i++) {

				CompoundTag t = list.m_128728_(i);
				int slot = t.m_128445_("Slot");
				if (slot >= 0 && slot < CELLS) cells[slot] = ItemStack.m_41712_(t);
			}
		}

		/** Writes the reserve and cells back into the soul tag. */
		void save() {

			// Writes into the same snapshot object, so the identity check in core() keeps
			// matching.
			look.m_128356_(RESERVE_KEY, reserve);
			ListTag list = new ListTag();
			for (int i = 0; i < CELLS; i++) {

				// Empty bays are left out. Each entry keeps its bay in a byte "Slot".
				if (cells[i].m_41619_()) continue;
				CompoundTag t = cells[i].m_41739_(new CompoundTag());
				t.m_128344_("Slot", (byte) i);
				list.add(t);
			}

			look.m_128365_(CELLS_KEY, list);
			SoulData.get().m_77762_();
		}
	}

	private SynthEnergy() {}

	@Nullable
	private static Core core(ServerPlayer player) {

		SoulData.Soul soul = SoulData.get().peek(player.m_20148_());
		if (soul == null) return null;

		Core core = CORES.get(player.m_20148_());

		// Re-read whenever the soul's snapshot object has changed.
		if (core == null || core.look != soul.look) {

			core = new Core(soul.look);
			CORES.put(player.m_20148_(), core);
		}

		return core;
	}

	@Nullable
	private static IEnergyStorage storage(ItemStack stack) {

		return stack.m_41619_() ? null : stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
	}

	/** Whether a stack is a cell worth installing. */
	public static boolean isCell(ItemStack stack) {

		IEnergyStorage storage = storage(stack);
		return storage != null && storage.getMaxEnergyStored() > 0 && storage.canExtract();
	}

	/** Whether carried stone is powering the body, which then pays nothing. */
	public static boolean limitless(ServerPlayer player) {

		return !SynthPlayer.stoneStack(player).m_41619_();
	}

	/** Creative and spectator players pay nothing. */
	private static boolean exempt(ServerPlayer player) {

		return player.m_7500_() || player.m_5833_();
	}

	private static long inCells(Core core) {

		long total = 0L;

		for (ItemStack cell : core.cells) {

			IEnergyStorage storage = storage(cell);
			if (storage != null) total += storage.getEnergyStored();
		}

		return total;
	}

	private static long cellCapacity(Core core) {

		long total = 0L;

		for (ItemStack cell : core.cells) {

			IEnergyStorage storage = storage(cell);
			if (storage != null) total += storage.getMaxEnergyStored();
		}

		return total;
	}

	/** Whether an upfront-costed ability may fire. No cells and no reserve means no, except where exempt. */
	public static boolean afford(ServerPlayer player, long amount) {

		if (exempt(player) || limitless(player)) return true;

		Core core = core(player);
		return core != null && core.reserve + inCells(core) >= amount;
	}

	/**
	 * The cells empty first, the body's own reserve second. Returns whether the whole amount was paid.
	 */
	public static boolean drain(ServerPlayer player, long amount) {

		Core core = core(player);
		if (core == null) return false;

		// Recorded before the exempt check, so the rate readout shows demand even when nothing is
		// charged.
		core.spent += amount;

		if (exempt(player) || limitless(player)) return true;

		long left = amount;

		// Bounded: a cell that keeps handing out small amounts must not loop forever.
		for (ItemStack cell : core.cells) {

			IEnergyStorage storage = storage(cell);

			// At most 8 extractions per cell, because a cell may hand out less than asked each
			// call.
			for (int tries = 0; storage != null && left > 0 && tries < 8; tries++) {

				int got = storage.extractEnergy((int) Math.min(Integer.MAX_VALUE, left), false);
				if (got <= 0) break;
				left -= got;
			}
		}

		long fromReserve = Math.min(left, core.reserve);
		core.reserve -= fromReserve;
		left -= fromReserve;

		// A partial payment is still taken from the cells and reserve; false only reports the
		// shortfall.
		return left <= 0;
	}

	/** Fills the internal reserve first, then the cells, returning the share of capacity now held. */
	public static float charge(ServerPlayer player, long amount) {

		Core core = core(player);
		// With no soul, charging reports full.
		if (core == null) return 1F;

		long into = Math.min(RESERVE - core.reserve, amount);
		core.reserve += into;
		amount -= into;

		for (ItemStack cell : core.cells) {

			IEnergyStorage storage = storage(cell);
			// Any amount beyond what the reserve and cells accept is discarded.
			if (storage != null && storage.canReceive() && amount > 0) amount -= storage.receiveEnergy((int) Math.min(Integer.MAX_VALUE, amount), false);
		}

		long capacity = RESERVE + cellCapacity(core);
		return capacity <= 0 ? 1F : Math.min(1F, (float) (core.reserve + inCells(core)) / capacity);
	}

	/**
	 * Per-tick upkeep, reserve refill, failure handling, warnings and cockpit sync.
	 */
	public static void tick(ServerPlayer player) {

		Core core = core(player);
		if (core == null) return;

		boolean stone = limitless(player);

		// Flying while sprinting costs 8 + 36 + 30 = 74 per tick, and phasing adds 22 for 96.
		// Phasing and densifying never stack.
		long cost = UPKEEP;

		if (flying(player)) {

			cost += FLIGHT;
			if (player.m_20142_() || boosting(player)) cost += BOOST;
		}
		else if (player.m_20142_()) cost += SPRINT;

		SoulData.Soul soul = SoulData.get().peek(player.m_20148_());
		if (soul != null && soul.look.m_128471_("Projecting")) cost += PROJECTION;
		if (soul != null && soul.look.m_128471_("Phasing")) cost += PHASE;
		else if (soul != null && soul.look.m_128471_("Dense")) cost += DENSE;

		// The result is ignored: a shortfall shows up below as nothing stored.
		drain(player, cost);

		// Stone keeps the reserve full and tops up the cells.
		if (stone) {

			// Stone already made the drain free; here it also pins the reserve full.
			core.reserve = RESERVE;

			for (ItemStack cell : core.cells) {

				IEnergyStorage storage = storage(cell);
				if (storage != null && storage.canReceive()) storage.receiveEnergy(STONE_CHARGE, false);
			}
		}

		// Otherwise the reserve refills from the cells.
		else if (core.reserve < RESERVE) {

			// At most 400 per tick. A reserve at 59,800 asks the cells for only 200.
			long want = Math.min(REFILL, RESERVE - core.reserve);

			for (ItemStack cell : core.cells) {

				IEnergyStorage storage = storage(cell);
				if (storage == null || want <= 0) continue;

				int got = storage.extractEnergy((int) want, false);
				want -= got;
				core.reserve += got;
			}
		}

		// Moving average giving this tick's spending 8% weight. A steady 74 RF per tick converges
		// to a rate of 74.
		core.rate = core.rate * 0.92F + core.spent * 0.08F;
		core.spent = 0L;

		long stored = core.reserve + inCells(core);
		long capacity = RESERVE + cellCapacity(core);
		boolean pristine = stone || exempt(player);

		// Any stored power at all counts as powered. Stone or exemption keeps the body powered
		// even when empty.
		failing(player, core, pristine || stored > 0);
		// The capacity is never below RESERVE, so this division is never by zero.
		warnings(player, core, pristine ? 1F : (float) stored / capacity);

		if (player.f_19797_ % 20 == 0) core.save();

		// Sync on a noticeable change in stored power, on a countdown step, or at least every two seconds.
		if (Math.abs(stored - core.sentStored) > capacity / 400L || core.failing != core.sentFailing && core.failing % 20 == 0 || player.f_19797_ % 40 == 0) SynthPlayer.sync(player, false);
	}

	// Airborne and Palladium reports a flight type; falls back to vanilla flight when Palladium is unavailable.
	static boolean flying(ServerPlayer player) {

		// Never flying on the ground, when riding or in water.
		if (player.m_20096_() || player.m_20159_() || player.m_20069_()) return false;

		try {

			return ((PalladiumPlayerExtension) player).palladium$getFlightHandler().getFlightType().isNotNull();
		}
		catch (RuntimeException | LinkageError ignored) {

			// Reached when the cast or the flight handler lookup throws, e.g. without Palladium.
			return player.m_150110_().f_35935_;
		}
	}

	private static boolean boosting(ServerPlayer player) {

		try {

			return ((PalladiumPlayerExtension) player).palladium$getFlightHandler().isPropelling();
		}
		catch (RuntimeException | LinkageError ignored) {

			return false;
		}
	}

	/** A grace period and a warning before anything lethal, so running dry is something you can see coming. */
	private static void failing(ServerPlayer player, Core core, boolean powered) {

		if (powered) {

			if (core.failing > 0) {

				core.failing = 0;
				// Powered ticks always clear the tag, whether or not a countdown was running.
				player.m_20137_(OFFLINE_TAG);
				player.m_5661_(Component.m_237113_("Power restored").m_130940_(ChatFormatting.AQUA), true);
				sound(player, SoundEvents.f_11736_, 1F, 1.4F);
			}

			player.m_20137_(OFFLINE_TAG);
			return;
		}

		// Unpowered: short-lived debuffs are renewed every tick, so they lapse soon after power returns.
		if (core.failing == 0) sound(player, SoundEvents.f_11738_, 1.2F, 0.6F);

		core.failing++;

		player.m_20049_(OFFLINE_TAG);
		// These 30-tick effects are renewed while unpowered, so they lapse within 30 ticks of
		// power returning.
		player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 3, false, false, true));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 30, 2, false, false, true));
		player.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 30, 2, false, false, true));

		int left = GRACE - core.failing;

		// Fires on failing ticks 1, 21, 41 and so on. At tick 1 left is 199, shown as (199+19)/20
		// = 10s. At tick 181 left is 19, shown as 1s.
		if (core.failing % 20 == 1) {

			player.m_5661_(Component.m_237113_("POWER FAILURE: shutdown in " + (left + 19) / 20 + "s").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD), true);
			// The pitch rises from 0.5 toward 1.0 as the countdown runs out.
			sound(player, SoundEvents.f_12209_.m_203334_(), 1F, 0.5F + 0.5F * core.failing / GRACE);
		}

		// Reached on the 200th unpowered tick. The counter is reset before the lethal damage, so
		// the next body starts without a countdown.
		if (left <= 0) {

			core.failing = 0;
			player.m_20137_(OFFLINE_TAG);
			player.m_6469_(EternityDamage.synthPower(player), Float.MAX_VALUE);
		}
	}

	private static void warnings(ServerPlayer player, Core core, float share) {

		// The highest threshold crossed wins: a share of 0.04 gives level 2.
		int level = 0;

		for (int i = 0; i < WARNINGS.length; i++) {

			if (share <= WARNINGS[i]) level = i + 1;
		}

		// Alarms go up one level at a time as the level rises. They re-arm only once the share is
		// 3% above the last fired threshold.
		if (level > core.warned) {

			String text = level == 1 ? "Power low: 20%" : "Power critical: 5%";
			player.m_5661_(Component.m_237113_(text).m_130940_(level == 1 ? ChatFormatting.GOLD : ChatFormatting.RED), true);
			sound(player, SoundEvents.f_12216_.m_203334_(), 1F, level == 1 ? 0.8F : 0.6F);
			core.warned = level;
		}
		else if (level < core.warned && share > WARNINGS[core.warned - 1] + 0.03F) {

			// Re-arm only past a margin, so hovering on a threshold does not repeat the alarm.
			core.warned = level;
		}
	}

	/** Installs one cell from the given inventory slot into the first free bay. */
	public static void install(ServerPlayer player, int slot) {

		Core core = core(player);
		// Accepts slots 0 to 35 and slot 40 only.
		if (core == null || slot < 0 || slot >= 36 && slot != 40) return;

		ItemStack stack = player.m_150109_().m_8020_(slot);
		if (!isCell(stack)) return;

		for (int i = 0; i < CELLS; i++) {

			if (core.cells[i].m_41619_()) {

				// Takes one item off the inventory stack, shrinking it in place.
				core.cells[i] = stack.m_41620_(1);
				player.m_150109_().m_6596_();
				core.save();
				sound(player, SoundEvents.f_11679_, 1F, 1.3F);
				sound(player, SoundEvents.f_11739_, 0.6F, 1.8F);
				return;
			}
		}

		player.m_5661_(Component.m_237113_("Every cell bay is full").m_130940_(ChatFormatting.RED), true);
	}

	/** Pulls a bay back out into the inventory, dropping the cell if there is no room. */
	public static void eject(ServerPlayer player, int bay) {

		Core core = core(player);
		if (core == null || bay < 0 || bay >= CELLS || core.cells[bay].m_41619_()) return;

		ItemStack cell = core.cells[bay];
		core.cells[bay] = ItemStack.f_41583_;

		if (!player.m_150109_().m_36054_(cell)) player.m_36176_(cell, false);

		core.save();
		sound(player, SoundEvents.f_11677_, 1F, 0.8F);
	}

	/**
	 * The cockpit's numbers, and a copy of the cells. Also records what was sent, so unchanged values are not
	 * resent.
	 */
	static long[] readout(ServerPlayer player, ItemStack[] cellsOut) {

		Core core = core(player);

		if (core == null) {

			Arrays.fill(cellsOut, ItemStack.f_41583_);
			// Layout: stored, capacity, reserve, rate, failing seconds-ticks. With no soul: full,
			// with no rate and no countdown.
			return new long[] {RESERVE, RESERVE, RESERVE, 0, 0};
		}

		// Copies, so the receiver cannot change the installed cells.
		for (int i = 0; i < CELLS; i++) cellsOut[i] = core.cells[i].m_41777_();

		long stored = core.reserve + inCells(core);
		core.sentStored = stored;
		core.sentFailing = core.failing;
		return new long[] {stored, RESERVE + cellCapacity(core), core.reserve, Math.round(core.rate), core.failing};
	}

	/** Leaving the world must not lose the reserve. */
	public static void forget(ServerPlayer player) {

		Core core = CORES.remove(player.m_20148_());
		if (core != null) core.save();
		player.m_20137_(OFFLINE_TAG);
	}

	/**
	 * Drops the installed cells at the given position and removes them from the soul.
	 */
	public static void spill(ServerPlayer player, SoulData.Soul soul, ServerLevel level, Vec3 at) {

		Core core = CORES.remove(player.m_20148_());
		// Saves only when the ledger still belongs to this soul's snapshot, so a stale ledger
		// cannot overwrite newer cell data before the cells are read back below.
		if (core != null && core.look == soul.look) core.save();

		// Read after the save above, so bay changes not yet saved are included.
		ListTag list = soul.look.m_128437_(CELLS_KEY, 10);

		for (int i = 0; i < list.size(); i++) {

			ItemStack cell = ItemStack.m_41712_(list.m_128728_(i));

			if (!cell.m_41619_()) {

				ItemEntity item = new ItemEntity(level, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, cell);
				item.m_32060_();
				level.m_7967_(item);
			}
		}

		soul.look.m_128473_(CELLS_KEY);
		player.m_20137_(OFFLINE_TAG);
	}

	private static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {

		// One block up from the feet. A null source player means the player hears it too.
		player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), sound, SoundSource.PLAYERS, volume, pitch);
	}
}
