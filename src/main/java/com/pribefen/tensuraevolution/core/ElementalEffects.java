/*
 * Server-side helpers that spawn visual effects for elemental skills. One registered entity type
 * backs the lightning, ember, ice age, impact and conduction effects. Each call creates a fresh
 * effect entity, except conduction, which reuses one per owner through the streams map until that
 * entity is removed, the owner changes level, or clear discards all of them. Element codes pick
 * the particles: 0 flames, 1 splash, snow or red dust, 2 cloud or gust, 4 sparks, and any other
 * value block particles.
 */
package com.pribefen.tensuraevolution.core;

import com.pribefen.tensuraevolution.entity.ElementalEffect;
import com.pribefen.tensuraevolution.network.ElementalStreamNetwork;

import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.particle.option.SimpleGustParticleOptions;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.joml.Vector3f;

public final class ElementalEffects {
  public static final double STREAM_RANGE = 48.0;
  /**
   * Assigned only when register handles the entity-type registry event, so the effect helpers need
   * that to have run first.
   */
  public static EntityType<ElementalEffect> TYPE;
  /**
   * Keyed by owner UUID plus ":conduction", so repeated conduction calls for one owner update a
   * single entity instead of spawning more.
   */
  private static final Map<String, ElementalEffect> streams = new HashMap<>();

  private ElementalEffects() {}

  public static void register(RegisterEvent event) {
    // RegisterEvent fires once per registry, so every other registry is ignored here.
    if (!event.getRegistryKey().equals(Registries.ENTITY_TYPE)) return;
    ResourceLocation id = ResourceLocation.parse("tensurarpg:elemental_effect");
    // A 0.1-block hitbox, a 16-chunk tracking range and per-tick updates let clients follow the
    // effect closely.
    TYPE =
        EntityType.Builder.of(ElementalEffect::new, MobCategory.MISC)
            .sized(0.1F, 0.1F)
            .clientTrackingRange(16)
            .updateInterval(1)
            .build(id.toString());
    event.register(Registries.ENTITY_TYPE, id, () -> TYPE);
  }

  public static void stream(LivingEntity source, Vec3 start, Vec3 end, int element) {
    // The packet goes out for every element, including 0; only the end-point particles are skipped
    // for element 0.
    ElementalStreamNetwork.send(source, start, end, element);
    if (element == 0) return;
    // The cast requires a server-side entity whenever element is nonzero.
    ServerLevel level = (ServerLevel) source.level();
    // Element 1 gives splashes, element 4 electric sparks, and any other nonzero element clouds.
    // Eight particles scatter within 0.3 blocks of the end point.
    level.sendParticles(
        element == 1 ? ParticleTypes.SPLASH : element == 4 ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.CLOUD,
        end.x,
        end.y,
        end.z,
        8,
        0.3,
        0.3,
        0.3,
        0.07);
  }

  public static void lightning(ServerLevel level, Vec3 start, Vec3 end) {
    ElementalEffect effect = new ElementalEffect(TYPE, level);
    effect.lightning(start, end);
    level.addFreshEntity(effect);
  }

  public static void conduction(LivingEntity owner) {
    // Evicting removed entities before the lookup keeps the map from filling with dead effects.
    streams.values().removeIf(Entity::isRemoved);
    String key = owner.getUUID() + ":conduction";
    ElementalEffect effect = streams.get(key);
    // A missing effect, or one left in another level after the owner changed dimension, is
    // replaced. The new one is cached only if the level accepted it.
    if (effect == null || effect.level() != owner.level()) {
      effect = new ElementalEffect(TYPE, owner.level());
      effect.conduction(owner);
      if (owner.level().addFreshEntity(effect)) streams.put(key, effect);
      return;
    }
    effect.conduction(owner);
  }

  public static void rekindle(ServerLevel level, Vec3 point, float height) {
    ElementalEffect effect = new ElementalEffect(TYPE, level);
    effect.embers(point, height);
    level.addFreshEntity(effect);
  }

  public static void iceAge(ServerLevel level, Vec3 point, double radius) {
    ElementalEffect effect = new ElementalEffect(TYPE, level);
    effect.iceAge(point, radius);
    level.addFreshEntity(effect);
  }

