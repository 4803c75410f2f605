/*
 * Turns a crafting graph whose nodes are each a plain single-output pattern with a distinct
 * product into flat arrays, then plans and applies one crafting run over them. compile checks the
 * graph and returns either null or the arrays: dense material ids, a slice of input edges per node
 * bounded by offsets, and the topological order as node indices. An Attempt reads starting stock
 * once. propagate pushes demand from the root through the order to fill craft counts, then apply
 * walks the order backwards to consume inputs, add outputs and report results to the simulation
 * state. verifiesOutputAmounts afterwards compares a craft map against the planned counts.
 */
package ae2.crafting.graph;

import ae2.api.config.Actionable;
import ae2.api.crafting.IAssemblerPattern;
import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.KeyAmounts;
import ae2.crafting.CraftingCalculation;
import ae2.crafting.inv.CraftingSimulationState;
import ae2.helpers.patternprovider.PseudoPatternDetails;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongMaps;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Dense indexed representation of a crafting graph.
 *
 * <p>Only graphs made entirely of single-output native patterns, each producing a distinct key, are
 * compiled. Graphs with alternatives or condensed cycles are not compiled.
 * </p>
 */
public final class CompiledCraftingGraph {
    /**
     * Positions in this array are the node ids used everywhere else; producer ordinals and order
     * entries are read as indices into it.
     */
    private final CraftingGraphNode[] nodes;
    /**
     * Material id to key, in first-seen order from material(): node products first, then edge
     * inputs.
     */
    private final AEKey[] materials;
    private final int[] order;
    /**
     * nodeMaterials[n] is the material id of node n's product.
     */
    private final int[] nodeMaterials;
    /**
     * Node n owns edge slots offsets[n] up to offsets[n+1] in the four edge arrays, so the last
     * entry is the total edge count; nodes with 2 and 3 inputs give offsets 0, 2, 5.
     */
    private final int[] offsets;
    private final int[] inputMaterials;
    /**
     * Producing node's ordinal per edge, or -1 when the input has no producer node, in which case
     * propagate adds no demand for it.
     */
    private final int[] producers;
    private final long[] amounts;
    private final CraftingGraphEdge[] edges;
    private final int root;
    /**
     * Keyed by reference identity; unknown patterns return -1.
     */
    private final Reference2IntOpenHashMap<IPatternDetails> patternNodes;

    private CompiledCraftingGraph(CraftingGraph graph, CraftingGraphNode[] nodes, int root) {
        this.nodes = nodes;
        this.root = root;
        this.patternNodes = new Reference2IntOpenHashMap<>(nodes.length);
        this.patternNodes.defaultReturnValue(-1);
        var materialIds = new Object2IntOpenHashMap<AEKey>();
        materialIds.defaultReturnValue(-1);
        var materialList = new ObjectArrayList<AEKey>();
        nodeMaterials = new int[nodes.length];
        offsets = new int[nodes.length + 1];
        for (int n = 0; n < nodes.length; n++) {
            patternNodes.put(nodes[n].getPattern(), n);
            nodeMaterials[n] = material(materialIds, materialList, nodes[n].getWhat());
            // addExact throws ArithmeticException rather than wrapping if the total edge count
            // exceeds the int range.
            offsets[n + 1] = Math.addExact(offsets[n], nodes[n].getInputs().size());
        }
        int edgeCount = offsets[nodes.length];
        inputMaterials = new int[edgeCount];
        producers = new int[edgeCount];
        amounts = new long[edgeCount];
        edges = new CraftingGraphEdge[edgeCount];
        for (int n = 0; n < nodes.length; n++) {
            var graphEdges = nodes[n].getInputs();
            int size = graphEdges.size();
            for (int i = 0; i < size; i++) {
                var edge = graphEdges.get(i);
                int e = offsets[n] + i;
                edges[e] = edge;
                inputMaterials[e] = material(materialIds, materialList, edge.inputKey());
                producers[e] = edge.producer() == null ? -1 : edge.producer().getOrdinal();
                amounts[e] = edge.amountPerCraft();
            }
        }
        materials = materialList.toArray(AEKey[]::new);
        // propagate reads a node's demand when it reaches it, so every consumer's contribution
        // must already have been added by then.
        var topological = graph.getTopologicalOrder();
        order = new int[topological.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = topological.get(i).getOrdinal();
        }
    }

