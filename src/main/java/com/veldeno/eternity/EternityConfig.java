/*
 * Holds every balance and presentation setting as public static fields. The outer class holds one
 * boolean and one instance of each nested settings class. Each instance is a category whose public
 * fields carry Config.Comment text and, for numbers, RangeInt or RangeDouble bounds. register
 * gives the whole class to the Config helper twice on the mod bus: once as a COMMON spec for every
 * category except "client", and once as a CLIENT spec for that category alone. applyCommon then
 * pushes four of these values into hooks held by other classes, and register calls it itself so
 * those hooks are set before it returns.
 */
package com.veldeno.eternity;

import com.veldeno.eternity.compat.galacticraft.SovereignMoon;
import com.veldeno.eternity.compat.galacticraft.TamarataPlanet;
import com.veldeno.eternity.lib.config.Config;
import com.veldeno.eternity.lib.heroes.HEConfig;
import com.veldeno.eternity.lib.lucraft.infinity.InfinityStructures;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Everything a server operator might want to balance: how often Eternity roams, how hard he
 * hits, what his presence does to the world.
 */
public class EternityConfig {

    /**
     * This is a top-level flag, outside any category object, so it is read as
     * EternityConfig.destroyBlocks. The narrower switches sit beside it: combat.destroyTerrain,
     * vault.casketChangesTerrain, vault.armorChangesTerrain, apocalypse.corruptTerrain,
     * apocalypse.oblivionErasesTerrain and story.aetherChangesWorld. By its own text, turning this
     * off overrides each of them.
     */
    @Config.Comment({"Whether anything of this mod's may break or rewrite the world's blocks: Eternity's black holes, lances and",
            "impacts, the end of the world eating the land round you, the Destroyer Armor's fists and ray, the Casket's",
            "winter, the Aether rewriting the ground round your home, and the north taking from it. When false none of it",
            "touches a block, whatever each one's own setting says. The story's set pieces still happen: the Champion",
            "breaking his world, a doorway opening, the board, the barrow and the garden built and taken down."})
    public static boolean destroyBlocks = true;

    /**
     * Each category is one shared instance, created when the outer class initialises. Its fields
     * are public and non-final, so readers see whatever was last assigned to them rather than a
     * fixed copy.
     */
    @Config.Comment("How Eternity moves through the worlds.")
    public static Roaming roaming = new Roaming();

    @Config.Comment("Encounter balance.")
    public static Combat combat = new Combat();

    @Config.Comment("What happens if he dies and nobody contains him with the Astral Regulator.")
    public static Apocalypse apocalypse = new Apocalypse();

    @Config.Comment("The Cosmic Comet, the one thing in the universe that holds an Astral Regulator.")
    public static Comet comet = new Comet();

    @Config.Comment("The Living Tribunal, who comes for whoever caged Eternity.")
    public static Tribunal tribunal = new Tribunal();

    @Config.Comment("The In-Betweener, imprisoned at the point of absolute neutrality in the Nexus.")
    public static InBetweenerSettings inbetweener = new InBetweenerSettings();

    @Config.Comment("Adam Warlock, who wants the stones for himself.")
    public static Warlock warlock = new Warlock();

    @Config.Comment("The Magus, in his last fight: the struggle for the gauntlet.")
    public static Magus magus = new Magus();

    @Config.Comment({"Odin, woken from the Odinsleep: he comes down the Bifrost into the Magus's last fight, the second time the",
            "Magus's health runs out, and makes it three ways."})
    public static Odin odin = new Odin();

    /**
     * Odin's values in the Magus's last fight. At the defaults one blow can take at most 0.025 of
     * 1000, which is 25 health, so emptying his bar takes at least 40 landed blows.
     */
    public static class Odin {
        @Config.Comment("Whether he comes into the Magus's last fight at all.")
        public boolean enabled = true;

        /**
         * The range tops out at 1024, so the default sits near the ceiling. Coming back at half
         * means 500 at the default.
         */
        @Config.Comment({"His health. Emptying it does not kill him: he is driven back, Sleipnir rearing, and comes again at half.",
                "Nobody in this fight can kill the Allfather."})
        @Config.RangeDouble(min = 1, max = 1024)
        public double health = 1000;

        @Config.Comment("Most of his health any single blow can take.")
        @Config.RangeDouble(min = 0.001, max = 1)
        public double maxHitFraction = 0.025;

        /**
         * At 0.5, a blow from the Magus or Warlock counts for half of what the same blow from a
         * player would. At 0 they cannot wear him down at all, and the range allows up to four
         * times a player's weight.
         */
        @Config.Comment("How much the Magus's and Adam Warlock's blows count against him, against a player's.")
        @Config.RangeDouble(min = 0, max = 4)
        public double otherShare = 0.5;

        /**
         * This is a plain multiplier on his usual damage: 0 reduces his blows on players to
         * nothing, and 4 is the highest the range accepts.
         */
        @Config.Comment("How hard his blows land on players, as a multiple of the usual.")
        @Config.RangeDouble(min = 0, max = 4)
        public double damage = 1;

        @Config.Comment({"Whether a player falling while he is in the fight is the end of it: he takes the gauntlet and goes.",
                "Off, they die as they would without him, and the fight starts over when they are ready."})
        public boolean canWin = true;
    }

    @Config.Comment("The Champion of the Universe, and Tamarata, the war-ruined planet he lives on.")
    public static Champion champion = new Champion();

    @Config.Comment("The Sovereign: Warlock's home, a golden station in orbit beside the Earth, where he runs when he has taken something.")
    public static Sovereign sovereign = new Sovereign();

    @Config.Comment("Odin's Treasure Room, the vault under Asgard's palace: its guards, the Destroyer, and the Casket of Ancient Winters.")
    public static Vault vault = new Vault();

    @Config.Comment("The Grandmaster, the last Elder with a stone, and his board.")
    public static GrandmasterSettings grandmaster = new GrandmasterSettings();

