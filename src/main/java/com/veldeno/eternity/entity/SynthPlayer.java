/*
 * Keeps a player's Synthezoid body state in the soul's look tag and turns it into gameplay: body
 * changes grant or strip the superpower and a knockback modifier, inventory actions edit the name,
 * projection and look flags, and each tick drives energy, density, the solar look and the brow
 * beam. The beam lives in the static FIRING map keyed by player UUID: fire() creates the entry,
 * release() clears its held flag, tick() advances and removes it. Most changes mark SoulData for
 * saving, call Souls.sync and then send the player a MsgSynthSelf through sync(). Visuals go out
 * as MsgTribunalFx packets to players within 128 blocks, and sounds play at the player.
 */
package com.veldeno.eternity.entity;

import com.veldeno.eternity.item.ItemSolarGem;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgSynthSelf;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.soul.Bodies;
import com.veldeno.eternity.soul.SoulData;
import com.veldeno.eternity.soul.Souls;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.ModList;
import net.threetag.palladium.power.SuperpowerUtil;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/**
 * The Synthezoid power on a player whose soul wears a Synthezoid body: a Palladium superpower,
 * a knockback modifier, a per-tick update with the brow beam, and sync packets for the HUD.
 */
public final class SynthPlayer {
    /**
     * Only static members; never instantiated.
     */
    private SynthPlayer() {}

    /** Palladium superpower granted while in a Synthezoid body. */
    public static final ResourceLocation POWER =
            new ResourceLocation("eternity", "synthezoid");

    /**
     * Four fixed numbers exposed for other code; nothing in this class reads them.
     */
    public static final double[] STATS = {120.0, 20.0, 12.0, 9.0};

    /** Look tag keys of the Synthezoid body. */
    public static final String NAME = "SynthName";
    public static final String PROJECT_AS = "ProjectAs";
    public static final String HIDE_ARMOR = "HideArmor";
    public static final String HIDE_PROJECTION_ARMOR = "HideProjectionArmor";
    public static final String CLASSIC_LOOK = "ClassicLook";
    /** Set while the solar gem is worn. */
    private static final String SOLAR_WORN = "SolarWorn";
    /**
     * Cap applied to a new name in act() case 0: a 30-character name keeps its first 24
     * characters.
     */
    public static final int NAME_LENGTH = 24;

    /**
     * Fixed modifier id, so powers() can remove the old modifier by id before adding it again and
     * repeated calls never stack it.
     */
    private static final UUID KNOCKBACK = UUID.fromString("0b5e1a8e-3c21-4f7a-9a61-5f2d8c1e7a11");

    /** Charge ticks before the beam starts. */
    private static final int CHARGE = 8;
    /** Minimum beam ticks before a release stops it. */
    private static final int MIN_FIRE = 6;
    /**
     * Shortest beam, in ticks, that ends in the Power Stone burst.
     */
    private static final int POWER_BURST_AFTER = 12;

    /** uuid -> {ticks firing (negative while charging), held}. */
    private static final Map<UUID, int[]> FIRING = new HashMap<>();

    /**
     * True only when a soul record exists and its body's entity type is the Synthezoid type; no
     * soul means false.
     */
    public static boolean inSynth(ServerPlayer player) {
        SoulData.Soul soul = SoulData.get().peek(player.m_20148_());
        return soul != null && Bodies.type(soul.body) == EternityEntities.SYNTHEZOID.get();
    }

    /** Grants/strips the superpower whenever the body changes. */
    public static void powers(ServerPlayer player, boolean synth) {
        // Grants or removes only when the state differs, so calling this again with the same flag
        // leaves the superpower alone.
        boolean has = SuperpowerUtil.hasSuperpower(player, POWER);
        if (synth && !has) SuperpowerUtil.addSuperpower(player, POWER);
        else if (!synth && has) {
            SuperpowerUtil.removeSuperpower(player, POWER);
            // Leaving the body drops any beam in progress and clears the energy and density state
            // tied to it.
            FIRING.remove(player.m_20148_());
            SynthEnergy.forget(player);
            SynthDensity.reset(player);
        }

        AttributeInstance knockback = player.m_21051_(Attributes.f_22278_);
        if (knockback != null) {
            // Always removed first; re-added only for a Synthezoid body, so leaving the body
            // leaves no modifier behind.
            knockback.m_22120_(KNOCKBACK);
            if (synth) knockback.m_22125_(new AttributeModifier(
                    KNOCKBACK, "Synthezoid body", 0.8, AttributeModifier.Operation.ADDITION));
        }

        if (synth) {
            // Souls with no name yet take their variant's default title.
            SoulData.Soul soul = SoulData.get().peek(player.m_20148_());
            if (soul != null && soul.look.m_128461_(NAME).isEmpty()) {
                String title = EntitySynthezoid.Variant.VISION.title;
                try {
                    // Variant holds an enum constant name; any other value makes valueOf throw,
                    // and the title stays Vision's.
                    title = EntitySynthezoid.Variant.valueOf(
                            soul.look.m_128461_("Variant")).title;
                } catch (IllegalArgumentException ignored) {}
                soul.look.m_128359_(NAME, title);
                // Marks the soul data for saving after the name was written straight into the look
                // tag.
                SoulData.get().m_77762_();
            }
            sync(player, false);
        }
    }

