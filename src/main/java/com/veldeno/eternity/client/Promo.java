/*
 * Drives an unattended capture run on the client: after a warm-up it stages a pad high above the
 * player, then steps through the scene list one client tick at a time. Each tick it sends the
 * scene's cues to the integrated server and pins the local player and a computed camera in place.
 * Scene cues and upkeep run on the server thread through server(), while onRenderTick and
 * onRenderStage decide on the render thread when to grab a frame. A grab pairs a render over black
 * with a second render over white, and a writer pool rebuilds alpha from the pair and saves a
 * numbered PNG. After the last scene, finish() tears the stage down, waits for the writers and
 * marks the output directory done.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.block.BlockRegenerationCradle;
import com.veldeno.eternity.block.EternityBlocks;
import com.veldeno.eternity.block.TileRegenerationCradle;
import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.entity.SynthDensity;
import com.veldeno.eternity.entity.SynthPlayer;
import com.veldeno.eternity.item.EternityItems;
import com.veldeno.eternity.item.ItemMindChip;
import com.veldeno.eternity.item.ItemNeuralTransfer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Scripted capture of promo footage. Plays a list of scenes with a locked
 * camera, runs each scene's server-side cues on their tick, and writes the
 * grabbed frames as PNGs from background writers.
 *
 * Each grabbed frame is rendered twice, once on black and once on white,
 * and alpha is recovered from the pair.
 *
 * Enable by launching the client with -Deternity.promo=<output directory>.
 */
public final class Promo {

    /**
     * Shared instance; pose() reads the current scene and tick through it.
     */
    public static final Promo INSTANCE = new Promo();

    /**
     * Output directory from the system property; active() and skin() test it, and when it is null
     * the capture never starts.
     */
    @javax.annotation.Nullable
    private static final String DIR = System.getProperty("eternity.promo");

    /**
     * Height of the staging pad.
     */
    private static final int Y = 300;
    /**
     * 20 fps.
     */
    private static final long FRAME_NANOS = 50_000_000L;
    /**
     * Window size requested in begin(); frames are read at the main render target's size, not from
     * these constants.
     */
    private static final int WIDTH = 1280;
    private static final int HEIGHT = 960;

    /**
     * Scenes in play order; the constructor may trim it to the names in eternity.promo.only.
     */
    private final List<Scene> scenes = new ArrayList<>();
    /**
     * Client ticks counted before the first scene; begin() runs once this reaches 100, about five
     * seconds at 20 ticks per second.
     */
    private int wait;
    /**
     * Current scene, -1 until begin() has run; pose() and onRenderTick do nothing while it is
     * negative.
     */
    private int index = -1;
    /**
     * Ticks into the current scene; cue keys, from, to, length and the temple window are all
     * measured against it.
     */
    private int tick;
    /**
     * Centre of the staging block, set once in begin(); every anchor, camera and cradle position
     * is an offset from it.
     */
    private Vec3 base;
    private boolean finished;
    /**
     * Camera eye computed by lock() each tick; null before the first scene and after finish(),
     * which switches off the fog and sky handlers.
     */
    @javax.annotation.Nullable
    private static Vec3 cameraAt;
    private static float cameraYaw;
    private static float cameraPitch;
    /**
     * System nano time at or after which the next frame may be grabbed; onRenderTick advances it
     * by the scene's frameNanos.
     */
    private long nextFrame;
    /**
     * Number for the next PNG name, restarted at zero when a scene reaches its from tick.
     */
    private int frame;
    /**
     * True from a START render tick that chose to grab until the matching END; onRenderStage reads
     * pixels only while it is set.
     */
    private boolean grabbing;
    /**
     * Set only around the second render in onRenderTick, so onRenderStage clears the sky to white
     * and pairs the pixels instead of storing them.
     */
    private boolean white;
    /**
     * Pixels of the black pass waiting for their white pass; cleared once the pair is handed to a
     * writer.
     */
    @javax.annotation.Nullable
    private byte[] onBlack;
    /**
     * Four threads encode and save PNGs so the render thread only reads pixels; finish() shuts the
     * pool down and waits for it.
     */
    private final java.util.concurrent.ExecutorService writers =
            java.util.concurrent.Executors.newFixedThreadPool(4);
    /**
     * Still-pose bodies by UUID, with x, y, z and yaw as four floats; filled by the still cues,
     * re-applied by hold() and emptied by reset(), all inside server() acts.
     */
    private final java.util.Map<java.util.UUID, float[]> held = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Each Scene takes its length and the bounds of its capture window, and cues chained with at()
     * run on the server at their tick.
     */
    private Promo() {
        // still poses
        scenes.add(still("vision", EntitySynthezoid.Variant.VISION, false));
        scenes.add(still("white_vision", EntitySynthezoid.Variant.WHITE_VISION, false));
        scenes.add(still("ultron", EntitySynthezoid.Variant.ULTRON, false));
        scenes.add(still("new_vision", EntitySynthezoid.Variant.VISION, true));

        // projection switched on, then off again
        var projection = new Scene("projection", 215, 75, 205);
        // Player scenes film the local player standing on base; with length 215 and window 75 to
        // 205, both toggles at 95 and 160 fall inside the captured span.
        projection.player = true;
        projection.camera(0, 25, 4.6, 1.25, 1.0f)
                .at(0, (p, s) -> enterSynth(p, EntitySynthezoid.Variant.VISION))
                .at(95, (p, s) -> SynthPlayer.toggleProjection(p))
                .at(160, (p, s) -> SynthPlayer.toggleProjection(p));
        scenes.add(projection);

        // brow beam fired and released
        var beam = new Scene("brow_beam", 160, 35, 150);
        beam.player = true;
        // Fire at 50 and release at 115 both lie inside the 35 to 150 window, so the shot holds
        // the beam starting and stopping.
        beam.camera(0, 35, 4.4, 1.5, 1.3)
                .at(0, (p, s) -> enterSynth(p, EntitySynthezoid.Variant.VISION))
                .at(50, (p, s) -> SynthPlayer.fire(p))
                .at(115, (p, s) -> SynthPlayer.release(p));
        scenes.add(beam);

        // the same beam with the mind stone worn on the head
        var mindBeam = new Scene("mind_stone_beam", 160, 35, 150);
        mindBeam.player = true;
        mindBeam.camera(0, 35, 4.4, 1.5, 1.3)
                .at(0, (p, s) -> enterSynth(p, EntitySynthezoid.Variant.VISION))
                .at(5, (p, s) -> p.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD,
                        new net.minecraft.world.item.ItemStack(net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(
                                new net.minecraft.resources.ResourceLocation("infinity", "mind_stone")))))
                .at(50, (p, s) -> SynthPlayer.fire(p))
                .at(115, (p, s) -> SynthPlayer.release(p));
        scenes.add(mindBeam);