    @Config.Comment("The story: the oath under the mound, and Odin's vault after it.")
    public static Story story = new Story();

    @Config.Comment("Client-side presentation. Each player can change these.")
    public static Client client = new Client();

    @Config.Comment({"The Infinity Stones' extra powers and fixes: the full gauntlet's power-up, the snap's flash,",
            "the Time Stone's control of time and the Mind Stone's control of minds.",
            "All of it stands aside while Beyonder (HeroSMP) is installed, which brings its own."})
    public static StonesSettings stones = new StonesSettings();

    /**
     * Five toggles and two timers for the stones. Both timers are whole seconds bounded 1 to 3600,
     * so neither can be zero or longer than an hour.
     */
    public static class StonesSettings {
        @Config.Comment({"Slotting the sixth stone plays the power-up: a sound, a screen overlay, and twenty seconds",
                "in which the snap is locked and the gauntlet strains its wielder. Anyone without the strength",
                "to lift Mjolnir dies of it."})
        public boolean powerUp = true;

        @Config.Comment({"Every stone ability that is normally unlocked (bought with Aspects of Existence or levels) is",
                "unlocked from the start, Eternity's and Infinity Stone Core's. Off, they are bought as usual, in the",
                "Infinity Stones tab of the powers screen."})
        public boolean unlockAll = true;

        @Config.Comment({"Whether a snap's burn locks every stone ability for the day it lasts, as Infinity Stone Core has it. Off,",
                "the stones keep working while you are burnt; the snap itself still waits out the day."})
        public boolean snapBurnLocksStones = false;

        /**
         * The default of 120 seconds is two minutes. The one-heart break-free in the text is
         * separate from this timer.
         */
        @Config.Comment("Seconds the Mind Stone holds a mind. Its thrall also breaks free at one heart.")
        @Config.RangeInt(min = 1, max = 3600)
        public int mindControlSeconds = 120;

        /**
         * applyCommon does not copy this flag. It hands InfinityStructures a lambda that reads
         * stones.generateInfinityStructures on every call, so a changed value is seen without
         * calling applyCommon again.
         */
        @Config.Comment({"Let Infinity Stone Core generate its own stone structures. Off by default, as InfinityCraft's temples",
                "were, so each stone stays one true relic."})
        public boolean generateInfinityStructures = false;

        /**
         * This timer has the same 1 to 3600 bounds as mindControlSeconds. The default regrowth
         * takes thirty seconds.
         */
        @Config.Comment({"Seconds the Soul Stone (worn on the head, in hand, or in a gauntlet in hand) takes to grow your own",
                "body back over an undead one your ghost rose in. Without it the growth stops where it is."})
        @Config.RangeInt(min = 1, max = 3600)
        public int soulStoneRegrowSeconds = 30;
    }

    @Config.Comment({"Synthezoids: the neural transfer device and its Mind Chips, the Regeneration Cradle, and the bodies it",
            "builds (Vision, White Vision, Ultron)."})
    public static Synthezoids synthezoids = new Synthezoids();

    /**
     * Settings for the transfer device, the Cradle and the bodies it builds. The build time has a
     * higher floor (5 seconds) than the upload time (1 second).
     */
    public static class Synthezoids {
        @Config.Comment("Seconds the neural transfer device takes to copy a mind onto a Vibranium Circuit.")
        @Config.RangeInt(min = 1, max = 600)
        public int uploadSeconds = 10;

        @Config.Comment("Seconds the Regeneration Cradle takes to build a synthezoid.")
        @Config.RangeInt(min = 5, max = 3600)
        public int buildSeconds = 90;

        /**
         * The default is 12 ingots per body. The ceiling of 64 equals one full stack of ingots.
         */
        @Config.Comment("Vibranium ingots every synthezoid body takes.")
        @Config.RangeInt(min = 1, max = 64)
        public int vibraniumCost = 12;

        @Config.Comment({"A synthezoid's health. Vibranium: common weapons ring off it (see entity.SynthArmor), so this is what",
                "Uru, the stones and the mod's own creatures have to get through."})
        @Config.RangeDouble(min = 1, max = 1024)
        public double health = 200;

        /**
         * Worked at the default scale: a player with 20 maximum health loses 3.2 to the 16%
         * backhand, while any other creature loses 8, the same share of fifty. A scale of 2
         * doubles both, and 0 removes them.
         */
        @Config.Comment({"Scales everything a synthezoid does to whoever it fights. Its blows take shares of a player's maximum",
                "health (a phase strike's backhand 16%, the combo up to 18% a blow, the density drop up to 30%); other",
                "creatures take the same shares of fifty."})
        @Config.RangeDouble(min = 0, max = 10)
        public double damageScale = 1;

        @Config.Comment("Dying while a synthezoid holds your Mind Chip wakes you in it, wherever it is loaded.")
        public boolean wakeInSynthezoid = true;
    }

    /**
     * Settings for the vault's Destroyer boss, its Einherjar guards, the Casket, and the Destroyer
     * Armor a player can claim. The armour's integrity and blow damages are separate numbers from
     * the boss's health.
     */
    public static class Vault {
        @Config.Comment("Seconds after someone enters the vault before the Destroyer wakes.")
        @Config.RangeInt(min = 0, max = 3600)
        public int destroyerDelay = 20;

        @Config.Comment("The Destroyer's health.")
        @Config.RangeDouble(min = 1, max = 100000)
        public double destroyerHealth = 800;

        /**
         * Worked: an unworthy 50-damage blow gets 0.12 of itself through the armour, which is 6.
         */
        @Config.Comment({"Share of a blow that gets through the Destroyer's armour from anyone not wielding something worthy",
                "of it: the Power Stone (held, or in a gauntlet in hand), Mjolnir, or a charged Astral Regulator."})
        @Config.RangeDouble(min = 0, max = 1)
        public double destroyerArmour = 0.12;

