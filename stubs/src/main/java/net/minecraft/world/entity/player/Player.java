// Stand-in for the host: a plain skeleton of the class the mod uses, not the real one.
package net.minecraft.world.entity.player;

public class Player {
}
