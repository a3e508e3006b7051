/*
 * Prepares an arena slot for a reservation through a state machine: wait for the model, wait for
 * the chunks it covers, then either confirm an existing intact copy or clear the area and paste
 * the model piece by piece. The reservation's server loop must call passo with a nanosecond
 * deadline until it returns true, and then call concluir to report the outcome. The slot's
 * persisted fields (sujeira, hash, modeloId, intacta) record how far the work got. A later task
 * uses them to decide whether to reuse, clear or paste directly.
 */
package com.dragonminez.champions.arenas.servidor;

import com.dragonminez.champions.arenas.comum.ArenasGrade;
import com.dragonminez.champions.arenas.comum.Caixa;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.phys.AABB;

/**
 * Prepara a vaga de uma reserva em etapas, avançando em fatias de tempo para não travar o servidor.
 */
final class TarefaPreparo {

    /**
     * Avisa os clientes, sem notificar vizinhos nem refazer formas.
     */
    private static final int FLAGS = 18;

    enum Etapa { MODELO, CHUNKS, VERIFICAR, LIMPAR, COLAR, FIM, FALHA }

    private final ReservaImpl reserva;
    private final VagasServico.Vaga vaga;
    private final ServerLevel nivel;
    private final RandomSource sorte = RandomSource.m_216327_();
    /**
     * Start time in milliseconds; it bounds the model wait and gives the elapsed time reported on
     * success.
     */
    private final long inicio = System.currentTimeMillis();

    private Etapa etapa = Etapa.MODELO;
    /**
     * Set once the model future completes; every stage after MODELO reads it.
     */
    private ModeloCarregado modelo;
    private Caixa pegada;
    /**
     * Wall-clock millisecond deadline for chunk loading, shared by CHUNKS, LIMPAR and COLAR.
     */
    private long prazo;
    private final LongArrayList pendentes = new LongArrayList();
    private boolean reaproveitou;
    private boolean cancelada;
    private String falha = "";

    // --- cursor da etapa LIMPAR (entre passos) ---
    private Caixa area;
    /**
     * Chunk columns of the area being cleared, walked in order through coluna; secao and indice
     * resume inside a column.
     */
    private List<int[]> colunas;
    private int coluna;
    private int secao;
    /**
     * A value of -1 means the current section has not yet been checked for being all air; 0 or
     * more is the next block within the clipped section.
     */
    private int indice = -1;
    /**
     * Ensures non-player entities are removed only once per cleaning, even though limpar runs over
     * many calls.
     */
    private boolean entidadesFora;

    // --- cursor da etapa COLAR ---
    private final BlockPos origem;
    private int pedaco;
    /**
     * Ensures the slot is marked dirty and persisted only once, on the first call to colar.
     */
    private boolean colagemMarcada;

    TarefaPreparo(ReservaImpl reserva, VagasServico.Vaga vaga, ServerLevel nivel) {
        this.reserva = reserva;
        this.vaga = vaga;
        this.nivel = nivel;
        this.origem = reserva.origem();
    }

    boolean limpando() {
        return etapa == Etapa.LIMPAR;
    }

    Etapa etapa() {
        return etapa;
    }

    void cancelar() {
        this.cancelada = true;
    }

    void falhar(String motivo) {
        this.etapa = Etapa.FALHA;
        this.falha = motivo;
    }

    /**
     * Informa a reserva do desfecho, salvo se a tarefa foi cancelada.
     */
    void concluir() {
        // A cancelled task reports nothing, so the reservation keeps whatever state the canceller
        // gave it.
        if (cancelada) return;
        if (etapa == Etapa.FIM) {
            reserva.ficarPronta(reaproveitou, System.currentTimeMillis() - inicio);
        } else {
            // An empty reason, for example from a failure never named, falls back to "preparo".
            reserva.falhar(falha.isEmpty() ? "preparo" : falha);
        }
    }

