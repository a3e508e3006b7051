/*
 * Builds the form page for the current step of the tournament-creation wizard. `montar` creates a
 * `Formulario`, adds the notices that apply to the whole creation, then dispatches on
 * `AssistenteModelo.passo`. The steps are 0 name and format, 1 arena, 2 rules or the banned-skill
 * picker, 3 fights with prize and fee, 4 schedule, and anything else review. Each page reads the
 * model and its limits and emits lines of segments, steppers, sliders, toggles, chips and texts
 * whose string ids, such as "fmt:1" or "tog:ringout", name what each control acts on. Problems are
 * grouped by field number and appear under a field only once the model reports that the field's
 * step shows problems. `Contexto` carries the render-side inputs, and the public helpers format
 * single values such as slots, tiers, day names and the estimated pot.
 */
package com.dragonminez.champions.torneio.cliente.tela.comunidade;

import com.dragonminez.champions.regras.HabilidadeOpcao;
import com.dragonminez.champions.regras.RegrasComunidade;
import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.torneio.cliente.TorneioFormato;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.tela.TaxaTextos;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosLayout;
import com.dragonminez.champions.torneio.cliente.tela.TorneiosPintor;
import com.dragonminez.champions.torneio.comum.ArenaOpcao;
import com.dragonminez.champions.torneio.comum.BaseComunidade;
import com.dragonminez.champions.torneio.comum.DivisaoPote;
import com.dragonminez.champions.torneio.comum.FichaCriacao;
import com.dragonminez.champions.torneio.comum.FormatoLimite;
import com.dragonminez.champions.torneio.comum.LimitesComunidade;
import com.dragonminez.champions.torneio.comum.LimitesTaxa;
import com.dragonminez.champions.torneio.comum.PacotePremio;
import com.dragonminez.champions.torneio.comum.Problema;
import com.dragonminez.champions.torneio.comum.RegraChip;
import com.dragonminez.champions.torneio.comum.TaxaRegras;
import com.dragonminez.champions.torneio.comum.TorneioResumo;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

/** Monta a página do passo atual do assistente num {@link Formulario}. */
public final class AssistentePassos {

    /**
     * Only static builders live here, so the class is never instantiated.
     */
    private AssistentePassos() {}

    /**
     * Inputs the caller fills in before calling `montar`. The page builders read these fields
     * rather than storing them anywhere.
     */
    public static final class Contexto {
        public Textos tx;
        /**
         * The default measure counts six units per character and treats null as zero width, so
         * "abc" measures 18.
         */
        public TorneiosLayout.Medida largura = s -> s == null ? 0 : s.length() * 6;
        public boolean compacto;
        /**
         * Current time, in the same epoch-millisecond unit as `inicioMs`. The schedule step
         * compares the two directly and passes their difference to the duration text.
         */
        public long agora;
        public ZoneId zona = ZoneId.systemDefault();
        public SeletorBanidas seletor = new SeletorBanidas();
        /**
         * When true, step 2 renders the banned-skill picker instead of the rules page.
         */
        public boolean seletorAberto;
        /**
         * Search text of the picker. It is normalized before being checked for emptiness, so
         * whitespace alone does not count as a search.
         */
        public String busca = "";
        /**
         * Switches the lock warnings on the review page to the 0x20 flag instead of the hint flag.
         */
        public boolean confirmando;
        /**
         * Tournaments listed on the schedule step. Only those not yet started and with state below
         * 6 are shown.
         */
        public List<TorneioResumo> oficiais = List.of();
    }

    /**
     * Steps are zero-based but their text keys are one-based, so step 0 reads
     * "torneio.criar.passo.1".
     */
    public static String titulo(Textos tx, int passo) {
        return tx.t("torneio.criar.passo." + (passo + 1));
    }

    /**
     * Titles of the six steps, 0 to 5, in order.
     */
    public static String[] titulos(Textos tx) {
        String[] r = new String[6];
        for (int i = 0; i < r.length; i++) r[i] = titulo(tx, i);
        return r;
    }

    /**
     * A new form is built on every call, with the creation-wide notices first and then the page of
     * the current step.
     */
    public static Formulario montar(AssistenteModelo m, Contexto x) {
        Formulario f = new Formulario(x.largura, x.compacto);
        gerais(f, m, x);
        // The default branch handles step 5 and any out-of-range value alike, showing the review.
        switch (m.passo) {
            case 0 -> nome(f, m, x);
            case 1 -> arena(f, m, x);
            case 2 -> {
                if (x.seletorAberto) seletor(f, m, x);
                else regras(f, m, x);
            }
            case 3 -> lutas(f, m, x);
            case 4 -> horario(f, m, x);
            default -> revisao(f, m, x);
        }
        return f;
    }

    /**
     * Formats a problem from its key and arguments exactly as given.
     */
    public static String problema(Textos tx, Problema p) {
        return TextosComunidade.chave(tx, p.chave(), p.args());
    }

    /** Como a forma simples, mas nos problemas de habilidades banidas troca cada id pelo nome dela. */
    public static String problema(Textos tx, AssistenteModelo m, Problema p) {
        // Only these two refusal keys carry skill ids as arguments. Every other problem keeps its
        // arguments untouched.
        boolean ids = "torneio.comunidade.recusa.regras_nao_banivel".equals(p.chave())
                || "torneio.comunidade.recusa.regras_banida_desconhecida".equals(p.chave());
        if (!ids) return problema(tx, p);
        List<String> a = new ArrayList<>(p.args().size());
        // Each id becomes a display name, falling back to a readable form of the id when the model
        // does not know the skill.
        for (String s : p.args()) a.add(nomeBanida(tx, m, s));
        return TextosComunidade.chave(tx, p.chave(), a);
    }

    // =========================================================================================
    //  Avisos no topo — o que vale para a criação inteira, não para um passo só.
    // =========================================================================================

