/*
 * Holds baked chunk packets per dimension with a running byte total and entry count, plus
 * per-chunk absence deadlines and dirty marks. guardar inserts or refreshes entries. Dirty marks,
 * including those queued from other threads, turn entries stale (velho) in assentarSujos once
 * older than a maturity delay, and stale entries are baked again. envelhecer marks a whole region
 * stale. podar evicts by age, or evicts everything not pinned when over the memory limit, then
 * drops expired absences and empty dimensions.
 */
package com.dragonminez.champions.vistalonge;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiPredicate;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class VlCache {
    private VlCache() {
    }

    /**
     * cru is the serialized size in bytes and hash the caller's content hash. versao is a global
     * number assigned on each real change. usadoMs is the last bake or refresh time and is used
     * for TTL pruning.
     */
    public static final class Assado {
        final ClientboundLevelChunkWithLightPacket pacote;
        final int cru;
        final long hash;
        final int versao;
        final boolean vazio;
        long usadoMs;
        boolean velho;

        Assado(ClientboundLevelChunkWithLightPacket p, int cru, long hash, int versao,
               boolean vazio, long usadoMs) {
            this.pacote = p;
            this.cru = cru;
            this.hash = hash;
            this.versao = versao;
            this.vazio = vazio;
            this.usadoMs = usadoMs;
        }

        public int cru() {
            return cru;
        }

        public int versao() {
            return versao;
        }
    }

    /**
     * sujos maps a key to the millisecond time it was marked dirty. ausentes maps a key to the
     * time until which it counts as absent. mudados collects keys whose content was replaced.
     */
    static final class Dim {
        final Long2ObjectOpenHashMap<Assado> assados = new Long2ObjectOpenHashMap<>();
        final Long2LongOpenHashMap sujos = new Long2LongOpenHashMap();
        final Long2LongOpenHashMap ausentes = new Long2LongOpenHashMap();
        final LongArrayList mudados = new LongArrayList();
    }

    static final Map<ResourceKey<Level>, Dim> DIMS = new HashMap<>();

    /**
     * Volatile, so other threads can read it; it is set on insert and recomputed by podar and
     * limpar.
     */
    static volatile boolean algum;
    static long bytes;
    static int total;
    /**
     * One counter shared by all dimensions, so each new Assado gets a higher versao than any
     * before it.
     */
    private static int versoes;

    private static final ConcurrentLinkedQueue<Object[]> SUJOS_FORA = new ConcurrentLinkedQueue<>();

    static Dim dim(ResourceKey<Level> dim) {
        return DIMS.computeIfAbsent(dim, k -> new Dim());
    }

    static Assado get(ResourceKey<Level> dim, long k) {
        Dim d = DIMS.get(dim);
        return d == null ? null : d.assados.get(k);
    }

    static boolean ausente(ResourceKey<Level> dim, long k, long agora) {
        Dim d = DIMS.get(dim);
        // A key counts as absent only while its deadline is in the future; a missing key reads as
        // 0.
        return d != null && d.ausentes.getOrDefault(k, 0L) > agora;
    }

    static void marcarAusente(ResourceKey<Level> dim, long k, long ate) {
        dim(dim).ausentes.put(k, ate);
    }

    static Assado guardar(ResourceKey<Level> dim, long k, ClientboundLevelChunkWithLightPacket p,
                          int cru, long hash, boolean vazio, long agora) {
        Dim d = dim(dim);
        Assado antigo = d.assados.get(k);
        // Same content as the cached entry: just refresh it
        if (antigo != null && antigo.hash == hash && antigo.cru == cru) {
            antigo.velho = false;
            antigo.usadoMs = agora;
            return antigo;
        }
        Assado novo = new Assado(p, cru, hash, ++versoes, vazio, agora);
        d.assados.put(k, novo);
        // A replaced entry subtracts its old size and records the key in mudados; only a new key
        // raises total. E.g. replacing 4000 bytes with 4500 raises bytes by 500.
        if (antigo != null) {
            bytes -= antigo.cru;
            d.mudados.add(k);
        } else {
            total++;
        }
        bytes += cru;
        algum = true;
        // A successful bake cancels any absence mark.
        d.ausentes.remove(k);
        return novo;
    }

    public static void marcarSujo(ResourceKey<Level> dim, long k, boolean agora) {
        // Calls from other threads are queued and applied in assentarSujos
        if (!agora) {
            SUJOS_FORA.add(new Object[]{dim, k});
            return;
        }
        // Only keys that are already cached are marked, and a repeat mark overwrites the time and
        // restarts the maturity delay.
        Dim d = DIMS.get(dim);
        if (d == null || !d.assados.containsKey(k)) return;
        d.sujos.put(k, System.currentTimeMillis());
    }

    /**
     * E.g. with maturidadeMs 2000, a mark set at 10,000 is left alone at 11,500 and turns its
     * entry stale at 12,000 or later.
     */
    static void assentarSujos(long agora, int maturidadeMs) {
        Object[] e;
        while ((e = SUJOS_FORA.poll()) != null) marcarSujo((ResourceKey<Level>) e[0], (long) e[1], true);

        for (Dim d : DIMS.values()) {
            if (d.sujos.isEmpty()) continue;
            var it = d.sujos.long2LongEntrySet().fastIterator();
            while (it.hasNext()) {
                var s = it.next();
                if (agora - s.getLongValue() < maturidadeMs) continue;
                Assado a = d.assados.get(s.getLongKey());
                if (a != null) a.velho = true;
                it.remove();
            }
        }
    }

    /**
     * Returns how many cached entries in the region were marked stale. They stay cached and still
     * count toward bytes and total.
     */
    static int envelhecer(VlRegiao r, ResourceKey<Level> dim) {
        Dim d = DIMS.get(dim);
        if (d == null) return 0;
        int n = 0;
        var it = d.assados.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            long k = en.getLongKey();
            if (r.contem(VlCalc.x(k), VlCalc.z(k))) {
                en.getValue().velho = true;
                n++;
            }
        }
        return n;
    }

    /**
     * Entries for which fixo is true are never removed. If bytes exceeded the limit at the start,
     * every other entry in all dimensions is removed, not just enough to fit; otherwise only
     * entries unused for longer than ttlMs go.
     */
    static int podar(long agora, long ttlMs, long memoriaMaxBytes,
                     BiPredicate<ResourceKey<Level>, Long> fixo) {
        int removidos = 0;
        boolean cheio = bytes > memoriaMaxBytes;
        for (var dimEntry : DIMS.entrySet()) {
            Dim d = dimEntry.getValue();
            var it = d.assados.long2ObjectEntrySet().fastIterator();
            while (it.hasNext()) {
                var en = it.next();
                Assado a = en.getValue();
                if (fixo.test(dimEntry.getKey(), en.getLongKey())) continue;

                if (cheio || agora - a.usadoMs > ttlMs) {
                    it.remove();
                    bytes -= a.cru;
                    total--;
                    removidos++;
                }
            }
            // Absence marks whose deadline has passed are dropped.
            d.ausentes.long2LongEntrySet().removeIf(e -> e.getLongValue() <= agora);
            // Forget dirty marks for chunks no longer cached
            LongOpenHashSet emCache = null;
            if (!d.sujos.isEmpty()) {
                emCache = new LongOpenHashSet();
                var kit = d.sujos.keySet().iterator();
                while (kit.hasNext()) {
                    long k = kit.next();
                    if (d.assados.containsKey(k)) emCache.add(k);
                }
            }
            if (emCache != null) d.sujos.keySet().retainAll(emCache);
        }
        // Dimensions left with no entries, absences or marks are removed, and algum then shows
        // whether any remain.
        DIMS.values().removeIf(d -> d.assados.isEmpty() && d.ausentes.isEmpty() && d.sujos.isEmpty());
        algum = !DIMS.isEmpty();
        return removidos;
    }

    /**
     * versoes is not reset, so versions keep increasing after a clear.
     */
    static void limpar() {
        DIMS.clear();
        bytes = 0;
        total = 0;
        algum = false;
        SUJOS_FORA.clear();
    }

    /**
     * Probes every position in the region's inclusive bounds, so the cost grows with the region's
     * area, not with the cache size.
     */
    static int assadosEm(VlRegiao r, ResourceKey<Level> dim) {
        Dim d = DIMS.get(dim);
        if (d == null) return 0;
        int conta = 0;
        for (int cx = r.minX(); cx <= r.maxX(); cx++)
            for (int cz = r.minZ(); cz <= r.maxZ(); cz++)
                if (d.assados.containsKey(VlCalc.chave(cx, cz))) conta++;
        return conta;
    }

    public static long bytes() {
        return bytes;
    }

    public static int total() {
        return total;
    }
}
