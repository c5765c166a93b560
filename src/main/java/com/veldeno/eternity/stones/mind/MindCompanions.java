/*
 * Registers a companion ability type and a custom ability context whose supplier gives each player
 * an ability provider holding one companion ability per entry in a mind control list. `register`
 * adds the context and binds `provider`, which returns null for non-players and otherwise takes
 * its provider from `Eternity.proxy` or `MindControlManager`, depending on a flag of the entity's
 * level. `Listed` turns entries into tinted `Companion` abilities. Each `Companion` opens its
 * entry's menu when used on a server player and draws that entry's face as its icon.
 */
package com.veldeno.eternity.stones.mind;

import com.veldeno.eternity.Eternity;
import com.veldeno.eternity.api.Force;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityAction;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.AbilityEntry;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.AbilityContainer;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.IAbilityProvider;
import com.veldeno.eternity.stones.client.MindControlBar;
import com.veldeno.eternity.stones.network.MsgMindControlEntries;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public final class MindCompanions {

    /**
     * Set only by `register`, so it stays null until that method has run.
     */
    public static Ability.EnumAbilityContext CONTEXT;

    private MindCompanions() {
    }

    /** Registers the companion ability, one per mind-controlled being. */
    public static void onRegisterAbilities() {
        Ability.ABILITY_REGISTRY.registerAll(new AbilityEntry(Companion.class, new ResourceLocation("eternity", "mind_companion")));
    }

    /** Adds the companions ability context and its supplier. */
    public static void register() {
        Ability.addAbilityContext("ETERNITY_MIND_COMPANIONS");
        // The lookup relies on the name added on the previous line, so these two lines must stay
        // in this order.
        CONTEXT = Ability.EnumAbilityContext.valueOf("ETERNITY_MIND_COMPANIONS");
        Ability.registerSupplier(CONTEXT, MindCompanions::provider, AbilityContainer::new);
    }

    @Nullable
    private static IAbilityProvider provider(LivingEntity entity) {
        if (!(entity instanceof Player)) return null;
        // When the level flag is set, the proxy answers; otherwise `MindControlManager` builds the
        // list from the player's server-side state.
        return entity.m_9236_().f_46443_ ? Eternity.proxy.mindCompanions(entity) : MindControlManager.companions((Player) entity);
    }

    public static final class Listed implements IAbilityProvider {

        private final List<MsgMindControlEntries.Entry> entries;

        public Listed(List<MsgMindControlEntries.Entry> entries) {
            this.entries = entries;
        }

        @Override
        public Ability.AbilityMap addDefaultAbilities(LivingEntity entity, Ability.AbilityMap map, Ability.EnumAbilityContext context) {
            // Each ability is keyed "companion_" plus the entry's UUID, so entries sharing an id
            // overwrite one another and leave a single ability. An empty list adds nothing and
            // returns the map unchanged.
            for (MsgMindControlEntries.Entry entry : entries)
                map.put("companion_" + entry.id, Force.MIND_STONE.tint(new Companion(entity).of(entry)));
            return map;
        }
    }

    public static class Companion extends AbilityAction {

        @Nullable
        private MsgMindControlEntries.Entry entry;

        public Companion(LivingEntity entity) {
            super(entity);
        }

        /**
         * Binds the entry and gives the ability the title "Manage " plus the entry's name, then
         * returns this instance so it can be chained inside `tint`.
         */
        Companion of(MsgMindControlEntries.Entry entry) {
            this.entry = entry;
            this.setCustomTitle(Component.m_237113_("Manage " + entry.name));
            return this;
        }

        @Nullable
        public MsgMindControlEntries.Entry entry() {
            return entry;
        }

        @Override
        public boolean hasCooldown() {
            return false;
        }

        @Override
        public boolean action() {
            // The menu opens only for a server player with a bound entry. The method still returns
            // true when nothing was opened.
            if (entry != null && entity instanceof ServerPlayer)
                MindControlManager.openMenu((ServerPlayer) entity, entry.id);
            return true;
        }

        @Override

        @OnlyIn(Dist.CLIENT)
        public void drawIcon(Minecraft mc, GuiGraphics gui, int x, int y) {
            // An ability without a bound entry draws no icon.
            if (entry != null)
                MindControlBar.drawFace(mc, entry, x, y);
        }
    }
}