    private static void gerais(Formulario f, AssistenteModelo m, Contexto x) {
        // The sheet may be null before it has been received, and the blocking notice is then
        // skipped.
        FichaCriacao fi = m.ficha();
        // A blocking reason is shown on every step, the review included, as long as the sheet
        // forbids creating and names a reason.
        if (fi != null && !fi.podeCriar() && !fi.bloqueio().isEmpty()) {
            f.nota(TextosComunidade.chave(x.tx, fi.bloqueio(), fi.bloqueioArgs()), 0x10);
        }
        // The review lists all of `m.problemas()` at its end, so field-0 problems are not repeated
        // at the top of that page.
        if (m.passo == 5) return;
        // Campo 0: problemas que não pertencem a um campo só.
        for (Problema p : m.problemasDoCampo((byte) 0)) {
            // Blocking problems use 0x10 and the rest 0x20, the same split used everywhere else in
            // this class.
            f.nota(problema(x.tx, m, p), p.bloqueia() ? 0x10 : 0x20);
        }
    }

    /** Abaixo do controle do campo: as mensagens que ele provocou, quando o passo já mostra problemas. */
    private static void problemas(Formulario f, AssistenteModelo m, byte campo, Contexto x) {
        // The problem's field number is mapped to its step. Messages stay hidden until the model
        // decides that step should show its problems.
        if (!m.mostrarProblemas(AssistenteModelo.passoDoCampo(campo))) return;
        List<Problema> ps = m.problemasDoCampo(campo);
        if (ps.isEmpty()) return;
        // All messages of the field share one unlabeled line, placed directly under the field's
        // control.
        Formulario.Linha l = f.linha("");
        for (Problema p : ps) {
            l.texto(problema(x.tx, m, p), p.bloqueia() ? 0x10 : 0x20);
        }
    }

    /** O campo tem um problema que bloqueia, e o passo dele já mostra problemas. */
    private static boolean temErro(AssistenteModelo m, byte campo) {
        // Gated the same way as `problemas`, so a field is never flagged as an error while its
        // messages are still hidden.
        if (!m.mostrarProblemas(AssistenteModelo.passoDoCampo(campo))) return false;
        for (Problema p : m.problemasDoCampo(campo)) if (p.bloqueia()) return true;
        return false;
    }

    /** Um modo de uma linha de regras. O que não está liberado só aparece se estiver escolhido, e então
     *  desligado. */
    private static void modo(Formulario.Linha l, String id, String texto, boolean sel, boolean liberado) {
        // An option that is neither allowed nor selected produces no segment at all.
        if (!liberado && !sel) return;
        // Selected gives bit 1, and not allowed adds 0x100. A chosen option the limits forbid
        // therefore gets 0x101 and stays visible but off.
        l.segmento(id, texto, (sel ? 1 : 0) | (liberado ? 0 : 0x100));
    }

    // =========================================================================================
    //  1 · Essência — nome, formato, chave, vagas, mínimo
    // =========================================================================================

    private static void nome(Formulario f, AssistenteModelo m, Contexto x) {
        Textos tx = x.tx;
        LimitesComunidade l = m.limites();

        // The name field is marked with 0x10 only when field 1 has a blocking problem that is
        // already visible.
        f.linha(tx.t("torneio.criar.nome"))
                .campo("campo:nome", tx.t("torneio.criar.nome.vazio"),
                        temErro(m, (byte) 1) ? 0x10 : 0, 90);
        // The length hint needs a positive maximum, so a zero maximum hides it.
        if (l.nomeMaximo() > 0) {
            f.linha("").texto(tx.t("torneio.criar.nome.dica", l.nomeMinimo(), l.nomeMaximo()), 0x80);
        }
        problemas(f, m, (byte) 1, x);

        Formulario.Linha lf = f.linha(tx.t("torneio.criar.formato"));
        // One segment per active format, with id "fmt:" plus the format number. The current format
        // is selected.
        for (FormatoLimite fl : m.formatosAtivos()) {
            lf.segmento("fmt:" + fl.formato(),
                    tx.t(TorneioFormato.chaveFormato(fl.formato())), m.formato == fl.formato() ? 1 : 0);
        }
        problemas(f, m, (byte) 2, x);

        FormatoLimite fl = m.formatoLimite();
        Formulario.Linha lc = f.linha(tx.t("torneio.criar.chave"));
        // Without a limit for the current format, the bracket line stays empty apart from its
        // label.
        if (fl != null) {
            // Só as chaves que o formato admite.
            for (Byte k : fl.chaves()) {
                lc.segmento("chave:" + k, TextosComunidade.nomeChave(tx, k), m.chave == k ? 1 : 0);
            }
        }
        problemas(f, m, (byte) 3, x);

        // The third argument is the text of the maximum, passed as the widest value for the
        // stepper. The arrows are enabled only strictly inside the range `vagasMin()` to
        // `vagasMax()`.
        f.linha(tx.t("torneio.criar.vagas"))
                .passo("vagas", vagas(tx, m, m.vagas), vagas(tx, m, m.vagasMax()),
                        m.vagas > m.vagasMin(), m.vagas < m.vagasMax());
        f.linha("").texto(tx.t("torneio.criar.vagas.dica", m.vagasMin(), m.vagasMax()), 0x80);
        problemas(f, m, (byte) 4, x);

        // The minimum uses `vagasMax()` as its widest text, while its own bounds come from
        // `minimoMin()` and `minimoMax()`.
        f.linha(tx.t("torneio.criar.minimo"))
                .passo("minimo", String.valueOf(m.minimo), String.valueOf(m.vagasMax()),
                        m.minimo > m.minimoMin(), m.minimo < m.minimoMax());
        f.linha("").texto(tx.t("torneio.criar.minimo.dica"), 0x80);
        problemas(f, m, (byte) 5, x);

    }

    /** Vagas na voz do formato: em duplas, as vagas e também quantas duplas elas fazem. */
    public static String vagas(Textos tx, AssistenteModelo m, int v) {
        // Format 1 is doubles and shows both counts. For example, v = 8 passes 8 and 4, and
        // integer division makes 7 also yield 3 pairs.
        return m.formato == 1
                ? tx.t("torneio.criar.vagas.duplas", v, v / 2)
                : tx.t("torneio.criar.vagas.valor", v);
    }

