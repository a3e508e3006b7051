package com.dragonminez.champions.combat;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

/** Regra de quem pode ser agarrado: chefe de evento, cena, show ao vivo e barra de boss. */
public final class AgarraoRegra {

    private AgarraoRegra() {}

    public static final String AVISO = "grab_immune";

    public enum Motivo { LIVRE, CHEFE_EVENTO, CENA, SHOW, BARRA_CHEFE }

    /** Tags que marcam "nao pode agarrar". */
    public static final Set<String> MARCAS = Set.of("dmz_show", "dmz_sem_agarrao", "dmz_evento", "dmz_boss");

    public record Sinais(boolean chefeEvento, boolean cena, boolean show, boolean barraChefe) {
        public static final Sinais NENHUM = new Sinais(false, false, false, false);
    }

    /** Ordem: chefe de evento, cena, show, barra de chefe. */
    public static Motivo motivo(Sinais s) {
        // Missing signals mean the target can be grabbed.
        if (s == null) return Motivo.LIVRE;
        // When several signals hold, only the first in this order is reported.
        if (s.chefeEvento()) return Motivo.CHEFE_EVENTO;
        if (s.cena()) return Motivo.CENA;
        if (s.show()) return Motivo.SHOW;
        if (s.barraChefe()) return Motivo.BARRA_CHEFE;
        return Motivo.LIVRE;
    }

    public static boolean podeSerAgarrado(Sinais s) {
        return motivo(s) == Motivo.LIVRE;
    }

    /**
     * Exact inverse of podeSerAgarrado.
     */
    public static boolean soltar(Sinais s) {
        return !podeSerAgarrado(s);
    }

    public static boolean marcado(Collection<String> tags) {
        if (tags == null || tags.isEmpty()) return false;
        for (String nome : tags) {
            // Lower-cased with Locale.ROOT, so "DMZ_Show" matches as well; null entries are
            // skipped.
            if (nome != null && MARCAS.contains(nome.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }
}
