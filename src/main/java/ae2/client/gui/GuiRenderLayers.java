package ae2.client.gui;

/**
 * Shared z-layer registry for AE2 GUI elements that render above the normal widget layer.
 */
public final class GuiRenderLayers {
    /**
     * Z offsets; a larger value draws above a smaller one. REPOSITORY_ITEM and ITEM_AMOUNT share
     * 40, so neither reliably covers the other.
     */
    public static final float REPOSITORY_ITEM = 40f;
    public static final float ITEM_AMOUNT = 40f;
    public static final float REPOSITORY_AMOUNT = 60f;
    public static final float BUTTON_BADGE = 80f;
    public static final float FLOATING_WINDOW = 100f;
    public static final float SEARCH_ASSIST = 120f;
    public static final float CONFIRMATION = 140f;
    public static final float TOOLTIP = 200f;
    public static final float TOOLTIP_IMAGE = 400f;
    public static final float TOOLTIP_IMAGE_TEXT = 560f;

    private GuiRenderLayers() {
    }
}
