/*
 * Draws the Christmas HUD panel as an overlay above all others, fading it in and out instead of
 * toggling it. Each frame desenhar decides whether the panel should show, eases alfa toward 1 or
 * 0, sets the charge-label flag that NatalPintor reads, then gets the panel size, reserves a spot
 * through ChampionsOverlayFrame and paints there. The static fields carry timing from one frame to
 * the next.
 */
package com.dragonminez.champions.natal.cliente.jogo;

import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.EventoHudLugar;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.natal.cliente.menu.NatalDados;
import com.dragonminez.champions.natal.cliente.menu.NatalMenuConfig;
import com.dragonminez.champions.natal.cliente.menu.NatalPintor;
import com.dragonminez.champions.novidades.cliente.NovidadesTela;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NatalHud {

    private NatalHud() {}

    /**
     * Current opacity from 0 to 1, kept between frames so the fade continues.
     */
    private static float alfa;

    /**
     * Time of the previous frame in ms; it starts at 0, so the first frame's dt is huge and gets
     * capped to 0.1s.
     */
    private static long antes;

    @SubscribeEvent
    public static void registrar(RegisterGuiOverlaysEvent e) {
        e.registerAboveAll("natal_hud", NatalHud::desenhar);
    }

    /* Rotulo da carga: aparece por ROTULO_MS e so rearma depois de REARMA_MS sem carga. */
    private static long cargaDesde = -1;

    private static long cargaSumiu = -1;

    static final long ROTULO_MS = 7_000;

    static final long REARMA_MS = 60_000;

    /**
     * Decides whether the charge label shows. Example: charge appears at 0 ms and the label shows
     * until 7000; it vanishes at 10000 and returns at 40000, only 30000 later, so cargaDesde stays
     * 0 and the label stays hidden; returning at 80000 instead is 70000 later, which rearms it.
     */
    static boolean rotulo(boolean apta, long agora) {
        if (apta) {
            if (cargaDesde < 0 || (cargaSumiu >= 0 && agora - cargaSumiu > REARMA_MS)) {
                cargaDesde = agora;
            }
            cargaSumiu = -1;
            return agora - cargaDesde < ROTULO_MS;
        }
        if (cargaSumiu < 0 && cargaDesde >= 0) {
            cargaSumiu = agora;
        }
        return false;
    }

    static void desenhar(ForgeGui g, GuiGraphics gg, float pticks, int largura, int altura) {
        try {
            NatalClienteMenu.ligar();
            var mc = Minecraft.m_91087_();
            NatalMenuConfig cfg = NatalClienteMenu.config();
            /* HUD so numa zona, com o HUD do jogo visivel e sem o cofre ou as novidades abertos */
            boolean mostrar = cfg.ativo && cfg.hud && !NatalClienteMenu.DADOS.zona.isEmpty()
                && !mc.f_91066_.f_92062_ && !(mc.f_91080_ instanceof NatalCofreTela)
                && !NovidadesTela.estaAberta();
            long agora = Util.m_137550_();
            /* limite no dt: uma travada grande nao pula a animacao */
            float dt = Math.min(0.1f, (agora - antes) / 1000f);
            antes = agora;
            float alvo = mostrar ? 1f : 0f;
            // Exponential easing: at 60 fps dt is about 0.0167, so each frame closes about 15% of
            // the gap, and the 0.1s cap limits one frame to about 63%.
            alfa += (alvo - alfa) * (1f - (float) Math.exp(-10f * dt));
            NatalDados d = NatalClienteMenu.DADOS;
            // This runs before the early return below, so the label timers keep running while the
            // panel is faded out.
            NatalPintor.rotuloCarga = rotulo(mostrar && (d.hudCarga > 0 || "vermelha".equals(d.zonaTipo)), agora);
            if (alfa < 0.02f) {
                return;
            }
            PincelGui p = new PincelGui(gg, 1f, agora);
            int[] dim = NatalPintor.tamanhoHud(p, NatalClienteMenu.DADOS, NatalClienteMenu.TEXTOS, NatalClienteMenu.agora());
            OverlayPacking.Box b = ChampionsOverlayFrame.placeEvento("natal_hud", dim[0], dim[1], 6, 6, EventoHudLugar.Direcao.DESCE, 0, true);
            // If the first placement finds no room, it retries with gg.m_280182_() and false in
            // place of 0 and true; if that also fails, the panel is skipped this frame.
            if (b == null) {
                b = ChampionsOverlayFrame.placeEvento("natal_hud", dim[0], dim[1], 6, 6, EventoHudLugar.Direcao.DESCE, gg.m_280182_(), false);
            }
            if (b == null) {
                return;
            }
            NatalPintor.hud(p, NatalClienteMenu.DADOS, NatalClienteMenu.TEXTOS, NatalClienteMenu.agora(), b.x(), b.y(), alfa);
        } catch (RuntimeException e) {
            // um quadro perdido nao derruba o HUD
        } catch (LinkageError e) {
            // API ausente nesta versao: nao desenha
        }
    }
}
