package com.veldeno.eternity.story;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * A list of moments: things that happen once at a tick, and motions that happen over a span of ticks.
 */
final class Timeline {

	/** 0..1 through a span. */
	interface Motion {
		void at(float t);
	}

	private static final class Event {

		final int tick;
		final Runnable run;

		Event(int tick, Runnable run) {
			this.tick = tick;
			this.run = run;
		}
	}

	private static final class Span {

		final int from;
		final int to;
		final Motion motion;

		Span(int from, int to, Motion motion) {
			this.from = from;
			this.to = to;
			this.motion = motion;
		}
	}

	private final List<Event> events = new ArrayList<>();
	private final List<Span> spans = new ArrayList<>();
	/**
	 * Starts at -1, so the first tick is tick 0.
	 */
	private int now = -1;
	private int length;
	private boolean stopped;

	Timeline at(int tick, Runnable run) {
		events.add(new Event(tick, run));
		// length is the last tick on which anything happens.
		length = Math.max(length, tick);

		return this;
	}

	Timeline span(int from, int to, Motion motion) {
		spans.add(new Span(from, to, motion));
		length = Math.max(length, to);

		return this;
	}

	/** @return true while there is more to play. */
	boolean tick() {
		if (stopped) {
			return false;
		}

		now++;

		// Walks a copy, so an event may add more while playing.
		for (Event e : new ArrayList<>(events)) {
			if (e.tick == now) {
				e.run.run();
			}
		}

		for (Span s : new ArrayList<>(spans)) {
			if (now >= s.from && now <= s.to) {
				// The fraction through the span: from 10 to 20, tick 15 gives 0.5; a span of one
				// tick gets 1.
				s.motion.at(s.to == s.from ? 1.0F : (float) (now - s.from) / (s.to - s.from));
			}
		}

		// False on the tick that reaches length, after its events have run.
		return !stopped && now < length;
	}

	/** Let nothing more happen. */
	void stop() {
		stopped = true;
	}

	int now() {
		return now;
	}

	/* Easing. */

	static Vec3 lerp(Vec3 a, Vec3 b, float k) {
		// a + (b - a) * k; k is not clamped, so values outside 0..1 overshoot.
		return a.m_82549_(b.m_82546_(a).m_82490_(k));
	}

	/** Ease in and out. */
	static float smooth(float x) {
		x = Math.max(0.0F, Math.min(1.0F, x));

        // 3x² - 2x³: 0.25 gives 0.15625, 0.5 gives 0.5.
        return x * x * (3.0F - 2.0F * x);
	}

	/** Ease out. */
	static float out(float x) {
		x = 1.0F - Math.max(0.0F, Math.min(1.0F, x));

        // 1 - (1 - x)³: 0.5 gives 0.875.
        return 1.0F - x * x * x;
	}

	/** Ease in. */
	static float in(float x) {
		x = Math.max(0.0F, Math.min(1.0F, x));

        // 0.5 gives 0.25.
        return x * x;
	}
}
