package com.pribefen.tensuraevolution.core;

import java.util.function.Consumer;
import java.util.stream.Stream;

/** Collects the stream into a list before running the callback on each element. */
public final class SnapshotIteration {
    private SnapshotIteration() {
    }

    /**
     * The stream is fully consumed before any action runs, so the action may change the source of
     * the stream.
     */
    public static <T> void forEach(Stream<T> snapshot, Consumer<? super T> action) {
        snapshot.toList().forEach(action);
    }
}
