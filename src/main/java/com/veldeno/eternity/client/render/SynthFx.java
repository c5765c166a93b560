package com.veldeno.eternity.client.render;

import com.veldeno.eternity.entity.EntitySynthezoid;
import com.veldeno.eternity.entity.SynthPlayer;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.soul.client.ClientSouls;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.opengl.GL11;

/**
 * Effect renderers for synthezoid abilities, with their shared palettes and anchor points.
 */
@OnlyIn(Dist.CLIENT)
public final class SynthFx {

	private SynthFx() {}

	/** {inner, mid, outer} colors for each palette index. */
	public static final float[][][] PALETTES = {
			{{1f, 0.97f, 0.86f}, {1f, 0.80f, 0.30f}, {0.90f, 0.15f, 0.35f}},
			{{1f, 1f, 1f},       {0.80f, 0.90f, 1f}, {0.55f, 0.55f, 0.90f}},
			{{1f, 0.75f, 0.60f}, {1f, 0.22f, 0.08f}, {0.55f, 0.02f, 0.02f}},
			{{0.85f, 0.95f, 1f}, {0.25f, 0.66f, 1f}, {0.10f, 0.20f, 0.85f}},
			{{1f, 0.95f, 0.80f}, {1f, 0.55f, 0.10f}, {0.85f, 0.25f, 0.02f}},
			{{1f, 0.85f, 0.85f}, {0.95f, 0.15f, 0.18f}, {0.50f, 0.02f, 0.08f}},
			{{0.85f, 1f, 0.90f}, {0.20f, 0.95f, 0.45f}, {0.02f, 0.50f, 0.25f}},
			{{1f, 0.85f, 1f},    {0.75f, 0.25f, 1f},    {0.40f, 0.04f, 0.80f}},
			{{1f, 0.98f, 0.85f}, {1f, 0.85f, 0.15f},    {0.95f, 0.55f, 0.05f}},
			{{1f, 1f, 0.88f},    {1f, 0.72f, 0.16f},    {0.88f, 0.40f, 0.03f}}
	};

	private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

	/**
	 * Every int id lands in the table because it is bounded by 0 and PALETTES.length - 1 before
	 * indexing, so an unknown id shares a palette with an edge entry instead of throwing.
	 */
	public static float[][] palette(int id) {
		return PALETTES[Mth.m_14045_(id, 0, PALETTES.length - 1)];
	}

	/**
	 * Palette for entity {@code id}. A player disguised as a synthezoid uses the disguise's palette,
	 * with the player's worn stone copied onto the disguise first.
	 */
	public static float[][] paletteOf(int id) {
		// With no client world loaded, e stays null and the lookup falls through to palette 0
		// below.
		net.minecraft.world.entity.Entity e = net.minecraft.client.Minecraft.m_91087_().f_91073_ == null ? null : net.minecraft.client.Minecraft.m_91087_().f_91073_.m_6815_(id);
		if (e instanceof net.minecraft.world.entity.player.Player player && com.veldeno.eternity.soul.client.ClientSouls.disguise(player) instanceof EntitySynthezoid body) {
			// This runs before body.palette() is read, so the disguise is colored by the player's
			// current stone. It also writes to the disguise on every palette lookup, not just
			// once.
			body.wornStone = com.veldeno.eternity.entity.SynthPlayer.stoneStack(player);
			return palette(body.palette());
		}
		// An entity that is missing, or is neither a disguised player nor a synthezoid, gets
		// palette 0.
		return palette(e instanceof EntitySynthezoid s ? s.palette() : 0);
	}

	/**
	 * Beam origin for {@code player}: 0.3 ahead of the eyes. In first person it is shifted by a
	 * further view vector; a synthezoid disguise uses the brow point drawn this frame, if any.
	 */
	static Vec3 brow(net.minecraft.world.entity.player.Player player, float partialTicks) {
		Vec3 eye = player.m_20299_(partialTicks);
		Vec3 look = player.m_20252_(partialTicks);
		// The first-person check comes before the disguise check, so a disguised local player in
		// first person never reuses the drawn brow point. The origin is 0.3 along the look plus
		// 0.3 along the second per-tick vector.
		if (firstPerson(player)) return eye.m_82549_(look.m_82490_(0.3)).m_82549_(player.m_20289_(partialTicks).m_82490_(0.3));
		// The drawn brow point is reused only when its stamp equals this exact tick plus partial
		// tick. A point left over from an earlier frame is ignored. The test is float equality, so
		// the stamp must be computed as f_19797_ + partialTicks in the same way.
		if (ClientSouls.disguise(player) instanceof EntitySynthezoid body && body.browDrawn != null && body.browDrawnAt == body.f_19797_ + partialTicks) return body.browDrawn;
		// Third person: 0.3 ahead of the eyes and 0.1 up, the same offsets aimed() adds to.
		return eye.m_82549_(look.m_82490_(0.3)).m_82520_(0, 0.1, 0);
	}

	/** A point down the look ray, {@code distance} beyond the brow offset. */
	static Vec3 aimed(net.minecraft.world.entity.player.Player player, float partialTicks, double distance) {
		Vec3 look = player.m_20252_(partialTicks);
		// This uses the same offsets as the third-person brow with the distance added along the
		// look. aimed(p, pt, 0) equals that brow, and distance 10 gives a point 10.3 along the
		// look and 0.1 up.
		return player.m_20299_(partialTicks).m_82549_(look.m_82490_(0.3 + distance)).m_82520_(0, 0.1, 0);
	}

