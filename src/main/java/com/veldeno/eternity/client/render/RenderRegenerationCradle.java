package com.veldeno.eternity.client.render;

import com.veldeno.eternity.block.BlockRegenerationCradle;
import com.veldeno.eternity.block.TileRegenerationCradle;
import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.item.ItemSolarGem;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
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
import org.lwjgl.opengl.GL11;

/**
 * The regeneration cradle: frame and gantry from the cradle layer, and the
 * {@link ModelSynthezoid} body lying inside it while it is being built,
 * printed stage by stage through {@link CradlePrint}.
 */
@OnlyIn(Dist.CLIENT)
public class RenderRegenerationCradle implements BlockEntityRenderer<TileRegenerationCradle> {

	public static final ModelLayerLocation LAYER =
			new ModelLayerLocation(new ResourceLocation("eternity", "regeneration_cradle"), "main");

	static final ResourceLocation TEXTURE =
			new ResourceLocation("eternity", "textures/entity/regeneration_cradle.png");
	static final ResourceLocation GLOW =
			new ResourceLocation("eternity", "textures/entity/regeneration_cradle_glow.png");
	static final ResourceLocation WIRE =
			new ResourceLocation("eternity", "textures/entity/synthezoid_wire.png");
	static final ResourceLocation MUSCLE =
			new ResourceLocation("eternity", "textures/entity/synthezoid_muscle.png");

	static final float[] TEAL = {0.25f, 1.0f, 0.88f};
	static final float[] TEAL_DEEP = {0.05f, 0.55f, 0.60f};
	static final float[] ICE = {0.85f, 1.0f, 1.0f};
	static final float[] NEURAL = {1.0f, 0.55f, 0.12f};
	static final float[] NEURAL_HOT = {1.0f, 0.85f, 0.45f};
	static final float[] FLARE = {0.45f, 0.70f, 1.0f};

	/* Distance in blocks within which the light pass is drawn. */
	private static final double LIGHT_RANGE = 48.0;

	private static final float BED = -5.0f;
	private static final float BODY_Y = -6.56f;
	private static final float CUT_FOOT = -7.0f;
	private static final float CUT_HEAD = 22.0f;

	/** Flesh colours for the muscle stage. */
	static final float[] FLESH = {1.0f, 0.32f, 0.24f};
	static final float[] FLESH_HOT = {1.0f, 0.80f, 0.70f};

	private final ModelPart frame;
	private final ModelPart gantry;   // emitter bar, moved along the bed
	private final GlowMask glowMask;
	private final ModelSynthezoid body;
	private final CradlePrint.Clip clip = new CradlePrint.Clip();

	private static final float[][] LIGHT_ROWS = {{6.2f, -5.6f}, {7.0f, -8.4f}, {7.5f, -11.2f}};
	private static final float GANTRY_BAR = -19.4f;
	private static final float ARCH_Y = -13.0f;
	private static final float ARCH_R = 7.1f;
	private static final float[] EMITTER_Z = {-3.0f, 5.0f, 13.0f};
	private static final float[] CROWN_X = {-4f, -2f, 0f, 2f, 4f};

	/** Per-box inflate by id, harvested from the spec once. */
	private static final Map<String, Float> INFLATE = new HashMap<>();

	public RenderRegenerationCradle(BlockEntityRendererProvider.Context ctx) {
		ModelPart root = ctx.m_173582_(LAYER);
		this.frame = root.m_171324_("frame");
		this.gantry = root.m_171324_("gantry");
		this.glowMask = new GlowMask(GlowMask.parts(root, SynthezoidParts.cradle()),
				SynthezoidParts.cradle().boxes);
		this.body = new ModelSynthezoid(ctx.m_173582_(ModelSynthezoid.LAYER));
	}

	static {
		// Duplicate ids keep the last box's inflate.
		for (SynthezoidParts.Box b : SynthezoidParts.get().boxes) INFLATE.put(b.id, b.inflate);
	}

	public static LayerDefinition createLayer() {
		/* The mesh is generated from the cradle spec: bones first, then boxes. */
		SynthezoidParts spec = SynthezoidParts.cradle();
		MeshDefinition mesh = new MeshDefinition();
		Map<String, PartDefinition> made = new HashMap<>();
		made.put("root", mesh.m_171576_());
		// Parents must come before their children in spec.bones, or made.get(bone.parent()) finds
		// nothing. "root" is seeded above for top-level bones.
		for (SynthezoidParts.Bone bone : spec.bones.values()) {
			made.put(bone.name(), made.get(bone.parent()).m_171599_(bone.name(),
					CubeListBuilder.m_171558_(),
					PartPose.m_171419_(bone.px(), bone.py(), bone.pz())));
		}
		for (SynthezoidParts.Box box : spec.boxes) {
			CubeListBuilder cubes = CubeListBuilder.m_171558_().m_171514_(box.u, box.v)
					.m_171488_(box.x, box.y, box.z, box.w, box.h, box.d, new CubeDeformation(box.inflate));
			PartPose pose = box.turned
					? PartPose.m_171423_(box.px, box.py, box.pz,
							box.rx * 0.017453292f, box.ry * 0.017453292f, box.rz * 0.017453292f)
					: PartPose.f_171404_;
			made.get(box.bone).m_171599_(box.id, cubes, pose);
		}
		return LayerDefinition.m_171565_(mesh, 256, 256);
	}

