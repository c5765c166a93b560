/*
 * Defines one armor item class whose four pieces share a single anonymous material, with per-piece
 * durability and protection picked by the equipment slot's index. The constructor turns the given
 * slot into an armor type. getAttributeModifiers adds a knockback-resistance bonus only while a
 * piece sits in its own slot, keyed by a per-slot UUID from STEADY. Rendering uses one shared
 * texture and a per-slot client model, and the tooltip adds a single gold line.
 */
package com.veldeno.eternity.item;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.veldeno.eternity.client.gl.LegacyModelBiped;
import com.veldeno.eternity.client.render.ModelEinherjarArmor;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Einherjar palace-guard armor. Each piece steadies the wearer against knockback.
 */
public class ItemEinherjarArmor extends ArmorItem {

    /**
     * Shared by every piece. Both arrays are indexed by the slot index of the piece's type, in the
     * boots, legs, chest, helm order noted beside them.
     */
    public static final ArmorMaterial MATERIAL = new ArmorMaterial() {
        private static final int[] DURABILITY = {13, 15, 16, 11}; // boots, legs, chest, helm
        private static final int[] PROTECTION = {4, 7, 9, 4};

        @Override
        public int m_266425_(ArmorItem.Type type) {
            // Durability is the base value times 42: boots 13 * 42 = 546, leggings 630, chestplate
            // 672, helmet 462.
            return DURABILITY[type.m_266308_().m_20749_()] * 42;
        }

        @Override
        public int m_7366_(ArmorItem.Type type) {
            // Protection is 4, 7, 9 and 4 in that same order, 24 for a full set.
            return PROTECTION[type.m_266308_().m_20749_()];
        }

        @Override
        public int m_6646_() {
            return 18;
        }

        @Override
        public SoundEvent m_7344_() {
            return SoundEvents.f_11676_;
        }

        @Override
        public Ingredient m_6230_() {
            // Repairs with the same item the spear accepts in its repair check.
            return Ingredient.m_43929_(new ItemLike[]{Items.f_42417_});
        }

        @Override
        public String m_6082_() {
            return "eternity:einherjar";
        }

        @Override
        public float m_6651_() {
            return 3.5F;
        }

        @Override
        public float m_6649_() {
            return 0.0F;
        }
    };

    /**
     * One texture for every slot and layer; getArmorTexture ignores its arguments and returns it.
     */
    private static final String TEXTURE = "eternity:textures/entity/einherjar.png";

    // One stable UUID per piece (boots, legs, chest, helm) for the knockback modifiers.
    private static final UUID[] STEADY = {
            UUID.fromString("5e3c1d6a-8f0b-4c1e-9a54-2b7d6e0f1a01"),
            UUID.fromString("5e3c1d6a-8f0b-4c1e-9a54-2b7d6e0f1a02"),
            UUID.fromString("5e3c1d6a-8f0b-4c1e-9a54-2b7d6e0f1a03"),
            UUID.fromString("5e3c1d6a-8f0b-4c1e-9a54-2b7d6e0f1a04")
    };

    public ItemEinherjarArmor(String name, EquipmentSlot slot) {
        super(MATERIAL, type(slot), new Item.Properties());
    }

    /**
     * The default branch sends any slot other than head, chest or legs, hand slots included, to
     * boots, so an unexpected slot yields boots rather than an error.
     */
    private static ArmorItem.Type type(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> ArmorItem.Type.HELMET;
            case CHEST -> ArmorItem.Type.CHESTPLATE;
            case LEGS -> ArmorItem.Type.LEGGINGS;
            default -> ArmorItem.Type.BOOTS;
        };
    }

    @Override
    public Rarity m_41460_(ItemStack stack) {
        return Rarity.RARE;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        // Copies the superclass modifiers into a new mutable multimap, so the bonus is added
        // without touching the map super returned.
        Multimap<Attribute, AttributeModifier> modifiers =
                LinkedHashMultimap.create(super.getAttributeModifiers(slot, stack));

        // The bonus applies only for the slot this piece is worn in. Each slot has its own UUID,
        // so the four modifiers stack instead of replacing one another: a full set adds 4 * 0.15 =
        // 0.6.
        if (slot == m_40402_()) {
            // Every piece adds a bit of knockback resistance.
            modifiers.put(Attributes.f_22278_, new AttributeModifier(STEADY[slot.m_20749_()],
                    "Einherjar steadiness", 0.15, AttributeModifier.Operation.ADDITION));
        }
        return modifiers;
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return TEXTURE;
    }

    @OnlyIn(Dist.CLIENT)
    @Nullable
    public LegacyModelBiped getArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot,
                                          @Nullable LegacyModelBiped original) {
        // The model comes from ModelEinherjarArmor for the given slot; the passed-in original
        // model is ignored.
        return ModelEinherjarArmor.of(slot);
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Worn by the Einherjar, Asgard's palace guard.")
                .m_130940_(ChatFormatting.GOLD));
    }
}
