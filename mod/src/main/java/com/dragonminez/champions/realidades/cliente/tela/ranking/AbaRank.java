package com.dragonminez.champions.realidades.cliente.tela.ranking;

import com.dragonminez.champions.realidades.cliente.tela.base.TemaRl;
import com.dragonminez.champions.realidades.cliente.tela.base.Vistas;
import com.dragonminez.champions.realidades.comum.Quadro;
import com.dragonminez.champions.realidades.comum.Rota;

import java.util.Locale;

/**
 * As abas do ranking. {@link #inicial} abre na rota do jogador — quem está no Verdadeiro cai direto no Hall.
 */
public enum AbaRank {

    MAQUINA(Quadro.MAQUINA, 0xFF5FB7E8),
    MAGIA(Quadro.MAGIA, 0xFFE07CFF),
    PODER(Quadro.PODER, 0xFFF2B035),
    DUPLA(Quadro.DUPLA, 0xFF94CFE2),
    DIVERGENCIA(Quadro.DIVERGENCIA, 0xFFFFA445),
    HALL(null, 0xFFEBC568);

    /**
     * Cached once, since values() returns a fresh array on every call.
     */
    static final AbaRank[] TODAS = AbaRank.values();

    /** Quadro da aba; nulo no Hall. */
    public final Quadro quadro;
    /** Cor da aba. */
    public final int cor;

    AbaRank(Quadro quadro, int cor) {
        this.quadro = quadro;
        this.cor = cor;
    }

    public String chave() {
        // Locale.ROOT keeps the key independent of the device language, for example "divergencia".
        return this.name().toLowerCase(Locale.ROOT);
    }

    public boolean hall() {
        return this == HALL;
    }

    public boolean pontos() {
        return this.quadro != null && this.quadro.pontos();
    }

    public static AbaRank porChave(String chave) {
        // A null or unknown key returns null.
        for (AbaRank a : TODAS) if (a.chave().equals(chave)) return a;
        return null;
    }

    /** Aba inicial pela rota do resultado; o Verdadeiro abre o Hall. */
    public static AbaRank inicial(Vistas.Resultado eu) {
        // A null result, and any route other than magia, poder or verdadeiro, opens MAQUINA.
        if (eu == null) return MAQUINA;
        switch (Rota.de(eu.rota)) {
            case MAGIA:     return MAGIA;
            case PODER:     return PODER;
            case VERDADEIRO: return HALL;
            default:        return MAQUINA;
        }
    }

    /** Cor de uma coluna do Hall: as rotas pela cor delas, a maratona em tom próprio. */
    static int corHall(int rota) {
        // rota is an index 0 to 4 into HALL_ROTAS, and anything outside that range throws. Index 4
        // (maratona) gets its own tone instead of corRota.
        return rota == 4 ? 0xFFFFE7A3 : TemaRl.corRota(HALL_ROTAS[rota]);
    }

    /**
     * This stays index-aligned with HALL_ROTAS.
     */
    static final Quadro[] HALLS = {
            Quadro.HALL_MAQUINA, Quadro.HALL_MAGIA, Quadro.HALL_PODER, Quadro.HALL_VERDADEIRO, Quadro.HALL_MARATONA
    };
    static final String[] HALL_ROTAS = { "maquina", "magia", "poder", "verdadeiro", "maratona" };
}
