// Stand-in for Palladium: what Palladium adds to every player (its flight state).
package net.threetag.palladium.entity;

public interface PalladiumPlayerExtension {
    FlightHandler palladium$getFlightHandler();
}
