// Stand-in for Minecraft 1.12.2's GuiTextField (host stand-in, written from the mod's calls): real
// single-line text editing (cursor, selection, scrolling, validator, length limit, keys and clicks);
// drawing draws nothing. The scroll offset is protected so that the mod's field can read it.
package net.minecraft.client.gui;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import org.lwjgl.input.Keyboard;

public class GuiTextField extends Gui {
    private final FontRenderer fontRenderer;
    /** x */
    public int field_146209_f;
    /** y */
    public int field_146210_g;
    /** width */
    public int field_146218_h;
    /** height */
    public int field_146219_i;
    private String text = "";
    private int maxStringLength = 32;
    private boolean isFocused;
    private boolean visible = true;
    /** lineScrollOffset: the first character shown */
    protected int field_146225_q;
    private int cursorPosition;
    private int selectionEnd;
    private Predicate<String> validator = Predicates.alwaysTrue();

    /**
     * componentId is ignored here; Minecraft keeps it as the field's id, which getId returns.
     */
    public GuiTextField(int componentId, FontRenderer fontRenderer, int x, int y, int width, int height) {
        this.fontRenderer = fontRenderer;
        this.field_146209_f = x;
        this.field_146210_g = y;
        this.field_146218_h = width;
        this.field_146219_i = height;
    }

    /** updateCursorCounter: only times the cursor's blink, which nothing draws */
    public void func_146178_a() {
    }

    /** setText */
    public void func_146180_a(String textIn) {
        if (this.validator.apply(textIn)) {
            this.text = textIn.length() > this.maxStringLength ? textIn.substring(0, this.maxStringLength) : textIn;
            this.func_146202_e();
        }
    }

    /** getText */
    public String func_146179_b() {
        return this.text;
    }

    /** getSelectedText */
    public String func_146207_c() {
        int start = Math.min(this.cursorPosition, this.selectionEnd);
        int end = Math.max(this.cursorPosition, this.selectionEnd);
        return this.text.substring(start, end);
    }

    /** setValidator */
    public void func_175205_a(Predicate<String> validator) {
        this.validator = validator;
    }

