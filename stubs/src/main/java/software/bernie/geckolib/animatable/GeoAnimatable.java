// Stand-in for the host: something animated by GeckoLib.
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;

/**
 * Here getTick is fixed at 0 and every cache call builds a new cache; in GeckoLib both methods are
 * abstract.
 */
public interface GeoAnimatable {
    default void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    default AnimatableInstanceCache getAnimatableInstanceCache() {
        return new AnimatableInstanceCache(this);
    }

    default double getTick(Object object) {
        return 0.0;
    }
}
