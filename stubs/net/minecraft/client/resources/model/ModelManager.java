// Stand-in for Minecraft 1.20.1's ModelManager: the client's baked models, handed to armour layers (the mod reads nothing from it).
package net.minecraft.client.resources.model;

public class ModelManager {
}
