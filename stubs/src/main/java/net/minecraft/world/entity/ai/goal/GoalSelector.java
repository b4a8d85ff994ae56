// Stand-in for the host: the goals a mob holds, by priority.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) { goals.add(new WrappedGoal(priority, goal)); }

    private record WrappedGoal(int priority, Goal goal) {
    }
}
