// Stand-in for the host: translated contents, resolved through the en_us lang files on the classpath.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;

public final class TranslatableContents implements ComponentContents {
    /**
     * Only en_us files under these namespaces are read, and putIfAbsent keeps the first value
     * seen, while the game loads every namespace and lets later packs override earlier ones.
     */
    private static final String[] NAMESPACES = {"tensurarpg", "tensura", "manascore", "minecraft"};
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static Map<String, String> translations;

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    public String getKey() { return key; }

    public String getFallback() { return fallback; }

    public Object[] getArgs() { return args; }

    public static synchronized String lookup(String key) {
        if (translations == null) translations = load();
        return translations.get(key);
    }

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        ClassLoader loader = TranslatableContents.class.getClassLoader();
        for (String namespace : NAMESPACES) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                            if (e.getValue().isJsonPrimitive()) map.putIfAbsent(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // An unreadable lang file leaves its keys untranslated.
            }
        }
        return map;
    }

    public String resolve() {
        String pattern = lookup(key);
        if (pattern == null) pattern = fallback != null ? fallback : key;
        try {
            return format(pattern);
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(pattern);
        int last = 0;
        int next = 0;
        while (m.find()) {
            out.append(pattern, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) {
                out.append('%');
                continue;
            }
            // Any letter is treated like %s here, while the game rejects specifiers other than s
            // and % and then shows the raw pattern.
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) throw new IllegalArgumentException("Missing argument " + index + " for " + key);
            Object arg = args[index];
            out.append(arg instanceof Component c ? c.getString() : String.valueOf(arg));
        }
        return out.append(pattern.substring(last)).toString();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        // Hands the whole formatted string to the consumer at once, while the game visits the
        // pattern pieces and argument components separately.
        String text = resolve();
        return text.isEmpty() ? Optional.empty() : consumer.accept(text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Objects.equals(t.fallback, fallback)
                && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }

    @Override
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
