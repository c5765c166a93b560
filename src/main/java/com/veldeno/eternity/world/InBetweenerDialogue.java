/*
 * Holds every line of the Nexus talk as a table of nodes keyed by id. The static block fills the
 * table once through him and masters, with say and act building the answers and the chained
 * setters loading each answer's score changes and facts. The director asks node for an id and gets
 * the stored node, or SILENCE when there is none, so a bad id ends the talk rather than throwing.
 * A node with answers waits for a choice whose next names the following id or action, while a node
 * without answers is read and then followed. warned puts the masters' warning in front of an
 * opening by swapping in a node whose then is that opening.
 */
package com.veldeno.eternity.world;

import java.util.HashMap;
import java.util.Map;

/**
 * What the In-Betweener, and Order and Chaos after him, say in the Nexus. InBetweenerDirector
 * plays the nodes and keeps the score; each answer moves the score and names where the talk goes.
 *
 * Speech is split on '§': the first character of each part is its colour code, and on the
 * masters' nodes '6' gives the part to Order and 'b' to Chaos. A next or then of 1000 and up is
 * an action of the director: 1000 ends the talk, 1001 casts the visitor out, 1002 starts the
 * fight, 1003 the shatter, 1004 his fall, 1005 his next move, 1006 tests a claim (46 or 47),
 * 1007 asks whether the visitor is a thief (57 or 58), 1008 sets Order and Chaos fighting, 1009
 * draws him into the regulator and 1010 puts the visitor back out of the bubble.
 */
public final class InBetweenerDialogue {

    /** Facts the visitor has let slip (2 and 0x10 are his own, set by node effects 12 and 11). */
    private static final int GEM = 1, GLASS = 4, TOOK = 8;

    /** Answer requirements, read by InBetweenerDirector.allowed. */
    private static final int R_WEARS_GEM = 1, R_REGULATOR = 2, R_SOUL_STONE = 4, R_TOLD = 8, R_GLASS = 0x10, R_ETERNITY = 0x20;

    /**
     * Every action is 1000 or above, clear of the node ids used below, which run from 0 to 113, so
     * one int in next or then can carry either a node id or an action.
     */
    private static final int END = 1000, CAST_OUT = 1001, FIGHT = 1002, SHATTER = 1003, FALL = 1004, HIS_MOVE = 1005,
            CLAIM = 1006, THIEF = 1007, MASTERS_FIGHT = 1008, ABSORB = 1009, SPIT = 1010;

    /** His gambits, tried on odd rounds; 32 only while he wears the gem. */
    public static final int[] GAMBITS = {30, 32, 33, 34, 35};

    /**
     * A statement or a question as the director plays it; nodes are built only inside this class,
     * and their fields never change after construction.
     */
    public static final class Node {
        public final String speech;
        /** 0 the In-Betweener, 1 Order and Chaos. */
        public final int speaker;
        /** The pose and cue played with the node. */
        public final byte beat;
        /** What the director does as the node begins, 0 for nothing. */
        public final int effect;
        /**
         * Never null: the varargs in him and masters give a zero-length array when no answers are
         * written, and that empty array is what makes a node a statement.
         */
        public final Answer[] answers;
        /** Where a statement goes once read. */
        public final int then;

        /**
         * beat is narrowed to a byte; every beat passed below lies between 0 and 16, so the cast
         * changes none of them.
         */
        Node(int speaker, int beat, int effect, int then, String speech, Answer... answers) {
            this.speech = speech;
            this.speaker = speaker;
            this.beat = (byte) beat;
            this.effect = effect;
            this.answers = answers;
            this.then = then;
        }

        /**
         * A question waits for one of its answers; a statement has none, and the director follows
         * then instead.
         */
        public boolean isQuestion() {
            return answers.length > 0;
        }
    }

    /**
     * One choice under a question. The score fields all start at 0, so an answer moves only what
     * its chain of setters names; say("Only to talk.", HIS_MOVE).ego(1), for example, changes ego
     * by 1 and nothing else.
     */
    public static final class Answer {
        public final String text;
        /** 1 for an action, shown in italics; 0 for words. */
        public final int kind;
        /**
         * Either a node id or an action of 1000 and up.
         */
        public final int next;
        /**
         * A mask of the R_ bits, 0 when the answer sets none.
         */
        public int req;
        public int ego;
        public int hunger;
        public int pull;
        public int annoy;
        public int suspicion;
        /** Facts this answer agrees with: one of them known lowers suspicion instead. */
        public int consistentWith;
        /** Facts this answer goes against: one of them known costs 3 suspicion. */
        public int contradicts;
        /** Facts this answer lets slip. */
        public int sets;

