// Stand-in for the host: the race registry and each entity's race storage.
package io.github.manasmods.manascore.race.api;

import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import io.github.manasmods.tensura.race.TensuraRace;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class RaceAPI {
    private static final ResourceKey<Registry<ManasRace>> KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "races"));
    private static final Registry<ManasRace> REGISTRY = BuiltInRegistries.create(KEY);
    private static final Registrar<ManasRace> REGISTRAR = new Registrar<>(REGISTRY);
    private static final Map<LivingEntity, RaceStorage> STORAGES = new WeakHashMap<>();

    static {
        TensuraRace.registerDefaults(REGISTRY);
    }

    private RaceAPI() {
    }

    public static ResourceKey<Registry<ManasRace>> getRaceRegistryKey() {
        return KEY;
    }

    public static Registrar<ManasRace> getRaceRegistry() {
        return REGISTRAR;
    }

    public static RaceStorage getRaceFrom(LivingEntity entity) {
        RaceStorage storage;
        boolean created = false;
        synchronized (STORAGES) {
            storage = STORAGES.get(entity);
            if (storage == null) {
                storage = new RaceStorage(entity);
                STORAGES.put(entity, storage);
                created = true;
            }
        }
        if (created && entity instanceof Player) TensuraRace.assignDefault(entity, storage);
        return storage;
    }
}
