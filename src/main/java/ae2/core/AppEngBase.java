package ae2.core;

/**
 * What both sides of the mod share. {@link #runtime()} is the running instance, through which
 * side-specific effects are reached.
 */
public abstract class AppEngBase {
    private static AppEngBase runtime;

    protected AppEngBase() {
        runtime = this;
    }

    public static AppEngBase runtime() {
        return runtime;
    }
}
