// Stand-in for the Palladium mod: a plain type written from the mod's callers, not the real one.
package net.threetag.palladium.power;

public class PowerManager {
}