        /**
         * At the defaults the cap is 0.06 of 800, or 48 health, for a worthy wielder. It is a
         * tenth of that, 4.8, for anyone else, so an unworthy attacker needs at least 167 capped
         * blows to bring it down.
         */
        @Config.Comment("Most of the Destroyer's health a single blow can take; a tenth of that without something worthy of it.")
        @Config.RangeDouble(min = 0.0001, max = 1)
        public double destroyerMaxHitFraction = 0.06;

        /**
         * For a player with 20 maximum health, the default scale makes a punch take 3.6 and the
         * joined fists take 5.2. Doubling the scale doubles both.
         */
        @Config.Comment({"Scales everything the Destroyer does to you. Its blows take shares of your maximum health, through",
                "armour: a punch 18%, its fists brought down together 26%, and its ray as long as you stand in it."})
        @Config.RangeDouble(min = 0, max = 10)
        public double destroyerDamageScale = 1;

        @Config.Comment("Minutes after it falls before Odin's smiths have the Destroyer standing in its niche again.")
        @Config.RangeInt(min = 0, max = 100000)
        public int destroyerRepairMinutes = 20;

        @Config.Comment("Each Einherjar guard's health.")
        @Config.RangeDouble(min = 1, max = 10000)
        public double einherjarHealth = 60;

        @Config.Comment("Damage of a spear thrust from an Einherjar. Armour turns it like any blow.")
        @Config.RangeDouble(min = 0, max = 1000)
        public double einherjarDamage = 8;

        @Config.Comment({"Whether the Casket of Ancient Winters changes the world it is opened on: water freezing, snow on",
                "the ground, ice erupting from it, glaciers where the Fimbulwinter passes. Never inside the vault itself."})
        public boolean casketChangesTerrain = true;

        /**
         * The range is 16 to 256 blocks. At the default 96 the winter reaches 96 blocks out from
         * the Casket, a span 192 blocks across.
         */
        @Config.Comment({"How far the Fimbulwinter reaches, in blocks: the winter let out all at once when the Casket is held open",
                "until it is full and then released. Everything in it freezes, and the land is buried in snow and ice."})
        @Config.RangeInt(min = 16, max = 256)
        public int casketWinterRadius = 96;

        @Config.Comment({"Whether the land the Fimbulwinter covers stays in an ice age: its biomes turned to their frozen kin,",
                "so snow falls there from then on. Only where the Casket changes terrain at all, and only on surface worlds."})
        public boolean casketIceAge = true;

        /**
         * Each piece is rolled separately, so at 0.5 a fallen guard leaves two of his four pieces
         * on average.
         */
        @Config.Comment("Chance that a fallen Einherjar leaves each piece of his armour behind (helm, cuirass, greaves, boots).")
        @Config.RangeDouble(min = 0, max = 1)
        public double einherjarArmourDrop = 0.5;

        /**
         * The spear and shield each get their own roll. At 0.5 both drop together a quarter of the
         * time, while the default of 1 gives each one a full chance.
         */
        @Config.Comment("Chance that a fallen Einherjar leaves his spear, and separately his shield, behind.")
        @Config.RangeDouble(min = 0, max = 1)
        public double einherjarWeaponDrop = 1.0;

        /**
         * This base integrity is also what armorBossShare multiplies, as shown there.
         */
        @Config.Comment("How much the Destroyer Armor can take before it goes down on its knees and needs mending with Uru (its base integrity, before upgrades).")
        @Config.RangeDouble(min = 1, max = 100000)
        public double armorHealth = 400;

        @Config.Comment("Damage of a punch from the Destroyer Armor.")
        @Config.RangeDouble(min = 0, max = 10000)
        public double armorPunchDamage = 24;

        @Config.Comment("Damage at the heart of the rings when the Destroyer Armor brings its fists down; less out toward their edge.")
        @Config.RangeDouble(min = 0, max = 10000)
        public double armorSlamDamage = 30;

        /**
         * Five hits a second at the default 5 damage makes 25 damage for each second spent
         * standing in the ray.
         */
        @Config.Comment("Damage the Destroyer Armor's ray does, five times a second, to whatever stands in it.")
        @Config.RangeDouble(min = 0, max = 10000)
        public double armorRayDamage = 5;

        @Config.Comment({"Whether the Destroyer Armor changes the world: its fists break soft blocks they land on, and its ray",
                "sets fires where it strikes. Never inside the vault, and only where mobGriefing allows it."})
        public boolean armorChangesTerrain = true;

        /**
         * The text's figure of about ten minutes on 8 buckets holds at 1. At 0.5 the same furnace
         * lasts about twenty minutes, and at the floor of 0 the lava is never used up.
         */
        @Config.Comment({"How hungry the Destroyer Armor's furnace is: 1 burns lava at the normal rate, 0.5 half as fast, 0 never.",
                "A full furnace (8 buckets) lasts about ten minutes of walking."})
        @Config.RangeDouble(min = 0, max = 100)
        public double armorLavaBurn = 1;

        /**
         * At 0.1 of the default 400 base, claimed armour starts at 40 integrity. The 0.01 floor
         * means it starts with at least 4 at that base.
         */
        @Config.Comment("How much integrity the Destroyer Armor has left when claimed from the fallen Destroyer, from 0 to 1.")
        @Config.RangeDouble(min = 0.01, max = 1)
        public double armorClaimedIntegrity = 0.1;

        /**
         * Worked: a boss blow that takes 30% of a player's health takes 30% of 400 × 0.6 = 240
         * from the armour, which is 72 integrity.
         */
        @Config.Comment({"How hard the mod's bosses hit the Destroyer Armor. Their blows take a share of a player's health; on someone",
                "inside the armour they take the same share of this much of its integrity (its base integrity times this). At 1 the",
                "armour is worth no more against them than its pilot; at 0.6 it lasts about two thirds longer."})
        @Config.RangeDouble(min = 0, max = 10)
        public double armorBossShare = 0.6;
    }

