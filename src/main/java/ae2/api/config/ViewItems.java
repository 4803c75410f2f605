package ae2.api.config;

/** Which entries a terminal shows: everything, what is stored, or what can be crafted. */
public enum ViewItems {
    ALL,
    STORED,
    CRAFTABLE
}
