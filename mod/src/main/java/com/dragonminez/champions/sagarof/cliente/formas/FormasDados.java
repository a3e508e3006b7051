package com.dragonminez.champions.sagarof.cliente.formas;

import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.comofunciona.ComoFunciona;
import com.dragonminez.champions.divino.comofunciona.ComoFuncionaNumeros;
import com.dragonminez.champions.divino.comofunciona.ComoFuncionaPagina;
import com.dragonminez.champions.divino.comofunciona.ComoFuncionaTextos;
import com.dragonminez.champions.divino.patamar2.FormaII;
import com.dragonminez.champions.sagarof.cliente.dados.SagaEstado;
import com.dragonminez.champions.sagarof.cliente.kit.JornadaDados;
import com.dragonminez.champions.sagarof.cliente.kit.JornadaPintor;
import com.dragonminez.champions.sagarof.cliente.kit.RecorteSaga;
import com.dragonminez.champions.sagarof.cliente.kit.Teclas;
import com.dragonminez.champions.sagarof.cliente.kit.TextosSaga;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Monta a {@link FormasVista} da galeria de formas. */
public final class FormasDados {

    /**
     * Only static builders live here, so no instances are needed.
     */
    private FormasDados() {
    }

    /** Dados do jogador usados na galeria. */
    public record Jogador(boolean temI, boolean temII, double maestriaI, double maestriaII, int degrau, int ladoAtual, Teclas teclas) {
    }

    /**
     * Gives the suffix of the lutadivina2.estilo.<x> key used by golpes(). A race missing from the
     * map yields a key ending in "estilo.".
     */
    private static final Map<String, String> ESTILO = Map.of(
            "saiyan", "blue", "frostdemon", "golden", "namekian", "laranja", "human", "arte_viva",
            "android", "estelar", "bioandroid", "max", "majin", "supremo", "sphinxian", "sombra",
            "demon", "deus_demonio", "grays", "absoluta");

    /** Dois golpes e uma propriedade por raca, usados no resumo curto e no detalhe do painel. */
    private static final Map<String, String[]> GOLPES = Map.of(
            "saiyan", new String[]{"kamehameha_sereno", "joelhada_celeste", "corrente_azul"},
            "frostdemon", new String[]{"dedo_da_morte", "chicote_dourado", "pose_dourada"},
            "namekian", new String[]{"passo_do_colosso", "ascensao_laranja", "corrente_em_coro"},
            "human", new String[]{"finta", "rasteira_do_velho", "corrente_quebrada"},
            "android", new String[]{"disparo_de_braco", "canhao_de_pulso", "trama"},
            "bioandroid", new String[]{"asas_abertas", "giro_de_elitro", "final_herdado"},
            "majin", new String[]{"abraco_de_goma", "estilingue", "corrente_presa"},
            "sphinxian", new String[]{"patada", "cambalhota", "caca_no_ar"},
            "demon", new String[]{"lacre_de_cera", "garra_do_makai", "corrente_juramentada"},
            "grays", new String[]{"punho_que_racha", "pisada", "tranco"});

