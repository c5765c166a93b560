/*
 * Runs a scripted camera flight through an invisible, gravity-free armor stand used as the lens.
 * play stores keyframes and time-sorted cues, captures the player's facing and starts time at
 * minus the pre-roll. Client ticks advance time, fire due cues, hand the view to the marker once
 * time reaches zero, count the hold-to-skip input and call stop at the end or after the skip fade.
 * Render ticks re-pin the player and place the marker by Hermite interpolation at the partial
 * tick. Other handlers block movement and mouse input, hide the hand and listed HUD overlays, and
 * set FOV; drawUnder and drawOver paint bars, fades and the skip ring from the same fields.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.client.gl.LegacyBuffer;
import com.veldeno.eternity.client.gl.LegacyFormat;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyTessellator;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.Input;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.lwjgl.opengl.GL11;

/** A scripted camera flythrough using an invisible marker entity as the lens. */
@OnlyIn(Dist.CLIENT)
public final class Cutscene {

	/**
	 * Single shared instance; the constructor is private, so every handler and draw method reads
	 * this one set of fields.
	 */
	public static final Cutscene INSTANCE = new Cutscene();

	/**
	 * Overlays cancelled in onHud while active and also while the letterbox is still fading out.
	 */
	private static final Set<ResourceLocation> HIDDEN = Set.of(
		VanillaGuiOverlay.HOTBAR.id(), VanillaGuiOverlay.CROSSHAIR.id(),
		VanillaGuiOverlay.PLAYER_HEALTH.id(), VanillaGuiOverlay.ARMOR_LEVEL.id(),
		VanillaGuiOverlay.FOOD_LEVEL.id(), VanillaGuiOverlay.EXPERIENCE_BAR.id(),
		VanillaGuiOverlay.AIR_LEVEL.id(), VanillaGuiOverlay.MOUNT_HEALTH.id(),
		VanillaGuiOverlay.JUMP_BAR.id(), VanillaGuiOverlay.POTION_ICONS.id(),
		VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(), VanillaGuiOverlay.CHAT_PANEL.id()
	);

	/**
	 * Ticks skipHeld must reach to start the skip fade.
	 */
	private static final int SKIP_HOLD = 22;
	/**
	 * Ticks of fade to black after a skip starts, before stop(true) runs.
	 */
	private static final int SKIP_FADE = 9;
	/**
	 * Starting value of postFade after a skipped stop.
	 */
	private static final int POST_FADE = 12;
	/** Ticks of fade from black once the flight starts. */
	private static final int FADE_IN = 14;

	/** One camera keyframe: where the lens is, what it looks at, and its lens. */
	public static final class Key {
		/**
		 * Flight time in ticks; sample scans keys in list order and relies on t ascending, and
		 * play does not sort keys.
		 */
		final float t;
		final Vec3 pos;
		final Vec3 look;
		/**
		 * Field of view in degrees, handed to setFOV while filming.
		 */
		final float fov;

		public Key(float t, Vec3 pos, Vec3 look, float fov) {
			this.t = t; this.pos = pos; this.look = look; this.fov = fov;
		}
	}

	/** An action run once the flight reaches time t. */
	public static final class Cue {
		/**
		 * Compared against time, so a negative t fires during the pre-roll.
		 */
		final float t;
		final Runnable run;

		public Cue(float t, Runnable run) {
			this.t = t; this.run = run;
		}
	}

	public static Cue cue(float t, Runnable run) {
		return new Cue(t, run);
	}