	/**
	 * Draws the frame and gantry with their glowing seams, the body while a
	 * build runs, and the additive light pass when the camera is close.
	 */
	@Override
	public void m_6922_(TileRegenerationCradle tile, float partialTicks, PoseStack pose, MultiBufferSource bufs,
			int packedLight, int overlay) {
		BlockState state = tile.m_58900_();
		if (!(state.m_60734_() instanceof BlockRegenerationCradle) || tile.m_58904_() == null) return;
		Direction facing = state.m_61143_(BlockRegenerationCradle.f_54117_);
		float time = tile.m_58904_().m_46467_() + partialTicks;
		// Partial ticks smooth progress between ticks, and the result is clamped to 0..1. -1 marks
		// idle for every check below.
		float p = tile.isBuilding()
				? Mth.m_14036_((tile.getProgress() + partialTicks) / TileRegenerationCradle.total(), 0f, 1f)
				: -1f;
		Look look = new Look(p, time);

		pose.m_85836_();
		pose.m_85837_(0.5, 0.0, 0.5);
		pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));
		// Models are built with y pointing down. The flip draws them upright, and facing decides
		// the yaw.
		pose.m_85841_(-1f, -1f, 1f);
		VertexConsumer solid = bufs.m_6299_(RenderType.m_110458_(TEXTURE));
		frame.m_104301_(pose, solid, packedLight, overlay);
		pose.m_85836_();
		// The gantry offset is in pixels, so it is divided by 16 to get blocks. The push/pop keeps
		// the offset off the frame.
		pose.m_85837_(0.0, 0.0, look.gantry / 16.0);
		gantry.m_104301_(pose, solid, packedLight, overlay);
		pose.m_85849_();

		VertexConsumer seams = bufs.m_6299_(EternityRenderTypes.glow(GLOW));
		// The mask is restored in finally so a failed glow draw never leaves frame parts hidden
		// for later frames.
		glowMask.hideDark(GLOW);
		try {
			frame.m_104306_(pose, seams, 15728880, OverlayTexture.f_118083_,
					look.seams, look.seams, look.seams, 1f);
			pose.m_85836_();
			pose.m_85837_(0.0, 0.0, look.gantry / 16.0);
			gantry.m_104306_(pose, seams, 15728880, OverlayTexture.f_118083_, look.bar, look.bar, look.bar, 1f);
			pose.m_85849_();
		} finally {
			glowMask.restore();
		}
		if (p >= 0f) body(tile, look, pose, bufs, packedLight, overlay);
		pose.m_85849_();

		Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
		// Squared distances are compared, so no square root is needed.
		if (cam.m_82557_(Vec3.m_82512_(tile.m_58899_())) < LIGHT_RANGE * LIGHT_RANGE) {
			// Flush the model buffers so the light pass draws over them.
			if (bufs instanceof MultiBufferSource.BufferSource source) {
				source.m_109912_(RenderType.m_110458_(TEXTURE));
				source.m_109912_(EternityRenderTypes.glow(GLOW));
				if (p >= 0f) {
					source.m_109912_(RenderType.m_110458_(MUSCLE));
					source.m_109912_(RenderType.m_110458_(skin(tile)));
				}
			}
			light(tile, facing, look, pose);
		}
	}

	/** A solar gem builds the new Vision. */
	private static boolean newVision(TileRegenerationCradle tile) {
		return ItemSolarGem.is(tile.getBuildStone());
	}

	private static EntitySynthezoid.Variant shape(TileRegenerationCradle tile) {
		// A solar gem overrides the tile's variant. shape() and skin() must agree on this.
		return newVision(tile) ? EntitySynthezoid.Variant.VISION : tile.getVariant();
	}

	private static ResourceLocation skin(TileRegenerationCradle tile) {
		return newVision(tile) ? RenderSynthezoid.NEW_VISION_SKIN : RenderSynthezoid.skin(tile.getVariant());
	}

	/**
	 * The state a frame is drawn in, decomposed into plain readings once so
	 * every drawer below reads the same values instead of re-deriving them.
	 */
	private static final class Look {
		final float p;            // build progress 0..1, or -1 when idle
		final float time;         // game time + partial tick
		final TileRegenerationCradle.Stage stage;
		final float t;            // position within the stage
		final float gantry;       // gantry bar position along the bed
		final float seams;        // frame seam brightness
		final float bar;          // gantry-bar glow
		final float haze;         // inside-air strength
		final float cut;          // the cut plane along the bed

		Look(float p, float time) {
			this.p = p; this.time = time;
			if (p < 0) { // idle: dim seams, bar parked at the start
				stage = null; t = 0;
				gantry = -5.5f;
				cut = CUT_FOOT;
				// The idle pulse stays between 0.27 and 0.43.
				seams = 0.35f + 0.08f * Mth.m_14031_(time * 0.05f);
				bar = 0.25f; haze = 0f;
				return;
			}
			stage = TileRegenerationCradle.Stage.at(p);
			t = stage.local(p);
			gantry = TileRegenerationCradle.gantry(p);
			// This maps the gantry span onto the bed. A gantry at -5.5 gives CUT_FOOT (-7), and
			// one at 16 gives CUT_HEAD (22). A gantry at 5.25 is halfway and gives 7.5.
			cut = Mth.m_14179_((gantry + 5.5f) / 21.5f, CUT_FOOT, CUT_HEAD);
			float flash = stage == TileRegenerationCradle.Stage.VENT ? (1f - t) : 0f;
			// At the start of VENT the flash can push seams to about 2.
			seams = stage == TileRegenerationCradle.Stage.BOOT ? 0.35f + 0.65f * t
					: 0.85f + 0.15f * Mth.m_14031_(time * 0.3f) + flash;
			bar = stage == TileRegenerationCradle.Stage.BOOT ? 0.25f + 0.75f * t
					: stage == TileRegenerationCradle.Stage.VENT ? 1f - 0.75f * t
					: 0.9f + 0.1f * Mth.m_14031_(time * 0.9f);
			haze = stage == TileRegenerationCradle.Stage.BOOT ? t
					: stage == TileRegenerationCradle.Stage.VENT ? 1f + 1.5f * Mth.m_14031_(t * 3.1415927f) : 1f;
		}

		/** True while a layer is being printed. */
		boolean scanning() {
			return stage == TileRegenerationCradle.Stage.LATTICE
					|| stage == TileRegenerationCradle.Stage.MUSCLE
					|| stage == TileRegenerationCradle.Stage.SKIN;
		}
	}

	/** Clamped smoothstep. */
	private static float ease(float x) {
		x = Mth.m_14036_(x, 0f, 1f);
		// For example, ease(0.25) = 0.15625.
		return x * x * (3f - 2f * x);
	}

	/* The body on the bed: wire lattice, muscle and skin split at the cut
	 * plane while printing, the finished synthezoid afterwards. */
	private void body(TileRegenerationCradle tile, Look look, PoseStack pose, MultiBufferSource bufs,
			int packedLight, int overlay) {
		EntitySynthezoid.Variant variant = shape(tile);
		TileRegenerationCradle.Stage stage = look.stage;
		float cut = look.cut;
		int ghostLight = 15728880; // fullbright

		/* One cut plane for every pass below, in the cradle's frame. */
		Matrix4f worldMv = pose.m_85850_().m_252922_();
		// The plane is taken before toBody(), so every part and pass below clips against the same
		// cradle-frame plane. below is the exact opposite of above, so the muscle and lattice/skin
		// halves meet at the cut without a gap or overlap.
		Vector3f cutPoint = worldMv.transformPosition(0f, 0f, cut / 16f, new Vector3f());
		Vector3f above = worldMv.transformDirection(0f, 0f, 1f, new Vector3f()).normalize();
		Vector3f below = new Vector3f(above).negate();

		pose.m_85836_();
		// twitch() adds onto the part rotations, so lying() has to set the pose first. print()
		// repeats the same order so the traced boxes match the drawn ones.
		toBody(pose);
		body.lying(variant, newVision(tile));
		twitch(look);

		boolean buried = ItemInfinityStone.is(tile.getBuildStone());
		boolean cored = ItemSolarGem.is(tile.getBuildStone());
		body.bareBrow(!buried);

		ModelPart[] parts = {body.f_102808_, body.f_102810_, body.f_102811_,
				body.f_102812_, body.f_102813_, body.f_102814_};
		ResourceLocation skin = skin(tile);
		ResourceLocation body2Glow = newVision(tile) ? RenderSynthezoid.NEW_VISION_GLOW
				: RenderSynthezoid.glow(variant);

		/* Scrolling wire texture for the lattice, pulsing in brightness. */
		float u = look.time * 0.004f;
		float w = 0.42f + 0.1f * Mth.m_14031_(look.time * 0.4f);
		RenderType holo = RenderType.m_110436_(WIRE, u, u * 0.5f);

		for (ModelPart part : parts) {
			// stage is never null here, because body() is only called when p >= 0.
			switch (stage) {
				case BOOT -> {
					/* Nothing is grown yet. */
				}
				case LATTICE, MUSCLE -> {
					part.m_104306_(pose, clip.wrap(bufs.m_6299_(holo), cutPoint, above),
							ghostLight, OverlayTexture.f_118083_,
							TEAL[0] * w, TEAL[1] * w, TEAL[2] * w, 1f);
					/* Below the cut the lattice has become muscle. */
					if (stage == TileRegenerationCradle.Stage.MUSCLE) {
						part.m_104301_(pose, clip.wrap(bufs.m_6299_(RenderType.m_110458_(MUSCLE)), cutPoint, below),
								packedLight, overlay);
					}
				}
				case SKIN -> {
					part.m_104301_(pose, clip.wrap(bufs.m_6299_(RenderType.m_110458_(MUSCLE)), cutPoint, below),
							packedLight, overlay);
					part.m_104301_(pose, clip.wrap(bufs.m_6299_(RenderType.m_110458_(skin)), cutPoint, above),
							packedLight, overlay);
					body.glowMask.hideDark(body2Glow);
					try {
						part.m_104306_(pose, clip.wrap(bufs.m_6299_(EternityRenderTypes.glow(body2Glow)), cutPoint, above),
								15728880, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
					} finally {
						body.glowMask.restore();
					}
				}
				default -> { // MIND, VENT and later — the finished synthezoid
					part.m_104301_(pose, bufs.m_6299_(RenderType.m_110458_(skin)),
							packedLight, overlay);
					body.glowMask.hideDark(body2Glow);
					try {
						part.m_104306_(pose, bufs.m_6299_(EternityRenderTypes.glow(body2Glow)),
								15728880, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
					} finally {
						body.glowMask.restore();
					}
				}
			}
		}

		/* An infinity stone appears once the mind stage is past 0.45; otherwise
		 * a solar gem or synth core ignites from then on. */
		if (buried && stage.ordinal() >= TileRegenerationCradle.Stage.MIND.ordinal()
				&& (stage != TileRegenerationCradle.Stage.MIND || look.t > 0.45f)) {
			RenderSynthezoid.renderStone(body, tile.getBuildStone(), pose, bufs,
					tile.m_58904_(), (int) tile.m_58899_().m_121878_());
		} else if ((cored || body.cored())
				&& stage.ordinal() >= TileRegenerationCradle.Stage.MIND.ordinal()) {
			float t = stage == TileRegenerationCradle.Stage.MIND ? look.t : 1f;
			// This is 0 up to t = 0.45 and reaches 1 at t = 0.53, so t = 0.49 gives 0.5. flash
			// peaks at 0.9 just after 0.45 and is gone by 0.53. After MIND, t is taken as 1, so
			// the core is full with no flash.
			float fill = Mth.m_14036_((t - 0.45f) / 0.08f, 0f, 1f);
			float flash = t > 0.45f ? (1f - fill) * 0.9f : 0f; // brief flash as it ignites
			if (cored) SolarCore.render(body, pose, bufs, packedLight, look.time, 0.04f + 0.96f * fill, flash);
			else SynthCore.render(body, variant, pose, bufs, packedLight, look.time, 0.04f + 0.96f * fill, flash);
		}
		pose.m_85849_();
	}

	private static final float BODY_SCALE = 0.78f;

	/** From the cradle's frame into the lying body's model frame. */
	private static void toBody(PoseStack pose) {
		// Keep these steps matched with toBody(Matrix4f). print() and mind() place their effects
		// through that copy.
		pose.m_85837_(0.0, -0.41f, 0.5);
		pose.m_85841_(BODY_SCALE, BODY_SCALE, BODY_SCALE);
		pose.m_252781_(Axis.f_252529_.m_252977_(-90f));
		pose.m_85837_(0.0, -0.5, 0.0);
	}

	/** The matrix {@link #toBody(PoseStack)} composes, applied to a copy of {@code cradle}. */
	private static Matrix4f toBody(Matrix4f cradle) {
		return new Matrix4f(cradle).translate(0f, -0.41f, 0.5f)
				.scale(BODY_SCALE)
				.rotateX(-1.5707964f)
				.translate(0f, -0.5f, 0f);
	}

	/**
	 * Late in the mind stage, sharp reflexive jerks of the arms, head and a
	 * leg, added on top of the lying pose.
	 */
	private void twitch(Look look) {
		if (look.stage != TileRegenerationCradle.Stage.MIND || look.t < 0.55f) return;
		// s runs from 0 at t = 0.55 to 1 at t = 1.
		float s = (look.t - 0.55f) / 0.45f;
		float m = s * 0.6f; // the jerks weaken towards the end
		// Raising the clipped sine to the 12th power leaves narrow spikes. A sine of 0.9 gives
		// only about 0.28. m scales a down to 40% by t = 1.
		float a = (float) Math.pow(Math.max(0f, Mth.m_14031_(look.time * 0.9f)), 12) * (1f - m);
		// This uses a different rate and phase so the two jerks seldom coincide. b is not weakened
		// by m.
		float b = (float) Math.pow(Math.max(0f, Mth.m_14031_(look.time * 0.63f + 1.7f)), 14);
		body.f_102811_.f_104205_ += a * 0.35f;
		body.f_102811_.f_104203_ -= a * 0.15f;
		body.f_102812_.f_104205_ -= b * 0.20f;
		body.f_102808_.f_104204_ += b * 0.25f - a * 0.12f;
		body.f_102813_.f_104203_ -= b * 0.10f;
	}

	/**
	 * The additive light pass: wall lights, haze, curtain, print and mind
	 * effects, and the glowing gantry bar.
	 */
	private void light(TileRegenerationCradle tile, Direction facing, Look look, PoseStack pose) {
		BlockPos pos = tile.m_58899_();
		Vec3 cam = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();

		// The cradle's frame, relative to the camera.
		Matrix4f cradle = new Matrix4f()
				.translate((float) (pos.m_123341_() + 0.5 - cam.f_82479_),
						(float) (pos.m_123342_() - cam.f_82480_),
						(float) (pos.m_123343_() + 0.5 - cam.f_82481_))
				.rotateY(-facing.m_122435_() * 0.017453292f)
				.scale(-1f, -1f, 1f);

		// GL state is snapshotted before the pass and restored after end(), so fog, cull, lighting
		// and blend changes stay inside this pass.
		GlSnapshot before = GlSnapshot.take();
		LegacyGL.begin(pose, Minecraft.m_91087_().m_91269_().m_110104_(), 15728880);
		LegacyGL.translate(-(pos.m_123341_() - cam.f_82479_),
				-(pos.m_123342_() - cam.f_82480_),
				-(pos.m_123343_() - cam.f_82481_));
		LegacyGL.disableFog();
		LegacyGL.disableLighting();
		LegacyGL.disableCull();
		LegacyGL.shadeModel(GL11.GL_SMOOTH);
		WarlockFx.additive();

		wallLights(cradle, look);
		if (look.stage != null) {
			haze(cradle, look);
			if (look.scanning()) curtain(cradle, look);
			print(tile, cradle, look);
			if (look.stage == TileRegenerationCradle.Stage.MIND) mind(tile, cradle, look);
		}
		float bar = look.bar;

		// The glowing gantry bar.
		Vec3 l = at(cradle, -4.8f, -19.3f, look.gantry);
		Vec3 r = at(cradle, 4.8f, -19.3f, look.gantry);
		WarlockFx.strip(l, r, 0.035, TEAL, 0.5f * bar);
		WarlockFx.glow(l.m_82549_(r).m_82490_(0.5), 0.35, TEAL, 0.25f * bar);

		// Back to depth writes and normal alpha blending.
		LegacyGL.depthMask(true);
		LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		LegacyGL.end();
		before.restore();
	}

	/** A cradle-space point as a camera-relative position. */
	private static Vec3 at(Matrix4f m, float x, float y, float z) {
		Vector3f p = m.transformPosition(new Vector3f(x / 16f, y / 16f, z / 16f));
		return new Vec3(p.x, p.y, p.z);
	}

	/* Rows of glowing sprites along both inner walls. */
	private static void wallLights(Matrix4f m, Look look) {
		LegacyGL.enableTexture2D();
		LegacyGL.bindTexture(ProcTex.glow().getGlTextureId());
		LegacyTessellator tess = LegacyTessellator.getInstance();
		LegacyBuffer buf = tess.getBuffer();
		buf.begin(GL11.GL_QUADS, LegacyFormat.POSITION_TEX_COLOR);
		for (int side = -1; side <= 1; side += 2) {
			for (int row = 0; row < LIGHT_ROWS.length; row++) {
				float out = LIGHT_ROWS[row][0];
				float y = LIGHT_ROWS[row][1];
				for (int i = 0; i < 17; i++) { // 17 lights per row, 1.65 px apart
					// z runs from -6 to 20.4.
					float z = -6 + i * 1.65f;
					float[] col = TEAL;
					float b;
					if (look.stage == null) {
						b = 0.16f + 0.06f * Mth.m_14031_(look.time * 0.05f + i * 0.4f + row); // idle
					} else if (look.stage == TileRegenerationCradle.Stage.BOOT) {
						/* Boot: the lights switch on in a wave along the bed,
						 * flare, then settle. */
						float on = (z + 8f) / 32f + row * 0.05f;
						float lit = look.t * 1.2f > on
								? 1f - 0.45f * Mth.m_14036_((look.t * 1.2f - on) * 6f, 0f, 1f) : 0.04f;
						b = lit;
					} else {
						/* Brightest around the gantry. */
						float d = (z - look.gantry) / 4f;
						// At the gantry b is about 1.1. At 4 px away it is about 0.72.
						b = 0.50f + 0.60f * (float) Math.exp(-d * d)
								+ 0.07f * Mth.m_14031_(look.time * 0.2f + i + row * 2);
						if (look.stage == TileRegenerationCradle.Stage.MIND && z > 13) col = NEURAL;
						if (look.stage == TileRegenerationCradle.Stage.VENT) {
							col = ICE;
							b += 1f - look.t; // the flash fades as the vent ends
						}
					}
					Vec3 c = at(m, side * out, y, z);
					/* Idle: one dim sprite. Building: a bright core and two halos. */
					if (look.stage == null) sprite(buf, c, 0.12, col, 0.60f * b);
					else {
						sprite(buf, c, 0.035 + 0.020 * b, ICE, Math.min(1f, b));
						sprite(buf, c, 0.10 + 0.04 * b, col, 0.55f * b);
						sprite(buf, c, 0.28 + 0.08 * b, col, 0.09f * b);
					}
				}
			}
		}
		tess.draw();
		LegacyGL.disableTexture2D();
	}

	private static void sprite(LegacyBuffer buf, Vec3 c, double r, float[] col, float a) {
		double dist = c.m_82553_();
		a = Math.min(1f, a * WarlockFx.nearFade(dist)); // fades when the camera is close
		// Sprites that are nearly invisible, or centred on the camera, are skipped. c is
		// camera-relative, so dividing by dist gives the view direction.
		if (a <= 0.003f || dist < 1e-4) return;
		Vec3[] bas = WarlockFx.basis(c.m_82490_(1.0 / dist)); // billboard facing the camera
		Vec3 u = bas[0].m_82490_(r * 1.5), v = bas[1].m_82490_(r * 1.5);
		buf.pos(c.f_82479_ - u.f_82479_ - v.f_82479_, c.f_82480_ - u.f_82480_ - v.f_82480_, c.f_82481_ - u.f_82481_ - v.f_82481_)
				.tex(0, 0).color(col[0], col[1], col[2], a).endVertex();
		buf.pos(c.f_82479_ + u.f_82479_ - v.f_82479_, c.f_82480_ + u.f_82480_ - v.f_82480_, c.f_82481_ + u.f_82481_ - v.f_82481_)
				.tex(1, 0).color(col[0], col[1], col[2], a).endVertex();
		buf.pos(c.f_82479_ + u.f_82479_ + v.f_82479_, c.f_82480_ + u.f_82480_ + v.f_82480_, c.f_82481_ + u.f_82481_ + v.f_82481_)
				.tex(1, 1).color(col[0], col[1], col[2], a).endVertex();
		buf.pos(c.f_82479_ - u.f_82479_ + v.f_82479_, c.f_82480_ - u.f_82480_ + v.f_82480_, c.f_82481_ - u.f_82481_ + v.f_82481_)
				.tex(0, 1).color(col[0], col[1], col[2], a).endVertex();
	}

	/**
	 * The air inside the pod: drifting soft layers over the bed, rising
	 * upwards while venting, plus wisps up the walls when not venting.
	 */
	private static void haze(Matrix4f m, Look look) {
		float density = look.haze;
		boolean vent = look.stage == TileRegenerationCradle.Stage.VENT;
		float[] col = vent ? ICE : TEAL;
		for (int layer = 0; layer < 6; layer++) {
			// In a vent, upper layers rise further. Layer 5 rises 5 px by t = 1, while layer 0
			// stays put.
			float y = -5.8f - layer * 1.5f - (vent ? look.t * 5f * layer / 5f : 0f);
			float drift = Mth.m_14031_(look.time * 0.025f + layer * 1.9f);
			// Alpha runs from 0.075 (layer 0) to 0.025 (layer 5), times density, which is up to
			// 2.5 mid-vent.
			float a = (0.075f - layer * 0.01f) * density * (0.8f + 0.2f * drift);
			float cz = 7.5f + drift * 1.5f;
			softRect(at(m, drift * 0.6f, y, cz), at(m, 6.5f, y, cz).m_82546_(at(m, 0f, y, cz)),
					at(m, 0f, y, 21.5f).m_82546_(at(m, 0f, y, cz)), col, a);
		}
		if (vent) return;
		for (int side = -1; side <= 1; side += 2) {
			for (int i = 0; i < 6; i++) {
				float z = -4f + i * 4.6f + Mth.m_14031_(look.time * 0.02f + i) * 0.6f;
				float a = 0.05f * density * (0.6f + 0.4f * Mth.m_14031_(look.time * 0.07f + i * 1.3f + side));
				Vec3 base = at(m, side * 6f, -6f, z);
				Vec3 top = at(m, side * 4.5f, -16f, z + 0.5f);
				WarlockFx.strip(base, top, 0.16, 0.04, TEAL, TEAL, a, 0f);
			}
		}
	}

	/**
	 * One soft cloud: a triangle fan whose colour fades to nothing at its
	 * rounded edge.
	 */
	private static void softRect(Vec3 c, Vec3 across, Vec3 along, float[] col, float alpha) {
		if (alpha <= 0.003f) return;
		LegacyTessellator tess = LegacyTessellator.getInstance();
		LegacyBuffer buf = tess.getBuffer();
		buf.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
		buf.pos(c.f_82479_, c.f_82480_, c.f_82481_).color(col[0], col[1], col[2], alpha).endVertex();
		int n = 16;
		// i runs to n inclusive so the last rim vertex repeats the first and closes the fan.
		for (int i = 0; i <= n; i++) {
			double a = 2 * Math.PI * i / n;
			double cu = Math.cos(a), cv = Math.sin(a);
			// Square edge, blended 35% towards a circle to round the corners.
			double k = 1.0 / Math.max(Math.abs(cu), Math.abs(cv));
			// At 45°, k goes from about 1.414 to about 1.269.
			k = Mth.m_14139_(0.35, k, 1.0);
			Vec3 e = c.m_82549_(across.m_82490_(cu * k)).m_82549_(along.m_82490_(cv * k));
			buf.pos(e.f_82479_, e.f_82480_, e.f_82481_).color(col[0], col[1], col[2], 0f).endVertex();
		}
		tess.draw();
	}

	/** Colour of the layer being printed. */
	private static float[] printColour(TileRegenerationCradle.Stage stage) {
		return stage == TileRegenerationCradle.Stage.MUSCLE ? FLESH
				: stage == TileRegenerationCradle.Stage.SKIN ? ICE : TEAL;
	}

	/** The translucent beam sheet from the gantry bar down to the cut plane. */
	private static void curtain(Matrix4f m, Look look) {
		float[] col = printColour(look.stage);
		LegacyTessellator tess = LegacyTessellator.getInstance();
		LegacyBuffer buf = tess.getBuffer();
		buf.begin(GL11.GL_TRIANGLE_STRIP, LegacyFormat.POSITION_COLOR);
		int n = 8;
		for (int i = 0; i <= n; i++) {
			float x = -5 + i * 1.25f;
			// Alpha falls to about 0.17 at x = ±5.
			float edge = 1f - Math.abs(x) / 6f; // soft sides
			Vec3 hi = at(m, x, -19.199999f, look.gantry);
			Vec3 lo = at(m, x * 1.15f, -5.5f, look.cut);
			buf.pos(hi.f_82479_, hi.f_82480_, hi.f_82481_).color(col[0], col[1], col[2], 0.22f * edge).endVertex();
			buf.pos(lo.f_82479_, lo.f_82480_, lo.f_82481_).color(col[0], col[1], col[2], 0.04f * edge).endVertex();
		}
		tess.draw();
	}

	/**
	 * The print traced over the real {@link ModelSynthezoid}: each shown box's
	 * edges, circuits and fibres are traced in the cradle's frame, revealed up
	 * to the cut for the current layer, with the cross-section at the cut and
	 * the lasers aimed at traced points.
	 */
	private static final List<float[][]> WEB;

	static {
		WEB = web();
	}

	private void print(TileRegenerationCradle tile, Matrix4f cradle, Look look) {
		TileRegenerationCradle.Stage stage = look.stage;
		if (stage == TileRegenerationCradle.Stage.BOOT) return; // nothing is printed while booting
		// Pose the body exactly as body() does, so the traced boxes match what is drawn.
		body.lying(shape(tile), newVision(tile));
		twitch(look);
		List<CradlePrint.Box> shown = new ArrayList<>();
		PoseStack enc = new PoseStack();
		enc.m_85850_().m_252922_().set(toBody(new Matrix4f()));
		body.visitShown(enc, (pose, path, idx, cube) -> {
			Matrix4f world = new Matrix4f(pose.m_252922_()).scale(1f / 16f);
			// The key is the box id after the last '/'. Boxes without an entry are treated as 0
			// inflate.
			Float inf = INFLATE.get(path.substring(path.lastIndexOf('/') + 1));
			shown.add(new CradlePrint.Box(cube, inf == null ? 0f : inf, world,
					new Matrix4f(cradle).mul(world)));
		});
		/* How far along the bed each layer reaches: nothing before its stage,
		 * up to the cut during it, everything after. */
		int s = stage.ordinal();
		float far = Float.POSITIVE_INFINITY;
		float cut = look.cut;
		// -infinity reveals nothing and +infinity reveals everything. Muscle is measured from the
		// opposite side, hence -cut here and the -1 direction passed with muscTo.
		float scanTo = s < TileRegenerationCradle.Stage.LATTICE.ordinal() ? -far
				: stage == TileRegenerationCradle.Stage.LATTICE ? cut : far;
		float muscTo = s < TileRegenerationCradle.Stage.MUSCLE.ordinal() ? -far
				: stage == TileRegenerationCradle.Stage.MUSCLE ? -cut : far;
		float skinTo = s < TileRegenerationCradle.Stage.SKIN.ordinal() ? -far
				: stage == TileRegenerationCradle.Stage.SKIN ? cut : far;
		float ghost = stage == TileRegenerationCradle.Stage.VENT ? (1f - look.t) : 1f;
		// This is 1 before MIND and 0 after it. During MIND it fades out by t = 0.5, and t = 0.25
		// gives 0.5.
		float internal = s < TileRegenerationCradle.Stage.MIND.ordinal() ? 1f
				: stage == TileRegenerationCradle.Stage.MIND ? 1f - ease(look.t * 2f) : 0f;
		boolean skin = stage == TileRegenerationCradle.Stage.SKIN;
		/* Edges dim under muscle and almost vanish under skin. */
		CradlePrint.Shade edge = bz -> (1f - 0.5f * CradlePrint.covered(bz, muscTo, -1f))
				* (1f - 0.92f * CradlePrint.covered(bz, skinTo, 1f)) * internal;
		/* Circuits dim under cover, flaring just behind the cut while skinning. */
		CradlePrint.Shade circuit = bz -> {
			float under = CradlePrint.covered(bz, skinTo, 1f);
			// The flare is full at or past the cut and about 0.37 of that at 2.5 px behind it.
			float flare = skin ? under * 2.2f * (float) Math.exp(-Math.max(0f, cut - bz) / 2.5f) : 0f;
			return (1f - 0.3f * CradlePrint.covered(bz, muscTo, -1f)) * (1f - 0.62f * under + flare) * ghost;
		};
		CradlePrint.Shade fibre = bz -> 1f - CradlePrint.covered(bz, skinTo, 1f);
		// This must stay the same formula as web in mind(): 0 until t = 0.12, and 1 from t = 0.72.
		// For example, t = 0.42 gives 0.5. webHead then runs from 22 down to -10 body-z.
		float tWeb = stage == TileRegenerationCradle.Stage.MIND
				? Mth.m_14036_((look.t - 0.12f) / 0.60f, 0f, 1f)
				: stage == TileRegenerationCradle.Stage.VENT ? 1f : 0f;
		/* Circuits beyond this body-z turn neural as the web grows. */
		float webHead = 22f - tWeb * 32f;
		CradlePrint.Batch b = new CradlePrint.Batch();
		CradlePrint.Placed pl = new CradlePrint.Placed();
		List<float[]> hits = new ArrayList<>();
		List<float[]> cuts = new ArrayList<>();
		float[] printCol = printColour(stage);
		b.begin();
		for (CradlePrint.Box box : shown) {
			for (CradlePrint.Trace tr : CradlePrint.traces(box.cube(), box.inflate())) {
				pl.place(box, tr);
				float[] at;
				switch (tr.kind) {
					case 0 -> { // box edges
						at = internal <= 0f ? null : CradlePrint.trace(b, tr, pl, scanTo,
								1f, 0.0042f, TEAL, ICE, 0.50f, edge);
					}
					case 3 -> { // muscle fibres, until skinning is done
						at = s > TileRegenerationCradle.Stage.SKIN.ordinal() ? null
								: CradlePrint.trace(b, tr, pl, muscTo, -1f,
										0.0038f, FLESH, FLESH_HOT, 0.45f, fibre);
					}
					default -> { // circuits and wires
						boolean line = tr.kind == 2;
						float[] base = TEAL;
						if (tWeb > 0f && pl.bz[0] > webHead) {
							float age = pl.bz[0] - webHead;
							// The mix is 1.0 at the growth front and falls towards 0.35, reaching
							// about 0.59 at 4 px behind.
							base = CradlePrint.mix(TEAL, NEURAL, 0.35f + 0.65f * (float) Math.exp(-age / 4f));
							if (line) packet(b, tr, pl, look);
						}
						at = CradlePrint.trace(b, tr, pl, scanTo, 1f,
								line ? 0.0050f : 0.0038f, base, ICE,
								line ? 0.70f : 0.38f, circuit);
					}
				}
				if (at != null) hits.add(at);
			}
			/* The body's cross-section at the cut, read off its traces. */
			if (look.scanning()) {
				List<float[]> rim = CradlePrint.slice(box, cut);
				// Only the first rim point of each box is kept as a fallback laser target.
				if (rim != null) { slice(b, rim, printCol, look); cuts.add(rim.get(0)); }
			}
		}
		/* Aim at traced points, or at the cross-sections when nothing was traced. */
		if (look.scanning()) lasers(b, cradle, look, hits.isEmpty() ? cuts : hits, printCol);
		b.draw();
	}

	/** One slice: a faint fill round the rim's centroid and a glowing perimeter. */
	private static void slice(CradlePrint.Batch b, List<float[]> rim, float[] col, Look look) {
		float[] c = new float[3];
		// The rim is never empty here, so the centroid division is sound. The modulo below closes
		// the perimeter back to the first point.
		for (float[] p : rim) { c[0] += p[0] / rim.size(); c[1] += p[1] / rim.size(); c[2] += p[2] / rim.size(); }
		float tremor = 0.85f + 0.15f * Mth.m_14031_(look.time * 1.1f + c[0] * 40f);
		b.fan(c, rim, col, 0.20f * tremor, 0.09f * tremor);
		for (int i = 0; i < rim.size(); i++) {
			float[] p = rim.get(i);
			float[] q = rim.get((i + 1) % rim.size());
			/* Thin bright core, wider coloured halo. */
			b.line(p[0], p[1], p[2], q[0], q[1], q[2], 0.005f, ICE, 0.80f * tremor, ICE, 0.80f * tremor);
			b.line(p[0], p[1], p[2], q[0], q[1], q[2], 0.022f, col, 0.22f * tremor, col, 0.22f * tremor);
		}
	}

	/**
	 * One signal pulse travelling along a circuit line, offset by the
	 * trace's seed so lines do not pulse in step.
	 */
	private static void packet(CradlePrint.Batch b, CradlePrint.Trace tr, CradlePrint.Placed pl, Look look) {
		float len = tr.length();
		if (len < 0.5f) return;
		float lane = tr.seed;
		// The phase times (len + 2), minus 1, runs from -1 to len + 1. This lets the 0.9-long
		// packet enter and leave the line fully. For example, len 4 and phase 0.5 give s = 2.
		float s = ((look.time * 0.025f + lane) % 1f) * (len + 2f) - 1f;
		if (s < 0 || s - 0.9f > len) return;
		float[] head = along(tr, pl, s - 0.9f);
		float[] tip = along(tr, pl, s);
		b.line(head[0], head[1], head[2], tip[0], tip[1], tip[2], 0.006f, NEURAL, 0f, NEURAL_HOT, 0.90f);
		b.dot(tip[0], tip[1], tip[2], 0.020f, NEURAL_HOT, 0.80f);
	}

	/** Arc-length point on a traced spline. */
	private static float[] along(CradlePrint.Trace tr, CradlePrint.Placed pl, float arc) {
		arc = Mth.m_14036_(arc, 0f, tr.length());
		int i = 1;
		while (i < pl.n - 1 && arc > tr.arc[i]) i++;
		float f = Mth.m_14036_((arc - tr.arc[i - 1]) / Math.max(1e-4f, tr.arc[i] - tr.arc[i - 1]), 0f, 1f);
		int a = (i - 1) * 3, c = i * 3;
		return new float[]{Mth.m_14179_(f, pl.cam[a], pl.cam[c]),
				Mth.m_14179_(f, pl.cam[a + 1], pl.cam[c + 1]), Mth.m_14179_(f, pl.cam[a + 2], pl.cam[c + 2])};
	}

	/** Emitters on the arch: four, 36° apart from -54°. */
	private static Vec3 archEmitter(Matrix4f m, int i, float gantry) {
		// For i = 0..3 the angles are -54, -18, 18 and 54 degrees. i = 0 sits at x ≈ -5.74, y ≈
		// -17.17.
		double a = Math.toRadians(-54 + i * 36);
		return at(m, (float) (ARCH_R * Math.sin(a)), (float) (ARCH_Y - ARCH_R * Math.cos(a)), gantry);
	}

	/**
	 * Laser beams from the arch emitters and the side emitters to targets
	 * that each hold for a while before hopping.
	 */
	private static void lasers(CradlePrint.Batch b, Matrix4f m, Look look, List<float[]> seams, float[] col) {
		// With no traced points and no cross-sections, no lasers are drawn.
		if (seams.isEmpty()) return;
		List<Vec3> origins = new ArrayList<>();
		// 4 arch plus 6 side emitters give 10 origins and 20 beams.
		for (int i = 0; i < 4; i++) origins.add(archEmitter(m, i, look.gantry));
		for (int side = -1; side <= 1; side += 2)
			for (float z : EMITTER_Z)
				origins.add(at(m, side * 8.2f, -14f, z));
		for (int a = 0; a < origins.size(); a++) {
			Vec3 o = origins.get(a);
			float ox = (float) o.f_82479_, oy = (float) o.f_82480_, oz = (float) o.f_82481_;
			for (int i = 0; i < 2; i++) { // two beams per emitter
				int idx = a * 2 + i;
				/* Each target holds for a while, then hops. */
				int c = (int) ((look.time + idx * 2.3f) / 7f);
				// floorMod keeps the index in 0..size-1 even when the product overflows to a
				// negative int.
				float[] end = seams.get(Math.floorMod(c * 7919 + idx * 104729, seams.size()));
				float a2 = 0.70f + 0.30f * Mth.m_14031_(look.time * 2.3f + idx * 1.7f);
				b.line(ox, oy, oz, end[0], end[1], end[2], 0.0045f, col, 0.25f * a2, ICE, 0.70f * a2);
				/* Wider soft halo around the core. */
				b.line(ox, oy, oz, end[0], end[1], end[2], 0.020f, col, 0.05f * a2, col, 0.14f * a2);
				b.dot(end[0], end[1], end[2], 0.035f, ICE, 0.70f * a2);
			}
			b.dot(ox, oy, oz, 0.060f, ICE, 0.90f); // emitter glow
			b.dot(ox, oy, oz, 0.200f, col, 0.30f);
		}
	}

	/* ================= mind ===== */

	/**
	 * The mind stage: crown electrodes arcing to the brow, the growing
	 * neural web in the head, the brow glow, a flare at the crown and the
	 * ignition flash.
	 */
	private static void mind(TileRegenerationCradle tile, Matrix4f cradle, Look look) {
		float t = look.t;
		Matrix4f head = toBody(cradle);
		Vec3 brow = point(head, 0, -5.3f, -4.3f);

		/* Crown electrodes arcing to the brow. */
		float charge = Mth.m_14036_(t * 3f, 0f, 1f);
		for (int i = 0; i < CROWN_X.length; i++) {
			Vec3 e = at(cradle, CROWN_X[i], -18f, 16.6f);
			float flick = 0.7f + 0.3f * Mth.m_14031_(look.time * 1.7f + i * 2.1f);
			WarlockFx.strip(e, brow, 0.015, NEURAL_HOT, 0.55f * charge * flick);
			WarlockFx.strip(e, brow, 0.05, NEURAL, 0.20f * charge * flick);
			WarlockFx.glow(e, 0.09, NEURAL_HOT, 0.80f * charge);
		}

		/* The dendritic web: built once (web()); each point shows once the
		 * growth has reached its birth time. */
		float web = Mth.m_14036_((t - 0.12f) / 0.60f, 0f, 1f);
		for (float[][] pts : WEB) {
			for (int i = 1; i < pts.length; i++) {
				float[] a = pts[i - 1];
				float[] c = pts[i];
				// Branch points never get younger along a branch, because grow() only ever adds to
				// t. So the first unborn point ends the branch, and everything after it is unborn
				// as well.
				if (c[3] > web) break; // growth front
				float age = web - c[3];
				float flick = 0.6f + 0.4f * Mth.m_14031_(look.time * 1.3f + c[3] * 40f);
				float aa = Math.min(1f, 0.35f + age * 3f) * flick;
				Vec3 p0 = point(head, a[0], a[1], a[2]);
				Vec3 p1 = point(head, c[0], c[1], c[2]);
				// Thick near the root, tapering to the tip.
				double r = 0.012 * (1.0 - c[3] * 0.6);
				// Points born before 0.25 are white, and later ones are hot neural.
				float[] neural = c[3] < 0.25f ? WarlockFx.WHITE : NEURAL_HOT;
				WarlockFx.strip(p0, p1, r, neural, aa);
				WarlockFx.strip(p0, p1, r * 3.5, NEURAL, aa * 0.35f); // halo
				boolean tip = i == pts.length - 1 || pts[i + 1][3] > web;
				if (tip) WarlockFx.glow(p1, 0.05, NEURAL_HOT, 0.9f * flick);
			}
		}

		/* The brow glow, growing with the web. */
		float hub = charge * (0.8f + 0.2f * Mth.m_14031_(look.time * 2f));
		WarlockFx.glow(brow, 0.12 + 0.10 * web, WarlockFx.WHITE, hub);
		WarlockFx.glow(brow, 0.50 + 0.35 * web, NEURAL, 0.35f * hub);
		WarlockFx.star(brow, 0.04, 0.35 + 0.30 * web, 7, tile.m_58899_().m_121878_(),
				look.time * 0.02f, NEURAL_HOT, 0.60f * hub);

		/* A flare across the crown once the web is well grown. */
		if (web > 0.2f) {
			float flow = Mth.m_14036_((web - 0.2f) * 3f, 0f, 1f) * (0.75f + 0.25f * Mth.m_14031_(look.time * 0.9f));
			Vec3 hilum = point(head, 1.5f, -8.6f, -2.5f);
			Vec3 side = at(cradle, 1f, 0f, 0f).m_82546_(at(cradle, 0f, 0f, 0f)).m_82541_();
			WarlockFx.strip(hilum.m_82546_(side.m_82490_(0.70)), hilum.m_82549_(side.m_82490_(0.70)), 0.012, 0.012, FLARE, FLARE, 0, 0);
			WarlockFx.strip(hilum, hilum.m_82549_(side.m_82490_(0.75)), 0.020, 0.005, FLARE, FLARE, 0.80f * flow, 0);
			WarlockFx.strip(hilum, hilum.m_82546_(side.m_82490_(0.75)), 0.020, 0.005, FLARE, FLARE, 0.80f * flow, 0);
			WarlockFx.glow(hilum, 0.07, ICE, 0.90f * flow);
			WarlockFx.glow(hilum, 0.22, FLARE, 0.40f * flow);
		}

		// The ignition flash at the brow.
		if ((ItemInfinityStone.is(tile.getBuildStone()) || ItemSolarGem.is(tile.getBuildStone()) || tile.getVariant() != EntitySynthezoid.Variant.ULTRON) && t > 0.45f) {
			float fire = Mth.m_14036_((t - 0.45f) / 0.08f, 0f, 1f);
			float pop = (1f - fire) * Mth.m_14036_((t - 0.45f) * 40f, 0f, 1f);
			WarlockFx.glow(brow, 0.60 + 1.20 * pop, FLARE, 0.25f + 0.60f * pop);
			WarlockFx.strip(brow.m_82520_(-0.9 * (0.5 + pop), 0, 0), brow.m_82520_(0.9 * (0.5 + pop), 0, 0),
					0.02, FLARE, 0.50f * fire);
		}
	}

	/** A model-local point carried through the body matrix. */
	private static Vec3 point(Matrix4f body, float x, float y, float z) {
		Vector3f p = body.transformPosition(new Vector3f(x / 16f, y / 16f, z / 16f));
		return new Vec3(p.x, p.y, p.z);
	}

	/* ---- static tables ---- */

	/**
	 * The head web, grown once from a fixed seed. Each point carries
	 * {@code [x,y,z,tBirth]}: it appears when the growth reaches its value.
	 */
	private static List<float[][]> web() {
		List<float[][]> branches = new ArrayList<>();
		// The fixed seed makes the web identical on every run. It is built once, in the static
		// initialiser.
		Random rng = new Random(1963);
		Vector3f origin = new Vector3f(0, -4, 0);
		Vector3f base = new Vector3f(0, -6, -4).sub(origin).normalize();
		// Nine roots fanned evenly around the brow direction, with a little jitter.
		for (int i = 0; i < 9; i++)
			grow(branches, rng, origin, base,
					(float) (i * Math.PI * 2 / 9 + rng.nextFloat() * 0.4f), 0f, 12 + rng.nextInt(6), 0);
		return branches;
	}

	/** One branch: a random walk over the head that may fork up to two levels deep. */
	private static void grow(List<float[][]> out, Random rng, Vector3f origin,
			Vector3f heading, float fanAngle, float tBase, int steps, int depth) {
		List<float[]> pts = new ArrayList<>();
		Vector3f dir = new Vector3f(heading);
		// Start the walk in a direction picked by fanAngle in the plane across dir.
		Vector3f tan = new Vector3f(dir).cross(0, 1, 0);
		// This falls back to x when dir is almost vertical and the cross product vanishes.
		if (tan.lengthSquared() < 1e-4f) tan.set(1, 0, 0);
		tan.normalize();
		Vector3f cont = new Vector3f(tan).cross(dir).normalize();
		Vector3f wob = new Vector3f(tan).mul((float) Math.cos(fanAngle))
				.add(new Vector3f(cont).mul((float) Math.sin(fanAngle)));
		float t = tBase;
		pts.add(onHead(origin, dir, t));
		for (int i = 0; i < steps; i++) {
			// Jitter the heading, keep it across dir, and step.
			wob.add((rng.nextFloat() - 0.5f) * 0.8f, (rng.nextFloat() - 0.5f) * 0.8f, (rng.nextFloat() - 0.5f) * 0.8f);
			// This removes the part of wob along dir so the heading only bends sideways.
			wob.sub(new Vector3f(dir).mul(wob.dot(dir))).normalize();
			dir.add(new Vector3f(wob).mul(0.22f)).normalize();
			t += 0.035f + rng.nextFloat() * 0.02f;
			pts.add(onHead(origin, dir, Math.min(1f, t)));
			// Forks start after the third step, at most two levels deep, with an 18% chance per
			// step.
			if (depth < 2 && i > 2 && rng.nextFloat() < 0.18f) {
				// fork a shorter branch from here
				grow(out, rng, origin, dir, rng.nextFloat() * (float) Math.PI * 2, t, steps / 2 + rng.nextInt(3), depth + 1);
			}
		}
		// A fork is added to out before its parent, since the parent is only added here.
		out.add(pts.toArray(new float[0][]));
	}

	/** A direction from the centre projected onto a cube of half-size 4.25. */
	private static float[] onHead(Vector3f origin, Vector3f dir, float t) {
		// This scales dir so its largest component is 4.25. For example, dir (0, -0.6, -0.8) lands
		// at (0, -7.19, -4.25).
		float s = 4.25f / Math.max(Math.abs(dir.x), Math.max(Math.abs(dir.y), Math.abs(dir.z)));
		return new float[]{origin.x + dir.x * s, origin.y + dir.y * s, origin.z + dir.z * s, t};
	}

	@Override
	public boolean m_5932_(TileRegenerationCradle tile) { return false; }

	public int m_142163_() { return 96; }
}
