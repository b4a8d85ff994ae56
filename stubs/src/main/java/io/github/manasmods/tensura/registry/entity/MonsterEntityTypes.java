// Stand-in for the host: Tensura's monster entity types the mod names.
package io.github.manasmods.tensura.registry.entity;

import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;

public final class MonsterEntityTypes {
    /**
     * This stub's factory gives null, so the type makes no entity, unlike Tensura, which creates a
     * Charybdis.
     */
    private static final EntityType<Mob> CHARYBDIS_TYPE =
            EntityType.Builder.<Mob>of((type, level) -> null, MobCategory.MONSTER).build("tensura:charybdis");
    public static final Supplier<EntityType<Mob>> CHARYBDIS = () -> CHARYBDIS_TYPE;

    private MonsterEntityTypes() {
    }
}
