package com.dragonminez.champions.bosses.cliente.fx.mundo;

import com.dragonminez.champions.bosses.comum.BossFxVisao;
import com.dragonminez.champions.bosses.rede.BossesRede;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * Ponto de entrada do MundoFx no cliente: recebe os pacotes de efeito, monta a
 * cena e roda os tiques do golpe conjunto, do rastro e dos sons.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class MundoFxCliente
{

    private MundoFxCliente()
    {
    }

    static final TerrenoCliente TERRENO = new TerrenoCliente();

    /** Cena de efeitos do cliente. */
    public static final MundoFxCena CENA = new MundoFxCena(TERRENO);

    /** Relógio que alinha o tempo do servidor ao do cliente. */
    static final RelogioFx RELOGIO = new RelogioFx();

    /** Tempo de servidor estimado a partir do relógio local. */
    public static long agoraMs()
    {
        // Every scene timestamp uses this server-aligned clock, not local time.
        return RELOGIO.agora(System.currentTimeMillis());
    }

    /** Recebe e aplica um pacote de efeito. */
    static void receber(String visaoJson)
    {
        BossFxVisao v = BossesRede.ler(visaoJson, BossFxVisao.class);
        if (v == null || v.fx == null)
        {
            return;
        }
        JsonObject d = MundoFxCena.extra(v.extra);
        long agoraReal = System.currentTimeMillis();
        // The clock is sampled before any handler runs, so agoraMs() calls made while handling
        // this packet already use it.
        if (d.has("agoraMs"))
        {
            RELOGIO.amostra(d.get("agoraMs").getAsLong(), agoraReal);
        }
        PincelGl.aquecer();

        // Coleta do rastro: tratada fora da cena
        if ("coletou".equals(v.fx))
        {
            RastroCliente.coletou(v, d);
            return;
        }
        // Rastro sem vez: tratado fora da cena
        if ("rastro_sem_vez".equals(v.fx))
        {
            RastroCliente.semVez(v, d);
            return;
        }
        // If the scene rejects the packet, sounds tied to that event id are cleared.
        MundoFxCena.Evento ev = CENA.receber(v, d);
        if (ev == null)
        {
            SonsFx.limparEvento(v.eventoId);
            return;
        }

        // Referência do terreno a partir do palco do evento
        if (ev.palco != null)
        {
            TERRENO.referencia = ev.palco.I[1];
        }

        // Golpe state takes the event returned by the scene, so it always refers to the scene's
        // own copy.
        if ("golpe".equals(v.fx))
        {
            GolpeConjuntoCliente.receber(ev, d);
        }
        if ("bonus".equals(v.fx))
        {
            RastroCliente.faixaRecebida(ev);
        }
    }

    /** Saiu do mundo: limpa todo o estado de efeitos. */
    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut e)
    {
        // Logging out also resets the clock, so the next server starts with fresh samples.
        limpar();
    }

    static void limpar()
    {
        CENA.limpar();
        RELOGIO.limpar();
        GolpeConjuntoCliente.limpar();
        RastroCliente.limpar();
        SonsFx.limpar();
    }

    /** Tick de cliente: usa o relogio do servidor para envelhecer a cena. */
    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent e)
    {
        // Only the END phase is handled. With an empty scene none of the sub-ticks run, so golpe,
        // rastro and sound state do not advance.
        if (e.phase != TickEvent.Phase.END || CENA.vazia())
        {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null)
        {
            return;
        }
        long agora = agoraMs();
        // Expired events are removed before the sub-ticks read the scene.
        CENA.limparVencidos(agora);
        // isolado: uma falha nos efeitos só é registrada
        try
        {
            // All three calls share one try block, so an exception in one skips the rest for that
            // tick.
            GolpeConjuntoCliente.tique(mc, agora);
            RastroCliente.tique(mc, agora);
            SonsFx.tique(mc, agora);
        }
        catch (RuntimeException | LinkageError t)
        {
            LoggerFactory.getLogger("DMZ/Bosses").warn("efeitos no cliente: {}", t.toString());
        }
    }
}