    // =========================================================================================
    //  2 · Arena
    // =========================================================================================

    private static void arena(Formulario f, AssistenteModelo m, Contexto x) {
        Textos tx = x.tx;
        // The hint names the current format, since only arenas of that format are listed.
        f.nota(tx.t("torneio.criar.arena.dica", tx.t(TorneioFormato.chaveFormato(m.formato))), 0x80);
        List<ArenaOpcao> as = m.arenasDoFormato();
        // With no arena for the format, a 0x10 note replaces the cards, and field 7's problems
        // still follow.
        if (as.isEmpty()) {
            f.nota(tx.t("torneio.criar.arena.nenhuma"), 0x10);
        } else {
            // Uma linha só: os cartões das arenas vão se enfileirando.
            Formulario.Linha g = f.linha(null);
            for (ArenaOpcao a : as) {
                // A comunitária com autor mostra quem a fez; as outras levam o texto de oficial.
                g.cartao("arena:" + a.id(),
                        a.nome().isEmpty() ? TextosComunidade.legivel(a.id()) : a.nome(),
                        a.oficial() || a.autor().isEmpty() ? tx.t("torneio.criar.arena.oficial")
                                : tx.t("torneio.ui.comunidade.por", a.autor()),
                        detalhesArena(tx, a, m.formato),
                        (m.arena.equals(a.id()) ? 1 : 0) | (a.oficial() ? 0x200 : 0),
                        x.compacto ? 124 : 150, f.alturaCartao(3));
            }
        }
        problemas(f, m, (byte) 7, x);
    }

    /** Tamanho, no FFA quantos lutadores ela comporta, e se tem piso. */
    public static String detalhesArena(Textos tx, ArenaOpcao a, byte formato) {
        // The size is always present, and the optional parts are appended with " · ".
        StringBuilder b = new StringBuilder(TextosComunidade.tamanho(tx, a.tamX(), a.tamY(), a.tamZ()));
        // The fighter count appears only for format 2 and only when it is positive. For example,
        // format 2 with 6 fighters and a floor gives "size · 6 fighters · floor" in the localized
        // wording.
        if (formato == 2 && a.lutadoresFfa() > 0) {
            b.append(" · ").append(tx.t("torneio.criar.arena.ffa", a.lutadoresFfa()));
        }
        if (a.temPiso()) b.append(" · ").append(tx.t("torneio.criar.arena.piso"));
        return b.toString();
    }

    // =========================================================================================
    //  3 · Regras
    // =========================================================================================

