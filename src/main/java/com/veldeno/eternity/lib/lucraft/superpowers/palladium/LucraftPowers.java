/*
 * Turns each Lucraft ability container on a living entity into a hidden Palladium power whose id
 * is built from a hash of the container's content. providePowers walks every ability context;
 * current() computes and caches a signature per container; power() builds the power JSON once per
 * id, and publish() adds it to the PowerManager map and sends it to players. The shared validator
 * compares a held power's id with the container's current id, so any change to the abilities
 * yields a new id and makes the validator reject the old power. mirror maps a projected ability
 * instance back to its Lucraft ability through the context encoded in the power id.
 */
package com.veldeno.eternity.lib.lucraft.superpowers.palladium;

import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hashing;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityEntry;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.AbilityContainer;
import com.veldeno.eternity.lib.lucraft.superpowers.network.LucraftNetwork;
import com.veldeno.eternity.lib.lucraft.superpowers.network.MessageAddPower;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.threetag.palladium.condition.ConditionSerializer;
import net.threetag.palladium.power.IPowerHandler;
import net.threetag.palladium.power.IPowerValidator;
import net.threetag.palladium.power.Power;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.provider.PowerProvider;
import net.threetag.palladium.util.icon.IconSerializer;
import net.threetag.palladiumcore.registry.DeferredRegister;
import net.threetag.palladiumcore.registry.RegistrySupplier;

/**
 * Projects a living entity's Lucraft ability containers into Palladium powers,
 * one power per ability context.
 */
public class LucraftPowers extends PowerProvider {

    /**
     * Entries are added to these registers here and in the static block, but nothing is registered
     * until init() calls register() on each of them.
     */
    private static final DeferredRegister<PowerProvider> PROVIDERS = DeferredRegister.create( "eternity", PowerProvider.REGISTRY );
    private static final DeferredRegister<Ability> ABILITIES = DeferredRegister.create( "eternity", Ability.REGISTRY );
    private static final DeferredRegister<ConditionSerializer> CONDITIONS = DeferredRegister.create( "eternity", ConditionSerializer.REGISTRY );
    private static final DeferredRegister<IconSerializer> ICONS = DeferredRegister.create( "eternity", IconSerializer.REGISTRY );

    // the palladium ability type every projected ability uses
    public static final RegistrySupplier<Ability> ABILITY = ABILITIES.register( "lucraft", LucraftAbilityType::new );

    /**
     * These names must match the type strings json() writes ("eternity:lucraft_key",
     * "eternity:lucraft_unlocked", "eternity:lucraft") so the generated power JSON can refer to
     * them.
     */
    public static final RegistrySupplier<ConditionSerializer> KEY = CONDITIONS.register( "lucraft_key", LucraftConditions.Key.Serializer::new );
    public static final RegistrySupplier<ConditionSerializer> UNLOCKED = CONDITIONS.register( "lucraft_unlocked", LucraftConditions.Unlocked.Serializer::new );
    public static final RegistrySupplier<IconSerializer> ICON = ICONS.register( "lucraft", LucraftIcon.Serializer::new );

    private static final String PREFIX = "lucraft/";
    /**
     * Also the page width in list indices: an index is page * LIST_SIZE + slot, so slot 2 on page
     * 1 gives 7.
     */
    private static final int LIST_SIZE = 5; // abilities per list page

    static {
        // Runs when the class loads, before init() registers PROVIDERS.
        PROVIDERS.register( "lucraft_abilities", LucraftPowers::new );
    }

    /** The container's signature and power id, cached per tick. */
    private record Current(int tick, @Nullable String signature, @Nullable ResourceLocation id) {
    }

    /**
     * POWERS caches built powers by id and only replaces an entry once it is invalid; CURRENT has
     * weak keys, so a container that is no longer referenced elsewhere can drop its cache entry.
     */
    private final static Map<ResourceLocation, Power> POWERS = new HashMap<>();
    private static final Map<AbilityContainer, Current> CURRENT = new WeakHashMap<>();
    /**
     * One validator instance is handed to the collector for every projected power.
     */
    private static final IPowerValidator VALIDATOR = LucraftPowers::stillCurrent;

    public static void init() {
        PROVIDERS.register();
        ABILITIES.register();
        CONDITIONS.register();
        ICONS.register();
    }

    @Override
    public void providePowers(LivingEntity entity, IPowerHandler handler, PowerCollector collector) {
        // Contexts with no container are skipped, and power() returns null for a container without
        // abilities, so such contexts add nothing.
        for (com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability.EnumAbilityContext context : com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability.EnumAbilityContext.values()) {
            AbilityContainer container = com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability.getAbilityContainer(context, entity);
            Power power = container == null ? null : power(entity, container);
            if (power != null) {
                collector.addPower(power, () -> VALIDATOR);
            }
        }
    }

    // a power stays valid while its id still matches the container's current content
    private static boolean stillCurrent(LivingEntity entity, Power power) {
        // Ids not produced by id() give no context, so the validator rejects them.
        com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability.EnumAbilityContext context = contextOf(power.getId());
        AbilityContainer container = context == null ? null : com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability.getAbilityContainer(context, entity);
        return container != null && power.getId().equals(currentId(entity, container));
    }

