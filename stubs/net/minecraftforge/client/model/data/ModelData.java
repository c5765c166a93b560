// Stand-in for Forge 1.20.1 (client API): the extra data a baked model is asked with, written from the mod's callers.
package net.minecraftforge.client.model.data;

/** Data a block hands its model; the mod only passes the empty one. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
