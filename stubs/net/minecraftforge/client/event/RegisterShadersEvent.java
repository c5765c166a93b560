// Stand-in for Forge's RegisterShadersEvent (1.20.1): collects the shaders mods register, with what to call once each is loaded.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.eventbus.api.Event;

public class RegisterShadersEvent extends Event {
    private final List<ShaderInstance> shaders = new ArrayList<>();

    /** Registers the shader and hands it to the callback (the stand-in's shaders are ready at once). */
    public void registerShader(ShaderInstance shaderInstance, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shaderInstance);
        onLoaded.accept(shaderInstance);
    }

    /** What was registered. */
    public List<ShaderInstance> getShaders() {
        return shaders;
    }
}
