/*
 * Hosts a vanilla container GUI for the 36 player slots inside a floating starmap panel. The
 * constructor maps the container's slots into a fixed 4x9 array. layout or layoutGrid then set the
 * panel's area and scale. Every public entry point first turns virtual coordinates into
 * panel-local ones with localX/localY, then hit-tests or hands off to the superclass. draw renders
 * under a pushed translate-and-scale matrix and moves slots into place only while they are drawn.
 * click, drag and release share the pressed flag, so a press that starts inside the panel keeps
 * receiving its drag and release.
 */
package ae2.client.gui.starmap;

import ae2.api.stacks.GenericStack;
import ae2.client.gui.Icon;
import ae2.client.gui.me.common.TerminalGridInteraction;
import ae2.container.AEBaseContainer;
import ae2.container.SlotSemantics;

import it.unimi.dsi.fastutil.objects.ObjectLists;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.entity.player.InventoryPlayer;
import net.minecraft.inventory.ClickType;
import net.minecraft.inventory.Slot;
import net.minecraft.util.math.MathHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hosts a vanilla {@link GuiContainer} for the player inventory inside a scaled
 * virtual overlay. All coordinates are translated into panel space immediately
 * before delegating to the vanilla GUI.
 */
public final class StarmapInventoryPanel extends GuiContainer {
    private static final int SLOT_X = 8;
    private static final int SLOT_Y = 21;
    private static final int HOTBAR_Y = 79;
    private static final int PITCH = 18;
    private static final int WIDTH = 176;
    private static final int HEIGHT = 102;

    /**
     * Indexed row * 9 + col: rows 0 to 2 hold the main inventory and row 3 holds the hotbar. An
     * entry stays null if the container gave no slot for it.
     */
    private final Slot[] slots = new Slot[36];
    private final InventoryPlayer playerInventory;
    private final Rectangle area = new Rectangle();
    /**
     * Used by layout and by both coordinate conversions; layoutGrid sets it to 1.
     */
    private float scale = StarmapViewport.PANEL_SCALE;
    private boolean pressed;
    private TerminalGridInteraction terminalInteraction;

    public StarmapInventoryPanel(AEBaseContainer container, InventoryPlayer inventory) {
        super(container);
        playerInventory = inventory;
        field_146297_k = Minecraft.func_71410_x();
        field_146289_q = field_146297_k.field_71466_p;
        field_146296_j = field_146297_k.func_175599_af();
        field_146999_f = WIDTH;
        field_147000_g = HEIGHT;

        for (Slot slot : container.getSlots(SlotSemantics.PLAYER_INVENTORY)) {
            // Main-inventory slot indices 9 to 35 map to array positions 0 to 26, and hotbar
            // indices 0 to 8 map to 27 to 35 below. An index outside those ranges would throw
            // ArrayIndexOutOfBoundsException.
            slots[slot.getSlotIndex() - 9] = slot;
        }
        for (Slot slot : container.getSlots(SlotSemantics.PLAYER_HOTBAR)) {
            slots[27 + slot.getSlotIndex()] = slot;
        }
    }

    private static int rowY(int row) {
        // Rows 0, 1 and 2 start at 21, 39 and 57. The hotbar starts at 79 rather than 75, which
        // leaves a 4-pixel gap.
        return row == 3 ? HOTBAR_Y : SLOT_Y + row * PITCH;
    }

    void setTerminalInteraction(TerminalGridInteraction interaction) {
        terminalInteraction = interaction;
    }

    /** Centres the scaled panel horizontally and slides it up from the bottom edge by progress. */
    public void layout(int virtualWidth, int virtualHeight, float progress) {
        int w = Math.round(WIDTH * scale);
        int h = Math.round(HEIGHT * scale);
        // Progress is clamped to 0..1. At 0 the panel's top sits on the bottom edge, out of view;
        // at 1 it sits h + 62 above the bottom edge.
        int y = virtualHeight
                - Math.round((h + 62) * MathHelper.func_76131_a(progress, 0.0F, 1.0F));
        area.setBounds((virtualWidth - w) / 2, y, w, h);
    }

    void layoutGrid(int x, int y) {
        scale = 1.0F;
        // With scale 1, the first slot's 18-pixel background cell (drawn at SLOT_X - 1, SLOT_Y -
        // 1) lands with its top-left corner exactly at (x, y).
        area.setBounds(
                x - SLOT_X + 1,
                y - SLOT_Y + 1,
                WIDTH,
                HEIGHT);
    }

