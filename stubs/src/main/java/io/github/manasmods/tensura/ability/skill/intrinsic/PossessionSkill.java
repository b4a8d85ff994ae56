// Stand-in for the host: the Tensura possession skill and the stats a possessed body mirrors.
package io.github.manasmods.tensura.ability.skill.intrinsic;

import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class PossessionSkill extends Skill {
    public PossessionSkill() {
        super(SkillType.INTRINSIC);
    }

    public static List<Holder<Attribute>> getStatList() {
        return List.of(Attributes.MAX_HEALTH, TensuraAttributes.MAX_MAGICULE, TensuraAttributes.MAX_AURA,
                TensuraAttributes.MAX_SPIRITUAL_HEALTH);
    }
}
