// Stand-in for the host: tag keys the mod names.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

public final class TensuraTags {
    private TensuraTags() {
    }

    public static final class DamageTypes {
        public static final TagKey<DamageType> IS_MAGIC_FIRE = key("is_magic_fire");
        public static final TagKey<DamageType> IS_SPIRITUAL = key("is_spiritual");

        private DamageTypes() {
        }

        private static TagKey<DamageType> key(String path) {
            return TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", path));
        }
    }
}
