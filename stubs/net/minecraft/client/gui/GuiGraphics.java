// Stand-in for Minecraft 1.20.1's GuiGraphics: keeps its pose stack, buffers, colour and scissor areas; an item is drawn through
// the item renderer, other draw calls do nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1F, 1F, 1F, 1F};
    /** managed: draws are batched until the next flush */
    public boolean f_285610_;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    /** guiWidth */
    public int m_280182_() {
        return minecraft.m_91268_().m_85445_();
    }

    /** guiHeight */
    public int m_280206_() {
        return minecraft.m_91268_().m_85446_();
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    public PoseStack pose() {
        return m_280168_();
    }

    /** bufferSource */
    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    /** flush */
    public void m_280262_() {
        bufferSource.m_109911_();
    }

    /** drawManaged: runs the draws batched, then flushes */
    public void m_286007_(Runnable draws) {
        m_280262_();
        f_285610_ = true;
        draws.run();
        f_285610_ = false;
        m_280262_();
    }

    /** setColor */
    public void m_280246_(float r, float g, float b, float a) {
        // The colour is only stored and never reaches drawing, unlike Minecraft, which sets it as
        // the shader colour for later blits.
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    /** enableScissor */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        // The rectangle is only pushed, neither intersected with the one below it nor applied to
        // rendering, unlike Minecraft, which narrows each new area to the enclosing one and sets
        // the render system's scissor.
        scissors.push(new int[] {x1, y1, x2, y2});
    }

    /** disableScissor */
    public void m_280618_() {
        scissors.pop();
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        m_280509_(x1, y1, x2, y2, color);
    }

    /** fillGradient */
    public void m_280024_(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        m_280024_(x1, y1, x2, y2, colorFrom, colorTo);
    }

    /** drawCenteredString(String) */
    public void m_280137_(Font font, String text, int x, int y, int color) {
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        m_280137_(font, text, x, y, color);
    }

    /** drawCenteredString(Component) */
    public void m_280653_(Font font, Component text, int x, int y, int color) {
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        m_280653_(font, text, x, y, color);
    }

    /** drawString(String, shadow): the x after the text */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    /** drawString(Component, shadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return x + font.m_92852_(text) + (shadow ? 1 : 0);
    }

    /** drawString(Component) */
    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    /** drawString(Component), by its Mojang name */
    public int drawString(Font font, Component text, int x, int y, int color) {
        return m_280430_(font, text, x, y, color);
    }

    /** drawString(FormattedCharSequence) */
    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return x + font.width(text) + 1;
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return m_280648_(font, text, x, y, color);
    }

    /** blit(texture, x, y, u, v, width, height) on a 256 texture */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    /** blit(texture, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth,
            int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth,
            int textureHeight) {
        m_280163_(texture, x, y, u, v, width, height, textureWidth, textureHeight);
    }

    /** blit(sprite) */
    public void m_280159_(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
    }

    /** renderItem: the item's GUI view, 16 pixels square at x, y, held by the player */
    public void m_280480_(ItemStack stack, int x, int y) {
        renderItem(minecraft.f_91074_, stack, x, y);
    }

    /** renderFakeItem: held by no one */
    public void m_280203_(ItemStack stack, int x, int y) {
        renderItem(null, stack, x, y);
    }

    private void renderItem(LivingEntity entity, ItemStack stack, int x, int y) {
        if (stack.m_41619_()) return;
        pose.m_85836_();
        pose.m_85837_(x + 8, y + 8, 150);
        pose.m_85841_(16.0F, -16.0F, 16.0F);
        // No item lighting is chosen here, unlike Minecraft, which sets up flat item lighting
        // before drawing a model that does not use block light and restores the 3D lighting
        // afterwards.
        minecraft.m_91291_().m_269491_(entity, stack, ItemDisplayContext.GUI, false, pose, bufferSource, minecraft.f_91073_,
                LightTexture.FULL_BRIGHT, OverlayTexture.f_118083_, 0);
        pose.m_85849_();
        bufferSource.m_109911_();
    }

    /** renderItemDecorations */
    public void m_280153_(Font font, ItemStack stack, int x, int y) {
    }

    /** renderItemDecorations with a count text */
    public void m_280302_(Font font, ItemStack stack, int x, int y, String text) {
    }

    /** renderComponentTooltip */
    public void m_280666_(Font font, List<Component> lines, int x, int y) {
    }

    /** renderTooltip(lines) */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {
        m_280245_(font, lines, x, y);
    }
}