    @Nullable
    static CompiledCraftingGraph compile(CraftingGraph graph) {
        var root = graph.getRootNode();
        if (root == null || graph.hasAlternatives() || graph.getTopology().isCondensed()) {
            return null;
        }
        var nodes = graph.getAllNodes().toArray(CraftingGraphNode[]::new);
        var producedKeys = new ObjectOpenHashSet<AEKey>();
        for (var node : nodes) {
            var pattern = node.getPattern();
            // Each node must make exactly its own key in the amount outputPerCraft reports; add
            // returns false for a second producer of a key, so each material has at most one
            // producing node.
            if (node.getKind() != CraftingGraphNode.Kind.NATIVE_PATTERN
                    || pattern == null
                    || pattern instanceof IAssemblerPattern
                    || PseudoPatternDetails.isPseudo(pattern)
                    || node.getOutputs().size() != 1
                    || node.getOutputPerCraft() <= 0
                    || node.getOutputs().getFirst().amount() != node.getOutputPerCraft()
                    || !node.getOutputs().getFirst().what().equals(node.getWhat())
                    || !producedKeys.add(node.getWhat())) {
                return null;
            }
        }
        return new CompiledCraftingGraph(graph, nodes, root.getOrdinal());
    }

    /**
     * Returns the key's existing id or appends it, keeping ids dense from 0 to the list size minus
     * one.
     */
    private static int material(Object2IntOpenHashMap<AEKey> ids, ObjectArrayList<AEKey> keys, AEKey key) {
        int id = ids.getInt(key);
        if (id < 0) {
            id = keys.size();
            ids.put(key, id);
            keys.add(key);
        }
        return id;
    }

    public Attempt newAttempt(CraftingCalculation calculation, CraftingSimulationState inventory) {
        return new Attempt(calculation, inventory);
    }

    /**
     * One planning attempt over the compiled graph: it is propagated once, then applied once.
     */
    public final class Attempt {
        private final CraftingCalculation calculation;
        /**
         * Amount of each material available when the attempt starts.
         */
        private final long[] initial = new long[materials.length];
        /**
         * Two slots per node: index 2n holds the requested amount and 2n+1 the craft count; the
         * whole array is handed to the snapshot when sealed.
         */
        private final long[] planning = new long[nodes.length * 2];
        private boolean propagated;
        private boolean applied;
        private boolean completed;
        /**
         * Number of nodes with a nonzero craft count; sizes the crafting capacity and must match
         * the craft map size in verification.
         */
        private int activeNodes;

        private Attempt(CraftingCalculation calculation, CraftingSimulationState inventory) {
            this.calculation = calculation;
            for (int i = 0; i < materials.length; i++) {
                // Extracting Long.MAX_VALUE with SIMULATE reads how much is available without
                // removing anything.
                initial[i] = inventory.extract(
                        materials[i], Long.MAX_VALUE, Actionable.SIMULATE);
            }
            // Only the root is seeded; every other node receives demand from its consumers during
            // propagate.
            planning[root * 2] =
                    nodes[root].getDemandAmount();
        }

        public void propagate() throws InterruptedException {
            if (propagated || applied) throw new IllegalStateException("Indexed attempt already used");
            propagated = true;
            // A working copy so initial stays intact for apply; nodes drawing the same material
            // share this stock.
            var stock = initial.clone();
            for (int n : order) {
                calculation.handlePausing();
                var node = nodes[n];
                int material = nodeMaterials[n];
                long demand = planning[n * 2];
                // The root is not served from stock, so its full requested amount is crafted.
                if (n != root) {
                    long take = Math.min(stock[material], demand);
                    stock[material] -= take;
                    demand -= take;
                }
                long unit = node.getOutputPerCraft();
                long minimum = calculation.minimumCrafts(node.getPattern());
                // Ceiling division: demand 10 with unit 4 gives 1 + 9 / 4 = 3 crafts, making 12;
                // zero demand gives zero crafts unless the minimum forces more.
                long times = Math.max(minimum, demand == 0 ? 0 : 1 + (demand - 1) / unit);
                planning[n * 2 + 1] = times;
                if (times > 0) activeNodes++;
                node.setDemandAmount(planning[n * 2]);
                node.setProductionDemand(Math.max(
                        demand,
                        KeyAmounts.multiply(node.getWhat(), minimum, unit)));
                node.setCraftTimes(times);
                // Each input adds its per-craft amount times this node's crafts to the producer's
                // demand slot, read once the producer is reached.
                for (int e = offsets[n]; e < offsets[n + 1]; e++) {
                    var producer = producers[e];
                    if (producer >= 0) {
                        planning[producer * 2] = KeyAmounts.add(
                                materials[inputMaterials[e]],
                                planning[producer * 2],
                                KeyAmounts.multiply(materials[inputMaterials[e]],
                                        amounts[e], times));
                    }
                }
            }
        }

