/*
 * Plays short interface sound cues through Minecraft's sound manager, with an on/off switch kept
 * in its own properties file in the config directory instead of in UiConfig. load() reads that
 * file once, lazily, on first use, and toggle() flips the flag and rewrites the file. play() drops
 * hover cues shortly after an OPEN cue and limits how often they repeat.
 */
package com.pribefen.tensuraevolution.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.fml.loading.FMLPaths;

public final class UiSounds {
    public enum Cue { OPEN, CLOSE, HOVER, SELECT, CONFIRM }
    /**
     * enabled stays true when the properties file is missing, unreadable or lacks a sounds key.
     */
    private static boolean loaded, enabled = true;
    private static long lastHover, opened;

    private UiSounds() {}

    private static void load() {
        // loaded is set before reading, so a failed read is not retried and enabled keeps its
        // current value.
        if (loaded) return; loaded = true;
        try { Path file = FMLPaths.CONFIGDIR.get().resolve("tensuraevolution-ui.properties");
            if (Files.exists(file)) { Properties p = new Properties();
                try (BufferedReader reader = Files.newBufferedReader(file)) { p.load(reader); }
                enabled = Boolean.parseBoolean(p.getProperty("sounds", "true")); }
        } catch (IOException ignored) {}
    }
    public static boolean enabled() { load(); return enabled; }
    /**
     * Rewrites the whole file with only the sounds key; if the write fails, the new setting lasts
     * only for this session.
     */
    public static void toggle() { load(); enabled = !enabled; try { Files.writeString(
            FMLPaths.CONFIGDIR.get().resolve("tensuraevolution-ui.properties"),
            "# Interface sounds; also follow Minecraft master volume.\nsounds=" + enabled + "\n"); } catch (IOException ignored) {}
        if (enabled) play(Cue.SELECT); }

    public static void play(Cue cue) {
        if (!enabled()) return; Minecraft mc = Minecraft.getInstance(); if (mc == null || mc.player == null) return;
        // OPEN stamps the time hover cues measure from: a HOVER is dropped within 180 ms
        // (180_000_000 ns) of the last OPEN or within 100 ms of the last hover that played.
        long now = System.nanoTime(); if (cue == Cue.OPEN) opened = now;
        // Hover sounds stay quiet right after opening and are rate-limited.
        if (cue == Cue.HOVER) { if (now - opened < 180_000_000L || now - lastHover < 100_000_000L) return; lastHover = now; }
        // The sound id comes from the lowercased cue name, e.g. CONFIRM gives path "ui.confirm".
        SoundEvent event = SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("tensurarpg", "ui." + cue.name().toLowerCase(Locale.ROOT)));
        // Pitch is 1, and the volume is 0.14 for hover, 0.32 for confirm and 0.25 for the other
        // cues.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(event, 1, cue == Cue.HOVER ? .14f : cue == Cue.CONFIRM ? .32f : .25f));
    }
    /** True for screens defined in this client package. */
    public static boolean owns(Screen screen) {
        // Compares exact package names, so screens in subpackages of this package don't count.
        return screen != null && screen.getClass().getPackageName().equals(UiSounds.class.getPackageName());
    }
}
