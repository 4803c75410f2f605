// Stand-in for Minecraft 1.12.2's client I18n (host stand-in, written from the mod's calls): lang
// keys formatted through the same English lang files as the server-side translation.
package net.minecraft.client.resources;

public class I18n {
    /** format */
    public static String func_135052_a(String key, Object... args) {
        return net.minecraft.util.text.translation.I18n.func_74837_a(key, args);
    }

    /** hasKey */
    public static boolean func_188566_a(String key) {
        return net.minecraft.util.text.translation.I18n.func_94522_b(key);
    }
}
