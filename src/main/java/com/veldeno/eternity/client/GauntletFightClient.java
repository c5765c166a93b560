/*
 * Runs the client half of a tug-of-war with an EntityMagus over the gauntlet, and plays the
 * Magus's power-up and snap sounds. receive takes server messages that start, update and end the
 * struggle or trigger a white flash. The client tick eases the shown bar toward the server value,
 * turns jump presses into tug messages, and ends the struggle locally when the Magus is gone or
 * 200 ticks pass. While struggling, the input handlers zero movement, cancel mouse buttons and
 * scrolling, and drain queued clicks; the render handlers aim the camera and draw the gauntlet,
 * the arms, the bar and the flash. All state lives in INSTANCE, and every timestamp field is
 * compared against the tick counter.
 */
package com.veldeno.eternity.client;

import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyModelPlayer;
import com.veldeno.eternity.client.gl.LegacyRenderHelper;
import com.veldeno.eternity.client.render.ModelMagus;
import com.veldeno.eternity.entity.EntityMagus;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityGauntlet;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgGauntletFight;
import com.veldeno.eternity.network.MsgStoryAct;
import com.veldeno.eternity.world.LoadedEntities;
import com.mojang.blaze3d.platform.Window;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class GauntletFightClient {

    /**
     * Only instance; the constructor is private, so all handlers share one set of fields.
     */
    public static final GauntletFightClient INSTANCE = new GauntletFightClient();

    private static final ResourceLocation MAGUS_SKIN = new ResourceLocation("eternity",
            "textures/entity/magus.png");

    private final Minecraft mc = Minecraft.m_91087_();
    /**
     * Looping power-up sound per Magus entity id; an entry exists from when its sound starts until
     * the tick's cleanup pass stops it.
     */
    private final Map<Integer, SoundInstance> powering = new HashMap<>();
    /**
     * Per Magus id, the entity age at which its last heard SNAP pose began (age minus pose ticks),
     * so each snap sounds once.
     */
    private final Map<Integer, Integer> snapped = new HashMap<>();

    private int tick;
    private boolean struggling;
    private int magusId = -1;
    /**
     * bar is the server's share in 0..1 (value / 1000); shownBar eases toward it and prevShownBar
     * keeps last tick's value for partial-tick interpolation.
     */
    private float bar = 0.5f;
    private float shownBar = 0.5f, prevShownBar = 0.5f;
    private int struggleStart;
    /**
     * Starting at -1000 puts tick - endedAt far past the 40-tick result caption, so no caption
     * shows before the first fight ends.
     */
    private int endedAt = -1000;
    private boolean won;
    /**
     * Set to 1 on each tug and multiplied by 0.7 every tick, nudging the drawn gauntlet toward the
     * player.
     */
    private float yank;

    private final ModelMagus magusModel = new ModelMagus();
    private LegacyModelPlayer armModel, slimArmModel;

    /**
     * whiteAt is the tick a flash began, or -1 for none; whiteFor is its fade length in ticks.
     */
    private int whiteAt = -1, whiteFor = 100;

    private GauntletFightClient() {
    }

    /**
     * Type 0 starts a struggle, 1 updates the bar, 2 ends it (value 1 means the player won), 3
     * starts a flash of at least 20 ticks; other types are ignored. Values are thousandths, so 750
     * gives a bar of 0.75.
     */
    public void receive(MsgGauntletFight m) {
        switch (m.type) {
        case 0:
            struggling = true;
            magusId = m.id;
            // Setting all three bar fields together keeps the bar from sliding over from the
            // previous fight's value.
            bar = shownBar = prevShownBar = m.value / 1000f;
            struggleStart = tick;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12314_, 0.6f));
            break;
        case 1:
            bar = m.value / 1000f;
            break;
        case 2:
            struggling = false;
            won = m.value == 1;
            endedAt = tick;
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(
                    won ? SoundEvents.f_12275_ : SoundEvents.f_12323_, won ? 0.6f : 0.8f));
            break;
        case 3:
            whiteAt = tick;
            whiteFor = Math.max(20, m.value);
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(EternitySounds.OMEN_SHIMMER.get(), 2.0f));
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_12211_.m_203334_(), 1.9f));
            break;
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so tick advances once per client tick.
        if (event.phase != TickEvent.Phase.END)
            return;
        // With no level loaded, the loops are stopped and the clock does not advance.
        if (mc.f_91073_ == null) {
            stopAll();
            return;
        }
        tick++;

        prevShownBar = shownBar;
        // Closes 35% of the remaining gap each tick: moving from 0.5 toward 1.0, shownBar goes to
        // 0.675, then about 0.789.
        shownBar += (bar - shownBar) * 0.35f;
        yank *= 0.7f;

        if (struggling) {
            // every jump press tugs the gauntlet toward the player
            while (mc.f_91066_.f_92089_.m_90859_()) {
                // Each queued click sends one tug and adds 0.02 to the local bar, capped at 1,
                // until the server's next update overwrites it.
                EternityNetwork.sendToServer(new MsgStoryAct((byte) 5, 0, 0));
                yank = 1f;
                bar = Math.min(1f, bar + 0.02f); // tap feel
            }
            // Runs every tick, so held movement and action keys can't stay pressed during the
            // struggle.
            clearKeys();

            Entity magus = mc.f_91073_.m_6815_(magusId);
            // Ends the struggle without a type 2 message if the entity is missing, not an
            // EntityMagus or removed, or once 200 ticks have passed since the start.
            if (!(magus instanceof EntityMagus) || magus.m_213877_()
                    || tick - struggleStart > 200)
                struggling = false;
        }

        // Cleared 10 ticks past whiteFor; the overlay's fade reaches zero at whiteFor + 8, so the
        // flash finishes first.
        if (whiteAt >= 0 && tick - whiteAt > whiteFor + 10)
            whiteAt = -1;

        // power-up sound loop while a magus is in the POWER pose
        for (Entity e : LoadedEntities.of(mc.f_91073_)) {
            if (!(e instanceof EntityMagus m))
                continue;
            if (m.pose() == EntityMagus.Pose.POWER
                    && !powering.containsKey(m.m_19879_())) {
                SoundInstance s = new SimpleSoundInstance(EternitySounds.STONES_POWER_UP.get(),
                        SoundSource.HOSTILE, 3.0f, 1.0f, RandomSource.m_216327_(),
                        BlockPos.m_274561_(m.m_20185_(), m.m_20186_() + 1.5, m.m_20189_()));
                mc.m_91106_().m_120367_(s);
                powering.put(m.m_19879_(), s);
            }
            // snap sound, once per snap, at pose tick 26
            if (m.pose() == EntityMagus.Pose.SNAP && m.clientPoseTicks == 26
                    && !Integer.valueOf(m.f_19797_ - m.clientPoseTicks)
                            .equals(snapped.get(m.m_19879_()))) {
                // A later snap by the same Magus starts at a different age, so it plays again.
                snapped.put(m.m_19879_(), m.f_19797_ - m.clientPoseTicks);
                mc.m_91106_()
                        .m_120367_(new SimpleSoundInstance(EternitySounds.STONES_SNAP_1.get(),
                                SoundSource.HOSTILE, 4.0f, 1.0f, RandomSource.m_216327_(),
                                BlockPos.m_274561_(m.m_20185_(), m.m_20186_() + 2.5,
                                        m.m_20189_())));
            }
        }
        // stop loops whose magus is gone / finished
        Iterator<Map.Entry<Integer, SoundInstance>> it = powering.entrySet().iterator();
        // Stops the loop when the entity is gone, removed, no longer an EntityMagus or out of
        // POWER; it.remove avoids modifying the map while iterating it.
        while (it.hasNext()) {
            Map.Entry<Integer, SoundInstance> en = it.next();
            Entity e = mc.f_91073_.m_6815_(en.getKey());
            if (e instanceof EntityMagus em && !e.m_213877_()
                    && em.pose() == EntityMagus.Pose.POWER)
                continue;
            mc.m_91106_().m_120399_(en.getValue());
            it.remove();
        }
    }

    @SubscribeEvent
    public void onDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        // Queued onto the client thread, where the tick handlers read and write the same fields.
        mc.execute(() -> {
            stopAll();
            struggling = false;
            whiteAt = -1;
        });
    }

    /**
     * Stops every tracked loop and forgets past snaps; struggle and flash state are left to the
     * caller.
     */
    private void stopAll() {
        for (SoundInstance s : powering.values())
            mc.m_91106_().m_120399_(s);
        powering.clear();
        snapped.clear();
    }

    /** releases movement and action keys while struggling */
    private void clearKeys() {
        Options o = mc.f_91066_;
        // Each listed mapping is set to not pressed.
        for (KeyMapping k : new KeyMapping[] {
                o.f_92085_, o.f_92087_, o.f_92086_, o.f_92088_, o.f_92090_, o.f_92091_,
                o.f_92096_, o.f_92095_, o.f_92094_, o.f_92093_ })
            k.m_7249_(false);
    }

    /**
     * Drains every queued click of these mappings and of the whole f_92056_ array but the jump key,
     * whose presses the tick reads as tugs. Without this, clicks made during the struggle would fire
     * once it ends.
     */
    @SubscribeEvent
    public void onKey(InputEvent.Key event) {
        // discard queued clicks of the swallowed keys so they cannot fire after
        if (!struggling)
            return;
        Options o = mc.f_91066_;
        // Each empty while loop consumes clicks until the mapping reports none queued.
        for (KeyMapping k : new KeyMapping[] {
                o.f_92094_, o.f_92093_, o.f_92092_, o.f_92097_ })
            while (k.m_90859_()) {
            }
        for (KeyMapping k : o.f_92056_)
            while (k != o.f_92089_ && k.m_90859_()) {
            }
    }

    /** zeroes the movement input while struggling */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onMovement(MovementInputUpdateEvent event) {
        if (struggling) {
            // Both movement axes go to zero and both flags to false; HIGHEST priority runs this
            // before lower-priority listeners.
            event.getInput().f_108567_ = 0f;
            event.getInput().f_108566_ = 0f;
            event.getInput().f_108572_ = false;
            event.getInput().f_108573_ = false;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onMouse(InputEvent.MouseButton.Pre event) {
        // Cancelled at HIGHEST priority, so mouse buttons do nothing while struggling.
        if (struggling)
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onScroll(InputEvent.MouseScrollingEvent event) {
        if (struggling)
            event.setCanceled(true);
    }

    /**
     * the camera is forced toward the Magus before gui and hand rendering read the
     * rotation
     */
    @SubscribeEvent
    public void onRenderTick(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START)
            return;
        if (!struggling || mc.f_91074_ == null || mc.f_91073_ == null)
            return;
        Entity magus = mc.f_91073_.m_6815_(magusId);
        if (!(magus instanceof EntityMagus))
            return;
        // Aims at a point 45% of the way from the eye to 1.45 above the Magus's position, dropped
        // by 0.3, so the view rests between the two.
        Vec3 eye = mc.f_91074_.m_20299_(event.renderTickTime);
        Vec3 his = magus.m_20182_().m_82520_(0, 1.45, 0);
        Vec3 mid = eye.m_82549_(his.m_82546_(eye).m_82490_(0.45)).m_82492_(0, 0.3, 0);
        Vec3 d = mid.m_82546_(eye);
        // With the Magus straight ahead along +Z, d.x is 0 and yaw is atan2(0, dz) = 0; a target
        // below the eye gives a positive pitch.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math
                .toDegrees(Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        // Previous and current yaw, head yaw and pitch all get the same value, so frame
        // interpolation does not swing back toward the player's own aim.
        mc.f_91074_.f_19859_ = yaw;
        mc.f_91074_.m_146922_(yaw);
        mc.f_91074_.f_20886_ = mc.f_91074_.f_20885_ = yaw;
        mc.f_91074_.f_19860_ = pitch;
        mc.f_91074_.m_146926_(pitch);
    }

    /**
     * replaces the first-person hand with the contested gauntlet, the Magus's
     * forearm and the player's own arm
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onHand(RenderHandEvent event) {
        if (!struggling)
            return;
        // Cancelled for both hands so no vanilla hand draws; only the MAIN_HAND pass draws the
        // replacement.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND || mc.f_91074_ == null)
            return;
        Entity magus = mc.f_91073_.m_6815_(magusId);
        ItemStack gauntlet = magus instanceof EntityMagus em ? em.gauntlet() : ItemStack.f_41583_;
        // Falls back to the player's marked gauntlet when the Magus holds none; if that is empty
        // too, the gauntlet is skipped.
        if (gauntlet.m_41619_())
            gauntlet = marked();

        float pt = event.getPartialTick();
        float t = tick + pt;
        float shown = prevShownBar + (shownBar - prevShownBar) * pt;
        // the tug: shakes hardest while the contest is even
        float shake = 0.6f + 0.8f * (1f - Math.abs(shown - 0.5f) * 2f);
        // shake is 1.4 at an even bar of 0.5 and 0.6 at 0 or 1; two sines at different rates give
        // an uneven wobble.
        float sx = Mth.m_14031_(t * 2.9f) * 0.012f * shake;
        float sy = Mth.m_14031_(t * 3.7f + 1f) * 0.010f * shake;
        // and it drags, following the bar and snapping back on the jump tap
        float pull = (shown - 0.5f) * 0.5f + 0.05f * yank;

        // Each pushMatrix below is paired with a popMatrix before end, and the lighting enabled
        // here is disabled in reverse order.
        LegacyGL.begin(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
        LegacyGL.pushMatrix();
        LegacyGL.enableRescaleNormal();
        LegacyRenderHelper.enableStandardItemLighting();
        LegacyGL.translate(sx, -0.2f + sy, -0.95f + pull);

        // gauntlet roughly where the hand sits when holding out, tilting as it pulls
        if (!gauntlet.m_41619_()) {
            LegacyGL.pushMatrix();
            // Tilts at most 7.5 degrees either way around z as the bar moves away from 0.5.
            LegacyGL.rotate(15f * (shown - 0.5f), 0, 0, 1);
            LegacyGL.rotate(180f, 0, 1, 0);
            LegacyGL.translate(0, -0.05f, 0f);
            LegacyGL.scale(0.95f, 0.95f, 0.95f);
            LegacyRenderHelper.renderItem(gauntlet, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND);
            LegacyGL.popMatrix();
        }

        // the Magus's forearm gripping the gauntlet
        LegacyGL.bindTexture(MAGUS_SKIN);
        LegacyGL.pushMatrix();
        LegacyGL.translate(0.16f, 0.32f, -0.35f);
        LegacyGL.rotate(-155f, 1, 0, 0);
        LegacyGL.rotate(-25f, 0, 0, 1);
        LegacyGL.scale(1.2f, 1.2f, 1.2f);
        magusModel.lFore.rotateAngleX = magusModel.lFore.rotateAngleY = magusModel.lFore.rotateAngleZ = 0f;
        // The forearm's pivot is zeroed so it draws at the local origin, then restored afterwards;
        // its rotation angles stay at zero.
        float rx = magusModel.lFore.rotationPointX, ry = magusModel.lFore.rotationPointY;
        magusModel.lFore.rotationPointX = magusModel.lFore.rotationPointY = 0f;
        magusModel.lFore.render(0.0625f);
        magusModel.lFore.rotationPointX = rx;
        magusModel.lFore.rotationPointY = ry;
        LegacyGL.popMatrix();

        // your own right arm dragging the handle, your skin and size
        AbstractClientPlayer player = mc.f_91074_;
        // The slim model is picked when the player's model name is "slim"; both models are built
        // on the first draw.
        boolean slim = "slim".equals(player.m_108564_());
        if (armModel == null) {
            armModel = new LegacyModelPlayer(0, false);
            slimArmModel = new LegacyModelPlayer(0, true);
        }
        LegacyModelPlayer arm = slim ? slimArmModel : armModel;
        LegacyGL.bindTexture(player.m_108560_());
        LegacyGL.pushMatrix();
        // hand on the handle at the bottom-right of the grip
        LegacyGL.translate(-0.10f, -0.42f, 0.35f);
        LegacyGL.rotate(-70f, 1, 0, 0);
        LegacyGL.rotate(20f, 0, 0, 1);
        LegacyGL.scale(1.2f, 1.2f, 1.2f);
        arm.swingProgress = 0f;
        arm.isSneak = false;
        // Rotations and pivots of the arm and its overlay layer are zeroed each frame, so only the
        // matrix above poses them.
        arm.bipedRightArm.rotateAngleX = arm.bipedRightArm.rotateAngleY = arm.bipedRightArm.rotateAngleZ = 0f;
        arm.bipedRightArm.rotationPointX = arm.bipedRightArm.rotationPointY = arm.bipedRightArm.rotationPointZ = 0f;
        arm.bipedRightArm.render(0.0625f);
        arm.bipedRightArmwear.rotateAngleX = 0f;
        arm.bipedRightArmwear.rotationPointX = arm.bipedRightArmwear.rotationPointY = arm.bipedRightArmwear.rotationPointZ = 0f;
        arm.bipedRightArmwear.render(0.0625f);
        LegacyGL.popMatrix();
        LegacyRenderHelper.disableStandardItemLighting();
        LegacyGL.disableRescaleNormal();
        LegacyGL.popMatrix();
        LegacyGL.end();
    }

    private ItemStack marked() {
        // Returns the first inventory stack that is an infinity gauntlet whose tag has
        // EternityFightGauntlet true, or the empty stack.
        for (ItemStack s : mc.f_91074_.m_150109_().f_35974_) {
            if (!s.m_41619_() && ItemInfinityGauntlet.is(s) && s.m_41782_()
                    && s.m_41783_().m_128471_("EternityFightGauntlet"))
                return s;
        }
        return ItemStack.f_41583_;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public void onOverlay(RenderGuiEvent.Post event) {
        // The finally block makes end run even if drawing throws.
        LegacyGL.beginGui(event.getGuiGraphics());
        try {
            Window res = event.getWindow();
            int w = res.m_85445_(), h = res.m_85446_();
            Font font = mc.f_91062_;
            float pt = event.getPartialTick();

            if (struggling) {
                float shown = prevShownBar + (shownBar - prevShownBar) * pt;
                final int bw = 220;
                // The 220-wide bar is centred, 132 pixels above the bottom, inside a dark
                // translucent frame 4 wider on each side and 16 above and below.
                int left = w / 2 - bw / 2;
                int y = h - 132;
                LegacyGui.drawRect(left - 4, y - 16, left + bw + 4, y + 16, 0xC0080810);
                // the bar itself
                int split = left + (int) (bw * shown);
                LegacyGui.drawRect(left, y, split, y + 8, 0xFFE0B84A);
                LegacyGui.drawRect(split, y, left + bw, y + 8, 0xFF8A4FE0);
                LegacyGui.drawRect(split - 1, y - 3, split + 2, y + 11, 0xFFFFFFFF);
                float pulse = 0.6f + 0.4f * Mth.m_14031_((tick + pt) * 0.6f);
                String hint = "PULL!  Jump, again and again";
                // pulse runs from 0.2 to 1.0 and scales the hint's alpha byte.
                int a = (int) (255 * pulse) << 24;
                LegacyGui.drawStringWithShadow(font, hint, w / 2f - font.m_92895_(hint) / 2f, y - 13,
                        0xFFFFFF | a);
            } else if (tick - endedAt < 40) {
                String text = won ? "You have it." : "He has it.";
                // Fades from full to zero over the 40 ticks after the end, with the alpha floored
                // at 4.
                float t = 1f - (tick - endedAt + pt) / 40f;
                int a = Math.max(4, (int) (255 * t)) << 24;
                LegacyGui.drawStringWithShadow(font, text, w / 2f - font.m_92895_(text) / 2f, h - 140,
                        (won ? 0xE0B84A : 0xB58AF0) | a);
            }

            // a near-white flash that fades out over whiteFor ticks
            if (whiteAt >= 0) {
                float t = tick - whiteAt + pt;
                // Rises over 2 ticks, holds until t = 8, then out falls over whiteFor ticks and is
                // squared; with whiteFor 100, at t = 58 out is 0.5 and a is 0.25.
                float in = Mth.m_14036_(t / 2f, 0f, 1f);
                float out = 1f - Mth.m_14036_((t - 8f) / whiteFor, 0f, 1f);
                float a = in * out * out;
                if (a > 0.003f) {
                    // Depth testing is off while the full-screen rectangle draws and back on
                    // afterwards.
                    LegacyGL.disableDepth();
                    LegacyGL.enableBlend();
                    LegacyGL.blendFunc(770, 771);
                    LegacyGui.drawRect(0, 0, w, h, ((int) (a * 255) << 24) | 0xFFF8F0);
                    LegacyGL.enableDepth();
                }
            }
        } finally {
            LegacyGL.end();
        }
    }
}
