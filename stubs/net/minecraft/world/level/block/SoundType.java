// Stand-in for Minecraft 1.20.1 (the host): the sounds of a block (SoundType); the mod only compares and passes them, so each is a distinct value, written from the mod's callers.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType f_56725_ = new SoundType("f_56725_");
    public static final SoundType f_56736_ = new SoundType("f_56736_");
    public static final SoundType f_56740_ = new SoundType("f_56740_");
    public static final SoundType f_56742_ = new SoundType("f_56742_");
    public static final SoundType f_56743_ = new SoundType("f_56743_");
    public static final SoundType f_56744_ = new SoundType("f_56744_");
    public static final SoundType f_56749_ = new SoundType("f_56749_");
    public static final SoundType f_154663_ = new SoundType("f_154663_");
    public static final SoundType f_243772_ = new SoundType("f_243772_");
    public static final SoundType f_244244_ = new SoundType("f_244244_");
    public static final SoundType f_271497_ = new SoundType("f_271497_");
    /**
     * Only a label is kept; Minecraft's sound type carries volume, pitch and the sound events.
     */
    private final String name;

    private SoundType(String name) { this.name = name; }

    @Override public String toString() { return "SoundType " + name; }
}
