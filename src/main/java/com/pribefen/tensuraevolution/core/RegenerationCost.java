/*
 * Charges magicule for each self-regeneration pulse and decides whether the pulse may heal.
 * allowPulse reads the skill that applied the effect and maps it with the amplifier to an
 * effective skill and cost multiplier. It then prices the pulse from the HP and SHP it could
 * restore, scales that by the entity's status cost multiplier and pays through pay. On failed
 * payment it untoggles the effective skill, warns a player on the action bar and blocks the pulse.
 * recoverSpiritualOnly and healthForRecoveryCheck keep regeneration going at full health while
 * spiritual health is missing.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.common.SelfRegenerationSkill;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public final class RegenerationCost {
private RegenerationCost() {}
/**
 * True lets the pulse proceed and false blocks it. Client side, dead entities, full health without
 * a spiritual deficit, cancelled healing and an effect without a named source skill all pass
 * without any charge.
 */
public static boolean allowPulse(LivingEntity entity,int amplifier){
if(entity.level().isClientSide||!entity.isAlive())return true;
if(entity.getHealth()>=entity.getMaxHealth()&&!hasSpiritualDeficit(entity,amplifier))return true;
if(SkillUtils.shouldCancelHealing(entity))return true;
MobEffectInstance viewed=entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION));
if(!(viewed instanceof TensuraMobEffectInstance effect))return true;
AbilitySlot slot=effect.tensura$getSourceAbility();if(slot==null||slot.getSkill()==null||slot.getSkill().getRegistryName()==null)return true;
String grantedSkill=slot.getSkill().getRegistryName().toString();
// Holds only for a Mob whose effect came from tensura:self_regeneration and whose own instance of
// that skill MobRegeneration manages; if the mob lacks that instance, the result is false.
boolean runtimeSelf=entity instanceof Mob&&grantedSkill.equals("tensura:self_regeneration")&&SkillAPI.getSkillsFrom(entity).getSkill(ResourceLocation.parse(grantedSkill)).map(instance->MobRegeneration.manages((Mob)entity,instance)).orElse(Boolean.FALSE);
// The resolved id can differ from grantedSkill, and it is the id that gets untoggled when payment
// fails.
String skill=runtimeSelf ? MobSkillRules.regenerationForAmplifier(grantedSkill,amplifier) : RegenerationRules.effectiveSkill(grantedSkill,amplifier);
int multiplier=RegenerationRules.costMultiplier(skill);
// A mob-managed Self-Regeneration without a tier multiplier is charged at the base tier.
if(runtimeSelf&&multiplier==0)multiplier=1;
// A zero multiplier outside the managed-mob case makes the pulse free.
if(multiplier==0)return true;
// A mob-side refusal blocks the pulse before any magicule is spent.
if(entity instanceof Mob mob&&!MobRegeneration.allowPulse(mob,skill))return false;
IExistence existence=TensuraStorages.getExistenceFrom(entity);
double regenerableHp=RegenerationRules.hpPulse(amplifier,SelfRegenerationSkill.CONFIG.regenHP);
// Missing HP is measured against the severed maximum and clamped at zero, so a full entity adds
// nothing here.
double hp=Math.max(0f,EffectStorage.getSeveranceMaxHealth(entity)-entity.getHealth());
double shp=RegenerationRules.shpPulse(amplifier,SelfRegenerationSkill.CONFIG.regenSHP);
double shpDeficit=existence==null?0:Math.max(0,entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)-existence.getSpiritualHealth());
/*
 * The pulse cost combines the tier multiplier, the configured magicule cost
 * and the pulse's HP/SHP amounts against the missing HP/SHP.
 */
double cost=RegenerationRules.pulseCost(multiplier,SelfRegenerationSkill.CONFIG.magiculeCost,regenerableHp,hp,shp,shpDeficit);
// For example a base cost of 8 with a status multiplier of 1.5 charges 12.
double adjustedCost=cost*StatusSystem.costMultiplier(entity);
if(pay(existence,adjustedCost,entity.hasInfiniteMaterials()))return true;
SkillStorage skills=SkillAPI.getSkillsFrom(entity);
// Only the effective skill is switched off, and only when it is currently toggled on.
if(skills!=null)skills.getSkill(ResourceLocation.parse(skill)).ifPresent(active->{if(active.isToggled()){active.setToggled(false);active.markDirty();}});
if(entity instanceof Player player)player.displayClientMessage(Component.translatable("tensuraevolution.regeneration.lack_mp").withStyle(ChatFormatting.RED),true);
return false;
}
/**
 * Registry id of the skill that applied the self-regeneration effect, or
 * null when the entity has no such effect with a valid source.
 */
