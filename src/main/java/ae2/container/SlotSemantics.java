/*
 * Shared semantic instances. Containers group slots by object identity, so a new SlotSemantic
 * built with the same id matches none of these groups; each id is the constant's own name.
 */
package ae2.container;

/** The slot groups of the mod's containers. */
public final class SlotSemantics {
    public static final SlotSemantic PLAYER_INVENTORY = new SlotSemantic("PLAYER_INVENTORY");
    public static final SlotSemantic PLAYER_HOTBAR = new SlotSemantic("PLAYER_HOTBAR");
    /**
     * ContainerMachine files every machine slot under this group, whatever the machine.
     */
    public static final SlotSemantic BLANK_PATTERN = new SlotSemantic("BLANK_PATTERN");
    public static final SlotSemantic ENCODED_PATTERN = new SlotSemantic("ENCODED_PATTERN");
    public static final SlotSemantic CRAFTING_GRID = new SlotSemantic("CRAFTING_GRID");
    public static final SlotSemantic CRAFTING_RESULT = new SlotSemantic("CRAFTING_RESULT");
    public static final SlotSemantic PROCESSING_INPUTS = new SlotSemantic("PROCESSING_INPUTS");
    public static final SlotSemantic PROCESSING_OUTPUTS = new SlotSemantic("PROCESSING_OUTPUTS");

    private SlotSemantics() {
    }
}