    /**
     * The Champion's values. At the defaults a capped blow takes 0.015 × 1500 = 22.5 health, so
     * each knock-down needs at least 67 landed blows.
     */
    public static class Champion {
        @Config.Comment("Master switch. When false he is not on Tamarata, though the planet is still there to visit.")
        public boolean enabled = true;

        /**
         * applyCommon gives TamarataPlanet a lambda that reads this field, so the tier is looked
         * up again each time it is asked for.
         */
        @Config.Comment("Rocket tier needed to reach Tamarata.")
        @Config.RangeInt(min = 1, max = 10)
        public int tierRequired = 3;

        @Config.Comment({"Whether the Power Stone is set in his brow, the price of the rocket that gets him off his broken",
                "planet. There is only ever one: if a Power Stone already exists anywhere else, his brow is empty."})
        public boolean holdsPowerStone = true;

        @Config.Comment("His health. Knocked down, the stone heals him back up, so this only decides how often that happens.")
        @Config.RangeDouble(min = 1, max = 100000)
        public double health = 1500;

        @Config.Comment({"Most of his health any single blow can take. He blocks or slips most blows from the front anyway;",
                "beating him head-on is meant to be hopeless."})
        @Config.RangeDouble(min = 0.0001, max = 1)
        public double maxHitFraction = 0.015;

        /**
         * For a player with 20 maximum health at the default scale, a jab takes 1.2, a haymaker 6
         * and a quake up to 8. Berserk raises the haymaker to 9.
         */
        @Config.Comment({"Scales everything he does to you. His blows take shares of your maximum health, through armour:",
                "a jab 6%, a haymaker 30%, a hammer quake up to 40%. Berserk, half again as much."})
        @Config.RangeDouble(min = 0, max = 10)
        public double damageScale = 1;

        @Config.Comment({"How fast his rage builds when you make a fool of him: every blow you slip, every second you stay",
                "out of his reach, every cheap shot from range, every taunt. 1 is normal."})
        @Config.RangeDouble(min = 0, max = 10)
        public double rageGain = 1;

        @Config.Comment("How fast his rage cools while you stand and trade blows with him honourably. 1 is normal.")
        @Config.RangeDouble(min = 0, max = 10)
        public double rageDecay = 1;

        @Config.Comment({"How far out from his arena his planet-breaking blow erases Tamarata. The rest of the planet breaks",
                "apart as it is seen. It never touches any other dimension."})
        @Config.RangeInt(min = 32, max = 400)
        public int destructionRadius = 160;

        /**
         * At the default of 24 chunks a tick, no more than 6 may be chunks a player can see, the
         * quarter the text allows.
         */
        @Config.Comment({"Chunks torn into rubble each tick while the planet breaks: first the wave out from his fists, then,",
                "once it has run its course, the whole rest of the planet anyone has loaded, all at once. Each chunk is",
                "cheap. Only a quarter of them may be chunks a player can see, since each of those is rebuilt on their screen.",
                "Lower it if the server struggles; the breaking only takes longer."})
        @Config.RangeInt(min = 1, max = 256)
        public int chunksPerTick = 24;
    }

    /**
     * This category has a single field. applyCommon hands SovereignMoon a lambda that reads it
     * each time, the same way the Tamarata tier is passed.
     */
    public static class Sovereign {
        @Config.Comment("Rocket tier needed to reach the station. It is in orbit beside the Earth, so the first rocket will do.")
        @Config.RangeInt(min = 1, max = 10)
        public int tierRequired = 1;
    }

    /**
     * The oath story's timings and switches. Leak counts and intervals are whole numbers, and two
     * of them use -1 or a paired minimum and maximum.
     */
    public static class Story {
        @Config.Comment({"Master switch. When false the oath's ward never fails, nothing leaks, nobody is waiting for you,",
                "and the vault keeps its Tesseract. Operators can still drive the story with /eternity story."})
        public boolean enabled = true;

        /**
         * The range starts at 0, which lets pieces start coming loose on a new world's first day.
         */
        @Config.Comment("In-game days into a new world before pieces of the north start coming loose.")
        @Config.RangeInt(min = 0, max = 100)
        public int leakStartDays = 2;

        /**
         * The minimum may go up to 120 and the maximum up to 240. Each annotation checks only its
         * own field, not one against the other.
         */
        @Config.Comment({"Minutes between pieces of the north landing somewhere near someone, at the least and at the most.",
                "They come more often the nearer the village you are."})
        @Config.RangeInt(min = 1, max = 120)
        public int leakMinutesMin = 4;

        /**
         * This is the upper end of the interval described just above. The default is nine minutes,
         * against a four-minute minimum.
         */
        @Config.RangeInt(min = 1, max = 240)
        public int leakMinutesMax = 9;

        @Config.Comment({"Pieces that must have landed before a person is caught in one. She comes to someone who has smelted",
                "iron or been to the Nether, out under the sky."})
        @Config.RangeInt(min = 0, max = 50)
        public int ragnaAfterLeaks = 3;

        /**
         * The range starts at -1 so the "never" value passes the bound check. The default of 5
         * counts pieces landed after Ragna appears.
         */
        @Config.Comment({"Pieces landed, after Ragna, before the leaks start reaching home: blocks round your bed turned to",
                "snow and turf, villagers near it gone, animals penned near it gone. Nothing taken comes back.",
                "-1 never."})
        @Config.RangeInt(min = -1, max = 100)
        public int leaksReachHome = 5;

        @Config.Comment("While the Aether is in someone, the world round their home is rewritten a block at a time, for good.")
        public boolean aetherChangesWorld = true;

        /**
         * applyCommon copies this into HEConfig as a plain boolean, not a lambda. HEConfig
         * therefore holds the value from the most recent applyCommon call, not a live view of this
         * field.
         */
        @Config.Comment({"Whether Norse villages generate in plains and taiga, one of them keeping the Tesseract in its church.",
                "The oath begins at the nearest one."})
        public boolean generateNorseVillages = true;

