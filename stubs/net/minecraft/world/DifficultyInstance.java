// Stand-in for Minecraft 1.20.1 (the host): the local difficulty a level reports for a place (the mod only passes it on to finalizeSpawn).
package net.minecraft.world;

public class DifficultyInstance {
}
