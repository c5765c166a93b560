// Stand-in for Architectury on Forge: its registrar manager; RegistryProviderImpl is a mod's provider of
// registrars (the registries it made, the listeners waiting on them and the registries still to build).
package dev.architectury.registry.registries.forge;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public class RegistrarManagerImpl {
    /**
     * Only fields and a constructor, with none of Architectury's registering or listening methods,
     * so nothing fills these.
     */
    public static class RegistryProviderImpl {
        private static final Map<ResourceKey<Registry<?>>, Object> CUSTOM_REGS = new HashMap<>();

        private final String modId;
        private final Map<Object, Object> registry = new HashMap<>();
        private final Multimap<Object, Object> listeners = ArrayListMultimap.create();
        private List<Object> builders = new ArrayList<>();

        public RegistryProviderImpl(String modId) {
            this.modId = modId;
        }
    }
}
