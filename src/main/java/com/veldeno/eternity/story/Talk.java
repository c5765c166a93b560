package com.veldeno.eternity.story;

import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgStory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * A conversation, run as a queue of steps.
 *
 * A line holds for the reader, an {@code ask} opens a vote and waits for it, and a chosen {@link Branch#then} splices
 * its own steps in front of whatever was next. A tree of choices, walked depth-first, needs nothing but that one queue.
 *
 * Everyone in the talk votes on a question; phantom voters may be counted beside them. The lead wins ties.
 */
public final class Talk {

	/** A choice: what the player reads, and the branch it leads to. */
	public static final class Choice {

		final String text;
		final Branch then;

		Choice(String text, Branch then) {
			this.text = text;
			this.then = then;
		}
	}

	/** The body a choice walks into. Runs when it is chosen, to add steps. */
	public interface Branch {

		void then(Talk talk);
	}

	public static Choice say(String text, Branch then) {
		return new Choice(text, then);
	}

	/** An acted choice; its text is marked with a leading '*'. */
	public static Choice act(String text, Branch then) {
		// announce looks for this leading '*' and prints the choice in italics instead of in
		// quotes.
		return new Choice("*" + text, then);
	}

	/** A stable id for the i-th phantom voter. */
	private static UUID phantom(int i) {
		// A name-based UUID, so phantom i has the same id in every talk and every run; tally
		// relies on this to tell phantoms from players.
		return UUID.nameUUIDFromBytes(("eternity-phantom-" + i).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Shared by every talk; each new talk takes the next number, starting at 1.
	 */
	private static int nextId = 1;

	/** How near the lead a reader must stand to be heard at all. */
	static final double EARSHOT = 32.0;

	/** How near the lead a reader stands to be drawn into the talk. */
	static final double JOIN = 14.0;

	/** How long a vote stays open after the first vote is cast. */
	static final int VOTE_WINDOW = 300;

	/** How long a choice made together is shown before the talk moves on. */
	static final int SHOW_CHOICE = 34;

	/** How many phantom voters a vote counts, beside the living. */
	static int phantoms;

	/** The choice phantoms vote for; -1 for a random pick. */
	static int phantomAnswer = -1;

	/** A number per talk, so its messages match this talk and no other. */
	final int id = nextId++;

	/** The reader leading the talk. */
	UUID lead;

	/** Everyone following this talk. */
	final Set<UUID> members = new LinkedHashSet<>();

	/** Who asked to skip the current line. */
	private final Set<UUID> skips = new HashSet<>();

	private final LinkedList<Step> steps = new LinkedList<>();

	/** Where a running branch is writing. Non-null only while it runs, so its steps go in front of the rest. */
	@Nullable
	private List<Step> inserting;

	/** Ticks the front step has waited — so it knows whether it has just arrived. */
	private int stepTicks;

	@Nullable
	private Choice[] asking;

	/** Ticks after which, with no vote cast, {@code askSilent} is chosen; 0 waits forever. */
	private int askTimeout, askSilent;

	/** When the open question was put — phantoms answer after it, on their own moments. */
	private int askedAt;

	/** Who put the question, resent to readers who join after it was asked. */
	private byte askWho;

	private int askEntity = -1;

	/** Who may vote on the open question. */
	private final Set<UUID> voters = new LinkedHashSet<>();

	private final Map<UUID, Integer> votes = new LinkedHashMap<>();

	/** When the first vote was cast, opening the window the rest have to make up their minds in. */
	private int firstVoteAt = -1;

	/** How long the talk has been running. */
	private int age;

	/** Where the talk happens. Null: around the lead. */
	@Nullable
	private Entity anchor;

	/** How far a reader may travel from the anchor before leaving the talk. */
	private double leash = 40.0D;

	/** What to do when the talk ends unfinished. */
	@Nullable
	private Runnable onAbandon;

	private boolean over;

	private boolean inAction;

	/** How far from the talk a reader may be drawn into it. */
	double reach = Talk.JOIN;

	/** The scene last played, resent to readers who join soon after. */
	@Nullable
	private MsgStory scene;

	private int sceneAt;

	public Talk(ServerPlayer player) {
		lead = player.m_20148_();
		members.add(lead);
	}

	/** Pins the talk to an entity; readers farther than {@code leash} from it stray. */
	public Talk at(@Nullable Entity anchor, double leash) {
		this.anchor = anchor;
		this.leash = leash;
		return this;
	}

	/** Widens the reach, and the leash with it. */
	public Talk reach(double reach) {
		// Reach only ever widens, and the leash stays at least 16 beyond it: a reach of 30 gives a
		// leash of at least 46.
		this.reach = Math.max(this.reach, reach);
		leash = Math.max(leash, reach + 16.0);
		return this;
	}

	/** The reader this talk centres on, or null if she has left the world. */
	@Nullable ServerPlayer leadNow() {
		return StoryDirector.player(lead);
	}

	/** Remembers the scene being played, to carry readers who join to it. */
	void playing(MsgStory scene) {
		this.scene = scene;
		sceneAt = age;
	}

	/** Marks the talk's lines as spoken in the middle of the action. */
	public Talk inAction() {
		this.inAction = true;
		return this;
	}

	/** What to do if the talk ends before its last step. A talk walked to its end calls {@link #stop} instead. */
	public Talk abandoned(Runnable run) {
		this.onAbandon = run;
		return this;
	}

	/* Dialogue */

	/** Someone speaks. The line holds for its reading time, or briefly once everyone has skipped it. */
	public Talk line(byte who, @Nullable Entity speaker, String text) {
		return add((t, player) -> {
			// Spoken on the step's first tick only; later ticks just wait.
			if (t.stepTicks == 0) {
				StoryDirector.line(t.present(), speaker != null ? speaker : player, who,
						speaker != null ? speaker.m_19879_() : -1, text, t.inAction);
			}

			// Holds for readTicks, or, once every member has skipped, for at least 6 ticks.
			return t.stepTicks >= readTicks(text) || t.skipped() && t.stepTicks >= 6;
		});
	}

	void skip(ServerPlayer player) {
		if (members.contains(player.m_20148_())) {
			skips.add(player.m_20148_());
		}
	}

	private boolean skipped() {
		// An empty skip set never counts as skipped, even when members is empty too.
		return !skips.isEmpty() && skips.containsAll(members);
	}

	public Talk direction(String text) {
		return line((byte) 2, null, text);
	}

	/** A line that does not hold the talk. */
	public Talk note(String text) {
		return add((t, player) -> {
			// Done at once, so the next step runs in the same tick.
			StoryDirector.line(t.present(), player, (byte) 2, -1, text, t.inAction);
			return true;
		});
	}

	/** A pause, for the given number of ticks. */
	public Talk pause(int ticks) {
		return add((t, p) -> t.stepTicks >= ticks);
	}

	/** Something that happens once, then the talk goes on. */
	public Talk run(Runnable run) {
		return add((t, player) -> {
			run.run();
			return true;
		});
	}

	/** Holds until the world makes it true, or a time runs out. */
	public Talk until(BooleanSupplier done, int maxTicks) {
		return add((t, player) -> done.getAsBoolean() || t.stepTicks >= maxTicks);
	}

	public Talk ask(byte who, @Nullable Entity toward, Choice... choices) {
		return ask(who, toward, 0, -1, choices);
	}

	/**
	 * A vote, put to everyone in the talk. The question holds until everyone has voted, or more than half agree, or
	 * {@link #VOTE_WINDOW} ticks pass after the first vote. With a timeout and no vote at all, {@code silent} is chosen.
	 * The chosen branch's steps run next; when more than one voted, the choice is shown for a moment first.
	 */
	public Talk ask(byte who, @Nullable Entity toward, int timeout, int silent, Choice... choices) {
		return add((talk, player) -> {
			// First tick: clears the last vote and takes as voters those present now plus the
			// phantoms.
			if (talk.stepTicks == 0) {
				talk.asking = choices;
				talk.askTimeout = timeout;
				talk.askSilent = silent;
				talk.askedAt = talk.age;
				talk.askWho = who;
				talk.askEntity = toward != null ? toward.m_19879_() : -1;
				talk.votes.clear();
				talk.voters.clear();
				talk.firstVoteAt = -1;
				List<ServerPlayer> present = talk.present();

				for (ServerPlayer reader : present) {
					talk.voters.add(reader.m_20148_());
				}

				for (int i = 0; i < phantoms; i++) {
					talk.voters.add(phantom(i));
				}

				MsgStory ask = MsgStory.ask(talk.id, who, talk.askEntity, talk.texts(), talk.voters.size());

				for (ServerPlayer reader : present) {
					EternityNetwork.send(ask, reader);
				}

				// A choice stored for the lead beforehand is cast at once, if it is in range.
				Integer preset = StoryDirector.INSTANCE.takePreset(player);

				if (preset != null && preset >= 0 && preset < choices.length) {
					talk.vote(player, preset);
				}
			}

			// Each phantom votes at its own moment after the question was put.
			for (int i = 0; i < phantoms; i++) {
				// An exact match, so each phantom votes once: phantom 0 at 50 ticks after asking,
				// phantom 1 at 80, phantom 2 at 110.
				if (talk.age - talk.askedAt == 50 + i * 30 && talk.voters.contains(phantom(i))) {
					int pick = phantomAnswer >= 0 && phantomAnswer < choices.length ? phantomAnswer
							: new Random(talk.id * 31L + i).nextInt(choices.length);
					talk.votes.put(phantom(i), pick);

					if (talk.firstVoteAt < 0) {
						talk.firstVoteAt = talk.age;
					}

					MsgStory msg = MsgStory.votes(talk.id, talk.tally());

					for (ServerPlayer reader : present(talk)) {
						EternityNetwork.send(msg, reader);
					}
				}
			}

			int chosen = talk.settled();

			// The silent choice applies only when nobody, phantom or player, has voted; a timeout
			// of 0 never fires.
			if (chosen < 0 && talk.votes.isEmpty() && talk.askTimeout > 0 && talk.age - talk.askedAt >= talk.askTimeout) {
				chosen = talk.askSilent;
			}

			if (chosen < 0) {
				return false;
			}

			Choice choice = choices[chosen];
			// Read here, before voters is cleared below.
			boolean together = talk.voters.size() > 1;
			talk.announce(chosen);
			talk.asking = null;
			talk.votes.clear();
			talk.voters.clear();
			// The step removes itself and puts the branch at the head; tick then sees a new front
			// step and does not remove it again.
			talk.steps.removeFirst();
			talk.stepTicks = 0;
			talk.splice(choice.then);

			if (together) {
				// Added after the splice, so this pause runs before the branch's own steps.
				talk.steps.addFirst((t, p) -> t.stepTicks >= SHOW_CHOICE);
			}

			return true;
		});
	}

	/** Runs a branch, putting the steps it adds in front of the rest. */
	private void splice(@Nullable Branch branch) {
		if (branch == null) {
			return;
		}

		// Saved and restored, so a branch run inside another branch collects into its own list and
		// the outer one resumes after.
		List<Step> was = inserting;
		inserting = new ArrayList<>();
		branch.then(this);
		// Inserted at index 0 in their own order: steps A, B added by the branch run as A, B, then
		// whatever was next.
		steps.addAll(0, inserting);
		inserting = was;
	}

	private Talk add(Step step) {
		// While a branch runs, its steps are collected apart; otherwise they queue at the end.
		if (inserting != null) {
			inserting.add(step);
		} else {
			steps.add(step);
		}

		return this;
	}

	/** How many ticks a line of text holds for reading. */
	static int readTicks(String text) {
		// 50 ticks plus 1.8 per character: 20 characters hold for 86 ticks, 100 for 230.
		return 50 + (int) (text.length() * 1.8F);
	}

	private String[] texts() {
		String[] texts = new String[asking.length];

		for (int i = 0; i < asking.length; i++) {
			texts[i] = asking[i].text;
		}

		return texts;
	}

	/**
	 * The choice the vote has settled on, or -1 while it is still open. Among the most-voted choices, the lead's wins;
	 * otherwise the first voted.
	 */
	private int settled() {
		if (votes.isEmpty()) {
			return -1;
		}

		int[] count = new int[asking.length];

		for (Integer integer : votes.values()) {
			int v = integer;
			count[v]++;
		}

		int best = 0;

		for (int c : count) {
			best = Math.max(best, c);
		}

		// Phantoms are voters too, so "all" waits for them as well.
		boolean all = votes.keySet().containsAll(voters);
		// A strict majority of all voters: 2 of 3 settles, 2 of 4 does not.
		boolean majority = best * 2 > voters.size();
		// The window runs from the first vote, not from the question.
		boolean late = firstVoteAt >= 0 && age - firstVoteAt >= VOTE_WINDOW;

		if (!all && !majority && !late) {
			return -1;
		}

		Integer leads = votes.get(lead);

		if (leads != null && count[leads] == best) {
			return leads;
		}

		// votes keeps insertion order, so a tie without the lead goes to the earliest voter's
		// choice.
		for (Integer integer : votes.values()) {
			int v = integer;

			if (count[v] == best) {
				return v;
			}
		}

		return -1;
	}

	/** The votes so far, with voter names, the number of voters and the ticks left. */
	private CompoundTag tally() {
		CompoundTag tag = new CompoundTag();
		ListTag list = new ListTag();

		for (Map.Entry<UUID, Integer> e : votes.entrySet()) {
			CompoundTag v = new CompoundTag();
			v.m_128362_("id", e.getKey());
			ServerPlayer p = StoryDirector.player(e.getKey());
			int ph = -1;

			for (int i = 0; i < phantoms; i++) {
				// The index of the phantom with this id, or -1 if it is none.
				ph = phantom(i).equals(e.getKey()) ? i : ph;
			}

			// The player's name, else "Phantom n" counting from 1, else "?" for a player no longer
			// in the world.
			v.m_128359_("n", p != null ? p.m_7755_().getString() : ph >= 0 ? "Phantom " + (ph + 1) : "?");
			v.m_128405_("i", e.getValue());
			list.add(v);
		}

		tag.m_128365_("v", list);
		tag.m_128405_("n", voters.size());
		// -1 before any vote; after, the ticks left, never below 0: first vote at age 100, now
		// 250, leaves 150.
		tag.m_128405_("left", firstVoteAt < 0 ? -1 : Math.max(0, VOTE_WINDOW - (age - firstVoteAt)));

		return tag;
	}

	/**
	 * Tells the voters which choice was made. With more than one voter, the choice is also spoken as a line, in the
	 * voice of the lead if she chose it, or else of the first who did.
	 */
	private void announce(int chosen) {
		CompoundTag tag = tally();
		tag.m_128405_("c", chosen);
		MsgStory msg = MsgStory.chosen(id, tag);

		for (UUID v : voters) {
			ServerPlayer p = StoryDirector.player(v);

			if (p != null) {
				EternityNetwork.send(msg, p);
			}
		}

		ServerPlayer leader = StoryDirector.player(lead);

		if (voters.size() > 1 && leader != null) {
			int n = 0;
			// The lead speaks if she voted for the choice, else the first who did; n counts
			// everyone who did.
			UUID voice = lead;

			for (Map.Entry<UUID, Integer> e : votes.entrySet()) {
				if (e.getValue() == chosen) {
					if (n == 0 && !chosen(lead, chosen)) {
						voice = e.getKey();
					}

					n++;
				}
			}

			ServerPlayer speaker = StoryDirector.player(voice);
			String text = asking[chosen].text;
			// Actions in italics, speech in quotes, then the count, such as "2 of 3".
			String said = (text.startsWith("*") ? "§o" + text.substring(1) + "§r" : "“" + text + "”") + "  §7" + n + " of " + voters.size();

			StoryDirector.line(present(), anchor != null ? anchor : leader, (byte) 9,
							(speaker != null ? speaker : leader).m_19879_(), said, inAction);
		}

		List<ServerPlayer> together = new ArrayList<>();

		for (UUID v : voters) {
			ServerPlayer p = StoryDirector.player(v);

			if (p != null) {
				together.add(p);
			}
		}

		StoryDirector.INSTANCE.together(together);
	}

	private boolean chosen(UUID who, int answer) {
		Integer v = votes.get(who);

		return v != null && v == answer;
	}

	void vote(ServerPlayer player, int index) {
		// Ignored with no open question, an index out of range, or someone not among the voters. A
		// second vote replaces the first.
		if (asking == null || index < 0 || index >= asking.length || !voters.contains(player.m_20148_())) {
			return;
		}

		votes.put(player.m_20148_(), index);

		if (firstVoteAt < 0) {
			firstVoteAt = age;
		}

		// A lone voter gets no running tally.
		if (voters.size() > 1) {
			MsgStory msg = MsgStory.votes(id, tally());

			for (UUID v : voters) {
				ServerPlayer p = StoryDirector.player(v);

				if (p != null) {
					EternityNetwork.send(msg, p);
				}
			}
		}
	}

	/** Whether a question is open. */
	boolean isAsking() {
		return asking != null;
	}

	/** The thing the talk is anchored to, or the lead's body. */
	@Nullable Entity center() {
		return anchor != null ? anchor : StoryDirector.player(lead);
	}

	private static List<ServerPlayer> present(Talk t) {
		return t.present();
	}

	/** Those of the talk who are in the world just now. */
	List<ServerPlayer> present() {
		List<ServerPlayer> out = new ArrayList<>();

		for (UUID id : members) {
			ServerPlayer p = StoryDirector.player(id);

			if (p != null) {
				out.add(p);
			}
		}

		return out;
	}

	/** A reader drawn into the talk. The recent scene and any open question are sent to them. */
	void join(ServerPlayer player) {
		// Joining twice does nothing.
		if (!members.add(player.m_20148_())) {
			return;
		}

		// The scene is resent only within 300 ticks of being played.
		if (scene != null && age - sceneAt < 300) {
			EternityNetwork.send(scene, player);
		}

		if (asking != null) {
			// A late joiner becomes a voter, raising the count a majority must pass, and every
			// voter gets the new tally.
			voters.add(player.m_20148_());
			EternityNetwork.send(MsgStory.ask(id, askWho, askEntity, texts(), voters.size()), player);
			MsgStory msg = MsgStory.votes(id, tally());

			for (UUID v : voters) {
				ServerPlayer p = StoryDirector.player(v);

				if (p != null) {
					EternityNetwork.send(msg, p);
				}
			}
		}
	}

	void leave(UUID player) {
		if (!members.remove(player)) {
			return;
		}

		// Only a voter has a question to close; their vote goes with them.
		if (voters.remove(player)) {
			votes.remove(player);
			ServerPlayer p = StoryDirector.player(player);

			if (p != null) {
				EternityNetwork.send(MsgStory.unask(), p);
			}
		}

		if (player.equals(lead) && !members.isEmpty()) {
			// The lead passes to the earliest remaining member, in join order.
			lead = members.iterator().next();
		}
	}

	/** Whether a reader is gone, dead in company, or too far from the talk. */
	private boolean strayed(@Nullable ServerPlayer p) {
		if (p == null) {
			return true;
		} else if (!p.m_6084_() && members.size() > 1) {
			return true;
		} else if (anchor == null) {
			// No anchor: the talk happens where the lead is.
			ServerPlayer leader = StoryDirector.player(lead);

			// Measured from the lead at 32, or 16 beyond a wider reach; the lead never strays by
			// distance here, and nobody does while she is out of the world.
			return leader != null && leader != p && (leader.m_9236_().m_46472_() != p.m_9236_().m_46472_() || leader.m_20270_(p) > Math.max(32.0D, reach + 16.0D));
		}

		return anchor.m_9236_().m_46472_() != p.m_9236_().m_46472_() || anchor.m_20270_(p) > leash;
	}

	/**
	 * Drops readers who strayed, reporting them in {@code dropped}, and runs the steps.
	 *
	 * @return true to keep following, false when the talk is over.
	 */
	boolean tick(List<UUID> dropped) {
		if (over) {
			return false;
		}

		age++;

		// A removed anchor ends the talk unfinished, unless the anchor is a player.
		if (anchor != null && anchor.m_213877_() && !(anchor instanceof ServerPlayer)) {
			abandon(StoryDirector.player(lead));

			return false;
		}

		// Walks a copy, since leave changes members; the size check keeps the last member from
		// being dropped here.
		for (UUID id : new ArrayList<>(members)) {
			if (members.size() > 1 && strayed(StoryDirector.player(id))) {
				leave(id);
				dropped.add(id);
			}
		}

		ServerPlayer player = StoryDirector.player(lead);

		// Checked after the drops, so a lead passed on just above is the one tested.
		if (strayed(player)) {
			abandon(player);

			return false;
		}

		// Steps that finish at once run in the same tick, up to a limit.
		for (int guard = 0; guard < 32 && !steps.isEmpty(); guard++) {
			Step step = steps.peekFirst();
			int ticksWere = stepTicks;
			boolean done = step.tick(this, player);

			// The step put something new at the front (a settled question); it runs at once,
			// without removing it again.
			if (steps.peekFirst() != step) {
				continue;
			} else if (!done) {
				// Counted from the value before the step ran, so a step that changed stepTicks
				// cannot shift its own count.
				stepTicks = ticksWere + 1;

				return true;
			}

			steps.removeFirst();
			stepTicks = 0;
			// A skip is for one line only.
			skips.clear();
		}

		// Walked to the end: over is set and onAbandon is not run.
		if (steps.isEmpty()) {
			over = true;
			StoryDirector.INSTANCE.together(present());

			return false;
		}

		return true;
	}

	/** Whether the talk has ended, walked or abandoned. */
	boolean isOver() {
		return over;
	}

	/** Ends the talk unfinished: closes any open question and runs what was set by {@link #abandoned}. Does nothing once over. */
	void abandon(@Nullable ServerPlayer player) {
		// A second call, or a call after the talk ended, does nothing.
		if (over) {
			return;
		}

		over = true;

		if (asking != null) {
			for (ServerPlayer p : present()) {
				EternityNetwork.send(MsgStory.unask(), p);
			}
		}

		if (onAbandon != null) {
			onAbandon.run();
		}
	}

	/** Ends the talk without running what was set by {@link #abandoned}. */
	void stop(@Nullable ServerPlayer player) {
		// Cleared first, so abandon ends the talk without running it.
		onAbandon = null;
		abandon(player);
	}

	/** One step of a talk; returns true when it is done. */
	private interface Step {

		boolean tick(Talk talk, ServerPlayer player);
	}
}
