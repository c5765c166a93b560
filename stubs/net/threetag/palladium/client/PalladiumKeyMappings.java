// Stand-in for Palladium: the five ability keys, one for each slot of the selected ability bar list. A press of a
// slot's key, for an unlocked ability whose conditions want a key, is sent to the server, and so is its release.
// (Forge posts Palladium's RegisterKeyMappingsEvent on Palladium's own mod bus, which the host doesn't have; the
// keys work as made.)
package net.threetag.palladium.client;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.network.AbilityKeyPressedMessage;
import net.threetag.palladium.network.PalladiumNetwork;
import net.threetag.palladium.power.ability.AbilityInstance;
import org.lwjgl.glfw.GLFW;

public class PalladiumKeyMappings {
    public static final String CATEGORY = "key.palladium.categories.abilities";
    public static final KeyMapping[] ABILITY_KEYS = new KeyMapping[5];
    private static final AbilityInstance[] HELD = new AbilityInstance[5];

    static {
        int[] keys = {GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_B, GLFW.GLFW_KEY_N, GLFW.GLFW_KEY_M, GLFW.GLFW_KEY_COMMA};
        for (int i = 0; i < 5; i++) ABILITY_KEYS[i] = new KeyMapping("key.palladium.ability_" + (i + 1), keys[i], CATEGORY);
    }

    public static void init() {
        MinecraftForge.EVENT_BUS.addListener(PalladiumKeyMappings::onClientTick);
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (int i = 0; i < 5; i++) {
            while (ABILITY_KEYS[i].m_90859_()) {
                AbilityInstance ability = slot(i);
                if (ability == null || !ability.isUnlocked() || !needsKey(ability)) continue;
                PalladiumNetwork.CHANNEL.sendToServer(new AbilityKeyPressedMessage(ability.getReference(), true));
                HELD[i] = ability;
            }
            if (HELD[i] != null && !ABILITY_KEYS[i].m_90857_()) {
                PalladiumNetwork.CHANNEL.sendToServer(new AbilityKeyPressedMessage(HELD[i].getReference(), false));
                HELD[i] = null;
            }
        }
    }

    /** The ability in that slot of the selected list, if any. */
    private static AbilityInstance slot(int i) {
        AbilityBarRenderer.AbilityList list = AbilityBarRenderer.getSelectedList();
        return list == null ? null : list.getDisplayedAbilities()[i];
    }

    private static boolean needsKey(AbilityInstance ability) {
        for (Condition condition : ability.getConfiguration().getEnablingConditions())
            if (condition.needsKey()) return true;
        return false;
    }
}
