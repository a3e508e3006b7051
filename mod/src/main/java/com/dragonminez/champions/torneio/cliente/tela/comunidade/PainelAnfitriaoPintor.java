/*
 * Builds and paints the host panel of a community tournament from one shared Quadro. info() and
 * acoes() turn the Quadro into two Formulario layouts. desenhar() then frames three panels from
 * q.P (info, enrolled list, actions), lays the two form results into them and paints the list
 * itself. Ui carries local screen state that acoes() reads to choose labels, confirmation steps
 * and pending markers. Callers build both forms first, because desenhar takes their results as
 * arguments, and get back the id-tagged rectangles used for clicks and hover.
 */
package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.titulos.comum.TituloDef;
import com.dragonminez.champions.torneio.cliente.TorneioFormato;
import com.dragonminez.champions.torneio.cliente.desenho.ArteTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.tela.TaxaTextos;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosLayout;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosPintor;
import com.dragonminez.champions.torneio.comum.InscritoLinha;
import com.dragonminez.champions.torneio.comum.PainelAnfitriao;
import com.dragonminez.champions.torneio.comum.PremioLinha;
import com.dragonminez.champions.torneio.comum.RegraChip;
import com.dragonminez.champions.torneio.comum.TaxaVista;
import com.dragonminez.champions.torneio.comum.TorneioResumo;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

/** Desenha o painel do anfitriao: informacoes do torneio, lista de inscritos e acoes de controle. */
public final class PainelAnfitriaoPintor {

    /**
     * Everything one frame needs. v must be set because t(q) reads it on every call, and P must
     * hold at least three panels because desenhar indexes 0 to 2.
     */
    public static final class Quadro {
        public PainelAnfitriao v;
        public PoderesVista pod = PoderesVista.NENHUM;

        public Molduras.Painel[] P;
        public Textos tx;
        public Ui ui = new Ui();
        public FormularioPintor.Estado e = new FormularioPintor.Estado();
        public TorneiosLayout.Medida largura;
        public boolean compacto;
        public long agora;
        /**
         * Scroll offsets in pixels for the info, list and actions panels; lista subtracts rolLista
         * from every row's y.
         */
        public int rolInfo, rolLista, rolAcoes;
        public boolean temChave;
        /**
         * Only its nullness is read here: non-null adds the watch button to the follow section.
         */
        public String assistir;
        /**
         * Defaults to a lookup that returns null for every id; it is passed on to
         * TorneiosPintor.textoPremio.
         */
        public Function<String, TituloDef> defs = id -> null;

        /**
         * Zone used to format the start and check-in times.
         */
        public ZoneId zona = ZoneId.systemDefault();
    }

    /** Estado local da tela do painel: confirmacoes, expulsao em curso, minutos escolhidos e acao pendente */
    public static final class Ui {
        /**
         * Id of the action awaiting an answer. While it matches a button id, rotulo shows the
         * sending text and most of those buttons switch to style 2.
         */
        public String pendente;
        public boolean confirmandoCancelar;
        public boolean confirmandoExpulsar;
        /** Quem esta marcado pra expulsao (uuid), com o nome pra pedir o porque */
        public UUID expulsando;
        public String expulsandoNome = "";
        public boolean mostrarEncerrar;
        /**
         * Zero or less means use the maximum; pausaMinutos(q) clamps any other value into range.
         */
        public int pausaMinutos;
        /** Minutos a adiar; zero ou menos usa o padrao de 15 */
        public int adiarMinutos;
    }

    /**
     * Size of each postpone step and also the lowest value. The postpone block only appears when
     * the maximum is at least this.
     */
    public static final int PASSO_ADIAR = 5;

    private PainelAnfitriaoPintor() {}

    /**
     * Shorthand for the summary inside the panel view; it fails if q.v is null.
     */
    public static TorneioResumo t(Quadro q) { return q.v.torneio(); }

    /** Torneio ainda antes do sorteio (estados 1 e 2), onde cabe adiar. */
    static boolean antesDoSorteio(TorneioResumo t) {
        return t.estado() == 1 || t.estado() == 2;
    }

    /** Torneio em disputa (estados 3 a 5), onde cabe pausar. */
    static boolean rodando(TorneioResumo t) {
        return t.estado() == 3 || t.estado() == 4 || t.estado() == 5;
    }

