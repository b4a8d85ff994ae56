// Stand-in for the host: common skill settings with their values.
package io.github.manasmods.tensura.config.ability.skill;

public class CommonSkillConfig {
    public Coercion Coercion = new Coercion();
    public VoiceCannon VoiceCannon = new VoiceCannon();

    public static class Coercion {
        public double roarRange = 10.0D;
    }

    public static class VoiceCannon {
        public double cannonRange = 15.0D;
        public double cannonRangeMastered = 25.0D;
    }
}
