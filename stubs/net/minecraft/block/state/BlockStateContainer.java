// Stand-in for Minecraft 1.12.2's BlockStateContainer (host stand-in, written from the mod's
// calls): builds every combination of a block's property values once, so that withProperty moves
// between shared states.
package net.minecraft.block.state;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;

public class BlockStateContainer {
    private final Block block;
    private final List<IProperty<?>> properties;
    private final Map<Map<IProperty<?>, Comparable<?>>, StateImplementation> states = new Object2ObjectOpenHashMap<>();
    private final List<IBlockState> validStates = new ObjectArrayList<>();

    public BlockStateContainer(Block block, IProperty<?>... properties) {
        this.block = block;
        // Keeps the given order and checks nothing; Minecraft's container orders properties by
        // name and throws on names outside its allowed pattern or on properties with fewer than
        // two values.
        this.properties = List.of(properties);
        this.build(0, new LinkedHashMap<>());
    }

    private void build(int index, LinkedHashMap<IProperty<?>, Comparable<?>> values) {
        if (index == this.properties.size()) {
            var frozen = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            var state = new StateImplementation(this, frozen);
            this.states.put(frozen, state);
            this.validStates.add(state);
            return;
        }
        IProperty<?> property = this.properties.get(index);
        for (Comparable<?> value : property.func_177700_c()) {
            values.put(property, value);
            this.build(index + 1, values);
        }
        values.remove(property);
    }

    /** getBaseState: every property at its first allowed value */
    public IBlockState func_177621_b() {
        return this.validStates.get(0);
    }

    @Override
    public String toString() {
        return "BlockStateContainer{block=" + this.block + ", properties=" + this.properties + "}";
    }

    public static class StateImplementation implements IBlockState {
        private final BlockStateContainer container;
        private final Map<IProperty<?>, Comparable<?>> values;

        protected StateImplementation(BlockStateContainer container, Map<IProperty<?>, Comparable<?>> values) {
            this.container = container;
            this.values = values;
        }

        @Override
        public Block func_177230_c() {
            return this.container.block;
        }

        @Override
        public <T extends Comparable<T>> T func_177229_b(IProperty<T> property) {
            Comparable<?> value = this.values.get(property);
            if (value == null) {
                throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in "
                        + this.container);
            }
            return property.func_177699_b().cast(value);
        }

        @Override
        public <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value) {
            if (!this.values.containsKey(property)) {
                throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in "
                        + this.container);
            }
            if (!property.func_177700_c().contains(value)) {
                throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on "
                        + this.container + ", it is not an allowed value");
            }
            if (this.values.get(property).equals(value)) {
                return this;
            }
            var key = new LinkedHashMap<>(this.values);
            key.put(property, value);
            return this.container.states.get(key);
        }

        @Override
        public Collection<IProperty<?>> func_177227_a() {
            return this.container.properties;
        }

        @Override
        public Map<IProperty<?>, Comparable<?>> func_177228_b() {
            return this.values;
        }

        @Override
        public String toString() {
            return this.container.block + this.values.toString();
        }
    }
}
