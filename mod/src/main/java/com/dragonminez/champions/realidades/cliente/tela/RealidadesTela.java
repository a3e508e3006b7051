/*
 * Hosts the Realidades menu screen. It caches one view object per VistaRl.Id, switches between
 * views with a slide and fade, and draws the shared header above the active view. Each frame, the
 * header and the active view return clickable targets, which are kept for the next frame to drive
 * hover tooltips and click routing. Clicks, scrolls and keys go to the active view before falling
 * back to the base screen. While shown, the screen listens to RealidadesDados and closes itself
 * once that data reports it is no longer active.
 */
package com.dragonminez.champions.realidades.cliente.tela;

import com.dragonminez.champions.realidades.cliente.cena.CenasRl;
import com.dragonminez.champions.realidades.cliente.tela.base.PincelRlGui;
import com.dragonminez.champions.realidades.cliente.tela.base.RealidadesDados;
import com.dragonminez.champions.realidades.cliente.tela.base.SonsRl;
import com.dragonminez.champions.realidades.comum.Acao;
import com.dragonminez.champions.realidades.rede.RealidadesAcaoC2S;
import com.dragonminez.champions.realidades.rede.RealidadesRede;
import com.dragonminez.champions.torneio.cliente.desenho.DicaTorneio;
import com.dragonminez.champions.torneio.cliente.desenho.Textos;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;
import com.dragonminez.client.gui.character.util.CantoCabecalho;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Menu do modo Realidades. Dono da troca de vistas (deslizar/fade da área de
 * conteúdo) e da casca comum (cabeçalho).
 * Escuta {@link RealidadesDados}: quando deixa de estar ativo, a tela fecha.
 *
 * <p>A mudança de vista troca o objeto de vista atual por dentro, com animação.</p>
 */
@OnlyIn(Dist.CLIENT)
public class RealidadesTela extends BaseMenuScreen implements AcoesRl {

    /**
     * Length of an animated view switch in ms. When p.reduzido() is true, the render pass uses 140
     * ms instead and drops the slide offset.
     */
    private static final long TROCA_MS = 240L;

    /**
     * FabricaVistas builds each view the first time it is asked for, and the same object is then
     * reused. A view therefore keeps its own state when the user leaves it and comes back while
     * this screen exists.
     */
    private final Map<VistaRl.Id, VistaRl> vistas = new EnumMap<>(VistaRl.Id.class);
    private VistaRl atual;
    /**
     * Outgoing view, drawn fading out until the switch completes and then cleared by the render
     * pass. It is null after a non-animated switch.
     */
    private VistaRl anterior;
    /**
     * Start time of the current switch. 0 means no animation, which makes the progress t equal 1
     * at once.
     */
    private long trocaEm;
    /**
     * Targets from the last render. Hover and clicks are tested against these, so they lag one
     * frame behind what is drawn.
     */
    private List<VistaRl.Alvo> alvos = List.of();
    /**
     * Per-frame state for the active view. It is reused across frames, so the abriu time set by ir
     * survives between renders.
     */
    private final VistaRl.Quadro quadro = new VistaRl.Quadro();
    /**
     * Kept in a field so the same Runnable instance is given to both ouvir and pararDeOuvir.
     */
    private final Runnable ouvinte = this::aoMudar;
    private final VistaRl.Id inicial;

    private int W;
    private int H;

    public RealidadesTela() {
        this(VistaRl.Id.MAPA);
    }

    public RealidadesTela(VistaRl.Id inicial) {
        super(Component.m_237115_("gui.dragonminez.hub.realidades"));
        // A null start view falls back to the map.
        this.inicial = inicial == null ? VistaRl.Id.MAPA : inicial;
    }

    @Override
    protected BaseMenuScreen.MenuTabId activeTab() {
        return BaseMenuScreen.MenuTabId.REALIDADES;
    }

    @Override
    protected int getMinGuiWidth() {
        return 620;
    }

    @Override
    protected int getMinGuiHeight() {
        return 360;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        RealidadesDados.ouvir(ouvinte);
        // The initial view opens, without animation, only while no view has been set yet. Later
        // calls keep whatever view is current.
        if (atual == null) ir(inicial, false);
    }

