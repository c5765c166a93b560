/*
 * Scripted client-side jump test that drives a fresh world through timed steps and prints
 * measurements to standard output with a GRVERIFY prefix. Each client tick start runs the script
 * once: it creates a flat creative world from the main menu, counts in-world ticks in t, and at
 * fixed tick numbers sends chat commands or presses and releases the jump key. Every in-world tick
 * then updates the shared height and jump counters that start() resets. The run ends by shutting
 * the game down after the last report.
 */
package com.veldeno.eternity.dev;

import com.veldeno.eternity.world.Tamarata;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiIngameMenu;
import net.minecraft.client.gui.GuiMainMenu;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;

/**
 * Headless in-game check of jumping: survival single tap, survival held jump, creative double tap and a
 * held jump after the champion strand. Runs only when gravity_verify.txt exists in the game directory.
 */
@Mod.EventBusSubscriber(modid = "eternity", value = Side.CLIENT)
public final class GravityVerify {
    private GravityVerify() {
    }

    /**
     * In-world tick counter; starting at -1 makes the first tick with a world and player tick 0,
     * and every scripted step keys off this value.
     */
    private static int t = -1;
    /**
     * Null until the first tick, then fixed for the session to whether the marker file exists, so
     * the file is checked only once.
     */
    private static Boolean active = null;
    private static boolean launched;
    /**
     * base is posY when start() last ran; peak is the highest posY seen since then.
     */
    private static double base, peak;
    private static int jumps;
    /**
     * Ground state from the previous tick, used to detect the moment of takeoff.
     */
    private static boolean wasGround;

    private static void chat(Minecraft mc, String s) {
        mc.player.sendChatMessage(s);
    }

    private static void log(String s) {
        System.out.println("GRVERIFY " + s);
    }

    private static void start(Minecraft mc) {
        base = peak = mc.player.posY;
        jumps = 0;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Handling only the START phase runs the script once per client tick instead of twice.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        Minecraft mc = Minecraft.getMinecraft();
        if (active == null) {
            active = new File(mc.gameDir, "gravity_verify.txt").exists();
            // Set on the first tick whether or not the marker exists, so an unfocused window does
            // not pause the game.
            mc.gameSettings.pauseOnLostFocus = false;
        }
        if (!active) {
            return;
        }
        if (mc.world == null || mc.player == null) {
            // The launched flag stops a second world from being created if the main menu reappears
            // before the world is ready.
            if (!launched && mc.currentScreen instanceof GuiMainMenu) {
                launched = true;
                // Commands are enabled so the chat lines sent later run as commands on the
                // integrated server.
                WorldSettings settings = new WorldSettings(4321L, GameType.CREATIVE, false, false, WorldType.FLAT);
                settings.enableCommands();
                mc.launchIntegratedServer("GravityVerify", "GravityVerify", settings);
            }
            return;
        }
        // Closes the pause menu whenever it opens, so the scripted ticks keep running.
        if (mc.currentScreen instanceof GuiIngameMenu) {
            mc.displayGuiScreen(null);
        }
        t++;

        KeyBinding jump = mc.gameSettings.keyBindJump;
        // Used as the x y z arguments of the teleport commands.
        String pad = "16 73 20"; // test pad coordinates in the Tamarata dimension
        switch (t) {
            case 40:
                chat(mc, "/gamerule doDaylightCycle false");
                chat(mc, "/tpdimension @p " + Tamarata.dimension() + " " + pad);
                break;
            case 300:
                chat(mc, "/gamemode 0"); // survival
                break;
            case 340: // a single survival tap
                log(String.format("whole, survival: standing, on ground %b", mc.player.onGround));
                start(mc);
                // The key is down for ticks 340 and 341 and released at 342: a two-tick tap.
                KeyBinding.setKeyBindState(jump.getKeyCode(), true);
                break;
            case 342:
                KeyBinding.setKeyBindState(jump.getKeyCode(), false);
                break;
            case 380: // landed: report the peak of the single tap
                log(String.format("whole, survival: one tap rose %.2f blocks, back on ground %b",
                        peak - base, mc.player.onGround));
                // Resets the counters and presses jump again, starting the held-jump test that is
                // released at 480.
                start(mc);
                KeyBinding.setKeyBindState(jump.getKeyCode(), true);
                break;
            // 480 minus 380 is 100 ticks, which is 5 seconds at 20 client ticks per second.
            case 480: // held 5 s
                KeyBinding.setKeyBindState(jump.getKeyCode(), false);
                log(String.format("whole, survival: held 5 s, %d jumps, peak %.2f", jumps, peak - base));
                chat(mc, "/gamemode 1");
                break;
            // Each tap lasts one tick, with two ticks between the release at 521 and the second
            // press at 523.
            case 520: // creative double tap toggles flying
                log(String.format("whole, creative: flying before double tap %b", mc.player.capabilities.isFlying));
                KeyBinding.setKeyBindState(jump.getKeyCode(), true);
                break;
            case 521:
                KeyBinding.setKeyBindState(jump.getKeyCode(), false);
                break;
            case 523: // second tap
                KeyBinding.setKeyBindState(jump.getKeyCode(), true);
                break;
            case 524:
                KeyBinding.setKeyBindState(jump.getKeyCode(), false);
                break;
            case 540:
                log(String.format("whole, creative: flying after double tap %b", mc.player.capabilities.isFlying));
                chat(mc, "/eternity champion strand");
                break;
            case 640: // broken: survival, sitting on ground, holding jump 2 s
                chat(mc, "/gamemode 0");
                // Grants the highest resistance level for 60 seconds with particles hidden before
                // the test teleports the player back to the pad.
                chat(mc, "/effect @p resistance 60 255 true");
                chat(mc, "/tp @p " + pad);
                break;
            case 700:
                start(mc);
                KeyBinding.setKeyBindState(jump.getKeyCode(), true);
                break;
            case 740:
                KeyBinding.setKeyBindState(jump.getKeyCode(), false);
                // Reports the height at the moment of release, not the peak.
                log(String.format("broken, survival: holding jump 2 s drifted up %.2f blocks, on ground %b",
                        mc.player.posY - base, mc.player.onGround));
                break;
            case 760:
                mc.shutdown(); // all traces written
                break;
            default:
                break;
        }
        // Runs after the switch, so a start() on this tick already counts this tick's position.
        peak = Math.max(peak, mc.player.posY);
        // A takeoff is counted only on the tick the player goes from ground to air while rising
        // faster than 0.3, so drifting or falling does not add jumps.
        if (wasGround && !mc.player.onGround && mc.player.motionY > 0.3) {
            jumps++;
        }
        wasGround = mc.player.onGround;
    }
}
