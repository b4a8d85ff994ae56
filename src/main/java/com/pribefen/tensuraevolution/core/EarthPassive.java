/*
 * Applies the passive effects of holding the earth skill, where holding means
 * ElementalLoadout.skill returns a value for EarthSystem.ID. These effects are flat armor and
 * toughness bonuses, a test for earth damage that pierces, suppression of in-wall damage for an
 * entity stuck in blocks, and near-instant bare-handed digging. The static handlers are
 * independent of each other and share only the ARMOR_ID modifier and the safe-position data kept
 * by EarthPhase.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.tensura.damage.TensuraDamageHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class EarthPassive {
    /**
     * One id serves both bonuses; they sit on separate attribute instances, so they never collide.
     */
    public static final ResourceLocation ARMOR_ID = ResourceLocation.parse("tensurarpg:impenetrable");

    private EarthPassive() {
    }

    public static void updateArmor(LivingEntity e, boolean active) {
        updateAttribute(e, Attributes.ARMOR, active,
                active ? EarthConfig.ARMOR_BONUS.get() : 0.0D);
        updateAttribute(e, Attributes.ARMOR_TOUGHNESS, active,
                active ? EarthConfig.TOUGHNESS_BONUS.get() : 0.0D);
    }

    private static void updateAttribute(LivingEntity e, Holder<Attribute> attribute,
                                        boolean active, double amount) {
        AttributeInstance instance = e.getAttribute(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.getModifier(ARMOR_ID);
        if (!active) {
            if (existing != null) instance.removeModifier(ARMOR_ID);
            return;
        }
        // An unchanged amount is left alone, so repeated calls do nothing, while a changed config
        // value replaces the old modifier.
        if (existing != null && existing.amount() == amount) return;
        // Removal must come first because adding a modifier whose id is already present throws.
        if (existing != null) instance.removeModifier(ARMOR_ID);
        instance.addTransientModifier(new AttributeModifier(
                ARMOR_ID, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    public static boolean holder(LivingEntity e) {
        return ElementalLoadout.skill(e, EarthSystem.ID) != null;
    }

    public static boolean penetrates(DamageSource source) {
        return source != null
                && TensuraDamageHelper.isEarthDamage(source)
                && (ElementalDamage.isUnique(source) || holder(FirePassive.attacker(source)));
    }

    public static void onDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        LivingEntity target = event.getEntity();
        // Cancels only suffocation damage, and only for an entity that has a recorded safe spot,
        // is not phasing, and cannot fit where it stands.
        if (!source.is(DamageTypes.IN_WALL) || !EarthPhase.hasSafe(target)
                || EarthSystem.activePhase(target) || EarthPhase.fits(target, target.position()))
            return;
        event.setCanceled(true);
    }

    /**
     * 素手の保持者には、つるはし・シャベル適性ブロックをほぼ即時に壊せる速度を与える。
     */
    public static void mining(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        if (!holder(player)) return;

        BlockState state = event.getState();
        // Without an event position, the player's own block is used so hardness can still be read.
        BlockPos pos = event.getPosition().orElse(player.blockPosition());
        double hardness = state.getDestroySpeed(player.level(), pos);
        if (EarthRules.canMine(state.is(BlockTags.MINEABLE_WITH_PICKAXE)
                        || state.is(BlockTags.MINEABLE_WITH_SHOVEL),
                hardness, player.getMainHandItem().isEmpty())) {
            // Stone at hardness 1.5 gives 150,000, so the 1,000,000 floor applies, while hardness
            // 50 gives 5,000,000. Shovel blocks reach canMine through its pickaxe argument.
            event.setNewSpeed((float) Math.max(1_000_000.0D,
                    hardness * 100_000.0D));
        }
    }

    /**
     * Unlike mining, hardness is not checked here; an empty main hand and a pickaxe or shovel tag
     * are enough.
     */
    public static void harvest(PlayerEvent.HarvestCheck event) {
        Player player = event.getEntity();
        if (holder(player) && player.getMainHandItem().isEmpty()
                && (event.getTargetBlock().is(BlockTags.MINEABLE_WITH_PICKAXE)
                || event.getTargetBlock().is(BlockTags.MINEABLE_WITH_SHOVEL))) {
            event.setCanHarvest(true);
        }
    }
}
