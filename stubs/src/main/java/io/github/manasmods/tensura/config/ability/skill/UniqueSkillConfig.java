// Stand-in for the host: unique skill settings with their values.
package io.github.manasmods.tensura.config.ability.skill;

public class UniqueSkillConfig {
    public Traveler Traveler = new Traveler();

    public static class Traveler {
        public double motionRange = 30.0D;
        public double magiculeCostMotion = 10.0D;
        public int motionCooldown = 10;
        public int motionCooldownMastered = 5;
    }
}
