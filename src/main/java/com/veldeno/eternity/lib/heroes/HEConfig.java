/*
 * Holds world-generation switches as one public static category object with two public boolean
 * fields, both defaulting to true.
 */
package com.veldeno.eternity.lib.heroes;

public final class HEConfig {

    public static final WorldGeneration worldGeneration = new WorldGeneration();

    private HEConfig() {
    }

    public static final class WorldGeneration {
        public boolean GENERATE_NORSE_VILLAGES = true;
        public boolean GENERATE_TESSERACT = true;
    }
}
