/*
 * Calibrates boss fights to the power of the fighters. Ajustes holds every tunable value, with
 * per-level arrays indexed by level minus one, and rebuilds itself from two JSON objects: the
 * first carries the single values, the second the per-level vectors and the boss-to-level map.
 * Luta fixes those settings to one level and derives hit budgets, damage fractions, mitigation
 * caps and medal thresholds from them. Janela limits damage summed over a time window. The static
 * helpers do the power, defense and moving-average math, and they keep a shared map of measured
 * attack rhythms that ritmoEsperado reads and anotarRitmo writes.
 */
package com.dragonminez.champions.bosses.comum;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Regras de calibração dos bosses por poder. */
public final class PesoRegras {

    public static final int NIVEIS_PADRAO = 7;
    /**
     * Upper bound accepted for the "niveis" count when settings are read; a larger or fractional
     * value keeps the previous count.
     */
    public static final int NIVEIS_MAX = 20;
    /**
     * Key in the rhythm map for the average across all fighters, used when a fighter has no valid
     * measurement of their own.
     */
    public static final String RITMO_GERAL = "*";
    // Chave com o ritmo configurado usado nas medições; se ele mudar, o mapa de ritmos recomeça.
    public static final String RITMO_CONFIG = "@config";

    private PesoRegras() {}

    public enum Classe { LEVE, PESADO, MECANICA }

    /**
     * Mutable settings whose field initializers are the defaults. Every per-level array must have
     * the same length as poderRef, since niveis() reports that length and Luta indexes all of them
     * with one index; redimensionar keeps them aligned.
     */
    public static final class Ajustes {
        public boolean ativo = true;

        public double expoente = 0.5;
        public double fatorMin = 0.1;
        public double fatorMax = 1.5;
        public double ritmo = 0.6;
        public boolean ritmoAuto = true;
        public double ritmoAutoPeso = 0.5;
        public double ritmoAutoMin = 0.4;
        public double ritmoAutoMax = 1.1;
        public int ritmoAutoLutadores = 3;
        public long ritmoAutoMs = 180_000L;
        public double vidaPesoPoder = 0.8;
        public double pisoDuracao = 0.9;
        public double rajadaBarra = 0.03;

        public double danoPorMult = 0.36;
        public double danoTetoLeve = 0.12;
        public double danoTetoPesado = 0.50;
        public double danoLeveAte = 0.8;
        public double criaDanoFator = 0.5;

        public double defesaExpoente = 0.25;
        public double defesaMin = 1.0;
        public double defesaMax = 1.0;
        public long danoJanelaMs = 1500L;
        public double danoJanelaTeto = 0.8;
        public double mitigacaoMax = 0.35;
        public double mitigacaoMaxMecanica = 0.15;
        public double mitigacaoForte = 0.15;
        public double guardaFator = 0.75;

        public long protecaoVoltaMs = 5_000L;
        public long treguaAlvoMs = 8_000L;
        public long fraquezaMs = 10_000L;
        public long fraquezaLevantarMs = 6_000L;
        public double fraquezaFator = 0.5;

        public double devolveMax = 0.03;
        public double ecoPesoVida = 0.5;
        public double sobreviventeBonus = 0.08;
        public boolean wipe = true;

        public double prataFrac = 0.30;
        public double ouroFrac = 0.70;
        public double tetoPapeis = 0.35;
        public double papeisFator = 2.0;
        public double presencaOuro = 0.5;

        /**
         * Reference power per level; Luta works with its base-10 logarithm, so measured power is
         * compared on a log scale.
         */
        public double[] poderRef = {2.5e7, 3.5e7, 5.0e7, 7.0e7, 1.0e8, 1.5e8, 2.5e8};
        public double[] tempoAlvoSeg = {720, 750, 780, 795, 810, 840, 1140};
        public double[] lutaSeg = {1200, 1200, 1200, 1320, 1440, 1500, 1560};
        public double[] multVida = {1, 1, 1, 1, 1, 1, 1};
        public double[] multDano = {1.0, 1.02, 1.04, 1.08, 1.16, 1.24, 1.34};
        public double[] multMecanica = {1.15, 1.25, 1.40, 1.55, 1.70, 1.85, 2.00};
        public double[] tetoMecanica = {0.75, 0.80, 0.90, 0.95, 1.0, 1.0, 1.0};
        public double[] devolveParte = {0.060, 0.080, 0.100, 0.120, 0.150, 0.180, 0.200};
        public int[] vidas = {3, 3, 3, 2, 2, 2, 2};

        /**
         * Boss id to 1-based level, seeded by the constructor with seven entries; an id that is
         * absent has no calibrated fight.
         */
        public final Map<String, Integer> nivelBoss = new LinkedHashMap<>();

        public Ajustes() {
            nivelBoss.put("recorte", 1);
            nivelBoss.put("coro", 2);
            nivelBoss.put("executor_vazio", 3);
            nivelBoss.put("relojoeiro", 4);
            nivelBoss.put("leviata", 5);
            nivelBoss.put("vigilia", 6);
            nivelBoss.put("voragem", 7);
        }

        public int niveis() {
            return poderRef.length;
        }

        /**
         * Returns 0 for a null id, an unknown id or a level outside 1..niveis(). With default
         * settings "voragem" gives 7, but the same entry gives 0 once the level count is cut to 5.
         */
        public int nivelDe(String bossId) {
            Integer nivel = bossId == null ? null : nivelBoss.get(bossId);
            return nivel == null || nivel < 1 || nivel > niveis() ? 0 : nivel;
        }

        public Luta luta(String bossId) {
            return luta(bossId, Double.NaN, Double.NaN);
        }

