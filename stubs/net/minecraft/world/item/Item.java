// Stand-in for Minecraft 1.20.1 (the host): a plain Item written from the mod's callers (with the Forge hooks it overrides).
// It keeps its properties (stack size, durability, rarity, fire resistance); using, drawing and sounds do nothing.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraft.core.registries.BuiltInRegistries;

public class Item implements ItemLike {
    protected static final UUID f_41374_ = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final UUID f_41375_ = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final boolean fireResistant;
    // Forge: the item's client extensions (IClientItemExtensions); ClientProxy sets it by reflection under this name.
    private Object renderProperties;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
    }

    @Override
    public Item m_5456_() { return this; }

    /** The registry name (vanilla and mod items share the one item registry). */
    @Nullable
    ResourceLocation key() {
        return BuiltInRegistries.f_257033_.m_7981_(this);
    }

    /** The holder of this item in the item registry (an unbound one while the item is not registered). */
    public Holder.Reference<Item> m_204114_() {
        ResourceLocation key = key();
        if (key == null) return Holder.Reference.standAlone(ResourceKey.m_135785_(Registries.f_256913_, null));
        return (Holder.Reference<Item>) BuiltInRegistries.f_257033_.m_263177_(this);
    }

    public String m_5524_() {
        ResourceLocation key = key();
        return key == null ? "item.unregistered" : "item." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
    }

    public String m_5671_(ItemStack stack) { return m_5524_(); }

    public Component m_41466_() { return Component.m_237115_(m_5524_()); }

    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); }

    public int m_41459_() { return maxStackSize; }

    public int m_41462_() { return maxDamage; }

    public boolean m_41465_() { return maxDamage > 0; }

    /**
     * The rarity ignores enchantments, unlike the game's Item, which raises common and uncommon to
     * rare and rare to epic when the stack is enchanted.
     */
    public Rarity m_41460_(ItemStack stack) { return rarity; }

    /**
     * Never shines, unlike the game's Item, whose stack glints when enchanted.
     */
    public boolean m_5812_(ItemStack stack) { return false; }

    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }

    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }

    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
    }

    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) { return stack; }

    public void m_5929_(Level level, LivingEntity user, ItemStack stack, int remaining) {
    }

    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public int m_8105_(ItemStack stack) { return 0; }

    public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }

    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }

    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) { return false; }

    /** getDestroySpeed: how fast it breaks the block (1 for an item that isn't its tool) */
    public float m_8102_(ItemStack stack, BlockState state) { return 1.0F; }

    /** isCorrectToolForDrops: whether a block wanting a tool drops for it */
    public boolean m_8096_(BlockState state) { return false; }

    public boolean m_6832_(ItemStack stack, ItemStack repair) { return false; }

    public int m_6473_() { return 0; }

    // ---- Forge's item hooks ----

    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) { return ImmutableMultimap.of(); }

    /**
     * Always false, unlike Forge's default, which asks whether the enchantment's category fits the
     * item.
     */
    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) { return false; }

    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) { return !oldStack.equals(newStack); }

    /** Forge: whether a use goes on with the new stack in the hand: while it is the same item. */
    public boolean canContinueUsing(ItemStack oldStack, ItemStack newStack) { return oldStack.m_41720_() == newStack.m_41720_(); }

    /** Forge: whether the item can do the action (shields say so for shield_block). */
    public boolean canPerformAction(ItemStack stack, ToolAction toolAction) { return false; }

    @Nullable
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) { return null; }

    /** Forge: the item's client extensions, as set (null: none). */
    public Object getRenderPropertiesInternal() { return renderProperties; }

    @Nullable
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) { return null; }

    public boolean hasCustomEntity(ItemStack stack) { return false; }

    @Nullable
    public Entity createEntity(Level level, Entity location, ItemStack stack) { return null; }

    @Override
    public String toString() {
        ResourceLocation key = key();
        return key == null ? getClass().getSimpleName() : key.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;

        public Properties m_41487_(int size) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            this.maxStackSize = size;
            return this;
        }

        public Properties m_41503_(int durability) {
            this.maxDamage = durability;
            this.maxStackSize = 1;
            return this;
        }

        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties m_41486_() {
            this.fireResistant = true;
            return this;
        }
    }
}
