/*
 * Declares five getters and no defaults, so every implementation must supply each setting. The
 * interface keeps no state and says nothing about when the values change.
 */
package ae2.client.gui.widgets;

import ae2.api.config.PinDisplayMode;
import ae2.api.config.SortDir;
import ae2.api.config.SortOrder;
import ae2.api.config.ViewItems;
import ae2.api.stacks.AEKeyType;

import java.util.Set;

/** Where a terminal's repository reads how to order, filter and pin its entries. */
public interface ISortSource {
    SortOrder getSortBy();

    SortDir getSortDir();

    ViewItems getSortDisplay();

    PinDisplayMode getPinDisplayMode();

    /** The key types shown; entries of other types are left out. */
    Set<AEKeyType> getSortKeyTypes();
}
