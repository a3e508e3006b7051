/*
 * Draws the heart HUD above every other overlay. Each frame it measures the elapsed time and eases
 * two opacities, one for the info card and one for the distance marker, toward 1 or 0. They are
 * driven by the shared view NatalCoracaoCliente.VISTA_HUD, the marker fields and a set of
 * visibility gates. The card and the banner are placed through ChampionsOverlayFrame and painted
 * by NatalCoracaoPintor. Runtime and linkage errors are swallowed so a drawing failure cannot
 * break the frame.
 */
package com.dragonminez.champions.natal.cliente.coracao;

import com.dragonminez.champions.client.ChampionsCinematicClientState;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.EventoHudLugar;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.natal.cliente.jogo.NatalClienteMenu;
import com.dragonminez.champions.natal.cliente.menu.NatalTextos;
import com.dragonminez.champions.natal.comum.NatalCoracao;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.client.gui.hud.TabListGate;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NatalCoracaoHud {

    private NatalCoracaoHud() {
    }

    /**
     * Opacities kept across frames; they fade rather than switch.
     */
    private static float alfa;
    private static float alfaMarca;
    /**
     * Millisecond time of the previous frame, used for dt.
     */
    private static long antes;

    @SubscribeEvent
    public static void registrar(RegisterGuiOverlaysEvent e) {
        e.registerAboveAll("natal_coracao", NatalCoracaoHud::desenhar);
    }

    static boolean cartao(NatalCoracaoPintor.Vista vista) {
        // DESLIGADO never shows the card, DORMINDO only within 26 units, and every other phase
        // always.
        return switch (vista.fase) {
            case DESLIGADO -> false;
            case DORMINDO -> vista.dist < 26.0;
            default -> true;
        };
    }

    static boolean marca(NatalCoracaoPintor.Vista vista, boolean bordaMarcador) {
        // The marker needs an active phase, a player who is not euRaio, no banner (faixa 0), and
        // either an edge marker or a distance of at least 40.
        return (vista.fase == NatalCoracao.Fase.DESPERTANDO
                || vista.fase == NatalCoracao.Fase.ABERTO
                || vista.fase == NatalCoracao.Fase.DISPUTADO)
                && !vista.euRaio && vista.faixa == 0
                && (bordaMarcador || vista.dist >= 40.0);
    }

    static void desenhar(ForgeGui g, GuiGraphics gg, float partial, int w, int h) {
        try {
            Minecraft mc = Minecraft.m_91087_();
            long agora = Util.m_137550_();
            // Clamped to 0.1 s, so the first frame (antes 0) or a stall cannot jump the fade.
            float dt = Math.min(0.1f, (agora - antes) / 1000f);
            antes = agora;
            NatalCoracaoPintor.Vista vista = NatalCoracaoCliente.VISTA_HUD;
            boolean livre = mc.f_91080_ == null || mc.f_91080_ instanceof ChatScreen;
            boolean mostrar = NatalCoracaoCliente.ativo() && !mc.f_91066_.f_92062_ && livre
                    && NatalClienteMenu.config().hud
                    && !TabListGate.hidesHud()
                    && !ChampionsCinematicClientState.isLocalHudHidden();
            // Exponential easing: at 60 fps 1 - e^(-1/6) is about 0.154 of the gap per frame, and
            // at the clamp it is about 0.632.
            alfa += ((mostrar && cartao(vista) ? 1 : 0) - alfa) * (1 - (float) Math.exp(-10 * dt));
            alfaMarca += ((mostrar && marca(vista, NatalCoracaoCliente.marcaBorda)
                    && NatalCoracaoCliente.marcaValida ? 1 : 0) - alfaMarca)
                    * (1 - (float) Math.exp(-10 * dt));
            // Both nearly invisible, so nothing is painted this frame.
            if (alfa < 0.02f && alfaMarca < 0.02f) {
                return;
            }
            PincelGui p = new PincelGui(gg, 1f, agora);
            NatalTextos t = NatalClienteMenu.TEXTOS;
            if (alfaMarca >= 0.02f) {
                String metros = t.t("natal.coracao.metros", Math.round(vista.dist));
                float mx = NatalCoracaoCliente.marcaX, my = NatalCoracaoCliente.marcaY, ma = NatalCoracaoCliente.marcaAng;
                boolean borda = NatalCoracaoCliente.marcaBorda;
                // DISPUTADO gets its own marker colour.
                int cor = vista.fase == NatalCoracao.Fase.DISPUTADO ? 0xFFF0A23C : 0xFFF0476A;
                p.comAlfa(alfaMarca, () -> NatalCoracaoPintor.marcador(p, mx, my, borda, ma, metros, cor, agora));
            }
            if (alfa >= 0.02f) {
                int[] wh = NatalCoracaoPintor.tamanho(p, vista, t);
                OverlayPacking.Box box = ChampionsOverlayFrame.placeEvento("natal_coracao", wh[0], wh[1],
                        w / 2 - wh[0] / 2, 4, EventoHudLugar.Direcao.DESCE, 160, false);
                if (box != null) {
                    // The card slides up to 6 px upward as it fades, for example alfa 0.5 gives 3
                    // px.
                    float baixa = (1f - alfa) * 6f;
                    p.comAlfa(alfa,
                            () -> p.desloca(0f, -baixa, () -> NatalCoracaoPintor.cartao(p, vista, t, box.x(), box.y())));
                }
            }
            int[] fs = NatalCoracaoPintor.tamanhoFaixa(p, vista, t);
            // The banner does not fade; it appears only while mostrar holds and the painter
            // reports a non-zero width.
            if (mostrar && fs[0] > 0) {
                OverlayPacking.Box box = ChampionsOverlayFrame.placeEvento("natal_coracao_faixa", fs[0], fs[1],
                        w / 2 - fs[0] / 2, Math.round(h * 0.20f), EventoHudLugar.Direcao.PERTO, 0, true);
                if (box != null) {
                    // The painter receives the banner centre x, not its left edge.
                    NatalCoracaoPintor.faixa(p, vista, t, box.x() + fs[0] / 2, box.y() + 4);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
