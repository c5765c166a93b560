// Stand-in for Palladium: the loaded powers by id (one manager for the server side, one for the client
// side) and each entity's power handler. As the server loads its data, each data/NAMESPACE/palladium/powers/PATH.json
// of its data packs becomes the server's power NAMESPACE:PATH; a player logging in is sent them.
package net.threetag.palladium.power;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.PacketDistributor;
import net.threetag.palladium.network.PalladiumNetwork;
import net.threetag.palladium.network.SyncPowerListMessage;

public class PowerManager {
    private static final PowerManager SERVER = new PowerManager(false);
    private static final PowerManager CLIENT = new PowerManager(true);
    private static final Map<LivingEntity, IPowerHandler> HANDLERS = new WeakHashMap<>();

    private final boolean client;
    public Map<ResourceLocation, Power> byName = ImmutableMap.of();

    private PowerManager(boolean client) {
        this.client = client;
    }

    public static void init() {
        MinecraftForge.EVENT_BUS.addListener(PowerManager::onLoggedIn);
    }

    /** The server's powers, made from the power files of its data packs by id. */
    public static void load(Map<ResourceLocation, JsonObject> files) {
        Map<ResourceLocation, Power> powers = new LinkedHashMap<>();
        files.forEach((id, json) -> powers.put(id, Power.fromJSON(id, json)));
        SERVER.byName = ImmutableMap.copyOf(powers);
    }

    private static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            PalladiumNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SyncPowerListMessage(SERVER.byName.values()));
    }

    public static PowerManager getInstance(boolean client) {
        return client ? CLIENT : SERVER;
    }

    public static PowerManager getInstance(Level level) {
        return getInstance(level != null && level.f_46443_);
    }

    public Power getPower(ResourceLocation id) {
        Power power = this.byName.get(id);
        return power == null && this.client ? ClientPowerManager.getPower(id) : power;
    }

    public static Optional<IPowerHandler> getPowerHandler(LivingEntity entity) {
        if (entity == null) return Optional.empty();
        synchronized (HANDLERS) {
            return Optional.of(HANDLERS.computeIfAbsent(entity, e -> new Handler()));
        }
    }

    /** An entity's power holders, kept as they are put in. */
    private static class Handler implements IPowerHandler {
        private final Map<ResourceLocation, IPowerHolder> holders = new LinkedHashMap<>();

        @Override
        public Map<ResourceLocation, IPowerHolder> getPowerHolders() {
            return this.holders;
        }
    }
}
