// Stand-in for the host: a smelting recipe and its result.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe {
    private final ItemStack result;

    public SmeltingRecipe(ItemStack result) {
        this.result = result;
    }

    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) { return result.copy(); }
}
