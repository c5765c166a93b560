/*
 * Declares the mod's sound events through one Forge deferred register. Each constant's initializer
 * calls create when the class loads, which queues a supplier under the given name. register
 * attaches that queue to the mod bus, and Forge builds and registers the SoundEvents when its
 * registry event fires. Until then each RegistryObject is empty, so get() on it is only usable
 * after registration.
 */
package com.veldeno.eternity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class EternitySounds {

    /**
     * Must stay above every constant: Java runs static initializers in source order and create
     * uses SOUNDS, so a constant declared earlier would find it null and class loading would fail.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, Eternity.MODID);

    // Ambience, distant sounds, omens, rifts, encounters, finale
    public static final RegistryObject<SoundEvent> AMBIENT_DRONE = create("ambient.drone");
    /**
     * Each name becomes the registry id under the mod id, so create("ambient.wind") yields
     * eternity:ambient.wind; names must be valid lowercase ResourceLocation paths, and a name used
     * twice makes the register throw.
     */
    public static final RegistryObject<SoundEvent> AMBIENT_WIND = create("ambient.wind");
    public static final RegistryObject<SoundEvent> AMBIENT_ABYSS = create("ambient.abyss");
    public static final RegistryObject<SoundEvent> AMBIENT_ENCOUNTER = create("ambient.encounter");
    public static final RegistryObject<SoundEvent> AMBIENT_RUMBLE = create("ambient.rumble");
    public static final RegistryObject<SoundEvent> FAR_CHAINS = create("far.chains");
    public static final RegistryObject<SoundEvent> FAR_GROAN = create("far.groan");
    public static final RegistryObject<SoundEvent> FAR_HORN = create("far.horn");
    public static final RegistryObject<SoundEvent> FAR_REVERSE = create("far.reverse");
    public static final RegistryObject<SoundEvent> FAR_NOISE = create("far.noise");
    public static final RegistryObject<SoundEvent> FAR_RIFT = create("far.rift");
    public static final RegistryObject<SoundEvent> OMEN_SHIMMER = create("omen.shimmer");
    public static final RegistryObject<SoundEvent> OMEN_STARE = create("omen.stare");
    public static final RegistryObject<SoundEvent> RIFT_OPEN = create("rift.open");
    public static final RegistryObject<SoundEvent> RIFT_LOOP = create("rift.loop");
    public static final RegistryObject<SoundEvent> RIFT_CLOSE = create("rift.close");
    public static final RegistryObject<SoundEvent> RIFT_IMPACT = create("rift.impact");
    public static final RegistryObject<SoundEvent> ENTITY_VOICE = create("entity.voice");
    public static final RegistryObject<SoundEvent> ENTITY_GLITCH = create("entity.glitch");
    public static final RegistryObject<SoundEvent> FINALE_DRUMS = create("finale.drums");
    public static final RegistryObject<SoundEvent> FINALE_AFTERMATH = create("finale.aftermath");

    // Comets, tesseract
    public static final RegistryObject<SoundEvent> COMET_FLYBY = create("comet.flyby");
    public static final RegistryObject<SoundEvent> COMET_IMPACT = create("comet.impact");
    public static final RegistryObject<SoundEvent> COMET_BLAST = create("comet.blast");
    public static final RegistryObject<SoundEvent> TESSERACT_HUM = create("tesseract.hum");

    // Synthezoid weapons
    public static final RegistryObject<SoundEvent> SYNTH_LASER = create("synthezoid.laser");
    /**
     * Field names and ids differ here: SYNTH_LASER_LONG is registered as
     * eternity:synthezoid.laser_long, so anything that refers to a sound by string must use the
     * id, not the constant name.
     */
    public static final RegistryObject<SoundEvent> SYNTH_LASER_LONG = create("synthezoid.laser_long");
    public static final RegistryObject<SoundEvent> SYNTH_BEAM_START = create("synthezoid.beam_start");
    public static final RegistryObject<SoundEvent> SYNTH_BEAM_LOOP = create("synthezoid.beam_loop");
    public static final RegistryObject<SoundEvent> SYNTH_BEAM_END = create("synthezoid.beam_end");
    public static final RegistryObject<SoundEvent> SYNTH_BEAM_MIND_START = create("synthezoid.beam_mind_start");
    public static final RegistryObject<SoundEvent> SYNTH_BEAM_MIND_LOOP = create("synthezoid.beam_mind_loop");
    public static final RegistryObject<SoundEvent> SYNTH_BEAM_MIND_END = create("synthezoid.beam_mind_end");

    /**
     * Music entries are ordinary SoundEvents here; whether a sound streams or loops is set by the
     * client's sound definitions for these ids, not by this class.
     */
    public static final RegistryObject<SoundEvent> MUSIC_NEXUS = create("music.nexus");
    public static final RegistryObject<SoundEvent> NEXUS_ABYSS = create("nexus.abyss");
    public static final RegistryObject<SoundEvent> MUSIC_ETERNITY = create("music.eternity");
    public static final RegistryObject<SoundEvent> MUSIC_ETERNITY_WOUNDED = create("music.eternity_wounded");
    public static final RegistryObject<SoundEvent> MUSIC_TRIBUNAL_TRIAL = create("music.tribunal_trial");
    public static final RegistryObject<SoundEvent> MUSIC_TRIBUNAL = create("music.tribunal");
    public static final RegistryObject<SoundEvent> MUSIC_TRIBUNAL_ASCENDED = create("music.tribunal_ascended");
    public static final RegistryObject<SoundEvent> MUSIC_MASTERS = create("music.masters");
    public static final RegistryObject<SoundEvent> MUSIC_CHAMPION = create("music.champion");
    public static final RegistryObject<SoundEvent> MUSIC_DESTROYER = create("music.destroyer");
    public static final RegistryObject<SoundEvent> MUSIC_VOID = create("music.void");
    public static final RegistryObject<SoundEvent> MUSIC_GRANDMASTER = create("music.grandmaster");
    public static final RegistryObject<SoundEvent> MUSIC_GRANDMASTER_GAME = create("music.grandmaster_game");
    public static final RegistryObject<SoundEvent> MUSIC_GRANDMASTER_ALONE = create("music.grandmaster_alone");
    public static final RegistryObject<SoundEvent> MUSIC_SOVEREIGN = create("music.sovereign");
    public static final RegistryObject<SoundEvent> MUSIC_UPRISING = create("music.uprising");
    public static final RegistryObject<SoundEvent> MUSIC_ODIN = create("music.odin");
    public static final RegistryObject<SoundEvent> MUSIC_PRISMS = create("music.prisms");

    /**
     * Dots can nest, giving eternity:entity.odin.bifrost; the id is one flat path string, not a
     * folder.
     */
    public static final RegistryObject<SoundEvent> ODIN_BIFROST = create("entity.odin.bifrost");
    public static final RegistryObject<SoundEvent> GRANDMASTER_FRUSTRATED = create("entity.grandmaster.frustrated");

    public static final RegistryObject<SoundEvent> STONES_TIME = create("stones.time");
    public static final RegistryObject<SoundEvent> STONES_POWER_UP = create("stones.power_up");
    /**
     * The snap ids are eternity:stones.snap1 to eternity:stones.snap3, with no separator before
     * the digit, unlike the constant names STONES_SNAP_1 to STONES_SNAP_3.
     */
    public static final RegistryObject<SoundEvent> STONES_SNAP_1 = create("stones.snap1");
    public static final RegistryObject<SoundEvent> STONES_SNAP_2 = create("stones.snap2");
    public static final RegistryObject<SoundEvent> STONES_SNAP_3 = create("stones.snap3");

    /**
     * Private so the class only serves as a holder of static constants.
     */
    private EternitySounds() {
    }

    /**
     * Must run during mod construction, before Forge fires registry events; Eternity calls it from
     * its constructor. Calling it also initialises the class, so every create call has queued its
     * entry before SOUNDS is attached.
     */
    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }

    /**
     * Returns the handle at once; the lambda runs later, when Forge fills the sound registry.
     */
    private static RegistryObject<SoundEvent> create(String name) {
        // The same name feeds both the register entry and the SoundEvent's own location, so the
        // two ids always agree.
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(new ResourceLocation(Eternity.MODID, name)));
    }
}
