/*
 * Before vanilla draws an arm with its held item, CastingHands.render receives the player, partial
 * tick, hand, stack, pose stack, buffer and light. Whenever it reports true, the vanilla draw for
 * that hand is cancelled.
 */
package com.pribefen.tensuraevolution.mixin;

import com.pribefen.tensuraevolution.client.CastingHands;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
abstract class CastingHandRendererMixin {
    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void rpg$castHand(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swing, ItemStack stack, float equip, PoseStack poseStack, MultiBufferSource buffer, int light, CallbackInfo ci) {
        // Skip the vanilla hand render when a casting hand was drawn instead.
        if (CastingHands.render(player, partialTick, hand, stack, poseStack, buffer, light)) ci.cancel();
    }
}
