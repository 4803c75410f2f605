/*
 * Holds the machine information the planner keeps for a pattern step. MachineInfo pairs an ordered
 * list of named Groups with a map from each group to its CraftingSupplierLocation entries. NONE is
 * one shared, immutable empty value for steps with no known machines.
 */
package ae2.crafting;

import ae2.crafting.execution.CraftingSupplierLocation;

import java.util.List;
import java.util.Map;

import net.minecraft.util.text.ITextComponent;

/**
 * A pattern step of the planner's request tree. What the planner needs of the world about it is
 * the machines that run the pattern, named to the player when a plan fails on it.
 */
public final class CraftingTreeProcess {
    private CraftingTreeProcess() {
    }

    /**
     * A named group of machines (pattern providers sharing a terminal name).
     */
    public record Group(ITextComponent name) {
    }

    /**
     * The groups of machines that hold a pattern, in the order they should be named, and where
     * each group's machines stand.
     */
    public record MachineInfo(List<Group> groups, Map<Group, List<CraftingSupplierLocation>> locations) {
        public static final MachineInfo NONE = new MachineInfo(List.of(), Map.of());
    }
}
