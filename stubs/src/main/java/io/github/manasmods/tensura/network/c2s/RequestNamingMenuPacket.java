// Stand-in for the host: the naming menu request.
package io.github.manasmods.tensura.network.c2s;

public class RequestNamingMenuPacket {
    public enum NamingType {
        SUBORDINATE, ALLY
    }
}
