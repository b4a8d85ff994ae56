/*
 * Builds and caches the shop's per-skill view. On the server, describe asks the race,
 * prerequisite, uniqueness, pricing, blacklist, category and copy rules about each catalog entry
 * and folds the answers into an Item. On the client, the one shared Snapshot and the last purchase
 * Response are kept in static fields. result, receive and receiveQuotes replace them, and
 * clearClient resets them. Each new Snapshot gets a fresh System.nanoTime revision, so a changed
 * revision means the data changed.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class ShopState {
    public static final String RACIAL_AFFINITY_TAG = "rpg_racial_affinity";
    /**
     * The shorter constructors fill uniqueOwner with "" and categoryBlocked with false.
     */
    public record Item(int cost, boolean learned, boolean restricted, boolean raceCompatible,
                       boolean starterEligible, String race, String raceTags, String requirements,
                       String missing, String uniqueOwner, boolean categoryBlocked) {
        public Item(final int cost, final boolean learned, final boolean restricted,
                    final boolean raceCompatible, final boolean starterEligible, final String race,
                    final String raceTags, final String requirements, final String missing,
                    final String uniqueOwner) {this(cost, learned, restricted, raceCompatible,
                    starterEligible, race, raceTags, requirements, missing, uniqueOwner, false);}
        public Item(final int cost, final boolean learned, final boolean restricted,
                    final boolean raceCompatible, final boolean starterEligible, final String race,
                    final String raceTags, final String requirements, final String missing) {
            this(cost, learned, restricted, raceCompatible, starterEligible, race, raceTags,
                    requirements, missing, "");}
        /**
         * This is a substring test on raceTags; describeItem appends the tag when a racial
         * discount applies.
         */
        public boolean racialAffinity() { return raceTags.contains(RACIAL_AFFINITY_TAG); }
        /**
         * Every condition must hold. For example, with cost 30 and 29 points the result is false,
         * and any text in missing blocks the purchase whatever the points.
         */
        public boolean purchasable(final int points) { return !categoryBlocked && !learned && !restricted && raceCompatible && missing.isEmpty() && points >= cost; }
    }
    public record Snapshot(UUID playerId, int points, boolean starterChosen, String starterId,
                           Map<ResourceLocation, Item> items, long revision) {}
    public record Response(UUID player, int transaction, ResourceLocation skill,
                           boolean success, String notice) {}

    /**
     * Only the latest response and snapshot are kept; each new one replaces the old.
     */
    private static volatile Response response;
    private static int transaction;
    private static volatile Snapshot client;
    private static long catalogVersion;

    /**
     * Pre-increment, so the first id handed out is 1.
     */
    public static int nextTransaction() { return ++transaction; }
    /**
     * A stored response is returned only when both the player and the transaction match. A
     * response that a later result has replaced yields null.
     */
    public static Response response(final UUID player, final int request) {
        final Response current = response;
        return current != null && current.player().equals(player) && current.transaction()==request ? current : null;
    }
    public static void result(final Response value, final int points, final boolean chosen,
                              final String starter, final Item item) {
        response = value;
        final Snapshot previous = client;
        final LinkedHashMap<ResourceLocation, Item> items = new LinkedHashMap<>();
        // Earlier items are carried over only for the same player; another player's snapshot is
        // dropped.
        if (previous != null && previous.playerId().equals(value.player())) items.putAll(previous.items());
        if (item != null) items.put(value.skill(), item);
        // The map is copied, so later changes to the builder don't reach the snapshot.
        client = new Snapshot(value.player(), points, chosen, starter, Map.copyOf(items), System.nanoTime());
    }
    public static boolean reviewChanged(final Item reviewed, final Item current,
                                        final boolean starterBefore, final boolean starterNow) {
        // Record equality compares every component, so a change in cost, text or any flag counts
        // as a change.
        return !Objects.equals(reviewed, current) || starterBefore != starterNow;
    }
    public static Snapshot client(final UUID playerId) {
        final Snapshot value = client;
        return value != null && value.playerId().equals(playerId) ? value : null;
    }
    /**
     * Replaces the snapshot outright, with no player check.
     */
    public static void receive(final Snapshot state) { client = state; }
    public static long catalogVersion() { return catalogVersion; }
    /** Without {@code full}, updates are merged into the current snapshot. */
    public static void receiveQuotes(final UUID player, final int points, final boolean chosen,
                                     final String starter, final Map<ResourceLocation, Item> updates,
                                     final boolean full, final long version) {
        final Snapshot previous = client(player);
        final Map<ResourceLocation, Item> items;
        // When the update is a full one or no snapshot exists for this player, the updates become
        // the whole item map. When every update equals the stored entry, the previous map is
        // reused. Otherwise updates are merged over it, and skills not in the update keep their
        // old items.
        if (full || previous == null) items = Map.copyOf(updates);
        else if (updates.entrySet().stream().allMatch(entry->entry.getValue().equals(previous.items().get(entry.getKey()))))
            items = previous.items();
        else {
            final LinkedHashMap<ResourceLocation, Item> merged = new LinkedHashMap<>(previous.items());
            merged.putAll(updates);
            items = Map.copyOf(merged);
        }
        // The catalog version advances only on full updates.
        if (full) catalogVersion = version;
        // A new Snapshot, and so a new revision, is made only when points, starter state or items
        // differ. Repeating the same quote leaves the revision unchanged.
        if (previous == null || previous.points() != points || previous.starterChosen() != chosen
                || !previous.starterId().equals(starter) || !previous.items().equals(items)) {
            client = new Snapshot(player, points, chosen, starter, items, System.nanoTime());
        }
    }
    public static void clearClient() { client = null; response = null; catalogVersion = 0L; }

    public static Map<ResourceLocation, Item> describe(final ServerPlayer player) {
        // LinkedHashMap keeps the order of SkillCatalog.all().
        final Map<ResourceLocation, Item> items = new LinkedHashMap<>();
        for (final SkillCatalog.Entry entry : SkillCatalog.all()) {
            items.put(entry.id(), describeItem(player, entry));
        }
        return items;
    }

    public static Item describeItem(final ServerPlayer player, final SkillCatalog.Entry entry) {
        try {
            final ResourceLocation id = entry.id();
            final boolean learned = SkillAPI.getSkillsFrom(player).getSkill(id)
                    .filter(ShopAcquisition::owned).isPresent();
            String race = RaceIntrinsicRules.explanation(player, entry.id());
            final boolean compatible = RaceIntrinsicRules.missingRequirement(player, id).isEmpty();
            String missing = PrerequisiteRules.missingRequirement(player, id);
            final TrulyUniqueShop.Ownership owner = TrulyUniqueShop.owner(player, entry.skill());
            // The unique-owner notice goes in front of missing. That makes missing non-empty,
            // which blocks both purchase and starter eligibility.
            if (owner.blocks(player.getUUID())) missing = UiText.text("ui.shop.unique_taken", owner.name())
                    + (missing.isEmpty() ? "" : "\n" + missing);
            final boolean eligible = SkillPointSystem.isStarterEligible(entry) && compatible
                && missing.isEmpty() && !learned;
            final BuildAffinityPricing.Quote price = BuildAffinityPricing.quote(player, entry);
            String tags = RaceIntrinsicRules.searchTags(player, id);
            String requirements = PrerequisiteRules.explanation(player, id);
            final boolean blacklisted = ShopSkillBlacklist.blocked(id);
            if (blacklisted) requirements = ShopSkillBlacklist.explanation()
                    + (requirements.isEmpty() ? "" : "\n" + requirements);
            final boolean categoryBlocked = ShopCategoryRules.blocked(entry.skill());
            // Prepended after the blacklist text, so the final order is category, blacklist,
            // prerequisites, then the appended copy, affinity and surcharge lines.
            if (categoryBlocked) requirements = "Compras desta categoria desativadas neste servidor."
                    + (requirements.isEmpty() ? "" : "\n" + requirements);
            if (CopySystem.analyzed(player, entry.id())) {
                requirements += (requirements.isEmpty() ? "" : "\n")
                        + Component.translatable("skill.tensuraevolution.copy.shop_analysis").getString();
            }
            // For example, a discount of 20 with base 50 and final 40 yields "-20% SP (50 → 40
            // SP)" plus the mastery multiplier. The race text is replaced and the affinity tag
            // added.
            if (price.racialDiscountPercent() > 0) {
                race = "Afinidade racial: -" + price.racialDiscountPercent() + "% SP";
                tags = tags + " " + RACIAL_AFFINITY_TAG;
                final String bonus = "Afinidade racial: -" + price.racialDiscountPercent()
                    + "% SP" + " (" + price.baseCost() + " → " + price.finalCost() + " SP). Mastery ×"
                    + AffinitySystem.getAffinityMultiplier(player, entry.skill());
                requirements = requirements.isEmpty()?bonus:requirements+"\n"+bonus;
            }
            if (price.intrinsicSurchargePercent() > 0) {
                // When both a discount and a surcharge apply, this race text replaces the affinity
                // one.
                race = "Intrínseca de outra linhagem: +100% SP";
                final String surchargeDetail = race + " (" + price.baseCost()
                    + " → " + price.finalCost() + " SP).";
                requirements = requirements.isEmpty()?surchargeDetail:requirements+"\n"+surchargeDetail;
            }
            return new Item(price.finalCost(), learned, RestrictionRules.isRestricted(id)
                || blacklisted, compatible, eligible, race, tags, requirements, missing,
                owner.name(), categoryBlocked);
        } catch (final RuntimeException error) {
            return new Item(entry.cost(), false, true, false, false,
                "Não disponível", "", "", "Falha ao consultar requisitos desta Skill.");
        }
    }
}
