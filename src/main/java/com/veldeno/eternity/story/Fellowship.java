/*
 * Keeps pending invitations in a static map from each invitee to their askers, and turns chat
 * commands and window actions into invite, accept, decline and leave steps. Each step checks its
 * case and changes ASKED or the bands in StoryData held by StoryDirector. It then tells the
 * players concerned in chat and returns a status string. command hands that string back for chat,
 * while act passes it to send, which builds the roster tag the window reads and sends it as a
 * MsgFellowship. refresh resends rosters to everyone after bands change.
 */
package com.veldeno.eternity.story;

import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgFellowship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.UsernameCache;

/**
 * Fellowships by invitation: /fellowship and the Fellowship window. A bond joins the two bands in
 * StoryData, so what happens to one member in the story happens to them all. Invitations live only
 * while the server runs.
 */
public final class Fellowship {

    /** Who has asked whom: the invitee, then everyone waiting on their answer, oldest first. */
    private static final Map<UUID, Set<UUID>> ASKED = new HashMap<>();

    /**
     * Key of the beat recorded on a player once offer has run for them, so the hint is given at
     * most once.
     */
    private static final String OFFERED = "fellowship_offered";

    private Fellowship() {
    }

    /** Drops every invitation when the server stops. */
    static void reset() {
        ASKED.clear();
    }

    public static String usage() {
        return "/fellowship invite <player> | accept <player> | leave";
    }

    /** Runs /fellowship; the reply goes back to the player, and an empty one says nothing. */
    public static String command(MinecraftServer server, ServerPlayer player, String[] args) {
        // args[1] is read only when present, so a bare verb gives an empty name, which invite and
        // accept answer with the usage line.
        String name = args.length > 1 ? args[1] : "";
        if (args.length == 0) return "Usage: " + usage();
        switch (args[0]) {
            case "invite": return invite(server, player, name);
            case "accept": return accept(server, player, name);
            case "leave": return leave(server, player);
            default: return "Usage: " + usage();
        }
    }

    /**
     * An action from the Fellowship window: 0 look, 1 invite, 2 accept, 3 decline, 4 leave. The
     * window gets its roster back at once, with the outcome as its status line.
     */
    public static void act(ServerPlayer player, byte type, String name) {
        MinecraftServer server = player.f_8924_;
        String status;
        switch (type) {
            case 0: status = ""; break;
            case 1: status = invite(server, player, name); break;
            case 2: status = accept(server, player, name); break;
            case 3: status = decline(server, player, name); break;
            case 4: status = leave(server, player); break;
            // An unknown type sends nothing back, not even a roster.
            default: return;
        }
        send(server, player, status);
    }

    /**
     * Once per player, when someone else is about: tells them they need not walk the story alone.
     * A player already in a band is marked offered without being told.
     */
    static void offer(MinecraftServer server, ServerPlayer player) {
        StoryData d = StoryDirector.INSTANCE.data();
        StoryData.Player p = d.player(player.m_20148_());
        if (p.seen(OFFERED)) return;
        // fellows counts the player among their own band, so a size of 1 or less means they quest
        // alone.
        boolean alone = d.fellows(player.m_20148_()).size() <= 1;
        // A player who is alone with nobody else online returns before being marked, so the offer
        // waits for a later call when a second player is about.
        if (alone && server.m_6846_().m_11314_().size() < 2) return;
        // The beat is recorded even for a player already in a band, who is never told; either way,
        // offer does nothing for them again.
        p.beats.add(OFFERED);
        d.m_77762_();
        if (alone) {
            player.m_213846_(Component.m_237113_("You needn't walk this alone. Ask another along with "
                    + "/fellowship invite <player>, or open the Fellowship window (K).").m_130940_(ChatFormatting.GOLD));
        }
    }

    /** What each member is told when joiner bonds into first's fellowship. */
    static Component joined(ServerPlayer joiner, ServerPlayer first, ServerPlayer each) {
        // There are three wordings: one for the joiner, one for the player who asked, and one for
        // every other member.
        String text = each == joiner ? "You now quest with " + name(first) + ". What happens to one of you happens to you all."
                : each == first ? name(joiner) + " now quests with you."
                : name(joiner) + " now quests with you and " + name(first) + ".";
        return Component.m_237113_(text).m_130940_(ChatFormatting.GOLD);
    }

