/*
 * Keeps the client-side state of one arena piece and moves it through a chain of steps. First a
 * background scan collects packed block keys whose cell centres fall inside the resolved shape.
 * Then the non-air blocks are snapshotted and the cut faces, seams and tops are derived from them.
 * That snapshot is rendered into per-layer vertex buffers in time-budgeted slices, and malhas adds
 * the cut, seam and abyss buffers. The calls must come in this order: temMembros fills membros,
 * which chunksCarregados and fotografar read, and fotografar fills posicoes and ref, which assar
 * reads. A single static slot, assando, plus shared BufferBuilders, lets only one piece bake at a
 * time. All mesh coordinates are relative to ref.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmArenaCalc;
import com.dragonminez.champions.colheita.amanhecer.AmArenaMascara;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

/** Estado de cliente de uma peça da arena: pertinência async, fotografia, malha e assador. */
final class AmArenaPeca {

    /**
     * P is the fixed piece definition; R is the resolution handed to the latest pertinencia call
     * and is read by fotografar and malhas.
     */
    final AmArenaCalc.Peca P;
    AmArenaCalc.Resolvida R;
    /**
     * quadro keeps the key passed to pertinencia; fx and fz are the two direction components that
     * rotate show offsets into world offsets.
     */
    String quadro = ""; double fx, fz;

    // Pertinência: varredura em background que gera a máscara; a fotografia do mundo
    // espera os chunks em volta estarem carregados.
    CompletableFuture<long[]> fut; long[] membros; boolean foto, pronta, vazia, falhou;

    // Fotografia: cada bloco da máscara como está no mundo do cliente.
    final List<BlockPos> posicoes = new ArrayList<>();
    /**
     * estados is parallel to posicoes, index for index; bes holds only the block entities that
     * have a renderer.
     */
    final List<BlockState> estados = new ArrayList<>();
    final List<BlockEntity> bes = new ArrayList<>();
    /**
     * naoAr holds the packed keys of the non-air members, in the same order as posicoes.
     */
    long[] naoAr;
    /**
     * caixa is the non-air bounding box padded by one block (min xyz, then max xyz); faces packs
     * 13 floats per face in the layout that face builds.
     */
    int[] caixa; BlockPos ref; float[] faces = new float[0];
    /**
     * costuras packs 7 floats per seam and topos 3 per top; cxm, cym and czm are the bounding-box
     * centre relative to ref.
     */
    int nFaces; float[] costuras = new float[0]; int nCost; float[] topos = new float[0]; int nTopos; float cxm, cym, czm;
    int assado; boolean ativa, solta, mascarada; double cauda = Double.NaN, ligouEm = Double.NaN;

    // Ligação: pose corrente, matriz de rotação 3×3 e translação.
    AmArenaCalc.Pose pose = AmArenaCalc.Pose.ZERO;
    float[] cor = {0.7f, 0.4f, 1.2f};
    /**
     * rot starts as the 3×3 identity and trans as zero, so an unset pose leaves vertices unmoved.
     */
    final double[] rot = {1, 0, 0, 0, 1, 0, 0, 0, 1}, trans = new double[3];

    // Malha: buffers por camada de render + cortes, costura e abismo.
    final VertexBuffer[] vb = new VertexBuffer[5];
    /**
     * Each of these stays null until malhas builds it, and again after liberar; only discs get
     * vbAbismo and abismoY.
     */
    VertexBuffer vbCortePeca, vbCorteBuraco, vbCostura, vbAbismo; float abismoY;
    /**
     * abismoC is the abyss centre relative to ref, set only for discs.
     */
    double[] abismoC = new double[3];

    AmArenaPeca(AmArenaCalc.Peca P) { this.P = P; }

