/*
 * Predicts what an attribute would read after one race's modifier template is swapped for another,
 * working on a copy of the live instance. It keeps a default race's floor modifier from shrinking
 * and applies an optional base minimum. Two small helpers sort attribute keys and decide whether
 * evolution is allowed.
 */
package com.pribefen.tensuraevolution.core;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.race.TensuraRace;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** Previews attribute values after a race transition. */
public final class RaceAttributePreview {

    public static double value(AttributeInstance source,
                               ManasRace.AttributeTemplate current,
                               ManasRace.AttributeTemplate next,
                               boolean defaultRace,
                               double baseFloor) {
        // Work on a detached copy so the live attribute is left untouched.
        AttributeInstance preview = new AttributeInstance(source.getAttribute(), ignored -> {
        });
        // Copies the source's base value and modifiers into the preview, so the removals below act
        // on the copy alone.
        preview.replaceFrom(source);
        // Captured only for the default race and before any removal, so the original floor
        // modifier can be put back later.
        AttributeModifier floorBeforeTransition = defaultRace
            ? source.getModifier(TensuraRace.DEFAULT_RACE_ID)
            : null;
        if (current != null) preview.removeModifier(current.id());
        if (next != null) {
            // Removing first avoids applying a second modifier with the same id when the source
            // already carries the next template.
            preview.removeModifier(next.id());
            preview.addPermanentModifier(next.create());
        }
        AttributeModifier floorAfterTransition =
            preview.getModifier(TensuraRace.DEFAULT_RACE_ID);
        // If the transition changed the floor modifier's operation or lowered its amount, the
        // earlier one is restored: amount 10 before and 6 after restores 10, while 14 after is
        // kept.
        if (floorBeforeTransition != null && floorAfterTransition != null
            && (floorAfterTransition.operation() != floorBeforeTransition.operation()
                || floorAfterTransition.amount() < floorBeforeTransition.amount())) {
            preview.removeModifier(floorAfterTransition.id());
            preview.addPermanentModifier(floorBeforeTransition);
        }
        // A NaN or infinite baseFloor disables the minimum; otherwise a lower base is raised to it
        // before the final value is computed.
        if (Double.isFinite(baseFloor) && preview.getBaseValue() < baseFloor) {
            preview.setBaseValue(baseFloor);
        }
        return preview.getValue();
    }
    /** Sort order: max health first, then spiritual health, then every other attribute. */
    public static int priority(String key) {
        // Matches substrings, so any key containing max_health sorts first with 0, and one
        // containing max_spiritual_health sorts next with 1.
        if (key.contains("max_spiritual_health")) return 1;
        if (key.contains("max_health")) return 0;
        return 2;
    }
    /** Only the expected branch, once fully progressed, may evolve. */
    public static boolean eligible(String lockedKey, String selectedKey,
                                   boolean hasRace, double currentProgress, boolean ready) {
        // Progress is on a 0 to 100 scale: exactly 100 passes, while NaN fails the isFinite check.
        return ready && lockedKey.equals(selectedKey) && hasRace
            && Double.isFinite(currentProgress) && currentProgress >= 100.0D;
    }

    private RaceAttributePreview() {}
}
