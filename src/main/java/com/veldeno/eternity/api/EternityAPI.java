package com.veldeno.eternity.api;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.compat.galacticraft.SovereignMoon;
import com.veldeno.eternity.compat.galacticraft.TamarataPlanet;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.EternityDamage;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.item.RegulatorBeings;
import com.veldeno.eternity.lib.infinity.snap.SnapResult;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.util.abilitybar.EnumAbilityBarColor;
import com.veldeno.eternity.stones.SnapPowers;
import com.veldeno.eternity.stones.Stones;
import com.veldeno.eternity.stones.time.TimeStoneRates;
import com.veldeno.eternity.story.StoryData;
import com.veldeno.eternity.story.StoryDirector;
import com.veldeno.eternity.world.CosmicPowers;
import com.veldeno.eternity.world.Nexus;
import com.veldeno.eternity.world.OdinsVault;
import com.veldeno.eternity.world.StarChamber;
import com.veldeno.eternity.world.Teleport;
import com.veldeno.eternity.world.Terrain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Public entry point for addons: the Regulator and its beings, ability bars, the Stones,
 * terrain, teleports and dimensions, combat helpers and the Story.
 */
public final class EternityAPI {

    /** Public API version, {@code major.minor.patch}. */
    public static final String API_VERSION = "1.0.0";

    /**
     * Keyed by being id. A LinkedHashMap keeps registration order, which beings() hands out
     * unchanged. Writes go through the synchronized registerBeing; being() and beings() read the
     * map directly.
     */
    private static final Map<String, RegulatorBeing> BEINGS = new LinkedHashMap<>();

    static {
        // Runs once, when this class is first touched. The built-in beings therefore always come
        // first in beings(), and an addon that reuses a built-in id gets the duplicate exception.
        RegulatorBeings.registerBuiltIns(EternityAPI::registerBeing);
    }

    private EternityAPI() {
    }

    // =====================================================================
    //  The Regulator
    // =====================================================================

    /** Registers a being for the Regulator; throws on a duplicate id. */
    public static synchronized RegulatorBeing registerBeing(final RegulatorBeing being) {
        // Checked before the put, so the first registration of an id wins and is never replaced.
        if (BEINGS.containsKey(being.id)) {
            throw new IllegalArgumentException("A Regulator being called " + being.id + " is already registered");
        }
        BEINGS.put(being.id, being);
        return being;
    }

    /** The being registered under {@code id}, or null. */
    @Nullable
    public static RegulatorBeing being(final String id) {
        return BEINGS.get(id);
    }

    /** Every registered being, in registration order. */
    public static Collection<RegulatorBeing> beings() {
        // A read-only view, not a copy: beings registered later show up in a view taken earlier.
        return Collections.unmodifiableCollection(BEINGS.values());
    }

    /** The Astral Regulator item itself. */
    public static Item regulator() {
        return EternityItems.ASTRAL_REGULATOR.get();
    }

    /** True if the stack is an Astral Regulator. */
    public static boolean isRegulator(final ItemStack stack) {
        // Subclasses of ItemAstralRegulator count as Regulators too.
        return stack.m_41720_() instanceof ItemAstralRegulator;
    }

    /** The beings absorbed into this Regulator. */
    public static List<String> absorbed(final ItemStack regulator) {
        return ItemAstralRegulator.absorbed(regulator);
    }

    /** Absorbs a being into the Regulator. */
    public static void absorb(final ItemStack regulator, final String being) {
        ItemAstralRegulator.absorb(regulator, being);
    }

    /** A fresh Regulator with the given beings pre-stored. */
    public static ItemStack newRegulator(final String... beings) {
        // Ids are stored in argument order. With no arguments this is an empty Regulator.
        final ItemStack stack = new ItemStack(EternityItems.ASTRAL_REGULATOR.get());
        for (final String id : beings) {
            ItemAstralRegulator.store(stack, id);
        }
        return stack;
    }

    /** Whether the entity holds the given being. */
    public static boolean holds(@Nullable final Entity entity, final String being) {
        return ItemAstralRegulator.holds(entity, being);
    }

    /** Whether the entity holds a charged Regulator. */
    public static boolean holdsCharged(@Nullable final Entity entity) {
        return ItemAstralRegulator.holdsCharged(entity);
    }

    /** The Regulator's energy per tick. */
    public static int energyPerTick(final ItemStack regulator) {
        return ItemAstralRegulator.energyPerTick(regulator);
    }

