/*
 * Collects configured description text for each skill from a layered JSON resource and wiki
 * references, gathers raw translation patterns for three locales, and turns both into the text
 * shown for a skill. Two reload listeners build their maps in prepare and swap a static field in
 * apply, invalidating MultilingualSkillIndex each time. nativeText renders a Component in a chosen
 * locale from those patterns rather than the game's current language. overview picks the skill's
 * own or copy text, and description and compose join that summary with the configured reference
 * text.
 */
package com.pribefen.tensuraevolution.client;

import com.google.gson.JsonParser;
import com.pribefen.tensuraevolution.core.CopyDescription;
import com.pribefen.tensuraevolution.core.CopyRules;
import com.pribefen.tensuraevolution.core.LocalizedText;
import com.pribefen.tensuraevolution.core.PredationPolicy;

import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public final class SkillDescriptions {
    /**
     * Skill id string, then language code, then text. The whole map is replaced on reload and
     * starts empty, so lookups before the first reload find no text.
     */
    private static Map<String, Map<String, String>> details = Map.of();
    /**
     * Locale, then translation key, then format pattern, filled for en_us, pt_br and pt_pt only.
     */
    private static Map<String, Map<String, String>> nativeTranslations = Map.of();

    private SkillDescriptions() { }

    public static final class Reload extends SimplePreparableReloadListener<Map<String, Map<String, String>>> {
        @Override protected Map<String, Map<String, String>> prepare(ResourceManager manager, ProfilerFiller profiler) {
            var result = new HashMap<String, Map<String, String>>();
            var id = ResourceLocation.parse("tensurarpg:descriptions/skills.json");
            // One Resource per pack that supplies this file, in the order the second pass relies
            // on when it skips index 0.
            var stack = manager.getResourceStack(id);
            for (Resource resource : stack) {
                try (var reader = resource.openAsReader()) {
                    var json = JsonParser.parseReader(reader).getAsJsonObject();
                    for (var entry : json.entrySet()) {
                        // Languages merge into any entry an earlier layer made, so a layer
                        // overrides only the languages it names; the copy is needed because stored
                        // maps are immutable.
                        var languages = new HashMap<>(result.getOrDefault(entry.getKey(), Map.of()));
                        // Non-string values are skipped, but a skill whose value is not an object
                        // throws, and the catch drops the rest of that file while keeping entries
                        // already put.
                        for (var language : entry.getValue().getAsJsonObject().entrySet())
                            if (language.getValue().isJsonPrimitive() && language.getValue().getAsJsonPrimitive().isString())
                                languages.put(language.getKey(), language.getValue().getAsString());
                        result.put(entry.getKey(), Map.copyOf(languages));
                    }
                } catch (Exception ignored) { }
            }
            // Wiki text replaces the whole language map of an allowed skill, discarding every pack
            // layer's text for it.
            WikiReferences.load(manager).forEach((skill, text) -> {
                if (referenceAllowed(skill)) result.put(skill, text);
            });
            // Every layer above the first is applied again so that it takes precedence over the wiki references.
            for (int i = 1; i < stack.size(); i++) {
                try (var reader = stack.get(i).openAsReader()) {
                    for (var entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                        var values = new HashMap<>(result.getOrDefault(entry.getKey(), Map.of()));
                        entry.getValue().getAsJsonObject().entrySet().forEach(v -> {
                            if (v.getValue().isJsonPrimitive() && v.getValue().getAsJsonPrimitive().isString())
                                values.put(v.getKey(), v.getValue().getAsString());
                        });
                        result.put(entry.getKey(), Map.copyOf(values));
                    }
                } catch (Exception ignored) { }
            }
            // An immutable snapshot, because apply publishes it as shared static state.
            return Map.copyOf(result);
        }
        @Override protected void apply(Map<String, Map<String, String>> prepared, ResourceManager manager, ProfilerFiller profiler) {
            details = prepared;
            // The index is invalidated so it is rebuilt from the new map.
            MultilingualSkillIndex.invalidate();
        }
    }

    /**
     * Rejects a fixed set of ids, unparseable ids, copy sources and the five elemental tensurarpg
     * paths, so those skills keep only pack-supplied text.
     */
    private static boolean referenceAllowed(String skill) {
        if (Set.of("tensura:self_regeneration", "tensura:speed_regeneration", "tensura:ultraspeed_regeneration",
                "tensura:infinite_regeneration", "trnightmare:acceleration", "trnightmare:cessation").contains(skill)) return false;
        var id = ResourceLocation.tryParse(skill);
        return id != null && !CopyRules.source(id) && (!id.getNamespace().equals("tensurarpg")
                || !Set.of("fire", "water", "air", "earth", "lightning").contains(id.getPath()));
    }

    public static final class NativeReload extends SimplePreparableReloadListener<Map<String, Map<String, String>>> {
        @Override protected Map<String, Map<String, String>> prepare(ResourceManager manager, ProfilerFiller profiler) {
            var languages = new HashMap<String, Map<String, String>>();
            for (var locale : List.of("en_us", "pt_br", "pt_pt")) {
                var values = new HashMap<String, String>();
                // Matches lang/<locale>.json in every namespace; within a stack later resources
                // overwrite earlier keys.
                for (var stack : manager.listResourceStacks("lang", id -> id.getPath().equals("lang/" + locale + ".json")).values())
                    for (var resource : stack) {
                        try (var reader = resource.openAsReader()) {
                            JsonParser.parseReader(reader).getAsJsonObject().entrySet().forEach(entry -> {
                                if (entry.getValue().isJsonPrimitive() && entry.getValue().getAsJsonPrimitive().isString())
                                    values.put(entry.getKey(), entry.getValue().getAsString());
                            });
                        } catch (Exception ignored) { }
                    }
                languages.put(locale, Map.copyOf(values));
            }
            return Map.copyOf(languages);
        }
        @Override protected void apply(Map<String, Map<String, String>> prepared, ResourceManager manager, ProfilerFiller profiler) {
            nativeTranslations = prepared;
            MultilingualSkillIndex.invalidate();
        }
    }

    public static String language() {
        return LocalizedText.descriptionLanguage(Minecraft.getInstance().options.languageCode);
    }

    /**
     * Patterns take their arguments recursively in the same locale, and sibling text is appended
     * after the component's own text.
     */
    public static String nativeText(Component component, String language) {
        String value;
        if (component.getContents() instanceof TranslatableContents translated) {
            var key = translated.getKey();
            var pattern = nativeTranslations.getOrDefault(language, Map.of()).get(key);
            // Lookup order is the requested locale, then pt_pt for pt_br only, then en_us, the
            // component's fallback and finally the raw key.
            if (pattern == null && language.equals("pt_br")) pattern = nativeTranslations.getOrDefault("pt_pt", Map.of()).get(key);
            if (pattern == null) pattern = nativeTranslations.getOrDefault("en_us", Map.of()).get(key);
            if (pattern == null) pattern = translated.getFallback();
            if (pattern == null) pattern = key;
            // Cloned so that replacing Component arguments with strings does not change the
            // component's own argument array.
            var args = translated.getArgs().clone();
            for (int i = 0; i < args.length; i++) if (args[i] instanceof Component part) args[i] = nativeText(part, language);
            // Example: pattern "%s dano" with argument "5" gives "5 dano"; a pattern that fails to
            // format is returned unformatted.
            try { value = args.length == 0 ? pattern : String.format(Locale.ROOT, pattern, args); }
            catch (IllegalFormatException invalid) { value = pattern; }
        } else {
            // Other contents give the first string they visit, or an empty string when they visit
            // none.
            value = component.getContents().visit(Optional::of).orElse("");
        }
        var out = new StringBuilder(value);
        for (var sibling : component.getSiblings()) out.append(nativeText(sibling, language));
        return out.toString();
    }

    public static String overview(ManasSkill skill) {
        return overview(skill, language());
    }

    /**
     * Copy sources that are not native skills show CopyDescription text without clean. Any runtime
     * or linkage error from the skill's own description becomes a fixed message, in Portuguese for
     * any pt language.
     */
    private static String overview(ManasSkill skill, String language) {
        if (CopyRules.source(skill.getRegistryName()) && !PredationPolicy.nativeSkill(skill.getRegistryName()))
            return nativeText(CopyDescription.of(skill.getRegistryName()), language);
        try { return clean(nativeText(skill.getSkillDescription(), language)); }
        catch (RuntimeException | LinkageError error) {
            return language.startsWith("pt") ? "Descrição indisponível." : "Description unavailable.";
        }
    }
    /**
     * Example: "§aFogo\nDano" with a literal backslash-n becomes "Fogo", a real newline, then
     * "Dano".
     */
    public static String clean(String text) { return text == null ? "" : text.replaceAll("§.", "").replace("\\n", "\n").strip(); }

    public static String compose(Map<String, String> text, String language, String overview, boolean original) {
        // Portuguese is chosen for any pt language unless the original is requested.
        boolean pt = language.startsWith("pt") && !original;
        String localized = clean(text.getOrDefault(pt ? "pt_br" : "en_us", "")), summary = clean(overview);
        // With no reference text, or reference text equal to the summary, only the summary is
        // shown.
        if (localized.isBlank() || localized.equals(summary)) return summary;
        var label = pt ? "Referência (configurável):" : "Reference (configurable):";
        // Heading lines and [Passivo]/[Ativo] tags are removed and whitespace collapsed only for
        // the prefix test; the returned text keeps localized unchanged.
        var flat = localized.replaceAll("(?m)^(Passivos|Ativos|Modos|Condições e limites|Aprimoramento|Fórmula|Passive|Active|Modes)$", "")
                .replaceAll("\\[(?:Passivo|Ativo)(?: — [^\\]]+)?\\] ", "").replaceAll("\\s+", " ");
        // Example: summary "Gera fogo." and reference "Gera fogo. Dano 5" give only the label and
        // the reference, so the summary is not shown twice.
        boolean includesSummary = !summary.isBlank() && flat.startsWith(summary.replaceAll("\\s+", " ") + " ");
        return (summary.isBlank() || includesSummary ? "" : summary + "\n\n") + label + "\n" + localized;
    }

    public static String description(ManasSkill skill, boolean original) {
        return description(skill, original, language());
    }

    public static String description(ManasSkill skill, boolean original, String language) {
        var id = skill.getRegistryName();
        var text = id == null ? Map.<String, String>of() : details.getOrDefault(id.toString(), Map.<String, String>of());
        // Unlike compose, this needs exactly pt_br.
        boolean pt = language.equals("pt_br") && !original;
        // The English overview is always computed so the Portuguese one can be compared with it.
        String english = overview(skill, "en_us"), summary = pt ? overview(skill, "pt_br") : english;
        // Copy sources and elemental skills show only the summary, never the configured reference.
        if (CopyRules.source(id) || (id != null && id.getNamespace().equals("tensurarpg")
                && Set.of("fire", "water", "air", "earth", "lightning").contains(id.getPath())))
            return summary;
        // A pt_br overview equal to the English one counts as untranslated: it is dropped when a
        // pt_br reference exists, otherwise a notice replaces it.
        if (pt && summary.equals(english)) {
            summary = text.containsKey("pt_br") ? "" : "Descrição em português indisponível. Consulte o original.";
        }
        return compose(text, pt ? "pt_br" : "en_us", summary, false);
    }

    public static boolean canViewOriginal(ManasSkill skill) {
        // Builds both descriptions, so it costs two full description passes.
        return language().equals("pt_br") && !description(skill, false).equals(description(skill, true));
    }

    public static String searchText(ResourceLocation id) {
        // Joins every language's text; the order follows the map's iteration order, which
        // Map.copyOf leaves unspecified.
        return String.join(" ", details.getOrDefault(id.toString(), Map.of()).values());
    }
}
