// Stand-in for the host: a plain skeleton of the class the mod uses, not the real one.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static class Key {
    }
    public static class Type<T> {
    }
}