    private static void regras(Formulario f, AssistenteModelo m, Contexto x) {
        Textos tx = x.tx;
        LimitesComunidade l = m.limites();
        FichaCriacao fi = m.ficha();

        // --- Modelos de regras, quando a ficha oferece algum. ---
        if (fi != null && !fi.bases().isEmpty()) {
            Formulario.Linha lb = f.linha(tx.t("torneio.criar.modelo"));
            for (BaseComunidade b : fi.bases()) {
                lb.segmento("base:" + b.id(), tx.ou(b.chaveLang(), TextosComunidade.legivel(b.id())),
                        m.base.equals(b.id()) ? 1 : 0);
            }
            f.linha("").texto(tx.t("torneio.criar.modelo.dica"), 0x80);
        }

        Formulario.Linha lp = f.linha(tx.t("torneio.criar.poder"));
        // Every power mode is offered through `modo`, so modes the limits forbid are hidden unless
        // they are currently chosen.
        for (RegrasDeCombate.Poder p : RegrasDeCombate.Poder.values()) {
            modo(lp, "poder:" + p.ordinal(), tx.t("torneio.criar.poder." + p.ordinal()),
                    m.poder == p, l.permite(p));
        }

        // The ceiling slider exists only in TETO mode. When the limits forbid TETO, both arrows
        // stay disabled even though the value still shows.
        if (m.poder == RegrasDeCombate.Poder.TETO) {
            boolean livre = l.permite(RegrasDeCombate.Poder.TETO);
            // The arrows are enabled strictly between `tetoMinimo()` and `tetoMaximo()`. The
            // maximum text is given as the widest label.
            f.linha(tx.t("torneio.criar.teto"))
                    .deslizar("teto", m.fracTeto(), m.teto + "%", l.tetoMaximo() + "%",
                            livre && m.teto > l.tetoMinimo(), livre && m.teto < l.tetoMaximo());
            f.linha("").texto(tx.t("torneio.criar.teto.dica", m.teto + "%"), 0x80);
        }

        Formulario.Linha lfo = f.linha(tx.t("torneio.criar.formas"));
        // Forms options are all allowed or all locked together, through the single
        // `formasEscolha()` flag.
        for (RegrasDeCombate.Formas fo : RegrasDeCombate.Formas.values()) {
            modo(lfo, "formas:" + fo.ordinal(), tx.t("torneio.criar.formas." + fo.ordinal()),
                    m.formas == fo, l.formasEscolha());
        }

        // Tier só aparece com as formas limitadas "até".
        if (m.formas == RegrasDeCombate.Formas.ATE) {
            boolean livre = l.formasEscolha();
            // Tier runs from 0 to 10, and the widest text is whichever label of 0 or 10 is longer.
            // Tier 0 uses the base label instead of a number.
            f.linha(tx.t("torneio.criar.tier"))
                    .passo("tier", tier(tx, m.tier), tier(tx, 0).length() > tier(tx, 10).length()
                                    ? tier(tx, 0) : tier(tx, 10),
                            livre && m.tier > 0, livre && m.tier < 10);
        }

        Formulario.Linha lu = f.linha(tx.t("torneio.criar.ultimates"));
        for (RegrasDeCombate.Ultimates u : RegrasDeCombate.Ultimates.values()) {
            modo(lu, "ult:" + u.ordinal(), tx.t("torneio.criar.ult." + u.ordinal()),
                    m.ultimates == u, l.permite(u));
        }
        if (m.ultimates == RegrasDeCombate.Ultimates.POR_ROUND) {
            boolean livre = l.permite(RegrasDeCombate.Ultimates.POR_ROUND);
            // The per-round maximum is clamped to at least 1. A limit of 0 gives max 1, and with
            // the value at 1 both arrows are then disabled.
            int max = Math.max(1, l.ultimatesPorRoundMaximo());
            f.linha(tx.t("torneio.criar.ult_round"))
                    .passo("ultr", tx.t("torneio.criar.ult_round.valor", m.ultimatesPorRound),
                            tx.t("torneio.criar.ult_round.valor", max),
                            livre && m.ultimatesPorRound > 1,
                            livre && m.ultimatesPorRound < max);
        }

        Formulario.Linha lt = f.linha(tx.t("torneio.criar.tecnicas"));
        // LIVRES and SEM_KI are always passed to `modo`. LISTA only gets a segment under the
        // condition computed below.
        modo(lt, "tec:" + RegrasDeCombate.Tecnicas.LIVRES.ordinal(), tx.t("torneio.criar.tec.0"),
                m.tecnicas == RegrasDeCombate.Tecnicas.LIVRES, l.permite(RegrasDeCombate.Tecnicas.LIVRES));
        modo(lt, "tec:" + RegrasDeCombate.Tecnicas.SEM_KI.ordinal(), tx.t("torneio.criar.tec.1"),
                m.tecnicas == RegrasDeCombate.Tecnicas.SEM_KI, l.permite(RegrasDeCombate.Tecnicas.SEM_KI));

        // A lista só aparece se já está escolhida, ou se técnicas livres não são permitidas e a lista é.
        boolean lista = m.tecnicas == RegrasDeCombate.Tecnicas.LISTA
                || (!l.permite(RegrasDeCombate.Tecnicas.LIVRES) && l.permite(RegrasDeCombate.Tecnicas.LISTA));
        if (lista) {
            modo(lt, "tec:" + RegrasDeCombate.Tecnicas.LISTA.ordinal(), tx.t("torneio.criar.tec.2"),
                    m.tecnicas == RegrasDeCombate.Tecnicas.LISTA, l.permite(RegrasDeCombate.Tecnicas.LISTA));
        }

        // --- Banidas. ---
        if (m.podeBanir() || m.totalBanidas() > 0) {
            Formulario.Linha lbn = f.linha(tx.t("torneio.criar.banidas"));
            // Mostra até quatro (compacto) ou oito chips; o resto vira um "+N".
            List<String> ids = m.banidas();
            // For example, 10 bans in normal mode show 8 chips plus a "+2" chip, while compact
            // mode shows 4 plus "+6".
            int mostrar = Math.min(ids.size(), x.compacto ? 4 : 8);
            for (int i = 0; i < mostrar; i++) {
                lbn.chip("chipban:" + ids.get(i), nomeBanida(tx, m, ids.get(i)), (byte) 2, 0);
            }
            if (ids.size() > mostrar) {
                lbn.chip("chipban+", "+" + (ids.size() - mostrar), (byte) 0, 0);
            }
            if (ids.isEmpty()) lbn.texto(tx.t("torneio.criar.banidas.nenhuma"), 0x80);
            // The picker button, which shows the count against `maxBanidas()`, is added only when
            // banning is allowed. It goes after a line break.
            if (m.podeBanir()) {
                lbn.quebra().botao("banidas", tx.t("torneio.criar.banidas.escolher",
                        m.totalBanidas(), l.maxBanidas()), 0);
            }
        }

        Formulario.Linha lv = f.linha(tx.t("torneio.criar.voo"));
        for (RegrasDeCombate.Voo v : RegrasDeCombate.Voo.values()) {
            modo(lv, "voo:" + v.ordinal(), tx.t("torneio.criar.voo." + v.ordinal()),
                    m.voo == v, l.permite(v));
        }

        // --- Os interruptores das regras booleanas, em grade. ---
        Formulario.Linha lg = f.linha(tx.t("torneio.criar.tambem"));
        // The grid cell width is at least 60 and otherwise the widest toggle label plus 8, so
        // every boolean rule gets the same column width.
        int maior = 60;
        for (String campo : RegrasComunidade.CAMPOS_BOOLEANOS) {
            maior = Math.max(maior, f.larguraInterruptor(TextosComunidade.campoBool(tx, campo)) + 8);
        }
        // "semCura" aparece invertido: o interruptor ligado quer dizer que a regra está desligada.
        for (String campo : RegrasComunidade.CAMPOS_BOOLEANOS) {
            // For "semCura", the toggle shows the negation of the stored value.
            boolean ligado = "semCura".equals(campo) ? !m.bool(campo) : m.bool(campo);
            lg.interruptor("tog:" + campo, TextosComunidade.campoBool(tx, campo),
                    ligado, m.podeTrocar(campo) ? 0 : 0x100);
        }
        lg.grade(maior);

        // Field 8 collects the problems of the whole rules page, shown once after every control.
        problemas(f, m, (byte) 8, x);
    }

    public static String tier(Textos tx, int t) {
        // Zero and negative values both show the base label.
        return t <= 0 ? tx.t("torneio.criar.tier.base") : tx.t("torneio.criar.tier.valor", t);
    }

    /** Nome que o criador reconhece, não a chave interna. */
    public static String nomeBanida(Textos tx, AssistenteModelo m, String id) {
        // The model resolves the skill by id, and unknown ids get a readable form of the id.
        HabilidadeOpcao h = m.habilidade(id);
        return h != null ? TextosComunidade.habilidade(tx, h) : TextosComunidade.legivel(id);
    }

