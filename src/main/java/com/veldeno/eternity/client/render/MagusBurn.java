package com.veldeno.eternity.client.render;

import com.veldeno.eternity.client.gl.LegacyDynamicTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Procedurally painted Magus burn, split into three textures: {@code char} (charred base),
 * {@code glow} (bright cracks) and {@code heat} (white heat).
 */
@OnlyIn(Dist.CLIENT)
final class MagusBurn {

	/** UV units the flame runs along; {@code along} is normalised by this. */
	private static final float LENGTH = 13.0F;

	/** Width and height of each painted texture. */
	private static final int SIZE = 128;

	/**
	 * Filled once and then shared; every caller gets this same array.
	 */
	private static ResourceLocation[] layers;      // char, glow, heat

	private MagusBurn() {}

	/** {@code { char, glow, heat }} - painted and registered on first use. */
	static ResourceLocation[] layers() {
		if (layers == null) {
			int[][] painted = paint();
			layers = new ResourceLocation[3];
			String[] names = {"char", "glow", "heat"};
			for (int i = 0; i < 3; i++) {
				LegacyDynamicTexture texture = new LegacyDynamicTexture(SIZE, SIZE);
				System.arraycopy(painted[i], 0, texture.getTextureData(), 0, SIZE * SIZE);
				texture.updateDynamicTexture();
				layers[i] = Minecraft.m_91087_().m_91097_()
						.m_118490_("eternity_magus_burn_" + names[i], texture);
			}
		}
		return layers;
	}

	/** One flat ARGB raster per channel. */
	private static int[][] paint() {
		int[][] out = new int[3][SIZE * SIZE];
		// Arguments are u, v, w, h, d, then from and length in flame units. This box runs along
		// 0..6, or 0..0.46 once divided by LENGTH.
		box(out, 0, 32, 4, 6, 4, 0.0F, 6.0F);
		box(out, 32, 32, 4, 7, 4, 6.0F, 7.0F);
		box(out, 64, 32, 5, 2, 5, 10.4F, 2.0F);
		// A negative start reaches before the flame, where burn mostly stays at or near zero.
		box(out, 0, 44, 4, 2, 6, -1.5F, 2.0F);
		return out;
	}

	/** One box in standard box-UV layout: the side strip, then both end faces. */
	private static void box(int[][] out, int u, int v, int w, int h, int d, float from, float length) {
		// Side strip is 2*(w+d) wide from row v+d. The end faces sit at u+d and u+d+w in rows
		// v..v+d-1. For w=d=4 that is a 16-wide strip and faces at u+4 and u+8.
		int around = 2 * (w + d);
		for (int c = 0; c < around; c++)
			for (int r = 0; r < h; r++)
				put(out, u + c, v + d + r, (float) c / around, (from + (r + 0.5F) * length / h) / LENGTH);
		for (int i = 0; i < w; i++)
			for (int j = 0; j < d; j++) {
				put(out, u + d + i, v + j, (i + j * 0.37F) / (w + d), from / LENGTH);
				put(out, u + d + w + i, v + j, (i + j * 0.37F) / (w + d), (from + length) / LENGTH);
			}
	}

	/**
	 * One texel.
	 *
	 * @param around position around the box, {@code 0}-{@code 1}
	 * @param along  position along the flame, in units of {@link #LENGTH}
	 */
	private static void put(int[][] out, int x, int y, float around, float along) {
		// Texels outside the raster are dropped rather than wrapped.
		if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) return;
		int i = y * SIZE + x;
		// Burn strength grows with 'along', with a ragged noisy edge.
		float ragged = noise(around * 7.0F, along * 9.0F) - 0.5F;
		float burn = clamp((along - 0.08F) / 0.25F + ragged * 1.6F);
		// Weak burn leaves all three layers at zero, fully transparent.
		if (burn <= 0.02F) return;

		// Char colour darkens with burn; ash patches lighten it where the burn is strong.
		float ash = noise(around * 23.0F + 5.0F, along * 31.0F);
		int charCol = mix(0x7A2418, 0x150D0B, clamp(burn * 1.6F - 0.3F));
		if (ash > 0.72F && burn > 0.6F) charCol = mix(charCol, 0x5E5852, 0.6F);
		out[0][i] = argb(Math.min(1.0F, burn * 1.5F), charCol);

		// The cracks: noise folded to a ridge line, widening further along.
		float crack = Math.abs(noise(around * 11.0F + 13.0F, along * 5.0F) - 0.5F);
		// Crack half-width grows from 0.03 at along=0 to 0.12 at along=1.
		float width = 0.03F + 0.09F * along * along;
		if (crack < width && burn > 0.35F) {
			float core = 1.0F - crack / width;
			out[1][i] = argb(core * clamp(burn * 1.3F - 0.3F), mix(0xFF6A10, 0xFFF0B0, along * along * core));
		}

		// Heat alpha rises with 'along'.
		out[2][i] = argb(burn * burn * along, 0xFFF4D0);
	}

	/** Smooth value noise, {@code 0}-{@code 1}. */
	private static float noise(float x, float y) {
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
		float fx = x - x0, fy = y - y0;
		// Smoothstep easing, so the bilinear blend has no kinks at cell edges.
		fx = fx * fx * (3 - 2 * fx);
		fy = fy * fy * (3 - 2 * fy);
		float a = hash(x0, y0), b = hash(x0 + 1, y0);
		float c = hash(x0, y0 + 1), d = hash(x0 + 1, y0 + 1);
		return a + (b - a) * fx + (c + (d - c) * fx - (a + (b - a) * fx)) * fy;
	}

	private static float hash(int x, int y) {
		// Integer overflow wraps here, which the mixing relies on; the final 16 bits give 0-1
		// inclusive.
		int h = x * 374761393 + y * 668265263 + 1540483477;
		h = (h ^ (h >>> 13)) * 1274126177;
		return ((h ^ (h >>> 16)) & 0xFFFF) / 65535.0F;
	}

	private static float clamp(float x) {
		return Math.max(0.0F, Math.min(1.0F, x));
	}

	private static int mix(int a, int b, float k) {
		// k is expected in 0-1 so each channel stays within 0-255; every caller here keeps it
		// there.
		int r = (int) (((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * k);
		int g = (int) (((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * k);
		int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * k);
		return (r << 16) | (g << 8) | bl;
	}

	private static int argb(float alpha, int rgb) {
		// Alpha is clamped first, so a negative heat value gives 0 and anything past 1 gives 255.
		return ((int) (clamp(alpha) * 255.0F) << 24) | (rgb & 0xFFFFFF);
	}
}
