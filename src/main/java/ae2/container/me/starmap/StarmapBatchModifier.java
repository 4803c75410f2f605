/*
 * Applies one batch operation, named by the "operation" argument, to the selected starmap rows:
 * clear, clone, or a pattern edit built by transformation. The rows are first reduced to distinct
 * targets, each checked against the dispatcher's drafts or the pattern index. Drafts are then
 * edited through replaceDrafts, while stored patterns go through StarmapTransfers. Stored
 * replacements are gathered first and applied in chains, so that a pattern another change produces
 * is replaced before it is produced. The result sums changed and skipped copies over all targets.
 */
package ae2.container.me.starmap;

import ae2.api.crafting.IPatternDetails;
import ae2.api.crafting.PatternDetailsHelper;
import ae2.api.inventories.InternalInventory;
import ae2.api.networking.IGrid;
import ae2.api.stacks.AEItemKey;
import ae2.helpers.patternmodifier.PatternModifierLogic;
import ae2.starmap.StarmapGrid;
import ae2.tile.crafting.TilePatternStarmapDispatcher;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMaps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

final class StarmapBatchModifier {
    private StarmapBatchModifier() {
    }

    static StarmapTransfers.Result apply(NBTTagCompound arguments, StarmapSessionRows rows, TilePatternStarmapDispatcher dispatcher,
                        IGrid grid, StarmapGrid patternIndex, StarmapTransfers transfers, World world,
                        InternalInventory marks) {
        String operation = arguments.func_74779_i("operation");
        boolean clear = operation.equals("clear");
        boolean clone = operation.equals("clone");
        UnaryOperator<ItemStack> modification = transformation(operation, arguments, world, marks);
        // Unknown operations, a non-positive factor and an empty first mark all yield a null edit,
        // which ends the call with an "invalid" failure before anything is touched.
        if (!clear && !clone && modification == null) {
            return StarmapTransfers.Result.failed("invalid");
        }
        Object2ObjectLinkedOpenHashMap<Target, List<StarmapGrid.Source>> targets = new Object2ObjectLinkedOpenHashMap<>();
        int skipped = 0;
        // A row id sent twice is handled once. A row that is no longer active counts as one
        // skipped copy, while a row whose definition does not decode is dropped without being
        // counted.
        IntOpenHashSet seen = new IntOpenHashSet();
        for (int id : arguments.func_74759_k("rows")) {
            if (seen.add(id)) {
                NBTTagCompound row = rows.activeRow(id);
                if (row == null) {
                    skipped++;
                    continue;
                }
                AEItemKey definition = AEItemKey.fromTag(row.func_74775_l("definition"));
                if (definition == null) {
                    continue;
                }
                boolean draft = row.func_74767_n("draft");
                // A draft must still be among the dispatcher's drafts, and any other row must
                // still be found in the pattern index.
                if (draft ? !dispatcher.drafts().contains(definition) : patternIndex.find(definition) == null) {
                    skipped++;
                    continue;
                }
                // Rows with the same definition and draft flag collapse into one target. Drafts
                // and clones need no sources, so only stored patterns that are being cleared or
                // edited look up where their copies live.
                targets.computeIfAbsent(new Target(definition, draft),
                        ignored -> draft || clone ? ObjectLists.emptyList() : patternIndex.sources(definition));
            }
        }
        ObjectLinkedOpenHashSet<AEItemKey> oldDrafts = new ObjectLinkedOpenHashSet<>();
        ObjectLinkedOpenHashSet<AEItemKey> newDrafts = new ObjectLinkedOpenHashSet<>();
        Object2ObjectLinkedOpenHashMap<AEItemKey, Change> changes = new Object2ObjectLinkedOpenHashMap<>();
        int modified = 0;
        for (ObjectIterator<Object2ObjectMap.Entry<Target, List<StarmapGrid.Source>>> iterator = Object2ObjectMaps.fastIterator(targets);
             iterator.hasNext(); ) {
            Object2ObjectMap.Entry<Target, List<StarmapGrid.Source>> candidate = iterator.next();
            Target target = candidate.getKey();
            AEItemKey definition = target.definition;
            List<StarmapGrid.Source> sources = candidate.getValue();
            StarmapTransfers.Result result;
            if (clone) {
                IPatternDetails details = PatternDetailsHelper.decodePattern(definition, world);
                if (details == null) {
                    skipped++;
                    continue;
                }
                result = transfers.cloneToBackpack(grid, details);
            } else if (clear) {
                // Clearing accepts only definitions that are encoded patterns. A cleared draft is
                // just queued in oldDrafts and counted as one change.
                if (!PatternDetailsHelper.isEncodedPattern(definition.toStack(1))) {
                    skipped++;
                    continue;
                }
                if (target.draft) {
                    oldDrafts.add(definition);
                    modified++;
                    continue;
                }
                result = transfers.extract(grid, definition, sources, true);
            } else {
                ItemStack replacement = modification.apply(definition.toStack(1));
                AEItemKey replacementDefinition = AEItemKey.of(replacement);
                // An edit that yields no key or leaves the pattern unchanged counts every stored
                // copy as skipped, and always at least one.
                if (replacementDefinition == null || definition.equals(replacementDefinition)) {
                    skipped += copies(sources);
                    continue;
                }
                // A draft's old key is queued to leave and its new key to join the dispatcher's
                // drafts at the end of the call, and the index is told of the edit with the
                // dispatcher passed.
                if (target.draft) {
                    oldDrafts.add(definition);
                    newDrafts.add(replacementDefinition);
                    patternIndex.patternEdited(dispatcher, definition, replacementDefinition);
                    modified++;
                    continue;
                }
                IPatternDetails details = PatternDetailsHelper.decodePattern(replacement, world);
                if (details == null) {
                    skipped += copies(sources);
                    continue;
                }
                // Stored replacements are deferred so that they can be ordered into chains below;
                // the map is keyed by the original definition.
                changes.put(definition, new Change(definition, replacement, details, sources));
                continue;
            }
            modified += result.changed();
            // When a transfer reports neither changed nor skipped copies, the target's known
            // copies are counted as skipped, so no selected pattern drops out of the totals.
            skipped += result.changed() == 0 && result.skipped() == 0 ? copies(sources) : result.skipped();
        }
        ObjectArrayList<Change> chain = new ObjectArrayList<>();
        while (!changes.isEmpty()) {
            Change current = changes.removeFirst();
            // Follows each change to the one whose original is its replacement. With A to B and B
            // to C, the chain holds A to B, then B to C. Each followed change leaves the map, so a
            // cycle such as A to B and B to A also ends.
            do {
                chain.add(current);
                current = changes.remove(current.details.getDefinition());
            } while (current != null);
            // The chain runs from its end, so B to C is applied before A to B creates new copies
            // of B.
            for (int index = chain.size() - 1; index >= 0; index--) {
                Change change = chain.get(index);
                StarmapTransfers.Result result = transfers.replace(grid, change.original, change.replacement, change.details, change.sources);
                // The index records the edit only when every copy was replaced and none was
                // skipped.
                if (result.changed() > 0 && result.skipped() == 0) {
                    patternIndex.patternEdited(null, change.original, change.details.getDefinition());
                }
                modified += result.changed();
                skipped += result.changed() == 0 && result.skipped() == 0 ? copies(change.sources) : result.skipped();
            }
            chain.clear();
        }
        // Called even when both sets are empty.
        dispatcher.replaceDrafts(oldDrafts, newDrafts);
        if ((clone || clear) && modified > 0) {
            transfers.syncPlayer();
        }
        return new StarmapTransfers.Result(modified, skipped, "", ObjectLists.emptyList());
    }

