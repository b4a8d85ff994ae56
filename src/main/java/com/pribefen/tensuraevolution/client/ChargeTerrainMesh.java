/*
 * Supplies element colors and flat ground preview geometry for charge areas. paths gives circles
 * and diameters as point lists, and segment or glow turn each pair of points into horizontal quads
 * sized from the area radius.
 */
package com.pribefen.tensuraevolution.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.world.phys.Vec3;

public final class ChargeTerrainMesh {
   private ChargeTerrainMesh() {}

   /**
    * Elements 0 to 4 have colors; any other value throws.
    */
   public static int color(int element) {
      return switch (element) {
         case 0 -> 0xFF3B30;
         case 1 -> 0x268FFF;
         case 2 -> 0xB6FFD0;
         case 3 -> 0xB78350;
         case 4 -> 0x83DDFF;
         default -> throw new IllegalArgumentException("Invalid element");
      };
   }

   /** Preview paths: three concentric circles and four diameters. */
   public static List<List<Vec3>> paths(Vec3 center, double radius) {
      ArrayList<List<Vec3>> result = new ArrayList<>();
      // Inner ring fraction is min(0.15, 1.5/radius). Radius 20 gives 0.075, a 1.5-block ring;
      // radius 5 gives 0.15.
      for (double fraction : new double[] { Math.min(0.15, 1.5 / radius), 0.5, 1 }) {
         ArrayList<Vec3> circle = new ArrayList<>();
         // 97 points at π/48 steps close the loop back on the start.
         for (int segment = 0; segment <= 96; segment++) {
            double angle = segment * Math.PI / 48;
            circle.add(center.add(Math.cos(angle) * radius * fraction, 0,
               Math.sin(angle) * radius * fraction));
         }
         result.add(List.copyOf(circle));
      }
      for (int spoke = 0; spoke < 4; spoke++) {
         ArrayList<Vec3> line = new ArrayList<>();
         double angle = spoke * Math.PI / 4;
         for (int step = 0; step <= 32; step++) {
            // 33 points run from -radius to +radius. Four spokes 45° apart form diameters.
            double distance = radius * (step / 16.0 - 1);
            line.add(center.add(Math.cos(angle) * distance, 0, Math.sin(angle) * distance));
         }
         result.add(List.copyOf(line));
      }
      return List.copyOf(result);
   }

   /** A solid, fully opaque stroke. */
   public static void segment(VertexConsumer consumer, PoseStack pose, Vec3 from, Vec3 to,
                              double radius, int color) {
      stroke(consumer, pose, from, to, radius, color, 1.0, 255);
   }

   /** Wider translucent strokes forming a glow around the core. */
   public static void glow(VertexConsumer consumer, PoseStack pose, Vec3 from, Vec3 to,
                           double radius, int color) {
      stroke(consumer, pose, from, to, radius, color, 4.0, 14);
      stroke(consumer, pose, from, to, radius, color, 2.7, 30);
      stroke(consumer, pose, from, to, radius, color, 1.7, 65);
   }

   private static void stroke(VertexConsumer consumer, PoseStack pose, Vec3 from, Vec3 to,
                              double radius, int color, double width, int alpha) {
      Vec3 flat = to.subtract(from);
      // Zero-length segments draw nothing.
      if (flat.lengthSqr() < 1.0e-8)
         return;
      // Stroke thickness grows with the radius, capped for very large areas.
      double nominal = 0.15 + Math.min(960, radius) * 0.002;
      // The side vector is horizontal, so strokes lie flat regardless of height change.
      Vec3 side = new Vec3(-flat.z, 0, flat.x).normalize();
      // Thickness is min(nominal, 2.5% of radius), scaled by width. Radius 10 gives 0.17; radius 2
      // is capped to 0.05.
      double thickness = Math.min(nominal, radius * 0.025) * width;
      Vec3 offset = side.scale(thickness);
      ElementalMesh.quad(consumer, pose.last(), from.subtract(offset), to.subtract(offset),
         to.add(offset), from.add(offset), color, alpha, LightTexture.FULL_BRIGHT);
   }
}
