package com.veldeno.eternity.world;

import com.veldeno.eternity.Eternity;
import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.compat.RelicScanner;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.entity.EntityAstralRegulator;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.item.ItemRelicTracker;
import com.veldeno.eternity.lib.heroes.entities.EntityTesseract;
import com.veldeno.eternity.lib.heroes.items.HEItems;
import com.veldeno.eternity.lib.lucraft.infinity.EntityItemIndestructible;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgRelicTarget;
import com.veldeno.eternity.story.StoryDirector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Finds relics in loaded entities and block entities, records their sightings in the {@link RelicLedger}, and points every
 * held Relic Tracker at the nearest one. Relics last seen in chunks that are no longer loaded are still pointed at from
 * their last known position.
 */
public final class RelicTracker
{
	public static final RelicTracker INSTANCE = new RelicTracker();

	private static final int SCAN_INTERVAL = 60;
	private static final int POINT_INTERVAL = 10;
	private static final int CLAIM_INTERVAL = 10;

	private static final class Candidate
	{
		final String item;
		final ResourceKey<Level> dimension;
		final double x, y, z;
		/** The player carrying it, or null: the Tracker never points a player at a relic in their own inventory. */
		@Nullable
		final UUID holder;
		final String holderName;

		Candidate(String item, ResourceKey<Level> dimension, double x, double y, double z, @Nullable Player holder)
		{
			this.item = item;
			this.dimension = dimension;
			this.x = x;
			this.y = y;
			this.z = z;
			this.holder = holder == null ? null : holder.m_20148_();
			this.holderName = holder == null ? "" : holder.m_7755_().getString();
		}
	}

	private final List<Candidate> candidates = new ArrayList<>();
	/**
	 * A null value means an empty target was sent. An absent key means nothing has been sent to
	 * that player yet.
	 */
	private final Map<UUID, Candidate> lastSent = new HashMap<>();
	private int ticks;
	private boolean soulSeen;
	private boolean powerSeen;

	private RelicTracker() {}

	/** Clears the in-memory tracking state. */
	public void reset()
	{
		// Only the in-memory state is reset; the ledger is left alone.
		candidates.clear();
		lastSent.clear();
		ticks = 0;
		soulSeen = false;
		powerSeen = false;
	}

