/*
 * Builds and draws a scene's block scenery on the client: a background task turns the level's
 * blocks into per-column vertex data, and the render thread later uploads and draws it. abrir
 * builds the sky lightmap and fog ring from a JSON resource, then starts montar on a worker, which
 * picks the columns the scene camera sees over its whole duration and meshes each into up to three
 * layers through Escritor. Finished columns cross threads through the concurrent queue chegadas,
 * alongside the volatile flags and nivel. subir must run on the render thread to turn them into
 * VAOs, and desenhar culls, sorts and draws them. fechar frees GPU objects, queued buffers and the
 * lightmap, and stops the worker at its next column.
 */
package com.dragonminez.champions.sagarof.cena.cliente;

import com.dragonminez.champions.sagarof.cena.logica.Ator;
import com.dragonminez.champions.sagarof.cena.logica.CenaRof;
import com.dragonminez.champions.sagarof.cena.logica.CorposRof;
import com.dragonminez.champions.ultimates.divinas.diretor.modelo.Recursos;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * O corpo cliente do palco: a montagem em segundo plano e o desenho em VAO.
 */
final class PalcoCliente {

    /** Raio, em blocos, do disco explorado em volta de cada ponto ocupado pela camera. */
    private static final int ALCANCE = 112;

    /** Bytes por vertice no layout BLOCK: posicao, cor, uv, luz e normal. */
    private static final int BYTES = 32;

    /**
     * One meshed column handed from the worker to the render thread: column coordinates, the
     * occupied block height range, and one native vertex buffer per layer, null where that layer
     * got no vertices.
     */
    private record Pronta(int cx, int cz, int y0, int y1, ByteBuffer[] dados) {}

    /** Caixa de recorte da coluna, com folga de um bloco, e as malhas das tres camadas. */
    private static final class Coluna {
        /**
         * For column cx=2 the box runs from x 31 to 49; the top gets two blocks because y1 is the
         * highest block index, whose block reaches y1+1.
         */
        final float x0, y0, z0, x1, y1, z1;
        /**
         * GL handles and index counts per layer; a count of zero marks a layer without a mesh, and
         * both drawing and deletion skip it.
         */
        final int[] vao = new int[3];
        final int[] vbo = new int[3];
        final int[] ebo = new int[3];
        final int[] indices = new int[3];
        Coluna(Pronta p) {
            x0 = p.cx * 16 - 1; z0 = p.cz * 16 - 1;
            x1 = x0 + 18; z1 = z0 + 18;
            y0 = p.y0 - 1; y1 = p.y1 + 2;
        }
    }

    /**
     * Scenario id, used both to read the level and in log messages.
     */
    final String id;

    /**
     * Hand-off point between the worker that fills it and the render thread that drains it in
     * subir; each entry owns native memory until uploaded or freed by soltar.
     */
    private final ConcurrentLinkedQueue<Pronta> chegadas = new ConcurrentLinkedQueue<>();
    /**
     * Touched only by subir, desenhar and fechar, so it needs no synchronisation.
     */
    private final List<Coluna> colunas = new ArrayList<>();
    /**
     * Written by the worker and cleared by fechar, hence volatile; readers copy it to a local
     * before use.
     */
    private volatile PalcoNivel nivel;
    private volatile boolean acabou;
    private volatile boolean falhou;
    /**
     * Set by fechar; the worker checks it between columns and after its loop.
     */
    private volatile boolean fechado;

    /** Lightmap 16x16 do ceu. */
    private DynamicTexture mapa;

    /* Nevoa pelo horizonte, azimute->cor. */
    private float[][] nevoaCor;
    /**
     * Fog start and end distances; they stay zero unless the sky JSON provides them.
     */
    private float nevoaDe, nevoaAte;

    private PalcoCliente(String id) {
        this.id = id;
    }

