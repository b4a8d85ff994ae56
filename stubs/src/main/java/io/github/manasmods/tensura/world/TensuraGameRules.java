// Stand-in for the host: Tensura's game rules.
package io.github.manasmods.tensura.world;

import net.minecraft.world.level.GameRules;

public final class TensuraGameRules {
    public static final GameRules.Key<GameRules.BooleanValue> TRULY_UNIQUE =
            GameRules.register("trulyUnique", GameRules.Category.PLAYER, GameRules.BooleanValue.create(false));

    private TensuraGameRules() {
    }
}
