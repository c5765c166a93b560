// Stand-in for authlib: a plain type written from the mod's callers, not the real one.
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
    public static class Type {
    }
}
