package ae2.api.util;

/** A host whose terminal lets the player choose the key types it shows. */
public interface KeyTypeSelectionHost {
    KeyTypeSelection getKeyTypeSelection();
}
