/*
 * Sends grab debug messages to ChampionsCombatDebug under the GRAB category, on client or server,
 * at normal or verbose level. Whether debugging is enabled is decided there too, so this class
 * adds no state of its own.
 */
package com.dragonminez.champions.combat;

public final class ChampionsGrabDebug {
    private ChampionsGrabDebug() {}

    public static boolean enabled() { return ChampionsCombatDebug.enabled(); }

    public static void client(String format, Object... arguments) {
        ChampionsCombatDebug.client(ChampionsCombatDebug.Category.GRAB, format, arguments);
    }

    public static void server(String format, Object... arguments) {
        ChampionsCombatDebug.server(ChampionsCombatDebug.Category.GRAB, format, arguments);
    }

    public static void clientVerbose(String format, Object... arguments) {
        ChampionsCombatDebug.clientVerbose(ChampionsCombatDebug.Category.GRAB, format, arguments);
    }

    public static void serverVerbose(String format, Object... arguments) {
        ChampionsCombatDebug.serverVerbose(ChampionsCombatDebug.Category.GRAB, format, arguments);
    }
}
