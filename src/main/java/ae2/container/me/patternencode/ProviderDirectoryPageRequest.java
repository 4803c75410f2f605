package ae2.container.me.patternencode;

import org.jetbrains.annotations.Nullable;

/**
 * A page of a provider chooser's directory: the providers matching the search, one page of them.
 * With a focus, the page is the one holding the focused provider.
 */
public record ProviderDirectoryPageRequest(long revision, String search, int page, @Nullable Focus focus) {
    /** The provider (by pin key) whose page to show. */
    public record Focus(long pinKey) {
    }
}
