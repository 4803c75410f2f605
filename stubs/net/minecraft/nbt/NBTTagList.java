// Stand-in for Minecraft 1.12.2's NBTTagList (host stand-in, written from the mod's calls): an
// ordered list of tags that all have one type.
package net.minecraft.nbt;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

public class NBTTagList extends NBTBase implements Iterable<NBTBase> {
    private ObjectArrayList<NBTBase> tagList = new ObjectArrayList<>();
    /** The element type; 0 while the list is empty. */
    private byte tagType = 0;

    @Override
    void func_74734_a(DataOutput output) throws IOException {
        this.tagType = this.tagList.isEmpty() ? 0 : this.tagList.getFirst().func_74732_a();
        output.writeByte(this.tagType);
        output.writeInt(this.tagList.size());
        for (NBTBase tag : this.tagList) {
            tag.func_74734_a(output);
        }
    }

    @Override
    void func_152446_a(DataInput input, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(296);
        if (depth > 512) {
            throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        this.tagType = input.readByte();
        int count = input.readInt();
        if (this.tagType == 0 && count > 0) {
            throw new RuntimeException("Missing type on ListTag");
        }
        if (count < 0) {
            // The host has no such check, and a negative count fails there in Guava's list
            // allocation with an IllegalArgumentException.
            throw new IOException("Negative list length " + count);
        }
        tracker.func_152450_a(32L * count);
        this.tagList = new ObjectArrayList<>(Math.min(count, 1024));
        for (int i = 0; i < count; i++) {
            NBTBase tag = NBTBase.create(this.tagType);
            tag.func_152446_a(input, depth + 1, tracker);
            this.tagList.add(tag);
        }
    }

    @Override
    public byte func_74732_a() {
        return 9;
    }

    /** appendTag: a tag of another type than the list's is refused, as the host does */
    public void func_74742_a(NBTBase tag) {
        // A refused tag is dropped without a word in this stub, while the host also logs a warning
        // for it.
        if (tag.func_74732_a() == 0) {
            return;
        }
        if (this.tagType == 0) {
            this.tagType = tag.func_74732_a();
        } else if (this.tagType != tag.func_74732_a()) {
            return;
        }
        this.tagList.add(tag);
    }

    /** tagCount */
    public int func_74745_c() {
        return this.tagList.size();
    }

    /** getTagType */
    public int func_150303_d() {
        return this.tagType;
    }

    /** get: an end tag when out of range */
    public NBTBase func_179238_g(int index) {
        return index >= 0 && index < this.tagList.size() ? this.tagList.get(index) : new NBTTagEnd();
    }

    /** getCompoundTagAt: a fresh empty compound when the element is missing or not a compound */
    public NBTTagCompound func_150305_b(int index) {
        return func_179238_g(index) instanceof NBTTagCompound compound ? compound : new NBTTagCompound();
    }

    /** getStringTagAt */
    public String func_150307_f(int index) {
        // A non-string element gives "" in this stub, while the host returns that element's
        // toString().
        return func_179238_g(index) instanceof NBTTagString string ? string.func_150285_a_() : "";
    }

    @Override
    public boolean func_82582_d() {
        return this.tagList.isEmpty();
    }

    @Override
    public NBTTagList func_74737_b() {
        var copy = new NBTTagList();
        copy.tagType = this.tagType;
        for (NBTBase tag : this.tagList) {
            copy.tagList.add(tag.func_74737_b());
        }
        return copy;
    }

    @Override
    public Iterator<NBTBase> iterator() {
        return this.tagList.iterator();
    }

    @Override
    public boolean equals(Object o) {
        // The host also requires the recorded element types to match, so two empty lists with
        // different types are equal only here.
        return o instanceof NBTTagList t && t.tagList.equals(this.tagList);
    }

    @Override
    public int hashCode() {
        return this.tagList.hashCode();
    }

    @Override
    public String toString() {
        var sb = new StringBuilder("[");
        for (int i = 0; i < this.tagList.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(this.tagList.get(i));
        }
        return sb.append(']').toString();
    }
}