    /**
     * The lightmap is built here on the calling thread, while meshing goes to a worker.
     */
    static PalcoCliente abrir(CenaRof cena) {
        PalcoCliente p = new PalcoCliente(cena.cenario.id);
        p.luz(cena.ceu);
        Minecraft mc = Minecraft.m_91087_();
        // The plains biome is looked up in the client level's registry; with no level, or any
        // failure in the lookup, the worker receives null.
        Biome bioma = null;
        try {
            if (mc.f_91073_ != null) {
                bioma = mc.f_91073_.m_9598_().m_175515_(Registries.f_256952_)
                        .m_6246_(Biomes.f_48202_); // plains
            }
        } catch (RuntimeException ignorado) {}
        // Effectively final copy so the lambda can capture it.
        Biome porota = bioma;
        /* A montagem roda nos workers do jogo, fora da thread de render. */
        Util.m_183991_().execute(() -> p.montar(cena, porota));
        return p;
    }

    /**
     * True only once the worker has ended, by success or failure, and subir has drained every
     * column it queued.
     */
    boolean pronto() {
        return (acabou || falhou) && chegadas.isEmpty();
    }

    boolean falhou() {
        return falhou;
    }

    /** Consulta o chao do cenario; -999 enquanto nao ha nivel. */
    double chao(Vec3 camera) {
        // Reads the volatile field once so a concurrent fechar cannot null it between the check
        // and the call.
        PalcoNivel n = nivel;
        return n == null ? -999 : n.chao(camera.f_82479_, camera.f_82480_, camera.f_82481_);
    }

    private void montar(CenaRof cena, Biome bioma) {
        try {
            /* Carrega de antemao os modelos e clipes dos atores. */
            for (Ator ator : cena.atores().values()) {
                // Loads each actor's geometry and clips on this worker before any scenery work.
                Recursos.geo(ator.modelo.geo());
                for (String clipe : ator.clipes()) {
                    CorposRof.clipe(clipe);
                }
            }
            if (cena.cenario.vazio()) {
                acabou = true; // sem cenario nao ha malha a montar
                return;
            }
            PalcoNivel n = PalcoNivel.ler(id, bioma);
            nivel = n;
            // Ceiling division into 16-block columns: a level 40 blocks wide gives (40+15)/16 = 3
            // columns.
            int cx = (n.w + 15) / 16, cz = (n.l + 15) / 16;
            BitSet onde = alcance(cena, cx, cz);
            BlockRenderDispatcher brd = Minecraft.m_91087_().m_91289_();
            RandomSource fonte = RandomSource.m_216327_();
            Escritor[] faixa = new Escritor[]{new Escritor(), new Escritor(), new Escritor()};
            try {
                // Bit i encodes column x = i % cx, z = i / cx, matching the z*cx+x layout used in
                // alcance.
                for (int i = onde.nextSetBit(0); i >= 0 && !fechado; i = onde.nextSetBit(i + 1)) {
                    Pronta pronta = coluna(n, brd, fonte, i % cx, i / cx, faixa);
                    if (pronta != null) chegadas.add(pronta);
                }
            } finally {
                // The three writers' native buffers are freed even when meshing throws; the column
                // data already queued lives in separate copies.
                for (Escritor e : faixa) e.fechar();
            }
            acabou = true;
            /* Fechado durante a montagem: ninguem mais vai subir o que ficou na fila. */
            if (fechado) soltar();
        } catch (Throwable falha) {
            LogUtils.getLogger().warn("[sf9 cenas] o palco {} nao montou (a cena segue sem cenario): {}", id, falha.toString());
            // With falhou set, pronto turns true once the queue empties, so the scene can go on
            // without this stage.
            falhou = true;
        }
    }

