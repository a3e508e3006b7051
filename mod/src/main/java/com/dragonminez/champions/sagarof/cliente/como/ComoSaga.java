package com.dragonminez.champions.sagarof.cliente.como;

import com.dragonminez.champions.sagarof.cliente.dados.SagaEstado;
import com.dragonminez.champions.sagarof.cliente.kit.Ir;
import com.dragonminez.champions.sagarof.cliente.kit.Numeros;
import com.dragonminez.champions.sagarof.cliente.kit.RecorteSaga;
import com.dragonminez.champions.sagarof.cliente.kit.Teclas;
import com.dragonminez.champions.sagarof.cliente.kit.TextosSaga;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** O manual "Como Jogar", em dados puros: assuntos com entradas; cada entrada diz para onde o salto leva (destino).
 *  As teclas e numeros entram ja formatados (a tela nunca calcula regra).  */
public final class ComoSaga {

    /** Identificadores dos assuntos do manual — chave de idioma sagaui.como.<id> e icone na lista esquerda.  */
    public static final String TROCA = "troca", MAESTRIA = "maestria",
            CAJADO = "cajado", ARVORE = "arvore", ULTIMATES = "ultimates", CODICE = "codice", DICAS = "dicas";

    private ComoSaga() {
    }

    public record Entrada(String id, String titulo, String texto, String teclas, String destino) {
    }

    public record Assunto(String id, String nome, String frase, int cor, List<Entrada> entradas) {
    }

    /** Uma dica viva em dados puros: duas linhas, a tecla e o destino.  */
    public record Dica(String id, String linha1, String linha2, String tecla, String destino) {
    }

    /** Tudo que o manual precisa para formatar suas frases.  */
    public record Contexto(TextosSaga t, Teclas teclas, RecorteSaga recorte, SagaEstado.NumerosII ii, List<Dica> dicas) {
    }

    /** A fonte das dicas vivas; por padrao, nenhuma dica.  */
    private static Supplier<List<Dica>> fonte = List::of;

    /**
     * A null supplier puts back the empty default, so dicas() never calls through a null source.
     */
    public static void instalarDicas(Supplier<List<Dica>> supplier) {
        fonte = supplier == null ? List::of : supplier;
    }

    /** As dicas vivas neste instante. Uma fonte ruim nao derruba o manual.  */
    public static List<Dica> dicas() {
        try {
            // The source is called again on every request, so the tips reflect the moment they are
            // read.
            List<Dica> vistas = fonte.get();
            // A null list becomes empty. The copy keeps later changes to the source list out of
            // the manual. A null element makes List.copyOf throw, and that is caught below as
            // well.
            return vistas == null ? List.of() : List.copyOf(vistas);
        } catch (RuntimeException | LinkageError ruim) {
            // Any runtime or linkage failure in the source yields no tips instead of an exception.
            return List.of();
        }
    }

    /** O assunto embutido numa chave como {@code "ultimates.ato"} (ultimates, entrada ato); chave sem
     *  ponto e ela mesma um assunto.  */
    public static String assunto(String chave) {
        // Splits at the first dot: "ultimates.ato" gives "ultimates", "a.b.c" gives "a". A null
        // key gives "".
        int ponto = chave == null ? -1 : chave.indexOf('.');
        return chave == null ? "" : ponto < 0 ? chave : chave.substring(0, ponto);
    }

    /** A parte de entrada da mesma chave ("" quando nao ha ponto).  */
    public static String entrada(String chave) {
        // Everything after the first dot: "a.b.c" gives "b.c". A null key or a key without a dot
        // gives "".
        int ponto = chave == null ? -1 : chave.indexOf('.');
        return ponto < 0 ? "" : chave.substring(ponto + 1);
    }

