/*
 * Three ways a terminal can order its entries: by name, by amount or by mod.
 */
package ae2.api.config;

/** How a terminal orders its entries. */
public enum SortOrder {
    NAME,
    AMOUNT,
    MOD
}
