/*
 * Static pass-throughs to the HEI facade, which is read again on every call. Until the plugin
 * installs the real facade they return NONE's answers: disabled, empty text and no focus.
 */
package ae2.integration.abstraction;

import ae2.integration.Integrations;

/**
 * The item list mod's search field, which terminals can follow or drive. It is HEI's ingredient
 * list when HEI runs; without it the list is disabled and its text is empty.
 */
public final class ItemListMod {
    private ItemListMod() {
    }

    public static boolean isEnabled() {
        return Integrations.hei().isEnabled();
    }

    public static String getSearchText() {
        return Integrations.hei().getSearchText();
    }

    public static void setSearchText(String text) {
        Integrations.hei().setSearchText(text);
    }

    public static boolean hasSearchFocus() {
        return Integrations.hei().hasSearchFocus();
    }
}
