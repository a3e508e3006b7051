package com.dragonminez.champions.herdeiro.cliente;

import com.dragonminez.champions.herdeiro.HerdeiroArvore;
import com.dragonminez.champions.herdeiro.HerdeiroConfig;
import com.dragonminez.champions.herdeiro.HerdeiroNumeros;
import com.dragonminez.champions.herdeiro.via.ViaAprendizConfig;
import com.dragonminez.champions.herdeiro.via.ViaAprendizRegras;

import java.util.ArrayList;
import java.util.List;

/** Mapa id → chave lang, e os números do HerdeiroConfig que cada frase cita, formatados com
 *  HerdeiroNumeros. Cada frase ("ensinamentos.no.&lt;id&gt;.faz") recebe args na ORDEM dos
 *  {0},{1},… dela. */
public final class HerdeiroTextos {
    private HerdeiroTextos() {}

    // ---------- chaves ----------

    public static String nome(String id)          { return "ensinamentos.no." + id; }
    /**
     * Key builders only concatenate and never check the id, so any string, known or not, produces
     * a key.
     */
    public static String faz(String id)           { return "ensinamentos.no." + id + ".faz"; }
    public static String momento(String id)       { return "ensinamentos.no." + id + ".momento"; }
    public static String arvore(String id)        { return "ensinamentos.arvore." + id; }
    public static String arvoreCurta(String id)   { return "ensinamentos.arvore." + id + ".curto"; }
    public static String ciclo(String id)         { return "ensinamentos.ciclo." + id; }
    public static String cicloTxt(String id)      { return "ensinamentos.ciclo." + id + ".txt"; }

    /** Chave da técnica ligada ao nó. */
    public static String tecnica(String id) {
        // Technique keys sit in a separate namespace from the ensinamentos.* keys, and
        // todasAsChaves only adds them for nodes whose tecnica() is true.
        return "technique.dragonminez.herdeiro_" + id;
    }

    public static String tipo(HerdeiroArvore.No no) {
        return switch (no.tipo()) {
            case RAIZ -> "ensinamentos.tipo.raiz";
            case TECNICA -> "ensinamentos.tipo.tecnica";
            case APICE -> "ensinamentos.tipo.apice";
            // A passive node with more than one level gets the passiva2 key, and a single-level
            // one gets plain passiva.
            case PASSIVA -> no.niveis() > 1 ? "ensinamentos.tipo.passiva2" : "ensinamentos.tipo.passiva";
        };
    }

    public static String motivo(HerdeiroModelo.Motivo m) {
        // The switch expression has no default, so the compiler requires every Motivo constant to
        // be listed; adding a constant without a case here breaks the build.
        return switch (m) {
            case REQUISITO -> "ensinamentos.botao.requisito";
            case EPIFANIA -> "ensinamentos.botao.epifania";
            case DIAS -> "ensinamentos.botao.dias";
            case PASSIVAS -> "ensinamentos.botao.passivas";
            case DORME -> "ensinamentos.botao.dorme";
            case SO_VER -> "ensinamentos.botao.soVer";
            case DESLIGADO -> "ensinamentos.botao.desligado";
            case MAXIMO -> "ensinamentos.botao.maximo";
        };
    }

    // ---------- args: os números reais, PUXADOS do Config ----------

    private static String f(double v) { return HerdeiroNumeros.fmt(v); }
    /**
     * f and p only delegate to HerdeiroNumeros (fmt and pct), so every phrase shares the same
     * number format.
     */
    private static String p(double v) { return HerdeiroNumeros.pct(v); }

    /** Segundos arredondados a 2 casas, nunca negativos, com o sufixo "s". */
    public static String s(double v) {
        // Clamps, then rounds to hundredths before formatting: 1.236 becomes 123.6, rounds to 124,
        // then 1.24 goes to fmt with "s" appended, and -0.5 is first clamped to 0.
        return HerdeiroNumeros.fmt(Math.round(Math.max(0, v) * 100.0) / 100.0) + "s";
    }

