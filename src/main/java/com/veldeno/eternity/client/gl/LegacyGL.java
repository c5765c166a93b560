/*
 * Emulates fixed-function OpenGL calls on top of a PoseStack and the vanilla RenderSystem. A begin
 * call binds a context: a pose stack, a buffer source, a packed light value, and whether it is a
 * world or GUI context. The enclosing context is saved in a Frame, and end flushes and restores
 * it. Matrix calls go to the pose, a projection or a texture matrix according to matrixMode, and
 * state setters update mirror fields that each draw snapshots into a DrawState. Buffers reach
 * draw, which either records them into a display list or submits them: submit converts the
 * primitive to line pairs, triangles or quads, writes 32-byte vertices to a scratch buffer and
 * appends them to one shared batch. flushDraws draws that batch with the custom shader when the
 * snapshot changes, after each GUI submit, on end, and before state changes the snapshot does not
 * capture, such as colour mask or polygon offset.
 */
package com.veldeno.eternity.client.gl;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.BufferVertexConsumer;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.opengl.GL11.GL_BACK;
import static org.lwjgl.opengl.GL11.GL_EYE_LINEAR;
import static org.lwjgl.opengl.GL11.GL_EYE_PLANE;
import static org.lwjgl.opengl.GL11.GL_FLAT;
import static org.lwjgl.opengl.GL11.GL_GEQUAL;
import static org.lwjgl.opengl.GL11.GL_GREATER;
import static org.lwjgl.opengl.GL11.GL_LEQUAL;
import static org.lwjgl.opengl.GL11.GL_LINES;
import static org.lwjgl.opengl.GL11.GL_LINE_LOOP;
import static org.lwjgl.opengl.GL11.GL_LINE_STRIP;
import static org.lwjgl.opengl.GL11.GL_MODELVIEW_MATRIX;
import static org.lwjgl.opengl.GL11.GL_NEVER;
import static org.lwjgl.opengl.GL11.GL_OBJECT_LINEAR;
import static org.lwjgl.opengl.GL11.GL_ONE;
import static org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_POINTS;
import static org.lwjgl.opengl.GL11.GL_POLYGON;
import static org.lwjgl.opengl.GL11.GL_PROJECTION_MATRIX;
import static org.lwjgl.opengl.GL11.GL_QUADS;
import static org.lwjgl.opengl.GL11.GL_QUAD_STRIP;
import static org.lwjgl.opengl.GL11.GL_SRC_ALPHA;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MATRIX;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.GL_TRIANGLE_FAN;
import static org.lwjgl.opengl.GL11.GL_TRIANGLE_STRIP;
import static org.lwjgl.opengl.GL11.GL_ZERO;

/**
 * A legacy-GL API backed by PoseStack.
 */
@OnlyIn(Dist.CLIENT)
public final class LegacyGL {

    /**
     * Cull face.
     */
    public enum CullFace {
        FRONT(1028),
        BACK(1029),
        FRONT_AND_BACK(1032);

        /**
         * Passed straight to GL11.glCullFace and stored in cullFace, which DrawState compares, so
         * changing the face splits a batch.
         */
        public final int mode;

        CullFace(int mode) {
            this.mode = mode;
        }
    }

    /**
     * The ordinal indexes GEN_ON, GEN_MODE, GEN_OBJECT and GEN_EYE. In submit it also picks the
     * component of the generated vector: S writes x, T writes y, R writes z and Q writes w.
     */
    public enum TexGen {S, T, R, Q}

    public enum FogMode {
        LINEAR(9729),
        EXP(2048),
        EXP2(2049);

        public final int capabilityId;

        FogMode(int id) {
            this.capabilityId = id;
        }
    }

    /*
     * OpenGl constants.
     */
    public static final int defaultTexUnit = 33984;
    public static final int lightmapTexUnit = 33986;

    /**
     * Values accepted by matrixMode; any other value falls to the pose-stack branch of every
     * matrix operation.
     */
    public static final int GL_MODELVIEW = 5888;
    public static final int GL_PROJECTION = 5889;
    public static final int GL_TEXTURE = 5890;

    /*
     * Context state.
     */
    private static final class Frame {
        /**
         * Each field mirrors the static of the same role; push copies them in and end writes them
         * back. light0 and light1 hold copies because LIGHT0 and LIGHT1 are updated in place.
         */
        PoseStack modelview;
        MultiBufferSource buffers;
        int light;
        int overlay;
        boolean world;
        Matrix4f projection;
        boolean projectionDirty;
        GuiGraphics graphics;
        boolean lighting;
        float brightnessX;
        float brightnessY;
        Vector3f light0;
        Vector3f light1;
    }

    /**
     * Compared against the vanilla model view in begin, and shared by every snapshot drawn without
     * screen texturing as its screen texture matrix, so it has to stay identity.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();
    /**
     * Enclosing contexts, innermost on top; it is empty while only the outermost context is bound,
     * or while none is.
     */
    private static final Deque<Frame> FRAMES = new ArrayDeque<>();

    /**
     * Starts as an empty stack, but buffers starts null, so the first push still resets state. The
     * outermost end() sets it to null, and from then on submit drops every draw.
     */
    private static PoseStack modelview = new PoseStack();
    private static MultiBufferSource buffers;
    @Nullable
    private static GuiGraphics graphics;
    /**
     * Packed as in light(): the low 16 bits hold the X lightmap coordinate and the high 16 bits
     * hold Y, so 0x00F000F0 gives 240 and 240.
     */
    private static int packedLight = 0x00F000F0;
    private static int packedOverlay = OverlayTexture.f_118083_;
    private static boolean world;

    /*
     * Analytic matrices.
     */
    private static int matrixMode = GL_MODELVIEW;

    /**
     * Saved texture matrices for pushMatrix in GL_TEXTURE mode; only resetState clears them, end()
     * does not.
     */
    private static final Deque<Matrix4f> TEXTURE_STACK = new ArrayDeque<>();
    private static Matrix4f textureMatrix = new Matrix4f();
    /**
     * True when textureMatrix may differ from identity. When it is false and texgen is off, submit
     * skips the texture transform and the divide.
     */
    private static boolean textureMatrixSet;

    private static final Deque<Matrix4f> PROJECTION_STACK = new ArrayDeque<>();
    private static Matrix4f projection = new Matrix4f();
    /**
     * True when projection should replace the vanilla projection for draws, point sizing and
     * getFloat. When it is false, the vanilla matrix is used even if projection holds another
     * value.
     */
    private static boolean projectionDirty;

    /*
     * Legacy GL state. Read by every draw call, to be mirrored into the RenderSystem state at flush time.
     */
    private static float red = 1.0F;
    private static float green = 1.0F;
    private static float blue = 1.0F;
    private static float alpha = 1.0F;

    /**
     * Mirror of the blend state that DrawState reads. blendFunc sets the colour and alpha factor
     * pairs together, tryBlendFuncSeparate sets them apart, and the defaults here match
     * resetState.
     */
    private static boolean blend;
    private static int srcRgb = GL_SRC_ALPHA;
    private static int dstRgb = GL_ONE_MINUS_SRC_ALPHA;
    private static int srcAlpha = GL_ONE;
    private static int dstAlpha = GL_ZERO;

    private static boolean depthTest = true;
    private static boolean depthMask = true;
    private static int depthFunc = GL_LEQUAL;

    private static boolean cull = true;
    private static int cullFace = GL_BACK;

    private static boolean texture2D = true;
    private static boolean lighting;
    private static boolean alphaTest = true;
    private static int alphaFunc = GL_GREATER;
    /**
     * Used with alphaFunc by alphaCutoff(); the default GL_GREATER with 0.1 gives a shader cutoff
     * of 0.1.
     */
    private static float alphaRef = 0.1F;
    private static boolean flat;
    private static boolean fog;
    /**
     * pointSize is read only by emitPoint, where it sets the height of each point quad in pixels.
     */
    private static float lineWidth = 1.0F;
    private static float pointSize = 1.0F;
    /**
     * Overwritten from the world flag by every push and end, and honoured only in world contexts,
     * because DrawState ANDs it with world.
     */
    private static boolean lightmap = true;

    /**
     * Sent to the shader's OverlayColor uniform; resetState sets it back to zero.
     */
    private static float overlayR;
    private static float overlayG;
    private static float overlayB;
    private static float overlayA;