        Answer(int kind, String text, int next) {
            this.kind = kind;
            this.text = text;
            this.next = next;
        }

        /**
         * Each setter stores its value and returns the same Answer so the static block can chain
         * them, as in say(...).sets(TOOK).hunger(2); calling one twice keeps only the last value.
         */
        Answer req(int v) { req = v; return this; }
        Answer ego(int v) { ego = v; return this; }
        Answer hunger(int v) { hunger = v; return this; }
        Answer pull(int v) { pull = v; return this; }
        Answer annoy(int v) { annoy = v; return this; }
        Answer suspicion(int v) { suspicion = v; return this; }
        Answer consistentWith(int v) { consistentWith = v; return this; }
        Answer contradicts(int v) { contradicts = v; return this; }
        Answer sets(int v) { sets = v; return this; }
    }

    /**
     * Written only while the class initialises; put replaces, so a second node under an id already
     * used would silently take its place.
     */
    private static final Map<Integer, Node> NODES = new HashMap<>();

    /** Stands in for an id with no node, so the talk ends instead of failing. */
    private static final Node SILENCE = new Node(0, 0, 0, END, "\u00a7f...");

    /**
     * Only static lookups and the table live here, so there is nothing to construct.
     */
    private InBetweenerDialogue() {
    }

    /**
     * Any id without a node, such as 31, gets SILENCE, a statement whose then is END, so the talk
     * closes on "..." instead of failing.
     */
    public static Node node(int id) {
        return NODES.getOrDefault(id, SILENCE);
    }

    /**
     * False for an unknown id, because SILENCE has no answers.
     */
    public static boolean isQuestion(int id) {
        return node(id).isQuestion();
    }

    /** The masters' opening for a visitor Death has shown Eternity: a warning, then the opening. */
    public static int warned(int opening) {
        // For example, warned(100) gives 110, a masters' statement whose then is 100, so the
        // warning is read and then the opening follows; any opening without a warning, such as
        // 102, comes back unchanged.
        return switch (opening) {
            case 100 -> 110;
            case 101 -> 111;
            case 113 -> 112;
            default -> opening;
        };
    }

    /**
     * Spoken answers carry kind 0.
     */
    private static Answer say(String text, int next) {
        return new Answer(0, text, next);
    }

    /**
     * Actions carry kind 1, the kind shown in italics.
     */
    private static Answer act(String text, int next) {
        return new Answer(1, text, next);
    }

    /**
     * Registers a node spoken by the In-Betweener, speaker 0.
     */
    private static void him(int id, int beat, int effect, int then, String speech, Answer... answers) {
        NODES.put(id, new Node(0, beat, effect, then, speech, answers));
    }

    /**
     * Registers a node for Order and Chaos, speaker 1. Their nodes always take beat 0, and the
     * speech is shared between them by the colour code after each '§'.
     */
    private static void masters(int id, int effect, int then, String speech, Answer... answers) {
        NODES.put(id, new Node(1, 0, effect, then, speech, answers));
    }

