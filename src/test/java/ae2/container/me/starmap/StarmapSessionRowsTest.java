/*
 * Exercises StarmapSessionRows, a store of pattern rows keyed by integer id. The helper's
 * definitions depend only on the pattern string, so rows with the same pattern have equal
 * definitions. The tests rely on that to check that a vanished definition lingers as an inactive
 * ghost and that a returning one replaces it, then cover reconcile diffs and merging search
 * patches by reference.
 */
package ae2.container.me.starmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

import org.junit.jupiter.api.Test;

class StarmapSessionRowsTest {
    /**
     * The definition holds the pattern text and its hash code as refMost, so equal patterns give
     * equal definitions whatever the row id.
     */
    private static NBTTagCompound row(int id, String pattern) {
        var definition = new NBTTagCompound();
        definition.func_74778_a("id", pattern);
        definition.func_74772_a("refMost", pattern.hashCode());
        var row = new NBTTagCompound();
        row.func_74768_a("id", id);
        row.func_74782_a("definition", definition);
        return row;
    }

    @Test
    void applyReplacesRowsAndLeavesGhostsOfVanishedDefinitions() {
        var rows = new StarmapSessionRows();
        var a = row(1, "a");
        var b = row(2, "b");
        // A true first argument replaces everything, leaving exactly a and b and bumping the
        // revision to 1.
        rows.apply(true, List.of(a, b));
        assertEquals(List.of(a, b), rows.rows());
        assertEquals(1, rows.revision());

        // Row 1 now holds another pattern; the old one stays as an inactive ghost.
        var c = row(1, "c");
        rows.apply(false, List.of(c));
        assertEquals(3, rows.rows().size());
        // The ghost shows up among the added rows of the last change, flagged inactive.
        var ghost = rows.lastChange().added().stream().filter(r -> r.func_74767_n("inactive")).findFirst().orElseThrow();
        assertEquals(a.func_74775_l("definition"), ghost.func_74775_l("definition"));
        assertSame(c, rows.activeRow(1));

        // The same definition coming back takes the ghost's place.
        var back = row(3, "a");
        rows.apply(false, List.of(back));
        assertEquals(List.of(b, c, back), rows.rows());

        // Ghosts are dropped when the session ends; active rows stay.
        rows.apply(false, List.of(row(3, "d")));
        // Row 3 switching to d leaves a ghost of a as the last added row, and removing session
        // rows with false drops only that ghost.
        assertEquals(List.of(rows.lastChange().added().getLast()), rows.removeSessionRows(false).removed());
        assertEquals(3, rows.rows().size());
    }

    @Test
    void reconcileListsOnlyChangesAndRemovalsAndSearchMergesByReference() {
        var rows = new StarmapSessionRows();
        rows.apply(true, List.of(row(1, "a"), row(2, "b"), row(130, "c")));
        // Row 1 is unchanged and omitted, row 2 changed to x, and row 130, absent from the list,
        // comes back as a replaced marker.
        var changes = rows.reconcile(List.of(row(1, "a"), row(2, "x")), true, null);
        assertEquals(2, changes.size());
        assertEquals("x", changes.get(0).func_74775_l("definition").func_74779_i("id"));
        assertTrue(changes.get(1).func_74767_n("replaced"));
        assertEquals(130, changes.get(1).func_74762_e("id"));
        // Block 0 covers ids 0 to 127 only, so row 130 is left alone.
        assertEquals(List.of(2), rows.reconcile(List.of(row(1, "a")), false, new int[] {0})
                .stream().map(r -> r.func_74762_e("id")).toList());
        rows.apply(false, changes);
        assertFalse(rows.contains(130));

        var patch = new NBTTagCompound();
        patch.func_74768_a("id", 1);
        patch.func_74772_a("refMost", "a".hashCode());
        patch.func_74782_a("outputs", new NBTTagList());
        // The copy keeps pattern a's reference but points at row 2, which now holds x, so it must
        // not merge.
        var stale = patch.func_74737_b();
        stale.func_74768_a("id", 2);
        assertEquals(1, rows.mergeSearch(List.of(patch, stale)).size());
        assertTrue(rows.activeRow(1).func_74764_b("outputs"));
        assertFalse(rows.activeRow(2).func_74764_b("outputs"));
    }
}
