// Stand-in for the host: Tensura's storages, kept per entity (and the unique ledger per level).
package io.github.manasmods.tensura.storage;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.ability.AbilityStorage;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.storage.effect.IEffect;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.storage.player.TensuraPlayerStorage;
import io.github.manasmods.tensura.storage.spirit.ISpiritWielder;
import io.github.manasmods.tensura.storage.spirit.SpiritStorage;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import io.github.manasmods.tensura.storage.unique.UniqueStorage;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class TensuraStorages {
    private static final Map<LivingEntity, Storages> ENTITIES = new WeakHashMap<>();
    private static final Map<Level, UniqueStorage> LEVELS = new WeakHashMap<>();

    private TensuraStorages() {
    }

    public static IExistence getExistenceFrom(LivingEntity entity) {
        return of(entity).existence;
    }

    public static IAbility getAbilityFrom(LivingEntity entity) {
        return of(entity).ability;
    }

    public static IEffect getEffectFrom(LivingEntity entity) {
        return of(entity).effect;
    }

    public static ISpiritWielder getSpiritFrom(LivingEntity entity) {
        return of(entity).spirit;
    }

    public static ITensuraPlayer getPlayerDataFrom(Player player) {
        return of(player).player;
    }

    public static ITrulyUnique getUniqueStorageFrom(Level level) {
        synchronized (LEVELS) {
            return LEVELS.computeIfAbsent(level, l -> new UniqueStorage());
        }
    }

    private static Storages of(LivingEntity entity) {
        synchronized (ENTITIES) {
            return ENTITIES.computeIfAbsent(entity, Storages::new);
        }
    }

    private static double max(LivingEntity entity, Holder<Attribute> attribute) {
        AttributeInstance instance = entity.getAttribute(attribute);
        return instance == null ? 0.0D : instance.getValue();
    }

    private static final class Storages {
        final IExistence existence;
        final IAbility ability = new AbilityStorage();
        final IEffect effect = new EffectStorage();
        final ISpiritWielder spirit = new SpiritStorage();
        final ITensuraPlayer player = new TensuraPlayerStorage();

        Storages(LivingEntity entity) {
            existence = new ExistenceStorage(max(entity, TensuraAttributes.MAX_MAGICULE),
                    max(entity, TensuraAttributes.MAX_AURA), max(entity, TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        }
    }
}
