package com.veldeno.eternity.compat;

import com.veldeno.eternity.Eternity;
import com.veldeno.eternity.entity.EntityAstralRegulator;
import com.veldeno.eternity.lib.heroes.items.HEItems;
import com.veldeno.eternity.lib.lucraft.infinity.EntityItemIndestructible;
import com.veldeno.eternity.lib.lucraft.infinity.EnumInfinityStone;
import com.veldeno.eternity.world.RelicLedger;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Keeps the relics one of a kind: a claimed relic is stamped with a UUID mark that
 * the server's {@link RelicLedger} records, and only the stack carrying that mark is
 * recognized as the genuine one.
 */
public final class Relics {

    /**
     * Tag key of the UUID that ties a stack to its ledger claim.
     */
    public static final String MARK = "EternityRelic";
    /** Tag flag set on village copies of a relic. */
    public static final String VILLAGE = "EternityVillage";

    /**
     * The relics tracked by the ledger, one claim each.
     */
    public enum Kind {
        TESSERACT("the Tesseract"),
        SOUL_STONE("the Soul Stone"),
        POWER_STONE("the Power Stone"),
        MIND_STONE("the Mind Stone"),
        REALITY_STONE("the Reality Stone"),
        TIME_STONE("the Time Stone");

        public final String title;

        Kind(String title) {
            this.title = title;
        }

        @Nullable
        public static Kind byName(String name) {
            for (Kind kind : values()) if (kind.name().equalsIgnoreCase(name)) return kind;
            return null;
        }
    }

    private Relics() {}

    /** The relic a stack IS, or null if it is not one. */
    @Nullable
    public static Kind kind(ItemStack stack) {
        if (stack.m_41619_()) return null;
        Item item = stack.m_41720_();
        // The Space Stone and the Tesseract share one claim, so only one stack of either item can
        // carry the genuine mark.
        if (HEItems.TESSERACT.is(item) || HEItems.SPACE_STONE.is(item)) return Kind.TESSERACT; // Space IS the Tesseract
        if (item == EnumInfinityStone.SOUL.getItem()) return Kind.SOUL_STONE;
        if (item == EnumInfinityStone.POWER.getItem()) return Kind.POWER_STONE;
        if (item == EnumInfinityStone.MIND.getItem()) return Kind.MIND_STONE;
        if (item == EnumInfinityStone.REALITY.getItem()) return Kind.REALITY_STONE;
        if (item == EnumInfinityStone.TIME.getItem()) return Kind.TIME_STONE;
        return null;
    }

    // ---- identity ----

    @Nullable
    public static UUID mark(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return (tag != null && tag.m_128403_(MARK)) ? tag.m_128342_(MARK) : null;
    }

    /**
     * Whether the stack is flagged as a village copy.
     */
    public static boolean isVillageCopy(ItemStack stack) {
        // The tag check comes first because an untagged stack has no tag to read.
        return stack.m_41782_() && stack.m_41783_().m_128471_(VILLAGE);
    }

    /**
     * Whether the stack may act as its relic. Non-relics, remote reads, a missing
     * overworld and unclaimed relics are all recognized; a claimed relic only when
     * the stack carries the claim's mark.
     */
    public static boolean recognized(ItemStack stack, boolean remote) {
        Kind kind = kind(stack);
        // Remote reads always pass, so only a server-side check can reject a copy.
        if (kind == null || remote) return true;
        // Before the overworld is loaded the ledger is not consulted and every stack passes.
        if (ServerLifecycleHooks.getCurrentServer().m_129783_() == null) return true;
        RelicLedger.Claim claim = RelicLedger.get().claim(kind);
        if (claim == null) return true; // unclaimed relics are recognized
        // An unmarked stack gives null, which never equals the claim's mark, so unmarked copies of
        // a claimed relic are rejected.
        return claim.mark.equals(mark(stack));
    }

    /**
     * Whether the stack is the claimed, genuine relic: its kind is claimed and it
     * carries the claim's mark.
     */
    public static boolean isTrue(ItemStack stack) {
        Kind kind = kind(stack);
        // Unlike recognized, an unclaimed relic is never true.
        if (kind == null || ServerLifecycleHooks.getCurrentServer().m_129783_() == null) return false;
        RelicLedger.Claim claim = RelicLedger.get().claim(kind);
        return claim != null && claim.mark.equals(mark(stack));
    }

