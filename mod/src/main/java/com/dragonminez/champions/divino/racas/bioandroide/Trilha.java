package com.dragonminez.champions.divino.racas.bioandroide;

import com.dragonminez.champions.divino.GolpeDivino;
import com.dragonminez.champions.linhagem.TipoGolpe;

import java.util.Locale;

/** As tres trilhas dos golpes e a deteccao dos drenos bio/racial. */
public enum Trilha {
    IMPACTO, ENERGIA, QUEBRA;

    /** Ordem fixa — a varredura por trilha sempre vai na mesma ordem. */
    public static final Trilha[] TODAS = Trilha.values();

    /** Classifica o golpe pelo tipo. {@code null} para golpe nulo ou de dreno racial. */
    public static Trilha de(GolpeDivino divino) {
        // A racial or bio drain is never given a track, even when its type would map to one,
        // because the key is checked before the type.
        if (divino == null || drenoRacial(divino.habilidade())) {
            return null;
        }
        return de(divino.tipo());
    }

    /**
     * KI alimenta a ENERGIA; FORTE, STRIKE e FINALIZACAO alimentam a QUEBRA; COMBO, CONTRA e
     * AGARRAO alimentam o IMPACTO. Os demais tipos ficam fora — saem de {@code null}.
     */
    public static Trilha de(TipoGolpe tipo) {
        if (tipo == null) {
            return null;
        }
        return switch (tipo) {
            case COMBO, CONTRA, AGARRAO -> IMPACTO;
            case KI -> ENERGIA;
            case FORTE, STRIKE, FINALIZACAO -> QUEBRA;
            default -> null;
        };
    }

    /** Dreno bio ou absorcao racial, pela chave da habilidade. */
    public static boolean drenoRacial(String habilidade) {
        if (habilidade == null || habilidade.isEmpty()) {
            return false;
        }
        // Locale.ROOT keeps the lowercase fold independent of the server locale, so keys like
        // "BIO_DRAIN" still match.
        String chave = habilidade.toLowerCase(Locale.ROOT);
        return chave.contains("bio_drain") || chave.contains("racial_absorption");
    }

    /** O dreno bio especificamente. */
    public static boolean drenoBio(String habilidade) {
        // Only bio_drain counts here; a key holding only racial_absorption returns false, unlike
        // drenoRacial.
        return habilidade != null && habilidade.toLowerCase(Locale.ROOT).contains("bio_drain");
    }
}
