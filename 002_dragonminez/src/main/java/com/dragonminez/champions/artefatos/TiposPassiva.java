package com.dragonminez.champions.artefatos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tipos de passiva, com nomes canônicos e os parâmetros que o balanceamento pode ajustar.
 * Cada parâmetro traz um valor PvE e um PvP.
 */
public final class TiposPassiva {

    /**
     * These constants are the map keys used in the static block, so tipo must be called with one
     * of these exact strings to get a non-null result.
     */
    public static final String TREINO_MESTRE = "treino_mestre";
    public static final String MARCA_CRITICO = "marca_critico";
    public static final String FOCO_CARGA = "foco_carga";
    public static final String ZENKAI = "zenkai";
    public static final String EXECUCAO = "execucao";
    public static final String ESQUIVA_IMPULSO = "esquiva_impulso";
    public static final String ABSORCAO_KI = "absorcao_ki";
    public static final String ABATE_FRENESI = "abate_frenesi";
    public static final String CURA_EMERGENCIA = "cura_emergencia";
    public static final String ANALISE_ALVO = "analise_alvo";
    public static final String PESO_FIRME = "peso_firme";
    public static final String ESCUDO_CRITICO = "escudo_critico";
    public static final String ALIADO_PROXIMO = "aliado_proximo";
    public static final String SORTE = "sorte";

    /** Parâmetro numérico: valores PvE e PvP, formato de exibição e se aparece na lista exibida. */
    public record Param(String chave, double pve, double pvp, String formato, boolean exibir) {}

    /**
     * The order of params is the declaration order given to put; both methods below keep that
     * order.
     */
    public record Tipo(String id, List<Param> params) {
        /**
         * Linear scan that returns the first parameter whose key matches, or null when this type
         * has no such key, e.g. param("raio") on ZENKAI.
         */
        public Param param(String chave) {
            for (Param p : params) if (p.chave().equals(chave)) return p;
            return null;
        }

        /**
         * Builds a new list on each call, so callers may modify it without touching the catalogue.
         */
        public List<Param> exibidos() {
            List<Param> l = new ArrayList<>();
            for (Param p : params) if (p.exibir()) l.add(p);
            return l;
        }
    }

    private static final Map<String, Tipo> TIPOS;