    /** Whether that relic is already claimed by anyone. */
    public static boolean isClaimed(Kind kind) {
        return ServerLifecycleHooks.getCurrentServer().m_129783_() != null && RelicLedger.get().claim(kind) != null;
    }

    /**
     * Claim the relic in {@code stack} for {@code player}. Returns false -- and does
     * nothing -- if that relic is already claimed.
     */
    public static boolean claim(ItemStack stack, Player player) {
        return claim(stack, player.m_20148_(), player.m_7755_().getString());
    }

    /**
     * Claim under {@code claimant} explicitly: stamps a fresh mark on the stack and
     * records it in the ledger. Returns false if the stack is no relic, no overworld
     * is loaded, or the relic is already claimed.
     */
    public static boolean claim(ItemStack stack, UUID claimant, String name) {
        Kind kind = kind(stack);
        if (kind == null || ServerLifecycleHooks.getCurrentServer().m_129783_() == null) return false;
        RelicLedger ledger = RelicLedger.get();
        // The first claim wins; a later attempt leaves the stack unstamped.
        if (ledger.claim(kind) != null) return false;
        // A new random mark per claim, so stacks stamped under an earlier, released claim stop
        // being recognized.
        UUID mark = UUID.randomUUID();
        stamp(stack, mark);
        ledger.claims.put(kind, new RelicLedger.Claim(
                mark, claimant, name, ServerLifecycleHooks.getCurrentServer().m_129783_().m_46467_()));
        // Marks the ledger dirty so the new claim is saved with the world.
        ledger.m_77762_();
        // claiming the Space Stone marks the Tesseract opened
        if (HEItems.SPACE_STONE.is(stack.m_41720_())) opened();
        Eternity.LOG.info("{} has claimed {}.", name, kind.title);
        return true;
    }

    /** Marks the Tesseract claim opened and drops the Tesseract's last-seen entry. */
    public static void opened() {
        RelicLedger ledger = RelicLedger.get();
        RelicLedger.Claim tesseract = ledger.claim(Kind.TESSERACT);
        // Without a Tesseract claim, only the last-seen entry is dropped.
        if (tesseract != null) tesseract.opened = true;
        if (HEItems.TESSERACT.getRegistryName() != null) ledger.lastSeen.remove(HEItems.TESSERACT.getRegistryName().toString());
        ledger.m_77762_();
    }

    /** Release a claim so the relic can be claimed again. */
    public static void release(Kind kind) {
        // With no overworld loaded, nothing is released.
        if (ServerLifecycleHooks.getCurrentServer().m_129783_() == null) return;
        RelicLedger ledger = RelicLedger.get();
        // The ledger is marked dirty only when a claim was actually removed.
        if (ledger.claims.remove(kind) != null) ledger.m_77762_();
    }

    public static void stamp(ItemStack stack, UUID mark) {
        // The stack's own tag is reused when present, so other tag data survives the stamp.
        CompoundTag tag = stack.m_41782_() ? stack.m_41783_() : new CompoundTag();
        tag.m_128362_(MARK, mark);
        tag.m_128473_(VILLAGE); // a stamped relic is no longer a village copy
        stack.m_41751_(tag);
    }

    /** Flags the stack as a village copy. */
    public static void markVillageCopy(ItemStack stack) {
        CompoundTag tag = stack.m_41782_() ? stack.m_41783_() : new CompoundTag();
        tag.m_128379_(VILLAGE, true);
        stack.m_41751_(tag);
    }

    // ---- the shared indestructible test ----

    /**
     * Whether a mod-added force should leave this entity alone: indestructible item
     * entities, astral regulators, and dropped items or item frames holding an
     * indestructible item.
     */
    public static boolean protects(Entity entity) {
        // These entity types are protected outright, whatever they hold.
        if (entity instanceof EntityItemIndestructible || entity instanceof EntityAstralRegulator) return true;
        // Dropped and framed items are searched through nested gauntlets and containers via
        // RelicScanner.
        if (entity instanceof ItemEntity item) return RelicScanner.containsIndestructible(item.m_32055_());
        if (entity instanceof ItemFrame frame) return RelicScanner.containsIndestructible(frame.m_31822_());
        return false;
    }
}
