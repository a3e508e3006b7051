/*
 * Registers three key mappings and, once per client tick, turns their held state into network
 * messages. The two ability keys share one held slot: a change in that slot sends a release for
 * the old slot and a press for the new one. The swap key sends a single message on each press
 * edge. Every message carries the next value of a shared sequence counter. Input only counts when
 * a player is present, no screen is open and DivinoCliente is active, and the held state is
 * cleared on logout.
 */
package com.dragonminez.champions.divino.cliente;

import com.dragonminez.champions.divino.rede.DivinoRedeSaga;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Teclas das habilidades divinas e da troca: avisam o servidor do aperto e da soltura.
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TeclasSaga {
    private TeclasSaga() {
    }

    /**
     * Defaults are mouse button 3 for the main ability, a keyboard key for the second and mouse
     * button 4 for the swap; all three use the in-game conflict context.
     */
    public static final KeyMapping HABILIDADE = new KeyMapping(
            "key.dragonminez.habilidade_divina", KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE, 3, "key.categories.dragonminez");
    public static final KeyMapping HABILIDADE_2 = new KeyMapping(
            "key.dragonminez.habilidade_divina_2", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, InputConstants.f_84822_.m_84873_(),
            "key.categories.dragonminez");
    public static final KeyMapping TROCA = new KeyMapping(
            "key.dragonminez.troca_divina", KeyConflictContext.IN_GAME,
            InputConstants.Type.MOUSE, 4, "key.categories.dragonminez");

    private static int vagaApertada; // 0 nenhuma, 1 principal, 2 secundária (pra emitir o release certo)
    private static boolean trocaApertada;
    /**
     * Incremented before every send, across both ability and swap messages, so each message gets a
     * new number. It is not reset on logout.
     */
    private static int seq;

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {
        private Registro() {
        }

        @SubscribeEvent
        public static void teclasDaSaga(RegisterKeyMappingsEvent evento) {
            evento.register(HABILIDADE);
            evento.register(HABILIDADE_2);
            evento.register(TROCA);
        }
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent evento) {
        // Only the END phase is handled, so the logic runs once per tick.
        if (evento.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // sem tela aberta (inventário, chat, menu): o clique não é da manobra divina.
        boolean ativo = mc.f_91074_ != null && mc.f_91080_ == null && DivinoCliente.ativo();

        int agora = 0;
        // The second key wins over the main one. The main key, held together with the key that
        // direcao reports as back, is promoted to slot 2.
        if (ativo && HABILIDADE_2.m_90857_()) agora = 2;
        else if (ativo && HABILIDADE.m_90857_()) agora = mc.f_91066_.f_92087_.m_90857_() ? 2 : 1;
        // On a change, the old slot is released before the new one is pressed. Going from 1 to 2
        // sends release(1) then press(2). Opening a screen makes agora 0, which sends only the
        // release.
        if (agora != vagaApertada) {
            try {
                if (vagaApertada != 0) {
                    // solta a manobra que estava segurada.
                    DivinoRedeSaga.habilidade(2, vagaApertada, 0, ++seq);
                }
                if (agora != 0) {
                    DivinoRedeSaga.habilidade(1, agora, direcao(mc), ++seq);
                }
            } catch (RuntimeException | LinkageError ignorado) {
                // falha no envio não derruba o tique.
            }
            // The slot is updated even when a send threw, so a failed message is not retried on
            // the next tick.
            vagaApertada = agora;
        }

        boolean trocaAgora = ativo && TROCA.m_90857_();
        // Edge detection sends one swap message per press, however long the key is held.
        if (trocaAgora && !trocaApertada) {
            try {
                DivinoRedeSaga.troca(++seq);
            } catch (RuntimeException | LinkageError ignorado) {
            }
        }
        trocaApertada = trocaAgora;
    }

    // direção que o jogador aperta no instante da manobra: 0 nenhuma, 1 frente, 2 ré, 3 esquerda, 4 direita.
    private static int direcao(Minecraft mc) {
        // Checks run in this order, so holding forward and left together reports 1.
        if (mc.f_91066_.f_92085_.m_90857_()) return 1;
        if (mc.f_91066_.f_92087_.m_90857_()) return 2;
        if (mc.f_91066_.f_92086_.m_90857_()) return 3;
        if (mc.f_91066_.f_92088_.m_90857_()) return 4;
        return 0;
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evento) {
        // Clears the held state without sending releases, so the next session starts with nothing
        // held.
        vagaApertada = 0;
        trocaApertada = false;
    }
}
