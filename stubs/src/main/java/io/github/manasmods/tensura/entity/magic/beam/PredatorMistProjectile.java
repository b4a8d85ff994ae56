// Stand-in for the host: the predation mist that devours what it catches.
package io.github.manasmods.tensura.entity.magic.beam;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PredatorMistProjectile extends TensuraProjectile {
    public PredatorMistProjectile(EntityType<? extends PredatorMistProjectile> type, Level level) {
        super(type, level);
    }

    protected ManasSkillInstance getSkillInstance(LivingEntity owner) {
        return getSkill();
    }

    protected void devourRandomSkill(LivingEntity owner, LivingEntity prey, int mode) {
    }

    protected void devourAllSkills(LivingEntity owner, LivingEntity prey) {
    }

    protected void devourEP(LivingEntity owner, LivingEntity prey, float percentage) {
    }
}
