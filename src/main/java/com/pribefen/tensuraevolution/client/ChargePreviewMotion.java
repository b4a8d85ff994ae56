/*
 * Eases preview circle centers and radius toward new targets, frame by frame, with exponential
 * smoothing. targets spreads one point per preview center along the horizontal side of the look
 * direction. update snaps instantly when continuity breaks, and blends otherwise.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.ChargePreview;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Smooths server preview data without letting delayed samples appear in the future. */
public final class ChargePreviewMotion {
   public record Frame(double radius, List<Vec3> centers) {}

   private List<Vec3> centers = List.of();
   private double radius;
   private double time = Double.NaN;
   private int element = -1;

   public void clear() {
      centers = List.of();
      radius = 0;
      time = Double.NaN;
      element = -1;
   }

   public Frame update(ChargePreview state, List<Vec3> target, double now) {
      // Snap when the element or center count changes, or when no prior sample exists. Also snap
      // when time runs backward or more than 1.0 has passed.
      if (element != state.element() || centers.size() != target.size() || !Double.isFinite(time)
            || now < time || now - time > 1.0) {
         centers = List.copyOf(target);
         radius = state.radius();
      } else {
         // Time constant 0.035, with the gap clamped to 0 to 0.1. A gap of 0.035 gives a blend of
         // about 0.63; 0.1 or more gives about 0.94.
         double blend = 1 - Math.exp(-Math.min(0.1, Math.max(0, now - time)) / 0.035);
         ArrayList<Vec3> next = new ArrayList<>();
         for (int index = 0; index < target.size(); index++)
            next.add(centers.get(index).lerp(target.get(index), blend));
         centers = List.copyOf(next);
         radius += (state.radius() - radius) * blend;
      }
      element = state.element();
      time = now;
      return new Frame(radius, centers);
   }

   /** Keeps ice and lightning on the caster and puts the other elements at the aim point. */
   public static List<Vec3> targets(ChargePreview state, Vec3 player, Vec3 aim, Vec3 look) {
      // Ice (1) and lightning (4) stay on the player; other elements sit at the aim point.
      Vec3 center = state.element() != 1 && state.element() != 4 ? aim : player;
      Vec3 side = new Vec3(-look.z, 0, look.x).normalize();
      // A vertical look yields a zero side vector, so the x axis is used instead.
      if (side.lengthSqr() < 0.1)
         side = new Vec3(1, 0, 0);
      ArrayList<Vec3> result = new ArrayList<>();
      for (int index = 0; index < state.centers().size(); index++)
         result.add(center.add(side.scale((index - (state.centers().size() - 1) / 2.0) * state.radius() * 1.25)));
      return List.copyOf(result);
   }
}
