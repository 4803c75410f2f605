/*
 * Declares the calls a provider selection screen makes on its endpoint: paging the provider
 * directory and one provider's mappings, binding, unbinding or uploading against a provider chosen
 * by pin key, and reading the overlay's request nonce and text. Most requests carry a revision
 * number.
 */
package ae2.container.me.patternencode;

import org.jetbrains.annotations.Nullable;

public interface IProviderSelectionEndpoint {
    /**
     * Does nothing by default, so an implementer overrides it only when closing has work to do.
     */
    default void closeProviderSelection() {
    }

    long getProviderDirectoryRevision();

    void requestProviderDirectoryPage(long revision, String search, int page, @Nullable ProviderDirectoryPageRequest.Focus focus);

    void requestProviderMappingPage(long providerDirectoryRevision, long mappingRevision, long pinKey, int page);

    void uploadProcessingPatternToProvider(long revision, long pinKey);

    void bindProviderMapping(long revision, long pinKey, String mappingText);

    void bindAndUploadProcessingPatternToProvider(long revision, long pinKey, String mappingText);

    void unbindProviderMapping(long revision, long pinKey);

    /**
     * Same as the two-argument form, plus a recipe type uid that may be null.
     */
    void unbindProviderMapping(long revision, long pinKey, @Nullable String sourceRecipeTypeUid);

    void rebuildMappingsFromActiveProviders();

    int getProviderSelectionOverlayRequestNonce();

    String getProviderSelectionOverlaySearchText();

    String getProviderSelectionOverlayMappingText();
}
