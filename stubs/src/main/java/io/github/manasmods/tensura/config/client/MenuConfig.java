// Stand-in for the host: Tensura's client menu config, made by the config registry.
package io.github.manasmods.tensura.config.client;

public class MenuConfig {
    public MenuConfig getConfig() {
        return this;
    }
}
