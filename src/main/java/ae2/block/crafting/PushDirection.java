/*
 * Maps each single side, or no side at all, to a named constant that can be stored and shown as
 * lowercase text.
 */
package ae2.block.crafting;

import java.util.Locale;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.IStringSerializable;

import org.jetbrains.annotations.Nullable;

/**
 * The side a pattern provider pushes to: every side, or only one. The constants' order is the
 * block's saved metadata, so new ones go at the end.
 */
public enum PushDirection implements IStringSerializable {
    ALL(null),
    DOWN(EnumFacing.DOWN),
    UP(EnumFacing.UP),
    NORTH(EnumFacing.NORTH),
    SOUTH(EnumFacing.SOUTH),
    WEST(EnumFacing.WEST),
    EAST(EnumFacing.EAST);

    @Nullable
    private final EnumFacing direction;

    PushDirection(@Nullable EnumFacing direction) {
        this.direction = direction;
    }

    /** The one side pushed to, or null for ALL. */
    @Nullable
    public EnumFacing getDirection() {
        return this.direction;
    }

    /**
     * Finds the constant by a linear search over values(); a null argument stops at ALL on the
     * first step, because ALL's side is null.
     */
    public static PushDirection fromDirection(EnumFacing direction) {
        for (PushDirection value : values()) {
            if (value.direction == direction) {
                return value;
            }
        }
        return ALL;
    }

    @Override
    public String func_176610_l() {
        return this.name().toLowerCase(Locale.ROOT);
    }
}
