// Stand-in for the host: a living entity with attributes, health, absorption and effects.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes = new AttributeMap();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private float health;
    private float absorption;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    private float speed;
    private float xxa;
    private float zza;
    public float yBodyRot;
    public float yBodyRotO;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    @Override
    public void baseTick() {
        super.baseTick();
        yBodyRotO = yBodyRot;
        activeEffects.values().removeIf(effect -> !effect.tick());
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public AttributeMap getAttributes() { return attributes; }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.clamp(health, 0.0F, getMaxHealth()); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public float getAbsorptionAmount() { return absorption; }

    public void setAbsorptionAmount(float absorption) { this.absorption = Math.max(0.0F, absorption); }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    /** Posts the heal event; a cancelled or non-positive heal changes nothing. */
    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (event.isCanceled() || event.getAmount() <= 0.0F || isDeadOrDying()) return;
        setHealth(health + event.getAmount());
    }

    /** Posts the incoming and post damage events, takes absorption then health, and dies at 0; no armor or cooldown. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || isDeadOrDying() || isInvulnerable()) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = tickCount;
            attacker.lastHurtMob = this;
            attacker.lastHurtMobTimestamp = attacker.tickCount;
        }
        float damage = Math.max(0.0F, container.getNewDamage());
        float absorbed = Math.min(absorption, damage);
        if (absorbed > 0.0F) {
            absorption -= absorbed;
            container.setReduction(DamageContainer.Reduction.ABSORPTION, absorbed);
        }
        container.setNewDamage(damage - absorbed);
        setHealth(health - container.getNewDamage());
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Posts the death event; if it is cancelled the entity keeps at least 1 health, else it drops its loot and a non-player is removed. */
    public void die(DamageSource source) {
        if (dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (health <= 0.0F) health = Math.min(1.0F, getMaxHealth());
            return;
        }
        dead = true;
        if (level() instanceof ServerLevel server) dropAllDeathLoot(server, source);
        if (!(this instanceof Player)) remove(RemovalReason.KILLED);
    }

    /** The type's loot (its table entities/ID) where it died: posts the drops event, and unless it is cancelled adds the items to the level. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        List<ItemEntity> drops = LootTable.drops(type == null ? null : type.withPrefix("entities/"), level, position());
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()) drops.forEach(level::addFreshEntity);
    }

    @Override
    public void kill() {
        health = 0.0F;
        die(new DamageSource(Holder.direct(new DamageType("genericKill", 0.0F))));
    }

    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }

    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }

    /** Posts the applicable event; a weaker or shorter effect does not replace the one in place. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect, source)).getApplicationResult(true)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier() && !old.endsWithin(effect.getDuration()))) return false;
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }

    /**
     * This is always the empty stack in this stub, as is getOffhandItem. Minecraft returns
     * whatever the entity holds in that hand.
     */
    public ItemStack getMainHandItem() { return ItemStack.EMPTY; }

    public ItemStack getOffhandItem() { return ItemStack.EMPTY; }

    /**
     * This is fixed to RIGHT for every entity here. In Minecraft the main arm depends on the
     * entity, such as a player's chosen hand.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public boolean hasInfiniteMaterials() { return false; }

    public boolean canAttack(LivingEntity target) { return target != this && target.isAlive(); }

    /**
     * This only checks that both entities share a level. Minecraft also traces a ray between their
     * eyes and fails when blocks are in the way.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }

    /**
     * Simpler than Minecraft: knockback resistance is ignored, the current motion is kept instead
     * of halved, and no upward lift is added. For strength 1 with x 3 and z 4, the length is 5, so
     * the motion gains -0.6 on X and -0.8 on Z.
     */
    public void knockback(double strength, double x, double z) {
        double length = Math.sqrt(x * x + z * z);
        if (strength <= 0.0 || length < 1.0E-7) return;
        hasImpulse = true;
        setDeltaMovement(getDeltaMovement().add(-x / length * strength, 0.0, -z / length * strength));
    }

    public float getSpeed() { return speed; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setXxa(float xxa) { this.xxa = xxa; }

    public void setZza(float zza) { this.zza = zza; }

    /**
     * This is always 1 here, whereas Minecraft reads the scale attribute.
     */
    public float getScale() { return 1.0F; }

    /**
     * This is fixed to false, as is isAutoSpinAttack, where Minecraft reads the entity's state.
     * stopUsingItem below does nothing.
     */
    public boolean isFallFlying() { return false; }

    public boolean isAutoSpinAttack() { return false; }

    public void stopUsingItem() { }
}
