/*
 * Shows a paged popup of a node's variants, 36 per page, built on GridSelectionPopup. open()
 * collects the variants and jumps to the page holding the current variant. buildPage() asks the
 * request consumer for any rows on that page that lack a definition, then renderPage() rebuilds
 * the grid; refreshItems() re-renders once that data has arrived. The popup is drawn at double
 * scale, so mouse coordinates are halved before every hit test. Picking an entry closes the popup
 * and passes the node and the edit flag to the select callback.
 */
package ae2.client.gui.starmap;

import ae2.api.client.AEKeyRendering;
import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.GenericStack;
import ae2.client.gui.widgets.GridSelectionPopup;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.awt.Rectangle;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.item.ItemStack;
import net.minecraft.util.text.ITextComponent;

import org.jetbrains.annotations.Nullable;

final class StarmapPatternPicker {
	private static final int PAGE_SIZE = 36;
	private final BiConsumer<StarmapChart.Node, Boolean> select;
	/**
	 * Receives the row ids of variants on the current page that do not yet have a definition.
	 */
	private final Consumer<int[]> request;
	private final ObjectArrayList<StarmapChart.Node> choices = new ObjectArrayList<>();
	private final Rectangle bounds = new Rectangle();
	private final Rectangle previous = new Rectangle();
	private final Rectangle next = new Rectangle();
	@Nullable
	private GridSelectionPopup<StarmapChart.Node> grid;
	@Nullable
	private StarmapChart.Node selected;
	@Nullable
	private Rectangle anchor;
	private int width;
	private int height;
	private int page;
	private boolean edit;

	StarmapPatternPicker(BiConsumer<StarmapChart.Node, Boolean> select, Consumer<int[]> request) {
		this.request = request;
		this.select = select;
	}

	void open(StarmapChart.Node node, Rectangle anchor, int width, int height, boolean edit) {
		choices.clear();
		for (int i = 0; i < node.variantCount(); i++)
			choices.add(node.variantAt(i));
		selected = node;
		this.anchor = anchor;
		this.width = width;
		this.height = height;
		this.edit = edit;
		// Opens on the page holding the current variant; for example, index 40 lands on page 1.
		page = node.variantIndex() / PAGE_SIZE;
		buildPage();
	}

	private void buildPage() {
		IntArrayList missing = new IntArrayList();
		for (int i = page * PAGE_SIZE; i < Math.min(choices.size(), (page + 1) * PAGE_SIZE); i++) {
			StarmapChart.Node node = choices.get(i);
			// A null definition means the variant's data has not been loaded, and only rows on the
			// visible page are requested.
			if (node.definition() == null)
				missing.add(node.rowId);
		}
		if (!missing.isEmpty())
			request.accept(missing.toIntArray());
		renderPage();
	}

	/**
	 * Rebuilds the grid from the data that has arrived, without sending another request.
	 */
	void refreshItems() {
		if (isOpen())
			renderPage();
	}

	private void renderPage() {
		List<GridSelectionPopup.Entry<StarmapChart.Node>> entries = GridSelectionPopup.entries();
		int end = Math.min(choices.size(), (page + 1) * PAGE_SIZE);
		for (int i = page * PAGE_SIZE; i < end; i++) {
			StarmapChart.Node node = choices.get(i);
			AEItemKey key = node.definition();
			entries.add(GridSelectionPopup.Entry.item(node,
					key == null ? ItemStack.field_190927_a : key.toStack(1),
					key == null ? List.of() : AEKeyRendering.getTooltip(key)));
		}
		// The placeholder button only supplies the anchor rectangle that positions the grid; the
		// available height is passed in less 22 px.
		GuiButton button = new GuiButton(0, anchor.x, anchor.y, anchor.width, anchor.height, "");
		grid = GridSelectionPopup.forButton(button, 0, 0, width, height - 22, entries, selected, choice -> {
			boolean editing = edit;
			// Closing before the callback means a callback that opens the picker again is not
			// undone afterwards.
			close();
			select.accept(choice, editing);
		});
		bounds.setBounds(grid.bounds());
		// The 16 px paging row, with Previous at the left and Next at the right, is added only
		// when there is more than one page.
		if (choices.size() > PAGE_SIZE) {
			previous.setBounds(bounds.x, bounds.y + bounds.height, 20, 16);
			next.setBounds(bounds.x + bounds.width - 20, previous.y, 20, 16);
			bounds.height += 16;
		}
	}

