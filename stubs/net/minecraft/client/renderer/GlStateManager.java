// Stand-in for Minecraft 1.12.2's GlStateManager (host stand-in, written from the mod's calls): it
// draws nothing but keeps the state callers check that they left behind: the enabled flags, the
// colour and the matrix stack depth.
package net.minecraft.client.renderer;

import org.lwjgl.opengl.GL11;

public final class GlStateManager {
    private static final float[] COLOR = { 1.0f, 1.0f, 1.0f, 1.0f };
    private static int matrixDepth;

    private GlStateManager() {
    }

    private static void set(int cap, boolean on) {
        // Every call reaches GL in this stub; Minecraft's GlStateManager remembers each flag and
        // skips the GL call when the state is already set.
        if (on) {
            GL11.glEnable(cap);
        } else {
            GL11.glDisable(cap);
        }
    }

    /** pushMatrix */
    public static void func_179094_E() {
        // Only the depth is counted in this stub, and translate, scale and rotate do nothing;
        // Minecraft changes the GL matrix stack in all of them.
        matrixDepth++;
    }

    /** popMatrix */
    public static void func_179121_F() {
        // Underflow throws in this stub; Minecraft's popMatrix only calls glPopMatrix, so GL
        // records a stack underflow error instead.
        if (matrixDepth == 0) {
            throw new IllegalStateException("Matrix stack underflow");
        }
        matrixDepth--;
    }

    /** How many matrices are pushed (the host's view of the stack). */
    public static int matrixDepth() {
        return matrixDepth;
    }

    /** translate */
    public static void func_179109_b(float x, float y, float z) {
    }

    /** scale (float) */
    public static void func_179152_a(float x, float y, float z) {
    }

    /** scale (double) */
    public static void func_179139_a(double x, double y, double z) {
    }

    /** rotate */
    public static void func_179114_b(float angle, float x, float y, float z) {
    }

    /** color */
    public static void func_179131_c(float r, float g, float b, float a) {
        // The colour is only stored in this stub; Minecraft also sends it to GL with glColor4f
        // when it changes.
        COLOR[0] = r;
        COLOR[1] = g;
        COLOR[2] = b;
        COLOR[3] = a;
    }

    /** The current colour, r, g, b, a (the host's view). */
    public static float[] color() {
        return COLOR.clone();
    }

    /** colorMask */
    public static void func_179135_a(boolean r, boolean g, boolean b, boolean a) {
    }

    /** disableDepth */
    public static void func_179097_i() {
        set(GL11.GL_DEPTH_TEST, false);
    }

    /** enableDepth */
    public static void func_179126_j() {
        set(GL11.GL_DEPTH_TEST, true);
    }

    /** depthMask */
    public static void func_179132_a(boolean flag) {
    }

    /** depthFunc */
    public static void func_179143_c(int func) {
    }

    /** clear: nothing is drawn, so nothing to clear. */
    public static void func_179086_m(int mask) {
    }

    /** enableBlend */
    public static void func_179147_l() {
        set(GL11.GL_BLEND, true);
    }

    /** disableBlend */
    public static void func_179084_k() {
        set(GL11.GL_BLEND, false);
    }

    /** tryBlendFuncSeparate */
    public static void func_179120_a(int srcFactor, int dstFactor, int srcFactorAlpha, int dstFactorAlpha) {
    }

    /** enableAlpha */
    public static void func_179141_d() {
        set(GL11.GL_ALPHA_TEST, true);
    }

    /** alphaFunc */
    public static void func_179092_a(int func, float ref) {
    }

    /** enableLighting */
    public static void func_179145_e() {
        set(GL11.GL_LIGHTING, true);
    }

    /** disableLighting */
    public static void func_179140_f() {
        set(GL11.GL_LIGHTING, false);
    }

    /** enableRescaleNormal */
    public static void func_179091_B() {
        set(GL11.GL_RESCALE_NORMAL, true);
    }

    /** disableRescaleNormal */
    public static void func_179101_C() {
        set(GL11.GL_RESCALE_NORMAL, false);
    }

    /** enableTexture2D */
    public static void func_179098_w() {
        set(GL11.GL_TEXTURE_2D, true);
    }

    /** disableTexture2D */
    public static void func_179090_x() {
        set(GL11.GL_TEXTURE_2D, false);
    }
}
