// Stand-in for the host: a kind of recipe.
package net.minecraft.world.item.crafting;

public final class RecipeType<T> {
    public static final RecipeType<SmeltingRecipe> SMELTING = new RecipeType<>("smelting");

    private final String name;

    private RecipeType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
