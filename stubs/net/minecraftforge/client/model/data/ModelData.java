// Stand-in for Forge's ModelData (1.20.1): extra data for a model; the mod only passes the empty one.
package net.minecraftforge.client.model.data;

/**
 * Holds no properties, unlike Forge's.
 */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
