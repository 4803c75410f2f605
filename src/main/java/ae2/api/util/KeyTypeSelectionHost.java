/*
 * Lets a screen reach a host's KeyTypeSelection to change which key types it lists.
 */
package ae2.api.util;

/** A host whose visible key types can be chosen. */
public interface KeyTypeSelectionHost {
    KeyTypeSelection getKeyTypeSelection();
}
