package com.veldeno.eternity.stones.client;

import com.veldeno.eternity.stones.network.MsgScars;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import lucraft.mods.lucraftcore.superpowers.render.RenderSuperpowerLayerEvent;
import lucraft.mods.lucraftcore.superpowers.render.SuperpowerRenderer;
import lucraft.mods.lucraftcore.util.helper.LCRenderHelper;
import lucraft.mods.lucraftcore.util.helper.PlayerHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.model.ModelPlayer;
import net.minecraft.client.model.ModelRenderer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.entity.RenderPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.EnumHand;
import net.minecraft.util.EnumHandSide;
import net.minecraft.util.EnumParticleTypes;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.client.event.RenderSpecificHandEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;

import org.lwjgl.opengl.GL11;

/**
 * The burn marks the snap leaves on a player's arms.
 *
 * Each marked player gets three painted skin layers (char, glow, heat) drawn over the player model
 * and over the empty first-person arm, and the burned hand gives off smoke and embers.
 * Everything is driven by the per-arm levels the server sends.
 */
public final class SnapMark {

    /**
     * The single instance whose handlers are registered; all marking state lives in it.
     */
    public static final SnapMark INSTANCE = new SnapMark();

    /** The burn layers are 64x64 skins. */
    private static final int SIZE = 64;

    /** Seconds the flash after a snap lasts... */
    private static final float FLARE = 2.6f;
    /** ...and the time constant, in seconds, over which the snap's glow cools. */
    private static final float COOLING = 14f;

    /** Burns are cached per arm at this granularity, so the texture is rebaked as it darkens. */
    private static final float STEP = 0.25f;

    /**
     * Keyed by player id; only players with a burn on at least one arm have an entry.
     */
    private final Map<UUID, Scars> scars = new HashMap<>();
    private final Random random = new Random();

    private SnapMark() {}

    /** One player's marking, as last heard from the server. */
    private static final class Scars {
        /**
         * Raw per-arm levels from the server; they are quantized only when baked.
         */
        float right, left;

        /** The wall clock of the last flare, per arm. */
        long rightSnap, leftSnap;

        /** The phase of this player's glow flicker - derived from the id, so every viewer sees the same. */
        final float phase;

        /**
         * The current bake, or null until the player is first drawn; replaced and disposed by
         * burn().
         */
        Burn burn;

        Scars(UUID id) {
            // The low ten bits give 0..1023, spread over about one turn: bits 511 give a phase of
            // about 3.14.
            phase = (id.hashCode() & 0x3FF) / 1023f * 6.28f;
            // Both snaps start ten minutes back, so a new entry has no flare and its snap glow has
            // decayed to nearly nothing (exp(-600/14)).
            rightSnap = leftSnap = System.currentTimeMillis() - 600000;
        }

        float level(EnumHandSide side) {
            return side == EnumHandSide.RIGHT ? right : left;
        }

        /** Seconds since the most recent snap. */
        float age() {
            // Measured from whichever arm snapped last.
            return (System.currentTimeMillis() - Math.max(rightSnap, leftSnap)) / 1000f;
        }

        /** How dark the burn runs on the worst arm. */
        float worst() {
            return BurnPainter.severity(Math.max(right, left));
        }

        /** The flash right after a snap ({@code 1} at the moment, {@code 0} by {@link #FLARE} seconds). */
        float flare() {
            float f = Math.max(0, 1 - age() / FLARE);

            // Squared so the flash drops fast: at 1.3 s the base is 0.5 and the flare 0.25.
            return f * f;
        }

