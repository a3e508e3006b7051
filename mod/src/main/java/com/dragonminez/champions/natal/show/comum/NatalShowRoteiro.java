package com.dragonminez.champions.natal.show.comum;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * O roteiro de lugares do show de Natal, lido do show.json: os lugares ({@code "lugares"}:
 * id → ponto do mapa ou a casa, raio, yaw), a janela de lugar de cada bloco ({@code "lugar"}
 * num bloco, ou {@code "lugares": [[t, id], ...]} em segundos desde o início do bloco), as
 * escolhas de slots com os planos B ({@code "slots": {"pool", "n", "planoB", "b"}}) e o pulo
 * com Shift ({@code "pular": true} no show ou no bloco).
 */
public final class NatalShowRoteiro {

    /** Raio padrão de um lugar, em blocos. */
    public static final double RAIO_PADRAO = 12.0;

    private NatalShowRoteiro() {}

    /** Um lugar: o marcador do mapa ({@code ponto}) ou a casa; yaw NaN = sem yaw próprio. */
    public record Lugar(String id, String ponto, double raio, double yaw, boolean casa) {}

    /** Qual janela: o bloco e a posição dela na lista do bloco. */
    public record Chave(String bloco, int indice) {}

    /** O lugar em vigor entre deMs e ateMs (epoch ms). */
    public record EmVigor(Chave chave, Lugar lugar, long deMs, long ateMs) {}

    record Janela(double t, String lugar) {}

    /** Os lugares e as janelas por bloco de um show. */
    public static final class Plano {
        public final Map<String, Lugar> lugares;
        final Map<String, List<Janela>> janelas;

        public Plano(AmShow show) {
            this.lugares = Collections.unmodifiableMap(lugares(show));
            this.janelas = janelas(show);
        }

        /** O lugar em vigor em {@code agora}: a última janela já aberta (um lugar vale até o
         *  próximo, mesmo atravessando blocos); null antes do show, depois dele ou sem janela. */
        public EmVigor emVigor(NatalShowLinha linha, long agora) {
            if (linha == null) return null;
            NatalShowLinha.Ponto p = linha.em(agora);
            if (p.antes() || p.acabou()) return null;
            EmVigor achado = null;
            for (EmVigor v : todas(linha)) {
                if (v.deMs() <= agora) achado = v;
                else break;
            }
            return achado != null && agora < achado.ateMs() ? achado : null;
        }

        /** A próxima janela depois de {@code agora}; null se não houver. */
        public EmVigor proxima(NatalShowLinha linha, long agora) {
            if (linha == null) return null;
            for (EmVigor v : todas(linha)) if (v.deMs() > agora) return v;
            return null;
        }

        /** Todas as janelas da linha, em ordem, cada uma valendo até a seguinte (a última até o fim). */
        List<EmVigor> todas(NatalShowLinha linha) {
            List<Object[]> cru = new ArrayList<>();
            for (NatalShowLinha.Bloco b : linha.blocos()) {
                List<Janela> js = janelas.get(b.id());
                if (js == null) continue;
                long ini = linha.inicioDoBloco(b.id());
                for (int i = 0; i < js.size(); i++) {
                    Lugar l = lugares.get(js.get(i).lugar());
                    if (l == null) continue;
                    cru.add(new Object[]{new Chave(b.id(), i), l, ini + Math.round(js.get(i).t() * 1000.0)});
                }
            }
            List<EmVigor> out = new ArrayList<>(cru.size());
            long fim = linha.fimMs();
            for (int i = 0; i < cru.size(); i++) {
                long de = (Long) cru.get(i)[2];
                long ate = i + 1 < cru.size() ? (Long) cru.get(i + 1)[2] : fim;
                out.add(new EmVigor((Chave) cru.get(i)[0], (Lugar) cru.get(i)[1], de, Math.max(de, ate)));
            }
            return out;
        }
    }

    /** Os lugares definidos no show. */
    static Map<String, Lugar> lugares(AmShow show) {
        Map<String, Lugar> m = new LinkedHashMap<>();
        JsonObject l = show == null ? null : show.lugaresCru;
        if (l == null) return m;
        for (Map.Entry<String, JsonElement> e : l.entrySet()) {
            String id = e.getKey();
            JsonElement v = e.getValue();
            if (v == null || v.isJsonNull()) continue;
            if (v.isJsonPrimitive()) {
                // "id": "marcador" — só o ponto
                m.put(id, new Lugar(id, v.getAsString(), RAIO_PADRAO, Double.NaN, false));
            } else if (v.isJsonObject()) {
                JsonObject o = v.getAsJsonObject();
                boolean casa = o.has("casa") && o.get("casa").isJsonPrimitive() && o.get("casa").getAsBoolean();
                m.put(id, new Lugar(id, str(o, "ponto", id), num(o, "raio", RAIO_PADRAO),
                        num(o, "yaw", Double.NaN), casa));
            }
        }
        return m;
    }

