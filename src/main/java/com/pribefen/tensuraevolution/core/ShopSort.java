/*
 * Defines the sort orders a shop list can cycle through and builds a comparator for each from
 * accessor functions, so any row type can be sorted. Names are compared after § formatting codes
 * are stripped and the text is normalized, and the row id settles any remaining tie.
 */
package com.pribefen.tensuraevolution.core;

import java.util.Comparator;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import java.util.regex.Pattern;

/** Display ordering for shop rows. */
public enum ShopSort {
    RELEVANCE("relevance"), NAME_ASC("name_asc"), NAME_DESC("name_desc"), PRICE_ASC("price_asc"), PRICE_DESC("price_desc");

    /**
     * Matches a § sign and one following code character, in either case.
     */
    private static final Pattern FORMATTING = Pattern.compile("(?i)§[0-9a-fk-orx]");

    /** Strips § formatting codes and normalizes the name for comparison. */
    public static String nameKey(String displayedName) {
        return SkillSearch.normalize(FORMATTING.matcher(displayedName == null ? "" : displayedName).replaceAll(""));
    }

    public final String key;

    ShopSort(String key) { this.key = key; }
    /**
     * Steps through the orders in declaration order; PRICE_DESC wraps back to RELEVANCE.
     */
    public ShopSort next() { return values()[(ordinal() + 1) % values().length]; }
    /**
     * Produces a total order; names and the stable id break ties deterministically.
     * Rows without a cost sort after priced ones.
     */
    public <T> Comparator<T> comparator(Function<T, String> name, Function<T, Integer> cost, ToIntFunction<T> score, ToIntFunction<T> priority, Function<T, String> id) {
        Comparator<T> names = Comparator.comparing(row -> nameKey(name.apply(row)));
        Comparator<T> order = switch (this) {
            // Higher score comes first, then the lower priority value, then the name.
            case RELEVANCE -> Comparator.<T>comparingInt(score).reversed().thenComparingInt(priority).thenComparing(names);
            case NAME_ASC -> names;
            case NAME_DESC -> names.reversed();
            // Rows with a null cost get key 1, so they follow priced rows in both price orders;
            // for costs 5, null and 3, ascending gives 3, 5, null and descending gives 5, 3, null.
            case PRICE_ASC, PRICE_DESC -> Comparator.<T>comparingInt(row -> cost.apply(row) == null ? 1 : 0)
                .thenComparing((a, b) -> {
                    Integer ca = cost.apply(a), cb = cost.apply(b);
                    if (ca == null || cb == null) return 0;
                    return this == PRICE_ASC ? Integer.compare(ca, cb) : Integer.compare(cb, ca);
                }).thenComparing(names);
        };
        // Comparing by id last orders rows whose names match, so equal-looking rows keep a fixed
        // order.
        return order.thenComparing(id);
    }
}
