// Stand-in for Palladium: its client settings (where the ability bar is drawn).
package net.threetag.palladium;

import java.util.function.Supplier;
import net.threetag.palladium.client.screen.AbilityBarRenderer;

public class PalladiumConfig {
    public static class Client {
        public static Supplier<AbilityBarRenderer.Position> ABILITY_BAR_POSITION = () -> AbilityBarRenderer.Position.TOP_LEFT;
    }
}
