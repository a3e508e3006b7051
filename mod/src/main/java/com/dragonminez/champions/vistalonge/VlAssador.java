/*
 * Turns requested far chunks into cached, serialized chunk packets on the server thread, within a
 * per-tick count and time budget. Callers queue requests with pedir. Each tick first drains
 * finished disk reads from LIDOS, then bakes chunks that a held ticket has made available, then
 * works through the 64 lowest-valued requests and then the extra list it is given. A chunk that is
 * not loaded gets a Carga entry in CARGAS. It then gets a ticket at once when podeGerar allows
 * generation; otherwise an async read of it and its neighbours reports back through LIDOS. Loads
 * older than 30 s are dropped, and a second timeout marks the chunk absent in VlCache.
 */
package com.dragonminez.champions.vistalonge;

import com.dragonminez.champions.cosmos.CosmosSurfaceGeneration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.CRC32;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.levelgen.FlatLevelSource;

final class VlAssador {
    private VlAssador() {
    }

    /**
     * Ticket type keyed by chunk position and ordered by the position's packed long; 300 is passed
     * as its timeout argument.
     */
    static final TicketType<ChunkPos> TICKET =
            TicketType.m_9465_("dmz_vista_longe", Comparator.comparingLong(ChunkPos::m_45588_), 300);

    /**
     * Requests gathered since the last tick, per dimension: chunk key mapped to the smallest value
     * asked for. Each tick empties it.
     */
    static final Map<ResourceKey<Level>, Long2LongOpenHashMap> PEDIDOS = new HashMap<>();

    /**
     * One in-flight chunk load. desde is the agora value when the load started and drives the 30 s
     * timeout. ticket records whether a ticket is held, so each release path removes it only once.
     */
    static final class Carga {
        final ServerLevel nivel;
        final long k;
        final long desde;
        boolean ticket;

        Carga(ServerLevel nivel, long k, long desde) {
            this.nivel = nivel;
            this.k = k;
            this.desde = desde;
        }
    }

    /**
     * Pending loads per dimension. The cargas counter mirrors the total over all dimensions and is
     * checked against cargasMax, so it must drop wherever an entry is removed.
     */
    static final Map<ResourceKey<Level>, Map<Long, Carga>> CARGAS = new HashMap<>();
    static int cargas;

    /**
     * Per-dimension timeout count for each chunk. It is cleared wholesale above 4096 entries, and
     * a chunk's count is removed when that chunk bakes.
     */
    static final Map<ResourceKey<Level>, Long2IntOpenHashMap> DEMORAS = new HashMap<>();

    /**
     * Chunk keys found on disk as full chunks, mapped to the time that knowledge expires (read
     * time plus 5 minutes). lerDisco skips reading them again until then.
     */
    static final Map<ResourceKey<Level>, Long2LongOpenHashMap> EXISTE = new HashMap<>();

    /**
     * Hands results from read completions to the server thread as {level, key, Boolean found}.
     * Completed reads also carry a long[] of the keys found on disk.
     */
    static final ConcurrentLinkedQueue<Object[]> LIDOS = new ConcurrentLinkedQueue<>();

    static long nsAssar;
    static long nsAssarMax;
    static long assados;
    static long iguais;
    static long cargasFeitas;
    static long ausentesN;
    static long demorasN;

    /**
     * The map's default of Long.MAX_VALUE makes the first request for a key always stored; later
     * ones can only lower it, so asking with 40 and then 10 keeps 10.
     */
    static void pedir(ResourceKey<Level> dim, long k, long idade) {
        Long2LongOpenHashMap map = PEDIDOS.computeIfAbsent(dim, d -> {
            Long2LongOpenHashMap m = new Long2LongOpenHashMap();
            m.defaultReturnValue(Long.MAX_VALUE);
            return m;
        });
        // Keep the smallest value requested for each chunk
        if (idade < map.get(k)) map.put(k, idade);
    }

