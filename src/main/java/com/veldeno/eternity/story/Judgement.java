/*
 * Picks what Warlock says about devotion in one of three scenes. The scene constant indexes rows
 * in three line tables. The tier comes from the highest devotion among the talk's present players
 * and from whether Devotion reports it unveiled. judged appends lines and possibly a question to a
 * Talk, while parting returns one closing string. Both check unveiled first and CALLS_OUT next;
 * only judged also has the NOTICES tier.
 */
package com.veldeno.eternity.story;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Warlock's reaction to the devotion of the players listening to him. Among several players
 * present, the highest devotion counts.
 */
final class Judgement {

    private Judgement() {}

    /**
     * Scene constants index the row in each table, and each table has three rows, so only 0 to 2
     * are valid.
     */
    static final int ARENA = 0;
    static final int GLASS = 1;
    static final int GARDEN = 2;
    /**
     * Devotion thresholds; CALLS_OUT is checked before NOTICES, so the higher tier wins.
     */
    static final int NOTICES = 5;
    static final int CALLS_OUT = 10;

    // Devotion of NOTICES or more.
    private static final String[][] NOTICING = {
            {"You've been talking to her. I can tell. You stand closer to dead things than you used to."},
            {"She's been at you. You smell like lilies left too long in the water."},
            {"You looked at her when he fell. Not at him. At her. Like you were checking she was pleased."},
    };

    // Devotion of CALLS_OUT or more.
    private static final String[][] CALLING_OUT = {
            {
                    "I heard what she says to you. All of it. And I heard you say yes.",
                    "She's coming apart in front of you, and you said yes. What is wrong with you?",
            },
            {
                    "She told you to kill something that loved you, and you went and looked for one. Don't tell me you didn't. I was watching.",
                    "You kill things so she'll shiver. Do you understand that's what you've become? Something that kills so she'll shiver.",
            },
            {
                    "She's rotting in front of you and you keep leaning in.",
                    "Do you know what that looks like, from outside? It looks like a fly.",
            },
    };

    // Once the devotion has been unveiled.
    private static final String[][] WRITING_OFF = {
            {
                    "I watched her take her face off for you. Her own face, in handfuls. And you stayed.",
                    "I'm not going to try with you any more. When she's finished with you I'll take the stones out of whatever's left.",
            },
            {
                    "Don't. Don't talk to me.",
                    "I stopped thinking of you as someone. You're just where she keeps the stones until she wants them.",
            },
            {
                    "Mother grew me in a vat, and I've still got more will of my own than you.",
                    "There's nothing in you to save. I checked. I kept checking, longer than I should have.",
            },
    };

    private static int most(Talk t) {
        // Starting at 0 means no listeners, or only negative devotion, give 0, which is below both
        // thresholds.
        int most = 0;
        for (ServerPlayer p : t.present()) {
            most = Math.max(most, StoryDirector.INSTANCE.data().player(p.m_20148_()).devotion);
        }
        return most;
    }

    private static boolean shown(Talk t) {
        return Devotion.unveiled(t);
    }

    /**
     * Appends whatever Warlock has to say about the devotion of whoever is listening to him.
     * Returns the talk so it chains.
     */
    static Talk judged(Talk t, Entity w, int where) {
        int d = most(t);
        // Unveiled devotion takes this tier whatever the number is.
        if (shown(t)) {
            String[] says = WRITING_OFF[where];
            return t
                    .direction("Warlock looks at you the way you'd look at something on the bottom of a boot.")
                    .line((byte) 1, w, says[0])
                    .line((byte) 1, w, says[1])
                    .ask((byte) 1, w, 8 * 30, 2, new Talk.Choice[]{
                            Talk.say("She loves me.",
                                    c -> c.line((byte) 1, w, "She loves you the way a fire loves a house.")),
                            Talk.say("You don't understand her.",
                                    c -> c.line((byte) 1, w, "I understand her fine. It's you I gave up on.")),
                            Talk.act("(Say nothing.)", c -> c.direction("He turns his back on you, and doesn't turn round again."))});
        }
        // For example, devotion 12 gives these two lines and a question, 7 gives one NOTICING
        // line, and 3 returns the talk unchanged.
        if (d >= CALLS_OUT) {
            String[] says = CALLING_OUT[where];
            return t
                    .line((byte) 1, w, says[0])
                    .line((byte) 1, w, says[1])
                    .ask((byte) 1, w, 8 * 30, 2, new Talk.Choice[]{
                            Talk.say("It's none of your business.",
                                    c -> c.line((byte) 1, w, "It will be, when she's done with you and there's nobody in there to stop her.")),
                            Talk.say("She needs me.",
                                    c -> c.line((byte) 1, w, "She needs you the way a hook needs a fish. Listen to yourself.")),
                            Talk.act("(Look away.)", c -> c.line((byte) 1, w, "Yes. That's what I thought."))});
        }
        if (d >= NOTICES) {
            // NOTICING rows hold a single line each.
            return t.line((byte) 1, w, NOTICING[where][0]);
        }
        return t;
    }

    /**
     * Warlock's parting line: a remark on the listeners' devotion when it is unveiled or high,
     * otherwise the given line.
     */
    static String parting(Talk t, String otherwise) {
        // Between NOTICES and CALLS_OUT there is no special parting; the given line is used.
        int d = most(t);
        if (shown(t)) {
            return "Don't bother asking her anything. You'd only like the answer.";
        }
        if (d >= CALLS_OUT) {
            return "Go on. Run back and show her where I hit you. She'd like that, wouldn't she.";
        }
        return otherwise;
    }
}