    /** O seletor de banidas: busca, categorias, as já banidas e a grade de habilidades. Com texto na busca,
     *  nenhuma categoria aparece escolhida. */
    private static void seletor(Formulario f, AssistenteModelo m, Contexto x) {
        Textos tx = x.tx;
        LimitesComunidade l = m.limites();
        FichaCriacao fi = m.ficha();
        // Without a sheet, the skill list is empty, so the filter returns nothing and no
        // categories exist.
        List<HabilidadeOpcao> habs = fi == null ? List.of() : fi.habilidades();

        // The search field id is "campo:busca". The typed text reaches this method through
        // `x.busca`.
        f.linha(null).campo("campo:busca", tx.t("torneio.criar.sel.busca"), 0, 100);

        List<Byte> cats = SeletorBanidas.categorias(l, habs);
        // The selector picks the active tab from the categories that actually exist for these
        // limits and skills.
        byte aba = x.seletor.aba(cats);
        // While a search is active, no tab is highlighted, even though `aba` is still passed to
        // the filter.
        boolean buscando = !SeletorBanidas.normalizar(x.busca).isEmpty();
        Formulario.Linha lc = f.linha(null);
        for (byte c : cats) {
            lc.segmento("cat:" + c, tx.t("torneio.criar.sel.cat." + c),
                    !buscando && c == aba ? 1 : 0);
        }

        // As já banidas, à vista.
        Formulario.Linha ls = f.linha(null);
        List<String> ids = m.banidas();
        for (String id : ids) {
            // Chips here use id "ban:" plus the skill id and flag 0x400, unlike the rules page,
            // which uses "chipban:" and 0.
            ls.chip("ban:" + id, nomeBanida(tx, m, id), (byte) 2, 0x400);
        }
        if (ids.isEmpty()) ls.texto(tx.t("torneio.criar.banidas.nenhuma"), 0x80);
        else ls.botao("sel:limpar", tx.t("torneio.criar.sel.limpar"), 0);

        // Filtering uses the localized skill name, so the search matches what the user reads
        // rather than the internal id.
        List<HabilidadeOpcao> lista = SeletorBanidas.filtrar(habs, l, aba, x.busca, h -> TextosComunidade.habilidade(tx, h));
        if (lista.isEmpty()) {
            // Sem categorias não há nada cadastrado; com elas, o filtro é que não achou nada.
            f.nota(tx.t(cats.isEmpty() ? "torneio.criar.sel.vazio" : "torneio.criar.sel.nada"), 0x80);
            return;
        }
        // Full means the banned total has reached `maxBanidas()`. It only changes the flags of
        // skills not yet banned.
        boolean cheio = m.totalBanidas() >= l.maxBanidas();
        Formulario.Linha lg = f.linha(null);
        int maior = 60;
        // Unlike the rules grid, there is no +8 padding here. The width is capped below at 120 in
        // compact mode or 150 otherwise.
        for (HabilidadeOpcao h : lista) maior = Math.max(maior, f.larguraInterruptor(TextosComunidade.habilidade(tx, h)));
        for (HabilidadeOpcao h : lista) {
            boolean b = m.banida(h.id());
            // Com o limite cheio, as ainda não banidas ficam marcadas com a flag 2; desmarcar segue possível.
            lg.interruptor("hab:" + h.id(), TextosComunidade.habilidade(tx, h), b,
                    8 | (!b && cheio ? 2 : 0));
        }
        lg.grade(Math.min(maior, x.compacto ? 120 : 150));
    }

    // =========================================================================================
    //  4 · Lutas — melhor-de, segundos, ring out, cura, pilar, prêmio, taxa
    // =========================================================================================

    private static void lutas(Formulario f, AssistenteModelo m, Contexto x) {
        Textos tx = x.tx;
        LimitesComunidade l = m.limites();

        // Best-of for rounds and for the final each offer the limit's list. A current value
        // outside the list is still shown by `opcoes`.
        opcoes(f.linha(tx.t("torneio.criar.md")), "md:", l.melhorDe(), m.melhorDe, String::valueOf);
        opcoes(f.linha(tx.t("torneio.criar.mdf")), "mdf:", l.melhorDeFinal(), m.melhorDeFinal, String::valueOf);
        // A copy is made so that adding the no-time option never changes the list held by the
        // limits.
        List<Integer> segs = new ArrayList<>(l.segundosRound());
        // Zero stands for no time limit and is appended last, only when allowed and not already
        // present.
        if (l.semTempo() && !segs.contains(0)) segs.add(0);
        opcoes(f.linha(tx.t("torneio.criar.segundos")), "seg:", segs, m.segundosRound,
                s -> TextosComunidade.segundos(tx, s));

        f.linha(tx.t("torneio.criar.ringout"))
                .interruptor("tog:ringout", tx.t("torneio.criar.ringout.texto"), m.ringOut,
                        l.ringOutEscolha() ? 0 : 0x100);
        opcoes(f.linha(tx.t("torneio.criar.cura")), "cura:", l.curaEntreRounds(), m.cura, c -> c + "%");
        // The pillar only applies to format 2.
        if (m.formato == 2) {
            f.linha(tx.t("torneio.criar.pilar"))
                    .interruptor("tog:pilar", tx.t("torneio.criar.pilar.texto"), m.pilar,
                            l.pilarEscolha() ? 0 : 0x100);
        }

        f.linha("").texto(tx.t("torneio.criar.fixo"), 0x80);
        // Field 9 problems follow the fight settings, before the prize and fee sections.
        problemas(f, m, (byte) 9, x);

        List<PacotePremio> pacs = m.pacotes();
        // The prize section is skipped entirely when no package is offered.
        if (!pacs.isEmpty()) pacotes(f, m, x, pacs);

        taxa(f, m, x);
    }

    /** Os pacotes de prêmio, com "nenhum" como primeira opção e a descrição do escolhido abaixo. */
    private static void pacotes(Formulario f, AssistenteModelo m, Contexto x, List<PacotePremio> pacs) {
        Textos tx = x.tx;
        f.secao(tx.t("torneio.criar.premio.titulo"));
        Formulario.Linha lp = f.linha(tx.t("torneio.criar.premio"));
        // The "none" option has the bare prefix "pac:" as its id and is selected when the chosen
        // package id is empty.
        lp.segmento("pac:", tx.t("torneio.criar.premio.nenhum"), m.pacote.isEmpty() ? 1 : 0);
        for (PacotePremio p : pacs) {
            lp.segmento("pac:" + p.id(), p.nome().isEmpty() ? TextosComunidade.legivel(p.id()) : p.nome(),
                    p.id().equals(m.pacote) ? 1 : 0);
        }
        PacotePremio esc = m.pacoteEscolhido();
        // The description appears only for a chosen package with non-empty text, and it is shown
        // verbatim rather than translated.
        if (esc != null && !esc.descricao().isEmpty()) f.linha("").texto(esc.descricao(), 0);
        f.linha("").texto(tx.t("torneio.criar.premio.dica"), 0x80);
        problemas(f, m, (byte) 10, x);
    }