    private static boolean screenTex;
    /**
     * Holds a copy of the transform given to enableScreenTexture. Each snapshot copies it again,
     * so a later call cannot change a batch that is already pending.
     */
    private static final Matrix4f SCREEN_TEX = new Matrix4f();

    /**
     * Current lightmap texture coords.
     */
    public static float lastBrightnessX = 240.0F;
    /**
     * Kept as floats but truncated to int in submit and light(), so 240.7 becomes 240.
     */
    public static float lastBrightnessY = 240.0F;

    /**
     * Fixed base directions. setStandardLights writes their images under the current normal matrix
     * into LIGHT0 and LIGHT1, and the snapshot sends those to the shader.
     */
    private static final Vector3f LIGHT0_POS = new Vector3f(0.2F, 1.0F, -0.7F).normalize();
    private static final Vector3f LIGHT1_POS = new Vector3f(-0.2F, 1.0F, 0.7F).normalize();
    private static final Vector3f LIGHT0 = new Vector3f(LIGHT0_POS);
    private static final Vector3f LIGHT1 = new Vector3f(LIGHT1_POS);

    /*
     * The texture bound through bindTexture(), either by location or by id.
     */
    private static ResourceLocation boundLocation;
    /**
     * -1 means no id is bound. At most one of boundLocation and boundId is set, because each
     * bindTexture overload clears the other.
     */
    private static int boundId = -1;

    // TexGen state
    private static final boolean[] GEN_ON = new boolean[4];
    /**
     * submit treats any mode other than GL_OBJECT_LINEAR as eye linear.
     */
    private static final int[] GEN_MODE = {GL_EYE_LINEAR, GL_EYE_LINEAR, GL_EYE_LINEAR,
            GL_EYE_LINEAR};
    /**
     * The default planes give S = x and T = y of the object position; the R and Q planes are zero.
     */
    private static final Vector4f[] GEN_OBJECT = {new Vector4f(1, 0, 0, 0), new Vector4f(0, 1, 0, 0),
            new Vector4f(), new Vector4f()};
    /**
     * Planes stored in eye space. texGen has already converted them with the modelview in effect
     * when it was called.
     */
    private static final Vector4f[] GEN_EYE = {new Vector4f(1, 0, 0, 0), new Vector4f(0, 1, 0, 0),
            new Vector4f(), new Vector4f()};

    /*
     * Display lists.
     */
    private static final Map<Integer, List<LegacyBuffer>> LISTS = new HashMap<>();
    /**
     * Next free list id; it starts at 1 and grows by each range reserved, so 0 is never handed
     * out.
     */
    private static int nextList = 1;
    /**
     * Non-null only between glNewList and glEndList. The same list object is stored in LISTS, so
     * buffers added here appear under the list's id straight away.
     */
    private static List<LegacyBuffer> recording;
    /**
     * Inverse of the pose at glNewList; draw uses it to store geometry relative to that pose.
     */
    private static Matrix4f recordingInverse;

    /*
     * Batching.
     */
    private static ShaderInstance shader;

    /**
     * One batch shared by every context; it holds only vertices of the pending DrawState.
     */
    private static final BufferBuilder BATCH = new BufferBuilder(1 << 16);
    /**
     * Snapshot the open batch was started with; null when BATCH has nothing to draw.
     */
    @Nullable
    private static DrawState pending;

    /**
     * Native staging buffer for a single submit's vertices. Its 1 << 17 bytes hold 4096 vertices
     * of 32 bytes, and submit grows it as needed.
     */
    private static ByteBuffer scratch = MemoryUtil.memAlloc(1 << 17);
    private static int scratchUsed;

    /**
     * Stand-in for the last applied vanilla blend mode while a batch is drawn.
     */
    private static final BlendMode OPAQUE = new BlendMode();

    /**
     * Handles fetched by name in setShader; render sets all of them before each batch upload.
     */
    private static AbstractUniform uUseTexture;
    private static AbstractUniform uUseLightmap;
    private static AbstractUniform uUseLighting;
    private static AbstractUniform uLight0;
    private static AbstractUniform uLight1;
    private static AbstractUniform uUseScreenTex;
    private static AbstractUniform uScreenTexMat;
    private static AbstractUniform uOverlayColor;
    private static AbstractUniform uAlphaCutoff;

    /**
     * Frustum of the last level stage, or null if none was seen.
     */
    @Nullable
    private static Frustum frustum;

    private LegacyGL() {
    }

    /**
     * Must run before anything reaches the GPU, because submit drops buffers while shader is null.
     * The uniform handles are fetched once here and reused by every render call.
     */
    static void setShader(ShaderInstance instance) {
        shader = instance;
        uUseTexture = instance.m_173356_("UseTexture");
        uUseLightmap = instance.m_173356_("UseLightmap");
        uUseLighting = instance.m_173356_("UseLighting");
        uLight0 = instance.m_173356_("LegacyLight0");
        uLight1 = instance.m_173356_("LegacyLight1");
        uUseScreenTex = instance.m_173356_("UseScreenTex");
        uScreenTexMat = instance.m_173356_("ScreenTexMat");
        uOverlayColor = instance.m_173356_("OverlayColor");
        uAlphaCutoff = instance.m_173356_("AlphaCutoff");
    }

    /**
     * Binds the legacy API to a world pass with its packed light value.
     */
    public static void begin(PoseStack pose, MultiBufferSource buffers, int light) {
        // Lighting is set after push, so world passes given an explicit light start with shader
        // lighting on, whereas the pose-only overload leaves it off.
        push(pose, buffers, light, true);
        lighting = true;
    }

    /**
     * Binds the legacy API to a world pose stack, using the vanilla buffers and full brightness.
     */
    public static void begin(PoseStack pose) {
        push(pose, Minecraft.m_91087_().m_91269_().m_110104_(), 0x00F000F0, true);
        Matrix4f vanilla = RenderSystem.getModelViewMatrix();
        // Reconcile a pose stack with a view transform left applied (otherwise double translation).
        if (!vanilla.equals(IDENTITY, 1.0e-6F)) {
            // Left-multiplying the inverse of the vanilla model view makes fullModelview (vanilla
            // times pose) equal the pose as given. The normal matrix gets the inverse-transpose of
            // undo to match, and the lights are recomputed from the corrected normal matrix.
            Matrix4f undo = new Matrix4f(vanilla).invert();
            modelview.m_85850_().m_252922_().mulLocal(undo);
            modelview.m_85850_().m_252943_().mulLocal(
                    new Matrix3f(undo).invert().transpose());
            setStandardLights();
        }
        // Lighting stays off for this overload even though the world light directions were
        // computed.
        lighting = false;
    }

    /**
     * Binds the legacy API to a level render stage, with the origin moved to the
     * interpolated position of the view entity.
     */
    public static void beginWorldLast(RenderLevelStageEvent event) {
        begin(event.getPoseStack());
        // The frustum is kept after end(), so visible() tests against the last stage's frustum
        // until the next beginWorldLast.
        frustum = event.getFrustum();
        Entity view = Minecraft.m_91087_().m_91288_();
        // With no view entity, no translation is applied and the event's pose is used as given.
        if (view != null) {
            float pt = event.getPartialTick();
            Vec3 camera = event.getCamera().m_90583_();
            modelview.m_85837_(
                    Mth.m_14139_(pt, view.f_19790_, view.m_20185_()) - camera.f_82479_,
                    Mth.m_14139_(pt, view.f_19791_, view.m_20186_()) - camera.f_82480_,
                    Mth.m_14139_(pt, view.f_19792_, view.m_20189_()) - camera.f_82481_);
        }
    }

    /** Whether a box is within the known frustum. True when no frustum is known. */
    public static boolean visible(AABB box) {
        return frustum == null || frustum.m_113029_(box);
    }

    /**
     * Binds the legacy API to GUI graphics.
     */
    public static void beginGui(GuiGraphics graphics) {
        // graphics is assigned after push, because push clears it for every new context.
        push(graphics.m_280168_(), graphics.m_280091_(), 0x00F000F0, false);
        LegacyGL.graphics = graphics;
        lighting = false;
    }

