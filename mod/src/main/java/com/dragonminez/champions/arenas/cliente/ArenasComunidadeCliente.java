package com.dragonminez.champions.arenas.cliente;

import com.dragonminez.champions.arenas.rede.ArenasComunidadeC2S;
import com.dragonminez.champions.arenas.rede.ArenasMinhasS2C;
import com.dragonminez.champions.arenas.rede.ArenasRevisaoS2C;
import com.dragonminez.champions.arenas.rede.MinhasArenasVista;
import com.dragonminez.champions.arenas.rede.RevisaoVista;
import com.dragonminez.common.network.NetworkHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Estado das arenas da comunidade no cliente: recebe as vistas do servidor, avisa os ouvintes e
 *  manda as ações do jogador. */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class ArenasComunidadeCliente {

    private ArenasComunidadeCliente() {}

    /**
     * volatile because packets and the logout event write these fields while screens read them.
     */
    private static volatile MinhasArenasVista minhas;
    private static volatile RevisaoVista revisao;
    /** Diferença entre o relógio do servidor e o local. */
    private static volatile long desvioMs;

    /** Ouvintes avisados sempre que uma vista chega ou é limpa. */
    private static final List<Runnable> OUVINTES = new CopyOnWriteArrayList<>();
    /** Abre a tela de "minhas arenas", quando injetado. */
    public static volatile Runnable abridorMinhas;
    /** Abre a tela de revisão, quando injetado. */
    public static volatile Runnable abridorRevisao;

    public static MinhasArenasVista minhas() {
        return minhas;
    }

    public static RevisaoVista revisao() {
        return revisao;
    }

    /** Hora estimada do servidor, para as telas calcularem esperas. */
    public static long servidorAgora() {
        // For example, if the server sent 1_000_500 when the local clock read 1_000_000, desvioMs
        // is 500, and every later call adds 500.
        return System.currentTimeMillis() + desvioMs;
    }

    /** Manda a ação ao servidor; ids nulos viram vazios. */
    public static void enviar(byte acao, String modeloId, String arg) {
            // Null ids become "", so the packet never carries null.
            NetworkHandler.sendToServer(new ArenasComunidadeC2S(acao,
                modeloId == null ? "" : modeloId, arg == null ? "" : arg));
    }

    public static void ouvir(Runnable r) {
        // Duplicates are ignored, so a Runnable registered twice still runs once per notice.
        if (r != null && !OUVINTES.contains(r)) OUVINTES.add(r);
    }

    public static void pararDeOuvir(Runnable r) {
        OUVINTES.remove(r);
    }

    private static void avisar() {
        // The CopyOnWriteArrayList lets a listener unregister during this loop; the loop walks a
        // snapshot.
        for (Runnable r : OUVINTES) {
            try { r.run(); } catch (RuntimeException ignorar) { /* um ouvinte com erro não interrompe os demais */ }
        }
    }

    public static void aplicarMinhas(ArenasMinhasS2C p) {
        // A server time of 0 or less means none was sent, so the previous offset is kept.
        if (p.vista().agoraMs() > 0) desvioMs = p.vista().agoraMs() - System.currentTimeMillis();
        minhas = p.vista();
        avisar();
        // The volatile field is read once, so the null check and the run use the same opener.
        Runnable abre = abridorMinhas;
        if (p.abrir() && abre != null) {
            // A failure to open the screen is swallowed; the view has already been stored and
            // listeners notified.
            try { abre.run(); } catch (RuntimeException ignorar) {}
        }
    }

    public static void aplicarRevisao(ArenasRevisaoS2C p) {
        if (p.vista().agoraMs() > 0) desvioMs = p.vista().agoraMs() - System.currentTimeMillis();
        revisao = p.vista();
        avisar();
        Runnable abre = abridorRevisao;
        if (p.abrir() && abre != null) {
            try { abre.run(); } catch (RuntimeException ignorar) {}
        }
    }

    /** Ao desconectar, limpa as vistas e o desvio de relógio e avisa os ouvintes. */
    @SubscribeEvent
    public static void saindo(ClientPlayerNetworkEvent.LoggingOut event) {
        minhas = null;
        revisao = null;
        // Resetting to zero makes servidorAgora fall back to the local clock.
        desvioMs = 0L;
        avisar();
    }
}
