/*
 * Builds searchable text for every catalogued skill on the client, spreading the work over
 * repeated warmUp calls so each call costs at most eight entries or about two milliseconds. The
 * Reload listener gathers skill-related strings from all language files and resets every cache
 * when resources reload. refreshLanguage drops the name and fallback caches when the game language
 * changes. document returns a full document once an entry is warmed, otherwise a cheaper fallback
 * built from id, category and localized name. The generation counter rises on every change, so
 * callers can tell when results must be rebuilt.
 */
package com.pribefen.tensuraevolution.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pribefen.tensuraevolution.core.ExceptionalSkillRules;
import com.pribefen.tensuraevolution.core.SkillCatalog;
import com.pribefen.tensuraevolution.core.SkillSearch;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.fml.ModList;

/** Client-side multilingual skill search index. Documents are built in small,
 * time-bounded batches; language files feed extra translated search words. */
public final class MultilingualSkillIndex{
    /**
     * Maps a language key to the distinct strings found for it across all loaded language files,
     * joined with spaces; it is replaced as a whole on reload.
     */
    private static Map<String,String> translations=Map.of();
    private static final Map<ResourceLocation,SkillSearch.Document> documents=new HashMap<>();
    private static final Map<ResourceLocation,SkillSearch.Document> fallbacks=new HashMap<>();
    private static final Map<ResourceLocation,String> names=new HashMap<>();
    private static List<SkillCatalog.Entry> catalog=List.of();
    /**
     * cursor is the next catalog position warmUp will index; generation only ever increases;
     * nameLanguage is the language the name and fallback caches were built for.
     */
    private static int cursor; private static long generation; private static String nameLanguage="";
    /**
     * Does nothing before the client options exist. On a language switch only the name cache and
     * the fallbacks built from names are cleared, while full documents stay.
     */
    private static void refreshLanguage(){Minecraft minecraft=Minecraft.getInstance();if(minecraft==null||minecraft.options==null)return;String current=SkillDescriptions.language();if(!current.equals(nameLanguage)){nameLanguage=current;names.clear();fallbacks.clear();generation++;}}

    public static final class Reload extends SimplePreparableReloadListener<Map<String,String>>{
        @Override protected Map<String,String> prepare(ResourceManager manager,ProfilerFiller profiler){
            Map<String,Set<String>> values=new HashMap<>();
            Map<ResourceLocation,List<Resource>> resources=manager.listResourceStacks("lang",id->id.getPath().endsWith(".json"));
            // Every stack is read, so values from all packs and all languages are merged, and a
            // file that fails to read or parse is skipped. Only string values whose key contains
            // one of the listed words are kept. The set drops repeats but keeps first-seen order,
            // so two packs giving the same text for a key contribute it once.
            for(List<Resource> stack:resources.values())for(Resource resource:stack){try(BufferedReader reader=resource.openAsReader()){JsonObject json=JsonParser.parseReader(reader).getAsJsonObject();for(Map.Entry<String,JsonElement>entry:json.entrySet()){String key=entry.getKey();if((key.contains("skill")||key.contains("race")||key.contains("ability")||key.contains("magic")||key.contains("battlewill"))&&entry.getValue().isJsonPrimitive()&&entry.getValue().getAsJsonPrimitive().isString())values.computeIfAbsent(key,ignored->new LinkedHashSet<>()).add(entry.getValue().getAsString());}}catch(Exception ignored){}}
            Map<String,String> result=new HashMap<>();values.forEach((key,words)->result.put(key,String.join(" ",words)));return Map.copyOf(result);
        }
        /**
         * Clearing catalog and cursor makes later warmUp calls reload the catalog and re-index
         * every entry against the new translations.
         */
        @Override protected void apply(Map<String,String> prepared,ResourceManager manager,ProfilerFiller profiler){MultilingualSkillIndex.translations=prepared;SkillIcons.clear();MultilingualSkillIndex.documents.clear();MultilingualSkillIndex.fallbacks.clear();MultilingualSkillIndex.names.clear();MultilingualSkillIndex.catalog=List.of();MultilingualSkillIndex.cursor=0;MultilingualSkillIndex.generation++;}
    }

    public static void warmUp(){
        refreshLanguage();
        if(net.minecraft.client.Minecraft.getInstance().player==null)return;
        if(catalog.isEmpty())catalog=SkillCatalog.all();
        // The budget is 2,000,000 ns, i.e. two milliseconds. It is checked only after an entry is
        // indexed, so each call indexes at least one pending entry and at most eight.
        long deadline=System.nanoTime()+2_000_000L;
        for(int processed=0;cursor<catalog.size()&&processed++<8;){SkillCatalog.Entry entry=catalog.get(cursor++);documents.put(entry.id(),SkillSearch.index(text(entry)+" "+ExceptionalSkillRules.note(entry.id())));generation++;if(System.nanoTime()>=deadline)break;}
    }
    public static void invalidate(){documents.clear();fallbacks.clear();names.clear();catalog=List.of();cursor=0;generation++;}
    public static long generation(){refreshLanguage();return generation;}
    /**
     * An empty catalog counts as incomplete, so true is returned only after a non-empty catalog
     * has been fully indexed.
     */
    public static boolean complete(){return cursor>=catalog.size()&&!catalog.isEmpty();}
    /**
     * A fallback stays cached until the language changes or a reset clears it.
     */
    public static SkillSearch.Document document(SkillCatalog.Entry entry){SkillSearch.Document cached=documents.get(entry.id());if(cached!=null)return cached;String name=name(entry);return fallbacks.computeIfAbsent(entry.id(),ignored->SkillSearch.index(entry.id()+" "+entry.category()+" "+name));}
    /**
     * If the lookup throws, the id text is cached as the name.
     */
    public static String name(SkillCatalog.Entry entry){refreshLanguage();return names.computeIfAbsent(entry.id(),ignored->{try{return SkillDescriptions.nativeText(entry.skill().getName(),SkillDescriptions.language());}catch(RuntimeException ex){return entry.id().toString();}});}
    /**
     * For a translatable component, appends that key's text from every language, which lets a
     * search match names written in other languages.
     */
    private static String component(Component component){if(component==null)return "";String text=component.getString();if(component.getContents()instanceof TranslatableContents value)text+=" "+translations.getOrDefault(value.getKey(),"");return text;}
    /**
     * Uses the loaded mod's display name for the namespace, else the namespace itself; any runtime
     * failure leaves only id and category.
     */
    private static String text(SkillCatalog.Entry entry){try{String mod=ModList.get().getModContainerById(entry.id().getNamespace()).map(container->container.getModInfo().getDisplayName()).orElse(entry.id().getNamespace());return entry.id()+" "+entry.category()+" "+mod+" "+component(entry.skill().getName())+" "+component(entry.skill().getSkillDescription())+" "+SkillDescriptions.searchText(entry.id());}catch(RuntimeException error){return entry.id()+" "+entry.category();}}
}