    /** A parte da taxa de inscrição. Só aparece quando o torneio cobra. */
    private static void taxa(Formulario f, AssistenteModelo m, Contexto x) {
        // When the tournament does not charge, nothing of the fee section is drawn, not even its
        // header.
        if (!m.cobra()) return;
        Textos tx = x.tx;
        LimitesTaxa l = m.limitesTaxa();

        f.secao(tx.t("torneio.criar.taxa.titulo"));
        // O texto mais largo que o deslizador pode mostrar, para reservar a largura.
        String nenhuma = tx.t("torneio.criar.taxa.nenhuma");
        String maior = TaxaTextos.lumens(tx, m.taxaMaxima());
        // The slider reserves room for the larger of the maximum amount and the no-fee label. The
        // no-fee label only counts when a zero fee is allowed.
        if (m.semTaxaPermitida() && x.largura.largura(nenhuma) > x.largura.largura(maior)) maior = nenhuma;
        f.linha(tx.t("torneio.criar.taxa"))
                .deslizar("taxa", m.fracTaxa(),
                        m.taxa <= 0 ? nenhuma : TaxaTextos.lumens(tx, m.taxa),
                        maior, m.podeBaixarTaxa(), m.podeSubirTaxa());
        f.linha("").texto(tx.t("torneio.criar.taxa.dica",
                TaxaTextos.numero(tx, m.semTaxaPermitida() ? 0L : m.taxaMinimaPaga()),
                TaxaTextos.numero(tx, m.taxaMaxima()),
                TaxaTextos.numero(tx, l.passo())), 0x80);
        problemas(f, m, (byte) 11, x);
        // With no fee, the division, pot and related notes are skipped after a single hint.
        if (m.taxa <= 0) {
            f.linha("").texto(tx.t("torneio.criar.taxa.sem"), 0x80);
            return;
        }

        Formulario.Linha ld = f.linha(tx.t("torneio.criar.taxa.divisao"));
        String atual = m.divisaoAtual();
        // Divisions flagged as free are skipped here. The free option is offered once, as
        // "div:livre", when the limits allow it.
        for (DivisaoPote d : m.divisoes()) {
            if (d.livre()) continue;
            ld.segmento("div:" + d.id(), TaxaTextos.nomeDivisao(tx, d.id(), d.nome()),
                    d.id().equals(atual) ? 1 : 0);
        }
        if (l.divisaoLivre()) {
            ld.segmento("div:livre", tx.t("torneio.criar.taxa.livre"), m.divisaoDigitada() ? 1 : 0);
        }

        TaxaRegras.Escolha e = m.escolha();
        // A typed division shows one stepper per placement. Otherwise, a valid choice shows its
        // parts as text.
        if (m.divisaoDigitada()) {
            // Divisão livre: um passo por colocação, de 1% a 100%.
            List<Integer> lv = m.livre();
            for (int i = 0; i < lv.size(); i++) {
                int v = lv.get(i);
                // The placement label is ordinal and one-based. Each value may go down only above
                // 1% and up only below 100%.
                f.linha(TaxaTextos.ordinal(tx, i + 1)).passo("liv:" + i, v + "%", "100%", v > 1, v < 100);
            }
            Formulario.Linha lb = f.linha("");
            // Removing a placement needs at least two, so the list never goes empty through this
            // button.
            if (m.podeAdicionarColocacao()) lb.botao("liv+", tx.t("torneio.criar.taxa.mais"), 0);
            if (lv.size() > 1) lb.botao("liv-", tx.t("torneio.criar.taxa.menos"), 0);
            int soma = m.somaLivre();
            // The sum uses 0x40 when it is exactly 100 and 0x10 otherwise. For example, 60 + 30
            // gives 90%, shown with 0x10.
            lb.texto(tx.t("torneio.criar.taxa.soma", soma + "%"), soma == 100 ? 0x40 : 0x10);
            f.linha("").texto(tx.t("torneio.criar.taxa.livre.dica",
                    l.primeiroMinimoPercent() + "%", m.maxColocacoesLivre()), 0x80);
        } else if (e.ok()) {
            f.linha("").texto(TaxaTextos.partes(tx, e.percentuais()), 0);
            // A divisão escolhida tem mais colocações do que as que ficaram valendo.
            DivisaoPote d = l.divisao(e.id());
            // The warning fires when the kept percentages are fewer than the division defines. For
            // example, a three-place division whose choice keeps two shows the message with 2.
            if (d != null && d.percentuais().size() > e.percentuais().size()) {
                f.linha("").texto(tx.t("torneio.criar.taxa.junta", e.percentuais().size()), 0x20);
            }
        }
        Formulario.Linha lr = null;
        // Field 12 problems are gated on step 3, the step this section belongs to. The line is
        // created only when the first shown problem needs it.
        for (Problema p : m.mostrarProblemas(3) ? m.problemasDoCampo((byte) 12) : List.<Problema>of()) {
            // Na divisão livre a soma já aparece ao lado dos botões.
            if (m.divisaoDigitada() && "torneio.comunidade.recusa.divisao_soma".equals(p.chave())) continue;
            if (lr == null) lr = f.linha("");
            lr.texto(problema(x.tx, m, p), p.bloqueia() ? 0x10 : 0x20);
        }
        // The pot estimate is always shown once a fee is set, followed by the per-placement values
        // when the model has any.
        f.linha(tx.t("torneio.criar.taxa.pote")).texto(poteEstimado(tx, m), 0x200);
        List<Long> vals = m.valoresEstimados();
        if (!vals.isEmpty()) f.linha("").texto(tx.t("torneio.criar.taxa.valores", TaxaTextos.valores(tx, vals)), 0);
        if (m.formato == 1) {
            f.linha("").texto(tx.t("torneio.criar.taxa.dupla"), 0x80);
        }
        // Só aparece quando algum corte não é zero.
        if (l.casaPercent() > 0 || l.anfitriaoPercent() > 0) {
            f.linha("").texto(tx.t("torneio.criar.taxa.corte", l.casaPercent() + "%", l.anfitriaoPercent() + "%"), 0x20);
        }
        // A positive minimum for the pot adds a hint line with that amount.
        if (l.minimoReaisParaPote() > 0) {
            f.linha("").texto(tx.t("torneio.criar.taxa.minimo", l.minimoReaisParaPote()), 0x80);
        }
        f.linha("").texto(tx.t("torneio.criar.taxa.volta"), 0x80);
    }

