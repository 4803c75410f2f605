/*
 * Decodes a processing pattern item into the form the crafting planner uses, and writes such items
 * from slot lists. The constructor reads the input and output lists from the tag in slot order. It
 * refuses amounts that are not positive, a missing first output, and a pattern with no inputs. It
 * then condenses each list by key, so that each key appears once with the amounts of its slots
 * added up. Each condensed input becomes an Input: one unit of its key, with the slot total as its
 * multiplier. The slot-ordered lists stay available to editors that must keep positions, and
 * equality depends only on the definition item.
 */
package ae2.crafting.pattern;

import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.core.definitions.AEItems;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.world.World;
import net.minecraftforge.common.util.Constants;

import org.jetbrains.annotations.Nullable;

/**
 * A pattern for a machine: it sends exactly its inputs out and waits for exactly its outputs.
 * Slots keep their place (null for an empty slot); the planner sees each key once with the amounts
 * of its slots added up.
 */
public final class AEProcessingPattern implements IPatternDetails {
    private static final String TAG_INPUTS = "in";
    private static final String TAG_OUTPUTS = "out";
    private static final String TAG_CATEGORY = "category";

    /**
     * The item key the pattern was decoded from; copy returns it, and equals and hashCode compare
     * only this.
     */
    private final AEItemKey definition;
    /**
     * Slot-ordered, unmodifiable lists exactly as read from the tag, with null for each empty
     * slot.
     */
    private final List<GenericStack> sparseInputs;
    private final List<GenericStack> sparseOutputs;
    /**
     * Null when the category read from the tag is the empty string.
     */
    @Nullable
    private final String recipeTypeUid;
    /**
     * One entry per distinct input key, in the order the keys first appear; it is built once and
     * getInputs returns this same array.
     */
    private final IInput[] inputs;
    /**
     * Outputs condensed like the inputs; slot 0 must be set, so the first entry always has the
     * primary output's key.
     */
    private final List<GenericStack> outputs;

    public AEProcessingPattern(AEItemKey definition) {
        this.definition = definition;
        // A stack of the definition is made only so that its tag can be read; with no tag there is
        // nothing to decode.
        var tag = definition.toStack(1).func_77978_p();
        if (tag == null) {
            throw new IllegalArgumentException("Processing pattern has no encoding");
        }
        this.sparseInputs = readSlots(tag, TAG_INPUTS);
        this.sparseOutputs = readSlots(tag, TAG_OUTPUTS);
        // The first output is the one the pattern is known by, so it must be set.
        if (this.sparseOutputs.isEmpty() || this.sparseOutputs.getFirst() == null) {
            throw new IllegalArgumentException("Processing pattern has no primary output");
        }
        var category = tag.func_74779_i(TAG_CATEGORY);
        this.recipeTypeUid = category.isEmpty() ? null : category;

        // Condensing drops null slots, so a pattern whose input slots are all empty ends with an
        // empty list here and is refused. Example: slots [2 A, null, 3 A, 1 B] become [5 A, 1 B].
        var condensedInputs = condense(this.sparseInputs);
        if (condensedInputs.isEmpty()) {
            throw new IllegalArgumentException("Processing pattern has no inputs");
        }
        this.inputs = new IInput[condensedInputs.size()];
        for (int i = 0; i < this.inputs.length; i++) {
            // Example: the condensed input 5 A becomes an Input that offers 1 A with multiplier 5.
            this.inputs[i] = new Input(condensedInputs.get(i));
        }
        this.outputs = condense(this.sparseOutputs);
    }

    /**
     * Writes a processing pattern item. The slot lists may hold nulls for empty slots; an empty
     * category means none.
     */
    public static ItemStack encode(List<GenericStack> sparseInputs, List<GenericStack> sparseOutputs,
            String category) {
        // These checks match the constructor's, so an item written here is not refused later for
        // lacking inputs or a primary output.
        if (sparseInputs.stream().allMatch(s -> s == null)) {
            throw new IllegalArgumentException("A processing pattern needs an input");
        }
        if (sparseOutputs.isEmpty() || sparseOutputs.getFirst() == null) {
            throw new IllegalArgumentException("A processing pattern needs its first output");
        }
        var tag = new NBTTagCompound();
        tag.func_74782_a(TAG_INPUTS, writeSlots(sparseInputs));
        tag.func_74782_a(TAG_OUTPUTS, writeSlots(sparseOutputs));
        // The category is written only when it is not empty; the constructor turns an empty
        // category into null.
        if (!category.isEmpty()) {
            tag.func_74778_a(TAG_CATEGORY, category);
        }
        var stack = AEItems.PROCESSING_PATTERN.stack();
        stack.func_77982_d(tag);
        return stack;
    }