    /** Monta a vista, {@code null} quando o id nao e uma raca do Patamar II. */
    public static FormasVista montar(String raca, Jogador jogador, RecorteSaga recorte, SagaEstado.NumerosII nII, JornadaPintor.Vista jornada,
            ComoFunciona cf, DivinoConfig cfg, String modo, TextosSaga t) {
        // A null id becomes "" so toLowerCase is never called on null. The ROOT locale keeps the
        // lookup independent of the user's language.
        raca = raca == null ? "" : raca.toLowerCase(java.util.Locale.ROOT);
        FormaII racaII = FormaII.porId(raca);
        if (racaII == null) return null;
        // Falls back to the default recorte, so the later field reads for colours and swap numbers
        // cannot hit null.
        if (recorte == null) recorte = RecorteSaga.PADRAO;
        ComoFunciona.Forma formaI = cf == null ? null : cf.forma(raca, "I");
        boolean formaITem = formaI != null;
        // Column II has a page only when ComoFunciona lists "II" for the race; a null cf means no
        // page.
        boolean formaIITem = cf != null && cf.formas(raca).contains("II");
        // Numeros sempre do lado PvE; so existem quando ha a pagina do I.
        ComoFuncionaNumeros nums = formaI == null ? null : numeros(raca, cfg, modo, t);
        // The page is filtered with the same PvE numbers that fill its lines, so both sides stay
        // consistent.
        if (formaI != null) formaI = ComoFuncionaPagina.filtrar(formaI, nums);
        int cor1 = formaI == null ? 0xFFE0A24A : formaI.cor();
        String nome1 = t.ou("hud.dragonminez.divino.raca." + raca, formaI == null ? "" : t.t(formaI.nome()));
        FormasVista.Coluna c1 = new FormasVista.Coluna(
                cor1, 0xFFFFFFFF, nome1, t.ou("comofunciona." + raca + ".verbo", ""),
                maestria(t, "sagaui.formas.maestria", jogador.temI(), jogador.maestriaI()), jogador.temI(), formaITem);
        // Column II's colour and border come from the recorte per race. Without the form, its
        // mastery line is replaced by the sagaui.formas.nao_tem text.
        FormasVista.Coluna c2 = new FormasVista.Coluna(
                recorte.cor(raca), recorte.borda(raca), t.t(chaveNome(racaII)),
                t.t("patamar2." + raca + ".verbo"),
                jogador.temII() ? maestria(t, "sagaui.formas.maestria2", true, jogador.maestriaII()) : t.t("sagaui.formas.nao_tem"),
                jogador.temII(), formaIITem);

        List<FormasVista.Linha> linhas = new ArrayList<>();
        String nP2 = "patamar2." + raca + ".";
        linhas.add(new FormasVista.Linha("recurso",
                cel(t.ou("comofunciona." + raca + ".recurso.nome", ""), "",
                        linhas(formaI == null ? null : formaI.recurso(), cf, nums, modo, t, 1)),
                novo(t.t(nP2 + "recurso"), "", t.primeira(nP2 + "recurso.desc", "sagaui.cf." + raca + ".recurso.1"),
                        t.primeira("sagaui.cf." + raca + ".recurso.2"))));
        // The painel row carries only names, with no description on either side.
        linhas.add(new FormasVista.Linha("painel",
                cel(t.t("sagaui.formas." + raca + ".painel.i"), "", ""),
                novo(t.t("sagaui.formas." + raca + ".painel.ii"), "", "")));
        // Both form II gifts share one cell named "dom · segundo". Each description is labelled by
        // rotulo, which drops a gift whose description is missing.
        String dom1 = t.t(nP2 + "dom"), dom2 = t.t(nP2 + "segundo");
        linhas.add(new FormasVista.Linha("dom",
                cel(t.ou("comofunciona." + raca + ".dom.nome", ""), "",
                        linhas(formaI == null ? null : formaI.dom(), cf, nums, modo, t, 1)),
                novo(dom1 + " · " + dom2, "", junta(
                        rotulo(dom1, t.primeira(nP2 + "dom.desc")),
                        rotulo(dom2, t.primeira(nP2 + "segundo.desc"))))));
        linhas.add(new FormasVista.Linha("graca",
                cel(t.ou("comofunciona." + raca + ".graca.nome", ""), "",
                        linhas(formaI == null ? null : formaI.graca(), cf, nums, modo, t, 1)),
                novo(t.t(nP2 + "graca"), "", t.primeira(nP2 + "graca.desc"))));
        linhas.add(new FormasVista.Linha("preco",
                cel(t.t("sagaui.formas." + raca + ".preco.i"), "", linhas(formaI == null ? null : formaI.preco(), cf, nums, modo, t, 1)),
                novo(t.t(nP2 + "preco"), "", t.primeira(nP2 + "preco.desc"))));
        // The golpes row is built from its own keys and is always last.
        linhas.add(golpes(raca, t));

        // The swap counts as on only when the recorte is active and swapping is enabled.
        // Millisecond arrays become seconds, so 1500 ms becomes 1.5. An inactive resquicio gives
        // four zeros.
        FormasVista.Troca troca = new FormasVista.Troca(
                recorte.ativo && recorte.trocaAtiva,
                vezes(recorte.animacaoMs, 0.001), recorte.kiPct, recorte.recargaS, recorte.perdaPct,
                recorte.resquicioAtivo ? vezes(recorte.resquicioMs, 0.001) : new double[]{0, 0, 0, 0}, recorte.guardadoS);
        // As proezas so aparecem quando o snapshot e da mesma raca (nII.raca).
        boolean chegou = nII != null && nII.chegou() && raca.equals(nII.raca());
        // Proezas, teto and marcos come from the snapshot only when it has arrived for this same
        // race; otherwise the marcos fall back to JornadaDados.MAESTRIA. Mastery is floored after
        // clamping negatives to 0, with a small epsilon, so 2.9999999 counts as 3. NaN or infinity
        // gives 0.
        FormasVista.Proezas proezas = new FormasVista.Proezas(chegou,
                chegou ? nII.proezas() : java.util.List.of(), chegou ? nII.teto() : 0,
                chegou && nII.marcos().length > 0 ? nII.marcos() : JornadaDados.MAESTRIA,
                Double.isFinite(jogador.maestriaII()) ? (int) Math.floor(Math.max(0, jogador.maestriaII()) + 0.000001) : 0);
        return new FormasVista(raca, c1, c2, linhas, jogador.degrau(), troca, proezas, jornada, jogador.ladoAtual(), jogador.teclas());
    }