  public static void impact(ServerLevel level, Vec3 center, int element, double radius) {
    ElementalEffect effect = new ElementalEffect(TYPE, level);
    effect.impact(center, element, radius);
    level.addFreshEntity(effect);
  }

  /** Sends a rotating ring of elemental particles around the entity. */
  public static void aura(ServerLevel level, LivingEntity entity, int element, double radius) {
    // Game time drives the rotation, so every ring in a level shares the same phase.
    long age = level.getGameTime();
    Object particle = element == 0
        ? ParticleTypes.SMALL_FLAME
        : element == 1
        ? new DustParticleOptions(new Vector3f(0.6F, 0.015F, 0.06F), 0.9F)
        : element == 2
        ? ParticleTypes.CLOUD
        : element == 4
        ? ParticleTypes.ELECTRIC_SPARK
        : new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ANDESITE.defaultBlockState());
    for (int i = 0; i < 12; i++) {
      // Twelve points spaced pi/6 (30 degrees) apart advance 0.12 radians per game tick.
      double angle = (Math.PI * i / 6.0) + age * 0.12;
      // i % 4 stacks the ring at 0, 1/4, 1/2 and 3/4 of the bounding-box height, lifted 0.2
      // blocks.
      double y = entity.getY() + 0.2 + entity.getBbHeight() * (i % 4) / 4.0F;
      level.sendParticles((ParticleOptions) particle,
          entity.getX() + Math.cos(angle) * radius, y, entity.getZ() + Math.sin(angle) * radius,
          1, 0.0, 0.04, 0.0, 0.015);
    }
  }

  /** Spawns a kind-specific particle vortex around the entity on its own level. */
  public static void trail(Entity entity, int element, int kind, float radius) {
    // The entity's own tick count sets the phase, so each vortex turns independently.
    long age = entity.tickCount;
    // Air charges on kind 2, every other element on kind 1.
    boolean charge = element == 2 ? kind == 2 : kind == 1;
    // Large covers the charge case plus kind 2 for non-air elements. Element 0 with kind 2 is
    // therefore large but not a charge.
    boolean large = charge || (element != 2 && kind == 2);
    int count = large ? 5 : 2;
    // Water uses the water effect on kind 0 and snowflakes on any other kind.
    Object particle = element == 0
        ? TensuraParticleTypes.RED_FIRE.get()
        : element == 1
        ? kind == 0
            ? TensuraParticleUtils.getWaterEffect(8)
            : TensuraParticleTypes.SNOWFLAKE_EFFECT.get()
        : element == 2
        ? new SimpleGustParticleOptions(0.85F, 1.0F, 0.95F, 0.6F, 0.8F, 0.0F, 7)
        : element == 4
        ? TensuraParticleTypes.LIGHTNING_SPARK.get()
        : new BlockParticleOption(ParticleTypes.BLOCK, Blocks.STONE.defaultBlockState());
    for (int i = 0; i < count; i++) {
      // Particles are spread evenly around the circle, 72 degrees apart for 5 or 180 degrees apart
      // for 2, turning 0.18 radians per tick.
      double angle = age * 0.18 + (Math.PI * 2.0 * i / count);
      // Large vortices widen to 1.25 times the radius, while small ones shrink to 0.35 times it.
      double offsetRadius = large ? radius * 1.25 : radius * 0.35;
      Vec3 offset = new Vec3(
          Math.cos(angle) * offsetRadius, Math.sin(angle * 1.7) * offsetRadius * 0.5, Math.sin(angle) * offsetRadius);
      // Charge particles move inward at 3.5% of their offset. Other particles drift back against
      // the entity's motion with a slight outward push.
      Vec3 velocity = charge ? offset.scale(-0.035) : entity.getDeltaMovement().scale(-0.12).add(offset.scale(0.02));
      entity.level().addParticle(
          (ParticleOptions) particle,
          entity.getX() + offset.x,
          entity.getY() + offset.y,
          entity.getZ() + offset.z,
          velocity.x,
          velocity.y,
          velocity.z);
    }
  }

  /**
   * After this, the next conduction call for any owner spawns a new entity.
   */
  public static void clear() {
    for (ElementalEffect effect : streams.values()) effect.discard();
    streams.clear();
  }
}
