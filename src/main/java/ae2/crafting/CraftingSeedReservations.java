/*
 * Builds a dependency graph from the crafting patterns that still have crafts remaining, finds its
 * strongly connected components with an iterative Tarjan search, and records per-key claims for
 * the inputs a pattern draws from its own component. The constructor does all graph work once.
 * After that, the query methods read the sorted claims but call the remaining-crafts function each
 * time, so their answers change as crafts complete. reserved and protect let a consumer outside a
 * claim's component take only what exceeds the largest live claim. The package-private queries
 * report cycle structure, a producer-first grouping and totals for planning.
 */
package ae2.crafting;

import ae2.api.config.Actionable;
import ae2.api.crafting.IAssemblerPattern;
import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.AEKey;
import ae2.api.stacks.GenericStack;
import ae2.api.stacks.KeyAmounts;
import ae2.api.stacks.KeyCounter;
import ae2.container.ContainerConstants;
import ae2.crafting.inv.ICraftingInventory;

import com.google.common.math.LongMath;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectMaps;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.Reference2IntMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.function.ToLongFunction;

import net.minecraft.inventory.InventoryCrafting;

/**
 * Protects items required by cyclic crafting plans.
 * <p>
 * Patterns and materials form a graph; inputs of a pattern that lie in the pattern's own strongly connected component
 * are claimed as seeds. Consumers outside that component cannot extract the largest claim of a pattern that still has
 * crafts remaining.
 */
public final class CraftingSeedReservations {
    /**
     * Maps each cyclic pattern to its component id. Only patterns with at least one claim are
     * stored, and lookups of any other pattern return -1, which never equals a seed's component.
     */
    private final Object2IntOpenHashMap<IPatternDetails> components = new Object2IntOpenHashMap<>();
    /**
     * Holds one seed per claimed key. Every claimant of a key shares one component, because a
     * claim is made only when the key's material node and the pattern are in the same component,
     * and each key has exactly one node.
     */
    private final Object2ObjectOpenHashMap<AEKey, Seed> seeds = new Object2ObjectOpenHashMap<>();
    /**
     * Queried on every reservation call rather than cached, so results follow crafts as they
     * finish.
     */
    private final ToLongFunction<IPatternDetails> remaining;
    /**
     * The active patterns in graph-node order: index i here is node i of the graph and entry i of
     * resourceComponents.
     */
    private final ObjectArrayList<IPatternDetails> orderedPatterns;
    /**
     * Component id of each active pattern, cut from the full component array, which also covers
     * the material nodes placed after the patterns.
     */
    private final int[] resourceComponents;
    /**
     * Cyclic patterns that are alone in their component; their claims are grown to cover every
     * remaining craft.
     */
    private final ObjectOpenHashSet<IPatternDetails> singlePatternCycles = new ObjectOpenHashSet<>();

    /**
     * One pattern's hold on a key: the input amount it needs from its own component.
     */
    private record Claim(IPatternDetails pattern, long amount) {
    }

    /**
     * Claims on one key, sorted largest first once construction ends.
     */
    private static final class Seed {
        final int component;
        final ObjectArrayList<Claim> claims = new ObjectArrayList<>();
        /**
         * Backing array of the claims, read directly with claimCount as the bound because it may
         * be longer than the list.
         */
        Object[] claimElements;
        int claimCount;
        /**
         * Cursor past claims whose pattern has no crafts left. reserved only moves it forward, so
         * a claim skipped there is never looked at again by reserved.
         */
        int first;

        Seed(int component) {
            this.component = component;
        }
    }

