/*
 * Turns a `Quadro` snapshot into two `Formulario` layouts: the queue or published list on the
 * left, and details plus decision controls for the chosen arena on the right. It then paints both
 * frames and forms into one list of click targets. The screen measures the forms built by
 * `esquerda` and `direita` first, then passes the results to `desenhar`. All three use `escolhida`
 * to find the selected row, so the list highlight, the detail panel and the frame title always
 * refer to the same arena. The `Ui` state is read here and written by the screen.
 */
package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.arenas.rede.MensagemVista;
import com.dragonminez.champions.arenas.rede.RevisaoLinha;
import com.dragonminez.champions.arenas.rede.RevisaoVista;
import com.dragonminez.champions.torneio.cliente.TorneioFormato;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosLayout;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosPintor;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * Monta e pinta os painéis da fila de revisão das arenas: a lista à esquerda e a decisão sobre a
 * arena escolhida à direita.
 */
public final class RevisaoPintor {

    /**
     * The class holds only static helpers and nested types.
     */
    private RevisaoPintor() {}

    /** Estado de interação da fila. */
    public static final class Ui {
        /** {@code false} = fila de análise; {@code true} = arenas publicadas. */
        public boolean publicadas;
        /** Arena selecionada pelo id. Vazio escolhe a primeira visível. */
        public String sel = "";
        /** Primeiro clique confirmando a "forçar despublicação" (o segundo, em seguida, executa). */
        public boolean confirmandoForcar;
        /** Ação já enviada (botão em espera). */
        public String pendente;
        /**
         * This starts as true, so reject and unpublish stay disabled until the screen reports text
         * in the reason field.
         */
        public boolean semMotivo = true;
    }

    /**
     * Holds everything one frame needs. The screen fills every field before building or painting.
     */
    public static final class Quadro {
        public Molduras.Painel[] P;
        public RevisaoVista v;
        public Textos tx;
        public TorneiosLayout.Medida largura;
        public boolean compacto;
        public long agora;
        public ZoneId zona = ZoneId.systemDefault();
        public Ui ui = new Ui();
        public FormularioPintor.Estado e = new FormularioPintor.Estado();
        public int rolEsq;
        public int rolDir;
    }

    /** Fila ou publicadas conforme a aba escolhida, na ordem que o servidor mandou. */
    public static List<RevisaoLinha> lista(RevisaoVista v, boolean publicadas) {
        // A null view yields an empty immutable list, so `escolhida` returns null.
        if (v == null) {
            return List.of();
        }
        return publicadas ? v.publicadas() : v.fila();
    }

    /** A arena escolhida, validada contra a resposta atual. */
    public static RevisaoLinha escolhida(RevisaoVista v, Ui ui) {
        // This is a linear search by id. When `sel` is empty or missing, the first row is used, so
        // the result is null only when the active list is empty.
        List<RevisaoLinha> l = lista(v, ui.publicadas);
        for (RevisaoLinha r : l) {
            if (r.id().equals(ui.sel)) {
                return r;
            }
        }
        return l.isEmpty() ? null : l.get(0);
    }

    // --- lado esquerdo: a fila ----------------------------------------------------

    public static Formulario esquerda(Quadro q) {
        Textos tx = q.tx;
        Formulario f = new Formulario(q.largura, q.compacto);

        // The active tab's segment gets 1 and the other gets 0. Both labels show their list's size
        // whichever tab is active.
        f.linha(null)
                .segmento("aba:fila", tx.t("torneio.ui.revisao.fila", q.v.fila().size()),
                        q.ui.publicadas ? 0 : 1)
                .segmento("aba:pub", tx.t("torneio.ui.revisao.publicadas", q.v.publicadas().size()),
                        q.ui.publicadas ? 1 : 0);

        List<RevisaoLinha> l = lista(q.v, q.ui.publicadas);
        // An empty list produces only a note and no card row.
        if (l.isEmpty()) {
            f.nota(tx.t(q.ui.publicadas ? "torneio.ui.revisao.vazia.pub" : "torneio.ui.revisao.vazia"),
                    128);
            return f;
        }

        RevisaoLinha sel = escolhida(q.v, q.ui);
        Formulario.Linha g = f.linha(null);
        // The card height for three lines is computed once, so every card has the same height.
        int alt = f.alturaCartao(3);
        for (RevisaoLinha r : l) {
            String detalhe = tx.t("torneio.ui.comunidade.por", r.autor())
                    + " \u00b7 " + tx.t("torneio.ui.arenas.versao", r.versao())
                    + (r.revisao() ? " \u00b7 " + tx.t("torneio.ui.revisao.nova_versao") : "");
            // A non-positive send time omits the age, leaving only the size.
            String resumo = (r.enviadoMs() > 0L ? TextosComunidade.ha(tx, q.agora - r.enviadoMs()) + " \u00b7 " : "")
                    + TextosComunidade.tamanho(tx, r.tamX(), r.tamY(), r.tamZ());
            // The "lin:" prefix matches what `acionar` strips. Flags combine 32 for a revision row
            // with 1 for the selected row, so a selected revision row gets 33.
            g.cartao("lin:" + r.id(),
                    r.nome().isEmpty() ? r.id() : r.nome(),
                    detalhe,
                    resumo,
                    (r.revisao() ? 32 : 0)
                            | (sel != null && sel.id().equals(r.id()) ? 1 : 0),
                    9999, alt);
        }
        return f;
    }