    @Override
    public void m_7861_() {
        // Removes the listener that m_7856_ registered, using the same instance.
        RealidadesDados.pararDeOuvir(ouvinte);
        super.m_7861_();
    }

    /** Os dados deixaram de estar ativos: fecha a tela se ainda estiver aberta. */
    private void aoMudar() {
        // The identity check against the client's current screen leaves alone any other screen
        // that has replaced this one.
        if (!RealidadesDados.ativo() && Minecraft.m_91087_().f_91080_ == this) m_7379_();
    }

    private VistaRl vista(VistaRl.Id id) {
        return vistas.computeIfAbsent(id, i -> FabricaVistas.criar(i, this));
    }

    // --- AcoesRl ---

    @Override
    public void pedir(Acao acao, String id, int a, int b) {
        // A null id is sent as an empty string.
        RealidadesRede.pedir(new RealidadesAcaoC2S(acao, id == null ? "" : id, a, b));
    }

    @Override
    public void ir(VistaRl.Id id) {
        ir(id, true);
    }

    private void ir(VistaRl.Id id, boolean animado) {
        VistaRl nova = vista(id);
        // Switching to the view that is already active does nothing, so no animation restarts.
        if (nova == atual) return;
        long agora = System.currentTimeMillis();
        // Only an animated switch keeps the old view for the fade-out.
        anterior = animado ? atual : null;
        atual = nova;
        trocaEm = animado ? agora : 0L;
        // Both the view and the shared frame record the opening time, so the view's entry
        // animation starts again.
        nova.abriu(agora);
        quadro.abriu = agora;
    }

    @Override
    public void som(String id) {
        SonsRl.tocar(id);
    }

    @Override
    public void fechar() {
        m_7379_();
    }