        /**
         * How brightly the burn glows: embers on a badly burned arm plus the cooling heat of the
         * last snap, with a flicker on top.
         */
        float glow() {
            float t = System.currentTimeMillis() / 1000f;
            // Only burns above 0.35 severity glow on their own; a fully burned arm gives 0.65 *
            // 0.7, about 0.46.
            float ember = Math.max(0, worst() - 0.35f) * 0.7f; //held burns keep glowing
            // 0.75 at the snap, about 0.28 after fourteen seconds.
            float spent = 0.75f * (float) Math.exp(-age() / COOLING); //the snap itself: lights up, then cools
            // The flicker factor ranges over 0.6..1.0.
            float g = (0.8f
                    + 0.14f * MathHelper.func_76126_a(t * 2.2f + phase)
                    + 0.06f * MathHelper.func_76126_a(t * 5.3f + phase * 2)); //live, flickering embers

            return MathHelper.func_76131_a((ember + spent) * g, 0f, 1f);
        }
    }

    /** One baked burn: both arms' shades, painted into the three overlay layers. */
    private static final class Burn {
        final float right, left;
        final boolean slim;

        /** 0 - char (alpha blended), 1 - glow, 2 - heat (both additive, fullbright). */
        final DynamicTexture[] textures = new DynamicTexture[3];
        final ResourceLocation[] locations = new ResourceLocation[3];

        Burn(UUID id, float right, float left, boolean slim) {
            this.right = right;
            this.left = left;
            this.slim = slim;

            // Seeded from the id, so the same player always gets the same pattern.
            int[][] layers = BurnPainter.paint(id.getMostSignificantBits() ^ id.getLeastSignificantBits(),
                    right, left, slim);
            String[] names = {"char", "glow", "heat"};

            for (int i = 0; i < 3; i++) {
                textures[i] = new DynamicTexture(SIZE, SIZE);
                // Each layer must hold SIZE * SIZE pixels.
                System.arraycopy(layers[i], 0, textures[i].func_110565_c(), 0, SIZE * SIZE);
                textures[i].func_110564_a();
                locations[i] = Minecraft.func_71410_x().func_110434_K()
                        .func_110578_a("eternity_snap_" + names[i], textures[i]);
            }
        }

        /**
         * Frees the three textures; the locations are not usable afterwards.
         */
        void dispose() {
            for (ResourceLocation location : locations) {
                Minecraft.func_71410_x().func_110434_K().func_147645_c(location);
            }
        }
    }

    /* ─────────────────────────────── state ─────────────────────────────── */

    void update(MsgScars message) {
        Scars entry = scars.get(message.player);

        // Both arms healed: the entry is dropped and its textures freed, so nothing is drawn or
        // smokes.
        if (message.right <= 0 && message.left <= 0) {
            if (entry != null && entry.burn != null) entry.burn.dispose();
            scars.remove(message.player);
            return;
        }

        if (entry == null) {
            entry = new Scars(message.player);
            scars.put(message.player, entry);
        }

        entry.right = message.right;
        entry.left = message.left;

        // Flare 1 is the right arm and 2 the left; any other value only updates the levels.
        if (message.flare == 1) entry.rightSnap = System.currentTimeMillis();
        else if (message.flare == 2) entry.leftSnap = System.currentTimeMillis();
    }

    @SubscribeEvent
    public void onDisconnect(FMLNetworkEvent.ClientDisconnectionFromServerEvent event) {
        // Drops every marking and frees its textures, so no burn carries over to the next server.
        Minecraft.func_71410_x().func_152344_a(this::clear);
    }

    void clear() {
        for (Scars entry : scars.values()) {
            if (entry.burn != null) entry.burn.dispose();
        }
        scars.clear();
    }

    /**
     * A player's burn, rebaked when their arms cross into a new shade or their arm width changes.
     * Shared by the body layers and the first-person arm.
     */
    private static Burn burn(EntityPlayer player, Scars entry) {
        boolean slim = PlayerHelper.hasSmallArms(player);
        // Rounded to STEP: 0.62 becomes 0.5. Since the bake stores the same rounded values, the
        // exact float comparisons below only fail when a new shade is crossed.
        float right = Math.round(entry.right / STEP) * STEP;
        float left = Math.round(entry.left / STEP) * STEP;

        if (entry.burn == null || entry.burn.right != right || entry.burn.left != left || entry.burn.slim != slim) {
            // The old textures are released before the rebake so they do not pile up.
            if (entry.burn != null) entry.burn.dispose();
            entry.burn = new Burn(player.func_110124_au(), right, left, slim);
        }

        return entry.burn;
    }

