// Stand-in for the host: the recipes known to a level; none are loaded here.
package net.minecraft.world.item.crafting;

import java.util.Optional;
import net.minecraft.world.level.Level;

public class RecipeManager {
    public <T> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, SingleRecipeInput input, Level level) {
        return Optional.empty();
    }
}
