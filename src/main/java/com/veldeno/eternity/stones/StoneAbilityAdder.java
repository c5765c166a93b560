/*
 * Supplies extra stone abilities for the holding entity. Each call builds a new list: the time
 * stone gets four time abilities, the mind stone gets mind control plus the snap mode change, the
 * soul stone gets the snap, and any other stone gets an empty list. The snap abilities are
 * registered under the ids changesnap and snap, while the others use the eternity: prefix.
 */
package com.veldeno.eternity.stones;

import anvil.infinity.api.IAbilityAdder;
import anvil.infinity.api.StoneAbility;

import com.veldeno.eternity.stones.mind.AbilityMindControl;
import com.veldeno.eternity.stones.time.AbilityResetTime;
import com.veldeno.eternity.stones.time.AbilitySlowTime;
import com.veldeno.eternity.stones.time.AbilitySpeedTime;
import com.veldeno.eternity.stones.time.AbilityTimeUnlocker;

import java.util.ArrayList;
import java.util.List;

import lucraft.mods.lucraftcore.infinity.EnumInfinityStone;

import net.minecraft.entity.EntityLivingBase;

public class StoneAbilityAdder implements IAbilityAdder {
    @Override
    public List<StoneAbility> addStoneAbilities(EntityLivingBase entity, EnumInfinityStone stone) {
        List<StoneAbility> abilities = new ArrayList<>();

        if(stone == EnumInfinityStone.TIME) {
            abilities.add(new StoneAbility("eternity:slow_time", new AbilitySlowTime(entity)));
            abilities.add(new StoneAbility("eternity:speed_time", new AbilitySpeedTime(entity)));
            abilities.add(new StoneAbility("eternity:reset_time", new AbilityResetTime(entity)));
            abilities.add(new StoneAbility("eternity:time_unlocker", new AbilityTimeUnlocker(entity)));
        } else if(stone == EnumInfinityStone.MIND) {
            abilities.add(new StoneAbility("eternity:mind_control", new AbilityMindControl(entity)));
            abilities.add(new StoneAbility("changesnap", new AbilitySnapMode(entity)));
        } else if(stone == EnumInfinityStone.SOUL) {
            abilities.add(new StoneAbility("snap", new AbilityEternitySnap(entity)));
        }

        return abilities;
    }
}
