/*
 * Builds and paints the author's own-arenas screen from one shared Quadro. esquerda builds a
 * Formulario with the catalog cards (the draft plus each submitted arena), quota notes and a
 * create form. direita builds the panel for whatever entry selecao resolves: the draft editor or a
 * submitted arena's details and actions. desenhar frames both panels and renders the two results
 * already laid out from those forms, gathering click targets into one list. Ui carries the
 * requested selection, the confirmation flags and the id of an action in flight, and every method
 * re-resolves the selection so a stale id never reaches the layout.
 */
package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.arenas.comum.ArenasIds;
import com.dragonminez.champions.arenas.rede.ArenaMinhaLinha;
import com.dragonminez.champions.arenas.rede.MensagemVista;
import com.dragonminez.champions.arenas.rede.MinhasArenasVista;
import com.dragonminez.champions.arenas.rede.RascunhoVista;
import com.dragonminez.champions.torneio.cliente.TorneioFormato;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosLayout;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosPintor;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * As arenas do autor:
 *  - esquerda: o catálogo (rascunho + arenas enviadas) e o formulário de criar;
 *  - direita: o painel da selecionada (limites, pisos, marcadores, formatos,
 *    problemas, enviar) ou os detalhes e ações da arena enviada.
 */
public final class MinhasArenasPintor {
    /**
     * Pseudo-id for the draft: it is a valid value of Ui.sel and also forms the card id
     * "lin:rascunho" in the catalog.
     */
    public static final String RASCUNHO = "rascunho";
    /**
     * Passed as the same argument to every catalog cartao call, for the draft and for each arena
     * alike.
     */
    public static final int UMA_COLUNA = 9999;

    private MinhasArenasPintor() {
    }

    /** Estado dos botões/seleção. */
    public static final class Ui {
        /**
         * Requested selection, which may be stale or empty; every reader passes it through selecao
         * before use.
         */
        public String sel = "";
        /**
         * While set, the descartar button shows its confirm text instead of the normal label;
         * apagar works the same way through confirmandoApagar.
         */
        public boolean confirmandoDescartar;
        public boolean confirmandoApagar;
        /** Ação em curso — feedback de "enviando" do botão. */
        public String pendente;
        /** A arena aberta está em modo teste (botão vira "Sair do teste"). */
        public boolean testando;
    }

    /** Entradas do desenho com defaults neutros. */
    public static final class Quadro {
        /**
         * Index 0 is the left (catalog) panel and index 1 the right (detail) panel, as desenhar
         * uses them.
         */
        public Molduras.Painel[] P;
        public MinhasArenasVista v;
        public Textos tx;
        public TorneiosLayout.Medida largura;
        public boolean compacto;
        /**
         * Current time in epoch milliseconds, compared with proximoEnvioMs and handed to
         * TorneioFormato.quando.
         */
        public long agora;
        public ZoneId zona = ZoneId.systemDefault();
        public Ui ui = new Ui();
        public FormularioPintor.Estado e = new FormularioPintor.Estado();
        /**
         * Scroll offsets for the left and right forms, passed straight to
         * FormularioPintor.desenhar.
         */
        public int rolEsq;
        public int rolDir;
    }

    /** Id da seleção válida dada a vista atual. */
    public static String selecao(MinhasArenasVista v, String pedido) {
        // With no view there is nothing to select, and arena() likewise returns null for a null
        // view.
        if (v == null) return "";
        // The draft id is only honoured while a draft exists; otherwise "rascunho" is checked
        // against the arena ids and then falls through to the fallback below.
        if (RASCUNHO.equals(pedido) && v.rascunho() != null) return RASCUNHO;
        for (ArenaMinhaLinha a : v.arenas()) {
            if (a.id().equals(pedido)) return pedido;
        }
        // Pedido fora do catálogo — cai no rascunho, senão na 1ª.
        if (v.rascunho() != null) return RASCUNHO;
        return v.arenas().isEmpty() ? "" : v.arenas().get(0).id();
    }