    /** Torneio nem encerrado (6) nem cancelado (7) */
    public static boolean ativo(TorneioResumo t) {
        // Any other state value, including 1 to 5, counts as active.
        return t.estado() != 6 && t.estado() != 7;
    }


    /** Informacoes do torneio: estado, vagas, inicio, arena, regras, premios e taxa */
    public static Formulario info(Quadro q) {
        Textos tx = q.tx;
        TorneioResumo t = t(q);
        Formulario f = new Formulario(q.largura, q.compacto);

        // The pause note appears when the powers report paused or the state is 5. It adds time
        // left only while pausaAteMs is still ahead. For example, pausaAteMs = agora + 90000
        // formats a 90 s duration; otherwise it shows the plain paused text.
        if (q.pod.pausado || t.estado() == 5) {
            String s = q.pod.pausaAteMs > q.agora
                ? tx.t("torneio.painel.pausado.volta", TorneioFormato.duracao(tx, q.pod.pausaAteMs - q.agora))
                : tx.t("torneio.painel.pausado");
            f.nota(s, 32);
        }

        // Header note made of three parts joined with " · ": the community label, the format and
        // the bracket type.
        String meta = tx.t("torneio.ui.comunitario") + " · " + tx.t(TorneioFormato.chaveFormato(t.formato()))
            + " · " + TextosComunidade.nomeChave(tx, t.tipoChave());
        f.nota(meta, 128);
        f.linha(tx.t("torneio.painel.estado")).texto(TorneiosPintor.contagem(tx, t, q.agora), 512);


        f.linha(tx.t("torneio.painel.vagas"))
            .texto(tx.t("torneio.painel.vagas.valor", t.inscritos(), t.vagas(), t.minimo()), 0);

        // An empty result from TorneioFormato.quando drops the start row entirely.
        String quando = TorneioFormato.quando(tx, t.inicioMs(), q.agora, q.zona);
        if (!quando.isEmpty()) f.linha(tx.t("torneio.ui.inicio")).texto(quando, 0);

        // The check-in time shows only when it is positive and the tournament is still in state 1
        // or 2.
        if (t.checkinMs() > 0 && antesDoSorteio(t)) {
            f.linha(tx.t("torneio.ui.passo.checkin")).texto(TorneioFormato.hora(t.checkinMs(), q.zona), 0);
        }

        // Confirmed counts appear from state 2 on, except when cancelled. desenhar and lista use
        // the same condition for the header count and the tick column.
        if (t.estado() >= 2 && t.estado() != 7) {
            f.linha(tx.t("torneio.painel.confirmados"))
                .texto(tx.t("torneio.painel.confirmados.valor", q.v.confirmados(), t.inscritos()), 0);
        }

        // Arena text falls back in order: no name gives the default text, a name without an author
        // gives just the name, and both give the "by" text.
        String arena = t.arenaNome().isEmpty() ? tx.t("torneio.ui.arena.padrao")
            : t.arenaAutor().isEmpty() ? t.arenaNome() : tx.t("torneio.ui.arena.por", t.arenaNome(), t.arenaAutor());
        f.linha(tx.t("torneio.ui.arena")).texto(arena, 0);

        if (!t.preset().isEmpty()) {
            // tx.ou looks up the preset as a key and falls back to the readable form from
            // TextosComunidade.legivel.
            f.linha(tx.t("torneio.criar.rev.modelo")).texto(tx.ou(t.preset(), TextosComunidade.legivel(t.preset())), 0);
        }

        f.secao(tx.t("torneio.painel.regras"));
        if (!t.codigoRegras().isEmpty()) {
            f.linha(tx.t("torneio.criar.rev.codigo")).texto("codigo", t.codigoRegras(), 512);
        }
        // One unlabeled line holds every chip, with ids "chip:0", "chip:1" and so on. When there
        // are no chips, that same line carries the free-rules text.
        Formulario.Linha lc = f.linha(null);
        List<RegraChip> chips = t.chips();
        for (int i = 0; i < chips.size(); i++) {
            lc.chip("chip:" + i, TorneiosPintor.textoChip(tx, chips.get(i)), chips.get(i).tipo(), 0);
        }
        if (chips.isEmpty()) lc.texto(tx.t("torneio.ui.regras.livres"), 128);
        if (!t.proibidas().isEmpty()) {
            f.linha(tx.t("torneio.criar.banidas")).texto(proibidas(tx, t), 0);
        }

        if (!t.premios().isEmpty()) {
            f.secao(tx.t("torneio.ui.premios"));
            for (PremioLinha l : t.premios()) {
                f.linha(TorneiosPintor.textoPosicao(tx, l.posicao()))
                    .texto(TorneiosPintor.textoPremio(tx, l, q.defs), 0);
            }
        }

        // The fee block always comes last and adds nothing when there is no fee.
        taxa(f, q);
        return f;
    }

