package com.veldeno.eternity.client;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.mojang.blaze3d.platform.Window;

import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Replacement for the vanilla heart row. Up to 20 max health plus absorption it is left to vanilla.
 * Past that the health and absorption are scaled into a single row of ten hearts, drawn with the
 * vanilla heart textures, so poison, wither and hardcore keep their vanilla look.
 * <p>
 * When the counter is switched on, the exact health is drawn in the bottom-left as well. All
 * drawing goes through {@link LegacyGL}. Each number is drawn with a 1px dark outline so it stays
 * legible on any backdrop.
 * </p>
 */
public final class HealthHud {

	public static final HealthHud INSTANCE = new HealthHud();

	/** Max health at / under which vanilla draws its ordinary, single row of ten hearts. */
	private static final float ROW = 20f;

	/** How far the counter is held off the screen edge. */
	private static final int PADDING = 10;

	/** Fill text, a light pink. */
	private static final int TEXT = 0xFFFFE4E4;
	/** Tint worked into the fill while it drains. */
	private static final int HURT_TINT = 0xFFFF6A6A;
	/** Tint worked into the fill while it refills. */
	private static final int HEAL_TINT = 0xFF9CF5A8;
	/** Outline - a dark muted red so the light fill stays legible on any backdrop. */
	private static final int OUTLINE = 0xFF2A1416;
	/** The absorption text. */
	private static final int ABSORB = 0xFFFFD84A;

	private final Random rand = new Random();
	private float lastHealth = -1f;
	private int blinkUntil;

	/** When the fade below was last evaluated, ns, or 0 before the first. */
	private long lastFrame;
	/** The entity id the fade below is for, or {@link Integer#MIN_VALUE} before the first call. */
	private int counted = Integer.MIN_VALUE;
	private double shownHealth;
	/** The max currently shown, or negative to reset on the next frame. */
	private double shownMax = -1;
	/** The absorption shown and the opacity it fades in with. */
	private float shownAbsorb, absorbAlpha;
	/** The health an animation keys off, and the three it is currently playing. */
	private float seenHealth;
	private float hurt, healed, bump;

