/*
 * Client-side effects of the casket held in one shared instance. Forge events drive it: the tick
 * handler advances the effects, decays the flash and shake, serves every player channelling the
 * casket, moves each storm's front, and eases the snow fraction. The render, overlay and fog
 * handlers only read that state. They blend each previous/current pair by the partial tick, so the
 * tick handler must keep both halves of each pair up to date. `unleashed` is called from outside
 * and adds a storm, its wave and an immediate flash and shake.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.render.FxRenderer;
import com.veldeno.eternity.client.render.GlSnapshot;
import com.veldeno.eternity.client.render.WinterFx;
import com.veldeno.eternity.client.sound.EntityLoopSound;
import com.veldeno.eternity.item.ItemCasket;
import com.veldeno.eternity.network.MsgTribunalFx;
import com.veldeno.eternity.world.Fimbulwinter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.lwjgl.opengl.GL13;

/**
 * Client-side effects of the casket: the gale (particles and wind sound) of
 * every nearby player channelling it, the storms of synced
 * {@link MsgTribunalFx}es with a flash + shake when their front passes and the
 * biome frozen once the sphere is complete, and the snowfall, fog and frost
 * overlay that follow.
 */
@OnlyIn(Dist.CLIENT)
public final class CasketClient {

	/**
	 * The constructor is private, so storms, gales and timers exist once and are shared by the
	 * event handlers and `unleashed`.
	 */
	public static final CasketClient INSTANCE = new CasketClient();

	private final Minecraft mc = Minecraft.m_91087_();

	/**
	 * Ticked in `onClientTick` and drawn in `onRenderWorldLast`. Each storm's wave is added here
	 * too, so the same object is both tracked as a storm and rendered.
	 */
	private final List<FxRenderer.Fx> effects = new ArrayList<>();
	private final List<Storm> storms = new ArrayList<>();
	/**
	 * Keyed by entity id. An entry lives while that player keeps channelling in range and is faded
	 * out and dropped as soon as they don't.
	 */
	private final Map<Integer, EntityLoopSound> gales = new HashMap<>();
	private final Random rand = new Random();

	/**
	 * Compared each tick to spot a change of level, including to none, so state from the old level
	 * is wiped.
	 */
	private Level lastWorld;
	private int tick;

	/**
	 * Flash loses 10% per tick; 0.45 falls to about 0.16 after ten ticks. The previous value is
	 * kept for interpolation.
	 */
	private float flash, prevFlash;
	/**
	 * Shake is only applied at tick time, so it needs no previous value.
	 */
	private float shake;
	/**
	 * Stays within 0..1, because its target is a product of two clamped fractions. It drives the
	 * blizzard, fog colour, fog distance and rime.
	 */
	private float snow, prevSnow;

	/** One Fimbulwinter unleashing: the sphere, whether it freezes the biome, and its rendered wave. */
	private static final class Storm {
		final Vec3 at;
		final double radius;
		final double speed;
		final boolean iceAge;
		final WinterFx.Fimbul wave;
		/**
		 * Client ticks since the storm was unleashed. The front is speed times age, capped at the
		 * radius, and the storm is dropped after 1500 ticks.
		 */
		int age;
		/**
		 * Ensures the biome is frozen only once, on the first tick the front reaches the radius.
		 */
		boolean painted;

		Storm(Vec3 at, double radius, double speed, boolean iceAge, WinterFx.Fimbul wave) {
			this.at = at;
			this.radius = radius;
			this.speed = speed;
			this.iceAge = iceAge;
			this.wave = wave;
		}
	}

	private CasketClient() {
	}