    /** Linhas da taxa do torneio: taxa, pote, pagantes, divisao e devolucoes pendentes; nada sem taxa */
    static void taxa(Formulario f, Quadro q) {
        Textos tx = q.tx;
        TorneioResumo t = t(q);
        TaxaVista v = t.taxa();
        // Returns before opening any section, so a tournament without a fee leaves no empty
        // heading.
        if (v == null || !v.temTaxa()) return;
        f.secao(tx.t("torneio.painel.taxa.titulo"));
        f.linha(tx.t("torneio.criar.taxa")).texto(tx.t("torneio.criar.taxa.por_jogador", TaxaTextos.lumens(tx, v.taxa())), 0);
        f.linha(tx.t("torneio.ui.taxa.pote")).texto(TaxaTextos.lumens(tx, v.pote()), 512);
        f.linha(tx.t("torneio.painel.taxa.pagantes")).texto(String.valueOf(v.pagantes()), 0);
        // The separate prize row appears only when the prize is below the pot. For example, pot
        // 1000 with prize 900 adds it; equal values skip it.
        if (v.premio() < v.pote()) {
            f.linha("").texto(tx.t("torneio.ui.taxa.premio", TaxaTextos.lumens(tx, v.premio())), 128);
        }
        f.linha(tx.t("torneio.criar.taxa.divisao")).texto(TaxaTextos.divisao(tx, v.divisaoId(), v.divisaoNome(), v.divisao()), 0);
        // Per-placement rows appear only with a positive pot, one per entry of divisao, with
        // ordinals starting at 1.
        if (v.pote() > 0) {
            for (int i = 0; i < v.divisao().size(); i++) {
                f.linha(TaxaTextos.ordinal(tx, i + 1)).texto(TaxaTextos.valorColocacao(tx, v, i), 0);
            }
        }
        if (t.formato() == 1) f.nota(tx.t("torneio.criar.taxa.dupla"), 128);
        // The pending-refund row and its hint appear only when at least one refund is pending.
        if (q.v.devolucoesPendentes() > 0) {
            f.linha(tx.t("torneio.painel.taxa.pendentes"))
                .texto(tx.t("torneio.painel.taxa.pendentes.valor", q.v.devolucoesPendentes(), TaxaTextos.lumens(tx, q.v.lumensPendentes())),
                    32);
            f.nota(tx.t("torneio.painel.taxa.pendentes.dica"), 128);
        }
        // The minimum note needs a positive minimum, an active tournament and a state outside 3 to
        // 5.
        if (v.minimoReais() > 0 && ativo(t) && !rodando(t)) {
            f.nota(tx.t("torneio.criar.taxa.minimo", v.minimoReais()), 128);
        }
    }

    /** Aviso de taxa do cancelar e do encerrar. Vazio quando nao tem taxa ou ninguem pagou */
    static String avisoTaxaCancelar(Textos tx, TorneioResumo t) {
        // Needs a non-null fee view, a fee that is set and at least one payer. Callers test the
        // result with isEmpty.
        return t.taxa() != null && t.taxa().temTaxa() && t.taxa().pagantes() > 0
            ? tx.t("torneio.painel.taxa.cancelar") : "";
    }

    /** Aviso de taxa do expulsar, conforme seja antes ou depois do sorteio. Vazio sem taxa */
    static String avisoTaxaExpulsar(Textos tx, TorneioResumo t) {
        if (t.taxa() == null || !t.taxa().temTaxa()) return "";
        // The key is chosen by antesDoSorteio, so states 1 and 2 get the "before" text and every
        // other state gets the "after" text.
        return tx.t(antesDoSorteio(t) ? "torneio.painel.taxa.expulsar.antes" : "torneio.painel.taxa.expulsar.depois");
    }

