// Stand-in for the host: builds attribute tooltips (a mixin target here; no tooltip is built).
package net.neoforged.neoforge.common.util;

public final class AttributeUtil {
    private AttributeUtil() {
    }
}
