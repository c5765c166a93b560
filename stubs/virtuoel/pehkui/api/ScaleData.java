// Stand-in for Pehkui: an entity's scale of one type (1: nothing in the stand-in rescales entities).
package virtuoel.pehkui.api;

public class ScaleData {
    /**
     * Always 1 here; Pehkui's scale can be set.
     */
    private final float scale = 1.0F;

    public float getScale() {
        return this.scale;
    }
}