    /** Chave de traducao do nome da forma do Patamar II. */
    public static String chaveNome(FormaII forma) {
        // Builds race.dragonminez.<race>.form.<grupo>.<forma>. ARSENAL is keyed under "human"
        // instead of its own race id.
        return "race.dragonminez." + (forma == FormaII.ARSENAL ? "human" : forma.raca.id)
                + ".form." + forma.grupo().toLowerCase(java.util.Locale.ROOT) + "." + forma.forma;
    }

    /** Linha dos golpes a partir das chaves {@code patamar2.<raca>.golpe}, com o resumo curto na celula. */
    private static FormasVista.Linha golpes(String raca, TextosSaga t) {
        String estilo = t.primeira("lutadivina2.estilo." + ESTILO.getOrDefault(raca, ""));
        String i = t.t("sagaui.formas.golpes.i");
        String ii = t.t("sagaui.formas.golpes.ii");
        String comp = ii, detalhe = ii, desc = "";
        int p = estilo.indexOf(':');
        if (p > 0) i = estilo.substring(0, p).trim();
        String[] s = GOLPES.get(raca);
        // The list and detail are built only when the first move key exists. Otherwise comp and
        // detalhe stay as the plain II label and desc stays empty.
        if (s != null && t.tem("patamar2." + raca + ".golpe." + s[0])) {
            String g1 = t.t("patamar2." + raca + ".golpe." + s[0]), g2 = t.t("patamar2." + raca + ".golpe." + s[1]);
            String prop = t.t("patamar2." + raca + ".propriedade." + s[2]);
            desc = t.t("sagaui.formas.golpes.lista", g1, g2, prop);
            comp = ii + "\n" + desc;
            // Nested junta calls skip any move or property whose description is missing, leaving
            // no blank lines.
            detalhe = junta(ii, junta(rotulo(g1, t.primeira("patamar2." + raca + ".golpe." + s[0] + ".desc")),
                    junta(rotulo(g2, t.primeira("patamar2." + raca + ".golpe." + s[1] + ".desc")),
                            rotulo(prop, t.primeira("patamar2." + raca + ".propriedade." + s[2] + ".desc")))));
        }
        // This runs after comp and detalhe are built, so those keep the plain label while the cell
        // name takes the full style.
        if (p > 0) ii = estilo; // com rotulo no estilo, a celula do II mostra o estilo inteiro
        return new FormasVista.Linha("golpes", cel(i, "", ""), new FormasVista.Celula(ii, desc, detalhe, comp, true));
    }

