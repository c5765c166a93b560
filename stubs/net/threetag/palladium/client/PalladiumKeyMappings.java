// Stand-in for Palladium: the five ability keys, one for each slot of the selected ability bar list, the key that
// switches the bar to its next list (Y) and the key that opens the powers screen (U). A press of a slot's key, for an
// unlocked ability whose conditions want a key, is sent to the server, and so is its release; an ability wheel's key
// opens its wheel instead. The keys are registered on the mod bus Palladium starts on, so options.txt binds them.
package net.threetag.palladium.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.client.screen.AbilityWheelScreen;
import net.threetag.palladium.client.screen.power.PowersScreen;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.network.AbilityKeyPressedMessage;
import net.threetag.palladium.network.PalladiumNetwork;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityWheelAbility;
import org.lwjgl.glfw.GLFW;

public class PalladiumKeyMappings {
    public static final String CATEGORY = "key.palladium.categories.abilities";
    public static final KeyMapping[] ABILITY_KEYS = new KeyMapping[5];
    public static final KeyMapping SWITCH_ABILITY_LIST = new KeyMapping("key.palladium.switch_ability_list", GLFW.GLFW_KEY_Y, CATEGORY);
    public static final KeyMapping OPEN_POWERS = new KeyMapping("key.palladium.open_powers", GLFW.GLFW_KEY_U, CATEGORY);
    private static final AbilityInstance[] HELD = new AbilityInstance[5];

    static {
        int[] keys = {GLFW.GLFW_KEY_V, GLFW.GLFW_KEY_B, GLFW.GLFW_KEY_N, GLFW.GLFW_KEY_M, GLFW.GLFW_KEY_COMMA};
        for (int i = 0; i < 5; i++) ABILITY_KEYS[i] = new KeyMapping("key.palladium.ability_" + (i + 1), keys[i], CATEGORY);
    }

    public static void init(IEventBus modBus) {
        modBus.addListener(PalladiumKeyMappings::onRegisterKeys);
        MinecraftForge.EVENT_BUS.addListener(PalladiumKeyMappings::onClientTick);
    }

    private static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        for (KeyMapping key : ABILITY_KEYS) event.register(key);
        event.register(SWITCH_ABILITY_LIST);
        event.register(OPEN_POWERS);
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        while (SWITCH_ABILITY_LIST.m_90859_()) AbilityBarRenderer.scroll(true);
        while (OPEN_POWERS.m_90859_()) Minecraft.m_91087_().m_91152_(new PowersScreen());
        for (int i = 0; i < 5; i++) {
            while (ABILITY_KEYS[i].m_90859_()) {
                AbilityInstance ability = slot(i);
                if (ability == null || !ability.isUnlocked() || !needsKey(ability)) continue;
                if (ability.getConfiguration().getAbility() instanceof AbilityWheelAbility) {
                    Minecraft.m_91087_().m_91152_(new AbilityWheelScreen(AbilityWheelAbility.getWheel(ability)));
                    continue;
                }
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
