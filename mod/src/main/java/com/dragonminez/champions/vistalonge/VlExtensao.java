package com.dragonminez.champions.vistalonge;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * A detecção da região de uma build: chunk a chunk a partir do ponto. Chunk em memória
 * classifica logo; senão lê-se o NBT do disco e olha-se a paleta sem carregar o chunk.
 */
final class VlExtensao {
    /** Leituras de disco em voo, no máximo, somando todas as detecções. */
    static final int EM_VOO_MAX = 16;
    /** Chunks tratados por tick, no máximo. */
    static final int NOVOS_POR_TICK = 64;
    /** Sem o disco responder em 60 s, a detecção é dada por parada. */
    static final long PRAZO_MS = 60_000;

    private VlExtensao() {}

    /** Uma detecção em curso; as respostas do disco chegam a {@link #lidos}. */
    static final class Busca {
        final String id;
        final ResourceKey<Level> dim;
        final ServerLevel nivel;
        final VlRegiao regiaoInicio;
        final boolean nova;
        final int cx, cz;
        final int raioMax, folga, salto, teto, maxChunks;
        final Set<String> ar;
        final LongOpenHashSet vistos = new LongOpenHashSet();
        final LongArrayFIFOQueue fila = new LongArrayFIFOQueue();
        /**
         * Replies arrive from the read's completion callback, which can run on another thread, so
         * this queue is concurrent. Each entry is {chunk key, 1 if not empty else 0}.
         */
        final ConcurrentLinkedQueue<long[]> lidos = new ConcurrentLinkedQueue<>();
        /**
         * Counts reads that have been launched but whose reply has not yet been taken from lidos.
         */
        int emVoo;
        int naoVazios;
        int lidosN;
        boolean estourou, encostou;
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        final long t0 = System.nanoTime();
        long ultimaRespostaMs;

        Busca(String id, ServerLevel nivel, VlRegiao inicio, boolean nova, int cx, int cz,
              int raioMax, int folga, int salto, int teto, int maxChunks, Set<String> ar) {
            this.id = id;
            this.nivel = nivel;
            this.dim = nivel == null ? null : nivel.m_46472_();
            this.regiaoInicio = inicio;
            this.nova = nova;
            this.cx = cx;
            this.cz = cz;
            this.raioMax = raioMax;
            this.folga = folga;
            this.salto = salto;
            this.teto = teto;
            this.maxChunks = maxChunks;
            this.ar = ar;
            this.ultimaRespostaMs = System.currentTimeMillis();
        }
    }

    static final List<Busca> BUSCAS = new ArrayList<>();
    /** Leituras de disco em voo, somando todas as detecções. */
    static int emVooTotal;

    /** Blocos que contam como ar. */
    static Set<String> ar() {
        // Built on the first call and then reused. The three air names are added by hand, so they
        // count as air even if the registry check skipped them.
        Set<String> s = AR;
        if (s == null) {
            Set<String> c = new HashSet<>();
            for (Block b : BuiltInRegistries.f_256975_) {
                try {
                    if (b.m_49966_().m_60795_()) c.add(BuiltInRegistries.f_256975_.m_7981_(b).toString());
                } catch (RuntimeException ignorada) {
                    // Bloco que falha ao ser consultado: não conta como ar.
                }
            }
            c.add("minecraft:air");
            c.add("minecraft:cave_air");
            c.add("minecraft:void_air");
            AR = s = Collections.unmodifiableSet(c);
        }
        return s;
    }

    private static Set<String> AR;

    /** Começa (ou recomeça) a detecção em volta do ponto. */
    static void comecar(String id, ServerLevel n, VlRegiao inicio, boolean nova,
                        int cx, int cz, int raioMax, int folga, int salto, int teto) {
        // Cancelling first keeps at most one detection per id and returns its pending reads to the
        // global count.
        cancelar(id);
        Busca b = new Busca(id, n, inicio, nova, cx, cz, raioMax, folga, salto, teto,
                VlConfig.get().maxChunksPorVista, ar());
        semear(b);
        BUSCAS.add(b);
    }

