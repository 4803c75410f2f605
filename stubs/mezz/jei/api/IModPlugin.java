// Stand-in for HEI's IModPlugin (the recipe viewer's API, written from the mod's calls): a plugin
// registers its handlers, then hears when the runtime is ready.
package mezz.jei.api;

public interface IModPlugin {
    default void register(IModRegistry registry) {
    }

    default void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
    }
}
