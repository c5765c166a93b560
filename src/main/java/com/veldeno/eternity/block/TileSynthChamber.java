package com.veldeno.eternity.block;

import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.entity.SynthEnergy;
import com.veldeno.eternity.entity.SynthLink;
import com.veldeno.eternity.entity.SynthPlayer;
import com.veldeno.eternity.soul.client.ClientSouls;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TileSynthChamber extends BlockEntity {

    /**
     * 1200 ticks is one minute at 20 ticks per second; the charge formula regains a full max
     * health over this span.
     */
    public static final int MEND_TICKS = 1200;
    public static final double FLOOR = 0.3125;

    private static final long CHARGE = 1500L;
    /**
     * Health restored each tick to a synth player standing inside, about 2.4 per second.
     */
    private static final float MEND = 0.12F;
    // All loaded chambers, for nearestFree. Weakly held so chambers that are never
    // removed explicitly do not leak.
    private static final Set<TileSynthChamber> LOADED =
            Collections.newSetFromMap(new WeakHashMap<>());

    // The stored synth body's saved tag; empty when the chamber is vacant.
    private CompoundTag sleeper = new CompoundTag();
    // The body's max health at the moment it was filed, for charge computation.
    private float maxHealth = 1.0F;
    // Game time at which the body was stored.
    private long since;
    // Game time until which the doors stay open.
    private long openUntil;

    /** Clientside eased door openness 0 closed .. 1 open — read by the renderer. */
    public float door;
    public float doorO;
    /** Clientside eased interior light, read by the renderer. */
    public float lit;
    public float litO;
    /** A disguised player is standing inside. */
    public boolean guest;
    // Memoized rest-pose avatar drawn inside the vessel; rebuilt when the sleeper tag changes.
    @Nullable private EntitySynthezoid picture;
    @Nullable private CompoundTag pictured;

    public TileSynthChamber(BlockPos pos, BlockState state) {
        super(EternityBlocks.TILE_SYNTH_CHAMBER.get(), pos, state);
    }

    /** The facing direction of this chamber's block state (north when the state has none). */
    public Direction facing() {
        return m_58900_().m_61138_(BlockSynthChamber.f_54117_)
                ? m_58900_().m_61143_(BlockSynthChamber.f_54117_) : Direction.NORTH;
    }

    /** Unit vector the chamber faces. */
    public Vec3 front() {
        return Vec3.m_82528_(facing().m_122436_());
    }

    /** Where an occupant's feet go (FLOOR above the block floor). */
    public Vec3 inside() {
        return Vec3.m_82539_(f_58858_).m_82520_(0.0, FLOOR, 0.0);
    }

    /** A point 2.3 blocks in front of the chamber. */
    public Vec3 doorstep() {
        return Vec3.m_82539_(f_58858_).m_82549_(front().m_82490_(2.3));
    }

    /** The space inside the tube, from the floor up. */
    public AABB tube() {
        // About 1.9 blocks square, reaching 0.45 past the block on each side, from FLOOR up to
        // 2.7.
        return new AABB(
                f_58858_.m_123341_() - 0.45, f_58858_.m_123342_() + FLOOR,
                f_58858_.m_123343_() - 0.45, f_58858_.m_123341_() + 1.45,
                f_58858_.m_123342_() + 2.7, f_58858_.m_123343_() + 1.45);
    }

    public boolean occupied() {
        return !sleeper.m_128456_();
    }

    /** Empty and not removed. */
    public boolean free() {
        return sleeper.m_128456_() && !m_58901_();
    }

    @Nullable
    public UUID sleeperId() {
        return sleeper.m_128403_("UUID") ? sleeper.m_128342_("UUID") : null;
    }

    @Nullable
    public UUID sleeperOwner() {
        return sleeper.m_128403_("Owner") ? sleeper.m_128342_("Owner") : null;
    }

    /** Charge fill 0..1 of the stored body; 0 when empty. */
    public float charge() {
        // A chamber not yet in a level has no clock, so it reports no charge.
        if (sleeper.m_128456_() || f_58857_ == null) return 0.0F;
        return charge(sleeper.m_128457_("Health"), maxHealth, since, f_58857_.m_46467_());
    }

    /** The charge formula over raw values: full health is regained over MEND_TICKS. */
    public static float charge(float health, float max, long since, long now) {
        // A non-positive max would divide by zero, so it counts as full. Elapsed is clamped so a
        // clock behind `since` never drains charge. For example, health 5 of 20 after 300 ticks
        // gives (5 + 300 * 20 / 1200) / 20 = 0.5.
        if (max <= 0.0F) return 1.0F;
        long elapsed = Math.max(0L, now - since);
        return Mth.m_14036_(
                (health + elapsed * max / (float) MEND_TICKS) / max, 0.0F, 1.0F);
    }

    /** Opens the doors for 30 ticks; requests that extend the deadline by 10 ticks or less are ignored. */
    public void openDoor() {
        // Door state is decided on the server only, and sync() carries it to clients.
        if (f_58857_ == null || f_58857_.f_46443_) return;
        long until = f_58857_.m_46467_() + 30L;
        // Only gains over 10 ticks count. At t=100 openUntil is 130; a call at t=105 (until 135)
        // is ignored, while one at t=111 (until 141) extends the opening and resyncs.
        if (until - openUntil > 10L) {
            // Sounds only when the doors were closed; extending an open door stays silent.
            if (f_58857_.m_46467_() >= openUntil) {
                sound(SoundEvents.f_12312_, 0.6F, 1.6F);
                sound(SoundEvents.f_11739_, 0.6F, 1.8F);
            }
            openUntil = until;
            sync();
        }
    }

    /**
     * Files the synthezoid body into this chamber. Returns false when the chamber is not free,
     * not on the server, or the body could not be saved.
     */
    public boolean take(EntitySynthezoid synth) {
        if (!free() || !(f_58857_ instanceof ServerLevel)) return false;
        synth.markDocking();
        CompoundTag tag = new CompoundTag();
        // Save failure leaves the chamber untouched and the body in the world.
        if (!synth.m_20223_(tag)) return false;
        sleeper = tag;
        maxHealth = synth.m_21233_();
        since = f_58857_.m_46467_();
        // The doors stay open 12 ticks after filing.
        openUntil = since + 12L;
        // The body is removed only after its tag is held, so it exists in exactly one place.
        synth.m_146870_();
        sound(SoundEvents.f_11738_, 1.0F, 1.3F);
        sound(SoundEvents.f_12311_, 0.7F, 1.4F);
        m_6596_();
        sync();
        return true;
    }

    /**
     * Releases the sleeper. Near (or without a player) the body climbs out of the tube; when
     * {@code to} is in this level and far away, it spawns near that player and comes to them.
     * Returns null when the saved entity fails to load or cannot be added to the world.
     */
    @Nullable
    public EntitySynthezoid release(@Nullable ServerPlayer to) {
        // Only a server level can spawn the body.
        if (sleeper.m_128456_() || !(f_58857_ instanceof ServerLevel server)) return null;
        CompoundTag was = sleeper;
        // The slot is cleared first; only a failed add below puts the tag back.
        sleeper = new CompoundTag();
        m_6596_();
        long now = server.m_46467_();
        Optional<Entity> made = EntityType.m_20642_(was, server);
        if (made.isEmpty() || !(made.get() instanceof EntitySynthezoid synth)) {
            sync();
            return null;
        }
        // Charge is read from the stored health before it is overwritten.
        float rested = charge(was.m_128457_("Health"), maxHealth, since, now);
        // More than 96 blocks away: the body is sent to the player instead of climbing out.
        boolean far = to != null && to.m_9236_() == server
                && to.m_20238_(inside()) > 9216.0;
        float yaw = facing().m_122435_();
        if (far) {
            // Spawn 40 blocks from the player towards the chamber, 14 blocks up.
            Vec3 from = inside().m_82546_(to.m_20182_());
            Vec3 dirn = new Vec3(
                    from.f_82479_, 0.0, from.f_82481_).m_82541_();
            Vec3 at = to.m_20182_().m_82549_(dirn.m_82490_(40.0)).m_82520_(0.0, 14.0, 0.0);
            synth.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
            // Move up until the body no longer collides with blocks.
            for (int i = 0; i < 40 && !server.m_45786_(synth); i++) {
                synth.m_6034_(synth.m_20185_(), synth.m_20186_() + 1.0, synth.m_20189_());
            }
        } else {
            Vec3 at = inside();
            synth.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        }
        synth.m_5616_(yaw);
        synth.m_5618_(yaw);
        synth.m_20256_(Vec3.f_82478_);
        // Health is the rested fraction of the loaded body's max, and never below 1. For example,
        // 0.5 of 20 gives 10.
        synth.m_21153_(Math.max(1.0F, rested * synth.m_21233_()));
        // Fully charged only after a complete mend period in storage.
        synth.chargedUp(now - since >= MEND_TICKS);
        if (!server.m_7967_(synth)) {
            // Spawn failed: keep the body stored.
            sleeper = was;
            sync();
            return null;
        }
        // Only the near case climbs out towards the doorstep. `to != null` tells it whether a
        // player called it.
        if (far) synth.comeNow();
        else synth.wakeInChamber(doorstep(), to != null);
        SynthLink.remember(synth);
        openUntil = now + 60L;
        sound(SoundEvents.f_11736_, 1.2F, 1.5F);
        sound(SoundEvents.f_12312_, 0.7F, 1.4F);
        server.m_8767_(ParticleTypes.f_123796_,
                inside().f_82479_, inside().f_82480_ + 0.2, inside().f_82481_,
                24, 0.3, 0.1, 0.3, 0.03);
        sync();
        return synth;
    }

    public void tick() {
        if (f_58857_ == null) return;
        if (f_58857_.f_46443_) {
            clientTick();
            return;
        }
        // Re-added every server tick, so chambers loaded from disk join the set. The set ignores
        // duplicates, and client chambers never enter it.
        LOADED.add(this);
        if (sleeper.m_128456_()) {
            // Empty: players in a synth body standing inside charge and heal.
            for (ServerPlayer player : f_58857_.m_45976_(ServerPlayer.class, tube())) {
                if (!SynthPlayer.inSynth(player)) continue;
                float full = SynthEnergy.charge(player, CHARGE);
                if (player.m_21223_() < player.m_21233_()) player.m_5634_(MEND);
                // The readout shows the lower of energy fill and health fraction, so 100% needs
                // both full.
                if (f_58857_.m_46467_() % 20L == 0L) {
                    int pct = Math.round(Math.min(full, player.m_21223_() / player.m_21233_()) * 100F);
                    // Progress is shown in the action bar once a second.
                    player.m_5661_(Component.m_237113_(
                            pct >= 100 ? "Fully charged" : "Charging: " + pct + "%")
                            .m_130940_(pct >= 100 ? ChatFormatting.AQUA
                                    : ChatFormatting.GRAY), true);
                    // The charging hum: plays while charging, silent once full.
                    if (pct < 100) sound(SoundEvents.f_11737_, 0.5F, 1.6F);
                }
            }
        } else if (f_58857_.m_46467_() % 80L == 0L) {
            // Status hum while occupied: lower pitch while charging, higher at full charge.
            sound(SoundEvents.f_11737_, 0.35F,
                    charge() >= 1.0F ? 1.2F : 0.8F);
        }
    }

    private void clientTick() {
        doorO = door;
        litO = lit;
        boolean occ = occupied();
        float want = f_58857_.m_46467_() < openUntil ? 1.0F : 0.0F;
        // The door moves at most 0.07 per tick, so a full swing takes about 15 ticks.
        door += Mth.m_14036_(want - door, -0.07F, 0.07F);
        // Any disguised player inside the tube counts as a guest.
        guest = false;
        for (Player player :
                f_58857_.m_45976_(Player.class, tube())) {
            if (ClientSouls.disguise(player) != null) guest = true;
        }
        // Interior light: full while occupied or with a guest, dimmed otherwise.
        float bright = occ || guest ? 1.0F : 0.35F;
        // The light closes 5% of the remaining gap each tick.
        lit += (bright - lit) * 0.05F;
    }

    /**
     * A rest-pose twin of the stored body for the renderer to draw inside the glass —
     * rebuilt only when the stored tag changes. Null when empty.
     */
    @Nullable
    public EntitySynthezoid picture() {
        if (sleeper.m_128456_() || f_58857_ == null) {
            picture = null;
            pictured = null;
            return null;
        }
        // This is a reference comparison: load and release replace the tag object, which triggers
        // a rebuild. Changes made inside the same tag would not.
        if (pictured != sleeper) {
            pictured = sleeper;
            picture = EntityType.m_20642_(sleeper, f_58857_)
                    .filter(e -> e instanceof EntitySynthezoid)
                    .map(e -> (EntitySynthezoid) e).orElse(null);
            if (picture != null) picture.asSleeping();
        }
        return picture;
    }

    /** The nearest free chamber in {@code level} within {@code reach} of {@code near}, or null. */
    @Nullable
    public static TileSynthChamber nearestFree(Level level, Vec3 near, double reach) {
        TileSynthChamber best = null;
        // Squared distances are compared; a chamber exactly at `reach` is not chosen.
        double bestD = reach * reach;
        for (TileSynthChamber chamber : LOADED) {
            // Removed chambers, chambers in other levels and occupied ones are skipped.
            if (chamber.m_58901_() || chamber.f_58857_ != level || !chamber.free()) continue;
            double d = chamber.inside().m_82557_(near);
            if (d < bestD) {
                bestD = d;
                best = chamber;
            }
        }
        return best;
    }

    private void sound(SoundEvent sound, float volume, float pitch) {
        if (f_58857_ != null) {
            Vec3 c = inside();
            // Sounds are played one block above the occupant's feet, near the middle of the tube.
            f_58857_.m_6263_(null, c.f_82479_, c.f_82480_ + 1.0, c.f_82481_, sound,
                    SoundSource.BLOCKS, volume, pitch);
        }
    }

    private void sync() {
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3); // notify neighbours and clients
        }
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        LOADED.remove(this);
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        LOADED.remove(this);
    }

    @Override
    protected void m_183515_(CompoundTag nbt) {
        super.m_183515_(nbt);
        // Body fields are written only while occupied. A vacant chamber loads back as an empty tag
        // with Max 1.0 and Since 0.
        if (!sleeper.m_128456_()) {
            nbt.m_128365_("Sleeper", sleeper);
            nbt.m_128350_("Max", maxHealth);
            nbt.m_128356_("Since", since);
        }
        nbt.m_128356_("OpenUntil", openUntil);
    }

    @Override
    public void m_142466_(CompoundTag nbt) {
        super.m_142466_(nbt);
        sleeper = nbt.m_128469_("Sleeper");
        // The 1.0 default matches the field's initial value.
        maxHealth = nbt.m_128441_("Max") ? nbt.m_128457_("Max") : 1.0F;
        since = nbt.m_128454_("Since");
        openUntil = nbt.m_128454_("OpenUntil");
    }

    // Chunk-sync path: the full tag, including the stored body, goes to the client for the renderer.
    @Override
    public CompoundTag m_5995_() {
        // This is the full saved tag, so OpenUntil and the body reach the client for door easing
        // and picture().
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /** Expanded beyond the block so the tall model is not culled. */
    @Override
    public AABB getRenderBoundingBox() {
        // The box grows from the block 2 up, then 2 on every side.
        return new AABB(f_58858_).m_82363_(0.0, 2.0, 0.0).m_82400_(2.0);
    }

}
