/*
 * Keeps, per player, what was left of the flame and of the DV embers when they stopped. A later
 * entry resumes from that value plus whatever recovered during the absence, refilling linearly
 * over janelaMs. Each stored entry is consumed by the next aoEntrar or aoEntrarDV call.
 * abrirTreino snapshots both maps for a player and fecharTreino restores them, so nothing saved in
 * between survives. All public methods lock the class, and the maps are touched only under that
 * lock.
 */
package com.dragonminez.champions.divino.racas.saiyan;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class LedgerChama {

    private record Entrada(long fimMs, long chamaMs) {
    }

    private static final Map<UUID, Entrada> MEMORIA = new HashMap<>();

    private static final int PODA_ACIMA = 64;

    private LedgerChama() {
    }

    public static synchronized void guardar(UUID quem, long agora, long chamaMs, long janelaMs) {
        if (quem == null) return;
        // A non-positive window disables memory: the entry is dropped instead of stored.
        if (janelaMs <= 0L) {
            MEMORIA.remove(quem);
            return;
        }

        MEMORIA.put(quem, new Entrada(agora, Math.max(0L, chamaMs)));
        // Past 64 entries, expired ones are pruned; if none have expired, the map stays above the
        // threshold.
        if (MEMORIA.size() > PODA_ACIMA) {
            podar(agora, janelaMs);
        }
    }

    public static synchronized void limpar(UUID quem) {
        if (quem != null) MEMORIA.remove(quem);
    }

    /**
     * Returns the starting flame time. Example: chamaMaxMs 60000, janelaMs 30000, stored 10000 and
     * an absence of 15000 give a fraction of 0.5, which adds 30000 for 40000. That is capped at
     * 60000, then raised to fixaBase if fixaBase is higher. No entry or no window gives the full
     * maximum, and a zero maximum gives 0.
     */
    public static synchronized long aoEntrar(UUID quem, long agora, long chamaMaxMs,
                                             long janelaMs, long fixaBase) {
        if (chamaMaxMs <= 0L) return 0L;
        Entrada anterior = quem == null ? null : MEMORIA.remove(quem);
        if (anterior == null || janelaMs <= 0L) return chamaMaxMs;

        long ausencia = Math.max(0L, agora - anterior.fimMs());
        double fracao = Math.min(1.0, (double) ausencia / (double) janelaMs);
        long fixa = anterior.chamaMs() + (long) (chamaMaxMs * fracao);
        fixa = Math.min(chamaMaxMs, fixa);
        // fixaBase is clamped into 0..chamaMaxMs before it acts as the floor.
        long piso = Math.min(Math.max(0L, fixaBase), chamaMaxMs);
        return Math.max(piso, fixa);
    }

    public static synchronized int tamanho() {
        return MEMORIA.size();
    }

    /**
     * Clears the snapshots as well, so an open abrirTreino is forgotten and a later fecharTreino
     * returns false.
     */
    public static synchronized void esquecerTudo() {
        MEMORIA.clear();
        TREINO.clear();
        BRASA_DV.clear();
        TREINO_DV.clear();
    }

    private static void podar(long agora, long janelaMs) {
        for (Iterator<Map.Entry<UUID, Entrada>> it = MEMORIA.entrySet().iterator(); it.hasNext(); ) {
            if (agora - it.next().getValue().fimMs() >= janelaMs) {
                it.remove();
            }
        }
    }

    /**
     * Optional.empty records that no entry existed, so closing removes anything stored in the
     * meantime.
     */
    private static final Map<UUID, Optional<Entrada>> TREINO = new HashMap<>();

    // Snapshot of the stored entries, restored by fecharTreino.
    public static synchronized void abrirTreino(UUID quem) {
        if (quem != null) {
            TREINO.put(quem, Optional.ofNullable(MEMORIA.get(quem)));
        }
        if (quem != null) {
            TREINO_DV.put(quem, Optional.ofNullable(BRASA_DV.get(quem)));
        }
    }

    /**
     * False when no snapshot was opened for this player; otherwise each map is put back exactly as
     * captured.
     */
    public static synchronized boolean fecharTreino(UUID quem) {
        Optional<Entrada> anterior = quem == null ? null : TREINO.remove(quem);
        if (anterior == null) return false;
        if (anterior.isPresent()) {
            MEMORIA.put(quem, anterior.get());
        } else {
            MEMORIA.remove(quem);
        }

        Optional<EntradaBrasa> anteriorDv = TREINO_DV.remove(quem);
        if (anteriorDv != null) {
            if (anteriorDv.isPresent()) {
                BRASA_DV.put(quem, anteriorDv.get());
            } else {
                BRASA_DV.remove(quem);
            }
        }
        return true;
    }

    private record EntradaBrasa(long fimMs, double brasa) {
    }

    private static final Map<UUID, EntradaBrasa> BRASA_DV = new HashMap<>();

    private static final Map<UUID, Optional<EntradaBrasa>> TREINO_DV = new HashMap<>();

    /**
     * travada is true while faltaMs, the time still needed to refill, is positive.
     */
    public record BrasaInicial(double brasa, long faltaMs) {
        public boolean travada() {
            return faltaMs > 0L;
        }
    }

    /**
     * Same storage and pruning rules as guardar, applied to embers, which are clamped at zero.
     */
    public static synchronized void guardarBrasaDV(
            UUID quem, long agora, double brasa, long janelaMs) {
        if (quem == null) return;
        if (janelaMs <= 0L) {
            BRASA_DV.remove(quem);
            return;
        }
        BRASA_DV.put(quem, new EntradaBrasa(agora, Math.max(0D, brasa)));
        if (BRASA_DV.size() > PODA_ACIMA) {
            BRASA_DV.values()
                    .removeIf(e -> agora - e.fimMs() >= janelaMs);
        }
    }

    /**
     * Example: max 100, janela 10000, stored 20 and an absence of 4000 recover 40 for 60, and
     * faltaMs = ceil(40 / 100 * 10000) = 4000. No entry or no window starts full with faltaMs 0.
     */
    public static synchronized BrasaInicial aoEntrarDV(
            UUID quem, long agora, double brasaMax, long janelaMs) {
        double max = Math.max(0D, brasaMax);
        if (max <= 0D) return new BrasaInicial(0D, 0L);

        EntradaBrasa anterior = quem == null ? null : BRASA_DV.remove(quem);
        if (anterior == null || janelaMs <= 0L) {
            return new BrasaInicial(max, 0L);
        }

        long ausencia = Math.max(0L, agora - anterior.fimMs());
        double recuperada = max
                * Math.min(1.0, (double) ausencia / (double) janelaMs);
        // The stored value is capped at max before recovery is added, so embers saved under a
        // higher maximum cannot exceed the current one.
        double brasa = Math.min(max, Math.min(max, anterior.brasa()) + recuperada);
        long faltaMs = brasa >= max ? 0L : (long) Math.ceil(
                (max - brasa) / max * janelaMs);
        return new BrasaInicial(brasa, faltaMs);
    }

    public static synchronized int tamanhoDV() {
        return BRASA_DV.size();
    }
}
