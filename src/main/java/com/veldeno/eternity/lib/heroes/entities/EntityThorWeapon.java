/*
 * Holds a Thor weapon item as an indestructible item entity that only players passing isWorthy can
 * collect. It also blocks unworthy players from right-clicking a chest or ender chest with such an
 * entity nearby. isWorthy is shared by the pickup path in m_6096_ and by EventHandler. Because
 * EventHandler's method is not static, it must be registered as an object on the Forge event bus.
 */
package com.veldeno.eternity.lib.heroes.entities;

import com.veldeno.eternity.lib.heroes.HeroesRegistries;
import com.veldeno.eternity.lib.lucraft.infinity.EntityItemIndestructible;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Indestructible item entity for Thor's weapons; only worthy players can pick it up.
 */
public class EntityThorWeapon extends EntityItemIndestructible {

    /**
     * The advancement whose completion makes a player worthy; if it cannot be found, every player
     * failing the m_7500_ check is unworthy.
     */
    private static final ResourceLocation WORTHY = new ResourceLocation("powerborne", "worthiness/worthy");

    public Mode mode = Mode.NONE;

    // Constructor used by the EntityType factory
    public EntityThorWeapon(EntityType<? extends EntityThorWeapon> type, Level worldIn) {
        super(type, worldIn);
    }

    // Convenience constructor – resolves the EntityType from HeroesRegistries at runtime
    @SuppressWarnings("unchecked")
    public EntityThorWeapon(Level worldIn) {
        this((EntityType<? extends EntityThorWeapon>) HeroesRegistries.THOR_WEAPON.get(), worldIn);
    }

    public EntityThorWeapon(Level worldIn, double x, double y, double z, ItemStack stack) {
        this(worldIn);
        this.m_6034_(x, y, z);
        this.setItem(stack);
        this.m_146922_((float) (Math.random() * 360D));
    }

    @Override
    protected void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        // Mode is stored by enum name. A missing key gives NONE, while an unrecognised name makes
        // valueOf throw IllegalArgumentException.
        this.mode = compound.m_128441_("Mode") ? Mode.valueOf(compound.m_128461_("Mode")) : Mode.NONE;
    }

    @Override
    protected void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        compound.m_128359_("Mode", this.mode.toString());
    }

    @Nullable
    public UUID getOwner() {
        ItemStack stack = this.getItem();
        // Returns null for an empty stack, a stack without a tag, or a tag without Owner; a
        // malformed Owner string makes UUID.fromString throw.
        return !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128441_("Owner") ? UUID.fromString(stack.m_41783_().m_128461_("Owner")) : null;
    }

    public static boolean isWorthy(Player player) {
        // m_7500_ players pass at once. Otherwise only a ServerPlayer with the WORTHY advancement
        // completed counts, so any other player object is unworthy.
        if (player.m_7500_())
            return true;
        if (player instanceof ServerPlayer sp) {
            Advancement worthy = sp.f_8924_.m_129889_().m_136041_(WORTHY);
            return worthy != null && sp.m_8960_().m_135996_(worthy).m_8193_();
        }
        return false;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Pickup runs only where f_46443_ is false and m_213877_ is false; every other case
        // returns PASS.
        if (!this.m_9236_().f_46443_ && !this.m_213877_()) {
            if (!isWorthy(player)) {
                player.m_5661_(Component.m_237115_("messages.powerborne.not_worthy"), true);
                return InteractionResult.FAIL;
            } else {
                CompoundTag nbt = this.getItem().m_41784_();
                if (nbt.m_128441_("Owner")) {
                    UUID uuid = UUID.fromString(nbt.m_128461_("Owner"));
                    // A different owner only gets a message; the worthy player still takes the
                    // weapon.
                    if (!player.m_36316_().getId().equals(uuid)) {
                        player.m_5661_(Component.m_237110_("heroesexpansion.info.hammer_belongs_to", new Object[]{nbt.m_128461_("OwnerName")}), true);
                    }
                }

                // Each branch hands over its own copy of the stack. If m_36054_ cannot place it,
                // m_36176_ gets a fresh copy, and only then is the entity removed.
                if (!player.m_150109_().m_36054_(this.getItem().m_41777_())) {
                    player.m_36176_(this.getItem().m_41777_(), false);
                }

                this.m_146870_();
                return InteractionResult.SUCCESS;
            }
        } else {
            return InteractionResult.PASS;
        }
    }

    public static class EventHandler {

        // Unworthy players cannot open a chest that has a Thor weapon lying on top of it
        @SubscribeEvent
        public void onInteract(PlayerInteractEvent.RightClickBlock event) {
            BlockState state = event.getLevel().m_8055_(event.getPos());
            if (!(state.m_60734_() instanceof ChestBlock) && !(state.m_60734_() instanceof EnderChestBlock)) {
                return;
            }
            AABB box = (new AABB(event.getPos())).m_82363_(0.0D, 1.0D, 0.0D);
            // The click is cancelled only when at least one EntityThorWeapon lies in the widened
            // box and the clicking player fails isWorthy.
            if (!event.getLevel().m_45976_(EntityThorWeapon.class, box.m_82377_(1.0D, 0.0D, 1.0D)).isEmpty() && !isWorthy(event.getEntity())) {
                event.setCanceled(true);
            }
        }

    }

    /**
     * Persisted by name, so renaming a constant makes entities saved with the old name fail to
     * load.
     */
    public enum Mode {
       NONE,
       GRANT_POWER,
       FALLING
    }

}
