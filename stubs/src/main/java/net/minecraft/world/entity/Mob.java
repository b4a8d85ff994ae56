// Stand-in for the host: a mob with a target, goal selectors and controllers; no AI runs.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;

public class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl = new LookControl(this);
    protected PathNavigation navigation = new PathNavigation(this);
    private final Sensing sensing = new Sensing(this);
    private final Brain<?> brain = new Brain<>();
    private LivingEntity target;
    private boolean persistenceRequired;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() { return target; }

    public void setTarget(LivingEntity target) { this.target = target; }

    public Brain<?> getBrain() { return brain; }

    public LookControl getLookControl() { return lookControl; }

    public PathNavigation getNavigation() { return navigation; }

    public Sensing getSensing() { return sensing; }

    /**
     * This is always false in this stub, while Minecraft reads the mob's NoAI flag.
     * isWithinRestriction also accepts every position.
     */
    public boolean isNoAi() { return false; }

    public void setPersistenceRequired() { this.persistenceRequired = true; }

    public boolean isWithinRestriction(BlockPos pos) { return true; }
}
