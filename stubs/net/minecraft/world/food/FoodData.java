// Stand-in for Minecraft 1.20.1 (the host): a player's food level, saturation and exhaustion; a fed player heals over time,
// which uses up its saturation, then its food (no starving).
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public int m_38702_() { return foodLevel; }

    public void m_38705_(int level) { this.foodLevel = level; }

    public void m_38717_(float saturation) { this.saturationLevel = saturation; }

    public void m_38707_(int food, float saturationModifier) {
        this.foodLevel = Math.min(food + foodLevel, 20);
        this.saturationLevel = Math.min(saturationLevel + food * saturationModifier * 2.0F, foodLevel);
    }

    public void m_38703_(float exhaustion) { this.exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F); }

    // tick, as the game's: exhaustion past 4 costs saturation, then food; while the naturalRegeneration rule is on, a hurt player
    // with full food and some saturation heals every 10 ticks (by a sixth of its saturation, up to 1), with 18 food or more every 80 (by 1).
    public void m_38710_(Player player) {
        // Difficulty is not checked, unlike the game's FoodData, which spends no saturation or
        // food on Peaceful.
        if (exhaustionLevel > 4.0F) {
            this.exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) this.saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else this.foodLevel = Math.max(foodLevel - 1, 0);
        }
        boolean regen = player.m_9236_().m_46469_().m_46207_(GameRules.f_46139_) && player.m_21223_() < player.m_21233_();
        boolean fast = regen && saturationLevel > 0.0F && foodLevel >= 20;
        if (!fast && !(regen && foodLevel >= 18)) this.tickTimer = 0;
        else if (++tickTimer >= (fast ? 10 : 80)) {
            float spent = fast ? Math.min(saturationLevel, 6.0F) : 6.0F;
            player.m_5634_(fast ? spent / 6.0F : 1.0F);
            m_38703_(spent);
            this.tickTimer = 0;
        }
    }

    public void m_38715_(CompoundTag tag) {
        if (tag.m_128425_("foodLevel", 99)) {
            this.foodLevel = tag.m_128451_("foodLevel");
            this.saturationLevel = tag.m_128457_("foodSaturationLevel");
            this.exhaustionLevel = tag.m_128457_("foodExhaustionLevel");
        }
    }

    /**
     * foodTickTimer is neither saved nor loaded, unlike the game's FoodData, so the heal timer
     * restarts from 0.
     */
    public void m_38719_(CompoundTag tag) {
        tag.m_128405_("foodLevel", foodLevel);
        tag.m_128350_("foodSaturationLevel", saturationLevel);
        tag.m_128350_("foodExhaustionLevel", exhaustionLevel);
    }
}
