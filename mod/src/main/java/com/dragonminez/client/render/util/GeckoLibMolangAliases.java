/*
 * Rewrites Molang names that start with "q." to use the "query." prefix; null and other names pass
 * through unchanged.
 */
package com.dragonminez.client.render.util;

public final class GeckoLibMolangAliases {
    private GeckoLibMolangAliases() {
    }

    public static String canonical(String name) {
        return name != null && name.startsWith("q.") ? "query." + name.substring(2) : name;
    }
}
