/*
 * builds, for each sintonia lesson and for the final "prova", the text a screen shows as
 * translation keys plus their arguments. padrao supplies each lesson's default numbers, and ficha
 * turns those numbers (or a given Regra) and the shared Comum settings into a Ficha with
 * objective, steps, failure and reward. primeira, errosDe and dica add the first instruction, the
 * error codes tied to each lesson and a hint key. Lesson ids take the form family_grade, such as
 * "conter_3". "prova" is handled apart from them in each method that checks for it.
 */
package com.dragonminez.champions.sintonia.apresentacao;

import java.util.ArrayList;
import java.util.List;

/**
 * cada lição explicada com palavras do dia a dia. aqui a gente pega a regra da lição
 * e traduz em ação + o objetivo numa frase curta
 *
 * nada disso aqui decide nada, só monta o texto
 */
public final class ComoFunciona {

    /** papéis das miniaturas de cada passo */
    public static final String ATACAR = "atacar";
    /**
     * ficha and primeira write these same values as string literals, so changing a value here also
     * means changing those literals.
     */
    public static final String DEFENDER = "defender";
    public static final String ESQUIVAR = "esquivar";
    public static final String KI = "ki";
    public static final String PAINEL = "painel";
    public static final String MOVER = "mover";

    private ComoFunciona() {}

    /**
     * um passo do "como funciona". {@code papel} é uma das constantes acima. {@code proibida} marca
     * o que NUNCA fazer. {@code chave} é a chave de tradução; {@code args} preenche os argumentos dela
     */
    public record Linha(String papel, boolean proibida, String chave, Object[] args) {}

    /**
     * for "prova" selo is -1, grau is 0 and duracaoAte is true, with duracaoS holding the sum of
     * the three stage times. For lessons duracaoAte is false. como keeps the order in which its
     * steps are added.
     */
    public record Ficha(String id, int selo, int grau, String objetivo, Object[] objetivoArgs, List<Linha> como,
            String falha, Object[] falhaArgs, int duracaoS, boolean duracaoAte, String premio, Object[] premioArgs) {}

    /**
     * ficha reads meta, metaB, limite and limiteB as text arguments, formats janelaMs through seg
     * and passes intervaloS as is; padrao fills fields a lesson doesn't use with 0.
     */
    public record Regra(int duracaoS, int meta, int metaB, int limite, int limiteB, int janelaMs, int intervaloS) {}

    public record Comum(int esperaLicaoS, int esperaProvaS, boolean primeiraSemEspera, boolean primeiraSemEsperaProva,
            boolean semAcaoNaoConta, boolean ensaio, int ajudaAposFalhas, int conterLiberacao, int preparoLicaoMs,
            int preparoProvaMs, int m1Defesas, int m1TempoS, int m2Quebras, int m2TempoS, int m3SustentarS,
            int m3TempoS, int rachaduras) {
        /**
         * used whenever ficha gets a null Comum; with it the prova lasts 150 + 180 + 120 = 450
         * seconds and allows 3 rachaduras.
         */
        public static final Comum PADRAO = new Comum(180, 180, false, false, false, false, 3, 50, 3000, 4000, 8, 150, 2,
                180, 45, 120, 3);
    }

