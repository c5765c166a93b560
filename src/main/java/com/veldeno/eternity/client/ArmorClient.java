package com.veldeno.eternity.client;

import com.veldeno.eternity.client.gl.LegacyGL;
import com.veldeno.eternity.client.gl.LegacyGui;
import com.veldeno.eternity.client.render.ArmorView;
import com.veldeno.eternity.entity.ArmorUpgrade;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.entity.EntityInBetweener;
import com.veldeno.eternity.entity.EntityLivingTribunal;
import com.veldeno.eternity.entity.EntityOrderChaos;
import com.veldeno.eternity.entity.Overcharge;
import com.veldeno.eternity.item.ItemAstralRegulator;
import com.veldeno.eternity.item.ItemEinherjarSpear;
import com.veldeno.eternity.lib.heroes.abilities.AbilityGrabEntity;
import com.veldeno.eternity.lib.heroes.network.HEPacketDispatcher;
import com.veldeno.eternity.lib.heroes.network.MessageSendInfoToServer;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.network.EternityNetwork;
import com.veldeno.eternity.network.MsgArmorCommand;
import com.veldeno.eternity.network.MsgSpearStrike;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.threetag.palladium.PalladiumConfig;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import org.lwjgl.glfw.GLFW;

/**
 * Client side of the Destroyer Armor: reports the pilot's key states to the server every tick
 * and draws the suit's HUD, arms and third-person camera.
 */
@OnlyIn(Dist.CLIENT)
public final class ArmorClient {

    public static final ArmorClient INSTANCE = new ArmorClient();

    /** R slams the ground. */
    public static final KeyMapping SLAM = new KeyMapping(
            "key.eternity.armor_slam", InputConstants.KEY_R, "key.categories.eternity");
    /** Surge: Up/Down raise and lower the selected part. */
    public static final KeyMapping OVERCHARGE_UP = new KeyMapping(
            "key.eternity.armor_overcharge_up", InputConstants.KEY_UP, "key.categories.eternity");
    public static final KeyMapping OVERCHARGE_DOWN = new KeyMapping(
            "key.eternity.armor_overcharge_down", InputConstants.KEY_DOWN, "key.categories.eternity");
    /** Left/Right step through the parts. */
    public static final KeyMapping OVERCHARGE_NEXT = new KeyMapping(
            "key.eternity.armor_overcharge_next", InputConstants.KEY_RIGHT, "key.categories.eternity");
    public static final KeyMapping OVERCHARGE_PREV = new KeyMapping(
            "key.eternity.armor_overcharge_prev", InputConstants.KEY_LEFT, "key.categories.eternity");
    /** BACKSPACE turns the selected part off. */
    public static final KeyMapping OVERCHARGE_CUT = new KeyMapping(
            "key.eternity.armor_overcharge_cut", InputConstants.KEY_BACKSPACE, "key.categories.eternity");
    /** G draws a downed foe into the Astral Regulator. */
    public static final KeyMapping ABSORB = new KeyMapping(
            "key.eternity.armor_absorb", InputConstants.KEY_G, "key.categories.eternity");

    /** Which part the surge keys act on, cycled with LEFT/RIGHT. */
    public static int surgePart = 0;

    /** Ticks sneak must be held to step out of the suit. */
    private static final int EXIT_HOLD = 16;

    private final Minecraft mc = Minecraft.m_91087_();
    private boolean attackSent, fireSent, slamWas, jumpSent, jumpWas, threw;
    /** ASCENSION gives the jump key a second meaning: TAP to leap, DOUBLE-TAP to toggle flight. */
    private int sinceJump = 100;
    private boolean paged;
    private int exitHeld;
    /** How long the pilot has been hidden inside the suit. */
    private int insideTicks;
    private boolean told;
    /** Key-repeat (held arrows step by 1, 5, 25) and edge detection need state across ticks. */
    private int upFor, downFor;
    private boolean nextWas, prevWas, cutWas;
    private boolean absorbWas;

    private static final double STAND_BACK = 4.0;

    private ArmorClient() {
    }

