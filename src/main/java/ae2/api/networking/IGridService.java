package ae2.api.networking;

/**
 * Marker of a grid-wide service, reached through {@link IGrid#getService(Class)}.
 */
public interface IGridService {
}