    /** Libera os buffers, guarda a resolução e dispara a pertinência em background. */
    void pertinencia(AmArenaCalc.Resolvida r, double ox, double oy, double oz, double fx, double fz, String chave) {
        // The key is kept so a caller can compare it with a later one.
        R = r; quadro = chave; this.fx = fx; this.fz = fz;
        // liberar runs first so the old GPU buffers are closed and any bake of this piece stops;
        // setting membros to null makes temMembros wait for the new future.
        liberar(); foto = false; pronta = false; vazia = false; membros = null; falhou = false;
        // Integer origin of the scan; the 1e-6 lifts a height such as 63.9999999 to 64 before
        // flooring, so rounding noise does not drop a whole layer.
        final int X0 = (int) Math.floor(ox), Y0 = (int) Math.floor(oy + 1e-6), Z0 = (int) Math.floor(oz);
        // cx is the shape's box in show space, with the minimum x, y, z at 0..2 and the maximum at
        // 3..5.
        double[] cx = r.caixa();
        this.fut = CompletableFuture.supplyAsync(() -> {
            int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
            int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
            // Each of the eight box corners is visited: bit 0 picks the x extreme, bit 1 y, and
            // bit 2 z.
            for (int i = 0; i < 8; i++) {
                double sx = (i & 1) == 0 ? cx[0] : cx[3], sy = (i & 2) == 0 ? cx[1] : cx[4], sz = (i & 4) == 0 ? cx[2] : cx[5];
                // Rotates the corner into world-aligned offsets; with fx = 0 and fz = 1 a corner
                // (sx, sz) = (2, 3) maps to wx = -2, wz = 3.
                double wx = -fz * sx + fx * sz, wz = fx * sx + fz * sz;
                // Each bound is padded by one block, so cells whose centre lies just inside the
                // shape near the box edge are still scanned.
                x0 = Math.min(x0, (int) Math.floor(wx) - 1); x1 = Math.max(x1, (int) Math.ceil(wx) + 1);
                z0 = Math.min(z0, (int) Math.floor(wz) - 1); z1 = Math.max(z1, (int) Math.ceil(wz) + 1);
                y0 = Math.min(y0, (int) Math.floor(sy) - 1); y1 = Math.max(y1, (int) Math.ceil(sy) + 1);
            }
            // The key buffer starts at 1024 entries and doubles when full (1024, 2048, 4096, ...).
            long[] buf = new long[1024];
            int n = 0;
            double[] c = new double[3];
            // Scans every integer offset in the padded box; centroShow writes that cell's
            // show-space centre into c, and pertence decides membership from it.
            for (int dy = y0; dy <= y1; dy++) for (int dz = z0; dz <= z1; dz++) for (int dx = x0; dx <= x1; dx++) {
                AmArenaCalc.centroShow(dx, dy, dz, fx, fz, c);
                if (r.pertence(c[0], c[1], c[2])) {
                    if (n == buf.length) buf = Arrays.copyOf(buf, n * 2);
                    // Keys hold absolute world block coordinates, the origin plus the offset.
                    buf[n++] = AmArenaMascara.chave(X0 + dx, Y0 + dy, Z0 + dz);
                }
            }
            // Trims the buffer to the n keys actually found.
            return Arrays.copyOf(buf, n);
        });
    }

    /** Fecha a pertinência quando a rodada async terminou; true quando já há máscara (viva ou vazia). */
    boolean temMembros() {
        // Once collected, the mask is cached and the future is no longer consulted.
        if (membros != null) return true;
        if (fut == null || !fut.isDone()) return false;
        // join does not block here because isDone was checked first. A failure becomes an empty
        // mask with falhou set, so the caller still gets true and does not poll forever.
        try { membros = fut.join(); } catch (RuntimeException e) {
            membros = new long[0]; falhou = true;
            AmCliente.LOG.warn("[Amanhecer] arena: a pertinência da peça {} falhou: {}", P.id, e.toString());
        }
        // Clearing fut means later calls take the cached branch above.
        fut = null;
        return true;
    }

    /**
     * These read coordinates back from the keys built by AmArenaMascara.chave, so both sides must
     * use the same packing.
     */
    static int px(long k) { return BlockPos.m_121983_(k); }
    static int py(long k) { return BlockPos.m_122008_(k); }
    static int pz(long k) { return BlockPos.m_122015_(k); }

    /** Todo chunk em volta dos membros está carregado no cliente (com um bloco de margem). */
    boolean chunksCarregados(ClientLevel L) {
        // A missing or empty mask reports false, so an empty piece never reaches fotografar
        // through this check.
        if (membros == null || membros.length == 0) return false;
        int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (long k : membros) {
            x0 = Math.min(x0, px(k)); x1 = Math.max(x1, px(k));
            z0 = Math.min(z0, pz(k)); z1 = Math.max(z1, pz(k));
        }
        // Chunk indices come from an arithmetic shift by 4, which also works for negatives: x0 =
        // -1 gives (-2) >> 4 = -1, and x1 = 15 gives 16 >> 4 = 1. The one-block margin covers the
        // neighbours that fotografar reads.
        for (int cx = (x0 - 1) >> 4; cx <= (x1 + 1) >> 4; cx++)
            for (int cz = (z0 - 1) >> 4; cz <= (z1 + 1) >> 4; cz++)
                if (!L.m_7726_().m_5563_(cx, cz)) return false;
        return true;
    }

