package com.dragonminez.champions.eventoaovivo.comum;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Chaves da sincronia do show e o cálculo das janelas de voo.
 */
public final class EvSync {
    private EvSync() {}

    /** Desligável com -Ddragonminez.champions.show.sync131=false. */
    public static volatile boolean LIGADO = !"false"
            .equalsIgnoreCase(System.getProperty("dragonminez.champions.show.sync131", "true"));

    /** Modo voo forçado; só vale com LIGADO. Desligável com -Ddragonminez.champions.show.vooForcado=false. */
    public static volatile boolean VOO_FORCADO = LIGADO
            && !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.show.vooForcado", "true"));

    /** Janelas de voo separadas por até este intervalo (s) são unidas numa só. */
    public static final double VOO_EMENDA = 3.0;

    /** O interativo pede voo? Usa "voo" do .cru se for booleano; senão, os ids serpente/voto/dragao. */
    public static boolean pedeVoo(EvRoteiro.Inter x) {
        if (x == null) return false;
        try {
            JsonElement e = x.cru == null ? null : x.cru.get("voo");
            // A boolean "voo" wins over the id, so false turns off even serpente. A malformed cru
            // falls through to the ids.
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        } catch (RuntimeException ignored) {}
        return "serpente".equals(x.id) || "voto".equals(x.id) || "dragao".equals(x.id);
    }

    /** [de, até) da janela de voo emendada em que t cai, ou null. */
    public static double[] janelaDeVoo(EvRoteiro R, double t) {
        if (R == null) return null;
        // 1) coleta as janelas que pedem voo
        List<double[]> js = new ArrayList<>();
        for (EvRoteiro.Inter x : R.interativos) if (pedeVoo(x)) js.add(new double[]{ x.de, x.ate });
        // 2) emenda vizinhas (gap ≤ VOO_EMENDA) numa janela só
        js.sort((a, b) -> Double.compare(a[0], b[0]));
        double[] cur = null;
        for (double[] j : js) {
            if (cur != null && (j[0] - cur[1]) <= VOO_EMENDA) { cur[1] = Math.max(cur[1], j[1]); continue; }
            // Once a merged window is closed it is returned if t falls inside.
            if (cur != null && t >= cur[0] && t < cur[1]) return cur;
            cur = new double[]{ j[0], j[1] };
        }
        return (cur != null && t >= cur[0] && t < cur[1]) ? cur : null;
    }
}