    /** O pote estimado, com as vagas e a taxa que o formam. */
    public static String poteEstimado(Textos tx, AssistenteModelo m) {
        // The pot is shown together with the slot count and the fee that produce it.
        return tx.t("torneio.criar.taxa.pote.valor", TaxaTextos.numero(tx, m.poteEstimado()),
                m.vagas, TaxaTextos.numero(tx, m.taxa));
    }

    /** A divisão escolhida para a revisão: o nome, e as partes só quando o nome ainda não as contém. */
    public static String divisaoRevisao(Textos tx, AssistenteModelo m) {
        TaxaRegras.Escolha e = m.escolha();
        String nome = TaxaTextos.nomeDivisao(tx, e.id(), e.nome());
        // An invalid choice shows only its name, with no parts attached.
        if (!e.ok()) return nome;
        // When a non-empty name already contains the percentage text, the parts would repeat it,
        // so the name is returned alone.
        if (!nome.isEmpty() && nome.contains(TaxaTextos.percentuais(e.percentuais()))) return nome;
        String partes = TaxaTextos.partes(tx, e.percentuais());
        // An empty name leaves only the parts. Otherwise, name and parts are joined with " · ".
        return nome.isEmpty() ? partes : nome + " · " + partes;
    }

    /** Botões de uma linha, um por opção. */
    private static void opcoes(Formulario.Linha l, String pref, List<Integer> ops, int atual, IntFunction<String> nome) {
        // Each option becomes prefix plus value as its id, and the one equal to `atual` is
        // selected.
        boolean achou = false;
        for (int o : ops) {
            l.segmento(pref + o, nome.apply(o), o == atual ? 1 : 0);
            achou |= o == atual;
        }
        // O valor atual fora da lista ainda aparece, escolhido e desligado.
        if (!achou) l.segmento(pref + atual, nome.apply(atual), 1 | 0x100);
    }

    // =========================================================================================
    //  5 · Horário — dia, hora, check-in, janela, oficiais já marcados
    // =========================================================================================

    private static void horario(Formulario f, AssistenteModelo m, Contexto x) {
        Textos tx = x.tx;
        LimitesComunidade l = m.limites();
        long agora = x.agora;
        ZoneId z = x.zona;

        // Days are computed in the context's zone, so "today" follows that zone rather than UTC.
        LocalDate hoje = AssistenteModelo.dia(agora, z);
        LocalDate escolhido = AssistenteModelo.dia(m.inicioMs, z);
        Formulario.Linha ld = f.linha(tx.t("torneio.criar.dia"));
        for (LocalDate d : m.dias(agora, z)) {
            // Each day segment's id is its epoch day, and the selected one matches the day of
            // `inicioMs`.
            ld.segmento("dia:" + d.toEpochDay(), nomeDia(tx, d, hoje), d.equals(escolhido) ? 1 : 0);
        }

        ZonedDateTime zi = Instant.ofEpochMilli(m.inicioMs).atZone(z);
        // Hora anda de uma em uma hora e minuto de cinco em cinco, sem sair da janela permitida.
        long pri = m.primeiroInicio(agora);
        long ult = m.ultimoInicio(agora);
        f.linha(tx.t("torneio.criar.hora"))
                .passo("hora", String.format(Locale.ROOT, "%02d", zi.getHour()), "00",
                        m.inicioMs - 3_600_000L >= pri, m.inicioMs + 3_600_000L <= ult)
                .passo("min", String.format(Locale.ROOT, ":%02d", zi.getMinute()), ":00",
                        m.inicioMs - 300_000L >= pri, m.inicioMs + 300_000L <= ult);
        f.linha("").texto(tx.t("torneio.criar.comeca",
                TorneioFormato.quando(tx, m.inicioMs, agora, z),
                TorneioFormato.duracao(tx, m.inicioMs - agora)), 0x200);

        // The check-in line appears only with a positive number of minutes and shows the check-in
        // time in the context zone.
        if (l.checkinMinutos() > 0) {
            f.linha("").texto(tx.t("torneio.criar.checkin",
                    TorneioFormato.hora(m.checkinMs(), z), l.checkinMinutos()), 0);
        }

        // The window hint shows the first and last allowed starts relative to now.
        f.linha("").texto(tx.t("torneio.criar.janela",
                TorneioFormato.quando(tx, pri, agora, z),
                TorneioFormato.quando(tx, ult, agora, z)), 0x80);

        // Oficiais ainda por começar, com estado abaixo de 6.
        for (TorneioResumo o : x.oficiais) {
            // Tournaments that have already started, or whose state is 6 or higher, are skipped.
            if (o.inicioMs() <= agora || o.estado() >= 6) continue;
            f.linha("").texto(tx.t("torneio.criar.oficial_marcado",
                    o.nome(), TorneioFormato.quando(tx, o.inicioMs(), agora, z)), 0x80);
        }
        // Schedule problems belong to field 6, even though this is step 4.
        problemas(f, m, (byte) 6, x);
    }