    /**
     * Avança o trabalho até o instante limite em nanossegundos; devolve true quando terminou ou foi cancelado.
     */
    boolean passo(long ateNanos) {
        // Runs at least one step even if the deadline has already passed. A step that returns
        // false ends the call and leaves the stage and cursors for the next call.
        do {
            if (cancelada) return true;
            switch (etapa) {
                case MODELO -> {
                    if (!modeloPronto()) return etapa == Etapa.FALHA;
                }
                case CHUNKS -> {
                    if (!chunksProntos()) return etapa == Etapa.FALHA;
                }
                case VERIFICAR -> verificar();
                case LIMPAR -> {
                    if (!limpar(ateNanos)) return etapa == Etapa.FALHA;
                }
                case COLAR -> {
                    if (!colar(ateNanos)) return etapa == Etapa.FALHA;
                }
                // FIM and FALHA land here, so reaching either ends the call with true.
                default -> {
                    return true;
                }
            }
        } while (System.nanoTime() < ateNanos || etapa == Etapa.FIM || etapa == Etapa.FALHA
                || etapa == Etapa.VERIFICAR);
        return false;
    }

    /**
     * Aguarda o modelo carregar e então passa a esperar os chunks da pegada.
     */
    private boolean modeloPronto() {
        CompletableFuture<ModeloCarregado> f = reserva.futuroModelo();
        if (!f.isDone()) {
            // Uses the chunk-wait setting as the limit for the model too, measured from task
            // creation.
            if (System.currentTimeMillis() - inicio > ArenasConfig.get().esperaChunksSegundos * 1000L) {
                falhar("modelo_demorou");
            }
            return false;
        }
        try {
            modelo = f.join();
        } catch (CompletionException | CancellationException e) {
            ArenasArquivos.LOG.warn("[Arenas] reserva {}: estrutura de {} ilegível: {}",
                    reserva.id(), reserva.modeloId(),
                    e.getCause() == null ? e.toString() : e.getCause().toString());
            falhar("modelo_ilegivel");
            return false;
        }
        pegada = ArenasGrade.pegada(vaga.indice, modelo.tamX, modelo.tamY, modelo.tamZ);
        // Chunks covering old dirt must also be loaded, since that dirt may be cleared.
        Caixa tudo = vaga.sujeira == null ? pegada : pegada.uniao(vaga.sujeira);
        esperarChunks(tudo);
        this.etapa = Etapa.CHUNKS;
        return true;
    }

    private void esperarChunks(Caixa c) {
        VagasServico.segurar(nivel, vaga, c);
        pendentes.clear();
        for (int[] ch : ArenasGrade.Faixa.de(c).chunks()) {
            // Each pending chunk is stored as a packed long and unpacked again in chunksProntos.
            pendentes.add(ChunkPos.m_45589_(ch[0], ch[1]));
        }
        prazo = System.currentTimeMillis() + ArenasConfig.get().esperaChunksSegundos * 1000L;
    }

    private boolean chunksProntos() {
        // Iterates backwards so removing an entry does not shift the entries still to be checked.
        for (int i = pendentes.size() - 1; i >= 0; i--) {
            long k = pendentes.getLong(i);
            if (nivel.m_7726_().m_7131_(ChunkPos.m_45592_(k), ChunkPos.m_45602_(k)) != null) {
                pendentes.removeLong(i);
            }
        }
        if (!pendentes.isEmpty()) {
            if (System.currentTimeMillis() > prazo) falhar("chunks");
            return false;
        }
        // Three cases. An intact slot with the same model hash is only verified. A slot with no
        // dirt and an empty hash is empty and is pasted directly. Anything else is cleared first,
        // using the recorded dirt or, without it, the margin around the footprint.
        if (vaga.intacta && modelo.hash.equals(vaga.hash)) {
            this.etapa = Etapa.VERIFICAR;
        } else if (vaga.sujeira == null && vaga.hash.isEmpty()) {
            this.etapa = Etapa.COLAR;
        } else {
            comecarLimpeza(vaga.sujeira != null ? vaga.sujeira : margem(pegada));
        }
        return true;
    }

    private Caixa margem(Caixa c) {
        return ArenasGrade.sujeira(c, ArenasConfig.get().margemLimpeza);
    }

