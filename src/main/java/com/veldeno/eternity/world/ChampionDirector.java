/*
 * Runs one managed Champion entity in the Tamarata dimension from the server tick. onServerTick
 * reads the saved ChampionData phase and hands each tick to resident, breaking or stranded
 * handling; a running rocket trade takes over from all three until it finishes. The body, soldier
 * list, wave counters, stranded-line index and trade fields live only in memory on INSTANCE, while
 * phase, rage, respect, break position and stone status live in ChampionData, and each change to
 * it is followed by m_77762_. Callbacks from the entity, Forge event handlers and command methods
 * feed into the same state.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.Eternity;
import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.compat.galacticraft.GcRockets;
import com.veldeno.eternity.entity.EntityChampion;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.story.StoryDirector;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The Champion on his own planet: the colosseum loop, his duels, the breaking of the world and
 * the rocket trade that takes him away.
 */
public final class ChampionDirector
{
	/**
	 * Single instance; the constructor is private, so every handler and command shares these
	 * fields.
	 */
	public static final ChampionDirector INSTANCE = new ChampionDirector();
	/**
	 * Tag given to every soldier spawned by wave; isArmy tests for it.
	 */
	public static final String ARMY = "eternity_tamaratan";
	/**
	 * Tag put on the trade rocket; onJoin refuses any tagged entity that is not the current
	 * rocket, and the interact and attack handlers cancel every event aimed at a tagged entity.
	 */
	public static final String ROCKET = "eternity_champion_rocket";

	/**
	 * Horizontal radius around the arena or drift point; while any player is inside it he stays
	 * present.
	 */
	private static final double PRESENCE_RANGE = 170D;
	/** Within this the waves of soldiers start coming at him. */
	private static final double ARMY_RANGE = 110D;
	/**
	 * Measured with m_20270_ from the body; a player nearer than this is challenged at once.
	 */
	private static final double CHALLENGE_RANGE = 26D;
	/**
	 * Horizontal limit used to pick a replacement duelist, and to challenge a visitor once every
	 * wave is cleared.
	 */
	private static final double SIGHT_RANGE = 70D;
	/**
	 * A duelist farther than this, measured horizontally, ends the duel unless he is committed to
	 * a blow.
	 */
	private static final double DUEL_RANGE = 130D;
	/**
	 * Waves per visit; wavesLeft counts down from this.
	 */
	private static final int WAVES = 3;

	/** What he says while stranded and still wearing the stone. */
	private static final String[] STRANDED = {
		"...Well. That was my planet.",
		"Every arena I ever built. Every warrior who fell in them. I should have pulled that punch.",
		"No ground to push off. I never needed to fly. There was always somewhere to stand.",
		"You. You did this on purpose. Made me miss, and miss, until I swung at the world instead.",
		"Clever. I'll give you that. Hollow way to win, but clever.",
		"You have a ship. Bring me a rocket and the stone in my brow is yours. Never knew what it was for anyway."
	};

	/** When Adam Warlock took the stone from him. */
	private static final String[] STRANDED_ROBBED = {
		"The boy. The boy took it out of my head while I hung here like meat.",
		"Billions of years nobody took a thing from me I didn't let them take.",
		"No ground to push off. I can't even chase him. Do you know what that is, for me?",
		"Bring me a rocket. I'll tell you where to hit him. I'll owe you, and I've never left a debt unpaid."
	};

	/** When he has no stone for any other reason. */
	private static final String[] STRANDED_EMPTY = {
		"...Well. That was my planet.",
		"No ground to push off. I never needed to fly. There was always somewhere to stand.",
		"You did this on purpose. Clever. Hollow way to win, but clever.",
		"Bring me a rocket. I'll owe you, and I've never left a debt unpaid."
	};

	private final Random rand = new Random();
	/**
	 * Loaded lazily by data(); reset clears it so the next call fetches it again.
	 */
	private ChampionData data;
	/**
	 * The one managed Champion; it is set to null whenever the entity is removed, found stale or
	 * handed off.
	 */
	@Nullable
	private EntityChampion body;
	/** The soldiers sent against him in waves; never saved. */
	private final List<Mob> army = new ArrayList<>();
	/**
	 * Counts down from WAVES after a player first comes within ARMY_RANGE.
	 */
	private int wavesLeft;
	/**
	 * Value of tick at which the next wave may spawn; a wave also waits for the army list to be
	 * empty.
	 */
	private int nextWave;
	/**
	 * Set on the first approach within ARMY_RANGE; endDuel and vanish clear it, so the next
	 * approach starts a fresh set of waves.
	 */
	private boolean visiting;
	/**
	 * Index into whichever stranded script is spoken; stoneTakenBy and the phase changes set it
	 * back to 0.
	 */
	private int strandedLine;
	/**
	 * Tick at which the next stranded line may be spoken.
	 */
	private int nextLine;
	@Nullable
	private Entity rocket;

	/** The trade in progress, if a player offered him a rocket. */
	@Nullable
	private UUID trader;
	/**
	 * -1 means no trade; from 0 it counts trade ticks, and while it is 0 or more onServerTick runs
	 * only trading after the breaker step.
	 */
	private int tradeTicks = -1;
	/**
	 * True only when the rocket went to the managed body in the STRANDED phase; only then is the
	 * stone given and the phase set to DEPARTED.
	 */
	private boolean tradeForReal;
	/**
	 * Counts the ticks spent waiting at trade tick 36 for an absent trader. The wait loop drops
	 * tradeTicks back to 35 each time, so it rises by one per tick, and 600 ticks is thirty
	 * seconds at twenty ticks a second.
	 */
	private int tradeWait;
	private static final int TRADE_PATIENCE = 600;
	/**
	 * Where the rocket is pinned every trade tick; it climbs during lift-off.
	 */
	private Vec3 rocketAt;
	private double rocketSpeed;

	/**
	 * Server ticks counted since this instance was made; it is never saved and times waves, lines,
	 * rage records and presence.
	 */
	private int tick;
	/**
	 * Marks that the breaker has been started or resumed in this session, so after a reload with
	 * the planet broken, a BREAKING phase resumes the breaker once from the saved breakTicks.
	 */
	private boolean waveRunning;
	/**
	 * Set at break tick 30 from the story hook; when true, his own lines at ticks 70 and 160 are
	 * skipped.
	 */
	private boolean storyTold;
	/**
	 * Tick until which stranded keeps him in the wreck with no players near; set by holdPresence.
	 */
	private int presentUntil;

