package ae2.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ae2.api.cellterminal.CellTerminalUpgradeSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.DimensionType;
import net.minecraft.world.World;

import org.junit.jupiter.api.Test;

class DimensionalBlockPosTest {

    @Test
    void positionsCompareByWorldAndPlaceAndPrintTheirDimension() {
        var world = new World(DimensionType.OVERWORLD, false);
        var pos = new DimensionalBlockPos(world, 1, 2, 3);
        assertEquals(pos, new DimensionalBlockPos(pos));
        assertEquals(pos.hashCode(), new DimensionalBlockPos(world, new BlockPos(1, 2, 3)).hashCode());
        assertNotEquals(pos, new DimensionalBlockPos(new World(DimensionType.NETHER, false), 1, 2, 3));
        assertNotEquals(pos, new DimensionalBlockPos(world, 1, 2, 4));
        assertTrue(pos.isInWorld(world));
        assertFalse(pos.isInWorld(new World(DimensionType.OVERWORLD, false)));
        assertEquals("1,2,3 in OVERWORLD", pos.toString());
        assertThrows(NullPointerException.class, () -> new DimensionalBlockPos(null, 0, 0, 0));
    }

    @Test
    void upgradeSnapshotCopiesItsStacksAndRefusesNulls() {
        var stack = new ItemStack(new Item(), 2);
        var source = new ArrayList<>(List.of(stack));
        var snapshot = new CellTerminalUpgradeSnapshot(source);
        source.clear();
        assertEquals(1, snapshot.slots().size());
        assertNotEquals(stack, snapshot.slots().getFirst());
        assertEquals(2, snapshot.slots().getFirst().func_190916_E());
        assertThrows(UnsupportedOperationException.class, () -> snapshot.slots().add(stack));
        assertThrows(NullPointerException.class, () -> new CellTerminalUpgradeSnapshot(Arrays.asList(stack, null)));
    }
}
