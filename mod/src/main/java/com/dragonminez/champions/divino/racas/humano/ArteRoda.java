package com.dragonminez.champions.divino.racas.humano;

import com.dragonminez.champions.divino.GolpeDivino;

import java.util.Locale;

/**
 * As seis artes marciais que o Humano guarda na roda.
 */
public enum ArteRoda {

    /**
     * The ordinal is the index into the EstadoRoda arrays and the bit in their masks, so order
     * matters; N must equal this count.
     */
    PUNHO("punho"),
    GOLPE("golpe"),
    SOPRO("sopro"),
    ONDA("onda"),
    PASSO("passo"),
    GUARDA("guarda");

    /** Quantidade de artes. */
    public static final int N = 6;

    /** Ordem em que as artes apagadas são procuradas para acender. */
    public static final ArteRoda[] PRIORIDADE = {
            GUARDA, PASSO, ONDA, GOLPE, SOPRO, PUNHO
    };

    /** Sufixo da chave de tradução ({@code hud.dragonminez.divino.humano.arte.<id>}). */
    public final String id;

    ArteRoda(String id) { this.id = id; }

    public String chaveLang() { return "hud.dragonminez.divino.humano.arte." + id; }

    /**
     * A arte que um golpe acende na roda, ou {@code null} se o golpe não conta para a roda
     * (nulo, vindo da mecânica ou de tipo não classificado).
     */
    public static ArteRoda deGolpe(GolpeDivino g) {
        if (g == null || g.daMecanica()) return null;
        return switch (g.tipo()) {
            // Only GOLPE, ONDA and SOPRO come from golpes; PUNHO, PASSO and GUARDA are never
            // returned here.
            case FORTE, FINALIZACAO, STRIKE -> GOLPE;
            // Ki em feixe (marcado ou reconhecido pelo nome da habilidade) é onda; o resto é sopro.
            case KI -> (g.feixe() || ehFeixe(g.habilidade())) ? ONDA : SOPRO;
            default -> null;
        };
    }

    /** Trechos de nome de habilidade que indicam um feixe. */
    static final String[] PISTAS_ONDA = {
            "wave", "beam", "feixe", "onda", "laser", "kamehameha", "masenko", "galick", "makankosappo"
    };

    public static boolean ehFeixe(String habilidade) {
        if (habilidade == null || habilidade.isEmpty()) return false;
        // Locale.ROOT keeps lowercasing independent of the default locale. Any substring hit
        // counts, so "Super Kamehameha" matches.
        String h = habilidade.toLowerCase(Locale.ROOT);
        for (String p : PISTAS_ONDA) if (h.contains(p)) return true;
        return false;
    }
}
