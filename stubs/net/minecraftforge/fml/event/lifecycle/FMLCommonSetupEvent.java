// Stand-in for Forge 1.20.1: a plain type written from the mod's callers, not the real one.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
