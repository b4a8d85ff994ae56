// Stand-in for the host: base of the skill lightning bolts; strikes once on its first server tick.
package io.github.manasmods.tensura.entity.magic.lightning;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class TensuraLightningBolt extends net.minecraft.world.entity.LightningBolt {
    private Entity owner;
    private ManasSkillInstance skill;
    private int mode;
    private float damage;
    private float tensuraDamage;
    private float secondaryDamage;
    private float radius;
    private int additionalVisual;
    private ServerPlayer cause;
    private boolean struck;

    protected TensuraLightningBolt(EntityType<? extends TensuraLightningBolt> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel && !struck) {
            struck = true;
            doAoEDamage();
        }
        if (tickCount > 2) discard();
    }

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    public ManasSkillInstance getSkill() {
        return skill;
    }

    public void setSkill(LivingEntity owner, ManasSkillInstance instance, TensuraSkill skill, int mode) {
        this.owner = owner;
        this.skill = instance;
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public float getDamage() {
        return damage;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public float getTensuraDamage() {
        return tensuraDamage;
    }

    public void setTensuraDamage(float damage) {
        this.tensuraDamage = damage;
    }

    public float getSecondaryDamage() {
        return secondaryDamage;
    }

    public void setSecondaryDamage(float damage) {
        this.secondaryDamage = damage;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public int getAdditionalVisual() {
        return additionalVisual;
    }

    public void setAdditionalVisual(int visual) {
        this.additionalVisual = visual;
    }

    public ServerPlayer getCause() {
        return cause;
    }

    public void setCause(ServerPlayer cause) {
        this.cause = cause;
    }

    public ResourceKey<DamageType> getDamageType() {
        return DamageTypes.LIGHTNING_BOLT;
    }

    protected boolean canHit(Entity target) {
        return target != this && target != owner && target.isAlive() && !target.isSpectator();
    }

    protected boolean dealDamage(Entity target) {
        if (skill == null || !(owner instanceof LivingEntity living)) return false;
        return target.hurt(TensuraDamageHelper.createSource(skill, living, getDamageType(), mode), damage + tensuraDamage);
    }

    protected void doAoEDamage() {
        if (!(level() instanceof ServerLevel server)) return;
        for (Entity target : server.getEntities(this, getBoundingBox().inflate(radius), this::canHit)) dealDamage(target);
        if (shouldGrief()) placeFireAndMeltGlass(position(), 1);
    }

    protected boolean shouldGrief() {
        return level().getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    protected void placeFireAndMeltGlass(Vec3 pos, int boltCount) {
    }
}
