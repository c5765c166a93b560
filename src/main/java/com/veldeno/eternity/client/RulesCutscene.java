/*
 * Builds and starts the rules lesson on the active Grandmaster board: a list of timed camera keys
 * and a list of timed cues that drive demo pieces, glows, effects and spoken lines, both handed to
 * Cutscene. Every time comes from GrandmasterScenes.at, so the script follows that timeline. If
 * the board is not active or there is no player, nothing plays and MsgGrandmasterAct(-2) goes to
 * the server at once; the finish callback sends the same message, so the server receives that one
 * signal on both paths.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.client.gui.SpeakerPanel;
import com.veldeno.eternity.client.render.GrandmasterBoard;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgGrandmasterAct;
import com.veldeno.eternity.world.GrandmasterScenes;
import com.veldeno.eternity.world.Kingstable;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The rules tutorial, played on the Grandmaster's board: a camera path and
 * demo moves timed to the spoken lines. The server is told when it is over,
 * or straight away when it cannot be shown.
 */
@OnlyIn(Dist.CLIENT)
public final class RulesCutscene {

    private RulesCutscene() {}

    /** Centre of board tile (x,y). */
    private static Vec3 sq(int x, int y) {
        // Maps tile coordinates through Kingstable.at to a board index, then asks the board for
        // that tile's world centre.
        return GrandmasterBoard.INSTANCE.centre(Kingstable.at(x, y));
    }

