// Stand-in for Brigadier: a plain type written from the mod's callers, not the real one.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
