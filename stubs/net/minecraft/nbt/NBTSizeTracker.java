// Stand-in for Minecraft 1.12.2's NBTSizeTracker (host stand-in, written from the mod's calls): caps
// how much a read may take, so a hostile stream cannot make the reader allocate without bound.
package net.minecraft.nbt;

public class NBTSizeTracker {
    private final long max;
    private long read;

    /** The cap is in bytes; the reads report their cost in bits. */
    public NBTSizeTracker(long max) {
        this.max = max;
    }

    /** read: counts bits and refuses the read once they pass the cap */
    public void func_152450_a(long bits) {
        this.read += bits / 8L;
        if (this.read > this.max) {
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + this.read
                    + "bytes where max allowed: " + this.max);
        }
    }
}
