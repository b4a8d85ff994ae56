/*
 * Builds one display Value per FIELDS entry, in that order, from a draft point plan and the latest
 * preview snapshot. The snapshot is used only when it is valid and belongs to the same player and
 * revision. Each field then takes its first row with a matching stat and key.
 */
package com.pribefen.tensuraevolution.core;

import java.util.List;
import java.util.UUID;

public final class StatusPreviewView {
    public record Field(int stat, String key, boolean attribute) {
    }

    public record Value(
            Field field,
            Double current,
            Double projected,
            boolean pending,
            boolean available
    ) {
        public int stat() {
            return field.stat();
        }

        public String key() {
            return field.key();
        }

        public boolean attribute() {
            return field.attribute();
        }
    }

    /**
     * Several fields share a stat number, so a draft change to one stat marks every field with
     * that number pending at once. plan must have an index for each number used here, from 0 to 5.
     */
    private static final List<Field> FIELDS = List.of(
            new Field(0, "strength", true),
            new Field(1, "dexterity_attack", true),
            new Field(1, "dexterity_move", true),
            new Field(1, "dexterity_swim", true),
            new Field(1, "dexterity_glide", true),
            new Field(1, "reflexes", false),
            new Field(2, "constitution_health", true),
            new Field(2, "constitution_soul", true),
            new Field(2, "constitution_armor", true),
            new Field(3, "passive_hp", false),
            new Field(3, "healing", false),
            new Field(3, "vitality_magicule", true),
            new Field(3, "vitality_aura", true),
            new Field(3, "vitality_soul", true),
            new Field(4, "intelligence_magicule", true),
            new Field(4, "magic_damage", false),
            new Field(5, "wisdom_aura", true),
            new Field(5, "wisdom_mastery", true),
            new Field(5, "battlewill_damage", false),
            new Field(5, "skill_cost", false)
    );

    public static List<Value> of(UUID player, long revision, int[] plan, StatusPreviewState.Snapshot snapshot) {
        boolean context = snapshot != null
                && snapshot.valid()
                && snapshot.player().equals(player)
                && snapshot.revision() == revision;
        int[] confirmedPlan = context ? snapshot.plan() : new int[StatusRules.COUNT];
        return FIELDS.stream().map(field -> {
            StatusPreview.Row row = context
                    ? snapshot.rows().stream()
                    .filter(r -> r.stat() == field.stat() && r.key().equals(field.key()))
                    .findFirst()
                    .orElse(null)
                    : null;
            // With no usable snapshot, every field comes back pending and available with null
            // numbers. With a usable snapshot, a missing row gives a field that is neither pending
            // nor available.
            if (row == null) {
                return new Value(field, null, null, !context, !context);
            }
            // For example, a draft plan of 2 at index 1 against a snapshot plan of 1 marks the
            // four dexterity fields and reflexes pending. Their projected values are hidden, while
            // their current values still show.
            boolean pending = plan[field.stat()] != confirmedPlan[field.stat()];
            return new Value(field, row.current(), pending ? null : row.projected(), pending, true);
        }).toList();
    }

    private StatusPreviewView() {
    }
}
