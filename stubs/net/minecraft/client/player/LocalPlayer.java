// Stand-in for Minecraft 1.20.1's LocalPlayer: the client's own player, with its input and connection, riding what the
// server's player rides.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;

public class LocalPlayer extends AbstractClientPlayer {
    /** connection */
    public final ClientPacketListener f_108617_;
    /** input */
    public Input f_108618_ = new Input();
    private Entity vehicle;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection, com.mojang.authlib.GameProfile profile) {
        super(level, profile);
        this.f_108617_ = connection;
    }

    /** Host: the vehicle of the server's player, which the client's level shares (so the client player is on no passenger list). */
    public void setVehicle(Entity vehicle) {
        this.vehicle = vehicle;
    }

    /** getVehicle */
    @Override
    public Entity m_20202_() {
        return vehicle;
    }

    /** isPassenger */
    @Override
    public boolean m_20159_() {
        return vehicle != null;
    }

    /** travel: this player follows the server's, which moves as this one would. */
    @Override
    public void m_7023_(net.minecraft.world.phys.Vec3 travel) {
    }

    /** closeContainer: the server's player closes its menu too */
    public void m_6915_() {
        LocalConnection.enqueue(NetworkDirection.PLAY_TO_SERVER, () -> LocalConnection.player().doCloseContainer());
        clientSideCloseContainer();
    }

    /** Back to the inventory menu, with no screen open, as when the server closes the menu. */
    public void clientSideCloseContainer() {
        this.f_36096_ = this.f_36095_;
        net.minecraft.client.Minecraft.m_91087_().m_91152_(null);
    }
}
