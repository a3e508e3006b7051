package com.dragonminez.champions.metas.client;

import com.dragonminez.client.gui.character.MissionBoardScreen;

import net.minecraft.client.gui.screens.Screen;

/**
 * Elige la pantalla que abre la pestaña Misiones.
 */
public final class SagaGoalsRouter {

    /**
     * Kept across openings. It starts false, so the Missions board opens by default.
     */
    private static boolean goalsLast;

    private SagaGoalsRouter() {}

    /** Pantalla de la pestaña Misiones según la última sub-pestaña usada y el estado vivo. */
    public static Screen missionsTab() {
        // The goals screen opens only when enabled, and either it was used last or a ready goal
        // has not been seen yet.
        if (SagaGoalsClientState.enabled() && (goalsLast || SagaGoalsClientState.hasUnseenReady())) {
            return new SagaGoalsScreen();
        }
        return new MissionBoardScreen();
    }

    /** El panel avisa al cambiar de sub-pestaña. */
    public static void openedGoals(boolean goals) {
        goalsLast = goals;
    }

    /** Globo del botón Misiones: objetivos listos (0 = sin globo). */
    public static int badge() {
        return SagaGoalsClientState.readyCount();
    }
}
