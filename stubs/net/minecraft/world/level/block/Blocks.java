// Stand-in for Minecraft 1.20.1 (the host): the vanilla blocks the mod names (Blocks), each registered under its vanilla id, and the dyed
// families (wool, carpet, stained glass and panes, terracotta, concrete and its powder in the 16 colours) that the mod looks up by a built
// name; air, water, lava, fire and the crops behave as such, the rest are plain full blocks, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;

/**
 * Registers each block in field order as its constant is set, then registers the dyed blocks that
 * lack a constant. Every block gets the bare properties, with none of the game's strength, sound,
 * light or tool settings.
 */
public class Blocks {
    public static final LiquidBlock f_49990_ = reg("water", new LiquidBlock(Fluids.f_76193_, BlockBehaviour.Properties.m_284310_().liquid()));
    public static final LiquidBlock f_49991_ = reg("lava", new LiquidBlock(Fluids.f_76195_, BlockBehaviour.Properties.m_284310_().liquid()));
    public static final Block f_49992_ = reg("sand", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49993_ = reg("red_sand", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_49994_ = reg("gravel", new Block(BlockBehaviour.Properties.m_284310_()));
    /**
     * A plain Block here, so oak logs have no axis, unlike the other logs and the game's oak log.
     */
    public static final Block f_49999_ = reg("oak_log", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RotatedPillarBlock f_50000_ = reg("spruce_log", new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RotatedPillarBlock f_50001_ = reg("birch_log", new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RotatedPillarBlock f_50003_ = reg("acacia_log", new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RotatedPillarBlock f_50004_ = reg("dark_oak_log", new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50016_ = reg("air", new Block(BlockBehaviour.Properties.m_284310_().air()));
    public static final Block f_50033_ = reg("cobweb", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50034_ = reg("grass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50035_ = reg("fern", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50036_ = reg("dead_bush", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50039_ = reg("piston", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50041_ = reg("white_wool", new Block(BlockBehaviour.Properties.m_284310_()));
    /**
     * Plain here, so oak leaves lack the properties that birch and dark oak leaves carry here as
     * LeavesBlock, as all leaves do in the game.
     */
    public static final Block f_50050_ = reg("oak_leaves", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final LeavesBlock f_50052_ = reg("birch_leaves", new LeavesBlock(BlockBehaviour.Properties.m_284310_()));
    public static final LeavesBlock f_50055_ = reg("dark_oak_leaves", new LeavesBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50058_ = reg("glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50062_ = reg("sandstone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50064_ = reg("cut_sandstone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50069_ = reg("stone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50074_ = reg("gold_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50075_ = reg("iron_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50077_ = reg("tnt", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50078_ = reg("bookshelf", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50079_ = reg("mossy_cobblestone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50080_ = reg("obsidian", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50081_ = reg("torch", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final WallTorchBlock f_50082_ = reg("wall_torch", new WallTorchBlock(BlockBehaviour.Properties.m_284310_()));
    /**
     * Fire gives no light here and has no spreading or burning out; it only lets entities through,
     * breaks at once and can be replaced.
     */
    public static final BaseFireBlock f_50083_ = reg("fire", new BaseFireBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().replaceable()));
    public static final ChestBlock f_50087_ = reg("chest", new ChestBlock(BlockBehaviour.Properties.m_284310_()));
    /**
     * Plain here, unlike the StairBlock stairs below, so oak stairs have no facing, half or shape.
     */
    public static final Block f_50086_ = reg("oak_stairs", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final CropBlock f_50092_ = reg("wheat", new CropBlock(plant()));
    public static final Block f_50093_ = reg("farmland", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final FurnaceBlock f_50094_ = reg("furnace", new FurnaceBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50106_ = reg("brown_wool", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50111_ = reg("dandelion", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50113_ = reg("blue_orchid", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50114_ = reg("allium", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50117_ = reg("orange_tulip", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50119_ = reg("pink_tulip", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50120_ = reg("oxeye_daisy", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final SnowLayerBlock f_50125_ = reg("snow", new SnowLayerBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50126_ = reg("ice", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50127_ = reg("snow_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50128_ = reg("cactus", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50129_ = reg("clay", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50130_ = reg("sugar_cane", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50132_ = reg("oak_fence", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50135_ = reg("soul_sand", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50141_ = reg("glowstone", new Block(BlockBehaviour.Properties.m_284310_()));
    /**
     * Oak and acacia doors are plain full blocks here; only the spruce door is a DoorBlock, as
     * every door is in the game.
     */
    public static final Block f_50154_ = reg("oak_door", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final LadderBlock f_50155_ = reg("ladder", new LadderBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50183_ = reg("iron_bars", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50185_ = reg("glass_pane", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50191_ = reg("vine", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final StairBlock f_50194_ = reg("stone_brick_stairs", new StairBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50195_ = reg("mycelium", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50196_ = reg("lily_pad", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50202_ = reg("magenta_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50210_ = reg("purple_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50214_ = reg("red_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50215_ = reg("black_stained_glass", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50222_ = reg("stone_bricks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50223_ = reg("mossy_stone_bricks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50224_ = reg("cracked_stone_bricks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50225_ = reg("chiseled_stone_bricks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final CropBlock f_50249_ = reg("carrots", new CropBlock(plant()));
    public static final CropBlock f_50250_ = reg("potatoes", new CropBlock(plant()));
    public static final Block f_50259_ = reg("end_stone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final StairBlock f_50263_ = reg("sandstone_stairs", new StairBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50267_ = reg("tripwire", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final StairBlock f_50269_ = reg("spruce_stairs", new StairBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50275_ = reg("mossy_cobblestone_wall", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50282_ = reg("chiseled_quartz_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50283_ = reg("quartz_pillar", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50301_ = reg("red_terracotta", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50310_ = reg("skeleton_skull", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50312_ = reg("wither_skeleton_skull", new Block(BlockBehaviour.Properties.m_284310_()));
    /**
     * The anvils are plain Blocks here, not AnvilBlock, so they have no facing.
     */
    public static final Block f_50322_ = reg("anvil", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50323_ = reg("chipped_anvil", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50324_ = reg("damaged_anvil", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50327_ = reg("heavy_weighted_pressure_plate", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50330_ = reg("redstone_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50333_ = reg("quartz_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50336_ = reg("white_carpet", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50348_ = reg("brown_carpet", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50352_ = reg("terracotta", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50354_ = reg("packed_ice", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50355_ = reg("sunflower", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50356_ = reg("lilac", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50357_ = reg("rose_bush", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50358_ = reg("peony", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final StairBlock f_50372_ = reg("acacia_stairs", new StairBlock(BlockBehaviour.Properties.m_284310_()));
    public static final StairBlock f_50373_ = reg("dark_oak_stairs", new StairBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50374_ = reg("slime_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50375_ = reg("barrier", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50378_ = reg("prismarine_bricks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50379_ = reg("dark_prismarine", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50386_ = reg("sea_lantern", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50394_ = reg("red_sandstone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50395_ = reg("chiseled_red_sandstone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50396_ = reg("cut_red_sandstone", new Block(BlockBehaviour.Properties.m_284310_()));
    /**
     * Oak and cobblestone slabs are plain full blocks here, where the game makes them SlabBlocks
     * like the two below.
     */
    public static final Block f_50398_ = reg("oak_slab", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final SlabBlock f_50405_ = reg("smooth_stone_slab", new SlabBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50409_ = reg("cobblestone_slab", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final SlabBlock f_50411_ = reg("stone_brick_slab", new SlabBlock(BlockBehaviour.Properties.m_284310_()));
    /**
     * A plain Block here, so grass blocks neither spread nor have the snowy property they have in
     * the game.
     */
    public static final Block f_50440_ = reg("grass_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final BeetrootBlock f_50444_ = reg("beetroots", new BeetrootBlock(plant()));
    public static final Block f_50449_ = reg("frosted_ice", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50450_ = reg("magma_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50451_ = reg("nether_wart_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final RotatedPillarBlock f_50453_ = reg("bone_block", new RotatedPillarBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50479_ = reg("spruce_fence", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50482_ = reg("acacia_fence", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50483_ = reg("dark_oak_fence", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final DoorBlock f_50484_ = reg("spruce_door", new DoorBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50487_ = reg("acacia_door", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50492_ = reg("purpur_block", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50493_ = reg("dirt", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50546_ = reg("coarse_dirt", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50568_ = reg("blue_ice", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50599_ = reg("podzol", new Block(BlockBehaviour.Properties.m_284310_()));
    /**
     * A plain full block here, with none of the game's bubble column behaviour that lifts or drags
     * entities.
     */
    public static final Block f_50628_ = reg("bubble_column", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final StairBlock f_50635_ = reg("stone_stairs", new StairBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50652_ = reg("cobblestone", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50705_ = reg("oak_planks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50741_ = reg("spruce_planks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50744_ = reg("acacia_planks", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_50747_ = reg("spruce_sapling", new Block(BlockBehaviour.Properties.m_284310_()));
    /**
     * Bedrock is not given the game's unbreakable strength here.
     */
    public static final Block f_50752_ = reg("bedrock", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final LayeredCauldronBlock f_152476_ = reg("water_cauldron", new LayeredCauldronBlock(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152481_ = reg("dirt_path", new Block(BlockBehaviour.Properties.m_284310_()));
    public static final Block f_152499_ = reg("powder_snow", new Block(BlockBehaviour.Properties.m_284310_()));

    // The 16 dye colours in vanilla's order, and the dyed families the mod builds names of ("<colour>_<kind>", world/gen/Dyed).
    private static final String[] COLOURS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
        "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
    private static final String[] DYED = {"wool", "carpet", "stained_glass", "stained_glass_pane", "terracotta", "concrete", "concrete_powder"};

    static {
        // The dyed blocks that have no constant above; the ones that do are already registered under the same id.
        for (String kind : DYED) {
            for (String colour : COLOURS) {
                String id = colour + "_" + kind;
                if (BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("minecraft", id)) != null) continue;
                // Only concrete powder gets its own class; carpets, stained glass and panes are
                // plain full blocks here, unlike the game's thin carpets and its stained glass and
                // pane classes.
                reg(id, kind.equals("concrete_powder") ? new ConcretePowderBlock(BlockBehaviour.Properties.m_284310_())
                        : new Block(BlockBehaviour.Properties.m_284310_()));
            }
        }
    }

    private Blocks() {}

    /**
     * The game's crops also have the crop sound and break when a piston pushes them; these
     * properties are not set for them here.
     */
    private static BlockBehaviour.Properties plant() { return BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_60977_(); }

    private static <T extends Block> T reg(String name, T block) { return Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation("minecraft", name), block); }
}
