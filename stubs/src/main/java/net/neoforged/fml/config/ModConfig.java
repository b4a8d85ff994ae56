// Stand-in for the host: one registered config file of a mod.
package net.neoforged.fml.config;

import java.nio.file.Path;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }

    public Path getFullPath() {
        return FMLPaths.CONFIGDIR.get().resolve(fileName);
    }

    public void save() {
        spec.save();
    }

    /** Reads the file (values it holds replace the defaults), writes it back and posts Loading. */
    public void load() {
        spec.load(getFullPath());
        spec.save();
        post(new ModConfigEvent.Loading(this));
    }

    /** Posts Reloading after the values changed. */
    public void reload() {
        post(new ModConfigEvent.Reloading(this));
    }

    private void post(ModConfigEvent event) {
        if (container.getEventBus() != null) container.getEventBus().post(event);
    }
}
