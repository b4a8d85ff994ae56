// Stand-in for the host: the skill events that ManasCore fires.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.event.ManasEvent;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

public final class SkillEvents {
    public static final ManasEvent<UnlockSkill> UNLOCK_SKILL = new ManasEvent<>();
    public static final ManasEvent<RemoveSkill> REMOVE_SKILL = new ManasEvent<>();
    public static final ManasEvent<SkillMastery> SKILL_MASTERY = new ManasEvent<>();
    public static final ManasEvent<SkillTick> SKILL_PRE_TICK = new ManasEvent<>();

    private SkillEvents() {
    }

    @FunctionalInterface
    public interface UnlockSkill {
        EventResult unlockSkill(ManasSkillInstance instance, LivingEntity owner, Changeable<MutableComponent> message);
    }

    @FunctionalInterface
    public interface RemoveSkill {
        EventResult removeSkill(ManasSkillInstance instance, LivingEntity owner, Changeable<MutableComponent> message);
    }

    @FunctionalInterface
    public interface SkillMastery {
        EventResult mastery(ManasSkillInstance instance, LivingEntity owner, Changeable<Double> mastery);
    }

    @FunctionalInterface
    public interface SkillTick {
        EventResult tick(ManasSkillInstance instance, LivingEntity owner);
    }
}
