/*
 * Keeps one SocialModel per server in the overworld's data storage, so all dimensions share it;
 * the factory starts an empty model for a new world or loads the saved tag.
 */
package com.pribefen.tensuraevolution.core;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class SocialSavedData extends SavedData {
    public final SocialModel model;
    /**
     * A new random id is drawn each time this object is built, whether fresh or loaded.
     */
    public final UUID session = UUID.randomUUID();

    private SocialSavedData() {
        model = new SocialModel();
    }

    private SocialSavedData(CompoundTag tag) {
        model = SocialModel.load(tag);
    }

    private static final Factory<SocialSavedData> FACTORY = new Factory<>(SocialSavedData::new, (tag, provider) -> new SocialSavedData(tag));

    public static SocialSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, "tensuraevolution-social");
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Merging copies the model's keys into the tag the game passed in.
        tag.merge(model.save());
        return tag;
    }
}
