/*
 * Covers the shop's listing helpers: ShopSort comparators and name keys, SkillSearch normalisation
 * and scoring, category and blacklist filtering, truly-unique claims that record a skill's owner
 * in a UniqueStorage ledger, legacy id rewriting in ids and NBT, and the SkillPaths requirement
 * graph. Sorting runs on a local Row record through accessor functions, so the comparators are
 * checked without real skills. The category test sets ReleaseConfig.DISABLED_SHOP_CATEGORIES and
 * sets it back to null in a finally block.
 */
package com.pribefen.tensuraevolution.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.magic.aspectual.AspectualMagic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.unique.UniqueStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

/** Shop sorting, search, categories, blacklist, truly-unique claims, legacy ids and the skill tree graph. */
class ShopListingTest {
    /**
     * The fields follow the order in which ShopSort.comparator takes its extractors; a null cost
     * means the skill has no price.
     */
    private record Row(String name, Integer cost, int score, int priority, String id) {}

    private static ResourceLocation id(String id) {
        return ResourceLocation.parse(id);
    }

    /**
     * Sorts a copy and returns only the ids, which makes the expected orders short to write.
     */
    private static List<String> sorted(ShopSort sort, Row... rows) {
        List<Row> list = new ArrayList<>(Arrays.asList(rows));
        list.sort(sort.comparator(Row::name, Row::cost, Row::score, Row::priority, Row::id));
        return list.stream().map(Row::id).toList();
    }

    @Test
    void sortOrders() {
        // The names mix a formatting code, an accent and letter case. Under NAME_ASC, Ágil sorts
        // as agil, §aZeta as zeta, and Beta ties with beta, so the ids decide: x:0 before x:3.
        Row zeta = new Row("§aZeta", 5, 1, 0, "x:1"), agil = new Row("Ágil", null, 3, 1, "x:2");
        Row beta = new Row("beta", 5, 3, 0, "x:3"), beta2 = new Row("Beta", 2, 0, 0, "x:0");
        // RELEVANCE puts higher scores first. On a score tie of 3, beta (priority 0) comes before
        // Ágil (priority 1).
        assertEquals(List.of("x:3", "x:2", "x:1", "x:0"), sorted(ShopSort.RELEVANCE, zeta, agil, beta, beta2), "score, then priority");
        assertEquals(List.of("x:2", "x:0", "x:3", "x:1"), sorted(ShopSort.NAME_ASC, zeta, agil, beta, beta2), "accents and codes ignored, id breaks ties");
        assertEquals(List.of("x:1", "x:0", "x:3", "x:2"), sorted(ShopSort.NAME_DESC, zeta, agil, beta, beta2));
        // Beta and Zeta share a price of 5 and fall back to name order in both directions; the
        // null cost stays last even when descending.
        assertEquals(List.of("x:0", "x:3", "x:1", "x:2"), sorted(ShopSort.PRICE_ASC, zeta, agil, beta, beta2), "unpriced last");
        assertEquals(List.of("x:3", "x:1", "x:0", "x:2"), sorted(ShopSort.PRICE_DESC, zeta, agil, beta, beta2), "unpriced last too");
        // next wraps from PRICE_DESC back to RELEVANCE.
        assertEquals(ShopSort.RELEVANCE, ShopSort.PRICE_DESC.next());
        assertEquals("bold name", ShopSort.nameKey("§lBold §rName"));
        assertEquals("", ShopSort.nameKey(null));
    }

    @Test
    void searchScores() {
        // normalize lowercases, strips accents and punctuation and trims; null becomes an empty
        // string.
        assertEquals("acao fogo", SkillSearch.normalize("  Ação: Fogo! "));
        assertEquals("", SkillSearch.normalize(null));
        // Each query word earns 3 for a whole word, 2 for a word start or 1 for a match inside the
        // text, plus 5 once when the whole query appears as a phrase. A word that matches nothing
        // makes the score -1, a blank query scores 0 and a null document -1.
        SkillSearch.Document doc = SkillSearch.index("Chama de Fogo");
        assertEquals(8, SkillSearch.score("fogo", doc), "whole word 3 + phrase 5");
        assertEquals(7, SkillSearch.score("FOG", doc), "word start 2 + phrase 5");
        assertEquals(6, SkillSearch.score("ama", doc), "inside the text 1 + phrase 5");
        assertEquals(6, SkillSearch.score("fogo chama", doc), "words in another order: no phrase bonus");
        assertEquals(-1, SkillSearch.score("fogo agua", doc), "every word must match");
        assertEquals(0, SkillSearch.score(" ", doc));
        assertEquals(-1, SkillSearch.score("x", null));
        // Merging lets a word match in either text ("fire" scores 3 + 5); merging with null
        // returns the other document itself.
        SkillSearch.Document merged = SkillSearch.merge(doc, SkillSearch.index("Fire"));
        assertEquals(8, SkillSearch.score("fire", merged));
        assertSame(doc, SkillSearch.merge(null, doc));
    }

