/*
 * Holds the fixed table of skills that mobs may use on their own and the stateless checks that
 * decide whether, when and how urgently one is used. Each Profile pairs a skill id with an
 * expected implementation class, a Kind, a range and radius, and a Portuguese description. profile
 * and audited look entries up by id, while usable, inRange, ready, score, holding and
 * aquaticApproach take plain values, so callers supply the entity state. The table is an immutable
 * List.of.
 */
package com.pribefen.tensuraevolution.core;

import java.util.List;

public final class MobAbilityRules {
    /**
     * Prefix that p joins with paths such as "common.CoercionSkill" to form the fully qualified
     * class names audited compares against.
     */
    private static final String ROOT = "io.github.manasmods.tensura.ability.skill.";

    /**
     * Kind picks the base value in score; PASSIVE never scores.
     */
    public enum Kind {
        ATTACK, CHANNEL, APPROACH, BUFF, BARRIER, HEAL, PASSIVE
    }

    /**
     * A range of 0 makes inRange false for every distance, because it requires a positive range.
     */
    public record Profile(String id, String implementation, Kind kind, double range,
            double radius, boolean crouch, boolean elemental, String description) {
    }

    /**
     * For example, "healer" with "unique.HealerSkill" becomes id "tensura:healer" and
     * implementation ROOT + "unique.HealerSkill".
     */
    private static Profile p(String skill, String impl, Kind kind, double range,
            double radius, boolean crouch, boolean elemental, String text) {
        return new Profile("tensura:" + skill, ROOT + impl, kind, range, radius,
                crouch, elemental, text);
    }