    /** Nomes das proibidas separados por virgula, traduzidos quando ha traducao */
    public static String proibidas(Textos tx, TorneioResumo t) {
        StringBuilder b = new StringBuilder();
        // The separator is added only once something has been appended, so an empty list yields an
        // empty string.
        for (String n : t.proibidas()) b.append(b.length() == 0 ? "" : ", ").append(tx.ou(n, n));
        return b.toString();
    }

    /**
     * Builds the actions form in a fixed order: expel prompt, publicize, follow, control (pause,
     * postpone, notice), cancel, staff close and log. If none of them adds anything, it ends with
     * a no-actions note. Button ids such as "expulsar:sim" or "adiar:sim" are what pendente and
     * rotulo match against Ui.pendente.
     */
    public static Formulario acoes(Quadro q) {
        Textos tx = q.tx;
        TorneioResumo t = t(q);
        PainelAnfitriao v = q.v;
        PoderesVista pod = q.pod;
        Ui ui = q.ui;
        Formulario f = new Formulario(q.largura, q.compacto);
        boolean ativo = ativo(t);
        // On an inactive tournament the note depends on state 7. After that only the follow
        // section and the staff log can still be added, since every other block checks ativo.
        if (!ativo) f.nota(tx.t(t.estado() == 7 ? "torneio.ui.sit.cancelado" : "torneio.painel.encerrado"), 128);

        // The expel prompt opens while Ui.expulsando is set and comes before every other section.
        if (ui.expulsando != null && ativo) {
            f.secao(tx.t("torneio.painel.expulsar.titulo", ui.expulsandoNome));
            f.linha(null).campo("campo:expulsao", tx.t("torneio.painel.expulsar.motivo"), 0, 80);
            // Two-step confirm: the first label asks to expel, and once confirmandoExpulsar is
            // true the same button id shows the confirm text.
            f.linha(null)
                .botao("expulsar:sim", rotulo(tx, ui, "expulsar:sim",
                    ui.confirmandoExpulsar ? "torneio.painel.expulsar.confirmar" : "torneio.painel.expulsar"),
                    pendente(ui, "expulsar:sim") ? 2 : 8)
                .botao("expulsar:nao", tx.t("torneio.painel.voltar"), 0);
            // The remaining-expulsions note is shown only to non-staff under a positive limit.
            if (pod.maxExpulsoes > 0 && !v.souStaff()) {
                f.nota(tx.t("torneio.painel.expulsar.restantes", pod.expulsoesRestantes()), 128);
            }
            String taxa = avisoTaxaExpulsar(tx, t);
            // The fee warning uses style 32 while confirming and 128 before that.
            if (!taxa.isEmpty()) f.nota(taxa, ui.confirmandoExpulsar ? 32 : 128);
        }

        if (ativo) {
            // Publicizing is offered only to the host, and only in state 1.
            if ((t.estado() == 1) && ( v.souAnfitriao())) {
                f.secao(tx.t("torneio.painel.divulgar.titulo"));
                boolean espera = v.divulgarLiberaMs() > q.agora;
                // The button gets style 4 only when the server allows it, the cooldown has passed,
                // uses remain and no request is pending; otherwise it gets 2.
                boolean pode = v.podeDivulgar() && !espera && v.divulgacoesRestantes() > 0 && !pendente(ui, "divulgar");
                f.linha(null).botao("divulgar", rotulo(tx, ui, "divulgar", "torneio.painel.divulgar"),
                    pode ? 4 : 2);
                // Only one note is shown, in priority order: the cooldown wait, then uses
                // exhausted, then uses remaining.
                if (espera) {
                    f.nota(tx.t("torneio.painel.divulgar.espera",
                        TorneioFormato.duracao(tx, v.divulgarLiberaMs() - q.agora)), 128);
                } else if (v.divulgacoesRestantes() <= 0) {
                    f.nota(tx.t("torneio.painel.divulgar.acabou"), 128);
                } else {
                    f.nota(tx.t("torneio.painel.divulgar.restantes", v.divulgacoesRestantes()), 128);
                }
            }
        }

        if (q.temChave || q.assistir != null) {
            f.secao(tx.t("torneio.painel.acompanhar"));
            Formulario.Linha l = f.linha(null);
            if (q.temChave) l.botao("chave", tx.t("torneio.ui.acao.ver_chave"), 0);
            if (q.assistir != null) l.botao("assistir", tx.t("torneio.chave.assistir"), 0);
        }

        // The control section needs an active tournament, a host or staff viewer, and at least one
        // power according to pod.algum().
        if (ativo && (v.souAnfitriao() || v.souStaff()) && pod.algum()) {
            boolean secao = false;
            // Pause controls exist only in states 3 to 5. While paused they offer resume instead
            // of pause.
            if (pod.pausar && rodando(t)) {
                f.secao(tx.t("torneio.painel.controle"));
                secao = true;
                if (pod.pausado) {
                    f.linha(null).botao("retomar", rotulo(tx, ui, "retomar", "torneio.painel.retomar"),
                        pendente(ui, "retomar") ? 2 : 4);
                    if (pod.pausaAteMs > q.agora) {
                        f.nota(tx.t("torneio.painel.pausado.volta", TorneioFormato.duracao(tx, pod.pausaAteMs - q.agora)), 32);
                    }
                } else {
                    // Staff never count as exhausted; a host is exhausted when pausasRestantes()
                    // is exactly 0.
                    boolean esgotou = !v.souStaff() && pod.pausasRestantes() == 0;
                    Formulario.Linha lp = f.linha(null);
                    // The minutes stepper shows only with a positive maximum and pauses left.
                    // Decrease is enabled above 1 and increase below the maximum.
                    if (pod.maxPausaMinutos > 0 && !esgotou) {
                        int min = pausaMinutos(q);
                        lp.passo("pausa", tx.t("torneio.painel.minutos", min), tx.t("torneio.painel.minutos", pod.maxPausaMinutos),
                            min > 1, min < pod.maxPausaMinutos);
                    }

                    lp.botao("pausar", rotulo(tx, ui, "pausar", "torneio.painel.pausar"),
                        !pendente(ui, "pausar") && !esgotou ? 0 : 2);
                    f.nota(tx.t(esgotou ? "torneio.painel.pausar.esgotadas" : "torneio.painel.pausar.dica"), 128);
                }

                // This note is skipped for staff, for no limit and for exactly zero left. A
                // negative count shows the limit text; a positive one shows remaining out of the
                // maximum.
                if (pod.maxPausas > 0 && !v.souStaff() && pod.pausasRestantes() != 0) {
                    f.nota(pod.pausasRestantes() < 0
                        ? tx.t("torneio.painel.pausar.limite", pod.maxPausas)
                        : tx.t("torneio.painel.pausar.restantes", pod.pausasRestantes(), pod.maxPausas), 128);
                }
            }

            if (pod.adiar && antesDoSorteio(t) && pod.maxAdiarMinutos >= PASSO_ADIAR) {
                if (!secao) { f.secao(tx.t("torneio.painel.controle")); secao = true; }
                // Uses the chosen minutes, or 15 when unset, clamped to the range from PASSO_ADIAR
                // to the maximum. For example, with max 10 and nothing chosen, min(10, 15) = 10
                // and then max(5, 10) = 10. Decrease is then enabled (10 > 5) and increase is
                // disabled (15 > 10).
                int min = Math.max(PASSO_ADIAR, Math.min(pod.maxAdiarMinutos, ui.adiarMinutos <= 0 ? 15 : ui.adiarMinutos));
                f.linha(tx.t("torneio.painel.adiar.rotulo"))
                    .passo("adiar", tx.t("torneio.painel.adiar.valor", min),
                        tx.t("torneio.painel.adiar.valor", pod.maxAdiarMinutos), min > PASSO_ADIAR, min + PASSO_ADIAR <= pod.maxAdiarMinutos);
                f.linha(null).botao("adiar:sim", rotulo(tx, ui, "adiar:sim", "torneio.painel.adiar"),
                    pendente(ui, "adiar:sim") ? 2 : 0);
                f.nota(tx.t("torneio.painel.adiar.dica", pod.maxAdiarMinutos), 128);
            }

            if (pod.aviso) {
                // Opens the control heading only if neither pause nor postpone already opened it.
                if (!secao) f.secao(tx.t("torneio.painel.controle"));
                f.linha(null).campo("campo:aviso", tx.t("torneio.painel.aviso.campo"), 0, 80);
                f.linha(null).botao("avisar", rotulo(tx, ui, "avisar", "torneio.painel.aviso"),
                    pendente(ui, "avisar") ? 2 : 0);
            }
        }

        // Cancelling is two-step: the first button flips to a confirm block with warnings, confirm
        // and back.
        if (ativo && v.podeCancelar() && v.souAnfitriao()) {
            f.secao(tx.t("torneio.painel.cancelar.titulo"));
            if (!ui.confirmandoCancelar) {
                f.linha(null).botao("cancelar", tx.t("torneio.painel.cancelar"), 8);
            } else {
                f.nota(tx.t("torneio.painel.cancelar.aviso"), 32);
                String taxa = avisoTaxaCancelar(tx, t);
                if (!taxa.isEmpty()) f.nota(taxa, 32);
                // The wait note appears only for a positive waiting time.
                if (v.esperaCancelarMinutos() > 0) {
                    f.nota(tx.t("torneio.painel.cancelar.espera", v.esperaCancelarMinutos()), 32);
                }
                f.linha(null)
                    .botao("cancelar:sim", rotulo(tx, ui, "cancelar:sim", "torneio.painel.cancelar.confirmar"),
                        pendente(ui, "cancelar:sim") ? 2 : 8)
                    .botao("cancelar:nao", tx.t("torneio.painel.cancelar.nao"), 0);
            }
        } else if (ativo && v.souAnfitriao() && !v.souStaff() && (rodando(t))) {
            // A host who is not staff and cannot cancel sees the already-started note, and only in
            // states 3 to 5.
            f.nota(tx.t("torneio.painel.ja_comecou"), 128);
        }

        // Staff closing is also two-step, with a reason field and the same fee warning as
        // cancelling.
        if (v.souStaff() && ativo) {
            f.secao(tx.t("torneio.painel.staff"));
            if (!ui.mostrarEncerrar) {
                f.linha(null).botao("encerrar", tx.t("torneio.painel.encerrar"), 8);
            } else {
                f.linha(null).campo("campo:motivo", tx.t("torneio.painel.encerrar.motivo"), 0, 80);
                String taxa = avisoTaxaCancelar(tx, t);
                if (!taxa.isEmpty()) f.nota(taxa, 32);
                f.linha(null)
                    .botao("encerrar:sim", rotulo(tx, ui, "encerrar:sim", "torneio.painel.encerrar.confirmar"),
                        pendente(ui, "encerrar:sim") ? 2 : 8)
                    .botao("encerrar:nao", tx.t("torneio.painel.voltar"), 0);
            }
        }

        // The log is shown to staff even after the tournament ends or is cancelled.
        if (v.souStaff() && !v.registro().isEmpty()) {
            f.secao(tx.t("torneio.painel.registro"));
            for (String s : v.registro()) f.nota(s, 128);
        }

        // Fallback so the actions panel is never blank.
        if (f.vazio()) f.nota(tx.t("torneio.painel.sem_acoes"), 128);
        return f;
    }

