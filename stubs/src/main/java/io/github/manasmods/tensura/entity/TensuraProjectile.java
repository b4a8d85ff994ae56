// Stand-in for the host: base of Tensura's skill projectiles.
package io.github.manasmods.tensura.entity;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public abstract class TensuraProjectile extends Projectile {
    private ManasSkillInstance skill;
    private DamageSource damageSource;

    protected TensuraProjectile(EntityType<? extends TensuraProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public ManasSkillInstance getSkill() {
        return skill;
    }

    public void setSkill(ManasSkillInstance skill) {
        this.skill = skill;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    public void setDamageSource(DamageSource damageSource) {
        this.damageSource = damageSource;
    }

    protected boolean canHitEntity(Entity target) {
        return target != getOwner() && target.isAlive() && !target.isSpectator();
    }

    protected boolean hitEntity(Entity target, EntityEvents.ProjectileHitResult result) {
        return false;
    }

    protected boolean dealDamage(Entity target, float damage, float sourcePercentage) {
        return damageSource != null && target.hurt(damageSource, damage * sourcePercentage);
    }

    protected boolean applyMobEffects(LivingEntity target) {
        return false;
    }

    protected void applyBurn(Entity target) {
    }

    protected boolean shouldGrief() {
        return false;
    }
}
