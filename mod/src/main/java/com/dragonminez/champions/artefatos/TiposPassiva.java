package com.dragonminez.champions.artefatos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registra OS TIPOS de passiva, com seus PARÂMETROS.
 *
 * <p>Cada parâmetro guarda chave, valor PvE, valor PvP, formato e se é exibido.
 */
public final class TiposPassiva {

    public static final String TREINO_MESTRE  = "treino_mestre";
    public static final String MARCA_CRITICO  = "marca_critico";
    public static final String FOCO_CARGA     = "foco_carga";
    public static final String ZENKAI         = "zenkai";
    public static final String EXECUCAO       = "execucao";

    public static final String ESQUIVA_IMPULSO = "esquiva_impulso";
    public static final String ABSORCAO_KI     = "absorcao_ki";
    public static final String ABATE_FRENESI   = "abate_frenesi";

    public static final String CURA_EMERGENCIA = "cura_emergencia";
    public static final String ANALISE_ALVO    = "analise_alvo";
    public static final String PESO_FIRME      = "peso_firme";

    public static final String ESCUDO_CRITICO  = "escudo_critico";
    public static final String ALIADO_PROXIMO  = "aliado_proximo";
    public static final String SORTE           = "sorte";
    public static final String PERFIL          = "perfil";
    public static final String VOZ_GUARDADA    = "voz_guardada";

    public static final String REBOBINAR       = "rebobinar";
    public static final String PRESSAO         = "pressao";
    public static final String TESTEMUNHO      = "testemunho";
    public static final String HORIZONTE       = "horizonte";

    public static final String SINGULARIDADE   = "singularidade";
    public static final String DUAS_REALIDADES = "duas_realidades";

    /**
     * Um parâmetro de um tipo. {@code formato} é {@code "pct"}, {@code "seg"} ou {@code "n"};
     * {@code exibir=false} o deixa fora de {@link Tipo#exibidos()}.
     */
    public record Param(String chave, double pve, double pvp, String formato, boolean exibir) {}

    /** Um tipo do catálogo: id + parâmetros. */
    public record Tipo(String id, List<Param> params) {
        /**
         * Scans the list in order and returns the first parameter whose key equals chave, or null
         * when the type has none; for example, param("recarga") on EXECUCAO gives null.
         */
        public Param param(String chave) {
            for (Param p : params) if (p.chave().equals(chave)) return p;
            return null;
        }

        /**
         * Builds a new list on each call, keeping catalog order and dropping hidden entries; for
         * MARCA_CRITICO it holds penetracao and duracao but not recarga.
         */
        public List<Param> exibidos() {
            List<Param> l = new ArrayList<>();
            for (Param p : params) if (p.exibir()) l.add(p);
            return l;
        }
    }

    /**
     * Keeps each catalog line short; arguments pass straight to Param in the same order, PvE value
     * before PvP.
     */
    private static Param p(String chave, double pve, double pvp, String formato, boolean exibir) {
        return new Param(chave, pve, pvp, formato, exibir);
    }

    private static final Map<String, Tipo> TIPOS;

