/*
 * Runs one King's Table game at a time as a server-side world event. begin records every block in
 * a 23 by 25 by 9 footprint around the player and builds the board outward in rings. From then on
 * the server tick drives the saved phase: arriving, opening, stakes, rules, playing, lost and
 * collapse. Each phase's scenes are timed beats queued with at and started with play. During play
 * a finer Stage machine passes the turn between the player's taps or the fellowship's votes, the
 * raiders' side, and the cheats that rewrite the board through the shared cheats list. Saved state
 * lives in GrandmasterData, so a reload can resume from the stored phase and game; entity handles,
 * animations and votes live only in memory and are rebuilt or dropped. Every visible change
 * reaches clients as a full board tag through sync, and the ending puts the recorded blocks back
 * ring by ring and returns the pot.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.Eternity;
import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.block.BlockBoard;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.entity.EntityAdamWarlock;
import com.veldeno.eternity.entity.EntityGrandmaster;
import com.veldeno.eternity.entity.EntityMagus;
import com.veldeno.eternity.entity.NorsePose;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.infinity.items.InventoryInfinityGauntlet;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityGauntlet;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgGrandmaster;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.story.StoryData;
import com.veldeno.eternity.story.StoryDirector;
import com.veldeno.eternity.story.Talk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The Grandmaster's game of King's Table: lays his board out around the
 * player, runs the scripted scenes and the play, and puts back everything the
 * board covered once it is over.
 */
public final class GrandmasterDirector {

    /**
     * The only instance, since the constructor is private. Every event handler and every field
     * below belong to this one object, and begin refuses to start while a game is active, so there
     * is at most one board in the world.
     */
    public static final GrandmasterDirector INSTANCE = new GrandmasterDirector();

    /** Square edge length in blocks. */
    public static final int SQ = 3;
    /** Squares per side. */
    public static final int N = 7;
    /**
     * One rim block on each side of the 21 square blocks. Squares occupy offsets 1 to 21, and face
     * and squareAt treat offsets 0 and 22 as rim.
     */
    public static final int WIDTH = 2 + SQ * N;              // 23
    /**
     * Rows 0 to 22 hold the board and its rim. Rows 23 and 24 hold the strip, and the last row
     * carries the pedestal one block up.
     */
    private static final int DEPTH = 1 + SQ * N + 3;         // board plus the walk strip -- 25
    /**
     * Layers recorded and cleared from board level upward. begin refuses a site whose origin y
     * plus this reaches past the level's height value.
     */
    private static final int HEIGHT = 9;

    /**
     * arriving spawns the body at tick 26 (this minus 24). The opening waits for tick 90 (this
     * plus 40), and also for the ring build to have finished.
     */
    private static final int BUILD_TICKS = 50;
    /**
     * PLAYER_MOVE waits exactly this many stage ticks before resolve plays the move, so the
     * client's slide and the server's board change line up.
     */
    private static final int PLAYER_SLIDE = 14;
    /**
     * Length of a carry by the Warlock or the Magus. carry divides stageTicks by the animation's
     * own length, which is this value for carries.
     */
    private static final int CARRY_TICKS = 34;
    /**
     * Used when the Grandmaster moves a raider himself, for each non-conjure cheat, and for each
     * out-of-turn move while the board is seized.
     */
    private static final int CONDUCT_TICKS = 30;
    /**
     * Length of a cheat that creates or converts a piece in place, rather than moving one.
     */
    private static final int CONJURE_TICKS = 26;

    /** Piece animation kinds, for the client's arc and the animation length. */
    public static final int ANIM_SLIDE = 0, ANIM_CARRY = 1, ANIM_CONDUCT = 2, ANIM_CONJURE = 3;

    /**
     * Held only in memory. After a reload, resume rebuilds it from the saved phase and whose turn
     * it is, so any animation or cheat that was in progress is dropped.
     */
    private enum Stage {
        /** The board waits for the player. */
        WAIT,
        /** The player's piece is gliding into place. */
        PLAYER_MOVE,
        /** The raiders' side is choosing its move. */
        THINK,
        /** The Warlock or the Magus goes over the raider to lift it. */
        APPROACH,
        /** The raider is on its way to its destination. */
        CARRY,
        /** The raider lands and the board takes the captures. */
        SETTLE,
        /** A cheat plays out. */
        CHEAT,
        /** The script is running. */
        SCENE,
        /** Between games, after a loss. */
        PAUSE,
        /** The Magus has taken the board and moves raiders out of turn. */
        SEIZED
    }

    // -- state -----------------------------------------------------------------

    private final Random rand = new Random();
    /**
     * Fetched lazily through data(). reset nulls it so the next access fetches the saved copy
     * again.
     */
    private GrandmasterData data;
    /**
     * Null after reset or a reload. onServerTick rebuilds it from the saved game before anything
     * else reads it.
     */
    private Kingstable game;

    /**
     * Cached entity handles. ensureBodies re-finds or respawns them whenever the handle has gone
     * stale.
     */
    @Nullable private EntityGrandmaster body;
    @Nullable private EntityAdamWarlock warlock;
    /**
     * phaseTicks only advance on ticks the game runs, so scenes pause while nobody is near.
     * stageTicks may be set negative to lengthen the next wait.
     */
    private int phaseTicks, stageTicks;
    private Stage stage = Stage.WAIT;

    /** The square the player has lifted, or -1. */
    private int selected = -1;
    /** Destinations lit up for {@link #selected}. Synced. */
    private int[] targets = new int[0];

    /** The move being played, encoded from*49+to, or -1. */
    private int raiderMove = -1;
    /** Cheat moves still to play out; each is {from, to, animation kind, hand?, becomes?, together?}. */
    private final List<int[]> cheats = new ArrayList<>();
    /** Animation the client is drawing: {from, to, kind, ticks}. Synced. */
    private int[] anim;
    /**
     * World game time when anim began. The client uses it to work out how far along the piece is.
     */
    private long animStart;
    private int[] animTaken = new int[0];
    /** Scripted beats to run, for cutscenes. */
    private final List<Beat> script = new ArrayList<>();
    /**
     * Counts up from 0 after play. It stops advancing while the script is empty and no done action
     * is pending.
     */
    private int scriptTicks;
    /**
     * Runs once the script has emptied, then is cleared. Several endings leave it as an empty
     * action so that the empty-script checks decide what happens next.
     */
    private Runnable scriptDone;
    /**
     * Starts at -100 so the first strike passes the six-tick gap that strike enforces.
     */
    private long lastStrike = -100;
    /**
     * Strikes since the last reset. strike uses it both to pick a scolding line and to force a
     * groan on the first strike.
     */
    private int strikes;
    /**
     * The body's tick count at its last groan. strike waits more than 50 body ticks between
     * groans.
     */
    private int lastGroan = -1000;
    /** The cheat count when the Warlock walked off. */
    private int cheatsAtWalk;
    /**
     * Keeps the Warlock's reminder to once per game, once he has walked off.
     */
    private boolean warlockHinted;
    /** Ring being built/restored around the board, or -1. */
    private int buildRing = -1;
    /**
     * Next ring to restore, or -1. Setting it to 0 starts the teardown that ends in finish.
     */
    private int restoreRing = -1;
    /** Whether the Warlock's walk-off scene has played. */
    private boolean scene6b;
    /** The player woke while the Grandmaster was due. */
    private boolean pendingWake;
    /** Who the rules cutscene is for; only their skip counts. */
    @Nullable private UUID rulesWatcher;
    /** Whether the rules cutscene has been cut or finished, so it cannot run twice. */
    private boolean rulesOver;
    /**
     * Counts ticks while it is the player's move and the player can be found.
     */
    private int hintTicks;
    /** Ticks left before a pending sync is sent. */
    private int dirty;
    /**
     * Sent to clients as "stopped" whenever the game is known. Set when a collapse or a Magus
     * ending halts the stone, and cleared again in finish.
     */
    private boolean stopped;
    /** Where the stone comes to rest when the game ends. */
    @Nullable private Vec3 restAt;
    /**
     * Present only in games where the Magus is the opponent. ensureBodies keeps it during stakes,
     * rules, play and lost.
     */
    @Nullable private EntityMagus magus;
    /** True once the Magus has taken the board. */
    private boolean seized;
    /**
     * outOfTurn counts the Magus's moves since he seized the board, and three of them end the
     * game. nextSeize is the stage tick at which the next one starts.
     */
    private int outOfTurn, nextSeize;
    /** The player move the Warlock last advised on. */
    private int advisedAt = -2;
    /** The coaching currently on the player's board: {from, to, take0, take1}. */
    @Nullable private int[] hinted;
    /** The walls raised around the throne, so they can be brought down again. */
    private final List<BlockPos> walls = new ArrayList<>();
    /** True once the Magus and Warlock have been handed to the story. */
    private boolean handedOver;
    /** A second animation that runs alongside {@link #anim}. Synced. */
    @Nullable private int[] anim2;
    /**
     * Eight ticks after animStart, matching the eight-tick lag that cheating applies when it reads
     * anim2.
     */
    private long anim2Start;
    /** The player move on which the Magus last cheated. */
    private int magusCheatAt = -10;
    /** How many times the Magus has cheated this game. */
    private int magusCheated;

    /** The Magus is holding the Grandmaster by the throat. */
    private boolean holding;
    /**
     * Ticks since the lift began. holdTick eases the body into the grip over the first 8 ticks.
     */
    private int holdTicks;
    /** Where the hold began, so he is carried up from his feet. */
    private Vec3 holdFrom = Vec3.f_82478_;

    /** The piece each player has picked up. */
    private final Map<UUID, Integer> picks = new LinkedHashMap<>();
    /** The move each player has voted for, encoded {@code from*49+to}. */
    private final Map<UUID, Integer> moveVotes = new LinkedHashMap<>();
    /**
     * World time of the first vote still standing, or -1. It starts the MOVE_VOTE_WINDOW
     * countdown.
     */
    private long firstMoveVote = -1;

    /** How long the fellowship may disagree before the most-wanted move is played anyway. */
    private static final int MOVE_VOTE_WINDOW = 600;
    /**
     * Carriers hover 0.6 above this, and approach aims 0.4 higher still, for the Magus and for the
     * first hover target sent to the Warlock.
     */
    private static final double PIECE_TOP = 3.2;

    /**
     * 0 to 3 for the house's cheats, as beginCheat lists, and 10 plus the plan kind for a Magus
     * cheat. afterCheat treats 1 as the house overruling the Warlock.
     */
    private int cheatKind;
    /**
     * Values for a cheat's fourth entry, read by hand().
     */
    private static final int HOUSE = 0, MAGUS = 1;
    private static final int ANSWER_LAG = 8;

    /**
     * A script action. at is a script tick counted from the last play call, not from world time.
     */
    private record Beat(int at, Runnable run) {}

    /**
     * Private, so INSTANCE stays the only director.
     */
    private GrandmasterDirector() {}

    private GrandmasterData data() {
        // Kept cached until reset or end drops it.
        if (data == null) data = GrandmasterData.get();
        return data;
    }

    /** Forget everything in memory. The saved state is untouched. */
    public void reset() {
        // begin calls this before setting up a new game. end and forget reach it through end.
        // Saved data is not touched, and nulling data makes the next data() call fetch it again.
        data = null;
        game = null;
        body = null;
        warlock = null;
        script.clear();
        cheats.clear();
        stage = Stage.WAIT;
        selected = -1;
        targets = new int[0];
        anim = null;
        restoreRing = -1;
        buildRing = -1;
        scene6b = false;
        warlockHinted = false;
        cheatsAtWalk = 0;
        stopped = false;
        restAt = null;
        strikes = 0;
        magus = null;
        seized = false;
        outOfTurn = 0;
        advisedAt = -2;
        hinted = null;
        walls.clear();
        // Also empties picks and votes, so no leftover vote can carry into the next game.
        clearVotes();
        anim2 = null;
        magusCheatAt = -10;
        magusCheated = 0;
        holding = false;
        handedOver = false;
    }

    // -- board geometry ----------------------------------------------------------

    private BlockPos origin() {
        // Read from the saved data, so all geometry follows the saved board even after a reload.
        return data().origin;
    }

    /** The world point over the centre of square {@code i}, at board height. */
    public Vec3 centre(int i) {
        // Worked example: a square in column 3 gives o.x + 1 + 9 + 1.5 = o.x + 11.5, which is the
        // middle of block column 11. The y is one above the board surface, where pieces stand.
        BlockPos o = origin();
        return new Vec3(o.m_123341_() + 1 + Kingstable.x(i) * SQ + SQ / 2.0,
                o.m_123342_() + 1, o.m_123343_() + 1 + Kingstable.y(i) * SQ + SQ / 2.0);
    }

    /** The centre of the board. */
    private Vec3 middle() {
        BlockPos o = origin();
        // c is 3, so this is centre() of the square at column 3 and row 3. It is computed
        // directly, without going through Kingstable.
        int c = N / 2;
        return new Vec3(o.m_123341_() + 1 + c * SQ + SQ / 2.0, o.m_123342_() + 1, o.m_123343_() + 1 + c * SQ + SQ / 2.0);
    }

    /** The pedestal at the end of the walk strip, where stakes are laid. */
    private BlockPos pedestal() {
        BlockPos o = origin();
        // Integer division makes SQ / 2 equal 1, so x is o.x + 11, the strip's spine, and z is o.z
        // + 24, the last strip row. This is where planned puts the pedestal.
        return new BlockPos(o.m_123341_() + 1 + (N / 2) * SQ + SQ / 2, o.m_123342_() + 1, o.m_123343_() + WIDTH + 1);
    }

    /** The square under a board block, or -1. */
    public int squareAt(BlockPos pos) {
        BlockPos o = origin();
        // Only blocks in the board's own layer count. Walls raised above a square are not taken
        // for it.
        if (pos.m_123342_() != o.m_123342_()) return -1;
        // Worked example: a block at o.x + 11 and o.z + 4 gives dx 10 and dz 3, so column 10 / 3 =
        // 3 and row 3 / 3 = 1. The rim offsets 0 and 22 give -1 and 21, and both are rejected.
        int dx = pos.m_123341_() - o.m_123341_() - 1, dz = pos.m_123343_() - o.m_123343_() - 1;
        if (dx < 0 || dz < 0 || dx >= WIDTH - 2 || dz >= WIDTH - 2) return -1;
        return Kingstable.at(dx / SQ, dz / SQ);
    }

    private boolean onBoard(BlockPos pos) {
        // Covers the whole footprint, including the strip and the air above it. The interaction
        // guards use it so nothing can be used or placed anywhere the game will later restore.
        BlockPos o = origin();
        return pos.m_123341_() >= o.m_123341_() && pos.m_123341_() < o.m_123341_() + WIDTH
                && pos.m_123343_() >= o.m_123343_() && pos.m_123343_() < o.m_123343_() + DEPTH
                && pos.m_123342_() >= o.m_123342_() && pos.m_123342_() < o.m_123342_() + HEIGHT;
    }

    /** The board surface for column/row, at board height. */
    private static BlockState face(int dx, int dz) {
        BlockBoard.Face face;
        // Rim on the outer ring of offsets. The strip beyond row 22 never reaches this method,
        // because planned only asks for faces where dz is below WIDTH.
        if (dx == 0 || dz == 0 || dx == WIDTH - 1 || dz == WIDTH - 1) {
            face = BlockBoard.Face.RIM;
        } else {
            // Subtracting 1 drops the rim before dividing into squares. For example, dx 10 and dz
            // 4 give column 3 and row 1.
            int sq = Kingstable.at((dx - 1) / SQ, (dz - 1) / SQ);
            // The throne and the refuges take priority. Other squares alternate gold and blue by
            // the parity of x + y, so (0, 1) is blue and (1, 1) is gold.
            face = Kingstable.isThrone(sq) ? BlockBoard.Face.THRONE
                    : Kingstable.isRefuge(sq) ? BlockBoard.Face.REFUGE
                    : (Kingstable.x(sq) + Kingstable.y(sq)) % 2 == 0 ? BlockBoard.Face.GOLD
                    : BlockBoard.Face.BLUE;
        }
        return EternityBlocks.BOARD.get().m_49966_().m_61124_(BlockBoard.COLOR, face);
    }

    // -- the player and the rest of the fellowship -------------------------------

    @Nullable
    private ServerLevel world() {
        // The board's level comes from the saved dimension key, so the result does not depend on
        // where the player currently is.
        return ServerLifecycleHooks.getCurrentServer().m_129880_(data().dimension);
    }

    @Nullable
    private ServerPlayer player() {
        ServerLevel world = world();
        if (world == null || data().player == null) return null;
        // Looked up by UUID in the board's level only. A player who has gone to another dimension
        // counts as absent here.
        Player p = world.m_46003_(data().player);
        return p instanceof ServerPlayer sp && !sp.m_213877_() ? sp : null;
    }

    /** Everyone standing near the board, the player first. */
    private List<ServerPlayer> nearBoard() {
        List<ServerPlayer> out = new ArrayList<>();
        ServerLevel world = world();
        if (world == null) return out;
        Vec3 mid = middle();
        ServerPlayer first = player();
        for (Player p : world.m_6907_()) {
            if (!(p instanceof ServerPlayer sp) || !p.m_6084_() || p.m_5833_()) continue;
            // Squared-distance check against 96 blocks, which is 9216. lineToOthers and the tick's
            // presence test use the same reach.
            if (p.m_20275_(mid.f_82479_, mid.f_82480_, mid.f_82481_) >= 96.0 * 96.0) continue;
            // The game's own player is put at index 0, so callers such as the hand-over beat can
            // take get(0) as the preferred player.
            if (p == first) out.add(0, sp); else out.add(sp);
        }
        return out;
    }

    private boolean due(ServerPlayer player) {
        // A bit mask of the stones the player carries. It is used both for counting and for
        // testing the Mind Stone's bit.
        int mask = InfinityStones.scan(player);
        // One stone fewer is enough once the Magus has risen.
        int need = EternityConfig.grandmaster.stonesToCome - (StoryDirector.INSTANCE.magusRisen(player) ? 1 : 0);
        // Every condition must hold: the feature is on, no game is running or has finished, the
        // player is in the fixed dimension named here and is not a spectator, has enough stones,
        // does not carry the Mind Stone, and the Mind Stone is not claimed.
        return EternityConfig.grandmaster.enabled
                && !data().finished && !data().active()
                && player.m_9236_().m_46472_() == Level.f_46428_
                && !player.m_5833_()
                && InfinityStones.count(mask) >= need
                && (mask & InfinityStones.bit(EnumInfinityStone.MIND)) == 0
                && !Relics.isClaimed(Relics.Kind.MIND_STONE);
    }

    /**
     * Start his game with this player, at their feet.
     *
     * @return null if he came, or a line saying why not.
     */
    @Nullable
    public String begin(ServerPlayer player) {
        // The Magus becomes the opponent exactly when the story says he has risen for this player.
        return begin(player, StoryDirector.INSTANCE.magusRisen(player));
    }

    /** Start his game with the Magus as the opponent. */
    @Nullable
    public String beginMagus(ServerPlayer player) {
        return begin(player, true);
    }

    @Nullable
    private String begin(ServerPlayer player, boolean magusPlays) {
        GrandmasterData d = data();
        // Only one board at a time. The refusal names the player the current game belongs to.
        if (d.active()) return "The Grandmaster is already playing " + d.playerName + '.';
        if (EternityBlocks.BOARD.get() == null) return "The board is not registered.";
        // reset also drops the cached data, so it is fetched again on the next line.
        reset();
        d = data();

        ServerLevel world = player.m_284548_();
        // Uses the block containing a point 0.2 above the player's feet. The board surface then
        // goes one below that block.
        BlockPos feet = BlockPos.m_274561_(player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_());
        // Centred on the player, the board surface one below their feet.
        BlockPos o = new BlockPos(Mth.m_14107_(player.m_20185_()) - WIDTH / 2, feet.m_123342_() - 1, Mth.m_14107_(player.m_20189_()) - WIDTH / 2);
        // The whole footprint must fit vertically, with origin y at least 2 and origin y + 9 no
        // higher than the level's height value.
        if (o.m_123342_() < 2 || o.m_123342_() + HEIGHT > world.m_141928_()) {
            return "There is no room here for his board.";
        }

        d.origin = o;
        d.dimension = player.m_9236_().m_46472_();
        d.player = player.m_20148_();
        d.playerName = player.m_7755_().getString();
        d.phase = GrandmasterData.Phase.ARRIVING;
        // Integrity starts at the configured strength. strike lowers it and collapse sets it to 0.
        d.integrity = EternityConfig.grandmaster.boardStrength;
        // One crack count per square, for all 49 squares. A count of 3 marks the square as
        // shattered.
        d.cracks = new int[N * N];
        d.cheats = 0;
        d.games = 0;
        d.playerMoves = 0;
        d.potLost = false;
        d.staked = false;
        d.pot.clear();
        d.potOwners.clear();
        // Every game starts with the Warlock absent. The opening beats bring him in as opponent,
        // or as ally when the Magus plays.
        d.warlock = GrandmasterData.Warlock.ABSENT;
        d.magus = magusPlays;

        // Record everything first, so it can all be put back.
        cover(world);
        game = Kingstable.opening(rand);
        // The game is saved straight away, so a reload during the build can rebuild it from the
        // data.
        d.game = game.save();
        d.m_77762_();

        // With buildRing at 0 the tick starts laying rings, one every third tick.
        phaseTicks = 0;
        buildRing = 0;
        Eternity.LOG.info("The Grandmaster lays his board out around {} at {}{}.",
                player.m_7755_().getString(), o, magusPlays ? ", for the Magus" : "");
        return null;
    }

    /** Record every block in the footprint, and every block entity. */
    private void cover(ServerLevel world) {
        // Index layout is (dy * DEPTH + dz) * WIDTH + dx, which gives 23 * 25 * 9 = 5175 entries.
        // Example: dx 1, dy 0, dz 2 is stored at 2 * 23 + 1 = 47.
        GrandmasterData d = data();
        BlockPos o = d.origin;
        d.covered = new int[WIDTH * DEPTH * HEIGHT];
        d.coveredTiles = new ListTag();
        for (int dy = 0; dy < HEIGHT; dy++)
            for (int dz = 0; dz < DEPTH; dz++)
                for (int dx = 0; dx < WIDTH; dx++) {
                    BlockPos pos = o.m_7918_(dx, dy, dz);
                    BlockState state = world.m_8055_(pos);
                    // Each state is stored as an int id, and restoreRing turns it back into a
                    // state.
                    d.covered[(dy * DEPTH + dz) * WIDTH + dx] = Block.m_49956_(state);
                    BlockEntity tile = world.m_7702_(pos);
                    if (tile != null) {
                        // The saved tag of each block entity. restoreRing reads its x, y and z
                        // back to find where to recreate it.
                        d.coveredTiles.add(tile.m_187480_());
                    }
                }
    }