    /**
     * profile returns the first entry with a matching id; every id in this table is distinct, so
     * order does not change lookups.
     */
    private static final List<Profile> PROFILES = List.of(
            p("coercion", "common.CoercionSkill", Kind.ATTACK, 12, 2, false, false,
                    "IA: coerção contra o alvo visível, com proteção de aliados."),
            p("voice_cannon", "common.VoiceCannonSkill", Kind.ATTACK, 24, 2, false,
                    false, "IA: canhão de voz direcionado ao inimigo."),
            p("ranged_barrier", "common.RangedBarrierSkill", Kind.BARRIER, 0, 0,
                    false, false, "IA: barreira pequena ao redor de si em combate, sem duplicar barreiras."),
            p("multilayer_barrier", "extra.MultilayerBarrierSkill", Kind.BARRIER, 0,
                    0, false, false, "IA: cria a defesa pessoal quando não há barreira ativa."),
            p("magic_aura", "extra.MagicAuraSkill", Kind.BUFF, 0, 0, false, false,
                    "IA: aura neutra durante combate; não desliga outro efeito existente."),
            p("ultra_instinct", "extra.UltraInstinctSkill", Kind.PASSIVE, 0, 0,
                    false, false, "IA: habilita a esquiva automática nativa."),
            p("flame_manipulation", "extra.FlameManipulationSkill", Kind.CHANNEL,
                    8, 3, false, true,
                    "IA: sopro curto se houver fonte nativa de fogo/lava/espírito; bônus elemental."),
            p("wind_manipulation", "extra.WindManipulationSkill", Kind.ATTACK, 24,
                    3, true, true, "IA: esfera de vento com mira e bônus elemental nativo."),
            p("water_manipulation", "extra.WaterManipulationSkill", Kind.ATTACK,
                    24, 3, true, true,
                    "IA: esfera de água; exige água acessível ou reserva de Water Points."),
            p("black_lightning", "extra.BlackLightningSkill", Kind.ATTACK, 24, 4,
                    false, false,
                    "IA: raio negro básico no alvo, sem tempestade nem alteração do clima."),
            p("black_flame", "extra.BlackFlameSkill", Kind.ATTACK, 24, 3, false,
                    false, "IA: bola de chama negra; mantém os pré-requisitos próprios do mob."),
            p("heat_wave", "extra.HeatWaveSkill", Kind.ATTACK, 24, 3, false, false,
                    "IA: esfera de calor; não usa a tempestade contínua."),
            p("sticky_steel_thread", "extra.StickySteelThreadSkill", Kind.ATTACK,
                    20, 1, false, false,
                    "IA: fios para prender o alvo; usa fios de aço se ele já estiver imobilizado."),
            p("healer", "unique.HealerSkill", Kind.HEAL, 5, 0, false, false,
                    "IA: cura a si, ao dono e a pets aliados próximos; não usa vírus/praga."),
            p("water_blade", "common.WaterBladeSkill", Kind.ATTACK, 24, 1,
                    false, false,
                    "IA: lâmina de água direcionada; exige água acessível ou Water Points e seus pré-requisitos."),
            p("lightning_manipulation", "extra.LightningManipulationSkill",
                    Kind.ATTACK, 24, 4, false, true,
                    "IA: raio direcionado somente durante tempestade natural; bônus elemental nativo."),
            p("flame_breath", "intrinsic.FlameBreathSkill", Kind.CHANNEL, 8, 3,
                    false, false,
                    "IA: rajada curta de fogo, com gasto nativo de magículas."),
            p("ice_breath", "intrinsic.IceBreathSkill", Kind.CHANNEL, 8, 3, false,
                    false,
                    "IA: rajada curta de gelo para ferir e congelar o inimigo."),
            p("thunder_breath", "intrinsic.ThunderBreathSkill", Kind.CHANNEL, 8, 3,
                    false, false,
                    "IA: rajada curta de eletricidade contra inimigo próximo."),
            p("poisonous_breath", "intrinsic.PoisonousBreathSkill", Kind.CHANNEL,
                    8, 3, false, false,
                    "IA: rajada curta de veneno; não empurra nem envenena aliados."),
            p("paralysing_breath", "intrinsic.ParalysingBreathSkill", Kind.CHANNEL,
                    8, 3, false, false,
                    "IA: rajada curta paralisante; não empurra nem paralisa aliados."),
            p("scale_armor", "intrinsic.ScaleArmorSkill", Kind.PASSIVE, 0, 0,
                    false, false,
                    "IA: armadura de escamas e bônus nativo de natação por toggle."),
            p("water_breathing", "intrinsic.WaterBreathingSkill", Kind.PASSIVE, 0,
                    0, false, false,
                    "IA: mantém a respiração aquática nativa ativada."),
            p("thought_acceleration", "extra.ThoughtAccelerationSkill",
                    Kind.PASSIVE, 0, 0, false, false,
                    "IA: ativa os bônus nativos de movimento, conjuração e esquiva conforme Mastery."),
            p("water_current_control", "common.WaterCurrentControlSkill",
                    Kind.PASSIVE, 0, 0, false, false,
                    "IA: bônus nativo de natação; pré-requisito da propulsão hidráulica."),
            p("fighter", "unique.FighterSkill", Kind.PASSIVE, 0, 0, false, false,
                    "IA: ativa treino de Mastery e bônus de esquiva; não usa ações exclusivas de jogador."),
            p("martial_master", "unique.MartialMasterSkill", Kind.PASSIVE, 0, 0,
                    false, false,
                    "IA: aceleração, conjuração e esquiva nativas; não dispara o golpe em área."),
            p("mathematician", "unique.MathematicianSkill", Kind.PASSIVE, 0, 0,
                    false, false,
                    "IA: aceleração, esquiva e degradação de resistência; sem interface de análise de jogador."),
            p("survivor", "unique.SurvivorSkill", Kind.PASSIVE, 0, 0, false, false,
                    "IA: sobrevivência e regeneração instantânea nativas, com o consumo de magículas da cura."),
            p("anti_skill", "unique.AntiSkill", Kind.PASSIVE, 0, 0, false, false,
                    "IA: defesa e contato antiskill nativos, sem roubar skills."),
            p("berserker", "unique.BerserkerSkill", Kind.PASSIVE, 0, 0, false, false,
                    "IA: ganho nativo de aura/magículas e contato; não usa a fúria contínua por held."),
            p("guardian", "unique.GuardianSkill", Kind.BUFF, 0, 0, false, false,
                    "IA: Iron Wall pessoal durante combate; remove a postura ao sair de combate ou desligar o automático. Não concede escudo a inimigos."),
            p("severer", "unique.SevererSkill", Kind.BUFF, 4, 0, false, false,
                    "IA: aplica Severance Blade ao próprio ataque em combate corpo a corpo. Não cria espadas nem usa tempestade."),
            new Profile("trnightmare:acceleration", "com.github.hvnbael.trnightmare.main.uniques.AccelerationSkill", Kind.PASSIVE, 0, 0, false, false,
                    "IA: apenas Scorching Flames passivo, com o bônus balanceado do addon. Sem Superheat ou explosões contínuas."),
            new Profile("trnightmare:breaker", "com.github.hvnbael.trnightmare.main.uniques.BreakerSkill", Kind.PASSIVE, 0, 0, false, false,
                    "IA: apenas Space Breaker passivo e defesa espacial nativa; sem projétil carregado ou Limitless Space."),
            p("hydraulic_propulsion", "common.HydraulicPropulsionSkill",
                    Kind.APPROACH, 12, 1, false, false,
                    "IA: impulso aquático para se aproximar do inimigo a 4–12 blocos, quando ambos estão na água; sem ataque giratório exclusivo de jogador."));

    private MobAbilityRules() {
    }

    public static List<Profile> profiles() {
        return PROFILES;
    }