    public static ArenaMinhaLinha arena(MinhasArenasVista v, String id) {
        if (v == null) return null;
        for (ArenaMinhaLinha a : v.arenas()) {
            if (a.id().equals(id)) return a;
        }
        return null;
    }

    /**
     * Maps a status to a mark value for cartao and texto. The values 16, 32, 64 and 128 are
     * distinct single bits, so the catalog can OR in bit 1 for the selected card without clashing;
     * unknown statuses get 128.
     */
    static int marcaStatus(String st) {
        return switch (st) {
            case "pendente" -> 32;
            case "aprovado" -> 64;
            case "rejeitado" -> 16;
            default -> 128;
        };
    }

    /* ---------- formulário: catálogo + criar ---------- */

    public static Formulario esquerda(Quadro q) {
        var tx = q.tx;
        MinhasArenasVista v = q.v;
        Formulario f = new Formulario(q.largura, q.compacto);
        // The blocking reason appears only when sending is disallowed and a reason key is present.
        if (!v.podeEnviar() && !v.bloqueio().isEmpty()) {
            f.nota(TextosComunidade.chave(tx, v.bloqueio(), v.bloqueioArgs()), 16);
        }
        // Quota lines appear when either limit is positive, e.g. 2 of 3 pending and 5 of 10 total.
        if (v.maxPendentes() > 0 || v.maxTotal() > 0) {
            f.nota(tx.t("torneio.ui.arenas.pendentes", v.pendentes(), v.maxPendentes()), 128);
            f.nota(tx.t("torneio.ui.arenas.total", v.total(), v.maxTotal()), 128);
        }
        // The countdown is the remaining gap, e.g. proximoEnvioMs 90000 ms past agora formats a
        // duration of 90000 ms; once the time has passed the note disappears.
        if (v.proximoEnvioMs() > q.agora) {
            f.nota(tx.t("torneio.ui.arenas.proximo", TorneioFormato.duracao(tx, v.proximoEnvioMs() - q.agora)),
                    32);
        }

        String sel = selecao(v, q.ui.sel);
        // Every card gets the height of a three-line card, matching the title, status and detail
        // strings each cartao receives.
        int alt = f.alturaCartao(3);
        var lCat = f.linha(null);
        RascunhoVista r = v.rascunho();
        if (r != null) {
            lCat.cartao("lin:" + RASCUNHO,
                    r.nome().isEmpty() ? tx.t("torneio.ui.arenas.sem_nome") : r.nome(),
                    tx.t("torneio.ui.arenas.rascunho.status"),
                    tx.t("torneio.ui.arenas.rascunho.resumo", r.marcadores().size())
                            + (r.caixa() ? " · " + TextosComunidade.tamanho(
                            tx, r.tamX(), r.tamY(), r.tamZ()) : ""),
                    32 | (RASCUNHO.equals(sel) ? 1 : 0), UMA_COLUNA, alt);
        }
        for (ArenaMinhaLinha a : v.arenas()) {
            String det = tx.t("torneio.ui.arenas.versao", a.versao());
            if (!a.formatos().isEmpty()) {
                det += " · " + TextosComunidade.formatosArena(tx, a.formatos());
            }
            // A pending revision is appended to the status text, so an approved arena with a new
            // version under review shows both.
            String st = TextosComunidade.status(tx, a.status())
                    + (a.revisaoPendente() ? " · " + tx.t("torneio.ui.arenas.nova_versao.curto") : "");
            // Unnamed arenas fall back to their id as the card title.
            lCat.cartao("lin:" + a.id(), a.nome().isEmpty() ? a.id() : a.nome(), st, det,
                    marcaStatus(a.status()) | (a.id().equals(sel) ? 1 : 0), UMA_COLUNA, alt);
        }
        if (r == null && v.arenas().isEmpty()) {
            f.nota(tx.t("torneio.ui.arenas.vazio"), 128);
        }

        // The create form appears only while no draft exists, so at most one draft is offered at a
        // time.
        if (r == null) {
            f.secao(tx.t("torneio.ui.arenas.nova"));
            // In every conditional flag on this screen, 2 is the value used for the disabled case,
            // here when sending is not allowed.
            f.linha(null).campo("campo:nova", tx.t("torneio.ui.arenas.nova.nome"),
                    v.podeEnviar() ? 0 : 2, 80);
            f.linha(null).botao("nova", rotulo(tx, q.ui, "nova", "torneio.ui.arenas.nova.botao"),
                    v.podeEnviar() && !pendente(q.ui, "nova")
                            ? 4 : 2);
            f.nota(tx.t("torneio.ui.arenas.nova.dica"), 128);
        }
        return f;
    }

