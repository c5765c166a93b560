package com.veldeno.eternity.mixin.palladium;

import com.veldeno.eternity.client.gui.SynthBar;
import com.veldeno.eternity.lib.infinity.api.AbilityAdderHandler;
import com.veldeno.eternity.lib.infinity.helpers.GauntelHelper;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.palladium.LucraftPowers;
import com.veldeno.eternity.stones.StonePowers;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.pugmeowla.infinity.gauntlet.stone.StoneDefinition;
import net.threetag.palladium.client.screen.AbilityBarRenderer;
import net.threetag.palladium.power.ability.AbilityInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbilityBarRenderer.class, remap = false)
public abstract class AbilityBarRendererMixin {

    // Everything that is not a stone power goes after them, in
    // Palladium's existing order.
    private static final int ELSE = Integer.MAX_VALUE;

    /**
     * Sorts in place the list getAbilityLists returns, so that list must be mutable.
     */
    @Inject(method = "getAbilityLists", at = @At("RETURN"))
    private static void eternity$byStone(CallbackInfoReturnable<List<AbilityBarRenderer.AbilityList>> cir) {

        Minecraft mc = Minecraft.m_91087_();

        List<AbilityBarRenderer.AbilityList> lists = cir.getReturnValue();

        // Nothing to reorder without a local player or with fewer than two lists.
        if (mc.f_91074_ == null || lists.size() < 2) return;

        // bare-handed keeps the order Palladium built.
        if (GauntelHelper.wielded(mc.f_91074_).m_41619_()) return;

        // Java's sort is stable, so ties keep their order.
        lists.sort(Comparator.comparingInt(AbilityBarRendererMixin::eternity$place));
    }

    // Draws over the indicator of bars using the Synthezoid texture.
    @Inject(method = "renderIndicator", at = @At("TAIL"))
    private static void eternity$litIndicator(AbilityBarRenderer.AbilityList list, Minecraft mc, GuiGraphics gui, PoseStack pose,
                                              AbilityBarRenderer.Position position, ResourceLocation texture, boolean simple, CallbackInfo ci) {

        // Bars with any other texture stay as Palladium drew them.
        if (!SynthBar.ours(texture)) return;

        SynthBar.indicator(gui, SynthBar.link(list.getPowerHolder()));
    }

    // Draws over the slots of bars using the Synthezoid texture.
    @Inject(method = "renderAbilitiesOverlay", at = @At("TAIL"))
    private static void eternity$litSlots(Minecraft mc, GuiGraphics gui, PoseStack pose,
                                          AbilityBarRenderer.Position position, AbilityInstance[] abilities, ResourceLocation texture,
                                          boolean simple, CallbackInfo ci) {

        // Same texture check as for the indicator.
        if (!SynthBar.ours(texture)) return;

        SynthBar.slots(gui, abilities, simple);
    }

    // Sort key: the gauntlet power first, then each stone's own power followed by
    // the other lists tied to that stone, everything else last.
    private static int eternity$place(AbilityBarRenderer.AbilityList list) {

        // Lists with no power go last.
        if (list.getPower() == null) return ELSE;

        if (StonePowers.isGauntletPower(list.getPower().getId())) return 0;

        StoneDefinition stone = StonePowers.stoneOf(list.getPower().getId());
        // A negative order counts as 0. With order 2 a stone power gets 1 + 2 * 2 = 5, and lists
        // tied to that stone get 2 + 2 * 2 = 6, so they follow it directly.
        if (stone != null) return 1 + 2 * Math.max(0, StonePowers.order(stone));

        // Otherwise the stone is read off the group of the abilities the list displays.
        for (AbilityInstance instance : list.getDisplayedAbilities()) {

            // Null entries and entries that mirror to no Ability are skipped, and the search goes
            // on.
            Ability ability = instance == null ? null : LucraftPowers.mirror(instance);

            EnumInfinityStone type = ability == null ? null : AbilityAdderHandler.stoneOfGroup(ability.getGroup());

            StoneDefinition definition = type == null ? null : StonePowers.definition(type);

            if (definition != null) return 2 + 2 * Math.max(0, StonePowers.order(definition));

            // only the first mirrored ability decides.
            if (ability != null) break;
        }

        // No stone found: the list falls in with the rest, in Palladium's order.
        return ELSE;
    }
}
