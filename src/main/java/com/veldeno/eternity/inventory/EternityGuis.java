/*
 * Registers the mod's menu types through a deferred register and opens the destroyer armor menu
 * for a player. open() acts only on the server: it finds the armor entity by id, checks that the
 * player can reach it, then sends the screen with that entity id written into the buffer. The
 * client-side factory in ARMOR_MENU reads the same int back and looks the entity up in its own
 * level, so writer and reader must agree on one int. register() hooks MENUS into the given bus so
 * the three menu types get created.
 */
package com.veldeno.eternity.inventory;

import com.veldeno.eternity.entity.EntityDestroyerArmor;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

// all our gui menus (containers), registered once.
public final class EternityGuis {

    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "eternity");

    // which container to open. passed as the id argument of open().
    public static final int ARMOR = 0;

    // the client reads the armor's entity id from the buffer
    public static final RegistryObject<MenuType<ContainerDestroyerArmor>> ARMOR_MENU = MENUS.register("destroyer_armor",
            () -> IForgeMenuType.create((id, inv, data) -> {
                // Reads the int that open() wrote, so the buffer layout on both sides has to stay
                // a single int.
                EntityDestroyerArmor armor = armor(inv.f_35978_.m_9236_(), data.readInt());
                // If the client no longer has that entity, or it is not a destroyer armor, no menu
                // is built.
                return armor != null ? new ContainerDestroyerArmor(id, inv, armor) : null;
            }));
    public static final RegistryObject<MenuType<ContainerRegenerationCradle>> CRADLE_MENU = MENUS.register("regeneration_cradle",
            () -> IForgeMenuType.create(ContainerRegenerationCradle::new));
    public static final RegistryObject<MenuType<ContainerSynthTerminal>> TERMINAL_MENU = MENUS.register("synth_terminal",
            () -> IForgeMenuType.create(ContainerSynthTerminal::new));

    private EternityGuis() {
    }

    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }

    // the armor entity a screen was opened on, if it still exists
    @Nullable
    private static EntityDestroyerArmor armor(Level world, int id) {
        Entity entity = world.m_6815_(id);
        // Any other entity type, or no entity at all for that id, gives null.
        return entity instanceof EntityDestroyerArmor ? (EntityDestroyerArmor) entity : null;
    }

    // open a gui by id. only does anything server side
    public static void open(Player player, int id, Level world, int entityId) {
        if (!(player instanceof ServerPlayer)) {
            return;
        }
        ServerPlayer mp = (ServerPlayer) player;
        // Only ARMOR is handled; for example, open(player, 1, world, 5) yields null here and opens
        // nothing.
        EntityDestroyerArmor armor = id == ARMOR ? armor(world, entityId) : null;
        // Also stops when the armor is gone or reachableBy rejects the player, so no screen is
        // sent.
        if (armor == null || !armor.reachableBy(player)) {
            return;
        }
        // The server menu wraps the armor found above, and the client rebuilds its side from the
        // entity id written into the buffer.
        NetworkHooks.openScreen(mp,
                new SimpleMenuProvider((i, inv, p) -> new ContainerDestroyerArmor(i, inv, armor),
                        Component.m_237115_("entity.eternity.destroyer_armor")),
                buf -> buf.writeInt(entityId));
    }
}
