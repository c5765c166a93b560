/*
 * Runs the client side of the story on Minecraft's client thread. MsgStory packets reach handle,
 * which either forwards them to the speaker panel, the choice screen and the journal, or updates
 * local flags and starts one-off particles, sounds, snowfall areas and camera timelines. The tick,
 * world-render, overlay and input handlers read those fields each frame to drive the clock sound,
 * snow, block flickers, the ward and aether world effects, and the red-vein and vision overlays.
 * Right-clicks and finished cutscenes are reported back with MsgStoryAct packets. All mutable
 * state sits in the single INSTANCE, and logging out resets the story flags, snowfall, vision and
 * flicker.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.client.gui.GuiStoryChoice;
import com.veldeno.eternity.client.gui.SpeakerPanel;
import com.veldeno.eternity.client.gui.StoryJournal;
import com.veldeno.eternity.client.render.AetherRenderer;
import com.veldeno.eternity.client.render.StoryFx;
import com.veldeno.eternity.entity.EntityMagus;
import com.veldeno.eternity.lib.heroes.items.HEItems;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgStory;
import com.veldeno.eternity.network.MsgStoryAct;
import com.veldeno.eternity.story.Barrow;
import com.veldeno.eternity.story.StoryDirector;
import com.veldeno.eternity.world.Dimensions;
import com.veldeno.eternity.world.LoadedEntities;
import com.veldeno.eternity.world.OdinsVault;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public final class StoryClient {

    /**
     * The only instance, since the constructor is private; its handlers are the ones registered
     * for events, so every field below is shared between packet handling, ticking and rendering.
     */
    public static final StoryClient INSTANCE = new StoryClient();

    /**
     * Full-screen image that vision() stretches over the screen while visionLeft is above zero.
     */
    private static final ResourceLocation VISION = new ResourceLocation("eternity", "textures/gui/vision_vault.png");

    private final Minecraft mc = Minecraft.m_91087_();
    private final Random rand = new Random();

    /**
     * These flags are overwritten together by state() from server snapshots; aetherTaken and ward
     * are also changed directly by packet cases 9 and 8.
     */
    private boolean aether;
    private boolean aetherTaken;
    private boolean flameSpent;
    private boolean ward;
    /**
     * Null when the latest snapshot had no "barrow" key; both the ward render and the right-click
     * ward check require it to be set.
     */
    @Nullable
    private Barrow barrow;
    /**
     * While true, tick() plays a clock sound once every 20 ticks.
     */
    private boolean ticking;
    private int tock;

    /**
     * visionLeft counts down once per unpaused client tick, while visionLength keeps the starting
     * value so vision() can work out how far through the effect it is; both are set together to at
     * least 20, so visionLength is never zero while a vision shows.
     */
    private int visionLeft;
    private int visionLength;

    // each entry: x, y, z, radius, ticks left
    private final List<double[]> snowfall = new ArrayList<>();
    /**
     * The flicker trio is one swap in progress: the position, the state it replaced and the state
     * put in; flickered being non-null means a swap is active.
     */
    @Nullable
    private BlockPos flickered;
    @Nullable
    private BlockState flickerWas;
    @Nullable
    private BlockState flickerAs;
    private int flickerLeft;
    /**
     * Overlay strength, eased toward a goal each tick; it can go above 1 because packet case 9
     * sets it to 1.5, after which it settles back down. prevVeins holds the previous tick's value
     * so the overlay can interpolate between ticks.
     */
    private float veins;
    private float prevVeins;
    /**
     * Built once by buildVeins on the first overlay draw and then reused; each array is an angle
     * followed by x,y pairs in 0..1 screen fractions.
     */
    private final List<float[]> veinPaths = new ArrayList<>();
    /**
     * Position and dimension given to StoryDirector.nearHedge; hedge is null when the snapshot has
     * no "hedge" key, and nearHedge then returns false without calling it.
     */
    @Nullable
    private BlockPos hedge;
    private ResourceKey<Level> hedgeDim = Level.f_46428_;

    private StoryClient() {
    }

    public boolean flameSpent() {
        return flameSpent;
    }

    public boolean aetherInPlayer() {
        return aether;
    }

    /**
     * Dispatches on m.type; the payload fields are reused per type, so each case reads only the
     * fields that its effect needs. Unknown types fall to the empty default and are ignored.
     */
    public void handle(MsgStory m) {
        var world = mc.f_91073_;
        var player = mc.f_91074_;
        // Every case touches the level, the player or the screen, so packets that arrive with no
        // level or player loaded are dropped instead of queued.
        if (world == null || player == null) {
            return;
        }
        switch (m.type) {
            case 0 -> {
                // The "a" flag picks between SpeakerPanel.say and sayInScene; both take the same
                // "s", value and "t" arguments.
                if (m.tag.m_128471_("a")) {
                    SpeakerPanel.INSTANCE.say(m.tag.m_128445_("s"), m.value, m.tag.m_128461_("t"));
                } else {
                    SpeakerPanel.INSTANCE.sayInScene(m.tag.m_128445_("s"), m.value, m.tag.m_128461_("t"));
                }
            }
            case 1 -> {
                // Copies the list stored under "a" into a plain array in order, then opens a new
                // GuiStoryChoice, which replaces any screen already open.
                var list = m.tag.m_128437_("a", 8);
                var answers = new String[list.size()];
                for (var i = 0; i < answers.length; i++) {
                    answers[i] = list.m_128778_(i);
                }
                mc.m_91152_(new GuiStoryChoice(m.value, m.tag.m_128445_("s"), m.tag.m_128451_("e"), answers, m.tag.m_128451_("n")));
            }
            case 2 -> {
                // Closes the screen only when it is a choice screen, so a close packet arriving
                // late cannot shut an unrelated menu the player has opened.
                if (mc.f_91080_ instanceof GuiStoryChoice) {
                    mc.m_91152_(null);
                }
            }
            case 3 -> state(m.tag);
            case 4 -> leak(m.a, m.b, m.value);
            case 5 -> cutscene(m.value, m.a, m.b);
            case 6 -> door(m.a, m.b, m.value);
            case 7 -> {
                // Burst kind 3 when value is positive, otherwise kind 4, plus 12 slowly rising
                // particles scattered about 0.8 blocks around the point.
                StoryFx.burst(m.value > 0 ? 3 : 4, m.a, 0);
                for (var i = 0; i < 12; i++) {
                    world.m_7106_(ParticleTypes.f_123810_, m.a.f_82479_ + rand.nextGaussian() * 0.8, m.a.f_82480_ + rand.nextGaussian() * 0.8, m.a.f_82481_ + rand.nextGaussian() * 0.8, 0.0, 0.01, 0.0);
                }
            }
            case 8 -> {
                // Clears the ward locally at once, so the ward render and the right-click ward
                // check stop before the next snapshot arrives.
                ward = false;
                StoryFx.burst(0, m.a, 0);
                for (var i = 0; i < 40; i++) {
                    world.m_7106_(ParticleTypes.f_123810_, m.a.f_82479_, m.a.f_82480_, m.a.f_82481_, rand.nextGaussian() * 0.2, rand.nextGaussian() * 0.2, rand.nextGaussian() * 0.2);
                }
            }
            case 9 -> {
                // Marks the aether as taken, which stops onRenderWorldLast drawing it in the
                // vault.
                aetherTaken = true;
                StoryFx.burst(1, m.a, m.value);
                for (var i = 0; i < 30; i++) {
                    world.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50215_.m_49966_()), m.a.f_82479_, m.a.f_82480_, m.a.f_82481_, rand.nextGaussian() * 0.25, rand.nextDouble() * 0.3, rand.nextGaussian() * 0.25);
                }
                // Only the player whose m_19879_ value matches gets the veins jolt to 1.5;
                // onClientTick then eases it back toward its goal.
                if (m.value == player.m_19879_()) {
                    veins = 1.5f;
                }
            }
            case 10 -> StoryFx.burst(2, m.a, m.value);
            case 11 -> {
                // Sets both counters to the same value with a floor of 20, so value 5 gives a
                // 20-tick vision and value 200 gives 200 ticks.
                visionLength = visionLeft = Math.max(20, m.value);
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12286_, 1.6f));
            }
            case 12 -> {
                for (var i = 0; i < 16; i++) {
                    world.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_49994_.m_49966_()), m.a.f_82479_ + rand.nextGaussian() * 0.4, m.a.f_82480_ + 0.3, m.a.f_82481_ + rand.nextGaussian() * 0.7, 0.0, 0.06, 0.0);
                }
            }
            case 13 -> StoryClient.this.below(m.a, m.value);
            case 14 -> taken(m.a, m.value);
            case 15 -> {
                // Vote and result updates reach the open choice screen only if its talk() equals
                // value, so updates meant for a different conversation are dropped.
                if (mc.f_91080_ instanceof GuiStoryChoice && ((GuiStoryChoice) mc.f_91080_).talk() == m.value) {
                    ((GuiStoryChoice) mc.f_91080_).votes(m.tag);
                }
            }
            case 16 -> {
                if (mc.f_91080_ instanceof GuiStoryChoice && ((GuiStoryChoice) mc.f_91080_).talk() == m.value) {
                    ((GuiStoryChoice) mc.f_91080_).chosen(m.tag);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Applies a full snapshot, so every flag below is overwritten, not merged; absent keys read as
     * false or null.
     */
    private void state(CompoundTag tag) {
        var wasAether = aether;
        aether = tag.m_128471_("aether");
        aetherTaken = tag.m_128471_("aetherTaken");
        flameSpent = tag.m_128471_("flameSpent");
        ward = tag.m_128471_("ward");
        // The barrow is rebuilt from the packed position and the "facing" int each time; it
        // becomes null when the key is missing.
        barrow = tag.m_128441_("barrow") ? new Barrow(BlockPos.m_122022_(tag.m_128454_("barrow")), tag.m_128451_("facing")) : null;
        ticking = tag.m_128471_("ticking");
        hedge = tag.m_128441_("hedge") ? BlockPos.m_122022_(tag.m_128454_("hedge")) : null;
        hedgeDim = Dimensions.read(tag, "hedgeDim");
        // When the aether has just been lost, the veins drop to zero at once instead of fading out
        // through the 5% easing in onClientTick.
        if (wasAether && !aether) {
            veins = 0f;
        }
        // The journal is passed on only when present, so snapshots without it leave StoryJournal
        // unchanged.
        if (tag.m_128441_("journal")) {
            StoryJournal.INSTANCE.receive(tag.m_128469_("journal"));
        }
    }

    /**
     * Delegates to StoryDirector with the last synced hedge and dimension; false whenever no hedge
     * is set.
     */
    public boolean nearHedge(Entity entity) {
        return hedge != null && StoryDirector.nearHedge(hedge, hedgeDim, entity);
    }

    // clock ticking sound, alternating pitch every second
    private void tick() {
        if (!ticking || mc.f_91074_ == null) {
            return;
        }
        // tock only advances while ticking with a player present and is never reset, so the beat
        // continues from where it stopped. At tock 20, 20/20 = 1 is odd and gives pitch 1.6; at
        // tock 40 it gives 1.9.
        if (++tock % 20 == 0) {
            var pitch = (tock / 20) % 2 == 0 ? 1.9f : 1.6f;
            // Played on the MASTER source with no attenuation at volume 0.12, so it sounds the
            // same wherever the player stands.
            var clock = new SimpleSoundInstance(SoundEvents.f_12490_.m_203334_().m_11660_(), SoundSource.MASTER, 0.12f, pitch, SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, false);
            mc.m_91106_().m_120367_(clock);
        }
    }

    @SubscribeEvent
    public void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // The reset runs through mc.execute so it happens on the client executor, alongside the
        // tick and render code that reads these fields.
        mc.execute(() -> {
            ticking = false;
            ward = false;
            flameSpent = false;
            aetherTaken = false;
            aether = false;
            barrow = null;
            snowfall.clear();
            visionLeft = 0;
            flickered = null;
            StoryFx.clear();
        });
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at the END phase and does nothing with no level or player, or while
        // m_91104_ reports true, so visions, snowfall and flickers freeze at that point.
        if (event.phase != TickEvent.Phase.END || mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) {
            return;
        }
        ticks++;
        StoryFx.tick();
        tick();
        if (visionLeft > 0) {
            visionLeft--;
        }
        snow();
        // Saved before veins moves so onOverlay can interpolate between the last two ticks with
        // the partial tick.
        prevVeins = veins;
        // Goal is 1 while carrying the aether inside OdinsVault's dimension, 0.75 when carrying it
        // elsewhere, and 0 without it.
        var goal = aether && mc.f_91074_.m_9236_().m_46472_() == OdinsVault.dimension() ? 1f : aether ? 0.75f : 0f;
        // Closes 5% of the gap each tick: from 0 toward 1 the value is 0.05 after one tick and
        // about 0.64 after 20 ticks.
        veins += (goal - veins) * 0.05f;
        flicker();
    }

    /**
     * Count of unpaused client ticks; with the partial tick it times the vein heartbeat and the
     * age given to world effects.
     */
    private int ticks;

    /**
     * Ages every snowfall area by one tick and spawns falling particles for the ones within range
     * of the player.
     */
    private void snow() {
        var world = mc.f_91073_;
        var it = snowfall.iterator();
        while (it.hasNext()) {
            var s = it.next();
            // Decrements the life in place and removes the entry through the iterator once it
            // reaches zero, which is the only way entries leave the list apart from logout.
            if ((s[4] -= 1) <= 0) {
                it.remove();
                continue;
            }
            // Compares squared distance with 160 squared, which is 25600; areas out of range still
            // age but spawn nothing.
            if (mc.f_91074_.m_20275_(s[0], s[1], s[2]) > 160.0 * 160.0) {
                continue;
            }
            // Spawn rate drops as the area ages: a 500-tick area from leak spawns 4 flakes per
            // tick while its life is above 300, then 2 per tick down to 100, then 0 or 1 each
            // tick.
            var n = s[4] > 300 ? 4 : s[4] > 100 ? 2 : rand.nextInt(2);
            for (var i = 0; i < n; i++) {
                // Flakes start anywhere in a square reaching radius + 2 from the centre, 6 to 16
                // blocks up, and fall 0.06 per tick with a slight horizontal drift.
                var r = s[3] + 2;
                var x = s[0] + (rand.nextDouble() - 0.5) * 2 * r;
                var z = s[2] + (rand.nextDouble() - 0.5) * 2 * r;
                world.m_7107_(ParticleTypes.f_123815_, x, s[1] + 6 + rand.nextDouble() * 10, z, (rand.nextDouble() - 0.5) * 0.02, -0.06, (rand.nextDouble() - 0.5) * 0.02);
            }
            // About one tick in three also adds a near-ground particle within the area's radius.
            if (rand.nextInt(3) == 0) {
                world.m_7106_(ParticleTypes.f_123796_, s[0] + (rand.nextDouble() - 0.5) * s[3] * 2, s[1] + 0.2, s[2] + (rand.nextDouble() - 0.5) * s[3] * 2, 0.0, 0.005, 0.0);
            }
        }
    }

    /**
     * Registers a 500-tick snowfall area of the given radius and spawns an immediate cloud scaled
     * by that radius; other is not read here.
     */
    private void leak(Vec3 at, Vec3 other, int radius) {
        // Entry layout matches the snowfall comment: x, y, z, radius, ticks left.
        snowfall.add(new double[] {at.f_82479_, at.f_82480_, at.f_82481_, radius, 500});
        for (var i = 0; i < 60; i++) {
            mc.f_91073_.m_7106_(ParticleTypes.f_123754_, at.f_82479_ + rand.nextGaussian() * radius, at.f_82480_ + 0.5 + rand.nextDouble() * 2, at.f_82481_ + rand.nextGaussian() * radius, rand.nextGaussian() * 0.1, rand.nextDouble() * 0.25, rand.nextGaussian() * 0.1);
        }
        for (var i = 0; i < 16; i++) {
            mc.f_91073_.m_7106_(ParticleTypes.f_123759_, at.f_82479_ + rand.nextGaussian() * radius * 0.6, at.f_82480_ + 0.6, at.f_82481_ + rand.nextGaussian() * radius * 0.6, 0.0, 0.04, 0.0);
        }
    }

    /**
     * A negative value only puffs red dust at the point; zero or more starts a small snowfall area
     * and a particle cloud.
     */
    private void taken(Vec3 at, int how) {
        // Returns straight after the dust, so negative values never add a snowfall area.
        if (how < 0) {
            for (var i = 0; i < 10; i++) {
                mc.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(1.0f, 0.0f, 0.0f), 1.0f), at.f_82479_ + rand.nextGaussian() * 0.4, at.f_82480_ + rand.nextDouble() * 0.6, at.f_82481_ + rand.nextGaussian() * 0.4, 0, 0, 0);
            }
            return;
        }
        // Radius 2 and 120 ticks: snow() spawns 2 flakes per tick for about the first 19 ticks,
        // then 0 or 1 each tick until it expires.
        snowfall.add(new double[] {at.f_82479_, at.f_82480_, at.f_82481_, 2, 120});
        for (var i = 0; i < 40; i++) {
            mc.f_91073_.m_7106_(ParticleTypes.f_123754_, at.f_82479_ + rand.nextGaussian() * 1.2, at.f_82480_ + 0.3 + rand.nextDouble() * 1.5, at.f_82481_ + rand.nextGaussian() * 1.2, rand.nextGaussian() * 0.08, rand.nextDouble() * 0.15, rand.nextGaussian() * 0.08);
        }
    }

    /**
     * Sheds 50 block particles around the point that drift against the horizontal part of in at
     * 0.04 per unit, plus a slight upward drift; open is not read here.
     */
    private void door(Vec3 at, Vec3 in, int open) {
        for (var i = 0; i < 50; i++) {
            mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50222_.m_49966_()), at.f_82479_ + rand.nextGaussian() * 1.1, at.f_82480_ + rand.nextGaussian() * 1.1, at.f_82481_ + rand.nextGaussian() * 1.1, in.f_82479_ * -0.04, 0.02, in.f_82481_ * -0.04);
        }
    }

    /**
     * Zero or a negative force plays one fixed quiet, low sound; a positive force picks one of
     * four sounds with volume scaled by force.
     */
    private void below(Vec3 at, int force) {
        if (force <= 0) {
            play(SoundEvents.f_12600_, at, 0.5f, 0.4f);
            return;
        }
        var blows = new SoundEvent[] {SoundEvents.f_12316_, SoundEvents.f_12599_, SoundEvents.f_12381_, SoundEvents.f_12323_};
        // Volume is 0.18 per unit of force, so force 5 gives 0.9; pitch falls randomly in 0.45 to
        // 0.6.
        play(blows[rand.nextInt(blows.length)], at, 0.18f * force, 0.45f + rand.nextFloat() * 0.15f);
    }

    /**
     * Plays at the given position on the HOSTILE source; the last argument passed is false.
     */
    private void play(SoundEvent sound, Vec3 at, float volume, float pitch) {
        mc.f_91073_.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.HOSTILE, volume, pitch, false);
    }

    // while the aether is carried, briefly swaps a nearby solid block for another and then restores it
    private void flicker() {
        // While a swap is active it only counts down; no new swap can start until the old one has
        // ended.
        if (flickered != null) {
            if (--flickerLeft <= 0) {
                // Restores the original only if the block still holds the swapped-in state, so a
                // block changed meanwhile is left as it now is.
                if (mc.f_91073_.m_8055_(flickered) == flickerAs && flickerWas != null) {
                    mc.f_91073_.m_7731_(flickered, flickerWas, 2);
                }
                flickered = null;
            }
            // Returns even on the tick the swap ends, so a new flicker starts one tick later at
            // the earliest.
            return;
        }
        // With the aether carried, a one-in-50 roll each tick starts a swap, so one begins every
        // 2.5 seconds on average at 20 ticks per second.
        if (!aether || rand.nextInt(50) != 0) {
            return;
        }
        // Picks a block within -5..5 on x and z and -2..2 on y around the player's block position.
        var p = mc.f_91074_.m_20183_().m_7918_(rand.nextInt(11) - 5, rand.nextInt(5) - 2, rand.nextInt(11) - 5);
        var s = mc.f_91073_.m_8055_(p);
        // Skips the block if it fails m_60795_, has a block entity, or fails m_280296_, so only
        // blocks passing all three checks are swapped.
        if (s.m_60795_() || mc.f_91073_.m_7702_(p) != null || !s.m_280296_()) {
            return;
        }
        var as = new BlockState[] {Blocks.f_50394_.m_49966_(), Blocks.f_50451_.m_49966_(), Blocks.f_50453_.m_49966_(), Blocks.f_49993_.m_49966_(), Blocks.f_50214_.m_49966_()};
        flickerAs = as[rand.nextInt(as.length)];
        flickerWas = s;
        flickered = p;
        // Lasts 2 to 5 ticks; the swap is set with flag 2 on the local level only.
        flickerLeft = 2 + rand.nextInt(4);
        mc.f_91073_.m_7731_(p, flickerAs, 2);
    }

    @SubscribeEvent
    public void onRenderWorldLast(RenderLevelStageEvent event) {
        // Draws once per frame, at the AFTER_WEATHER stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        // The begin call comes before the try, and end runs in finally, so the early return and
        // any exception both still close the legacy GL state.
        LegacyGL.beginWorldLast(event);
        try {
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        var pt = event.getPartialTick();
        var view = mc.m_91288_() != null ? mc.m_91288_() : mc.f_91074_;
        // Camera position is interpolated from the view entity's previous to current position by
        // the partial tick, so effects drawn relative to it don't jitter between ticks.
        var camera = new Vec3(view.f_19790_ + (view.m_20185_() - view.f_19790_) * pt, view.f_19791_ + (view.m_20186_() - view.f_19791_) * pt, view.f_19792_ + (view.m_20189_() - view.f_19792_) * pt);
        // Continuous time in ticks for animating world effects.
        var age = ticks + pt;
        // The ward is drawn only while it is active, a barrow is known, and the player is in the
        // Level.f_46428_ dimension.
        if (barrow != null && ward && mc.f_91074_.m_9236_().m_46472_() == Level.f_46428_) {
            var cube = barrow.cube();
            var floor = barrow.vec(0.0, -8.0, 32.0);
            // Skips drawing beyond 64 blocks (squared 4096) or when neither a box of 4 by 3.5 by 4
            // around the floor point nor the cube padded by 1 is in the frustum; positions are
            // passed relative to the camera.
            if (cube.m_82557_(camera) < 64.0 * 64.0 && event.getFrustum().m_113029_(new AABB(floor, floor).m_82377_(4.0, 3.5, 4.0).m_82367_(new AABB(cube, cube).m_82400_(1.0)))) {
                StoryFx.ward(cube.m_82546_(camera), floor.m_82546_(camera), 3.2, age);
            }
        }
        // The aether is drawn above the tesseract relic until it has been taken, and only in
        // OdinsVault's dimension.
        if (!aetherTaken && mc.f_91074_.m_9236_().m_46472_() == OdinsVault.dimension()) {
            // Sits 1/16 of a block above the relic's top, using its base plus height.
            var foot = OdinsVault.Relic.TESSERACT.base().m_82520_(0, OdinsVault.Relic.TESSERACT.height + 1.0 / 16.0, 0);
            if (foot.m_82557_(camera) < 64.0 * 64.0 && event.getFrustum().m_113029_(new AABB(foot, foot).m_82400_(4.0))) {
                AetherRenderer.draw(foot.m_82546_(camera), mc.f_91073_, BlockPos.m_274446_(foot).m_7494_(), age);
            }
        }
        // Bursts are always drawn, whatever the dimension or flags.
        StoryFx.bursts(camera, pt);
        } finally {
            LegacyGL.end();
        }
    }

    /**
     * LOW priority runs this after normal-priority overlay handlers; GL state is opened before the
     * try and closed in finally, as in the world render.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public void onOverlay(RenderGuiEvent.Pre event) {
        LegacyGL.beginGui(event.getGuiGraphics());
        try {
        if (mc.f_91074_ == null) {
            return;
        }
        var pt = event.getPartialTick();
        var res = event.getWindow();
        // Interpolates the vein strength between ticks; anything at or below 0.01 is treated as
        // off, so the fade ends cleanly.
        var v = prevVeins + (veins - prevVeins) * pt;
        if (v > 0.01f) {
            veins(res, v, pt);
        }
        if (visionLeft > 0) {
            vision(res, pt);
        }
        } finally {
            LegacyGL.end();
        }
    }

    /**
     * Draws the edge glow and all vein quads with an untextured, blended, smooth-shaded setup,
     * then restores texture, alpha and blend state.
     */
    private void veins(Window res, float strength, float pt) {
        var w = res.m_85445_();
        var h = res.m_85446_();
        if (veinPaths.isEmpty()) {
            buildVeins();
        }
        // beat runs 0..1 over each 26 ticks. At beat 0 pulse is 0.65 + 0.35 + 0.15 = 1.15; at beat
        // 0.22 it is about 0.65 + 0.05 + 0.15 = 0.85; by the end of the cycle it settles near
        // 0.65, giving a double thump.
        var beat = ((ticks + pt) % 26f) / 26f;
        var pulse = 0.65f + 0.35f * (float) Math.exp(-beat * 9f) + 0.15f * (float) Math.exp(-Math.max(0f, beat - 0.22f) * 12f);
        var pullAngle = 0f;
        var pull = 0f;
        // veins lean toward the eternal flame while it still burns
        if (mc.f_91074_.m_9236_().m_46472_() == OdinsVault.dimension() && !flameSpent) {
            // While the eternal flame still burns and the player is in the vault, veins lean
            // toward a point half a block above the relic's top.
            var flame = OdinsVault.Relic.ETERNAL_FLAME.base().m_82520_(0, OdinsVault.Relic.ETERNAL_FLAME.height + 0.5, 0);
            var to = flame.m_82546_(mc.f_91074_.m_20299_(pt));
            var dist = to.m_82553_();
            // Bearing to the flame relative to the player's m_146908_ value, wrapped by
            // Mth.m_14177_ and converted to radians.
            var yawTo = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
            var rel = Mth.m_14177_(yawTo - mc.f_91074_.m_146908_());
            pullAngle = (float) Math.toRadians(rel);
            // Pull is 1 at the flame and falls linearly to 0 at 40 blocks; for example, 10 blocks
            // away gives 0.75.
            pull = (float) Mth.m_14008_(1.0 - dist / 40.0, 0.0, 1.0);
        }
        LegacyGL.disableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.disableAlpha();
        // Smooth shading lets each quad blend between its darker near end and brighter far end.
        LegacyGL.shadeModel(GL11.GL_SMOOTH);
        LegacyGL.tryBlendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);

        var tessellator = LegacyTessellator.getInstance();
        var buffer = tessellator.getBuffer();

        // The edge glow scales with strength and pulse, so it throbs with the veins.
        edge(buffer, tessellator, w, h, 0.18f * strength * pulse);

        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        for (var path : veinPaths) {
            var side = path[0];
            // The two pi/2 terms cancel, leaving max(0, cos(side - pullAngle)): a vein whose angle
            // matches the flame bearing gets lean 1, one on the opposite side gets 0.
            var lean = pull > 0 ? (float) Math.max(0, Math.cos(side - (pullAngle - (float) Math.PI / 2) - (float) Math.PI / 2)) : 0f;
            // Growth is strength times 0.75, boosted by up to 60% by lean and pull, and capped at
            // 1.3.
            var grow = Mth.m_14036_(strength * (0.75f + 0.6f * lean * pull), 0f, 1.3f);
            var points = (path.length - 1) / 2;
            // Only the first fraction of each path's points is shown: with 10 points, strength
            // 0.75 and no lean, grow is 0.5625, so 5 points and 4 segments are drawn.
            var shown = (int) (points * Math.min(1f, grow));
            for (var i = 0; i < shown - 1; i++) {
                var x0 = path[1 + i * 2] * w;
                var y0 = path[2 + i * 2] * h;
                var x1 = path[3 + i * 2] * w;
                var y1 = path[4 + i * 2] * h;
                // Each segment narrows and fades with its position along the path: width goes from
                // 2.6 down toward 0.4 before the lean boost, alpha from 0.85 toward 0.15.
                var along = (float) i / points;
                var width = (2.6f - along * 2.2f) * (0.8f + 0.4f * lean * pull);
                var alpha = (0.85f - along * 0.7f) * strength * pulse * (1.0f + lean * pull * 0.6f);
                // (dx, dy) is the segment direction turned a quarter turn, used as the
                // perpendicular for the quad's width.
                float dx = y1 - y0;
                float dy = -(x1 - x0);
                var len = (float) Math.sqrt(dx * dx + dy * dy);
                // Skips segments of near-zero length, which would otherwise divide by zero when
                // normalising.
                if (len < 0.001f) {
                    continue;
                }
                dx = dx / len * width * 0.5f;
                dy = dy / len * width * 0.5f;
                // Near corners are dark red, far corners brighter and 0.85 times as wide, so
                // consecutive segments taper; alpha is capped at 0.9.
                buffer.pos(x0 - dx, y0 - dy, 0).color(0.55f, 0.02f, 0.03f, Math.min(0.9f, alpha)).endVertex();
                buffer.pos(x0 + dx, y0 + dy, 0).color(0.55f, 0.02f, 0.03f, Math.min(0.9f, alpha)).endVertex();
                buffer.pos(x1 + dx * 0.85f, y1 + dy * 0.85f, 0).color(0.75f, 0.05f, 0.05f, Math.min(0.9f, alpha * 0.9f)).endVertex();
                buffer.pos(x1 - dx * 0.85f, y1 - dy * 0.85f, 0).color(0.75f, 0.05f, 0.05f, Math.min(0.9f, alpha * 0.9f)).endVertex();
            }
        }
        // Everything drawn by this batch is flushed in one call before the GL state is put back.
        tessellator.draw();

        LegacyGL.enableTexture2D();
        LegacyGL.enableAlpha();
        LegacyGL.disableBlend();
    }

    /**
     * Draws a dark red frame 12% of the smaller screen side deep, opaque at the outer edge and
     * transparent inward; for a 480 by 270 screen the frame is 32.4 deep.
     */
    private static void edge(LegacyBuffer buffer, LegacyTessellator tessellator, int w, int h, float alpha) {
        var d = Math.min(w, h) * 0.12f;
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
        // Top band fades from alpha at y 0 to zero at y d; the bottom band fades the other way.
        quad(buffer, 0, 0, w, d, alpha, alpha, 0, 0);
        quad(buffer, 0, h - d, w, h, 0, 0, alpha, alpha);
        // Left band written inline: alpha on x 0, zero on x d.
        buffer.pos(d, 0, 0).color(0.4f, 0f, 0.02f, 0f).endVertex();
        buffer.pos(0, 0, 0).color(0.4f, 0f, 0.02f, alpha).endVertex();
        buffer.pos(0, h, 0).color(0.4f, 0f, 0.02f, alpha).endVertex();
        buffer.pos(d, h, 0).color(0.4f, 0f, 0.02f, 0f).endVertex();
        // Right band mirrors the left, with alpha on x w and zero on x w - d.
        buffer.pos(w, 0, 0).color(0.4f, 0f, 0.02f, alpha).endVertex();
        buffer.pos(w - d, 0, 0).color(0.4f, 0f, 0.02f, 0f).endVertex();
        buffer.pos(w - d, h, 0).color(0.4f, 0f, 0.02f, 0f).endVertex();
        buffer.pos(w, h, 0).color(0.4f, 0f, 0.02f, alpha).endVertex();
        tessellator.draw();
    }

    /**
     * Adds one axis-aligned quad to a batch already begun, with a separate alpha for each corner
     * and a fixed dark red colour.
     */
    private static void quad(LegacyBuffer buffer, float x0, float y0, float x1, float y1, float aTopL, float aTopR, float aBotR, float aBotL) {
        buffer.pos(x1, y0, 0).color(0.4f, 0f, 0.02f, aTopR).endVertex();
        buffer.pos(x0, y0, 0).color(0.4f, 0f, 0.02f, aTopL).endVertex();
        buffer.pos(x0, y1, 0).color(0.4f, 0f, 0.02f, aBotL).endVertex();
        buffer.pos(x1, y1, 0).color(0.4f, 0f, 0.02f, aBotR).endVertex();
    }

    // fixed-seed vein paths growing inward from the screen edge; path[0] is the edge angle
    private void buildVeins() {
        // A fixed seed gives the same vein pattern in every session and on every rebuild.
        var r = new Random(1949L);
        for (var i = 0; i < 26; i++) {
            // 26 angles spread evenly around a full turn, each jittered by a Gaussian of 0.1
            // radians.
            var side = (float) (i / 26.0 * Math.PI * 2 + r.nextGaussian() * 0.1);

            // The start sits just past the rim of a 0.5-radius circle around the screen centre,
            // then is clamped to -0.02..1.02 so it stays at or just outside the edge.
            var cx = 0.5f + (0.5f * Mth.m_14089_(side)) * 1.02f;
            var cy = 0.5f + (0.5f * Mth.m_14031_(side)) * 1.02f;
            var x = Mth.m_14036_(cx, -0.02f, 1.02f);
            var y = Mth.m_14036_(cy, -0.02f, 1.02f);
            // Each path gets 7 to 12 points, so its array holds 15 to 25 floats.
            var n = 7 + r.nextInt(6);
            var path = new float[1 + n * 2];
            path[0] = side;
            // The heading starts half a turn from side, so the path heads back in from the edge,
            // and each step adds a random turn.
            var heading = side + (float) Math.PI;
            for (var k = 0; k < n; k++) {
                path[1 + k * 2] = x;
                path[2 + k * 2] = y;
                heading += (float) r.nextGaussian() * 0.5f;
                var step = 0.018f + r.nextFloat() * 0.020f;
                // Steps are 0.018 to 0.038 screen fractions long, with the x part scaled by 0.65.
                x += Mth.m_14089_(heading) * step * 0.65f;
                y += Mth.m_14031_(heading) * step;
            }
            veinPaths.add(path);
        }
    }

    /**
     * Draws the vision image in three tinted passes plus a darkening vignette, all faded by how
     * far the vision has run.
     */
    private void vision(Window res, float pt) {
        var w = res.m_85445_();
        var h = res.m_85446_();
        var left = visionLeft - pt;
        // k is the fraction elapsed. With visionLength 100: at left 100, k is 0 and alpha is 0; at
        // left 50, both fades are 1; at left 7, out is 0.5.
        var k = 1f - left / visionLength;
        // Fade in over the first 18% of the run and fade out over the last 14 ticks; these
        // multiply together.
        var in = Mth.m_14036_(k / 0.18f, 0f, 1f);
        var out = Mth.m_14036_(left / 14f, 0f, 1f);
        // During either fade, about one frame in three is dimmed to 0.35 for a flickering look.
        var flick = (k < 0.18f || left < 14f) && rand.nextInt(3) == 0 ? 0.35f : 1f;
        var alpha = in * out * flick;
        // Skips all drawing once the combined alpha is at or below 0.01.
        if (alpha <= 0.01f) {
            return;
        }
        LegacyGL.bindTexture(VISION);
        LegacyGL.enableTexture2D();
        LegacyGL.enableBlend();
        LegacyGL.disableAlpha();
        LegacyGL.tryBlendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // Zoom grows from 1.04 to 1.10 over the run, and the image is centred, so its corner sits
        // just off screen.
        var zoom = 1.04f + 0.06f * k;
        var iw = w * zoom;
        var ih = h * zoom;
        var x0 = (w - iw) / 2f;
        var y0 = (h - ih) / 2f;
        var tessellator = LegacyTessellator.getInstance();
        var buffer = tessellator.getBuffer();

        // Main pass uses normal alpha blending with a pale blue tint.
        LegacyGL.color(0.75f, 0.85f, 1.0f, 0.82f * alpha);
        tex(buffer, tessellator, x0, y0, iw, ih);
        // The next two passes switch to additive blending and shift copies 3 pixels left and right
        // with blue and magenta tints, giving colour fringes.
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        LegacyGL.color(0.15f, 0.35f, 1.0f, 0.25f * alpha);
        tex(buffer, tessellator, x0 - 3.0f, y0, iw, ih);
        LegacyGL.color(0.6f, 0.1f, 0.3f, 0.12f * alpha);
        tex(buffer, tessellator, x0 + 3.0f, y0, iw, ih);
        // Colour is reset to white so later textured draws are not tinted.
        LegacyGL.color(1f, 1f, 1f, 1f);

        LegacyGL.disableTexture2D();
        LegacyGL.tryBlendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        // Vignette fan: the centre vertex is fully transparent and the rim is dark blue at 0.9
        // times alpha.
        buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
        buffer.pos(w / 2.0f, h / 2.0f, 0).color(0f, 0.02f, 0.08f, 0f).endVertex();
        // 33 rim vertices, where i 32 repeats angle 0 to close the fan. The rim's radius is 0.75
        // of width and height, which lies past the corners at about 0.71, so the whole screen is
        // covered.
        for (var i = 0; i <= 32; i++) {
            var ang = i * Math.PI * 2 / 32;
            buffer.pos(w / 2.0f + Math.cos(ang) * w * 0.75, h / 2.0f + Math.sin(ang) * h * 0.75, 0).color(0f, 0.02f, 0.08f, 0.9f * alpha).endVertex();
        }
        tessellator.draw();

        LegacyGL.enableTexture2D();
        LegacyGL.enableAlpha();
        LegacyGL.disableBlend();
    }

    /**
     * Emits one textured quad covering the full image with texture coordinates 0..1, and draws it
     * at once.
     */
    private static void tex(LegacyBuffer buffer, LegacyTessellator tessellator, float x, float y, float w, float h) {
        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX);
        buffer.pos(x, y + h, 0).tex(0, 1).endVertex();
        buffer.pos(x + w, y + h, 0).tex(1, 1).endVertex();
        buffer.pos(x + w, y, 0).tex(1, 0).endVertex();
        buffer.pos(x, y, 0).tex(0, 0).endVertex();
        tessellator.draw();
    }

    @SubscribeEvent
    public void onMouse(InputEvent.MouseButton.Pre event) {
        // Reacts only to a right-button press with no screen open.
        if (event.getButton() != GLFW.GLFW_MOUSE_BUTTON_RIGHT || event.getAction() != GLFW.GLFW_PRESS || mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }
        // During a vision, when the aether is carried and the main-hand check passes, sends act 3
        // and returns, so the ward check below is skipped on that click.
        if (visionLeft > 0 && aether && mc.f_91074_.m_21205_().m_41619_()) {
            EternityNetwork.sendToServer(new MsgStoryAct((byte) 3, 0, 0));
            return;
        }
        // Sends act 2 when the eye is within 4.5 blocks of the barrow cube and the dot product of
        // the m_20154_ vector with the unit direction to the cube exceeds 0.9.
        if (ward && barrow != null) {
            var to = barrow.cube().m_82546_(mc.f_91074_.m_20299_(1.0f));
            if (to.m_82553_() < 4.5 && mc.f_91074_.m_20154_().m_82526_(to.m_82541_()) > 0.9) {
                EternityNetwork.sendToServer(new MsgStoryAct((byte) 2, 0, 0));
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onUseItem(PlayerInteractEvent.RightClickItem event) {
        // Cancels item use at HIGH priority while a vision plays, if the level passes m_5776_ and
        // either the aether is carried or the stack is the tesseract item.
        if (event.getLevel().m_5776_() && visionLeft > 0 && (aether || HEItems.TESSERACT.is(event.getItemStack()))) {
            event.setCanceled(true);
        }
    }

    // searches around target for an open camera spot with a clear line of sight, preferring the given direction
    private Vec3 vantage(Vec3 target, Vec3 preferred, double distance, double height) {
        // Only the horizontal part of preferred is used; a near-zero vector falls back to the +x
        // direction.
        var dir = new Vec3(preferred.f_82479_, 0, preferred.f_82481_);
        dir = dir.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : dir.m_82541_();
        var base = Math.atan2(dir.f_82481_, dir.f_82479_);
        // Returned unchecked if no candidate passes: straight out along dir at the given distance,
        // 2 blocks above the requested height.
        var fallback = target.m_82549_(dir.m_82490_(distance)).m_82520_(0, height + 2.0, 0);
        for (var i = 0; i < 24; i++) {
            // Tries 24 angles in 15-degree steps, alternating sides: base, -15, +15, -30, +30 and
            // so on out to +165 and then -180, so directions nearest preferred are tried first.
            var angle = base + (i % 2 == 0 ? 1 : -1) * ((i + 1) / 2) * Math.PI / 12.0;
            var x = target.f_82479_ + Math.cos(angle) * distance;
            var z = target.f_82481_ + Math.sin(angle) * distance;
            var col = BlockPos.m_274561_(x, target.f_82480_ + 6.0, z);
            var y = col.m_123342_();
            // Starts 6 above the target and steps down through open blocks until the block below
            // is not open, stopping at 6 below the target.
            while (y > target.f_82480_ - 6.0 && mc.f_91073_.m_46859_(BlockPos.m_274561_(x, y - 1, z))) {
                y--;
            }
            // The camera sits height above the found ground, but never lower than 0.6 times height
            // above the target.
            var at = new Vec3(x, Math.max(y + height, target.f_82480_ + height * 0.6), z);
            var p = BlockPos.m_274446_(at);
            // Rejects a spot whose own block is not open and passes m_280296_, or whose block
            // above is not open.
            if (!mc.f_91073_.m_46859_(p) && mc.f_91073_.m_8055_(p).m_280296_() || !mc.f_91073_.m_46859_(p.m_7494_())) {
                continue;
            }
            // Accepts the first spot whose block ray to the target, ignoring fluids, misses
            // everything.
            if (mc.f_91073_.m_45547_(new ClipContext(at, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, null)).m_6662_() == HitResult.Type.MISS) {
                return at;
            }
        }
        return fallback;
    }

    /**
     * Cutscene ids shared with the server; the tick constants are timeline lengths, and each is
     * later than the last key of its scene so home(length) is the final key.
     */
    public static final int RAGNA = 1, VAULT_BEAT = 2, ASCENT = 3, ELEGY = 4, SNAPPED = 5, ODIN = 6, ODIN_WIN = 7;
    public static final int ELEGY_TICKS = 760;
    public static final int SNAPPED_TICKS = 400;
    public static final int ODIN_TICKS = 700;
    public static final int ODIN_WIN_TICKS = 600;

    /**
     * Builds a keyframe list for the given id and plays it; ASCENT is handed to TitleCard, and any
     * id without a branch here returns without playing anything.
     */
    private void cutscene(int id, Vec3 at, Vec3 other) {
        var keys = new ArrayList<Cutscene.Key>();
        var cut = Cutscene.INSTANCE;
        // The player's field of view is truncated to a whole number; each key takes the lower of
        // it and its own value, so a narrower player setting is kept.
        var fov = (float) (int) mc.f_91066_.m_231837_().m_231551_();
        int length;
        if (id == RAGNA) {
            var mid = at.m_82549_(other).m_82490_(0.5);
            // across is horizontal and perpendicular to at-to-other, then flipped to the player's
            // side. For at (0,0,0) and other (10,0,0), across is (0,0,-1); a player at z 5 gives
            // dot -5, so it becomes (0,0,1).
            var across = new Vec3(-(at.f_82481_ - other.f_82481_), 0, at.f_82479_ - other.f_82479_);
            across = across.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : across.m_82541_();
            var eye = mc.f_91074_.m_20299_(1.0f);
            if (across.m_82526_(eye.m_82546_(mid)) < 0) {
                across = across.m_82490_(-1);
            }
            length = 300;
            var look = mid.m_82520_(0, 0.35, 0);
            // The close shot's preferred direction is the wide camera's offset from the target, so
            // both shots come from the same side.
            var wide = vantage(look, across, 4.2, 1.7);
            var close = vantage(look, wide.m_82546_(look), 2.8, 1.2);
            keys.add(cut.home(0));
            keys.add(new Cutscene.Key(80, wide, look, Math.min(fov, 62f)));
            keys.add(new Cutscene.Key(230, close, at.m_82520_(0, 0.3, 0), Math.min(fov, 50f)));
            keys.add(cut.home(length));
        } else if (id == ASCENT) {
            ascent(at, other);
            return;
        } else if (id == ELEGY) {
            // Same side choice as RAGNA, but measured from at instead of the midpoint.
            var across = new Vec3(-(at.f_82481_ - other.f_82481_), 0, at.f_82479_ - other.f_82479_);
            across = across.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : across.m_82541_();
            var eye = mc.f_91074_.m_20299_(1.0f);
            if (across.m_82526_(eye.m_82546_(at)) < 0) {
                across = across.m_82490_(-1);
            }
            length = ELEGY_TICKS;
            var pair = at.m_82549_(other).m_82490_(0.5).m_82520_(0, 0.9, 0);
            var him = other.m_82520_(0, 2.2, 0);
            var lying = at.m_82520_(0, 0.35, 0);
            // Preferred directions mix across with a little of the direction from other to at,
            // tilting the shots toward that end.
            var wide = vantage(pair, across.m_82549_(at.m_82546_(other).m_82541_().m_82490_(0.3)), 5.5, 1.6);
            var lift = vantage(him, across.m_82549_(at.m_82546_(other).m_82541_().m_82490_(0.4)), 6.5, 1.2);
            var close = vantage(lying, across, 3.8, 2.0);
            var closer = vantage(lying, close.m_82546_(lying), 3.2, 1.6);
            keys.add(cut.home(0));
            hold(keys, new Cutscene.Key(30, wide, pair, Math.min(fov, 70f)));
            keys.add(new Cutscene.Key(250, wide.m_82549_(wide.m_82546_(pair).m_82541_().m_82490_(-0.8)), pair.m_82520_(0, 0.4, 0), Math.min(fov, 66f)));
            keys.add(new Cutscene.Key(300, lift, him, Math.min(fov, 72f)));
            keys.add(new Cutscene.Key(375, close, lying, Math.min(fov, 66f)));
            keys.add(new Cutscene.Key(500, closer, lying, Math.min(fov, 58f)));
            keys.add(new Cutscene.Key(560, close.m_82549_(close.m_82546_(lying).m_82541_().m_82490_(1.5)).m_82520_(0, 0.4, 0), at.m_82520_(0, 3.5, 0), Math.min(fov, 70f)));
            keys.add(new Cutscene.Key(610, wide, him, Math.min(fov, 62f)));
            hold(keys, new Cutscene.Key(740, wide.m_82549_(wide.m_82546_(him).m_82541_().m_82490_(-0.6)), him, Math.min(fov, 60f)));
            keys.add(cut.home(length));
        } else if (id == SNAPPED) {
            // toward points horizontally from at to other, and side is it turned a quarter turn;
            // the shots are placed with these two axes.
            var toward = new Vec3(other.f_82479_ - at.f_82479_, 0, other.f_82481_ - at.f_82481_);
            toward = toward.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : toward.m_82541_();
            var side = new Vec3(-toward.f_82481_, 0, toward.f_82479_);
            length = SNAPPED_TICKS;
            var him = at.m_82520_(0, 1.7, 0);
            var arm = at.m_82520_(0, 1.1, 0).m_82549_(side.m_82490_(-0.3));
            var close = vantage(arm, toward.m_82549_(side.m_82490_(-0.8)), 3.4, 0.5);
            var closer = vantage(him, toward.m_82549_(side.m_82490_(-0.5)), 2.9, 0.4);
            // The shoulder spot is placed directly from other without a vantage search, so it is
            // not checked for blocks or line of sight.
            var shoulder = other.m_82549_(toward.m_82490_(3.6)).m_82549_(side.m_82490_(1.7)).m_82520_(0, 2.1, 0);
            var low = vantage(him, toward.m_82549_(side.m_82490_(0.9)), 6.5, -0.2);
            keys.add(cut.home(0));
            hold(keys, new Cutscene.Key(25, close, arm, Math.min(fov, 64f)));
            keys.add(new Cutscene.Key(105, closer, him, Math.min(fov, 60f)));
            keys.add(new Cutscene.Key(150, shoulder, him, Math.min(fov, 66f)));
            keys.add(new Cutscene.Key(225, shoulder.m_82546_(toward.m_82490_(0.8)), him, Math.min(fov, 60f)));
            keys.add(new Cutscene.Key(270, low, him.m_82520_(0, 0.6, 0), Math.min(fov, 72f)));
            keys.add(new Cutscene.Key(322, low, him.m_82520_(0, 1.5, 0), Math.min(fov, 74f)));
            // The last shots keep the low camera and raise the look target to 35 and then 70
            // above, tilting the view upward.
            keys.add(new Cutscene.Key(342, low, at.m_82520_(0, 35, 0), Math.min(fov, 80f)));
            hold(keys, new Cutscene.Key(357, low, at.m_82520_(0, 70, 0), Math.min(fov, 80f)));
            keys.add(cut.home(length));
        } else if (id == ODIN) {
            length = ODIN_TICKS;
            var eye = mc.f_91074_.m_20299_(1.0f);
            // toYou points horizontally from at toward the player's eye, with the +x fallback when
            // they overlap.
            var toYou = new Vec3(eye.f_82479_ - at.f_82479_, 0, eye.f_82481_ - at.f_82481_);
            toYou = toYou.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : toYou.m_82541_();
            var side = new Vec3(-toYou.f_82481_, 0, toYou.f_82479_);
            var toMagus = new Vec3(other.f_82479_ - at.f_82479_, 0, other.f_82481_ - at.f_82481_);
            // If other coincides with at horizontally, toMagus takes side instead.
            toMagus = toMagus.m_82556_() < 1.0e-4 ? side : toMagus.m_82541_();
            var head = at.m_82520_(0, 3.3, 0);
            var him = other.m_82520_(0, 1.7, 0);
            var look = eye.m_82546_(toYou.m_82490_(0.4)).m_82520_(0, 0.2, 0);
            var wide = vantage(at.m_82520_(0, 1.5, 0), toYou, 13.0, 1.2);
            var close = vantage(head, toYou.m_82549_(side.m_82490_(0.4)), 7.5, 1.6);
            var magus = vantage(him, new Vec3(at.f_82479_ - other.f_82479_, 0, at.f_82481_ - other.f_82481_).m_82541_().m_82549_(side.m_82490_(0.5)), 6.5, 0.6);
            var low = vantage(at.m_82520_(0, 3.0, 0), toMagus.m_82549_(side.m_82490_(0.5)), 6.5, -0.2);
            var shoulder = eye.m_82549_(toYou.m_82490_(1.6)).m_82549_(side.m_82490_(0.8)).m_82520_(0, 0.3, 0);
            // centre averages at, other and a point 1.6 below the eye.
            var centre = at.m_82549_(other).m_82549_(eye.m_82492_(0, 1.6, 0)).m_82490_(1.0 / 3.0);
            var three = vantage(centre.m_82520_(0, 1.5, 0), side, 16.0, 3.0);
            keys.add(cut.home(0));
            // The opening shots stay at the player's eye position while the look target drops from
            // 55 above at, through 62, down to 22, before the wide shot.
            hold(keys, new Cutscene.Key(18, look, at.m_82520_(0, 55, 0), Math.min(fov, 80f)));
            keys.add(new Cutscene.Key(70, look, at.m_82520_(0, 62, 0), Math.min(fov, 82f)));
            keys.add(new Cutscene.Key(92, look, at.m_82520_(0, 22, 0), Math.min(fov, 78f)));
            keys.add(new Cutscene.Key(128, wide, at.m_82520_(0, 2.2, 0), Math.min(fov, 72f)));
            keys.add(new Cutscene.Key(165, close, head, Math.min(fov, 60f)));
            keys.add(new Cutscene.Key(285, magus, him, Math.min(fov, 62f)));
            keys.add(new Cutscene.Key(385, low, head, Math.min(fov, 62f)));
            keys.add(new Cutscene.Key(495, shoulder, at.m_82520_(0, 3.0, 0), Math.min(fov, 64f)));
            keys.add(new Cutscene.Key(595, three, centre.m_82520_(0, 1.2, 0), Math.min(fov, 74f)));
            hold(keys, new Cutscene.Key(675, three, centre.m_82520_(0, 1.2, 0), Math.min(fov, 74f)));
            keys.add(cut.home(length));
        } else if (id == ODIN_WIN) {
            length = ODIN_WIN_TICKS;
            // away points horizontally from other toward at, and side is it turned a quarter turn.
            var away = new Vec3(at.f_82479_ - other.f_82479_, 0, at.f_82481_ - other.f_82481_);
            away = away.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : away.m_82541_();
            var side = new Vec3(-away.f_82481_, 0, away.f_82479_);
            var m = other.m_82549_(side.m_82490_(7.0)).m_82520_(0, 1.5, 0);
            // Uses the first EntityMagus in loaded entities that passes m_213877_ as false and is
            // within 40 blocks of other (squared under 1600); otherwise keeps a point 7 blocks to
            // the side.
            for (var e : LoadedEntities.of(mc.f_91073_)) {
                if (e instanceof EntityMagus && !e.m_213877_() && e.m_20275_(other.f_82479_, other.f_82480_, other.f_82481_) < 40.0 * 40.0) {
                    m = e.m_20182_();
                    break;
                }
            }
            var head = other.m_82520_(0, 3.2, 0);
            var up = at.m_82549_(away.m_82490_(1.6)).m_82549_(side.m_82490_(0.7)).m_82520_(0, 0.6, 0);
            var upCloser = at.m_82549_(away.m_82490_(1.2)).m_82549_(side.m_82490_(0.4)).m_82520_(0, 0.5, 0);
            var pair = other.m_82549_(m).m_82490_(0.5);
            // across is horizontal and perpendicular to the line from other to the magus, flipped
            // toward at.
            var across = new Vec3(-(m.f_82481_ - other.f_82481_), 0, m.f_82479_ - other.f_82479_);
            across = across.m_82556_() < 1.0e-4 ? side : across.m_82541_();
            if (across.m_82526_(at.m_82546_(pair)) < 0) {
                across = across.m_82490_(-1);
            }
            var wide = vantage(pair.m_82520_(0, 2.0, 0), across, 11.0, 2.0);
            var toOdin = new Vec3(other.f_82479_ - m.f_82479_, 0, other.f_82481_ - m.f_82481_);
            toOdin = toOdin.m_82556_() < 1.0e-4 ? side : toOdin.m_82541_();
            var pinned = vantage(m.m_82520_(0, 1.4, 0), toOdin.m_82549_(across.m_82490_(0.6)), 4.6, 0.3);
            var onOdin = vantage(head, toOdin.m_82490_(-1.0).m_82549_(across.m_82490_(0.4)), 6.0, 0.4);
            var unravel = vantage(m.m_82520_(0, 1.2, 0), toOdin.m_82549_(across.m_82490_(0.3)), 7.0, 1.0);
            var pull = vantage(other.m_82520_(0, 2.6, 0), away.m_82549_(side.m_82490_(0.6)), 6.5, 0.8);
            var gone = vantage(other.m_82520_(0, 1.0, 0), away, 13.0, 0.5);
            keys.add(cut.home(0));
            hold(keys, new Cutscene.Key(15, up, head, Math.min(fov, 70f)));
            keys.add(new Cutscene.Key(40, wide, pair.m_82520_(0, 1.5, 0), Math.min(fov, 72f)));
            keys.add(new Cutscene.Key(70, pinned, m.m_82520_(0, 1.3, 0), Math.min(fov, 60f)));
            keys.add(new Cutscene.Key(140, onOdin, head, Math.min(fov, 60f)));
            keys.add(new Cutscene.Key(262, unravel, m.m_82520_(0, 1.2, 0), Math.min(fov, 68f)));
            keys.add(new Cutscene.Key(300, pull, other.m_82520_(0, 2.6, 0), Math.min(fov, 64f)));
            keys.add(new Cutscene.Key(345, upCloser, head, Math.min(fov, 64f)));
            keys.add(new Cutscene.Key(500, gone, other.m_82520_(0, 8, 0), Math.min(fov, 76f)));
            keys.add(new Cutscene.Key(530, gone, other.m_82520_(0, 55, 0), Math.min(fov, 80f)));
            hold(keys, new Cutscene.Key(548, gone, other.m_82520_(0, 110, 0), Math.min(fov, 80f)));
            keys.add(cut.home(length));
        } else {
            // Ids without a branch, VAULT_BEAT among them, play nothing.
            return;
        }
        // The timeline plays over the given length; its callback sends act 1 with this scene id to
        // the server.
        var scene = id;
        cut.play(keys, new ArrayList<>(), 6, length, () -> EternityNetwork.sendToServer(new MsgStoryAct((byte) 1, scene, 0)));
    }

    // adds the key plus a copy one tick later so the camera rests on it
    private static void hold(List<Cutscene.Key> keys, Cutscene.Key key) {
        keys.add(key);
        keys.add(new Cutscene.Key(key.t + 1f, key.pos, key.look, key.fov));
    }

    /**
     * ASCENT has no keys here; the whole sequence is run by TitleCard with both points.
     */
    private void ascent(Vec3 kneel, Vec3 her) {
        TitleCard.INSTANCE.ascent(kneel, her);
    }
}
