/*
 * Draws an entity as one of two figures, order or chaos, each behind a camera-facing glowing aura.
 * doRender turns the entity's state and state time into a size factor, a forward tilt and an aura
 * size, then calls the full draw; the static draw overloads and drawModel take plain values, so
 * they need no entity. draw renders the aura first (flare ring, core disc and orbiting bubbles)
 * with additive blending and no depth writes. It then renders the textured model with its own yaw,
 * tilt and flipped scale. Chaos alone also passes hollows to Cosmic.draw as overlay geometry.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyRender;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.entity.EntityOrderChaos;
import com.mojang.blaze3d.platform.GlStateManager;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

@OnlyIn(Dist.CLIENT)
public class RenderOrderChaos extends LegacyRender<EntityOrderChaos>
{
    private static final ResourceLocation ORDER = new ResourceLocation("eternity", "textures/entity/master_order.png");
    private static final ResourceLocation CHAOS = new ResourceLocation("eternity", "textures/entity/lord_chaos.png");
    /**
     * One model shared by every renderer instance and by the static draw methods.
     */
    private static final ModelOrderChaos MODEL = new ModelOrderChaos();

    public RenderOrderChaos(EntityRendererProvider.Context manager)
    {
        super(manager);
        this.shadowSize = 0.0F;
    }

    @Override
    public void doRender(EntityOrderChaos entity, double x, double y, double z, float entityYaw, float partialTicks)
    {
        float ticks = entity.clientStateTicks + partialTicks;
        float grow = 1.0F;

        // ARRIVE grows to full over 30 ticks (0.5 at tick 15) and WITHDRAW shrinks to 0 over 60
        // (0.5 at tick 30). ABSORBING follows 1 − p² over 100 ticks (0.75 at tick 50). At 0, the
        // scale check in draw skips rendering.
        if (entity.getState() == EntityOrderChaos.State.ARRIVE) grow = Math.min(1.0F, ticks / 30.0F);
        else if (entity.getState() == EntityOrderChaos.State.WITHDRAW) grow = 1.0F - Math.min(1.0F, ticks / 60.0F);
        else if (entity.getState() == EntityOrderChaos.State.ABSORBING)
        {
            float p = Math.min(1.0F, ticks / 100.0F);
            grow = 1.0F - p * p;
        }

        // Tilt ramps to 28 degrees over 20 ticks; any tilt also sets fire to 0.35, so the aura
        // size factor becomes 0.6 + 0.4 × 0.35 = 0.74 instead of 1.
        float tilt = (entity.isDown() || entity.getState() == EntityOrderChaos.State.ABSORBING
                ? Math.min(1.0F, ticks / 20.0F) * 28.0F : 0.0F);

        // Interpolates from f_19859_ toward m_146908_() by partialTicks, passing the difference
        // through m_14177_ first.
        float yaw = entity.f_19859_ + Mth.m_14177_(entity.m_146908_() - entity.f_19859_) * partialTicks;
        // Drawn 3.42 units above the entity at 0.38 of model scale times grow; time is f_19797_
        // plus the partial tick.
        draw(entity.isOrder(), x, y + 3.42F, z, yaw, 0.38F * grow, entity.f_19797_ + partialTicks,
                entity.isEnraged(), this.renderManager.playerViewY, this.renderManager.playerViewX,
                this.renderManager.options.m_92176_().m_90613_(), tilt, tilt > 0.0F ? 0.35F : 1.0F);
    }

    /** Draw the figure with its surrounding aura. */
    public static void draw(boolean order, double x, double y, double z, float yaw, float scale, float time,
            boolean enraged, float viewYaw, float viewPitch, boolean frontView)
    {
        // Upright, with a full-size aura.
        draw(order, x, y, z, yaw, scale, time, enraged, viewYaw, viewPitch, frontView, 0.0F, 1.0F);
    }

    /**
     * Draw the figure with its surrounding aura. @param tilt pitches it forward (degrees), 0 when upright.
     * @param fire scales the aura's size, 0 smallest, 1 full size.
     */
    public static void draw(boolean order, double x, double y, double z, float yaw, float scale, float time,
            boolean enraged, float viewYaw, float viewPitch, boolean frontView, float tilt, float fire)
    {
        // The return precedes pushMatrix, so nothing is left on the matrix stack when grow has
        // reached 0.
        if (scale <= 0.001F) return;
        Minecraft.m_91087_();
        LegacyGL.pushMatrix();
        LegacyGL.translate(x, y, z);

        LegacyGL.disableLighting();
        LegacyGL.disableFog();
        LegacyGL.setLightmapTextureCoords(33986, 240.0F, 240.0F);

        // Aura first, billboarded to the camera
        LegacyGL.pushMatrix();
        LegacyGL.rotate(180.0F - viewYaw, 0.0F, 1.0F, 0.0F);
        // The aura is drawn before the model's yaw, tilt and scale, so it turns with the camera;
        // the pitch sign flips when frontView is true.
        LegacyGL.rotate((frontView ? -1.0F : 1.0F) * -viewPitch, 1.0F, 0.0F, 0.0F);
        // Radius is nine model scales times the fire factor: at scale 0.38 with full fire, that is
        // 3.42 units.
        aura(order, scale * 9.0F * (0.6F + 0.4F * fire), time, enraged);
        LegacyGL.popMatrix();

        LegacyGL.rotate(-yaw, 0.0F, 1.0F, 0.0F);
        LegacyGL.rotate(tilt, 1.0F, 0.0F, 0.0F);
        // The negative y and z scale flips the model vertically and front to back while shrinking
        // it.
        LegacyGL.scale(scale, -scale, -scale);

        LegacyGL.enableTexture2D();
        LegacyGL.enableCull();
        LegacyGL.disableBlend();
        LegacyGL.enableAlpha();
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        LegacyGL.bindTexture(order ? ORDER : CHAOS);
        MODEL.draw(order);

        // Chaos gets the cosmic overlay on its hollows
        if (!order)
        {
            // hollows supplies the overlay geometry; drawModel passes 6 where this passes 8.
            Cosmic.draw(RenderOrderChaos::hollows, 8, 1.0F, 1.6F, 0.85F, 0.75F, 1.0F, true);
        }

        // Turns lighting and fog back on after they were switched off above.
        LegacyGL.enableTexture2D();
        LegacyGL.enableLighting();
        LegacyGL.enableFog();
        LegacyGL.popMatrix();
    }

    /** Draw the figure alone, without the aura. */
    public static void drawModel(boolean order)
    {
        // No matrix push and no blend, cull or lighting setup here, so the caller provides
        // transforms and state; only texturing is turned back on after the overlay.
        LegacyGL.enableTexture2D();
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        LegacyGL.bindTexture(order ? ORDER : CHAOS);
        MODEL.draw(order);

        // Chaos gets the cosmic overlay on its hollows
        if (!order)
        {
            Cosmic.draw(RenderOrderChaos::hollows, 6, 1.0F, 1.6F, 0.85F, 0.75F, 1.0F, true);
            LegacyGL.enableTexture2D();
        }
    }

    /** Flat quads covering the areas where the cosmic overlay is drawn. */
    private static void hollows()
    {
        // All ten rectangles go into one position-only quad batch, so a single draw submits them.
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        double z = -6.03D;

        buffer.begin(GL11.GL_QUADS, LegacyFormat.POSITION);

        // Two rectangles mirrored about x = 0, each 3.8 wide, spanning y −2.6 to 1.4.
        quad(buffer, -5.0D, -2.6D, -1.2D, 1.4D, z);
        quad(buffer, 1.2D, -2.6D, 5.0D, 1.4D, z);
        double[] depth = {4.2D, 5.4D, 5.8D, 4.8D, 5.9D, 5.6D, 5.2D, 4.4D};

        for (int i = 0; i < depth.length; i++)
        {
            // Eight unit-wide strips from x = −4 to 4 hang from y = 2, each depth × 0.62 long; the
            // first reaches 2 + 4.2 × 0.62 ≈ 4.60.
            double x0 = -4.0D + i;
            quad(buffer, x0, 2.0D, x0 + 1.0D, 2.0D + depth[i] * 0.62D, z);
        }

        tessellator.draw();
    }

    private static void quad(LegacyBuffer buffer, double x0, double y0, double x1, double y1, double z)
    {
        // The corners go round the rectangle in one direction; reversing them flips which side
        // faces forward, which matters wherever face culling is on.
        buffer.pos(x0, y0, z).endVertex();
        buffer.pos(x0, y1, z).endVertex();
        buffer.pos(x1, y1, z).endVertex();
        buffer.pos(x1, y0, z).endVertex();
    }

    /** The aura: a ragged bright disc, ringed by bubbles. */
    private static void aura(boolean order, float radius, float time, boolean enraged)
    {
        // core colour: Order gold, Chaos pale blue
        float r = order ? 1.0F : 0.55F;
        float g = order ? 0.82F : 0.85F;
        float b = order ? 0.2F : 1.0F;

        if (enraged)
        {
            // Order keeps r at 1 and its g drops to 0.615; Chaos becomes r 0.8, g 0.6375.
            r = Math.min(1.0F, r + 0.25F);
            g *= 0.75F;
        }

        LegacyGL.disableTexture2D();
        LegacyGL.disableCull();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); // additive
        // With depth writes off, the translucent aura does not block geometry drawn later; they
        // are turned back on at the end.
        LegacyGL.depthMask(false);
        LegacyGL.shadeModel(7425); // smooth

        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        LegacyBuffer buffer = tessellator.getBuffer();
        int segments = 64;
        float inner = radius * 0.72F;
        float flare = enraged ? 1.5F : 1.25F;

        // Flare: a ragged ring from a bright core out to a faint outer edge
        buffer.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
        // Runs segments + 1 times so that the last vertex pair repeats angle 0 and closes the
        // strip.
        for (int i = 0; i <= segments; i++)
        {
            double a = 2.0D * Math.PI * i / segments;
            // The three sine terms sum to at most ±0.25, so ragged stays within 0.75..1.25. With
            // flare 1.25 the outer edge never drops below 0.94 × radius (1.125 when enraged), so
            // it always stays beyond the inner edge at 0.72.
            double ragged = 1.0D + 0.12D * Math.sin(a * 9.0D + time * 0.21D) + 0.08D * Math.sin(a * 17.0D - time * 0.33D) + 0.05D * Math.sin(a * 31.0D + time * 0.5D);
            double outer = radius * flare * ragged;
            buffer.pos(Math.cos(a) * inner, Math.sin(a) * inner, 0.0D).color(r, g, b, 0.95F).endVertex();
            // Outer vertices have alpha 0, so smooth shading fades the ring out to nothing.
            buffer.pos(Math.cos(a) * outer, Math.sin(a) * outer, 0.0D).color(r, g * 0.8F, b, 0.0F).endVertex();
        }
        tessellator.draw();

        // Core: a filled inner disc, fainter at the centre
        buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
        // A centre alpha of 0.5 against a rim of 0.95 makes the disc dimmer in the middle.
        buffer.pos(0.0D, 0.0D, 0.0D).color(r, g, b, 0.5F).endVertex();
        for (int i = 0; i <= segments; i++)
        {
            double a = 2.0D * Math.PI * i / segments;
            buffer.pos(Math.cos(a) * inner, Math.sin(a) * inner, 0.0D).color(r, g, b, 0.95F).endVertex();
        }
        tessellator.draw();

        // bubbles: motes circling the figure in loose, uneven orbits
        for (int i = 0; i < 14; i++)
        {
            // Each mote steps 2.39 radians further round the circle plus a small sway; its
            // distance swings between 0.82 and 1.22 of the radius.
            double a = i * 2.39D + Math.sin(time * 0.02D + i) * 0.3D;
            double d = radius * (1.02D + 0.2D * Math.sin(time * 0.05D + i * 1.7D));
            // (i * 7) % 5 cycles 0, 2, 4, 1, 3, so sizes run 0.035, 0.05, 0.065, 0.0425, 0.0575 of
            // the radius and then repeat.
            double size = radius * (0.035D + 0.03D * ((i * 7) % 5) / 4.0D);
            bubble(buffer, Math.cos(a) * d, Math.sin(a) * d, size, r, g, b);
        }

        // Undoes the shading, depth-mask and blend changes made above and turns texturing back on.
        LegacyGL.shadeModel(7424);
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.disableBlend();
        LegacyGL.enableTexture2D();
    }

    /** a bubble: a tinted skin with a pale rim */
    private static void bubble(LegacyBuffer buffer, double x, double y, double size, float r, float g, float b)
    {
        // Runs inside aura's state (no texture, additive blend, no depth writes); each primitive
        // is its own begin/draw pair on the shared tessellator.
        LegacyTessellator tessellator = LegacyTessellator.getInstance();
        int edges = 10;

        // rim: a pale ring of light
        buffer.begin(GL11.GL_LINE_LOOP, LegacyFormat.POSITION_COLOR);
        // LINE_LOOP closes itself, so edges vertices suffice; the fan below needs edges + 1 to
        // repeat its first rim point.
        for (int i = 0; i < edges; i++)
        {
            double a = 2.0D * Math.PI * i / edges;
            buffer.pos(x + Math.cos(a) * size, y + Math.sin(a) * size, 0.0D).color(1.0F, 1.0F, 1.0F, 0.9F).endVertex();
        }
        tessellator.draw();

        // skin: faint at the centre, stronger at the rim
        buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
        buffer.pos(x, y, 0.0D).color(r, g, b, 0.15F).endVertex();
        for (int i = 0; i <= edges; i++)
        {
            double a = 2.0D * Math.PI * i / edges;
            buffer.pos(x + Math.cos(a) * size, y + Math.sin(a) * size, 0.0D).color(r, g, b, 0.5F).endVertex();
        }
        tessellator.draw();
    }

    @Override
    public boolean m_5523_(EntityOrderChaos entity, Frustum camera, double x, double y, double z)
    {
        return true; // never frustum-culled
    }

    @Override
    @Nullable
    protected ResourceLocation getEntityTexture(EntityOrderChaos entity)
    {
        // draw binds ORDER or CHAOS itself, so no texture is supplied here.
        return null;
    }
}
