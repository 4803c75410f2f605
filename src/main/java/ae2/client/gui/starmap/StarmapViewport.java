/*
 * Converts between raw display pixels, a virtual canvas scaled to fit the display, and Minecraft's
 * GUI scale. pixelScale turns virtual units into display pixels, and renderScale also divides by
 * the GUI scale factor. Static helpers move between virtual offsets and the panel's 2.2x scale.
 */
package ae2.client.gui.starmap;

import java.awt.Rectangle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;

public final class StarmapViewport {
    /**
     * Virtual units per panel unit; panelCoordinate divides by it and panelBounds multiplies by
     * it.
     */
    static final float PANEL_SCALE = 2.2f;
    private final int displayWidth;
    private final int displayHeight;
    private final double pixelScale;
    private final double renderScale;

    StarmapViewport(int displayWidth, int displayHeight, int guiScaleFactor) {
        // Clamped to 1 so a zero-sized display cannot give a zero scale that width and height
        // would then divide by.
        this.displayWidth = Math.max(1, displayWidth);
        this.displayHeight = Math.max(1, displayHeight);
        // Scale relative to a 1536x864 virtual canvas, preserving aspect ratio
        this.pixelScale = Math.min(this.displayWidth / 1536.0, this.displayHeight / 864.0);
        // A 1920x1080 display at GUI scale 3 gives a pixelScale of 1.25 and a renderScale of about
        // 0.417.
        this.renderScale = pixelScale / guiScaleFactor;
    }

    /**
     * Floors toward minus infinity, so -5 gives floor(-2.27) = -3.
     */
    static int panelCoordinate(int virtualOffset) {
        return (int) Math.floor(virtualOffset / (double) PANEL_SCALE);
    }

    static Rectangle panelBounds(int left, int top, Rectangle nativeBounds) {
        Rectangle result = scaleBounds(nativeBounds, PANEL_SCALE);
        result.translate(left, top);
        return result;
    }

    public static StarmapViewport from(Minecraft minecraft) {
        return new StarmapViewport(minecraft.field_71443_c, minecraft.field_71440_d, new ScaledResolution(minecraft).func_78325_e());
    }

    /**
     * The origin is floored and the far edges are ceiled so the result covers the input: (1,1,1,1)
     * at 2.2 gives x 2, right ceil(4.4) = 5, width 3. An empty input keeps a size of zero.
     */
    private static Rectangle scaleBounds(Rectangle bounds, double scale) {
        int x = (int) Math.floor(bounds.x * scale);
        int y = (int) Math.floor(bounds.y * scale);
        int right = (int) Math.ceil(bounds.getMaxX() * scale);
        int bottom = (int) Math.ceil(bounds.getMaxY() * scale);
        return new Rectangle(x, y, bounds.width <= 0 ? 0 : right - x, bounds.height <= 0 ? 0 : bottom - y);
    }

    public int width() {
        // A display wider than 16:9 is limited by height, so the result is more than 1536.
        return (int) Math.ceil(this.displayWidth / this.pixelScale);
    }

    public int height() {
        return (int) Math.ceil(this.displayHeight / this.pixelScale);
    }

    public double pixelScale() {
        return this.pixelScale;
    }

    public double renderScale() {
        return this.renderScale;
    }

    public double mouseX(int rawX) {
        return rawX / this.pixelScale;
    }

    // Raw mouse Y is measured from the bottom of the display
    public double mouseY(int rawY) {
        return (this.displayHeight - 1 - rawY) / this.pixelScale;
    }

    public double fromGui(double coordinate) {
        return coordinate / this.renderScale;
    }

    public Rectangle guiBounds(Rectangle virtualBounds) {
        return scaleBounds(virtualBounds, this.renderScale);
    }

    // Returns display-pixel bounds with a bottom-left origin, clamped to the display
    public Rectangle scissorBounds(Rectangle virtualBounds) {
        Rectangle pixels = scaleBounds(virtualBounds, this.pixelScale);
        // Right and bottom are clamped to be no lower than left and top, so an off-screen
        // rectangle gets a size of zero rather than a negative one.
        int left = Math.clamp(pixels.x, 0, this.displayWidth);
        int right = Math.clamp(pixels.x + pixels.width, left, this.displayWidth);
        int top = Math.clamp(pixels.y, 0, this.displayHeight);
        int bottom = Math.clamp(pixels.y + pixels.height, top, this.displayHeight);
        // Y is flipped: with a display 1080 tall and a bottom edge of 100, y becomes 980.
        return new Rectangle(left, this.displayHeight - bottom, right - left, bottom - top);
    }
}
