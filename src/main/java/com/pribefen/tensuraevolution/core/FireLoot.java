/*
 * Smelts item drops in place for holders of the fire skill. Ore drops from blocks broken by a
 * server player with a permanent fire skill are converted. Raw meat or fish from mobs killed by
 * fire damage traced to a living attacker are converted too. For each stack, convert finds a
 * smelting recipe and scales the output by the input count through portions. It keeps the first
 * stack on the original entity and adds the overflow as copies of that item entity.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageEffects;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

public final class FireLoot {

    private FireLoot() {
    }

    /**
     * Temporary instances are excluded, so only a skill held permanently counts; FirePassive.skill
     * also gives null on the client and for removed entities.
     */
    public static boolean learned(LivingEntity player) {
        ManasSkillInstance skill = FirePassive.skill(player);
        return skill != null && !skill.isTemporarySkill();
    }

    /**
     * Checks the slots in order and stops at the first whose skill registry name equals
     * FireSystem.ID; slots with no skill are skipped, and an empty list gives false.
     */
    public static boolean activeSlot(java.util.List<AbilitySlot> slots) {
        for (int n = 0; n < slots.size(); n++) {
            ManasSkill selected = slots.get(n).getSkill();
            if (selected != null
                    && FireSystem.ID.equals(selected.getRegistryName())) {
                return true;
            }
        }
        return false;
    }

    public static void mining(BlockDropsEvent event) {
        if (!(event.getBreaker() instanceof ServerPlayer player)
                || !event.getState().is(Tags.Blocks.ORES) || !learned(player)) {
            return;
        }

        convert(event.getDrops(), event.getLevel(), false);
    }

    /**
     * Death drops need only some living attacker in the source chain, not one holding the fire
     * skill; the fire check is made on the damage itself.
     */
    public static void death(LivingDropsEvent event) {
        DamageSource source = event.getSource();
        if (!(event.getEntity().level() instanceof ServerLevel level)
                || FirePassive.attacker(source) == null || !fireDamage(source)) {
            return;
        }

        convert(event.getDrops(), level, true);
    }

    /**
     * Counts as fire if vanilla tags it as fire, if its damage type uses the burning effect, or if
     * it is a Tensura source whose element is FLAME.
     */
    public static boolean fireDamage(DamageSource source) {
        return source != null && (source.is(DamageTypeTags.IS_FIRE)
                || source.type().effects() == DamageEffects.BURNING
                || source instanceof TensuraDamageSource data
                && data.tensura$getElement() == Element.FLAME);
    }

    public static boolean rawMeat(ItemStack stack) {
        return stack.is(Tags.Items.FOODS_RAW_MEAT)
                || stack.is(Tags.Items.FOODS_RAW_FISH)
                || stack.is(Items.BEEF) || stack.is(Items.PORKCHOP)
                || stack.is(Items.CHICKEN) || stack.is(Items.MUTTON)
                || stack.is(Items.RABBIT) || stack.is(Items.COD)
                || stack.is(Items.SALMON);
    }

    /**
     * Example: 3 raw iron smelting to 1 ingot each gives a count of 3 and one stack of 3; 100
     * items with a max stack of 64 give stacks of 64 and 36.
     */
    public static java.util.List<ItemStack> portions(ItemStack input, ItemStack result) {
        if (input.isEmpty() || result.isEmpty()) {
            return java.util.List.of();
        }

        long count = (long) input.getCount() * result.getCount();
        int size = result.getMaxStackSize();
        // A non-positive size or count, or a total above 4096 full stacks, gives no portions, and
        // convert then leaves that drop unchanged.
        if (size <= 0 || count <= 0L || count > 4096L * size) {
            return java.util.List.of();
        }

        java.util.ArrayList<ItemStack> portions = new java.util.ArrayList<>();
        while (count > 0L) {
            int n = (int) Math.min(size, count);
            portions.add(result.copyWithCount(n));
            count -= n;
        }
        return portions;
    }

    private static void convert(Collection<ItemEntity> drops, ServerLevel level,
                                boolean meatOnly) {
        java.util.ArrayList<ItemEntity> extra = new java.util.ArrayList<>();
        for (ItemEntity entity : drops) {
            ItemStack input = entity.getItem();
            if (input.isEmpty() || meatOnly && !rawMeat(input)) {
                continue;
            }

            // The recipe is matched against a single item, so its output is per input item and is
            // multiplied by the count in portions.
            SingleRecipeInput recipeInput = new SingleRecipeInput(input.copyWithCount(1));
            Optional<RecipeHolder<SmeltingRecipe>> recipe = level.getRecipeManager()
                    .getRecipeFor(RecipeType.SMELTING, recipeInput, level);
            if (recipe.isEmpty()) {
                continue;
            }

            ItemStack result = recipe.get().value()
                    .assemble(recipeInput, level.registryAccess());
            java.util.List<ItemStack> portions = portions(input, result);
            if (portions.isEmpty()) {
                continue;
            }
            // The original entity keeps the first portion. Later portions collect in extra and are
            // added after the loop, because adding to drops during the for-each can throw
            // ConcurrentModificationException on standard collections.
            entity.setItem(portions.getFirst());
            for (int n = 1; n < portions.size(); n++) {
                ItemEntity split = entity.copy();
                split.setItem(portions.get(n));
                extra.add(split);
            }
        }
        drops.addAll(extra);
    }
}
