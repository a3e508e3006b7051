package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.google.gson.JsonObject;

/**
 * A convocação pessoal do Amanhecer v4 no cliente: enquanto a convocação que o servidor mandou
 * ("conv": épocas nasce, abre, túnel, tele e sai, em ms do relógio do servidor) está viva, o
 * jogador vê o bloco do túnel a partir do seu próprio nascer, fora da ordem geral do show.
 */
final class AmConvoca {

    private AmConvoca() {
    }

    /** O bloco que a convocação toca. */
    static final String BLOCO = "tunel";

    /** A convocação viva em {@code agoraMs}, ou null. */
    static JsonObject viva(double agoraMs) {
        JsonObject c = AmV4Cliente.ultimo("conv");
        if (c == null) return null;
        long nasce = lng(c, "nasce", lng(c, "e", 0L));
        long sai = lng(c, "sai", 0L);
        if (nasce <= 0L || sai <= nasce || agoraMs < nasce || agoraMs >= sai) return null;
        return c;
    }

    /** {bloco, início em ms} da convocação viva agora, ou null (segue o show geral). */
    static Object[] pessoal(double agoraMs) {
        JsonObject c = viva(agoraMs);
        if (c == null) return null;
        AmShow show = AmShow.get();
        if (show == null || show.bloco(BLOCO) == null) return null;
        return new Object[]{BLOCO, lng(c, "nasce", lng(c, "e", 0L))};
    }

    /** O tempo (s) no bloco da convocação, se é ela que toca; NaN senão. */
    static double t(String bloco, long ms) {
        double agora = AmCliente.agoraMsD();
        Object[] pf = pessoal(agora);
        if (pf == null || !pf[0].equals(bloco) || (Long) pf[1] != ms) return Double.NaN;
        return (agora - ms) / 1000.0;
    }

    /** A convocação viva toca o bloco b. */
    static boolean tocando(String b) {
        Object[] pf = pessoal(AmCliente.agoraMsD());
        return pf != null && pf[0].equals(b);
    }

    static long lng(JsonObject o, String k, long padrao) {
        try {
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsLong() : padrao;
        } catch (RuntimeException e) {
            return padrao;
        }
    }
}
