/*
 * Rewrites identifiers from the old namespace to the current one: single resource locations,
 * "namespace:path" strings, and every key and string value inside saved NBT, found recursively.
 * Registry aliases let old ids still resolve after registration. Paths starting with "fruit/" keep
 * the old namespace in every case.
 */
package com.pribefen.tensuraevolution.core;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class LegacyIds {
    public static final String OLD = "tensuraevolution";
    public static final String CURRENT = "tensurarpg";

    /**
     * Null ids and ids outside the old namespace come back unchanged; for example
     * tensuraevolution:spark becomes tensurarpg:spark, while tensuraevolution:fruit/x stays as it
     * is.
     */
    public static ResourceLocation canonical(ResourceLocation id) { return id != null && id.getNamespace().equals(OLD) && !id.getPath().startsWith("fruit/") ? ResourceLocation.fromNamespaceAndPath(CURRENT, id.getPath()) : id; }
    /**
     * The prefix check skips parsing for ordinary strings, and a prefixed string that fails to
     * parse is returned unchanged.
     */
    public static String canonical(String value) { return !value.startsWith(OLD + ":") ? value : Optional.ofNullable(ResourceLocation.tryParse(value)).map(LegacyIds::canonical).map(ResourceLocation::toString).orElse(value); }
    public static void aliases(RegisterEvent event) {
        Registry<?> registry = event.getRegistry();
        // Iterates a snapshot of the keys, so aliases added inside the loop never feed back into
        // it.
        for (var id : List.copyOf(registry.keySet())) if (id.getNamespace().equals(CURRENT)) registry.addAlias(ResourceLocation.fromNamespaceAndPath(OLD, id.getPath()), id);
    }

    public static void nbt(CompoundTag tag) { rewrite(tag, 0); }
    private static void rewrite(Tag value, int depth) {
        // The depth cap bounds the recursion; tags nested deeper than 128 levels are left as they
        // are.
        if (depth > 128) return;
        // Iterates a copy of the keys because entries are put and removed inside the loop.
        if (value instanceof CompoundTag compound) for (String old : List.copyOf(compound.getAllKeys())) {
            // Nested compounds and lists are rewritten in place first; a string child is then
            // swapped for a new tag holding its canonical value.
            Tag child = compound.get(old); rewrite(child, depth + 1);
            if (child instanceof StringTag text) child = StringTag.valueOf(canonical(text.getAsString()));
            String key = canonical(old);
            // A renamed key never overwrites an entry that already uses the canonical key.
            if (key.equals(old) || !compound.contains(key)) compound.put(key, child);
            // When the canonical key already existed, the old entry is removed without copying, so
            // its value is dropped.
            if (!key.equals(old)) compound.remove(old);
        } else if (value instanceof ListTag list) for (int i = 0; i < list.size(); i++) {
            Tag child = list.get(i); rewrite(child, depth + 1);
            // List strings are replaced by index, and nested tags are rewritten by the recursive
            // call.
            if (child instanceof StringTag text) list.set(i, StringTag.valueOf(canonical(text.getAsString())));
        }
    }

    private LegacyIds() {}
}
