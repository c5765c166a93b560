// Stand-in for Minecraft 1.20.1's LocalPlayer: the client's own player, with its input from the movement keys and its connection,
// moving itself and sending its place to the server, riding what the server's player rides.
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

    /**
     * aiStep: the movement keys make the input (the game's KeyboardInput), which Forge's MovementInputUpdateEvent may
     * change, and it becomes the player's impulses and jump, by which it walks and jumps (and the server's player steers what
     * it rides); a change of the sneak key goes to the server's player too (the player command packet). Flying, it rises
     * while jump is held and sinks while sneaking, at three times its flying speed.
     */
    @Override
    public void m_8107_() {
        net.minecraft.client.Options keys = net.minecraft.client.Minecraft.m_91087_().f_91066_;
        Input input = f_108618_;
        input.f_108568_ = keys.f_92085_.m_90857_();
        input.f_108569_ = keys.f_92087_.m_90857_();
        input.f_108570_ = keys.f_92086_.m_90857_();
        input.f_108571_ = keys.f_92088_.m_90857_();
        input.f_108567_ = input.f_108568_ == input.f_108569_ ? 0 : input.f_108568_ ? 1 : -1;
        input.f_108566_ = input.f_108570_ == input.f_108571_ ? 0 : input.f_108570_ ? 1 : -1;
        input.f_108572_ = keys.f_92089_.m_90857_();
        input.f_108573_ = keys.f_92090_.m_90857_();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.MovementInputUpdateEvent(this, input));
        // The impulses stay at -1, 0 or 1 even while sneaking or using an item, unlike Minecraft,
        // which scales them down then.
        float strafe = f_20900_ = input.f_108566_, forward = f_20902_ = input.f_108567_;
        boolean shift = input.f_108573_;
        if (shift != m_6144_()) LocalConnection.enqueue(NetworkDirection.PLAY_TO_SERVER, () -> LocalConnection.player().m_20260_(shift));
        m_20260_(shift);
        boolean jump = f_20899_ = input.f_108572_;
        // A quick second jump press never turns flying on or off here, unlike Minecraft, where it
        // does so for a player allowed to fly.
        int up = m_150110_().f_35935_ ? (jump ? 1 : 0) - (shift ? 1 : 0) : 0;
        if (up != 0) m_20256_(m_20184_().m_82520_(0.0, up * m_150110_().m_35942_() * 3.0F, 0.0));
        LocalConnection.enqueue(NetworkDirection.PLAY_TO_SERVER, () -> {
            LocalConnection.player().f_20900_ = strafe;
            LocalConnection.player().f_20902_ = forward;
            LocalConnection.player().f_20899_ = jump;
        });
        super.m_8107_();
    }

    /** tick: then, unless it rides, its place goes to the server's player (the game's move packet). */
    @Override
    public void m_8119_() {
        super.m_8119_();
        double x = m_20185_(), y = m_20186_(), z = m_20189_();
        boolean onGround = m_20096_();
        // It is sent every tick, without the rotation, unlike Minecraft, which sends position and
        // rotation only when they have changed enough or after a set number of ticks.
        if (!m_20159_()) LocalConnection.enqueue(NetworkDirection.PLAY_TO_SERVER, () -> LocalConnection.player().f_8906_.handleMovePlayer(x, y, z, onGround));
    }

    /** hurt: only the server's player is hurt. */
    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return false;
    }

    /** onUpdateAbilities: whether it flies goes to the server's player (the game's abilities packet). */
    @Override
    public void m_6885_() {
        boolean flying = m_150110_().f_35935_;
        LocalConnection.enqueue(NetworkDirection.PLAY_TO_SERVER, () -> LocalConnection.player().m_150110_().f_35935_ = flying && LocalConnection.player().m_150110_().f_35936_);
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
