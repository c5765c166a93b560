package com.veldeno.eternity.item;

import com.veldeno.eternity.EternityTab;
import com.veldeno.eternity.api.EternityAPI;
import com.veldeno.eternity.api.RegulatorBeing;
import com.veldeno.eternity.api.event.RegulatorAbsorbEvent;
import com.veldeno.eternity.entity.EntityDestroyerArmor;
import com.veldeno.eternity.lib.lucraft.infinity.items.ItemIndestructible;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.Ability;
import com.veldeno.eternity.lib.lucraft.superpowers.abilities.supplier.IAbilityProvider;
import com.veldeno.eternity.world.OrderAndChaos;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.energy.IEnergyStorage;

// a regulator keeps the ids of the beings it has absorbed.
//
// this item is the carrying piece. the being logic lives in each being's RegulatorBeing.
public class ItemAstralRegulator extends ItemIndestructible implements IAbilityProvider, EternityTab.Filler {

    // the ids that stand for the beings absorbed here.
    public static final String ETERNITY = "eternity:eternity";
    /**
     * these ids are saved in the stack's tag, so changing one orphans it on existing stacks.
     */
    public static final String TRIBUNAL = "eternity:living_tribunal";
    public static final String ORDER = "eternity:master_order";
    public static final String CHAOS = "eternity:lord_chaos";
    public static final String INBETWEENER = "eternity:inbetweener";
    public static final String DEATH = "eternity:death";

    // a stack that is Charged but has no Absorbed list reads as holding ETERNITY.
    private static final String CHARGED = "Charged";
    private static final String ABSORBED = "Absorbed";

    public ItemAstralRegulator() {
        super(new Item.Properties().m_41487_(1));
        setEntitySize(0.5F, 0.5F);
    }

    public static boolean isCharged(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128471_(CHARGED);
    }

    /**
     * returns a new list each call, in stored order, and an empty one for a stack with no tag.
     */
    public static List<String> absorbed(ItemStack stack) {
        List<String> ids = new ArrayList<>();
        if (stack.m_41782_()) {
            // 8 is the string tag type. A list saved with any other element type reads as empty.
            ListTag list = stack.m_41783_().m_128437_(ABSORBED, 8);
            for (int i = 0; i < list.size(); i++) {
                ids.add(list.m_128778_(i));
            }
        }
        // example: a stack with Charged true and no Absorbed list gives [ETERNITY].
        if (ids.isEmpty() && isCharged(stack)) {
            ids.add(ETERNITY);
        }
        return ids;
    }

    // bind a being's id into the regulator and post the absorb event. no-op if it is already held.
    public static void absorb(ItemStack stack, String id) {
        // the event fires only when the id was newly added, so a repeat absorb posts nothing.
        if (store(stack, id)) {
            MinecraftForge.EVENT_BUS.post(new RegulatorAbsorbEvent(stack, id));
        }
    }

    // write the id and Charged together, without posting the event.
    // returns false if the id was already held.
    public static boolean store(ItemStack stack, String id) {
        // the list is rebuilt from absorbed(), so a Charged-only stack gets ETERNITY written out
        // first. Storing DEATH on it gives [ETERNITY, DEATH].
        List<String> ids = absorbed(stack);
        if (ids.contains(id)) {
            return false;
        }
        // the existing tag is reused so any other keys on it are kept.
        CompoundTag tag = stack.m_41782_() ? stack.m_41783_() : new CompoundTag();
        ListTag list = new ListTag();
        for (String held : ids) {
            list.add(StringTag.m_129297_(held));
        }
        list.add(StringTag.m_129297_(id));
        tag.m_128379_(CHARGED, true);
        tag.m_128365_(ABSORBED, list);
        stack.m_41751_(tag);
        return true;
    }

    // the regulator lent by the destroyer armor carrying the entity, if any
    public static ItemStack slotted(@Nullable Entity entity) {
        EntityDestroyerArmor armor = EntityDestroyerArmor.carrier(entity);
        // EMPTY when no armor carries the entity.
        return armor == null ? ItemStack.f_41583_ : armor.lentRegulator(entity);
    }

