// Stand-in for the host: ManasCore entity event types the mod names.
package io.github.manasmods.manascore.skill.api;

public final class EntityEvents {
    private EntityEvents() {
    }

    public enum ProjectileHitResult {
        DEFAULT, HIT, HIT_NO_DAMAGE, PASS
    }
}
