/*
 * Drives the client side of the stones effects: it receives StoneMessage packets, keeps per-player
 * power-up tick counters and a flash counter, and draws screen overlays and a player skin from
 * that state. handle() either updates the local state (poweringUp map, flash, powerUpSound) or
 * passes Mind Control messages on to MindControlFx, MindControlLock, MindControlBar or a
 * GuiMindControl screen. onClientTick advances both counters once per tick and ends them when they
 * time out. onRenderOverlay and onRenderSuperpowerLayer only read that state. register() must run
 * first, because it subscribes this instance and the two Mind Control singletons to the Forge
 * event bus.
 */
package com.veldeno.eternity.stones.client;

import com.veldeno.eternity.EternityConfig;
import com.veldeno.eternity.EternitySounds;
import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.gl.LegacyModelPlayer;
import com.veldeno.eternity.lib.infinity.abilities.AbilitySnap;
import com.veldeno.eternity.lib.lucraft.superpowers.palladium.LucraftPowers;
import com.veldeno.eternity.lib.lucraft.superpowers.render.RenderSuperpowerLayerEvent;
import com.veldeno.eternity.lib.lucraft.superpowers.render.SuperpowerRenderer;
import com.veldeno.eternity.lib.lucraft.util.helper.LCRenderHelper;
import com.veldeno.eternity.lib.lucraft.util.helper.PlayerHelper;
import com.veldeno.eternity.lib.lucraft.util.render.ModelCache;
import com.veldeno.eternity.stones.network.MsgMindControlAura;
import com.veldeno.eternity.stones.network.MsgMindControlCast;
import com.veldeno.eternity.stones.network.MsgMindControlEntries;
import com.veldeno.eternity.stones.network.MsgMindControlLock;
import com.veldeno.eternity.stones.network.MsgMindControlMenu;
import com.veldeno.eternity.stones.network.MsgMindControlResistance;
import com.veldeno.eternity.stones.network.MsgMindControlResult;
import com.veldeno.eternity.stones.network.MsgPowerUp;
import com.veldeno.eternity.stones.network.MsgSnapEffect;
import com.veldeno.eternity.stones.network.StoneMessage;
import com.mojang.blaze3d.platform.Window;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.threetag.palladium.PalladiumConfig;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.power.ability.AbilityInstance;
import org.lwjgl.opengl.GL11;

/**
 * Client side of the Stones system: power-up overlay, skin and sound, the snap
 * flash and ability-bar fill, and dispatch of the Mind Control messages.
 */
public final class StonesClient {

    /**
     * The only instance, since the constructor is private; all handlers and state are reached
     * through it.
     */
    public static final StonesClient INSTANCE = new StonesClient();

    private static final ResourceLocation POWER_UP_1 = texture("power_up_1");
    private static final ResourceLocation POWER_UP_2 = texture("power_up_2");
    private static final ResourceLocation POWER_UP_SKIN_1 = texture("power_up_skin_1");
    private static final ResourceLocation POWER_UP_SKIN_2 = texture("power_up_skin_2");

    /** Power-up texture toggle period, in ticks. */
    private static final int CYCLE = 4;

    /** Flash fade-in, in ticks. */
    private static final int FLASH_IN = 4;

    /** Flash fade-out, in ticks. */
    private static final int FLASH_OUT = 100;

    /** Player UUID -> power-up ticks. */
    private final Map<UUID, Integer> poweringUp = new ConcurrentHashMap<>();

    /** The local player's power-up sound, kept so it can be stopped. */
    private SoundInstance powerUpSound;

    /** -1 when not flashing, otherwise the number of ticks since the flash started. */
    private int flash = -1;

    private StonesClient() {
    }

    /**
     * Builds an id in the eternity namespace, e.g. "power_up_1" gives
     * eternity:textures/stones/power_up_1.png.
     */
    private static ResourceLocation texture(String name) {
        return new ResourceLocation("eternity", "textures/stones/" + name + ".png");
    }

    /**
     * Three listeners are subscribed here; the message handlers in MindControlFx and
     * MindControlLock rely on those singletons receiving events too.
     */
    public void register() {
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(MindControlLock.INSTANCE);
        MinecraftForge.EVENT_BUS.register(MindControlFx.INSTANCE);
    }