    // the regulator in the given hand, else in the other hand, else the slotted one.
    public static ItemStack raised(Player player, InteractionHand hand) {
        // order is the given hand, then the other hand, then the slotted one. The result can still
        // be EMPTY.
        ItemStack stack = player.m_21120_(hand);
        if (!(stack.m_41720_() instanceof ItemAstralRegulator)) {
            stack = player.m_21120_(hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        }
        return stack.m_41720_() instanceof ItemAstralRegulator ? stack : slotted(player);
    }

    public static boolean holdsCharged(@Nullable Entity entity) {
        if (!(entity instanceof LivingEntity)) {
            return false;
        }
        LivingEntity living = (LivingEntity) entity;
        return isChargedRegulator(living.m_21205_()) || isChargedRegulator(living.m_21206_())
                || isChargedRegulator(slotted(entity));
    }

    private static boolean isChargedRegulator(ItemStack stack) {
        return stack.m_41720_() instanceof ItemAstralRegulator && isCharged(stack);
    }

    public static boolean holdsRegulator(@Nullable Entity entity) {
        if (!(entity instanceof LivingEntity)) {
            return false;
        }
        LivingEntity living = (LivingEntity) entity;
        return living.m_21205_().m_41720_() instanceof ItemAstralRegulator
                || living.m_21206_().m_41720_() instanceof ItemAstralRegulator
                || !slotted(entity).m_41619_();
    }

    // does the entity carry this specific being, in either hand or slotted
    public static boolean holds(@Nullable Entity entity, String id) {
        if (!(entity instanceof LivingEntity)) {
            return false;
        }
        LivingEntity living = (LivingEntity) entity;
        return holdsIn(living.m_21205_(), id) || holdsIn(living.m_21206_(), id) || holdsIn(slotted(entity), id);
    }

    public static boolean holdsIn(ItemStack stack, String id) {
        return stack.m_41720_() instanceof ItemAstralRegulator && absorbed(stack).contains(id);
    }

    // a regulator holding only ETERNITY.
    public static ItemStack charged() {
        return charged(new ArrayList<String>());
    }

    // a regulator holding the given ids plus ETERNITY.
    public static ItemStack charged(List<String> already) {
        // uses store(), not absorb(), so no absorb events are posted for these ids.
        ItemStack stack = new ItemStack(EternityItems.ASTRAL_REGULATOR.get());
        for (String id : already) {
            store(stack, id);
        }
        // ETERNITY goes last. If it is already in the list, store() returns false and it is not
        // doubled.
        store(stack, ETERNITY);
        return stack;
    }

    // like charged(), but also posts the absorb event for ETERNITY
    public static ItemStack contained(List<String> already) {
        ItemStack stack = charged(already);
        // posted even when ETERNITY was already in the list.
        MinecraftForge.EVENT_BUS.post(new RegulatorAbsorbEvent(stack, ETERNITY));
        return stack;
    }

    public static ItemStack fullest() {
        ItemStack stack = new ItemStack(EternityItems.ASTRAL_REGULATOR.get());
        // this array order is the order written to the Absorbed list.
        for (String id : new String[]{INBETWEENER, ORDER, CHAOS, ETERNITY, TRIBUNAL, DEATH}) {
            store(stack, id);
        }
        return stack;
    }

    @Override
    public void fillTab(CreativeModeTab.Output output) {
        // three entries: empty, holding ETERNITY only, and holding all six ids.
        output.m_246342_(new ItemStack(this));
        output.m_246342_(charged());
        output.m_246342_(fullest());
    }

    // epic once charged, rare before
    @Override
    public Rarity m_41460_(ItemStack stack) {
        return isCharged(stack) ? Rarity.EPIC : Rarity.RARE;
    }

    @Override
    public Ability.AbilityMap addDefaultAbilities(LivingEntity entity, Ability.AbilityMap abilities, Ability.EnumAbilityContext context) {
        // only the OFF_HAND context reads the off hand; every other context reads the main hand.
        ItemStack stack = context == Ability.EnumAbilityContext.OFF_HAND ? entity.m_21206_() : entity.m_21205_();
        if (stack.m_41720_() == this && isCharged(stack)) {
            grant(entity, abilities, absorbed(stack));
        }
        return abilities;
    }

    // give each held being's powers.
    public static void grant(LivingEntity entity, Ability.AbilityMap abilities, List<String> held) {
        // an id with no matching being grants nothing.
        for (RegulatorBeing being : EternityAPI.beings()) {
            if (held.contains(being.id)) {
                being.grant(entity, abilities);
            }
        }
    }

    // right-click: try to absorb a nearby being
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        return new InteractionResultHolder<>(release(world, player, stack, hand), stack);
    }

