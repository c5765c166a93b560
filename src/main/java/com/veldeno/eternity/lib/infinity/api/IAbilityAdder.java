/*
 * A contract for supplying the abilities one infinity stone type grants to a given entity.
 */
package com.veldeno.eternity.lib.infinity.api;

import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

public interface IAbilityAdder {

    List<StoneAbility> addStoneAbilities(LivingEntity entity, EnumInfinityStone stoneType);

}