    /** Tira a foto dos blocos da máscara e monta faces de corte, costuras e topos da malha. */
    void fotografar(ClientLevel L) {
        // Cleared so that a repeated snapshot replaces the lists instead of appending to them.
        posicoes.clear(); estados.clear(); bes.clear();
        // Set copy of the mask for constant-time membership tests in the face and seam loops.
        LongOpenHashSet eh = new LongOpenHashSet(membros);
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        List<Long> nao = new ArrayList<>();
        Minecraft mc = Minecraft.m_91087_();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (long k : membros) {
            m.m_122178_(px(k), py(k), pz(k));
            BlockState s = L.m_8055_(m);
            // Air members are skipped, so posicoes, estados and naoAr hold only non-air blocks.
            if (s.m_60795_()) continue;
            // Immutable copy, because m is reused on every iteration.
            BlockPos p = m.m_7949_();
            posicoes.add(p); estados.add(s); nao.add(k);
            x0 = Math.min(x0, p.m_123341_()); y0 = Math.min(y0, p.m_123342_()); z0 = Math.min(z0, p.m_123343_());
            x1 = Math.max(x1, p.m_123341_()); y1 = Math.max(y1, p.m_123342_()); z1 = Math.max(z1, p.m_123343_());
            // A block entity is kept only when the client has a renderer for it.
            if (s.m_155947_()) {
                BlockEntity be = L.m_7702_(p);
                if (be != null && mc.m_167982_().m_112265_(be) != null) bes.add(be);
            }
        }
        naoAr = new long[nao.size()];
        for (int i = 0; i < naoAr.length; i++) naoAr[i] = nao.get(i);
        foto = true;
        // foto is set even for an all-air mask, so the snapshot step is not repeated.
        if (naoAr.length == 0) { vazia = true; return; }   // só ar: nada a desenhar
        // Example: blocks spanning x 10..13 give caixa x from 9 to 14.
        caixa = new int[]{x0 - 1, y0 - 1, z0 - 1, x1 + 1, y1 + 1, z1 + 1};
        // Origem da malha: o bloco do pivô no mundo.
        double[] pw = mundo(R.pivo);
        ref = new BlockPos((int) Math.floor(pw[0]), (int) Math.floor(pw[1]), (int) Math.floor(pw[2]));
        // Centre of the block extents: x0 = 10 and x1 = 13 cover 10 to 14, so the centre is 12
        // minus ref.x.
        cxm = (float) ((x0 + x1 + 1) / 2.0 - ref.m_123341_()); cym = (float) ((y0 + y1 + 1) / 2.0 - ref.m_123342_()); czm = (float) ((z0 + z1 + 1) / 2.0 - ref.m_123343_());
        // Faces de corte: cada face sólida da máscara contra um vizinho sólido de fora; lado 0 = peça,
        // 1 = furo. No disco, prof é a profundidade do vizinho abaixo do centro.
        List<float[]> F = new ArrayList<>(), C = new ArrayList<>();
        // Face order is +x, -x, +y, -y, +z, -z; index ^ 1 gives the opposite face and index >> 1
        // gives the axis.
        int[][] D = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        boolean disco = P.disco();
        // cy0 is the disc centre height in show space, used only for the depth below.
        double cy0 = disco ? R.C[1] : 0;
        BlockPos.MutableBlockPos n = new BlockPos.MutableBlockPos(), q = new BlockPos.MutableBlockPos();
        for (int i = 0; i < posicoes.size(); i++) {
            BlockPos M = posicoes.get(i); BlockState sm = estados.get(i);
            // Non-solid mask blocks produce no cut faces.
            if (!sm.m_60804_(L, M)) continue;
            for (int nk = 0; nk < 6; nk++) {
                int[] d = D[nk];
                n.m_122178_(M.m_123341_() + d[0], M.m_123342_() + d[1], M.m_123343_() + d[2]);
                // A neighbour that is itself in the mask is interior and gets no face.
                if (eh.contains(AmArenaMascara.chave(n.m_123341_(), n.m_123342_(), n.m_123343_()))) continue; // interna
                BlockState sn = L.m_8055_(n);
                if (!sn.m_60804_(L, n)) continue;   // perímetro não-oclusivo (flores, barreira, vidro): aresta só nos opacos
                // n's world y minus oyShow converts it to show space. Example: cy0 = 64 and a
                // neighbour at show y 60 give 64.5 - 60.5 = 4. The result is clamped to 0..31.875.
                float prof = disco ? (float) Math.max(0, Math.min(31.875,
                        cy0 + 0.5 - (n.m_123342_() - AmArena.oyShow() + 0.5))) : 0f;
                // The piece face sits on M and looks outward along nk.
                F.add(face(M, nk, cor(L, M, sm), 0, prof));                 // peça
                // nk ^ 1 equals 2 only when nk is 3, the downward face, whose hole face would
                // point up.
                if (!disco || (nk ^ 1) != 2)                                // no disco, o furo voltado para cima fica de fora
                    F.add(face(n.m_7949_(), nk ^ 1, cor(L, n, sn), 1, prof)); // furo
                // A seam is one edge of the shared face that runs along axis e and borders at
                // least one empty cell.
                for (int e = 0; e < 6; e++) {                           // costura: aresta da face ao longo de e, com um lado vazio
                    // Directions on the face-normal axis do not give an edge of this face.
                    if ((e >> 1) == (nk >> 1)) continue;
                    int[] de = D[e];
                    boolean vm = vazio(L, q.m_122178_(M.m_123341_() + de[0], M.m_123342_() + de[1], M.m_123343_() + de[2]));
                    boolean vn = vazio(L, q.m_122178_(n.m_123341_() + de[0], n.m_123342_() + de[1], n.m_123343_() + de[2]));
                    if (!vm && !vn) continue;
                    if (eh.contains(AmArenaMascara.chave(M.m_123341_() + de[0], M.m_123342_() + de[1], M.m_123343_() + de[2]))
                            && eh.contains(AmArenaMascara.chave(n.m_123341_() + de[0], n.m_123342_() + de[1], n.m_123343_() + de[2])))
                        continue;   // as duas células além da aresta são da máscara: sem costura
                    // a starts at M's min corner. The +1 moves it onto the shared face plane and
                    // onto the side of the edge given by e. b is a moved one block along the third
                    // axis.
                    double[] a = {M.m_123341_(), M.m_123342_(), M.m_123343_()};
                    // Example: M = (5, 64, 5), nk = 0, e = 2 gives ax = 0, ae = 1, at = 2, so a =
                    // (6, 65, 5) and b = (6, 65, 6).
                    int ax = nk >> 1, ae = e >> 1, at = 3 - ax - ae;
                    a[ax] += d[ax] > 0 ? 1 : 0; a[ae] += de[ae] > 0 ? 1 : 0;
                    double[] b = a.clone(); b[at] += 1;
                    // Endpoints are stored relative to ref; the seventh value is 1 for upward
                    // seams (e == 2) and 0 otherwise.
                    C.add(new float[]{(float) (a[0] - ref.m_123341_()), (float) (a[1] - ref.m_123342_()), (float) (a[2] - ref.m_123343_()),
                            (float) (b[0] - ref.m_123341_()), (float) (b[1] - ref.m_123342_()), (float) (b[2] - ref.m_123343_()),
                            e == 2 ? 1f : 0f});
                }
            }
        }
        // Only the first 9 of the 13 floats per face carry data; the last four stay zero.
        nFaces = F.size(); faces = new float[nFaces * 13];
        for (int i = 0; i < nFaces; i++) System.arraycopy(F.get(i), 0, faces, i * 13, 13);
        // Costuras; as voltadas para cima (e == 2) também dão os topos pelos seus pontos médios.
        nCost = C.size(); costuras = new float[nCost * 7];
        // Tops are the midpoints of the upward seams, one per seam.
        List<float[]> T = new ArrayList<>();
        for (int i = 0; i < nCost; i++) {
            float[] s = C.get(i);
            System.arraycopy(s, 0, costuras, i * 7, 7);
            // s[6] holds 1 or 0, so the 0.5 threshold separates the upward seams.
            if (s[6] > 0.5f) T.add(new float[]{(s[0] + s[3]) / 2, (s[1] + s[4]) / 2, (s[2] + s[5]) / 2});
        }
        nTopos = T.size(); topos = new float[nTopos * 3];
        for (int i = 0; i < nTopos; i++) System.arraycopy(T.get(i), 0, topos, i * 3, 3);
        if (disco) {   // altura e centro do abismo do disco
            // Example: C.y = 64.3 and lenteCentro = 3 give ceil(61.3) + 0.02 = 62.02 in show
            // space.
            abismoY = (float) (Math.ceil(R.C[1] - P.lenteCentro) + 0.02);
            // The show-space centre at that height is converted to world space, then made relative
            // to ref.
            double[] cw = mundo(new double[]{R.C[0], abismoY, R.C[2]});
            abismoC = new double[]{cw[0] - ref.m_123341_(), cw[1] - ref.m_123342_(), cw[2] - ref.m_123343_()};
        }
    }

