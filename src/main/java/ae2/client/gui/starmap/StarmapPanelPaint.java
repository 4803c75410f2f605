/*
 * Holds static drawing helpers shared by the starmap panels: background frames, centred text
 * buttons, icons, the crafting and processing boards, and a small scrollbar handle. Each call
 * draws at the coordinates it is given and keeps no state of its own.
 */
package ae2.client.gui.starmap;

import ae2.client.gui.Icon;
import ae2.client.gui.style.BackgroundGenerator;
import ae2.client.gui.style.Blitter;
import ae2.client.gui.widgets.AE2Button;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;

final class StarmapPanelPaint {
	private static final Blitter CRAFTING = Blitter.texture("guis/pattern_modes.png").src(0, 0, 124, 66);
	private static final Blitter PROCESSING = Blitter.texture("guis/pattern_modes.png").src(0, 70, 124, 66);
	private static final int HANDLE_HEIGHT = 15;
	private static final Blitter HANDLE = Blitter.texture("guis/sprites/small_scroller.png", 7, HANDLE_HEIGHT).src(0, 0, 7, HANDLE_HEIGHT);
	private static final Blitter DISABLED_HANDLE = Blitter.texture("guis/sprites/small_scroller_disabled.png", 7, HANDLE_HEIGHT)
			.src(0, 0, 7, HANDLE_HEIGHT);

	private StarmapPanelPaint() {
	}

	static void frame(int x, int y, int w, int h) {
		BackgroundGenerator.draw(w, h, x, y);
	}

	static void button(String label, int x, int y, int w, int h, boolean enabled, boolean hover) {
		AE2Button.renderButtonBackground(x, y, w, h, enabled, enabled && hover);
		FontRenderer font = Minecraft.func_71410_x().field_71466_p;
		// Trims the label to the button width less 4 px of padding, clamped at zero for very
		// narrow buttons.
		String text = font.func_78269_a(label, Math.max(0, w - 4));
		int color = !enabled ? 0x413F54 : hover ? 0x517497 : 0xf2f2f2;
		// Centres the text vertically, then shifts it down 1 px while hovered and 2 px while
		// disabled.
		int baseline = y + (h - font.field_78288_b) / 2 + (enabled ? hover ? 1 : 0 : 2);
		font.func_78276_b(text, x + (w - font.func_78256_a(text)) / 2, baseline, color);
	}

	static void icon(Icon icon, int x, int y, int w, int h) {
		icon.getBlitter().dest(x, y, w, h).blit();
	}

	static void board(boolean crafting, int x, int y) {
		(crafting ? CRAFTING : PROCESSING).dest(x, y).blit();
	}

	static void scrollbar(int x, int y, int h, int row, int maxRow) {
		int travel = Math.max(0, h - HANDLE_HEIGHT);
		// The handle offset is proportional to row: with h 100 the travel is 85, so row 2 of
		// maxRow 4 gives 2 * 85 / 4 = 42. When there is nothing to scroll, the disabled handle is
		// drawn at the top.
		int offset = maxRow <= 0 ? 0 : Math.clamp(row, 0, maxRow) * travel / maxRow;
		(maxRow <= 0 ? DISABLED_HANDLE : HANDLE).dest(x, y + offset).blit();
	}
}
