// Stand-in for the host: the damage type tags the mod names (members from tag files, and the vanilla members of fire, projectile and explosion).
package net.minecraft.tags;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_ARMOR = create("bypasses_armor");
    public static final TagKey<DamageType> BYPASSES_COOLDOWN = create("bypasses_cooldown");
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability");
    public static final TagKey<DamageType> BYPASSES_RESISTANCE = create("bypasses_resistance");
    public static final TagKey<DamageType> IS_EXPLOSION = create("is_explosion", "fireworks", "explosion", "player_explosion", "bad_respawn_point");
    public static final TagKey<DamageType> IS_FIRE = create("is_fire", "in_fire", "campfire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball");
    public static final TagKey<DamageType> IS_FREEZING = create("is_freezing");
    public static final TagKey<DamageType> IS_LIGHTNING = create("is_lightning");
    public static final TagKey<DamageType> IS_PROJECTILE = create("is_projectile", "arrow", "trident", "mob_projectile",
            "unattributed_fireball", "fireball", "wither_skull", "thrown", "wind_charge");

    private DamageTypeTags() {
    }

    /** The tag, with the vanilla damage types it holds (bound in code: the host's own tags ship no tag file here). */
    private static TagKey<DamageType> create(String name, String... members) {
        TagKey<DamageType> tag = TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
        for (String member : members) BuiltInRegistries.create(Registries.DAMAGE_TYPE).addToTag(tag, ResourceLocation.withDefaultNamespace(member));
        return tag;
    }
}