    // -- building and restoring --------------------------------------------------

    /** The block a footprint position should be once built; {@code null} is air. */
    @Nullable
    private static BlockState planned(int dx, int dy, int dz) {
        // Every layer-0 cell of the first 23 rows is a board face, including the rim.
        if (dy == 0 && dz < WIDTH) return face(dx, dz);
        // The walk strip's spine, and the pedestal at its end.
        if (dy == 0 && dx == WIDTH / 2 || dy == 1 && dx == WIDTH / 2 && dz == DEPTH - 1) {
            return EternityBlocks.BOARD.get().m_49966_().m_61124_(BlockBoard.COLOR, BlockBoard.Face.RIM);
        }
        // Everything else in the footprint is to be cleared to air.
        return null;
    }

    /** Put one ring of blocks in, every layer. */
    private void buildRing(ServerLevel world, int ring) {
        BlockPos o = origin();
        int c = WIDTH / 2;
        for (int dz = 0; dz < DEPTH; dz++)
            for (int dx = 0; dx < WIDTH; dx++) {
                // Ring is the Chebyshev distance from column 11, row 11. For example (0, 0) is
                // ring 11 and (0, 24) is ring 13, so rings past 13 place nothing and only take up
                // their three ticks.
                if (Math.max(Math.abs(dx - c), Math.abs(dz - c)) != ring) continue;
                for (int dy = 0; dy < HEIGHT; dy++) {
                    BlockPos pos = o.m_7918_(dx, dy, dz);
                    BlockState want = planned(dx, dy, dz);
                    // Strip rows off the spine. There, only cells with a planned block would
                    // change, and with the checks below those are left as the world had them.
                    boolean walk = dz >= WIDTH && dx != c;
                    // Beside the walk strip the world is left alone.
                    if (walk && want == null) continue;
                    set(world, pos, want != null ? want : Blocks.f_50016_.m_49966_());
                }
            }
        // Sent within 160 blocks of the board's middle in its dimension, with the ring number as
        // its value.
        EternityNetwork.sendAround(MsgGrandmaster.fx((byte) 6, middle(), Vec3.f_82478_, ring),
                data().dimension, middle().f_82479_, middle().f_82480_, middle().f_82481_, 160.0);
    }

    private static void set(Level world, BlockPos pos, BlockState state) {
        // Any block entity at the position is removed before the new state is set.
        if (world.m_7702_(pos) != null) world.m_46747_(pos);
        world.m_7731_(pos, state, 18);
    }

    /** Put back everything recorded in one ring. */
    private void restoreRing(ServerLevel world, int ring) {
        GrandmasterData d = data();
        BlockPos o = d.origin;
        int c = WIDTH / 2;
        // finish replaces covered with an empty array, so any later restore call returns here and
        // does nothing.
        if (d.covered.length != WIDTH * DEPTH * HEIGHT) return;
        for (int dz = 0; dz < DEPTH; dz++)
            for (int dx = 0; dx < WIDTH; dx++) {
                if (Math.max(Math.abs(dx - c), Math.abs(dz - c)) != ring) continue;
                for (int dy = 0; dy < HEIGHT; dy++) {
                    BlockPos pos = o.m_7918_(dx, dy, dz);
                    BlockState was = Block.m_49803_(d.covered[(dy * DEPTH + dz) * WIDTH + dx]);
                    // Only positions that differ from the recording are written, so parts of the
                    // board that are already gone cost nothing.
                    if (world.m_8055_(pos) != was) {
                        set(world, pos, was);
                    }
                }
            }
        // Block entities are recreated after their ring's blocks, using the state just restored. A
        // tag that yields no entity is skipped.
        for (int i = 0; i < d.coveredTiles.size(); i++) {
            CompoundTag tag = d.coveredTiles.m_128728_(i);
            BlockPos pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
            int dx = pos.m_123341_() - o.m_123341_(), dz = pos.m_123343_() - o.m_123343_();
            if (Math.max(Math.abs(dx - c), Math.abs(dz - c)) != ring) continue;
            BlockEntity tile = BlockEntity.m_155241_(pos, world.m_8055_(pos), tag);
            if (tile != null) world.m_151523_(tile);
        }
    }

    private void restoreAll(ServerLevel world) {
        // Every ring from 0 to WIDTH in one call. end uses it so the teardown takes no ticks.
        for (int ring = 0; ring <= WIDTH; ring++)
            restoreRing(world, ring);
    }

    // -- ending ------------------------------------------------------------------

    /** The board is taken down, whatever has happened, and the pot is returned. */
    public String end() {
        // Usable at any phase. Blocks, the pot, the entities and the client view are all cleared
        // before the cached state is forgotten.
        GrandmasterData d = data();
        if (!d.active()) return "The Grandmaster is not playing anyone.";
        ServerLevel world = world();
        // Without the level the blocks cannot be put back, but the pot is still returned and the
        // phase still ends.
        if (world != null) restoreAll(world);
        returnPot();
        dismissAll();
        d.phase = GrandmasterData.Phase.NONE;
        d.m_77762_();
        EternityNetwork.sendToAll(MsgGrandmaster.clear());
        // Captured before reset drops the cached data.
        String who = d.playerName;
        reset();
        return "The Grandmaster has packed his board away; everything it covered around " + who + " is back.";
    }

    /** Ends any game and forgets that he ever came, so he can come again. */
    public String forget() {
        // end's message is discarded. If no game was running it simply changes nothing before the
        // flags below are cleared.
        end();
        GrandmasterData d = data();
        // Clearing finished lets due() pass again, so dawn or waking can bring him back.
        d.finished = false;
        d.warlockRefused = false;
        d.phase = GrandmasterData.Phase.NONE;
        d.m_77762_();
        return "The Grandmaster's game is forgotten. He can come again.";
    }

    private void dismissAll() {
        // The Grandmaster and the Magus are discarded outright, while the Warlock is sent off
        // through his own dismiss.
        if (body != null && !body.m_213877_()) body.m_146870_();
        body = null;
        if (warlock != null && !warlock.m_213877_()) warlock.dismiss();
        warlock = null;
        if (magus != null && !magus.m_213877_()) magus.m_146870_();
        magus = null;
    }

    /** Everything in the pot goes back to whoever staked it, or to the player. */
    private void returnPot() {
        GrandmasterData d = data();
        @Nullable ServerPlayer player = player();
        // Pot and owner lists are matched by index. If an owner slot is missing or null, or that
        // player is offline, the stack goes to the game's player instead.
        for (int i = 0; i < d.pot.size(); i++) {
            UUID owner = i < d.potOwners.size() ? d.potOwners.get(i) : null;
            ServerPlayer to = owner != null ? ServerLifecycleHooks.getCurrentServer()
                    .m_6846_().m_11259_(owner) : null;
            // A copy is handed out, and the whole pot list is cleared right after.
            give(to != null ? to : player, d.pot.get(i).m_41777_());
        }
        d.pot.clear();
        d.potOwners.clear();
        d.potLost = false;
        d.m_77762_();
    }

    private void give(@Nullable ServerPlayer player, ItemStack stack) {
        // If the player is known and adding to their inventory succeeds, the menu is refreshed and
        // nothing is dropped.
        if (player != null && player.m_150109_().m_36054_(stack)) {
            player.f_36095_.m_38946_();
            return;
        }
        ServerLevel world = world();
        // With no level to drop the item into, the stack is only logged and is gone.
        if (world == null) {
            Eternity.LOG.error("The Grandmaster's pot could not be returned: {} is lost.", stack);
            return;
        }
        // Dropped at the player if there is one, otherwise half a block into and 1.5 above the
        // pedestal block, then lifted another 0.5.
        Vec3 at = player != null ? player.m_20182_() : Vec3.m_82528_(pedestal()).m_82520_(0.5, 1.5, 0.5);
        ItemEntity item = new ItemEntity(world, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, stack);
        item.m_149678_();
        world.m_7967_(item);
    }

    // -- the game ----------------------------------------------------------------

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick at its end, and only when the server has the level checked here.
        if (event.phase != TickEvent.Phase.END || ServerLifecycleHooks.getCurrentServer().m_129783_() == null) return;
        GrandmasterData d = data();
        if (!d.active()) return;
        ServerLevel world = world();
        if (world == null) return;

        // After a reload the game comes back from the saved data.
        if (game == null) {
            game = Kingstable.load(d.game);
            resume();
        }

        ServerPlayer player = player();
        // Someone must be within 96 blocks, either the game's player in the board's dimension or
        // anyone from nearBoard, and the level check on the middle position must pass.
        boolean here = (player != null && player.m_9236_().m_46472_() == d.dimension
                && player.m_20275_(middle().f_82479_, middle().f_82480_, middle().f_82481_) < 96.0 * 96.0
                || !nearBoard().isEmpty()) && world.m_46749_(BlockPos.m_274446_(middle()));
        // Nobody near and nothing being built, restored or collapsing: the whole tick is skipped,
        // so phaseTicks and every script pause until someone returns.
        if (!here && buildRing < 0 && restoreRing < 0 && d.phase != GrandmasterData.Phase.COLLAPSE) {
            return;
        }

        phaseTicks++;
        // Runs before the phase code, so the body, Warlock and Magus handles are current when
        // beats use them.
        ensureBodies(world);

        // One ring every third phase tick. Rings 0 to 23 are laid at ticks 3 to 72, and then the
        // client gets its first full sync.
        if (buildRing >= 0 && phaseTicks % 3 == 0) {
            buildRing(world, buildRing++);
            if (buildRing > WIDTH) {
                buildRing = -1;
                sync();
            }
        }
        // One ring every second tick, so the full teardown takes 48 ticks. finish runs after ring
        // 23, and the early return keeps the phase code off a finished game.
        if (restoreRing >= 0 && phaseTicks % 2 == 0) {
            restoreRing(world, restoreRing++);
            if (restoreRing > WIDTH) {
                restoreRing = -1;
                finish();
                return;
            }
        }

        // The script advances before the phase code, so a beat that changes the phase takes effect
        // within the same tick.
        tickScript();
        if (holding) holdTick();

        // Only three phases have per-tick logic. Opening, rules, lost and collapse are driven
        // entirely by their scripts.
        switch (d.phase) {
            case ARRIVING -> arriving(world, player);
            case STAKES -> stakes(player);
            case PLAYING -> playing(world, player);
            default -> {}
        }

