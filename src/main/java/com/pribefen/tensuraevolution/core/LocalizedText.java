/*
 * Turns Portuguese UI text into client components by finding every Portuguese phrase from a
 * bundled JSON index and replacing it with a translatable component that falls back to English.
 * The static initializer fills ENTRIES, keyed by Portuguese text, and builds one TOKENS regex from
 * those keys before any method runs. Spans wrapped by data are kept as typed, so component and
 * forLanguage split input on the two markers and run TOKENS only on the text between spans.
 */
package com.pribefen.tensuraevolution.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class LocalizedText {
    private record Entry(String key, String portuguese, String english) {
    }

    /**
     * Keyed by Portuguese text because matched regex groups are looked up here; two rows with the
     * same Portuguese text leave only the one read last.
     */
    private static final Map<String, Entry> ENTRIES = new HashMap<>();
    private static final Pattern TOKENS;
    /**
     * Access-ordered LinkedHashMap: get moves an entry to the newest position, and a put that
     * pushes the size past 1024 evicts the least recently used entry.
     */
    private static final Map<String, MutableComponent> CACHE = new LinkedHashMap<>(256, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, MutableComponent> eldest) {
            return size() > 1024;
        }
    };

    static {
        try (InputStream input = LocalizedText.class
                .getResourceAsStream("/assets/tensurarpg/text_index.json")) {
            if (input == null) {
                throw new IllegalStateException("Missing UI translation index");
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(
                    input, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> rawEntry : root.entrySet()) {
                JsonObject value = rawEntry.getValue().getAsJsonObject();
                Entry entry = new Entry(rawEntry.getKey(),
                        value.get("pt_br").getAsString(),
                        value.get("en_us").getAsString());
                ENTRIES.put(entry.portuguese(), entry);
            }
        } catch (IOException exception) {
            throw new ExceptionInInitializerError(exception);
        }
        // Longer keys come first so a phrase wins over a shorter key that is its prefix; ties sort
        // alphabetically, so the pattern does not depend on HashMap order.
        TOKENS = Pattern.compile(ENTRIES.keySet().stream()
                .sorted(Comparator.<String>comparingInt(String::length)
                        .reversed()
                        .thenComparing(String::compareTo))
                .map(LocalizedText::token)
                .collect(Collectors.joining("|")));
    }

    /**
     * Boundaries are added only on sides that begin or end with a letter or digit, so a key never
     * matches inside a longer word, an identifier or a namespaced path. A trailing period not
     * followed by a word character still allows a match.
     */
    private static String token(String value) {
        int first = value.codePointAt(0);
        int last = value.codePointBefore(value.length());
        String start = Character.isLetterOrDigit(first)
                ? "(?<![\\p{L}\\p{N}_:/.$])"
                : "";
        String end = Character.isLetterOrDigit(last)
                ? "(?![\\p{L}\\p{N}_$]|[:/.][\\p{L}\\p{N}_])"
                : "";
        return start + Pattern.quote(value) + end;
    }

    private LocalizedText() {
    }

    /**
     * Removes any markers inside value first, so the embedded data cannot close its span early.
     */
    public static String data(String value) {
        return "\uFFF9" + value.replace("\uFFF9", "").replace("\uFFFB", "")
                + "\uFFFB";
    }

    private static void appendTranslated(MutableComponent component,
            String value) {
        Matcher matcher = TOKENS.matcher(value);
        int previous = 0;
        while (matcher.find()) {
            if (matcher.start() > previous) {
                component.append(Component.literal(
                        value.substring(previous, matcher.start())));
            }
            // Never misses, because each alternative in TOKENS is a quoted ENTRIES key and so
            // matches exactly that key.
            Entry entry = ENTRIES.get(matcher.group());
            component.append(Component.translatableWithFallback(
                    entry.key(), entry.english()));
            previous = matcher.end();
        }
        if (previous < value.length()) {
            component.append(Component.literal(value.substring(previous)));
        }
    }

    /** Splits text into translated copy and marked non-translated data. */
    public static MutableComponent component(String text) {
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }
        // Locked because even get reorders an access-ordered map; copies keep callers from
        // altering the cached component.
        synchronized (CACHE) {
            MutableComponent cached = CACHE.get(text);
            if (cached != null) {
                return cached.copy();
            }
            MutableComponent result = Component.empty();
            int cursor = 0;
            int start;
            while ((start = text.indexOf('\uFFF9', cursor)) >= 0) {
                int end = text.indexOf('\uFFFB', start + 1);
                // An opening marker with no closing one ends the scan, so it and the rest are
                // handled as ordinary text below.
                if (end < 0) {
                    break;
                }
                appendTranslated(result, text.substring(cursor, start));
                result.append(Component.literal(text.substring(start + 1, end)));
                cursor = end + 1;
            }
            appendTranslated(result, text.substring(cursor));
            CACHE.put(text, result);
            return result.copy();
        }
    }

    public static String text(String text) {
        return component(text).getString();
    }

    /** Produces the plain text for a specific client language. */
    public static String forLanguage(String text, String language) {
        boolean portuguese = language != null && language.toLowerCase(Locale.ROOT)
                .startsWith("pt");
        StringBuilder result = new StringBuilder();
        int cursor = 0;
        int start;
        while (cursor < text.length()) {
            start = text.indexOf('\uFFF9', cursor);
            int end = start < 0 ? -1 : text.indexOf('\uFFFB', start + 1);
            int translatedEnd = end < 0 ? text.length() : start;
            String translated = text.substring(cursor, translatedEnd);
            // Source strings are already Portuguese, so only the markers are dropped.
            if (portuguese) {
                result.append(translated);
            } else {
                Matcher matcher = TOKENS.matcher(translated);
                int previous = 0;
                while (matcher.find()) {
                    result.append(translated, previous, matcher.start())
                            .append(ENTRIES.get(matcher.group()).english());
                    previous = matcher.end();
                }
                result.append(translated, previous, translated.length());
            }
            if (end < 0) {
                break;
            }
            result.append(text, start + 1, end);
            cursor = end + 1;
        }
        return result.toString();
    }

    /** Maps a language code to the shipped data tag. */
    public static String descriptionLanguage(String language) {
        // "pt_PT" and "PT" give "pt_br"; null and every other code give "en_us".
        return language != null && language.toLowerCase(Locale.ROOT)
                .startsWith("pt") ? "pt_br" : "en_us";
    }
}
