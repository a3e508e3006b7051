package com.dragonminez.champions.desafios.cliente;

import com.dragonminez.champions.desafios.comum.DsEstadoMembro;

import net.minecraft.client.player.Input;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Trava local do jogador durante um desafio: em cena cinemática ou quando o próprio jogador está
 * DERRUBADO, o input de movimento é zerado e a interação é cancelada, só no cliente. Ao sair do
 * servidor o estado local é limpo, o que libera a trava.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DsTrava {

    private DsTrava() {
    }

    /** Se o input local deve ser zerado agora: cena cinemática ou eu DERRUBADO, dentro de um desafio. */
    public static boolean travado() {
        // Outside a run nothing is ever locked, even if leftover state says otherwise.
        if (!DsCliente.naCorrida()) return false;
        // Only my own state is checked: other members being DERRUBADO does not lock me.
        return DsCliente.cinematica() || DsCliente.meuEstado() == DsEstadoMembro.DERRUBADO;
    }

    /** Zera o movimento antes do jogo aplicar a entrada do jogador. */
    @SubscribeEvent
    public static void movimento(MovementInputUpdateEvent e) {
        // Runs on every input update, so the zeroing must be reapplied each time while the lock
        // lasts.
        if (!travado()) return;
        Input in = e.getInput();
        // zera impulsos, teclas de direção, pulo e agachar
        in.f_108567_ = 0.0F;
        in.f_108566_ = 0.0F;
        in.f_108571_ = false;
        in.f_108570_ = false;
        in.f_108569_ = false;
        in.f_108568_ = false;
        in.f_108572_ = false;
        in.f_108573_ = false;
    }

    /** Barra interação com blocos/entidades. */
    @SubscribeEvent
    public static void interacao(InputEvent.InteractionKeyMappingTriggered e) {
        if (!travado()) return;
        // Besides cancelling the interaction, the hand swing is suppressed so the arm does not
        // animate.
        e.setSwingHand(false);
        e.setCanceled(true);
    }

    /** Ao sair do servidor, limpa o estado local e destrava. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e) {
        // limpar resets everything and notifies listeners only if a run was active.
        DsCliente.limpar();
    }
}
