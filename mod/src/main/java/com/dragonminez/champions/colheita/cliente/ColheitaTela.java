/*
 * Draws a four-tab event menu and plays reward reveals on top of it. The data comes from
 * ColheitaCliente: pessoal() holds the player's counters, defs() holds the server-sent
 * definitions, and barra() holds the shared portal bar. Every claim or spin goes out through
 * ColheitaCliente.acao with a numeric action code, and a changed revisao() makes the tick handler
 * call rebuild(). rebuild() lays out the buttons for the current tab, and the render override
 * paints the tab content under them; during a reveal it paints the reveal scene above them
 * instead. A reveal starts in the static revelar(), which needs this instance to be on display;
 * preparar() then fixes the timeline, and each frame drives the sparks, rings and sounds from the
 * wall-clock time agora().
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.comum.ColheitaCalc;
import com.dragonminez.champions.colheita.rede.ColheitaBarraS2C;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.client.util.FadeAlpha;
import com.dragonminez.common.init.MainSounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Iterator;
import java.util.Random;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

/**
 * Tela do evento Colheita, em quatro abas: a trilha de <b>Marcos</b> com as
 * diárias, o <b>Caldeirão</b> com a roleta, a <b>Comunidade</b> com o portal e
 * o ranking, e as <b>Regras</b>. Os prêmios recebidos passam por uma
 * revelação animada (caldeirão fervendo, cartas virando ou o rolo da roleta
 * única), que o clique pula.
 */
public final class ColheitaTela extends BaseMenuScreen {

    /**
     * Tab order, left to right. Each string is stored in aba, is matched by corAba and by the
     * switches in rebuild and render, and becomes the key "colheita.aba.<name>". A new tab needs a
     * case in all of these places.
     */
    static final String[] ABAS = {"marcos", "caldeirao", "comunidade", "regras"};

    /* paleta do evento */
    static final int OURO = 0xFFFFC857;
    /**
     * Colours are 0xAARRGGBB with full alpha. OURO, VIOLETA, BRASA and ALMA also serve as tab
     * accents through corAba, and several widgets reuse them for claimable, pending and finished
     * states.
     */
    static final int VIOLETA = 0xFFB48CFF;
    static final int BRASA = 0xFFFF8A2B;
    static final int ALMA = 0xFF9FE8FF;
    static final int VERDE = 0xFF7FE08A;
    static final int CINZA = 0xFF56637A;
    static final int FUNDO = 0xFF0A1018;

    /**
     * Only the first 12 milestones and 4 dailies are laid out or counted. Their claimed flags are
     * read as bit i of a long mask, so higher bits are ignored.
     */
    static final int TRILHA_MAX = 12;
    static final int DIARIAS_MAX = 4;
    /** Rolo: posição da carta sorteada, passo entre cartas (px) e duração da corrida (s). */
    static final int ROLO_K = 28;
    /**
     * The strip moves ROLO_K * ROLO_PASSO = 28 * 58 = 1624 px in total. That brings card 28 to the
     * centre of the window.
     */
    static final int ROLO_PASSO = 58;
    /**
     * rolo() divides the time since the boil ended by this value, so tau reaches 1 and the card
     * lands after 2.6 s.
     */
    static final double ROLO_DUR = 2.6;

    /** Revisão do estado do cliente com que a página foi montada. */
    private long revisaoVista = Long.MIN_VALUE;

    /** A aba aberta: {@code marcos, caldeirao, comunidade, regras}. */
    private String aba;

    /**
     * Unseeded. It drives spark angles and speeds, shake jitter, sound pitch spread and the filler
     * cards of the roll, so no two reveals look alike.
     */
    private final Random rnd = new Random();

    /** O estado já foi pedido ao servidor por esta tela. */
    private boolean pedido;

    /**
     * O relato da revelação recebido, medido pelo relógio de parede
     * (nanotime/1e9). {@code revelacao == null} → dados ao vivo.
     */
    private JsonObject revelacao;
    /**
     * Reveal clock origin, in seconds from agora(). Every phase is measured as u = agora() -
     * revT0. pular() moves this value back so the reveal reads as finished.
     */
    private double revT0;
    /**
     * Total reveal length in seconds, set by preparar(). revelacaoAcabou() and the footer compare
     * u against it.
     */
    private double fimRev;
    /**
     * Time of the previous reveal frame. revelacao() derives dt from it and clamps dt to 0.05 s,
     * so a stalled frame does not throw sparks across the screen.
     */
    private double quadroAnterior;
    /**
     * Time of the last tick sound. rolo() uses it to keep tick sounds at least 40 ms apart.
     */
    private double tiqueT;

    /** Flash do impacto do Lendário (t0, ou -9). */
    private double flashT0 = -9.0;
    /** Tremor amortecido da cena da revelação (amplitude em px). */
    private double tremor;

    /** Estado por carta: impacto já tocado / carga já soada. */
    private boolean[] tocou = new boolean[0];
    /**
     * Parallel to tocou and vira. preparar() sizes all three to the item count, and cartas()
     * indexes them by item position.
     */
    private boolean[] carregou = new boolean[0];
    /** Cronograma das viradas: instante (s após revT0) em que cada carta abre. */
    private double[] vira = new double[0];

    /** Rolo: último tique tocado; maior nível entre os itens revelados. */
    private int tiqueVisto = -1;
    /**
     * Highest nivel among the reveal items, or -1 when there are none or the reveal is not from
     * the roulette. It sets the riser pitch, the heartbeat, the rays, the extra time for a
     * legendary and the summary line.
     */
    private int melhor = -1;

    /** -1 enquanto a batida do coração da antecipação não tocou. */
    private int lendaIdx = -1;
    /** Início do título do Lendário (ou -9). */
    private double lendaT0 = -9.0;

    /** O rolo já pousou e tocou o impacto. */
    private boolean parouRolo;

    /** As cartas do rolo, geradas uma vez por revelação. */
    private java.util.List<JsonObject> rolo = java.util.List.of();

    /** Faíscas vivas da cena (posição em px, tudo em coordenada de UI). */
    private final java.util.List<Faisca> faiscas = new java.util.ArrayList<>();

    /** Ondas vivas: anéis de luz que crescem e somem. */
    private final java.util.List<Onda> ondas = new java.util.ArrayList<>();

    /**
     * Opens on the milestone tab.
     */
    public ColheitaTela() { this("marcos"); }

    /**
     * A null or blank tab falls back to "marcos". Any other unknown string is kept: rebuild() then
     * adds no tab-specific buttons and render draws the rules text through its default branch.
     */
    public ColheitaTela(String aba) {
        super(Component.m_237115_("colheita.tela.titulo"));
        this.aba = aba == null || aba.isBlank() ? "marcos" : aba;
    }

    // ------------------------------------------------------------------------
    // ciclo de vida
    // ------------------------------------------------------------------------

    static double agora() { return System.nanoTime() / 1_000_000_000.0; }

