// Stand-in for the host: reads and writes binary (optionally gzipped) NBT.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.close();
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        Tag tag = readUnnamedTag(in, accounter);
        if (tag instanceof CompoundTag compound) return compound;
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        writeUnnamedTag(tag, out);
    }

    public static void writeUnnamedTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() == Tag.TAG_END) return;
        out.writeUTF("");
        tag.write(out);
    }

    public static Tag readUnnamedTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        // An end byte at the root throws here; the game returns an end tag, which read then
        // rejects for not being a compound.
        if (type == Tag.TAG_END) throw new IOException("Unexpected end tag at the root");
        in.readUTF();
        return readPayload(type, in, accounter, 0);
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        // Depth is counted here and failure is an IOException; in the game the accounter tracks
        // depth and throws its own exception.
        if (depth > 512) throw new IOException("NBT tag is nested too deeply");
        return switch (type) {
            // Only payload bytes are charged here; the game also charges a fixed overhead for each
            // tag, so a given quota admits more data in this stub.
            case Tag.TAG_BYTE -> { accounter.accountBytes(1); yield ByteTag.valueOf(in.readByte()); }
            case Tag.TAG_SHORT -> { accounter.accountBytes(2); yield ShortTag.valueOf(in.readShort()); }
            case Tag.TAG_INT -> { accounter.accountBytes(4); yield IntTag.valueOf(in.readInt()); }
            case Tag.TAG_LONG -> { accounter.accountBytes(8); yield LongTag.valueOf(in.readLong()); }
            case Tag.TAG_FLOAT -> { accounter.accountBytes(4); yield FloatTag.valueOf(in.readFloat()); }
            case Tag.TAG_DOUBLE -> { accounter.accountBytes(8); yield DoubleTag.valueOf(in.readDouble()); }
            case Tag.TAG_BYTE_ARRAY -> {
                int n = length(in, accounter, 1);
                byte[] data = new byte[n];
                in.readFully(data);
                yield new ByteArrayTag(data);
            }
            case Tag.TAG_STRING -> {
                String s = in.readUTF();
                accounter.accountBytes(2L + s.length());
                yield StringTag.valueOf(s);
            }
            case Tag.TAG_LIST -> {
                byte elementType = in.readByte();
                int n = length(in, accounter, 4);
                if (elementType == Tag.TAG_END && n > 0) throw new IOException("Missing type on a non-empty list");
                List<Tag> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) list.add(readPayload(elementType, in, accounter, depth + 1));
                yield new ListTag(list, elementType);
            }
            case Tag.TAG_COMPOUND -> {
                Map<String, Tag> map = new LinkedHashMap<>();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    accounter.accountBytes(2L + key.length());
                    map.put(key, readPayload(t, in, accounter, depth + 1));
                }
                yield new CompoundTag(map);
            }
            case Tag.TAG_INT_ARRAY -> {
                int n = length(in, accounter, 4);
                int[] data = new int[n];
                for (int i = 0; i < n; i++) data[i] = in.readInt();
                yield new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY -> {
                int n = length(in, accounter, 8);
                long[] data = new long[n];
                for (int i = 0; i < n; i++) data[i] = in.readLong();
                yield new LongArrayTag(data);
            }
            default -> throw new IOException("Unknown NBT tag type " + type);
        };
    }

    private static int length(DataInput in, NbtAccounter accounter, int unit) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT length " + n);
        accounter.accountBytes((long) n * unit);
        return n;
    }
}
