// Stand-in for Minecraft 1.12.2's GuiScreen (host stand-in, written from the mod's calls): a screen
// with its buttons and the host's calls into it (init on resize, input dispatch from the mouse and
// keyboard devices, update, close), which do what the host does; drawing draws nothing.
package net.minecraft.client.gui;

import java.io.IOException;
import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderItem;
import net.minecraft.item.ItemStack;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class GuiScreen extends Gui {
    /**
     * A static string here; Minecraft reads and writes the system clipboard.
     */
    private static String clipboard = "";

    /** mc */
    public Minecraft field_146297_k;
    /** itemRender */
    protected RenderItem field_146296_j;
    /** width */
    public int field_146294_l;
    /** height */
    public int field_146295_m;
    /** buttonList */
    protected List<GuiButton> field_146292_n = new ObjectArrayList<>();
    /** fontRenderer */
    protected FontRenderer field_146289_q;
    /** selectedButton */
    private GuiButton field_146290_a;
    /** eventButton */
    private int field_146287_f = -1;
    /** lastMouseEvent */
    private long field_146288_g;

    /** drawScreen: draws the buttons */
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        for (GuiButton button : this.field_146292_n) {
            button.func_191745_a(this.field_146297_k, mouseX, mouseY, partialTicks);
        }
    }

    /** keyTyped: Escape closes the screen */
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) {
            this.field_146297_k.func_147108_a(null);
        }
    }

    /** getClipboardString */
    public static String func_146277_j() {
        return clipboard;
    }

    /** setClipboardString */
    public static void func_146275_d(String copyText) {
        clipboard = copyText == null ? "" : copyText;
    }

    /** getItemToolTip: the stack's name (items add no further lines in the stand-in) */
    public List<String> func_191927_a(ItemStack stack) {
        List<String> lines = new ObjectArrayList<>();
        lines.add(stack.func_82833_r());
        return lines;
    }

    /** mouseClicked: a left press on a button selects it, plays its sound and performs its action */
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (mouseButton == 0) {
            // Walks a copy, so an action that swaps the buttons still lets the old ones take the
            // press; Minecraft walks the live list by index.
            for (GuiButton button : List.copyOf(this.field_146292_n)) {
                if (button.func_146116_c(this.field_146297_k, mouseX, mouseY)) {
                    this.field_146290_a = button;
                    button.func_146113_a(this.field_146297_k.func_147118_V());
                    this.func_146284_a(button);
                }
            }
        }
    }

    /** mouseReleased: releases the selected button */
    protected void func_146286_b(int mouseX, int mouseY, int state) {
        if (this.field_146290_a != null && state == 0) {
            this.field_146290_a.func_146118_a(mouseX, mouseY);
            this.field_146290_a = null;
        }
    }

    /** mouseClickMove */
    protected void func_146273_a(int mouseX, int mouseY, int clickedMouseButton, long timeSinceLastClick) {
    }

    /** actionPerformed */
    protected void func_146284_a(GuiButton button) throws IOException {
    }

    /** setWorldAndResolution: the host's call on open and resize; clears the buttons and inits */
    public void func_146280_a(Minecraft mc, int width, int height) {
        this.field_146297_k = mc;
        this.field_146296_j = mc.func_175599_af();
        this.field_146289_q = mc.field_71466_p;
        this.field_146294_l = width;
        this.field_146295_m = height;
        this.field_146292_n.clear();
        this.func_73866_w_();
    }

    /** initGui */
    public void func_73866_w_() {
    }

    /** handleInput: the host's call each tick; every queued mouse, then key, event is dispatched */
    public void func_146269_k() throws IOException {
        while (Mouse.next()) {
            this.func_146274_d();
        }
        while (Keyboard.next()) {
            this.func_146282_l();
        }
    }

    /**
     * handleMouseInput: turns the mouse device's current event into GUI units (y down) and
     * dispatches it as a press, a release or a drag of the pressed button.
     */
    public void func_146274_d() throws IOException {
        int x = Mouse.getEventX() * this.field_146294_l / this.field_146297_k.field_71443_c;
        int y = this.field_146295_m - Mouse.getEventY() * this.field_146295_m / this.field_146297_k.field_71440_d - 1;
        int button = Mouse.getEventButton();
        // The touchscreen setting is ignored here; Minecraft uses it to pass on only the first of
        // overlapping presses and the last release.
        if (Mouse.getEventButtonState()) {
            this.field_146287_f = button;
            this.field_146288_g = Minecraft.func_71386_F();
            this.func_73864_a(x, y, this.field_146287_f);
        } else if (button != -1) {
            this.field_146287_f = -1;
            this.func_146286_b(x, y, button);
        } else if (this.field_146287_f != -1 && this.field_146288_g > 0L) {
            this.func_146273_a(x, y, this.field_146287_f, Minecraft.func_71386_F() - this.field_146288_g);
        }
    }

    /** handleKeyboardInput: a key press (or repeat) from the keyboard device goes to keyTyped */
    public void func_146282_l() throws IOException {
        char character = Keyboard.getEventCharacter();
        // Minecraft passes a press, or a key-0 event with a printable character even when it is
        // not a press, and then handles global keys such as fullscreen; this stub requires a press
        // and skips those keys.
        if (Keyboard.getEventKeyState() && (Keyboard.getEventKey() != 0 || character >= ' ')) {
            this.func_73869_a(character, Keyboard.getEventKey());
        }
    }

    /** updateScreen */
    public void func_73876_c() {
    }

    /** onGuiClosed */
    public void func_146281_b() {
    }

    /** isCtrlKeyDown */
    public static boolean func_146271_m() {
        return Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL);
    }

    /** isShiftKeyDown */
    public static boolean func_146272_n() {
        return Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
    }

    /** isAltKeyDown */
    public static boolean func_175283_s() {
        return Keyboard.isKeyDown(Keyboard.KEY_LMENU) || Keyboard.isKeyDown(Keyboard.KEY_RMENU);
    }
}