	private final Minecraft mc = Minecraft.m_91087_();
	private boolean active;
	/** Ticks into the flight; negative during the pre-roll. */
	private float time;
	/**
	 * Pre-roll length in ticks; time starts at its negative.
	 */
	private int preroll;
	/**
	 * Flight length in ticks; time reaching it ends the cutscene.
	 */
	private int length;
	private final List<Key> keys = new ArrayList<>();
	private final List<Cue> cues = new ArrayList<>();
	/**
	 * Index of the first unfired cue in the sorted list; only play resets it, so each cue fires at
	 * most once per play.
	 */
	private int nextCue;
	private Runnable onEnd;
	private ArmorStand cam;
	/**
	 * Last interpolated FOV, written by place and read by onFov.
	 */
	private float fov = 70;
	/** The player's orientation is pinned while the cutscene runs. */
	private float yawLock;
	private float pitchLock;
	/** Letterbox amount, eased so the bars glide in and out. */
	private float bars;
	/**
	 * Previous-tick bars value, so barHeight can interpolate by partial tick.
	 */
	private float prevBars;
	private int skipHeld;
	/**
	 * Previous-tick skipHeld, used to smooth the skip ring between ticks.
	 */
	private int prevSkipHeld;
	/** Ticks into the skip fade, -1 when not skipping. */
	private int skipping = -1;
	/** Ticks of post-skip fade-in still to run; the world reappears by easing from black. */
	private int postFade;

	private Cutscene() {}

	/**
	 * True during the pre-roll as well as the flight.
	 */
	public boolean isActive() { return active; }

	/** True only while the camera lens is actually in use: not during the pre-roll, where the game still shows. */
	public boolean isFilming() { return active && cam != null && mc.m_91288_() == cam; }

	/**
	 * Plays a scripted flythrough; the camera only cuts over once the pre-roll
	 * has faded to black.
	 */
	public void play(List<Key> path, List<Cue> cueList, int preroll, int length, Runnable onEnd) {
		// Without a level and a player nothing starts and the previous state is left as it was.
		if (mc.f_91073_ == null || mc.f_91074_ == null) return;
		keys.clear();
		keys.addAll(path);
		cues.clear();
		cues.addAll(cueList);
		// List.sort is stable, so cues with equal t fire in the order they were given.
		cues.sort((a, b) -> Float.compare(a.t, b.t));
		nextCue = 0;
		this.preroll = preroll;
		this.length = length;
		this.onEnd = onEnd;
		// With a pre-roll of 20, time starts at -20 and the camera cuts over on the tick it
		// reaches 0.
		time = -preroll;
		prevSkipHeld = skipHeld = 0;
		skipping = -1;
		postFade = 0;
		yawLock = mc.f_91074_.m_146908_();
		pitchLock = mc.f_91074_.m_146909_();
		cam = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
		cam.m_6842_(true); // never visible
		cam.m_20242_(true); // no gravity
		active = true;
	}

	/**
	 * Builds a key at the player's eye, looking at a point 10 blocks along the view direction,
	 * with the FOV setting cut to a whole number.
	 */
	public Key home(float t) {
		Vec3 eye = mc.f_91074_.m_20299_(1);
		return new Key(t, eye, eye.m_82549_(mc.f_91074_.m_20252_(1).m_82490_(10)),
			(int) mc.f_91066_.m_231837_().m_231551_());
	}

	@SubscribeEvent
	public void onClientTick(TickEvent.ClientTickEvent event) {
		// Only the END phase counts, and nothing advances while paused.
		if (event.phase != TickEvent.Phase.END || mc.m_91104_()) return;
		// Previous values are saved first so drawing can interpolate between this tick and the
		// last.
		prevBars = bars;
		prevSkipHeld = skipHeld;
		if (postFade > 0) postFade--;
		if (!active) {
			// Inactive bars close 18% of the gap each tick, e.g. 1 then 0.82 then 0.6724.
			bars += (0 - bars) * 0.18f;
			return;
		}
		// A missing or changed level ends the cutscene without the skip fade.
		if (mc.f_91073_ == null || mc.f_91074_ == null || cam.m_9236_() != mc.f_91073_) {
			stop(false);
			return;
		}

		bars += (1 - bars) * 0.16f;

		// While skipping, time is frozen and stop(true) runs on the ninth tick of the fade.
		if (skipping >= 0) {
			if (++skipping >= SKIP_FADE) stop(true);
			return;
		}

		// Cues whose t is at or below the new time fire in order; several can fire in one tick.
		time++;
		while (nextCue < cues.size() && cues.get(nextCue).t <= time) cues.get(nextCue++).run.run();
		// negative time is the pre-roll; only seize the view once the flight begins
		if (time >= 0 && mc.m_91288_() != cam) {
			// The marker is placed before the view switches to it, so the first filmed frame is
			// already on the path.
			place(0);
			mc.m_91118_(cam);
			mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
		}

		// Skip input counts only after the flight's first tick: the option key mapping named in
		// the hint label, or GLFW key 32 (space) read directly.
		boolean held = time > 0 && (mc.f_91066_.f_92089_.m_90857_()
			|| InputConstants.m_84830_(mc.m_91268_().m_85439_(), 32));
		// E.g. holding 10 ticks then releasing 2 leaves 6, so a short slip costs little progress.
		skipHeld = held ? skipHeld + 1 : Math.max(0, skipHeld - 2); // forgiving: a brief release doesn't reset progress
		// Once skipping is 0, later ticks take the skip branch above instead of advancing time.
		if (skipHeld >= SKIP_HOLD) skipping = 0;
		if (time >= length) stop(false);
	}