    /**
     * Builds one 13-float record with the block position relative to ref; the normal index, side
     * and depth are stored as floats and read back with int casts.
     */
    float[] face(BlockPos b, int nk, float[] c, int lado, float prof) {
        // [0..2] xyz ; [3] normal ; [4..6] cor ; [7] lado (0 peça/1 furo) ; [8] profundidade visual.
        return new float[]{b.m_123341_() - ref.m_123341_(), b.m_123342_() - ref.m_123342_(), b.m_123343_() - ref.m_123343_(),
                nk, c[0], c[1], c[2], lado, prof, 0, 0, 0, 0};
    }

    /** Cor de mapa do bloco, com uma variação leve por posição. */
    static float[] cor(ClientLevel L, BlockPos p, BlockState s) {
        // Falls back to a fixed grey when the map colour throws or is 0.
        int c;
        try { c = s.m_284242_(L, p).f_283871_; } catch (RuntimeException e) { c = 0x6E6469; }
        if (c == 0) c = 0x6E6469;
        // Per-block shading factor 0.94 + 0.12 × hash; the Math.min calls keep each channel at 1
        // or below.
        float k = (float) (0.94 + 0.12 * AmArenaCalc.hash(p.m_123341_(), p.m_123342_(), p.m_123343_()));
        // Unpacks red, green and blue from the 0xRRGGBB integer.
        return new float[]{Math.min(1f, (c >> 16 & 255) / 255f * k), Math.min(1f, (c >> 8 & 255) / 255f * k),
                Math.min(1f, (c & 255) / 255f * k)};
    }