    /**
     * Começa a revelação na tela aberta. Devolve false se a tela não estiver à
     * vista ou o relato não for um objeto JSON válido.
     */
    static boolean revelar(String json) {
        // aberta is set by the setup override and cleared by the removal override, so it is null
        // once the screen is gone.
        ColheitaTela t = aberta;
        Minecraft mc = Minecraft.m_91087_();
        // The reveal is refused unless the registered instance is also the screen Minecraft is
        // currently showing.
        if (t == null || mc.f_91080_ != t) return false;
        try {
            // A parse error, or JSON that is not an object, throws here. The catch below turns
            // that into false.
            t.revelacao = JsonParser.parseString(json).getAsJsonObject();
            t.revT0 = agora();
            // preparar() has to run before the sounds and rebuild(). It computes melhor, which
            // picks the riser pitch, and fimRev, which the continue button reads.
            t.preparar();
            if (t.ehRoleta()) {
                // A roulette result switches the tab to caldeirao, so the player lands on the
                // roulette once the reveal is dismissed.
                t.aba = "caldeirao";
                ColheitaSom.ui("halloween_vortice", 0.8f, 1.1f);
                // The riser plays at pitch 1.0 when the best item is level 3 or higher, and at
                // 1.15 otherwise.
                ColheitaSom.ui("halloween_riser_tensao", 0.35f, t.melhor >= 3 ? 1.0f : 1.15f);
            } else {
                ColheitaSom.ui("halloween_brilho_magico", 0.9f, 1.1f);
            }
            // With revelacao set, rebuild() leaves only the continue button on screen.
            t.rebuild();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A tela aberta, ou null. */
    private static ColheitaTela aberta;

    // ------------------------------------------------------------------------
    // geometria
    // ------------------------------------------------------------------------

    /** Corpo (abaixo das abas): painel da esquerda + área principal. */
    record L(int left, int top, int sideW, int rx, int rw, int bottom) {}

    /**
     * Splits the UI into a side panel and a main area. For a 640x360 UI: right = 618 and bottom =
     * 302; (618 - 22) / 4 = 149 is clamped up to 160, so rx = 190 and rw = 596 - 160 - 8 = 428.
     */
    L layout() {
        int left = 22;
        int top = 62;
        int right = this.getUiWidth() - 22;
        int bottom = this.getUiHeight() - 58;
        int side = Math.min(196, Math.max(160, (right - left) / 4));
        return new L(left, top, side, left + side + 8, (right - left - side - 8), bottom);
    }

    /** Divisão da aba Marcos entre o herói, a trilha e as diárias, pela altura disponível. */
    record Mk(int y0, int heroH, int trilhaY, int trilhaH, int diaY, int linhaH) {}

    /**
     * Heights for the milestone tab, worked for top 62 and bottom 302. y0 = 92, disp = 204, gap =
     * 8, linhaH = 14, diaH = 13 + 4 * 17 = 81, trilhaH = 61, heroH = 204 - 81 - 61 - 16 = 46. That
     * gives trilhaY = 146 and diaY = 215, and the dailies end at 296, which is exactly bottom - 6.
     */
    Mk mk(L l) {
        int y0 = l.top() + 30;
        int disp = (l.bottom() - 6) - y0;
        int gap = disp >= 200 ? 8 : 5;
        // diárias: 13 de cabeçalho + 4 linhas, 3 px entre elas
        int linhaH = Math.max(13, Math.min(19, disp / 14));
        int diaH = 13 + 4 * (linhaH + 3);
        int trilhaH = Math.max(50, Math.min(80, (int) (disp * 0.30)));
        int heroH = Math.max(42, Math.min(84, disp - diaH - trilhaH - 2 * gap));
        int ty = y0 + heroH + gap;
        return new Mk(y0, heroH, ty, trilhaH, ty + trilhaH + gap, linhaH);
    }

    // ------------------------------------------------------------------------
    // widgets
    // ------------------------------------------------------------------------

    @Override
    protected void m_7856_() {
        // The base setup runs first. This screen is then registered as the open one, so revelar()
        // can find it.
        super.m_7856_();
        aberta = this;
        // pede o estado ao servidor uma vez por tela
        if (!pedido) {
            // pedido belongs to the instance, so running setup again on the same screen, for
            // example after a resize, does not send a second state request.
            this.pedido = true;
            ColheitaCliente.pedirEstado();
        }
        // The widgets are built now from whatever state is cached. The tick handler rebuilds once
        // the server's answer raises the revision.
        rebuild();
    }

    @Override
    public void m_7861_() {
        // aberta is cleared only if it still points at this instance. A newer screen that has
        // already registered itself keeps its entry.
        if (aberta == this) aberta = null;
        super.m_7861_();
    }

    @Override
    public void m_86600_() {
        // After the base tick, a revision that differs from the one recorded in rebuild() means
        // fresh server data, and the page is rebuilt.
        super.m_86600_();
        // estado novo do servidor reconstrói a página
        if (revisaoVista != ColheitaCliente.revisao()) rebuild();
    }

    void rebuild() {
        // The revision is recorded first, so the tick check stays quiet until the next change. The
        // widget list is then cleared and the base navigation buttons are added back.
        this.revisaoVista = ColheitaCliente.revisao();
        this.m_169413_();
        this.initNavigationButtons();
        L l = layout();
        // Four tab buttons with 4 px gaps fit inside rw: for rw = 428, tw = 104 and the last tab
        // ends at rx + 3 * 108 + 104 = rx + 428.
        int tw = (l.rw() - 12) / 4;
        for (int i = 0; i < ABAS.length; i++) {
            String a = ABAS[i];
            // Clicking a tab also drops any reveal and rebuilds. The selection supplier reads the
            // live aba, so the highlight follows without rebuilding the other tabs.
            this.m_142416_(new Botao(l.rx() + i * (tw + 4), l.top(), tw, 20,
                    tr("colheita.aba." + a),
                    b -> { aba = a; revelacao = null; rebuild(); },
                    () -> aba.equals(a), corAba(a)));
        }

        boolean aberto = ColheitaCliente.ativo();
        JsonObject p = ColheitaCliente.pessoal();
        JsonObject d = ColheitaCliente.defs();

        // While a reveal is set, a single button replaces the whole page. Before the end it skips;
        // after the end it clears the reveal and restores the tab's widgets.
        if (revelacao != null) {
            // durante a revelação só há o botão que pula ou fecha
            this.m_142416_(new Botao(l.rx() + l.rw() / 2 - 60, l.bottom() - 24, 120, 20,
                    tr("colheita.tela.continuar"),
                    b -> { if (!revelacaoAcabou()) pular(); else { revelacao = null; rebuild(); } },
                    () -> false, OURO));
            return;
        }

        switch (aba) {
            case "marcos" -> marcosWidgets(l, p, d, aberto);
            case "caldeirao" -> {
                // Without a "roleta" block the costs are read from an empty object, and the checks
                // below keep both spin buttons off unless a cost is positive.
                JsonObject ro = d.has("roleta") ? d.getAsJsonObject("roleta") : new JsonObject();
                long doces = ColheitaCliente.num(p, "doces");
                long c1 = ColheitaCliente.num(ro, "custo");
                long c10 = ColheitaCliente.num(ro, "custo10");
                int sw = Math.min(210, l.rw() / 2);
                int bx = l.rx() + 6;
                int by = l.bottom() - 70;
                // "ativa" is compared as the string "true", and the event must also be open.
                boolean ok = aberto && ColheitaCliente.str(ro, "ativa").equals("true");
                Botao g1 = new Botao(bx, by, (sw - 18) / 2, 22,
                        tr("colheita.roleta.girar1", ColheitaHud.fmt(c1)),
                        b -> girar(1), () -> false, BRASA);
                // Example: with 900 doces, c1 = 100 and c10 = 900, both buttons are on. With 899
                // doces only the single spin stays on.
                g1.f_93623_ = ok && doces >= c1 && c1 > 0;
                Botao g10 = new Botao(bx + (sw - 18) / 2 + 6, by, (sw - 18) / 2, 22,
                        tr("colheita.roleta.girar10", ColheitaHud.fmt(c10)),
                        b -> girar(10), () -> false, OURO);
                g10.f_93623_ = ok && doces >= c10 && c10 > 0;
                g1.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(tr("colheita.roleta.dica")));
                g10.m_257544_(net.minecraft.client.gui.components.Tooltip.m_257550_(tr("colheita.roleta.dica")));
                this.m_142416_(g1);
                this.m_142416_(g10);
            }
            case "comunidade" -> {
                // At most 6 community milestones. Each one needs bit i of "marcosC" clear, the
                // portal fraction to reach "f" (the 1e-9 absorbs rounding) and the player's
                // "almas" to reach "min". A click sends action 2 with the row index.
                JsonArray mc = ColheitaCliente.arr(d, "comunidade");
                ColheitaBarraS2C b = ColheitaCliente.barra();
                double fr = b == null ? 0 : b.fracao();
                long almas = ColheitaCliente.num(p, "almas");
                long feitos = ColheitaCliente.num(p, "marcosC");
                int lw = Math.min(250, l.rw() - 150);
                // The rows start 84 px below the tab bar to clear the portal header drawn in
                // comunidade(). They are 22 px tall and 25 px apart.
                int ry = l.top() + 26 + 58; // abaixo do cartão do portal
                for (int i = 0; i < Math.min(6, mc.size()); i++) {
                    JsonObject m = mc.get(i).getAsJsonObject();
                    double f = ColheitaCliente.dbl(m, "f");
                    long min = ColheitaCliente.num(m, "min");
                    boolean ja = (feitos & (1L << i)) != 0;
                    boolean pode = !ja && aberto && fr + 1e-9 >= f && almas >= min;
                    int idx = i;
                    Linha c = new Linha(l.rx(), ry + i * 25, lw, 22, m, fr, almas, ja, pode,
                            b2 -> ColheitaCliente.acao(2, idx));
                    c.f_93623_ = pode;
                    this.m_142416_(c);
                }
            }
            default -> { /* regras: sem botões */ }
        }
    }

    /**
     * Any name that is not listed, including "marcos", gets VIOLETA.
     */
    static int corAba(String a) {
        return switch (a) {
            case "caldeirao" -> BRASA;
            case "regras" -> ALMA;
            case "comunidade" -> OURO;
            default -> VIOLETA;
        };
    }

    /** Um giro do caldeirão: pede ao servidor e já toca o vórtice. */
    void girar(int n) {
        // Action 5 carries the spin count. The vortex sound plays at once, without waiting for the
        // server's reveal.
        ColheitaCliente.acao(5, n);
        ColheitaSom.ui("halloween_vortice", 0.6f, 1.25f);
    }

    /**
     * Quantas coisas estão prontas para resgatar agora: marcos, diárias e
     * marcos da comunidade. É o número do botão “Resgatar tudo”.
     */
    static int prontos(JsonObject p, JsonObject d, boolean aberto) {
        // Returns 0 while the event is closed. The three loops repeat the enabling rules of
        // marcosWidgets, the dailies and the community rows, so the badge matches the buttons that
        // are on. Example: "almas" 1200, milestone costs 500, 1000 and 2000, "marcosP" = 1: only
        // index 1 counts, giving 1.
        if (!aberto) return 0;
        int n = 0;
        long almas = ColheitaCliente.num(p, "almas");
        JsonArray ms = ColheitaCliente.arr(d, "marcos");
        long fp = ColheitaCliente.num(p, "marcosP");
        for (int i = 0; i < Math.min(TRILHA_MAX, ms.size()); i++)
            if ((fp & (1L << i)) == 0 && almas >= ColheitaCliente.num(ms.get(i).getAsJsonObject(), "almas")) n++;
        JsonArray ds = ColheitaCliente.arr(d, "diarias");
        JsonArray prog = ColheitaCliente.arr(p, "diariasProg");
        long fd = ColheitaCliente.num(p, "diarias");
        for (int i = 0; i < Math.min(DIARIAS_MAX, ds.size()); i++)
            if ((fd & (1L << i)) == 0 && i < prog.size()
                    && prog.get(i).getAsLong() >= ColheitaCliente.num(ds.get(i).getAsJsonObject(), "alvo")) n++;
        JsonArray mc = ColheitaCliente.arr(d, "comunidade");
        ColheitaBarraS2C b = ColheitaCliente.barra();
        double fr = b == null ? 0 : b.fracao();
        long fc = ColheitaCliente.num(p, "marcosC");
        for (int i = 0; i < Math.min(6, mc.size()); i++) {
            JsonObject m = mc.get(i).getAsJsonObject();
            if ((fc & (1L << i)) == 0 && fr + 1e-9 >= ColheitaCliente.dbl(m, "f")
                    && almas >= ColheitaCliente.num(m, "min")) n++;
        }
        return n;
    }

    /** Herói (destaque do próximo marco), botão “Resgatar tudo”, nós da trilha e diárias. */
    void marcosWidgets(L l, JsonObject p, JsonObject d, boolean aberto) {
        Mk k = mk(l);
        JsonArray ms = ColheitaCliente.arr(d, "marcos");
        long almas = ColheitaCliente.num(p, "almas");
        long feitos = ColheitaCliente.num(p, "marcosP");
        int n = Math.min(TRILHA_MAX, ms.size());

        // alvo is the first unclaimed milestone index, or -1 when every shown milestone is
        // claimed. With -1 the hero card gets a null milestone and shows the completed state.
        int alvo = -1;
        for (int i = 0; i < n; i++)
            if ((feitos & (1L << i)) == 0) { alvo = i; break; }

        // cartão-herói do próximo marco
        int tudoW = 124; // botão “Resgatar tudo” ao lado
        // The hero card takes the width left after the 8 px margins on both sides, the 124 px
        // button and an 8 px gap.
        int heroW = l.rw() - 16 - tudoW - 8;
        JsonObject m = alvo >= 0 ? ms.get(alvo).getAsJsonObject() : null;
        // antes is the cost of the previous milestone, 0 for the first. The hero bar measures
        // progress from there rather than from zero.
        long antes = alvo > 0 ? ColheitaCliente.num(ms.get(alvo - 1).getAsJsonObject(), "almas") : 0;
        boolean podeHero = m != null && aberto && almas >= ColheitaCliente.num(m, "almas");
        // A final copy of alvo for the click lambda. When alvo is -1 the hero is never active,
        // because m is null and podeHero is false.
        int ih = alvo;
        Destaque hero = new Destaque(l.rx() + 8, k.y0(), heroW, k.heroH(), alvo, m, antes, almas, podeHero, n,
                b -> ColheitaCliente.acao(1, ih));
        hero.f_93623_ = podeHero;
        this.m_142416_(hero);

        int prontos = prontos(p, d, aberto);
        // The button is centred on the hero's height: with heroH 46 it sits at y0 + 10. Action 4
        // claims everything at once.
        Tudo tudo = new Tudo(l.rx() + l.rw() - 8 - tudoW, k.y0() + (k.heroH() - 26) / 2, tudoW, 26, prontos,
                b -> ColheitaCliente.acao(4, 0));
        tudo.f_93623_ = prontos > 0;
        this.m_142416_(tudo);

        // trilha: um nó clicável por marco, sobre a linha desenhada em marcos()
        int tx = l.rx() + 8;
        int tw = l.rw() - 16;
        int pad = 22; // respiro nas pontas: o primeiro e o último nó não colam na borda
        int uw = tw - 2 * pad;
        int linhaY = linhaDaTrilha(k);
        // Node width is the usable width split by the milestone count and clamped to 20..40. For
        // rw 428, uw = 412 - 44 = 368, and with n = 12 that is 30.
        int nw = Math.max(20, Math.min(40, uw / Math.max(1, n)));
        for (int i = 0; i < n; i++) {
            JsonObject mi = ms.get(i).getAsJsonObject();
            long a = ColheitaCliente.num(mi, "almas");
            boolean ja = (feitos & (1L << i)) != 0;
            boolean pode = !ja && aberto && almas >= a;
            // Node i is centred at pad + uw * (i + 1) / n, so the last node sits on the right end
            // and none sits on the start diamond. marcos() ends segment i at the same x. With uw
            // 368 and n 12, node 0 is at +30 and node 11 at +368.
            int nx = tx + pad + uw * (i + 1) / n;
            int idx = i;
            // The node starts 26 px above the line because No draws its diamond at top + 26.
            No no = new No(nx - nw / 2, linhaY - 26, nw, 46, i, mi, a, almas, ja, pode, i == alvo,
                    b -> ColheitaCliente.acao(1, idx));
            no.f_93623_ = pode;
            this.m_142416_(no);
        }

        // diárias, abaixo da trilha
        JsonArray ds = ColheitaCliente.arr(d, "diarias");
        JsonArray prog = ColheitaCliente.arr(p, "diariasProg");
        long dfeitas = ColheitaCliente.num(p, "diarias");
        for (int i = 0; i < Math.min(DIARIAS_MAX, ds.size()); i++) {
            JsonObject di = ds.get(i).getAsJsonObject();
            long a = ColheitaCliente.num(di, "alvo");
            // A daily with no progress entry counts as 0.
            long atual = i < prog.size() ? prog.get(i).getAsLong() : 0;
            boolean ja = (dfeitas & (1L << i)) != 0;
            boolean pode = !ja && atual >= a && aberto;
            int idx = i;
            // Daily rows start under the 13 px header and step by linhaH + 3, matching the diaH
            // that mk() reserved.
            Diaria c = new Diaria(tx, k.diaY() + 13 + i * (k.linhaH() + 3), tw, k.linhaH(), di, atual, a, ja, pode,
                    b -> ColheitaCliente.acao(3, idx));
            c.f_93623_ = pode;
            this.m_142416_(c);
        }
    }

    /** A reta da trilha (onde os nós encaixam); o desenho a usa e o layout dos nós também. */
    int linhaDaTrilha(Mk k) { return k.trilhaY() + 14 + Math.max(24, (k.trilhaH() - 14) / 2); }

    // ------------------------------------------------------------------------
    // render
    // ------------------------------------------------------------------------

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Mouse coordinates are converted to UI space because everything below is drawn under the
        // UI scale.
        int mx = (int) toUiX(mouseX);
        int my = (int) toUiY(mouseY);
        beginUiScale(g);
        L l = layout();
        double t = agora();
        // A failure while drawing a tab is logged and the rest of the frame continues, so the
        // widgets and the scale pop still happen.
        try {
            lado(g, l, t);
            ChampionsMenuTheme.panel(g, l.rx(), l.top() + 24, l.rw(), l.bottom() - l.top() - 24,
                    corAba(aba), 1f);
            // The banner picks "encerrado" when the phase is 5 and "fechado" otherwise.
            if (!ColheitaCliente.ativo()) {
                centro(g, tr(ColheitaCliente.fase() == 5
                                ? "colheita.tela.encerrado" : "colheita.tela.fechado"),
                        l.rx() + l.rw() / 2, l.top() + 40, -7561812);
            }
            // During a reveal the tab content is skipped; only the widgets and the reveal scene
            // are drawn.
            if (revelacao == null) switch (aba) {
                case "marcos" -> marcos(g, l, t);
                case "caldeirao" -> caldeirao(g, l, t);
                case "comunidade" -> comunidade(g, l, t);
                default -> regras(g, l);
            }
        } catch (RuntimeException f) {
            ColheitaCliente.LOG.warn("[Colheita] screen failed: {}", f.toString());
        }
        // Widgets are painted after the tab content so they sit on top of it. The reveal is
        // painted after the widgets and covers the whole body.
        for (net.minecraft.client.gui.components.Renderable w : this.f_169369_)
            w.m_88315_(g, mx, my, pt);
        if (revelacao != null) {
            try { revelacao(g, l, t); } catch (RuntimeException f) {
                ColheitaCliente.LOG.warn("[Colheita] reveal failed: {}", f.toString());
            }
        }
        // Both drawing stages catch their own exceptions, so this always pairs with beginUiScale.
        endUiScale(g);
    }

    /** Clique durante a revelação a pula; fora dela vai aos widgets. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int botao) {
        // While a reveal is still running, any click is consumed and skips it. Once it has ended,
        // clicks reach the widgets, including the continue button.
        if (revelacao != null && !revelacaoAcabou()) { pular(); return true; }
        return super.m_6375_(mouseX, mouseY, botao);
    }

    // ------------------------------------------------------------------------
    // desenho comum
    // ------------------------------------------------------------------------

    /** Texto centrado em x. */
    void centro(GuiGraphics g, net.minecraft.network.chat.Component c, int x, int y, int cor) {
        g.m_280614_(f_96547_, c, x - f_96547_.m_92852_(c) / 2, y, cor, false);
    }

    /**
     * Texto quebrado na largura w, limpo pelo tema, até max linhas. Devolve a
     * altura usada.
     */
    int linhas(GuiGraphics g, net.minecraft.network.chat.Component c, int x, int y, int w, int max, int cor) {
        // The theme cleans the text first, then it is wrapped to at least 1 px. Lines are spaced
        // by the font's line height plus 2, and that same spacing is returned, so callers can
        // stack blocks by adding the result.
        java.util.List<net.minecraft.util.FormattedCharSequence> ls = f_96547_.m_92923_(
                ChampionsMenuTheme.clean(c), Math.max(1, w));
        int n = Math.min(max, ls.size());
        for (int i = 0; i < n; i++) g.m_280649_(f_96547_, ls.get(i), x, y + i * (f_96547_.f_92710_ + 2), cor, false);
        return n * (f_96547_.f_92710_ + 2);
    }

    /** Como {@link #linhas}, mas mantendo o estilo do componente. */
    int linhasC(GuiGraphics g, net.minecraft.network.chat.Component c, int x, int y, int w, int max, int cor) {
        // Used for components built by trG, whose event style would be lost if cleaned.
        java.util.List<net.minecraft.util.FormattedCharSequence> ls = f_96547_.m_92923_(c, Math.max(1, w));
        int n = Math.min(max, ls.size());
        for (int i = 0; i < n; i++) g.m_280649_(f_96547_, ls.get(i), x, y + i * (f_96547_.f_92710_ + 2), cor, false);
        return n * (f_96547_.f_92710_ + 2);
    }

    /** Corta pelo truncador do tema só quando não cabe; cabendo, volta íntegro. */
    net.minecraft.network.chat.Component fitC(net.minecraft.network.chat.Component c, int max) {
        // Components that fit are returned untouched; only overflowing ones pass through the
        // theme's truncation.
        return f_96547_.m_92852_(c) <= max ? c : ChampionsMenuTheme.fit(f_96547_, c, max);
    }

    /** Traduzido, com o estilo do evento. */
    static net.minecraft.network.chat.MutableComponent trG(String chave, Object... args) {
        return Component.m_237110_(chave, args).m_130948_(ColheitaHud.estilo());
    }

    /** Ícone 64×64 desenhado numa caixa s×s com alpha a. */
    void icone(GuiGraphics g, ResourceLocation tex, int x, int y, int s, float a) {
        // Nothing is drawn until ColheitaArte.garantir() succeeds, or when the alpha is near zero.
        // The shader colour is reset to white afterwards so later draws are not tinted.
        if (!ColheitaArte.garantir() || a <= 0.01f) return;
        RenderSystem.enableBlend();
        g.m_280246_(1f, 1f, 1f, a);
        g.m_280411_(tex, x, y, s, s, 0, 0, 64, 64, 64, 64);
        g.m_280246_(1f, 1f, 1f, 1f);
    }