	boolean isOpen() {
		return grid != null;
	}

	void close() {
		grid = null;
		selected = null;
		anchor = null;
		choices.clear();
	}

	Rectangle bounds() {
		// Returns a copy, so callers cannot change the stored bounds.
		return new Rectangle(bounds);
	}

	void draw(int x, int y) {
		if (!isOpen())
			return;
		Minecraft mc = Minecraft.func_71410_x();
		GlStateManager.func_179094_E();
		// Everything is drawn at double scale, so the stored bounds are in scaled units and the
		// mouse position is halved to match.
		GlStateManager.func_179152_a(2, 2, 1);
		GuiStarmap.beginGuiLayer();
		x /= 2;
		y /= 2;
		StarmapPanelPaint.frame(bounds.x - 1, bounds.y - 1, bounds.width + 2, bounds.height + 2);
		grid.render(mc, x, y);
		if (choices.size() > PAGE_SIZE) {
			StarmapPanelPaint.button("<", previous.x, previous.y, previous.width, previous.height, page > 0,
					previous.contains(x, y));
			StarmapPanelPaint.button(">", next.x, next.y, next.width, next.height,
					(page + 1) * PAGE_SIZE < choices.size(), next.contains(x, y));
			// Rounds the page count up: 37 choices show "1/2".
			String pages = (page + 1) + "/" + ((choices.size() + PAGE_SIZE - 1) / PAGE_SIZE);
			mc.field_71466_p.func_78276_b(pages,
					bounds.x + (bounds.width - mc.field_71466_p.func_78256_a(pages)) / 2, previous.y + 4, 0x404040);
		}
		GlStateManager.func_179121_F();
	}

	void click(int x, int y, int button) {
		x /= 2;
		y /= 2;
		// A click of any button outside the popup closes it.
		if (!bounds.contains(x, y)) {
			close();
		} else if (button != 0) {
			// Only the left button acts inside the popup.
		} else if (choices.size() > PAGE_SIZE && previous.contains(x, y)) {
			turn(-1);
		} else if (choices.size() > PAGE_SIZE && next.contains(x, y)) {
			turn(1);
		} else {
			grid.mousePressed(x, y);
		}
	}

	void scroll(int delta) {
		// A positive wheel delta moves to the previous page.
		turn(-Integer.signum(delta));
	}

	private void turn(int direction) {
		// The last page index is (size - 1) / 36, so 72 choices give a maximum of 1. If the page
		// does not change, nothing is rebuilt and no new request is sent.
		int nextPage = Math.clamp(page + direction, 0, (choices.size() - 1) / PAGE_SIZE);
		if (nextPage == page)
			return;
		page = nextPage;
		buildPage();
	}

	List<String> tooltip(int x, int y) {
		ObjectArrayList<String> result = new ObjectArrayList<>();
		// Reads the grid directly, so callers must call this only while the picker is open.
		for (ITextComponent line : grid.getTooltip(x / 2, y / 2))
			result.add(line.func_150254_d());
		return result;
	}

	@Nullable
	GenericStack ingredient(int x, int y) {
		StarmapChart.Node node = grid.valueAt(x / 2, y / 2);
		// Returns null for empty space or for a variant whose data has not loaded yet.
		return node == null || node.definition() == null ? null : new GenericStack(node.definition(), 1);
	}
}
