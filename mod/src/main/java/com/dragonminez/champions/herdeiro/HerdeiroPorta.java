/*
 * Resolves an account's tree path, start time and order count through a fixed priority chain. A
 * registered Fonte answers first, then admin simulations when config enables them, and last a
 * reflective lookup of an optional API class. The lookup is cached in volatile Method fields. The
 * same lookup subscribes, at most once, a bridge that forwards account UUIDs from API events to
 * the aoMudar consumer. Every failure turns into an empty string or zero instead of an exception,
 * and posto bundles the three readings.
 */
package com.dragonminez.champions.herdeiro;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class HerdeiroPorta {

    /**
     * When registered, this source takes precedence over simulations and the reflective API in
     * every reader.
     */
    public interface Fonte {

        String caminho(UUID conta);

        long desdeMs(UUID conta);

        int ordensNoPosto(UUID conta);
    }

    /**
     * Entries are stored with the tree already normalized and ordens clamped to at least zero.
     */
    public record Simulado(String arvore, long desdeMs, int ordens) {
    }

    /**
     * Each reader copies this into a local once, so a concurrent registrar cannot swap it between
     * the null check and the call.
     */
    private static volatile Fonte registrada;

    private static final Map<UUID, Simulado> SIMULADOS = new ConcurrentHashMap<>();

    /**
     * These three are set together or all left null, so a partial match such as a missing desdeMs
     * never leaves a usable mCaminho.
     */
    private static volatile Method mCaminho;
    private static volatile Method mDesde;
    private static volatile Method mOrdens;

    /**
     * Set at the end of procurar whatever the outcome, so disponivel triggers at most one
     * automatic lookup; a later retry needs an explicit procurar call.
     */
    private static volatile boolean procurado;

    /**
     * Stays false if subscribing fails, so the next procurar tries again; once true it prevents a
     * second bridge from being added.
     */
    private static volatile boolean ouvindo;
    /**
     * Read on each event rather than captured, so replacing it after subscription takes effect
     * without resubscribing.
     */
    private static volatile Consumer<UUID> aoMudar;

    private HerdeiroPorta() {
    }

    public static void registrar(Fonte fonte) {
        registrada = fonte;
    }

    public static void aoMudar(Consumer<UUID> cada) {
        aoMudar = cada;
    }

    /**
     * A tree that normalizes to empty removes the entry instead of storing it. Negative ordens are
     * stored as zero, for example -3 becomes 0, but desdeMs is kept as given.
     */
    public static void simular(UUID conta, String arvore, long desdeMs, int ordens) {
        if (conta == null) return;
        String caminho = HerdeiroArvore.normalizar(arvore);
        if (caminho.isEmpty()) SIMULADOS.remove(conta);
        else SIMULADOS.put(conta, new Simulado(caminho, desdeMs, Math.max(0, ordens)));
    }

    /**
     * Returns the stored entry even when simulacaoAdmin is off, unlike the three readers.
     */
    public static Simulado simulado(UUID conta) {
        return conta == null ? null : SIMULADOS.get(conta);
    }

    public static void limparSimulacoes() {
        SIMULADOS.clear();
    }

    /**
     * Synchronized so that concurrent lookups cannot interleave the resets with the assignments.
     */
    public static synchronized void procurar() {
        mCaminho = null;
        mDesde = null;
        mOrdens = null;
        try {
            Class<?> api = Class.forName("com.dragonminez.champions.api.HerdeiroApi");
            mCaminho = api.getMethod("caminho", UUID.class);
            mDesde = api.getMethod("desdeMs", UUID.class);
            mOrdens = api.getMethod("ordensNoPosto", UUID.class);
            if (!ouvindo) {
                try {
                    // Repassa a conta de cada evento da API ao ouvinte registrado
                    Consumer<Object> ponte = evento -> {
                        Consumer<UUID> cada = aoMudar;
                        if (cada == null || evento == null) return;
                        try {
                            // The event's conta accessor is found reflectively on each call, and a
                            // non-UUID result or any error is dropped silently.
                            Object conta = evento.getClass().getMethod("conta").invoke(evento);
                            if (conta instanceof UUID u) cada.accept(u);
                        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                        }
                    };
                    // Invoked with a null target, so ouvir is called as a static method.
                    api.getMethod("ouvir", Consumer.class).invoke(null, ponte);
                    ouvindo = true;
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | RuntimeException | LinkageError ignored) {
            mCaminho = null;
            mDesde = null;
            mOrdens = null;
        }
        procurado = true;
    }

    /**
     * Only mCaminho is checked, because procurar leaves all three handles set or all null.
     */
    public static boolean disponivel() {
        if (!procurado) procurar();
        return mCaminho != null;
    }

    /**
     * If a registered Fonte throws, the result is "" with no fallback to the simulation or the
     * API.
     */
    public static String arvore(UUID conta) {
        if (conta == null || !HerdeiroConfig.ativo()) return "";

        Fonte fonte = registrada;
        if (fonte != null) {
            try {
                return HerdeiroArvore.normalizar(fonte.caminho(conta));
            } catch (RuntimeException erro) {
                return "";
            }
        }

        if (HerdeiroConfig.get().simulacaoAdmin) {
            Simulado simulado = SIMULADOS.get(conta);
            if (simulado != null) return simulado.arvore();
        }
        if (!disponivel()) return "";
        try {
            Object valor = mCaminho.invoke(null, conta);
            // The raw Object from the API goes straight to normalizar, so any non-string result is
            // handled there.
            return HerdeiroArvore.normalizar(valor);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError erro) {
            return "";
        }
    }

    /**
     * Fonte and API values are clamped at zero, but a simulated desdeMs is returned as stored and
     * may be negative.
     */
    public static long desdeMs(UUID conta) {
        if (conta == null || !HerdeiroConfig.ativo()) return 0L;

        Fonte fonte = registrada;
        if (fonte != null) {
            try {
                return Math.max(0L, fonte.desdeMs(conta));
            } catch (RuntimeException erro) {
                return 0L;
            }
        }

        if (HerdeiroConfig.get().simulacaoAdmin) {
            Simulado simulado = SIMULADOS.get(conta);
            if (simulado != null) return simulado.desdeMs();
        }
        if (!disponivel()) return 0L;
        try {
            Object valor = mDesde.invoke(null, conta);
            // A non-Number result gives 0, and a Number -5 becomes 0.
            return valor instanceof Number n ? Math.max(0L, n.longValue()) : 0L;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError erro) {
            return 0L;
        }
    }

    public static int ordens(UUID conta) {
        if (conta == null || !HerdeiroConfig.ativo()) return 0;

        Fonte fonte = registrada;
        if (fonte != null) {
            try {
                return Math.max(0, fonte.ordensNoPosto(conta));
            } catch (RuntimeException erro) {
                return 0;
            }
        }

        if (HerdeiroConfig.get().simulacaoAdmin) {
            Simulado simulado = SIMULADOS.get(conta);
            if (simulado != null) return simulado.ordens();
        }
        if (!disponivel()) return 0;
        try {
            Object valor = mOrdens.invoke(null, conta);
            // intValue truncates wider numbers, so a Long of 4294967301 (2^32+5) yields 5.
            return valor instanceof Number n ? Math.max(0, n.intValue()) : 0;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError erro) {
            return 0;
        }
    }

    public record Posto(String arvore, long desdeMs, int ordens) {
        /**
         * Shared empty result returned whenever no tree resolves.
         */
        public static final Posto NADA = new Posto("", 0L, 0);

        public boolean tem() {
            return !arvore.isEmpty();
        }
    }

    /**
     * desdeMs and ordens are only consulted when a tree exists. Each reader picks its source on
     * its own, so a registration made between calls can mix sources.
     */
    public static Posto posto(UUID conta) {
        String caminho = arvore(conta);
        if (caminho.isEmpty()) return Posto.NADA;
        return new Posto(caminho, desdeMs(conta), ordens(conta));
    }
}
