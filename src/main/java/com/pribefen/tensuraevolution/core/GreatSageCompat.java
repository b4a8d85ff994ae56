/*
 * Bridges this mod to an optional Great Sage mod that is reached only through reflection, so it
 * can announce level gains and newly acquired skills. Each player gets a tracker keyed by UUID.
 * Login records a baseline of owned skills, each tick compares the current owned set with it, and
 * logout drops the tracker. Native unlocks are queued by deferNativeUnlock and announced later by
 * flushNativeUnlocks. Every successful announcement stores its tick, and a skill announced within
 * the tracker's recent window is skipped. Reflection or linkage failures are caught and logged a
 * single time.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.network.GreatSageLevelNetwork;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.LoggerFactory;

public final class GreatSageCompat {
 /**
  * Static and never reset, so after the first failure no later failure is logged while the class
  * stays loaded.
  */
 private static boolean warned;
 /**
  * Trackers are created lazily by tracker() on first use and removed only in logout.
  */
 private static final Map<UUID, GreatSageSkillTracker> TRACKERS = new HashMap<>();

 private static GreatSageSkillTracker tracker(ServerPlayer player) {
  return TRACKERS.computeIfAbsent(player.getUUID(), id -> new GreatSageSkillTracker());
 }

 public static boolean installed() { return PredationPolicy.sageInstalled(); }

 /**
  * Looks up the static allowed(LivingEntity) rule reflectively. Any result other than
  * Boolean.TRUE, null included, counts as not allowed. A missing class or method throws, and
  * callers catch that.
  */
 private static boolean allowed(ServerPlayer player) throws ReflectiveOperationException {
  Class<?> gameRules = Class.forName("dev.dedek.greatsage.GreatSageGameRules");
  return Boolean.TRUE.equals(gameRules.getMethod("allowed", LivingEntity.class).invoke(null, player));
 }

 public static void levelUp(ServerPlayer player,long previous,long current) {
  // Only real increases are sent. For example, previous 5 and current 5 returns here, while
  // previous 5 and current 7 goes on.
  if(current<=previous||!CompatibilityConfig.value(CompatibilityConfig.SAGE_LEVELS)||!installed()) return;
  try { if(allowed(player)) GreatSageLevelNetwork.send(player,previous,current); }
  catch(ReflectiveOperationException|RuntimeException|LinkageError e){ warn(e); }
 }

 /**
  * The set that tick() diffs: ids of learned skills that ShopAcquisition counts as owned and that
  * CopySystem does not flag as an echo.
  */
 private static Set<ResourceLocation> owned(ServerPlayer player) {
  HashSet<ResourceLocation> result=new HashSet<>();
  for(var skill:SkillAPI.getSkillsFrom(player).getLearnedSkills())
   if(ShopAcquisition.owned(skill)&&!CopySystem.echo(skill))result.add(skill.getSkillId());
  return result;
 }

 public static void login(ServerPlayer player) {
  // Setting the baseline at login means skills already held are not reported as new on the first
  // tick.
  if(installed())tracker(player).baseline(owned(player));
 }
 public static void logout(ServerPlayer player) { TRACKERS.remove(player.getUUID()); }

 /**
  * Returns true when the unlock was queued for flushNativeUnlocks, or false on null input. The
  * tracker silently drops ids once 256 are queued.
  */
 public static boolean deferNativeUnlock(ServerPlayer player, ManasSkill skill) {
  if(player==null||skill==null||skill.getRegistryName()==null)return false;
  tracker(player).deferUnlock(skill.getRegistryName());
  return true;
 }

 public static void flushNativeUnlocks(ServerPlayer player) {
  if(!installed())return;
  // drainUnlocks empties the queue up front, so an id whose announcement throws is not retried.
  for(ResourceLocation id:tracker(player).drainUnlocks()){
   var skill=SkillAPI.getSkillsFrom(player).getSkill(id).orElse(null);
   // Skips ids that ShopAcquisition does not count as owned, and ids announced within the last 200
   // ticks.
   if(!ShopAcquisition.owned(skill)||tracker(player).recent(id,player.tickCount))continue;
   // Passes true as the last argument, where skillAcquired passes false. The tick is recorded only
   // if send returns without throwing.
   try{ Class.forName("dev.dedek.greatsage.server.SkillAnnouncer").getMethod("send",ServerPlayer.class,ManasSkill.class,boolean.class).invoke(null,player,skill.getSkill(),true); tracker(player).announced(id,player.tickCount); }
   catch(ReflectiveOperationException|RuntimeException|LinkageError e){ warn(e); }
  }
 }

 public static void tick(ServerPlayer player) {
  if(!installed())return;
  // changes() returns only ids missing from the previous baseline and then replaces that baseline,
  // so each new skill is reported once.
  for(ResourceLocation id:tracker(player).changes(owned(player))){
   var skill=SkillAPI.getSkillsFrom(player).getSkill(id).orElse(null); if(skill!=null)skillAcquired(player,skill.getSkill());
  }
 }

 public static void nativeAnnounced(ServerPlayer player, ManasSkill skill) {
  if(skill!=null&&skill.getRegistryName()!=null)tracker(player).announced(skill.getRegistryName(),player.tickCount);
 }

 public static void skillAcquired(ServerPlayer player, ManasSkill skill) {
  // Suppresses repeats. If the skill was announced at tick 1000, a call at tick 1150 returns here,
  // while a call at tick 1200 proceeds.
  if(skill==null||!CompatibilityConfig.value(CompatibilityConfig.SAGE_SKILLS)||!installed()||tracker(player).recent(skill.getRegistryName(),player.tickCount))return;
  // If the announcer does not return TRUE, the mod's own network packet is sent instead. Either
  // way the tick is recorded for deduplication.
  try{ if(!allowed(player))return; Class<?> announcer=Class.forName("dev.dedek.greatsage.server.SkillAnnouncer"); boolean sent=Boolean.TRUE.equals(announcer.getMethod("send",ServerPlayer.class,ManasSkill.class,boolean.class).invoke(null,player,skill,false)); if(!sent)GreatSageLevelNetwork.skill(player,skill.getRegistryName()); nativeAnnounced(player,skill); }
  catch(ReflectiveOperationException|RuntimeException|LinkageError e){ warn(e); }
 }

 private static void warn(Throwable error) {
  // The flag is set before logging, so only the first failure's stack trace is written.
  if(warned)return; warned=true;
  LoggerFactory.getLogger(GreatSageCompat.class).warn("Great Sage integration API unavailable; normal RPG messages remain active",error);
 }

 private GreatSageCompat() {}
}
