// Stand-in for Minecraft 1.20.1 (the host): a skull's block entity (SkullBlockEntity); the stand-in has no profile service, so a looked-up profile comes back as it was given, written from the mod's callers.
package net.minecraft.world.level.block.entity;

import com.mojang.authlib.GameProfile;
import java.util.function.Consumer;

public class SkullBlockEntity {
    public static void m_155738_(GameProfile profile, Consumer<GameProfile> done) { done.accept(profile); }
}
