/*
 * Finds pattern providers that can take a starmap pattern, and inserts the pattern into them.
 * available lists candidates lazily, filtered by grid, visibility, write access, encoder
 * acceptance, absence of the pattern and a free accepting slot. insert repeats the provider checks
 * before writing, because state may change between listing and inserting, and both methods use
 * firstAcceptingSlot.
 */
package ae2.container.me.starmap;

import ae2.api.crafting.IPatternDetails;
import ae2.api.inventories.InternalInventory;
import ae2.api.networking.IGrid;
import ae2.api.stacks.AEItemKey;
import ae2.api.starmap.StarmapEncoder;
import ae2.api.starmap.StarmapEncoders;
import ae2.api.starmap.StarmapPatternForm;
import ae2.container.me.patternencode.PatternProviderUploadService;
import ae2.core.AELog;
import ae2.crafting.pattern.AEProcessingPattern;
import ae2.helpers.patternprovider.PatternContainer;
import ae2.me.service.ActivePatternProviderDirectory;

import com.google.common.collect.Iterators;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectIterators;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;

final class StarmapTargets {
    private StarmapTargets() {
    }

    static Iterator<PatternContainer> available(IGrid grid, EntityPlayer player, ItemStack pattern,
                                                IPatternDetails details) {
        AEItemKey definition = details.getDefinition();
        // A pattern with no starmap form, or a form whose type has no encoder, has no targets.
        StarmapPatternForm form = StarmapEncoders.open(details);
        if (form == null) {
            return ObjectIterators.emptyIterator();
        }
        StarmapEncoder encoder = StarmapEncoders.get(form.type());
        if (encoder == null) {
            return ObjectIterators.emptyIterator();
        }
        Iterable<PatternContainer> candidates;
        // Processing patterns draw candidates from the upload service by recipe type; other
        // patterns use every active provider, ordered by terminal sort order.
        if (details instanceof AEProcessingPattern processing) {
            candidates = PatternProviderUploadService.processingUploadCandidates(
                    grid, player.field_70170_p, processing.getRecipeTypeUid());
        } else {
            var directory = grid.getService(ActivePatternProviderDirectory.class);
            ObjectArrayList<PatternContainer> ordered = new ObjectArrayList<>(directory.getActiveProviders());
            ordered.sort(Comparator.comparingLong(PatternContainer::getTerminalSortOrder));
            candidates = ordered;
        }
        // The filter is lazy, so each condition runs as the caller iterates and sees the
        // provider's state at that moment.
        return Iterators.filter(candidates.iterator(), target -> target.getGrid() == grid
                && target.isVisibleInTerminal()
                && !target.isReadOnly()
                && encoder.accepts(target, details)
                && !target.containsPattern(definition)
                && firstAcceptingSlot(target.getTerminalPatternInventory(), pattern) >= 0);
    }

    static boolean insert(PatternContainer target, ItemStack pattern) {
        // Throws when the stack has no key.
        AEItemKey definition = Objects.requireNonNull(AEItemKey.of(pattern));
        if (target.isReadOnly() || !target.isVisibleInTerminal() || target.containsPattern(definition)) {
            return false;
        }
        InternalInventory inventory = target.getTerminalPatternInventory();
        int slot = firstAcceptingSlot(inventory, pattern);
        if (slot < 0) {
            return false;
        }
        try {
            // Inserts a copy, so the caller's stack is left unchanged; an empty remainder means
            // success.
            if (inventory.insertItem(slot, pattern.func_77946_l(), false).func_190926_b()) {
                return true;
            }
        }
        catch (RuntimeException error) {
            AELog.warn(error, "Starmap upload failed in %s slot %d", target.getClass().getName(), slot);
        }
        // After a partial insert or a caught exception, the upload still counts as done when the
        // slot now holds the pattern.
        return definition.matches(inventory.getStackInSlot(slot));
    }

    /**
     * Returns the first empty slot that takes the whole stack in a simulated insert of a copy, or
     * -1 when no slot does.
     */
    static int firstAcceptingSlot(InternalInventory inventory, ItemStack pattern) {
        for (int slot = 0; slot < inventory.size(); slot++) {
            if (inventory.getStackInSlot(slot).func_190926_b()
                    && inventory.insertItem(slot, pattern.func_77946_l(), true).func_190926_b()) {
                return slot;
            }
        }
        return -1;
    }
}
