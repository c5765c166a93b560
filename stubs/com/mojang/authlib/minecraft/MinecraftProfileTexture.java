// Stand-in for authlib (com.mojang:authlib): a plain type written from the callers, not the real one.
package com.mojang.authlib.minecraft;

import java.util.Map;

/** A skin, cape or elytra texture of a profile: where it is and its metadata (e.g. model=slim). */
public class MinecraftProfileTexture {
    public enum Type { SKIN, CAPE, ELYTRA }

    private final Map<String, String> metadata;

    /**
     * The url is dropped here, while authlib's texture keeps it for getUrl and getHash.
     */
    public MinecraftProfileTexture(String url, Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public String getMetadata(String key) {
        return metadata == null ? null : metadata.get(key);
    }
}
