package com.dragonminez.champions.desafios.conteudo.base;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Registro das últimas evasivas de cada jogador, marcadas explicitamente ou
 * detectadas por deslocamento grande entre ticks seguidos.
 */
public final class Evasivos {

    /**
     * Static state shared by every room. Entries stay until esquecer or limpar.
     */
    private Evasivos() {
    }

    /** Deslocamento por tick acima do qual a amostragem conta uma evasiva. */
    private static final double VELOCIDADE_DASH = 0.85;
    /**
     * Used only by zanzokenLimiar; sampling uses VELOCIDADE_DASH.
     */
    private static final double SALTO_ZANZOKEN = 2.5;

    /** Últimas {@code GUARDA} evasivas por jogador; repetição no mesmo tick não conta de novo. */
    private static final int GUARDA = 8;

    /**
     * Ring buffer. quantos keeps counting past GUARDA, and the slot is quantos % GUARDA.
     */
    private static final class Rastro {
        final long[] tempos = new long[GUARDA];
        int quantos;
        /** Última posição amostrada e em que tick. */
        Vec3 ultima;
        long ultimoTick = -1L;
        /** Até este tick a amostragem não marca evasivas. */
        long ignorarAte = -1L;
        void marcar(long tick) {
            // Only the latest mark is compared, so repeated marks in the same tick collapse into
            // one.
            if (quantos > 0 && tempos[(quantos - 1) % GUARDA] == tick) return;
            tempos[quantos % GUARDA] = tick;
            quantos++;
        }
        boolean entre(long de, long ate) {
            // Scans only the last GUARDA marks: with quantos = 11 it checks indices 3 to 10.
            for (int i = Math.max(0, quantos - GUARDA); i < quantos; i++) {
                long x = tempos[i % GUARDA];
                if (x >= de && x <= ate) return true;
            }
            return false;
        }
        long ultimo() {
            // Long.MIN_VALUE / 2 means "never". A caller can subtract it from the current tick
            // without overflow.
            return quantos == 0 ? Long.MIN_VALUE / 2 : tempos[(quantos - 1) % GUARDA];
        }
    }
    private static final Map<UUID, Rastro> RASTROS = new HashMap<>();

    private static Rastro de(UUID id) {
        return RASTROS.computeIfAbsent(id, u -> new Rastro());
    }

    public static void marcar(ServerPlayer j) {
        if (j == null) return;
        de(j.m_20148_()).marcar(j.m_9236_().m_46467_());
    }

    /**
     * Suspende a detecção por deslocamento por alguns ticks, para que um teleporte
     * não conte como evasiva.
     */
    public static void ignorar(ServerPlayer j, int ticks) {
        if (j == null) return;
        Rastro r = de(j.m_20148_());
        // Waits at least one tick. Clearing ultima makes the next sample only record a position.
        r.ignorarAte = j.m_9236_().m_46467_() + Math.max(1, ticks);
        r.ultima = null;
    }

    /** Amostragem por tick: só compara com a posição se ela for do tick anterior. */
    public static void amostrar(ServerPlayer j) {
        if (j == null) return;
        long agora = j.m_9236_().m_46467_();
        Rastro r = de(j.m_20148_());
        Vec3 p = j.m_20182_();
        // Needs consecutive ticks, so a skipped tick resets instead of adding up distance. The
        // distance is 3D, so a vertical move counts too.
        if (r.ultima != null && r.ultimoTick == agora - 1 && agora > r.ignorarAte
                && p.m_82554_(r.ultima) > VELOCIDADE_DASH) {
            r.marcar(agora);
        }
        r.ultima = p;
        r.ultimoTick = agora;
    }

    /** Houve alguma evasiva no intervalo [de, ate]? */
    public static boolean entre(ServerPlayer j, long de, long ate) {
        if (j == null) return false;
        Rastro r = RASTROS.get(j.m_20148_());
        return r != null && r.entre(de, ate);
    }

    /** Tick da última evasiva do jogador. */
    public static long ultimo(ServerPlayer j) {
        // Same "never" value as Rastro.ultimo.
        Rastro r = j == null ? null : RASTROS.get(j.m_20148_());
        return r == null ? Long.MIN_VALUE / 2 : r.ultimo();
    }

    /** O deslocamento passou do limiar do zanzoken? */
    public static boolean zanzokenLimiar(double deslocamento) {
        return deslocamento > SALTO_ZANZOKEN;
    }

    public static void esquecer(UUID id) {
        RASTROS.remove(id);
    }

    public static void limpar() {
        RASTROS.clear();
    }
}
