// Stand-in for the host: ManasCore's bridge from NeoForge events to its own attribute events.
package io.github.manasmods.manascore.attribute.neoforge;

public final class NeoForgeCommonEventInvoker {
    private NeoForgeCommonEventInvoker() {
    }
}
