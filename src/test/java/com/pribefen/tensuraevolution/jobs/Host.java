package com.pribefen.tensuraevolution.jobs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import launcher.Launcher;

/**
 * The program as the host starts it, one per test JVM (surefire forks a JVM per test class), and
 * what it printed for the lines a test runs.
 */
final class Host {
    private static Launcher launcher;
    /** What the start printed: the login messages among it. */
    static String startup = "";

    private Host() {}

    static synchronized Launcher get() {
        if (launcher == null) startup = capture(() -> {
            try {
                // Config files go to a fresh game directory, so each test class starts from the defaults.
                System.setProperty("user.dir", Files.createTempDirectory("tensurarpg-host").toString());
                launcher = new Launcher();
            } catch (IOException | ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        return launcher;
    }

    /** Runs launcher lines (commands and verbs) and returns everything printed meanwhile. */
    static String run(String... lines) {
        Launcher host = get();
        return capture(() -> {
            for (String line : lines) host.run(line);
        });
    }

    private static String capture(Runnable action) {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        original.print(printed);
        return printed;
    }
}