    static {
        // Values with format "pct" are fractions, e.g. 0.04 here pairs with a PvP 0.02, and "seg"
        // values are whole seconds.
        Map<String, Tipo> m = new LinkedHashMap<>();
        put(m, TREINO_MESTRE,
                p("ki", 0.04, 0.02, "pct", true), p("vigor", 0.04, 0.02, "pct", true),
                p("bonusKi", 0.15, 0.08, "pct", true), p("janela", 8, 8, "seg", true),
                p("recarga", 6, 8, "seg", true));
        put(m, MARCA_CRITICO,
                p("penetracao", 0.20, 0.12, "pct", true), p("duracao", 6, 6, "seg", true),
                p("recarga", 3, 4, "seg", false));
        put(m, FOCO_CARGA,
                p("tempoCarga", 3, 3, "seg", true), p("penetracaoMax", 0.30, 0.15, "pct", true),
                p("duracao", 10, 10, "seg", false));
        put(m, ZENKAI,
                p("bonusMax", 0.20, 0.12, "pct", true), p("vidaFim", 0.20, 0.20, "pct", true),
                p("quaseMorte", 0.15, 0.15, "pct", true), p("surto", 0.15, 0.08, "pct", true),
                p("duracaoSurto", 8, 6, "seg", true), p("recarga", 90, 120, "seg", true),
                p("vidaInicio", 0.70, 0.70, "pct", false));
        put(m, EXECUCAO,
                p("bonus", 0.20, 0.10, "pct", true), p("limiar", 0.30, 0.30, "pct", true));
        put(m, ESQUIVA_IMPULSO,
                p("velocidade", 0.25, 0.15, "pct", true), p("duracaoVelocidade", 3, 2, "seg", true),
                p("bonus", 0.20, 0.10, "pct", true), p("recarga", 5, 8, "seg", true),
                p("janela", 4, 3, "seg", false));
        put(m, ABSORCAO_KI,
                p("conversao", 0.20, 0.10, "pct", true), p("reducaoCusto", 0.10, 0.06, "pct", true),
                p("tetoGolpe", 0.05, 0.03, "pct", false));
        put(m, ABATE_FRENESI,
                p("cura", 0.08, 0.05, "pct", true), p("surto", 0.12, 0.06, "pct", true),
                p("duracao", 6, 5, "seg", true), p("recarga", 3, 10, "seg", false));
        put(m, CURA_EMERGENCIA,
                p("limiar", 0.25, 0.25, "pct", true), p("cura", 0.30, 0.20, "pct", true),
                p("recarga", 120, 180, "seg", true));
        put(m, ANALISE_ALVO,
                p("janela", 5, 5, "seg", true), p("bonusCritico", 0.25, 0.12, "pct", true));
        put(m, PESO_FIRME,
                p("postura", 0.20, 0.10, "pct", true), p("empurrao", 0.30, 0.15, "pct", true));
        put(m, ESCUDO_CRITICO,
                p("limiar", 0.20, 0.20, "pct", true), p("escudo", 0.15, 0.10, "pct", true),
                p("duracao", 5, 4, "seg", true), p("recarga", 90, 120, "seg", true));
        put(m, ALIADO_PROXIMO,
                p("raio", 16, 16, "n", true), p("bonus", 0.08, 0.05, "pct", true),
                p("reducao", 0.06, 0.04, "pct", true), p("contaCla", 1, 1, "n", false));
        put(m, SORTE,
                p("chance", 0.20, 0.12, "pct", true), p("recarga", 12, 18, "seg", true));
        // A second put under an existing id would have replaced the earlier entry, so each id
        // appears once.
        TIPOS = Collections.unmodifiableMap(m);
    }

    private TiposPassiva() {
    }

    private static Param p(String chave, double pve, double pvp, String formato, boolean exibir) {
        return new Param(chave, pve, pvp, formato, exibir);
    }

    /**
     * List.of makes the parameter list immutable and rejects null entries.
     */
    private static void put(Map<String, Tipo> m, String id, Param... ps) {
        m.put(id, new Tipo(id, List.of(ps)));
    }

    /**
     * Null and unknown ids both yield null, so callers must check the result.
     */
    public static Tipo tipo(String id) {
        return id == null ? null : TIPOS.get(id);
    }

    public static Map<String, Tipo> todos() {
        return TIPOS;
    }

    /**
     * Recorte dos ajustes do balanceamento. Recargas e durações em segundos vão até 3600,
     * {@code raio} até 64, {@code contaCla} é binário (≠0 = 1) e o resto fica entre 0 e 5.
     * Não-finito → 0.
     */
    public static double recortar(String chave, double v) {
        // NaN and infinities collapse to 0 before any range check, e.g. recortar("bonus", NaN)
        // gives 0.
        if (!Double.isFinite(v)) return 0.0;
        // chave must be non-null, because a switch on a null String throws NullPointerException.
        return switch (chave) {
            // Time keys clamp to 0..3600, e.g. recortar("recarga", 5000) gives 3600 and -2 gives
            // 0.
            case "recarga", "duracao", "duracaoSurto", "duracaoVelocidade", "janela", "tempoCarga" ->
                    Math.max(0.0, Math.min(3600.0, v));
            case "raio" -> Math.max(0.0, Math.min(64.0, v));
            // Any non-zero input becomes 1, e.g. 0.4 gives 1.0 and -3 gives 1.0.
            case "contaCla" -> v != 0.0 ? 1.0 : 0.0;
            // Every other key, including those not in the catalogue, clamps to 0..5, e.g. 7 gives
            // 5.
            default -> Math.max(0.0, Math.min(5.0, v));
        };
    }
}
