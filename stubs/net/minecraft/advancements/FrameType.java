// Stand-in for Minecraft 1.20.1 (the host): the frame of an advancement's icon (FrameType), written from the mod's callers.
package net.minecraft.advancements;

public enum FrameType { TASK, CHALLENGE, GOAL }