	private ChampionDirector() {}

	/**
	 * Clears the in-memory state and the cached data; saved ChampionData is left as it is, and
	 * army.clear only forgets the soldiers.
	 */
	public void reset()
	{
		data = null;
		body = null;
		army.clear();
		wavesLeft = 0;
		visiting = false;
		rocket = null;
		trader = null;
		tradeTicks = -1;
		waveRunning = false;
		TamarataBreaker.INSTANCE.reset();
	}

	public ChampionData data()
	{
		// Fetched once and cached.
		if (data == null)
		{
			data = ChampionData.get();
		}
		return data;
	}

	public boolean planetBroken()
	{
		// Reports false without reading data when m_129783_ on the current server returns null.
		return ServerLifecycleHooks.getCurrentServer().m_129783_() != null && data().planetDestroyed;
	}

	public boolean wearsStone()
	{
		// Same null guard as planetBroken, so this can be asked before data exists.
		if (ServerLifecycleHooks.getCurrentServer().m_129783_() == null) return false;
		ChampionData d = data();
		// Every condition must hold: the feature and stone options are on, the stone was never
		// taken, he has not left, the POWER item exists, and RelicTracker does not place the power
		// elsewhere.
		return EternityConfig.champion.enabled && EternityConfig.champion.holdsPowerStone
			&& !d.stoneTaken && d.phase != ChampionData.Phase.DEPARTED && EnumInfinityStone.POWER.getItem() != null
			&& !RelicTracker.INSTANCE.powerElsewhere();
	}

	@Nullable
	public Vec3 stonePosition()
	{
		// With no body present the stone is placed at the drift point after the break, or three
		// blocks above the arena centre before it.
		if (!wearsStone()) return null;
		if (body != null && !body.m_213877_()) return body.brow();
		return planetBroken() ? driftPoint() : new Vec3(168.5D, 73D, 16.5D);
	}

	@Nullable
	public EntityChampion body()
	{
		return body;
	}

	public boolean claim(EntityChampion entity)
	{
		// Lets an entity ask whether it is the managed body; any other Champion instance gets
		// false.
		return entity == body;
	}

	public static boolean isArmy(@Nullable Entity entity)
	{
		// Null-safe test for the ARMY tag.
		return entity != null && entity.m_19880_().contains(ARMY);
	}

	/** Where the wreck is, once the planet has been broken. */
	private Vec3 driftPoint()
	{
		// Six blocks above the point where the planet breaker landed; both breaking and stranded
		// hold him here.
		ChampionData d = data();
		return new Vec3(d.breakX, d.breakY + 6D, d.breakZ);
	}

	private static Vec3 arena()
	{
		// Centre of the colosseum; wave gates, challenges and presence are measured from here.
		return new Vec3(168.5D, 70D, 16.5D);
	}

	@SubscribeEvent
	public void onServerTick(TickEvent.ServerTickEvent event)
	{
		// Runs once per tick, at the END phase.
		if (event.phase != TickEvent.Phase.END) return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null || ServerLifecycleHooks.getCurrentServer().m_129783_() == null) return;
		// tick only advances while the server and the m_129783_ level exist.
		tick++;
		ServerLevel world = server.m_129880_(Tamarata.dimension());
		ChampionData d = data();

		// With Tamarata not loaded the body reference is dropped, except during a trade, which
		// still needs it when the dimension returns.
		if (world == null)
		{
			/* Keep the body reference while a trade is running. */
			if (tradeTicks < 0)
			{
				body = null;
			}
			return;
		}

		// Breaker and fall rescue run before the trade check, so they keep going while a trade is
		// in progress.
		if (d.planetDestroyed)
		{
			if (!waveRunning)
			{
				waveRunning = true;
				// Only a BREAKING phase resumes the breaker from saved breakTicks; a STRANDED
				// world only gets keepSafe.
				if (d.phase == ChampionData.Phase.BREAKING)
				{
					TamarataBreaker.INSTANCE.begin(d.breakX, d.breakZ, d.breakTicks);
				}
			}
			if (TamarataBreaker.INSTANCE.busy())
			{
				TamarataBreaker.INSTANCE.tick(world, d.breakTicks);
			}
			/* Catch anyone falling out of the broken world. */
			keepSafe(world);
		}

		// A trade returns before the phase switch, so a trade started in any phase plays out
		// untouched.
		if (tradeTicks >= 0)
		{
			trading(world);
			return;
		}
		// Disabled or departed: the body and soldiers are removed every tick.
		if (!EternityConfig.champion.enabled || d.phase == ChampionData.Phase.DEPARTED)
		{
			vanish();
			return;
		}

