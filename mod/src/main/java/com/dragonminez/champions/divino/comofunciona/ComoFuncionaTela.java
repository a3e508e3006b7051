/*
 * Client screen that shows a how-it-works page for one race and form, with a PVE or PVP side. The
 * page is built by ComoFuncionaPagina, cached, and painted each frame by PaginaFormaPintor. Each
 * render asks ComoFuncionaCliente for content every three seconds, eases the scroll toward its
 * target, paints, and keeps the returned clickable zones and scroll extents. The mouse, wheel and
 * key handlers read those zones and extents to change race, form, side or scroll target. The drawn
 * offset rolagem chases the target alvo; before the first paint there are no zones to click.
 */
package com.dragonminez.champions.divino.comofunciona;

import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.cliente.DomTecla;
import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.character.util.BaseMenuScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public class ComoFuncionaTela extends BaseMenuScreen {

    /**
     * Screen that voltar switches back to; when null the screen closes instead.
     */
    private final Screen origem;
    private final MenuTabId aba;

    private String raca;
    private String forma;
    private ComoFuncionaNumeros.Lado lado = ComoFuncionaNumeros.Lado.PVE;

    /**
     * Start time handed to the painter in Estado; reset on init and whenever race or form changes.
     */
    private long aberto;
    /**
     * Time of the last content request.
     */
    private long ultimoPedido;
    /**
     * Offset actually drawn; it moves a fraction of the way toward alvo each frame.
     */
    private float rolagem;
    private float alvo;

    /**
     * Hit areas from the last paint, searched in order by the click handler.
     */
    private List<PaginaFormaPintor.Zona> zonas = List.of();
    private PaginaFormaPintor.Saida ultima;
    private PaginaFormaPintor.Vista vista;
    private String vistaChave = "";

    public ComoFuncionaTela(Screen origem, String racaInicial, String formaInicial, MenuTabId aba) {
        super(Component.m_237115_("comofunciona.ui.titulo"));
        this.origem = origem;
        this.raca = racaInicial;
        // A null form falls back to "I", the same form a race change resets to.
        this.forma = formaInicial == null ? "I" : formaInicial;
        this.aba = aba;
    }

    public String raca() { return raca; }
    public String forma() { return forma; }

    @Override
    protected MenuTabId activeTab() {
        // A null tab falls back to SKILLS.
        return aba == null ? MenuTabId.SKILLS : aba;
    }

    @Override
    protected int getMinGuiWidth() { return 620; }

    @Override
    protected int getMinGuiHeight() { return 360; }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        this.aberto = System.currentTimeMillis();
        // Zeroing makes the first frame request content at once, since now minus zero exceeds
        // three seconds.
        this.ultimoPedido = 0L;
    }

    // Rebuilds the page only when one of its inputs changes.
    private PaginaFormaPintor.Vista vista() {
        ComoFunciona funciona = ComoFuncionaCliente.conteudo();
        ComoFuncionaKi.Dados ki = ComoFuncionaCliente.ki();
        ComoFuncionaPagina.Jogador jogador = ComoFuncionaCliente.jogadorLocal();
        // Identity hashes make a replaced content, Divino or ki object rebuild the page even if
        // its data is equal.
        String chave = raca + "|" + forma + "|" + lado + "|"
                + System.identityHashCode(funciona) + "|"
                + System.identityHashCode(Divino.atual()) + "|"
                + System.identityHashCode(ki) + "|" + jogador + "|" + ComoFuncionaCliente.idioma();
        if (vista == null || !chave.equals(vistaChave)) {
            String nomeTecla = "";
            // If the key name cannot be read, the name stays blank and the page is still built.
            try { nomeTecla = DomTecla.DOM.m_90863_().getString(); }
            catch (RuntimeException | LinkageError ignored) {}
            vista = ComoFuncionaPagina.vista(funciona, raca, forma, Divino.atual(),
                    lado, ComoFuncionaCliente.idioma(), ComoFuncionaCliente.textos(), ki, jogador, nomeTecla);
            vistaChave = chave;
        }
        return vista;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        int mx = (int) Math.round(toUiX(mouseX));
        int my = (int) Math.round(toUiY(mouseY));
        beginUiScale(g);
        long agora = System.currentTimeMillis();

        // Throttles content requests to one per three seconds while the screen renders.
        if (agora - ultimoPedido > 3000L) {
            ultimoPedido = agora;
            ComoFuncionaCliente.pedir();
        }

        // Example: target 100 from 0 gives 35, then 57.75, and so on; within half a unit it snaps
        // to the target.
        rolagem += (alvo - rolagem) * 0.35f;
        if (Math.abs(alvo - rolagem) < 0.5f) rolagem = alvo;

        int tela = getUiWidth();
        int telaH = getUiHeight();

        PaginaFormaPintor.Vista vista = vista();
        boolean transicao = isMenuTransitioning();
        if (vista == null) {
            zonas = List.of();
            g.m_280614_(this.f_96547_, Component.m_237115_("comofunciona.ui.sem_dados"),
                    28, 64, 0xFF8C9DAC, false);
        } else {
            PincelGui pincel = new PincelGui(g, getUiScale(), agora);
            boolean reduzirMovimento = FightCamera.reducedMotion();
            // During a menu transition the mouse is passed as -1, -1 so nothing reacts to hover.
            ultima = PaginaFormaPintor.desenhar(pincel, vista, tela, telaH, new PaginaFormaPintor.Estado(aberto, agora, rolagem, transicao ? -1 : mx, transicao ? -1 : my, reduzirMovimento));
            zonas = ultima.zonas();
            // Keeps the target within 0 to content height minus window height, e.g. content 900
            // and window 300 allow 0 to 600.
            alvo = Math.max(0, Math.min(Math.max(0, ultima.conteudoH() - ultima.janelaH()), alvo));
        }

        super.m_88315_(g, mx, my, partialTicks);
        endUiScale(g);
    }

    private float maxRolagem() {
        return ultima == null ? 0 : Math.max(0, ultima.conteudoH() - ultima.janelaH());
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scroll) {
        // With nothing to scroll, the wheel goes to the base screen.
        if (ultima == null || maxRolagem() <= 0) return super.m_6050_(mouseX, mouseY, scroll);
        // Each wheel step moves 24 units; a positive value scrolls up.
        alvo = Math.max(0, Math.min(maxRolagem(), alvo - (float) scroll * 24f));
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        // Only the left button acts on zones, and not during a transition.
        if (button != 0 || isMenuTransitioning()) return false;
        double mx = toUiX(mouseX), my = toUiY(mouseY);
        for (PaginaFormaPintor.Zona z : zonas) {
            if (z.em(mx, my)) {
                // The first zone containing the point wins.
                acao(z, my);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double mx = toUiX(mouseX), my = toUiY(mouseY);
        for (PaginaFormaPintor.Zona z : zonas) {
            // A drag anywhere within 4 units left or right of the scroll bar moves it, whatever
            // the button or height.
            if ("rolar".equals(z.acao()) && mx >= z.x() - 4 && mx < z.x() + z.w() + 4) {
                rolarPara(z, my);
                return true;
            }
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    private void rolarPara(PaginaFormaPintor.Zona barra, double mouseY) {
        // Fraction of the bar above the mouse; the minimum of 1 avoids dividing by zero. Example:
        // bar at 100, height 200, mouse at 150 gives 0.25 of the maximum scroll.
        double p = (mouseY - barra.y()) / Math.max(1, barra.h());
        p = Math.max(0, Math.min(1, p));
        alvo = (float) p * maxRolagem();
        // Setting both values makes the jump immediate, with no easing.
        rolagem = alvo;
    }

    private void acao(PaginaFormaPintor.Zona z, double mouseY) {
        switch (z.acao()) {
            case "voltar": voltar(); break;
            case "forma":
                // Picking the form already shown does not reset the scroll.
                if (!z.arg().equals(forma)) {
                    forma = z.arg();
                    reiniciar();
                }
                break;
            // Any argument other than "pvp" selects PVE.
            case "lado": lado = "pvp".equals(z.arg()) ? ComoFuncionaNumeros.Lado.PVP : ComoFuncionaNumeros.Lado.PVE; break;
            case "raca_ant":
                raca = ComoFuncionaPagina.vizinha(ComoFuncionaCliente.conteudo(), raca, -1);
                // A new race starts again at form "I".
                forma = "I";
                reiniciar();
                break;
            case "raca_prox":
                raca = ComoFuncionaPagina.vizinha(ComoFuncionaCliente.conteudo(), raca, 1);
                forma = "I";
                reiniciar();
                break;
            case "pilula": {
                Integer destino = ultima == null ? null : ultima.ancoras().get(z.arg());
                // Unknown anchors do nothing; known ones are capped at the maximum scroll.
                if (destino != null) alvo = Math.min(maxRolagem(), destino);
                break;
            }
            case "rolar": rolarPara(z, mouseY); break;
        }
        // The sound plays for every matched zone, even one whose action matches no case.
        tocar();
    }

    private void reiniciar() {
        aberto = System.currentTimeMillis();
        rolagem = 0;
        alvo = 0;
    }

    private static void tocar() {
        try {
            // Sound failures are ignored so a click never fails.
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(
                    SoundEvents.f_12490_.m_203334_(), 1.1F, 0.4F));
        } catch (RuntimeException | LinkageError ignored) {}
    }

    private void voltar() {
        if (origem != null) switchMenu(origem);
        else this.m_7379_();
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // GLFW code 256 is Escape, which goes back like the back zone.
        if (key == 256) { voltar(); return true; }
        // A page step is the window height minus 30, at least 40, or 60 before the first paint; a
        // window of 300 gives 270.
        float passo = ultima == null ? 60f : Math.max(40, ultima.janelaH() - 30);
        return switch (key) {
            case GLFW.GLFW_KEY_DOWN -> { alvo = Math.min(maxRolagem(), alvo + 24f); yield true; }
            case GLFW.GLFW_KEY_UP -> { alvo = Math.max(0, alvo - 24f); yield true; }
            case GLFW.GLFW_KEY_PAGE_DOWN -> { alvo = Math.min(maxRolagem(), alvo + passo); yield true; }
            case GLFW.GLFW_KEY_PAGE_UP -> { alvo = Math.max(0, alvo - passo); yield true; }
            case GLFW.GLFW_KEY_HOME -> { alvo = 0; yield true; }
            case GLFW.GLFW_KEY_END -> { alvo = maxRolagem(); yield true; }
            default -> super.m_7933_(key, scan, modifiers);
        };
    }
}
