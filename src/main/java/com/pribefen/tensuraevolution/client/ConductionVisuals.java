/*
 * Decides whether an entity shows the conduction effect: it must be alive and carry the conduction
 * modifier on movement speed.
 */
package com.pribefen.tensuraevolution.client;

import com.pribefen.tensuraevolution.core.LightningPassive;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class ConductionVisuals {
    /**
     * A plain white texture, so the vertex colors alone set the drawn color.
     */
    public static final ResourceLocation TEXTURE = ResourceLocation.parse("minecraft:textures/block/white_concrete.png");

    public static boolean active(LivingEntity entity) {
        if (entity == null || !entity.isAlive()) return false;
        AttributeInstance movement = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        return movement != null && movement.hasModifier(LightningPassive.CONDUCTION);
    }

    private ConductionVisuals() {}
}
