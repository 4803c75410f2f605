// Stand-in for HEI's @JEIPlugin annotation (the recipe viewer's API, written from the mod's calls):
// HEI finds the classes that carry it and calls them as plugins.
package mezz.jei.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JEIPlugin {
}
