// Stand-in for the host: makes a damage type entry from its key and data/<ns>/damage_type/<path>.json.
package net.minecraft.core;

import com.google.gson.JsonObject;
import java.util.Locale;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageEffects;
import net.minecraft.world.damagesource.DamageType;

final class DamageTypeData {
    private DamageTypeData() {
    }

    /** Fields "message_id", "exhaustion" and "effects" from the file; without a file, the path and defaults. */
    static DamageType load(ResourceKey<DamageType> key) {
        JsonObject json = Registry.readJson(key.location().withPrefix("damage_type/"));
        if (json == null) return new DamageType(key.location().getPath(), 0.1F);
        String msgId = json.has("message_id") ? json.get("message_id").getAsString() : key.location().getPath();
        float exhaustion = json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.1F;
        DamageEffects effects = json.has("effects") ? DamageEffects.valueOf(json.get("effects").getAsString().toUpperCase(Locale.ROOT)) : DamageEffects.HURT;
        return new DamageType(msgId, exhaustion, effects);
    }
}
