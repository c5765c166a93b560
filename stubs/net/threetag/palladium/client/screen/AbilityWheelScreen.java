// Stand-in for Palladium: the screen of an ability wheel, a plain ring of its abilities in equal slices around the
// screen's centre, the first at the top and the rest clockwise. A click in a slice uses its ability as its own key
// would (a press and a release go to the server) and closes the wheel. Drawing does nothing in the stand-in.
package net.threetag.palladium.client.screen;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.screens.Screen;
import net.threetag.palladium.network.AbilityKeyPressedMessage;
import net.threetag.palladium.network.PalladiumNetwork;
import net.threetag.palladium.power.ability.AbilityInstance;

public class AbilityWheelScreen extends Screen {
    private final List<AbilityInstance> abilities;

    public AbilityWheelScreen(List<AbilityInstance> abilities) {
        super(Component.m_237119_());
        this.abilities = abilities;
    }

    /** isPauseScreen */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /** mouseClicked */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || this.abilities.isEmpty()) return false;
        int count = this.abilities.size();
        double turn = Math.atan2(mouseX - this.f_96543_ / 2.0, this.f_96544_ / 2.0 - mouseY) / (2 * Math.PI) + 0.5 / count;
        AbilityInstance ability = this.abilities.get((int) Math.floor((turn - Math.floor(turn)) * count) % count);
        PalladiumNetwork.CHANNEL.sendToServer(new AbilityKeyPressedMessage(ability.getReference(), true));
        PalladiumNetwork.CHANNEL.sendToServer(new AbilityKeyPressedMessage(ability.getReference(), false));
        m_7379_();
        return true;
    }
}
