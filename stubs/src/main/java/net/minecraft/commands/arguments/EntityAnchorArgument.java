// Stand-in for the host: which point of an entity to look from.
package net.minecraft.commands.arguments;

public class EntityAnchorArgument {
    public enum Anchor { FEET, EYES }

    private EntityAnchorArgument() {}
}