        /**
         * Returns null when calibration is off or the boss has no valid level. NaN arguments make
         * Luta fall back to the configured rhythm and an end bar of 0.05.
         */
        public Luta luta(String bossId, double ritmoCalibrado, double barraFim) {
            int nivel = nivelDe(bossId);
            return ativo && nivel > 0 ? new Luta(this, nivel, ritmoCalibrado, barraFim) : null;
        }

        /**
         * Only positive finite values count as measurements; null, zero, negative, NaN and
         * infinity are all rejected.
         */
        private static boolean medido(Double valor) {
            return valor != null && valor > 0.0 && Double.isFinite(valor);
        }

        // Sem medição válida vale o ritmo configurado; com ela, o medido dentro dos limites.
        public double ritmoEsperado(Double proprio, Double geral) {
            // With automatic rhythm off the configured value is returned even when measurements
            // exist.
            if (!ritmoAuto) return ritmo;
            // The fighter's own measurement wins over the general one. With defaults, no own entry
            // and a general 1.5, the result is clamped to ritmoAutoMax, giving 1.1.
            Double medido = medido(proprio) ? proprio : medido(geral) ? geral : null;
            return medido == null ? ritmo : Math.max(ritmoAutoMin, Math.min(ritmoAutoMax, medido));
        }

        /**
         * Blends a new measurement into the history, starting from the configured rhythm when the
         * history is invalid. With defaults, no history and a measured 1.0: 0.6 + 0.5 × (1.0 −
         * 0.6) = 0.8.
         */
        public double ritmoDepois(Double anterior, double medido) {
            return PesoRegras.mediaMovel(medido(anterior) ? anterior : ritmo, medido,
                    ritmoAutoPeso, ritmoAutoMin, ritmoAutoMax);
        }

        // Só mede com lutadores e duração suficientes.
        public boolean ritmoMedivel(int lutadores, long ms) {
            // With defaults this needs at least 3 fighters and 180000 ms of contact.
            return ritmoAuto && lutadores >= ritmoAutoLutadores && ms >= ritmoAutoMs;
        }

        /**
         * Resizes every per-level array to n. Shorter arrays are truncated; for longer ones the
         * extra slots repeat the last value, so the default vidas grown to 9 levels end with two
         * more 2s.
         */
        private void redimensionar(int n) {
            poderRef = ajustar(poderRef, n);
            tempoAlvoSeg = ajustar(tempoAlvoSeg, n);
            lutaSeg = ajustar(lutaSeg, n);
            multVida = ajustar(multVida, n);
            multDano = ajustar(multDano, n);
            multMecanica = ajustar(multMecanica, n);
            tetoMecanica = ajustar(tetoMecanica, n);
            devolveParte = ajustar(devolveParte, n);
            int[] v = new int[n];
            for (int i = 0; i < n; i++) v[i] = vidas[Math.min(i, vidas.length - 1)];
            vidas = v;
        }

        private static double[] ajustar(double[] origem, int n) {
            double[] saida = new double[n];
            for (int i = 0; i < n; i++) saida[i] = origem[Math.min(i, origem.length - 1)];
            return saida;
        }

