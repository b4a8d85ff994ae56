// Stand-in for the host: what attribute tooltips are built for.
package net.neoforged.neoforge.common.util;

import net.minecraft.world.entity.player.Player;

public interface AttributeTooltipContext {
    Player player();
}
