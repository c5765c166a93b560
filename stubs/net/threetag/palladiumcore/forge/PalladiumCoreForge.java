// Stand-in for the PalladiumCore mod: a plain type written from the mod's callers, not the real one.
package net.threetag.palladiumcore.forge;

public class PalladiumCoreForge {
}
