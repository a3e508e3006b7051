/*
 * Keeps the client's copy of the divine state sent by the server and passes changes on to
 * listeners. config and estado store the server's config and the local player's state packet,
 * recording receipt times so that falta and domFaltaMs count down between packets. visivel tracks
 * per-entity visible state in VISIVEIS and calls that race's listeners on every change, including
 * a built end packet when an entity leaves. Every 100 client ticks, entities gone from the level
 * are pruned, and logging in or out clears everything.
 */
package com.dragonminez.champions.divino.cliente;

import com.dragonminez.champions.divino.Divino;
import com.dragonminez.champions.divino.DivinoConfig;
import com.dragonminez.champions.divino.rede.PacoteEstado;
import com.dragonminez.champions.divino.rede.PacoteVisivel;
import com.dragonminez.champions.forms.ChampionsFormsRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class DivinoCliente {

    /**
     * estado is null whenever the server reports the state inactive.
     */
    private static volatile PacoteEstado estado;
    private static volatile boolean oculto;
    /**
     * recebidoEm marks when the current estado arrived and is the base of every countdown;
     * apareceuEm marks when estado went from null to present.
     */
    private static volatile long recebidoEm;
    private static volatile long apareceuEm;
    private static volatile Evento ultimoEvento;

    private DivinoCliente() { }

    public record Evento(int entidade, String raca, int codigo, int valorA, int valorB, long emMs) {

        /** Quantidade do evento (o primeiro valor): orbes depois de ganhar, orbes gastos ao estilhacar. */
        public int quantidade() { return valorA; }

        /** Onde o evento comeca (o segundo valor): o primeiro orbe estilhacado. */
        public int inicio() { return valorB; }
    }

    public record EstadoVisivel(PacoteVisivel pacote, long recebidoEm) {

        /**
         * Remaining ms for mark indice, counted down from its faltaMs by the time since this
         * packet arrived; e.g. faltaMs 5000 received 1200 ms ago gives 3800. Out-of-range indices
         * and marks without a positive time give 0.
         */
        public long faltaMarca(int indice) {
            List<PacoteVisivel.MarcaRede> lista = pacote.marcas();
            if (indice < 0 || indice >= lista.size() || lista.get(indice).faltaMs() <= 0) return 0L;
            return Math.max(0L, lista.get(indice).faltaMs() - (agora() - recebidoEm));
        }
    }

    /**
     * Guarded by synchronizing on itself; listeners are always called after the lock is released.
     */
    private static final Map<Integer, EstadoVisivel> VISIVEIS = new HashMap<>();
    /**
     * Per-race lists are copy-on-write, so avisar can iterate after releasing the OUVINTES lock
     * even while new listeners are added.
     */
    private static final Map<String, List<Consumer<EstadoVisivel>>> OUVINTES = new HashMap<>();
    private static int tiques;

    public static long agora() {
        // nanoTime has no relation to wall time, so these values only mean something as
        // differences.
        return System.nanoTime() / 1_000_000L;
    }

    public static void config(String json) {
        DivinoConfig c;
        try {
            // A config that fails to parse is treated as DESLIGADO, and any inactive config also
            // drops the player's state.
            c = DivinoConfig.ler(json);
        } catch (RuntimeException exc) {
            c = DivinoConfig.DESLIGADO;
        }
        Divino.definirCliente(c);
        if (!c.ativo) {
            estado = null;
            oculto = false;
        }

        try {
            ChampionsFormsRegistry.invalidateSnapshots();
        } catch (RuntimeException | LinkageError exc) {

        }
    }

    public static void estado(PacoteEstado novo) {
        if (novo == null) return;
        PacoteEstado antes = estado;
        // oculto is taken from every packet, inactive ones included, so ativo can stay true while
        // estado is null.
        oculto = novo.oculto();
        if (!novo.ativo()) {
            estado = null;
            return;
        }
        // apareceuEm is reset only on the null-to-present change, so repeated packets do not
        // restart desdeQueApareceu.
        if (antes == null) apareceuEm = agora();
        estado = novo;
        recebidoEm = agora();
    }

    public static void visivel(PacoteVisivel pacote) {
        if (pacote == null) return;
        EstadoVisivel somado = new EstadoVisivel(pacote, agora());
        EstadoVisivel sairam;
        synchronized (VISIVEIS) {
            // An active packet replaces the entity's entry; an inactive one removes it and returns
            // the entry that was there.
            sairam = pacote.ativo()
                    ? VISIVEIS.put(pacote.entidade(), somado)
                    : VISIVEIS.remove(pacote.entidade());
        }
        // On removal the race comes from the stored entry when there was one, so listeners of the
        // race the entity actually had are told it ended, through an end packet from
        // PacoteVisivel.fim carrying the incoming serial.
        String raca = pacote.ativo() ? pacote.raca() : sairam != null ? sairam.pacote().raca() : pacote.raca();
        avisar(raca, pacote.ativo() ? somado : new EstadoVisivel(PacoteVisivel.fim(pacote.entidade(), raca, pacote.serial()), agora()));
    }

    public static EstadoVisivel visivelDe(int id) {
        synchronized (VISIVEIS) {
            return VISIVEIS.get(id);
        }
    }

    public static Map<Integer, EstadoVisivel> visiveis() {
        synchronized (VISIVEIS) {
            return Map.copyOf(VISIVEIS);
        }
    }

    public static void ouvirVisivel(String raca, Consumer<EstadoVisivel> ouvinte) {
        if (raca == null || ouvinte == null) return;
        synchronized (OUVINTES) {
            OUVINTES.computeIfAbsent(raca, k -> new CopyOnWriteArrayList<>()).add(ouvinte);
        }
    }

    private static void avisar(String raca, EstadoVisivel estado) {
        List<Consumer<EstadoVisivel>> lista;
        synchronized (OUVINTES) {
            lista = OUVINTES.get(raca);
        }
        if (lista == null) return;
        for (Consumer<EstadoVisivel> ouvinte : lista) {
            try {
                ouvinte.accept(estado);
            } catch (RuntimeException exc) {

            }
        }
    }

    /**
     * Entries are copied and cleared under the lock, then each is announced with an end packet of
     * serial 0 outside it.
     */
    private static void apagarVisiveis() {
        List<EstadoVisivel> foram;
        synchronized (VISIVEIS) {
            foram = List.copyOf(VISIVEIS.values());
            VISIVEIS.clear();
        }
        for (EstadoVisivel visto : foram) {
            avisar(visto.pacote().raca(),
                    new EstadoVisivel(PacoteVisivel.fim(visto.pacote().entidade(), visto.pacote().raca(), 0), agora()));
        }
    }

    @SubscribeEvent
    public static void tique(TickEvent.ClientTickEvent evt) {
        // The check runs on every 100th end phase; with no level loaded, all visible entries are
        // dropped.
        if (evt.phase != TickEvent.Phase.END || ++tiques % 100 != 0) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            apagarVisiveis();
            return;
        }
        List<EstadoVisivel> sairam = new ArrayList<>();
        synchronized (VISIVEIS) {
            // Entries whose entity id no longer resolves in the level are removed and collected,
            // then announced after the lock is released.
            VISIVEIS.entrySet().removeIf(e -> {
                boolean sumiu = mc.f_91073_.m_6815_(e.getKey()) == null;
                if (sumiu) sairam.add(e.getValue());
                return sumiu;
            });
        }
        for (EstadoVisivel visto : sairam) {
            avisar(visto.pacote().raca(),
                    new EstadoVisivel(PacoteVisivel.fim(visto.pacote().entidade(), visto.pacote().raca(), 0), agora()));
        }
    }

    public static boolean treino() {
        PacoteEstado e = estado;
        return e != null && e.treino();
    }

    private static final List<Consumer<Evento>> OUVINTES_EVENTO = new CopyOnWriteArrayList<>();

    public static void ouvirEvento(Consumer<Evento> ouvinte) {
        if (ouvinte != null) OUVINTES_EVENTO.add(ouvinte);
    }

    /**
     * Delivers the event to every event listener, ignoring their exceptions, then returns true
     * only when a local player exists and its entity id differs from entidade.
     */
    private static boolean avisarEvento(int entidade, String raca, int codigo, int valorA, int valorB) {
        boolean propria = false;
        if (!OUVINTES_EVENTO.isEmpty()) {
            Evento esta = new Evento(entidade, raca, codigo, valorA, valorB, agora());
            for (Consumer<Evento> o : OUVINTES_EVENTO) {
                try {
                    o.accept(esta);
                } catch (RuntimeException | LinkageError exc) {

                }
            }
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91074_ != null && mc.f_91074_.m_19879_() != entidade) {
            propria = true;
        }
        return propria;
    }

    public static void evento(int entidade, String raca, int codigo, int valorA, int valorB) {
        // So ultimoEvento is stored only for the local player's own entity or when there is no
        // local player, while every event still reaches the listeners.
        if (avisarEvento(entidade, raca, codigo, valorA, valorB)) return;
        ultimoEvento = new Evento(entidade, raca, codigo, valorA, valorB, agora());
    }

    public static boolean ativo() {
        // A hidden state counts as active even with no packet stored.
        return estado != null || oculto;
    }

    public static PacoteEstado atual() {
        return estado;
    }

    public static Evento ultimoEvento() {
        return ultimoEvento;
    }

    public static long desdeQueApareceu() {
        return agora() - apareceuEm;
    }

    /**
     * An index without a deadline returns its raw value; otherwise it counts down from receipt,
     * e.g. value 10000 received 3000 ms ago gives 7000, floored at 0.
     */
    public static long falta(int indice) {
        PacoteEstado e = estado;
        if (e == null) return 0L;
        if (!e.prazo(indice)) return e.valor(indice);
        return Math.max(0L, e.valor(indice) - (agora() - recebidoEm));
    }

    public static long domFaltaMs() {
        PacoteEstado e = estado;
        // The same countdown is applied to domFaltaMs, and with no state the result is 0.
        return e == null ? 0L : Math.max(0L, e.domFaltaMs() - (agora() - recebidoEm));
    }

    @SubscribeEvent
    public static void entrou(ClientPlayerNetworkEvent.LoggingIn evt) {
        // On login the config starts as DESLIGADO until the server sends its own; on logout it is
        // set to null instead.
        Divino.definirCliente(DivinoConfig.DESLIGADO);
        estado = null;
        oculto = false;
        ultimoEvento = null;
        apagarVisiveis();
    }

    @SubscribeEvent
    public static void saiu(ClientPlayerNetworkEvent.LoggingOut evt) {
        Divino.definirCliente(null);
        estado = null;
        oculto = false;
        ultimoEvento = null;
        apagarVisiveis();
    }
}
