/*
 * Keeps the client's copy of tournament state, filled only from server packets through the aplicar
 * methods. Each aplicar method usually updates the clock offset from the server's "now" first,
 * then replaces a snapshot field or a map entry, then runs the registered listeners so screens can
 * read the getters again. Outgoing requests go through enviar with a numeric action code. Screen
 * openers and scene/transition consumers are static hooks that stay null until something else
 * assigns them. The transition queue is the only structure guarded by the class lock, and logging
 * out resets everything.
 */
package com.dragonminez.champions.torneio.cliente;

import com.dragonminez.champions.torneio.comum.CampeaoVista;
import com.dragonminez.champions.torneio.comum.ChaveVista;
import com.dragonminez.champions.torneio.comum.FichaCriacao;
import com.dragonminez.champions.torneio.comum.PainelAnfitriao;
import com.dragonminez.champions.torneio.comum.PartidaVista;
import com.dragonminez.champions.torneio.comum.PedidoComunidade;
import com.dragonminez.champions.torneio.comum.TorneioResumo;
import com.dragonminez.champions.torneio.rede.TorneioAbrirS2C;
import com.dragonminez.champions.torneio.rede.TorneioAcaoC2S;
import com.dragonminez.champions.torneio.rede.TorneioCenaS2C;
import com.dragonminez.champions.torneio.rede.TorneioChaveS2C;
import com.dragonminez.champions.torneio.rede.TorneioCriacaoS2C;
import com.dragonminez.champions.torneio.rede.TorneioCriarC2S;
import com.dragonminez.champions.torneio.rede.TorneioListaS2C;
import com.dragonminez.champions.torneio.rede.TorneioPainelS2C;
import com.dragonminez.champions.torneio.rede.TorneioPartidaS2C;
import com.dragonminez.champions.torneio.rede.TorneioRede;
import com.dragonminez.champions.torneio.rede.TorneioTransicaoS2C;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Estado do torneio que a tela lê, recebido em snapshots do servidor (o servidor é a única fonte).
 * O relógio sincronizado mora aqui também: o servidor manda o seu "agora" nos pacotes e a gente
 * guarda a diferença local para as contagens seguirem o relógio do servidor.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class TorneioClienteEstado {

    private TorneioClienteEstado() {}

    private static volatile List<TorneioResumo> torneios = List.of();
    private static volatile List<CampeaoVista> hall = List.of();
    /**
     * Bracket views per tournament id; a concurrent map because packet handling and screen reads
     * may run on different threads.
     */
    private static final Map<Integer, ChaveVista> CHAVES = new ConcurrentHashMap<>();
    private static volatile ChaveVista quadro; // vista do quadro físico
    private static volatile PartidaVista partida;
    /** Transições recentes ainda não consumidas. */
    private static final Deque<TorneioTransicaoS2C> TRANSICOES = new ArrayDeque<>();
    /**
     * Example: if the server reports 1,000,500 ms while the local clock reads 1,000,000 ms, the
     * offset is 500, and servidorAgora adds 500 to every later local reading.
     */
    private static volatile long desvioMs; // servidorAgora - relógio local
    /**
     * Copy-on-write, so a listener can register or unregister itself while avisar is iterating,
     * without a ConcurrentModificationException.
     */
    private static final List<Runnable> OUVINTES = new CopyOnWriteArrayList<>();

    public static List<TorneioResumo> torneios() { return torneios; }
    public static List<CampeaoVista> hall() { return hall; }
    public static Optional<TorneioResumo> torneio(int id) {
        // Linear scan over the current list snapshot; an empty Optional means that id is not in
        // the last list received.
        for (TorneioResumo t : torneios) if (t.id() == id) return Optional.of(t);
        return Optional.empty();
    }
    public static Optional<ChaveVista> chave(int torneioId) { return Optional.ofNullable(CHAVES.get(torneioId)); }
    public static ChaveVista quadro() { return quadro; }
    public static PartidaVista partida() { return partida; }

    /** Próxima transição da fila, sem tirá-la. */
    public static synchronized TorneioTransicaoS2C proximaTransicao() {
        // Synchronized because ArrayDeque is not thread-safe; it shares the class lock with
        // aplicarTransicao and saindo.
        return TRANSICOES.peekFirst();
    }
    /** Tira a próxima transição da fila. */
    public static synchronized TorneioTransicaoS2C consumirTransicao() {
        return TRANSICOES.pollFirst();
    }

    /** Última ficha de criação recebida, ou null. */
    private static volatile FichaCriacao criacao;
    public static FichaCriacao criacao() { return criacao; }
    private static volatile PainelAnfitriao painel;
    public static PainelAnfitriao painel() { return painel; }

    /** Relógio do servidor estimado para agora (epoch ms). */
    public static long servidorAgora() { return System.currentTimeMillis() + desvioMs; }
    public static long desvioMs() { return desvioMs; }

    /** Envia uma ação para o servidor validar. */
    public static void enviar(byte acao, int torneioId, String dado) {
        TorneioRede.enviar(new TorneioAcaoC2S(acao, torneioId, dado));
    }

    /**
     * Action code 0 asks for the list; -1 means no specific tournament. The other requests use
     * codes 4 (bracket), 15 (creation sheet) and 16 (host panel).
     */
    public static void pedirLista() { enviar((byte) 0, -1, ""); }
    public static void pedirChave(int torneioId) { enviar((byte) 4, torneioId, ""); }

    /** Abridores de telas e consumidores de cenas/transições, instalados pelo setup do cliente. */
    public static volatile IntConsumer abridorHub;
    public static volatile IntConsumer abridorChave;
    public static volatile java.util.function.Consumer<com.dragonminez.champions.torneio.rede.TorneioCenaS2C> cenas;
    public static volatile java.util.function.Consumer<TorneioTransicaoS2C> transicoes;
    public static volatile IntConsumer abridorCriar;
    public static volatile IntConsumer abridorPainel;
    public static volatile IntConsumer abridorArenas;
    public static volatile IntConsumer abridorRevisao;

    public static void pedirCriacao() { enviar((byte) 15, -1, ""); }

    /** Manda a proposta inteira para o servidor (criar ou só validar). */
    public static void enviarCriacao(PedidoComunidade pedido, boolean soValidar) {
        if (pedido != null) TorneioRede.enviar(new TorneioCriarC2S(pedido, soValidar));
    }

    public static void pedirPainel(int torneioId) { enviar((byte) 16, torneioId, ""); }

    /** Inscreve algo para ser avisado quando o estado recebido do servidor mudar. */
    public static void ouvir(Runnable r) {
        // A Runnable that is already registered is not added again, so it runs once per
        // notification.
        if (r != null && !OUVINTES.contains(r)) OUVINTES.add(r);
    }

    public static void pararDeOuvir(Runnable r) { OUVINTES.remove(r); }

    private static void avisar() {
        for (Runnable r : OUVINTES) {
            // An exception in one listener is swallowed so the remaining listeners still run.
            try { r.run(); } catch (RuntimeException ignored) { }
        }
    }

    // --------- aplicação dos pacotes S2C ---------

    private static void relogio(long servidorAgoraMs) {
        // Zero or negative timestamps are ignored, so the previous offset stays in place.
        if (servidorAgoraMs > 0) desvioMs = servidorAgoraMs - System.currentTimeMillis();
    }

    public static void aplicarLista(TorneioListaS2C p) {
        relogio(p.agoraMs());
        torneios = p.torneios();
        hall = p.hall();
        avisar();
    }

    public static void aplicarChave(TorneioChaveS2C p) {
        relogio(p.chave().agoraMs());
        // Purpose 1 is the physical board view and goes to its own field; any other value replaces
        // the entry for that tournament id, so a board update never overwrites a tournament's
        // bracket.
        if (p.finalidade() == 1) {
            quadro = p.chave();
        } else {
            CHAVES.put(p.chave().torneioId(), p.chave());
        }
        avisar();
    }

    public static void aplicarTransicao(TorneioTransicaoS2C p) {
        relogio(p.chave().agoraMs());
        synchronized (TorneioClienteEstado.class) {
            // Only the most recent 4 are kept; when a 5th arrives, the oldest one is dropped.
            TRANSICOES.addLast(p);
            while (TRANSICOES.size() > 4) TRANSICOES.pollFirst(); // guarda no máximo 4
        }
        // O consumidor de transições é avisado já na chegada do pacote.
        java.util.function.Consumer<TorneioTransicaoS2C> c = transicoes;
        // Consumer exceptions are swallowed so the listeners below still get notified.
        if (c != null) { try { c.accept(p); } catch (RuntimeException ignored) {} }
        avisar();
    }

    /** Guarda a chave que veio junto com a transição. */
    public static void aceitarChaveDaTransicao(TorneioTransicaoS2C p) {
        // Unlike aplicarChave, this stores the bracket under its tournament id whatever its
        // purpose and leaves the clock offset unchanged.
        if (p != null) CHAVES.put(p.chave().torneioId(), p.chave());
        avisar();
    }

    public static void aplicarPartida(TorneioPartidaS2C p) {
        // A null match clears the current match and keeps the existing clock offset.
        if (p.partida() != null) relogio(p.partida().agoraMs());
        partida = p.partida();
        avisar();
    }

    public static void aplicarCena(TorneioCenaS2C p) {
        relogio(p.agoraMs());
        java.util.function.Consumer<TorneioCenaS2C> c = cenas;
        // Scenes go only to the consumer hook; listeners are not notified, and an exception from
        // the consumer is not caught here.
        if (c != null) c.accept(p);
    }

    public static void aplicarAbrir(TorneioAbrirS2C p) {
        // Screens 1 to 5 map to their own openers; any other value, including 0, opens the
        // tournament hub.
        IntConsumer abre = switch (p.tela()) {
            case 1 -> abridorChave;
            case 2 -> abridorCriar;
            case 3 -> abridorPainel;
            case 4 -> abridorArenas;
            case 5 -> abridorRevisao;
            default -> abridorHub;
        };
        // If the hook has not been installed yet, the request is dropped.
        if (abre != null) abre.accept(p.torneioId());
    }

    public static void aplicarCriacao(TorneioCriacaoS2C p) {
        relogio(p.ficha().agoraMs());
        criacao = p.ficha();
        avisar();
    }

    public static void aplicarPainel(TorneioPainelS2C p) {
        relogio(p.painel().agoraMs());
        painel = p.painel();
        avisar();
    }

    @SubscribeEvent
    public static void saindo(ClientPlayerNetworkEvent.LoggingOut e) {
        torneios = List.of();
        hall = List.of();
        CHAVES.clear();
        quadro = null;
        partida = null;
        criacao = null;
        painel = null;
        synchronized (TorneioClienteEstado.class) { TRANSICOES.clear(); }
        // With the offset back at 0, servidorAgora falls back to the plain local clock until the
        // next packet arrives.
        desvioMs = 0;
        // Notifying after the reset lets any open screen redraw from the empty state.
        avisar();
    }
}
