/*
 * Client-side menu screen for the saga codex, with a "recordes" tab, a "reprise" tab and, when
 * RepriseNova is on, a "registros" tab whose content comes from a lazily built
 * MissoesCodiceScreen. Each frame builds a base Quadro for the tab content and a second layered
 * Quadro for the how-to overlay and notices. Their clickable zones are kept in zonas, which mouse
 * clicks later hit-test. The fields aba, como, rolagem and the timestamps aberta, trocou, pediuMs
 * and comoMs are shared by render, input and tab switching, and drive the slide animation and the
 * busy window for challenge requests.
 */
package com.dragonminez.champions.sagarof.cliente.jogo;

import com.dragonminez.champions.missoes.cliente.MissoesCodiceScreen;
import com.dragonminez.champions.sagamotor.rede.SagaRofRede;
import com.dragonminez.champions.sagarof.cliente.codice.CodicePintor;
import com.dragonminez.champions.sagarof.cliente.codice.CodiceSecoes;
import com.dragonminez.champions.sagarof.cliente.codice.RepriseNova;
import com.dragonminez.champions.sagarof.cliente.codice.RepriseVista;
import com.dragonminez.champions.sagarof.cliente.como.ComoSaga;
import com.dragonminez.champions.sagarof.cliente.como.ComoSagaPintor;
import com.dragonminez.champions.sagarof.cliente.dados.SagaEstado;
import com.dragonminez.champions.sagarof.cliente.kit.AvisoPintor;
import com.dragonminez.champions.sagarof.cliente.kit.Ir;
import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sagarof.cliente.kit.RecorteSaga;
import com.dragonminez.champions.sagarof.cliente.kit.Recusa;
import com.dragonminez.champions.sintonia.cliente.cajado.CajadoVista;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.CantoCabecalho;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class CodiceTela extends BaseMenuScreen implements SagaUiCliente.Pagina {

    /**
     * How long after a challenge request further requests are ignored and the tab is drawn as
     * busy.
     */
    private static final long OCUPADO_MS = 1500L;
    /**
     * Length of the tab slide; the time since trocou is divided by this before easing.
     */
    private static final float DESLIZE_MS = 180.0f;

    private final Screen de;
    private String aba;
    private long aberta;
    private long trocou;
    /**
     * Starts 10,000 ms before zero, so while the clock reads zero or more the busy check is false;
     * avisar resets it here to end the busy window early.
     */
    private long pediuMs = -10_000L;
    private long comoMs;
    private int rolagem;
    /**
     * Slide direction, +1 or -1, set by abrir from the tab order.
     */
    private int rumo = 1;
    private int altura = 360;
    private int largura = 640;
    private AvisoPintor.Aviso aviso = AvisoPintor.Aviso.NENHUM;
    private ComoSagaPintor.Tela como;
    /**
     * Zones from the last rendered frame; clicks test against these, not against the frame being
     * drawn.
     */
    private List<Quadro.Zona> zonas = List.of();
    private float voltarLuz;
    /**
     * Passed unchanged to MissoesCodiceScreen when the registros view is created.
     */
    private final int foco;
    private MissoesCodiceScreen registros;

    public CodiceTela(Screen de, String abaPedida) { this(de, abaPedida, -1); }

    public CodiceTela(Screen de, String abaPedida, int foco) {
        super(Component.m_237115_("sagaui.codice.titulo"));
        this.de = de;
        this.foco = foco;
        // "registros" is honoured only when novo() is true; with it off, a request for "registros"
        // falls back to "recordes", as does any unknown name.
        this.aba = "reprise".equals(abaPedida) ? "reprise"
                : novo() && "registros".equals(abaPedida) ? "registros"
                : "recordes";
    }

    private static boolean novo() { return RepriseNova.ligada(); }

    /**
     * Created on first use and reused afterwards, so its own state persists across tab switches.
     */
    private MissoesCodiceScreen registros() {
        if (registros == null) {
            registros = new MissoesCodiceScreen(this, "rof_saga", foco);
        }
        return registros;
    }

    private boolean nosRegistros() { return novo() && "registros".equals(aba); }

    private static int conteudoY() { return 52 + 26 + 10; }

    @Override
    protected BaseMenuScreen.MenuTabId activeTab() { return BaseMenuScreen.MenuTabId.QUESTS; }

    @Override
    protected int getMinGuiWidth() { return 620; }

    @Override
    protected int getMinGuiHeight() { return 360; }

    /**
     * The QUESTS tab is routed through telaPara instead of the base handling; every other tab goes
     * to super.
     */
    @Override
    protected void irParaAba(BaseMenuScreen.MenuTabId aba) {
        if (aba == BaseMenuScreen.MenuTabId.QUESTS) {
            switchMenu(telaPara(BaseMenuScreen.MenuTabId.QUESTS));
        } else {
            super.irParaAba(aba);
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        SagaUiCliente.abriu(this);
        // Minecraft can run init more than once, for example on resize, so only the first call
        // sets the opening time and marks the replay as seen.
        if (aberta != 0L) return;
        aberta = SagaUiCliente.agora();
        // Placing trocou before aberta makes abrindoAgora true in render, so the opening animation
        // plays and the slide factor stays at 1 until the first tab switch.
        trocou = aberta - 10_000L;
        if (novo() && "reprise".equals(aba)) RepriseNovaJogo.vista();
    }

    @Override
    public void m_7861_() {
        SagaUiCliente.fechou(this);
        super.m_7861_();
    }

    private void voltar() {
        if (de instanceof BaseMenuScreen) switchMenu(de);
        else if (de != null) Minecraft.m_91087_().m_91152_(de);
        else m_7379_();
    }

    @Override
    public void avisar(AvisoPintor.Aviso a) {
        // A notice that is not good clears the busy window, so the challenge button can be pressed
        // again at once.
        this.aviso = a;
        if (!a.bom()) pediuMs = -10_000L;
    }

    @Override
    public Recusa.Contexto contexto() {
        return new Recusa.Contexto(SagaUiCliente.ESTADO.cajado(), "", SagaUiCliente.ESTADO.arvore(), "");
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean transicao = isMenuTransitioning();
        boolean semFundo = como != null;
        boolean reduzido = SagaUiCliente.reduzido();
        int mx = (int) Math.round(toUiX(mouseX));
        int my = (int) Math.round(toUiY(mouseY));
        // During a menu transition the hover position becomes -1, so nothing shows as hovered.
        int gx = transicao ? -1 : mx;
        int gy = transicao ? -1 : my;

        beginUiScale(graphics);

        long t = SagaUiCliente.agora();
        largura = getUiWidth();
        altura = getUiHeight();
        PincelGui p = new PincelGui(graphics, getUiScale(), t);
        boolean abrindoAgora = trocou < aberta;
        Quadro ui = new Quadro(p, TextosJogo.JOGO, largura, altura, semFundo ? -1 : gx, semFundo ? -1 : gy,
                abrindoAgora ? aberta : trocou - 4000L, t, reduzido);

        // Slide factor d runs from 0 to 1 over DESLIZE_MS; the content is shifted by (1 - d) *
        // rumo * 26, so right after a forward switch it starts 26 units to the right and eases to
        // 0.
        float d = reduzido || abrindoAgora ? 1f : Kit.sai((t - trocou) / DESLIZE_MS);
        CodicePintor.Tela tela = tela(t);

        if (novo()) {
            // Content width is capped at 1040 with 18 units of margin per side; for a UI width of
            // 800, aw is 764 and x0 is 18.
            int aw = Math.min(largura - 36, 1040);
            int x0 = (largura - aw) / 2;
            int y0 = 54;
            int fim = altura - 40 - 2;

            String rotComo = ui.t("sagaui.formas.como");
            int rbw = ui.p.largura(rotComo) + 18;
            // The how-to button sits at the right edge of the section strip, which is narrowed by
            // the button width plus a 6-unit gap.
            int rbx = x0 + aw - rbw;
            int[] prog = registros().progresso();
            CodiceSecoes.desenhar(ui, x0, y0, aw - rbw - 6, aba, RepriseNovaJogo.secoes(prog[0], prog[1]));
            Kit.botao(ui.p, rbx, y0, rbw, 26, rotComo, ui.sobre(rbx, y0, rbw, 26), 0xFFEBC568, true);
            ui.zona(rbx, y0, rbw, 26, "saga_ir", Ir.como("codice"));

            if (nosRegistros()) {
                // The registros view draws itself with its own layout and takes no part in the
                // slide.
                registros().corpo(graphics, x0, conteudoY(), aw, fim - conteudoY(), semFundo ? -1 : gx, semFundo ? -1 : gy, false);
            } else {
                ui.levarPara((1f - d) * rumo * 26f, 0f, d, () -> CodicePintor.desenhar(ui, tela, conteudoY(), fim, false));
            }
        } else {
            ui.levarPara((1f - d) * rumo * 26f, 0f, d, () -> CodicePintor.desenhar(ui, tela));
        }

        // With the overlay open, the base frame's bodies, zones and deferred draws are dropped, so
        // only overlay zones can receive clicks.
        if (semFundo) {
            ui.corpos.clear();
            ui.zonas.clear();
            ui.depois.clear();
        } else {
            CorposJogo.desenhar(graphics, ui, null);
        }

        // The pose is pushed and moved 420 along z so the overlay and notices draw above the tab
        // content.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0f, 0f, 420f);
        if (!semFundo) ui.terminar();

        Quadro camadas = new Quadro(p, TextosJogo.JOGO, largura, altura, gx, gy, comoMs, t, reduzido);
        if (semFundo) {
            // The dimming alpha rises to at most 176 as the overlay's entry animation runs.
            int a = Math.round(176f * camadas.entrada(0));
            p.fill(0, 52, largura, altura - 38, (a << 24) | 0x0060B11);
            ComoSagaPintor.desenhar(camadas, como);
        }
        AvisoPintor.desenhar(camadas, aviso);
        camadas.terminar();
        graphics.m_280168_().m_85849_();

        desenharVoltar(graphics, gx, gy, reduzido);

        // Base zones come first and layer zones after them; the combined list replaces zonas for
        // the next click.
        List<Quadro.Zona> ca = new ArrayList<>(ui.zonas);
        ca.addAll(camadas.zonas);
        zonas = ca;
        super.m_88315_(graphics, mx, my, partialTick);

        endUiScale(graphics);
    }

    private CodicePintor.Tela tela(long ms) {
        SagaEstado estado = SagaUiCliente.ESTADO;
        JogadorSaga.Foto raca = JogadorSaga.foto();
        RecorteSaga saga = estado.recorte();
        // The staff view is shown only when its race matches the player's current race; otherwise
        // the empty view is used.
        CajadoVista cajado = estado.cajado().raca().equals(raca.id()) ? estado.cajado() : CajadoVista.VAZIA;
        // Scroll is clamped every frame because the window size, and so the scroll limit, can
        // change.
        rolagem = Math.max(0, Math.min(rolagemMax(), rolagem));
        return new CodicePintor.Tela(aba, cajado, estado.reprise(), saga.cor(raca.id()), saga.borda(raca.id()),
                System.currentTimeMillis(), rolagem, ms - pediuMs < OCUPADO_MS, estado, JogadorSaga.progresso());
    }

    /**
     * Maximum scroll is total rows minus visible rows, never below zero; for 10 rows with 6
     * visible it is 4.
     */
    private int rolagemMax() {
        RepriseVista lista = SagaUiCliente.ESTADO.reprise();
        int visiveis = novo()
                ? CodicePintor.linhasVisiveis(conteudoY(),
                altura - 40 - 2, lista.aberta())
                : CodicePintor.linhasVisiveis(altura, lista.aberta());
        return Math.max(0, CodicePintor.linhas(largura, lista.chefes().size()) - visiveis);
    }

    private String rotuloVoltar() { return TextosJogo.JOGO.t("comofunciona.ui.voltar"); }

    private int[] voltarRet() {
        // Width is 15 units of left padding for the arrow, the label text, then 7 units of right
        // padding.
        int largura = 15 + f_96547_.m_92895_(rotuloVoltar()) + 7;
        return new int[]{CantoCabecalho.livreAte(getUiWidth()) - largura, 22, largura, 18};
    }

    private void desenharVoltar(GuiGraphics graphics, int mx, int my, boolean reduzido) {
        int[] r = voltarRet();
        boolean sobre = mx >= r[0] && mx < r[0] + r[2] && my >= r[1] && my < r[1] + r[3];
        // Without reduced motion the highlight moves 30% of the way to its target each frame; with
        // it, the highlight jumps straight to 0 or 1.
        voltarLuz = reduzido ? (sobre ? 1f : 0f) : voltarLuz + ((sobre ? 1f : 0f) - voltarLuz) * 0.3f;

        ChampionsMenuTheme.button(graphics, r[0], r[1], r[2], r[3], voltarLuz, false, true, ChampionsMenuTheme.accent());
        int cor = voltarLuz > 0.5f ? 0xFFE4EDF3 : 0xFF8C9DAC;
        int seta = r[0] + 7, setaY = r[1] + r[3] / 2;
        // Four one-pixel columns, each taller than the last, draw a left-pointing arrow.
        for (int i = 0; i < 4; i++) {
            graphics.m_280509_(seta + i, setaY - i, seta + i + 1, setaY + i + 1, cor);
        }
        graphics.m_280614_(f_96547_, ChampionsMenuTheme.clean(Component.m_237113_(rotuloVoltar())),
                seta + 8, r[1] + 5, cor, false);
        graphics.m_280509_(r[0] + r[2] + 3, r[1] + 3, r[0] + r[2] + 4, r[1] + r[3] - 3,
                ChampionsMenuTheme.alpha(ChampionsMenuTheme.accent(), 0.35f));
    }

    @Override
    public boolean m_6375_(double mx, double my, int botao) {
        // The base screen gets the click first; only left clicks outside transitions reach the
        // codex handling.
        if (super.m_6375_(mx, my, botao)) return true;
        if (botao != 0 || isMenuTransitioning()) return false;

        double uiX = toUiX(mx), uiY = toUiY(my);
        int[] r = voltarRet();
        if (uiX >= r[0] && uiX < r[0] + r[2] && uiY >= r[1] && uiY < r[1] + r[3]) {
            SagaUiCliente.troca();
            voltar();
            return true;
        }

        Quadro.Zona hit = Quadro.em(zonas, uiX, uiY);
        if (hit == null) {
            // A click on no zone is passed to the registros view only when the overlay is closed
            // and that tab is active.
            return como == null && nosRegistros() && registros().clicar(uiX, uiY);
        }
        acao(hit.acao(), hit.arg());
        return true;
    }

    private void acao(String acao, String arg) {
        switch (acao) {
            case "cod_aba", "cod_secao" -> abrir(arg);
            case "cod_desafiar" -> {
                long t = SagaUiCliente.agora();
                // Ignores repeat challenges inside the busy window; pediuMs is set before sending
                // so the tab shows as busy at once.
                if (t - pediuMs < OCUPADO_MS) return;
                pediuMs = t;
                SagaUiCliente.clique(1f);
                // Sends request 7 with the replay serial and the boss index parsed from arg; if
                // sending throws, the busy window is cleared.
                try { SagaRofRede.pedir((byte) 7, SagaUiCliente.ESTADO.reprise().serial(), PaginasSaga.inteiro(arg)); }
                catch (RuntimeException | LinkageError ignorado) { pediuMs = -10_000L; }
            }
            case "saga_ir" -> {
                SagaUiCliente.clique(1f);
                ir(arg);
            }
            case "como_assunto", "como_pagina", "como_fechar" -> {
                // noComo may return null, which closes the overlay; the click sound then plays at
                // a lower pitch.
                if (como != null) como = PaginasSaga.noComo(como, acao, arg);
                SagaUiCliente.clique(como == null ? 0.85f : 1f);
            }
        }
    }

    private void ir(String destino) {
        // Destinations whose base is "como" open the how-to overlay on the chosen subject and
        // entry and restart its entry animation.
        if ("como".equals(Ir.base(destino))) {
            como = PaginasSaga.montarComo(ComoSaga.assunto(Ir.resto(destino)), ComoSaga.entrada(Ir.resto(destino)), altura);
            comoMs = SagaUiCliente.agora();
            SagaUiCliente.clique(1.15f);
            return;
        }
        if ("recordes".equals(destino) || "reprise".equals(destino)) {
            abrir("reprise".equals(destino) ? "reprise" : "recordes");
            return;
        }
        // Any other destination goes to Navegar, which switches menus through this screen.
        Navegar.ir(destino, this, this::switchMenu);
    }

    private void abrir(String proxima) {
        // Opening any section, even the current one, closes the overlay.
        como = null;
        if (proxima.equals(aba)) return;
        // Order is registros 0, recordes 1, reprise 2; moving from recordes to reprise gives rumo
        // 1, the reverse gives -1.
        rumo = ordem(proxima) > ordem(aba) ? 1 : -1;
        aba = proxima;
        if (novo() && "reprise".equals(proxima)) RepriseNovaJogo.vista();
        rolagem = 0;
        // Stamping trocou restarts the slide, and after this abrindoAgora is false.
        trocou = SagaUiCliente.agora();
        SagaUiCliente.troca();
    }

    private static int ordem(String secao) {
        // Any name other than registros or recordes ranks as 2.
        return "registros".equals(secao) ? 0
                : "recordes".equals(secao) ? 1 : 2;
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (como != null) {
            // GLFW key codes: 256 is Escape, 262 and 263 are right and left, 264 and 265 are down
            // and up.
            if (key == 256) {
                como = null;
                SagaUiCliente.clique(0.85f);
                return true;
            }
            if (key == 262 || key == 263) {
                // Right arrow acts like a wheel step down, turning the overlay forward a page;
                // left acts like a step up.
                rolar(key == 262 ? -1.0 : 1.0);
                return true;
            }
        } else {
            if (key == 256) {
                voltar();
                return true;
            }
            if (nosRegistros() && registros().tecla(key)) {
                return true;
            }
            // Arrow keys are consumed only when a scroll actually happened; otherwise they pass to
            // the base screen.
            if ((key == 264 || key == 265) && rolar(key == 264 ? -1.0 : 1.0)) {
                return true;
            }
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override
    public boolean m_6050_(double mx, double my, double deltaY) {
        return rolar(deltaY) || super.m_6050_(mx, my, deltaY);
    }

    private boolean rolar(double deltaY) {
        if (deltaY == 0.0 || isMenuTransitioning()) return false;
        // While the overlay is open every wheel step is consumed, even when the page does not
        // change.
        if (como != null) {
            ComoSagaPintor.Tela novo = PaginasSaga.virarComo(como, deltaY, altura);
            if (novo != como) {
                como = novo;
                SagaUiCliente.clique(1f);
            }
            return true;
        }
        if (nosRegistros()) {
            return registros().rolar(deltaY);
        }
        // Only the reprise tab scrolls, and only when its list overflows.
        if (!"reprise".equals(aba) || rolagemMax() == 0) return false;
        // A negative delta, wheel down, moves one row further down the list, clamped to the range
        // from 0 to rolagemMax.
        rolagem = Math.max(0, Math.min(rolagemMax(), rolagem + (deltaY < 0.0 ? 1 : -1)));
        return true;
    }
}