    public Rectangle bounds() {
        // Returns a copy, so callers cannot move the panel by changing the result.
        return new Rectangle(area);
    }

    private int localX(int virtualX) {
        // floor rather than a cast keeps points left of the panel negative. Example: an offset of
        // -1 at scale 2 gives -0.5, which floors to -1; a cast would give 0.
        return (int) Math.floor((virtualX - area.x) / (double) scale);
    }

    private int localY(int virtualY) {
        return (int) Math.floor((virtualY - area.y) / (double) scale);
    }

    @Nullable
    protected Slot func_146975_c(int x, int y) {
        // Confine hits to the player-inventory slot rectangle.
        if (area.isEmpty() || x < SLOT_X - 1 || x >= SLOT_X + 9 * PITCH - 1) {
            return null;
        }

        // Example: x = 48 gives col (48 - 7) / 18 = 2, and y = 60 falls in row 2 (56 to 73), so
        // the result is slots[20]. A y of 74 to 77 lies in the gap above the hotbar and matches no
        // row.
        int col = (x - SLOT_X + 1) / PITCH;
        for (int row = 0; row < 4; row++) {
            int top = rowY(row) - 1;
            if (y >= top && y < top + PITCH) {
                Slot slot = slots[row * 9 + col];
                // A missing slot, or one whose func_111238_b is false, counts as no hit.
                return slot != null && slot.func_111238_b() ? slot : null;
            }
        }
        return null;
    }

    @Override
    protected void func_184098_a(@NotNull Slot slot, int slotId, int mouseButton,
        @NotNull ClickType type) {
        // The terminal interaction gets the first chance to handle the click. Its callback does a
        // QUICK_MOVE through super, so clicks made by the shortcut do not pass through this
        // override again.
        if (terminalInteraction != null && terminalInteraction.handlePlayerInventoryPinShortcut(
                slot,
                mouseButton,
                type,
                target -> super.func_184098_a(
                        target,
                        target.field_75222_d,
                        mouseButton,
                        ClickType.QUICK_MOVE))) {
            return;
        }
        super.func_184098_a(slot, slotId, mouseButton, type);
    }

    @Override
    protected boolean func_193983_c(int x, int y, int left, int top) {
        // Clicks are never treated as outside the panel.
        return false;
    }

