/*
 * Runs the client side of the In-Betweener encounter from one shared instance. `handle` turns
 * numbered server messages into counters (dialogue node, glass countdown, battle phase, wrath
 * countdown) and screen-effect levels, where -1 marks a counter as idle. `onClientTick` advances
 * every counter once per unpaused end-of-tick, decays shake, flash and black, and applies the
 * per-phase effects on the player. The world-render, HUD, input, camera and FOV handlers only read
 * this shared state each frame to draw the bubble, ghosts, overlays and camera changes. Player
 * replies and strikes go back through `EternityNetwork`, and the unload and logout handlers reset
 * the state.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyRenderManager;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.client.render.FxRenderer;
import com.veldeno.eternity.client.render.InBetweenerFx;
import com.veldeno.eternity.client.render.RenderInBetweener;
import com.veldeno.eternity.client.render.RenderOrderChaos;
import com.veldeno.eternity.client.sound.SoundFx;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.EntityInBetweener;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgInBetweener;
import com.veldeno.eternity.network.MsgInBetweenerAct;
import com.veldeno.eternity.world.InBetweenerDialogue;
import com.veldeno.eternity.world.LoadedEntities;
import com.veldeno.eternity.world.Nexus;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.lwjgl.opengl.GL11;

/**
 * The client side of the In-Betweener.
 *
 * <p>Turns server messages into dialogue typing, the glass-strike prompt, the phases of the final
 * battle, the Nexus countdown, and the screen effects (shake, flash, fade to black, roll) that go
 * with them. Replies to the server go through {@link EternityNetwork}.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class InBetweenerClient {

    /**
     * The constructor is private, so all encounter state lives in this one object. It outlives
     * single worlds until `onWorldUnload` or `onDisconnect` clears parts of it.
     */
    public static final InBetweenerClient INSTANCE = new InBetweenerClient();

    /** Typing speed of the dialogue, in characters per tick. */
    public static final float WORDS_PER_TICK = 1.4f;

    /**
     * Indexed by the phase number. `battleOverlay` checks `phase < PHASE_NAMES.length`, so a phase
     * of 5 or more shows no name.
     */
    private static final String[] PHASE_NAMES = {
            "LIFE  AND  DEATH",
            "UP  AND  DOWN",
            "HERE  AND  THERE",
            "BEFORE  AND  AFTER",
            "BEING  AND  NOTHING",
    };

    private final Minecraft mc = Minecraft.m_91087_();
    /**
     * Live 3D effects. `onClientTick` advances them, `onRenderWorldLast` draws them, and only
     * logout clears the list.
     */
    private final List<FxRenderer.Fx> effects = new ArrayList<>();

    /**
     * Local time base that only counts unpaused end-of-tick events with both client references
     * present. It drives the pulses, the strike debounce and the phase timing through `phaseAt`.
     */
    private int tick;

    // ---- dialogue
    private int node = -1;
    private int mask;
    /**
     * Ticks since the node began. `typed()` multiplies it by `WORDS_PER_TICK`, so after 10 ticks
     * 14 characters are shown.
     */
    private int speakTicks;

    // ---- the glass
    private int shatterTicks = -1;
    /**
     * Value of `tick` at the last accepted strike. `strike()` ignores any click less than 4 ticks
     * later.
     */
    private int lastStrike;
    /**
     * Sent with the glass prompt and only shown in the shatter HUD's hint text.
     */
    private int shatterBlow;

    // ---- the final fight
    private int battleTicks = -1;
    /**
     * Phase 0 is the heartbeat and phase 1 the lift. Any value of 3 or more freezes the player in
     * `battle` and blocks input in `onInput`.
     */
    private int phase;
    /**
     * Tick at which the current phase began. The phase name fade, the phase-4 closing halves and
     * the FOV narrowing all time from it.
     */
    private int phaseAt;

    // ---- the Nexus warning
    private int wrathTicks = -1;
    /**
     * Largest countdown value seen since the last reset, so `wrathTicks / wrathTotal` falls toward
     * 0. For example, a 6000-tick start followed by a 3000-tick update gives a fraction of 0.5,
     * not 1.
     */
    private int wrathTotal;

    // ---- shared screen state
    private float shake;     // decays to nothing; one-shots raise it
    private float flash;     // full-screen white, decays
    private float black;     // full-screen black, decays
    private float roll;      // eased toward its target each tick

    // ---- the cue played over a dialogue node
    private byte cue;
    /**
     * Ticks since the cue began, or -1 when no cue is running. `tickBeat` sets it back to -1 once
     * the fade runs out.
     */
    private int cueTicks = -1;
    /**
     * Set by `close()`. While it is true, `tickBeat` lowers `cueFade` by 1/30 per tick, so a cue
     * fades out over 30 ticks instead of stopping at once.
     */
    private boolean cueEnding;
    private float cueFade = 1f;

    // ---- the edict: a command shown with a countdown
    private int edictRule;
    /**
     * Remaining ticks, or -1 when idle. The countdown can end at -1, but the HUD only draws while
     * the value is above 0.
     */
    private int edictTicks = -1;
    /**
     * Starting length, kept so the countdown bar can show the fraction left.
     */
    private int edictTotal;

    /**
     * Refreshed every 10 ticks, and again in `headAt` or `beginBeat` when it is null. While it is
     * null, the bubble, the cue extras and the cue's repeating sounds are all skipped.
     */
    @Nullable
    private EntityInBetweener body;

    private InBetweenerClient() {
    }

    // ---------------------------------------------------------------- network

    public void handle(MsgInBetweener msg) {
        // A message that arrives while either client reference is null is dropped whole; nothing
        // is stored for later.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }

        // Types 0 to 8 are handled; any other type is ignored.
        switch (msg.type) {
            case 0: {
                // Show a dialogue node and start its cue.
                node = msg.value;
                mask = msg.mask;
                // Restarting at zero makes each new node type from its first character.
                speakTicks = 0;
                // Clearing the glass countdown hides the strike prompt, since `shatterHud` only
                // draws while `shatterTicks` is non-negative.
                shatterTicks = -1;
                beginBeat(msg.cue);
                break;
            }
            case 1:
                // Type 1 only ends the dialogue: the node is cleared, the cue starts fading and
                // the dialogue screen closes.
                close();
                break;
            case 2:
                // The glass is up and waiting to be struck.
                close();
                // The value is the countdown in ticks. The HUD rounds it up to whole seconds, so
                // 41 ticks shows "3s".
                shatterTicks = msg.value;
                shatterBlow = msg.mask;
                SoundFx.everywhere(EternitySounds.AMBIENT_RUMBLE.get(), SoundSource.MASTER, 1.0f, 0.6f);
                break;
            case 3: {
                // The glass broke.
                shatterTicks = -1;
                effects.add(new InBetweenerFx.Shards(EntityInBetweener.bubbleCentre(), 6, tick));
                effects.add(new FxRenderer.Shockwave(EntityInBetweener.bubbleCentre(), 40, 30, false));
                // Distance from the player to the bubble centre, which scales how hard the break
                // hits.
                double near = mc.f_91074_.m_20182_().m_82554_(EntityInBetweener.bubbleCentre());
                // At 40 blocks the shake is 3.0 × (1 − 40/80) = 1.5. `Math.max` keeps a stronger
                // shake that is already running.
                shake = Math.max(shake, 3.0f * closeness(near, 80));
                // Flash uses a wider range of 120, so at 60 blocks it is 0.7 × 0.5 = 0.35.
                flash = Math.max(flash, 0.7f * closeness(near, 120));
                break;
            }
            case 4:
                // A battle phase begins; phase 0 starts the battle.
                if (msg.value == 0) {
                    close();
                    battleTicks = 0;
                    flash = 1f;
                    shake = 2f;
                }
                phase = msg.value;
                // Stamping the local tick lets each phase's name, FOV change and closing halves
                // start from zero.
                phaseAt = tick;
                // After a phase-0 start this leaves shake at 2, since max(2, 1.2) = 2.
                shake = Math.max(shake, 1.2f);
                break;
            case 5:
                // The battle is over.
                battleTicks = -1;
                phase = 0;
                // The black overlay loses 0.03 per tick, so it is gone after about 34 ticks.
                black = 1f;
                break;
            case 6:
                // Each update sets the remaining ticks, while `wrathTotal` keeps the largest value
                // seen.
                wrathTicks = msg.value;
                wrathTotal = Math.max(wrathTotal, msg.value);
                break;
            case 7: {
                // Resetting the total makes the next countdown measure from its own first value.
                wrathTicks = -1;
                wrathTotal = 0;
                close();
                effects.add(new InBetweenerFx.Arrival(EntityInBetweener.bubbleCentre(), 18));
                effects.add(new FxRenderer.Shockwave(EntityInBetweener.bubbleCentre(), 80, 60, false));
                shake = Math.max(shake, 4.0f);
                flash = Math.max(flash, 0.9f);
                SoundFx.everywhere(EternitySounds.FINALE_DRUMS.get(), SoundSource.MASTER, 1.2f, 0.5f);
                break;
            }
            case 8: {
                // Type 8 closes any dialogue and gives a full white flash, as the battle start
                // does, but it does not touch `battleTicks`.
                close();
                flash = 1f;
                shake = Math.max(shake, 2f);
                SoundFx.everywhere(EternitySounds.RIFT_OPEN.get(), SoundSource.MASTER, 1.2f, 1.4f);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Ends the dialogue. `cueEnding` lets the cue fade out rather than cut off, and only a
     * `GuiInBetweener` screen is closed, so any other open screen stays.
     */
    private void close() {
        node = -1;
        cueEnding = true;
        if (mc.f_91080_ instanceof GuiInBetweener) {
            mc.m_91152_(null);
        }
    }

    // -------------------------------------------------------------- dialogue

    /** Characters shown so far. */
    public int typed() {
        // Truncates toward zero: 3 ticks × 1.4 = 4.2 gives 4 characters.
        return node < 0 ? 0 : (int) (speakTicks * WORDS_PER_TICK);
    }

    public boolean doneSpeaking() {
        // With no node, speaking counts as done. Otherwise the typed count is compared with the
        // visible length of the node's speech.
        return node < 0 || typed() >= GuiInBetweener.visibleLength(InBetweenerDialogue.node(node).speech);
    }

    /** Skips the typing to the end of the current speech. */
    public void hurry() {
        if (node >= 0) {
            // Inverse of `typed()`. A 30-character speech gives ceil(30 / 1.4) = 22 ticks, and
            // (int)(22 × 1.4) = 30. Rounding down to 21 would give only 29, so `doneSpeaking`
            // would stay false.
            speakTicks = (int) Math.ceil(GuiInBetweener.visibleLength(
                    InBetweenerDialogue.node(node).speech) / WORDS_PER_TICK);
        }
    }

    public void answer(int question, int choice) {
        // Action 0 carries the question and the chosen option, and the node is cleared locally
        // without waiting for the server.
        EternityNetwork.sendToServer(new MsgInBetweenerAct((byte) 0, question, choice));
        node = -1;
        // Unlike `close()`, this clears the screen whatever it is and leaves `cueEnding` alone, so
        // the cue keeps running until the next node or close.
        mc.m_91152_(null);
    }

    public void goOn(int question) {
        // Action 1 changes nothing locally, so the server's next message decides what follows.
        EternityNetwork.sendToServer(new MsgInBetweenerAct((byte) 1, question, 0));
    }

    // ---- the edict

    /** Shows a command with a countdown. */
    public void edict(int rule, int ticks) {
        edictRule = rule;
        edictTicks = ticks;
        // Storing the full length makes the bar start full.
        edictTotal = ticks;
        // The countdown itself runs down in `onClientTick`.
        SoundFx.everywhere(EternitySounds.FINALE_DRUMS.get(), SoundSource.HOSTILE, 0.9f, 0.5f);
    }

    private void edictHud(int w, int h) {
        String[] laws = {"STAND STILL", "DO NOT STRIKE", "LOOK UPON ME"};
        // Clamps the rule into the array: -1 shows "STAND STILL" and 7 shows "LOOK UPON ME".
        String law = laws[Math.max(0, Math.min(laws.length - 1, edictRule))];
        // `pulse` multiplies the alpha below, on top of the fade over the last ten ticks.
        float pulse = 0.75f + 0.25f * Mth.m_14031_(tick * 0.4f);
        // Fades out over the last ten ticks.
        int alpha = Math.max(4, (int) (255 * pulse * Math.min(1f, edictTicks / 10f))) << 24;

        LegacyGL.pushMatrix();
        LegacyGL.translate(w / 2f, h * 0.18f, 0f);
        LegacyGL.scale(1.2f, 1.2f, 1f);
        String title = "E D I C T";
        // After the translate, x = 0 is the screen centre, so subtracting half the text width
        // centres the title.
        LegacyGui.drawStringWithShadow(mc.f_91062_, title,
                -mc.f_91062_.m_92895_(title) / 2f, -12, alpha | 0xC8962A);
        // This scale multiplies the 1.2 already applied, so the law is drawn at 1.92 times normal
        // size.
        LegacyGL.scale(1.6f, 1.6f, 1f);
        LegacyGui.drawStringWithShadow(mc.f_91062_, law,
                -mc.f_91062_.m_92895_(law) / 2f, 0, alpha | 0xFFD45A);
        LegacyGL.popMatrix();

        int barWidth = 140;
        int x = (w - barWidth) / 2;
        int y = (int) (h * 0.18f) + 24;
        // `Math.max(1, ...)` avoids dividing by zero for a zero-tick edict. With 60 of 200 ticks
        // left, the bar is 42 of 140 pixels.
        float left = (float) edictTicks / Math.max(1, edictTotal);
        // Dark frame one pixel wider on every side than the gold bar drawn next.
        LegacyGui.drawRect(x - 1, y - 1, x + barWidth + 1, y + 3, 0x90000000);
        LegacyGui.drawRect(x, y, x + (int) (barWidth * left), y + 2, 0xFFFFD45A);
    }

    public int wrathTicks() {
        return wrathTicks;
    }

    // -------------------------------------------------------------- the Nexus

    /**
     * The shader the Nexus should be showing during the final battle.
     *
     * @return a shader name, or null for none
     */
    @Nullable
    public String shader() {
        // Outside the battle there is never a shader.
        if (battleTicks < 0) {
            return null;
        }
        // Phase 1 inverts, phases 0 and 2 show none, and phase 3 and above desaturate.
        return phase == 1 ? "invert" : (phase >= 3 ? "desaturate" : null);
    }

    private boolean inNexus() {
        // True only when a world exists and its dimension is the Nexus.
        return mc.f_91073_ != null && mc.f_91073_.m_46472_() == Nexus.dimension();
    }

    // ===================================================================== tick

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at the END phase and never while paused, so every countdown and decay
        // freezes during a pause.
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) {
            return;
        }
        tick++;

        // Effects and the cue advance before the countdowns and decays below.
        FxRenderer.tickAll(effects);
        tickBeat();

        if (edictTicks >= 0) {
            edictTicks--;
        }

        if (tick % 10 == 0) {
            // Scanning only every 10 ticks keeps the loaded-entity loop cheap, but `body` can be
            // up to 9 ticks stale.
            body = findBody();
        }

        // Shake decays by multiplication. From 2 it falls below the 0.001 cut-off in `onCamera`
        // after about 91 ticks.
        shake *= 0.92f;
        // From 1, the flash drops below the HUD's 0.01 threshold after about 44 ticks.
        flash *= 0.9f;
        black = Math.max(0f, black - 0.03f);

        if (node >= 0) {
            speakTicks++;
        }
        if (shatterTicks >= 0) {
            shatterTicks--;
        }

        if (wrathTicks >= 0) {
            wrathTicks--;
            // Every five seconds, growing as the countdown runs out.
            if (inNexus() && wrathTicks > 0 && wrathTicks % 100 == 0) {
                // Fraction of the countdown that has passed. With 3000 of 6000 ticks left it is
                // 0.5, giving a volume of 0.7. Volume grows from 0.4 toward 1.0.
                float near = 1f - (float) wrathTicks / Math.max(1, wrathTotal);
                SoundFx.carried(EternitySounds.FAR_HORN.get(), 0.4f + 0.6f * near, 0.5f,
                        SoundFx.angleTo(812.5, -511.5));
                SoundFx.carried(EternitySounds.FAR_GROAN.get(), 0.4f + 0.6f * near, 0.5f,
                        SoundFx.angleTo(212.5, -511.5));
            }
        }

        // Runs after the countdowns and returns at once when no battle is running.
        battle(mc.f_91074_);

        // The roll is eased toward its target so it never snaps.
        float target = battleTicks >= 0 && phase == 1 && !EternityConfig.client.reduceFlashing ? 180f : 0f;
        // Moves 5% of the remaining gap each tick. From 0 toward 180 the first step is 9 degrees,
        // and after 60 ticks about 95% of the way is covered. With `reduceFlashing` on, the target
        // stays 0.
        roll += (target - roll) * 0.05f;
    }

    /** What each battle phase does to the player every tick. */
    private void battle(LocalPlayer p) {
        if (battleTicks < 0) {
            return;
        }
        // A battle starts at 0, so the first call here makes `battleTicks` 1.
        battleTicks++;

        p.f_19789_ = 0;

        switch (phase) {
            case 0:
                // A heartbeat, alternating pitch.
                if (battleTicks % 25 == 0) {
                    SoundFx.everywhere(EternitySounds.ENTITY_GLITCH.get(), SoundSource.MASTER, 0.6f,
                            (battleTicks / 25) % 2 == 0 ? 1.4f : 0.5f);
                }
                break;

            case 1:
                // Lifted upward; when carried by the armor, the armor is lifted instead.
                if (EntityDestroyerArmor.carrier(p) != null) {
                    Entity armor = EntityDestroyerArmor.carrier(p);
                    armor.m_20256_(armor.m_20184_().m_193103_(Direction.Axis.Y,
                            Math.min(0.6, armor.m_20184_().f_82480_ + 0.13)));
                } else if (!p.m_150110_().f_35935_) {
                    p.m_20256_(p.m_20184_().m_193103_(Direction.Axis.Y, Math.min(0.6, p.m_20184_().f_82480_ + 0.13)));
                }
                break;

            case 2:
                // Counts with `tick`, not `battleTicks`, so the 30-tick rhythm is not aligned to
                // the phase start.
                if (tick % 30 == 0) {
                    shake = Math.max(shake, 0.8f);
                }
                break;

            default:
                // Held in place.
                p.m_20256_(Vec3.f_82478_);
                p.m_150110_().f_35935_ = false;
                break;
        }
    }

    @Nullable
    public Vec3 headAt(float partialTicks) {
        // Scans again on demand, so callers between the periodic refreshes still get an entity.
        if (body == null || body.m_213877_()) {
            body = findBody();
        }
        // The partial tick is passed through to the entity's call.
        return body == null ? null : body.m_20299_(partialTicks);
    }

    @Nullable
    private EntityInBetweener findBody() {
        // Outside the Nexus the body is always null, which turns off the bubble and all cue
        // extras.
        if (!inNexus()) {
            return null;
        }
        // Returns the first match, so with several bodies loaded, the one earliest in
        // `LoadedEntities` order wins.
        for (Entity entity : LoadedEntities.of(mc.f_91073_)) {
            if (entity instanceof EntityInBetweener) {
                return (EntityInBetweener) entity;
            }
        }
        return null;
    }

    /** No movement input from the fourth battle phase on. */
    @SubscribeEvent
    public void onInput(MovementInputUpdateEvent event) {
        // Acts only on the local player's input, and only from phase 3 on during a battle.
        if (battleTicks < 0 || phase < 3 || event.getEntity() != mc.f_91074_) {
            return;
        }
        // Clears both movement impulses and both flags every input update, so held keys have no
        // effect.
        event.getInput().f_108567_ = 0;
        event.getInput().f_108566_ = 0;
        event.getInput().f_108572_ = false;
        event.getInput().f_108573_ = false;
    }

    // ---- the glass waiting to be struck ----

    /**
     * Swinging at air sends an empty click rather than a block click, so both count as a strike.
     */
    @SubscribeEvent
    public void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        strike();
    }

    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().m_5776_()) {
            strike();
        }
    }

    private void strike() {
        // Nothing is sent without a glass prompt, within 4 ticks of the last strike, or without a
        // player. A strike at tick 100 blocks the next one until tick 104.
        if (shatterTicks < 0 || tick - lastStrike < 4 || mc.f_91074_ == null) {
            return;
        }
        lastStrike = tick;
        // Action 2 carries no data; the server judges the hit. The small local shake gives
        // immediate feedback.
        EternityNetwork.sendToServer(new MsgInBetweenerAct((byte) 2, 0, 0));
        shake = Math.max(shake, 0.5f);
    }

    // ======================================================================= 3D

    @SubscribeEvent
    public void onRenderWorldLast(RenderLevelStageEvent event) {
        // Only the `AFTER_WEATHER` stage draws; otherwise this would draw once for every stage the
        // event fires.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        // Paired with `LegacyGL.end()` in the finally block, so the early return below still ends
        // the pass.
        LegacyGL.beginWorldLast(event);
        try {
            Entity view = mc.m_91288_();
            if (!inNexus() || view == null) {
                return;
            }
            float pt = event.getPartialTick();
            float time = tick + pt;
            // Interpolates each axis by `pt` from the first field toward the getter's value.
            // Camera-relative positions then stay steady between ticks.
            Vec3 camera = new Vec3(
                    view.f_19790_ + (view.m_20185_() - view.f_19790_) * pt,
                    view.f_19791_ + (view.m_20186_() - view.f_19791_) * pt,
                    view.f_19792_ + (view.m_20189_() - view.f_19792_) * pt);

            if (wrathTicks >= 0) {
                // Squaring makes growth slow at first and fast at the end. Halfway through, `grow`
                // is 0.25 and `scale` is 1.5 + 3.5 × 0.25 = 2.375.
                float near = 1f - (float) wrathTicks / Math.max(1, wrathTotal);
                float grow = near * near;
                // Fixed world anchor for both figures; each offset is added to it and then made
                // camera-relative.
                Vec3 junction = new Vec3(512.5, 127, -511.5);
                Vec3 order = junction.m_82549_(lerp(InBetweenerFx.ORDER_FROM, InBetweenerFx.ORDER_AT, grow))
                        .m_82546_(camera);
                Vec3 chaos = junction.m_82549_(lerp(InBetweenerFx.CHAOS_FROM, InBetweenerFx.CHAOS_AT, grow))
                        .m_82546_(camera);
                float scale = 1.5f + 3.5f * grow;
                float viewYaw = LegacyRenderManager.current().playerViewY;
                float viewPitch = LegacyRenderManager.current().playerViewX;
                boolean front = mc.f_91066_.m_92176_().m_90613_();

                // Both figures share scale, time and view angles; they differ in the first flag
                // and in the angle argument, 90 versus -90.
                RenderOrderChaos.draw(true, order.f_82479_, order.f_82480_, order.f_82481_, 90, scale, time, false,
                        viewYaw, viewPitch, front);
                RenderOrderChaos.draw(false, chaos.f_82479_, chaos.f_82480_, chaos.f_82481_, -90, scale, time, false,
                        viewYaw, viewPitch, front);
            }

            // Everything changed here is undone in reverse after the bubble, before the echoes and
            // effects are drawn.
            LegacyGL.pushMatrix();
            LegacyGL.disableFog();
            LegacyGL.disableLighting();
            LegacyGL.disableTexture2D();
            LegacyGL.disableCull();
            LegacyGL.enableBlend();
            LegacyGL.depthMask(false);
            LegacyGL.shadeModel(7425); // GL_SMOOTH
            // Full-bright lightmap on texture unit GL_TEXTURE2.
            LegacyGL.setLightmapTextureCoords(33986, 240, 240);

            if (body != null && !body.m_213877_()) {
                // Bubble strength is 1 in `WARP`, 0.8 in `PRESS` and 0.35 in any other state.
                float power = body.getState() == EntityInBetweener.State.WARP ? 1f
                        : body.getState() == EntityInBetweener.State.PRESS ? 0.8f : 0.35f;
                InBetweenerFx.bubble(EntityInBetweener.bubbleCentre().m_82546_(camera),
                        body.shownBubble, body.shownCrack, power, time, look(pt));
                // The cue extras share the blended, unlit, depth-write-off state set above.
                beatExtras(camera, pt, time);
            }

            // Restores the defaults the later ghost and effect rendering expects.
            LegacyGL.shadeModel(7424); // GL_FLAT
            LegacyGL.depthMask(true);
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            LegacyGL.disableBlend();
            LegacyGL.enableTexture2D();
            LegacyGL.enableCull();
            LegacyGL.enableLighting();
            LegacyGL.popMatrix();

            // The echoes need the body to render, and they are drawn only during phase 2.
            if (battleTicks >= 0 && phase == 2 && body != null
                    && mc.f_91074_ != null) {
                echoes(camera, pt, time);
            }

            // Effects are drawn last on every Nexus frame; outside the Nexus the early return
            // skips them.
            FxRenderer.renderAll(effects, camera, pt);
        } finally {
            LegacyGL.end();
        }
    }

    // ============================================================ the cues

    /** Starts the cue for a dialogue node, with its opening sound or effect. */
    private void beginBeat(byte next) {
        // A new cue replaces any cue still fading out: the tick count, ending flag and fade all
        // restart.
        cue = next;
        cueTicks = 0;
        cueEnding = false;
        cueFade = 1f;
        if (body == null) {
            body = findBody();
        }
        // The head is 1.7 above the body, or the bubble centre when no body is found. The hand
        // point is 1.1 above the player.
        Vec3 head = body != null ? body.m_20182_().m_82520_(0, 1.7, 0)
                : EntityInBetweener.bubbleCentre();
        Vec3 hand = mc.f_91074_.m_20182_().m_82520_(0, 1.1, 0);

        switch (next) {
            case 3:
                // The first of three taps; `tickBeat` repeats them at cue ticks 7 and 14, matching
                // the tap cutoff at 21 in `look`.
                SoundFx.at(SoundEvents.f_11985_, SoundSource.HOSTILE,
                        head.f_82479_, head.f_82480_, head.f_82481_, 1.2f, 1.9f);
                break;
            case 4:
                SoundFx.everywhere(EternitySounds.AMBIENT_WIND.get(), SoundSource.HOSTILE, 0.6f, 1.6f);
                break;
            case 5:
                SoundFx.everywhere(EternitySounds.AMBIENT_RUMBLE.get(), SoundSource.HOSTILE, 0.7f, 0.5f);
                break;
            case 8:
            case 10:
                SoundFx.everywhere(EternitySounds.OMEN_SHIMMER.get(), SoundSource.HOSTILE, 0.8f, 0.8f);
                break;
            case 12:
                SoundFx.everywhere(EternitySounds.ENTITY_VOICE.get(), SoundSource.HOSTILE, 0.9f, 1.7f);
                break;
            case 14:
                // From the head to the player's hand.
                effects.add(new InBetweenerFx.ChaosMaw(head, hand, tick, 30).tint(1f, 0.55f, 0.1f));
                break;
            case 15:
                // The same 30-tick tinted effect as cue 14, but running from the hand back to the
                // head.
                effects.add(new InBetweenerFx.ChaosMaw(hand, head, tick, 30).tint(1f, 0.55f, 0.1f));
                break;
            case 16:
                // Uses `Math.max`, so a stronger flash or shake already running is kept.
                flash = Math.max(flash, 0.8f);
                shake = Math.max(shake, 2f);
                break;
            default:
                break;
        }
    }

    private void tickBeat() {
        if (cueTicks < 0) {
            return;
        }
        cueTicks++;
        if (cueEnding) {
            // Falls from 1 to 0 in 30 ticks. The cue then resets to 0, so `look` and `beatExtras`
            // fall back to their defaults.
            cueFade -= 1 / 30f;
            if (cueFade <= 0) {
                cueTicks = -1;
                cue = 0;
                return;
            }
        }
        // Without a body the count still runs, so the repeating sounds are missed, not delayed.
        if (body == null) {
            return;
        }
        Vec3 head = body.m_20182_().m_82520_(0, 1.7, 0);

        if (cue == 3 && (cueTicks == 7 || cueTicks == 14)) {
            SoundFx.at(SoundEvents.f_11985_, SoundSource.HOSTILE,
                    head.f_82479_, head.f_82480_, head.f_82481_, 1.2f, 1.9f);
        }
        // The count is raised before this check, so voices play at cue ticks 8, 16, 24 and 32.
        // Pitch is 1.8 at 16 and 32 and 0.6 at 8 and 24.
        if (cue == 12 && cueTicks < 40 && cueTicks % 8 == 0) {
            SoundFx.everywhere(EternitySounds.ENTITY_VOICE.get(), SoundSource.HOSTILE, 0.6f,
                    cueTicks % 16 == 0 ? 1.8f : 0.6f);
        }
    }

    private float envelope(float pt) {
        if (cueTicks < 0) {
            return 0f;
        }
        // Fades in over 20 ticks: at cue tick 10 with `pt` 0.5 it is 0.525. While ending, it is
        // multiplied by the remaining fade.
        float in = Math.min(1f, (cueTicks + pt) / 20f);
        return cueEnding ? in * Math.max(0f, cueFade) : in;
    }

    /** How the bubble looks for the current cue. */
    private InBetweenerFx.Look look(float pt) {
        InBetweenerFx.Look look = new InBetweenerFx.Look();
        float e = envelope(pt);
        Vec3 toward = mc.f_91074_.m_20182_().m_82520_(0, 1.6, 0)
                .m_82546_(EntityInBetweener.bubbleCentre());
        // Points from the bubble centre to 1.6 above the player. If they nearly coincide, +Z is
        // used instead of normalising a zero vector.
        look.toward = toward.m_82556_() < 1e-4 ? new Vec3(0, 0, 1) : toward.m_82541_();

        switch (cue) {
            case 1:
            case 6:
                look.bright = e;
                look.stars = cue == 6 ? e : 0f;
                break;
            case 3: {
                // A tap every seven ticks, none after the third.
                float since = (cueTicks + pt) % 7f + (cueTicks >= 21 ? 99f : 0f);
                look.tap = since / 7f;
                break;
            }
            case 4:
                // Frost builds over 60 ticks on top of the fade-in.
                look.frost = e * Math.min(1f, (cueTicks + pt) / 60f);
                break;
            case 5:
                look.dim = e;
                break;
            case 9:
            case 10:
                look.thin = e * (0.75f + 0.25f * Mth.m_14031_((tick + pt) * 0.2f));
                break;
            case 11:
                // The false crack grows over 25 ticks while the glass stays partly thinned at 0.4.
                look.fakeCrack = e * Math.min(1f, (cueTicks + pt) / 25f);
                look.thin = e * 0.4f;
                break;
            case 12:
                // The ripple dies away linearly, reaching 0 at cue tick 60.
                look.ripple = e * Math.max(0f, 1f - (cueTicks + pt) / 60f);
                break;
            case 16:
                look.ripple = e;
                look.bright = e * 0.5f;
                break;
            default:
                break;
        }
        return look;
    }

    /** The 3D extras the bubble cannot show alone. Positions are relative to the camera. */
    private void beatExtras(Vec3 camera, float pt, float time) {
        float e = envelope(pt);
        // Nothing is drawn until the envelope passes 0.01, which also skips the last moments of a
        // fade.
        if (body == null || e <= 0.01f) {
            return;
        }
        Vec3 facing = Vec3.m_82498_(0, body.f_20885_);
        // `facing` turned a quarter turn in the horizontal plane: (x, z) becomes (−z, x).
        Vec3 side = new Vec3(-facing.f_82481_, 0, facing.f_82479_);
        // Head point 1.55 above the body and 0.26 forward along `facing`.
        Vec3 head = new Vec3(body.m_20185_(), body.m_20186_() + 1.55, body.m_20189_()).m_82549_(facing.m_82490_(0.26));

        if (cue == 5) {
            // Two glowing eyes, then a dark spot drawn alpha-blended over one of them.
            FxRenderer.additiveState();
            glow(head.m_82549_(side.m_82490_(-0.12)).m_82546_(camera), 0.18 * e, 1f, 1f, 1f, 0.9f * e);
            glow(head.m_82549_(side.m_82490_(0.12)).m_82546_(camera), 0.20 * e, 0.8f, 0.8f, 0.85f, 0.6f * e);
            // After the two additive glows, normal alpha blending lets the smaller dark disc (0.08
            // inside a 0.20 glow) cover part of the second eye.
            LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            glow(head.m_82549_(side.m_82490_(0.12)).m_82546_(camera), 0.08 * e, 0f, 0f, 0f, 0.95f * e);
        }

        if (cue == 8 || cue == 10) {
            // A pulsing gem, at the head or held out in front.
            FxRenderer.additiveState();
            // Cue 10 holds the gem 0.7 forward at height 1.2; cue 8 sets it just above the head
            // point.
            Vec3 gem = cue == 10
                    ? new Vec3(body.m_20185_(), body.m_20186_() + 1.2, body.m_20189_()).m_82549_(facing.m_82490_(0.7))
                    : head.m_82520_(0, 0.18, 0).m_82549_(facing.m_82490_(0.05));
            float pulse = 0.8f + 0.2f * Mth.m_14031_(time * 0.3f);
            // A wide, dim orange glow under a small, bright core, both centred on the gem.
            glow(gem.m_82546_(camera), 0.9 * e * pulse, 1f, 0.55f, 0.1f, 0.55f * e);
            glow(gem.m_82546_(camera), 0.25 * e, 1f, 0.9f, 0.6f, 0.9f * e);
        }

        if (cue == 7) {
            // Up to eight translucent copies of the body in a ring, each facing the player.
            Vec3 centre = EntityInBetweener.bubbleCentre();
            Vec3 you = mc.f_91074_.m_20182_();
            // Truncates: an envelope of 0.5 gives 4 copies. Spacing stays at eighths of a circle,
            // so a part-built ring leaves gaps rather than spreading out.
            int count = (int) (8 * e);
            LegacyGL.enableTexture2D();
            for (int i = 0; i < count; i++) {
                double a = i * Math.PI * 2 / 8 + time * 0.004;
                // Radius 4.2 around the bubble centre; heights vary with `sin(i × 1.7) × 1.4`
                // around 1.6 below it.
                Vec3 p = centre.m_82520_(Math.cos(a) * 4.2, -1.6 + Math.sin(i * 1.7) * 1.4, Math.sin(a) * 4.2);
                // A static setting read while the entity renders; it is reset to -1 after the loop
                // so normal renders of the body are unaffected.
                RenderInBetweener.ghost = i % 2;
                RenderInBetweener.ghostAlpha = 0.35f * e;
                // `atan2` of the z and x offsets gives the angle to the player, and subtracting 90
                // degrees turns that into the yaw passed to the render call.
                float yaw = (float) Math.toDegrees(Math.atan2(you.f_82481_ - p.f_82481_, you.f_82479_ - p.f_82479_)) - 90f;
                LegacyRenderManager.current().renderEntity(body, p.f_82479_ - camera.f_82479_,
                        p.f_82480_ - camera.f_82480_, p.f_82481_ - camera.f_82481_, yaw, pt, false);
            }
            RenderInBetweener.ghost = -1;
        }
    }

    /** A camera-facing disc, full colour at the centre and transparent at the rim. */
    private void glow(Vec3 at, double radius, float r, float g, float b, float a) {
        LegacyGL.disableTexture2D();
        LegacyGL.disableCull();
        LegacyGL.depthMask(false);
        // Faces the camera; positions are camera-relative.
        Vec3 view = at.m_82541_();
        Vec3 u = view.m_82537_(new Vec3(0, 1, 0));
        u = u.m_82556_() < 1e-4 ? new Vec3(1, 0, 0) : u.m_82541_();
        Vec3 v = u.m_82537_(view).m_82541_();
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        // A fan from a fully coloured centre to 21 rim vertices at alpha 0. Running i from 0 to 20
        // inclusive repeats the first rim point, which closes the disc.
        buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
        buffer.pos(at.f_82479_, at.f_82480_, at.f_82481_).color(r, g, b, a).endVertex();
        for (int i = 0; i <= 20; i++) {
            double ang = Math.PI * 2 * i / 20;
            Vec3 p = at.m_82549_(u.m_82490_(Math.cos(ang) * radius)).m_82549_(v.m_82490_(Math.sin(ang) * radius));
            buffer.pos(p.f_82479_, p.f_82480_, p.f_82481_).color(r, g, b, 0f).endVertex();
        }
        tessellator.draw();
        // Only the depth mask is restored; texture and culling stay off for the caller.
        LegacyGL.depthMask(true);
    }

    /** Four translucent copies of the body circling the player, each facing them. */
    private void echoes(Vec3 camera, float pt, float time) {
        Vec3 at = mc.f_91074_.m_20182_();
        for (int i = 0; i < 4; i++) {
            // Four copies a quarter turn apart, circling 0.07 radians per tick. The radius swings
            // by 0.6 around 3.2 and the height by up to 0.8.
            double a = time * 0.07 + i * Math.PI / 2;
            double r = 3.2 + Math.sin(time * 0.05 + i) * 0.6;
            Vec3 p = at.m_82520_(Math.cos(a) * r, Math.sin(time * 0.09 + i) * 0.8, Math.sin(a) * r);
            RenderInBetweener.ghost = i % 2;
            RenderInBetweener.ghostAlpha = 0.45f + 0.15f * Mth.m_14031_(time * 0.2f + i);
            float yaw = (float) Math.toDegrees(Math.atan2(at.f_82481_ - p.f_82481_, at.f_82479_ - p.f_82479_)) - 90f;
            LegacyRenderManager.current().renderEntity(body, p.f_82479_ - camera.f_82479_,
                    p.f_82480_ - camera.f_82480_, p.f_82481_ - camera.f_82481_, yaw, pt, false);
        }
        RenderInBetweener.ghost = -1;
    }

    // ====================================================================== HUD

    @SubscribeEvent
    public void onOverlay(RenderGuiEvent.Post event) {
        // Paired with `LegacyGL.end()` in the finally block, so the early return still closes the
        // GUI pass.
        LegacyGL.beginGui(event.getGuiGraphics());
        try {
            if (mc.f_91073_ == null || mc.f_91074_ == null) {
                return;
            }
            Window screen = event.getWindow();
            int w = screen.m_85445_();
            int h = screen.m_85446_();
            float pt = event.getPartialTick();

            // The battle overlay is drawn even over the dialogue screen; the prompts below are
            // hidden while a `GuiInBetweener` is open.
            if (battleTicks >= 0) {
                battleOverlay(w, h, pt);
            }
            if (!(mc.f_91080_ instanceof GuiInBetweener)) {
                if (shatterTicks >= 0) {
                    shatterHud(w, h);
                }
                // Requires more than 0 ticks, so the edict's final tick at 0 is not drawn.
                if (edictTicks > 0 && inNexus()) {
                    edictHud(w, h);
                }
                if (wrathTicks >= 0 && inNexus()) {
                    wrathHud(w);
                }
            }

            // `reduceFlashing` caps the white flash at 0.3; the black fade is not capped.
            float shownFlash = EternityConfig.client.reduceFlashing ? Math.min(flash, 0.3f) : flash;
            if (black > 0.01f) {
                // Black is drawn first, so a flash at the same time shows on top of it.
                LegacyGui.drawRect(0, 0, w, h, (int) (Math.min(1f, black) * 255) << 24);
            }
            if (shownFlash > 0.01f) {
                LegacyGui.drawRect(0, 0, w, h, (int) (Math.min(1f, shownFlash) * 255) << 24 | 0xFFFFFF);
            }
        } finally {
            LegacyGL.end();
        }
    }

    private void battleOverlay(int w, int h, float pt) {
        float t = battleTicks + pt;
        boolean gentle = EternityConfig.client.reduceFlashing;

        if (phase == 0) {
            boolean life = (battleTicks / 25) % 2 == 0;
            // Fades from 1 to 0 across each 25-tick beat. At t = 30, `beat` is 0.8, giving alpha
            // 96, or 40 in gentle mode.
            float beat = 1f - (t % 25) / 25f;
            int a = (int) (beat * (gentle ? 50 : 120));
            LegacyGui.drawRect(0, 0, w, h, (a << 24) | (life ? 0xFFFFFF : 0x000000));
        } else if (phase == 4) {
            // A light half and a dark half closing in on the middle.
            float p = Mth.m_14036_((tick + pt - phaseAt) / 95f, 0f, 1f);
            int half = (int) ((w / 2f) * p * p);
            LegacyGui.drawRect(w / 2 - half, 0, w / 2, h, 0xFFF4F4F6);
            LegacyGui.drawRect(w / 2, 0, w / 2 + half, h, 0xFF050506);
        }

        // The phase's name, shown for four seconds after it begins.
        float since = tick + pt - phaseAt;
        if (since < 80 && phase < PHASE_NAMES.length) {
            // Fades in over the first 10 ticks and out from 60 to 80. At `since` = 70, `a` is 1 ×
            // 0.5.
            float a = Mth.m_14036_(since / 10f, 0f, 1f) * Mth.m_14036_((80f - since) / 20f, 0f, 1f);
            String name = PHASE_NAMES[phase];
            // Splits at half the characters: "UP  AND  DOWN" has 13, so it splits into "UP  AN"
            // and "D  DOWN".
            int split = name.length() / 2;
            LegacyGL.pushMatrix();
            LegacyGL.translate(w / 2f, h * 0.3f, 0f);
            LegacyGL.scale(2.4f, 2.4f, 1f);
            int width = mc.f_91062_.m_92895_(name);
            int alpha = Math.max(4, (int) (a * 255)) << 24;
            // The two halves of the name in two colours.
            String left = name.substring(0, split);
            LegacyGui.drawStringWithShadow(mc.f_91062_, left, -width / 2f, -4, alpha | 0xFFFFFF);
            // The second half starts at the width of the first, so the two colours join with no
            // gap.
            LegacyGui.drawStringWithShadow(mc.f_91062_, name.substring(split),
                    -width / 2f + mc.f_91062_.m_92895_(left), -4, alpha | 0x6A6A72);
            LegacyGL.popMatrix();
        }
    }

    /** The strike prompt, the crack bar and the time left. */
    private void shatterHud(int w, int h) {
        // Crack fraction from the body, read as 0 with no body; it sets the filled part of the
        // 120-pixel bar.
        float crack = body != null ? body.shownCrack : 0f;
        float pulse = 0.6f + 0.4f * Mth.m_14031_(tick * 0.35f);
        String title = "STRIKE THE GLASS";
        int y = h - 72;
        LegacyGui.drawStringWithShadow(mc.f_91062_, title,
                (w - mc.f_91062_.m_92895_(title)) / 2f, y,
                Math.max(4, (int) (pulse * 255)) << 24 | 0xFFFFFF);

        int barWidth = 120;
        int x = (w - barWidth) / 2;
        LegacyGui.drawRect(x - 1, y + 11, x + barWidth + 1, y + 16, 0xC0000000);
        LegacyGui.drawRect(x, y + 12, x + (int) (barWidth * crack), y + 15, 0xFFF0F0F4);

        // Rounded up to whole seconds.
        String left = (shatterTicks + 19) / 20 + "s";
        LegacyGui.drawStringWithShadow(mc.f_91062_, left, x + barWidth + 6, y + 10, 0xFF8A8A92);
        String how = "face it and swing; anything weaker than " + shatterBlow + " glances off";
        LegacyGui.drawStringWithShadow(mc.f_91062_, how,
                (w - mc.f_91062_.m_92895_(how)) / 2f, y + 20, 0xFF6A6A72);
    }

    private void wrathHud(int w) {
        // Rounds up to whole seconds: 1201 ticks gives 61, shown as "1:01".
        int seconds = (wrathTicks + 19) / 20;
        float pulse = 0.65f + 0.35f * Mth.m_14031_(tick * 0.3f);
        String title = String.format("MASTER ORDER AND LORD CHAOS ARE COMING   %d:%02d",
                seconds / 60, seconds % 60);
        LegacyGui.drawStringWithShadow(mc.f_91062_, title,
                (w - mc.f_91062_.m_92895_(title)) / 2f, 22,
                Math.max(4, (int) (pulse * 255)) << 24 | 0xE8443A);

        double dist = mc.f_91074_.m_20182_().m_82554_(EntityInBetweener.bubbleCentre());
        int radius = EternityConfig.inbetweener.wrathRadius;
        // Compares the distance with the configured radius and shows the distance truncated to
        // whole blocks.
        String line = dist < radius
                ? ChatFormatting.WHITE + "Stay within " + radius + " blocks and you will have to face them "
                        + "(" + (int) dist + ")"
                : ChatFormatting.GRAY + "You are far enough away to escape them.";
        LegacyGui.drawStringWithShadow(mc.f_91062_, line,
                (w - mc.f_91062_.m_92895_(line)) / 2f, 33, 0xFFFFFFFF);
    }

    // ================================================================== camera

    @SubscribeEvent
    public void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // The roll is eased by the tick; shake is switched off on request.
        if (Math.abs(roll) > 0.05f) {
            // Adds the eased roll while it is more than 0.05 degrees, even with screen shake
            // turned off.
            event.setRoll(event.getRoll() + roll);
        }
        // Skipped when shake is turned off in the config or has decayed below 0.001.
        if (!EternityConfig.client.screenShake || shake < 0.001f) {
            return;
        }
        float t = tick + (float) event.getPartialTick();
        // Yaw and pitch each mix two frequencies scaled by half the shake; roll below takes the
        // full shake.
        event.setYaw(event.getYaw() + (Mth.m_14031_(t * 3.1f) + Mth.m_14031_(t * 7.3f) * 0.5f) * shake * 0.5f);
        event.setPitch(event.getPitch() + (Mth.m_14031_(t * 2.7f) + Mth.m_14031_(t * 5.9f) * 0.5f) * shake * 0.5f);
        event.setRoll(event.getRoll() + Mth.m_14031_(t * 1.7f) * shake);
    }

    /** Narrows the view in the last two phases. */
    @SubscribeEvent
    public void onFov(ComputeFovModifierEvent event) {
        if (battleTicks < 0) {
            return;
        }
        if (phase == 3) {
            // Phase 3 holds the FOV at 0.85 of its value.
            event.setNewFovModifier(event.getNewFovModifier() * 0.85f);
        } else if (phase == 4) {
            float p = Mth.m_14036_((tick - phaseAt) / 100f, 0f, 1f);
            // Phase 4 narrows from 0.85 to 0.40 over 100 ticks; after 50 ticks the factor is
            // 0.625.
            event.setNewFovModifier(event.getNewFovModifier() * (0.85f - 0.45f * p));
        }
    }

    // ================================================================= cleanup

    @SubscribeEvent
    public void onWorldUnload(LevelEvent.Unload event) {
        if (!event.getLevel().m_5776_()) {
            return;
        }
        // A partial reset: dialogue, battle, wrath and effects are left as they are until logout.
        body = null;
        shatterTicks = -1;
        roll = 0f;
    }

    @SubscribeEvent
    public void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // Runs the reset on the client's main thread, where the tick and render handlers read
        // these fields.
        mc.execute(() -> {
            node = -1;
            shatterTicks = -1;
            battleTicks = -1;
            wrathTicks = -1;
            wrathTotal = 0;
            roll = 0f;
            black = 0f;
            flash = 0f;
            shake = 0f;
            body = null;
            effects.clear();
        });
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, float t) {
        // a + (b − a) × t: t = 0 gives a and t = 1 gives b.
        return a.m_82549_(b.m_82546_(a).m_82490_(t));
    }

    private static float closeness(double dist, double range) {
        // 1 − dist/range, limited by the bounds 0 and 1: 40 of 80 gives 0.5.
        return (float) Mth.m_14008_(1.0 - dist / range, 0.0, 1.0);
    }
}
