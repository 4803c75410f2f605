// Stand-in for Forge 1.12.2's Constants (host stand-in, written from the mod's calls): the NBT tag
// type ids.
package net.minecraftforge.common.util;

public class Constants {
    public static class NBT {
        public static final int TAG_FLOAT = 5;
        public static final int TAG_DOUBLE = 6;
        public static final int TAG_STRING = 8;
        public static final int TAG_COMPOUND = 10;
        public static final int TAG_INT_ARRAY = 11;
    }
}