    public CraftingSeedReservations(Collection<IPatternDetails> patterns,
                                    ToLongFunction<IPatternDetails> remaining) {
        this.remaining = remaining;
        this.components.defaultReturnValue(-1);
        // Patterns with no crafts left stay out of the graph, so they get no node, no claim and no
        // component id.
        var active = new ObjectArrayList<IPatternDetails>();
        for (var pattern : patterns) {
            if (remaining.applyAsLong(pattern) > 0)
                active.add(pattern);
        }
        Object[] activeElements = active.elements();
        int activeCount = active.size();
        // Nodes 0 to activeCount-1 are patterns. The material method appends material nodes after
        // them, so edges grows while it is being filled.
        var edges = new ObjectArrayList<IntArrayList>();
        for (int i = 0; i < activeCount; i++) {
            edges.add(new IntArrayList());
        }

        var materials = new Object2IntOpenHashMap<AEKey>();
        materials.defaultReturnValue(-1);
        var returns = new ObjectArrayList<KeyCounter>(activeCount);
        for (int i = 0; i < activeCount; i++) {
            var pattern = (IPatternDetails) activeElements[i];
            for (var output : pattern.getOutputs()) {
                // Edges run from a material to the patterns that yield it, and from each pattern
                // to the materials it may consume. A cycle therefore means a pattern depends,
                // directly or through others, on its own output.
                edges.get(material(materials, edges, output.what())).add(i);
            }
            // Containers handed back after a craft also count as produced, so a pattern that
            // returns a container it consumes forms a cycle with that container.
            var returned = returnedInputs(pattern);
            returns.add(returned);
            for (var key : returned.keySet()) {
                edges.get(material(materials, edges, key)).add(i);
            }
            for (var input : pattern.getInputs()) {
                for (var possible : input.possibleInputs()) {
                    edges.get(i).add(material(materials, edges, possible.what()));
                }
            }
        }

        // Component ids are given in order of completion, so a component gets its id only after
        // every component it can reach.
        int[] component = components(edges);
        orderedPatterns = active;
        resourceComponents = Arrays.copyOf(component, activeCount);
        // Counts only pattern nodes per component; the array is sized by node count because ids
        // range over all nodes.
        int[] members = new int[edges.size()];
        for (int i = 0; i < activeCount; i++) {
            members[component[i]]++;
        }
        for (int i = 0; i < activeCount; i++) {
            var pattern = (IPatternDetails) activeElements[i];
            var claims = new KeyCounter();
            for (var input : pattern.getInputs()) {
                for (var possible : input.possibleInputs()) {
                    // Only inputs whose material lies in the pattern's own component are claimed,
                    // and amounts for the same key across slots add up.
                    if (component[i] == component[materials.getInt(possible.what())]) {
                        claims.add(possible.what(), KeyAmounts.multiply(possible.what(), possible.amount(),
                                input.getMultiplier()));
                    }
                }
            }
            // A pattern with no claim is not cyclic and is left out of components.
            if (claims.isEmpty())
                continue;
            components.put(pattern, component[i]);
            // For a pattern alone in its cycle, the claim grows by the net loss per craft for
            // every further craft. Example: a pattern needs 4 X per craft, gets 3 X back and has 5
            // crafts remaining, so the loss is 1 and the claim becomes 4 + 1 × 4 = 8.
            if (members[component[i]] == 1) {
                singlePatternCycles.add(pattern);
                var returned = new KeyCounter();
                for (var output : pattern.getOutputs()) {
                    returned.add(output.what(), output.amount());
                }
                returned.addAll(returns.get(i));
                for (var claim : claims) {
                    long loss = Math.max(0, claim.getLongValue() - returned.get(claim.getKey()));
                    claim.setValue(KeyAmounts.add(claim.getKey(), claim.getLongValue(),
                            KeyAmounts.multiply(claim.getKey(), loss, remaining.applyAsLong(pattern) - 1L)));
                }
            }
            // Copied into an effectively final local for the lambda; a new seed takes the
            // component of its first claimant.
            int id = component[i];
            claims.forEach((key, amount) -> seeds.computeIfAbsent(key, k -> new Seed(id))
                    .claims.add(new Claim(pattern, amount)));
        }
        var seedEntries = Object2ObjectMaps.fastIterator(seeds);
        while (seedEntries.hasNext()) {
            var seed = seedEntries.next().getValue();
            // Largest claim first, so reserved can return the first live claim as the largest one.
            seed.claims.sort(Comparator.comparingLong(Claim::amount).reversed());
            seed.claimElements = seed.claims.elements();
            seed.claimCount = seed.claims.size();
        }
    }

