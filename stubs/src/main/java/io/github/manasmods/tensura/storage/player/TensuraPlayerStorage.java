// Stand-in for the host: the Tensura data kept for one player.
package io.github.manasmods.tensura.storage.player;

public class TensuraPlayerStorage implements ITensuraPlayer {
    private int analysisMode;
    private int inResetProgress;
    private boolean dirty;

    @Override
    public int getAnalysisMode() {
        return analysisMode;
    }

    @Override
    public void setAnalysisMode(int mode) {
        this.analysisMode = mode;
    }

    @Override
    public int getInResetProgress() {
        return inResetProgress;
    }

    @Override
    public void setInResetProgress(int progress) {
        this.inResetProgress = progress;
    }

    @Override
    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }
}
