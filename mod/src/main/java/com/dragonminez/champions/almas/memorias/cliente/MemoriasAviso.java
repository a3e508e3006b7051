package com.dragonminez.champions.almas.memorias.cliente;

import com.dragonminez.champions.almas.cliente.AlmasClienteEstado;
import com.dragonminez.champions.almas.cliente.AlmasExtensaoCliente;
import com.dragonminez.champions.almas.memorias.comum.AlmasFalas;
import com.dragonminez.champions.almas.rede.AlmaAvisoS2C;
import com.dragonminez.champions.client.ChampionsOverlayFrame;
import com.dragonminez.champions.client.OverlayPacking;
import com.dragonminez.champions.torneio.cliente.desenho.Cores;
import com.dragonminez.champions.torneio.cliente.desenho.PincelGui;
import com.dragonminez.champions.torneio.cliente.desenho.TextosMc;
import com.dragonminez.client.gui.hud.TabListGate;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Aviso FLUTUANTE no topo da tela para uma memória ou para o domínio de uma alma. Entra deslizando,
 * fica alguns segundos e some, sem interromper o jogador. A recompensa só é coletada no hub Almas —
 * este aviso só avisa. Um aviso por vez; chegadas em rajada entram numa fila curta.
 */
public final class MemoriasAviso {

    private MemoriasAviso() {}

    /** Um aviso na fila: tipo (0 = memória, 1 = domínio), {@code definicao} da alma e índice da memória. */
    private record Item(int tipo, String definicao, int indice) {}

    private static final Deque<Item> FILA = new ArrayDeque<>();
    private static final long DURA_MS = 3600;
    private static final int MAX_FILA = 6;
    /**
     * Also reset to 0 when the queue empties, so the next notice starts its own timer.
     */
    private static long desde;          // 0 = ociosa; senão momento em que o aviso atual começou

    private static void chegou(AlmaAvisoS2C p) {
        // Only types 0 and 1 are queued.
        if (p.tipo() != 0 && p.tipo() != 1) return;          // só Memória/Domínio têm aviso aqui
        if (AlmasFalas.chaveDaAlma(p.definicao()) == null) return; // sem chave da alma não há o que mostrar
        // Once 6 notices are waiting, new arrivals are dropped and the queued ones are kept.
        if (FILA.size() < MAX_FILA) FILA.addLast(new Item(p.tipo(), p.definicao(), p.indice()));
    }

    /** Registra o ouvinte de avisos e as extensões da aba Almas (roda no enqueueWork do ClientSetup). */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent e) {
            e.enqueueWork(() -> {
                // andThen keeps any listener already set, which runs before this one.
                AlmasClienteEstado.aoAviso = AlmasClienteEstado.aoAviso.andThen(MemoriasAviso::chegou);
                // Aba das memórias (extensão da aba Almas).
                AlmasExtensaoCliente.registrar("memorias", new MemoriasAba());
                // Extensões client-only do núcleo: falas e moldura de domínio.
                AlmasExtensaoCliente.falas = AlmasFalas::chave;
                AlmasExtensaoCliente.molduraDominio =
                        (g, x, y, tam, corRaridade) -> {
                            DominioArte.moldura(new PincelGui(g, 1f, System.currentTimeMillis()), x, y, tam, corRaridade);
                            return true;
                        };
            });
        }
    }

    /** Desenho: um card escuro com filetes coloridos (pelo tipo) que entra deslizando, repousa e some. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Desenho {
        private Desenho() {}

        @SubscribeEvent
        public static void aoDesenhar(RenderGuiEvent.Post e) {
            // While hidden, a notice that has not started waits. One already started keeps its
            // clock, so it can expire unseen.
            if (FILA.isEmpty() || TabListGate.hidesHud() || !ChampionsOverlayFrame.visible()) return;
            long agora = System.currentTimeMillis();
            // The timer starts on the first frame actually drawn, not on arrival.
            if (desde == 0) desde = agora;
            // At most one notice advances per frame, and the next one starts now.
            if (agora - desde > DURA_MS) {                  // terminou: passa para o próximo
                FILA.pollFirst();
                desde = FILA.isEmpty() ? 0 : agora;
                if (FILA.isEmpty()) return;
            }
            Item k = FILA.peekFirst();
            // The key was non-null when the item was queued.
            String chave = AlmasFalas.chaveDaAlma(k.definicao());
            TextosMc t = TextosMc.INSTANCIA;
            boolean dom = k.tipo() == 1;
            String nome = t.t("almas.memoria.nome." + chave);
            String cima = t.t(dom ? "almas.memoria.aviso.dominio" : "almas.memoria.aviso.memoria");
            String meio = dom ? nome : t.t(MemoriasPintor.titulo(chave, k.indice()));
            String baixo = dom ? t.t(AlmasFalas.chave(k.definicao(), "dominio", 0))
                    : t.t("almas.memoria.aviso.memoria.dica", nome);

            PincelGui p = new PincelGui(e.getGuiGraphics(), 1f, agora);
            int W = Minecraft.m_91087_().m_91268_().m_85445_();
            // Widest line plus 14, i.e. 7 px padding each side, matching the text at x+7 and livre
            // = width-14. Capped at screen width minus 16.
            int w = Math.min(W - 16, Math.max(p.largura(cima), Math.max(p.largura(meio), p.largura(baixo))) + 14);
            int h = 36;

            // Posição reservada no quadro de overlays; sem espaço, não desenha.
            OverlayPacking.Box b = ChampionsOverlayFrame.placeLate("almas_memoria_aviso", w, h, (W - w) / 2, 62);
            if (b == null) return;

            float seg = (agora - desde) / 1000f;
            // in reaches 1 at 0.22 s. The cubic ease-out gives, e.g., in=0.5 → ease=0.875, so the
            // card slides from 14 px left into place.
            float in = Math.min(1f, seg / 0.22f);           // entrada: desliza + acende
            // Fades over the last 0.3 s, from 3.3 s to 3.6 s. At 3.45 s, sai=0.5.
            float sai = Math.max(0f, Math.min(1f, (seg - (DURA_MS / 1000f - 0.3f)) / 0.30f)); // saída: apaga
            float ease = 1f - (1f - in) * (1f - in) * (1f - in);
            int cor = dom ? 0xFFEBC568 : 0xFF8EDB8C;        // ouro do domínio ou verde da memória

            // Opacity is full at 0.15 s, before the slide ends.
            p.comAlfa(Math.min(1f, seg / 0.15f) * (1f - sai), () -> p.desloca((1f - ease) * -14f, 0f, () -> {
                p.plate(b.x(), b.y(), b.width(), b.height(), 4, 0xEE101B27);
                p.fill(b.x() + 5, b.y(), b.x() + b.width(), b.y() + 1, Cores.alfa(cor, 0.90f));   // brilho superior
                p.fill(b.x(), b.y() + 6, b.x() + 1, b.y() + b.height() - 6, Cores.alfa(cor, 0.90f)); // filete

                int livre = b.width() - 14;
                p.texto(p.caber(cima, livre), b.x() + 7, b.y() + 4, cor, false, 0);
                p.texto(p.caber(meio, livre), b.x() + 7, b.y() + 14, 0xFFE4EDF3, false, 0);
                p.texto(p.caber(baixo, livre), b.x() + 7, b.y() + 24, 0xFF8C9DAC, false, 0);
            }));
        }
    }
}
