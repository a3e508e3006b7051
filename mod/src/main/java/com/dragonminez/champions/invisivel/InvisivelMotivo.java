package com.dragonminez.champions.invisivel;

import java.util.Locale;

/**
 * Causa mais provavel de uma mudanca de visibilidade, classificada a partir dos FATOS (snapshot) no
 * momento da observacao.
 */
public enum InvisivelMotivo {
    /**
     * Priority comes from the order of checks in classificar, not from the order of these
     * constants.
     */
    SAIU(false),
    RENASCEU(false),
    MUNDO(false),
    LONGE(false),
    VANISH(true),
    INSTANCIA(true),
    SALAO(true),
    ESPECTADOR(true),
    BUKKIT(true),
    OUTRA_REGRA(true),
    DESCONHECIDO(true);

    /** true = causa vinda de uma regra de visibilidade; false = saida, renascimento, troca de mundo ou distancia. */
    public final boolean regra;

    InvisivelMotivo(boolean regra) {
        this.regra = regra;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Fatos coletados na observacao (tudo que precisamos para classificar sem reler o mundo depois). */
    public record Fatos(
            boolean alvoRemovido,
            boolean alvoDesconectou,
            boolean mudouDeMundo,
            boolean mesmoMundo,
            double distancia2d,
            double alcance,
            boolean vanish,
            boolean instanciaEsconde,
            boolean salao,
            boolean espectador,
            boolean bukkitEsconde,
            boolean broadcastNega) {}

    public static InvisivelMotivo classificar(Fatos f) {
        if (f == null) return DESCONHECIDO;
        // A removed target is decided before world or distance. A removal that is neither a
        // disconnect nor a world change counts as a respawn.
        if (f.alvoRemovido()) {
            // Alvo removido: desconexao, troca de mundo ou, no resto, renascimento.
            if (f.alvoDesconectou()) return SAIU;
            if (f.mudouDeMundo()) return MUNDO;
            return RENASCEU;
        }
        if (!f.mesmoMundo()) return MUNDO;
        // A range of zero or less (for example -1 when the range could not be read) skips the
        // distance test entirely.
        if (f.alcance() > 0 && f.distancia2d() > f.alcance()) return LONGE;
        // When several rule facts are true at once, the first one in this order wins.
        if (f.vanish()) return VANISH;
        if (f.instanciaEsconde()) return INSTANCIA;
        if (f.salao()) return SALAO;
        if (f.espectador()) return ESPECTADOR;
        if (f.bukkitEsconde()) return BUKKIT;
        if (f.broadcastNega()) return OUTRA_REGRA;
        // Nenhum fato conhecido explica a mudanca.
        return DESCONHECIDO;
    }

    /** Conta como "piscada" quando a idade esta dentro da janela de N segundos e o motivo nao e saida. */
    public static boolean piscada(InvisivelMotivo motivo, long idadeMs, int janelaSegundos) {
        if (motivo == null || idadeMs < 0) return false;
        // The multiplication is done in long to avoid int overflow. The bound is inclusive: with a
        // 10 s window, 10000 ms counts and 10001 does not.
        if (idadeMs > janelaSegundos * 1000L) return false;
        return motivo != SAIU; // saiu e desconexao legitima, nao piscada
    }
}
