/*
 * Builds, from a requested stack and a function that lists the patterns making each key, a graph
 * of the pattern nodes the request can reach. The constructor runs in three passes. A
 * breadth-first walk creates one node per key, following only the first possible input of each
 * pattern input and keeping only the first pattern per key. A second pass adds the edges once
 * every producer node exists. A depth-first walk from the root then fills the consumers-first
 * order and detects cycles. Skipped options are only flagged as alternatives, which compile passes
 * along with the graph to CompiledCraftingGraph.
 */
package ae2.crafting.graph;

import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyAmounts;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

/**
 * The patterns a request can reach: one node per key that some pattern makes, holding the first
 * pattern offered for it, with an edge per input to the node that makes the input. Nodes are
 * numbered in the order they are found, so an ordinal is a position in getAllNodes.
 */
public final class CraftingGraph {
    /**
     * How the nodes hang together: condensed when some nodes form a cycle, which a single
     * consumers-first order cannot describe.
     */
    public static final class Topology {
        private final boolean condensed;

        /**
         * Only the CraftingGraph constructor creates this, passing true when the ordering walk met
         * a cycle; it is never true when the graph has no root.
         */
        Topology(boolean condensed) {
            this.condensed = condensed;
        }

        public boolean isCondensed() {
            return this.condensed;
        }
    }

    /**
     * A node's index here equals its ordinal, because node() takes nodes.size() as the ordinal
     * just before adding it; keys that no pattern makes get no entry.
     */
    private final ObjectArrayList<CraftingGraphNode> nodes = new ObjectArrayList<>();
    /**
     * Every node is found from the root through first-option inputs, so this order holds all
     * nodes; it is empty when there is no root.
     */
    private final List<CraftingGraphNode> topologicalOrder;
    @Nullable
    private final CraftingGraphNode root;
    private final Topology topology;
    /**
     * Set during construction when a key has a second pattern or an input lists more than one
     * stack, and never cleared.
     */
    private boolean alternatives;

    private CraftingGraph(GenericStack request, Function<AEKey, ? extends Iterable<IPatternDetails>> producers) {
        // Maps every key looked up, including keys that no pattern makes (mapped to null), so the
        // producers of each key are queried at most once.
        var byKey = new Object2ObjectOpenHashMap<AEKey, CraftingGraphNode>();
        this.root = this.node(request.what(), producers, byKey);
        var pending = new ArrayDeque<CraftingGraphNode>();
        if (this.root != null) {
            // Only the root gets a demand here; every other node keeps 0 until something sets it.
            this.root.setDemandAmount(request.amount());
            pending.add(this.root);
        }
        // Nodes first, breadth-first; the edges follow once every producer node exists.
        while (!pending.isEmpty()) {
            var node = pending.removeFirst();
            for (var input : node.getPattern().getInputs()) {
                var options = input.possibleInputs();
                // Alternatives are only flagged; the walk follows just options[0], so the graph
                // models the first stack of every input.
                if (options.length > 1) {
                    this.alternatives = true;
                }
                // An input with no options adds no node. A key already in byKey, with or without a
                // node, is not looked up again, which also ends the walk on cycles.
                if (options.length == 0 || byKey.containsKey(options[0].what())) {
                    continue;
                }
                var producer = this.node(options[0].what(), producers, byKey);
                if (producer != null) {
                    pending.add(producer);
                }
            }
        }
        // Runs after the walk so that byKey.get finds the producer of every input key, even one
        // discovered after its consumer; a null producer means no pattern in the graph makes the
        // key.
        for (var node : this.nodes) {
            for (var input : node.getPattern().getInputs()) {
                var options = input.possibleInputs();
                if (options.length == 0) {
                    continue;
                }
                var key = options[0].what();
                // The per-craft amount is the first option's amount times the input's multiplier,
                // for example an option of 2 with a multiplier of 3 gives 6.
                node.inputs.add(new CraftingGraphEdge(key, byKey.get(key),
                        KeyAmounts.multiply(key, options[0].amount(), input.getMultiplier())));
            }
        }
        var order = new ObjectArrayList<CraftingGraphNode>(this.nodes.size());
        // With no root, order() is never called, so the order stays empty and the topology is not
        // condensed.
        this.topology = new Topology(this.root != null && this.order(order));
        this.topologicalOrder = Collections.unmodifiableList(order);
    }