	private void stop(boolean skipped) {
		// The guard makes a second stop a no-op, so cues and onEnd cannot run twice.
		if (!active) return;
		active = false;
		// cues at the very end of the flight must still run, even when skipped
		while (nextCue < cues.size()) {
			Cue c = cues.get(nextCue++);
			// Only cues at or after length - 1 run; with length 200 a skipped cue at 150 is
			// dropped while one at 199 still fires.
			if (c.t >= length - 1) c.run.run();
		}
		if (mc.f_91074_ != null) {
			mc.m_91118_(mc.f_91074_);
			lock(mc.f_91074_);
		}
		// Only a skip leaves a fade to undo.
		if (skipped) postFade = POST_FADE;
		Runnable end = onEnd;
		// onEnd is cleared before it runs, so a callback that calls play keeps its new onEnd.
		onEnd = null;
		if (end != null) end.run();
	}

	@SubscribeEvent
	public void onRenderTick(TickEvent.RenderTickEvent event) {
		// START phase places the marker before this frame is drawn.
		if (event.phase != TickEvent.Phase.START) return;
		// keep the player's view pinned every frame while the cutscene runs
		if (active && mc.f_91074_ != null) {
			lock(mc.f_91074_);
			mc.f_91074_.f_20885_ = mc.f_91074_.f_20886_ = yawLock;
			// During the pre-roll the marker is left alone and the player's own view renders.
			if (time >= 0 && cam != null) place(event.renderTickTime);
		}
	}

	/**
	 * Setting both current and previous rotation leaves no turn for frame interpolation to show.
	 */
	private void lock(net.minecraft.world.entity.Entity player) {
		player.m_146922_(yawLock);
		player.f_19859_ = yawLock;
		player.m_146926_(pitchLock);
		player.f_19860_ = pitchLock;
	}

	private void place(float pt) {
		// Clamped to length; the partial tick is dropped while skipping because time no longer
		// advances.
		float t = Math.min(length, time + (skipping >= 0 ? 0 : pt));
		Vec3[] at = sample(t);
		Vec3 pos = at[0], look = at[1];
		// FOV travels in the x component of the third sampled vector.
		fov = (float) at[2].f_82479_;

		double dx = look.f_82479_ - pos.f_82479_;
		double dy = look.f_82480_ - pos.f_82480_;
		double dz = look.f_82481_ - pos.f_82481_;
		// Looking along +z gives atan2(1, 0) = 90°, minus 90 is yaw 0, matching the game's yaw
		// convention.
		float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
		// Pitch is negated so looking upward gives a negative pitch.
		float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
		double y = pos.f_82480_ - cam.m_20192_(); // marker origin sits at its feet, the view at its eyes
		cam.m_7678_(pos.f_82479_, y, pos.f_82481_, yaw, pitch);
		// Previous positions equal current ones, so the renderer does not interpolate between
		// per-frame placements.
		cam.f_19854_ = cam.f_19790_ = pos.f_82479_;
		cam.f_19791_ = cam.f_19855_ = y;
		cam.f_19856_ = cam.f_19792_ = pos.f_82481_;
		cam.m_146922_(yaw);
		cam.f_19859_ = yaw;
		cam.m_146926_(pitch);
		cam.f_19860_ = pitch;
		cam.f_20886_ = cam.f_20885_ = yaw;
	}

