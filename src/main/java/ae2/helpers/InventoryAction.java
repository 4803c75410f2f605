package ae2.helpers;

/**
 * What a click in one of the mod's screens asks the server to do with a slot or a terminal entry.
 */
public enum InventoryAction {
    /** Left click: take up what is there, or put the cursor stack down. */
    PICKUP_OR_SET_DOWN,
    /** Right click: take up half, or put down one. */
    SPLIT_OR_PLACE_SINGLE,
    /** Put down one while dragging. */
    PLACE_SINGLE,
    /** Set a filter slot to the contents of the carried container. */
    EMPTY_ITEM,
    /** Set a filter slot to the given stack (a ghost drop). */
    SET_FILTER,
    /** Shift click: move the whole entry into the player's inventory. */
    SHIFT_CLICK,
    /** Wheel up: put one of the carried items into the network. */
    ROLL_UP,
    /** Wheel down: take one more of the entry onto the cursor. */
    ROLL_DOWN,
    /** Show where the entry's items move on the network. */
    LOCATE_ITEM_FLOW
}