    /** Sends the HUD state to the player: energy readout, cells, name, projection and look flags. */
    public static void sync(ServerPlayer player, boolean unused) {
        SoulData.Soul soul = SoulData.get().peek(player.m_20148_());
        if (soul == null) return;
        // The gem string sent is the stone's enum name, else "SOLAR" when a solar gem is worn,
        // else an empty string.
        EnumInfinityStone stone = stone(player);
        // Four-slot array handed to SynthEnergy.readout with the player; it goes into the packet
        // beside the energy readout.
        ItemStack[] cells = new ItemStack[4];
        long[] energy = SynthEnergy.readout(player, cells);
        // The last three flags are sent inverted: true means armor or projection armor is shown,
        // or the classic look is off.
        EternityNetwork.send(new MsgSynthSelf(energy, cells,
                soul.look.m_128461_(NAME), soul.look.m_128461_(PROJECT_AS),
                soul.look.m_128471_("Projecting"),
                stone != null ? stone.name() : (solar(player) ? "SOLAR" : ""),
                soul.look.m_128461_("Variant"),
                !soul.look.m_128471_(HIDE_ARMOR),
                !soul.look.m_128471_(HIDE_PROJECTION_ARMOR),
                !soul.look.m_128471_(CLASSIC_LOOK)), player);
    }

    /**
     * Applies one of the shared inventory actions to the Synthezoid body.
     */
    public static void act(ServerPlayer player, int action, String text) {
        SoulData.Soul soul = SoulData.get().peek(player.m_20148_());
        // Needs both a soul record and a Synthezoid body; otherwise nothing changes and no packet
        // is sent.
        if (soul == null || !inSynth(player)) return;

        switch (action) {
            case 0 -> {
                // Filters the text, trims it, then cuts it to NAME_LENGTH; an empty or unchanged
                // name breaks out before any save, sound or sync.
                String name = SharedConstants.m_136190_(text).trim();
                if (name.length() > NAME_LENGTH) name = name.substring(0, NAME_LENGTH);
                if (name.isEmpty() || name.equals(soul.look.m_128461_(NAME))) break;
                soul.look.m_128359_(NAME, name);
                SoulData.get().m_77762_();
                player.refreshDisplayName();
                player.refreshTabListName();
                sound(player, SoundEvents.f_144243_, 1f, 1.4f);
                Souls.sync(player, (byte) 0);
            }
            case 1 -> {
                String real = SharedConstants.m_136190_(text).trim();
                // Accepts 0 to 16 letters, digits or underscores that are not the player's own
                // profile name in any case.
                if (real.matches("[A-Za-z0-9_]{0," + 16 + "}") && !real.equalsIgnoreCase(player.m_36316_().getName())) {
                    // accepted
                } else {
                    // A valid name equal to the player's own clears the projection target, while
                    // text breaking the pattern keeps the stored one, so nothing changes.
                    real = real.matches("[A-Za-z0-9_]{0," + 16 + "}") ? "" : soul.look.m_128461_(PROJECT_AS);
                }
                if (real.equals(soul.look.m_128461_(PROJECT_AS))) break;
                soul.look.m_128359_(PROJECT_AS, real);
                SoulData.get().m_77762_();
                // Only while projecting is the swap shown with effect 107 around the player's
                // middle.
                if (soul.look.m_128471_("Projecting")) {
                    Vec3 c = player.m_20182_().m_82520_(0, 1.0, 0);
                    fx(player, (byte) 107, c, 1, 0, 0, 20);
                }
                sound(player, SoundEvents.f_11739_, 1f, 1.3f);
                Souls.sync(player, (byte) 0);
            }
            case 2 -> toggleProjection(player);
            case 3, 4 -> {
                // Action 3 toggles HIDE_ARMOR and 4 toggles HIDE_PROJECTION_ARMOR; the click pitch
                // is 0.8 when the flag is now set, 1.2 when cleared.
                String key = action == 3 ? HIDE_ARMOR : HIDE_PROJECTION_ARMOR;
                soul.look.m_128379_(key, !soul.look.m_128471_(key));
                SoulData.get().m_77762_();
                sound(player, SoundEvents.f_11679_, 0.6f,
                        soul.look.m_128471_(key) ? 0.8f : 1.2f);
                Souls.sync(player, (byte) 0);
            }
            // Actions 5 and 6 pass the slot parsed from the text; unparseable text becomes -1.
            case 5 -> SynthEnergy.install(player, number(text));
            case 6 -> SynthEnergy.eject(player, number(text));
            case 7 -> {
                soul.look.m_128379_(CLASSIC_LOOK, !soul.look.m_128471_(CLASSIC_LOOK));
                SoulData.get().m_77762_();
                // The restyle effect plays only while a solar gem is worn; it shows the solar
                // style when the classic look was just switched off.
                if (solar(player)) restyle(player, !soul.look.m_128471_(CLASSIC_LOOK));
                Souls.sync(player, (byte) 0);
            }
            default -> {}
        }
        // Runs after every action, including unknown codes and the early breaks, so the HUD always
        // gets fresh state.
        sync(player, false);
    }

