/*
 * Draws and drives the mod's container screens on top of the host's GuiContainer. Drawing runs in
 * this order: the generated panel, hint icons for empty AppEngSlots, and slots through their
 * display stack; after the host's pass come the popup and the optional debug outlines. A press
 * passes through a fixed chain: an open popup, setting buttons, right presses on other buttons,
 * filter-slot packets, and finally the host. Two flags carry state between calls:
 * handlingRightClick is true only inside the right-press loop, and switchingScreen is true only
 * while another screen is being shown, so closing this one leaves the shared container open.
 */
package ae2.client.gui;

import ae2.api.stacks.AEItemKey;
import ae2.client.gui.style.BackgroundGenerator;
import ae2.client.gui.style.GuiStyle;
import ae2.client.gui.widgets.GridSelectionPopup;
import ae2.client.gui.widgets.SettingToggleButton;
import ae2.container.AEBaseContainer;
import ae2.container.slot.AppEngSlot;
import ae2.container.slot.FakeSlot;
import ae2.core.AEConfig;
import ae2.core.network.InitNetwork;
import ae2.core.network.serverbound.InventoryActionPacket;
import ae2.helpers.InventoryAction;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.ClickType;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.input.Mouse;

/**
 * The base of the mod's screens over a container: a plain panel background with the slots' hint
 * icons, slots that show what their AppEngSlot wants shown, right presses on buttons, a setting
 * popup, the mouse wheel, and sub-screens that share the container and come back to this screen.
 */
public abstract class AEBaseGui<T extends AEBaseContainer> extends GuiContainer {
    /**
     * Half-transparent white in ARGB, drawn over the hovered slot.
     */
    private static final int SLOT_HIGHLIGHT = 0x80ffffff;
    /**
     * Alpha used for the hint icons, so they show as faint against an empty slot.
     */
    private static final float HINT_ALPHA = 0.4f;
    /**
     * Opaque magenta in ARGB, used for the debug outlines.
     */
    private static final int AREA_OUTLINE = 0xffff00ff;

    protected final T container;
    private final InventoryPlayer playerInventory;
    /**
     * Null when the two-argument constructor is used; nothing in this class reads it apart from
     * getStyle.
     */
    @Nullable
    private final GuiStyle style;
    /** Set while this screen hands the display to another one that keeps the container open. */
    private boolean switchingScreen;
    /** Set while a right press is being offered to the buttons. */
    private boolean handlingRightClick;
    /**
     * There is at most one popup at a time; it is drawn after everything else and dropped on the
     * next press.
     */
    @Nullable
    private GridSelectionPopup<?> popup;

    public AEBaseGui(T container, InventoryPlayer playerInventory) {
        this(container, playerInventory, null);
    }

    public AEBaseGui(T container, InventoryPlayer playerInventory, @Nullable GuiStyle style) {
        super(container);
        this.container = container;
        this.playerInventory = playerInventory;
        this.style = style;
    }

    public T getContainer() {
        return this.container;
    }

    @Nullable
    public GuiStyle getStyle() {
        return this.style;
    }

    /** The stack on the mouse cursor. */
    public ItemStack getCarriedItem() {
        return this.playerInventory.func_70445_o();
    }

    /** True while a right press is offered to the buttons, so that a button can act on it. */
    public boolean isHandlingRightClick() {
        return this.handlingRightClick;
    }

    /**
     * Whether a point in a slot's own coordinates lies on the slot: its 16 px square with the one
     * pixel of slack around it that the host gives.
     */
    public static boolean func_146981_a(Slot slot, int x, int y) {
        // Example: a slot at x 8 accepts x from 7 to 24 inclusive, one pixel wider on each side
        // than its 16 px.
        return x >= slot.field_75223_e - 1 && x < slot.field_75223_e + 16 + 1
                && y >= slot.field_75221_f - 1 && y < slot.field_75221_f + 16 + 1;
    }