    /** Se a ação está em curso (o clique já foi despachado). */
    static boolean pendente(Ui ui, String id) {
        // A null pendente never matches, because id.equals(null) is false.
        return id.equals(ui.pendente);
    }

    static String rotulo(Textos tx, Ui ui, String id, String chave) {
        // While the action is in flight, the label is replaced by the shared "sending" text so a
        // repeat click is visibly pending.
        return pendente(ui, id) ? tx.t("torneio.ui.acao.enviando") : tx.t(chave);
    }

    /* ---------- formulário: editor da selecionada ---------- */

    public static Formulario direita(Quadro q) {
        Formulario f = new Formulario(q.largura, q.compacto);
        String sel = selecao(q.v, q.ui.sel);
        if (RASCUNHO.equals(sel)) {
            rascunho(f, q);
        } else {
            ArenaMinhaLinha a = arena(q.v, sel);
            if (a != null) arena(f, q, a);
            else f.nota(q.tx.t("torneio.ui.arenas.escolha"), 128);
        }
        // Any last-result messages are appended under whichever branch above was drawn.
        resultado(f, q);
        return f;
    }

    private static void rascunho(Formulario f, Quadro q) {
        var tx = q.tx;
        MinhasArenasVista v = q.v;
        RascunhoVista r = v.rascunho();

        f.linha(tx.t("torneio.ui.arenas.nome"))
                .campo("campo:nomeRascunho", tx.t("torneio.ui.arenas.nova.nome"), 0, 80);
        // A non-empty editando value adds a warning note above the box section.
        if (!r.editando().isEmpty()) {
            f.nota(tx.t("torneio.ui.arenas.editando"), 32);
        }

        f.secao(tx.t("torneio.ui.arenas.caixa"));
        f.linha(tx.t("torneio.ui.arenas.tamanho")).texto(r.caixa()
                ? TextosComunidade.tamanho(tx, r.tamX(), r.tamY(), r.tamZ())
                : tx.t("torneio.ui.arenas.caixa.falta"), r.caixa() ? 0 : 32);
        // Only the X limit gates this line, but the note shows all three maximum dimensions.
        if (v.tamMaxX() > 0) {
            f.linha("").texto(tx.t("torneio.ui.arenas.caixa.max",
                    TextosComunidade.tamanho(tx, v.tamMaxX(), v.tamMaxY(), v.tamMaxZ())),
                    128);
        }
        f.linha("")
                .botao("canto:modelo:1", tx.t("torneio.ui.arenas.canto1"), 0)
                .botao("canto:modelo:2", tx.t("torneio.ui.arenas.canto2"), 0)
                .botao("limites", tx.t("torneio.ui.arenas.limites"), r.caixa() ? 0 : 2);

        f.linha(tx.t("torneio.ui.arenas.piso")).texto(r.pisos() > 0
                ? tx.t("torneio.ui.arenas.piso.valor", r.pisos())
                : tx.t("torneio.ui.arenas.piso.nenhum"), r.pisos() > 0 ? 0 : 32);
        f.linha("")
                .botao("canto:piso:1", tx.t("torneio.ui.arenas.piso1"), 0)
                .botao("canto:piso:2", tx.t("torneio.ui.arenas.piso2"), 0)
                .botao("piso:add", tx.t("torneio.ui.arenas.piso.juntar"), 0)
                .botao("piso:tirar", tx.t("torneio.ui.arenas.piso.tirar"), r.pisos() > 0 ? 0 : 2);

        if (!v.marcadoresPermitidos().isEmpty()) {
            f.secao(tx.t("torneio.ui.arenas.marcadores", r.marcadores().size()));
            var lm = f.linha(null);
            // Two passes: the first measures the widest switch label plus 6, with 60 as a floor,
            // and the second adds the switches. E.g. labels 48 and 70 wide give max(60, 54, 76) =
            // 76 as the grid column width.
            int maior = 60;
            for (String m : v.marcadoresPermitidos()) {
                maior = Math.max(maior, f.larguraInterruptor(TextosComunidade.marcador(tx, m)) + 6);
            }
            for (String m : v.marcadoresPermitidos()) {
                lm.interruptor("mk:" + m, TextosComunidade.marcador(tx, m),
                        r.marcadores().contains(m), 0);
            }
            lm.grade(maior);
            f.nota(tx.t("torneio.ui.arenas.marcar.dica"), 128);
        }

        f.secao(tx.t("torneio.ui.arenas.formatos"));
        var lf = f.linha(null);
        // Every known format is always listed; a switch starts on when the draft already contains
        // that format.
        for (String fm : ArenasIds.FORMATOS) {
            lf.interruptor("af:" + fm, TextosComunidade.formatoArena(tx, fm),
                    r.formatos().contains(fm), 0);
        }

        f.secao(tx.t("torneio.ui.arenas.conferir"));
        // Error messages (mark 16) set erro and block sending below; warnings (mark 32) are shown
        // but do not.
        boolean erro = false;
        if (r.problemas().isEmpty()) {
            f.nota(tx.t("torneio.ui.arenas.ok"), 64);
        }
        for (MensagemVista m : r.problemas()) {
            f.nota(TextosComunidade.mensagem(tx, m), m.erro() ? 16 : 32);
            erro |= m.erro();
        }

        boolean espera = v.proximoEnvioMs() > q.agora;
        // Sending needs all four conditions at once: permission, no cooldown, no error message,
        // and no send already in flight.
        boolean pode = v.podeEnviar() && !espera && !erro && !pendente(q.ui, "enviar");
        f.linha(null)
                .botao("kit", tx.t("torneio.ui.arenas.kit"), 0)
                .botao("enviar", rotulo(tx, q.ui, "enviar", "torneio.ui.arenas.enviar"),
                        pode ? 4 : 2)
                .botao("descartar", tx.t(q.ui.confirmandoDescartar
                        ? "torneio.ui.arenas.descartar.confirmar" : "torneio.ui.arenas.descartar"),
                        8);
        if (espera) {
            f.nota(tx.t("torneio.ui.arenas.proximo", TorneioFormato.duracao(tx, v.proximoEnvioMs() - q.agora)),
                    128);
        }
    }

