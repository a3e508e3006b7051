package com.dragonminez.champions.transformation;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.extras.ActionMode;

/** Regras puras para segurar o voo durante a carga de transformação. */
public final class TransformationFlightRules {
    private TransformationFlightRules() {
    }

    /** Verdadeiro enquanto uma carga de transformação (FORM ou STACK) está em andamento. */
    public static boolean charging(StatsData data) {
        return data != null
                && charging(data.getStatus().isActionCharging(), data.getStatus().getSelectedAction());
    }

    /**
     * Only FORM and STACK charges count; charging any other action mode never holds flight.
     */
    public static boolean charging(boolean actionCharging, ActionMode mode) {
        return actionCharging && (mode == ActionMode.FORM || mode == ActionMode.STACK);
    }

    /**
     * The hold needs a living, flying, uninterrupted player and at least one reason to hold: a
     * charge or a scene owning the body.
     */
    public static boolean hold(boolean alive, boolean flying, boolean interrupted,
            boolean transformationCharging, boolean sceneOwnsBody) {
        return alive && flying && !interrupted && (transformationCharging || sceneOwnsBody);
    }
}
