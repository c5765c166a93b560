// Stand-in for Minecraft 1.20.1 (the host): a plain Entity written from the mod's callers, not the real one.
// It keeps its level, position, old positions, rotation, motion, bounding box, tick count, tags, persistent
// data, synched data, passengers and vehicle, and removal state; a move stops at blocks' collision boxes (stepping up as high
// as its step height) and tells each block the body is then in (entityInside), and water and lava are found by the level's
// fluid states where the body is; a fall's distance grows while it falls and hurts on landing; 64 blocks below the world's
// bottom it is out of the world; sound does nothing.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.scores.Team;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.EntityEvent;

public abstract class Entity extends CapabilityProvider<Entity> {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        /** Whether the entity is gone for good (not just unloaded or moved). */
        public boolean m_146965_() { return destroy; }
    }

    public enum MovementEmission {
        NONE, SOUNDS, EVENTS, ALL
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    public final RandomSource f_19796_ = RandomSource.m_216327_();
    protected final SynchedEntityData f_19804_;
    private double x, y, z;
    public double f_19854_, f_19855_, f_19856_;
    public double f_19790_, f_19791_, f_19792_;
    private float yRot, xRot;
    public float f_19859_, f_19860_;
    private Vec3 deltaMovement = new Vec3(0, 0, 0);
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;
    public int f_19797_;
    public int f_19802_;
    public float f_19789_;
    public float f_19787_;
    public float f_19867_;
    public boolean f_19864_;
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean f_19812_;
    public boolean f_19794_;
    public boolean f_19811_;
    public boolean f_146808_;
    public boolean f_146809_;
    private boolean onGround;
    private boolean addedToWorld;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean invisible;
    private boolean glowing;
    private boolean customNameVisible;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private Pose pose = Pose.STANDING;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    private float maxUpStep;
    @Nullable private RemovalReason removalReason;
    @Nullable private Component customName;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    @Nullable private Collection<net.minecraft.world.entity.item.ItemEntity> capturedDrops;

    /**
     * Minecraft with Forge posts an EntityEvent.EntityConstructing while building an entity; this
     * stub posts none.
     */
    public Entity(EntityType<?> type, Level level) {
        super(Entity.class);
        this.type = type;
        this.level = level;
        this.dimensions = type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0, 0, 0);
        this.eyeHeight = this.m_6431_(Pose.STANDING, this.dimensions);
        this.gatherCapabilities();
    }

    protected abstract void m_8097_();

    protected abstract void m_7378_(CompoundTag tag);

    protected abstract void m_7380_(CompoundTag tag);

    public EntityType<?> m_6095_() { return type; }

    public Level m_9236_() { return level; }

    /** Puts the entity into another level (used when it changes dimension). */
    protected void setLevelInternal(Level level) { this.level = level; }

    @Nullable
    public MinecraftServer m_20194_() { return level.m_7654_(); }

    /**
     * A new DamageSources is built on every call here, where Minecraft hands out the level's one
     * shared instance.
     */
    public DamageSources m_269291_() { return new DamageSources(level.m_9598_()); }

    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }

    public UUID m_20148_() { return uuid; }

    public void m_20084_(UUID uuid) { this.uuid = uuid; }

    /**
     * This has an empty body here. Minecraft refreshes the size in this callback when the pose
     * data changes; in this stub m_20124_ does that directly.
     */
    public void m_7350_(EntityDataAccessor<?> key) {
    }

    // ---- position ----

    public Vec3 m_20182_() { return new Vec3(x, y, z); }

    public double m_20185_() { return x; }

    public double m_20186_() { return y; }

    public double m_20189_() { return z; }

    public double m_20188_() { return y + eyeHeight; }

    public double m_20208_(double scale) { return x + (2.0 * f_19796_.m_188500_() - 1.0) * dimensions.f_20377_ * scale; }

    public double m_20187_() { return y + dimensions.f_20378_ * f_19796_.m_188500_(); }

    public double m_20262_(double scale) { return z + (2.0 * f_19796_.m_188500_() - 1.0) * dimensions.f_20377_ * scale; }

    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }

    public ChunkPos m_146902_() { return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4); }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = makeBoundingBox();
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.f_19854_ = this.f_19790_ = x;
        this.f_19855_ = this.f_19791_ = y;
        this.f_19856_ = this.f_19792_ = z;
        m_146922_(yRot);
        m_146926_(xRot);
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
    }

    public void m_19890_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        m_146922_(yRot % 360.0F);
        m_146926_(Math.max(-90.0F, Math.min(90.0F, xRot)) % 360.0F);
        this.f_19859_ = m_146908_();
        this.f_19860_ = m_146909_();
    }

    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    public void m_6027_(double x, double y, double z) { m_6021_(x, y, z); }

    /** Teleports within the level, or into another one as changeDimension does. */
    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level == this.level) {
            m_7678_(x, y, z, yRot, xRot);
            return true;
        }
        Entity moved = changeDimension(level, null);
        if (moved == null) return false;
        moved.m_7678_(x, y, z, yRot, xRot);
        return true;
    }

    /** Non-players are copied into the destination and this one is removed, as in Minecraft. */
    @Nullable
    public Entity changeDimension(ServerLevel destination, @Nullable ITeleporter teleporter) {
        if (this.level == destination || m_213877_()) return null;
        if (MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, destination.m_46472_()))) return null;
        // The teleporter says where the copy arrives (with none, where this one is) and places it there.
        ITeleporter porter = teleporter != null ? teleporter : new ITeleporter() {};
        PortalInfo info = porter.getPortalInfo(this, destination, l -> new PortalInfo(m_20182_(), m_20184_(), yRot, xRot));
        if (info == null) return null;
        ServerLevel from = (ServerLevel) level;
        return porter.placeEntity(this, from, destination, info.f_77678_, spawnPortal -> {
            Entity copy = type.m_20615_(destination);
            if (copy == null) return null;
            copy.m_20258_(m_20240_(new CompoundTag()));
            copy.m_7678_(info.f_77676_.f_82479_, info.f_77676_.f_82480_, info.f_77676_.f_82481_, info.f_77678_, info.f_77679_);
            copy.m_20256_(info.f_77677_);
            // The vehicle and passengers stay attached to the removed entity here. Minecraft's
            // changeDimension first takes it off its vehicle and sends its passengers off.
            this.m_142467_(RemovalReason.CHANGED_DIMENSION);
            destination.m_7967_(copy);
            return copy;
        });
    }

    public boolean m_6040_() { return false; }

    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    public void m_6001_(double x, double y, double z) { m_20334_(x, y, z); }

    // ---- rotation ----

    public float m_146908_() { return yRot; }

    public float m_146909_() { return xRot; }

    public void m_146922_(float yRot) { this.yRot = yRot; }

    public void m_146926_(float xRot) { this.xRot = xRot; }

    public float m_6080_() { return 0.0F; }

    public Direction m_6350_() { return Direction.m_122364_(yRot); }

    public void m_5616_(float yHeadRot) {
    }

    public void m_5618_(float yBodyRot) {
    }

    public final Vec3 m_20154_() { return viewVector(xRot, yRot); }

    public Vec3 m_20252_(float partialTicks) {
        return viewVector(partialTicks == 1.0F ? xRot : Mth.m_14179_(partialTicks, f_19860_, xRot),
                partialTicks == 1.0F ? yRot : Mth.m_14179_(partialTicks, f_19859_, yRot));
    }

    private Vec3 viewVector(float xRot, float yRot) {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        float cosYaw = Mth.m_14089_(yaw);
        float sinYaw = Mth.m_14031_(yaw);
        float cosPitch = Mth.m_14089_(pitch);
        float sinPitch = Mth.m_14031_(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public final Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }

    public final Vec3 m_20299_(float partialTicks) {
        double ex = Mth.m_14139_(partialTicks, f_19854_, x);
        double ey = Mth.m_14139_(partialTicks, f_19855_, y) + eyeHeight;
        double ez = Mth.m_14139_(partialTicks, f_19856_, z);
        return new Vec3(ex, ey, ez);
    }

    public Vec3 m_20318_(float partialTicks) {
        return new Vec3(Mth.m_14139_(partialTicks, f_19854_, x), Mth.m_14139_(partialTicks, f_19855_, y), Mth.m_14139_(partialTicks, f_19856_, z));
    }

    public Vec3 m_20289_(float partialTicks) { return m_20252_(partialTicks); }

    // ---- motion ----

    public Vec3 m_20184_() { return deltaMovement; }

    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }

    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); }

    /**
     * Minecraft's push also sets the impulse flag f_19812_; this stub leaves it alone.
     */
    public void m_5997_(double x, double y, double z) {
        m_20334_(deltaMovement.f_82479_ + x, deltaMovement.f_82480_ + y, deltaMovement.f_82481_ + z);
    }

    // As the game moves an entity: without noPhysics the move stops at the collision boxes of the blocks in its way, axis
    // by axis (up or down first); a stopped fall puts it on the ground, and the motion along a stopped axis ends.
    public void m_6478_(MoverType type, Vec3 by) {
        if (f_19794_) {
            m_6034_(x + by.f_82479_, y + by.f_82480_, z + by.f_82481_);
            return;
        }
        // Only block collision shapes are gathered here. Minecraft also stops moves at solid
        // entities such as boats and at the world border.
        List<AABB> blocks = new ArrayList<>();
        AABB reach = bb.m_82363_(by.f_82479_, by.f_82480_, by.f_82481_).m_82363_(0, maxUpStep, 0);
        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(reach.f_82288_), Mth.m_14107_(reach.f_82289_), Mth.m_14107_(reach.f_82290_),
                Mth.m_14107_(reach.f_82291_), Mth.m_14107_(reach.f_82292_), Mth.m_14107_(reach.f_82293_)))
            for (AABB box : level.m_8055_(pos).m_60812_(level, pos).boxes()) blocks.add(box.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
        Vec3 moved = collide(blocks, bb, by);
        // Stopped across on the ground (or as it lands), it steps up as far as its step height if that takes it further.
        if (maxUpStep > 0 && (moved.f_82479_ != by.f_82479_ || moved.f_82481_ != by.f_82481_) && (onGround || moved.f_82480_ != by.f_82480_ && by.f_82480_ < 0)) {
            Vec3 step = collide(blocks, bb, new Vec3(by.f_82479_, maxUpStep, by.f_82481_));
            if (step.m_165925_() > moved.m_165925_())
                moved = step.m_82549_(collide(blocks, bb.m_82383_(step), new Vec3(0, by.f_82480_ - step.f_82480_, 0)));
        }
        double dx = moved.f_82479_, dy = moved.f_82480_, dz = moved.f_82481_;

        m_6034_(x + dx, y + dy, z + dz);
        this.f_19862_ = dx != by.f_82479_ || dz != by.f_82481_;
        this.f_19863_ = dy != by.f_82480_;
        this.onGround = f_19863_ && by.f_82480_ < 0;
        BlockPos below = BlockPos.m_274561_(x, y - 0.2, z);
        m_7840_(dy, onGround, level.m_8055_(below), below);
        Vec3 motion = deltaMovement;
        // A stopped fall zeroes the vertical motion directly here. Minecraft asks the landed-on
        // block's updateEntityAfterFallOn, so slime blocks and beds can bounce.
        if (dx != by.f_82479_ || dy != by.f_82480_ || dz != by.f_82481_)
            m_20334_(dx != by.f_82479_ ? 0 : motion.f_82479_, dy != by.f_82480_ ? 0 : motion.f_82480_, dz != by.f_82481_ ? 0 : motion.f_82481_);
        checkInsideBlocks();
    }

    // Each block the box is in (touching only its sides doesn't count) learns the entity is inside: its entityInside.
    private void checkInsideBlocks() {
        BlockPos from = BlockPos.m_274561_(bb.f_82288_ + 1.0E-7, bb.f_82289_ + 1.0E-7, bb.f_82290_ + 1.0E-7);
        BlockPos to = BlockPos.m_274561_(bb.f_82291_ - 1.0E-7, bb.f_82292_ - 1.0E-7, bb.f_82293_ - 1.0E-7);
        for (BlockPos pos : BlockPos.m_121976_(from.m_123341_(), from.m_123342_(), from.m_123343_(), to.m_123341_(), to.m_123342_(), to.m_123343_())) {
            BlockState state = level.m_8055_(pos);
            state.m_60734_().m_7892_(state, level, pos, this);
        }
    }

    // How far a box can go by the move before it meets the blocks' boxes: up or down first, then across (the longer way first).
    private static Vec3 collide(List<AABB> blocks, AABB box, Vec3 by) {
        double dy = clip(blocks, box, Direction.Axis.Y, by.f_82480_);
        box = box.m_82386_(0, dy, 0);
        boolean zFirst = Math.abs(by.f_82479_) < Math.abs(by.f_82481_);
        double dz = zFirst ? clip(blocks, box, Direction.Axis.Z, by.f_82481_) : 0;
        if (zFirst) box = box.m_82386_(0, 0, dz);
        double dx = clip(blocks, box, Direction.Axis.X, by.f_82479_);
        box = box.m_82386_(dx, 0, 0);
        if (!zFirst) dz = clip(blocks, box, Direction.Axis.Z, by.f_82481_);
        return new Vec3(dx, dy, dz);
    }

    // How far a box can go along one axis before it meets one of the blocks' boxes that lie across its way (overlapping it on
    // the other two axes).
    private static double clip(List<AABB> blocks, AABB box, Direction.Axis axis, double d) {
        for (AABB b : blocks) {
            if (d == 0) return 0;
            if (!across(b, box, axis)) continue;
            if (d > 0 && min(b, axis) >= max(box, axis) - 1.0E-7) d = Math.min(d, min(b, axis) - max(box, axis));
            if (d < 0 && max(b, axis) <= min(box, axis) + 1.0E-7) d = Math.max(d, max(b, axis) - min(box, axis));
        }
        return d;
    }

    private static boolean across(AABB b, AABB box, Direction.Axis axis) {
        for (Direction.Axis other : Direction.Axis.values())
            if (other != axis && (max(b, other) <= min(box, other) || min(b, other) >= max(box, other))) return false;
        return true;
    }

    private static double min(AABB b, Direction.Axis axis) {
        return switch (axis) { case X -> b.f_82288_; case Y -> b.f_82289_; case Z -> b.f_82290_; };
    }

    private static double max(AABB b, Direction.Axis axis) {
        return switch (axis) { case X -> b.f_82291_; case Y -> b.f_82292_; case Z -> b.f_82293_; };
    }

    public void m_5834_() { this.f_19864_ = true; }

    /** Drops the stack as an item entity where this entity stands and adds it to the level. */
    @Nullable
    public net.minecraft.world.entity.item.ItemEntity m_19983_(ItemStack stack) { return m_5552_(stack, 0.0F); }

    @Nullable
    public net.minecraft.world.entity.item.ItemEntity m_5552_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || level.f_46443_) return null;
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level, x, y + yOffset, z, stack);
        item.m_32060_();
        if (capturedDrops != null) capturedDrops.add(item);
        else level.m_7967_(item);
        return item;
    }

    /** Forge: while set, dropped items are gathered here instead of going into the level; gives back the one it replaces. */
    @Nullable
    public Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops(@Nullable Collection<net.minecraft.world.entity.item.ItemEntity> value) {
        Collection<net.minecraft.world.entity.item.ItemEntity> was = capturedDrops;
        this.capturedDrops = value;
        return was;
    }

    public boolean m_20096_() { return onGround; }

    public void m_6853_(boolean onGround) { this.onGround = onGround; }

    public boolean m_20068_() { return noGravity; }

    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    public void m_183634_() { this.f_19789_ = 0.0F; }

    /**
     * Minecraft's base version also passes the fall on to each passenger and skips types tagged as
     * fall-damage immune; here it only returns false.
     */
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }

    public boolean m_20069_() { return touching(FluidTags.f_13131_); }

    /** Updates the in-water state: whether the body touches water. */
    public boolean m_20073_() { return m_20069_(); }

    protected void m_20314_(double x, double y, double z) {
    }

    public boolean m_20071_() { return m_20069_(); }

    public boolean m_20077_() { return touching(FluidTags.f_13132_); }

    // Whether the eyes are in the fluid: the level's fluid state where they are.
    public boolean m_204029_(TagKey<Fluid> fluid) {
        // Any of the fluid in the block at eye height counts here. Minecraft compares the fluid's
        // surface height with a point slightly below the eyes, so a low surface under the eyes
        // does not count.
        return level.m_8055_(BlockPos.m_274561_(x, m_20188_(), z)).m_60819_().m_205070_(fluid);
    }

    // Whether a block the body is in holds the fluid, by the level's fluid state there.
    private boolean touching(TagKey<Fluid> fluid) {
        AABB box = bb.m_82406_(0.001);
        for (BlockPos pos : BlockPos.m_121976_(Mth.m_14107_(box.f_82288_), Mth.m_14107_(box.f_82289_), Mth.m_14107_(box.f_82290_),
                Mth.m_14107_(box.f_82291_), Mth.m_14107_(box.f_82292_), Mth.m_14107_(box.f_82293_)))
            if (level.m_8055_(pos).m_60819_().m_205070_(fluid)) return true;
        return false;
    }

    public boolean m_5830_() { return false; }

    public boolean m_6063_() { return true; }

    public boolean m_6051_() { return false; }

    public boolean m_142391_() { return true; }

    public boolean m_6128_() { return false; }

    public boolean m_6087_() { return false; }

    public float m_6143_() { return 0.0F; }

    public boolean m_6094_() { return false; }

    protected void m_7355_(BlockPos pos, BlockState state) {
    }

    // As the game's checkFallDamage: a fall's distance grows with each move down; on landing it causes the fall's damage (as
    // the block's fallOn does) and starts again, as it does in water.
    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (m_20069_()) m_183634_();
        else if (onGround) {
            // The fall is hurt directly here. Minecraft hands it to the landed-on block's fallOn,
            // so hay, slime and beds soften or cancel it.
            if (f_19789_ > 0.0F) m_142535_(f_19789_, 1.0F, m_269291_().fall());
            m_183634_();
        } else if (y < 0.0) this.f_19789_ -= (float) y;
    }

    protected MovementEmission m_142319_() { return MovementEmission.ALL; }

    // ---- size ----

    public AABB m_20191_() { return bb; }

    public AABB m_6921_() { return bb; }

    public boolean m_6783_(double distanceSqr) { return true; }

    private AABB makeBoundingBox() {
        double w = dimensions.f_20377_ / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + dimensions.f_20378_, z + w);
    }

    public float m_20205_() { return dimensions.f_20377_; }

    public float m_20206_() { return dimensions.f_20378_; }

    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); }

    // Forge's EntityEvent.Size may give another size and eye height.
    public void m_6210_() {
        EntityDimensions size = m_6972_(pose);
        EntityEvent.Size event = new EntityEvent.Size(this, pose, size, m_6431_(pose, size));
        MinecraftForge.EVENT_BUS.post(event);
        this.dimensions = event.getNewSize();
        this.eyeHeight = event.getNewEyeHeight();
        this.bb = makeBoundingBox();
    }

    protected float m_6431_(Pose pose, EntityDimensions dimensions) { return dimensions.f_20378_ * 0.85F; }

    public final float m_20192_() { return eyeHeight; }

    public Pose m_20089_() { return pose; }

    public void m_20124_(Pose pose) {
        if (this.pose == pose) return;
        this.pose = pose;
        m_6210_();
    }

    // ---- distance ----

    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }

    public double m_20280_(Entity other) { return m_20275_(other.x, other.y, other.z); }

    public double m_20275_(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double m_20238_(Vec3 at) { return m_20275_(at.f_82479_, at.f_82480_, at.f_82481_); }

    // ---- tags and persistent data ----

    public Set<String> m_19880_() { return tags; }

    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public boolean m_20137_(String tag) { return tags.remove(tag); }

    /** Forge's per-entity data that is saved with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /** Forge: the level calls these when it takes the entity in and when it lets it go. */
    public void onAddedToWorld() { this.addedToWorld = true; }

    public void onRemovedFromWorld() { this.addedToWorld = false; }

    public boolean isAddedToWorld() { return addedToWorld; }

    public Iterable<ItemStack> m_6167_() { return List.of(); }

    public Iterable<ItemStack> m_6168_() { return List.of(); }

    public Iterable<ItemStack> m_20158_() {
        List<ItemStack> all = new ArrayList<>();
        m_6167_().forEach(all::add);
        m_6168_().forEach(all::add);
        return all;
    }

    public boolean m_6109_() { return !level.f_46443_; }

    public float m_213856_() { return 0.0F; }

    public void m_274367_(float height) { this.maxUpStep = height; }

    // ---- passengers and vehicle ----

    public List<Entity> m_20197_() { return List.copyOf(passengers); }

    @Nullable
    public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); }

    @Nullable
    public Entity m_20202_() { return vehicle; }

    public boolean m_20159_() { return vehicle != null; }

    public boolean m_20160_() { return !passengers.isEmpty(); }

    public boolean m_20363_(Entity passenger) { return passengers.contains(passenger); }

    public boolean m_20367_(Entity passenger) {
        for (Entity e : passengers) {
            if (e == passenger || e.m_20367_(passenger)) return true;
        }
        return false;
    }

    public boolean m_7998_(Entity vehicle, boolean force) {
        // Minecraft also refuses a vehicle that rides this entity at any depth and checks canRide
        // unless forced. It also sets the pose back to standing when mounting; none of these
        // happen here.
        if (vehicle == this.vehicle || vehicle == this || !force && !vehicle.m_7310_(this)) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true))) return false;
        if (m_20159_()) m_8127_();
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        return true;
    }

    public void m_8127_() {
        if (vehicle != null) {
            if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, false))) return;
            Entity was = vehicle;
            this.vehicle = null;
            was.m_20351_(this);
        }
    }

    private void ejectPassengers() {
        for (Entity e : List.copyOf(passengers)) e.m_8127_();
    }

    protected boolean m_7310_(Entity passenger) { return passengers.isEmpty(); }

    @Nullable
    public LivingEntity m_6688_() { return null; }

    /**
     * Minecraft throws here when the passenger's vehicle is not this entity, and in m_20351_ when
     * it still is. This stub adds and removes without checking.
     */
    protected void m_20348_(Entity passenger) { passengers.add(passenger); }

    protected void m_20351_(Entity passenger) { passengers.remove(passenger); }

    protected void m_19956_(Entity passenger, MoveFunction move) {
        if (m_20363_(passenger)) {
            move.m_20372_(passenger, x, y + m_6048_() + passenger.m_6049_(), z);
        }
    }

    public double m_6048_() { return dimensions.f_20378_ * 0.75; }

    public double m_6049_() { return 0.0; }

    public boolean shouldRiderSit() { return true; }

    public boolean m_275843_() { return true; }

    /** A player starts or stops tracking this entity (the host's tracking calls these). */
    public void m_6457_(net.minecraft.server.level.ServerPlayer player) {
    }

    public void m_6452_(net.minecraft.server.level.ServerPlayer player) {
    }

    // ---- life ----

    public void m_8119_() {
        // Minecraft's tick is only the base tick: the level ticks each passenger through its
        // rideTick, which asks the vehicle to place it. This stub places the passengers after the
        // vehicle's tick and does not tick them.
        m_6075_();
        for (Entity passenger : passengers) m_19956_(passenger, Entity::m_6034_);
    }

    public void m_6075_() {
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
        this.f_19867_ = f_19787_;
        // Burning counts down here without hurting. Minecraft also damages a burning entity every
        // 20 ticks and takes fire off fire-immune types four ticks at a time.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (f_19802_ > 0) f_19802_--;
        if (y < level.m_141937_() - 64) onBelowWorld();
        this.f_19797_++;
    }

    /** Out of the world, below its bottom: the entity is gone. */
    protected void onBelowWorld() { m_146870_(); }

    public boolean m_6084_() { return !m_213877_(); }

    public boolean m_213877_() { return removalReason != null; }

    @Nullable
    public RemovalReason m_146911_() { return removalReason; }

    /** Marks the entity removed; its level drops removed entities from its list. */
    public void m_142687_(RemovalReason reason) { m_142467_(reason); }

    public final void m_142467_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        // Minecraft always sends the passengers off, and leaves the vehicle only for the killed
        // and discarded reasons. Here unloads also leave the vehicle, and a dimension change keeps
        // both.
        if (reason != RemovalReason.CHANGED_DIMENSION) {
            ejectPassengers();
            if (vehicle != null) m_8127_();
        }
    }

    /** Lets a moved player be live again in its new level. */
    protected void unsetRemovedInternal() { this.removalReason = null; }

    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }

    public void m_6074_() { m_142687_(RemovalReason.KILLED); }

    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        m_5834_();
        return false;
    }

    /**
     * Minecraft lets damage tagged bypasses_invulnerability and creative players through an
     * invulnerable entity, and refuses fire-tagged damage to fire-immune types. Here the
     * invulnerable flag refuses everything, and fire passes.
     */
    public boolean m_6673_(DamageSource source) { return m_213877_() || invulnerable; }

    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }

    public boolean m_5833_() { return false; }

    public boolean m_6072_() { return true; }

    /** The permission level of the entity as a command source (players get theirs from the server). */
    protected int m_8088_() { return 0; }

    public boolean m_20310_(int level) { return m_8088_() >= level; }

    /** The scoreboard team; the stand-in keeps no scoreboard, so none. */
    @Nullable
    public Team m_5647_() { return null; }

    public boolean m_7313_(Entity attacker) { return false; }

    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public boolean m_7307_(Entity other) { return false; }

    public void m_20254_(int seconds) {
        // Minecraft shortens the time for living entities by their fire protection; this stub
        // takes the full seconds times 20.
        int ticks = seconds * 20;
        if (remainingFireTicks < ticks) remainingFireTicks = ticks;
    }

    public void m_20095_() { this.remainingFireTicks = 0; }

    public boolean m_6060_() { return remainingFireTicks > 0 && !m_5825_(); }

    public boolean m_5825_() { return type.m_20672_(); }

    public int m_146888_() { return ticksFrozen; }

    public void m_146917_(int ticks) { this.ticksFrozen = ticks; }

    public int m_20146_() { return airSupply; }

    public void m_20301_(int air) { this.airSupply = air; }

    public int m_6062_() { return 300; }

    public boolean m_20145_() { return invisible; }

    public void m_6842_(boolean invisible) { this.invisible = invisible; }

    /**
     * Minecraft never hides an entity from a spectator and lets teammates see invisible allies
     * when the team allows it; here only the flag counts.
     */
    public boolean m_20177_(Player viewer) { return invisible; }

    public void m_146915_(boolean glowing) { this.glowing = glowing; }

    /** setCustomNameVisible */
    public void m_20340_(boolean visible) { this.customNameVisible = visible; }

    /** shouldShowName */
    public boolean m_6052_() { return customNameVisible && m_8077_(); }

    public boolean m_20142_() { return sprinting; }

    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }

    public boolean m_6144_() { return shiftKeyDown; }

    public void m_20260_(boolean down) { this.shiftKeyDown = down; }

    public boolean m_6047_() { return pose == Pose.CROUCHING; }

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
    }

    public SoundSource m_5720_() { return SoundSource.NEUTRAL; }

    public void m_213846_(Component message) {
    }

    // ---- names ----

    public Component m_7755_() {
        return customName != null ? customName : m_5677_();
    }

    protected Component m_5677_() { return type.m_20676_(); }

    /**
     * Minecraft adds the team's formatting, a hover event and the UUID as insertion to the display
     * name; this stub gives the plain name.
     */
    public Component m_5446_() { return m_7755_(); }

    @Nullable
    public Component m_7770_() { return customName; }

    public void m_6593_(@Nullable Component name) { this.customName = name; }

    public boolean m_8077_() { return customName != null; }

    // ---- saving ----

    public CompoundTag m_20240_(CompoundTag tag) {
        // These keys differ from Minecraft's. Minecraft writes Pos, Motion and Rotation as lists,
        // Fire and Air as shorts and CustomName as JSON text, and it also saves CustomNameVisible,
        // passengers and capabilities.
        tag.m_128347_("PosX", x);
        tag.m_128347_("PosY", y);
        tag.m_128347_("PosZ", z);
        tag.m_128347_("MotionX", deltaMovement.f_82479_);
        tag.m_128347_("MotionY", deltaMovement.f_82480_);
        tag.m_128347_("MotionZ", deltaMovement.f_82481_);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128405_("Air", airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (customName != null) tag.m_128359_("CustomName", customName.getString());
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowing) tag.m_128379_("Glowing", true);
        if (ticksFrozen > 0) tag.m_128405_("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String s : tags) list.add(StringTag.m_129297_(s));
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }

    public boolean m_20223_(CompoundTag tag) {
        if (removalReason != null && removalReason != RemovalReason.UNLOADED_TO_CHUNK || vehicle != null) return false;
        return m_20086_(tag);
    }

    public boolean m_20086_(CompoundTag tag) {
        ResourceLocation key = EntityType.m_20613_(type);
        if (key == null) return false;
        tag.m_128359_("id", key.toString());
        m_20240_(tag);
        return true;
    }

    public void m_20258_(CompoundTag tag) {
        double px = tag.m_128459_("PosX"), py = tag.m_128459_("PosY"), pz = tag.m_128459_("PosZ");
        m_20334_(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ"));
        float yaw = tag.m_128457_("Yaw"), pitch = tag.m_128457_("Pitch");
        m_7678_(px, py, pz, yaw, pitch);
        this.f_19789_ = tag.m_128457_("FallDistance");
        this.remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128441_("Air")) this.airSupply = tag.m_128451_("Air");
        this.onGround = tag.m_128471_("OnGround");
        this.invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) this.uuid = tag.m_128342_("UUID");
        if (tag.m_128441_("CustomName")) this.customName = Component.m_237113_(tag.m_128461_("CustomName"));
        this.noGravity = tag.m_128471_("NoGravity");
        this.glowing = tag.m_128471_("Glowing");
        this.ticksFrozen = tag.m_128451_("TicksFrozen");
        tags.clear();
        ListTag list = tag.m_128437_("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        if (tag.m_128441_("ForgeData")) persistentData = tag.m_128469_("ForgeData");
        m_7378_(tag);
    }

    /**
     * This gives a fixed null for every entity. In Minecraft each entity class must supply its own
     * spawn packet.
     */
    public Packet<ClientGamePacketListener> m_5654_() { return null; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }
}
