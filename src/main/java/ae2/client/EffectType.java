package ae2.client;

/** The client-side particle effects the mod spawns through its runtime. */
public enum EffectType {
    /** The bright sparkle that lit quartz lamps give off. */
    Vibrant
}
