/*
 * Decides whether a player can sense divine ki, and so whether a target in a god form is hidden
 * from them. The legacy "godforms" skill always grants sensing. The rite path, either skill
 * "formadivina" or an ascended divine race, counts unless the system property is set to "false".
 */
package com.dragonminez.champions.divino;

import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.Locale;

public final class KiDivino {

    public static final String SKILL_LEGADO = "godforms";

    public static final String PROPRIEDADE = "dragonminez.champions.kiDivinoRito";

    private KiDivino() {
    }

    static boolean ritoConta() {
        // Any value other than "false" (ignoring case), including an unset property, keeps the
        // rite path on.
        return !"false".equalsIgnoreCase(System.getProperty(PROPRIEDADE, "true"));
    }

    public static boolean sente(StatsData data) {
        if (data == null) {
            return false;
        }
        Skills skills = data.getSkills();
        if (skills.getSkillLevel(SKILL_LEGADO) >= 1) {
            return true;
        }
        if (!ritoConta()) {
            return false;
        }
        if (skills.getSkillLevel("formadivina") >= 1) {
            return true;
        }
        RacaDivina raca = DivinoFormas.racaDe(data);
        return raca != null && DivinoFormas.ascendido(data, raca);
    }

    /**
     * A case-insensitive substring check for "god".
     */
    public static boolean tipoDivino(String tipo) {
        return tipo != null && tipo.toLowerCase(Locale.ROOT).contains("god");
    }

    public static boolean formaDivina(StatsData data) {
        return data != null && TransformationsHelper.hasGodFormActive(data);
    }

    /**
     * A divine source is hidden unless the observer senses it; a null observer never senses.
     */
    public static boolean oculto(boolean tipoDivino, StatsData observador) {
        return tipoDivino && !sente(observador);
    }

    /**
     * Hidden only when both players are known and the target currently has a god form active.
     */
    public static boolean oculto(StatsData observador, StatsData alvo) {
        return observador != null && alvo != null && oculto(formaDivina(alvo), observador);
    }
}
