package ae2.api.parts;

import net.minecraft.util.EnumFacing;

import org.jetbrains.annotations.Nullable;

/**
 * @param part
 *            Selected "internal" part in a cable bus.
 * @param facade
 *            Selected facade
 * @param side
 *            Side that is selected. May be null for center.
 */
public record SelectedPart(
        IPart part,
        IFacadePart facade,
        @Nullable
        EnumFacing side) {
    /**
     * Nothing selected: part, facade and side are all null.
     */
    public SelectedPart() {
        this(null, null, null);
    }

    /**
     * A selection holds either a part or a facade, and the other stays null.
     */
    public SelectedPart(IPart part, @Nullable EnumFacing side) {
        this(part, null, side);
    }

    public SelectedPart(IFacadePart facade, @Nullable EnumFacing side) {
        this(null, facade, side);
    }
}