        @Config.Comment({"Players who answer the story's people together, or see a conversation through together, become a",
                "fellowship: they share one story from then on, journal and all. When false, fellowships only form by",
                "invitation (/fellowship invite <player>)."})
        public boolean fellowships = true;
    }

    /**
     * The Grandmaster's arrival, board and search depths.
     */
    public static class GrandmasterSettings {
        @Config.Comment("Master switch. When false he never comes for anyone, though an operator can still call him.")
        public boolean enabled = true;

        /**
         * The range 1 to 6 spans one stone up to all six. At the default he comes to someone
         * holding five.
         */
        @Config.Comment({"How many stones someone must hold before he comes to them. He lays his board out around them when",
                "they next wake, or at the next dawn."})
        @Config.RangeInt(min = 1, max = 6)
        public int stonesToCome = 5;

        /**
         * At the default of 16, each blow on the Mind Stone's square counts four, so four such
         * blows break the board. Anywhere else it takes sixteen.
         */
        @Config.Comment({"Blows his board takes before it breaks, and him with it. A blow on the square the Mind Stone is on",
                "counts four times."})
        @Config.RangeInt(min = 1, max = 200)
        public int boardStrength = 16;

        /**
         * Both search depths top out at 5. By default Warlock looks three moves ahead, one fewer
         * than the Grandmaster's four.
         */
        @Config.Comment("Moves Adam Warlock looks ahead when he plays the raiders. More is stronger and slower.")
        @Config.RangeInt(min = 1, max = 5)
        public int warlockDepth = 3;

        @Config.Comment("Moves the Grandmaster looks ahead when he plays the raiders himself.")
        @Config.RangeInt(min = 1, max = 5)
        public int grandmasterDepth = 4;

        @Config.Comment({"On the Magus's road: cheats made over the board, his and the Grandmaster's together, before the Magus says what",
                "they are and takes the board. He cheats every other move of his from his third, and the house answers each."})
        @Config.RangeInt(min = 1, max = 40)
        public int magusRivalry = 8;
    }

    /**
     * The Magus's values in the fight for the gauntlet. Emptying his 1000 health puts him back at
     * 500.
     */
    public static class Magus {
        @Config.Comment({"His health in the fight for the gauntlet. Emptying it does not beat him (only the snap does that):",
                "he reels, drops the gauntlet if he has it, and comes back to half, angrier."})
        @Config.RangeDouble(min = 1, max = 1024)
        public double health = 1000;

        /**
         * At the defaults, 0.03 of 1000 is 30 health, so each of his comebacks takes at least 34
         * capped blows to empty.
         */
        @Config.Comment("Most of his health any single blow can take.")
        @Config.RangeDouble(min = 0.001, max = 1)
        public double maxHitFraction = 0.03;

        /**
         * At the default 0.5, a Warlock blow counts half of what the same blow from a player
         * would.
         */
        @Config.Comment("How much Adam Warlock's blows count against him, against a player's.")
        @Config.RangeDouble(min = 0, max = 4)
        public double warlockShare = 0.5;

        @Config.Comment({"Whether Adam Warlock can die in the fight, beaten by the Magus, rather than being driven off.",
                "If he does, he is gone for good."})
        public boolean warlockCanDie = true;
    }

    /**
     * Adam Warlock's values. At the defaults his cocoon, evolved health and Power Stone settings
     * are all measured against the 600 given here.
     */
    public static class Warlock {
        @Config.Comment("Damage he takes before he is driven off.")
        @Config.RangeDouble(min = 1, max = 1024)
        public double health = 600;

        /**
         * At the defaults the cap is 0.04 of 600, which is 24. While he is landing or reeling it
         * rises by half again, to 36.
         */
        @Config.Comment({"Most of his health any single blow can take. Landing, and reeling from a broken cocoon, he is open",
                "and takes half again as much."})
        @Config.RangeDouble(min = 0.001, max = 1)
        public double maxHitFraction = 0.04;

        /**
         * For a player with 20 maximum health: a fly-by punch takes 6, the combo up to 10, and the
         * meteor dive up to about 6.7. Evolved, the punch becomes 7.5.
         */
        @Config.Comment({"Scales everything he does to you. His blows take shares of your maximum health, through armour:",
                "a fly-by punch 30%, the combo up to half, the meteor dive up to a third. Evolved, a quarter more."})
        @Config.RangeDouble(min = 0, max = 10)
        public double damageScale = 1;

        /**
         * At the defaults the cocoon breaks after 0.2 × 600 = 120 damage.
         */
        @Config.Comment("Damage his cocoon takes before it breaks, as a share of his maximum health.")
        @Config.RangeDouble(min = 0.01, max = 10)
        public double cocoonStrength = 0.2;

        /**
         * Coming out of an unbroken cocoon at the defaults leaves him with 0.65 × 600 = 390
         * health.
         */
        @Config.Comment("Share of his maximum health he comes out of an unbroken cocoon with.")
        @Config.RangeDouble(min = 0.01, max = 1)
        public double evolvedHealth = 0.65;

        /**
         * At the default of 3, a 30-damage blow counts as 10. The cap is halved from 24 to 12.
         */
        @Config.Comment({"With the Power Stone in his brow (when he tears it out of the Champion after Planet Breaker), every blow",
                "to him counts for this many times less, and the most any one can take is halved."})
        @Config.RangeDouble(min = 1, max = 100)
        public double stoneToughness = 3.0;

        @Config.Comment("With the Power Stone in his brow, his blows to you are this many times heavier.")
        @Config.RangeDouble(min = 0, max = 10)
        public double stoneDamage = 1.6;
    }

    /**
     * The In-Betweener, his glass, and the arrival of Master Order and Lord Chaos.
     */
    public static class InBetweenerSettings {
        @Config.Comment("Master switch. When false he is not there, and nobody can speak to him.")
        public boolean enabled = true;

        @Config.Comment({"Whether the Soul Stone is set in his brow, for anyone clever or cruel enough to take it. There is",
                "only ever one: if a Soul Stone already exists anywhere else in the world, his brow is empty."})
        public boolean holdsSoulStone = true;

