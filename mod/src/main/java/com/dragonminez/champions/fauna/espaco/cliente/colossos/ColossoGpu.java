/*
 * Keeps one GPU-side record per colossus id and moves it from nothing to drawable data. The mesh
 * and its vertex bytes are prepared off the render thread, then uploaded as vertex buffers a few
 * at a time on each per-frame `atualizar` call. High-detail textures are loaded only after
 * `querLod0` asks for them, and `atualizar` frees them again after 90 seconds with no such call.
 * `soltar` and `soltarTodos` reset every record to its starting state; the static registry and the
 * single shared vertex builder are state that all records share.
 */
package com.dragonminez.champions.fauna.espaco.cliente.colossos;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Um colosso na GPU: os vbs dos seus LODs e as suas texturas. */
final class ColossoGpu {

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/FaunaColossos");
    static final String NS = "dragonminez";
    /**
     * Cap on vertex-buffer uploads in one `atualizar` call; `subirAlgumas` also stops once 3 ms
     * have passed.
     */
    static final int SUBIDAS_POR_QUADRO = 12;
    /** Níveis de mip das texturas de alta. */
    static final int MIP = 5;
    /** Segundos sem pedido de LOD0 até as texturas de alta serem soltas. */
    static final double SOLTA_TEXTURA_S = 90.0;

    /**
     * Holds one entry per id, created on the first `de`; `soltar` resets entries but nothing here
     * removes them.
     */
    private static final Map<String, ColossoGpu> TODOS = new HashMap<>();

    /** Uma instância só para todas as subidas de vértice. */
    private static BufferBuilder construtor;

    /**
     * Progresses from NADA to CARREGANDO to PRONTO or FALHOU. `atualizar` never leaves FALHOU;
     * only `soltar` resets it to NADA, which lets a new load start.
     */
    enum Estado { NADA, CARREGANDO, PRONTO, FALHOU }

    final String id;
    Estado malha = Estado.NADA;
    Estado texturas = Estado.NADA;

    /** A malha lida, com os seus segmentos. */
    MalhaColosso dados;
    /** [segmento][lod] */
    VertexBuffer[][] vbs;
    /**
     * -1 means no GL texture is held; `soltarTexturas` releases only ids that are zero or above.
     */
    int texAlbedo = -1;
    int texBrilho = -1;

    /** Última vez que o LOD0 foi pedido. */
    long ultimoLod0Nanos;

    /**
     * Output of the background load, picked up by `atualizar` through the future once it
     * completes.
     */
    private static final class Carga {
        MalhaColosso malha;
        /** Os vértices de cada segmento e LOD, já no formato do colosso. */
        ByteBuffer[][] dados;
    }

    private CompletableFuture<Carga> carga;
    private CompletableFuture<NativeImage[]> cargaTex;
    /**
     * Has the same shape as `vbs`; a slot is null once uploaded or when that LOD has no vertices.
     */
    private ByteBuffer[][] pendente;
    private int subidas;
    /**
     * Counts only the non-null pending buffers, so `subidas` reaching this value means every
     * buffer is uploaded.
     */
    private int pendentesTotal;

    private ColossoGpu(String id) { this.id = id; }

    static ColossoGpu de(String id) { return TODOS.computeIfAbsent(id, ColossoGpu::new); }

    static Map<String, ColossoGpu> todos() { return TODOS; }

    boolean pronta() { return malha == Estado.PRONTO; }

    /**
     * `lod` must be 0 or 1, because each row of `vbs` has exactly two slots.
     */
    boolean temLod(int seg, int lod) {
        return vbs != null && seg < vbs.length && vbs[seg][lod] != null;
    }

    boolean temTexturas() { return texturas == Estado.PRONTO; }

