/*
 * Turns the horizontal offset between two points into one of eight compass words, and capitalises
 * such a word for the start of a sentence.
 */
package com.veldeno.eternity.story;

import java.util.Locale;

import net.minecraft.world.phys.Vec3;

/**
 * Names the way from one point to another the way a person would say it: one of the eight
 * compass points, "north" to "north-west". Minecraft's north is -Z and east is +X.
 */
public final class Compass {

    private static final String[] POINTS = {
            "north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};

    private Compass() {
    }

    /** The bare lower-case bearing from from to to, heights ignored; no offset at all gives "north". */
    public static String of(Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_;
        double dz = to.f_82481_ - from.f_82481_;
        // Degrees clockwise from north: 0 north, 90 east, 180 south, 270 west. 0 - dz rather than
        // -dz, so no offset gives +0 and atan2 reads north, not the 180 of -0.
        double bearing = Math.toDegrees(Math.atan2(dx, 0.0D - dz));
        // Each point covers 45 degrees centred on it, and floorMod folds negative bearings in.
        // From (0,0) to x=1, z=-1 gives atan2(1, 1) = 45, round(1) = 1, north-east; to x=-1, z=0
        // gives -90, round(-2) = -2, floorMod 6, west.
        int point = (int) Math.floorMod(Math.round(bearing / 45.0D), 8L);
        return POINTS[point];
    }

    /** The text with its first letter upper-cased: "north-east" gives "North-east". */
    public static String capital(String text) {
        if (text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }
}
