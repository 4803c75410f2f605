package ae2.container.me.common;

import java.util.List;

/**
 * The client's store of a terminal's entries, which the container fills with the server's updates.
 */
public interface IClientRepo {
    /** A full update replaces every entry; otherwise the entries change those of the same serial. */
    void handleUpdate(boolean fullUpdate, List<GridInventoryEntry> entries);
}
