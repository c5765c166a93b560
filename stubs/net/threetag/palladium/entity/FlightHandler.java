// Stand-in for Palladium: a player's flight state, kept as set.
package net.threetag.palladium.entity;

public class FlightHandler {
    private FlightType flightType = FlightType.NONE;
    private boolean propelling;

    public FlightType getFlightType() {
        return this.flightType;
    }

    public void setFlightType(FlightType flightType) {
        this.flightType = flightType;
    }

    public boolean isPropelling() {
        return this.propelling;
    }

    public void setPropelling(boolean propelling) {
        this.propelling = propelling;
    }

    public enum FlightType {
        NONE, NORMAL, HOVERING, LEVITATION;

        public boolean isNotNull() {
            return this != NONE;
        }
    }
}
