package com.dragonminez.champions.herdeiro;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Um aviso do Herdeiro do servidor para o cliente: o nome do efeito ({@code fx}) e campos soltos
 * num objeto JSON plano. O servidor monta com {@link #de} e os {@code com}; o cliente lê com
 * {@link #ler} e os leitores de campo, cada um com um padrão para o campo ausente.
 */
public final class HerdeiroEvento {

    /** Tamanho máximo do texto enviado; o que o cliente ainda aceita. */
    public static final int LIMITE = 16384;

    /** Nome do efeito. */
    public final String fx;
    /** Quando o efeito começou, no relógio do cliente (recebido menos o {@code ha}). */
    public final long iniMs;

    private final JsonObject campos;

    private HerdeiroEvento(String fx, JsonObject campos, long iniMs) {
        this.fx = fx;
        this.campos = campos;
        this.iniMs = iniMs;
    }

    /** Um aviso novo do efeito {@code fx}. */
    public static HerdeiroEvento de(String fx) {
        JsonObject o = new JsonObject();
        o.addProperty("fx", fx == null ? "" : fx);
        return new HerdeiroEvento(fx == null ? "" : fx, o, System.currentTimeMillis());
    }

    /** Lê o texto recebido em {@code agoraMs}; {@code null} se não é um aviso. */
    public static HerdeiroEvento ler(String texto, long agoraMs) {
        if (texto == null || texto.length() > LIMITE) return null;
        try {
            JsonElement el = JsonParser.parseString(texto);
            if (!el.isJsonObject()) return null;
            JsonObject o = el.getAsJsonObject();
            JsonElement fx = o.get("fx");
            if (fx == null || !fx.isJsonPrimitive()) return null;
            long ha = Math.max(0L, numero(o.get("ha"), 0L));
            return new HerdeiroEvento(fx.getAsString(), o, agoraMs - ha);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /* ===== montagem (servidor) ===== */

    public HerdeiroEvento com(String chave, int v) { campos.addProperty(chave, v); return this; }

    public HerdeiroEvento com(String chave, long v) { campos.addProperty(chave, v); return this; }

    public HerdeiroEvento com(String chave, double v) { campos.addProperty(chave, v); return this; }

    public HerdeiroEvento com(String chave, float v) { campos.addProperty(chave, v); return this; }

    public HerdeiroEvento com(String chave, boolean v) { campos.addProperty(chave, v); return this; }

    public HerdeiroEvento com(String chave, String v) { campos.addProperty(chave, v); return this; }

    /** Um ponto: {@code [x, y, z]} sob {@code "@" + chave}; a chave "" é o ponto principal. */
    public HerdeiroEvento pos(String chave, double x, double y, double z) {
        JsonArray a = new JsonArray();
        a.add(x);
        a.add(y);
        a.add(z);
        campos.add("@" + chave, a);
        return this;
    }

    /** Um mapa de nomes para números. */
    public HerdeiroEvento mapa(String chave, Map<String, ? extends Number> mapa) {
        JsonObject m = new JsonObject();
        if (mapa != null) for (Map.Entry<String, ? extends Number> e : mapa.entrySet()) m.addProperty(e.getKey(), e.getValue());
        campos.add(chave, m);
        return this;
    }

    /** Uma lista de ids de entidade. */
    public HerdeiroEvento ids(String chave, Collection<Integer> ids) {
        JsonArray a = new JsonArray();
        if (ids != null) for (Integer i : ids) if (i != null) a.add(i);
        campos.add(chave, a);
        return this;
    }

    /** Uma lista de pontos, cada um com 3 ou mais números. */
    public HerdeiroEvento pts(String chave, List<double[]> pontos) {
        JsonArray a = new JsonArray();
        if (pontos != null) for (double[] p : pontos) {
            if (p == null) continue;
            JsonArray q = new JsonArray();
            for (double v : p) q.add(v);
            a.add(q);
        }
        campos.add(chave, a);
        return this;
    }

    /** Uma lista de números. */
    public HerdeiroEvento numeros(String chave, double[] valores) {
        JsonArray a = new JsonArray();
        if (valores != null) for (double v : valores) a.add(v);
        campos.add(chave, a);
        return this;
    }

    /** Há quanto tempo o efeito já corre, em ms: o cliente o começa nesse ponto. */
    public HerdeiroEvento ha(long ms) { campos.addProperty("ha", Math.max(0L, ms)); return this; }

    /**
     * Encolhe as listas, a maior primeiro e à metade, até o texto caber em {@link #LIMITE}.
     */
    public HerdeiroEvento caber() {
        while (json().length() > LIMITE) {
            String maior = null;
            int tam = 0;
            for (Map.Entry<String, JsonElement> e : campos.entrySet()) {
                if (e.getValue().isJsonArray() && e.getValue().getAsJsonArray().size() > tam) {
                    tam = e.getValue().getAsJsonArray().size();
                    maior = e.getKey();
                }
            }
            // Nothing left to shrink: the text stays as it is and the send drops it.
            if (maior == null || tam <= 1) break;
            JsonArray velho = campos.getAsJsonArray(maior), novo = new JsonArray();
            for (int i = 0; i < tam / 2; i++) novo.add(velho.get(i));
            campos.add(maior, novo);
        }
        return this;
    }

    /** O texto a enviar. */
    public String json() { return campos.toString(); }

    /* ===== leitura (cliente) ===== */

    /** Segundos desde o começo do efeito. */
    public double t(long agoraMs) { return (agoraMs - iniMs) / 1000.0; }

    public boolean tem(String chave) { return campos.has(chave) && !campos.get(chave).isJsonNull(); }

    public double d(String chave, double padrao) {
        JsonElement e = campos.get(chave);
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsDouble() : padrao;
        } catch (RuntimeException ex) {
            return padrao;
        }
    }

    public int i(String chave, int padrao) {
        JsonElement e = campos.get(chave);
        try {
            return e != null && e.isJsonPrimitive() ? (int) e.getAsDouble() : padrao;
        } catch (RuntimeException ex) {
            return padrao;
        }
    }

    public long l(String chave, long padrao) { return numero(campos.get(chave), padrao); }

    /** O campo como sim/não; ausente é {@code false}. */
    public boolean b(String chave) {
        JsonElement e = campos.get(chave);
        if (e == null || !e.isJsonPrimitive()) return false;
        if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
        if (e.getAsJsonPrimitive().isNumber()) return e.getAsDouble() != 0;
        return Boolean.parseBoolean(e.getAsString());
    }

    public String s(String chave, String padrao) {
        JsonElement e = campos.get(chave);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : padrao;
    }

    /** O ponto da chave ({@code ""} = o principal), ou {@code padrao}. */
    public double[] ponto(String chave, double[] padrao) {
        JsonElement e = campos.get("@" + chave);
        if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() < 3) return padrao;
        JsonArray a = e.getAsJsonArray();
        try {
            return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
        } catch (RuntimeException ex) {
            return padrao;
        }
    }

    /** A lista de ids da chave; vazia se falta. */
    public int[] ids(String chave) {
        double[] v = numeros(chave);
        int[] r = new int[v.length];
        for (int k = 0; k < v.length; k++) r[k] = (int) v[k];
        return r;
    }

    /** A lista de números da chave; vazia se falta. Itens que não são números viram 0. */
    public double[] numeros(String chave) {
        JsonElement e = campos.get(chave);
        if (e == null || !e.isJsonArray()) return new double[0];
        JsonArray a = e.getAsJsonArray();
        double[] r = new double[a.size()];
        for (int k = 0; k < r.length; k++) r[k] = numero(a.get(k), 0.0);
        return r;
    }

    /** A lista de pontos da chave; vazia se falta. */
    public double[][] pts(String chave) {
        JsonElement e = campos.get(chave);
        if (e == null || !e.isJsonArray()) return new double[0][];
        JsonArray a = e.getAsJsonArray();
        double[][] r = new double[a.size()][];
        for (int k = 0; k < r.length; k++) {
            JsonElement q = a.get(k);
            if (!q.isJsonArray()) { r[k] = new double[0]; continue; }
            JsonArray qa = q.getAsJsonArray();
            r[k] = new double[qa.size()];
            for (int j = 0; j < r[k].length; j++) r[k][j] = numero(qa.get(j), 0.0);
        }
        return r;
    }

    /**
     * A chave do estado que este aviso abre: {@code fx#valor} do campo {@code campo} (o campo que a
     * cena diz identificar o estado), ou {@code null} sem campo.
     */
    public String chaveDeEstado(String campo) {
        if (campo == null || !tem(campo)) return null;
        return fx + "#" + s(campo, String.valueOf(i(campo, -1)));
    }

    @Override public String toString() { return json(); }

    private static long numero(JsonElement e, long padrao) {
        try {
            return e != null && e.isJsonPrimitive() ? (long) e.getAsDouble() : padrao;
        } catch (RuntimeException ex) {
            return padrao;
        }
    }

    private static double numero(JsonElement e, double padrao) {
        try {
            return e != null && e.isJsonPrimitive() ? e.getAsDouble() : padrao;
        } catch (RuntimeException ex) {
            return padrao;
        }
    }
}