    /** Roda no cliente, todo quadro: só agenda e sobe um pouco. */
    void atualizar() {
        // The first call starts the background load; later calls only poll it.
        if (malha == Estado.NADA) {
            malha = Estado.CARREGANDO;
            carga = CompletableFuture.supplyAsync(this::carregar, Util.m_183991_());
        }

        // Joining only after `isDone` keeps the render thread from blocking. An exception thrown
        // by `carregar` surfaces here as a RuntimeException.
        if (malha == Estado.CARREGANDO && carga != null && carga.isDone()) {
            try {
                Carga c = carga.join();
                this.dados = c.malha;
                this.pendente = c.dados;
                // The mesh becomes PRONTO before any buffer is uploaded, so drawing code must
                // check each segment and LOD with `temLod`.
                this.vbs = new VertexBuffer[dados.segs.length][2];
                this.pendentesTotal = 0;
                for (ByteBuffer[] p : pendente) {
                    for (ByteBuffer b : p) {
                        if (b != null) {
                            pendentesTotal++;
                        }
                    }
                }
                this.subidas = 0;
                carga = null;
                malha = Estado.PRONTO;
            } catch (RuntimeException e) {
                falhou("malha", e);
                carga = null;
                malha = Estado.FALHOU;
            }
        }

        // Uploads continue across frames until `subirAlgumas` clears `pendente`.
        if (pendente != null) {
            subirAlgumas();
        }

        if (texturas == Estado.CARREGANDO && cargaTex != null && cargaTex.isDone()) {
            subirTexturas();
        }

        // The limit is 90 s × 1e9 = 9e10 ns since the last `querLod0`, so textures stay resident
        // while LOD0 keeps being requested.
        if (texturas == Estado.PRONTO
            && System.nanoTime() - ultimoLod0Nanos > (long) (SOLTA_TEXTURA_S * 1e9)) {
            soltarTexturas();
        }
    }

