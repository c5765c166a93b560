/*
 * Spreads an expanding ring of cold from a player: unleash sends a client effect, plays sounds,
 * may start snowfall and queues a Wave, which the server tick handler advances by SPEED blocks per
 * tick until it reaches its radius. Each step freezes and slows living entities the front crosses
 * and, when terrain may change, covers the newly reached ring of columns with snow and ice,
 * sometimes raising spires. In an ice age each column's biome cell also turns snowy; freezeBiome
 * gathers the touched chunks in RESEND, which the tick handler sends to clients once after all
 * waves have stepped, then clears.
 */
package com.veldeno.eternity.world;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.item.ItemCasket;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.story.StoryDirector;
import com.veldeno.eternity.world.gen.LegacyMaterial;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Fimbulwinter: a ring of cold that spreads outward from the player who
 * unleashes it. Every creature the front passes is frozen
 * ({@link ItemCasket#freeze}) and slowed; where the terrain may change, the
 * ground is covered in snow and ice, and in an ice age the biomes turn snowy.
 */
public final class Fimbulwinter
{

    /**
     * The shared instance whose onServerTick, once registered on the event bus, advances queued
     * waves.
     */
    public static final Fimbulwinter INSTANCE = new Fimbulwinter();

    /** how fast the cold walks, in blocks per tick */
    public static final double SPEED = 2.5;
    public static final int BLIZZARD_TICKS = 1500;

    /**
     * Active waves in insertion order; a wave leaves the list once it reaches its radius or its
     * level has no server.
     */
    private final List<Wave> waves = new ArrayList<>();
    private final Random random = new Random();

    private Fimbulwinter()
    {
    }

    /**
     * Does nothing on a non-server level. The wave's terrain and ice-age choices are fixed now; an
     * ice age needs terrain changes, the config switch, and the same dimension-type flag that
     * gates snowfall below.
     */
    public void unleash(final Player by)
    {
        final Level world = by.m_9236_();
        if (!(world instanceof ServerLevel))
        {
            return;
        }

        final double radius = EternityConfig.vault.casketWinterRadius;
        final boolean terrain = ItemCasket.changesTerrain(world);
        final boolean iceAge = terrain && EternityConfig.vault.casketIceAge && world.m_6042_().f_63858_();
        final Vec3 at = new Vec3(by.m_20185_(), by.m_20186_(), by.m_20189_());

        // clients in the dimension play the effect, timed to the wave's pace
        final int ticks = (int) Math.ceil(radius / SPEED);
        EternityNetwork.sendToDimension(
            new MsgTribunalFx(MsgTribunalFx.CASKET_WINTER, at.f_82479_, at.f_82480_, at.f_82481_,
                radius, SPEED, iceAge ? 1.0 : 0.0, 2, ticks),
            world.m_46472_());

        world.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12090_, SoundSource.PLAYERS, 8.0F, 0.5F);
        world.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11894_, SoundSource.PLAYERS, 6.0F, 0.45F);
        world.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 6.0F, 0.4F);
        world.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11983_, SoundSource.PLAYERS, 6.0F, 0.3F);

        // snowfall only where there is an open sky
        if (world.m_6042_().f_63858_() && !world.m_6042_().f_63857_())
        {
            ((ServerLevel) world).m_8606_(0, 5100, true, false);
        }

        StoryDirector.INSTANCE.frostHedge(by, at.m_82520_(0, 1, 0), Vec3.f_82478_, 0, 0, radius);

        // The cast holds because non-server levels returned early above.
        this.waves.add(new Wave((ServerLevel) world, at, radius, by, terrain, iceAge));
    }

    @SubscribeEvent
    public void onServerTick(final TickEvent.ServerTickEvent event)
    {
        // Runs once per tick at END only; with no waves it returns before the RESEND flush, so
        // chunks queued by a freezeBiome call outside a wave wait for the next tick that has one.
        if (event.phase != TickEvent.Phase.END || this.waves.isEmpty())
        {
            return;
        }

        final Iterator<Wave> it = this.waves.iterator();
        while (it.hasNext())
        {
            final Wave wave = it.next();
            // A wave is dropped when its level has no server, without stepping it because &&
            // short-circuits, or when step() reports the full radius reached.
            if (wave.world.m_7654_() != null && !wave.step())
            {
                continue;
            }

            it.remove();
        }

        // changed biomes are resent once per tick, not once per column
        for (final Map.Entry<ServerLevel, Set<LevelChunk>> e : RESEND.entrySet())
        {
            // The set is copied into a list for the chunk map, and RESEND is cleared afterwards so
            // a chunk changed in many columns goes out once per tick.
            e.getKey().m_7726_().f_8325_.m_274524_(new ArrayList<>(e.getValue()));
        }
        RESEND.clear();
    }

    /**
     * Drops every wave without finishing it; RESEND is left as it is.
     */
    public void reset()
    {
        this.waves.clear();
    }

    /**
     * One expanding front: reached grows by SPEED each step up to radius, and each step handles
     * only the band between the old and new reach.
     */
    private final class Wave
    {
        final ServerLevel world;
        final Vec3 at;
        final double radius;
        final Player by;
        final boolean terrain;
        final boolean iceAge;
        /**
         * Entity ids this wave has already frozen; never cleared, so a creature walking back into
         * the front is not hit again.
         */
        final Set<Integer> struck = new HashSet<>();
        double reached;

        Wave(final ServerLevel world, final Vec3 at, final double radius, final Player by,
             final boolean terrain, final boolean iceAge)
        {
            this.world = world;
            this.at = at;
            this.radius = radius;
            this.by = by;
            this.terrain = terrain;
            this.iceAge = iceAge;
        }

        /**
         * Returns true on the step that first reaches the radius, so that last band is still
         * processed before the wave is removed.
         */
        boolean step()
        {
            final double from = this.reached;
            // Example: radius 6 gives reached 2.5, 5.0, then 6.0; the last step covers only the
            // band from 5 to 6.
            this.reached = Math.min(this.radius, this.reached + SPEED);

            // creatures are caught as the front passes them, each one once
            this.strike(from, this.reached);

            if (this.terrain)
            {
                // each column is worked from its topmost motion-blocking block
                final int r = Mth.m_14165_(this.reached);
                final int cx = Mth.m_14107_(this.at.f_82479_);
                final int cz = Mth.m_14107_(this.at.f_82481_);
                final double in2 = from * from;
                final double out2 = this.reached * this.reached;

                for (int dx = -r; dx <= r; dx++)
                {
                    for (int dz = -r; dz <= r; dz++)
                    {
                        final double d2 = dx * dx + dz * dz;
                        // only this tick's band of the disc — never a cell
                        // twice, however far one wave has to travel
                        if (!(d2 >= in2 && d2 < out2) && !(from == 0 && d2 == 0))
                        {
                            continue;
                        }

                        // share runs from 0 at the centre to just under 1 at the rim and scales
                        // depth and spire odds below.
                        this.column(cx + dx, cz + dz, Math.sqrt(d2) / this.radius);
                    }
                }
            }

            return this.reached >= this.radius;
        }

        private void strike(final double from, final double to)
        {
            // The box is the reached square plus 2 blocks, from 48 below to 64 above the origin;
            // the ring test below does the exact cut.
            final AABB box = new AABB(this.at.f_82479_ - to - 2, this.at.f_82480_ - 48, this.at.f_82481_ - to - 2,
                this.at.f_82479_ + to + 2, this.at.f_82480_ + 64, this.at.f_82481_ + to + 2);
            for (final LivingEntity victim : this.world.m_45976_(LivingEntity.class, box))
            {
                if (victim == this.by || this.struck.contains(victim.m_19879_()))
                {
                    continue;
                }

                final double dx = victim.m_20185_() - this.at.f_82479_;
                final double dz = victim.m_20189_() - this.at.f_82481_;
                final double d = Math.sqrt(dx * dx + dz * dz);
                // The band is widened by 1.5 on each side so entities near an edge or moving
                // between steps are still caught; struck stops a second hit. Example: from 2.5 to
                // 5 takes d in [1.0, 6.5).
                if (d < from - 1.5 || d >= to + 1.5)
                {
                    continue;
                }

                this.struck.add(victim.m_19879_());
                // The push points outward with a fixed 0.35 upward part; within 0.001 of the
                // centre there is no push, avoiding a division by nearly zero.
                final Vec3 away = d < 0.001 ? Vec3.f_82478_ : new Vec3(dx / d, 0.35, dz / d);
                final float damage = 24 + victim.m_21233_() * 0.2F;
                // Damage is 24 plus a fifth of m_21233_ on the victim, e.g. 20 gives 28; the push
                // scale falls from 1.2 at the centre to 0.3 at the rim.
                ItemCasket.freeze(victim, this.by, damage, away.m_82490_(0.9 * (1 - d / this.radius) + 0.3), 200);
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 400, 2, false, false));
            }
        }

        /**
         * The probe at y 64 serves only for the check and the heightmap query; a column failing
         * the check is skipped for good, since each cell falls in only one band.
         */
        private void column(final int x, final int z, final double share)
        {
            final BlockPos probe = new BlockPos(x, 64, z);
            if (!this.world.m_46749_(probe))
            {
                return;
            }

            final BlockPos top = this.world.m_5452_(Heightmap.Types.MOTION_BLOCKING, probe);
            // top is the first position above the topmost motion-blocking block, so ground is that
            // block itself.
            if (top.m_123342_() <= 1)
            {
                return;
            }

            final BlockPos ground = top.m_7495_();
            final BlockState g = this.world.m_8055_(ground);
            final LegacyMaterial m = LegacyMaterial.of(g);

            if (m == LegacyMaterial.WATER)
            {
                // the lake freezes deeper near the heart of the wave
                this.world.m_7731_(ground, Blocks.f_50126_.m_49966_(), 2);
                // In the inner half there is a 1 in 3 chance to also turn the water below into the
                // other ice block; any water column has a 1 in 260 chance of a spire 2 to 5 tall.
                if (share < 0.5 && Fimbulwinter.this.random.nextInt(3) == 0)
                {
                    final BlockPos under = ground.m_7495_();
                    if (LegacyMaterial.of(this.world.m_8055_(under)) == LegacyMaterial.WATER)
                    {
                        world.m_7731_(under, Blocks.f_50354_.m_49966_(), 2);
                    }
                }
                if (Fimbulwinter.this.random.nextInt(260) == 0)
                {
                    this.spire(top, 2 + Fimbulwinter.this.random.nextInt(4), 1);
                }
            }
            else if (m == LegacyMaterial.LAVA)
            {
                // Only lava whose level property is 0 becomes the first block; any other lava
                // state becomes the second.
                this.world.m_7731_(ground, g.m_60734_() == Blocks.f_49991_
                    && g.m_61143_(LiquidBlock.f_54688_) == 0 ? Blocks.f_50080_.m_49966_()
                    : Blocks.f_50652_.m_49966_(), 2);
            }
            else if (m != LegacyMaterial.AIR)
            {
                // over is the block just above ground; fire there is removed and then treated as
                // the block put in its place.
                BlockState over = this.world.m_8055_(top);

                // the cold puts out the fire, and snow settles where it stood
                if (LegacyMaterial.of(over) == LegacyMaterial.FIRE)
                {
                    this.world.m_7471_(top, false);
                    over = Blocks.f_50016_.m_49966_();
                }

                // Snow may settle where over is that block, an existing snow layer, or a
                // replaceable block that is not liquid.
                final boolean open = over.m_60734_() == Blocks.f_50016_ || over.m_60734_() == Blocks.f_50125_
                    || LegacyMaterial.of(over).isReplaceable() && !LegacyMaterial.of(over).isLiquid();
                // snow settles on sturdy tops and on leaves, deeper near the heart
                if (open && (g.m_60783_(this.world, ground, Direction.UP) || m == LegacyMaterial.LEAVES))
                {
                    // Example: share 0 gives 1 + 4 + 0 or 1, so 5 or 6 layers; share 0.5 gives 2
                    // or 3; near the rim 1 or 2. Existing layers add on, and the total is capped
                    // at 8.
                    int depth = 1 + (int) (4 * (1 - share) * (1 - share)) + Fimbulwinter.this.random.nextInt(2);
                    if (over.m_60734_() == Blocks.f_50125_)
                    {
                        depth += over.m_61143_(SnowLayerBlock.f_56581_);
                    }
                    this.world.m_7731_(top, Blocks.f_50125_.m_49966_()
                        .m_61124_(SnowLayerBlock.f_56581_, Math.min(8, depth)), 2);

                    // Spires rise only from non-leaf ground outside the inner 8% of the radius, at
                    // 1 in 110 inside 0.4 and 1 in 170 beyond; height is 5 to 13 plus up to 7 more
                    // toward the centre, girth 1 or 2.
                    if (m != LegacyMaterial.LEAVES && share > 0.08
                        && Fimbulwinter.this.random.nextInt(share < 0.4 ? 110 : 170) == 0)
                    {
                        this.spire(top, 5 + Fimbulwinter.this.random.nextInt(9) + (int) (8 * (1 - share)),
                            1 + Fimbulwinter.this.random.nextInt(2));
                    }
                }
            }

            // Runs for every processed column, including those where no block was placed.
            if (this.iceAge)
            {
                freezeBiome(this.world, x, z);
            }
        }

        /** an ice spire, tapering as it rises, of packed ice with a cap of ice */
        private void spire(final BlockPos foot, final int height, final int girth)
        {
            // Layer radius shrinks from girth + 0.35 at the foot toward 0.35; with girth 1 and
            // height 4, layer 0 (r 1.35) fills a 3×3 square and layer 1 (r 1.1) a plus of five
            // cells. Only air or replaceable blocks are overwritten, and the top two layers use
            // the cap block.
            for (int y = 0; y < height; y++)
            {
                final double r = girth * (1 - (double) y / height) + 0.35;
                final int ri = Mth.m_14165_(r);

                for (int dx = -ri; dx <= ri; dx++)
                {
                    for (int dz = -ri; dz <= ri; dz++)
                    {
                        if (dx * dx + dz * dz > r * r + 0.2)
                        {
                            continue;
                        }

                        final BlockPos p = foot.m_7918_(dx, y, dz);
                        final BlockState s = this.world.m_8055_(p);
                        if (s.m_60734_() == Blocks.f_50016_ || LegacyMaterial.of(s).isReplaceable())
                        {
                            this.world.m_7731_(p, (y >= height - 2 ? Blocks.f_50126_ : Blocks.f_50354_)
                                .m_49966_(), 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Chunks whose biomes changed, per level, resent to clients once the
     * tick's waves have run.
     */
    private static final Map<ServerLevel, Set<LevelChunk>> RESEND = new java.util.HashMap<>();

    /**
     * Turns the biome of the column at the given block position into its
     * frozen form.
     */
    public static void freezeBiome(final Level world, final int x, final int z)
    {
        // Non-server levels are left alone.
        if (!(world instanceof final ServerLevel level))
        {
            return;
        }

        // Every height of the chunk is refilled, but only cells in the column holding (x, z) can
        // change, so all blocks sharing that biome cell change with it.
        final LevelChunk chunk = level.m_6325_(x >> 4, z >> 4);
        // the biome cell column holding the spot
        final int qx = QuartPos.m_175400_(x);
        final int qz = QuartPos.m_175400_(z);
        // A one-element array lets the lambda record whether any cell actually changed.
        final boolean[] changed = { false };
        // every other cell keeps the biome it has
        chunk.m_183442_((cx, cy, cz, sampler) -> {
            final Holder<Biome> now = chunk.m_203495_(cx, cy, cz);
            if (cx != qx || cz != qz)
            {
                return now;
            }
            final Holder<Biome> frozen = frozen(level, now);
            changed[0] |= frozen != now;
            return frozen;
        }, level.m_7726_().m_214994_().m_224579_());
        // Only a real change flags the chunk and queues it; the LinkedHashSet keeps each chunk
        // once however many of its columns change.
        if (changed[0])
        {
            chunk.m_8092_(true);
            RESEND.computeIfAbsent(level, l -> new java.util.LinkedHashSet<>()).add(chunk);
        }
    }

    /** The frozen form of a biome; snowy biomes are kept as they are. */
    public static Holder<Biome> frozen(final Level world, final Holder<Biome> biome)
    {
        // Tags are tested in order and the first match wins, so a biome in several tags takes the
        // earliest target; one matching none gets the last fallback.
        if (biome.m_203656_(Tags.Biomes.IS_SNOWY))
        {
            return biome;
        }

        final ResourceKey<Biome> to = biome.m_203656_(BiomeTags.f_207603_) ? Biomes.f_48211_
            : biome.m_203656_(BiomeTags.f_207605_) ? Biomes.f_48212_
            : biome.m_203656_(BiomeTags.f_207604_) ? Biomes.f_48148_
            : biome.m_203656_(BiomeTags.f_207609_) || biome.m_203656_(BiomeTags.f_207611_) ? Biomes.f_48152_
            : biome.m_203656_(BiomeTags.f_207608_) || biome.m_203656_(BiomeTags.f_207606_) ? Biomes.f_186756_
            : Biomes.f_186761_;

        // a target missing from the registry leaves the biome unchanged
        return world.m_9598_().m_175515_(Registries.f_256952_)
            .m_203636_(to).map(h -> (Holder<Biome>) h).orElse(biome);
    }

}
