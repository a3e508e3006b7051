/*
 * Draws and drives a client-side wish screen: a header with seven ball drawings and an optional
 * countdown ring, tabs for the wish categories that have entries plus a fixed state tab, a
 * scrollable wish list beside a scrollable detail panel, and a hold-to-confirm modal on top. Each
 * frame first recomputes the panel box (px, py, pw, ph), and the hit-test helpers for tabs, rows
 * and buttons read those same fields, so clicks follow the layout of the last drawn frame. The
 * selected tab and row (aba, sel) feed atual(), which the detail panel, the main button and the
 * modal all share. Slot choice, block reasons and the request payload come from the EsferasVagas
 * helper. The request is sent from the modal's drawing, once, when the hold progress reaches one.
 */
package com.dragonminez.champions.esferas;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.client.gui.character.util.ChampionsTitleText;
import com.dragonminez.common.network.NetworkHandler;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/// Tela do pedido às esferas: abas de categoria, lista de desejos com detalhe,
/// estado das esferas e confirmação segurando o botão.
@OnlyIn(Dist.CLIENT)
public final class EsferasPedidoTela extends Screen {

    /**
     * Opaque ARGB colours for text, fills and highlights, used across every part of the screen.
     */
    static final int OURO = 0xFFEBC568, OURO_CLARO = 0xFFFFE7A6, LARANJA = 0xFFF0A23C,
            TEXTO = 0xFFE4EDF3, APAGADO = 0xFF8C9DAC, SALMAO = 0xFFEB9B7D,
            CIANO = 0xFF94CFE2;
    /**
     * Hold time needed to confirm; progresso() divides the elapsed hold by it, so 600 ms of
     * holding fills half the bar.
     */
    static final long SEGURAR_MS = 1200L;

    /**
     * Tab keys in display order. The first three are matched against each wish's category, while
     * "estado" is a fixed tab that shows ball state instead of wishes. Each key is also the suffix
     * of a translation key.
     */
    private static final String[] ABAS = {"personal", "clan", "world", "estado"};

    /**
     * Data every view reads: wishes, ball lines, history, timers and whether this player is
     * choosing.
     */
    private final EsferasRede.Menu menu;
    /**
     * Current tab key, always one of ABAS.
     */
    private String aba;
    /**
     * Index into daAba(aba); it can outgrow a shorter tab's list, which is why atual() clamps it.
     */
    private int sel;
    // Rolagem do texto do detalhe e o máximo calculado no último desenho.
    private int rolagem, rolagemMax;
    // Rolagem da lista de desejos quando ela não cabe no painel.
    private int rolagemLista;
    /**
     * rolarAteSel is a one-shot request that lista() consumes to bring the selected row into view;
     * confirmando shows the modal and routes clicks, wheel and Esc to it.
     */
    private boolean rolarAteSel, confirmando;
    /**
     * Time the hold started, or -1 while nothing is held; progresso() reads it.
     */
    private long segurandoDesde = -1L;
    /**
     * Set once the request goes out, so later frames that still see full progress do not send
     * again.
     */
    private boolean enviado;
    /**
     * Panel box, recomputed at the start of each frame and read by every layout and hit-test
     * helper.
     */
    private int px, py, pw, ph;
    /**
     * Helper built from the same menu; its multiplo() and varios() answers switch the header,
     * button and modal between the single and the multi-slot layouts.
     */
    private final EsferasVagas vagas;
    // Chamado uma vez quando a animação de entrada termina. Erros dele são ignorados.
    public static volatile Runnable aoTerminarDeAbrir;
    // Duração da animação de entrada.
    static final long ENTRADA_MS = 700L;
    /**
     * Start of the entry animation, measured by entrada().
     */
    private long abertoEm = Util.m_137550_();
    /**
     * Keeps the open callback from running more than once for this screen.
     */
    private boolean avisouAberto;

    // Progresso da entrada de 0 a 1, com ease out cúbico.
    private float entrada() {
        // Linear fraction of the animation clamped to 1; e.g. 350 ms after opening t is 0.5 and
        // the eased value is 1 - 0.125 = 0.875.
        float t = Math.min(1f, (Util.m_137550_() - abertoEm) / (float) ENTRADA_MS);
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }

    public EsferasPedidoTela(EsferasRede.Menu menu) {
        super(EsferasVagas.titulo(menu));
        this.menu = menu;
        this.vagas = new EsferasVagas(menu);
        // Quem escolhe abre na primeira aba com desejos; os demais no estado.
        this.aba = menu.escolhendo() ? primeiraAba() : "estado";
    }

    /**
     * Scans the wish tabs in ABAS order and returns the first with at least one wish, falling back
     * to the state tab when all are empty, so a chooser never opens on an empty tab.
     */
    private String primeiraAba() {
        for (String a : ABAS)
            if (!a.equals("estado") && !daAba(a).isEmpty()) return a;
        return "estado";
    }

    /**
     * Filters the menu's wishes by exact category key, keeping their order. A new list is built on
     * each call, and its indexes are what sel and caixaLinha() use.
     */
    private java.util.List<EsferasRede.Desejo> daAba(String a) {
        java.util.List<EsferasRede.Desejo> lista = new java.util.ArrayList<>();
        for (EsferasRede.Desejo d : menu.desejos()) if (d.categoria().equals(a)) lista.add(d);
        return lista;
    }

    private EsferasRede.Desejo atual() {
        java.util.List<EsferasRede.Desejo> lista = daAba(aba);
        // Clamping means a stale sel from a longer tab shows that tab's last wish; the result is
        // null only when the tab has no wishes, as on the state tab.
        return lista.isEmpty() ? null : lista.get(Math.max(0, Math.min(sel, lista.size() - 1)));
    }

    // Tempo restante da escolha, descontando o que passou desde que o menu chegou.
    private long restante() {
        // Example: 20000 ms remaining when the menu arrived, received 5000 ms ago, gives 15000;
        // the floor keeps it from going negative once the time runs out.
        return Math.max(0L, menu.restanteMs() - (Util.m_137550_() - EsferasCliente.menuRecebido));
    }

    // Não pausa o jogo.
    @Override
    public boolean m_7043_() { return false; }

    // Ajustes de prévia, para testes.
    public void previaAba(String a) {
        // Resets list scroll and any pending hold so the new tab starts clean.
        aba = a; sel = 0; rolagemLista = 0; confirmando = false; segurandoDesde = -1L;
        // Pula a entrada.
        abertoEm = Util.m_137550_() - ENTRADA_MS;
    }
    /**
     * Detail scroll is reset because the new wish has different text.
     */
    public void previaSelecionar(int i) { sel = i; rolagem = 0; }
    public void previaRolar(int pixels) { rolagem = pixels; }
    // Marca os ids dados até o limite de vagas.
    public void previaEscolher(String... ids) {
        // Clearing first makes each call replace the earlier choice instead of adding to it.
        vagas.escolhidos.clear();
        for (String id : ids) if (vagas.escolhidos.size() < vagas.vagas) vagas.escolhidos.add(id);
    }

