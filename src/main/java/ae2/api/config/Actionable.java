/*
 * A two-value switch that inventory calls take to decide whether their change is committed.
 */
package ae2.api.config;

/**
 * Whether an inventory operation really happens (MODULATE) or only reports what would happen
 * (SIMULATE).
 */
public enum Actionable {
    MODULATE,
    SIMULATE
}