    /**
     * Runs on the background executor. It reads the json and bin resources, parses them, computes
     * per-tile glow, and encodes each segment and LOD into its own buffer. Wrapping the
     * IOException lets the failure reach `atualizar` through the future.
     */
    private Carga carregar() {
        try {
            byte[] json = ler(new ResourceLocation(NS, "fauna_espaco/colossos/" + id + ".malha.json"));
            byte[] bin = ler(new ResourceLocation(NS, "fauna_espaco/colossos/" + id + ".malha.bin"));
            MalhaColosso m = MalhaColosso.ler(json, bin);

            // O LOD1 não usa textura; leva o brilho médio do glowmask por azulejo.
            int[][] brilhoMedio = brilhoMedio(m);

            // The raw bin bytes are handed to `escrever` as the source for every segment and LOD.
            ByteBuffer b = ByteBuffer.wrap(bin);
            ByteBuffer[][] d = new ByteBuffer[m.segs.length][2];
            for (int s = 0; s < m.segs.length; s++) {
                for (int l = 0; l < 2; l++) {
                    int n = MalhaColosso.vertices(m.segs[s], l);
                    // A LOD with no vertices stays null, so it is neither counted nor uploaded.
                    if (n == 0) {
                        continue;
                    }
                    // Each vertex takes 40 bytes, so 1000 vertices need 40000 bytes. The flip sets
                    // the limit to what was written, so the upload reads from position 0.
                    ByteBuffer out = ByteBuffer.allocate(n * 40);
                    m.escrever(m.segs[s], l, b, out, brilhoMedio);
                    out.flip();
                    d[s][l] = out;
                }
            }
            Carga r = new Carga();
            r.malha = m;
            r.dados = d;
            return r;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Média de brilho (RGB pré-multiplicado pelo alfa) por azulejo, do glowmask. */
    private int[][] brilhoMedio(MalhaColosso m) {
        // Tiles sit row-major in the atlas. With an atlas 1024 wide and tile 256, nx = 4, and tile
        // 5 starts at x0 = 256, y0 = 256.
        int nx = m.atlasW / m.tile;
        int ny = m.atlasH / m.tile;
        // At least one row is allocated even with no tiles; tiles past nx·ny, or never sampled,
        // stay at zero.
        int[][] r = new int[Math.max(1, m.azulejos.length)][3];
        try (InputStream in = abrir(new ResourceLocation(NS, "textures/fauna_espaco/colossos/" + id + "_glowmask.png"));
             NativeImage img = NativeImage.m_85058_(in)) {
            // The sampling step keeps about 64 samples per side: tile 512 gives passo 8, while any
            // tile under 128 samples every pixel.
            int passo = Math.max(1, m.tile / 64);
            for (int t = 0; t < r.length && t < nx * ny; t++) {
                int x0 = (t % nx) * m.tile;
                int y0 = (t / nx) * m.tile;
                long sr = 0, sg = 0, sb = 0, n = 0;
                for (int y = y0; y < y0 + m.tile && y < img.m_85084_(); y += passo) {
                    for (int x = x0; x < x0 + m.tile && x < img.m_84982_(); x += passo) {
                        int p = img.m_84985_(x, y);
                        // The alpha is taken from the top byte and the low byte is treated as red.
                        // Premultiplying channel 200 by alpha 128 gives 200·128/255 = 100.
                        int a = (p >>> 24);
                        sr += ((p & 0xFF) * a) / 255;
                        sg += (((p >> 8) & 0xFF) * a) / 255;
                        sb += (((p >> 16) & 0xFF) * a) / 255;
                        n++;
                    }
                }
                // n is zero when the tile lies outside the image, and the tile then keeps zero
                // glow.
                if (n > 0) {
                    r[t][0] = (int) (sr / n);
                    r[t][1] = (int) (sg / n);
                    r[t][2] = (int) (sb / n);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Sem o glowmask o LOD1 sai sem brilho; não é falha.
            LOG.warn("[fauna] colosso {}: glowmask para o LOD1 não leu ({}); o de longe sai sem brilho",
                id, e.toString());
        }
        // On a read failure the array is still returned, filled with zeros.
        return r;
    }

    /** Sobe alguns vbs por quadro, no máximo por 3 ms, o LOD1 antes do LOD0. */
    private void subirAlgumas() {
        int feitas = 0;
        long t0 = System.nanoTime();
        // LOD1 is uploaded for every segment before any LOD0. The count and time limits are
        // checked before each upload, so a single slow upload can overrun the 3 ms.
        for (int l = 1; l >= 0 && feitas < SUBIDAS_POR_QUADRO && System.nanoTime() - t0 <= 3_000_000L; l--) {
            for (int s = 0; s < pendente.length && feitas < SUBIDAS_POR_QUADRO
                    && System.nanoTime() - t0 <= 3_000_000L; s++) {
                ByteBuffer b = pendente[s][l];
                if (b == null) {
                    continue;
                }
                try {
                    // A failure abandons every remaining upload, while buffers already made stay
                    // in `vbs` until `soltar`.
                    vbs[s][l] = subir(b);
                } catch (RuntimeException e) {
                    falhou("subida " + dados.segs[s].nome + "/LOD" + l, e);
                    malha = Estado.FALHOU;
                    pendente = null;
                    return;
                }
                pendente[s][l] = null;
                subidas++;
                feitas++;
            }
        }
        // Once every counted buffer is uploaded, clearing `pendente` stops further calls from
        // `atualizar`.
        if (subidas >= pendentesTotal) {
            pendente = null;
        }
    }

    private static VertexBuffer subir(ByteBuffer dados) {
        // One builder with a 1 MiB starting size is reused by every call, so uploads go one at a
        // time.
        if (construtor == null) {
            construtor = new BufferBuilder(1 << 20);
        }
        construtor.m_166779_(VertexFormat.Mode.QUADS, ColossoFormato.FORMATO);
        construtor.putBulkData(dados);
        BufferBuilder.RenderedBuffer r = construtor.m_231175_();
        // The buffer is bound for the upload and unbound right after it.
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.m_85921_();
        vb.m_231221_(r);
        VertexBuffer.m_85931_();
        return vb;
    }

    /** Manda subir as texturas de alta. Só o LOD0 as usa. */
    void querLod0() {
        // The timestamp is refreshed on every call, including while a load is still running, which
        // postpones the release in `atualizar`.
        ultimoLod0Nanos = System.nanoTime();
        if (texturas == Estado.NADA) {
            texturas = Estado.CARREGANDO;
            // If the glowmask read fails, the albedo image is closed before rethrowing, so it is
            // not left open.
            cargaTex = CompletableFuture.supplyAsync(() -> {
                NativeImage albedo = null;
                try {
                    albedo = lerImagem("textures/fauna_espaco/colossos/" + id + ".png");
                    NativeImage glow = lerImagem("textures/fauna_espaco/colossos/" + id + "_glowmask.png");
                    return new NativeImage[]{albedo, glow};
                } catch (IOException e) {
                    if (albedo != null) {
                        albedo.close();
                    }
                    throw new RuntimeException(e);
                }
            }, Util.m_183991_());
        }
    }

    /** Precisa estar no contexto 3D do jogo. */
    private void subirTexturas() {
        NativeImage[] im;
        try {
            // A failed load leaves the textures in FALHOU until `soltar`.
            im = cargaTex.join();
        } catch (RuntimeException e) {
            falhou("texturas", e);
            cargaTex = null;
            texturas = Estado.FALHOU;
            return;
        }
        cargaTex = null;
        // Uploading binds the new textures, so the previous binding is saved here and restored in
        // the finally block.
        int antes = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            texAlbedo = subirTextura(im[0]);
            texBrilho = subirTextura(im[1]);
            texturas = Estado.PRONTO;
        } catch (RuntimeException e) {
            falhou("subida das texturas", e);
            // If the second upload fails, the first texture id is released. The state is still
            // CARREGANDO at this point, so `soltarTexturas` leaves it alone and FALHOU is set
            // next.
            soltarTexturas();
            texturas = Estado.FALHOU;
        } finally {
            // Devolve a textura que estava ligada antes da subida.
            RenderSystem.bindTexture(antes);
        }
    }

    private static int subirTextura(NativeImage img) {
        int id = TextureUtil.generateTextureId();
        // Storage is reserved for level 0 and MIP further levels before the pixels go into level
        // 0.
        TextureUtil.prepareImage(NativeImage.InternalGlFormat.RGBA, id, MIP, img.m_84982_(), img.m_85084_());
        img.m_85013_(0, 0, 0, 0, 0, img.m_84982_(), img.m_85084_(), false, false, true, true);
        // Os níveis de mip saem do nível 0 recém-subido.
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        return id;
    }

    /** Libera as texturas de alta; o próximo querLod0 as carrega de novo. */
    private void soltarTexturas() {
        if (texAlbedo >= 0) {
            TextureUtil.releaseTextureId(texAlbedo);
        }
        if (texBrilho >= 0) {
            TextureUtil.releaseTextureId(texBrilho);
        }
        texAlbedo = texBrilho = -1;
        // Only PRONTO is reset to NADA, so a load in flight or a failure is not restarted by
        // `querLod0`.
        if (texturas == Estado.PRONTO) {
            texturas = Estado.NADA;
        }
    }

    /** Precisa estar no contexto 3D do jogo. */
    void soltar() {
        if (vbs != null) {
            // Each vertex buffer is closed, and its slot cleared, before the array is dropped.
            for (VertexBuffer[] p : vbs) {
                for (int l = 0; l < p.length; l++) {
                    if (p[l] != null) {
                        p[l].close();
                        p[l] = null;
                    }
                }
            }
        }
        vbs = null;
        pendente = null;
        soltarTexturas();
        // An unfinished texture load is left to complete, and its images are closed then, since
        // nothing will use them.
        if (cargaTex != null) {
            cargaTex.thenAccept(im -> {
                for (NativeImage i : im) {
                    if (i != null) {
                        i.close();
                    }
                }
            });
            cargaTex = null;
        }
        // The mesh future is dropped without waiting for it, so the next `atualizar` starts a new
        // load from NADA.
        carga = null;
        dados = null;
        malha = Estado.NADA;
        texturas = Estado.NADA;
    }

    static void soltarTodos() {
        for (ColossoGpu g : TODOS.values()) {
            g.soltar();
        }
    }

    /**
     * Produces a one-line status, such as "x malha=PRONTO vbs=3 (subindo) texturas=NADA".
     */
    String estado() {
        int vb = 0;
        if (vbs != null) {
            for (VertexBuffer[] p : vbs) {
                for (VertexBuffer b : p) {
                    if (b != null) {
                        vb++;
                    }
                }
            }
        }
        return id + " malha=" + malha + " vbs=" + vb + (pendente != null ? " (subindo)" : "")
            + " texturas=" + texturas;
    }

    /**
     * Only logs the failure; each caller sets the matching state itself.
     */
    private void falhou(String oque, Throwable e) {
        LOG.error("[fauna] colosso {}: {} falhou; ele não é desenhado até o próximo mundo: {}",
            id, oque, e.toString());
    }

    private static byte[] ler(ResourceLocation rl) throws IOException {
        try (InputStream in = abrir(rl)) {
            return in.readAllBytes();
        }
    }

    private static InputStream abrir(ResourceLocation rl) throws IOException {
        // A missing resource becomes an IOException, so callers handle it the same way as a read
        // error.
        Optional<Resource> r = Minecraft.m_91087_().m_91098_().m_213713_(rl);
        if (r.isEmpty()) {
            throw new IOException("recurso ausente: " + rl);
        }
        return r.get().m_215507_();
    }

    private static NativeImage lerImagem(String caminho) throws IOException {
        try (InputStream in = abrir(new ResourceLocation(NS, caminho))) {
            return NativeImage.m_85058_(in);
        }
    }
}
