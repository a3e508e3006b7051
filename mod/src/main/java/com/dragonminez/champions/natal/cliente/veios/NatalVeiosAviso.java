package com.dragonminez.champions.natal.cliente.veios;

import com.dragonminez.champions.natal.cliente.NatalClienteRede;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Aviso do veio em alcance: diz se ele pode ser pedido agora e, se não, por quê (carregando,
 * esgotado, a recarga do jogador ou pedido recém-feito), e mostra a linha sob a mira.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class NatalVeiosAviso {
    private NatalVeiosAviso() {
    }

    /** Liberado para pedir. */
    static final int LIVRE = 0;
    /** Alguém já está carregando este veio. */
    static final int CARREGANDO = 1;
    /** O veio está esgotado, enchendo de novo. */
    static final int ESGOTADO = 2;
    /** A recarga do próprio jogador ainda corre. */
    static final int RECARGA = 3;
    /** Pedido enviado há pouco, esperando resposta. */
    static final int PEDIDO = 4;

    /** Quanto tempo um pedido enviado segura novos pedidos. */
    static final long ESPERA_PEDIDO_MS = 1500L;

    /** O veio mais próximo em alcance neste tique, ou null. */
    static volatile NatalVeiosCliente.Veio alvo;
    /** Quando o último pedido foi enviado (relógio do cliente). */
    static volatile long pediuMs;

    /** Estado do veio no instante {@code agora} do servidor. */
    static int estado(NatalVeiosCliente.Veio v, long agora) {
        if (v == null) return ESGOTADO;
        if (Util.m_137550_() - pediuMs < ESPERA_PEDIDO_MS) return PEDIDO;
        if (v.cf > agora && v.ci > 0) return CARREGANDO;
        if (v.pronto > agora) return ESGOTADO;
        if (NatalVeiosCliente.eu > agora) return RECARGA;
        return LIVRE;
    }

    @SubscribeEvent
    public static void desenhar(RenderGuiEvent.Post e) {
        NatalVeiosCliente.Veio v = alvo;
        Minecraft mc = Minecraft.m_91087_();
        if (v == null || mc.f_91074_ == null || mc.f_91080_ != null) return;
        long agora = NatalClienteRede.agoraServidor();
        int st = estado(v, agora);
        Component linha = switch (st) {
            case LIVRE -> Component.m_237110_("natal.veio.aviso.livre",
                    mc.f_91066_.f_92095_.m_90863_().getString());
            case CARREGANDO -> Component.m_237115_("natal.veio.aviso.carregando");
            case RECARGA -> Component.m_237110_("natal.veio.aviso.recarga", segundos(NatalVeiosCliente.eu - agora));
            case PEDIDO -> Component.m_237115_("natal.veio.aviso.pedido");
            default -> Component.m_237110_("natal.veio.aviso.esgotado", segundos(v.pronto - agora));
        };
        GuiGraphics g = e.getGuiGraphics();
        int w = mc.f_91062_.m_92852_(linha);
        int x = (e.getWindow().m_85445_() - w) / 2, y = e.getWindow().m_85446_() / 2 + 14;
        g.m_280614_(mc.f_91062_, linha, x, y, st == LIVRE ? 0xFFB8F2FF : 0xFF8C9DAC, true);
    }

    private static long segundos(long ms) {
        return Math.max(0L, (ms + 999L) / 1000L);
    }
}
