// Stand-in for the host: a plain skeleton of the class the mod uses, not the real one.
package io.github.manasmods.tensura.client.screen.widgets;

public class SimpleButton {
}
