// Stand-in for the host: the world ledger of which player owns each truly unique skill.
package io.github.manasmods.tensura.storage.unique;

import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public interface ITrulyUnique {
    Map<ResourceLocation, UUID> getSkillMap();

    boolean hasSkill(ResourceLocation skill);

    UUID getOwner(ResourceLocation skill);

    void addSkill(ResourceLocation skill, UUID owner);

    void removeSkill(ResourceLocation skill);
}
