/*
 * Four filters a terminal can apply to the entries it lists.
 */
package ae2.api.config;

/** Which entries a terminal shows: everything, only stored ones, only craftable ones or those moving. */
public enum ViewItems {
    ALL,
    STORED,
    CRAFTABLE,
    FLOWING
}
