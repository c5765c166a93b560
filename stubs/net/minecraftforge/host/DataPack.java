// Stand-in for Minecraft 1.20.1 (the host example's data loading): reads the data the mod ships under data/ (damage
// types, vanilla biomes and tree features, tags, dimension types, dimensions, structures, structure sets and Palladium's powers) the way a server loads a data pack, and puts it where the stand-in keeps it.
package net.minecraftforge.host;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraftforge.registries.ForgeRegistry;
import net.threetag.palladium.power.PowerManager;

/** The mod's data files, read from the roots that hold its resources. */
final class DataPack {
    /** A dimension the data names: its level key, its type (id and values) and its generator (null when none could be built). */
    record Dimension(ResourceKey<Level> key, ResourceKey<DimensionType> typeId, DimensionType type, ChunkGenerator generator) {
    }

    static final ResourceKey<Registry<DimensionType>> DIMENSION_TYPES = ResourceKey.m_135788_(new ResourceLocation("dimension_type"));
    /** Vanilla's own dimension types, which the mod's dimensions may name without shipping them. */
    static final DimensionType OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, false, true, -64, 384, 384,
            new ResourceLocation("overworld"));
    /**
     * Only these three exist here, though vanilla also has overworld_caves, so a dimension naming
     * that type is skipped unless its data ships it.
     */
    private static final Map<ResourceLocation, DimensionType> VANILLA_TYPES = Map.of(
            new ResourceLocation("overworld"), OVERWORLD,
            new ResourceLocation("the_nether"), new DimensionType(OptionalLong.of(18000L), false, true, true, false, 0, 256, 128,
                    new ResourceLocation("the_nether")),
            new ResourceLocation("the_end"), new DimensionType(OptionalLong.of(6000L), false, false, false, false, 0, 256, 256,
                    new ResourceLocation("the_end")));
    /** Tag folders that carry a registry's plural name (the rest carry the registry's own name). */
    private static final Map<String, String> TAG_FOLDERS = Map.of("blocks", "block", "items", "item", "entity_types", "entity_type",
            "fluids", "fluid", "game_events", "game_event");

    private final List<Path> roots;

    DataPack(List<Path> roots) {
        this.roots = roots;
    }

    /** Calls back with the id and contents of each data/NAMESPACE/FOLDER/PATH.json, in every root. */
    private void each(String folder, BiConsumer<ResourceLocation, JsonObject> action) throws IOException {
        for (Path root : roots) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path ns : (Iterable<Path>) namespaces::iterator) {
                    Path dir = ns.resolve(folder);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json")).sorted()::iterator) {
                            String path = dir.relativize(file).toString().replace('\\', '/');
                            try (Reader in = Files.newBufferedReader(file)) {
                                action.accept(new ResourceLocation(ns.getFileName().toString().replace("/", ""), path.substring(0, path.length() - 5)),
                                        JsonParser.parseReader(in).getAsJsonObject());
                            }
                        }
                    }
                }
            }
        }
    }

    /** Damage types go into the registry of damage types, which the server's registries then hold. */
    @SuppressWarnings("unchecked")
    void loadDamageTypes(RegistryAccess registries) throws IOException {
        Registry<DamageType> damageTypes;
        try {
            damageTypes = registries.m_175515_(Registries.f_268580_);
        } catch (IllegalStateException none) {
            damageTypes = registries.add(new Registry<>(Registries.f_268580_));
        }
        Registry<DamageType> into = damageTypes;
        // Minecraft's own damage types that the mod names (vanilla data, not the mod's): key, message id, exhaustion.
        String[][] vanilla = {{"in_wall", "inWall", "0"}, {"cramming", "cramming", "0"}, {"drown", "drown", "0"},
                {"starve", "starve", "0"}, {"fall", "fall", "0"}, {"fly_into_wall", "flyIntoWall", "0"},
                {"fell_out_of_world", "outOfWorld", "0"}, {"generic", "generic", "0"}, {"generic_kill", "genericKill", "0"},
                {"magic", "magic", "0"}, {"indirect_magic", "indirectMagic", "0"}, {"mob_attack", "mob", "0.1"},
                {"mob_attack_no_aggro", "mob", "0.1"}, {"player_attack", "player", "0.1"}, {"sting", "sting", "0.1"}};
        for (String[] type : vanilla)
            Registry.m_122965_(into, new ResourceLocation("minecraft", type[0]), new DamageType(type[1], Float.parseFloat(type[2])));
        each("damage_type", (id, json) -> Registry.m_122965_(into, id,
                new DamageType(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat())));
        // Vanilla's own types, which no pack here ships: the ones the mod names, by their path.
        for (java.lang.reflect.Field field : net.minecraft.world.damagesource.DamageTypes.class.getFields()) {
            try {
                ResourceKey<DamageType> key = (ResourceKey<DamageType>) field.get(null);
                // Any other vanilla key gets its path as message id and exhaustion 0, which can
                // differ from the game, where on_fire's message id is onFire and in_fire's
                // exhaustion is 0.1.
                if (into.m_203636_(key).isEmpty()) Registry.m_122965_(into, key.m_135782_(), new DamageType(key.m_135782_().m_135815_(), 0.0F));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Vanilla's biomes that the mod and its dimensions name, which no pack here ships, go into the registry of biomes. */
    @SuppressWarnings("unchecked")
    void loadBiomes(RegistryAccess registries) {
        // Each vanilla biome key gets a bare Biome, without the climate, effects, spawns and
        // features the game reads from its data.
        Registry<Biome> biomes = registries.add(new Registry<>(Registries.f_256952_));
        for (java.lang.reflect.Field field : Biomes.class.getFields()) {
            try {
                Registry.m_122965_(biomes, ((ResourceKey<Biome>) field.get(null)).m_135782_(), new Biome());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Vanilla's tree features that the mod names go into the registry of configured features: trunk, leaves, height. */
    void loadFeatures(RegistryAccess registries) {
        // Only three features, each kept as trunk, leaves and a fixed height; the game's tree
        // configurations also hold trunk and foliage placers and decorators.
        Registry<ConfiguredFeature<?, ?>> features = registries.add(new Registry<>(Registries.f_256911_));
        Registry.m_122965_(features, TreeFeatures.f_195130_.m_135782_(), new ConfiguredFeature<>(Blocks.f_50001_.m_49966_(), Blocks.f_50052_.m_49966_(), 6));
        Registry.m_122965_(features, TreeFeatures.f_195135_.m_135782_(), new ConfiguredFeature<>(Blocks.f_49999_.m_49966_(), Blocks.f_50050_.m_49966_(), 7));
        Registry.m_122965_(features, TreeFeatures.f_195129_.m_135782_(), new ConfiguredFeature<>(Blocks.f_50004_.m_49966_(), Blocks.f_50055_.m_49966_(), 6));
    }

    /** Structures go into the registry of structures, each built with the codec of the structure type it names. */
    void loadStructures(RegistryAccess registries) throws IOException {
        Registry<Structure> structures = registries.add(new Registry<>(Registries.f_256944_));
        each("worldgen/structure", (id, json) -> {
            StructureType<?> type = ForgeRegistry.of(Registries.f_256938_).getValue(new ResourceLocation(json.get("type").getAsString()));
            if (type == null) {
                System.err.println("[host] structure " + id + " skipped: unknown type " + json.get("type"));
                return;
            }
            // A structure with an unknown type or a codec error is logged and left out, with
            // partial results kept; the game aborts loading the registries on such errors.
            type.m_226881_().parse(JsonOps.INSTANCE, json).resultOrPartial(error -> System.err.println("[host] structure " + id + ": " + error))
                    .ifPresent(structure -> Registry.m_122965_(structures, id, structure));
        });
    }

    /** Structure sets go into the registry of structure sets: their structures (those loaded) by weight, and their random spread. */
    void loadStructureSets(RegistryAccess registries) throws IOException {
        Registry<Structure> structures = registries.m_175515_(Registries.f_256944_);
        Registry<StructureSet> sets = registries.add(new Registry<>(ResourceKey.m_135788_(new ResourceLocation("worldgen/structure_set"))));
        each("worldgen/structure_set", (id, json) -> {
            JsonObject placement = json.getAsJsonObject("placement");
            // Only random spread is read, so concentric rings sets are skipped; of random spread
            // only spacing, separation and salt are kept, not spread type, frequency, exclusion
            // zone or locate offset.
            if (!placement.get("type").getAsString().equals("minecraft:random_spread")) {
                System.err.println("[host] structure set " + id + " skipped: unknown placement " + placement.get("type"));
                return;
            }
            List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>();
            for (JsonElement e : json.getAsJsonArray("structures")) {
                ResourceLocation structure = new ResourceLocation(e.getAsJsonObject().get("structure").getAsString());
                // A structure that was not loaded is dropped from the set, where the game fails on
                // the unknown reference.
                structures.m_203636_(ResourceKey.m_135785_(Registries.f_256944_, structure)).ifPresent(holder ->
                        entries.add(new StructureSet.StructureSelectionEntry(holder, e.getAsJsonObject().get("weight").getAsInt())));
            }
            Registry.m_122965_(sets, id, new StructureSet(entries, new RandomSpreadStructurePlacement(placement.get("spacing").getAsInt(),
                    placement.get("separation").getAsInt(), placement.get("salt").getAsInt())));
        });
    }

    /** Palladium's powers (data/NAMESPACE/palladium/powers/PATH.json) go to its power manager, as Palladium reads them when the server loads its data. */
    void loadPowers() throws IOException {
        Map<ResourceLocation, JsonObject> powers = new LinkedHashMap<>();
        each("palladium/powers", powers::put);
        PowerManager.load(powers);
    }

    /** Binds each tag to its entries in the registry it names; entries and tags named with '#' are followed. */
    void loadTags(RegistryAccess registries) throws IOException {
        Map<String, Map<ResourceLocation, List<String>>> byFolder = new LinkedHashMap<>();
        for (Path root : roots) {
            Path data = root.resolve("data");
            if (!Files.isDirectory(data)) continue;
            try (Stream<Path> namespaces = Files.list(data)) {
                for (Path ns : (Iterable<Path>) namespaces::iterator) {
                    Path tags = ns.resolve("tags");
                    if (!Files.isDirectory(tags)) continue;
                    try (Stream<Path> folders = Files.list(tags)) {
                        for (Path folder : (Iterable<Path>) folders::iterator) {
                            String name = folder.getFileName().toString().replace("/", "");
                            if (name.equals("worldgen")) {
                                try (Stream<Path> sub = Files.list(folder)) {
                                    for (Path f : (Iterable<Path>) sub::iterator)
                                        byFolder.computeIfAbsent("worldgen/" + f.getFileName().toString().replace("/", ""), k -> new LinkedHashMap<>());
                                }
                            } else {
                                byFolder.computeIfAbsent(name, k -> new LinkedHashMap<>());
                            }
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, Map<ResourceLocation, List<String>>> folder : byFolder.entrySet()) {
            Map<ResourceLocation, List<String>> tags = folder.getValue();
            each("tags/" + folder.getKey(), (id, json) -> {
                List<String> values = tags.computeIfAbsent(id, k -> new ArrayList<>());
                if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                for (JsonElement e : json.getAsJsonArray("values"))
                    values.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString());
            });
            ResourceKey<Registry<Object>> key = ResourceKey.m_135788_(new ResourceLocation(TAG_FOLDERS.getOrDefault(folder.getKey(), folder.getKey())));
            Registry<Object> registry;
            try {
                registry = registries.m_175515_(key);
            } catch (IllegalStateException e) {
                System.err.println("[host] tags of " + key.m_135782_() + " left unbound: no such registry");
                continue;
            }
            for (ResourceLocation tag : tags.keySet())
                registry.bindTag(TagKey.m_203882_(key, tag), new ArrayList<>(resolve(tags, tag, new LinkedHashSet<>())));
        }
    }

    private static Set<ResourceLocation> resolve(Map<ResourceLocation, List<String>> tags, ResourceLocation tag, Set<ResourceLocation> seen) {
        Set<ResourceLocation> out = new LinkedHashSet<>();
        if (!seen.add(tag)) return out;
        for (String value : tags.getOrDefault(tag, List.of())) {
            // A '#' reference to a tag that no file defines adds nothing, where the game reports
            // the referring tag's missing references and does not load it.
            if (value.startsWith("#")) out.addAll(resolve(tags, new ResourceLocation(value.substring(1)), seen));
            else out.add(new ResourceLocation(value));
        }
        return out;
    }

    /** The dimensions the data names, each with its type (shipped or vanilla) and the generator its codec builds. */
    List<Dimension> loadDimensions() throws IOException {
        Map<ResourceLocation, DimensionType> types = new LinkedHashMap<>(VANILLA_TYPES);
        each("dimension_type", (id, json) -> types.put(id, new DimensionType(
                json.has("fixed_time") ? OptionalLong.of(json.get("fixed_time").getAsLong()) : OptionalLong.empty(),
                json.get("has_skylight").getAsBoolean(), json.get("has_ceiling").getAsBoolean(), json.get("ultrawarm").getAsBoolean(),
                json.get("natural").getAsBoolean(), json.get("min_y").getAsInt(), json.get("height").getAsInt(),
                json.get("logical_height").getAsInt(), new ResourceLocation(json.get("effects").getAsString()))));
        List<Dimension> dimensions = new ArrayList<>();
        each("dimension", (id, json) -> {
            ResourceLocation typeId = new ResourceLocation(json.get("type").getAsString());
            DimensionType type = types.get(typeId);
            if (type == null) {
                System.err.println("[host] dimension " + id + " skipped: unknown type " + json.get("type"));
                return;
            }
            dimensions.add(new Dimension(ResourceKey.m_135785_(Registries.f_256858_, id), ResourceKey.m_135785_(DIMENSION_TYPES, typeId), type, generator(id, json.getAsJsonObject("generator"))));
        });
        return dimensions;
    }

    /** Builds a generator with the codec registered under its type (the mod's ones come from its RegisterEvent). */
    private static ChunkGenerator generator(ResourceLocation dimension, JsonObject json) {
        Codec<? extends ChunkGenerator> codec = ForgeRegistry.of(Registries.f_256783_).getValue(new ResourceLocation(json.get("type").getAsString()));
        // An unknown generator type or a codec error leaves a null generator, where the game fails
        // loading the registries.
        if (codec == null) {
            System.err.println("[host] dimension " + dimension + " has no generator: unknown type " + json.get("type"));
            return null;
        }
        return codec.parse(JsonOps.INSTANCE, json).resultOrPartial(error -> System.err.println("[host] generator of " + dimension + ": " + error))
                .orElse(null);
    }
}
