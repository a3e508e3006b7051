/*
 * Grants tree point receipts named "story:<quest>", "mastery:<rank>" and "prestige:<level>" to a
 * RacialTreeData, and counts how many of them conceder accepted.
 */
package com.dragonminez.champions.linhagem;

import java.util.Locale;
import java.util.function.Predicate;

public final class LinhagemRecibos {

    private LinhagemRecibos() {}

    /**
     * Mastery ranks that carry a receipt. ateRank with rank 5 tries mastery:2 and mastery:4.
     */
    public static final int[] MAESTRIA = {2, 4, 6, 8};

    public static final int PRESTIGIO_MAX = 3;

    public static String historia(String quest) {
        return "story:" + RacialTreeData.normalizar(quest);
    }

    public static int reconciliarHistoria(RacialTreeData t, String[] quests,
                                          Predicate<String> concluida, int pontos) {
        if (t == null || quests == null || concluida == null) return 0;
        int novos = 0;
        for (String q : quests) {
            if (q != null && concluida.test(q) && t.conceder(historia(q), pontos)) novos++;
        }
        return novos;
    }

    public static int ateRank(RacialTreeData t, String fonte, int rank, int pontos) {
        if (t == null || fonte == null) return 0;
        // The source name is trimmed and lower-cased. Names other than mastery and prestige grant
        // nothing and return 0.
        String f = fonte.trim().toLowerCase(Locale.ROOT);
        int novos = 0;
        if ("mastery".equals(f)) {
            for (int r : MAESTRIA) {
                if (r <= rank && t.conceder("mastery:" + r, pontos)) novos++;
            }
        } else if ("prestige".equals(f)) {
            // Prestige levels are capped at PRESTIGIO_MAX, so rank 5 tries prestige:1 to
            // prestige:3 and rank 0 tries none.
            for (int r = 1; r <= Math.min(PRESTIGIO_MAX, rank); r++) {
                if (t.conceder("prestige:" + r, pontos)) novos++;
            }
        }
        return novos;
    }

    /**
     * Receipts whose source index is none of the three are worth 1 point.
     */
    public static int pontosPadrao(String recibo, LinhagemConfig.Pontos p) {
        // 0 = história, 1 = maestria, 2 = prestígio
        return switch (RacialTreeData.fonte(RacialTreeData.normalizar(recibo))) {
            case 0 -> p.story;
            case 1 -> p.mastery;
            case 2 -> p.prestige;
            default -> 1;
        };
    }
}