    /** "Rotulo: descricao", ou vazio quando o pack nao tem a descricao. */
    private static String rotulo(String nome, String desc) {
        return desc == null || desc.isEmpty() ? "" : nome + ": " + desc;
    }

    private static String junta(String a, String b) {
        // An empty side is dropped, so junta("", "x") gives "x", and two non-empty sides are
        // joined with a newline.
        return a.isEmpty() ? b : b.isEmpty() ? a : a + "\n" + b;
    }

    private static FormasVista.Celula cel(String nome, String sub, String comp) {
        return new FormasVista.Celula(nome, sub, comp, comp, false);
    }

    /** Celula propria do II ({@code novo}). */
    private static FormasVista.Celula novo(String nome, String sub, String desc) {
        return new FormasVista.Celula(nome, sub, desc, desc, true);
    }

    /** Celula do II com o texto curto seguido do detalhe; o {@code comp} guarda so o curto. */
    private static FormasVista.Celula novo(String rotulo, String sub, String curto, String detalhe) {
        // The description joins short and detail with a space, while comp keeps only the short
        // text.
        return new FormasVista.Celula(rotulo,
                sub, curto.isEmpty() ? detalhe : detalhe.isEmpty() ? curto : curto + " " + detalhe, curto, true);
    }

    /** Linha de maestria, vazia sem a forma ou com valor nao finito. */
    private static String maestria(TextosSaga t, String chave, boolean tem, double maestria) {
        if (!tem || !Double.isFinite(maestria)) return "";
        // The epsilon stops a value such as 4.9999999 from being shown as 4.
        return t.t(chave, (int) Math.floor(Math.max(0, maestria) + 0.000001));
    }

    // Multiplica cada valor pelo fator (ms para s).
    private static double[] vezes(double[] dobro, double fator) {
        // The result has the same length as the input, with each entry scaled independently.
        double[] r = new double[dobro.length];
        for (int i = 0; i < dobro.length; i++) r[i] = dobro[i] * fator;
        return r;
    }

    /** Numeros do "Como funciona", sempre do lado PvE. */
    private static ComoFuncionaNumeros numeros(String raca, DivinoConfig cfg, String modo, TextosSaga t) {
        RacaDivina rd = RacaDivina.porId(raca);
        // The numbers are always computed on the PvE side, and a null config uses
        // DivinoConfig.PADRAO.
        return new ComoFuncionaNumeros(rd, cfg == null ? DivinoConfig.PADRAO : cfg,
                ComoFuncionaPagina.padroes(rd), ComoFuncionaNumeros.Lado.PVE, modo, false, t.t("comofunciona.ui.pvp"));
    }

    /** Ate {@code max} linhas do bloco do "Como funciona", juntas por espaco. */
    private static String linhas(ComoFunciona.Bloco bloco, ComoFunciona cf, ComoFuncionaNumeros nums, String modo, TextosSaga t, int max) {
        if (bloco == null || nums == null) return "";
        StringBuilder out = new StringBuilder();
        // The text source is built once per call and reused for every line.
        ComoFuncionaTextos base = ComoFuncionaPagina.comTrocas(cf, modo, t::t);
        // Stops at max or the block size; every caller in this class passes 1, so only the first
        // line is used.
        for (int i = 0; i < bloco.linhas().size() && i < max; i++) {
            ComoFunciona.Linha linha = bloco.linhas().get(i);
            String s = ComoFuncionaNumeros.limpo(base.t(linha.chave(), nums.args(linha.args())));
            // The space goes only between lines, so the result has no leading separator.
            if (out.length() > 0) out.append(' ');
            out.append(s);
        }
        return out.toString();
    }
}
