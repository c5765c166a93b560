// Stand-in for Forge 1.20.1 (the host example): does Minecraft's and Forge's part for the mod, as a client with its
// integrated server. It loads the mod, starts a server with its dimensions, logs one player in and runs each line of
// standard input as that player's command, printing what the player is told.
package net.minecraftforge.host;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.stream.IntStream;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.pugmeowla.infinity.InfinityItems;
import net.threetag.palladium.Palladium;

import org.spongepowered.asm.mixin.MixinEnvironment;

import powerborne.PowerborneItems;

/**
 * Start: {@code xvfb-run -a mvn -B -q compile exec:java < commands.txt} (the game's window on a virtual display).
 * Options: {@code -Dhost.player=NAME} (default Dev), {@code -Dhost.ticks=N} game ticks run after the login and after each
 * command (default 20, one second),
 * {@code -Dhost.seed=N} the world seed (default 0), {@code -Dhost.frames=false} no frames drawn after the client's ticks
 * (the window still opens; read at each tick, so a test that needs frames can set it back to true around its ticks).
 */
public final class HostExample {
    private static final String PLAYER = System.getProperty("host.player", "Dev");
    private static final int TICKS = Integer.getInteger("host.ticks", 20);
    private static final long SEED = Long.getLong("host.seed", 0L);
    /** Registries filled from data packs, for which Forge posts no RegisterEvent. */
    private static final Set<String> DATA_REGISTRIES = Set.of("minecraft:dimension", "minecraft:dimension_type", "minecraft:damage_type",
            "minecraft:worldgen/biome", "minecraft:worldgen/structure", "minecraft:worldgen/configured_feature",
            "minecraft:worldgen/placed_feature", "minecraft:worldgen/noise_settings", "minecraft:worldgen/structure_set",
            "minecraft:worldgen/template_pool", "minecraft:worldgen/processor_list", "minecraft:chat_type");
    private static final IEventBus FORGE = MinecraftForge.EVENT_BUS;
    /**
     * Always reports time left; in Minecraft the server's supplier turns false once the current
     * tick's time budget is spent.
     */
    private static final BooleanSupplier HAVE_TIME = () -> true;
    /** Failures already reported, so one that repeats each tick is shown once. */
    private static final Set<String> REPORTED = new HashSet<>();

    private static Minecraft client;
    private static IntegratedServer server;
    private static ServerPlayer player;
    private static Commands commands;
    private static final List<Attribute> SYNCED_ATTRIBUTES = new ArrayList<>();

