package ae2.crafting.execution;

/**
 * Where a machine that runs a pattern stands: block position and dimension id.
 */
public record CraftingSupplierLocation(int x, int y, int z, int dimensionId) {
}
