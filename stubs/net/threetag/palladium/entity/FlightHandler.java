// Stand-in for Palladium: a player's flight state (no Palladium flight runs in the stand-in: not flying).
package net.threetag.palladium.entity;

public class FlightHandler {
    private final FlightType flightType = FlightType.NONE;
    private final boolean propelling = false;

    public FlightType getFlightType() {
        return this.flightType;
    }

    public boolean isPropelling() {
        return this.propelling;
    }

    public enum FlightType {
        NONE, NORMAL, HOVERING, LEVITATION;

        public boolean isNotNull() {
            return this != NONE;
        }
    }
}