    /**
     * Parses the trimmed text as an int, returning -1 for anything that is not a plain integer.
     */
    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A player in a named Synthezoid body shows that name instead of their own. */
    public static void onNameFormat(PlayerEvent.NameFormat event) {
        String name = displayName(event.getEntity());
        // A null name leaves the event's display name as it was.
        if (name != null) event.setDisplayname(Component.m_237113_(name));
    }

    @Nullable
    public static String displayName(Player player) {
        CompoundTag look = null;
        // The first branch reads the body from Souls, the other from the saved SoulData; both need
        // the Synthezoid type before the look is used.
        if (player.m_9236_().f_46443_) {
            Souls.Body body = Souls.body(player);
            if (body != null && body.type() == EternityEntities.SYNTHEZOID.get()) look = body.look();
        } else {
            SoulData.Soul soul = SoulData.get().peek(player.m_20148_());
            if (soul != null && Bodies.type(soul.body) == EternityEntities.SYNTHEZOID.get())
                look = soul.look;
        }
        // Null when there is no Synthezoid look or its name is empty.
        return look != null && !look.m_128461_(NAME).isEmpty() ? look.m_128461_(NAME) : null;
    }

    /** Starts charging the beam, or marks an ongoing one as held. */
    public static void fire(ServerPlayer player) {
        // A beam already charging or firing only has its held flag set again; no new cost or
        // charge.
        int[] firing = FIRING.get(player.m_20148_());
        if (firing != null) {
            firing[1] = 1;
            return;
        }
        if (!inSynth(player)) return;
        // An offline body cannot fire.
        if (player.m_19880_().contains("eternity.synth_offline")) {
            sound(player, SoundEvents.f_11738_, 0.8f, 1.8f);
            player.m_5661_(Component.m_237113_("Not enough power")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Firing costs an upfront charge of energy.
        if (!SynthEnergy.afford(player, 1200L)) {
            sound(player, SoundEvents.f_11738_, 0.8f, 1.8f);
            player.m_5661_(Component.m_237113_("Not enough power")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        SynthEnergy.drain(player, 1200L);

        // Starts at -CHARGE: tick() increments first and returns while the count is 0 or below, so
        // the beam starts on the ninth tick after firing.
        FIRING.put(player.m_20148_(), new int[] {-CHARGE, 1});
        setProjecting(player, false);   // firing ends the projection
        Vec3 brow = brow(player);
        // Charge effect at the brow, lasting the CHARGE ticks.
        fx(player, (byte) 96, brow, 1.6, 0, 0, CHARGE);
        sound(player, SoundEvents.f_11739_, 1.5f, 1.6f);
    }

    public static void release(ServerPlayer player) {
        int[] firing = FIRING.get(player.m_20148_());
        // Only clears the held flag; tick() ends the beam once at least MIN_FIRE beam ticks have
        // passed.
        if (firing != null) firing[1] = 0;
    }

    /** Per-tick update: keeps the body fed, ticks energy and density, and drives the beam. */
    public static void tick(ServerPlayer player) {
        // Runs every tick for the player, before the beam check, so the body is kept fed whether
        // or not it fires.
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(0f);

        SynthEnergy.tick(player);
        SynthDensity.tick(player);
        solarLook(player);

        // Flying ends the projection.
        if (SynthEnergy.flying(player)) reveal(player);

        int[] firing = FIRING.get(player.m_20148_());
        EnumInfinityStone stone = stone(player);
        boolean power = stone == EnumInfinityStone.POWER;
        // The stone is looked up before this return but used only by the beam code below.
        if (firing == null) return;

        int t = ++firing[0];
        if (t <= 0) return;

        // A dead player or one no longer in the body drops the beam without the burst.
        if (!player.m_6084_() || !inSynth(player)) {
            FIRING.remove(player.m_20148_());
            return;
        }
        // Every beam tick drains 110 energy; a failed drain makes this the last tick, which still
        // traces and deals its damage.
        boolean dry = !SynthEnergy.drain(player, 110L);
        boolean last = dry
                || (firing[1] == 0 && t >= MIN_FIRE);
        if (dry) {
            player.m_5661_(Component.m_237113_("Power spent")
                    .m_130940_(ChatFormatting.RED), true);
            sound(player, SoundEvents.f_11738_, 1f, 1.2f);
        }

        Vec3 from = brow(player);
        Vec3 dir = player.m_20154_();
        // With the Power Stone the direction wanders with the tick count before tracing.
        if (power) dir = SynthBeam.wander(dir, player.m_217043_(), t);
        SynthBeam.Hit hit = SynthBeam.trace(player.m_9236_(), player, from, dir,
                target -> victim(player, target));
        Vec3 end = hit.end();

        // Keeps the phase under 1024 so it never reaches the 0x1000 Power flag: t=1500 gives 512 +
        // 476 = 988.
        int phase = t < 1024 ? t : 512 + (t & 511);
        fx(player, (byte) 97, from, end.f_82479_, end.f_82480_, end.f_82481_, phase | (power ? 0x1000 : 0));
        if (t == 1 && power) sound(player, SoundEvents.f_12089_, 1.5f, 1.4f);
        // On every third tick of a Power beam, a random roll plays a crackle with randomised
        // volume and pitch.
        if (power && t % 3 == 0 && player.m_217043_().m_188503_(3) > 0)
            sound(player, SoundEvents.f_12089_,
                    0.5f + player.m_217043_().m_188501_() * 0.4f,
                    1.6f + player.m_217043_().m_188501_() * 0.4f);

        // Recoil pushes the player back against the beam.
        Vec3 back = dir.m_82490_(power ? -0.04 : -0.02);
        // Vertical recoil is scaled to 0.3; the Power Stone doubles the push.
        player.m_5997_(back.f_82479_, back.f_82480_ * 0.3, back.f_82481_);
        // Marks the player's motion as changed after the push.
        player.f_19864_ = true;

        // Scorch the ground now and then when the beam hits no one.
        LivingEntity struck = hit.struck();
        // Every eighth tick, with a one-in-three roll, and only when no entity was struck.
        if (t % 8 == 0 && struck == null && player.m_217043_().m_188503_(3) == 0) {
            SynthBeam.scorch(player.m_9236_(), player, from, end);
        }
        // The struck target takes damage every fourth tick: 3 times the strength SynthBeam gives
        // for the stone and solar gem, then the stone's extra effect.
        if (t % 4 == 0 && struck != null) {
            burn(player, struck, 3f * SynthBeam.strength(stone, solar(player)));
            gift(player, struck, stone);
        }

        // Power beams also hit entities within 1.8 of the beam on ticks 2, 6, 10 and so on,
        // between the direct hits; the struck target is skipped there.
        if (power && t % 4 == 2) {
            for (LivingEntity near : SynthBeam.near(player.m_9236_(), player, from, end, 1.8,
                    target -> victim(player, target))) {
                if (near == struck) continue;
                burn(player, near, 3f);
                // Targets near the beam are set alight.
                near.m_20254_(2);
            }
        }

        if (last) {
            FIRING.remove(player.m_20148_());
            // Only a Power beam that lasted at least POWER_BURST_AFTER ticks bursts at the beam's
            // end, with an explosion that uses ExplosionInteraction.NONE.
            if (power && t >= POWER_BURST_AFTER) {
                fx(player, (byte) 104, end, 4.5, 0, 0, 18);
                player.m_9236_().m_254849_(player, end.f_82479_, end.f_82480_, end.f_82481_, 2.2f,
                        Level.ExplosionInteraction.NONE);
                sound(player, SoundEvents.f_12090_, 2f, 1.3f);
            }
        }
    }

    /** Whether the beam may hit this entity: not the player's own synthezoids or pets, nor protected players. */
    static boolean victim(ServerPlayer player, LivingEntity e) {
        // The player's own synthezoids and pets are spared.
        if (e instanceof EntitySynthezoid synth
                && (player.m_20148_().equals(synth.getOwnerId())
                || player.m_20148_().equals(synth.getMindId()))) return false;
        if (e instanceof OwnableEntity pet
                && player.m_20148_().equals(pet.m_21805_())) return false;
        // Spectators, creative players and players that may not be harmed are spared.
        if (e instanceof Player p
                && (p.m_5833_() || p.m_7500_() || !player.m_7099_(p))) return false;
        return true;
    }

    private static void burn(ServerPlayer player, LivingEntity victim, float amount) {
        // Zeroes this field on the victim just before each beam hit is applied.
        victim.f_19802_ = 0;
        // Damage comes from a source built with the player as both arguments.
        victim.m_6469_(player.m_269291_().m_269104_(player, player), amount);
    }

    /** The worn stone's extra effect on a struck target; the Soul Stone heals the bearer instead. */
    private static void gift(ServerPlayer player, LivingEntity victim,
                             @Nullable EnumInfinityStone stone) {
        // No stone, and stones without a case, add nothing.
        if (stone == null) return;
        switch (stone) {
            // Effect durations are in ticks: 60 here, with amplifier 3.
            case TIME -> victim.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 3), player);
            case REALITY -> {
                victim.m_147207_(new MobEffectInstance(MobEffects.f_19610_, 60, 0), player);
                victim.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 120, 0), player);
            }
            case SOUL -> {
                // The Soul Stone heals the shooter by 1 on each direct hit instead of affecting
                // the victim.
                player.m_5634_(1f);
            }
            case MIND -> victim.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 100, 1), player);
            default -> {}
        }
    }

    @Nullable
    public static EnumInfinityStone stone(Player player) {
        ItemStack stack = stoneStack(player);
        // Null when the brow slot holds no Infinity Stone, including when it holds a solar gem.
        return ItemInfinityStone.is(stack)
                ? ItemInfinityStone.getType(stack) : null;
    }

    public static boolean solar(Player player) {
        return ItemSolarGem.is(stoneStack(player));
    }

    /** A gem in the brow: an Infinity Stone or a Solar Gem. */
    public static boolean browGem(ItemStack stack) {
        return ItemInfinityStone.is(stack) || ItemSolarGem.is(stack);
    }

    /** Where the brow gem is worn: a Curios head slot, or the vanilla headgear fallback. */
    public static ItemStack stoneStack(Player player) {
        // The Curios API is only called when that mod is loaded.
        if (ModList.get().isLoaded("curios")) {
            ItemStack worn = CuriosApi
                    .getCuriosInventory(player).resolve().map(curios -> {
                        ICurioStacksHandler head =
                                curios.getCurios().get("head");
                        // The first brow gem in the head slots wins; a player without a head slot
                        // type gets the empty stack.
                        if (head != null) for (int i = 0; i < head.getStacks().getSlots(); i++) {
                            ItemStack stack = head.getStacks().getStackInSlot(i);
                            if (browGem(stack)) return stack;
                        }
                        return ItemStack.f_41583_;
                    }).orElse(ItemStack.f_41583_);
            // An empty Curios result falls through to the head equipment slot.
            if (!worn.m_41619_()) return worn;
        }
        ItemStack helmet = player.m_6844_(
                EquipmentSlot.HEAD);
        // Armor that is not a brow gem counts as nothing worn.
        return browGem(helmet) ? helmet : ItemStack.f_41583_;
    }

    private static Vec3 brow(ServerPlayer player) {
        // Starts at the player's eye position, moves 0.3 along the look vector and 0.1 up.
        return player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.3)).m_82520_(0, 0.1, 0);
    }

    /** Toggles the projection; turning it on is refused while flying or not solid. */
    public static void toggleProjection(ServerPlayer player) {
        SoulData.Soul soul = SoulData.get().peek(player.m_20148_());
        // Same guard as act(): a soul record and a Synthezoid body.
        if (soul == null || !inSynth(player)) return;
        boolean on = !soul.look.m_128471_("Projecting");
        // Only switching on is refused; switching off is always allowed.
        if (on && (SynthEnergy.flying(player)
                || SynthDensity.mode(player) != SynthDensity.Mode.SOLID)) {
            sound(player, SoundEvents.f_11738_, 0.8f, 1.8f);
            player.m_5661_(Component.m_237113_(
                    SynthEnergy.flying(player) ? "Land first" : "Become solid first")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        setProjecting(player, on);
    }

    /** Ends the projection. */
    public static void reveal(ServerPlayer player) {
        setProjecting(player, false);
    }

    private static void setProjecting(ServerPlayer player, boolean on) {
        SoulData.Soul soul = SoulData.get().peek(player.m_20148_());
        // Returns when the flag already matches, so repeat calls send no effects, sounds or
        // packets.
        if (soul == null || soul.look.m_128471_("Projecting") == on) return;
        soul.look.m_128379_("Projecting", on);
        SoulData.get().m_77762_();
        Vec3 c = player.m_20182_().m_82520_(0, 1.0, 0);
        // Effect 107 takes 1 for turning on and 0 for turning off.
        fx(player, (byte) 107, c, on ? 1 : 0, 0, 0, 20);
        sound(player, SoundEvents.f_11739_, 1.2f, on ? 1.5f : 1.1f);
        sound(player, SoundEvents.f_144243_, 2f, on ? 0.7f : 1.2f);
        Souls.sync(player, (byte) 0);
        sync(player, false);
    }

    /**
     * Follows the solar gem being put on or taken off. Putting it on clears the classic look
     * and restyles the body.
     */
    private static void solarLook(ServerPlayer player) {
        SoulData.Soul soul = SoulData.get().peek(player.m_20148_());
        if (soul == null) return;
        boolean solar = solar(player);
        // Acts only when the worn gem differs from the SOLAR_WORN flag stored in the look, so it
        // does nothing on most ticks.
        if (solar == soul.look.m_128471_(SOLAR_WORN)) return;
        if (solar) {
            soul.look.m_128379_(SOLAR_WORN, true);
            // Putting the gem on clears the classic look; taking it off only clears the flag,
            // without an effect.
            soul.look.m_128473_(CLASSIC_LOOK);
            restyle(player, true);
        } else {
            soul.look.m_128473_(SOLAR_WORN);
        }
        SoulData.get().m_77762_();
        Souls.sync(player, (byte) 0);
        sync(player, false);
    }

    /**
     * Effect and sounds of a change between the solar and the classic look, at the player's own position.
     */
    private static void restyle(ServerPlayer player, boolean nova) {
        Vec3 c = player.m_146892_().m_82520_(0, 0.12, 0);
        // Sent to players within 128 blocks; where fx() puts the player's entity id, this sends
        // the solar palette.
        EternityNetwork.sendAround(new MsgTribunalFx((byte) 104, c.f_82479_, c.f_82480_, c.f_82481_,
                        nova ? 1.6 : 0.9, 0, 0, EntitySynthezoid.SOLAR_PALETTE, 18),
                player.m_9236_().m_46472_(), c.f_82479_, c.f_82480_, c.f_82481_, 128);
        sound(player, nova ? SoundEvents.f_11736_ : SoundEvents.f_11738_,
                1f, nova ? 1.25f : 1.1f);
        sound(player, SoundEvents.f_144243_, 2f, nova ? 0.6f : 1.1f);
        // The extra chime plays only for the change to the solar look.
        if (nova) sound(player, SoundEvents.f_12376_, 0.7f, 1.4f);
    }

    private static void fx(ServerPlayer player, byte type, Vec3 at, double a, double b, double c,
                          int time) {
        // The effect is centred on the given point and sent within 128 blocks of it in the
        // player's dimension; the last int is the duration or phase.
        EternityNetwork.sendAround(new MsgTribunalFx(type, at.f_82479_, at.f_82480_, at.f_82481_, a, b, c,
                        player.m_19879_(), time),
                player.m_9236_().m_46472_(), at.f_82479_, at.f_82480_, at.f_82481_, 128);
    }

    private static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        // Plays one block above the player's feet with no excluded listener, in the players sound
        // category.
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                sound, SoundSource.PLAYERS, volume, pitch);
    }
}