    /**
     * Empty means air, or a block that fails the same solidity test used for the cut faces.
     */
    static boolean vazio(ClientLevel L, BlockPos p) {
        BlockState s = L.m_8055_(p);
        return s.m_60795_() || !s.m_60804_(L, p);
    }

    /** Converte uma coordenada-show em coordenada do mundo. */
    static double[] mundo(double[] s) {
        // Delegates to AmCliente.mundo and unpacks the Vec3 into an array.
        Vec3 v = AmCliente.mundo(s[0], s[1], s[2]);
        return new double[]{v.f_82479_, v.f_82480_, v.f_82481_};
    }

    // ─── assador compartilhado: uma peça por vez, em fatias por orçamento de tempo --------------

    private static final List<RenderType> CAMADAS = RenderType.m_110506_();
    /**
     * One builder per render layer, indexed like CAMADAS and created lazily by bb.
     */
    private static BufferBuilder[] BB;
    /**
     * Shared builder reused for every malhas buffer.
     */
    private static BufferBuilder MALHA;
    /**
     * The piece currently baking, or null; it stays set between slices until the bake completes or
     * liberar aborts it.
     */
    private static AmArenaPeca assando;

    /**
     * Each builder starts with a 32768-byte capacity.
     */
    static BufferBuilder bb(int i) {
        if (BB == null) {
            BB = new BufferBuilder[CAMADAS.size()];
            for (int k = 0; k < BB.length; k++) BB[k] = new BufferBuilder(1 << 15);
        }
        return BB[i];
    }

    static BufferBuilder malha() {
        if (MALHA == null) MALHA = new BufferBuilder(1 << 14);
        // A builder left mid-build is ended and its result released, so the next begin starts
        // clean.
        if (MALHA.m_85732_()) MALHA.m_231175_().m_231200_();
        return MALHA;
    }

    /**
     * True while a different piece holds the bake slot.
     */
    static boolean assandoOutra(AmArenaPeca x) { return assando != null && assando != x; }

    /** Continua o assado em andamento; false quando não há nenhum. */
    static boolean continuar(ClientLevel L, long orcamentoNs) {
        // Returns true whenever a bake exists, even if this slice did not finish it; it logs only
        // when the bake completes.
        AmArenaPeca peca = assando;
        if (peca == null) return false;
        if (peca.assar(L, orcamentoNs))
            AmCliente.LOG.info("[Amanhecer] arena: a cópia da peça {} está pronta", peca.P.id);
        return true;
    }

