// Stand-in for the host: a plain skeleton of the class the mod uses, not the real one.
package dev.architectury.networking.forge;

public class NetworkManagerImpl {
}
