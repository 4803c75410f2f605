package ae2.container;

/** A screen opened from a host's main screen, which can lead back to it. */
public interface ISubGui {
}
