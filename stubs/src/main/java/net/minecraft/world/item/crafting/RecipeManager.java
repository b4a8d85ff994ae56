// Stand-in for the host: the recipes known to a level; a few vanilla smelting recipes are loaded here.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final List<RecipeHolder<SmeltingRecipe>> smelting = List.of(
            smelting("iron_ingot_from_smelting_raw_iron", Items.RAW_IRON, Items.IRON_INGOT),
            smelting("cooked_beef", Items.BEEF, Items.COOKED_BEEF));

    private static RecipeHolder<SmeltingRecipe> smelting(String id, Item ingredient, Item result) {
        return new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id), new SmeltingRecipe(ingredient, new ItemStack(result)));
    }

    /** The first recipe of that type whose ingredient matches the input. */
    @SuppressWarnings("unchecked")
    public <T> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, SingleRecipeInput input, Level level) {
        if (type != RecipeType.SMELTING) return Optional.empty();
        return smelting.stream().filter(recipe -> recipe.value().matches(input)).findFirst().map(recipe -> (RecipeHolder<T>) recipe);
    }
}
