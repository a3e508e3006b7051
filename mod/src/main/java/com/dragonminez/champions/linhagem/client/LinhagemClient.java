package com.dragonminez.champions.linhagem.client;

import com.dragonminez.champions.fight.FightSceneS2C;
import com.dragonminez.champions.fight.client.FightClock;
import com.dragonminez.champions.linhagem.client.fx.LinhagemFx;
import com.dragonminez.champions.linhagem.client.hud.LinhagemFaixa;
import com.dragonminez.champions.linhagem.client.hud.LinhagemHud;
import com.dragonminez.champions.linhagem.client.hud.LinhagemMarcas;
import com.dragonminez.champions.linhagem.client.hud.LinhagemTelepatia;
import com.dragonminez.champions.linhagem.client.menu.LinhagemClienteEstado;
import com.dragonminez.champions.linhagem.client.momentos.LinhagemMomentos;
import com.dragonminez.champions.linhagem.net.LinhagemEstadoS2C;
import com.dragonminez.champions.linhagem.net.LinhagemMarcaS2C;
import com.dragonminez.champions.linhagem.net.LinhagemSyncS2C;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only subscriber. The static block runs once at class load, so the Telepatia moment is
 * registered before any scene can be played.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LinhagemClient {

    /** Id da cena de luta tratada por `onCena`. */
    public static final int CENA = 12;

    private static final LinhagemFaixa FAIXA = new LinhagemFaixa();
    private static final LinhagemMarcas MARCAS = new LinhagemMarcas();

    static {
        // registra a animação da passiva Telepatia.
        LinhagemFx.registrarMomento(LinhagemTelepatia.PASSIVA, LinhagemTelepatia::cena);
        // liga o modo Momento.
        LinhagemMomentos.ligar();
    }

    private LinhagemClient() { /* marcador de cliente; só estáticos */ }

    // ===== Recepção de rede =====

    public static void onSync(LinhagemSyncS2C msg) {
        if (msg == null) {
            return;
        }
        LinhagemClienteEstado.aplicar(msg);
        // Checked after aplicar because racaLocal reads the state just applied; a sync with no
        // valid race clears the bar.
        if (racaLocal() < 0) {
            // sem raça de linhagem: descarta a faixa.
            FAIXA.limpar();
        }
    }

    public static void onEstado(LinhagemEstadoS2C msg) {
        if (msg == null) {
            return;
        }
        // Entries are copied into the HUD's own record; a null entry list still reaches aplicar as
        // an empty list.
        List<LinhagemFaixa.Entrada> lista = new ArrayList<>();
        if (msg.entradas() != null) {
            for (LinhagemEstadoS2C.Entrada entrada : msg.entradas()) {
                lista.add(new LinhagemFaixa.Entrada(entrada.no(), entrada.cargas(), entrada.cargasMax(),
                        entrada.janela(), entrada.janelaTotal(), entrada.recarga(), entrada.recargaTotal(),
                        entrada.flags()));
            }
        }
        // Stamped with FightClock, the same clock onTick feeds to MARCAS, so windows and cooldowns
        // count in fight ticks.
        FAIXA.aplicar(lista, FightClock.tick());
        LinhagemMomentos.estado(msg);
    }

    public static void onMarca(LinhagemMarcaS2C msg) {
        if (msg == null) {
            return;
        }
        // Marks are timed on FightClock too, so their duration and their advance in onTick share
        // one clock.
        MARCAS.aplicar(msg.alvoId(), msg.donoId(), msg.passivaGlobal(), msg.contagem(), msg.max(),
                msg.ticks(), FightClock.tick());
        // marca da passiva Telepatia também alimenta o efeito de telepatia.
        if (msg.passivaGlobal() == LinhagemTelepatia.PASSIVA) {
            LinhagemTelepatia.deMarca(msg.alvoId(), msg.donoId(), msg.ticks());
        }
        // repassa a marca ao modo Momento.
        LinhagemMomentos.marca(msg);
    }

    /** Toca a cena de Linhagem ([#CENA]) vinda do servidor; outras cenas são ignoradas. */
    public static void onCena(FightSceneS2C msg) {
        if (msg == null || msg.scene() != CENA) {
            return;
        }
        LinhagemFx.tocar(msg);
    }

    // ===== Estado consumido pelo HUD/render =====

    /**
     * Índice da raça ativa do jogador, ou -1 se não há sync, a linhagem está desabilitada ou a raça é inválida.
     */
    public static int racaLocal() {
        LinhagemSyncS2C sync = LinhagemClienteEstado.atual();
        if (sync == null || !sync.habilitado()) {
            return -1;
        }
        int id = sync.raca();
        // The range check against IDS keeps callers that index COR, COR2 or the atlases within
        // bounds.
        return (id < 0 || id >= LinhagemRacas.IDS.length) ? -1 : id;
    }

    public static LinhagemFaixa faixa() {
        return FAIXA;
    }

    public static LinhagemMarcas marcas() {
        return MARCAS;
    }

    // ===== Pulso do mundo =====

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Only END is handled, so marks advance once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (Minecraft.m_91087_().f_91073_ == null) {
            return; // nem entrou num mundo; nada a apurar
        }
        // as marcas avançam no relógio de luta (FightClock).
        MARCAS.tick(FightClock.tick());
    }

    @SubscribeEvent
    public static void onSair(EntityLeaveLevelEvent event) {
        // Only for levels where m_5776_ holds; forgets the marks keyed by the leaving entity's id
        // so no mark outlives its entity.
        if (event.getLevel().m_5776_()) {
            MARCAS.esquecer(event.getEntity().m_19879_());
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the bar, marks, HUD, telepathy and effects so none of it carries into the next
        // connection.
        FAIXA.limpar();
        MARCAS.limpar();
        LinhagemHud.limpar();
        LinhagemTelepatia.limpar();
        LinhagemFx.limpar();
    }
}
