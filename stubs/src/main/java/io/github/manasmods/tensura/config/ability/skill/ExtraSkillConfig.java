// Stand-in for the host: extra skill settings with their values.
package io.github.manasmods.tensura.config.ability.skill;

public class ExtraSkillConfig {
    public UltraspeedRegeneration UltraspeedRegeneration = new UltraspeedRegeneration();

    public static class UltraspeedRegeneration {
        public double epAcquirement = 0.5D;
    }
}
