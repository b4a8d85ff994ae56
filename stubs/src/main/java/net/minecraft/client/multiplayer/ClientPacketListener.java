// Stand-in for the host: the client's side of the connection; payloads are delivered in process.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public class ClientPacketListener {
    private final GameProfile localGameProfile;
    private final Object enabledFeatures = new Object();

    public ClientPacketListener(GameProfile localGameProfile) {
        this.localGameProfile = localGameProfile;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    public Object enabledFeatures() {
        return enabledFeatures;
    }
}