    // --- lado direito: a decisão --------------------------------------------------

    public static Formulario direita(Quadro q) {
        Textos tx = q.tx;
        Formulario f = new Formulario(q.largura, q.compacto);
        // This is null only when the active list is empty, and then only a note is shown.
        RevisaoLinha r = escolhida(q.v, q.ui);
        if (r == null) {
            f.nota(tx.t(q.ui.publicadas ? "torneio.ui.revisao.vazia.pub" : "torneio.ui.revisao.vazia"),
                    128);
            return f;
        }

        f.linha(tx.t("torneio.ui.revisao.autor"))
                .texto(r.autor(), 0);
        f.linha(tx.t("torneio.ui.revisao.versao"))
                .texto(tx.t("torneio.ui.arenas.versao", r.versao())
                        + (r.revisao() ? " \u00b7 " + tx.t("torneio.ui.revisao.nova_versao.longo") : ""),
                        r.revisao() ? 32 : 0);
        // Formats, blocks, send time, note and warnings each appear only when present, so the row
        // count varies per arena.
        if (!r.formatos().isEmpty()) {
            f.linha(tx.t("torneio.ui.arenas.formatos.rotulo"))
                    .texto(TextosComunidade.formatosArena(tx, r.formatos()), 0);
        }
        f.linha(tx.t("torneio.ui.arenas.tamanho"))
                .texto(TextosComunidade.tamanho(tx, r.tamX(), r.tamY(), r.tamZ()), 0);
        if (r.blocos() > 0) {
            f.linha(tx.t("torneio.ui.revisao.blocos"))
                    .texto(tx.t("torneio.ui.revisao.blocos.valor", r.blocos()), 0);
        }
        if (r.enviadoMs() > 0L) {
            f.linha(tx.t("torneio.ui.revisao.enviada"))
                    .texto(TextosComunidade.ha(tx, q.agora - r.enviadoMs())
                            + " \u00b7 " + TorneioFormato.quando(tx, r.enviadoMs(), q.agora, q.zona), 0);
        }
        f.linha(tx.t("torneio.ui.revisao.origem"))
                .texto(tx.t("torneio.ui.revisao.origem.valor", r.origemDim(),
                        r.origemX(), r.origemY(), r.origemZ()), 0);
        if (!r.observacao().isEmpty()) {
            f.linha(tx.t("torneio.ui.revisao.obs"))
                    .texto(r.observacao(), 0);
        }
        if (!r.avisos().isEmpty()) {
            f.secao(tx.t("torneio.ui.revisao.avisos"));
            for (MensagemVista m : r.avisos()) {
                // Each warning gets flag 16 when it is an error and 32 otherwise.
                f.nota(TextosComunidade.mensagem(tx, m), m.erro() ? 16 : 32);
            }
        }

        // Abrir e ir até a arena ficam sempre disponíveis.
        f.linha(null)
                .botao("ver", tx.t("torneio.ui.revisao.ver"), pendente(q.ui, "ver") ? 2 : 0)
                .botao("ir", tx.t("torneio.ui.revisao.ir"), pendente(q.ui, "ir") ? 2 : 0);
        f.nota(tx.t("torneio.ui.revisao.ver.dica"), 128);

        // The queue tab offers approve and reject. The published tab offers unpublish and force.
        if (!q.ui.publicadas) {
            // Análise: aprovar (com recado) ou rejeitar (motivo obrigatório).
            f.secao(tx.t("torneio.ui.revisao.aprovar.titulo"));
            f.linha(null).campo("campo:recado", tx.t("torneio.ui.revisao.recado"), 0, 80);
            f.linha(null).botao("aprovar",
                    rotulo(tx, q.ui, "aprovar", "torneio.ui.revisao.aprovar"),
                    pendente(q.ui, "aprovar") ? 2 : 4);
            f.secao(tx.t("torneio.ui.revisao.rejeitar.titulo"));
            motivos(f, q);
            f.linha(null).botao("rejeitar",
                    rotulo(tx, q.ui, "rejeitar", "torneio.ui.revisao.rejeitar"),
                    q.ui.semMotivo || pendente(q.ui, "rejeitar") ? 2 : 8);
        } else {
            // Publicada: despublicar ou forçar a despublicação.
            f.secao(tx.t("torneio.ui.revisao.despublicar.titulo"));
            motivos(f, q);
            // The same reason check gates both buttons.
            boolean off = q.ui.semMotivo;
            f.linha(null).botao("despublicar",
                    rotulo(tx, q.ui, "despublicar", "torneio.ui.revisao.despublicar"),
                    off || pendente(q.ui, "despublicar") ? 2 : 8)
                    .botao("forcar",
                            tx.t(q.ui.confirmandoForcar ? "torneio.ui.revisao.forcar.confirmar"
                                    : "torneio.ui.revisao.forcar"),
                            off || pendente(q.ui, "forcar") ? 2 : 8);
            f.nota(tx.t("torneio.ui.revisao.forcar.dica"), 128);
        }
        return f;
    }