    /** Os args da frase "faz" do nó, na ordem das posições {0},{1},… dela. */
    public static Object[] argsFaz(String id, HerdeiroConfig.Valores v) {
        var d = v.destruicao;
        var a = v.anjo;
        var c = v.criacao;
        // Array order must match the placeholder order in the phrase. Ids whose phrase cites no
        // numbers, and unknown ids, fall to the empty array.
        return switch (id) {
            // For d_toque, {0} is the reach, {1} the ruins, {2} the disintegrate-health percent
            // and {3} the boss-fraction percent.
            case "d_toque" -> new Object[]{f(d.toqueAlcance), f(d.toqueRuinas), p(d.toqueDesintegraVida), p(d.toqueChefeFracao)};
            case "d_cisao" -> new Object[]{f(d.cisaoComprimento), f(d.cisaoRuinas), s(d.cisaoParede)};
            case "d_implosao" -> new Object[]{f(d.implosaoAlcance), f(d.implosaoPuxaRaio), f(d.implosaoDetonaRaio)};
            case "d_negacao" -> new Object[]{s(d.negacaoJanela), f(d.negacaoAlcance)};
            // Mixes seconds, distance and percentages, and the fifth arg comes from the corrosion
            // duration rather than a hakai field.
            case "d_hakai" -> new Object[]{s(d.hakaiPreparo), f(d.hakaiAlcance), p(d.hakaiChefeBase),
                    p(d.hakaiChefePorRuina), s(d.corrosaoDuracao)};
            case "d_desintegracao" -> new Object[]{p(d.desintegracaoLimiarI), p(d.desintegracaoLimiarII)};
            case "d_proibido" -> new Object[]{f(d.proibidoEmpurrao), s(d.proibidoAtordoa)};
            case "d_cadeia" -> new Object[]{f(d.cadeiaAlvos), f(d.cadeiaRaio), f(d.cadeiaRuinas)};
            case "d_fratura" -> new Object[]{s(d.fraturaDuracao), s(d.fraturaRecargaPorChefe)};
            case "a_hora" -> new Object[]{s(a.horaCongela), f(a.horaAlcance), f(a.horaFator), p(a.horaChefeGuarda)};
            case "a_semesforco" -> new Object[]{s(a.semEsforcoJanela), s(a.semEsforcoParado)};
            case "a_volta" -> new Object[]{f(a.voltaRaio), s(a.voltaSegundos)};
            case "a_translado" -> new Object[]{f(a.transladoRaio), f(a.transladoAlcance), s(a.transladoIntocavel)};
            case "a_compasso" -> new Object[]{f(a.campoRaio), s(a.campoDuracao), p(a.campoLentidaoChefe)};
            case "a_instante" -> new Object[]{p(a.instanteLimiar), s(a.instanteDuracao), s(a.instanteRecarga),
                    p(a.instanteVidaII), s(a.instanteDuracaoII)};
            case "a_segundo" -> new Object[]{f(a.segundoRaio), s(a.segundoSegundos), f(a.segundoRaioII)};
            case "a_contraponto" -> new Object[]{s(a.contrapontoAtraso)};
            case "a_retribuicao" -> new Object[]{p(a.retribuicaoTetoChefe)};
            case "c_broto" -> new Object[]{f(c.brotoLuzAlcance), p(c.brotoLuzCura), s(c.brotoLuzPrende)};
            case "c_mao" -> new Object[]{f(c.maoAlvos), f(c.maoAlcance), s(c.maoSegura), p(c.maoBonusAliado)};
            case "c_florada" -> new Object[]{f(c.floradaRaio), s(c.floradaAtraso), p(c.floradaCura)};
            case "c_arvore" -> new Object[]{f(c.arvoreAlcance), s(c.arvoreVida), p(c.arvoreCuraPorSegundo), f(c.arvoreCuraRaio)};
            case "c_genese" -> new Object[]{s(c.genesePreparo), f(c.geneseRaio), s(c.geneseDuracao), p(c.geneseChefeDano)};
            case "c_vida" -> new Object[]{p(c.vidaEscudoI), s(c.vidaEscudoDuracao), p(c.vidaEscudoII), p(c.vidaQuebraCura)};
            case "c_terraviva" -> new Object[]{s(c.terraPrendeExtra)};
            case "c_polinizacao" -> new Object[]{f(c.polinizacaoRaio), p(c.polinizacaoCura)};
            case "c_transmutacao" -> new Object[]{p(c.transmutacaoCura)};
            // a_via ignores the passed Valores and reads ViaAprendizConfig.get() at call time.
            case "a_via" -> {
                ViaAprendizRegras via = ViaAprendizConfig.get();
                // {0} estrelas, {1} acompanhantes, {2} raio, {3} recarga "XX/YY min"
                yield new Object[]{f(via.nEstrelas), f(via.maxAcompanhantes), f(via.raio),
                        f(via.recargaMin) + "/" + f(via.recargaPlanetaBillsMin) + " min"};
            }
            // Empty array rather than null, so callers can always pass the result as varargs.
            default -> new Object[0];
        };
    }