    @Test
    void categoriesAndBlacklist() {
        // normalize trims, lowercases and strips one trailing _magic, so magic_magic keeps magic.
        // validCategory rejects the bare "magic" and any value that is not a string.
        assertEquals("spiritual", ShopCategoryRules.normalize(" Spiritual_Magic "));
        assertEquals("magic", ShopCategoryRules.normalize("magic_magic"), "one trailing _magic stripped");
        assertTrue(ShopCategoryRules.validCategory("UNIQUE"));
        assertFalse(ShopCategoryRules.validCategory("magic"));
        assertFalse(ShopCategoryRules.validCategory(5));
        // Categories are compared after both sides are normalised, so " aspectual " blocks
        // ASPECTUAL_MAGIC.
        assertTrue(ShopCategoryRules.blocked("ASPECTUAL_MAGIC", List.of(" aspectual ")));
        assertFalse(ShopCategoryRules.blocked("UNIQUE", List.of()));
        // A null skill counts as blocked. With the config unset, aspectual magic is allowed. A
        // Magic is judged by its own magic type, MISC here.
        assertTrue(ShopCategoryRules.blocked((io.github.manasmods.manascore.skill.api.ManasSkill) null), "no skill counts as blocked");
        assertFalse(ShopCategoryRules.blocked(new AspectualMagic()));
        try {
            ReleaseConfig.DISABLED_SHOP_CATEGORIES.set(List.of("misc", "Unique"));
            assertTrue(ShopCategoryRules.blocked(new Magic(Magic.MagicType.MISC)), "magic uses its own type");
            assertTrue(ShopCategoryRules.blocked(new Skill(Skill.SkillType.UNIQUE)));
            assertFalse(ShopCategoryRules.blocked(new AspectualMagic()));
        } finally {
            ReleaseConfig.DISABLED_SHOP_CATEGORIES.set(null);
        }
        // of checks battlewill first, then the magic type, then the skill type, and falls back to
        // COMMON.
        assertEquals(ShopCategory.BATTLEWILL, ShopCategory.of(Skill.SkillType.UNIQUE, null, true), "battlewill first");
        assertEquals(ShopCategory.SUMMONING, ShopCategory.of(Skill.SkillType.UNIQUE, Magic.MagicType.SUMMONING, false), "magic type over skill type");
        assertEquals(ShopCategory.RESISTANCE, ShopCategory.of(Skill.SkillType.RESISTANCE, null, false));
        assertEquals(ShopCategory.COMMON, ShopCategory.of(null, null, false), "fallback");
        assertFalse(ShopCategory.RESISTANCE.matchesNativeType(null, null, false));
        assertFalse(ShopCategory.BATTLEWILL.matchesNativeType(Skill.SkillType.COMMON, null, false));

        // A blacklist id must be a string with a non-empty namespace and path in lowercase, after
        // trimming. Invalid entries are skipped, and legacy ids are made canonical before they are
        // compared.
        assertTrue(ShopSkillBlacklist.validId(" a:b "));
        assertFalse(ShopSkillBlacklist.validId("mod:"));
        assertFalse(ShopSkillBlacklist.validId(":skill"));
        assertFalse(ShopSkillBlacklist.validId("a:B"));
        assertFalse(ShopSkillBlacklist.validId(5));
        assertTrue(ShopSkillBlacklist.blocked(id("tensurarpg:fire"), List.of("garbage", "tensuraevolution:fire")), "legacy id in the list");
        assertFalse(ShopSkillBlacklist.blocked(id("tensurarpg:water"), List.of("tensurarpg:fire")));
        assertFalse(ShopSkillBlacklist.blocked((ResourceLocation) null, List.of("a:b")));
    }