    /** Minutos do pausar, entre 1 e o teto; sem escolha usa o teto */
    public static int pausaMinutos(Quadro q) {
        // The ceiling is at least 1 even when maxPausaMinutos is 0. For example, with a maximum of
        // 30, a choice of 0 gives 30 and a choice of 45 gives 30.
        int max = Math.max(1, q.pod.maxPausaMinutos);
        return q.ui.pausaMinutos <= 0 ? max : Math.max(1, Math.min(max, q.ui.pausaMinutos));
    }

    /** Passo do seletor de minutos: de 5 em 5 acima do 10, senao de 1 em 1. */
    public static int passoPausa(int atual, int sinal) {
        // Going up from 10 steps by 5 (10 to 15), while going down from 10 steps by 1 (10 to 9).
        // Both directions therefore land on 10 on the way between the two step sizes.
        return sinal > 0 ? (atual >= 10 ? 5 : 1) : (atual > 10 ? 5 : 1);
    }

    /**
     * A null pendente never matches; id must not be null.
     */
    static boolean pendente(Ui ui, String id) { return id.equals(ui.pendente); }

    static String rotulo(Textos tx, Ui ui, String id, String chave) {
        return pendente(ui, id) ? tx.t("torneio.ui.acao.enviando") : tx.t(chave);
    }

