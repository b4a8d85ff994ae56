// Stand-in for the host: access to every registry by its key (the built-in ones and data-driven ones).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    /** The one registry access of the stand-in, shared by the server, its levels and the client. */
    public static final RegistryAccess SHARED = new RegistryAccess();

    protected RegistryAccess() {
        Registry<net.minecraft.world.damagesource.DamageType> damage = BuiltInRegistries.create(Registries.DAMAGE_TYPE);
        damage.setFallback(DamageTypeData::load);
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) BuiltInRegistries.REGISTRY.get(key.location()));
    }

    @SuppressWarnings("unchecked")
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return BuiltInRegistries.create((ResourceKey<Registry<E>>) key);
    }

    @Override
    public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return Optional.of(this.<T>registryOrThrow(key).asLookup());
    }

    public HolderLookup.Provider asProvider() { return this; }
}