    /**
     * agora is in milliseconds, as the 30_000 and 5 * 60_000 timeouts show. orc is the
     * assarMsPorTick budget in nanoseconds, e.g. 2.5 ms gives 2_500_000.
     */
    static void tick(MinecraftServer server, VlConfig.Valores cfg, long agora, List<Object[]> tracados) {
        long t0 = System.nanoTime(), orc = (long) (cfg.assarMsPorTick * 1_000_000d);

        // Results of asynchronous disk reads
        Object[] entrada;
        while ((entrada = LIDOS.poll()) != null) {
            ServerLevel nivel = (ServerLevel) entrada[0];
            long k = (long) entrada[1];
            Carga carga = carga(nivel.m_46472_(), k);
            // Results for loads that already timed out or were released are ignored.
            if (carga == null) continue;
            if (entrada.length > 3 && entrada[3] instanceof long[] existentes) {
                Long2LongOpenHashMap ex = EXISTE.computeIfAbsent(nivel.m_46472_(),
                        d -> new Long2LongOpenHashMap());
                // Bounded by dropping the whole map once it passes 65,536 entries, not by evicting
                // single entries.
                if (ex.size() > 65_536) ex.clear();
                for (long v : existentes) ex.put(v, agora + 5 * 60_000L);
            }
            // Found is true only when every chunk that was read is stored as a full chunk.
            // Otherwise the load is released and the chunk is marked absent for 5 minutes.
            if (Boolean.TRUE.equals(entrada[2])) {
                nivel.m_7726_().m_8387_(TICKET, new ChunkPos(k), 0, new ChunkPos(k));
                carga.ticket = true;
            } else {
                soltar(carga);
                VlCache.marcarAusente(nivel.m_46472_(), k, agora + 5 * 60_000L);
                ausentesN++;
            }
        }

        // Keep only the MELHORES requests with the lowest values
        List<Object[]> pedidos = new ArrayList<>();
        // Max-heap on the value, so peek is the worst request kept. A request enters while fewer
        // than MELHORES are held or when it beats the worst, and the worst is polled when the size
        // reaches 65.
        PriorityQueue<Object[]> melhores = new PriorityQueue<>(65,
                (a, b) -> Long.compare((long) b[2], (long) a[2]));
        for (var e : PEDIDOS.entrySet()) {
            for (Long2LongMap.Entry en : e.getValue().long2LongEntrySet()) {
                long idMelhor = en.getLongValue();
                if (melhores.size() < MELHORES || idMelhor < (long) melhores.peek()[2]) {
                    melhores.add(new Object[]{e.getKey(), en.getLongKey(), idMelhor});
                    if (melhores.size() > MELHORES) melhores.poll();
                }
            }
        }
        // Requests that were not kept are not carried over to the next tick.
        PEDIDOS.clear();
        pedidos.addAll(melhores);
        // A heap's iteration order is not sorted, so the list is sorted ascending and the lowest
        // values are processed first.
        pedidos.sort(Comparator.comparingLong(x -> (long) x[2]));

        // cota[0]: chunks baked this tick, cota[1]: loads started this tick
        int[] cota = {0, 0};

        // The labelled break ends the loops of all dimensions once the bake count or the time
        // budget is used up.
        fase3b:
        for (Map<Long, Carga> porDim : CARGAS.values()) {
            Iterator<Carga> it = porDim.values().iterator();
            while (it.hasNext()) {
                if (cota[0] >= cfg.assarPorTick || System.nanoTime() - t0 >= orc) break fase3b;
                Carga carga = it.next();
                // Loads still waiting on a disk read hold no ticket yet.
                if (!carga.ticket) continue;
                LevelChunk pronto = carga.nivel.m_7726_()
                        .m_7131_(VlCalc.x(carga.k), VlCalc.z(carga.k));
                if (pronto == null) continue;
                assar(carga.nivel, carga.k, pronto, agora);
                cota[0]++;
                // Removing through the iterator keeps CARGAS and the cargas counter in step. The
                // ticket is removed afterwards because the chunk is now cached.
                it.remove();
                cargas--;
                carga.ticket = false;
                carga.nivel.m_7726_()
                        .m_8438_(TICKET, new ChunkPos(carga.k), 0, new ChunkPos(carga.k));
            }
        }

        // Requests come next and share cota with the step above, so both draw on one budget.
        processar(server, cfg, agora, t0, orc, cota, pedidos);

        // The extra list is only worked on when budget remains and the cache is within
        // memoriaMaxMB; e.g. 64 MB is 67,108,864 bytes.
        if (cota[0] < cfg.assarPorTick && System.nanoTime() - t0 < orc && tracados != null
                && VlCache.bytes <= cfg.memoriaMaxMB * 1024L * 1024L) {
            processar(server, cfg, agora, t0, orc, cota, tracados);
        }

        // Drop loads that took too long; a chunk that times out twice is marked absent for a while
        for (var porDim : CARGAS.entrySet()) {
            var it = porDim.getValue().values().iterator();
            while (it.hasNext()) {
                Carga carga = it.next();
                // Loads within 30,000 ms of their start are kept.
                if (agora - carga.desde <= 30_000L) continue;
                if (carga.ticket) {
                    carga.nivel.m_7726_()
                            .m_8438_(TICKET, new ChunkPos(carga.k), 0, new ChunkPos(carga.k));
                }
                it.remove();
                cargas--;
                demorasN++;
                Long2IntOpenHashMap mapa = DEMORAS.computeIfAbsent(porDim.getKey(),
                        d -> new Long2IntOpenHashMap());
                if (mapa.size() > 4096) mapa.clear();
                // addTo returns the previous count. A second timeout (previous count 1) therefore
                // clears the counter and marks the chunk absent for 60 s.
                if (mapa.addTo(carga.k, 1) >= 2) {
                    mapa.remove(carga.k);
                    VlCache.marcarAusente(porDim.getKey(), carga.k, agora + 60_000L);
                }
            }
        }
    }

