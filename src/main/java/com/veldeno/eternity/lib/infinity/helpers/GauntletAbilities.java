/*
 * Supplies infinity gauntlet abilities to the ability system. When the entity wields a gauntlet,
 * each stone slotted in it adds its abilities to the given map through AbilityAdderHandler.
 * wielded returns the single shared PROVIDER. held returns the item in the chosen hand when that
 * item is itself a provider. Container exposes the wielded gauntlet stack as a main-hand ability
 * container.
 */
package com.veldeno.eternity.lib.infinity.helpers;

import com.veldeno.eternity.lib.infinity.api.AbilityAdderHandler;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.lib.lucraft.infinity.items.InventoryInfinityGauntlet;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityGauntlet;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemInfinityStone;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.AbilityContainerItem;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.IAbilityProvider;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class GauntletAbilities implements IAbilityProvider
{

    public static final GauntletAbilities PROVIDER = new GauntletAbilities();
    public static Ability.EnumAbilityContext CONTEXT;

    private GauntletAbilities()
    {
        // No instance will be created
    }

    @Override
    public Ability.AbilityMap addDefaultAbilities(LivingEntity player, Ability.AbilityMap map, Ability.EnumAbilityContext context)
    {
        ItemStack heldItem = GauntelHelper.wielded(player);
        // Without a wielded gauntlet the map comes back unchanged.
        if(!ItemInfinityGauntlet.is(heldItem)) return map;
        InventoryInfinityGauntlet i = new InventoryInfinityGauntlet(heldItem);
        // Every slot is checked. A slot whose stack gives no stone type is skipped, and two slots
        // holding the same type each add that type's abilities.
        for (int j = 0; j < i.getSizeInventory(); j++) {
            EnumInfinityStone stone = ItemInfinityStone.getType(i.getStackInSlot(j));
            // The context argument is not passed on, so the same abilities are added whichever
            // hand is meant.
            if (stone != null) AbilityAdderHandler.addAbilities(stone, player, map);
        }
        return map;
    }

    @Nullable
    public static IAbilityProvider wielded(LivingEntity entity)
    {
        // Uses the same gauntlet test as addDefaultAbilities and always returns the one shared
        // instance.
        return ItemInfinityGauntlet.is(GauntelHelper.wielded(entity)) ? PROVIDER : null;
    }

    @Nullable
    public static IAbilityProvider held(LivingEntity player, Ability.EnumAbilityContext context)
    {
        // OFF_HAND reads the off-hand item; every other context reads the main-hand item.
        ItemStack stack = context == Ability.EnumAbilityContext.OFF_HAND ? player.m_21206_() : player.m_21205_();
        Item item = stack.m_41720_();
        // Unlike wielded, this returns the item itself when it implements IAbilityProvider, not
        // PROVIDER.
        return item instanceof IAbilityProvider ? (IAbilityProvider)item : null;
    }


    public static final class Container extends AbilityContainerItem
    {

        public Container(LivingEntity entity, Ability.EnumAbilityContext context)
        {
            super(entity, context, EquipmentSlot.MAINHAND);
        }

        @Override
        protected ItemStack getItemStack()
        {
            // The stack comes from GauntelHelper.wielded, not from the MAINHAND slot passed to the
            // superclass.
            return GauntelHelper.wielded(this.entity);
        }

    }

}
