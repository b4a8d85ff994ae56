// Stand-in for the host: Tensura's per-player data.
package io.github.manasmods.tensura.storage.player;

public interface ITensuraPlayer {
    int getAnalysisMode();

    void setAnalysisMode(int mode);

    int getInResetProgress();

    void setInResetProgress(int progress);

    void markDirty();
}