	@SubscribeEvent
	public void onServerTick(TickEvent.ServerTickEvent event)
	{
		if (event.phase != TickEvent.Phase.END)
		{
			return;
		}
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null || ServerLifecycleHooks.getCurrentServer().m_129783_() == null || server.m_6846_().m_11309_() == 0)
		{
			return;
		}
		ticks++;
		if (ticks % CLAIM_INTERVAL == 0)
		{
			claim(server);
		}
		// Scans fall on ticks 1, 61, 121 and so on. These are never multiples of 10, so a scan
		// never shares a tick with claim or point.
		if (ticks % SCAN_INTERVAL == 1)
		{
			rescan();
		}
		if (ticks % POINT_INTERVAL == 0)
		{
			point(server);
		}
	}

	/** Claims every unclaimed relic carried by an online player for that player. */
	private void claim(MinecraftServer server)
	{
		for (ServerPlayer player : server.m_6846_().m_11314_())
		{
			boolean changed = false;
			for (ItemStack stack : player.m_150109_().f_35974_)
			{
				changed |= claim(stack, player);
			}
			for (ItemStack stack : player.m_150109_().f_35975_)
			{
				changed |= claim(stack, player);
			}
			for (ItemStack stack : player.m_150109_().f_35976_)
			{
				changed |= claim(stack, player);
			}
			if (changed)
			{
				player.f_36095_.m_38946_();
			}
		}
	}

	private static boolean claim(ItemStack stack, Player player)
	{
		Relics.Kind kind = Relics.kind(stack);
		// A kind that is already claimed is never claimed again here.
		return kind != null && !Relics.isClaimed(kind) && Relics.claim(stack, player);
	}

	/**
	 * Unmarked Tesseracts spawned by the village generation are marked as village copies, or removed once the real one is
	 * claimed. An unmarked Space Stone that appears next to a marked Tesseract that is breaking open takes over its mark.
	 */
	@SubscribeEvent
	public void onEntityJoin(EntityJoinLevelEvent event)
	{
		// Only indestructible item entities on the server side are handled.
		if (event.getLevel().f_46443_ || !(event.getEntity() instanceof EntityItemIndestructible) || ServerLifecycleHooks.getCurrentServer().m_129783_() == null)
		{
			return;
		}
		EntityItemIndestructible entity = (EntityItemIndestructible) event.getEntity();
		ItemStack stack = entity.getItem();
		if (HEItems.TESSERACT.is(stack.m_41720_()) && Relics.mark(stack) == null)
		{
			boolean claimed = Relics.isClaimed(Relics.Kind.TESSERACT);
			// Detects generation by the package of a caller on the stack. This only works while
			// the generator stays under com.veldeno.eternity.lib.heroes.worldgen.
			if (fromNorseVillage())
			{
				if (claimed || StoryDirector.INSTANCE.suppressesVillageTesseracts())
				{
					entity.m_146870_();
					return;
				}
				// Marked so that it can be removed once the real Tesseract has been claimed.
				ItemStack copy = stack.m_41777_();
				Relics.markVillageCopy(copy);
				entity.setItem(copy);
				return;
			}
			// Outside generation, an unmarked Tesseract is removed only when it is a village copy
			// and the real one is claimed. Otherwise it is left unmarked.
			if (claimed && Relics.isVillageCopy(stack))
			{
				entity.m_146870_();
			}
			return;
		}
		if (!HEItems.SPACE_STONE.is(stack.m_41720_()) || Relics.mark(stack) != null)
		{
			return;
		}
		// Searches 2 blocks out around the Stone. The first Tesseract with a mark and a break
		// timer of at least 98 hands that mark to the Stone.
		AABB box = entity.m_20191_().m_82400_(2.0);
		for (EntityTesseract tesseract : entity.m_9236_().m_45976_(EntityTesseract.class, box))
		{
			UUID mark = Relics.mark(tesseract.getItem());
			if (tesseract.getBreakTimer() < 98 || mark == null)
			{
				continue;
			}
			ItemStack copy = stack.m_41777_();
			Relics.stamp(copy, mark);
			entity.setItem(copy);
			// opened() is called only when the stamped copy counts as the true Stone.
			if (Relics.isTrue(copy))
			{
				Relics.opened();
			}
			Eternity.LOG.info("The Tesseract has been broken open; the Space Stone inside it is free.");
			return;
		}
	}

	/** Whether the current call comes from the village world generation. */
	private static boolean fromNorseVillage()
	{
		for (StackTraceElement frame : Thread.currentThread().getStackTrace())
		{
			if (frame.getClassName().startsWith("com.veldeno.eternity.lib.heroes.worldgen"))
			{
				return true;
			}
		}
		return false;
	}

	private void rescan()
	{
		List<Candidate> found = new ArrayList<>();
		// Read once per scan, so a claim made during this scan only takes effect in the next one.
		boolean tesseractClaimed = Relics.isClaimed(Relics.Kind.TESSERACT);
		for (ServerLevel world : ServerLifecycleHooks.getCurrentServer().m_129785_())
		{
			ResourceKey<Level> dim = world.m_46472_();
			// A snapshot, since keep() may remove entities while iterating.
			for (Entity entity : new ArrayList<>(LoadedEntities.of(world)))
			{
				// A failure on one entity or block entity skips only that one, and the scan goes
				// on.
				try
				{
				keep(entity, tesseractClaimed);
				scanEntity(entity, dim, found);
				}
				catch (RuntimeException ignored)
				{
				}
			}
			for (BlockEntity tile : LoadedChunks.blockEntities(world))
			{
				try
				{
				scanTile(tile, dim, found);
				}
				catch (RuntimeException ignored)
				{
				}
			}
		}

		RelicLedger ledger = RelicLedger.get();
		Set<String> seen = new HashSet<>();
		for (Candidate c : found)
		{
			seen.add(c.item);
			// Every relic found overwrites its sighting. holderName is empty when no player
			// carries it.
			ledger.lastSeen.put(c.item, new RelicLedger.Sighting(c.dimension, c.x, c.y, c.z, c.holderName));
		}
		// Entries are never removed here, so a relic out of sight keeps its old sighting.
		if (!found.isEmpty())
		{
			ledger.m_77762_();
		}

		// Relics not seen now but last seen in a chunk that is not loaded are still pointed at from their last position.
		candidates.clear();
		candidates.addAll(found);
		for (Map.Entry<String, RelicLedger.Sighting> entry : ledger.lastSeen.entrySet())
		{
			RelicLedger.Sighting s = entry.getValue();
			// A relic that was not found, yet whose last position is loaded, is not a target: it
			// would have been found if it were still there.
			if (!seen.contains(entry.getKey()) && !isLoaded(s.dimension, s.x, s.y, s.z))
			{
				candidates.add(new Candidate(entry.getKey(), s.dimension, s.x, s.y, s.z, null));
			}
		}
		// These run after candidates is rebuilt, so soulSeen and powerSeen also count sightings in
		// unloaded chunks.
		addInBetweener();
		addChampion();
	}

	/**
	 * Keeps indestructible relic items out of the void by holding them at y = 0, and removes unmarked village Tesseracts once
	 * the real one has been claimed.
	 */
	private static void keep(Entity entity, boolean tesseractClaimed)
	{
		if (!(entity instanceof EntityItemIndestructible) || entity.m_213877_())
		{
			return;
		}
		// Below y 0 the item is stopped and moved to y 0, keeping its x and z.
		if (entity.m_20186_() < 0.0)
		{
			entity.m_20242_(true);
			entity.m_20256_(Vec3.f_82478_);
			entity.m_6021_(entity.m_20185_(), 0.0, entity.m_20189_());
		}
		ItemStack stack = ((EntityItemIndestructible) entity).getItem();
		// Only unmarked village copies are removed. A marked Tesseract is never removed here.
		if (tesseractClaimed && entity instanceof EntityTesseract && Relics.mark(stack) == null && Relics.isVillageCopy(stack))
		{
			entity.m_146870_();
		}
	}

	private void scanEntity(Entity entity, ResourceKey<Level> dim, List<Candidate> found)
	{
		// Stacks found on a player record that player as holder, so point() never shows players
		// their own relic.
		if (entity instanceof Player)
		{
			Player player = (Player) entity;
			for (ItemStack stack : player.m_150109_().f_35974_)
			{
				add(stack, dim, entity, player, found);
			}
			for (ItemStack stack : player.m_150109_().f_35975_)
			{
				add(stack, dim, entity, player, found);
			}
			for (ItemStack stack : player.m_150109_().f_35976_)
			{
				add(stack, dim, entity, player, found);
			}
			add(player.f_36096_.m_142621_(), dim, entity, player, found);
			scanInventory(player.m_36327_(), dim, entity, player, found);
			return;
		}
		else if (entity instanceof EntityAstralRegulator)
		{
			// The entity itself is a target, recorded under the item's id.
			found.add(new Candidate(id(EternityItems.ASTRAL_REGULATOR.get()), dim, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), null));
			return;
		}
		else if (entity instanceof ItemEntity)
		{
			add(((ItemEntity) entity).m_32055_(), dim, entity, null, found);
			return;
		}
		else if (entity instanceof EntityItemIndestructible)
		{
			add(((EntityItemIndestructible) entity).getItem(), dim, entity, null, found);
			return;
		}
		else if ((Object) entity instanceof ItemFrame)
		{
			add(((ItemFrame) (Object) entity).m_31822_(), dim, entity, null, found);
			return;
		}
		else if (entity instanceof LivingEntity)
		{
			for (ItemStack stack : ((LivingEntity) entity).m_20158_())
			{
				add(stack, dim, entity, null, found);
			}
		}
		// Living entities and any other entity may also carry an item handler or be a container.
		if (entity.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent())
		{
			// The item handler wins and the Container fallback runs only without one, so no entity
			// is scanned twice. Players and item-like entities returned early and never reach
			// this.
			scanHandler(entity.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null), dim, entity, found);
		}
		else if (entity instanceof Container)
		{
			scanInventory((Container) entity, dim, entity, null, found);
		}
	}

	private void scanTile(BlockEntity tile, ResourceKey<Level> dim, List<Candidate> found)
	{
		BlockPos pos = tile.m_58899_();
		// Targets in block entities sit at the block's centre. For example, block (10, 64, -3)
		// gives (10.5, 64.5, -2.5).
		double x = pos.m_123341_() + 0.5;
		double y = pos.m_123342_() + 0.5;
		double z = pos.m_123343_() + 0.5;
		List<ItemStack> stacks = new ArrayList<>();
		if (tile.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent())
		{
			IItemHandler handler = tile.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
			if (handler != null)
			{
				for (int i = 0; i < handler.getSlots(); i++)
				{
					stacks.add(handler.getStackInSlot(i));
				}
			}
		}
		else if (tile instanceof Container)
		{
			Container inventory = (Container) tile;
			for (int i = 0; i < inventory.m_6643_(); i++)
			{
				stacks.add(inventory.m_8020_(i));
			}
		}
		for (ItemStack stack : stacks)
		{
			RelicScanner.forEachRelic(stack, relic -> found.add(new Candidate(id(relic), dim, x, y, z, null)));
		}
	}

	private void scanHandler(@Nullable IItemHandler handler, ResourceKey<Level> dim, Entity at, List<Candidate> found)
	{
		if (handler == null)
		{
			return;
		}
		for (int i = 0; i < handler.getSlots(); i++)
		{
			add(handler.getStackInSlot(i), dim, at, null, found);
		}
	}

	private void scanInventory(Container inventory, ResourceKey<Level> dim, Entity at, @Nullable Player holder, List<Candidate> found)
	{
		for (int i = 0; i < inventory.m_6643_(); i++)
		{
			add(inventory.m_8020_(i), dim, at, holder, found);
		}
	}

	private void add(ItemStack stack, ResourceKey<Level> dim, Entity at, @Nullable Player holder, List<Candidate> found)
	{
		RelicScanner.forEachRelic(stack, relic -> found.add(new Candidate(id(relic), dim, at.m_20185_(), at.m_20186_(), at.m_20189_(), holder)));
	}

	/** Whether the Power Stone was found somewhere in the scanned worlds. */
	public boolean powerElsewhere()
	{
		return powerSeen;
	}

	/** Whether the Soul Stone was found somewhere in the scanned worlds. */
	public boolean soulElsewhere()
	{
		return soulSeen;
	}

	/** Notes whether the Soul Stone was seen, and adds the In-Betweener's gem in the Nexus as a target while he wears it. */
	private void addInBetweener()
	{
		Item soul = InBetweenerDirector.soulStone();
		// id is null when there is no soul stone item or it has no registry key. Then soulSeen
		// stays false, because equals(null) is false for every id.
		String id = soul == null || soul.m_204114_().m_205785_().m_135782_() == null ? null : soul.m_204114_().m_205785_().m_135782_().toString();
		soulSeen = false;
		for (Candidate c : candidates)
		{
			// Checked before the Nexus target is added, so that target never sets soulSeen itself.
			if (c.item.equals(id))
			{
				soulSeen = true;
			}
		}
		if (id != null && EternityConfig.inbetweener.enabled && InBetweenerDirector.INSTANCE.wearsGem())
		{
			// A fixed position in the Nexus dimension.
			candidates.add(new Candidate(id, Nexus.dimension(), 512.5, 127.0, -511.5, null));
		}
	}

	/** Notes whether the Power Stone was seen, and adds the champion's stone position as a target when there is one. */
	private void addChampion()
	{
		Item power = EnumInfinityStone.POWER.getItem();
		String id = power == null || power.m_204114_().m_205785_().m_135782_() == null ? null : power.m_204114_().m_205785_().m_135782_().toString();
		powerSeen = false;
		for (Candidate c : candidates)
		{
			// Checked before the champion's target is added, so that target never sets powerSeen
			// itself.
			if (c.item.equals(id))
			{
				powerSeen = true;
			}
		}
		Vec3 at = ChampionDirector.INSTANCE.stonePosition();
		if (id != null && at != null)
		{
			candidates.add(new Candidate(id, Tamarata.dimension(), at.f_82479_, at.f_82480_, at.f_82481_, null));
		}
	}

	private static boolean isLoaded(ResourceKey<Level> dim, double x, double y, double z)
	{
		ServerLevel world = ServerLifecycleHooks.getCurrentServer().m_129880_(dim);
		return world != null && world.m_46749_(BlockPos.m_274561_(x, y, z));
	}

	private static String id(ItemStack stack)
	{
		return id(stack.m_41720_());
	}

	private static String id(Item item)
	{
		// Items without a registry key all share the id "unknown". They collide as ledger keys and
		// compare equal in point().
		return item.m_204114_().m_205785_().m_135782_() == null ? "unknown" : item.m_204114_().m_205785_().m_135782_().toString();
	}

	private void point(MinecraftServer server)
	{
		for (ServerPlayer player : server.m_6846_().m_11314_())
		{
			if (!holdsTracker(player))
			{
				// Forget the last target so that it is sent again once a tracker is held.
				lastSent.remove(player.m_20148_());
				continue;
			}
			Candidate nearest = null;
			// Squared horizontal distance. Height is ignored, and no square root is needed for
			// comparing.
			double best = Double.MAX_VALUE;
			for (Candidate c : candidates)
			{
				if (c.dimension != player.m_9236_().m_46472_() || player.m_20148_().equals(c.holder))
				{
					continue;
				}
				double dx = c.x - player.m_20185_();
				double dz = c.z - player.m_20189_();
				double d = dx * dx + dz * dz;
				if (d < best)
				{
					best = d;
					nearest = c;
				}
			}
			Candidate previous = lastSent.get(player.m_20148_());
			// Only send when the target has actually changed.
			boolean changed = nearest == null
					? previous != null || !lastSent.containsKey(player.m_20148_())
					: previous == null || Math.abs(previous.x - nearest.x) > 0.5 || Math.abs(previous.z - nearest.z) > 0.5 || !Objects.equals(previous.item, nearest.item);
			if (changed)
			{
				lastSent.put(player.m_20148_(), nearest);
				EternityNetwork.send(nearest == null ? new MsgRelicTarget() : new MsgRelicTarget(nearest.x, nearest.z, nearest.item), player);
			}
		}
	}

	private static boolean holdsTracker(Player player)
	{
		// Only the first nine slots count, plus the stack checked last. A tracker anywhere else in
		// the inventory does not count.
		for (int i = 0; i < 9; i++)
		{
			if (player.m_150109_().f_35974_.get(i).m_41720_() instanceof ItemRelicTracker)
			{
				return true;
			}
		}
		return player.m_21206_().m_41720_() instanceof ItemRelicTracker;
	}
}
