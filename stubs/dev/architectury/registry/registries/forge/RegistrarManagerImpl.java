// Stand-in for the Architectury mod: a plain type written from the mod's callers, not the real one.
package dev.architectury.registry.registries.forge;

public class RegistrarManagerImpl {
}