        if (body != null) {
            // Worked example: strength 20 and integrity 15 give 1 - 15 / 20 = 0.25. Math.max keeps
            // a strength of 0 from dividing by zero.
            body.setBroken(1f - d.integrity / (float) Math.max(1, EternityConfig.grandmaster.boardStrength));
        }
        // dirty is a countdown. Setting it to 2 sends a single sync two ticks later, so several
        // changes made in the same tick share one message.
        if (dirty > 0 && --dirty == 0) sync();
        // A full resync every 100 phase ticks, so clients catch up even without a change.
        if (phaseTicks % 100 == 0) sync();
    }

    /** Pick the game up again after a reload, from the saved phase. */
    private void resume() {
        GrandmasterData d = data();
        // Stage and timing are rebuilt. Cheats, animations and votes that were in progress before
        // the reload are not restored.
        stage = Stage.WAIT;
        phaseTicks = 0;
        switch (d.phase) {
            // An unfinished arrival skips ahead to the opening script. The opening beats start
            // again from tick 0.
            case ARRIVING, OPENING -> {
                d.phase = GrandmasterData.Phase.OPENING;
                opening();
            }
            case STAKES -> stakesBegin();
            case PLAYING -> {
                // Play resumes on the saved turn. If the rivalry had already reached the
                // threshold, the Magus holds the board again at once.
                stage = game.raidersToMove ? Stage.THINK : Stage.WAIT;
                if (d.magus && d.rivalry >= EternityConfig.grandmaster.magusRivalry) seize();
            }
            // The rules cutscene restarts from its start, with a new watcher.
            case RULES -> rules();
            // A game lost just before the reload goes straight into the next one.
            case LOST -> newGame();
            // A collapse resumes as the teardown only. Its remaining beats do not run.
            case COLLAPSE -> restoreRing = 0;
            default -> {}
        }
        sync();
    }

    private void ensureBodies(ServerLevel world) {
        GrandmasterData d = data();
        // The cached body is dropped when it fails any of the four checks, including being in
        // another level.
        if (body == null || body.m_213877_() || body.m_9236_() != world || !body.isAddedToWorld()) {
            body = null;
            for (Entity e : LoadedEntities.of(world)) {
                // If several Grandmaster bodies are loaded, the last one in iteration order is
                // kept.
                if (e instanceof EntityGrandmaster gm && !e.m_213877_()) body = gm;
            }
            // None is spawned while arriving, where the script spawns one, or when done. None is
            // spawned in a collapse past 260 ticks either, after the beats that discard the body.
            if (body == null && d.phase != GrandmasterData.Phase.ARRIVING && d.phase != GrandmasterData.Phase.DONE
                    && !(d.phase == GrandmasterData.Phase.COLLAPSE && phaseTicks > 260)) {
                body = new EntityGrandmaster(world);
                Vec3 at = centre(Kingstable.at(4, 4));
                body.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                body.act(EntityGrandmaster.State.IDLE, -1);
                world.m_7967_(body);
            }
            // Whatever body is found or made is marked as managed by this director.
            if (body != null) body.setManaged(true);
        }

        // The Warlock is kept for these three states only. Absent and gone leave the handle alone.
        boolean wanted = d.warlock == GrandmasterData.Warlock.PLAYING
                || d.warlock == GrandmasterData.Warlock.WALKED
                || d.warlock == GrandmasterData.Warlock.ALLIED;
        if (wanted && (warlock == null || warlock.m_213877_() || warlock.m_9236_() != world || !warlock.isAddedToWorld())) {
            warlock = null;
            for (Entity e : LoadedEntities.of(world)) {
                if (e instanceof EntityAdamWarlock aw && !e.m_213877_()) warlock = aw;
            }
            if (warlock == null) {
                warlock = new EntityAdamWarlock(world);
                // A respawned Warlock goes to the post that matches his saved role: aside after
                // walking off, beside the player as an ally, otherwise over the far rim.
                Vec3 post = d.warlock == GrandmasterData.Warlock.WALKED ? warlockAside()
                        : d.warlock == GrandmasterData.Warlock.ALLIED ? warlockBeside() : warlockPost();
                warlock.m_6034_(post.f_82479_, post.f_82480_, post.f_82481_);
                world.m_7967_(warlock);
                warlock.script(true);
                if (d.warlock == GrandmasterData.Warlock.WALKED || d.warlock == GrandmasterData.Warlock.ALLIED) {
                    warlock.direct(EntityAdamWarlock.State.STAND, post, middle(), 0.1);
                } else {
                    warlock.direct(EntityAdamWarlock.State.HOVER, post, middle(), 0.1);
                }
            }
            // Scripted mode is re-applied on every re-find, not only when he is spawned.
            warlock.script(true);
        }

        // The Magus is at the table from the stakes until a game is over.
        boolean present = d.magus && (d.phase == GrandmasterData.Phase.STAKES
                || d.phase == GrandmasterData.Phase.RULES || d.phase == GrandmasterData.Phase.PLAYING
                || d.phase == GrandmasterData.Phase.LOST);
        // A Magus is adopted only if he is within 64 blocks (4096 squared) of the middle, so one
        // elsewhere in the level is not taken over.
        if (present && (magus == null || magus.m_213877_() || magus.m_9236_() != world || !magus.isAddedToWorld())) {
            magus = null;
            for (Entity e : LoadedEntities.of(world)) {
                if (e instanceof EntityMagus m && !e.m_213877_()
                        && e.m_20275_(middle().f_82479_, middle().f_82480_, middle().f_82481_) < 64 * 64) magus = m;
            }
            if (magus == null) {
                magus = new EntityMagus(world);
                Vec3 post = warlockPost();
                magus.m_6034_(post.f_82479_, post.f_82480_, post.f_82481_);
                magus.rest(NorsePose.HOVER);
                magus.act(NorsePose.HOVER);
                magus.hoverTo(post, 0.1);
                magus.look(middle());
                // If the spawn is refused the handle stays null, and the next tick tries again.
                if (!world.m_7967_(magus)) magus = null;
            }
        }
    }

    /** The opponent's post: in the air over the board's far edge. */
    private Vec3 warlockPost() {
        BlockPos o = origin();
        // Centred on the board in x, 4.5 above the surface, and 1.5 beyond the rim on the low-z
        // side.
        return new Vec3(o.m_123341_() + WIDTH / 2.0, o.m_123342_() + 4.5, o.m_123343_() - 1.5);
    }

    /** Where the Warlock stands once he has walked off: beside the board. */
    private Vec3 warlockAside() {
        BlockPos o = origin();
        // Off the board on the high-x side, 3.5 past the edge and 3.5 along z.
        return new Vec3(o.m_123341_() + WIDTH + 3.5, o.m_123342_() + 1.0, o.m_123343_() + 3.5);
    }

    /** Where the Warlock stands as the player's ally, at the near edge. */
    private Vec3 warlockBeside() {
        BlockPos o = origin();
        // 3.5 right of the centre line, on the near rim row at z offset 22.5, so he stands on the
        // player's side.
        return new Vec3(o.m_123341_() + WIDTH / 2.0 + 3.5, o.m_123342_() + 1.0, o.m_123343_() + WIDTH - 0.5);
    }

    // -- scripted beats ----------------------------------------------------------

    /** Queue a beat at script tick {@code tick}. */
    private void at(int tick, Runnable run) {
        // Beats are kept in queue order. tickScript runs all beats due on a tick in that order.
        script.add(new Beat(tick, run));
    }

    /** Start the script; {@code done} runs once everything queued has happened. */
    private void play(Runnable done) {
        // Must follow the at calls of its scene, because tick numbers count from here. Any beats
        // still queued from before keep their old numbers against the new count.
        scriptTicks = 0;
        scriptDone = done;
    }

    private void tickScript() {
        // Beats due are moved to a separate list before running. A beat that queues another, as
        // beginCheat does with scriptTicks + 55, then does not disturb the iteration.
        if (script.isEmpty() && scriptDone == null) return;
        Iterator<Beat> it = script.iterator();
        List<Beat> due = new ArrayList<>();
        while (it.hasNext()) {
            Beat b = it.next();
            if (b.at <= scriptTicks) {
                due.add(b);
                it.remove();
            }
        }
        // Incremented before running the due beats, so a beat that queues at(scriptTicks + n)
        // lands n ticks after the next tick.
        scriptTicks++;
        for (Beat b : due) b.run.run();
        // The done action is cleared before it runs, so it can call play with a new one, as the
        // opening does when it moves to the stakes.
        if (script.isEmpty() && scriptDone != null) {
            Runnable done = scriptDone;
            scriptDone = null;
            done.run();
        }
    }

    /** The Grandmaster says something. */
    private void gm(String line) {
        // Without a body, the line is spoken toward the player with a 96-block reach. With neither
        // a body nor a player, it is dropped.
        if (body != null) body.say(line);
        else if (world() != null && player() != null) {
            EntityGrandmaster.speak(world(), player(), -1, line, 96.0);
        }
    }

    private void wl(String line) {
        // Sent with the Warlock's entity id, or -1 when there is none, to every player near the
        // board.
        lineToOthers((byte) 1, warlock != null ? warlock.m_19879_() : -1, line, null);
    }

    /** The Magus speaks. */
    private void ml(String line) {
        lineToOthers((byte) 14, magus != null ? magus.m_19879_() : -1, line, null);
    }

    private void direction(String text) {
        // A stage direction sent with no entity id.
        lineToOthers((byte) 2, -1, text, null);
    }

    /** A hint to one player, over the hotbar. */
    private void hint(ServerPlayer player, String text) {
        MutableComponent line = Component.m_237113_(text);
        line.m_6270_(line.m_7383_().m_131140_(ChatFormatting.GOLD));
        // Sent as an overlay line rather than into chat.
        player.m_5661_(line, true);
    }

    private void act(EntityGrandmaster.State state) {
        if (body != null) body.act(state);
    }

    private void act(EntityGrandmaster.State state, int ticks) {
        if (body != null) body.act(state, ticks);
    }

    private void walk(Vec3 to) {
        if (body != null) body.walkTo(to);
    }

    private void look(@Nullable Vec3 at) {
        if (body != null) {
            body.lookAt(at);
            // Besides the look target, the body is also told to focus on the point. A null clears
            // the look target only.
            if (at != null) body.focus(at);
        }
    }

    private Vec3 eyes(@Nullable ServerPlayer player) {
        // With no player, he looks 1.6 above the board's middle.
        return player != null ? player.m_20299_(1.0F) : middle().m_82520_(0.0, 1.6, 0.0);
    }

    private void sound(SoundEvent sound, Vec3 at, float volume, float pitch) {
        ServerLevel world = world();
        if (world != null) {
            world.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.NEUTRAL, volume, pitch);
        }
    }

    private void fx(byte type, Vec3 a, Vec3 b, int value) {
        // Sent to players within 160 blocks of the middle, in the board's dimension.
        EternityNetwork.sendAround(MsgGrandmaster.fx(type, a, b, value),
                data().dimension, middle().f_82479_, middle().f_82480_, middle().f_82481_, 160.0);
    }

    // -- arriving ----------------------------------------------------------------

    private void arriving(ServerLevel world, @Nullable ServerPlayer player) {
        // The arrival opens with an effect and two sounds 1.5 above the middle, while the rings
        // are still being laid.
        if (phaseTicks == 1) {
            Vec3 c = middle().m_82520_(0.0, 1.5, 0.0);
            fx((byte) 2, c, Vec3.f_82478_, 60);
            sound(SoundEvents.f_12052_, c, 2.0F, 0.8F);
            sound(EternitySounds.OMEN_SHIMMER.get(), c, 2.0F, 1.0F);
        }
        // Tick 26: the body appears on the square at (4, 4), just above the surface.
        if (phaseTicks == BUILD_TICKS - 24) {
            body = new EntityGrandmaster(world);
            Vec3 at = centre(Kingstable.at(4, 4));
            body.m_6034_(at.f_82479_, at.f_82480_ + 0.1, at.f_82481_);
            // Facing the player straight away.
            body.m_146922_(player != null ? (float) Math.toDegrees(Math.atan2(
                    player.m_20189_() - at.f_82481_, player.m_20185_() - at.f_82479_)) - 90.0F : 0.0F);
            body.setManaged(true);
            world.m_7967_(body);
            body.act(EntityGrandmaster.State.ARRIVE);
            look(eyes(player));
            fx((byte) 2, at.m_82520_(0.0, 1.2, 0.0), Vec3.f_82478_, 80);
            sound(SoundEvents.f_11862_, at, 2.0F, 1.3F);
        }
        // Waits at least 90 ticks and for buildRing to return to -1, so the opening never starts
        // on a half-built board.
        if (phaseTicks >= BUILD_TICKS + 40 && buildRing < 0) {
            data().phase = GrandmasterData.Phase.OPENING;
            data().m_77762_();
            phaseTicks = 0;
            opening();
        }
    }

    // -- opening -----------------------------------------------------------------

    private void opening() {
        ServerPlayer player = player();
        // Stones in hand, as opposed to the mask that due() scans.
        int held = player != null ? InfinityStones.countHeld(player) : 0;
        // The champion variant needs the stone-taken flag and the player's name to equal the
        // recorded holder.
        boolean champion = player != null && ChampionData.get().stoneTaken
                && player.m_7755_().equals(ChampionData.get().stoneHolder);
        // Cleared so that beats from any earlier scene cannot fire during the opening.
        script.clear();

        at(10, () -> {
            act(EntityGrandmaster.State.PRESENT);
            look(eyes(player()));
            // With two or more stones he counts them aloud. number spells 0 to 6 and prints digits
            // above that.
            gm(held < 2 ? "There you are. I told them you'd come."
                    : number(held) + "! " + (champion ? "One of them off my brother. I told them." : "I told them."));
        });

        at(50, () -> walk(centre(Kingstable.at(2, 2)).m_82520_(1.5, 0.0, 0.0)));
        at(90, () -> {
            act(EntityGrandmaster.State.LAUGH);
            ServerPlayer p = player();
            // The story's record is consulted only when the story is enabled. Otherwise the plain
            // line is used.
            StoryData.Player sp = p != null && EternityConfig.story.enabled ? StoryData.get().player(p.m_20148_()) : null;
            if (sp != null && sp.seen("took_time")) {
                gm("Tryco said, \"Let them come.\" Ord said, \"Peace.\" I said, \"Game.\" And look. Ord got his peace.");
            } else if (sp != null && sp.seen("left_gardener")) {
                gm("Tryco said, \"Let them come.\" Ord said, \"Peace.\" You let him keep his. I said, \"Game.\"");
            } else {
                gm("Tryco said, \"Let them come.\" Ord said, \"Peace.\" I said, \"Game.\"");
            }
        });
        at(150, () -> {
            walk(centre(Kingstable.at(4, 3)).m_82520_(0.0, 0.0, 1.5));
            look(eyes(player()));
        });
        at(185, () -> {
            act(EntityGrandmaster.State.POINT, 40);
            // Points at the stone only while it is on the board. A negative square leaves his gaze
            // as it was.
            if (game.stone >= 0) look(centre(game.stone).m_82520_(0.0, 1.0, 0.0));
            gm("You want the last one.");
        });
        at(240, () -> {
            act(EntityGrandmaster.State.SHUFFLE);
            look(eyes(player()));
            gm("It stays in play until the game ends. My rules.");
        });
        at(300, () -> gm("And my life's on the table, so you know I'm serious."));

        // With the Magus as the opponent the rest of the opening is his.
        if (data().magus) {
            magusOpening();
            play(() -> {
                data().phase = GrandmasterData.Phase.STAKES;
                data().m_77762_();
                stakesBegin();
            });
            return;
        }
        at(360, () -> {
            ServerLevel world = world();
            if (world == null) return;
            warlock = new EntityAdamWarlock(world);
            warlock.script(true);
            warlock.arriveAt(warlockPost(), middle());
            // If arriveAt's spawn is refused, he is placed at the post directly and spawned once
            // more. A second refusal leaves the handle null.
            if (!world.m_7967_(warlock)) {
                Vec3 post = warlockPost();
                warlock.m_6034_(post.f_82479_, post.f_82480_, post.f_82481_);
                warlock.direct(EntityAdamWarlock.State.HOVER, post, middle(), 0.1);
                if (!world.m_7967_(warlock)) warlock = null;
            }
            // Saved as playing even when both spawns failed. ensureBodies then sees the role with
            // no entity and spawns him at the post on the next tick.
            data().warlock = GrandmasterData.Warlock.PLAYING;
            data().m_77762_();
        });
        at(430, () -> {
            act(EntityGrandmaster.State.PRESENT);
            look(warlockPost());
            gm("And your opponent! I asked who wanted it more than you. He said yes before I'd finished asking.");
        });
        at(500, () -> {
            act(EntityGrandmaster.State.POINT, 30);
            gm("Win, and it's yours. For Mother.");
        });
        at(560, () -> {
            if (warlock != null) warlock.direct(EntityAdamWarlock.State.HOVER, warlockPost(), eyes(player()), 0.1);
            wl("This is the last chance I'll get.");
        });
        // The stakes begin only after the last beat, at 560, has run.
        play(() -> {
            data().phase = GrandmasterData.Phase.STAKES;
            data().m_77762_();
            stakesBegin();
        });
    }

    /** The Magus's share of the opening: he comes down to play, and the Warlock stands with the player. */
    private void magusOpening() {
        at(360, () -> {
            act(EntityGrandmaster.State.PRESENT);
            look(warlockPost().m_82520_(0.0, 8.0, 0.0));
            gm("And your opponent! A challenger who asked for you by name. I never say no to that.");

            ServerLevel world = world();
            if (world == null) return;
            Vec3 post = warlockPost();
            magus = new EntityMagus(world);
            // Starts 26 blocks above the post and descends at 0.035 per tick, taking most of the
            // next few beats to arrive.
            magus.m_6034_(post.f_82479_, post.f_82480_ + 26.0, post.f_82481_);
            magus.rest(NorsePose.HOVER);
            magus.act(NorsePose.HOVER);
            magus.hoverTo(post, 0.035);
            magus.watch(player());
            // If the spawn is refused the handle stays null. ensureBodies only brings him back
            // once the phase reaches the stakes.
            if (!world.m_7967_(magus)) magus = null;
            sound(SoundEvents.f_12054_, post, 3.0F, 0.5F);
            sound(EternitySounds.OMEN_SHIMMER.get(), post, 2.0F, 0.6F);
        });

        at(440, () -> {
            look(magus != null ? magus.m_20299_(1.0F) : warlockPost());
            act(EntityGrandmaster.State.THINK, 50);
            direction("He comes down slowly, as if the sky were lowering him, and stops where Warlock should have been.");
        });

        at(500, () -> {
            ServerLevel world = world();
            if (world == null) return;
            warlock = new EntityAdamWarlock(world);
            warlock.script(true);
            // Unlike the opponent, the ally walks in to warlockBeside. The fallback places him
            // standing there instead of hovering.
            warlock.arriveAt(warlockBeside(), middle());
            if (!world.m_7967_(warlock)) {
                Vec3 at = warlockBeside();
                warlock.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
                warlock.direct(EntityAdamWarlock.State.STAND, at, middle(), 0.1);
                if (!world.m_7967_(warlock)) warlock = null;
            }
            // Allied is one of the roles ensureBodies keeps alive, and it lets resolve and
            // afterCheat call advise.
            data().warlock = GrandmasterData.Warlock.ALLIED;
            data().m_77762_();
        });
        at(570, () -> {
            if (warlock != null) warlock.direct(EntityAdamWarlock.State.STAND, warlockBeside(), magus != null
                    ? magus.m_20299_(1.0F) : middle(), 0.1);
            act(EntityGrandmaster.State.LAUGH);
            look(warlockBeside().m_82520_(0.0, 1.6, 0.0));
            gm("Oh, this is better. Two of you. One of him.");
        });
        at(640, () -> {
            if (warlock != null) warlock.direct(EntityAdamWarlock.State.STAND, warlockBeside(), eyes(player()), 0.1);
            wl("Don't watch him. Watch the board.");
        });
        at(710, () -> {
            if (magus != null) {
                magus.look(middle());
                magus.act(NorsePose.REGARD, 60);
            }
            look(eyes(player()));
            ml("Begin.");
        });
    }

    private static String number(int n) {
        // Indexes 0 to 6 give a word. Anything else, such as 7, falls back to its digits.
        String[] words = { "None", "One", "Two", "Three", "Four", "Five", "Six" };
        return n >= 0 && n < words.length ? words[n] : Integer.toString(n);
    }

    // -- stakes ------------------------------------------------------------------

    private void stakesBegin() {
        // A fresh phase clock and an empty script. The stakes logic below waits for the script to
        // empty before moving on.
        phaseTicks = 0;
        script.clear();
        // He goes to the pedestal.
        Vec3 p = Vec3.m_82528_(pedestal()).m_82520_(0.5, 1.2, 0.5);
        at(20, () -> {
            // He stops 2.5 off the pedestal's x, 3 blocks toward the board, and back at surface
            // height, facing the pedestal.
            walk(p.m_82520_(-2.5, -1.2, -3.0));
            look(p);
        });
        at(60, () -> {
            act(EntityGrandmaster.State.CONDUCT, 40);
            look(p);
            gm("My life's on my side of the table. Put yours on the other.");
        });
        at(120, () -> {
            look(eyes(player()));
            ServerPlayer player = player();
            // Nobody with anything to stake plays for nothing.
            boolean any = player != null && stakeable(player);
            // The check covers the game's player and every mover, so the group plays for nothing
            // only if none of them holds a stake.
            for (ServerPlayer m : movers()) any |= stakeable(m);
            // Needs a known player. With no player, he asks for stones even if nobody has any.
            if (player != null && !any) {
                gm("Nothing? Then play for nothing. You'll still want to win.");
                data().staked = true;
                data().m_77762_();
            } else {
                gm("Every stone you carry. Or the Regulator. Nothing less is worth my life.");
            }
        });
        // An empty done. stakes() watches for the script to be empty together with the staked
        // flag.
        play(() -> {});
    }

    private void stakes(@Nullable ServerPlayer player) {
        GrandmasterData d = data();
        // Rules start only once staked is set and any closing beat has played out.
        if (d.staked && script.isEmpty()) {
            d.phase = GrandmasterData.Phase.RULES;
            d.m_77762_();
            rules();
            return;
        }
        // While nobody has staked, a hint goes out at phase ticks 200, 600, 1000 and so on, but
        // only when no beat is pending.
        if (player != null && script.isEmpty() && phaseTicks % 400 == 200) {
            List<ServerPlayer> movers = movers();
            for (ServerPlayer p : movers.isEmpty() ? Collections.singletonList(player) : movers) {
                hint(p, movers.size() > 1
                        ? "Any of you: hold what you will stake and lay a hand on the pedestal at the board's edge."
                        : "Hold what you will stake and lay a hand on the pedestal at the board's edge.");
            }
        }
    }

    /** Whether the player carries anything he would accept as a stake. */
    private static boolean stakeable(ServerPlayer player) {
        // Both item lists the inventory exposes here are searched. The first match is enough.
        for (ItemStack stack : player.m_150109_().f_35974_) if (isStake(stack)) return true;
        for (ItemStack stack : player.m_150109_().f_35976_) if (isStake(stack)) return true;
        return false;
    }

    private static boolean isStake(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (stack.m_41720_() instanceof ItemAstralRegulator) return true;
        // Only recognised stones count.
        if (ItemInfinityStone.is(stack)) return Relics.recognized(stack, false);
        return ItemInfinityGauntlet.is(stack) && gauntletHolds(stack);
    }

    /** Whether a gauntlet holds at least one recognised stone. */
    private static boolean gauntletHolds(ItemStack stack) {
        // Without a tag there are no sockets to read.
        if (!stack.m_41782_()) return false;
        InventoryInfinityGauntlet gauntlet = new InventoryInfinityGauntlet(stack);
        for (int i = 0; i < gauntlet.getSizeInventory(); i++) {
            ItemStack socket = gauntlet.getStackInSlot(i);
            if (!socket.m_41619_() && ItemInfinityStone.is(socket) && Relics.recognized(socket, false)) return true;
        }
        return false;
    }

    /** What the player holds goes into the pot, if he will take it. */
    private void stake(ServerPlayer player, InteractionHand hand) {
        GrandmasterData d = data();
        ItemStack held = player.m_21120_(hand);
        // Anything that isn't a stake is refused. While staking is still open he grumbles, at most
        // once per 60 ticks of silence.
        if (!isStake(held)) {
            if (d.phase == GrandmasterData.Phase.STAKES && body != null && body.sinceSpoke() > 60) {
                gm(d.pot.isEmpty() ? "That isn't worth my life." : "The stones, or the Regulator.");
            }
            return;
        }
        ItemStack stack = held.m_41777_();
        // The hand is emptied and the copy goes into the pot. The menu is then refreshed so the
        // client sees the empty hand.
        player.m_21008_(hand, ItemStack.f_41583_);
        player.f_36095_.m_38946_();
        d.pot.add(stack);
        // Remember who staked it, so it goes back to them.
        while (d.potOwners.size() < d.pot.size() - 1) d.potOwners.add(null);
        d.potOwners.add(player.m_20148_());
        d.m_77762_();

        Vec3 p = Vec3.m_82528_(pedestal()).m_82520_(0.5, 1.6, 0.5);
        fx((byte) 8, p, Vec3.f_82478_, 0);
        sound(SoundEvents.f_11859_, p, 1.5F, 1.2F);
        sound(EternitySounds.OMEN_SHIMMER.get(), p, 1.0F, 1.6F);
        sync();

        // Stakes laid outside the stakes phase, or after it was settled, still go into the pot but
        // get no reaction.
        if (d.phase != GrandmasterData.Phase.STAKES || d.staked) return;
        boolean regulator = stack.m_41720_() instanceof ItemAstralRegulator;
        // Everything means no stones are left in hand after this stake. A Regulator is handled
        // separately.
        boolean everything = InfinityStones.countHeld(player) == 0 && !regulator;
        if (regulator) {
            act(EntityGrandmaster.State.LAUGH);
            gm("The Regulator. You'd bet the only way out there is on a board game. Good.");
            d.staked = true;
        } else if (everything) {
            act(EntityGrandmaster.State.CLAP);
            gm("All of them. Now it's a game.");
            d.staked = true;
        } else {
            act(EntityGrandmaster.State.THINK, 30);
            gm("And the rest.");
        }
        d.m_77762_();
        if (d.staked) {
            // Leave the script open a moment before the rules.
            script.clear();
            at(60, () -> {});
            play(() -> {});
        }
    }

    // -- rules -------------------------------------------------------------------

    private void rules() {
        // Resets the phase clock and drops any earlier beats. askAgain calls this again to replay
        // the whole talk.
        phaseTicks = 0;
        script.clear();

        // The cutscene belongs to one player, who alone gets it and can skip it.
        ServerPlayer watcher = player();
        // Only this player's close message counts, and only they are sent the cutscene effect.
        rulesWatcher = watcher != null ? watcher.m_20148_() : null;
        rulesOver = false;
        if (watcher != null) EternityNetwork.send(MsgGrandmaster.fx(
                (byte) 14, middle(), Vec3.f_82478_, 0), watcher);

        // Every rules beat is offset by 14 ticks. cutsceneOver uses the same 14 when it decides
        // whether the talk was finished.
        int o = 14;
        at(0, () -> {
            walk(centre(Kingstable.at(4, 4)));
            look(eyes(player()));
        });
        // One look target per rules beat, by index. A null, or a beat past the end of the array,
        // makes him look at the player's eyes instead.
        Vec3[] focus = {
                null,
                null,
                centre(24), middle(),
                centre(Kingstable.at(4, 4)), centre(Kingstable.at(5, 2)),
                centre(Kingstable.at(6, 6)), centre(Kingstable.at(1, 2)),
                Vec3.m_82528_(pedestal()), centre(Kingstable.at(5, 5)),
                null };
        for (int i = 0; i < GrandmasterScenes.RULES.length; i++) {
            GrandmasterScenes.Beat beat = GrandmasterScenes.RULES[i];
            Vec3 at = i < focus.length ? focus[i] : null;
            // Each lambda captures its own beat and focus point. The lines go to everyone near
            // except the watcher, who gets the cutscene instead.
            at(o + beat.tick, () -> {
                act(beat.gesture, beat.hold);
                if (at != null) look(at.m_82520_(0.0, 1.5, 0.0));
                else look(eyes(player()));
                // Everyone but the watcher, who sees the cutscene.
                lineToOthers((byte) 0, body != null ? body.m_19879_() : -1, beat.line, rulesWatcher);
            });
        }
        // Sixty ticks after the last beat the talk counts as watched, unless the watcher closed it
        // first.
        at(o + GrandmasterScenes.RULES_LENGTH + 60, () -> rulesDone(false));
        play(() -> {});
    }

    /** The watcher closed the rules cutscene. */
    private void cutsceneOver(ServerPlayer player) {
        GrandmasterData d = data();
        // Ignored outside the rules, after they are over, or from anyone but the watcher.
        if (d.phase != GrandmasterData.Phase.RULES || rulesOver
                || !player.m_20148_().equals(rulesWatcher)) return;
        // Closed near the end counts as watched, not skipped.
        boolean finished = scriptTicks >= 14 + GrandmasterScenes.RULES_LENGTH - 10;
        script.clear();
        // The done action is cleared too, so nothing from the cut script runs later.
        scriptDone = null;
        rulesDone(!finished);
    }

    private void rulesDone(boolean skipped) {
        // Guards against the timed end beat and a close both ending the rules.
        if (rulesOver || data().phase != GrandmasterData.Phase.RULES) return;
        rulesOver = true;
        script.clear();
        ServerPlayer player = player();
        // Only a watched talk with a Grandmaster present gets the question. A skip, or a missing
        // body, goes straight into play.
        if (!skipped && player != null && body != null && !body.m_213877_()) {
            askAgain(player);
        } else {
            startPlaying(skipped);
        }
    }

    /** After a watched rules talk he asks whether the player wants it again. */
    private void askAgain(ServerPlayer player) {
        // Captured now, so the answer lambdas use this body even if the field changes later.
        EntityGrandmaster gm = body;
        look(eyes(player));
        act(EntityGrandmaster.State.PRESENT, 60);
        Talk t = new Talk(player).at(gm, 48.0);
        t.line((byte) 0, gm, "That's all of it. Do you want it again, or have you got it?")
                .ask((byte) 0, gm, new Talk.Choice[] {
                        Talk.say("Once more, from the start.", c -> c
                                .line((byte) 0, gm, "From the top, then. Watch the board, not me.")
                                .run(() -> {
                                    // Replays only if the rules phase still holds. rulesOver is
                                    // reset so the replay can end again.
                                    if (data().phase == GrandmasterData.Phase.RULES) {
                                        rulesOver = false;
                                        rules();
                                    }
                                })),
                        Talk.say("I understand.", c -> c
                                .line((byte) 0, gm, "Do you. We'll see.")
                                .run(() -> startPlaying(false))) });
        // Walking away from the question counts as understood.
        t.abandoned(() -> startPlaying(false));
        StoryDirector.INSTANCE.talk(player, t);
    }

    private void startPlaying(boolean skipped) {
        if (data().phase != GrandmasterData.Phase.RULES) return; // an earlier answer already moved on
        ServerPlayer player = player();
        // Every start of play hands the player a rulebook.
        if (player != null) give(player, rulebook());
        look(eyes(player));
        if (skipped) {
            act(EntityGrandmaster.State.BOW);
            gm("Impatient. Good. It's all in the book. Raiders first.");
        }
        data().phase = GrandmasterData.Phase.PLAYING;
        data().m_77762_();
        stage = Stage.THINK;
        // A skip makes think wait 44 ticks instead of 14 before the raiders move, since it returns
        // while stageTicks is below 14.
        stageTicks = skipped ? -30 : 0;
        sync();
    }

    private void lineToOthers(byte kind, int entity, String text, @Nullable UUID except) {
        ServerLevel world = world();
        if (world == null) return;
        for (Player p : world.m_6907_()) {
            // A null except matches nobody, so every player within 96 blocks receives the line.
            if (p instanceof ServerPlayer sp && !p.m_20148_().equals(except)
                    && p.m_20275_(middle().f_82479_, middle().f_82480_, middle().f_82481_) < 96.0 * 96.0) {
                EternityNetwork.send(MsgGrandmaster.line(kind, entity, text), sp);
            }
        }
    }

    /** The rulebook handed to the player when play begins. */
    private static ItemStack rulebook() {
        ItemStack book = new ItemStack(Items.f_42615_);
        CompoundTag tag = new CompoundTag();
        // The tag holds title, author, generation 0 and a pages list, set on a new stack of the
        // item made here.
        tag.m_128359_("title", "The King's Table");
        tag.m_128359_("author", "En Dwi Gast");
        tag.m_128405_("generation", 0);
        ListTag pages = new ListTag();
        String[] text = {
                "THE KING'S TABLE\n\nAs it should be played.\n\nSeven squares by seven. The throne is the middle square, the refuges are the four corners.\n\nYou hold the king (tallest, crowned) and his four guards. Your opponent holds eight raiders. Raiders move first.",
                "MOVING\n\nEvery piece moves in a straight line along its row or column, as far as you like, never through another piece.\n\nOnly the king may stop on the throne or a refuge. Raiders may cross the empty throne, never stop on it.\n\nLay a hand on your piece, then on its square.",
                "TAKING\n\nClose an enemy between two of yours, along a line, and it is taken.\n\nMoving between two enemies is safe.\n\nThe refuges, the empty throne and the Mind Stone's square count as an enemy of everyone. The king is armed: he takes raiders too.",
                "THE KING\n\nHe falls like anyone else, closed between two raiders.\n\nOn the throne, or beside it, it takes raiders on all four sides of him; the throne or the stone may stand in for one.\n\nReach a refuge with him and you win.",
                "THE STONE\n\nThe stone stays in play. After every move it leaps to an empty square. The faint one is where it goes next.\n\nNothing may enter or cross its square.\n\nThe raiders win by taking the king, or if your side cannot move, or if the game runs too long.",
                "THE STAKES\n\nMy life and my stone, against what you laid on the table.\n\nThe stone stays in play until the game ends.\n\nMy rules.\n\n- G."
        };
        for (String page : text) {
            // Each page becomes a JSON text component. Newlines are turned into the two characters
            // \n, and double quotes are escaped, so the string stays valid JSON.
            pages.add(StringTag.m_129297_("{\"text\":\"" + page.replace("\n", "\\n").replace("\"", "\\\"") + "\"}"));
        }
        tag.m_128365_("pages", pages);
        book.m_41751_(tag);
        return book;
    }

    // -- play --------------------------------------------------------------------

    private void playing(ServerLevel world, @Nullable ServerPlayer player) {
        // The stage clock advances every tick of play, including scene and cheat stages.
        stageTicks++;

        if (stage == Stage.WAIT) {
            // While waiting, pending votes are re-checked every 10 phase ticks, so the time window
            // and players walking away can settle a vote with no new input.
            if (!moveVotes.isEmpty() && phaseTicks % 10 == 0) settleVotes();
        } else if (!picks.isEmpty() || !moveVotes.isEmpty()) {
            // Picks and votes only apply to the player's turn. Any left over once the turn has
            // passed are cleared and the clients updated.
            clearVotes();
            sync();
        }

        // Anyone near the board raising a gauntlet hands the game to the Magus.
        if (data().magus && magus != null && phaseTicks % 10 == 0 && stage != Stage.SCENE) {
            List<ServerPlayer> near = nearBoard();
            if (player != null && !near.contains(player)) near.add(0, player);
            for (ServerPlayer o : near) {
                // Play stops for this tick at the first raised gauntlet, whether or not the story
                // lets the snatch go ahead.
                if (StoryDirector.gauntletRaised(o)) { snatched(o); return; }
            }
        }

        switch (stage) {
            case WAIT -> waiting(player);
            case PLAYER_MOVE -> {
                // The slide length is fixed, so the move lands when the client's animation ends.
                if (stageTicks >= PLAYER_SLIDE) resolve();
            }
            case THINK -> think(player);
            case APPROACH -> approach();
            case CARRY -> carry();
            case SETTLE -> {
                // A short pause after a carry lands, before the board takes the captures.
                if (stageTicks >= 8) resolve();
            }
            case CHEAT -> cheating();
            case SEIZED -> seizing();
            default -> {}
        }
        // Runs every tick. idle itself decides whether he may pace or fidget.
        idle(player);
    }

    private void idle(@Nullable ServerPlayer player) {
        // While waiting he paces the rim now and then, or fidgets.
        if (body == null || body.isWalking() || body.getState() != EntityGrandmaster.State.IDLE
                || stage == Stage.CHEAT || stage == Stage.SCENE) return;
        // On a 140-tick cycle while waiting: at 70 he walks to a random point on the rim, and at
        // 20 he fidgets. Both are skipped unless he is idle and standing still.
        if (stage == Stage.WAIT && stageTicks % 140 == 70) {
            BlockPos o = origin();
            int side = rand.nextInt(4);
            // A point between 2 and 21 blocks along one of the four rim lines, on the middle of
            // the rim blocks.
            double along = 2.0 + rand.nextDouble() * (WIDTH - 4);
            Vec3 to = side == 0 ? new Vec3(o.m_123341_() + along, o.m_123342_() + 1, o.m_123343_() + 0.5)
                    : side == 1 ? new Vec3(o.m_123341_() + WIDTH - 0.5, o.m_123342_() + 1, o.m_123343_() + along)
                    : side == 2 ? new Vec3(o.m_123341_() + 0.5, o.m_123342_() + 1, o.m_123343_() + along)
                    : new Vec3(o.m_123341_() + along, o.m_123342_() + 1, o.m_123343_() + WIDTH - 0.5);
            walk(to);
            look(eyes(player));
        } else if (stage == Stage.WAIT && stageTicks % 140 == 20) {
            act(rand.nextBoolean() ? EntityGrandmaster.State.THINK : EntityGrandmaster.State.SHUFFLE, 50);
            look(eyes(player));
        }
    }

    private void waiting(@Nullable ServerPlayer player) {
        // Only before the first player move, every 200 ticks starting at 30. A group gets the
        // voting instructions and a lone player the simple ones.
        if (player != null && data().playerMoves == 0 && stageTicks % 200 == 30) {
            List<ServerPlayer> movers = movers();
            if (movers.size() > 1) {
                for (ServerPlayer p : movers) hint(p, "Your move, together. Each of you: a hand on a blue piece, then on its square. Most of you decides.");
            } else {
                hint(player, "Your move. Lay a hand on a blue piece, then on the square it should go to.");
            }
        }
        if (player != null) hintTicks++;
    }

    /** A player touched a square; {@code -2} means the rules cutscene was closed. */
    public void pick(ServerPlayer player, int square) {
        GrandmasterData d = data();
        // -2 is not a square. It reports that the watcher closed the rules cutscene.
        if (square == -2) {
            cutsceneOver(player);
            return;
        }
        // Taps are ignored unless the game is running, the square is 0 to 48, the tapper is a
        // mover in the board's dimension, and they are within 12 blocks (144 squared) of that
        // square.
        if (!d.active() || game == null || square < 0 || square >= 49 || !isMover(player)
                || player.m_9236_().m_46472_() != d.dimension
                || player.m_20182_().m_82557_(centre(square)) > 144.0) return;
        if (d.phase == GrandmasterData.Phase.PLAYING && stage == Stage.WAIT) {
            // With more than one mover the move is decided by vote.
            if (movers().size() > 1) {
                vote(player, square);
                return;
            }
            byte there = game.cells[square];
            // Tapping a defender selects it and lists its destinations. Tapping the selected one
            // again clears the selection.
            if (Kingstable.isDefender(there)) {
                if (selected == square) {
                    selected = -1;
                    targets = new int[0];
                } else {
                    selected = square;
                    List<Integer> to = game.destinations(square);
                    targets = new int[to.size()];
                    for (int i = 0; i < targets.length; i++) targets[i] = to.get(i);
                    sound(SoundEvents.f_12446_, centre(square), 1.0F, 0.8F);
                    sound(SoundEvents.f_12211_.m_203334_(), centre(square), 0.5F, 1.4F);
                }
                sync();
                return;
            }
            // A legal destination for the selected piece plays the move at once.
            if (selected >= 0 && game.isLegal(selected, square)) {
                move(selected, square);
                return;
            }
            // Any other tap gets an effect and a low sound at the square, plus a hint that depends
            // on what was tapped.
            fx((byte) 9, centre(square), Vec3.f_82478_, square);
            sound(SoundEvents.f_12209_.m_203334_(), centre(square), 0.8F, 0.5F);
            if (Kingstable.isRaider(there)) hint(player, "That one is his.");
            else if (selected >= 0) hint(player, square == game.stone
                    ? "Nothing goes through the stone." : "It can't go there.");
            return;
        }
        // Taps while the other side is moving only get a reply. Once the Magus has the board, the
        // reply changes.
        if (d.phase == GrandmasterData.Phase.PLAYING && stage != Stage.WAIT) {
            hint(player, seized ? "Nobody is playing by the rules now." : "Not your move.");
        }
    }

    /** The player and the fellows of theirs standing at the board. */
    private List<ServerPlayer> movers() {
        List<ServerPlayer> out = new ArrayList<>();
        GrandmasterData d = data();
        ServerLevel world = world();
        if (world == null || d.player == null) return out;
        Vec3 mid = middle();
        // Built from the story's fellow list, not from nearBoard. Fellows must be alive, not
        // spectating, in the board's dimension, and within 28 blocks (784 squared) of the middle.
        for (UUID id : StoryData.get().fellows(d.player)) {
            ServerPlayer p = world.m_7654_().m_6846_().m_11259_(id);
            if (p != null && p.m_6084_() && !p.m_5833_()
                    && p.m_9236_().m_46472_() == d.dimension
                    && p.m_20275_(mid.f_82479_, mid.f_82480_, mid.f_82481_) < 28 * 28) out.add(p);
        }
        return out;
    }

    private boolean isMover(ServerPlayer player) {
        GrandmasterData d = data();
        // The game's own player may always move, even when the fellow list leaves them out.
        return player.m_20148_().equals(d.player) || movers().contains(player);
    }

    private void clearVotes() {
        picks.clear();
        moveVotes.clear();
        firstMoveVote = -1;
    }

    /** One player's pick or move vote. */
    private void vote(ServerPlayer player, int square) {
        UUID id = player.m_20148_();
        byte there = game.cells[square];
        Integer picked = picks.get(id);
        // Each mover keeps one pick. Tapping the same defender again clears it, and tapping
        // another replaces it.
        if (Kingstable.isDefender(there)) {
            if (picked != null && picked == square) picks.remove(id);
            else {
                picks.put(id, square);
                sound(SoundEvents.f_12446_, centre(square), 1.0F, 0.8F);
                sound(SoundEvents.f_12211_.m_203334_(), centre(square), 0.5F, 1.4F);
            }
            sync();
            return;
        }
        // A legal destination for their own pick turns it into a move vote encoded as from * 49 +
        // to. Their pick is dropped once it becomes a vote.
        if (picked != null && game.isLegal(picked, square)) {
            picks.remove(id);
            moveVotes.put(id, picked * 49 + square);
            ServerLevel world = world();
            // Only the first vote starts the 600-tick window. Later votes do not restart it.
            if (firstMoveVote < 0 && world != null) firstMoveVote = world.m_46467_();
            sound(SoundEvents.f_12216_.m_203334_(), centre(square), 0.8F, 1.2F);
            sync();
            // Settled at once, so the last vote needed plays the move in the same tick.
            settleVotes();
            return;
        }
        fx((byte) 9, centre(square), Vec3.f_82478_, square);
        sound(SoundEvents.f_12209_.m_203334_(), centre(square), 0.8F, 0.5F);
        if (Kingstable.isRaider(there)) hint(player, "That one is his.");
        else if (picked != null) hint(player, square == game.stone
                ? "Nothing goes through the stone." : "It can't go there.");
    }

    private void settleVotes() {
        ServerLevel world = world();
        if (moveVotes.isEmpty() || world == null || game == null) return;
        List<ServerPlayer> movers = movers();
        Set<UUID> ids = new HashSet<>();
        for (ServerPlayer p : movers) ids.add(p.m_20148_());
        // Whoever walked away loses their vote.
        moveVotes.keySet().retainAll(ids);
        picks.keySet().retainAll(ids);
        if (moveVotes.isEmpty()) {
            firstMoveVote = -1;
            return;
        }

        Map<Integer, Integer> count = new LinkedHashMap<>();
        int best = 0;
        // count holds votes per move, and best is the highest tally.
        for (int m : moveVotes.values()) best = Math.max(best, count.merge(m, 1, Integer::sum));
        boolean all = moveVotes.keySet().containsAll(ids);
        // A strict majority of the movers still present. With 3 movers, 2 matching votes pass
        // because 4 > 3. With 4 movers, 2 do not, until everyone has voted or the window runs out.
        boolean majority = best * 2 > ids.size();
        boolean late = firstMoveVote >= 0 && world.m_46467_() - firstMoveVote >= MOVE_VOTE_WINDOW;
        // Without all votes, a majority, or an expired window, the vote stays open.
        if (!all && !majority && !late) return;

        // A tie goes the player's way.
        @Nullable Integer lead = moveVotes.get(data().player);
        int chosen;
        // On a tie the player's own vote wins if it has the top count. Otherwise the first move,
        // in the order votes were cast, that reaches the top count is chosen.
        if (lead != null && count.get(lead) == best) chosen = lead;
        else {
            chosen = -1;
            for (int m : moveVotes.values()) if (count.get(m) == best) { chosen = m; break; }
        }
        // Decoding example: 507 gives from 507 / 49 = 10 and to 507 % 49 = 17.
        int from = chosen / 49, to = chosen % 49;
        String said = best + " of " + ids.size() + " chose it";
        clearVotes();
        // Re-checked against the current board. If it is no longer legal the votes are simply gone
        // and the movers vote again.
        if (!game.isLegal(from, to)) {
            sync();
            return;
        }
        for (ServerPlayer p : movers) hint(p, "The fellowship moves: " + said + ".");
        move(from, to);
    }

    /** Commit the player's move and start sliding the piece. */
    private void move(int from, int to) {
        GrandmasterData d = data();
        selected = -1;
        targets = new int[0];
        unhint();
        d.playerMoves++;
        // The player's move also goes into raiderMove, because resolve reads the move to play from
        // there whichever side made it.
        raiderMove = from * 49 + to;
        // The slide animation syncs the board. stage then waits PLAYER_SLIDE ticks before the move
        // is played.
        animate(from, to, ANIM_SLIDE, PLAYER_SLIDE);
        stage = Stage.PLAYER_MOVE;
        stageTicks = 0;
        sound(SoundEvents.f_12312_, centre(from), 0.6F, 0.6F);
        sound(SoundEvents.f_12447_, centre(to), 1.0F, 0.7F);
    }

    /** Each mover's pick and vote, for the client; empty with fewer than two movers. */
    private ListTag votesTag() {
        ListTag list = new ListTag();
        List<ServerPlayer> movers = movers();
        // Voting state is only sent with two or more movers. One player gets only sel and targets.
        if (movers.size() < 2 || game == null) return list;
        for (ServerPlayer p : movers) {
            CompoundTag v = new CompoundTag();
            v.m_128362_("id", p.m_20148_());
            v.m_128359_("n", p.m_7755_().getString());
            Integer picked = picks.get(p.m_20148_());
            v.m_128405_("p", picked != null ? picked : -1);
            // Each mover's destinations are included, so every client can show what each fellow
            // could do.
            if (picked != null) {
                List<Integer> to = game.destinations(picked);
                int[] t = new int[to.size()];
                for (int i = 0; i < t.length; i++) t[i] = to.get(i);
                v.m_128385_("t", t);
            }
            Integer m = moveVotes.get(p.m_20148_());
            v.m_128405_("m", m != null ? m : -1);
            list.add(v);
        }
        return list;
    }

    private void animate(int from, int to, int kind, int ticks) {
        // The fourth entry is the length in ticks. cheats add a fifth entry, the piece drawn, when
        // they build their own anim.
        anim = new int[] { from, to, kind, ticks };
        ServerLevel world = world();
        animStart = world != null ? world.m_46467_() : 0L;
        animTaken = new int[0];
        // Every animation start is synced straight away.
        sync();
    }

    /** The raiders' side chooses a move, and whoever plays it starts to carry it out. */
    private void think(@Nullable ServerPlayer player) {
        GrandmasterData d = data();
        // A 14-tick pause so the player's move can be seen landing first. A negative stageTicks
        // from a skipped rules talk lengthens it.
        if (stageTicks < 14) return; // time to see the player's move land.

        // Catches games that ended on the player's own move, and games reloaded into a raiders'
        // turn after they were over.
        if (game.outcome != Kingstable.Outcome.PLAYING) {
            ended();
            return;
        }

        boolean warlockPlays = d.warlock == GrandmasterData.Warlock.PLAYING && warlock != null;
        boolean magusPlays = magusPlays();
        // The search depth depends on who plays the raiders: the Warlock's own setting, or the
        // Grandmaster's setting plus one when the Magus plays them.
        int depth = warlockPlays ? EternityConfig.grandmaster.warlockDepth
                : EternityConfig.grandmaster.grandmasterDepth + (magusPlays ? 1 : 0);

        int move = game.bestMove(depth, rand);
        // With no move at all, a raider is conjured instead of passing the turn.
        if (move < 0) {
            conjure(-1);
            return;
        }

        // A move that would take the king is prevented by the house, when someone else plays the raiders.
        Kingstable after = game.copy();
        after.play(move / 49, move % 49, null);
        if (after.outcome == Kingstable.Outcome.KING_TAKEN && (warlockPlays || magusPlays)) {
            if (save(move)) return;
        }

        raiderMove = move;
        // The Warlock is sent to hover over the raider first, and approach starts the carry once
        // he gets there.
        if (warlockPlays) {
            stage = Stage.APPROACH;
            stageTicks = 0;
            Vec3 over = centre(move / 49).m_82520_(0.0, PIECE_TOP + 0.6, 0.0);
            warlock.direct(EntityAdamWarlock.State.HOVER, over.m_82520_(0.0, 0.4, 0.0), centre(move % 49), 0.22);
        } else if (magusPlays) {
            stage = Stage.APPROACH;
            stageTicks = 0;
            Vec3 over = centre(move / 49).m_82520_(0.0, PIECE_TOP + 0.6, 0.0);
            magus.perform(EntityMagus.Pose.DESCEND);
            magus.hoverTo(over.m_82520_(0.0, 0.4, 0.0), 0.22);
            magus.look(centre(move % 49).m_82520_(0.0, 1.0, 0.0));
            sound(EternitySounds.OMEN_SHIMMER.get(), magus.m_20182_(), 1.0F, 0.8F);
        } else {
            stage = Stage.CARRY;
            stageTicks = 0;
            int from = move / 49, to = move % 49;
            // The Grandmaster moves his pieces from where he stands.
            Vec3 c = centre(from);
            look(c.m_82520_(0.0, 1.5, 0.0));
            act(EntityGrandmaster.State.CONDUCT, 36);
            if (body != null) body.walkTo(null);
            animate(from, to, ANIM_CONDUCT, CONDUCT_TICKS);
            sound(SoundEvents.f_12049_, c, 1.0F, 1.4F);
        }
    }

    /** Waits for the Warlock or the Magus to get over the raider, then starts the carry. */
    private void approach() {
        // The raider's square comes from the move chosen in think.
        int from = raiderMove / 49;
        Vec3 over = centre(from).m_82520_(0.0, PIECE_TOP + 0.6, 0.0);
        if (magusPlays()) {
            // The carry starts when the Magus is within 0.8 blocks of his hover point, or after 50
            // ticks regardless, so a slow or stuck flyer cannot stall the game.
            if (magus.m_20182_().m_82554_(over.m_82520_(0.0, 0.4, 0.0)) < 0.8 || stageTicks > 50) {
                stage = Stage.CARRY;
                stageTicks = 0;
                animate(from, raiderMove % 49, ANIM_CARRY, CARRY_TICKS);
                magus.perform(EntityMagus.Pose.CARRY);
                magusCarry(over, from, raiderMove % 49);
                sound(SoundEvents.f_12049_, over, 1.0F, 0.6F);
                sound(EternitySounds.OMEN_SHIMMER.get(), over, 1.0F, 1.2F);
            }
            return;
        }
        // If the Warlock has vanished mid-move, think picks a move again.
        if (warlock == null) { stage = Stage.THINK; return; }
        if (warlock.m_20182_().m_82554_(over) < 0.8 || stageTicks > 50) {
            stage = Stage.CARRY;
            stageTicks = 0;
            animate(from, raiderMove % 49, ANIM_CARRY, CARRY_TICKS);
            warlock.direct(EntityAdamWarlock.State.CARRY, over, centre(raiderMove % 49), 1.0);
            sound(SoundEvents.f_11893_, over, 1.0F, 1.6F);
        }
    }

    private void carry() {
        int from = raiderMove / 49, to = raiderMove % 49;
        // Progress of the carry. For example, stageTicks 17 of a 34-tick carry gives 0.5, the top
        // of the arc.
        float f = Math.min(1.0F, (float) stageTicks / (anim != null ? anim[3] : CARRY_TICKS));

        if (warlock != null && data().warlock == GrandmasterData.Warlock.PLAYING
                && anim != null && anim[2] == ANIM_CARRY) {
            // The Warlock stays 3.7 above the piece's arc position, looking at its destination.
            Vec3 at = arc(from, to, f, ANIM_CARRY).m_82520_(0.0, 3.7, 0.0);
            warlock.direct(EntityAdamWarlock.State.CARRY, at, centre(to), 1.0);
        } else if (magusPlays() && anim != null && anim[2] == ANIM_CARRY) {
            Vec3 at = arc(from, to, f, ANIM_CARRY).m_82520_(0.0, 3.7, 0.0);
            magusCarry(at, from, to);
            // The threads run from his hand to a point 1.6 above the arc.
            threads(arc(from, to, f, ANIM_CARRY).m_82520_(0.0, 1.6, 0.0));
        } else if (body != null) {
            // When the Grandmaster conducts his own move, he only follows the piece with his gaze.
            body.focus(arc(from, to, f, ANIM_CONDUCT).m_82520_(0.0, 1.5, 0.0));
        }
        // Reaching full progress moves to SETTLE, and 8 ticks later resolve plays the move. The
        // carrier is sent back to its post meanwhile.
        if (f >= 1.0F) {
            stage = Stage.SETTLE;
            stageTicks = 0;
            sound(SoundEvents.f_12447_, centre(to), 1.2F, 0.6F);
            sound(SoundEvents.f_11668_, centre(to), 0.3F, 0.5F);
            if (warlock != null && data().warlock == GrandmasterData.Warlock.PLAYING) {
                warlock.direct(EntityAdamWarlock.State.HOVER, warlockPost(), middle(), 0.12);
            }
            if (magusPlays()) {
                ServerLevel w = world();
                if (w != null) w.m_8767_(ParticleTypes.f_123771_, centre(to).f_82479_,
                        centre(to).f_82480_ + 0.3, centre(to).f_82481_, 24, 0.7, 0.1, 0.7, 0.02);
                magus.perform(EntityMagus.Pose.FLOAT);
                magus.hoverTo(warlockPost(), 0.12);
                magus.look(middle());
            }
        }
    }

    /** Where a moving piece is between the two squares, lifted in an arc. */
    public Vec3 arc(int from, int to, float f, int kind) {
        Vec3 a = centre(from), b = centre(to);
        // Arc height by kind: 0.5 for a slide, 2.2 for a carry, and 1.6 for anything else.
        double lift = kind == ANIM_SLIDE ? 0.5 : kind == ANIM_CARRY ? 2.2 : 1.6;
        // Smoothstep easing. For example, f 0.25 gives e = 0.0625 * 2.5 = 0.15625, so the piece
        // starts slowly. At f 0.5 e is 0.5.
        double e = f * f * (3.0 - 2.0 * f);
        Vec3 p = a.m_82549_(b.m_82546_(a).m_82490_(e));
        // The lift peaks at the midpoint, since sin of half pi is 1, and is back to zero at both
        // ends.
        return p.m_82520_(0.0, Math.sin(Math.PI * f) * lift, 0.0);
    }

    /** A piece has landed: play the move, take the captures, and decide who moves next. */
    private void resolve() {
        GrandmasterData d = data();
        int from = raiderMove / 49, to = raiderMove % 49;
        // Noted so the stone's leap can be drawn from where it stood.
        int stoneWas = game.stone;
        boolean raiders = game.raidersToMove;

        // The move is played for real with the random source, which also decides where the stone
        // leaps.
        Kingstable.Result r = game.play(from, to, rand);
        anim = null;
        for (int taken : r.taken) {
            // In a move that takes the king, the last capture is treated as the king and gets its
            // own effect. The value sent for other captures differs by which side captured.
            boolean king = r.outcome == Kingstable.Outcome.KING_TAKEN
                    && taken == r.taken.get(r.taken.size() - 1);
            fx(king ? (byte) 11 : (byte) 5, centre(taken), Vec3.f_82478_, king ? 3 : raiders ? 2 : 1);
            sound(SoundEvents.f_11983_, centre(taken), 1.2F, 0.6F);
            sound(SoundEvents.f_12601_, centre(taken), 0.6F, 1.4F);
        }
        if (!r.taken.isEmpty() && body != null) {
            act(raiders ? EntityGrandmaster.State.CLAP : EntityGrandmaster.State.LAUGH);
        }
        leapFx(stoneWas, false);

        // Saved after every move, so a reload resumes on the position the clients last saw.
        d.game = game.save();
        d.m_77762_();
        raiderMove = -1;
        sync();

        if (game.outcome != Kingstable.Outcome.PLAYING) {
            ended();
            return;
        }

        // raiders is the side that just moved. After a raiders' move it is the player's turn, and
        // the Magus may cheat before the player can act.
        if (raiders && magusCheats()) return;

        // The king has a road to a refuge: the house blocks it.
        if (!game.raidersToMove && game.escapes() > 0) {
            if (deny()) return;
        }
        // After the seventh player move in a game with no cheats yet, there is a one-in-three
        // chance per move of the bored cheat. The return skips the code below, because bored
        // always returns true.
        if (!game.raidersToMove && d.cheats == 0 && d.playerMoves >= 7
                && rand.nextInt(3) == 0 && bored()) {
            return;
        }
        // An ally gives advice at most every other move. advise enforces that itself.
        if (d.warlock == GrandmasterData.Warlock.ALLIED) advise();
        stage = game.raidersToMove ? Stage.THINK : Stage.WAIT;
        stageTicks = 0;
    }

    private void leapFx(int from, boolean stutter) {
        if (from < 0 || game.stone < 0) return;
        fx((byte) 3, centre(from).m_82520_(0.0, 1.1, 0.0), centre(game.stone).m_82520_(0.0, 1.1, 0.0),
                stutter ? 1 : 0);
        sound(SoundEvents.f_11852_, centre(game.stone), 0.5F, 1.9F);
    }

    private void ended() {
        GrandmasterData d = data();
        switch (game.outcome) {
            // Both an escape and stuck raiders count as the player's win. Any other outcome is a
            // loss.
            case KING_ESCAPED -> won();
            case RAIDERS_STUCK -> won();
            default -> lost();
        }
        d.m_77762_();
    }

    // -- the house plays ---------------------------------------------------------

    /**
     * Blocks every road the king has to a refuge, moving or conjuring raiders
     * into the way, or moving the king himself when he stands in the road.
     */
    private boolean deny() {
        // Once the Magus has the board the house no longer blocks. The false return lets resolve
        // carry on normally.
        if (seized) return false;
        cheats.clear();
        // Blocks are planned on a copy. Each one is applied to the plan, so the next round counts
        // the escapes that remain.
        Kingstable plan = game.copy();
        boolean[] placed = new boolean[N * N];
        // At most six blocks per denial.
        for (int round = 0; round < 6 && plan.escapes() > 0; round++) {
            int k = plan.king();
            int to = plan.escapeSquare();
            // The square next to the refuge, on the king's side.
            int dx = Integer.signum(Kingstable.x(k) - Kingstable.x(to));
            int dy = Integer.signum(Kingstable.y(k) - Kingstable.y(to));
            int block = Kingstable.at(Kingstable.x(to) + dx, Kingstable.y(to) + dy);
            if (block == k) {
                // The king is already there: send him back to the throne, or as far from the edge as there is room.
                int home = plan.cells[24] == 0 && !plan.isHole(24) ? 24 : farthest(plan);
                if (home < 0) break;
                cheats.add(new int[] { k, home, ANIM_CONDUCT });
                // 3 marks the king on the plan and 1 a raider, matching the cell values that the
                // counts and scans elsewhere in this class use.
                plan.cells[home] = 3;
                plan.cells[k] = 0;
            } else {
                // One time in four the block is conjured even if a raider could have moved there.
                int raider = rand.nextInt(4) == 0 ? -1 : safeRaider(plan, block, placed);
                if (raider >= 0) {
                    cheats.add(new int[] { raider, block, ANIM_CONDUCT });
                    plan.cells[raider] = 0;
                } else cheats.add(new int[] { -1, block, ANIM_CONJURE });
                plan.cells[block] = 1;
                // placed keeps a raider already put on a block from being taken away again for a
                // later block.
                placed[block] = true;
            }
        }
        // Nothing to do: play goes back to the player. The return is still true, so resolve does
        // not fall through.
        if (cheats.isEmpty()) {
            stage = Stage.WAIT;
            stageTicks = 0;
            return true;
        }
        beginCheat(0);
        return true;
    }

    /** The nearest raider whose move onto {@code block} closes a road, or -1. */
    private int safeRaider(Kingstable plan, int block, boolean[] placed) {
        // A raider only qualifies if moving it onto the block lowers the number of escapes on the
        // plan, so moving it does not open another road.
        int roads = plan.escapes();
        int best = -1, bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < N * N; i++) {
            if (plan.cells[i] != 1 || placed[i]) continue;
            Kingstable after = plan.copy();
            after.cells[i] = 0;
            after.cells[block] = 1;
            if (after.escapes() >= roads) continue;
            // Ties go to the lowest square index, since only a strictly nearer raider replaces the
            // current one.
            int d = Math.abs(Kingstable.x(i) - Kingstable.x(block)) + Math.abs(Kingstable.y(i) - Kingstable.y(block));
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * The raiders' move would take the king: move the king to a safe square
     * beside him, or failing that, throw the killing raider elsewhere.
     */
    private boolean save(int killing) {
        if (seized) return false;
        cheats.clear();
        int k = game.king();

        int best = -1;
        for (int d = 0; d < 4; d++) {
            // The four neighbours are tried in the order +x, -x, +y, -y. The first empty one that
            // isn't a refuge or the stone, and leaves the king safe on a test copy, is used.
            int x = Kingstable.x(k) + (d == 0 ? 1 : d == 1 ? -1 : 0);
            int y = Kingstable.y(k) + (d == 2 ? 1 : d == 3 ? -1 : 0);
            if (!Kingstable.inside(x, y)) continue;
            int sq = Kingstable.at(x, y);
            if (game.cells[sq] != 0 || Kingstable.isRefuge(sq) || sq == game.stone) continue;
            Kingstable test = game.copy();
            test.cells[k] = 0;
            test.cells[sq] = 3;
            if (test.killingMove() < 0) {
                best = sq;
                break;
            }
        }
        if (best >= 0) {
            cheats.add(new int[] { k, best, ANIM_CONDUCT });
        } else {
            int from = killing / 49;
            // Failing that, the killing raider is moved to a random free square other than the
            // stone's.
            int far = game.randomFree(rand, game.stone);
            cheats.add(new int[] { from, far, ANIM_CONDUCT });
        }
        // Every path adds exactly one cheat, so the return is always true.
        beginCheat(1);
        return true;
    }

    /** Moves the raider farthest from the king right next to him. */
    private boolean bored() {
        if (seized) return false;
        cheats.clear();
        int k = game.king();

        int raider = -1, far = -1;
        for (int i = 0; i < N * N; i++) {
            if (game.cells[i] != 1) continue;
            // The farthest raider by Manhattan distance. Ties keep the lowest index, since only a
            // strictly farther one replaces it.
            int dist = Math.abs(Kingstable.x(i) - Kingstable.x(k)) + Math.abs(Kingstable.y(i) - Kingstable.y(k));
            if (dist > far) {
                far = dist;
                raider = i;
            }
        }
        int beside = -1;
        for (int d = 0; d < 4 && raider >= 0; d++) {
            int x = Kingstable.x(k) + (d == 0 ? 1 : d == 1 ? -1 : 0);
            int y = Kingstable.y(k) + (d == 2 ? 1 : d == 3 ? -1 : 0);
            // The first empty neighbour of the king, in the order +x, -x, +y, -y, that is not
            // restricted and not the stone.
            if (Kingstable.inside(x, y) && game.cells[Kingstable.at(x, y)] == 0
                    && !Kingstable.isRestricted(Kingstable.at(x, y)) && Kingstable.at(x, y) != game.stone) {
                beside = Kingstable.at(x, y);
                break;
            }
        }
        if (raider >= 0 && beside >= 0) {
            cheats.add(new int[] { raider, beside, ANIM_CONDUCT });
            beginCheat(2);
            return true;
        }
        // With nothing to move, the turn simply passes to the player.
        stage = Stage.WAIT;
        return true;
    }

    /** A raider out of nothing, on {@code square} or on a random free one. */
    private void conjure(int square) {
        if (seized) return;
        cheats.clear();
        // An explicit square is used as given. Otherwise a random free square other than the
        // stone's is picked.
        int sq = square >= 0 ? square : game.randomFree(rand, game.stone);
        // With no free square left, the raiders' side gives up and the game counts as lost.
        if (sq < 0) { lost(); return; }
        cheats.add(new int[] { -1, sq, ANIM_CONJURE });
        beginCheat(3);
    }

    /** {@code kind}: 0 deny, 1 save, 2 bored, 3 conjure. */
    private void beginCheat(int kind) {
        GrandmasterData d = data();
        // Every house cheat adds to the total. In games against the Magus it also raises the
        // rivalry, until the Magus has seized the board.
        d.cheats++;
        if (d.magus && !seized) d.rivalry++;
        d.m_77762_();
        cheatKind = kind;
        stage = Stage.CHEAT;
        stageTicks = 0;

        // The short line set is used whenever the Warlock plays or the Magus is in the game.
        boolean warlockPlays = d.warlock == GrandmasterData.Warlock.PLAYING || d.magus;
        if (body != null) body.walkTo(null);
        if (kind == 0) {
            String[] lines = warlockPlays
                    ? new String[] { "Mm. No.", "The board shifts. It does that." }
                    : new String[] {
                    "No.",
                    "The board shifts. It does that.",
                    "Rule twelve.",
                    "Did you think I wouldn't?",
                    "Again? Good."
            };
            // Lines rotate with the total cheat count. For example, the 7th cheat with 5 lines
            // gives index 6 % 5 = 1.
            gm(lines[(d.cheats - 1) % lines.length]);
            // Once he has walked off, the Warlock points out whose board it is.
            if (d.warlock == GrandmasterData.Warlock.WALKED && !warlockHinted
                    && d.cheats - cheatsAtWalk >= 2) {
                warlockHinted = true;
                at(scriptTicks + 55, () -> wl("You're still playing on his board."));
            }
        } else if (kind == 1) {
            gm("Not yet. Too soon.");
        } else if (kind == 2) {
            gm("Let's make it interesting.");
        } else {
            gm("Hm.");
        }
    }

    // -- the Magus takes it -------------------------------------------------------

    /** Whose hand makes a cheat: {@value #HOUSE} the house, {@value #MAGUS} the Magus. */
    private static int hand(int[] c) { return c.length > 3 ? c[3] : 0; }

    /** The piece a cheat leaves on its target square, or -1 for the moved piece. */
    private static int becomes(int[] c) { return c.length > 4 ? c[4] : -1; }

    /** Whether a cheat plays out at the same time as the one before it. */
    private static boolean together(int[] c) { return c.length > 5 && c[5] == 1; }

    private void cheating() {
        // With no animation running, the next cheat starts after 12 stage ticks. When the list is
        // empty, afterCheat decides what comes next.
        if (anim == null) {
            if (cheats.isEmpty()) {
                afterCheat();
                return;
            }
            if (stageTicks < 12) return;
            startCheat(cheats.get(0), false);
            // The following cheat starts now if it is flagged to run together with this one, as
            // the house's answers to the Magus are.
            if (cheats.size() > 1 && together(cheats.get(1))) startCheat(cheats.get(1), true);
            stageTicks = 0;
            return;
        }
        int[] first = cheats.get(0);
        float f = Math.min(1.0F, (float) stageTicks / anim[3]);
        // A conjured piece has no source square, so its arc starts and ends on the target.
        Vec3 piece = arc(anim[0] >= 0 ? anim[0] : anim[1], anim[1], f, anim[2]).m_82520_(0.0, 1.5, 0.0);
        if (hand(first) == MAGUS && magus != null) {
            magus.look(piece);
            threads(piece);
        } else if (body != null) {
            body.focus(piece);
        }
        if (anim2 != null && body != null) {
            // The second animation's progress lags by 8 ticks, matching anim2Start.
            float g = Mth.m_14036_((float) (stageTicks - 8) / anim2[3], 0.0F, 1.0F);
            body.focus(arc(anim2[0] >= 0 ? anim2[0] : anim2[1], anim2[1], g, anim2[2]).m_82520_(0.0, 1.5, 0.0));
        }
        // The pair lands when the longer one ends. For example, a 30-tick conduct with a 26-tick
        // conjure alongside gives max(30, 26 + 8) = 34.
        int done = Math.max(anim[3], anim2 != null ? anim2[3] + 8 : 0);
        if (stageTicks >= done) {
            land(cheats.remove(0));
            // The second cheat lands only if one was started alongside, and in list order.
            if (anim2 != null && !cheats.isEmpty()) land(cheats.remove(0));
            anim = null;
            anim2 = null;
            data().game = game.save();
            data().m_77762_();
            sync();
            // Setting stageTicks to 6 means the next cheat starts 6 ticks later instead of 12.
            stageTicks = 6;
        }
    }

    /** Starts one cheat's animation; {@code second} runs it alongside the first, a little later. */
    private void startCheat(int[] c, boolean second) {
        // A conjured piece has no source square, so the effects centre on its target.
        Vec3 at = c[0] >= 0 ? centre(c[0]) : centre(c[1]);
        // Conjures take 26 ticks and everything else 30, whatever the cheat's own kind entry says.
        int ticks = c[2] == ANIM_CONJURE ? CONJURE_TICKS : CONDUCT_TICKS;
        ServerLevel world = world();
        if (hand(c) == MAGUS && magus != null) {
            magus.look(at.m_82520_(0.0, 1.5, 0.0));
            magus.act(NorsePose.POINT, ticks + 4);
            if (world != null) {
                world.m_8767_(ParticleTypes.f_123771_, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, 30, 0.6, 0.4, 0.6, 0.03);
                world.m_8767_(ParticleTypes.f_123799_, at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, 20, 0.5, 0.2, 0.5, 0.02);
            }
            sound(SoundEvents.f_11862_, at, 1.2F, 0.5F);
            sound(EternitySounds.OMEN_SHIMMER.get(), at, 1.0F, 1.4F);
        } else {
            // The Grandmaster's gesture lasts the animation plus 8 ticks, and 8 more when he is
            // the second hand.
            act(EntityGrandmaster.State.CONDUCT, ticks + 8 + (second ? 8 : 0));
            look(at.m_82520_(0.0, 1.5, 0.0));
            fx((byte) 10, at.m_82520_(0.0, 1.5, 0.0), centre(c[1]).m_82520_(0.0, 1.5, 0.0),
                    body != null ? body.m_19879_() : -1);
            sound(SoundEvents.f_12049_, at, 1.5F, 1.2F);
        }
        fx((byte) 4, centre(c[1]), new Vec3(1.0, 0.0, 0.0), c[1]);
        if (c[0] >= 0 && c[0] != c[1]) fx((byte) 4, centre(c[0]), new Vec3(1.0, 0.0, 0.0), c[0]);
        sound(SoundEvents.f_12311_, centre(c[1]), 1.0F, 0.5F);
        // The piece sent to clients is the replacement if there is one, else whatever stands on
        // the source, else a raider (1) for a conjure.
        int piece = becomes(c) >= 0 ? becomes(c) : c[0] >= 0 ? game.cells[c[0]] : 1;
        if (!second) {
            anim = new int[] { c[0], c[1], c[2], ticks, piece };
            ServerLevel w = world();
            animStart = w != null ? w.m_46467_() : 0L;
            animTaken = new int[0];
        } else {
            anim2 = new int[] { c[0], c[1], c[2], ticks, piece };
            ServerLevel w = world();
            // Starts 8 ticks after the first, matching the lag in cheating.
            anim2Start = (w != null ? w.m_46467_() : 0L) + 8L;
        }
        sync();
    }

    /** Puts a cheat's piece down on the board; the stone leaps away if it was there. */
    private void land(int[] c) {
        // A conjure lands a raider unless the cheat names another piece.
        byte piece = c[0] >= 0 ? game.cells[c[0]] : (byte) 1;
        if (becomes(c) >= 0) piece = (byte) becomes(c);
        // The source is cleared before the target is set, so a cheat whose source and target are
        // the same square converts that piece in place.
        if (c[0] >= 0) game.cells[c[0]] = 0;
        game.cells[c[1]] = piece;
        // Landing on the stone sends it leaping to a new square.
        if (game.stone == c[1]) {
            int was = game.stone;
            game.leap(rand);
            leapFx(was, true);
        }
        sound(SoundEvents.f_12447_, centre(c[1]), 1.2F, 0.6F);
        // The Magus's cheats also whiten the square they land on.
        if (hand(c) == MAGUS) whiten(c[1]);
    }

    private static final String[] HOUSE_ANSWERS = {
            "I saw that.",
            "Ohh, we're doing this, are we.",
            "My board. My rules. MINE.",
            "Two can play. Well. One can. Me.",
            "Put. That. BACK.",
            "Stop touching my pieces!"
    };
    private static final String[] WARLOCK_SEES = {
            "That's not a legal move.",
            "He's cheating. So is the house.",
            "They're both doing it now. Keep your eyes on the king.",
            "Don't watch them. Watch the board."
    };

    /** How long the Warlock's advice stays shown. */
    private static final int HINT_TICKS = 1800;

    /** Height of the Grandmaster's throat above his feet. */
    private static final double GM_THROAT = 1.68;

    /**
     * After the player's move, the Magus may cheat against the king, and the
     * house may answer it. Returns whether he did.
     */
    private boolean magusCheats() {
        GrandmasterData d = data();
        // Only on the player's turn, only while the Magus still plays the raiders, and not before
        // the player's third move.
        if (!magusPlays() || game.raidersToMove) return false;
        if (d.playerMoves < 3) return false; // let the opening breathe
        // At least two player moves apart. The initial -10 lets the first cheat come at move 3.
        if (d.playerMoves - magusCheatAt < 2) return false;
        // Once the rivalry reaches the threshold he stops cheating, and afterCheat has him name
        // it.
        if (d.rivalry >= EternityConfig.grandmaster.magusRivalry) return false;

        Kingstable plan = game.copy();
        List<Integer> kinds = new ArrayList<>(Arrays.asList(0, 1, 2, 3));
        Collections.shuffle(kinds, rand);
        // His first cheat is always the jump over a piece.
        if (magusCheated == 0) { kinds.remove((Integer) 0); kinds.add(0, 0); }

        int[] his = null;
        int kind = -1;
        for (int k : kinds) {
            his = magusPlan(plan, k);
            if (his != null) { kind = k; break; }
        }
        if (his == null) return false;

        // Plan the house's answer on the board as his cheat leaves it.
        byte piece = his[0] >= 0 ? plan.cells[his[0]] : (byte) 1;
        if (his[0] >= 0) plan.cells[his[0]] = 0;
        plan.cells[his[1]] = becomes(his) >= 0 ? (byte) becomes(his) : piece;
        int[] answer = houseAnswer(plan, his, kind);

        cheats.clear();
        cheats.add(his);
        if (answer != null) cheats.add(answer);
        magusCheatAt = d.playerMoves;
        d.cheats++;
        // An answered cheat raises the rivalry by 2 and an unanswered one by 1.
        d.rivalry += answer != null ? 2 : 1;
        d.m_77762_();

        cheatKind = 10 + kind;
        stage = Stage.CHEAT;
        stageTicks = 0;
        if (body != null) body.walkTo(null);

        int n = magusCheated++;
        // The house's lines rotate with how many times he has cheated. The Warlock speaks only
        // about the first four, 50 script ticks later.
        if (answer != null) gm(HOUSE_ANSWERS[n % HOUSE_ANSWERS.length]);
        if (n < WARLOCK_SEES.length && warlock != null) {
            final int line = n;
            at(scriptTicks + 50, () -> wl(WARLOCK_SEES[Math.min(line, WARLOCK_SEES.length - 1)]));
        }
        return true;
    }

    /**
     * One of the Magus's cheats on {@code plan}: 0 a raider jumps over a piece
     * towards the king, 1 a second raider move, 2 a conjured raider, 3 a
     * guard near the king turned into a raider.
     */
    @Nullable
    private int[] magusPlan(Kingstable plan, int kind) {
        int king = plan.king();
        if (king < 0) return null;
        switch (kind) {
            case 0 -> {
                int bestFrom = -1, bestTo = -1, bestDist = Integer.MAX_VALUE;
                for (int r = 0; r < N * N; r++) {
                    if (plan.cells[r] != 1) continue;
                    for (int dir = 0; dir < 4; dir++) {
                        int dx = dir == 0 ? 1 : dir == 1 ? -1 : 0;
                        int dy = dir == 2 ? 1 : dir == 3 ? -1 : 0;
                        int x = Kingstable.x(r), y = Kingstable.y(r);
                        boolean through = false;
                        // The scan walks each direction square by square. Squares before the first
                        // piece are passed over. After a piece, the first empty square that passes
                        // free() is the landing, and any empty square that fails free() is
                        // skipped.
                        while (Kingstable.inside(x += dx, y += dy)) {
                            int sq = Kingstable.at(x, y);
                            if (plan.cells[sq] != 0) { through = true; continue; }
                            if (!through || !free(plan, sq)) continue;
                            int dist = dist(sq, king);
                            // The landing nearest the king by Manhattan distance wins. Equal
                            // distances are settled by a coin flip.
                            if (dist < bestDist || (dist == bestDist && rand.nextBoolean())) {
                                bestDist = dist;
                                bestFrom = r;
                                bestTo = sq;
                            }
                            break;
                        }
                    }
                }
                return bestFrom < 0 ? null : new int[] { bestFrom, bestTo, ANIM_CONDUCT, MAGUS, -1, 0 };
            }
            case 1 -> {
                // The raiders move again, as close to the king as they can.
                Kingstable again = plan.copy();
                // A copy with the turn handed back to the raiders, so the move list is theirs.
                again.raidersToMove = true;
                int best = -1, bestDist = Integer.MAX_VALUE;
                for (int move : again.moves()) {
                    int dist = dist(move % 49, king);
                    if (dist < bestDist || (dist == bestDist && rand.nextBoolean())) {
                        bestDist = dist;
                        best = move;
                    }
                }
                return best < 0 ? null : new int[] { best / 49, best % 49, ANIM_CONDUCT, MAGUS, -1, 0 };
            }
            case 2 -> {
                // Only while fewer than 8 raiders stand. The new raider goes on a random empty,
                // free square exactly 2 steps from the king.
                if (plan.count((byte) 1) >= 8) return null;
                List<Integer> near = new ArrayList<>();
                for (int sq = 0; sq < N * N; sq++)
                    if (plan.cells[sq] == 0 && free(plan, sq) && dist(sq, king) == 2) near.add(sq);
                return near.isEmpty() ? null : new int[] { -1, near.get(rand.nextInt(near.size())), ANIM_CONJURE, MAGUS, 1, 0 };
            }
            default -> {
                // The guard nearest the king, at distance 1 or 2, becomes a raider in place. Its
                // source and target are the same square, so land converts rather than moves it.
                int best = -1, bestDist = 3;
                for (int sq = 0; sq < N * N; sq++)
                    if (plan.cells[sq] == 2 && dist(sq, king) < bestDist) {
                        bestDist = dist(sq, king);
                        best = sq;
                    }
                return best < 0 ? null : new int[] { best, best, ANIM_CONJURE, MAGUS, 1, 0 };
            }
        }
    }

    /** The house's answer to a Magus cheat, played alongside it, or null. */
    @Nullable
    private int[] houseAnswer(Kingstable plan, int[] his, int kind) {
        int king = plan.king();
        if (king < 0) return null;

        // A guard taken: the nearest raider becomes a guard.
        if (kind == 3) {
            // A guard was turned: the raider nearest the king, other than his new one, becomes a
            // guard in place, if it is within 2 steps.
            int patch = -1, patchDist = Integer.MAX_VALUE;
            for (int sq = 0; sq < N * N; sq++)
                if (plan.cells[sq] == 1 && sq != his[1] && dist(sq, king) < patchDist) {
                    patchDist = dist(sq, king);
                    patch = sq;
                }
            if (patch >= 0 && patchDist <= 2) return new int[] { patch, patch, ANIM_CONJURE, HOUSE, 2, 1 };
        }

        List<Integer> beside = new ArrayList<>();
        for (int d = 0; d < 4; d++) {
            int x = Kingstable.x(king) + (d == 0 ? 1 : d == 1 ? -1 : 0);
            int y = Kingstable.y(king) + (d == 2 ? 1 : d == 3 ? -1 : 0);
            if (!Kingstable.inside(x, y)) continue;
            int sq = Kingstable.at(x, y);
            // Neighbours of the king that are empty, free, and not part of his cheat.
            if (plan.cells[sq] == 0 && free(plan, sq) && sq != his[0] && sq != his[1])
                beside.add(sq);
        }
        if (kind <= 1) {
            // A raider move: step the king to a square where he cannot be taken.
            for (int sq : beside) {
                Kingstable test = plan.copy();
                test.cells[king] = 0;
                test.cells[sq] = 3;
                test.raidersToMove = true;
                if (test.killingMove() < 0) return new int[] { king, sq, ANIM_CONDUCT, HOUSE, -1, 1 };
            }
        }
        // Otherwise a new guard beside the king.
        return beside.isEmpty() ? null
                : new int[] { -1, beside.get(rand.nextInt(beside.size())), ANIM_CONJURE, HOUSE, 2, 1 };
    }

    private static boolean free(Kingstable plan, int sq) {
        // Free means not restricted, not a hole, and not under the stone.
        return !Kingstable.isRestricted(sq) && !plan.isHole(sq) && sq != plan.stone;
    }

    private static int dist(int a, int b) {
        // Manhattan distance. For example, squares at (1, 2) and (4, 0) are 3 + 2 = 5 apart.
        return Math.abs(Kingstable.x(a) - Kingstable.x(b)) + Math.abs(Kingstable.y(a) - Kingstable.y(b));
    }

    private int farthest() { return farthest(game); }

    /** The free square farthest from the board's edge, or -1. */
    private static int farthest(Kingstable game) {
        int best = -1, bestDist = -1;
        for (int i = 0; i < N * N; i++) {
            if (game.cells[i] != 0 || Kingstable.isRefuge(i) || game.isHole(i) || i == game.stone) continue;
            int x = Kingstable.x(i), y = Kingstable.y(i);
            // Distance to the nearest edge. For example, the middle square (3, 3) scores 3. Ties
            // keep the lowest index.
            int d = Math.min(Math.min(x, N - 1 - x), Math.min(y, N - 1 - y));
            if (d > bestDist) { bestDist = d; best = i; }
        }
        return best;
    }

    private int nearestRaider(int square) {
        int best = -1, bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < N * N; i++) {
            if (game.cells[i] != 1) continue;
            int d = Math.abs(Kingstable.x(i) - Kingstable.x(square)) + Math.abs(Kingstable.y(i) - Kingstable.y(square));
            if (d < bestDist) { bestDist = d; best = i; }
        }
        return best;
    }

    /** After a cheat plays out: block again if needed, or a scene, or back to play. */
    private void afterCheat() {
        GrandmasterData d = data();

        // A cheat that left the king a road is followed at once by another round of blocking.
        if (!game.raidersToMove && game.escapes() > 0) {
            deny();
            return;
        }

        // Rivalry at the threshold hands the scene to the Magus.
        if (d.magus && !seized && d.rivalry >= EternityConfig.grandmaster.magusRivalry) {
            magusNamesIt();
            return;
        }

        // After a Magus cheat, an allied Warlock is asked for advice, since resolve has already
        // returned before reaching its own call.
        if (d.magus && !seized && d.warlock == GrandmasterData.Warlock.ALLIED && !game.raidersToMove) {
            advise();
        }

        boolean warlockPlays = d.warlock == GrandmasterData.Warlock.PLAYING;
        // The Warlock walks off after the second cheat, and only once per game.
        if (warlockPlays && d.cheats >= 2 && !scene6b) {
            warlockWalks();
            return;
        }

        // He overruled the Warlock's move, and the Warlock says so.
        if (warlockPlays && cheatKind == 1) {
            stage = Stage.SCENE;
            script.clear();
            at(10, () -> wl("That was my move."));
            at(45, () -> {
                act(EntityGrandmaster.State.SHUFFLE);
                gm("And this is my board.");
            });
            play(() -> {
                stage = game.raidersToMove ? Stage.THINK : Stage.WAIT;
                stageTicks = 0;
            });
            return;
        }

        stage = game.raidersToMove ? Stage.THINK : Stage.WAIT;
        stageTicks = 0;
    }

    /** The Warlock refuses to play on a board the Grandmaster moves, and walks off. */
    private void warlockWalks() {
        scene6b = true;
        stage = Stage.SCENE;
        script.clear();

        // He stops at the high-x edge, 3.5 along z, before walking off to his spot aside.
        Vec3 edge = new Vec3(origin().m_123341_() + WIDTH - 1.5, origin().m_123342_() + 1.0, origin().m_123343_() + 3.5);
        at(10, () -> {
            if (warlock != null) warlock.direct(EntityAdamWarlock.State.HOVER, warlock.m_20182_().m_82520_(0.0, -1.0, 0.0), centre(game.king()), 0.05);
            wl("He's moving the board.");
        });
        at(55, () -> {
            look(warlock != null ? warlock.m_20299_(1.0F) : middle());
            act(EntityGrandmaster.State.PRESENT);
            gm("It's my board.");
        });
        at(105, () -> {
            if (warlock != null) warlock.direct(EntityAdamWarlock.State.HOVER, warlock.m_20182_(), eyes(player()), 0.05);
            wl("It doesn't matter who wins. He decides who wins.");
        });
        at(170, () -> wl("That's what Mother does."));
        at(220, () -> {
            act(EntityGrandmaster.State.POINT, 40);
            gm("Walk off and you forfeit. No stone. Nothing to take home.");
        });
        at(285,
                () -> {
                    wl("I know.");
                    if (warlock != null) warlock.direct(EntityAdamWarlock.State.STAND, edge, warlockAside(), 0.1);
                });
        at(340,
                () -> {
                    if (warlock != null) warlock.direct(EntityAdamWarlock.State.WALK, warlockAside(), warlockAside().m_82520_(3.0, 0.0, 0.0), 0.1);
                    direction("He steps off the board.");
                    GrandmasterData d = data();
                    // The walk-off is saved, so it survives a reload. warlockRefused also reaches
                    // describe and forget.
                    d.warlock = GrandmasterData.Warlock.WALKED;
                    d.warlockRefused = true;
                    // The count at the walk-off starts the two-cheat delay before his reminder.
                    cheatsAtWalk = d.cheats;
                    d.m_77762_();
                    ServerPlayer p = player();
                    if (p != null) StoryDirector.INSTANCE.warlockRefused(p);
                });
        at(420, () -> {
            if (warlock != null) warlock.direct(EntityAdamWarlock.State.STAND, warlockAside(), middle(), 0.1);
            wl("She'll grow another one. Let her.");
        });
        at(490, () -> {
            look(eyes(player()));
            act(EntityGrandmaster.State.SHUFFLE);
            gm("Then you're playing me.");
        });
        play(() -> {
            stage = game.raidersToMove ? Stage.THINK : Stage.WAIT;
            stageTicks = 0;
            sync();
        });
    }

    // -- the Magus ---------------------------------------------------------------

    private boolean magusPlays() {
        // In a game against the Magus, with him present, before he seizes the board.
        return data().magus && magus != null && !seized;
    }

    /** Holds the Magus at {@code at}, facing the way the piece travels. */
    private void magusCarry(Vec3 at, int from, int to) {
        // He faces along the piece's horizontal line of travel, toward a point 6 blocks ahead and
        // 1.5 below.
        Vec3 way = flat(centre(to).m_82546_(centre(from)));
        if (way.m_82556_() < 0.0001) way = flat(middle().m_82546_(at));
        magus.place(at, at.m_82549_(way.m_82490_(6.0)).m_82520_(0.0, -1.5, 0.0));
    }

    /** A line of particles from the Magus's hand to the piece he moves. */
    private void threads(Vec3 piece) {
        ServerLevel world = world();
        // Drawn only on even stage ticks.
        if (world == null || magus == null || stageTicks % 2 != 0) return;
        Vec3 hand = magus.m_20182_().m_82520_(0.0, magus.pose() == EntityMagus.Pose.CARRY ? 0.6 : 1.5, 0.0);
        Vec3 step = piece.m_82546_(hand);
        // About two particles per block. For example, 5 blocks from hand to piece gives n 10, so
        // 11 particles.
        int n = (int) (step.m_82553_() * 2.0);
        for (int i = 0; i <= n; i++) {
            Vec3 p = hand.m_82549_(step.m_82490_((double) i / Math.max(1, n)));
            world.m_8767_(ParticleTypes.f_123771_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.03, 0.03, 0.03, 0.0);
        }
        world.m_8767_(ParticleTypes.f_123810_, piece.f_82479_, piece.f_82480_, piece.f_82481_, 2, 0.15, 0.15, 0.15, 0.01);
    }

    /** The allied Warlock suggests a move to the player, at most every other move. */
    private boolean advise() {
        GrandmasterData d = data();
        // advisedAt starts at -2, so the first advice can come at move 0. After that it comes at
        // most every other player move.
        if (warlock == null || seized || game.raidersToMove || d.playerMoves - advisedAt < 2) return false;
        Coaching.Advice a = Coaching.advise(game, rand, d.playerMoves == 0);
        if (a == null) return false;
        advisedAt = d.playerMoves;
        // Only the first two captures fit in the hint. -1 marks an empty slot.
        hinted = new int[] { a.from, a.to, a.takes.isEmpty() ? -1 : a.takes.get(0),
                a.takes.size() > 1 ? a.takes.get(1) : -1 };
        // The four squares ride in the x and y components of the two vectors. HINT_TICKS is the
        // value, and unhint resends the same squares with 0.
        fx((byte) 15, new Vec3(hinted[0], hinted[1], 0.0), new Vec3(hinted[2], hinted[3], 0.0), HINT_TICKS);
        sound(SoundEvents.f_12211_.m_203334_(), centre(a.to), 0.6F, 1.2F);
        warlock.direct(EntityAdamWarlock.State.STAND, warlockBeside(), centre(a.to).m_82520_(0.0, 1.0, 0.0), 0.1);
        wl(a.line);
        return true;
    }

    /** Takes the Warlock's advice off the board. */
    private void unhint() {
        if (hinted == null) return;
        fx((byte) 15, new Vec3(hinted[0], hinted[1], 0.0), new Vec3(hinted[2], hinted[3], 0.0), 0);
        hinted = null;
    }

    /** The Magus says out loud that both of them cheat, and takes the board. */
    private void magusNamesIt() {
        // Cheats and scenes stop at once. Both animations are dropped, so the scene starts on a
        // still board.
        stage = Stage.SCENE;
        script.clear();
        anim = null;
        anim2 = null;

        at(10, () -> {
            if (magus != null) { magus.watch(body); magus.act(NorsePose.REGARD); }
            ml("You moved your own board.");
        });
        at(60, () -> {
            look(magus != null ? magus.m_20299_(1.0F) : warlockPost());
            act(EntityGrandmaster.State.POINT, 40);
            gm("And YOU moved it first!");
        });
        at(105, () -> ml("Yes."));
        at(150, () -> ml("Then the rules were never the game. Only the hand that enforces them."));
        at(240, () -> {
            ServerLevel w = world();
            if (magus != null && w != null) {
                magus.act(NorsePose.BLAST, 0);
                w.m_8767_(ParticleTypes.f_123799_, magus.m_20185_(), magus.m_20186_() + 1.2, magus.m_20189_(),
                        80, 2.0, 1.0, 2.0, 0.05);
                sound(SoundEvents.f_11894_, magus.m_20182_(), 1.5F, 0.6F);
            }
            ml("I am no longer bound by them.");
        });
        // Once the lines are over he holds the board.
        play(this::seize);
    }

    /** The board is the Magus's: he moves raiders out of turn. */
    private void seize() {
        seized = true;
        stage = Stage.SEIZED;
        stageTicks = 0;
        // The first out-of-turn move waits 30 ticks.
        nextSeize = 30;
        outOfTurn = 0;
        anim = null;
        anim2 = null;
        // Clearing the move, the selection and the targets ends any input still pending from the
        // player.
        raiderMove = -1;
        selected = -1;
        targets = new int[0];
        sync();
    }

    private void seizing() {
        GrandmasterData d = data();
        if (anim == null) {
            // With no move running, the next one starts when nextSeize is reached.
            if (stageTicks < nextSeize) return;
            int move = outOfTurnMove();
            // With nothing left to move, his last turn goes straight to the Grandmaster's ending.
            if (move < 0) { end3Stakes(); return; }
            raiderMove = move;
            int from = move / 49, to = move % 49;
            Vec3 c = centre(from).m_82520_(0.0, 1.5, 0.0);
            if (magus != null) { magus.look(c); magus.act(NorsePose.BLAST, 0); }
            whiten(from);
            animate(from, to, ANIM_CONDUCT, CONDUCT_TICKS);
            stageTicks = 0;
            sound(SoundEvents.f_12049_, c, 1.5F, 0.5F);
            fright(outOfTurn);
            return;
        }

        float f = Math.min(1.0F, (float) stageTicks / anim[3]);
        Vec3 piece = arc(anim[0], anim[1], f, anim[2]).m_82520_(0.0, 1.5, 0.0);
        if (magus != null) magus.look(piece);
        threads(piece);

        if (stageTicks < anim[3]) return;

        int from = anim[0], to = anim[1];
        int stoneWas = game.stone;
        // Play it as a raider move, and leave the turn and the game as they were.
        game.raidersToMove = true;
        Kingstable.Result r = game.play(from, to, rand);
        game.raidersToMove = false;
        game.outcome = Kingstable.Outcome.PLAYING;
        anim = null;
        raiderMove = -1;

        for (int taken : r.taken) {
            fx((byte) 5, centre(taken), Vec3.f_82478_, 2);
            sound(SoundEvents.f_11983_, centre(taken), 1.2F, 0.6F);
        }
        sound(SoundEvents.f_12447_, centre(to), 1.2F, 0.5F);
        leapFx(stoneWas, true);
        whiten(to);

        d.game = game.save();
        d.m_77762_();
        sync();

        outOfTurn++;
        // The third out-of-turn move ends the game.
        if (outOfTurn >= 3) {
            end3Stakes();
            return;
        }
        stageTicks = 0;
        // 60 to 80 ticks between the later moves.
        nextSeize = 60 + rand.nextInt(21);
    }

    /** A raider move that does not take the king, preferring captures; -1 if none. */
    private int outOfTurnMove() {
        Kingstable plan = game.copy();
        plan.raidersToMove = true;
        List<Integer> takes = new ArrayList<>(), others = new ArrayList<>();
        for (int move : plan.moves()) {
            Kingstable test = plan.copy();
            Kingstable.Result r = test.play(move / 49, move % 49, null);
            // Moves that would take the king are skipped. Moves that capture are preferred, and
            // one is picked at random from the preferred list.
            if (r.outcome == Kingstable.Outcome.KING_TAKEN) continue;
            (r.taken.isEmpty() ? others : takes).add(move);
        }
        List<Integer> pick = !takes.isEmpty() ? takes : others;
        return pick.isEmpty() ? -1 : pick.get(rand.nextInt(pick.size()));
    }

    /** Turns a square white where the Magus has touched it. */
    private void whiten(int square) {
        ServerLevel world = world();
        // A shattered square has nothing left to whiten.
        if (world == null || data().cracks[square] >= 3) return;
        BlockPos o = origin();
        int x0 = o.m_123341_() + 1 + Kingstable.x(square) * SQ;
        int z0 = o.m_123343_() + 1 + Kingstable.y(square) * SQ;
        BlockState white = EternityBlocks.BOARD.get().m_49966_().m_61124_(BlockBoard.COLOR, BlockBoard.Face.WHITE);
        for (int dx = 0; dx < SQ; dx++)
            for (int dz = 0; dz < SQ; dz++) {
                BlockPos pos = new BlockPos(x0 + dx, o.m_123342_(), z0 + dz);
                // Only blocks that are still board blocks are whitened. Cleared blocks stay as
                // they are.
                if (world.m_8055_(pos).m_60734_() == EternityBlocks.BOARD.get()) set(world, pos, white);
            }
        Vec3 c = centre(square);
        world.m_8767_(ParticleTypes.f_123771_, c.f_82479_, c.f_82480_ + 0.2, c.f_82481_, 30, 0.9, 0.1, 0.9, 0.02);
        world.m_8767_(ParticleTypes.f_123810_, c.f_82479_, c.f_82480_ + 0.3, c.f_82481_, 8, 0.8, 0.1, 0.8, 0.02);
        sound(SoundEvents.f_11859_, c, 1.0F, 0.5F);
    }

    /** The Grandmaster backs away from the Magus, more afraid with each move. */
    private void fright(int n) {
        if (body == null) return;
        Vec3 from = magus != null ? magus.m_20299_(1.0F) : warlockPost();
        act(EntityGrandmaster.State.AFRAID, -1);
        look(from);
        backAway(from);
        String[] lines = {
                "That's not- you can't- it's MY board.",
                "Stop. Stop that.",
                "Those are my pieces. Nobody has ever- NOBODY moves my-"
        };
        // Each later move gets the next line, and the third line repeats after that.
        gm(lines[Math.min(n, lines.length - 1)]);
        if (n == 0) body.sound(EternitySounds.GRANDMASTER_FRUSTRATED.get(), 2.0F, 1.1F);
    }

    private void backAway(Vec3 from) {
        if (body == null) return;
        // Steps 2.5 blocks straight away from the threat horizontally, then clamps to 1.5 inside
        // the rim in both axes. For example, x stays between o.x + 1.5 and o.x + 21.5.
        Vec3 to = body.m_20182_().m_82549_(flat(body.m_20182_().m_82546_(from)).m_82490_(2.5));
        BlockPos o = origin();
        double x = Math.max(o.m_123341_() + 1.5, Math.min(o.m_123341_() + WIDTH - 1.5, to.f_82479_));
        double z = Math.max(o.m_123343_() + 1.5, Math.min(o.m_123343_() + WIDTH - 1.5, to.f_82481_));
        body.walkTo(new Vec3(x, body.m_20186_(), z), 0.06);
    }

    /** The Grandmaster turns on the Magus: walls, cards, and the whole board, none of which touch him. */
    private void end3Stakes() {
        stage = Stage.SCENE;
        anim = null;
        anim2 = null;
        script.clear();
        walls.clear();

        Vec3 throne = centre(24);
        // The stone's square is captured now, for the ring timing below.
        int stone = game.stone;

        at(10, () -> {
            act(EntityGrandmaster.State.POINT, 40);
            look(magus != null ? magus.m_20299_(1.0F) : middle());
            gm("Fine. FINE. You want my board? Come and TAKE it.");
        });

        // He runs for the throne and walls go up around it.
        at(40, () -> {
            if (body != null) {
                act(EntityGrandmaster.State.AFRAID, -1);
                look(magus != null ? magus.m_20299_(1.0F) : middle());
                body.walkTo(throne, 0.2);
            }
        });
        at(60, () -> {
            if (magus != null && body != null) {
                Vec3 out = flat(magus.m_20182_().m_82546_(throne));
                // The Magus circles 8 blocks out from the throne on his own side, 3 up, so he
                // faces the walls.
                magus.hoverTo(throne.m_82549_(out.m_82490_(8.0)).m_82520_(0.0, 3.0, 0.0), 0.06);
                magus.act(NorsePose.HOVER);
                magus.watch(body);
            }
        });

        for (int layer = 0; layer < 3; layer++) {
            final int l = layer;
            // Three layers, 6 ticks apart, one to three blocks above the board.
            at(90 + layer * 6, () -> raiseWalls(l));
        }
        at(112, () -> {
            act(EntityGrandmaster.State.CONDUCT, 30);
            gm("Walls. Good walls. Nobody gets through my-");
        });
        at(140, () -> {
            if (magus != null) magus.act(NorsePose.BLAST, 0);
            sound(SoundEvents.f_12054_, throne, 2.0F, 0.5F);
        });
        at(152, this::breakWalls);

        at(175, () -> {
            if (magus != null && body != null) magus.hunt(body);
            if (warlock != null && magus != null) warlock.turnOn(magus);
            wl("He's not after us. He's after the old man.");
        });
        // Six cowers, 40 ticks apart, from tick 200.
        for (int i = 0; i < 6; i++) at(200 + i * 40, this::cower);

        at(210, () -> {
            act(EntityGrandmaster.State.SHUFFLE, 90);
            look(magus != null ? magus.m_20299_(1.0F) : throne);
            gm("Every card I have. Every one.");
        });
        // Nine bursts of cards, 9 ticks apart, from tick 220.
        for (int i = 0; i < 9; i++) at(220 + i * 9, this::cardStorm);

        at(310, () -> direction("Not one of them touches him."));

        // The rings spread from the stone, or from the throne if the stone is off the board.
        int from = stone >= 0 ? stone : 24;
        at(350, () -> {
            act(EntityGrandmaster.State.CONDUCT, 60);
            look(magus != null ? magus.m_20299_(1.0F) : centre(from).m_82520_(0.0, 1.5, 0.0));
            gm("Then have the whole TABLE.");
            fx((byte) 7, centre(from), Vec3.f_82478_, 50);
            sound(EternitySounds.RIFT_IMPACT.get(), middle(), 3.0F, 0.9F);
        });
        // Every square but the stone's and the throne goes, in rings outward from where it starts.
        for (int sq = 0; sq < N * N; sq++) {
            if (sq == stone || sq == 24) continue;
            final int square = sq;
            // Chebyshev ring from the start square. Each ring shatters 6 ticks after the last, so
            // square (0, 0) with the stone at (3, 3) goes at 360 + 18 = 378.
            int ring = Math.max(Math.abs(Kingstable.x(sq) - Kingstable.x(from)), Math.abs(Kingstable.y(sq) - Kingstable.y(from)));
            at(360 + ring * 6, () -> throwSquare(square));
        }
        at(430, () -> {
            ServerLevel w = world();
            if (magus != null && w != null) {
                w.m_8767_(ParticleTypes.f_123799_, magus.m_20185_(), magus.m_20186_() + 1.2, magus.m_20189_(),
                        120, 2.5, 1.5, 2.5, 0.06);
            }
        });
        // The ending starts only after the last ring and the final burst have played.
        play(this::magusEnding);
    }

    private void cower() {
        if (body == null || magus == null) return;
        Vec3 from = magus.m_20299_(1.0F);
        act(EntityGrandmaster.State.AFRAID, -1);
        look(from);
        backAway(from);
        // He groans one time in three.
        if (rand.nextInt(3) == 0) body.sound(EternitySounds.GRANDMASTER_FRUSTRATED.get(), 1.6F, 1.2F + rand.nextFloat() * 0.2F);
    }

    // -- the walls -----------------------------------------------------------------

    /** One layer of wall over the eight squares around the throne, where the space is empty. */
    private void raiseWalls(int layer) {
        ServerLevel world = world();
        if (world == null) return;
        BlockPos o = origin();
        int cx = Kingstable.x(24), cy = Kingstable.y(24);
        for (int sy = cy - 1; sy <= cy + 1; sy++)
            for (int sx = cx - 1; sx <= cx + 1; sx++) {
                if (sx == cx && sy == cy) continue;
                for (int dz = 0; dz < SQ; dz++)
                    for (int dx = 0; dx < SQ; dx++) {
                        int bx = 1 + sx * SQ + dx;
                        int bz = 1 + sy * SQ + dz;
                        BlockPos pos = o.m_7918_(bx, 1 + layer, bz);
                        // A block is only laid where the level says the position is free and no
                        // living entity stands in it. This keeps anyone, him included, from being
                        // sealed in.
                        if (!world.m_46859_(pos)
                                || !world.m_45976_(LivingEntity.class, new AABB(pos)).isEmpty()) continue;
                        set(world, pos, face(bx, bz));
                        // Every wall block laid is recorded, so breakWalls can clear exactly
                        // these.
                        walls.add(pos);
                    }
            }
        sound(SoundEvents.f_12312_, middle(), 2.0F, 0.5F + layer * 0.1F);
        sound(SoundEvents.f_12447_, middle(), 2.0F, 0.6F);
    }

    /** The Magus blows the walls apart. */
    private void breakWalls() {
        ServerLevel world = world();
        if (world == null) { walls.clear(); return; }
        for (int i = 0; i < walls.size(); i++) {
            BlockPos pos = walls.get(i);
            BlockState state = world.m_8055_(pos);
            // Only blocks that are still board blocks are cleared, so anything that has since
            // replaced them stays.
            if (state.m_60734_() != EternityBlocks.BOARD.get()) continue;
            set(world, pos, Blocks.f_50016_.m_49966_());
            // Particles for every third block only.
            if (i % 3 == 0) world.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 6, 0.3, 0.3, 0.3, 0.15);
        }
        walls.clear();
        Vec3 c = middle().m_82520_(0.0, 2.2, 0.0);
        world.m_8767_(ParticleTypes.f_123813_, c.f_82479_, c.f_82480_, c.f_82481_, 8, 3.0, 1.0, 3.0, 0.0);
        world.m_8767_(ParticleTypes.f_123799_, c.f_82479_, c.f_82480_, c.f_82481_, 120, 3.0, 1.0, 3.0, 0.08);
        sound(SoundEvents.f_11913_, c, 3.0F, 0.55F);
        sound(SoundEvents.f_11983_, c, 3.0F, 0.5F);
        if (body != null) {
            act(EntityGrandmaster.State.AFRAID, -1);
            body.sound(EternitySounds.GRANDMASTER_FRUSTRATED.get(), 2.0F, 0.9F);
        }
    }

    /** One burst of cards around the Magus. */
    private void cardStorm() {
        if (magus == null) return;
        Vec3 at = magus.m_20182_().m_82520_(rand.nextGaussian() * 0.8, 1.2 + rand.nextDouble(), rand.nextGaussian() * 0.8);
        fx((byte) 2, at, Vec3.f_82478_, 40);
        sound(SoundEvents.f_12052_, at, 1.5F, 0.9F + rand.nextFloat() * 0.4F);
    }

    /** One square shattered at once, its piece gone with it. */
    private void throwSquare(int square) {
        ServerLevel world = world();
        GrandmasterData d = data();
        if (world == null || d.cracks[square] >= 3) return;
        d.cracks[square] = 3;
        shatter(world, square);
        fx((byte) 4, centre(square), new Vec3(3.0, 0.0, 0.0), square);
        if (square % 4 == 0) sound(SoundEvents.f_11983_, centre(square), 1.5F, 0.5F);
        d.game = game.save();
        d.m_77762_();
        dirty = 2;
    }

    /**
     * The Magus lifts the Grandmaster by the throat, takes the Mind Stone,
     * drops him and leaves; then the board is taken down.
     */
    private void magusEnding() {
        GrandmasterData d = data();
        // Saved as collapse at once. A reload therefore goes straight to the teardown and does not
        // replay this scene.
        d.phase = GrandmasterData.Phase.COLLAPSE;
        d.m_77762_();
        phaseTicks = 0;
        stage = Stage.SCENE;
        anim = null;
        anim2 = null;
        selected = -1;
        targets = new int[0];
        cheats.clear();
        script.clear();

        // The stone is stopped with no resting point, so finish drops nothing here and gives the
        // stone to the Magus instead.
        stopped = true;
        restAt = null;
        if (magus != null) {
            magus.stand();
            magus.act(NorsePose.HOVER);
            magus.watch(body);
        }
        if (warlock != null) {
            warlock.script(true);
            warlock.direct(EntityAdamWarlock.State.HOVER, warlock.m_20182_(),
                    magus != null ? magus.m_20299_(1.0F) : middle(), 0.1);
        }

        at(30, () -> {
            act(EntityGrandmaster.State.AFRAID, -1);
            look(magus != null ? magus.m_20299_(1.0F) : middle());
            if (body != null) body.walkTo(null);
            gm("...That was everything.");
        });
        // The Magus comes down beside him.
        at(70, () -> {
            if (magus != null && body != null) {
                Vec3 feet = body.m_20182_();
                Vec3 side = flat(magus.m_20182_().m_82546_(feet));
                // He hovers 0.8 blocks to the Grandmaster's side toward where he himself is.
                magus.hoverTo(feet.m_82549_(side.m_82490_(0.8)).m_82520_(0.0, 0.1, 0.0), 0.12);
                magus.watch(body);
            }
        });
        // He lifts the Grandmaster by the throat.
        at(130, () -> {
            if (magus != null && body != null) {
                // Where the lift starts. holdTick eases from here into the grip.
                holdFrom = body.m_20182_();
                holdTicks = 0;
                holding = true;
                body.walkTo(null);
                body.carry(true);
                magus.faceNow(body.m_20182_().m_82520_(0.0, 1.6, 0.0));
                magus.rest(NorsePose.GRIP).act(NorsePose.GRIP);
                magus.hoverTo(magus.m_20182_().m_82520_(0.0, 1.1, 0.0), 0.035);
                act(EntityGrandmaster.State.LIFTED, -1);
                Vec3 throat = body.m_20182_().m_82520_(0.0, GM_THROAT, 0.0);
                // Sent to the whole dimension with both entity ids, 60 as its length.
                EternityNetwork.sendToDimension(new MsgTribunalFx(MsgTribunalFx.MAGUS_GRASP,
                        throat.f_82479_, throat.f_82480_, throat.f_82481_, body.m_19879_(), 0.0, 0.0, magus.m_19879_(), 60), d.dimension);
                sound(SoundEvents.f_12323_, throat, 1.5F, 0.6F);
                sound(SoundEvents.f_12314_, throat, 1.5F, 0.5F);
                body.sound(EternitySounds.GRANDMASTER_FRUSTRATED.get(), 2.0F, 1.3F);
                direction("He takes the Grandmaster by the throat, one-handed, and lifts him off his own board.");
            }
        });
        at(200, () -> ml("You made a game out of the only thing that was ever real. Power."));
        at(300, () -> {
            if (magus != null) magus.act(NorsePose.TAKE, 0);
            // The stone leaves the board for his hand.
            if (game.stone >= 0) {
                Vec3 from = centre(game.stone).m_82520_(0.0, 1.1, 0.0);
                fx((byte) 3, from, magus != null ? magus.m_20182_().m_82520_(0.0, 1.4, 0.0) : from.m_82520_(0.0, 4.0, 0.0), 1);
                sound(EternitySounds.OMEN_SHIMMER.get(), from, 3.0F, 0.4F);
                // Taking the stone and its next square off the board stops clients drawing it or
                // its leap.
                game.stone = -1; // off the board
                game.nextStone = -1;
                d.game = game.save();
                d.m_77762_();
            }
            if (magus != null && body != null) {
                Vec3 throat = body.m_20182_().m_82520_(0.0, GM_THROAT, 0.0);
                EternityNetwork.sendToDimension(new MsgTribunalFx(MsgTribunalFx.MAGUS_GRASP,
                        throat.f_82479_, throat.f_82480_, throat.f_82481_,
                        body.m_19879_(), 0.0, 0.0, magus.m_19879_(), 30), d.dimension);
            }
            sync();
            // The stone becomes the Magus's now, not at finish. magusTakesMind does nothing a
            // second time.
            magusTakesMind();
        });
        at(345, () -> direction("The Mind Stone goes into his hand as if it had always been his."));
        // He drops him.
        at(400, () -> {
            // Letting go of the hold stops holdTick from placing the body.
            holding = false;
            if (body != null) {
                body.carry(false);
                act(EntityGrandmaster.State.FALL, -1);
                sound(SoundEvents.f_12314_, body.m_20182_(), 1.5F, 0.4F);
            }
            if (magus != null) {
                magus.rest(NorsePose.HOVER).act(NorsePose.HOVER);
                magus.watch(player());
            }
        });
        // The story takes the Magus and the Warlock over, if there is anyone to play it with.
        at(440, () -> {
            ServerPlayer p = player();
            // Falls back to the first player near the board. Handing over gives the story both
            // entities, so the handles are cleared and later beats leave them alone.
            if (p == null || !p.m_6084_()) {
                List<ServerPlayer> near = nearBoard();
                p = near.isEmpty() ? null : near.get(0);
            }
            if (p != null && StoryDirector.INSTANCE.magusAfterGame(p, magus, warlock)) {
                magus = null;
                warlock = null;
                handedOver = true;
                d.warlock = GrandmasterData.Warlock.GONE;
                d.m_77762_();
            } else if (p == null && StoryDirector.enabled()) {
                SovereignData s = SovereignData.get();
                if (s.fight == SovereignData.Fight.NONE) {
                    s.fight = SovereignData.Fight.HUNTING;
                    s.nextAmbush = ServerLifecycleHooks.getCurrentServer().m_129783_().m_46467_() + 200L;
                    s.m_77762_();
                }
            }
        });
        at(470, () -> {
            act(EntityGrandmaster.State.AFRAID, -1);
            if (magus != null) look(magus.m_20299_(1.0F));
        });
        // The Magus rises away.
        at(480, () -> {
            if (magus != null) {
                magus.hoverTo(magus.m_20182_().m_82520_(0.0, 40.0, 0.0), 0.03);
                sound(SoundEvents.f_12054_, magus.m_20182_(), 2.0F, 0.5F);
            }
        });
        at(520, () -> {
            look(eyes(player()));
            gm("He didn't even want to PLAY.");
        });
        at(590, () -> {
            if (magus != null) {
                magus.m_146870_();
                magus = null;
            }
        });
        at(610, () -> {
            returnPot();
            sync();
        });

        at(630, () -> {
            ServerPlayer player = player();
            if (warlock != null && player != null) {
                Vec3 front = player.m_20182_().m_82549_(flat(player.m_20154_()).m_82490_(3.5));
                warlock.direct(EntityAdamWarlock.State.HOVER, front.m_82520_(0.0, 0.6, 0.0), player.m_20299_(1.0F), 0.12);
            }
        });
        at(680, () -> {
            // Skipped when the story has taken the Warlock.
            if (!handedOver) wl("Two stones, now. He'll come for yours.");
        });
        at(760, () -> {
            if (warlock != null) warlock.dismiss();
            d.warlock = GrandmasterData.Warlock.GONE;
            d.m_77762_();
        });
        at(800, () -> {
            if (body != null) {
                fx((byte) 2, body.m_20182_().m_82520_(0.0, 1.2, 0.0), Vec3.f_82478_, 80);
                sound(SoundEvents.f_12052_, body.m_20182_(), 2.0F, 0.8F);
                body.m_146870_();
                body = null;
            }
            // Starts the ring teardown, and finish runs after it.
            restoreRing = 0;
        });
        play(() -> {});
        sync();
    }

    /**
     * A player raised a gauntlet at the board: if the story lets him, the
     * Magus snatches the Mind Stone and leaves, and the game ends.
     */
    private void snatched(ServerPlayer player) {
        EntityMagus m = magus;
        // The story decides. If it refuses, the game goes on untouched.
        if (m == null || !StoryDirector.INSTANCE.magusSnatch(player, m, warlock)) return;
        GrandmasterData d = data();

        if (game.stone >= 0) {
            Vec3 from = centre(game.stone).m_82520_(0.0, 1.1, 0.0);
            fx((byte) 3, from, m.m_20182_().m_82520_(0.0, 1.4, 0.0), 1);
            sound(EternitySounds.OMEN_SHIMMER.get(), from, 3.0F, 0.4F);
            game.stone = -1;
            game.nextStone = -1;
            // The stone is taken off the board and saved before the Mind Stone is claimed.
            d.game = game.save();
        }
        magusTakesMind();
        magus = null;
        warlock = null;
        // The story has the Magus and the Warlock now, so later code leaves both alone.
        handedOver = true;
        d.warlock = GrandmasterData.Warlock.GONE;
        d.phase = GrandmasterData.Phase.COLLAPSE;
        d.m_77762_();
        phaseTicks = 0;
        stage = Stage.SCENE;
        anim = null;
        anim2 = null;
        cheats.clear();
        script.clear();
        stopped = true;
        restAt = null;
        at(10, () -> {
            act(EntityGrandmaster.State.AFRAID, -1);
            gm("...My GAME.");
        });
        at(90, () -> {
            look(eyes(player()));
            gm("He didn't even want to PLAY.");
        });
        at(150, () -> {
            returnPot();
            sync();
        });
        at(180, () -> {
            if (body != null) {
                fx((byte) 2, body.m_20182_().m_82520_(0.0, 1.2, 0.0), Vec3.f_82478_, 80);
                sound(SoundEvents.f_12052_, body.m_20182_(), 2.0F, 0.8F);
                body.m_146870_();
                body = null;
            }
            restoreRing = 0;
        });
        play(() -> {});
        sync();
    }

    /** Keeps the Grandmaster in the Magus's grip, easing him up into it over the first ticks. */
    private void holdTick() {
        // If either entity is gone, the hold ends and the body is released.
        if (magus == null || body == null || magus.m_213877_() || body.m_213877_()) { holding = false; if (body != null) body.carry(false); return; }
        holdTicks++;
        Vec3 hand = magus.gripHand();
        float yaw = (float) Math.toRadians(magus.m_146908_());
        // The body's feet sit a throat's height below the gripping hand, pushed 0.12 along the
        // Magus's yaw.
        Vec3 at = hand.m_82492_(0.0, GM_THROAT, 0.0)
                .m_82520_(-Math.sin(yaw) * 0.12, 0.0, Math.cos(yaw) * 0.12);
        if (holdTicks < 8) {
            float k = holdTicks / 8.0F;
            // Worked example: at tick 4, 4 / 8 = 0.5 eases to 1 - 0.125 = 0.875 of the way from
            // holdFrom to the grip.
            k = 1.0F - (1.0F - k) * (1.0F - k) * (1.0F - k); // cubic ease-out
            at = holdFrom.m_82549_(at.m_82546_(holdFrom).m_82490_(k));
        }
        Vec3 eyes = magus.m_20299_(1.0F);
        // The held body is turned to face the Magus's eyes, using the same yaw formula arriving
        // uses.
        float face = (float) Math.toDegrees(Math.atan2(eyes.f_82481_ - at.f_82481_, eyes.f_82479_ - at.f_82479_)) - 90.0F;
        body.place(at, face);
        body.lookAt(eyes);
    }

    /** The Mind Stone becomes the Magus's. */
    private void magusTakesMind() {
        SovereignData s = SovereignData.get();
        // Runs once. The flag stops a second claim.
        if (s.magusHasMind) return;
        if (EnumInfinityStone.MIND.getItem() != null) {
            ItemStack stone = new ItemStack(EnumInfinityStone.MIND.getItem());
            // The Mind Stone claim is released and claimed again for the Magus, using a fresh
            // stack as its record.
            Relics.release(Relics.Kind.MIND_STONE);
            Relics.claim(stone, StoryDirector.magusId(), "The Magus");
        }
        s.magusHasMind = true;
        s.m_77762_();
        // Story clients are told only when the story is enabled.
        if (StoryDirector.enabled()) StoryDirector.INSTANCE.sendStateToAll();
    }

    // -- losing ------------------------------------------------------------------

    private void lost() {
        GrandmasterData d = data();
        d.phase = GrandmasterData.Phase.LOST;
        // Once a game with stakes is lost, the pot stays lost for later games too.
        d.potLost = !d.pot.isEmpty() || d.potLost;
        d.games++;
        d.m_77762_();
        // PAUSE leaves play idle until the script's done action starts the new game.
        stage = Stage.PAUSE;
        script.clear();
        at(10, () -> {
            act(EntityGrandmaster.State.LAUGH);
            look(eyes(player()));
            gm(d.pot.isEmpty() ? "The king falls." : "The king falls. The pot's mine.");
        });
        at(90, () -> {
            act(EntityGrandmaster.State.SHUFFLE);
            gm("Again. The stone's still in play.");
        });
        play(this::newGame);
        sync();
    }

    /** A fresh game on the same board, with the broken squares kept broken. */
    private void newGame() {
        GrandmasterData d = data();
        // Broken squares stay broken. Their bits are carried into the fresh opening.
        long holes = game != null ? game.holes : 0L;
        game = Kingstable.opening(rand);
        for (int sq = 0; sq < N * N; sq++) {
            // Bit sq of the mask. For example, a hole on square 24 is (holes >>> 24) & 1.
            if ((holes >>> sq & 1L) == 0L) continue;
            boolean king = game.cells[sq] == 3;
            game.breakOut(sq);
            // A king that would start on a hole goes to the free square farthest from the edge.
            if (king) {
                int home = farthest();
                if (home >= 0) game.cells[home] = 3;
            }
        }
        // The stone, and the square it leaps to next, are moved off a hole, or placed if missing.
        if (game.stone < 0 || game.isHole(game.stone)) {
            game.stone = game.randomFree(rand, -1);
            game.nextStone = game.randomFree(rand, game.stone);
        }
        d.game = game.save();
        d.phase = GrandmasterData.Phase.PLAYING;
        // The player's move count restarts for every game, so the Magus's opening grace and the
        // first-move hints apply again.
        d.playerMoves = 0;
        d.m_77762_();
        // Raiders move first.
        stage = Stage.THINK;
        stageTicks = 0;
        selected = -1;
        targets = new int[0];
        anim = null;
        fx((byte) 2, middle().m_82520_(0.0, 1.0, 0.0), Vec3.f_82478_, 40);
        sync();
    }

    /** Hitting the board strikes it instead of breaking it. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ServerPlayer)) return;
        if (event.getLevel().m_8055_(event.getPos()).m_60734_() != EternityBlocks.BOARD.get()) return;
        // Cancelled before the game check, so a board block can never be broken by clicking, even
        // with no game running.
        event.setCanceled(true);
        GrandmasterData d = data();
        if (!d.active() || event.getLevel().m_46472_() != d.dimension || !onBoard(event.getPos())) return;
        strike((ServerPlayer) event.getEntity(), event.getPos());
    }

    /** The board cannot be broken. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onBreak(BlockEvent.BreakEvent event) {
        // Board blocks cannot be broken anywhere, game or no game.
        if (event.getState().m_60734_() == EternityBlocks.BOARD.get()) event.setCanceled(true);
    }

    /** Nothing on the board can be used; the pedestal takes stakes. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ServerPlayer)) return;
        GrandmasterData d = data();
        if (!d.active() || event.getLevel().m_46472_() != d.dimension || !onBoard(event.getPos())) return;
        // Any use of a block within the footprint is cancelled during a game.
        event.setCanceled(true);
        BlockPos p = pedestal();
        // The pedestal or the spine block under it takes a stake, with the main hand only.
        if ((event.getPos().equals(p) || event.getPos().equals(p.m_7495_()))
                && event.getHand() == InteractionHand.MAIN_HAND) {
            stake((ServerPlayer) event.getEntity(), event.getHand());
        }
    }

    /** Movers standing on the board cannot use items during play. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().m_5776_()) return;
        GrandmasterData d = data();
        if (!d.active() || d.phase != GrandmasterData.Phase.PLAYING) return;
        if (event.getLevel().m_46472_() != d.dimension || !(event.getEntity() instanceof ServerPlayer)) return;
        if (!isMover((ServerPlayer) event.getEntity())) return;
        // Cancelled when the block below a mover's feet is inside the footprint, so movers cannot
        // use items on the board.
        if (onBoard(event.getEntity().m_20183_().m_7495_())) event.setCanceled(true);
    }

    /** Nor may blocks be placed there. */
    @SubscribeEvent
    public void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel().m_5776_()) return;
        GrandmasterData d = data();
        if (!d.active() || ((Level) event.getLevel()).m_46472_() != d.dimension) return;
        // No block may be placed anywhere within the footprint during a game.
        if (onBoard(event.getPos())) event.setCanceled(true);
    }

    /**
     * A player hit the board: the square cracks, the stone leaps, and the
     * board weakens; at three cracks the square shatters, and with no
     * strength left the board collapses.
     */
    private void strike(ServerPlayer player, BlockPos pos) {
        GrandmasterData d = data();
        ServerLevel world = world();
        int square = squareAt(pos);
        // Ignored off the squares, while arriving or collapsing, within 6 ticks of the last
        // strike, and on squares already shattered.
        if (world == null || square < 0 || d.phase == GrandmasterData.Phase.ARRIVING
                || d.phase == GrandmasterData.Phase.COLLAPSE || world.m_46467_() - lastStrike < 6
                || d.cracks[square] >= 3) return;
        // In games against the Magus the board takes no damage. He only tells the player to play,
        // at most once per 80 ticks of silence.
        if (d.magus) {
            if (body != null && body.sinceSpoke() > 80) {
                gm(seized ? "Not the board. HIM." : "Not my board. Play him.");
            }
            return;
        }
        lastStrike = world.m_46467_();
        strikes++;
        boolean onStone = square == game.stone;
        d.cracks[square]++;
        // Hitting the stone's square costs 4 integrity and anywhere else 1. For example, from 20,
        // three stone hits and two others leave 20 - 12 - 2 = 6.
        d.integrity -= onStone ? 4 : 1;
        d.m_77762_();
        Vec3 c = centre(square);
        fx((byte) 4, c, new Vec3(d.cracks[square], 0.0, 0.0), square);
        sound(SoundEvents.f_11983_, c, 0.8F, 0.4F + d.cracks[square] * 0.15F);
        sound(SoundEvents.f_12442_, c, 1.2F, 0.6F);
        // The third crack shatters the square.
        if (d.cracks[square] >= 3) shatter(world, square);
        int was = game.stone;
        if (game.stone >= 0) {
            // The stone leaps on every strike.
            game.leap(rand);
            leapFx(was, true);
            d.game = game.save();
        }
        if (body != null) {
            body.act(EntityGrandmaster.State.WINCE);
            body.walkTo(null);
            // The first strike always groans. Later ones groan with a two-in-three chance once
            // more than 50 body ticks have passed.
            if (strikes == 1 || body.f_19797_ - lastGroan > 50 && rand.nextInt(3) != 0) {
                lastGroan = body.f_19797_;
                body.sound(EternitySounds.GRANDMASTER_FRUSTRATED.get(), 2.0F, 0.82F + rand.nextFloat() * 0.08F);
            }
        }
        if (d.integrity <= 0) {
            // With no strength left, the collapse spreads from the square just struck.
            collapse(square);
            return;
        }
        String[] lines = { "Careful. That's my board.", null, "That isn't a move.", null, null, "Stop that.", null,
                null, "Sit down and play.", null, null, null, "Please." };
        // One line per strike count. Nulls stay silent, and after the 13th strike he says nothing.
        int i = Math.min(strikes - 1, lines.length - 1);
        if (strikes - 1 < lines.length && lines[i] != null) gm(lines[i]);
        // A single sync two ticks later.
        dirty = 2;
    }

    /** Knocks a square's blocks out of the board and takes it out of the game. */
    private void shatter(ServerLevel world, int square) {
        BlockPos o = origin();
        int x0 = o.m_123341_() + 1 + Kingstable.x(square) * SQ;
        int z0 = o.m_123343_() + 1 + Kingstable.y(square) * SQ;
        for (int dx = 0; dx < SQ; dx++)
            for (int dz = 0; dz < SQ; dz++)
                set(world, new BlockPos(x0 + dx, o.m_123342_(), z0 + dz), Blocks.f_50016_.m_49966_());
        byte piece = game.cells[square];
        // The square leaves the game along with its piece, and the game is saved.
        game.breakOut(square);
        data().game = game.save();
        if (piece != 0) fx(piece == 3 ? (byte) 11 : (byte) 5, centre(square), Vec3.f_82478_, piece);
        // A shattered selection is cleared.
        if (selected == square) {
            selected = -1;
            targets = new int[0];
        }
    }

    /** A player hit the Grandmaster. */
    public void struck(EntityGrandmaster gm, ServerPlayer player) {
        // Only his own body answers, at most once per 80 ticks of silence.
        if (gm == body && body.sinceSpoke() > 80) gm("No. Play.");
    }

    /** A player used the Grandmaster: a stake during the stakes, a reminder during play. */
    public void touched(EntityGrandmaster gm, ServerPlayer player) {
        GrandmasterData d = data();
        if (gm != body) return;
        // Touching him during the stakes lays the main-hand item down as a stake, as the pedestal
        // does.
        if (d.phase == GrandmasterData.Phase.STAKES) stake(player, InteractionHand.MAIN_HAND);
        else if (d.phase == GrandmasterData.Phase.PLAYING && stage == Stage.WAIT && body.sinceSpoke() > 80) gm("Your move.");
    }

    /** The player won: the board collapses from the king. */
    private void won() {
        // The collapse starts from the king, or from the throne if there is no king.
        collapse(game.king() >= 0 ? game.king() : 24);
    }

    /**
     * The board breaks up in rings, the Grandmaster dies, and the stone is
     * left where it came to rest.
     *
     * @param from the square the collapse spreads from when the stone is off the board.
     */
    private void collapse(int from) {
        GrandmasterData d = data();
        ServerLevel world = world();
        if (world == null) return;
        d.phase = GrandmasterData.Phase.COLLAPSE;
        // Integrity is forced to 0, so the client shows the board fully broken.
        d.integrity = 0;
        d.m_77762_();
        phaseTicks = 0;
        stage = Stage.SCENE;
        anim = null;
        selected = -1;
        targets = new int[0];
        cheats.clear();
        script.clear();

        // The stone rests where it stands, or on from if it is off the board.
        int stone = game.stone >= 0 ? game.stone : from;
        Vec3 rest = centre(stone);
        boolean walked = d.warlock == GrandmasterData.Warlock.WALKED;
        fx((byte) 7, centre(stone), Vec3.f_82478_, 50);
        sound(EternitySounds.RIFT_IMPACT.get(), middle(), 3.0F, 0.7F);
        sound(SoundEvents.f_11983_, middle(), 3.0F, 0.5F);

        if (body != null) {
            body.act(EntityGrandmaster.State.FALL);
            body.walkTo(null);
        }
        for (int i = 0; i < N * N; i++) {
            final int square = i;
            // Chebyshev rings from the stone, 6 ticks apart. A square 3 rings out goes at 4 + 18 =
            // 22.
            int ring = Math.max(Math.abs(Kingstable.x(i) - Kingstable.x(stone)), Math.abs(Kingstable.y(i) - Kingstable.y(stone)));
            at(4 + ring * 6, () -> {
                ServerLevel w = world();
                // Squares already shattered are skipped.
                if (w == null || d.cracks[square] >= 3) return;
                d.cracks[square] = 3;
                shatter(w, square);
                fx((byte) 4, centre(square), new Vec3(3.0, 0.0, 0.0), square);
            });
        }

        at(50, () -> {
            // The stone stops leaping and stays where it is.
            stopped = true;
            // restAt is where finish drops the Mind Stone.
            restAt = rest;
            sync();
            sound(SoundEvents.f_11668_, rest, 0.6F, 1.8F);
            // A Warlock still playing leaves as the board stops.
            if (d.warlock == GrandmasterData.Warlock.PLAYING && warlock != null) {
                warlock.dismiss();
                d.warlock = GrandmasterData.Warlock.GONE;
                d.m_77762_();
            }
        });
        at(70, () -> {
            look(eyes(player()));
            gm("Not in the rules.");
        });
        at(150, () -> gm("Best game in a million years."));
        at(220, () -> {
            if (body != null) {
                body.act(EntityGrandmaster.State.FADE, -1);
                fx((byte) 12, body.m_20182_().m_82520_(0.0, 0.5, 0.0), Vec3.f_82478_, body.m_19879_());
            }
            direction("Death is there. She doesn't look at the Grandmaster. She looks at you, holding six.");
        });
        at(260, () -> {
            returnPot();
            sync();
        });
        at(300, () -> {
            if (body != null) {
                body.m_146870_();
                body = null;
            }
        });
        // If he walked off, the Warlock comes back to the player for a last word.
        if (walked) {
            at(330, () -> {
                ServerPlayer player = player();
                if (warlock != null && player != null) {
                    Vec3 front = player.m_20182_().m_82549_(flat(player.m_20154_()).m_82490_(3.5));
                    warlock.direct(EntityAdamWarlock.State.HOVER, front.m_82520_(0.0, 0.6, 0.0), player.m_20299_(1.0F), 0.12);
                }
            });
            at(380, () -> wl("She'll ask you, at the end. She won't be able to make you."));
            at(440, () -> wl("Answer her as yourself."));
            at(500, () -> {
                if (warlock != null) warlock.dismiss();
                d.warlock = GrandmasterData.Warlock.GONE;
                d.m_77762_();
            });
        }
        at(walked ? 540 : 360, () -> restoreRing = 0);
        play(() -> {});
        sync();
    }

    private static Vec3 flat(Vec3 v) {
        // Unit length, horizontal only. A vector that is nearly vertical gives +z instead, so
        // callers always get a direction.
        Vec3 f = new Vec3(v.f_82479_, 0.0, v.f_82481_);
        return f.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : f.m_82541_();
    }

    // -- the prize ---------------------------------------------------------------

    /** The Mind Stone drops where it came to rest, claimed for the player. */
    private void stoneFalls(Vec3 at) {
        ServerLevel world = world();
        ServerPlayer player = player();
        // Nothing drops while the Mind Stone is claimed, the item is not registered, or the level
        // is gone.
        if (world == null || EnumInfinityStone.MIND.getItem() == null || Relics.isClaimed(Relics.Kind.MIND_STONE)) return;
        ItemStack stone = new ItemStack(EnumInfinityStone.MIND.getItem());
        // The stone is claimed for the player only when one can be found. Otherwise it drops
        // unclaimed.
        if (player != null) Relics.claim(stone, player);
        // Find open air at the spot, then the ground beneath it.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(Mth.m_14107_(at.f_82479_), origin().m_123342_() + 1, Mth.m_14107_(at.f_82481_));
        // At most 8 steps up while the block at the spot passes the check, then at most 16 down
        // while the block below does not, never below y 1.
        for (int i = 0; i < 8 && world.m_8055_(p).m_280555_(); i++) p.m_122173_(Direction.UP);
        for (int i = 0; i < 16 && p.m_123342_() > 1 && !world.m_8055_(p.m_7495_()).m_280555_(); i++) p.m_122173_(Direction.DOWN);
        ItemEntity item = new ItemEntity(world, at.f_82479_, p.m_123342_() + 0.2, at.f_82481_, stone);
        // Dropped with no motion, so it stays where it lands.
        item.m_20256_(Vec3.f_82478_);
        item.m_149678_();
        world.m_7967_(item);
        sound(EternitySounds.OMEN_SHIMMER.get(), at, 2.0F, 0.8F);
    }

    private void finish() {
        GrandmasterData d = data();
        // Games against the Magus end with the stone given to him. Nothing drops, and any pot
        // still held is returned.
        if (d.magus) {
            magusTakesMind();
            restAt = null;
            if (!d.pot.isEmpty()) returnPot();
        } else if (restAt == null && game != null && game.stone >= 0) {
            restAt = centre(game.stone);
        }
        if (restAt != null) {
            stoneFalls(restAt);
            restAt = null;
        }
        stopped = false;
        d.phase = GrandmasterData.Phase.DONE;
        d.finished = true;
        // The recording is emptied. A later restore therefore finds the length mismatch and does
        // nothing.
        d.covered = new int[0];
        d.coveredTiles = new ListTag();
        d.m_77762_();
        if (body != null) body.m_146870_();
        body = null;
        // The Warlock is dismissed only when he is not already gone, so the story's hand-over is
        // not undone.
        if (warlock != null && !warlock.m_213877_() && d.warlock != GrandmasterData.Warlock.GONE) warlock.dismiss();
        warlock = null;
        if (magus != null && !magus.m_213877_()) magus.m_146870_();
        magus = null;
        EternityNetwork.sendToAll(MsgGrandmaster.clear());
        Eternity.LOG.info(d.magus ? "The Grandmaster lives, and his board is gone; the Magus has his stone."
                : "The Grandmaster is dead, and his board is gone.");
    }

    // -- events ------------------------------------------------------------------

    /** Waking while he is due brings him, as dawn does. */
    @SubscribeEvent
    public void onWake(PlayerWakeUpEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || !(event.getEntity() instanceof ServerPlayer sp)) return;
        // The wake is only remembered. The player tick brings him once the player is up and on the
        // ground.
        if (due(sp)) pendingWake = true;
    }

    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_
                || !(event.player instanceof ServerPlayer player) || event.player.f_19797_ % 40 != 0) return;
        if (!due(player)) return;
        long time = player.m_9236_().m_46468_() % 24000L;
        // Dawn means the first 1200 ticks of the day, with the level's check above the player's
        // head passing.
        boolean dawn = time < 1200L && player.m_9236_().m_45527_(player.m_20183_().m_7494_());
        boolean woke = pendingWake && !player.m_5803_();
        // Either trigger needs the player on the ground. A failed start is only logged.
        if ((dawn || woke) && player.m_20096_()) {
            pendingWake = false;
            String why = begin(player);
            if (why != null) Eternity.LOG.info("The Grandmaster did not come for {}: {}", player.m_7755_().getString(), why);
        }
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A joining player gets the full board, but only if a game is running and the data has
        // been loaded.
        if (data == null || !data().active() || !(event.getEntity() instanceof ServerPlayer sp)) return;
        EternityNetwork.send(MsgGrandmaster.sync(boardTag()), sp);
    }

    @SubscribeEvent
    public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (data == null || !data().active() || !(event.getEntity() instanceof ServerPlayer sp)) return;
        // The board is sent on entering its dimension and cleared on leaving it.
        EternityNetwork.send(event.getTo() == data().dimension
                ? MsgGrandmaster.sync(boardTag()) : MsgGrandmaster.clear(), sp);
    }

    // -- syncing -----------------------------------------------------------------

    private void sync() {
        GrandmasterData d = data();
        // Nothing is sent once the game is over. end and finish send a clear message instead.
        if (!d.active()) return;
        // The full state, to everyone in the board's dimension.
        EternityNetwork.sendToDimension(MsgGrandmaster.sync(boardTag()), d.dimension);
    }

    /** The whole board state, for the client. */
    public CompoundTag boardTag() {
        GrandmasterData d = data();
        CompoundTag tag = new CompoundTag();
        BlockPos o = d.origin;
        tag.m_128405_("x", o.m_123341_());
        tag.m_128405_("y", o.m_123342_());
        tag.m_128405_("z", o.m_123343_());
        tag.m_128405_("phase", d.phase.ordinal());
        // Built is false while rings are still being laid or the Grandmaster is still arriving.
        boolean built = buildRing < 0 && d.phase != GrandmasterData.Phase.ARRIVING;
        tag.m_128379_("built", built);

        // Game state is only included while a game is held. Cell values go out as plain ints.
        if (game != null) {
            int[] cells = new int[N * N];
            for (int i = 0; i < cells.length; i++) cells[i] = game.cells[i];
            tag.m_128385_("cells", cells);
            tag.m_128405_("stone", game.stone);
            tag.m_128405_("next", game.nextStone);
            tag.m_128379_("raiders", game.raidersToMove);
            tag.m_128379_("stopped", stopped);
        }
        tag.m_128405_("sel", selected);
        tag.m_128385_("targets", targets);
        tag.m_128385_("cracks", d.cracks);
        tag.m_128405_("integrity", d.integrity);
        tag.m_128405_("strength", EternityConfig.grandmaster.boardStrength);
        // True only when the player may move. Clients use it to decide whether taps are offered.
        tag.m_128379_("yourMove", d.phase == GrandmasterData.Phase.PLAYING && stage == Stage.WAIT);
        tag.m_128359_("player", d.player != null ? d.player.toString() : "");
        tag.m_128365_("votes", votesTag());

        if (anim != null) {
            tag.m_128385_("anim", anim);
            tag.m_128356_("animStart", animStart);
        }
        if (anim2 != null) {
            tag.m_128385_("anim2", anim2);
            tag.m_128356_("anim2Start", anim2Start);
        }

        tag.m_128405_("gm", body != null ? body.m_19879_() : -1);
        // The Warlock's id is sent only while he is the opponent. Otherwise it is -1.
        tag.m_128405_("warlock", warlock != null && d.warlock == GrandmasterData.Warlock.PLAYING
                ? warlock.m_19879_() : -1);

        ListTag pot = new ListTag();
        // Each staked stack is saved into its own tag, in pot order.
        for (ItemStack stack : d.pot) pot.add(stack.m_41739_(new CompoundTag()));
        tag.m_128365_("pot", pot);

        tag.m_128379_("potLost", d.potLost);
        // True after the Warlock walked off.
        tag.m_128379_("alone", d.warlock == GrandmasterData.Warlock.WALKED);
        return tag;
    }

    // -- admin -------------------------------------------------------------------

    public String describe() {
        GrandmasterData d = data();
        // A finished game is described by how it ended.
        if (d.finished && !d.active()) {
            return d.magus ? "The Grandmaster lives. The Magus took his stone."
                    : "The Grandmaster is dead." + (d.warlockRefused ? " Warlock walked off his board." : "");
        }
        if (!d.active()) return "The Grandmaster has not come for anyone yet.";
        return String.format(
                "The Grandmaster is playing %s (%s, %s). Board at %d %d %d in dimension %s. %d cheats, Warlock %s, board %d/%d, pot of %d%s%s.%n%s",
                d.playerName, d.phase.name().toLowerCase(), stage.name().toLowerCase(),
                d.origin.m_123341_(), d.origin.m_123342_(), d.origin.m_123343_(), d.dimension,
                d.cheats, d.warlock.name().toLowerCase(),
                d.integrity, EternityConfig.grandmaster.boardStrength,
                d.pot.size(), d.potLost ? " (his)" : "",
                d.magus ? ", the Magus plays"
                        + (seized ? " (out of turn, " + outOfTurn + " moves)" : "") : "",
                game != null ? game.toString() : "");
    }

    /** Straight to the game: staked, with the opponent in place. */
    public String skipToGame() {
        GrandmasterData d = data();
        if (!d.active()) return "The Grandmaster is not playing anyone.";
        // Drops every pending beat and done action, so no scene fires into the game.
        script.clear();
        scriptDone = null;
        buildRing = buildRing >= 0 ? buildRing : -1;
        if (warlock == null && d.warlock == GrandmasterData.Warlock.ABSENT) {
            // An opponent is assigned if none came. ensureBodies spawns him on a later tick.
            d.warlock = d.magus ? GrandmasterData.Warlock.ALLIED : GrandmasterData.Warlock.PLAYING;
        }
        d.staked = true;
        d.phase = GrandmasterData.Phase.PLAYING;
        d.m_77762_();
        // Play resumes with whichever side's turn it is.
        stage = game.raidersToMove ? Stage.THINK : Stage.WAIT;
        stageTicks = 0;
        sync();
        return "Straight to the game.";
    }

    /** Plays the Warlock's advice for the player, or the first legal move if there is none. */
    public String forceHint() {
        if (game == null || data().phase != GrandmasterData.Phase.PLAYING || stage != Stage.WAIT) return "It is not the player's move.";
        int[] h = hinted;
        // With no advice shown, the first legal move is played.
        if (h == null) {
            int[] moves = game.moves();
            if (moves.length == 0) return "No moves.";
            return force(moves[0] / 49, moves[0] % 49) + " (no hint up)";
        }
        unhint();
        return force(h[0], h[1]) + " (his)";
    }

    public String force(int from, int to) {
        // Only on the player's turn. The move is played the same way move() plays it, without
        // clearing the selection, targets or advice.
        if (game == null || data().phase != GrandmasterData.Phase.PLAYING || stage != Stage.WAIT) return "It is not the player's move.";
        if (!game.isLegal(from, to)) return "That move is not legal.";
        raiderMove = from * 49 + to;
        data().playerMoves++;
        animate(from, to, ANIM_SLIDE, PLAYER_SLIDE);
        stage = Stage.PLAYER_MOVE;
        stageTicks = 0;
        return "Moved.";
    }

    public String strikeFor(ServerPlayer player, int square, int times) {
        if (!data().active()) return "The Grandmaster is not playing anyone.";
        BlockPos o = origin();
        BlockPos pos = new BlockPos(o.m_123341_() + 1 + Kingstable.x(square) * SQ + 1, o.m_123342_(),
                o.m_123343_() + 1 + Kingstable.y(square) * SQ + 1);
        for (int i = 0; i < times && data().active() && data().phase != GrandmasterData.Phase.COLLAPSE; i++) {
            // A shattered square is skipped for the next one still standing.
            int sq = square;
            // A shattered square is skipped for the next one along, wrapping from 48 to 0, for at
            // most 49 steps.
            for (int k = 0; k < N * N && data().cracks[sq] >= 3; k++) sq = (sq + 1) % (N * N);
            pos = new BlockPos(o.m_123341_() + 1 + Kingstable.x(sq) * SQ + 1, o.m_123342_(),
                    o.m_123343_() + 1 + Kingstable.y(sq) * SQ + 1);
            // Clearing the cooldown lets repeated strikes land in the same tick.
            lastStrike = -100; // ignore the delay between strikes
            strike(player, pos);
        }
        return "Struck. The board can take " + data().integrity + " more.";
    }

    /** Starts the rules explanation now. */
    public String rulesNow() {
        GrandmasterData d = data();
        if (!d.active() || game == null) return "The Grandmaster is not playing anyone.";
        // The rules restart at once, whatever phase the game was in.
        d.phase = GrandmasterData.Phase.RULES;
        d.m_77762_();
        rules();
        return "He explains the rules.";
    }

    /** Makes him cheat now: a raider next to the king, or a conjured one. */
    public String cheatNow() {
        if (game == null || data().phase != GrandmasterData.Phase.PLAYING) return "There is no game.";
        if (seized) return "He can't: the board is the Magus's now.";
        // bored starts a cheat if it can. If it did not, the stage is not CHEAT and a raider is
        // conjured instead.
        bored();
        if (stage != Stage.CHEAT) conjure(-1);
        return "He cheats.";
    }

    /** The Magus takes the board now, or with {@code lift}, goes straight to the ending. */
    public String seizeNow(boolean lift) {
        GrandmasterData d = data();
        if (game == null || d.phase != GrandmasterData.Phase.PLAYING || !d.magus)
            return "There is no game with the Magus in it.";
        // The lift goes straight to the ending, with or without a seizure first.
        if (lift) { magusEnding(); return "The Magus goes for the Grandmaster's throat."; }
        if (seized) return "The board is already his.";
        // The rivalry is raised to the threshold, so afterCheat and resume treat the board as the
        // Magus's.
        d.rivalry = Math.max(d.rivalry, EternityConfig.grandmaster.magusRivalry);
        d.m_77762_();
        cheats.clear();
        anim = null;
        anim2 = null;
        magusNamesIt();
        return "The Magus says what it is.";
    }

}
