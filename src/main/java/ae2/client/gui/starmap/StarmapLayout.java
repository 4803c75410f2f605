/*
 * Computes and keeps map positions for starmap nodes. arrange lays out a whole chart in several
 * steps. It sorts the nodes into a stable order and splits them into connected components whose
 * link lists record direction. Nodes known from the last layout keep their coordinates, and partly
 * known components grow outward around them. Wholly new components are packed into skyline
 * columns, using geometries taken from a shared cache or solved on demand. arrangeChanges handles
 * batches of added and removed nodes incrementally, and repairRemoteLinks pulls far-off groups
 * back toward their component. Final positions are recorded through remember, which keeps the
 * spatial grid, coordinate sums and signature that later calls read.
 */
package ae2.client.gui.starmap;

import ae2.util.ListIteration;

import com.google.common.hash.Hashing;

import it.unimi.dsi.fastutil.HashCommon;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayFIFOQueue;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ReferenceLinkedOpenHashSet;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;

/** Places starmap nodes on the map and caches computed component layouts. */
final class StarmapLayout {
    /**
     * Minimum distance kept between node centres by both hasRoom checks, separateNodes and
     * enforceSpacing. It is also the Occupied cell size, so any node closer than this lies in the
     * 3×3 cells around a point.
     */
    static final int SPACING = 48;
    /**
     * Integer arithmetic makes this 64. It is the width of one skyline column, the margin kept
     * below packed components, and the radial step of the island spiral in arrangeChanges.
     */
    private static final int GAP = SPACING * 4 / 3;
    /**
     * Preferred link length in solved layouts, and the base radius of several outward search
     * spirals.
     */
    private static final int LINK_LENGTH = 62;
    /**
     * A node closer than this to the inside of a link segment is charged by clearancePenalty.
     */
    private static final int LINE_CLEARANCE = 27;
    /**
     * 98304 weight units, applied separately to GEOMETRIES and to PACKINGS.
     */
    private static final int CACHE_BUDGET = 96 * 1024;

    /**
     * Component layouts keyed by Topology, shared by all instances and kept in access order. A hit
     * moves the entry to the end and eviction removes from the front, so the least recently used
     * entry leaves first. Every access holds the map's monitor.
     */
    private static final Object2ObjectLinkedOpenHashMap<Topology, Geometry> GEOMETRIES
            = new Object2ObjectLinkedOpenHashMap<>();
    /**
     * Whole-chart coordinates keyed by the hex digest from identity. Access order, eviction and
     * locking work as in GEOMETRIES.
     */
    private static final Object2ObjectLinkedOpenHashMap<String, PackedChart> PACKINGS
            = new Object2ObjectLinkedOpenHashMap<>();
    /**
     * Sum of topology.weight() over the GEOMETRIES entries; it changes only under that map's lock.
     */
    private static int cachedWeight;
    /**
     * Sum of PackedChart weights in PACKINGS, brought back to CACHE_BUDGET or below after each
     * store.
     */
    private static int packedWeight;
    /**
     * Nodes whose clearance was lowered by a single-node remember. The bulk remember empties it at
     * the end, so it only gains entries during incremental updates.
     */
    final ReferenceOpenHashSet<StarmapChart.Node> resized = new ReferenceOpenHashSet<>();
    /**
     * The node last recorded for each id. An empty map means there is no earlier layout, and both
     * arrange paths then start from scratch.
     */
    private final Object2ObjectOpenHashMap<StarmapChart.NodeId, StarmapChart.Node> previous
            = new Object2ObjectOpenHashMap<>();
    private final Occupied occupied = new Occupied();
    /**
     * Running sums of recorded coordinates; arrangeChanges divides them by the recorded count to
     * get the centroid that unlinked new nodes spiral around.
     */
    private double sumX;
    private double sumY;
    /**
     * Sum of positionHash over the recorded nodes. The sum does not depend on recording order, and
     * wrapping long arithmetic lets a subtraction remove one node exactly, as long as that node
     * still has the coordinates it was added with.
     */
    private long signature;

    /**
     * Hashes the name hash, the kind and the coordinates rounded to 1/1024 unit, so x = 1.5
     * contributes 1536 and sub-rounding moves leave the hash unchanged.
     */
    private static long positionHash(StarmapChart.Node node) {
        return Hashing.murmur3_128().newHasher()
                .putInt(node.layoutName.hashCode())
                .putInt(node.id.kind())
                .putLong(Math.round(node.x * 1024))
                .putLong(Math.round(node.y * 1024))
                .hash()
                .asLong();
    }

    /**
     * Compares the squared distance with the squared normal reach, max(496, 96·√nodes), the same
     * threshold compactRemoteGroups uses. Up to 26 nodes the floor of 496 applies; 100 nodes give
     * 960.
     */
    static boolean remoteLink(StarmapChart.Node a, StarmapChart.Node b, int nodes) {
        var normalReach = Math.max(LINK_LENGTH * 8, SPACING * 2 * Math.sqrt(nodes));
        return square(a.x - b.x) + square(a.y - b.y) > normalReach * normalReach;
    }

    /**
     * Union-find root lookup with path halving: each step points a node at its grandparent.
     * parents[v] == v marks a root.
     */
    private static int root(int[] parents, int value) {
        while (parents[value] != value) {
            parents[value] = parents[parents[value]];
            value = parents[value];
        }
        return value;
    }

