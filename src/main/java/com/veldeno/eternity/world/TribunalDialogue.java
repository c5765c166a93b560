/*
 * Holds the tribunal's fixed script: six question nodes, each with four regular answers, and five
 * ending speeches reached by the ids 100 to 104. The node method turns any id into a node: it
 * checks the ending ids first and clamps every other id into the question range. isQuestion and
 * isChallenge let callers tell question ids from ending ids, and the appended challenge from a
 * regular answer. The package-private score and defiant methods read the per-answer values by
 * index, so they expect a question id and a regular answer index.
 */
package com.veldeno.eternity.world;

/**
 * The questions of the tribunal, asked in sequence; each regular answer carries a score
 * and a defiance flag.
 */
public final class TribunalDialogue {

    /** Speech ids outside the question range. */
    public static final int VERDICT_ACQUITTED = 100;
    public static final int VERDICT_STRIPPED = 101;
    public static final int VERDICT_BANISHED = 102;
    /** The mortal chose to challenge the tribunal. */
    public static final int CHALLENGE_ACCEPTED = 103;
    /** The mortal fought the tribunal and lost. */
    public static final int VERDICT_DEFEATED = 104;

    /**
     * A speech with its answers. For a question, the public answers array is one longer than
     * scores, because the challenge text is added at the end, so answer indexes past the regular
     * ones have no score or defiance entry.
     */
    public static final class Node {
        public final String speech;
        public final String[] answers;
        /** Parallel to the regular answers: score and defiance flag. Empty for endings. */
        final int[] scores;
        /**
         * Indexed the same way as scores, with one flag for each regular answer.
         */
        final boolean[] defiant;

        Node(String speech, String[] answers, int[] scores, boolean[] defiant) {
            this.speech = speech;
            // questions get the challenge as their last answer
            this.answers = scores.length == 0 ? answers : append(answers, CHALLENGE);
            this.scores = scores;
            this.defiant = defiant;
        }
    }

    /**
     * Shared by every question node; it always sits at the index equal to that question's regular
     * answer count.
     */
    private static final String CHALLENGE =
            "Enough. I will not be judged by you. Rise, and face me.";

    private static final Node[] QUESTIONS = {
            new Node("MORTAL. YOU STAND BEFORE THE LIVING TRIBUNAL. You slew Eternity, the "
                    + "embodiment of your universe, and caged what remained of him in a crystal. "
                    + "The balance of the multiverse is broken. Speak, before I weigh what you are.",
                    new String[] {
                            "I didn't break the balance. I kept the universe from ending.",
                            "Eternity came for me. I did what I had to, and then I held the universe together.",
                            "I owe you no explanation.",
                            "Please, I didn't know what I was doing!" },
                    new int[] { 1, 2, -1, 0 },
                    new boolean[] { false, false, true, false }),
            new Node("THE STONES. You gathered all six. No mortal hand was meant to close around "
                    + "them. Why did you take them?",
                    new String[] {
                            "To become strong enough to protect what I love.",
                            "Because I could. Power belongs to those who take it.",
                            "They were scattered and hunted. Better one careful hand than a thousand careless ones.",
                            "I don't know. They called to me." },
                    new int[] { 1, -1, 2, 0 },
                    new boolean[] { false, true, false, false }),
            new Node("ETERNITY LIES WITHIN THE REGULATOR, AND HIS POWER ANSWERS TO YOU NOW. What "
                    + "will you do with it?",
                    new String[] {
                            "Whatever I want. I earned it.",
                            "Guard it. It must never be turned against the order of things.",
                            "Use it to make my world better.",
                            "Give it to you, if you ask for it." },
                    new int[] { -1, 2, 0, 1 },
                    new boolean[] { true, false, false, false }),
            new Node("ONE BEING. ONE UNIVERSE. YOU HAVE PLACED YOURSELF ABOVE BOTH. Are you a "
                    + "god, mortal?",
                    new String[] {
                            "If I am, then you are the one who must answer to me.",
                            "Perhaps I am, now.",
                            "No. I was only the one standing there when it all fell apart.",
                            "I am whatever this universe needed me to be." },
                    new int[] { -1, -1, 2, 1 },
                    new boolean[] { true, true, false, false }),
            new Node("INFINITY. DEATH. OBLIVION. EVERY ABSTRACT BEING FELT YOUR HAND. If I return "
                    + "you to your world, what will stop you from doing it again?",
                    new String[] {
                            "Nothing. And nothing ever will.",
                            "Nothing would. That is why you should trust me.",
                            "You will. You will be watching.",
                            "My word. I never wanted this power. I only wanted to survive it." },
                    new int[] { -1, 0, 1, 2 },
                    new boolean[] { true, false, false, false }),
            new Node("I HAVE SEEN ALL THAT YOU ARE, ACROSS EVERY ROAD YOU MIGHT HAVE WALKED. "
                    + "Have you anything left to say before I pass judgement?",
                    new String[] {
                            "Spare me. I will give you anything.",
                            "Do your worst. I will find my way back.",
                            "I saved this universe. Remember that.",
                            "Judge me fairly. That is all I ask." },
                    new int[] { 0, -1, 1, 2 },
                    new boolean[] { false, true, false, false })
    };

