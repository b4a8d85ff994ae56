// Stand-in for the host: the advancement trigger fired when an ability is obtained.
package io.github.manasmods.tensura.advancement;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import net.minecraft.server.level.ServerPlayer;

public class AbilityTrigger {
    public void trigger(ServerPlayer player, ManasSkill skill) {
    }
}
