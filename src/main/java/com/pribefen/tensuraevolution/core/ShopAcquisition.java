/*
 * Runs skill acquisition for shop purchases, starter picks and permission-checked admin grants.
 * learn and learnStarter apply their gates, then learnReserved holds a TrulyUniqueShop claim
 * around acquire and commits it only when the skill ends up owned. acquire mounts a fresh instance
 * inside an AcquisitionContext scope and fires the learn hook, the advancement trigger and Great
 * Sage. Afterwards it restores the player's max magicule and aura bases and current pools. A
 * failure inside acquire removes the new instance and remounts any instance it replaced.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.advancement.AbilityTrigger;
import io.github.manasmods.tensura.registry.advancement.TensuraCriteriaTriggers;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.slf4j.LoggerFactory;

/**
 * Shop purchases, starter picks and admin grants of skills.  Acquisition
 * leaves the player's energy pools and their maximum bases unchanged and
 * rolls back the new instance if learning fails.
 */
public final class ShopAcquisition {
    private ShopAcquisition(){}

    /**
     * Null counts as not owned; otherwise AcquisitionRules decides from mastery and the temporary
     * flag.
     */
    public static boolean owned(ManasSkillInstance instance){
        return instance!=null&&AcquisitionRules.owned(instance.getMastery(),instance.isTemporarySkill());
    }

    /** Shop purchase, refused for blocked, blacklisted or internal skills. */
    public static boolean learn(ServerPlayer player,ManasSkill skill){
        // All gates run before any claim is reserved, so a refused purchase never reaches
        // reservation or acquire.
        if(!ShopMode.enabled()||ShopSkillBlacklist.blocked(skill)||ShopCategoryRules.blocked(skill)||NightmareContentRules.internal(skill.getRegistryName()))return false;
        return learnReserved(player,skill);
    }
    /** Starter picks are refused once the player has chosen a starter unique. */
    static boolean learnStarter(ServerPlayer player,ManasSkill skill){
        // Needs shop mode, the starter option, a non-null skill that is not blacklisted, a UNIQUE
        // catalogue category and no earlier starter choice.
        if(!ShopMode.enabled()||!ReleaseConfig.STARTER_UNIQUE.get()||skill==null||ShopSkillBlacklist.blocked(skill)||!"UNIQUE".equals(SkillCatalog.categoryOf(skill))||ProgressionData.hasChosenStarterUnique(player))return false;
        return learnReserved(player,skill);
    }
    /**
     * A null claim refuses the purchase. If acquire throws, the skill still counts as learned when
     * the player now holds an owned instance. Only a learned skill commits the claim, and a
     * tracked claim also tags the instance TEA_TrulyUniqueRegistered; a tagging failure is logged
     * without undoing the purchase. The outer catch turns failures of reserve or of closing the
     * claim into false.
     */
    private static boolean learnReserved(ServerPlayer player,ManasSkill skill){try{try(TrulyUniqueShop.Claim claim=TrulyUniqueShop.reserve(player,skill)){if(claim==null)return false;boolean learned;try{learned=acquire(player,skill);}catch(RuntimeException|LinkageError error){LoggerFactory.getLogger(ShopAcquisition.class).warn("Could not complete shop acquisition for {}",skill.getRegistryName(),error);learned=SkillAPI.getSkillsFrom(player).getSkill(skill.getRegistryName()).filter(ShopAcquisition::owned).isPresent();}if(learned){claim.commit();if(claim.tracked())try{SkillStorage skills=SkillAPI.getSkillsFrom(player);skills.getSkill(skill.getRegistryName()).ifPresent(instance->instance.getOrCreateTag().putBoolean("TEA_TrulyUniqueRegistered",true));skills.markDirty();}catch(RuntimeException|LinkageError error){LoggerFactory.getLogger(ShopAcquisition.class).warn("Could not mark migrated ownership for {}",skill.getRegistryName(),error);}}return learned;}}catch(RuntimeException|LinkageError error){
        LoggerFactory.getLogger(ShopAcquisition.class).warn("Could not complete shop acquisition for {}",skill.getRegistryName(),error);return false;}}

    /**
     * Permission level 2 is required; the grant skips the restriction check, and any runtime or
     * linkage failure is logged and reported as false.
     */
    public static boolean grant(CommandSourceStack source,ServerPlayer player,ManasSkill skill){
        if(!source.hasPermission(2))return false;try{return acquire(player,skill,true);}
        catch(RuntimeException|LinkageError error){
            LoggerFactory.getLogger(ShopAcquisition.class).warn("Admin skill grant failed for {}",skill.getRegistryName(),error);return false;}
    }

