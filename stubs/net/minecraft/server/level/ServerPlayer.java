// Stand-in for Minecraft 1.20.1 (the host): a plain ServerPlayer written from the mod's callers.
// It has a connection (set by the host) whose send goes to the network stand-in, its server, its game mode, a
// respawn point, and it keeps every message it is told (system messages and client messages) in a list the host prints.
// Closing its menu closes the screen its client shows over it; each tick its open menu sends its changes to the client's, and
// closes when no longer valid.
// When the logged-in player dies its client opens the death screen; PlayerList's respawn brings the same player back.
// Its client moves it (ServerGamePacketListenerImpl takes the place it sends, and measures its falls); its own travel only
// runs its motion on, as the game's puts it back in its place after its tick.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl f_8906_;
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_;
    private final List<Component> messages = new ArrayList<>();
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    @Nullable private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    // ---- what the player is told ----

    @Override
    public void m_213846_(Component message) { messages.add(message); }

    @Override
    public void m_5661_(Component message, boolean actionBar) { messages.add(message); }

    public void m_240418_(Component message, boolean overlay) { messages.add(message); }

    /** The player of an integrated server plays as its operator (level 4). */
    @Override
    protected int m_8088_() { return f_8924_ != null && !f_8924_.m_6982_() ? 4 : 0; }

    /** Everything this player has been told, in order (the host prints and clears it). */
    public List<Component> messages() { return messages; }

    // ---- game mode ----

    public boolean m_143403_(GameType mode) {
        if (f_8941_.m_9290_() == mode) return false;
        PlayerEvent.PlayerChangeGameModeEvent event = new PlayerEvent.PlayerChangeGameModeEvent(this, f_8941_.m_9290_(), mode);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        mode = event.getNewGameMode();
        f_8941_.set(mode);
        // Invulnerability and mayBuild stay as they were, where the game's updatePlayerAbilities
        // also sets them for the mode.
        m_150110_().f_35936_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        if (!m_150110_().f_35936_) m_150110_().f_35935_ = false;
        if (mode == GameType.SPECTATOR) m_150110_().f_35935_ = true;
        m_150110_().f_35937_ = mode == GameType.CREATIVE;
        // The client is not sent the mode itself, and a spectator keeps riding, unlike the game's,
        // which sends a game-event packet and stops riding.
        m_6885_();
        return true;
    }

    /** onUpdateAbilities: its client's player is sent its abilities (the game's abilities packet). */
    @Override
    public void m_6885_() {
        // Only the local connection's player is updated, and flying and walking speeds are not
        // copied, though the game's abilities packet carries them.
        if (this != LocalConnection.player()) return;
        Abilities a = m_150110_();
        boolean flying = a.f_35935_, mayfly = a.f_35936_, instabuild = a.f_35937_, maybuild = a.f_35938_;
        LocalConnection.enqueue(NetworkDirection.PLAY_TO_CLIENT, () -> {
            Abilities to = Minecraft.m_91087_().f_91074_.m_150110_();
            to.f_35935_ = flying;
            to.f_35936_ = mayfly;
            to.f_35937_ = instabuild;
            to.f_35938_ = maybuild;
        });
    }

    @Override
    public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }

    @Override
    public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }

    public PlayerAdvancements m_8960_() { return advancements; }

    // ---- respawn and connection ----

    @Nullable
    public BlockPos m_8961_() { return respawnPosition; }

    public ResourceKey<Level> m_8963_() { return respawnDimension; }

    public boolean m_9232_() { return disconnected; }

    /** Called by the host when the player leaves. */
    public void m_9230_() { this.disconnected = true; }

    /**
     * Does nothing; Forge's asks for the tab-list name through an event and sends it to all
     * players.
     */
    public void refreshTabListName() {
    }

    /** tick: as the game's, then the open menu sends its changes to the client, and closes when no longer valid for the player
     * (its stillValid: out of reach, or its block or body gone) */
    @Override
    public void m_8119_() {
        super.m_8119_();
        f_36096_.m_38946_();
        if (!f_36096_.m_6875_(this)) m_6915_();
    }

    /** travel: as the game's, though a player with a client stays where the client last put it (its motion runs on). */
    @Override
    public void m_7023_(Vec3 travel) {
        double x = m_20185_(), y = m_20186_(), z = m_20189_();
        boolean onGround = m_20096_();
        Level level = m_9236_();
        super.m_7023_(travel);
        if (f_8906_ == null || level != m_9236_()) return;
        m_6034_(x, y, z);
        m_6853_(onGround);
    }

    /** checkFallDamage: a player's falls are measured from its client's moves instead (doCheckFallDamage). */
    @Override
    protected void m_7840_(double y, boolean onGround, BlockState state, BlockPos pos) {
    }

    /** doCheckFallDamage: a move its client sent, down by y, counts to its fall, as checkFallDamage does. */
    public void doCheckFallDamage(double y, boolean onGround) {
        BlockPos below = BlockPos.m_274561_(m_20185_(), m_20186_() - 0.2, m_20189_());
        super.m_7840_(y, onGround, m_9236_().m_8055_(below), below);
    }

    /** closeContainer: its client closes the screen shown over the menu too, as the game's close packet does */
    @Override
    public void m_6915_() {
        doCloseContainer();
        if (this == LocalConnection.player()) LocalConnection.enqueue(NetworkDirection.PLAY_TO_CLIENT, () -> Minecraft.m_91087_().f_91074_.clientSideCloseContainer());
    }

    /** The menu closes on the server alone, as when its client closed it. */
    public void doCloseContainer() {
        super.m_6915_();
    }

    /** die: the logged-in player's client is told, and opens the death screen */
    @Override
    public void m_6667_(DamageSource source) {
        boolean wasDead = dead;
        super.m_6667_(source);
        if (wasDead || !dead || LocalConnection.player() != this) return;
        Component message = source.m_6157_(this);
        boolean hardcore = m_9236_().m_6106_().m_5466_();
        LocalConnection.enqueue(NetworkDirection.PLAY_TO_CLIENT, () -> Minecraft.m_91087_().m_91152_(new DeathScreen(message, hardcore)));
    }

    /** Host (PlayerList's respawn): this same player (players are not copied) is alive again at full health, with no effects,
     * placed in the level as a new player would be. */
    public void respawnAt(ServerLevel level, double x, double y, double z) {
        m_9236_().removeEntity(this);
        dead = false;
        f_20919_ = 0;
        m_21153_(m_21233_());
        m_21219_();
        m_20095_();
        m_183634_();
        m_20256_(Vec3.f_82478_);
        reviveCaps();
        unsetRemovedInternal();
        setLevelInternal(level);
        m_7678_(x, y, z, m_146908_(), m_146909_());
        level.m_7967_(this);
    }

    // ---- moving between levels ----

    /** Places this same player (players are not copied) and moves it into the level. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != m_9236_() && !canTravelTo(level)) return;
        // No position is sent to the client here, where the game's sends a teleport through the
        // connection.
        m_7678_(x, y, z, yRot, xRot);
        if (level != m_9236_()) moveTo(level);
    }

    @Override
    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        // The player is neither dismounted nor woken first, as the game's does before moving it.
        m_8999_(level, x, y, z, yRot, xRot);
        return true;
    }

    @Nullable
    @Override
    public Entity changeDimension(ServerLevel destination, @Nullable ITeleporter teleporter) {
        // Leaving the End for the overworld takes the same path as any move here; the game's
        // instead removes the player and shows the credits.
        if (destination == m_9236_() || !canTravelTo(destination)) return null;
        // The teleporter says where the player arrives (with none, it keeps its place) and places it there.
        ITeleporter porter = teleporter != null ? teleporter : new ITeleporter() {};
        PortalInfo info = porter.getPortalInfo(this, destination, level -> new PortalInfo(m_20182_(), m_20184_(), m_146908_(), m_146909_()));
        if (info == null) return null;
        return porter.placeEntity(this, (ServerLevel) m_9236_(), destination, info.f_77678_, spawnPortal -> {
            m_7678_(info.f_77676_.f_82479_, info.f_77676_.f_82480_, info.f_77676_.f_82481_, info.f_77678_, info.f_77679_);
            m_20256_(info.f_77677_);
            moveTo(destination);
            return this;
        });
    }

    // As in Forge: EntityTravelToDimensionEvent may stop a move to another level.
    private boolean canTravelTo(ServerLevel destination) {
        return !MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, destination.m_46472_()));
    }

    // The same player leaves its level for the destination; PlayerChangedDimensionEvent follows.
    private void moveTo(ServerLevel destination) {
        ResourceKey<Level> from = m_9236_().m_46472_();
        m_142467_(RemovalReason.CHANGED_DIMENSION);
        m_9236_().removeEntity(this);
        setLevelInternal(destination);
        unsetRemovedInternal();
        // The client is sent nothing about the new level, where the game's sends a respawn packet
        // and the level's info.
        destination.m_7967_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, destination.m_46472_()));
    }
}
