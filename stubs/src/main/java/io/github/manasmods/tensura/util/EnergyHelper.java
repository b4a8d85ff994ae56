// Stand-in for the host: an entity's energy pools, read from its attributes and existence storage.
package io.github.manasmods.tensura.util;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public final class EnergyHelper {
    private EnergyHelper() {
    }

    public static double getMaxMagicule(LivingEntity entity) {
        return value(entity, TensuraAttributes.MAX_MAGICULE);
    }

    public static double getMaxAura(LivingEntity entity) {
        return value(entity, TensuraAttributes.MAX_AURA);
    }

    public static double getMaxEP(LivingEntity entity) {
        return getMaxMagicule(entity) + getMaxAura(entity);
    }

    public static double getBaseMaxEP(LivingEntity entity) {
        return base(entity, TensuraAttributes.MAX_MAGICULE) + base(entity, TensuraAttributes.MAX_AURA);
    }

    public static boolean isOutOfEnergy(LivingEntity entity, double aura, double magicule) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        return existence == null || existence.getAura() < aura || existence.getMagicule() < magicule;
    }

    private static double value(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance == null ? 0.0D : instance.getValue();
    }

    private static double base(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance == null ? 0.0D : instance.getBaseValue();
    }
}