    /** Fatia de assar: renderiza blocos até o orçamento e carrega os buffers na GPU. */
    boolean assar(ClientLevel L, long orcamentoNs) {
        // A finished piece returns at once without touching the shared builders.
        if (pronta) return true;
        // Another piece owns the shared builders, so this one waits.
        if (assando != null && assando != this) return false;
        Minecraft mc = Minecraft.m_91087_();
        BlockRenderDispatcher br = mc.m_91289_();
        // The first slice claims the slot, resets the progress index and begins every layer
        // builder in quads mode.
        if (assando == null) {
            assando = this; assado = 0;
            for (int i = 0; i < CAMADAS.size(); i++) {
                BufferBuilder b = bb(i);
                if (b.m_85732_()) b.m_231175_().m_231200_();
                b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
            }
        }
        // Absolute deadline for this slice.
        long ate = System.nanoTime() + orcamentoNs;
        RandomSource rnd = RandomSource.m_216327_();
        PoseStack ps = new PoseStack();
        // Opens the block renderer's cache for this slice; the finally closes it even on an early
        // return.
        ModelBlockRenderer.m_111000_();
        try {
            while (assado < posicoes.size()) {
                // assado advances before rendering, so a failing block is skipped rather than
                // retried.
                BlockPos p = posicoes.get(assado); BlockState s = estados.get(assado); assado++;
                try {
                    if (s.m_60799_() == RenderShape.MODEL) {
                        BakedModel modelo = br.m_110910_(s);
                        BlockEntity be = s.m_155947_() ? L.m_7702_(p) : null;
                        ModelData md = modelo.getModelData(L, p, s, be != null ? be.getModelData() : ModelData.EMPTY);
                        // The seed comes from the position and is re-applied before each layer, so
                        // all render types of one block draw the same model variant.
                        long sem = s.m_60726_(p);
                        rnd.m_188584_(sem);
                        for (RenderType rt : modelo.getRenderTypes(s, rnd, md)) {
                            // Render types outside CAMADAS are ignored.
                            int i = CAMADAS.indexOf(rt);
                            if (i < 0) continue;
                            ps.m_85836_();
                            // Moves the block to its offset from ref.
                            ps.m_252880_(p.m_123341_() - ref.m_123341_(), p.m_123342_() - ref.m_123342_(), p.m_123343_() - ref.m_123343_());
                            rnd.m_188584_(sem);
                            br.renderBatched(s, p, L, ps, bb(i), true, rnd, md, rt);
                            ps.m_85849_();
                        }
                    }
                    FluidState fl = s.m_60819_();
                    if (!fl.m_76178_()) {
                        // The fluid is written section-local, so Desloca adds the section origin
                        // minus ref; for p.x = 37, 37 & ~15 = 32.
                        int i = CAMADAS.indexOf(ItemBlockRenderTypes.m_109287_(fl));
                        if (i >= 0) br.m_234363_(p, L, new Desloca(bb(i),
                                (p.m_123341_() & ~15) - ref.m_123341_(), (p.m_123342_() & ~15) - ref.m_123342_(),
                                (p.m_123343_() & ~15) - ref.m_123343_()), s, fl);
                    }
                } catch (RuntimeException e) {
                    // um bloco que falha ao renderizar é pulado
                }
                // The clock is read every 16 blocks; returning false keeps assando set, so
                // continuar resumes at index assado.
                if ((assado & 15) == 0 && System.nanoTime() > ate) return false;
            }
        } finally { ModelBlockRenderer.m_111077_(); }
        // A camada translúcida é ordenada uma vez pela posição atual da câmera.
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        for (int i = 0; i < CAMADAS.size(); i++) {
            BufferBuilder b = bb(i);
            if (b.m_85732_()) {
                // The translucent layer is sorted once, relative to ref, and is not re-sorted as
                // the camera moves.
                if (CAMADAS.get(i) == RenderType.m_110466_())
                    b.m_277127_(VertexSorting.m_277071_((float) (cam.f_82479_ - ref.m_123341_()),
                            (float) (cam.f_82480_ - ref.m_123342_()), (float) (cam.f_82481_ - ref.m_123343_())));
                BufferBuilder.RenderedBuffer rb = b.m_231175_();
                // Empty layers are released and their vb slot stays null.
                if (rb.m_231199_()) { rb.m_231200_(); continue; }
                // Uploads the rendered buffer into a new static vertex buffer.
                VertexBuffer v = new VertexBuffer(VertexBuffer.Usage.STATIC);
                v.m_85921_();
                v.m_231221_(rb);
                VertexBuffer.m_85931_();
                vb[i] = v;
            }
        }
        // The slot is freed before malhas, and pronta is set last, so a throw in malhas leaves the
        // piece not ready.
        assando = null;
        malhas();
        pronta = true;
        return true;
    }

    // ─── malhas próprias da peça ---------------

