/*
 * Generates the Tamarata dimension in one of two shapes, chosen by ChampionDirector's planetBroken
 * flag. While the planet is intact, every column of a chunk is filled from Tamarata terrain plus
 * site blocks, and nearby remnants are then built over it. Once broken, only ground near (16, 16)
 * that Tamarata.onIsland accepts is kept, floating fragments are added, and the chunk is reported
 * to TamarataBreaker. A later pass places site and remnant decorations, and only the launch pad is
 * placed in the broken state. Height and column queries rebuild the same ground without remnants
 * or fragments.
 */
package com.veldeno.eternity.compat.galacticraft;

import com.veldeno.eternity.world.ChampionDirector;
import com.veldeno.eternity.world.Tamarata;
import com.veldeno.eternity.world.TamarataBreaker;
import com.veldeno.eternity.world.gen.LayoutChunkGenerator;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import earth.terrarium.adastra.common.blocks.LaunchPadBlock;
import earth.terrarium.adastra.common.blocks.properties.LaunchPadPartProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.registries.ForgeRegistries;

public class ChunkGeneratorTamarata extends ChunkGenerator {

    /**
     * Serialises only the biome source. Everything else is derived at generation time from
     * LayoutChunkGenerator's seed and the broken flag.
     */
    public static final Codec<ChunkGeneratorTamarata> CODEC = RecordCodecBuilder.create(
            (instance) -> instance.group(
                    BiomeSource.f_47888_.fieldOf("biome_source")
                            .forGetter(generator -> generator.f_62137_)
            ).apply(instance, ChunkGeneratorTamarata::new));

    /**
     * Inclusive Y band scanned for site blocks in ground(); site states outside 56..110 are never
     * consulted.
     */
    private static final int SITE_LOW = 56;
    private static final int SITE_HIGH = 110;

    /**
     * Generated height: blocks are written only for y in 0..255, and the column arrays are sized
     * to it.
     */
    private static final int HEIGHT = 256;

    public ChunkGeneratorTamarata(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override
    protected Codec<? extends ChunkGenerator> m_6909_() {
        return CODEC;
    }

    /**
     * Reads the server-side director; TamarataPlanet.broken chooses between this and the client
     * proxy.
     */
    private static boolean broken() {
        return ChampionDirector.INSTANCE.planetBroken();
    }

    @Override
    public CompletableFuture<ChunkAccess> m_213974_(Executor executor, Blender blender, RandomState randomState, StructureManager structureManager, ChunkAccess chunk) {
        // Uses the layout seed rather than the RandomState, so terrain, remnants and decorations
        // all come from one shared seed.
        long seed = LayoutChunkGenerator.seed();
        int chunkX = chunk.m_7697_().f_45578_;
        int chunkZ = chunk.m_7697_().f_45579_;

        Heightmap oceanHm = chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surfaceHm = chunk.m_6005_(Heightmap.Types.WORLD_SURFACE_WG);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Sink shared by terrain, remnants and fragments. It skips states that pass m_60795_ and
        // any y outside 0..255, then writes the block and updates both heightmaps with chunk-local
        // coordinates. The x & 15 keeps negative world coordinates in range; for example x = -1
        // gives 15. It reuses the single mutable pos, so each call overwrites the previous
        // position.
        Tamarata.FragmentSink put = (x, y, z, state) -> {
            if (state.m_60795_() || y < 0 || y >= HEIGHT) return;
            chunk.m_6978_(pos.m_122178_(x, y, z), state, false);
            oceanHm.m_64249_(x & 15, y, z & 15, state);
            surfaceHm.m_64249_(x & 15, y, z & 15, state);
        };

        // Read once, so every column and the follow-up remnant or fragment pass in this chunk
        // agree on the same shape.
        boolean broken = broken();
        // One column buffer, reused for all 256 columns of the chunk.
        BlockState[] col = new BlockState[HEIGHT];

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = chunkX * 16 + lx;
                int z = chunkZ * 16 + lz;

                if (broken) {
                    island(seed, x, z, col, put);
                } else {
                    // Intact planet: every non-null slot of the column is written, bottom to top.
                    ground(seed, x, z, col);
                    for (int y = 0; y < HEIGHT; y++) {
                        if (col[y] != null) put.put(x, y, z, col[y]);
                    }
                }
            }
        }

