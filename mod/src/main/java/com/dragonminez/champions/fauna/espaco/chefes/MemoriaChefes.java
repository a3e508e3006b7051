package com.dragonminez.champions.fauna.espaco.chefes;

import com.dragonminez.champions.bosses.comum.BossesRegras;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

/**
 * Memória dos chefes espaciais em RAM: quando cada lugar foi derrotado, e em que dia cada
 * conta/espécie foi marcada como cheia.
 */
public final class MemoriaChefes {

    /** lugar → epoch-ms em que o encontro caiu. */
    final Map<String, Long> derrotas = new HashMap<>();
    /** "conta|espécie" → dia (no fuso) em que foi marcado cheio. */
    final Map<String, Long> premios = new HashMap<>();

    /** Pode iniciar? (nunca derrotado, já passou a volta, ou o relógio do servidor voltou pra trás) */
    public boolean disponivel(String lugar, long agoraEpochMs, long voltaMs) {
        Long d = derrotas.get(lugar);
        if (d == null) return true;
        // A negative voltaMs counts as zero.
        if (agoraEpochMs - d >= Math.max(0, voltaMs)) return true;   // a volta cumpriu
        // Only a backward clock jump of more than a day before the defeat frees the place. A
        // smaller jump keeps it locked.
        return agoraEpochMs < d - 86_400_000L;                       // guarda: relógio do servidor pra trás
    }

    /** Quanto falta até liberar (ms). 0 = livre. */
    public long faltaMs(String lugar, long agoraEpochMs, long voltaMs) {
        Long d = derrotas.get(lugar);
        if (d == null) return 0;
        // Example: defeated at 1000 with volta 5000, now 4000, gives 2000.
        return Math.max(0, d + Math.max(0, voltaMs) - agoraEpochMs);
    }

    public void derrotado(String lugar, long agoraEpochMs) { derrotas.put(lugar, agoraEpochMs); }

    /** Esquece a derrota do lugar, liberando-o. */
    public void liberar(String lugar) { derrotas.remove(lugar); }

    // ---- cheio ----

    public boolean cheio(String conta, String especie, long agoraEpochMs, ZoneId fuso) {
        Long d = premios.get(conta + "|" + especie);
        // True when there is no mark, or the mark is from a different day than today.
        return d == null || d != BossesRegras.dia(agoraEpochMs, fuso);
    }

    public void marcarCheio(String conta, String especie, long agoraEpochMs, ZoneId fuso) {
        premios.put(conta + "|" + especie, BossesRegras.dia(agoraEpochMs, fuso));
    }

    /** Limpa as marcas anteriores a ontem. */
    public void podar(long agoraEpochMs, ZoneId fuso) {
        long hoje = BossesRegras.dia(agoraEpochMs, fuso);
        // Keeps only today's and yesterday's marks.
        premios.values().removeIf(d -> d < hoje - 1);
    }

    /** O mapa vivo das derrotas. */
    public Map<String, Long> derrotas() { return derrotas; }

    /**
     * Returns the live map itself.
     */
    public Map<String, Long> premios() { return premios; }
}
