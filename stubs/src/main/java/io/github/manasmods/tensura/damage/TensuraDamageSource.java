// Stand-in for the host: a damage source that carries the ability it came from.
package io.github.manasmods.tensura.damage;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.magic.Element;
import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public class TensuraDamageSource extends DamageSource {
    private ManasSkillInstance abilityInstance;
    private int abilityMode;
    private Element element;
    private double magiculeCost;
    private float resistanceBypassLevel;
    private boolean dodgeBypass;
    private boolean spiritual;

    public TensuraDamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        super(type, directEntity, causingEntity);
    }

    public ManasSkillInstance tensura$getAbilityInstance() {
        return abilityInstance;
    }

    public void tensura$setAbilityInstance(ManasSkillInstance instance) {
        this.abilityInstance = instance;
    }

    public int tensura$getAbilityMode() {
        return abilityMode;
    }

    public void tensura$setAbilityMode(int mode) {
        this.abilityMode = mode;
    }

    public Element tensura$getElement() {
        return element;
    }

    public void tensura$setElement(Element element) {
        this.element = element;
    }

    public double tensura$getMagiculeCost() {
        return magiculeCost;
    }

    public void tensura$setMagiculeCost(double cost) {
        this.magiculeCost = cost;
    }

    public float tensura$getResistanceBypassLevel() {
        return resistanceBypassLevel;
    }

    public void tensura$setResistanceBypassLevel(float level) {
        this.resistanceBypassLevel = level;
    }

    public boolean tensura$isDodgeBypass() {
        return dodgeBypass;
    }

    public void tensura$setDodgeBypass() {
        this.dodgeBypass = true;
    }

    public boolean tensura$isSpiritual() {
        return spiritual;
    }

    public void tensura$setSpiritual(boolean spiritual) {
        this.spiritual = spiritual;
    }
}
