package com.dragonminez.champions.armas.logica;

public final class ArmasLogica {

    /**
     * Cancela a cena do lutador: se o outro lado ainda está preso na mesma cena, ele também a solta
     * e, se estava no estado 12, passa ao estado 8 tocando a reação de soltura. Emite o evento 41 e,
     * se o lutador estava no estado 11, volta à guarda.
     */
    public static void cancelarCena(Mundo mundo, Lutador u) {
        Cena cena = u.cena;
        if (cena == null) return;
        Lutador a = u.cenaOutro >= 0 ? mundo.lutador(u.cenaOutro) : null;
        u.cena = null;
        // Release the other side only if it still holds this same scene object and points back to
        // u; a partner that moved on to another scene keeps it.
        if (!u.cenaSolta && a != null && a.cena == cena && a.cenaOutro == u.id) {
            a.cena = null;
            if (a.estado == 12) {
                mudarEstado(mundo, a, 8, 600.0);
                a.reacao = 0;
                tocar(a, cena.soltaReacao, 0.0, 1.0, 60.0);
            }
        }
        // Event 41 fires even with no matching partner, using -1 as the other id when cenaOutro is
        // negative or the lookup gives null.
        emitir(mundo, 41, u.id, a != null ? a.id : -1, u.x, u.y + 1.0, u.z, 0, 1.0, null);
        if (u.estado == 11) entrarGuarda(mundo, u);
    }

    /**
     * Solta o alvo ao fim de um golpe. Com cena, fecha a cena dos dois e emite o evento 41; sem cena,
     * libera o alvo final (se estiver no estado 12 e sem cena própria) e emite o evento 20.
     */
    static void soltarAlvoDoFinal(Mundo mundo, Lutador u) {
        Cena cena = u.cena;
        if (cena != null) {                       // cena: solta os dois lados
            Lutador a = u.cenaOutro >= 0 ? mundo.lutador(u.cenaOutro) : null;
            u.cena = null;
            if (!u.cenaSolta && a != null && a.cena == cena && a.cenaOutro == u.id) {
                a.cena = null;
                if (a.estado == 12) {
                    mudarEstado(mundo, a, 8, 600.0);
                    a.reacao = 0;
                    tocar(a, cena.soltaReacao, 0.0, 1.0, 60.0);
                }
            }
            emitir(mundo, 41, u.id, a != null ? a.id : -1, u.x, u.y + 1.0, u.z, 0, 1.0, null);
            return;
        }
        // sem cena: libera o alvo final ainda preso e sem cena própria
        Lutador a = u.finalAlvo >= 0 ? mundo.lutador(u.finalAlvo) : null;
        // The a != u check stops the fighter from releasing itself, and a target with its own
        // scene is left for that scene to release.
        if (a != null && a != u && a.estado == 12 && a.cena == null) {
            mudarEstado(mundo, a, 8, 600.0);
            a.reacao = 0;
            a.passo = null;
            emitir(mundo, 20, u.id, a.id, a.x, a.y + 1.0, a.z, 0, 0.0, null);
        }
    }

    // ---------- util ----------

    public static void abrirContra(Mundo mundo, Lutador u, Lutador alvo, boolean perfeito) {
        // The counter window ends at now plus contraJanelaMs, for example agora 1000 with 300
        // gives 1300.
        u.contraAte = mundo.agora + mundo.P.contraJanelaMs;
        u.contraPerfeito = perfeito;
        u.alvoContra = alvo != null ? alvo.id : -1;
        u.tUltAcertoOuParry = mundo.agora;
    }
}