        /**
         * The floor of 15 seconds leaves a window between the glass breaking and the masters'
         * arrival.
         */
        @Config.Comment("Seconds after his glass breaks before Master Order and Lord Chaos arrive, and his empty body is cast off into the Nexus.")
        @Config.RangeInt(min = 15, max = 3600)
        public int wrathSeconds = 60;

        @Config.Comment({"Anyone this close to the junction when they arrive must face them: first in words, then in battle.",
                "Farther away, you have escaped."})
        @Config.RangeInt(min = 8, max = 1024)
        public int wrathRadius = 64;

        /**
         * Worked at the defaults: blows of exactly 12 need 25 hits to reach 300. Any blow under
         * shatterBlow adds nothing, however many land.
         */
        @Config.Comment({"Damage it takes, in total, to break his glass while he presses from within.",
                "Only blows at least as strong as shatterBlow count at all."})
        @Config.RangeDouble(min = 1, max = 100000)
        public double shatterStrength = 300;

        @Config.Comment({"The weakest blow his glass even notices: your attack damage with the weapon in hand, its enchantments,",
                "how fully the swing was charged, and a critical. A charged Astral Regulator or the Power Stone in hand doubles it."})
        @Config.RangeDouble(min = 0, max = 10000)
        public double shatterBlow = 12;

        @Config.Comment("Damage Master Order and Lord Chaos each take before they withdraw.")
        @Config.RangeDouble(min = 1, max = 10_000_000)
        public double mastersHealth = 1500;

        /**
         * At the defaults, 0.02 of 1500 is 30, so each master needs at least 50 capped blows
         * before withdrawing.
         */
        @Config.Comment("Largest share of either one's health a single blow can remove.")
        @Config.RangeDouble(min = 0.0001, max = 1)
        public double mastersMaxHitFraction = 0.02;

        /**
         * The range allows 0, which sets no minutes of refusal at all.
         */
        @Config.Comment({"Minutes he keeps his back turned, refusing to speak, after you offend him or he sees through you.",
                "Outside his glass that is all he can do; he cannot make you leave, and you can keep pestering him."})
        @Config.RangeInt(min = 0, max = 100000)
        public int castOutMinutes = 5;
    }

    /**
     * The Living Tribunal's delay, trial, fight and limit per world.
     */
    public static class Tribunal {
        @Config.Comment("Master switch. When false the Living Tribunal never comes.")
        public boolean enabled = true;

        /**
         * This field and maxDelayMinutes each accept 0 to 100000. Neither annotation checks the
         * two against each other.
         */
        @Config.Comment("Fewest minutes after Eternity is contained before the Tribunal takes whoever contained him.")
        @Config.RangeInt(min = 0, max = 100000)
        public int minDelayMinutes = 8;

        @Config.Comment("Most minutes after Eternity is contained before the Tribunal takes whoever contained him.")
        @Config.RangeInt(min = 0, max = 100000)
        public int maxDelayMinutes = 15;

        /**
         * At two points at best per answer, 12 points means six answers. At 11 one answer may
         * score 1. At 10, either two answers may score 1 or one may score 0.
         */
        @Config.Comment({"Points needed to be acquitted, out of 12. Every answer scores 2 at best.",
                "At 11 a single imperfect answer is forgiven; nothing more."})
        @Config.RangeInt(min = 0, max = 12)
        public int acquittalScore = 11;

        /**
         * Without a charged Regulator, a 20-damage blow counts as 2, so the default 8000 would
         * take 4000 such blows.
         */
        @Config.Comment({"Damage he takes before he is beaten to his knees, if you choose to fight him.",
                "Without a charged Astral Regulator in hand, your blows do a tenth as much."})
        @Config.RangeDouble(min = 1, max = 10_000_000)
        public double health = 8000;

        /**
         * The range starts at -1 so the no-limit value passes the bound check.
         */
        @Config.Comment({"How many Living Tribunals each world holds. Once that many have been absorbed into Astral",
                "Regulators, he never comes again. -1 for no limit."})
        @Config.RangeInt(min = -1, max = 100000)
        public int perWorld = 1;

        /**
         * Twelve seconds by default is the whole window for absorbing him with the Regulator. The
         * floor is one second.
         */
        @Config.Comment("Seconds he stays down once beaten. Absorb him with the Regulator before he rises, fully healed.")
        @Config.RangeInt(min = 1, max = 600)
        public int downSeconds = 12;
    }

    /**
     * The Cosmic Comet's appearances, flight, heat and toughness, with overworld and space values
     * kept side by side.
     */
    public static class Comet {
        @Config.Comment("Master switch. When false the comet never appears.")
        public boolean enabled = true;

        /**
         * This is an average, not a fixed gap. The 0.05-hour floor is three minutes.
         */
        @Config.Comment({"Average hours players spend in the overworld between sightings. It is only ever seen while",
                "someone is there to see it."})
        @Config.RangeDouble(min = 0.05, max = 100000)
        public double overworldMeanHours = 48;

        @Config.Comment("Average hours players spend in the space dimension between its visits there.")
        @Config.RangeDouble(min = 0.05, max = 100000)
        public double spaceMeanHours = 8;

        /**
         * This is a dimension id with no range check. Any string is accepted here.
         */
        @Config.Comment("The space dimension, where it drifts slowly through the void. Ad Astra's Earth orbit by default.")
        public String spaceDimension = "ad_astra:earth_orbit";

        @Config.Comment("Seconds it may spend beyond every player's render distance before it is gone.")
        @Config.RangeInt(min = 5, max = 3600)
        public int escapeSeconds = 180;

        @Config.Comment("Height it flies at over the overworld.")
        @Config.RangeInt(min = 260, max = 4000)
        public int overworldAltitude = 600;

        @Config.Comment("Height it drifts at in space.")
        @Config.RangeInt(min = 0, max = 4000)
        public int spaceAltitude = 180;

