// Stand-in for Minecraft 1.20.1 (the host): an armour item of a material and a type (slot); its defense is read from the
// material, using it puts it on, and worn it gives its defense as attribute modifiers.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item implements Equipable {
    private final Type type;
    private final ArmorMaterial material;
    private final int defense;
    private final float toughness;

    public ArmorItem(ArmorMaterial material, Type type, Properties properties) {
        super(properties.m_41503_(material.m_266425_(type)));
        this.material = material;
        this.type = type;
        this.defense = material.m_7366_(type);
        this.toughness = material.m_6651_();
    }

    @Override
    public EquipmentSlot m_40402_() { return type.m_266308_(); }

    // Using it puts it on: it goes into its slot and what was worn there comes into the hand (as the game's
    // swapWithEquipmentSlot, with the hand set to what it gives back); the same stack already worn stays.
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        ItemStack worn = player.m_6844_(m_40402_());
        // No Curse of Binding check on the worn piece, unlike the game's swap, which fails when it
        // has one.
        if (ItemStack.m_41728_(held, worn)) return new InteractionResultHolder<>(InteractionResult.FAIL, held);
        player.m_8061_(m_40402_(), held.m_41777_());
        player.m_21008_(hand, worn.m_41777_());
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    // Forge's item hook: in its slot the armour gives its defense and toughness (and the material's knockback resistance).
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        if (slot != m_40402_()) return super.getAttributeModifiers(slot, stack);
        // The modifier UUID is made from the type's name here, while the game's ArmorItem takes a
        // fixed UUID for each armour type.
        UUID id = UUID.nameUUIDFromBytes(("armor " + type.name).getBytes(StandardCharsets.UTF_8));
        ImmutableMultimap.Builder<Attribute, AttributeModifier> modifiers = ImmutableMultimap.builder();
        modifiers.put(Attributes.f_22284_, new AttributeModifier(id, "Armor modifier", defense, AttributeModifier.Operation.ADDITION));
        modifiers.put(Attributes.f_22285_, new AttributeModifier(id, "Armor toughness", toughness, AttributeModifier.Operation.ADDITION));
        if (material.m_6649_() > 0)
            modifiers.put(Attributes.f_22278_, new AttributeModifier(id, "Armor knockback resistance", material.m_6649_(), AttributeModifier.Operation.ADDITION));
        return modifiers.build();
    }

    @Override
    public int m_6473_() { return material.m_6646_(); }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"), CHESTPLATE(EquipmentSlot.CHEST, "chestplate"), LEGGINGS(EquipmentSlot.LEGS, "leggings"), BOOTS(EquipmentSlot.FEET, "boots");

        private final EquipmentSlot slot;
        private final String name;

        Type(EquipmentSlot slot, String name) {
            this.slot = slot;
            this.name = name;
        }

        public EquipmentSlot m_266308_() { return slot; }
    }
}