    /* ─────────────────────────────── rendering · world ─────────────────────────────── */

    /** Draws the burn layers over the player model, riding the superpower layer pass. */
    @SubscribeEvent
    public void onRenderSuperpowerLayer(RenderSuperpowerLayerEvent event) {
        EntityPlayer player = event.getPlayer();
        Scars entry = scars.get(player.func_110124_au());

        // Invisible players show no burn.
        if (entry == null || player.func_82150_aj()) return;

        Burn burn = burn(player, entry);
        RenderPlayer renderer = event.getRenderPlayer();

        GlStateManager.func_179094_E();
        // Must be set back to true below, whichever layers are skipped.
        SuperpowerRenderer.overrideSkin = false;

        for (int layer = 0; layer < 3; layer++) {
            float strength = strength(entry, layer);
            // The char layer always has strength 1; glow and flare layers are skipped once they
            // fade out.
            if (strength <= 0.01f) continue;

            ModelPlayer model = model(layer, burn.slim);
            // The cached model is shared between players, so it is synced to this renderer's model
            // before every draw.
            model.func_178686_a(renderer.func_177087_b());

            begin(layer, strength, burn);
            model.func_78088_a(player, event.getLimbSwing(), event.getLimbSwingAmount(),
                    event.getAgeInTicks(), event.getNetHeadYaw(), event.getHeadPitch(), event.getScale());
            end(layer);
        }

        SuperpowerRenderer.overrideSkin = true;
        GlStateManager.func_179121_F();
    }

    /** Replaces the empty first-person main hand with the burned arm. */
    @SubscribeEvent
    public void onRenderHand(RenderSpecificHandEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        AbstractClientPlayer player = mc.field_71439_g;
        Scars entry = player == null ? null : scars.get(player.func_110124_au());

        // Only the empty main hand is replaced; held items and the off hand keep the usual
        // rendering.
        if (entry == null || event.getHand() != EnumHand.MAIN_HAND
                || !event.getItemStack().func_190926_b() || player.func_82150_aj()) return;

        //a barely burned arm keeps the vanilla hand
        if (entry.level(player.func_184591_cq()) <= 0.05f) return;

        // From here the vanilla hand is not drawn, so this method must draw the arm itself.
        event.setCanceled(true);

        Burn burn = burn(player, entry);

        boolean right = player.func_184591_cq() == EnumHandSide.RIGHT;
        // Mirrors every sideways offset and rotation for a left-handed player.
        float side = right ? 1 : -1;
        float swing = event.getSwingProgress();
        float swingRoot = MathHelper.func_76129_c(swing);

        //the vanilla first-person arm transform
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(
                side * (-0.3f * MathHelper.func_76126_a(swingRoot * (float) Math.PI) + 0.64000005f),
                0.4f * MathHelper.func_76126_a(swingRoot * (float) (Math.PI * 2)) - 0.6f + event.getEquipProgress() * -0.6f,
                -0.4f * MathHelper.func_76126_a(swing * (float) Math.PI) - 0.71999997f);
        GlStateManager.func_179114_b(side * 45, 0, 1, 0);
        GlStateManager.func_179114_b(side * MathHelper.func_76126_a(swingRoot * (float) Math.PI) * 70, 0, 1, 0);
        GlStateManager.func_179114_b(side * MathHelper.func_76126_a(swing * swing * (float) Math.PI) * -20, 0, 0, 1);

        mc.func_110434_K().func_110577_a(player.func_110306_p());
        GlStateManager.func_179109_b(side * -1, 3.6f, 3.5f);
        GlStateManager.func_179114_b(side * 120, 0, 0, 1);
        GlStateManager.func_179114_b(200, 1, 0, 0);
        GlStateManager.func_179114_b(side * -135, 0, 1, 0);
        GlStateManager.func_179109_b(side * 5.6f, 0, 0);

        RenderPlayer renderer = (RenderPlayer) mc.func_175598_ae().func_78713_a(player);

        GlStateManager.func_179129_p();

        // The player's own skin arm goes down first; the burn layers are drawn over it.
        if (right) renderer.func_177138_b(player);
        else renderer.func_177139_c(player);

        for (int layer = 0; layer < 3; layer++) {
            float strength = strength(entry, layer);
            if (strength <= 0.01f) continue;

            ModelPlayer model = model(layer, burn.slim);
            // The shared model may still carry a swing or sneak pose from a body draw.
            model.field_78095_p = 0;
            model.field_78117_n = false;
            model.func_78087_a(0, 0, 0, 0, 0, 0.0625f, player);

            ModelRenderer arm = right ? model.field_178723_h : model.field_178724_i;
            arm.field_78795_f = 0; //reset the arm's pitch

            begin(layer, strength, burn);
            arm.func_78785_a(0.0625f);
            end(layer);
        }

        GlStateManager.func_179089_o();
        GlStateManager.func_179121_F();
    }