    /**
     * Colunas vistas pela camera, amostrada a cada 3 ticks: perto do olho sempre, ate ALCANCE so
     * dentro do cone de visao.
     */
    private static BitSet alcance(CenaRof cena, int cx, int cz) {
        BitSet onde = new BitSet(cx * cz);
        // Samples t = 0, 3, 6, ... up to duracao; the time is clamped to just below duracao.
        for (int t = 0; t <= cena.duracao; t += 3) {
            CenaRof.Camera cam = cena.camera(Math.min(t, cena.duracao - 0.01), false);
            Vec3 rumo = cam.alvo().m_82546_(cam.olho());
            // A camera whose target coincides with its eye gets +Z as forward, avoiding a
            // zero-length normalize.
            Vec3 fwd = rumo.m_82556_() < 1.0E-9 ? new Vec3(0, 0, 1) : rumo.m_82541_();
            // Cone half-angle in degrees, capped at 85: fov 70 gives min(85, 35*1.9+16) = 82.5,
            // cosine about 0.13.
            double cosAp = Math.cos(Math.toRadians(Math.min(85, cam.fov() * 0.5 * 1.9 + 16)));
            double horiz = Math.hypot(fwd.f_82479_, fwd.f_82481_);
            for (int z = 0; z < cz; z++) for (int x = 0; x < cx; x++) {
                int i = z * cx + x;
                // Columns already picked at an earlier sample are not tested again.
                if (onde.get(i)) continue;
                double dx = x * 16 + 8 - cam.olho().f_82479_, dz = z * 16 + 8 - cam.olho().f_82481_;
                double d = Math.hypot(dx, dz);
                // Distances use only x and z, from the column's centre, so height never excludes a
                // column.
                if (d < 34) { onde.set(i); continue; }
                // The dot product over d*horiz is the cosine of the horizontal angle between
                // forward and the column; 12/d loosens the test most for nearer columns, and a
                // forward with horizontal length under 0.6 (looking steeply up or down) accepts
                // the whole disc.
                if (d < ALCANCE && (horiz < 0.6 || (dx * fwd.f_82479_ + dz * fwd.f_82481_) / (d * horiz) > cosAp - 12.0 / d)) onde.set(i);
            }
        }
        return onde;
    }

    private static Pronta coluna(PalcoNivel n, BlockRenderDispatcher brd, RandomSource fonte, int cx, int cz, Escritor[] faixa) {
        int[] faixaY = n.faixa(cx, cz);
        // A negative top in the height range means the column has no blocks, so it yields no
        // entry.
        if (faixaY[1] < 0) return null;
        // The writers are reused across columns; resetting the vertex count starts a fresh column
        // without reallocating.
        for (Escritor e : faixa) e.n = 0;
        PoseStack ps = new PoseStack();
        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        for (int y = faixaY[0]; y <= faixaY[1]; y++) {
            // The upper bounds clip the last column of a level whose size is not a multiple of 16.
            for (int z = cz * 16; z < Math.min(n.l, cz * 16 + 16); z++) {
                for (int x = cx * 16; x < Math.min(n.w, cx * 16 + 16); x++) {
                    if (n.vazio(x, y, z)) continue;
                    BlockState est = n.em(x, y, z);
                    cur.m_122178_(x, y, z);
                    FluidState fluido = est.m_60819_();
                    if (!fluido.m_76178_()) {
                        Escritor salida = faixa[camada(ItemBlockRenderTypes.m_109287_(fluido))];
                        // The offset is the block's 16-aligned section origin (x=37 gives 32),
                        // added back in the writer; resetting it afterwards keeps model blocks,
                        // which arrive already translated, untouched.
                        salida.desloca(x & ~0xF, y & ~0xF, z & ~0xF);
                        brd.m_234363_(cur, n, salida, est, fluido);
                        salida.desloca(0, 0, 0);
                    }
                    // Only blocks with a model shape go through the baked-model path; a block with
                    // a fluid but another shape still got its fluid above.
                    if (est.m_60799_() != RenderShape.MODEL) continue;
                    BakedModel model = brd.m_110910_(est);
                    ModelData md = ModelData.EMPTY;
                    // The random source is seeded from the block's position-based seed before
                    // choosing render types and again before each layer, so every layer sees the
                    // same sequence and the result does not depend on column order.
                    fonte.m_188584_(est.m_60726_(cur));
                    for (RenderType layer : model.getRenderTypes(est, fonte, md)) {
                        ps.m_85836_();
                        ps.m_252880_(x, y, z);
                        fonte.m_188584_(est.m_60726_(cur));
                        // Face culling is requested, using the stage level as neighbour source.
                        brd.renderBatched(est, cur, n, ps, faixa[camada(layer)], true, fonte, md, layer);
                        ps.m_85849_();
                    }
                }
            }
        }
        ByteBuffer[] dados = new ByteBuffer[3];
        boolean algum = false;
        // Copies just the filled bytes of each non-empty layer; a column with no vertices in any
        // layer is dropped.
        for (int i = 0; i < 3; i++) if (faixa[i].n > 0) { dados[i] = faixa[i].tirar(); algum = true; }
        return algum ? new Pronta(cx, cz, faixaY[0], faixaY[1], dados) : null;
    }

