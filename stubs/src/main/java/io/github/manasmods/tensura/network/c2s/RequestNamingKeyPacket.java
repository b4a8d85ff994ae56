// Stand-in for the host: the naming key request (named only as a mixin target).
package io.github.manasmods.tensura.network.c2s;

public class RequestNamingKeyPacket {
}
