/*
 * Keeps native Tensura defence skills in step with the elemental unique skills an entity holds. A
 * parent counts when it passes ShopAcquisition.owned and is mastered. sync runs on the server on
 * an entity's first tick and every 20 ticks after. It grants each defence required by any counting
 * parent and forgets defences that are no longer required. Grants carry the GIFT tag, and only
 * tagged defences are ever removed.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Native defences granted while an elemental Unique Skill is owned and mastered. */
public final class ElementalGifts {
  /**
   * Boolean tag key that marks a defence as granted by sync.
   */
  public static final String GIFT = "TEA_ElementalGift";

  /** Parent skill to the native defences it unlocks. */
  public static final Map<ResourceLocation, List<ResourceLocation>> GIFTS = Map.of(
      FireSystem.ID, List.of(id("poison_nullification"), id("heat_nullification"), id("thermal_fluctuation_resistance")),
      LightningSystem.ID, List.of(id("paralysis_nullification")),
      AirSystem.ID, List.of(id("gravity_attack_resistance")),
      EarthSystem.ID, List.of(id("physical_attack_resistance"), id("pierce_resistance")),
      WaterSystem.ID, List.of(id("heat_resistance"), id("thermal_fluctuation_resistance")));
  /**
   * Union of every defence across all parents; thermal fluctuation resistance sits under both fire
   * and water but appears once here.
   */
  private static final Set<ResourceLocation> ALL =
      GIFTS.values().stream().flatMap(List::stream).collect(Collectors.toUnmodifiableSet());

  private ElementalGifts() {}

  private static ResourceLocation id(String path) {
    return ResourceLocation.parse("tensura:" + path);
  }

  public static boolean eligible(LivingEntity owner, ManasSkillInstance parent) {
    return ShopAcquisition.owned(parent) && parent.isMastered(owner);
  }

  public static boolean gifted(ManasSkillInstance instance) {
    // A null instance or a null tag counts as not gifted.
    return instance != null && instance.getTag() != null && instance.getTag().getBoolean(GIFT);
  }

  public static boolean active(LivingEntity owner, ManasSkillInstance gift) {
    // Untagged defences stay active; tagged ones need a parent that is eligible and can interact.
    if (!gifted(gift)) return true;
    SkillStorage storage = SkillAPI.getSkillsFrom(owner);
    ResourceLocation identifier = gift.getSkillId();
    for (Map.Entry<ResourceLocation, List<ResourceLocation>> entry : GIFTS.entrySet()) {
      if (!entry.getValue().contains(identifier)) continue;
      // A defence may have several parents, so the first qualifying parent is enough.
      ManasSkillInstance parent = storage.getSkill(entry.getKey()).orElse(null);
      if (eligible(owner, parent) && parent.canInteractSkill(owner)) return true;
    }
    return false;
  }

  /** Whether the gift would be left without any stored parent that is not pending removal. */
  public static boolean losesParent(
      ResourceLocation gift, Collection<String> storedParents, Set<String> pendingRemovals) {
    // Skills outside the gift table never lose a parent. For example, with thermal fluctuation
    // resistance, stored parents fire and water, and only fire pending removal, water still holds
    // it, so the result is false.
    if (!ALL.contains(gift)) return false;
    return GIFTS.entrySet().stream().noneMatch(entry -> entry.getValue().contains(gift)
        && storedParents.contains(entry.getKey().toString())
        && !pendingRemovals.contains(entry.getKey().toString()));
  }

  public static void sync(LivingEntity owner) {
    sync(owner, null);
  }

  /** Grant/revoke only server-created gifts; player-bought native skills are never adopted. */
  public static void sync(LivingEntity owner, ResourceLocation excludedParent) {
    // Client-side calls do nothing, since grants and removals happen on the server.
    if (owner.level().isClientSide) return;
    SkillStorage storage = SkillAPI.getSkillsFrom(owner);
    Set<ResourceLocation> required = new HashSet<>();
    for (Map.Entry<ResourceLocation, List<ResourceLocation>> entry : GIFTS.entrySet()) {
      // excludedParent lets a caller compute requirements as if that parent were already gone.
      // With null, nothing is excluded.
      if (!entry.getKey().equals(excludedParent)
          && storage.getSkill(entry.getKey()).filter(parent -> eligible(owner, parent)).isPresent()) {
        required.addAll(entry.getValue());
      }
    }
    boolean changed = false;
    for (ResourceLocation identifier : ALL) {
      ManasSkillInstance current = storage.getSkill(identifier).orElse(null);
      // A defence that is no longer required is forgotten only if it carries the gift tag.
      if (!required.contains(identifier)) {
        if (gifted(current)) {
          storage.forgetSkill(identifier);
          changed = true;
        }
        continue;
      }
      // A required defence that already passes ShopAcquisition.owned is left as is, with no new
      // grant.
      if (ShopAcquisition.owned(current)) continue;
      ManasSkill definition = SkillAPI.getSkillRegistry().get(identifier);
      if (definition == null) throw new IllegalStateException("Missing native elemental defense: " + identifier);
      ManasSkillInstance instance = definition.createDefaultInstance();
      // Each grant starts at mastery 0, toggled on and tagged GIFT, so later syncs may revoke it.
      instance.setMastery(0);
      instance.setToggled(true);
      instance.getOrCreateTag().putBoolean(GIFT, true);
      // The scope records a SHOP acquisition for this owner and skill while updateSkill runs.
      // Try-with-resources closes it even if the check below throws.
      try (AcquisitionContext.Scope ignored = AcquisitionContext.open(
          owner.getUUID(), identifier, AcquisitionContext.Kind.SHOP)) {
        storage.updateSkill(instance, false);
        // If stored storage does not now hold this exact instance, sync throws rather than leaving
        // the defence missing silently.
        if (storage.getSkill(identifier).orElse(null) != instance) {
          throw new IllegalStateException("Elemental defense grant rejected: " + identifier);
        }
      }
      changed = true;
    }
    // Persist once after any grant or revocation.
    if (changed) storage.markDirty();
  }

  public static void tick(EntityTickEvent.Post event) {
    if (!(event.getEntity() instanceof LivingEntity owner)) return;
    // Syncs on tick 1 and then on every tick count divisible by 20, only for living entities on
    // the server.
    if (!owner.level().isClientSide && owner.isAlive() && (owner.tickCount == 1 || Math.floorMod(owner.tickCount, 20) == 0)) {
      sync(owner);
    }
  }
}