    /** As janelas de lugar de cada bloco, ordenadas pelo instante. */
    static Map<String, List<Janela>> janelas(AmShow show) {
        Map<String, List<Janela>> m = new LinkedHashMap<>();
        if (show == null) return m;
        for (String id : show.ordem) {
            AmShow.Bloco b = show.bloco(id);
            if (b == null) continue;
            List<Janela> js = new ArrayList<>();
            JsonElement um = b.cru.get("lugar");
            if (um != null && um.isJsonPrimitive()) js.add(new Janela(0.0, um.getAsString()));
            JsonElement varios = b.cru.get("lugares");
            if (varios != null && varios.isJsonArray()) {
                for (JsonElement x : varios.getAsJsonArray()) {
                    if (x.isJsonArray() && x.getAsJsonArray().size() >= 2) {
                        JsonArray a = x.getAsJsonArray();
                        js.add(new Janela(a.get(0).getAsDouble(), a.get(1).getAsString()));
                    } else if (x.isJsonObject()) {
                        JsonObject o = x.getAsJsonObject();
                        js.add(new Janela(num(o, "t", 0.0), str(o, "lugar", "")));
                    }
                }
            }
            js.sort((a, c) -> Double.compare(a.t(), c.t()));
            if (!js.isEmpty()) m.put(id, js);
        }
        return m;
    }

    /** Os marcadores do mapa que o show exige: o ponto de cada lugar que não é a casa. */
    public static List<String> marcadoresObrigatorios(AmShow show) {
        Set<String> s = new LinkedHashSet<>();
        for (Lugar l : lugares(show).values()) if (!l.casa() && l.ponto() != null && !l.ponto().isEmpty()) s.add(l.ponto());
        return new ArrayList<>(s);
    }

    /** Lugares que algum bloco usa e que não estão definidos em "lugares". */
    public static List<String> lugaresSemDefinicao(AmShow show) {
        Map<String, Lugar> def = lugares(show);
        Set<String> s = new LinkedHashSet<>();
        for (List<Janela> js : janelas(show).values())
            for (Janela j : js) if (!def.containsKey(j.lugar())) s.add(j.lugar());
        return new ArrayList<>(s);
    }

    /** As chaves de plano B que o show usa (em "slots.planoB" dos blocos), em ordem. */
    public static List<String> chavesPlanoB(AmShow show) {
        Set<String> s = new LinkedHashSet<>();
        if (show == null) return new ArrayList<>(s);
        for (String id : show.ordem) {
            JsonObject sl = slots(show.bloco(id));
            if (sl != null && sl.has("planoB") && sl.get("planoB").isJsonPrimitive()) s.add(sl.get("planoB").getAsString());
        }
        return new ArrayList<>(s);
    }

    /**
     * As escolhas de slots de cada bloco que tem pool: os n primeiros do pool (em ciclo), ou do
     * pool "b" quando o plano B do bloco está ligado na config.
     */
    public static Map<String, String[]> escolhas(AmShow show, NatalShowConfig cfg) {
        Map<String, String[]> m = new LinkedHashMap<>();
        if (show == null) return m;
        for (String id : show.ordem) {
            AmShow.Bloco b = show.bloco(id);
            if (b == null || b.slotsPool == null || b.slotsPool.length == 0) continue;
            String[] pool = b.slotsPool;
            JsonObject sl = slots(b);
            if (sl != null && sl.has("planoB") && sl.get("planoB").isJsonPrimitive() && cfg != null
                    && cfg.planoB(sl.get("planoB").getAsString()) && sl.has("b") && sl.get("b").isJsonArray()) {
                JsonArray a = sl.getAsJsonArray("b");
                String[] alt = new String[a.size()];
                for (int i = 0; i < alt.length; i++) alt[i] = a.get(i).isJsonNull() ? null : a.get(i).getAsString();
                if (alt.length > 0) pool = alt;
            }
            String[] e = new String[b.slotsQuantos()];
            for (int i = 0; i < e.length; i++) e[i] = pool[i % pool.length];
            m.put(id, e);
        }
        return m;
    }

    /** Se o show tem pulo com Shift: {@code "pular": true} no show ou em algum bloco. */
    public static boolean pularPermitido(AmShow show) {
        if (show == null) return false;
        if (sim(show.cru, "pular")) return true;
        for (String id : show.ordem) {
            AmShow.Bloco b = show.bloco(id);
            if (b != null && sim(b.cru, "pular")) return true;
        }
        return false;
    }

    /**
     * Aceita um pulo pedido no bloco {@code bloco}, {@code noBloco} ms depois do início dele: o bloco
     * tem de ser o atual, o instante não pode ser negativo e o mesmo bloco não pula duas vezes.
     * Com {@code exigePermissao}, o show ou o bloco tem de permitir o pulo.
     */
    public static boolean aceitaPulo(AmShow show, boolean exigePermissao, String bloco, long noBloco,
                                     String blocoAtual, long inicioDoAtual, Long pulouEm) {
        if (show == null || bloco == null || bloco.isEmpty() || !bloco.equals(blocoAtual)) return false;
        if (exigePermissao) {
            AmShow.Bloco b = show.bloco(bloco);
            if (!sim(show.cru, "pular") && (b == null || !sim(b.cru, "pular"))) return false;
        }
        if (noBloco < 0) return false;
        return pulouEm == null || pulouEm != inicioDoAtual;
    }

    /** Se quem tem esta ficha é levado pelo roteiro: chegou (tem ordem) e não desistiu. */
    public static boolean levado(int ordem, boolean desistiu) {
        return ordem >= 0 && !desistiu;
    }

    private static JsonObject slots(AmShow.Bloco b) {
        return b == null || !b.cru.has("slots") || !b.cru.get("slots").isJsonObject() ? null : b.cru.getAsJsonObject("slots");
    }

    private static double num(JsonObject o, String k, double padrao) {
        try {
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : padrao;
        } catch (RuntimeException ignorado) {
            return padrao;
        }
    }

    private static String str(JsonObject o, String k, String padrao) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : padrao;
    }

    private static boolean sim(JsonObject o, String k) {
        try {
            return o != null && o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
        } catch (RuntimeException ignorado) {
            return false;
        }
    }
}