    /**
     * Skips chunks with a current cache entry, chunks marked absent and dimensions with no level.
     * A chunk that is already loaded is baked at once and ends any pending load for it. Otherwise
     * a new load starts if none exists and both cargasMax and cargasPorTick allow it. Only the
     * bake or time budget stops the loop.
     */
    private static void processar(MinecraftServer server, VlConfig.Valores cfg, long agora, long t0, long orc,
                                  int[] cota, List<Object[]> tracados) {
        for (Object[] e : tracados) {
            if (cota[0] >= cfg.assarPorTick || System.nanoTime() - t0 >= orc) break;
            ResourceKey<Level> dimRef = (ResourceKey<Level>) e[0];
            long k = (long) e[1];
            VlCache.Assado atual = VlCache.get(dimRef, k);
            // A stale (velho) entry is baked again; a fresh one is skipped.
            if (atual != null && !atual.velho) continue;
            if (VlCache.ausente(dimRef, k, agora)) continue;
            ServerLevel nivel = server.m_129880_(dimRef);
            if (nivel == null) continue;
            int x = VlCalc.x(k), z = VlCalc.z(k);

            LevelChunk ja = nivel.m_7726_().m_7131_(x, z);
            if (ja != null) {
                assar(nivel, k, ja, agora);
                cota[0]++;
                Carga existente = carga(dimRef, k);
                if (existente != null) soltar(existente);
                continue;
            }

            if (carga(dimRef, k) != null) continue;
            // Hitting a load limit skips only this entry, so later entries whose chunks are
            // already loaded can still be baked.
            if (cargas >= cfg.cargasMax || cota[1] >= cfg.cargasPorTick) continue;

            Carga nova = new Carga(nivel, k, agora);
            CARGAS.computeIfAbsent(dimRef, d -> new HashMap<>()).put(k, nova);
            cargas++;
            cargasFeitas++;
            cota[1]++;

            // Without generation, no ticket is added here; tick adds it only after lerDisco
            // reports the chunk and its read neighbours as stored full chunks.
            if (podeGerar(nivel, cfg)) {
                ChunkPos pos = new ChunkPos(x, z);
                nivel.m_7726_().m_8387_(TICKET, pos, 0, pos);
                nova.ticket = true;
            } else {
                lerDisco(nivel, k, x, z, agora);
            }
        }
    }

