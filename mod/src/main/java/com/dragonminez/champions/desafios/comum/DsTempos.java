/*
 * Holds fixed integer timings for the challenge modes, plus per-tier tables for tiers 1 to 8, some
 * of which can be overridden for tiers 6 to 8. definirAltos checks and clamps a configuration map,
 * builds a new unmodifiable map and swaps it into the volatile field in one write, so readers see
 * either the old set or the new one, never a mix. Every table lookup goes through valor, which
 * clamps the tier, checks the override map for the top three indices and otherwise falls back to
 * the built-in arrays. retratoAltos exposes the current map so a caller can pass it to the
 * map-taking overloads and read several values from one consistent set.
 */
package com.dragonminez.champions.desafios.comum;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DsTempos {

    private DsTempos() {
    }

    public static final int ENTRADA = 120;
    public static final int ENTRADA_TP = 40;
    public static final int ENTRADA_CURTA = 60;
    public static final int ENTRADA_CURTA_TP = 20;
    public static final int PALCO_SEGURA_MAX = 60;
    public static final int DESPERTAR = 40;
    public static final int DESPERTAR_CURTO = 20;
    public static final int PASSAGEM = 24;
    public static final int PASSAGEM_TP = 12;
    public static final int PEDIDO_INTERVALO = 5;

    public static final int SELO_PUXA = 160;
    public static final int SALA_GRACA = 80;
    public static final int GUARDIAO = 60;
    public static final int GUARDIAO_CURTO = 30;
    public static final int CHEFE_ENTRADA = 110;
    public static final int CHEFE_ENTRADA_CURTA = 40;
    public static final int CHEFE_FASE = 50;
    public static final int CHEFE_FASE_OOZARU = 80;
    public static final int CHEFE_MORTE = 130;
    public static final int CHEFE_MORTE_CURTA = 70;
    public static final int VITORIA = 80;
    public static final int RESULTADO_MAX = 240;
    public static final int DERROTA = 60;
    public static final int SAIDA = 40;
    public static final int SAIDA_TP = 20;

    public static final int LS_ABERTURA = 100;
    public static final int LS_ABERTURA_CURTA = 40;
    public static final int ONDA_CARTAO = 24;

    public static final int RESPIRO = 120;
    public static final int RESPIRO_ESCOLHA = 180;
    public static final int PRONTO_RESTA = 40;
    public static final int MINICHEFE = 50;
    public static final int MINICHEFE_CURTO = 30;

    public static final int ULTIMA = 80;
    public static final int ULTIMA_CURTA = 50;
    public static final int ALTAR_ESCOLHA = 300;

    public static final int DERRUBADO = 200;
    public static final int REVIVER = 50;
    public static final int PROTECAO = 60;
    public static final int RECONEXAO = 1200;
    public static final int TP_COBRE = 8;
    public static final int LS_VITORIA = 100;

    public static final int SALA_LIMPA = 40;
    public static final int PULAR_ENTRADA = 40;
    public static final int PULAR_CHEFE_ENTRADA = 20;
    public static final int PULAR_CHEFE_MORTE = 40;
    public static final int PULAR_ULTIMA = 30;
    public static final int PULAR_GUARDIAO = 0;
    public static final int PULAR_LS_ABERTURA = 0;

    public static final int AVISO_PISO = 18;
    public static final int PERFEITA_DEPOIS = 2;
    public static final int AVISO_RESIDUO = 6;
    public static final int COMBO_JANELA = 80;
    public static final int POWERUP = 240;

    public static final int TETO_RIFT = 36000;
    public static final int TETO_LS = 24000;
    public static final int CONTAGEM_VISIVEL = 3600;

    public static final int BENCAO_REAPLICA = 6000;
    public static final int DIRETOR_PASSO = 5;
    public static final int ESTADO_PERIODO = 40;
    public static final int HUD_PERIODO = 5;
    public static final int AGGRO_PERIODO = 20;
    /**
     * TIER_MAX matches the clamp in indice and the eight-entry tables, and TIER_ALTO_MIN is the
     * first tier whose index (5) reaches the override branch in valor.
     */
    public static final int TIER_MAX = 8;
    public static final int TIER_ALTO_MIN = 6;

    /**
     * Each table is indexed by tier minus one, so tier 3 reads index 2, which gives 26 here.
     */
    private static final int[] AVISO_MIN = {32, 29, 26, 24, 22, 21, 20, 19};
    private static final int[] PERFEITA = {7, 6, 6, 6, 5, 5, 5, 5};
    private static final int[] JANELA = {40, 36, 32, 30, 28, 27, 26, 25};
    private static final int[] INTERVALO_MIN = {180, 160, 140, 120, 100, 80, 60, 50};
    private static final int[] INTERVALO_MAX = {240, 220, 200, 180, 160, 140, 120, 110};
    private static final int[] AFIXOS_POR_ELITE = {1, 1, 1, 2, 2, 2, 3, 3};
    private static final int[] MUTADORES = {1, 1, 2, 2, 2, 3, 3, 3};
    /**
     * Boss phases have no override entry: fasesChefe reads this array directly.
     */
    private static final int[] FASES_CHEFE = {2, 3, 3, 3, 3, 3, 3, 3};

    /**
     * These are the only keys definirAltos keeps and the names alto recognises; "fasesChefe" is
     * not among them.
     */
    public static final List<String> TABELAS_ALTAS = List.of("avisoMin", "perfeita", "janela", "intervaloMin",
            "intervaloMax", "afixosPorElite", "mutadores");

    // Overrides for tiers 6 to 8; a negative entry keeps the default table value.
    private static volatile Map<String, int[]> altos = Map.of();

    // Clamps the tier to 1..8 and turns it into an array index.
    private static int indice(int tier) {
        return Math.max(1, Math.min(8, tier)) - 1;
    }

    /**
     * Reads the live override set.
     */
    private static int valor(String nome, int[] padrao, int tier) {
        return valor(altos, nome, padrao, tier);
    }

    /**
     * Example: tier 7 gives index 6 and override position 1, so an override of 4 returns 4, while
     * -1 or a missing key returns padrao[6]. A tier of 0 or below clamps to index 0 and never
     * looks at overrides.
     */
    private static int valor(Map<String, int[]> tabelas, String nome, int[] padrao, int tier) {
        int indice = indice(tier);
        if (indice >= 5) {
            // A null map falls back to the live overrides, so passing null behaves like the
            // single-argument overloads.
            int[] alto = (tabelas == null ? altos : tabelas).get(nome);
            int posicao = indice - 5;
            if (alto != null && posicao < alto.length && alto[posicao] >= 0) {
                return alto[posicao];
            }
        }
        return padrao[indice];
    }

    /**
     * Entries with a null key, a null value or an unknown name are dropped. Each kept array is
     * resized to exactly three entries: missing positions become -1, extra ones are ignored, and
     * each value is clamped by faixaAlta. For example, janela [500] becomes [400, -1, -1]. A null
     * argument clears all overrides.
     */
    public static void definirAltos(Map<String, int[]> tabelas) {
        Map<String, int[]> novos = new LinkedHashMap<>();
        if (tabelas != null) {
            for (Map.Entry<String, int[]> entrada : tabelas.entrySet()) {
                if (entrada.getKey() != null && entrada.getValue() != null && TABELAS_ALTAS.contains(entrada.getKey())) {
                    int[] valores = new int[3];
                    for (int n = 0; n < valores.length; n++) {
                        valores[n] = n < entrada.getValue().length
                                ? faixaAlta(entrada.getKey(), entrada.getValue()[n]) : -1;
                    }
                    novos.put(entrada.getKey(), valores);
                }
            }
        }
        // The map is filled completely before this single volatile write, so readers never see a
        // partly built set.
        altos = Collections.unmodifiableMap(novos);
    }

    /**
     * Capture this once and pass it to the map overloads to keep several lookups on the same set
     * even if definirAltos runs in between.
     */
    public static Map<String, int[]> retratoAltos() {
        return altos;
    }

    /**
     * Returns the effective value after overrides for tiers 6 to 8. Any other tier, an unknown
     * name or a null name gives -1.
     */
    public static int alto(String nome, int tier) {
        if (tier >= 6 && tier <= 8) {
            int valor;
            switch (nome == null ? "" : nome) {
                case "avisoMin":
                    valor = avisoMinimo(tier);
                    break;
                case "perfeita":
                    valor = perfeita(tier);
                    break;
                case "janela":
                    valor = janela(tier);
                    break;
                case "intervaloMin":
                    valor = intervaloMin(tier);
                    break;
                case "intervaloMax":
                    valor = intervaloMax(tier);
                    break;
                case "afixosPorElite":
                    valor = afixosPorElite(tier);
                    break;
                case "mutadores":
                    valor = mutadores(tier);
                    break;
                default:
                    valor = -1;
                    break;
            }
            return valor;
        }
        return -1;
    }

    // Limits a configured override to the allowed range of its table.
    private static int faixaAlta(String nome, int valor) {
        // A negative value stays -1, which valor treats as "use the default".
        if (valor < 0) {
            return -1;
        }
        int limitado;
        switch (nome) {
            case "avisoMin":
                limitado = Math.max(18, Math.min(200, valor));
                break;
            case "perfeita":
                limitado = Math.max(1, Math.min(20, valor));
                break;
            case "janela":
                // janela, afixosPorElite and mutadores are capped only from above; since negatives
                // were handled earlier, 0 is accepted. By contrast, avisoMin 5 is raised to 18.
                limitado = Math.min(400, valor);
                break;
            case "intervaloMin":
            case "intervaloMax":
                limitado = Math.max(20, Math.min(2400, valor));
                break;
            case "afixosPorElite":
                limitado = Math.min(5, valor);
                break;
            case "mutadores":
                limitado = Math.min(4, valor);
                break;
            default:
                limitado = -1;
                break;
        }
        return limitado;
    }

    public static int avisoMinimo(int tier) {
        return valor("avisoMin", AVISO_MIN, tier);
    }

    public static int perfeita(int tier) {
        return valor("perfeita", PERFEITA, tier);
    }

    public static int janela(int tier) {
        return valor("janela", JANELA, tier);
    }

    public static int intervaloMin(int tier) {
        return valor("intervaloMin", INTERVALO_MIN, tier);
    }

    public static int intervaloMax(int tier) {
        return valor("intervaloMax", INTERVALO_MAX, tier);
    }

    public static int afixosPorElite(int tier) {
        return valor("afixosPorElite", AFIXOS_POR_ELITE, tier);
    }

    public static int mutadores(int tier) {
        return valor("mutadores", MUTADORES, tier);
    }

    public static int avisoMinimo(Map<String, int[]> tabelas, int tier) {
        return valor(tabelas, "avisoMin", AVISO_MIN, tier);
    }

    public static int perfeita(Map<String, int[]> tabelas, int tier) {
        return valor(tabelas, "perfeita", PERFEITA, tier);
    }

    public static int janela(Map<String, int[]> tabelas, int tier) {
        return valor(tabelas, "janela", JANELA, tier);
    }

    public static int intervaloMin(Map<String, int[]> tabelas, int tier) {
        return valor(tabelas, "intervaloMin", INTERVALO_MIN, tier);
    }

    public static int intervaloMax(Map<String, int[]> tabelas, int tier) {
        return valor(tabelas, "intervaloMax", INTERVALO_MAX, tier);
    }

    public static int afixosPorElite(Map<String, int[]> tabelas, int tier) {
        return valor(tabelas, "afixosPorElite", AFIXOS_POR_ELITE, tier);
    }

    /**
     * The tier is clamped, so tier 1 or below gives 2 phases and every higher tier gives 3.
     */
    public static int fasesChefe(int tier) {
        return FASES_CHEFE[indice(tier)];
    }

    /**
     * Uses the live overrides.
     */
    public static int aviso(int tier, int base, double multiplicador) {
        return aviso(null, tier, base, multiplicador);
    }

    // Warning ticks: the larger of the tier minimum and the base, scaled, never below 18.
    public static int aviso(Map<String, int[]> tabelas, int tier, int base, double multiplicador) {
        // A NaN, infinite, zero or negative multiplier is replaced by 1.0. Example: tier 1, base
        // 20, multiplier 1.5 gives max(32, 20) × 1.5 = 48. Tier 8 (minimum 19) with a multiplier
        // of 0.5 rounds 9.5 to 10 and is then raised to 18. A negative base counts as 0. The floor
        // of 18 equals AVISO_PISO.
        double fator = Double.isFinite(multiplicador) && multiplicador > 0.0 ? multiplicador : 1.0;
        return Math.max(18, (int) Math.round(Math.max(avisoMinimo(tabelas, tier), Math.max(0, base)) * fator));
    }

    public static int segundos(double segundos) {
        // Multiplies by 20 and rounds, so 1.5 gives 30 and 0.02 gives 0.
        return (int) Math.round(segundos * 20.0);
    }
}
