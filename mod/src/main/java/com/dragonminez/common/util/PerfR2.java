package com.dragonminez.common.util;

/** Perf switches read from {@code -Ddragonminez.perf.<name>}, all gated by {@code wave2}; any value but "false" means on. */
public final class PerfR2 {
    /**
     * wave2 is read once at class load, but each named flag is read on every call.
     */
    private static final boolean WAVE = flag("wave2");

    private PerfR2() {}

    public static boolean on(String name) { return WAVE && flag(name); }

    private static boolean flag(String name) {
        return !"false".equalsIgnoreCase(
                System.getProperty("dragonminez.perf." + name, "true").trim());
    }
}