    private static void arena(Formulario f, Quadro q, ArenaMinhaLinha a) {
        var tx = q.tx;
        f.linha(tx.t("torneio.ui.arenas.status")).texto(TextosComunidade.status(tx, a.status()),
                marcaStatus(a.status()));
        f.linha(tx.t("torneio.ui.revisao.versao")).texto(tx.t("torneio.ui.arenas.versao", a.versao()), 0);
        if (!a.formatos().isEmpty()) {
            f.linha(tx.t("torneio.ui.arenas.formatos.rotulo"))
                    .texto(TextosComunidade.formatosArena(tx, a.formatos()), 0);
        }
        f.linha(tx.t("torneio.ui.arenas.tamanho")).texto(
                TextosComunidade.tamanho(tx, a.tamX(), a.tamY(), a.tamZ()), 0);
        if (a.atualizadoMs() > 0) {
            f.linha(tx.t("torneio.ui.arenas.atualizada"))
                    .texto(TorneioFormato.quando(tx, a.atualizadoMs(), q.agora, q.zona), 0);
        }
        if (!a.observacao().isEmpty()) {
            // For a rejected arena the observation is labelled as the reason and marked 16;
            // otherwise it is shown as a plain note.
            boolean rej = "rejeitado".equals(a.status());
            f.linha(tx.t(rej ? "torneio.ui.arenas.motivo" : "torneio.ui.arenas.recado"))
                    .texto(a.observacao(), rej ? 16 : 0);
        }
        if (a.revisaoPendente()) {
            f.nota(tx.t("torneio.ui.arenas.nova_versao"), 32);
        }
        // An arena listed as in use gets a note naming its users, and this flag also disables
        // apagar.
        boolean emUso = !a.usadaPor().isEmpty();
        if (emUso) {
            f.nota(tx.t("torneio.ui.arenas.em_uso", String.join(", ", a.usadaPor())), 512);
        }
        // Ações: testar, editar nova versão, retirar se ainda está na curadoria,
        // apagar (bloqueado se em uso).
        var l = f.linha(null);
        // In test mode the test button is swapped for the leave-test button, always shown with 4.
        if (q.ui.testando) {
            l.botao("sairteste", rotulo(tx, q.ui, "sairteste", "torneio.ui.arenas.sair_teste"),
                    4);
        } else {
            l.botao("testar", rotulo(tx, q.ui, "testar", "torneio.ui.arenas.testar"),
                    pendente(q.ui, "testar") ? 2 : 0);
        }
        // Editing is disabled while a draft exists or an edit request is in flight.
        l.botao("editar", rotulo(tx, q.ui, "editar", "torneio.ui.arenas.editar"),
                q.v.rascunho() == null && !pendente(q.ui, "editar") ? 0 : 2);
        // Withdrawing is offered only while the arena or a new version of it is pending; the label
        // picks the version wording when a revision is pending.
        if ("pendente".equals(a.status()) || a.revisaoPendente()) {
            l.botao("retirar", rotulo(tx, q.ui, "retirar", a.revisaoPendente()
                    ? "torneio.ui.arenas.retirar.versao" : "torneio.ui.arenas.retirar"), 0);
        }
        l.botao("apagar", tx.t(q.ui.confirmandoApagar
                ? "torneio.ui.arenas.apagar.confirmar" : "torneio.ui.arenas.apagar"),
                emUso ? 2 : 8);
        // This hint appears in exactly the case where editar is disabled by an existing draft.
        if (q.v.rascunho() != null) {
            f.nota(tx.t("torneio.ui.arenas.editar.dica"), 128);
        }
    }

