/*
 * Draws a large synth chamber block entity in three layers: an optional sleeping entity inside it,
 * a shell of glowing bands, lamps and a swinging glass door, and glow effects near the camera. The
 * shell geometry comes from SynthChamberShape's grids. It is turned once into per-material quad
 * lists, and each list is uploaded lazily into a static vertex buffer that every chamber shares.
 * Each frame the render method reads the tile's interpolated door, light and charge values and
 * then runs the sleeper, the shell and the glow passes in that order, with pose pushes and pops
 * balanced around each.
 */
package com.veldeno.eternity.client.render;

import com.veldeno.eternity.block.BlockSynthChamber;
import com.veldeno.eternity.block.SynthChamberShape;
import com.veldeno.eternity.block.TileSynthChamber;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.entity.EntitySynthezoid;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * One renderer instance serves all chambers; its only state is static (quad lists and GPU
 * buffers), so nothing here is per-tile.
 */
@OnlyIn(Dist.CLIENT)
public class RenderSynthChamber implements BlockEntityRenderer<TileSynthChamber> {

    // Textures are tinted with setShaderColor() at draw time.
    private static ResourceLocation tex(String name) {
        // For name "glass" this gives the path textures/block/synth_chamber_glass.png in the
        // eternity namespace.
        return new ResourceLocation("eternity", "textures/block/synth_chamber_" + name + ".png");
    }

    private static final ResourceLocation LAMP = tex("lamp");
    private static final ResourceLocation GLASS = tex("glass");

    // Colour does all the work; the texture only adds the weave.
    private static final float[] ICE = {0.85f, 1f, 1f};
    /**
     * RGB triples in 0..1, used as shader colour multipliers after mix() and scale().
     */
    private static final float[] CYAN = {0.35f, 0.9f, 1f};
    private static final float[] DEEP = {0.1f, 0.45f, 0.9f};

    // Block-space layout in 1/16 units.
    private static final int HALF = 24;
    private static final float FLOOR = 5f;
    private static final float ROOF = 43f;
    /**
     * Band heights in 1/16 units; each band index i also picks buffer part 3 + i in the render
     * loop.
     */
    private static final int[] BANDS = SynthChamberShape.BANDS;
    /**
     * Angle in radians passed to sin/cos, placing the band glows either side of the chamber's
     * front axis.
     */
    private static final float OPENING = 1f;
    private static final float GLASS_IN = 15.5f;

    /**
     * Radius in 1/16 units for the band glows: sin(1)*19 is about 16.0 sideways and cos(1)*19 is
     * about 10.3 forward.
     */
    private static final float BAND_IN = 19f;

    /**
     * In blocks; compared as a square (2304) against a squared distance.
     */
    private static final double LIGHT_RANGE = 48.0;

    // Quads per material, built once from SynthChamberShape.
    private static final List<List<float[]>> LAMPS = quads(SynthChamberShape.frame(), 0.05f);
    /**
     * Door faces sit exactly on their plane, while lamp faces are pushed 0.05 units out along
     * their normal.
     */
    private static final List<List<float[]>> DOOR = quads(SynthChamberShape.door(), 0f);
    /**
     * Slot in BUFFERS for the door; its quads come from DOOR's material list 8, not list 9.
     */
    private static final int DOOR_PART = 9;

    /**
     * Indices 0 to 8 are lamp materials and 9 is the door; each slot stays null until the first
     * draw of that part.
     */
    private static final VertexBuffer[] BUFFERS = new VertexBuffer[10];