    /**
     * Writes one entry per slot, nulls included, so slot positions survive the round trip; a zero
     * or negative amount is refused before anything is stored.
     */
    private static NBTTagList writeSlots(List<GenericStack> slots) {
        var list = new NBTTagList();
        for (var slot : slots) {
            if (slot != null && slot.amount() <= 0) {
                throw new IllegalArgumentException("Pattern amounts must be positive: " + slot);
            }
            list.func_74742_a(GenericStack.writeTag(slot));
        }
        return list;
    }

    /**
     * Reads the named list of compound entries back into slots. An entry that readTag turns into
     * null stays null, so positions are kept. The result is unmodifiable, so the getters for the
     * sparse lists return views that callers cannot change.
     */
    private static List<GenericStack> readSlots(NBTTagCompound tag, String name) {
        var list = tag.func_150295_c(name, Constants.NBT.TAG_COMPOUND);
        var result = new ObjectArrayList<GenericStack>(list.func_74745_c());
        for (int i = 0; i < list.func_74745_c(); i++) {
            var slot = GenericStack.readTag(list.func_150305_b(i));
            if (slot != null && slot.amount() <= 0) {
                throw new IllegalArgumentException("Pattern amounts must be positive: " + slot);
            }
            result.add(slot);
        }
        return ObjectLists.unmodifiable(result);
    }

    /** Adds up the slots of each key, in the order the keys first appear. */
    private static List<GenericStack> condense(List<GenericStack> sparse) {
        // A linked map keeps the keys in first-appearance order, and addTo starts a missing key at
        // zero before adding.
        var totals = new Object2LongLinkedOpenHashMap<AEKey>();
        for (var slot : sparse) {
            if (slot != null) {
                totals.addTo(slot.what(), slot.amount());
            }
        }
        var result = new ObjectArrayList<GenericStack>(totals.size());
        for (var entry : totals.object2LongEntrySet()) {
            result.add(new GenericStack(entry.getKey(), entry.getLongValue()));
        }
        return ObjectLists.unmodifiable(result);
    }

    @Override
    public AEItemKey getDefinition() {
        return this.definition;
    }

    @Override
    public IInput[] getInputs() {
        return this.inputs;
    }

    @Override
    public List<GenericStack> getOutputs() {
        return this.outputs;
    }

    /** A machine takes exactly the encoded inputs, so plans can be checked without running them. */
    @Override
    public boolean supportsStaticExecution() {
        return true;
    }

    @Override
    public boolean canCopy() {
        return true;
    }

    /** A copy is written on a blank pattern. */
    @Override
    public AEKey getCopyMaterial() {
        return AEItemKey.of(AEItems.BLANK_PATTERN.asItem());
    }

    /** The encoding is the whole pattern, so a copy is the same item. */
    @Override
    public AEItemKey copy() {
        return this.definition;
    }

    /** The recipe category the pattern was made for, or null when it has none. */
    @Nullable
    public String getRecipeTypeUid() {
        return this.recipeTypeUid;
    }

    public List<GenericStack> getSparseInputs() {
        return this.sparseInputs;
    }

    public List<GenericStack> getSparseOutputs() {
        return this.sparseOutputs;
    }

    @Override
    public boolean equals(Object o) {
        // Two patterns are equal exactly when their definition keys are equal, because every other
        // field is derived from that key.
        return o instanceof AEProcessingPattern other && other.definition.equals(this.definition);
    }

    @Override
    public int hashCode() {
        return this.definition.hashCode();
    }

    /**
     * Each input accepts only its own key. possibleInputs always holds a single stack with amount
     * one, which is why isValid compares only element 0.
     */
    private record Input(GenericStack[] possibleInputs, long multiplier) implements IInput {
        Input(GenericStack total) {
            // One unit of the key per multiplier step, so the planner scales the slot total.
            this(new GenericStack[] { new GenericStack(total.what(), 1) }, total.amount());
        }

        @Override
        public long getMultiplier() {
            return this.multiplier;
        }

        @Override
        public boolean isValid(AEKey candidate, World world) {
            return this.possibleInputs[0].what().equals(candidate);
        }

        @Nullable
        @Override
        public AEKey getRemainingKey(AEKey template) {
            // No remaining key is reported for any template.
            return null;
        }
    }
}
