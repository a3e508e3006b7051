/*
 * Turns an optional JSON root into settings records for four rift mechanics: the guardian sphere,
 * Gomah's growth, the god flame and debris with its rebate. Each factory reads its own sub-object
 * by key, or an empty object when the key is missing or not an object, so every field still gets
 * its default. A mechanic counts as active only when its block exists and its "ativo" flag, true
 * by default, is set. Each number is passed to DsJson.faixa with the two range literals written
 * beside it.
 */
package com.dragonminez.champions.desafios.tematicas.rift;

import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public final class RiftConfig {

    private RiftConfig() {}

    /**
     * Keys of the sub-objects in the root JSON, one for each factory below; REBATE names the
     * nested block inside the debris block.
     */
    public static final String ESFERA = "esferaGuardiao";
    public static final String GOMAH = "gomahCresce";
    public static final String CHAMA = "chamaDeus";
    public static final String DESTROCOS = "destrocos";
    public static final String REBATE = "rebate";

    /**
     * Sphere settings; salas is the list of room numbers where the sphere runs, and estrelas maps
     * a room number to a star count.
     */
    public record Esfera(
            boolean ativo,
            List<Integer> salas,
            Map<Integer, Integer> estrelas,
            double pegarSegundos,
            double pegarRaio,
            double tetoAltura,
            double tetoGraca,
            double carregarMax,
            double voltaSegundos,
            double golpeForte,
            double passeDistancia,
            double passeVelocidade,
            double pegarPasseRaio,
            double recargaPortador,
            double raioSala,
            double distPedestal,
            boolean despertar,
            boolean alvoCarregador
    ) {
        /**
         * True only when the mechanic is active and the room is listed, so an empty salas list
         * switches it off in every room.
         */
        public boolean sala(int n) {
            return this.ativo && this.salas.contains(n);
        }

        // Explicit mapping first, then trailing digits of the boss id, otherwise 4.
        public int estrelas(int sala, @Nullable String chefeId) {
            // A mapped value is held to 1..7 whatever the JSON gave, so a mapping of 9 yields 7
            // and 0 yields 1.
            Integer mapeado = this.estrelas.get(sala);
            if (mapeado != null) {
                return Math.max(1, Math.min(7, mapeado));
            }
            // Walks back from the end while characters are digits: "boss12" stops before "12",
            // which gives 12 and then 7; "gomah" has no trailing digits and gives 4.
            if (chefeId != null) {
                int i = chefeId.length();
                while (i > 0 && Character.isDigit(chefeId.charAt(i - 1))) {
                    i--;
                }
                if (i < chefeId.length()) {
                    try {
                        // Digit runs too long for an int make parseInt throw, and that case also
                        // falls back to 4.
                        return Math.max(1, Math.min(7, Integer.parseInt(chefeId.substring(i))));
                    } catch (NumberFormatException ignored) {
                        return 4;
                    }
                }
            }
            return 4;
        }
    }

    /**
     * Built from a null root, so temBloco is false and ativo is false while every other field
     * keeps its default.
     */
    public static final Esfera ESFERA_DESLIGADA = esfera(null);

    public static Esfera esfera(@Nullable JsonObject raiz) {
        boolean temBloco = raiz != null && raiz.has(ESFERA) && raiz.get(ESFERA).isJsonObject();
        JsonObject o = temBloco ? raiz.getAsJsonObject(ESFERA) : new JsonObject();
        Map<Integer, Integer> mapa = new LinkedHashMap<>();
        JsonObject est = DsJson.obj(o, "estrelas");
        // The built-in room-to-star table (room 2 gives 3, room 3 gives 2, room 4 gives 1) is used
        // only when "estrelas" has no entries at all; a block whose entries all fail to parse
        // leaves the map empty instead.
        if (est.size() == 0) {
            mapa.put(2, 3);
            mapa.put(3, 2);
            mapa.put(4, 1);
        }
        for (var e : est.entrySet()) {
            try {
                // Keys are trimmed and read as integers and values are rounded, so " 3 ": 2.6
                // becomes 3 to 3; an entry that throws is skipped on its own.
                mapa.put(Integer.parseInt(e.getKey().trim()), (int) Math.round(e.getValue().getAsDouble()));
            } catch (RuntimeException ignored) {
            }
        }
        return new Esfera(
                temBloco && DsJson.b(o, "ativo", true),
                inteiros(o, "salas", 2, 3, 4),
                Collections.unmodifiableMap(mapa),
                DsJson.faixa(DsJson.d(o, "pegarSegundos", 3), 0.5, 15),
                DsJson.faixa(DsJson.d(o, "pegarRaio", 1.8), 0.8, 6),
                DsJson.faixa(DsJson.d(o, "tetoAltura", 6), 2, 40),
                DsJson.faixa(DsJson.d(o, "tetoGraca", 1.0), 0, 5),
                DsJson.faixa(DsJson.d(o, "carregarMax", 15), 3, 120),
                DsJson.faixa(DsJson.d(o, "voltaSegundos", 10), 1, 60),
                DsJson.faixa(DsJson.d(o, "golpeForte", 0.10), 0.01, 1),
                DsJson.faixa(DsJson.d(o, "passeDistancia", 10), 2, 30),
                DsJson.faixa(DsJson.d(o, "passeVelocidade", 0.7), 0.2, 3),
                DsJson.faixa(DsJson.d(o, "pegarPasseRaio", 1.5), 0.6, 4),
                DsJson.faixa(DsJson.d(o, "recargaPortador", 2), 0, 10),
                DsJson.faixa(DsJson.d(o, "raioSala", 34), 8, 128),
                DsJson.faixa(DsJson.d(o, "distPedestal", 9), 0, 30),
                DsJson.b(o, "despertar", true),
                DsJson.b(o, "alvoCarregador", true)
        );
    }

    /**
     * Gomah growth settings; degraus is the table of size steps, and inicio is the step it starts
     * on.
     */
    public record Gomah(
            boolean ativo,
            double[] degraus,
            int inicio,
            double cicloSegundos,
            double avisoSegundos,
            double abertoSegundos,
            int acertos,
            double acertoIntervalo,
            double olhoAltura,
            double olhoFrente,
            double raioKi,
            double raioCorpo,
            double tontoSegundos,
            double danoPorEscala,
            double alcancePorEscala,
            double pisaoCada,
            double pisaoRaio,
            int pisaoAviso,
            double pisaoDano,
            boolean tambemLs
    ) {
        /**
         * Index of the last step; the factory keeps at least two steps, so this is at least 1.
         */
        public int ultimo() {
            return this.degraus.length - 1;
        }

        /**
         * Out-of-range indices are held to the table ends, so -3 reads the first step and 99 reads
         * the last.
         */
        public double escala(int idx) {
            return this.degraus[Math.max(0, Math.min(ultimo(), idx))];
        }

        public double fatorDano(int idx) {
            // Moves the multiplier away from 1.0 by the step's distance from 1.0 times
            // danoPorEscala, with 0.2 as the floor. With the default table and 1.0, step 0 gives
            // 0.70 and step 4 gives 1.20; with 4.0, step 0 gives 1 - 1.2 = -0.2, which is raised
            // to 0.2.
            return Math.max(0.2, 1.0 + (escala(idx) - 1.0) * this.danoPorEscala);
        }

        public double fatorAlcance(int idx) {
            // Same shape as fatorDano, with alcancePorEscala as the weight.
            return Math.max(0.2, 1.0 + (escala(idx) - 1.0) * this.alcancePorEscala);
        }
    }

    /**
     * Default step table: five sizes from 0.70 to 1.20 in steps of 0.125.
     */
    static final double[] DEGRAUS_PADRAO = {0.70, 0.825, 0.95, 1.075, 1.20};

    public static Gomah gomah(@Nullable JsonObject raiz) {
        boolean temBloco = raiz != null && raiz.has(GOMAH) && raiz.get(GOMAH).isJsonObject();
        JsonObject o = temBloco ? raiz.getAsJsonObject(GOMAH) : new JsonObject();
        double[] bruto = DsJson.doubles(o, "degraus", DEGRAUS_PADRAO);
        List<Double> limpos = new ArrayList<>();
        for (double d : bruto) {
            // Drops non-finite values and values outside 0.3..2.5 but keeps the order of the rest.
            if (Double.isFinite(d) && d >= 0.3 && d <= 2.5) {
                limpos.add(d);
            }
        }
        // Fewer than two usable steps leaves nothing to grow between, so the whole default table
        // replaces them.
        if (limpos.size() < 2) {
            limpos.clear();
            for (double d : DEGRAUS_PADRAO) {
                limpos.add(d);
            }
        }
        // At most the first eight surviving steps are kept.
        double[] degraus = new double[Math.min(8, limpos.size())];
        for (int i = 0; i < degraus.length; i++) {
            degraus[i] = limpos.get(i);
        }
        return new Gomah(
                temBloco && DsJson.b(o, "ativo", true),
                degraus,
                DsJson.faixa(DsJson.i(o, "inicio", 0), 0, degraus.length - 2),
                DsJson.faixa(DsJson.d(o, "cicloSegundos", 15), 3, 120),
                DsJson.faixa(DsJson.d(o, "avisoSegundos", 2), 0.9, 10),
                DsJson.faixa(DsJson.d(o, "abertoSegundos", 6), 1, 30),
                DsJson.faixa(DsJson.i(o, "acertos", 5), 1, 30),
                DsJson.faixa(DsJson.d(o, "acertoIntervalo", 0.5), 0, 5),
                DsJson.faixa(DsJson.d(o, "olhoAltura", 0.86), 0.2, 1.2),
                DsJson.faixa(DsJson.d(o, "olhoFrente", 0.42), -1, 2),
                DsJson.faixa(DsJson.d(o, "raioKi", 3.5), 0.5, 12),
                DsJson.faixa(DsJson.d(o, "raioCorpo", 4.5), 0.5, 12),
                DsJson.faixa(DsJson.d(o, "tontoSegundos", 4), 0.5, 20),
                DsJson.faixa(DsJson.d(o, "danoPorEscala", 1.0), 0, 4),
                DsJson.faixa(DsJson.d(o, "alcancePorEscala", 1.0), 0, 4),
                DsJson.faixa(DsJson.d(o, "pisaoCada", 18), 4, 120),
                DsJson.faixa(DsJson.d(o, "pisaoRaio", 30), 4, 40),
                DsJson.faixa(DsJson.i(o, "pisaoAviso", 40), 18, 200),
                DsJson.faixa(DsJson.d(o, "pisaoDano", 2.2), 0, 10),
                DsJson.b(o, "tambemLs", false)
        );
    }

    /**
     * God flame settings.
     */
    public record Chama(
            boolean ativo,
            double duracao,
            double queimaPostura,
            double queimaPerfeita,
            double interior,
            double reacender,
            double reacenderMin,
            double reducaoDano,
            boolean ritmo,
            boolean tambemLs
    ) {
        public double duracaoReacesa() {
            // The relit length is duracao times reacender, but never below the smaller of duracao
            // and reacenderMin. Defaults give max(min(40, 10), 20) = 20; with duracao 15 it gives
            // max(10, 7.5) = 10.
            return Math.max(Math.min(this.duracao, this.reacenderMin), this.duracao * this.reacender);
        }
    }

    public static Chama chama(@Nullable JsonObject raiz) {
        boolean temBloco = raiz != null && raiz.has(CHAMA) && raiz.get(CHAMA).isJsonObject();
        JsonObject o = temBloco ? raiz.getAsJsonObject(CHAMA) : new JsonObject();
        return new Chama(
                temBloco && DsJson.b(o, "ativo", true),
                DsJson.faixa(DsJson.d(o, "duracao", 40), 5, 600),
                DsJson.faixa(DsJson.d(o, "queimaPostura", 8), 0, 120),
                DsJson.faixa(DsJson.d(o, "queimaPerfeita", 2), 0, 60),
                DsJson.faixa(DsJson.d(o, "interior", 6), 1, 30),
                DsJson.faixa(DsJson.d(o, "reacender", 0.50), 0.05, 1),
                DsJson.faixa(DsJson.d(o, "reacenderMin", 10), 1, 600),
                DsJson.faixa(DsJson.d(o, "reducaoDano", 0.25), 0, 0.9),
                DsJson.b(o, "ritmo", true),
                DsJson.b(o, "tambemLs", false)
        );
    }

    /**
     * Debris settings, carrying the rebate block as a field.
     */
    public record Destrocos(
            boolean ativo,
            List<Integer> salas,
            int quantidade,
            double raioMin,
            double raioMax,
            double alturaMin,
            double alturaMax,
            double velocidade,
            double alcance,
            double assistencia,
            double recarga,
            double parado,
            double danoComum,
            double empurraComum,
            int atordoaComum,
            double posturaChefe,
            int posturaTeto,
            double posturaJanela,
            double raioColisao,
            int folgaEntidades,
            Rebate rebate
    ) {
        /**
         * Same rule as the sphere: active and the room is listed.
         */
        public boolean sala(int n) {
            return this.ativo && this.salas.contains(n);
        }
    }

    /**
     * Rebate settings for one boss named by chefe, "beerus" by default.
     */
    public record Rebate(
            boolean ativo,
            String chefe,
            double raio,
            double velocidade,
            double acelera,
            double dano,
            double largura,
            int maximo,
            double posturaFalha
    ) {
    }

    public static Destrocos destrocos(@Nullable JsonObject raiz) {
        boolean temBloco = raiz != null && raiz.has(DESTROCOS) && raiz.get(DESTROCOS).isJsonObject();
        JsonObject o = temBloco ? raiz.getAsJsonObject(DESTROCOS) : new JsonObject();
        JsonObject r = DsJson.obj(o, "rebate");
        // The rebate is active only when "rebate" is itself an object inside the debris block,
        // apart from whether the debris block is active.
        boolean temRebate = o.has("rebate") && o.get("rebate").isJsonObject();
        Rebate rebate = new Rebate(
                temRebate && DsJson.b(r, "ativo", true),
                DsJson.str(r, "chefe", "beerus"),
                DsJson.faixa(DsJson.d(r, "raio", 6), 1.5, 20),
                DsJson.faixa(DsJson.d(r, "velocidade", 0.9), 0.3, 3),
                DsJson.faixa(DsJson.d(r, "acelera", 1.2), 1, 2),
                DsJson.faixa(DsJson.d(r, "dano", 0.12), 0, 0.35),
                DsJson.faixa(DsJson.d(r, "largura", 1.6), 0.6, 6),
                DsJson.faixa(DsJson.i(r, "maximo", 2), 0, 10),
                DsJson.faixa(DsJson.d(r, "posturaFalha", 0.18), 0, 0.35)
        );
        // Minimum radius and height are read first so that the matching maximum can be raised to
        // at least them: raioMin 20 with raioMax 15 stores a maximum of 20.
        double mn = DsJson.faixa(DsJson.d(o, "raioMin", 6), 1, 40);
        double al = DsJson.faixa(DsJson.d(o, "alturaMin", 1.6), 0.6, 12);
        return new Destrocos(
                temBloco && DsJson.b(o, "ativo", true),
                inteiros(o, "salas", 1, 2, 3, 4, 5),
                DsJson.faixa(DsJson.i(o, "quantidade", 5), 0, 12),
                mn,
                Math.max(mn, DsJson.faixa(DsJson.d(o, "raioMax", 15), 1, 48)),
                al,
                Math.max(al, DsJson.faixa(DsJson.d(o, "alturaMax", 4.5), 0.6, 16)),
                DsJson.faixa(DsJson.d(o, "velocidade", 1.1), 0.3, 4),
                DsJson.faixa(DsJson.d(o, "alcance", 24), 4, 64),
                DsJson.faixa(DsJson.d(o, "assistencia", 10), 0, 30),
                DsJson.faixa(DsJson.d(o, "recarga", 3), 0.5, 30),
                DsJson.faixa(DsJson.d(o, "parado", 22), 5, 300),
                DsJson.faixa(DsJson.d(o, "danoComum", 4), 0, 20),
                DsJson.faixa(DsJson.d(o, "empurraComum", 0.45), 0, 2),
                DsJson.faixa(DsJson.i(o, "atordoaComum", 10), 0, 60),
                DsJson.faixa(DsJson.d(o, "posturaChefe", 0.10), 0, 0.35),
                DsJson.faixa(DsJson.i(o, "posturaTeto", 3), 0, 20),
                DsJson.faixa(DsJson.d(o, "posturaJanela", 12), 1, 120),
                DsJson.faixa(DsJson.d(o, "raioColisao", 0.7), 0.2, 3),
                DsJson.faixa(DsJson.i(o, "folgaEntidades", 8), 0, 64),
                rebate
        );
    }

    /**
     * Reads an int list from an array under the key, or returns padrao when the key is missing or
     * not an array. Items are rounded, duplicates after rounding are dropped in first-seen order,
     * and items that throw are skipped: [2, 2.6, "x", 3] gives [2, 3]. An empty array gives an
     * empty list, not the defaults.
     */
    static List<Integer> inteiros(JsonObject o, String chave, int... padrao) {
        List<Integer> out = new ArrayList<>();
        if (DsJson.tem(o, chave) && o.get(chave).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(chave)) {
                try {
                    int n = (int) Math.round(e.getAsDouble());
                    if (!out.contains(n)) {
                        out.add(n);
                    }
                } catch (RuntimeException ignored) {
                }
            }
            return Collections.unmodifiableList(out);
        }
        for (int n : padrao) {
            out.add(n);
        }
        return Collections.unmodifiableList(out);
    }
}
