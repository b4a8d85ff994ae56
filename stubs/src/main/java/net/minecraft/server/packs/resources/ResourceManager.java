// Stand-in for the host: finds resources by id.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    List<Resource> getResourceStack(ResourceLocation id);

    Map<ResourceLocation, List<Resource>> listResourceStacks(String directory, Predicate<ResourceLocation> filter);

    default Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new java.util.LinkedHashMap<>();
        listResourceStacks(directory, filter).forEach((id, stack) -> out.put(id, stack.getLast()));
        return out;
    }

    default Resource getResourceOrThrow(ResourceLocation id) throws java.io.FileNotFoundException {
        return getResource(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString()));
    }
}