    /**
     * Per-dimension result of podeGerar's automatic check, kept until limpar.
     */
    private static final Map<ResourceKey<Level>, Boolean> VAZIO = new HashMap<>();

    /**
     * A cfg.gerar of "sempre" or "nunca" forces the answer; any other value uses the cached
     * per-dimension check.
     */
    static boolean podeGerar(ServerLevel nivel, VlConfig.Valores cfg) {
        if ("sempre".equals(cfg.gerar)) return true;
        if ("nunca".equals(cfg.gerar)) return false;
        // Generation is only allowed for empty flat worlds not handled by the cosmos generator
        return VAZIO.computeIfAbsent(nivel.m_46472_(), d -> {
            try {
                ChunkGenerator gen = nivel.m_7726_().m_8481_();
                return gen instanceof FlatLevelSource fs
                        && fs.m_64191_().m_70401_().isEmpty()
                        && !CosmosSurfaceGeneration.owns(gen);
            } catch (RuntimeException | LinkageError ignorado) {
                // Any failure while inspecting the generator counts as not allowed, and that
                // answer is cached as well.
                return false;
            }
        });
    }

    /**
     * Reads the chunk and its 8 neighbours from storage asynchronously. The completion callback
     * may run on another thread, so it only adds to the concurrent LIDOS queue.
     */
    static void lerDisco(ServerLevel nivel, long k, int x, int z, long agora) {
        try {
            Long2LongOpenHashMap existe = EXISTE.get(nivel.m_46472_());
            long[] possiveis = new long[9];
            int n = 0;
            // Check the chunk and its 8 neighbours, skipping those recently known to exist
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    long v = VlCalc.chave(x + dx, z + dz);
                    // A key is read unless EXISTE holds an unexpired time for it. A missing key
                    // returns the map's default of 0, which is always <= agora.
                    if (existe == null || existe.get(v) <= agora) possiveis[n++] = v;
                }
            }
            // All nine are already known to exist, so success is reported without touching the
            // disk.
            if (n == 0) {
                LIDOS.add(new Object[]{nivel, k, true});
                return;
            }
            CompletableFuture<Optional<CompoundTag>>[] leituras = new CompletableFuture[n];
            for (int i = 0; i < n; i++) {
                leituras[i] = nivel.m_7726_().f_8325_.m_223454_(new ChunkPos(possiveis[i]));
            }
            int total = n;
            // If any read fails, erro is set, every result is treated as missing and found becomes
            // false.
            CompletableFuture.allOf(leituras).whenComplete((ignorado, erro) -> {
                boolean temCentro = erro == null;
                long[] achados = new long[total];
                int na = 0;
                for (int i = 0; i < total; i++) {
                    Optional<CompoundTag> r = erro == null ? leituras[i].getNow(Optional.empty()) : null;
                    // Only data whose stored type is LEVELCHUNK counts. One miss fails the check,
                    // but the keys that were found are still passed on for EXISTE.
                    boolean bom = r != null && r.isPresent() && ChunkSerializer.m_63485_(r.get())
                            == ChunkStatus.ChunkType.LEVELCHUNK;
                    if (bom) achados[na++] = possiveis[i];
                    else temCentro = false;
                }
                LIDOS.add(new Object[]{nivel, k, temCentro, Arrays.copyOf(achados, na)});
            });
        } catch (RuntimeException ignorado) {
            // A failure before the reads start reports not found, so the next tick releases the
            // load.
            LIDOS.add(new Object[]{nivel, k, false});
        }
    }

    static Carga carga(ResourceKey<Level> dim, long k) {
        Map<Long, Carga> porDim = CARGAS.get(dim);
        return porDim == null ? null : porDim.get(k);
    }

    /**
     * Decrements cargas only if the entry was still in CARGAS, and removes the ticket only if one
     * is held. A second call therefore changes nothing.
     */
    static void soltar(Carga carga) {
        Map<Long, Carga> porDim = CARGAS.get(carga.nivel.m_46472_());
        if (porDim != null && porDim.remove(carga.k) != null) cargas--;
        if (carga.ticket) {
            carga.ticket = false;
            carga.nivel.m_7726_().m_8438_(TICKET, new ChunkPos(carga.k), 0, new ChunkPos(carga.k));
        }
    }

    /**
     * Serialization buffer reused across bakes. It is dropped after a packet grows it beyond 1
     * MiB, so that capacity is not kept.
     */
    private static ByteBuf buf;

    /**
     * Serializes the packet to get its size and content hash and checks whether every section is
     * empty. It then stores the result through VlCache.guardar, which keeps the old entry when
     * hash and size match. It also clears the chunk's timeout count and updates the timing stats.
     */
    static VlCache.Assado assar(ServerLevel nivel, long k, LevelChunk chunk, long agora) {
        long t = System.nanoTime();
        ClientboundLevelChunkWithLightPacket pacote = new ClientboundLevelChunkWithLightPacket(chunk, nivel.m_5518_(), null, null);

        if (buf == null) buf = Unpooled.buffer(32 * 1024);
        buf.clear();
        pacote.m_5779_(new FriendlyByteBuf(buf));
        int len = buf.readableBytes();
        CRC.reset();
        if (buf.hasArray()) CRC.update(buf.array(), buf.arrayOffset() + buf.readerIndex(), len);
        else {
            byte[] tmp = new byte[len];
            buf.getBytes(buf.readerIndex(), tmp);
            CRC.update(tmp, 0, len);
        }
        // Content hash of the serialized packet: CRC in the low bits, length in the high bits
        long hash = CRC.getValue() ^ ((long) len << 32);
        if (buf.capacity() > 1024 * 1024) buf = null;

        boolean vazio = true;
        for (LevelChunkSection s : chunk.m_7103_()) {
            if (!s.m_188008_()) {
                vazio = false;
                break;
            }
        }

        VlCache.Assado antes = VlCache.get(nivel.m_46472_(), k);
        VlCache.Assado novo = VlCache.guardar(
                nivel.m_46472_(), k, pacote, len, hash, vazio, agora);
        // guardar returns the existing object when the content is unchanged, which counts as a
        // repeat.
        if (novo == antes) iguais++;

        Long2IntOpenHashMap mapa = DEMORAS.get(nivel.m_46472_());
        if (mapa != null) mapa.remove(k);

        long dur = System.nanoTime() - t;
        nsAssar += dur;
        if (dur > nsAssarMax) nsAssarMax = dur;
        assados++;
        return novo;
    }

    /**
     * Removes every held ticket when a server is given, ignoring errors, then resets all state and
     * counters. Clearing VAZIO makes podeGerar check each generator again.
     */
    static void limpar(MinecraftServer server) {
        for (Map<Long, Carga> porDim : CARGAS.values()) {
            for (Carga carga : porDim.values()) {
                if (carga.ticket && server != null) {
                    try {
                        carga.nivel.m_7726_().m_8438_(TICKET, new ChunkPos(carga.k), 0, new ChunkPos(carga.k));
                    } catch (RuntimeException ignorado) {
                    }
                }
            }
        }
        CARGAS.clear();
        cargas = 0;
        PEDIDOS.clear();
        LIDOS.clear();
        DEMORAS.clear();
        VAZIO.clear();
        EXISTE.clear();
        demorasN = ausentesN = cargasFeitas = iguais = assados = nsAssarMax = nsAssar = 0L;
    }

    private static final CRC32 CRC = new CRC32();
    /**
     * Number of requests considered per tick; the heap above is sized 65 to hold one extra before
     * polling.
     */
    private static final int MELHORES = 64;

}