    /**
     * Collects what one craft of a pattern hands back besides its outputs, keyed by resource.
     */
    private static KeyCounter returnedInputs(IPatternDetails pattern) {
        var result = new KeyCounter();
        if (pattern instanceof IAssemblerPattern assembler) {
            // For assembler patterns, the remainders come from filling a 3x3 crafting grid with
            // the first possible input of each slot, scaled by the slot multiplier, and asking the
            // pattern for its remaining items.
            var returned = CraftingCalculation.defaultRemainders(pattern, () -> {
                var inputs = pattern.getInputs();
                var table = new KeyCounter[inputs.length];
                for (int slot = 0; slot < inputs.length; slot++) {
                    table[slot] = new KeyCounter();
                    var possible = inputs[slot].possibleInputs();
                    if (possible.length > 0) {
                        table[slot].add(possible[0].what(),
                                KeyAmounts.multiply(possible[0].what(), possible[0].amount(),
                                        inputs[slot].getMultiplier()));
                    }
                }
                var grid = new InventoryCrafting(ContainerConstants.EMPTY_CONTAINER, 3, 3);
                assembler.fillCraftingGrid(table, grid::func_70299_a);
                return assembler.getRemainingItems(grid);
            });
            // Stacks that GenericStack cannot convert are skipped.
            for (var stack : returned) {
                var generic = GenericStack.fromItemStack(stack);
                if (generic != null) {
                    result.add(generic.what(), generic.amount());
                }
            }
            return result;
        }
        // One craft uses one possible input of a slot, so each distinct remaining key of the slot
        // adds the slot multiplier once.
        for (var input : pattern.getInputs()) {
            var slotReturns = new ObjectOpenHashSet<AEKey>();
            for (var possible : input.possibleInputs()) {
                var container = input.getRemainingKey(possible.what());
                if (container != null && slotReturns.add(container)) {
                    result.add(container, input.getMultiplier());
                }
            }
        }
        return result;
    }

    /**
     * Returns a key's node id. An unseen key gets the next id and an empty edge list, which keeps
     * ids and edge indices aligned.
     */
    private static int material(Object2IntOpenHashMap<AEKey> materials, ObjectArrayList<IntArrayList> edges, AEKey key) {
        int id = materials.getInt(key);
        if (id >= 0)
            return id;
        id = edges.size();
        materials.put(key, id);
        edges.add(new IntArrayList());
        return id;
    }

    /**
     * Iterative Tarjan search; returns the strongly connected component id of every graph node.
     */
    private static int[] components(ObjectArrayList<IntArrayList> edges) {
        int size = edges.size();
        Object[] edgeElements = edges.elements();
        var index = new int[size];
        var low = new int[size];
        var component = new int[size];
        // next holds each node's cursor into its edge list, standing in for the loop position of a
        // recursive call.
        var next = new int[size];
        Arrays.fill(index, -1);
        Arrays.fill(component, -1);
        var adjacency = new int[size][];
        var degrees = new int[size];
        for (int i = 0; i < size; i++) {
            var node = (IntArrayList) edgeElements[i];
            // Backing arrays may be longer than the list, so degrees bounds each scan.
            adjacency[i] = node.elements();
            degrees[i] = node.size();
        }
        // path is the depth-first call stack; stack is Tarjan's stack of nodes not yet placed in a
        // component.
        var path = new int[size];
        var stack = new int[size];
        int pathSize = 0;
        int stackSize = 0;
        int serial = 0;
        int id = 0;
        for (int root = 0; root < size; root++) {
            if (index[root] >= 0)
                continue;
            path[pathSize++] = root;
            stack[stackSize++] = root;
            low[root] = index[root] = serial++;
            while (pathSize > 0) {
                int node = path[pathSize - 1];
                if (next[node] < degrees[node]) {
                    int child = adjacency[node][next[node]++];
                    if (index[child] < 0) {
                        path[pathSize++] = child;
                        stack[stackSize++] = child;
                        low[child] = index[child] = serial++;
                    } else if (component[child] < 0) {
                        // A visited child that has no component yet is still on the stack, so it
                        // lowers the node's low link; children in finished components are ignored.
                        low[node] = Math.min(low[node], index[child]);
                    }
                    continue;
                }
                // Once all edges are done, the node is popped and its low link is passed up to its
                // parent.
                if (--pathSize > 0) {
                    int parent = path[pathSize - 1];
                    low[parent] = Math.min(low[parent], low[node]);
                }
                // A node whose low link equals its own index roots a component, and every node
                // above it on the stack belongs to that component.
                if (low[node] == index[node]) {
                    while (true) {
                        int member = stack[--stackSize];
                        component[member] = id;
                        if (member == node)
                            break;
                    }
                    id++;
                }
            }
        }
        return component;
    }

    /**
     * Groups active patterns by component in ascending id order and skips ids that hold only
     * materials. Because ids follow completion order, producer groups come before the groups that
     * consume their outputs. With no active patterns the result is empty.
     */
    ObjectArrayList<ObjectArrayList<IPatternDetails>> producerOrder() {
        int maximum = -1;
        for (int id : resourceComponents) {
            maximum = Math.max(maximum, id);
        }
        var groups = new Object[maximum + 1];
        Object[] patterns = orderedPatterns.elements();
        for (int i = 0; i < resourceComponents.length; i++) {
            int id = resourceComponents[i];
            var group = (ObjectArrayList<IPatternDetails>) groups[id];
            if (group == null) {
                group = new ObjectArrayList<>();
                groups[id] = group;
            }
            group.add((IPatternDetails) patterns[i]);
        }
        var result = new ObjectArrayList<ObjectArrayList<IPatternDetails>>();
        for (var value : groups) {
            if (value != null) {
                result.add((ObjectArrayList<IPatternDetails>) value);
            }
        }
        return result;
    }

