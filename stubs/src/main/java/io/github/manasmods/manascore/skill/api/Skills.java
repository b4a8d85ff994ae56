// Stand-in for the host: the view of an entity's learned skills.
package io.github.manasmods.manascore.skill.api;

import java.util.Collection;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface Skills {
    Optional<ManasSkillInstance> getSkill(ResourceLocation id);

    Collection<ManasSkillInstance> getLearnedSkills();

    void markDirty();
}