    /** The Lucraft ability behind a projected ability instance, or null. */
    @Nullable
    public static com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability mirror(AbilityInstance instance) {
        // json() keys each projected ability by its Lucraft key, which is the configuration id
        // used for the lookup below.
        com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability.EnumAbilityContext context = contextOf(instance.getHolder().getPower().getId());
        if (context == null) {
            return null;
        }
        AbilityContainer container = com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability.getAbilityContainer(context, instance.getHolder().getEntity());
        return container == null ? null : container.getAbility(instance.getConfiguration().getId());
    }

    @Nullable
    private static com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability.EnumAbilityContext contextOf(ResourceLocation powerId) {
        // Reverses id(): for path "lucraft/<context>/<hash>" the text before the next slash is
        // upper-cased and passed to fromString; a path with no slash after the prefix gives null.
        if (!powerId.m_135827_().equals("eternity") || !powerId.m_135815_().startsWith(PREFIX)) {
            return null;
        }
        String rest = powerId.m_135815_().substring(PREFIX.length());
        int slash = rest.indexOf('/');
        return slash < 0 ? null : com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability.EnumAbilityContext.fromString(rest.substring(0, slash).toUpperCase(Locale.ROOT));
    }

    /** The container's current power id, or null when it has no abilities. */
    @Nullable
    private static ResourceLocation currentId(LivingEntity entity, AbilityContainer container) {
        return current(entity, container).id;
    }

    /**
     * The signature is recomputed only when there is no entry or the stored tick differs from
     * entity.f_19797_, so providePowers and the validator share one hash for the same value;
     * synchronized because both maps are plain, unsynchronized maps.
     */
    private static synchronized Current current(LivingEntity entity, AbilityContainer container) {
        Current current = CURRENT.get(container);
        if (current == null || current.tick != entity.f_19797_) {
            String signature = signature(container);
            current = new Current(entity.f_19797_, signature, signature == null ? null : id(container.context, signature));
            CURRENT.put(container, current);
        }
        return current;
    }

    /** The container's power, built and published when its id is new. */
    @Nullable
    private static synchronized Power power(LivingEntity entity, AbilityContainer container) {
        // A null id means the container has no abilities, so no power is offered.
        Current current = current(entity, container);
        if (current.id == null) {
            return null;
        }
        // Powers are cached by id (context and signature), so identical content in one context is
        // built and published only once unless the cached power has become invalid.
        Power power = POWERS.get(current.id);
        // Publishing happens only on a rebuild, so an unchanged container does not resend its
        // power; m_20194_ may return null, in which case publish skips sending.
        if (power == null || power.isInvalid()) {
            power = Power.fromJSON(current.id, json(container));
            POWERS.put(current.id, power);
            publish(entity.m_20194_(), power);
        }
        return power;
    }

    @Nullable
    private static String signature(AbilityContainer container) {
        // No abilities gives no signature and therefore no id, which also makes the validator
        // reject any earlier power for this context.
        if (container.getAbilities().isEmpty()) {
            return null;
        }
        StringBuilder s = new StringBuilder();
        for (com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability ability : container.getAbilities()) {
            AbilityEntry entry = ability.getAbilityEntry();
            // Fields are separated by NUL and abilities by newline so neighbouring values cannot
            // run together; any change in key, entry, type, bar status, title, bar color or group,
            // or in ability order, changes the hash and thus the power id.
            s.append(ability.getKey()).append('\0')
                    .append(entry == null ? "" : entry.getRegistryName()).append('\0')
                    .append(ability.getAbilityType()).append('\0')
                    .append(onBar(ability)).append('\0')
                    .append(net.minecraft.network.chat.Component.Serializer.m_130703_(ability.getDataManager().get(com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability.TITLE))).append('\0')
                    .append(ability.getDataManager().get(com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability.BAR_COLOR)).append('\0')
                    .append(ability.getGroup() == null ? "" : ability.getGroup()).append('\n');
        }
        return s.toString();
    }

    /** Content-addressed power id built from the signature's hash. */
    private static ResourceLocation id(com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability.EnumAbilityContext context, String signature) {
        // The 128-bit hash prints as 32 hex characters, giving ids such as
        // eternity:lucraft/<context>/<32 hex digits>.
        String hash = Hashing.murmur3_128().hashString(signature, StandardCharsets.UTF_8).toString();
        return new ResourceLocation("eternity", PREFIX + context.name().toLowerCase(Locale.ROOT) + "/" + hash);
    }

    // constant, hidden and bar-excluded abilities stay off the bar
    private static boolean onBar(com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability ability) {
        // The type is CONSTANT-checked first; the other two checks are flags on the ability
        // itself.
        return ability.getAbilityType() != com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability.AbilityType.CONSTANT
                && ability.showInAbilityBar() && !ability.isHidden();
    }