    /**
     * Builds the PACKINGS key from every input of the packed result: each sorted node's name, kind
     * and occurrence, then each component's node count, member indexes and oriented links. Equal
     * inputs give equal keys.
     */
    private static String identity(StarmapChart.Node[] ordered, ObjectArrayList<Cluster> groups) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            for (var node : ordered) {
                // The byte length goes in before the name, so neighbouring names cannot merge into
                // the same byte stream.
                var label = node.layoutName.getBytes(StandardCharsets.UTF_8);
                addInt(digest, label.length);
                digest.update(label);
                addInt(digest, node.id.kind());
                addInt(digest, node.id.occurrence());
            }
            for (var group : groups) {
                addInt(digest, group.topology.nodes);
                for (int i = 0; i < group.topology.nodes; i++) {
                    addInt(digest, group.members[i]);
                }
                addInt(digest, group.topology.links.length);
                for (var link : group.topology.links) {
                    addInt(digest, (int) (link >> 32));
                    addInt(digest, (int) link);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Feeds the four bytes of value in big-endian order.
     */
    private static void addInt(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    /**
     * Puts a in the high 32 bits and b in the low 32. The mask stops a negative b from
     * sign-extending over a, so pair(-1, 2) is 0xFFFFFFFF00000002, and (int)(p >> 32) and (int) p
     * recover the two halves. Links and grid-cell keys both use this packing.
     */
    private static long pair(int a, int b) {
        return ((long) a << 32) | (b & 0xFFFFFFFFL);
    }

    /**
     * Maps each added node's id to a removed node whose rowId or layoutId equals the added node's
     * layoutId, so a node that reappears under a new id keeps its old spot. Ids of 0 never match.
     */
    private static Object2ObjectOpenHashMap<StarmapChart.NodeId, StarmapChart.Node> replacements(
            Collection<StarmapChart.Node> removed,
            ObjectArrayList<StarmapChart.Node> added
    ) {
        var result = new Object2ObjectOpenHashMap<StarmapChart.NodeId, StarmapChart.Node>();
        var anchors = new Int2ObjectOpenHashMap<StarmapChart.Node>();
        for (var old : removed) {
            if (old.rowId != 0) {
                anchors.put(old.rowId, old);
            }
            if (old.layoutId != 0) {
                anchors.put(old.layoutId, old);
            }
        }
        for (int i = 0; i < added.size(); i++) {
            var node = added.get(i);
            if (node.layoutId == 0) {
                continue;
            }
            // On a hit, both keys of the old node are dropped, so no later added node can claim
            // the same removed node.
            var anchor = anchors.get(node.layoutId);
            if (anchor != null) {
                result.put(node.id, anchor);
                anchors.remove(anchor.rowId);
                anchors.remove(anchor.layoutId);
            }
        }
        return result;
    }

    /**
     * Places the unpositioned members of a partly retained component, growing outward
     * breadth-first from the retained ones. Each new member goes to the cheapest free sample near
     * the centroid of its placed neighbours. It then enters occupied so later samples avoid it.
     * The component is connected, so every member is reached.
     */
    private static void extend(
            Cluster group,
            StarmapChart.Node[] ordered,
            boolean[] retained,
            Occupied occupied
    ) {
        int n = group.topology.nodes;
        double[] x = new double[n];
        double[] y = new double[n];
        // NaN in x marks a member that has no position yet; y stays 0 and is never tested.
        Arrays.fill(x, Double.NaN);
        var queue = new IntArrayList(n);
        for (int i = 0; i < n; i++) {
            int member = group.members[i];
            if (retained[member]) {
                var node = ordered[member];
                x[i] = node.x;
                y[i] = node.y;
                queue.add(i);
            }
        }
        var neighbors = group.topology.neighbors();
        // queue is also the placed list: a member is appended once, at the moment it gets a
        // position.
        for (int head = 0; head < queue.size(); head++) {
            int node = queue.getInt(head);
            for (int neighbor : neighbors[node]) {
                if (!Double.isNaN(x[neighbor])) {
                    continue;
                }
                double cx = 0;
                double cy = 0;
                int anchors = 0;
                // The centroid uses all placed neighbours of the new member. The member being
                // expanded is one of them, so anchors is at least 1 and the division never has a
                // zero divisor.
                for (int candidate : neighbors[neighbor]) {
                    if (!Double.isNaN(x[candidate])) {
                        cx += x[candidate];
                        cy += y[candidate];
                        anchors++;
                    }
                }
                cx /= anchors;
                cy /= anchors;
                double best = Double.POSITIVE_INFINITY;
                var candidate = ordered[group.members[neighbor]];
                // Ring 0 tests the centroid itself and ring 1 tests sixteen points at LINK_LENGTH.
                // Rings further out are tried only while no sample had room. The best point so far
                // is written straight into the node.
                for (int ring = 0; ring <= 1 || !Double.isFinite(best); ring++) {
                    double radius = ring * LINK_LENGTH;
                    int samples = ring == 0 ? 1 : 16;
                    for (int i = 0; i < samples; i++) {
                        // Offsetting the start angle by the member index makes different members
                        // sample different directions.
                        double angle = neighbor * 2.399963229728653 + i * (Math.PI * 2 / samples);
                        double px = cx + radius * Math.cos(angle);
                        double py = cy + radius * Math.sin(angle);
                        if (!occupied.hasRoom(px, py)) {
                            continue;
                        }
                        double cost = placementCost(neighbor, px, py, x, y, neighbors[neighbor], group.topology);
                        if (cost < best) {
                            best = cost;
                            candidate.x = px;
                            candidate.y = py;
                        }
                    }
                }
                x[neighbor] = candidate.x;
                y[neighbor] = candidate.y;
                occupied.add(candidate);
                queue.add(neighbor);
            }
        }
    }

    /**
     * Gives a small topology its starting layout. Nodes are ranked in breadth-first order from a
     * lowest-degree node, and each rank is laid onto a Hilbert curve, so consecutive ranks land in
     * adjacent cells. Nodes with four or more links are then moved to their neighbours' centroid.
     */
    private static void seed(int[][] neighbors, double[] x, double[] y) {
        int n = neighbors.length;
        int start = 0;
        for (int i = 1; i < n; i++) {
            if (neighbors[i].length < neighbors[start].length) {
                start = i;
            }
        }
        // Smallest power of two whose square holds n points: n = 10 gives side 4, a 16-cell curve.
        int side = 1;
        while ((long) side * side < n) {
            side *= 2;
        }
        int[] queue = new int[n];
        boolean[] seen = new boolean[n];
        seen[start] = true;
        queue[0] = start;
        int tail = 1;
        int nextUnseen = 0;
        for (int rank = 0; rank < n; rank++) {
            // When the queue runs out before n nodes are ranked, the rest are unreachable, so the
            // lowest unseen index starts a new run.
            if (rank == tail) {
                while (seen[nextUnseen]) {
                    nextUnseen++;
                }
                seen[nextUnseen] = true;
                queue[tail++] = nextUnseen;
            }
            int node = queue[rank];
            placeOnCurve(node, rank, side, x, y);
            for (int neighbor : neighbors[node]) {
                if (!seen[neighbor]) {
                    seen[neighbor] = true;
                    queue[tail++] = neighbor;
                }
            }
        }
        // Hubs are averaged in index order over current coordinates, so a later hub sees any
        // earlier hub already moved.
        for (int i = 0; i < n; i++) {
            if (neighbors[i].length < 4) {
                continue;
            }
            double sumX = 0;
            double sumY = 0;
            for (int neighbor : neighbors[i]) {
                sumX += x[neighbor];
                sumY += y[neighbor];
            }
            x[i] = sumX / neighbors[i].length;
            y[i] = sumY / neighbors[i].length;
        }
    }

    /**
     * Turns a distance along a Hilbert curve into grid cell (u, v), rotating and reflecting at
     * each level. It then maps the cell to map units through fixed coefficients and LINK_LENGTH.
     * With side 2, ranks 0 to 3 give (0,0), (0,1), (1,1), (1,0). Rank 0 ends at x = 0, y = 5
     * because of the jitter term.
     */
    private static void placeOnCurve(int node, int rank, int side, double[] x, double[] y) {
        int u = 0;
        int v = 0;
        int index = rank;
        for (int size = 1; size < side; size *= 2) {
            int rx = 1 & (index >>> 1);
            int ry = 1 & (index ^ rx);
            if (ry == 0) {
                if (rx == 1) {
                    u = size - 1 - u;
                    v = size - 1 - v;
                }
                int swap = u;
                u = v;
                v = swap;
            }
            u += size * rx;
            v += size * ry;
            index >>>= 2;
        }
        // The rank-dependent offset of up to 5 units keeps points off an exact lattice.
        double jitter = rank * 2.399963229728653;
        x[node] = (u * 0.94 - v * 0.34) * LINK_LENGTH + Math.sin(jitter) * 5.0;
        y[node] = (u * 0.34 + v * 0.94) * LINK_LENGTH + Math.cos(jitter) * 5.0;
    }

    /**
     * Relaxes each node's distance to nodes up to four links away toward 62, 106.64, 151.28 or
     * 195.92 for depths 1 to 4. There are 32 passes, and each one sweeps in the opposite direction
     * to the last. Both nodes of a pair move.
     */
    private static void spreadBranches(int[][] neighbors, double[] x, double[] y) {
        int n = neighbors.length;
        int[] seen = new int[n];
        int[] depths = new int[n];
        // The queue length caps each search at min(n, 32) nodes, root included.
        int[] queue = new int[Math.min(n, 32)];
        for (int pass = 0; pass < 32; pass++) {
            // seen stores the root that last marked a node. Each root appears once per pass, so
            // one fill per pass is enough.
            Arrays.fill(seen, -1);
            for (int source = 0; source < n; source++) {
                int root = pass % 2 == 0 ? source : n - source - 1;
                queue[0] = root;
                depths[root] = 0;
                seen[root] = root;
                int tail = 1;
                for (int head = 0; head < tail && tail < queue.length; head++) {
                    int node = queue[head];
                    int depth = depths[node] + 1;
                    // Breadth-first order puts every later head at this depth or deeper, so the
                    // whole search can stop.
                    if (depth > 4) {
                        break;
                    }
                    for (int neighbor : neighbors[node]) {
                        if (tail == queue.length) {
                            break;
                        }
                        if (seen[neighbor] == root) {
                            continue;
                        }
                        seen[neighbor] = root;
                        depths[neighbor] = depth;
                        queue[tail++] = neighbor;
                        double dx = x[neighbor] - x[root];
                        double dy = y[neighbor] - y[root];
                        double distance = Math.hypot(dx, dy);
                        if (distance < 1.0e-6) {
                            continue;
                        }
                        double target = LINK_LENGTH * (1 + 0.72 * (depth - 1));
                        // The error is divided by depth squared, clamped to ±25 and scaled by
                        // 0.22, so one pair moves each node at most 5.5 units. A positive error
                        // pulls the pair together: a depth-1 pair 82 apart moves each node 4.4
                        // toward the other.
                        double force = Math.clamp((distance - target) / (depth * depth), -25, 25) * 0.22 / distance;
                        x[root] += dx * force;
                        y[root] += dy * force;
                        x[neighbor] -= dx * force;
                        y[neighbor] -= dy * force;
                    }
                }
            }
        }
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Charges point p for lying near segment a–b. The charge is zero unless p projects strictly
     * between the ends; otherwise it is 6 times the squared shortfall below LINE_CLEARANCE. A
     * point 17 units off a link's middle costs 6·10² = 600.
     */
    private static double clearancePenalty(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax;
        double dy = by - ay;
        double lengthSq = dx * dx + dy * dy;
        double along = (px - ax) * dx + (py - ay) * dy;
        // A zero-length segment gives along = 0 and returns here, before the division below.
        if (along <= 0 || along >= lengthSq) {
            return 0;
        }
        double distance = Math.abs(dx * (py - ay) - dy * (px - ax)) / Math.sqrt(lengthSq);
        return 6 * square(Math.max(0, LINE_CLEARANCE - distance));
    }

    /**
     * Cross product: positive on one side of the line a→b, negative on the other, zero on it.
     */
    private static double side(double ax, double ay, double bx, double by, double px, double py) {
        return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
    }

    /**
     * Scores putting node at (px, py) against the placed nodes, those whose x is not NaN; lower is
     * better. Small topologies (checkCrossings) also pay for crowding other nodes and for nodes
     * lying near the new links. They pay too for the node lying near existing links and for each
     * proper crossing.
     */
    private static double placementCost(
            int node,
            double px,
            double py,
            double[] x,
            double[] y,
            int[] neighbors,
            Topology topology
    ) {
        double cost = 0;
        // A neighbour at distance 72 adds (72 − 62)² = 100.
        for (int neighbor : neighbors) {
            if (!Double.isNaN(x[neighbor])) {
                cost += square(Math.hypot(px - x[neighbor], py - y[neighbor]) - LINK_LENGTH);
            }
        }
        if (topology.checkCrossings()) {
            for (int i = 0; i < x.length; i++) {
                if (i == node || Double.isNaN(x[i])) {
                    continue;
                }
                // Another node 38 away adds 20·10² = 2000.
                cost += 20 * square(Math.max(0, SPACING - Math.hypot(px - x[i], py - y[i])));
            }
            // Charges placed nodes that sit near the segment from the candidate point to each
            // placed neighbour.
            for (int neighbor : neighbors) {
                if (Double.isNaN(x[neighbor])) {
                    continue;
                }
                for (int i = 0; i < x.length; i++) {
                    if (i == node || i == neighbor || Double.isNaN(x[i])) {
                        continue;
                    }
                    cost += clearancePenalty(x[i], y[i], px, py, x[neighbor], y[neighbor]);
                }
            }
            // Links that touch the node are skipped, because they move with it.
            for (var link : topology.links) {
                int a = (int) (link >> 32);
                int b = (int) link;
                if (a == node || b == node || Double.isNaN(x[a]) || Double.isNaN(x[b])) {
                    continue;
                }
                cost += clearancePenalty(px, py, x[a], y[a], x[b], y[b]);
                double nodeSide = side(x[a], y[a], x[b], y[b], px, py);
                for (int neighbor : neighbors) {
                    // A proper crossing needs both pairs of endpoints strictly on opposite sides
                    // of the other segment's line. Touching or collinear cases give a zero product
                    // and are not charged. Each crossing adds a flat 3844.
                    if (neighbor != a && neighbor != b
                            && nodeSide * side(x[a], y[a], x[b], y[b], x[neighbor], y[neighbor]) < 0
                            && side(px, py, x[neighbor], y[neighbor], x[a], y[a])
                            * side(px, py, x[neighbor], y[neighbor], x[b], y[b]) < 0) {
                        cost += 3_844;
                    }
                }
            }
        }
        return cost;
    }

    /**
     * Greedy local search for small topologies. In each of nine passes, every node tries eight
     * compass moves at the current step and keeps the lowest placementCost; ties keep it in place.
     * Updates happen in place, so later nodes see earlier moves.
     */
    private static void untangle(Topology topology, int[][] neighbors, double[] x, double[] y) {
        int n = topology.nodes;
        if (n < 3 || !topology.checkCrossings()) {
            return;
        }
        for (int pass = 0; pass < 9; pass++) {
            // pass / 2 is integer division, giving steps 62, 62, 31, 31, 15.5, 15.5, 7.75, 7.75
            // and 3.875.
            double step = (double) LINK_LENGTH / (1 << pass / 2);
            for (int source = 0; source < n; source++) {
                int node = pass % 2 == 0 ? source : n - 1 - source;
                double ox = x[node];
                double oy = y[node];
                double bestX = ox;
                double bestY = oy;
                double best = placementCost(node, ox, oy, x, y, neighbors[node], topology);
                for (int direction = 0; direction < 8; direction++) {
                    double angle = direction * Math.PI / 4;
                    double px = ox + Math.cos(angle) * step;
                    double py = oy + Math.sin(angle) * step;
                    double cost = placementCost(node, px, py, x, y, neighbors[node], topology);
                    if (cost < best) {
                        best = cost;
                        bestX = px;
                        bestY = py;
                    }
                }
                x[node] = bestX;
                y[node] = bestY;
            }
        }
    }

    /**
     * One sweep that pushes apart pairs closer than SPACING, using a hash grid of SPACING-wide
     * cells. Each node is compared only with nodes inserted earlier in the sweep, so each pair is
     * handled once. It returns whether any pair was closer than SPACING − 0.25. cells needs a
     * negative default return value, which solve sets.
     */
    private static boolean separateNodes(double[] x, double[] y, Long2IntOpenHashMap cells, int[] next) {
        boolean overlapping = false;
        cells.clear();
        for (int i = 0; i < x.length; i++) {
            int cx = (int) Math.floor(x[i] / SPACING);
            int cy = (int) Math.floor(y[i] / SPACING);
            for (int u = cx - 1; u <= cx + 1; u++) {
                for (int v = cy - 1; v <= cy + 1; v++) {
                    // cells holds each cell's latest node, and next links to the one before it; a
                    // negative value ends the chain.
                    for (int other = cells.get(pair(u, v)); other >= 0; other = next[other]) {
                        double dx = x[other] - x[i];
                        double dy = y[other] - y[i];
                        double squared = dx * dx + dy * dy;
                        if (squared >= SPACING * SPACING) {
                            continue;
                        }
                        // Coincident nodes get a tiny x offset so the push has a direction; each
                        // then moves 24 units, leaving them 48 apart.
                        if (squared < 1.0e-12) {
                            dx = 1.0e-6;
                            dy = 0;
                            squared = 1.0e-12;
                        }
                        overlapping |= squared < square(SPACING - 0.25);
                        // Each node moves half the shortfall, so the pair ends exactly SPACING
                        // apart. At distance 40, scale = 0.5·(48/40 − 1) = 0.1, so each node moves
                        // 4.
                        double scale = 0.5 * (SPACING / Math.sqrt(squared) - 1);
                        x[other] += dx * scale;
                        y[other] += dy * scale;
                        x[i] -= dx * scale;
                        y[i] -= dy * scale;
                    }
                }
            }
            // The node is inserted at its cell after the pushes. put returns the previous head, or
            // −1, and that becomes the node's successor.
            next[i] = cells.put(pair((int) Math.floor(x[i] / SPACING), (int) Math.floor(y[i] / SPACING)), i);
        }
        return overlapping;
    }

    /**
     * Lays out large topologies by multilevel coarsening. While more than 32 nodes remain, nodes
     * merge in pairs and their masses add. The coarsest graph starts on a spiral and is relaxed.
     * Each level is then expanded by splitting groups around their parent's spot and relaxed
     * again. Dense areas are finally scaled apart, and enforceSpacing removes overlaps.
     */
    private static void arrangeFamilies(int[][] neighbors, double[] x, double[] y) {
        var levels = new ObjectArrayList<Level>();
        var mass = new int[x.length];
        Arrays.fill(mass, 1);
        while (neighbors.length > 32) {
            int n = neighbors.length;
            var parent = new int[n];
            Arrays.fill(parent, -1);
            int groups = 0;
            // Each unmatched node pairs with its unmatched neighbour of lowest degree, taking the
            // first one on ties.
            for (int node = 0; node < n; node++) {
                if (parent[node] >= 0) {
                    continue;
                }
                int partner = -1;
                for (int neighbor : neighbors[node]) {
                    if (parent[neighbor] < 0
                            && (partner < 0 || neighbors[neighbor].length < neighbors[partner].length)) {
                        partner = neighbor;
                    }
                }
                if (partner >= 0) {
                    parent[partner] = parent[node] = groups++;
                }
            }
            // Nodes left without a free neighbour are paired in index order whatever their links,
            // leaving at most one alone. The graph therefore shrinks to ceil(n/2) groups: 100
            // nodes become 50, then 25.
            int unmatched = -1;
            for (int node = 0; node < n; node++) {
                if (parent[node] >= 0) {
                    continue;
                }
                if (unmatched < 0) {
                    unmatched = node;
                } else {
                    parent[unmatched] = parent[node] = groups++;
                    unmatched = -1;
                }
            }
            if (unmatched >= 0) {
                parent[unmatched] = groups++;
            }
            // Each level keeps the finer graph, its masses and the node-to-group map needed to
            // expand it later.
            levels.add(new Level(neighbors, mass, parent));

            // Links between different groups are kept once each as (smaller, larger) pairs; links
            // inside a group disappear.
            var edges = new LongOpenHashSet();
            var degree = new int[groups];
            var coarseMass = new int[groups];
            for (int node = 0; node < n; node++) {
                int a = parent[node];
                coarseMass[a] += mass[node];
                for (int neighbor : neighbors[node]) {
                    int b = parent[neighbor];
                    if (a < b && edges.add(pair(a, b))) {
                        degree[a]++;
                        degree[b]++;
                    }
                }
            }
            var coarse = new int[groups][];
            for (int i = 0; i < groups; i++) {
                coarse[i] = new int[degree[i]];
            }
            Arrays.fill(degree, 0);
            for (var iterator = edges.iterator(); iterator.hasNext();) {
                long edge = iterator.nextLong();
                int a = (int) (edge >>> 32);
                int b = (int) edge;
                coarse[a][degree[a]++] = b;
                coarse[b][degree[b]++] = a;
            }
            // Sorting makes neighbour order independent of the hash set's iteration order.
            for (var entries : coarse) {
                Arrays.sort(entries);
            }
            neighbors = coarse;
            mass = coarseMass;
        }

        double[] px = new double[mass.length];
        double[] py = new double[mass.length];
        // Spiral spacing grows with the square root of how many original nodes each coarse node
        // stands for: 100 nodes coarsened to 25 give 62·2 = 124.
        double scale = LINK_LENGTH * Math.sqrt((double) x.length / mass.length);
        for (int i = 0; i < px.length; i++) {
            // Coarse node i sits at radius scale·√i, with a small hash-based angle wobble that
            // repeats the same way on every run.
            double angle = i * 2.399963229728653 + 0.4 * Math.sin(HashCommon.mix(i));
            double radius = scale * Math.sqrt(i);
            px[i] = radius * Math.cos(angle);
            py[i] = radius * Math.sin(angle);
        }
        refineFamilies(neighbors, mass, px, py, 32);
        for (int level = levels.size() - 1; level >= 0; level--) {
            var fine = levels.get(level);
            double[] fx = new double[fine.mass.length];
            double[] fy = new double[fine.mass.length];
            var first = new boolean[mass.length];
            for (int node = 0; node < fx.length; node++) {
                int parent = fine.parent[node];
                // The split angle comes from a hash that mixes the parent index with the level,
                // mapped onto [0, 2π) by dividing its unsigned value by 2³².
                double angle = Integer.toUnsignedLong(HashCommon.mix(parent ^ level * -1640531527))
                        * (2 * Math.PI / (1L << 32));
                double radius = 23.56 * Math.sqrt(fine.mass[node]);
                // A parent's first child goes along the direction and its second along the
                // opposite, at a distance that grows with √mass.
                double direction = first[parent] ? -1 : 1;
                first[parent] = true;
                fx[node] = px[parent] + direction * radius * Math.cos(angle);
                fy[node] = py[parent] + direction * radius * Math.sin(angle);
            }
            px = fx;
            py = fy;
            mass = fine.mass;
            refineFamilies(fine.neighbors, mass, px, py, 12);
        }
        System.arraycopy(px, 0, x, 0, x.length);
        System.arraycopy(py, 0, y, 0, y.length);
        // Counts nodes per 248-wide square. addTo returns the old count, so adding 1 gives the new
        // one.
        double cell = LINK_LENGTH * 4.0;
        var density = new Long2IntOpenHashMap(x.length);
        int peak = 1;
        for (int i = 0; i < x.length; i++) {
            long key = pair((int) Math.floor(x[i] / cell), (int) Math.floor(y[i] / cell));
            peak = Math.max(peak, density.addTo(key, 1) + 1);
        }
        // A peak of 40 nodes in one square doubles every coordinate; a peak of 10 or fewer leaves
        // them unchanged.
        scale = Math.max(1, Math.sqrt(peak / 10.0));
        for (int i = 0; i < x.length; i++) {
            x[i] *= scale;
            y[i] *= scale;
        }
        enforceSpacing(x, y, new int[x.length]);
    }

    /**
     * Force-directed relaxation of disks whose radius grows with √mass. Overlapping disks repel,
     * linked disks attract toward 1.3 times their radius sum, and a weak pull draws everything
     * toward the origin. Forces are summed over a pass and applied together, so node order does
     * not bias a pass.
     */
    private static void refineFamilies(int[][] neighbors, int[] mass, double[] x, double[] y, int passes) {
        int n = x.length;
        double[] radius = new double[n];
        double[] dx = new double[n];
        double[] dy = new double[n];
        double cellSize = 0;
        for (int i = 0; i < n; i++) {
            // Mass 1 gives radius 34.72 and mass 4 gives twice that. Cells are as wide as the
            // largest diameter, so every overlapping pair lies in neighbouring cells.
            radius[i] = 34.720000000000006 * Math.sqrt(mass[i]);
            cellSize = Math.max(cellSize, 2 * radius[i]);
        }
        int[] next = new int[n];
        var cells = new Long2IntOpenHashMap(n);
        cells.defaultReturnValue(-1);
        for (int pass = 0; pass < passes; pass++) {
            Arrays.fill(dx, 0);
            Arrays.fill(dy, 0);
            cells.clear();
            for (int i = 0; i < n; i++) {
                int cx = (int) Math.floor(x[i] / cellSize);
                int cy = (int) Math.floor(y[i] / cellSize);
                for (int u = cx - 1; u <= cx + 1; u++) {
                    for (int v = cy - 1; v <= cy + 1; v++) {
                        for (int other = cells.get(pair(u, v)); other >= 0; other = next[other]) {
                            double vx = x[i] - x[other];
                            double vy = y[i] - y[other];
                            double distance = Math.hypot(vx, vy);
                            double desired = radius[i] + radius[other];
                            if (distance >= desired) {
                                continue;
                            }
                            if (distance < 1.0e-6) {
                                vx = 1.0e-6;
                                vy = 0;
                                distance = 1.0e-6;
                            }
                            // Two mass-1 disks 40 apart, where 69.44 is desired, are each pushed
                            // 0.48·29.44 ≈ 14.1 apart.
                            double force = (desired - distance) * 0.48 / distance;
                            dx[i] += vx * force;
                            dy[i] += vy * force;
                            dx[other] -= vx * force;
                            dy[other] -= vy * force;
                        }
                    }
                }
                next[i] = cells.put(pair(cx, cy), i);
            }
            for (int i = 0; i < n; i++) {
                for (int neighbor : neighbors[i]) {
                    if (i >= neighbor) {
                        continue;
                    }
                    double vx = x[neighbor] - x[i];
                    double vy = y[neighbor] - y[i];
                    double distance = Math.hypot(vx, vy);
                    if (distance < 1.0e-6) {
                        continue;
                    }
                    // Each link counts once (i < neighbor), and its pull is divided by the square
                    // root of the larger endpoint degree.
                    double force = 0.16 * (distance - 1.3 * (radius[i] + radius[neighbor])) / distance
                            / Math.sqrt(Math.max(neighbors[i].length, neighbors[neighbor].length));
                    dx[i] += vx * force;
                    dy[i] += vy * force;
                    dx[neighbor] -= vx * force;
                    dy[neighbor] -= vy * force;
                }
            }
            // The step is capped at 0.45 of the radius, about 15.6 units for mass 1.
            for (int i = 0; i < n; i++) {
                double vx = dx[i] - x[i] * 0.002;
                double vy = dy[i] - y[i] * 0.002;
                double limit = radius[i] * 0.45;
                double factor = Math.min(1, limit / Math.max(1.0e-6, Math.hypot(vx, vy)));
                x[i] += vx * factor;
                y[i] += vy * factor;
            }
        }
    }

    /**
     * Makes spacing exact. Nodes are taken in index order. Any node within SPACING of an earlier
     * node moves to the first free sample on growing rings around its spot. Earlier nodes never
     * move again, so afterwards every pair is at least SPACING apart. next must be at least as
     * long as x; its contents are overwritten.
     */
    private static void enforceSpacing(double[] x, double[] y, int[] next) {
        // A power-of-two bucket table at least twice x.length, so mask replaces a modulo. heads
        // and next hold index + 1, so 0 means empty.
        int[] heads = new int[HashCommon.arraySize(x.length, 0.5F)];
        int mask = heads.length - 1;
        for (int i = 0; i < x.length; i++) {
            double ox = x[i];
            double oy = y[i];
            if (!hasRoom(x, y, ox, oy, heads, next)) {
                // Ring k has radius 12k and 6k samples; rings keep growing until a sample has
                // room.
                done: for (int ring = 1;; ring++) {
                    double radius = ring * (SPACING / 4.0);
                    int samples = 6 * ring;
                    for (int sample = 0; sample < samples; sample++) {
                        double angle = i * 2.399963229728653 + sample * (Math.PI * 2 / samples);
                        double px = ox + radius * Math.cos(angle);
                        double py = oy + radius * Math.sin(angle);
                        if (hasRoom(x, y, px, py, heads, next)) {
                            x[i] = px;
                            y[i] = py;
                            break done;
                        }
                    }
                }
            }
            // Bucket is (mix(cellX) + cellY) & mask, because + binds tighter than &. Cells that
            // share a bucket only add distance checks.
            int cell = HashCommon.mix(Occupied.cell(x[i])) + Occupied.cell(y[i]) & mask;
            next[i] = heads[cell];
            heads[cell] = i + 1;
        }
    }

    /**
     * True when no node in the bucket table is strictly closer than SPACING to (px, py). Cells are
     * SPACING wide, so the 3×3 block covers every such node.
     */
    private static boolean hasRoom(
            double[] x,
            double[] y,
            double px,
            double py,
            int[] heads,
            int[] next
    ) {
        int cx = Occupied.cell(px);
        int cy = Occupied.cell(py);
        int mask = heads.length - 1;
        for (int u = cx - 1; u <= cx + 1; u++) {
            // base + v equals mix(u) + (cy + v), the same bucket formula used on insertion.
            int base = HashCommon.mix(u) + cy;
            for (int v = -1; v <= 1; v++) {
                for (int index = heads[base + v & mask] - 1; index >= 0; index = next[index] - 1) {
                    if (square(x[index] - px) + square(y[index] - py) < square(SPACING)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Union by size: the smaller tree goes under the larger root, which takes the combined size.
     */
    private static void join(int[] parent, int[] sizes, int a, int b) {
        a = root(parent, a);
        b = root(parent, b);
        if (a == b) {
            return;
        }
        if (sizes[a] < sizes[b]) {
            int swap = a;
            a = b;
            b = swap;
        }
        parent[b] = a;
        sizes[a] += sizes[b];
    }

    /**
     * Moves groups that sit far from a component's main body closer to it, and returns whether
     * anything moved. Nothing happens unless some link exceeds the normal reach. Nodes are joined
     * by links within reach and by lying within 248 of each other. The largest group stays put,
     * and each remote group is translated rigidly to the first nearby spot where all its nodes
     * have room.
     */
    static boolean compactRemoteGroups(long[] links, double[] x, double[] y) {
        if (links.length == 0) {
            return false;
        }
        double[] distances = new double[links.length];
        double longest = 0;
        for (int i = 0; i < links.length; i++) {
            int a = (int) (links[i] >>> 32);
            int b = (int) links[i];
            distances[i] = Math.hypot(x[a] - x[b], y[a] - y[b]);
            longest = Math.max(longest, distances[i]);
        }
        int n = x.length;
        double normalReach = Math.max(LINK_LENGTH * 8, SPACING * 2 * Math.sqrt(n));
        if (longest <= normalReach) {
            return false;
        }
        // After sorting, distances[length / 2] is the median, the upper one when the count is
        // even.
        Arrays.sort(distances);
        double localReach = LINK_LENGTH * 4.0;
        // reach is 2.5 times the median, clamped between 248 and normalReach. A median of 80 gives
        // 200, which is raised to 248.
        double reach = Math.max(localReach, Math.min(2.5 * distances[distances.length / 2], normalReach));

        int[] parent = new int[n];
        int[] sizes = new int[n];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
            sizes[i] = 1;
        }
        for (long link : links) {
            int a = (int) (link >>> 32);
            int b = (int) link;
            if (!(square(x[a] - x[b]) + square(y[a] - y[b]) > reach * reach)) {
                join(parent, sizes, a, b);
            }
        }

        // Nodes within localReach of each other join regardless of links. Cells are localReach
        // wide, so such pairs lie in neighbouring cells.
        var cells = new Long2IntOpenHashMap(n);
        cells.defaultReturnValue(-1);
        int[] spatialNext = new int[n];
        for (int i = 0; i < n; i++) {
            int cx = (int) Math.floor(x[i] / localReach);
            int cy = (int) Math.floor(y[i] / localReach);
            for (int u = cx - 1; u <= cx + 1; u++) {
                for (int v = cy - 1; v <= cy + 1; v++) {
                    for (int other = cells.get(pair(u, v)); other >= 0; other = spatialNext[other]) {
                        if (square(x[i] - x[other]) + square(y[i] - y[other]) <= localReach * localReach) {
                            join(parent, sizes, i, other);
                        }
                    }
                }
            }
            spatialNext[i] = cells.put(pair(cx, cy), i);
        }

        // core becomes the largest group; on ties the first one met wins, starting with node 0's
        // group.
        int core = root(parent, 0);
        double[] cx = new double[n];
        double[] cy = new double[n];
        double[] radius = new double[n];
        int[] members = new int[n];
        int[] nextMember = new int[n];
        Arrays.fill(members, -1);
        for (int i = 0; i < n; i++) {
            int group = root(parent, i);
            cx[group] += x[i];
            cy[group] += y[i];
            // members and nextMember form a linked list of each group's nodes, headed at its root
            // index.
            nextMember[i] = members[group];
            members[group] = i;
            if (sizes[group] > sizes[core]) {
                core = group;
            }
        }
        for (int i = 0; i < n; i++) {
            if (members[i] >= 0) {
                cx[i] /= sizes[i];
                cy[i] /= sizes[i];
            }
        }
        // A group's radius is the distance from its centroid to its farthest member.
        for (int i = 0; i < n; i++) {
            int group = root(parent, i);
            radius[group] = Math.max(radius[group], Math.hypot(x[i] - cx[group], y[i] - cy[group]));
        }

        var remote = new IntArrayList();
        for (int i = 0; i < n; i++) {
            if (members[i] < 0 || i == core) {
                continue;
            }
            // A group is remote when more than reach of empty space separates its bounding circle
            // from the core's.
            double limit = radius[core] + radius[i] + reach;
            if (Math.hypot(cx[i] - cx[core], cy[i] - cy[core]) > limit) {
                remote.add(i);
            }
        }
        if (remote.isEmpty()) {
            return false;
        }

        var moving = new boolean[n];
        for (int group : remote) {
            moving[group] = true;
        }
        // Bucket table of every node that stays put. Moved groups are added as they land, so later
        // groups avoid them.
        int[] heads = new int[HashCommon.arraySize(n, 0.5F)];
        int[] next = new int[n];
        int mask = heads.length - 1;
        for (int i = 0; i < n; i++) {
            if (!moving[root(parent, i)]) {
                int cell = HashCommon.mix(Occupied.cell(x[i])) + Occupied.cell(y[i]) & mask;
                next[i] = heads[cell];
                heads[cell] = i + 1;
            }
        }
        for (int group : remote) {
            double direction = Math.atan2(cy[group] - cy[core], cx[group] - cx[core]);
            int step = 0;
            while (true) {
                // The first candidate lies on the line from the core's centroid toward the
                // group's, LINK_LENGTH beyond the two radii. Each step turns by a fixed angle,
                // repeating every 32 steps, and reaches 62/32 = 1.9375 further out.
                double angle = direction + step % 32 * 2.399963229728653;
                double distance = radius[core] + radius[group] + LINK_LENGTH + step / 32.0 * LINK_LENGTH;
                double dx = cx[core] + Math.cos(angle) * distance - cx[group];
                double dy = cy[core] + Math.sin(angle) * distance - cy[group];
                boolean room = true;
                // A move counts only if every member has room. The group's own nodes are not in
                // the table, so they do not block themselves.
                for (int i = members[group]; i >= 0; i = nextMember[i]) {
                    if (!hasRoom(x, y, x[i] + dx, y[i] + dy, heads, next)) {
                        room = false;
                        break;
                    }
                }
                if (room) {
                    for (int i = members[group]; i >= 0; i = nextMember[i]) {
                        x[i] += dx;
                        y[i] += dy;
                        int cell = HashCommon.mix(Occupied.cell(x[i])) + Occupied.cell(y[i]) & mask;
                        next[i] = heads[cell];
                        heads[cell] = i + 1;
                    }
                    break;
                }
                step++;
            }
        }
        return true;
    }

    long signature() {
        return signature;
    }

    /**
     * Returns nodes whose grid cell lies in the view's cell range, which can include nodes up to
     * one cell outside the view. result is cleared and reused, and the returned iterable is either
     * result or all.
     */
    Iterable<StarmapChart.Node> inView(
            double cx,
            double cy,
            double halfWidth,
            double halfHeight,
            Collection<StarmapChart.Node> all,
            ObjectArrayList<StarmapChart.Node> result
    ) {
        int left = Occupied.cell(cx - halfWidth);
        int right = Occupied.cell(cx + halfWidth);
        int top = Occupied.cell(cy - halfHeight);
        int bottom = Occupied.cell(cy + halfHeight);
        // When the range has at least as many cells as there are nodes, the method returns every
        // node instead of scanning cells. Doubles keep the product from overflowing. A 480×480
        // view centred on the origin spans 11×11 = 121 cells, so charts of up to 121 nodes return
        // all.
        if ((right - (double) left + 1) * (bottom - (double) top + 1) >= all.size()) {
            return all;
        }
        result.clear();
        for (long cellX = left; cellX <= right; cellX++) {
            for (long cellY = top; cellY <= bottom; cellY++) {
                var cell = occupied.cells.get(pair((int) cellX, (int) cellY));
                if (cell != null) {
                    result.addAll(cell);
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds all tracking from nodes and recomputes clearances. resized is emptied again at the
     * end, so a bulk rebuild leaves it empty.
     */
    void remember(Collection<StarmapChart.Node> nodes) {
        previous.clear();
        occupied.cells.clear();
        resized.clear();
        sumX = 0;
        sumY = 0;
        signature = 0;
        for (var node : nodes) {
            remember(node);
        }
        resized.clear();
    }

    /**
     * Records one node: it is indexed by id, added to the grid with clearance updates, and added
     * to the coordinate sums and signature.
     */
    private void remember(StarmapChart.Node node) {
        previous.put(node.id, node);
        occupied.add(node, resized);
        sumX += node.x;
        sumY += node.y;
        signature += positionHash(node);
    }

    /**
     * Nearest point, on rings around center, that has no recorded node within SPACING.
     */
    StarmapChart.MapPoint freePointNear(StarmapChart.MapPoint center) {
        return occupied.freePointNear(center);
    }

    /**
     * Applies a batch of additions and removals. It returns true only when it fell back to a full
     * arrange. Otherwise nodes that reappear take their old spots, and nodes linked to recorded
     * ones go next to them in breadth-first order. Unlinked groups start on a spiral around the
     * centroid. Removed nodes must still have their recorded coordinates, because their grid cell
     * and hash are found from them.
     */
    boolean arrangeChanges(
            Collection<StarmapChart.Node> nodes,
            ObjectArrayList<StarmapChart.Node> added,
            ObjectArrayList<StarmapChart.Node> removed,
            boolean smallSnapshot
    ) {
        // A full rebuild happens when nothing is recorded, when smallSnapshot asks for one, or
        // when at least 256 nodes arrive and they number more than twice the recorded ones. 300
        // added to 100 recorded rebuilds; 300 added to 200 does not.
        if (previous.isEmpty() || smallSnapshot || added.size() >= 256 && added.size() > 2L * previous.size()) {
            arrange(nodes);
            return true;
        }

        ListIteration.forEach(removed, removedNode -> {
            previous.remove(removedNode.id);
            occupied.remove(removedNode);
            sumX -= removedNode.x;
            sumY -= removedNode.y;
            signature -= positionHash(removedNode);
        });

        // Centroid of what remains after removal; Math.max keeps the divisor at 1 when everything
        // was removed.
        double cx = sumX / Math.max(1, previous.size());
        double cy = sumY / Math.max(1, previous.size());
        if (added.isEmpty()) {
            return false;
        }
        // Insertion order decides which unlinked node starts the next island.
        var pending = new ReferenceLinkedOpenHashSet<StarmapChart.Node>(added);
        if (!removed.isEmpty()) {
            var replacements = replacements(removed, added);
            // Matched nodes copy the removed node's coordinates and are recorded at once, with no
            // room check.
            for (var iterator = pending.iterator(); iterator.hasNext();) {
                var replacement = iterator.next();
                var old = replacements.get(replacement.id);
                if (old == null) {
                    continue;
                }
                replacement.x = old.x;
                replacement.y = old.y;
                remember(replacement);
                iterator.remove();
            }
        }

        // Nodes that already have a recorded neighbour seed the breadth-first frontier.
        var frontier = new ObjectArrayFIFOQueue<StarmapChart.Node>();
        for (var candidate = pending.iterator(); candidate.hasNext();) {
            var node = candidate.next();
            for (var neighbor : node.adjacent.keySet()) {
                if (previous.containsKey(neighbor.id)) {
                    frontier.enqueue(node);
                    candidate.remove();
                    break;
                }
            }
        }

        int islands = 0;
        // The frontier is drained first; when it is empty, the oldest pending node starts a new
        // island.
        while (!frontier.isEmpty() || !pending.isEmpty()) {
            var node = frontier.isEmpty() ? pending.removeFirst() : frontier.dequeue();
            double x = 0;
            double y = 0;
            int count = 0;
            for (var neighbor : node.adjacent.keySet()) {
                // Pending neighbours join the frontier to be placed next, and recorded neighbours
                // pull the target. A neighbour queued but not yet placed counts as neither.
                if (pending.remove(neighbor)) {
                    frontier.enqueue(neighbor);
                } else if (previous.containsKey(neighbor.id)) {
                    x += neighbor.x;
                    y += neighbor.y;
                    count++;
                }
            }

            if (count > 0) {
                x /= count;
                y /= count;
            } else {
                // Island k is centred GAP·√k from the centroid: the first four lie at 0, 64, 90.5
                // and 110.9.
                double angle = islands * 2.399963229728653;
                double radius = GAP * Math.sqrt(islands++);
                x = cx + radius * Math.cos(angle);
                y = cy + radius * Math.sin(angle);
            }

            // Tries the target first, then a spiral of 16 points per turn that starts at
            // LINK_LENGTH and widens 3.875 per step. The name hash rotates the start angle.
            for (int step = 0;; step++) {
                double radius = step == 0 ? 0 : LINK_LENGTH * (1 + (step - 1) / 16.0);
                double angle = step * (Math.PI / 8) + node.layoutName.hashCode() * 0.01;
                node.x = x + radius * Math.cos(angle);
                node.y = y + radius * Math.sin(angle);
                if (occupied.hasRoom(node.x, node.y)) {
                    break;
                }
            }
            // Recording puts the node in occupied, so later nodes in the batch avoid it.
            remember(node);
        }
        return false;
    }

    /**
     * Full layout. Known nodes keep their recorded spots, and the rest are placed component by
     * component. A fresh layout can be served from PACKINGS, and results are stored there for
     * later calls.
     */
    void arrange(Collection<StarmapChart.Node> nodes) {
        var ordered = nodes.toArray(StarmapChart.Node[]::new);
        // The sort makes indexes, component order and cache keys independent of the collection's
        // iteration order.
        Arrays.sort(ordered, Comparator.<StarmapChart.Node, String>comparing(node -> node.layoutName)
                .thenComparingInt(node -> node.id.kind())
                .thenComparingInt(node -> node.id.occurrence()));

        // Identity map from node to sorted index. Every adjacent node is looked up here, so
        // adjacency must stay within nodes.
        var rank = new Reference2IntOpenHashMap<StarmapChart.Node>();
        for (int i = 0; i < ordered.length; i++) {
            rank.put(ordered[i], i);
        }
        var visited = new boolean[ordered.length];
        var localIndex = new int[ordered.length];
        var groups = new ObjectArrayList<Cluster>();
        // Breadth-first search over adjacency gathers each connected component, starting from the
        // lowest unvisited index.
        for (int root = 0; root < ordered.length; root++) {
            if (visited[root]) {
                continue;
            }
            var members = new IntArrayList();
            members.add(root);
            visited[root] = true;
            for (int cursor = 0; cursor < members.size(); cursor++) {
                var node = ordered[members.getInt(cursor)];
                for (var neighbor : node.adjacent.keySet()) {
                    int next = rank.getInt(neighbor);
                    if (!visited[next]) {
                        members.add(next);
                        visited[next] = true;
                    }
                }
            }
            // Ascending members make local indexes follow the global sorted order.
            members.sort(null);
            var memberIndexes = members.elements();
            for (int i = 0; i < members.size(); i++) {
                localIndex[memberIndexes[i]] = i;
            }
            var links = new LongArrayList();
            for (int i = 0; i < members.size(); i++) {
                var node = ordered[memberIndexes[i]];
                for (var neighbor : node.adjacent.keySet()) {
                    int other = localIndex[rank.getInt(neighbor)];
                    // Each unordered pair is added from its lower local index. When that node uses
                    // the other as input, the higher index goes in the high half, so components
                    // that differ only in direction get different topologies.
                    if (i < other) {
                        links.add(node.usesInput(neighbor) ? pair(other, i) : pair(i, other));
                    }
                }
            }
            // Sorts, then drops repeats in place within the backing array; count ends as the
            // number of distinct links.
            links.sort(null);
            var linkIds = links.elements();
            int count = 0;
            for (int i = 0; i < links.size(); i++) {
                long link = linkIds[i];
                if (count == 0 || linkIds[count - 1] != link) {
                    linkIds[count++] = link;
                }
            }
            var topology = new Topology(members.size(), Arrays.copyOf(linkIds, count));
            // memberIndexes is the list's backing array and can be longer than the component; only
            // the first topology.nodes entries are read.
            groups.add(new Cluster(memberIndexes, topology));
        }
        // Largest components are handled first, so they take skyline columns before smaller ones.
        groups.sort(Comparator.comparingInt((Cluster group) -> group.topology.nodes).reversed());

        // Four units per node plus 16, so charts of up to 24572 nodes can be cached. An empty
        // chart gets no key.
        long weight = 4L * ordered.length + 16;
        var key = weight <= CACHE_BUDGET && !groups.isEmpty() ? identity(ordered, groups) : null;
        PackedChart packed = null;
        // Stored packings are read only for a fresh layout; once nodes are recorded, the result
        // depends on their old spots.
        if (key != null && previous.isEmpty()) {
            synchronized (PACKINGS) {
                packed = PACKINGS.getAndMoveToLast(key);
            }
        }
        if (packed != null) {
            for (int i = 0; i < ordered.length; i++) {
                var node = ordered[i];
                node.x = packed.x[i];
                node.y = packed.y[i];
            }
            remember(ObjectArrayList.wrap(ordered));
            return;
        }

        var skyline = new Skyline();
        var occupied = new Occupied();
        var retained = restoreNodes(ordered, occupied);
        double area = 0;
        int columns = 1;
        for (var group : groups) {
            int count = 0;
            for (int i = 0; i < group.topology.nodes; i++) {
                if (retained[group.members[i]]) {
                    count++;
                }
            }
            if (count > 0) {
                // Each component with retained nodes adds its node count times 62²/64 ≈ 60 to the
                // area estimate.
                area += group.topology.nodes * square(LINK_LENGTH) / GAP;
                // 1000 members with 100 retained (900 new, and 1000 > 300) are laid out whole and
                // aligned. 300 members with 100 retained (only 200 new) grow outward from the
                // retained ones.
                if (group.topology.nodes - count >= 256 && group.topology.nodes > 3L * count) {
                    attachLargeComponent(group, ordered, retained, occupied, count);
                } else if (count < group.topology.nodes) {
                    extend(group, ordered, retained, occupied);
                }
                // Fills the columns within GAP of each node down to GAP below it. x = 100 fills
                // columns 0 to 2, and negative x clamps to column 0.
                for (int i = 0; i < group.topology.nodes; i++) {
                    var node = ordered[group.members[i]];
                    int left = Math.max(0, (int) Math.floor((node.x - GAP) / GAP));
                    int right = Math.max(left + 1, (int) Math.ceil((node.x + GAP) / GAP));
                    skyline.reserve(left, right, node.y + GAP);
                }
            } else {
                // Wholly new components wait to be packed. Their area counts columns times height
                // plus GAP, and columns tracks the widest one.
                group.geometry = geometry(group.topology);
                area += group.columns() * (group.geometry.height + GAP);
                columns = Math.max(columns, group.columns());
            }
        }
        // Aims for a roughly square packing, but never narrower than the widest component. An area
        // of 100000 gives ceil(√2578.1) = 51 columns.
        columns = Math.max(columns, (int) Math.ceil(Math.sqrt(area * 1.65 / GAP)));
        for (var group : groups) {
            if (group.geometry == null) {
                continue;
            }
            // Each new component drops into the span with the lowest filled height and fills down
            // to GAP below its bottom.
            int column = skyline.findColumn(columns, group.columns());
            double top = skyline.top(column, group.columns());
            group.place(column, top, ordered);
            skyline.reserve(column, column + group.columns(), top + group.geometry.height + GAP);
        }
        remember(ObjectArrayList.wrap(ordered));
        if (key != null) {
            packed = new PackedChart(new double[ordered.length], new double[ordered.length], (int) weight);
            for (int i = 0; i < ordered.length; i++) {
                packed.x[i] = ordered[i].x;
                packed.y[i] = ordered[i].y;
            }
            synchronized (PACKINGS) {
                var replaced = PACKINGS.putAndMoveToLast(key, packed);
                // Replacing an existing key charges only the weight difference; least recently
                // used packings are then evicted until the total fits.
                packedWeight += packed.weight - (replaced == null ? 0 : replaced.weight);
                while (packedWeight > CACHE_BUDGET) {
                    packedWeight -= PACKINGS.removeFirst().weight;
                }
            }
        }
    }

    /**
     * Copies recorded coordinates onto nodes with a recorded id, or that replace a vanished node
     * via replacements, and adds them to occupied. Returns one flag per sorted index; all flags
     * are false when nothing is recorded.
     */
    private boolean[] restoreNodes(StarmapChart.Node[] nodes, Occupied occupied) {
        var retained = new boolean[nodes.length];
        if (previous.isEmpty()) {
            return retained;
        }
        // removed starts as every recorded node and loses ids still present; added collects nodes
        // whose id is new.
        var removed = new Object2ObjectOpenHashMap<StarmapChart.NodeId, StarmapChart.Node>(previous);
        var added = new ObjectArrayList<StarmapChart.Node>();
        for (var node : nodes) {
            if (removed.remove(node.id) == null) {
                added.add(node);
            }
        }
        var replacements = replacements(removed.values(), added);
        for (int i = 0; i < nodes.length; i++) {
            var node = nodes[i];
            var old = previous.get(node.id);
            if (old == null) {
                old = replacements.get(node.id);
            }
            if (old != null) {
                retained[i] = true;
                node.x = old.x;
                node.y = old.y;
                occupied.add(node);
            }
        }
        return retained;
    }

    /**
     * Aligns a large component's freshly solved geometry to its retained nodes, using their
     * average offset from their geometry spots. Each new member then goes to the free point
     * nearest its shifted spot. The caller passes a positive anchors count. Retained nodes keep
     * their coordinates.
     */
    private void attachLargeComponent(
            Cluster group,
            StarmapChart.Node[] nodes,
            boolean[] retained,
            Occupied occupied,
            int anchors
    ) {
        var shape = geometry(group.topology);
        double offsetX = 0;
        double offsetY = 0;
        for (int i = 0; i < group.topology.nodes; i++) {
            int member = group.members[i];
            if (retained[member]) {
                offsetX += nodes[member].x - shape.x[i];
                offsetY += nodes[member].y - shape.y[i];
            }
        }
        // Offsets of (100, 10) and (120, 30) average to (110, 20).
        offsetX /= anchors;
        offsetY /= anchors;
        for (int i = 0; i < group.topology.nodes; i++) {
            int member = group.members[i];
            if (retained[member]) {
                continue;
            }
            var node = nodes[member];
            // Each new member enters occupied, so later members avoid it.
            var point = occupied.freePointNear(new StarmapChart.MapPoint(shape.x[i] + offsetX, shape.y[i] + offsetY));
            node.x = point.x();
            node.y = point.y();
            occupied.add(node);
        }
    }

    /**
     * Looks up the cache first; on a miss it tries the path mapping, then solve. Computation runs
     * outside the lock, so two callers may compute the same topology, and only the first result is
     * stored.
     */
    private Geometry geometry(Topology topology) {
        synchronized (GEOMETRIES) {
            var cached = GEOMETRIES.getAndMoveToLast(topology);
            if (cached != null) {
                return cached;
            }
        }
        Geometry result = pathGeometry(topology);
        if (result == null) {
            result = solve(topology);
        }
        // A topology heavier than the whole budget is returned without caching.
        int weight = topology.weight();
        if (weight > CACHE_BUDGET) {
            return result;
        }
        synchronized (GEOMETRIES) {
            if (GEOMETRIES.containsKey(topology)) {
                return result;
            }
            // Least recently used entries are evicted until the new weight fits.
            while (cachedWeight + weight > CACHE_BUDGET) {
                cachedWeight -= GEOMETRIES.removeFirst().topology.weight();
            }
            GEOMETRIES.put(topology, result);
            cachedWeight += weight;
        }
        return result;
    }

    /**
     * Lets all paths of n nodes share one solved layout. A connected component with n − 1 links
     * and no degree above 2 is a path. It is walked from its first endpoint, and the k-th node on
     * the walk takes position k of the canonical path 0–1–…–(n−1). Other shapes, and the canonical
     * path itself, return null and go to solve.
     */
    private Geometry pathGeometry(Topology topology) {
        int n = topology.nodes;
        if (n < 4 || topology.links.length != n - 1) {
            return null;
        }
        var neighbors = topology.neighbors();
        int start = -1;
        for (int i = 0; i < n; i++) {
            if (neighbors[i].length > 2) {
                return null;
            }
            if (start < 0 && neighbors[i].length == 1) {
                start = i;
            }
        }
        if (start < 0) {
            return null;
        }
        var links = new long[n - 1];
        for (int i = 0; i < links.length; i++) {
            links[i] = pair(i, i + 1);
        }
        if (Arrays.equals(links, topology.links)) {
            return null;
        }
        // This nested lookup solves and caches the canonical path, so later paths of the same
        // length skip solve.
        var path = geometry(new Topology(n, links));
        var x = new double[n];
        var y = new double[n];
        int previous = -1;
        int current = start;
        for (int i = 0; i < n; i++) {
            x[current] = path.x[i];
            y[current] = path.y[i];
            if (i + 1 < n) {
                // Steps to the neighbour that is not the previous node. The i + 1 < n check skips
                // this at the final endpoint, which has no successor.
                int next = neighbors[current][0] == previous ? neighbors[current][1] : neighbors[current][0];
                previous = current;
                current = next;
            }
        }
        return new Geometry(topology, x, y, path.width, path.height);
    }

    /**
     * For each component that contains a node of remote, runs compactRemoteGroups on a copy of its
     * coordinates. The moved nodes are then shifted together by the first spiral offset at which
     * all of them have room among recorded nodes, and recorded again. Returns whether anything
     * moved.
     */
    boolean repairRemoteLinks(Collection<StarmapChart.Node> remote) {
        if (remote.isEmpty()) {
            return false;
        }

        boolean changed = false;
        var checked = new ReferenceOpenHashSet<StarmapChart.Node>();
        for (var seed : remote) {
            // checked spans all seeds, so each component is processed once even when several of
            // its nodes are remote.
            if (!checked.add(seed)) {
                continue;
            }

            var component = new ObjectArrayList<StarmapChart.Node>();
            component.add(seed);
            for (int cursor = 0; cursor < component.size(); cursor++) {
                for (var neighbor : component.get(cursor).adjacent.keySet()) {
                    if (checked.add(neighbor)) {
                        component.add(neighbor);
                    }
                }
            }
            // Sorting by name keeps local indexes, and so the compaction, independent of traversal
            // order.
            component.sort(Comparator.comparing(node -> node.layoutName));

            int n = component.size();
            var rank = new Reference2IntOpenHashMap<StarmapChart.Node>(n);
            double[] x = new double[n];
            double[] y = new double[n];
            for (int i = 0; i < n; i++) {
                var node = component.get(i);
                rank.put(node, i);
                x[i] = node.x;
                y[i] = node.y;
            }

            var edges = new LongArrayList();
            for (int i = 0; i < n; i++) {
                for (var neighbor : component.get(i).adjacent.keySet()) {
                    int other = rank.getInt(neighbor);
                    if (i < other) {
                        edges.add(pair(i, other));
                    }
                }
            }
            if (!compactRemoteGroups(edges.toLongArray(), x, y)) {
                continue;
            }

            // A node counts as moved if either of its coordinates changed.
            var moving = new IntArrayList();
            for (int i = 0; i < n; i++) {
                if (component.get(i).x != x[i] || component.get(i).y != y[i]) {
                    moving.add(i);
                }
            }
            // Offset 0 is tried first, then a spiral whose radius starts at LINK_LENGTH and grows
            // 3.875 per step.
            int step = 0;
            while (true) {
                double radius = step == 0 ? 0 : LINK_LENGTH * (1 + (step - 1) / 16.0);
                double angle = step * 2.399963229728653;
                double tx = radius * Math.cos(angle);
                double ty = radius * Math.sin(angle);
                boolean room = true;
                for (int index = 0; index < moving.size(); index++) {
                    int i = moving.getInt(index);
                    if (!occupied.hasRoom(x[i] + tx, y[i] + ty)) {
                        room = false;
                        break;
                    }
                }
                // Grid entries, sums and hashes are removed while the old coordinates still hold,
                // since all three depend on them.
                if (room) {
                    for (int index = 0; index < moving.size(); index++) {
                        var node = component.get(moving.getInt(index));
                        occupied.remove(node);
                        sumX -= node.x;
                        sumY -= node.y;
                        signature -= positionHash(node);
                    }
                    for (int index = 0; index < moving.size(); index++) {
                        int i = moving.getInt(index);
                        var node = component.get(i);
                        node.x = x[i] + tx;
                        node.y = y[i] + ty;
                        remember(node);
                    }
                    changed = true;
                    break;
                }
                step++;
            }
        }
        return changed;
    }

    /**
     * Lays out one topology with its bounding box at the origin. Up to 96 nodes it seeds, spreads
     * branches, runs 96 rounds of link springs each followed by a separation sweep, untangles,
     * separates again and enforces exact spacing. Larger topologies go to arrangeFamilies. Both
     * paths then compact remote groups.
     */
    private Geometry solve(Topology topology) {
        int n = topology.nodes;
        double[] x = new double[n];
        double[] y = new double[n];
        if (n == 1) {
            return new Geometry(topology, x, y, 0, 0);
        }

        var neighbors = topology.neighbors();
        if (n > 96) {
            arrangeFamilies(neighbors, x, y);
        } else {
            seed(neighbors, x, y);
            var next = new int[n];
            var cells = new Long2IntOpenHashMap(n);
            cells.defaultReturnValue(-1);
            spreadBranches(neighbors, x, y);
            for (int iteration = 0; iteration < 96; iteration++) {
                for (var link : topology.links) {
                    int a = (int) (link >> 32);
                    int b = (int) link;
                    double dx = x[b] - x[a];
                    double dy = y[b] - y[a];
                    double distance = Math.hypot(dx, dy);
                    if (distance < 1.0e-6) {
                        continue;
                    }
                    // The correction is 0.26 of the length error, clamped between −5 and +7. A
                    // link 82 long shrinks by 5.2.
                    double move = Math.clamp((distance - LINK_LENGTH) * 0.26, -5, 7) / distance;
                    // The endpoint with fewer links moves more. A leaf linked to a degree-3 node
                    // takes share 3/4, moving 3.9 of that 5.2 while the other end moves 1.3.
                    // Linked nodes have degree of at least 1, so the divisor is never zero.
                    double share = (double) neighbors[b].length / (neighbors[a].length + neighbors[b].length);
                    x[a] += dx * move * share;
                    y[a] += dy * move * share;
                    x[b] -= dx * move * (1 - share);
                    y[b] -= dy * move * (1 - share);
                }
                separateNodes(x, y, cells, next);
            }
            untangle(topology, neighbors, x, y);
            // The loop body is empty on purpose: the condition runs each sweep and stops at the
            // first sweep that finds no overlap, or after 12.
            for (int separate = 0; separate < 12 && separateNodes(x, y, cells, next); separate++) {
            }
            enforceSpacing(x, y, next);
        }

        // Groups moved here are placed only where hasRoom finds room among nodes already settled.
        compactRemoteGroups(topology.links, x, y);

        // Shifts the bounding box's minimum corner to (0, 0); width and height are the box's
        // extents.
        double minX = x[0];
        double minY = y[0];
        double maxX = minX;
        double maxY = minY;
        for (int i = 1; i < n; i++) {
            minX = Math.min(minX, x[i]);
            maxX = Math.max(maxX, x[i]);
            minY = Math.min(minY, y[i]);
            maxY = Math.max(maxY, y[i]);
        }
        for (int i = 0; i < n; i++) {
            x[i] -= minX;
            y[i] -= minY;
        }
        return new Geometry(topology, x, y, maxX - minX, maxY - minY);
    }

    /**
     * Shape of a connected component: node count plus sorted, distinct, pair-packed links.
     * Equality and the hash use only these, and the hash is computed once, so links must not
     * change afterwards.
     */
    private static final class Topology {
        private final int nodes;
        private final long[] links;
        private final int hash;

        private Topology(int nodes, long[] links) {
            this.nodes = nodes;
            this.links = links;
            hash = 31 * nodes + Arrays.hashCode(links);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Topology other
                    && nodes == other.nodes
                    && Arrays.equals(links, other.links);
        }

        /**
         * Builds adjacency lists by counting degrees, allocating exact arrays, then filling them
         * in link order; direction is ignored.
         */
        int[][] neighbors() {
            var degree = new int[nodes];
            for (var link : links) {
                degree[(int) (link >> 32)]++;
                degree[(int) link]++;
            }
            var neighbors = new int[nodes][];
            for (int i = 0; i < nodes; i++) {
                neighbors[i] = new int[degree[i]];
            }
            var cursor = new int[nodes];
            for (var link : links) {
                int a = (int) (link >> 32);
                int b = (int) link;
                neighbors[a][cursor[a]++] = b;
                neighbors[b][cursor[b]++] = a;
            }
            return neighbors;
        }

        /**
         * The crossing and crowding terms of placementCost apply only while nodes plus links is at
         * most 192.
         */
        boolean checkCrossings() {
            return nodes + (long) links.length <= 12 * 16L;
        }

        /**
         * Cache weight is 2 per node, 1 per link, plus 8; a 10-node tree weighs 37.
         */
        int weight() {
            return nodes * 2 + links.length + 8;
        }
    }

    /**
     * One coarsening step: the finer graph, its masses, and the group each finer node merged into.
     */
    private record Level(int[][] neighbors, int[] mass, int[] parent) {
    }

    /**
     * Coordinates in arrange's sorted node order, plus the weight charged to PACKINGS.
     */
    private record PackedChart(double[] x, double[] y, int weight) {
    }

    /**
     * Coordinates by local index, with the bounding box minimum at (0, 0), plus the box's width
     * and height.
     */
    private record Geometry(Topology topology, double[] x, double[] y, double width, double height) {
    }

    /**
     * Filled height per GAP-wide column. Columns past the end of the array count as empty, and
     * reserve grows the array.
     */
    private static final class Skyline {
        private double[] heights = new double[8];

        /**
         * Highest filled height over span columns from column; 0 when none is filled.
         */
        double top(int column, int span) {
            double y = 0;
            int end = Math.min(column + span, heights.length);
            for (int i = column; i < end; i++) {
                y = Math.max(y, heights[i]);
            }
            return y;
        }

        /**
         * Raises columns [column, end) to at least bottom. When end runs past the array, the array
         * grows to at least double its length.
         */
        void reserve(int column, int end, double bottom) {
            if (end > heights.length) {
                heights = Arrays.copyOf(heights, Math.max(end, heights.length * 2));
            }
            for (int i = column; i < end; i++) {
                heights[i] = Math.max(heights[i], bottom);
            }
        }

        /**
         * Returns the leftmost start column, with span within total, whose span has the lowest
         * top, stopping at the first empty one. Heights 128, 64, 64, 0 with span 2 over 4 columns
         * give column 1 at 64. A span wider than total gives 0.
         */
        int findColumn(int total, int span) {
            int best = 0;
            double height = top(0, span);
            for (int column = 1; height > 0 && column <= total - span; column++) {
                double candidate = top(column, span);
                if (candidate < height) {
                    best = column;
                    height = candidate;
                }
            }
            return best;
        }
    }

    /**
     * One connected component: its members' sorted indexes, its topology, and the geometry, which
     * is set only when none of its nodes was retained.
     */
    private static final class Cluster {
        private final int[] members;
        private final Topology topology;
        private Geometry geometry;

        private Cluster(int[] members, Topology topology) {
            this.members = members;
            this.topology = topology;
        }

        /**
         * Width 100 gives ceil(100/64) + 1 = 3 columns.
         */
        int columns() {
            return (int) Math.ceil(geometry.width / GAP) + 1;
        }

        /**
         * Moves the geometry so its left edge is at the column's x and its top edge at top.
         */
        void place(int column, double top, StarmapChart.Node[] nodes) {
            for (int i = 0; i < topology.nodes; i++) {
                var node = nodes[members[i]];
                node.x = column * GAP + geometry.x[i];
                node.y = top + geometry.y[i];
            }
        }
    }

    /**
     * Nodes bucketed by pair of SPACING-wide cell coordinates, using the coordinates each node had
     * when it was added.
     */
    private static final class Occupied {
        private final Long2ObjectOpenHashMap<ObjectArrayList<StarmapChart.Node>> cells = new Long2ObjectOpenHashMap<>();

        private static int cell(double p) {
            return (int) Math.floor(p / SPACING);
        }

        /**
         * Adds a node and updates clearance, the nearest distance to grid nodes within 3 cells,
         * capped at 144. Every node closer than 144 lies in that block, so any clearance below 144
         * is the true nearest distance at that moment. Existing nodes whose clearance drops go
         * into resized.
         */
        void add(StarmapChart.Node node, ReferenceOpenHashSet<StarmapChart.Node> resized) {
            int reach = 3;
            node.clearance = reach * SPACING;
            int cx = cell(node.x);
            int cy = cell(node.y);
            for (int u = cx - reach; u <= cx + reach; u++) {
                for (int v = cy - reach; v <= cy + reach; v++) {
                    var cell = cells.get(pair(u, v));
                    if (cell == null) {
                        continue;
                    }
                    Object[] occupied = cell.elements();
                    for (int i = 0; i < cell.size(); i++) {
                        var other = (StarmapChart.Node) occupied[i];
                        double distance = Math.hypot(node.x - other.x, node.y - other.y);
                        node.clearance = Math.min(node.clearance, distance);
                        if (distance < other.clearance) {
                            other.clearance = distance;
                            resized.add(other);
                        }
                    }
                }
            }
            add(node);
        }

        void add(StarmapChart.Node node) {
            cells.computeIfAbsent(pair(cell(node.x), cell(node.y)), ignored -> new ObjectArrayList<>())
                    .add(node);
        }

        /**
         * The node must sit in the cell of its current coordinates. A cell that becomes empty is
         * removed from the map.
         */
        void remove(StarmapChart.Node node) {
            long key = pair(cell(node.x), cell(node.y));
            var cell = cells.get(key);
            cell.remove(node);
            if (cell.isEmpty()) {
                cells.remove(key);
            }
        }

        /**
         * Returns center when it is free. Otherwise it samples rings of radius SPACING·k with 8k
         * points, starting at angle 0, and returns the first free point.
         */
        StarmapChart.MapPoint freePointNear(StarmapChart.MapPoint center) {
            if (hasRoom(center.x(), center.y())) {
                return center;
            }
            for (int ring = 1;; ring++) {
                int samples = 8 * ring;
                for (int i = 0; i < samples; i++) {
                    double angle = Math.PI * 2 * i / samples;
                    double x = center.x() + SPACING * ring * Math.cos(angle);
                    double y = center.y() + SPACING * ring * Math.sin(angle);
                    if (hasRoom(x, y)) {
                        return new StarmapChart.MapPoint(x, y);
                    }
                }
            }
        }

        /**
         * True when no grid node is strictly closer than SPACING; the 3×3 cells cover every such
         * node.
         */
        boolean hasRoom(double x, double y) {
            int cx = cell(x);
            int cy = cell(y);
            for (int u = cx - 1; u <= cx + 1; u++) {
                for (int v = cy - 1; v <= cy + 1; v++) {
                    var cell = cells.get(pair(u, v));
                    if (cell == null) {
                        continue;
                    }
                    Object[] occupied = cell.elements();
                    for (int i = 0, size = cell.size(); i < size; i++) {
                        var other = (StarmapChart.Node) occupied[i];
                        if (square(other.x - x) + square(other.y - y) < square(SPACING)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

    }
}
