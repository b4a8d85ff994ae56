// Stand-in for the host: base of Tensura's mob effects, and adding an effect with its source skill.
package io.github.manasmods.tensura.effect.template;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class TensuraMobEffect extends MobEffect {
    public TensuraMobEffect(MobEffectCategory category, int color) {
        super(category, color);
    }

    public static boolean addEffect(LivingEntity entity, MobEffectInstance instance, Entity source, ManasSkill skill) {
        TensuraMobEffectInstance sourced = new TensuraMobEffectInstance(instance.getEffect(), instance.getDuration(),
                instance.getAmplifier(), instance.isAmbient(), instance.isVisible(), instance.showIcon());
        if (skill != null) sourced.tensura$setSourceAbility(new AbilitySlot(skill, 0));
        return entity.addEffect(sourced, source);
    }
}