    /** Põe na fila o quadrado de lado 2 * salto + 1 em volta do ponto. */
    static void semear(Busca b) {
        // With salto 1, this queues the 3x3 chunks around (cx, cz). Seeds pass uniao=false, so
        // reaching the radius here never sets encostou.
        for (int dx = -b.salto; dx <= b.salto; dx++) {
            for (int dz = -b.salto; dz <= b.salto; dz++) por(b, b.cx + dx, b.cz + dz, false);
        }
    }

    /** Pára a detecção desta vista. */
    static void cancelar(String id) {
        for (Iterator<Busca> it = BUSCAS.iterator(); it.hasNext(); ) {
            Busca b = it.next();
            if (!b.id.equals(id)) continue;
            emVooTotal -= b.emVoo;
            it.remove();
        }
        if (emVooTotal < 0) emVooTotal = 0;
    }

    /** Um chunk à conta: dentro do raio e do teto, e não visto ainda, vai à fila. */
    static void por(Busca b, int x, int z, boolean uniao) {
        if (VlCalc.cheb(x, z, b.cx, b.cz) > b.raioMax) {
            // Fora do raio: a build encosta no limite.
            if (uniao) b.encostou = true;
            return;
        }
        // Once vistos reaches teto, no new chunk is taken even inside the radius. terminar reports
        // this as stopping at the read ceiling.
        if (b.vistos.size() >= b.teto) return; // teto de leituras atingido
        long c = VlCalc.chave(x, z);
        // add returns false for a chunk already seen, so each chunk is queued at most once.
        if (b.vistos.add(c)) b.fila.enqueue(c);
    }

    /**
     * Uma volta por tick: recebe as respostas do disco, pára as detecções cujo mundo
     * mudou ou cujo disco não responde, e lança mais leituras até aos limites.
     */
    static void tick() {
        if (BUSCAS.isEmpty()) return;
        long agora = System.currentTimeMillis();
        int disparosNoTick = 0;
        for (Iterator<Busca> it = BUSCAS.iterator(); it.hasNext(); ) {
            Busca b = it.next();
            ServerLevel cur = VlServico.servidor == null ? null : VlServico.servidor.m_129880_(b.dim);
            // Stops if the level for the dimension is no longer the object captured at the start.
            // It also stops if reads are pending and no reply came within PRAZO_MS. With no reads
            // pending, the timeout does not apply.
            if (cur != b.nivel || (b.emVoo > 0 && agora - b.ultimaRespostaMs > PRAZO_MS)) {
                emVooTotal -= b.emVoo;
                it.remove();
                VlServico.LOG.warn("[VistaLonge] {}: detecção parada ({}; {} lidos)", b.id,
                        cur != b.nivel ? "o mundo foi descarregado" : "o disco não respondeu em 60 s", b.lidosN);
                VlVista v = VistaLonge.vista(b.id);
                // The view is touched only while it still holds the region this detection started
                // from.
                if (v != null && v.regiao.igual(b.regiaoInicio)) {
                    v.aviso = "detecção parada";
                    if (b.nova) VistaLonge.desligar(b.id);
                }
                continue;
            }
            long[] r;
            // Replies are drained before new reads go out, so slots freed here are reused in the
            // same tick.
            while ((r = b.lidos.poll()) != null) {
                b.emVoo--;
                emVooTotal--;
                b.lidosN++;
                b.ultimaRespostaMs = agora;
                if (r[1] == 1) achou(b, VlCalc.x(r[0]), VlCalc.z(r[0]));
            }
            // After an overflow, queued chunks are dropped. Replies already pending still drain,
            // and the detection ends once emVoo reaches 0.
            if (b.estourou) b.fila.clear();
            // EM_VOO_MAX caps disk reads across all detections. NOVOS_POR_TICK caps chunks per
            // tick across all detections.
            while (!b.fila.isEmpty() && emVooTotal < EM_VOO_MAX && disparosNoTick < NOVOS_POR_TICK) {
                long chave = b.fila.dequeueLong();
                int x = VlCalc.x(chave), z = VlCalc.z(chave);
                LevelChunk em = b.nivel.m_7726_().m_7131_(x, z);
                // Counted before the branch, so chunks found in memory also use up the per-tick
                // quota.
                disparosNoTick++;
                if (em != null) {
                    // Chunk já em memória: não vazio se alguma secção tem blocos.
                    b.lidosN++;
                    boolean n = false;
                    for (LevelChunkSection s : em.m_7103_()) if (!s.m_188008_()) { n = true; break; }
                    if (n) achou(b, x, z);
                    if (b.estourou) {
                        b.fila.clear();
                        break;
                    }
                    continue;
                }
                // Chunk fora de memória: lê o NBT do disco; a resposta chega a lidos.
                if (b.emVoo == 0) b.ultimaRespostaMs = agora;
                b.emVoo++;
                emVooTotal++;
                final Set<String> arv = b.ar;
                // The callback only adds to lidos. The counters change when tick drains it.
                try {
                    b.nivel.m_7726_().f_8325_.m_223454_(new ChunkPos(x, z)).whenComplete((opt, err) ->
                            b.lidos.add(new long[]{chave, err == null && opt != null && opt.isPresent()
                                    && naoVazio(opt.get(), arv) ? 1 : 0}));
                } catch (RuntimeException e) {
                    // A read that throws at once is queued as an empty reply, so emVoo still comes
                    // back down.
                    b.lidos.add(new long[]{chave, 0}); // falhou a leitura: conta como vazio
                }
            }
            // Done only when nothing is queued and no read is pending.
            if (b.fila.isEmpty() && b.emVoo == 0) {
                it.remove();
                terminar(b);
            }
        }
        if (emVooTotal < 0) emVooTotal = 0;
    }