        // Remnants are written after the terrain, so their blocks replace ground at the same
        // positions.
        if (!broken) {
            for (Tamarata.Remnant remnant : Tamarata.remnantsNear(seed, chunkX, chunkZ)) {
                build(seed, remnant, chunkX, chunkZ, put);
            }
        } else {
            // Fragments that fall where onIsland holds are skipped, so the island keeps its own
            // ground blocks there.
            Tamarata.fragmentsInChunk(seed, chunkX, chunkZ, (x, y, z, state) -> {
                if (!Tamarata.onIsland(seed, x, y, z)) {
                    put.put(x, y, z, state);
                }
            });
            // Called after the fragment pass, once this chunk's blocks have been written.
            TamarataBreaker.INSTANCE.markShattered(chunkX, chunkZ);
        }
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Fills col from Tamarata.column, then overlays site blocks inside two discs: radius 17 around
     * (16, 16) and radius 49 around (168, 16). For example, x = 200, z = 16 is 32 from the second
     * centre, so sites apply; x = 230 is 62 away and keeps plain terrain.
     */
    private static void ground(long seed, int x, int z, BlockState[] col) {
        Tamarata.column(seed, x, z, col);

        if (Math.hypot(x - 16, z - 16) < 17 || Math.hypot(x - 168, z - 16) < 49) {
            for (int y = SITE_LOW; y <= SITE_HIGH; y++) {
                BlockState s = Tamarata.site(seed, x, y, z);
                // A null site leaves the terrain slot as it is. A state passing m_60795_ clears
                // the slot, so sites can remove ground as well as add to it.
                if (s != null) col[y] = s.m_60795_() ? null : s;
            }
        }
    }

    /**
     * Broken-planet column: anything farther than 20 blocks from (16, 16) is left empty. Within
     * that distance, only blocks that Tamarata.onIsland accepts are written.
     */
    private static void island(long seed, int x, int z, BlockState[] col, Tamarata.FragmentSink put) {
        if (Math.hypot(x - 16, z - 16) > 20.0) return;

        ground(seed, x, z, col);

        for (int y = 0; y < HEIGHT; y++) {
            if (col[y] != null && Tamarata.onIsland(seed, x, y, z)) {
                put.put(x, y, z, col[y]);
            }
        }
    }

