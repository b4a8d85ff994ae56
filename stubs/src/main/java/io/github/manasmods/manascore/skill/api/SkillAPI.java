// Stand-in for the host: the skill registry and each entity's skill storage.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.registry.skill.TensuraSkills;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class SkillAPI {
    private static final ResourceKey<Registry<ManasSkill>> KEY =
            ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "skills"));
    private static final Registry<ManasSkill> REGISTRY = BuiltInRegistries.create(KEY);
    private static final Registrar<ManasSkill> REGISTRAR = new Registrar<>(REGISTRY);
    private static final Map<LivingEntity, SkillStorage> STORAGES = new WeakHashMap<>();

    static {
        TensuraSkills.register(REGISTRY);
    }

    private SkillAPI() {
    }

    public static ResourceKey<Registry<ManasSkill>> getSkillRegistryKey() {
        return KEY;
    }

    public static Registrar<ManasSkill> getSkillRegistry() {
        return REGISTRAR;
    }

    public static SkillStorage getSkillsFrom(LivingEntity entity) {
        synchronized (STORAGES) {
            return STORAGES.computeIfAbsent(entity, SkillStorage::new);
        }
    }
}
