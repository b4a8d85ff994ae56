// Stand-in for the host: stream codecs built from other codecs.
package net.minecraft.network.codec;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    private static final int MAX_JSON_LENGTH = 262144;

    private ByteBufCodecs() {}

    /**
     * Writes JSON text here, while the game's fromCodec writes an NBT tag.
     */
    public static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return StreamCodec.of(
                (buf, value) -> FriendlyByteBuf.writeUtf(buf, codec.encode(value).toString(), MAX_JSON_LENGTH),
                buf -> codec.decode(JsonParser.parseString(FriendlyByteBuf.readUtf(buf, MAX_JSON_LENGTH))));
    }
}