    // Vai para a aba e a linha do desejo com esse id e rola a lista até ele. Sem achar, nada muda.
    private void abrirDesejo(String id) {
        // Searches tabs in ABAS order and rows in list order, so the first match wins.
        // rolagemLista is reset and rolarAteSel set, so the next lista() call scrolls to the row.
        for (String a : ABAS) {
            java.util.List<EsferasRede.Desejo> lista = daAba(a);
            for (int i = 0; i < lista.size(); i++) {
                if (lista.get(i).id().equals(id)) {
                    aba = a; sel = i; rolagem = 0; rolagemLista = 0; rolarAteSel = true; return;
                }
            }
        }
    }
    public boolean escolhendo() { return menu.escolhendo(); }
    // Abre a confirmação com a barra no progresso dado; negativo deixa vazia.
    // Marca como enviado para a prévia nunca mandar o pedido.
    public void previaConfirmar(float progresso) {
        confirmando = true; enviado = true;
        // Backdates the hold start so progresso() reports the given value; e.g. 0.5 puts the start
        // 600 ms in the past. The 0.99 cap keeps the bar just short of full.
        segurandoDesde = progresso < 0 ? -1 : Util.m_137550_() - (long) (Math.min(0.99f, progresso) * SEGURAR_MS);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float delta) {
        // Panel is the window less margins, capped at 624 by 344, and centred; e.g. a 500 px wide
        // window gives pw 476 and px 12.
        pw = Math.min(this.f_96543_ - 24, 624);
        ph = Math.min(this.f_96544_ - 20, 344);
        px = (this.f_96543_ - pw) / 2;
        py = (this.f_96544_ - ph) / 2;

        float entrada = entrada();
        // Runs the open callback on the first frame with the animation done. The volatile field is
        // read once into a local so the null check and the call see the same value.
        if (entrada >= 1f && !avisouAberto) {
            avisouAberto = true;
            Runnable r = aoTerminarDeAbrir;
            if (r != null) try { r.run(); } catch (RuntimeException ignored) {}
        }
        // Fundo escurece com a entrada.
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, ((int) (0xB0 * entrada) << 24) | 0x050A12);
        // Painel sobe e cresce um pouco enquanto entra.
        g.m_280168_().m_85836_();
        // Scale grows from 0.95 to 1 while the vertical offset shrinks from 26 px to 0.
        float sc = 0.95f + 0.05f * entrada;
        // Translating to the screen centre, scaling, then translating back makes the panel scale
        // around the centre rather than the corner.
        g.m_280168_().m_252880_(this.f_96543_ / 2f, this.f_96544_ / 2f + 26f * (1 - entrada), 0);
        g.m_280168_().m_85841_(sc, sc, 1f);
        g.m_280168_().m_252880_(-this.f_96543_ / 2f, -this.f_96544_ / 2f, 0);
        ChampionsMenuTheme.plate(g, px, py, pw, ph, 6, 0xF00A0F1A);
        // Warm gradient over the top 120 px of the panel, fading to transparent.
        g.m_280024_(px, py, px + pw, py + 120,
                ChampionsMenuTheme.alpha(0xF0A23C, 0.06f),
                ChampionsMenuTheme.alpha(0xF0A23C, 0f));

        // The header label key is chosen by EsferasVagas.porunga(menu).
        g.m_280614_(this.f_96547_, ChampionsMenuTheme.clean(
                        Component.m_237115_(EsferasVagas.porunga(menu)
                                ? "gui.dragonminez.esferas.menu_porunga" : "gui.dragonminez.esferas.menu_shenlong")),
                px + 18, py + 10, APAGADO, false);
        // The state tab shows its own heading; wish tabs show the screen title.
        net.minecraft.network.chat.Component tituloFinal = aba.equals("estado")
                ? Component.m_237115_("gui.dragonminez.esferas.estado_titulo") : this.f_96539_;
        // Title scale is fitted to the room left before the star row: half the panel less 50, less
        // the 8, 18 and 6 px margins.
        float teE = EsferasVagas.escalaTitulo(this.f_96547_, tituloFinal, (int) (this.pw / 2f - 50f - 8 - 18 - 6));
        ChampionsTitleText.title(g, tituloFinal, px + 18, py + 21, 0xFFF7EC, 1f, teE, 0xF0A23C);
        // As estrelas começam no meio do painel ou depois do título, o que vier por último.
        float brilho = Math.max(px + pw / 2f - 50f, px + 18 + ChampionsTitleText.width(this.f_96547_, tituloFinal, teE) + 14);

        // Short accent segment under the title, then a dim rule across the rest of the header.
        g.m_280509_(px + 18, py + 41, px + 90, py + 42, LARANJA);
        g.m_280509_(px + 94, py + 41, px + pw - 18, py + 42, 0x184A6879);

        olhar();
        // Seven balls, numbered 1 to 7, spaced 16 px apart from brilho.
        for (int i = 0; i < 7; i++)
            EsferaDesenho2D.desenhar(g, brilho + i * 16, py + 20, 13f, i + 1, 1f,
                    EsferasVagas.pedra(menu));

        // Conta regressiva enquanto se escolhe.
        if (menu.escolhendo()) relogio(g, px + pw - 34, py + 25);

        // Multiplo: mostra as vagas escolhidas.
        if (vagas.multiplo() && menu.escolhendo())
            vagas.desenhar(g, this.f_96547_, menu.desejos(), px, py, pw, mx, my, true);

        abas(g, mx, my);

        // The state tab replaces both the list and the detail panel.
        if (aba.equals("estado")) estado(g);
        else { lista(g, mx, my); detalhe(g, mx, my); }

        // Footer hint key depends on choosing and on whether the helper is in multi mode; the text
        // is fitted to the panel width less 36.
        EsferasVagas.caber(g, this.f_96547_,
                ChampionsMenuTheme.clean(Component.m_237115_(
                        menu.escolhendo() ? vagas.multiplo() ? "gui.dragonminez.esferas.menu_esc_n"
                                                  : "gui.dragonminez.esferas.menu_esc"
                                : "gui.dragonminez.esferas.menu_leitura")).getString(),
                px + 18, py + ph - 14, pw - 36, APAGADO, false);