	/** Interpolates the path at t, holding the first and last keys outside its range. */
	private Vec3[] sample(float t) {
		int n = keys.size();
		// A single key, or any t at or before the first key, holds that key.
		if (n == 1 || t <= keys.get(0).t) {
			Key k = keys.get(0);
			return new Vec3[] {k.pos, k.look, new Vec3(k.fov, 0, 0)};
		}
		if (t >= keys.get(n - 1).t) {
			Key k = keys.get(n - 1);
			return new Vec3[] {k.pos, k.look, new Vec3(k.fov, 0, 0)};
		}
		// Finds the segment with keys[i].t <= t < keys[i+1].t, capped so i + 1 stays in range.
		int i = 0;
		while (i < n - 2 && keys.get(i + 1).t <= t) i++;
		Key a = keys.get(i), b = keys.get(i + 1);

		double span = b.t - a.t;
		// u runs from 0 at key a to 1 at key b.
		double u = (t - a.t) / span, u2 = u * u, u3 = u2 * u;
		// Cubic Hermite basis; at u = 0.5 it gives h00 = 0.5, h10 = 0.125, h01 = 0.5, h11 =
		// -0.125.
		double h00 = 2 * u3 - 3 * u2 + 1, h10 = u3 - 2 * u2 + u, h01 = -2 * u3 + 3 * u2, h11 = u3 - u2;

		// Tangents are per tick, so herm scales them by span to match the segment's 0 to 1 range
		// of u.
		Vec3 pos = herm(a.pos, b.pos, tangent(i, 0), tangent(i + 1, 0), span, h00, h10, h01, h11);
		Vec3 look = herm(a.look, b.look, tangent(i, 1), tangent(i + 1, 1), span, h00, h10, h01, h11);
		Vec3 f = herm(new Vec3(a.fov, 0, 0), new Vec3(b.fov, 0, 0), tangent(i, 2), tangent(i + 1, 2), span, h00, h10, h01, h11);
		return new Vec3[] {pos, look, f};
	}

	private static Vec3 herm(Vec3 pa, Vec3 pb, Vec3 ma, Vec3 mb, double span, double h00, double h10, double h01, double h11) {
		// Weighted sum of both endpoints and both tangents, each tangent times span.
		return pa.m_82490_(h00).m_82549_(ma.m_82490_(h10 * span)).m_82549_(pb.m_82490_(h01)).m_82549_(mb.m_82490_(h11 * span));
	}

	/** Catmull-Rom: zero velocity at the endpoints eases the camera in and out. */
	private Vec3 tangent(int i, int which) {
		// The first and last keys get zero tangent, so the flight starts and ends at rest.
		if (i <= 0 || i >= keys.size() - 1) return Vec3.f_82478_;
		Key p = keys.get(i - 1), q = keys.get(i + 1);
		Vec3 a = which == 0 ? p.pos : which == 1 ? p.look : new Vec3(p.fov, 0, 0);
		Vec3 b = which == 0 ? q.pos : which == 1 ? q.look : new Vec3(q.fov, 0, 0);
		// Central difference over the neighbours' time gap, at least one tick; neighbours 40 ticks
		// apart and 20 blocks apart give 0.5 blocks per tick.
		return b.m_82546_(a).m_82490_(1.0 / Math.max(1, q.t - p.t));
	}

	// the lens carries its own fov instead of the game setting
	@SubscribeEvent
	public void onFov(ViewportEvent.ComputeFov event) {
		// Only while filming, so the pre-roll keeps the game FOV.
		if (isFilming()) event.setFOV(fov);
	}

	@SubscribeEvent
	public void onInput(net.minecraftforge.client.event.MovementInputUpdateEvent event) {
		if (!active) return;
		net.minecraft.client.player.Input input = event.getInput();
		// Clears both movement axes and all six boolean flags, so the player cannot move during
		// the pre-roll or the flight.
		input.f_108567_ = 0;
		input.f_108566_ = 0;
		input.f_108569_ = input.f_108568_ = input.f_108571_ = input.f_108570_ = input.f_108572_ = input.f_108573_ = false;
	}

