// Stand-in for the host: a byte quota for NBT reading.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) { this.quota = quota; }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new IllegalStateException("NBT tag is too big: " + usage + " bytes, limit " + quota);
    }

    public long getUsage() { return usage; }
}
