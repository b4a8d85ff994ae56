// Stand-in for the host: the codec of components (their JSON form).
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;

public final class ComponentSerialization {
    /**
     * Works on JSON only here, while the game's codec accepts any DynamicOps.
     */
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public JsonElement encode(Component value) {
            return Component.Serializer.toJsonTree(value);
        }

        @Override
        public Component decode(JsonElement json) {
            return Component.Serializer.fromJsonTree(json);
        }
    };

    private ComponentSerialization() {}
}
