/*
 * Connects the Porunga scene to the shared invocation music player. FONTE answers the player's
 * queries by delegating: its config comes from PorungaConfig, its time from the ritual clock in
 * PorungaCena, and its roar and ducking levels from PorungaSom. begin, playing and stop all pass
 * this same FONTE, so the player can tell this scene's music from music started by another source.
 */
package com.dragonminez.champions.esferas.porunga;

import com.dragonminez.champions.dragon.invocacao.InvocacaoConfig;
import com.dragonminez.champions.dragon.invocacao.InvocacaoMusica;

/**
 * Liga a música da invocação ao relógio da cena do Porunga.
 */
public final class PorungaMusica {
    private PorungaMusica() {}

    /** Fonte da música: config, relógio do ritual e ducking do Porunga. */
    static final InvocacaoMusica.Fonte FONTE = new InvocacaoMusica.Fonte() {
        @Override
        public InvocacaoConfig.Musica cfg() {
            return PorungaConfig.get().musica;
        }

        @Override
        public float agora() {
            // The ritual clock is a double and is narrowed to float for the player.
            return (float) PorungaCena.ritualSeconds();
        }

        @Override
        public float ruge(float t, float entra, float sai) {
            return PorungaSom.ruge(t, entra, sai);
        }

        @Override
        public float abaixa(float t) {
            return PorungaSom.abaixa(t);
        }
    };

    static void begin(boolean novo) {
        InvocacaoMusica.comecar(FONTE, novo);
    }

    static boolean playing() {
        return InvocacaoMusica.tocando(FONTE);
    }

    static void stop(boolean musical) {
        // Returns early unless this source is the one playing, so it never ends music started by
        // another source.
        if (!playing()) return;
        if (musical) InvocacaoMusica.pedirFim();
        else InvocacaoMusica.cortar();
    }
}
