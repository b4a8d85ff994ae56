// Stand-in for the host: where a received payload came from and who it is about.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The server player who sent it (server side) or the client's own player (client side). */
    Player player();

    /** Runs the work on the receiving side's main thread; here, right away. */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