    /** 0 solido, 1 cutout, 2 translucido. */
    private static int camada(RenderType rt) {
        // Any render type not matched here falls into layer 0.
        return rt == RenderType.m_110466_() || rt == RenderType.m_110503_() ? 2
                : rt == RenderType.m_110463_() ? 1 : 0;
    }

    /**
     * VertexConsumer que grava os vertices direto no layout do DefaultVertexFormat.BLOCK.
     */
    private static final class Escritor implements VertexConsumer {

        /**
         * Starts with room for 4096 vertices of 32 bytes each.
         */
        private ByteBuffer buffer = MemoryUtil.memAlloc(128 * 1024);
        private int dx, dy, dz;
        int n;

        private float x, y, z, u, v, nx, ny, nz;
        private int cor, luz;

        void desloca(int dx, int dy, int dz) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            /* Soma o deslocamento da secao, usado pelos fluidos. */
            this.x = (float) x + dx;
            this.y = (float) y + dy;
            this.z = (float) z + dz;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Red sits in the low byte: r=255, g=0, b=0, a=255 packs to 0xFF0000FF.
            cor = (a << 24) | (b << 16) | (g << 8) | r;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            // The values passed here are not stored; no slot for them exists in the 32-byte layout
            // written by this class.
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            // First value in the low 16 bits, second in the high: 240 and 240 pack to 0x00F000F0.
            luz = (u & 0xFFFF) | (v << 16);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            nx = x;
            ny = y;
            nz = z;
            return this;
        }

        @Override
        public void m_5752_() {
            int o = n * BYTES;
            // Doubling always makes room, since one vertex is far smaller than the buffer.
            if (o + BYTES > buffer.capacity()) {
                buffer = MemoryUtil.memRealloc(buffer, buffer.capacity() * 2);
            }
            buffer.putFloat(o, x).putFloat(o + 4, y).putFloat(o + 8, z)
                    .putInt(o + 12, cor)
                    .putFloat(o + 16, u).putFloat(o + 20, v)
                    .putInt(o + 24, luz)
                    .put(o + 28, (byte) Math.round(nx * 127))
                    .put(o + 29, (byte) Math.round(ny * 127))
                    .put(o + 30, (byte) Math.round(nz * 127))
                    .put(o + 31, (byte) 0);
            n++;
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }

        void fechar() {
            MemoryUtil.memFree(buffer);
            buffer = null;
        }