    /**
     * Sums the copy counts of the sources but never returns less than one. Counts 2 and 3 give 5,
     * and an empty list gives 1, so each failed target is counted at least once.
     */
    private static int copies(List<StarmapGrid.Source> sources) {
        int copies = 0;
        for (int index = 0; index < sources.size(); index++) {
            copies += sources.get(index).count();
        }
        return Math.max(1, copies);
    }

    /**
     * Builds the per-stack edit for the modifying operations; a null result means the arguments
     * describe no valid edit.
     */
    private static UnaryOperator<ItemStack> transformation(String operation, NBTTagCompound arguments, World world,
                                                           InternalInventory marks) {
        return switch (operation) {
            case "multiply", "divide" -> {
                long factor = arguments.func_74763_f("factor");
                // "divide" passes true to modifyAmounts and "multiply" passes false.
                yield factor <= 0 ? null : stack -> PatternModifierLogic.modifyAmounts(
                        stack, world, factor, operation.equals("divide"));
            }
            case "replace" -> {
                boolean matchAmount = arguments.func_74767_n("matchAmount");
                // Both marks are read once, here, when the edit is built rather than each time it
                // runs.
                ItemStack source = marks.getStackInSlot(0);
                ItemStack replacement = marks.getStackInSlot(1);
                yield source.func_190926_b()
                        ? null
                        : stack -> PatternModifierLogic.replace(stack, world, source, replacement, matchAmount);
            }
            case "substitute", "fluid" -> {
                PatternModifierLogic.CraftingProperty property = operation.equals("fluid")
                        ? PatternModifierLogic.CraftingProperty.FLUID_SUBSTITUTE
                        : PatternModifierLogic.CraftingProperty.SUBSTITUTE;
                // The "enabled" flag is read from the arguments each time the edit runs.
                yield stack -> PatternModifierLogic.setCraftingProperty(
                        stack, world, property, arguments.func_74767_n("enabled"));
            }
            default -> null;
        };
    }

    /**
     * Keys the targets, so the same definition as a draft and as a stored pattern stays two
     * targets.
     */
    private record Target(AEItemKey definition, boolean draft) {
    }

    /**
     * One deferred stored replacement: the original key, the new stack and its decoded details,
     * and the sources found for the original.
     */
    private record Change(AEItemKey original, ItemStack replacement, IPatternDetails details, List<StarmapGrid.Source> sources) {
    }
}