    @Override
    protected void func_146976_a(float partialTicks, int mouseX, int mouseY) {
        // Panel frame, slot backgrounds and the inventory title.
        StarmapPanelPaint.frame(0, 0, WIDTH, HEIGHT);
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                StarmapPanelPaint.icon(
                        Icon.SLOT_BACKGROUND,
                        SLOT_X - 1 + col * PITCH,
                        rowY(row) - 1,
                        PITCH,
                        PITCH);
            }
        }
        field_146289_q.func_78276_b(
                playerInventory.func_145748_c_().func_150254_d(),
                8, 6, 4210752);
    }

    /** Draws the panel including its background. */
    public void draw(int virtualX, int virtualY) {
        draw(virtualX, virtualY, true);
    }

    /** When drawBackground is false, the frame and slot backgrounds are skipped. */
    void draw(int virtualX, int virtualY, boolean drawBackground) {
        if (area.isEmpty()) {
            return;
        }
        // Computed before the matrix push, since the hover test works in panel-local space.
        int x = localX(virtualX);
        int y = localY(virtualY);
        field_147006_u = func_146975_c(x, y); // reads Slot.func_111238_b
        GlStateManager.func_179094_E();
        try {
            GlStateManager.func_179109_b(area.x, area.y, 0.0F);
            GlStateManager.func_179152_a(scale, scale, 1.0F);
            // The pushed matrix and GL state are restored in the finally block.
            RenderHelper.func_74518_a(); // disableStandardItemLighting
            GlStateManager.func_179097_i(); // disableDepth
            if (drawBackground) {
                func_146976_a(0.0F, x, y);
            }
            RenderHelper.func_74520_c(); // enableGUIStandardItemLighting
            GlStateManager.func_179091_B();
            OpenGlHelper.func_77475_a(
                    OpenGlHelper.field_77476_b, 240.0F, 240.0F);
            for (int index = 0; index < slots.length; index++) {
                Slot slot = slots[index];
                if (slot != null && slot.func_111238_b()) {
                    // Container slot positions belong to the container's own layout. They are
                    // moved into this panel's grid only for the draw, and the finally block
                    // restores them even if drawing throws.
                    int previousX = slot.field_75223_e;
                    int previousY = slot.field_75221_f;
                    try {
                        slot.field_75223_e = SLOT_X + (index % 9) * PITCH;
                        slot.field_75221_f = rowY(index / 9);
                        func_146977_a(slot);
                    } finally {
                        slot.field_75223_e = previousX;
                        slot.field_75221_f = previousY;
                    }
                }
            }
            if (field_147006_u != null) {
                int index = field_147006_u.getSlotIndex();
                // Turns the container slot index back into a grid row. Example: index 20 gives row
                // 20 / 9 - 1 = 1 and column 20 % 9 = 2. Any index below 9 is the hotbar row.
                int row = index < 9 ? 3 : index / 9 - 1;
                RenderHelper.func_74518_a(); // disableStandardItemLighting
                GlStateManager.func_179097_i(); // disableDepth
                int left = SLOT_X + (index % 9) * PITCH;
                int top = rowY(row);
                // Covers the hovered 16x16 item area with translucent white, drawn after lighting
                // and depth are turned off so it lies over the item.
                func_73734_a(left, top, left + 16, top + 16, 0x80FFFFFF);
            }
        } finally {
            RenderHelper.func_74518_a();
            GlStateManager.func_179097_i();
            GlStateManager.func_179101_C();
            GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
            GlStateManager.func_179121_F();
        }
    }

    public boolean click(int virtualX, int virtualY, int button) {
        // Only presses inside the area are taken. Returning false lets the caller route the click
        // elsewhere.
        if (!area.contains(virtualX, virtualY)) {
            return false;
        }
        try {
            super.func_73864_a(localX(virtualX), localY(virtualY), button);
        } catch (IOException e) {
            // The superclass method declares IOException, which is rethrown unchecked so this
            // method needs no throws clause.
            throw new UncheckedIOException(e);
        }
        // Set after delegating, so later drag and release events come here even when the pointer
        // has left the panel.
        pressed = true;
        return true;
    }

    public boolean drag(int virtualX, int virtualY, int button) {
        if (!pressed) {
            return false;
        }
        super.func_146273_a(
                localX(virtualX), localY(virtualY), button,
                Minecraft.func_71386_F() - field_146997_J);
        return true;
    }

    public boolean release(int virtualX, int virtualY, int button) {
        if (!pressed) {
            return false;
        }
        // Cleared before delegating, so the press ends even if the superclass call throws.
        pressed = false;
        super.func_146286_b(localX(virtualX), localY(virtualY), button);
        return true;
    }

    public boolean key(char typedChar, int keyCode, int virtualX, int virtualY) {
        // Recomputes the hovered slot from the given pointer, because keys may arrive without a
        // preceding draw.
        field_147006_u = func_146975_c(localX(virtualX), localY(virtualY));
        if (field_147006_u == null) {
            return false;
        }
        if (func_146983_a(keyCode)) {
            return true;
        }
        if (!field_147006_u.func_75216_d()) {
            return false;
        }
        if (field_146297_k.field_71474_y.field_74316_C.isActiveAndMatches(keyCode)) {
            // Goes through the override above, so the terminal shortcut also sees THROW and CLONE.
            // The button is 1 when func_146271_m is true, otherwise 0.
            func_184098_a(
                    field_147006_u, field_147006_u.field_75222_d,
                    func_146271_m() ? 1 : 0, ClickType.THROW);
            return true;
        }
        if (field_146297_k.field_71474_y.field_74322_I.isActiveAndMatches(keyCode)) {
            func_184098_a(
                    field_147006_u, field_147006_u.field_75222_d, 0,
                    ClickType.CLONE);
            return true;
        }
        return false;
    }

    public List<String> tooltip(int virtualX, int virtualY) {
        Slot slot = func_146975_c(localX(virtualX), localY(virtualY));
        // A tooltip appears only when the func_70445_o stack passes func_190926_b and the hovered
        // slot has a stack. In every other case the result is the shared empty list.
        return playerInventory.func_70445_o().func_190926_b()
                && slot != null
                && slot.func_75216_d()
                ? func_191927_a(slot.func_75211_c())
                : ObjectLists.emptyList();
    }

    @Nullable
    public GenericStack ingredient(int virtualX, int virtualY) {
        Slot slot = func_146975_c(localX(virtualX), localY(virtualY));
        // Returns null only when no enabled slot is under the pointer. An empty slot is still
        // passed to GenericStack.fromItemStack.
        return slot == null ? null : GenericStack.fromItemStack(slot.func_75211_c());
    }
}
