// Stand-in for Minecraft 1.20.1 (the host): the structure templates (StructureTemplateManager); the stand-in loads none, written from the mod's callers.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/**
 * Empty in this stub, unlike Minecraft, whose manager loads and caches structure templates.
 */
public class StructureTemplateManager {
}
