// Stand-in for the host: abilities whose modes hold sub-abilities.
package io.github.manasmods.tensura.ability.subclass;

public interface ISubAbilityModeHolder {
}