    /** Altura de uma linha da lista de inscritos */
    public static int linhaInscrito(boolean compacto) { return compacto ? 12 : 14; }

    /** Anfitriao ou staff com o poder de expulsar, num torneio ativo; o anfitriao so enquanto restarem expulsoes */
    public static boolean podeExpulsar(Quadro q) {
        // Staff skip the remaining-expulsions check; a host needs more than zero left.
        boolean staff = q.v.souStaff();
        return (q.v.souAnfitriao() || staff) && q.pod.expulsar
            && (staff || q.pod.expulsoesRestantes() > 0)
            && ativo(t(q));
    }

    /** Desenha os tres quadros do painel e devolve os alvos clicaveis */
    public static List<TorneiosPintor.Alvo> desenhar(Pincel p, Quadro q,
                                                     Formulario.Resultado fi, Formulario.Resultado fa) {
        List<TorneiosPintor.Alvo> alvos = new ArrayList<>();
        Textos tx = q.tx;
        TorneioResumo t = t(q);
        Molduras.Painel[] P = q.P;
        // Locale.ROOT keeps upper-casing independent of the player's locale.
        Molduras.desenhar(p, P[0], t.nome().toUpperCase(Locale.ROOT), -1473444, -1774093);
        boolean conf = t.estado() >= 2 && t.estado() != 7;
        // The confirmed count in the list header appears under the same state rule as the info
        // row.
        Molduras.desenhar(p, P[1], tx.t("torneio.painel.inscritos", t.inscritos()), -1473444, -1774093,
            conf ? tx.t("torneio.painel.confirmados.curto", q.v.confirmados()) : "", -7156824);
        // The actions panel title depends on whether the viewer is the host.
        Molduras.desenhar(p, P[2], tx.t(q.v.souAnfitriao() ? "torneio.painel.acoes" : "torneio.painel.staff"),
            -1473444, -1774093);
        int[] ai = area(P[0]);
        int[] aa = area(P[2]);
        // Both forms share the hover state in q.e and append their targets to the same list.
        FormularioPintor.desenhar(p, fa, aa, q.rolAcoes, q.e, alvos);
        FormularioPintor.desenhar(p, fi, ai, q.rolInfo, q.e, alvos);
        lista(p, q, alvos);
        return alvos;
    }

