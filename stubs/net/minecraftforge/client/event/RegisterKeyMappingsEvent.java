// Stand-in for Forge's RegisterKeyMappingsEvent (1.20.1): collects the key mappings mods register, for the host to add to the options.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping key) {
        // The mapping is only collected here, while Forge's register adds it to the game options'
        // key mappings at once.
        mappings.add(key);
    }

    /** What was registered. */
    public List<KeyMapping> getMappings() {
        return Collections.unmodifiableList(mappings);
    }
}
