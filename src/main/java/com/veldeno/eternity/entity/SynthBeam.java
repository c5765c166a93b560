package com.veldeno.eternity.entity;

import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Beam helpers for synths: tracing a beam against blocks and bodies, beam strength, aim jitter and scorching.
 */
public final class SynthBeam {
	/** Maximum length of a beam, in blocks. */
	public static final double RANGE = 32.0;

	private SynthBeam() {}

	/** Where the beam ends, and the body it struck, if any. */
	public record Hit(Vec3 end, @Nullable LivingEntity struck) {}

	/**
	 * Traces a beam from {@code from} along {@code dir}: it stops at the first solid block, and strikes the living
	 * entity matching {@code targets} whose point on the line lies nearest to the start.
	 */
	public static Hit trace(Level level, Entity shooter, Vec3 from, Vec3 dir, Predicate<LivingEntity> targets) {
		Vec3 far = from.m_82549_(dir.m_82490_(RANGE));
		BlockHitResult wall = level.m_45547_(new ClipContext(from, far, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, shooter));
		Vec3 end = wall.m_6662_() == HitResult.Type.BLOCK ? wall.m_82450_() : far;
		LivingEntity struck = null;
		double nearest = Double.MAX_VALUE;
		/*
		 A body is hit when its centre lies within a reach scaled to its width of the line; phased bodies are skipped.
		 */
		for (LivingEntity victim : level.m_6443_(LivingEntity.class,
				new AABB(from, end).m_82400_(2.0),
				e -> e != shooter && e.m_6084_() && !SynthDensity.phased(e) && targets.test(e))) {
			Vec3 body = victim.m_20191_().m_82399_();
			// Reach is never under one block: a 0.6-wide body gets 1.0, and a 2.0-wide one gets
			// 1.4.
			double reach = Math.max(1.0, victim.m_20205_() * 0.7);
			Vec3 on = closest(from, end, body);
			// Both comparisons are strict: a centre exactly at reach misses, and of two equally
			// near bodies the first one found is kept.
			if (on.m_82554_(body) < reach && on.m_82554_(from) < nearest) {
				nearest = on.m_82554_(from);
				struck = victim;
			}
		}
		if (struck != null) {
			// A struck body cuts the beam at its nearest point's distance along dir, never under
			// 0.5 blocks. This assumes dir is unit length, as RANGE does.
			end = from.m_82549_(dir.m_82490_(Math.max(0.5, nearest)));
		}
		return new Hit(end, struck);
	}

	/** Beam strength for the held stone: none is weakest, the Power stone strongest. */
	public static float strength(@Nullable EnumInfinityStone stone) {
		return stone == null ? 1.0f : stone == EnumInfinityStone.POWER ? 4.0f : 2.5f;
	}

	/** Beam strength, where a solar-powered shooter without a stone fires as if holding a stone. */
	public static float strength(@Nullable EnumInfinityStone stone, boolean solar) {
		return stone == null && solar ? 2.5f : strength(stone);
	}

	/** Jitters the direction by a small random amount that pulses with the tick. */
	public static Vec3 wander(Vec3 dir, RandomSource random, float tick) {
		// Drift swings between 0.02 and 0.12; each axis moves by at most half of it before
		// renormalising.
		double drift = (0.035 + 0.025 * Math.sin(tick * 0.7)) * 2.0;
		return dir.m_82520_((random.m_188500_() - 0.5) * drift, (random.m_188500_() - 0.5) * drift,
				(random.m_188500_() - 0.5) * drift).m_82541_();
	}

	/**
	 * Sets fire beside the block at the beam's end, if that block is flammable and the space in front of it is air.
	 */
	public static void scorch(Level level, Entity shooter, Vec3 from, Vec3 end) {
		Vec3 dir = end.m_82546_(from);
		// A zero-length beam has no direction, so nothing is scorched.
		if (dir.m_82556_() < 1.0e-6) {
			return;
		}
		dir = dir.m_82541_();
		// The probe runs from 0.3 before the end to 0.6 past it, so an end lying on a block face
		// still finds that block.
		BlockHitResult wall = level.m_45547_(new ClipContext(end.m_82546_(dir.m_82490_(0.3)),
				end.m_82549_(dir.m_82490_(0.6)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
		if (wall.m_6662_() != HitResult.Type.BLOCK) {
			return;
		}
		/* Light it from beside, never inside the block the bolt struck. */
		BlockPos pos = wall.m_82425_();
		BlockPos out = pos.m_121945_(wall.m_82434_());
		if (level.m_8055_(out).m_60795_() && level.m_8055_(pos).isFlammable(level, pos, wall.m_82434_())) {
			level.m_46597_(out, BaseFireBlock.m_49245_(level, out));
		}
	}

	/** Living targets, other than {@code shooter}, whose centre lies within {@code reach} of the segment. */
	public static List<LivingEntity> near(Level level, Entity shooter, Vec3 from, Vec3 end, double reach, Predicate<LivingEntity> targets) {
		return level.m_6443_(LivingEntity.class, new AABB(from, end).m_82400_(reach),
				e -> e != shooter && e.m_6084_() && targets.test(e)
						&& closest(from, end, e.m_20191_().m_82399_()).m_82554_(e.m_20191_().m_82399_()) < reach);
	}

	/** The point on the segment from {@code from} to {@code end} nearest to {@code point}. */
	static Vec3 closest(Vec3 from, Vec3 end, Vec3 point) {
		Vec3 ab = end.m_82546_(from);
		double len = ab.m_82556_();
		if (len < 1.0e-8) {
			return from;
		}
		// The projection is clamped to the segment: from (0,0,0) to (10,0,0), the point (15,3,0)
		// maps to (10,0,0).
		double t = Mth.m_14008_(point.m_82546_(from).m_82526_(ab) / len, 0.0, 1.0);
		return from.m_82549_(ab.m_82490_(t));
	}
}
