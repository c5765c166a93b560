/*
 * Keeps a client-side copy of the board game's state and draws it in the world: grid lines,
 * pieces, the pot, move and vote markers, cracks, the hovering stone and short-lived effects.
 * State arrives as a tag through sync, or comes from the demo methods while a scripted
 * demonstration runs. The client tick calls tick, which advances the local counter and effect
 * ages. Each frame calls render, which draws by camera-relative coordinates. Piece walks and stone
 * leaps are timed by world game time, while glows, bobbing and effect ages use the local tick
 * counter, so the two clocks are never mixed in one calculation. pick and squareAt turn a look or
 * a position back into a square index.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyRenderHelper;
import com.veldeno.eternity.client.gl.LegacyRenderManager;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.network.MsgGrandmaster;
import com.veldeno.eternity.world.Kingstable;
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * Client-side rendering of the Grandmaster's board: the inlay, the
 * pieces, move markers, votes, cracks, the stone, the pot and the
 * short-lived effects around them.
 */
@OnlyIn(Dist.CLIENT)
public final class GrandmasterBoard
{
    /**
     * The single shared instance; the constructor is private, so every caller reads and writes
     * this one board.
     */
    public static final GrandmasterBoard INSTANCE = new GrandmasterBoard();

    /**
     * Indexed by the piece kind stored in cells; slot 0 stays null because kind 0 marks an empty
     * square and is never drawn.
     */
    private static final ResourceLocation[] PIECES = {
            null,
            new ResourceLocation("eternity", "textures/entity/tafl_raider.png"),
            new ResourceLocation("eternity", "textures/entity/tafl_guard.png"),
            new ResourceLocation("eternity", "textures/entity/tafl_king.png")
    };

    /**
     * Each square is SQ blocks wide, and the grid is N squares each way. WIDTH adds a one-block
     * rim on each side, so 7 * 3 + 2 = 23 blocks in all.
     */
    private static final int SQ = 3;
    private static final int N = 7;
    private static final int WIDTH = N * SQ + 2;

    /**
     * Colours as red, green and blue fractions, handed to the drawing helpers and effects.
     */
    private static final float[] STONE = {1.0f, 0.82f, 0.12f};
    private static final float[] PALE = {1.0f, 0.95f, 0.75f};
    private static final float[] BLUE = {0.35f, 0.60f, 1.0f};
    private static final float[] RED = {1.0f, 0.25f, 0.15f};

    private final Minecraft mc = Minecraft.m_91087_();
    private final ModelTaflPiece model = new ModelTaflPiece();
    private final Random rand = new Random();

    /**
     * Set by the first sync and cleared by clear; while false, render draws only effects and near
     * returns false.
     */
    public boolean active;
    /**
     * World position of the board's corner block. Square centres, the pedestal and the pot are all
     * measured from here.
     */
    public int ox, oy, oz;
    public int phase;
    public boolean built;
    /**
     * One byte per square of the 7 by 7 grid: 0 for empty, otherwise a piece kind that indexes
     * PIECES.
     */
    public final byte[] cells = new byte[49];
    /**
     * The square the stone sits on, or -1 when the tag has no stone and none is drawn.
     */
    public int stone = -1;
    public int next = -1;
    public boolean stopped;
    /**
     * Square of the picked-up piece, or -1. It can be overwritten by the local player's own vote
     * during sync.
     */
    public int selected = -1;
    public int[] targets = new int[0];
    /**
     * Damage per square. Values of 1 and 2 draw spreading cracks, and 3 or more outlines the
     * square.
     */
    public int[] cracks = new int[49];
    public boolean yourMove;
    public String player = "";
    public int gmId = -1;
    public boolean alone;
    /**
     * Set from outside; -1 when nothing is under the player's look.
     */
    public int hovered = -1;

    /** A player's vote: the piece chosen, its targets and the move, with a colour for the voter. */
    public static final class Vote
    {
        /**
         * The voter's UUID, compared with the local player's to find their own vote.
         */
        public final UUID id;
        public final String name;
        /**
         * Square of the chosen piece, or negative when none is chosen.
         */
        public final int piece;
        /**
         * Packed as from * 49 + to, or negative when no move is chosen. For example, 130 unpacks
         * to from 2 and to 32.
         */
        public final int move;
        public final int[] targets;
        public final float[] colour;

        /**
         * The colour is given by the caller from the vote's position in the list, not by the
         * voter. The same player can change colour if the order of votes changes between syncs.
         */
        Vote(UUID id, String name, int piece, int[] targets, int move, float[] colour)
        {
            this.id = id;
            this.name = name;
            this.piece = piece;
            this.targets = targets;
            this.move = move;
            this.colour = colour;
        }
    }

    public final List<Vote> votes = new ArrayList<>();

    /** A readable palette to tell voters apart. */
    private static final float[][] VOTE_COLOURS = {
            {0.56f, 0.84f, 0.66f},
            {0.50f, 0.78f, 0.94f},
            {0.94f, 0.69f, 0.38f},
            {0.91f, 0.54f, 0.78f}
    };

    /**
     * The square the stone last leapt from and the world time it happened. They drive the short
     * delay and flicker after a leap.
     */
    private int stoneFrom = -1;
    private long stoneLeapt;

    /**
     * Base of all timed effects. tick raises age by one each client tick and drops the effect once
     * age reaches life, so draw is called only while age is below life.
     */
    private abstract static class Effect
    {
        final int life;
        int age;

        Effect(int life)
        {
            this.life = life;
        }

        void tick()
        {
        }

        void draw(Vec3 camera, float pt)
        {
        }

        float progress(float pt)
        {
            // The fraction of the life gone by, including the partial tick, clamped to 0 to 1. For
            // example, age 12 of life 24 at pt 0.5 gives 0.52.
            return Mth.m_14036_((age + pt) / life, 0.0f, 1.0f);
        }
    }

    /**
     * Local tick counter. It drives pulses, glows and effect ages, and does not follow world time.
     */
    private final List<Effect> effects = new ArrayList<>();
    private int tick;
    /**
     * The most recent non-null anim seen by tick. It keeps the last move after anim is cleared, so
     * sync can tell a piece that walked in from one that appeared.
     */
    private int[] lastAnim;

    /**
     * A scripted demonstration.  The live board is saved aside when it
     * begins and restored when it ends.  While demonstrating, sync
     * leaves the main board alone and parks the newest state here for
     * the finish to adopt.
     */
    public boolean demo;
    /**
     * Board state saved by beginDemo, and the newest tag that arrived during the demo. Only the
     * last stashed tag survives, because each sync overwrites the one before.
     */
    private byte[] savedCells;
    private int savedStone, savedNext;
    private CompoundTag stashed;

    private GrandmasterBoard()
    {
    }

