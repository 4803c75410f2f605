package ae2.api.parts;

/**
 * A part mounted in a cable bus, on one of its sides or in its centre.
 */
public interface IPart {
}
