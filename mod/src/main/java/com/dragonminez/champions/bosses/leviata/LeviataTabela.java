/*
 * Lazily loads, once, a JSON table of per-region boxes for each animation clip and serves the
 * clips by id. ler checks that the region list matches LeviataRegiao in count and order, then
 * turns each clip's integer array into floats in tenths. Each Clipe keeps its frames as one flat
 * array of n × 21 × 6 values; amostrar normalizes a time into the clip and blends the two
 * neighbouring frames into a buffer the caller owns.
 */
package com.dragonminez.champions.bosses.leviata;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Tabela das caixas de cada região por quadro de cada clipe, lida de {@link #RECURSO}.
 */
public final class LeviataTabela {

    public static final String RECURSO = "/assets/dragonminez/leviata_fenda/regioes.json";

    /** Valores por região em cada quadro (centro XYZ, depois meio-tamanho XYZ). */
    public static final int POR_REGIAO = 6;

    /** Um clipe: {@code n} quadros espaçados por {@code passo}, com duração {@code dur}. */
    public static final class Clipe {
        public final String id;
        public final float dur;
        public final float passo;
        public final boolean laco;
        public final int n;
        /** quadros × regiões × 6 (centro, depois meio-tamanho). */
        final float[] d;

        /**
         * The frame array is kept as given, not copied.
         */
        Clipe(String id, float dur, float passo, boolean laco, int n, float[] d) {
            this.id = id;
            this.dur = dur;
            this.passo = passo;
            this.laco = laco;
            this.n = n;
            this.d = d;
        }

        /** Prende o tempo no clipe: laço enrola, sem laço trava no fim. */
        public double normalizar(double t) {
            // For zero and negative times, a looping clip with positive duration wraps them into
            // range; for example, dur 2 and t -0.5 give (-0.5 + 2) % 2 = 1.5. Otherwise the result
            // is 0.
            if (!(t > 0D)) return laco ? dur > 0F ? (t % dur + dur) % dur : 0D : 0D;
            if (t <= dur) return t;
            // Past the end, a looping clip wraps (dur 2 and t 5 give 1) and a one-shot clip holds
            // at dur; a t equal to dur is returned unwrapped by the line above.
            return laco && dur > 0F ? t % dur : dur;
        }

        /** Interpola linearmente entre quadros. Escreve {@code N*6} valores em {@code saida}. */
        public void amostrar(double t, float[] saida) {
            t = normalizar(t);
            // Without a positive step, every time maps to frame 0.
            final double pos = passo > 0F ? t / passo : 0D;
            int i = (int) Math.floor(pos);
            // This branch also covers a one-frame clip; for example, n 4, passo 0.5 and t 1.6 give
            // pos 3.2 and frame 3, which is the last.
            if (i >= n - 1) { // trava no último quadro
                System.arraycopy(d, (n - 1) * LeviataRegiao.N * POR_REGIAO, saida, 0,
                        LeviataRegiao.N * POR_REGIAO);
                return;
            }
            // For example, passo 0.5 and t 0.6 give pos 1.2, so frame 1 is weighted 0.8 and frame
            // 2 is weighted 0.2.
            final float f = (float) (pos - i);
            // Each frame spans N × 6 = 126 floats, so b is the start of the next frame.
            final int a = i * LeviataRegiao.N * POR_REGIAO;
            final int b = a + LeviataRegiao.N * POR_REGIAO;
            for (int k = 0, c = LeviataRegiao.N * POR_REGIAO; k < c; k++) {
                saida[k] = d[a + k] + (d[b + k] - d[a + k]) * f;
            }
        }
    }

    private final Map<String, Clipe> clipes = new HashMap<>();
    private final float escala;

    private LeviataTabela(float escala) {
        this.escala = escala;
    }

    public Clipe clipe(String id) {
        return clipes.get(id);
    }

    public float escala() {
        return escala;
    }

    public int quantosClipes() {
        return clipes.size();
    }

    private static volatile LeviataTabela padrao;

    public static LeviataTabela padrao() {
        // Double-checked lazy load: on the fast path the volatile field is read once into a local.
        LeviataTabela t = padrao;
        if (t != null) return t;
        synchronized (LeviataTabela.class) {
            // If carregar throws, padrao stays null and the next call tries again.
            if (padrao == null) padrao = carregar();
            return padrao;
        }
    }

    static LeviataTabela carregar() {
        try {
            try (InputStream in = LeviataTabela.class.getResourceAsStream(RECURSO)) {
                // A missing resource and an unreadable one both surface as IllegalStateException.
                if (in == null) throw new IllegalStateException("tabela ausente: " + RECURSO);
                try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    return ler(JsonParser.parseReader(r).getAsJsonObject());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("tabela ilegível: " + RECURSO, e);
        }
    }

    static LeviataTabela ler(JsonObject raiz) {
        // A ordem de `regioes` precisa bater com a do enum, senão os valores caem na região errada.
        final JsonArray regioes = raiz.getAsJsonArray("regioes");
        if (regioes.size() != LeviataRegiao.N) {
            throw new IllegalStateException("regiões na tabela: " + regioes.size() + ", no código: "
                    + LeviataRegiao.N);
        }
        for (int i = 0; i < regioes.size(); i++) {
            if (!LeviataRegiao.TODAS[i].id.equals(regioes.get(i).getAsString())) {
                throw new IllegalStateException("região " + i + " fora de ordem: " + regioes.get(i));
            }
        }

        // The scale is only stored here; the box values are not multiplied by it.
        final LeviataTabela tabela = new LeviataTabela(raiz.get("esc").getAsFloat());
        for (Map.Entry<String, JsonElement> clipes : raiz.getAsJsonObject("clipes").entrySet()) {
            final JsonObject j = clipes.getValue().getAsJsonObject();
            final JsonArray xyz = j.getAsJsonArray("d");
            final int n = j.get("n").getAsInt();
            // Each clip must hold exactly n frames of 21 regions × 6 values, or loading fails and
            // names the clip.
            if (xyz.size() != n * LeviataRegiao.N * POR_REGIAO) {
                throw new IllegalStateException("clipe " + clipes.getKey() + ": " + xyz.size()
                        + " valores");
            }
            final float[] d = new float[xyz.size()];
            // Values are stored as integers in tenths, so 125 becomes 12.5.
            for (int i = 0; i < d.length; i++) d[i] = xyz.get(i).getAsInt() / 10.0F;
            tabela.clipes.put(clipes.getKey(), new Clipe(clipes.getKey(), j.get("dur").getAsFloat(),
                    j.get("passo").getAsFloat(), j.get("laco").getAsBoolean(), n, d));
        }
        return tabela;
    }
}
