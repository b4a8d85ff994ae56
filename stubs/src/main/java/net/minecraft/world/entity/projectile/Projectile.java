// Stand-in for the host: a projectile remembering its owner.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Animated by GeckoLib, as the mod's renderers require of every projectile they draw. */
public abstract class Projectile extends Entity implements GeoEntity {
    private Entity owner;
    private AnimatableInstanceCache animatableCache;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) { this.owner = owner; }

    public Entity getOwner() { return owner; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) { }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        if (animatableCache == null) animatableCache = GeckoLibUtil.createInstanceCache(this);
        return animatableCache;
    }
}
