/*
 * Collects per-node display data while a planning pass runs, then freezes it into an immutable
 * snapshot. A Builder is sized from the graph's node count. The caller calls recordNode for a node
 * and then recordEdge for its inputs, and recordOutput may add to any node. sealIndexed flushes
 * the last node and combines the recorded data with the indexed planning array. build returns that
 * snapshot and throws until sealIndexed has run.
 */
package ae2.crafting.graph;

import ae2.api.stacks.AEKey;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

/**
 * What a planning attempt did on the request graph, for showing it: per pattern node its key,
 * demand, crafts and output, and per input how much was needed and how much stock covered.
 */
public final class CraftingGraphDisplaySnapshot {
    public record Input(AEKey key, long needed, long taken) {
    }

    public record Node(int ordinal, AEKey what, long demand, long crafts, long made, List<Input> inputs) {
    }

    private final long rootDemand;
    /** In node ordinal order. */
    private final List<Node> nodes;

    private CraftingGraphDisplaySnapshot(long rootDemand, List<Node> nodes) {
        this.rootDemand = rootDemand;
        this.nodes = nodes;
    }

    public static Builder builder(CraftingGraph graph) {
        return new Builder(graph.getAllNodes().size());
    }

    public static final class Builder {
        /**
         * These arrays are indexed by node ordinal; a node that is never recorded keeps a null
         * key, 0 made and an empty input list.
         */
        private final AEKey[] what;
        private final long[] made;
        private final ObjectArrayList<List<Input>> inputs;
        /**
         * Holds the edges recorded since the last recordNode; flush moves them into inputs.
         */
        private final ObjectArrayList<Input> currentInputs = new ObjectArrayList<>();
        /**
         * Stays -1 until the first recordNode, so a flush before then stores nothing.
         */
        private int current = -1;
        private CraftingGraphDisplaySnapshot sealed;

        private Builder(int nodes) {
            this.what = new AEKey[nodes];
            this.made = new long[nodes];
            this.inputs = new ObjectArrayList<>(nodes);
            for (var i = 0; i < nodes; i++) {
                this.inputs.add(List.of());
            }
        }

        /**
         * Starts a node; the edges and output recorded next belong to it.
         */
        public void recordNode(CraftingGraphNode node) {
            // Flushing first stores the previous node's edges under its own ordinal before current
            // changes.
            this.flush();
            this.current = node.getOrdinal();
            this.what[this.current] = node.getWhat();
        }

        public void recordEdge(CraftingGraphEdge edge, long needed, long taken) {
            // The edge belongs to whichever node recordNode started last.
            this.currentInputs.add(new Input(edge.inputKey(), needed, taken));
        }

        public void recordOutput(CraftingGraphNode node, AEKey key, long made) {
            // Adds rather than sets, so several outputs recorded for one node sum; the key
            // argument is not stored.
            this.made[node.getOrdinal()] += made;
        }

        private void flush() {
            // A node with no recorded edges keeps its List.of() placeholder. The copy keeps stored
            // edges fixed when the buffer is cleared. If the same node is recorded again with
            // edges, the later list replaces the earlier one.
            if (this.current >= 0 && !this.currentInputs.isEmpty()) {
                this.inputs.set(this.current, List.copyOf(this.currentInputs));
            }
            this.currentInputs.clear();
        }

        /**
         * Ends recording with the indexed planning result: planning holds per node its demand at
         * [2n] and its craft count at [2n + 1].
         */
        public void sealIndexed(long rootDemand, long[] planning) {
            this.flush();
            var nodes = new ObjectArrayList<Node>(this.what.length);
            for (var n = 0; n < this.what.length; n++) {
                // For node 3, for example, demand is planning[6] and crafts is planning[7];
                // planning must hold at least twice the node count.
                nodes.add(new Node(n, this.what[n], planning[n * 2], planning[n * 2 + 1], this.made[n],
                        this.inputs.get(n)));
            }
            // Sealing again replaces the earlier snapshot.
            this.sealed = new CraftingGraphDisplaySnapshot(rootDemand, List.copyOf(nodes));
        }

        public CraftingGraphDisplaySnapshot build() {
            if (this.sealed == null) {
                throw new IllegalStateException("The snapshot is not sealed yet");
            }
            return this.sealed;
        }
    }
}
