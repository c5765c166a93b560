// Stand-in for Minecraft 1.20.1's client Options: the key mappings and the options the mod reads or sets, kept as values; the
// key bindings are read from the game directory's options.txt.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.sounds.SoundSource;

public class Options {
    /** keyUp */
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement");
    /** keyLeft */
    public final KeyMapping f_92086_ = new KeyMapping("key.left", 65, "key.categories.movement");
    /** keyDown */
    public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, "key.categories.movement");
    /** keyRight */
    public final KeyMapping f_92088_ = new KeyMapping("key.right", 68, "key.categories.movement");
    /** keyJump */
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", 32, "key.categories.movement");
    /** keyShift */
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, "key.categories.movement");
    /** keySprint */
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", 341, "key.categories.movement");
    /** keyInventory */
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    /** keySwapOffhand */
    public final KeyMapping f_92093_ = new KeyMapping("key.swapOffhand", 70, "key.categories.inventory");
    /** keyDrop */
    public final KeyMapping f_92094_ = new KeyMapping("key.drop", 81, "key.categories.inventory");
    /** keyUse */
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    /** keyAttack */
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    /** keyPickItem */
    public final KeyMapping f_92097_ = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    /** keyMappings */
    public KeyMapping[] f_92056_ = {f_92096_, f_92095_, f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92090_,
            f_92091_, f_92094_, f_92092_, f_92093_, f_92097_};

    /** hideGui */
    public boolean f_92062_;
    /** renderDebug */
    public boolean f_92063_;
    /** smoothCamera */
    public boolean f_92126_;

    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<Boolean> entityShadows = new OptionInstance<>(true);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final Map<SoundSource, Float> soundSourceVolumes = new HashMap<>();

    /** getCameraType */
    public CameraType m_92176_() {
        return cameraType;
    }

    /** setCameraType */
    public void m_92157_(CameraType type) {
        cameraType = type;
    }

    /** fov */
    public OptionInstance<Integer> m_231837_() {
        return fov;
    }

    /** fovEffectScale */
    public OptionInstance<Double> m_231925_() {
        return fovEffectScale;
    }

    /** bobView */
    public OptionInstance<Boolean> m_231830_() {
        return bobView;
    }

    /** entityShadows */
    public OptionInstance<Boolean> m_231818_() {
        return entityShadows;
    }

    /** cloudStatus */
    public OptionInstance<CloudStatus> m_232050_() {
        return cloudStatus;
    }

    /** getEffectiveRenderDistance */
    public int m_193772_() {
        // This is always the render distance option, unlike Minecraft, which takes the lower of it
        // and the server's view distance when the server sets one.
        return renderDistance.m_231551_();
    }

    /** getSoundSourceVolume */
    public float m_92147_(SoundSource source) {
        // This is always 1.0 here because nothing fills the map; Minecraft gives the volume saved
        // for that source in the options file.
        return soundSourceVolumes.getOrDefault(source, 1.0F);
    }

    /**
     * load, of the key bindings: each {@code key_<name>:<key>} line binds that mapping to the key, named as the game writes
     * it ({@code key.keyboard.k}, {@code key.keyboard.space}, {@code key.keyboard.left.shift}, {@code key.mouse.left},
     * {@code key.mouse.4}, ...: see InputConstants.getKey); another name unbinds it.
     */
    public void load(Path file) {
        if (!Files.exists(file)) return;
        try {
            for (String line : Files.readAllLines(file)) {
                int colon = line.indexOf(':');
                if (!line.startsWith("key_") || colon < 0) continue;
                for (KeyMapping mapping : f_92056_)
                    if (mapping.m_90860_().equals(line.substring(4, colon))) mapping.m_90848_(InputConstants.m_84851_(line.substring(colon + 1).strip()));
            }
        } catch (IOException e) {
            // A read failure is thrown here, unlike Minecraft, which logs it and keeps the options
            // it already has.
            throw new UncheckedIOException(e);
        }
    }
}
