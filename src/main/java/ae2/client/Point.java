package ae2.client;

/** A point in screen or panel units. */
public record Point(int x, int y) {
}