    public void sync(CompoundTag tag)
    {
        // During a demonstration the incoming state is parked and applied by endDemo, so the
        // script's board is not overwritten.
        if (demo)
        {
            stashed = tag;
            return;
        }

        // Whether the board was already showing before this sync. Only an already-active board
        // plays rise effects, so the first sync fills the board without animating every piece.
        boolean was = active;
        active = true;
        ox = tag.m_128451_("x");
        oy = tag.m_128451_("y");
        oz = tag.m_128451_("z");
        phase = tag.m_128451_("phase");
        built = tag.m_128471_("built");

        int[] c = tag.m_128465_("cells");
        // Copies at most 49 entries. A shorter array leaves the remaining squares as they were.
        for (int i = 0; i < 49 && i < c.length; i++)
        {
            byte before = cells[i];
            cells[i] = (byte) c[i];

            // A square that went from empty to occupied gets a rise effect, unless the last
            // animated move ended there; a walked-in piece should not also rise out of the floor.
            if (was && before == 0 && cells[i] != 0 && !movedInto(i))
                effects.add(new Rise(i, tick));
        }

        // A missing stone key means no stone, kept as -1.
        int newStone = tag.m_128441_("stone") ? tag.m_128451_("stone") : -1;

        // A leap is recorded only when the stone moves between two real squares. Appearing from -1
        // or vanishing to -1 gets no delay or flicker.
        if (newStone != stone && stone >= 0 && newStone >= 0)
        {
            stoneFrom = stone;
            stoneLeapt = time();
        }

        stone = newStone;

        next = tag.m_128441_("next") ? tag.m_128451_("next") : -1;
        stopped = tag.m_128471_("stopped");
        selected = tag.m_128451_("sel");
        targets = tag.m_128465_("targets");

        int[] k = tag.m_128465_("cracks");
        // A cracks array of any length other than 49 is replaced by an all-zero array, so no
        // square shows damage and cracks() never indexes past its end.
        cracks = k.length == 49 ? k : new int[49];

        yourMove = tag.m_128471_("yourMove");
        player = tag.m_128461_("player");

        // anim and anim2 are absent when no move is animating. Their start times are world game
        // times, compared against time().
        anim = tag.m_128441_("anim") ? tag.m_128465_("anim") : null;
        animStart = tag.m_128454_("animStart");
        anim2 = tag.m_128441_("anim2") ? tag.m_128465_("anim2") : null;
        anim2Start = tag.m_128454_("anim2Start");

        gmId = tag.m_128451_("gm");

        // The pot and the vote list are rebuilt from scratch on every sync, so an entry left out
        // of the tag disappears.
        pot.clear();
        ListTag items = tag.m_128437_("pot", 10);

        for (int i = 0; i < items.size(); i++)
            pot.add(ItemStack.m_41712_(items.m_128728_(i)));

        potLost = tag.m_128471_("potLost");
        alone = tag.m_128471_("alone");

        votes.clear();
        ListTag vs = tag.m_128437_("votes", 10);

        for (int i = 0; i < vs.size(); i++)
        {
            CompoundTag v = vs.m_128728_(i);
            // Colour comes from the vote's index modulo the four-colour palette, so the fifth
            // voter shares the first voter's colour.
            Vote vote = new Vote(v.m_128342_("id"), v.m_128461_("n"), v.m_128451_("p"), v.m_128465_("t"), v.m_128451_("m"), VOTE_COLOURS[i % VOTE_COLOURS.length]);
            votes.add(vote);

            // Our own vote decides what is shown as selected.
            if (mc.f_91074_ != null && vote.id.equals(mc.f_91074_.m_20148_()))
            {
                // Our own vote replaces the selection and targets sent in the tag. A vote with no
                // piece also clears the targets.
                selected = vote.piece;
                targets = vote.piece >= 0 ? vote.targets : new int[0];
            }
        }
    }

    /** Whether the last animated move ended on this square. */
    private boolean movedInto(int square)
    {
        // Compares with the destination of the last animated move. It stays true for that square
        // until a new animation begins, even after the move has ended.
        return lastAnim != null && lastAnim[1] == square;
    }

    /**
     * Drops the board and any demonstration without restoring saved state. A stashed tag is
     * discarded, and render then draws nothing until the next sync.
     */
    public void clear()
    {
        demo = false;
        stashed = null;
        active = false;
        effects.clear();
        anim = null;
        hovered = -1;
    }

    /**
     * Turns an effect message into rings, flashes, shards, card bursts and dust. m.a is usually
     * the place and m.b a second vector, and unknown type codes add nothing.
     */
    public void effect(MsgGrandmaster m)
    {
        switch (m.type)
        {
            case 2 ->
            {
                effects.add(new CardBurst(m.a, m.value, rand.nextLong()));
            }

            case 3 ->
            {
                effects.add(new Streak(m.a, m.b, m.value == 1));
            }

            case 4 ->
            {
                // Type 4 picks a larger red ring, a bigger flash and 50 dust particles when the x
                // of m.b is 3 or more, otherwise a pale ring, a smaller flash and 14 particles.
                effects.add(new Ring(m.a.m_82520_(0.0, 0.02, 0.0), 2.2, 10, m.b.f_82479_ >= 3.0 ? RED : PALE, 0.8f));
                effects.add(new Flash(m.a.m_82520_(0.0, 0.3, 0.0), m.b.f_82479_ >= 3.0 ? 2.5 : 1.4, 8));
                dust(m.a, m.b.f_82479_ >= 3.0 ? 50 : 14);
            }

            case 5 ->
            {
                // Value 1 gives gold shards and a gold ring; any other value gives blue ones.
                effects.add(new Shards(m.a, (byte) m.value, rand.nextLong(), 1.0f));
                effects.add(new Ring(m.a.m_82520_(0.0, 0.05, 0.0), 2.5, 14, m.value == 1 ? STONE : BLUE, 0.7f));
                dust(m.a, 20);
            }

            case 6 ->
            {
                // The ring's reach grows with value: value 2 spreads to a radius of about 3.2.
                effects.add(new Ring(m.a.m_82520_(0.0, 0.06, 0.0), m.value + 1.0, 8, STONE, 0.6f));
            }

            case 7 ->
            {
                // Here value is the ring's life in ticks rather than a size.
                effects.add(new Ring(m.a.m_82520_(0.0, 0.1, 0.0), 22.0, m.value, PALE, 1.0f));
                effects.add(new Flash(m.a.m_82520_(0.0, 1.0, 0.0), 6.0, 20));
            }

            case 8 ->
            {
                effects.add(new Ring(m.a, 1.6, 16, STONE, 0.9f));
                effects.add(new Flash(m.a, 1.5, 12));
            }

            case 9 ->
            {
                effects.add(new Ring(m.a.m_82520_(0.0, 0.04, 0.0), 1.4, 10, RED, 0.7f));
            }

            case 10 ->
            {
                effects.add(new Flash(m.a, 1.6, 14));
                effects.add(new Flash(m.b, 2.2, 30));
                // This ring is drawn at the height of m.b's x and z just above the board's floor,
                // whatever height m.b itself has.
                effects.add(new Ring(new Vec3(m.b.f_82479_, oy + 1.04, m.b.f_82481_), 2.4, 24, STONE, 0.8f));
                effects.add(new CardBurst(m.b, 10, rand.nextLong()));
            }

            case 11 ->
            {
                effects.add(new Shards(m.a, (byte) 3, rand.nextLong(), 1.6f));
                effects.add(new Ring(m.a.m_82520_(0.0, 0.05, 0.0), 6.0, 24, BLUE, 0.9f));
                effects.add(new Flash(m.a.m_82520_(0.0, 1.5, 0.0), 4.0, 14));
                dust(m.a, 40);
            }

            case 12 ->
            {
                effects.add(new CardBurst(m.a, 30, rand.nextLong()));
            }

            case 15 ->
            {
                // Up to four squares packed into the two vectors: a
                // positive value lights them, zero lets them fade out.
                int[] squares = {(int) m.a.f_82479_, (int) m.a.f_82480_, (int) m.b.f_82479_, (int) m.b.f_82480_};
                // Colour codes for the four slots as read by glows: 1 is blue, 3 is red and 4
                // falls through to pale.
                int[] colours = {1, 4, 3, 3};

                for (int i = 0; i < squares.length; i++)
                {
                    // Out-of-range values such as -1 mark unused slots and are skipped.
                    if (squares[i] >= 0 && squares[i] < 49)
                    {
                        // Turning a glow off does not stop it at once. Its end is pulled to at
                        // most ten ticks away, which matches the fade-out window in glows.
                        if (m.value > 0)
                            demoGlow(colours[i], m.value, squares[i]);
                        else
                            glowUntil[squares[i]] = Math.min(glowUntil[squares[i]], tick + 10);
                    }
                }
            }
        }
    }