        @Config.Comment("Blocks per second it flies over the overworld.")
        @Config.RangeDouble(min = 0.5, max = 200)
        public double overworldSpeed = 14;

        @Config.Comment("Blocks per second it drifts in space.")
        @Config.RangeDouble(min = 0.1, max = 200)
        public double spaceSpeed = 2.5;

        @Config.Comment("In space it is so vast and bright it can be seen, and followed, from this many blocks away.")
        @Config.RangeInt(min = 64, max = 20000)
        public int spaceSightRange = 2500;

        @Config.Comment("Minutes it lingers in space before it moves on, unless someone is close to it.")
        @Config.RangeInt(min = 1, max = 100000)
        public int spaceVisitMinutes = 40;

        @Config.Comment("Radius of the rock, in blocks. There is only one comet, so it is the same size everywhere.")
        @Config.RangeDouble(min = 1, max = 60)
        public double radius = 4;

        @Config.Comment("Distance from its surface at which its heat starts to burn, over the overworld.")
        @Config.RangeDouble(min = 4, max = 1000)
        public double overworldHeatRange = 80;

        @Config.Comment("Distance from its surface at which its heat starts to burn, in space.")
        @Config.RangeDouble(min = 4, max = 1000)
        public double spaceHeatRange = 240;

        @Config.Comment({"Damage per second its heat deals at its surface, before the share of max health below.",
                "Armour, resistance and fire resistance do nothing against it. Only absorption soaks it up."})
        @Config.RangeDouble(min = 0, max = 100000)
        public double heatDamage = 15;

        /**
         * For a victim with 20 maximum health, this share alone burns 10 a second at the surface.
         * For one with 40 it burns 20, so more hearts do not lengthen the time spent there.
         */
        @Config.Comment({"Share of the victim's max health its heat burns away per second at its surface.",
                "Because it scales with max health, extra hearts do not help. Absorption does."})
        @Config.RangeDouble(min = 0, max = 100)
        public double heatMaxHealthShare = 0.5;

        @Config.Comment("Heat multiplier over the overworld, where its fire is thinned by the air.")
        @Config.RangeDouble(min = 0, max = 10)
        public double overworldHeatScale = 0.6;

        @Config.Comment({"How close to the edge of its hitbox you must be for blows to land, in blocks.",
                "Anything thrown from farther away burns up before it arrives."})
        @Config.RangeDouble(min = 1, max = 256)
        public double strikeReach = 8;

        @Config.Comment("Damage it takes before it cracks open.")
        @Config.RangeDouble(min = 1, max = 10_000_000)
        public double health = 6000;

        /**
         * At the defaults, 0.03 of 6000 is 180 a blow, so cracking it takes at least 34 capped
         * blows.
         */
        @Config.Comment("Largest share of its health a single blow can remove.")
        @Config.RangeDouble(min = 0.0001, max = 1)
        public double maxHitFraction = 0.03;
    }

    /**
     * What an uncontained death does to the world: one duration and three switches.
     */
    public static class Apocalypse {
        @Config.Comment({"Whether an uncontained death ends the world. When false, the universe simply heals",
                "after the supernova, as if it had been contained."})
        public boolean worldCanEnd = true;

        /**
         * The floor of 1 minute means the unmaking cannot be set to zero length.
         */
        @Config.Comment("Minutes reality spends coming apart before the final collapse.")
        @Config.RangeInt(min = 1, max = 100000)
        public int unmakingMinutes = 30;

        @Config.Comment("Whether the unmaking corrupts and tears apart terrain around players.")
        public boolean corruptTerrain = true;

        @Config.Comment("Whether the final collapse erases the land around every player into nothing.")
        public boolean oblivionErasesTerrain = true;
    }

    /**
     * When and where Eternity roams. Its minute-based timers, its -1 "never" value, and its list
     * of barred dimensions are all read from this one instance.
     */
    public static class Roaming {
        @Config.Comment("Master switch. When false Eternity stops moving and never appears.")
        public boolean enabled = true;

        /**
         * This field and maxRiftMinutes each accept 1 to 600. Neither annotation checks the two
         * against each other.
         */
        @Config.Comment("Shortest time, in minutes, between two of Eternity's rifts.")
        @Config.RangeInt(min = 1, max = 600)
        public int minRiftMinutes = 6;

        @Config.Comment("Longest time, in minutes, between two of Eternity's rifts.")
        @Config.RangeInt(min = 1, max = 600)
        public int maxRiftMinutes = 15;

        /**
         * The floor is ten seconds and the default is 100 seconds, a little under two minutes.
         */
        @Config.Comment("Seconds between a player completing all six stones and Eternity arriving.")
        @Config.RangeInt(min = 10, max = 3600)
        public int encounterDelaySeconds = 100;

        @Config.Comment("Minutes before Eternity returns to someone who still holds all six stones.")
        @Config.RangeInt(min = 1, max = 1440)
        public int repeatEncounterMinutes = 30;

        /**
         * The range starts at -1 so "never" passes the bound check. Since -1 is also the default,
         * a slain Eternity does not reform unless this is changed.
         */
        @Config.Comment("Minutes after being slain before Eternity reforms. -1 means never.")
        @Config.RangeInt(min = -1, max = 100000)
        public int rebirthMinutes = -1;

        /**
         * This starts as an empty ArrayList, so no dimension is barred by default. Entries use the
         * namespace:path ids shown in the text.
         */
        @Config.Comment("Dimensions Eternity will never enter, by id: \"minecraft:the_nether\", \"ad_astra:moon\", ...")
        public List<String> blacklistedDimensions = new ArrayList<String>();

        @Config.Comment("Seconds a rift stays open after Eternity passes through. Anyone who steps into it follows him.")
        @Config.RangeInt(min = 0, max = 600)
        public int riftLingerSeconds = 30;

