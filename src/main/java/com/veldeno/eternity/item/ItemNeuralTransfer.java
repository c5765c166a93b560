package com.veldeno.eternity.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * Neural Transfer Device - a helmet that can hold one circuit in its NBT, together with the
 * game-time stamps of the transfer running on it. Right-clicking a loaded device takes the
 * circuit back out.
 */
public class ItemNeuralTransfer extends ArmorItem {
    private static final String TEXTURE = "eternity:textures/models/armor/neural_transfer_device.png";

    /* NBT keys. */
    /** Compound: the circuit currently in the device, absent when the device is empty. */
    public static final String CHIP = "Chip";
    /** Long, game-time: when the circuit was inserted. */
    public static final String INSERTED = "Inserted";
    /** Long, game-time: when the current run started. */
    public static final String SINCE = "Since";
    /** Int: how many ticks the run takes. */
    public static final String TOTAL = "Total";
    /** Long, game-time: set when the circuit was taken out after a finished run. */
    public static final String EJECTED = "Ejected";

    /* Animation timings, in ticks. */
    public static final int RAISED = 9;
    public static final int SLIDE = 11;
    public static final int SEATED = 15;
    public static final int LOWERED = 25;
    /**
     * restart() backdates SINCE by this many ticks.
     */
    public static final int BOOT = 17;
    /**
     * progress() subtracts READY, so a run shows no progress for its first 30 ticks after SINCE.
     */
    public static final int READY = 30;
    public static final int EJECT = 12;

    /** Sentinel for a stamp that has not happened yet, safely before any real game time. */
    private static final long NEVER = -(1L << 61);

