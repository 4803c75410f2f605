package ae2.client.gui.starmap;

/** One clipped link primitive in viewport coordinates. */
final class StarmapEdge {
    private static final double HALF_WIDTH = 2.0D;

    float x1;
    float y1;
    float x2;
    float y2;
    float nx;
    float ny;
    float u1;
    float u2;

    /**
     * Clips a line to the viewport while preserving its pre-clip arc-length
     * texture coordinates and a constant screen-space ribbon normal.  Returns
     * false when the link is not visible or the endpoints interpenetrate.
     */
    boolean clip(double ax, double ay, double bx, double by,
                 double radiusA, double radiusB,
                 int width, int height) {
        // Both ends may lie outside while the middle crosses the viewport, so the ends alone
        // decide nothing; the tests below cull by the line itself.
        if (width <= 0 || height <= 0) {
            return false;
        }

        double dx = bx - ax;
        double dy = by - ay;
        double length = Math.hypot(dx, dy);
        // The endpoint discs touch or overlap, so no part of the link lies between them.
        if (length <= radiusA + radiusB) {
            return false;
        }

        double tx = dx / length;
        double ty = dy / length;
        double halfW = width * 0.5D;
        double halfH = height * 0.5D;
        double cx = halfW - ax;
        double cy = halfH - ay;

        // This is the viewport's half-extent measured along the line normal. The ribbon misses the
        // viewport when the centre lies farther off the line than this plus the ribbon half-width.
        double normalReach = halfW * Math.abs(ty) + halfH * Math.abs(tx);
        if (Math.abs(cy * tx - cx * ty) >= normalReach + HALF_WIDTH) {
            return false;
        }

        // Projects the viewport onto the line direction. The kept span is the part of [radiusA,
        // length - radiusB] that lies inside middle ± reach.
        double middle = cx * tx + cy * ty;
        double reach = halfW * Math.abs(tx) + halfH * Math.abs(ty);
        double start = Math.max(radiusA, middle - reach);
        double end = Math.min(length - radiusB, middle + reach);
        if (end <= start) {
            return false;
        }

        double sx = ax + start * tx;
        double sy = ay + start * ty;
        double ex = ax + end * tx;
        double ey = ay + end * ty;
        // The normal is perpendicular to the link and HALF_WIDTH long in screen space, so the
        // ribbon width does not depend on the link length.
        double px = -HALF_WIDTH * ty;
        double py = HALF_WIDTH * tx;

        // Rejects a ribbon whose bounding box, grown by the normal, lies wholly outside the
        // viewport.
        if (Math.max(sx, ex) + Math.abs(px) <= 0.0D
                || Math.min(sx, ex) - Math.abs(px) >= width
                || Math.max(sy, ey) + Math.abs(py) <= 0.0D
                || Math.min(sy, ey) - Math.abs(py) >= height) {
            return false;
        }

        x1 = (float) sx;
        y1 = (float) sy;
        x2 = (float) ex;
        y2 = (float) ey;
        nx = (float) px;
        ny = (float) py;
        // u is counted in 16 px repeats from the rim of disc A, so clipping does not shift the
        // pattern. For example, start - radiusA = 40 and end - start = 32 give u1 = 0.5 and u2 =
        // 2.5.
        u1 = (float) ((start - radiusA) % 16.0D / 16.0D);
        u2 = (float) (u1 + (end - start) / 16.0D);
        return true;
    }
}