	/** A Fimbulwinter sphere unleashed in the loaded world: flash, shake and a burst of particles, then track its front. */
	public void unleashed(MsgTribunalFx m) {
		// With no level or player the message is dropped and no storm is tracked.
		if (mc.f_91073_ == null || mc.f_91074_ == null) return;
		Vec3 at = new Vec3(m.x, m.y, m.z);
		WinterFx.Fimbul wave = new WinterFx.Fimbul(at, m.a, m.b, rand.nextLong());
		effects.add(wave);
		// The third value acts as a flag: above 0.5 means the biome is frozen when the front
		// completes.
		storms.add(new Storm(at, m.a, m.b, m.c > 0.5, wave));
		double dist = mc.f_91074_.m_20182_().m_82554_(at);
		// Flash only inside the sphere, from 0.1 at its edge to 1.0 at its centre. With radius 40
		// and distance 10 it is 0.1 + 0.9 × 0.75 = 0.775.
		if (dist < m.a) {
			flash = Math.max(flash, 0.1f + 0.9f * (float) (1 - dist / m.a));
		}
		// Shake reaches out to 1.5 radii, up to 4 at the centre. With radius 40 and distance 30 it
		// is 4 × (1 − 30/60) = 2.
		shake = Math.max(shake, 4f * (float) Mth.m_14008_(1 - dist / (m.a * 1.5), 0, 1));
		// Each pass emits two particles along one random direction; the second is slower (0.8×),
		// lower and barely rising.
		for (int i = 0; i < 160; i++) {
			double a = rand.nextDouble() * Math.PI * 2;
			double s = 0.6 + rand.nextDouble() * 1.4;
			mc.f_91073_.m_7106_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 1, at.f_82481_, Math.cos(a) * s, rand.nextDouble() * 0.6, Math.sin(a) * s);
			mc.f_91073_.m_7106_(ParticleTypes.f_123754_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_,
					Math.cos(a) * s * 0.8, 0.05, Math.sin(a) * s * 0.8);
		}
	}

	@SubscribeEvent
	public void onClientTick(TickEvent.ClientTickEvent event) {
		// Only the END phase, so the work runs once per tick.
		if (event.phase != TickEvent.Phase.END) return;
		// Checked before the null and pause return, so state is cleared even when the level
		// becomes null. Shake is not reset here, but it decays.
		if (mc.f_91073_ != lastWorld) {
			effects.clear();
			storms.clear();
			stopGales();
			prevFlash = flash = 0;
			prevSnow = snow = 0;
			lastWorld = mc.f_91073_;
		}
		// While paused nothing advances, including the tick counter.
		if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) return;
		tick++;

		FxRenderer.tickAll(effects);
		prevFlash = flash;
		flash *= 0.9f;
		shake *= 0.9f;
		// The jitter is applied only when the same first-person check as in `mouth` holds and the
		// config allows it. It moves the two view angles by up to ±0.3 × shake.
		if (shake > 0.05f && mc.f_91066_.m_92176_().m_90612_() && EternityConfig.client.screenShake) {
			mc.f_91074_.m_146926_(mc.f_91074_.m_146909_() + (rand.nextFloat() - 0.5f) * shake * 0.6f);
			mc.f_91074_.m_146922_(mc.f_91074_.m_146908_() + (rand.nextFloat() - 0.5f) * shake * 0.6f);
		}

		holders();

		// the storm's orders: the front's flash + shake, the world frozen when it arrives
		float want = 0;
		Vec3 me = mc.f_91074_.m_20182_();
		for (Iterator<Storm> it = storms.iterator(); it.hasNext(); ) {
			Storm s = it.next();
			s.age++;
			// With speed 0.5 at age 40 the front is at 20, until it stops at the radius.
			double front = Math.min(s.radius, s.speed * s.age);
			// Horizontal distance only, so height above or below the centre does not matter.
			double d = Math.sqrt((me.f_82479_ - s.at.f_82479_) * (me.f_82479_ - s.at.f_82479_) + (me.f_82481_ - s.at.f_82481_) * (me.f_82481_ - s.at.f_82481_));
			// The band runs from 1.5 ticks of travel behind the front to 4 blocks ahead, and only
			// while the front still grows. At speed 2 it spans 7 blocks and covers the player for
			// about three to four ticks, re-raising the flash, shake and sound each of them.
			if (d < front + 4 && d > front - s.speed * 1.5 && front < s.radius) {
				flash = Math.max(flash, 0.45f);
				shake = Math.max(shake, 2f);
				mc.f_91073_.m_7785_(me.f_82479_, me.f_82480_, me.f_82481_, SoundEvents.f_11886_,
						SoundSource.PLAYERS, 1f, 0.6f, false);
			}
			if (!s.painted && front >= s.radius) {
				s.painted = true;
				if (s.iceAge) paint(s);
			}
			// the snowfall fades out over the last 200 of the storm's 1500 ticks
			float left = 1 - Mth.m_14036_((s.age - 1500 + 200f) / 200f, 0, 1);
			// The snow target is 1 inside the radius and thins toward radius + 16. Because of the
			// gate it drops from 0.625 to 0 at radius + 6; the easing below smooths that step.
			if (d < front + 6) {
				want = Math.max(want, left * (float) Mth.m_14008_((s.radius + 16 - d) / 16, 0, 1));
			}
			if (s.age > 1500) {
				it.remove();
			}
		}

		prevSnow = snow;
		// Closes 3% of the gap per tick; from 0 toward 1 it reaches about 0.95 after 100 ticks.
		snow += (want - snow) * 0.03f;
	}

	/** Wind sound and gale particles for every nearby player channelling the casket. */
	private void holders() {
		// Ids of this tick's channellers, used by the pruning loop at the end.
		List<Integer> roaring = new ArrayList<>();
		for (Player p : mc.f_91073_.m_6907_()) {
			float full = ItemCasket.gathered(p, 0);
			if (full <= 0f || p.m_20270_(mc.f_91074_) > 96) continue;
			roaring.add(p.m_19879_());

			EntityLoopSound gale = gales.get(p.m_19879_());
			// A fresh loop is made and started when none is stored or the stored one fails its own
			// check.
			if (gale == null || gale.m_7801_()) {
				gale = new EntityLoopSound(SoundEvents.f_11886_, SoundSource.PLAYERS, p, 0.6f, 0.15f)
						.pitch(0.55f);
				gales.put(p.m_19879_(), gale);
				mc.m_91106_().m_120367_(gale);
			}
			// Rises from 0.5 with charge: 0.8 at half charge and 1.1 at full.
			gale.setTarget(0.5f + 0.6f * full);

			// gale particles flying out of the mouth along the look
			Vec3 from = mouth(p, 1);
			Vec3 dir = p.m_20252_(1);
			// Two puffs at the smallest charge up to eight at full, e.g. five at half. Even and
			// odd indices alternate the particle type.
			int puffs = 2 + (int) (6 * full);
			for (int i = 0; i < puffs; i++) {
				double s = 0.6 + rand.nextDouble() * (0.8 + full);
				mc.f_91073_.m_7106_(i % 2 == 0 ? ParticleTypes.f_123754_ : ParticleTypes.f_123810_,
						from.f_82479_, from.f_82480_, from.f_82481_,
						dir.f_82479_ * s + rand.nextGaussian() * 0.12,
						dir.f_82480_ * s + rand.nextGaussian() * 0.12,
						dir.f_82481_ * s + rand.nextGaussian() * 0.12);
			}
			// frost swirling around the holder, grows with the charge
			if (full > 0.3f) {
				// Radius 5 at charge 0.3 and 12 at full. The random scale on the radius makes
				// particles denser near the holder, and the velocity is tangent to the circle, so
				// they swirl.
				double radius = 2 + 10 * full;
				for (int i = 0; i < 3; i++) {
					double a = rand.nextDouble() * Math.PI * 2;
					mc.f_91073_.m_7106_(ParticleTypes.f_123815_,
							p.m_20185_() + Math.cos(a) * radius * rand.nextDouble(),
							p.m_20186_() + rand.nextDouble() * 4,
							p.m_20189_() + Math.sin(a) * radius * rand.nextDouble(),
							-Math.sin(a) * 0.3, -0.05, Math.cos(a) * 0.3);
				}
			}
			// a full charge shakes your own view
			if (p == mc.f_91074_ && full >= 1f && tick % 10 == 0) {
				shake = Math.max(shake, 0.6f);
			}
		}
		// Players who stopped, moved out of range or left the level get their loop faded and
		// removed; a later charge creates a new one.
		for (Iterator<Map.Entry<Integer, EntityLoopSound>> it = gales.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Integer, EntityLoopSound> e = it.next();
			if (!roaring.contains(e.getKey())) {
				e.getValue().fadeOut();
				it.remove();
			}
		}
	}

	/** Where the gale leaves the player: in front of the eyes, off to the main-arm side and a little lower. */
	private Vec3 mouth(Player p, float pt) {
		// `holders` passes 1 (current tick); the renderer passes the partial tick.
		Vec3 eye = p.m_20299_(pt);
		Vec3 look = p.m_20252_(pt);
		boolean right = p.m_5737_() == HumanoidArm.RIGHT;
		// Yaw is blended from the previous value. The side vector is flipped for a left main arm.
		float yaw = (float) Math.toRadians(p.f_19859_ + (p.m_146908_() - p.f_19859_) * pt);
		Vec3 side = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw)).m_82490_(right ? 1 : -1);
		// In first person the point sits nearer the camera and only 0.3 below the eyes, against
		// 0.65 otherwise.
		boolean firstPerson = p == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_();
		return firstPerson
				? eye.m_82549_(look.m_82490_(0.7)).m_82549_(side.m_82490_(0.3)).m_82520_(0, -0.3, 0)
				: eye.m_82549_(look.m_82490_(0.6)).m_82549_(side.m_82490_(0.35)).m_82520_(0, -0.65, 0);
	}

	/**
	 * Freezes each loaded column strictly inside the circle, testing loadedness at height 64. It
	 * then hands the bounding square, heights 0 to 255, to the level renderer. With radius 10.5
	 * the loop spans −11..11.
	 */
	private void paint(Storm s) {
		int r = Mth.m_14165_(s.radius);
		int cx = Mth.m_14107_(s.at.f_82479_), cz = Mth.m_14107_(s.at.f_82481_);
		for (int x = -r; x <= r; x++) {
			for (int z = -r; z <= r; z++) {
				if (x * x + z * z >= s.radius * s.radius) continue;
				BlockPos pos = new BlockPos(cx + x, 64, cz + z);
				if (!mc.f_91073_.m_46749_(pos)) continue;
				Fimbulwinter.freezeBiome(mc.f_91073_, cx + x, cz + z);
			}
		}
		mc.f_91060_.m_109494_(cx - r, 0, cz - r, cx + r, 255, cz + r);
	}

	private void stopGales() {
		for (EntityLoopSound gale : gales.values()) gale.fadeOut();
		gales.clear();
	}

	@SubscribeEvent
	public void onRenderWorldLast(RenderLevelStageEvent event) {
		// Only the AFTER_WEATHER stage draws; other stages leave before any GL setup.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
		// Paired with `end` in the finally block, so early returns still close it.
		LegacyGL.beginWorldLast(event);
		try {

		Entity view = mc.m_91288_();
		if (mc.f_91073_ == null || view == null) return;
		float pt = event.getPartialTick();
		float snowNow = prevSnow + (snow - prevSnow) * pt;
		boolean torrents = false;
		// Any charge at all counts here, with no range check, so the work is not skipped while
		// someone channels.
		for (Player p : mc.f_91073_.m_6907_()) torrents |= ItemCasket.gathered(p, pt) > 0;
		if (effects.isEmpty() && !torrents && snowNow <= 0.01f) return;

		Vec3 camera = new Vec3(
				view.f_19790_ + (view.m_20185_() - view.f_19790_) * pt,
				view.f_19791_ + (view.m_20186_() - view.f_19791_) * pt,
				view.f_19792_ + (view.m_20189_() - view.f_19792_) * pt);
		// Restored after drawing, so later stages see the GL state as it was.
		GlSnapshot before = GlSnapshot.take();
		// Fixed lightmap coordinates 240, 240 for the drawing that follows.
		LegacyGL.setLightmapTextureCoords(GL13.GL_TEXTURE2, 240, 240);
		WinterFx.begin();
		float time = tick + pt;
		for (Player p : mc.f_91073_.m_6907_()) {
			float full = ItemCasket.gathered(p, pt);
			if (full <= 0f || p.m_20270_(view) > 128) continue;
			Vec3 from = mouth(p, pt);
			Vec3 dir = p.m_20252_(pt);
			// Reach is 13 to 34 blocks. The beam ends at the first collider or fluid hit, else at
			// full reach.
			double reach = 13 + 21 * full;
			BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(from, from.m_82549_(dir.m_82490_(reach)),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, null));
			Vec3 end = hit != null && hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : from.m_82549_(dir.m_82490_(reach));
			// Multiplying the id by 7919 gives each player a distinct, stable seed.
			WinterFx.torrent(camera, from, dir, reach, end, full, time, p.m_19879_() * 7919);
		}
		FxRenderer.renderAll(effects, camera, pt);
		// the blizzard over the world is last of all, over everything but the screen glow
		WinterFx.begin();
		WinterFx.blizzard(camera, time, snowNow);
		before.restore();
		LegacyGL.depthMask(true);
		} finally {
			LegacyGL.end();
		}
	}

	/**
	 * Frost at the edges of the screen from your own charge and the snowfall,
	 * plus the white flash of a passing front. Drawn before the GUI so it stays
	 * under the hotbar and chat.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public void onOverlay(RenderGuiEvent.Pre event) {
		LegacyGL.beginGui(event.getGuiGraphics());
		try {
		if (mc.f_91074_ == null) return;
		float pt = event.getPartialTick();
		float mine = ItemCasket.gathered(mc.f_91074_, pt);
		float snowNow = prevSnow + (snow - prevSnow) * pt;
		// Own charge squared outweighs snow for rime: half charge gives 0.15 and full snow 0.35.
		float rime = Math.max(mine * mine * 0.6f, snowNow * 0.35f);
		float white = prevFlash + (flash - prevFlash) * pt;
		// With reduced flashing the flash is cut to 30%.
		if (EternityConfig.client.reduceFlashing) white *= 0.3f;
		if (rime > 0.01f || white > 0.01f) WinterFx.frost(rime, white);
		}
		finally {
			LegacyGL.end();
		}
	}

	/** The frozen world is a paler blue: colour and fog both turn, driven by the same fraction as the snow. */
	@SubscribeEvent
	public void onFogColour(ViewportEvent.ComputeFogColor event) {
		float s = prevSnow + (snow - prevSnow) * (float) event.getPartialTick();
		if (s <= 0.01f) return;
		// Blends up to 60% toward the pale blue (0.8, 0.87, 0.95).
		float k = s * 0.6f;
		event.setRed(event.getRed() + (0.8f - event.getRed()) * k);
		event.setGreen(event.getGreen() + (0.87f - event.getGreen()) * k);
		event.setBlue(event.getBlue() + (0.95f - event.getBlue()) * k);
	}

	@SubscribeEvent
	public void onFog(ViewportEvent.RenderFog event) {
		float s = prevSnow + (snow - prevSnow) * (float) event.getPartialTick();
		if (s <= 0.01f) return;
		float far = event.getFarPlaneDistance();
		// Pulls the far distance toward at most 70 and then 25 closer. With a far distance of 192,
		// full snow gives 45 and half snow gives 118.5.
		float end = far + (Math.min(far, 70f) - far) * s - 25f * s;
		// Near is 5% of the end, except for sky fog, which starts at 0.
		event.setNearPlaneDistance(event.getMode() == FogRenderer.FogMode.FOG_SKY ? 0 : end * 0.05f);
		event.setFarPlaneDistance(end);
		// Forge applies changed fog distances only when this event is cancelled.
		event.setCanceled(true);
	}
}