        /**
         * The range is 1 to 20. The default multiplies his size eightfold in space.
         */
        @Config.Comment("Size multiplier in space: Ad Astra's planets and orbits.")
        @Config.RangeDouble(min = 1, max = 20)
        public double spaceScale = 8;
    }

    /**
     * Eternity's fight: damage he takes and deals, his terrain destruction and his regeneration.
     */
    public static class Combat {
        /**
         * Seven entries cover stone counts 0 to 6. Holding three scales a blow to 0.07 of itself,
         * holding all six leaves it whole, and holding none scales it to zero. Unlike the other
         * numbers, this array has no range annotation.
         */
        @Config.Comment({"Damage Eternity takes, scaled by how many stones the attacker holds (index = stone count).",
                "Without stones you cannot touch him."})
        public double[] stoneDamageScale = {0.0, 0.01, 0.03, 0.07, 0.14, 0.30, 1.0};

        /**
         * This is a share rather than an amount, so the cap follows Eternity's health whatever
         * that is.
         */
        @Config.Comment("Largest share of Eternity's health a single hit can remove.")
        @Config.RangeDouble(min = 0.001, max = 1)
        public double maxHitFraction = 0.035;

        /**
         * With 20 maximum health, a worthy victim loses 6 to a touch at 0.30, while an unworthy
         * one loses all 20 at 1.0. Both ranges reach 10, ten times a full health bar.
         */
        @Config.Comment("Share of a victim's max health removed by Eternity's touch, when they hold all six stones.")
        @Config.RangeDouble(min = 0, max = 10)
        public double unmakeFraction = 0.30;

        @Config.Comment("Share of a victim's max health removed by Eternity's touch, when they do not hold all six.")
        @Config.RangeDouble(min = 0, max = 10)
        public double unmakeFractionUnworthy = 1.0;

        @Config.Comment("Whether his attacks tear up the terrain: black holes devour blocks, lances carve trenches, impacts leave craters.")
        public boolean destroyTerrain = true;

        /**
         * The range is 4 to 64 blocks, and the default radius is 40.
         */
        @Config.Comment("Event horizon radius a black hole grows to, in blocks. Larger in space.")
        @Config.RangeDouble(min = 4, max = 64)
        public double singularityRadius = 40;

        /**
         * The range allows 0, so the per-tick budget can be set to nothing.
         */
        @Config.Comment("Blocks a black hole may devour per tick. Lower this if it lags your server.")
        @Config.RangeInt(min = 0, max = 20000)
        public int singularityBlocksPerTick = 700;

        /**
         * At 0.01 a second, he regains his whole bar after 100 seconds with no worthy fighter.
         */
        @Config.Comment("Health share Eternity regains per second when nobody worthy is fighting him.")
        @Config.RangeDouble(min = 0, max = 1)
        public double regenPerSecond = 0.01;
    }

    /**
     * The client spec's predicate accepts only the category name "client", the same string as this
     * category's field name. Every other category fails that test and is left to the common spec.
     */
    public static class Client {
        @Config.Comment("Strength of the darkening, fog and dread while Eternity shares your dimension.")
        @Config.RangeDouble(min = 0, max = 2)
        public double presenceStrength = 1.0;

        @Config.Comment("Camera shake during encounters and the finale.")
        public boolean screenShake = true;

        @Config.Comment("Softens full-screen flashes. Turn on if you are sensitive to flashing light.")
        public boolean reduceFlashing = false;

        @Config.Comment("Lets Eternity drag your gaze toward him when he stares at you.")
        public boolean forcedGaze = true;

        @Config.Comment("Applies post-processing distortion (chromatic split, desaturation) at key moments.")
        public boolean distortionShaders = true;

        @Config.Comment({"In the Nexus of All Realities the horizon leans gently and the view slowly breathes.",
                "Off, or with reduceFlashing on, the view holds still."})
        public boolean nexusWarp = true;

        @Config.Comment({"Shows your true health and maximum in the bottom left of the screen. With more than ten hearts' worth,",
                "the hearts above the hotbar always stay one row, showing how full you are, however much health you have."})
        public boolean healthCounter = true;
    }

    /**
     * This must be handed the mod event bus. Both Config.register calls take the same class, and
     * their predicates are exact complements, equals versus its negation on "client", so each
     * category name is accepted by exactly one of the two specs.
     */
    public static void register(IEventBus modBus) {
        // applyCommon is passed as this spec's callback, so whenever the helper runs that
        // callback, the hooks are refreshed from the common fields.
        Config.register(modBus, ModConfig.Type.COMMON, EternityConfig.class,
                EternityConfig::applyCommon,
                category -> !category.equals("client"));
        // The callback given to the client spec does nothing. No client field is copied anywhere
        // by this class.
        Config.register(modBus, ModConfig.Type.CLIENT, EternityConfig.class,
                () -> {

                },
                category -> category.equals("client"));
        // This runs the copy once immediately, from whatever the fields hold now. The four hooks
        // are therefore set before register returns, not only when the helper runs the callback.
        applyCommon();
    }

    /**
     * Three of the four assignments install lambdas that read a field on every call. The Norse
     * village assignment copies the boolean as it stands. Calling this again replaces the lambdas
     * with equivalent ones and refreshes that copied boolean.
     */
    private static void applyCommon() {
        // The lambda reads stones.generateInfinityStructures each time InfinityStructures asks.
        InfinityStructures.enabled = () -> stones.generateInfinityStructures;
        // This copies the value once: a later change to story.generateNorseVillages reaches
        // HEConfig only through another applyCommon call.
        HEConfig.worldGeneration.GENERATE_NORSE_VILLAGES = story.generateNorseVillages;
        // The lambda reads champion.tierRequired each time TamarataPlanet asks, so the default
        // rocket tier there is 3.
        TamarataPlanet.tier = () -> champion.tierRequired;
        // The lambda reads sovereign.tierRequired each time SovereignMoon asks, so the default
        // rocket tier there is 1.
        SovereignMoon.tier = () -> sovereign.tierRequired;
    }
}
