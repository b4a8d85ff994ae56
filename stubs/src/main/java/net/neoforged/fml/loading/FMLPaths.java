// Stand-in for the host: the loader's well-known directories, under the working directory.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        // Based on user.dir and created on each call; the game sets these paths once at launch.
        Path path = Path.of(System.getProperty("user.dir")).resolve(relative).toAbsolutePath().normalize();
        try {
            return Files.createDirectories(path);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
