// Stand-in for the host: the reset command (named only as a mixin target).
package io.github.manasmods.tensura.command.edit;

public class ResetCommand {
}