    public static Profile profile(String id) {
        // Linear search; returns null for an unknown or null id.
        return PROFILES.stream().filter(profile -> profile.id().equals(id))
                .findFirst().orElse(null);
    }

    public static int mode(Profile profile) {
        // Only three ids get a nonzero mode; every other profile, including both trnightmare ones,
        // gets 0.
        return switch (profile.id()) {
            case "tensura:black_flame", "tensura:guardian" -> 1;
            case "tensura:severer" -> 2;
            default -> 0;
        };
    }

    public static boolean audited(String id, String implementation) {
        Profile profile = profile(id);
        // && binds tighter than ||, so the package rewrite applies only to trnightmare ids. For
        // example, "com.github.hvnbael.trnightmare.main.uniques.BreakerSkill" also accepts
        // "com.github.hvnbael.trnightmare.ability.skill.unique.BreakerSkill". Unknown ids give
        // false.
        return profile != null && (profile.implementation().equals(implementation)
                || profile.id().startsWith("trnightmare:")
                && profile.implementation().replace(".main.uniques.",
                        ".ability.skill.unique.").equals(implementation));
    }

    public static boolean usable(boolean purchased, boolean automatic, boolean alive,
            boolean permanent, boolean noAi, boolean passenger, boolean seated,
            boolean interact, boolean activate, boolean cooldown) {
        // The six positive flags must be true and noAi, passenger, seated and cooldown false; any
        // other mix gives false.
        return purchased && automatic && alive && permanent && !noAi && !passenger
                && !seated && interact && activate && !cooldown;
    }

    public static boolean inRange(double squaredDistance, double range) {
        // Works on squared distance, so no square root is needed: a range of 12 accepts squared
        // distances up to 144. NaN, infinities, negative distances and non-positive ranges are
        // rejected.
        return Double.isFinite(squaredDistance) && Double.isFinite(range)
                && squaredDistance >= 0 && range > 0
                && squaredDistance <= range * range;
    }

    public static boolean ready(long gameTime, long nextAllowedTick) {
        // Inclusive: the tick equal to nextAllowedTick is already allowed.
        return gameTime >= nextAllowedTick;
    }

    public static int score(Kind kind, double healthRatio, double distance,
            boolean combat, long sinceLastUse) {
        // Out-of-range input gives -1, the same value used when a kind does not apply: a health
        // ratio outside 0 to 1, or a negative or non-finite distance.
        if (!Double.isFinite(healthRatio) || healthRatio < 0 || healthRatio > 1
                || !Double.isFinite(distance) || distance < 0) {
            return -1;
        }
        int base = switch (kind) {
            // Example: in combat at distance 6 with sinceLastUse 400, the score is 70 + 10 = 80;
            // at distance 3 with sinceLastUse 1000, it is 50 + 20, since 25 is capped.
            case ATTACK -> !combat ? -1 : distance < 4.0 ? 50 : 70;
            case CHANNEL -> !combat ? -1 : 75;
            // This 4 to 12 window matches the distances aquaticApproach accepts.
            case APPROACH -> combat && distance >= 4.0
                    && distance <= 12.0 ? 60 : -1;
            case BUFF -> combat ? 95 : -1;
            case BARRIER -> combat ? 100 : -1;
            // Healing ignores combat and distance: a ratio of 0.3 gives 200, 0.6 gives 115, and
            // above 0.80 the kind is skipped.
            case HEAL -> healthRatio <= 0.45 ? 200 : healthRatio <= 0.80 ? 115 : -1;
            case PASSIVE -> -1;
        };
        // Idle bonus is one point per 40 of sinceLastUse, truncated, so 79 adds 1; it is capped at
        // 20, and a negative elapsed value counts as 0.
        return base < 0 ? -1 : base + (int) Math.min(20L, Math.max(0L, sinceLastUse) / 40L);
    }

    /** True while every condition holds and the held count is below its maximum. */
    public static boolean holding(boolean sameTarget, boolean available,
            boolean visible, boolean safe,
            boolean affordable, int held, int maximum) {
        // A negative held or a maximum of zero or less also gives false, so a zero maximum never
        // allows holding.
        return sameTarget && available && visible
                && safe && affordable
                && held >= 0 && maximum > 0
                && held < maximum;
    }

    /** Water-only approach check for hydraulic propulsion. */
    public static boolean aquaticApproach(boolean casterInWater,
            boolean targetInWater, boolean spinning,
            double squaredDistance) {
        // Accepts squared distances from 16 to 144, that is distances from 4 to 12; inRange caps
        // only the top, so the lower bound is checked separately.
        return casterInWater && targetInWater && !spinning
                && inRange(squaredDistance, 12.0)
                && squaredDistance >= 16.0;
    }
}
