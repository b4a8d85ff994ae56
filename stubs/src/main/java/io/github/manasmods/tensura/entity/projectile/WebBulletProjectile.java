// Stand-in for the host: a web bullet that webs what it hits.
package io.github.manasmods.tensura.entity.projectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class WebBulletProjectile extends Projectile {
    public WebBulletProjectile(EntityType<? extends WebBulletProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    protected boolean shouldGrief() {
        return false;
    }
}