    // =====================================================================
    //  Ability bars — tint a power's bar into your own colour
    // =====================================================================

    /** Recolours an ability's bar and returns the same ability for chaining. */
    public static <T extends Ability> T tint(final T ability, final EnumAbilityBarColor color) {
        // Changes the ability in place; the returned value is the same instance that was passed
        // in.
        ability.getDataManager().set(Ability.BAR_COLOR, color);
        return ability;
    }

    /** The bar colour of a Stone's Force. */
    public static EnumAbilityBarColor color(final EnumInfinityStone stone) {
        // Goes through Force.of, so any stone other than SPACE, MIND, REALITY, POWER or TIME gets
        // the orange SOUL_STONE bar.
        return Force.of(stone).color;
    }

    // =====================================================================
    //  The Stones and the Snap
    // =====================================================================

    /** True if the entity may use this Stone's power. */
    public static boolean wields(final LivingEntity entity, final EnumInfinityStone stone) {
        return Stones.wields(entity, stone) ;
    }

    /** Triggers the Snap for the entity. */
    public static boolean snap(final LivingEntity entity) {
        return SnapPowers.snap(entity);
    }

    /** The entity's current snap mode. */
    public static SnapResult snapMode(final LivingEntity entity) {
        return SnapPowers.mode(entity);
    }

    /** Crumbles the entity to dust. */
    public static void dust(final ServerLevel world, final Entity entity) {
        SnapPowers.crumble(world, entity);
    }

    // =====================================================================
    //  The Time Stone
    // =====================================================================

    /** The dimension's Time Stone rate. */
    public static float timeRate(final ResourceKey<Level> dimension) {
        return TimeStoneRates.getRate(dimension);
    }

    /** Sets a dimension's Time Stone rate on behalf of the actor. */
    public static void setTimeRate(final ServerPlayer actor, final ResourceKey<Level> dimension, final float rate) {
        TimeStoneRates.applyRate(actor, dimension, rate);
    }

    /** Resets a dimension's Time Stone rate on behalf of the actor. */
    public static void resetTimeRate(final ServerPlayer actor, final ResourceKey<Level> dimension) {
        TimeStoneRates.resetRate(actor, dimension);
    }

    // =====================================================================
    //  World terrain
    // =====================================================================

    /** Whether the shared terrain pass is enabled at all. */
    public static boolean mayDestroyBlocks() {
        // Only the terrain switch; the config flag is read separately by mayGrief().
        return Terrain.enabled();
    }

    /** Whether the config allows destroying blocks. */
    public static boolean mayGrief() {
        return EternityConfig.destroyBlocks;
    }

    /**
     * Erases one position if block destruction is enabled, returning what stood there, or null.
     */
    @Nullable
    public static BlockState erase(final Level world, final BlockPos pos) {
        // Gated on mayDestroyBlocks() alone, not on mayGrief(). A null result can mean the pass
        // was off, or be whatever Terrain.erase returned.
        return mayDestroyBlocks() ? Terrain.erase(world, pos) : null;
    }

    /** Carves a line of the given radius through the world, within a block budget. */
    public static void carve(final Level world, final Vec3 from, final Vec3 to, final double radius, final int budget) {
        // Unlike erase, this makes no mayDestroyBlocks() check first.
        Terrain.carveLine(world, from, to, radius, budget);
    }

    // =====================================================================
    //  Teleports and dimensions
    // =====================================================================

    /** Teleports a player; {@code safe} asks for a safe landing spot. */
    public static void teleport(final ServerPlayer player, final ResourceKey<Level> dimension,
            final double x, final double y, final double z, final boolean safe) {
        Teleport.player(player, dimension, x, y, z, safe);
    }

    /** The Nexus dimension. */
    public static ResourceKey<Level> nexusDimension() {
        return Nexus.DIMENSION;
    }

    /** The Odin's Vault dimension. */
    public static ResourceKey<Level> vaultDimension() {
        return OdinsVault.DIMENSION;
    }

    /** The Star Chamber dimension. */
    public static ResourceKey<Level> starChamberDimension() {
        return StarChamber.DIMENSION;
    }

    /** The Sovereign moon dimension. */
    public static ResourceKey<Level> sovereignDimension() {
        return SovereignMoon.DIMENSION;
    }

    /** The Tamarata planet dimension. */
    public static ResourceKey<Level> tamarataDimension() {
        return TamarataPlanet.DIMENSION;
    }

