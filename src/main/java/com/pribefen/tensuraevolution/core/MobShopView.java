/*
 * Builds the rows of one scrolled page of the shop list by looking up each visible catalog entry
 * in the mob's snapshot; a null or invalid snapshot yields no rows.
 */
package com.pribefen.tensuraevolution.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Pairs the visible catalog entries of one page with their snapshot items. */
public final class MobShopView {
    public record Row(int index, SkillCatalog.Entry entry, MobShopState.Item item) {
    }

    private MobShopView() {
    }

    public static MobShopState.Item item(MobShopState.Snapshot snapshot, ResourceLocation id) {
        return snapshot == null || !snapshot.valid() || id == null ? null : snapshot.items().get(id);
    }

    public static List<Row> page(MobShopState.Snapshot snapshot,
                                  List<SkillCatalog.Entry> visible, int scroll, int rows) {
        if (snapshot == null || !snapshot.valid() || rows <= 0) return List.of();
        int start = Math.max(0, scroll);
        // Computed in long so a large scroll plus rows cannot overflow. Example: scroll 5, rows 3
        // and 6 visible entries give start 5, end 6 and one row.
        int end = (int) Math.min(visible.size(), (long) start + rows);
        List<Row> result = new ArrayList<>();
        for (int i = start; i < end; i++) {
            SkillCatalog.Entry entry = visible.get(i);
            MobShopState.Item quote = item(snapshot, entry.id());
            // Entries absent from the snapshot are skipped but keep their slot, so row indices can
            // have gaps.
            if (quote != null) result.add(new Row(i - start, entry, quote));
        }
        return List.copyOf(result);
    }
}
