/*
 * Renders a Namek realm: sky, sea, terrain with houses, instanced trees and show actors, then a
 * second pass of alpha and additive effect batches (grass, clouds, foam, sphere glows and trails,
 * the Porunga column and sparks). Loading is a resumable state machine in preparar: it requests
 * textures and builds geometry off the render thread, uploads meshes one per call, waits for
 * textures, and only then sets dados. Both draw entry points return early while dados is null.
 * Each frame they call ler first, which caches curve values, sun directions, light factors and fog
 * color into fields that every pass reads. Shaders are static volatile fields filled by a MOD-bus
 * event, and a pass whose shader is still null is skipped.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class AmReinoNamek extends AmReino {

    // ─── shaders del reino (escritos al registrarse) ──────────────────────────────────────────────────
    static volatile ShaderInstance CEU;
    /**
     * Each of these is written from a registration callback and read on the render thread;
     * volatile makes the write visible there. Null means the shader has not been registered yet,
     * and the draw passes treat that as a reason to skip.
     */
    static volatile ShaderInstance MAR;
    static volatile ShaderInstance TERRA;
    static volatile ShaderInstance BILL;
    static volatile ShaderInstance ARVORE;

    static final boolean NEVOA_DA_RECEITA = true;

    // Texturas: nombres `namek_*`, los propios de este reino.
    static final String TEX_NUVEM = "namek_nuvem";
    static final String TEX_GRAMA = "namek_grama";
    static final String TEX_BRILHO = "namek_brilho";
    static final String TEX_ROCHA = "namek_rocha";
    static final String TEX_CHAO = "namek_chao";
    static final String TEX_CASCA = "namek_casca";
    static final String TEX_FOLHAS = "namek_folhas";
    static final String TEX_CASA = "namek_casa2";
    static final String TEX_JANELA = "namek_janela";
    static final String TEX_BRILHO_LIN = "namek_brilho_lin";
    static final String TEX_RAIO_LIN = "namek_raio_lin";
    /** Aforo de vértices de un trozo de terra. */
    static final int LOTE_VERTICES = 32768;

    /** Shaders registrados en el bus MOD. */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {
        /**
         * Holds only the static event handler, so it is never instantiated.
         */
        private Shaders() {
        }

        /**
         * Registers the five realm shaders by name, and each callback stores its instance in the
         * matching static field. BILL uses a different vertex format from the other four: the same
         * format LoteAlfa.desenhar builds its buffer with.
         */
        @SubscribeEvent
        public static void registrarAmReinoNamek(RegisterShadersEvent e) {
            AmPalcoGl.registrar(e, "am_reino_namek_ceu", DefaultVertexFormat.f_85811_, s -> CEU = s);
            AmPalcoGl.registrar(e, "am_reino_namek_mar", DefaultVertexFormat.f_85811_, s -> MAR = s);
            AmPalcoGl.registrar(e, "am_reino_namek_terra", DefaultVertexFormat.f_85811_, s -> TERRA = s);
            AmPalcoGl.registrar(e, "am_reino_namek_bill", DefaultVertexFormat.f_85818_, s -> BILL = s);
            AmPalcoGl.registrar(e, "am_reino_namek_arvore", DefaultVertexFormat.f_85811_, s -> ARVORE = s);
        }
    }

    // ─── direcciones por defecto de los tres soles (z se invierte al leerlas, ver `sol`) ──────────────
    static final double[] SOL_A = {0.42, 0.36, 0.83};
    /**
     * The defaults are close to unit length but not exactly (SOL_A has length about 0.997), so sol
     * normalises them after reading.
     */
    static final double[] SOL_B = {-0.52, 0.20, 0.83};
    static final double[] SOL_C = {-0.05, 0.47, 0.88};
    /** Dirección normalizada de la luz fija. */
    static final double[] FIXA = {0.4 / Math.sqrt(0.89), 0.3 / Math.sqrt(0.89), -0.8 / Math.sqrt(0.89)};
    /**
     * Actor ids for the seven spheres. The position in this array also indexes Construcao.esfPos
     * and esfTv, and esferasLote looks the same ids up in the motor state.
     */
    static final String[] ESFERAS = {"esfera1", "esfera2", "esfera3", "esfera4", "esfera5", "esfera6", "esfera7"};
    /** Retrasos (s) de los trozos del rastro de cada esfera. */
    static final double[] ANTS = {0.05, 0.12, 0.20, 0.30, 0.42, 0.56};

    // Árboles: copias por lote en la malla instanciada.
    static final int INST_VEC4 = 192;
    /**
     * Each visible trunk batch writes 12 floats per tree into inst, so 64 × 12 = 768 floats, which
     * exactly fills INST_VEC4 × 4.
     */
    static final int K_TRONCO = 64;
    /**
     * 48 lobes at 16 floats each is also 768 floats, the full inst array.
     */
    static final int K_LOBO = 48;
    /**
     * Upper bound on the quads porungaLote may add to its spark and flash batches in one frame;
     * q.pedir may lower it further.
     */
    static final int CAP_FAISCAS = 260;
    static final double FUNDO_CHAO = 0.5;

    // ─── estado del pipeline de carga (preparar → dados) ──────────────────────────────────────────────
    private int passo;
    /**
     * Cursor shared by steps 2 and 3. It indexes meshes and then textures, and is reset to 0
     * between the two steps.
     */
    private int envio;
    private CompletableFuture<Construcao> futuro;
    /**
     * Build result taken from the future and drained as meshes upload. Each uploaded CPU mesh is
     * nulled, and the object becomes dados once all textures are ready.
     */
    private Construcao pend;

    /** Resultado de la construcción, disponible tras `preparar`. */
    Construcao dados;

    /** Todo lo que el reino calcula fuera del hilo de render. */
    static final class Construcao {
        AmReinoNamekCena cena;
        /** Terra por trozos bajo el aforo de vértices. */
        final List<AmPalcoGl.MalhaB> terra = new ArrayList<>();
        /**
         * Built from the torno, toro and disco index sets in construir: houses into casas, opening
         * rims into aros, opening fills into vaos.
         */
        AmPalcoGl.MalhaB casas, aros, vaos;
        AmPalcoGl.MalhaB troncos;
        AmPalcoGl.MalhaB lobos;
        AmPalcoGl.MalhaB mar;
        /** Índices de inicio de cada lote (último = total). */
        int[] troncoIni, loboIni;
        int[] loboArv, loboJ;                        // lobo → índice del árbol + su número en él
        double[] troncoEsf, loboEsf;                 // 4 doubles por lote
        /**
         * Position curve per sphere, indexed like ESFERAS. Null when there is no block, no actor
         * with that id, or the actor has no pos curve.
         */
        final AmShow.VCurva[] esfPos = new AmShow.VCurva[7];
        /**
         * esferasLote treats a sphere as flying when t > esfTv[i]; MAX_VALUE keeps that false for
         * good.
         */
        final double[] esfTv = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE}; // t de la 2.ª clave; MAX_VALUE = sin ella
        /**
         * Null when no show block exists, and atores then lets every actor through.
         */
        Set<String> ids;
    }

    /** Mallas ya enviadas a la GPU. */
    private final List<AmPalcoGl.Malha> terra = new ArrayList<>();
    /**
     * Null until step 2 of preparar uploads them and again after liberar. The draw passes run only
     * once dados is set, which happens after every one of these has been uploaded.
     */
    private AmPalcoGl.Malha casas, aros, vaos, troncos, lobos, mar;

    /**
     * Step 3 waits on the textures in this order. It covers the same eleven names step 0 requests.
     */
    static final String[] TEXTURAS = {TEX_NUVEM, TEX_GRAMA, TEX_BRILHO, TEX_ROCHA, TEX_CHAO,
            TEX_CASCA, TEX_FOLHAS, TEX_CASA, TEX_JANELA, TEX_BRILHO_LIN, TEX_RAIO_LIN};

    @Override
    public String id() {
        return "namek";
    }

    /**
     * Called repeatedly. Each call does one step's worth of work and returns false until loading
     * is complete, then returns true on every later call. Step 0 requests eleven textures with
     * their painters, fetches the show block, starts construir on the executor returned by Util,
     * and moves to step 1.
     */
    @Override
    public boolean preparar() {
        switch (passo) {
            case 0 -> {
                AmPalcoGl.pedir(TEX_NUVEM, 128, 128, AmReinoNamekTex::pintaNuvem);
                AmPalcoGl.pedir(TEX_GRAMA, 64, 64, AmReinoNamekTex::pintaGrama);
                AmPalcoGl.pedir(TEX_BRILHO, 128, 128, AmReinoNamekTex::pintaBrilho);
                AmPalcoGl.pedir(TEX_BRILHO_LIN, 128, 128, AmReinoNamekTex::pintaBrilhoLin);
                AmPalcoGl.pedir(TEX_RAIO_LIN, 32, 256, AmReinoNamekTex::pintaRaioLin);
                AmPalcoGl.pedir(TEX_ROCHA, 512, 512, AmReinoNamekTex.canvas(512, 512, false, AmReinoNamekTex::rocha));
                AmPalcoGl.pedir(TEX_CHAO, 256, 256, AmReinoNamekTex.canvas(256, 256, true, AmReinoNamekTex::chao));
                AmPalcoGl.pedir(TEX_CASCA, 64, 256, AmReinoNamekTex.canvas(64, 256, true, AmReinoNamekTex::casca));
                AmPalcoGl.pedirJava2D(TEX_FOLHAS, 256, 256, false, AmReinoNamekTex::folhas);
                AmPalcoGl.pedir(TEX_CASA, 512, 256, AmReinoNamekTex.canvas(512, 256, false, AmReinoNamekTex::casa));
                AmPalcoGl.pedir(TEX_JANELA, 64, 64, AmReinoNamekTex.canvas(64, 64, false, AmReinoNamekTex::janela));
                // S may be null, and B then stays null, so construir builds without actor ids or
                // sphere curves.
                AmShow S = AmShow.get();
                AmShow.Bloco B = S == null ? null : S.bloco("reino_namek");
                // La escena se construye en segundo plano.
                futuro = CompletableFuture.supplyAsync(() -> construir(B), Util.m_183991_());
                passo = 1;
                return false;
            }
            case 1 -> {
                // Polled without blocking; join is reached only once the future is done, so the
                // render thread never waits. An exception thrown inside construir surfaces here
                // from join.
                if (!futuro.isDone()) return false;
                pend = futuro.join();
                futuro = null;
                envio = 0;
                passo = 2;
                return false;
            }
            case 2 -> {
                // Una malla enviada por llamada.
                int nt = pend.terra.size();
                // Terrain chunks go first, one per call. Each CPU copy is nulled right after
                // upload so it can be collected.
                if (envio < nt) {
                    terra.add(pend.terra.get(envio).enviar("namek_terra_" + envio));
                    pend.terra.set(envio, null);
                    envio++;
                    return false;
                }
                // After the terrain, envio - nt selects the group: 0 houses, rims and openings
                // together, 1 trunks, 2 lobes, then the sea, which also resets envio and moves on.
                // With 3 terrain chunks, envio values 3, 4, 5 and 6 upload these groups in that
                // order.
                switch (envio - nt) {
                    case 0 -> {
                        casas = pend.casas.enviar("namek_casas");
                        aros = pend.aros.enviar("namek_aros");
                        vaos = pend.vaos.enviar("namek_vaos");
                        pend.casas = pend.aros = pend.vaos = null;
                    }
                    case 1 -> {
                        troncos = pend.troncos.enviar("namek_troncos");
                        pend.troncos = null;
                    }
                    case 2 -> {
                        lobos = pend.lobos.enviar("namek_lobos");
                        pend.lobos = null;
                    }
                    default -> {
                        mar = pend.mar.enviar("namek_mar");
                        pend.mar = null;
                        envio = 0;
                        passo = 3;
                        return false;
                    }
                }
                envio++;
                return false;
            }
            case 3 -> {
                // One texture per call, in TEXTURAS order; a texture that is not ready yet makes
                // the call return false and retry on the next one.
                if (envio < TEXTURAS.length) {
                    if (!AmPalcoGl.pronta(TEXTURAS[envio])) return false;
                    tex(TEXTURAS[envio]);
                    envio++;
                    return false;
                }
                AmPalcoLote.branco();
                // Publishing dados last is what lets desenhar and depoisDosCorpos start drawing.
                dados = pend;
                pend = null;
                passo = 4;
                return true;
            }
            // Step 4 and above: already loaded.
            default -> {
                return true;
            }
        }
    }

    // ─── construcción fuera del hilo de render: no toca GL ───────────────────────────────────────────
    static Construcao construir(AmShow.Bloco B) {
        // Builds all CPU-side data: the scene from the block, terrain chunks, house meshes, tree
        // batch tables with bounding spheres, the sea ring and, when B exists, actor ids and
        // sphere curves.
        Construcao c = new Construcao();
        AmReinoNamekCena cena = AmReinoNamekCena.montar(B);
        c.cena = cena;

        // Terra por trozos bajo el aforo.
        AmPalcoGl.MalhaB mb = null;
        // A new chunk starts only once the current one has reached LOTE_VERTICES, checked before
        // each island, so a chunk can exceed the cap by one island's vertices. Islands flagged
        // mesa use the mesa builder instead of ilha.
        for (AmReinoNamekCena.Ilha o : cena.ilhas) {
            if (mb == null || mb.vertices() >= LOTE_VERTICES) {
                mb = new AmPalcoGl.MalhaB();
                c.terra.add(mb);
            }
            if (o.mesa) AmReinoNamekCena.mesa(o, emissor(mb));
            else AmReinoNamekCena.ilha(o, emissor(mb));
        }

        // Built once here and shared by every house and opening below.
        AmReinoNamekCena.Idx torno = AmReinoNamekCena.torno();
        AmReinoNamekCena.Idx toro = AmReinoNamekCena.toro();
        AmReinoNamekCena.Idx disco = AmReinoNamekCena.disco();
        c.casas = new AmPalcoGl.MalhaB();
        c.aros = new AmPalcoGl.MalhaB();
        c.vaos = new AmPalcoGl.MalhaB();
        for (AmReinoNamekCena.Casa k : cena.casas) AmReinoNamekCena.casa(k, torno, emissor(c.casas));
        // Each opening refers to its house by index into cena.casas.
        for (AmReinoNamekCena.Abertura ab : cena.aberturas)
            AmReinoNamekCena.abertura(cena.casas.get(ab.casa()), ab, toro, disco, emissor(c.aros),
                    emissor(c.vaos));

        // Arboleda: una malla de K copias (inst = número de copia) y lotes con su esfera envolvente.
        c.troncos = copias(AmReinoNamekCena.tronco(), K_TRONCO);
        // Both meshes hold K identical copies tagged with their copy number in inst, so a single
        // instanced draw covers a whole batch.
        c.lobos = copias(AmReinoNamekCena.lobo(5), K_LOBO);
        List<AmReinoNamekCena.Arvore> A = cena.arvores;
        int na = A.size();
        int nl = 0;
        // The total lobe count across all trees sizes the flattened lobe tables.
        for (AmReinoNamekCena.Arvore a : A) nl += a.nLobos;
        c.loboArv = new int[nl];
        c.loboJ = new int[nl];
        int w = 0;
        // Flattens (tree, lobe) pairs in tree order. Trees with 2 and 3 lobes give loboArv
        // {0,0,1,1,1} and loboJ {0,1,0,1,2}.
        for (int i = 0; i < na; i++)
            for (int j = 0; j < A.get(i).nLobos; j++) {
                c.loboArv[w] = i;
                c.loboJ[w] = j;
                w++;
            }
        // Trunks are batched by tree index and lobes by flattened lobe index, so one lobe batch
        // can span several trees.
        c.troncoIni = lotes(na, K_TRONCO);
        c.loboIni = lotes(nl, K_LOBO);
        // Each batch gets one sphere of four doubles (cx, cy, cz, radius); troncoIni.length - 1 is
        // the batch count.
        c.troncoEsf = new double[(c.troncoIni.length - 1) * 4];
        for (int k = 0; k + 1 < c.troncoIni.length; k++)
            esfera(A, c.troncoIni[k], c.troncoIni[k + 1], null, c.troncoEsf, k * 4);
        c.loboEsf = new double[(c.loboIni.length - 1) * 4];
        // Lobe batches pass loboArv so esfera can map each lobe back to its tree. A tree with
        // several lobes is counted once per lobe, which leaves the box unchanged.
        for (int k = 0; k + 1 < c.loboIni.length; k++)
            esfera(A, c.loboIni[k], c.loboIni[k + 1], c.loboArv, c.loboEsf, k * 4);

        c.mar = new AmPalcoGl.MalhaB().anel(0, 0, 0, 0, 2400, 96, 1);
        // Ids de los actores del bloque y curvas de posición de las esferas.
        if (B != null) {
            c.ids = new HashSet<>();
            for (AmShow.Ator a : B.atores) {
                c.ids.add(a.id);
                for (int i = 0; i < ESFERAS.length; i++)
                    if (ESFERAS[i].equals(a.id) && a.pos != null) {
                        c.esfPos[i] = a.pos;
                        c.esfTv[i] = a.pos.n() > 1 ? a.pos.t[1] : Double.MAX_VALUE;
                    }
            }
        }
        return c;
    }

    /**
     * Adapts the scene's emitter callback to a mesh builder. For every vertex it sets opaque
     * color, modo and inst on mb before calling v, so those values apply to that vertex.
     */
    static AmReinoNamekCena.Emissor emissor(AmPalcoGl.MalhaB mb) {
        return (x, y, z, nx, ny, nz, r, g, b, u, v, modo, inst) -> {
            mb.cor(r, g, b, 1.0);
            mb.modo = modo;
            mb.inst = inst;
            mb.v(x, y, z, u, v, nx, ny, nz);
        };
    }

    /**
     * Appends unit u to one builder K times with identical geometry, modo 0 and inst set to the
     * copy number 0..K-1, for K × u.cantos vertices. Position, normal and color are read with
     * stride 3, and uv with stride 2.
     */
    static AmPalcoGl.MalhaB copias(AmReinoNamekCena.Unidade u, int K) {
        AmPalcoGl.MalhaB mb = new AmPalcoGl.MalhaB();
        for (int k = 0; k < K; k++) {
            mb.modo = 0;
            mb.inst = k;
            for (int w = 0; w < u.cantos; w++) {
                mb.cor(u.c[w * 3], u.c[w * 3 + 1], u.c[w * 3 + 2], 1.0);
                mb.v(u.p[w * 3], u.p[w * 3 + 1], u.p[w * 3 + 2], u.uv[w * 2], u.uv[w * 2 + 1], u.n[w * 3],
                        u.n[w * 3 + 1], u.n[w * 3 + 2]);
            }
        }
        return mb;
    }

    /** Partición de n elementos en lotes de K: índices de inicio (último = n). */
    static int[] lotes(int n, int K) {
        // Ceiling division gives the batch count: n = 130 and K = 64 give m = 3 and starts {0, 64,
        // 128, 130}. With n = 0, m is 0 and the result is {0}, so batch loops run zero times.
        // Every batch is non-empty.
        int m = (n + K - 1) / K;
        int[] o = new int[m + 1];
        for (int k = 0; k <= m; k++) o[k] = Math.min(n, k * K);
        return o;
    }

    /** Esfera de un lote de árboles: centro y medio diagonal de la AABB que los envuelve. */
    static void esfera(List<AmReinoNamekCena.Arvore> A, int de, int ate, int[] arv, double[] out, int off) {
        // The box starts inverted at ±1e9 so the first tree sets it. Callers only pass non-empty
        // ranges, because every batch from lotes has at least one element.
        double[] mn = {1e9, 1e9, 1e9}, mx = {-1e9, -1e9, -1e9};
        for (int i = de; i < ate; i++) {
            AmReinoNamekCena.Arvore a = A.get(arv == null ? i : arv[i]);
            double lado = a.rc * 1.7 + 0.25 * (a.h + a.rc) + 2.0; // margen en XZ
            double cima = a.h + a.rc * 1.6 + 2.0;                      // margen en Y
            mn[0] = Math.min(mn[0], a.x - lado);
            mx[0] = Math.max(mx[0], a.x + lado);
            // The box reaches a fixed 1 unit below each tree's base.
            mn[1] = Math.min(mn[1], a.y - 1.0);
            mx[1] = Math.max(mx[1], a.y + cima);
            // Scene z is negated into world space, matching the -z used for grass, clouds and the
            // Porunga base.
            mn[2] = Math.min(mn[2], -a.z - lado);
            mx[2] = Math.max(mx[2], -a.z + lado);
        }
        out[off] = (mn[0] + mx[0]) * 0.5;
        out[off + 1] = (mn[1] + mx[1]) * 0.5;
        out[off + 2] = (mn[2] + mx[2]) * 0.5;
        // The radius is half the box diagonal, so the sphere contains the box. A 10 × 4 × 10 box
        // gives 0.5 × sqrt(216) ≈ 7.35.
        out[off + 3] = 0.5 * Math.sqrt((mx[0] - mn[0]) * (mx[0] - mn[0]) + (mx[1] - mn[1]) * (mx[1] - mn[1])
                + (mx[2] - mn[2]) * (mx[2] - mn[2]));
    }

    // ─── pinturas de las texturas de canvas ──────────────────────────────────────────────────────────
    static final AmPalcoGl.Pintura P_ROCHA = AmReinoNamekTex.canvas(512, 512, false, AmReinoNamekTex::rocha);
    /**
     * Created once, so tex passes the same painter objects every frame; preparar builds its own
     * with identical arguments.
     */
    static final AmPalcoGl.Pintura P_CHAO = AmReinoNamekTex.canvas(256, 256, true, AmReinoNamekTex::chao);
    static final AmPalcoGl.Pintura P_CASCA = AmReinoNamekTex.canvas(64, 256, true, AmReinoNamekTex::casca);
    static final AmPalcoGl.Pintura P_CASA = AmReinoNamekTex.canvas(512, 256, false, AmReinoNamekTex::casa);
    static final AmPalcoGl.Pintura P_JANELA = AmReinoNamekTex.canvas(64, 64, false, AmReinoNamekTex::janela);

    /** La textura por nombre, con el mismo tamaño con el que se pidió. */
    static AmPalcoGl.Tex tex(String nome) {
        // Called every frame by the draw passes. Any name not listed, including TEX_JANELA itself,
        // falls to the default branch and yields the window texture.
        return switch (nome) {
            case TEX_NUVEM -> AmPalcoGl.textura(TEX_NUVEM, 128, 128, true, false, AmReinoNamekTex::pintaNuvem);
            case TEX_GRAMA -> AmPalcoGl.textura(TEX_GRAMA, 64, 64, true, false, AmReinoNamekTex::pintaGrama);
            case TEX_BRILHO -> AmPalcoGl.textura(TEX_BRILHO, 128, 128, true, false, AmReinoNamekTex::pintaBrilho);
            case TEX_BRILHO_LIN -> AmPalcoGl.textura(TEX_BRILHO_LIN, 128, 128, true, false,
                    AmReinoNamekTex::pintaBrilhoLin);
            case TEX_RAIO_LIN -> AmPalcoGl.textura(TEX_RAIO_LIN, 32, 256, true, false, AmReinoNamekTex::pintaRaioLin);
            case TEX_ROCHA -> AmPalcoGl.textura(TEX_ROCHA, 512, 512, true, true, P_ROCHA);
            case TEX_CHAO -> AmPalcoGl.textura(TEX_CHAO, 256, 256, true, true, P_CHAO);
            case TEX_CASCA -> AmPalcoGl.textura(TEX_CASCA, 64, 256, true, true, P_CASCA);
            case TEX_FOLHAS -> AmPalcoGl.texturaJava2D(TEX_FOLHAS, 256, 256, true, true, false,
                    AmReinoNamekTex::folhas);
            case TEX_CASA -> AmPalcoGl.textura(TEX_CASA, 512, 256, true, false, P_CASA);
            default -> AmPalcoGl.textura(TEX_JANELA, 64, 64, true, false, P_JANELA);
        };
    }

    /**
     * Drops every uploaded mesh, the build results and the future, and rewinds the loader to step
     * 0, so the next preparar call rebuilds everything from scratch.
     */
    @Override
    public void liberar() {
        terra.clear();
        mar = null;
        lobos = troncos = null;
        vaos = aros = casas = null;
        dados = pend = null;
        futuro = null;
        passo = 0;
        envio = 0;
    }

    // ─── estado del ciclo, leído una vez por fotograma ───────────────────────────────────────────────
    double t, escuro, vento, sinoA, sinoB, sinoC, chegada, kEsf, kLuz, kExp, expo;
    /**
     * Unit sun directions and fog color, overwritten in place by ler each frame.
     */
    final double[] solA = new double[3], solB = new double[3], solC = new double[3], nev = new double[3];

    /**
     * Reads the frame's curves with their defaults and derives the factors all passes use. kLuz
     * scales light from 1 down to 0.55 at full darkness. kExp goes from (1.75 - 0.55 × 0.85) / 1.6
     * ≈ 0.80 by day to (1.75 - 0.55 × 0.55) / 1.6 ≈ 0.90 at escuro 1, so exposure rises slightly
     * at night.
     */
    void ler(AmPalcoQuadro q) {
        t = q.t;
        escuro = AmPalcoRuido.clamp(q.curva("namek.escuro", 0), 0, 1);
        vento = q.curva("namek.vento", 0.5);
        sinoA = q.curva("namek.sino_a", 0);
        sinoB = q.curva("namek.sino_b", 0);
        sinoC = q.curva("namek.sino_c", 0);
        chegada = q.curva("namek.chegada", 1);
        kEsf = q.curva("namek.esferas", 0.2);
        kLuz = 1.0 - 0.45 * escuro;
        double dia = AmPalcoRuido.clamp(0.85 - 0.30 * escuro, 0, 1);
        kExp = (1.75 - 0.55 * dia) / 1.6;
        expo = q.exposicao * kExp;
        sol(q, "namek.sol_a", SOL_A, solA);
        sol(q, "namek.sol_b", SOL_B, solB);
        sol(q, "namek.sol_c", SOL_C, solC);
        // Color de la niebla, más oscuro de noche.
        nev[0] = AmPalcoRuido.lerp(0.33, 0.11, escuro);
        nev[1] = AmPalcoRuido.lerp(0.46, 0.20, escuro);
        nev[2] = AmPalcoRuido.lerp(0.25, 0.15, escuro);
    }

    /** Dirección normalizada de un sol: el vector del estado o el de por defecto, con z invertida. */
    static void sol(AmPalcoQuadro q, String n, double[] padrao, double[] out) {
        // A frame without state, or a state with no such vector, falls back to the default.
        double[] v = q.est == null ? null : q.est.vetor(n);
        if (v == null) v = padrao;
        // z is flipped to match the scene-to-world inversion used throughout.
        double x = v[0], y = v[1], z = -v[2];
        double l = Math.sqrt(x * x + y * y + z * z);
        // The negated test also catches a NaN length. A zero or NaN vector is replaced by the
        // default, which is never zero.
        if (!(l > 1e-9)) {
            x = padrao[0];
            y = padrao[1];
            z = -padrao[2];
            l = Math.sqrt(x * x + y * y + z * z);
        }
        out[0] = x / l;
        out[1] = y / l;
        out[2] = z / l;
    }

    @Override
    public double[] fundo(AmPalcoQuadro q) {
        // Reads the curve directly instead of ler's fields, so it works before ler has run. It is
        // the horizon color of ceuBase scaled like kLuz: at escuro 1 it gives (0.22, 0.286,
        // 0.1485).
        double k = 1.0 - 0.45 * AmPalcoRuido.clamp(q.curva("namek.escuro", 0), 0, 1);
        return new double[]{0.40 * k, 0.52 * k, 0.27 * k};
    }

    @Override
    public double[][] luzCorpos(AmPalcoQuadro q) {
        // Gives sun A's direction, sun color and ambient color with the same values luzPalco sends
        // to terrain, all computed from q without relying on ler.
        double[] s = new double[3];
        sol(q, "namek.sol_a", SOL_A, s);
        double k = 1.0 - 0.45 * AmPalcoRuido.clamp(q.curva("namek.escuro", 0), 0, 1);
        return new double[][]{s, {1.30 * k, 1.22 * k, 0.95 * k}, {0.26 * k, 0.38 * k, 0.32 * k}};
    }

    // ─── desenhar: ceu → mar → terra → árboles → actores ──────────────────────────────────────────────
    @Override
    public void desenhar(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        if (dados == null) return;
        // ler must come first, because every pass below reads the fields it fills.
        ler(q);
        ceu(q);
        mar(q);
        chao(q);
        arvores(q);
        atores(q, buffers);
    }

    void ceu(AmPalcoQuadro q) {
        ShaderInstance s = CEU;
        // The sky has no mesh here; AmPalcoCeu draws it with the uniforms set below.
        if (s == null) return;
        AmPalcoGl.u(s, "SolA", solA);
        AmPalcoGl.u(s, "SolB", solB);
        AmPalcoGl.u(s, "SolC", solC);
        // Sinos packs the three sino curves and the darkness into one vector, and Ceu carries time
        // and kExp.
        AmPalcoGl.u(s, "Sinos", (float) sinoA, (float) sinoB, (float) sinoC, (float) escuro);
        AmPalcoGl.u(s, "Ceu", (float) t, (float) kExp, 0, 0);
        AmPalcoCeu.desenhar(q, s);
    }

    void mar(AmPalcoQuadro q) {
        ShaderInstance s = MAR;
        // Needs both the shader and the uploaded sea mesh.
        if (s == null || mar == null) return;
        AmPalcoGl.opaco(s);
        AmPalcoGl.u(s, "CamPos", q.cam);
        AmPalcoGl.u(s, "SolA", solA);
        AmPalcoGl.u(s, "SolB", solB);
        AmPalcoGl.u(s, "SolC", solC);
        AmPalcoGl.u(s, "Sinos", (float) sinoA, (float) sinoB, (float) sinoC, (float) escuro);
        AmPalcoGl.u(s, "NevoaCor", nev);
        AmPalcoGl.u(s, "Mar", (float) t, 0.00052f, 0, 0);
        // The sea's exposure is q.exposicao × kExp, while the sky receives only kExp.
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) expo});
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        AmPalcoGl.desenhar(mar, s, q.mv, q.proj);
    }

    /** Uniforms de luz, niebla y exposición comunes a terra y árboles. */
    void luzPalco(ShaderInstance s, AmPalcoQuadro q) {
        AmPalcoGl.u(s, "CamPos", q.cam);
        AmPalcoGl.u(s, "SolDir", solA);
        // Sun and ambient colors scale with kLuz, while the fixed light stays at 0.25 grey
        // whatever the darkness.
        AmPalcoGl.u(s, "SolCor", (float) (1.30 * kLuz), (float) (1.22 * kLuz), (float) (0.95 * kLuz));
        AmPalcoGl.u(s, "FixaDir", FIXA);
        AmPalcoGl.u(s, "FixaCor", 0.25f, 0.25f, 0.25f);
        AmPalcoGl.u(s, "AmbCor", (float) (0.26 * kLuz), (float) (0.38 * kLuz), (float) (0.32 * kLuz));
        // Fog density 0.00048 is the same value luzAtores passes, so actors fog at the same rate
        // as terrain.
        AmPalcoGl.u(s, "Nevoa", (float) nev[0], (float) nev[1], (float) nev[2], 0.00048f);
        AmPalcoGl.u(s, "Exposicao", new float[]{(float) expo});
    }

    /**
     * Draws every terrain chunk in mode 0 with rock on unit 0 and ground on unit 1. It then draws
     * houses in mode 1, rims in mode 2 and openings in mode 3 with the window texture. Between
     * draws only Modo and unit 0 change.
     */
    void chao(AmPalcoQuadro q) {
        ShaderInstance s = TERRA;
        if (s == null) return;
        AmPalcoGl.opaco(s);
        luzPalco(s, q);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        // Terra: rocha + chão.
        RenderSystem.setShaderTexture(0, tex(TEX_ROCHA).id());
        RenderSystem.setShaderTexture(1, tex(TEX_CHAO).id());
        AmPalcoGl.u(s, "Modo", new float[]{0f});
        for (AmPalcoGl.Malha m : terra) AmPalcoGl.desenhar(m, s, q.mv, q.proj);
        // Casas, aros y, al final, los vanos con la textura de ventana.
        RenderSystem.setShaderTexture(0, tex(TEX_CASA).id());
        AmPalcoGl.u(s, "Modo", new float[]{1f});
        AmPalcoGl.desenhar(casas, s, q.mv, q.proj);
        AmPalcoGl.u(s, "Modo", new float[]{2f});
        AmPalcoGl.desenhar(aros, s, q.mv, q.proj);
        // Unit 1 still holds the ground texture during the house passes; only unit 0 is replaced.
        RenderSystem.setShaderTexture(0, tex(TEX_JANELA).id());
        AmPalcoGl.u(s, "Modo", new float[]{3f});
        AmPalcoGl.desenhar(vaos, s, q.mv, q.proj);
    }

    /** Giros por árbol una vez por fotograma; las filas de instancias por lote visible. */
    private double[] giros = new double[0];
    /**
     * Nine-value scratch for one tree's giro, copied into and out of giros.
     */
    private final double[] giro9 = new double[9];
    /**
     * Instance rows uploaded as the Inst uniform for each batch. They are zero-filled before each
     * batch, so rows past the batch's last tree stay zero.
     */
    final float[] inst = new float[INST_VEC4 * 4];

    /**
     * Computes every tree's giro once. Then, for each batch whose bounding sphere is on screen, it
     * fills inst and issues one instanced draw of the K-copy mesh. Trunks go first with the bark
     * texture and Arv mode 3, lobes after with the leaf texture and mode 4.
     */
    void arvores(AmPalcoQuadro q) {
        ShaderInstance s = ARVORE;
        Construcao d = dados;
        if (s == null || troncos == null || lobos == null) return;
        // With no trees nothing is drawn; the batch tables would be {0} in that case anyway.
        if (!girosQuadro()) return;
        AmPalcoGl.opaco(s);
        luzPalco(s, q);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.setShaderTexture(0, tex(TEX_CASCA).id());
        AmPalcoGl.u(s, "Arv", 3f, 1f, 0, 0);
        for (int k = 0; k + 1 < d.troncoIni.length; k++) {
            if (!troncoLote(q, k)) continue;
            AmPalcoGl.desenharInst(troncos, s, q.mv, q.proj, "Inst", inst, K_TRONCO);
        }
        RenderSystem.setShaderTexture(0, tex(TEX_FOLHAS).id());
        AmPalcoGl.u(s, "Arv", 4f, 0, 0, 0);
        for (int k = 0; k + 1 < d.loboIni.length; k++) {
            if (!loboLote(q, k)) continue;
            AmPalcoGl.desenharInst(lobos, s, q.mv, q.proj, "Inst", inst, K_LOBO);
        }
    }

    /** Los giros de todos los árboles; false si no hay árboles. */
    boolean girosQuadro() {
        List<AmReinoNamekCena.Arvore> A = dados.cena.arvores;
        int na = A.size();
        if (na == 0) return false;
        // Grows only, never shrinks, with nine values per tree at offset i × 9.
        if (giros.length < na * 9) giros = new double[na * 9];
        for (int i = 0; i < na; i++) {
            // giroArvore depends on vento and t, so giros has to be refreshed each frame before
            // troncoLote and loboLote read it.
            AmReinoNamekCena.giroArvore(A.get(i), vento, t, giro9);
            System.arraycopy(giro9, 0, giros, i * 9, 9);
        }
        return true;
    }

    boolean troncoLote(AmPalcoQuadro q, int k) {
        Construcao d = dados;
        // Off-screen batches return false and leave inst untouched. Otherwise the method writes a
        // 12-float row n for each tree i in [troncoIni[k], troncoIni[k+1]); batch 1 with K = 64
        // fills row 0 from tree 64.
        if (!AmReinoModelos.naTela(q, d.troncoEsf[k * 4], d.troncoEsf[k * 4 + 1], d.troncoEsf[k * 4 + 2],
                d.troncoEsf[k * 4 + 3])) return false;
        Arrays.fill(inst, 0);
        List<AmReinoNamekCena.Arvore> A = d.cena.arvores;
        int n = 0;
        for (int i = d.troncoIni[k]; i < d.troncoIni[k + 1]; i++, n++) {
            System.arraycopy(giros, i * 9, giro9, 0, 9);
            AmReinoNamekCena.instTronco(A.get(i), giro9, inst, n * 12);
        }
        return true;
    }

    boolean loboLote(AmPalcoQuadro q, int k) {
        Construcao d = dados;
        // Works like troncoLote over flattened lobes. loboArv maps lobe w to its tree's giro,
        // loboJ says which lobe, and each row is 16 floats; vento and t also animate the lobe
        // itself.
        if (!AmReinoModelos.naTela(q, d.loboEsf[k * 4], d.loboEsf[k * 4 + 1], d.loboEsf[k * 4 + 2],
                d.loboEsf[k * 4 + 3])) return false;
        Arrays.fill(inst, 0);
        List<AmReinoNamekCena.Arvore> A = d.cena.arvores;
        int n = 0;
        for (int w = d.loboIni[k]; w < d.loboIni[k + 1]; w++, n++) {
            int i = d.loboArv[w];
            System.arraycopy(giros, i * 9, giro9, 0, 9);
            AmReinoNamekCena.instLobo(A.get(i), d.loboJ[w], giro9, vento, t, inst, n * 16);
        }
        return true;
    }

    /** Los actores del show; si el bloque existe, solo los suyos. */
    private final AmReinoModelos.Luz luzAtores = new AmReinoModelos.Luz();

    /**
     * Needs motor state. The filter admits every actor when ids is null and otherwise only the
     * block's ids. Each actor's radius comes from raioPx by model name.
     */
    void atores(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        if (q.est == null) return;
        Set<String> ids = dados.ids;
        AmReinoModelos.atores(q, buffers, luzAtores(), a -> ids == null || ids.contains(a.id), null,
                a -> raioPx(a.modelo));
    }

    /**
     * Reconfigures one reused Luz each frame. Ambient equals luzPalco's ambient times kExp. The
     * sun color adds the 0.25 grey of the fixed light, because no separate fixed direction is set
     * here. For kLuz 1 and kExp 0.8 the red is (1.30 + 0.25) × 0.8 = 1.24.
     */
    AmReinoModelos.Luz luzAtores() {
        double k = kLuz * kExp;
        luzAtores.amb(0.26 * k, 0.38 * k, 0.32 * k)
                .solCor((1.30 * kLuz + 0.25) * kExp, (1.22 * kLuz + 0.25) * kExp, (0.95 * kLuz + 0.25) * kExp)
                .sol(solA[0], solA[1], solA[2]);
        luzAtores.nevoa(nev[0] * kExp, nev[1] * kExp, nev[2] * kExp, 0.00048);
        return luzAtores;
    }

    /** Radio por modelo. */
    static double raioPx(String modelo) {
        // A null model goes to the default branch and gets radius 40.
        return switch (modelo == null ? "" : modelo) {
            case "porunga" -> 200;
            case "master_guru" -> 45;
            case "master_dende", "namekian" -> 24;
            case "namekfrog", "dballnamek" -> 8;
            default -> 40;
        };
    }

    // ─── lotes de efectos dibujados después de los cuerpos ───────────────────────────────────────────
    final LoteAlfa lGrama = new LoteAlfa(), lNuvens = new LoteAlfa();
    /**
     * Each additive batch is cleared by its own *Lote method, and depoisDosCorpos draws it only
     * when that method returns true.
     */
    final AmPalcoLote lEspuma = new AmPalcoLote("namek_espuma", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lBrilho = new AmPalcoLote("namek_brilho", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lRastro = new AmPalcoLote("namek_rastro", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lColuna = new AmPalcoLote("namek_coluna", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lFaiscas = new AmPalcoLote("namek_faiscas", AmPalcoLote.Mistura.ADITIVO);
    final AmPalcoLote lClarao = new AmPalcoLote("namek_clarao", AmPalcoLote.Mistura.ADITIVO);

    /** Billboards con alfa por vértice, ya en espacio de vista. */
    static final class LoteAlfa {
        /**
         * Nine floats per vertex: view-space position, uv and rgba. The array starts with room for
         * 512 vertices.
         */
        private float[] v = new float[512 * 9];
        /**
         * Vertex count; bill always adds four at a time, so it is a multiple of four.
         */
        private int n;
        /**
         * Scratch for the view transform, so bill allocates nothing.
         */
        private final Vector4f c = new Vector4f();

        void limpar() {
            n = 0;
        }

        /** Quad de tamaño `tam` girado `giro` en pantalla; se descarta si `a` es casi nulo o queda detrás. */
        void bill(AmPalcoQuadro q, double x, double y, double z, double tam, double giro,
                  double r, double g, double b, double a) {
            // Nearly transparent quads are dropped. The 0.05 depth test below drops centres at or
            // behind the camera, since view space looks down -z.
            if (a <= 0.002) return;
            c.set((float) x, (float) y, (float) z, 1);
            q.mv.transform(c);
            if (c.z > -0.05f) return;
            // Capacity is checked for the four vertices about to be written; one doubling is
            // always enough.
            if ((n + 4) * 9 > v.length) v = Arrays.copyOf(v, v.length * 2);
            float co = (float) Math.cos(giro), si = (float) Math.sin(giro), h = (float) tam * 0.5f;
            // a and b are the rotated half-size axes. With giro 0 and tam 2, a = (1, 0) and b =
            // (0, 1), so the corners span ±1 around the centre in view x and y.
            float ax = co * h, ay = si * h, bx = -si * h, by = co * h;
            float rr = (float) r, gg = (float) g, bb = (float) b, aa = (float) Math.min(1.0, a);
            // All four corners keep the centre's depth, so the quad always faces the camera; uv
            // runs (0,1), (1,1), (1,0), (0,0).
            vt(c.x - ax - bx, c.y - ay - by, c.z, 0, 1, rr, gg, bb, aa);
            vt(c.x + ax - bx, c.y + ay - by, c.z, 1, 1, rr, gg, bb, aa);
            vt(c.x + ax + bx, c.y + ay + by, c.z, 1, 0, rr, gg, bb, aa);
            vt(c.x - ax + bx, c.y - ay + by, c.z, 0, 0, rr, gg, bb, aa);
        }

        private void vt(float x, float y, float z, float u, float vv, float r, float g, float b, float a) {
            int i = n * 9;
            v[i] = x;
            v[i + 1] = y;
            v[i + 2] = z;
            v[i + 3] = u;
            v[i + 4] = vv;
            v[i + 5] = r;
            v[i + 6] = g;
            v[i + 7] = b;
            v[i + 8] = a;
            n++;
        }

        /**
         * Draws all accumulated quads in one immediate batch, with alpha blending, depth testing
         * and no depth writes. It uses the frame's projection and an identity model-view.
         */
        void desenhar(AmPalcoQuadro q, ShaderInstance s, int tex, float exposicao) {
            // Fewer than four vertices means there is no quad to draw.
            if (n < 4 || s == null) return;
            RenderSystem.setShaderTexture(0, tex);
            AmPalcoGl.alfa(s);
            RenderSystem.setShader(() -> s);
            AmPalcoGl.u(s, "Exposicao", new float[]{exposicao});
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            // Projection and vertex sorting are captured so the finally block can restore them
            // even when building or uploading the buffer throws.
            Matrix4f xpAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
            VertexSorting sort = RenderSystem.getVertexSorting();
            PoseStack mvs = RenderSystem.getModelViewStack();
            mvs.m_85836_();
            mvs.m_166856_();           // identidad: los vértices ya están en espacio de vista
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(q.proj, sort);
            try {
                BufferBuilder bb = Tesselator.m_85913_().m_85915_();
                bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                for (int k = 0; k < n; k++) {
                    int i = k * 9;
                    bb.m_5483_(v[i], v[i + 1], v[i + 2]).m_85950_(v[i + 5], v[i + 6], v[i + 7], v[i + 8])
                            .m_7421_(v[i + 3], v[i + 4]).m_5752_();
                }
                BufferUploader.m_231202_(bb.m_231175_());
            } finally {          // restaura siempre las matrices
                mvs.m_85849_();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(xpAntes, sort);
            }
        }
    }

    /**
     * Scratch index list handed out by idx(n); grass and foam each refill it within one frame, one
     * after the other.
     */
    private int[] idx = new int[64];
    // Nubes visibles de este fotograma y su llave de orden (distancia en los bits altos, índice en los bajos).
    private float[] nvX = new float[0], nvY = new float[0], nvZ = new float[0], nvK = new float[0];
    /**
     * Maps a visible slot back to its cloud's record for color and size.
     */
    private int[] nvI = new int[0];
    private long[] chave = new long[0];
    /**
     * Receives sphere trail positions sampled by AmMotor.vetor.
     */
    private final double[] out3 = new double[3];

    /**
     * Second pass after the bodies. It reloads frame state with ler, rebuilds each effect batch,
     * and draws only the batches whose method returned true, binding each texture just before its
     * draw. At the end it restores depth writes and disables blending, so later rendering does not
     * inherit the batches' state.
     */
    @Override
    public void depoisDosCorpos(AmPalcoQuadro q, MultiBufferSource.BufferSource buffers) {
        if (dados == null) return;
        ler(q);
        // If BILL is still null, LoteAlfa.desenhar returns without drawing.
        if (gramaLote(q)) lGrama.desenhar(q, BILL, tex(TEX_GRAMA).id(), (float) expo);
        if (nuvensLote(q)) lNuvens.desenhar(q, BILL, tex(TEX_NUVEM).id(), (float) expo);
        if (espumaLote(q)) {
            lEspuma.textura(tex(TEX_BRILHO));
            lEspuma.desenhar(q);
        }
        if (esferasLote(q)) {
            lBrilho.textura(tex(TEX_BRILHO_LIN));
            lBrilho.desenhar(q);
            lRastro.textura(tex(TEX_RAIO_LIN));
            lRastro.desenhar(q);
        }
        if (porungaLote(q)) {
            lColuna.textura(tex(TEX_RAIO_LIN));
            lColuna.desenhar(q);
            lClarao.textura(tex(TEX_BRILHO_LIN));
            lClarao.desenhar(q);
            lFaiscas.textura(tex(TEX_BRILHO));
            lFaiscas.desenhar(q);
        }
        AmReinoVida.eventos(q);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /** Array de índices reutilizable con al menos n entradas. */
    int[] idx(int n) {
        // Grows to at least n and at least doubles, so growth is amortised; old contents are not
        // kept.
        if (idx.length < n) idx = new int[Math.max(n, idx.length * 2)];
        return idx;
    }

    /** Briznas de hierba a menos de 120 de la cámara. */
    boolean gramaLote(AmPalcoQuadro q) {
        AmReinoNamekCena c = dados.cena;
        double[] g = c.grama;
        int[] L = idx(c.nGrama);
        int m = 0;
        lGrama.limpar();
        for (int i = 0; i < c.nGrama; i++) {
            int j = i * 6;
            // Grass records hold 6 doubles each: position (z negated into world space), size, sway
            // phase and brightness, as read below.
            double dx = g[j] - q.cam[0], dy = g[j + 1] - q.cam[1], dz = -g[j + 2] - q.cam[2];
            // 14400 is 120 squared, so the test needs no square root.
            if (dx * dx + dy * dy + dz * dz <= 14400.0) L[m++] = i;
        }
        if (m == 0) return false;
        // q.pedir(m) grants a budget that may be smaller than m. The first n matches in index
        // order are kept, not the nearest ones.
        int n = Math.min(m, q.pedir(m));
        // Grass darkens to 0.6 at full darkness and sways by at most 0.22 × vento radians.
        double lu = 1.0 - 0.4 * escuro;
        for (int k = 0; k < n; k++) {
            int j = L[k] * 6;
            double kk = g[j + 5] * lu;
            lGrama.bill(q, g[j], g[j + 1], -g[j + 2], g[j + 3], Math.sin(t * 1.6 + g[j + 4]) * 0.22 * vento,
                    0.14 * kk, 0.42 * kk, 0.3 * kk, 1.0);
        }
        return true;
    }

    /** Nubes: tipo 0 se aparta con la llegada y se desvanece; tipo 1 aparece más tarde. De lejos a cerca. */
    boolean nuvensLote(AmPalcoQuadro q) {
        AmReinoNamekCena c = dados.cena;
        double[] nv = c.nuvens;
        int N = c.nNuvens;
        // The per-visible buffers grow to the cloud count and are reused across frames.
        if (nvX.length < N) {
            nvX = new float[N];
            nvY = new float[N];
            nvZ = new float[N];
            nvK = new float[N];
            nvI = new int[N];
            chave = new long[N];
        }
        int m = 0;
        lNuvens.limpar();
        for (int i = 0; i < N; i++) {
            // Seven doubles per cloud: position, size, drift phase, type and a shade used for
            // color.
            int j = i * 7;
            int tipo = (int) nv[j + 5];
            double px = nv[j], py = nv[j + 1], pz = nv[j + 2];
            double k = 1.0;
            double tam = nv[j + 3];
            if (tipo == 0) {
                // Type 0 clouds are pushed by chegada × 22 away from (0, 34) in x and y, with the
                // vertical part scaled by 0.6. Their factor k fades with sss over t between 1.3
                // and 3.0.
                double sai = chegada * 22.0;
                double dx = px, dy = py - 34.0;
                double r = Math.hypot(dx, dy);
                // A cloud exactly at that point gets r = 1 to avoid dividing by zero, and its push
                // is still zero because dx and dy are 0.
                if (r == 0.0) r = 1.0;
                px += dx / r * sai;
                py += dy / r * sai * 0.6;
                k = 1.0 - AmReinoNamekCena.sss(1.3, 3.0, t);
                if (k <= 0.01) continue;
            }
            if (tipo == 1) {
                // Type 1 clouds fade in over a later time window; other types keep k = 1.
                k = AmReinoNamekCena.sss(23.944889999999997, 25.84489, t);
                if (k <= 0.01) continue;
            }
            double wx = px + Math.sin(t * 0.05 + nv[j + 4]) * 2.0;
            double wy = py;
            double wz = -pz;
            double dx = wx - q.cam[0], dy = wy - q.cam[1], dz = wz - q.cam[2];
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Se desvanecen al acercarse a la cámara.
            double perto = tipo == 1 ? AmReinoNamekCena.sss(tam * 0.5, tam * 1.1, d)
                    : AmReinoNamekCena.sss(tam * 0.16, tam * 0.55, d);
            if (!(perto * k < 0.01)) {
                nvX[m] = (float) wx;
                nvY[m] = (float) wy;
                nvZ[m] = (float) wz;
                nvK[m] = (float) (k * perto);
                nvI[m] = i;
                // The sort key puts the distance's float bits in the high 32 bits and the slot in
                // the low 32. Non-negative floats' bit patterns order like their values, so
                // sorting the longs sorts by distance. Slot 5 at d = 2.0 gives 0x40000000L << 32 |
                // 5.
                chave[m] = (long) Float.floatToIntBits((float) d) << 32 | m;
                m++;
            }
        }
        if (m == 0) return false;
        Arrays.sort(chave, 0, m);
        double ct = 1.0 - 0.5 * escuro;
        double cb = 1.0 - 0.45 * escuro;
        // Walks from the largest key, so the farthest clouds are added first and nearer ones land
        // over them; the alpha batch writes no depth.
        for (int r = m - 1; r >= 0; r--) {
            int s = (int) (chave[r] & 0xffffffffL);
            int j = nvI[s] * 7;
            // The shade is mapped from [-1, 1] to [0, 1] and blends a dark base toward a bright
            // top, each scaled by its own darkness factor.
            double sm = AmReinoNamekCena.cl(0.5 + 0.5 * nv[j + 6], 0.0, 1.0);
            double cr = AmPalcoRuido.lerp(0.36 * cb, 0.95 * ct, sm);
            double cg = AmPalcoRuido.lerp(0.48 * cb, 0.96 * ct, sm);
            double cbb = AmPalcoRuido.lerp(0.42 * cb, 0.82 * ct, sm);
            // Type 2 clouds are drawn more transparent, at 0.7 instead of 0.88.
            lNuvens.bill(q, nvX[s], nvY[s], nvZ[s], nv[j + 3], 0.0, cr, cg, cbb,
                    ((int) nv[j + 5] == 2 ? 0.7 : 0.88) * nvK[s]);
        }
        return true;
    }

    /** Gotas de espuma con trayectoria balística, solo entre t=5 y t=11.5. */
    boolean espumaLote(AmPalcoQuadro q) {
        lEspuma.limpar();
        if (!(t > 5.0 && t < 11.5)) return false;
        AmReinoNamekCena c = dados.cena;
        double[] go = c.gotas;
        int[] L = idx(c.nGotas);
        int m = 0;
        for (int i = 0; i < c.nGotas; i++) {
            // Drops hold 14 doubles each: birth time at 0, lifetime at 6, and a flag at 13 that
            // must exceed 0.5 for the drop to be used.
            int j = i * 14;
            double age = t - go[j];
            if (go[j + 13] > 0.5 && age >= 0.0 && age <= go[j + 6]) L[m++] = i;
        }
        if (m == 0) return false;
        int n = Math.min(m, q.pedir(m));
        for (int k = 0; k < n; k++) {
            int j = L[k] * 14;
            double age = t - go[j];
            double hx = go[j + 11], hz = go[j + 12];
            // (rx, rz) is the heading (hx, hz) turned a quarter turn, giving a sideways axis. Each
            // drop starts offset sideways and behind its origin, then drifts back along the
            // heading and sideways as it ages.
            double rx = hz, rz = -hx;
            double lado = go[j + 1] * 8.0 * (0.3 + go[j + 2]);
            double tras = go[j + 2] * 10.0;
            double x = go[j + 8] + rx * lado - hx * (tras + go[j + 5] * age) + rx * go[j + 4] * age;
            double z = go[j + 10] + rz * lado - hz * (tras + go[j + 5] * age) + rz * go[j + 4] * age;
            // Height is 0.15 + v·age - 4.9·age², half of 9.8 gravity. With v = 4 the drop peaks
            // near 0.97 at age 0.41.
            double y = 0.15 + go[j + 3] * age - 4.9 * age * age;
            // Drops that have fallen below zero height are skipped but still count against the
            // budget n.
            if (!(y < 0.0)) {
                // Brightness falls linearly over the lifetime and through sss over go[j+9] between
                // 6 and 9.
                double kk = (1.0 - age / go[j + 6]) * (1.0 - AmReinoNamekCena.sss(6.0, 9.0, go[j + 9])) * kExp;
                lEspuma.sprite(q, x, y, -z, go[j + 7] * (1.0 + age), 0.75 * kk, 0.9 * kk, 0.88 * kk, 0.8);
            }
        }
        return true;
    }

    /** Brillo de cada esfera visible y, una vez que vuela, su rastro por las posiciones anteriores. */
    boolean esferasLote(AmPalcoQuadro q) {
        // Returns true whenever motor state exists, even if no quad was added.
        lBrilho.limpar();
        lRastro.limpar();
        if (q.est == null) return false;
        Construcao d = dados;
        boolean alguma = false;
        for (double tv : d.esfTv) alguma |= t > tv;
        // The trail budget is requested only if some sphere has passed its second key, and at most
        // 7 × 6 = 42 segments are requested.
        int nr = alguma ? q.pedir(ESFERAS.length * ANTS.length) : 0;
        int rastros = 0;
        for (int i = 0; i < ESFERAS.length; i++) {
            AmMotor.AtorS a = q.est.atores.get(ESFERAS[i]);
            if (a == null || a.vis < 0.01) continue;
            // Actor positions are taken relative to the show origin, lifted by 1.2 and z-flipped
            // into world space.
            double px = a.pos[0] - q.origemShow[0];
            double py = a.pos[1] - q.origemShow[1] + 1.2;
            double pz = -(a.pos[2] - q.origemShow[2]);
            double br = AmReinoNamekCena.cl(a.brilho / 3.2, 0.0, 1.2);
            double vis = a.vis;
            boolean voa = t > d.esfTv[i];
            double dx = px - q.cam[0], dy = py - q.cam[1], dz = pz - q.cam[2];
            double dCam = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double k1 = br * vis * kExp;
            double k2 = kEsf * vis * kExp;
            // Glow sizes are capped at 18% and 30% of the camera distance, so a close sphere never
            // fills the screen. A flying sphere's core glow is 2.2 times larger.
            double s1 = Math.min((3.2 + 4.0 * br) * (1.0 + 1.2 * (voa ? 1 : 0)), dCam * 0.18);
            double s2 = Math.min(6.0 + 5.0 * kEsf, dCam * 0.3);
            luzNoCeu(lBrilho, q, px, py, pz, q.camDireita, q.camCima, s1, s1, 1.8 * k1, 0.75 * k1, 0.18 * k1, 0.5);
            luzNoCeu(lBrilho, q, px, py, pz, q.camDireita, q.camCima, s2, s2, 0.22 * k2 * 0.81, 0.08 * k2 * 0.81,
                    0.02 * k2 * 0.81, 0.5);
            AmShow.VCurva pc = d.esfPos[i];
            // A trail needs the sphere to be flying and to have a position curve.
            if (!voa || pc == null) continue;
            double ax = px, ay = py, az = pz;
            for (double dt : ANTS) {
                // Each delay samples the curve at t - dt, clamped at 0; a failed sample ends this
                // sphere's trail.
                if (!AmMotor.vetor(pc, Math.max(0.0, t - dt), Map.of(), out3)) break;
                double wx = out3[0], wy = out3[1] + 1.2, wz = -out3[2];
                double ex = wx - ax, ey = wy - ay, ez = wz - az;
                double dd = Math.sqrt(ex * ex + ey * ey + ez * ez);
                // Intensity falls linearly with delay: 0.875 at 0.05 s and 0.25 at 0.30 s, and it
                // turns negative at 0.42 and 0.56, so only the first four delays can draw.
                double k = (1.0 - dt / 0.4) * vis * kExp;
                // Segments of length 0.4 or less are skipped. rastros++ runs only after both
                // earlier checks pass, so the budget counts only segments that reach the budget
                // test.
                if (dd > 0.4 && k > 0.0 && rastros++ < nr) {
                    double mx = (ax + wx) * 0.5, my = (ay + wy) * 0.5, mz = (az + wz) * 0.5;
                    // Tramo orientado según su dirección proyectada en pantalla.
                    double sx = ex * q.camDireita[0] + ey * q.camDireita[1] + ez * q.camDireita[2] + 1e-05;
                    // The 1e-05 bias keeps sl non-zero when a segment points straight at the
                    // camera.
                    double sy = ex * q.camCima[0] + ey * q.camCima[1] + ez * q.camCima[2] + 1e-05;
                    double sl = Math.hypot(sx, sy);
                    sx /= sl;
                    sy /= sl;
                    for (int c = 0; c < 3; c++) {
                        // eixoA lies along the segment's screen direction and eixoB across it,
                        // both in the camera's right/up plane.
                        eixoA[c] = q.camDireita[c] * sx + q.camCima[c] * sy;
                        eixoB[c] = q.camDireita[c] * sy - q.camCima[c] * sx;
                    }
                    // Each quad is 2.6 wide across the segment and 1.15 × its length along it,
                    // centred on the midpoint.
                    luzNoCeu(lRastro, q, mx, my, mz, eixoB, eixoA, 2.6, 1.15 * dd, 2.2 * k, 0.9 * k, 0.2 * k, 0.5);
                }
                // The next segment starts where this one ended, whether or not this one was drawn.
                ax = wx;
                ay = wy;
                az = wz;
            }
        }
        return true;
    }

    /**
     * Scratch axes, overwritten by esferasLote and porungaLote before each use.
     */
    private final double[] eixoA = new double[3];
    private final double[] eixoB = new double[3];
    /**
     * Corner scratch for quadTela.
     */
    private final double[] c0 = new double[3];
    private final double[] c1 = new double[3];
    private final double[] c2 = new double[3];
    private final double[] c3 = new double[3];

    /** Columna, chispas y destellos del Porunga sobre el morro (curvas namek.porunga y namek.desfaz). */
    boolean porungaLote(AmPalcoQuadro q) {
        lColuna.limpar();
        lFaiscas.limpar();
        lClarao.limpar();
        // kP can reach 1.2 and drives the column and spiral; kD in [0, 1] drives the dissolve
        // burst.
        double kP = AmReinoNamekCena.cl(q.curva("namek.porunga", 0.0), 0.0, 1.2);
        double kD = AmReinoNamekCena.cl(q.curva("namek.desfaz", 0.0), 0.0, 1.0);
        if (!(kP > 0.005) && !(kD > 0.005)) return false;
        double[] M = dados.cena.morro;
        // Base point just above the morro, z-flipped into world space.
        double bx = M[0], by = M[1] + 0.8, bz = -M[2];
        // Ejes de la columna: vertical del mundo proyectada en pantalla.
        double ax = q.camDireita[1] + 1e-05, ay = q.camCima[1] + 1e-05;
        // Normalises the screen projection of world up; the 1e-05 bias avoids a zero length when
        // looking straight up or down.
        double al = Math.hypot(ax, ay);
        ax /= al;
        ay /= al;
        for (int i = 0; i < 3; i++) {
            eixoA[i] = q.camDireita[i] * ax + q.camCima[i] * ay;
            eixoB[i] = q.camDireita[i] * ay - q.camCima[i] * ax;
        }
        // Twelve quads are requested, two per segment. A smaller grant drops segments from the
        // top, since j grows with height.
        int nc = q.pedir(12);
        for (int j = 0; j < 6 && j * 2 < nc; j++) {
            // Six segments at heights 22 to 132, each 46.2 tall so neighbours overlap. Each sways
            // with its own phase and dims by j/7 toward the top.
            double h = 22 + j * 22;
            double ond = Math.sin(t * 2.4 + j) * 0.6;
            double k = kP * (1.0 - j / 7.0) * kExp;
            double px = bx + ond, py = by + h, pz = bz + ond * 0.5;
            luzNoCeu(lColuna, q, px, py, pz, eixoB, eixoA, 4.2, 46.2, 1.5 * k, 1.35 * k, 0.55 * k);
            luzNoCeu(lColuna, q, px, py, pz, eixoB, eixoA, 13.0, 46.800000000000004, 0.32 * k, 0.42 * k, 0.16 * k);
        }
        AmReinoNamekCena c = dados.cena;
        // One counter nf caps the central flash, the spiral sparks, the burst sparks and the final
        // flash together.
        int cap = Math.min(CAP_FAISCAS, q.pedir(CAP_FAISCAS));
        int nf = 0;
        // nf++ is evaluated before the kP test, so the central flash uses up a slot even when kP
        // is zero.
        if (nf++ < cap && kP > 0.0001) {
            luzNoCeu(lClarao, q, bx, by + 2.0, bz, q.camDireita, q.camCima, 18.0 * kP, 18.0 * kP, 0.9 * kP * kExp,
                    0.85 * kP * kExp, 0.35 * kP * kExp);
        }
        double[] fa = c.faiscas;
        for (int i = 0; i < c.nFaiscas; i++) {
            int j = i * 6;
            // Six doubles per spark: angle, radius, speed, phase, size and heat, as used below.
            double a = fa[j], r = fa[j + 1], v = fa[j + 2], fase = fa[j + 3], tam = fa[j + 4], quente = fa[j + 5];
            double vida = 3.2;
            // u is the spark's progress through a 3.2-long cycle, in [0, 1). For t = 10, v = 30
            // and fase = 1: (5 + 1) % 3.2 = 2.8, so u = 0.875.
            double u = (t * v / 60.0 + fase) % vida / vida;
            double ang = a + t * 1.6 + u * 5.0;
            double rr = r * (0.4 + 0.6 * u);
            // The sine of π·u fades each spark in and out over its cycle as it climbs to 120 and
            // widens from 0.4r to r.
            double kk = kP * Math.sin(Math.PI * u);
            // Chispa que sube en espiral.
            if (kk > 0.01 && nf++ < cap) {
                redondo(q, bx + Math.cos(ang) * rr, by + u * 120.0, bz + Math.sin(ang) * rr, tam * 1.4,
                        (1.5 + quente) * kk, 1.4 * kk, 0.5 * kk);
            }
            // Al deshacerse, las chispas salen despedidas desde el centro.
            if (kD > 0.01) {
                double dx = Math.cos(a) * (0.6 + quente);
                double dy = (fase / 8.0 - 0.3) * 1.6;
                double dz = Math.sin(a) * (0.6 + quente);
                double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // dist is divided by the direction's length, so each spark lands kD × (20 + 5r)
                // from the burst centre along (dx, dy, dz).
                double dist = kD * (20.0 + 50.0 * r / 10.0) / dl;
                // kk2 = kD(1 - 0.7kD) peaks near kD 0.71 and is 0.3 at kD 1.
                double kk2 = kD * (1.0 - kD * 0.7);
                if (nf++ < cap) {
                    redondo(q, bx + dx * dist, by + 45.0 + dy * dist, bz + dz * dist, tam * 2.2, 1.6 * kk2, 1.5 * kk2,
                            0.6 * kk2);
                }
            }
        }
        if (kD > 0.01 && nf++ < cap) {
            // kD(1 - kD) is zero at both ends of the dissolve and peaks at kD 0.5.
            double k = kD * (1.0 - kD) * kExp;
            luzNoCeu(lClarao, q, bx, by + 45.0, bz, q.camDireita, q.camCima, 60.0 * kD, 60.0 * kD, 0.5 * k, 0.55 * k,
                    0.25 * k);
        }
        return true;
    }

    /**
     * Output buffer reused by ceuBase.
     */
    private final double[] fundoCeu = new double[3];

    // Esquinas y uv del quad.
    private static final double[] CANTO_X = {-1, 1, 1, -1}, CANTO_Y = {-1, -1, 1, 1};
    /**
     * Corners run (-1,-1), (1,-1), (1,1), (-1,1), with v = 1 on the bottom edge.
     */
    private static final float[] CANTO_U = {0, 1, 1, 0}, CANTO_V = {1, 1, 0, 0};
    /**
     * View-space position and the two tone-mapped colors used by luzNoCeu.
     */
    private final float[] t0 = new float[3], t1 = new float[3], pv = new float[3];

    /**
     * Uses fundo 1, so the full sky color is the base.
     */
    void luzNoCeu(AmPalcoLote l, AmPalcoQuadro q, double x, double y, double z, double[] ex, double[] ey,
                  double w, double h, double r, double g, double b) {
        luzNoCeu(l, q, x, y, z, ex, ey, w, h, r, g, b, 1.0);
    }

    /** Quad aditivo cuyo color es lo que suma (r,g,b) al cielo de fondo en esa dirección, tras el tono de
     *  pantalla. `fundo` escala la parte del cielo que se toma como base. */
    void luzNoCeu(AmPalcoLote l, AmPalcoQuadro q, double x, double y, double z, double[] ex, double[] ey,
                  double w, double h, double r, double g, double b, double fundo) {
        // A quad with degenerate size or black color would add nothing.
        if (w <= 1e-6 || h <= 1e-6 || r + g + b <= 1e-6) return;
        q.naVista(x, y, z, pv);
        // A centre behind the camera drops the whole quad.
        if (pv[2] > -0.05f) return;
        double dx = x - q.cam[0], dy = y - q.cam[1], dz = z - q.cam[2];
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dl < 1e-6) return;
        ceuBase(dx / dl, dy / dl, dz / dl, fundoCeu);
        fundoCeu[0] *= fundo;
        fundoCeu[1] *= fundo;
        fundoCeu[2] *= fundo;
        // Diferencia en pantalla entre cielo y cielo + luz.
        q.tela(fundoCeu[0], fundoCeu[1], fundoCeu[2], t0);
        // The quad's color is the difference between the mapped sky and the mapped sky plus light,
        // not the mapped (r, g, b). Where q.tela flattens bright values, light over a bright sky
        // adds little.
        q.tela(fundoCeu[0] + r, fundoCeu[1] + g, fundoCeu[2] + b, t1);
        // Each channel is clamped at zero, and the quad is dropped if the total is tiny.
        float cr = Math.max(0f, t1[0] - t0[0]), cg = Math.max(0f, t1[1] - t0[1]), cb = Math.max(0f, t1[2] - t0[2]);
        if (cr + cg + cb <= 1e-5f) return;
        double hw = w * 0.5, hh = h * 0.5;
        // Reserves four vertices before the corner loop writes them.
        l.garantir(4);
        for (int c = 0; c < 4; c++) {
            double kx = CANTO_X[c] * hw, ky = CANTO_Y[c] * hh;
            // Corners are placed in world space along ex and ey and each is transformed to view
            // space, unlike LoteAlfa, which builds the quad around one transformed centre.
            q.naVista(x + ex[0] * kx + ey[0] * ky, y + ex[1] * kx + ey[1] * ky, z + ex[2] * kx + ey[2] * ky, pv);
            l.vt(pv[0], pv[1], pv[2], CANTO_U[c], CANTO_V[c], cr, cg, cb, 1f);
        }
    }

    /** Color base del cielo (sin los discos de los soles) en una dirección. */
    void ceuBase(double dx, double dy, double dz, double[] out) {
        // Elevation is the y of the unit direction. Three blends go from horizon to middle to
        // zenith, and back toward a dimmer horizon just below 0.02.
        double el = dy;
        double k1 = AmReinoNamekCena.sss(0.0, 0.22, el);
        double k2 = AmReinoNamekCena.sss(0.18, 0.85, el);
        double k3 = AmReinoNamekCena.sss(0.02, -0.08, el);
        double[] hor = {0.40, 0.52, 0.27}, meio = {0.13, 0.40, 0.29}, zen = {0.025, 0.20, 0.19};
        double lh = Math.hypot(dx, dz), ls = Math.hypot(solA[0], solA[2]);
        // Horizontal cosine between the view direction and sun A, clamped at zero. Cubing it
        // confines the tint near the sun's azimuth, and the elevation factor confines it near the
        // horizon.
        double lado = (lh > 1e-5 && ls > 1e-5) ? Math.max((dx * solA[0] + dz * solA[2]) / (lh * ls), 0) : 0.0;
        double kl = Math.pow(lado, 3.0) * (1.0 - AmReinoNamekCena.sss(0.0, 0.5, el));
        double[] add = {0.09, 0.08, 0.025};
        double[] esc = {0.32, 0.44, 0.48}, base = {0.0, 0.025, 0.03};
        for (int i = 0; i < 3; i++) {
            double c = AmPalcoRuido.lerp(hor[i], meio[i], k1);
            c = AmPalcoRuido.lerp(c, zen[i], k2);
            c = AmPalcoRuido.lerp(c, hor[i] * 0.9, k3);
            c += add[i] * kl;                                         // tinte hacia el lado del sol A
            // Darkness blends each channel toward c × esc + base; at escuro 1 a channel of 0.40
            // becomes 0.40 × 0.32 + 0 = 0.128.
            c = AmPalcoRuido.lerp(c, c * esc[i] + base[i], escuro);   // noche
            out[i] = c * kExp;
        }
    }

    /** Chispa redonda orientada a cámara en el lote de chispas. */
    void redondo(AmPalcoQuadro q, double x, double y, double z, double tam, double r, double g, double b) {
        if (tam <= 1e-6 || r + g + b <= 1e-6) return;
        // Color is scaled by kExp here, so callers pass unscaled brightness. It goes straight into
        // the spark batch, without the sky-difference step luzNoCeu applies.
        quadTela(lFaiscas, q, x, y, z, q.camDireita, q.camCima, tam, tam, r * kExp, g * kExp, b * kExp);
    }

    /** Quad de w×h centrado en (x,y,z) sobre los ejes ex/ey. */
    void quadTela(AmPalcoLote l, AmPalcoQuadro q, double x, double y, double z, double[] ex, double[] ey,
                  double w, double h, double r, double g, double b) {
        // Corners go (-,-), (+,-), (+,+), (-,+) along ex and ey around the centre, and alpha is
        // fixed at 1.
        double hw = w * 0.5, hh = h * 0.5;
        for (int i = 0; i < 3; i++) {
            double p = i == 0 ? x : i == 1 ? y : z;
            c0[i] = p - ex[i] * hw - ey[i] * hh;
            c1[i] = p + ex[i] * hw - ey[i] * hh;
            c2[i] = p + ex[i] * hw + ey[i] * hh;
            c3[i] = p - ex[i] * hw + ey[i] * hh;
        }
        l.quadUv(q, c0, c1, c2, c3, 0f, 0f, 1f, 1f, r, g, b, 1.0);
    }
}
