// Stand-in for the host: one instance of each config class, made on first request with its defaults.
package io.github.manasmods.manascore.config;

import java.util.HashMap;
import java.util.Map;

public final class ConfigRegistry {
    private static final Map<Class<?>, Object> CONFIGS = new HashMap<>();

    private ConfigRegistry() {
    }

    public static <T> T getConfig(Class<T> type) {
        synchronized (CONFIGS) {
            return type.cast(CONFIGS.computeIfAbsent(type, ConfigRegistry::create));
        }
    }

    private static Object create(Class<?> type) {
        try {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Config " + type.getName() + " has no no-argument constructor", e);
        }
    }
}
