package com.dragonminez.champions.divino.troca.servidor;

import com.dragonminez.champions.api.divino.DivinoSessaoEvent;
import com.dragonminez.champions.divino.troca.Resquicio;
import com.dragonminez.common.events.DMZEvent;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Eventos do servidor da troca: tique, morte, saída, fim da transformação, regeneração de energia
 * e parada do servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez")
public final class TrocaEventos {

    private TrocaEventos() {
    }

    /** Avança a troca no fim de cada tique do servidor. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tique(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END. Filtering on END advances the service once
        // per tick, after the tick's other work.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer s = event.getServer();
        if (s != null) TrocaServico.tique(s);
    }

    /** Morte não cancelada encerra a troca do jogador. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void morreu(LivingDeathEvent event) {
        // At LOWEST priority, a cancellation by any other handler is already visible here.
        if (event.isCanceled()) return;
        if (event.getEntity() instanceof ServerPlayer sp) TrocaServico.largou(sp, "morreu");
    }

    /** Saiu do servidor: encerra o estado da troca dele. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void saiu(PlayerEvent.PlayerLoggedOutEvent event) {
        // HIGH priority runs this before default-priority logout handlers.
        if (event.getEntity() instanceof ServerPlayer sp) TrocaServico.largou(sp, "saiu");
    }

    /** Fim de sessão divina por destransformação: o jogador volta à base na troca. */
    @SubscribeEvent
    public static void sessao(DivinoSessaoEvent event) {
        // Only session ends whose reason is "DESTRANSFORMOU" return the player to base. Starts and
        // other reasons are ignored.
        if (event.iniciou() || !"DESTRANSFORMOU".equals(event.motivo())
                || event.jogador() == null) return;
        TrocaServico.voltouBase(event.jogador());
    }

    /** Enquanto o jogador tiver um resquício, a regeneração de energia dele fica zerada. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void regen(DMZEvent.EnergyRegenEvent event) {
        // Resquicio.nenhum() skips the per-player lookup when no resquício exists. LOWEST priority
        // makes the zero override amounts set by earlier handlers.
        if (Resquicio.nenhum() || event.getPlayer() == null || event.getAmount() <= 0.0) return;
        if (Resquicio.de(event.getPlayer().m_20148_()) != null) event.setAmount(0.0);
    }

    /**
     * On server stop, the service's troca state is handed to servidorParou.
     */
    @SubscribeEvent
    public static void parou(ServerStoppedEvent event) {
        TrocaServico.servidorParou();
    }
}