    /** Monta os buffers de corte (peça e furo), de costura e do abismo. */
    void malhas() {
        // Same direction order as in fotografar, so a stored nk selects the matching normal.
        int[][] D = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        // Pass 0 builds the piece cuts and pass 1 the hole cuts.
        for (int lado = 0; lado < 2; lado++) {
            BufferBuilder b = malha();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
            int n = 0;
            for (int i = 0; i < nFaces; i++) {
                int o = i * 13;
                // Keeps only the faces whose stored side matches this pass.
                if ((int) faces[o + 7] != lado) continue;
                float x = faces[o], y = faces[o + 1], z = faces[o + 2];
                int nk = (int) faces[o + 3];
                float[][] cs = cantos(nk);
                for (float[] c : cs) {
                    float vx = x + c[0], vy = y + c[1], vz = z + c[2];
                    float u, v;   // UV pelo plano da face
                    // UVs come from the two coordinates that lie in the face plane, so the texture
                    // stays continuous across neighbouring faces.
                    if (nk < 2) { u = vz; v = vy; } else if (nk < 4) { u = vx; v = vz; } else { u = vx; v = vy; }
                    // alfa = lado; luz leva a profundidade ×1000 e o índice da normal
                    b.m_5483_(vx, vy, vz).m_85950_(faces[o + 4], faces[o + 5], faces[o + 6], lado).m_7421_(u, v)
                            .m_7120_(Math.round(faces[o + 8] * 1000), nk).m_5601_(D[nk][0], D[nk][1], D[nk][2]).m_5752_();
                }
                // Counts the faces emitted for this side.
                n++;
            }
            BufferBuilder.RenderedBuffer rb = b.m_231175_();
            // With no faces for this side, the builder is released and the field stays null.
            if (n == 0 || rb.m_231199_()) { rb.m_231200_(); continue; }
            VertexBuffer v = new VertexBuffer(VertexBuffer.Usage.STATIC);
            v.m_85921_();
            v.m_231221_(rb);
            VertexBuffer.m_85931_();
            if (lado == 0) vbCortePeca = v; else vbCorteBuraco = v;
        }
        // Seam ribbons are built only when there is at least one seam.
        if (nCost > 0) {
            BufferBuilder b = malha();
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            // Duas fitas cruzadas por aresta, esticadas 0.12 nas pontas; V = fase por costura.
            for (int i = 0; i < nCost; i++) {
                int o = i * 7;
                double ax = costuras[o], ay = costuras[o + 1], az = costuras[o + 2];
                double bx = costuras[o + 3], by = costuras[o + 4], bz = costuras[o + 5];
                // Edge direction and length; zero-length edges are skipped before normalising.
                double dx = bx - ax, dy = by - ay, dz = bz - az, l = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (l < 1e-6) continue;
                dx /= l; dy /= l; dz /= l;
                // The helper axis is swapped when the edge is nearly vertical, so the cross
                // product does not vanish.
                double[] up = Math.abs(dy) < 0.9 ? new double[]{0, 1, 0} : new double[]{1, 0, 0};
                // p1 is perpendicular to the edge and p2 is perpendicular to both, each 0.17 long,
                // giving two ribbons crossed at right angles.
                double[] p1 = cruz(dx, dy, dz, up[0], up[1], up[2], 0.17);
                double[] p2 = cruz(dx, dy, dz, p1[0], p1[1], p1[2], 0.17);
                // Both ends are pushed 0.12 outward along the edge, so neighbouring seams overlap
                // at the corners.
                double Ax = ax - dx * 0.12, Ay = ay - dy * 0.12, Az = az - dz * 0.12,
                        Bx = bx + dx * 0.12, By = by + dy * 0.12, Bz = bz + dz * 0.12;
                // The phase depends only on the seam index, so it stays the same across rebuilds
                // of the same snapshot.
                float fase = (float) AmArenaCalc.amHash(i, 7, 0);
                for (double[] p : new double[][]{p1, p2}) {
                    // Each ribbon is one quad; U runs 0 to 1 across its width.
                    b.m_5483_((float) (Ax - p[0]), (float) (Ay - p[1]), (float) (Az - p[2])).m_7421_(0, fase).m_85950_(1, 1, 1, 1).m_5752_();
                    b.m_5483_((float) (Ax + p[0]), (float) (Ay + p[1]), (float) (Az + p[2])).m_7421_(1, fase).m_85950_(1, 1, 1, 1).m_5752_();
                    b.m_5483_((float) (Bx + p[0]), (float) (By + p[1]), (float) (Bz + p[2])).m_7421_(1, fase).m_85950_(1, 1, 1, 1).m_5752_();
                    b.m_5483_((float) (Bx - p[0]), (float) (By - p[1]), (float) (Bz - p[2])).m_7421_(0, fase).m_85950_(1, 1, 1, 1).m_5752_();
                }
            }
            BufferBuilder.RenderedBuffer rb = b.m_231175_();
            if (rb.m_231199_()) rb.m_231200_();
            else {
                VertexBuffer v = new VertexBuffer(VertexBuffer.Usage.STATIC);
                v.m_85921_();
                v.m_231221_(rb);
                VertexBuffer.m_85931_();
                vbCostura = v;
            }
        }
        // Only discs get an abyss.
        if (P.disco()) {   // leque de triângulos do abismo
            BufferBuilder b = malha();
            b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
            // The loop runs to i = N, so the last rim point repeats the first and closes the fan
            // with 160 triangles.
            int N = 160;
            double[] c0 = mundo(new double[]{R.C[0], abismoY, R.C[2]});
            double[] ant = null;
            for (int i = 0; i <= N; i++) {
                double th = i / (double) N * Math.PI * 2.0;
                // um bloco além da borda
                double r = R.borda(th) + 1.0;
                double[] w = mundo(new double[]{R.C[0] + Math.cos(th) * r, abismoY, R.C[2] + Math.sin(th) * r});
                // The first point only seeds ant; each later point adds the triangle centre,
                // previous point, current point.
                if (ant != null) {
                    b.m_5483_((float) (c0[0] - ref.m_123341_()), (float) (c0[1] - ref.m_123342_()), (float) (c0[2] - ref.m_123343_())).m_5752_();
                    b.m_5483_((float) (ant[0] - ref.m_123341_()), (float) (ant[1] - ref.m_123342_()), (float) (ant[2] - ref.m_123343_())).m_5752_();
                    b.m_5483_((float) (w[0] - ref.m_123341_()), (float) (w[1] - ref.m_123342_()), (float) (w[2] - ref.m_123343_())).m_5752_();
                }
                ant = w;
            }
            BufferBuilder.RenderedBuffer rb = b.m_231175_();
            if (rb.m_231199_()) rb.m_231200_();
            else {
                VertexBuffer v = new VertexBuffer(VertexBuffer.Usage.STATIC);
                v.m_85921_();
                v.m_231221_(rb);
                VertexBuffer.m_85931_();
                vbAbismo = v;
            }
        }
    }

