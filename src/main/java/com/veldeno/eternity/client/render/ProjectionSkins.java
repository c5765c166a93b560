package com.veldeno.eternity.client.render;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Resolves the face a holographic mind shows. When a soul is being projected we want the <em>mind's own</em> appearance:
 *
 * <ol>
 *   <li>If they're online, use their real skin (the connection list already has it).</li>
 *   <li>Otherwise use their fetched skin, falling back to Minecraft's deterministic skin for that UUID until it arrives.</li>
 * </ol>
 */
@OnlyIn(Dist.CLIENT)
public final class ProjectionSkins {

    private ProjectionSkins() {}

    /** A resolved face: the skin texture plus whether it uses the slim (3-px arm) model. */
    public static record Skin(ResourceLocation texture, boolean slim) {}

    /** Asynchronously-filled cache of skins fetched by UUID. */
    private static final Map<UUID, Skin> FETCHED = new ConcurrentHashMap<>();
    /**
     * UUIDs are only ever added here and never removed. Each mind is fetched at most once, and a
     * fetch that yields no skin is never retried.
     */
    private static final Map<UUID, Boolean> ASKED = new ConcurrentHashMap<>();

    /**
     * @param mind the UUID of the mind being projected, or null
     * @param self the UUID whose default skin is used when {@code mind} is null
     * @return a skin for that mind, using a fetched skin or the per-UUID default in the meantime
     */
    public static Skin of(@Nullable UUID mind, UUID self) {
        if (mind != null) {
            // 1) Use the real skin if the player is online — we already have it in the connection list
            Minecraft mc = Minecraft.m_91087_();
            // The connection is absent outside a world. In that case the online lookup is skipped.
            PlayerInfo info = mc.m_91403_() == null ? null : mc.m_91403_().m_104949_(mind);
            if (info != null && info.m_105335_()) {
                return new Skin(info.m_105337_(), "slim".equals(info.m_105336_()));
            }

            // 2) Otherwise use (or kick off a fetch for) their real Mojang skin by UUID
            Skin fetched = FETCHED.get(mind);
            if (fetched != null) {
                return fetched;
            }
            // This returns immediately, so the caller still gets the default skin below until a
            // later call finds the fetched one.
            fetch(mind);
        }

        // 3) Placeholder: the deterministic default while the fetch resolves (or if they stay offline)
        UUID by = mind != null ? mind : self;
        // The default is derived from the UUID, so the same mind always shows the same
        // placeholder.
        return new Skin(DefaultPlayerSkin.m_118627_(by), "slim".equals(DefaultPlayerSkin.m_118629_(by)));
    }

    /**
     * Resolve a skin <em>by name</em>, for minds that know their Minecraft name but not their UUID. The name is resolved to a
     * profile, then the real skin is fetched and cached by name.
     *
     * @param name     the mind's Minecraft name
     * @param fallback the skin to wear until the real one resolves
     */
    public static Skin byName(String name, Skin fallback) {
        Minecraft mc = Minecraft.m_91087_();
        PlayerInfo info = mc.m_91403_() == null ? null : mc.m_91403_().m_104938_(name);
        if (info != null && info.m_105335_()) {
            return new Skin(info.m_105337_(), "slim".equals(info.m_105336_()));
        }

        // Lowercasing with the root locale makes names that differ only in case share one entry,
        // regardless of the default locale.
        String key = name.toLowerCase(java.util.Locale.ROOT);
        Skin seen = NAMED.get(key);
        if (seen != null) {
            return seen;
        }
        // putIfAbsent is atomic, so only the first caller for a name starts the lookup.
        if (ASKED_NAMES.putIfAbsent(key, Boolean.TRUE) == null) {
            // SkullBlockEntity resolves a name -> GameProfile, which we then hand to the
            // SkinManager to fetch + map the actual model/texture.
            net.minecraft.world.level.block.entity.SkullBlockEntity.m_155738_(
                new com.mojang.authlib.GameProfile(null, name),
                resolved -> {
                    // A lookup that returns no profile or no id caches nothing. Since the name
                    // stays in ASKED_NAMES, the fallback is returned for it from then on.
                    if (resolved != null && resolved.getId() != null) {
                        // Registration with the skin manager is handed to the client thread.
                        mc.execute(() -> mc.m_91109_().m_118817_(resolved, (type, tex, prof) -> {
                            if (type == com.mojang.authlib.minecraft.MinecraftProfileTexture.Type.SKIN) {
                                NAMED.put(key, new Skin(tex, "slim".equals(prof.getMetadata("model"))));
                            }
                        }, false));
                    }
                });
        }
        return fallback;
    }

    private static final Map<String, Skin> NAMED = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ASKED_NAMES = new ConcurrentHashMap<>();

    /** Fetch the player's real skin via the session service by UUID, caching the result. */
    private static void fetch(UUID mind) {
        // This is the same once-only guard as byName: concurrent callers for one UUID start a
        // single fetch.
        if (ASKED.putIfAbsent(mind, Boolean.TRUE) != null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        CompletableFuture
            .supplyAsync(() -> mc.m_91108_().fillProfileProperties(new GameProfile(mind, null), false), Util.m_183991_())
            .thenAcceptAsync(profile -> mc.m_91109_().m_118817_(profile, (type, tex, prof) -> {
                // The callback can report other texture types, and only the skin is stored.
                if (type == MinecraftProfileTexture.Type.SKIN) {
                    FETCHED.put(mind, new Skin(tex, "slim".equals(prof.getMetadata("model"))));
                }
            }, false), mc);
    }
}