        /**
         * A key that is absent or JSON null takes the default, not the previous value; only a
         * present but malformed or out-of-range value falls back to the previous one and is
         * reported by name. A null p or a means every field of that group takes its default. When
         * problemas is null the warnings go to a local list and are lost.
         */
        public static Ajustes ler(JsonObject p, JsonObject a, Ajustes anterior,
                                  List<String> problemas) {
            Ajustes defaults = new Ajustes();
            // With no previous settings the defaults also serve as the fallback for invalid
            // values.
            Ajustes prev = anterior == null ? defaults : anterior;
            Ajustes res = new Ajustes();
            List<String> avisos = problemas == null ? new ArrayList<>() : problemas;
            List<String> campos = new ArrayList<>();
            res.ativo = lerBool(p, "ativo", defaults.ativo, prev.ativo, campos);
            res.expoente = lerDouble(p, "expoente", defaults.expoente, prev.expoente, 0, 2, campos);
            res.fatorMin = lerDouble(p, "fator_min", defaults.fatorMin, prev.fatorMin, 0.01, 1, campos);
            res.fatorMax = lerDouble(p, "fator_max", defaults.fatorMax, prev.fatorMax, 1, 100, campos);
            res.ritmo = lerDouble(p, "ritmo_golpes_seg", defaults.ritmo, prev.ritmo, 0.05, 20, campos);
            res.ritmoAuto = lerBool(p, "ritmo_auto", defaults.ritmoAuto, prev.ritmoAuto, campos);
            res.ritmoAutoPeso = lerDouble(p, "ritmo_auto_peso", defaults.ritmoAutoPeso, prev.ritmoAutoPeso, 0, 1, campos);
            res.ritmoAutoMin = lerDouble(p, "ritmo_auto_min", defaults.ritmoAutoMin, prev.ritmoAutoMin, 0.05, 20, campos);
            res.ritmoAutoMax = lerDouble(p, "ritmo_auto_max", defaults.ritmoAutoMax, prev.ritmoAutoMax, 0.05, 20, campos);
            // Each bound can be valid by itself yet inverted as a pair; in that case both revert
            // to the previous pair and are reported under one combined name.
            if (res.ritmoAutoMin > res.ritmoAutoMax) {
                campos.add("ritmo_auto_min/ritmo_auto_max");
                res.ritmoAutoMin = prev.ritmoAutoMin;
                res.ritmoAutoMax = prev.ritmoAutoMax;
            }
            // Read as a double and rounded, so 2.6 becomes 3 fighters.
            res.ritmoAutoLutadores = (int) Math.round(lerDouble(p, "ritmo_auto_lutadores",
                    defaults.ritmoAutoLutadores, prev.ritmoAutoLutadores, 1, 1000, campos));
            // The range here is in seconds (0 to 7200), since lerMs checks the value before
            // converting it to milliseconds.
            res.ritmoAutoMs = lerMs(p, "ritmo_auto_seg", defaults.ritmoAutoMs, prev.ritmoAutoMs, 0, 7200, campos);
            res.vidaPesoPoder = lerDouble(p, "vida_peso_poder", defaults.vidaPesoPoder, prev.vidaPesoPoder, 0, 1, campos);
            res.pisoDuracao = lerDouble(p, "piso_duracao", defaults.pisoDuracao, prev.pisoDuracao, 0, 1, campos);
            res.rajadaBarra = lerDouble(p, "rajada_barra", defaults.rajadaBarra, prev.rajadaBarra, 0.001, 1, campos);

            res.danoPorMult = lerDouble(p, "dano_por_mult", defaults.danoPorMult, prev.danoPorMult, 0, 1, campos);
            res.danoTetoLeve = lerDouble(p, "dano_teto_leve", defaults.danoTetoLeve, prev.danoTetoLeve, 0, 1, campos);
            res.danoTetoPesado = lerDouble(p, "dano_teto_pesado", defaults.danoTetoPesado, prev.danoTetoPesado, 0, 1, campos);
            res.danoLeveAte = lerDouble(p, "dano_leve_ate", defaults.danoLeveAte, prev.danoLeveAte, 0, 100, campos);
            res.criaDanoFator = lerDouble(p, "cria_dano_fator", defaults.criaDanoFator, prev.criaDanoFator, 0, 10, campos);
            res.danoJanelaMs = lerMs(p, "dano_janela_seg", defaults.danoJanelaMs, prev.danoJanelaMs, 0, 60, campos);
            res.danoJanelaTeto = lerDouble(p, "dano_janela_teto", defaults.danoJanelaTeto, prev.danoJanelaTeto, 0, 1, campos);

            res.defesaExpoente = lerDouble(p, "defesa_expoente", defaults.defesaExpoente, prev.defesaExpoente, 0, 2, campos);
            res.defesaMin = lerDouble(p, "defesa_min", defaults.defesaMin, prev.defesaMin, 0.05, 1, campos);
            res.defesaMax = lerDouble(p, "defesa_max", defaults.defesaMax, prev.defesaMax, 1, 5, campos);
            res.mitigacaoMax = lerDouble(p, "mitigacao_max", defaults.mitigacaoMax, prev.mitigacaoMax, 0, 0.95, campos);
            res.mitigacaoMaxMecanica = lerDouble(p, "mitigacao_max_mecanica", defaults.mitigacaoMaxMecanica,
                    prev.mitigacaoMaxMecanica, 0, 0.95, campos);
            res.mitigacaoForte = lerDouble(p, "mitigacao_forte", defaults.mitigacaoForte,
                    prev.mitigacaoForte, 0, 0.95, campos);
            res.guardaFator = lerDouble(p, "guarda_fator", defaults.guardaFator, prev.guardaFator, 0.05, 1, campos);

            res.protecaoVoltaMs = lerMs(p, "protecao_volta_seg", defaults.protecaoVoltaMs, prev.protecaoVoltaMs, 0, 60, campos);
            res.treguaAlvoMs = lerMs(p, "tregua_alvo_seg", defaults.treguaAlvoMs, prev.treguaAlvoMs, 0, 120, campos);
            res.fraquezaMs = lerMs(p, "fraqueza_seg", defaults.fraquezaMs, prev.fraquezaMs, 0, 300, campos);
            res.fraquezaLevantarMs = lerMs(p, "fraqueza_levantar_seg", defaults.fraquezaLevantarMs,
                    prev.fraquezaLevantarMs, 0, 300, campos);
            res.fraquezaFator = lerDouble(p, "fraqueza_fator", defaults.fraquezaFator, prev.fraquezaFator, 0.01, 1, campos);

            res.devolveMax = lerDouble(p, "devolve_max", defaults.devolveMax, prev.devolveMax, 0, 0.5, campos);
            res.ecoPesoVida = lerDouble(p, "eco_peso_vida", defaults.ecoPesoVida, prev.ecoPesoVida, 0, 1, campos);
            res.sobreviventeBonus = lerDouble(p, "sobrevivente_bonus", defaults.sobreviventeBonus,
                    prev.sobreviventeBonus, 0, 1, campos);
            res.wipe = lerBool(p, "wipe", defaults.wipe, prev.wipe, campos);
            res.prataFrac = lerDouble(p, "prata_frac", defaults.prataFrac, prev.prataFrac, 0, 100, campos);
            res.ouroFrac = lerDouble(p, "ouro_frac", defaults.ouroFrac, prev.ouroFrac, 0, 100, campos);
            // Same paired check as the rhythm bounds: silver must not need more than gold.
            if (res.prataFrac > res.ouroFrac) {
                campos.add("prata_frac/ouro_frac");
                res.prataFrac = prev.prataFrac;
                res.ouroFrac = prev.ouroFrac;
            }
            res.tetoPapeis = lerDouble(p, "teto_papeis", defaults.tetoPapeis, prev.tetoPapeis, 0, 0.9, campos);
            res.papeisFator = lerDouble(p, "papeis_fator", defaults.papeisFator, prev.papeisFator, 0, 100, campos);
            res.presencaOuro = lerDouble(p, "presenca_ouro", defaults.presencaOuro, prev.presencaOuro, 0, 1, campos);
            // Scalar warnings get the "peso." prefix, and the list is cleared so the same buffer
            // can collect the vector warnings, which get the "ameaca." prefix.
            for (String campo : campos) avisos.add("peso." + campo);
            campos.clear();

            // The level count must be a whole number from 1 to NIVEIS_MAX. A non-number becomes
            // NaN, and since NaN != rint(NaN) it is always rejected, keeping the previous count.
            int niveis = defaults.niveis();
            JsonElement campoNiveis = a == null ? null : a.get("niveis");
            if (campoNiveis != null && !campoNiveis.isJsonNull()) {
                double n = campoNiveis.isJsonPrimitive()
                        && campoNiveis.getAsJsonPrimitive().isNumber()
                        ? campoNiveis.getAsDouble() : Double.NaN;
                if (n != Math.rint(n) || n < 1 || n > NIVEIS_MAX) {
                    campos.add("niveis");
                    niveis = prev.niveis();
                } else {
                    niveis = (int) n;
                }
            }
            // Defaults are resized so that every default vector matches the chosen count before
            // the vectors are read.
            if (niveis != defaults.niveis()) defaults.redimensionar(niveis);
            // Anterior com outro número de níveis não serve de reserva.
            if (prev.niveis() != niveis) prev = defaults;
            // res must be resized first because lerVetor takes the required JSON array length from
            // the destination array.
            res.redimensionar(niveis);
            // Each vector is all-or-nothing: either every entry is valid and has the right count,
            // or the whole vector takes its default when absent or its previous value when wrong.
            lerVetor(a, "poder_ref", res.poderRef, defaults.poderRef, prev.poderRef,
                    1, 1e300, campos);
            lerVetor(a, "tempo_alvo_seg", res.tempoAlvoSeg, defaults.tempoAlvoSeg, prev.tempoAlvoSeg,
                    30, 7200, campos);
            lerVetor(a, "luta_seg", res.lutaSeg, defaults.lutaSeg, prev.lutaSeg, 0, 7200, campos);
            lerVetor(a, "mult_vida", res.multVida, defaults.multVida, prev.multVida, 0.01, 100, campos);
            lerVetor(a, "mult_dano", res.multDano, defaults.multDano, prev.multDano, 0, 100, campos);
            lerVetor(a, "mult_mecanica", res.multMecanica, defaults.multMecanica, prev.multMecanica,
                    0, 100, campos);
            lerVetor(a, "teto_mecanica", res.tetoMecanica, defaults.tetoMecanica, prev.tetoMecanica,
                    0, 1, campos);
            lerVetor(a, "devolve_parte", res.devolveParte, defaults.devolveParte, prev.devolveParte,
                    0, 10, campos);

            // Lives are integers, so they pass through double arrays to reuse lerVetor and are
            // then rounded, e.g. 2.4 becomes 2.
            double[] lidas = new double[niveis];
            double[] pVidas = new double[niveis];
            double[] aVidas = new double[niveis];
            for (int i = 0; i < niveis; i++) {
                pVidas[i] = defaults.vidas[i];
                aVidas[i] = prev.vidas[i];
            }
            lerVetor(a, "vidas", lidas, pVidas, aVidas, 1, 20, campos);
            for (int i = 0; i < niveis; i++) res.vidas[i] = (int) Math.round(lidas[i]);

            // Each entry is handled on its own: a whole number from 1 to niveis sets the level, 0
            // removes the boss, and anything else restores the previous level or removes the boss
            // if the previous settings lacked it. Ids not listed keep the seven constructor
            // entries of res, not the previous overrides. A value that is neither an object nor
            // null replaces the whole map with the previous one.
            JsonElement boss = a == null ? null : a.get("nivel_boss");
            if (boss != null && boss.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : boss.getAsJsonObject().entrySet()) {
                    JsonElement el = e.getValue();
                    double n = el == null || !el.isJsonPrimitive()
                            || !el.getAsJsonPrimitive().isNumber()
                            ? Double.NaN : el.getAsDouble();
                    if (n != Math.rint(n) || n < 0 || n > niveis) {
                        campos.add("nivel_boss." + e.getKey());
                        Integer antigo = prev.nivelBoss.get(e.getKey());
                        if (antigo == null) res.nivelBoss.remove(e.getKey());
                        else res.nivelBoss.put(e.getKey(), antigo);
                    } else if (n == 0) {
                        res.nivelBoss.remove(e.getKey());
                    } else {
                        res.nivelBoss.put(e.getKey(), (int) n);
                    }
                }
            } else if (boss != null && !boss.isJsonNull()) {
                campos.add("nivel_boss");
                res.nivelBoss.clear();
                res.nivelBoss.putAll(prev.nivelBoss);
            }
            for (String campo : campos) avisos.add("ameaca." + campo);
            return res;
        }

