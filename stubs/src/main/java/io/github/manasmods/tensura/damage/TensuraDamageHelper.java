// Stand-in for the host: damage classification and ability damage sources.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraDamageHelper {
    private TensuraDamageHelper() {
    }

    public static TensuraDamageSource createSource(ManasSkillInstance instance, LivingEntity owner,
            ResourceKey<DamageType> type, int mode) {
        Holder<DamageType> holder = owner.level().registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(type);
        TensuraDamageSource source = new TensuraDamageSource(holder, owner, owner);
        source.tensura$setAbilityInstance(instance);
        source.tensura$setAbilityMode(mode);
        return source;
    }

    public static boolean isPhysicalAttack(DamageSource source) {
        if (isSpiritual(source) || isTensuraMagic(source)) return false;
        return source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK)
                || source.is(DamageTypes.MOB_ATTACK_NO_AGGRO) || source.is(DamageTypeTags.IS_PROJECTILE);
    }

    public static boolean isBattlewill(DamageSource source, Entity attacker) {
        return skill(source) instanceof Battlewill;
    }

    public static boolean isTensuraMagic(DamageSource source) {
        return skill(source) instanceof Magic;
    }

    public static boolean isSpiritual(DamageSource source) {
        return source.is(TensuraTags.DamageTypes.IS_SPIRITUAL)
                || source instanceof TensuraDamageSource tensura && tensura.tensura$isSpiritual();
    }

    public static boolean isNaturalEffects(DamageSource source) {
        return source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_FREEZING)
                || source.is(DamageTypeTags.IS_LIGHTNING);
    }

    public static boolean isFireDamage(DamageSource source) {
        return source.is(DamageTypeTags.IS_FIRE) || source.is(TensuraDamageTypes.FIRE_ELEMENTAL)
                || element(source) == Element.FLAME;
    }

    public static boolean isEarthDamage(DamageSource source) {
        return source.is(TensuraDamageTypes.EARTH_ELEMENTAL) || element(source) == Element.EARTH;
    }

    public static boolean isLightningDamage(DamageSource source) {
        return source.is(DamageTypeTags.IS_LIGHTNING);
    }

    /**
     * Fires the spiritual hurt event (the listeners may change the spiritual damage or stop the hit)
     * and lowers the target's spiritual health by what is left; false when a listener stops it. The
     * resistance is left aside.
     */
    public static boolean directSpiritualHurt(LivingEntity target, Entity attacker, DamageSource source,
            float amount, float resistance) {
        Changeable<Float> maxHealth = Changeable.of((float) target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH));
        Changeable<Float> damage = Changeable.of(0.0F);
        Changeable<Float> spiritual = Changeable.of(amount);
        Changeable<DamageSource> from = Changeable.of(source);
        if (!TensuraEntityEvents.SPIRITUAL_HURT_EVENT.fire(listener -> listener.hurt(target, attacker, maxHealth, damage, spiritual, from)))
            return false;
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        existence.setSpiritualHealth(Math.max(0.0, existence.getSpiritualHealth() - spiritual.get()));
        return true;
    }

    private static ManasSkill skill(DamageSource source) {
        if (!(source instanceof TensuraDamageSource tensura)) return null;
        ManasSkillInstance instance = tensura.tensura$getAbilityInstance();
        return instance == null ? null : instance.getSkill();
    }

    private static Element element(DamageSource source) {
        return source instanceof TensuraDamageSource tensura ? tensura.tensura$getElement() : null;
    }
}