        // phased density switched on, then off again
        var phase = new Scene("intangible", 170, 35, 160);
        phase.player = true;
        phase.camera(0, 25, 4.6, 1.25, 1.0f)
                .at(0, (p, s) -> enterSynth(p, EntitySynthezoid.Variant.VISION))
                .at(50, (p, s) -> SynthDensity.toggle(p, SynthDensity.Mode.PHASED))
                .at(120, (p, s) -> SynthDensity.toggle(p, SynthDensity.Mode.PHASED));
        scenes.add(phase);

        // dense mode switched on, then off again
        var dense = new Scene("dense", 170, 35, 160);
        dense.player = true;
        dense.camera(0, 25, 4.6, 1.25, 1.0f)
                .at(0, (p, s) -> enterSynth(p, EntitySynthezoid.Variant.VISION))
                .at(50, (p, s) -> SynthDensity.toggle(p, SynthDensity.Mode.DENSE))
                .at(120, (p, s) -> SynthDensity.toggle(p, SynthDensity.Mode.DENSE));
        scenes.add(dense);

        // the solar gem is put on the head mid-shot
        var gem = new Scene("solar_gem", 185, 35, 175);
        gem.player = true;
        gem.camera(0, 25, 4.6, 1.25, 1.0f)
                .at(0, (p, s) -> enterSynth(p, EntitySynthezoid.Variant.VISION))
                .at(55, (p, s) -> p.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD,
                        new net.minecraft.world.item.ItemStack(EternityItems.SOLAR_GEM.get())));
        scenes.add(gem);

        // brow beam while wearing the solar gem
        var solarBeam = new Scene("solar_beam", 230, 110, 220);
        // Capture starts at 110, long after the gem cue at 5, and the fire at 125 comes fifteen
        // ticks into the shot.
        solarBeam.player = true;
        solarBeam.camera(0, 35, 4.4, 1.5, 1.3)
                .at(0, (p, s) -> enterSynth(p, EntitySynthezoid.Variant.VISION))
                .at(5, (p, s) -> p.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD,
                        new net.minecraft.world.item.ItemStack(EternityItems.SOLAR_GEM.get())))
                .at(125, (p, s) -> SynthPlayer.fire(p))
                .at(190, (p, s) -> SynthPlayer.release(p));
        scenes.add(solarBeam);

        // a mind chip from the main hand is inserted into the worn transfer device
        var neural = new Scene("neural_transfer", 215, 25, 205);
        neural.player = true;
        // At tick 40, fifteen ticks into the 25 to 205 window, ItemNeuralTransfer.insert is called
        // on what the tick 0 cue set up.
        neural.camera(0, 38, 3.4, 1.6, 1.3)
                .at(0, (p, s) -> {
                    p.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD,
                            new ItemStack(EternityItems.NEURAL_TRANSFER.get()));
                    p.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND,
                            new ItemStack(net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(ItemMindChip.CIRCUIT)));
                })
                .at(40, (p, s) -> {
                    var device = p.m_6844_(net.minecraft.world.entity.EquipmentSlot.HEAD);
                    ItemNeuralTransfer.insert(device, p.m_21205_().m_41620_(1), s.m_46467_(), 110);
                });
        scenes.add(neural);

        // a regeneration cradle is placed, stocked and set to build
        var cradle = new Scene("cradle_build", 445, 10, 440);
        // Not a player scene, so the local player is parked behind the camera; focus shifts the
        // shot half a block toward negative z, and frames are 100 ms apart, giving 10 per second
        // and a delay.txt value of 10.
        cradle.focus = new Vec3(0, 0, -0.5);
        cradle.frameNanos = 100_000_000L;
        cradle.camera(0, 0, 1.6, 5.0, 0.5)
                .at(0, (p, s) -> {
                    // Shortens the build for the shot; reset() puts buildSeconds back to 90 before
                    // every scene and at the end.
                    EternityConfig.synthezoids.buildSeconds = 16;
                    var foot = BlockPos.m_274561_(base.f_82479_, Y, base.f_82481_);
                    var block = EternityBlocks.REGENERATION_CRADLE.get();
                    var state = block.m_49966_().m_61124_(BlockRegenerationCradle.f_54117_, net.minecraft.core.Direction.NORTH);
                    // Foot goes at the stage and head at the neighbouring position; reset()
                    // removes cradle blocks from exactly these two positions.
                    s.m_7731_(foot, state.m_61124_(BlockRegenerationCradle.PART, net.minecraft.world.level.block.state.properties.BedPart.FOOT), 3);
                    s.m_7731_(foot.m_122012_(), state.m_61124_(BlockRegenerationCradle.PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD), 3);
                })
                .at(30, (p, s) -> {
                    // Looked up at the foot position; if the block entity there is not a
                    // TileRegenerationCradle the cue does nothing.
                    var be = s.m_7702_(BlockPos.m_274561_(base.f_82479_, Y, base.f_82481_));
                    if (be instanceof TileRegenerationCradle tile) {
                        var inv = tile.getInventory();
                        // Slots 0, 2 and 3 receive a circuit chip and two stacks of 64.
                        inv.m_6836_(0, new ItemStack(net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(ItemMindChip.CIRCUIT)));
                        inv.m_6836_(2, new ItemStack(net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation("palladium", "vibranium_ingot")), 64));
                        inv.m_6836_(3, new ItemStack(net.minecraft.world.item.Items.f_42417_, 64));

                        // pick the variant, then start the build
                        tile.button(p, EntitySynthezoid.Variant.VISION.ordinal());
                        tile.button(p, TileRegenerationCradle.BUTTON_BUILD);
                    }
                });
        scenes.add(cradle);

        // the synth glasses are worn; pose() raises the arm to the temple
        var link = new Scene("link_glasses", 140, 30, 130);
        link.player = true;
        // The arm eases in over eight ticks from 50 and back out over eight ticks from 112, inside
        // this scene's 30 to 130 window.
        link.templeFrom = 50;
        link.templeTo = 112;
        link.camera(0, 30, 3.0, 1.65, 1.35)
                .at(0, (p, s) -> p.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD,
                        new net.minecraft.world.item.ItemStack(EternityItems.SYNTH_GLASSES.get())));
        scenes.add(link);

        // Limit the run to the named scenes.
        var only = System.getProperty("eternity.promo.only");
        // Names must match exactly with no trimming: "vision,ultron" keeps two scenes, while
        // "vision, ultron" keeps only vision.
        if (only != null && !only.isBlank()) {
            var keep = java.util.List.of(only.split(","));
            scenes.removeIf(s -> !keep.contains(s.name));
        }
    }

    /**
     * Builds a still scene: the local player is parked behind the camera, frames are taken in the
     * 145 to 165 window of a 170-tick scene, and a tick 0 cue spawns a synthezoid built from a
     * circuit chip plus either a solar gem stack or the empty stack.
     */
    private Scene still(String name, EntitySynthezoid.Variant variant, boolean gem) {
        var scene = new Scene(name, 170, 145, 165);
        scene.camera(0, 18, 3.5, 1.1, 1.0f)
                .at(0, (p, s) -> {
                    var chip = new net.minecraft.world.item.ItemStack(
                            net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(ItemMindChip.CIRCUIT));
                    var body = EntitySynthezoid.build(s, variant, chip,
                            gem ? new net.minecraft.world.item.ItemStack(EternityItems.SOLAR_GEM.get())
                                    : net.minecraft.world.item.ItemStack.f_41583_);
                    // The body takes base's x, y and z and the scene's faces as yaw, the same four
                    // values stored in held below.
                    body.m_7678_(base.f_82479_, base.f_82480_, base.f_82481_, scene.faces, 0.0f);
                    // no AI and no gravity; hold() keeps it on its spot
                    body.m_21557_(true);
                    body.m_20242_(true);
                    s.m_7967_(body);
                    // Recording the spot lets hold() undo any drift each tick, and lets reset()
                    // find and remove this body by UUID before the next scene.
                    held.put(body.m_20148_(), new float[]{(float) base.f_82479_, (float) base.f_82480_, (float) base.f_82481_, scene.faces});
                });
        return scene;
    }

    /**
     * True whenever eternity.promo was given at launch; fixed for the life of the process because
     * DIR is read once.
     */
    public static boolean active() {
        return DIR != null;
    }

    @javax.annotation.Nullable
    private static net.minecraft.resources.ResourceLocation skin;
    private static boolean skinLoaded;

    /**
     * Optional texture loaded once from the file named by
     * -Deternity.promo.skin.
     */
    @javax.annotation.Nullable
    public static net.minecraft.resources.ResourceLocation skin() {
        // skinLoaded is set before the attempt, so a missing or unreadable file is tried only once
        // and skin stays null after that.
        if (!active()) return null;
        if (!skinLoaded) {
            skinLoaded = true;
            var path = System.getProperty("eternity.promo.skin");
            if (path != null && !path.isBlank()) {
                try (var in = new java.io.FileInputStream(path)) {
                    var image = com.mojang.blaze3d.platform.NativeImage.m_85058_(in);
                    skin = new net.minecraft.resources.ResourceLocation("eternity", "promo_skin");
                    net.minecraft.client.Minecraft.m_91087_().m_91097_().m_118495_(skin,
                            new net.minecraft.client.renderer.texture.DynamicTexture(image));
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return skin;
    }

    /**
     * Raises the local player's right arm to the temple during the scene's
     * temple window, easing in and out.
     */
    public static void pose(net.minecraft.client.model.PlayerModel<?> model,
                            net.minecraft.world.entity.LivingEntity entity, float ageInTicks) {
        // Leaves the model untouched unless a scene is running and the entity is the local player.
        if (!active() || INSTANCE.index < 0 || INSTANCE.finished) return;
        if (entity != net.minecraft.client.Minecraft.m_91087_().f_91074_) return;
        var scene = INSTANCE.scenes.get(INSTANCE.index);
        if (scene.templeFrom < 0) return;

        // Adds a value from the client to the scene tick before timing the ease.
        var tick = INSTANCE.tick + net.minecraft.client.Minecraft.m_91087_().m_91296_();
        // Rises over eight ticks after templeFrom and falls over eight after templeTo; with 50 and
        // 112, tick 54 gives smooth(0.5) = 0.5 times 1, tick 80 gives 1, and tick 116 gives 1
        // minus smooth(0.5), again 0.5.
        var in = smooth((tick - scene.templeFrom) / 8f) * (1f - smooth((tick - scene.templeTo) / 8f));
        // Outside the window the product is zero and the model keeps what its normal animation
        // set.
        if (in <= 0f) return;
        // Blends three rotations of one part toward -2.6, 0 and 0.08 by in, then copies that
        // part's pose onto a second part.
        model.f_102811_.f_104203_ = net.minecraft.util.Mth.m_14179_(in, model.f_102811_.f_104203_, -2.6f);
        model.f_102811_.f_104204_ = net.minecraft.util.Mth.m_14179_(in, model.f_102811_.f_104204_, 0f);
        model.f_102811_.f_104205_ = net.minecraft.util.Mth.m_14179_(in, model.f_102811_.f_104205_, 0.08f);
        model.f_103375_.m_104315_(model.f_102811_);
    }

    /**
     * Smoothstep on x clamped to 0..1, 3x² − 2x³: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero
     * slope at both ends.
     */
    private static float smooth(float x) {
        x = net.minecraft.util.Mth.m_14036_(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /**
     * Static getters for the values lock() computes; camera() returns null before the first scene
     * and after finish().
     */
    @javax.annotation.Nullable
    public static Vec3 camera() {
        return cameraAt;
    }

    public static float cameraYaw() {
        return cameraYaw;
    }

    public static float cameraPitch() {
        return cameraPitch;
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public void onClientTick(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
        var mc = net.minecraft.client.Minecraft.m_91087_();
        // Works only at the END phase and stops for good once finish() has set finished.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || finished) return;
        // Needs a player, a client level and an integrated server, since server() reaches the
        // server through the client.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.m_91092_() == null) return;

        if (index < 0) {
            // Ticks skipped by the guards above do not count toward the 100.
            if (++wait < 100) return;
            begin(mc);
            index = 0;
            tick = 0;
        }
        var scene = scenes.get(index);

        // Reset is queued before the tick 0 cues, so a cue's body or blocks land on a stage
        // already cleared of the previous scene's leftovers.
        if (tick == 0) {
            server((p, s) -> reset(p, s, scene));
        }
        // Cues are looked up by exact tick; a key never reached, such as one above length, never
        // runs.
        var acts = scene.cues.get(tick);
        if (acts != null) {
            for (var act : acts) server(act);
        }
        // keep held bodies pinned every tick
        server((p, s) -> hold(s));
        // Runs every client tick, so player and camera are re-pinned even when cues move them.
        lock(mc, scene);

        // At the window's first tick the frame counter and timer restart and the scene folder is
        // created; delay.txt holds the frame spacing in hundredths of a second, 50 000 000 ns / 10
        // 000 000 = 5 by default.
        if (tick == scene.from) {
            frame = 0;
            nextFrame = net.minecraft.Util.m_137569_();
            new File(DIR, scene.name).mkdirs();
            try {
                java.nio.file.Files.writeString(
                        new File(new File(DIR, scene.name), "delay.txt").toPath(),
                        Long.toString(scene.frameNanos / 10_000_000L));
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        // A scene lasts length + 1 ticks, 0 through length; after the last one finish() runs and
        // index stays past the end, guarded by finished.
        if (++tick > scene.length) {
            tick = 0;
            if (++index >= scenes.size()) finish(mc);
        }
    }

    /**
     * Runs once on the client thread when the warm-up ends: adjusts client options and the window,
     * fixes base, then queues the server-side staging.
     */
    private void begin(net.minecraft.client.Minecraft mc) {
        mc.f_91066_.f_92062_ = true;
        mc.f_91066_.f_92126_ = false;
        mc.f_91066_.m_92157_(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
        mc.f_91066_.m_231837_().m_231514_(40);
        mc.f_91066_.m_231925_().m_231514_(0.0);
        mc.f_91066_.m_231830_().m_231514_(false);
        mc.f_91066_.m_232050_().m_231514_(net.minecraft.client.CloudStatus.OFF);
        mc.f_91066_.m_231818_().m_231514_(false);

        // framebuffer follows the window
        org.lwjgl.glfw.GLFW.glfwSetWindowSize(mc.m_91268_().m_85439_(), WIDTH, HEIGHT);

        // clear rain and thunder on the client
        mc.f_91073_.m_46734_(0.0f);
        mc.f_91073_.m_46707_(0.0f);

        // Player position floored and offset by 0.5 to the middle of its block, with the height
        // replaced by Y wherever the player stands.
        base = new Vec3(Math.floor(mc.f_91074_.m_20185_()) + 0.5, Y, Math.floor(mc.f_91074_.m_20189_()) + 0.5);
        // On the server: creative mode, three game rules set to false, further level settings, and
        // the pad.
        server((p, s) -> {
            p.m_143403_(net.minecraft.world.level.GameType.CREATIVE);
            s.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46140_)
                    .m_46246_(false, s.m_7654_());
            s.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46150_)
                    .m_46246_(false, s.m_7654_());
            s.m_46469_().m_46170_(net.minecraft.world.level.GameRules.f_46134_)
                    .m_46246_(false, s.m_7654_());
            s.m_8615_(6000L);
            s.m_8606_(6000, 0, false, false);
            s.m_46734_(0.0f);
            s.m_46707_(0.0f);
            // A 5 by 5 square, x and z from -2 to 2 around base, one block below Y.
            var under = BlockPos.m_274561_(base.f_82479_, Y - 1, base.f_82481_);
            for (int x = -2; x <= 2; x++)
                for (int z = -2; z <= 2; z++)
                    s.m_46597_(under.m_7918_(x, 0, z), net.minecraft.world.level.block.Blocks.f_50375_.m_49966_());
        });
    }

    /**
     * Marks the run finished first so the tick and render handlers stop at once, clears cameraAt,
     * and queues a final reset with no next scene so the player is not moved.
     */
    private void finish(net.minecraft.client.Minecraft mc) {
        finished = true;
        cameraAt = null;
        server((p, s) -> reset(p, s, null));
        writers.shutdown();
        try {
            // Blocks the client thread for up to five minutes while queued PNGs finish, then
            // writes done.txt; any exception along the way is printed.
            writers.awaitTermination(5, java.util.concurrent.TimeUnit.MINUTES);
            java.nio.file.Files.writeString(new File(DIR, "done.txt").toPath(), "ok");
        } catch (Exception e) {
            e.printStackTrace();
        }
        mc.m_91395_();
    }

    /**
     * A server-thread action given the server copy of the local player and that player's level.
     */
    private interface Act {
        void run(net.minecraft.server.level.ServerPlayer player, net.minecraft.server.level.ServerLevel level);
    }

    /**
     * Hands act to the server; the player is looked up by UUID when it runs, and if that player is
     * gone the act is dropped without error.
     */
    private void server(Act act) {
        // run on the server thread against the server-side copy of the local player
        var server = net.minecraft.client.Minecraft.m_91087_().m_91092_();
        var id = net.minecraft.client.Minecraft.m_91087_().f_91074_.m_20148_();
        server.execute(() -> {
            var player = server.m_6846_().m_11259_(id);
            if (player != null) act.run(player, player.m_284548_());
        });
    }

    /**
     * Player scenes put the local player on base; others put it on the camera's line six blocks
     * beyond the eye, behind the camera and out of shot.
     */
    private Vec3 anchor(Scene scene) {
        if (scene.player) return base;
        return base.m_82549_(scene.focus)
                .m_82549_(look(scene.faces + scene.view).m_82490_(scene.dist + 6));
    }

    /**
     * Horizontal unit vector for a yaw in degrees: 0 gives (0, 0, 1), 90 gives (-1, 0, 0), 180
     * gives (0, 0, -1).
     */
    private static Vec3 look(float yaw) {
        double rad = Math.toRadians(yaw);
        return new Vec3(-Math.sin(rad), 0, Math.cos(rad));
    }

    /**
     * Pins the local player at the scene's anchor with motion zeroed and all
     * rotations fixed, and computes the camera position and angles from the
     * scene's camera settings.
     */
    private void lock(net.minecraft.client.Minecraft mc, Scene scene) {
        // The anchor is written to the position and to two more coordinate fields, so every copy
        // holds the same point.
        var anchor = anchor(scene);
        mc.f_91074_.m_6034_(anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        mc.f_91074_.f_19854_ = mc.f_91074_.f_19790_ = anchor.f_82479_;
        mc.f_91074_.f_19855_ = mc.f_91074_.f_19791_ = anchor.f_82480_;
        mc.f_91074_.f_19856_ = mc.f_91074_.f_19792_ = anchor.f_82481_;
        mc.f_91074_.m_20256_(Vec3.f_82478_);
        mc.f_91074_.m_20242_(true);
        mc.f_91074_.m_150110_().f_35935_ = false;
        // player scenes face the set direction; others face back toward the camera
        float actorYaw = scene.player ? scene.faces : scene.faces + scene.view + 180.0f;
        mc.f_91074_.m_146922_(actorYaw);
        mc.f_91074_.f_19859_ = actorYaw;
        mc.f_91074_.m_146926_(scene.pitch);
        mc.f_91074_.f_19860_ = scene.pitch;
        mc.f_91074_.f_20884_ = mc.f_91074_.f_20883_ = actorYaw;
        mc.f_91074_.f_20886_ = mc.f_91074_.f_20885_ = actorYaw;

        // For the projection scene (faces 0, view 25, dist 4.6, camY 1.25, lookY 1.0) the eye sits
        // at base + (-1.944, 1.25, 4.169) and the subject at base + (0, 1.0, 0).
        var eye = base.m_82549_(scene.focus)
                .m_82549_(look(scene.faces + scene.view).m_82490_(scene.dist))
                .m_82520_(0, scene.camY, 0);
        var subject = base.m_82549_(scene.focus).m_82520_(0, scene.lookY, 0);
        var d = subject.m_82546_(eye);
        // Yaw and pitch point from eye to subject: with d = (1.944, -0.25, -4.169), yaw is
        // atan2(-1.944, -4.169) ≈ -155°, the same heading as faces + view + 180, and pitch is
        // about +3.1°, a slight downward tilt.
        cameraYaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        cameraPitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        cameraAt = eye;
    }

    /**
     * Clean-up before each scene (next is that scene) and at the end (next is null): held and
     * nearby synthezoids are removed, cradle blocks cleared, hands, head and curio head slots
     * emptied, and a stored body cleared from the player's soul data.
     */
    private void reset(net.minecraft.server.level.ServerPlayer player, net.minecraft.server.level.ServerLevel level, @javax.annotation.Nullable Scene next) {
        for (var id : held.keySet()) {
            var e = level.m_8791_(id);
            if (e != null) e.m_146870_();
        }
        held.clear();
        // Restores the build time the cradle scene shortened.
        EternityConfig.synthezoids.buildSeconds = 90;
        var stage = BlockPos.m_274561_(base.f_82479_, Y, base.f_82481_);
        // Only positions still holding the cradle block are touched, so an empty stage is left as
        // is.
        for (var at : new BlockPos[]{stage, stage.m_122012_()}) {
            if (level.m_8055_(at).m_60713_(EternityBlocks.REGENERATION_CRADLE.get())) {
                level.m_46747_(at);
                level.m_7731_(at, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 18);
            }
        }
        // Synthezoids in a box grown by 40 from the stage block are removed, including bodies that
        // were never recorded in held.
        for (var synth : level.m_45976_(EntitySynthezoid.class, new net.minecraft.world.phys.AABB(stage).m_82400_(40)))
            synth.m_146870_();

        // clear what the scenes left behind
        SynthPlayer.release(player);
        player.m_8061_(net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.item.ItemStack.f_41583_);
        player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.f_41583_);
        player.m_21008_(net.minecraft.world.InteractionHand.OFF_HAND, net.minecraft.world.item.ItemStack.f_41583_);
        // With no curios inventory the callback is skipped, and a missing "head" group is skipped
        // too.
        top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player).ifPresent(curios -> {
            var head = curios.getCurios().get("head");
            if (head != null) {
                for (int i = 0; i < head.getStacks().getSlots(); i++)
                    head.getStacks().setStackInSlot(i, net.minecraft.world.item.ItemStack.f_41583_);
                for (int i = 0; i < head.getCosmeticStacks().getSlots(); i++)
                    head.getCosmeticStacks().setStackInSlot(i, net.minecraft.world.item.ItemStack.f_41583_);
            }
        });

        // back to the human shell
        var data = com.veldeno.eternity.soul.SoulData.get();
        var soul = data.peek(player.m_20148_());
        // Only a player whose soul records a body goes through this restore.
        if (soul != null && soul.body != null) {
            SynthDensity.reset(player);
            soul.body = null;
            soul.look = new net.minecraft.nbt.CompoundTag();
            data.m_77762_();
            com.veldeno.eternity.soul.Bodies.refresh(player, soul);
            com.veldeno.eternity.soul.Souls.sync(player, (byte) 0);
            SynthPlayer.sync(player, false);
        }
        player.m_21219_();
        player.m_20242_(true);

        // Moves the player to the next scene's anchor and facing, the same values lock() will then
        // hold it to.
        if (next != null) {
            var at = anchor(next);
            player.m_8999_(level, at.f_82479_, at.f_82480_, at.f_82481_,
                    next.player ? next.faces : next.faces + next.view + 180.0f, 0f);
        }
    }

    /**
     * A throwaway entity of the variant supplies look and stats, which are stored in the player's
     * soul data, applied through Bodies.refresh and synced.
     */
    private static void enterSynth(net.minecraft.server.level.ServerPlayer player, EntitySynthezoid.Variant variant) {
        var body = new EntitySynthezoid(player.m_9236_());
        body.setVariant(variant);
        var data = com.veldeno.eternity.soul.SoulData.get();
        var soul = data.of(player.m_20148_());
        soul.ghost = false;
        soul.body = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(
                com.veldeno.eternity.entity.EternityEntities.SYNTHEZOID.get());
        soul.look = com.veldeno.eternity.soul.Bodies.captureLook(body);
        soul.stats = com.veldeno.eternity.soul.Bodies.captureStats(body);
        data.m_77762_();
        com.veldeno.eternity.soul.Bodies.refresh(player, soul);
        player.m_21153_(player.m_21233_());
        com.veldeno.eternity.soul.Souls.sync(player, (byte) 0);
        SynthPlayer.sync(player, false);
    }

    /**
     * Puts every held synthezoid back on its set spot and rotation with
     * motion zeroed. Runs on the server every tick.
     */
    private void hold(net.minecraft.server.level.ServerLevel level) {
        // Entities that no longer exist or are not synthezoids are skipped but stay in held until
        // reset().
        held.forEach((id, at) -> {
            var e = level.m_8791_(id);
            if (e instanceof EntitySynthezoid synth) {
                synth.m_7678_(at[0], at[1], at[2], at[3], 0f);
                synth.m_20256_(Vec3.f_82478_);
                synth.f_20883_ = synth.f_20885_ = at[3];
            }
        });
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public void onRenderFog(net.minecraftforge.client.event.ViewportEvent.RenderFog event) {
        // Fog planes are pushed out to 4000 and 5000 only while a camera is set.
        if (cameraAt == null) return;
        event.setNearPlaneDistance(4000.0f);
        event.setFarPlaneDistance(5000.0f);
        event.setCanceled(true);
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public void onRenderTick(net.minecraftforge.event.TickEvent.RenderTickEvent event) {
        var mc = net.minecraft.client.Minecraft.m_91087_();
        if (cameraAt == null || index < 0 || finished) return;
        var scene = scenes.get(index);
        // Frames are grabbed while tick is in (from, to]; tick is advanced at the end of each
        // client tick, so renders after the from tick see from + 1.
        boolean rolling = tick > scene.from && tick <= scene.to;

        if (event.phase == net.minecraftforge.event.TickEvent.Phase.START) {
            long now = net.minecraft.Util.m_137569_();
            // START decides whether this render is a grab; the normal render that follows is the
            // black pass.
            grabbing = rolling && now >= nextFrame;
            if (grabbing) {
                // Advances one frame period but never lags more than one period behind now:
                // nextFrame 1000 ms, now 1300 ms and 50 ms frames give 1250 ms rather than 1050
                // ms, so a stall drops frames instead of being caught up by back-to-back grabs.
                nextFrame = Math.max(nextFrame + scene.frameNanos, now - scene.frameNanos);
            }
            return;
        }

        // END: render the frame again, this time on white
        if (!grabbing || onBlack == null) {
            return;
        }
        // white is true only for this nested render, so its sky clears to white and its pixel read
        // becomes the second half of the pair.
        white = true;
        mc.m_91385_().m_83947_(true);
        mc.f_91063_.m_109089_(event.renderTickTime, net.minecraft.Util.m_137569_(), new com.mojang.blaze3d.vertex.PoseStack());
        white = false;
        grabbing = false;
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public void onRenderStage(net.minecraftforge.client.event.RenderLevelStageEvent event) {
        if (cameraAt == null) return;
        // Clearing the colour buffer after the sky leaves only level geometry over a flat colour,
        // which is what lets write() compare the two passes.
        if (event.getStage() == net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_SKY) {
            // Replace the sky with flat black or white.
            float shade = white ? 1.0f : 0.0f;
            com.mojang.blaze3d.systems.RenderSystem.clearColor(shade, shade, shade, 1.0f);
            com.mojang.blaze3d.systems.RenderSystem.clear(org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT, net.minecraft.client.Minecraft.f_91002_);
            return;
        }
        if (event.getStage() != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
        if (!grabbing) return;
        // The black pass stores its pixels and waits for the white pass in the same render tick.
        byte[] pixels = read();
        if (!white) {
            onBlack = pixels; // first render of the pair, on black
            return;
        }
        // A white pass without a stored black one is dropped, and the frame number does not
        // advance.
        if (onBlack == null) return;
        var scene = scenes.get(index);
        // Names run per scene folder, f0000.png, f0001.png and so on.
        var out = new File(new File(DIR, scene.name), String.format("f%04d.png", frame++));
        byte[] black = onBlack;
        // Taken from the same target read() used, so they match the size of both byte arrays.
        int w = net.minecraft.client.Minecraft.m_91087_().m_91385_().f_83915_;
        int h = net.minecraft.client.Minecraft.m_91087_().m_91385_().f_83916_;
        // Cleared before submitting, so the next grab starts a fresh pair.
        onBlack = null;
        writers.submit(() -> write(black, pixels, w, h, out));
    }

    /**
     * Returns the main target's pixels as tightly packed RGBA bytes, w * h * 4 long, bottom row
     * first.
     */
    private static byte[] read() {
        var target = net.minecraft.client.Minecraft.m_91087_().m_91385_();
        int w = target.f_83915_;
        int h = target.f_83916_;
        // GL rows start at the bottom; write() flips them
        int bound = org.lwjgl.opengl.GL11.glGetInteger(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING);
        // The previous read binding is saved before this bind and restored after the read.
        com.mojang.blaze3d.platform.GlStateManager._glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
        // Native buffer, freed below once its bytes are copied to the heap; at 1280 by 960 that is
        // 4 915 200 bytes.
        var buffer = org.lwjgl.system.MemoryUtil.memAlloc(w * h * 4);
        // Alignment 1 keeps each row exactly w * 4 bytes, matching the indexing in write().
        org.lwjgl.opengl.GL11.glPixelStorei(org.lwjgl.opengl.GL11.GL_PACK_ALIGNMENT, 1);
        org.lwjgl.opengl.GL11.glReadPixels(0, 0, w, h, org.lwjgl.opengl.GL11.GL_RGBA, org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, buffer);
        com.mojang.blaze3d.platform.GlStateManager._glBindFramebuffer(org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER, bound);
        byte[] pixels = new byte[w * h * 4];
        buffer.get(pixels);
        org.lwjgl.system.MemoryUtil.memFree(buffer);
        return pixels;
    }

    /**
     * Runs on a writer thread; any failure is printed and that frame is skipped.
     */
    private static void write(byte[] black, byte[] white, int w, int h, File out) {
        try {
            var image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < h; y++) {
                // flip rows and recover alpha: the more a pixel changes between
                // the black and the white pass, the more transparent it is
                int row = (h - 1 - y) * w * 4;
                for (int x = 0; x < w; x++) {
                    // Output row 0 is taken from GL row h - 1.
                    int i = row + x * 4;
                    int dr = black[i] & 0xFF, dg = black[i + 1] & 0xFF, db = black[i + 2] & 0xFF;
                    int wr = white[i] & 0xFF, wg = white[i + 1] & 0xFF, wb = white[i + 2] & 0xFF;
                    // Opaque pixels match in both passes, a = 1; a fully see-through pixel goes
                    // from 0 on black to 255 on white in every channel, a = 1 - 765/765 = 0.
                    float a = 1.0f - (wr - dr + wg - dg + wb - db) / 765f;
                    // The brightest black-pass channel over 255 is a lower bound on alpha, which
                    // keeps dr / a from passing 255 where the difference alone gives too little.
                    float premul = Math.max(dr, Math.max(dg, db)) / 255f;
                    a = Math.min(1f, Math.max(0f, Math.max(a, premul)));
                    // Pixels below one step of alpha are left at the image's initial zero, fully
                    // transparent.
                    if (a < 1f / 255f) continue;
                    // Example: black (60, 0, 0) and white (187, 127, 127) differ by 381, so a =
                    // 384/765 ≈ 0.502, red = 60 / 0.502 ≈ 120 and the alpha byte is 128.
                    int r = Math.min(255, Math.round(dr / a));
                    int g = Math.min(255, Math.round(dg / a));
                    int b = Math.min(255, Math.round(db / a));
                    image.setRGB(x, y, (Math.round(a * 255) << 24) | (r << 16) | (g << 8) | b);
                }
            }
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-scene settings plus its cue table; set up in the constructor and only read afterwards.
     */
    private static final class Scene {
        final String name;
        final int length;
        /**
         * from and to bound the capture window (from, to]; length is the scene's last tick.
         */
        final int from;
        final int to;
        /**
         * Actor yaw in degrees; view is the camera's yaw offset from it around the subject.
         */
        float faces = 0f;
        float view = 20f;
        float pitch = 0f;
        /**
         * Horizontal distance from base + focus to the camera; camY and lookY are the eye and
         * target heights above base.
         */
        double dist = 4.8;
        double camY = 1.25;
        double lookY = 1.05;
        /**
         * When false the local player is parked behind the camera and turned toward the stage.
         */
        boolean player;
        Vec3 focus = Vec3.f_82478_;
        long frameNanos = FRAME_NANOS;
        /**
         * -1 leaves pose() off for this scene; otherwise templeFrom and templeTo are where the arm
         * starts rising and starts lowering.
         */
        int templeFrom = -1;
        int templeTo;
        /**
         * Cue lists keyed by tick; acts sharing a tick run in the order they were added.
         */
        final Map<Integer, List<Act>> cues = new TreeMap<>();

        Scene(String name, int length, int from, int to) {
            this.name = name;
            this.length = length;
            this.from = from;
            this.to = to;
        }

        Scene at(int tick, Act act) {
            cues.computeIfAbsent(tick, k -> new ArrayList<>()).add(act);
            return this;
        }

        /**
         * Returns this so at() cues can be chained straight after it.
         */
        Scene camera(float faces, float view, double dist, double camY, double lookY) {
            this.faces = faces;
            this.view = view;
            this.dist = dist;
            this.camY = camY;
            this.lookY = lookY;
            return this;
        }
    }
}
