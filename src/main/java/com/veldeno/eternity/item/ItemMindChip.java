package com.veldeno.eternity.item;

import com.veldeno.eternity.entity.SynthProgram;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The mind chip set into a synthezoid. It can carry two things: the mind of its owner
 * and a program (see {@link SynthProgram}) together with the operator who wrote it.
 *
 * The head slot also takes the plain {@link #CIRCUIT}, which holds neither mind nor
 * program.
 */
public class ItemMindChip extends Item {

    /** Palladium's circuit, also taken by a synthezoid's head slot. */
    public static final ResourceLocation CIRCUIT =
            new ResourceLocation("palladium", "vibranium_circuit");

    private static final String OWNER = "MindOf";
    private static final String OWNER_NAME = "MindOfName";
    private static final String OPERATOR = "Operator";
    private static final String OPERATOR_NAME = "OperatorName";
    private static final String PROGRAM = "Program";

    public ItemMindChip() {
        // Chips never stack.
        super(new Item.Properties().m_41487_(1).m_41486_());
    }

    /** A fresh chip holding only {@code owner}'s mind. */
    public static ItemStack of(Player owner) {
        // A new chip has only the owner's UUID and name set; it has no program or operator.
        ItemStack stack = new ItemStack(EternityItems.MIND_CHIP.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128362_(OWNER, owner.m_20148_());
        tag.m_128359_(OWNER_NAME, owner.m_36316_().getName());
        return stack;
    }

    /** A single copy of {@code chip} holding {@code owner}'s mind, replacing any previous one;
     *  a fresh chip if {@code chip} is none. */
    public static ItemStack withMind(ItemStack chip, Player owner) {
        // Anything that is not a chip, the plain circuit included, yields a new chip instead.
        if (!is(chip)) return of(owner);
        // Only one item is copied; any program and operator already on the chip stay.
        ItemStack out = chip.m_255036_(1);
        CompoundTag tag = out.m_41784_();
        tag.m_128362_(OWNER, owner.m_20148_());
        tag.m_128359_(OWNER_NAME, owner.m_36316_().getName());
        return out;
    }

    /** A copy of {@code blank} carrying {@code program}, its operator set to {@code by}.
     *  An empty program wipes the stored one, and the operator too if the chip holds no mind. */
    public static ItemStack program(ItemStack blank, SynthProgram program, Player by) {
        // Anything that is not a chip gives a fresh chip, so the program always ends up on a mind
        // chip.
        ItemStack out = is(blank) ? blank.m_255036_(1) : new ItemStack(EternityItems.MIND_CHIP.get());
        CompoundTag tag = out.m_41784_();
        if (program.isEmpty()) {
            tag.m_128473_(PROGRAM);
            // A chip that holds a mind keeps its operator when the program is wiped.
            if (owner(out) == null) {
                tag.m_128473_(OPERATOR);
                tag.m_128473_(OPERATOR_NAME);
            }
        } else {
            // Writing a program always replaces the operator with the player who wrote it.
            tag.m_128365_(PROGRAM, program.save());
            tag.m_128362_(OPERATOR, by.m_20148_());
            tag.m_128359_(OPERATOR_NAME, by.m_36316_().getName());
        }
        return out;
    }

    public static boolean is(ItemStack stack) {
        return stack.m_41720_() instanceof ItemMindChip;
    }

    /** Palladium's circuit — no mind, no program. */
    public static boolean isCircuit(ItemStack stack) {
        // An empty stack is rejected before its item is looked up in the registry.
        return !stack.m_41619_() && CIRCUIT.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    /** Either kind of brain a synthezoid's head slot takes. */
    public static boolean isBrain(ItemStack stack) {
        return isCircuit(stack) || is(stack);
    }

    /** The owner's UUID, or null if the chip holds no mind or {@code stack} is no chip. */
    @Nullable
    public static UUID owner(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Tags on items other than chips are ignored.
        return is(stack) && tag != null && tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
    }

    /** The owner's name ("" if none) — for tooltips. */
    public static String ownerName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_(OWNER_NAME);
    }

    /** Who programmed this chip — null if none is recorded. */
    @Nullable
    public static UUID operator(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return is(stack) && tag != null && tag.m_128403_(OPERATOR) ? tag.m_128342_(OPERATOR) : null;
    }

    /** The player in control — owner first, operator second, null if neither. */
    @Nullable
    public static UUID controller(ItemStack stack) {
        UUID owner = owner(stack);
        // The owner always comes first, so a chip holding a mind answers to its owner even when it
        // carries a program.
        return owner != null ? owner : operator(stack);
    }

    /** The program the chip carries — an empty program if none. */
    public static SynthProgram programOf(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing program gives a new empty SynthProgram rather than null.
        return is(stack) && tag != null && tag.m_128441_(PROGRAM)
                ? SynthProgram.load(tag.m_128469_(PROGRAM)) : new SynthProgram();
    }

    /** Whether the chip carries a program at all. */
    public static boolean isProgrammed(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return is(stack) && tag != null && tag.m_128441_(PROGRAM);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        boolean mind = owner(stack) != null;
        boolean programmed = isProgrammed(stack);
        // Program and mind use their own key, program alone uses another, and a mind alone or an
        // empty chip keeps the default key.
        String key = (mind && programmed) ? "item.eternity.mind_chip.programmed_mind"
                : programmed ? "item.eternity.mind_chip.programmed"
                : m_5671_(stack);
        return Component.m_237115_(key);
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true; // always glints
    }

    @Override
    public Rarity m_41460_(ItemStack stack) {
        return Rarity.EPIC;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        String name = ownerName(stack);
        if (!name.isEmpty()) {
            tooltip.add(Component.m_237113_("Holds the mind of ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.AQUA)));
        }
        if (isProgrammed(stack)) {
            SynthProgram program = programOf(stack);
            tooltip.add(Component.m_237113_("Program: ").m_130940_(ChatFormatting.GRAY)
                    .m_7220_(Component.m_237113_(program.name.isEmpty() ? "Untitled" : program.name)
                            .m_130940_(ChatFormatting.BLUE))
                    .m_7220_(Component.m_237113_(" (" + program.rules.size() + " rules)")
                            .m_130940_(ChatFormatting.DARK_GRAY)));
            CompoundTag tag = stack.m_41783_();
            // The operator is shown only when the chip holds no mind, matching controller().
            if (tag != null && name.isEmpty()) {
                tooltip.add(Component.m_237113_("Answers to " + tag.m_128461_(OPERATOR_NAME))
                        .m_130940_(ChatFormatting.GRAY));
            }
        }
        // An empty chip gets only this line, without the placement hints.
        if (name.isEmpty() && !isProgrammed(stack)) {
            tooltip.add(Component.m_237113_("It holds nothing.").m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            return;
        }
        tooltip.add(Component.m_237113_("Set it in a synthezoid in the Regeneration Cradle,")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        tooltip.add(Component.m_237113_("or in the head of one that is shut down.")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
    }
}