		switch (d.phase)
		{
			case RESIDENT:
			case DUEL:
				resident(world);
				break;
			case BREAKING:
				breaking(world);
				break;
			case STRANDED:
				stranded(world);
				break;
			default:
				break;
		}
	}

	// -- the loop -------------------------------------------------------------------------------

	private List<ServerPlayer> near(ServerLevel world, Vec3 at, double range)
	{
		// Measures only x and z, so height is ignored: a player at x 200 over the arena centre at
		// x 168.5, same z, is 31.5 away at any y.
		List<ServerPlayer> found = new ArrayList<>();
		for (Player player : world.m_6907_())
		{
			if (player instanceof ServerPlayer && !player.m_5833_() && player.m_6084_())
			{
				double dx = player.m_20185_() - at.f_82479_, dz = player.m_20189_() - at.f_82481_;
				if (Math.sqrt(dx * dx + dz * dz) < range) found.add((ServerPlayer) player);
			}
		}
		return found;
	}

	/** Returns the single body, spawning it at the given point if there is none in this world. */
	@Nullable
	private EntityChampion summon(ServerLevel world, Vec3 at)
	{
		// Drops a removed body or one in another level, so a fresh one is spawned here.
		if (body != null && (body.m_213877_() || body.m_9236_() != world)) body = null;
		if (body == null)
		{
			EntityChampion entity = new EntityChampion(world);
			entity.setManaged(true);
			entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 270F, 0F);
			body = entity;
			// If the level refuses the spawn, null is returned and the caller skips this tick.
			if (!world.m_7967_(entity))
			{
				body = null;
				return null;
			}
		}
		// The stone flag is refreshed on every call, so a stone taken elsewhere disappears from
		// his brow on the next tick.
		body.setStone(wearsStone());
		return body;
	}

	private void vanish()
	{
		// Removes the entity with m_146870_ and all soldiers; saved data is untouched.
		if (body != null)
		{
			body.m_146870_();
			body = null;
		}
		clearArmy();
		visiting = false;
	}

	private void resident(ServerLevel world)
	{
		ChampionData d = data();
		List<ServerPlayer> near = near(world, arena(), PRESENCE_RANGE);

		/* He stays while finishing a fight, even with no one near. */
		boolean finishing = body != null && !body.m_213877_() && body.fightingAlone();
		if (near.isEmpty() && !finishing)
		{
			// A duel with nobody near ends before he vanishes, putting the phase back to RESIDENT.
			if (d.phase == ChampionData.Phase.DUEL)
			{
				endDuel();
			}
			vanish();
			return;
		}

		EntityChampion champion = summon(world, arena());
		if (champion == null) return;

		if (d.phase == ChampionData.Phase.DUEL)
		{
			/* Unless he is committed to a blow, a lost duelist is replaced by the nearest player in
			 * sight, keeping his rage; otherwise the duel ends. */
			boolean committed = champion.getState() == EntityChampion.State.BREAKER
				|| champion.getState() == EntityChampion.State.IMPACT;
			// getDuel holds a UUID; the lookup gives null when that player is not in this level.
			Player duel = champion.getDuel() == null ? null : world.m_46003_(champion.getDuel());
			if (!committed && (duel == null || !duel.m_6084_()))
			{
				ServerPlayer next = null;
				for (ServerPlayer player : near)
				{
					if (player == duel) continue;
					if (horizontal(player, champion) >= SIGHT_RANGE) continue;
					// Picks the horizontally nearest living player inside SIGHT_RANGE other than
					// the lost duelist.
					if (next == null || horizontal(player, champion) < horizontal(next, champion)) next = player;
				}
				if (next != null)
				{
					// beginDuel sets rage to half the new player's stored rage; the max keeps the
					// higher value. Old rage 0.9 and stored 0.4 gives 0.9.
					float rage = champion.getRage();
					beginDuel(champion, next);
					champion.setRage(Math.max(rage, champion.getRage()));
					return;
				}
			}
			// Reached when no replacement was found or the duelist is still alive; the duel ends
			// if the duelist is gone or beyond DUEL_RANGE, unless he is committed.
			if (!committed && (duel == null || !duel.m_6084_()
				|| horizontal(duel, champion) > DUEL_RANGE))
			{
				endDuel();
			}
			return;
		}

		// After a duel ended mid-fight, only a player within CHALLENGE_RANGE restarts it; without
		// one he waits without waves.
		if (finishing)
		{
			/* The closest player within reach takes up the unfinished fight. */
			ServerPlayer back = null;
			for (ServerPlayer player : near)
			{
				if (player.m_20270_(champion) < CHALLENGE_RANGE && (back == null || player.m_20270_(champion) < back.m_20270_(champion)))
				{
					back = player;
				}
			}
			if (back != null)
			{
				beginDuel(champion, back);
			}
			return;
		}

		ServerPlayer closest = null;
		double best = Double.MAX_VALUE;
		for (ServerPlayer player : near)
		{
			double dist = player.m_20270_(champion);
			if (dist < best)
			{
				best = dist;
				closest = player;
			}
		}
		/* A player approaching the arena starts the waves of soldiers. */
		if (!visiting && best < ARMY_RANGE)
		{
			// First approach within ARMY_RANGE: three waves are queued, the first 40 ticks later,
			// and each nearby player gets the status line.
			visiting = true;
			wavesLeft = WAVES;
			nextWave = tick + 40;
			for (ServerPlayer player : near)
			{
				status(player, "Ahead, in the ruined Colosseum, something enormous is fighting an army.", ChatFormatting.GRAY);
			}
		}
		/* The soldiers left standing keep attacking him. */
		army.removeIf(e -> e.m_213877_() || e.m_21223_() <= 0F);
		for (Mob soldier : army)
		{
			soldier.m_6710_(champion);
		}
		// A wave only spawns once the previous one is fully gone, then the next may come 160 ticks
		// later.
		if (visiting && army.isEmpty() && wavesLeft > 0 && tick >= nextWave)
		{
			wave(world, champion);
			wavesLeft--;
			nextWave = tick + 160;
		}
		if (closest == null) return;
		// A close player always triggers a duel; after the last wave is cleared, a visitor
		// anywhere within SIGHT_RANGE is challenged too.
		boolean challenge = best < CHALLENGE_RANGE
			|| (visiting && wavesLeft == 0 && army.isEmpty() && best < SIGHT_RANGE);
		if (challenge)
		{
			// With soldiers still standing he roars before the challenge.
			if (!army.isEmpty()) champion.order(EntityChampion.Move.ROAR);
			beginDuel(champion, closest);
		}
	}

	private void wave(ServerLevel world, EntityChampion champion)
	{
		// Five to eight soldiers per wave.
		int count = 5 + rand.nextInt(4);
		champion.say(rand.nextBoolean()
			? "Still coming. Tamarata never did learn."
			: "Line them up. Same as last age.");
		for (int i = 0; i < count; i++)
		{
			/* Each soldier comes in at one of four gates on a ring around the arena. */
			int gate = rand.nextInt(4);
			// Gates sit at 0, 90, 180 and 270 degrees, with up to 0.06 radians of jitter either
			// way.
			double angle = gate * (Math.PI / 2D) + (rand.nextDouble() - 0.5D) * 0.12D;
			// Radius 25 to 28. Gate 1 with no jitter and radius 28 gives x 168.5 and z 44.5.
			double radius = 28D - rand.nextDouble() * 3D;
			double x = 168.5D + Math.cos(angle) * radius;
			double z = 16.5D + Math.sin(angle) * radius;
			// One chance in three of a WitherSkeleton, otherwise a Husk.
			Mob unit = rand.nextInt(3) == 0 ? new WitherSkeleton(EntityType.f_20497_, world)
				: new Husk(EntityType.f_20458_, world);
			// Faces the spawn angle plus 90 degrees.
			unit.m_7678_(x, 70D, z, (float) Math.toDegrees(angle) + 90F, 0F);
			unit.f_21346_.m_262460_(g -> true);
			unit.m_20049_(ARMY);
			arm(unit);
			unit.m_21409_(EquipmentSlot.HEAD, 0F);
			unit.m_21409_(EquipmentSlot.CHEST, 0F);
			unit.m_21409_(EquipmentSlot.MAINHAND, 0F);
			unit.m_6710_(champion);
			// Only soldiers the level accepts are tracked, so a refused spawn is not waited on.
			if (world.m_7967_(unit))
			{
				army.add(unit);
			}
		}
		// One horn per wave at the arena, volume 4 and pitch 0.8.
		sound(world, arena(), EternitySounds.FAR_HORN.get(), 4F, 0.8F);
	}

	/** Golden or iron armour and a weapon for a soldier. */
	private void arm(Mob soldier)
	{
		// Helmet and chestplate share one metal choice; the weapon is f_42433_ one time in three,
		// otherwise an even split of the other two.
		boolean gold = rand.nextBoolean();
		soldier.m_8061_(EquipmentSlot.HEAD, new ItemStack(gold ? Items.f_42476_ : Items.f_42464_));
		soldier.m_8061_(EquipmentSlot.CHEST, new ItemStack(gold ? Items.f_42477_ : Items.f_42465_));
		Item weapon = rand.nextInt(3) == 0 ? Items.f_42433_ : (rand.nextBoolean() ? Items.f_42383_ : Items.f_42430_);
		soldier.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(weapon));
	}

	private void clearArmy()
	{
		// Every tracked soldier is removed from the level, not only forgotten.
		for (Mob soldier : army)
		{
			soldier.m_146870_();
		}
		army.clear();
	}

	private void beginDuel(EntityChampion champion, ServerPlayer player)
	{
		ChampionData d = data();
		// Sets DUEL in saved data before the entity is told, so the next resident tick treats this
		// player as the duelist.
		d.phase = ChampionData.Phase.DUEL;
		d.m_77762_();
		/* He starts at half the rage he last reached against this player. */
		champion.setRage(d.rage(player.m_20148_()) * 0.5F);
		// The story hook's result decides whether challenge plays its scene.
		boolean scene = StoryDirector.INSTANCE.duelBegins(champion, player);
		champion.challenge(player, scene);
	}

	private void endDuel()
	{
		ChampionData d = data();
		// Only DUEL drops to RESIDENT, so calling this in another phase leaves the phase alone.
		if (d.phase == ChampionData.Phase.DUEL)
		{
			d.phase = ChampionData.Phase.RESIDENT;
			d.m_77762_();
		}
		if (body != null)
		{
			body.endDuel();
		}
		visiting = false;
	}

	/** The body was struck: a resident Champion takes it as the start of a duel. */
	public void provoked(EntityChampion champion, Player player)
	{
		// Only the managed body in RESIDENT can be provoked; a strike during a duel changes
		// nothing here.
		if (champion != body) return;
		if (!(player instanceof ServerPlayer) || data().phase != ChampionData.Phase.RESIDENT) return;
		beginDuel(champion, (ServerPlayer) player);
		champion.say("From behind. Turn around, so I can see who that was.");
	}

	/** Records his rage against the current duelist, once a second. */
	public void rememberRage(EntityChampion champion, float rage)
	{
		// The tick modulo 20 check saves rage at most once in twenty ticks, under the current
		// duelist's UUID.
		if (champion != body || champion.getDuel() == null) return;
		if (tick % 20 != 0) return;
		data().rage.put(champion.getDuel(), rage);
		data().m_77762_();
	}

	/**
	 * Counts in respect each time the body's current duelist dies; merge starts the count at 1.
	 */
	@SubscribeEvent
	public void onDeath(LivingDeathEvent event)
	{
		if (body == null) return;
		if (!(event.getEntity() instanceof ServerPlayer)) return;
		if (!event.getEntity().m_20148_().equals(body.getDuel())) return;
		ChampionData d = data();
		d.respect.merge(event.getEntity().m_20148_(), 1, Integer::sum);
		d.m_77762_();
	}

	// -- the breaking ---------------------------------------------------------------------------

	/** The planet breaker lands: in a duel on Tamarata it breaks the world, otherwise he calms down. */
	public void planetBreaker(EntityChampion champion)
	{
		ChampionData d = data();
		// Anything but the managed body, in a duel, in the Tamarata dimension just drops rage to
		// 0.55 and the planet survives.
		if (champion != body || d.phase != ChampionData.Phase.DUEL || champion.m_9236_().m_46472_() != Tamarata.dimension())
		{
			champion.setRage(0.55F);
			return;
		}
		breakPlanet(champion.m_9236_(), champion.m_20185_(), champion.m_20186_(), champion.m_20189_());
		// He stays in the crater; breaking later decides when he drifts.
		champion.holdImpact();
		d.phase = ChampionData.Phase.BREAKING;
		d.m_77762_();
		// Soldiers are removed once the break starts.
		clearArmy();
	}

	/** The world ends. Logged and announced to the players. */
	public void breakPlanet(Level world, double x, double y, double z)
	{
		ChampionData d = data();
		// Saved before the breaker starts, so breaking and the breaker resume from breakTicks 0
		// after a reload.
		d.planetDestroyed = true;
		d.breakTicks = 0;
		d.breakX = x;
		d.breakY = y;
		d.breakZ = z;
		d.m_77762_();
		/* The planet under it breaks with it. */
		TamarataBreaker.INSTANCE.begin(x, z, 0);
		// Stops onServerTick from starting the breaker a second time this session.
		waveRunning = true;

		// Flag 1 tells every client in Tamarata that the planet is broken; sendWorld later sends
		// the same flag to arrivals.
		EternityNetwork.sendToDimension(new MsgTribunalFx(MsgTribunalFx.CHAMPION_WORLD, x, y, z, 0D, 0D, 0D, 1, 0), Tamarata.dimension());

		MutableComponent notice = Component.m_237113_("Far away, a planet called Tamarata breaks apart.");
		notice.m_6270_(notice.m_7383_().m_131140_(ChatFormatting.DARK_PURPLE).m_131155_(true));
		boolean story = StoryDirector.enabled();
		// Everyone else on the server gets the notice, whatever their dimension.
		for (ServerPlayer player : ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_())
		{
			/* With the story enabled, players on Tamarata are not sent the notice. */
			if (story && player.m_9236_().m_46472_() == Tamarata.dimension()) continue;
			player.m_213846_(notice);
		}
		Eternity.LOG.info("The Champion of the Universe has broken Tamarata.");
	}

	private void breaking(ServerLevel world)
	{
		ChampionData d = data();
		// Counted every tick, but saved only every 100 ticks; a reload resumes from the last
		// multiple of 100 or the last save.
		d.breakTicks++;
		if (d.breakTicks % 100 == 0)
		{
			d.m_77762_();
		}
		// Spawns him at the landing point if the body was lost, for example after a reload.
		EntityChampion champion = summon(world, new Vec3(d.breakX, d.breakY, d.breakZ));
		if (champion == null) return;
		champion.endDuel();

		/* His own lines at fixed moments, unless the story told the scene. */
		if (d.breakTicks == 30)
		{
			// At tick 30 the story hook may take over the scene; its answer decides the next two
			// lines.
			storyTold = StoryDirector.INSTANCE.planetBreaks(champion, near(world, champion.m_20182_(), PRESENCE_RANGE));
		}
		if (d.breakTicks == 70 && !storyTold)
		{
			champion.say("That wasn't the floor cracking. That was the world.");
		}
		if (d.breakTicks == 160 && !storyTold)
		{
			champion.say("Ah. I hit it too hard.");
		}

		boolean inCrater = champion.getState() == EntityChampion.State.IMPACT;
		// He starts drifting at once unless he is in the crater, where he stays until tick 61;
		// from the crater he rises half a block, otherwise he moves to six blocks above the
		// landing height.
		if (champion.getState() != EntityChampion.State.DRIFT && (!inCrater || d.breakTicks > 60))
		{
			champion.drift(new Vec3(champion.m_20185_(), inCrater ? champion.m_20186_() + 0.5D : d.breakY + 6D, champion.m_20189_()));
		}
		/* Once the breaking is over, he is stranded in the wreck. */
		if (d.breakTicks >= 380 && TamarataBreaker.INSTANCE.done())
		{
			d.phase = ChampionData.Phase.STRANDED;
			d.m_77762_();
			strandedLine = 0;
			nextLine = tick + 40;
		}
	}

	private void stranded(ServerLevel world)
	{
		Vec3 at = driftPoint();
		List<ServerPlayer> near = near(world, at, PRESENCE_RANGE);
		// With nobody near he stays while holdPresence is running, otherwise he is removed; unlike
		// vanish, this keeps the soldier list and visiting as they are.
		if (near.isEmpty() && tick < presentUntil && body != null && !body.m_213877_())
		{
			/* Held present for a while even with no one near. */
			body.drift(at);
			return;
		}
		if (near.isEmpty())
		{
			if (body != null)
			{
				body.m_146870_();
				body = null;
			}
			return;
		}

		EntityChampion champion = summon(world, at);
		if (champion == null) return;
		champion.endDuel();
		champion.drift(at);

		boolean listening = false;
		for (ServerPlayer player : near)
		{
			// He speaks only if some player is under 64 by m_20270_, though presence uses the
			// wider horizontal range.
			listening |= player.m_20270_(champion) < 64D;
		}
		// While the story is handling the stranded scene, none of his own lines are spoken.
		if (StoryDirector.INSTANCE.championStranded(champion, near)) return;
		if (listening && tick >= nextLine)
		{
			// The script is chosen on each line, so a stone lost mid-script switches lists; the
			// min clamps an index left over from a longer list.
			String[] lines = wearsStone() ? STRANDED
				: "Adam Warlock".equals(data().stoneHolder) ? STRANDED_ROBBED : STRANDED_EMPTY;
			champion.say(lines[Math.min(strandedLine, lines.length - 1)]);
			// Runs forward, then alternates between the last two lines. In the six-line script,
			// after index 5 comes 4 + 6 % 2 = 4, then 5, then 4 again. In a four-line list an
			// index of 5 goes to 2.
			strandedLine = strandedLine < lines.length - 1 ? strandedLine + 1 : lines.length - 2 + (strandedLine + 1) % 2;
			// 160 to 239 ticks between lines.
			nextLine = tick + 160 + rand.nextInt(80);
		}
	}

	/** Right-click: a rocket starts the trade; an empty hand from his duelist is a taunt. */
	public boolean touched(EntityChampion champion, ServerPlayer player)
	{
		// Only one trade at a time; touches during a trade fall through to the entity.
		if (player.m_5833_() || tradeTicks >= 0) return false;
		ItemStack held = player.m_21205_();
		boolean stranded = champion.getState() == EntityChampion.State.DRIFT;
		boolean real = champion == body && data().phase == ChampionData.Phase.STRANDED;
		// A rocket is accepted by a drifting Champion or by any unmanaged one. real is true only
		// for the managed body in STRANDED, so other trades play the scene without handing over
		// the stone or ending the story.
		if (GcRockets.tier(held) > 0 && (stranded || !champion.isManaged()))
		{
			trade(champion, player, held, real);
			return true;
		}
		if (stranded)
		{
			champion.say("A rocket. Your hands are empty.");
			return true;
		}
		// Only his current duelist with an empty main hand taunts him, adding 0.06 rage.
		if (held.m_41619_() && champion.getDuel() != null && player.m_20148_().equals(champion.getDuel()))
		{
			champion.taunted(0.06F);
			player.m_9236_().m_6263_(null, champion.m_20185_(), champion.m_20186_() + 2D, champion.m_20189_(),
				SoundEvents.f_12314_, SoundSource.PLAYERS, 1.5F, 1.4F);
			return true;
		}
		return false;
	}

	private void trade(EntityChampion champion, ServerPlayer player, ItemStack held, boolean real)
	{
		/* The rocket stands to his side, a little ahead of him. */
		Vec3 f = champion.facing();
		// Turning the facing vector (x, z) to (-z, x) gives his side: facing (0, 0, 1) puts the
		// rocket 4 blocks toward -x and 1 block ahead at +z.
		Vec3 side = new Vec3(-f.f_82481_, 0D, f.f_82479_);
		rocketAt = champion.m_20182_().m_82549_(side.m_82490_(4D)).m_82549_(f.m_82490_(1D));
		Entity ship = GcRockets.rocket(champion.m_9236_(), held, rocketAt.f_82479_, rocketAt.f_82480_, rocketAt.f_82481_);
		// If no rocket could be made or spawned, nothing is used up and no trade starts.
		if (ship == null) return;
		ship.m_20049_(ROCKET);
		ship.m_146922_(champion.m_146908_());
		rocket = ship;
		if (!champion.m_9236_().m_7967_(ship))
		{
			rocket = null;
			return;
		}
		// The held rocket is used up unless the player's m_150110_().f_35937_ flag is set.
		if (!player.m_150110_().f_35937_)
		{
			held.m_41774_(1);
			player.f_36095_.m_38946_();
		}
		trader = player.m_20148_();
		tradeTicks = 0;
		tradeWait = 0;
		tradeForReal = real;
		rocketSpeed = 0D;
		// The champion who took the rocket becomes body even if it was unmanaged, so trading
		// drives that entity.
		body = champion;
		fx(champion.m_9236_(), MsgTribunalFx.CHAMPION_EXHAUST, rocketAt.f_82479_, rocketAt.f_82480_, rocketAt.f_82481_, 0D, 0D, 0D, ship.m_19879_(), 80);
		EntityChampion.speak(champion.m_9236_(), champion, "A ship. You kept your word. Most don't.", 128D);
	}

	private void trading(ServerLevel world)
	{
		tradeTicks++;
		EntityChampion champion = body;
		ServerPlayer player = trader == null ? null
			: ServerLifecycleHooks.getCurrentServer().m_6846_().m_11259_(trader);

		/* The story may hold the trade here while it plays its scene. */
		if (tradeTicks == 41 && tradeForReal && champion != null && player != null
			&& StoryDirector.INSTANCE.championDebt(champion, player))
		{
			tradeTicks = 40;
		}

		if (rocket != null)
		{
			// The rocket is pinned at rocketAt every tick with zero motion; during lift-off only
			// rocketAt moves.
			rocket.m_20256_(Vec3.f_82478_);
			rocket.m_19890_(rocketAt.f_82479_, rocketAt.f_82480_, rocketAt.f_82481_, rocket.m_146908_(), 0F);
			rocket.f_19789_ = 0F;
		}
		if (champion != null && !champion.m_213877_() && tradeTicks < 80)
		{
			// At tick 18 he speaks, and the stone effect is sent toward the trader.
			if (tradeTicks == 18 && champion.wearsStone() && player != null)
			{
				EntityChampion.speak(world, champion, "Here. It burned hot whenever I was angry. Maybe it likes you better.", 128D);
				Vec3 brow = champion.brow();
				fx(world, MsgTribunalFx.CHAMPION_STONE, brow.f_82479_, brow.f_82480_, brow.f_82481_, 0D, 0D, 0D, player.m_19879_(), 24);
			}
			/* He waits for the trader; after a while the stone goes to the nearest player instead. */
			if (tradeTicks == 36 && champion.wearsStone() && tradeForReal && (player == null || !player.m_6084_()))
			{
				if (++tradeWait > TRADE_PATIENCE)
				{
					ServerPlayer instead = null;
					for (Player other : world.m_6907_())
					{
						if (other instanceof ServerPlayer && other.m_6084_() && !other.m_5833_()
							&& other.m_20270_(champion) < 64D && (instead == null || other.m_20270_(champion) < instead.m_20270_(champion)))
						{
							instead = (ServerPlayer) other;
						}
					}
					if (instead != null)
					{
						trader = instead.m_20148_();
						player = instead;
					}
				}
			}
			// The same test, checked after any handover: still no trader means dropping to 35, so
			// tick 36 repeats next tick.
			if (tradeTicks == 36 && champion.wearsStone() && tradeForReal && (player == null || !player.m_6084_()))
			{
				tradeTicks = 35;
			}
			else if (tradeTicks == 36 && champion.wearsStone())
			{
				// The stone leaves his brow in every trade, but giveStone runs only in a real one.
				champion.setStone(false);
				if (tradeForReal && player != null)
				{
					giveStone(player);
				}
			}
			if (tradeTicks == 46)
			{
				champion.board();
			}
			/* A slow smooth climb up into the rocket, not a vanish. */
			if (tradeTicks > 46)
			{
				// Ticks 47 to 79: p runs from about 0.03 to 0.97 and is eased with 3p² − 2p³. Each
				// tick he covers min(1, 0.08 + p·0.5) of the gap left to three blocks above the
				// rocket; at tick 63, p is 0.5, eased stays 0.5, so he covers 0.33 of the gap.
				double p = (tradeTicks - 46) / 34D;
				p = p * p * (3D - 2D * p);
				Vec3 from = champion.m_20182_();
				Vec3 to = rocketAt.m_82520_(0D, 3D, 0D);
				Vec3 at = from.m_82549_(to.m_82546_(from).m_82490_(Math.min(1D, 0.08D + p * 0.5D)));
				champion.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
			}
		}
		// At tick 80 the body is removed and the farewell is spoken from the rocket, or from the
		// trader if there is no rocket.
		if (tradeTicks == 80 && champion != null)
		{
			champion.m_146870_();
			body = null;
			world.m_6263_(null, rocketAt.f_82479_, rocketAt.f_82480_ + 3D, rocketAt.f_82481_, SoundEvents.f_12055_,
				SoundSource.NEUTRAL, 2F, 0.6F);
			EntityChampion.speak(world, rocket != null ? rocket : player,
				"Next time, find a planet you don't mind losing. We'll go the full twelve.", 128D);
		}

		/* The rocket lifts off and climbs until it is gone. */
		if (tradeTicks == 96 && rocket != null)
		{
			fx(world, MsgTribunalFx.CHAMPION_EXHAUST, rocketAt.f_82479_, rocketAt.f_82480_, rocketAt.f_82481_, 1D, 0D, 0D, rocket.m_19879_(), 170);
			world.m_6263_(null, rocketAt.f_82479_, rocketAt.f_82480_, rocketAt.f_82481_, SoundEvents.f_11932_,
				SoundSource.NEUTRAL, 4F, 0.4F);
			world.m_6263_(null, rocketAt.f_82479_, rocketAt.f_82480_, rocketAt.f_82481_, EternitySounds.COMET_FLYBY.get(),
				SoundSource.NEUTRAL, 4F, 0.5F);
		}
		// From tick 111 the speed grows by 0.025 a tick up to 3, reached after 120 ticks, which
		// comes to about 300 blocks of climb by tick 270.
		if (tradeTicks > 110 && rocket != null)
		{
			rocketSpeed = Math.min(3D, rocketSpeed + 0.025D);
			rocketAt = rocketAt.m_82520_(0D, rocketSpeed, 0D);
			if (tradeTicks % 10 == 0)
			{
				world.m_6263_(null, rocketAt.f_82479_, rocketAt.f_82480_, rocketAt.f_82481_, SoundEvents.f_11705_,
					SoundSource.NEUTRAL, 3F, 0.4F);
			}
		}
		// Whichever comes first ends it: tick 270, or the rocket passing y 400.
		if (tradeTicks >= 270 || (rocket != null && rocketAt.f_82480_ > 400D))
		{
			finishTrade(player);
		}
	}

	private void finishTrade(@Nullable ServerPlayer player)
	{
		if (rocket != null)
		{
			// The rocket is removed whether or not the trade was real.
			rocket.m_146870_();
		}
		if (tradeForReal)
		{
			ChampionData d = data();
			// DEPARTED is final for normal play: onServerTick then keeps vanishing him, and
			// wearsStone stays false until restore.
			d.phase = ChampionData.Phase.DEPARTED;
			d.m_77762_();
			String name = player != null ? player.m_7755_().getString() : "someone";
			MutableComponent notice = Component.m_237113_("The Champion of the Universe has left the wreck of Tamarata in " + name + "'s rocket. He will not be back.");
			notice.m_6270_(notice.m_7383_().m_131140_(ChatFormatting.DARK_PURPLE));
			ServerLifecycleHooks.getCurrentServer().m_6846_().m_240416_(notice, false);
			Eternity.LOG.info("The Champion of the Universe has departed in {}'s rocket.", name);
		}
		rocket = null;
		trader = null;
		// Back to -1, so onServerTick returns to the phase switch next tick.
		tradeTicks = -1;
		body = null;
	}

	// -- the stone trade ------------------------------------------------------------------------

	/** Keeps him present for the given number of ticks even with no one near. */
	public void holdPresence(int ticks)
	{
		// Measured against tick, so calling it again replaces the earlier limit rather than adding
		// to it.
		presentUntil = tick + ticks;
	}

	/** Records that the stone was taken from him by someone. */
	public void stoneTakenBy(String who)
	{
		ChampionData d = data();
		// Marks the stone gone and records the holder's name, which stranded compares against to
		// choose the robbed script.
		d.stoneTaken = true;
		d.stoneHolder = who;
		d.m_77762_();
		if (body != null)
		{
			body.setStone(false);
		}
		// Restarts the spoken script so the new script begins at its first line.
		strandedLine = 0;
	}

	/** Hands the stone to someone who brought a rocket. */
	private boolean giveStone(ServerPlayer player)
	{
		Item stone = EnumInfinityStone.POWER.getItem();
		// Checked before any change, so a stone already gone gives nothing a second time.
		if (stone == null || !wearsStone()) return false;
		ChampionData d = data();
		d.stoneTaken = true;
		d.stoneHolder = player.m_7755_().getString();
		d.m_77762_();
		ItemStack stack = new ItemStack(stone);
		Relics.claim(stack, player);
		// When the inventory cannot take the stack it is dropped at the player with m_36176_.
		if (!player.m_150109_().m_36054_(stack))
		{
			player.m_36176_(stack, false);
		}
		player.f_36095_.m_38946_();
		player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), EternitySounds.OMEN_SHIMMER.get(), SoundSource.PLAYERS, 1.5F, 0.6F);
		MutableComponent notice = Component.m_237113_(player.m_7755_().getString() + " now holds the Power Stone.");
		notice.m_6270_(notice.m_7383_().m_131140_(ChatFormatting.LIGHT_PURPLE));
		// Every player on the server is told who holds the stone.
		player.f_8924_.m_6846_().m_240416_(notice, false);
		return true;
	}

	// -- keeping Tamarata a place -----------------------------------------------------------------

	private void keepSafe(ServerLevel world)
	{
		// Runs every tick once the planet is broken; f_19789_ is zeroed for every player in the
		// level before the other checks.
		for (Player player : world.m_6907_())
		{
			player.f_19789_ = 0F;
			// Only server players below y 12 who are not excluded by m_5833_ are caught.
			if (!(player instanceof ServerPlayer) || player.m_20186_() >= 12D || player.m_5833_()) continue;
			// They go back to 16.5, 74, 21.5 with motion zeroed, keeping their view angles.
			EntityDestroyerArmor.place(player, 16.5D, 74D, 21.5D, player.m_146908_(), player.m_146909_());
			player.m_20256_(Vec3.f_82478_);
			status((ServerPlayer) player, "You drift back to the island where your journey began.", ChatFormatting.GRAY);
		}
	}

	/**
	 * Arrivals by dimension change, login or respawn all get the broken flag, so a client that
	 * missed the break still sees the current world.
	 */
	@SubscribeEvent
	public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event)
	{
		/* Tell the arriving client whether the planet is broken. */
		if (event.getTo() == Tamarata.dimension() && event.getEntity() instanceof ServerPlayer)
		{
			sendWorld((ServerPlayer) event.getEntity());
		}
	}

	@SubscribeEvent
	public void onLogin(PlayerEvent.PlayerLoggedInEvent event)
	{
		if (event.getEntity().m_9236_().m_46472_() == Tamarata.dimension() && event.getEntity() instanceof ServerPlayer)
		{
			sendWorld((ServerPlayer) event.getEntity());
		}
	}

	@SubscribeEvent
	public void onRespawn(PlayerEvent.PlayerRespawnEvent event)
	{
		if (event.getEntity().m_9236_().m_46472_() == Tamarata.dimension() && event.getEntity() instanceof ServerPlayer)
		{
			sendWorld((ServerPlayer) event.getEntity());
		}
	}

	public void sendWorld(ServerPlayer player)
	{
		// Flag 1 for broken, 0 for whole; the position fields are unused here and sent as zero.
		EternityNetwork.send(new MsgTribunalFx(MsgTribunalFx.CHAMPION_WORLD, 0D, 0D, 0D, 0D, 0D, 0D, planetBroken() ? 1 : 0, 0), player);
	}

	@SubscribeEvent
	public void onJoin(EntityJoinLevelEvent event)
	{
		Entity entity = event.getEntity();
		// Skipped when the level's f_46443_ is set.
		if (event.getLevel().f_46443_) return;
		// Since rocket is null outside a trade, any tagged rocket that joins then, including one
		// read back from a save, is refused.
		if (entity.m_19880_().contains(ROCKET) && entity != rocket)
		{
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public void onInteract(PlayerInteractEvent.EntityInteract event)
	{
		if (event.getTarget().m_19880_().contains(ROCKET))
		{
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public void onInteractAt(PlayerInteractEvent.EntityInteractSpecific event)
	{
		if (event.getTarget().m_19880_().contains(ROCKET))
		{
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public void onAttack(AttackEntityEvent event)
	{
		if (event.getTarget().m_19880_().contains(ROCKET))
		{
			event.setCanceled(true);
		}
	}

	public String describe()
	{
		ChampionData d = data();
		StringBuilder line = new StringBuilder("The Champion is ");
		// A phase not listed adds nothing and leaves the sentence unfinished.
		switch (d.phase)
		{
			case RESIDENT:
				line.append("in his Colosseum");
				break;
			case DUEL:
				line.append("fighting");
				break;
			case BREAKING:
				// Ticks shown as whole seconds: 250 ticks reads as 12s.
				line.append("breaking Tamarata (").append(d.breakTicks / 20).append("s in)");
				break;
			case STRANDED:
				line.append("stranded in the wreck of Tamarata");
				break;
			case DEPARTED:
				line.append("gone, in someone's rocket");
				break;
			default:
				break;
		}
		if (body != null)
		{
			// Rage printed as a rounded percentage: 0.73 reads as 73%.
			line.append(String.format(", %s at %.0f %.0f %.0f, rage %.0f%% (%s)",
				body.getState().name().toLowerCase(), body.m_20185_(), body.m_20186_(), body.m_20189_(),
				body.getRage() * 100F, EntityChampion.stageName(body.getStage())));
		}
		else
		{
			line.append(", not present");
		}
		return line.toString();
	}

	// -- commands -------------------------------------------------------------------------------

	/** To the wreck if the planet is broken, otherwise to the colosseum. */
	public static void visit(ServerPlayer player)
	{
		// The wreck arrival point matches where keepSafe sends falling players; before the break
		// the player lands west of the arena.
		if (INSTANCE.planetBroken())
		{
			Teleport.player(player, Tamarata.dimension(), 16.5D, 73D, 21.5D, false);
		}
		else
		{
			Teleport.player(player, Tamarata.dimension(), 115D, 72D, 16.5D, true);
		}
	}

	/** Forces the planet breaker: through his duel if possible, otherwise on the spot. */
	public boolean forceBreak(ServerPlayer player)
	{
		// Returns false once the planet is broken, so it can't break twice.
		ChampionData d = data();
		if (d.planetDestroyed) return false;
		// In a duel he is sent to full rage and ordered into the breaker, which then lands through
		// planetBreaker.
		if (body != null && d.phase == ChampionData.Phase.DUEL)
		{
			body.setRage(1F);
			body.order(EntityChampion.Move.BREAKER);
			return true;
		}
		// A resident body in the caller's level starts a duel with the caller first, so
		// planetBreaker finds the DUEL phase it needs.
		if (body != null && player.m_9236_() == body.m_9236_() && d.phase == ChampionData.Phase.RESIDENT)
		{
			beginDuel(body, player);
			body.setRage(1F);
			body.order(EntityChampion.Move.BREAKER);
			return true;
		}
		/* Otherwise break it directly at the arena. */
		ServerLevel world = ServerLifecycleHooks.getCurrentServer().m_129880_(Tamarata.dimension());
		if (world == null) return false;
		breakPlanet(world, 168.5D, 70D, 16.5D);
		d.phase = ChampionData.Phase.BREAKING;
		d.m_77762_();
		return true;
	}

	/** Resets the world to a ready, unbroken Tamarata. */
	public void restore()
	{
		ChampionData d = data();
		// vanish removes the body and soldiers first; any rocket is removed too, and the trade is
		// cancelled.
		vanish();
		if (rocket != null) rocket.m_146870_();
		rocket = null;
		trader = null;
		tradeTicks = -1;
		d.phase = ChampionData.Phase.RESIDENT;
		d.planetDestroyed = false;
		d.breakTicks = 0;
		d.stoneTaken = false;
		d.stoneHolder = "";
		// Remembered rage is cleared, but respect counts are kept.
		d.rage.clear();
		d.m_77762_();
		TamarataBreaker.INSTANCE.reset();
		// Tells clients in Tamarata the planet is whole again.
		EternityNetwork.sendToDimension(new MsgTribunalFx(MsgTribunalFx.CHAMPION_WORLD, 0D, 0D, 0D, 0D, 0D, 0D, 0, 0), Tamarata.dimension());
	}

	public void forceStrand()
	{
		ChampionData d = data();
		ServerLevel world = ServerLifecycleHooks.getCurrentServer().m_129880_(Tamarata.dimension());
		// Breaks the planet first if needed, then skips the breaking scene and goes straight to
		// STRANDED.
		if (!d.planetDestroyed && world != null)
		{
			breakPlanet(world, 168.5D, 70D, 16.5D);
		}
		d.phase = ChampionData.Phase.STRANDED;
		// At least 1, so a broken planet never reports zero break time.
		d.breakTicks = Math.max(d.breakTicks, 1);
		d.m_77762_();
		strandedLine = 0;
		nextLine = tick + 20;
		if (body != null)
		{
			body.drift(driftPoint());
		}
	}

	// -- plumbing -------------------------------------------------------------------------------

	private static void fx(Level world, byte type, double x, double y, double z, double a, double b, double c, int id, int time)
	{
		// Every client in the level's dimension receives the effect.
		EternityNetwork.sendToDimension(new MsgTribunalFx(type, x, y, z, a, b, c, id, time), world.m_46472_());
	}

	private static void sound(ServerLevel world, Vec3 at, SoundEvent sound, float volume, float pitch)
	{
		// A volume of zero or below plays nothing.
		if (volume > 0F)
		{
			world.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.HOSTILE, volume, pitch);
		}
	}

	private static double horizontal(Entity first, Entity second)
	{
		// Same x–z distance as near, between two entities.
		double dx = first.m_20185_() - second.m_20185_(), dz = first.m_20189_() - second.m_20189_();
		return Math.sqrt(dx * dx + dz * dz);
	}

	private static void status(ServerPlayer player, String text, ChatFormatting colour)
	{
		MutableComponent message = Component.m_237113_(text);
		message.m_6270_(message.m_7383_().m_131140_(colour));
		// Sent through m_5661_ with true rather than to the chat log.
		player.m_5661_(message, true);
	}
}
