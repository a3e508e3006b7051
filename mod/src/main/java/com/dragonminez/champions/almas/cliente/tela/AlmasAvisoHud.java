/*
 * Shows soul warnings from the server as short cards at the top of the HUD. At client setup, Setup
 * chains chegou onto the shared warning handler. chegou keeps only types 2 and 3, lets an open
 * AlmasTela handle the warning itself, and otherwise queues it, asking the server for a projection
 * when none is loaded. Desenho runs after every GUI render, shows the front card for DURA_MS, then
 * drops it and starts the next one. badge and the drawing code share one cached model, which is
 * rebuilt only when the projection object changes.
 */
package com.dragonminez.champions.almas.cliente.tela;

import com.dragonminez.champions.almas.cliente.AlmasClienteEstado;
import com.dragonminez.champions.almas.cliente.AlmasExtensaoCliente;
import com.dragonminez.champions.almas.rede.AlmaAcaoC2S;
import com.dragonminez.champions.almas.rede.AlmaAvisoS2C;
import com.dragonminez.champions.almas.rede.AlmaProjecaoS2C;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.client.gui.hud.TabListGate;
import com.dragonminez.common.network.NetworkHandler;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class AlmasAvisoHud {

    private AlmasAvisoHud() {}

    /**
     * tipo 2 draws a milestone card with the pantheon icon and gold colour; type 3 draws a
     * new-soul card looked up by definicao.
     */
    private record Item(int tipo, String definicao, int indice) {}

    private static final Deque<Item> FILA = new ArrayDeque<>();
    private static final long DURA_MS = 3600; // tempo de cada cartão na tela
    private static final int MAX_FILA = 6;
    /**
     * Time the front card started showing; 0 means the next frame that draws restarts the timer.
     */
    private static long desde;
    /**
     * Projection the cached model was read from. It is compared by identity, so any new projection
     * packet triggers a reread, even one with identical JSON.
     */
    private static Object lidaDe;
    private static AlmasModelo lido = new AlmasModelo();

    private static void chegou(AlmaAvisoS2C p) {
        if (p.tipo() != 3 && p.tipo() != 2) {
            return;
        }
        if (Minecraft.m_91087_().f_91080_ instanceof AlmasTela aba) {
            aba.aviso(); // com a tela de Almas aberta, ela mesma trata o aviso
            return;
        }
        // Once six cards are waiting, later warnings are dropped; older queued cards are kept.
        if (FILA.size() < MAX_FILA) {
            FILA.addLast(new Item(p.tipo(), p.definicao(), p.indice()));
        }
        // sem projeção carregada, pede ao servidor para montar o cartão
        if (AlmasClienteEstado.projecao == null) {
            NetworkHandler.sendToServer(new AlmaAcaoC2S("abrir", "", ""));
        }
    }

    /** Número de almas novas para o selo; o modelo só é relido quando a projeção muda. */
    public static int badge() {
        return modelo().novas();
    }

    private static AlmasModelo modelo() {
        AlmaProjecaoS2C p = AlmasClienteEstado.projecao;
        if (p != lidaDe) {
            lidaDe = p;
            // When no projection exists, ler receives null, and the card falls back to the generic
            // "open" text.
            lido = AlmasModelo.ler(p == null ? null : p.json());
        }
        return lido;
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent e) {
            e.enqueueWork(() -> {
                AlmasClienteEstado.aoAviso = AlmasClienteEstado.aoAviso.andThen(AlmasAvisoHud::chegou);
                // abre a ficha da alma na tela de Almas
                AlmasExtensaoCliente.abrirFicha =
                        (almaId, aba) -> Minecraft.m_91087_().m_91152_(new AlmasTela(almaId, aba));
            });
        }
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Desenho {
        private Desenho() {}

        @SubscribeEvent
        public static void aoDesenhar(RenderGuiEvent.Post e) {
            // Hiding the HUD does not pause the timer, so a card can expire while it is hidden.
            if (FILA.isEmpty() || TabListGate.hidesHud() || !ChampionsOverlayFrame.visible()) {
                return;
            }
            long agora = System.currentTimeMillis();
            if (desde == 0) {
                desde = agora;
            }
            if (agora - desde > DURA_MS) { // o cartão atual expirou; passa para o próximo da fila
                FILA.pollFirst();
                // The next card gets a fresh start time, so its slide-in and fade-in begin again
                // from t = 0.
                desde = FILA.isEmpty() ? 0 : agora;
                if (FILA.isEmpty()) {
                    return;
                }
            }
            Item k = FILA.peekFirst();
            AlmasModelo.Def d = modelo().def(k.definicao());
            final PincelGui p = new PincelGui(e.getGuiGraphics(), 1f, agora);
            boolean marco = k.tipo() == 2;
            // índices até 4 contam em passos de quatro
            int n = k.indice() <= 4 ? k.indice() * 4 : k.indice();
            String cima = TextosMc.INSTANCIA.t(marco ? "almas.cartao.marco" : "almas.cartao.nova");
            String baixo = marco ? TextosMc.INSTANCIA.t("almas.aviso.marco", n, n * 25)
                    : d != null ? TextosMc.INSTANCIA.ou("almas.nome." + AlmasCatalogo.chave(d.id()), d.nome())
                    : TextosMc.INSTANCIA.t("almas.aviso.abra");
            // The extra 34 px covers the 20 px icon column before the text at x + 27, plus
            // margins.
            int w = Math.max(p.largura(cima), p.largura(baixo)) + 34;
            int h = 26;
            int W = Minecraft.m_91087_().m_91268_().m_85445_();
            OverlayPacking.Box b = ChampionsOverlayFrame.placeLate("almas_aviso", w, h, (W - w) / 2, 34);
            // With no room in the overlay, the card is skipped for this frame only; it stays
            // queued and its timer keeps running.
            if (b == null) {
                return;
            }
            // Fade-in takes 0.15 s, and the slide uses back() over 0.22 s. Fade-out ends at 3.6 s,
            // matching DURA_MS, so the card is invisible just before it is polled.
            float t = (agora - desde) / 1000f;
            float e0 = AlmaArte.back(t / .22f); // entrada com overshoot
            float sai = AlmaArte.sat((t - 3.30f) / .30f); // saída de 3.3 s a 3.6 s
            // Milestones are gold, known souls use their rarity colour, and unknown definitions
            // use the soul blue.
            int cor = marco ? AlmaArte.GOLD : d == null ? AlmaArte.ALMA : AlmaArte.tier(d.raridade());
            p.comAlfa(AlmaArte.sat(t / .15f) * (1f - sai), () -> {
                // Because e0 goes from 0 to 1 with overshoot, the card starts 18 px to the left,
                // passes slightly beyond its place and settles there.
                p.desloca((1f - e0) * -18f, 0f, () -> {
                    p.plate(b.x(), b.y(), b.width(), b.height(), 4, 0xEE101B27);
                    p.fill(b.x() + 5, b.y(), b.x() + b.width(), b.y() + 1, AlmaArte.alfa(cor, .9f));
                    if (marco) {
                        AlmaArte.sprite(p, AlmasIcones.PANTEAO, b.x() + 5, b.y() + 5, AlmaArte.GOLD, 1, 1f);
                    } else if (d != null) { // retrato da alma em 20px
                        AlmaArte.retrato(p, AlmasRetratos.INSTANCIA, d.icone(), b.x() + 3, b.y() + 3, 20,
                                d.raridade(), 0, 1f);
                    } else {
                        AlmaArte.sprite(p, AlmasIcones.ALMA, b.x() + 5, b.y() + 5, AlmaArte.ALMA, 1, 1f);
                    }
                    p.texto(cima, b.x() + 27, b.y() + 4, cor, false, 0);
                    p.texto(baixo, b.x() + 27, b.y() + 14, AlmaArte.TEXT, false, 0);
                });
            });
        }
    }
}
