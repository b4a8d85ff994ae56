/*
 * Grants the two native immunities named by WATER and COLD as gifts tied to a parent skill, and
 * takes them back later. grant and remove both run only on the server and share two sets of NBT
 * flags: GIFT on each created immunity instance, and "WaterGranted_<path>" on the parent. remove
 * acts only where both flags are present. hasRequirement lets callers check whether either
 * immunity is already held in a form that passes ShopAcquisition.owned.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class WaterGifts {
    public static final ResourceLocation WATER =
            ResourceLocation.parse("tensura:water_attack_nullification");
    public static final ResourceLocation COLD =
            ResourceLocation.parse("tensura:cold_nullification");
    public static final String GIFT = "TEA_WaterGift";

    private WaterGifts() {}

    /**
     * True when at least one of the two immunities is stored and its instance passes
     * ShopAcquisition.owned; a stored instance that fails that check counts as absent.
     */
    public static boolean hasRequirement(LivingEntity entity) {
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        return storage.getSkill(WATER).filter(ShopAcquisition::owned).isPresent()
                || storage.getSkill(COLD).filter(ShopAcquisition::owned).isPresent();
    }

    public static void grant(ManasSkillInstance parent, LivingEntity entity) {
        if (entity.level().isClientSide || !ShopAcquisition.owned(parent)) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (ResourceLocation id : List.of(WATER, COLD)) {
            // An immunity the entity already holds in an owned form is left untouched and gets no
            // parent flag, so remove will never take it away.
            if (storage.getSkill(id).filter(ShopAcquisition::owned).isPresent()) continue;
            ManasSkill nativeSkill = SkillAPI.getSkillRegistry().get(id);
            if (nativeSkill == null) throw new IllegalStateException("Required native immunity absent: " + id);
            ManasSkillInstance gift = nativeSkill.createDefaultInstance();
            gift.setMastery(0D);
            gift.getOrCreateTag().putBoolean(GIFT, true);
            // The parent flag is written and marked dirty before the store call, so it is already
            // set if the grant below throws.
            parent.getOrCreateTag().putBoolean("WaterGranted_" + id.getPath(), true);
            parent.markDirty();
            // The acquisition scope stays open only around updateSkill, so the shop context
            // applies to this one insertion.
            try (AcquisitionContext.Scope ignored = AcquisitionContext.open(
                    entity.getUUID(), id, AcquisitionContext.Kind.SHOP)) {
                storage.updateSkill(gift, false);
                // The check is by identity: storage must now hold this exact new instance, or the
                // grant counts as rejected and throws.
                if (storage.getSkill(id).orElse(null) != gift) {
                    throw new IllegalStateException("Water immunity grant rejected: " + id);
                }
            }
        }
        storage.markDirty();
    }

    public static void remove(ManasSkillInstance parent, LivingEntity entity) {
        if (entity.level().isClientSide) return;
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        for (ResourceLocation id : List.of(WATER, COLD)) {
            // Only immunities this parent recorded granting are touched; the GIFT check below also
            // keeps any copy that was acquired separately and has since replaced the gift.
            if (!parent.getOrCreateTag().getBoolean("WaterGranted_" + id.getPath())) continue;
            ManasSkillInstance gift = storage.getSkill(id).orElse(null);
            if (gift != null && gift.getOrCreateTag().getBoolean(GIFT)) {
                storage.forgetSkill(id);
            }
        }
        storage.markDirty();
    }
}
