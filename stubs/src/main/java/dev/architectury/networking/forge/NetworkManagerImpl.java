// Stand-in for the host: the platform side of the network manager (the client's registry lookups).
package dev.architectury.networking.forge;

import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;

public final class NetworkManagerImpl {
    private static Supplier<? extends HolderLookup.Provider> clientRegistries = () -> null;

    private NetworkManagerImpl() {}

    public static HolderLookup.Provider getClientRegistryAccess() { return clientRegistries.get(); }

    /** The launcher sets where the client's registry lookups come from. */
    public static void setClientRegistryAccess(Supplier<? extends HolderLookup.Provider> supplier) { clientRegistries = supplier; }
}