    /**
     * Um chunk não vazio: alarga o retângulo da build e põe os vizinhos na fila. Se o
     * retângulo com folga passar de maxChunks, a detecção estoura.
     */
    static void achou(Busca b, int x, int z) {
        b.naoVazios++;
        b.minX = Math.min(b.minX, x);
        b.maxX = Math.max(b.maxX, x);
        b.minZ = Math.min(b.minZ, z);
        b.maxZ = Math.max(b.maxZ, z);
        // Computed in long, with folga on each side. Example: x 0..9, z 0..4, folga 8 gives
        // (10+16)*(5+16) = 546 chunks, compared against maxChunks.
        if ((long) (b.maxX - b.minX + 1 + 2 * b.folga) * (b.maxZ - b.minZ + 1 + 2 * b.folga)
                > b.maxChunks) {
            b.estourou = true;
            return;
        }
        // Neighbours are queued with uniao=true, so one outside raioMax marks the build as
        // touching the limit.
        for (int dx = -b.salto; dx <= b.salto; dx++) {
            for (int dz = -b.salto; dz <= b.salto; dz++) por(b, x + dx, z + dz, true);
        }
    }

    /** True se alguma paleta do chunk tem um bloco fora da lista do ar. */
    static boolean naoVazio(CompoundTag root, Set<String> arv) {
        // 9 = lista, 10 = composto
        if (root.m_128425_("sections", 9)) {
            return paletas(root.m_128437_("sections", 10), "block_states", "palette", arv);
        }
        // Second layout: a "Level" compound whose "Sections" hold "Palette" directly, with no
        // "block_states" wrapper.
        if (root.m_128425_("Level", 10)) {
            CompoundTag n = root.m_128469_("Level");
            if (n.m_128425_("Sections", 9)) {
                return paletas(n.m_128437_("Sections", 10), null, "Palette", arv);
            }
        }
        return false; // formato sem secções reconhecidas: conta como vazio
    }

