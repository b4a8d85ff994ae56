/*
 * Builds camera-relative ribbon meshes for the air (Hurricane) and lightning (Ragnarok) charge
 * vessels. Size and reach scale with strength, which maps charge ticks to 0.3 to 1.0. age, given
 * in game ticks by ChargeStormEffects, animates rotation and flicker. Every shape is made of
 * ribbon quads, either drawn directly or through arc.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

/** High-count parameterized meshes for Hurricane and Ragnarok charge vessels. */
public final class ChargeStormMesh {
   private ChargeStormMesh() {}

   /** Charge power from 0.3 to 1.0, saturating at 9600 ticks. */
   public static double strength(int ticks) {
      // Square-root curve: 0 ticks gives 0.3, 2400 gives 0.65, and 9600 or more gives 1.0.
      // Negative ticks count as 0.
      return 0.3 + 0.7 * Math.sqrt(Math.max(0, Math.min(9_600, ticks)) / 9_600.0);
   }

   /**
    * Angle runs around the vertical axis, in the xz plane.
    */
   private static Vec3 polar(double angle, double radius, double y) {
      return new Vec3(Math.cos(angle) * radius, y, Math.sin(angle) * radius);
   }

   /**
    * Two quads crossed at right angles make the strip visible from any side.
    */
   private static void ribbon(VertexConsumer consumer, PoseStack pose, Vec3 from, Vec3 to,
                              double width, int color, int alpha) {
      Vec3 direction = to.subtract(from).normalize();
      Vec3 side = direction.cross(new Vec3(0, 1, 0)).normalize();
      // A vertical segment has no cross product with up, so the x axis is used.
      if (side.lengthSqr() < 0.001)
         side = new Vec3(1, 0, 0);
      for (Vec3 axis : new Vec3[] { side, direction.cross(side).normalize() }) {
         Vec3 offset = axis.scale(width);
         ElementalMesh.quad(consumer, pose.last(), from.subtract(offset), to.subtract(offset),
               to.add(offset), from.add(offset), color, alpha, LightTexture.FULL_BRIGHT);
      }
   }

   /**
    * Draws an arc of ribbon segments around the vertical axis, starting at angle start and
    * spanning length radians.
    */
   private static void arc(VertexConsumer consumer, PoseStack pose, double radius, double height,
                           double start, double length, double width, int color, int alpha,
                           int segments, double vertical) {
      Vec3 previous = polar(start, radius, height);
      for (int index = 1; index <= segments; index++) {
         double progress = index / (double) segments;
         double angle = start + length * progress;
         // Radius wobbles by ±3.5%, three times per full turn.
         double localRadius = radius * (1 + 0.035 * Math.sin(angle * 3));
         Vec3 next = polar(angle, localRadius,
               height + Math.sin(progress * Math.PI) * vertical);
         ribbon(consumer, pose, previous, next, width, color,
               (int) (alpha * Math.sin((index - 0.5) / segments * Math.PI)));
         previous = next;
      }
   }

   public static void draw(VertexConsumer consumer, PoseStack pose, int element, int ticks, double age) {
      // Non-finite age or elements other than 2 and 4 draw nothing.
      if (!Double.isFinite(age) || element != 2 && element != 4)
         return;
      if (element == 2)
         hurricane(consumer, pose, ticks, age);
      else
         ragnarok(consumer, pose, ticks, age);
   }

