// Stand-in for the host: small maths helpers.
package net.minecraft.util;

import net.minecraft.core.Vec3i;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180);
    public static final float RAD_TO_DEG = (float) (180 / Math.PI);

    private Mth() {
    }

    /**
     * Exact Math.sin and Math.cos here; the host's Mth.sin and Mth.cos read a precomputed table,
     * so results differ slightly.
     */
    public static float sin(float a) { return (float) Math.sin(a); }

    public static float cos(float a) { return (float) Math.cos(a); }

    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static int floor(double v) { return (int) Math.floor(v); }

    public static int floor(float v) { return (int) Math.floor(v); }

    public static int ceil(double v) { return (int) Math.ceil(v); }

    public static int ceil(float v) { return (int) Math.ceil(v); }

    /**
     * Exact Math.atan2 here; the host's Mth.atan2 is a faster approximation, so angles can differ
     * slightly.
     */
    public static double atan2(double y, double x) { return Math.atan2(y, x); }

    public static int abs(int v) { return Math.abs(v); }

    public static float abs(float v) { return Math.abs(v); }

    public static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static long clamp(long v, long min, long max) { return Math.min(Math.max(v, min), max); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static double clamp(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float lerp(float t, float a, float b) { return a + t * (b - a); }

    public static double lerp(double t, double a, double b) { return a + t * (b - a); }

    public static double clampedLerp(double a, double b, double t) { return t < 0 ? a : t > 1 ? b : lerp(t, a, b); }

    public static float wrapDegrees(float degrees) {
        float d = degrees % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static int wrapDegrees(int degrees) {
        int d = degrees % 360;
        if (d >= 180) d -= 360;
        if (d < -180) d += 360;
        return d;
    }

    public static float degreesDifference(float from, float to) { return wrapDegrees(to - from); }

    public static float rotLerp(float t, float from, float to) { return from + t * wrapDegrees(to - from); }

    public static double square(double v) { return v * v; }

    public static float square(float v) { return v * v; }

    public static int square(int v) { return v * v; }

    public static double length(double x, double y, double z) { return Math.sqrt(x * x + y * y + z * z); }

    public static int sign(double v) { return v == 0 ? 0 : v > 0 ? 1 : -1; }

    public static boolean equal(double a, double b) { return Math.abs(b - a) < 1.0E-5; }

    public static boolean equal(float a, float b) { return Math.abs(b - a) < 1.0E-5F; }

    public static int positiveModulo(int a, int b) { return Math.floorMod(a, b); }

    public static double frac(double v) { return v - Math.floor(v); }

    /** A stable hash of a position, used to pick per-block variants. */
    public static long getSeed(Vec3i pos) { return getSeed(pos.getX(), pos.getY(), pos.getZ()); }

    public static long getSeed(int x, int y, int z) {
        long seed = (long) (x * 3129871) ^ (long) z * 116129781L ^ (long) y;
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }
}
