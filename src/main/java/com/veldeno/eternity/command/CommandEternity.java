/*
 * Implements the operator-only /eternity command. execute reads the first word and either acts
 * directly on Eternity's saved EternityData through the Director singleton, or hands the whole
 * argument array to a private helper per subsystem: comet, tribunal, In-Betweener, Warlock, vault,
 * Champion, Grandmaster, story and relics. Each helper reads its own action word from args[1],
 * which defaults to status everywhere except the vault. Helpers talk to their director's singleton
 * or find loaded entities themselves by walking every server level, and they report back through
 * reply. Bad input ends in a CommandException or a WrongUsageException carrying usage text.
 * getTabCompletions mirrors the same word tree, and storyCompletions answers the story subtree.
 */
package com.veldeno.eternity.command;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.compat.Galacticraft;
import com.veldeno.eternity.compat.InfinityStones;
import com.veldeno.eternity.compat.Relics;
import com.veldeno.eternity.entity.ArmorUpgrade;
import com.veldeno.eternity.entity.EntityAdamWarlock;
import com.veldeno.eternity.entity.EntityChampion;
import com.veldeno.eternity.entity.EntityDestroyer;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.EntityEinherjar;
import com.veldeno.eternity.entity.EntityEternity;
import com.veldeno.eternity.entity.EntityGrandmaster;
import com.veldeno.eternity.entity.EternityDamage;
import com.veldeno.eternity.entity.NorsePose;
import com.veldeno.eternity.entity.SynthDensity;
import com.veldeno.eternity.entity.SynthLink;
import com.veldeno.eternity.entity.SynthPlayer;
import com.veldeno.eternity.lib.infinity.helpers.GauntelHelper;
import com.veldeno.eternity.lib.infinity.snap.SnapHelper;
import com.veldeno.eternity.lib.infinity.snap.SnapResult;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgOmen;
import com.veldeno.eternity.stones.InfinityPatches;
import com.veldeno.eternity.stones.StonePowers;
import com.veldeno.eternity.stones.Stones;
import com.veldeno.eternity.stones.mind.MindControlManager;
import com.veldeno.eternity.story.StoryData;
import com.veldeno.eternity.story.StoryDirector;
import com.veldeno.eternity.world.ChampionData;
import com.veldeno.eternity.world.ChampionDirector;
import com.veldeno.eternity.world.CometData;
import com.veldeno.eternity.world.CometDirector;
import com.veldeno.eternity.world.Dimensions;
import com.veldeno.eternity.world.Director;
import com.veldeno.eternity.world.EternityData;
import com.veldeno.eternity.world.GrandmasterDirector;
import com.veldeno.eternity.world.InBetweenerData;
import com.veldeno.eternity.world.InBetweenerDirector;
import com.veldeno.eternity.world.Kingstable;
import com.veldeno.eternity.world.LoadedEntities;
import com.veldeno.eternity.world.Nexus;
import com.veldeno.eternity.world.NexusDirector;
import com.veldeno.eternity.world.OdinsVault;
import com.veldeno.eternity.world.RelicLedger;
import com.veldeno.eternity.world.Tamarata;
import com.veldeno.eternity.world.TribunalData;
import com.veldeno.eternity.world.TribunalDirector;
import com.veldeno.eternity.world.VaultData;
import com.veldeno.eternity.world.VaultDirector;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The administration command.
 *
 * Requires op level 2.
 *
 * <pre>
 * /eternity status                  phase, position, hunting target
 * /eternity summon                  bring Eternity to the sender now
 * /eternity travel &lt;dimension&gt;     send it to a dimension, keeping its current x and z
 * /eternity hunt [player]           pick a target and turn toward it
 * /eternity release                 stop hunting
 * /eternity omen &lt;1-6&gt; [player]    send one of the six omens to a player
 * /eternity stones [player]         list the Infinity Stones on a player
 * /eternity relics [release &lt;kind&gt;] who holds each relic, or let one go
 * /eternity wound &lt;percent&gt;        deal damage
 * /eternity slay                    actually kill him
 * /eternity doom [0-1]              force the end: reality begins to unmake
 * /eternity restore                 end the end: reality holds again
 * /eternity recover                 end the end AND bring the world back: placed blocks return
 * /eternity comet ...               status/summon/wound/depart/restore the comet
 * /eternity tribunal ...            status, summon him for a player, pardon a player
 * /eternity inbetweener ...        status, visit, wrath, the masters, revive, reset
 * /eternity warlock ...            status, summon/showcase/dismiss, fight/calm, move, wound
 * /eternity vault ...              Odin's Vault: the Destroyer and the Einherjar
 * /eternity champion ...           visit, summon, rage level, break/strand Tamarata, restore, dismiss
 * /eternity grandmaster ...        begin, magus, cheat, seize, move/strike, showcase, act
 * /eternity story ...              the mainline, step by step
 * /eternity reset                   forget everything
 * </pre>
 */
public class CommandEternity extends LegacyCommand {

    /**
     * Candidates for the first word in tab completion. The list holds the same 30 words the
     * execute switch accepts, so a new top-level case needs an entry here as well, or it will run
     * but never complete.
     */
    private static final String[] SUBCOMMANDS = {"status", "summon", "travel", "hunt", "release", "omen", "stones", "relics", "wound", "slay", "doom", "restore", "recover", "reset", "comet", "tribunal", "nexus", "inbetweener", "warlock", "champion", "vault", "grandmaster", "story", "magusfight", "snap", "mindcontrol", "synths", "synthbeam", "synthprojection", "synthdensity"};

    @Override
    public String getName() {
        return "eternity";
    }

    @Override
    public String getUsage(CommandSourceStack sender) {
        return "/eternity <status|summon|travel <dim>|hunt [player]|release|omen <1-6> [player]|stones [player]|relics [release <kind>]|wound <percent>|slay|doom [0-1]|restore|recover|reset|comet ...|tribunal ...|nexus [player]|inbetweener ...|warlock ...|champion ...|vault ...|grandmaster ...|story ...|snap <bringback|recreate>|mindcontrol|synths [slot]|synthbeam [start|stop]|synthprojection|synthdensity <phase|dense>>";
    }

    @Override
    public int getRequiredPermissionLevel() {
        return 2;
    }

