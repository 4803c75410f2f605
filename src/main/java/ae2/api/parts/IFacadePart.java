package ae2.api.parts;

/**
 * A facade covering one side of a cable bus.
 */
public interface IFacadePart {
}