    // Each quad is 5 floats per corner - x y z u v - plus the normal, set once per quad.
    // UVs are in block units.
    private static List<List<float[]>> quads(byte[][][] grid, float proud) {
        // One list per material index 0 to 8; a face whose material is outside that range would
        // fail at out.get().
        List<List<float[]>> out = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            out.add(new ArrayList<>());
        }
        for (SynthChamberShape.Face face : SynthChamberShape.faces(grid, false)) {
            int axis = face.axis();
            // The two in-plane axes follow the face axis cyclically: axis 0 gives (y,z), axis 1
            // gives (z,x), axis 2 gives (x,y).
            int ua = (axis + 1) % 3;
            int va = (axis + 2) % 3;
            int sign = face.sign();

            // Wind the quad according to the face's sign.
            int[][] corner = sign > 0
                    ? new int[][] {{face.u0(), face.v0()}, {face.u1(), face.v0()},
                                   {face.u1(), face.v1()}, {face.u0(), face.v1()}}
                    : new int[][] {{face.u0(), face.v0()}, {face.u0(), face.v1()},
                                   {face.u1(), face.v1()}, {face.u1(), face.v0()}};

            // 20 floats for four corners, then 3 normal floats at indices 20 to 22.
            float[] q = new float[23];
            for (int k = 0; k < 4; k++) {
                float[] p = new float[3];
                // Example: an upward face on axis 1 at plane 43 in the lamp grid lands at y =
                // 43.05.
                p[axis] = face.plane() + sign * proud;
                p[ua] = corner[k][0];
                p[va] = corner[k][1];
                // Centre the shape on the block horizontally.
                float x = p[0] - 24f, y = p[1], z = p[2] - 24f;
                q[k * 5] = x;
                q[k * 5 + 1] = y;
                q[k * 5 + 2] = z;
                // U is z on x-facing faces and x otherwise; V is z on y-facing faces and negative
                // y otherwise, so the texture runs downward on walls. Dividing by 16 repeats it
                // once per block.
                q[k * 5 + 3] = (axis == 0 ? z : x) / 16f;
                q[k * 5 + 4] = (axis == 1 ? z : -y) / 16f;
            }
            // Only the component on the face's axis is nonzero: +1 or -1 from the sign.
            q[20] = axis == 0 ? sign : 0;
            q[21] = axis == 1 ? sign : 0;
            q[22] = axis == 2 ? sign : 0;
            out.get(face.material()).add(q);
        }
        return out;
    }

    public RenderSynthChamber(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(TileSynthChamber tile, float partialTicks, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        // Returns early when the state holds another block or the tile has no level, since the
        // facing property and the game time both need them.
        BlockState state = tile.m_58900_();
        if (!(state.m_60734_() instanceof BlockSynthChamber) || tile.m_58904_() == null) {
            return;
        }

        Direction facing = state.m_61143_(BlockSynthChamber.f_54117_);
        float time = tile.m_58904_().m_46467_() + partialTicks;
        // Smoothstep of the interpolated door value. At 0.5 it stays 0.5, but at 0.25 it becomes
        // 0.15625, so the swing starts and ends slowly.
        float door = ease(Mth.m_14179_(partialTicks, tile.doorO, tile.door));
        float lit = Mth.m_14179_(partialTicks, tile.litO, tile.lit);
        float charge = tile.charge();
        // Busy if someone occupies the chamber or the guest flag is set; this drives the band
        // pulse and the rings.
        boolean busy = tile.occupied() || tile.guest;

        // The outer push holds the centring translate and facing turn shared by the sleeper and
        // the shell; it is popped at 197.
        pose.m_85836_();
        pose.m_85837_(0.5, 0.0, 0.5);
        // Turn the chamber to its facing.
        pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));

        // Draw inside first, the shell last.
        EntitySynthezoid sleeper = tile.picture();
        if (sleeper != null) {
            sleeper(sleeper, tile, facing, time, partialTicks, pose, buffers, light);
        }

        // The shell in 1/16 block units, drawn from cached vertex buffers.
        pose.m_85836_();
        // Converts shell coordinates from 1/16 units to blocks, matching the units used in
        // quads().
        pose.m_85841_(1f / 16f, 1f / 16f, 1f / 16f);
        // The vertex buffers draw with their own matrices, so the pose's current transform is
        // folded into a copy of the model-view matrix.
        Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(pose.m_85850_().m_252922_());
        Matrix4f projection = RenderSystem.getProjectionMatrix();
        ShaderInstance shader = GameRenderer.m_172820_();
        // When no shader is available the whole shell is skipped, but the pose pops below still
        // run.
        if (shader != null) {

            RenderSystem.enableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            // Additive blending with depth writes off lets the glowing parts brighten what lies
            // behind them without hiding later translucent layers.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            RenderSystem.depthMask(false);

            RenderSystem.setShaderTexture(0, LAMP);

            // lit = 0 gives 0.35 and lit = 1 gives 1.0 for the two lamp parts.
            float base = 0.35f + 0.65f * lit;
            // The bands pulse upward only while the chamber is busy.
            for (int i = 0; i < BANDS.length; i++) {
                // The pulse speeds up as charge falls: 0.16 rad per tick at charge 0 and 0.06 at
                // charge 1. Each band lags the one below by 1.4 rad, so the pulse travels upward.
                float climb = busy
                        ? 0.5f + 0.5f * Mth.m_14031_(time * (0.06f + 0.1f * (1f - charge)) - i * 1.4f)
                        : 0f;
                // Example: lit = 1 and climb = 1 give b = 0.8. Idle at lit = 1 gives 0.6, and
                // mixing DEEP toward ICE by 0.6 then scaling by 0.6 gives a red of 0.33.
                float b = (0.3f + 0.5f * lit) * (0.75f + 0.25f * climb);
                draw(3 + i, scale(mix(DEEP, ICE, b), b), view, projection, shader);
            }
            draw(6, scale(CYAN, base), view, projection, shader);
            draw(7, scale(ICE, base), view, projection, shader);

            // The glass is lit by the block and sky light falling on it.
            RenderSystem.depthMask(true);
            // Depth writes and normal alpha blending go back on before the door, so the glass
            // occludes like a solid pane.
            RenderSystem.defaultBlendFunc();
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            float sky = level == null ? 1f : level.m_104805_(partialTicks);
            // Block light 15 gives full brightness 1.0; block 0 with sky 15 and a sky factor of
            // 0.5 gives 0.675.
            float bright = 0.35f + 0.65f * Math.max(LightTexture.m_109883_(light) / 15f,
                    LightTexture.m_109894_(light) / 15f * sky);

            // The door turns about Y, as far as it opens.
            final float maxYaw = 2.9915926f;
            // The rotation applies in the shell's 1/16 space around the chamber's vertical centre
            // line; the angle is in radians, as JOML's rotateY expects.
            Matrix4f turned = new Matrix4f(view).rotateY(door * maxYaw);
            RenderSystem.setShaderTexture(0, GLASS);
            draw(DOOR_PART, new float[] {bright, bright, bright}, turned, projection, shader);
            // Resets the global shader colour so later rendering is not tinted by the door's
            // brightness.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

            RenderSystem.disableBlend();
            RenderSystem.enableCull();
        }
        pose.m_85849_();

        pose.m_85849_();

        // Glow effects only within range of the camera.
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Squared distance from the camera to the tile's inside point; the glows are drawn even
        // when the shader was missing.
        double d = camera.m_82557_(tile.inside());
        if (d < LIGHT_RANGE * LIGHT_RANGE) {
            light(tile, facing, time, lit, charge, busy, pose);
        }
    }

    // ------------------------------------------------------------------ buffers

    private static void draw(int part, float[] col, Matrix4f view, Matrix4f projection, ShaderInstance shader) {
        // A null buffer means the part has no quads, and the draw is skipped without changing the
        // shader colour.
        VertexBuffer buffer = buffer(part);
        if (buffer == null) {
            return;
        }
        // Vertices are white, so this colour alone sets each part's tint; it stays set for
        // whatever draws next.
        RenderSystem.setShaderColor(col[0], col[1], col[2], 1f);
        buffer.m_85921_();
        buffer.m_253207_(view, projection, shader);
        VertexBuffer.m_85931_();
    }

    @Nullable
    private static VertexBuffer buffer(int part) {
        // Built once on first use and never freed; all chambers reuse the same GPU buffer.
        if (BUFFERS[part] == null) {
            // The door part comes out of the door array, not the lamp one.
            List<float[]> quads = part == DOOR_PART
                    ? DOOR.get(8)
                    : LAMPS.get(part);
            // An empty part leaves its slot null, so the emptiness check repeats on every later
            // call.
            if (quads.isEmpty()) {
                return null;
            }
            // Capacity in bytes: four corners per quad times the format's vertex size.
            BufferBuilder builder = new BufferBuilder(quads.size() * 4 * DefaultVertexFormat.f_85819_.m_86020_());
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            for (float[] q : quads) {
                for (int k = 0; k < 4; k++) {
                    // White vertex: the colour is supplied by setShaderColor() at draw time.
                    builder.m_5483_(q[k * 5], q[k * 5 + 1], q[k * 5 + 2]).m_7421_(q[k * 5 + 3], q[k * 5 + 4])
                            .m_85950_(1f, 1f, 1f, 1f).m_5752_();
                }
            }
            // Binds, uploads the finished geometry, then unbinds, so no buffer stays bound after
            // this method.
            VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            buffer.m_85921_();
            buffer.m_231221_(builder.m_231175_());
            VertexBuffer.m_85931_();
            // Stored after the upload, so a half-built buffer is never cached.
            BUFFERS[part] = buffer;
        }
        return BUFFERS[part];
    }

    // ------------------------------------------------------------------ the sleeper

    private static void sleeper(EntitySynthezoid entity, TileSynthChamber tile, Direction facing, float time,
            float partialTicks, PoseStack pose, MultiBufferSource buffers, int light) {
        // The same facing angle feeds the pose rotation and every yaw field below.
        float yaw = facing.m_122435_();
        Vec3 at = tile.inside();
        // Writes the same point into the position and each paired coordinate field, and the facing
        // into each angle field, so the entity is drawn fixed at the chamber's inside point.
        entity.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        entity.f_19854_ = entity.f_19790_ = at.f_82479_;
        entity.f_19855_ = entity.f_19791_ = at.f_82480_;
        entity.f_19856_ = entity.f_19792_ = at.f_82481_;
        // Truncated game time, used by the entity's own animation.
        entity.f_19797_ = (int) time;
        entity.m_146922_(yaw);
        entity.f_19859_ = yaw;
        entity.f_20884_ = yaw;
        entity.f_20883_ = yaw;
        entity.f_20886_ = yaw;
        entity.f_20885_ = yaw;
        entity.m_146926_(0f);
        entity.f_19860_ = 0f;

        // Nested inside the outer pose, so the centring translate still applies after the turn is
        // undone.
        pose.m_85836_();
        // Undo the chamber's turn so the entity renderer applies its own yaw.
        pose.m_252781_(Axis.f_252436_.m_252977_(facing.m_122435_()));
        // 0.3125 is 5/16, which raises the entity to the FLOOR height.
        pose.m_85837_(0.0, 0.3125, 0.0);
        // The inside is lit to at least block light 11.
        int inner = LightTexture.m_109885_(Math.max(11, LightTexture.m_109883_(light)), LightTexture.m_109894_(light));
        // The entity renderer is looked up and called each frame with the raised light value.
        try {
            Minecraft.m_91087_().m_91290_().m_114382_(entity).m_7392_(entity, yaw, partialTicks, pose, buffers, inner);
        } catch (RuntimeException e) {
            // A failing entity renderer is ignored.
        }
        pose.m_85849_();
    }

    // ------------------------------------------------------------------ light

    private static void light(TileSynthChamber tile, Direction facing, float time, float lit, float charge,
            boolean busy, PoseStack pose) {
        // The tile's block position anchors the glow effects relative to the camera.
        BlockPos pos = tile.m_58899_();
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();

        // Maps chamber coordinates in 1/16 units, turned to the facing, into camera-relative world
        // positions for at().
        Matrix4f matrix = new Matrix4f()
                .translate((float) (pos.m_123341_() + 0.5 - camera.f_82479_),
                        (float) (pos.m_123342_() - camera.f_82480_),
                        (float) (pos.m_123343_() + 0.5 - camera.f_82481_))
                .rotateY(-facing.m_122435_() * 0.017453292f)
                .scale(1f / 16f);

        // The saved GL state is restored at the very end, after LegacyGL.end().
        GlSnapshot before = GlSnapshot.take();
        LegacyGL.begin(pose, Minecraft.m_91087_().m_91269_().m_110104_(), 15728880);
        LegacyGL.translate(-(pos.m_123341_() - camera.f_82479_), -(pos.m_123342_() - camera.f_82480_),
                -(pos.m_123343_() - camera.f_82481_));
        LegacyGL.disableFog();
        LegacyGL.disableLighting();
        LegacyGL.disableCull();
        LegacyGL.shadeModel(7425);
        WarlockFx.additive();

        // A range of 0.3 to 1.0 by lit, scaling every glow except the busy centre pulse and rings.
        float base = 0.3f + 0.7f * lit;

        // A glow on both sides of each band.
        for (int y : BANDS) {
            // side takes only the values -1 and 1.
            for (int side = -1; side <= 1; side += 2) {
                float a = side * OPENING;
                Vec3 end = at(matrix, Mth.m_14031_(a) * BAND_IN, y, Mth.m_14089_(a) * BAND_IN);
                WarlockFx.glow(end, 0.18, ICE, 0.45f * base);
                WarlockFx.glow(end, 0.5, CYAN, 0.12f * base);
            }
        }

        // A glow at the base.
        Vec3 up = new Vec3(0, 1, 0);
        // y = 6 is one unit above the floor height of 5.
        WarlockFx.glow(at(matrix, 0, 6f, 0), 0.9, CYAN, 0.12f * base);

        // A fainter glow under the roof.
        WarlockFx.glow(at(matrix, 0, ROOF - 1f, 0), 0.8, ICE, 0.16f * base);

        // The centre pulse alpha swings between 0.04 and 0.16.
        if (busy) {
            // A pulsing glow in the middle while busy.
            WarlockFx.glow(at(matrix, 0, 24f, 0), 1.5, CYAN, 0.1f + 0.06f * Mth.m_14031_(time * 0.08f));

            // Rings climb the chamber in stages.
            float speed = 0.012f + 0.02f * (1f - charge);
            // Three rings offset by a third of a cycle each, so they stay evenly spaced as they
            // rise.
            for (int k = 0; k < 3; k++) {
                // With charge 0 the speed is 0.032 per tick, so each ring repeats about every 31
                // ticks.
                float rise = (time * speed + k / 3f) % 1f;
                // rise 0 to 1 maps to y = 6 up to 42, ending one unit under the roof.
                float y = 6f + rise * (ROOF - 7f);
                // Alpha is 0.45*sin(rise*pi): zero at both ends and 0.45 at mid-height (y = 24).
                WarlockFx.ring(at(matrix, 0, y, 0), up, 0.78125, 0.05, ICE,
                        0.45f * Mth.m_14031_(rise * (float) Math.PI));
            }
        }

        // Depth writes and standard alpha blending are set back before ending the legacy pass.
        LegacyGL.depthMask(true);
        LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        LegacyGL.end();
        before.restore();
    }

    /**
     * Returns a Vec3 in camera-relative blocks for the glow and ring calls.
     */
    private static Vec3 at(Matrix4f matrix, float x, float y, float z) {
        Vector3f v = matrix.transformPosition(new Vector3f(x, y, z));
        return new Vec3(v.x, v.y, v.z);
    }

    // ------------------------------------------------------------------ maths

    private static float ease(float t) {
        // Clamping keeps the smoothstep inside 0..1 for out-of-range inputs.
        t = Mth.m_14036_(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Linear blend per channel: t = 0 returns a's values and t = 1 returns b's.
     */
    private static float[] mix(float[] a, float[] b, float t) {
        return new float[] {
                a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /**
     * Returns a new array and leaves the input constants unchanged.
     */
    private static float[] scale(float[] c, float by) {
        return new float[] {c[0] * by, c[1] * by, c[2] * by};
    }

    @Override
    public boolean m_5932_(TileSynthChamber tile) {
        // The chamber extends beyond the block's bounding box.
        return false;
    }

    @Override
    public int m_142163_() {
        return 96;
    }
}
