package com.veldeno.eternity.world;

import com.veldeno.eternity.EternityConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

// The planet breaks in an outward wave: loaded chunks are emptied, debris flies, and the island
// at the centre keeps its blocks. Only loaded chunks are touched: nothing is forced to load.
public final class TamarataBreaker {

	// Ticks the wave takes to travel from the centre out to the destruction radius.
	public static final int WAVE_TICKS = 320;

	/**
	 * This flag is saved into chunk data, so a shattered chunk is not fractured again after a
	 * reload.
	 */
	private static final String MARK = "EternityShattered";
	// Cap on simultaneous flying debris entities.
	private static final int MAX_DEBRIS = 64;

	public static final TamarataBreaker INSTANCE = new TamarataBreaker();

	/**
	 * Synchronized because the chunk load and save handlers touch this set as well as the tick.
	 */
	private final Set<Long> shattered = Collections.synchronizedSet(new HashSet<>());
	private final Deque<Long> pending = new ArrayDeque<>(); // [chunk keys waiting to fracture]
	private final Random rand = new Random();

	// The current outward wave: {chunkKey, offsetTicks} sorted by offset, consumed front to back.
	private final List<long[]> wave = new ArrayList<>();
	private int waveIndex;
	private double centreX, centreZ;
	private boolean swept;

	private final List<FallingBlockEntity> debris = new ArrayList<>();

	private TamarataBreaker() {
	}

	// World entered clean: nothing shattered, nothing queued.
	public void reset() {
		shattered.clear();
		pending.clear();
		wave.clear();
		waveIndex = 0;
		debris.clear();
	}

	// Lays out the wave: every chunk within the destruction radius, with its delay measured from
	// the centre to the chunk's centre.
	public void begin(double x, double z, int elapsed) {
		wave.clear();
		waveIndex = 0;
		centreX = x;
		centreZ = z;
		swept = false;
		int radius = EternityConfig.champion.destructionRadius;
		// One extra ring of chunks makes sure the edge chunks are considered.
		int r = radius / 16 + 1;
		int cx = ((int) Math.floor(x)) >> 4, cz = ((int) Math.floor(z)) >> 4;
		for (int i = -r; i <= r; i++)
			for (int j = -r; j <= r; j++) {
				double dx = (cx + i) * 16 + 8 - x, dz = (cz + j) * 16 + 8 - z;
				double d = Math.sqrt(dx * dx + dz * dz);
				// Chunk centres up to half a chunk past the radius are included. For radius 160, a
				// centre at d = 80 breaks at tick 160, and one at 168 breaks at tick 336.
				if (d <= radius + 8)
					wave.add(new long[] { ChunkPos.m_45589_(cx + i, cz + j), (long) (d / radius * WAVE_TICKS) });
			}
		wave.sort((a, b) -> Long.compare(a[1], b[1]));
		// Starting late skips entries more than 40 ticks overdue.
		while (waveIndex < wave.size() && wave.get(waveIndex)[1] < elapsed - 40)
			waveIndex++;
	}

	// True once the whole wave has been released to fracture.
	public boolean done() {
		return waveIndex >= wave.size();
	}

	// True while there is still anything to process: the outward wave, or chunks swept up for the
	// second pass.
	public boolean busy() {
		return !done() || !pending.isEmpty() || (!swept && !wave.isEmpty());
	}

	// Drives the slow break: fracture whatever the wave has now reached (plus a trickle from the
	// pending backlog) and drop debris entities that are gone.
	public void tick(ServerLevel world, int elapsed) {
		int budget = EternityConfig.champion.chunksPerTick;
		while (waveIndex < wave.size() && wave.get(waveIndex)[1] <= elapsed && budget > 0) {
			long key = wave.get(waveIndex++)[0];
			// The key packs chunk x in the low 32 bits and z in the high 32 bits.
			int cx = (int) key, cz = (int) (key >> 32);
			// Skipped entries cost no budget and are gone from the wave for good. The sweep or the
			// load handler picks them up later.
			if (shattered.contains(key) || !world.m_7726_().m_5563_(cx, cz))
				continue; // already gone, or unloaded: never force it in
			LevelChunk chunk = world.m_6325_(cx, cz);
			fling(world, chunk);
			shatter(world, chunk);
			budget--;
		}
		if (!swept && waveIndex >= wave.size() && !wave.isEmpty())
			sweep(world);
		// A watched chunk makes the client rebuild it: cap how many a tick may do, and hold
		// the rest over in order.
		int seen = Math.max(1, budget / 4);
		// The backlog shares what the wave left of the budget. With 16 left, four watched chunks
		// may be fractured this tick, and never fewer than one.
		List<Long> later = new ArrayList<>();
		while (!pending.isEmpty() && budget > 0 && later.size() < 64) {
			long key = pending.poll();
			int cx = (int) key, cz = (int) (key >> 32);
			if (shattered.contains(key) || !world.m_7726_().m_5563_(cx, cz))
				continue;
			if (seen(world, cx, cz)) {
				if (seen == 0) {
					later.add(key);
					continue;
				}
				seen--;
			}
			shatter(world, world.m_6325_(cx, cz));
			budget--;
		}
		// Adding held-over keys to the front in reverse keeps them ahead of newer ones, in their
		// original order.
		for (int i = later.size() - 1; i >= 0; i--)
			pending.addFirst(later.get(i));
		debris.removeIf(e -> e.m_213877_());
	}