    /** Play the lesson on the active board. */
    public static void play() {
        Minecraft mc = Minecraft.m_91087_();
        GrandmasterBoard board = GrandmasterBoard.INSTANCE;
        // Both early exits send the same -2 act as the finish callback, so the server can move on.
        if (!board.active || mc.f_91074_ == null) {
            EternityNetwork.sendToServer(new MsgGrandmasterAct(-2));
            return;
        }
        Vec3 c = board.middle();
        // Wide-shot float: a client option value minus 4, never below 60; 70 gives 66, 50 gives
        // 60.
        float w = Math.max(60.0f, mc.f_91066_.m_231837_().m_231551_() - 4.0f);

        // Each key holds a time, an eye position, a point looked at and a float; wide shots use
        // values from w, close shots fixed ones near 44 to 60.
        List<Cutscene.Key> keys = new ArrayList<>();
        // Camera path over the board.
        keys.add(new Cutscene.Key(GrandmasterScenes.at(0),
                c.m_82520_(-16.0, 22.0, 21.0), c, w));
        keys.add(new Cutscene.Key(GrandmasterScenes.at(85),
                c.m_82520_(5.0, 11.0, 16.0), c.m_82520_(1.0, 0.5, 1.0), w - 4.0f));
        // First close shot, on tile (4,4), where the defender pieces are being introduced.
        keys.add(new Cutscene.Key(GrandmasterScenes.at(150),
                sq(4, 4).m_82520_(3.4, 2.5, 4.6), sq(4, 4).m_82520_(0.0, 2.05, 0.0), 44.0f));
        keys.add(new Cutscene.Key(GrandmasterScenes.at(205),
                sq(1, 5).m_82520_(0.0, 2.4, 0.0), sq(3, 3).m_82520_(0.0, 1.7, 0.0), 48.0f));
        keys.add(new Cutscene.Key(GrandmasterScenes.at(255),
                c.m_82520_(-10.0, 9.0, 9.0), c, w - 2.0f));
        keys.add(new Cutscene.Key(GrandmasterScenes.at(305),
                sq(4, 4).m_82520_(1.0, 3.6, 7.5), sq(5, 4).m_82520_(-0.5, 1.2, 0.0), 56.0f));
        keys.add(new Cutscene.Key(GrandmasterScenes.at(355),
                sq(6, 4).m_82520_(4.5, 3.2, 3.0), sq(5, 3).m_82520_(0.0, 1.4, 0.0), 54.0f));
        keys.add(new Cutscene.Key(GrandmasterScenes.at(415),
                sq(6, 2).m_82520_(5.5, 4.5, -2.5), sq(5, 3).m_82520_(0.0, 1.0, 0.0), 55.0f));
        keys.add(new Cutscene.Key(GrandmasterScenes.at(470),
                sq(6, 6).m_82520_(4.5, 4.0, 4.5), sq(6, 6).m_82520_(0.0, 0.8, 0.0), 56.0f));
        keys.add(new Cutscene.Key(GrandmasterScenes.at(520),
                c.m_82520_(0.0, 17.0, 15.0), c, w));
        keys.add(new Cutscene.Key(GrandmasterScenes.at(565),
                sq(1, 4).m_82520_(-3.0, 7.5, 6.0), sq(1, 2).m_82520_(0.0, 1.0, 0.0), 58.0f));
        // Low corner view of (0,0), reached by the walk that lands there at at(604).
        keys.add(new Cutscene.Key(GrandmasterScenes.at(615),
                sq(0, 0).m_82520_(-4.5, 3.4, -4.5), sq(0, 0).m_82520_(0.5, 1.5, 0.5), 50.0f));
        keys.add(new Cutscene.Key(GrandmasterScenes.at(665),
                c.m_82520_(3.5, 3.6, 17.5), c.m_82520_(0.0, 3.0, 13.0), 50.0f));
        keys.add(new Cutscene.Key(GrandmasterScenes.at(720),
                sq(5, 5).m_82520_(3.5, 2.4, 4.2), sq(5, 5).m_82520_(0.0, 1.25, 0.0), 50.0f));
        keys.add(new Cutscene.Key(GrandmasterScenes.at(770),
                sq(3, 5).m_82520_(0.0, 4.5, 8.0), sq(2, 4).m_82520_(0.0, 1.0, 0.0), 60.0f));
        keys.add(new Cutscene.Key(GrandmasterScenes.at(815),
                sq(4, 4).m_82520_(-1.0, 3.4, 7.0), sq(4, 4).m_82520_(0.0, 1.8, 0.0), 55.0f));
        // Back to the player's own view at the end.
        keys.add(Cutscene.INSTANCE.home(GrandmasterScenes.RULES_LENGTH));

        // Cues fire at their times on the same timeline as the keys.
        List<Cutscene.Cue> cues = new ArrayList<>();
        // Set the board up for the demo and move the stone into place.
        cues.add(Cutscene.cue(-12.0f, () -> {
            // Negative time puts this before the lines; beginDemo comes first so the demo calls
            // after it act on a board in demo mode, and the stone is moved from (5,5) to (1,5).
            board.beginDemo();
            board.demoStone(Kingstable.at(5, 5), Kingstable.at(1, 5));
        }));
        // The lines.
        for (GrandmasterScenes.Beat b : GrandmasterScenes.RULES) {
            // Each beat says its line at its own tick, through speaker byte 0 and the board's
            // gmId.
            cues.add(Cutscene.cue(b.tick,
                    () -> SpeakerPanel.INSTANCE.say((byte) 0, board.gmId, b.line)));
        }
        // Index 24 is listed alongside four at() tiles; it is also the piece glowed with the
        // corners at 376 and moved at 380.
        int[] defenders = {24, Kingstable.at(3, 2), Kingstable.at(2, 3), Kingstable.at(4, 3), Kingstable.at(3, 4)};
        // Eight raiders, two on each side of the centre along row 3 and column 3.
        int[] raiders = {Kingstable.at(3, 0), Kingstable.at(3, 1), Kingstable.at(0, 3), Kingstable.at(1, 3),
                Kingstable.at(5, 3), Kingstable.at(6, 3), Kingstable.at(3, 5), Kingstable.at(3, 6)};
        // Light up the defenders, then the raiders.
        cues.add(Cutscene.cue(GrandmasterScenes.at(182),
                () -> board.demoGlow(1, 44, defenders)));
        cues.add(Cutscene.cue(GrandmasterScenes.at(227),
                () -> board.demoGlow(2, 44, raiders)));
        cues.add(Cutscene.cue(GrandmasterScenes.at(282),
                () -> board.demoGlow(4, 40, Kingstable.at(4, 4), Kingstable.at(5, 4), Kingstable.at(6, 4))));
        // The matching demoLand comes at at(320), 22 later, the same 22 passed as demoMove's last
        // argument; each later move and land pair keeps this spacing (22 or 16).
        cues.add(Cutscene.cue(GrandmasterScenes.at(298),
                () -> board.demoMove(Kingstable.at(3, 4), Kingstable.at(5, 4), 0, 22)));
        cues.add(Cutscene.cue(GrandmasterScenes.at(320),
                () -> board.demoLand(Kingstable.at(3, 4), Kingstable.at(5, 4))));
        cues.add(Cutscene.cue(GrandmasterScenes.at(338),
                () -> {
                    board.demoGlow(3, 30, Kingstable.at(5, 3));
                    // (5,3) is marked first here; it is the piece taken at at(410).
                    board.demoFx((byte) 9, sq(5, 3), Kingstable.at(5, 3));
                }));
        cues.add(Cutscene.cue(GrandmasterScenes.at(378),
                () -> board.demoGlow(2, 30, Kingstable.at(5, 3))));
        // After this move, pieces stand at (5,4) and (5,2), on both sides of (5,3), just before it
        // is taken.
        cues.add(Cutscene.cue(GrandmasterScenes.at(384),
                () -> board.demoMove(Kingstable.at(3, 2), Kingstable.at(5, 2), 0, 22)));
        cues.add(Cutscene.cue(GrandmasterScenes.at(406),
                () -> board.demoLand(Kingstable.at(3, 2), Kingstable.at(5, 2))));
        // The piece at (5,3) is captured.
        cues.add(Cutscene.cue(GrandmasterScenes.at(410),
                () -> board.demoTake(Kingstable.at(5, 3))));
        cues.add(Cutscene.cue(GrandmasterScenes.at(456),
                () -> {
                    // The four corners and index 24 glow together for 70.
                    board.demoGlow(4, 70, Kingstable.at(0, 0), Kingstable.at(6, 0),
                            Kingstable.at(0, 6), Kingstable.at(6, 6), 24);
                    board.demoGlow(2, 70, Kingstable.at(5, 5));
                }));
        // 24 moves to (3,2), which the move at at(384) left empty.
        cues.add(Cutscene.cue(GrandmasterScenes.at(540),
                () -> board.demoMove(24, Kingstable.at(3, 2), 0, 16)));
        cues.add(Cutscene.cue(GrandmasterScenes.at(556),
                () -> board.demoLand(24, Kingstable.at(3, 2))));
        // Glow the path to the corner, then walk it.
        cues.add(Cutscene.cue(GrandmasterScenes.at(558),
                () -> board.demoGlow(1, 50, Kingstable.at(2, 2), Kingstable.at(1, 2),
                        Kingstable.at(0, 2), Kingstable.at(0, 1), Kingstable.at(0, 0))));
        // Walks the glowed path in two moves, (3,2) to (0,2) then (0,2) to (0,0), each landing
        // when its move time is up.
        cues.add(Cutscene.cue(GrandmasterScenes.at(562),
                () -> board.demoMove(Kingstable.at(3, 2), Kingstable.at(0, 2), 0, 22)));
        cues.add(Cutscene.cue(GrandmasterScenes.at(584),
                () -> board.demoLand(Kingstable.at(3, 2), Kingstable.at(0, 2))));
        cues.add(Cutscene.cue(GrandmasterScenes.at(588),
                () -> board.demoMove(Kingstable.at(0, 2), Kingstable.at(0, 0), 0, 16)));
        // Reaching the corner.
        cues.add(Cutscene.cue(GrandmasterScenes.at(604),
                () -> {
                    // The landing on (0,0) is paired with two effects above the tile and a glow on
                    // it.
                    board.demoLand(Kingstable.at(0, 2), Kingstable.at(0, 0));
                    board.demoFx((byte) 8, sq(0, 0).m_82520_(0.0, 1.2, 0.0), 0);
                    board.demoFx((byte) 2, sq(0, 0).m_82520_(0.0, 2.5, 0.0), 16);
                    board.demoGlow(1, 50, Kingstable.at(0, 0));
                }));
        // Move the stone twice.
        cues.add(Cutscene.cue(GrandmasterScenes.at(712),
                () -> board.demoStone(Kingstable.at(1, 5), Kingstable.at(2, 1))));
        // The stone goes on from (2,1), where the cue at at(712) left it, to (5,1).
        cues.add(Cutscene.cue(GrandmasterScenes.at(752),
                () -> board.demoStone(Kingstable.at(2, 1), Kingstable.at(5, 1))));
        // End the demo.
        cues.add(Cutscene.cue(GrandmasterScenes.at(800), board::endDemo));

        // Calls endDemo again after the cue at at(800) has already called it, then sends the same
        // -2 act as the early exit at 292.
        Cutscene.INSTANCE.play(keys, cues, 14, GrandmasterScenes.RULES_LENGTH, () -> {
            board.endDemo();
            EternityNetwork.sendToServer(new MsgGrandmasterAct(-2));
        });
    }
}