    private static boolean isAllowedCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private static String filterAllowed(String input) {
        var out = new StringBuilder();
        for (char c : input.toCharArray()) {
            if (isAllowedCharacter(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** writeText: replaces the selection with the allowed part of the text, within the length limit */
    public void func_146191_b(String textToWrite) {
        int start = Math.min(this.cursorPosition, this.selectionEnd);
        int end = Math.max(this.cursorPosition, this.selectionEnd);
        int room = this.maxStringLength - this.text.length() + (end - start);
        String insert = filterAllowed(textToWrite);
        if (insert.length() > room) {
            insert = insert.substring(0, Math.max(0, room));
        }
        String result = this.text.substring(0, start) + insert + this.text.substring(end);
        if (this.validator.apply(result)) {
            this.text = result;
            this.func_146190_e(start + insert.length());
        }
    }

    /** deleteWords */
    public void func_146177_a(int num) {
        if (!this.text.isEmpty()) {
            if (this.selectionEnd != this.cursorPosition) {
                this.func_146191_b("");
            } else {
                this.func_146175_b(this.func_146187_c(num) - this.cursorPosition);
            }
        }
    }

    /** deleteFromCursor: removes num characters after (or, when negative, before) the cursor */
    public void func_146175_b(int num) {
        if (this.text.isEmpty()) {
            return;
        }
        if (this.selectionEnd != this.cursorPosition) {
            this.func_146191_b("");
            return;
        }
        int from = Math.max(0, Math.min(this.cursorPosition, this.cursorPosition + num));
        int to = Math.min(this.text.length(), Math.max(this.cursorPosition, this.cursorPosition + num));
        String result = this.text.substring(0, from) + this.text.substring(to);
        if (this.validator.apply(result)) {
            this.text = result;
            if (num < 0) {
                this.func_146190_e(from);
            } else {
                this.func_146199_i(this.cursorPosition);
            }
        }
    }

    /** getNthWordFromCursor */
    public int func_146187_c(int numWords) {
        int pos = this.cursorPosition;
        boolean backwards = numWords < 0;
        for (int n = 0; n < Math.abs(numWords); n++) {
            if (backwards) {
                while (pos > 0 && this.text.charAt(pos - 1) == ' ') {
                    pos--;
                }
                while (pos > 0 && this.text.charAt(pos - 1) != ' ') {
                    pos--;
                }
            } else {
                int space = this.text.indexOf(' ', pos);
                pos = space < 0 ? this.text.length() : space;
                while (pos < this.text.length() && this.text.charAt(pos) == ' ') {
                    pos++;
                }
            }
        }
        return pos;
    }

    /** setCursorPosition: moves the cursor and clears the selection */
    public void func_146190_e(int pos) {
        this.cursorPosition = Math.clamp(pos, 0, this.text.length());
        this.func_146199_i(this.cursorPosition);
    }

    /** setCursorPositionZero */
    public void func_146196_d() {
        this.func_146190_e(0);
    }

    /** setCursorPositionEnd */
    public void func_146202_e() {
        this.func_146190_e(this.text.length());
    }

    /** textboxKeyTyped: editing keys, clipboard shortcuts and typed characters */
    public boolean func_146201_a(char typedChar, int keyCode) {
        if (!this.isFocused) {
            return false;
        }
        boolean ctrl = GuiScreen.func_146271_m();
        boolean shift = GuiScreen.func_146272_n();
        if (ctrl && keyCode == Keyboard.KEY_A) {
            this.func_146202_e();
            this.func_146199_i(0);
            return true;
        }
        if (ctrl && keyCode == Keyboard.KEY_C) {
            GuiScreen.func_146275_d(this.func_146207_c());
            return true;
        }
        // Minecraft makes paste, cut, delete and typed characters do nothing while the field is
        // disabled; this stub has no enabled state, so they always edit.
        if (ctrl && keyCode == Keyboard.KEY_V) {
            this.func_146191_b(GuiScreen.func_146277_j());
            return true;
        }
        if (ctrl && keyCode == Keyboard.KEY_X) {
            GuiScreen.func_146275_d(this.func_146207_c());
            this.func_146191_b("");
            return true;
        }
        switch (keyCode) {
            case Keyboard.KEY_BACK -> {
                if (ctrl) {
                    this.func_146177_a(-1);
                } else {
                    this.func_146175_b(-1);
                }
                return true;
            }
            case Keyboard.KEY_DELETE -> {
                if (ctrl) {
                    this.func_146177_a(1);
                } else {
                    this.func_146175_b(1);
                }
                return true;
            }
            case Keyboard.KEY_HOME -> {
                if (shift) {
                    this.func_146199_i(0);
                } else {
                    this.func_146196_d();
                }
                return true;
            }
            case Keyboard.KEY_END -> {
                if (shift) {
                    this.func_146199_i(this.text.length());
                } else {
                    this.func_146202_e();
                }
                return true;
            }
            case Keyboard.KEY_LEFT, Keyboard.KEY_RIGHT -> {
                int step = keyCode == Keyboard.KEY_LEFT ? -1 : 1;
                int target = ctrl ? this.wordFrom(this.selectionEnd, step) : this.selectionEnd + step;
                if (shift) {
                    this.func_146199_i(target);
                } else {
                    this.func_146190_e(ctrl ? target : this.cursorPosition + step);
                }
                return true;
            }
            default -> {
                if (isAllowedCharacter(typedChar)) {
                    this.func_146191_b(Character.toString(typedChar));
                    return true;
                }
                return false;
            }
        }
    }

    private int wordFrom(int pos, int step) {
        int saved = this.cursorPosition;
        this.cursorPosition = pos;
        int result = this.func_146187_c(step);
        this.cursorPosition = saved;
        return result;
    }

    /** mouseClicked: focuses on a press inside, and a left press places the cursor */
    public boolean func_146192_a(int mouseX, int mouseY, int mouseButton) {
        boolean inside = mouseX >= this.field_146209_f && mouseX < this.field_146209_f + this.field_146218_h
                && mouseY >= this.field_146210_g && mouseY < this.field_146210_g + this.field_146219_i;
        // Focus always follows the click here; Minecraft leaves focus unchanged when the field has
        // been set so that it cannot lose it.
        this.func_146195_b(inside);
        if (this.isFocused && inside && mouseButton == 0) {
            // The text starts 4 px inside the field's border.
            int offset = mouseX - this.field_146209_f - 4;
            String shown = this.fontRenderer.func_78269_a(this.text.substring(this.field_146225_q), this.func_146200_o());
            this.func_146190_e(this.fontRenderer.func_78269_a(shown, offset).length() + this.field_146225_q);
            return true;
        }
        return false;
    }

    /** drawTextBox: nothing is drawn */
    public void func_146194_f() {
    }

    /** setMaxStringLength */
    public void func_146203_f(int length) {
        this.maxStringLength = length;
        if (this.text.length() > length) {
            this.text = this.text.substring(0, length);
        }
    }

    /** setFocused */
    public void func_146195_b(boolean focused) {
        this.isFocused = focused;
    }

    /** isFocused */
    public boolean func_146206_l() {
        return this.isFocused;
    }

    /** getWidth: the room for text, inside the border */
    public int func_146200_o() {
        // This is always 8 less than the width here. Minecraft subtracts this border, and the 4 px
        // of the click offset, only while background drawing is on, which it is by default.
        return this.field_146218_h - 8;
    }

    /** setSelectionPos: moves the selection end and scrolls so that it is shown */
    public void func_146199_i(int position) {
        int length = this.text.length();
        position = Math.clamp(position, 0, length);
        this.selectionEnd = position;
        // Minecraft runs this scrolling only when the field has a font renderer; here a null one
        // throws on the trim call below.
        if (this.field_146225_q > length) {
            this.field_146225_q = length;
        }
        int width = this.func_146200_o();
        String shown = this.fontRenderer.func_78269_a(this.text.substring(this.field_146225_q), width);
        int end = shown.length() + this.field_146225_q;
        if (position == this.field_146225_q) {
            // Minecraft steps back by the characters that fit when the whole text is trimmed from
            // its end, not only the part before the offset as here.
            this.field_146225_q -= this.fontRenderer.func_78269_a(
                    new StringBuilder(this.text.substring(0, this.field_146225_q)).reverse().toString(), width).length();
        }
        if (position > end) {
            this.field_146225_q += position - end;
        } else if (position <= this.field_146225_q) {
            this.field_146225_q -= this.field_146225_q - position;
        }
        this.field_146225_q = Math.clamp(this.field_146225_q, 0, length);
    }

    /** getVisible */
    public boolean func_146176_q() {
        return this.visible;
    }

    /** setVisible */
    public void func_146189_e(boolean isVisible) {
        this.visible = isVisible;
    }

}
