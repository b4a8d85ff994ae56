// Stand-in for the host: the air flight battlewill art.
package io.github.manasmods.tensura.ability.battlewill.utility;

import io.github.manasmods.tensura.ability.battlewill.Battlewill;

public class AirFlightArt extends Battlewill {
}