    /** regra padrão de cada lição; lição desconhecida recebe tudo zerado */
    public static Regra padrao(String licao) {
        Regra regra;
        // null is turned into "" so it falls into default instead of throwing, and ids not listed
        // get a Regra of all zeros.
        switch (licao == null ? "" : licao) {
            case "sentir_1":
                regra = new Regra(180, 6, 0, 5, 0, 0, 0);
                break;
            case "sentir_2":
                regra = new Regra(240, 8, 3, 6, 0, 0, 0);
                break;
            case "sentir_3":
                regra = new Regra(270, 8, 3, 6, 2, 1500, 0);
                break;
            case "conter_1":
                regra = new Regra(180, 2, 0, 0, 0, 0, 0);
                break;
            case "conter_2":
                regra = new Regra(240, 1, 0, 0, 0, 0, 0);
                break;
            case "conter_3":
                regra = new Regra(240, 3, 0, 1, 0, 4000, 35);
                break;
            case "sustentar_1":
                regra = new Regra(180, 20, 0, 0, 0, 0, 0);
                break;
            case "sustentar_2":
                regra = new Regra(240, 45, 0, 3, 0, 0, 15);
                break;
            case "sustentar_3":
                regra = new Regra(300, 30, 0, 3, 0, 0, 0);
                break;
            default:
                regra = new Regra(0, 0, 0, 0, 0, 0, 0);
                break;
        }
        return regra;
    }

    /**
     * holds the same nine ids as the cases in padrao; "prova" is not among them.
     */
    public static final String[] LICOES = {"sentir_1", "sentir_2", "sentir_3", "conter_1", "conter_2", "conter_3",
            "sustentar_1", "sustentar_2", "sustentar_3"};

    /**
     * varargs helper, so args() with nothing passed yields an empty array, which ficha uses for
     * keys without arguments.
     */
    private static Object[] args(Object... valores) {
        return valores;
    }

    /** milissegundos em segundos com uma casa decimal e vírgula ("1,5"); inteiros saem sem vírgula */
    private static String seg(int ms) {
        // whole seconds drop the decimal part, so 4000 gives "4". Other values keep only tenths,
        // so 1500 gives "1,5" and 1550 also gives "1,5", because the last two digits are cut off.
        if (ms % 1000 == 0) {
            return Integer.toString(ms / 1000);
        }
        return ms / 1000 + "," + ms % 1000 / 100;
    }