    /**
     * Throws count particles textured by the block under random spots within 1.4 blocks of at. The
     * block is sampled at the board's floor height oy, and the particles start at oy + 1.1 moving
     * outward and upward. Nothing happens without a loaded level.
     */
    private void dust(Vec3 at, int count)
    {
        if (mc.f_91073_ == null)
            return;

        for (int i = 0; i < count; i++)
        {
            double a = rand.nextDouble() * Math.PI * 2.0;
            double r = rand.nextDouble() * 1.4;
            BlockPos ground = BlockPos.m_274561_(at.f_82479_ + Math.cos(a) * r, oy, at.f_82481_ + Math.sin(a) * r);
            int id = Block.m_49956_(mc.f_91073_.m_8055_(ground));

            mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, Block.m_49803_(id)), at.f_82479_ + Math.cos(a) * r, oy + 1.1, at.f_82481_ + Math.sin(a) * r, Math.cos(a) * 0.15, 0.2 + rand.nextDouble() * 0.3, Math.sin(a) * 0.15);
        }
    }

    /** A square's highlight colour, and the tick the highlight lasts until. */
    private final int[] glow = new int[49];
    /**
     * A glow is drawn while glowUntil is later than the current tick and glow is not 0. Both
     * arrays are indexed by square.
     */
    private final int[] glowUntil = new int[49];

    /**
     * Take the board over for the demonstration.  Everything that would
     * have moved it since is held until it's over.
     */
    public void beginDemo()
    {
        // A second call does nothing, so the live board saved by the first call is not replaced by
        // the demo's own state.
        if (demo)
            return;

        demo = true;

        savedCells = cells.clone();
        savedStone = stone;
        savedNext = next;
        stashed = null;

        // Selection, targets and animation are cleared for the script; they are not saved and come
        // back only with a later sync.
        selected = -1;
        targets = new int[0];
        anim = null;
    }

    /**
     * Hand the board back: the saved state is restored, any state that
     * arrived meanwhile is applied, and the pieces rise again.
     */
    public void endDemo()
    {
        // Only a running demonstration is ended, so a stray call never copies null saved cells
        // back.
        if (!demo)
            return;

        demo = false;

        // The saved board is restored first. A stashed tag then goes through sync with demo
        // already false, so the newest live state wins over the saved one.
        System.arraycopy(savedCells, 0, cells, 0, cells.length);

        stone = savedStone;
        next = savedNext;
        anim = null;

        // Any glow left by the script ends at once rather than fading.
        Arrays.fill(glowUntil, 0);

        if (stashed != null)
        {
            CompoundTag tag = stashed;
            stashed = null;
            sync(tag);
        }

        // Every piece on the restored board rises again, together with a burst of cards 1.5 above
        // the middle.
        for (int sq = 0; sq < 49; sq++)
        {
            if (cells[sq] != 0)
                effects.add(new Rise(sq, tick));
        }

        effects.add(new CardBurst(middle().m_82520_(0.0, 1.5, 0.0), 24, rand.nextLong()));
    }

    /** Animate a piece walking from one square to another. */
    public void demoMove(int from, int to, int kind, int ticks)
    {
        // Packs the move in the same layout as a synced anim (from, to, kind, ticks) and times it
        // from the current world time. A from of -1 animates a piece being placed.
        anim = new int[]{from, to, kind, ticks};
        animStart = time();
    }

    /** Set a piece down, and settle the dust. */
    public void demoLand(int from, int to)
    {
        // Moves the piece kind in cells directly. Nothing checks the squares, so landing on an
        // occupied square overwrites what was there.
        cells[to] = cells[from];
        cells[from] = 0;
        anim = null;
        dust(centre(to), 8);
    }

    /** Remove a piece with a capture effect. */
    public void demoTake(int square)
    {
        byte kind = cells[square];
        cells[square] = 0;
        // The king, kind 3, gets the larger type-11 effect. Other kinds go through type 5, which
        // passes the kind as its value, so kind 1 comes out gold and the rest blue.
        effect(MsgGrandmaster.fx(kind == 3 ? (byte) 11 : (byte) 5, centre(square), Vec3.f_82478_, kind));
    }

    /** The stone leaps to another square and carries on. */
    public void demoStone(int to, int then)
    {
        // A streak and the leap timing are shown only when the stone was already on a square. The
        // first placement just sets it.
        if (stone >= 0)
        {
            effect(MsgGrandmaster.fx((byte) 3, centre(stone).m_82520_(0.0, 1.1, 0.0), centre(to).m_82520_(0.0, 1.1, 0.0), 0));
            stoneFrom = stone;
            stoneLeapt = time();
        }

        stone = to;
        next = then;
    }

    /** Light squares in a colour for a number of ticks. */
    public void demoGlow(int colour, int ticks, int... squares)
    {
        for (int sq : squares)
        {
            // Later calls for the same square replace both colour and end tick, so the most recent
            // glow wins.
            glow[sq] = colour;
            glowUntil[sq] = tick + ticks;
        }
    }

    /** An effect at an exact place, for the script. */
    public void demoFx(byte type, Vec3 at, int value)
    {
        effect(MsgGrandmaster.fx(type, at, Vec3.f_82478_, value));
    }

    private void glows(Vec3 camera, float pt)
    {
        // Tick plus partial tick, so the pulse and the rising ring move smoothly between ticks.
        float t = tick + pt;

        for (int sq = 0; sq < 49; sq++)
        {
            if (glowUntil[sq] <= tick || glow[sq] == 0)
                continue;

            // Fades out over the last ten ticks.
            float left = Mth.m_14036_((glowUntil[sq] - t) / 10.0f, 0.0f, 1.0f);

            // 1 is blue, 2 gold, 3 red, and any other non-zero code pale.
            float[] col = glow[sq] == 1 ? BLUE : glow[sq] == 2 ? STONE : glow[sq] == 3 ? RED : PALE;
            Vec3 c = centre(sq).m_82520_(0.0, 0.05, 0.0).m_82546_(camera);
            float pulse = 0.7f + 0.3f * Mth.m_14031_(t * 0.3f + sq);

            WarlockFx.flat(c, 1.5, col, 0.55f * left * pulse);
            WarlockFx.flat(c, 0.8, WarlockFx.WHITE, 0.25f * left * pulse);
            WarlockFx.ring(c, new Vec3(0.0, 1.0, 0.0), 1.25, 0.12, col, 1.0f * left);

            // A ring rising off the square.
            float up = ((t + sq * 7.0f) % 30.0f) / 30.0f;
            WarlockFx.ring(c.m_82520_(0.0, up * 2.6, 0.0), new Vec3(0.0, 1.0, 0.0), 1.1 - up * 0.3, 0.08, col, 0.8f * left * (1.0f - up));
        }
    }

    public Vec3 centre(int square)
    {
        // Each square covers SQ blocks starting one block in from the corner, plus half a square
        // to reach its middle. If Kingstable gives 2 and 4, the centre is ox + 8.5, oy + 1, oz +
        // 14.5.
        return new Vec3(ox + 1 + Kingstable.x(square) * SQ + SQ / 2.0, oy + 1, oz + 1 + Kingstable.y(square) * SQ + SQ / 2.0);
    }

    public Vec3 middle()
    {
        // The centre of the whole 23-block board, at ox + 11.5 and oz + 11.5, on the floor's top
        // face.
        return new Vec3(ox + WIDTH / 2.0, oy + 1, oz + WIDTH / 2.0);
    }

    public int squareAt(double x, double z)
    {
        // Block offsets inside the rim, where 0 to 20 are on the grid. For example, x = ox + 8.4
        // floors to dx 7, which falls in column 7 / 3 = 2.
        int dx = Mth.m_14107_(x) - ox - 1;
        int dz = Mth.m_14107_(z) - oz - 1;

        // Positions on the rim or outside the board give -1.
        if (dx < 0 || dz < 0 || dx >= WIDTH - 2 || dz >= WIDTH - 2)
            return -1;

        return Kingstable.at(dx / SQ, dz / SQ);
    }

    /** Whether a block is one of the pedestal's two blocks beyond the board's edge. */
    public boolean isPedestal(BlockPos pos)
    {
        // Matches the block column at x = ox + 11 that sits just beyond the far edge at z = oz +
        // 24, at the floor level oy or one above it.
        return pos.m_123341_() == ox + WIDTH / 2 && pos.m_123343_() == oz + WIDTH + 1 && (pos.m_123342_() == oy + 1 || pos.m_123342_() == oy);
    }

    public boolean near(Vec3 at, double range)
    {
        // Compares squared distances, so the range is squared rather than taking a root.
        return active && at.m_82557_(middle()) < range * range;
    }

    /** The music for the current phase, if the listener is near the board. */
    public SoundEvent music(Vec3 listener)
    {
        // No music farther than 72 blocks from the middle. Phases other than 1 to 6 also give
        // null.
        if (!active || !near(listener, 72.0))
            return null;

        return switch (phase)
        {
            case 1, 2, 3, 4 -> EternitySounds.MUSIC_GRANDMASTER.get();
            case 5, 6 -> alone ? EternitySounds.MUSIC_GRANDMASTER_ALONE.get() : EternitySounds.MUSIC_GRANDMASTER_GAME.get();
            default -> null;
        };
    }

    /** Whether the local player has a vote on the board, or is the player. */
    public boolean isMine()
    {
        if (mc.f_91074_ == null)
            return false;

        for (Vote v : votes)
        {
            if (v.id.equals(mc.f_91074_.m_20148_()))
                return true;
        }

        // Without a vote, the local player matches when their UUID string equals the player field.
        return mc.f_91074_.m_20148_().toString().equals(player);
    }

    private long time()
    {
        // World game time, or 0 without a level. It times piece walks and stone leaps, unlike the
        // local tick counter.
        return mc.f_91073_ != null ? mc.f_91073_.m_46467_() : 0L;
    }

    // Up to two animated moves: from, to, kind, ticks, and optionally the piece.
    public int[] anim;
    public long animStart;
    public int[] anim2;
    public long anim2Start;

    /** Where a piece is drawn: along its walk, lifted when selected, or on its square. */
    public Vec3 piecePos(int square, float pt)
    {
        Vec3 at = centre(square);

        // anim is checked before anim2, so a square moving in both follows the first. Math.max
        // keeps a ticks value of 0 from dividing by zero, and such a move jumps straight to its
        // end.
        if (anim != null && anim[0] == square)
        {
            float f = Mth.m_14036_((time() - animStart + pt) / Math.max(1.0f, anim[3]), 0.0f, 1.0f);
            return arc(anim[0], anim[1], f, anim[2]);
        }

        if (anim2 != null && anim2[0] == square)
        {
            float f = Mth.m_14036_((time() - anim2Start + pt) / Math.max(1.0f, anim2[3]), 0.0f, 1.0f);
            return arc(anim2[0], anim2[1], f, anim2[2]);
        }

        if (square == selected)
        {
            float t = tick + pt;
            // A selected piece floats 0.35 above its square and bobs by 0.06 either way.
            return at.m_82520_(0.0, 0.35 + Mth.m_14031_(t * 0.15f) * 0.06, 0.0);
        }

        return at;
    }

    /** A smoothed hop between two squares, its height set by the kind of move. */
    private Vec3 arc(int from, int to, float f, int kind)
    {
        Vec3 a = centre(from);
        Vec3 b = centre(to);
        // Hop height is 0.5 for kind 0, 2.2 for kind 1, and 1.6 for anything else.
        double lift = kind == 0 ? 0.5 : kind == 1 ? 2.2 : 1.6;
        // Smoothstep, so the walk starts and ends slowly. At f = 0.5, e = 0.5 and the piece is
        // halfway across at the full lift height, since sin(pi * 0.5) is 1.
        double e = f * f * (3.0 - 2.0 * f);

        return a.m_82549_(b.m_82546_(a).m_82490_(e)).m_82520_(0.0, Math.sin(Math.PI * f) * lift, 0.0);
    }

    /**
     * The square under a look: the nearest piece the ray hits, and
     * otherwise the square where the ray crosses the board's floor.
     */
    public int pick(Vec3 eye, Vec3 look, double reach)
    {
        // bestT starts at reach, so only hits nearer than reach count, and the nearest piece wins.
        int best = -1;
        double bestT = reach;

        for (int sq = 0; sq < 49; sq++)
        {
            if (cells[sq] == 0)
                continue;

            Vec3 c = piecePos(sq, 0.0f);
            // Each piece is tested as a 1.5-block-wide box from its drawn position up to its model
            // height. A walking or lifted piece is therefore picked where it is seen.
            double r = 0.75;
            double h = ModelTaflPiece.height(cells[sq]);
            double t = rayBox(eye, look, c.f_82479_ - r, c.f_82480_, c.f_82481_ - r, c.f_82479_ + r, c.f_82480_ + h, c.f_82481_ + r);

            if (t >= 0.0 && t < bestT)
            {
                bestT = t;
                best = sq;
            }
        }

        if (best >= 0)
            return best;

        // With no piece hit, the ray is met with the floor plane at oy + 1. A nearly level look is
        // skipped to avoid dividing by almost zero.
        if (Math.abs(look.f_82480_) > 0.0001)
        {
            // Ray distance to the floor. An eye 2 blocks above it looking at y -0.5 gives t = 4.
            double t = (oy + 1 - eye.f_82480_) / look.f_82480_;

            if (t > 0.0 && t < reach)
            {
                Vec3 p = eye.m_82549_(look.m_82490_(t));
                return squareAt(p.f_82479_, p.f_82481_);
            }
        }

        return -1;
    }

    /** Slab-test the entry distance to a box, or -1 for a miss. */
    private static double rayBox(Vec3 o, Vec3 d, double x0, double y0, double z0, double x1, double y1, double z1)
    {
        // Slab test: on each axis the entry and exit distances narrow the interval, and the ray
        // misses once entry passes exit. tmin starts at 0, so an eye inside the box gets 0, and a
        // box behind the eye gives a miss.
        double tmin = 0.0;
        double tmax = Double.MAX_VALUE;
        double[] os = {o.f_82479_, o.f_82480_, o.f_82481_};
        double[] ds = {d.f_82479_, d.f_82480_, d.f_82481_};
        double[] lo = {x0, y0, z0};
        double[] hi = {x1, y1, z1};

        for (int i = 0; i < 3; i++)
        {
            // A ray parallel to this axis hits only if its origin already lies between the two
            // faces.
            if (Math.abs(ds[i]) < 1.0e-9)
            {
                if (os[i] < lo[i] || os[i] > hi[i])
                    return -1.0;
            } else
            {
                double a = (lo[i] - os[i]) / ds[i];
                double b = (hi[i] - os[i]) / ds[i];
                tmin = Math.max(tmin, Math.min(a, b));
                tmax = Math.min(tmax, Math.max(a, b));

                if (tmin > tmax)
                    return -1.0;
            }
        }

        return tmin;
    }

    public void tick()
    {
        // Ages every effect before removing it, so an effect of life 24 stays for 24 ticks after
        // it was added.
        tick++;

        Iterator<Effect> it = effects.iterator();

        while (it.hasNext())
        {
            Effect e = it.next();
            e.age++;
            e.tick();

            if (e.age >= e.life)
                it.remove();
        }

        // Remembers the animation while it runs, so a sync arriving just after the move finished
        // can still see where it landed.
        if (anim != null)
            lastAnim = anim;

        // A particle drifts up from near the stone every third tick while the board is active.
        if (active && stone >= 0 && mc.f_91073_ != null && tick % 3 == 0)
        {
            Vec3 s = stonePos(0.0f);
            mc.f_91073_.m_7106_(ParticleTypes.f_123810_, s.f_82479_ + rand.nextGaussian() * 0.15, s.f_82480_, s.f_82481_ + rand.nextGaussian() * 0.15, 0.0, 0.02, 0.0);
        }
    }

    private Vec3 stonePos(float pt)
    {
        Vec3 at = centre(stone);

        // A stopped stone sits 0.7 below the floor's top face and does not bob.
        if (stopped)
            return at.m_82520_(0.0, -0.7, 0.0);

        float t = tick + pt;
        Vec3 here = at.m_82520_(0.0, 1.25 + Mth.m_14031_(t * 0.09f) * 0.08, 0.0);

        // A stone that has only just leapt still shows at its old
        // square for a moment before appearing at the new one.
        float since = time() - stoneLeapt + pt;

        // For five ticks after a leap the stone shows at its old square for the first two, then at
        // the new one. stone() flickers it through the same five ticks.
        if (stoneFrom >= 0 && since < 5.0f)
        {
            Vec3 from = centre(stoneFrom).m_82520_(0.0, 1.25, 0.0);

            return since < 2.0f ? from : here;
        }

        return here;
    }

    public void render(Vec3 camera, float pt)
    {
        if (!active || mc.f_91073_ == null)
        {
            // Effects still play out when there is no board to draw.
            effectsOnly(camera, pt);
            return;
        }

        // The GL state is captured before drawing and restored after, so the changes made here
        // don't leak into later rendering.
        GlSnapshot before = GlSnapshot.take();

        LegacyGL.pushMatrix();
        LegacyGL.disableFog();

        // Opaque parts come first with depth writes on. The markers and effects that follow use
        // additive blending with depth writes off, so they glow over the board without hiding each
        // other.
        if (built)
        {
            inlay(camera);
            pieces(camera, pt);
            pot(camera, pt);
        }

        LegacyGL.disableLighting();
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
        LegacyGL.disableCull();
        LegacyGL.shadeModel(7425);
        LegacyGL.setLightmapTextureCoords(33986, 240.0f, 240.0f);

        if (built)
        {
            markers(camera, pt);
            voteMarkers(camera, pt);
            cracks(camera);

            if (stone >= 0)
                stone(camera, pt);
        }

        // Timed effects are drawn after the board, under the same additive state.
        for (Effect e : effects)
            e.draw(camera, pt);

        cardEffects(camera, pt);

        LegacyGL.popMatrix();
        // Names are drawn only after the state is restored, and it is restored once more so
        // nothing they change stays set.
        before.restore();

        // Names are drawn on the restored state.
        if (built && yourMove)
        {
            voteNames(camera);
            before.restore();
        }
    }

    /** Render just the short-lived effects, with no board. */
    private void effectsOnly(Vec3 camera, float pt)
    {
        // With nothing to draw, no state is captured or changed.
        if (effects.isEmpty())
            return;

        GlSnapshot before = GlSnapshot.take();

        LegacyGL.disableLighting();
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
        LegacyGL.disableCull();

        for (Effect e : effects)
            e.draw(camera, pt);

        cardEffects(camera, pt);

        before.restore();
    }

    private void inlay(Vec3 camera)
    {
        LegacyGL.disableTexture2D();
        LegacyGL.disableLighting();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableCull();

        // Light is sampled once, above the board's middle, for every line. The packed value is
        // split into its low and high 16-bit halves for the lightmap.
        int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274446_(middle()).m_7494_());
        LegacyGL.setLightmapTextureCoords(33986, light % 65536, light / 65536);

        // Lines sit 0.003 above the floor's top face so they are not drawn in the same plane as
        // the blocks.
        double y = oy + 1.003 - camera.f_82480_;
        LegacyTessellator t = LegacyTessellator.getInstance();
        LegacyBuffer b = t.getBuffer();

        b.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

        double x0 = ox + 1 - camera.f_82479_;
        double z0 = oz + 1 - camera.f_82481_;
        double len = (WIDTH - 2) * 1.0;

        // Eight lines each way for the seven squares, at every SQ blocks. The two outer lines are
        // 0.18 wide and the inner ones 0.12, each 21 blocks long.
        for (int i = 0; i <= N; i++)
        {
            double w = i == 0 || i == N ? 0.09 : 0.06;
            double p = i * SQ;

            quad(b, x0 + p - w, y, z0, x0 + p + w, y, z0 + len, 0.32f, 0.20f, 0.05f, 0.92f);
            quad(b, x0, y, z0 + p - w, x0 + len, y, z0 + p + w, 0.32f, 0.20f, 0.05f, 0.92f);
        }

        t.draw();

        // A pulsing border round the board in phase 5, blue on your move.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.setLightmapTextureCoords(33986, 240.0f, 240.0f);

        // The border's alpha pulses between 0.13 and 0.37.
        float pulse = 0.25f + 0.12f * Mth.m_14031_(tick * 0.12f);
        float[] col = yourMove ? BLUE : STONE;

        if (phase == 5)
        {
            b.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);

            // The border covers the full 23-block square including the rim, as four one-block
            // strips that don't overlap at the corners.
            double e0 = ox - camera.f_82479_;
            double f0 = oz - camera.f_82481_;
            double e1 = e0 + WIDTH;
            double f1 = f0 + WIDTH;
            double yy = y + 0.002;

            quad(b, e0, yy, f0, e1, yy, f0 + 1.0, col[0], col[1], col[2], pulse);
            quad(b, e0, yy, f1 - 1.0, e1, yy, f1, col[0], col[1], col[2], pulse);
            quad(b, e0, yy, f0 + 1.0, e0 + 1.0, yy, f1 - 1.0, col[0], col[1], col[2], pulse);
            quad(b, e1 - 1.0, yy, f0 + 1.0, e1, yy, f1 - 1.0, col[0], col[1], col[2], pulse);

            t.draw();
        }
    }

    /**
     * Emits four vertices of a quad. With y0 equal to y1 it is a flat rectangle from one corner to
     * the opposite.
     */
    private static void quad(LegacyBuffer b, double x0, double y0, double z0, double x1, double y1, double z1, float r, float g, float bl, float a)
    {
        b.pos(x0, y0, z0).color(r, g, bl, a).endVertex();
        b.pos(x0, y1, z1).color(r, g, bl, a).endVertex();
        b.pos(x1, y1, z1).color(r, g, bl, a).endVertex();
        b.pos(x1, y0, z0).color(r, g, bl, a).endVertex();
    }

    private void pieces(Vec3 camera, float pt)
    {
        LegacyGL.enableTexture2D();
        LegacyGL.enableLighting();
        LegacyGL.enableRescaleNormal();
        LegacyGL.disableBlend();
        LegacyGL.enableCull();
        LegacyGL.depthMask(true);

        LegacyRenderHelper.enableStandardItemLighting();

        for (int sq = 0; sq < 49; sq++)
        {
            byte kind = cells[sq];

            if (kind == 0)
                continue;

            // A newly arrived piece rises out of the board.
            float rise = 1.0f;

            for (Effect e : effects)
            {
                if (e instanceof Rise r && r.square == sq)
                    rise = r.progress(pt);
            }

            Vec3 at = piecePos(sq, pt);

            // A piece placed from off the board (from = -1) rises over its animation.
            if (anim != null && anim[0] == -1 && anim[1] == sq)
                rise = Mth.m_14036_((time() - animStart + pt) / Math.max(1.0f, anim[3]), 0.0f, 1.0f);

            if (anim2 != null && anim2[0] == -1 && anim2[1] == sq)
                rise = Mth.m_14036_((time() - anim2Start + pt) / Math.max(1.0f, anim2[3]), 0.0f, 1.0f);

            // Lit when selected, or when hovered on the local player's move if Kingstable counts
            // it as a defender.
            drawPiece(kind, at.m_82546_(camera), facing(sq, kind), rise, sq == selected || (sq == hovered && yourMove && Kingstable.isDefender(kind)));
        }

        // A piece being placed onto a square that is still empty on the
        // board is drawn from the animation itself.
        for (int k = 0; k < 2; k++)
        {
            int[] a = k == 0 ? anim : anim2;

            // Skips moves that aren't placements, or whose square already holds a piece, since the
            // first loop drew that one.
            if (a == null || a[0] != -1 || cells[a[1]] != 0)
                continue;

            float rise = Mth.m_14036_((time() - (k == 0 ? animStart : anim2Start) + pt) / Math.max(1.0f, a[3]), 0.0f, 1.0f);
            // Without a positive fifth entry, the placed piece is drawn as kind 1.
            byte piece = a.length > 4 && a[4] > 0 ? (byte) a[4] : (byte) 1;

            drawPiece(piece, centre(a[1]).m_82546_(camera), facing(a[1], piece), rise, true);
        }

        LegacyRenderHelper.disableStandardItemLighting();
        LegacyGL.disableRescaleNormal();
        LegacyGL.disableLighting();
    }

    /** Raiders face the middle, guards face away from it; the king faces a fixed way. */
    private float facing(int square, byte kind)
    {
        // Kind 3 always faces 0, and so does any piece on the middle of the 7 by 7 grid.
        if (kind == 3)
            return 0.0f;

        // Offsets from the middle index 3. For example, x 6 and y 3 give dx 3 and dz 0, so
        // atan2(-3, -0.0) is -90 degrees; kind 1 faces that way and others face 90.
        double dx = Kingstable.x(square) - 3;
        double dz = Kingstable.y(square) - 3;

        if (dx == 0.0 && dz == 0.0)
            return 0.0f;

        // Toward the middle of the board.
        float toward = (float) Math.toDegrees(Math.atan2(-dx, -dz));

        return kind == 1 ? toward : toward + 180.0f;
    }

    private void drawPiece(byte kind, Vec3 at, float yaw, float rise, boolean lit)
    {
        // at is relative to the camera, so the render manager's viewer position is added back to
        // find the world block for lighting, 0.5 above the floor.
        int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(at.f_82479_ + LegacyRenderManager.current().viewerPosX, oy + 1.5, at.f_82481_ + LegacyRenderManager.current().viewerPosZ));
        LegacyGL.setLightmapTextureCoords(33986, light % 65536, light / 65536);

        float s = ModelTaflPiece.scale(kind);

        LegacyGL.pushMatrix();
        // The piece is lowered by (1 - rise) of its height: at rise 0 it is fully under the floor,
        // at rise 0.5 half of it shows.
        LegacyGL.translate(at.f_82479_, at.f_82480_ - (1.0f - rise) * ModelTaflPiece.height(kind), at.f_82481_);
        LegacyGL.rotate(yaw, 0.0f, 1.0f, 0.0f);
        // Negative x and y scale flips the model on those two axes before it is drawn.
        LegacyGL.scale(-s, -s, s);

        LegacyGL.bindTexture(PIECES[kind]);
        LegacyGL.color(1.0f, 1.0f, 1.0f, 1.0f);
        model.render(kind, 1.0f / 16.0f);

        // A second additive pass over the same model in pulsing gold. Afterwards the state goes
        // back to what the loop in pieces expects.
        if (lit)
        {
            LegacyGL.disableLighting();
            LegacyGL.enableBlend();
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            LegacyGL.depthMask(false);
            LegacyGL.setLightmapTextureCoords(33986, 240.0f, 240.0f);
            LegacyGL.color(1.0f, 0.85f, 0.4f, 0.30f + 0.15f * Mth.m_14031_(tick * 0.3f));
            model.render(kind, 1.0f / 16.0f);

            LegacyGL.color(1.0f, 1.0f, 1.0f, 1.0f);
            LegacyGL.depthMask(true);
            LegacyGL.disableBlend();
            LegacyGL.enableLighting();
        }

        LegacyGL.popMatrix();
    }

    /** The items staked on the game, floating above the pedestal. */
    public final List<ItemStack> pot = new ArrayList<>();
    public boolean potLost;

    private void pot(Vec3 camera, float pt)
    {
        if (pot.isEmpty())
            return;

        // The pot centre lies 0.5 into the pedestal column that isPedestal matches, at x ox + 11
        // and z oz + 24, and 3.4 above the floor level oy.
        Vec3 c = new Vec3(ox + WIDTH / 2 + 0.5, oy + 3.4, oz + WIDTH + 1.5).m_82546_(camera);

        LegacyGL.enableTexture2D();
        LegacyGL.enableLighting();
        LegacyGL.enableRescaleNormal();
        LegacyRenderHelper.enableStandardItemLighting();
        LegacyGL.setLightmapTextureCoords(33986, 240.0f, 240.0f);

        float t = tick + pt;

        for (int i = 0; i < pot.size(); i++)
        {
            // Items are spread evenly round a 0.7-block circle that turns slowly. A single item
            // sits in the middle, at radius 0.
            double a = t * 0.03 + i * Math.PI * 2.0 / pot.size();
            double r = pot.size() == 1 ? 0.0 : 0.7;

            LegacyGL.pushMatrix();
            LegacyGL.translate(c.f_82479_ + Math.cos(a) * r, c.f_82480_ + Mth.m_14031_(t * 0.07f + i) * 0.1f, c.f_82481_ + Math.sin(a) * r);
            LegacyGL.rotate(t * 2.0f + i * 40.0f, 0.0f, 1.0f, 0.0f);
            LegacyGL.scale(0.8f, 0.8f, 0.8f);

            LegacyGL.bindTexture(TextureAtlas.f_118259_);
            LegacyRenderHelper.renderItem(pot.get(i), ItemDisplayContext.GROUND);
            LegacyGL.popMatrix();
        }

        LegacyRenderHelper.disableStandardItemLighting();
        LegacyGL.disableRescaleNormal();
        LegacyGL.disableLighting();
        LegacyGL.disableTexture2D();
        // Ends in the additive, no-depth-write state the markers drawn next in render expect.
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);

        // Red glow when the pot is lost.
        WarlockFx.glow(c, 1.4, potLost ? RED : STONE, 0.22f);
        // Depth writes are turned back on here, although render switches them off again before the
        // markers.
        LegacyGL.depthMask(true);
    }

    private void markers(Vec3 camera, float pt)
    {
        glows(camera, pt);

        float t = tick + pt;

        for (int sq : targets)
        {
            Vec3 c = centre(sq).m_82520_(0.0, 0.04, 0.0).m_82546_(camera);
            boolean refuge = Kingstable.isRefuge(sq);

            // The hovered target is brighter and larger than the others.
            float hover = sq == hovered ? 1.0f : 0.0f;
            float pulse = 0.55f + 0.2f * Mth.m_14031_(t * 0.25f + sq);
            // Refuge squares are marked blue and other targets pale.
            float[] col = refuge ? BLUE : PALE;

            WarlockFx.flat(c, 1.05 + 0.15 * hover, col, (0.18f + 0.25f * hover) * pulse);
            WarlockFx.ring(c, new Vec3(0.0, 1.0, 0.0), 0.9 + 0.05 * Mth.m_14031_(t * 0.25f + sq), 0.08, col, 0.6f + 0.4f * hover);
        }

        if (selected >= 0)
        {
            Vec3 c = centre(selected).m_82520_(0.0, 0.05, 0.0).m_82546_(camera);
            WarlockFx.ring(c, new Vec3(0.0, 1.0, 0.0), 1.3, 0.10, STONE, 0.8f);
        } else if (yourMove && hovered >= 0 && Kingstable.isDefender(cells[hovered]))
        {
            // A soft ring on a piece that could be picked up.
            Vec3 c = centre(hovered).m_82520_(0.0, 0.05, 0.0).m_82546_(camera);
            WarlockFx.ring(c, new Vec3(0.0, 1.0, 0.0), 1.2, 0.06, PALE, 0.5f);
        }

        // The next square is marked only while the stone is moving.
        if (next >= 0 && !stopped)
        {
            // Where the stone goes next.
            Vec3 c = centre(next).m_82546_(camera);
            WarlockFx.ring(c.m_82520_(0.0, 0.05, 0.0), new Vec3(0.0, 1.0, 0.0), 0.7, 0.05, STONE, 0.35f);
            WarlockFx.glow(c.m_82520_(0.0, 1.25, 0.0), 0.35, STONE, 0.12f + 0.05f * Mth.m_14031_(t * 0.2f));
        }
    }

    /**
     * Other voters' chosen pieces, and every vote's move as a strip
     * from its square to its target, stacked where votes agree.
     */
    private void voteMarkers(Vec3 camera, float pt)
    {
        if (votes.isEmpty())
            return;

        float t = tick + pt;
        Map<Integer, Integer> stacked = new HashMap<>();

        for (Vote v : votes)
        {
            // The local player's own chosen piece is already shown by markers, so only other
            // voters get a ring for theirs.
            boolean mine = mc.f_91074_ != null && v.id.equals(mc.f_91074_.m_20148_());

            if (!mine && v.piece >= 0)
            {
                Vec3 c = centre(v.piece).m_82520_(0.0, 0.06, 0.0).m_82546_(camera);
                WarlockFx.ring(c, new Vec3(0.0, 1.0, 0.0), 1.05, 0.07, v.colour, 0.55f + 0.15f * Mth.m_14031_(t * 0.3f));
            }

            if (v.move < 0)
                continue;

            int from = v.move / 49;
            int to = v.move % 49;
            // Counts votes with the same move so far. The second identical vote draws 0.01 higher,
            // with a ring 0.14 wider, so matching votes are all visible.
            int n = stacked.merge(v.move, 1, Integer::sum) - 1;

            Vec3 a = centre(from).m_82520_(0.0, 0.07 + n * 0.01, 0.0).m_82546_(camera);
            Vec3 b = centre(to).m_82520_(0.0, 0.07 + n * 0.01, 0.0).m_82546_(camera);
            float pulse = 0.7f + 0.3f * Mth.m_14031_(t * 0.2f + n);

            WarlockFx.strip(a, b, 0.16, v.colour, 0.45f * pulse);
            WarlockFx.flat(b, 0.95, v.colour, 0.22f * pulse);
            WarlockFx.ring(b, new Vec3(0.0, 1.0, 0.0), 0.75 + 0.14 * n, 0.07, v.colour, 0.85f);
            WarlockFx.ring(a, new Vec3(0.0, 1.0, 0.0), 0.95, 0.05, v.colour, 0.5f);
        }
    }

    /**
     * Voters' names over the squares they have chosen, and above the
     * middle how many have chosen so far.
     */
    private void voteNames(Vec3 camera)
    {
        // Without render options no names are drawn.
        if (votes.isEmpty() || LegacyRenderManager.current().options == null)
            return;

        // Group the placed votes by their target square, so names on the
        // same square stack up.
        Map<Integer, List<Vote>> by = new LinkedHashMap<>();
        int chosen = 0;

        for (Vote v : votes)
        {
            if (v.move >= 0)
            {
                by.computeIfAbsent(v.move % 49, k -> new ArrayList<>()).add(v);
                chosen++;
            }
        }

        float yaw = LegacyRenderManager.current().playerViewY;
        float pitch = LegacyRenderManager.current().playerViewX;
        boolean front = LegacyRenderManager.current().isThirdPersonFrontal();

        for (Map.Entry<Integer, List<Vote>> e : by.entrySet())
        {
            Vec3 c = centre(e.getKey()).m_82546_(camera);
            int line = 0;

            for (Vote v : e.getValue())
            {
                // Packs the vote colour to 0 to 255 channels for nearestCode. For example, {0.56,
                // 0.84, 0.66} becomes 142, 214, 168.
                int rgb = ((int) (v.colour[0] * 255) << 16) | ((int) (v.colour[1] * 255) << 8) | (int) (v.colour[2] * 255);
                // The section sign followed by a code letter is the game's chat colour prefix, so
                // each name shows in a colour near its voter's.
                LegacyRenderHelper.drawNameplate(mc.f_91062_, "\u00a7" + nearestCode(rgb) + v.name, (float) c.f_82479_, (float) c.f_82480_ + 1.1f + line * 0.28f, (float) c.f_82481_, 0, yaw, pitch, front, false);
                line++;
            }
        }

        // Above the board's centre, how many have chosen.
        Vec3 mid = centre(24).m_82546_(camera);
        String count = chosen == 0 ? "Choose together: a piece, then its square" : chosen + " of " + votes.size() + " have chosen";
        LegacyRenderHelper.drawNameplate(mc.f_91062_, count, (float) mid.f_82479_, (float) mid.f_82480_ + 3.4f, (float) mid.f_82481_, 0, yaw, pitch, front, false);
    }

    /** The nearest chat colour code to a packed rgb colour. */
    private static char nearestCode(int rgb)
    {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;

        // Green largest gives 'a', blue largest or tied with green gives 'b', and otherwise strong
        // red with blue above 150 gives 'd', else '6'. The four palette colours map to 'a', 'b',
        // '6' and 'd', the third because its blue of 96 is too low.
        if (g > r && g > b)
            return 'a';

        if (b > r && b >= g)
            return 'b';

        return r > 200 && b > 150 ? 'd' : '6';
    }

    /**
     * Damage to the squares: spreading cracks for light damage, and
     * the square outlined once it is broken outright.
     */
    private void cracks(Vec3 camera)
    {
        for (int sq = 0; sq < 49; sq++)
        {
            int k = cracks[sq];

            if (k <= 0)
                continue;

            Vec3 c = centre(sq).m_82520_(0.0, 0.012, 0.0).m_82546_(camera);
            // Seeded per square, so each square always draws the same pattern.
            long seed = sq * 7919L;

            if (k >= 3)
            {
                // Broken outright: the square outlined.
                double h = SQ / 2.0;
                Vec3[] corners = {c.m_82520_(-h, 0.0, -h), c.m_82520_(h, 0.0, -h), c.m_82520_(h, 0.0, h), c.m_82520_(-h, 0.0, h)};

                for (int i = 0; i < 4; i++)
                    WarlockFx.strip(corners[i], corners[(i + 1) % 4], 0.12, PALE, 0.55f);
            } else
            {
                // Seeded per square, so the pattern stays the same and
                // grows as the damage does.
                Random r = new Random(seed);

                // Four lines per damage level, each up to four segments drawn from the centre.
                // Because the seed is fixed, level 1's lines are the first four of level 2's
                // eight, so damage grows rather than redraws.
                for (int line = 0; line < k * 4; line++)
                {
                    double a = r.nextDouble() * Math.PI * 2.0;
                    Vec3 last = c;

                    for (int s = 0; s < 4; s++)
                    {
                        a += (r.nextDouble() - 0.5) * 1.1;
                        double len = 0.3 + r.nextDouble() * 0.25;
                        Vec3 p = last.m_82520_(Math.cos(a) * len, 0.0, Math.sin(a) * len);

                        // A line stops as soon as its next point would leave the square.
                        if (Math.abs(p.f_82479_ - c.f_82479_) > SQ / 2.0 || Math.abs(p.f_82481_ - c.f_82481_) > SQ / 2.0)
                            break;

                        WarlockFx.strip(last, p, 0.05 * (1.0 - s * 0.2), s == 0 ? WarlockFx.WHITE : PALE, 0.8f - s * 0.15f);
                        last = p;
                    }
                }

                // A faint pale tint under the cracks.
                WarlockFx.flat(c, 0.6 + k * 0.25, PALE, 0.08f * k);
            }
        }
    }

    private void stone(Vec3 camera, float pt)
    {
        Vec3 s = stonePos(pt).m_82546_(camera);
        float t = tick + pt;

        float since = time() - stoneLeapt + pt;
        // During the five ticks after a leap, brightness alternates every third of a tick: dim at
        // since 0 to 0.33, full at 0.33 to 0.67, and so on.
        boolean flicker = stoneFrom >= 0 && since < 5.0f && ((int) (since * 3.0f)) % 2 == 0;
        float bright = flicker ? 0.4f : 1.0f;

        WarlockFx.glow(s, 1.6, STONE, 0.18f * bright);
        WarlockFx.glow(s, 0.7, STONE, 0.45f * bright);
        WarlockFx.glow(s, 0.25, WarlockFx.WHITE, 0.9f * bright);
        WarlockFx.star(s, 0.12, 0.9, 6, (long) (t / 3.0f), t * 0.02f, STONE, 0.25f * bright);
        gem(s, 0.17, t * 0.04f, bright);

        // A fading strip 1.2 long hangs below a moving stone; a stopped stone has none.
        if (!stopped)
            WarlockFx.strip(s, s.m_82520_(0.0, -1.2, 0.0), 0.08, 0.02, STONE, STONE, 0.25f * bright, 0.0f);
    }

    /** A spinning six-sided bipyramid. */
    private static void gem(Vec3 c, double r, float spin, float alpha)
    {
        LegacyTessellator t = LegacyTessellator.getInstance();
        LegacyBuffer b = t.getBuffer();

        b.begin(GL11.GL_TRIANGLES, LegacyFormat.POSITION_COLOR);

        // Points sit 1.5 radii above and below the centre, with six rim points around it.
        Vec3 top = c.m_82520_(0.0, r * 1.5, 0.0);
        Vec3 bottom = c.m_82520_(0.0, -r * 1.5, 0.0);

        for (int i = 0; i < 6; i++)
        {
            double a0 = spin + i * Math.PI / 3.0;
            double a1 = spin + (i + 1) * Math.PI / 3.0;
            Vec3 p0 = c.m_82520_(Math.cos(a0) * r, 0.0, Math.sin(a0) * r);
            Vec3 p1 = c.m_82520_(Math.cos(a1) * r, 0.0, Math.sin(a1) * r);

            // Faceted bright/dark, so it shimmers as it spins.
            float shade = 0.6f + 0.4f * (float) Math.abs(Math.cos(a0 * 1.5));

            tri(b, top, p0, p1, 1.0f, 0.9f * shade + 0.1f, 0.3f * shade, alpha);
            tri(b, bottom, p1, p0, 0.9f * shade, 0.65f * shade, 0.05f, alpha);
        }

        t.draw();
    }

    private static void tri(LegacyBuffer b, Vec3 a, Vec3 p, Vec3 q, float r, float g, float bl, float alpha)
    {
        b.pos(a.f_82479_, a.f_82480_, a.f_82481_).color(r, g, bl, alpha).endVertex();
        b.pos(p.f_82479_, p.f_82480_, p.f_82481_).color(r, g, bl, alpha).endVertex();
        b.pos(q.f_82479_, q.f_82480_, q.f_82481_).color(r, g, bl, alpha).endVertex();
    }

    /** All card bursts, drawn as textured cards in one batch. */
    private void cardEffects(Vec3 camera, float pt)
    {
        // Card drawing needs a texture and normal alpha blending, so this is skipped when no burst
        // exists.
        boolean any = false;

        for (Effect e : effects)
            any |= e instanceof CardBurst;

        if (!any)
            return;

        LegacyGL.enableTexture2D();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // Cards write depth and blend normally, then the additive, no-depth state is put back for
        // anything drawn after.
        LegacyGL.depthMask(true);
        LegacyGL.setLightmapTextureCoords(33986, 240.0f, 240.0f);

        Cards.bind();
        Cards.begin();

        for (Effect e : effects)
        {
            if (e instanceof CardBurst)
                ((CardBurst) e).cards(camera, pt);
        }

        Cards.end();

        LegacyGL.disableTexture2D();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.depthMask(false);
    }

    // --- short-lived effects

    private static final class Rise extends Effect
    {
        final int square;

        Rise(int square, int tick)
        {
            // A rise lasts 24 ticks; the tick argument is not stored.
            super(24);
            this.square = square;
        }

        @Override
        float progress(float pt)
        {
            float f = super.progress(pt);

            // Ease-out cubic: fast at first, slowing at the top. At f = 0.5 this gives 1 - 0.125 =
            // 0.875.
            return 1.0f - (1.0f - f) * (1.0f - f) * (1.0f - f);
        }
    }

    private static final class Ring extends Effect
    {
        final Vec3 at;
        final double reach;
        final float[] col;
        final float alpha;

        Ring(Vec3 at, double reach, int life, float[] col, float alpha)
        {
            super(life);
            this.at = at;
            this.reach = reach;
            this.col = col;
            this.alpha = alpha;
        }

        @Override
        void draw(Vec3 camera, float pt)
        {
            float f = progress(pt);
            // Radius grows with an ease-out from 0.2 to 0.2 + reach, while the band narrows from
            // 0.32 to 0.12 and the alpha fades linearly to 0.
            float e = 1.0f - (1.0f - f) * (1.0f - f);
            WarlockFx.ring(at.m_82546_(camera), new Vec3(0.0, 1.0, 0.0), 0.2 + reach * e, 0.12 + 0.2 * (1.0f - f), col, alpha * (1.0f - f));
        }
    }

    private static final class Flash extends Effect
    {
        final Vec3 at;
        final double size;

        Flash(Vec3 at, double size, int life)
        {
            super(life);
            this.at = at;
            this.size = size;
        }

        @Override
        void draw(Vec3 camera, float pt)
        {
            float f = progress(pt);
            // The gold halo grows from 0.6 to 1.0 of its size as it fades, and the white core
            // fades faster, with the square of what remains.
            WarlockFx.glow(at.m_82546_(camera), size * (0.6 + 0.4 * f), STONE, 0.5f * (1.0f - f));
            WarlockFx.glow(at.m_82546_(camera), size * 0.3, WarlockFx.WHITE, 0.7f * (1.0f - f) * (1.0f - f));
        }
    }

    private static final class Streak extends Effect
    {
        final Vec3 from, to;
        final boolean stutter;

        Streak(Vec3 from, Vec3 to, boolean stutter)
        {
            // A stuttering streak lasts 14 ticks, a plain one 8.
            super(stutter ? 14 : 8);
            this.from = from;
            this.to = to;
            this.stutter = stutter;
        }

        @Override
        void draw(Vec3 camera, float pt)
        {
            float f = progress(pt);
            // A stuttering streak alternates between strong and faint on even and odd ages; a
            // plain one fades from 0.6.
            float a = (1.0f - f) * (stutter ? ((age % 2 == 0) ? 0.9f : 0.2f) : 0.6f);

            Vec3 p = from.m_82546_(camera);
            Vec3 q = to.m_82546_(camera);

            WarlockFx.strip(p, q, 0.05, STONE, a * 0.6f);
            WarlockFx.glow(p, 0.6, STONE, a * 0.5f);

            if (stutter)
            {
                // A flickering, jittered path alongside the streak.
                Random r = new Random(age * 31L);
                Vec3 last = p;

                for (int i = 1; i <= 6; i++)
                {
                    Vec3 n = p.m_82549_(q.m_82546_(p).m_82490_(i / 6.0)).m_82520_(r.nextGaussian() * 0.3, r.nextGaussian() * 0.3, r.nextGaussian() * 0.3);

                    WarlockFx.strip(last, n, 0.04, WarlockFx.WHITE, a);
                    last = n;
                }
            }
        }
    }

    /** Splinters thrown outward that fall under gravity and fade. */
    private static final class Shards extends Effect
    {
        /**
         * Each row is x, y, z, then velocity x, y, z, then size.
         */
        final double[][] s; // pos x3, vel x3, size

        final float[] col;

        Shards(Vec3 at, byte kind, long seed, float force)
        {
            super(46);

            Random r = new Random(seed);
            // A king's shards number 46, others 30; force scales how fast they fly out and up.
            int n = kind == 3 ? 46 : 30;
            s = new double[n][7];

            for (int i = 0; i < n; i++)
            {
                double a = r.nextDouble() * Math.PI * 2.0;
                double out = (0.08 + r.nextDouble() * 0.18) * force;

                s[i] = new double[]{at.f_82479_ + Math.cos(a) * 0.4, at.f_82480_ + 0.3 + r.nextDouble() * 2.3, at.f_82481_ + Math.sin(a) * 0.4, Math.cos(a) * out, 0.10 + r.nextDouble() * 0.25 * force, Math.sin(a) * out, 0.06 + r.nextDouble() * 0.12};
            }

            // Kind 1 gives gold shards, and all other kinds blue.
            col = kind == 1 ? STONE : BLUE;
        }

        @Override
        void tick()
        {
            for (double[] p : s)
            {
                p[0] += p[3];
                p[1] += p[4];
                p[2] += p[5];
                // Gravity of 0.04 a tick on the vertical speed, and 4% drag a tick on the sideways
                // speeds.
                p[4] -= 0.04;
                p[3] *= 0.96;
                p[5] *= 0.96;
            }
        }

        @Override
        void draw(Vec3 camera, float pt)
        {
            float f = progress(pt);

            for (double[] p : s)
            {
                // The position is extrapolated by the partial tick so motion stays smooth between
                // updates.
                Vec3 c = new Vec3(p[0] + p[3] * pt, p[1] + p[4] * pt, p[2] + p[5] * pt).m_82546_(camera);
                WarlockFx.glow(c, p[6] * 2.4, col, 0.7f * (1.0f - f));
                WarlockFx.glow(c, p[6], WarlockFx.WHITE, 0.6f * (1.0f - f));
            }
        }
    }

    /** Cards thrown up that tumble as they fall. */
    private static final class CardBurst extends Effect
    {
        /**
         * Each row is x, y, z, then velocity x, y, z. Every card starts at the burst's point.
         */
        final double[][] c; // pos x3, vel x3
        final long seed;

        CardBurst(Vec3 at, int count, long seed)
        {
            super(60);
            this.seed = seed;

            Random r = new Random(seed);
            c = new double[count][6];

            for (int i = 0; i < count; i++)
            {
                // A random direction biased upward by adding 0.6 to the vertical part, normalised
                // and given a speed between 0.15 and 0.4.
                Vec3 d = new Vec3(r.nextGaussian(), r.nextGaussian() * 0.5 + 0.6, r.nextGaussian()).m_82541_().m_82490_(0.15 + r.nextDouble() * 0.25);
                c[i] = new double[]{at.f_82479_, at.f_82480_, at.f_82481_, d.f_82479_, d.f_82480_, d.f_82481_};
            }
        }

        @Override
        void tick()
        {
            for (double[] p : c)
            {
                p[0] += p[3];
                p[1] += p[4];
                p[2] += p[5];
                p[3] *= 0.9;
                p[5] *= 0.9;
                // Stronger damping on the vertical speed plus a small pull down, so cards drift
                // down slowly rather than drop.
                p[4] = p[4] * 0.88 - 0.006;
            }
        }

        void cards(Vec3 camera, float pt)
        {
            float f = progress(pt);

            for (int i = 0; i < c.length; i++)
            {
                double[] p = c[i];
                Vec3 at = new Vec3(p[0] + p[3] * pt, p[1] + p[4] * pt, p[2] + p[5] * pt).m_82546_(camera);

                // Each card tumbles on its own seeded axes and shows its own face.
                Vec3[] axes = Cards.tumbling(seed + i * 7919L, (age + pt) * 3.0f);
                Cards.card(at, axes[0], axes[1], Cards.face(seed + i), 1.0f - f * f, 0.9);
            }
        }
    }
}
