package com.pribefen.tensuraevolution.core;

import java.text.Normalizer;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Accent- and case-insensitive text search used by the shop, loadout and social lists. */
public final class SkillSearch {
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");

    private SkillSearch() {}

    /** Searchable text: its normalized form and the distinct words in it. */
    public record Document(String text, Set<String> words) {}

    /**
     * Lower case, accents dropped and every run of other characters made one space, e.g.
     * "Ação: Fogo" becomes "acao fogo". A null input is treated as empty.
     */
    public static String normalize(String input) {
        if (input == null) return "";
        String plain = MARKS.matcher(Normalizer.normalize(input, Normalizer.Form.NFD)).replaceAll("");
        return SEPARATORS.matcher(plain.toLowerCase(Locale.ROOT)).replaceAll(" ").strip();
    }

    public static Document index(String text) {
        String normalized = normalize(text);
        Set<String> words = new LinkedHashSet<>();
        for (String word : normalized.split(" ")) if (!word.isEmpty()) words.add(word);
        return new Document(normalized, Set.copyOf(words));
    }

    /** One document holding the text and words of both; a null side is ignored. */
    public static Document merge(Document first, Document second) {
        if (first == null) return second;
        if (second == null) return first;
        Set<String> words = new LinkedHashSet<>(first.words());
        words.addAll(second.words());
        return new Document((first.text() + " " + second.text()).strip(), Set.copyOf(words));
    }

    public static int score(String query, Document document) {
        return scoreNormalized(normalize(query), document);
    }

    /**
     * Scores an already normalized query. Every query word must be a word of the document (3
     * points), start one (2) or appear inside its text (1), else the result is -1 (no match).
     * The whole query found as one phrase adds 5. An empty query scores 0.
     */
    public static int scoreNormalized(String query, Document document) {
        if (query == null || query.isBlank()) return 0;
        if (document == null) return -1;
        int score = 0;
        for (String word : query.split(" ")) {
            if (word.isEmpty()) continue;
            if (document.words().contains(word)) score += 3;
            else if (document.words().stream().anyMatch(found -> found.startsWith(word))) score += 2;
            else if (document.text().contains(word)) score += 1;
            else return -1;
        }
        return document.text().contains(query) ? score + 5 : score;
    }
}
