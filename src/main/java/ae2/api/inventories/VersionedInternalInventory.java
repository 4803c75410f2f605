package ae2.api.inventories;

/**
 * An inventory that counts its changes, so that callers can cache what they read from it.
 */
public interface VersionedInternalInventory extends InternalInventory {
    /** Changes whenever any slot's contents change. */
    long getContentsVersion();
}