    /**
     * Explores every pattern the request can reach through the given producers of a key.
     */
    public static CraftingGraph build(GenericStack request,
            Function<AEKey, ? extends Iterable<IPatternDetails>> producers) {
        return new CraftingGraph(request, producers);
    }

    @Nullable
    private CraftingGraphNode node(AEKey key, Function<AEKey, ? extends Iterable<IPatternDetails>> producers,
            Object2ObjectOpenHashMap<AEKey, CraftingGraphNode> byKey) {
        CraftingGraphNode node = null;
        // Only the first pattern yielded becomes the node; the loop breaks on the second, so later
        // patterns are never read.
        for (var pattern : producers.apply(key)) {
            if (node != null) {
                // A second way to make the key; the first one stays in the graph.
                this.alternatives = true;
                break;
            }
            node = new CraftingGraphNode(this.nodes.size(), pattern, key);
        }
        // The key is recorded even when the node is null, so later inputs for it are skipped.
        byKey.put(key, node);
        if (node != null) {
            this.nodes.add(node);
        }
        return node;
    }

    /**
     * Fills the consumers-first order (reverse post-order of a depth-first walk from the root
     * towards producers) and returns whether a cycle was met on the way.
     */
    private boolean order(ObjectArrayList<CraftingGraphNode> order) {
        // Per ordinal: 0 unseen, 1 open on the walk stack, 2 finished. This indexing relies on
        // ordinals matching positions in nodes.
        var state = new byte[this.nodes.size()];
        var postOrder = new ObjectArrayList<CraftingGraphNode>(this.nodes.size());
        // stack and cursor grow and shrink together, and cursor[i] is the next input edge to try
        // for stack[i]; this makes the depth-first walk iterative.
        var stack = new ObjectArrayList<CraftingGraphNode>();
        var cursor = new IntArrayList();
        var cyclic = false;
        stack.add(this.root);
        cursor.add(0);
        state[this.root.getOrdinal()] = 1;
        while (!stack.isEmpty()) {
            var top = stack.size() - 1;
            var node = stack.get(top);
            var edge = cursor.getInt(top);
            // All edges have been tried, so the node closes and enters the post-order after every
            // producer it reaches.
            if (edge == node.inputs.size()) {
                state[node.getOrdinal()] = 2;
                postOrder.add(node);
                stack.remove(top);
                cursor.removeInt(top);
                continue;
            }
            // The cursor advances before the edge is followed, so the node resumes at its next
            // edge once the producer's subtree closes.
            cursor.set(top, edge + 1);
            var producer = node.inputs.get(edge).producer();
            if (producer == null) {
                continue;
            }
            if (state[producer.getOrdinal()] == 1) {
                // A producer still open on the walk consumes, through its inputs, what it feeds.
                cyclic = true;
            } else if (state[producer.getOrdinal()] == 0) {
                state[producer.getOrdinal()] = 1;
                stack.add(producer);
                cursor.add(0);
            }
        }
        // Reversing the post-order puts each consumer before the producers it feeds. For example,
        // if R needs A and A needs B, the post-order B, A, R becomes R, A, B.
        for (var i = postOrder.size() - 1; i >= 0; i--) {
            order.add(postOrder.get(i));
        }
        // Every reachable node is in the order even when the graph is cyclic, but then the members
        // of a cycle cannot all come before their producers.
        return cyclic;
    }

    /**
     * The node making the requested key, or null when no pattern makes it.
     */
    @Nullable
    public CraftingGraphNode getRootNode() {
        return this.root;
    }

    /**
     * True when some key has several producers or some input accepts several stacks.
     */
    public boolean hasAlternatives() {
        return this.alternatives;
    }

    public Topology getTopology() {
        return this.topology;
    }

    public Collection<CraftingGraphNode> getAllNodes() {
        // A read-only view, in ordinal order.
        return Collections.unmodifiableList(this.nodes);
    }

    public List<CraftingGraphNode> getTopologicalOrder() {
        return this.topologicalOrder;
    }

    /**
     * The dense form for the indexed planning path, or null when the graph has alternatives,
     * cycles or patterns that path cannot model.
     */
    @Nullable
    public CompiledCraftingGraph compile() {
        // Each call compiles again; the result is not cached here.
        return CompiledCraftingGraph.compile(this);
    }
}
