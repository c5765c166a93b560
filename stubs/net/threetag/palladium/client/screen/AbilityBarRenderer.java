// Stand-in for the Palladium mod: a plain type written from the mod's callers, not the real one.
package net.threetag.palladium.client.screen;

public class AbilityBarRenderer {
    public static class AbilityList {
    }
    public static class Position {
    }
}