        ByteBuffer tirar() {
            // Copy sized exactly to n vertices; malha relies on that capacity to count quads.
            ByteBuffer out = MemoryUtil.memAlloc(n * BYTES);
            MemoryUtil.memCopy(MemoryUtil.memAddress(buffer, 0), MemoryUtil.memAddress(out, 0), n * (long) BYTES);
            return out;
        }
    }

    private void luz(String nome) {
        NativeImage img = new NativeImage(16, 16, false);
        /* Padrao sem JSON: rampa de cinza pelo maior dos dois eixos. */
        for (int i = 0; i < 256; i++) {
            // Pixel (x, y) gets gray 255*max(x, y)/15, so (3, 10) becomes 170 in each channel.
            img.m_84988_(i % 16, i / 16, 0xFF000000 | 0x010101 * (int) (255 * Math.max(i % 16, i / 16) / 15f));
        }
        // A missing resource keeps the gray ramp and leaves fog unset.
        try (InputStream in = PalcoCliente.class.getResourceAsStream("/assets/dragonminez/rof_cena/ceu/" + nome + ".json")) {
            if (in != null) {
                JsonObject j = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonArray lm = j.getAsJsonArray("lm");
                for (int i = 0; i < 256; i++) {
                    JsonArray c = lm.get(i).getAsJsonArray();
                    // Red goes in the low byte and blue in bits 16 to 23, the ABGR order
                    // NativeImage uses.
                    img.m_84988_(i % 16, i / 16, 0xFF000000
                            | (byteDe(c, 2) << 16) | (byteDe(c, 1) << 8) | byteDe(c, 0));
                }
                if (j.has("nevoa") && j.has("corNevoa")) {
                    JsonArray distancia = j.getAsJsonArray("nevoa");
                    JsonArray anel = j.getAsJsonArray("corNevoa");
                    // Both fog distances from the JSON are scaled by 1.5.
                    nevoaDe = distancia.get(0).getAsFloat() * 1.5f;
                    nevoaAte = distancia.get(1).getAsFloat() * 1.5f;
                    nevoaCor = new float[anel.size()][];
                    for (int i = 0; i < nevoaCor.length; i++) {
                        JsonArray cor = anel.get(i).getAsJsonArray();
                        nevoaCor[i] = new float[]{cor.get(0).getAsFloat(), cor.get(1).getAsFloat(), cor.get(2).getAsFloat()};
                    }
                }
            }
        } catch (Exception e) {
            // A failure is only logged; the texture is still built from whatever the image holds
            // at that point.
            LogUtils.getLogger().warn("[sf9 cenas] a luz do ceu {}: {}", nome, e.toString());
        }
        mapa = new DynamicTexture(img);
        /* Filtro linear, sem mipmap. */
        mapa.m_117960_(true, false);
    }

    private static int byteDe(JsonArray luzes, int canal) {
        // Maps a 0..1 channel to a byte with clamping: 1.2 gives 306, clamped to 255, and -0.1
        // gives 0.
        return Math.max(0, Math.min(255, Math.round(luzes.get(canal).getAsFloat() * 255f)));
    }

    /** Sobe ate `quantas` colunas prontas para a GPU; roda na thread de render. */
    void subir(int quantas) {
        for (int i = 0; i < quantas; i++) {
            Pronta p = chegadas.poll();
            if (p == null) return;
            Coluna col = new Coluna(p);
            // The uploader's cached binding state is reset before and after the direct GL binds so
            // it does not disagree with what is really bound.
            BufferUploader.m_166835_();
            for (int c = 0; c < 3; c++) {
                if (p.dados[c] != null) malha(col, c, p.dados[c]);
            }
            GL30.glBindVertexArray(0);
            BufferUploader.m_166835_();
            colunas.add(col);
        }
    }

    private static void malha(Coluna col, int c, ByteBuffer dados) {
        // Four vertices per quad: 12 vertices give 3 quads and 18 indices.
        int quads = dados.capacity() / BYTES / 4;
        col.indices[c] = quads * 6;
        IntBuffer idx = MemoryUtil.memAllocInt(quads * 6);
        for (int q = 0; q < quads; q++) {
            int b = q * 4;
            // Each quad splits into triangles (0,1,2) and (2,3,0).
            idx.put(b).put(b + 1).put(b + 2).put(b + 2).put(b + 3).put(b);
        }
        idx.flip();
        try {
            col.vao[c] = GL30.glGenVertexArrays();
            col.vbo[c] = GL15.glGenBuffers();
            col.ebo[c] = GL15.glGenBuffers();
            GL30.glBindVertexArray(col.vao[c]);
            GL15.glBindBuffer(34962/*GL_ARRAY_BUFFER*/, col.vbo[c]);
            GL15.glBufferData(34962/*GL_ARRAY_BUFFER*/, dados, 35044/*GL_STATIC_DRAW*/);
            // Attribute pointers for the block vertex format are set while the VAO is bound, so
            // the VAO records them.
            DefaultVertexFormat.f_85811_.m_166912_();
            // The element buffer is bound while the VAO is bound so it becomes part of the VAO;
            // the VAO is unbound before the array buffer so neither binding is lost.
            GL15.glBindBuffer(34963/*GL_ELEMENT_ARRAY_BUFFER*/, col.ebo[c]);
            GL15.glBufferData(34963/*GL_ELEMENT_ARRAY_BUFFER*/, idx, 35044/*GL_STATIC_DRAW*/);
            GL30.glBindVertexArray(0);
            GL15.glBindBuffer(34962/*GL_ARRAY_BUFFER*/, 0);
        } finally {
            // GL has copied both buffers, so the native memory is released here, also when a GL
            // call throws.
            MemoryUtil.memFree(dados);
            MemoryUtil.memFree(idx);
        }
    }

    int mapa() {
        // GL texture id of the sky lightmap; valid only until fechar.
        return mapa.m_117963_();
    }

    /** {r, g, b, de, ate} da nevoa no azimute da direcao dada; zeros sem nevoa. */
    float[] nevoa(Vec3 olhoPraAlvo) {
        if (nevoaCor == null || nevoaCor.length == 0) return new float[]{0, 0, 0, 0, 0};
        // Azimuth in degrees from atan2(-x, z): looking along +Z gives 0, along -X gives 90.
        int azimute = (int) Math.round(Math.toDegrees(Math.atan2(-olhoPraAlvo.f_82479_, olhoPraAlvo.f_82481_)));
        azimute = ((azimute % 360) + 360) % 360;
        // The ring is spread evenly over 360 degrees; with 8 colours, 90 degrees picks index 2.
        float[] cor = nevoaCor[azimute * nevoaCor.length / 360];
        return new float[]{cor[0], cor[1], cor[2], nevoaDe, nevoaAte};
    }

    /**
     * Desenha as colunas dentro do frustum, ordenadas pela distancia ao olho. Com `azul` so a camada
     * translucida, de tras pra frente; sem ele as camadas solida e cutout.
     */
    void desenhar(ShaderInstance chunk, Matrix4f matriz, Vec3 olho, boolean azul) {
        if (colunas.isEmpty()) return;
        FrustumIntersection frustum = new FrustumIntersection(matriz, false);
        List<Coluna> visiveis = new ArrayList<>();
        for (Coluna col : colunas) {
            if (frustum.testAab(col.x0, col.y0, col.z0, col.x1, col.y1, col.z1)) visiveis.add(col);
        }
        // Horizontal distance from the eye to the column's box centre.
        Comparator<Coluna> longe = Comparator.comparingDouble(c -> Math.hypot((c.x0 + c.x1) / 2 - olho.f_82479_, (c.z0 + c.z1) / 2 - olho.f_82481_));
        // Nearest first for opaque layers, farthest first for translucent so blending composites
        // in the right order.
        visiveis.sort(azul ? longe.reversed() : longe);
        RenderSystem.assertOnRenderThread();
        BufferUploader.m_166835_();
        // Pass with azul draws only layer 2; pass without it draws layers 0 and 1.
        for (int corte = azul ? 2 : 0; corte <= (azul ? 2 : 1); corte++) {
            // Layer 2 gets 0.02 and 0 in the last two components, the other layers 0.5 and 1.
            chunk.m_173356_("Clima").m_5805_(climaLuz, climaCinza, corte == 2 ? 0.02f : 0.5f, corte == 2 ? 0f : 1f);
            chunk.m_173363_();
            try {
                for (Coluna col : visiveis) {
                    // Skips layers that never got a VAO.
                    if (col.indices[corte] <= 0) continue;
                    GL30.glBindVertexArray(col.vao[corte]);
                    GL11.glDrawElements(GL11.GL_TRIANGLES, col.indices[corte], GL11.GL_UNSIGNED_INT, 0L);
                }
            } finally {
                // The VAO is unbound and the shader cleared even if a draw throws.
                GL30.glBindVertexArray(0);
                chunk.m_173362_();
            }
        }
        BufferUploader.m_166835_();
    }

    /** Libera os buffers que ainda esperam na fila. */
    private void soltar() {
        // Frees every layer buffer of each column still queued, emptying the queue.
        for (Pronta p = chegadas.poll(); p != null; p = chegadas.poll()) {
            for (ByteBuffer b : p.dados) if (b != null) MemoryUtil.memFree(b);
        }
    }

    /** Valores do uniform Clima: luz e cinza. */
    float climaLuz = 1, climaCinza = 0;

    void fechar() {
        // Set first so the worker stops before starting another column.
        fechado = true;
        for (Coluna col : colunas) {
            for (int c = 0; c < 3; c++) {
                // Only layers with an index count were given GL objects by malha.
                if (col.indices[c] <= 0) continue;
                GL30.glDeleteVertexArrays(col.vao[c]);
                GL15.glDeleteBuffers(col.vbo[c]);
                GL15.glDeleteBuffers(col.ebo[c]);
            }
        }
        colunas.clear();
        soltar();
        if (mapa != null) mapa.close();
        mapa = null;
        // Dropping the level makes chao report -999 again.
        nivel = null;
    }
}
