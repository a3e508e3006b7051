/*
 * Holds the economy tuning for the challenge modes, built from a JSON object with the sections
 * "rift", "lastStand", "pvp", "nota" and "pontos". Each section goes to the factory of its own
 * nested record. Keys that are missing or malformed fall back to built-in defaults through DsJson,
 * and only some values are clamped. PADRAO is built from an empty object, so it holds every
 * default. The raw input is deep-copied into bruto.
 */
package com.dragonminez.champions.desafios.servidor.dados;

import com.dragonminez.champions.desafios.comum.DsBau;
import com.google.gson.JsonObject;

public record DsEconomiaDef(
        Rift rift,
        LastStand lastStand,
        Pvp pvp,
        Nota nota,
        Pontos pontos,
        JsonObject bruto
) {

    public record Rift(double[] fatorAlvo, double bronze, double prata, double ouro,
                       double falhaFracao, double falhaPesoChefe) {

        /**
         * Tier factors come from "fatorAlvo" and chest deltas from the "bau" sub-object. The chest
         * deltas are not clamped, but the "falha" fraction and boss weight are forced into 0..1.
         */
        static Rift de(JsonObject o) {
            JsonObject bau = DsJson.obj(o, "bau");
            JsonObject falha = DsJson.obj(o, "falha");
            return new Rift(
                    DsJson.doubles(o, "fatorAlvo", new double[]{1.17, 1.24, 1.24, 1.26, 1.26, 1.26, 1.26, 1.26}),
                    DsJson.d(bau, "bronze", -0.10),
                    DsJson.d(bau, "prata", 0.0),
                    DsJson.d(bau, "ouro", 0.10),
                    DsJson.faixa(DsJson.d(falha, "fracao", 0.30), 0, 1),
                    DsJson.faixa(DsJson.d(falha, "pesoChefe", 0.40), 0, 1));
        }

        /**
         * Tier is 1-based and is clamped to the array bounds. With the eight defaults, tier 0
         * reads index 0 (1.17) and tier 12 reads index 7 (1.26). The factory never yields an empty
         * array, because DsJson.doubles falls back to the defaults when the array is empty.
         */
        public double fatorAlvo(int tier) {
            if (fatorAlvo.length == 0) return 1.0;
            return fatorAlvo[Math.max(0, Math.min(fatorAlvo.length - 1, tier - 1))];
        }

        /**
         * Adds the chest delta to the tier factor. OURO uses ouro, BRONZE uses bronze, and any
         * other value, null included, uses prata. For example, tier 2 with gold gives 1.24 + 0.10
         * = 1.34, and the result is floored at 0.
         */
        public double fatorBau(int tier, DsBau baubau) {
            double base = fatorAlvo(tier);
            double delta = baubau == DsBau.OURO ? ouro : baubau == DsBau.BRONZE ? bronze : prata;
            return Math.max(0.0, base + delta);
        }
    }

    public record LastStand(String modo, double fator, int[] pesos, double porCorridaFator, int porCorridaRecarga) {

        public static final String POR_HORA = "por_hora";
        public static final String POR_CORRIDA = "por_corrida";

        /**
         * The per-run settings come from the "porCorrida" sub-object. Both factors are clamped to
         * 0..10 and the recharge to 0..86400 seconds; the default per-hour factor is 0.625.
         */
        static LastStand de(JsonObject o) {
            JsonObject pc = DsJson.obj(o, "porCorrida");
            return new LastStand(
                    DsJson.str(o, "modo", POR_HORA),
                    DsJson.faixa(DsJson.d(o, "fator", 5.0 / 8.0), 0, 10),
                    DsJson.ints(o, "pesos", new int[]{4, 5, 7, 12, 6, 8, 8, 14, 8, 28}),
                    DsJson.faixa(DsJson.d(pc, "fator", 1.0), 0, 10),
                    DsJson.faixa(DsJson.i(pc, "recarga", 1950), 0, 24 * 3600));
        }

        /**
         * Only the exact string "por_corrida" selects per-run mode, so unknown modes behave as
         * per-hour.
         */
        public boolean porCorrida() {
            return POR_CORRIDA.equals(modo);
        }

        public double fatorConclusao() {
            return porCorrida() ? porCorridaFator : fator;
        }

        /**
         * Per-hour mode always uses 900 seconds and ignores the configured recharge.
         */
        public int recargaSegundos() {
            return porCorrida() ? porCorridaRecarga : 15 * 60;
        }

        /**
         * Negative weights count as zero. The default weights sum to exactly 100.
         */
        public int pesoTotal() {
            int s = 0;
            for (int p : pesos) s += Math.max(0, p);
            return s;
        }

        /**
         * Level is 1-based, and levels outside the array weigh 0. With the defaults, level 10
         * returns 28.
         */
        public int peso(int nivel) {
            return nivel >= 1 && nivel <= pesos.length ? Math.max(0, pesos[nivel - 1]) : 0;
        }
    }

    /**
     * Both fractions are clamped to 0..1.
     */
    public record Pvp(double metadeIgual, double roubo) {
        static Pvp de(JsonObject o) {
            return new Pvp(DsJson.faixa(DsJson.d(o, "metadeIgual", 0.5), 0, 1),
                    DsJson.faixa(DsJson.d(o, "roubo", 0.10), 0, 1));
        }
    }

    public record Nota(int s, int a, int b, int tempo, int quedas, int porQueda,
                       int objetivos, int porObjetivo, int perfeitos, int porPerfeito) {

        static Nota de(JsonObject o) {
            return new Nota(DsJson.i(o, "S", 85), DsJson.i(o, "A", 65), DsJson.i(o, "B", 45),
                    DsJson.i(o, "tempo", 40),
                    DsJson.i(o, "quedas", 30), DsJson.i(o, "porQueda", 10),
                    DsJson.i(o, "objetivos", 20), DsJson.i(o, "porObjetivo", 10),
                    DsJson.i(o, "perfeitos", 10), DsJson.i(o, "porPerfeito", 2));
        }

        /**
         * Thresholds are checked from the highest down. With the defaults, 85 scores S, 64 scores
         * B and 44 scores C.
         */
        public String letra(int pontos) {
            return pontos >= s ? "S" : pontos >= a ? "A" : pontos >= b ? "B" : "C";
        }
    }

    public record Pontos(int geradorPorVida, int zonaPorSegundo, int bastiaoIntacto, int levantar,
                         int perfeita, int comboMax, int[] marcos) {

        /**
         * comboMax is clamped to 1..1000, which keeps the division in multCombo from ever dividing
         * by zero.
         */
        static Pontos de(JsonObject o) {
            return new Pontos(DsJson.i(o, "geradorPorVida", 100), DsJson.i(o, "zonaPorSegundo", 5),
                    DsJson.i(o, "bastiaoIntacto", 300), DsJson.i(o, "levantar", 200),
                    DsJson.i(o, "perfeita", 50), DsJson.faixa(DsJson.i(o, "comboMax", 40), 1, 1000),
                    DsJson.ints(o, "marcos", new int[]{10, 25, 50}));
        }

        /**
         * The combo is clamped to 0..comboMax, so the multiplier runs from 1.0 to 2.0. With
         * comboMax 40, a combo of 10 gives 1.25 and a combo of 60 gives 2.0.
         */
        public double multCombo(int combo) {
            return 1.0 + (double) Math.min(Math.max(0, combo), comboMax) / comboMax;
        }
    }

    public static final DsEconomiaDef PADRAO = de(new JsonObject());

    /**
     * A section that is absent or not an object becomes an empty object, so all of its defaults
     * apply.
     */
    public static DsEconomiaDef de(JsonObject o) {
        return new DsEconomiaDef(Rift.de(DsJson.obj(o, "rift")), LastStand.de(DsJson.obj(o, "lastStand")),
                Pvp.de(DsJson.obj(o, "pvp")), Nota.de(DsJson.obj(o, "nota")),
                Pontos.de(DsJson.obj(o, "pontos")), DsJson.copia(o));
    }
}
