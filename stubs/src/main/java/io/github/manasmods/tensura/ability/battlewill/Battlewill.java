// Stand-in for the host: a battlewill art.
package io.github.manasmods.tensura.ability.battlewill;

import io.github.manasmods.tensura.ability.TensuraSkill;

public class Battlewill extends TensuraSkill {
}