private static String sourceId(LivingEntity entity){MobEffectInstance viewed=entity.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.SELF_REGENERATION));if(!(viewed instanceof TensuraMobEffectInstance effect))return null;AbilitySlot slot=effect.tensura$getSourceAbility();return slot==null||slot.getSkill()==null||slot.getSkill().getRegistryName()==null?null:slot.getSkill().getRegistryName().toString();}
/**
 * Max SHP attribute minus current SHP, never below zero, and zero when the entity has no existence
 * storage.
 */
private static double missingSHP(LivingEntity entity){IExistence existence=TensuraStorages.getExistenceFrom(entity);return existence==null?0d:Math.max(0d,entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH)-existence.getSpiritualHealth());}
/**
 * The source id is null when no valid effect is active and is passed on unchanged.
 */
public static boolean hasSpiritualDeficit(LivingEntity entity,int amplifier){return RegenerationRules.spiritualWhenHealthy(sourceId(entity),amplifier,missingSHP(entity),SelfRegenerationSkill.CONFIG.regenSHP);}

/**
 * Tops up SHP only while health is at or above the severed maximum. It spends no magicule itself
 * and returns true only when SHP was actually raised.
 */
public static boolean recoverSpiritualOnly(LivingEntity entity,int amplifier){
if(entity.level().isClientSide||!entity.isAlive()||entity.getHealth()<EffectStorage.getSeveranceMaxHealth(entity)||SkillUtils.shouldCancelHealing(entity)||!hasSpiritualDeficit(entity,amplifier))return false;
IExistence existence=TensuraStorages.getExistenceFrom(entity);
// Clamping to the deficit prevents overshoot: with 3 SHP missing and a pulse of 5, only 3 is
// added.
double pulse=Math.min(missingSHP(entity),RegenerationRules.shpPulse(amplifier,SelfRegenerationSkill.CONFIG.regenSHP));
if(existence==null||!Double.isFinite(pulse)||pulse<=0d)return false;
existence.setSpiritualHealth(existence.getSpiritualHealth()+pulse);
existence.markDirty();
return true;
}

/** Health value the mob's recovery check should see for the given regeneration skill. */
public static float healthForRecoveryCheck(Mob mob,ManasSkillInstance instance){
if(instance==null||!mob.isAlive())return mob.getHealth();
// The amplifier is rebuilt from the instance's mastery and the configured normal and mastered
// levels rather than read from an active effect.
int amplifier=MobSkillRules.regenerationAmplifier(instance.getSkillId().toString(),instance.isMastered(mob),SelfRegenerationSkill.CONFIG.regenLevel,SelfRegenerationSkill.CONFIG.regenLevelMastered);
boolean spiritual=RegenerationRules.spiritualWhenHealthy(instance.getSkillId().toString(),amplifier,missingSHP(mob),SelfRegenerationSkill.CONFIG.regenSHP);
float maximum=EffectStorage.getSeveranceMaxHealth(mob);
/*
 * With a spiritual deficit at full health, report the nearest smaller float
 * below the severed ceiling so the recovery check still runs.
 */
return spiritual&&mob.getHealth()>=maximum?Math.nextDown(maximum):mob.getHealth();
}
/**
 * Rejects NaN, infinite and negative costs, and treats a free or zero cost as paid even without
 * storage. Otherwise the balance must be finite and at least the cost: 50 magicule and a cost of
 * 12.5 leave 37.5, while 10 magicule returns false unchanged.
 */
public static boolean pay(IExistence existence,double cost,boolean free){if(!Double.isFinite(cost)||cost<0)return false;if(free||cost==0d)return true;if(existence==null)return false;double current=existence.getMagicule();if(!Double.isFinite(current)||current<cost)return false;existence.setMagicule(Math.max(0d,current-cost));existence.markDirty();return true;}
}
