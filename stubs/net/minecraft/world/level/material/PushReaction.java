// Stand-in for Minecraft 1.20.1 (the host): how a block reacts to pistons (PushReaction), written from the mod's callers.
package net.minecraft.world.level.material;

public enum PushReaction { NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY }
