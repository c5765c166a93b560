// Stand-in for the Infinity mod: the Palladium condition infinity:full_gauntlet (the gauntlet in use holds all six
// stones).
package net.pugmeowla.infinity.gauntlet;

import com.google.gson.JsonObject;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.condition.ConditionSerializer;
import net.threetag.palladium.util.context.DataContext;

public class FullGauntletCondition extends Condition {
    private final ConditionSerializer serializer;

    public FullGauntletCondition(ConditionSerializer serializer) {
        this.serializer = serializer;
    }

    @Override
    public boolean active(DataContext context) {
        if (!(context.getEntity() instanceof LivingEntity entity)) return false;
        ItemStack gauntlet = Gauntlet.active(entity);
        CompoundTag stones = gauntlet.m_41619_() ? null : Gauntlet.stones(gauntlet);
        if (stones == null) return false;
        for (GauntletStone stone : GauntletStone.ALL)
            if (!Gauntlet.contains(stones, stone.id().toString())) return false;
        return true;
    }

    @Override
    public ConditionSerializer getSerializer() {
        return this.serializer;
    }

    public static class Serializer extends ConditionSerializer {
        @Override
        public Condition make(JsonObject json) {
            return new FullGauntletCondition(this);
        }
    }
}
