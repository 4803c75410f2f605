/*
 * Describes a grid member that shows a pattern inventory in terminals. Terminals read the grid,
 * slots, group and sort order through the abstract methods. The defaults make a container visible,
 * editable and not an assembler container unless an implementation overrides them.
 */
package ae2.helpers.patternprovider;

import ae2.api.inventories.InternalInventory;
import ae2.api.networking.IGrid;
import ae2.api.stacks.AEItemKey;

import org.jetbrains.annotations.Nullable;

/**
 * Something on a grid that holds pattern items in an inventory terminals can show and edit, such
 * as a pattern provider.
 */
public interface PatternContainer {
    /** The grid the container is on, or null while it is offline. */
    @Nullable
    IGrid getGrid();

    /** The slots holding the encoded patterns. */
    InternalInventory getTerminalPatternInventory();

    /** How the container is named and grouped in terminals. */
    PatternContainerGroup getTerminalGroup();

    /** Where the container sorts among the others of its group. */
    long getTerminalSortOrder();

    /**
     * Visible by default; an implementation overrides this to keep itself out of terminals.
     */
    default boolean isVisibleInTerminal() {
        return true;
    }

    /** A read-only container shows its patterns but may not be edited from a terminal. */
    default boolean isReadOnly() {
        return false;
    }

    /** Whether the container runs crafting patterns in molecular assemblers. */
    default boolean isAssemblerPatternContainer() {
        return false;
    }

    /** Whether a slot holds the pattern with this definition. */
    default boolean containsPattern(AEItemKey definition) {
        // Scans the slots of the terminal inventory in order and stops at the first match; an
        // empty inventory gives false.
        for (var stack : this.getTerminalPatternInventory()) {
            if (definition.matches(stack)) {
                return true;
            }
        }
        return false;
    }
}
