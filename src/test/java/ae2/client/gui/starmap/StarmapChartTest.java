/*
 * Tests StarmapChart against rows built as NBT in the shape the server sends them, with no server
 * involved. The helpers build the data: item() makes distinct item keys from one registered item,
 * definition() makes distinct pattern keys, row() puts one row together, and rows() grows a tree
 * of them. chart() gives the chart a screen and rows. The tests cover time-sliced loading and
 * symbol spacing, restoring a saved view only on the same graph, search over the three fields with
 * a filter, and clipping a link to the viewport.
 */
package ae2.client.gui.starmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

import org.junit.jupiter.api.Test;

/**
 * The chart's own rules on rows made for the run: placement without overlaps, the view kept only
 * for the graph it was saved on, and search matching over inputs, outputs and providers.
 */
class StarmapChartTest {
    /**
     * Both items are registered when the class loads, so they exist before any test builds a stack
     * or a key from them.
     */
    static final Item THING = new Item().setRegistryName("starmaptest", "thing");
    static final Item PATTERN = new Item().setRegistryName("starmaptest", "pattern");

    static {
        ForgeRegistries.ITEMS.register(THING);
        ForgeRegistries.ITEMS.register(PATTERN);
    }

    /**
     * All item keys share the same item and differ only in the display name written into their
     * NBT, so the name alone tells two materials apart.
     */
    static AEItemKey item(String name) {
        var stack = new ItemStack(THING);
        var display = new NBTTagCompound();
        display.func_74778_a("Name", name);
        var tag = new NBTTagCompound();
        tag.func_74782_a("display", display);
        stack.func_77982_d(tag);
        return AEItemKey.of(stack);
    }

    /**
     * Pattern keys differ only by the integer "n" tag; find() later looks nodes up through this
     * same helper, so a row id and its lookup id always match.
     */
    static AEItemKey definition(int id) {
        var stack = new ItemStack(PATTERN);
        var tag = new NBTTagCompound();
        tag.func_74768_a("n", id);
        stack.func_77982_d(tag);
        return AEItemKey.of(stack);
    }

    /** One row as the server sends it: definition, primary output, inputs, providers, id. */
    static NBTTagCompound row(int id, boolean draft, String output, String provider, String... inputs) {
        // The output is one generic stack of amount 1, the inputs are bare generic key tags with
        // no amounts, and each row has exactly one provider name.
        var row = new NBTTagCompound();
        row.func_74782_a("definition", definition(id).toTag());
        row.func_74782_a("output", GenericStack.writeTag(new GenericStack(item(output), 1)));
        var list = new NBTTagList();
        for (var input : inputs) {
            list.func_74742_a(item(input).toTagGeneric());
        }
        row.func_74782_a("inputs", list);
        var providers = new NBTTagList();
        providers.func_74742_a(new NBTTagString(provider));
        row.func_74782_a("providers", providers);
        row.func_74757_a("draft", draft);
        row.func_74768_a("id", id);
        // The layout id is the same as the row id, so each symbol's layout identity follows its
        // pattern number.
        row.func_74768_a("layoutId", id);
        return row;
    }

    /** A tree of count patterns: each item n is made from items n/2 and n/3, plus a raw ore. */
    static List<NBTTagCompound> rows(int count) {
        var rows = new ObjectArrayList<NBTTagCompound>();
        for (var n = 1; n <= count; n++) {
            // For n = 6 this gives a live row: output "Part 6", provider "Assembler Row" (even n),
            // inputs "Part 3", "Part 2" and "Raw Ore". For n = 1 both halves are "Part 0". Every
            // fifth row is a draft.
            rows.add(row(n, n % 5 == 0, "Part " + n, n % 2 == 0 ? "Assembler Row" : "Furnace Wall",
                    "Part " + n / 2, "Part " + n / 3, "Raw Ore"));
        }
        return rows;
    }

    static StarmapChart chart(List<NBTTagCompound> rows) {
        var chart = new StarmapChart();
        // The viewport is set before the rows so the chart has a screen size when it fits the
        // rows.
        chart.setViewport(1536, 864);
        chart.setRows(rows);
        return chart;
    }

    static StarmapChart.Node pattern(StarmapChart chart, int id, boolean draft) {
        // A node is found by definition and draft flag together, so drafts (every n divisible by
        // 5) must be looked up with draft true; a miss fails with the pattern id.
        var node = chart.find(definition(id), draft);
        assertNotNull(node, "pattern " + id);
        return node;
    }