    private HostExample() {
    }

    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; client.running() && (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            run(line);
        }
        stop();
        // The process ends with the game, as closing it does (threads the mods started end with it).
        System.exit(0);
    }

    /** Loads the mod, starts the server and logs the player in; once in a JVM, as a game starts once. */
    public static synchronized void start() throws Exception {
        if (client != null) return;
        FMLEnvironment.dist = Dist.CLIENT;
        client = new Minecraft();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        ModScan mod = ModScan.scan(loader);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        loadMod(mod, loader, modBus);
        // The targets of the mod's mixins that nothing has loaded yet are loaded now, so each mixin is applied (or
        // fails the start) at once.
        MixinEnvironment.getCurrentEnvironment().audit();
        startServer(new DataPack(mod.roots), modBus);
    }

    /** Runs one command line as the player, then the game's ticks (fewer if the client stops meanwhile). */
    public static void run(String line) {
        command(line.startsWith("/") ? line.substring(1) : line);
        tick(TICKS);
    }

    /** The player logs out and the server stops. */
    public static void stop() {
        logOut();
        stopServer();
    }

    public static IntegratedServer server() {
        return server;
    }

    public static ServerPlayer player() {
        return player;
    }

    private static void loadMod(ModScan mod, ClassLoader loader, IEventBus modBus) throws Exception {
        if (mod.modClasses.isEmpty()) throw new IllegalStateException("No @Mod class for " + mod.modIds + " in " + mod.roots);
        // Forge is a mod too, constructed before the others: its attributes (forge:block_reach) register with theirs.
        ModLoadingContext.get().setActiveNamespace("forge");
        new ForgeMod();
        for (String name : mod.modClasses) {
            Class<?> modClass = Class.forName(name, true, loader);
            ModLoadingContext.get().setActiveNamespace(modClass.getAnnotation(Mod.class).value());
            modClass.getDeclaredConstructor().newInstance();
        }
        for (ModScan.Subscriber s : mod.subscribers)
            if (s.dists().contains(FMLEnvironment.dist)) s.bus().bus().get().register(Class.forName(s.className(), true, loader));

        // The mods installed beside this one (Infinity, Palladium, powerborne) register theirs on the same bus.
        InfinityItems.register(modBus);
        Palladium.init(modBus);
        PowerborneItems.register(modBus);
        for (ResourceKey<? extends Registry<?>> key : registryKeys()) modBus.post(new RegisterEvent(key));
        attributes(modBus);
        syncedAttributes();
        modBus.post(new RegisterCapabilitiesEvent());
        ConfigFiles.load(modBus, ModConfig.Type.CLIENT, ConfigFiles.CONFIG_DIR);
        ConfigFiles.load(modBus, ModConfig.Type.COMMON, ConfigFiles.CONFIG_DIR);
        FMLCommonSetupEvent common = new FMLCommonSetupEvent();
        modBus.post(common);
        common.runQueuedWork();

        // The client's own registrations, as the game window and its resources come up (the renderers made from what was
        // registered), then client setup. One that fails is reported and loading goes on.
        EntityRenderersEvent.RegisterLayerDefinitions layers = new EntityRenderersEvent.RegisterLayerDefinitions();
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        for (Event event : List.of(keys, layers, renderers)) post(modBus, event);
        // The mods' key mappings join the game's, and the game directory's options.txt binds them.
        List<KeyMapping> mappings = new ArrayList<>(List.of(client.f_91066_.f_92056_));
        mappings.addAll(keys.getMappings());
        client.f_91066_.f_92056_ = mappings.toArray(KeyMapping[]::new);
        client.f_91066_.load(ConfigFiles.GAME_DIR.resolve("options.txt"));
        Frames.makeRenderers(client, modBus, layers, renderers);
        RegisterDimensionSpecialEffectsEvent skies = new RegisterDimensionSpecialEffectsEvent();
        for (Event event : List.of(new RegisterShadersEvent(ResourceProvider.CLASS_PATH), skies, new RegisterParticleProvidersEvent(),
                new ModelEvent.RegisterAdditional(), new ModelEvent.ModifyBakingResult()))
            post(modBus, event);
        DimensionSpecialEffects.register(skies.getEffects());
        FMLClientSetupEvent clientSetup = new FMLClientSetupEvent();
        post(modBus, clientSetup);
        guarded("client setup's queued work", clientSetup::runQueuedWork);
    }

    /** Every registry that Forge posts a RegisterEvent for: blocks, then items, then the rest by name. */
    private static List<ResourceKey<? extends Registry<?>>> registryKeys() throws IllegalAccessException {
        Set<ResourceKey<? extends Registry<?>>> keys = new LinkedHashSet<>();
        for (Class<?> holder : List.of(Registries.class, ForgeRegistries.Keys.class))
            for (Field f : holder.getFields())
                if (Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof ResourceKey<?> key) keys.add(registryKey(key));
        keys.addAll(ForgeRegistry.keys());
        keys.removeIf(key -> DATA_REGISTRIES.contains(key.m_135782_().toString()));
        List<ResourceKey<? extends Registry<?>>> ordered = new ArrayList<>(keys);
        ordered.sort(Comparator.comparing(key -> key.m_135782_().toString(), String.CASE_INSENSITIVE_ORDER));
        ordered.remove(Registries.f_256913_);
        ordered.add(0, Registries.f_256913_);
        ordered.remove(Registries.f_256747_);
        ordered.add(0, Registries.f_256747_);
        return ordered;
    }

    @SuppressWarnings("unchecked")
    private static ResourceKey<? extends Registry<?>> registryKey(ResourceKey<?> key) {
        return (ResourceKey<? extends Registry<?>>) key;
    }

    /** Attribute creation for new living types, then modification of every living type that has attributes. */
    @SuppressWarnings("unchecked")
    private static void attributes(IEventBus modBus) throws IllegalAccessException {
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> created = new LinkedHashMap<>();
        modBus.post(new EntityAttributeCreationEvent(created));
        created.forEach(DefaultAttributes::put);

        Set<EntityType<?>> types = new LinkedHashSet<>(ForgeRegistries.ENTITY_TYPES.getValues());
        for (Field f : EntityType.class.getFields())
            if (Modifier.isStatic(f.getModifiers()) && f.get(null) instanceof EntityType<?> type) types.add(type);
        Map<EntityType<? extends LivingEntity>, Map<Attribute, Double>> added = new LinkedHashMap<>();
        for (EntityType<?> type : types)
            if (DefaultAttributes.m_22297_(type) != null) added.put((EntityType<? extends LivingEntity>) type, new LinkedHashMap<>());
        modBus.post(new EntityAttributeModificationEvent(added));
        added.forEach((type, extra) -> {
            AttributeSupplier had = DefaultAttributes.m_22297_(type);
            AttributeSupplier.Builder builder = new AttributeSupplier.Builder(had);
            extra.forEach((attribute, base) -> {
                if (base != null) builder.m_22268_(attribute, base);
                else if (!had.m_22245_(attribute)) builder.m_22266_(attribute);
            });
            if (!extra.isEmpty()) DefaultAttributes.put(type, builder.m_22265_());
        });
    }

    /** The attributes whose values a player's client is sent: vanilla's and the registered ones that are client syncable. */
    private static void syncedAttributes() throws IllegalAccessException {
        Set<Attribute> attributes = new LinkedHashSet<>();
        for (Field f : Attributes.class.getFields()) if (f.get(null) instanceof Attribute attribute) attributes.add(attribute);
        attributes.addAll(ForgeRegistry.of(ForgeRegistries.Keys.ATTRIBUTES).getValues());
        attributes.removeIf(attribute -> !attribute.m_22086_());
        SYNCED_ATTRIBUTES.addAll(attributes);
    }

    /** The integrated server: the data, the overworld and the mod's dimensions, the commands, then the player. */
    private static void startServer(DataPack data, IEventBus modBus) throws Exception {
        RegistryAccess registries = new RegistryAccess();
        data.loadDamageTypes(registries);
        data.loadBiomes(registries);
        data.loadFeatures(registries);
        data.loadStructures(registries);
        data.loadStructureSets(registries);
        data.loadTags(registries);
        data.loadPowers();
        PrimaryLevelData levelData = new PrimaryLevelData(new WorldOptions(SEED));
        server = new IntegratedServer(registries, levelData);
        client.setSingleplayerServer(server);
        ServerLifecycleHooks.handleServerAboutToStart(server);
        ConfigFiles.load(modBus, ModConfig.Type.SERVER, ConfigFiles.SERVER_CONFIG_DIR);
        addLevel(new ServerLevel(server, Level.f_46428_, ResourceKey.m_135785_(DataPack.DIMENSION_TYPES, new ResourceLocation("overworld")),
                DataPack.OVERWORLD, levelData, new FlatGenerator()));
        for (DataPack.Dimension d : data.loadDimensions())
            if (d.key() != Level.f_46428_) addLevel(new ServerLevel(server, d.key(), d.typeId(), d.type(), levelData, d.generator()));

        commands = new Commands();
        post(new RegisterCommandsEvent(commands.getDispatcher()));

        ServerLevel overworld = server.m_129783_();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER).getBytes(UTF_8)), PLAYER);
        player = new HostPlayer(server, overworld, profile);
        BlockPos spawn = overworld.m_220360_();
        player.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
        LocalConnection.setPlayer(player);
        // The server logs the player in as it does any player whose client connects.
        guarded("the login", () -> server.m_6846_().m_11261_(new HostConnection(server, player), player));
        logIn(profile);
        tick(TICKS);
    }

    /** The client joins its server: its connection, its game mode, its copy of the player's level and its own player. */
    private static void logIn(GameProfile profile) {
        ClientPacketListener connection = new ClientPacketListener(packet -> { });
        connection.setLevels(server.m_129784_());
        connection.addPlayer(new PlayerInfo(profile));
        client.setConnection(connection);
        client.f_91072_ = new MultiPlayerGameMode(player.f_8941_.m_9290_(), (menu, button) -> {
            if (player.f_36096_.f_38840_ == menu) player.f_36096_.m_6366_(player, button);
        });
        followPlayer();
        post(new ClientPlayerNetworkEvent.LoggingIn(client.f_91072_, client.f_91074_));
    }

    /**
     * The client's level and player follow the server's player, as the packets of a real connection would make them: a place
     * the server gave it (a teleport, a new level: the client's player is put there at rest), its facing, a push (motion set and
     * marked hurt: the client's player takes the motion), its use of an item (the client's player uses the same hand, and stops when it stops), its
     * vehicle, its client-syncable attributes (base values and modifiers), health, absorption and food, and its inventory (the
     * client's player selects its own slot). A new client player is sent its abilities and selected slot.
     */
    private static void followPlayer() {
        ServerLevel level = player.m_284548_();
        if (client.f_91073_ == null || client.f_91073_.m_46472_() != level.m_46472_()) {
            client.f_91073_ = new ClientLevel(level.m_46472_(), level.m_220362_(), level.m_6042_(), server.m_206579_(), level.m_6106_());
            client.setPlayer(new LocalPlayer(client.f_91073_, client.m_91403_(), player.m_36316_()));
            client.f_91074_.m_20234_(player.m_19879_()); // the login packet gives the client its player's id
            client.f_91073_.m_7967_(client.f_91074_);
            client.f_91074_.m_150109_().f_35977_ = player.m_150109_().f_35977_;
            player.m_6885_();
        }
        LocalPlayer local = client.f_91074_;
        if (player.f_8906_.placeChanged()) {
            local.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
            local.m_20256_(Vec3.f_82478_);
            player.f_8906_.placeSent();
        }
        local.m_146922_(player.m_146908_());
        local.m_146926_(player.m_146909_());
        if (player.f_19864_) local.m_20256_(player.m_20184_());
        player.f_19864_ = false;
        if (player.m_6117_() && !local.m_6117_()) local.m_6672_(player.m_7655_());
        if (!player.m_6117_() && local.m_6117_()) local.m_5810_();
        local.setVehicle(player.m_20202_());
        for (Attribute attribute : SYNCED_ATTRIBUTES) {
            AttributeInstance from = player.m_21051_(attribute);
            AttributeInstance to = local.m_21051_(attribute);
            if (from == null || to == null) continue;
            to.m_22100_(from.m_22115_());
            for (AttributeModifier modifier : to.m_22122_()) to.m_22130_(modifier);
            for (AttributeModifier modifier : from.m_22122_()) to.m_22118_(modifier);
        }
        local.m_21153_(player.m_21223_());
        local.m_7911_(player.m_6103_());
        local.m_36324_().m_38705_(player.m_36324_().m_38702_());
        Inventory inventory = player.m_150109_();
        for (int slot = 0; slot < inventory.m_6643_(); slot++)
            if (!ItemStack.m_41728_(inventory.m_8020_(slot), local.m_150109_().m_8020_(slot)))
                local.m_150109_().m_6836_(slot, inventory.m_8020_(slot).m_41777_());
        GameType mode = player.f_8941_.m_9290_();
        client.f_91072_.setLocalMode(mode);
        client.m_91403_().m_104949_(player.m_20148_()).setGameMode(mode);
    }

    private static void logOut() {
        post(new ClientPlayerNetworkEvent.LoggingOut(client.f_91072_, client.f_91074_));
        client.setPlayer(null);
        client.f_91073_ = null;
        client.setConnection(null);
    }

    private static void addLevel(ServerLevel level) {
        server.addLevel(level);
        post(new LevelEvent.Load(level));
    }

    /** Runs one command as the player, with operator rights; errors are told to the player as the game's are. */
    private static void command(String line) {
        commands.performPrefixedCommand(new CommandSourceStack(player, player.m_20182_(), player.m_284548_(), 4, player.m_7755_().getString(), server), line);
    }

    /** Game ticks: the server (its levels, their entities and block entities, the player), then the client (its HUD, the
     * crosshair's target, open screen, attack, use, pick-block and inventory keys, player, level renderer and sounds), then the client's frame;
     * none once the client has stopped. */
    public static void tick(int ticks) {
        // The server's and the client's ticks take turns on this one thread; in Minecraft the
        // integrated server ticks on a thread of its own, beside the client's.
        for (int i = 0; i < ticks && client.running(); i++) {
            // The levels tick inside the server's tick, their players with them.
            List<ServerLevel> levels = new ArrayList<>();
            server.m_129785_().forEach(levels::add);
            List<ServerPlayer> players = new ArrayList<>(server.m_6846_().m_11314_());
            post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, HAVE_TIME, server));
            for (ServerLevel level : levels) post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, HAVE_TIME));
            for (ServerPlayer p : players) post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
            // A failing server tick is reported here and the loop goes on, where Minecraft stops
            // the server with a crash report.
            guarded("the server's tick", () -> server.m_5705_(HAVE_TIME));
            for (ServerPlayer p : players) post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            for (ServerLevel level : levels) post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, HAVE_TIME));
            post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, HAVE_TIME, server));
            guarded("the client's view", HostExample::followPlayer);
            deliver("to the client", LocalConnection::drainClient);
            LocalPlayer local = client.f_91074_;
            post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            guarded("the HUD's tick", client.f_91065_::m_93066_);
            guarded("the crosshair's pick", () -> client.f_91063_.m_109087_(1.0F));
            Screen screen = client.f_91080_;
            if (screen != null) guarded("the screen's tick", screen::m_86600_);
            // While an item is in use, it is let go once the use key is up, by the client's player and, as the game's client
            // sends the release, the server's; and the attack, use and pick-block keys' clicks are dropped.
            if (player.m_6117_()) {
                if (!client.f_91066_.f_92095_.m_90857_()) {
                    local.m_21253_();
                    player.m_21253_();
                }
                for (KeyMapping key : new KeyMapping[] {client.f_91066_.f_92096_, client.f_91066_.f_92095_, client.f_91066_.f_92097_})
                    while (key.m_90859_());
            }
            // With no screen open, each click of the attack key first goes to Forge's InteractionKeyMappingTriggered, then,
            // unless that is canceled, to what the crosshair picks (see attack).
            while (client.f_91080_ == null && client.f_91066_.f_92096_.m_90859_()) {
                InputEvent.InteractionKeyMappingTriggered click = new InputEvent.InteractionKeyMappingTriggered(0, client.f_91066_.f_92096_, InteractionHand.MAIN_HAND);
                post(click);
                if (!click.isCanceled()) attack(client.f_91077_);
            }
            // Each click of the use key goes to Forge's InteractionKeyMappingTriggered for each hand in turn; unless it is
            // canceled, the server's player uses that hand on what the crosshair picks (see use).
            while (client.f_91080_ == null && client.f_91066_.f_92095_.m_90859_())
                for (InteractionHand hand : InteractionHand.values()) {
                    InputEvent.InteractionKeyMappingTriggered click = new InputEvent.InteractionKeyMappingTriggered(1, client.f_91066_.f_92095_, hand);
                    post(click);
                    if (click.isCanceled() || use(hand, client.f_91077_)) break;
                }
            // Each click of the pick-block key picks the block the crosshair picks (see pickBlock).
            while (client.f_91080_ == null && client.f_91066_.f_92097_.m_90859_()) pickBlock(client.f_91077_);
            // The attack key held on a block goes on breaking it (MultiPlayerGameMode's continueDestroyBlock); else that stops.
            if (client.f_91080_ == null && client.f_91066_.f_92096_.m_90857_() && !player.m_6117_() && client.f_91077_ instanceof BlockHitResult on
                    && on.m_6662_() == HitResult.Type.BLOCK && !client.f_91073_.m_8055_(on.m_82425_()).m_60795_())
                client.f_91072_.m_105283_(on.m_82425_(), on.m_82434_());
            else client.f_91072_.m_105276_();
            // Each click of the inventory key opens the inventory screen (the creative one for a player with infinite
            // items), unless Forge's ScreenEvent.Opening cancels it.
            while (client.f_91080_ == null && client.f_91066_.f_92092_.m_90859_())
                client.m_91152_(player.m_150110_().f_35937_ ? new CreativeModeInventoryScreen(local, FeatureFlags.f_244332_, true)
                        : new InventoryScreen(local));
            post(new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.START, client.f_91073_, HAVE_TIME));
            post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, local));
            // Of the client's level only the local player ticks here; the game's client also ticks
            // the client level and its other entities each tick.
            guarded("the client player's tick", local::m_8119_);
            post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, local));
            post(new TickEvent.LevelTickEvent(LogicalSide.CLIENT, TickEvent.Phase.END, client.f_91073_, HAVE_TIME));
            client.f_91060_.m_109823_();
            guarded("the sounds' tick", () -> client.m_91106_().m_120389_(client.m_91104_()));
            post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            deliver("to the server", LocalConnection::drainServer);
            if (Boolean.parseBoolean(System.getProperty("host.frames", "true"))) Frames.render(client);
        }
    }

    /** An attack click as the game's: an entity picked gets Forge's AttackEntityEvent on the client and, uncanceled, the server's
     * player strikes it (not a spectator); a block starts being broken (MultiPlayerGameMode's startDestroyBlock, which a
     * spectator doesn't); on nothing LeftClickEmpty goes to the client's player. */
    private static void attack(HitResult hit) {
        if (hit instanceof EntityHitResult on) {
            if (!player.m_5833_() && !FORGE.post(new AttackEntityEvent(client.f_91074_, on.m_82443_())))
                LocalConnection.enqueue(NetworkDirection.PLAY_TO_SERVER, () -> player.m_5706_(on.m_82443_()));
        } else if (hit instanceof BlockHitResult on && on.m_6662_() == HitResult.Type.BLOCK) {
            if (!client.f_91073_.m_8055_(on.m_82425_()).m_60795_()) client.f_91072_.m_105269_(on.m_82425_(), on.m_82434_());
        } else if (hit == null || hit.m_6662_() == HitResult.Type.MISS) post(new PlayerInteractEvent.LeftClickEmpty(client.f_91074_));
    }

    /** The pick-block key as the game's (Forge's onPickBlock): unless Forge's InteractionKeyMappingTriggered is canceled, a
     * creative player gets the clone item of the block picked (Forge's getCloneItemStack, with the hit) in the hand: the
     * hotbar slot holding it is selected, else an empty one (or the selected one) takes it, and the server's inventory is told. */
    private static void pickBlock(HitResult hit) {
        LocalPlayer local = client.f_91074_;
        if (!(hit instanceof BlockHitResult on) || on.m_6662_() != HitResult.Type.BLOCK || !local.m_150110_().f_35937_) return;
        InputEvent.InteractionKeyMappingTriggered click = new InputEvent.InteractionKeyMappingTriggered(2, client.f_91066_.f_92097_, InteractionHand.MAIN_HAND);
        post(click);
        BlockState state = client.f_91073_.m_8055_(on.m_82425_());
        if (click.isCanceled() || state.m_60795_()) return;
        ItemStack stack = state.m_60734_().getCloneItemStack(state, on, client.f_91073_, on.m_82425_(), local);
        if (stack.m_41619_()) return;
        Inventory inventory = local.m_150109_();
        int slot = IntStream.range(0, 9).filter(i -> ItemStack.m_150942_(inventory.m_8020_(i), stack)).findFirst()
                .orElse(IntStream.range(0, 9).map(i -> (inventory.f_35977_ + i) % 9).filter(i -> inventory.m_8020_(i).m_41619_()).findFirst().orElse(inventory.f_35977_));
        boolean held = ItemStack.m_150942_(inventory.m_8020_(slot), stack);
        inventory.f_35977_ = slot;
        LocalConnection.enqueue(NetworkDirection.PLAY_TO_SERVER, () -> {
            player.f_8906_.handleSetCarriedItem(slot);
            if (!held) player.m_150109_().m_6836_(slot, stack);
        });
    }

    /** A hand used as the game does (a spectator uses none): Forge's event goes first to the client's player (with an empty
     * hand and nothing picked, RightClickEmpty), then, as the use packets reach the server, to the server's player, who
     * uses the hand on the entity picked (EntityInteract, then the entity's interact, then the item's on a living one), or the block (RightClickBlock, the
     * block's use, then the item's use on it), then the item itself unless it cools down (RightClickItem, then its use,
     * whose stack the hand then holds); true once one consumes the click. A canceled event on the server gives its
     * cancellation result. */
    private static boolean use(InteractionHand hand, HitResult hit) {
        LocalPlayer local = client.f_91074_;
        ItemStack stack = player.m_21120_(hand);
        if (player.m_5833_()) return true;
        if (stack.m_41619_() && (hit == null || hit.m_6662_() == HitResult.Type.MISS)) post(new PlayerInteractEvent.RightClickEmpty(local, hand));
        if (hit instanceof EntityHitResult on) {
            post(new PlayerInteractEvent.EntityInteract(local, hand, on.m_82443_()));
            PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, hand, on.m_82443_());
            post(event);
            if ((event.isCanceled() ? event.getCancellationResult() : on.m_82443_().m_6096_(player, hand)).m_19077_()
                    || !event.isCanceled() && !stack.m_41619_() && on.m_82443_() instanceof LivingEntity living
                    && stack.m_41720_().m_6880_(stack, player, living, hand).m_19077_()) return true;
        } else if (hit instanceof BlockHitResult on && on.m_6662_() == HitResult.Type.BLOCK) {
            post(new PlayerInteractEvent.RightClickBlock(local, hand, on.m_82425_(), on));
            PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, on.m_82425_(), on);
            post(event);
            BlockState state = player.m_9236_().m_8055_(on.m_82425_());
            if (event.isCanceled() ? event.getCancellationResult().m_19077_()
                    : state.m_60734_().m_6227_(state, player.m_9236_(), on.m_82425_(), player, hand, on).m_19077_()
                    || !stack.m_41619_() && stack.m_41720_().m_6225_(new UseOnContext(player, hand, on)).m_19077_()) return true;
        }
        if (stack.m_41619_() || player.m_36335_().m_41519_(stack.m_41720_())) return false;
        post(new PlayerInteractEvent.RightClickItem(local, hand));
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        post(event);
        if (event.isCanceled()) return event.getCancellationResult().m_19077_();
        InteractionResultHolder<ItemStack> used = stack.m_41720_().m_7203_(player.m_9236_(), player, hand);
        player.m_21008_(hand, used.m_19095_());
        return used.m_19089_().m_19077_();
    }

    /** Posts a game event; a listener that fails is reported and the game goes on. */
    private static void post(Event event) {
        post(FORGE, event);
    }

    static void post(IEventBus bus, Event event) {
        // A listener's exception is caught and reported here, where Forge's event bus hands it to
        // its exception handler and then throws it on to the code that posted the event.
        guarded(event.getClass().getName().substring(event.getClass().getPackageName().length() + 1).replace('$', '.'), () -> bus.post(event));
    }

    /** Runs the messages waiting for one side; one that fails is reported and the rest still run. */
    private static void deliver(String where, IntSupplier drain) {
        while (true) {
            try {
                drain.getAsInt();
                return;
            } catch (RuntimeException e) {
                report("a message " + where, e);
            }
        }
    }

    static void guarded(String what, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException e) {
            report(what, e);
        }
    }

    /** Reports a failure once: on standard output one line, on standard error its stack trace. */
    private static void report(String what, Throwable e) {
        StackTraceElement[] at = e.getStackTrace();
        if (!REPORTED.add(what + e + (at.length > 0 ? at[0] : ""))) return;
        System.out.println("[host] " + what + " failed: " + e);
        e.printStackTrace();
    }

    /** The server stops: stopping event, the players still on are disconnected (each leaves), the levels unload, stopped event. */
    private static void stopServer() {
        post(new ServerStoppingEvent(server));
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_()))
            guarded("a player's leaving", () -> p.f_8906_.m_9942_(Component.m_237113_("Server closed")));
        LocalConnection.setPlayer(null);
        // The levels unload without being saved; Minecraft's server saves its players and levels
        // as it stops.
        for (ServerLevel level : server.m_129785_()) post(new LevelEvent.Unload(level));
        post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.handleServerStopped(server);
        System.out.println("[host] server stopped");
    }

    /** Prints a line the player sees; a chat or action-bar message first passes the client's chat event, as it arrives. */
    static void show(String where, Component message) {
        if (!where.contains("title")) {
            ClientChatReceivedEvent arrived = new ClientChatReceivedEvent(message);
            if (MinecraftForge.EVENT_BUS.post(arrived)) return;
            message = arrived.getMessage();
        }
        System.out.println("[" + where + "] " + message.getString());
    }

    /** The logged-in player: what it is told is what its client shows, so the host prints it. */
    private static final class HostPlayer extends ServerPlayer {
        HostPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
            super(server, level, profile);
        }

        @Override
        public void m_213846_(Component message) {
            super.m_213846_(message);
            show("chat", message);
        }

        @Override
        public void m_5661_(Component message, boolean actionBar) {
            super.m_5661_(message, actionBar);
            show(actionBar ? "action bar" : "chat", message);
        }

        @Override
        public void m_240418_(Component message, boolean overlay) {
            super.m_240418_(message, overlay);
            show(overlay ? "action bar" : "chat", message);
        }
    }

    /** The player's connection: titles it carries are what the client shows, so the host prints them; the slot it is sent
     * to hold (the carried-item packet) the client's player selects. */
    private static final class HostConnection extends ServerGamePacketListenerImpl {
        HostConnection(MinecraftServer server, ServerPlayer player) {
            super(server, player);
        }

        @Override
        public void m_9829_(Packet<?> packet) {
            super.m_9829_(packet);
            if (packet instanceof ClientboundSetTitleTextPacket title) show("title", title.getText());
            if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) show("subtitle", subtitle.getText());
            if (packet instanceof ClientboundSetCarriedItemPacket carried)
                LocalConnection.enqueue(NetworkDirection.PLAY_TO_CLIENT, () -> client.f_91074_.m_150109_().f_35977_ = carried.getSlot());
        }
    }
}
