package com.obnonor.util;

/**
 * Turns a route's slope (rise over run, 0.05 for a 5% grade) into a machine level.
 */
public class LevelConverter {
    // Flat or downhill ground is the lowest level. Resistance rises one level per percent of
    // grade from 0 up to 10; speed levels rise one per percent from 1 (Alt: one per half percent)
    // up to 24.
    public static byte toResistanceLevel(double slope) {
        return clamp(Math.round(slope * 100), 0, 10);
    }

    public static byte toSpeedLevel(double slope) {
        return clamp(1 + Math.round(slope * 100), 1, 24);
    }

    public static byte toSpeedLevelAlt(double slope) {
        return clamp(1 + Math.round(slope * 200), 1, 24);
    }

    private static byte clamp(long level, int min, int max) {
        return (byte) Math.max(min, Math.min(max, level));
    }
}