    @Test
    void trulyUniqueClaims() {
        // reserve writes the owner at once, or returns null if another player owns the skill.
        // Closing an uncommitted claim that created the entry removes it, a claim on an existing
        // ownership removes nothing, and commit keeps the entry after close.
        UniqueStorage ledger = new UniqueStorage();
        ResourceLocation skill = id("tensura:great_sage");
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        TrulyUniqueShop.Claim first = TrulyUniqueShop.reserve(ledger, skill, a);
        assertEquals(a, ledger.getOwner(skill));
        assertNull(TrulyUniqueShop.reserve(ledger, skill, b), "another player owns it");
        TrulyUniqueShop.reserve(ledger, skill, a).close();
        assertEquals(a, ledger.getOwner(skill), "closing a claim that created nothing removes nothing");
        first.close();
        assertNull(ledger.getOwner(skill), "an uncommitted purchase releases its claim");
        TrulyUniqueShop.Claim bought = TrulyUniqueShop.reserve(ledger, skill, b);
        bought.commit();
        bought.close();
        assertEquals(b, ledger.getOwner(skill));
        // Ownership blocks every player but its owner, and a null owner blocks nobody.
        assertTrue(new TrulyUniqueShop.Ownership(b, "B").blocks(a));
        assertFalse(new TrulyUniqueShop.Ownership(b, "B").blocks(b), "an owner never blocks themselves");
        assertFalse(new TrulyUniqueShop.Ownership(null, "").blocks(a));
    }

    @Test
    void legacyIdRewrite() {
        // canonical moves the tensuraevolution namespace to tensurarpg, except for fruit paths.
        // Strings that don't parse and other namespaces come back unchanged.
        assertEquals(id("tensurarpg:fire"), LegacyIds.canonical(id("tensuraevolution:fire")));
        assertEquals(id("tensuraevolution:fruit/apple"), LegacyIds.canonical(id("tensuraevolution:fruit/apple")), "fruit keeps the old namespace");
        assertEquals("tensuraevolution:Bad", LegacyIds.canonical("tensuraevolution:Bad"), "unparsable left as is");
        assertEquals("other:x", LegacyIds.canonical("other:x"));
        // nbt rewrites keys, string values and strings inside lists in place. When the canonical
        // key already exists its value wins, yet the legacy key is still removed. The 8 passed to
        // getList is the NBT string tag type.
        CompoundTag tag = new CompoundTag();
        tag.putString("tensuraevolution:a", "tensuraevolution:b");
        tag.putInt("tensuraevolution:c", 1);
        tag.putInt("tensurarpg:c", 2);
        ListTag list = new ListTag();
        list.add(StringTag.valueOf("tensuraevolution:d"));
        tag.put("list", list);
        LegacyIds.nbt(tag);
        assertEquals("tensurarpg:b", tag.getString("tensurarpg:a"), "keys and values rewritten");
        assertEquals(2, tag.getInt("tensurarpg:c"), "existing canonical entry wins");
        assertFalse(tag.contains("tensuraevolution:c"), "old entry dropped anyway");
        assertEquals("tensurarpg:d", tag.getList("list", 8).getString(0));
    }

    @Test
    void requirementGraph() {
        // x:c lists itself and x:b twice, and the edges form the cycle c→b→a→c. requirements drops
        // the self entry and the duplicate, successors follows edges backwards, and ancestors
        // walks requirements transitively until the walk returns to its start.
        Map<ResourceLocation, List<ResourceLocation>> map = new HashMap<>();
        map.put(id("x:c"), List.of(id("x:b"), id("x:c"), id("x:b")));
        map.put(id("x:b"), List.of(id("x:a")));
        map.put(id("x:a"), List.of(id("x:c")));
        SkillPaths paths = new SkillPaths(map);
        assertEquals(List.of(id("x:b")), paths.requirements(id("x:c")), "self and duplicate dropped");
        assertEquals(List.of(id("x:c")), paths.successors(id("x:b")));
        assertEquals(List.of(id("x:b"), id("x:a")), paths.ancestors(id("x:c")), "a cycle back to the start ends the walk");
        assertEquals(List.of(), paths.requirements(id("x:none")));
        // A 300-node chain shows the ancestor walk stops at 256 entries.
        Map<ResourceLocation, List<ResourceLocation>> chain = new HashMap<>();
        for (int i = 0; i < 300; i++) chain.put(id("x:n" + i), List.of(id("x:n" + (i + 1))));
        assertEquals(256, new SkillPaths(chain).ancestors(id("x:n0")).size(), "capped at 256");
        // A null requirement id makes the SkillPaths constructor throw NullPointerException.
        List<ResourceLocation> withNull = new ArrayList<>();
        withNull.add(null);
        assertThrows(NullPointerException.class, () -> new SkillPaths(Map.of(id("x:a"), withNull)));
    }
}
