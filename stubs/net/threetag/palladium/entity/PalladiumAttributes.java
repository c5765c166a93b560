// Stand-in for Palladium: the attributes Palladium adds (flight speeds).
package net.threetag.palladium.entity;

import java.util.function.Supplier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public class PalladiumAttributes {
    /**
     * Never registered in this stub, unlike Palladium, which registers its flight attributes.
     */
    private static final Attribute FLIGHT_SPEED_ATTRIBUTE = new RangedAttribute("attribute.name.palladium.flight_speed", 0.0D, 0.0D, 1024.0D).m_22084_(true);
    private static final Attribute FLIGHT_SPRINT_SPEED_ATTRIBUTE = new RangedAttribute("attribute.name.palladium.flight_sprint_speed", 0.0D, 0.0D, 1024.0D).m_22084_(true);

    public static final Supplier<Attribute> FLIGHT_SPEED = () -> FLIGHT_SPEED_ATTRIBUTE;
    public static final Supplier<Attribute> FLIGHT_SPRINT_SPEED = () -> FLIGHT_SPRINT_SPEED_ATTRIBUTE;
}
