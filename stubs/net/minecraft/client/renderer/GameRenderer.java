// Stand-in for Minecraft 1.20.1's GameRenderer: keeps the main camera, the light texture and the loaded post effect; rendering does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.resources.ResourceLocation;

public class GameRenderer {
    private static final ShaderInstance positionTexShader = new ShaderInstance("position_tex");
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private PostChain postEffect;

    /** getPositionTexShader */
    public static ShaderInstance m_172820_() {
        return positionTexShader;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** lightTexture */
    public LightTexture m_109154_() {
        return lightTexture;
    }

    /** currentEffect */
    public PostChain m_109149_() {
        return postEffect;
    }

    /** loadEffect */
    public void m_109128_(ResourceLocation location) {
        postEffect = new PostChain(location);
    }

    /** shutdownEffect */
    public void m_109086_() {
        postEffect = null;
    }

    /** renderLevel: draws nothing */
    public void m_109089_(float partialTick, long finishNanoTime, PoseStack pose) {
    }
}
