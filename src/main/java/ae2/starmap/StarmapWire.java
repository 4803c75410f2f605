/*
 * Prepares starmap data for network messages and reassembles it on arrival. reference hashes a
 * canonical serialization of a definition with SHA-256, so definitions with equal content get the
 * same UUID whatever their key order; copyReference and sameReference move and compare that UUID
 * as two long fields. writePage shrinks rows by collecting every distinct item compound into one
 * palette and replacing item lists with index arrays. readPage expands those arrays back in place.
 * Batch gathers the pages of one transfer, expecting a begin tag with page and row counts, pages
 * numbered upward from zero, and then an end tag.
 */
package ae2.starmap;

import com.google.common.hash.Hashing;
import com.google.common.hash.HashingOutputStream;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTPrimitive;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraftforge.common.util.Constants;

public final class StarmapWire {
    /**
     * These are the keys readPage expands from index arrays; they must match the list keys that
     * writePage converts.
     */
    private static final String[] LISTS = {"inputs", "searchInputs", "outputs"};

    private StarmapWire() {
    }

    public static UUID reference(NBTTagCompound definition) {
        // The bytes go into a null stream, so only the digest is kept.
        var digest = new HashingOutputStream(Hashing.sha256(), OutputStream.nullOutputStream());
        try {
            writeCanonical(new DataOutputStream(digest), definition);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // The UUID is the first 16 of the 32 hash bytes, read as two big-endian longs; the
        // remaining bytes are dropped.
        var bytes = ByteBuffer.wrap(digest.hash().asBytes());
        return new UUID(bytes.getLong(), bytes.getLong());
    }

    // Writes the tag with sorted compound keys so equal definitions hash the same
    private static void writeCanonical(DataOutputStream out, NBTBase tag) throws IOException {
        // The leading type byte keeps tags apart that share a payload; an int 5 and a long 5 are
        // both written as a long 5 but differ in this byte.
        out.writeByte(tag.func_74732_a());
        switch (tag) {
            case NBTTagCompound compound -> {
                var keys = compound.func_150296_c().toArray(String[]::new);
                Arrays.sort(keys);
                out.writeInt(keys.length);
                for (var key : keys) {
                    out.writeUTF(key);
                    writeCanonical(out, compound.func_74781_a(key));
                }
            }
            case NBTTagList list -> {
                out.writeInt(list.func_74745_c());
                for (int i = 0; i < list.func_74745_c(); i++) {
                    writeCanonical(out, list.func_179238_g(i));
                }
            }
            case NBTPrimitive number -> {
                switch (tag.func_74732_a()) {
                    case Constants.NBT.TAG_FLOAT -> out.writeFloat(number.func_150288_h());
                    case Constants.NBT.TAG_DOUBLE -> out.writeDouble(number.func_150286_g());
                    // Every whole-number primitive is widened to eight bytes, while float and
                    // double keep their own width.
                    default -> out.writeLong(number.func_150291_c());
                }
            }
            case NBTTagString string -> out.writeUTF(string.func_150285_a_());
            // Any other tag type is wrapped in a compound and written with the library serializer.
            default -> {
                var wrapper = new NBTTagCompound();
                wrapper.func_74782_a("", tag);
                CompressedStreamTools.func_74800_a(wrapper, out);
            }
        }
    }

    /**
     * A reference travels as the two halves refMost and refLeast.
     */
    public static void copyReference(NBTTagCompound source, NBTTagCompound target) {
        target.func_74772_a("refMost", source.func_74763_f("refMost"));
        target.func_74772_a("refLeast", source.func_74763_f("refLeast"));
    }

    public static boolean sameReference(NBTTagCompound first, NBTTagCompound second) {
        return first.func_74763_f("refMost") == second.func_74763_f("refMost")
            && first.func_74763_f("refLeast") == second.func_74763_f("refLeast");
    }

    public static void writePage(NBTTagCompound message, NBTTagList rows) {
        writePage(message, rows, true, false);
    }

    /**
     * When search is false, searchInputs, outputs and providers are dropped. When searchOnly is
     * true, only those three keys plus id, refMost and refLeast are kept. Because && binds tighter
     * than ||, the two conditions are checked separately.
     */
    public static void writePage(NBTTagCompound message, NBTTagList rows, boolean search, boolean searchOnly) {
        var palette = new NBTTagList();
        var keys = new Object2IntOpenHashMap<NBTTagCompound>();
        keys.defaultReturnValue(-1);
        var result = new NBTTagList();

        for (int i = 0; i < rows.func_74745_c(); i++) {
            var row = rows.func_150305_b(i);
            var wire = new NBTTagCompound();
            for (var key : row.func_150296_c()) {
                var searchField = key.equals("searchInputs") || key.equals("outputs") || key.equals("providers");
                if (searchField && !search || searchOnly && !searchField
                    && !key.equals("id")
                    && !key.equals("refMost")
                    && !key.equals("refLeast")) {
                    continue;
                }
                switch (key) {
                    // A definition is never sent whole; the wire row holds a compound with just
                    // the row's own reference halves.
                    case "definition" -> {
                        var ref = new NBTTagCompound();
                        copyReference(row, ref);
                        wire.func_74782_a(key, ref);
                    }
                    // Top-level reference halves are copied only in search-only pages; otherwise
                    // they reach the wire only inside a definition entry.
                    case "refMost", "refLeast" -> {
                        if (searchOnly) {
                            wire.func_74782_a(key, row.func_74781_a(key));
                        }
                    }
                    case "inputs", "searchInputs", "outputs" -> {
                        var list = row.func_150295_c(key, Constants.NBT.TAG_COMPOUND);
                        var ids = new int[list.func_74745_c()];
                        for (int j = 0; j < ids.length; j++) {
                            var item = list.func_150305_b(j);
                            // A new compound makes putIfAbsent return -1, the default, and its
                            // index becomes the current palette size. Rows holding items A,B and
                            // A,C therefore give palette [A,B,C] and arrays [0,1] and [0,2].
                            int id = keys.putIfAbsent(item, palette.func_74745_c());
                            if (id < 0) {
                                id = palette.func_74745_c();
                                palette.func_74742_a(item);
                            }
                            ids[j] = id;
                        }
                        wire.func_74783_a(key, ids);
                    }
                    default -> wire.func_74782_a(key, row.func_74781_a(key));
                }
            }
            result.func_74742_a(wire);
        }

        message.func_74782_a("palette", palette);
        message.func_74782_a("rows", result);
    }

    /**
     * The rows inside the message are rewritten in place, and that same list is returned.
     */
    public static NBTTagList readPage(NBTTagCompound message) {
        var rows = message.func_150295_c("rows", Constants.NBT.TAG_COMPOUND);
        var palette = message.func_150295_c("palette", Constants.NBT.TAG_COMPOUND);
        for (int i = 0; i < rows.func_74745_c(); i++) {
            var row = rows.func_150305_b(i);
            for (var key : LISTS) {
                if (row.func_150297_b(key, Constants.NBT.TAG_INT_ARRAY)) {
                    var list = new NBTTagList();
                    for (int id : row.func_74759_k(key)) {
                        // An index outside the palette stops the whole page with an exception
                        // rather than skipping the entry.
                        if (id < 0 || id >= palette.func_74745_c()) {
                            throw new IllegalArgumentException("Invalid starmap item index");
                        }
                        list.func_74742_a(palette.func_150305_b(id));
                    }
                    row.func_74782_a(key, list);
                }
            }
        }
        return rows;
    }

    /**
     * Collects the rows of one batch id, given its begin tag, until an end tag shows whether all
     * pages arrived intact.
     */
    public static final class Batch {
        private final int id;
        private final int pages;
        private final int count;
        private final ObjectArrayList<NBTTagCompound> rows = new ObjectArrayList<>();
        private int nextPage;
        private boolean invalid;

        public Batch(NBTTagCompound begin) {
            this.id = begin.func_74762_e("batch");
            this.pages = begin.func_74762_e("pages");
            this.count = begin.func_74762_e("count");
        }

        public ObjectArrayList<NBTTagCompound> rows() {
            return this.rows;
        }

        public void accept(NBTTagCompound message) {
            // A message for another batch is ignored, but once a batch is invalid it stays so and
            // rejects all later pages.
            if (this.id != message.func_74762_e("batch") || this.invalid) {
                return;
            }
            if (this.nextPage >= this.pages || this.nextPage != message.func_74762_e("page")) {
                this.invalid = true;
                return;
            }

            var page = readPage(message);
            // With count 10 and 7 rows already held, a page of 4 rows would overflow, so the batch
            // is marked invalid.
            if (page.func_74745_c() > this.count - this.rows.size()) {
                this.invalid = true;
                return;
            }

            for (int i = 0; i < page.func_74745_c(); i++) {
                this.rows.add(page.func_150305_b(i));
            }
            this.nextPage++;
        }

        public boolean matches(NBTTagCompound end) {
            // Only the id is checked here, so the caller can tell an end tag meant for this batch
            // that still fails complete.
            return end.func_74762_e("batch") == this.id;
        }

        public boolean complete(NBTTagCompound end) {
            // With 2 pages and count 5, this passes only after pages 0 and 1 have arrived holding
            // 5 rows in total.
            return "end".equals(end.func_74779_i("event"))
                && this.matches(end)
                && !this.invalid
                && this.nextPage == this.pages
                && this.rows.size() == this.count;
        }
    }
}
