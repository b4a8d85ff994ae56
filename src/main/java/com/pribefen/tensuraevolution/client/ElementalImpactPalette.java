/*
 * Maps element indices 0 to 4 to RGB impact colours; any other index throws
 * IllegalArgumentException.
 */
package com.pribefen.tensuraevolution.client;

public final class ElementalImpactPalette {
    public static int color(int element) {
        return switch (element) {
            case 0 -> 0xFF783B;
            case 1 -> 0x9CDDFF;
            case 2 -> 0xC5EDE0;
            case 3 -> 0xC7AB83;
            case 4 -> 0xB1E6FF;
            default -> throw new IllegalArgumentException("Invalid element");
        };
    }

    private ElementalImpactPalette() {
    }
}
