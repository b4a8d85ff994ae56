// Stand-in for the host: the running environment (client by default, as single-player is).
package dev.architectury.platform;

import dev.architectury.utils.Env;

public final class Platform {
    private static Env environment = Env.CLIENT;

    private Platform() {}

    public static Env getEnvironment() { return environment; }

    public static void setEnvironment(Env env) { environment = env; }
}