    public ItemNeuralTransfer() {
        super(Material.INSTANCE, ArmorItem.Type.HELMET,
            new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    /**
     * One fixed texture for every slot and layer type.
     */
    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return TEXTURE;
    }

    /** The circuit currently held by this device, or {@link ItemStack#EMPTY} when the device is empty. */
    public static ItemStack chip(ItemStack device) {
        CompoundTag tag = device.m_41783_();
        // A missing tag or missing CHIP key gives EMPTY; the stack is rebuilt from the stored
        // compound on every call.
        return tag != null && tag.m_128441_(CHIP) ? ItemStack.m_41712_(tag.m_128469_(CHIP)) : ItemStack.f_41583_;
    }

    /** Whether a circuit is installed. */
    public static boolean loaded(ItemStack device) {
        CompoundTag tag = device.m_41783_();
        return tag != null && tag.m_128441_(CHIP);
    }

    /** Stores a single copy of {@code chip} in the device and starts a run that takes {@code total} ticks. */
    public static void insert(ItemStack device, ItemStack chip, long now, int total) {
        // Unlike the readers, insert and restart create the tag when it is absent.
        CompoundTag tag = device.m_41784_();
        tag.m_128365_(CHIP, chip.m_255036_(1).m_41739_(new CompoundTag()));
        tag.m_128356_(INSERTED, now);
        tag.m_128356_(SINCE, now);
        tag.m_128405_(TOTAL, total);
        // A fresh insert drops any stamp from an earlier ejection, so ejected() reads NEVER until
        // the next ejection.
        tag.m_128473_(EJECTED);
    }

    /** Restarts the run clock, backdated by the boot beat. */
    public static void restart(ItemStack device, long now) {
        // With SINCE at now - 17, the 30-tick READY offset in progress() has 13 ticks left, so
        // progress starts counting 13 ticks after a restart instead of 30.
        device.m_41784_().m_128356_(SINCE, now - BOOT);
    }

    /** Pulls the circuit out and resets the device to empty. {@code eject} records the ejection time. */
    public static ItemStack take(ItemStack device, long now, boolean eject) {
        // Read before the keys are removed, since CHIP is gone afterwards.
        ItemStack out = chip(device);
        CompoundTag tag = device.m_41783_();
        // A device that never held a circuit has no tag; take then returns EMPTY and creates no
        // tag.
        if (tag != null) {
            tag.m_128473_(CHIP);
            tag.m_128473_(INSERTED);
            tag.m_128473_(SINCE);
            tag.m_128473_(TOTAL);
            // EJECTED is always cleared first, so a take with eject false also drops an older
            // ejection stamp.
            tag.m_128473_(EJECTED);
            if (eject) {
                tag.m_128356_(EJECTED, now);
            }
        }
        return out;
    }

    /** Game time the current run began, or {@link #NEVER} when unset. */
    public static long since(ItemStack device) {
        return time(device, SINCE);
    }

    /** Game time the current circuit was inserted, or {@link #NEVER} when unset. */
    public static long inserted(ItemStack device) {
        return time(device, INSERTED);
    }

    /** Game time the circuit was ejected, or {@link #NEVER} when unset. */
    public static long ejected(ItemStack device) {
        return time(device, EJECTED);
    }

    private static long time(ItemStack device, String key) {
        CompoundTag tag = device.m_41783_();
        // A missing key gives NEVER, not zero, so an absent stamp sorts before every real game
        // time.
        return tag != null && tag.m_128441_(key) ? tag.m_128454_(key) : NEVER;
    }

    /** Run length, never below one so the progress division stays defined. */
    public static int total(ItemStack device) {
        CompoundTag tag = device.m_41783_();
        // The outer max also turns a stored zero or negative run length into 1.
        return Math.max(1, tag == null ? 1 : tag.m_128451_(TOTAL));
    }

    /**
     * Fraction of the run completed, clamped to [0, 1]. {@code time} may be fractional (partial ticks).
     */
    public static float progress(ItemStack device, double time) {
        // Example: since 1000, total 200, time 1130 gives (1130 - 1000 - 30) / 200 = 0.5. Anything
        // before 1030 clamps to 0. An unset SINCE makes the numerator huge, so a device without a
        // run reports 1.
        return (float) Math.max(0, Math.min(1, (time - since(device) - READY) / total(device)));
    }

    /**
     * The device as it is worn, or {@link ItemStack#EMPTY}: the head slot first, then any Curios
     * slot when Curios is installed.
     */
    public static ItemStack worn(LivingEntity entity) {
        ItemStack head = entity.m_6844_(EquipmentSlot.HEAD);
        // The head slot wins, so a device in both the head slot and a Curios slot returns the head
        // one.
        if (head.m_41720_() instanceof ItemNeuralTransfer) {
            return head;
        }
        // CuriosApi is only reached when the curios mod id is loaded.
        if (!ModList.get().isLoaded("curios")) {
            return ItemStack.f_41583_;
        }
        // The first matching curio is used; no Curios inventory or no match gives EMPTY.
        return CuriosApi.getCuriosInventory(entity).resolve()
            .flatMap(curios -> curios.findFirstCurio(stack -> stack.m_41720_() instanceof ItemNeuralTransfer))
            .map(SlotResult::stack)
            .orElse(ItemStack.f_41583_);
    }

    /**
     * Right-clicking a loaded device takes the circuit out and hands it to the player; an empty
     * device behaves like a normal helmet.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack device = player.m_21120_(hand);
        if (!loaded(device)) {
            return super.m_7203_(level, player, hand);
        }
        // The circuit moves and the sounds play only when f_46443_ is false; otherwise only the
        // result below is returned.
        if (!level.f_46443_) {
            // A manual removal passes false, so it leaves no EJECTED stamp.
            ItemStack chip = take(device, level.m_46467_(), false);
            // When the inventory cannot take the circuit, it is dropped at the player instead of
            // being discarded.
            if (!player.m_150109_().m_36054_(chip)) {
                player.m_36176_(chip, false);
            }
            level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(), SoundEvents.f_12012_, SoundSource.PLAYERS, 0.5f, 1.9f);
            level.m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.5f, 0.8f);
        }
        // The same device stack is handed back, now emptied in place.
        return InteractionResultHolder.m_19092_(device, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip,
                        TooltipFlag flag) {
        ItemStack chip = chip(stack);
        if (!chip.m_41619_()) {
            tooltip.add(Component.m_237113_("Holds a ").m_130940_(ChatFormatting.GRAY)
                .m_7220_(chip.m_41786_().m_6881_().m_130940_(ChatFormatting.AQUA)));
            tooltip.add(Component.m_237113_("Right-click to take it out.").m_130940_(ChatFormatting.DARK_GRAY));
            return;
        }
        tooltip.add(Component.m_237113_("Wear it and right-click a Vibranium Circuit").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("to copy your mind onto it.").m_130940_(ChatFormatting.GRAY));
    }

    private enum Material implements ArmorMaterial {
        INSTANCE;

        @Override
        public int m_266425_(ArmorItem.Type slotType) {return 220;}

        @Override
        public int m_7366_(ArmorItem.Type slotType) {return 1;}

        @Override
        public int m_6646_() {return 12;}

        @Override
        public SoundEvent m_7344_() {return SoundEvents.f_11679_;}

        /**
         * Any item in the forge:ingots/vibranium tag matches this ingredient.
         */
        @Override
        public Ingredient m_6230_() {return Ingredient.m_204132_(ItemTags.create(new ResourceLocation("forge", "ingots/vibranium")));}

        @Override
        public String m_6082_() {return "eternity:neural_transfer_device";}

        @Override
        public float m_6651_() {return 0;}

        @Override
        public float m_6649_() {return 0;}
    }
}