   public static void hurricane(VertexConsumer consumer, PoseStack pose, int ticks, double age) {
      double power = strength(ticks);
      double top = 3.5 + power * 2.3;

      // Rising strands spiral up a funnel that widens with height.
      for (int strand = 0; strand < 3; strand++) {
         for (int lane = 0; lane < 3; lane++) {
            Vec3 previous = null;
            for (int index = 0; index <= 16; index++) {
               // Each of three lanes covers 0.7 of a third of the funnel, leaving gaps between
               // lanes.
               double progress = (lane + index / 16.0 * 0.7) / 3.0;
               // cycle scrolls upward with age and wraps at 1, carrying points from bottom to top.
               double cycle = (progress + age * 0.009) % 1.0;
               double angle = strand * Math.PI * 2.0 / 3.0 + progress * Math.PI * 4.0 + age * 0.095;
               Vec3 point = polar(angle, 1.15 + power * 0.5 + cycle * (0.7 + power),
                     0.18 + cycle * top);
               // When a wrap drops a point back to the bottom, that segment is skipped so no
               // ribbon cuts across the funnel.
               if (previous != null && point.y >= previous.y) {
                  ribbon(consumer, pose, previous, point, 0.1 + power * 0.1, 0xCBE9E6, 155);
                  ribbon(consumer, pose, previous, point, 0.025, 0xF0FFFB, 210);
               }
               previous = point;
            }
         }
      }

      // Curved debris rakes counter-rotate through the updraft.
      for (int spoke = 0; spoke < 6; spoke++) {
         Vec3 previous = null;
         for (int index = 0; index <= 12; index++) {
            double progress = index / 12.0;
            double angle = spoke * Math.PI / 3.0 - age * 0.045 + progress * 0.8;
            // Each rake runs inward from radius 3.8 + 1.8·power to 1.1, bowing slightly upward
            // mid-length.
            Vec3 point = polar(angle, (3.8 + power * 1.8) * (1 - progress) + 1.1 * progress,
                  0.12 + 0.06 * Math.sin(progress * Math.PI));
            if (previous != null)
               ribbon(consumer, pose, previous, point, 0.022 + 0.018 * progress, 0xBFE8DC,
                     (int) (100 * Math.sin(progress * Math.PI)));
            previous = point;
         }
      }

      // Eight arcs 45° apart, cycling over three heights near three-quarters of the funnel top.
      for (int layer = 0; layer < 8; layer++)
         arc(consumer, pose, 2.0 + power * 1.7, top * 0.75 + layer % 3 * 0.3,
               layer * Math.PI / 4.0 - age * 0.035, 0.8, 0.16 + power * 0.15,
               0xA4BDBF, 85, 10, 0.16);
   }

   public static void ragnarok(VertexConsumer consumer, PoseStack pose, int ticks, double age) {
      double power = strength(ticks);
      double top = 4.8 + power * 2.8;
      double radius = 2.8 + power * 2.8;

      // Two counter-rotating storm skirts.
      for (int layer = 0; layer < 2; layer++) {
         for (int sector = 0; sector < 9; sector++) {
            double angle = sector * Math.PI * 2.0 / 9.0 + age * (layer == 0 ? 0.012 : -0.009);
            double localRadius = radius * (layer == 0 ? 0.88 : 1.04);
            arc(consumer, pose, localRadius, top + layer * 0.7, angle, 0.5,
                  0.3 + power * 0.2, layer == 0 ? 0x34465E : 0x607387, layer == 0 ? 160 : 105, 10, 0.23);
            arc(consumer, pose, localRadius * 0.95, top - 0.1 + layer * 0.7, angle + 0.02,
                  0.34, 0.035, 0x75B0E8, 100, 8, 0.05);
         }
      }

      // Forked bolts branch outward from the vessel.
      double step = Math.floor(age / 4.0);
      for (int fork = 0; fork < 4; fork++) {
         double angle = fork * Math.PI / 2.0 + age * 0.006;
         Vec3 previous = polar(angle, radius * 0.32, top + 0.2);
         for (int index = 1; index <= 8; index++) {
            double progress = index / 8.0;
            double jitter = Math.sin(index * 8.7 + step + fork) * 0.09;
            Vec3 point = polar(angle + jitter, radius * (0.32 + 0.64 * progress),
                  top + 0.2 + Math.sin(index * 3.1 + step) * 0.17);
            ribbon(consumer, pose, previous, point, 0.13, 0x438EE2, 70);
            ribbon(consumer, pose, previous, point, 0.035, 0xD3F5FF, 220);
            // A side branch splits off at the fifth segment of each fork.
            if (index == 5) {
               Vec3 branch = point.add(polar(angle + 0.65, radius * 0.25, 0.35));
               ribbon(consumer, pose, point, branch, 0.023, 0x9BDCFF, 190);
            }
            previous = point;
         }
         // Alternate bolts, switching every 16 ticks, discharge down toward the caster.
         if ((fork % 2) == ((int) (age / 16.0) & 1)) {
            Vec3 last = polar(angle, radius * 0.82, top);
            for (int index = 1; index <= 12; index++) {
               double progress = index / 12.0;
               double jitter = Math.sin(index * 4.9 + step) * 0.035;
               Vec3 point = polar(angle + jitter, radius * 0.82 * (1 - progress) + 1.7 * progress,
                     top * (1 - progress) + 0.45 * progress);
               ribbon(consumer, pose, last, point, 0.1, 0x397FCC, 65);
               ribbon(consumer, pose, last, point, 0.025, 0xBCEFFF, 205);
               last = point;
            }
         }
      }

      // Five thin rings spin low around the caster's feet.
      for (int ring = 0; ring < 5; ring++)
         arc(consumer, pose, 1.9 + power * 0.6, 0.2 + ring * 0.035, ring * Math.PI * 0.4 - age * 0.025,
               0.65, 0.025, 0x9CCFFF, 130, 10, 0.04);
   }
}
