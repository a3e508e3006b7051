package com.dragonminez.champions.natal.comum;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/** Anti-spam por UUID e teste de alcance; o {@code agora} vem de fora. */
public final class NatalSomCalc {

    /**
     * Pruning starts only once the map holds this many entries.
     */
    private static final int LIMITE_MAPA = 512;
    private static final long JANELA_PODA_MS = 10L * 60L * 1_000L;

    private final Map<UUID, Long> ultimo = new HashMap<>();

    /** Compara a distância ao quadrado com o quadrado do alcance. */
    public static boolean ouve(double distanciaQuadrada, double alcance) {
        // A range of 0 or less, or a NaN or infinite distance, never hears.
        return alcance > 0 && Double.isFinite(distanciaQuadrada)
                && distanciaQuadrada <= alcance * alcance;
    }

    /** {@code true} e registra {@code agoraMs} se o intervalo desde o último aviso já passou
     *  (ou se o intervalo é 0); caso contrário {@code false}. */
    public boolean pode(UUID uuid, long agoraMs, double intervaloSegundos) {
        // A NaN or infinite interval counts as 0, so the sound always plays.
        long intervaloMs = Double.isFinite(intervaloSegundos)
                ? Math.round(Math.max(0.0, intervaloSegundos) * 1_000.0) : 0L;
        Long anterior = ultimo.get(uuid);
        boolean tocar = intervaloMs <= 0 || anterior == null
                || agoraMs < anterior
                || agoraMs - anterior >= intervaloMs;
        if (!tocar) return false;
        // Prunes before inserting. Only entries older than ten minutes are removed, so the map can
        // still grow past 512.
        if (ultimo.size() >= LIMITE_MAPA) podar(agoraMs);
        ultimo.put(uuid, agoraMs);
        return true;
    }

    /** Remove as entradas com mais de dez minutos. */
    void podar(long agoraMs) {
        Iterator<Long> it = ultimo.values().iterator();
        while (it.hasNext()) {
            if (agoraMs - it.next() > JANELA_PODA_MS) it.remove();
        }
    }

    public void esquecer(UUID uuid) {
        ultimo.remove(uuid);
    }

    public void limpar() {
        ultimo.clear();
    }

    public int tamanho() {
        return ultimo.size();
    }
}