    /**
     * Adds a fresh zero-mastery instance of the skill inside a shop
     * acquisition context.  Admin grants skip the restriction check.
     */
    private static boolean acquire(ServerPlayer player,ManasSkill skill){return acquire(player,skill,false);}
    /**
     * Refuses a null id, a restricted id unless admin-granted, and a skill already owned. An
     * existing unowned instance is kept as previous so rollback can remount it.
     */
    private static boolean acquire(ServerPlayer player,ManasSkill skill,boolean adminGrant){
        SkillStorage storage=SkillAPI.getSkillsFrom(player);
        ResourceLocation id=skill.getRegistryName();
        if(id==null||(!adminGrant&&RestrictionRules.isRestricted(id)))return false;
        ManasSkillInstance previous=storage.getSkill(id).orElse(null);
        if(owned(previous))return false;
        ManasSkillInstance instance=skill.createDefaultInstance();
        instance.setMastery(0);
        instance.getOrCreateTag().putBoolean("TEA_Purchased",true);
        if(adminGrant)instance.getOrCreateTag().putBoolean("TEA_AdminGranted",true);
        /*
         * Snapshot the maximum pool bases and current MP/AP/SHP so learning
         * the skill cannot change them.
         */
        AttributeInstance maxMagicule=player.getAttribute(TensuraAttributes.MAX_MAGICULE);
        AttributeInstance maxAura=player.getAttribute(TensuraAttributes.MAX_AURA);
        // A missing attribute snapshots as 0 but is never restored, since the finally block skips
        // null attributes.
        double maxMagiculeBase=maxMagicule==null?0d:maxMagicule.getBaseValue();
        double maxAuraBase=maxAura==null?0d:maxAura.getBaseValue();
        IExistence existence=TensuraStorages.getExistenceFrom(player);
        double magicule=existence.getMagicule(),aura=existence.getAura(),shp=existence.getSpiritualHealth();
        // The context uses kind SHOP for admin grants too and stays open through the learn hook,
        // the rollback and the snapshot restore.
        try(AcquisitionContext.Scope ignored=AcquisitionContext.open(player.getUUID(),id,AcquisitionContext.Kind.SHOP);){try{storage.updateSkill(instance,false);
            // The update may have been refused or replaced by another instance.
            if(storage.getSkill(id).orElse(null)!=instance)return false;
            // onLearnSkill runs only once the instance is confirmed mounted; the early false
            // return above still goes through the snapshot restore.
            instance.onLearnSkill(player);
            var raw=TensuraCriteriaTriggers.ABILITY_OBTAINED.get();@SuppressWarnings("unchecked")
            AbilityTrigger obtainedTrigger=(AbilityTrigger)raw;obtainedTrigger.trigger(player,skill);storage.markDirty();
            // Notify Great Sage only after the skill has been accepted.
            GreatSageCompat.skillAcquired(player,skill);return true;}catch(RuntimeException|LinkageError error){
                // Rollback happens only while the new instance is still the mounted one. A
                // predecessor is remounted under TEMPORARY_COPY when it was temporary and under
                // SHOP otherwise.
                LoggerFactory.getLogger(ShopAcquisition.class).warn("Skill acquisition failed for {}",id,error);
                /*
                 * Remove only the still-mounted instance created here, then
                 * restore its predecessor.
                 */
                if(storage.getSkill(id).orElse(null)==instance){storage.forgetSkill(id);if(previous!=null)try(AcquisitionContext.Scope restore=AcquisitionContext.open(player.getUUID(),id,previous.isTemporarySkill()?AcquisitionContext.Kind.TEMPORARY_COPY:AcquisitionContext.Kind.SHOP)){storage.updateSkill(previous,false);}}
                return false;
            }finally{
                // Restore the snapshot on every path.
                if(maxMagicule!=null&&maxMagicule.getBaseValue()!=maxMagiculeBase)maxMagicule.setBaseValue(maxMagiculeBase);
                if(maxAura!=null&&maxAura.getBaseValue()!=maxAuraBase)maxAura.setBaseValue(maxAuraBase);
                // Current pools are rewritten unconditionally; if learning raised MP from 500 to
                // 600, it is set back to 500.
                existence.setMagicule(magicule);existence.setAura(aura);existence.setSpiritualHealth(shp);existence.markDirty();
            }}
    }
}