	@SubscribeEvent
	public void onMouse(InputEvent.MouseButton.Pre event) {
		// Mouse buttons are blocked from the start of the pre-roll.
		if (active) event.setCanceled(true);
	}

	@SubscribeEvent
	public void onHand(net.minecraftforge.client.event.RenderHandEvent event) {
		if (isFilming()) event.setCanceled(true);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public void onHud(RenderGuiOverlayEvent.Pre event) {
		if (!active && bars < 0.05f) return;
		// Because of the bars test above, the HUD stays hidden until the bars fall under 0.05
		// after stop.
		if (HIDDEN.contains(event.getOverlay().id())) event.setCanceled(true);
	}

	@SubscribeEvent
	public void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
		// State is cleared on the main thread without calling stop, so no end cues or onEnd run on
		// logout.
		mc.execute(() -> {
			active = false;
			onEnd = null;
			bars = prevBars = 0;
		});
	}

	// ===================================================================== compositor

	/** Draw height of one bar at this gui scale; 0 means the screen isn't being cropped. */
	public float barHeight(Window res, float pt) {
		float b = prevBars + (bars - prevBars) * pt;
		// Full height is 11% of the scaled screen height, eased; at b = 0.5 and height 240 that is
		// 26.4 × 0.875 = 23.1.
		return b < 0.01f ? 0 : res.m_85446_() * 0.11f * ease(b);
	}

	/** Letterbox bars and their gold edge lines. */
	public void drawUnder(Window res, float pt) {
		float bh = barHeight(res, pt);
		// Bars under half a pixel are skipped.
		if (bh < 0.5f) return;
		int w = res.m_85445_(), h = res.m_85446_();
		begin();
		quad(0, 0, w, bh, 0.0f, 0.0f, 0.0f, 1.0f);
		quad(0, h - bh, w, h, 0.0f, 0.0f, 0.0f, 1.0f);
		// Half-pixel gold lines at 35% alpha along the inner edge of each bar.
		quad(0, bh - 0.5f, w, bh, 0.95f, 0.76f, 0.30f, 0.35f);
		quad(0, h - bh, w, h - bh + 0.5f, 0.95f, 0.76f, 0.30f, 0.35f);
		end();
	}

	/** Pre-roll/post dissolves and the skip ring, at the very top of the stack. */
	public void drawOver(Window res, float pt) {
		int w = res.m_85445_(), h = res.m_85446_();

		float black = 0;
		if (active) {
			float t = time + pt;
			// Fades to black over the pre-roll, full two ticks early; with a pre-roll of 20 at t =
			// -10, smooth(10/18) is about 0.58.
			if (t < 0) black = smooth((t + preroll) / Math.max(1, preroll - 2));
			else if (t < FADE_IN) black = 1 - smooth(t / FADE_IN);
			// A skip fade only ever darkens, taking the larger of the two.
			if (skipping >= 0) black = Math.max(black, smooth((skipping + pt) / SKIP_FADE));
		} else if (postFade > 0) {
			// Starts near full black after a skip and clears as postFade counts down to 0.
			black = smooth((postFade - pt) / POST_FADE);
		}
		if (black > 0.004f) {
			begin();
			quad(0, 0, w, h, 0.0f, 0.0f, 0.0f, black);
			end();
		}

		// The skip hint appears after 6 ticks of flight and fades in over the next 20.
		if (active && time > 6 && skipping < 0) {
			// Hold progress from 0 to 1, smoothed between ticks.
			float held = (prevSkipHeld + (skipHeld - prevSkipHeld) * pt) / (float) SKIP_HOLD;
			float bh = barHeight(res, pt);
			Font font = mc.f_91062_;
			String label = "Hold " + mc.f_91066_.f_92089_.m_90863_().getString() + " to skip";
			int tw = font.m_92895_(label);
			// Ring sits 14 units from the right edge, centred vertically in the bottom bar.
			float cx = w - 14, cy = h - bh / 2.0f;
			float appear = smooth((time + pt - 6) / 20.0f);

			begin();
			ring(cx, cy, 5.5f, 1.2f, 1.0f, 0.35f * appear, 1.0f); // track
			if (held > 0.01f) ring(cx, cy, 5.5f, 1.6f, 1.0f, appear, held); // progress
			end();

			LegacyGL.enableTexture2D();
			// ARGB colour whose alpha byte follows appear, with a floor of 0.02 × 255 = 5.
			LegacyGui.drawString(font, label, (int) (cx - 10 - tw), (int) (cy - 4), 0xc8ccd8 | (((int) (Math.max(0.02f, 0.80f * appear) * 255)) << 24));
		}
		// Texturing is turned back on whether or not anything was drawn.
		LegacyGL.enableTexture2D();
	}

