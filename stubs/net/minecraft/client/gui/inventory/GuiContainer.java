// Stand-in for Minecraft 1.12.2's GuiContainer with Forge's additions (host stand-in, written from the
// mod's calls): a screen over a container whose slot clicks, drags, hotbar and drop keys turn into
// window clicks as the host's do; drawing draws nothing but finds the hovered slot. The hovered
// slot, the last click time, drawSlot and getSlotAtPosition, private in the host, are protected
// here because the mod's screens reach them.
package net.minecraft.client.gui.inventory;

import java.io.IOException;
import java.util.Set;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.inventory.ClickType;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.Slot;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.event.GuiContainerEvent;
import net.minecraftforge.common.MinecraftForge;

import org.lwjgl.input.Keyboard;

public abstract class GuiContainer extends GuiScreen {
    /** A second press within this many milliseconds on the same slot is a double click. */
    private static final long DOUBLE_CLICK_MS = 250L;

    /** xSize */
    protected int field_146999_f = 176;
    /** ySize */
    protected int field_147000_g = 166;
    /** inventorySlots */
    public Container field_147002_h;
    /** guiLeft */
    protected int field_147003_i;
    /** guiTop */
    protected int field_147009_r;
    /** hoveredSlot */
    protected Slot field_147006_u;
    /** lastClickTime */
    protected long field_146997_J;
    /** dragSplittingSlots */
    protected final Set<Slot> field_147008_s = new ObjectLinkedOpenHashSet<>();
    /** dragSplitting */
    protected boolean field_147007_t;
    private int dragSplittingLimit;
    private int dragSplittingButton;
    private boolean ignoreMouseUp;
    private Slot lastClickSlot;
    private int lastClickButton;
    private boolean doubleClick;

    public GuiContainer(Container inventorySlots) {
        this.field_147002_h = inventorySlots;
        this.ignoreMouseUp = true;
    }

    /** initGui: centres the container and makes it the player's open one */
    @Override
    public void func_73866_w_() {
        super.func_73866_w_();
        if (this.field_146297_k != null && this.field_146297_k.field_71439_g != null) {
            this.field_146297_k.field_71439_g.field_71070_bA = this.field_147002_h;
        }
        this.field_147003_i = (this.field_146294_l - this.field_146999_f) / 2;
        this.field_147009_r = (this.field_146295_m - this.field_147000_g) / 2;
    }