    public void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(SLAM);
        event.register(OVERCHARGE_UP);
        event.register(OVERCHARGE_DOWN);
        event.register(OVERCHARGE_NEXT);
        event.register(OVERCHARGE_PREV);
        event.register(OVERCHARGE_CUT);
        event.register(ABSORB);
    }

    @Nullable
    private EntityDestroyerArmor armor() {
        return mc.f_91074_ != null && mc.f_91074_.m_20202_() instanceof EntityDestroyerArmor info
                ? info : null;
    }

    // ---------------------------------------------------- tick

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Both phases run every tick. END only reports the controls, even with no suit, so `told`
        // can reset. START does all the input work below.
        if (mc.f_91074_ == null || mc.f_91073_ == null)
            return;
        EntityDestroyerArmor armor = armor();
        if (event.phase == TickEvent.Phase.END) {
            tellControls(armor);
            return;
        }
        if (armor == null) {
            // Resetting the sent flags means the next boarding compares against released, so a key
            // already down is reported as a change on the first tick.
            jumpSent = fireSent = attackSent = false;
            exitHeld = 0;
            insideTicks = 0;
            while (SLAM.m_90859_())
                ; // presses made outside a suit don't slam on boarding
            return;
        }
        // Counted only while the pilot is hidden. scrollHint uses it for the 400-tick window and
        // for the pulse.
        if (armor.hidesPilot())
            insideTicks++;
        Options settings = mc.f_91066_;
        boolean free = mc.f_91080_ == null; // chat & menus own the keyboard, armor included
        armor.clientJump = free && settings.f_92089_.m_90857_();
        armor.clientSprint = free && settings.f_92091_.m_90857_();

        // Hands: attack and use are read here, swallowed, and reported to the suit.
        // While a grab ability holds an entity, attack throws it instead.
        boolean attack = free && held(settings.f_92096_);
        boolean fire = free && held(settings.f_92095_);
        while (settings.f_92096_.m_90859_()) {
            attack = free;
        }
        while (settings.f_92095_.m_90859_()) {
            fire = free;
        }
        settings.f_92096_.m_7249_(false);
        settings.f_92095_.m_7249_(false);
        // `threw` latches for the whole press. Once the throw is sent, attack stays false until
        // the button is let go, so a single press never throws twice or turns into a punch.
        if (attack && (threw || gripping())) {
            if (!threw) {
                HEPacketDispatcher.sendToServer(
                        new MessageSendInfoToServer(MessageSendInfoToServer.ServerMessageType.THROW_GRABBED_ENTITY));
                threw = true;
            }
            attack = false; // the press went to the throw
        } else if (!attack) {
            threw = false;
        }
        if (attack != attackSent) {
            EternityNetwork.sendToServer(new MsgArmorCommand(EntityDestroyerArmor.Command.ATTACK, attack));
            attackSent = attack;
        }
        if (fire != fireSent) {
            EternityNetwork.sendToServer(new MsgArmorCommand(EntityDestroyerArmor.Command.FIRE, fire));
            fireSent = fire;
        }
        // Slam fires once per press.
        boolean slam = SLAM.m_90859_() || (free && held(SLAM));
        while (SLAM.m_90859_())
            slam = true; // drain queued presses
        // This edge test gives one SLAM per press. Holding R sends nothing more until it is
        // released.
        if (slam && free && !slamWas)
            EternityNetwork.sendToServer(new MsgArmorCommand(EntityDestroyerArmor.Command.SLAM, true));
        slamWas = slam;
        surgeKeys(armor, free);
        boolean absorb = free && held(ABSORB);
        while (ABSORB.m_90859_())
            absorb = free; // drain queued presses
        if (absorb && !absorbWas)
            EternityNetwork.sendToServer(new MsgArmorCommand(EntityDestroyerArmor.Command.ABSORB, true));
        absorbWas = absorb;
        boolean jump = armor.clientJump;
        if (jump != jumpSent) { // one message per press and release, not one per tick
            EternityNetwork.sendToServer(new MsgArmorCommand(EntityDestroyerArmor.Command.JUMP, jump));
            jumpSent = jump;
        }
        // ASCENSION gives the jump key a second meaning: TAP to leap, DOUBLE-TAP to toggle flight.
        sinceJump++;
        if (jump && !jumpWas) {
            // A second rising edge counts as a double-tap only if it comes within 6 ticks of the
            // first. `sinceJump` starts at 100, so the very first tap can never count.
            if (sinceJump < 7 && armor.has(ArmorUpgrade.ASCENSION) && armor.isManned()) {
                EternityNetwork.sendToServer(new MsgArmorCommand(EntityDestroyerArmor.Command.FLY, !armor.isFlying()));
                sinceJump = 100; // the double-tap is spent: a third tap does not toggle again
            } else {
                sinceJump = 0;
            }
        }
        jumpWas = jump;
        boolean sneak = free && held(settings.f_92090_);
        // Descend follows sneak on every tick. The exit counter below only runs when the suit is
        // manned and not flying.
        armor.clientDescend = sneak;
        if (sneak && armor.isManned() && !armor.isFlying()) {
            // The == test sends EXIT exactly once, on tick 16 (0.8 s at 20 ticks a second).
            // Holding longer keeps counting but sends nothing more.
            if (++exitHeld == EXIT_HOLD) {
                EternityNetwork.sendToServer(new MsgArmorCommand(EntityDestroyerArmor.Command.EXIT, true));
            }
        } else {
            exitHeld = 0;
        }
    }

    private boolean gripping() {
        // True if any unlocked and enabled grab ability exists on the player.
        for (AbilityGrabEntity grip : Ability.getAbilitiesFromClass(Ability.getAbilities(mc.f_91074_), AbilityGrabEntity.class))
            if (grip.isUnlocked() && grip.isEnabled()) return true;
        return false;
    }

    /**
     * Overcharge keys: Left/Right select a part (announced in the action bar), Up/Down change
     * its level with key repeat, BACKSPACE cuts it.
     */
    private void surgeKeys(EntityDestroyerArmor armor, boolean free) {
        boolean up = free && held(OVERCHARGE_UP),
                down = free && held(OVERCHARGE_DOWN),
                next = free && held(OVERCHARGE_NEXT),
                prev = free && held(OVERCHARGE_PREV),
                cut = free && held(OVERCHARGE_CUT);
        while (OVERCHARGE_UP.m_90859_())
            up = free;
        while (OVERCHARGE_DOWN.m_90859_())
            down = free;
        while (OVERCHARGE_NEXT.m_90859_())
            next = free;
        while (OVERCHARGE_PREV.m_90859_())
            prev = free;
        while (OVERCHARGE_CUT.m_90859_())
            cut = free;
        // count how long each key has been held, for repeat()
        upFor = up ? upFor + 1 : 0;
        downFor = down ? downFor + 1 : 0;
        int parts = Overcharge.values().length;
        // `surgePart` is public and static, so it is wrapped back into 0..parts-1 before use.
        surgePart = Math.floorMod(surgePart, parts);
        if (armor.canOvercharge() && ((next && !nextWas) || (prev && !prevWas))) {
            // If both arrows go down on the same tick, next wins.
            surgePart = Math.floorMod(surgePart + (next && !nextWas ? 1 : -1), parts);
            Overcharge part = Overcharge.values()[surgePart];
            int level = armor.surge(part);
            mc.f_91065_.m_93063_(Component.m_237113_(ChatFormatting.GOLD + "Overcharge: "
                            + part.title.toUpperCase() + " " + level
                            + ChatFormatting.GRAY + "  -  " + part.effect(level) + "  -  "
                            + key(OVERCHARGE_UP) + "/" + key(OVERCHARGE_DOWN) + " to turn it"),
                    false);
            mc.f_91074_.m_5496_(SoundEvents.f_12490_.m_203334_(), 0.4F, 1.6F);
        }
        nextWas = next;
        prevWas = prev;
        // without overcharge, only the first tick of a press is sent
        int step = repeat(upFor) - repeat(downFor);
        // `step` lies in -25..25, so it fits the low 16 bits. If up and down are both held, their
        // repeats cancel.
        if (step != 0 && (armor.canOvercharge() || upFor == 1 || downFor == 1))
            EternityNetwork.sendToServer(new MsgArmorCommand(EntityDestroyerArmor.Command.SURGE, true,
                    ((surgePart + 1) << 16) | (step & 0xFFFF)));
        if (cut && !cutWas && armor.canOvercharge())
            EternityNetwork.sendToServer(new MsgArmorCommand(EntityDestroyerArmor.Command.SURGE, true, 32768));
        cutWas = cut;
    }

    /** Shows the absorb prompt when a Regulator is slotted and a downed foe is near. */
    private void absorbHint(EntityDestroyerArmor armor, Window res) {
        if (ItemAstralRegulator.slotted(mc.f_91074_).m_41619_())
            return;
        // Checked in this order. If several foes are down nearby, the Tribunal is named first,
        // then "them", then the In-Betweener.
        String what = EntityLivingTribunal.downedNear(mc.f_91074_) ? "the Living Tribunal"
                : (EntityOrderChaos.downedNear(mc.f_91074_) ? "them"
                        : (EntityInBetweener.fallenNear(mc.f_91074_) ? "the In-Betweener" : null));
        if (what == null)
            return;
        String text = "[" + ABSORB.m_90863_().getString() + "] Draw " + what + " into the Astral Regulator";
        LegacyGui.drawStringWithShadow(mc.f_91062_, text, (res.m_85445_() - mc.f_91062_.m_92895_(text)) / 2.0F,
                res.m_85446_() / 2.0F + 26.0F, 0xC890FF);
    }

    /**
     * Key-repeat for the surge keys: 1 on the first tick, then from tick 10 on every other
     * tick, 1 until tick 40, 5 until tick 80, then 25.
     */
    private static int repeat(int ticks) {
        // Example while held: tick 1 gives 1, ticks 2–9 give 0, tick 10 gives 1 and tick 11 gives
        // 0. Ticks 40 and 80 give 5 and 25. Two seconds of holding yields 16 steps of 1.
        if (ticks == 1)
            return 1;
        if (ticks < 10 || ticks % 2 != 0)
            return 0;
        return ticks < 40 ? 1 : (ticks < 80 ? 5 : 25);
    }

    /** The key's display name, so the advice survives rebinding. */
    private static String key(KeyMapping key) {
        return key.m_90863_().getString();
    }

    /**
     * A key counts as held if its bound keyboard key or mouse button is down on the window, or
     * if the mapping itself reports it down.
     */
    private static boolean held(KeyMapping key) {
        InputConstants.Key bound = key.getKey();
        // Keyboard and mouse bindings are both polled on the window directly, so a held button
        // still counts after the mapping's own state has been cleared.
        return (bound.m_84868_() == InputConstants.Type.KEYSYM
                && bound.m_84873_() != InputConstants.f_84822_.m_84873_()
                && InputConstants.m_84830_(
                Minecraft.m_91087_().m_91268_().m_85439_(), bound.m_84873_()))
                || (bound.m_84868_() == InputConstants.Type.MOUSE
                && GLFW.glfwGetMouseButton(Minecraft.m_91087_().m_91268_().m_85439_(),
                bound.m_84873_()) == GLFW.GLFW_PRESS)
                || key.m_90857_();
    }

    // ------------------------------------------------------------------ presentation

    /** Inside the suit, the mouse wheel pages Palladium's ability lists instead of the hotbar. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public void onMouse(InputEvent.MouseScrollingEvent event) {
        EntityDestroyerArmor armor = armor();
        if (armor == null || !armor.hidesPilot() || event.getScrollDelta() == 0.0)
            return;
        if (mc.f_91080_ != null || AbilityBarRenderer.ABILITY_LISTS.isEmpty())
            return;
        AbilityBarRenderer.scroll(event.getScrollDelta() > 0.0);
        // Nothing here clears `paged`, so once the wheel has paged, scrollHint shows only the
        // short label.
        paged = true;
        event.setCanceled(true);
    }

    /** Inside the suit, the inventory key asks the server for the suit's menu instead. */
    @SubscribeEvent
    public void onOpenGui(ScreenEvent.Opening event) {
        EntityDestroyerArmor armor = armor();
        if (armor == null || !armor.hidesPilot())
            return;
        // Both the survival and the creative inventory are replaced by the suit's menu, which the
        // server is asked to open.
        if (event.getScreen() instanceof InventoryScreen
                || event.getScreen() instanceof CreativeModeInventoryScreen) {
            event.setCanceled(true);
            EternityNetwork.sendToServer(new MsgArmorCommand(EntityDestroyerArmor.Command.MENU, true));
        }
    }

    /** Widens the FOV with the suit's lean while flying. */
    @SubscribeEvent
    public void onFov(ComputeFovModifierEvent event) {
        EntityDestroyerArmor armor = armor();
        if (armor == null || event.getPlayer() != mc.f_91074_)
            return;
        float speed = Mth.m_14036_((armor.lean(1.0F) - 0.1F) / 1.0F, 0.0F, 1.0F) * armor.flight(1.0F);
        // The modifier goes up to 1.18 at full lean and flight. With lean 0.6 and flight 1, speed
        // is 0.5 and the FOV is multiplied by 1.09.
        event.setNewFovModifier(event.getNewFovModifier() * (1.0F + 0.18F * speed));
    }

    /** Keeps sneak from reaching the pilot's own movement input while riding the suit. */
    @SubscribeEvent
    public void onInput(MovementInputUpdateEvent event) {
        if (event.getEntity() == mc.f_91074_ && armor() != null) {
            event.getInput().f_108573_ = false;
        }
    }

    /** Prints the controls once, after the suit has finished letting the pilot in. */
    private void tellControls(@Nullable EntityDestroyerArmor armor) {
        if (armor == null || armor.getState() != EntityDestroyerArmor.State.ENTER) {
            // `told` survives other suit states. It resets only once the player is out of the
            // suit, so the controls are printed once per boarding.
            told = armor != null && told;
            return;
        }
        // Printed 38 ticks into ENTER, as the suit finishes letting the pilot in.
        if (!told && armor.clientStateTicks >= 38) {
            Options settings = mc.f_91066_;
            mc.f_91065_.m_93063_(Component.m_237113_(String.format(
                            "%s punch  -  %s ray  -  %s slam  -  %s leap  -  %s charge  -  %s systems  -  hold %s to step out%s",
                            key(settings.f_92096_), key(settings.f_92095_), key(SLAM),
                            key(settings.f_92089_), key(settings.f_92091_),
                            key(settings.f_92092_), key(settings.f_92090_),
                            AbilityBarRenderer.ABILITY_LISTS.isEmpty() ? ""
                                    : "  -  mouse wheel pages your powers")),
                    false);
            told = true;
        }
    }

    /** Vanilla HUD parts hidden while the pilot is inside the suit. */
    private static final Set<ResourceLocation> HIDDEN = Set.of(
            VanillaGuiOverlay.PLAYER_HEALTH.id(), VanillaGuiOverlay.ARMOR_LEVEL.id(),
            VanillaGuiOverlay.FOOD_LEVEL.id(), VanillaGuiOverlay.AIR_LEVEL.id(),
            VanillaGuiOverlay.MOUNT_HEALTH.id(), VanillaGuiOverlay.JUMP_BAR.id());

    @SubscribeEvent
    public void onOverlay(RenderGuiOverlayEvent.Pre event) {
        EntityDestroyerArmor armor = armor();
        if (armor != null && armor.hidesPilot() && HIDDEN.contains(event.getOverlay().id())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onHud(RenderGuiEvent.Pre event) {
        EntityDestroyerArmor armor = armor();
        if (armor == null || !armor.hidesPilot())
            return;
        LegacyGL.beginGui(event.getGuiGraphics());
        try {
            Window res = event.getWindow();
            boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
            ArmorView.visor(armor, res.m_85445_(), res.m_85446_(), event.getPartialTick(), firstPerson);
            scrollHint(armor, res);
            absorbHint(armor, res);
            // Fills the exit bar as sneak is held. With 8 ticks held and a partial tick of 0.5, it
            // shows 8.5/16 ≈ 0.53. It is capped at 1 once EXIT has been sent.
            if (exitHeld > 0) {
                ArmorView.leaving(res.m_85445_(), res.m_85446_(),
                        Math.min(1.0F, (exitHeld + event.getPartialTick()) / EXIT_HOLD));
            }
            LegacyGL.color(1.0F, 1.0F, 1.0F, 1.0F);
        } finally {
            LegacyGL.end();
        }
    }

    /** Hints beside Palladium's ability bar that the mouse wheel pages the powers. */
    private void scrollHint(EntityDestroyerArmor armor, Window res) {
        AbilityBarRenderer.Position position = (AbilityBarRenderer.Position) PalladiumConfig.Client.ABILITY_BAR_POSITION.get();
        AbilityBarRenderer.AbilityList list = AbilityBarRenderer.getSelectedList();
        // no hint for a top bar while the GUI is hidden
        boolean top = position == AbilityBarRenderer.Position.TOP_LEFT
                || position == AbilityBarRenderer.Position.TOP_RIGHT;
        if (list == null || position == AbilityBarRenderer.Position.HIDDEN
                || (top && mc.f_91066_.f_92063_) || !armor.hidesPilot())
            return;
        boolean right = position == AbilityBarRenderer.Position.TOP_RIGHT
                || position == AbilityBarRenderer.Position.BOTTOM_RIGHT;
        top = top || mc.f_91080_ instanceof ChatScreen; // with chat open, the hint goes to the top
        // the full, pulsing hint until the wheel is used or 400 ticks have passed inside,
        // then a short label
        boolean tell = !paged && insideTicks < 400;
        String[] lines = tell ? new String[]{"MOUSE WHEEL", "pages your powers", "(SHIFT is the suit's)"}
                : new String[]{"WHEEL: POWERS"};
        // The bar is assumed to be 24 pixels tall when it is simple with at most one list,
        // otherwise 140.
        int bar = list.simple && AbilityBarRenderer.ABILITY_LISTS.size() <= 1 ? 24 : 140;
        // At the bottom, the hint sits above the bar. With height 240, bar 24 and three lines, y
        // is 240-24-3-24 = 189.
        int y = top ? bar + 3 : res.m_85446_() - bar - 3 - lines.length * 8;
        // The full hint pulses between 0.7 and 1.0 opacity. The short label stays at 0.75.
        float pulse = tell ? 0.85F + 0.15F * Mth.m_14031_(insideTicks * 0.25F) : 0.75F;
        LegacyGL.pushMatrix();
        LegacyGL.scale(0.75F, 0.75F, 1.0F);
        for (int i = 0; i < lines.length; i++) {
            int width = mc.f_91062_.m_92895_(lines[i]);
            // Coordinates are divided by 0.75 to undo the scale, so a right-aligned line ends 3
            // pixels from the screen edge.
            float x = right ? (res.m_85445_() - 3.0F) / 0.75F - width : 4.0F;
            // Opacity goes in the top byte of the ARGB colour. At 0.75 this is 191.
            int alpha = ((int) (255 * pulse)) << 24;
            LegacyGui.drawStringWithShadow(mc.f_91062_, lines[i],
                    x, (y + i * 8) / 0.75F, alpha | (i == 0 ? 0xFFD870 : 0xC8BCA8));
        }
        LegacyGL.popMatrix();
    }

    /**
     * While in the suit the vanilla hand is not drawn; with the pilot hidden, the suit's own
     * arms are drawn in its place.
     */
    @SubscribeEvent
    public void onHand(RenderHandEvent event) {
        EntityDestroyerArmor armor = armor();
        // Both hands are cancelled in every state but EMPTY. The suit's arms are drawn once, on
        // the main-hand pass, and only when the pilot is hidden.
        if (armor == null || armor.getState() == EntityDestroyerArmor.State.EMPTY)
            return;
        event.setCanceled(true);
        if (event.getHand() == InteractionHand.MAIN_HAND && armor.hidesPilot()) {
            LegacyGL.begin(event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
            try {
                ArmorView.arms(armor, event.getPartialTick());
            } finally {
                LegacyGL.end();
            }
        }
    }

    /** The player model is not drawn while the suit hides its pilot. */
    @SubscribeEvent
    public void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (player.m_20202_() instanceof EntityDestroyerArmor info && info.hidesPilot())
            event.setCanceled(true);
    }

    /**
     * In third person, moves the camera up to STAND_BACK further back than vanilla's distance,
     * pulled in where terrain is in the way.
     */
    @SubscribeEvent
    public void onCamera(ViewportEvent.ComputeCameraAngles event) {
        EntityDestroyerArmor armor = armor();
        CameraType view = mc.f_91066_.m_92176_();
        if (armor == null || view.m_90612_() || event.getCamera().m_90592_() != mc.f_91074_)
            return;
        float partialTick = (float) event.getPartialTick();
        Vec3 eye = mc.f_91074_.m_20299_(partialTick);
        // The look vector is flipped or kept depending on the camera type, so the ray runs from
        // the eye toward where the camera sits.
        Vec3 look = mc.f_91074_.m_20252_(partialTick).m_82490_(view.m_90613_() ? 1.0 : -1.0);
        double vanilla = 4.0, room = STAND_BACK;
        // clip against terrain out past the vanilla camera distance
        BlockHitResult wall = mc.f_91073_.m_45547_(new ClipContext(eye,
                eye.m_82549_(look.m_82490_(vanilla + STAND_BACK + 0.5)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, mc.f_91074_));
        // The room left is the wall distance minus the vanilla 4 and a 0.5 margin, clamped to
        // 0..STAND_BACK. A wall at 6.5 leaves 2.0 extra.
        if (wall.m_6662_() != HitResult.Type.MISS)
            room = Mth.m_14008_(wall.m_82450_().m_82554_(eye) - vanilla - 0.5, 0.0, STAND_BACK);
        // move the camera further back along its own axis
        event.getCamera().m_90568_(-room, 0.0, 0.0);
    }

    /**
     * With the Einherjar spear, a swing at empty air strikes the nearest living entity along
     * the look ray within reach; its id is sent to the server.
     */
    @SubscribeEvent
    public void onSwingAtAir(PlayerInteractEvent.LeftClickEmpty event) {
        Player player = event.getEntity();
        // No strike while riding anything, the suit included.
        if (player != mc.f_91074_ || !ItemEinherjarSpear.wields(player) || player.m_20159_())
            return;
        Vec3 eye = player.m_20299_(1.0F), look = player.m_20252_(1.0F);
        double reach = 5.0;
        Vec3 far = eye.m_82549_(look.m_82490_(reach));
        BlockHitResult wall = mc.f_91073_.m_45547_(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        // a struck wall limits the strike to where the blade stops; otherwise it reaches full reach
        double limit = wall.m_6662_() != HitResult.Type.MISS ? wall.m_82450_().m_82554_(eye) : reach;
        Entity best = null;
        // Starting from the wall distance means an entity behind the wall is never chosen. The
        // strict < keeps the first entity found when two tie.
        double bestDistance = limit;
        // The sweep covers the whole reach and is grown by 1 block, so the entities near the ray
        // edge are considered.
        AABB sweep = player.m_20191_().m_82363_(look.f_82479_ * reach, look.f_82480_ * reach,
                look.f_82481_ * reach).m_82400_(1.0);
        for (Entity entity : mc.f_91073_.m_45933_(player, sweep)) {
            if (!(entity instanceof LivingEntity) || !entity.m_6087_() || entity.m_20367_(player))
                continue;
            // Each hitbox is inflated by the entity's own pick margin plus 0.1 before the ray
            // test.
            AABB box = entity.m_20191_().m_82400_(entity.m_6143_() + 0.1);
            Optional<Vec3> hit = box.m_82371_(eye, far);
            // an eye already inside the inflated hitbox counts as distance zero
            double distance = box.m_82390_(eye) ? 0.0 : (hit.isPresent() ? hit.get().m_82554_(eye) : Double.MAX_VALUE);
            if (distance < bestDistance) {
                best = entity;
                bestDistance = distance;
            }
        }
        if (best != null)
            EternityNetwork.sendToServer(new MsgSpearStrike(best.m_19879_()));
    }
}
