/*
 * Holds a helper shared by the ME terminal screens; its one method changes the terminal's
 * client-side key type selection in place.
 */
package ae2.client.gui.me.common;

import ae2.api.stacks.AEKeyType;
import ae2.api.stacks.AEKeyTypes;
import ae2.container.me.common.ContainerMEStorage;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

/** What the ME terminal screens share. */
public final class GuiMEStorage {
    private GuiMEStorage() {
    }

    /**
     * Steps the terminal's visible key types through: all of them, then each one alone in
     * registration order, then all again. Types the terminal does not admit are skipped.
     */
    public static void cycleVisibleKeyTypes(ContainerMEStorage container) {
        var selection = container.getClientKeyTypeSelection();
        List<AEKeyType> types = new ObjectArrayList<>(AEKeyTypes.getAll());
        var enabled = selection.enabledSet();
        // With exactly one type enabled, the search starts just after it; with none or several it
        // starts at index 0, so all types step to the first type alone.
        int from = enabled.size() == 1 ? types.indexOf(enabled.iterator().next()) + 1 : 0;
        for (int i = from; i < types.size(); i++) {
            var only = types.get(i);
            // The type is enabled first to test whether the selection admits it; a type it refuses
            // stays out, and the next one is tried.
            selection.setEnabled(only, true);
            if (!selection.enabledSet().contains(only)) {
                continue;
            }
            // The other types are turned off only after the chosen one has been admitted.
            for (AEKeyType other : types) {
                if (other != only) {
                    selection.setEnabled(other, false);
                }
            }
            return;
        }
        // Past the last type alone: all of them again.
        for (AEKeyType type : types) {
            selection.setEnabled(type, true);
        }
    }
}