    static {
        var m = new LinkedHashMap<String, Tipo>();
        // In each p call the second and third numbers are the PvE and PvP values: here recarga is
        // 6 seconds in PvE and 8 in PvP, while janela is 8 in both.
        put(m, TREINO_MESTRE,    p("ki", .04, .02, "pct", true), p("vigor", .04, .02, "pct", true),
                p("bonusKi", .15, .08, "pct", true), p("janela", 8, 8, "seg", true),
                p("recarga", 6, 8, "seg", true));
        put(m, MARCA_CRITICO,    p("penetracao", .20, .12, "pct", true), p("duracao", 6, 6, "seg", true),
                p("recarga", 3, 4, "seg", false));
        put(m, FOCO_CARGA,       p("tempoCarga", 3, 3, "seg", true), p("penetracaoMax", .30, .15, "pct", true),
                p("duracao", 10, 10, "seg", false));
        put(m, ZENKAI,           p("bonusMax", .20, .12, "pct", true), p("vidaFim", .20, .20, "pct", true),
                p("quaseMorte", .15, .15, "pct", true), p("surto", .15, .08, "pct", true),
                p("duracaoSurto", 8, 6, "seg", true), p("recarga", 90, 120, "seg", true),
                p("vidaInicio", .70, .70, "pct", false));
        put(m, EXECUCAO,         p("bonus", .20, .10, "pct", true), p("limiar", .30, .30, "pct", true));
        put(m, ESQUIVA_IMPULSO,  p("velocidade", .25, .15, "pct", true), p("duracaoVelocidade", 3, 2, "seg", true),
                p("bonus", .20, .10, "pct", true), p("recarga", 5, 8, "seg", true), p("janela", 4, 3, "seg", false));
        put(m, ABSORCAO_KI,      p("conversao", .20, .10, "pct", true), p("reducaoCusto", .10, .06, "pct", true),
                p("tetoGolpe", .05, .03, "pct", false));
        put(m, ABATE_FRENESI,    p("cura", .08, .05, "pct", true), p("surto", .12, .06, "pct", true),
                p("duracao", 6, 5, "seg", true), p("recarga", 3, 10, "seg", false));
        put(m, CURA_EMERGENCIA,  p("limiar", .25, .25, "pct", true), p("cura", .30, .20, "pct", true),
                p("recarga", 120, 180, "seg", true));
        put(m, ANALISE_ALVO,     p("janela", 5, 5, "seg", true), p("bonusCritico", .25, .12, "pct", true));
        put(m, PESO_FIRME,       p("postura", .20, .10, "pct", true), p("empurrao", .30, .15, "pct", true));
        put(m, ESCUDO_CRITICO,   p("limiar", .20, .20, "pct", true), p("escudo", .15, .10, "pct", true),
                p("duracao", 5, 4, "seg", true), p("recarga", 90, 120, "seg", true));
        put(m, ALIADO_PROXIMO,   p("raio", 16, 16, "n", true), p("bonus", .08, .05, "pct", true),
                p("reducao", .06, .04, "pct", true), p("contaCla", 1, 1, "n", false));
        put(m, SORTE,            p("chance", .20, .12, "pct", true), p("recarga", 12, 18, "seg", true));
        put(m, PERFIL,           p("reducao", .30, .15, "pct", true), p("janela", 4, 3, "seg", true),
                p("recarga", 8, 12, "seg", true));
        put(m, VOZ_GUARDADA,     p("cargas", 5, 5, "n", true), p("bonus", .15, .08, "pct", true),
                p("duracao", 8, 8, "seg", true));
        put(m, REBOBINAR,        p("limiar", .30, .30, "pct", true), p("fracao", .50, .35, "pct", true),
                p("janela", 5, 5, "seg", true), p("teto", .20, .12, "pct", true),
                p("recarga", 120, 180, "seg", true));
        put(m, PRESSAO,          p("cargas", 5, 5, "n", true), p("bonusMax", .08, .04, "pct", true),
                p("duracao", 5, 5, "seg", true));
        put(m, TESTEMUNHO,       p("bonus", .08, .04, "pct", true), p("duracao", 5, 5, "seg", true));
        put(m, SINGULARIDADE,    p("raio", 5, 3, "n", true), p("puxao", 3, 1.5, "n", true),
                p("dano", .12, .06, "pct", true), p("alvos", 4, 2, "n", true),
                p("recarga", 12, 20, "seg", true));
        put(m, HORIZONTE,        p("reducaoMax", .12, .06, "pct", true), p("vidaFim", .25, .25, "pct", true),
                p("vidaInicio", .70, .70, "pct", true));
        put(m, DUAS_REALIDADES,  p("bonus", .10, .05, "pct", true), p("reducao", .08, .04, "pct", true),
                p("ciclo", 6, 6, "seg", true));
        TIPOS = Collections.unmodifiableMap(m);
    }

    /**
     * Registering an id twice would replace the earlier type; List.of makes each parameter list
     * unmodifiable and rejects null entries.
     */
    private static void put(Map<String, Tipo> m, String id, Param... ps) {
        m.put(id, new Tipo(id, List.of(ps)));
    }

    private TiposPassiva() {
    }

    /**
     * A null id and an unknown id both yield null, so callers must check the result before use.
     */
    public static Tipo tipo(String id) {
        return id == null ? null : TIPOS.get(id);
    }

    public static Map<String, Tipo> todos() {
        return TIPOS;
    }

    /**
     * Trava o valor do parâmetro na faixa aceita para sua chave. Valores não finitos viram 0;
     * chaves sem faixa própria ficam entre 0 e 5.
     */
    public static double recortar(String chave, double valor) {
        // NaN and both infinities collapse to 0 before the key is examined, so no range below ever
        // sees them.
        if (!Double.isFinite(valor)) return 0.0;
        // chave must be non-null, because a switch on a null String throws NullPointerException.
        return switch (chave) {
            case "recarga", "duracao", "duracaoSurto", "janela", "tempoCarga", "duracaoVelocidade" ->
                    Math.max(0.0, Math.min(3600.0, valor));
            case "raio" -> Math.max(0.0, Math.min(64.0, valor));
            // The lower bound is 1, so a cycle never reaches zero; 0.5 becomes 1 and 90 becomes
            // 60.
            case "ciclo" -> Math.max(1.0, Math.min(60.0, valor));
            // Math.round gives a whole number before clamping: 4.6 becomes 5, 0.2 rounds to 0 and
            // is raised to 1, and 12 drops to 9.
            case "cargas" -> Math.max(1, Math.min(9, Math.round(valor)));
            case "alvos" -> Math.max(0, Math.min(8, Math.round(valor)));
            case "puxao" -> Math.max(0.0, Math.min(6.0, valor));
            // Acts as a flag: any nonzero value, negative included, becomes 1, and zero stays 0.
            case "contaCla" -> valor != 0.0 ? 1.0 : 0.0;
            // Every other key, including pct ones such as bonus or cura, is held between 0 and 5;
            // a value of 7 returns 5, while .20 passes unchanged.
            default -> Math.max(0.0, Math.min(5.0, valor));
        };
    }
}