    @Test
    void aLargeSnapshotLoadsInTimeSlicesOnTheWorkerWithSymbolsAtLeastTheSpacingApart() throws InterruptedException {
        // 120 rows are over the worker's threshold: each call gets 1 ms and the layout is built
        // on the worker, so the first calls report the chart as not ready yet.
        var chart = new StarmapChart();
        chart.setViewport(1536, 864);
        var rows = rows(120);
        var calls = 0;
        // loadRows returns true once the chart is ready. The deadline is 1 ms ahead in
        // nanoseconds, and the sleep gives the worker time between calls.
        while (!chart.loadRows(rows, System.nanoTime() + 1_000_000L)) {
            calls++;
            Thread.sleep(1);
        }
        // At least one call returned false, which shows the load did not finish within a single
        // call.
        assertTrue(calls > 0);
        assertEquals(120, chart.count(0));
        var symbols = new ObjectArrayList<StarmapChart.Node>();
        for (var n = 1; n <= 120; n++) {
            // geometry() gives the node whose x and y are compared; every pattern symbol joins the
            // check.
            symbols.add(pattern(chart, n, n % 5 == 0).geometry());
        }
        // "Raw Ore" is an input of every row, so its single material node is checked against all
        // 120 pattern symbols too.
        symbols.add(chart.findMaterial(item("Raw Ore")).geometry());
        // All 121 symbols are compared pairwise, which is 121 × 120 / 2 = 7260 distance checks.
        for (var i = 0; i < symbols.size(); i++) {
            for (var j = i + 1; j < symbols.size(); j++) {
                var a = symbols.get(i);
                var b = symbols.get(j);
                var distance = Math.hypot(a.x - b.x, a.y - b.y);
                // The small tolerance lets a pair placed exactly one spacing apart pass despite
                // floating-point rounding.
                assertTrue(distance >= StarmapLayout.SPACING - 1e-6,
                        a.layoutName + " and " + b.layoutName + " are " + distance + " apart");
            }
        }
    }

    @Test
    void aSavedViewComesBackOnlyForTheSameGraph() {
        var moved = chart(rows(20));
        // Panning gives the view something to save; the same view is then restored on other
        // charts.
        moved.pan(0, 0, 130, -70);
        var view = moved.saveView();

        // Restored before the rows arrive, the view waits for them.
        var same = new StarmapChart();
        same.setViewport(1536, 864);
        same.restoreView(view);
        same.setRows(rows(20));
        // The restored view reappears unchanged once the matching rows are loaded.
        assertEquals(view, same.saveView());

        // One more pattern changes the graph signature, so the fitted view is kept instead.
        var grown = chart(rows(21));
        grown.restoreView(view);
        var fitted = chart(rows(21)).saveView();
        // The saved view holds the graph signature as a long under "graph", and a different graph
        // gives a different value.
        assertNotEquals(view.func_74763_f("graph"), fitted.func_74763_f("graph"));
        // Because the restore is refused, the grown chart saves exactly what a freshly fitted
        // chart on 21 rows saves.
        assertEquals(fitted, grown.saveView());

        // The same count of different patterns is refused as well.
        var swapped = rows(20);
        // Index 3 is row 4. Its replacement keeps the id, output and provider but has the single
        // input "Other Dust", so only the links change while the row count stays at 20.
        swapped.set(3, row(4, false, "Part 4", "Assembler Row", "Other Dust"));
        var other = chart(swapped);
        other.restoreView(view);
        assertEquals(chart(swapped).saveView(), other.saveView());
    }

    @Test
    void searchMatchesEveryTermOnItsOwnSide() {
        var chart = chart(rows(12));
        assertEquals(12, chart.count(0));
        // With 12 rows the drafts are 5 and 10, so filter 1 counts 2 of the 12.
        assertEquals(2, chart.count(1));

        // Inputs: patterns 6..8 take part 2 (n/3 == 2 or n/2 == 2 for 4 and 5).
        chart.setSearch("part 2", "", "");
        var matched = new ObjectArrayList<Integer>();
        for (var i = 0; i < chart.matchCount(); i++) {
            matched.add(chart.matchAt(i).rowId);
        }
        // The ids are sorted so the assertion does not depend on the order in which matches are
        // returned.
        matched.sort(null);
        assertEquals(List.of(4, 5, 6, 7, 8), matched);
        assertEquals(0, chart.currentMatchIndex());
        chart.stepMatch(-1);
        // From index 0, stepping back once wraps to the last of the five matches, index 4.
        assertEquals(4, chart.currentMatchIndex());

        // Output and provider terms narrow together; case and spaces do not count.
        chart.setSearch("part 2", "  PART 6 ", "assembler");
        // Only row 6 has "Part 2" as an input (6 / 3), "Part 6" as output and the even-row
        // provider "Assembler Row".
        assertEquals(1, chart.matchCount());
        assertEquals(6, chart.matchAt(0).rowId);
        chart.setSearch("part 2", "part 5", "assembler");
        // Row 5 outputs "Part 5" but, being odd, has "Furnace Wall" as its provider, so the
        // provider term excludes it.
        assertEquals(0, chart.matchCount());

        // The draft filter hides live patterns from the matches.
        chart.setSearch("part 2", "", "");
        chart.setFilter(1);
        // Of rows 4 to 8, only row 5 is a draft.
        assertEquals(1, chart.matchCount());
        assertTrue(chart.matchAt(0).draft());
    }

    @Test
    void aLinkCrossingTheViewportIsDrawnThoughBothEndsLieOutside() {
        // Ends 500 px left and right of the viewport: the middle runs across it and is kept,
        // clipped to its edges.
        var edge = new StarmapEdge();
        // The horizontal link at y = 400 lies within the 864 px height; true means some part of it
        // is kept to draw.
        assertTrue(edge.clip(-500, 400, 2036, 400, 8, 8, 1536, 864));
        assertEquals(0, edge.x1, 1e-3);
        assertEquals(1536, edge.x2, 1e-3);
    }
}
