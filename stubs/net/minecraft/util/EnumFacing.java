// Stand-in for Minecraft 1.12.2's EnumFacing (host stand-in, written from the mod's calls): the six
// directions in the host's order (down, up, north, south, west, east), with their unit offsets.
package net.minecraft.util;

import java.util.Locale;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.math.BlockPos;

public enum EnumFacing implements IStringSerializable {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    /** VALUES */
    public static final EnumFacing[] field_82609_l = values();

    private final int x;
    private final int y;
    private final int z;

    EnumFacing(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** byName: the facing of the lower-case name, or null */
    public static EnumFacing func_176739_a(String name) {
        for (EnumFacing facing : field_82609_l) {
            // The host lower-cases the name first, so "UP" finds up there but gives null in this
            // stub.
            if (facing.func_176610_l().equals(name)) {
                return facing;
            }
        }
        return null;
    }

    /** fromAngle: the horizontal facing a yaw looks to (0 south, 90 west, 180 north, 270 east) */
    public static EnumFacing func_176733_a(double yaw) {
        return new EnumFacing[] { SOUTH, WEST, NORTH, EAST }[(int) Math.floor(yaw / 90.0D + 0.5D) & 3];
    }

    /**
     * getDirectionFromEntityLiving: the side of the block at pos that faces the entity; up or
     * down when the entity stands close by and well above or below it.
     */
    public static EnumFacing func_190914_a(BlockPos pos, EntityLivingBase entity) {
        if (Math.abs(entity.field_70165_t - (pos.func_177958_n() + 0.5F)) < 2.0D
                && Math.abs(entity.field_70161_v - (pos.func_177952_p() + 0.5F)) < 2.0D) {
            // The host adds the entity's own eye height, which varies by mob and with sneaking,
            // while this stub always adds a standing player's 1.62.
            double eyeY = entity.field_70163_u + 1.62D;
            if (eyeY - pos.func_177956_o() > 2.0D) {
                return UP;
            }
            if (pos.func_177956_o() - eyeY > 0.0D) {
                return DOWN;
            }
        }
        return func_176733_a(entity.field_70177_z).func_176734_d();
    }

    /** getAxis */
    public Axis func_176740_k() {
        return this.x != 0 ? Axis.X : this.y != 0 ? Axis.Y : Axis.Z;
    }

    /** getOpposite */
    public EnumFacing func_176734_d() {
        return field_82609_l[this.ordinal() ^ 1];
    }

    /** getFrontOffsetX */
    public int func_82601_c() {
        return this.x;
    }

    /** getFrontOffsetY */
    public int func_96559_d() {
        return this.y;
    }

    /** getFrontOffsetZ */
    public int func_82599_e() {
        return this.z;
    }

    @Override
    public String func_176610_l() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    public enum Axis {
        X,
        Y,
        Z
    }
}