    /** Area util do quadro, com 5 px a menos na largura */
    public static int[] area(Molduras.Painel q) {
        // Returns a new array, so the panel's own area stays unchanged.
        return new int[]{q.area[0], q.area[1], q.area[2] - 5, q.area[3]};
    }


    /** Lista de inscritos, recortada e rolavel, com o xis de expulsar quando podeExpulsar; o xis e cada linha viram alvos proprios */
    private static void lista(Pincel p, Quadro q, List<TorneiosPintor.Alvo> alvos) {
        Textos tx = q.tx;
        int[] a = area(q.P[1]);
        List<InscritoLinha> ins = q.v.inscritos();
        // With no enrolled players, only a notice is drawn: no rows, targets or scrollbar.
        if (ins.isEmpty()) {
            Molduras.aviso(p, a, tx.t("torneio.painel.vazio"), -10719618, false);
            return;
        }
        int lh = linhaInscrito(q.compacto), rol = q.rolLista;
        boolean kick = podeExpulsar(q);
        // The tick column appears from state 2 on, except when cancelled (7), the same states in
        // which the panel lists confirmations.
        boolean comConfirmacao = t(q).estado() >= 2 && t(q).estado() != 7;
        List<int[]> xs = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        p.recorte(a[0], a[1], a[2], a[3], () -> {
            for (int i1 = 0; i1 < ins.size(); i1++) {
                // Row top is the area top plus index times row height minus the scroll. For
                // example, top 40, height 14, scroll 20 and row 3 give 40 + 42 - 20 = 62. Rows
                // entirely outside the area are skipped.
                int y2 = a[1] + i1 * lh - rol;
                if (y2 + lh < a[1] || y2 > a[1] + a[3]) continue;
                InscritoLinha l = ins.get(i1);
                String id = "ins:" + l.uuid();
                boolean marcado = l.uuid().equals(q.ui.expulsando);
                // The row marked for expulsion takes its highlight ahead of the hover highlight.
                if (marcado) p.plate(a[0], y2, a[2], lh - 1, 2, -14019562);
                else if (id.equals(q.e.hover)) p.plate(a[0], y2, a[2], lh - 1, 2, 1612327480);
                int ty = ArteTorneio.ty(y2, lh - 1);
                // Small status square whose colour depends on whether the player is online.
                p.fill(a[0] + 2, y2 + (lh - 1) / 2 - 1, a[0] + 5, y2 + (lh - 1) / 2 + 2,
                    l.online() ? -7156824 : -14008752);
                // Text starts after the status square. fimX marks the right edge, which moves left
                // as each right-hand column is added.
                int x = a[0] + 9, fimX = a[0] + a[2] - 2;
                if (kick) {
                    // Square expel box with side lh - 3 (11 at normal height), flush right. The
                    // text edge then moves to 4 px left of it.
                    int[] b1 = new int[]{fimX - (lh - 3), y2 + 1, lh - 3, lh - 3};
                    String bid = "exp:" + l.uuid();
                    boolean hb = bid.equals(q.e.hover);
                    p.plate(b1[0], b1[1], b1[2], b1[3], 2, hb ? -12969442 : -15068136);
                    int cor = hb ? -1734016 : Cores.alfa(-1734016, 0.7f);
                    p.linha(b1[0] + 3, b1[1] + 3, b1[0] + b1[2] - 3, b1[1] + b1[3] - 3, 1.1f, cor);
                    p.linha(b1[0] + 3, b1[1] + b1[3] - 3, b1[0] + b1[2] - 3, b1[1] + 3, 1.1f, cor);
                    // Boxes are collected inside the clip callback and turned into targets
                    // afterwards, trimmed to the area.
                    xs.add(b1);
                    ids.add(bid);
                    fimX = b1[0] - 4;
                }
                if (comConfirmacao) {
                    if (l.confirmado()) p.tique(fimX - 7, y2 + (lh - 1 - 5) / 2, -7156824);
                    // The tick column takes 11 px even for unconfirmed players, which keeps names
                    // aligned.
                    fimX -= 11;
                }

                String extra = l.parceiro().isEmpty() ? "" : tx.t("torneio.painel.dupla", l.parceiro());
                // The partner text is limited to half of the space left for text.
                int ew = extra.isEmpty() ? 0 : Math.min(p.largura(extra), (fimX - x) / 2);

                String tag = l.claTag().isEmpty() ? "" : "[" + l.claTag() + "] ";
                int tw = p.largura(tag);
                if (tw > 0) p.texto(tag, x, ty, -7024670, false, 0);
                // The name is fitted to what remains after the clan tag, the partner text and a 6
                // px gap.
                p.texto(p.caber(l.nome(), fimX - x - tw - ew - 6), x + tw, ty, l.online() ? -1774093 : -7561812, false, 0);
                if (ew > 0) p.texto(p.caber(extra, ew), fimX, ty, -10719618, false, 2);
            }
        });

        for (int i = 0; i < xs.size(); i++) {
            int[] b = xs.get(i);
            // Targets are clipped to the visible band. A partly hidden box gets a shorter target;
            // a fully hidden one gets none.
            int y0 = Math.max(a[1], b[1]), y1 = Math.min(a[1] + a[3], b[1] + b[3]);
            if (y1 > y0) alvos.add(new TorneiosPintor.Alvo(ids.get(i), new int[]{b[0], y0, b[2], y1 - y0}));
        }

        // Each row with a visible part gets a "dica:ins:" target over its whole width, added after
        // the expel boxes.
        for (int i = 0; i < ins.size(); i++) {
            int y = a[1] + i * lh - rol;
            int y0 = Math.max(a[1], y), y1 = Math.min(a[1] + a[3], y + lh - 1);
            if (y1 > y0) alvos.add(new TorneiosPintor.Alvo("dica:ins:" + ins.get(i).uuid(), new int[]{a[0], y0, a[2], y1 - y0}));
        }
        // The scrollbar is sized from the full content height, rows times row height.
        FormularioPintor.rolagem(p, a, ins.size() * lh, rol);
    }

}