    /**
     * The text a press with the carried item puts into a search field: its name for a left press,
     * "@" and the id of the mod that adds it for any other, as the terminal search reads them.
     */
    public static String getTextFieldInsertionText(ItemStack carried, int button) {
        // Button 0 is the left press, which inserts func_82833_r of the carried stack unchanged.
        if (button == 0) {
            return carried.func_82833_r();
        }
        // A missing registry name gives an empty string rather than a lone "@"; otherwise the mod
        // part of the id is lowercased, so "minecraft" gives "@minecraft".
        var id = carried.func_77973_b().getRegistryName();
        return id == null ? "" : "@" + id.func_110624_b().toLowerCase(Locale.ROOT);
    }

    /** drawGuiContainerBackgroundLayer: the panel, then the hint icons of the empty slots. */
    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        // Resets the colour to opaque white, so a tint left over from earlier drawing does not
        // colour the panel.
        GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
        // The panel comes from BackgroundGenerator and the four host size and position fields, not
        // from one fixed texture.
        BackgroundGenerator.draw(this.field_146999_f, this.field_147000_g, this.field_147003_i, this.field_147009_r);
        // Translates by the same offsets that drawGuiAreaOverlays adds to slot positions, so hints
        // can be drawn at panel-relative slot coordinates; the pop after the loop undoes it.
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(this.field_147003_i, this.field_147009_r, 0.0f);
        for (Slot slot : this.field_147002_h.field_75151_b) {
            // Only enabled AppEngSlots get a hint; plain host slots and disabled slots are
            // skipped.
            if (slot instanceof AppEngSlot aeSlot && slot.func_111238_b()) {
                drawAppEngSlotBackground(aeSlot);
            }
        }
        GlStateManager.func_179121_F();
    }

    /** The faint icon of what belongs in an empty slot, at the slot's own position. */
    protected void drawAppEngSlotBackground(AppEngSlot slot) {
        var hint = slot.getBackgroundIcon();
        // No hint is drawn while the slot shows any stack, even one it only displays.
        if (hint == null || !slot.getDisplayStack().func_190926_b()) {
            return;
        }
        // The switch expression has no default, so a new hint kind will not compile until it is
        // mapped here.
        var icon = switch (hint) {
            case BLANK_PATTERN -> Icon.BACKGROUND_BLANK_PATTERN;
            case ENCODED_PATTERN -> Icon.BACKGROUND_ENCODED_PATTERN;
            case PRIMARY_OUTPUT -> Icon.BACKGROUND_PRIMARY_OUTPUT;
        };
        // Blending is turned on so that HINT_ALPHA takes effect, and the colour is set back to
        // opaque afterwards so later draws are not faded.
        GlStateManager.func_179147_l();
        GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, HINT_ALPHA);
        icon.getBlitter().dest(slot.field_75223_e, slot.field_75221_f).blit();
        GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /** drawSlot: an AppEngSlot shows its display stack, which may differ from what it holds. */
    @Override
    protected void func_146977_a(Slot slot) {
        // The host's own slot drawing is bypassed here, so an AppEngSlot's display stack, rather
        // than what it holds, is what appears.
        var stack = slot instanceof AppEngSlot aeSlot ? aeSlot.getDisplayStack() : slot.func_75211_c();
        // An empty stack draws neither an item nor an overlay.
        if (!stack.func_190926_b()) {
            this.field_146296_j.func_180450_b(stack, slot.field_75223_e, slot.field_75221_f);
            // An empty overlay text draws no amount, as a filter slot that hides its amount asks.
            this.field_146296_j.func_180453_a(this.field_146289_q, stack, slot.field_75223_e, slot.field_75221_f,
                    slot instanceof FakeSlot fake && fake.isHideAmount() ? "" : null);
        }
    }

    /** The white veil over the slot under the mouse. */
    protected void renderSlotHighlight(Slot slot) {
        // Lighting and the depth test go off so the veil covers the item drawn in the slot; the
        // depth test is turned back on after the fill.
        GlStateManager.func_179140_f();
        GlStateManager.func_179097_i();
        Gui.func_73734_a(slot.field_75223_e, slot.field_75221_f, slot.field_75223_e + 16, slot.field_75221_f + 16,
                SLOT_HIGHLIGHT);
        GlStateManager.func_179126_j();
    }

    /** The GL state that the host's item renderer expects. */
    protected void restoreStateForVanillaItemRender() {
        // Lets subclasses that draw items in their own passes restore the RenderHelper lighting,
        // the depth test, blending and an opaque white colour.
        RenderHelper.func_74520_c();
        GlStateManager.func_179126_j();
        GlStateManager.func_179147_l();
        GlStateManager.func_179131_c(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /** Drops a drag over slots that has begun, so that a click made outside the slots stands alone. */
    protected void resetSlotDrag() {
        // Both the flag and the collected slots are cleared, so nothing from the drag carries into
        // the next click.
        this.field_147007_t = false;
        this.field_147008_s.clear();
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        // The host pass draws first; the popup and the outlines come afterwards so that they sit
        // on top.
        super.func_73863_a(mouseX, mouseY, partialTicks);
        if (this.popup != null) {
            this.popup.render(this.field_146297_k, mouseX, mouseY);
        }
        drawGuiAreaOverlays();
    }

    /**
     * While the debug setting is on (/ae2client highlight_gui_areas), outlines the areas of the
     * screen's slots and buttons over everything else.
     */
    protected void drawGuiAreaOverlays() {
        // The config is read every frame, so toggling the setting shows or hides the outlines
        // without reopening the screen.
        if (!AEConfig.instance().isShowDebugGuiOverlays()) {
            return;
        }
        for (Slot slot : this.field_147002_h.field_75151_b) {
            if (slot.func_111238_b()) {
                // Slot positions are panel-relative, so the screen offsets are added; button
                // positions are used as they are.
                outlineArea(this.field_147003_i + slot.field_75223_e, this.field_147009_r + slot.field_75221_f, 16, 16);
            }
        }
        for (GuiButton button : this.field_146292_n) {
            if (button.field_146125_m) {
                outlineArea(button.field_146128_h, button.field_146129_i, button.field_146120_f, button.field_146121_g);
            }
        }
    }

    private static void outlineArea(int x, int y, int width, int height) {
        // Four 1 px bars: top, bottom, then left and right trimmed by a pixel at each end so the
        // corners are not drawn twice; for a 16x16 area at (10, 20), the top bar spans x 10 to 25
        // at y 20.
        Gui.func_73734_a(x, y, x + width, y + 1, AREA_OUTLINE);
        Gui.func_73734_a(x, y + height - 1, x + width, y + height, AREA_OUTLINE);
        Gui.func_73734_a(x, y + 1, x + 1, y + height - 1, AREA_OUTLINE);
        Gui.func_73734_a(x + width - 1, y + 1, x + width, y + height - 1, AREA_OUTLINE);
    }

    /**
     * mouseClicked: an open popup takes the press (and closes); setting buttons take left and right
     * presses; other buttons are offered right presses too, which the host leaves out.
     */
    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        // The popup is cleared before it gets the press, so it closes even if its handler throws,
        // and a handler that opens a new popup keeps that new one; the press never reaches slots
        // or buttons.
        if (this.popup != null) {
            var open = this.popup;
            this.popup = null;
            open.mousePressed(mouseX, mouseY);
            return;
        }
        // Loops over a copy, because a button's action may change the button list.
        for (GuiButton button : List.copyOf(this.field_146292_n)) {
            if (button instanceof SettingToggleButton<?> setting
                    && setting.mousePressed(this.field_146297_k, mouseX, mouseY, mouseButton, this)) {
                setting.func_146113_a(this.field_146297_k.func_147118_V());
                // The host releases only left presses on its buttons, so a setting acts on the
                // press itself.
                setting.func_146118_a(mouseX, mouseY);
                return;
            }
        }
        // Only the first button under the mouse gets a right press, and the return keeps the host
        // from also handling it; the finally clears the flag on every exit.
        if (mouseButton == 1) {
            this.handlingRightClick = true;
            try {
                for (GuiButton button : List.copyOf(this.field_146292_n)) {
                    if (button.func_146116_c(this.field_146297_k, mouseX, mouseY)) {
                        button.func_146113_a(this.field_146297_k.func_147118_V());
                        return;
                    }
                }
            } finally {
                this.handlingRightClick = false;
            }
        }
        // Left presses, and right presses on no button, go to the host.
        super.func_73864_a(mouseX, mouseY, mouseButton);
    }

    /**
     * handleMouseClick: a left or right click on a filter slot goes to the server as the inventory
     * action that sets it from the carried stack; the host's own click would put nothing in it.
     */
    @Override
    protected void func_184098_a(Slot slot, int slotId, int mouseButton, ClickType type) {
        // Only plain left (0) and right (1) pickups are redirected, left to PICKUP_OR_SET_DOWN and
        // right to SPLIT_OR_PLACE_SINGLE; other click types fall through, and the return keeps the
        // host from moving items in a filter slot.
        if (slot instanceof FakeSlot && type == ClickType.PICKUP && (mouseButton == 0 || mouseButton == 1)) {
            InitNetwork.sendToServer(new InventoryActionPacket(this.container.field_75152_c, mouseButton == 0
                    ? InventoryAction.PICKUP_OR_SET_DOWN : InventoryAction.SPLIT_OR_PLACE_SINGLE, slot.field_75222_d,
                    mouseButton, ItemStack.field_190927_a));
            return;
        }
        super.func_184098_a(slot, slotId, mouseButton, type);
    }

    /** Shows a popup over the screen until the next press. */
    public void openPopup(GridSelectionPopup<?> popup) {
        // Replaces any popup already open, without telling that popup.
        this.popup = popup;
    }

    /** handleMouseInput: a wheel turn goes to {@link #handleAeMouseWheelInput()}. */
    @Override
    public void func_146274_d() throws IOException {
        // The host handles the event first; the wheel hook then runs on the same event, and its
        // result is not used here.
        super.func_146274_d();
        if (Mouse.getEventDWheel() != 0) {
            handleAeMouseWheelInput();
        }
    }

    /**
     * The wheel turn of the current mouse event ({@link Mouse#getEventDWheel()}); returns whether
     * the screen used it. A screen with nothing to scroll leaves it.
     */
    public boolean handleAeMouseWheelInput() {
        return false;
    }

    /**
     * Shows another screen over the same container: the container stays open, and the other
     * screen may come back with {@link #returnToScreen}.
     */
    public void switchToScreen(AEBaseGui<?> screen) {
        // beforeSwitchToScreen runs before the flag is raised; the flag stays up while the host
        // shows the new screen, which closes this one through func_146281_b, and the finally
        // clears it even if that throws.
        beforeSwitchToScreen(screen);
        this.switchingScreen = true;
        try {
            this.field_146297_k.func_147108_a(screen);
        } finally {
            this.switchingScreen = false;
        }
    }

    /** Called before this screen hands the display to a sub-screen. */
    protected void beforeSwitchToScreen(AEBaseGui<?> screen) {
    }

    /** Shows the screen this one was opened from again, marked as returned to. */
    protected void returnToScreen(AEBaseGui<?> parent) {
        // The mark is set on the parent's container before the switch, so it is already in place
        // when the parent is shown.
        parent.getContainer().setReturnedFromSubScreen(true);
        switchToScreen(parent);
    }

    /** onGuiClosed: the container closes, unless the display only went to another screen over it. */
    @Override
    public void func_146281_b() {
        // Without this check, showing a sub-screen would close the container that the sub-screen
        // still uses.
        if (!this.switchingScreen) {
            super.func_146281_b();
        }
    }
}