    @Override
    public void execute(MinecraftServer server, CommandSourceStack sender, String[] args) throws CommandException {
        // An empty argument list is rejected before any state is read, so args[0] always exists in
        // the cases below.
        if (args.length == 0) throw new WrongUsageException(getUsage(sender));
        Director director = Director.INSTANCE;
        // data is the live object that several cases change in place. Cases that change its fields
        // call m_77762_ afterwards: release and reset do, and wound does when no body exists.
        EternityData data = director.data();

        switch (args[0]) {
            case "status": {
                EntityEternity body = director.body();
                reply(sender, "Phase " + data.phase + " in dimension " + data.dimension.m_135782_() + String.format(" at %.0f %.0f %.0f", data.x, data.y, data.z));
                // Times are kept in ticks and shown in seconds by dividing by 20, clamped at zero.
                // With nextRiftAt 3400 and clock 1000 the line reads 120s. The -1 that reset
                // stores shows as 0s rather than a negative.
                reply(sender, String.format("Health %.1f%%, body %s, travelling %s, next rift in %ds", data.health * 100f, body == null ? "dissolved" : "present (" + body.getState() + ")", director.isTravelling(), Math.max(0, (data.nextRiftAt - data.clock) / 20)));
                if (data.target != null) {
                    reply(sender, "Hunting " + name(server, data.target) + " for " + Math.max(0, (data.huntUntil - data.clock) / 20) + "s more");
                }
                // One line per marked player, named through name(). A negative encounterAt is
                // treated as no arrival scheduled, so the arrival part is left off.
                for (UUID id : data.marks.keySet()) {
                    EternityData.Mark mark = data.marks.get(id);
                    reply(sender, " - " + name(server, id) + ": " + InfinityStones.count(mark.everMask) + " stone types"
                            + (mark.encounterAt >= 0 ? ", arriving in " + (mark.encounterAt - data.clock) / 20 + "s" : ""));
                }
                break;
            }

            case "summon": {
                // The sender must be a player. After ensureAlive, the sender becomes the hunt
                // target with the same 6000 that hunt passes, and Eternity travels to the point
                // destinationNear computes, 40 blocks out in front of them.
                ServerPlayer player = getCommandSenderAsPlayer(sender);
                ensureAlive(data);
                director.startHunt(player, 6000);
                director.travel(destinationNear(player));
                reply(sender, "The sky opens.");
                break;
            }

            case "travel":
                if (args.length < 2) throw new WrongUsageException("/eternity travel <dimension>");
                ensureAlive(data);
                ResourceKey<Level> dim = parseDimension(server, args[1]).m_46472_();
                // Only the dimension changes. x and z come from the saved data, and y is fixed at
                // 140 whatever the terrain there.
                director.travel(new Director.Destination(dim, data.x, 140.0, data.z));
                reply(sender, "Eternity tears toward dimension " + dim.m_135782_() + ".");
                break;

            case "hunt": {
                // With a name, any player getPlayer finds can be the target. Without one, the
                // sender must be a player.
                ServerPlayer player = args.length > 1 ? getPlayer(server, sender, args[1]) : getCommandSenderAsPlayer(sender);
                ensureAlive(data);
                director.startHunt(player, 6000);
                reply(sender, "Eternity turns toward " + player.m_7755_().getString() + ".");
                break;
            }

            case "release":
                // Only a hunt is dropped back to ROAMING with its target cleared. In any other
                // phase nothing changes, yet the same reply is sent.
                if (data.phase == EternityData.Phase.HUNTING) {
                    data.phase = EternityData.Phase.ROAMING;
                    data.target = null;
                    data.m_77762_();
                }
                reply(sender, "Eternity loses interest.");
                break;

            case "omen": {
                if (args.length < 2) throw new WrongUsageException("/eternity omen <1-6> [player]");
                // parseInt bounds the level to 1..6. Only level 6 sends 400 as the second MsgOmen
                // value; levels 1 to 5 send 0. The message goes to the named player, or to the
                // sender when no name follows.
                int level = parseInt(args[1], 1, 6);
                ServerPlayer player = args.length > 2 ? getPlayer(server, sender, args[2]) : getCommandSenderAsPlayer(sender);
                EternityNetwork.send(new MsgOmen(level, level == 6 ? 400 : 0), player);
                break;
            }

            case "stones": {
                ServerPlayer player = args.length > 1 ? getPlayer(server, sender, args[1]) : getCommandSenderAsPlayer(sender);
                // held is a bitmask of stone types. Each stone is printed in lower case when its
                // InfinityStones.bit is set, so a player holding none gets just their name
                // followed by holds:. The lines from StonePowers.report follow, one reply each.
                int held = InfinityStones.scan(player);
                StringBuilder line = new StringBuilder(player.m_7755_().getString()).append(" holds:");
                for (EnumInfinityStone stone : EnumInfinityStone.values()) {
                    if ((held & InfinityStones.bit(stone)) != 0) line.append(' ').append(stone.name().toLowerCase());
                }
                reply(sender, line.toString());
                for (String report : StonePowers.report(player)) reply(sender, report);
                break;
            }

            case "snap": {
                // Snaps by hand, only when the stones are active and the sender wields a full,
                // charged gauntlet. The creative mode is offered only when the config allows it.
                ServerPlayer player = getCommandSenderAsPlayer(sender);
                // A missing word leaves mode null, and so does any word other than bringback,
                // recreate, or creative while snapCreative is on. Both end in the usage error, and
                // the creative option appears in that text only when the config allows it.
                SnapResult mode = null;
                if (args.length > 1) {
                    mode = switch (args[1]) {
                        case "bringback" -> SnapResult.BRINGBACK;
                        case "recreate" -> SnapResult.RECREATE;
                        case "creative" -> SnapResult.SnapConfig.snapCreative ? SnapResult.CREATIVE : null;
                        default -> null;
                    };
                }
                if (mode == null) {
                    throw new WrongUsageException("/eternity snap <bringback|recreate" + (SnapResult.SnapConfig.snapCreative ? "|creative>" : ">"));
                }
                // If any of the three checks fails, the command ends with no message at all. The
                // charge is tested on whatever GauntelHelper.wielded returns for the player.
                if (Stones.active() && GauntelHelper.hasFullGauntlet(player)) {
                    if (InfinityPatches.charged(GauntelHelper.wielded(player))) {
                        SnapHelper.snap(player, mode);
                    }
                }
                break;
            }

            case "synths":
                // The slot is typed 1-based within 1..64 and passed 0-based, so synths 1 passes 0.
                // With no slot given, -1 is passed.
                SynthLink.open(getCommandSenderAsPlayer(sender), args.length > 1 ? parseInt(args[1], 1, 64) - 1 : -1);
                break;
            case "synthbeam":
                // Only the exact word stop releases the beam; no argument, or any other word,
                // fires it.
                if (args.length > 1 && "stop".equals(args[1])) {
                    SynthPlayer.release(getCommandSenderAsPlayer(sender));
                } else {
                    SynthPlayer.fire(getCommandSenderAsPlayer(sender));
                }
                break;
            case "synthprojection":
                SynthPlayer.toggleProjection(getCommandSenderAsPlayer(sender));
                break;
            case "synthdensity":
                // Only the exact word dense selects DENSE; a missing or different word selects
                // PHASED.
                SynthDensity.toggle(getCommandSenderAsPlayer(sender), args.length > 1 && "dense".equals(args[1])
                        ? SynthDensity.Mode.DENSE : SynthDensity.Mode.PHASED);
                break;

            case "mindcontrol":
                // Does nothing, and sends no message, unless Stones.active() is true.
                if (Stones.active()) MindControlManager.reach(getCommandSenderAsPlayer(sender));
                break;

            case "relics":
                relics(server, sender, args);
                break;

            case "wound": {
                if (args.length < 2) throw new WrongUsageException("/eternity wound <percent>");
                // percent is bounded 0..100. With a body, its m_21223_ value drops by that share
                // of m_21233_, floored at 1: at 80 of 100 with percent 25 it becomes max(1, 80 -
                // 25) = 55. Without a body, the stored fraction data.health drops instead, floored
                // at 0.01: 0.5 minus 0.6 gives 0.01. Neither path reaches zero.
                double percent = parseDouble(args[1], 0, 100);
                EntityEternity body = director.body();
                if (body != null) {
                    body.m_21153_((float) Math.max(1.0, body.m_21223_() - body.m_21233_() * percent / 100.0));
                } else {
                    data.health = (float) Math.max(0.01, data.health - percent / 100.0);
                    data.m_77762_();
                }
                reply(sender, "Eternity bleeds starlight.");
                break;
            }

            case "slay": {
                EntityEternity body = director.body();
                // slay needs a present body, unlike wound, which can fall back to the saved
                // health. The damage source is built from the sending player, so the sender must
                // be a player.
                if (body == null) throw new CommandException("Eternity has no body nearby; use /eternity summon first.");
                body.m_6667_(getCommandSenderAsPlayer(sender).m_269291_().m_269075_(getCommandSenderAsPlayer(sender)));
                break;
            }

            case "doom":
                // progress defaults to 0 and is bounded 0..1 before it goes to forceUnmaking.
                float progress = args.length > 1 ? (float) parseDouble(args[1], 0, 1) : 0;
                director.forceUnmaking(progress);
                reply(sender, "Reality begins to unmake itself.");
                break;

            case "restore":
                director.restoreReality(server);
                reply(sender, "Reality holds.");
                break;

            case "recover":
                // recoverWorld returns a block count. Zero or less selects the message saying
                // nothing needs putting back.
                int blocks = director.recoverWorld(server);
                reply(sender, blocks > 0
                        ? "Reality holds, and the world comes back: " + blocks + " blocks to put back."
                        : "Reality holds. The end of the world took nothing that needs putting back.");
                break;

            case "comet":
                comet(server, sender, args);
                break;

            case "tribunal":
                tribunal(server, sender, args);
                break;

            case "inbetweener":
                inBetweener(server, sender, args);
                break;

            case "warlock":
                warlock(server, sender, args);
                break;

            case "champion":
                champion(server, sender, args);
                break;

            case "vault":
                vault(server, sender, args);
                break;

            case "grandmaster":
                grandmaster(server, sender, args);
                break;

            case "story":
                story(sender, args);
                break;

            // Shortcut for `story magusfight`; with no step given, the fight starts.
            case "magusfight": {
                // Only args[0] is dropped. So '/eternity magusfight look worn' passes {look,
                // worn}, the same array that '/eternity story magusfight look worn' builds from
                // args[2] on.
                String[] rest = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length)
                                                : new String[]{"start"};
                reply(sender, StoryDirector.INSTANCE.command(getCommandSenderAsPlayer(sender),
                        "magusfight", rest));
                break;
            }

            case "nexus": {
                ServerPlayer player = args.length > 1 ? getPlayer(server, sender, args[1]) : getCommandSenderAsPlayer(sender);
                // A named player is sent if one is given, otherwise the sender, who must then be a
                // player.
                NexusDirector.INSTANCE.enter(player);
                reply(sender, player.m_7755_().getString() + " falls into the Nexus of All Realities.");
                break;
            }

            case "reset":
                // Reality is restored first only from UNMAKING or VOID. Then the body is removed
                // and the saved state becomes a fresh ROAMING one: full health, no target,
                // nextRiftAt -1 and no marks. That ROAMING phase is what lets ensureAlive pass
                // again after the end.
                if (data.phase == EternityData.Phase.UNMAKING || data.phase == EternityData.Phase.VOID) {
                    director.restoreReality(server);
                }
                director.vanish();
                data.phase = EternityData.Phase.ROAMING;
                data.target = null;
                data.health = 1f;
                data.nextRiftAt = -1;
                data.marks.clear();
                data.m_77762_();
                reply(sender, "Eternity forgets everything.");
                break;

            default:
                // An unknown first word gets the full usage text.
                throw new WrongUsageException(getUsage(sender));
        }
    }

    private static void comet(MinecraftServer server, CommandSourceStack sender, String[] args) throws CommandException {
        CometDirector comet = CometDirector.INSTANCE;
        CometData data = comet.data();
        // A bare '/eternity comet' means status.
        String action = args.length > 1 ? args[1] : "status";
        switch (action) {
            case "status":
                // The position is shown only while data.isVisible() is true. Integrity comes from
                // the director as a fraction and is shown as a percent. lostTicks / 20 is set
                // beside the configured escapeSeconds, and the breaker is named only when that
                // string is not empty.
                reply(sender, "Comet " + data.phase + (data.isVisible() ? " in dimension " + data.dimension.m_135782_() + String.format(" at %.0f %.0f %.0f", data.x, data.y, data.z) : ""));
                reply(sender, String.format("Integrity %.1f%%, unseen for %ds of %ds%s",
                        comet.integrity(data) * 100f, data.lostTicks / 20, EternityConfig.comet.escapeSeconds,
                        data.breaker.isEmpty() ? "" : ", last struck by " + data.breaker));
                break;
            case "summon": {
                ServerPlayer player = getCommandSenderAsPlayer(sender);
                // Only SHATTERED and CRACKING refuse a summon; every other phase lets appear run.
                // The space flag is true when the player's level matches the configured space
                // dimension, or when Galacticraft reports it as space.
                if (data.phase == CometData.Phase.SHATTERED)
                    throw new CommandException("The comet was broken open; it will never return. Use /eternity comet restore first.");
                if (data.phase == CometData.Phase.CRACKING)
                    throw new CommandException("The comet is already breaking open.");
                boolean space = Dimensions.is(player.m_9236_(), EternityConfig.comet.spaceDimension) || Galacticraft.isSpace(player.m_9236_());
                comet.appear(player, space);
                reply(sender, "A light tears across the sky.");
                break;
            }
            case "wound":
                if (args.length < 3) throw new WrongUsageException("/eternity comet wound <percent>");
                // Requires a third word. The percent, bounded 0..100, is passed as a fraction, so
                // 25 becomes 0.25, together with sender.m_81368_().
                comet.wound(parseDouble(args[2], 0, 100) / 100.0, sender.m_81368_());
                reply(sender, String.format("The comet's integrity is %.1f%%.", comet.integrity(data) * 100f));
                break;
            case "depart":
                comet.depart();
                reply(sender, "The comet slips away.");
                break;
            case "restore":
                comet.restore();
                reply(sender, "The comet is whole again, somewhere out in the dark.");
                break;
            default:
                throw new WrongUsageException("/eternity comet <status|summon|wound <percent>|depart|restore>");
        }
    }

    private static void tribunal(MinecraftServer server, CommandSourceStack sender, String[] args) throws CommandException {
        TribunalDirector tribunal = TribunalDirector.INSTANCE;
        TribunalData data = tribunal.data();
        String action = args.length > 1 ? args[1] : "status";
        switch (action) {
            case "status": {
                String target = data.target == null ? "nobody" : name(server, data.target);
                // Three states, tested in order. It is judging when isJudging() is true; otherwise
                // a countdown while summonAt is zero or more, in ticks / 20 clamped at 0;
                // otherwise watching. The target reads nobody when data.target is null.
                reply(sender, "The Living Tribunal is " + (tribunal.isJudging() ? "judging " + target
                        : data.summonAt >= 0 ? "coming for " + target + " in " + Math.max(0L, (data.summonAt - data.clock) / 20) + "s"
                        : "watching"));
                int limit = EternityConfig.tribunal.perWorld;
                // A negative perWorld limit is shown as unlimited.
                reply(sender, "Absorbed " + data.absorbed + " of " + (limit < 0 ? "unlimited" : String.valueOf(limit)) + " this world holds");
                reply(sender, "Cast out: " + (data.banished.isEmpty() ? "nobody" : String.join(", ", data.banished.values())));
                break;
            }
            case "summon": {
                ServerPlayer player = args.length > 2 ? getPlayer(server, sender, args[2]) : getCommandSenderAsPlayer(sender);
                // A false return from summon becomes the error below instead of a reply.
                if (!tribunal.summon(player)) throw new CommandException("The Living Tribunal is already sitting in judgement.");
                reply(sender, "He comes for " + player.m_7755_().getString() + ".");
                break;
            }
            case "pardon":
                if (args.length < 3) throw new WrongUsageException("/eternity tribunal pardon <player>");
                // The name is passed exactly as typed. A false return is reported as the name
                // never having been cast out.
                if (!tribunal.pardon(args[2])) throw new CommandException(args[2] + " was never cast out.");
                reply(sender, args[2] + " may return.");
                break;
            default:
                throw new WrongUsageException("/eternity tribunal <status|summon [player]|pardon <player>>");
        }
    }

    private static void inBetweener(MinecraftServer server, CommandSourceStack sender, String[] args) throws CommandException {
        InBetweenerDirector director = InBetweenerDirector.INSTANCE;
        InBetweenerData data = director.data();
        String action = args.length > 1 ? args[1] : "status";
        switch (action) {
            case "status": {
                String visitor = director.visitorName(server);
                Vec3 drift = director.driftPoint();
                // The first matching description wins: absorbed, then drifting when driftPoint()
                // is not null, then broken, then in his glass. The coordinates that follow are
                // always the Nexus junction, floored, never the drift point.
                reply(sender, "The In-Betweener is "
                        + (data.inBetweenerAbsorbed ? "inside an Astral Regulator"
                                : drift != null ? String.format("drifting empty through the Nexus near %d %d %d",
                                        (int) drift.f_82479_, (int) drift.f_82480_, (int) drift.f_82481_)
                                : data.broken ? "lying outside his broken glass" : "in his glass")
                        + (visitor != null ? ", with " + visitor : "")
                        + String.format(", at %d %d %d in dimension %s",
                                (int) Math.floor(Nexus.JUNCTION_X),
                                (int) Math.floor(Nexus.JUNCTION_Y),
                                (int) Math.floor(Nexus.JUNCTION_Z),
                                Nexus.dimension().m_135782_()));
                // Three cases: wearsGem(); otherwise gemTaken, with the holder's name; otherwise
                // the gem is not his.
                reply(sender, "Soul Gem: " + (director.wearsGem() ? "on his brow" : data.gemTaken
                        ? "taken by " + data.gemHolder : "not his (one exists elsewhere, or holdsSoulStone is off)"));
                if (data.wrathAt >= 0) reply(sender, "Order and Chaos arrive in " + Math.max(0L, (data.wrathAt - data.clock) / 20) + "s");
                // Only the absorbed beings are listed, so this line appears only when at least one
                // of the three flags is set.
                if (data.inBetweenerAbsorbed || data.orderAbsorbed || data.chaosAbsorbed) {
                    reply(sender, "Inside Astral Regulators:" + (data.inBetweenerAbsorbed ? " the In-Betweener" : "")
                            + (data.orderAbsorbed ? " Master Order" : "") + (data.chaosAbsorbed ? " Lord Chaos" : ""));
                }
                reply(sender, "He remembers " + data.memories.size() + " visitors and refuses " + data.castOut.size());
                break;
            }
            case "visit": {
                ServerPlayer player = args.length > 2 ? getPlayer(server, sender, args[2]) : getCommandSenderAsPlayer(sender);
                InBetweenerDirector.visit(player);
                reply(sender, player.m_7755_().getString() + " stands at the edge of the grey.");
                break;
            }
            case "wrath":
                // Hastening the wrath is refused while data.broken is false.
                if (!data.broken) throw new CommandException("His glass is whole; Order and Chaos have no reason to come.");
                director.hastenWrath();
                reply(sender, "Order and Chaos arrive.");
                break;
            case "masters": {
                ServerPlayer player = args.length > 2 ? getPlayer(server, sender, args[2]) : getCommandSenderAsPlayer(sender);
                // The player must already stand in the Nexus dimension, checked by comparing their
                // level's key with Nexus.dimension().
                if (player.m_9236_().m_46472_() != Nexus.dimension())
                    throw new CommandException("They only come to the Nexus. Use /eternity inbetweener visit first.");
                director.summonMasters(player);
                reply(sender, "Master Order and Lord Chaos turn their attention to " + player.m_7755_().getString() + ".");
                break;
            }
            case "revive":
                director.revive();
                reply(sender, "He is back in his glass, colour and all. He still remembers everyone.");
                break;
            case "reset":
                director.restore();
                reply(sender, "His glass is whole, he and his masters are back if they were absorbed, the gem is on his brow unless a Soul Stone exists elsewhere, and he remembers nobody.");
                break;
            default:
                throw new WrongUsageException("/eternity inbetweener <status|visit [player]|wrath|masters [player]|revive|reset>");
        }
    }

    private static void warlock(MinecraftServer server, CommandSourceStack sender, String[] args) throws CommandException {
        String action = args.length > 1 ? args[1] : "status";
        // The Warlock is looked up once, before the switch, so every action sees the same one, or
        // null when none is loaded. Only status, summon and showcase accept null; the other
        // actions go through requireWarlock.
        EntityAdamWarlock warlock = findWarlock(server);
        switch (action) {
            case "status":
                if (warlock == null) {
                    reply(sender, "Adam Warlock is nowhere near.");
                    break;
                }
                reply(sender, String.format("Adam Warlock is %s in dimension %s at %.0f %.0f %.0f, %.0f of %.0f health%s%s",
                        warlock.getState().name().toLowerCase(), warlock.m_9236_().m_46472_().m_135782_(),
                        warlock.m_20185_(), warlock.m_20186_(), warlock.m_20189_(),
                        warlock.m_21223_(), warlock.m_21233_(),
                        warlock.isEvolved() ? ", evolved" : "",
                        warlock.isShowcase() ? ", showing off" : warlock.isCalm() ? ", pulling his punches" : ""));
                break;
            case "summon":
            case "showcase": {
                ServerPlayer player = args.length > 2 ? getPlayer(server, sender, args[2]) : getCommandSenderAsPlayer(sender);
                // The Warlock findWarlock returned, if any, is passed to m_146870_ before the new
                // one is made. The new one is created in the target player's level, not the
                // sender's.
                if (warlock != null) warlock.m_146870_();
                EntityAdamWarlock fresh = new EntityAdamWarlock(player.m_9236_());
                boolean showcase = "showcase".equals(action);
                // showcase is passed as both flags to arrive, so summon passes false twice. arrive
                // runs before m_7967_ adds the entity to the player's level.
                fresh.arrive(player, showcase, showcase);
                player.m_9236_().m_7967_(fresh);
                reply(sender, showcase
                        ? "Adam Warlock arrives to show " + player.m_7755_().getString() + " what he can do. He will not hurt anyone."
                        : "Adam Warlock comes for " + player.m_7755_().getString() + ".");
                break;
            }
            case "fight":
            case "calm":
                // calm passes true to setCalm and fight passes false. requireWarlock throws when
                // none is loaded.
                requireWarlock(warlock).setCalm("calm".equals(action));
                reply(sender, "calm".equals(action) ? "He pulls his punches." : "He stops holding back.");
                break;
            case "move":
                if (args.length < 3) throw new WrongUsageException("/eternity warlock move <taunt|flyby|combo|volley|beam|dive|cocoon>");
                EntityAdamWarlock.Move move;
                try {
                    // The name is upper-cased with Locale.ROOT before valueOf, so Beam and beam
                    // both match BEAM. An unknown name ends in the same usage text as a missing
                    // one.
                    move = EntityAdamWarlock.Move.valueOf(args[2].toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    throw new WrongUsageException("/eternity warlock move <taunt|flyby|combo|volley|beam|dive|cocoon>");
                }
                requireWarlock(warlock).order(move);
                reply(sender, "He will " + args[2].toLowerCase() + " next.");
                break;
            case "wound":
                if (args.length < 3) throw new WrongUsageException("/eternity warlock wound <percent>");
                EntityAdamWarlock target = requireWarlock(warlock);
                // The Warlock's m_21223_ value drops by the given percent of m_21233_, floored at
                // 2. From 100 of 100, a wound of 99 gives max(2, 1) = 2.
                target.m_21153_((float) Math.max(2, target.m_21223_() - target.m_21233_() * parseDouble(args[2], 0, 100) / 100.0));
                reply(sender, String.format("Adam Warlock has %.0f health left.", target.m_21223_()));
                break;
            case "dismiss":
                requireWarlock(warlock).dismiss();
                reply(sender, "He leaves.");
                break;
            default:
                throw new WrongUsageException("/eternity warlock <status|summon [player]|showcase [player]|fight|calm|move <move>|wound <percent>|dismiss>");
        }
    }

    private static void vault(MinecraftServer server, CommandSourceStack sender, String[] args) throws CommandException {
        // Unlike the other subsystems, a bare '/eternity vault' means visit, so the sender must be
        // a player unless a name follows.
        String action = args.length > 1 ? args[1] : "visit";
        // The vault level is looked up once and shared by every action below.
        ServerLevel world = server.m_129880_(OdinsVault.dimension());
        VaultDirector director = VaultDirector.INSTANCE;
        switch (action) {
            case "visit":
            case "leave": {
                ServerPlayer player = args.length > 2 ? getPlayer(server, sender, args[2]) : getCommandSenderAsPlayer(sender);
                if ("visit".equals(action)) {
                    director.enter(player);
                    reply(sender, "Sent " + player.m_7755_().getString() + " into Odin's Vault.");
                } else {
                    director.leave(player);
                    reply(sender, "Sent " + player.m_7755_().getString() + " out of Odin's Vault.");
                }
                break;
            }
            case "status": {
                VaultData data = VaultData.get();
                EntityDestroyer destroyer = VaultDirector.destroyer(world);
                // back is destroyerBack minus the current game time of the level under
                // Level.f_46428_. Above zero it is shown in seconds, so 600 ticks read 30s.
                long back = data.destroyerBack - server.m_129880_(Level.f_46428_).m_46467_();
                reply(sender, String.format("Odin's Vault (dimension %s): %d inside, %ds of %ds before the Destroyer wakes%s",
                        OdinsVault.dimension().m_135782_(), world.m_6907_().size(),
                        director.alarm() / 20, EternityConfig.vault.destroyerDelay,
                        director.isCalm() ? ", everything pulling its blows" : ""));
                // A standing Destroyer is described first. Otherwise a positive back reports the
                // mending; otherwise the niche text is shown.
                reply(sender, destroyer != null
                        ? String.format("The Destroyer: %s, %.0f/%.0f health", destroyer.getState().name().toLowerCase(), destroyer.m_21223_(), destroyer.m_21233_())
                        : back > 0 ? String.format("The Destroyer is being mended (%ds)", back / 20)
                        : "The Destroyer stands in its niche whenever someone is inside");
                reply(sender, String.format("Einherjar standing: %d", VaultDirector.einherjar(world).size()));
                reply(sender, data.casketTaken ? "The Casket of Ancient Winters was taken by " + data.casketTakenBy
                        : "The Casket of Ancient Winters is on its pedestal");
                // The Tesseract reads never will be when it has not been set out and Relics says
                // one is already claimed.
                reply(sender, String.format("Mjolnir %s; the Tesseract %s",
                        data.mjolnirSet ? "was set out" : "has not been set out yet",
                        data.tesseractSet ? "was set out" : Relics.isClaimed(Relics.Kind.TESSERACT)
                                ? "never will be (one is claimed)" : "has not been set out yet"));
                break;
            }
            case "wake":
                director.wake(requireDestroyer(world));
                reply(sender, "The Destroyer wakes.");
                break;
            case "guards":
                director.postGuards(world);
                reply(sender, "Two of the Einherjar take their posts.");
                break;
            case "calm":
            case "fight":
                director.setCalm(world, "calm".equals(action));
                reply(sender, "calm".equals(action) ? "Everything in the vault pulls its blows." : "Everything in the vault fights for real.");
                break;
            case "move":
                // named matches case-insensitively, and a missing or unknown word gives null and
                // the usage error. The Destroyer is woken before it receives the order.
                EntityDestroyer.Move destroyerMove = args.length > 2 ? named(EntityDestroyer.Move.class, args[2]) : null;
                if (destroyerMove == null) throw new WrongUsageException("/eternity vault move <punch|backhand|hammer|stomp|ray|sweep>");
                EntityDestroyer destroyer = requireDestroyer(world);
                director.wake(destroyer);
                destroyer.order(destroyerMove);
                reply(sender, "The Destroyer will " + destroyerMove.name().toLowerCase() + " next.");
                break;
            case "guard":
                EntityEinherjar.Move guardMove = args.length > 2 ? named(EntityEinherjar.Move.class, args[2]) : null;
                if (guardMove == null) throw new WrongUsageException("/eternity vault guard <thrust|jab|sweep|bash|guard>");
                // Every standing Einherjar gets the same order. With none standing, the reply is
                // still sent.
                for (EntityEinherjar guard : VaultDirector.einherjar(world)) guard.order(guardMove);
                reply(sender, "The Einherjar will " + guardMove.name().toLowerCase() + " next.");
                break;
            case "wound":
                if (args.length < 3) throw new WrongUsageException("/eternity vault wound <percent>");
                EntityDestroyer present = requireDestroyer(world);
                // share is percent / 100, and the new value is floored at 1.0. When it ends at 1.0
                // or lower, m_6667_ is also called with the vanilla damage type f_268433_, so
                // wound 100 always reaches that call.
                float share = (float) parseDouble(args[2], 0, 100) / 100.0f;
                present.m_21153_(Math.max(1.0f, present.m_21223_() - present.m_21233_() * share));
                if (present.m_21223_() <= 1.0f) {
                    present.m_6667_(EternityDamage.vanilla(DamageTypes.f_268433_));
                }
                reply(sender, String.format("The Destroyer is at %.0f/%.0f.", present.m_21223_(), present.m_21233_()));
                break;
            case "restore":
                director.restore(world);
                reply(sender, "The Casket is back on its pedestal, the treasures are on their stands, and the Destroyer is mended.");
                break;
            case "armor": {
                // Sets down an empty Destroyer Armor in front of the caller: broken (claimed
                // integrity, little lava), full, or forged with every upgrade.
                ServerPlayer player = getCommandSenderAsPlayer(sender);
                // The spot is 3 blocks out along Vec3.m_82498_(0, yaw), using its x and z only, at
                // the player's own height. The armor then faces back at the player with yaw plus
                // 180.
                Vec3 at = player.m_20182_().m_82549_(Vec3.m_82498_(0, player.m_146908_()).m_82490_(3.0));
                EntityDestroyerArmor armor = new EntityDestroyerArmor(player.m_9236_());
                armor.m_7678_(at.f_82479_, player.m_20186_(), at.f_82481_, player.m_146908_() + 180, 0);
                armor.f_20885_ = armor.f_20883_ = player.m_146908_() + 180;
                String how = args.length > 2 ? args[2] : "full";
                // forged sets one bit per ArmorUpgrade value: with three upgrades, (1 << 3) - 1 =
                // 7 sets bits 0 to 2. Any word other than broken or forged, including none, gives
                // the full, unforged armor.
                if ("forged".equals(how)) armor.setForged((1 << ArmorUpgrade.values().length) - 1);
                boolean broken = "broken".equals(how);
                // broken scales m_21233_ by the configured armorClaimedIntegrity and sets lava to
                // 1000. Every other choice uses the whole m_21233_ and fills lava to
                // lavaCapacity().
                armor.m_21153_(armor.m_21233_() * (broken ? (float) EternityConfig.vault.armorClaimedIntegrity : 1.0f));
                armor.setLava(broken ? 1000f : armor.lavaCapacity());
                player.m_9236_().m_7967_(armor);
                reply(sender, "The Destroyer Armor stands in front of you, empty, its back open.");
                break;
            }
            default:
                throw new WrongUsageException("/eternity vault <visit [player]|leave [player]|status|wake|guards|calm|fight|move <move>|guard <move>|wound <percent>|restore|armor [broken|full|forged]>");
        }
    }

    private static EntityDestroyer requireDestroyer(ServerLevel world) throws CommandException {
        EntityDestroyer destroyer = VaultDirector.destroyer(world);
        // Throws instead of returning null, so wake, move and wound can use the result directly.
        if (destroyer == null) throw new CommandException("The Destroyer is not standing: someone must be in the vault, and it must not be broken.");
        return destroyer;
    }

    @Nullable
    private static <E extends Enum<E>> E named(Class<E> type, String name) {
        // A linear, case-insensitive scan of the enum's constants. No match, including a null
        // name, returns null rather than throwing, unlike the valueOf used for the Warlock and
        // Champion moves.
        for (E value : type.getEnumConstants()) {
            if (value.name().equalsIgnoreCase(name)) return value;
        }
        return null;
    }

    private static @Nullable EntityAdamWarlock findWarlock(MinecraftServer server) {
        // Walks every level and returns the first loaded Warlock whose m_213877_ is false. When
        // several exist, the order of levels and entities decides which one is returned.
        for (ServerLevel world : server.m_129785_()) {
            for (Entity entity : LoadedEntities.of(world)) {
                if (entity instanceof EntityAdamWarlock && !entity.m_213877_()) return (EntityAdamWarlock) entity;
            }
        }
        return null;
    }

    private static EntityAdamWarlock requireWarlock(@Nullable EntityAdamWarlock warlock) throws CommandException {
        if (warlock == null) throw new CommandException("Adam Warlock is not here. Use /eternity warlock summon first.");
        return warlock;
    }

    /**
     * The mainline, one step at a time. Everything except {@code status} is handed to the story
     * director on behalf of the sender.
     */
    private static void story(CommandSourceStack sender, String[] args) throws CommandException {
        // status needs no player, so it also works from the console. Every other action requires
        // the sender to be a player.
        StoryDirector director = StoryDirector.INSTANCE;
        String action = args.length > 1 ? args[1] : "status";
        if ("status".equals(action)) {
            reply(sender, director.status());
            return;
        }
        ServerPlayer player = getCommandSenderAsPlayer(sender);
        // rest is everything after the action, so '/eternity story pose ragna walk' passes pose
        // with {ragna, walk}. A NumberFormatException from the director becomes a CommandException
        // carrying its message.
        String[] rest = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[0];
        try {
            reply(sender, director.command(player, action, rest));
        } catch (NumberFormatException e) {
            throw new CommandException("Not a number: " + e.getMessage());
        }
    }

    /**
     * Second-word completions for /eternity story. They serve tab completion only; any action word
     * still reaches director.command.
     */
    private static final String[] STORY = {
            "status", "magusfight", "reset", "journal", "hush", "answer", "phantoms", "pose",
            "forms", "tear", "visit", "devotion", "companion", "stance", "begin", "leak", "home",
            "ragna", "village", "goto", "dress", "words", "open", "inner", "lift", "fall",
            "reopen", "vision", "vault", "aether", "flame", "warlock", "betray", "relight",
            "death", "champion", "arena", "debt", "sovereign", "rift", "glass", "garden", "near",
            "outside", "roots", "price", "bloom", "reckoning", "aftermath",
    };

    /**
     * Steps offered after magusfight, both as a top-level word and under story.
     */
    private static final String[] MAGUS_FIGHT = {
            "start", "give", "ambush", "grab", "land", "power", "look", "reach", "snap", "stop",
            "status",
    };

    /**
     * Names offered after look, shared by both magusfight routes.
     */
    private static final String[] MAGUS_LOOKS = {"worn", "cradle", "slot", "power", "snap"};

    /**
     * Called only when args has at least two words. Two words give the action list. Three give the
     * per-action list from the switch. Four and five cover the few actions that take more words,
     * and everything else completes nothing.
     */
    private static List<String> storyCompletions(String[] args) {
        if (args.length == 2) return getListOfStringsMatchingLastWord(args, STORY);
        String action = args[1];
        if (args.length == 3) {
            switch (action) {
                case "pose":
                    return getListOfStringsMatchingLastWord(args,
                            "stranger", "death", "ragna", "hrafn", "draugr", "gardener", "ayesha", "magus", "spawn", "temptress", "unveiled");
                case "companion":
                    return getListOfStringsMatchingLastWord(args, "ticket", "call", "dismiss");
                case "stance":
                    // The stance names come from the StoryData.Stance constants, lower-cased.
                    return getListOfStringsMatchingLastWord(args, lower(StoryData.Stance.values()));
                case "answer":
                    return getListOfStringsMatchingLastWord(args, "1", "2", "3", "4");
                case "phantoms":
                    return getListOfStringsMatchingLastWord(args, "0", "1", "2", "3");
                case "devotion":
                    return getListOfStringsMatchingLastWord(args, "0", "2", "4", "6", "8", "10", "13", "16", "20", "25");
                case "visit":
                    return getListOfStringsMatchingLastWord(args, "fury");
                case "leak":
                    return getListOfStringsMatchingLastWord(args, "0", "1", "2", "3", "4", "5");
                case "goto":
                    return getListOfStringsMatchingLastWord(args, "mound", "ragna", "step", "graves", "hall", "door", "ward");
                case "death":
                    return getListOfStringsMatchingLastWord(args, "champion", "glass", "regulator", "garden", "waiting");
                case "glass":
                    return getListOfStringsMatchingLastWord(args, "betrayed");
                case "garden":
                    return getListOfStringsMatchingLastWord(args, "here", "reset", "near", "outside", "hedge", "bound", "spared");
                case "sovereign":
                    return getListOfStringsMatchingLastWord(args, "status", "visit", "stage", "open", "duel", "ascent", "look", "seen", "poses", "yaws");
                case "magusfight":
                    return getListOfStringsMatchingLastWord(args, MAGUS_FIGHT);
                default:
                    return Collections.emptyList();
            }
        }
        if (args.length == 4 && "pose".equals(action)) {
            // pose takes a NorsePose name as its fourth word and one of four flags as its fifth.
            return getListOfStringsMatchingLastWord(args, lower(NorsePose.values()));
        }
        if (args.length == 5 && "pose".equals(action)) {
            return getListOfStringsMatchingLastWord(args, "walk", "shine", "both", "armed");
        }
        if (args.length == 4 && "phantoms".equals(action)) {
            return getListOfStringsMatchingLastWord(args, "1", "2", "3", "4");
        }
        // Under sovereign, only open and duel take a fourth word.
        if (args.length == 4 && "sovereign".equals(action) && "open".equals(args[2])) {
            return getListOfStringsMatchingLastWord(args, "atrium", "cocoons", "vats", "archive", "gallery", "sanctum");
        }
        // `story magusfight look` takes the same names as the top-level `magusfight look`.
        if (args.length == 4 && "magusfight".equals(action) && "look".equals(args[2])) {
            return getListOfStringsMatchingLastWord(args, MAGUS_LOOKS);
        }
        if (args.length == 4 && "sovereign".equals(action) && "duel".equals(args[2])) {
            return getListOfStringsMatchingLastWord(args, "death");
        }
        return Collections.emptyList();
    }

    private static String[] lower(java.lang.Enum<?>[] values) {
        // Lower-cases each constant's name with Locale.ROOT and keeps underscores, so a constant
        // named JAB_CROSS would become jab_cross.
        return java.util.Arrays.stream(values).map(v -> v.name().toLowerCase(Locale.ROOT)).toArray(String[]::new);
    }

    private static void grandmaster(MinecraftServer server, CommandSourceStack sender, String[] args) throws CommandException {
        GrandmasterDirector director = GrandmasterDirector.INSTANCE;
        String action = args.length > 1 ? args[1] : "status";
        switch (action) {
            case "status":
                // describe() returns lines joined by newlines, and each one is sent as its own
                // reply.
                for (String line : director.describe().split("\n")) reply(sender, line);
                break;
            case "begin": {
                ServerPlayer player = args.length > 2 ? getPlayer(server, sender, args[2]) : getCommandSenderAsPlayer(sender);
                // A non-null string from begin is shown instead of the success message; beginMagus
                // below follows the same rule.
                String why = director.begin(player);
                reply(sender, why != null ? why : "The Grandmaster lays his board out around " + player.m_7755_().getString() + ".");
                break;
            }
            case "magus": {
                ServerPlayer player = args.length > 2 ? getPlayer(server, sender, args[2]) : getCommandSenderAsPlayer(sender);
                String why = director.beginMagus(player);
                reply(sender, why != null ? why : "The Grandmaster lays his board out around " + player.m_7755_().getString() + ", and the Magus is coming to play.");
                break;
            }
            case "end":
                reply(sender, director.end());
                break;
            case "forget":
                reply(sender, director.forget());
                break;
            case "skip":
                reply(sender, director.skipToGame());
                break;
            case "cheat":
                // Makes him cheat now.
                reply(sender, director.cheatNow());
                break;
            case "seize":
                // `seize lift` lifts the seizure instead.
                reply(sender, director.seizeNow("lift".equals(args.length > 2 ? args[2] : "")));
                break;
            case "rules":
                reply(sender, director.rulesNow());
                break;
            case "move":
                // Exactly three words ending in hint ask for a hint. Any other form needs all four
                // coordinates.
                if (args.length == 3 && "hint".equals(args[2])) {
                    reply(sender, director.forceHint());
                    break;
                }
                if (args.length < 6) throw new WrongUsageException("/eternity grandmaster move <fromX> <fromY> <toX> <toY|hint>");
                // Each coordinate is bounded 0..6 before Kingstable.at turns an x, y pair into one
                // square index. force receives the two indices as from and to.
                int from = Kingstable.at(parseInt(args[2], 0, 6), parseInt(args[3], 0, 6));
                int to = Kingstable.at(parseInt(args[4], 0, 6), parseInt(args[5], 0, 6));
                reply(sender, director.force(from, to));
                break;
            case "strike": {
                // Strikes one square for the sender, optionally several times.
                if (args.length < 4) throw new WrongUsageException("/eternity grandmaster strike <x> <y> [times]");
                ServerPlayer player = getCommandSenderAsPlayer(sender);
                int square = Kingstable.at(parseInt(args[2], 0, 6), parseInt(args[3], 0, 6));
                // The repeat count is bounded 1..200 and defaults to 1.
                reply(sender, director.strikeFor(player, square, args.length > 4 ? parseInt(args[4], 1, 200) : 1));
                break;
            }
            case "showcase": {
                // A fresh Grandmaster in front of the player, showing off his repertoire.
                ServerPlayer player = args.length > 2 ? getPlayer(server, sender, args[2]) : getCommandSenderAsPlayer(sender);
                EntityGrandmaster gm = new EntityGrandmaster(player.m_9236_());
                Vec3 look = player.m_20154_();
                // The Grandmaster is placed 5 blocks along the look vector, using its x and z
                // only, at the player's height, and turned to face the player. setShowcase is
                // called before m_7967_, and act(ARRIVE) after it.
                gm.m_6034_(player.m_20185_() + look.f_82479_ * 5, player.m_20186_(), player.m_20189_() + look.f_82481_ * 5);
                gm.m_146922_(player.m_146908_() + 180);
                gm.setShowcase(true);
                player.m_9236_().m_7967_(gm);
                gm.act(EntityGrandmaster.State.ARRIVE);
                reply(sender, "The Grandmaster shows " + player.m_7755_().getString() + " his repertoire.");
                break;
            }
            case "act": {
                // Puts every loaded Grandmaster into one state on cue, for looking at:
                //   /eternity grandmaster act cheat
                if (args.length < 3) throw new WrongUsageException("/eternity grandmaster act <state> [ticks]");
                EntityGrandmaster.State state = named(EntityGrandmaster.State.class, args[2]);
                if (state == null) throw new WrongUsageException("/eternity grandmaster act <state> [ticks]");
                // ticks is bounded -1..10000. -1, also the default, calls act(state) with no
                // duration; anything else calls act(state, ticks).
                int ticks = args.length > 3 ? parseInt(args[3], -1, 10000) : -1;
                int n = 0;
                // Each loaded Grandmaster in every level whose m_213877_ is false leaves showcase
                // mode and takes the state. n counts them only for the reply.
                for (ServerLevel world : server.m_129785_()) {
                    for (Entity entity : LoadedEntities.of(world)) {
                        if (entity instanceof EntityGrandmaster && !entity.m_213877_()) {
                            ((EntityGrandmaster) entity).setShowcase(false);
                            if (ticks >= 0) ((EntityGrandmaster) entity).act(state, ticks);
                            else ((EntityGrandmaster) entity).act(state);
                            n++;
                        }
                    }
                }
                reply(sender, n == 0 ? "There is no Grandmaster here." : "The Grandmaster: " + state.name().toLowerCase() + ".");
                break;
            }
            default:
                throw new WrongUsageException("/eternity grandmaster <status|begin [player]|magus [player]|end|forget|skip|cheat|seize [lift]|move fx fy tx ty|strike x y [n]|showcase [player]|act <state> [ticks]>");
        }
    }

    private static void champion(MinecraftServer server, CommandSourceStack sender, String[] args) throws CommandException {
        ChampionDirector director = ChampionDirector.INSTANCE;
        ChampionData data = director.data();
        String action = args.length > 1 ? args[1] : "status";
        switch (action) {
            case "status": {
                reply(sender, director.describe());
                reply(sender, String.format("Tamarata (dimension %s) is %s; the Colosseum is at %d %d %d",
                        Tamarata.dimension().m_135782_(), data.planetDestroyed ? "broken" : "whole",
                        168, 70, 16));
                // Three cases: wearsStone(); otherwise stoneTaken, with the holder's name;
                // otherwise the stone is not his.
                reply(sender, "Power Stone: " + (director.wearsStone() ? "in his brow"
                        : data.stoneTaken ? "given to " + data.stoneHolder
                        : "not his (one exists elsewhere, or holdsPowerStone is off)"));
                // A summoned Champion is not the director's, so it is reported separately.
                EntityChampion free = findChampion(server, sender, false);
                // Without preferDirector, the nearest Champion is returned even when it is the
                // director's. In that case isManaged() is true and nothing is printed here.
                if (free != null && !free.isManaged()) {
                    reply(sender, String.format("A summoned Champion is %s at %.0f %.0f %.0f, rage %.0f%%%s",
                            free.getState().name().toLowerCase(),
                            free.m_20185_(), free.m_20186_(), free.m_20189_(), free.getRage() * 100f,
                            free.isShowcase() ? ", showing off" : ""));
                }
                break;
            }
            case "visit": {
                ServerPlayer player = args.length > 2 ? getPlayer(server, sender, args[2]) : getCommandSenderAsPlayer(sender);
                ChampionDirector.visit(player);
                // The wording depends only on planetDestroyed, not on where visit actually put the
                // player.
                reply(sender, data.planetDestroyed
                        ? player.m_7755_().getString() + " drifts at the edge of what is left of Tamarata."
                        : player.m_7755_().getString() + " stands outside the Colosseum on Tamarata.");
                break;
            }
            case "summon":
            case "showcase": {
                ServerPlayer player = args.length > 2 ? getPlayer(server, sender, args[2]) : getCommandSenderAsPlayer(sender);
                EntityChampion old = findChampion(server, sender, false);
                // Only an unmanaged nearest Champion is removed. The director's own is left in
                // place, so both may be loaded afterwards.
                if (old != null && !old.isManaged()) old.m_146870_();
                boolean showcase = "showcase".equals(action);
                EntityChampion fresh = new EntityChampion(player.m_9236_());
                Vec3 look = player.m_20154_();
                // The new Champion goes 7 blocks along the look vector in x and z, half a block
                // above the player, facing back toward them.
                double x = player.m_20185_() + look.f_82479_ * 7;
                double z = player.m_20189_() + look.f_82481_ * 7;
                fresh.m_7678_(x, player.m_20186_() + 0.5, z, player.m_146908_() + 180, 0);
                // setCalm gets the showcase flag twice, and setStone(true) is set before m_7967_.
                // challenge is called once the entity has been added.
                fresh.setCalm(showcase, showcase);
                fresh.setStone(true);
                player.m_9236_().m_7967_(fresh);
                fresh.challenge(player);
                reply(sender, showcase
                        ? "The Champion of the Universe shows " + player.m_7755_().getString() + " what he can do. He will not hurt anyone."
                        : "The Champion of the Universe calls out " + player.m_7755_().getString() + ". Nothing he does here will break any world.");
                break;
            }
            case "move":
                if (args.length < 3) throw new WrongUsageException("/eternity champion move <flex|challenge|jab_cross|hook|uppercut|haymaker|grab|rush|pound|counter|roar|hammer|breaker>");
                EntityChampion.Move move;
                try {
                    move = EntityChampion.Move.valueOf(args[2].toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    throw new WrongUsageException("/eternity champion move <flex|challenge|jab_cross|hook|uppercut|haymaker|grab|rush|pound|counter|roar|hammer|breaker>");
                }
                // With preferDirector, the order goes to the director's Champion when the nearest
                // other one is over 64 blocks away or in another level, unless the director's body
                // is null or its m_213877_ is true.
                requireChampion(findChampion(server, sender, true)).order(move);
                // Underscores become spaces in the reply, so jab_cross reads jab cross.
                reply(sender, "He will " + args[2].toLowerCase().replace('_', ' ') + " next.");
                break;
            case "rage":
                if (args.length < 3) throw new WrongUsageException("/eternity champion rage <0-100>");
                {
                    EntityChampion present = requireChampion(findChampion(server, sender, true));
                    // The rage is typed 0..100 and stored as a fraction, so 45 becomes 0.45. The
                    // reply reads it back along with the stage name from getStage().
                    present.setRage((float) parseDouble(args[2], 0, 100) / 100.0f);
                    reply(sender, String.format("His rage is %.0f%% (%s).",
                            present.getRage() * 100f, EntityChampion.stageName(present.getStage())));
                }
                break;
            case "break": {
                // A false return is explained by planetDestroyed: either Tamarata is broken
                // already, or it is reported as not loaded.
                if (!director.forceBreak(getCommandSenderAsPlayer(sender))) {
                    throw new CommandException(data.planetDestroyed
                            ? "Tamarata is already broken. Use /eternity champion restore first."
                            : "Tamarata is not loaded. Use /eternity champion visit first.");
                }
                reply(sender, "He loses his temper completely.");
                break;
            }
            case "strand":
                director.forceStrand();
                reply(sender, "Tamarata breaks; he is adrift in the wreck.");
                break;
            case "restore":
                director.restore();
                reply(sender, "He is back in his Colosseum with the stone in his brow. Tamarata is whole"
                        + " wherever it has not yet been broken; chunks generated from now on are whole again.");
                break;
            case "dismiss": {
                // Takes the nearest Champion without preferring the director's and refuses a
                // managed one, so only summoned Champions are removed.
                EntityChampion present = requireChampion(findChampion(server, sender, false));
                if (present.isManaged()) throw new CommandException("That is the Champion of Tamarata; he goes where the story takes him. Only summoned ones can be dismissed.");
                present.m_146870_();
                reply(sender, "He goes.");
                break;
            }
            default:
                throw new WrongUsageException("/eternity champion <status|visit [player]|summon [player]|showcase [player]|move <move>|rage <0-100>|break|strand|restore|dismiss>");
        }
    }

    /**
     * Finds the loaded Champion nearest the sender. With {@code preferDirector}, the director's
     * Champion is returned instead when the nearest one is more than 64 blocks away.
     */
    private static @Nullable EntityChampion findChampion(MinecraftServer server, CommandSourceStack sender, boolean preferDirector) {
        // Every level is scanned, keeping the candidate with the lowest m_20280_ from the sender's
        // entity. Candidates in another level get 1e12, and so does every candidate when the
        // sender has no entity. The strict less-than keeps the first one found among equal values.
        EntityChampion best = null;
        double bestDistance = Double.MAX_VALUE;
        Entity asker = sender.m_81373_();
        for (ServerLevel world : server.m_129785_()) {
            for (Entity entity : LoadedEntities.of(world)) {
                if (!(entity instanceof EntityChampion) || entity.m_213877_()) continue;
                double d = asker != null && asker.m_9236_() == world ? asker.m_20280_(entity) : 1e12;
                if (d < bestDistance) { best = (EntityChampion) entity; bestDistance = d; }
            }
        }
        EntityChampion body = ChampionDirector.INSTANCE.body();
        // With no candidate, the director's body is returned whatever preferDirector is, and that
        // may be null. With preferDirector, best survives only at bestDistance 64 * 64 = 4096 or
        // below, or when the director has no live body. A candidate at 5000, or one in another
        // level at 1e12, gives way to that body.
        return best != null && (!preferDirector || body == null || body.m_213877_() || bestDistance <= 64 * 64) ? best : body;
    }

    private static EntityChampion requireChampion(@Nullable EntityChampion champion) throws CommandException {
        if (champion == null) throw new CommandException("The Champion is not here. Use /eternity champion visit, or /eternity champion summon.");
        return champion;
    }

    /**
     * Lists who holds each relic and where relics were last seen; {@code /eternity relics release <kind>}
     * lets one relic go.
     */
    private void relics(MinecraftServer server, CommandSourceStack sender, String[] args) throws CommandException {
        RelicLedger ledger = RelicLedger.get();
        if (args.length > 1 && "release".equals(args[1])) {
            // A null from Kind.byName, which is also what a missing word produces, gives the usage
            // error.
            Relics.Kind kind = args.length > 2 ? Relics.Kind.byName(args[2]) : null;
            if (kind == null) throw new WrongUsageException("/eternity relics release <tesseract|soul_stone|power_stone|mind_stone|reality_stone|time_stone>");
            // Releasing returns early, so no listing follows it.
            Relics.release(kind);
            reply(sender, "Nobody holds " + kind.title + " any more. The next copy someone takes becomes the true one.");
            return;
        }
        // now is the game time of the level under Level.f_46428_. Ages are whole days of 24000
        // ticks, so a claim 50000 ticks old reads 2 days ago.
        long now = server.m_129880_(Level.f_46428_).m_46467_();
        for (Relics.Kind kind : Relics.Kind.values()) {
            RelicLedger.Claim claim = ledger.claim(kind);
            reply(sender, claim == null ? kind.title + ": unclaimed"
                    : kind.title + ": claimed by " + claim.claimantName + ", " + (now - claim.at) / 24000L
                    + " days ago" + (claim.opened ? " (broken open: it is the Space Stone now)" : ""));
        }
        // Each last sighting follows, keyed by its map key. An empty holder prints last seen
        // instead of carried by.
        for (Map.Entry<String, RelicLedger.Sighting> entry : ledger.lastSeen.entrySet()) {
            RelicLedger.Sighting s = entry.getValue();
            reply(sender, String.format(" - %s: %s in dimension %s at %.0f %.0f %.0f", entry.getKey(),
                    s.holder.isEmpty() ? "last seen" : "carried by " + s.holder, s.dimension.m_135782_(), s.x, s.y, s.z));
        }
    }

    private static void ensureAlive(EternityData data) throws CommandException {
        // Only ROAMING and HUNTING pass. summon, travel and hunt all check this before acting.
        if (data.phase != EternityData.Phase.ROAMING && data.phase != EternityData.Phase.HUNTING) {
            throw new CommandException("Eternity is gone (" + data.phase + "). Use /eternity restore, then /eternity reset, to bring him back.");
        }
    }

    private static Director.Destination destinationNear(ServerPlayer player) {
        // The destination is 40 blocks out along the player's yaw and 2 below their y: x -
        // sin(yaw)·40 and z + cos(yaw)·40. At yaw 0 that is 40 toward +z; at yaw 90 it is 40
        // toward -x.
        double yaw = Math.toRadians(player.m_146908_());
        return new Director.Destination(player.m_9236_().m_46472_(), player.m_20185_() - Math.sin(yaw) * 40.0, player.m_20186_() - 2.0, player.m_20189_() + Math.cos(yaw) * 40.0);
    }

    private static String name(MinecraftServer server, UUID id) {
        // An online player is shown by name. Anyone else is shown by the first 8 characters of
        // their UUID string, so 123e4567-e89b-12d3-a456-426614174000 reads 123e4567.
        ServerPlayer player = server.m_6846_().m_11259_(id);
        return player != null ? player.m_7755_().getString() : id.toString().substring(0, 8);
    }

    private static void reply(CommandSourceStack sender, String text) {
        // Each reply is one text component restyled in DARK_PURPLE and handed to m_243053_.
        MutableComponent message = Component.m_237113_(text);
        message.m_6270_(message.m_7383_().m_131140_(ChatFormatting.DARK_PURPLE));
        sender.m_243053_(message);
    }

    @Override
    public List<String> getTabCompletions(MinecraftServer server, CommandSourceStack sender, String[] args, @Nullable BlockPos targetPos) {
        // Branches are tested in order, and the first match returns. Each one is keyed on the
        // argument count and the earlier words, and player-name slots are filled from
        // server.m_7641_().
        if (args.length == 1)
            return getListOfStringsMatchingLastWord(args, SUBCOMMANDS);
        if (args.length == 2 && "tribunal".equals(args[0]))
            return getListOfStringsMatchingLastWord(args, "status", "summon", "pardon");
        if (args.length == 3 && "tribunal".equals(args[0]) && "summon".equals(args[1]))
            return getListOfStringsMatchingLastWord(args, server.m_7641_());
        if (args.length == 2 && "inbetweener".equals(args[0]))
            return getListOfStringsMatchingLastWord(args, "status", "visit", "wrath", "masters", "revive", "reset");
        if (args.length == 3 && "inbetweener".equals(args[0]) && "visit".equals(args[1]))
            return getListOfStringsMatchingLastWord(args, server.m_7641_());
        if (args.length == 2 && "warlock".equals(args[0]))
            return getListOfStringsMatchingLastWord(args, "status", "summon", "showcase", "fight", "calm", "move", "wound", "dismiss");
        if (args.length == 3 && "warlock".equals(args[0]) && "move".equals(args[1]))
            return getListOfStringsMatchingLastWord(args, "taunt", "flyby", "combo", "volley", "beam", "dive", "cocoon");
        if (args.length == 3 && "warlock".equals(args[0]) && ("summon".equals(args[1]) || "showcase".equals(args[1])))
            return getListOfStringsMatchingLastWord(args, server.m_7641_());
        if (args.length == 2 && "champion".equals(args[0]))
            return getListOfStringsMatchingLastWord(args, "status", "visit", "summon", "showcase", "move", "rage", "break", "strand", "restore", "dismiss");
        if (args.length == 3 && "champion".equals(args[0]) && "move".equals(args[1]))
            return getListOfStringsMatchingLastWord(args, "flex", "challenge", "jab_cross", "hook", "uppercut", "haymaker", "grab", "rush", "pound", "counter", "roar", "hammer", "breaker");
        if (args.length == 3 && "champion".equals(args[0]) && ("visit".equals(args[1]) || "summon".equals(args[1]) || "showcase".equals(args[1])))
            return getListOfStringsMatchingLastWord(args, server.m_7641_());
        // Every story completion from the second word on goes to storyCompletions, which reads
        // args[1] and relies on this length check.
        if (args.length >= 2 && "story".equals(args[0]))
            return storyCompletions(args);
        if (args.length == 2 && "magusfight".equals(args[0]))
            return getListOfStringsMatchingLastWord(args, MAGUS_FIGHT);
        if (args.length == 3 && "magusfight".equals(args[0]) && "look".equals(args[1]))
            return getListOfStringsMatchingLastWord(args, MAGUS_LOOKS);
        if (args.length == 2 && "omen".equals(args[0]))
            return getListOfStringsMatchingLastWord(args, "1", "2", "3", "4", "5", "6");
        if (args.length == 3 && "omen".equals(args[0]))
            return getListOfStringsMatchingLastWord(args, server.m_7641_());
        // Dimension completions come from dimensionIds(server).
        if (args.length == 2 && "travel".equals(args[0]))
            return getListOfStringsMatchingLastWord(args, dimensionIds(server));
        if (args.length == 3 && "grandmaster".equals(args[0]) && "move".equals(args[1]))
            return getListOfStringsMatchingLastWord(args, "hint");
        if (args.length == 2 && "grandmaster".equals(args[0]))
            return getListOfStringsMatchingLastWord(args, "status", "begin", "magus", "end", "forget", "skip", "rules", "cheat", "seize", "move", "strike", "showcase", "act");
        if (args.length == 3 && "grandmaster".equals(args[0]) && "act".equals(args[1])) {
            // These are the same state names that named() accepts case-insensitively in the act
            // action.
            return getListOfStringsMatchingLastWord(args, lower(EntityGrandmaster.State.values()));
        }
        if (args.length == 3 && "grandmaster".equals(args[0]) && ("begin".equals(args[1]) || "magus".equals(args[1]) || "showcase".equals(args[1])))
            return getListOfStringsMatchingLastWord(args, server.m_7641_());
        if (args.length == 2 && "vault".equals(args[0]))
            return getListOfStringsMatchingLastWord(args, "visit", "leave", "status", "wake", "guards", "calm", "fight", "move", "guard", "wound", "restore", "armor");
        if (args.length == 3 && "vault".equals(args[0]) && "armor".equals(args[1]))
            return getListOfStringsMatchingLastWord(args, "broken", "full", "forged");
        if (args.length == 3 && "vault".equals(args[0]) && "move".equals(args[1]))
            return getListOfStringsMatchingLastWord(args, "punch", "backhand", "hammer", "stomp", "ray", "sweep");
        if (args.length == 3 && "vault".equals(args[0]) && "guard".equals(args[1]))
            return getListOfStringsMatchingLastWord(args, "thrust", "jab", "sweep", "bash", "guard");
        if (args.length == 3 && "vault".equals(args[0]) && ("visit".equals(args[1]) || "leave".equals(args[1])))
            return getListOfStringsMatchingLastWord(args, server.m_7641_());
        if (args.length == 2 && "relics".equals(args[0]))
            return getListOfStringsMatchingLastWord(args, "release");
        // The third word after relics completes to lower-cased Relics.Kind names.
        if (args.length == 3 && "relics".equals(args[0]))
            return getListOfStringsMatchingLastWord(args, lower(Relics.Kind.values()));
        if (args.length == 2 && "comet".equals(args[0]))
            return getListOfStringsMatchingLastWord(args, "status", "summon", "wound", "depart", "restore");
        if (args.length == 2 && ("hunt".equals(args[0]) || "stones".equals(args[0]) || "nexus".equals(args[0])))
            return getListOfStringsMatchingLastWord(args, server.m_7641_());
        // Any position not matched above, including the percent after comet wound, completes
        // nothing.
        return Collections.emptyList();
    }
}
