/*
 * Turns the dexterity gap between attacker and defender into dodges and critical hits.
 * Critical-hit events for server players go through onCritical, which raises the multiplier to at
 * least 1.5 when rollCritical succeeds. Incoming damage goes through onIncoming. There, eligible
 * limits the source to direct melee, projectiles and certain ability attacks. A defender with more
 * dexterity may then cancel the hit, while an attacker with more dexterity may raise projectile or
 * beam damage by half.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.skill.AirUniqueSkill;
import com.pribefen.tensuraevolution.skill.FireUniqueSkill;
import com.pribefen.tensuraevolution.skill.LightningUniqueSkill;
import com.pribefen.tensuraevolution.skill.WaterUniqueSkill;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

public final class ReflexCombat {
private ReflexCombat() {}
/**
 * Positive when the attacker has more dexterity; for example attacker 30 and defender 50 give -20,
 * which onIncoming turns into a dodge chance computed for 20.
 */
private static double advantage(LivingEntity attacker,LivingEntity defender){return StatusSystem.statOf(attacker,StatusRules.Stat.DEXTERITY)-StatusSystem.statOf(defender,StatusRules.Stat.DEXTERITY);}
/**
 * Math.max keeps any larger multiplier another handler has already set.
 */
public static void onCritical(CriticalHitEvent event){if(!(event.getEntity() instanceof ServerPlayer player)||!(event.getTarget() instanceof LivingEntity defender)||player.level().isClientSide)return;if(rollCritical(player,defender)){event.setDamageMultiplier(Math.max(1.5f,event.getDamageMultiplier()));event.setCriticalHit(true);}}
/**
 * True only for a Tensura source carrying an ability instance whose pair is a Lightning unique in
 * mode 0, or a Fire, Air or Water unique in mode 1; a source without an instance never counts.
 */
private static boolean directBeam(TensuraDamageSource damage){ManasSkillInstance instance=damage.tensura$getAbilityInstance();if(instance==null)return false;ManasSkill skill=instance.getSkill();int mode=damage.tensura$getAbilityMode();return (mode==0&&skill instanceof LightningUniqueSkill)||(mode==1&&(skill instanceof FireUniqueSkill||skill instanceof AirUniqueSkill||skill instanceof WaterUniqueSkill));}
/**
 * A zero or negative chance, a client-side attacker or a defender that cancels critical chances
 * returns false before any random number is drawn.
 */
public static boolean rollCritical(LivingEntity attacker,LivingEntity defender){double chance=StatScaling.criticalChance(advantage(attacker,defender));return chance>0d&&!attacker.level().isClientSide&&!SkillUtils.shouldCancelCriticalChance(defender)&&attacker.getRandom().nextDouble()<chance;}
/**
 * Explosions and sources that bypass invulnerability are rejected outright. A projectile counts
 * only when it is not fire, and one coming from an ability instance must also be a physical
 * attack.
 */
public static boolean eligible(DamageSource source,LivingEntity attacker){if(source.is(DamageTypeTags.IS_EXPLOSION)||source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))return false;TensuraDamageSource tensura=source instanceof TensuraDamageSource value?value:null;boolean beam=tensura!=null&&directBeam(tensura);
/*
 * Melee is restricted to the vanilla player/mob melee damage sources
 * dealt directly by the attacker.
 */
boolean melee=source.getDirectEntity()==attacker&&(source.is(DamageTypes.PLAYER_ATTACK)||source.is(DamageTypes.MOB_ATTACK)||source.is(DamageTypes.MOB_ATTACK_NO_AGGRO));boolean projectile=source.getDirectEntity() instanceof Projectile&&source.is(DamageTypeTags.IS_PROJECTILE)&&!source.is(DamageTypeTags.IS_FIRE)&&(tensura==null||tensura.tensura$getAbilityInstance()==null||TensuraDamageHelper.isPhysicalAttack(source));return beam||melee||projectile;}
/**
 * Equal dexterity does nothing, and a dodge cancels the event and returns before any critical
 * roll. The boost applies only to projectiles and server-player beams, skips arrows already
 * flagged critical and caps at Float.MAX_VALUE, so 10 damage becomes 15; melee is never boosted
 * here.
 */
public static void onIncoming(LivingIncomingDamageEvent event){DamageSource source=event.getSource();LivingEntity defender=event.getEntity();if(!(source.getEntity() instanceof LivingEntity attacker)||defender.level().isClientSide||defender==attacker||event.getAmount()<=0f||!eligible(source,attacker))return;TensuraDamageSource tensura=source instanceof TensuraDamageSource value?value:null;double difference=advantage(attacker,defender);if(difference<0d&&(tensura==null||!tensura.tensura$isDodgeBypass())&&defender.getRandom().nextDouble()<StatScaling.dodgeChance(-difference)){event.setCanceled(true);return;}if(difference>0d&&(source.getDirectEntity() instanceof Projectile||(attacker instanceof ServerPlayer&&tensura!=null&&directBeam(tensura)))&&!(source.getDirectEntity() instanceof AbstractArrow arrow&&arrow.isCritArrow())&&rollCritical(attacker,defender))event.setAmount((float)Math.min(Float.MAX_VALUE,event.getAmount()*1.50d));}
}
