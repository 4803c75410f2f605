/*
 * Record of a cycle of patterns that yields no net output, used to build chat lines for a player.
 * locate returns a copy with one Location per pattern, found through a supplied machine lookup.
 * describe renders the item chain and then each pattern's machine and coordinates, showing at most
 * MAX_LISTED of each.
 */
package ae2.crafting;

import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.AEKey;
import ae2.core.AELog;
import ae2.core.localization.PlayerMessages;
import ae2.crafting.execution.CraftingSupplierLocation;
import ae2.crafting.execution.CraftingSupplierLocator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextFormatting;

import org.jetbrains.annotations.Nullable;

/**
 * A chain of items and the patterns linking them that yields no net output, optionally with a machine location per
 * pattern.
 */
public record NoNetOutputCycle(List<AEKey> items, List<IPatternDetails> patterns,
        List<Location> locations) {
    /**
     * Limit on the items and patterns that describe shows; longer lists end in an ellipsis.
     */
    private static final int MAX_LISTED = 8;

    public static NoNetOutputCycle of(List<AEKey> items, List<IPatternDetails> patterns) {
        return new NoNetOutputCycle(items, patterns, List.of());
    }

    /**
     * Attaches one IO location per pattern. Patterns without a located machine get an empty location.
     */
    NoNetOutputCycle locate(Function<IPatternDetails, CraftingTreeProcess.MachineInfo> machines) {
        var located = new ArrayList<Location>(patterns.size());
        for (var pattern : patterns) {
            ITextComponent machine = null;
            CraftingSupplierLocation location = null;
            try {
                var machineInfo = machines.apply(pattern);
                // Takes the first group, in the order groups returns them, that has at least one
                // location, and uses that group's first location.
                for (var group : machineInfo.groups()) {
                    var groupLocations = machineInfo.locations().get(group);
                    if (groupLocations != null && !groupLocations.isEmpty()) {
                        machine = group.name();
                        location = groupLocations.getFirst();
                        break;
                    }
                }
            } catch (RuntimeException lookupFailed) {
                AELog.debug("Could not locate the machines of %s: %s", pattern, lookupFailed);
            }
            located.add(new Location(machine, location));
        }
        return new NoNetOutputCycle(items, patterns, located);
    }

    public List<ITextComponent> describe() {
        var lines = new ArrayList<ITextComponent>();

        var chain = new TextComponentString("");
        // The loop runs up to index MAX_LISTED inclusive, so with more items the ninth entry shows
        // an ellipsis in place of the item. Entries are joined by gray arrows.
        for (var index = 0; index < items.size() && index <= MAX_LISTED; index++) {
            if (index > 0) {
                var gray = new TextComponentString(" → ");
                gray.func_150256_b().func_150238_a(TextFormatting.GRAY);
                chain.func_150257_a(gray);
            }
            chain.func_150257_a(index == MAX_LISTED ? new TextComponentString("…") : items.get(index).getDisplayName());
        }
        lines.add(PlayerMessages.CraftingNoNetOutputCycle.text(chain));

        for (var index = 0; index < patterns.size() && index < MAX_LISTED; index++) {
            var produced = patterns.get(index).getPrimaryOutput().what().getDisplayName();
            // A pattern without a located machine or coordinates is reported as unplaced. This
            // includes every pattern when locate was never called and locations is empty.
            var where = index < locations.size() ? locations.get(index) : null;
            var location = where == null ? null : where.location();
            if (where == null || where.machine() == null || location == null) {
                lines.add(PlayerMessages.CraftingNoNetOutputPatternUnplaced.text(produced));
            } else {
                lines.add(PlayerMessages.CraftingNoNetOutputPattern.text(
                        produced,
                        where.machine(),
                        location.x(),
                        location.y(),
                        location.z(),
                        CraftingSupplierLocator.getDimensionName(location.dimensionId())));
            }
        }
        // A trailing ellipsis marks patterns beyond the first MAX_LISTED.
        if (patterns.size() > MAX_LISTED) {
            lines.add(new TextComponentString("  …"));
        }

        return lines;
    }

    /**
     * @param machine the name of the located machine, or {@code null} when no container group could be located
     */
    public record Location(@Nullable ITextComponent machine, @Nullable CraftingSupplierLocation location) {
    }
}
