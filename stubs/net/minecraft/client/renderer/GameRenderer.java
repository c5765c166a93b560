// Stand-in for Minecraft 1.20.1's GameRenderer: keeps the main camera, the light texture and the loaded post effect; renderLevel
// sets the camera up on the camera entity and has the level renderer draw the level from it.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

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

    /** renderLevel: the camera's projection (the options' field of view, 12 chunks deep) and rotation, then the level */
    public void m_109089_(float partialTick, long finishNanoTime, PoseStack pose) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.m_91288_() == null) return;
        mainCamera.m_90575_(minecraft.f_91073_, minecraft.m_91288_(), !minecraft.f_91066_.m_92176_().m_90612_(),
                minecraft.f_91066_.m_92176_().m_90613_(), partialTick);
        Window window = minecraft.m_91268_();
        Matrix4f projection = new Matrix4f().perspective(minecraft.f_91066_.m_231837_().m_231551_() * ((float) Math.PI / 180F),
                (float) window.m_85441_() / window.m_85442_(), 0.05F, 12 * 16 * 4.0F);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);
        pose.m_252781_(Axis.f_252529_.m_252977_(mainCamera.m_90589_()));
        pose.m_252781_(Axis.f_252436_.m_252977_(mainCamera.m_90590_() + 180.0F));
        minecraft.f_91060_.m_109599_(pose, partialTick, finishNanoTime, false, mainCamera, this, lightTexture, projection);
    }
}
