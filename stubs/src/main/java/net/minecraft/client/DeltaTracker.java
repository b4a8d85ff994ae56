// Stand-in for the host: frame timing; the partial tick is fixed.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
        @Override
        public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) {
            return 1.0F;
        }
    };

    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);

    default float getGameTimeDeltaTicks() {
        return 1.0F;
    }
}