    /**
     * Confere as amostras do modelo contra os blocos do mundo; qualquer diferença manda limpar.
     */
    private void verificar() {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (ModeloCarregado.Amostra a : modelo.amostras) {
            m.m_122178_(origem.m_123341_() + a.x(), origem.m_123342_() + a.y(), origem.m_123343_() + a.z());
            BlockState s = nivel.m_8055_(m);
            // A null sampled state means the model expects air at that spot; otherwise the block
            // state must be the identical object.
            boolean ok = a.estado() == null ? s.m_60795_() : s == a.estado();
            if (!ok) {
                if (ArenasConfig.get().depurar) {
                    ArenasArquivos.LOG.info("[Arenas] vaga {}: cópia de {} alterada em {} ({} ≠ {}); limpando e colando de novo",
                            vaga.indice, modelo.id, m.m_7949_(), s, a.estado());
                }
                vaga.intacta = false;
                // The margin is added to any earlier dirt, so the cleared area covers both the old
                // copy and the new footprint.
                Caixa suja = vaga.sujeira == null ? margem(pegada) : vaga.sujeira.uniao(margem(pegada));
                vaga.sujeira = suja;
                comecarLimpeza(suja);
                return;
            }
        }
        this.reaproveitou = true;
        this.etapa = Etapa.FIM;
    }

    // ------------------------------------------------------------------
    // Limpeza
    // ------------------------------------------------------------------

    private void comecarLimpeza(Caixa c) {
        this.area = c;
        // esperarChunks holds the chunks and resets the deadline. The pending list is then emptied
        // because limpar checks each column's chunk itself as it reaches it.
        esperarChunks(c.uniao(pegada));
        pendentes.clear();
        this.colunas = ArenasGrade.Faixa.de(c).chunks();
        this.coluna = 0;
        // Right shift gives the section index with floor division, so minY -10 gives section -1.
        this.secao = c.minY() >> 4;
        this.indice = -1;
        this.entidadesFora = false;
        this.etapa = Etapa.LIMPAR;
    }

