/*
 * Builds translatable UI text under the tensuraevolution key prefix, with English fallbacks read
 * once from the bundled lang file so untranslated keys still show readable text.
 */
package com.pribefen.tensuraevolution.core;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Translated text with fallbacks read from the bundled English translation. */
public final class UiText {
    private static final Map<String,String> FALLBACK = new HashMap<>();
    static {
        // A missing resource leaves the map empty, so the key itself becomes the fallback; a read
        // error fails class initialization.
        try (InputStream in = UiText.class.getResourceAsStream("/assets/tensurarpg/lang/en_us.json")) {
            if (in != null) JsonParser.parseReader(new InputStreamReader(in,StandardCharsets.UTF_8))
                    .getAsJsonObject().entrySet().forEach(e -> FALLBACK.put(e.getKey(),e.getValue().getAsString()));
        } catch (IOException error) { throw new ExceptionInInitializerError(error); }
    }
    private UiText(){}
    public static MutableComponent tr(String key,Object... args){
        // With shop mode off, the shop navigation labels show the learning label instead.
        if(!ShopMode.enabled()&&(key.equals("ui.nav.shop")||key.equals("ui.radial.shop")))key="ui.nav.learning";
        String full="tensuraevolution."+key;
        return Component.translatableWithFallback(full,FALLBACK.getOrDefault(full,key),args);
    }
    /**
     * The text is resolved to a String at call time, in the language loaded where the code runs.
     */
    public static String text(String key,Object... args){return tr(key,args).getString();}
}