    /**
     * Binds the legacy API to a GUI PoseStack.
     */
    public static void beginGui(PoseStack pose) {
        push(pose, Minecraft.m_91087_().m_91269_().m_110104_(), 0x00F000F0, false);
        lighting = false;
    }

    private static void push(PoseStack pose, MultiBufferSource source, int light, boolean inWorld) {
        // Commit recorded geometry before switching the coordinate frame.
        flushDraws();
        // The first context with nothing bound starts from default state. Nested contexts save
        // only the matrices, buffers, light, overlay, GUI graphics, lighting flag, lightmap
        // coordinates and light directions. Colour, blend, depth, cull, texture and texgen state
        // carry through and survive end().
        if (FRAMES.isEmpty() && (modelview == null || buffers == null)) {
            // Outermost context: start from the default state.
            resetState();
        } else {
            Frame f = new Frame();
            f.modelview = modelview;
            f.buffers = buffers;
            f.light = packedLight;
            f.overlay = packedOverlay;
            f.world = world;
            f.projection = projection;
            f.projectionDirty = projectionDirty;
            f.graphics = graphics;
            f.lighting = lighting;
            f.brightnessX = lastBrightnessX;
            f.brightnessY = lastBrightnessY;
            f.light0 = new Vector3f(LIGHT0);
            f.light1 = new Vector3f(LIGHT1);
            FRAMES.push(f);
        }

        // modelview aliases the caller's PoseStack, so later matrix calls change that stack
        // directly and end() operates on it again.
        pose.m_85836_();
        modelview = pose;
        buffers = source;
        graphics = null;
        packedLight = light;
        packedOverlay = OverlayTexture.f_118083_;
        world = inWorld;
        lightmap = inWorld;
        // Unpacks light into lightmap coordinates; for example, 0x00F000F0 gives X = 0xF0 = 240
        // and Y = 240.
        lastBrightnessX = light & 0xFFFF;
        lastBrightnessY = (light >> 16) & 0xFFFF;
        matrixMode = GL_MODELVIEW;
        // Projection restarts from a copy of the vanilla matrix, so a legacy projection set in an
        // enclosing context is not inherited; end() brings it back.
        projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        projectionDirty = false;
        if (inWorld) {
            setStandardLights();
        }
    }

    /**
     * Derives the legacy lighting basis from the current matrix stack.
     * The basis must be updated after re-orienting the stack.
     */
    public static void setStandardLights() {
        Matrix3f n = modelview.m_85850_().m_252943_();
        // transform writes its result into LIGHT0 and LIGHT1 and leaves the base directions
        // intact, so repeated calls do not compound.
        n.transform(LIGHT0_POS, LIGHT0);
        n.transform(LIGHT1_POS, LIGHT1);
    }

    /**
     * Restores the enclosing context state.
     */
    public static void end() {
        // Flushes first so that pending geometry is drawn under this context's matrices and
        // snapshot before they are replaced.
        flushDraws();
        if (modelview != null) {
            modelview.m_85849_();
        }
        Frame f = FRAMES.poll();
        // No saved frame means this was the outermost context, so the context is unbound and the
        // vanilla defaults are set.
        if (f == null) {
            modelview = null;
            graphics = null;
            buffers = null;
            restoreVanilla();
            return;
        }

        modelview = f.modelview;
        buffers = f.buffers;
        packedLight = f.light;
        packedOverlay = f.overlay;
        world = f.world;
        // lightmap is not saved in Frame; it is re-derived from the restored world flag.
        lightmap = world;
        projection = f.projection;
        projectionDirty = f.projectionDirty;
        graphics = f.graphics;
        lighting = f.lighting;
        lastBrightnessX = f.brightnessX;
        lastBrightnessY = f.brightnessY;
        LIGHT0.set(f.light0);
        LIGHT1.set(f.light1);
        matrixMode = GL_MODELVIEW;
    }

    /**
     * Called only from push, and only for the outermost context; push then resets projection
     * itself.
     */
    private static void resetState() {
        red = green = blue = alpha = 1.0F;
        blend = false;
        srcRgb = GL_SRC_ALPHA;
        dstRgb = GL_ONE_MINUS_SRC_ALPHA;
        srcAlpha = GL_ONE;
        dstAlpha = GL_ZERO;
        depthTest = true;
        depthMask = true;
        depthFunc = GL_LEQUAL;
        cull = true;
        cullFace = GL_BACK;
        texture2D = true;
        alphaTest = true;
        alphaFunc = GL_GREATER;
        alphaRef = 0.1F;
        flat = false;
        fog = false;
        lineWidth = pointSize = 1.0F;
        overlayR = overlayG = overlayB = overlayA = 0.0F;
        screenTex = false;
        boundLocation = null;
        boundId = -1;

        for (int i = 0; i < GEN_ON.length; i++) {
            GEN_ON[i] = false;
        }

        TEXTURE_STACK.clear();
        textureMatrix = new Matrix4f();
        textureMatrixSet = false;
        PROJECTION_STACK.clear();
    }

    /**
     * Restores vanilla render state that legacy calls may have changed.
     */
    private static void restoreVanilla() {
        // Sets fixed vanilla defaults rather than values saved at begin, so settings made before
        // the outermost begin are not brought back.
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        GL11.glCullFace(GL_BACK);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.lineWidth(1.0F);
        RenderSystem.colorMask(true, true, true, true);
    }

    /**
     * Returns the active 2D context, or null when bound to the world or nothing.
     */
    @Nullable
    public static GuiGraphics graphics() {
        // Flushes first, so anything the caller draws through the returned object comes after the
        // legacy geometry queued so far; pose() and buffers() do the same.
        flushDraws();
        return graphics;
    }

    public static PoseStack pose() {
        flushDraws();
        return modelview;
    }

    public static MultiBufferSource buffers() {
        flushDraws();
        // Falls back to the vanilla buffer source when no context is bound.
        return buffers != null ? buffers : Minecraft.m_91087_().m_91269_().m_110104_();
    }

    /**
     * The packed light value built from the current lightmap coordinates.
     */
    public static int light() {
        // Example: X 240 and Y 240 give 0xF0 | (0xF0 << 16) = 0x00F000F0. The result differs from
        // contextLight() once setLightmapTextureCoords has been called.
        return ((int) lastBrightnessX & 0xFFFF) | (((int) lastBrightnessY & 0xFFFF) << 16);
    }

    public static int contextLight() {
        return packedLight;
    }

    public static int overlay() {
        return packedOverlay;
    }

