// Stand-in for the host: a chat text, its contents, style and siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> result = getContents().visit(consumer);
        if (result.isPresent()) return result;
        for (Component sibling : getSiblings()) {
            result = sibling.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    default MutableComponent copy() {
        MutableComponent copy = plainCopy().setStyle(getStyle());
        copy.getSiblings().addAll(getSiblings());
        return copy;
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(new PlainTextContents(text));
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    final class Serializer {
        private Serializer() {}

        /**
         * The registries argument is ignored here, while the game's serializer encodes through
         * registry-aware ops.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return toJsonTree(component).toString();
        }

        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            return json == null ? null : fromJsonTree(JsonParser.parseString(json));
        }

        /**
         * Always produces a JSON object, where the game's codec writes a bare string for unstyled
         * plain text with no siblings.
         */
        static JsonElement toJsonTree(Component component) {
            JsonObject out = new JsonObject();
            if (component.getContents() instanceof TranslatableContents t) {
                out.addProperty("translate", t.getKey());
                if (t.getFallback() != null) out.addProperty("fallback", t.getFallback());
                if (t.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.getArgs()) {
                        if (arg instanceof Component c) with.add(toJsonTree(c));
                        else if (arg instanceof Number n) with.add(n);
                        else if (arg instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(arg));
                    }
                    out.add("with", with);
                }
            } else {
                // Other content types are flattened to their visited text here, while the game
                // writes each type's own fields, such as keybind or score.
                out.addProperty("text", component.getContents() instanceof PlainTextContents p ? p.text()
                        : component.getContents().visit(Optional::of).orElse(""));
            }
            Style style = component.getStyle();
            if (style.getColor() != null) out.addProperty("color", style.getColor().serialize());
            if (style.isBold()) out.addProperty("bold", true);
            if (style.isItalic()) out.addProperty("italic", true);
            if (style.isUnderlined()) out.addProperty("underlined", true);
            if (style.isStrikethrough()) out.addProperty("strikethrough", true);
            if (style.isObfuscated()) out.addProperty("obfuscated", true);
            if (!component.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.getSiblings()) extra.add(toJsonTree(sibling));
                out.add("extra", extra);
            }
            return out;
        }

        static MutableComponent fromJsonTree(JsonElement json) {
            if (json.isJsonPrimitive()) return literal(json.getAsString());
            if (json.isJsonArray()) {
                // An array becomes an empty parent that holds every element, while the game makes
                // the first element the parent and appends the rest to it.
                MutableComponent all = empty();
                for (JsonElement part : json.getAsJsonArray()) all.append(fromJsonTree(part));
                return all;
            }
            JsonObject in = json.getAsJsonObject();
            MutableComponent out;
            if (in.has("translate")) {
                String fallback = in.has("fallback") ? in.get("fallback").getAsString() : null;
                Object[] args = new Object[0];
                if (in.has("with")) {
                    JsonArray with = in.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) args[i] = argument(with.get(i));
                }
                out = MutableComponent.create(new TranslatableContents(in.get("translate").getAsString(), fallback, args));
            } else {
                // Objects with neither key, such as keybind or score, decode to an empty literal
                // here, while the game reads those content types.
                out = literal(in.has("text") ? in.get("text").getAsString() : "");
            }
            Style style = Style.EMPTY;
            if (in.has("color")) style = style.withColor(TextColor.parseColor(in.get("color").getAsString()));
            if (in.has("bold")) style = style.withBold(in.get("bold").getAsBoolean());
            if (in.has("italic")) style = style.withItalic(in.get("italic").getAsBoolean());
            if (in.has("underlined")) style = style.withUnderlined(in.get("underlined").getAsBoolean());
            if (in.has("strikethrough")) style = style.withStrikethrough(in.get("strikethrough").getAsBoolean());
            if (in.has("obfuscated")) style = style.withObfuscated(in.get("obfuscated").getAsBoolean());
            out.setStyle(style);
            if (in.has("extra")) for (JsonElement part : in.getAsJsonArray("extra")) out.append(fromJsonTree(part));
            return out;
        }

        private static Object argument(JsonElement json) {
            if (json.isJsonPrimitive()) {
                JsonPrimitive p = json.getAsJsonPrimitive();
                if (p.isBoolean()) return p.getAsBoolean();
                if (p.isNumber()) {
                    Number n = p.getAsNumber();
                    double d = n.doubleValue();
                    if (d == Math.rint(d) && Math.abs(d) < 9.0E15) {
                        long l = n.longValue();
                        return l == (int) l ? (Object) (int) l : (Object) l;
                    }
                    return d;
                }
                return p.getAsString();
            }
            return fromJsonTree(json);
        }
    }
}
