// Stand-in for the host: a plain skeleton of the class the mod uses, not the real one.
package io.github.manasmods.tensura.entity.human;

public class CloneEntity {
}