    /**
     * Apaga a área bloco a bloco, seção por seção, retomando de onde parou; seções só de ar são puladas.
     */
    private boolean limpar(long ateNanos) {
        if (!entidadesFora) {
            entidadesFora = true;
            AABB caixa = new AABB(
                    area.minX(), area.minY(), area.minZ(),
                    area.maxX() + 1, area.maxY() + 1, area.maxZ() + 1);
            for (Entity e : nivel.m_6249_((Entity) null, caixa, e -> !(e instanceof Player))) {
                e.m_146870_();
            }
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int secMax = area.maxY() >> 4;
        while (coluna < colunas.size()) {
            int[] c = colunas.get(coluna);
            LevelChunk ch = nivel.m_7726_().m_7131_(c[0], c[1]);
            if (ch == null) {
                if (System.currentTimeMillis() > prazo) falhar("chunks");
                return false;
            }
            // Clips the area to this chunk. For chunk x=3 (blocks 48..63) and area minX 50, x0 is
            // 50 and x1 is min(area maxX, 63).
            int x0 = Math.max(area.minX(), c[0] << 4);
            int x1 = Math.min(area.maxX(), (c[0] << 4) + 15);
            int z0 = Math.max(area.minZ(), c[1] << 4);
            int z1 = Math.min(area.maxZ(), (c[1] << 4) + 15);
            while (secao <= secMax) {
                int si = ch.m_151566_(secao);
                if (si < 0 || si >= ch.m_151559_()) {
                    // Seção acima ou abaixo do mundo: nada a apagar.
                    secao++;
                    indice = -1;
                    continue;
                }
                LevelChunkSection sec = ch.m_183278_(si);
                if (indice < 0) {
                    // A section found all air is skipped without per-block work. Once indice is 0
                    // or more the check is not repeated when resuming mid-section.
                    if (sec.m_188008_()) {
                        secao++;
                        continue;
                    }
                    indice = 0;
                }
                int y0 = Math.max(area.minY(), secao << 4);
                int y1 = Math.min(area.maxY(), (secao << 4) + 15);
                int w = x1 - x0 + 1;
                int d = z1 - z0 + 1;
                int h = y1 - y0 + 1;
                int total = w * d * h;
                while (indice < total) {
                    // Decodes indice with x fastest, then z, then y. With w=16 and d=16, indice
                    // 300 gives lx 12, lz 2 and ly 1.
                    int lx = indice % w;
                    int resto = indice / w;
                    int lz = resto % d;
                    int ly = resto / d;
                    m.m_122178_(x0 + lx, y0 + ly, z0 + lz);
                    BlockState s = sec.m_62982_(m.m_123341_() & 15, m.m_123342_() & 15, m.m_123343_() & 15);
                    if (!s.m_60795_()) {
                        apagar(m, s);
                    }
                    indice++;
                    // The clock is read only every 256 blocks to keep the per-block cost low;
                    // indice has already advanced, so the next call resumes at the following
                    // block.
                    if ((indice & 255) == 0 && System.nanoTime() >= ateNanos) {
                        return false; // sem tempo: retoma no próximo bloco
                    }
                }
                indice = -1;
                secao++;
            }
            // Each new column restarts at the area's lowest section.
            secao = area.minY() >> 4;
            coluna++;
            if (System.nanoTime() >= ateNanos && coluna < colunas.size()) return false;
        }
        // Descarta os ticks agendados de blocos e fluidos na área limpa.
        BoundingBox bb = new BoundingBox(area.minX(), area.minY(), area.minZ(),
                area.maxX(), area.maxY(), area.maxZ());
        nivel.m_183326_().m_193234_(bb);
        nivel.m_183324_().m_193234_(bb);

        // Resets the slot to empty and persists it before pasting, so an interruption now leads
        // straight to pasting rather than clearing again.
        vaga.sujeira = null;
        vaga.hash = "";
        vaga.modeloId = "";
        vaga.intacta = false;
        VagasServico.persistir();
        this.etapa = Etapa.COLAR;
        return true;
    }

    /**
     * Apaga um bloco; a entidade de bloco é esvaziada antes para não derrubar o conteúdo.
     */
    private void apagar(BlockPos.MutableBlockPos m, BlockState s) {
        // Only states that carry a block entity are looked up, which avoids a lookup for plain
        // blocks.
        if (s.m_155947_()) {
            BlockEntity be = nivel.m_7702_(m);
            if (be != null) {
                Clearable.m_18908_(be);
            }
        }
        nivel.m_7731_(m, Blocks.f_50016_.m_49966_(), FLAGS);
    }

    // ------------------------------------------------------------------
    // Colagem
    // ------------------------------------------------------------------

    /**
     * Cola os blocos do modelo pedaço a pedaço, até o instante limite.
     */
    private boolean colar(long ateNanos) {
        if (!colagemMarcada) {
            colagemMarcada = true;
            // Marca a vaga como suja antes de colar, para que uma interrupção leve a limpar de novo.
            vaga.hash = "";
            vaga.intacta = false;
            vaga.modeloId = modelo.id;
            // The recorded dirt covers the footprint plus margin, matching what a later cleaning
            // would remove.
            vaga.sujeira = margem(pegada);
            VagasServico.persistir();
        }
        while (pedaco < modelo.pedacos.size()) {
            ModeloCarregado.Pedaco p = modelo.pedacos.get(pedaco);
            BoundingBox bb = p.caixaMundo(origem);
            // Only the chunk at the piece's minimum corner is checked before placing that piece.
            if (nivel.m_7726_().m_7131_(bb.m_162395_() >> 4, bb.m_162398_() >> 4) == null) {
                if (System.currentTimeMillis() > prazo) falhar("chunks");
                return false;
            }
            StructurePlaceSettings st = new StructurePlaceSettings()
                    .m_74392_(true)
                    .m_74402_(true)
                    .m_163782_(false)
                    .m_74405_(false)
                    .m_74381_(bb);
            // Placement is limited to the piece's box, so each call writes one piece; scheduled
            // ticks inside that box are then discarded.
            p.molde().m_230328_(nivel, origem, origem, st, sorte, FLAGS);
            nivel.m_183326_().m_193234_(bb);
            nivel.m_183324_().m_193234_(bb);
            pedaco++;
            // After the last piece it does not yield, so the slot is marked finished in the same
            // call.
            if (pedaco < modelo.pedacos.size() && System.nanoTime() >= ateNanos) {
                return false;
            }
        }
        // Only now is the hash stored and the slot marked intact, so a later task with the same
        // model can go straight to VERIFICAR.
        vaga.hash = modelo.hash;
        vaga.modeloId = modelo.id;
        vaga.intacta = true;
        VagasServico.persistir();
        this.etapa = Etapa.FIM;
        return true;
    }
}
