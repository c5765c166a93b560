// Stand-in for PalladiumCore: the handle a DeferredRegister gives back for one entry; get() answers once the
// entry has been put in its registry.
package net.threetag.palladiumcore.registry;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class RegistrySupplier<T> implements Supplier<T> {
    private final ResourceLocation id;
    private T value;

    RegistrySupplier(ResourceLocation id) {
        this.id = id;
    }

    void set(T value) {
        this.value = value;
    }

    public ResourceLocation getId() {
        return this.id;
    }

    @Override
    public T get() {
        if (this.value == null) throw new IllegalStateException("Registry entry not present: " + this.id);
        return this.value;
    }
}