    /**
     * Flushes buffered geometry to the underlying source.
     */
    public static void flush() {
        flushDraws();
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            source.m_109911_();
        }
    }

    /*
     * Matrix operations.
     */

    public static void matrixMode(int mode) {
        matrixMode = mode;
    }

    public static void pushMatrix() {
        switch (matrixMode) {
            // The projection and texture branches push copies, so later edits to the current
            // matrix leave the saved one unchanged.
            case GL_PROJECTION -> PROJECTION_STACK.push(new Matrix4f(projection));
            case GL_TEXTURE -> TEXTURE_STACK.push(new Matrix4f(textureMatrix));
            default -> modelview.m_85836_();
        }
    }

    public static void popMatrix() {
        switch (matrixMode) {
            case GL_PROJECTION -> {
                // Popping an empty projection stack keeps the current matrix. Dirty is then
                // recomputed: for example, push, translate and pop with vanilla unchanged leave an
                // empty stack and a matrix equal to vanilla, so draws go back to the vanilla
                // projection.
                Matrix4f m = PROJECTION_STACK.poll();
                if (m != null) {
                    projection = m;
                }
                projectionDirty = !PROJECTION_STACK.isEmpty()
                        || !projection.equals(RenderSystem.getProjectionMatrix());
            }
            case GL_TEXTURE -> {
                Matrix4f m = TEXTURE_STACK.poll();
                // An empty texture stack yields identity, and the set flag is recomputed by
                // comparing the result with identity.
                textureMatrix = m != null ? m : new Matrix4f();
                textureMatrixSet = !textureMatrix.equals(new Matrix4f());
            }
            default -> modelview.m_85849_();
        }
    }

    public static void loadIdentity() {
        switch (matrixMode) {
            case GL_PROJECTION -> {
                projection.identity();
                // Marked dirty even though the result is identity, so draws use an identity
                // projection instead of the vanilla one.
                projectionDirty = true;
            }
            case GL_TEXTURE -> {
                textureMatrix.identity();
                textureMatrixSet = false;
            }
            default -> {
                // Clears both the pose and the normal matrix, which drops the context's starting
                // transform; fullModelview then equals the vanilla model view.
                modelview.m_85850_().m_252922_().identity();
                modelview.m_85850_().m_252943_().identity();
            }
        }
    }

    public static void translate(float x, float y, float z) {
        translate((double) x, y, z);
    }

    public static void translate(double x, double y, double z) {
        switch (matrixMode) {
            case GL_PROJECTION -> {
                projection.translate((float) x, (float) y, (float) z);
                projectionDirty = true;
            }
            case GL_TEXTURE -> {
                textureMatrix.translate((float) x, (float) y, (float) z);
                textureMatrixSet = true;
            }
            default -> modelview.m_85837_(x, y, z);
        }
    }

    public static void rotate(float angle, float x, float y, float z) {
        // A zero axis leaves every matrix unchanged. Otherwise the axis is normalised and the
        // angle is taken in degrees; for example, rotate(90, 0, 0, 2) turns 90 degrees about unit
        // z.
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len == 0.0F) {
            return;
        }

        Quaternionf q = new Quaternionf().rotationAxis((float) Math.toRadians(angle),
                x / len, y / len, z / len);
        switch (matrixMode) {
            case GL_PROJECTION -> {
                projection.rotate(q);
                projectionDirty = true;
            }
            case GL_TEXTURE -> {
                textureMatrix.rotate(q);
                textureMatrixSet = true;
            }
            default -> modelview.m_252781_(q);
        }
    }

    public static void rotate(Quaternionf q) {
        // Always acts on the pose stack, whatever matrixMode is.
        modelview.m_252781_(q);
    }

    public static void scale(float x, float y, float z) {
        switch (matrixMode) {
            case GL_PROJECTION -> {
                projection.scale(x, y, z);
                projectionDirty = true;
            }
            case GL_TEXTURE -> {
                textureMatrix.scale(x, y, z);
                textureMatrixSet = true;
            }
            default -> modelview.m_85841_(x, y, z);
        }
    }

    public static void scale(double x, double y, double z) {
        scale((float) x, (float) y, (float) z);
    }

    public static void multMatrix(FloatBuffer buffer) {
        multMatrix(new Matrix4f().set(buffer));
    }

    public static void multMatrix(Matrix4f m) {
        // Every branch right-multiplies, so m applies to incoming vertices before the existing
        // transform, as in legacy GL.
        switch (matrixMode) {
            case GL_PROJECTION -> {
                projection.mul(m);
                projectionDirty = true;
            }
            case GL_TEXTURE -> {
                textureMatrix.mul(m);
                textureMatrixSet = true;
            }
            default -> {
                modelview.m_85850_().m_252922_().mul(m);
                // Normals need the inverse-transpose of the 3x3 part. For a near-singular m, such
                // as a zero scale, the plain 3x3 is used instead of inverting.
                Matrix3f n = new Matrix3f(m);
                if (Math.abs(n.determinant()) > 1.0e-12F) {
                    n.invert().transpose();
                }
                modelview.m_85850_().m_252943_().mul(n);
            }
        }
    }

    public static void ortho(double left, double right, double bottom, double top, double zNear, double zFar) {
        // Composed onto whichever matrix matrixMode selects. In projection mode, multMatrix marks
        // the projection dirty.
        Matrix4f m = new Matrix4f().setOrtho((float) left, (float) right, (float) bottom,
                (float) top, (float) zNear, (float) zFar);
        multMatrix(m);
    }

    /**
     * Stores the modelview, projection or texture matrix in a FloatBuffer.
     */
    public static void getFloat(int pname, FloatBuffer buffer) {
        if (pname == GL_MODELVIEW_MATRIX) {
            fullModelview().get(buffer);
        } else if (pname == GL_PROJECTION_MATRIX) {
            (projectionDirty ? projection : RenderSystem.getProjectionMatrix()).get(buffer);
        } else if (pname == GL_TEXTURE_MATRIX) {
            textureMatrix.get(buffer);
        } else {
            // Any other pname queries real GL state and writes one float at the buffer's position
            // without advancing it.
            buffer.put(buffer.position(), GL11.glGetFloat(pname));
        }
    }

    /** The vanilla modelview matrix combined with the current pose. */
    public static Matrix4f fullModelview() {
        // Returns a new matrix, so callers may modify it; texGen inverts it in place.
        return new Matrix4f(RenderSystem.getModelViewMatrix())
                .mul(modelview.m_85850_().m_252922_());
    }

    /*
     * Color and state.
     */

    public static void color(float r, float g, float b, float a) {
        red = r;
        green = g;
        blue = b;
        alpha = a;
        // The colour also reaches RenderSystem now, but render sets the shader colour to white
        // during a batch, because this colour is written into the vertices instead.
        RenderSystem.setShaderColor(r, g, b, a);
    }

    public static void color(float r, float g, float b) {
        color(r, g, b, 1.0F);
    }

    public static void resetColor() {
        color(1.0F, 1.0F, 1.0F, 1.0F);
    }

    public static float[] getColor() {
        return new float[] {red, green, blue, alpha};
    }

    public static void enableBlend() {
        // DrawState reads the mirror field; the RenderSystem call only affects vanilla drawing in
        // between. A batch started before the change is flushed by the next submit, because its
        // snapshot no longer matches.
        blend = true;
        RenderSystem.enableBlend();
    }

    public static void disableBlend() {
        blend = false;
        RenderSystem.disableBlend();
    }

    public static void blendFunc(GlStateManager.SourceFactor src, GlStateManager.DestFactor dst) {
        blendFunc(src.value, dst.value);
    }

    public static void blendFunc(int src, int dst) {
        // Sets the alpha factors equal to the colour factors, as glBlendFunc does.
        srcRgb = srcAlpha = src;
        dstRgb = dstAlpha = dst;
        RenderSystem.blendFunc(src, dst);
    }

    public static void tryBlendFuncSeparate(GlStateManager.SourceFactor srcRgb, GlStateManager.DestFactor dstRgb,
                                            GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
        tryBlendFuncSeparate(srcRgb.value, dstRgb.value, srcAlpha.value, dstAlpha.value);
    }

    public static void tryBlendFuncSeparate(int sr, int dr, int sa, int da) {
        srcRgb = sr;
        dstRgb = dr;
        srcAlpha = sa;
        dstAlpha = da;
        RenderSystem.blendFuncSeparate(sr, dr, sa, da);
    }

    public static void depthMask(boolean flag) {
        depthMask = flag;
        RenderSystem.depthMask(flag);
    }

    public static void depthFunc(int func) {
        depthFunc = func;
        RenderSystem.depthFunc(func);
    }

    public static void enableDepth() {
        depthTest = true;
        RenderSystem.enableDepthTest();
    }

    public static void disableDepth() {
        depthTest = false;
        RenderSystem.disableDepthTest();
    }

    public static void enableCull() {
        cull = true;
        RenderSystem.enableCull();
    }

    public static void disableCull() {
        cull = false;
        RenderSystem.disableCull();
    }

    public static void cullFace(CullFace face) {
        cullFace = face.mode;
        GL11.glCullFace(face.mode);
    }

    public static boolean isCullEnabled() {
        return cull;
    }

    public static boolean isBlendEnabled() {
        return blend;
    }

    public static boolean isTextureEnabled() {
        return texture2D;
    }

    public static boolean isLightingEnabled() {
        return lighting;
    }

    public static boolean isAlphaEnabled() {
        return alphaTest;
    }

    public static int getCullFace() {
        return cullFace;
    }

    public static boolean isFogEnabled() {
        return fog;
    }

    public static boolean isDepthEnabled() {
        return depthTest;
    }

    public static void enableTexture2D() {
        // Read only by submit when deciding whether a draw is textured; nothing is sent to GL
        // here.
        texture2D = true;
    }

    public static void disableTexture2D() {
        texture2D = false;
    }

    /**
     * Only toggles the shader's lighting flag, which shades with the two standard lights.
     */
    public static void enableLighting() {
        lighting = true;
    }

    public static void disableLighting() {
        lighting = false;
    }

    public static void enableAlpha() {
        alphaTest = true;
    }

    public static void disableAlpha() {
        alphaTest = false;
    }

    public static void alphaFunc(int func, float ref) {
        // Mapped by alphaCutoff(); only GL_NEVER, GL_GREATER and GL_GEQUAL have an effect, and any
        // other function disables the test.
        alphaFunc = func;
        alphaRef = ref;
    }

    /**
     * Selects between Gouraud and flat shading.
     */
    public static void shadeModel(int mode) {
        // With flat set, submit takes each vertex's colour from the provoking vertex of its
        // primitive; any mode other than GL_FLAT selects smooth shading.
        flat = mode == GL_FLAT;
    }

    public static void enableFog() {
        // Recorded only for isFogEnabled(); fog is not part of DrawState.
        fog = true;
    }

    public static void disableFog() {
        fog = false;
    }

    public static void setFog(FogMode mode) {
        // Fog parameters are ignored
    }

    public static void setFogStart(float start) {
        // Fog parameters are ignored
    }

    public static void setFogEnd(float end) {
        // Fog parameters are ignored
    }

    public static void setFogDensity(float density) {
        // Fog parameters are ignored
    }

    public static void enableRescaleNormal() {
        // Not emulated
    }

    public static void disableRescaleNormal() {
        // Not emulated
    }

    public static void enableNormalize() {
        // Not emulated
    }

    public static void disableNormalize() {
        // Not emulated
    }

    public static void enableColorMaterial() {
        // Not emulated
    }

    public static void disableColorMaterial() {
        // Not emulated
    }

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) {
        // Flushes because the colour mask is not part of DrawState, so pending geometry must be
        // drawn with the old mask first; the polygon offset and texture parameter calls below do
        // the same.
        flushDraws();
        RenderSystem.colorMask(r, g, b, a);
    }

    public static void glLineWidth(float width) {
        lineWidth = width;
        RenderSystem.lineWidth(width);
    }

    public static void glPointSize(float size) {
        pointSize = size;
    }

    public static void enablePolygonOffset() {
        flushDraws();
        RenderSystem.enablePolygonOffset();
    }

    public static void disablePolygonOffset() {
        flushDraws();
        RenderSystem.disablePolygonOffset();
    }

    public static void doPolygonOffset(float factor, float units) {
        flushDraws();
        RenderSystem.polygonOffset(factor, units);
    }

    public static void clear(int mask) {
        flushDraws();
        // Flushes first so that queued geometry is drawn before the clear.
        RenderSystem.clear(mask, Minecraft.f_91002_);
    }

    public static void clearColor(float r, float g, float b, float a) {
        RenderSystem.clearColor(r, g, b, a);
    }

    public static void glTexParameteri(int target, int pname, int param) {
        flushDraws();
        RenderSystem.texParameter(target, pname, param);
    }

    public static void bindTexture(ResourceLocation location) {
        // DrawState records whichever binding is set, and render binds it to unit 0 again at flush
        // time, so the texture in effect at submit is used even if vanilla rebinds in between.
        boundLocation = location;
        boundId = -1;
        RenderSystem.setShaderTexture(0, location);
    }

    public static void bindTexture(int id) {
        boundLocation = null;
        boundId = id;
        RenderSystem.setShaderTexture(0, id);
    }

    public static void setActiveTexture(int unit) {
        // Not emulated
    }

    /**
     * The coordinates are applied to vertices without their own light when a buffer is submitted.
     */
    public static void setLightmapTextureCoords(int unit, float u, float v) {
        // The unit argument is ignored. The values are truncated at submit, and light() packs them
        // back into an int.
        lastBrightnessX = u;
        lastBrightnessY = v;
    }

    public static void disableLightmap() {
        // Reset to the world flag by the next push or end.
        lightmap = false;
    }

    public static void enableLightmap() {
        lightmap = true;
    }

    /**
     * Sets the overlay colour passed to the shader.
     */
    public static void setOverlay(float r, float g, float b, float a) {
        overlayR = r;
        overlayG = g;
        overlayB = b;
        overlayA = a;
    }

    public static void texGen(TexGen coord, int mode) {
        GEN_MODE[coord.ordinal()] = mode;
    }

    public static void texGen(TexGen coord, int pname, FloatBuffer params) {
        // Reads four floats starting at the buffer's position without moving it.
        int p = params.position();
        Vector4f plane = new Vector4f(params.get(p), params.get(p + 1), params.get(p + 2), params.get(p + 3));
        if (pname == GL_EYE_PLANE) {
            // Stored in eye space, using the modelview in effect at the time of the call.
            // Inverse-transpose of the effective modelview transforms a plane covector from model to eye space.
            Matrix4f inverse = fullModelview().invert();
            inverse.transformTranspose(plane);
            GEN_EYE[coord.ordinal()].set(plane);
        } else {
            // Object planes are stored as given and dotted with the vertex position before the
            // pose transform.
            GEN_OBJECT[coord.ordinal()].set(plane);
        }
    }

    public static void enableTexGenCoord(TexGen coord) {
        GEN_ON[coord.ordinal()] = true;
    }

    public static void disableTexGenCoord(TexGen coord) {
        GEN_ON[coord.ordinal()] = false;
    }

    /**
     * Enables screen-space texturing with the given texture transform.
     */
    public static void enableScreenTexture(Matrix4f transform) {
        screenTex = true;
        SCREEN_TEX.set(transform);
    }

    public static void disableScreenTexture() {
        screenTex = false;
    }

    /** Whether generation of the S or T coordinate is enabled. */
    private static boolean texGenActive() {
        // R or Q generation on its own does not turn on texture coordinate generation.
        return GEN_ON[0] || GEN_ON[1];
    }

    /*
     * Display lists.
     */

    public static int glGenLists(int range) {
        // Example: the first call glGenLists(3) returns 1 and reserves 1 to 3; the next call
        // returns 4.
        int first = nextList;
        nextList += range;
        return first;
    }

    public static void glNewList(int list, int mode) {
        // The mode argument is ignored: while recording, draw adds buffers to the list and never
        // submits them. Any earlier content under the same id is replaced.
        recording = new ArrayList<>();
        LISTS.put(list, recording);
        // The inverse pose maps recorded vertices back into the list's local space
        recordingInverse = new Matrix4f(modelview.m_85850_().m_252922_()).invert();
    }

    public static void glEndList() {
        if (recording != null) {
            // Merge adjacent compatible buffers
            List<LegacyBuffer> merged = new ArrayList<>();
            for (LegacyBuffer b : recording) {
                LegacyBuffer last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
                if (last != null && LegacyBuffer.canMerge(last, b)) {
                    merged.set(merged.size() - 1, LegacyBuffer.concat(last, b));
                } else {
                    merged.add(b);
                }
            }
            // The merged result is written back into recording, which is the object held in LISTS,
            // so the stored list is updated in place.
            recording.clear();
            recording.addAll(merged);
        }
        recording = null;
        recordingInverse = null;
    }

    public static void callList(int list) {
        // Each buffer goes through submit with the current pose, so recorded geometry, which is
        // stored relative to the pose at glNewList, follows the pose at call time. An unknown id
        // does nothing.
        List<LegacyBuffer> draws = LISTS.get(list);
        if (draws != null) {
            for (LegacyBuffer b : draws) {
                submit(b);
            }
        }
    }

    /**
     * Discards the specified display lists.
     */
    public static void glDeleteLists(int list, int range) {
        // Removes ids list through list + range - 1; a range of zero or less removes nothing.
        for (int i = 0; i < range; i++) {
            LISTS.remove(list + i);
        }
    }

    /*
     * Submission.
     */

    private static final Vector4f POS = new Vector4f();
    /**
     * Scratch vectors shared by submit and emitPoint and overwritten for every vertex.
     */
    private static final Vector4f GEN = new Vector4f();
    private static final Vector3f NORMAL = new Vector3f();

    static void draw(LegacyBuffer buffer) {
        // Empty buffers are dropped before they can be recorded as well as before they are
        // submitted.
        if (buffer.count == 0) {
            return;
        }

        if (recording != null) {
            // The stored copy is transformed by the inverse start pose times the current pose. For
            // example, a translate(1, 0, 0) made inside the list keeps its one-unit x offset from
            // wherever the list is later called.
            recording.add(buffer.copyTransformed(
                    new Matrix4f(recordingInverse).mul(modelview.m_85850_().m_252922_())));
        } else {
            submit(buffer);
        }
    }

    private static void submit(LegacyBuffer b) {
        if (shader == null || modelview == null) {
            return;
        }

        LegacyFormat format = b.format;
        // A draw counts as textured only when texturing is on, some texture is bound, and there is
        // a source of coordinates: per-vertex UVs, S or T generation, or screen texturing.
        boolean textured = texture2D && (boundLocation != null || boundId >= 0)
                && (format.hasTex || texGenActive() || screenTex);
        int[] order = primitiveOrder(b);
        VertexFormat.Mode mode = targetMode(b.glMode);
        if (order.length == 0) {
            return;
        }

        DrawState state = new DrawState(mode, textured);
        // A snapshot that differs in any compared field draws the open batch first; an equal
        // snapshot keeps appending to BATCH.
        if (pending != null && !pending.equals(state)) {
            flushDraws();
        }
        if (pending == null) {
            BATCH.m_166779_(mode, DefaultVertexFormat.f_85811_);
            pending = state;
        }

        // Each output vertex takes 32 bytes and each point expands into four vertices; for
        // example, 100 points need 100 * 4 * 32 = 12800 bytes. Growth at least doubles: needing
        // 160000 bytes with 131072 available reallocates to 262144.
        int bytes = (b.glMode == GL_POINTS ? 4 : 1) * order.length * 32;
        if (scratch.capacity() < bytes) {
            scratch = MemoryUtil.memRealloc(scratch, Math.max(bytes, scratch.capacity() * 2));
        }
        scratchUsed = 0;

        Matrix4f pose = modelview.m_85850_().m_252922_();
        Matrix3f normalMatrix = modelview.m_85850_().m_252943_();
        // The eye matrix is needed only for eye-linear generation, so it is built once per submit
        // and only when texgen is on.
        Matrix4f eye = texGenActive() ? fullModelview() : null;
        boolean useTexMatrix = textureMatrixSet || texGenActive();
        int lu = (int) lastBrightnessX;
        int lv = (int) lastBrightnessY;

        for (int k = 0; k < order.length; k++) {
            int i = order[k];

            if (b.glMode == GL_POINTS) {
                emitPoint(b, i, pose, lu, lv);
                continue;
            }

            // c picks the vertex that supplies the colour. With flat shading and per-vertex
            // colours it is the provoking vertex; for GL_TRIANGLES, output index 4 takes the
            // colour of order[5].
            int c = flat && format.hasColor ? provoking(b, k, order) : i;
            POS.set((float) b.x[i], (float) b.y[i], (float) b.z[i], 1.0F);

            float u = 0.0F;
            float v = 0.0F;
            // Screen texturing leaves u and v at zero, and the shader receives ScreenTexMat
            // instead.
            if (textured && !screenTex) {
                u = b.u[i];
                v = b.v[i];
                if (useTexMatrix) {
                    GEN.set(u, v, 0.0F, 1.0F);
                    // Enabled coordinates overwrite components of (u, v, 0, 1). Object-linear
                    // generation dots the plane with the model-space position; eye-linear
                    // generation dots it with the position under fullModelview, which is computed
                    // at most once per vertex.
                    if (texGenActive()) {
                        Vector4f e = null;
                        for (int g = 0; g < 4; g++) {
                            if (GEN_ON[g]) {
                                float s;
                                if (GEN_MODE[g] == GL_OBJECT_LINEAR) {
                                    s = GEN_OBJECT[g].dot(POS);
                                } else {
                                    if (e == null) {
                                        e = eye.transform(new Vector4f(POS));
                                    }
                                    s = GEN_EYE[g].dot(e);
                                }
                                GEN.setComponent(g, s);
                            }
                        }
                    }
                    // The divide uses w unless it is zero; for example, (2, 4, 0, 2) gives u = 1
                    // and v = 2.
                    textureMatrix.transform(GEN);
                    float q = GEN.w == 0.0F ? 1.0F : GEN.w;
                    u = GEN.x / q;
                    v = GEN.y / q;
                }
            }

            // Texgen above needs the untransformed position, so the pose transform has to come
            // after it.
            pose.transform(POS);

            float r;
            float g;
            float bl;
            float a;
            if (format.hasColor) {
                r = b.r[c];
                g = b.g[c];
                bl = b.b[c];
                a = b.a[c];
            } else {
                r = red;
                g = green;
                bl = blue;
                a = alpha;
            }
            // Buffers without their own light use the current lightmap coordinates, packed with X
            // low and Y high.
            int vu = format.hasLight ? b.lu[i] : lu;
            int vv = format.hasLight ? b.lv[i] : lv;

            if (format.hasNormal) {
                NORMAL.set(b.nx[i], b.ny[i], b.nz[i]);
            } else {
                // A missing normal defaults to +z before the normal matrix is applied.
                NORMAL.set(0, 0, 1);
            }
            normalMatrix.transform(NORMAL);

            blockVertex(POS.x, POS.y, POS.z,
                    r, g, bl, a,
                    u, v, vu | (vv << 16),
                    NORMAL.x, NORMAL.y, NORMAL.z);
        }

        // The limit covers exactly the bytes written; clear() then resets position and limit for
        // the next submit.
        scratch.position(0).limit(scratchUsed);
        BATCH.putBulkData(scratch);
        scratch.clear();

        // GUI contexts draw each submit at once, while world contexts keep batching until the
        // snapshot changes, end() is called or another flushing call is made.
        if (!world) {
            flushDraws();
        }
    }

    /**
     * Mirrors pending geometry and state to the vanilla interface and then draws it.
     */
    public static void flushDraws() {
        if (pending == null) {
            return;
        }
        DrawState state = pending;
        // pending is cleared before rendering, so the next submit starts a fresh batch.
        pending = null;
        render(BATCH.m_231175_(), state);
    }

    /**
     * GL_POINTS is rendered as a quad facing the viewer, sized by the point size in pixels,
     * with a normal of (0,0,1).
     */
    private static void emitPoint(LegacyBuffer b, int i, Matrix4f pose, int lu, int lv) {
        POS.set((float) b.x[i], (float) b.y[i], (float) b.z[i], 1.0F);
        pose.transform(POS);

        // Uses the legacy projection only when it is dirty, which matches the projection the
        // snapshot will draw with.
        Matrix4f proj = projectionDirty ? projection : RenderSystem.getProjectionMatrix();
        int height = Minecraft.m_91087_().m_91268_().m_85442_();
        // An m33 of 1 is taken as an orthographic projection, where size does not depend on depth;
        // any other value scales by the distance along -z after the pose transform.
        boolean ortho = proj.m33() == 1.0F;
        float depth = ortho ? 1.0F : Math.max(0.0001F, -POS.z);
        // half makes the quad span pointSize pixels in height: 2 * half * |m11| / depth in NDC,
        // times height / 2 pixels. For example, pointSize 4, depth 10, m11 2 and height 1000 give
        // half 0.02.
        float half = pointSize * depth / (Math.abs(proj.m11()) * height);

        float r;
        float g;
        float bl;
        float a;
        if (b.format.hasColor) {
            r = b.r[i];
            g = b.g[i];
            bl = b.b[i];
            a = b.a[i];
        } else {
            r = red;
            g = green;
            bl = blue;
            a = alpha;
        }

        // Points ignore per-vertex light and texture coordinates and always use the current
        // lightmap values passed in.
        int light = lu | (lv << 16);

        // The corners are offset in pose-space x and y and run counter-clockwise as seen from +z.
        blockVertex(POS.x - half, POS.y - half, POS.z, r, g, bl, a, 0.0F, 0.0F, light, 0.0F, 0.0F, 1.0F);
        blockVertex(POS.x + half, POS.y - half, POS.z, r, g, bl, a, 0.0F, 0.0F, light, 0.0F, 0.0F, 1.0F);
        blockVertex(POS.x + half, POS.y + half, POS.z, r, g, bl, a, 0.0F, 0.0F, light, 0.0F, 0.0F, 1.0F);
        blockVertex(POS.x - half, POS.y + half, POS.z, r, g, bl, a, 0.0F, 0.0F, light, 0.0F, 0.0F, 1.0F);
    }

    private static void blockVertex(float x, float y, float z, float r, float g, float b, float a, float u,
                                    float v, int light, float nx, float ny, float nz) {
        // Per-vertex layout: three position floats at 0, RGBA bytes at 12, UV floats at 16, two
        // light shorts at 24, normal bytes at 28 and a pad byte at 31, 32 bytes in all. Callers
        // size scratch beforehand, since nothing is checked here. A colour of 1.0 becomes 255 and
        // 0.5 becomes 127.
        long p = MemoryUtil.memAddress(scratch) + scratchUsed;
        MemoryUtil.memPutFloat(p, x);
        MemoryUtil.memPutFloat(p + 4, y);
        MemoryUtil.memPutFloat(p + 8, z);
        MemoryUtil.memPutByte(p + 12, (byte) (int) (r * 255.0F));
        MemoryUtil.memPutByte(p + 13, (byte) (int) (g * 255.0F));
        MemoryUtil.memPutByte(p + 14, (byte) (int) (b * 255.0F));
        MemoryUtil.memPutByte(p + 15, (byte) (int) (a * 255.0F));
        MemoryUtil.memPutFloat(p + 16, u);
        MemoryUtil.memPutFloat(p + 20, v);
        MemoryUtil.memPutShort(p + 24, (short) (light & 0xFFFF));
        MemoryUtil.memPutShort(p + 26, (short) ((light >> 16) & 0xFFFF));
        MemoryUtil.memPutByte(p + 28, BufferVertexConsumer.m_85774_(nx));
        MemoryUtil.memPutByte(p + 29, BufferVertexConsumer.m_85774_(ny));
        MemoryUtil.memPutByte(p + 30, BufferVertexConsumer.m_85774_(nz));
        MemoryUtil.memPutByte(p + 31, (byte) 0);
        scratchUsed += 32;
    }

    private static void render(BufferBuilder.RenderedBuffer rendered, DrawState s) {
        // Swap the remembered blend mode for the duration of the draw.
        BlendMode vanillaMode = BlendMode.f_85499_;
        BlendMode.f_85499_ = OPAQUE;

        // State comes from the snapshot rather than the current fields, which may have changed
        // since the batch was started.
        if (s.blend) {
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(s.srcRgb, s.dstRgb, s.srcAlpha, s.dstAlpha);
        } else {
            RenderSystem.disableBlend();
        }

        if (s.depthTest) {
            RenderSystem.enableDepthTest();
        } else {
            RenderSystem.disableDepthTest();
        }
        RenderSystem.depthFunc(s.depthFunc);
        RenderSystem.depthMask(s.depthMask);

        if (s.cull) {
            RenderSystem.enableCull();
            GL11.glCullFace(s.cullFace);
        } else {
            RenderSystem.disableCull();
        }

        RenderSystem.lineWidth(s.lineWidth);

        uUseTexture.m_142617_(s.textured ? 1 : 0);
        uUseLightmap.m_142617_(s.lightmap ? 1 : 0);
        uUseLighting.m_142617_(s.lighting ? 1 : 0);
        uLight0.m_5889_(s.light0x, s.light0y, s.light0z);
        uLight1.m_5889_(s.light1x, s.light1y, s.light1z);
        uUseScreenTex.m_142617_(s.screenTex ? 1 : 0);
        uScreenTexMat.m_5679_(s.screenTexMat);
        uOverlayColor.m_5805_(s.overlayR, s.overlayG, s.overlayB, s.overlayA);
        uAlphaCutoff.m_5985_(s.alphaCutoff);

        if (s.textured) {
            if (s.location != null) {
                RenderSystem.setShaderTexture(0, s.location);
            } else {
                RenderSystem.setShaderTexture(0, s.textureId);
            }
        }

        if (s.lightmap) {
            // Enable the vanilla lightmap texture.
            Minecraft.m_91087_().f_91063_.m_109154_().m_109896_();
        }

        Matrix4f oldProjection = null;
        VertexSorting oldSorting = null;
        // The projection is swapped only when it differs and is restored with the saved sorting
        // after the draw. A dirty legacy projection is drawn with a fixed sorting; otherwise the
        // current sorting is kept.
        if (!RenderSystem.getProjectionMatrix().equals(s.projection)) {
            oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
            oldSorting = RenderSystem.getVertexSorting();
            RenderSystem.setProjectionMatrix(s.projection,
                    s.projectionDirty ? VertexSorting.f_276633_ : oldSorting);
        }
        // The snapshot's model view was captured from RenderSystem at submit; if vanilla has
        // changed it since, it is put back for this draw only.
        boolean modelViewChanged = !RenderSystem.getModelViewMatrix().equals(s.modelView);
        if (modelViewChanged) {
            RenderSystem.getModelViewStack().m_85836_();
            RenderSystem.getModelViewStack().m_166856_();
            RenderSystem.getModelViewStack().m_252931_(s.modelView);
            RenderSystem.applyModelViewMatrix();
        }

        // The colour is already baked into the vertices
        float[] color = RenderSystem.getShaderColor();
        float cr = color[0];
        float cg = color[1];
        float cb = color[2];
        float ca = color[3];
        RenderSystem.setShaderColor(1, 1, 1, 1);

        RenderSystem.setShader(() -> shader);
        BufferUploader.m_231202_(rendered);

        // Restoration undoes the blend mode, shader colour, projection and model view; blend,
        // depth, cull and line width stay as the snapshot set them.
        BlendMode.f_85499_ = vanillaMode;
        RenderSystem.setShaderColor(cr, cg, cb, ca);
        if (oldProjection != null) {
            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
        }
        if (modelViewChanged) {
            RenderSystem.getModelViewStack().m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Snapshot of the render state of a batch. A different state starts a new batch.
     */
    private static final class DrawState {
        final VertexFormat.Mode mode;
        final boolean textured;
        final boolean blend;
        final boolean depthTest;
        final boolean depthMask;
        final boolean cull;
        final boolean lightmap;
        final boolean lighting;
        final boolean screenTex;
        final boolean projectionDirty;

        final int srcRgb;
        final int dstRgb;
        final int srcAlpha;
        final int dstAlpha;
        final int depthFunc;
        final int cullFace;
        final int textureId;

        final float lineWidth;
        final float light0x;
        final float light0y;
        final float light0z;
        final float light1x;
        final float light1y;
        final float light1z;
        final float overlayR;
        final float overlayG;
        final float overlayB;
        final float overlayA;
        final float alphaCutoff;

        @Nullable
        final ResourceLocation location;

        final Matrix4f screenTexMat;
        final Matrix4f projection;
        final Matrix4f modelView;

        DrawState(VertexFormat.Mode mode, boolean textured) {
            this.mode = mode;
            this.textured = textured;
            this.blend = LegacyGL.blend;
            this.srcRgb = LegacyGL.srcRgb;
            this.dstRgb = LegacyGL.dstRgb;
            this.srcAlpha = LegacyGL.srcAlpha;
            this.dstAlpha = LegacyGL.dstAlpha;
            this.depthTest = LegacyGL.depthTest;
            this.depthFunc = LegacyGL.depthFunc;
            this.depthMask = LegacyGL.depthMask;
            this.cull = LegacyGL.cull;
            this.cullFace = LegacyGL.cullFace;
            this.lineWidth = LegacyGL.lineWidth;
            // The lightmap counts only in world contexts, whatever the lightmap flag says.
            this.lightmap = world && LegacyGL.lightmap;
            this.lighting = LegacyGL.lighting;
            this.light0x = LIGHT0.x;
            this.light0y = LIGHT0.y;
            this.light0z = LIGHT0.z;
            this.light1x = LIGHT1.x;
            this.light1y = LIGHT1.y;
            this.light1z = LIGHT1.z;
            this.screenTex = LegacyGL.screenTex;
            // Screen texturing off always stores identity, so a stale SCREEN_TEX does not split
            // batches.
            this.screenTexMat = screenTex ? new Matrix4f(SCREEN_TEX) : IDENTITY;
            this.overlayR = LegacyGL.overlayR;
            this.overlayG = LegacyGL.overlayG;
            this.overlayB = LegacyGL.overlayB;
            this.overlayA = LegacyGL.overlayA;
            this.alphaCutoff = alphaCutoff();
            // Untextured snapshots drop the binding, so untextured draws batch together whatever
            // texture is bound.
            this.location = textured ? boundLocation : null;
            this.textureId = textured ? boundId : -1;
            this.projectionDirty = LegacyGL.projectionDirty;
            // Copies are taken, so later matrix calls do not change a pending batch's matrices.
            this.projection = new Matrix4f(projectionDirty ? LegacyGL.projection : RenderSystem.getProjectionMatrix());
            this.modelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DrawState d)) {
                return false;
            }

            return mode == d.mode
                    && textured == d.textured
                    && blend == d.blend
                    && depthTest == d.depthTest
                    && depthMask == d.depthMask
                    && cull == d.cull
                    && lightmap == d.lightmap
                    && lighting == d.lighting
                    && screenTex == d.screenTex
                    && projectionDirty == d.projectionDirty
                    && srcRgb == d.srcRgb
                    && dstRgb == d.dstRgb
                    && srcAlpha == d.srcAlpha
                    && dstAlpha == d.dstAlpha
                    && depthFunc == d.depthFunc
                    && cullFace == d.cullFace
                    && textureId == d.textureId
                    && lineWidth == d.lineWidth
                    && light0x == d.light0x
                    && light0y == d.light0y
                    && light0z == d.light0z
                    && light1x == d.light1x
                    && light1y == d.light1y
                    && light1z == d.light1z
                    && overlayR == d.overlayR
                    && overlayG == d.overlayG
                    && overlayB == d.overlayB
                    && overlayA == d.overlayA
                    && alphaCutoff == d.alphaCutoff
                    && Objects.equals(location, d.location)
                    && screenTexMat.equals(d.screenTexMat)
                    && projection.equals(d.projection)
                    && modelView.equals(d.modelView);
        }

        @Override
        public int hashCode() {
            // Only mode is hashed; equal snapshots always share a mode, so this agrees with
            // equals.
            return mode.hashCode();
        }
    }

    /** Maps the legacy alpha test to the shader's alpha cutoff. A negative value disables it. */
    private static float alphaCutoff() {
        if (!alphaTest) {
            return -1.0F;
        }

        float f;
        switch (alphaFunc) {
            // Never pass
            case GL_NEVER -> f = 2.0F;

            // Fragments at or below the cutoff are rejected
            case GL_GREATER -> f = alphaRef;
            // Example: GL_GEQUAL with ref 0.5 gives 0.4999, so alpha exactly 0.5 lies above the
            // cutoff and passes, while GL_NEVER's 2.0 lies above any alpha of at most 1.
            case GL_GEQUAL -> f = alphaRef - 1.0e-4F;
            default -> f = -1.0F;
        }

        return f;
    }

    /** Maps a legacy primitive to the vertex mode of its converted geometry. */
    private static VertexFormat.Mode targetMode(int glMode) {
        VertexFormat.Mode mode;
        switch (glMode) {
            // Points become quads because emitPoint writes four corners each. Strips, fans and
            // polygons are expanded to triangle lists by primitiveOrder, and loops and strips to
            // line pairs; GL_QUADS and unknown modes stay quads.
            case GL_POINTS -> mode = VertexFormat.Mode.QUADS;
            case GL_LINES, GL_LINE_LOOP, GL_LINE_STRIP -> mode = VertexFormat.Mode.DEBUG_LINES;
            case GL_TRIANGLES, GL_TRIANGLE_STRIP, GL_TRIANGLE_FAN, GL_QUAD_STRIP, GL_POLYGON -> mode = VertexFormat.Mode.TRIANGLES;
            default -> mode = VertexFormat.Mode.QUADS;
        }

        return mode;
    }

    /**
     * Returns the vertex order of a primitive, converted to line pairs, triangles or quads.
     */
    private static int[] primitiveOrder(LegacyBuffer b) {
        int n = b.count;
        switch (b.glMode) {
            // Keep only complete triangles
            case GL_TRIANGLES -> {
                // For example, 7 vertices keep indices 0 to 5.
                return sequence(n - n % 3);
            }
            case GL_TRIANGLE_FAN, GL_POLYGON -> {
                // A fan of 5 vertices gives 0,1,2 0,2,3 0,3,4; fewer than 3 vertices give none.
                int[] out = new int[Math.max(0, n - 2) * 3];
                int k = 0;
                for (int i = 2; i < n; i++) {
                    out[k++] = 0;
                    out[k++] = i - 1;
                    out[k++] = i;
                }
                return out;
            }
            // Keep only complete quads
            case GL_QUADS -> {
                // For example, 7 vertices keep indices 0 to 3.
                return sequence(n - n % 4);
            }
            case GL_TRIANGLE_STRIP, GL_QUAD_STRIP -> {
                int[] out = new int[Math.max(0, n - 2) * 3];
                int k = 0;
                for (int i = 2; i < n; i++) {
                    // Odd steps swap the first two indices so every triangle keeps the strip's
                    // winding: 5 vertices give 0,1,2 2,1,3 2,3,4. Quad strips use the same split,
                    // which covers each quad with two triangles.
                    boolean even = (i & 1) == 0;
                    out[k++] = even ? i - 2 : i - 1;
                    out[k++] = even ? i - 1 : i - 2;
                    out[k++] = i;
                }
                return out;
            }
            case GL_LINES -> {
                return sequence(n - n % 2);
            }
            case GL_LINE_STRIP -> {
                return stripToLines(sequence(n));
            }
            case GL_POINTS -> {
                return sequence(n);
            }
            // Close the loop back to the first vertex
            case GL_LINE_LOOP -> {
                if (n < 2) {
                    return new int[0];
                }

                // For example, 3 vertices give the pairs 0-1, 1-2 and 2-0.
                int[] loop = new int[n + 1];
                for (int i = 0; i < n; i++) {
                    loop[i] = i;
                }
                loop[n] = 0;
                return stripToLines(loop);
            }
            default -> {
                return sequence(n);
            }
        }
    }

    private static int provoking(LegacyBuffer b, int k, int[] order) {
        // Map an output index to the provoking vertex of its primitive.
        int per;
        // per is the index count of each output primitive, and start is the first index of the
        // primitive containing k. Most modes take its last vertex, clamped to the end of order.
        // GL_POLYGON takes its first, which is always vertex 0 because polygons are fanned.
        switch (b.glMode) {
            case GL_LINES, GL_LINE_LOOP, GL_LINE_STRIP -> per = 2;
            case GL_QUADS -> per = 4;
            default -> per = 3;
        }
        int start = k - (k % per);
        if (b.glMode == GL_POLYGON) {
            return order[start];
        }
        return order[Math.min(order.length - 1, start + per - 1)];
    }

    /** Converts a strip into pairs of line endpoints. */
    private static int[] stripToLines(int[] strip) {
        if (strip.length < 2) {
            return new int[0];
        }

        // n points give n - 1 segments; for example, [0, 1, 2] becomes 0,1,1,2.
        int[] out = new int[(strip.length - 1) * 2];
        for (int i = 0; i + 1 < strip.length; i++) {
            out[i * 2] = strip[i];
            out[i * 2 + 1] = strip[i + 1];
        }
        return out;
    }

    private static int[] sequence(int n) {
        // A negative n yields an empty array.
        int[] out = new int[Math.max(0, n)];
        for (int i = 0; i < out.length; i++) {
            out[i] = i;
        }
        return out;
    }

    /*
     * Pure functions.
     */

    public static Quaternionf axis(float angle, float x, float y, float z) {
        // The three unit axes use the matching vanilla Axis constant; any other vector is
        // normalised and used with the angle converted from degrees.
        if (x == 1.0F && y == 0.0F && z == 0.0F) {
            return Axis.f_252529_.m_252977_(angle);
        }

        if (x == 0.0F && y == 1.0F && z == 0.0F) {
            return Axis.f_252436_.m_252977_(angle);
        }
        if (x == 0.0F && y == 0.0F && z == 1.0F) {
            return Axis.f_252403_.m_252977_(angle);
        }

        float len = (float) Math.sqrt(x * x + y * y + z * z);
        return new Quaternionf().rotationAxis((float) Math.toRadians(angle),
                x / len, y / len, z / len);
    }
}