    /** Handles a stone message on the client. */
    public void handle(StoneMessage message) {
        Minecraft mc = Minecraft.m_91087_();

        if (message instanceof MsgPowerUp powerUp) {
            if (powerUp.start) {
                startPowerUp(mc, powerUp.holder);
            } else {
                stopPowerUp(mc, powerUp.holder);
            }
        } else if (message instanceof MsgSnapEffect) {
            SoundEvent[] sounds = {
                    EternitySounds.STONES_SNAP_1.get(),
                    EternitySounds.STONES_SNAP_2.get(),
                    EternitySounds.STONES_SNAP_3.get()
            };
            // Clamps the message's sound index into the array's 0..2 range, so 5 plays the third
            // sound and -1 plays the first.
            int sound = Math.max(0, Math.min(((MsgSnapEffect) message).sound, 2));
            mc.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(sounds[sound], 1.0F));
            // Restarting at 0 replays the flash from the start even if one is already fading.
            flash = 0;
        } else if (message instanceof MsgMindControlAura) {
            MindControlFx.INSTANCE.aura((MsgMindControlAura) message);
        } else if (message instanceof MsgMindControlCast) {
            MindControlFx.INSTANCE.cast((MsgMindControlCast) message);
        } else if (message instanceof MsgMindControlEntries) {
            MindControlBar.set(((MsgMindControlEntries) message).entries);
        } else if (message instanceof MsgMindControlLock) {
            MsgMindControlLock lock = (MsgMindControlLock) message;
            MindControlLock.INSTANCE.setLocked(lock.locked, lock.remainingTicks);
        } else if (message instanceof MsgMindControlResistance) {
            MindControlLock.INSTANCE.startResistance((MsgMindControlResistance) message);
        } else if (message instanceof MsgMindControlResult) {
            MindControlLock.INSTANCE.finishResistance();
        } else if (message instanceof MsgMindControlMenu) {
            MsgMindControlMenu msg = (MsgMindControlMenu) message;
            // Opens a new GuiMindControl unless the current screen is one showing the same target,
            // in which case that screen is updated instead.
            if (mc.f_91080_ instanceof GuiMindControl && ((GuiMindControl) mc.f_91080_).shows(msg.target)) {
                // Menu for the same target already open: refresh in place
                ((GuiMindControl) mc.f_91080_).update(msg);
            } else {
                mc.m_91152_(new GuiMindControl(msg));
            }
        }
    }

    private void startPowerUp(Minecraft mc, UUID holder) {
        // Putting 0 resets the counter, so a repeated start for the same holder restarts progress
        // and the 400-tick timeout.
        poweringUp.put(holder, 0);

        SimpleSoundInstance sound = SimpleSoundInstance.m_119752_(EternitySounds.STONES_POWER_UP.get(), 1.0F);
        // Only the local player's sound is stored and so can be stopped later; other holders'
        // sounds play but are not tracked. Any earlier local sound is stopped first so two do not
        // overlap.
        if (mc.f_91074_ != null && holder.equals(mc.f_91074_.m_20148_())) {
            stopPowerUpSound(mc);
            powerUpSound = sound;
        }
        mc.m_91106_().m_120367_(sound);
    }

    private void stopPowerUp(Minecraft mc, UUID holder) {
        // Computed before the removal; a stop for any other holder only drops its counter and
        // leaves the stored sound alone.
        boolean wasPlayer = mc.f_91074_ != null && holder.equals(mc.f_91074_.m_20148_());
        poweringUp.remove(holder);

        if (wasPlayer) {
            stopPowerUpSound(mc);
        }
    }

    /**
     * Safe to call repeatedly: the field is nulled after stopping, so later calls do nothing.
     */
    private void stopPowerUpSound(Minecraft mc) {
        if (powerUpSound != null) {
            mc.m_91106_().m_120399_(powerUpSound);
            powerUpSound = null;
        }
    }

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the START phase counts, so each counter grows by one per client tick rather than
        // two.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        // With f_91073_ null, all power-ups and the flash are dropped, so nothing carries over
        // once it is set again.
        if (mc.f_91073_ == null) {
            poweringUp.clear();
            flash = -1;
            return;
        }

        // Failsafe: drop a power-up the server never ended.
        for (UUID holder : poweringUp.keySet()) {
            // Removing keys inside this loop through stopPowerUp is allowed because
            // ConcurrentHashMap iterators do not throw on concurrent change. A counter that
            // reaches 400 (after its 400th tick) ends the power-up as if a stop message had come.
            int ticks = poweringUp.get(holder) + 1;
            if (ticks >= 400) {
                stopPowerUp(mc, holder);
            } else {
                poweringUp.put(holder, ticks);
            }
        }

        // The increment only runs when a flash is active; after FLASH_IN + FLASH_OUT = 104 ticks
        // the flash returns to -1.
        if (flash >= 0 && ++flash >= FLASH_IN + FLASH_OUT) {
            flash = -1;
        }
    }

    @SubscribeEvent
    public void onRenderOverlay(RenderGuiEvent.Post event) {
        // Paired with LegacyGL.end() in the finally block, so the early return below still closes
        // the GUI state.
        LegacyGL.beginGui(event.getGuiGraphics());
        try {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ == null) {
                return;
            }

            Window res = event.getWindow();
            // Only the local player's own power-up draws the full-screen overlay; other players
            // show it through the skin layer.
            Integer ticks = poweringUp.get(mc.f_91074_.m_20148_());

            if (ticks != null) {
                // Switches texture every CYCLE ticks: ticks 0-3 use the first, 4-7 the second,
                // 8-11 the first again. With reduceFlashing the first is always used.
                boolean second = !EternityConfig.client.reduceFlashing && (ticks / CYCLE) % 2 == 1;
                LegacyGL.bindTexture(second ? POWER_UP_2 : POWER_UP_1);
                LegacyGL.enableBlend();
                LegacyGL.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
                // Stretches the whole texture over a rectangle from 0,0 to the window width and
                // height reported by res.
                LegacyGui.drawModalRectWithCustomSizedTexture(0, 0, 0, 0,
                        res.m_85445_(), res.m_85446_(),
                        res.m_85445_(), res.m_85446_());
                // The snap gauge below gets ticks / 400 as progress, matching the timeout, e.g.
                // 200 ticks gives 0.5.
                LegacyGL.disableBlend();

                // Snap-ability-slot gauge, filled by the power-up's progress
                drawSnapProgress(res, ticks / 400.0F);
            }

            if (flash >= 0) {
                // Fades in linearly over FLASH_IN ticks, then out over FLASH_OUT: flash 2 gives
                // 0.5, flash 4 gives 1.0, flash 54 gives 0.5 and flash 103 gives 0.01.
                float alpha = flash < FLASH_IN
                        ? flash / (float) FLASH_IN
                        : 1.0F - (flash - FLASH_IN) / (float) FLASH_OUT;

                if (EternityConfig.client.reduceFlashing) {
                    alpha *= 0.35F;
                }

                // Skips drawing at flash 0, where alpha is still 0.
                if (alpha > 0.0F) {
                    // Packs alpha into the top byte over white RGB; alpha 0.5 gives a = 127 and
                    // colour 0x7FFFFFFF.
                    int a = (int) (Math.min(1.0F, alpha) * 255.0F);
                    LegacyGui.drawRect(0, 0, res.m_85445_(), res.m_85446_(), (a << 24) | 0xFFFFFF);
                }
            }
        } finally {
            LegacyGL.end();
        }
    }

    /**
     * Fills the snap ability's cell in the ability bar, bottom-up during the
     * power-up. No-op when the ability bar is hidden, when it sits at the top
     * while the debug screen is shown, or when no snap ability is displayed.
     */
    private static void drawSnapProgress(Window res, float progress) {
        // Reads the ability bar's layout from Palladium's config and renderer, so the gauge lines
        // up with the cell that bar draws.
        AbilityBarRenderer.Position position = PalladiumConfig.Client.ABILITY_BAR_POSITION.get();
        AbilityBarRenderer.AbilityList list = AbilityBarRenderer.getSelectedList();

        Minecraft mc = Minecraft.m_91087_();
        boolean top = position == AbilityBarRenderer.Position.TOP_LEFT || position == AbilityBarRenderer.Position.TOP_RIGHT;
        if (list == null || position == AbilityBarRenderer.Position.HIDDEN || (top && mc.f_91066_.f_92063_)) {
            return;
        }

        boolean left = position == AbilityBarRenderer.Position.TOP_LEFT || position == AbilityBarRenderer.Position.BOTTOM_LEFT;
        // The chat screen only changes the vertical placement to the top layout, because the early
        // return above has already been decided.
        top |= mc.f_91080_ instanceof ChatScreen;
        // The compact single-cell layout applies only when the selected list is simple and there
        // is at most one ability list.
        boolean simple = list.simple && AbilityBarRenderer.ABILITY_LISTS.size() <= 1;

        AbilityInstance[] abilities = list.getDisplayedAbilities();
        int index = -1;
        // In the simple layout only the first cell is shown, so only index 0 is searched;
        // otherwise the first snap ability found wins.
        for (int i = 0; i < abilities.length && !(simple && i > 0); i++) {
            if (abilities[i] != null && isSnap(abilities[i])) {
                index = i;
                break;
            }
        }

        // Converts progress to pixels of the 18-pixel icon: 0.5 gives 9, and anything below 1/18
        // gives 0 and draws nothing.
        int fill = (int) (18 * progress);
        if (index < 0 || fill <= 0) {
            return;
        }

        // The bar is 24 pixels wide, placed at the left edge or flush with the right edge.
        int x = left ? 0 : res.m_85445_() - 24;
        // Four placements: simple top at 0, simple bottom at height - 24, full top at 27, full
        // bottom at height - 139 (e.g. 101 when the height is 240).
        int y = simple ? (top ? 0 : res.m_85446_() - 24) : (top ? 24 + 3 : res.m_85446_() - 28 - 112 + 1);

        // Bottom-up fill on the snap cell's icon area
        int ix = x + 3;
        // Cells are 22 pixels apart with the icon 3 pixels in, so iy is the icon's bottom edge;
        // index 2 with y = 27 gives iy = 92, and a fill of 9 covers 83 to 92.
        int iy = y + index * 22 + 3 + 18;
        LegacyGui.drawRect(ix, iy - fill, ix + 18, iy, 0x99808080);
        // Resets the colour so later drawing is not tinted.
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static boolean isSnap(AbilityInstance instance) {
        // Counts as snap if the mirrored ability is an AbilitySnap, or failing that if it belongs
        // to the infinity:infinity_gauntlet power with a configuration id of eternity_snap or one
        // starting with kill_.
        if (LucraftPowers.mirror(instance) instanceof AbilitySnap) {
            return true;
        }

        ResourceLocation power = instance.getHolder().getPower().getId();
        return power.m_135827_().equals("infinity")
                && power.m_135815_().equals("infinity_gauntlet")
                && (instance.getConfiguration().getId().equals("eternity_snap")
                || instance.getConfiguration().getId().startsWith("kill_"));
    }

    @SubscribeEvent
    public void onRenderSuperpowerLayer(RenderSuperpowerLayerEvent event) {
        Player player = event.getPlayer();
        // Looked up by the rendered player's UUID, so every powering-up player gets the skin, not
        // just the local one.
        Integer ticks = poweringUp.get(player.m_20148_());
        if (ticks == null) {
            return;
        }

        // Same texture toggle as the screen overlay, so skin and overlay switch on the same ticks.
        boolean second = !EternityConfig.client.reduceFlashing && (ticks / CYCLE) % 2 == 1;
        renderSkin(event, second ? POWER_UP_SKIN_2 : POWER_UP_SKIN_1);
    }

    /**
     * Draws a player model with the given texture over the player, with
     * SuperpowerRenderer#overrideSkin cleared while it renders.
     */
    private static void renderSkin(RenderSuperpowerLayerEvent event, ResourceLocation texture) {
        Player player = event.getPlayer();
        boolean smallArms = PlayerHelper.hasSmallArms(player);
        // One model is cached per arm type, under keys ending in true or false, and reused across
        // frames.
        LegacyModelPlayer model = (LegacyModelPlayer) ModelCache.getOrStoreModel(
                "eternity_stones_skin_" + smallArms, () -> new LegacyModelPlayer(0.5F, smallArms));

        // Everything pushed or enabled here is undone after rendering, in the lines that follow
        // the model call.
        LegacyGL.pushMatrix();
        LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        // Copies pose and attributes from the player's main model so the overlay follows its
        // animation.
        model.setModelAttributes(event.getRenderPlayer().getMainModel());
        LegacyGL.bindTexture(texture);
        LegacyGL.disableLighting();
        LegacyGL.enableBlend();
        LegacyGL.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        // Lightmap coordinates of 240, 240 draw the skin at full brightness; the earlier values
        // are restored after rendering.
        LCRenderHelper.setLightmapTextureCoords(240.0F, 240.0F);

        SuperpowerRenderer.overrideSkin = false;
        model.render(player,
                event.getLimbSwing(),
                event.getLimbSwingAmount(),
                event.getAgeInTicks(),
                event.getNetHeadYaw(),
                event.getHeadPitch(),
                event.getScale());
        // Set back to true after the model draws, whatever its value was before this method ran.
        SuperpowerRenderer.overrideSkin = true;

        LegacyGL.enableLighting();
        LegacyGL.disableBlend();
        LCRenderHelper.restoreLightmapTextureCoords();
        LegacyGL.popMatrix();
    }
}