    static {
        // ---- openings -----------------------------------------------------------------------
        him(0, 8, 0, END, "\u00a7fAnother visitor. You came a long way to stand outside my glass. What do you want?",
                say("The gem on your brow.", HIS_MOVE).sets(GEM).hunger(1),
                say("Only to talk.", HIS_MOVE).ego(1),
                say("I took stones from others to get here.", HIS_MOVE).sets(TOOK).hunger(2),
                act("Walk away.", END));
        // Same shape as node 0, but asking about the gem lowers ego instead of raising hunger;
        // both openings let the visitor slip TOOK for 2 hunger.
        him(1, 2, 0, END, "\u00a7fAnother visitor, and nothing on my brow to come for. What do you want?",
                say("To know what you are.", HIS_MOVE).ego(1),
                say("I heard you had a gem.", HIS_MOVE).sets(GEM).ego(-1),
                say("I took stones from others to get here.", HIS_MOVE).sets(TOOK).hunger(2),
                act("Walk away.", END));
        // "The gem." is held behind R_WEARS_GEM; the other two answers need nothing.
        him(2, 2, 0, END, "\u00a7fYou again. I remember you. What is it this time?",
                say("The gem.", HIS_MOVE).req(R_WEARS_GEM).sets(GEM).hunger(1),
                say("We weren't finished.", HIS_MOVE).annoy(1),
                act("Walk away.", END));
        him(3, 1, 0, END, "\u00a7fThe one who had the better of me. Come to try it twice?",
                say("Yes.", HIS_MOVE).ego(-1).annoy(1),
                say("I came to listen this time.", HIS_MOVE).ego(1),
                act("Walk away.", END));
        // The only opening answer that needs the Soul Stone, and its 3 hunger is the most any
        // single opening answer gives.
        him(4, 11, 0, END, "\u00a7fThief. You took my gem. Why come back here?",
                say("I have it with me.", HIS_MOVE).req(R_SOUL_STONE).hunger(3),
                say("To take more.", HIS_MOVE).sets(TOOK).hunger(1).annoy(2),
                act("Walk away.", END));
        // Answering "Fight." skips the talk entirely and goes straight to the fight action.
        him(5, 16, 0, END, "\u00a7fYou fought me once. Speak, or fight me again.",
                say("I'll speak.", HIS_MOVE),
                say("Fight.", FIGHT),
                act("Walk away.", END));
        him(6, 5, 0, END, "\u00a7fYou made me doubt myself once. It will not happen again.",
                say("We'll see.", HIS_MOVE).annoy(1),
                say("That isn't why I came.", HIS_MOVE).ego(1),
                act("Walk away.", END));
        him(7, 9, 0, END, "\u00a7fYou were inside my glass once. You still carry my mark. Come closer.",
                say("No.", HIS_MOVE).ego(-1),
                say("Take the mark off me.", HIS_MOVE).hunger(1).pull(1),
                act("Walk away.", END));
        // An apology goes to 84, which then hands over to his move. Defiance goes to 82 with 2
        // annoy, where he threatens and the visitor can back down.
        him(80, 11, 0, END, "\u00a7fI sent you away. Why are you back?",
                say("I'm sorry.", 84),
                say("You can't keep me out.", 82).annoy(2),
                act("Walk away.", END));

        // ---- the visitor's turn, taken in turn when he has no gambit ---------------------------
        him(24, 0, 0, END, "\u00a7fYour move. Ask me something, or tell me something.",
                say("Why do you stay in the glass?", HIS_MOVE).ego(-1).annoy(1),
                say("Tell me about your masters.", HIS_MOVE).ego(1),
                say("I am worthy of what you guard.", 45),
                act("Show him the Astral Regulator.", HIS_MOVE).req(R_REGULATOR).hunger(3),
                act("Strike the glass.", SHATTER).req(R_TOLD),
                act("Walk away.", END));
        // The glass answer needs R_GLASS and leads to 85, where he offers one true answer. Giving
        // up on the gem contradicts GEM, so it costs 3 suspicion if GEM slipped earlier, for
        // instance through the first answer at node 0.
        him(25, 3, 0, END, "\u00a7fI am still listening. Do better.",
                say("You're afraid of me.", HIS_MOVE).ego(-1).annoy(1),
                say("You're wiser than I thought.", HIS_MOVE).ego(1),
                say("I know the glass can break.", 85).req(R_GLASS).ego(-1),
                say("I don't want the gem any more.", HIS_MOVE).contradicts(GEM),
                act("Show him the Soul Stone.", HIS_MOVE).req(R_SOUL_STONE).hunger(3),
                act("Walk away.", END));
        him(26, 12, 0, END, "\u00a7fYou are running out of things to say.",
                say("Then you say something true.", 85),
                say("I still want the gem.", HIS_MOVE).req(R_WEARS_GEM).consistentWith(GEM).suspicion(1).hunger(1),
                say("I never took anything from anyone.", HIS_MOVE).contradicts(TOOK).ego(1),
                act("Strike the glass.", SHATTER).req(R_TOLD),
                act("Walk away.", END));

        // ---- his gambits ----------------------------------------------------------------------
        him(30, 6, 12, END, "\u00a7fI serve Order and Chaos. They made me, and they made this glass. They are watching you.",
                say("I'm not afraid of them.", HIS_MOVE).ego(-1).suspicion(1),
                say("Then I'll talk to them instead.", HIS_MOVE).annoy(2),
                say("Glass breaks.", HIS_MOVE).sets(GLASS).annoy(1));
        // Reaching in pulls 2 and adds 1 hunger; refusing agrees with GEM, while denying the gem
        // goes against it.
        him(32, 10, 0, END, "\u00a7fYou want the gem. Here it is. Reach in and take it.",
                act("Reach for it.", HIS_MOVE).pull(2).hunger(1),
                say("Not like this.", HIS_MOVE).ego(-1).consistentWith(GEM),
                say("I never wanted it.", HIS_MOVE).contradicts(GEM));
        // No answer here lets a fact slip or needs anything; each one only shifts the score.
        him(33, 5, 0, END, "\u00a7fMy masters do not like you. When they come, I will not help you.",
                say("I don't need your help.", HIS_MOVE).ego(-1),
                say("Then help me now.", HIS_MOVE).hunger(1).ego(1),
                say("Your masters don't care about you.", HIS_MOVE).ego(-1).annoy(2));
        // Begins with effect 11, as 86 does. "We'll see." lets GLASS slip, and the strike is held
        // behind R_TOLD.
        him(34, 3, 11, END, "\u00a7fNothing you carry can break this glass. Only a blow strong enough, struck true, and you have none.",
                say("We'll see.", HIS_MOVE).sets(GLASS).annoy(1),
                say("Why tell me that?", HIS_MOVE).ego(-1),
                act("Strike the glass.", SHATTER).req(R_TOLD));
        // Stepping closer is the only answer that pulls here, by 2.
        him(35, 9, 0, END, "\u00a7fYou think you are winning. Come inside, and I will show you otherwise.",
                act("Step closer.", HIS_MOVE).pull(2),
                say("I'm fine out here.", HIS_MOVE).ego(-1),
                say("You're only talking.", HIS_MOVE).ego(-1).annoy(1));

        // ---- where the talk turns ----------------------------------------------------------------
        him(40, 9, 0, END, "\u00a7fEnough questions. You have something I want. Come inside, and we will trade.",
                act("Go inside.", 56).pull(3),
                say("Trade what?", HIS_MOVE).hunger(1).pull(1),
                say("No.", HIS_MOVE).ego(-1));
        // Only the plain claim goes to CLAIM, where the director picks 46 or 47; carrying Eternity
        // skips that test and goes straight to 46.
        him(45, 2, 0, END, "\u00a7fWorthy? Then tell me why, and I will know if it is true.",
                say("I beat everything that stood in my way to get here.", CLAIM),
                say("I carry Eternity himself.", 46).req(R_ETERNITY).ego(1),
                say("Forget it.", HIS_MOVE).ego(1));
        // A statement with effect 2 and then END, so a believed claim closes the talk.
        him(46, 14, 2, END, "\u00a7fIt is true. Take this, with my blessing, and go.");
        // A lie does not end the talk: then HIS_MOVE gives the turn back to him.
        him(47, 12, 0, HIS_MOVE, "\u00a7fA lie. I can see straight through you.");
        // Reached by "Go inside." at 40. Effect 9 runs as it begins, and THIEF then picks 57 or
        // 58, both of which end with SPIT putting the visitor back outside.
        him(56, 4, 9, THIEF, "\u00a7fThere. Inside, with me. Now, what did you bring me?");
        // Effect 10 runs here before SPIT; 58, the other outcome, runs no effect.
        him(57, 14, 10, SPIT, "\u00a7fYou came here to take. I can smell it on you. Carry my mark, and go.");
        him(58, 5, 0, SPIT, "\u00a7fNothing worth keeping. Go back out.");
        him(72, 11, 0, CAST_OUT, "\u00a7fLiar. Every word of it. Get out, and do not come back soon.");
        him(73, 5, 3, END, "\u00a7fEnough. You have the better of me. Go, before I forget myself.");
        him(74, 0, 0, END, "\u00a7fI am tired of you. Go.");
        // "Go on, then." costs 2 ego and leads to 83, where he declines and gives the turn back;
        // backing down takes 2 annoy off.
        him(82, 11, 0, END, "\u00a7fCareful. One more word like that and I will break you where you stand.",
                say("Go on, then.", 83).ego(-2),
                say("All right. I'll be careful.", HIS_MOVE).ego(1).annoy(-2));
        him(83, 12, 0, HIS_MOVE, "\u00a7fNot today. I choose not to.");
        him(84, 2, 0, HIS_MOVE, "\u00a7fSorry. Nobody says sorry to me. Fine. Talk.");
        // Reached from 25 and 26. Asking how the glass breaks goes to 86, and asking for the gem
        // goes to 89 and a fight.
        him(85, 2, 0, END, "\u00a7fAsk me one thing, then, and I will answer it true.",
                say("How does the glass break?", 86),
                say("Give me the gem.", 89).req(R_WEARS_GEM),
                say("What are you afraid of?", HIS_MOVE).ego(-1));
        him(86, 3, 11, HIS_MOVE, "\u00a7fA blow strong enough, struck true, from outside. Now you know.");
        him(87, 16, 0, END, "\u00a7fYou stand there and mock me? I was old when your world was dust!",
                say("Calm down.", HIS_MOVE).annoy(-3),
                say("Then fight me.", FIGHT),
                act("Walk away.", END));
        // Asking for the gem outright ends in a fight rather than a gift.
        him(89, 16, 0, FIGHT, "\u00a7fThe gem? Then take it from me, if you can.");
        him(90, 5, 0, HIS_MOVE, "\u00a7fSomething is behind you. Death showed you, did it not? It is coming for all of us.");

        // ---- the glass and after -------------------------------------------------------------
        him(59, 12, 0, CAST_OUT, "\u00a7fThe glass holds. It always holds. Go away.");
        // 60 and 61 differ only in what he says; both go on to FALL.
        him(60, 16, 0, FALL, "\u00a7fThe glass is broken. What have you done?");
        him(61, 16, 0, FALL, "\u00a7fYou knew it would break. You knew all along.");
        // Taking the gem leads to 63, and drawing him into the regulator is the ABSORB action;
        // each is held behind its own requirement.
        him(62, 0, 0, END, "\u00a7fYou broke me. What more do you want?",
                act("Take the gem from his brow.", 63).req(R_WEARS_GEM),
                act("Draw him into the Astral Regulator.", ABSORB).req(R_REGULATOR),
                act("Leave him.", END));
        // Effect 1 runs as it begins, then END.
        him(63, 14, 1, END, "\u00a7fThief. I cannot even stop you.");
        him(69, 16, 0, END, "\u00a7fNo. Not in there. Not...");

        // ---- Order and Chaos -------------------------------------------------------------------
        masters(100, 0, END, "\u00a76You carry what is ours. \u00a7bGive it back, little thief, or we take it.",
                act("Give the Soul Stone back.", 102).req(R_SOUL_STONE),
                say("It's mine now.", 103),
                act("Show them the Astral Regulator.", 104).req(R_REGULATOR),
                say("Then come and take it.", 105));
        // As with 100 and 113, every answer leads to one of 102 to 106, and each of those goes on
        // to MASTERS_FIGHT, so no answer given to the masters avoids the fight.
        masters(101, 0, END, "\u00a76You broke our servant's glass. \u00a7bThat was rude. It was also very funny.",
                say("He had it coming.", 103),
                say("Order is only a rule someone made up.", 106),
                act("Show them the Astral Regulator.", 104).req(R_REGULATOR),
                say("You're next.", 105));
        masters(113, 0, END, "\u00a76You took our servant into that thing. \u00a7bAll of him. We felt him go.",
                say("He was in my way.", 103),
                say("Rules are made to be broken.", 106),
                act("Show them the Astral Regulator.", 104).req(R_REGULATOR),
                say("So will you be.", 105));
        // Each reply from 102 to 106 runs its own effect as it begins and then goes to
        // MASTERS_FIGHT.
        masters(102, 4, MASTERS_FIGHT, "\u00a76It is returned. \u00a7bWe will still fight you. Gently.");
        masters(103, 7, MASTERS_FIGHT, "\u00a76Insolent. \u00a7bOh, I like this one.");
        masters(104, 5, MASTERS_FIGHT, "\u00a76The regulator hums with us. \u00a7bIt seems we are not so different, you and we.");
        masters(105, 8, MASTERS_FIGHT, "\u00a76Then come. \u00a7bBoth of us, then.");
        masters(106, 6, MASTERS_FIGHT, "\u00a76You mock the law? \u00a7bHe hates that. Do it again.");
        // The three warnings share one speech and differ only in then, which is the opening that
        // warned swapped them in for.
        masters(110, 0, 100, "\u00a76First: Eternity wakes, and Death has shown you. \u00a7bSo let us be quick about this.");
        masters(111, 0, 101, "\u00a76First: Eternity wakes, and Death has shown you. \u00a7bSo let us be quick about this.");
        masters(112, 0, 113, "\u00a76First: Eternity wakes, and Death has shown you. \u00a7bSo let us be quick about this.");
    }
}
