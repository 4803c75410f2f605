/*
 * Holds one recipe-transfer slot: its index, an optional current stack and an ordered,
 * duplicate-free list of candidate keys. Every valid stack that is set, including one passed to a
 * constructor, also adds its key to the candidates. Candidates only accumulate and are never
 * removed, and clear drops only the stack.
 */
package ae2.api.client;

import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.jetbrains.annotations.Nullable;

/**
 * Portable view of recipe-transfer slots for crafting panels.
 */
@SideOnly(Side.CLIENT)
public final class PatternRecipeTransferSlot {

    private final int slot;
    private final List<AEKey> candidates = new ObjectArrayList<>();
    @Nullable
    private GenericStack stack;

    public PatternRecipeTransferSlot(int slot, @Nullable GenericStack stack) {
        this(slot, stack, null);
    }

    public PatternRecipeTransferSlot(int slot, @Nullable GenericStack stack, @Nullable List<AEKey> candidates) {
        this.slot = slot;
        this.setStack(stack);
        if (candidates != null) {
            for (var candidate : candidates) {
                this.addCandidate(candidate);
            }
        }
    }

    /**
     * A stack counts only when it has a non-null key and a positive amount, so a zero or negative
     * amount is stored as no stack at all.
     */
    private static boolean isValid(@Nullable GenericStack stack) {
        return stack != null && stack.what() != null && stack.amount() > 0;
    }

    public int getSlot() {
        return this.slot;
    }

    @Nullable
    public GenericStack getStack() {
        return this.stack;
    }

    public void setStack(@Nullable GenericStack stack) {
        this.stack = isValid(stack) ? stack : null;
        if (this.stack != null) {
            this.addCandidate(this.stack.what());
        }
    }

    public boolean isEmpty() {
        return this.stack == null;
    }

    public void clear() {
        this.stack = null;
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes alter this slot's
     * candidates.
     */
    public List<AEKey> getCandidates() {
        return this.candidates;
    }

    /**
     * The duplicate check is a linear contains scan, and new keys go at the end, keeping
     * first-seen order.
     */
    public void addCandidate(@Nullable AEKey candidate) {
        if (candidate != null && !this.candidates.contains(candidate)) {
            this.candidates.add(candidate);
        }
    }
}
