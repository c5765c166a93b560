// Stand-in for Pehkui: its scale types; BASE is an entity's overall size (1 unless changed).
package virtuoel.pehkui.api;

public class ScaleTypes {
    public static final ScaleType BASE = new ScaleType();
}
