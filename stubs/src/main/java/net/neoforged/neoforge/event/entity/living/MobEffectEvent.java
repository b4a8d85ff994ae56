// Stand-in for the host: events about mob effects on a living entity.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public abstract class MobEffectEvent extends LivingEvent {
    private final MobEffectInstance effectInstance;

    protected MobEffectEvent(LivingEntity entity, MobEffectInstance effectInstance) {
        super(entity);
        this.effectInstance = effectInstance;
    }

    public MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    /** Asks whether an effect may be applied; a listener's result overrides the default check. */
    public static class Applicable extends MobEffectEvent {
        public enum Result {
            APPLY,
            DO_NOT_APPLY,
            DEFAULT
        }

        private final Entity source;
        private Result result = Result.DEFAULT;

        public Applicable(LivingEntity entity, MobEffectInstance effectInstance, Entity source) {
            super(entity, effectInstance);
            this.source = source;
        }

        public Entity getEffectSource() {
            return source;
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }

        /** Whether the effect applies: forced either way by the result, else the given default check. */
        public boolean getApplicationResult(boolean defaultCheck) {
            return result == Result.DEFAULT ? defaultCheck : result == Result.APPLY;
        }
    }
}
