// Stand-in for the Infinity mod: the Palladium condition infinity:gauntlet_skin (the gauntlet in use has the
// named skin, kept in its "Skin" tag).
package net.pugmeowla.infinity.gauntlet;

import com.google.gson.JsonObject;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.condition.ConditionSerializer;
import net.threetag.palladium.util.context.DataContext;
import net.threetag.palladium.util.property.PalladiumProperty;
import net.threetag.palladium.util.property.StringProperty;

public class GauntletSkinCondition extends Condition {
    private final String skin;
    private final ConditionSerializer serializer;

    public GauntletSkinCondition(String skin, ConditionSerializer serializer) {
        this.skin = skin;
        this.serializer = serializer;
    }

    @Override
    public boolean active(DataContext context) {
        if (!(context.getEntity() instanceof LivingEntity entity)) return false;
        ItemStack gauntlet = Gauntlet.active(entity);
        CompoundTag tag = gauntlet.m_41619_() ? null : gauntlet.m_41783_();
        return tag != null && this.skin.equals(tag.m_128461_("Skin"));
    }

    @Override
    public ConditionSerializer getSerializer() {
        return this.serializer;
    }

    public static class Serializer extends ConditionSerializer {
        public static final PalladiumProperty<String> SKIN = new StringProperty("skin").configurable("The gauntlet skin");

        public Serializer() {
            withProperty(SKIN, "");
        }

        @Override
        public Condition make(JsonObject json) {
            return new GauntletSkinCondition(getProperty(json, SKIN), this);
        }
    }
}