    /** Sends every player a fresh roster; an open window takes it, a closed one stays closed. */
    static void refresh(MinecraftServer server) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) send(server, p, "");
    }

    /** The names of the player's fellows other than themself ("A", "A and B", "A, B and C"), or "". */
    static String others(MinecraftServer server, ServerPlayer player) {
        List<String> names = new ArrayList<>();
        for (UUID id : StoryDirector.INSTANCE.data().fellows(player.m_20148_())) {
            if (!id.equals(player.m_20148_())) names.add(name(server, id));
        }
        if (names.isEmpty()) return "";
        if (names.size() == 1) return names.get(0);
        // With fellows A, B and C besides the player, "A, B" is joined to " and C", giving "A, B
        // and C".
        return String.join(", ", names.subList(0, names.size() - 1)) + " and " + names.get(names.size() - 1);
    }

    /** A player's name, online or not; "someone" when the server never knew it. */
    static String name(MinecraftServer server, UUID id) {
        ServerPlayer p = server.m_6846_().m_11259_(id);
        if (p != null) return name(p);
        String last = UsernameCache.getLastKnownUsername(id);
        return last != null ? last : "someone";
    }

    // ---- the actions ------------------------------------------------------------------------------

    private static String invite(MinecraftServer server, ServerPlayer player, String name) {
        if (name.isEmpty()) return "Usage: " + usage();
        ServerPlayer other = server.m_6846_().m_11255_(name);
        if (other == null) return "Nobody called " + name + " is here.";
        if (other == player) return "You can't ask yourself along.";
        StoryData d = StoryDirector.INSTANCE.data();
        if (d.fellows(player.m_20148_(), other.m_20148_())) return name(other) + " already quests with you.";
        // Asking someone who has already asked you is the same as saying yes.
        if (waiting(player.m_20148_()).contains(other.m_20148_())) return accept(server, player, name);
        // The set refuses a duplicate, so asking the same player twice leaves one invitation and
        // gives this reply.
        if (!waiting(other.m_20148_()).add(player.m_20148_())) return "You've already asked " + name(other) + ".";
        other.m_213846_(Component.m_237113_(name(player) + " asks you to quest with them. Answer in the Fellowship window (K), "
                + "or with /fellowship accept " + name(player) + ".").m_130940_(ChatFormatting.GOLD));
        // The invitee's roster is resent at once so an open window lists the new invitation.
        send(server, other, "");
        return "You asked " + name(other) + " along.";
    }

    private static String accept(MinecraftServer server, ServerPlayer player, String name) {
        if (name.isEmpty()) return "Usage: " + usage();
        ServerPlayer first = server.m_6846_().m_11255_(name);
        if (first == null) return "Nobody called " + name + " is here.";
        Set<UUID> asking = ASKED.get(player.m_20148_());
        // remove both checks for the invitation and consumes it, so it is gone even when the bond
        // below finds the two already together.
        if (asking == null || !asking.remove(first.m_20148_())) return name + " hasn't asked you along.";
        StoryDirector story = StoryDirector.INSTANCE;
        // The invitee joins the band of whoever asked. An invitation works whether or not shared
        // conversations make fellowships (StoryDirector.together).
        if (!story.data().bond(first.m_20148_(), player.m_20148_())) return name(first) + " already quests with you.";
        // fellowship(first) is taken after the bond, so it covers the joiner and every member of
        // the joined band; each one gets fresh story state.
        for (ServerPlayer each : story.fellowship(first)) {
            if (each != player) each.m_213846_(joined(player, first, each));
            story.sendState(each);
        }
        // Every player's roster changes, not just the members', because the others list carries
        // band flags.
        refresh(server);
        // The others have been told above; the joiner is told in the reply.
        return joined(player, first, player).getString();
    }

    private static String decline(MinecraftServer server, ServerPlayer player, String name) {
        ServerPlayer other = server.m_6846_().m_11255_(name);
        Set<UUID> asking = ASKED.get(player.m_20148_());
        // Declining needs the asker online to find them by name, so an invitation from someone
        // offline stays in ASKED.
        if (other == null || asking == null || !asking.remove(other.m_20148_())) return name + " hasn't asked you along.";
        other.m_213846_(Component.m_237113_(name(player) + " would rather go alone for now.").m_130940_(ChatFormatting.GRAY));
        send(server, other, "");
        return "You turned " + name(other) + " down.";
    }

    private static String leave(MinecraftServer server, ServerPlayer player) {
        StoryDirector story = StoryDirector.INSTANCE;
        // The band is taken before part, so the members left behind are the ones told and resent
        // their state.
        List<ServerPlayer> were = story.fellowship(player);
        if (!story.data().part(player.m_20148_())) return "You aren't in a fellowship.";
        for (ServerPlayer each : were) {
            if (each == player) continue;
            each.m_213846_(Component.m_237113_(name(player) + " has left the fellowship.").m_130940_(ChatFormatting.GRAY));
            story.sendState(each);
        }
        // The loop skips the leaver, who gets their own state here, after parting.
        story.sendState(player);
        refresh(server);
        return "You left the fellowship. Your story is your own again.";
    }

    // ---- the roster ----------------------------------------------------------------------------------

    private static Set<UUID> waiting(UUID invitee) {
        // Creates an empty LinkedHashSet on first use, and its insertion order keeps askers oldest
        // first; calling this only to look something up still leaves that entry in ASKED.
        return ASKED.computeIfAbsent(invitee, k -> new LinkedHashSet<>());
    }

    private static String name(ServerPlayer player) {
        return player.m_36316_().getName();
    }

    /**
     * Sends the roster the window reads: members {id, n, on, ch, you}, asked {id, n}, others
     * {id, n, far, band} (far -1 for another dimension), sent {id} and status.
     */
    private static void send(MinecraftServer server, ServerPlayer player, String status) {
        StoryDirector story = StoryDirector.INSTANCE;
        StoryData d = story.data();
        UUID me = player.m_20148_();
        CompoundTag tag = new CompoundTag();

        ListTag members = new ListTag();
        // fellows(me) includes the player, who is flagged with "you" so the window can tell them
        // apart.
        for (UUID id : d.fellows(me)) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            CompoundTag m = new CompoundTag();
            m.m_128362_("id", id);
            m.m_128359_("n", name(server, id));
            m.m_128379_("on", p != null);
            // Offline members show "away", so only online ones need their chapter.
            m.m_128359_("ch", p != null ? Journal.of(story, p).m_128461_("chapter") : "");
            m.m_128379_("you", id.equals(me));
            members.add(m);
        }
        tag.m_128365_("members", members);

        ListTag asked = new ListTag();
        // getOrDefault reads without creating an entry, unlike waiting.
        for (UUID id : ASKED.getOrDefault(me, Set.of())) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            // Only invitations that can still be answered: the asker is here and not a fellow yet.
            if (p == null || d.fellows(me, id)) continue;
            asked.add(entry(p));
        }
        tag.m_128365_("asked", asked);

        ListTag others = new ListTag();
        ListTag sent = new ListTag();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            UUID id = p.m_20148_();
            // Every online player outside the band is listed, whether or not an invitation
            // connects them.
            if (d.fellows(me, id)) continue;
            CompoundTag o = entry(p);
            // Distance is given only in the same dimension, else -1; the (int) cast drops any
            // fraction, so 12.7 shows as 12.
            o.m_128405_("far", p.m_9236_() == player.m_9236_() ? (int) p.m_20270_(player) : -1);
            // A size above 1 means that player is in a band with someone else.
            o.m_128379_("band", d.fellows(id).size() > 1);
            others.add(o);
            // An invitation this player made that the other has not answered yet goes into sent.
            if (ASKED.getOrDefault(id, Set.of()).contains(me)) {
                CompoundTag s = new CompoundTag();
                s.m_128362_("id", id);
                sent.add(s);
            }
        }
        tag.m_128365_("others", others);
        tag.m_128365_("sent", sent);
        tag.m_128359_("status", status);
        EternityNetwork.send(new MsgFellowship(tag, false), player);
    }

    private static CompoundTag entry(ServerPlayer p) {
        CompoundTag e = new CompoundTag();
        e.m_128362_("id", p.m_20148_());
        e.m_128359_("n", name(p));
        return e;
    }
}
