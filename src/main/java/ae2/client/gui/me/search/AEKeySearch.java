/*
 * Parses a search string once into terms, then tests each key against all of them, fetching the
 * key's name and mod id lazily and at most once per test.
 */
package ae2.client.gui.me.search;

import ae2.api.stacks.AEItemKey;
import ae2.api.stacks.AEKey;

import java.util.List;
import java.util.Locale;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

/**
 * Matches keys against a terminal search string. The string is split at spaces into terms and a
 * key matches when every term does: a plain term is looked for in the key's name, a term that
 * starts with {@code @} in the id of the mod that adds the key. Case never counts, and an empty
 * string matches every key.
 */
public final class AEKeySearch {
    private static final char MOD_PREFIX = '@';

    /**
     * Empty until a search string is set, so every key matches.
     */
    private List<Term> terms = List.of();

    public void setSearchString(String searchString) {
        List<Term> parsed = new ObjectArrayList<>();
        // Lower-casing here and in matches makes case irrelevant; trim stops leading spaces from
        // giving an empty first word, and an all-blank string splits to one empty word that is
        // skipped. For example " @ae2  Cable" gives a mod term "ae2" and a name term "cable".
        for (String word : searchString.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (word.charAt(0) == MOD_PREFIX) {
                // A lone "@" is still being typed: it narrows nothing yet.
                if (word.length() > 1) {
                    parsed.add(new Term(true, word.substring(1)));
                }
            } else {
                parsed.add(new Term(false, word));
            }
        }
        // The new terms replace the old ones, never add to them.
        this.terms = parsed;
    }

    public boolean matches(AEKey what) {
        if (this.terms.isEmpty()) {
            return true;
        }
        // Name and mod id are only looked up when a term needs them.
        String name = null;
        String modId = null;
        for (Term term : this.terms) {
            String text;
            if (term.modId()) {
                if (modId == null) {
                    modId = modId(what);
                }
                text = modId;
            } else {
                if (name == null) {
                    name = what.getDisplayName().func_150260_c().toLowerCase(Locale.ROOT);
                }
                text = name;
            }
            // Terms are substrings, not whole words: "@ae" matches a mod id of "ae2"; the first
            // failing term ends the test.
            if (!text.contains(term.text())) {
                return false;
            }
        }
        return true;
    }

    /** The item's registry namespace; for other key types, the namespace of the key type. */
    public static String modId(AEKey what) {
        // An item without a registry name falls through to its key type's namespace.
        if (what instanceof AEItemKey item && item.getItem().getRegistryName() != null) {
            return item.getItem().getRegistryName().func_110624_b().toLowerCase(Locale.ROOT);
        }
        return what.getType().getId().func_110624_b().toLowerCase(Locale.ROOT);
    }

    private record Term(boolean modId, String text) {
    }
}