    /**
     * The list index of every bar ability, in declared order: each group starts
     * on a new page and its abilities are spread evenly over as few pages as it needs.
     */
    private static Map<com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability, Integer> listIndices(AbilityContainer container) {
        // First pass: bar abilities are split into runs of consecutive abilities sharing a group
        // (null included); a run ends as soon as the group changes, so a group split by another
        // group forms two runs.
        java.util.List<java.util.List<com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability>> runs = new ArrayList<>();
        java.util.List<com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability> run = null;
        String group = null;
        for (com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability ability : container.getAbilities()) {
            if (!onBar(ability)) {
                continue;
            }
            if (run == null || !Objects.equals(group, ability.getGroup())) {
                group = ability.getGroup();
                run = new ArrayList<>();
                runs.add(run);
            }
            run.add(ability);
        }
        Map<com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability, Integer> indices = new HashMap<>();
        int page = 0;
        int slot = 0;
        for (java.util.List<com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability> abilities : runs) {
            // Ungrouped runs keep filling the current page at LIST_SIZE per page, continuing from
            // the previous slot.
            boolean grouped = abilities.get(0).getGroup() != null;
            int perPage = LIST_SIZE;
            if (grouped) {
                // groups start on a fresh page
                if (slot > 0) {
                    page++;
                    slot = 0;
                }
                // Spreads a group evenly: 7 abilities need pages = (7 + 4) / 5 = 2 and perPage =
                // (7 + 1) / 2 = 4, so 4 go on the first page and 3 on the second instead of 5 and
                // 2.
                int pages = (abilities.size() + LIST_SIZE - 1) / LIST_SIZE;
                perPage = (abilities.size() + pages - 1) / pages;
            }
            for (com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability ability : abilities) {
                // Trace: two ungrouped abilities take indices 0 and 1; a following group of 7
                // starts on page 1 with 5, 6, 7, 8, then 10, 11, 12; the next run starts on page 3
                // at 15.
                if (slot == perPage) {
                    page++;
                    slot = 0;
                }
                indices.put(ability, page * LIST_SIZE + slot++);
            }
            if (grouped) {
                page++;
                slot = 0;
            }
        }
        return indices;
    }

    private static JsonObject json(AbilityContainer container) {
        Map<com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability, Integer> indices = listIndices(container);
        JsonObject icon = new JsonObject();
        icon.addProperty("type", "eternity:lucraft");

        JsonObject abilities = new JsonObject();
        for (com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability ability : container.getAbilities()) {
            boolean onBar = onBar(ability);

            JsonObject key = new JsonObject();
            key.addProperty("type", "eternity:lucraft_key");
            // "key" carries whether the ability is on the bar and "press" the lower-cased Lucraft
            // ability type name.
            key.addProperty("key", onBar);
            key.addProperty("press", ability.getAbilityType().name().toLowerCase(Locale.ROOT));

            JsonObject unlocked = new JsonObject();
            unlocked.addProperty("type", "eternity:lucraft_unlocked");

            JsonObject conditions = new JsonObject();
            // Each condition list holds one entry, built freshly per ability.
            conditions.add("unlocking", single(unlocked));
            conditions.add("enabling", single(key));

            JsonObject json = new JsonObject();
            json.addProperty("type", "eternity:lucraft");
            // The title component is serialized into a JSON tree here, while signature() uses its
            // string form, so a title change both rebuilds this JSON and changes the id.
            json.add("title", net.minecraft.network.chat.Component.Serializer.m_130716_(ability.getDataManager().get(com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability.TITLE)));
            json.add("icon", icon);
            json.addProperty("bar_color", ability.getDataManager().get(com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability.BAR_COLOR).name().toLowerCase(Locale.ROOT));
            json.addProperty("hidden_in_bar", !onBar);
            // -1 for abilities off the bar
            json.addProperty("list_index", indices.getOrDefault(ability, -1));
            json.add("conditions", conditions);
            abilities.add(ability.getKey(), json);
        }

        JsonObject power = new JsonObject();
        // The power's name is the context's enum name as a literal text component.
        power.add("name", net.minecraft.network.chat.Component.Serializer.m_130716_(net.minecraft.network.chat.Component.m_237113_(container.context.name())));
        power.add("icon", icon);
        // kept out of palladium's power list
        power.addProperty("hidden", true);
        power.add("abilities", abilities);
        return power;
    }

    private static JsonArray single(JsonObject element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    // registers the power with palladium's manager and sends it to every connected player
    private static void publish(@Nullable MinecraftServer server, Power power) {
        // byName is copied, extended and replaced as an immutable map; an existing entry with the
        // same id is overwritten while the order of the others is kept.
        PowerManager manager = PowerManager.getInstance( true );
        Map<ResourceLocation, Power> byName = new java.util.LinkedHashMap<>( manager.byName );
        byName.put( power.getId(), power );
        manager.byName = ImmutableMap.copyOf( byName );

        // Without a server the power is still added to the manager but no message is sent.
        if (server != null) {
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                LucraftNetwork.sendTo( new MessageAddPower( power ), player );
            }
        }
    }
}
