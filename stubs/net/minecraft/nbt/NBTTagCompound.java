// Stand-in for Minecraft 1.12.2's NBTTagCompound (host stand-in, written from the mod's calls):
// named tags. Keys keep their insertion order so that the text form of equal-built tags is the same;
// equality and hash ignore the order.
package net.minecraft.nbt;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class NBTTagCompound extends NBTBase {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Object2ObjectLinkedOpenHashMap<String, NBTBase> tagMap = new Object2ObjectLinkedOpenHashMap<>();

    @Override
    void func_74734_a(DataOutput output) throws IOException {
        for (Map.Entry<String, NBTBase> entry : this.tagMap.entrySet()) {
            NBTBase tag = entry.getValue();
            output.writeByte(tag.func_74732_a());
            output.writeUTF(entry.getKey());
            tag.func_74734_a(output);
        }
        output.writeByte(0);
    }

    @Override
    void func_152446_a(DataInput input, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(384);
        if (depth > 512) {
            throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        this.tagMap.clear();
        byte type;
        while ((type = input.readByte()) != 0) {
            String key = input.readUTF();
            tracker.func_152450_a(224 + 16L * key.length());
            NBTBase tag = NBTBase.create(type);
            // An IOException from a child tag leaves this method unchanged, whereas the host reads
            // each child through a helper that wraps it in a ReportedException with a crash
            // report.
            tag.func_152446_a(input, depth + 1, tracker);
            if (this.tagMap.put(key, tag) != null) {
                tracker.func_152450_a(288);
            }
        }
    }

    @Override
    public byte func_74732_a() {
        return 10;
    }

    /** getKeySet */
    public Set<String> func_150296_c() {
        return this.tagMap.keySet();
    }

    /** setTag */
    public void func_74782_a(String key, NBTBase value) {
        this.tagMap.put(key, value);
    }

    /** setByte */
    public void func_74774_a(String key, byte value) {
        this.tagMap.put(key, new NBTTagByte(value));
    }

    /** setShort */
    public void func_74777_a(String key, short value) {
        this.tagMap.put(key, new NBTTagShort(value));
    }

    /** setInteger */
    public void func_74768_a(String key, int value) {
        this.tagMap.put(key, new NBTTagInt(value));
    }

    /** setLong */
    public void func_74772_a(String key, long value) {
        this.tagMap.put(key, new NBTTagLong(value));
    }

    /** setUniqueId: two longs under key+"Most" and key+"Least" */
    public void func_186854_a(String key, UUID value) {
        func_74772_a(key + "Most", value.getMostSignificantBits());
        func_74772_a(key + "Least", value.getLeastSignificantBits());
    }

    /** getUniqueId */
    public UUID func_186857_a(String key) {
        return new UUID(func_74763_f(key + "Most"), func_74763_f(key + "Least"));
    }

    /** hasUniqueId */
    public boolean func_186855_b(String key) {
        return func_150297_b(key + "Most", 99) && func_150297_b(key + "Least", 99);
    }

    /** setDouble */
    public void func_74780_a(String key, double value) {
        this.tagMap.put(key, new NBTTagDouble(value));
    }

    /** setString */
    public void func_74778_a(String key, String value) {
        this.tagMap.put(key, new NBTTagString(value));
    }

    /** setIntArray */
    public void func_74783_a(String key, int[] value) {
        this.tagMap.put(key, new NBTTagIntArray(value));
    }

    /** setBoolean: stored as a byte */
    public void func_74757_a(String key, boolean value) {
        func_74774_a(key, (byte) (value ? 1 : 0));
    }

    /** getTag: null when absent */
    public NBTBase func_74781_a(String key) {
        return this.tagMap.get(key);
    }

    /** getTagId: 0 when absent */
    public byte func_150299_b(String key) {
        NBTBase tag = this.tagMap.get(key);
        return tag == null ? 0 : tag.func_74732_a();
    }

    /** hasKey */
    public boolean func_74764_b(String key) {
        return this.tagMap.containsKey(key);
    }

    /** hasKey with a type id; 99 stands for any number type */
    public boolean func_150297_b(String key, int type) {
        int id = func_150299_b(key);
        return id == type || type == 99 && id >= 1 && id <= 6;
    }

    private NBTPrimitive number(String key) {
        return this.tagMap.get(key) instanceof NBTPrimitive p ? p : null;
    }

    /** getByte: 0 when absent or not a number */
    public byte func_74771_c(String key) {
        NBTPrimitive p = number(key);
        return p == null ? 0 : p.func_150290_f();
    }

    /** getShort */
    public short func_74765_d(String key) {
        NBTPrimitive p = number(key);
        return p == null ? 0 : p.func_150289_e();
    }

    /** getInteger */
    public int func_74762_e(String key) {
        NBTPrimitive p = number(key);
        return p == null ? 0 : p.func_150287_d();
    }

    /** getLong */
    public long func_74763_f(String key) {
        NBTPrimitive p = number(key);
        return p == null ? 0L : p.func_150291_c();
    }

    /** getDouble */
    public double func_74769_h(String key) {
        NBTPrimitive p = number(key);
        return p == null ? 0D : p.func_150286_g();
    }

    /** getString: "" when absent or not a string */
    public String func_74779_i(String key) {
        return this.tagMap.get(key) instanceof NBTTagString s ? s.func_150285_a_() : "";
    }

    /** getIntArray */
    public int[] func_74759_k(String key) {
        return this.tagMap.get(key) instanceof NBTTagIntArray a ? a.func_150302_c() : new int[0];
    }

    /** getCompoundTag: a fresh empty compound (not stored) when absent */
    public NBTTagCompound func_74775_l(String key) {
        return this.tagMap.get(key) instanceof NBTTagCompound c ? c : new NBTTagCompound();
    }

    /** getTagList: the stored list if its elements have the type (or it is empty), else a fresh one */
    public NBTTagList func_150295_c(String key, int type) {
        if (this.tagMap.get(key) instanceof NBTTagList list
                && (list.func_82582_d() || list.func_150303_d() == type)) {
            return list;
        }
        return new NBTTagList();
    }

    /** getBoolean */
    public boolean func_74767_n(String key) {
        return func_74771_c(key) != 0;
    }

    /** removeTag */
    public void func_82580_o(String key) {
        this.tagMap.remove(key);
    }

    /** hasNoTags */
    @Override
    public boolean func_82582_d() {
        return this.tagMap.isEmpty();
    }

    @Override
    public NBTTagCompound func_74737_b() {
        var copy = new NBTTagCompound();
        for (Map.Entry<String, NBTBase> entry : this.tagMap.entrySet()) {
            copy.tagMap.put(entry.getKey(), entry.getValue().func_74737_b());
        }
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NBTTagCompound t && t.tagMap.equals(this.tagMap);
    }

    @Override
    public int hashCode() {
        // The host XORs this hash with the type id 10 (its NBTBase hashes to the id), so hash
        // values here differ from the host's, though equal tags still hash alike.
        return this.tagMap.hashCode();
    }

    @Override
    public String toString() {
        var sb = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, NBTBase> entry : this.tagMap.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            String key = entry.getKey();
            sb.append(SIMPLE_KEY.matcher(key).matches() ? key : quote(key)).append(':').append(entry.getValue());
        }
        return sb.append('}').toString();
    }
}
