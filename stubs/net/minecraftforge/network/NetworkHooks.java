// Stand-in for Forge 1.20.1 (networking): a small working replacement written from the mod's callers, not the real one.
package net.minecraftforge.network;

import java.util.function.Consumer;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Entity spawning and menu opening for the in-process host. */
public class NetworkHooks {
    private static int containerCounter;

    /** The in-process host shares entities between its sides and sends no vanilla packets, so there is no spawn packet. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        // Returns null in this stub, unlike Forge, which builds a spawn packet carrying the
        // entity's extra spawn data.
        return null;
    }

    /** Opens the server-side menu for the player, then its client makes its own menu of the same type from the extra data
     * and opens the screen registered for that type. */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        // One counter here is shared by all players, while Forge steps a separate counter on each
        // ServerPlayer.
        containerCounter = containerCounter % 100 + 1;
        int windowId = containerCounter;
        AbstractContainerMenu menu = containerSupplier.m_7208_(windowId, player.m_150109_(), player);
        if (menu == null) return;
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extraData);
        // Only sets the menu, where Forge also closes the open menu first, calls initMenu and
        // posts PlayerContainerEvent.Open.
        player.f_36096_ = menu;
        MenuType<?> type = menu.m_6772_();
        Component title = containerSupplier.m_5446_();
        LocalConnection.enqueue(NetworkDirection.PLAY_TO_CLIENT, () -> openOnClient(type, windowId, title, extraData));
    }

    private static <T extends AbstractContainerMenu> void openOnClient(MenuType<T> type, int windowId, Component title, FriendlyByteBuf extraData) {
        Minecraft minecraft = Minecraft.m_91087_();
        MenuScreens.getScreenFactory(type).ifPresent(factory -> {
            Inventory inventory = minecraft.f_91074_.m_150109_();
            T menu = type.create(windowId, inventory, extraData);
            minecraft.f_91074_.f_36096_ = menu;
            minecraft.m_91152_(factory.m_96214_(menu, inventory, title));
        });
    }
}
