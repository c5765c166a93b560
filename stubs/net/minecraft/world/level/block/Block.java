// Stand-in for Minecraft 1.20.1 (the host): a block type with its states and overridable behaviour (Block), plain defaults, written from the mod's callers.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Builds each block's states and default state and supplies default behaviour; where a method here
 * does less than the game's Block, its comment says so.
 */
public class Block extends BlockBehaviour implements ItemLike {
    // Every block state gets a number when it is made (Block.getId / stateById).
    public static final IdMapper<BlockState> f_49791_ = new IdMapper<>();
    // The item of each block (the host's block items put themselves here).
    public static final Map<Block, Item> ITEM_BY_BLOCK = new HashMap<>();
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.create((block, values) -> {
            BlockState s = new BlockState(block, values);
            // Each state is numbered as its block is built, registered or not, while the game
            // numbers states only after Blocks has registered every block.
            f_49791_.add(s);
            return s;
        });
        m_49959_(f_49792_.m_61090_());
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}
    protected final void m_49959_(BlockState state) { this.defaultState = state; }
    public final BlockState m_49966_() { return defaultState; }
    public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; }

    public static VoxelShape m_49796_(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Shapes.m_83048_(x0 / 16, y0 / 16, z0 / 16, x1 / 16, y1 / 16, z1 / 16);
    }
    public static int m_49956_(@Nullable BlockState state) {
        if (state == null) return 0;
        int id = f_49791_.m_7447_(state);
        return id == -1 ? 0 : id;
    }
    public static BlockState m_49803_(int id) {
        BlockState s = f_49791_.m_7942_(id);
        return s == null ? Blocks.f_50016_.m_49966_() : s;
    }
    // dropResources: the block's drops fall where it stood, as a player's break drops them (with no block entity).
    public static void m_49950_(BlockState state, Level level, BlockPos pos) { dropResources(state, level, pos, null); }
    // The game's dropResources given the block entity (as the level's destroyBlock and playerDestroy give it): what the
    // block's m_49635_ gives falls where it stood.
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity be) {
        for (ItemStack drop : state.m_60734_().m_49635_(state, new LootParams.Builder().m_287289_(LootContextParams.f_81462_, be))) {
            // Unlike the game, which spawns drops only on the server and at a random point inside
            // the block, this spawns them at the exact centre on either side.
            ItemEntity item = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, drop);
            item.m_32060_();
            level.m_7967_(item);
        }
    }

    /**
     * Gives null for a block that has no item here, where the game gives air.
     */
    @Override public Item m_5456_() { return ITEM_BY_BLOCK.get(this); }

    public String idString() {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }
    @Override public String toString() { return "Block{" + idString() + "}"; }

    // Overridable behaviour, with the defaults of an ordinary full block (air and liquids have no outline to aim at).
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return f_60439_.isAir || f_60439_.liquid ? Shapes.m_83040_() : Shapes.m_83144_();
    }
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return f_60439_.hasCollision ? m_5940_(state, level, pos, ctx) : Shapes.m_83040_();
    }
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return !f_60439_.canOcclude; }
    public boolean m_6104_(BlockState state, BlockState neighbour, Direction side) { return false; }
    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) { return f_60439_.canOcclude ? 15 : 0; }
    public boolean m_7923_(BlockState state) { return false; }
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    public BlockState m_5573_(BlockPlaceContext context) { return m_49966_(); }
    public BlockState m_7417_(BlockState state, Direction facing, BlockState facingState, LevelAccessor level, BlockPos pos, BlockPos facingPos) { return state; }
    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {}
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {}
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) level.m_46747_(pos);
    }
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {}
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {}
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {}
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    public boolean m_6724_(BlockState state) { return f_60439_.isRandomlyTicking; }
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) { return !f_60439_.hasCollision; }
    // getDestroyProgress: what a tick of breaking does, by the held tool's speed (a thirtieth of it over the destroy time, a
    // hundredth if the block wants a tool the player lacks); an unbreakable block (-1) none.
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Unlike the game, only the held item's own speed counts, with no enchantment, effect,
        // underwater or airborne change, and zero hardness gives 1 rather than an unbounded rate.
        float hardness = state.m_60800_(level, pos);
        ItemStack tool = player.m_21205_();
        return hardness < 0 ? 0 : hardness == 0 ? 1 : tool.m_41720_().m_8102_(tool, state) / hardness / (canHarvestBlock(state, level, pos, player) ? 30 : 100);
    }
    /**
     * Always empty here, where the game reads the block's loot table, so a block drops nothing
     * unless a subclass overrides this.
     */
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) { return List.of(); }
    // playerDestroy: the block's drops (m_49635_, given its block entity) fall where it stood.
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity be, ItemStack tool) {
        // Only drops here; the game also awards the mined stat and adds food exhaustion.
        dropResources(state, level, pos, be);
    }
    public ItemStack m_7397_(BlockGetter level, BlockPos pos, BlockState state) { return new ItemStack(this); }
    public void m_5871_(ItemStack stack, @Nullable BlockGetter level, List<Component> tooltip, TooltipFlag flag) {}
    public FluidState m_5888_(BlockState state) { return Fluids.f_76191_.m_76145_(); }

    // Forge's additions to blocks.
    public ItemStack getCloneItemStack(BlockState state, HitResult target, BlockGetter level, BlockPos pos, Player player) { return m_7397_(level, pos, state); }
    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
        return !f_60439_.requiresCorrectToolForDrops || player.m_21205_().m_41720_().m_8096_(state);
    }
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) { return true; }
    public boolean canDropFromExplosion(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) { return true; }
    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) { level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        m_5707_(level, pos, state, player);
        // The fluid argument is ignored, so a waterlogged block leaves air, where Forge sets the
        // fluid's own block in its place.
        return level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) { return f_60439_.soundType; }
}
