/*
 * Holds the fixed choreography for the intro: the timed animation steps for duel and still intros,
 * the aura intensity curve, and a lookup of the step active at a given time, all in timeline
 * milliseconds.
 */
package com.dragonminez.champions.torneio.cliente.cena;

import com.dragonminez.champions.torneio.cena.CenaLinha;

final class IntroCoreografia {

    private IntroCoreografia() {}

    record Passo(int ms, String clipe, boolean laco, int transicao) {
        /**
         * Replaces {d} with e for side 2 and with d for any other side.
         */
        String clipeDo(int lado) {
            return clipe.replace("{d}", lado == 2 ? "e" : "d");
        }
    }

    static final Passo[] DUELO = {
        new Passo(260, "combat.sd_partida", false, 3),
        new Passo(1160, "combat.sd_freio", false, 2),
        new Passo(1720, "duelo.pose_guerreiro_{d}", true, 6),
    };

    static final Passo[] PARADO = {
        new Passo(0, "duelo.pose_guerreiro_{d}", true, 8),
    };

    static final String[] ARQUIVOS = {
        "animations/entity/races/ultimates_pvp.animation.json",
        "animations/entity/races/duelo.animation.json",
        "animations/entity/races/voo.animation.json",
        "animations/entity/races/movement.animation.json",
    };

    /**
     * Piecewise curve: 0 before 300 ms, then a ramp to 1.25 by 460 (0.625 at 380). It holds 1.0
     * until 1400, jumps to 1.45 for 100 ms, falls to 0.60 by 2200, then fades out over 200 ms
     * after 3700.
     */
    static float intensidadeAura(double t) {
        if (t < 300) return 0f;
        if (t < 460) return (float) ((t - 300) / 160.0 * 1.25);
        int batida = 1400;
        if (t < batida) return 1.00f;
        if (t < batida + 100) return 1.45f;
        if (t < 2200) return (float) (1.45 - (t - batida - 100) / 700.0 * 0.85);
        int ganho = 3700;
        if (t < ganho) return 0.60f;
        if (t < ganho + 200) return (float) (0.60 * (ganho + 200 - t) / 200);
        return 0f;
    }

    /**
     * Returns the last step starting at or before t, which relies on ms ascending; it returns null
     * before the first step.
     */
    static Passo em(Passo[] ps, double t) {
        Passo achado = null;
        for (Passo p : ps) if (p.ms() <= t) achado = p;
        return achado;
    }

    static int fim(CenaLinha l) {
        return l.aberto();
    }
}
