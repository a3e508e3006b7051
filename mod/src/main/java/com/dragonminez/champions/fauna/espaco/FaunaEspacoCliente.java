package com.dragonminez.champions.fauna.espaco;

import com.dragonminez.champions.fauna.espaco.rede.FaunaEventoS2C;
import com.dragonminez.champions.fauna.espaco.rede.FaunaListaS2C;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Espelho cliente da fauna do espaço. Guarda a lista dos corpos recebida do servidor
 * ({@link FaunaListaS2C}), repassa os eventos ({@link FaunaEventoS2C}) e avisa os
 * {@link FaunaClienteDesenho} registrados.
 *
 * <h3>Tempo do servidor</h3>
 * O {@code agoraMs} do servidor vem em cada pacote. O relógio do cliente anda sozinho e,
 * a cada pacote, guarda-se a diferença entre os dois. Avanços são aceitos de pronto;
 * recuos pequenos (até {@link #SALTO_MS}) são fatiados, e saltos maiores reencostam
 * a diferença de uma vez.
 */
public final class FaunaEspacoCliente {
    private FaunaEspacoCliente() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/FaunaEspaco");

    /**
     * Copy-on-write so the dispatch loops can iterate while a drawer is being registered.
     */
    private static final List<FaunaClienteDesenho> DESENHOS = new CopyOnWriteArrayList<>();
    /**
     * Keyed by body id. A delta put for an existing id keeps that id's original position. The view
     * below is live, not a copy; copiaLista gives a stable snapshot.
     */
    private static final Map<Integer, FaunaListaS2C.Item> LISTA = new LinkedHashMap<>();
    private static final java.util.Collection<FaunaListaS2C.Item> LISTA_VISAO = Collections.unmodifiableCollection(LISTA.values());

    private static volatile boolean ativo;
    private static volatile boolean reduzido;
    private static volatile int semana;
    private static volatile int habilitadas;
    private static volatile long semente;
    private static volatile boolean sincronizado;
    private static volatile long offsetMs;
    private static volatile long ultimoMs;
    private static final long SALTO_MS = 2000L;

    /** Fonte do relógio monotônico do cliente, em ms. Visível no pacote para poder ser trocada. */
    static volatile LongSupplier relogioMs = () -> System.nanoTime() / 1_000_000L;

    /** Registra um desenho, sem repetir. */
    public static void desenho(FaunaClienteDesenho d) {
        if (d != null && !DESENHOS.contains(d)) DESENHOS.add(d);
    }

    /** Se a fauna está ligada neste mundo (chega lista ⇒ ligada; desligar esvazia). */
    public static boolean ativo() { return ativo; }
    /** Semana corrente recebida do servidor. */
    public static int semana() { return semana; }
    /** Semente recebida do servidor. */
    public static long semente() { return semente; }
    /** Se o servidor mandou o modo reduzido. */
    public static boolean reduzido() { return reduzido; }
    /** Se a espécie está habilitada pelo servidor (bit do índice na máscara). */
    public static boolean habilitada(EspecieDef e) { return ativo && e != null && e.indice() < 32 && (habilitadas & (1 << e.indice())) != 0; }
    /** A lista dos corpos, visão imutável da última foto recebida. */
    public static java.util.Collection<FaunaListaS2C.Item> lista() { return LISTA_VISAO; }

    /** Agora em ms na escala do servidor (ou do relógio de parede, antes da primeira sincronia). */
    public static long agoraMs() {
        long t = sincronizado ? relogioMs.getAsLong() + offsetMs : System.currentTimeMillis();
        // monotônico: nunca devolve um valor menor que o anterior
        if (t < ultimoMs) return ultimoMs;
        ultimoMs = t;
        return t;
    }

    // recepção

    /** Recebe a foto do servidor (completa ou delta) e dispara aoLista. */
    public static void recebeuLista(FaunaListaS2C m) {
        ativo = true;
        // The sync runs before the list changes, so even an empty delta refreshes the offset.
        sincronizar(m.agoraMs(), relogioMs.getAsLong());
        semana = m.semana();
        semente = m.semente();
        habilitadas = m.habilitadas();
        reduzido = m.reduzido();
        // Order matters: clear, then removals, then puts. An id in both saiu and itens ends up
        // present.
        if (m.completa()) LISTA.clear();
        for (Integer id : m.saiu()) LISTA.remove(id);
        for (FaunaListaS2C.Item i : m.itens()) LISTA.put(i.id(), i);
        // Drawers receive only what changed in this packet. The full state is in lista().
        List<FaunaListaS2C.Item> mudou = m.itens();
        List<Integer> saiu = m.saiu();
        for (FaunaClienteDesenho d : DESENHOS) {
            // Each drawer is isolated, so a failure is only logged and the remaining drawers are
            // still called.
            try { d.aoLista(mudou, saiu, m.completa()); }
            catch (RuntimeException | LinkageError x) { LOG.warn("[FaunaEspaco] desenho aoLista: {}", x.toString()); }
        }
    }

    /** Recebe um evento e dispara aoEvento. {@code desligar} só limpa, sem despachar o evento. */
    public static void recebeuEvento(FaunaEventoS2C e) {
        if ("desligar".equals(e.tipo())) { limpar(); return; }
        ativo = true;
        for (FaunaClienteDesenho d : DESENHOS) {
            try { d.aoEvento(e); }
            catch (RuntimeException | LinkageError x) { LOG.warn("[FaunaEspaco] desenho aoEvento {}: {}", e.tipo(), x.toString()); }
        }
    }

    /** Desliga: esvazia a lista e, se havia algo, chama aoLimpar. */
    public static void limpar() {
        // Read before clearing, so repeated limpar calls fire aoLimpar only once.
        boolean estava = ativo || !LISTA.isEmpty();
        ativo = false;
        LISTA.clear();
        if (!estava) return;
        for (FaunaClienteDesenho d : DESENHOS) {
            try { d.aoLimpar(); }
            catch (RuntimeException | LinkageError x) { LOG.warn("[FaunaEspaco] desenho aoLimpar: {}", x.toString()); }
        }
    }

    /** Ao sair do mundo, zera o espelho e a sincronia da partida anterior. */
    public static void desconectou() {
        limpar();
        // Forces the next packet to take its offset outright instead of slicing toward the old
        // server's clock.
        sincronizado = false;
        offsetMs = 0; ultimoMs = 0; semana = 0; semente = 0; habilitadas = 0; reduzido = false;
    }

    /** Atualiza o encosto com uma amostra. Avanço vai de pronto; recuo pequeno é fatiado. */
    static void sincronizar(long servidorMs, long clienteMs) {
        long amostra = servidorMs - clienteMs;
        // With offset 1000: a sample of 1500 is taken at once, 3500 jumps, 936 moves to 999.
        // Division truncates, so a recoil under 64 ms (950) leaves the offset unchanged.
        if (!sincronizado || Math.abs(amostra - offsetMs) > SALTO_MS) {
            offsetMs = amostra;                       // primeira vez ou salto grande
            sincronizado = true;
        } else {
            offsetMs = amostra > offsetMs ? amostra   // o cliente atrasou: alcança já
                    : offsetMs + (amostra - offsetMs) / 64; // recuo: anda 1/64 da diferença
        }
    }

    /** Cópia da lista atual dos corpos. */
    static List<FaunaListaS2C.Item> copiaLista() {
        return new ArrayList<>(LISTA.values());
    }
}
