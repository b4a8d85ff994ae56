// Stand-in for the host: the id under which a ManasCore storage is saved.
package io.github.manasmods.manascore.storage.api;

import net.minecraft.resources.ResourceLocation;

public record StorageKey<T>(ResourceLocation id, Class<T> type) {
}