    /** Campo do motivo e os motivos rápidos clicáveis, que o preenchem sem digitar. */
    private static void motivos(Formulario f, Quadro q) {
        // Both tabs use the same field id, so typed text carries over unless the screen clears it.
        f.linha(null).campo("campo:motivo",
                q.tx.t(q.ui.publicadas ? "torneio.ui.revisao.despublicar.motivo"
                        : "torneio.ui.revisao.motivo"), 0, 80);
        List<String> rap = q.v.motivosRapidos();
        if (rap.isEmpty()) {
            return;
        }
        Formulario.Linha l = f.linha(null);
        for (int i = 0; i < rap.size(); i++) {
            // The segment index matches the one `acionar` parses back into `motivosRapidos`.
            l.segmento("motivo:" + i, rap.get(i), 0);
        }
    }

    static boolean pendente(Ui ui, String id) {
        // When nothing is pending, `ui.pendente` is null and this returns false.
        return id.equals(ui.pendente);
    }

    static String rotulo(Textos tx, Ui ui, String id, String chave) {
        return pendente(ui, id) ? tx.t("torneio.ui.acao.enviando") : tx.t(chave);
    }

    // --- pintura ------------------------------------------------------------------

    public static List<TorneiosPintor.Alvo> desenhar(Pincel p, Quadro q,
                                                     Formulario.Resultado resEsq, Formulario.Resultado resDir) {
        List<TorneiosPintor.Alvo> alvos = new ArrayList<>();
        Textos tx = q.tx;
        Molduras.desenhar(p, q.P[0], tx.t("torneio.ui.revisao.painel"), -1473444, -1774093);

        RevisaoLinha r = escolhida(q.v, q.ui);
        // The title falls back to the id when the name is empty, and to a generic label when
        // nothing is selected.
        String titulo = r == null ? tx.t("torneio.ui.arenas.detalhes")
                : (r.nome().isEmpty() ? r.id() : r.nome());
        String dir = r == null ? ""
                : (r.revisao() ? tx.t("torneio.ui.revisao.nova_versao") : TextosComunidade.status(tx, r.status()));
        // A revision row gets its own color first. Otherwise the color depends on the active tab.
        int cor = r != null && r.revisao() ? -1461412 : (q.ui.publicadas ? -7156824 : -7561812);
        Molduras.desenhar(p, q.P[1], titulo, -1473444, -1774093, dir, cor);

        // Both forms append into the same `alvos` list, right panel first, each with its own
        // scroll offset.
        FormularioPintor.desenhar(p, resDir, PainelAnfitriaoPintor.area(q.P[1]), q.rolDir, q.e, alvos);
        FormularioPintor.desenhar(p, resEsq, PainelAnfitriaoPintor.area(q.P[0]), q.rolEsq, q.e, alvos);
        return alvos;
    }
}