    public static Ficha ficha(String licao, Regra regra, Comum comum) {
        if (comum == null) {
            comum = Comum.PADRAO;
        }
        // the prova is resolved before the regra fallback and before the id is split, so it reads
        // only Comum and never needs a Regra.
        if ("prova".equals(licao)) {
            List<Linha> como = new ArrayList<>();
            como.add(new Linha("defender", false, "sintonia.guia.prova.como.1", args(comum.m1Defesas())));
            como.add(new Linha("atacar", false, "sintonia.guia.prova.como.2", args(comum.m2Quebras())));
            como.add(new Linha("painel", false, "sintonia.guia.prova.como.3", args(comum.m3SustentarS())));
            return new Ficha(licao, -1, 0, "sintonia.guia.prova.objetivo", args(), como, "sintonia.guia.prova.falha",
                    args(comum.rachaduras()), comum.m1TempoS() + comum.m2TempoS() + comum.m3TempoS(), true,
                    "sintonia.guia.premio.prova", args());
        }
        // a caller may pass null to get the lesson defaults; a Regra that is passed in is used as
        // is.
        if (regra == null) {
            regra = padrao(licao);
        }
        // the family is the text before the first underscore, so "sentir_2" gives "sentir". An id
        // with no underscore is used whole. licao must not be null here, since contains would
        // throw.
        int indiceSelo = SintoniaCores.indiceSelo(licao.contains("_") ? licao.substring(0, licao.indexOf('_')) : licao);
        int grau;
        try {
            // "conter_3" parses to 3. With no underscore, indexOf gives -1, so the whole id is
            // parsed, and anything that isn't a number falls back to grade 1.
            grau = Integer.parseInt(licao.substring(licao.indexOf('_') + 1));
        } catch (RuntimeException e) {
            grau = 1;
        }
        List<Linha> como = new ArrayList<>();
        String objetivo = "sintonia.guia." + licao + ".objetivo";
        String falha = "sintonia.guia." + licao + ".falha";
        Object[] objetivoArgs;
        Object[] falhaArgs;
        // sustentar_3 and any unknown id share the default branch and get its steps. objetivo and
        // falha are still built from the id itself.
        switch (licao) {
            case "sentir_1":
                {
                    objetivoArgs = args(regra.meta());
                    como.add(new Linha("defender", false, "sintonia.guia.sentir_1.como.1", args()));
                    como.add(new Linha("esquivar", false, "sintonia.guia.sentir_1.como.2", args()));
                    falhaArgs = args(regra.limite());
                    break;
                }
            case "sentir_2":
                {
                    objetivoArgs = args(regra.meta(), regra.metaB());
                    como.add(new Linha("defender", false, "sintonia.guia.sentir_2.como.1", args()));
                    como.add(new Linha("esquivar", false, "sintonia.guia.sentir_2.como.2", args()));
                    falhaArgs = args(regra.limite());
                    break;
                }
            case "sentir_3":
                {
                    objetivoArgs = args(regra.meta(), regra.metaB());
                    como.add(new Linha("defender", false, "sintonia.guia.sentir_3.como.1", args()));
                    // with the default window of 1500 ms, the argument shown is "1,5".
                    como.add(new Linha("atacar", false, "sintonia.guia.sentir_3.como.2", args(seg(regra.janelaMs()))));
                    // the order here is limiteB then limite (2 and 6 by default), unlike the other
                    // lessons, which pass only limite.
                    falhaArgs = args(regra.limiteB(), regra.limite());
                    break;
                }
            case "conter_1":
                {
                    objetivoArgs = args(regra.meta());
                    como.add(new Linha("atacar", false, "sintonia.guia.conter_1.como.1", args()));
                    // proibida marks the ki step as something not to do; the same conterLiberacao
                    // value (50 by default) also fills the failure text.
                    como.add(new Linha("ki", true, "sintonia.guia.conter.ki_proibido",
                            args(comum.conterLiberacao())));
                    falhaArgs = args(comum.conterLiberacao());
                    break;
                }
            case "conter_2":
                {
                    objetivoArgs = args(regra.meta());
                    como.add(new Linha("atacar", false, "sintonia.guia.conter_2.como.1", args()));
                    como.add(new Linha("ki", true, "sintonia.guia.conter.ki_proibido",
                            args(comum.conterLiberacao())));
                    falhaArgs = args(comum.conterLiberacao());
                    break;
                }
            case "conter_3":
                {
                    objetivoArgs = args(regra.meta());
                    // the same formatted window fills both ki steps; the default 4000 ms shows as
                    // "4".
                    como.add(new Linha("ki", false, "sintonia.guia.conter_3.como.1", args(seg(regra.janelaMs()))));
                    como.add(new Linha("atacar", false, "sintonia.guia.conter_3.como.2", args()));
                    como.add(new Linha("ki", false, "sintonia.guia.conter_3.como.3", args(seg(regra.janelaMs()))));
                    falhaArgs = args(regra.limite());
                    break;
                }
            case "sustentar_1":
                {
                    objetivoArgs = args(regra.meta());
                    como.add(new Linha("atacar", false, "sintonia.guia.sustentar_1.como.1", args()));
                    como.add(new Linha("mover", false, "sintonia.guia.sustentar_1.como.2", args()));
                    // sustentar_1 has no failure limit in its defaults, so its failure key gets no
                    // arguments.
                    falhaArgs = args();
                    break;
                }
            case "sustentar_2":
                {
                    objetivoArgs = args(regra.meta());
                    como.add(new Linha("defender", false, "sintonia.guia.sustentar_2.como.1", args()));
                    como.add(new Linha("esquivar", false, "sintonia.guia.sustentar_2.como.2",
                            args(regra.intervaloS())));
                    falhaArgs = args(regra.limite());
                    break;
                }
            default:
                {
                    objetivoArgs = args(regra.meta());
                    como.add(new Linha("painel", false, "sintonia.guia.sustentar_3.como.1", args()));
                    como.add(new Linha("defender", false, "sintonia.guia.sustentar_3.como.2", args()));
                    falhaArgs = args(regra.limite());
                    break;
                }
        }
        // a negative seal index becomes 0 for both the selo field and the SELOS lookup, so the
        // reward names the first seal. The reward key receives the grade and a second key built
        // from that seal's name.
        return new Ficha(licao, Math.max(0, indiceSelo), grau, objetivo, objetivoArgs, como, falha, falhaArgs,
                regra.duracaoS(), false, "sintonia.guia.premio.licao",
                args(grau, "sintonia.selo." + SintoniaCores.SELOS[Math.max(0, indiceSelo)]));
    }

