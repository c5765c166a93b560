// Stand-in for DataFixerUpper: a plain type written from the mod's callers, not the real one.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
