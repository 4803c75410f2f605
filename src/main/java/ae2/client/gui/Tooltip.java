package ae2.client.gui;

import java.util.List;

import net.minecraft.util.text.ITextComponent;

/** The lines a widget shows when hovered. */
public record Tooltip(List<ITextComponent> content) {
}
