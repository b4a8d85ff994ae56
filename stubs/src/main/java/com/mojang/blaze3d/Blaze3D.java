// Stand-in for the host: the render clock, in seconds.
package com.mojang.blaze3d;

public final class Blaze3D {
    private Blaze3D() {
    }

    public static double getTime() {
        return System.nanoTime() / 1.0E9;
    }
}
