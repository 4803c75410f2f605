/*
 * Ties a pattern item to the function that reads its encoding. decode passes the item key and the
 * world straight to the Decoder given at construction, so each kind of pattern item brings its own
 * reader.
 */
package ae2.crafting.pattern;

import ae2.api.crafting.IPatternDetails;
import ae2.api.stacks.AEItemKey;

import net.minecraft.item.Item;
import net.minecraft.world.World;

/**
 * An encoded pattern: the item's tag holds the encoding, and the item knows which kind of pattern
 * reads it.
 */
public class EncodedPatternItem extends Item {
    /**
     * Set once in the constructor; every decode call goes through it.
     */
    private final Decoder decoder;

    public EncodedPatternItem(Decoder decoder) {
        this.decoder = decoder;
    }

    /**
     * Reads the pattern that the given key of this item encodes.
     *
     * @throws IllegalArgumentException when the encoding is missing, malformed or no longer valid
     */
    public IPatternDetails decode(AEItemKey definition, World world) {
        return this.decoder.decode(definition, world);
    }

    @FunctionalInterface
    public interface Decoder {
        IPatternDetails decode(AEItemKey definition, World world);
    }
}
