/*
 * Keeps in-progress storm charges per caster and element, and renders the nearest of them each
 * frame. receive adds, refreshes or removes entries, and clears everything when the client level
 * changes. current drops entries older than their 30-tick lifetime. render draws at most 16
 * visible entries in camera-relative space.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.network.ChargeStormNetwork;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Client render registry for in-progress storm charges. */
public final class ChargeStormEffects {
   private record Key(UUID owner, int element) {}
   /**
    * until is the game time after which current discards the entry.
    */
   private record Entry(ChargeStormNetwork.State state, long until) {}

   /**
    * Insertion order drives eviction of the oldest key.
    */
   private static final LinkedHashMap<Key, Entry> charges = new LinkedHashMap<>();
   private static ClientLevel world;

   public static void clear() { charges.clear(); world = null; }

   public static void receive(ResourceLocation dimension, ChargeStormNetwork.State state, boolean active) {
      Minecraft minecraft = Minecraft.getInstance();
      if (minecraft.level == null || !minecraft.level.dimension().location().equals(dimension)) return;
      // Entries from an older level are discarded before the new one is recorded.
      if (world != minecraft.level) { clear(); world = minecraft.level; }
      if (active) ElementalWorldEffects.wake(minecraft.level);
      CastingMotion.cue(world, state.owner(), state.element(), 1, active);
      Key key = new Key(state.owner(), state.element());
      if (!active) { charges.remove(key); return; }
      // Evict the oldest entries to stay under the cap.
      while (charges.size() >= 48 && !charges.containsKey(key))
         charges.remove(charges.keySet().iterator().next());
      // The entry lives 30 ticks unless refreshed. Re-putting an existing key keeps its original
      // insertion position, so eviction follows first arrival.
      charges.put(key, new Entry(state, world.getGameTime() + 30));
   }

   public static List<ChargeStormNetwork.State> current() {
      Minecraft minecraft = Minecraft.getInstance();
      // A level change or no level empties the registry.
      if (world == null || world != minecraft.level) { clear(); return List.of(); }
      charges.values().removeIf(entry -> world.getGameTime() > entry.until());
      return charges.values().stream().map(Entry::state).toList();
   }

   static void render(PoseStack pose, MultiBufferSource buffers, Camera camera, Frustum frustum, float partial) {
      Vec3 eye = camera.getPosition();
      // Only the 16 charges nearest the camera are drawn.
      List<ChargeStormNetwork.State> nearest = current().stream()
            .sorted(Comparator.comparingDouble(state -> state.position().distanceToSqr(eye)))
            .limit(16).toList();
      for (ChargeStormNetwork.State state : nearest) {
         Entity actor = world.getEntity(state.ownerId());
         // Checking the UUID as well skips entries whose numeric id now belongs to another entity.
         if (!(actor instanceof LivingEntity caster) || !caster.isAlive() || !caster.getUUID().equals(state.owner()))
            continue;
         // Air charges center on the caster's palm, and others on the interpolated body position.
         Vec3 center = state.element() == 2 ? CastingMotion.palm(caster, partial, camera)
               : caster.getPosition(partial);
         // Skip casters beyond 160 blocks, or whose 18×12×18 box around the center is outside the
         // frustum.
         if (center.distanceToSqr(eye) > 160 * 160
               || !ElementalWorldEffects.visible(frustum, new AABB(center.add(-9, 0, -9), center.add(9, 12, 9))))
            continue;
         Vec3 offset = center.subtract(eye);
         pose.pushPose();
         // The finally block ensures each push is popped even if drawing throws.
         try {
            pose.translate(offset.x, offset.y, offset.z);
            // Seeding by owner keeps each caster's pattern stable across frames.
            int seed = state.owner().hashCode();
            var scene = ElementalSetPieces.scene(pose, buffers, camera.rotation(),
                  world.getGameTime() + partial, seed);
            double strength = ChargeStormMesh.strength(state.ticks());
            ElementalSetPieces.stormCharge(scene, state.element(), strength);
            // Lightning adds a vapour pass that reuses the first scene's age.
            if (state.element() == 4) {
               scene = ElementalSetPieces.emission(pose, buffers, camera.rotation(), scene.age, seed);
               ElementalVolumes.stormVapour(scene, strength);
            }
         } finally {
            pose.popPose();
         }
      }
   }

   private ChargeStormEffects() {}
}