        /**
         * Only a real JSON boolean is accepted; a string such as "true" is reported and the
         * previous value is kept.
         */
        private static boolean lerBool(JsonObject o, String chave, boolean padrao,
                                       boolean anterior, List<String> problemas) {
            JsonElement e = o == null ? null : o.get(chave);
            if (e == null || e.isJsonNull()) return padrao;
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) {
                problemas.add(chave);
                return anterior;
            }
            return e.getAsBoolean();
        }

        /**
         * The range is inclusive at both ends, and non-finite numbers are rejected as out of
         * range.
         */
        private static double lerDouble(JsonObject o, String chave, double padrao,
                                        double anterior, double min, double max,
                                        List<String> problemas) {
            JsonElement e = o == null ? null : o.get(chave);
            if (e == null || e.isJsonNull()) return padrao;
            if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
                problemas.add(chave);
                return anterior;
            }
            double n = e.getAsDouble();
            if (!Double.isFinite(n) || n < min || n > max) {
                problemas.add(chave);
                return anterior;
            }
            return n;
        }

        // Lê segundos e converte para milissegundos.
        private static long lerMs(JsonObject o, String chave, long padrao, long anterior,
                                  double min, double max, List<String> problemas) {
            // Defaults and previous values are converted to seconds so the shared check applies to
            // one unit; the result is scaled back and rounded, so 1.5 gives 1500 ms.
            return Math.round(lerDouble(o, chave, padrao / 1000.0, anterior / 1000.0,
                    min, max, problemas) * 1000.0);
        }

        /**
         * The destination starts as a copy of the defaults. Values are parsed into a separate
         * buffer, so a failure at any entry never leaves the destination half updated. A wrong
         * length, a non-number entry (including a JSON null inside the array) or an out-of-range
         * entry makes the whole vector take the previous values.
         */
        private static void lerVetor(JsonObject o, String chave, double[] destino,
                                     double[] padrao, double[] anterior,
                                     double min, double max, List<String> problemas) {
            int n = destino.length;
            System.arraycopy(padrao, 0, destino, 0, n);
            JsonElement e = o == null ? null : o.get(chave);
            if (e == null || e.isJsonNull()) return;
            boolean ok = e.isJsonArray() && e.getAsJsonArray().size() == n;
            double[] nova = new double[n];
            for (int i = 0; ok && i < n; i++) {
                JsonElement item = e.getAsJsonArray().get(i);
                ok = item.isJsonPrimitive() && item.getAsJsonPrimitive().isNumber();
                if (ok) {
                    nova[i] = item.getAsDouble();
                    ok = Double.isFinite(nova[i]) && nova[i] >= min && nova[i] <= max;
                }
            }
            if (ok) System.arraycopy(nova, 0, destino, 0, n);
            else {
                problemas.add(chave);
                System.arraycopy(anterior, 0, destino, 0, n);
            }
        }
    }

    /**
     * Binds a settings object to one level. indice is the level minus one and indexes every
     * per-level array, so the level is clamped to keep it in bounds.
     */
    public static final class Luta {
        public final Ajustes a;
        public final int nivel;
        public final double ritmo;
        public final double barraFim;

        private final int indice;

        public Luta(Ajustes ajustes, int nivel) {
            this(ajustes, nivel, Double.NaN, Double.NaN);
        }

        public Luta(Ajustes ajustes, int nivel, double ritmoCalibrado, double barraFim) {
            this.a = ajustes == null ? new Ajustes() : ajustes;
            // Out-of-range levels are clamped: 0 becomes 1, and 30 becomes niveis().
            this.nivel = Math.max(1, Math.min(this.a.niveis(), nivel));
            this.indice = this.nivel - 1;
            // NaN fails the positive test, so the no-calibration constructor always uses the
            // configured rhythm.
            this.ritmo = ritmoCalibrado > 0.0 && Double.isFinite(ritmoCalibrado)
                    ? ritmoCalibrado : this.a.ritmo;
            // The end bar must lie in [0, 0.9); NaN or anything else falls back to 0.05.
            this.barraFim = barraFim >= 0.0 && barraFim < 0.9 ? barraFim : 0.05;
        }

        public double log10PoderRef() {
            // Clamping to 1 keeps the logarithm at zero or above even for a zero or negative
            // reference.
            return Math.log10(Math.max(1.0, a.poderRef[indice]));
        }

        public double tempoAlvoSeg() {
            return a.tempoAlvoSeg[indice];
        }

        public double lutaSeg() {
            return a.lutaSeg[indice];
        }

        public int vidas() {
            return a.vidas[indice];
        }

        public double multDano() {
            return a.multDano[indice];
        }

        /**
         * Target seconds times rhythm times the life multiplier, never below one. Level 1 with
         * defaults: 720 × 0.6 × 1 = 432 hits.
         */
        public double golpesPorLutador() {
            return PesoRegras.golpesPorLutador(a.tempoAlvoSeg[indice], ritmo, a.multVida[indice]);
        }

        /**
         * Scales the budget so it covers the bar only down to barraFim; with 432 hits and 0.05
         * that is 432 / 0.95 ≈ 454.7.
         */
        public double golpesDeVida() {
            return golpesPorLutador() / (1.0 - barraFim);
        }

        /**
         * The measured power enters the exponent next to log10 of the reference, so it must be
         * given as a base-10 logarithm. Reference 2.5e7 (≈ 7.398) and a measured 8.398 give
         * 10^(0.5 × 1) ≈ 3.16, clamped to fatorMax 1.5.
         */
        public double fatorPoder(double poderMedido) {
            return PesoRegras.fatorPoder(poderMedido, log10PoderRef(),
                    a.expoente, a.fatorMin, a.fatorMax);
        }

        public double parteVida(double poderLimitado) {
            return PesoRegras.parteVida(poderLimitado, a.vidaPesoPoder);
        }

        // Ritmo máximo por barra, reservando a rajada, dentro do piso de duração.
        public double ritmoMaxBarra() {
            // A floor that is NaN or not positive yields 0. Level 1 with defaults: (0.95 − 0.03) /
            // (0.9 × 720) ≈ 0.00142 of the bar per second.
            if (!(a.pisoDuracao > 0.0)) return 0.0;
            return Math.max(0.0, (1.0 - barraFim) - a.rajadaBarra)
                    / (a.pisoDuracao * a.tempoAlvoSeg[indice]);
        }

        /**
         * Level 1 with defaults: 0.9 × 720 s = 648000 ms.
         */
        public long pisoMs() {
            return Math.round(Math.max(0.0, a.pisoDuracao) * a.tempoAlvoSeg[indice] * 1000.0);
        }

        // Presença exigida para o ouro: fração da duração da luta, nunca abaixo do piso.
        public long presencaOuroMs(long tempoTotalMs) {
            // A 500000 ms fight is raised to the 648000 ms floor, then halved by the default
            // weight: 324000 ms.
            if (!(a.presencaOuro > 0.0)) return 0L;
            return Math.round(a.presencaOuro * Math.max(Math.max(0L, tempoTotalMs), pisoMs()));
        }

        public Classe classe(double dano) {
            // Only LEVE or PESADO come out of here; MECANICA has to be passed in by the caller. A
            // NaN damage fails the comparison and counts as PESADO.
            return dano < a.danoLeveAte ? Classe.LEVE : Classe.PESADO;
        }

        /**
         * Mechanical damage uses its own multiplier and per-level cap; other classes use
         * danoPorMult with a cap of teto × multDano, never above 1. Level 1 light hit with
         * strength 0.5: 0.5 × 0.36 = 0.18 against a cap of 0.12, so 0.12; a spawned creature
         * (cria) halves the raw value with defaults.
         */
        public double fracaoDano(Classe classe, double fracaoForte, double escalaRuntime, boolean cria) {
            if (!(fracaoForte > 0.0) || !Double.isFinite(fracaoForte)) return 0.0;
            double escala = Double.isFinite(escalaRuntime) && escalaRuntime > 0.0 ? escalaRuntime : 1.0;
            double fatorCria = cria ? a.criaDanoFator : 1.0;
            if (classe == Classe.MECANICA) {
                return Math.max(0.0, Math.min(a.tetoMecanica[indice],
                        fracaoForte * a.multMecanica[indice] * escala * fatorCria));
            }
            double teto = classe == Classe.LEVE ? a.danoTetoLeve : a.danoTetoPesado;
            return Math.max(0.0, Math.min(Math.min(1.0, teto * a.multDano[indice]),
                    fracaoForte * a.danoPorMult * a.multDano[indice] * escala * fatorCria));
        }

        /**
         * Reverses the power comparison: fighters above the reference get a smaller factor. With
         * the default bounds of 1.0 and 1.0 the result is always 1.
         */
        public double fatorDefesa(double poderLimitado) {
            return PesoRegras.fatorDefesa(poderLimitado, log10PoderRef(),
                    a.defesaExpoente, a.defesaMin, a.defesaMax);
        }

        public double mitigacaoMax(Classe classe) {
            return classe == Classe.MECANICA ? a.mitigacaoMaxMecanica : a.mitigacaoMax;
        }

        // O teto cai em direção à mitigação forte conforme o fator de poder sobe.
        public double mitigacaoMax(Classe classe, double dano) {
            double teto = mitigacaoMax(classe);
            double forte = Math.min(teto, a.mitigacaoForte);
            // The base cap is kept when the power is unknown, when no factor can exceed 1, or when
            // the strong value is not below the cap.
            if (Double.isNaN(dano) || a.fatorMax <= 1.0 || forte >= teto) return teto;
            // Position of the power factor between 1 and fatorMax, clamped to 0..1. With defaults
            // a factor of 1.25 gives 0.5, so the non-mechanical cap moves from 0.35 halfway to
            // 0.15, giving 0.25.
            double marco = Math.max(0.0, Math.min(1.0, (fatorPoder(dano) - 1.0)
                    / (a.fatorMax - 1.0)));
            return teto - (teto - forte) * marco;
        }

        /**
         * The per-level share of the damage volume is returned as a fraction of max life, capped
         * by devolveMax. Level 1: 0.06 × 1000 = 60 over a life of 2000 is 0.03, exactly the
         * default cap.
         */
        public double devolve(double volume, double vidaMax) {
            return PesoRegras.devolve(a.devolveParte[indice]
                    * Math.max(0.0, volume), vidaMax, a.devolveMax);
        }

        /**
         * Thresholds are fractions of the per-fighter hit budget: at level 1 with defaults, silver
         * needs 0.30 × 432 = 129.6 and gold 0.70 × 432 = 302.4.
         */
        public double reguaPrata() {
            return a.prataFrac * golpesPorLutador();
        }

        public double reguaOuro() {
            return a.ouroFrac * golpesPorLutador();
        }

        // Escala relativa a uma referência de 300 golpes.
        public double escalaPapeis() {
            // With defaults at level 1: 2 × 432 / 300 = 2.88.
            return a.papeisFator * golpesPorLutador() / 300.0;
        }

        /**
         * With defaults at level 1: 0.08 × 432 = 34.56.
         */
        public double bonusSobrevivente() {
            return a.sobreviventeBonus * golpesPorLutador();
        }
    }

    // Limita o dano somado dentro de uma janela de tempo.
    public static final class Janela {
        /**
         * Entries are {time in ms, accepted damage}, oldest first; each new entry is added at the
         * end.
         */
        private final ArrayDeque<double[]> golpes = new ArrayDeque<>();

        /**
         * danoRuntime is the budget for the whole window. Entries aged janelaMs or more are
         * dropped, and the answer is whatever budget is left, capped by capacidade. With 0.5
         * already applied, a budget of 0.8 and a capacity of 0.4, it returns 0.3 and records it. A
         * zero window or an invalid budget returns the full capacity and records nothing.
         */
        public double caber(long agora, long janelaMs, double danoRuntime, double capacidade) {
            if (!Double.isFinite(capacidade) || capacidade <= 0) return 0;
            if (janelaMs <= 0 || !Double.isFinite(danoRuntime) || danoRuntime <= 0) return capacidade;
            while (!golpes.isEmpty() && agora - (long) golpes.peekFirst()[0] >= janelaMs) {
                golpes.pollFirst();
            }
            double jaAplicado = 0;
            for (double[] aplicado : golpes) jaAplicado += aplicado[1];
            double aceito = Math.max(0.0, Math.min(capacidade, danoRuntime - jaAplicado));
            if (aceito > 0) golpes.addLast(new double[]{agora, aceito});
            return aceito;
        }

        public boolean vazia(long agora, long janelaMs) {
            // Pruning uses the same rule as caber, so an entry exactly janelaMs old already counts
            // as gone.
            while (!golpes.isEmpty() && agora - (long) golpes.peekFirst()[0] >= janelaMs) {
                golpes.pollFirst();
            }
            return golpes.isEmpty();
        }
    }

    /**
     * 10^(expoente × (power − log10Ref)), clamped to [min, max]. Unusable inputs, or a NaN result
     * such as 0 × infinity, give 1 clamped to the same bounds.
     */
    public static double fatorPoder(double poderMedido, double log10Ref,
                                    double expoente, double min, double max) {
        if (Double.isNaN(poderMedido) || !Double.isFinite(log10Ref) || !Double.isFinite(expoente)) {
            return Math.max(min, Math.min(max, 1.0));
        }
        double fator = Math.pow(10.0, expoente * (poderMedido - log10Ref));
        return Double.isNaN(fator) ? Math.max(min, Math.min(max, 1.0))
                : Math.max(min, Math.min(max, fator));
    }

    /**
     * Blends a full share with the power-limited share. Weight 0.8 and power 0.5: 0.2 + 0.4 = 0.6.
     */
    public static double parteVida(double poderLimitado, double peso) {
        double p = Math.max(0.0, Math.min(1.0, peso));
        return (1.0 - p) + p * Math.max(0.0, poderLimitado);
    }

    public static double golpesPorLutador(double tempoAlvoSeg, double ritmoEsperado, double fatorVida) {
        return Math.max(1.0, tempoAlvoSeg * ritmoEsperado * fatorVida);
    }

    /**
     * Life share divided by the life factor; factor 2 and weight 0.8: (0.2 + 1.6) / 2 = 0.9. A
     * non-positive factor gives infinity.
     */
    public static double duracaoRelativa(double fatorVida, double peso) {
        return fatorVida > 0.0 ? parteVida(fatorVida, peso) / fatorVida : Double.POSITIVE_INFINITY;
    }

    /**
     * Mirror of fatorPoder with the difference reversed, so power above the reference lowers the
     * factor.
     */
    public static double fatorDefesa(double dano, double log10Ref,
                                     double expoente, double min, double max) {
        if (Double.isNaN(dano) || !Double.isFinite(log10Ref) || !Double.isFinite(expoente)) {
            return Math.max(min, Math.min(max, 1.0));
        }
        double fator = Math.pow(10.0, expoente * (log10Ref - dano));
        return Double.isNaN(fator) ? Math.max(min, Math.min(max, 1.0))
                : Math.max(min, Math.min(max, fator));
    }

    /**
     * The factor is max life over defense, divided by the exponent when that lies strictly between
     * 0 and 1. The kept fraction never drops below 1 − mitigation cap, and the guard only applies
     * in that calibrated case. Life 100, defense 400, exponent 0.5: 0.25 / 0.5 = 0.5; cap 0.35
     * lifts it to 0.65; guard 0.75 gives 0.4875, so 1000 damage becomes 487.5.
     */
    public static BigDecimal aposDefesa(BigDecimal dano, BigDecimal defesa, BigDecimal vidaMax,
                                        double expoente, double mitigacaoMax, double guarda) {
        if (dano == null || dano.signum() <= 0) return BigDecimal.ZERO;
        double teto = Math.max(0.0, Math.min(1.0, Double.isFinite(mitigacaoMax) ? mitigacaoMax : 0.0));
        boolean calibrado = Double.isFinite(expoente) && expoente > 0.0 && expoente < 1.0;
        double fator;
        if (defesa == null || defesa.signum() <= 0 || vidaMax == null) {
            fator = 1.0;
        } else {
            fator = vidaMax.max(BigDecimal.ZERO)
                    .divide(defesa, MathContext.DECIMAL64).doubleValue();
            if (calibrado) fator /= expoente;
            if (!Double.isFinite(fator)) fator = 1.0;
        }
        double extra = calibrado && Double.isFinite(guarda) ? Math.max(0.0, Math.min(1.0, guarda)) : 1.0;
        double livre = Math.max(1.0 - teto, Math.min(1.0, fator)) * extra;
        return dano.multiply(BigDecimal.valueOf(livre), MathContext.DECIMAL128);
    }

    /**
     * Max life is floored at 1 to avoid dividing by zero or a negative value; zero, negative or
     * non-finite damage returns 0.
     */
    public static double devolve(double danoAplicado, double vidaMax, double devolveMax) {
        if (danoAplicado <= 0 || !Double.isFinite(danoAplicado)) return 0.0;
        return Math.max(0.0, Math.min(devolveMax, danoAplicado / Math.max(1.0, vidaMax)));
    }

    /**
     * The limits may be given in either order. An invalid history returns the clamped measurement;
     * an invalid measurement returns the clamped history, or NaN when both are invalid.
     */
    public static double mediaMovel(double anterior, double medido, double peso,
                                    double limiteA, double limiteB) {
        double min = Math.min(limiteA, limiteB);
        double max = Math.max(limiteA, limiteB);
        double atual = anterior > 0.0 && Double.isFinite(anterior)
                ? Math.max(min, Math.min(max, anterior)) : Double.NaN;
        if (medido <= 0.0 || !Double.isFinite(medido)) return atual;
        double alvo = Math.max(min, Math.min(max, medido));
        if (Double.isNaN(atual)) return alvo;
        double k = Double.isFinite(peso) ? Math.max(0.0, Math.min(1.0, peso)) : 0;
        return Math.max(min, Math.min(max, atual + k * (alvo - atual)));
    }

    // Se o ritmo configurado mudou, o histórico medido é descartado.
    public static double ritmoEsperado(Ajustes ajustes, Map<String, Double> ritmos,
                                       String uuidLutador) {
        // Without a map only the configured rhythm is known.
        if (ritmos == null) return ajustes.ritmo;
        Double ritmoCalibrado = ritmos.get(RITMO_CONFIG);
        // A recorded configuration that differs beyond the 1e-9 tolerance clears the caller's
        // whole map, dropping every fighter's history.
        if (ritmoCalibrado != null
                && Math.abs(ritmoCalibrado - ajustes.ritmo) > 1.0e-9) {
            ritmos.clear();
            return ajustes.ritmo;
        }
        return ajustes.ritmoEsperado(
                uuidLutador == null ? null : ritmos.get(uuidLutador), ritmos.get(RITMO_GERAL));
    }

    /**
     * Returns 0 when nothing is recorded. The general average is read before it is updated, so a
     * fighter with no own history starts from the old general value, or from the configured rhythm
     * when that is also missing. Storing RITMO_CONFIG lets ritmoEsperado later notice a changed
     * configuration.
     */
    public static double anotarRitmo(Ajustes ajustes, Map<String, Double> ritmos,
                                     String uuidLutador, double medido,
                                     int lutadoresCorpoCorpo, long contato) {
        if (ritmos == null || uuidLutador == null
                || !(medido > 0.0) || !Double.isFinite(medido)
                || !ajustes.ritmoMedivel(lutadoresCorpoCorpo, contato)) return 0.0;
        Double ultimo = ritmos.get(RITMO_CONFIG);
        if (ultimo != null && Math.abs(ultimo - ajustes.ritmo) > 1.0e-9) ritmos.clear();
        ritmos.put(RITMO_CONFIG, ajustes.ritmo);
        Double historicoGeral = ritmos.get(RITMO_GERAL);
        Double historicoPlayer = ritmos.get(uuidLutador);
        ritmos.put(RITMO_GERAL, ajustes.ritmoDepois(historicoGeral, medido));
        double atualizado = ajustes.ritmoDepois(
                historicoPlayer != null ? historicoPlayer : historicoGeral,
                medido);
        ritmos.put(uuidLutador, atualizado);
        return atualizado;
    }

    /**
     * Reads fresh settings with no previous values and discards the warnings. Returns 0 for a
     * disabled or unknown boss, for a non-positive limit and for any runtime failure while
     * parsing.
     */
    public static double limiteLutaSeg(JsonObject p, JsonObject a, String bossId) {
        try {
            Luta luta = Ajustes.ler(p, a, null, null).luta(bossId);
            double limite = luta == null ? 0.0 : luta.lutaSeg();
            return limite > 0.0 && Double.isFinite(limite) ? limite : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static Medalha medalha(double pontos, double aguentouMax, long aguentouTicks,
                                  double minimoSuperado, long minimoTicks,
                                  double fracao, double bronzeBase, double papeisBase,
                                  double papeisCap, double papeisFator, double reservaInfra,
                                  double reguaPrata, double reguaOuro, boolean livreInfra) {
        // Too few points or too little time held means no medal, whatever the totals.
        if (pontos < minimoSuperado || aguentouTicks < minimoTicks) return Medalha.NENHUMA;
        double total = totalPonderado(papeisBase, papeisCap, papeisFator) + Math.max(0.0, reservaInfra);
        // Gold also requires livreInfra; without it a gold-level total can reach silver at most.
        if (total >= reguaOuro && livreInfra) return Medalha.OURO;
        if (total >= reguaPrata) return Medalha.PRATA;
        // When fracao is below 1, extra credit is capped at points × fracao / (1 − fracao). Points
        // 60 and fracao 0.25 give a cap of 20, so aguentouMax 50 yields a potential of 80 against
        // bronzeBase.
        double teto = fracao < 1.0 ? pontos * fracao / (1.0 - fracao) : aguentouMax;
        double potencial = pontos + Math.min(Math.max(0.0, aguentouMax), teto);
        return potencial >= bronzeBase || total >= bronzeBase
                ? Medalha.BRONZE : Medalha.NENHUMA;
    }

    /**
     * A complete catalog lowers the threshold to the earlier count, but never below 1; otherwise
     * it rises past that count. bronzeBase 5 and 3 earlier: 3 if complete, 5 if not; with 8
     * earlier and not complete, 9.
     */
    public static double reguaBronzeDaConta(double bronzeBase, long contasAntes,
                                            boolean catalogoCompleto) {
        return catalogoCompleto
                ? Math.max(1.0, Math.min(bronzeBase, contasAntes))
                : Math.max(bronzeBase, contasAntes + 1L);
    }

    /**
     * The rate is capped at 0.99 so the denominator stays positive. Base 100 and rate 0.2 add 25,
     * but a cap of 10 keeps the total at 110.
     */
    public static double totalPonderado(double papeisBase, double papeisCap,
                                        double papeisFator) {
        double base = Math.max(0.0, papeisBase);
        double taxa = Math.max(0.0, Math.min(0.99, papeisFator));
        return base + Math.min(Math.max(0.0, papeisCap),
                base * taxa / (1.0 - taxa));
    }
}