    // =====================================================================
    //  Combat
    // =====================================================================

    /** Where the caster looks, capped at {@code range}. */
    public static Vec3 aim(final LivingEntity caster, final double range) {
        return CosmicPowers.aim(caster, range);
    }

    /** The living entity in the caster's sight within range, or null. */
    @Nullable
    public static LivingEntity sighted(final LivingEntity caster, final double range) {
        return CosmicPowers.sighted(caster, range);
    }

    /** A damage source of the given type attributed to the wielder. */
    public static DamageSource cosmicDamage(final String type, final Entity wielder) {
        return EternityDamage.wielded(type, wielder);
    }

    /** Strikes the victim with the given share of the source's damage. */
    public static boolean strike(final LivingEntity victim, final DamageSource source, final float share) {
        return EntityDestroyerArmor.strike(victim, source, share);
    }

    /** Pushes an entity along the given velocity. */
    public static void shove(final Entity victim, final double x, final double y, final double z) {
        EntityDestroyerArmor.shove(victim, x, y, z);
    }

    /** Moves an entity to the given position and rotation. */
    public static void place(final Entity who, final double x, final double y, final double z,
            final float yaw, final float pitch) {
        EntityDestroyerArmor.place(who, x, y, z, yaw, pitch);
    }

    /** The Destroyer Armor carrier for the entity, or null. */
    @Nullable
    public static LivingEntity pilotedArmor(@Nullable final Entity entity) {
        return EntityDestroyerArmor.carrier(entity);
    }

    /** Whether the entity is sheltered by Destroyer Armor. */
    public static boolean sheltered(@Nullable final Entity entity) {
        return EntityDestroyerArmor.sheltered(entity);
    }

    // =====================================================================
    //  The Story
    // =====================================================================

    /** Whether the Story runs at all. */
    public static boolean storyEnabled() {
        return StoryDirector.enabled();
    }

    /** Whether the player has already seen the beat. */
    public static boolean hasSeen(final UUID player, final String beat) {
        final StoryData data = data();
        // With no story data, every beat reads as unseen.
        return data != null && data.player(player).seen(beat);
    }

    /** Records a beat as seen by a player. True when it was new. */
    public static boolean see(final UUID player, final String beat) {
        final StoryData data = data();
        // add is true only for a beat not yet in the set. The call below therefore runs only when
        // the set actually changed; a repeated beat leaves the data untouched.
        if (data != null && data.player(player).beats.add(beat)) {
            data.m_77762_();
            return true;
        }
        return false;
    }

    /** Whether the world as a whole has seen the beat. */
    public static boolean worldHasSeen(final String beat) {
        final StoryData data = data();
        return data != null && data.seen(beat);
    }

    /** Records a beat as seen by the world. True when it was new. */
    public static boolean worldSee(final String beat) {
        final StoryData data = data();
        // Recording and change-tracking are left to StoryData.see; without data nothing is
        // recorded and the result is false.
        return data != null && data.see(beat);
    }

    /** Whether two players are the same player or stand in the same fellowship. */
    public static boolean fellows(final UUID a, final UUID b) {
        final StoryData data = data();
        // && binds tighter than ||. A player is always their own fellow, even when no story data
        // exists.
        return a.equals(b) || data != null && data.fellows(a, b);
    }

    /** The player and their fellowship — a lone player is a fellowship of one. */
    public static List<UUID> fellowship(final UUID player) {
        final StoryData data = data();
        if (data == null) {
            // The fallback is a new mutable list holding only the player.
            final List<UUID> alone = new ArrayList<>();
            alone.add(player);
            return alone;
        }
        return data.fellows(player);
    }

    /** The player's devotion, or 0 without story data. */
    public static int devotion(final UUID player) {
        final StoryData data = data();
        return data == null ? 0 : data.player(player).devotion;
    }

    /** Shouts a line from the entity to those within range. */
    public static boolean shout(final Entity at, final byte speaker, final String text, final double range) {
        // The entity's own m_19879_ value is passed along with it to StoryDirector.shout.
        return StoryDirector.shout(at, speaker, at.m_19879_(), text, range);
    }

    /**
     * Null when no server is running or when m_129783_ returns null. Every Story method here
     * checks this and falls back to false, 0 or a lone player.
     */
    @Nullable
    private static StoryData data() {
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || server.m_129783_() == null ? null : StoryData.get();
    }
}