	/** True when {@code entity} is the camera entity and the view is first person. */
	static boolean firstPerson(net.minecraft.world.entity.Entity entity) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
		// Both conditions must hold. A third-person camera, or a different camera entity, makes
		// this false.
		return entity == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_();
	}

	/**
	 * A body anchor at the interpolated position: 0 is the brow, 2 the hands, anything else the
	 * chest, each offset from the body's position.
	 */
	static Vec3 anchor(EntitySynthezoid s, int where, float partialTicks) {
		// reuse the brow point already drawn this frame
		if (where == 0 && s.browDrawn != null && s.browDrawnAt == s.f_19797_ + partialTicks) return s.browDrawn;
		Vec3 base = s.m_20318_(partialTicks);
		// The anchor is converted to an offset from the body's position and re-added to the
		// partial-tick base, so it moves with the interpolated body. Any where other than 0 or 2
		// gives the chest.
		Vec3 off = (where == 0 ? s.brow() : where == 2 ? s.hands() : s.chest()).m_82546_(s.m_20182_());
		return base.m_82549_(off);
	}

	/**
	 * A charge gathering at the owner's anchor: streaks drawn in from a shell, a closing ring and a
	 * growing core.
	 */
	public static class Charge extends FxRenderer.Fx {
		final Vec3 fallback;
		final double radius;
		final int entityId;
		final int where;
		final long seed;

		public Charge(Vec3 at, double radius, int where, int entityId, int ticks, long seed) {
			super(ticks);
			this.fallback = at;
			this.radius = radius;
			this.where = where;
			this.entityId = entityId;
			this.seed = seed;
		}

		@Override
		void render(Vec3 cam, float pt) {
			float p = progress(pt);
			Vec3 centre = fallback;
			net.minecraft.world.entity.Entity e = net.minecraft.client.Minecraft.m_91087_().f_91073_.m_6815_(entityId);
			float[][] col = paletteOf(entityId);
			double radius = this.radius;
			float size = 1f;
			// A synthezoid owner uses its anchor, a player uses the brow, and anything else keeps
			// the fallback point given at construction.
			if (e instanceof EntitySynthezoid s) centre = anchor(s, where, pt);
			else if (e instanceof net.minecraft.world.entity.player.Player player) {
				centre = brow(player, pt);
				if (firstPerson(player)) {
					// right in front of the eyes: shrink the shell and core
					radius *= 0.45;
					size = 0.35f;
				}
			}
			Vec3 c = centre.m_82546_(cam);
			float time = age + pt;

			// energy streaking in from a shell
			Random rand = new Random(seed);
			// The generator is re-seeded from the same seed every frame, so the 20 streak
			// directions and start phases stay fixed for the life of the effect. Only time moves
			// them.
			for (int i = 0; i < 20; i++) {
				// The vertical spread is scaled by 0.7 before normalising, which flattens the
				// shell of directions.
				Vec3 d = new Vec3(rand.nextGaussian(), rand.nextGaussian() * 0.7, rand.nextGaussian()).m_82541_();
				// Each streak loops once every 12.5 ticks (1 / 0.08), offset by its own random
				// start.
				float phase = (time * 0.08f + rand.nextFloat()) % 1f;
				double r0 = radius * (1.0 - phase);
				// The tail sits 0.3·radius inside the head and is clamped at the centre. With
				// radius 2 and phase 0.5, r0 = 1 and r1 = 0.4.
				double r1 = Math.max(0, r0 - radius * 0.3);
				// sin(phase·π) is zero at both ends of a streak's run, so streaks appear at the
				// shell and vanish at the core. Progress raises the peak from 0.4 to 1.
				float a = Mth.m_14031_(phase * 3.1415927f) * (0.4f + 0.6f * p);
				WarlockFx.strip(c.m_82549_(d.m_82490_(r0)), c.m_82549_(d.m_82490_(r1)), 0.035, col[1], a);
			}
			// The ring's normal is the camera-to-centre direction, so the ring faces the viewer.
			// Its radius closes from radius·0.5 + 0.12 down to 0.12.
			WarlockFx.ring(c, c.m_82541_(), radius * 0.5 * (1.0 - p) + 0.12, 0.06, col[2], 0.5f * p);
			WarlockFx.glow(c, (0.12 + 0.35 * p) * size, col[0], 0.5f + 0.5f * p);
			WarlockFx.glow(c, (0.6 + 0.9 * p) * size, col[1], 0.3f * p);
			WarlockFx.star(c, 0.04 * size, (0.3 + 0.5 * p) * size, 8, seed, time * 0.05f, col[0], 0.5f * p);
		}
	}

	/**
	 * A beam from the owner to its end point, with detail along it that depends on the owner's stone,
	 * solar state, or instability.
	 */
	public static class Beam extends FxRenderer.Fx {
		final Vec3 from, to;
		final int phase;
		public final int owner;
		final boolean unstable;
		/** Ends this beam early once set. */
		public boolean replaced;

		public Beam(Vec3 from, Vec3 to, int owner, int phase, int ticks, boolean unstable) {
			super(ticks);
			this.from = from;
			this.to = to;
			this.owner = owner;
			this.phase = phase;
			this.unstable = unstable;
		}

		@Override
		public boolean isDead() {
			return replaced || super.isDead();
		}

		@Override
		void render(Vec3 cam, float pt) {
			float p = progress(pt);
			// Full strength for the first half of the life, then linear to zero. At p = 0.75, fade
			// = 0.5.
			float fade = 1 - Math.max(0, p - 0.5f) * 2;
			float[][] col = paletteOf(owner);
			Vec3 start = from;
			Vec3 stop = to;
			float origin = 1f;
			net.minecraft.world.entity.Entity e = net.minecraft.client.Minecraft.m_91087_().f_91073_ == null ? null : net.minecraft.client.Minecraft.m_91087_().f_91073_.m_6815_(owner);
			if (e instanceof net.minecraft.world.entity.player.Player player) {
				// For a player owner the construction-time start point is replaced every frame by
				// the live brow.
				start = brow(player, pt);
				// for the local player, aim the end down the current look at the beam's length
				if (player == net.minecraft.client.Minecraft.m_91087_().f_91074_) stop = aimed(player, pt, to.m_82554_(from));
				// smaller emitter flare in first person
				if (firstPerson(player)) origin = 0.25f;
			}
			else if (e instanceof EntitySynthezoid s && s.stone() != null) start = anchor(s, 0, pt);
			Vec3 a = start.m_82546_(cam), b = stop.m_82546_(cam);
			// Adding phase shifts every time-driven animation on this beam, so beams with
			// different phases do not move in step.
			float time = phase + age + pt;
			// Depends only on phase and pt, not on age. Phase 4 or more gives full swell; phase 0
			// with pt 0.5 gives 0.125.
			float swell = Math.min(1, (phase + pt) / 4f);
			float pulse = (0.85f + 0.15f * Mth.m_14031_(time * 1.9f)) * swell;
			// The seed changes every half tick, since floor(time·2) steps twice per tick. Jitter
			// is therefore reshuffled twice a tick but stays identical across frames within one
			// half tick. Multiplying owner by 31 keeps different owners' patterns apart.
			Random rand = new Random(owner * 31L + (long) Math.floor(time * 2f) * 7919L);
			// Unstable beams pulse between 0.7 and 1.3 of the steady width.
			if (unstable) pulse *= 0.7f + 0.6f * rand.nextFloat();

			Vec3 axis = b.m_82546_(a);
			double length = axis.m_82553_();
			// A beam shorter than 0.001 draws nothing. This check must come before normalising the
			// axis.
			if (length < 0.001) return;
			Vec3 d = axis.m_82541_();
			Vec3[] base = WarlockFx.basis(d);

			// the beam in pieces: an outer halo, a mid band and a bright core; an unstable beam
			// jogs each inner joint off the axis
			int pieces = Math.max(1, (int) Math.ceil(length / 1.5));
			// Each piece starts at the previous piece's jogged end, so the joints stay connected.
			// The first piece starts exactly at a.
			Vec3 lastJog = Vec3.f_82478_;
			for (int i = 0; i < pieces; i++) {
				// The last piece never jogs, so the beam always ends exactly on b.
				Vec3 jog = !unstable || i >= pieces - 1 ? Vec3.f_82478_
						: base[0].m_82490_((rand.nextFloat() - 0.5f) * 0.22f).m_82549_(base[1].m_82490_((rand.nextFloat() - 0.5f) * 0.22f));
				Vec3 p0 = a.m_82549_(d.m_82490_(length * i / pieces)).m_82549_(lastJog);
				Vec3 p1 = a.m_82549_(d.m_82490_(length * (i + 1) / pieces)).m_82549_(jog);
				lastJog = jog;
				// skip pieces faded out at both ends
				float f0 = fade * WarlockFx.nearBeam(p0);
				float f1 = fade * WarlockFx.nearBeam(p1);
				// A piece is skipped only when both of its ends are below 0.01. A piece with one
				// visible end is still drawn so that it can taper.
				if (f0 < 0.01f && f1 < 0.01f) continue;
				// rand is shared with the arcs and the impact star below. Adding or moving a draw
				// here changes those patterns too.
				float flare = unstable ? 0.8f + 0.5f * rand.nextFloat() : 1f;
				WarlockFx.strip(p0, p1, 0.7 * pulse * flare, 0.7 * pulse * flare, col[2], col[2], 0.3f * f0, 0.3f * f1);
				WarlockFx.strip(p0, p1, 0.34 * pulse, 0.34 * pulse, col[1], col[1], 0.55f * f0, 0.55f * f1);
				WarlockFx.strip(p0, p1, 0.10, 0.10, col[0], col[0], 0.85f * f0, 0.85f * f1);
			}

			// detail along the beam, by the emitter's nature
			EnumInfinityStone stone = stoneOf(e);
			// Priority order: instability wins over solar, solar wins over any stone, and only an
			// owner with no match gets plain strands.
			if (unstable) arcs(a, d, base, length, col, fade, rand);
			else if (solarOf(e)) corona(a, b, d, base, length, col, fade, time, swell);
			else if (stone == EnumInfinityStone.SPACE) fold(a, b, d, base, length, col, fade, time, swell);
			else if (stone == EnumInfinityStone.SOUL) wisps(a, b, d, base, length, col, fade, time, swell);
			else if (stone == EnumInfinityStone.REALITY) ribbons(a, b, d, base, length, col, fade, time, swell);
			else if (stone == EnumInfinityStone.MIND) signals(a, b, d, base, length, col, fade, time, swell, origin);
			else strands(a, d, base, length, col, fade, time, swell);

			// emitter flare at the start
			WarlockFx.glow(a, 0.55 * pulse * origin, col[0], 0.75f * fade);
			WarlockFx.glow(a, 1.2 * pulse * origin, col[1], 0.35f * fade);
			// The star's seed depends only on the owner, so the emitter star keeps its shape for
			// the whole beam.
			WarlockFx.star(a, 0.08 * origin, 0.9 * pulse * origin, 8, owner * 7L, time * 0.12f, col[0], 0.55f * fade);
			// impact flare at the end
			WarlockFx.glow(b, 1.2 * pulse, col[0], 0.55f * fade);
			WarlockFx.glow(b, 2.2, col[2], 0.3f * fade);
			// A stable beam's impact star is seeded by phase alone. An unstable one adds a fresh
			// draw from rand each half tick.
			WarlockFx.star(b, 0.30, (unstable ? 2.4 : 1.6) * pulse, unstable ? 14 : 10, phase * 13L + (unstable ? rand.nextInt(1000) : 0), time * 0.10f, col[1], 0.5f * fade);
		}

		@Nullable
		private static EnumInfinityStone stoneOf(@Nullable net.minecraft.world.entity.Entity e) {
			// Both helpers accept null and return null or false for any entity that is neither a
			// player nor a synthezoid.
			if (e instanceof net.minecraft.world.entity.player.Player player) return SynthPlayer.stone(player);
			return e instanceof EntitySynthezoid s ? s.stone() : null;
		}

		private static boolean solarOf(@Nullable net.minecraft.world.entity.Entity e) {
			if (e instanceof net.minecraft.world.entity.player.Player player) return SynthPlayer.solar(player);
			return e instanceof EntitySynthezoid s && s.solar();
		}

		/** A point {@code along} the shaft, offset by {@code r} at {@code angle} around it. */
		private static Vec3 off(Vec3 a, Vec3 d, Vec3[] base, double along, double angle, double r) {
			return a.m_82549_(d.m_82490_(along)).m_82549_(base[0].m_82490_(Math.cos(angle) * r)).m_82549_(base[1].m_82490_(Math.sin(angle) * r));
		}

		/** Space: rings drifting along the beam, stars streaming toward the end, a spinning tear at the end. */
		private void fold(Vec3 a, Vec3 b, Vec3 d, Vec3[] base, double length, float[][] col, float fade, float time, float swell) {
			// rings drifting along the beam at varying radius
			double spacing = 1.4;
			// Rings start at (time·0.32) mod 1.4, so they drift 0.32 per tick toward the end and
			// repeat every 1.4 blocks.
			for (double along = (time * 0.32) % spacing; along < length; along += spacing) {
				Vec3 c = a.m_82549_(d.m_82490_(along));
				// Rings fade in over the first 1.5 blocks, so none pops up at the emitter.
				float f = fade * WarlockFx.nearBeam(c) * (float) Math.min(1, along / 1.5);
				double r = (0.5 + 0.14 * Math.sin(along * 1.7 - time * 0.25)) * swell;
				WarlockFx.ring(c, d, r, 0.05, col[1], 0.45f * f);
				WarlockFx.ring(c, d, r * 0.62, 0.025, col[0], 0.30f * f);
			}
			// stars streaming along the beam toward the end
			Random stars = new Random(owner * 17L + 3);
			for (int i = 0; i < 26; i++) {
				double speed = 0.35 + stars.nextDouble() * 0.6;
				// Positions wrap modulo length. Length is at least 0.001 here because of the early
				// return in render.
				double along = ((stars.nextDouble() * length) + time * speed) % length;
				Vec3 pt = off(a, d, base, along, stars.nextDouble() * Math.PI * 2, (0.12 + stars.nextDouble() * 0.30) * swell);
				float f = fade * WarlockFx.nearBeam(pt);
				WarlockFx.strip(pt.m_82546_(d.m_82490_(0.25 + speed * 0.5)), pt, 0, 0.03, col[1], col[0], 0, 0.6f * f);
				WarlockFx.glow(pt, 0.05, col[0], 0.8f * f);
			}
			// spinning dashes and a ring at the end
			float spin = time * 0.15f;
			for (int k = 0; k < 6; k++) {
				// Six dashes spaced 60° apart, each spanning 0.6 rad of the rim.
				double angle = spin + k * Math.PI / 3;
				Vec3 p0 = off(b, d, base, 0, angle, 0.9 * swell);
				Vec3 p1 = off(b, d, base, 0, angle + 0.6, 0.9 * swell);
				WarlockFx.strip(p0, p1, 0.09, 0.09, col[1], col[1], 0.6f * fade, 0.6f * fade);
			}
			WarlockFx.ring(b, d, 0.65 * swell, 0.05, col[0], 0.5f * fade);
		}

		/** Soul: trailing wisps running back along the beam, flames licking up, motes rising from the end. */
		private void wisps(Vec3 a, Vec3 b, Vec3 d, Vec3[] base, double length, float[][] col, float fade, float time, float swell) {
			Random r = new Random(owner * 23L + 5);
			int phantoms = 9;
			for (int i = 0; i < phantoms; i++) {
				double speed = 0.18 + r.nextDouble() * 0.2;
				double spin = 0.08 + r.nextDouble() * 0.1;
				double phase = r.nextDouble() * Math.PI * 2;
				// Heads wrap modulo length. Because they are placed at length − run, they travel
				// from the end back toward the emitter.
				double run = ((r.nextDouble() * length) + time * speed) % length; // head position
				Vec3 last = null;
				for (int k = 0; k < 6; k++) {
					// Trail points step 0.22 toward the end. The loop stops once a point would
					// pass the end of the beam.
					double along = length - run + k * 0.22; // trail behind the head
					if (along > length) break;
					double rad = (0.35 + 0.15 * Math.sin(time * 0.2 + i + k * 0.3)) * swell;
					Vec3 pt = off(a, d, base, along, phase + time * spin + k * 0.15, rad);
					// Alpha drops with k along the trail and falls toward 0.2 at the very end of
					// the beam. When along = length, the last factor is 0.2.
					float f = fade * WarlockFx.nearBeam(pt) * (1 - k / 6f) * (float) Math.min(1, (length - along) / 1.5 + 0.2);
					if (k == 0) {
						WarlockFx.glow(pt, 0.14, col[0], 0.7f * f);
						WarlockFx.glow(pt, 0.35, col[1], 0.3f * f);
					}
					else WarlockFx.strip(last, pt, 0.07 * (1 - k / 7.0), 0.07 * (1 - (k + 1) / 7.0), col[1], col[2], 0.5f * f, 0.4f * f);
					last = pt;
				}
			}
			// flames licking up off the shaft
			Random lick = new Random(owner * 29L + (long) Math.floor(time / 2f) * 31L);
			for (int k = 0; k < 7; k++) {
				double along = lick.nextDouble() * length;
				Vec3 root = off(a, d, base, along, lick.nextDouble() * Math.PI * 2, 0.25 * swell);
				Vec3 tip = root.m_82549_(UP.m_82490_(0.3 + lick.nextDouble() * 0.4)).m_82549_(base[0].m_82490_((lick.nextDouble() - 0.5) * 0.2));
				float f = fade * WarlockFx.nearBeam(root);
				WarlockFx.strip(root, tip, 0.12, 0, col[1], col[2], 0.45f * f, 0);
			}
			// motes rising from the end
			Random rise = new Random(owner * 37L);
			for (int k = 0; k < 8; k++) {
				// Each mote repeats every 25 ticks, rising 1.6 blocks. Its alpha is zero at the
				// start and end of each cycle.
				float life = (float) ((time * 0.04 + rise.nextDouble()) % 1.0);
				Vec3 pt = b.m_82520_(rise.nextGaussian() * 0.4, life * 1.6, rise.nextGaussian() * 0.4);
				WarlockFx.glow(pt, 0.10 + life * 0.15, col[0], 0.6f * fade * Mth.m_14031_(life * 3.1415927f));
			}
		}

		/** Reality: wandering ribbons along the beam, slipping streaks, and spikes fanning out at the end. */
		private void ribbons(Vec3 a, Vec3 b, Vec3 d, Vec3[] base, double length, float[][] col, float fade, float time, float swell) {
			// three wandering ribbons, each a strip sampled along their length
			int samples = Math.max(10, (int) (length * 4));
			// Each ribbon has at least 10 segments and about 4 per block, so a 5-block beam gives
			// 20. Ribbons sit 120° apart.
			for (int strand = 0; strand < 3; strand++) {
				Vec3 last = null;
				double lastW = 0;
				float lastF = 0;
				for (int s = 0; s <= samples; s++) {
					double along = length * s / samples;
					double wander = (0.32 + 0.20 * Math.sin(along * 0.7 + time * 0.13 + strand * 2.1)) * swell;
					double angle = (strand * Math.PI * 2 / 3) + Math.sin(along * 0.45 - time * 0.12 + strand) * 1.3;
					Vec3 pt = off(a, d, base, along, angle, wander);
					double w = 0.05 + 0.07 * (0.5 + 0.5 * Math.sin(along * 1.3 - time * 0.3 + strand * 1.7));
					float f = fade * WarlockFx.nearBeam(pt);
					if (last != null) {
						// The first sample only records last, lastW and lastF. Drawing starts from
						// the second sample.
						WarlockFx.strip(last, pt, lastW * 1.8, w * 1.8, col[2], col[2], 0.55f * lastF, 0.55f * f);
						WarlockFx.strip(last, pt, lastW * 0.4, w * 0.4, col[1], col[1], 0.6f * lastF, 0.6f * f);
					}
					last = pt;
					lastW = w;
					lastF = f;
				}
			}
			// a few short streaks parallel to the beam, reshuffled every few ticks
			Random slip = new Random(owner * 41L + (long) Math.floor(time / 3f) * 977L);
			for (int k = 0; k < 3; k++) {
				// A skipped streak makes fewer draws than a drawn one, so skipping shifts the
				// random values of the streaks after it.
				if (slip.nextFloat() < 0.35f) continue; // skip some
				double s0 = slip.nextDouble() * length;
				// The streak end is clamped to the beam's length.
				double s1 = Math.min(length, s0 + 0.4 + slip.nextDouble() * 1.2);
				double angle = slip.nextDouble() * Math.PI * 2;
				double r = 0.25 + slip.nextDouble() * 0.35;
				Vec3 p0 = off(a, d, base, s0, angle, r);
				Vec3 p1 = off(a, d, base, s1, angle, r);
				float f = fade * WarlockFx.nearBeam(p0) * (0.5f + 0.5f * slip.nextFloat());
				WarlockFx.strip(p0, p1, 0.22, 0.22, col[1], col[1], 0.35f * f, 0.35f * f);
				WarlockFx.strip(p0, p1, 0.06, 0.06, col[0], col[0], 0.7f * f, 0.7f * f);
			}
			// tapering spikes fanning out from the end
			for (int k = 0; k < 5; k++) {
				double angle = k * Math.PI * 2 / 5 + Math.sin(time * 0.10 + k) * 0.5;
				// Along −0.3 puts each spike tip slightly behind b, so the spikes fan back toward
				// the emitter.
				Vec3 tip = off(b, d, base, -0.3, angle, (0.8 + 0.3 * Math.sin(time * 0.17 + k * 2)) * swell);
				WarlockFx.strip(b, tip, 0.18, 0.02, col[2], col[1], 0.5f * fade, 0.2f * fade);
			}
		}

		/** Mind: packets marching down the beam between two dashed rails, with waves at the end. */
		private void signals(Vec3 a, Vec3 b, Vec3 d, Vec3[] base, double length, float[][] col, float fade, float time, float swell, float origin) {
			// packets marching along the beam
			int packets = Math.max(2, (int) (length / 5));
			for (int i = 0; i < packets; i++) {
				double along = ((time * 0.9) + i * length / packets) % length;
				Vec3 c = a.m_82549_(d.m_82490_(along));
				float f = fade * WarlockFx.nearBeam(c);
				// tapered trail behind each packet
				Vec3 back = a.m_82549_(d.m_82490_(Math.max(0, along - 1.6)));
				WarlockFx.strip(back, c, 0, 0.16 * swell, col[1], col[0], 0, 0.6f * f);
				WarlockFx.glow(c, 0.30 * swell, col[0], 0.65f * f);
				WarlockFx.ring(c, d, 0.45 * swell, 0.04, col[1], 0.55f * f);
			}
			// scaffold rails
			for (int side = 0; side < 2; side++) {
				double angle = side * Math.PI + time * 0.02;
				// Dashes are 0.35 long every 0.8 and scroll 0.6 per tick. The loop stops before a
				// dash would pass the end.
				for (double s = (time * 0.6) % 0.8; s + 0.35 < length; s += 0.8) {
					Vec3 p0 = off(a, d, base, s, angle, 0.42 * swell);
					Vec3 p1 = off(a, d, base, s + 0.35, angle, 0.42 * swell);
					float f = fade * WarlockFx.nearBeam(p0);
					WarlockFx.strip(p0, p1, 0.03, 0.03, col[0], col[0], 0.5f * f, 0.5f * f);
				}
			}
			// a ring at the emitter, scaled by origin; expanding waves at the end
			WarlockFx.ring(a, d, 0.35 * origin * swell, 0.04 * origin, col[0], 0.6f * fade);
			for (int k = 0; k < 3; k++) {
				// Each wave grows from 0.3 to 2.1 over 20 ticks. Three waves are staggered by a
				// third of a cycle and fade as they grow.
				float wave = (float) ((time * 0.05 + k / 3.0) % 1.0);
				WarlockFx.ring(b, d, 0.3 + wave * 1.8, 0.06, col[1], 0.55f * fade * (1 - wave));
			}
		}

		/** Solar: flares arcing off the column, stars riding along it, and rings and a star at the end. */
		private void corona(Vec3 a, Vec3 b, Vec3 d, Vec3[] base, double length, float[][] col, float fade, float time, float swell) {
			// Each flare makes seven draws in a fixed order. Reordering them, or changing the
			// flare count, gives every flare a different shape.
			Random r = new Random(owner * 29L + 11);
			// flares lifting off the column in arcs, cycling rise → peak → descend → gone
			int flares = Math.max(3, Math.min(8, (int) (length / 2.2)));
			for (int i = 0; i < flares; i++) {
				// Each flare has its own cycle of 34 to 56 ticks, started at a random offset so
				// the flares do not rise together.
				double life = 34.0 + r.nextDouble() * 22.0;
				double offset = r.nextDouble() * life;
				// This local hides the inherited age field for the rest of the loop body.
				double age = ((time + offset) % life) / life;   // 0..1 through this flare's cycle
				// Flare i starts inside its own slot along the beam, between 0.2 and 0.7 of the
				// way through the slot.
				double from = (i + 0.2 + r.nextDouble() * 0.5) * length / flares;
				double span = (0.7 + r.nextDouble() * 0.9) * swell;
				double angle = r.nextDouble() * Math.PI * 2;
				double lean = (r.nextDouble() - 0.5) * 1.2;
				// sin(age·π) is zero at the start and end of the cycle, so a flare grows from and
				// returns to the column.
				float rise = (float) Math.sin(age * Math.PI);
				double height = (0.25 + 0.6 * r.nextDouble()) * rise * swell;
				Vec3 last = null;
				float lastF = 0;
				for (int k = 0; k <= 10; k++) {
					double s = k / 10.0;
					// A flare running past the end is pinned at length and bunches there instead
					// of overshooting.
					double along = Math.min(length, from + span * s);
					double out = 0.18 * swell + height * Math.sin(s * Math.PI);
					Vec3 pt = off(a, d, base, along, angle + lean * Math.sin(s * Math.PI), out);
					float f = fade * WarlockFx.nearBeam(pt) * rise;
					if (last != null && (f > 0.01f || lastF > 0.01f)) {
						WarlockFx.strip(last, pt, 0.11, 0.11, col[2], col[2], 0.35f * lastF, 0.35f * f);
						WarlockFx.strip(last, pt, 0.04, 0.04, col[0], col[0], 0.7f * lastF, 0.7f * f);
					}
					last = pt;
					lastF = f;
				}
			}
			// stars riding along the shaft
			double spacing = 2.1;
			// Stars start at least 0.6 from the emitter and stop 0.4 short of the end, repeating
			// every 2.1.
			for (double along = (time * 0.45) % spacing + 0.6; along < length - 0.4; along += spacing) {
				Vec3 c = a.m_82549_(d.m_82490_(along));
				float f = fade * WarlockFx.nearBeam(c) * (float) Math.min(1, along / 1.2);
				WarlockFx.star(c, 0.10 * swell, 0.75 * swell, 8, (long) (along * 7) + owner, time * 0.05f, col[1], 0.35f * f);
				WarlockFx.ring(c, d, 0.42 * swell, 0.035, col[0], 0.3f * f);
			}
			// rings and a turning star at the end
			float spin = time * 0.06f;
			WarlockFx.ring(b, d, 0.9 * swell, 0.08, col[1], 0.5f * fade);
			WarlockFx.ring(b, d, 0.55 * swell, 0.04, col[0], 0.55f * fade);
			WarlockFx.star(b, 0.5 * swell, 1.9 * swell, 16, owner * 5L, spin, col[2], 0.35f * fade);
		}

		/** The unmarked channel: two helical strands. */
		private static void strands(Vec3 a, Vec3 d, Vec3[] base, double length, float[][] col, float fade, float time, float swell) {
			for (int strand = 0; strand < 2; strand++) {
				Vec3 last = null;
				float lastFade = 0;
				// At least 8 steps and about 3 per block. The two strands are offset by π, so they
				// wind opposite each other.
				int steps = Math.max(8, (int) (length * 3));
				for (int s = 0; s <= steps; s++) {
					double along = length * s / steps;
					double angle = along * 1.8 - time * 0.8 + (strand * Math.PI);
					double r = (0.4 + 0.1 * Math.sin(along * 0.9 + time)) * swell;
					Vec3 pt = a.m_82549_(d.m_82490_(along)).m_82549_(base[0].m_82490_(Math.cos(angle) * r)).m_82549_(base[1].m_82490_(Math.sin(angle) * r));
					float f = fade * WarlockFx.nearBeam(pt);
					if (last != null && (f > 0.01f || lastFade > 0.01f)) WarlockFx.strip(last, pt, 0.05, 0.05, col[1], col[1], 0.55f * lastFade, 0.55f * f);
					last = pt;
					lastFade = f;
				}
			}
		}

		/** Unstable: erratic arcs between two points along the channel, and sparks spitting off it. */
		private void arcs(Vec3 a, Vec3 d, Vec3[] base, double length, float[][] col, float fade, Random rand) {
			for (int arc = 0; arc < 4; arc++) {
				// Arcs start in the first half of the beam and span 30% to 100% of its length,
				// clamped at the end.
				double start = rand.nextDouble() * length * 0.5;
				double end = Math.min(length, start + length * (0.3 + rand.nextDouble() * 0.7));
				int steps = Math.max(4, (int) ((end - start) * 2.5));
				double reach = 0.35 + rand.nextDouble() * 0.45;
				Vec3 last = null;
				for (int s = 0; s <= steps; s++) {
					double along = start + (end - start) * s / steps;
					// The two ends of each arc are pinned 0.1 off the axis. Only the points
					// between them reach out.
					double r = s == 0 || s == steps ? 0.1 : reach * (0.4 + rand.nextDouble() * 0.6);
					double angle = rand.nextDouble() * Math.PI * 2;
					Vec3 pt = a.m_82549_(d.m_82490_(along)).m_82549_(base[0].m_82490_(Math.cos(angle) * r)).m_82549_(base[1].m_82490_(Math.sin(angle) * r));
					if (last != null) {
						float f = fade * WarlockFx.nearBeam(pt);
						WarlockFx.strip(last, pt, 0.11, 0.11, col[1], col[1], 0.35f * f, 0.35f * f);
						WarlockFx.strip(last, pt, 0.028, 0.028, WarlockFx.WHITE, WarlockFx.WHITE, 0.9f * f, 0.9f * f);
					}
					last = pt;
				}
			}
			// sparks spitting off the line in short jagged darts
			for (int spit = 0; spit < 5; spit++) {
				Vec3 at = a.m_82549_(d.m_82490_(rand.nextDouble() * length));
				double angle = rand.nextDouble() * Math.PI * 2;
				Vec3 out = base[0].m_82490_(Math.cos(angle)).m_82549_(base[1].m_82490_(Math.sin(angle))).m_82549_(d.m_82490_((rand.nextDouble() - 0.5) * 0.8)).m_82541_();
				double reach = 0.5 + rand.nextDouble() * 1.4;
				Vec3 last = at;
				for (int s = 1; s <= 3; s++) {
					Vec3 pt = at.m_82549_(out.m_82490_(reach * s / 3)).m_82549_(base[0].m_82490_((rand.nextDouble() - 0.5) * 0.35)).m_82549_(base[1].m_82490_((rand.nextDouble() - 0.5) * 0.35));
					// Each successive segment of a spark is fainter: 3/4, then 1/2, then 1/4.
					float f = fade * WarlockFx.nearBeam(pt) * (1 - s / 4f);
					WarlockFx.strip(last, pt, 0.07, 0.02, col[1], col[1], 0.5f * f, 0.2f * f);
					WarlockFx.strip(last, pt, 0.02, 0.01, WarlockFx.WHITE, WarlockFx.WHITE, 0.9f * f, 0.5f * f);
					last = pt;
				}
				WarlockFx.glow(last, 0.12, col[0], 0.6f * fade);
			}
		}
	}

	/**
	 * A hit: a flash, two turning stars, and rings pushed out along {@code dir}; higher kinds are larger
	 * and add rings.
	 */
	public static class Impact extends FxRenderer.Fx {
		final Vec3 at;
		final Vec3 dir;
		final int kind;
		final float[][] col;
		final long seed;

		public Impact(Vec3 at, Vec3 dir, int kind, float[][] col, long seed) {
			// Kind 0 lives 8 ticks and every other kind lives 14.
			super(kind == 0 ? 8 : 14);
			this.at = at;
			// A near-zero direction is replaced by UP before normalising, so the rings always have
			// a usable axis.
			this.dir = dir.m_82556_() < 1e-6 ? UP : dir.m_82541_();
			this.kind = kind;
			this.col = col;
			this.seed = seed;
		}

		@Override
		void render(Vec3 cam, float pt) {
			float p = progress(pt);
			float fade = 1 - p;
			// Any kind above 1 is drawn at size 1.0. Only kind 2 adds the flat ring below.
			double size = kind == 0 ? 0.4 : kind == 1 ? 0.75 : 1.0;
			Vec3 c = at.m_82546_(cam);
			// flash
			float flash = Math.max(0, 1 - p * 3);
			WarlockFx.glow(c, size * (1 + flash * 1.2), col[0], 0.85f * flash);
			WarlockFx.glow(c, size * 2.2, col[1], 0.35f * fade);
			WarlockFx.star(c, size * 0.25, size * (1.2 + p * 1.2), 12, seed, (age + pt) * 0.05f, col[0], 0.8f * fade);

			// a counter-turning star and rings pushed out along the ray
			WarlockFx.star(c, size * 0.25, size * (1.8 + p * 1.6), 9, seed + 7, -(age + pt) * 0.03f, col[1], 0.45f * fade);
			// Ease-out: the rings move fast at first, then slow. At p = 0.5, grow is about 0.82.
			double grow = 1 - Math.pow(1.0 - p, 2.5);
			WarlockFx.ring(c.m_82549_(dir.m_82490_(grow * size * 1.5)), dir, size * (0.4 + grow * 2.6), size * 0.5, col[1], 0.7f * fade);
			if (kind > 0) WarlockFx.ring(c.m_82549_(dir.m_82490_(grow * size * 3.0)), dir, size * (0.3 + grow * 1.8), size * 0.4, col[2], 0.6f * fade);
			if (kind == 2) WarlockFx.ring(c, UP, size * (0.5 + grow * 3.5), size * 0.6, col[2], 0.5f * fade);

		}
	}

	/**
	 * A splash on a struck surface: a flash, ripples across the surface, and streaks thrown off it.
	 */
	public static class Splash extends FxRenderer.Fx {
		final Vec3 at;
		final Vec3 normal;
		final float[][] col;
		final long seed;
		final boolean unstable;
		final boolean body;

		public Splash(Vec3 at, Vec3 normal, float[][] col, boolean unstable, boolean body, long seed) {
			// Unstable splashes live 12 ticks instead of 10.
			super(unstable ? 12 : 10);
			this.at = at;
			this.normal = normal.m_82556_() < 1e-6 ? UP : normal.m_82541_();
			this.col = col;
			this.unstable = unstable;
			this.body = body;
			this.seed = seed;
		}

		@Override
		void render(Vec3 cam, float pt) {
			float p = progress(pt);
			float fade = 1 - p;
			double grow = 1 - Math.pow(1.0 - p, 2.2);
			// Sizes multiply: an unstable splash on a body is 1.35 × 0.8 = 1.08.
			double size = (unstable ? 1.35 : 1.0) * (body ? 0.8 : 1.0);
			// lifted just off the struck surface
			Vec3 c = at.m_82546_(cam).m_82549_(normal.m_82490_(0.04));

			// a short touch-flash
			float flash = Math.max(0, 1 - p * 3.5f);
			WarlockFx.glow(c, size * (0.5 + flash * 0.6), WarlockFx.WHITE, 0.7f * flash);
			// the ripple spreading across the surface
			WarlockFx.ring(c, normal, size * (0.2 + grow * 1.5), size * 0.18, col[1], 0.65f * fade);
			WarlockFx.ring(c, normal, size * (0.1 + grow * 0.9), size * 0.08, col[0], 0.55f * fade * fade);
			// streaks thrown off the surface
			Vec3[] base = WarlockFx.basis(normal);
			Random rand = new Random(seed);
			int tines = unstable ? 9 : 6;
			// The streaks are re-drawn from the same seed each frame, so every streak keeps its
			// direction and reach while it grows.
			for (int i = 0; i < tines; i++) {
				double a = rand.nextDouble() * Math.PI * 2;
				double lift = 0.25 + rand.nextDouble() * 1.1;
				// The normal is weighted 0.25 to 1.35 against a unit radial vector before
				// normalising. A higher lift throws the streak more steeply off the surface.
				Vec3 out = normal.m_82490_(lift).m_82549_(base[0].m_82490_(Math.cos(a))).m_82549_(base[1].m_82490_(Math.sin(a))).m_82541_();
				double reach = size * (0.5 + rand.nextDouble() * 0.9);
				double head = reach * grow;
				// The tail trails the head by 45% of the reach and is clamped at the surface while
				// the head is still close.
				double tail = Math.max(0, head - reach * 0.45);
				WarlockFx.strip(c.m_82549_(out.m_82490_(tail)), c.m_82549_(out.m_82490_(head)), 0.06 * size, 0.015, col[1], col[0], 0, 0.8f * fade);
			}
		}
	}

	/**
	 * A hot spot cooling on a surface: stacked discs that darken and shrink, with a glow while hot.
	 */
	public static class Ember extends FxRenderer.Fx {
		final Vec3 at;
		final Vec3 normal;
		final float[][] col;
		final double size;

		public Ember(Vec3 at, Vec3 normal, float[][] col, int ticks, long seed) {
			super(ticks);
			this.at = at;
			this.normal = normal.m_82556_() < 1e-6 ? UP : normal.m_82541_();
			this.col = col;
			// size varies a little per seed
			this.size = 0.16 + new Random(seed).nextDouble() * 0.12;
		}

		@Override
		void render(Vec3 cam, float pt) {
			float p = progress(pt);
			Vec3 c = at.m_82546_(cam).m_82549_(normal.m_82490_(0.015));
			// hot coal: bright and wide at first, darkening out as it goes
			float hot = Math.max(0, 1 - p * 5);
			float warm = (1 - p) * (1 - p);
			SynthFx.disc(c, normal, size * (1 + 0.4 * hot), col[2], 0.6f * warm);
			SynthFx.disc(c, normal, size * 0.7, col[1], 0.7f * warm * (0.4f + 0.6f * (1 - p)));
			SynthFx.disc(c, normal, size * 0.4, col[0], 0.9f * hot + 0.2f * warm);
			if (hot > 0) WarlockFx.glow(c.m_82549_(normal.m_82490_(0.1)), size * 2.2, col[1], 0.35f * hot);
		}
	}

	/**
	 * A filled disc facing {@code normal}: the given alpha at the centre, fading to nothing at the rim.
	 */
	static void disc(Vec3 c, Vec3 normal, double radius, float[] col, float alpha) {
		// A disc with no radius, or one that would be almost invisible, issues no draw.
		if (radius <= 0 || alpha <= 0.003f) return;
		Vec3[] b = WarlockFx.basis(normal);
		com.veldeno.eternity.client.gl.LegacyTessellator tessellator = com.veldeno.eternity.client.gl.LegacyTessellator.getInstance();
		com.veldeno.eternity.client.gl.LegacyBuffer buffer = tessellator.getBuffer();
		buffer.begin(GL11.GL_TRIANGLE_FAN, com.veldeno.eternity.client.gl.LegacyFormat.POSITION_COLOR);
		buffer.pos(c.f_82479_, c.f_82480_, c.f_82481_).color(col[0], col[1], col[2], Math.min(1, alpha)).endVertex();
		// There are 21 rim vertices. The last one repeats the first, which closes the fan. Every
		// rim vertex has alpha 0, so the disc fades out to the edge.
		for (int i = 0; i <= 20; i++) {
			double a = Math.PI * 2 * i / 20;
			Vec3 o = b[0].m_82490_(Math.cos(a) * radius).m_82549_(b[1].m_82490_(Math.sin(a) * radius));
			buffer.pos(c.f_82479_ + o.f_82479_, c.f_82480_ + o.f_82480_, c.f_82481_ + o.f_82481_).color(col[0], col[1], col[2], 0).endVertex();
		}
		tessellator.draw();
	}

	/**
	 * A phase step between two points: a thinning streak between them, motes along the path, and a
	 * glow at the start.
	 */
	public static class Phase extends FxRenderer.Fx {
		final Vec3 from;
		final Vec3 to;
		final float[][] col;
		final long seed;

		public Phase(Vec3 from, Vec3 to, float[][] col, int ticks, long seed) {
			super(ticks);
			this.from = from;
			this.to = to;
			this.col = col;
			this.seed = seed;
		}

		@Override
		void render(Vec3 cam, float pt) {
			float p = progress(pt);
			float fade = (1 - p) * (1 - p);
			Vec3 a = from.m_82546_(cam);
			Vec3 b = to.m_82546_(cam);
			// layered streak between the points, the outer haze thinning as it fades
			WarlockFx.strip(a, b, 0.55 * (1 - p) + 0.10, ICE, 0.25f * fade);
			WarlockFx.strip(a, b, 0.22, col[1], 0.45f * fade);
			WarlockFx.strip(a, b, 0.06, col[0], 0.9f * fade);
			// motes along the way, drifting up
			Random rand = new Random(seed);
			Vec3 d = b.m_82546_(a);
			for (int i = 0; i < 16; i++) {
				double t = rand.nextDouble();
				Vec3 m = a.m_82549_(d.m_82490_(t)).m_82520_(rand.nextGaussian() * 0.35, rand.nextGaussian() * 0.6, rand.nextGaussian() * 0.35).m_82520_(0, p * 0.4 * rand.nextDouble(), 0);
				WarlockFx.glow(m, 0.08 + 0.06 * rand.nextDouble(), i % 3 == 0 ? col[1] : ICE, 0.7f * fade);
			}
			// a shrinking glow at the start point
			WarlockFx.glow(a, 1.2 * (1 - p) + 0.2, ICE, 0.5f * fade);
		}
	}

	static final float[] ICE = {0.75f, 0.85f, 1f};

	/**
	 * A snap-flash at a point that settles, with two rings growing out of it.
	 */
	public static class Solid extends FxRenderer.Fx {
		final Vec3 at;
		final float[][] col;

		public Solid(Vec3 at, float[][] col, int ticks) {
			super(ticks);
			this.at = at;
			this.col = col;
		}

		@Override
		void render(Vec3 cam, float pt) {
			float p = progress(pt);
			float fade = 1 - p;
			Vec3 c = at.m_82546_(cam);
			// initial snap-flash that collapses into a steady glow
			double snap = Math.max(0.0, 1.0 - p * 3.0);
			WarlockFx.glow(c, 0.4 + snap * 1.6, ICE, 0.7f * fade);
			WarlockFx.glow(c, 0.25, col[0], fade);
			// rings that grow out quickly, then slow
			double grow = 1 - Math.pow(1.0 - p, 3);
			// This ring faces the camera direction, while the second ring lies flat.
			WarlockFx.ring(c, c.m_82541_(), 0.3 + grow * 2.2, 0.25, col[1], 0.7f * fade);
			WarlockFx.ring(c, UP, 0.4 + grow * 1.8, 0.2, ICE, 0.5f * fade);
		}
	}

	/**
	 * A ground marker: rings, six turning spokes, a fill, and a tall beacon column.
	 */
	public static class Mark extends FxRenderer.Fx {
		final Vec3 at;
		final double radius;
		final float[][] col;

		public Mark(Vec3 at, double radius, float[][] col, int ticks) {
			super(ticks);
			this.at = at;
			this.radius = radius;
			this.col = col;
		}

		@Override
		void render(Vec3 cam, float pt) {
			float p = progress(pt);
			float time = age + pt;
			// The pulse speeds up with progress, with its rate going from 0.6 to 2.2.
			float pulse = 0.6f + 0.4f * Mth.m_14031_(time * (0.6f + p * 1.6f));
			Vec3 c = at.m_82546_(cam).m_82520_(0, 0.08, 0);
			// Everything fades in over the first 4 ticks.
			float in = Math.min(1, time / 4f);

			// flat rings lying just above the ground, the middle one closing in
			WarlockFx.ring(c, UP, radius, 0.25, col[2], 0.85f * in);
			// The middle ring closes from radius + 0.5 down to 0.5.
			WarlockFx.ring(c, UP, radius * (1.0 - p) + 0.5, 0.35, col[0], 0.9f * pulse * in);
			WarlockFx.ring(c, UP, radius * 0.5, 0.12, col[1], 0.6f * in);
			// spokes reaching out from the anchor
			for (int i = 0; i < 6; i++) {
				double a = i * Math.PI / 3 - time * 0.03;
				Vec3 o = new Vec3(Math.cos(a), 0, Math.sin(a));
				WarlockFx.strip(c.m_82549_(o.m_82490_(radius * 0.6)), c.m_82549_(o.m_82490_(radius * 1.1)), 0.10, col[1], 0.8f * in);
			}
			// a fill so the area reads as lit rather than a hoop
			WarlockFx.flat(c, radius, col[2], 0.15f * pulse * in);
			// a slow beacon column
			WarlockFx.strip(c, c.m_82520_(0, 30, 0), 0.20 + 0.25 * p, col[1], 0.30f * pulse * in);
		}
	}

	/** Rising concussion rings chasing outward from a struck point, with ground fissures cracking under them. */
	public static class Slam extends FxRenderer.Fx {
		final Vec3 at;
		final double reach;
		final float[][] col;
		final long seed;

		public Slam(Vec3 at, double reach, float[][] col, int ticks, long seed) {
			super(ticks);
			this.at = at;
			this.reach = reach;
			this.col = col;
			this.seed = seed;
		}

		@Override
		void render(Vec3 cam, float pt) {
			float p = progress(pt);
			float fade = 1 - p;
			Vec3 c = at.m_82546_(cam).m_82520_(0, 0.12, 0);

			// three concussion rings chasing each other outward
			for (int i = 0; i < 3; i++) {
				// Each ring starts 0.18 of the way later in q. Ring 0 finishes at p = 0.625 and
				// ring 2 at p = 0.85. col[i] needs all three palette entries.
				float q = Mth.m_14036_(p * 1.6f - i * 0.18f, 0, 1);
				double grow = 1 - Math.pow(1.0 - q, 3);
				WarlockFx.ring(c.m_82520_(0, 0.25 * i, 0), UP, reach * (1.2 + i * 0.5) * grow, 0.6 + i * 0.3, col[i], 0.8f * (1 - q));
			}
			// the impact core: a flare that collapses into a residual glow
			float flash = Math.max(0, 1 - p * 3);
			WarlockFx.glow(c.m_82520_(0, 1, 0), 4.0 * flash + 1.0, col[0], flash);
			WarlockFx.flat(c, reach * 0.6, col[2], 0.5f * fade * fade);
			// fissures seaming the ground radially out
			Random rand = new Random(seed);
			for (int i = 0; i < 10; i++) {
				double a = i * Math.PI * 2 / 10 + rand.nextDouble() * 0.5;
				Vec3 last = c;
				double r = 0;
				// Fissures reach full length by p = 1/6. Until then, the number of steps, and so
				// the draws used by later fissures, changes from frame to frame.
				double reachThis = reach * (0.6 + rand.nextDouble() * 0.5) * Math.min(1.0, p * 6.0);
				// Terminates because r grows by at least 0.7 per step.
				while (r < reachThis) {
					r += 0.7 + rand.nextDouble() * 0.8;
					a += (rand.nextDouble() - 0.5) * 0.6;
					Vec3 next = c.m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r);
					WarlockFx.strip(last, next, 0.10, p < 0.4f ? col[0] : col[1], 0.9f * fade);
					last = next;
				}
			}
		}
	}

	/**
	 * A density warp over a point: rings closing in and sinking, a glow, and a shrinking star.
	 */
	public static class Density extends FxRenderer.Fx {
		final Vec3 at;
		final double radius;
		final float[][] col;

		public Density(Vec3 at, double radius, float[][] col, int ticks) {
			super(ticks);
			this.at = at;
			this.radius = radius;
			this.col = col;
		}

		@Override
		void render(Vec3 cam, float pt) {
			float p = progress(pt);
			float fade = 1 - p;
			Vec3 c = at.m_82546_(cam);
			// staggered rings closing in as they sink
			for (int i = 0; i < 3; i++) {
				// The three rings are staggered by a third. Each closes and sinks 0.6 once over
				// the life, with alpha zero at both ends.
				float q = (p + i / 3f) % 1f;
				double r = radius * (1.0 - q);
				WarlockFx.ring(c.m_82520_(0, -0.6 * q, 0), UP, r, 0.18, col[2], 0.7f * Mth.m_14031_(q * 3.1415927f) * fade);
			}
			WarlockFx.glow(c, 0.7, col[2], 0.5f * fade);
			WarlockFx.star(c, 0.10, radius * 0.5 * (1.0 - p), 6, 99L, p * 2, col[1], 0.4f * fade);
		}
	}

	/**
	 * A band sweeping up ({@code on}) or down the entity's height, with short streaks and motes, and a
	 * flare at the end of the sweep.
	 */
	public static class Project extends FxRenderer.Fx {
		final int entityId;
		final boolean on;
		final Vec3 fallback;
		final long seed;

		public Project(Vec3 at, int entityId, boolean on, int ticks) {
			super(ticks);
			this.fallback = at;
			this.entityId = entityId;
			this.on = on;
			// Two projections with the same entity id and lifetime share a streak pattern.
			this.seed = entityId * 131L + ticks;
		}

		@Override
		void render(Vec3 cam, float pt) {
			net.minecraft.world.entity.Entity e = net.minecraft.client.Minecraft.m_91087_().f_91073_ == null ? null : net.minecraft.client.Minecraft.m_91087_().f_91073_.m_6815_(entityId);
			// follow the live entity; without one, sweep a 2-block column under the fallback point
			Vec3 feet = e != null ? e.m_20318_(pt) : fallback.m_82492_(0, 1, 0);
			double height = e != null ? e.m_20206_() : 2;
			float[][] col = paletteOf(entityId);
			float p = progress(pt);
			// the sweep completes at 80% of the lifetime, then fades out
			float sweep = Mth.m_14036_(p * 1.25f, 0, 1);
			double y = (on ? sweep : 1 - sweep) * height;
			float fade = 1 - Mth.m_14036_((p - 0.8f) * 5f, 0, 1);

			Vec3 c = feet.m_82546_(cam);
			Vec3 band = c.m_82520_(0, y, 0);
			// the band: a hard ring with a soft halo
			WarlockFx.ring(band, UP, 0.55, 0.05, WarlockFx.WHITE, 0.9f * fade);
			WarlockFx.ring(band, UP, 0.62, 0.22, col[1], 0.45f * fade);
			// a faint fill inside the band
			WarlockFx.flat(band, 0.5, col[1], 0.18f * fade);
			// short vertical streaks over the part already swept
			Random rand = new Random(seed + (long) (p * 20));
			for (int k = 0; k < 10; k++) {
				double angle = rand.nextDouble() * Math.PI * 2;
				double r = 0.3 + rand.nextDouble() * 0.25;
				// Sweeping up places streaks below the band; sweeping down places them above it.
				double y0 = on ? rand.nextDouble() * y : y + rand.nextDouble() * (height - y);
				Vec3 top = c.m_82520_(Math.cos(angle) * r, y0 + 0.35, Math.sin(angle) * r);
				WarlockFx.strip(top, top.m_82520_(0, -0.35, 0), 0.02, col[0], 0.6f * fade);
			}
			// motes around the band
			for (int k = 0; k < 8; k++) {
				double angle = rand.nextDouble() * Math.PI * 2;
				double r = 0.4 + rand.nextDouble() * 0.4;
				WarlockFx.glow(band.m_82520_(Math.cos(angle) * r, (rand.nextDouble() - 0.3) * 0.4 + p * 0.3, Math.sin(angle) * r), 0.06, col[0], 0.7f * fade);
			}
			// a closing flare at the top (on) or bottom (off) once the sweep is nearly done
			if (p > 0.78f) {
				// The flare goes from full at p = 0.78 to nothing at p = 1.
				float f = 1 - (p - 0.78f) / 0.22f;
				Vec3 end = c.m_82520_(0, on ? height : 0.1, 0);
				WarlockFx.glow(end, 0.8, col[1], 0.6f * f);
				WarlockFx.star(end, 0.05, 0.9, 8, seed, p, WarlockFx.WHITE, 0.6f * f);
			}
		}
	}

	/**
	 * A bolt moving at constant velocity from {@code from}, with a short tail behind it.
	 */
	public static class Bolt extends FxRenderer.Fx {
		public final int id;
		final Vec3 from, vel;
		final float[][] col;
		public boolean burst;

		public Bolt(Vec3 from, Vec3 vel, int id, float[][] col, int ticks) {
			super(ticks);
			this.from = from;
			this.vel = vel;
			this.id = id;
			this.col = col;
		}

		@Override
		public boolean isDead() {
			// Set from outside. This ends the bolt before its lifetime runs out.
			return burst || super.isDead();
		}

		public Vec3 at(float pt) {
			// Position is linear in age plus partial tick. vel is distance per tick.
			return from.m_82549_(vel.m_82490_(age + pt));
		}

		@Override
		void render(Vec3 cam, float pt) {
			Vec3 c = at(pt).m_82546_(cam);
			float time = age + pt;
			float flicker = 0.85f + 0.15f * Mth.m_14031_(time * 2.3f);
			// The tail grows over the first 2.2 ticks, then stays at 2.2 ticks of travel.
			double tail = Math.min(age + pt, 2.2f);
			Vec3 end = c.m_82546_(vel.m_82490_(tail));
			// a tapering tail, at most 2.2 ticks of travel long
			WarlockFx.strip(c, end, 0.26, 0.04, col[1], col[2], 0.55f, 0f);
			WarlockFx.strip(c, end, 0.08, 0.02, col[0], col[1], 0.85f, 0f);
			WarlockFx.glow(c, 0.70 * flicker, col[1], 0.75f);
			WarlockFx.glow(c, 0.26, col[0], 1.0f);
			WarlockFx.star(c, 0.08, 0.6 * flicker, 6, id * 31L, time * 0.2f, col[0], 0.6f);
		}
	}

	/**
	 * A burst at a point: a flash, a halo, two rings growing to {@code radius} and a star.
	 */
	public static class Burst extends FxRenderer.Fx {
		final Vec3 at;
		final double radius;
		final float[][] col;
		final long seed;

		public Burst(Vec3 at, double radius, float[][] col, int ticks, long seed) {
			super(ticks);
			this.at = at;
			this.radius = radius;
			this.col = col;
			this.seed = seed;
		}

		@Override
		void render(Vec3 cam, float pt) {
			float p = progress(pt);
			float fade = 1 - p;
			Vec3 c = at.m_82546_(cam);
			float flash = Math.max(0, 1 - p * 2.5f);
			WarlockFx.glow(c, radius * (0.5 + flash), col[0], flash);
			WarlockFx.glow(c, radius * 1.5, col[1], 0.5f * fade);
			double grow = 1 - Math.pow(1.0 - p, 3);
			WarlockFx.ring(c, UP, radius * grow, 0.3, col[1], 0.7f * fade);
			WarlockFx.ring(c, c.m_82541_(), radius * 1.1 * grow, 0.35, col[0], 0.5f * fade);
			WarlockFx.star(c, radius * 0.1, radius * (0.8 + p), 10, seed, 0f, col[2], 0.7f * fade);
		}
	}

	public static class Boom extends FxRenderer.Fx {
		final Vec3 at, dir;
		final float[][] col;
		final long seed;

		public Boom(Vec3 at, Vec3 dir, float[][] col, int ticks, long seed) {
			super(ticks);
			this.at = at;
			this.dir = dir.m_82556_() < 1e-6 ? UP : dir.m_82541_();
			this.col = col;
			this.seed = seed;
		}

		@Override
		void render(Vec3 cam, float pt) {
			float p = progress(pt);
			float fade = 1 - p;
			Vec3 c = at.m_82546_(cam);
			double grow = 1 - Math.pow(1.0 - p, 3);

			// shock rings stepping back along the detonation axis
			WarlockFx.ring(c, dir, 0.5 + grow * 4.5, 0.3 + grow * 0.5, col[0], 0.8f * fade * fade);
			WarlockFx.ring(c.m_82546_(dir.m_82490_(1.2 * grow)), dir, 0.4 + grow * 3.2, 0.5, col[1], 0.55f * fade);
			WarlockFx.ring(c.m_82546_(dir.m_82490_(2.4 * grow)), dir, 0.3 + grow * 2.0, 0.4, col[2], 0.4f * fade);
			// core flare over the first third of the effect
			if (p < 0.35f) WarlockFx.glow(c, 2.0 * (1 - p / 0.35f) + 0.3, col[0], 0.8f * (1 - p / 0.35f));
			// debris streaks along the axis
			Random rand = new Random(seed);
			Vec3[] base = WarlockFx.basis(dir);
			for (int i = 0; i < 12; i++) {
				double a = rand.nextDouble() * Math.PI * 2;
				double r = 0.4 + rand.nextDouble() * 1.2;
				Vec3 off = base[0].m_82490_(Math.cos(a) * r).m_82549_(base[1].m_82490_(Math.sin(a) * r));
				double len = (1.5 + rand.nextDouble() * 4.0) * grow;
				Vec3 s = c.m_82549_(off.m_82490_(1 + grow * 1.5));
				WarlockFx.strip(s, s.m_82546_(dir.m_82490_(len)).m_82549_(off.m_82490_(grow)), 0.06, col[1], 0.6f * fade);
			}

		}
	}

	public static class Aura extends FxRenderer.Fx {
		final EntitySynthezoid s;

		public Aura(EntitySynthezoid s) {
			// Lives one tick. Everything drawn is read from s at render time, not stored here.
			super(1);
			this.s = s;
		}

		@Override
		void render(Vec3 cam, float pt) {
			float[][] col = palette(s.palette());
			// Power is interpolated between the previous and current tick by pt.
			float power = Mth.m_14179_(pt, s.prevPower, s.power);
			float time = s.f_19797_ + pt;
			Vec3 base = s.m_20318_(pt).m_82546_(cam);

			// sustained glow at the emitter
			if (s.stone() != null && !s.isProjecting() && !s.m_20145_()) {
				Vec3 brow = anchor(s, 0, pt).m_82546_(cam);
				float flicker = 0.85f + 0.15f * Mth.m_14031_(time * 0.7f);
				WarlockFx.glow(brow, 0.08 + 0.08 * power, col[0], 0.8f * flicker);
				WarlockFx.glow(brow, 0.25 + 0.35 * power, col[1], (0.25f + 0.3f * power) * flicker);
				// The star appears only above power 0.9. At power 1.0 it has outer size 0.355 and
				// alpha 0.15.
				if (power > 0.9f) WarlockFx.star(brow, 0.03, 0.25 + 0.35 * (power - 0.9f) * 3, 6, s.m_19879_(), time * 0.04f, col[0], 0.5f * (power - 0.9f) * 3);
			}
			// phasing veil: cold rings drifting upward
			if (s.isPhasing()) {
				for (int i = 0; i < 4; i++) {
					// Rings rise from the feet to 2 blocks every 25 ticks. Their alpha is zero at
					// both the bottom and the top.
					double y = ((time * 0.04 + i * 0.25) % 1.0) * 2.0;
					WarlockFx.ring(base.m_82520_(0, y, 0), UP, 0.45 + 0.08 * Math.sin(time * 0.3 + i), 0.08, ICE, 0.35f * (float) Math.sin(y / 2 * Math.PI));
				}
				WarlockFx.glow(base.m_82520_(0, 1, 0), 1.3, ICE, 0.12f);
			}
			// dense: ground compression footprint
			if (s.isDense()) {
				WarlockFx.ring(base.m_82520_(0, 0.05, 0), UP, 0.8 + 0.15 * Math.sin(time * 0.5), 0.25, col[2], 0.55f);
				WarlockFx.glow(base.m_82520_(0, 0.9, 0), 1.0, col[2], 0.25f);
			}
			// streaking or over-powered: light haze
			if (s.isStreaking() || power > 1.05f) WarlockFx.glow(base.m_82520_(0, 1.1, 0), 0.9 + 0.6 * power, col[1], 0.12f * power);
		}
	}

	/**
	 * A held body worked on by the owner's stone. Ends once the owner is no longer in its signature or
	 * technique state.
	 */
	public static class Grip extends FxRenderer.Fx {
		final int owner;
		final int held;
		final int stone;
		final long seed;

		public Grip(int owner, int held, int stone, int ticks, long seed) {
			super(ticks);
			this.owner = owner;
			this.held = held;
			this.stone = stone;
			this.seed = seed;
		}

		@Override
		public boolean isDead() {
			if (super.isDead()) return true;
			Entity e = Minecraft.m_91087_().f_91073_ == null ? null : Minecraft.m_91087_().f_91073_.m_6815_(owner);
			// after a short grace period, the owner must still be holding
			return age > 3 && (!(e instanceof EntitySynthezoid s) || s.getState() != EntitySynthezoid.State.SIGNATURE
					&& s.getState() != EntitySynthezoid.State.TECHNIQUE);
		}

		@Override
		void render(Vec3 cam, float pt) {
			Minecraft mc = Minecraft.m_91087_();
			if (mc.f_91073_ == null) return;
			Entity me = mc.f_91073_.m_6815_(owner);
			Entity them = mc.f_91073_.m_6815_(held);
			if (me instanceof EntitySynthezoid s && them != null) {
				float[][] col = palette(s.palette());
				float p = progress(pt);
				float time = age + pt;
				// Fades in over 5 ticks and out over the last 15% of the life.
				float in = Math.min(1, time / 5f) * (1 - Math.max(0, p - 0.85f) / 0.15f);
				Vec3 brow = anchor(s, 0, pt).m_82546_(cam);
				Vec3 feet = them.m_20318_(pt).m_82546_(cam);
				double h = them.m_20206_();
				// Width is at least 0.6, so thin bodies still get a visible spread.
				double w = Math.max(0.6, them.m_20205_());
				Vec3 body = feet.m_82520_(0, h * 0.55, 0);
				boolean self = me == them;
				// stone is bounded by 0 and 5 before indexing values(). Stones with no case below
				// draw nothing.
				switch (EnumInfinityStone.values()[Mth.m_14045_(stone, 0, 5)]) {
					case SOUL:
						soul(brow, body, w, h, col, time, in);
						break;
					case REALITY:
						reality(brow, feet, body, w, h, col, time, in);
						break;
					case TIME:
						time(body, w, h, col, time, p, in);
						break;
					case MIND:
						mind(brow, feet.m_82520_(0, h, 0), body, w, col, time, in);
						break;
					case SPACE:
						space(feet, body, w, h, col, time, p, in);
						break;
					case POWER:
						// When the held body is the owner itself, the bolts come from the brow
						// instead of the body.
						power(self ? brow : body, col, time, p, in);
						break;
					default:
						break;
				}
			}
		}

		/** Soul: wisps drawn from the body up to the brow, flames licking off the body. */
		private void soul(Vec3 brow, Vec3 body, double w, double h, float[][] col, float time, float in) {
			Vec3 axis = brow.m_82546_(body);
			double length = axis.m_82553_();
			if (length < 0.001) return;
			Vec3 d = axis.m_82541_();
			Vec3[] base = WarlockFx.basis(d);
			Random r = new Random(seed);
			for (int i = 0; i < 7; i++) {
				double speed = 0.05 + r.nextDouble() * 0.04;
				double phase = r.nextDouble() * Math.PI * 2;
				// Each wisp loops from body to brow. Trail points sit 0.04 behind the head and are
				// clamped at the body.
				double q = (r.nextDouble() + time * speed) % 1.0;
				Vec3 last = null;
				for (int k = 0; k < 5; k++) {
					double at = Math.max(0, q - k * 0.04);
					double sway = Math.sin(at * Math.PI) * (0.5 + 0.3 * Math.sin(time * 0.1 + i));
					double angle = phase + at * 4 + time * 0.05;
					Vec3 pt = body.m_82549_(d.m_82490_(length * at)).m_82549_(base[0].m_82490_(Math.cos(angle) * sway)).m_82549_(base[1].m_82490_(Math.sin(angle) * sway));
					float f = in * WarlockFx.nearBeam(pt) * (1 - k / 5f) * (float) Math.sin(Math.max(0.05, at) * Math.PI * 0.95 + 0.1);
					if (k == 0) {
						WarlockFx.glow(pt, 0.18, col[0], 0.75f * f);
						WarlockFx.glow(pt, 0.45, col[1], 0.3f * f);
					}
					else WarlockFx.strip(last, pt, 0.12 * (1 - k / 6.0), 0.12 * (1 - (k + 1) / 6.0), col[1], col[2], 0.55f * f, 0.4f * f);
					last = pt;
				}
			}
			// flames licking up off the body, reshuffled every two ticks
			Random lick = new Random(seed + (long) Math.floor(time / 2f) * 31L);
			for (int k = 0; k < 9; k++) {
				double a = lick.nextDouble() * Math.PI * 2;
				Vec3 root = body.m_82520_(Math.cos(a) * w * 0.55, (lick.nextDouble() - 0.5) * h * 0.9, Math.sin(a) * w * 0.55);
				Vec3 tip = root.m_82520_(0, 0.35 + lick.nextDouble() * 0.5, 0);
				WarlockFx.strip(root, tip, 0.16, 0, col[1], col[2], 0.5f * in, 0);
			}
			WarlockFx.glow(body, w * 1.4, col[2], 0.25f * in);
		}

		/** Reality: ribbons spiralling up a tightening column, tethers from the ground, a link to the brow. */
		private void reality(Vec3 brow, Vec3 feet, Vec3 body, double w, double h, float[][] col, float time, float in) {
			// The column tightens to 65% of its width over the first 30 ticks, then holds.
			double squeeze = 1 - 0.35 * Math.min(1, time / 30.0);
			for (int ribbon = 0; ribbon < 3; ribbon++) {
				Vec3 last = null;
				double lastW = 0;
				int steps = 22;
				for (int k = 0; k <= steps; k++) {
					double q = (double) k / steps;
					// Each ribbon makes two full turns (4π) while rising to 1.1 times the body's
					// height.
					double angle = ribbon * Math.PI * 2 / 3 + q * Math.PI * 4 + time * (0.12 + ribbon * 0.03);
					double r = w * (0.75 + 0.2 * Math.sin(q * 9 + time * 0.2 + ribbon)) * squeeze;
					Vec3 pt = feet.m_82520_(Math.cos(angle) * r, q * h * 1.1, Math.sin(angle) * r);
					double wide = 0.05 + 0.08 * (0.5 + 0.5 * Math.sin(q * 11 - time * 0.3 + ribbon * 2));
					if (last != null) {
						WarlockFx.strip(last, pt, lastW * 1.8, wide * 1.8, col[2], col[2], 0.6f * in, 0.6f * in);
						WarlockFx.strip(last, pt, lastW * 0.4, wide * 0.4, col[1], col[1], 0.6f * in, 0.6f * in);
					}
					last = pt;
					lastW = wide;
				}
			}
			// arched tethers from a ring on the ground into the body
			for (int k = 0; k < 5; k++) {
				double a = k * Math.PI * 2 / 5 + Math.sin(time * 0.07 + k) * 0.4;
				Vec3 root = feet.m_82520_(Math.cos(a) * 2.2, 0.05, Math.sin(a) * 2.2);
				Vec3 mid = root.m_82549_(body.m_82546_(root).m_82490_(0.5)).m_82520_(0, 0.6 + 0.2 * Math.sin(time * 0.2 + k), 0);
				WarlockFx.strip(root, mid, 0.22, 0.14, col[2], col[2], 0.55f * in, 0.5f * in);
				WarlockFx.strip(mid, body, 0.14, 0.04, col[2], col[1], 0.5f * in, 0.4f * in);
			}
			WarlockFx.ring(feet.m_82520_(0, 0.06, 0), UP, 2.2, 0.3, col[2], 0.45f * in);
			WarlockFx.strip(brow, body, 0.05, 0.08, col[1], col[2], 0.35f * in * WarlockFx.nearBeam(brow), 0.5f * in);
		}

		/** Time: turning gyroscope rings around the body over a dial on the ground with a moving hand. */
		private void time(Vec3 body, double w, double h, float[][] col, float time, float p, float in) {
			// The ease-out reaches 6 rad at 40 ticks and then holds, so the rings and hand stop
			// turning.
			double turn = (1 - Math.pow(1 - Math.min(1, time / 40.0), 2)) * 6;
			double radius = Math.max(w, h * 0.6) + 0.3;
			for (int i = 0; i < 3; i++) {
				// The middle ring turns the other way.
				double tilt = i * Math.PI / 3 + turn * (i == 1 ? -1.0 : 1.0) * (0.6 + i * 0.25);
				Vec3 normal = new Vec3(Math.sin(tilt), Math.cos(tilt) * Math.cos(i * 1.1), Math.cos(tilt) * Math.sin(i * 1.1)).m_82541_();
				WarlockFx.ring(body, normal, radius * (1 + i * 0.12), 0.07, col[1], 0.6f * in);
				WarlockFx.ring(body, normal, radius * (1 + i * 0.12), 0.22, col[2], 0.2f * in);
			}
			Vec3 floor = body.m_82520_(0, -h * 0.55 + 0.06, 0);
			WarlockFx.ring(floor, UP, radius + 0.4, 0.12, col[1], 0.5f * in);
			// dial ticks, every third one heavier
			for (int k = 0; k < 12; k++) {
				double a = k * Math.PI / 6;
				Vec3 o = new Vec3(Math.cos(a), 0, Math.sin(a));
				WarlockFx.strip(floor.m_82549_(o.m_82490_(radius + 0.15)), floor.m_82549_(o.m_82490_(radius + 0.55)), k % 3 == 0 ? 0.12 : 0.05, col[0], 0.6f * in);
			}
			double hand = -turn * 1.3;
			WarlockFx.strip(floor, floor.m_82520_(Math.cos(hand) * radius, 0, Math.sin(hand) * radius), 0.08, col[0], 0.7f * in);
			WarlockFx.glow(body, radius * 1.3, col[2], 0.15f * in);
		}

		/** Mind: rings and a star over the head, pulses from the brow to the head, waves around the body. */
		private void mind(Vec3 brow, Vec3 head, Vec3 body, double w, float[][] col, float time, float in) {
			Vec3 axis = head.m_82546_(brow);
			double length = axis.m_82553_();
			for (int i = 0; i < 3; i++) {
				double y = 0.15 + i * 0.12;
				WarlockFx.ring(head.m_82520_(0, -0.25 + y, 0), UP, w * 0.55 + 0.15 * Math.sin(time * 0.25 + i * 2), 0.04, col[0], 0.7f * in);
			}
			WarlockFx.star(head.m_82520_(0, 0.1, 0), 0.05, 0.6, 6, seed, time * 0.08f, col[1], 0.5f * in);
			WarlockFx.glow(head, 0.6, col[1], 0.35f * in);
			// With the brow and head coinciding, only the rings, star and glow are drawn.
			if (length > 0.001) {
				Vec3 d = axis.m_82541_();
				WarlockFx.strip(brow, head, 0.03, 0.03, col[0], col[1], 0.3f * in * WarlockFx.nearBeam(brow), 0.4f * in);
				for (int k = 0; k < 3; k++) {
					double q = (time * 0.06 + k / 3.0) % 1.0;
					Vec3 pt = brow.m_82549_(d.m_82490_(length * q));
					WarlockFx.glow(pt, 0.2, col[0], 0.7f * in * WarlockFx.nearBeam(pt));
					WarlockFx.ring(pt, d, 0.25, 0.03, col[1], 0.5f * in * WarlockFx.nearBeam(pt));
				}
			}
			for (int k = 0; k < 3; k++) {
				float wave = (float) ((time * 0.05 + k / 3.0) % 1.0);
				WarlockFx.ring(body, UP, w * 0.5 + wave * 1.6, 0.05, col[1], 0.45f * in * (1 - wave));
			}
		}

		/** Space: an opening pool under the feet with spinning dashes and stars, rings sinking into it. */
		private void space(Vec3 feet, Vec3 body, double w, double h, float[][] col, float time, float p, float in) {
			// The pool opens over the first 10 ticks to 1.2 plus half the width.
			double open = Math.min(1, time / 10.0) * (1.2 + w * 0.5);
			Vec3 c = feet.m_82520_(0, 0.07, 0);
			WarlockFx.flat(c, open, col[2], 0.55f * in);
			WarlockFx.ring(c, UP, open, 0.18, col[1], 0.8f * in);
			WarlockFx.ring(c, UP, open * 0.6, 0.06, col[0], 0.5f * in);
			for (int k = 0; k < 6; k++) {
				double a = time * 0.15 + k * Math.PI / 3;
				Vec3 p0 = c.m_82520_(Math.cos(a) * open * 1.1, 0, Math.sin(a) * open * 1.1);
				Vec3 p1 = c.m_82520_(Math.cos(a + 0.6) * open * 1.1, 0, Math.sin(a + 0.6) * open * 1.1);
				WarlockFx.strip(p0, p1, 0.1, col[1], 0.6f * in);
			}
			// twinkling stars spread evenly over the pool
			Random stars = new Random(seed);
			for (int k = 0; k < 14; k++) {
				double a = stars.nextDouble() * Math.PI * 2;
				// The square root of a uniform value gives an even density over the disc's area
				// rather than bunching at the centre.
				double r = Math.sqrt(stars.nextDouble()) * open * 0.9;
				float twinkle = 0.5f + 0.5f * Mth.m_14031_(time * 0.4f + k * 1.7f);
				WarlockFx.glow(c.m_82520_(Math.cos(a) * r, 0.02, Math.sin(a) * r), 0.06, col[0], 0.8f * in * twinkle);
			}
			for (int k = 0; k < 3; k++) {
				float q = (float) ((time * 0.08 + k / 3.0) % 1.0);
				// Rings close in while sinking by half the height, fading in as they go.
				WarlockFx.ring(body.m_82520_(0, -h * 0.5 * q, 0), UP, (w + 1.2) * (1.0 - q), 0.05, col[1], 0.5f * in * q);
			}
		}

		/** Power: jagged bolts crackling out from a point, growing with progress. */
		private void power(Vec3 c, float[][] col, float time, float p, float in) {
			// Reshuffled every tick, so the bolts flicker once per tick.
			Random r = new Random(seed + (long) Math.floor(time) * 7919L);
			double reach = 1.2 + p * 1.6;
			for (int k = 0; k < 6; k++) {
				Vec3 last = c;
				Vec3 dir = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian()).m_82541_();
				for (int s = 1; s <= 4; s++) {
					Vec3 next = c.m_82549_(dir.m_82490_(reach * s / 4.0)).m_82520_(r.nextGaussian() * 0.18, r.nextGaussian() * 0.18, r.nextGaussian() * 0.18);
					WarlockFx.strip(last, next, 0.06, col[0], 0.85f * in);
					WarlockFx.strip(last, next, 0.22, col[1], 0.3f * in);
					last = next;
				}
			}
			WarlockFx.glow(c, 0.6 + p * 1.4, col[0], 0.6f * in);
			WarlockFx.glow(c, 1.5 + p * 2.5, col[1], 0.3f * in);
			WarlockFx.ring(c, UP, 0.8 + p * 1.5, 0.06, col[1], 0.5f * in);
		}
	}

	/**
	 * A spherical blast: a shell of rings growing to {@code reach}, a flash, and bolts crackling out.
	 */
	public static class Nova extends FxRenderer.Fx {
		final Vec3 at;
		final double reach;
		final float[][] col;
		final long seed;

		public Nova(Vec3 at, double reach, float[][] col, int ticks, long seed) {
			super(ticks);
			this.at = at;
			this.reach = reach;
			this.col = col;
			this.seed = seed;
		}

		@Override
		void render(Vec3 cam, float pt) {
			float p = progress(pt);
			Vec3 c = at.m_82546_(cam);
			// The shell reaches full reach at p ≈ 0.45, since 1 / 2.2 ≈ 0.45, and holds while
			// fading.
			double grow = 1 - Math.pow(1.0 - Math.min(1.0, p * 2.2), 3);
			double r = reach * grow;
			float fade = 1 - p;
			// latitude rings
			for (int i = -3; i <= 3; i++) {
				// There are seven latitudes, from −3π/8 to 3π/8, so no ring is drawn at the poles.
				double lat = i * Math.PI / 8;
				WarlockFx.ring(c.m_82520_(0, Math.sin(lat) * r, 0), UP, Math.cos(lat) * r, 0.25, col[1], 0.4f * fade * fade);
			}
			// turning meridian rings
			for (int i = 0; i < 4; i++) {
				double a = i * Math.PI / 4 + p * 0.6;
				WarlockFx.ring(c, new Vec3(Math.cos(a), 0, Math.sin(a)), r, 0.2, col[2], 0.35f * fade * fade);
			}
			WarlockFx.ring(c, UP, r * 1.15, 0.6, col[0], 0.6f * fade);
			// The flash is gone after the first quarter of the life.
			float flash = Math.max(0, 1 - p * 4f);
			WarlockFx.glow(c, 2.0 + r * 0.8 * flash, col[0], flash);
			WarlockFx.glow(c, r * 0.9, col[1], 0.3f * fade);
			// bolts reshuffled every two ticks
			Random rand = new Random(seed + (long) Math.floor((age + pt) / 2f) * 131L);
			for (int k = 0; k < 10; k++) {
				Vec3 dir = new Vec3(rand.nextGaussian(), rand.nextGaussian() * 0.5, rand.nextGaussian()).m_82541_();
				Vec3 last = c;
				for (int s = 1; s <= 6; s++) {
					Vec3 next = c.m_82549_(dir.m_82490_(r * s / 6.0)).m_82520_(rand.nextGaussian() * 0.3, rand.nextGaussian() * 0.3, rand.nextGaussian() * 0.3);
					WarlockFx.strip(last, next, 0.08, col[0], 0.9f * fade);
					WarlockFx.strip(last, next, 0.3, col[1], 0.3f * fade);
					last = next;
				}
			}
		}
	}

	/**
	 * A portal facing {@code normal}: opens quickly, holds, then closes over the last 40% of its life.
	 */
	public static class Portal extends FxRenderer.Fx {
		final Vec3 at;
		final Vec3 normal;
		final float[][] col;
		final long seed;

		public Portal(Vec3 at, Vec3 normal, float[][] col, int ticks, long seed) {
			super(ticks);
			this.at = at;
			this.normal = normal.m_82556_() < 1e-6 ? UP : normal.m_82541_();
			this.col = col;
			this.seed = seed;
		}

		@Override
		void render(Vec3 cam, float pt) {
			float p = progress(pt);
			float time = age + pt;
			// The radius opens over 2.5 ticks to 0.75 and shrinks linearly to zero over the last
			// 40%. At p = 0.8 it is 0.375.
			double r = 0.75 * Math.min(1, time / 2.5) * (1 - Math.max(0, p - 0.6) / 0.4);
			// Nothing is drawn once the portal has nearly closed.
			if (r < 0.02) return;
			Vec3 c = at.m_82546_(cam);
			Vec3[] base = WarlockFx.basis(normal);
			for (int i = 0; i < 3; i++) {
				WarlockFx.ring(c, normal, r * (0.2 + 0.25 * i), r * 0.22, col[2], 0.4f);
			}
			WarlockFx.ring(c, normal, r, 0.12, col[1], 0.85f);
			WarlockFx.ring(c, normal, r * 0.72, 0.05, col[0], 0.6f);
			// dashes circling the rim
			for (int k = 0; k < 5; k++) {
				double a = time * 0.3 + k * Math.PI * 2 / 5;
				Vec3 p0 = c.m_82549_(base[0].m_82490_(Math.cos(a) * r * 1.15)).m_82549_(base[1].m_82490_(Math.sin(a) * r * 1.15));
				Vec3 p1 = c.m_82549_(base[0].m_82490_(Math.cos(a + 0.7) * r * 1.15)).m_82549_(base[1].m_82490_(Math.sin(a + 0.7) * r * 1.15));
				WarlockFx.strip(p0, p1, 0.07, col[1], 0.7f);
			}
			// twinkling stars inside
			Random stars = new Random(seed);
			for (int k = 0; k < 8; k++) {
				double a = stars.nextDouble() * Math.PI * 2;
				// Uses the same square-root spread as the space pool, keeping the stars within 0.8
				// of the rim.
				double d = Math.sqrt(stars.nextDouble()) * r * 0.8;
				Vec3 s = c.m_82549_(base[0].m_82490_(Math.cos(a) * d)).m_82549_(base[1].m_82490_(Math.sin(a) * d));
				WarlockFx.glow(s, 0.05, col[0], 0.8f * (0.5f + 0.5f * Mth.m_14031_(time * 0.6f + k)));
			}
			WarlockFx.glow(c, r * 1.4, col[1], 0.3f);
		}
	}

}