        super.m_88315_(g, mx, my, delta);
        g.m_280262_();
        // Pops the pose pushed for the entry animation, so the modal below is drawn at full size
        // without the slide.
        g.m_280168_().m_85849_();
        // Confirmação por cima de tudo.
        if (confirmando) {
            g.m_280262_();
            g.m_280168_().m_85836_();
            // The modal is pushed 400 forward on z so it sits above everything drawn before it.
            g.m_280168_().m_252880_(0, 0, 400);
            confirmacao(g, mx, my);
            g.m_280262_();
            g.m_280168_().m_85849_();
        }
    }

    // Anel do tempo restante; muda de cor abaixo de 30%.
    private void relogio(GuiGraphics g, int cx, int cy) {
        long restante = restante();
        // The fraction is taken against the larger of 30 s and the time sent by the server, so a
        // menu received with 20 s left starts at two thirds of the ring rather than full.
        float pct = Math.min(1f, (float) restante / Math.max(30_000, menu.restanteMs()));
        EsferasRadarDesenho.anel(g, cx, cy, 12f, 2f, 0x40FFFFFF);
        // Below 30% of the ring the segments switch to the second colour.
        int cor = pct < 0.3f ? 0xC0E0453A : 0xC0F0A23C;
        // 48 segments make the full ring; e.g. pct 0.5 draws 24, going clockwise from the top
        // because the first angle is -π/2 and y grows downward.
        int quantos = Math.round(48f * pct);
        for (int i = 0; i < quantos; i++) {
            double a = -Math.PI / 2 + (Math.PI * 2 * i / 48.0);
            // Each segment spans 0.1309 rad, one 48th of a full turn, so neighbouring segments
            // meet without gaps.
            arco(g, cx, cy, 10f, 12f, a, a + 0.1308996938995747, cor);
        }
        // Rounds up to whole seconds, so 1 ms left still reads 0:01.
        String seg = String.format("0:%02d", (restante + 999) / 1000);
        g.m_280137_(this.f_96547_, seg, cx, cy - 4, TEXTO);
    }

    // Um segmento do anel entre os raios interno e externo, desenhado como quad.
    private static void arco(GuiGraphics g, float cx, float cy, float in, float out,
                             double a0, double a1, int cor) {
        g.m_280262_();
        RenderSystem.enableBlend();
        RenderSystem.setShader(GameRenderer::m_172811_);
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Unpacks ARGB; the unsigned shift gives the alpha byte as 0 to 255 with no mask needed.
        int r = cor >> 16 & 0xFF, gv = cor >> 8 & 0xFF, b = cor & 0xFF, a = cor >>> 24;
        // The four corners go inner start, outer start, outer end, inner end, so they run around
        // the quad's edge in order.
        buf.m_252986_(pose, (float) (cx + Math.cos(a0) * in), (float) (cy + Math.sin(a0) * in), 0).m_6122_(r, gv, b, a).m_5752_();
        buf.m_252986_(pose, (float) (cx + Math.cos(a0) * out), (float) (cy + Math.sin(a0) * out), 0).m_6122_(r, gv, b, a).m_5752_();
        buf.m_252986_(pose, (float) (cx + Math.cos(a1) * out), (float) (cy + Math.sin(a1) * out), 0).m_6122_(r, gv, b, a).m_5752_();
        buf.m_252986_(pose, (float) (cx + Math.cos(a1) * in), (float) (cy + Math.sin(a1) * in), 0).m_6122_(r, gv, b, a).m_5752_();
        BufferUploader.m_231202_(buf.m_231175_());
    }

    // A largura de cada aba depende do nome traduzido.
    private int[] caixaAba(int i) {
        int xx = px + 18;
        // The x position adds each earlier tab's text width plus 19 (16 of padding, 3 of gap); all
        // keys are counted here whether or not abas() draws them.
        for (int k = 0; k < i; k++) xx += this.f_96547_.m_92852_(nomeAba(ABAS[k])) + 19;
        // Returns {x, y, width, height}, the shape dentro() tests; y moves down by vagas.desloc().
        return new int[]{xx, py + 50 + vagas.desloc(), this.f_96547_.m_92852_(nomeAba(ABAS[i])) + 16, 16};
    }

    private net.minecraft.network.chat.Component nomeAba(String a) {
        return net.minecraft.network.chat.Component.m_237115_("gui.dragonminez.esferas.aba_" + a);
    }

    private void abas(GuiGraphics g, int mx, int my) {
        for (int i = 0; i < ABAS.length; i++) {
            // Wish tabs with no wishes are not drawn; the state tab always is.
            if (!ABAS[i].equals("estado") && daAba(ABAS[i]).isEmpty()) continue;
            int[] c = caixaAba(i);
            boolean esta = ABAS[i].equals(aba);
            boolean lado = dentro(mx, my, c);
            // Hover lights the button, and the active tab gets the gold tint.
            ChampionsMenuTheme.button(g, c[0], c[1], c[2], c[3], lado ? 1f : 0f, esta, true, esta ? OURO : CIANO);
            g.m_280614_(this.f_96547_, ChampionsMenuTheme.clean(nomeAba(ABAS[i])), c[0] + 8, c[1] + 4,
                    esta ? OURO_CLARO : APAGADO, true);
        }
    }

    /**
     * List starts 72 px below the panel top plus the helper's offset and ends 20 px above the
     * panel bottom.
     */
    private int listaTopo() { return py + 72 + vagas.desloc(); }
    private int listaFundo() { return py + ph - 20; }

    // Rolagem máxima para uma lista com qtd linhas de 27px.
    private int listaMax(int qtd) {
        // Content height is 27 px per row less the 3 px gap after the last row; e.g. 10 rows are
        // 267 px, which in a 200 px area allow 67 px of scroll.
        return Math.max(0, qtd * 27 - 3 - (listaFundo() - listaTopo()));
    }

    // Largura ocupada por linha do detalhe, para testes. Rótulo que invade a coluna de
    // valores conta como estouro.
    public static List<int[]> linhasDetalheTeste(net.minecraft.client.gui.Font fonte, EsferasRede.Desejo d,
                                                 int larguraValor) {
        // Each entry is a one-element array with the widest extent of a line: the label width, or
        // larguraValor + 1 when a label that has a value comes within 4 px of the value column, or
        // the indent plus the value width when that is larger.
        List<int[]> out = new ArrayList<>();
        for (Linha l : linhasDetalhe(fonte, d, larguraValor)) {
            int maior = 0;
            if (l.rotulo() != null) maior = fonte.m_92724_(l.rotulo());
            if (l.rotulo() != null && l.valor() != null && maior > l.recuo() - 4) maior = larguraValor + 1;
            if (l.valor() != null) maior = Math.max(maior, l.recuo() + fonte.m_92724_(l.valor()));
            out.add(new int[]{maior});
        }
        return out;
    }

    // Escala e linhas do título do detalhe.
    public record Titulo(float escala, List<FormattedCharSequence> linhas) {}

    // Tenta numa linha em escala maior, depois em até duas linhas, e por fim reduz.
    public static Titulo titulo(Font fonte, String texto, int largura) {
        // First tries a single line at scale 1.25, then at 1.
        Component t = Component.m_237113_(texto);
        for (float e : new float[]{1.25f, 1f})
            if (ChampionsTitleText.width(fonte, t, e) <= largura) return new Titulo(e, List.of(t.m_7532_()));
        for (float e : new float[]{1f, 0.8f}) {
            // Wraps at the width divided by the scale, less 2, so lines measured at that scale can
            // fit; the result is accepted only with at most two lines, each within the width.
            List<FormattedCharSequence> q = fonte.m_92923_(t, (int) (largura / e) - 2);
            boolean cabe = q.size() <= 2;
            for (FormattedCharSequence l : q) cabe &= ChampionsTitleText.width(fonte, l, e) <= largura;
            if (cabe) return new Titulo(e, q);
        }
        // Fallback keeps scale 0.8 with as many lines as wrapping gives, so the title may take
        // more than two lines.
        return new Titulo(0.8f, fonte.m_92923_(t, (int) (largura / 0.8f) - 2));
    }

    // Ângulo que oscila lentamente com o tempo.
    private static float olhar() {
        // Swings between -34 and -6 with a period of 2π × 1400 ms, about 8.8 seconds.
        return -20f + (float) Math.sin(net.minecraft.Util.m_137550_() / 1400d) * 14f;
    }

    // Se as abas chegam perto do painel de detalhe, ele desce para baixo delas.
    private int topoDetalhe(int dx) {
        // Finds the right edge of the furthest tab over all four keys; if it comes within 4 px of
        // the detail column's left edge dx, the panel starts at py + 70 instead of py + 50.
        int alcanca = 0;
        for (int i = 0; i < ABAS.length; i++) {
            int[] b = caixaAba(i);
            alcanca = Math.max(alcanca, b[0] + b[2]);
        }
        return (alcanca > dx - 4 ? py + 70 : py + 50) + vagas.desloc();
    }

    private int[] caixaBotao() {
        // Uses the same dx and lw as detalhe(), so the clicked box matches the drawn one; the
        // button is inset 14 px on each side and sits 52 px above the panel bottom.
        int dx = px + pw / 2 - 6, lw = pw - (dx - px) - 18;
        return new int[]{dx + 14, py + ph - 52, lw - 28, 22};
    }

    private void detalhe(GuiGraphics g, int mx, int my) {
        EsferasRede.Desejo d = atual();
        // Detail column starts 6 px left of the panel's middle and ends 18 px short of its right
        // edge; its height stops 22 px above the panel bottom.
        int dx = px + pw / 2 - 6, topo = topoDetalhe(dx), lw = pw - (dx - px) - 18;
        int lh = ph - (topo - py) - 22;
        ChampionsMenuTheme.panel(g, dx, topo, lw, lh, 0xF0A23C, 1f);
        // With no wish on this tab only the empty panel is drawn.
        if (d == null) return;

        // Cor da categoria, sempre opaca.
        int tom = 0xFF000000 | EsferasCliente.corCategoria(d.categoria());
        g.m_280024_(dx + 4, topo + 4, dx + 70, topo + 70,
                ChampionsMenuTheme.alpha(tom, 0.16f),
                ChampionsMenuTheme.alpha(tom, 0f));
        // Locked wishes show their icon at half opacity.
        icone(g, d.icone(), dx + 14, topo + 14, 48, d.liberado() ? 1f : 0.5f);

        // Title width is the column less the 72 px icon area and 14 px of margin.
        Titulo tt = titulo(this.f_96547_, d.titulo(), lw - 72 - 14);
        // A two-line title starts higher so both lines sit beside the icon.
        int yy = tt.linhas().size() > 1 ? topo + 9 : topo + 16;
        for (FormattedCharSequence ln : tt.linhas()) {
            ChampionsTitleText.title(g, ln, dx + 72, yy, 0xFFF7EC, 1f, tt.escala(), tom & 0xFFFFFF);
            // Line step follows the title scale; e.g. scale 0.8 gives 8 + 1 = 9 px.
            yy += Math.round(10f * tt.escala()) + 1;
        }

        MutableComponent cat = Component.m_237115_("gui.dragonminez.esferas.aba_" + d.categoria());
        ChampionsMenuTheme.plate(g, dx + 72, topo + 34, this.f_96547_.m_92852_(cat) + 10, 12, 3,
                ChampionsMenuTheme.alpha(tom, 0.25f));
        g.m_280614_(this.f_96547_, ChampionsMenuTheme.clean(cat), dx + 77, topo + 36, tom, false);

        int[] bt = caixaBotao();
        // Motivo do bloqueio; liberado e sem motivo mostra o botão no lugar.
        String motivoBt = d.liberado() ? vagas.motivo(d, menu.desejos()) : d.motivo();
        boolean liberado = d.liberado() && motivoBt.isEmpty();
        // A blank reason is shown as "-" so the box is never empty.
        java.util.List<FormattedCharSequence> linhasMotivo = this.f_96547_.m_92923_(
                net.minecraft.network.chat.Component.m_237113_(motivoBt.isBlank() ? "-" : motivoBt), bt[2] - 12);
        // A caixa do motivo cresce para cima com as linhas.
        int mh = liberado ? bt[3] : Math.max(bt[3], linhasMotivo.size() * 10 + 8);
        int motivoY = bt[1] + bt[3] - mh;
        // While choosing, the text stops 6 px above the reason or button box; read-only viewers
        // get the whole panel.
        int limite = menu.escolhendo() ? motivoY - 6 : topo + lh - 6;

        // O texto do detalhe rola dentro da área até o motivo ou o fim do painel.
        int listaYcomeça = topo + 72;
        // Text is wrapped 28 px narrower than the column to leave room for margins and the scroll
        // bar.
        java.util.List<Linha> linhas = linhasDetalhe(d, lw - 28);
        int altTotal = 0;
        for (Linha lin : linhas) altTotal += lin.altura();
        // Example: 300 px of lines in a 200 px area allow 100 px of scroll. The value is kept in a
        // field because the wheel handler clamps against it.
        rolagemMax = Math.max(0, altTotal - (limite - listaYcomeça));
        // Re-clamped each frame because the content can shrink when the selection or window
        // changes.
        rolagem = Math.max(0, Math.min(rolagem, rolagemMax));

        g.m_280262_();
        // Clips the text to the area between the header and the limit so scrolled lines do not
        // spill over.
        g.m_280588_(dx + 2, listaYcomeça - 4, dx + lw - 2, limite);
        // Scrolling shifts the start upward; lines above the clip are still drawn but hidden.
        int yum = listaYcomeça - rolagem;
        for (Linha l : linhas) {
            if (l.rotulo() != null) g.m_280649_(this.f_96547_, l.rotulo(), dx + 14, yum, l.corRotulo(), l.sombra());
            if (l.valor() != null) g.m_280649_(this.f_96547_, l.valor(), dx + 14 + l.recuo(), yum, l.corValor(), false);
            yum += l.altura();
        }
        g.m_280262_();
        g.m_280618_();
        // Barra de rolagem do detalhe.
        if (rolagemMax > 0) {
            int vis = limite - listaYcomeça;
            // Thumb length is visible over total, with a minimum of 12; e.g. 200 px visible of 400
            // total gives 100.
            int polegar = Math.max(12, vis * vis / Math.max(1, altTotal));
            // Thumb travel is the visible height less the thumb, scaled by the scroll fraction.
            int topoP = listaYcomeça + (vis - polegar) * rolagem / Math.max(1, rolagemMax);
            g.m_280509_(dx + lw - 6, listaYcomeça, dx + lw - 4, limite, 0x30FFFFFF);
            g.m_280509_(dx + lw - 6, topoP, dx + lw - 4, topoP + polegar, 0xC0F0A23C);
        }

        // Read-only viewers see neither the button nor the reason box.
        if (!menu.escolhendo()) return;

        if (liberado) {
            boolean over = dentro(mx, my, bt);
            ChampionsMenuTheme.button(g, bt[0], bt[1], bt[2], bt[3], over ? 1f : 0f, true, true, OURO);
            // The button label comes from the slot helper and is fitted within the button width
            // less 12, centred.
            EsferasVagas.caberCentro(g, this.f_96547_,
                    ChampionsMenuTheme.clean(vagas.rotulo(d)).getString(),
                    bt[0] + bt[2] / 2, bt[1] + 7, bt[2] - 12, OURO_CLARO);
            return;
        }

        ChampionsMenuTheme.plate(g, bt[0], motivoY, bt[2], mh, 5, 0x90131F2A);
        // Centres the reason lines vertically inside the box, 10 px per line.
        int iii = motivoY + (mh - linhasMotivo.size() * 10) / 2 + 1;
        for (FormattedCharSequence ln : linhasMotivo) {
            g.m_280364_(this.f_96547_, ln, bt[0] + bt[2] / 2, iii, SALMAO);
            iii += 10;
        }
    }

    // Linha do detalhe: rótulo à esquerda e valor recuado pela coluna de rótulos.
    record Linha(FormattedCharSequence rotulo, int corRotulo, boolean sombra,
                 FormattedCharSequence valor, int recuo, int corValor, int altura) {}

    /**
     * Same lines, measured with the screen's own font.
     */
    java.util.List<Linha> linhasDetalhe(EsferasRede.Desejo d, int largura) {
        return linhasDetalhe(this.f_96547_, d, largura);
    }

    // Cabeçalho, descrição e os detalhes no formato "rótulo|valor", quebrados em duas colunas.
    static java.util.List<Linha> linhasDetalhe(net.minecraft.client.gui.Font fonte, EsferasRede.Desejo d,
                                               int largura) {
        java.util.List<Linha> out = new java.util.ArrayList<>();
        // Header line is 11 px tall with a shadow and no value.
        out.add(new Linha(ChampionsMenuTheme.clean(
                Component.m_237115_("gui.dragonminez.esferas.menu_recebe")).m_7532_(), OURO_CLARO, true, null, 0, 0, 11));

        // The description is wrapped at full width with no indent.
        for (FormattedCharSequence ln : fonte.m_92923_(Component.m_237113_(d.descricao()), largura))
            out.add(new Linha(null, 0, false, ln, 0, TEXTO, 10));
        // Espaçador.
        out.add(new Linha(null, 0, false, null, 0, 0, 4));

        int rotulos = colunaRotulos(fonte, d, largura);
        for (String det : d.detalhes()) {
            // Split limit 2 keeps any further "|" inside the value; a detail without "|" becomes a
            // label with an empty value.
            String[] partes = det.split("\\|", 2);
            java.util.List<FormattedCharSequence> r = fonte.m_92923_(
                    Component.m_237113_(partes[0]), rotulos - 4);
            // Value width never drops below 20 px even when the label column takes half the width.
            java.util.List<FormattedCharSequence> vv = fonte.m_92923_(
                    Component.m_237113_(partes.length > 1 ? partes[1] : ""), Math.max(20, largura - rotulos));
            // Line count is the longer side, at least one, so an empty value still gives a row;
            // the last line of each detail is 12 px tall, 2 px more than the rest, to space
            // details apart.
            int n = Math.max(r.size(), Math.max(1, vv.size()));
            for (int i = 0; i < n; i++)
                out.add(new Linha(i < r.size() ? r.get(i) : null, LARANJA, false,
                        i < vv.size() ? vv.get(i) : null, rotulos, TEXTO, i == n - 1 ? 12 : 10));
        }
        return out;
    }

    // Largura da coluna de rótulos, no máximo metade da largura.
    static int colunaRotulos(net.minecraft.client.gui.Font fonte, EsferasRede.Desejo d, int largura) {
        int rot = 0;
        for (String det : d.detalhes()) rot = Math.max(rot, fonte.m_92895_(det.split("\\|", 2)[0]));
        // Widest label plus 8, capped at half the width; e.g. labels up to 60 px in a 200 px
        // column give 68, while a 120 px label is capped at 100.
        return Math.min(rot + 8, largura / 2);
    }

    // Com o mouse sobre a lista rola a lista; senão rola o detalhe.
    @Override
    public boolean m_6050_(double mx, double my, double d) {
        // Over the list area each wheel notch moves one 27 px row; only the sign of the delta is
        // used, so a fractional delta still moves a whole row.
        if (!confirmando && !aba.equals("estado")) {
            int max = listaMax(daAba(aba).size());
            int[] c = caixaLinha(0);
            // A área inclui a barra de rolagem à direita da lista.
            if (max > 0 && mx >= c[0] - 2 && mx < c[0] + c[2] + 8 && my >= listaTopo() - 2 && my < listaFundo()) {
                rolagemLista = (int) Math.max(0, Math.min(max, rolagemLista - Math.signum(d) * 27));
                return true;
            }
        }
        if (!confirmando && !aba.equals("estado") && rolagemMax > 0) {
            // Detail scroll moves 12 px per wheel unit and is clamped to the maximum found in the
            // last frame. It applies wherever the pointer is, once the list branch did not take
            // the event.
            rolagem = (int) Math.max(0, Math.min(rolagemMax, rolagem - d * 12));
            return true;
        }
        // On the state tab, or with the modal open, the event goes to the default handling.
        return super.m_6050_(mx, my, d);
    }

    private void lista(GuiGraphics g, int mx, int my) {
        java.util.List<EsferasRede.Desejo> lista = daAba(aba);
        int topoL = listaTopo(), fundo = listaFundo();
        int max = listaMax(lista.size());
        // Rola até a linha selecionada quando pedido.
        if (rolarAteSel) {
            rolarAteSel = false;
            // Row top in content coordinates: a row above the view scrolls to its top, a row whose
            // 24 px bottom is below the view scrolls so that bottom just fits.
            int yy = sel * 27;
            if (yy < rolagemLista) rolagemLista = yy;
            else if (yy + 24 > rolagemLista + (fundo - topoL)) rolagemLista = yy + 24 - (fundo - topoL);
        }
        // Clamped after the rolarAteSel step and on every frame, since the list can get shorter.
        rolagemLista = Math.max(0, Math.min(rolagemLista, max));
        boolean rola = max > 0;
        int[] c0 = caixaLinha(0);
        if (rola) {
            g.m_280262_();
            // Clipping is set only when the list scrolls; otherwise every row fits.
            g.m_280588_(c0[0] - 2, topoL - 2, c0[0] + c0[2] + 2, fundo);
        }
        for (int i = 0; i < lista.size(); i++) {
            EsferasRede.Desejo d = lista.get(i);
            int[] c = caixaLinha(i);
            // Pula as linhas acima do topo e para nas que passam do fundo.
            if (c[1] + c[3] <= topoL) continue;
            if (c[1] >= fundo) break;
            boolean marcado = i == sel;
            // Hover also requires the pointer inside the visible list, so rows cut by the clip do
            // not highlight.
            boolean over = naLista(mx, my, c);
            ChampionsMenuTheme.button(g, c[0], c[1], c[2], c[3], over ? 1f : 0f,
                    marcado, true, OURO);

            icone(g, d.icone(), c[0] + 5, c[1] + 4, 16, d.liberado() ? 1f : 0.45f);
            // Titles and descriptions are cut to the row width less 40, leaving room for the icon
            // and the lock.
            g.m_280056_(this.f_96547_, cortar(d.titulo(), c[2] - 40), c[0] + 26, c[1] + 4,
                    marcado ? OURO_CLARO : d.liberado() ? TEXTO : APAGADO, true);
            g.m_280056_(this.f_96547_, cortar(d.descricao(), c[2] - 40), c[0] + 26, c[1] + 14, APAGADO, false);
            // The lock shows for wishes locked by the server and for those the slot helper blocks.
            if (!d.liberado() || vagas.bloqueado(d, menu.desejos()))
                cadeado(g, c[0] + c[2] - 12, c[1] + 8, SALMAO);
            vagas.marcaLinha(g, this.f_96547_, d, c);
        }
        if (rola) {
            g.m_280262_();
            g.m_280618_();
            // Barra de rolagem da lista.
            int vis = fundo - topoL;
            // Same thumb rule as the detail bar, using the list's content height.
            int polegar = Math.max(12, vis * vis / Math.max(1, lista.size() * 27 - 3));
            int topoP = topoL + (vis - polegar) * rolagemLista / Math.max(1, max);
            int x0 = c0[0] + c0[2] + 3;
            g.m_280509_(x0, topoL, x0 + 2, fundo, 0x30FFFFFF);
            g.m_280509_(x0, topoP, x0 + 2, topoP + polegar, 0xC0F0A23C);
        }
    }

    private int[] caixaLinha(int i) {
        // Rows are 24 px tall every 27 px, shifted up by the list scroll; the width is capped at
        // 250 or half the panel less 30.
        return new int[]{px + 18, py + 72 + vagas.desloc() + i * 27 - rolagemLista, Math.min(250, pw / 2 - 30), 24};
    }

    // Dentro da linha e também dentro da área visível da lista.
    private boolean naLista(double mx, double my, int[] c) {
        // A row scrolled partly out of view can be clicked only on its visible part.
        return dentro(mx, my, c) && my >= listaTopo() && my < listaFundo();
    }

    // Cartas das sete esferas, depois os painéis da próxima caçada e do histórico.
    private void estado(GuiGraphics g) {
        int cartas = 7;
        // Fits seven cards with 4 px gaps, capped at 82; e.g. pw 624 gives (624 - 60) / 7 = 80.
        int largura = Math.min(82, (pw - 36 - 24) / cartas);
        int topo = py + 74 + vagas.desloc();
        int alt = 1;
        // Finds the tallest place text so all cards share one height.
        for (int i = 0; i < cartas; i++)
            alt = Math.max(alt, this.f_96547_.m_92923_(net.minecraft.network.chat.Component.m_237113_(ondeDe(i)), largura - 6).size());
        // At least 96 px; e.g. a place wrapping to four lines needs 60 + 40 + 6 = 106.
        alt = Math.max(96, 60 + alt * 10 + 6);
        for (int i = 0; i < cartas; i++) {
            int cx = px + 18 + i * (largura + 4);
            EsferasRede.Linha linha = null;
            // When several lines share a star count, the last one wins.
            for (EsferasRede.Linha l : menu.esferas()) if (l.estrelas() == i + 1) linha = l;
            // Only lines of type "carried" highlight their card.
            boolean perto = linha != null && linha.tipo().equals("carried");
            ChampionsMenuTheme.button(g, cx, topo, largura, alt, 0f, perto, true, perto ? OURO : CIANO);
            EsferaDesenho2D.desenhar(g, cx + largura / 2f, topo + 24, Math.min(32, largura - 12),
                    i + 1, 1f, EsferasVagas.porunga(menu) && linha == null);

            MutableComponent rotulo = ChampionsMenuTheme.clean(Component.m_237110_(
                    i == 0 ? "gui.dragonminez.esferas.estrela" : "gui.dragonminez.esferas.estrelas", i + 1));
            // Reduz o rótulo para caber na carta.
            float esc = Math.min(1f, (float) (largura - 6) / Math.max(1, this.f_96547_.m_92852_(rotulo)));
            g.m_280168_().m_85836_();
            // Shrunk labels are pushed down by up to 4 px as their scale falls.
            g.m_280168_().m_252880_(cx + largura / 2f, topo + 46 + 4f * (1f - esc), 0);
            g.m_280168_().m_85841_(esc, esc, 1f);
            g.m_280653_(this.f_96547_, rotulo, 0, 0, LARANJA);
            g.m_280168_().m_85849_();
            // A star with no line shows the stone text.
            String onde = linha == null ? Component.m_237115_("gui.dragonminez.esferas.estado_pedra").getString() : linha.onde();
            int yy = topo + 60;
            for (FormattedCharSequence l : this.f_96547_.m_92923_(net.minecraft.network.chat.Component.m_237113_(onde), largura - 6)) {
                g.m_280364_(this.f_96547_, l, cx + largura / 2, yy, perto ? SALMAO : APAGADO);
                yy += 10;
            }
        }

        // Two equal panels sit side by side, 10 px below the cards, with an 8 px gap, and stop 22
        // px above the panel bottom.
        int yp = topo + alt + 10, lw = (pw - 36 - 8) / 2, lh = ph - (yp - py) - 22;
        ChampionsMenuTheme.panel(g, px + 18, yp, lw, lh, 0x94CFE2, 1f);
        g.m_280614_(this.f_96547_, ChampionsMenuTheme.clean(
                Component.m_237115_("gui.dragonminez.esferas.estado_proxima")), px + 30, yp + 10, OURO_CLARO, true);
        // Descanso restante, descontando o que passou desde que o menu chegou.
        long desdeAbertura = Math.max(0L, menu.descansoMs() - (Util.m_137550_() - EsferasCliente.menuRecebido));
        // With no ball lines, a positive rest time shows a countdown and zero shows the
        // no-schedule text; with any ball lines the hunt text is shown, using the _namek key under
        // porunga.
        MutableComponent prox = menu.esferas().isEmpty()
                ? desdeAbertura > 0
                ? Component.m_237110_("gui.dragonminez.esferas.estado_descanso", EsferasHud.relogio(desdeAbertura))
                : Component.m_237115_("gui.dragonminez.esferas.estado_sem_agenda")
                : Component.m_237115_(EsferasVagas.porunga(menu)
                        ? "gui.dragonminez.esferas.estado_cacada_namek" : "gui.dragonminez.esferas.estado_cacada");
        int yy = yp + 26;
        for (FormattedCharSequence l : this.f_96547_.m_92923_(ChampionsMenuTheme.clean(prox), lw - 24)) {
            g.m_280649_(this.f_96547_, l, px + 30, yy, TEXTO, false);
            yy += 11;
        }

        int hx = px + 18 + lw + 8;
        ChampionsMenuTheme.panel(g, hx, yp, lw, lh, 0x94CFE2, 1f);
        g.m_280614_(this.f_96547_, ChampionsMenuTheme.clean(
                Component.m_237115_("gui.dragonminez.esferas.estado_historico")), hx + 12, yp + 10, OURO_CLARO, true);
        yy = yp + 26;
        // Para na primeira entrada que não cabe inteira no painel.
        for (int i = 0; i < menu.historico().size(); i++) {
            java.util.List<FormattedCharSequence> q =
                    this.f_96547_.m_92923_(net.minecraft.network.chat.Component.m_237113_(menu.historico().get(i)), lw - 24);
            // Later entries are not tried once one fails, even if they are shorter.
            if (yy + q.size() * 10 > yp + lh - 4) break;
            for (FormattedCharSequence l : q) {
                // The first entry is brighter than the rest.
                g.m_280649_(this.f_96547_, l, hx + 12, yy, i == 0 ? TEXTO : APAGADO, false);
                yy += 10;
            }
            // 2 px gap between entries.
            yy += 2;
        }
    }

    /**
     * Same lookup as a card in estado(), returned as text so card heights can be measured before
     * drawing.
     */
    private String ondeDe(int estrela) {
        EsferasRede.Linha linha = null;
        for (EsferasRede.Linha l : menu.esferas()) if (l.estrelas() == estrela + 1) linha = l;
        return linha == null ? Component.m_237115_("gui.dragonminez.esferas.estado_pedra").getString() : linha.onde();
    }

    private static boolean dentro(double mx, double my, int[] c) {
        // Half-open box: the right and bottom edges are outside.
        return mx >= c[0] && my >= c[1] && mx < c[0] + c[2] && my < c[1] + c[3];
    }

    // Corta com reticências para caber na largura.
    private String cortar(String s, int max) {
        if (s == null) return "";
        if (this.f_96547_.m_92895_(s) <= max) return s;
        // The cut leaves room for the ellipsis, so text plus ellipsis fits max; a max narrower
        // than the ellipsis cuts to nothing and shows only the ellipsis.
        return this.f_96547_.m_92834_(s, Math.max(0, max - this.f_96547_.m_92895_("…"))) + "…";
    }

    private static void icone(GuiGraphics g, String id, int x, int y, int tam, float lado) {
        try {
            // Any runtime failure while building the location or drawing is swallowed, so a bad id
            // costs only the icon.
            ResourceLocation r = new ResourceLocation(id);
            RenderSystem.enableBlend();
            // Tints with alpha lado for faded icons, then resets the tint to opaque so later draws
            // are not faded.
            g.m_280246_(1f, 1f, 1f, lado);
            g.m_280411_(r, x, y, tam, tam, 0, 0, 1, 1, 1, 1);
            g.m_280246_(1f, 1f, 1f, 1f);
        } catch (RuntimeException ignored) { /* id inválido não desenha nada */ }
    }

    private static void cadeado(GuiGraphics g, int x, int y, int lado) {
        // Padlock of four rectangles: a 7 by 5 body, two shackle posts and the bar joining them.
        g.m_280509_(x - 3, y, x + 4, y + 5, lado);
        g.m_280509_(x - 2, y - 3, x - 1, y, lado);
        g.m_280509_(x + 2, y - 3, x + 3, y, lado);
        g.m_280509_(x - 1, y - 4, x + 2, y - 3, lado);
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only the primary button is handled here; others go to the default handling.
        if (button != 0) return super.m_6375_(mx, my, button);

        if (confirmando) {
            // Só o botão de segurar responde; clique fora não fecha.
            if (dentro(mx, my, caixaSegurar())) segurandoDesde = Util.m_137550_();
            return true;
        }

        // Slot bar clicks are checked first, so they win over tabs and rows drawn beneath.
        switch (vagas.clicar(mx, my, px, py, pw, menu.escolhendo())) {
            case TIROU -> { return true; }
            // Opens the modal with an empty bar.
            case PEDIR -> { confirmando = true; segurandoDesde = -1L; return true; }
            case ABRIR -> { abrirDesejo(vagas.abrir); return true; }
            default -> {}
        }

        for (int i = 0; i < ABAS.length; i++) {
            // Same skip rule as abas(), so tabs that are not drawn cannot be clicked.
            if (ABAS[i].equals("estado") ? false : daAba(ABAS[i]).isEmpty()) continue;
            if (dentro(mx, my, caixaAba(i))) {
                // Resets both scrolls and the selection for the new tab.
                aba = ABAS[i]; sel = 0; rolagem = 0; rolagemLista = 0; return true;
            }
        }
        // The state tab has no rows and no button.
        if (aba.equals("estado")) return super.m_6375_(mx, my, button);

        java.util.List<EsferasRede.Desejo> lista = daAba(aba);
        for (int i = 0; i < lista.size(); i++) {
            // Selecting a row resets only the detail scroll.
            if (naLista(mx, my, caixaLinha(i))) { sel = i; rolagem = 0; return true; }
        }

        EsferasRede.Desejo d = atual();
        // The button only reacts while choosing and for an unlocked wish; the slot helper decides
        // whether the modal opens.
        if (menu.escolhendo() && d != null && d.liberado() && dentro(mx, my, caixaBotao())) {
            if (vagas.clicarBotao(d, menu.desejos())) {
                confirmando = true;
                segurandoDesde = -1L;
            }
            return true; // consome o clique mesmo sem abrir a confirmação
        }
        return super.m_6375_(mx, my, button);
    }

    // Soltar antes de completar zera a barra.
    @Override
    public boolean m_6348_(double mx, double my, int button) {
        // Releasing after completion leaves the time alone, so the frame that sends still sees
        // full progress.
        if (confirmando && progresso() < 1f) segurandoDesde = -1L;
        return super.m_6348_(mx, my, button);
    }

    private float progresso() {
        // Example: held for 900 ms gives 0.75; the result never exceeds 1.
        return segurandoDesde < 0 ? 0f : Math.min(1f, (Util.m_137550_() - segurandoDesde) / (float) SEGURAR_MS);
    }

    // Botão de segurar no fim do modal.
    private int[] caixaSegurar() {
        int[] m = caixaModal();
        int w = m[2] - 32, h = 22;
        // Button is the modal width less 32, centred, 22 px tall, with its bottom 22 px above the
        // modal bottom, where the footer hint sits.
        return new int[]{m[0] + (m[2] - w) / 2, m[1] + m[3] - h - 22, w, h};
    }

    // Modal de confirmação: segurar o botão por SEGURAR_MS envia o pedido.
    private void confirmacao(GuiGraphics g, int mx, int my) {
        EsferasRede.Desejo d = atual();
        // Closes itself when there is nothing to confirm: no current wish and the helper is not in
        // multi mode.
        if (d == null && !vagas.varios()) { confirmando = false; return; }

        // Dims the whole screen behind the modal.
        g.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xC8000000);
        int[] c = caixaModal();
        int w = c[2], h = c[3], bx = c[0], by = c[1];
        g.m_280509_(bx, by, bx + w, by + h, 0xFF0A0F1A);
        ChampionsMenuTheme.panel(g, bx, by, w, h, 0xF0A23C, 1f);

        int yy;
        if (vagas.varios()) {
            // In multi mode the helper draws the body and returns the y below it.
            yy = vagas.desenharCorpo(g, this.f_96547_, menu.desejos(), bx, by, w);
        } else {
            g.m_280614_(this.f_96547_,
                    ChampionsMenuTheme.clean(Component.m_237115_("gui.dragonminez.esferas.confirmar_titulo")),
                    bx + 16, by + 12, OURO_CLARO, true);
            icone(g, d.icone(), bx + 16, by + 30, 32, 1f);
            yy = by + 32;
            for (FormattedCharSequence l : linhasModalTitulo(d, w)) {
                g.m_280649_(this.f_96547_, l, bx + 56, yy, TEXTO, true);
                yy += 10;
            }
            for (FormattedCharSequence l : linhasModalDesc(d, w)) {
                g.m_280649_(this.f_96547_, l, bx + 56, yy, APAGADO, false);
                yy += 10;
            }
        }

        // The warning starts 6 px below the body and never above by + 70, matching the 70 px
        // minimum caixaModal() reserves.
        yy = Math.max(yy + 6, by + 70);
        for (FormattedCharSequence l : this.f_96547_.m_92923_(
                Component.m_237115_("gui.dragonminez.esferas.confirmar_aviso"), w - 32)) {
            g.m_280649_(this.f_96547_, l, bx + 16, yy, SALMAO, false);
            yy += 10;
        }

        int[] b = caixaSegurar();
        float p = progresso();
        boolean over = dentro(mx, my, b);
        // Fica aceso sob o mouse ou enquanto enche.
        ChampionsMenuTheme.button(g, b[0], b[1], b[2], b[3], over || p > 0 ? 1f : 0f, true, true, OURO);
        // Fill ends at the progress share of the inner width; e.g. a 288 px button at 0.5 fills
        // 142 px.
        int fim = b[0] + 2 + Math.round((b[2] - 4) * p);
        MutableComponent rotuloSegurar = ChampionsMenuTheme.clean(vagas.rotuloSegure());
        int assinatura = this.f_96547_.m_92852_(rotuloSegurar);
        // grupo is the left edge of the centred block made of a 16 px ball icon and the label;
        // centroY centres 8 px text in the button.
        int grupo = b[0] + (b[2] - assinatura - 16) / 2, centroY = b[1] + (b[3] - 8) / 2;
        if (p > 0) {
            g.m_280509_(b[0] + 2, b[1] + 2, fim, b[1] + b[3] - 2,
                    ChampionsMenuTheme.alpha(OURO, 0.3f));
            // Traço na ponta do progresso; sobre o ícone e o rótulo ele pula a faixa do texto.
            int vaiATe = Math.max(b[0] + 2, fim - 1);
            // Away from the icon and label the marker spans the full height; over them it is split
            // around the text band.
            if (fim < grupo - 2 || fim > grupo + 16 + assinatura + 2) {
                g.m_280509_(vaiATe, b[1] + 2, fim, b[1] + b[3] - 2, OURO_CLARO);
            } else {
                g.m_280509_(vaiATe, b[1] + 2, fim, centroY - 2, OURO_CLARO);
                g.m_280509_(vaiATe, centroY + 10, fim, b[1] + b[3] - 2, OURO_CLARO);
            }
        }
        // Nos últimos 15% a borda em volta do botão brilha.
        if (p > 0.85f) {
            // Glow alpha ramps from 0 at 85% to 0.55 at full; e.g. p 0.925 gives 0.275.
            int ouro = ChampionsMenuTheme.alpha(0xFFE7A6, 0.55f * ((p - 0.85f) / 0.15f));
            g.m_280509_(b[0] - 2, b[1] - 2, b[0] + b[2] + 2, b[1] - 1, ouro);
            g.m_280509_(b[0] - 2, b[1] + b[3] + 1, b[0] + b[2] + 2, b[1] + b[3] + 2, ouro);
            g.m_280509_(b[0] - 2, b[1] - 1, b[0] - 1, b[1] + b[3] + 1, ouro);
            g.m_280509_(b[0] + b[2] + 1, b[1] - 1, b[0] + b[2] + 2, b[1] + b[3] + 1, ouro);
        }
        g.m_280262_();
        EsferaDesenho2D.desenhar(g, grupo + 5, b[1] + b[3] / 2f, 11f, 4, 1f);
        g.m_280614_(this.f_96547_, rotuloSegurar, grupo + 16, centroY, OURO_CLARO, true);

        // Aviso do rodapé em escala menor.
        g.m_280262_();
        g.m_280168_().m_85836_();
        // The hint is drawn 13 px above the modal bottom at 0.85 scale.
        g.m_280168_().m_252880_(bx + 16, by + h - 13, 0);
        g.m_280168_().m_85841_(0.85f, 0.85f, 1f);
        // The cut width is divided by the scale, so the scaled text still fits w - 32.
        g.m_280056_(this.f_96547_,
                cortar(ChampionsMenuTheme.clean(Component.m_237115_("gui.dragonminez.esferas.confirmar_soltar")).getString(),
                        Math.round((w - 32) / 0.85f)),
                0, 0, APAGADO, false);
        g.m_280168_().m_85849_();

        // Sending happens during drawing, on the first frame where progress reaches 1; enviado
        // stops a second send before the screen closes. d may be null when the helper is in multi
        // mode.
        if (p >= 1f && !enviado) {
            enviado = true;
            NetworkHandler.sendToServer(new EsferasRede.Pedido(vagas.pedido(d)));
            // Closing the screen ends the modal along with it.
            m_7379_();
        }
    }


    private java.util.List<FormattedCharSequence> linhasModalTitulo(EsferasRede.Desejo d, int w) {
        // Wrapped at w - 72, the same width the modal uses when drawing, so caixaModal() measures
        // matching line counts.
        return this.f_96547_.m_92923_(
                Component.m_237110_("gui.dragonminez.esferas.confirmar_voce", d.titulo()),
                w - 72);
    }

    private java.util.List<FormattedCharSequence> linhasModalDesc(EsferasRede.Desejo d, int w) {
        return this.f_96547_.m_92923_(Component.m_237113_(d.descricao()), w - 72);
    }

    // Mede o mesmo texto que o desenho do modal e limita à altura da tela.
    private int[] caixaModal() {
        EsferasRede.Desejo d = atual();
        // Modal width is 320, or the screen width less 16 on narrow screens.
        int w = Math.min(320, this.f_96543_ - 16);
        // Corpo (título e descrição, ou as vagas), com no mínimo 70, mais o aviso.
        int h = Math.max(32 + (vagas.varios()
                        ? vagas.alturaCorpo(this.f_96547_, menu.desejos(), w)
                        : d == null ? 0 : (linhasModalTitulo(d, w).size() + linhasModalDesc(d, w).size()) * 10) + 6, 70)
                + this.f_96547_.m_92923_(
                        net.minecraft.network.chat.Component.m_237115_("gui.dragonminez.esferas.confirmar_aviso"), w - 32).size() * 10;
        // Espaço do botão de segurar e do rodapé.
        h = Math.min(this.f_96544_ - 8, h + 8 + 22 + 22);
        // Example: a 3-line title and description give max(32 + 30 + 6, 70) = 70, plus two warning
        // lines is 90, plus 52 for the button and footer is 142, capped at the screen height less
        // 8 and centred.
        return new int[]{(this.f_96543_ - w) / 2, (this.f_96544_ - h) / 2, w, h};
    }

    // Esc fecha só a confirmação.
    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        // Closing through Esc also drops any hold in progress; other keys, and Esc with no modal
        // open, go to the default handling.
        if (confirmando && key == 256) {
            confirmando = false;
            segurandoDesde = -1L;
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }
}
