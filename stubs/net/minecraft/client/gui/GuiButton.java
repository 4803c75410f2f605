// Stand-in for Minecraft 1.12.2's GuiButton (host stand-in, written from the mod's calls): a
// rectangle that knows whether it is hovered, enabled and visible; drawing draws nothing.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.SoundHandler;

public class GuiButton extends Gui {
    /** width */
    public int field_146120_f;
    /** height */
    public int field_146121_g;
    /** x */
    public int field_146128_h;
    /** y */
    public int field_146129_i;
    /** displayString */
    public String field_146126_j;
    /** id */
    public int field_146127_k;
    /** enabled */
    public boolean field_146124_l = true;
    /** visible */
    public boolean field_146125_m = true;
    /** hovered */
    protected boolean field_146123_n;

    public GuiButton(int buttonId, int x, int y, int widthIn, int heightIn, String buttonText) {
        this.field_146127_k = buttonId;
        this.field_146128_h = x;
        this.field_146129_i = y;
        this.field_146120_f = widthIn;
        this.field_146121_g = heightIn;
        this.field_146126_j = buttonText;
    }

    /** drawButton: only works out the hover state */
    public void func_191745_a(Minecraft mc, int mouseX, int mouseY, float partialTicks) {
        if (this.field_146125_m) {
            this.field_146123_n = mouseX >= this.field_146128_h && mouseY >= this.field_146129_i
                    && mouseX < this.field_146128_h + this.field_146120_f
                    && mouseY < this.field_146129_i + this.field_146121_g;
        }
    }

    /** mouseReleased */
    public void func_146118_a(int mouseX, int mouseY) {
    }

    /** mousePressed: true when the press lands on this enabled, visible button */
    public boolean func_146116_c(Minecraft mc, int mouseX, int mouseY) {
        return this.field_146124_l && this.field_146125_m && mouseX >= this.field_146128_h
                && mouseY >= this.field_146129_i && mouseX < this.field_146128_h + this.field_146120_f
                && mouseY < this.field_146129_i + this.field_146121_g;
    }

    /** playPressSound (the stand-in host has no sound) */
    public void func_146113_a(SoundHandler soundHandler) {
    }

}
