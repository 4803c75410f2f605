/*
 * Tests StarmapWire: reference must give equal results for compounds with the same content
 * whatever order the keys were put in, while telling tag types apart. writePage and readPage carry
 * a list of rows as one page in which repeated compounds are shared through a palette, and
 * readPage puts them back in their original places. Batch gathers the pages announced by a begin
 * message and reports completion when the end message arrives.
 */
package ae2.starmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.Constants;

import org.junit.jupiter.api.Test;

class StarmapWireTest {
    /**
     * A compound holding only a string id, used as a minimal item or definition.
     */
    private static NBTTagCompound item(String id) {
        var tag = new NBTTagCompound();
        tag.func_74778_a("id", id);
        return tag;
    }

    @Test
    void equalDefinitionsGetTheSameReferenceWhateverTheirKeyOrder() {
        var first = new NBTTagCompound();
        first.func_74778_a("id", "ae2:pattern");
        first.func_74768_a("n", 1);
        var second = new NBTTagCompound();
        second.func_74768_a("n", 1);
        second.func_74778_a("id", "ae2:pattern");
        // The same two entries put in opposite orders must give one reference.
        assertEquals(StarmapWire.reference(first), StarmapWire.reference(second));

        // A byte 1 is not an int 1.
        var other = new NBTTagCompound();
        // Only the tag type of n differs from first here, and that alone changes the reference.
        other.func_74778_a("id", "ae2:pattern");
        other.func_74774_a("n", (byte) 1);
        assertNotEquals(StarmapWire.reference(first), StarmapWire.reference(other));
    }

    @Test
    void pagesShareAPaletteAndReadBackInPlace() {
        var row = new NBTTagCompound();
        row.func_74768_a("id", 7);
        row.func_74772_a("refMost", 11);
        row.func_74772_a("refLeast", 12);
        row.func_74782_a("definition", item("ae2:pattern"));
        var inputs = new NBTTagList();
        // Three inputs a, b and a, so one compound repeats.
        inputs.func_74742_a(item("a"));
        inputs.func_74742_a(item("b"));
        inputs.func_74742_a(item("a"));
        row.func_74782_a("inputs", inputs);
        var rows = new NBTTagList();
        rows.func_74742_a(row);

        var message = new NBTTagCompound();
        message.func_74768_a("batch", 3);
        message.func_74768_a("page", 0);
        StarmapWire.writePage(message, rows);
        // The three inputs leave two palette entries, so the repeated a is stored only once.
        assertEquals(2, message.func_150295_c("palette", Constants.NBT.TAG_COMPOUND).func_74745_c());
        var read = StarmapWire.readPage(message).func_150305_b(0);
        // After reading, the inputs list equals the original, order and repeat included.
        assertEquals(inputs, read.func_150295_c("inputs", Constants.NBT.TAG_COMPOUND));
        assertTrue(StarmapWire.sameReference(row, read.func_74775_l("definition")));

        var begin = new NBTTagCompound();
        begin.func_74768_a("batch", 3);
        begin.func_74768_a("pages", 1);
        begin.func_74768_a("count", 1);
        // The begin message announces batch 3 with one page holding one row, and the end message
        // is a copy of it with event "end".
        var batch = new StarmapWire.Batch(begin);
        batch.accept(message);
        var end = begin.func_74737_b();
        end.func_74778_a("event", "end");
        assertTrue(batch.complete(end));
        // A repeated page breaks the batch for good.
        batch.accept(message);
        // Sending page 0 a second time leaves the batch incomplete even with the same end message.
        assertFalse(batch.complete(end));

        var bad = new NBTTagCompound();
        var badRow = new NBTTagCompound();
        // An int array where readPage expects inputs, in a message with no palette, makes readPage
        // throw IllegalArgumentException.
        badRow.func_74783_a("inputs", new int[] {0});
        var badRows = new NBTTagList();
        badRows.func_74742_a(badRow);
        bad.func_74782_a("rows", badRows);
        assertThrows(IllegalArgumentException.class, () -> StarmapWire.readPage(bad));
    }
}