    /** Halo aditivo de tamanho s centrado em (cx, cy). */
    void brilho(GuiGraphics g, float cx, float cy, float s, int cor, float a) {
        // Additive blending (source alpha, one) makes overlapping halos brighten rather than
        // darken. The 64 px texture is scaled by s / 64 around the centre: s = 150 gives about
        // 2.34x. The default blend is restored at the end.
        if (!ColheitaArte.garantir() || a <= 0.01f || s < 1) return;
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        g.m_280246_(((cor >> 16) & 0xFF) / 255f, ((cor >> 8) & 0xFF) / 255f, (cor & 0xFF) / 255f, Math.min(1f, a));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx - s / 2f, cy - s / 2f, 0);
        g.m_280168_().m_85841_(s / 64f, s / 64f, 1f);
        g.m_280411_(ColheitaArte.BRILHO, 0, 0, 64, 64, 0, 0, 64, 64, 64, 64);
        g.m_280168_().m_85849_();
        g.m_280246_(1f, 1f, 1f, 1f);
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Ícone de um prêmio: a miniatura do cosmético, o glifo do Zeni, ou a arte
     * do evento (doce, faísca, alma).
     */
    void iconePremio(GuiGraphics g, JsonObject it, int x, int y, int s, float a) {
        // The icon is chosen in order. A cosmetic uses its thumbnail when the id maps to a
        // parseable resource location. Zeni uses the glyph when it is non-empty. Everything else
        // falls back to event art: "doces" gets DOCE, "tp" gets FAISCA, and any other type gets
        // ALMA.
        String tipo = ColheitaCliente.str(it, "t");
        if (tipo.equals("cosmetico")) {
            String mini = ColheitaTexto.miniatura(ColheitaCliente.str(it, "id"));
            if (!mini.isEmpty() && net.minecraft.resources.ResourceLocation.m_135820_(mini) != null) {
                com.mojang.blaze3d.systems.RenderSystem.enableBlend();
                g.m_280246_(1f, 1f, 1f, a);
                // Thumbnails are sampled as a full 256x256 texture and scaled into the s x s box.
                g.m_280411_(new net.minecraft.resources.ResourceLocation(mini), x, y, s, s, 0, 0, 256, 256, 256, 256);
                g.m_280246_(1f, 1f, 1f, 1f);
                return;
            }
        }
        if (tipo.equals("zeni")) {
            // o glifo do Zeni, escalado à caixa
            net.minecraft.network.chat.Component z = ColheitaTexto.zeniGlifo();
            if (!z.getString().isEmpty() && a > 0.05f) {
                // The glyph is scaled by s / 10: a 30 px box draws it at 3x.
                float k = s / 10f;
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(x, y, 0);
                g.m_280168_().m_85841_(k, k, 1f);
                g.m_280614_(f_96547_, z, 0, 1, com.dragonminez.client.util.FadeAlpha.text(0xFFFFFF, a), false);
                g.m_280168_().m_85849_();
                return;
            }
            // sem glifo: cai para a arte do evento
        }
        icone(g, tipo.equals("doces") ? ColheitaArte.DOCE
                : tipo.equals("tp") ? ColheitaArte.FAISCA : ColheitaArte.ALMA, x, y, s, a);
    }

    /** Losango preenchido de raio r centrado em (cx, cy). */
    static void losango(GuiGraphics g, int cx, int cy, int r, int cor) {
        // Each row dy has half-width r - |dy|. For r = 3 the rows are 1, 3, 5, 7, 5, 3, 1 pixels
        // wide.
        for (int dy = -r; dy <= r; dy++) {
            int hw = r - Math.abs(dy);
            g.m_280509_(cx - hw, cy + dy, cx + hw + 1, cy + dy + 1, cor);
        }
    }

    /** Só a aresta do losango. */
    static void losangoBorda(GuiGraphics g, int cx, int cy, int r, int cor) {
        // Only the two outer pixels of each row are drawn. The tips, where hw is 0, get a single
        // pixel.
        for (int dy = -r; dy <= r; dy++) {
            int hw = r - Math.abs(dy);
            g.m_280509_(cx - hw, cy + dy, cx - hw + 1, cy + dy + 1, cor);
            if (hw > 0) g.m_280509_(cx + hw, cy + dy, cx + hw + 1, cy + dy + 1, cor);
        }
    }

    /** Marca de visto desenhada pixel a pixel. */
    static void visto(GuiGraphics g, int cx, int cy, int cor) {
        g.m_280509_(cx - 3, cy, cx - 2, cy + 1, cor);
        g.m_280509_(cx - 2, cy + 1, cx - 1, cy + 2, cor);
        g.m_280509_(cx - 1, cy + 2, cx, cy + 3, cor);
        g.m_280509_(cx, cy + 1, cx + 1, cy + 2, cor);
        g.m_280509_(cx + 1, cy, cx + 2, cy + 1, cor);
        g.m_280509_(cx + 2, cy - 1, cx + 3, cy, cor);
        g.m_280509_(cx + 3, cy - 2, cx + 4, cy - 1, cor);
    }

    /** Número compacto (700 · 1,5k · 70k · 1,4M). */
    static String curto(long v) {
        // Uses a comma decimal. 700 stays "700", 1500 becomes "1,5k", 2000 becomes "2k", 70000
        // becomes "70k", and 1400000 becomes "1,4M". Between 10k and 1M the thousands are
        // truncated, not rounded.
        if (v < 1000) return Long.toString(v);
        if (v < 10_000) return (v % 1000 == 0 ? Long.toString(v / 1000)
                : String.format(java.util.Locale.ROOT, "%.1f", v / 1000.0).replace('.', ',')) + "k";
        if (v < 1_000_000) return (v / 1000) + "k";
        return String.format(java.util.Locale.ROOT, "%.1fM", v / 1_000_000.0).replace('.', ',');
    }

    /** Tempo compacto para contagens de segundos. */
    static String duracao(long s) {
        // 5400 s gives "1h 30min". Anything under a minute, including 0, shows "1min".
        long h = s / 3600, m = (s % 3600) / 60;
        return h > 0 ? h + "h " + m + "min" : Math.max(1, m) + "min";
    }

    // ------------------------------------------------------------------------
    // coluna esquerda: a colheita do jogador
    // ------------------------------------------------------------------------