    // the same, when used on a being
    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // a target that is not a being returns PASS without trying, so the normal interaction goes
        // on.
        if (EternityAPI.beings().stream().anyMatch(being -> being.is(target))
                && release(player.m_9236_(), player, stack, hand) == InteractionResult.SUCCESS) {
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    private static InteractionResult release(Level world, Player player, ItemStack stack, InteractionHand hand) {
        if (world.f_46443_) {
            // the client only predicts: SUCCESS swings the arm when a being is near
            List<String> held = absorbed(stack);
            boolean any = EternityAPI.beings().stream().anyMatch(being -> being.near(player, held));
            return any ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        // a player that is not a ServerPlayer gets PASS on the server.
        return player instanceof ServerPlayer ? raise((ServerPlayer) player, stack, hand) : InteractionResult.PASS;
    }

    // let each being try to absorb in turn; otherwise hand over to OrderAndChaos.
    public static InteractionResult raise(ServerPlayer mp, ItemStack stack, InteractionHand hand) {
        // held is read once, before any being runs. The first being whose tryAbsorb returns true
        // wins, and the rest are not tried.
        List<String> held = absorbed(stack);
        for (RegulatorBeing being : EternityAPI.beings()) {
            if (being.tryAbsorb(mp, stack, hand, held)) {
                return InteractionResult.SUCCESS;
            }
        }
        // reached only when no being absorbed.
        return OrderAndChaos.INSTANCE.regulatorRaised(mp) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    // the base rate plus every held being's share, capped at Integer.MAX_VALUE.
    public static int energyPerTick(ItemStack stack) {
        // summed in a long so large shares cannot wrap. Example: 10_000 plus two shares of
        // 2_000_000_000 is 4_000_010_000, which returns 2_147_483_647.
        long rate = 10_000L;
        List<String> ids = absorbed(stack);
        for (RegulatorBeing being : EternityAPI.beings()) {
            if (ids.contains(being.id)) {
                rate += being.energyPerTick;
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, rate);
    }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        return new RegulatorEnergy(stack);
    }

    // each tick, push up to energyPerTick into the other energy items in the player's inventory.
    @Override
    public void m_6883_(ItemStack stack, Level world, Entity entity, int slot, boolean selected) {
        // energy moves on the server only, and only for players.
        if (world.f_46443_ || !(entity instanceof Player)) {
            return;
        }
        Player player = (Player) entity;
        int budget = energyPerTick(stack);
        // the loop stops early once the budget reaches 0.
        for (int i = 0; i < player.m_150109_().m_6643_() && budget > 0; i++) {
            ItemStack other = player.m_150109_().m_8020_(i);
            // skips this stack and every other regulator, so regulators never feed each other.
            if (other.m_41619_() || other == stack || other.m_41720_() == this) {
                continue;
            }
            IEnergyStorage storage = other.getCapability(ForgeCapabilities.ENERGY).orElse(null);
            if (storage != null && storage.canReceive()) {
                // subtracts only what the storage accepted, so the leftover budget moves on to the
                // next item.
                budget -= storage.receiveEnergy(budget, false);
            }
        }
    }

    // only an uncharged regulator shows a tooltip.
    @OnlyIn(Dist.CLIENT)
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        // a charged stack adds no lines at all.
        if (!isCharged(stack)) {
            tooltip.add(Component.m_237113_("Built to hold what should never be released.").m_130944_(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC));
            tooltip.add(Component.m_237113_(formatEnergy(energyPerTick(stack)) + " FE/t").m_130940_(ChatFormatting.GOLD));
        }
    }

    // condense large values for the tooltip.
    public static String formatEnergy(long fe) {
        // examples: 2_147_483_647 gives "2.15B", 12_345_678 gives "12.35M", 150_000_000 gives
        // "150M", 1_500 gives "2k" and 999_999 gives "1000k". The default locale sets the decimal
        // mark.
        if (fe >= 1_000_000_000L) {
            return String.format("%.2fB", fe / 1_000_000_000D);
        }
        if (fe >= 1_000_000L) {
            // no decimals from a hundred million up
            return String.format(fe >= 100_000_000L ? "%.0fM" : "%.2fM", fe / 1_000_000D);
        }
        if (fe >= 1_000L) {
            return String.format("%.0fk", fe / 1_000D);
        }
        return String.valueOf(fe);
    }
}
