package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyModelPart;
import com.veldeno.eternity.client.gl.LegacyRender;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.veldeno.eternity.entity.EntityEternity;
import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.FloatBuffer;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Renders the Eternity entity.
 *
 * The body is drawn once, and {@link #captureMatrix} keeps the modelview it was drawn under, so every
 * effect can be anchored to the mesh by mapping mesh space to camera space on the CPU.
 */
@OnlyIn(Dist.CLIENT)
public class RenderEternity extends LegacyRender<EntityEternity>
{
	public static final float MODEL_SCALE = 2.1F;
	private static final float PIXEL = 0.0625F;

	private static final ResourceLocation SKIN = new ResourceLocation("eternity", "textures/entity/eternity.png");
	private static final ResourceLocation GLOW_A = new ResourceLocation("eternity", "textures/entity/eternity_glow_a.png");
	private static final ResourceLocation GLOW_B = new ResourceLocation("eternity", "textures/entity/eternity_glow_b.png");

	private static final ModelEternity MODEL = new ModelEternity();
	private static final Random RAYS = new Random();
	/**
	 * Shared with find; cleared before every read. MODELVIEW and unit are static too, so one
	 * figure's data is replaced by the next draw.
	 */
	private static final FloatBuffer MATRIX = BufferUtils.createFloatBuffer(16);

	static final float[] WHITE = {1.0F, 0.97F, 0.92F};
	static final float[] GOLD = {1.0F, 0.86F, 0.52F};
	static final float[] ICE = {0.60F, 0.85F, 1.00F};
	static final float[] VIOLET = {0.58F, 0.32F, 1.00F};
	static final float[] INDIGO = {0.24F, 0.18F, 0.70F};
	static final float[] EMBER = {1.00F, 0.52F, 0.16F};
	static final float[] ROSE = {1.00F, 0.55F, 0.78F};
	static final float[] MINT = {0.58F, 1.00F, 0.78F};
	static final float[] BLACK = {0.0F, 0.0F, 0.0F};

	/**
	 * Eleven shards cycle these six colours, so shard i and shard i + 6 share a colour.
	 */
	private static final float[][] SHARD_COLOURS = {GOLD, ROSE, MINT, ICE, {0.85F, 0.70F, 1.0F}, {1.0F, 0.75F, 0.5F}};

	/** Modelview after the mesh has transformed, kept so effects can map mesh space to camera space. */
	private static final float[] MODELVIEW = new float[16];
	/** Mesh unit to camera-space length; a mesh unit is one pixel. */
	private static float unit;

	public RenderEternity(EntityRendererProvider.Context manager)
	{
		super(manager);
		this.shadowSize = 0.0F;
	}

	@Override
	public void doRender(EntityEternity entity, double x, double y, double z, float entityYaw, float partialTicks)
	{
		float yaw = interpolate(entity.f_20884_, entity.f_20883_, partialTicks);
		// The head yaw is relative to the body, wrapped into one turn.
		float headYaw = Mth.m_14177_(interpolate(entity.f_20886_, entity.f_20885_, partialTicks) - yaw);
		float pitch = entity.f_19860_ + (entity.m_146909_() - entity.f_19860_) * partialTicks;
		EntityEternity.State state = entity.getState();
		float ticks = entity.clientStateTicks + partialTicks;
		float containment = entity.getContainment();
		// Full containment leaves 5% of the presence.
		float presence = presence(state, ticks) * (1.0F - 0.95F * containment);
		double distSq = x * x + y * y + z * z;

		drawFigure(entity, null, x, y, z, yaw, headYaw, pitch, entity.m_6134_(), presence, entity.f_19797_ + partialTicks, partialTicks, state, ticks, distSq, true);

		if (state == EntityEternity.State.DYING)
		{
			// Placed at 65% of the entity's height. Progress reaches 1 after 560 ticks, and full
			// containment collapses both size and progress to zero.
			drawDeathLight(x, y + entity.m_20206_() * 0.65, z, entity.m_6134_() * (1.0F - containment), ticks / 560.0F * (1.0F - containment));
		}

		super.doRender(entity, x, y, z, entityYaw, partialTicks);
	}

	/**
	 * How present the figure is: it fades in while emerging and out while departing.
	 */
	private static float presence(EntityEternity.State state, float ticks)
	{
		if (state == EntityEternity.State.EMERGE)
		{
			return Mth.m_14036_(ticks / 60.0F, 0.0F, 1.0F);
		}
		else if (state == EntityEternity.State.DEPART)
		{
			return 1.0F - Mth.m_14036_(ticks / 45.0F, 0.0F, 1.0F);
		}
		else
		{
			return 1.0F;
		}
	}

	/**
	 * Draws the figure without a live entity or attack.
	 */
	public static void drawFigure(double x, double y, double z, float yaw, float headYaw, float pitch, float scale, float presence, float age, EntityEternity.State state, int stateTicks, double distSq, boolean inWorldPass)
	{
		// Whole state ticks, with no partial tick.
		drawFigure(null, null, x, y, z, yaw, headYaw, pitch, scale, presence, age, 0.0F, state, stateTicks, distSq, inWorldPass);
	}

	/**
	 * Draws the figure at the given position and scale, along with its effects. Hurt and death
	 * readings come off the live entity when there is one.
	 *
	 * @param presence 1.0 is the full figure; below, it is shrunk and faded out.
	 */
	public static void drawFigure(@Nullable EntityEternity entity, @Nullable EntityEternity.Attack attack, double x, double y, double z, float yaw, float headYaw, float pitch, float scale, float presence, float age, float partial, EntityEternity.State state, float ticks, double distSq, boolean inWorldPass)
	{
		// Returns before any GL state is touched, so nothing needs restoring.
		if (presence <= 0.01F)
		{
			return;
		}

		// Compared squared to avoid a root. Beyond 300 blocks there are 6 layers, beyond 90 there
		// are 10, and otherwise 15.
		int layers = distSq > 300.0 * 300.0 ? 6 : (distSq > 90.0 * 90.0 ? 10 : 15);

		// The figure shrinks to 30% at zero presence; at presence 0.5 and scale 1, size is 2.1 ×
		// 0.65 = 1.365.
		float size = MODEL_SCALE * scale * (0.3F + 0.7F * presence);

		// Posing comes before the matrix capture and the anchors, which read the posed parts.
		MODEL.pose(entity, state, attack, ticks, age, headYaw, pitch, partial);

		Minecraft.m_91087_();

		GlSnapshot before = GlSnapshot.take();

		LegacyGL.disableFog();
		LegacyGL.pushMatrix();
		LegacyGL.translate(x, y, z);
		LegacyGL.rotate(180.0F - yaw, 0.0F, 1.0F, 0.0F);
		LegacyGL.scale(size, size, size);
		// Flips the mesh into its y-down convention; every later mesh coordinate relies on this.
		LegacyGL.scale(-1.0F, -1.0F, 1.0F);
		LegacyGL.translate(0.0F, -1.501F, 0.0F);

		captureMatrix();

		LegacyGL.disableLighting();

		// Full brightness, whatever the world light.
		LegacyGL.setLightmapTextureCoords(33986, 240.0F, 240.0F);

		LegacyGL.enableCull();
		LegacyGL.cullFace(LegacyGL.CullFace.BACK);
		LegacyGL.enableTexture2D();
		LegacyGL.enableAlpha();
		LegacyGL.alphaFunc(516, 0.1F);
		LegacyGL.depthFunc(515);
		LegacyGL.bindTexture(SKIN);

		// Blending is only enabled while faded; at full presence the body draws opaque.
		if (presence < 0.99F)
		{
			LegacyGL.enableBlend();
			LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		}

		LegacyGL.color(1.0F, 1.0F, 1.0F, presence);
		MODEL.renderAll(PIXEL);

		// Cosmic layers over the torso only.
		Cosmic.draw(() -> MODEL.renderBody(PIXEL), layers, 0.0F, 0.85F * presence, 0.8F, 0.6F, 1.0F, false);

		// Additive glow textures, twinkling against each other.
		LegacyGL.enableTexture2D();
		LegacyGL.enableBlend();
		LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		LegacyGL.depthMask(false);

		// The two glow passes run in antiphase. Each alpha swings between 0.3 and 1.0 times
		// presence.
		float twinkle = 0.5F + 0.5F * Mth.m_14031_(age * 0.11F);
		float eyes = MODEL.glow();

		LegacyGL.bindTexture(GLOW_A);
		LegacyGL.color(1.0F, 1.0F, 1.0F, (0.3F + 0.7F * twinkle) * presence);
		MODEL.renderAll(PIXEL);

		LegacyGL.bindTexture(GLOW_B);
		LegacyGL.color(1.0F, 1.0F, 1.0F, (0.3F + 0.7F * (1.0F - twinkle)) * presence);
		MODEL.renderAll(PIXEL);

		// Reaches 1 after 400 ticks of dying.
		float dying = state == EntityEternity.State.DYING ? Mth.m_14036_(ticks / 400.0F, 0.0F, 1.0F) : 0.0F;
		// A reading of 10 gives 1.0. Hurt and dying together raise the hull alpha up to 0.12 × 4 =
		// 0.48.
		float hurt = (entity != null && entity.f_20916_ > 0) ? (entity.f_20916_ - partial) / 10.0F : 0.0F;

		LegacyGL.disableTexture2D();
		// Culling front faces leaves only the inside of the inflated hull. That inside shows as a
		// rim around the body.
		LegacyGL.cullFace(LegacyGL.CullFace.FRONT);

		// A slightly inflated back-face hull; hurt and dying push it towards white and brighten it.
		float[][] shells = {
				{1.02F, 0.12F}
		};

		for (float[] shell : shells)
		{
			LegacyGL.pushMatrix();
			// Scales about a point 0.6 units down the mesh rather than the origin, so the hull
			// swells evenly around the body.
			LegacyGL.translate(0.0F, 0.60F, 0.0F);
			LegacyGL.scale(shell[0], shell[0], shell[0]);
			LegacyGL.translate(0.0F, -0.60F, 0.0F);

			// With neither hurt nor dying the colour is about (0.376, 0.236, 0.82).
			float[] col = mix(mix(INDIGO, VIOLET, 0.4F), WHITE, Math.max(dying, hurt));

			LegacyGL.color(col[0], col[1], col[2], shell[1] * presence * (1.0F + hurt + dying * 2.0F));
			MODEL.renderAll(PIXEL);
			LegacyGL.popMatrix();
		}

		LegacyGL.cullFace(LegacyGL.CullFace.BACK);

		if (dying > 0.0F)
		{
			LegacyGL.color(1.0F, 0.92F, 1.0F, 0.60F * dying);
			MODEL.renderAll(PIXEL);
		}

		LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);

		// Must be built before the pop below: find reads the live matrix stack, which still holds
		// the body transform here.
		Anchors anchors = new Anchors(eyes);

		LegacyGL.popMatrix();

		// Effects are built directly from camera-space anchors, under an identity modelview.
		LegacyGL.pushMatrix();
		// The anchors are already in camera space, so the camera transform must not be applied
		// again.
		LegacyGL.loadIdentity();

		LegacyGL.disableCull();
		WarlockFx.additive();
		LegacyGL.shadeModel(7425);

		eyes(anchors, presence, age);

		if (inWorldPass)
		{
			aura(anchors, presence, age);
			shards(anchors, presence * (1.0F - dying), age);
			dust(anchors, entity, presence, age);

			if (state == EntityEternity.State.CHANNEL)
			{
				EntityEternity.Attack gathering = entity != null ? entity.getAttack() : attack;

				if (gathering != null)
				{
					attack(anchors, gathering, ticks, age);
				}
			}
		}

		LegacyGL.popMatrix();

		// Put back the GL state saved before drawing, then the default depth and alpha tests.
		before.restore();
		LegacyGL.depthFunc(515);
		LegacyGL.alphaFunc(516, 0.1F);

		if (inWorldPass)
		{
			LegacyGL.enableFog();
		}
	}

	/**
	 * Keeps the current modelview and reads the camera-space length of one mesh pixel off its
	 * rotation.
	 */
	private static void captureMatrix()
	{
		MATRIX.clear();
		LegacyGL.getFloat(2982 /* GL_MODELVIEW_MATRIX */, MATRIX);
		MATRIX.get(MODELVIEW);

		// The first column's length is the total scale the mesh is drawn at, so unit is one mesh
		// pixel in camera space; at scale 1 and full presence, 2.1 × 0.0625 = 0.13125.
		unit = (float) Math.sqrt(MODELVIEW[0] * MODELVIEW[0] + MODELVIEW[1] * MODELVIEW[1] + MODELVIEW[2] * MODELVIEW[2]) * PIXEL;
	}

	/** Maps a mesh-space point to camera space, through the captured body matrix. */
	private static Vec3 eye(double x, double y, double z)
	{
		// Mesh coordinates are pixels; the captured matrix works in sixteenths of a pixel, so they
		// are scaled first.
		x *= PIXEL;
		y *= PIXEL;
		z *= PIXEL;

		return new Vec3(MODELVIEW[0] * x + MODELVIEW[4] * y + MODELVIEW[8] * z + MODELVIEW[12],
				MODELVIEW[1] * x + MODELVIEW[5] * y + MODELVIEW[9] * z + MODELVIEW[13],
				MODELVIEW[2] * x + MODELVIEW[6] * y + MODELVIEW[10] * z + MODELVIEW[14]);
	}

	/** Maps a mesh-space direction to a normalised camera-space one: the translation drops out. */
	private static Vec3 eyeDir(double x, double y, double z)
	{
		// No PIXEL factor here, since the result is normalised anyway.
		return new Vec3(MODELVIEW[0] * x + MODELVIEW[4] * y + MODELVIEW[8] * z,
				MODELVIEW[1] * x + MODELVIEW[5] * y + MODELVIEW[9] * z,
				MODELVIEW[2] * x + MODELVIEW[6] * y + MODELVIEW[10] * z).m_82541_();
	}

	/**
	 * Camera-space points on the posed model that the effects hang off, read from the modelview
	 * the model was drawn under.
	 */
	private static final class Anchors
	{
		final Vec3[] eye = new Vec3[2];
		final Vec3[] palm = new Vec3[2];
		final Vec3[] palmNormal = new Vec3[2];
		final Vec3[][] fingertip = new Vec3[2][5];
		final Vec3[] crestTip = new Vec3[4];
		final Vec3[] hem = new Vec3[11];
		final Vec3 heart;
		final Vec3 head;
		final Vec3 up;

		Anchors(float glow)
		{
			ModelEternity m = MODEL;

			this.eye[0] = find(m.toHead(), -1.5F, -5.0F, -4.7F);
			this.eye[1] = find(m.toHead(), 1.5F, -5.0F, -4.7F);

			this.head = find(m.toHead(), 0.0F, -4.0F, -1.0F);
			this.heart = find(m.toChest(), 0.0F, -5.0F, 0.0F);

			for (int side = 0; side < 2; side++)
			{
				float sign = (side == 0 ? -1.0F : 1.0F);

				this.palm[side] = find(m.toHand(side), -sign * 0.9F, 1.6F, 0.0F);
				this.palmNormal[side] = find(m.toHand(side), -sign * 2.0F, 1.6F, 0.0F).m_82546_(this.palm[side]).m_82541_();

				for (int f = 0; f < 5; f++)
				{
					float len = (f == 4 ? 2.0F : 3.0F);

					this.fingertip[side][f] = find(m.toFinger(side, f), 0.0F, len, 0.0F);
				}

				this.crestTip[side * 2] = find(m.toCrestTip(side, true), 0.0F, -2.0F, 0.0F);
				this.crestTip[side * 2 + 1] = find(m.toCrestTip(side, false), 0.0F, 2.0F, 0.0F);
			}

			// Hem points: five along the first hem part, three along each of the other two.
			for (int i = 0; i < 5; i++)
			{
				this.hem[i] = find(m.toHem(0), -8.0F + i * 4.0F, 6.0F, 0.5F);
			}

			for (int i = 0; i < 3; i++)
			{
				float x = -3.0F + i * 3.0F;

				this.hem[5 + i] = find(m.toHem(1), x, 6.0F, 0.5F);
				this.hem[8 + i] = find(m.toHem(2), x, 6.0F, 0.5F);
			}

			// Mesh y points down after the flip in drawFigure, so mesh -y is up.
			this.up = eyeDir(0.0, -1.0, 0.0);
		}

		private static Vec3 find(LegacyModelPart[] chain, float x, float y, float z)
		{
			LegacyGL.pushMatrix();
			ModelEternity.locate(PIXEL, chain, x, y, z);

			MATRIX.clear();
			LegacyGL.getFloat(2982 /* GL_MODELVIEW_MATRIX */, MATRIX);
			// The translation column is where the located point ends up in camera space.
			Vec3 point = new Vec3(MATRIX.get(12), MATRIX.get(13), MATRIX.get(14));
			LegacyGL.popMatrix();

			return point;
		}
	}

	/**
	 * The glowing eyes, which flare into stars as the model's glow nears full.
	 */
	private static void eyes(Anchors at, float presence, float age)
	{
		float glow = MODEL.glow() * presence;
		float flicker = 0.88F + 0.12F * Mth.m_14031_(age * 0.7F);
		// Zero while the glow is at 0.85 or below, rising to 1 at full glow; a glow of 0.925 gives
		// 0.5.
		float stare = Mth.m_14036_((MODEL.glow() - 0.85F) / 0.15F, 0.0F, 1.0F) * presence;

		for (int i = 0; i < 2; i++)
		{
			// Pulled slightly towards the camera.
			Vec3 c = at.eye[i];
			// In camera space the camera sits at the origin, so the normalised position points
			// away from it. Subtracting pulls the eye 0.4 pixel towards the camera.
			c = c.m_82546_(c.m_82541_().m_82490_(0.4 * unit));

			WarlockFx.glow(c, 0.7 * unit * flicker, WHITE, glow);
			WarlockFx.glow(c, 2.2 * unit, GOLD, 0.45F * glow * flicker);

			if (stare > 0.01F)
			{
				// The seed changes every 3 ticks and differs between the two eyes.
				WarlockFx.star(c, 0.3 * unit, (4.5 + 2.0 * flicker) * unit, 8, (long) (age / 3.0F) * 31L + i, age * 0.01F, GOLD, 0.5F * stare);
				WarlockFx.glow(c, 3.5 * unit, GOLD, 0.18F * stare);
			}
		}
	}

	/** Soft light behind the chest and the head. */
	private static void aura(Anchors at, float presence, float age)
	{
		// Just behind the chest, slowly breathing.
		Vec3 behind = at.heart.m_82549_(at.heart.m_82541_().m_82490_(8.0 * unit));
		float breathe = 0.85F + 0.15F * Mth.m_14031_(age * 0.04F);

		WarlockFx.glow(behind, 30.0 * unit * breathe, INDIGO, 0.13F * presence);
		WarlockFx.glow(behind, 16.0 * unit, VIOLET, 0.07F * presence);
		WarlockFx.glow(at.head.m_82549_(at.head.m_82541_().m_82490_(5.0 * unit)), 11.0 * unit, ICE, 0.05F * presence);
	}

	/**
	 * Eleven coloured shards circling the figure. Each drifts on its own slow circle, tumbles as it
	 * drifts, carries a crossing bar, and fades in and out on its own cycle.
	 */
	private static void shards(Anchors at, float presence, float age)
	{
		if (presence <= 0.01F)
		{
			return;
		}

		for (int i = 0; i < 11; i++)
		{
			double h1 = hash(i * 11 + 1), h2 = hash(i * 11 + 2), h3 = hash(i * 11 + 3);
			double h4 = hash(i * 11 + 4), h5 = hash(i * 11 + 5), h6 = hash(i * 11 + 6);

			// Fades in and out once per cycle.
			double cycle = age / (260.0 + 140.0 * h6) + h5;
			// The fractional part runs 0 to 1 once per cycle of 260 to 400 ticks. The sine takes
			// alpha from 0 up to 1 and back, and the power of 0.7 widens the bright middle.
			float fade = (float) Math.pow(Math.sin((cycle - Math.floor(cycle)) * Math.PI), 0.7);

			// Position on a slowly turning circle, swaying vertically.
			double radius = 14.0 + 11.0 * h1;
			// Even shards turn one way and odd shards the other.
			double angle = h2 * Math.PI * 2.0 + age * (0.003 + 0.004 * h3) * (i % 2 == 0 ? 1.0 : -1.0);
			// Mesh y points down, so this spans from 26 pixels above the origin to 18 below, with
			// a sway of 2.
			double cy = -26.0 + 44.0 * h4 + Math.sin(age * 0.012 + i) * 2.0;
			double cx = Math.cos(angle) * radius;
			double cz = Math.sin(angle) * radius;

			// Its own tumble.
			double tumbleA = age * 0.017 * (1.0 + h3) + i;
			double tumbleB = age * 0.011 * (1.0 + h1) + i * 2.0;
			double dx = Math.cos(tumbleA) * Math.cos(tumbleB);
			double dy = Math.sin(tumbleB);
			double dz = Math.sin(tumbleA) * Math.cos(tumbleB);
			double half = (2.5 + 4.5 * h5) / 2.0;

			float[] col = SHARD_COLOURS[i % SHARD_COLOURS.length];
			Vec3 start = eye(cx - dx * half, cy - dy * half, cz - dz * half);
			Vec3 end = eye(cx + dx * half, cy + dy * half, cz + dz * half);

			WarlockFx.strip(start, end, 0.18 * unit, col, 0.6F * fade * presence);

			// The crossing bar, a little along the shard.
			double mx = cx + dx * half * 0.4, my = cy + dy * half * 0.4, mz = cz + dz * half * 0.4;

			double ax = -dz;
			double ay = dx * 0.3;
			double az = dx;
			double cl = 0.8 + 0.8 * h6;

			WarlockFx.strip(eye(mx - ax * cl, my - ay * cl, mz - az * cl), eye(mx + ax * cl, my + ay * cl, mz + az * cl), 0.13 * unit, col, 0.45F * fade * presence);
		}
	}

	/**
	 * Motes rising off the crest tips, the fingertips and the hem, carried along by the entity's
	 * wind.
	 */
	private static void dust(Anchors at, @Nullable EntityEternity entity, float presence, float age)
	{
		double[] wind = entity != null ? entity.wind : new double[3];

		// eyeDir loses the wind's length, so it is scaled back by it. Without an entity the wind
		// is zero and so is the drift.
		Vec3 drift = eyeDir(wind[0], wind[1], wind[2]).m_82490_(Math.sqrt(wind[0] * wind[0] + wind[1] * wind[1] + wind[2] * wind[2]));
		Vec3 behind = eyeDir(0.0, 0.0, 1.0);

		for (int i = 0; i < 40; i++)
		{
			double h = hash(i * 7 + 101), h2 = hash(i * 7 + 102), h3 = hash(i * 7 + 103);

			double phase = age * (0.008 + 0.01 * h2) + h;
			phase -= Math.floor(phase);

			Vec3 from;

			// A quarter of the motes come off the crest tips, a quarter off the fingertips, and
			// half off the hem.
			if (i % 4 == 0)
			{
				from = at.crestTip[(i / 4) % 4];
			}
			else if (i % 4 == 1)
			{
				from = at.fingertip[(i / 4) % 2][(i / 8) % 5];
			}
			else
			{
				// The hash is below 1, and the modulo keeps the index inside the hem array either
				// way.
				from = at.hem[(int) (h3 * at.hem.length) % at.hem.length];
			}

			Vec3 p = from.m_82549_(drift.m_82490_(10.0 * unit * phase)).m_82549_(at.up.m_82490_(7.0 * unit * phase)).m_82549_(behind.m_82490_(2.0 * unit * phase)).m_82549_(new Vec3(h2 - 0.5, 0.0, h3 - 0.5).m_82490_(4.0 * unit * phase));

			// Fades in and back out over its life.
			float alpha = (float) Math.sin(phase * Math.PI) * presence;
			float[] col = i % 3 == 0 ? ICE : (i % 3 == 1 ? VIOLET : GOLD);

			WarlockFx.glow(p, (0.4 + 0.35 * h) * unit, col, 0.55F * alpha);
			WarlockFx.glow(p, 0.14 * unit, WHITE, 0.8F * alpha);
		}
	}

	/**
	 * Effects for the attack being channelled, timed against the attack's length.
	 */
	private static void attack(Anchors at, EntityEternity.Attack attack, float t, float age)
	{
		float length = attack.ticks;

		// Attacks not listed draw nothing.
		switch (attack)
		{
			case UNMAKE:
				unmake(at, t, length, age);
				break;
			case SINGULARITY:
				singularity(at, t, length, age);
				break;
			case LANCES:
				lances(at, t, length, age);
				break;
			case STARFALL:
				starfall(at, t, length, age);
				break;
			case SHATTER:
				shatter(at, t, length, age);
		}
	}

	/**
	 * Unmake: light gathering at the first palm inside closing rings, then a star burst on release.
	 */
	private static void unmake(Anchors at, float t, float length, float age)
	{
		// The gathering input reaches 1 at 55% of the attack. The release input starts at 58% and
		// reaches 1 three ticks later.
		float draw = EternityPose.smooth(t / (length * 0.55F));
		float reach = EternityPose.smooth((t - length * 0.58F) / 3.0F);

		Vec3 palm = at.palm[0];

		float flicker = 0.85F + 0.15F * Mth.m_14031_(age * 2.3F);

		WarlockFx.glow(palm, (1.5 + 3.5 * draw) * unit * flicker, VIOLET, 0.35F * draw);
		WarlockFx.glow(palm, (0.6 + 1.4 * draw) * unit, WHITE, 0.85F * draw);

		// The rings close in as the light gathers and fade out on release.
		WarlockFx.ring(palm, at.palmNormal[0], (7.0 - 6.0 * draw) * unit, 0.5 * unit, VIOLET, 0.55F * draw * (1.0F - reach));
		WarlockFx.ring(palm, at.palmNormal[0], (4.5 - 3.8 * draw) * unit, 0.3 * unit, WHITE, 0.4F * draw * (1.0F - reach));

		if (reach > 0.0F)
		{
			WarlockFx.star(palm, 0.5 * unit, 9.0 * unit * reach, 14, (long) age, age * 0.05F, WHITE, 0.6F * (1.0F - reach * 0.6F));
			WarlockFx.glow(palm, 7.0 * unit, VIOLET, 0.3F * (1.0F - reach * 0.5F));
		}
	}

	/**
	 * Singularity: streaks falling into a dark core between the palms, circled by rings.
	 */
	private static void singularity(Anchors at, float t, float length, float age)
	{
		// The growth input runs from tick 6 to 8 ticks before the end. The send input runs over
		// the final 4 ticks.
		float grow = EternityPose.smooth((t - 6.0F) / (length - 14.0F));
		float send = EternityPose.smooth((t - length + 4.0F) / 4.0F);

		// Centred between the hands.
		Vec3 c = at.palm[0].m_82549_(at.palm[1]).m_82490_(0.5);
		// The core shrinks to 30% of its radius as it is sent.
		double r = (0.5 + 2.8 * grow) * unit * (1.0 - 0.7 * send);
		float strength = grow * (1.0F - send);

		for (int i = 0; i < 12; i++)
		{
			double ph = age * 0.045 + hash(i * 3 + 9);
			ph -= Math.floor(ph);

			Vec3 dir = new Vec3(hash(i * 5 + 1) - 0.5, hash(i * 5 + 2) - 0.5, hash(i * 5 + 3) - 0.5).m_82541_();
			// Each streak starts 16 pixels outside the core and falls in as its phase nears 1.
			Vec3 start = c.m_82549_(dir.m_82490_(r + 16.0 * unit * (1.0 - ph)));
			Vec3 end = start.m_82546_(dir.m_82490_(3.5 * unit));

			WarlockFx.strip(start, end, 0.14 * unit, 0.14 * unit, VIOLET, WHITE, 0.0F, 0.6F * strength * (float) Math.sin(ph * Math.PI));
		}

		// The view direction is bent towards up, so the rings are seen at a tilt.
		Vec3 tilt = c.m_82541_().m_82549_(at.up.m_82490_(0.8)).m_82541_();

		WarlockFx.ring(c, tilt, r * 1.35, r * 0.35, EMBER, 0.6F * strength);
		WarlockFx.ring(c, tilt, r * 1.9, r * 0.25, VIOLET, 0.4F * strength);
		WarlockFx.glow(c, r * 3.0, VIOLET, 0.25F * strength);

		// The dark core needs normal blending to darken what is behind it.
		LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		WarlockFx.glow(c, r * 1.25, BLACK, 0.97F * strength);
		WarlockFx.glow(c, r * 0.9, BLACK, strength);
		// Later effects in this pass expect additive blending, so it is switched back after every
		// normal-blend draw.
		WarlockFx.additive();

		WarlockFx.ring(c, c.m_82541_(), r * 0.95, r * 0.12, WHITE, 0.5F * strength);
	}

	/** Lances: seven needles spreading from the palm, growing until they are cast. */
	private static void lances(Anchors at, float t, float length, float age)
	{
		// Needles reach full length at 45% of the attack. From 62% they shrink back to nothing
		// over 3 ticks.
		float raise = EternityPose.smooth(t / (length * 0.45F));
		float cast = EternityPose.smooth((t - length * 0.62F) / 3.0F);
		float grow = raise * (1.0F - cast);

		Vec3 palm = at.palm[0];

		WarlockFx.glow(palm, (1.5 + 2.0 * raise) * unit, VIOLET, 0.45F * raise);
		WarlockFx.glow(palm, 0.8 * unit, WHITE, 0.7F * raise);

		for (int i = 0; i < 7; i++)
		{
			double angle = Math.PI * 2.0 * i / 7.0 + age * 0.01;
			// The y part is negative in mesh space, which is up, so the needles fan upward.
			Vec3 dir = eyeDir(Math.cos(angle) * 0.9, -0.7 - 0.3 * Math.sin(angle * 2.0), Math.sin(angle) * 0.9);
			Vec3 from = palm.m_82549_(dir.m_82490_(1.5 * unit));
			Vec3 to = palm.m_82549_(dir.m_82490_((2.0 + 9.0 * grow) * unit));

			// A dark underlay with normal blending, then the bright core additively.
			LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
			WarlockFx.strip(from, to, 0.55 * unit, 0.05 * unit, BLACK, BLACK, 0.85F * grow, 0.4F * grow);

			WarlockFx.additive();
			WarlockFx.strip(from, to, 0.2 * unit, 0.02 * unit, VIOLET, WHITE, 0.6F * grow, 0.3F * grow);
		}

		if (cast > 0.0F)
		{
			WarlockFx.glow(palm, 6.0 * unit, VIOLET, 0.35F * (1.0F - cast));
		}
	}

	/**
	 * Starfall: both palms flare and send columns of light and sparks straight up.
	 */
	private static void starfall(Anchors at, float t, float length, float age)
	{
		// The rise completes at 62%. The call input runs from 72% to 94% of the attack.
		float rise = EternityPose.smooth(t / (length * 0.62F));
		float call = EternityPose.smooth((t - length * 0.72F) / (length * 0.22F));

		for (int side = 0; side < 2; side++)
		{
			Vec3 palm = at.palm[side];

			float flicker = 0.85F + 0.15F * Mth.m_14031_(age * 1.9F + side);

			WarlockFx.glow(palm, (1.0 + 2.5 * rise) * unit * flicker, GOLD, 0.5F * rise);
			WarlockFx.glow(palm, (0.5 + 0.8 * rise) * unit, WHITE, 0.9F * rise);
			WarlockFx.star(palm, 0.3 * unit, (2.0 + 4.0 * rise) * unit, 10, (long) (age / 2.0F) * 7L + side, age * 0.02F, WHITE, 0.5F * rise);

			// Column of light straight up off the hand, fading out towards the call.
			float column = rise * (1.0F - call);

			WarlockFx.strip(palm, palm.m_82549_(at.up.m_82490_(70.0 * unit)), 0.9 * unit, 0.25 * unit, WHITE, GOLD, 0.45F * column, 0.0F);

			for (int k = 0; k < 6; k++)
			{
				// Six sparks are evenly phased; the second hand is offset by half a cycle.
				double ph = age * 0.03 + k / 6.0 + side * 0.5;
				ph -= Math.floor(ph);

				WarlockFx.glow(palm.m_82549_(at.up.m_82490_(ph * 60.0 * unit)), 0.6 * unit, WHITE, 0.7F * column * (float) (1.0 - ph));
			}
		}
	}

	/**
	 * Shatter: both fists glow as they rise, then flash white at the smash.
	 */
	private static void shatter(Anchors at, float t, float length, float age)
	{
		float raise = EternityPose.smooth(t / (length * 0.47F));
		// The flash lasts the 3 ticks from 57% of the attack, and only strictly between 0 and 1.
		float smash = Mth.m_14036_((t - length * 0.57F) / 3.0F, 0.0F, 1.0F);

		for (int side = 0; side < 2; side++)
		{
			Vec3 fist = at.palm[side];

			float flicker = 0.8F + 0.2F * Mth.m_14031_(age * 2.7F + side * 2.0F);

			WarlockFx.glow(fist, (1.2 + 2.6 * raise) * unit * flicker, EMBER, 0.5F * raise);
			WarlockFx.glow(fist, (0.6 + 1.0 * raise) * unit, WHITE, 0.8F * raise);
			WarlockFx.star(fist, 0.4 * unit, (2.5 + 3.0 * raise) * unit * flicker, 12, (long) (age / 2.0F) * 13L + side, age * 0.03F, EMBER, 0.45F * raise);

			// The white flash at the smash.
			if (smash > 0.0F && smash < 1.0F)
			{
				WarlockFx.glow(fist, (4.0 + 14.0 * smash) * unit, WHITE, 0.6F * (1.0F - smash));
			}
		}
	}

	/**
	 * The same n always gives the same value in [0, 1), built from the top 53 bits. This keeps the
	 * shards and motes steady from frame to frame.
	 */
	private static double hash(int n)
	{
		long x = n * 0x9E3779B97F4A7C15L;
		x ^= x >>> 31;
		x *= 0xBF58476D1CE4E5B9L;
		x ^= x >>> 29;

		return (x >>> 11) / (double) (1L << 53);
	}

	private static float[] mix(float[] from, float[] to, float amount)
	{
		return new float[] {
				from[0] + (to[0] - from[0]) * amount,
				from[1] + (to[1] - from[1]) * amount,
				from[2] + (to[2] - from[2]) * amount
		};
	}

	private static void drawDeathLight(double x, double y, double z, float scale, float progress)
	{
		float f = Mth.m_14036_(progress, 0.0F, 1.0F);

		final LegacyTessellator tessellator = LegacyTessellator.getInstance();
		final LegacyBuffer buffer = tessellator.getBuffer();

		LegacyGL.pushMatrix();
		LegacyGL.translate(x, y, z);

		float size = 0.5F * scale * (1.0F + f * 2.0F);
		LegacyGL.scale(size, size, size);
		LegacyGL.disableTexture2D();
		LegacyGL.disableLighting();
		LegacyGL.disableFog();
		LegacyGL.shadeModel(7425);
		LegacyGL.enableBlend();
		LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		LegacyGL.disableAlpha();
		LegacyGL.enableCull();
		LegacyGL.depthMask(false);
		// Reseeded every frame so the same rays come back each frame and only grow as progress
		// rises.
		RAYS.setSeed(432L);

		// With f = 0 there are 4 rays; with f = 0.5, (0.5 + 0.25) / 2 × 90 = 33.75, giving 37;
		// with f = 1, 94.
		int amount = (int) (((f + f * f) / 2.0F) * 90.0F) + 4;

		for (int i = 0; i < amount; i++)
		{
			// These rotations add onto the previous ray's, with no push or pop between rays. Every
			// ray depends on all the draws before it, so adding or removing a nextFloat call moves
			// every ray after it.
			LegacyGL.rotate(RAYS.nextFloat() * 360.0F, 1.0F, 0.0F, 0.0F);
			LegacyGL.rotate(RAYS.nextFloat() * 360.0F, 0.0F, 1.0F, 0.0F);
			LegacyGL.rotate(RAYS.nextFloat() * 360.0F, 0.0F, 0.0F, 1.0F);
			LegacyGL.rotate(RAYS.nextFloat() * 360.0F, 1.0F, 0.0F, 0.0F);
			LegacyGL.rotate(RAYS.nextFloat() * 360.0F, 0.0F, 1.0F, 0.0F);
			LegacyGL.rotate(RAYS.nextFloat() * 360.0F + f * 90.0F, 0.0F, 0.0F, 1.0F);

			float length = RAYS.nextFloat() * 20.0F + 5.0F + f * 14.0F;
			float width = RAYS.nextFloat() * 2.0F + 1.0F + f * 2.0F;

			buffer.begin(GL11.GL_TRIANGLE_FAN, LegacyFormat.POSITION_COLOR);
			buffer.pos(0.0D, 0.0D, 0.0D).color(255, 255, 255, (int) (255.0F * (1.0F - f * 0.4F))).endVertex();
			// The three corners are 120 degrees apart on a circle of radius width. The first
			// corner is repeated to close the cone around the white centre vertex.
			buffer.pos(-0.866D * width, length, -0.5F * width).color(150, 40, 255, 0).endVertex();
			buffer.pos(0.866D * width, length, -0.5F * width).color(150, 40, 255, 0).endVertex();
			buffer.pos(0.0D, length, width).color(150, 40, 255, 0).endVertex();
			buffer.pos(-0.866D * width, length, -0.5F * width).color(150, 40, 255, 0).endVertex();
			tessellator.draw();
		}

		// Ends in fixed states (blend off, lighting and fog on) whatever they were on entry.
		LegacyGL.depthMask(true);
		LegacyGL.shadeModel(7424);
		LegacyGL.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		LegacyGL.disableBlend();
		LegacyGL.enableAlpha();
		LegacyGL.enableTexture2D();
		LegacyGL.enableLighting();
		LegacyGL.enableFog();
		LegacyGL.popMatrix();
	}

	private static float interpolate(float prev, float now, float partialTicks)
	{
		// The delta is wrapped, so turning from 350 to 10 degrees goes forward 20 degrees rather
		// than back 340.
		return prev + Mth.m_14177_(now - prev) * partialTicks;
	}

	@Override
	@Nullable
	protected ResourceLocation getEntityTexture(EntityEternity entity)
	{
		// Textures are bound directly in drawFigure.
		return null;
	}
}
