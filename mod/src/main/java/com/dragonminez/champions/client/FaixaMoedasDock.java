package com.dragonminez.champions.client;

import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.HudStyle;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * A faixa de moedas do ChampionsCore encaixada abaixo da moldura do jogador na HUD retrato.
 * A integração opcional é acessada por reflexão, de modo que nada é carregado sem ela.
 * Em "PAINEL_EXTENSAO" a integração é avisada do retângulo de extensão; em
 * "PAINEL_SEPARADO" a faixa ganha uma placa própria, pintada antes da hotbar.
 * A linha de células fica em {@link FaixaMoedasLinha}.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class FaixaMoedasDock {

    static final String ID = "faixa_moedas";
    static final int X0 = 3;
    static final int LARGURA = 217;
    /** Deslocamento vertical da faixa a partir do topo da moldura do jogador, em escala 1. */
    static final int FUNDO = 85;
    static final int VAO = 3;
    static final int ALTO_SEP = 14;

    private static boolean procurado;
    private static Method dock;
    private static Method strip;

    private FaixaMoedasDock() {
    }

    /**
     * Localiza a integração opcional uma única vez por processo. Sem o mod carregado
     * ou com API incompatível, os métodos ficam nulos.
     */
    private static boolean pronto() {
        // The lookup runs once per process. Because avisar clears dock on a failed call, this then
        // keeps returning false, which also empties the cells read by lerCelulas.
        if (procurado) return dock != null;
        procurado = true;
        try {
            // Checked before Class.forName so the integration's classes are never loaded when the
            // mod is absent.
            if (!ModList.get().isLoaded("championscore")) return false;
            Class<?> hud = Class.forName("com.dbchampions.core.client.hud.HudManager");
            dock = hud.getMethod("dockResources", int.class, int.class, int.class, int.class, boolean.class);
            strip = hud.getMethod("resourceStrip");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            strip = null;
            dock = null;
        }
        return dock != null;
    }

    static String modo() {
        return ConfigManager.getUserConfig().getFaixaMoedas();
    }

    /**
     * Células emitidas pela integração; qualquer falha na chamada devolve lista vazia.
     */
    private static List<String[]> lerCelulas() {
        try {
            // Each entry is read as {id, icon resource location, value text} by FaixaMoedasLinha.
            return (pronto() ? (List<String[]>) strip.invoke(null) : List.<String[]>of());
        } catch (ReflectiveOperationException | RuntimeException e) {
            return List.of();
        }
    }

    private static List<String[]> celulas = List.of();
    private static OverlayPacking.Box separada;

    /**
     * Células lidas no início do frame, usadas tanto no empacotamento quanto na pintura.
     */
    public static List<String[]> celulas() {
        return celulas;
    }

    public static int extensao() {
        return "PAINEL_EXTENSAO".equals(modo()) ? 12 : 0;
    }

    /**
     * Lê as células no início do frame, só fora do modo "CENTRO" e com a HUD em retrato.
     */
    public static void inicio() {
        // Must run before pedido and depois in each frame, since both read the cells stored here.
        celulas = ("CENTRO".equals(modo()) || ConfigManager.getUserConfig().getHudStyle() != HudStyle.PORTRAIT
                ? List.of() : lerCelulas());
    }

    public static OverlayPacking.Request pedido(List<OverlayPacking.Request> list, float escala) {
        separada = null;
        // The scale is kept for depois and placa, so pedido has to run before them in the same
        // frame.
        FaixaMoedasDock.escala = escala;
        if (!"PAINEL_SEPARADO".equals(modo()) || celulas.isEmpty()) return null;
        // A faixa separada se posiciona a partir da caixa preferida da moldura do jogador.
        OverlayPacking.Request player = null;
        for (OverlayPacking.Request request : list)
            if ("player".equals(request.id())) player = request;
        if (player == null) return null;
        var box = player.preferred();
        // At scale 1 with the player box at y=100 and height 80, nominal is 188 and the floor is
        // 184, so y=188.
        int x = box.x() + Math.round(X0 * escala);
        int nominal = box.y() + Math.round((FUNDO + VAO) * escala);
        // Nunca acima de 4 px abaixo da borda inferior da moldura.
        int y = Math.max(nominal, box.y() + box.height() + 4);
        return new OverlayPacking.Request(ID,
                new OverlayPacking.Box(x, y, Math.round(LARGURA * escala), Math.round(ALTO_SEP * escala)), 89);
    }

    /**
     * Depois do empacotamento, informa à integração o retângulo ocupado pela faixa.
     * Uma falha na chamada desativa os avisos seguintes.
     */
    public static void depois(Map<String, OverlayPacking.Box> map) {
        // Cleared first so placa paints nothing unless this frame's packed box is accepted.
        separada = null;
        OverlayPacking.Box player = map.get("player");
        if (player == null || celulas.isEmpty() || !pronto()) return;
        int x = player.x() + Math.round(X0 * escala);
        int y = player.y() + Math.round(FUNDO * escala);
        // In extension mode only the 12-unit extension is reported and no separate plate is kept.
        if (extensao() > 0) {
            avisar(x, y, Math.round(LARGURA * escala), Math.round(extensao() * escala));
            return;
        }
        // A caixa empacotada só vale se ficou perto da posição esperada.
        var prism = map.get(ID);
        // At scale 1 the box is accepted within 2 px horizontally and 0 to 12 px below FUNDO. The
        // request's FUNDO+VAO offset of 88 falls inside that range.
        if (prism != null && Math.abs(prism.x() - x) <= 2 && prism.y() >= y
                && prism.y() - y <= Math.round(12 * escala)) {
            separada = prism;
            avisar(prism.x(), prism.y(), prism.width(), prism.height());
        }
    }

    private static float escala = 1.0f;

    private static void avisar(int x, int y, int w, int h) {
        try { dock.invoke(null, x, y, w, h, false); }
        catch (ReflectiveOperationException | RuntimeException e) { dock = null; }
    }

    @SubscribeEvent
    public static void placa(RenderGuiOverlayEvent.Pre event) {
        // Pinta a placa separada logo antes da hotbar.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) return;
        // Read once into a local so the null check and the drawing use the same box.
        OverlayPacking.Box separada = FaixaMoedasDock.separada;
        var mc = Minecraft.m_91087_();
        if (separada == null || mc.f_91074_ == null || mc.f_91066_.f_92062_
                || !ChampionsOverlayFrame.visible() || ChampionsCinematicClientState.isLocalHudHidden()) return;
        GuiGraphics g = event.getGuiGraphics();
        RenderSystem.enableBlend();
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(separada.x(), separada.y(), 0f);
            // Scaling after the translation lets the plate be drawn in scale-1 units that match
            // the packed box size.
            g.m_280168_().m_85841_(escala, escala, 1f);
            // Moldura externa, preenchimento interno, acento superior e sombra.
            ChampionsMenuTheme.plate(g, 0, 0, LARGURA, ALTO_SEP, 4, -1255455149);
            ChampionsMenuTheme.plate(g, 1, 1, LARGURA - 2, ALTO_SEP - 2, 3, -451929305);
            g.m_280509_(7, 0, 23, 1, -2006006834);
            g.m_280509_(4, 1, 212, 2, 536870912);
            FaixaMoedasLinha.desenhar(g, 3, 2, LARGURA - 6, celulas);
        } finally { g.m_280168_().m_85849_(); }
    }
}
