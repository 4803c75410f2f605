// Stand-in for LWJGL 2's GL11 (host stand-in, written from the mod's calls): a renderer that draws
// nothing but keeps the state it is asked for: enabled flags, the scissor box and the attribute
// stack that saves them.
package org.lwjgl.opengl;

import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

public final class GL11 {
    public static final int GL_SCISSOR_BIT = 0x80000;
    public static final int GL_ENABLE_BIT = 0x2000;
    public static final int GL_SCISSOR_BOX = 0xC10;
    public static final int GL_SCISSOR_TEST = 0xC11;
    public static final int GL_DEPTH_TEST = 0xB71;
    public static final int GL_BLEND = 0xBE2;
    public static final int GL_ALPHA_TEST = 0xBC0;
    public static final int GL_LIGHTING = 0xB50;
    public static final int GL_TEXTURE_2D = 0xDE1;
    public static final int GL_RESCALE_NORMAL = 0x803A;
    public static final int GL_QUADS = 7;

    private static final IntOpenHashSet ENABLED = new IntOpenHashSet();
    private static final int[] SCISSOR = new int[4];
    private static final Deque<Saved> ATTRIBUTES = new ArrayDeque<>();

    private record Saved(int mask, boolean scissorTest, int[] scissorBox) {
    }

    private GL11() {
    }

    public static void glEnable(int cap) {
        ENABLED.add(cap);
    }

    public static void glDisable(int cap) {
        ENABLED.remove(cap);
    }

    public static boolean glIsEnabled(int cap) {
        return ENABLED.contains(cap);
    }

    public static void glScissor(int x, int y, int width, int height) {
        SCISSOR[0] = x;
        SCISSOR[1] = y;
        SCISSOR[2] = width;
        SCISSOR[3] = height;
    }

    public static void glGetInteger(int name, IntBuffer out) {
        if (name == GL_SCISSOR_BOX) {
            out.put(out.position(), SCISSOR);
        }
    }

    public static void glPushAttrib(int mask) {
        ATTRIBUTES.push(new Saved(mask, ENABLED.contains(GL_SCISSOR_TEST), SCISSOR.clone()));
    }

    public static void glPopAttrib() {
        var saved = ATTRIBUTES.pop();
        // Only the scissor test flag and the box are restored here, whereas OpenGL's GL_ENABLE_BIT
        // restores every enable flag, so depth, blend and the rest keep what was set after the
        // push.
        if ((saved.mask & (GL_SCISSOR_BIT | GL_ENABLE_BIT)) != 0) {
            if (saved.scissorTest) {
                ENABLED.add(GL_SCISSOR_TEST);
            } else {
                ENABLED.remove(GL_SCISSOR_TEST);
            }
        }
        if ((saved.mask & GL_SCISSOR_BIT) != 0) {
            System.arraycopy(saved.scissorBox, 0, SCISSOR, 0, 4);
        }
    }
}