	// Once the wave has run out, queues every still-unbroken loaded chunk, nearest to the centre first.
	private void sweep(ServerLevel world) {
		swept = true;
		List<long[]> rest = new ArrayList<>();
		for (LevelChunk chunk : LoadedChunks.of(world)) {
			long key = chunk.m_7697_().m_45588_();
			if (shattered.contains(key))
				continue;
			double dx = chunk.m_7697_().f_45578_ * 16 + 8 - centreX;
			double dz = chunk.m_7697_().f_45579_ * 16 + 8 - centreZ;
			// Sorting uses squared distance, which gives the same nearest-first order without a
			// square root.
			rest.add(new long[] { key, (long) (dx * dx + dz * dz) });
		}
		rest.sort((a, b) -> Long.compare(a[1], b[1]));
		for (long[] entry : rest)
			pending.add(entry[0]);
	}

	// Fractures one whole loaded chunk at once: its sections are swapped for fresh empty ones,
	// island blocks are copied back, the dimension's fragments are dropped in, and the chunk is
	// relit and resent.
	public void shatter(ServerLevel world, LevelChunk chunk) {
		long seed = world.m_7328_();
		// A chunk whose centre lies within 32 blocks of (16, 16) contains every column within 20
		// of that point. The farthest such chunk centre is about 20 + 11.3 blocks away.
		int baseX = chunk.m_7697_().f_45578_ * 16, baseZ = chunk.m_7697_().f_45579_ * 16;
		// Chunks near the island keep the island's blocks.
		boolean island = Math.hypot(baseX + 8 - 16, baseZ + 8 - 16) < 32;
		// This iterates over a copy because removing a block entity changes the map.
		for (BlockPos pos : new ArrayList<>(chunk.m_62954_().keySet()))
			if (!island || !Tamarata.onIsland(seed, pos.m_123341_(), pos.m_123342_(), pos.m_123343_()))
				world.m_46747_(pos); // remove block entities that are not part of the island
		LevelChunkSection[] storage = chunk.m_7103_();
		// Island blocks are copied back from this snapshot once the live sections have been
		// emptied.
		LevelChunkSection[] old = storage.clone();
		for (int i = 0; i < storage.length; i++)
			storage[i] = new LevelChunkSection(new PalettedContainer<>(Block.f_49791_, Blocks.f_50016_.m_49966_(),
					PalettedContainer.Strategy.f_188137_), old[i].m_187996_());
		if (island)
			for (int x = 0; x < 16; x++)
				for (int z = 0; z < 16; z++) {
					int wx = baseX + x, wz = baseZ + z;
					if (Math.hypot(wx - 16, wz - 16) > 20.0)
						continue;
					for (int i = 0; i < old.length; i++) {
						if (old[i].m_188008_())
							continue;
						// sy is the world y of the section's lowest layer.
						int sy = chunk.m_151568_(i) << 4;
						for (int y = 0; y < 16; y++) {
							BlockState was = old[i].m_62982_(x, y, z);
							if (!was.m_60795_() && Tamarata.onIsland(seed, wx, sy + y, wz))
								storage[i].m_62991_(x, y, z, was, false);
						}
					}
				}
		Tamarata.fragmentsInChunk(seed, chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_,
				(wx, wy, wz, state) -> {
					// Fragments never overwrite island blocks. wy & 15 is the layer inside the
					// section.
					if ((!island || !Tamarata.onIsland(seed, wx, wy, wz)) && !chunk.m_151562_(wy))
						storage[chunk.m_151564_(wy)].m_62991_(wx - baseX, wy & 15, wz - baseZ,
								state, false);
				});
		Heightmap.m_64256_(chunk, EnumSet.allOf(Heightmap.Types.class));
		chunk.m_8092_(true);
		// Marked here so the next save writes the flag.
		shattered.add(chunk.m_7697_().m_45588_());
		// Relight the chunk, then resend it on the server thread to everyone watching it.
		ThreadedLevelLightEngine light = world.m_7726_().m_7827_();
		chunk.m_8094_(false);
		light.m_284138_(chunk, false).thenCompose(c -> light.m_9353_(c, false)).thenRunAsync(() -> {
			List<ServerPlayer> players = world.m_7726_().f_8325_.m_183262_(chunk.m_7697_(), false);
			if (!players.isEmpty()) {
				ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(chunk, light,
						null, null);
				for (ServerPlayer player : players)
					player.f_8906_.m_9829_(packet);
			}
		}, world.m_7654_());
	}
	private static boolean seen(ServerLevel world, int cx, int cz) {
		return !world.m_7726_().f_8325_.m_183262_(new ChunkPos(cx, cz), false).isEmpty();
	}

