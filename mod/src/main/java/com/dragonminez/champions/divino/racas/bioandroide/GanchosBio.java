package com.dragonminez.champions.divino.racas.bioandroide;

import com.dragonminez.champions.divino.ContextoDivino;
import com.dragonminez.champions.divino.GolpeDivino;

import java.util.UUID;

/**
 * Serviços de servidor usados pelo bioandroide: leitura de vida máxima,
 * classificação de golpe de chefe, roubo de ki e devolução de postura.
 */
public interface GanchosBio {

    /** Vida máxima do dono (0 quando não há leitura). */
    double vidaMaxima(ContextoDivino ctx);

    /** Se o golpe vem de um chefe. */
    boolean golpeDeChefe(ContextoDivino ctx, GolpeDivino golpe);

    /** Tenta roubar ki do alvo; devolve se houve roubo. */
    boolean roubarKi(ContextoDivino ctx, UUID alvo, double fracaoDreno);

    /** Tenta devolver postura; devolve se houve efeito. */
    boolean devolverPostura(ContextoDivino ctx, double fracaoMaximo);

    /** Sem servidor: nenhuma leitura nem efeito. */
    GanchosBio NENHUM = new GanchosBio() {
        @Override
        public double vidaMaxima(ContextoDivino ctx) {
            // Zero stands for "no reading", as the interface defines for vidaMaxima.
            return 0;
        }

        @Override
        public boolean golpeDeChefe(ContextoDivino ctx, GolpeDivino golpe) {
            // Without a server, no hit is classed as coming from a boss.
            return false;
        }

        @Override
        public boolean roubarKi(ContextoDivino ctx, UUID alvo, double fracaoDreno) {
            // No ki or posture effect runs, so both report false.
            return false;
        }

        @Override
        public boolean devolverPostura(ContextoDivino ctx, double fracaoMaximo) {
            return false;
        }
    };
}
