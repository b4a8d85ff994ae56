// Stand-in for the host: the animation controllers registered by an animatable.
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib.animatable.GeoAnimatable;

/**
 * Controllers are kept as a plain list of objects, while GeckoLib keeps its AnimationController
 * instances in a map keyed by name.
 */
public class AnimatableManager<T extends GeoAnimatable> {
    private final List<Object> controllers = new ArrayList<>();

    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(controllers));
    }

    public List<Object> getAnimationControllers() {
        return controllers;
    }

    public static final class ControllerRegistrar {
        private final List<Object> controllers;

        public ControllerRegistrar(List<Object> controllers) {
            this.controllers = controllers;
        }

        public ControllerRegistrar add(Object... controllers) {
            this.controllers.addAll(List.of(controllers));
            return this;
        }
    }
}
