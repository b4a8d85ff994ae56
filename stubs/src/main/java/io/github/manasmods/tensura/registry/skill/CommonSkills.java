// Stand-in for the host: handles to Tensura's registered common skills.
package io.github.manasmods.tensura.registry.skill;

import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.common.SelfRegenerationSkill;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public final class CommonSkills {
    public static final Supplier<SelfRegenerationSkill> SELF_REGENERATION = () ->
            (SelfRegenerationSkill) SkillAPI.getSkillRegistry().get(ResourceLocation.fromNamespaceAndPath("tensura", "self_regeneration"));

    private CommonSkills() {
    }
}
