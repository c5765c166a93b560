// Stand-in for Minecraft 1.20.1 (the host): the values a loot table is rolled with (LootParams), written from the mod's callers.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootParams {
    public static class Builder {
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        /** withOptionalParameter */
        public <T> Builder m_287289_(LootContextParam<T> param, @Nullable T value) {
            params.put(param, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        @Nullable public <T> T m_287159_(LootContextParam<T> param) { return (T) params.get(param); }
    }
}
