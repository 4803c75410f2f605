/*
 * Tests the crafting service of the grid that a placed pattern provider joins. Each test puts the
 * shared provider at the same position in a fresh world and then fills its pattern inventory
 * through addPattern, which encodes one-to-one processing patterns. The first test checks three
 * things: a batch of pattern edits moves the craftables version once, after the batch body
 * returns; craftables list only outputs; and removing the provider withdraws its patterns. The
 * second test plans a request against the grid's patterns and stored items and checks the shortage
 * it reports.
 */
package ae2.me.service;

import static ae2.crafting.pattern.PatternsTest.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.config.Actionable;
import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.networking.security.IActionSource;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.tile.crafting.TilePatternProvider;

import examplehost.ExampleHost;

import java.util.List;
import java.util.Set;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.DimensionType;
import net.minecraft.world.World;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The crafting service: batches of provider changes, providers leaving, and planning a request. */
class CraftingServiceTest {
    /**
     * The keys are static and built once in start, so every test in the class compares against the
     * same three item keys.
     */
    private static AEItemKey x;
    private static AEItemKey y;
    private static AEItemKey z;
    private final World world = new World(DimensionType.OVERWORLD, false);
    private final TilePatternProvider provider = new TilePatternProvider();

    @BeforeAll
    static void start() {
        ExampleHost.start();
        // Only the first call builds the keys; any later call keeps the existing ones instead of
        // asking item() again.
        if (x == null) {
            x = AEItemKey.of(item("service_x"));
            y = AEItemKey.of(item("service_y"));
            z = AEItemKey.of(item("service_z"));
        }
    }

    /**
     * Encodes a processing pattern that turns amount of in into exactly one out, with an empty
     * third argument, and inserts it into the given slot of the shared provider's pattern
     * inventory.
     */
    private void addPattern(int slot, AEItemKey in, long amount, AEItemKey out) {
        var encoded = PatternDetailsHelper.encodeProcessingPattern(List.of(new GenericStack(in, amount)),
                List.of(new GenericStack(out, 1)), "");
        this.provider.getTerminalPatternInventory().insertItem(slot, encoded, false);
    }

    private CraftingService service() {
        // The service is always reached through the provider's grid, so the provider must be
        // placed in the world before this is called.
        return (CraftingService) this.provider.getGrid().getCraftingService();
    }

    @Test
    void aBatchReadsItsProvidersOnceAtTheEndAndALeavingProviderTakesItsPatterns() {
        this.world.func_175690_a(new BlockPos(0, 64, 0), this.provider);
        var service = this.service();
        long version = service.getCraftablesVersion();
        // Both inserts run inside the batch, and the version is checked inside the body to show
        // nothing was re-read yet; the body's "done" comes back as the batch result.
        var result = service.batchPatternChanges(() -> {
            this.addPattern(0, x, 2, y);
            this.addPattern(1, y, 1, z);
            // Nothing is read while the batch runs.
            assertEquals(version, service.getCraftablesVersion());
            return "done";
        });
        assertEquals("done", result);
        // Two pattern inserts raise the version by exactly one, so the providers are read once
        // when the batch closes; x is only ever an input, so the craftables are just y and z.
        assertEquals(version + 1, service.getCraftablesVersion());
        assertEquals(1, service.getCraftingFor(z).size());
        assertEquals(Set.of(y, z), service.getCraftables(key -> true));

        // Once the provider's tile is gone, its patterns leave the service and the version moves
        // past the value the batch left.
        this.world.func_175713_t(new BlockPos(0, 64, 0));
        assertTrue(service.getCraftables(key -> true).isEmpty());
        assertNotEquals(version + 1, service.getCraftablesVersion());
    }

    /** A request is planned on the grid's patterns and stock, and a shortage is reported. */
    @Test
    void plansARequestWithTheGridsPatternsAndStock() throws InterruptedException {
        // The provider supplies both the pattern and the grid whose storage receives the four x
        // below.
        this.world.func_175690_a(new BlockPos(0, 64, 0), this.provider);
        this.addPattern(0, x, 2, y);
        var grid = this.provider.getGrid();
        grid.getStorageService().getInventory().insert(x, 4, Actionable.MODULATE, IActionSource.empty());

        // Worked numbers: 3 y need 3 runs of the pattern at 2 x each, which is 6 x; the grid holds
        // 4, so the plan uses 4 and reports 2 missing, and it is flagged as a simulation.
        var plan = this.service().createCalculation(this.world, y, 3).run();
        assertEquals(4, plan.usedItems().get(x));
        assertEquals(2, plan.missingItems().get(x));
        assertTrue(plan.simulation());
        assertFalse(plan.patternTimes().isEmpty());
    }
}
