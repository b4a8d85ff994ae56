// Stand-in for the host: Tensura's entity events (naming and spiritual damage).
package io.github.manasmods.tensura.event;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.event.ManasEvent;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class TensuraEntityEvents {
    public static final ManasEvent<NamingEvent> NAMING_EVENT = new ManasEvent<>();
    public static final ManasEvent<SpiritualHurtEvent> SPIRITUAL_HURT_EVENT = new ManasEvent<>();

    private TensuraEntityEvents() {
    }

    @FunctionalInterface
    public interface NamingEvent {
        EventResult naming(LivingEntity entity, Player player, Changeable<Double> gain, Changeable<Double> cost,
                Changeable<Integer> type, Changeable<String> name);
    }

    @FunctionalInterface
    public interface SpiritualHurtEvent {
        EventResult hurt(LivingEntity target, Entity attacker, Changeable<Float> maxHealth, Changeable<Float> damage,
                Changeable<Float> spiritualDamage, Changeable<DamageSource> source);
    }
}
