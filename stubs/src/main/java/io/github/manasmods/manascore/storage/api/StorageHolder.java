// Stand-in for the host: an object that carries ManasCore storages and can sync them to a player.
package io.github.manasmods.manascore.storage.api;

import net.minecraft.server.level.ServerPlayer;

public interface StorageHolder {
    /** Sends the holder's storages to the player; in-process there is nothing to send. */
    default void manasCore$sync(ServerPlayer player) {
    }
}
