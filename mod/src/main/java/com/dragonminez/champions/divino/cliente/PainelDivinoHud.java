package com.dragonminez.champions.divino.cliente;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.rede.PacoteEstado;
import com.dragonminez.champions.divino.visual.painel.MolduraDivina;
import com.dragonminez.client.util.FadeAlpha;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * HUD da transformacao divina: uma moldura comum e um {@link PainelDivino} por raca dentro dela. Os paineis consomem o
 * {@link PacoteEstado} e o {@link DivinoCliente}. Fade-in ao aparecer.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class PainelDivinoHud {

    public static final String AREA = "divino_painel"; // largura 4+110+4 = 118; altura 3+30+3 = 36
    /**
     * The panel content area is W - 8 = 110 by H - 6 = 30, matching the 4 and 3 pixel insets
     * applied in desenhar.
     */
    public static final int W = 118;
    public static final int H = 36;
    public static final int ENTRADA_MS = 250;
    private PainelDivinoHud() {}

    /** Paineis por raca; racas sem painel proprio usam o fallback generico. */
    private static final Map<String, PainelDivino> PAINEIS = new HashMap<>();

    static {
        // Only these races get a dedicated panel here. "human" is added later, during client
        // setup.
        registrar("grays", new PainelGrays());
        registrar("frostdemon", new PainelFreeza());
        registrar("majin", new PainelMajin());
        registrar("sphinxian", new PainelPredador());
    }

    /** Registra ou troca o painel de uma raca. */
    public static synchronized void registrar(String raca, PainelDivino painel) {
        if (raca != null && painel != null) PAINEIS.put(raca, painel);
    }

    /**
     * Never returns null. A null or unregistered race gets the generic panel.
     */
    public static synchronized PainelDivino painelDe(String raca) {
        PainelDivino painel = raca == null ? null : PAINEIS.get(raca);
        return painel != null ? painel : PainelDivinoHud::generico;
    }

    @SubscribeEvent
    public static void desenhar(RenderGuiEvent.Post evento) {
        // Quando a moldura divina assume o quadro, este HUD nao e desenhado.
        if (MolduraDivina.quadro(evento)) return;

        PacoteEstado estado = DivinoCliente.atual();
        if (estado == null) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !ChampionsOverlayFrame.visible()) return;

        int telaW = evento.getWindow().m_85445_();
        int telaH = evento.getWindow().m_85446_();
        // a esquerda da hotbar, na linha dela.
        int baseX = telaW / 2 - 91 - 6 - W;
        // The box bottom sits 4 px above the screen bottom. For example, on a 480-high screen
        // baseY is 440.
        int baseY = telaH - 36 - 4;
        // Null means the area could not be placed this frame, so nothing is drawn.
        OverlayPacking.Box caixa = ChampionsOverlayFrame.placeLate(AREA, W, H, baseX, baseY);
        if (caixa == null) return;

        // Alpha ramps linearly over ENTRADA_MS and is capped at 1. For example, 125 ms after
        // appearing it is 0.5.
        float a = Math.min(1.0f, DivinoCliente.desdeQueApareceu() / (float) ENTRADA_MS);
        if (!FadeAlpha.visible(a)) return;

        GuiGraphics g = evento.getGuiGraphics();
        // Frame and panel share one try block, so a panel that throws leaves only the frame drawn
        // for that frame.
        try {
            moldura(g, caixa.x(), caixa.y(), W, H, a, estado.suprimido());
            PainelDivino painel = painelDe(estado.raca());
            painel.desenhar(g, mc.f_91062_, caixa.x() + 4, caixa.y() + 3, W - 8, H - 3 - 3, estado, a);
        } catch (RuntimeException ignored) { /* nunca derruba a GUI */ }
    }

    // ---- primitivas compartilhadas pelos paineis (pacote) ----

    /** Moldura e superficie compartilhadas; a borda fica cinza quando suprimido. */
    static void moldura(GuiGraphics g, int x, int y, int w, int h, float a, boolean suprimido) {
        int fundo = cor(0x0E0A0C, 0.78f * a);
        int borda = cor(suprimido ? 0x7A7A7A : 0xE0503C, a);
        int canto = 3;
        // Three fills leave the 3 px corners empty. The two border lines also stop short of the
        // corners.
        g.m_280509_(x + canto, y, x + w - canto, y + h, fundo);
        g.m_280509_(x, y + canto, x + canto, y + h - canto, fundo);
        g.m_280509_(x + w - canto, y + canto, x + w, y + h - canto, fundo);
        g.m_280509_(x + canto, y, x + w - canto, y + 1, borda);
        g.m_280509_(x + canto, y + h - 1, x + w - canto, y + h, borda);
    }

    /**
     * Returns 0 when the alpha is invisible, so callers can skip drawing altogether.
     */
    static int cor(int rgb, float a) {
        int alfa = FadeAlpha.of(a);
        return FadeAlpha.visible(alfa) ? (alfa << 24) | (rgb & 0xFFFFFF) : 0;
    }

    static void texto(GuiGraphics g, Font f, Component c, int x, int y, int rgb, float a) {
        int v = cor(rgb, a);
        if (FadeAlpha.visibleArgb(v)) g.m_280614_(f, c, x, y, v, false);
    }

    /** Linha inferior compartilhada: Dom travado (com a maestria exigida), em recarga ou pronto. */
    static void linhaDom(GuiGraphics g, Font f, int x, int y, PacoteEstado estado, float a) {
        long recarga = DivinoCliente.domFaltaMs();
        // A locked Dom takes priority over the cooldown. The cooldown is rounded up to whole
        // seconds, so 1200 ms shows as 2.
        Component texto = estado.kit() < 1
                ? Component.m_237110_("hud.dragonminez.divino.dom_travado_n", new Object[]{maestriaDomTexto()})
                : recarga > 0
                ? Component.m_237110_("hud.dragonminez.divino.dom_recarga",
                new Object[]{Integer.valueOf((int) Math.ceil(recarga / 1000.0))})
                : Component.m_237110_("hud.dragonminez.divino.dom_pronto", new Object[]{DomTecla.DOM.m_90863_()});
        int cor = (recarga <= 0 && estado.kit() >= 1) ? 0xFFE3A0 : 0x9A9A9A;
        texto(g, f, texto, x, y, cor, a);
    }

    /** Texto numerico canonico da maestria Dom: inteiro sem ruido decimal, parcial com uma casa. */
    public static String maestriaDomTexto() {
        double maestria = Divino.atual().maestriaDom;
        // For example, 3.0 gives "3" and 2.5 gives "2.5". Locale.ROOT keeps the decimal point as a
        // dot.
        return maestria == Math.rint(maestria)
                ? Long.toString((long) maestria)
                : String.format(Locale.ROOT, "%.1f", maestria);
    }

    // ---- fallback generico (raca sem painel dedicado) ----
    static void generico(GuiGraphics g, Font f, int x, int y, int w, int h, PacoteEstado estado, float a) {
        texto(g, f, Component.m_237115_("hud.dragonminez.divino.raca." + estado.raca()), x, y, 0xFFFFFF, a);
        StringBuilder blocos = new StringBuilder();
        // Shows at most six blocks, fewer if the packet carries fewer values.
        for (int i = 0; i < Math.min(6, estado.valores().length); i++) {
            if (i > 0) blocos.append(" ");
            blocos.append(DivinoCliente.falta(i));
        }
        texto(g, f, Component.m_237113_(blocos.toString()), x, y + 10, 0xC8C8C8, a);
        linhaDom(g, f, x, y + 20, estado, a);
    }
}