    void lado(GuiGraphics g, L l, double t) {
        int x = l.left(), y = l.top(), w = l.sideW(), h = l.bottom() - l.top();
        ChampionsMenuTheme.panel(g, x, y, w, h, VIOLETA, 1f);
        JsonObject p = ColheitaCliente.pessoal();
        int yy;

        g.m_280614_(f_96547_, tr("colheita.tela.sua_colheita"), x + 10, y + 8, OURO, false);
        icone(g, ColheitaArte.DOCE, x + 10, y + 22, 26, 1f);
        long doces = ColheitaCliente.num(p, "doces");
        // The candy total is drawn as a 1.6x title next to its icon.
        ChampionsTitleText.title(g, txt(ColheitaHud.fmt(doces)), x + 42, y + 24, OURO, 1f, 1.6f, BRASA);
        g.m_280614_(f_96547_, tr("colheita.moeda"), x + 42, y + 40, -7561812, false);
        yy = y + 58;

        yy += item(g, x, yy, w, "colheita.tela.almas",
                ColheitaHud.fmt(ColheitaCliente.num(p, "almas")), ALMA);
        // faixas vêm das definições do servidor
        JsonArray fx = ColheitaCliente.arr(ColheitaCliente.defs(), "faixas");
        // Each entry of "faixas" is [upper limit, TP fraction, currency fraction], as regras()
        // reads it. An index outside the array leaves the band text empty and green.
        int faixa = (int) ColheitaCliente.num(p, "faixa");
        String banda = "";
        int bandaCor = VERDE;
        if (faixa >= 0 && faixa < fx.size()) {
            JsonArray f = fx.get(faixa).getAsJsonArray();
            banda = Math.round(f.get(1).getAsDouble() * 100) + "%";
            // The band colour is green at 0.99 or more, gold at 0.4 or more, and ember below.
            // Example: 0.5 shows "50%" in gold.
            bandaCor = f.get(1).getAsDouble() >= 0.99 ? VERDE
                    : f.get(1).getAsDouble() >= 0.4 ? OURO : BRASA;
        }
        yy += item(g, x, yy, w, "colheita.tela.hoje",
                tr("colheita.tela.hoje_valor", ColheitaCliente.num(p, "abatesDia"), banda).getString(),
                bandaCor);
        int streak = (int) ColheitaCliente.num(p, "streak");
        // From 10 days the streak shows a multiplier of 1 + min(3, streak / 10): 25 shows "x3
        // (25)", and 45 stays capped at "x4 (45)".
        yy += item(g, x, yy, w, "colheita.tela.sequencia",
                streak >= 10 ? "x" + (1 + Math.min(3, streak / 10)) + " (" + streak + ")"
                        : Integer.toString(streak),
                streak >= 10 ? BRASA : -1774093);
        yy += item(g, x, yy, w, "colheita.tela.ceifador",
                tr("colheita.tela.ceifador_valor", ColheitaCliente.num(p, "ceifadorEm")).getString(),
                -1597185);
        yy += item(g, x, yy, w, "colheita.tela.tp_abate",
                "\u2248 " + ColheitaCliente.str(p, "tpAbate"), -1774093);
        int zona = (int) ColheitaCliente.num(p, "zona");
        yy += item(g, x, yy, w, "colheita.tela.zona",
                zona > 0 ? tr("colheita.tela.zona_tier", zona).getString()
                        : tr("colheita.tela.zona_fora").getString(),
                zona > 0 ? VERDE : -7561812);

        // o portal, no pé da coluna
        ColheitaBarraS2C b = ColheitaCliente.barra();
        // The portal block appears only when a bar exists and its phase is above 0.
        if (b != null && b.fase() > 0) {
            int by = y + h - 38;
            g.m_280509_(x + 8, by - 6, x + w - 8, by - 5, 860514425);
            g.m_280614_(f_96547_, tr("colheita.hud.portal"), x + 10, by, VIOLETA, false);
            String pct = String.format(java.util.Locale.ROOT, "%.1f%%", 100.0 * b.fracao()).replace('.', ',');
            g.m_280614_(f_96547_, txt(pct), x + w - 10 - f_96547_.m_92895_(pct), by,
                    b.fase() >= 2 ? OURO : -1774093, false);
            barra(g, x + 10, by + 12, w - 20, 5, b.fracao(), t);
            // From phase 2 the stage line shows the "pronto" key; before that it shows
            // "colheita.estagio.<estagio>".
            g.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_,
                    tr(b.fase() >= 2 ? "colheita.estagio.pronto" : "colheita.estagio." + b.estagio()), w - 20),
                    x + 10, by + 21, -7561812, false);
        }
    }

    /**
     * Draws one label and value row and returns its fixed height of 13. The label is fitted to w -
     * 70, and the value gets what is left after the label's real width. Example: w 160 and a 60 px
     * label leave 74 px for the value.
     */
    int item(GuiGraphics g, int x, int y, int w, String chave, String valor, int cor) {
        g.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_, tr(chave), w - 70), x + 10, y, -7561812, false);
        net.minecraft.network.chat.Component v = txt(valor);
        v = ChampionsMenuTheme.fit(f_96547_, v, w - 20 - Math.min(w - 70, f_96547_.m_92852_(tr(chave))) - 6);
        g.m_280614_(f_96547_, v, x + w - 10 - f_96547_.m_92852_(v), y, cor, false);
        return 13;
    }

    /**
     * Barra de progresso: gradiente conforme avança, ponta pulsante e marcas
     * nos quartos.
     */
    void barra(GuiGraphics g, int x, int y, int w, int h, double fr, double t) {
        // Each filled column is tinted by i / w, so the gradient spans the whole bar width, not
        // only the filled part. A fraction of 0 or below draws no fill and no tip.
        g.m_280509_(x, y, x + w, y + h, FUNDO);
        int cheio = (int) Math.round(w * Math.min(1.0, fr));
        for (int i = 0; i < cheio; i++)
            g.m_280509_(x + i, y, x + i + 1, y + h,
                    ChampionsMenuTheme.mix(-8762408, OURO, (float) i / Math.max(1, w)));
        // The tip's alpha swings between 0.2 and 1.0 at 5 rad/s.
        if (cheio > 0) { // a ponta que pulsa
            g.m_280509_(x + cheio - 1, y - 1, x + cheio + 1, y + h + 1,
                    ChampionsMenuTheme.alpha(0xFFFFF4D0, (float) (0.6 + 0.4 * Math.sin(t * 5))));
        }
        // Quarter ticks turn gold once the fraction reaches each quarter.
        for (int n = 1; n <= 3; n++)
            g.m_280509_(x + w * n / 4, y - 2, x + w * n / 4 + 1, y + h + 2,
                    fr >= n / 4.0 ? OURO : CINZA);
    }

    // ------------------------------------------------------------------------
    // aba 1: Marcos (a trilha + diárias)
    // ------------------------------------------------------------------------

    void marcos(GuiGraphics g, L l, double t) {
        Mk k = mk(l);
        JsonObject p = ColheitaCliente.pessoal();
        JsonObject d = ColheitaCliente.defs();
        JsonArray ms = ColheitaCliente.arr(d, "marcos");
        long almas = ColheitaCliente.num(p, "almas");
        long feitos = ColheitaCliente.num(p, "marcosP");
        int n = Math.min(TRILHA_MAX, ms.size());
        int tx = l.rx() + 8, tw = l.rw() - 16;

        int pad = 22; // os nós começam um pouco dentro do cartão
        int uw = tw - 2 * pad;
        int ty = k.trilhaY();
        ChampionsMenuTheme.plate(g, tx, ty - 2, tw, k.trilhaH() + 2, 4, -1945300192);
        g.m_280614_(f_96547_, tr("colheita.marcos.trilha"), tx + 8, ty + 3, -7561812, false);
        // Counts claimed bits among the first n only. For n = 12 the mask is 0xFFF.
        int resg = Long.bitCount(feitos & ((1L << n) - 1));
        net.minecraft.network.chat.Component cont = tr("colheita.marcos.contagem", resg, n);
        net.minecraft.network.chat.Component mine = txt(ColheitaHud.fmt(almas)
                + " " + tr("colheita.tela.almas_curto").getString());
        g.m_280614_(f_96547_, mine, tx + tw - 8 - f_96547_.m_92852_(mine), ty + 3, ALMA, false);
        // The count sits 12 px to the left of the souls text, and it turns green when every shown
        // milestone is claimed.
        g.m_280614_(f_96547_, cont, tx + tw - 8 - f_96547_.m_92852_(mine) - 12 - f_96547_.m_92852_(cont),
                ty + 3, resg == n && n > 0 ? VERDE : -7561812, false);
        // With no milestones only the header is drawn, and the daily header is skipped too.
        if (n == 0) return;

        /* a trilha é contínua: um trecho por marco, pintado pela parcela de
         * almas entre o marco anterior e o atual. */
        int ly = linhaDaTrilha(k);
        int sx = tx + pad;
        losango(g, sx, ly, 3, ALMA); // o início do caminho
        for (int i = 0; i < n; i++) {
            // Segment ends use the same formula as the node centres in marcosWidgets, so each
            // segment ends under its node.
            int ax = i == 0 ? sx : tx + pad + uw * i / n;
            int bx = tx + pad + uw * (i + 1) / n;
            long prev = i == 0 ? 0 : ColheitaCliente.num(ms.get(i - 1).getAsJsonObject(), "almas");
            long cur = ColheitaCliente.num(ms.get(i).getAsJsonObject(), "almas");
            // f is how far the souls have got between the previous and the current cost. With prev
            // 500, cur 1000 and 750 souls, f = 0.5. A cost that does not rise above the previous
            // one is all or nothing.
            double f = cur <= prev ? (almas >= cur ? 1 : 0)
                    : Math.max(0, Math.min(1, (double) (almas - prev) / (cur - prev)));
            boolean ja = (feitos & (1L << i)) != 0;
            g.m_280509_(ax, ly - 1, bx, ly + 2, -15064528);
            int fx = ax + (int) Math.round((bx - ax) * f);
            // Claimed segments get one colour, segments that are fully reached but unclaimed get
            // gold, and segments still in progress get violet.
            int cor = ja ? -11556745 : f >= 1 ? OURO : VIOLETA;
            if (fx > ax) g.m_280509_(ax, ly - 1, fx, ly + 2, cor);
            if (f > 0 && f < 1) { // ponto onde as almas estão agora
                float pulso = (float) (0.55 + 0.45 * Math.sin(t * 5));
                brilho(g, fx, ly, 18, VIOLETA, 0.5f * pulso);
                g.m_280509_(fx - 1, ly - 2, fx + 1, ly + 3, ChampionsMenuTheme.alpha(0xFFFFFF, 0.7f + 0.3f * pulso));
            }
        }

        /* diárias: o cabeçalho e o tempo até a renovação, contado pelo relógio do servidor */
        int dy = k.diaY();
        g.m_280614_(f_96547_, tr("colheita.tela.diarias"), tx + 2, dy + 1, -7561812, false);
        // "renovaMs" is compared with the server clock from agoraServidor(). A 5 400 000 ms gap
        // becomes 5400 s, which duracao() shows as "1h 30min". Zero or less hides the line.
        long renova = ColheitaCliente.num(p, "renovaMs");
        if (renova > 0) {
            net.minecraft.network.chat.Component rt = tr("colheita.diarias.renova",
                    duracao(Math.max(0, (renova - ColheitaCliente.agoraServidor()) / 1000)));
            g.m_280614_(f_96547_, rt, tx + tw - 2 - f_96547_.m_92852_(rt), dy + 1, -9468780, false);
        }
    }

    // ------------------------------------------------------------------------
    // aba 2: Caldeirão (a roleta)
    // ------------------------------------------------------------------------

    void caldeirao(GuiGraphics g, L l, double t) {
        JsonObject d = ColheitaCliente.defs();
        JsonObject p = ColheitaCliente.pessoal();
        JsonObject ro = d.has("roleta") ? d.getAsJsonObject("roleta") : new JsonObject();

        int sw = Math.min(210, l.rw() / 2);
        int x0 = l.rx() + 6, y0 = l.top() + 30;
        int cx = x0 + sw / 2, cy = y0 + 62;
        ChampionsMenuTheme.stage(g, x0, y0, sw, 120);
        // o caldeirão em repouso, com brilho pulsante
        float pulse = (float) (0.5 + 0.5 * Math.sin(t * 2.2));
        brilho(g, cx, cy - 18, 150, 8011729, 0.35f + 0.15f * pulse);
        icone(g, ColheitaArte.CALDEIRAO, cx - 48, cy - 54, 96, 1f);
        // vapor subindo
        for (int i = 0; i < 9; i++) {
            // Each steam puff repeats on its own period, and fractions of i * 0.618 spread them
            // across 56 px. Alpha fades as the puff rises 40 px.
            double ph = ((t * (0.4 + 0.1 * (i % 3)) + i * 0.37) % 1.0);
            int bxp = cx - 28 + (int) (56 * ((i * 0.618) % 1.0));
            int byp = cy - 26 - (int) (ph * 40);
            int s = 2 + (i % 3);
            int c = (i % 2 == 0) ? 14090138 : 11832575;
            g.m_280509_(bxp, byp, bxp + s, byp + s, ChampionsMenuTheme.alpha(c, (float) (1 - ph) * 0.9f));
        }
        g.m_280614_(f_96547_, tr("colheita.roleta.titulo"), x0 + 4, y0 + 4, BRASA, false);

        // as duas garantias (pity): contadores do jogador contra os limiares
        int pr = (int) ColheitaCliente.num(p, "pityRara");
        int pl = (int) ColheitaCliente.num(p, "pityLendaria");
        int cr = (int) ColheitaCliente.num(ro, "rara");
        int cl = (int) ColheitaCliente.num(ro, "lendaria");
        int py = l.bottom() - 42;
        pity(g, x0, py, sw, tr("colheita.roleta.garantia_rara", pr, cr), cr <= 0 ? 0 : (double) pr / cr, -9455361);
        pity(g, x0, py + 14, sw, tr("colheita.roleta.garantia_lendaria", pl, cl), cl <= 0 ? 0 : (double) pl / cl, OURO);

        // tabela de probabilidades + o que sai em cada raridade
        int tx = x0 + sw + 10, tw = l.rx() + l.rw() - 8 - tx;
        int ty = y0 + 2;
        g.m_280614_(f_96547_, tr("colheita.roleta.chances"), tx, ty, -1774093, false);
        net.minecraft.network.chat.Component h2 = tr("colheita.roleta.chance_garantida");
        g.m_280614_(f_96547_, h2, tx + tw - f_96547_.m_92852_(h2), ty, -7561812, false);
        ty += 13;
        // One 33 px row per rarity. The loop stops once the next row would reach the footer area,
        // 40 px above the bottom.
        for (JsonElement el : ColheitaCliente.arr(ro, "raridades")) {
            JsonObject r = el.getAsJsonObject();
            // The rarity colour is forced opaque.
            int cor = (int) ColheitaCliente.num(r, "cor") | 0xFF000000;
            ChampionsMenuTheme.plate(g, tx, ty, tw, 30, 2, ChampionsMenuTheme.alpha(cor, 0.12f));
            g.m_280509_(tx, ty + 2, tx + 2, ty + 28, cor);
            g.m_280614_(f_96547_, tr("colheita.raridade." + ColheitaCliente.str(r, "id")), tx + 6, ty + 3, cor, false);
            String a = pct(ColheitaCliente.dbl(r, "chance"));
            // The second column shows "chanceRara" only when it is positive; otherwise it shows a
            // dash.
            String b = ColheitaCliente.dbl(r, "chanceRara") > 0
                    ? pct(ColheitaCliente.dbl(r, "chanceRara")) : "\u2014";
            g.m_280614_(f_96547_, txt(a), tx + tw - 58 - f_96547_.m_92895_(a), ty + 3, -1774093, false);
            g.m_280614_(f_96547_, txt(b), tx + tw - 4 - f_96547_.m_92895_(b), ty + 3, -7561812, false);
            // os prêmios possíveis da raridade
            g.m_280614_(f_96547_, fitC(ColheitaTexto.premiosC(ColheitaCliente.arr(r, "p"), " \u00b7 "), tw - 10),
                    tx + 6, ty + 16, -7561812, false);
            ty += 33;
            if (ty > l.bottom() - 40) break;
        }

        // o que vale um prêmio repetido
        net.minecraft.network.chat.Component rep = tr("colheita.roleta.repetido",
                ColheitaHud.fmt(ColheitaCliente.num(ro, "repEpico")),
                ColheitaHud.fmt(ColheitaCliente.num(ro, "repLendario")));
        linhas(g, rep, tx, l.bottom() - 26, tw, 2, -7561812);
    }

    /**
     * Below 1 two decimals are kept: 0.5 becomes "0,50%" and 12.5 becomes "12,5%".
     */
    static String pct(double v) {
        return String.format(java.util.Locale.ROOT, v < 1 ? "%.2f%%" : "%.1f%%", v).replace('.', ',');
    }

    /**
     * The label is fitted to w - 64 so the 56 px bar fits on the right. The fill is clamped at
     * full.
     */
    void pity(GuiGraphics g, int x, int y, int w, net.minecraft.network.chat.Component c, double fr, int cor) {
        g.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_, c, w - 64), x + 4, y, -7561812, false);
        int bx = x + w - 60;
        g.m_280509_(bx, y + 3, bx + 56, y + 6, FUNDO);
        g.m_280509_(bx, y + 3, bx + (int) Math.round(56 * Math.min(1, fr)), y + 6, cor);
    }

    // ------------------------------------------------------------------------
    // aba 3: Comunidade (o portal + ranking)
    // ------------------------------------------------------------------------

    void comunidade(GuiGraphics g, L l, double t) {
        ColheitaBarraS2C b = ColheitaCliente.barra();
        // Without a bar this tab draws nothing. The community rows built in rebuild() are still
        // painted by the widget pass.
        if (b == null) return;
        int x = l.rx() + 8, y = l.top() + 30, w = l.rw() - 16;
        double fr = b.fracao();

        g.m_280614_(f_96547_, tr("colheita.hud.portal"), x, y, VIOLETA, false);
        // Grouping commas are swapped for dots and the decimal point for a comma, using 'x' as a
        // placeholder. Example: 1234567 / 2000000 at 61.7% becomes "1.234.567 / 2.000.000
        // (61,7%)".
        String pc = String.format(java.util.Locale.ROOT, "%,d / %,d  (%.1f%%)",
                b.almas(), b.meta(), 100.0 * fr).replace(',', 'x').replace('.', ',').replace('x', '.');
        g.m_280614_(f_96547_, txt(pc), x + w - f_96547_.m_92895_(pc), y,
                b.fase() >= 2 ? OURO : -1774093, false);
        barra(g, x, y + 13, w, 7, fr, t);
        // Stage names sit at each quarter mark. The last one is clamped so it ends at the bar's
        // right edge.
        for (int n = 1; n <= 4; n++) {
            net.minecraft.network.chat.Component nm = tr(
                    n == 4 ? "colheita.estagio.pronto_curto" : "colheita.estagio." + n);
            int nx = x + w * n / 4;
            int cor = fr >= n / 4.0 ? OURO : -7561812;
            g.m_280614_(f_96547_, nm, Math.min(x + w - f_96547_.m_92852_(nm), nx - f_96547_.m_92852_(nm) / 2),
                    y + 24, cor, false);
        }
        // The pace note appears only above 1.01.
        String ritmo = b.ritmo() > 1.01
                ? tr("colheita.tela.ritmo", String.format(java.util.Locale.ROOT, "%.2f", b.ritmo())
                        .replace('.', ',')).getString() : "";
        net.minecraft.network.chat.Component status = tr(b.fase() >= 2 ? "colheita.tela.gatilho_pronto"
                : b.pressao() ? "colheita.tela.pressao" : "colheita.tela.gatilho_espera");
        g.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_, txt(status.getString()
                + (ritmo.isEmpty() ? "" : "  \u00b7  " + ritmo)), w), x, y + 37,
                b.fase() >= 2 ? OURO : -1774093, false);

        // ranking à direita dos marcos da comunidade
        JsonObject p = ColheitaCliente.pessoal();
        // lw matches the width of the community rows in rebuild(), so the ranking starts 14 px to
        // their right.
        int lw = Math.min(250, l.rw() - 150);
        int tx = l.rx() + lw + 14, tw = l.rx() + l.rw() - 8 - tx;
        int ty = y + 54;
        g.m_280614_(f_96547_, tr("colheita.tela.top"), tx, ty, OURO, false);
        ty += 12;
        JsonArray top = ColheitaCliente.arr(p, "top");
        // Without a local player the name is empty, so no row is highlighted.
        String eu = net.minecraft.client.Minecraft.m_91087_().f_91074_ == null ? ""
                : net.minecraft.client.Minecraft.m_91087_().f_91074_.m_36316_().getName();
        for (int i = 0; i < top.size(); i++) {
            JsonArray r = top.get(i).getAsJsonArray();
            String nome = r.get(0).getAsString();
            String v = ColheitaHud.fmt(r.get(1).getAsLong());
            // The player's own row uses ALMA, and the first three use gold.
            int cor = nome.equals(eu) ? ALMA : i < 3 ? OURO : -1774093;
            g.m_280614_(f_96547_, ChampionsMenuTheme.fit(f_96547_,
                    txt((i + 1) + ". " + nome), tw - f_96547_.m_92895_(v) - 6), tx, ty, cor, false);
            g.m_280614_(f_96547_, txt(v), tx + tw - f_96547_.m_92895_(v), ty, cor, false);
            ty += 11;
            if (ty > l.bottom() - 26) break;
        }
        // The player's position line appears only when "posicao" is above 0.
        int pos = (int) ColheitaCliente.num(p, "posicao");
        if (pos > 0) {
            g.m_280614_(f_96547_,
                    ChampionsMenuTheme.fit(f_96547_, tr("colheita.tela.minha_posicao", pos,
                            ColheitaCliente.num(p, "participantes")), tw),
                    tx, l.bottom() - 16, ALMA, false);
        }
    }

    // ------------------------------------------------------------------------
    // aba 4: Regras (lidas das definições do servidor)
    // ------------------------------------------------------------------------

    void regras(GuiGraphics g, L l) {
        JsonObject d = ColheitaCliente.defs();
        JsonObject ga = d.has("ganhos") ? d.getAsJsonObject("ganhos") : new JsonObject();
        int x = l.rx() + 10, y = l.top() + 32, w = l.rw() - 20;

        y += linhas(g, tr("colheita.regras.campo"), x, y, w, 3, -1774093) + 4;
        y += linhas(g, tr("colheita.regras.ganhos",
                ColheitaCliente.num(ga, "almasNormal"), ColheitaCliente.num(ga, "almasElite"),
                ColheitaCliente.num(ga, "almasCeifador"),
                ColheitaCliente.num(ga, "docesNormal"), ColheitaCliente.num(ga, "docesElite"),
                ColheitaCliente.num(ga, "docesCeifador"),
                Math.round(ColheitaCliente.dbl(ga, "eliteChance") * 100),
                ColheitaCliente.num(ga, "ceifadorACada")), x, y, w, 3, -1774093) + 4;
        y += linhas(g, tr("colheita.regras.tp", Math.round(ColheitaCliente.dbl(ga, "tpFator") * 100)),
                x, y, w, 2, -1774093) + 4;
        // Builds the band list from each [limit, tp, currency] entry, starting each range one past
        // the previous limit. A limit of 1 000 000 or more shows as an open "+". Example:
        // [[50,1,1],[150,0.5,0.6]] gives "1–50: TP 100%, … 100%  ·  51–150: TP 50%, … 60%".
        StringBuilder fx = new StringBuilder();
        int antes = 0;
        for (JsonElement el : ColheitaCliente.arr(d, "faixas")) {
            JsonArray f = el.getAsJsonArray();
            int ate = f.get(0).getAsInt();
            if (fx.length() > 0) fx.append("  \u00b7  ");
            fx.append(antes + 1).append(ate >= 1_000_000 ? "+" : "\u2013" + ate)
                    .append(": TP ").append(Math.round(f.get(1).getAsDouble() * 100))
                    .append("%, ").append(tr("colheita.moeda_curta").getString()).append(' ')
                    .append(Math.round(f.get(2).getAsDouble() * 100)).append('%');
            antes = ate;
        }
        y += linhas(g, tr("colheita.regras.faixas", fx.toString()), x, y, w, 3, -1774093) + 4;
        y += linhas(g, tr("colheita.regras.justo"), x, y, w, 3, -7561812) + 4;
        y += linhas(g, tr("colheita.regras.roleta"), x, y, w, 3, -7561812) + 4;
        long conv = ColheitaCliente.num(ga, "conversao");
        ColheitaBarraS2C b = ColheitaCliente.barra();
        // The end time is formatted in the system zone. It is used only when there is no
        // conversion.
        String fim = b == null || b.fimMs() <= 0 ? "-"
                : java.time.format.DateTimeFormatter.ofPattern("dd/MM HH:mm")
                .withZone(java.time.ZoneId.systemDefault()).format(java.time.Instant.ofEpochMilli(b.fimMs()));
        // A zeni reward object {t: "zeni", v: conv} is built so premioC formats the conversion the
        // same way as any prize.
        if (conv > 0) { // a conversão do fim, mostrada como prêmio em Zeni
            JsonObject z = new JsonObject();
            z.addProperty("t", "zeni");
            z.addProperty("v", conv);
            y += linhasC(g, trG("colheita.regras.fim_zeni", ColheitaTexto.premioC(z)), x, y, w, 2, -7561812) + 4;
        } else y += linhas(g, tr("colheita.regras.fim_sem", fim), x, y, w, 2, -7561812) + 4;
        // The credits sit 34 px above the bottom, or directly after the text when the text runs
        // longer.
        linhas(g, tr("colheita.musica.creditos"), x, Math.max(y, l.bottom() - 34), w, 3, -9468780);
    }

    // ------------------------------------------------------------------------
    // a revelação
    // ------------------------------------------------------------------------

    boolean ehRoleta() {
        return revelacao != null && "roleta".equals(ColheitaCliente.str(revelacao, "tipo"));
    }

    JsonArray itens() { return ColheitaCliente.arr(revelacao, "itens"); }

    static JsonArray raridades() {
        JsonObject d = ColheitaCliente.defs();
        return ColheitaCliente.arr(d.has("roleta") ? d.getAsJsonObject("roleta") : new JsonObject(), "raridades");
    }

    /**
     * Returns null outside the roulette or when "r" is out of range. Callers then use the neutral
     * colours.
     */
    JsonObject raridade(JsonObject it) {
        if (!ehRoleta()) return null;
        JsonArray rs = raridades();
        int ri = (int) ColheitaCliente.num(it, "r");
        return ri >= 0 && ri < rs.size() ? rs.get(ri).getAsJsonObject() : null;
    }

    /** Nível de impacto: 0–1 comuns, 2–3 as que contam como raras, 4 lendária. */
    static int nivel(JsonObject rar, int idx) {
        // The level comes from the rarity flags and the rarity's list position. Legendary gives 4.
        // A "contaRara" rarity clamps its index to 2..3, so index 2 gives 2 and index 5 gives 3.
        // Any other rarity clamps to 0..1. A reveal outside the roulette gives 1.
        if (rar == null) return 1; // revelação fora da roleta
        if ("true".equals(ColheitaCliente.str(rar, "lendaria"))) return 4;
        if ("true".equals(ColheitaCliente.str(rar, "contaRara"))) return Math.max(2, Math.min(3, idx));
        return Math.min(1, Math.max(0, idx));
    }

    int nivelDe(JsonObject it) {
        return nivel(raridade(it), (int) ColheitaCliente.num(it, "r"));
    }

    static int corDe(JsonObject rar) {
        // Without a rarity the colour is gold. Otherwise it is the rarity colour made opaque.
        return rar == null ? OURO : (int) ColheitaCliente.num(rar, "cor") | 0xFF000000;
    }

    /** Giro único da roleta: mostrado como rolo em vez de cartas. */
    boolean modoRolo() { return ehRoleta() && itens().size() == 1; }

    /** Duração da antecipação (o caldeirão fervendo). */
    double ferve() { return ehRoleta() ? 1.05 : 0.2; }

    /** Sem revelação, ou o tempo dela já passou. */
    boolean revelacaoAcabou() { return revelacao == null || agora() - revT0 >= fimRev; }

    /**
     * Resets all per-reveal state and fixes the timeline. It has to run before any frame of a new
     * reveal, because cartas() indexes tocou, carregou and vira by item.
     */
    void preparar() {
        JsonArray itens = itens();
        int n = itens.size();
        tocou = new boolean[n];
        carregou = new boolean[n];
        vira = new double[n];
        faiscas.clear();
        ondas.clear();
        tiqueVisto = -1;
        parouRolo = false;
        flashT0 = -9;
        lendaT0 = -9;
        lendaIdx = -1;
        tremor = 0;
        quadroAnterior = agora();
        melhor = -1;
        // melhor is computed only for the roulette; other reveals keep -1.
        if (ehRoleta()) for (int i = 0; i < n; i++)
            melhor = Math.max(melhor, nivelDe(itens.get(i).getAsJsonObject()));
        double ferve = ferve();
        if (modoRolo()) {
            rolo = montarRolo(itens.get(0).getAsJsonObject());
            // corrida + respiro; o lendário ganha mais tempo
            fimRev = ferve + 2.6 + 1.1 + (melhor >= 4 ? 0.8 : 0);
            return;
        }
        boolean roleta = ehRoleta();
        // Card flips start after the boil, 0.3 s and the fly-in stagger (at most 15 cards). Each
        // later card flips a gap after the previous one, and a charge delays rarer cards. Example:
        // roulette items at levels 0 and 4 flip at 1.42 and 2.62, and fimRev = 2.82 + 0.4 + 0.8 =
        // 4.02.
        double c = ferve + 0.3 + Math.min(n, 15) * 0.035;
        for (int i = 0; i < n; i++) {
            int nv = roleta ? nivelDe(itens.get(i).getAsJsonObject()) : 0;
            // a carta mais rara carrega por mais tempo antes de virar
            double carga = nv >= 4 ? 1.0 : nv >= 3 ? 0.5 : nv >= 2 ? 0.25 : 0;
            vira[i] = c + carga;
            c = vira[i] + (roleta ? 0.20 : 0.10);
        }
        fimRev = c + 0.4 + (melhor >= 4 ? 0.8 : 0);
    }

    /**
     * O rolo do giro único: 33 cartas sorteadas pela chance de cada raridade,
     * com o resultado real na posição {@link #ROLO_K}.
     */
    java.util.List<JsonObject> montarRolo(JsonObject resultado) {
        // Filler rarities are drawn by weight, with negative chances treated as 0. The 1e-9 floor
        // keeps a zero total from scaling the draw to nothing.
        JsonArray rs = raridades();
        double soma = 0;
        for (JsonElement e : rs) soma += Math.max(0, ColheitaCliente.dbl(e.getAsJsonObject(), "chance"));
        java.util.List<JsonObject> l = new java.util.ArrayList<>();
        final int TOTAL = 33;
        for (int i = 0; i < TOTAL; i++) {
            if (i == ROLO_K) { l.add(resultado); continue; }
            int ri = 0;
            // Example with chances 70, 25 and 5: a draw of 80 leaves 10 after the first rarity and
            // drops below 0 on the second, so index 1 is picked. If no weight brings x to 0, the
            // card keeps index 0.
            double x = rnd.nextDouble() * Math.max(1e-9, soma);
            for (int k = 0; k < rs.size(); k++) {
                x -= Math.max(0, ColheitaCliente.dbl(rs.get(k).getAsJsonObject(), "chance"));
                if (x <= 0) { ri = k; break; }
            }
            // carta de enchimento: um prêmio qualquer da raridade sorteada
            JsonObject c = new JsonObject();
            // A filler copies the fields of a random prize of its rarity and then sets "r". A
            // rarity with no prizes yields a card holding only "r".
            JsonArray ps = rs.isEmpty() ? new JsonArray() : ColheitaCliente.arr(rs.get(ri).getAsJsonObject(), "p");
            if (!ps.isEmpty()) for (var en : ps.get(rnd.nextInt(ps.size())).getAsJsonObject().entrySet())
                c.add(en.getKey(), en.getValue());
            c.addProperty("r", ri);
            l.add(c);
        }
        return l;
    }

    /** Pula para o fim da revelação, tocando o impacto do melhor prêmio. */
    void pular() {
        if (revelacao == null) return;
        double t = agora();
        // empurra o relógio para depois do fim e marca tudo como já tocado
        revT0 = t - fimRev - 0.01;
        java.util.Arrays.fill(tocou, true);
        java.util.Arrays.fill(carregou, true);
        parouRolo = true;
        L l = layout();
        // The burst is centred on the reveal body.
        int cx = l.rx() + l.rw() / 2, cy = (l.top() + 30 + l.bottom() - 30) / 2;
        if (ehRoleta()) {
            // The colour comes from the first item at the best level, and a melhor of -1 is
            // treated as level 0.
            int nv = Math.max(0, melhor);
            int cor = OURO;
            for (int i = 0; i < itens().size(); i++) {
                JsonObject it = itens().get(i).getAsJsonObject();
                if (nivelDe(it) == nv) { cor = corDe(raridade(it)); break; }
            }
            impacto(nv, cx, cy, cor, t, false);
        } else {
            // Reveals outside the roulette get a silent level-1 burst.
            impacto(1, cx, cy, OURO, t, true); // fora da roleta: só o visual
        }
    }

    /** Explosão + ondas + sons pela escala do nível. */
    void impacto(int nv, float x, float y, int cor, double t, boolean semSom) {
        if (!semSom) switch (nv) {
            case 0 -> ColheitaSom.ui("halloween_alma_estoura_a", 0.35f, 1.2f + rnd.nextFloat() * 0.2f);
            case 1 -> ColheitaSom.ui("halloween_alma_estoura_b", 0.45f, 1.1f + rnd.nextFloat() * 0.15f);
            case 2 -> {
                ColheitaSom.ui("halloween_brilho_magico", 0.7f, 1.1f);
                ColheitaSom.ui("halloween_alma_grande_estoura", 0.35f, 1.2f);
            }
            case 3 -> {
                ColheitaSom.ui("halloween_titulo_impacto_sol", 0.8f, 1.0f);
                ColheitaSom.ui("halloween_brilho_magico", 0.5f, 0.9f);
            }
            default -> {
                ColheitaSom.ui("halloween_sino", 1.0f, 1.0f);
                ColheitaSom.ui("halloween_explosao_lanternas", 0.7f, 1.0f);
                ColheitaSom.ui("halloween_revelacao_impacto", 0.6f, 0.9f);
            }
        }
        // The spark count grows with the level (10, 18, 32, 56, 120), and so does their speed, 90
        // + 40 * nv. From level 2 a third as many pale rising sparks and a ring of radius 40 + 22
        // * nv are added. Level 3 adds a 2.5 px shake. Level 4 adds a 5 px shake, the flash, the
        // title and a second, larger ring 0.12 s later.
        int qtd = nv == 0 ? 10 : nv == 1 ? 18 : nv == 2 ? 32 : nv == 3 ? 56 : 120;
        explodir(x, y, qtd, cor, 90 + nv * 40, false);
        if (nv >= 2) explodir(x, y, qtd / 3, 0xFFFFF4D0, 70 + nv * 30, true);
        if (nv >= 2) ondas.add(new Onda(x, y, t, cor, 40 + nv * 22));
        if (nv >= 3) tremor = Math.max(tremor, nv >= 4 ? 5 : 2.5);
        if (nv >= 4) { flashT0 = t; lendaT0 = t; ondas.add(new Onda(x, y, t + 0.12, 0xFFFFF4D0, 160)); }
    }

    /** Faísca solta: posição e velocidade em px, vida e duração em s. */
    static final class Faisca {
        /**
         * vida is the age in seconds, dur the lifetime, tam the base size in px, and sobe selects
         * upward drift.
         */
        float x, y, vx, vy, vida, dur, tam;
        int cor;
        boolean sobe;
    }

    /** Anel de luz que cresce até sumir. */
    record Onda(float x, float y, double t0, int cor, float raio) {}

    /** Explode n faíscas do ponto (x, y), em coordenada de UI; guarda no máximo 700. */
    void explodir(float x, float y, int n, int cor, float vel, boolean sobe) {
        // Each spark gets a random angle and 30–100% of vel. Rising sparks get an extra upward
        // push of 0.4 * vel (negative y is up), live 0.45–1.55 s instead of 0.45–1.15 s, and are
        // 1–2 px instead of 1–3 px.
        for (int i = 0; i < n; i++) {
            Faisca f = new Faisca();
            double a = rnd.nextDouble() * Math.PI * 2;
            double v = vel * (0.3 + rnd.nextDouble() * 0.7);
            f.x = x;
            f.y = y;
            f.vx = (float) (Math.cos(a) * v);
            f.vy = (float) (Math.sin(a) * v) - (sobe ? vel * 0.4f : 0);
            f.dur = (float) (0.45 + rnd.nextDouble() * (sobe ? 1.1 : 0.7));
            f.tam = 1 + rnd.nextInt(sobe ? 2 : 3);
            f.cor = cor;
            f.sobe = sobe;
            faiscas.add(f);
        }
        // Over 700, the oldest sparks at the front of the list are dropped.
        if (faiscas.size() > 700) faiscas.subList(0, faiscas.size() - 700).clear();
    }

    /** Anda e pinta as faíscas e as ondas por cima do que já foi desenhado. */
    void faiscas(GuiGraphics g, double dt, double t) {
        // Velocity is multiplied by 0.08 per second, applied as 0.08^dt. At dt 0.05 that is about
        // 0.88 per frame.
        float atr = (float) Math.pow(0.08, dt); // atrito
        Iterator<Faisca> it = faiscas.iterator();
        while (it.hasNext()) {
            Faisca f = it.next();
            f.vida += (float) dt;
            if (f.vida >= f.dur) { it.remove(); continue; }
            f.x += f.vx * (float) dt;
            f.y += f.vy * (float) dt;
            f.vx *= atr;
            // Rising sparks accelerate upward by 26 px/s²; the others fall at 70 px/s².
            f.vy = f.vy * atr + (f.sobe ? -26 : 70) * (float) dt; // sobe devagar ou cai
            // k is the remaining life fraction. The size shrinks from 1.2 to 0.6 times tam, and
            // alpha stays full until k drops below about 0.71.
            float k = 1f - f.vida / f.dur;
            int s = Math.max(1, Math.round(f.tam * (0.6f + 0.6f * k)));
            g.m_280509_(Math.round(f.x), Math.round(f.y),
                    Math.round(f.x) + s, Math.round(f.y) + s,
                    ChampionsMenuTheme.alpha(f.cor, Math.min(1f, k * 1.4f)));
        }
        // ondas: anel desenhado por pontos ao longo do círculo
        Iterator<Onda> itOnda = ondas.iterator();
        while (itOnda.hasNext()) {
            Onda o = itOnda.next();
            // Rings last 0.55 s. A ring whose start lies in the future, like the delayed legendary
            // ring, is skipped but kept.
            double u = (t - o.t0()) / 0.55;
            if (u < 0) continue;
            if (u >= 1) { itOnda.remove(); continue; }
            float r = (float) (o.raio() * ColheitaCalc.easeOut(u));
            float a = (float) (1 - u) * 0.85f;
            // The dot count grows with the radius, with 24 at least: r = 100 gives 160 dots.
            int seg = Math.max(24, (int) (r * 1.6));
            for (int i = 0; i < seg; i++) {
                double ang = Math.PI * 2 * i / seg;
                int px = Math.round(o.x() + (float) Math.cos(ang) * r);
                int py = Math.round(o.y() + (float) Math.sin(ang) * r);
                g.m_280509_(px - 1, py - 1, px + 1, py + 1, ChampionsMenuTheme.alpha(o.cor(), a));
            }
        }
    }

    /** n raios girando em torno do centro, esmaecendo para fora. */
    void raios(GuiGraphics g, float cx, float cy, float raio, int cor, float a, double t, int n) {
        // n gradient bars spread evenly around the centre, with the whole fan turning at 0.5
        // rad/s. The bars alternate between half-widths 2 and 4 and fade from the colour to
        // transparent along the radius.
        if (a <= 0.01f) return;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(cx, cy, 0);
        for (int i = 0; i < n; i++) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252781_(com.mojang.math.Axis.f_252403_.m_252961_(
                    (float) (t * 0.5 + Math.PI * 2 * i / n)));
            int w = 2 + (i % 2) * 2;
            g.m_280024_(-w, 0, w, Math.round(raio), ChampionsMenuTheme.alpha(cor, a),
                    ChampionsMenuTheme.alpha(cor, 0));
            g.m_280168_().m_85849_();
        }
        g.m_280168_().m_85849_();
    }

    /**
     * Frente de uma carta: nome da raridade, ícone do prêmio e, com texto,
     * o nome do prêmio em até 2 linhas.
     */
    void frente(GuiGraphics g, JsonObject it, int cw, int ch, float a, boolean texto) {
        // Draws at the origin in card-local units, so callers translate and scale the pose first.
        // Without a rarity the card uses ALMA in the roulette and gold elsewhere. Below alpha 0.08
        // only the frame is drawn.
        JsonObject rar = raridade(it);
        int cor = rar == null ? (ehRoleta() ? ALMA : OURO) : corDe(rar);
        ChampionsMenuTheme.plate(g, 0, 0, cw, ch, 4, ChampionsMenuTheme.alpha(1183776, 0.95f * a));
        g.m_280024_(0, 0, cw, ch, ChampionsMenuTheme.alpha(cor, 0.38f * a), ChampionsMenuTheme.alpha(cor, 0.04f * a));
        g.m_280509_(0, ch - 2, cw, ch, ChampionsMenuTheme.alpha(cor, a));
        g.m_280509_(4, 0, cw, 1, ChampionsMenuTheme.alpha(cor, 0.7f * a));
        if (a < 0.08f) return;
        int topo = 4;
        if (rar != null) {
            net.minecraft.network.chat.Component nm = ChampionsMenuTheme.fit(f_96547_,
                    tr("colheita.raridade." + ColheitaCliente.str(rar, "id")), cw - 6);
            g.m_280614_(f_96547_, nm, (cw - f_96547_.m_92852_(nm)) / 2, topo,
                    com.dragonminez.client.util.FadeAlpha.text(cor, a), false);
            topo += 11;
        }
        // The icon is sized from the room left. For a 50x66 roll card with a rarity (topo 15, no
        // text): min(26, min(34, 43)) = 26 px.
        int s = Math.max(12, Math.min(texto ? 30 : 26, Math.min(cw - 16, ch - topo - (texto ? 26 : 8))));
        iconePremio(g, it, (cw - s) / 2, topo + 1, s, a);
        if (texto) {
            net.minecraft.network.chat.Component c = ColheitaTexto.premioC(it);
            // The prize name wraps to at most 2 lines and is anchored 4 px above the card's bottom
            // edge.
            java.util.List<net.minecraft.util.FormattedCharSequence> ls = f_96547_.m_92923_(c, Math.max(1, cw - 8));
            int n = Math.min(2, ls.size());
            int yy = ch - 4 - n * 10;
            for (int i = 0; i < n; i++) {
                g.m_280649_(f_96547_, ls.get(i),
                        (cw - f_96547_.m_92724_(ls.get(i))) / 2, yy + i * 10,
                        com.dragonminez.client.util.FadeAlpha.text(-1774093, a), false);
            }
        }
    }

    /** Verso da carta: moldura que acende com a carga (cor da raridade) e a alma no centro. */
    void verso(GuiGraphics g, int cw, int ch, double t, int cor, float carga) {
        // The border shifts from its base colour toward the rarity colour as carga goes from 0 to
        // 1. The gradient wash appears only while charging.
        ChampionsMenuTheme.plate(g, 0, 0, cw, ch, 4, -266989782);
        int borda = ChampionsMenuTheme.mix(-9745480, cor, carga);
        g.m_280509_(4, 0, cw, 1, borda);
        g.m_280509_(0, ch - 1, cw - 4, ch, borda);
        g.m_280509_(0, 4, 1, ch, borda);
        g.m_280509_(cw - 1, 0, cw, ch - 4, borda);
        // estrias
        for (int i = 6; i < ch - 6; i += 6)
            g.m_280509_(5, i, cw - 5, i + 1, 347376895);
        if (carga > 0)
            g.m_280024_(0, 0, cw, ch, ChampionsMenuTheme.alpha(cor, 0.10f + 0.45f * carga),
                    ChampionsMenuTheme.alpha(cor, 0.05f));
        int s = Math.min(22, cw - 12);
        float pul = (float) (0.75 + 0.25 * Math.sin(t * 3));
        icone(g, ColheitaArte.ALMA, (cw - s) / 2, (ch - s) / 2, s, pul);
    }

    /**
     * A revelação em tempos: a antecipação (o caldeirão fervendo até
     * {@link #ferve()}), depois o rolo ou as cartas, e por fim o resumo do
     * melhor prêmio e das garantias.
     */
    void revelacao(GuiGraphics g, L l, double t) {
        // dt is clamped to 0–0.05 s, so particles move at most one 50 ms step per frame.
        double dt = Math.max(0, Math.min(0.05, t - quadroAnterior));
        quadroAnterior = t;
        JsonArray itens = itens();
        boolean roleta = ehRoleta();
        double u = t - revT0;
        double ferve = ferve();
        int x0 = l.rx() + 8, y0 = l.top() + 30, w = l.rw() - 16, h = l.bottom() - y0 - 30;
        ChampionsMenuTheme.plate(g, l.rx() + 2, l.top() + 26, l.rw() - 4, l.bottom() - l.top() - 28, 4, -267710696);

        // The shake decays by 14 px per second: a 5 px shake is gone in about 0.36 s. The offset
        // is random each frame, within half the amplitude either way.
        tremor = Math.max(0, tremor - dt * 14);
        float sx = tremor > 0 ? (float) ((rnd.nextDouble() - 0.5) * tremor) : 0;
        float sy = tremor > 0 ? (float) ((rnd.nextDouble() - 0.5) * tremor) : 0;
        // Everything up to the matching pop shakes together. The full-screen flash drawn after the
        // pop does not.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(sx, sy, 0); // a cena inteira treme

        centro(g, tr(roleta ? "colheita.roleta.resultado" : "colheita.tela.recebido"), x0 + w / 2, y0, OURO);

        // The phase order is the boil first, then the roll for a single spin, or the cards for any
        // other reveal.
        if (u < ferve) {
            antecipacao(g, x0, y0, w, h, u, ferve, t);
        } else if (modoRolo()) {
            rolo(g, x0, y0, w, h, u - ferve, t);
        } else {
            cartas(g, x0, y0, w, h, u, t, itens, roleta);
        }
        faiscas(g, dt, t);
        // o título do Lendário: entra grande e assenta, some em 2,2 s
        if (lendaT0 > 0 && t - lendaT0 < 2.2) {
            double k = (t - lendaT0) / 2.2;
            float a = (float) Math.min(1, Math.min(k * 8, (1 - k) * 3));
            float esc = (float) (2.4 - 0.4 * ColheitaCalc.easeOut(Math.min(1, k * 4)));
            ChampionsTitleText.titleCentered(g, tr("colheita.roleta.lendario_titulo"),
                    x0 + w / 2f, y0 + 12, 0xFFFFFFFF, a, esc, OURO);
        }
        // rodapé: pular enquanto corre; o resumo de garantias no fim
        if (u < fimRev) {
            // The skip hint shows while the reveal runs. Afterwards, only roulette results with a
            // best level show the summary.
            centro(g, tr("colheita.roleta.pular"), x0 + w / 2, l.bottom() - 38, -9468780);
        } else if (roleta && melhor >= 0) {
            JsonObject p = ColheitaCliente.pessoal();
            JsonObject ro = ColheitaCliente.defs().has("roleta")
                    ? ColheitaCliente.defs().getAsJsonObject("roleta") : new JsonObject();
            String nm = ""; int cor = OURO;
            for (JsonElement e : itens) {
                JsonObject it = e.getAsJsonObject();
                // The summary names the rarity of the first item at the best level.
                if (nivelDe(it) == melhor) {
                    JsonObject r = raridade(it);
                    nm = r == null ? "" : tr("colheita.raridade." + ColheitaCliente.str(r, "id")).getString();
                    cor = corDe(r); break;
                }
            }
            net.minecraft.network.chat.Component a = tr("colheita.roleta.melhor", nm);
            net.minecraft.network.chat.Component b = tr("colheita.roleta.pity_resumo",
                    ColheitaCliente.num(p, "pityRara"), ColheitaCliente.num(ro, "rara"),
                    ColheitaCliente.num(p, "pityLendaria"), ColheitaCliente.num(ro, "lendaria"));
            centro(g, a, x0 + w / 2, l.bottom() - 50, cor);
            centro(g, b, x0 + w / 2, l.bottom() - 38, -7561812);
        }
        g.m_280168_().m_85849_(); // fim do tremor

        // o flash do Lendário (tela inteira, rápido e baixo)
        double fl = (t - flashT0) / 0.7;
        if (fl >= 0 && fl < 1)
            g.m_280509_(0, 0, this.getUiWidth(), this.getUiHeight(),
                    ChampionsMenuTheme.alpha(0x00FFF4D0, 0.55f * (float) Math.pow(1 - fl, 2)));
    }

    /** Antecipação: o caldeirão em close tremendo e brilhando cada vez mais. */
    void antecipacao(GuiGraphics g, int x0, int y0, int w, int h, double u, double ferve, double t) {
        float k = (float) Math.min(1, u / ferve);
        int cx = x0 + w / 2, cy = y0 + h / 2 + 6;
        // na roleta a cor passeia pelas raridades e, no fim, puxa para a do melhor prêmio
        JsonArray rs = raridades();
        int cor = 14090138;
        if (ehRoleta() && !rs.isEmpty()) {
            // The colour cycle speeds up from 3 to 17 steps per second as k goes from 0 to 1.
            double rate = 3 + 14 * k * k; // o ciclo acelera
            int ci = (int) Math.floor(u * rate) % rs.size();
            int ciclo = corDe(rs.get(ci).getAsJsonObject());
            int alvo = 14090138;
            if (melhor >= 2) for (JsonElement e : itens()) {
                JsonObject it = e.getAsJsonObject();
                if (nivelDe(it) == melhor) { alvo = corDe(raridade(it)); break; }
            }
            // After 62% of the boil the cycle blends toward the best item's colour over the next
            // 25%, reaching it at k = 0.87. That target differs from the default only when melhor
            // is 2 or more.
            cor = k < 0.62f ? ciclo : ChampionsMenuTheme.mix(ciclo, alvo,
                    Math.min(1f, (k - 0.62f) / 0.25f));
        }
        // The shake grows from 0.5 to 4 px, with different sine rates on x and y.
        float amp = 0.5f + 3.5f * k * k; // o tremor cresce
        int ox = (int) Math.round(Math.sin(t * 47) * amp);
        int oy = (int) Math.round(Math.cos(t * 39) * amp * 0.6);
        brilho(g, cx, cy - 20, 120 + 90 * k, cor, 0.35f + 0.45f * k);
        if (melhor >= 3 && k > 0.7f) raios(g, cx, cy - 20, 110 * k, cor, 0.25f * (k - 0.7f) / 0.3f, t, 12);
        icone(g, ColheitaArte.CALDEIRAO, cx - 52 + ox, cy - 60 + oy, 104, 1f);
        // faíscas subindo do caldeirão
        if (rnd.nextFloat() < 0.35f + 0.6f * k)
            explodir(cx - 24 + rnd.nextInt(48), cy - 40, 1, cor | 0xFF000000, 18 + 40 * k, true);
        // com um lendário, uma batida de coração no meio da fervura
        if (melhor >= 4 && u > ferve * 0.55 && lendaIdx == -1) {
            lendaIdx = -2;
            ColheitaSom.ui("halloween_coracao", 0.9f, 1.0f);
        }
    }

    /**
     * O giro único: a fita de cartas corre sob uma janela fixa e desacelera
     * até a carta sorteada parar sob a agulha, com um tique a cada carta que
     * cruza o centro.
     */
    void rolo(GuiGraphics g, int x0, int y0, int w, int h, double v, double t) {
        // The window is at most 7 cards wide (406 px) and is centred in the body.
        int cw = 50, ch = 66, step = ROLO_PASSO, vw = Math.min(w - 16, step * 7);
        int vx = x0 + (w - vw) / 2;
        int cyR = y0 + 22 + ch / 2;
        int cx = vx + vw / 2;
        // deslocamento da fita: a carta ROLO_K para exatamente no centro quando tau chega a 1
        double tau = Math.min(1, v / ROLO_DUR);
        // A quartic ease-out: at tau 0.5 the strip has moved 1624 * 0.9375 = 1522.5 px, and at tau
        // 1 it reaches 1624, putting card ROLO_K under the needle.
        double s = ROLO_K * step * (1 - Math.pow(1 - tau, 4));
        JsonObject res = rolo.get(ROLO_K);
        JsonObject rar = raridade(res);
        int corRes = corDe(rar);
        int nv = nivelDe(res);
        // um tique por carta que cruza o centro, no máximo um a cada 40 ms
        int idx = (int) Math.floor((s + step / 2.0) / step);
        if (idx != tiqueVisto && tau < 1) {
            tiqueVisto = idx;
            if (t - tiqueT > 0.040) {
                tiqueT = t;
                ColheitaSom.ui("halloween_relogio_tique", 0.4f, 0.95f + 0.35f * (float) tau);
            }
        }
        // o pouso: um toque seco + o impacto da raridade, uma vez só
        if (tau >= 1 && !parouRolo) {
            parouRolo = true;
            ColheitaSom.ui("halloween_revelacao_impacto", 0.5f, 1.1f);
            impacto(nv, cx, cyR, corRes, t, false);
        }
        double depois = v - ROLO_DUR; // tempo desde o pouso (negativo enquanto corre)
        ChampionsMenuTheme.plate(g, vx - 6, cyR - ch / 2 - 8, vw + 12, ch + 16, 4, -804647402);
        if (depois > 0 && nv >= 2) // o pouso acende atrás da janela
            raios(g, cx, cyR, 90 + nv * 18, corRes,
                    (float) Math.min(0.35, depois * 1.5), t, nv >= 4 ? 16 : 10);
        if (depois > 0) brilho(g, cx, cyR, 110 + nv * 20, corRes, (float) Math.min(0.6, depois * 2));
        for (int i = 0; i < rolo.size(); i++) {
            // Card i sits at cx + i * step - s. Cards farther than half the window plus half a
            // card are skipped.
            double px = cx + i * step - s;
            double dist = Math.abs(px - cx);
            double meia = vw / 2.0 + cw / 2.0;
            if (dist > meia) continue;
            // Alpha fades as 1 - (dist / meia)³, soft near the centre and steep at the edges.
            float a = (float) Math.max(0, 1 - Math.pow(dist / meia, 3)); // esmaece nas bordas da janela
            boolean eRes = i == ROLO_K && depois > 0;
            // After the landing the other cards fade toward 25% over 0.375 s.
            if (depois > 0 && !eRes) a *= (float) Math.max(0.25, 1 - depois * 2);
            if (a < 0.05f) continue;
            float esc = 1f;
            // The result card grows to 1.28x with an overshoot over 0.35 s. Its z of 5 lifts it
            // above its neighbours.
            if (eRes) esc = 1f + 0.28f * (float) ColheitaCalc.easeOutBack(Math.min(1, depois / 0.35));
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_((float) px, cyR, eRes ? 5 : 0);
            g.m_280168_().m_85841_(esc, esc, 1f);
            g.m_280168_().m_252880_(-cw / 2f, -ch / 2f, 0);
            frente(g, rolo.get(i), cw, ch, a, false);
            g.m_280168_().m_85849_();
        }
        // a agulha, em cima e embaixo da janela
        int mc = tau >= 1 ? corRes : OURO;
        g.m_280509_(cx - 1, cyR - ch / 2 - 10, cx + 1, cyR - ch / 2 - 2, mc);
        g.m_280509_(cx - 1, cyR + ch / 2 + 2, cx + 1, cyR + ch / 2 + 10, mc);
        for (int i = 0; i < 4; i++) {
            g.m_280509_(cx - 4 + i, cyR - ch / 2 - 10 + i, cx + 5 - i, cyR - ch / 2 - 9 + i, mc);
            g.m_280509_(cx - 4 + i, cyR + ch / 2 + 9 - i, cx + 5 - i, cyR + ch / 2 + 10 - i, mc);
        }
        // depois do pouso: a raridade em título e o nome do prêmio abaixo
        if (depois > 0.2) {
            float a = (float) Math.min(1, (depois - 0.2) / 0.3);
            int ty = cyR + ch / 2 + 18;
            if (rar != null)
                ChampionsTitleText.titleCentered(g, tr("colheita.raridade."
                        + ColheitaCliente.str(rar, "id")), cx, ty, 0xFFFFFFFF, a, 1.5f, corRes);
            net.minecraft.network.chat.Component pr = ColheitaTexto.premioC(res);
            g.m_280614_(f_96547_, pr, cx - f_96547_.m_92852_(pr) / 2, ty + 18,
                    com.dragonminez.client.util.FadeAlpha.text(-1774093, a), false);
        }
    }

    /** As cartas voam do caldeirão para a grade e viram uma a uma. */
    void cartas(GuiGraphics g, int x0, int y0, int w, int h, double u, double t, JsonArray itens, boolean roleta) {
        int n = itens.size();
        if (n == 0) return;
        // Up to 5 items share one row, 6–10 use 5 columns and more use 6. For example, 11 items
        // make 6 columns and 2 rows.
        int cols = n > 10 ? 6 : n > 5 ? 5 : n;
        int rows = (n + cols - 1) / cols;
        // Cards are capped at 96x86 px. With w 412 and 5 columns: (412 - 24) / 5 = 77 px wide.
        int cw = Math.min(96, (w - (cols - 1) * 6) / cols);
        int ch = Math.min(86, (h - 34 - (rows - 1) * 6) / rows);
        int gx = x0 + (w - (cols * cw + (cols - 1) * 6)) / 2;
        int gy = y0 + 14;
        // Cards fly out from the point where the cauldron was drawn during the boil.
        float ox = x0 + w / 2f, oy = y0 + h / 2f + 10;
        double ferve = ferve();

        // In the roulette the cauldron sinks 30 px and fades out over 0.35 s after the boil.
        double sai = (u - ferve) / 0.35;
        if (roleta && sai < 1) // o caldeirão desce e some
            icone(g, ColheitaArte.CALDEIRAO, (int) ox - 52,
                    (int) (oy - 60 + 30 * sai), 104, (float) (1 - sai));

        // raios atrás das cartas raras já viradas
        for (int i = 0; i < n; i++) {
            // Rays for flipped cards of level 2 or more are drawn in a separate first pass, so
            // they stay behind every card.
            if (u < vira[i]) continue;
            JsonObject it = itens.get(i).getAsJsonObject();
            int nv = roleta ? nivelDe(it) : 0;
            if (nv < 2) continue;
            int sxc = gx + (i % cols) * (cw + 6) + cw / 2;
            int syc = gy + (i / cols) * (ch + 6) + ch / 2;
            float a = (float) Math.min(0.30, (u - vira[i]) * 1.2);
            raios(g, sxc, syc, cw * (nv >= 4 ? 1.6f : 1.05f), corDe(raridade(it)),
                    a, t, nv >= 4 ? 14 : 8);
            brilho(g, sxc, syc, cw * 1.8f, corDe(raridade(it)), a * 1.4f);
        }

        for (int i = 0; i < n; i++) {
            JsonObject it = itens.get(i).getAsJsonObject();
            // Each card leaves 0.035 s after the previous one and eases to its grid slot in 0.30
            // s.
            double di = u - (ferve + i * 0.035);
            if (di < 0) continue;
            float e = (float) ColheitaCalc.easeOut(Math.min(1, di / 0.30));
            int sxs = gx + (i % cols) * (cw + 6), sys = gy + (i / cols) * (ch + 6);
            float px = ox - cw / 2f + (sxs - (ox - cw / 2f)) * e;
            float py = oy - ch / 2f + (sys - (oy - ch / 2f)) * e;
            JsonObject rar = raridade(it);
            int cor = corDe(rar);
            int nv = roleta ? nivelDe(it) : 0;
            // a carga antes de virar, mais longa quanto mais raro
            double carga = nv >= 4 ? 1.0 : nv >= 3 ? 0.5 : nv >= 2 ? 0.25 : 0;
            double c0 = vira[i] - carga;
            // The charge sound plays once, when the charge window opens at vira - carga.
            if (carga > 0 && u >= c0 && !carregou[i]) {
                carregou[i] = true;
                if (nv >= 4) ColheitaSom.ui("halloween_coracao", 0.9f, 1.0f);
                else if (nv >= 3) ColheitaSom.ui("halloween_riser_tensao", 0.4f, 1.25f);
            }
            // The impact plays once, at the flip. Outside the roulette it uses level 1 and gold.
            if (u >= vira[i] && !tocou[i]) {
                tocou[i] = true;
                impacto(roleta ? nv : 1, sxs + cw / 2f, sys + ch / 2f,
                        roleta ? cor : OURO, t, false);
            }

            // virada em 2 tempos: fecha o verso, abre a frente
            double fl = (u - vira[i]) / 0.18;
            float esx; boolean mostraFrente;
            if (fl < 0) { esx = 1; mostraFrente = false; }
            else if (fl < 0.5) { esx = (float) (1 - fl * 2); mostraFrente = false; }
            else if (fl < 1) { esx = (float) (fl * 2 - 1); mostraFrente = true; }
            else { esx = 1; mostraFrente = true; }
            // logo ao abrir, a carta infla e assenta
            float pop = fl >= 1 && fl < 3
                    ? 1f + 0.08f * (float) Math.sin(Math.min(1, (fl - 1) / 2) * Math.PI) * (nv >= 2 ? 2 : 1)
                    : 1f;
            float shake = 0;
            // While charging, the back shakes at 60 rad/s, its amplitude growing from 1 to 3.5 px.
            if (fl < 0 && u >= c0 && carga > 0) { // verso carregando treme
                double kc = (u - c0) / carga;
                shake = (float) (Math.sin(t * 60) * (1 + kc * 2.5));
            }
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(px + cw / 2f + shake, py + ch / 2f, mostraFrente ? 4 : 0);
            g.m_280168_().m_85841_(Math.max(0.04f, esx) * pop, pop, 1f);
            g.m_280168_().m_252880_(-cw / 2f, -ch / 2f, 0);
            // The prize name is drawn only on cards at least 46 px tall.
            if (mostraFrente) frente(g, it, cw, ch, 1f, ch >= 46);
            else verso(g, cw, ch, t, cor,
                    carga > 0 && u >= c0 ? (float) Math.min(1, (u - c0) / carga) : 0);
            g.m_280168_().m_85849_();
        }
    }

    @Override
    public void m_7379_() {
        // Closing sets the client's screen to none rather than returning to another screen.
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    // ------------------------------------------------------------------------
    // botões
    // ------------------------------------------------------------------------

    /** Botão no tema do Champions, com cor de destaque e estado de seleção. */
    class Botao extends Button {
        /**
         * sel decides whether the button is drawn as selected, and tint is its accent. hover eases
         * toward 1 or 0 by 30% per frame, so the highlight fades instead of snapping.
         */
        final BooleanSupplier sel;
        final int tint;
        float hover;

        Botao(int x, int y, int w, int h, Component c, Button.OnPress p, BooleanSupplier sel, int tint) {
            super(x, y, w, h, c, p, f_252438_);
            this.sel = sel;
            this.tint = tint;
        }

        @Override
        public void m_7435_(SoundManager m) {
            // Replaces the default click sound with the mod's menu switch sound.
            m.m_120367_(SimpleSoundInstance.m_119752_(MainSounds.UI_MENU_SWITCH.get(), 1f));
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            hover += ((m_198029_() ? 1 : 0) - hover) * 0.3f;
            ChampionsMenuTheme.button(g, m_252754_(), m_252907_(), f_93618_, f_93619_, hover, sel.getAsBoolean(),
                    f_93623_, tint);
            Component c = ChampionsMenuTheme.fit(ColheitaTela.this.f_96547_, m_6035_(), f_93618_ - 10);
            // Label colour: grey while off, the tint while on and selected, light text otherwise.
            g.m_280614_(ColheitaTela.this.f_96547_, c,
                    m_252754_() + (f_93618_ - ColheitaTela.this.f_96547_.m_92852_(c)) / 2,
                    m_252907_() + (f_93619_ - 8) / 2,
                    f_93623_ ? sel.getAsBoolean() ? tint : -1774093 : -7561812, false);
        }
    }

    /** Dica de um marco: custo em almas, os prêmios e, se houver, o estado. */
    static Tooltip dica(JsonObject m, long alvo, Component estado) {
        // The tooltip starts with the soul cost, puts each prize on its own line and adds the
        // state line only when one is given.
        MutableComponent c = Component.m_237113_(ColheitaHud.fmt(alvo) + " ")
                .m_7220_(Component.m_237115_("colheita.tela.almas_curto"))
                .m_130938_(s -> s.m_178520_(16762967));
        for (JsonElement e : ColheitaCliente.arr(m, "p")) {
            c.m_7220_(Component.m_237113_("\n"))
                    .m_7220_(Component.m_237119_().m_130938_(s -> s.m_178520_(15003123))
                            .m_7220_(ColheitaTexto.premioC(e.getAsJsonObject())));
        }
        if (estado != null)
            c.m_7220_(Component.m_237113_("\n")).m_7220_(estado.m_6881_().m_130938_(s -> s.m_178520_(9215404)));
        return Tooltip.m_257550_(c);
    }

    /** Cartão-herói do próximo marco: ícone grande, prêmio e barra de progresso. */
    final class Destaque extends Botao {
        final int i;
        final int total;
        final JsonObject m;
        final long antes;
        final long almas;
        final long alvo;
        final boolean pode;

        Destaque(int x, int y, int w, int h, int i, JsonObject m, long antes, long almas, boolean pode, int total,
                Button.OnPress p) {
            // Destaque, Tudo, No, Diaria and Linha all pass an empty label and a never-selected
            // supplier, and draw their own content.
            super(x, y, w, h, Component.m_237119_(), p, () -> false, OURO);
            this.i = i;
            this.m = m;
            this.antes = antes;
            this.almas = almas;
            this.pode = pode;
            this.total = total;
            // alvo is 0 when there is no next milestone, and then no tooltip is attached.
            alvo = m == null ? 0 : ColheitaCliente.num(m, "almas");
            if (m != null) m_257544_(dica(m, alvo, null));
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            double t = agora();
            // Hover lights up only while the milestone can be claimed.
            hover += ((m_198029_() && pode ? 1 : 0) - hover) * 0.3f;
            float br = pode ? (float) (0.5 + 0.5 * Math.sin(t * 4)) : 0;
            int x = m_252754_(), y = m_252907_(), w = f_93618_, h = f_93619_;
            ChampionsMenuTheme.plate(g, x, y, w, h, 5,
                    pode ? ChampionsMenuTheme.mix(-265542892, -263767528, br * 0.6f + hover * 0.4f) : -535553496);
            g.m_280509_(x, y + 5, x + 2, y + h - 5, pode ? OURO : m == null ? VERDE : VIOLETA);
            // The completed state shows the title and a subline with the total milestone count.
            if (m == null) { // trilha completa
                ChampionsTitleText.title(g, ColheitaTela.this.tr("colheita.marcos.completa"), x + 14,
                        y + h / 2f - 12, -1, 1f, 1.3f, VERDE);
                ColheitaTela.this.linhas(g, ColheitaTela.this.tr("colheita.marcos.completa_sub", total), x + 14,
                        y + h / 2 + 4, w - 24, 2, -7561812);
                return;
            }
            JsonArray ps = ColheitaCliente.arr(m, "p");
            JsonObject p0 = ps.isEmpty() ? new JsonObject() : ps.get(0).getAsJsonObject();
            // The icon box is clamped to 28..56: a 46 px card gives a 34 px box.
            int box = Math.max(28, Math.min(h - 12, 56));
            int bx = x + 10;
            int by = y + (h - box) / 2;
            ChampionsMenuTheme.plate(g, bx, by, box, box, 4, -1073082858);
            int borda = pode ? OURO : VIOLETA;
            g.m_280509_(bx + 4, by, bx + box, by + 1, borda);
            g.m_280509_(bx, by + box - 1, bx + box - 4, by + box, borda);
            if (pode) ColheitaTela.this.brilho(g, bx + box / 2f, by + box / 2f, box * 1.9f, OURO, 0.35f + 0.3f * br);
            int s = box - 14;
            int bob = pode ? (int) Math.round(Math.sin(t * 4) * 1.5) : 0;
            ColheitaTela.this.iconePremio(g, p0, bx + (box - s) / 2, by + (box - s) / 2 + bob, s, 1f);

            int tx = bx + box + 10;
            int tw = x + w - 10 - tx;
            Component rot = ColheitaTela.this.tr("colheita.marcos.proximo");
            g.m_280614_(ColheitaTela.this.f_96547_, rot, tx, y + 7, pode ? OURO : -7561812, false);
            Component meta = ColheitaTela.this.txt("\u00b7  " + ColheitaHud.fmt(alvo) + " "
                    + ColheitaTela.this.tr("colheita.tela.almas_curto").getString());
            g.m_280614_(ColheitaTela.this.f_96547_, meta, tx + ColheitaTela.this.f_96547_.m_92852_(rot) + 5, y + 7,
                    ALMA, false);
            MutableComponent nome = Component.m_237119_().m_7220_(ColheitaTexto.premioC(p0));
            if (ps.size() > 1) nome.m_7220_(ColheitaTela.this.txt("  +" + (ps.size() - 1)));
            // The name is scaled 1.35x on tall cards and 1.1x otherwise. It is fitted to tw / esc
            // and skipped if it still does not fit or is empty.
            float esc = h >= 60 ? 1.35f : 1.1f;
            Component nf = ColheitaTela.this.f_96547_.m_92852_(nome) * esc <= tw ? nome
                    : ChampionsMenuTheme.fit(ColheitaTela.this.f_96547_, nome, (int) (tw / esc));
            if (ColheitaTela.this.f_96547_.m_92852_(nf) * esc <= tw && !nf.getString().isEmpty())
                ChampionsTitleText.title(g, nf, tx, y + (h >= 60 ? 19 : 17), pode ? -1 : -1774093, 1f, esc,
                        pode ? OURO : VIOLETA);

            int py = y + h - (h >= 60 ? 15 : 12);
            if (pode) {
                Component c = ColheitaTela.this.tr("colheita.marcos.pronto");
                g.m_280614_(ColheitaTela.this.f_96547_, c, tx, py, FadeAlpha.text(OURO, 0.75f + 0.25f * br), false);
            } else { // progresso desde o marco anterior
                // Progress is measured from the previous milestone. With antes 500, alvo 1000 and
                // 750 souls, fr = 0.5. The text clamps the souls shown to the target.
                double fr = alvo <= antes ? 0
                        : Math.max(0, Math.min(1, (double) (almas - antes) / (alvo - antes)));
                String num = ColheitaHud.fmt(Math.min(almas, alvo)) + " / " + ColheitaHud.fmt(alvo);
                int bw = Math.max(30, tw - ColheitaTela.this.f_96547_.m_92895_(num) - 8);
                g.m_280509_(tx, py + 2, tx + bw, py + 7, FUNDO);
                int cheio = (int) Math.round(bw * fr);
                for (int k = 0; k < cheio; k++)
                    g.m_280509_(tx + k, py + 2, tx + k + 1, py + 7,
                            ChampionsMenuTheme.mix(-8762408, -3561729, (float) k / Math.max(1, bw)));
                if (cheio > 0)
                    g.m_280509_(tx + cheio - 1, py + 1, tx + cheio + 1, py + 8,
                            ChampionsMenuTheme.alpha(0xFFFFFF, (float) (0.6 + 0.4 * Math.sin(t * 5))));
                g.m_280614_(ColheitaTela.this.f_96547_, ColheitaTela.this.txt(num), tx + bw + 8, py, -1774093, false);
                // The "faltam" line fits only on cards at least 60 px tall.
                if (h >= 60)
                    g.m_280614_(ColheitaTela.this.f_96547_,
                            ColheitaTela.this.tr("colheita.marcos.faltam", ColheitaHud.fmt(Math.max(0, alvo - almas))),
                            tx, py - 11, -7561812, false);
            }
        }
    }

    /** “Resgatar tudo”, com a contagem do que está pronto. */
    final class Tudo extends Botao {
        final int n;

        Tudo(int x, int y, int w, int h, int n, Button.OnPress p) {
            super(x, y, w, h, Component.m_237119_(), p, () -> false, OURO);
            this.n = n;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            double t = agora();
            hover += ((m_198029_() && f_93623_ ? 1 : 0) - hover) * 0.3f;
            // With nothing to claim the button stops pulsing and shows dim colours.
            float br = n > 0 ? (float) (0.5 + 0.5 * Math.sin(t * 4)) : 0;
            int x = m_252754_(), y = m_252907_();
            if (n > 0)
                ColheitaTela.this.brilho(g, x + f_93618_ / 2f, y + f_93619_ / 2f, f_93618_ * 1.3f, OURO,
                        0.18f + 0.15f * br);
            ChampionsMenuTheme.plate(g, x, y, f_93618_, f_93619_, 4,
                    n > 0 ? ChampionsMenuTheme.mix(-264622830, -262650856, br * 0.5f + hover * 0.5f) : -1072423896);
            if (n > 0) {
                g.m_280509_(x + 4, y, x + f_93618_, y + 1, OURO);
                g.m_280509_(x, y + f_93619_ - 1, x + f_93618_ - 4, y + f_93619_, OURO);
            }
            Component c = ChampionsMenuTheme.fit(ColheitaTela.this.f_96547_,
                    ColheitaTela.this.tr("colheita.tela.resgatar_tudo"), f_93618_ - 30);
            g.m_280614_(ColheitaTela.this.f_96547_, c, x + 10, y + (f_93619_ - 8) / 2, n > 0 ? -2864 : -7561812, false);
            // a contagem num selo à direita
            String q = Integer.toString(n);
            // The count badge is at least 14 px wide, with 4 px of padding on each side of the
            // number.
            int qw = Math.max(14, ColheitaTela.this.f_96547_.m_92895_(q) + 8);
            int qx = x + f_93618_ - qw - 6;
            int qy = y + (f_93619_ - 14) / 2;
            ChampionsMenuTheme.plate(g, qx, qy, qw, 14, 3, n > 0 ? OURO : -14801354);
            g.m_280614_(ColheitaTela.this.f_96547_, ColheitaTela.this.txt(q),
                    qx + (qw - ColheitaTela.this.f_96547_.m_92895_(q)) / 2, qy + 3, n > 0 ? -14018043 : -7561812, false);
        }
    }

    /** Nó da trilha: ícone do primeiro prêmio, losango de estado e o custo em almas. */
    final class No extends Botao {
        final int i;
        final JsonObject m;
        final long alvo;
        final long almas;
        final boolean ja;
        final boolean pode;
        final boolean proximo;

        No(int x, int y, int w, int h, int i, JsonObject m, long alvo, long almas, boolean ja, boolean pode,
                boolean proximo, Button.OnPress p) {
            super(x, y, w, h, Component.m_237119_(), p, () -> false, OURO);
            this.i = i;
            this.m = m;
            this.alvo = alvo;
            this.almas = almas;
            this.ja = ja;
            this.pode = pode;
            this.proximo = proximo;
            // The tooltip's state line reads claimed, claim, or the souls still missing, which is
            // never below 0.
            Component estado = ja ? Component.m_237115_("colheita.tela.resgatado")
                    : pode ? Component.m_237115_("colheita.tela.resgatar")
                    : Component.m_237110_("colheita.marcos.faltam", ColheitaHud.fmt(Math.max(0, alvo - almas)));
            m_257544_(dica(m, alvo, estado));
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            double t = agora();
            hover += ((m_198029_() ? 1 : 0) - hover) * 0.3f;
            int cx = m_252754_() + f_93618_ / 2;
            // The diamond sits 26 px below the top, on the line that marcosWidgets placed the node
            // against.
            int ly = m_252907_() + 26;
            float pul = (float) (0.5 + 0.5 * Math.sin(t * 4 + i * 0.7));
            JsonArray ps = ColheitaCliente.arr(m, "p");
            JsonObject p0 = ps.isEmpty() ? new JsonObject() : ps.get(0).getAsJsonObject();
            int s = 16;
            int bob = pode ? (int) Math.round(Math.sin(t * 5 + i) * 1.2) : 0;
            if (pode) ColheitaTela.this.brilho(g, cx, m_252907_() + 10, 34, OURO, 0.35f + 0.3f * pul);
            if (hover > 0.05f) ColheitaTela.this.brilho(g, cx, m_252907_() + 10, 30, ALMA, 0.25f * hover);
            ColheitaTela.this.iconePremio(g, p0, cx - s / 2, m_252907_() + 2 + bob, s,
                    ja ? 0.4f : !pode && !proximo ? 0.65f : 1f);
            // The diamond is 5 px, or 6 px for the next milestone and claimable ones. Claimable
            // nodes also get a pulsing outer outline.
            int r = !pode && !proximo ? 5 : 6;
            int borda = ja ? -11556745
                    : pode ? OURO : proximo ? ChampionsMenuTheme.mix(VIOLETA, -1, pul * 0.5f) : CINZA;
            int miolo = ja ? -14792138 : pode ? -9846 : proximo ? -14016696 : -15459288;
            if (pode)
                losangoBorda(g, cx, ly, r + 2 + Math.round(pul * 2f), ChampionsMenuTheme.alpha(OURO, 0.6f - 0.4f * pul));
            losango(g, cx, ly, r, borda);
            losango(g, cx, ly, r - 1, miolo);
            if (ja) visto(g, cx, ly, -1507344);
            // The cost label uses the compact format, so 1500 shows as "1,5k".
            String lab = curto(alvo);
            int cor = ja ? -11556745 : pode ? OURO : proximo ? -1774093 : -7561812;
            g.m_280614_(ColheitaTela.this.f_96547_, ColheitaTela.this.txt(lab),
                    cx - ColheitaTela.this.f_96547_.m_92895_(lab) / 2, ly + 9, cor, false);
        }
    }

    /** Linha de uma diária: tarefa, prêmio e progresso ou estado. */
    final class Diaria extends Botao {
        final JsonObject m;
        final long atual;
        final long alvo;
        final boolean ja;
        final boolean pode;

        Diaria(int x, int y, int w, int h, JsonObject m, long atual, long alvo, boolean ja, boolean pode,
                Button.OnPress p) {
            super(x, y, w, h, Component.m_237119_(), p, () -> false, OURO);
            this.m = m;
            this.atual = atual;
            this.alvo = alvo;
            this.ja = ja;
            this.pode = pode;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            double t = agora();
            hover += ((m_198029_() && pode ? 1 : 0) - hover) * 0.3f;
            float br = pode ? (float) (0.5 + 0.5 * Math.sin(t * 4)) : 0;
            int x = m_252754_(), y = m_252907_(), w = f_93618_, h = f_93619_;
            int ty = y + (h - 8) / 2;
            ChampionsMenuTheme.plate(g, x, y, w, h, 3,
                    ja ? -1340857831
                            : pode ? ChampionsMenuTheme.mix(-533715180, -263899112, br * 0.6f + hover * 0.4f)
                            : -1072555482);
            losango(g, x + 9, y + h / 2, 3, ja ? -11556745 : pode ? OURO : CINZA);
            // The status column takes the last 78 px on the right, and the prize and task text end
            // before it.
            int sx = x + w - 78; // coluna do estado, à direita
            if (ja) {
                visto(g, sx + 4, y + h / 2, VERDE);
                g.m_280614_(ColheitaTela.this.f_96547_, ColheitaTela.this.tr("colheita.diarias.feita"), sx + 12, ty,
                        VERDE, false);
            } else if (pode) {
                g.m_280614_(ColheitaTela.this.f_96547_, ColheitaTela.this.tr("colheita.tela.resgatar"), sx, ty,
                        FadeAlpha.text(OURO, 0.75f + 0.25f * br), false);
            } else {
                String q = Math.min(atual, alvo) + "/" + alvo;
                // The bar takes 72 px minus the "atual/alvo" text and a 6 px gap. Dividing by
                // max(1, alvo) avoids a zero target.
                int bw = 72 - ColheitaTela.this.f_96547_.m_92895_(q) - 6;
                g.m_280509_(sx, y + h / 2 - 1, sx + bw, y + h / 2 + 2, FUNDO);
                g.m_280509_(sx, y + h / 2 - 1,
                        sx + (int) Math.round(bw * Math.min(1.0, (double) atual / Math.max(1L, alvo))), y + h / 2 + 2,
                        VIOLETA);
                g.m_280614_(ColheitaTela.this.f_96547_, ColheitaTela.this.txt(q),
                        x + w - 6 - ColheitaTela.this.f_96547_.m_92895_(q), ty, -7561812, false);
            }
            // o primeiro prêmio, antes da coluna do estado
            JsonArray ps = ColheitaCliente.arr(m, "p");
            int fimTexto = sx - 10;
            if (!ps.isEmpty()) {
                JsonObject p0 = ps.get(0).getAsJsonObject();
                Component pr = ColheitaTexto.premioC(p0);
                int pw = Math.min(ColheitaTela.this.f_96547_.m_92852_(pr), 110);
                int px = sx - 12 - pw;
                g.m_280614_(ColheitaTela.this.f_96547_, ColheitaTela.this.fitC(pr, 110), px, ty,
                        ja ? -7561812 : OURO, false);
                // Zeni prizes skip the small icon, since the formatted prize carries the glyph.
                if (!"zeni".equals(ColheitaCliente.str(p0, "t")))
                    ColheitaTela.this.iconePremio(g, p0, px - 13, y + (h - 10) / 2, 10, ja ? 0.5f : 1f);
                fimTexto = px - 18;
            }
            // The task text is fitted to the space between the diamond and the prize, or the
            // status column when there is no prize.
            Component c = ChampionsMenuTheme.fit(ColheitaTela.this.f_96547_,
                    ColheitaTela.this.tr("colheita.diaria." + ColheitaCliente.str(m, "tipo"), alvo),
                    fimTexto - (x + 18));
            g.m_280614_(ColheitaTela.this.f_96547_, c, x + 18, ty, ja ? -7561812 : -1774093, false);
        }
    }

    /** Linha de um marco da comunidade: fração do portal, prêmios e estado. */
    final class Linha extends Botao {
        final JsonObject m;
        final double fr;
        final long almas;
        final boolean ja;
        final boolean pode;

        Linha(int x, int y, int w, int h, JsonObject m, double fr, long almas, boolean ja, boolean pode,
                Button.OnPress p) {
            super(x, y, w, h, Component.m_237119_(), p, () -> false, OURO);
            this.m = m;
            this.fr = fr;
            this.almas = almas;
            this.ja = ja;
            this.pode = pode;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mx, int my, float pt) {
            float br = pode ? (float) (0.5 + 0.5 * Math.sin(agora() * 4)) : 0;
            double f = ColheitaCliente.dbl(m, "f");
            long min = ColheitaCliente.num(m, "min");
            // Uses the same 1e-9 slack as rebuild() and prontos(), so "reached" agrees with the
            // enabled state.
            boolean chegou = fr + 1e-9 >= f;
            ChampionsMenuTheme.plate(g, m_252754_(), m_252907_(), f_93618_, f_93619_, 3,
                    ja ? -535287262 : pode ? ChampionsMenuTheme.mix(-533715180, -263899112, br) : -803988440);
            String pc = Math.round(f * 100) + "%";
            g.m_280614_(ColheitaTela.this.f_96547_, ColheitaTela.this.txt(pc), m_252754_() + 6, m_252907_() + 7,
                    chegou ? OURO : -7561812, false);
            int sx = m_252754_() + 36;
            // The status reads claimed, claim or waiting. Once the fraction is reached but souls
            // fall short, it shows how many more are needed, never below 0.
            Component st = ja ? ColheitaTela.this.tr("colheita.tela.resgatado")
                    : pode ? ColheitaTela.this.tr("colheita.tela.resgatar")
                    : !chegou ? ColheitaTela.this.tr("colheita.tela.aguardando")
                    : ColheitaTela.this.tr("colheita.tela.contribua", Math.max(0, min - almas));
            int stc = ja ? VERDE : pode ? OURO : -7561812;
            g.m_280614_(ColheitaTela.this.f_96547_, st,
                    m_252754_() + f_93618_ - 6 - ColheitaTela.this.f_96547_.m_92852_(st), m_252907_() + 7, stc, false);
            // The prize list gets the row width minus the percentage column, the status text and 6
            // px.
            g.m_280614_(ColheitaTela.this.f_96547_,
                    ColheitaTela.this.fitC(ColheitaTexto.premiosC(ColheitaCliente.arr(m, "p"), " + "),
                            f_93618_ - 42 - ColheitaTela.this.f_96547_.m_92852_(st) - 6),
                    sx, m_252907_() + 7, -1774093, false);
        }
    }
}