    /** Opacity of each layer: char always, then the glow, then the snap's flare. */
    private static float strength(Scars entry, int layer) {
        // The char layer is always opaque.
        return layer == 0 ? 1 : layer == 1 ? entry.glow() : entry.flare();
    }

    private static final Map<String, ModelPlayer> MODELS = new HashMap<>();

    /** One model per layer and arm width, each layer a little larger than the one below. */
    private static ModelPlayer model(int layer, boolean slim) {
        // At most six models: three layers, each in two arm widths.
        return MODELS.computeIfAbsent(layer + "_" + slim,
                key -> new ModelPlayer(0.28f + layer * 0.03f, slim));
    }

    private static void begin(int layer, float strength, Burn burn) {
        Minecraft.func_71410_x().func_110434_K().func_110577_a(burn.locations[layer]);

        GlStateManager.func_179147_l();

        // Char darkens the skin, so it blends normally at full opacity.
        if (layer == 0) { //char: plain alpha blending
            GlStateManager.func_179112_b(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GlStateManager.func_179131_c(1, 1, 1, 1);
            return;
        }

        GlStateManager.func_179112_b(GL11.GL_SRC_ALPHA, GL11.GL_ONE); //only ever light goes up
        GlStateManager.func_179140_f();
        GlStateManager.func_179132_a(false); //no depth writes for the additive layers

        // Full lightmap, so the glow looks the same in the dark as in daylight.
        LCRenderHelper.setLightmapTextureCoords(240f, 240f);

        GlStateManager.func_179131_c(1, 1, 1, strength);
    }

    /**
     * Undoes begin() in reverse: the additive layers also restore lightmap, depth writes and
     * lighting.
     */
    private static void end(int layer) {
        if (layer > 0) {
            LCRenderHelper.restoreLightmapTextureCoords();
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179145_e();
        }

        // Leaves blending and colour as the next draw expects, for every layer.
        GlStateManager.func_179112_b(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GlStateManager.func_179084_k();
        GlStateManager.func_179131_c(1, 1, 1, 1);
    }

    /* ─────────────────────────────── atmosphere ─────────────────────────────── */

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, after the tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.func_71410_x();

        if (mc.field_71441_e == null || mc.func_147113_T()) return;

        for (Map.Entry<UUID, Scars> entry : scars.entrySet()) {
            EntityPlayer player = mc.field_71441_e.func_152378_a(entry.getKey());

            if (player == null || player.func_82150_aj()) continue;
            // Squared distance, so players more than 64 blocks away give off no particles.
            if (mc.field_71439_g.func_70068_e(player) > 64 * 64) continue;

            // The local player's own smoke is skipped while field_74320_O is 0.
            if (player == mc.field_71439_g && mc.field_71474_y.field_74320_O == 0) continue;

            Scars scars = entry.getValue();

            //the hand of a recent snap, otherwise the worse-burned arm
            EnumHandSide side = scars.age() < 30
                    ? (scars.rightSnap >= scars.leftSnap ? EnumHandSide.RIGHT : EnumHandSide.LEFT)
                    : (scars.right >= scars.left ? EnumHandSide.RIGHT : EnumHandSide.LEFT);

            // Within thirty seconds of a snap the arm that snapped last smokes, ties going to the
            // right; after that the worse-burned arm, ties again to the right.
            smoke(mc, player, scars, side);
        }
    }

    /** Smoke and embers from the burned hand: heavy right after a snap, then a faint smoulder. */
    private void smoke(Minecraft mc, EntityPlayer player, Scars entry, EnumHandSide side) {
        float age = entry.age();
        float severity = BurnPainter.severity(entry.level(side));
        // 1 at the snap, 0.5 at four seconds, gone at eight.
        float flare = Math.max(0, 1 - age / 8f); //heavy smoke, decaying over eight seconds
        // Only severity above 0.3 smoulders; at full severity this is 0.7.
        float smolder = Math.max(0, severity - 0.3f); //a badly burned arm keeps smouldering

        // A healed or lightly burned arm long after its snap gives off nothing.
        if (flare <= 0 && smolder <= 0) return;

        float yaw = player.field_70761_aq * (float) (Math.PI / 180);
        double outward = side == EnumHandSide.RIGHT ? 1 : -1;
        // Offset 0.36 sideways from the body's yaw, to the side of the chosen arm.
        double x = player.field_70165_t - MathHelper.func_76134_b(yaw) * 0.36 * outward;
        double z = player.field_70161_v - MathHelper.func_76126_a(yaw) * 0.36 * outward;
        // Lower while sneaking.
        double y = player.field_70163_u + (player.func_70093_af() ? 0.5 : 0.7);

        //a burst of lava sparks at the moment of the snap
        if (age < 0.15f) {
            // Eight sparks per tick, over the few ticks that fit into the first 0.15 s.
            for (int i = 0; i < 8; i++) {
                mc.field_71441_e.func_175688_a(EnumParticleTypes.LAVA,
                        x, y + 0.1, z, 0, 0, 0);
            }
        }

        // Right after a snap one particle comes most ticks and a second while flare is above 0.6,
        // so two at most; later a fully burned arm smokes on about one tick in ten (0.7 * 0.15).
        int smoke = flare > 0
                ? (random.nextFloat() < 0.35f + flare * 0.5f ? 1 : 0) + (flare > 0.6f ? 1 : 0)
                : (random.nextFloat() < smolder * 0.15f ? 1 : 0);

        for (int i = 0; i < smoke; i++) {
            mc.field_71441_e.func_175688_a(EnumParticleTypes.SMOKE_NORMAL,
                    x + (random.nextDouble() - 0.5) * 0.12, y + random.nextDouble() * 0.45,
                    z + (random.nextDouble() - 0.5) * 0.12,
                    (random.nextDouble() - 0.5) * 0.01, 0.015 + random.nextDouble() * 0.02,
                    (random.nextDouble() - 0.5) * 0.01);
        }

        //ember sparks now and then
        if (random.nextFloat() < smolder * 0.08f + flare * 0.6f) {
            // For this particle type the three speed values act as a red-orange colour, not a
            // motion.
            mc.field_71441_e.func_175688_a(EnumParticleTypes.REDSTONE,
                    x + (random.nextDouble() - 0.5) * 0.15, y + random.nextDouble() * 0.5,
                    z + (random.nextDouble() - 0.5) * 0.15, 1, 0.42 + random.nextDouble() * 0.2, 0.05);
        }
    }
}