    /** O nome do dia: hoje e amanhã por nome, os outros como dia da semana e data. */
    public static String nomeDia(Textos tx, LocalDate d, LocalDate hoje) {
        // Today and tomorrow are compared against the day passed in, not against the real clock.
        if (d.equals(hoje)) return tx.t("torneio.criar.hoje");
        if (d.equals(hoje.plusDays(1))) return tx.t("torneio.criar.amanha");
        // The weekday's short name comes from the text language's locale, with dots stripped.
        String semana = d.getDayOfWeek().getDisplayName(TextStyle.SHORT,
                TorneioFormato.locale(tx.idioma())).replace(".", "");
        // En-us lê mês primeiro.
        boolean us = "en_us".equalsIgnoreCase(tx.idioma());
        // For example, 5 March is "3/5" in en_us, unpadded, and "05/03" elsewhere, with zero
        // padding.
        String dia = us ? d.getMonthValue() + "/" + d.getDayOfMonth()
                : String.format(Locale.ROOT, "%02d/%02d", d.getDayOfMonth(), d.getMonthValue());
        return semana + " " + dia;
    }

    // =========================================================================================
    //  6 · Revisão — o resumo de tudo; cada problema leva ao passo do campo que o causou
    // =========================================================================================

    private static void revisao(Formulario f, AssistenteModelo m, Contexto x) {
        Textos tx = x.tx;
        // A blank name shows the empty-name placeholder with 0x10. Otherwise, the trimmed name is
        // shown.
        boolean semNome = m.nome.isBlank();
        f.linha(tx.t("torneio.criar.rev.nome")).texto(semNome ? tx.t("torneio.criar.nome.vazio") : m.nome.trim(),
                semNome ? 0x10 : 0);
        f.linha(tx.t("torneio.criar.rev.formato"))
                .texto(tx.t(TorneioFormato.chaveFormato(m.formato)) + " · " + TextosComunidade.nomeChave(tx, m.chave), 0);
        f.linha(tx.t("torneio.criar.rev.vagas"))
                .texto(tx.t("torneio.criar.rev.vagas.valor", vagas(tx, m, m.vagas), m.minimo), 0);

        ArenaOpcao a = m.arenaEscolhida();
        // With no arena chosen, the placeholder is flagged 0x10. An official arena, or one without
        // an author, shows just its name.
        String arena = a == null ? tx.t("torneio.criar.rev.sem_arena")
                // Como no cartão da escolha: a comunitária com autor leva o nome dele.
                : a.oficial() || a.autor().isEmpty() ? a.nome()
                        : tx.t("torneio.ui.arena.por", a.nome(), a.autor());
        f.linha(tx.t("torneio.criar.rev.arena")).texto(arena, a == null ? 0x10 : 0);

        BaseComunidade b = m.baseEscolhida();
        // The template line appears only when a base is chosen.
        if (b != null) {
            f.linha(tx.t("torneio.criar.rev.modelo")).texto(tx.ou(b.chaveLang(), TextosComunidade.legivel(b.id())), 0);
        }
        f.linha(tx.t("torneio.criar.rev.inicio"))
                .texto(tx.t("torneio.criar.rev.inicio.valor",
                        TorneioFormato.quando(tx, m.inicioMs, x.agora, x.zona),
                        TorneioFormato.hora(m.checkinMs(), x.zona)), 0);

        // The prize row follows the prize step and exists only when packages are offered. "None"
        // uses the hint flag.
        if (!m.pacotes().isEmpty()) {
            PacotePremio esc = m.pacoteEscolhido();
            f.linha(tx.t("torneio.criar.premio"))
                    .texto(esc == null ? tx.t("torneio.criar.premio.nenhum") : esc.nome(),
                            esc == null ? 0x80 : 0x200);
        }
        // With charging on but no fee, only the no-fee text shows. A positive fee adds the
        // per-player amount, the division and the pot.
        if (m.cobra()) {
            if (m.taxa <= 0) {
                f.linha(tx.t("torneio.criar.taxa")).texto(tx.t("torneio.criar.taxa.nenhuma"), 0x80);
            } else {
                f.linha(tx.t("torneio.criar.taxa"))
                        .texto(tx.t("torneio.criar.taxa.por_jogador", TaxaTextos.lumens(tx, m.taxa)), 0x200);
                f.linha(tx.t("torneio.criar.taxa.divisao")).texto(divisaoRevisao(tx, m),
                        m.escolha().ok() ? 0 : 0x10);
                f.linha(tx.t("torneio.criar.taxa.pote")).texto(poteEstimado(tx, m), 0);
            }
        }

        Formulario.Linha lr = f.linha(tx.t("torneio.criar.rev.regras"));
        for (RegraChip c : ChipsComunidade.todos(m)) {
            // Rule chips get an empty id, and each chip's type is passed through from the model's
            // chip list.
            lr.chip("", TorneiosPintor.textoChip(tx, c), c.tipo(), 0);
        }
        if (m.totalBanidas() > 0) {
            StringBuilder s = new StringBuilder();
            // The banned names are joined with ", ", with no separator before the first.
            for (String id : m.banidas()) s.append(s.length() == 0 ? "" : ", ").append(nomeBanida(tx, m, id));
            f.linha(tx.t("torneio.criar.banidas")).texto(s.toString(), 0);
        }
        // The code shown here also fills the lock warning below.
        f.linha(tx.t("torneio.criar.rev.codigo")).texto(m.codigo(), 0x200);

        // Os avisos de trava mudam de destaque enquanto se confirma.
        f.nota(tx.t("torneio.criar.aviso_trava", m.codigo()),
                x.confirmando ? 0x20 : 0x80);
        // The fee lock warning appears only when a positive fee is charged.
        if (m.cobra() && m.taxa > 0) {
            f.nota(tx.t("torneio.criar.taxa.trava"), x.confirmando ? 0x20 : 0x80);
        }

        List<Problema> ps = m.problemas();
        // With no problems, the page ends after the warnings and no problems section is drawn.
        if (ps.isEmpty()) return;
        f.secao(tx.t("torneio.criar.rev.problemas"));
        for (Problema p : ps) {
            // Each row's id is "ir:" plus the step of the problem's field, so that the row can
            // lead back to that step.
            f.linha(null).texto("ir:" + AssistenteModelo.passoDoCampo(p.campo()),
                    problema(tx, m, p), p.bloqueia() ? 0x10 : 0x20);
        }
    }
}