    /**
     * Subjects come out in a fixed order: troca, maestria, cajado, arvore, ultimates, codice, then
     * dicas only when tips exist. Null keys, cut or numbers fall back to their defaults, but c.t()
     * has no fallback.
     */
    public static List<Assunto> montar(Contexto c) {
        List<Assunto> assuntos = new ArrayList<>();
        TextosSaga t = c.t();
        Teclas k = c.teclas() == null ? Teclas.PADRAO : c.teclas();
        RecorteSaga r = c.recorte() == null ? RecorteSaga.PADRAO : c.recorte();
        SagaEstado.NumerosII n = c.ii() == null ? SagaEstado.NumerosII.NENHUM : c.ii();

        // —— Troca de forma —— //
        Monte troca = new Monte(t, TROCA, 0xFF7FD4FF);
        troca.e("oque", "", "");
        // A frase segue as teclas configuradas: nenhuma, so a de acao, so a da troca, ou as duas.
        String nomeAcento = Teclas.nome(t, k.acao()), nomeTras = Teclas.nome(t, k.trocaDivina());
        if (k.acao().isEmpty() && k.trocaDivina().isEmpty()) {
            // Only when no key is bound does the entry link to "controles". With the swap key
            // bound it has no link.
            troca.texto("como", t.t(troca.chave("como") + ".sem"), "", "controles");
        } else if (k.trocaDivina().isEmpty()) {
            troca.texto("como", t.t(troca.chave("como") + ".t", nomeAcento), k.acao(), "controles");
        } else if (k.acao().isEmpty()) {
            troca.texto("como", t.t(troca.chave("como") + ".tecla", nomeTras), k.trocaDivina(), "");
        } else {
            troca.texto("como", t.t(troca.chave("como") + ".duas", nomeTras, nomeAcento), k.trocaDivina(), "");
        }
        troca.e("custo", "", "formas");
        troca.e("marca", "", "");
        // The stored duration goes through Numeros.num, while segurar and desperto below pass
        // their raw ints.
        troca.texto("guardado", t.t(troca.chave("guardado") + ".t", Numeros.num(t, r.guardadoS)), "", "");
        troca.e("deixa", k.defesa(), "");
        troca.e("resquicio", "", "");
        troca.e("selo", "", "");
        assuntos.add(troca.pronto());

        // —— Maestria —— //
        Monte mestria = new Monte(t, MAESTRIA, 0xFFEBC568);
        mestria.e("rito", "", "rito");
        mestria.e("maestria", "", "formas:proezas");
        mestria.e("proezas", "", "formas:proezas");
        // The ".sem" wording covers a ceiling of zero or less.
        if (n.teto() > 0) mestria.texto("teto", t.t(mestria.chave("teto") + ".t", Numeros.num(t, n.teto())), "", "");
        else mestria.texto("teto", t.t(mestria.chave("teto") + ".sem"), "", "");
        mestria.e("lapidacao", "", CAJADO);
        // Only positive milestones are listed. {10, 0, 25} gives "10, 25", and an all-zero or null
        // array gives "" and the ".sem" wording.
        String marcos = marcos(n.marcos());
        mestria.texto("marcos", marcos.isEmpty() ? t.t(mestria.chave("marcos") + ".sem") : t.t(mestria.chave("marcos") + ".t", marcos), "", ARVORE);
        mestria.texto("segurar", n.segurar() > 0 ? t.t(mestria.chave("segurar") + ".t", n.segurar()) : t.t(mestria.chave("segurar") + ".sem"), "", Ir.forma(2));
        mestria.texto("desperto", n.desperto() > 0 ? t.t(mestria.chave("desperto") + ".t", n.desperto()) : t.t(mestria.chave("desperto") + ".sem"), "", "");
        assuntos.add(mestria.pronto());

        // —— Cajado —— //
        Monte cajado = new Monte(t, CAJADO, 0xFF7FD4FF);
        cajado.e("exercicios", "", CAJADO);
        cajado.e("exames", "", CAJADO);
        cajado.e("notas", "", "");
        cajado.e("relatorio", "", "");
        cajado.e("rodada", "", "");
        cajado.e("capricho", "", "");
        cajado.e("pedido", "", "recordes");
        cajado.e("estrelas", "", "");
        assuntos.add(cajado.pronto());

        // —— Arvore —— //
        Monte arvore = new Monte(t, ARVORE, 0xFFEBC568);
        arvore.e("pd", "", "");
        arvore.e("aneis", "", CAJADO);
        arvore.e("aprender", "", "");
        arvore.e("demo", "", "");
        // Sem tecla na vaga1 a frase e ".sem"; com vaga2 propria, as duas teclas; senao a vaga1 com a tecla de tras.
        String nomeC0 = Teclas.nome(t, k.vaga1());
        if (k.vaga1().isEmpty()) arvore.texto("habilidades", t.t(arvore.chave("habilidades") + ".sem"), "", "controles");
        else if (k.vaga2Propria()) arvore.texto("habilidades", t.t(arvore.chave("habilidades") + ".duas", nomeC0, Teclas.nome(t, k.vaga2())), k.vaga1(), "");
        else arvore.texto("habilidades", t.t(arvore.chave("habilidades") + ".t", nomeC0, Teclas.nome(t, k.tras()), nomeC0), k.vaga1(), "");
        arvore.e("preceitos", "", "");
        arvore.e("doutrina", "", "");
        arvore.e("ultimates", "", ULTIMATES);
        assuntos.add(arvore.pronto());

        // —— Ultimates —— //
        Monte arvoreDivinas = new Monte(t, ULTIMATES, 0xFFEBC568);
        arvoreDivinas.e("quatro", "", ULTIMATES);
        arvoreDivinas.e("aprender", "", ARVORE);
        arvoreDivinas.e("equipar", "", ULTIMATES);
        if (k.tecnica().isEmpty()) arvoreDivinas.texto("usar", t.t(arvoreDivinas.chave("usar") + ".sem"), "", "controles");
        else arvoreDivinas.texto("usar", t.t(arvoreDivinas.chave("usar") + ".t", Teclas.nome(t, k.tecnica())), k.tecnica(), "");
        // Entradas gerais: titulo e texto vem da chave propria, se houver, senao da chave do manual.
        arvoreDivinas.geral("familia", "", "", "");
        arvoreDivinas.geral("ato", "ultimates_divinas.ato.nome", "ultimates_divinas.ato.desc", Ir.forma(2));
        arvoreDivinas.geral("fica", "", "", "");
        arvoreDivinas.geral("choque", "ultimates_divinas.choque.nome", "ultimates_divinas.choque.desc", "");
        assuntos.add(arvoreDivinas.pronto());

        // —— Codice —— //
        Monte codice = new Monte(t, CODICE, 0xFF7FD4FF);
        codice.e("recordes", "", "recordes");
        codice.e("pedido", "", "");
        codice.e("reprise", "", "reprise");
        codice.e("regra", "", "");
        codice.e("estrelas", "", "");
        assuntos.add(codice.pronto());

        // —— Dicas (assunto dinamico) —— //
        if (c.dicas() != null && !c.dicas().isEmpty()) {
            java.util.List<Entrada> dicasVivas = new ArrayList<>();
            for (Dica d : c.dicas()) {
                // Null lines, key or destination become "", so the painter can call isEmpty on
                // them. The id is passed as given.
                dicasVivas.add(new Entrada(d.id(), texto(d.linha1()), texto(d.linha2()), texto(d.tecla()), texto(d.destino())));
            }
            assuntos.add(new Assunto(DICAS, t.t("sagaui.como.dicas"), t.t("sagaui.como.dicas.frase"), 0xFFEBC568, dicasVivas));
        }
        return assuntos;
    }

