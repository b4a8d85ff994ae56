// Stand-in for the host: the naming menu request; name() is the host's naming of a target.
package io.github.manasmods.tensura.network.c2s;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public class RequestNamingMenuPacket {
    public enum NamingType {
        SUBORDINATE, ALLY
    }

    /**
     * Names the target for the player. The naming event may change the gain, cost, type and name,
     * or refuse. The player then pays the cost in magicules (refused if short), and the target
     * takes the name and the player as its permanent owner. The stand-in reckons no cost or gain
     * of its own: both start at 0.
     */
    public static void name(LivingEntity target, ServerPlayer player, NamingType type, String name) {
        Changeable<Double> gain = Changeable.of(0.0D);
        Changeable<Double> cost = Changeable.of(0.0D);
        Changeable<Integer> kind = Changeable.of(type.ordinal());
        Changeable<String> chosen = Changeable.of(name);
        if (!TensuraEntityEvents.NAMING_EVENT.fire(listener -> listener.naming(target, player, gain, cost, kind, chosen))) return;
        IExistence payer = TensuraStorages.getExistenceFrom(player);
        if (payer.getMagicule() < cost.get()) return;
        payer.setMagicule(payer.getMagicule() - cost.get());
        IExistence named = TensuraStorages.getExistenceFrom(target);
        named.setName(chosen.get());
        named.setPermanentOwner(player.getUUID());
        namingReward(target, named, gain.get(), NamingType.values()[kind.get()]);
    }

    /** What the named target gains; the stand-in grants nothing. */
    public static void namingReward(LivingEntity target, IExistence existence, double gain, NamingType type) {
    }
}
