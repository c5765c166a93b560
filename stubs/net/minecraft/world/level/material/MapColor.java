// Stand-in for Minecraft 1.20.1 (the host): a block's colour on maps (MapColor); the mod only compares and passes them, so each is a distinct value, written from the mod's callers.
package net.minecraft.world.level.material;

public final class MapColor {
    private static int count;
    public static final MapColor f_283808_ = new MapColor();
    public static final MapColor f_283748_ = new MapColor();
    public static final MapColor f_283757_ = new MapColor();
    public static final MapColor f_283811_ = new MapColor();
    public static final MapColor f_283818_ = new MapColor();
    public static final MapColor f_283828_ = new MapColor();
    public static final MapColor f_283856_ = new MapColor();
    public static final MapColor f_283915_ = new MapColor();
    public static final MapColor f_283933_ = new MapColor();
    public static final MapColor f_283942_ = new MapColor();
    public static final MapColor f_283947_ = new MapColor();
    /**
     * Ids here only count creation order and no colour value is kept, unlike Minecraft, where each
     * map colour carries its own id and RGB colour.
     */
    private final int id;

    private MapColor() { this.id = count++; }

    @Override public String toString() { return "MapColor#" + id; }
}
