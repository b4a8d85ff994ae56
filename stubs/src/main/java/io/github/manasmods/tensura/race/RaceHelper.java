// Stand-in for the host: changing an entity's race (attribute templates swapped, minimum bases raised).
package io.github.manasmods.tensura.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.impl.RaceStorage;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public final class RaceHelper {
    private RaceHelper() {
    }

    public static boolean evolveRace(ServerPlayer player, ManasRace race, boolean message) {
        if (player == null || race == null) return false;
        setRace(player, RaceAPI.getRaceFrom(player), race);
        return true;
    }

    public static void setRace(LivingEntity entity, RaceStorage storage, ManasRace race) {
        ManasRaceInstance old = storage.getRace().orElse(null);
        if (old != null) {
            for (Map.Entry<Holder<Attribute>, ManasRace.AttributeTemplate> entry : old.getRace().getAttributeModifiers().entrySet()) {
                AttributeInstance attribute = entity.getAttribute(entry.getKey());
                if (attribute != null) attribute.removeModifier(entry.getValue().id());
            }
        }
        for (Map.Entry<Holder<Attribute>, ManasRace.AttributeTemplate> entry : race.getAttributeModifiers().entrySet()) {
            AttributeInstance attribute = entity.getAttribute(entry.getKey());
            if (attribute == null) continue;
            attribute.removeModifier(entry.getValue().id());
            attribute.addPermanentModifier(entry.getValue().create());
        }
        if (race instanceof TensuraRace tensura) {
            raiseBase(entity, TensuraAttributes.MAX_MAGICULE, tensura.getMinBaseMagicule());
            raiseBase(entity, TensuraAttributes.MAX_AURA, tensura.getMinBaseAura());
        }
        storage.setRace(race.createDefaultInstance());
    }

    private static void raiseBase(LivingEntity entity, Holder<Attribute> holder, double minimum) {
        AttributeInstance attribute = entity.getAttribute(holder);
        if (attribute != null && attribute.getBaseValue() < minimum) attribute.setBaseValue(minimum);
    }
}
