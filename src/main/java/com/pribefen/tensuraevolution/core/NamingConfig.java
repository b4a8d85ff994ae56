/*
 * Declares the mod's naming configuration: a static initializer defines two ranged double options
 * on one builder, then builds the spec that holds them.
 */
package com.pribefen.tensuraevolution.core;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class NamingConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.DoubleValue EP_RATIO;
    public static final ModConfigSpec.DoubleValue MIN_COST;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        EP_RATIO = b.comment("Player base EP / target maximum EP. Targets below 1000 EP count as 1000.")
                .translation("tensuraevolution.config.option.required_ep_ratio")
                .defineInRange("required_ep_ratio", 5.0, 1.0, 100.0);
        MIN_COST = b.comment("Minimum native mob naming cost. Naming modes and possible permanent losses follow Tensura rules.")
                .translation("tensuraevolution.config.option.minimum_naming_energy_cost")
                .defineInRange("minimum_naming_energy_cost", 1000.0, 1.0, 1.0e9);
        // Build runs last so the spec includes both options defined above; an option defined after
        // this call would be left out.
        SPEC = b.build();
    }

    private NamingConfig() {}
}