    /**
     * Writes one remnant over the whole chunk, asking it for each block and passing the floored
     * terrain height of that column. The Y range is clamped to 1..255; for example, a remnant
     * spanning -5..300 is scanned over 1..255.
     */
    private static void build(long seed, Tamarata.Remnant remnant, int chunkX, int chunkZ, Tamarata.FragmentSink put) {
        int minY = Math.max(1, remnant.minY());
        int maxY = Math.min(HEIGHT - 1, remnant.maxY());

        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int x = chunkX * 16 + lx;
                int z = chunkZ * 16 + lz;
                // Computed once per column rather than per block, since it depends only on x and
                // z.
                int surface = Mth.m_14107_(Tamarata.height(seed, x, z));

                for (int y = minY; y <= maxY; y++) {
                    BlockState state = remnant.at(x, y, z, surface);
                    if (state != null) put.put(x, y, z, state);
                }
            }
        }
    }

    /**
     * Places decorations for this chunk after its blocks exist. Site decorations are always
     * collected; remnant decorations are collected only while the planet is intact.
     */
    @Override
    public void m_213609_(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        long seed = LayoutChunkGenerator.seed();
        int chunkX = chunk.m_7697_().f_45578_;
        int chunkZ = chunk.m_7697_().f_45579_;
        boolean broken = broken();

        List<Tamarata.Decoration> decorations = new ArrayList<>();
        Tamarata.siteDecorations(seed, decorations);

        if (!broken) {
            for (Tamarata.Remnant remnant : Tamarata.remnantsNear(seed, chunkX, chunkZ)) {
                remnant.decorations(decorations);
            }
        }

        int minX = chunkX * 16;
        int minZ = chunkZ * 16;
        Set<String> done = new HashSet<>();

        for (Tamarata.Decoration d : decorations) {
            // Bounds are inclusive: a chunk at chunkX = 2 covers x 32..47.
            boolean inChunk = d.x >= minX && d.x <= minX + 15 && d.z >= minZ && d.z <= minZ + 15;
            // Launch pad entries are not filtered by chunk, because pad() clips each part to the
            // chunk itself. Every other kind is placed only by the chunk that contains it.
            if (d.kind != Tamarata.Decoration.Kind.PAD && !inChunk) continue;

            // Skips a second decoration of the same kind in the same column, whatever its y.
            if (!done.add(d.kind + ":" + d.x + ":" + d.z)) continue;

            // When the planet is broken, only the launch pad is still placed.
            if (broken && d.kind != Tamarata.Decoration.Kind.PAD) continue;

            switch (d.kind) {
                case PAD -> pad(level, minX, minZ);
                case BANNER -> banner(level, d);
                case SKULL -> skull(level, d);
                case ARMOUR_STAND -> armourStand(level, d);
            }
        }
    }

    /**
     * Places the launch pad parts around the fixed centre (16, 72, 16), using each part's yOffset
     * as a Z offset. Only parts inside the current chunk are set, so a pad spanning chunk borders
     * is completed as each chunk is decorated. Positions that fail m_46859_ keep their block.
     * Nothing is placed if the registry entry is absent or is not a LaunchPadBlock.
     */
    private static void pad(WorldGenLevel level, int minX, int minZ) {
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("ad_astra", "launch_pad"));
        if (!(block instanceof LaunchPadBlock)) return;

        BlockPos centre = new BlockPos(16, 72, 16);

        for (LaunchPadPartProperty part : LaunchPadPartProperty.values()) {
            BlockPos pos = centre.m_7918_(part.xOffset(), 0, part.yOffset());

            if (pos.m_123341_() < minX || pos.m_123341_() > minX + 15
                    || pos.m_123343_() < minZ || pos.m_123343_() > minZ + 15) continue;

            if (level.m_46859_(pos)) {
                level.m_7731_(pos, block.m_49966_().m_61124_(LaunchPadBlock.PART, part), 2);
            }
        }
    }

    /**
     * Scans down from y = 140 to y = 2 and returns the first y whose state passes m_280555_ and is
     * neither f_50183_ nor f_50479_. Because f_50479_ is also the banner post, an existing post
     * does not count as ground. Returns -1 when nothing qualifies, which makes the callers' y + 1
     * equal 0 and so triggers their y <= 1 check.
     */
    private static int surface(WorldGenLevel level, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, 140, z);

        while (pos.m_123342_() > 1) {
            BlockState state = level.m_8055_(pos);
            if (state.m_280555_() && !state.m_60713_(Blocks.f_50183_) && !state.m_60713_(Blocks.f_50479_)) {
                return pos.m_123342_();
            }
            pos.m_122173_(Direction.DOWN);
        }
        return -1;
    }

    // Maps legacy dye damage values onto colours.
    private static DyeColor dye(int dyeDamage) {
        // Reverses the index: 0 gives colour id 15, and 15 gives id 0.
        return DyeColor.m_41053_(15 - dyeDamage);
    }

    /**
     * Places a post with a banner above it. The post goes at d.y when that is zero or more,
     * otherwise at the scanned surface plus one. Both positions must pass m_46859_ or nothing is
     * placed.
     */
    private static void banner(WorldGenLevel level, Tamarata.Decoration d) {
        int y = d.y >= 0 ? d.y : surface(level, d.x, d.z) + 1;
        if (y <= 1) return;

        BlockPos post = new BlockPos(d.x, y, d.z);
        if (!level.m_46859_(post) || !level.m_46859_(post.m_7494_())) return;

        // Parallel tables indexed by variant: base colour, trim colour and the two pattern codes.
        // For example, variant 2 gives a base of dye(3), id 12, and a trim of dye(14), id 1.
        int[] bases = {0, 1, 3, 8};
        int[] trims = {1, 15, 14, 0};
        String[][] torn = {{"gru", "bo"}, {"cbo", "gra"}, {"bri", "gru"}, {"gra", "cr"}};
        // floorMod keeps negative variants in range; for example, -1 becomes 3.
        int v = Math.floorMod(d.variant, 4);

        level.m_7731_(post, Blocks.f_50479_.m_49966_(), 2);

        BlockPos at = post.m_7494_();
        // Rotation is the facing truncated and masked to 0..15; for example, 18.0 becomes 2 and -1
        // becomes 15.
        level.m_7731_(at, BannerBlock.m_49014_(dye(bases[v])).m_49966_()
                .m_61124_(BannerBlock.f_49007_, (int) d.facing & 15), 2);

        BlockEntity tile = level.m_7702_(at);
        if (tile instanceof BannerBlockEntity) {
            // Reads the tile's saved tag, replaces its Patterns list and loads the tag back, then
            // calls m_6596_ on the tile.
            CompoundTag tag = tile.m_187482_();
            ListTag patterns = new ListTag();

            for (String pattern : torn[v]) {
                CompoundTag layer = new CompoundTag();
                layer.m_128359_("Pattern", pattern);
                // The gru and gra codes always use dye(3), id 12; the other codes take the
                // variant's trim colour.
                int colour = pattern.equals("gru") || pattern.equals("gra") ? 3 : trims[v];
                layer.m_128405_("Color", dye(colour).m_41060_());
                patterns.add(layer);
            }

            tag.m_128365_("Patterns", patterns);
            tile.m_142466_(tag);
            tile.m_6596_();
        }
    }

    /**
     * Puts a rotated skull on the scanned surface: variant 1 picks f_50312_, and any other value
     * picks f_50310_.
     */
    private static void skull(WorldGenLevel level, Tamarata.Decoration d) {
        int y = surface(level, d.x, d.z) + 1;
        if (y <= 1) return;

        BlockPos at = new BlockPos(d.x, y, d.z);
        if (!level.m_46859_(at)) return;

        Block skull = d.variant == 1 ? Blocks.f_50312_ : Blocks.f_50310_;
        level.m_7731_(at, skull.m_49966_().m_61124_(SkullBlock.f_56314_, (int) d.facing & 15), 2);
    }

    /**
     * Spawns a posed, partly armoured stand on the scanned surface, but only when that position
     * and the one above it both pass m_46859_.
     */
    private static void armourStand(WorldGenLevel level, Tamarata.Decoration d) {
        int y = surface(level, d.x, d.z) + 1;
        if (y <= 1) return;
        if (!level.m_46859_(new BlockPos(d.x, y, d.z))
                || !level.m_46859_(new BlockPos(d.x, y + 1, d.z))) return;

        // Seeded from the decoration, so the same decoration always yields the same pose and gear.
        // The draws below must stay in this order, or every later result changes.
        Random random = new Random(d.seed);
        ArmorStand stand = new ArmorStand(level.m_6018_(), d.x + 0.5, y, d.z + 0.5);
        stand.m_146922_(d.facing);

        CompoundTag tag = stand.m_20240_(new CompoundTag());
        tag.m_128379_("ShowArms", true);
        tag.m_128379_("NoBasePlate", random.nextBoolean());

        CompoundTag pose = new CompoundTag();
        // Angles in degrees: head pitch -10..30, yaw -25..25 and roll -15..15. The body and arms
        // stay within small ranges, with the arms raised by up to 80 and 30 degrees.
        pose.m_128365_("Head", angles(random.nextFloat() * 40 - 10, random.nextFloat() * 50 - 25, random.nextFloat() * 30 - 15));
        pose.m_128365_("Body", angles(random.nextFloat() * 10, 0, random.nextFloat() * 8 - 4));
        pose.m_128365_("RightArm", angles(-random.nextFloat() * 80, 0, random.nextFloat() * 20));
        pose.m_128365_("LeftArm", angles(-random.nextFloat() * 30, 0, -random.nextFloat() * 25));
        tag.m_128365_("Pose", pose);

        // The stand is saved to a tag, edited and loaded back, so the flags and pose take effect.
        stand.m_20258_(tag);

        Item[][] sets = {
                {Items.f_42468_, Items.f_42469_, Items.f_42470_, Items.f_42471_},
                {Items.f_42464_, Items.f_42465_, Items.f_42466_, Items.f_42467_},
                {Items.f_42476_, Items.f_42477_, Items.f_42478_, Items.f_42479_}
        };
        // Three armour sets; floorMod maps any variant to 0..2.
        Item[] set = sets[Math.floorMod(d.variant, sets.length)];
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

        for (int i = 0; i < 4; i++) {
            // Each piece is worn with a chance of 4 in 5, and a main-hand item is added with a
            // chance of 1 in 3.
            if (random.nextInt(5) != 0) stand.m_8061_(slots[i], dented(set[i], random));
        }
        if (random.nextInt(3) == 0) {
            stand.m_8061_(EquipmentSlot.MAINHAND, dented(random.nextBoolean() ? Items.f_42383_ : Items.f_42386_, random));
        }

        level.m_7967_(stand);
    }

    /**
     * For stacks where m_41763_ holds, sets damage to 55% to 95% of the maximum; for example, a
     * maximum of 100 gives 55..94.
     */
    private static ItemStack dented(Item item, Random random) {
        ItemStack stack = new ItemStack(item);
        if (stack.m_41763_()) {
            int dent = (int) (stack.m_41776_() * (0.55f + random.nextFloat() * 0.4f));
            stack.m_41721_(dent);
        }
        return stack;
    }

    /**
     * Builds a three-float list in x, y, z order.
     */
    private static ListTag angles(float x, float y, float z) {
        ListTag list = new ListTag();
        list.add(FloatTag.m_128566_(x));
        list.add(FloatTag.m_128566_(y));
        list.add(FloatTag.m_128566_(z));
        return list;
    }

    /**
     * Rebuilds one column from terrain and sites and, when the planet is broken, drops blocks that
     * onIsland rejects. Remnants, fragments and the 20-block radius check in island() are not
     * applied here.
     */
    private static BlockState[] baseColumn(int x, int z) {
        long seed = LayoutChunkGenerator.seed();
        BlockState[] col = new BlockState[HEIGHT];
        ground(seed, x, z, col);

        if (broken()) {
            for (int y = 0; y < HEIGHT; y++) {
                if (col[y] != null && !Tamarata.onIsland(seed, x, y, z)) col[y] = null;
            }
        }
        return col;
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState randomState) {
        BlockState[] col = baseColumn(x, z);
        for (int y = HEIGHT - 1; y >= 0; y--) {
            if (col[y] != null && type.m_64299_().test(col[y])) return y + 1;
        }
        return level.m_141937_();
    }

    @Override
    public NoiseColumn m_214184_(int x, int z, LevelHeightAccessor level, RandomState randomState) {
        // Maps the level's range onto the 0..255 column; positions below 0, above 255 or empty
        // become f_50016_'s default state. For example, with a minimum of -64, index 0 is y = -64
        // and index 64 is y = 0.
        BlockState[] col = baseColumn(x, z);
        BlockState[] out = new BlockState[level.m_141928_()];

        for (int i = 0; i < out.length; i++) {
            int y = level.m_141937_() + i;
            BlockState s = (y >= 0 && y < HEIGHT) ? col[y] : null;
            out[i] = s == null ? Blocks.f_50016_.m_49966_() : s;
        }
        return new NoiseColumn(level.m_141937_(), out);
    }

    /**
     * This and the next three overrides are left empty, so the generator does no work at those
     * stages.
     */
    @Override
    public void m_213679_(WorldGenRegion level, long seed, RandomState randomState, BiomeManager biomeManager, StructureManager structureManager, ChunkAccess chunk, GenerationStep.Carving carving) {
    }

    @Override
    public void m_214194_(WorldGenRegion level, StructureManager structureManager, RandomState randomState, ChunkAccess chunk) {
    }

    @Override
    public void m_255037_(RegistryAccess registryAccess, ChunkGeneratorStructureState state, StructureManager structureManager, ChunkAccess chunk, StructureTemplateManager structureTemplateManager) {
    }

    @Override
    public void m_6929_(WorldGenRegion level) {
    }

    @Override
    public int m_6331_() {
        return HEIGHT;
    }

    @Override
    public int m_6337_() {
        return -63;
    }

    @Override
    public int m_142062_() {
        return 0;
    }

    /**
     * Adds a fixed label to the debug lines, regardless of position.
     */
    @Override
    public void m_213600_(List<String> lines, RandomState randomState, BlockPos pos) {
        lines.add("Eternity: Tamarata");
    }
}