    /** drawScreen: background, buttons, slots (finding the hovered one), then the foreground */
    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        this.func_146976_a(partialTicks, mouseX, mouseY);
        super.func_73863_a(mouseX, mouseY, partialTicks);
        this.field_147006_u = null;
        for (Slot slot : this.field_147002_h.field_75151_b) {
            if (slot.func_111238_b()) {
                this.func_146977_a(slot);
                if (this.func_146981_a(slot, mouseX, mouseY)) {
                    this.field_147006_u = slot;
                }
            }
        }
        this.func_146979_b(mouseX, mouseY);
        MinecraftForge.EVENT_BUS.post(new GuiContainerEvent.DrawForeground(this, mouseX, mouseY));
    }

    /** drawGuiContainerForegroundLayer */
    protected void func_146979_b(int mouseX, int mouseY) {
    }

    /** drawGuiContainerBackgroundLayer */
    protected abstract void func_146976_a(float partialTicks, int mouseX, int mouseY);

    /** drawSlot: draws the slot's stack */
    protected void func_146977_a(Slot slot) {
        // Minecraft's drawSlot also draws the empty-slot background icon and the preview of a drag
        // split; only the stack and its overlay are drawn here.
        ItemStack stack = slot.func_75211_c();
        if (!stack.func_190926_b()) {
            this.field_146296_j.func_180450_b(stack, slot.field_75223_e, slot.field_75221_f);
            this.field_146296_j.func_180453_a(this.field_146289_q, stack, slot.field_75223_e, slot.field_75221_f, null);
        }
    }

    /** getSlotAtPosition: the enabled slot under the point, in screen coordinates */
    protected Slot func_146975_c(int x, int y) {
        for (Slot slot : this.field_147002_h.field_75151_b) {
            if (this.func_146981_a(slot, x, y) && slot.func_111238_b()) {
                return slot;
            }
        }
        return null;
    }

    /** isMouseOverSlot */
    private boolean func_146981_a(Slot slot, int mouseX, int mouseY) {
        return this.func_146978_c(slot.field_75223_e, slot.field_75221_f, 16, 16, mouseX, mouseY);
    }

    /** isPointInRegion: the region is relative to the container's corner, with a pixel of slack */
    protected boolean func_146978_c(int rectX, int rectY, int rectWidth, int rectHeight, int pointX, int pointY) {
        pointX -= this.field_147003_i;
        pointY -= this.field_147009_r;
        return pointX >= rectX - 1 && pointX < rectX + rectWidth + 1 && pointY >= rectY - 1
                && pointY < rectY + rectHeight + 1;
    }

    private ItemStack carried() {
        return this.field_146297_k.field_71439_g.field_71071_by.func_70445_o();
    }

    private boolean pickBlock(int mouseButton) {
        return this.field_146297_k.field_71474_y.field_74322_I.isActiveAndMatches(mouseButton - 100);
    }

    /**
     * mouseClicked: with an empty cursor the press acts at once (pick up, quick move with Shift,
     * clone with the pick-block button); with a carried stack it starts a drag that the release
     * finishes.
     */
    @Override
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        super.func_73864_a(mouseX, mouseY, mouseButton);
        boolean pickBlock = this.pickBlock(mouseButton);
        Slot slot = this.func_146975_c(mouseX, mouseY);
        long now = Minecraft.func_71386_F();
        this.doubleClick = this.lastClickSlot == slot && now - this.field_146997_J < DOUBLE_CLICK_MS
                && this.lastClickButton == mouseButton;
        this.ignoreMouseUp = false;
        // The game's touchscreen option has no effect here; in Minecraft it changes how clicks
        // work and closes the screen on an outside tap.
        if (mouseButton == 0 || mouseButton == 1 || pickBlock) {
            boolean outside = slot == null
                    && this.func_193983_c(mouseX, mouseY, this.field_147003_i, this.field_147009_r);
            int slotId = outside ? -999 : slot != null ? slot.field_75222_d : -1;
            if (slotId != -1 && !this.field_147007_t) {
                if (this.carried().func_190926_b()) {
                    if (pickBlock) {
                        this.func_184098_a(slot, slotId, mouseButton, ClickType.CLONE);
                    } else {
                        boolean quickMove = slotId != -999 && GuiScreen.func_146272_n();
                        ClickType type = quickMove ? ClickType.QUICK_MOVE
                                : slotId == -999 ? ClickType.THROW : ClickType.PICKUP;
                        this.func_184098_a(slot, slotId, mouseButton, type);
                    }
                    this.ignoreMouseUp = true;
                } else {
                    this.field_147007_t = true;
                    this.dragSplittingButton = mouseButton;
                    this.field_147008_s.clear();
                    this.dragSplittingLimit = mouseButton == 0 ? 0 : mouseButton == 1 ? 1 : 2;
                }
            }
        }
        this.lastClickSlot = slot;
        this.field_146997_J = now;
        this.lastClickButton = mouseButton;
    }

    /** hasClickedOutside */
    protected boolean func_193983_c(int mouseX, int mouseY, int guiLeft, int guiTop) {
        return mouseX < guiLeft || mouseY < guiTop || mouseX >= guiLeft + this.field_146999_f
                || mouseY >= guiTop + this.field_147000_g;
    }

    /** mouseClickMove: a drag with a carried stack collects the slots it passes over */
    @Override
    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
        Slot slot = this.func_146975_c(mouseX, mouseY);
        ItemStack carried = this.carried();
        // Minecraft also requires the container's canDragIntoSlot, and its
        // Container.canAddItemToSlot check compares NBT tags as well; here only the item, an empty
        // slot and the slot's isItemValid count.
        if (this.field_147007_t && slot != null && !carried.func_190926_b()
                && (carried.func_190916_E() > this.field_147008_s.size() || this.dragSplittingLimit == 2)
                && (!slot.func_75216_d() || slot.func_75211_c().func_77969_a(carried))
                && slot.func_75214_a(carried)) {
            this.field_147008_s.add(slot);
        }
    }

    /**
     * mouseReleased: finishes what the press began: a drag over several slots spreads the carried
     * stack (quick craft), a press on one slot puts down or swaps; a double click collects.
     */
    @Override
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        super.func_146286_b(mouseX, mouseY, state);
        Slot slot = this.func_146975_c(mouseX, mouseY);
        boolean outside = slot == null
                && this.func_193983_c(mouseX, mouseY, this.field_147003_i, this.field_147009_r);
        int slotId = outside ? -999 : slot != null ? slot.field_75222_d : -1;
        // Minecraft sends this only when the container's canMergeSlot allows it. With Shift held,
        // Minecraft instead quick-moves every stack of that inventory that matches the one last
        // Shift-clicked. Here a double left click on a slot always sends PICKUP_ALL.
        if (this.doubleClick && slot != null && state == 0) {
            this.func_184098_a(slot, slotId, state, ClickType.PICKUP_ALL);
            this.doubleClick = false;
            this.field_146997_J = 0L;
        } else {
            if (this.field_147007_t && this.dragSplittingButton != state) {
                this.field_147007_t = false;
                this.field_147008_s.clear();
                this.ignoreMouseUp = true;
                return;
            }
            if (this.ignoreMouseUp) {
                this.ignoreMouseUp = false;
                return;
            }
            if (this.field_147007_t && this.field_147008_s.size() > 1) {
                // Quick craft: begin, one call per slot, end; the mode says how the stack spreads.
                this.func_184098_a(null, -999, quickcraftMask(0, this.dragSplittingLimit), ClickType.QUICK_CRAFT);
                for (Slot dragged : this.field_147008_s) {
                    this.func_184098_a(dragged, dragged.field_75222_d, quickcraftMask(1, this.dragSplittingLimit),
                            ClickType.QUICK_CRAFT);
                }
                this.func_184098_a(null, -999, quickcraftMask(2, this.dragSplittingLimit), ClickType.QUICK_CRAFT);
            } else if (!this.carried().func_190926_b() && slotId != -1) {
                if (this.pickBlock(state)) {
                    this.func_184098_a(slot, slotId, state, ClickType.CLONE);
                } else {
                    boolean quickMove = slotId != -999 && GuiScreen.func_146272_n();
                    this.func_184098_a(slot, slotId, state, quickMove ? ClickType.QUICK_MOVE : ClickType.PICKUP);
                }
            }
        }
        if (this.carried().func_190926_b()) {
            this.field_146997_J = 0L;
        }
        this.field_147007_t = false;
    }

    private static int quickcraftMask(int stage, int mode) {
        return stage & 3 | (mode & 3) << 2;
    }

    /** handleMouseClick: a window click on the slot (its own number when a slot is given) */
    protected void func_184098_a(Slot slot, int slotId, int mouseButton, ClickType type) {
        if (slot != null) {
            slotId = slot.field_75222_d;
        }
        this.field_146297_k.field_71442_b.func_187098_a(this.field_147002_h.field_75152_c, slotId, mouseButton, type,
                this.field_146297_k.field_71439_g);
    }

    /** keyTyped: Escape or the inventory key closes; hotbar, pick-block and drop keys act on the hovered slot */
    @Override
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE || this.field_146297_k.field_71474_y.field_151445_Q.isActiveAndMatches(keyCode)) {
            this.field_146297_k.field_71439_g.func_71053_j();
        }
        this.func_146983_a(keyCode);
        if (this.field_147006_u != null && this.field_147006_u.func_75216_d()) {
            if (this.field_146297_k.field_71474_y.field_74322_I.isActiveAndMatches(keyCode)) {
                this.func_184098_a(this.field_147006_u, this.field_147006_u.field_75222_d, 0, ClickType.CLONE);
            } else if (this.field_146297_k.field_71474_y.field_74316_C.isActiveAndMatches(keyCode)) {
                this.func_184098_a(this.field_147006_u, this.field_147006_u.field_75222_d,
                        GuiScreen.func_146271_m() ? 1 : 0, ClickType.THROW);
            }
        }
    }

    /** checkHotbarKeys: a hotbar key swaps the hovered slot with that hotbar slot */
    protected boolean func_146983_a(int keyCode) {
        if (this.carried().func_190926_b() && this.field_147006_u != null) {
            for (int i = 0; i < 9; i++) {
                if (this.field_146297_k.field_71474_y.field_151456_ac[i].isActiveAndMatches(keyCode)) {
                    this.func_184098_a(this.field_147006_u, this.field_147006_u.field_75222_d, i, ClickType.SWAP);
                    return true;
                }
            }
        }
        return false;
    }

    /** onGuiClosed: the container is closed for the player */
    @Override
    public void func_146281_b() {
        if (this.field_146297_k.field_71439_g != null) {
            this.field_147002_h.func_75134_a(this.field_146297_k.field_71439_g);
        }
    }

    /** Forge: getGuiLeft */
    public int getGuiLeft() {
        return this.field_147003_i;
    }

    /** Forge: getGuiTop */
    public int getGuiTop() {
        return this.field_147009_r;
    }

    /** Forge: getXSize */
    public int getXSize() {
        return this.field_146999_f;
    }

    /** Forge: getYSize */
    public int getYSize() {
        return this.field_147000_g;
    }

}