    private static boolean paletas(ListTag secoes, String wrap, String chave, Set<String> arv) {
        for (int i = 0; i < secoes.size(); i++) {
            CompoundTag sec = secoes.m_128728_(i);
            ListTag pal = (wrap == null ? sec : sec.m_128469_(wrap)).m_128437_(chave, 10);
            for (int j = 0; j < pal.size(); j++) {
                String n = pal.m_128728_(j).m_128461_("Name");
                // An empty Name is skipped rather than counted as a block.
                if (!n.isEmpty() && !arv.contains(n)) return true;
            }
        }
        return false;
    }

    /** Fecha a detecção e instala a região (ou avisa porque não). */
    private static void terminar(Busca b) {
        long ms = (System.nanoTime() - b.t0) / 1_000_000;
        VlVista v = VistaLonge.vista(b.id);
        // The result is dropped if the view was removed, changed dimension, or got a different
        // region since the start.
        if (v == null || !b.dim.equals(v.dimKey) || !v.regiao.igual(b.regiaoInicio)) {
            VlServico.LOG.info("[VistaLonge] {}: a vista mudou ou sumiu durante a detecção ({} lidos em {} ms): resultado descartado",
                    b.id, b.lidosN, ms);
            return;
        }
        if (b.naoVazios == 0 || b.estourou) {
            v.aviso = b.naoVazios == 0
                    ? "detecção: nenhum chunk não vazio em volta do ponto"
                    : "detecção: a build passa de " + b.maxChunks + " chunks (maxChunksPorVista) — a região não mudou";
            VlServico.LOG.warn("[VistaLonge] {}: {} ({} lidos em {} ms){}", b.id, v.aviso, b.lidosN, ms,
                    b.nova ? "; a vista fica desligada" : "; fica a região de antes");
            // A new view with no usable result is switched off. An existing view keeps its earlier
            // region.
            if (b.nova) VistaLonge.desligar(b.id);
            return;
        }
        // folga is added back on every side. Example: build chunks 3..7 with folga 2 give 1..9.
        VlRegiao nova = new VlRegiao(b.nivel.m_46472_().m_135782_().toString(),
                b.minX - b.folga, b.minZ - b.folga, b.maxX + b.folga, b.maxZ + b.folga);
        String erro = VistaLonge.definir(b.id, nova, null);
        if (!erro.isEmpty()) {
            v.aviso = "detecção: " + erro;
            VlServico.LOG.warn("[VistaLonge] {}: extensão {} não definida: {}", b.id, nova.texto(), erro);
            if (b.nova) VistaLonge.desligar(b.id);
            return;
        }
        boolean teteou = b.vistos.size() >= b.teto;
        v.aviso = b.encostou
                ? "detecção: a build encosta no raio máximo (" + (b.raioMax * 16) + " blocos) — pode estar cortada"
                : teteou ? "detecção: parou no teto de leituras (" + b.teto + ")" : "";
        // Sem raio escolhido (ou com raio automático): calcula-o do tamanho da build.
        if (v.raio == 0 || v.raioAuto) {
            v.raio = VlCalc.raioDaBuild(nova.largura(), nova.altura(), VlConfig.get().raioMax);
            v.raioAuto = true;
        }
        // Vista ligada: marca a região nova para voltar a ser assada.
        if (v.ligada && VlConfig.get().reassarAoLigar) VlCache.envelhecer(nova, v.dimKey);
        VlServico.LOG.info("[VistaLonge] {}: extensão = {} ({} chunks não vazios, {} lidos em {} ms){}",
                b.id, nova.texto(), b.naoVazios, b.lidosN, ms,
                v.aviso.isEmpty() ? "" : " — " + v.aviso);
    }

    /** Estado da detecção desta vista, ou vazio se não há nenhuma. */
    static String estado(String id) {
        for (Busca b : BUSCAS) {
            if (b.id.equals(id)) return "detectando (" + b.lidosN + " lidos, " + b.naoVazios + " não vazios)";
        }
        return "";
    }

    static void limpar() {
        BUSCAS.clear();
        emVooTotal = 0;
    }
}