    public record Primeira(String papel, boolean proibida, String chave) {}

    /** a primeira instrução mostrada; na prova depende da etapa (0 a 2) */
    public static Primeira primeira(String licao, int etapa) {
        if ("prova".equals(licao)) {
            Primeira primeira;
            // etapa is limited to 0..2, so -1 shows stage 0 and 5 shows stage 2.
            switch (Math.max(0, Math.min(2, etapa))) {
                case 0:
                    primeira = new Primeira("defender", false, "sintonia.guia.agora.prova.0");
                    break;
                case 1:
                    primeira = new Primeira("atacar", false, "sintonia.guia.agora.prova.1");
                    break;
                default:
                    primeira = new Primeira("painel", false, "sintonia.guia.agora.prova.2");
                    break;
            }
            return primeira;
        }
        Primeira primeira;
        // null and unknown ids end in default and get the sustentar_3 painel instruction.
        switch (licao == null ? "" : licao) {
            case "sentir_1":
            case "sentir_2":
                // both ids share the role, and the key is built from the id, giving
                // "sintonia.guia.agora.sentir_1" or "...sentir_2".
                primeira = new Primeira("defender", false, "sintonia.guia.agora." + licao);
                break;
            case "sentir_3":
                primeira = new Primeira("defender", false, "sintonia.guia.agora.sentir_3");
                break;
            case "conter_1":
            case "conter_2":
                primeira = new Primeira("atacar", false, "sintonia.guia.agora." + licao);
                break;
            case "conter_3":
                primeira = new Primeira("ki", false, "sintonia.guia.agora.conter_3");
                break;
            case "sustentar_1":
                primeira = new Primeira("atacar", false, "sintonia.guia.agora.sustentar_1");
                break;
            case "sustentar_2":
                primeira = new Primeira("defender", false, "sintonia.guia.agora.sustentar_2");
                break;
            default:
                primeira = new Primeira("painel", false, "sintonia.guia.agora.sustentar_3");
                break;
        }
        return primeira;
    }

    /** códigos de erro associados a cada lição */
    public static int[] errosDe(String licao) {
        int[] erros;
        // a new array is returned on each call, and lessons not listed get an empty one; only code
        // 7 with sentir_3 changes the key chosen by dica.
        switch (licao == null ? "" : licao) {
            case "sentir_1":
            case "sentir_2":
                erros = new int[]{5};
                break;
            case "sentir_3":
                erros = new int[]{5, 7};
                break;
            case "conter_3":
                erros = new int[]{5};
                break;
            case "sustentar_2":
            case "sustentar_3":
                erros = new int[]{11};
                break;
            default:
                erros = new int[0];
                break;
        }
        return erros;
    }

    /**
     * for the prova only etapa counts, limited to 0..2 as in primeira. For sentir_3, erro 7 gets
     * its own key. In every other case erro and etapa are ignored and the key comes from the
     * lesson id alone.
     */
    public static String dica(String licao, int erro, int etapa) {
        if ("prova".equals(licao)) {
            return "sintonia.guia.dica.prova." + Math.max(0, Math.min(2, etapa));
        }
        if ("sentir_3".equals(licao) && erro == 7) {
            return "sintonia.guia.dica.sentir_3.finta";
        }
        return "sintonia.guia.dica." + licao;
    }
}
