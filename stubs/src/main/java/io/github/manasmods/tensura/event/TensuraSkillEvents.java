// Stand-in for the host: Tensura's skill events.
package io.github.manasmods.tensura.event;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.event.ManasEvent;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class TensuraSkillEvents {
    public static final ManasEvent<SkillGrief> SKILL_GRIEF_PRE = new ManasEvent<>();

    private TensuraSkillEvents() {
    }

    @FunctionalInterface
    public interface SkillGrief {
        EventResult grief(ManasSkillInstance skill, Level level, LivingEntity entity, double x, double y, double z);
    }
}
