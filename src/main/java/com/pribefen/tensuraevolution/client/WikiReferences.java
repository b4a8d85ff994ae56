/*
 * Builds an immutable map from skill id to per-locale description text out of resource-pack data.
 * It first collects id-to-translation-key pairs from every skill_descriptions.json in the resource
 * stack, then reads three lang files and resolves each key. Skills without English text are
 * dropped, and pt_br falls back to pt_pt. Malformed resources are skipped silently, so a bad pack
 * only loses its own entries.
 */
package com.pribefen.tensuraevolution.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Reads skill descriptions and their translations from the wiki resources. */
public final class WikiReferences {
    private static final String ROOT = "foxablazeaqzl_wiki:";
    private WikiReferences() {}

    public static Map<String, Map<String, String>> load(ResourceManager manager) {
        // When the same id appears more than once, the later entry or resource replaces the
        // earlier key.
        LinkedHashMap<String, String> descriptions = new LinkedHashMap<>();
        for (Resource resource : manager.getResourceStack(ResourceLocation.parse(ROOT + "wiki/skill_descriptions.json"))) {
            try (var reader = resource.openAsReader()) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                // A file without an entries array adds nothing.
                if (!root.has("entries")) continue;
                for (JsonElement value : root.getAsJsonArray("entries")) {
                    JsonObject e = value.getAsJsonObject();
                    // id is required even when skill_id is present and supplies the full id.
                    if (!e.has("description") || !e.has("id")) continue;
                    String key = e.get("description").getAsString();
                    // Without skill_id, one id is made per namespace; for example, namespaces
                    // ["a","b"] with id "fire" give "a:fire" and "b:fire".
                    if (e.has("skill_id")) put(descriptions, e.get("skill_id").getAsString(), key);
                    else if (e.has("namespaces")) for (JsonElement ns : e.getAsJsonArray("namespaces"))
                        put(descriptions, ns.getAsString() + ":" + e.get("id").getAsString(), key);
                }
            } catch (Exception ignored) {}
        }
        // With no descriptions, the lang files are never read.
        if (descriptions.isEmpty()) return Map.of();
        Map<String, Map<String, String>> locales = new HashMap<>();
        for (String locale : List.of("en_us", "pt_br", "pt_pt")) {
            Map<String, String> text = new HashMap<>();
            // Later lang resources replace earlier values for the same key.
            for (Resource resource : manager.getResourceStack(ResourceLocation.parse(ROOT + "lang/" + locale + ".json"))) {
                try (var reader = resource.openAsReader()) {
                    JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry -> {
                        // Only string values are kept, so nested objects or numbers in a lang file
                        // are ignored.
                        if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString())
                            text.put(entry.getKey(), entry.getValue().getAsString());
                    });
                } catch (Exception ignored) {}
            }
            locales.put(locale, text);
        }
        Map<String, Map<String, String>> result = new HashMap<>();
        descriptions.forEach((id, key) -> {
            Map<String, String> translations = new HashMap<>();
            locales.forEach((locale, values) -> {
                String value = values.get(key);
                // Missing or blank translations leave that locale out.
                if (value != null && !value.isBlank()) translations.put(locale, value);
            });
            // pt_pt is copied into pt_br only when pt_br has no text of its own.
            if (!translations.containsKey("pt_br") && translations.containsKey("pt_pt"))
                translations.put("pt_br", translations.get("pt_pt"));
            // A skill with no en_us text is left out even if it has Portuguese text.
            if (translations.containsKey("en_us")) result.put(id, Map.copyOf(translations));
        });
        return Map.copyOf(result);
    }

    private static void put(Map<String, String> target, String id, String key) {
        // Skips ids that don't parse as a ResourceLocation and blank keys.
        if (ResourceLocation.tryParse(id) != null && !key.isBlank()) target.put(id, key);
    }
}