    @Override
    public String meuNome() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Returns an empty name when there is no local player.
        return p == null ? "" : p.m_36316_().getName();
    }

    @Override
    public void preferirCena(int i) {
        CenasRl.preferir(i);
    }

    // --- desenho ---

    private static Textos tx() {
        return TextosMc.INSTANCIA;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        double rawMouseX = toUiX(mouseX);
        double rawMouseY = toUiY(mouseY);
        int mx = (int) Math.round(rawMouseX);
        int my = (int) Math.round(rawMouseY);

        beginUiScale(g);
        W = getUiWidth();
        H = getUiHeight();
        long agora = System.currentTimeMillis();
        PincelRlGui p = new PincelRlGui(g, getUiScale(), agora);
        boolean movimento = p.reduzido();

        quadro.agora = agora;
        quadro.mx = mx;
        quadro.my = my;
        // Hover is resolved against the previous frame's targets, and it is suppressed while the
        // menu itself is transitioning.
        quadro.hover = isMenuTransitioning() ? null : alvoEm(mx, my);

        // area is the content rectangle {x, y, width, height} given to both the outgoing and the
        // incoming view.
        int[] area = CabecalhoRl.bloco(W, H);
        List<VistaRl.Alvo> novos = new ArrayList<>();
        // Uses a width of 60 when no font is available yet.
        int larguraTitulo = f_96547_ == null ? 60 : f_96547_.m_92852_(ChampionsMenuTheme.clean(m_96636_()));
        CabecalhoRl.desenhar(p, tx(), larguraTitulo, CantoCabecalho.livreAte(W), atual, quadro, novos);

        // t is switch progress from 0 to 1. Example: 120 ms into a normal switch gives t = 120 /
        // 240 = 0.5.
        float t = trocaEm == 0 ? 1f : Math.min(1f, (float) (agora - trocaEm) / (movimento ? 140f : TROCA_MS));
        // Cubic ease-out unless motion is reduced. For example, t = 0.5 gives k = 1 - 0.5^3 =
        // 0.875; with reduced motion, k = t.
        float k = movimento ? t : 1f - (1f - t) * (1f - t) * (1f - t);
        if (anterior != null && t < 1f) {
            VistaRl.Quadro q = new VistaRl.Quadro();
            q.agora = agora;
            q.abriu = 0L;
            q.entrada = 1f - k;
            // The outgoing view gets its own Quadro with abriu 0. It fades to alpha 1 - k while
            // sliding left by 8k px, for example alpha 0.125 and -7 px at k = 0.875. Its returned
            // targets are discarded.
            p.comAlfa(1f - k, () -> p.desloca(movimento ? 0f : -8f * k, 0f, () ->
                    anterior.desenhar(p, tx(), area[0], area[1], area[2], area[3], q)));
        }
        if (atual != null) {
            quadro.entrada = k;
            List<VistaRl.Alvo>[] subiu = new List[1];
            // The incoming view slides in from 8(1 - k) px to the right. The one-slot array lets
            // the lambda hand back the view's targets.
            p.comAlfa(k, () -> p.desloca(movimento || t >= 1f ? 0f : 8f * (1f - k), 0f, () ->
                    subiu[0] = atual.desenhar(p, tx(), area[0], area[1], area[2], area[3], quadro)));
            // View targets are registered only after the switch completes, so nothing in the view
            // can be hovered or clicked mid-slide.
            if (subiu[0] != null && t >= 1f) novos.addAll(subiu[0]);
        }
        if (t >= 1f) anterior = null;
        alvos = novos;
        super.m_88315_(g, mx, my, partial);
        if (quadro.hover != null && !isMenuTransitioning() && atual != null) {
            String dica = atual.dica(quadro.hover, tx());
            if (dica != null && !dica.isEmpty()) {
                g.m_280168_().m_85836_();
                // The tooltip is moved forward on the depth axis so it draws above everything
                // rendered before it.
                g.m_280168_().m_252880_(0f, 0f, 420f);
                DicaTorneio.desenhar(p, dica, mx, my, W, H);
                g.m_280168_().m_85849_();
            }
        }
        endUiScale(g);
    }

    private String alvoEm(double x, double y) {
        String dentro = null;
        // The last matching target wins, so view targets, added after the header's, take
        // precedence where the two overlap.
        for (VistaRl.Alvo a : alvos) if (a.dentro(x, y)) dentro = a.id();
        return dentro;
    }

    @Override
    public boolean m_6375_(double mx, double my, int B) {
        // The base screen gets the click first. The mouse position is then converted to UI space
        // to match the stored targets.
        if (super.m_6375_(mx, my, B)) return true;
        if (isMenuTransitioning() || atual == null) return false;
        double px = toUiX(mx);
        double py = toUiY(my);
        String alvo = alvoEm(px, py);
        if (alvo == null) return false;
        // The back target is handled here for every view, returning to the map with an animated
        // switch.
        if (alvo.equals("rl:voltar")) {
            som("clique");
            ir(VistaRl.Id.MAPA);
            return true;
        }
        return atual.clicar(alvo, B, System.currentTimeMillis());
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        if (atual != null && !isMenuTransitioning() && atual.rolar(toUiX(mx), toUiY(my), delta)) return true;
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int mods) {
        if (atual != null && !isMenuTransitioning()) {
            // The view sees keys first, so a view that consumes these keys stops them from
            // navigating back.
            if (atual.tecla(key, System.currentTimeMillis())) return true;
            if (key == 256 || key == 259) {                                    // Esc / Backspace: volta ao mapa
                // On the map itself, these keys fall through to the base handling.
                if (atual.id() != VistaRl.Id.MAPA) {
                    som("clique");
                    ir(VistaRl.Id.MAPA);
                    return true;
                }
            }
        }
        return super.m_7933_(key, scan, mods);
    }

    /** Abre a tela (ou salta para uma vista dentro da já aberta). */
    public static void abrir(VistaRl.Id vista) {
        Minecraft mc = Minecraft.m_91087_();
        // If this screen is already shown, it jumps to the requested view with animation instead
        // of opening a new screen.
        if (mc.f_91080_ instanceof RealidadesTela atual) {
            atual.ir(vista);
            return;
        }
        mc.m_91152_(new RealidadesTela(vista));
    }
}
