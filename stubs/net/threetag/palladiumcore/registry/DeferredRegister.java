// Stand-in for PalladiumCore: queues entries for a Palladium registry and puts them in when the registry's
// RegisterEvent is posted on the mod bus that PalladiumCoreForge knows for the mod id (at once when there is none).
package net.threetag.palladiumcore.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegisterEvent;
import net.threetag.palladiumcore.forge.PalladiumCoreForge;

public class DeferredRegister<T> {
    private final String modId;
    private final PalladiumRegistry<T> registry;
    private final List<Entry<T, ?>> entries = new ArrayList<>();
    private boolean registered;
    private boolean filled;

    private record Entry<T, R extends T>(RegistrySupplier<R> handle, Supplier<? extends R> supplier) {
        void fill(PalladiumRegistry<T> registry) {
            R value = this.supplier.get();
            registry.register(this.handle.getId(), value);
            this.handle.set(value);
        }
    }

    private DeferredRegister(String modId, PalladiumRegistry<T> registry) {
        this.modId = modId;
        this.registry = registry;
    }

    public static <T> DeferredRegister<T> create(String modId, PalladiumRegistry<T> registry) {
        return new DeferredRegister<>(modId, registry);
    }

    public <R extends T> RegistrySupplier<R> register(String id, Supplier<? extends R> supplier) {
        RegistrySupplier<R> handle = new RegistrySupplier<>(new ResourceLocation(this.modId, id));
        Entry<T, R> entry = new Entry<>(handle, supplier);
        this.entries.add(entry);
        if (this.filled) entry.fill(this.registry);
        return handle;
    }

    public void register() {
        if (this.registered) return;
        this.registered = true;
        IEventBus bus = PalladiumCoreForge.getModEventBus(this.modId);
        if (bus == null) {
            this.fill();
            return;
        }
        bus.addListener(this::onRegister);
    }

    private void onRegister(RegisterEvent event) {
        if (event.getRegistryKey().equals(this.registry.getRegistryKey())) this.fill();
    }

    private void fill() {
        if (this.filled) return;
        this.filled = true;
        for (Entry<T, ?> entry : this.entries) entry.fill(this.registry);
    }
}