    /**
     * Endings pass empty arrays, so they offer no answers and get no challenge appended.
     */
    private static final Node ACQUITTED = new Node(
            "...ENOUGH. THE MULTIVERSE IS NOT IN BALANCE, BUT IT IS IN ORDER. You held together "
                    + "what others would have let fall. Go home, mortal. And do not make me "
                    + "summon you again.", new String[0], new int[0], new boolean[0]);

    private static final Node STRIPPED = new Node(
            "GUILTY. YOU REACHED FOR WHAT WAS NEVER YOURS. Then you shall return to your world "
                    + "with NOTHING. Every stone, every crystal, every power you were given or "
                    + "took, stripped from you.", new String[0], new int[0], new boolean[0]);

    private static final Node ACCEPTED = new Node(
            "THEN YOU HAVE CHOSEN. NO MORTAL HAS EVER RAISED A HAND AGAINST THIS COURT AND "
                    + "REMAINED. Rise, and be weighed in battle instead of words.",
            new String[0], new int[0], new boolean[0]);

    private static final Node DEFEATED = new Node(
            "YOU RAISED YOUR HAND AGAINST THE BALANCE OF ALL THINGS, AND IT FELL ON YOU. Go "
                    + "home with NOTHING. Every stone, every crystal, every power you were "
                    + "given or took, stripped from you.", new String[0], new int[0], new boolean[0]);

    private static final Node BANISHED = new Node(
            "GUILTY. YOU WOULD STAND ABOVE THE ORDER OF ALL THINGS. Then you shall have no "
                    + "place within it. Your world is closed to you, now and forever. BEGONE.",
            new String[0], new int[0], new boolean[0]);

    private TribunalDialogue() {}

    /**
     * Counts only the question nodes, not the endings; with the script above this is 6.
     */
    public static int questions() {
        return QUESTIONS.length;
    }

    /**
     * Resolves the five ending ids before the default branch, so they never reach the clamp.
     */
    public static Node node(int id) {
        switch (id) {
            case VERDICT_ACQUITTED: return ACQUITTED;
            case VERDICT_STRIPPED: return STRIPPED;
            case VERDICT_BANISHED: return BANISHED;
            case CHALLENGE_ACCEPTED: return ACCEPTED;
            case VERDICT_DEFEATED: return DEFEATED;
            // Any other id is clamped into 0..length-1. For example, -3 gives the first question
            // and 50 or 99 gives the last one.
            default: return QUESTIONS[Math.max(0, Math.min(QUESTIONS.length - 1, id))];
        }
    }

    /** True when the answer is the appended challenge rather than a regular one. */
    public static boolean isChallenge(int id, int answer) {
        // The challenge index equals the number of regular answers, which is 4 for every question
        // here. isQuestion is checked first, so ending ids never index QUESTIONS. Regular indexes
        // and any index above the challenge return false.
        return isQuestion(id) && answer == QUESTIONS[id].scores.length;
    }

    /**
     * Builds a new array one element longer and copies into it, leaving the caller's array
     * unchanged.
     */
    private static String[] append(String[] answers, String extra) {
        String[] all = new String[answers.length + 1];
        System.arraycopy(answers, 0, all, 0, answers.length);
        all[answers.length] = extra;
        return all;
    }

    /**
     * Valid question ids run from 0 to questions()-1. The verdict and challenge ids start at 100,
     * so they always fall outside this range.
     */
    public static boolean isQuestion(int id) {
        return id >= 0 && id < QUESTIONS.length;
    }

    /**
     * Has no bounds check, so the caller must pass a question id and a regular answer index below
     * scores.length. The challenge index has no entry here. For example, node 0 with answer 1
     * gives 2.
     */
    static int score(int node, int answer) {
        return QUESTIONS[node].scores[answer];
    }

    static boolean defiant(int node, int answer) {
        return QUESTIONS[node].defiant[answer];
    }
}