	/** Starts an untextured, alpha-blended quad batch. */
	private static void begin() {
		LegacyGL.disableTexture2D();
		LegacyGL.enableBlend();
		LegacyGL.disableAlpha();
		// Colour is blended by source alpha while output alpha is the source alpha.
		LegacyGL.tryBlendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
		LegacyTessellator.getInstance().getBuffer().begin(GL11.GL_QUADS, LegacyFormat.POSITION_COLOR);
	}

	private static void end() {
		// Flushes the batch and turns back on the alpha state begin turned off.
		LegacyTessellator.getInstance().draw();
		LegacyGL.enableAlpha();
	}

	private static void quad(float x0, float y0, float x1, float y1, float r, float g, float b, float a) {
		LegacyBuffer buf = LegacyTessellator.getInstance().getBuffer();
		// Corners go top-right, top-left, bottom-left, bottom-right, one quad per call.
		buf.pos(x1, y0, 0.0).color(r, g, b, a).endVertex();
		buf.pos(x0, y0, 0.0).color(r, g, b, a).endVertex();
		buf.pos(x0, y1, 0.0).color(r, g, b, a).endVertex();
		buf.pos(x1, y1, 0.0).color(r, g, b, a).endVertex();
	}

	private static void ring(float cx, float cy, float r, float width, float bright, float a, float fill) {
		LegacyBuffer buf = LegacyTessellator.getInstance().getBuffer();
		int seg = 28;
		// fill 0.5 draws 14 of 28 segments; any fill draws at least one, which a1 trims to a
		// sliver.
		int steps = Math.max(1, (int) (seg * fill));
		for (int i = 0; i < steps; i++) {
			double a0 = -Math.PI / 2 + Math.PI * 2 * i / seg; // starts at twelve o'clock
			// Capping at fill × seg makes the last segment end exactly at the filled fraction.
			double a1 = -Math.PI / 2 + Math.PI * 2 * Math.min(fill * seg, i + 1) / seg;
			float ro = r + width / 2, ri = r - width / 2;
			buf.pos(cx + Math.cos(a0) * ro, cy + Math.sin(a0) * ro, 0.0)
				.color(0.95f * bright, 0.78f * bright, 0.35f * bright, a).endVertex();
			buf.pos(cx + Math.cos(a0) * ri, cy + Math.sin(a0) * ri, 0.0)
				.color(0.95f * bright, 0.78f * bright, 0.35f * bright, a).endVertex();
			buf.pos(cx + Math.cos(a1) * ri, cy + Math.sin(a1) * ri, 0.0)
				.color(0.95f * bright, 0.78f * bright, 0.35f * bright, a).endVertex();
			buf.pos(cx + Math.cos(a1) * ro, cy + Math.sin(a1) * ro, 0.0)
				.color(0.95f * bright, 0.78f * bright, 0.35f * bright, a).endVertex();
		}
	}

	private static float smooth(float x) {
		x = Mth.m_14036_(x, 0, 1);
		// Smoothstep on the clamped input; 0.25 gives 0.15625.
		return x * x * (3 - 2 * x);
	}

	private static float ease(float x) {
		x = Mth.m_14036_(x, 0, 1);
		// Cubic ease-out on the clamped input; 0.5 gives 0.875.
		return 1 - (1 - x) * (1 - x) * (1 - x);
	}

	/** The marker entity the lens rides. */
	public net.minecraft.world.entity.Entity camera() { return cam; }
}
