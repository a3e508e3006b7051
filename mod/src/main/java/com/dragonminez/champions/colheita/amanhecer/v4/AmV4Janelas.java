package com.dragonminez.champions.colheita.amanhecer.v4;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A tabela de janelas de um bloco: os padrões da config da v4 e, por cima, os eventos do tipo
 * {@code "janela"} do eixo do show. Um evento do eixo substitui o padrão de mesmo {@code id}.
 */
public final class AmV4Janelas {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private AmV4Janelas() {}

    /** Os verbos de evento que a tabela entende. */
    public static final List<String> VERBOS = List.of("ataque", "pulo", "segura", "solte");

    /** As janelas ativas do bloco, ordenadas pelo início. Vazia sem bloco. */
    public static List<AmV4Config.Def> deBloco(AmShow S, String bloco, AmV4Config cfg, double furiaDur) {
        // LinkedHashMap keeps the slot of the first insertion, so an axis event that replaces a
        // default keeps the default's position. This only matters for ties in the sort below.
        Map<String, AmV4Config.Def> r = new LinkedHashMap<>(); // por id: o evento do eixo substitui o padrão
        if (bloco == null || bloco.isEmpty()) return new ArrayList<>();
        // Os padrões da config vêm antes...
        if (cfg != null && cfg.janelas != null && cfg.janelas.padroes != null) {
            // Defaults go in first so that an axis event with the same id overwrites them.
            for (AmV4Config.Def d : cfg.janelas.padroes) if (bloco.equals(d.bloco)) r.put(d.id, d.copia());
        }
        // ...e o evento do eixo manda.
        AmShow.Bloco B = S == null ? null : S.bloco(bloco);
        if (B != null) {
            for (AmShow.Evento ev : B.eventos) {
                if (!"janela".equals(ev.tipo)) continue;
                AmV4Config.Def d = doEvento(bloco, ev);
                if (d != null) r.put(d.id, d);
            }
        }
        // Só as ativas, e as que pedem fúria mínima só se a fúria durar o bastante.
        List<AmV4Config.Def> l = new ArrayList<>();
        for (AmV4Config.Def d : r.values()) {
            // `!(furiaMinima > 0)` treats zero, negatives and NaN as "no minimum". The 1e-6
            // absorbs rounding: with a minimum of 8.0, a fury of 7.9999995 still passes.
            if (d.ativo && (!(d.furiaMinima > 0) || furiaDur + 1e-6 >= d.furiaMinima)) l.add(d);
        }
        // List.sort is stable, so windows with the same start keep the map's order.
        l.sort((a, b) -> Double.compare(a.de, b.de));
        return l;
    }

    /** A janela de um evento do eixo, ou {@code null} se faltar o id, o verbo for desconhecido ou o
     *  tempo não for finito. */
    static AmV4Config.Def doEvento(String bloco, AmShow.Evento ev) {
        String id = ev.str("id", null);
        if (id == null || id.isBlank()) return null;
        // The verb defaults to "ataque". Locale.ROOT keeps lowercasing independent of the server
        // locale.
        String verbo = ev.str("verbo", "ataque").toLowerCase(Locale.ROOT);
        if (!VERBOS.contains(verbo)) return null;
        // A negative duration collapses to a zero-length window, so ate is never below de. A NaN
        // dur passes through Math.max and is rejected on the next line.
        double de = ev.t, ate = ev.t + Math.max(0, ev.dur);
        if (!(Double.isFinite(de) && Double.isFinite(ate))) return null;
        AmV4Config.Def d = new AmV4Config.Def();
        // The map key is the trimmed id, so " a" in the axis replaces a default with id "a".
        d.id = id.trim(); d.bloco = bloco; d.verbo = verbo; d.de = de; d.ate = ate;
        double im = ev.num("impacto", -1);
        d.impacto = Double.isFinite(im) ? im : -1; // -1 quando ausente ou inválido.
        // "perfeito": [início, fim] da janelinha, aceito só se finito e ordenado.
        JsonElement p = ev.cru.get("perfeito");
        if (p != null && p.isJsonArray()) {
            JsonArray a = p.getAsJsonArray();
            if (a.size() >= 2 && a.get(0).isJsonPrimitive() && a.get(1).isJsonPrimitive()) {
                double pa = a.get(0).getAsDouble(), pb = a.get(1).getAsDouble();
                // Both ends must be finite with pb >= pa; otherwise the Def's own perfeito values
                // are left as they are.
                if (Double.isFinite(pa) && Double.isFinite(pb) && pb >= pa) { d.perfeitoDe = pa; d.perfeitoAte = pb; }
            }
        }
        d.furiaMinima = 0; // eventos do eixo não exigem fúria mínima.
        return d;
    }

    /** A duração do bloco no eixo se ele existir e não for elástico, senão {@code padrao}. */
    public static double durSobreposto(AmShow S, String id, double padrao) {
        AmShow.Bloco B = (S == null || id == null) ? null : S.bloco(id);
        return (B == null || B.elastico()) ? padrao : B.dur;
    }

    /** O bloco dura ao menos {@code compassos} menos meio compasso? Elástico nunca conta. */
    public static boolean ehV4(AmShow S, String bloco, double compassos) {
        if (bloco == null) return false;
        AmShow.Bloco B = S == null ? null : S.bloco(bloco);
        // Sem show, vale; com show mas sem o bloco, não.
        if (B == null) return S == null;
        if (B.elastico()) return false;
        // For 8 compassos the threshold is 7.5 × 1.7142857… ≈ 12.857 s.
        return B.dur + 1e-6 >= (compassos - 0.5) * 1.7142857142857142; // segundos por compasso
    }

    /** A duração do bloco {@code furia} no eixo, ou {@code padrao} se ele faltar ou for elástico. */
    public static double furia(AmShow S, double padrao) {
        AmShow.Bloco B = S == null ? null : S.bloco("furia");
        return (B == null || B.elastico()) ? padrao : B.dur;
    }
}