    /**
     * One array per tree id, in the order of that cycle text's placeholders; unknown trees get an
     * empty array.
     */
    public static Object[] argsCiclo(String arvore, HerdeiroConfig.Valores v) {
        return switch (arvore) {
            case "destruicao" -> new Object[]{f(v.destruicao.ruinaMax), s(v.destruicao.ruinaDuracao)};
            case "anjo" -> new Object[]{s(v.anjo.janelaIni), s(v.anjo.janelaFim), f(v.anjo.notasPorNivel),
                    f(v.anjo.compassoMax)};
            case "criacao" -> new Object[]{f(v.criacao.brotosMax), s(v.criacao.brotoVida),
                    f(v.criacao.brotoACadaGolpes)};
            default -> new Object[0];
        };
    }

    /** A nota de PvP do nó: a chave lang na 1ª posição, seguida dos args dela. */
    public static Object[] pvp(String id, HerdeiroConfig.Valores v) {
        // Element 0 of every returned array is a lang key and the rest are its args. The shared
        // arrays are rebuilt on each call and reused by several ids below.
        var p = v.pvp;
        Object[] dano = {"ensinamentos.pvp.dano", f(p.fatorDano), p(p.tetoFracaoPorGolpe)};
        Object[] controle = {"ensinamentos.pvp.controle", s(p.controleSegundos)};
        Object[] soPve = {"ensinamentos.pvp.soPve"};
        Object[] puro = {"ensinamentos.pvp.nuncaPo"};
        Object[] igual = {"ensinamentos.pvp.igual"};
        return switch (id) {
            case "d_toque" -> new Object[]{"ensinamentos.no.d_toque.pvp", f(p.fatorDano), p(p.tetoFracaoPorGolpe)};
            // These four ids share the generic damage note built from fatorDano and
            // tetoFracaoPorGolpe.
            case "d_cisao", "d_implosao", "c_arvore", "c_terraviva" -> dano;
            case "d_negacao" -> new Object[]{"ensinamentos.no.d_negacao.pvp", s(p.negacaoJanela)};
            // The hakai note depends on the hakaiEmJogador flag: true reuses the generic damage
            // note, and false uses its own key with no args.
            case "d_hakai" -> p.hakaiEmJogador ? dano : new Object[]{"ensinamentos.no.d_hakai.pvp"};
            case "d_desintegracao", "d_cadeia" -> puro;
            case "d_proibido", "a_hora", "c_broto", "c_mao" -> controle;
            case "d_fratura" -> new Object[]{"ensinamentos.no.d_fratura.pvp"};
            case "a_semesforco" -> new Object[]{"ensinamentos.no.a_semesforco.pvp",
                    s(p.semEsforcoJanela), s(p.semEsforcoParado)};
            case "a_instante" -> new Object[]{"ensinamentos.no.a_instante.pvp", s(p.instanteDuracao)};
            case "a_volta", "a_segundo", "a_retribuicao" -> soPve;
            case "c_genese" -> new Object[]{"ensinamentos.no.c_genese.pvp"};
            case "a_via" -> new Object[]{"ensinamentos.no.a_via.pvp"};
            // Any id not listed, including unknown ones, gets the igual note.
            default -> igual;
        };
    }