	private HealthHud() {
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public void onRenderHealth(RenderGuiOverlayEvent.Pre event) {
		if (event.getOverlay() != VanillaGuiOverlay.PLAYER_HEALTH.type())
			return;
		Minecraft mc = Minecraft.m_91087_();
		if (!(mc.m_91288_() instanceof Player player))
			return;

		Window res = event.getWindow();
		float health = player.m_21223_();
		float max = player.m_21233_();
		float absorb = player.m_6103_();

		/* All drawing goes through LegacyGL, opened on the event's GuiGraphics and closed afterwards. */
		LegacyGL.beginGui(event.getGuiGraphics());
		try {
			if (EternityConfig.client.healthCounter)
				drawCounter(mc, res, player, health, max, absorb);

			/* Anything not past the vanilla row is left to vanilla, absorption included. */
			if (max + absorb > ROW) {
				event.setCanceled(true);
				drawHearts(mc, res, player, health, max, absorb);
			}
		} finally {
			// Ends the LegacyGL session even if drawing throws.
			LegacyGL.end();
		}
	}

	/**
	 * The heart row: ten hearts in which the health, and the absorption after it, are scaled to fit.
	 */
	private void drawHearts(Minecraft mc, Window res, Player player, float health, float max, float absorb) {
		int tick = mc.f_91065_.m_93079_();
		// Only changes while the player is invulnerable start a blink, 20 ticks for a loss and 10
		// for a gain. A negative lastHealth means no frame has been seen yet.
		if (lastHealth >= 0 && player.f_19802_ > 0 && health != lastHealth)
			blinkUntil = tick + (health < lastHealth ? 20 : 10);
		// The previous health, drawn under the current one while blinking to show what changed.
		float before = lastHealth < 0 ? health : lastHealth;
		lastHealth = health;
		/* Flicker after a change of health while the player is invulnerable, as vanilla does. */
		boolean blink = blinkUntil > tick && ((blinkUntil - tick) / 3) % 2 == 1;

		/* Absorption takes a share of the ten hearts in proportion to its part of the total, at
		 * least one and at most nine. */
		int absorbHearts = absorb > 0
			? Mth.m_14045_(Math.round(absorb / (max + absorb) * 10f), 1, 9) : 0;
		/* The heart halves left for health. */
		int halves = 20 - absorbHearts * 2;
		// For example, 40 max and 10 absorption round to two absorption hearts, leaving 16 halves
		// for health.
		int shown = scaled(health, max, halves);
		int shownBefore = scaled(before, max, halves);
		int absorbFrom = halves;
		int absorbTo = 20;
		/* ForgeGui keeps track of how high the bars on the left have stacked. */
		ForgeGui gui = (ForgeGui) (Object) mc.f_91065_;
		int left = res.m_85445_() / 2 - 91;
		int top = res.m_85446_() - gui.leftHeight;
		// Claims this row so bars stacked later on the left sit above it.
		gui.leftHeight += 10;

		// Only 0 to 9 match a heart, so a raised heart walks the row during ten of every 25 ticks.
		int regen = player.m_21023_(MobEffects.f_19605_) ? tick % 25 : -1;

		/* Hardcore hearts sit on their own row of the sheet. */
		int v = mc.f_91073_.m_6106_().m_5466_() ? 45 : 0;

		/* Poison and wither swap in their own hearts; without either this is 16. */
		int margin = heartMargin(player);

		int background = blink ? 25 : 16;
		// Seeded from the tick so the jiggle below repeats on every frame of one tick and only
		// moves when the tick does.
		rand.setSeed(tick * 312871L);
		LegacyGL.bindTexture(LegacyGui.ICONS);
		LegacyGL.enableBlend();
		LegacyGL.color(1, 1, 1, 1);
		/* Right to left, heart over heart, as vanilla lays them, at vanilla's 8px pitch. */
		for (int i = 9; i >= 0; i--) {
			int x = left + i * 8;
			int y = top;
			// Hearts jiggle once the fill is down to two hearts.
			if (shown <= 4)
				y += rand.nextInt(2);
			if (i == regen)
				y -= 2;

			LegacyGui.drawTexturedModalRect(x, y, background, v, 9, 9);

			int half = i * 2 + 1;
			if (blink) {
				if (half < shownBefore)
					LegacyGui.drawTexturedModalRect(x, y, margin + 54, v, 9, 9);
				else if (half == shownBefore)
					LegacyGui.drawTexturedModalRect(x, y, margin + 63, v, 9, 9);
			}

			if (half < shown)
				LegacyGui.drawTexturedModalRect(x, y, margin + 36, v, 9, 9);
			else if (half == shown)
				LegacyGui.drawTexturedModalRect(x, y, margin + 45, v, 9, 9);
			else if (half > absorbFrom && half <= absorbTo)
				LegacyGui.drawTexturedModalRect(x, y, half < absorbTo ? margin + 144 : margin + 153, v, 9, 9);
		}

		LegacyGL.disableBlend();
	}

	/** How many of {@code halves} the fill reaches. Any health keeps one showing, and none shows
	 *  none. */
	private static int scaled(float health, float max, int halves) {
		// Rounds up, so any health shows at least one half. For example, 30 of 40 health over 16
		// halves gives 12 halves, six hearts. Health over max clamps to all the halves.
		return health > 0 ? Mth.m_14045_(Mth.m_14167_(health / max * halves), 1, halves) : 0;
	}

	/**
	 * The x offset, in the icon sheet, of the hearts the active mob effects swap in.
	 *
	 * @return 52 under poison, 88 under wither, otherwise 16
	 */
	private static int heartMargin(Player player) {
		if (player.m_21023_(MobEffects.f_19614_))
			return 52;
		return player.m_21023_(MobEffects.f_19615_) ? 88 : 16;
	}

	/**
	 * The health readout in the bottom-left: a heart, the health and max health, and the absorption
	 * after them, animated on damage, healing and low health.
	 */
	private void drawCounter(Minecraft mc, Window res, Player player, float health, float max, float absorb) {
		/* Animations are stepped off wall-clock time, capped at a tenth of a second per frame. */
		long now = System.nanoTime();
		// Zero on the first frame so nothing jumps. The cap keeps a stall from skipping an
		// animation.
		float dt = lastFrame == 0 ? 0 : Math.min(0.1f, (now - lastFrame) / 1_000_000_000f);
		lastFrame = now;
		// A new entity id, as on respawn, restarts every animation from the live values.
		if (player.m_19879_() != counted || shownMax < 0) {
			counted = player.m_19879_();
			shownHealth = health;
			shownMax = max;
			shownAbsorb = absorb;
			seenHealth = health;
			bump = hurt = healed = 0;
		}
		/* Keyed off the health itself so a second hit landing inside one cooldown still flashes. */
		if (health < seenHealth - 0.01f) {
			hurt = 1;
			bump = 1;
			healed = 0;
		} else if (health > seenHealth + 0.01f) {
			healed = 1;
			// Healing cuts a running hurt tint to at most 0.3 rather than clearing it.
			hurt = Math.min(hurt, 0.3f);
		}
		seenHealth = health;

		// Frame-rate independent: at 60 fps, dt is about 0.0167 and ease about 0.14. At the 0.1 s
		// cap it is about 0.59.
		float ease = 1 - (float) Math.exp(-dt * 9.0);
		shownHealth = approach(shownHealth, health, ease);
		shownMax = approach(shownMax, max, ease);
		/* The absorption fades in and out rather than popping; its value is held while it fades
		 * out. */
		if (absorb > 0)
			shownAbsorb = absorb;
		absorbAlpha += ((absorb > 0 ? 1 : 0) - absorbAlpha) * (1 - (float) Math.exp(-dt * 8.0));
		hurt = Math.max(0, hurt - dt * 1.6f);
		healed = Math.max(0, healed - dt * 1.4f);
		bump = Math.max(0, bump - dt * 3.5f);

		float share = max > 0 ? health / max : 0;
		float beat = 0;
		/* Below a quarter of max health the heart beats, faster the lower the health: two pulses in
		 * the first half of each period. */
		if (share > 0 && share < 0.25f) {
			// From 0.7 s near zero health to 1.4 s at a quarter. For example, an eighth gives 1.05
			// s.
			float period = 0.7f + share / 0.25f * 0.7f;
			float phase = ((now / 1_000_000_000f) % period) / period;
			beat = (float) (Math.max(0, Math.sin(phase * Math.PI * 4)) * (phase < 0.5f ? 1 : 0)) * 0.08f;
		}
		// The bump peaks at 1.16 and falls off quadratically.
		float scale = 1 + bump * bump * 0.16f + beat;
		int color = blend(TEXT, HURT_TINT, hurt * 0.75f);
		color = blend(color, HEAL_TINT, healed * 0.6f);

		Font font = mc.f_91062_;
		String current = format((float) shownHealth);
		String maximum = format((float) shownMax);
		/* Drawn at one and a half times the GUI scale, or at least one step larger. */
		int factor = (int) res.m_85449_();
		// For example, scale 2 gives 3/2 = 1.5, scale 1 gives 2, and scale 3 gives round(4.5) = 5,
		// so 5/3.
		float text = Math.max(factor + 1, Math.round(factor * 1.5f)) / (float) factor;

		int y = res.m_85446_() - PADDING - Math.round(9 * text);
		LegacyGL.pushMatrix();
		LegacyGL.translate(PADDING, y, 0);
		LegacyGL.scale(text, text, 1);
		LegacyGL.enableBlend();

		/* The heart, beating on the bump, scaled about its own centre so it swells in place. */
		LegacyGL.pushMatrix();
		// The pivot is the centre of the 9px heart.
		LegacyGL.translate(4.5f, 4.5f, 0);
		LegacyGL.scale(scale, scale, 1);
		LegacyGL.translate(-4.5f, -4.5f, 0);
		LegacyGL.bindTexture(LegacyGui.ICONS);
		LegacyGL.color(1, 1, 1, 1);
		int v = mc.f_91073_.m_6106_().m_5466_() ? 45 : 0;
		LegacyGui.drawTexturedModalRect(0, 0, 16, v, 9, 9); // Container behind the fill.
		LegacyGui.drawTexturedModalRect(0, 0, heartMargin(player) + 36, v, 9, 9);
		LegacyGL.popMatrix();

		int at = 12;
		outlined(font, current, at, 1, color, 1);
		at += font.m_92895_(current) + 3;
		/* The divider between the live value and its maximum, outlined like the text. */
		LegacyGui.drawRect(at - 1, 0, at + 2, 9, OUTLINE);
		LegacyGui.drawRect(at, 1, at + 1, 8, TEXT);
		at += 5;
		outlined(font, maximum, at, 1, TEXT, 1);
		if (absorbAlpha > 0.05f)
			outlined(font, " +" + format(shownAbsorb), at + font.m_92895_(maximum), 1, ABSORB, absorbAlpha);

		LegacyGL.color(1, 1, 1, 1);
		LegacyGL.disableBlend();
		LegacyGL.popMatrix();
	}

	/** Steps {@code from} toward {@code to} by the frame's share of the gap, settling on it once the
	 * gap is negligible. */
	private static double approach(double from, double to, float ease) {
		double next = from + (to - from) * ease;
		// The floor of 0.05, or 0.01% of a large target, lets huge values settle instead of
		// creeping forever.
		return Math.abs(to - next) < Math.max(0.05, Math.abs(to) * 0.0001) ? to : next;
	}

	private static int blend(int from, int to, float amount) {
		amount = Mth.m_14036_(amount, 0.0f, 1.0f);
		int r = (int) ((from >> 16 & 255) + ((to >> 16 & 255) - (from >> 16 & 255)) * amount);
		int g = (int) ((from >> 8 & 255) + ((to >> 8 & 255) - (from >> 8 & 255)) * amount);
		int b = (int) ((from & 255) + ((to & 255) - (from & 255)) * amount);
		// Alpha is forced opaque; outlined applies the fade.
		return 0xFF000000 | r << 16 | g << 8 | b;
	}

	/** Draws {@code text} with a 1px dark outline, at {@code alpha} rather than {@code color}'s own. */
	private static void outlined(Font font, String text, int x, int y, int color, float alpha) {
		// The floor of 8 keeps the alpha clear of the near-zero range, where the vanilla font
		// draws text fully opaque.
		int a = Mth.m_14045_((int) (alpha * 255), 8, 255) << 24;
		// The outline takes the text's alpha so both fade together.
		int outline = a | (OUTLINE & 0x00FFFFFF);
		LegacyGui.drawString(font, text, x - 1, y, outline);
		LegacyGui.drawString(font, text, x + 1, y, outline);
		LegacyGui.drawString(font, text, x, y - 1, outline);
		LegacyGui.drawString(font, text, x, y + 1, outline);
		LegacyGui.drawString(font, text, x, y, a | (color & 0x00FFFFFF));
	}

	/**
	 * Formats {@code health} as hearts, two health each, to the half heart. From 100,000 hearts on it
	 * is shortened with a K/M/B/T suffix, and from 10^15 health, or when infinite, it reads as
	 * infinity.
	 */
	static String format(float health) {
		if (Float.isInfinite(health) || health >= 1e15f)
			return "\u221e";
		// Ceil to whole health points, one per half heart: 7.2 health reads "4" and 7 reads "3.5".
		double halves = Math.ceil(health);
		double hearts = halves / 2.0;
		if (hearts < 1e5)
			return (long) halves % 2 == 0 ? String.valueOf((long) halves / 2) : (long) halves / 2 + ".5";

		String[] suffix = {"K", "M", "B", "T"};
		int i = -1;
		// For example, 250,000 hearts read "250K" and 1.5 million read "1.5M". The 10^15 cut-off
		// is 5×10^14 hearts, 500T, so "T" is always enough.
		while (hearts >= 1000 && i < suffix.length - 1) {
			hearts /= 1000;
			i++;
		}
		// Locale.ROOT keeps the decimal point a dot under any system locale.
		return (hearts < 100 ? String.format(Locale.ROOT, "%.1f", hearts) : String.valueOf((long) hearts)) + suffix[i];
	}
}
