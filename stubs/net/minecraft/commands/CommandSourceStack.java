// Stand-in for Minecraft 1.20.1 (the host): who runs a command, where and with what permission (CommandSourceStack); what it is told reaches its entity (a player's received messages), or standard output when it has none, written from the mod's callers.
package net.minecraft.commands;

import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    @Nullable private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;

    public CommandSourceStack(@Nullable Entity entity, Vec3 position, ServerLevel level, int permissionLevel, String textName, MinecraftServer server) {
        this.entity = entity; this.position = position; this.level = level; this.permissionLevel = permissionLevel; this.textName = textName; this.server = server;
    }

    @Nullable public Entity m_81373_() { return entity; }
    public Vec3 m_81371_() { return position; }
    public ServerLevel m_81372_() { return level; }
    public MinecraftServer m_81377_() { return server; }
    public String m_81368_() { return textName; }
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    public void m_243053_(Component message) {
        if (entity != null) entity.m_213846_(message); else System.out.println(message.getString());
    }
    /**
     * broadcastToOps is ignored here, while the game's also tells the server's operators when it
     * is true.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) { m_243053_(message.get()); }
    public void m_81352_(Component message) { m_243053_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED)); }
}