    /** {recarga em segundos, custo de Ki} do nó, lidos do config; {-1,-1} se o nó não tiver. */
    public static double[] recargaKi(String id, HerdeiroConfig.Valores v) {
        var d = v.destruicao;
        var a = v.anjo;
        var c = v.criacao;
        // Only nodes with an active cost are listed; passives and the other ids fall to the {-1,
        // -1} sentinel.
        return switch (id) {
            case "d_toque" -> new double[]{d.toqueRecarga, d.toqueKi};
            case "d_cisao" -> new double[]{d.cisaoRecarga, d.cisaoKi};
            case "d_implosao" -> new double[]{d.implosaoRecarga, d.implosaoKi};
            case "d_negacao" -> new double[]{d.negacaoRecarga, d.negacaoKi};
            case "d_hakai" -> new double[]{d.hakaiRecarga, d.hakaiKi};
            case "a_hora" -> new double[]{a.horaRecarga, a.horaKi};
            case "a_semesforco" -> new double[]{a.semEsforcoRecarga, a.semEsforcoKi};
            case "a_volta" -> new double[]{a.voltaRecarga, a.voltaKi};
            case "a_translado" -> new double[]{a.transladoRecarga, a.transladoKi};
            case "a_compasso" -> new double[]{a.campoRecarga, a.campoKi};
            case "c_broto" -> new double[]{c.brotoLuzRecarga, c.brotoLuzKi};
            case "c_mao" -> new double[]{c.maoRecarga, c.maoKi};
            case "c_florada" -> new double[]{c.floradaRecarga, c.floradaKi};
            case "c_arvore" -> new double[]{c.arvoreRecarga, c.arvoreKi};
            case "c_genese" -> new double[]{c.geneseRecarga, c.geneseKi};
            // recarga em minutos no config da via; sem custo de Ki
            case "a_via" -> new double[]{ViaAprendizConfig.get().recargaMin * 60.0, 0};
            // -1 in both slots marks a node with no cooldown or Ki to show.
            default -> new double[]{-1, -1};
        };
    }

    /** Todas as chaves de texto da árvore. */
    public static List<String> todasAsChaves() {
        // The list is not deduplicated: a key reached by several nodes, such as a shared type or
        // PvP note, is added once per node.
        var out = new ArrayList<String>();
        for (String a : HerdeiroArvore.ARVORES) {
            out.add(arvore(a));
            out.add(arvoreCurta(a));
            out.add(ciclo(a));
            out.add(cicloTxt(a));
        }
        for (var n : HerdeiroArvore.todos()) {
            out.add(nome(n.id()));
            out.add(faz(n.id()));
            out.add(momento(n.id()));
            out.add(tipo(n));
            if (n.tecnica()) out.add(tecnica(n.id()));
            // Only element 0 is kept. Because pvp reads the current config, d_hakai contributes
            // the key matching whatever hakaiEmJogador is at that moment.
            out.add((String) pvp(n.id(), HerdeiroConfig.get())[0]); // a 1ª é sempre a chave
        }
        // Reason keys come last, one per Motivo constant, in declaration order.
        for (var m : HerdeiroModelo.Motivo.values()) out.add(motivo(m));
        return out;
    }
}