    private static String texto(String valor) {
        return valor == null ? "" : valor;
    }

    private static String marcos(int[] marcos) {
        StringBuilder sb = new StringBuilder();
        // The separator is added only before the second and later values, so there is no leading
        // comma.
        if (marcos != null) for (int m : marcos) if (m > 0) sb.append(sb.length() == 0 ? "" : ", ").append(m);
        return sb.toString();
    }

    /** Montador: "sagaui.como.<assunto>.<entrada>" traduz o titulo da entrada; com ".t", o texto.  */
    private static final class Monte {
        private final TextosSaga t;
        private final String id;
        private final int cor;
        private final java.util.List<Entrada> entradas = new ArrayList<>();

        Monte(TextosSaga t, String id, int cor) {
            this.t = t;
            this.id = id;
            this.cor = cor;
        }

        String chave(String entrada) {
            return "sagaui.como." + id + "." + entrada;
        }

        void e(String entrada, String teclas, String destino) {
            // The entry id serves as both the title key and, with ".t", the text key.
            texto(entrada, t.t(chave(entrada) + ".t"), teclas, destino);
        }

        void geral(String titulo, String chaveTitulo, String chaveTexto, String destino) {
            // The id here is the title argument itself, and these entries never carry a key.
            entradas.add(new Entrada(titulo, t.primeira(chaveTitulo, chave(titulo)), t.primeira(chaveTexto, chave(titulo) + ".t"), "", destino));
        }

        void texto(String titulo, String texto, String teclas, String destino) {
            entradas.add(new Entrada(titulo, t.t(chave(titulo)), texto, teclas, destino));
        }

        Assunto pronto() {
            // Copies the entries, so the subject does not change if this builder gets more entries
            // later.
            return new Assunto(id, t.t("sagaui.como." + id), t.t("sagaui.como." + id + ".frase"), cor, java.util.List.copyOf(entradas));
        }
    }
}