        public CraftingGraphDisplaySnapshot.Builder apply(
                CraftingGraph graph, CraftingSimulationState inventory) throws InterruptedException {
            if (!propagated || applied) throw new IllegalStateException("Indexed attempt must be applied once after propagation");
            applied = true;
            var snapshot = CraftingGraphDisplaySnapshot.builder(graph);
            inventory.prepareCraftingCapacity(activeNodes);
            // Running stock during crafting; the reverse walk runs producers before consumers, so
            // outputs are already here when consumers draw.
            var held = initial.clone();
            var required = new long[materials.length];
            for (int index = order.length - 1; index >= 0; index--) {
                calculation.handlePausing();
                int n = order[index];
                var node = nodes[n];
                long times = planning[n * 2 + 1];
                snapshot.recordNode(node);
                // Zero-craft nodes are still recorded in the snapshot but consume and make
                // nothing.
                if (times == 0) continue;
                for (int e = offsets[n]; e < offsets[n + 1]; e++) {
                    int id = inputMaterials[e];
                    var key = materials[id];
                    inventory.addStackBytes(key, amounts[e], times);
                    long needed = KeyAmounts.multiply(key, amounts[e], times);
                    long taken = Math.min(held[id], needed);
                    held[id] -= taken;
                    // Tracks the deepest draw below the starting amount. Initial 5, take 3: held
                    // 2, required 3; after an output of 10 held is 12, a take of 4 leaves 8,
                    // initial minus held is -3 and required stays 3.
                    required[id] = Math.max(required[id], initial[id] - held[id]);
                    snapshot.recordEdge(edges[e], needed, taken);
                    // A shortfall is reported as missing, and held for that material is then zero.
                    if (taken < needed) calculation.addMissing(key, needed - taken);
                }
                int id = nodeMaterials[n];
                long made = KeyAmounts.multiply(
                        materials[id], node.getOutputPerCraft(), times);
                held[id] = KeyAmounts.add(materials[id], held[id], made);
                snapshot.recordOutput(node, node.getWhat(), made);
                inventory.addCrafting(node.getPattern(), times);
                inventory.addBytes(times);
            }
            // Each material is reported once with its start amount, end amount and peak draw.
            for (int i = 0; i < materials.length; i++) {
                inventory.applyIndexedResult(
                        materials[i], initial[i], held[i], required[i]);
            }
            inventory.addStackBytes(
                    nodes[root].getWhat(),
                    planning[root * 2], 1);
            snapshot.sealIndexed(planning[root * 2], planning);
            // Set only after the whole pass; an interrupted apply leaves applied true and
            // completed false, so the attempt can be neither reapplied nor verified.
            completed = true;
            return snapshot;
        }

        public boolean verifiesOutputAmounts(Object2LongMap<IPatternDetails> crafts) {
            // The map must list exactly the nodes that craft, no more and no fewer.
            if (!completed || crafts.size() != activeNodes) return false;
            for (var it = Object2LongMaps.fastIterator(crafts); it.hasNext(); ) {
                var entry = it.next();
                var pattern = entry.getKey();
                int n = patternNodes.getInt(pattern);
                // An unknown pattern, a non-positive count or a count differing from the plan
                // fails the check.
                if (n < 0 || entry.getLongValue() <= 0 || entry.getLongValue() != planning[n * 2 + 1]) {
                    return false;
                }
                var node = nodes[n];
                // Re-checks that the pattern still has the single output and per-craft amount the
                // node was planned with.
                var outputs = pattern.getOutputs();
                if (outputs.size() != 1 || outputs.getFirst().amount() != node.getOutputPerCraft()
                        || !outputs.getFirst().what().equals(node.getWhat())) {
                    return false;
                }
            }
            return true;
        }
    }
}
