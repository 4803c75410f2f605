package ae2.crafting;

import ae2.api.crafting.IAssemblerPattern;
import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyCounter;

import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.function.Function;

import net.minecraft.inventory.InventoryCrafting;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/**
 * Processing patterns and a grid's pattern list and stock, made for the crafting tests.
 */
final class TestPatterns {
    private final Object2ObjectLinkedOpenHashMap<AEKey, List<IPatternDetails>> producers = new Object2ObjectLinkedOpenHashMap<>();
    final KeyCounter stock = new KeyCounter();
    final CraftingCalculation.Caches caches = new CraftingCalculation.Caches();
    Function<IPatternDetails, CraftingTreeProcess.MachineInfo> machines = pattern -> CraftingTreeProcess.MachineInfo.NONE;

    static AEKey key(String name) {
        return AEItemKey.of(new Item().func_77655_b(name));
    }

    static GenericStack stack(AEKey key, long amount) {
        return new GenericStack(key, amount);
    }

    /**
     * A processing pattern taking each input (one option, multiplier 1) and giving the outputs.
     */
    IPatternDetails pattern(List<GenericStack> inputs, List<GenericStack> outputs) {
        var pattern = new Processing(inputs, outputs);
        for (var output : outputs) {
            this.producers.computeIfAbsent(output.what(), k -> new ObjectArrayList<>()).add(pattern);
        }
        return pattern;
    }

    /**
     * A crafting-table pattern whose inputs accept, when it substitutes, any key of the same item.
     */
    IPatternDetails assembler(List<GenericStack> inputs, List<GenericStack> outputs, boolean substitute) {
        var pattern = new Assembler(inputs, outputs, substitute);
        for (var output : outputs) {
            this.producers.computeIfAbsent(output.what(), k -> new ObjectArrayList<>()).add(pattern);
        }
        return pattern;
    }

    CraftingCalculation calculation(AEKey what, long amount) {
        return new CraftingCalculation(null, stack(what, amount), key -> this.producers.getOrDefault(key, List.of()),
                this.stock, this.caches, 0, this.machines);
    }

    CraftingPlan plan(AEKey what, long amount) throws InterruptedException {
        return this.calculation(what, amount).run();
    }

    private static final class Assembler extends Processing implements IAssemblerPattern {
        private final boolean substitute;

        Assembler(List<GenericStack> inputs, List<GenericStack> outputs, boolean substitute) {
            super(inputs.stream().map(input -> new Input(input, substitute)).toArray(IInput[]::new), outputs);
            this.substitute = substitute;
        }

        @Override
        public boolean supportsStaticExecution() {
            return false;
        }

        @Override
        public boolean canSubstitute() {
            return this.substitute;
        }

        @Override
        public boolean canSubstituteFluids() {
            return false;
        }

        @Override
        public void fillCraftingGrid(KeyCounter[] table, GridSetter setter) {
            for (var slot = 0; slot < table.length; slot++) {
                for (var entry : table[slot]) {
                    setter.set(slot, ((AEItemKey) entry.getKey()).toStack((int) entry.getLongValue()));
                }
            }
        }

        @Override
        public List<ItemStack> getRemainingItems(InventoryCrafting grid) {
            return List.of();
        }
    }

    private static class Processing implements IPatternDetails {
        private final IInput[] inputs;
        private final List<GenericStack> outputs;
        private final AEItemKey definition = AEItemKey.of(new Item());

        Processing(List<GenericStack> inputs, List<GenericStack> outputs) {
            this(inputs.stream().map(input -> new Input(input, false)).toArray(IInput[]::new), outputs);
        }

        Processing(IInput[] inputs, List<GenericStack> outputs) {
            this.inputs = inputs;
            this.outputs = List.copyOf(outputs);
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

        @Override
        public boolean supportsStaticExecution() {
            return true;
        }

        @Override
        public boolean canCopy() {
            return false;
        }

        @Override
        public AEKey getCopyMaterial() {
            return null;
        }

        @Override
        public AEItemKey copy() {
            return null;
        }

        @Override
        public String toString() {
            return "pattern " + this.outputs;
        }
    }

    private record Input(GenericStack template, boolean substitute) implements IPatternDetails.IInput {
        @Override
        public GenericStack[] possibleInputs() {
            return new GenericStack[] { this.template };
        }

        @Override
        public long getMultiplier() {
            return 1;
        }

        @Override
        public AEKey getRemainingKey(AEKey template) {
            return null;
        }

        @Override
        public boolean isValid(AEKey candidate, World level) {
            return candidate.equals(this.template.what())
                    || this.substitute && candidate.getPrimaryKey().equals(this.template.what().getPrimaryKey());
        }
    }
}