	// Sometimes a block from the chunk's surface breaks free and flies.
	private void fling(ServerLevel world, LevelChunk chunk) {
		// Half the chunks fling nothing, and nothing is flung once 64 pieces are in flight.
		if (debris.size() >= MAX_DEBRIS || rand.nextBoolean())
			return;
		int x = rand.nextInt(16), z = rand.nextInt(16);
		int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE, x, z);
		if (top < 2)
			return;
		BlockState state = chunk.m_8055_(new BlockPos(x, top, z));
		if (state.m_60795_() || state.m_155947_())
			return;
		FallingBlockEntity block = new FallingBlockEntity(world,
				chunk.m_7697_().f_45578_ * 16 + x + 0.5, top + 1.2, chunk.m_7697_().f_45579_ * 16 + z + 0.5, state);
		block.m_20242_(true);
		block.f_31943_ = false; // drops no item
		block.f_31942_ = 1 + rand.nextInt(200); // staggered age so the pieces expire at different times
		// Sideways speed is spread around zero. Upward speed lies between 0.2 and 0.7.
		block.m_20256_(block.m_20184_().m_193103_(Direction.Axis.X, rand.nextGaussian() * 0.12));
		block.m_20256_(block.m_20184_().m_193103_(Direction.Axis.Y, 0.2 + rand.nextDouble() * 0.5));
		block.m_20256_(block.m_20184_().m_193103_(Direction.Axis.Z, rand.nextGaussian() * 0.12));
		// A piece is tracked only when the level accepted it.
		if (world.m_7967_(block))
			debris.add(block);
	}

	// Records a chunk as already shattered.
	public void markShattered(int chunkX, int chunkZ) {
		shattered.add(ChunkPos.m_45589_(chunkX, chunkZ));
	}

	public int pending() {
		return pending.size();
	}

	// A chunk loading while the planet is broken is queued to fracture unless it already has.
	@SubscribeEvent
	public void onChunkLoad(ChunkEvent.Load event) {
		// Loads only queue work in this dimension, and only while the planet is broken.
		if (!(event.getLevel() instanceof ServerLevel world)
				|| world.m_46472_() != Tamarata.dimension()
				|| !ChampionDirector.INSTANCE.planetBroken())
			return;
		long key = event.getChunk().m_7697_().m_45588_();
		if (!shattered.contains(key))
			pending.add(key);
	}

	@SubscribeEvent
	public void onChunkDataLoad(ChunkDataEvent.Load event) {
		if (!(event.getLevel() instanceof Level level)
				|| level.m_46472_() != Tamarata.dimension()
				|| !event.getData().m_128471_(MARK))
			return;
		shattered.add(event.getChunk().m_7697_().m_45588_());
	}

	@SubscribeEvent
	public void onChunkDataSave(ChunkDataEvent.Save event) {
		if (!(event.getLevel() instanceof Level level)
				|| level.m_46472_() != Tamarata.dimension()
				|| !shattered.contains(event.getChunk().m_7697_().m_45588_()))
			return;
		event.getData().m_128379_(MARK, true);
	}
}
