// Stand-in for the host: the render camera; follows the camera entity when one is set.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private boolean detached;

    public void setup(Entity entity, boolean detached) {
        this.entity = entity;
        this.detached = detached;
        if (entity != null) {
            // Always the entity's eye position, even when detached; Minecraft moves a detached
            // camera back behind or in front of the entity.
            this.position = entity.getEyePosition();
            this.xRot = entity.getXRot();
            this.yRot = entity.getYRot();
        }
    }

    public Entity getEntity() {
        return entity;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public boolean isDetached() {
        return detached;
    }

    public Quaternionf rotation() {
        return new Quaternionf().rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F),
                -xRot * ((float) Math.PI / 180F), 0.0F);
    }

    public Vector3f getLookVector() {
        return new Vector3f(0.0F, 0.0F, -1.0F).rotate(rotation());
    }
}
