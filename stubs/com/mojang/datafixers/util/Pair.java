// Stand-in for DataFixerUpper: a plain type written from the mod's callers, not the real one.
package com.mojang.datafixers.util;

public class Pair<T, T1> {
}