    /**
     * Returns the largest claim on key held by a pattern with crafts left. It returns 0 when the
     * key has no seed or the consumer shares the seed's component.
     */
    public long reserved(IPatternDetails consumer, AEKey key) {
        var seed = seeds.get(key);
        if (seed == null || components.getInt(consumer) == seed.component)
            return 0;
        // Claims whose pattern is done are dropped for good by moving first past them.
        while (seed.first < seed.claimCount) {
            var claim = (Claim) seed.claimElements[seed.first];
            if (remaining.applyAsLong(claim.pattern) > 0)
                return claim.amount;
            seed.first++;
        }
        return 0;
    }

    boolean hasCycles() {
        return !seeds.isEmpty();
    }

    boolean isCyclicPattern(IPatternDetails pattern) {
        return components.containsKey(pattern);
    }

    int componentId(IPatternDetails pattern) {
        return components.getInt(pattern);
    }

    /**
     * Works like reserved, but the caller names the exempt patterns: included must be sorted
     * ascending for the binary search, and ids maps patterns to those numbers. It scans from the
     * start without moving the cursor and returns the largest live claim held by a pattern not in
     * included.
     */
    long reservedOutside(Reference2IntMap<IPatternDetails> ids, int[] included, AEKey key) {
        var seed = seeds.get(key);
        if (seed == null)
            return 0;
        for (int i = 0; i < seed.claimCount; i++) {
            var claim = (Claim) seed.claimElements[i];
            if (Arrays.binarySearch(included, ids.getInt(claim.pattern)) < 0 && remaining.applyAsLong(claim.pattern) > 0)
                return claim.amount;
        }
        return 0;
    }

    /**
     * Sums amount times remaining crafts over every claim, saturating at Long.MAX_VALUE and
     * treating negative counts as 0. Example: claims of 8 and 3 with 2 and 0 crafts left give 16.
     */
    long reservedForPlanning(IPatternDetails consumer, AEKey key) {
        var seed = seeds.get(key);
        if (seed == null || components.getInt(consumer) == seed.component)
            return 0;
        long total = 0;
        for (int i = 0; i < seed.claimCount; i++) {
            var claim = (Claim) seed.claimElements[i];
            total = LongMath.saturatedAdd(total,
                    LongMath.saturatedMultiply(claim.amount, Math.max(0, remaining.applyAsLong(claim.pattern))));
        }
        return total;
    }

    /**
     * Any cyclic pattern not in singlePatternCycles shares its component with another pattern, so
     * the size difference detects such cycles.
     */
    boolean hasMultiPatternCycles() {
        return components.size() > singlePatternCycles.size();
    }

    boolean isSinglePatternCycle(IPatternDetails pattern) {
        return singlePatternCycles.contains(pattern);
    }

    /**
     * Wraps an inventory so that consumer's extractions leave the reserve for each key in place;
     * without seeds, the inventory is returned as is.
     */
    public ICraftingInventory protect(IPatternDetails consumer, ICraftingInventory inventory) {
        return seeds.isEmpty() ? inventory : new ICraftingInventory() {
            @Override
            public void insert(AEKey what, long amount, Actionable mode) {
                inventory.insert(what, amount, mode);
            }

            @Override
            public long extract(AEKey what, long amount, Actionable mode) {
                // reserved may advance the seed cursor as a side effect of this call.
                long reserve = reserved(consumer, what);
                if (reserve > 0) {
                    // Measures the full stock with a simulated extract, then allows only what
                    // exceeds the reserve, clamped between 0 and the requested amount. Example: a
                    // stock of 10, a reserve of 8 and a request of 5 give 2.
                    amount = Math.clamp(inventory.extract(what, Long.MAX_VALUE, Actionable.SIMULATE) - reserve, 0,
                            amount);
                }
                return inventory.extract(what, amount, mode);
            }

            @Override
            public Iterable<AEKey> findFuzzyTemplates(AEKey input) {
                return inventory.findFuzzyTemplates(input);
            }
        };
    }
}
