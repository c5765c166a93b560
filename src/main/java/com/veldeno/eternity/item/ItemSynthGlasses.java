/*
 * Defines a single-stack helmet-slot armor item backed by its own private armor material. The
 * constructor ties the item to that material and the HELMET type. The texture override points
 * every render at one fixed armor texture, and the tooltip prints two fixed gray lines.
 */
package com.veldeno.eternity.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

/**
 * Synth Glasses - a helmet-slot armor piece.
 */
public class ItemSynthGlasses extends ArmorItem {
    /**
     * One texture serves every entity, slot and layer, because getArmorTexture ignores all its
     * arguments.
     */
    private static final String TEXTURE = "eternity:textures/models/armor/synth_glasses.png";

    public ItemSynthGlasses() {
        super(Material.INSTANCE, ArmorItem.Type.HELMET,
            new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return TEXTURE;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip,
                        TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Worn, a power links you to every synthezoid").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("that answers to you.").m_130940_(ChatFormatting.GRAY));
    }

    /**
     * A single-constant enum gives one shared material instance for every stack of these glasses.
     */
    private enum Material implements ArmorMaterial {
        INSTANCE;

        /**
         * The slot type is ignored, so this value is the same for every armor type; the same holds
         * for the next method.
         */
        @Override
        public int m_266425_(ArmorItem.Type slotType) {return 165;}

        @Override
        public int m_7366_(ArmorItem.Type slotType) {return 1;}

        @Override
        public int m_6646_() {return 10;}

        @Override
        public SoundEvent m_7344_() {return SoundEvents.f_11677_;}

        /**
         * The repair ingredient is found through the forge ingots/vibranium item tag, so any item
         * carrying that tag matches.
         */
        @Override
        public Ingredient m_6230_() {return Ingredient.m_204132_(ItemTags.create(new ResourceLocation("forge", "ingots/vibranium")));}

        /**
         * The namespaced string here is the material's own identifier and is separate from the
         * texture path above.
         */
        @Override
        public String m_6082_() {return "eternity:synth_glasses";}

        @Override
        public float m_6651_() {return 0;}

        @Override
        public float m_6649_() {return 0;}
    }
}
