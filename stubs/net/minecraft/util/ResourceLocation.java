// Stand-in for Minecraft 1.12.2's ResourceLocation (host stand-in, written from the mod's calls):
// a "namespace:path" id, lower-cased; a bare path takes the "minecraft" namespace.
package net.minecraft.util;

import java.util.Locale;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    /**
     * An empty namespace stays empty in this stub; Minecraft's ResourceLocation turns an empty
     * namespace into "minecraft".
     */
    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.path = path.toLowerCase(Locale.ROOT);
    }

    public ResourceLocation(String id) {
        this(split(id)[0], split(id)[1]);
    }

    private static String[] split(String id) {
        int colon = id.indexOf(':');
        // A one-letter namespace such as "a:b" is kept here; Minecraft's splitter keeps the
        // namespace only when the colon is past index 1, so it gives "minecraft:b".
        return colon < 0 ? new String[] { "minecraft", id }
                : new String[] { colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1) };
    }

    /** getNamespace */
    public String func_110624_b() {
        return this.namespace;
    }

    /** getPath */
    public String func_110623_a() {
        return this.path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(this.namespace) && r.path.equals(this.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = this.namespace.compareTo(o.namespace);
        return c != 0 ? c : this.path.compareTo(o.path);
    }
}