    /** Perpendicular k·(a ⨯ b) normalizada. */
    static double[] cruz(double ax, double ay, double az, double bx, double by, double bz, double k) {
        // Cross product a × b.
        double x = ay * bz - az * by, y = az * bx - ax * bz, z = ax * by - ay * bx;
        double l = Math.sqrt(x * x + y * y + z * z);
        // Parallel inputs fall back to a fixed k-length x vector.
        return l < 1e-9 ? new double[]{k, 0, 0} : new double[]{x / l * k, y / l * k, z / l * k};
    }

    /**
     * The corner order of each face sets the quad winding that malhas emits.
     */
    static float[][] cantos(int nk) {   // cantos da face nk no cubo unitário
        return switch (nk) {
            case 0 -> new float[][]{{1, 0, 0}, {1, 1, 0}, {1, 1, 1}, {1, 0, 1}};
            case 1 -> new float[][]{{0, 0, 1}, {0, 1, 1}, {0, 1, 0}, {0, 0, 0}};
            case 2 -> new float[][]{{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}};
            case 3 -> new float[][]{{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}};
            case 4 -> new float[][]{{1, 0, 1}, {1, 1, 1}, {0, 1, 1}, {0, 0, 1}};
            default -> new float[][]{{0, 0, 0}, {0, 1, 0}, {1, 1, 0}, {1, 0, 0}};
        };
    }

    /** Solta os buffers da GPU e interrompe o assado desta peça, se estiver em andamento. */
    void liberar() {
        // A bake of this piece is aborted by freeing the slot and releasing any half-built layer
        // data.
        if (assando == this) {
            assando = null;
            for (int i = 0; BB != null && i < BB.length; i++) if (BB[i].m_85732_()) BB[i].m_231175_().m_231200_();
        }
        // Closes the GPU buffers of every render layer and clears their slots.
        for (int i = 0; i < vb.length; i++) if (vb[i] != null) { vb[i].close(); vb[i] = null; }
        for (VertexBuffer v : new VertexBuffer[]{vbCortePeca, vbCorteBuraco, vbCostura, vbAbismo})
            if (v != null) v.close();
        // Nulling the fields keeps a later liberar from closing them twice.
        vbAbismo = null; vbCostura = null; vbCorteBuraco = null; vbCortePeca = null;
        pronta = false;
    }

    /** VertexConsumer que soma um offset em cada vértice (o fluido sai em coordenadas locais da seção). */
    static final class Desloca implements VertexConsumer {
        /**
         * d is the wrapped consumer and ox, oy, oz the offset added to positions.
         */
        final VertexConsumer d; final double ox, oy, oz;
        Desloca(VertexConsumer d, double ox, double oy, double oz) { this.d = d; this.ox = ox; this.oy = oy; this.oz = oz; }
        /**
         * Only positions are shifted; every other attribute is forwarded unchanged.
         */
        public VertexConsumer m_5483_(double x, double y, double z) { d.m_5483_(x + ox, y + oy, z + oz); return this; }
        public VertexConsumer m_6122_(int r, int g, int b, int a) { d.m_6122_(r, g, b, a); return this; }
        public VertexConsumer m_7421_(float u, float v) { d.m_7421_(u, v); return this; }
        public VertexConsumer m_7122_(int u, int v) { d.m_7122_(u, v); return this; }
        public VertexConsumer m_7120_(int u, int v) { d.m_7120_(u, v); return this; }
        public VertexConsumer m_5601_(float x, float y, float z) { d.m_5601_(x, y, z); return this; }
        public void m_5752_() { d.m_5752_(); }
        public void m_7404_(int r, int g, int b, int a) { d.m_7404_(r, g, b, a); }
        public void m_141991_() { d.m_141991_(); }
    }
}