    private static void resultado(Formulario f, Quadro q) {
        // With no messages, no result section is added.
        if (q.v.ultimoResultado().isEmpty()) return;
        f.secao(q.tx.t("torneio.ui.arenas.resultado"));
        for (MensagemVista m : q.v.ultimoResultado()) {
            f.nota(TextosComunidade.mensagem(q.tx, m), m.erro() ? 16 : 32);
        }
    }

    /* ---------- desenho ---------- */

    public static List<TorneiosPintor.Alvo> desenhar(Pincel p, Quadro q, Formulario.Resultado fe,
                                                     Formulario.Resultado fd) {
        List<TorneiosPintor.Alvo> alvos = new ArrayList<>();
        var tx = q.tx;
        String sel = selecao(q.v, q.ui.sel);
        // Both frames use the same color pair; only the titles differ.
        Molduras.desenhar(p, q.P[0], tx.t("torneio.ui.arenas.painel"), -1473444, -1774093);
        String titulo;
        // The title follows the same resolution as direita, so the heading always matches the
        // panel contents.
        if (RASCUNHO.equals(sel)) {
            titulo = tx.t("torneio.ui.arenas.rascunho");
        } else {
            ArenaMinhaLinha a = arena(q.v, sel);
            titulo = a == null ? tx.t("torneio.ui.arenas.detalhes")
                    : (a.nome().isEmpty() ? a.id() : a.nome());
        }
        Molduras.desenhar(p, q.P[1], titulo, -1473444, -1774093);
        // Both forms append to the same alvos list and share q.e; the right form is drawn first,
        // so its targets come before the left form's in the returned list.
        FormularioPintor.desenhar(p, fd, PainelAnfitriaoPintor.area(q.P[1]), q.rolDir, q.e, alvos);
        FormularioPintor.desenhar(p, fe, PainelAnfitriaoPintor.area(q.P[0]), q.rolEsq, q.e, alvos);
        return alvos;
    }
}
