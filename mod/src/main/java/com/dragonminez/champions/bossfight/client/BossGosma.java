/*
 * Renders slime bodies for boss fights as subdivided icosahedra deformed by lobes, ripples, sag,
 * drips and flattening, along with strands, flying drops, puddles and bubbles, and batches every
 * triangle into a few shared vertex builders. A frame must call comecar with the view matrix, then
 * any number of gosma or pedaco calls, then desenhar, which uploads a changed colour atlas,
 * submits each non-empty builder and resets the batch. Each draw call first resolves a material,
 * either a fixed preset or one generated from a colour and cached in an atlas slot. It then stores
 * camera, lights, time and ground height in static fields that corpo, fio and sombra read, while
 * semear refills static feature arrays for each body, so all calls depend on this order and on a
 * single thread. The 32x64 ramp atlas and the four skin textures are painted in code once, and
 * legado is a separate path that hands boxes to TransformacaoFxDraw.
 */
package com.dragonminez.champions.bossfight.client;

import com.dragonminez.champions.fight.client.FightCamera;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.champions.transformation.client.TransformacaoFxDraw;
import com.dragonminez.champions.transformation.motor.TfRegras;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.SplittableRandom;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A GOSMA: uma isosfera (icosaedro subdividido, lod pela distancia) deformada
 * por lobos, ondas, pingos e achatamento, com fios, gotas e bolhas. Tudo vai
 * para poucos buffers (corpo, veu e um por textura de pele) e e desenhado de
 * uma vez: comecar, gosma/pedaco, desenhar.
 */
@OnlyIn(Dist.CLIENT)
public final class BossGosma {

    /**
     * Static-only holder; there are no instances.
     */
    private BossGosma() {
    }

    /** Chave de sistema 'dragonminez.champions.bossfight.gosmaV2' (padrao true). */
    public static final boolean V2 = Boolean.parseBoolean(
            System.getProperty("dragonminez.champions.bossfight.gosmaV2", "true"));

    /**
     * Id under which garantirTexturas registers the ramp atlas; desenhar also passes it to the
     * render types for the opaque body and the translucent veil.
     */
    public static final ResourceLocation RAMPA =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "bossfight/gosma_rampa");
    /**
     * Skin texture ids indexed by P_CELL..P_VEIA; the same index selects the BUF_PELE builder and
     * the nPele counter and is stored in Mat.pele.
     */
    private static final ResourceLocation[] PELE_ID = new ResourceLocation[]{
            ResourceLocation.fromNamespaceAndPath("dragonminez", "bossfight/gosma_pele_cell"),
            ResourceLocation.fromNamespaceAndPath("dragonminez", "bossfight/gosma_pele_carne"),
            ResourceLocation.fromNamespaceAndPath("dragonminez", "bossfight/gosma_pele_lodo"),
            ResourceLocation.fromNamespaceAndPath("dragonminez", "bossfight/gosma_pele_veia")
    };
    private static final int P_CELL = 0, P_CARNE = 1, P_LODO = 2, P_VEIA = 3;

    /** Banda da rampa (0..5) de cada coluna da atlas */
    private static final int RW = 32, SLOTS = 16, RH = 4 * SLOTS;
    /**
     * Side of each square skin texture in pixels; longitude runs along x and wraps, latitude runs
     * down y.
     */
    private static final int PW = 64;
    /**
     * Maps each of the RW atlas columns to one of the six ramp tones; sombra's shade value s
     * selects the column as roughly s*RW.
     */
    private static final int[] BANDA = new int[RW];

    static {
        for (int c = 0; c < RW; c++) {
            // Bands are 7, 6, 6, 6, 4 and 3 columns wide, so the brightest tone covers columns
            // 29-31 and needs s above about 0.906; the specular value 0.955 lands in column 30.
            BANDA[c] = c < 7 ? 0 : c < 13 ? 1 : c < 19 ? 2 : c < 25 ? 3 : c < 29 ? 4 : 5;
        }
    }

    /** A atlas nasce aqui e toda tinta nova escreve as proprias linhas */
    private static final int[] RAMPA_PX = new int[RW * RH];
    /**
     * GPU copy of RAMPA_PX, created in garantirTexturas; it stays null until then, which desenhar
     * checks before re-uploading.
     */
    private static DynamicTexture rampaTex;
    /**
     * Set at the start of garantirTexturas so texture registration runs at most once.
     */
    private static boolean texturas;
    /**
     * True while RAMPA_PX holds rows not yet copied to rampaTex; escreverRampa sets it and
     * desenhar clears it after the upload.
     */
    private static boolean rampaSuja;

    /** Parametros de material da gosma. */
    private static final class Mat {
        /**
         * Atlas slot 0..SLOTS-1; atlas rows slot*4 through slot*4+3 belong to this material.
         */
        final int slot;
        /**
         * Six RGB tones, darkest first, written into the slot's rows by the constructor.
         */
        final int[] rampa;
        int pele = -1;              // -1 = sem pele, 0..3 = textura de pele
        int tinta = 0xFFFFFF;       // cor que tinge a pele

        // a forma em si
        int nLobos = 4;
        /**
         * Base lobe amplitude; semear scales it for each lobe by a factor between 0.6 and 1.4.
         */
        double lobos = 0.13;
        double ondas = 0.04;        // amplitude das ondas da superficie
        double sag = 0.3;           // achata embaixo
        /**
         * Speeds up both the heartbeat in bolha and each lobe's pulse frequency in semear.
         */
        double ritmo = 1.0;

        // gotas e bolhas
        int gotas = 3;
        /**
         * Drip length as a fraction of the radius; gotaPer below is the drip cycle in seconds;
         * semear randomises both for each drip.
         */
        double gotaLen = 0.5;
        double gotaPer = 2.6;
        /**
         * Bubble count, capped at 8 by semear; 0 turns bolhas off.
         */
        int bolhas;
        double elastico = 0.5;      // quanto o pedaco estica com a velocidade

        // fios, brilho e borda
        double fios = 0.6;
        /**
         * Strand pinch: the radius at a strand's middle is multiplied by 1 - fioFino.
         */
        double fioFino = 0.55;
        double quebra = 3.5;            // tempo ate o fio quebrar
        /**
         * Specular exponent used in sombra; larger values shrink both highlight bands.
         */
        double brilhoExp = 26.0;
        /**
         * Peak rim alpha, reached at fully grazing angles (see alfaBorda).
         */
        double borda = 0.30;
        /**
         * Lowest shade value given to faces turned toward the bounce light.
         */
        double ricochete = 0.34;
        double fluxo;               // rolamento vertical da pele

        /**
         * When set, bolha draws an inner mass plus a veil membrane made with this material and
         * then tears it open.
         */
        Mat carne;                  // camada interna (membrana e fiapos do rasgo)

        /**
         * Writing the ramp here means each new material immediately overwrites its atlas rows and
         * marks the atlas dirty.
         */
        Mat(int slot, int[] rampa) {
            this.slot = slot;
            this.rampa = rampa;
            escreverRampa(slot, rampa);
        }
    }

    /**
     * Two-layer preset: the green outer material takes slot 0 and the pink inner layer in slot 1
     * is attached as carne; carne sets gotas to 0, so no drips are seeded when it is drawn.
     */
    private static Mat cell() {
        Mat carne = new Mat(1, new int[]{0x4A1D3A, 0x7E2F57, 0xB8507A, 0xE07E9C, 0xF5B2BF, 0xFFE1DA});
        carne.pele = P_CARNE;
        carne.lobos = 0.08;
        carne.ondas = 0.03;
        carne.sag = 0.2;
        carne.gotas = 0;
        carne.borda = 0.4;
        carne.brilhoExp = 30.0;
        carne.fios = 0.7;
        carne.fioFino = 0.7;
        carne.ricochete = 0.38;
        Mat m = new Mat(0, new int[]{0x1E3A34, 0x2C6448, 0x4A9450, 0x7DBF55, 0xB9DE73, 0xE6F5B0});
        m.pele = P_CELL;
        m.nLobos = 4;
        m.lobos = 0.12;
        m.ondas = 0.04;
        m.sag = 0.25;
        m.ritmo = 1.1;
        m.gotas = 3;
        m.gotaLen = 0.45;
        m.gotaPer = 2.6;
        m.elastico = 0.45;
        m.fios = 0.7;
        m.fioFino = 0.72;
        m.quebra = 3.5;
        m.brilhoExp = 22.0;
        m.borda = 0.30;
        m.carne = carne;
        return m;
    }

    /**
     * Runny preset in slot 2: strong sag, slow rhythm, six long drips, five surface bubbles and a
     * skin that scrolls vertically through fluxo.
     */
    private static Mat bio() {
        Mat m = new Mat(2, new int[]{0x2E160F, 0x5E2D16, 0x9A5522, 0xCB8634, 0xEBB55A, 0xFBE2A2});
        m.pele = P_LODO;
        m.fluxo = 0.07;
        m.nLobos = 5;
        m.lobos = 0.10;
        m.ondas = 0.05;
        m.sag = 0.65;               // escorre embaixo
        m.ritmo = 0.7;
        m.gotas = 6;
        m.gotaLen = 0.85;
        m.gotaPer = 3.2;
        m.bolhas = 5;
        m.elastico = 0.25;
        m.fios = 0.55;
        m.fioFino = 0.25;       
        m.quebra = 2.5;
        m.brilhoExp = 18.0;
        m.borda = 0.22;         
        m.ricochete = 0.30;     
        return m;
    }

    /**
     * Stretchy family: strong lobes, no drips or bubbles, strands that hold for 6.5 ticks on
     * average and a tight highlight; used for the fixed pink slot 3 and for generated majin
     * colours.
     */
    private static Mat majinBase(int slot, int[] rampa) {
        Mat m = new Mat(slot, rampa);
        m.nLobos = 5;
        m.lobos = 0.20;
        m.ondas = 0.02;
        m.sag = 0.15;
        m.ritmo = 1.3;
        m.gotas = 0;
        m.bolhas = 0;
        m.elastico = 1.0;
        m.fios = 1.0;
        m.fioFino = 0.8;
        m.quebra = 6.5;
        m.brilhoExp = 44.0;
        m.borda = 0.38;          
        m.ricochete = 0.40;
        return m;
    }

    /** Material gerado a partir de uma cor qualquer (rampa por HSV) */
    private static Mat padraoDe(int cor) {
        // All six tones come from the one colour, and the tint is a 40% blend from the darkest to
        // the second tone, so the white vein texture appears as a dark shade of the body.
        int[] r = rampaDe(cor);
        Mat m = new Mat(novoSlot(), r);
        m.pele = P_VEIA;
        m.tinta = mix(r[0], r[1], 0.4);
        return m;
    }

    /**
     * Hands out slots 4..15 in order. Once all twelve are used, the cache is emptied and numbering
     * restarts at 4, so the next generated material overwrites the oldest rows and an evicted
     * colour is rebuilt when it is asked for again.
     */
    private static int novoSlot() {
        if (proximoSlot >= SLOTS) {
            GERADOS.clear();
            proximoSlot = 4;
        }
        return proximoSlot++;
    }

    /** Proximo slot livre da atlas para materiais gerados (0..3 sao fixos) */
    private static int proximoSlot = 4;

    /**
     * Generated materials keyed by 24-bit colour, with bit 24 marking the majin family, so one RGB
     * value can have both a default entry and a majin entry.
     */
    private static final Map<Integer, Mat> GERADOS = new HashMap<>();

    /**
     * Names are trimmed and lower-cased; null counts as empty and falls through to a material
     * generated from the colour.
     */
    private static Mat material(String variante, int cor) {
        String v = variante == null ? "" : variante.trim().toLowerCase(Locale.ROOT);
        if ("cell".equals(v)) return CELL;
        if ("biobroly".equals(v) || "bio-broly".equals(v) || "bio_broly".equals(v)) return BIO;
        boolean majin = "majin".equals(v) || "buu".equals(v) || "boo".equals(v);
        // A majin request whose colour is close to bubblegum pink reuses the fixed MAJIN preset
        // instead of generating a new one.
        if (majin && chiclete(cor)) return MAJIN;
        // Example: majin with 0x3366FF gives key 0x013366FF, and the default variant with the same
        // colour gives 0x003366FF.
        int chave = (majin ? 1 << 24 : 0) | (cor & 0xFFFFFF);
        Mat g = GERADOS.get(chave);
        if (g == null) {
            g = majin ? majinBase(novoSlot(), rampaDe(cor)) : padraoDe(cor);
            GERADOS.put(chave, g);
        }
        return g;
    }

    /** Rosa chiclete: matiz perto de 325, saturado e claro */
    private static boolean chiclete(int cor) {
        double[] h = hsv(cor);
        // Hue distance to 325 degrees is folded into 0..180. Hue 300 gives ((300 - 325 + 540) %
        // 360) - 180 = -25, a distance of 25, inside the 38 degree window; saturation of at least
        // 0.25 and value of at least 0.5 are also required.
        double d = Math.abs(((h[0] - 325.0 + 540.0) % 360.0) - 180.0);
        return d <= 38.0 && h[1] >= 0.25 && h[2] >= 0.5;
    }

    /**
     * These constructors write atlas rows, so the declarations must stay below RAMPA_PX and the
     * block that fills BANDA, because static initialisers run in text order.
     */
    private static final Mat CELL = cell(), BIO = bio(),
            MAJIN = majinBase(3, new int[]{0x5F2560, 0xA03C86, 0xE064A8, 0xFF8EC2, 0xFFBDDA, 0xFFE6F1});

    // Buffers: corpo opaco, veu translucido e um por textura de pele
    private static final BufferBuilder CORPO = new BufferBuilder(131072);
    /**
     * Translucent builder shared by the membrane and the rim layer; desenhar draws it last.
     */
    private static final BufferBuilder VEU = new BufferBuilder(32768);
    /**
     * One builder per skin texture, indexed by Mat.pele.
     */
    private static final BufferBuilder[] BUF_PELE = {
            new BufferBuilder(32768), new BufferBuilder(16384),
            new BufferBuilder(32768), new BufferBuilder(32768)};
    /**
     * Primitive counts for each builder. desenhar only tests them against zero, to choose between
     * drawing a builder and finishing it empty.
     */
    private static final int[] nPele = new int[4];
    private static int nCorpo, nVeu;
    /**
     * View matrix from comecar. It is null outside a comecar/desenhar pair, which makes gosma,
     * pedaco, fio and corpo return at once.
     */
    private static Matrix4f matriz;
    /**
     * World up rotated into view space; vtx writes it as the last attribute of every vertex.
     */
    private static float cimaX, cimaY, cimaZ;

    /**
     * Finishes anything left over, begins all six builders in QUADS mode with one shared vertex
     * format, resets the counters and keeps the matrix. Only its 3x3 rotation part transforms
     * cima, so camera translation has no effect on that vector.
     */
    public static void comecar(Matrix4f vista) {
        soltar();
        CORPO.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        VEU.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        for (BufferBuilder b : BUF_PELE) b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        matriz = vista;
        nCorpo = 0;
        nVeu = 0;
        Arrays.fill(nPele, 0);
        Vector3f cima = new Matrix3f(vista).transform(new Vector3f(0, 1, 0));
        cimaX = cima.x;
        cimaY = cima.y;
        cimaZ = cima.z;
    }

    public static void desenhar() {
        // A call without a preceding comecar draws nothing.
        if (matriz == null) return;
        // Creates the textures on the first draw when aquecer was not called earlier.
        garantirTexturas();
        // Clearing the matrix before drawing closes the batch: draw calls are ignored from here
        // until the next comecar, even if something below throws.
        matriz = null;
        try {
            // Re-uploads the whole atlas when any slot was rewritten since the last upload, for
            // example after a new colour produced a material.
            if (rampaSuja && rampaTex != null) {
                com.mojang.blaze3d.platform.NativeImage px = rampaTex.m_117991_();
                if (px != null) {
                    for (int y = 0; y < RH; y++) for (int x = 0; x < RW; x++) px.m_84988_(x, y, RAMPA_PX[y * RW + x]);
                    rampaTex.m_117985_();
                }
                rampaSuja = false;
            }
            // A builder that received nothing is finished without being drawn, so every builder
            // begun in comecar is closed in this pass.
            if (nCorpo > 0) {
                RenderType.m_110458_(RAMPA).m_276775_(CORPO, VertexSorting.f_276450_);
            } else {
                CORPO.m_231175_().m_231200_();
            }
            // Skins are drawn after the opaque body and before the veil, so the translucent
            // membrane and rim lie over both.
            for (int i = 0; i < BUF_PELE.length; i++) {
                if (nPele[i] > 0) {
                    RenderType.m_110458_(PELE_ID[i]).m_276775_(BUF_PELE[i], VertexSorting.f_276450_);
                } else {
                    BUF_PELE[i].m_231175_().m_231200_();
                }
            }
            if (nVeu > 0) {
                // The veil goes through a different render type from the body while sampling the
                // same ramp atlas.
                RenderType.m_110473_(RAMPA).m_276775_(VEU, VertexSorting.f_276450_);
            } else {
                VEU.m_231175_().m_231200_();
            }
        } finally {
            // soltar closes any builder still open if drawing stopped part way, and
            // GalacticDraw.restaurar runs on every exit.
            soltar();
            GalacticDraw.restaurar();
        }
    }

    /**
     * Finishes and drops whatever is still being built in each builder; it runs at both ends of a
     * batch, so half-written geometry does not carry into the next frame.
     */
    private static void soltar() {
        if (CORPO.m_85732_()) CORPO.m_231175_().m_231200_();
        if (VEU.m_85732_()) VEU.m_231175_().m_231200_();
        for (BufferBuilder b : BUF_PELE) if (b.m_85732_()) b.m_231175_().m_231200_();
    }

    // Camera e tempo do frame, presos pelo preparar
    private static Minecraft mc;
    /**
     * Level used for block light samples and the ground search; preparar sets it on every call.
     */
    private static Level mundo;
    /**
     * Eye position. corpo, fio and sombra work in coordinates relative to it, which keeps the
     * float vertex values small.
     */
    private static double olhoX, olhoY, olhoZ;
    /**
     * Unit key light and bounce light directions in world space, tied to the camera's orientation.
     */
    private static double luzX, luzY, luzZ;
    private static double rimX, rimY, rimZ;
    /**
     * tau is the caller's time in seconds (ticks / 20); chao is the ground height under the anchor
     * of the current call.
     */
    private static double tau, chao;
    /**
     * Motion scale, 0.45 with reduced motion and 1 otherwise; it multiplies wobble, lobe spin and
     * pulse amplitudes.
     */
    private static double mov = 1.0;
    /**
     * Packed light value for the vertices about to be written; it is sampled once per body or
     * strand.
     */
    private static int luzAtual;

    /**
     * Runs at the start of every gosma and pedaco call. Pieces, drops and puddles all use the
     * single chao found here under the anchor, not a ground height under each piece.
     */
    private static void preparar(Minecraft cliente, Vec3 olho, Vec3 a, float t) {
        mc = cliente;
        mundo = cliente.f_91073_;
        olhoX = olho.f_82479_;
        olhoY = olho.f_82480_;
        olhoZ = olho.f_82481_;
        // Luz presa a camera: de cima, do lado e do lado do olho
        Camera cam = cliente.f_91063_.m_109153_();
        Vector3f up = cam.m_253028_(), le = cam.m_252775_(), lk = cam.m_253058_();
        // Key light weights are 0.78 along up, 0.50 along le and -0.38 along lk; the result is
        // normalised, and the 1e-6 floor guards against a zero vector.
        double ax = up.x * 0.78 + le.x * 0.50 - lk.x * 0.38;
        double ay = up.y * 0.78 + le.y * 0.50 - lk.y * 0.38;
        double az = up.z * 0.78 + le.z * 0.50 - lk.z * 0.38;
        double al = Math.max(1e-6, Math.sqrt(ax * ax + ay * ay + az * az));
        luzX = ax / al;
        luzY = ay / al;
        luzZ = az / al;
        // Ricochete: de baixo, do outro lado
        double bx = -up.x * 0.55 - le.x * 0.55 - lk.x * 0.25;
        double by = -up.y * 0.55 - le.y * 0.55 - lk.y * 0.25;
        double bz = -up.z * 0.55 - le.z * 0.55 - lk.z * 0.25;
        double bl = Math.max(1e-6, Math.sqrt(bx * bx + by * by + bz * bz));
        rimX = bx / bl;
        rimY = by / bl;
        rimZ = bz / bl;
        mov = FightCamera.reducedMotion() ? 0.45 : 1.0; // acessibilidade: menos movimento
        // Example: t = 30 ticks gives tau = 1.5, which is one and a half heartbeats at ritmo 1.
        tau = t / 20.0;
        chao = chaoSob(mundo, a.f_82479_, a.f_82480_, a.f_82481_);
    }

    /**
     * Desenha a gosma no modo pedido ("junta", "espalha" ou, por padrao, a
     * bolha). Aceita qualquer variante e qualquer cor.
     */
    public static void gosma(Minecraft mc, Vec3 a, Vec3 olho, String modo, String variante,
                             float t, float dur, float raio, float raio2, int n, int semente, int cor) {
        // Calls outside a batch, without an anchor or without a loaded level are ignored.
        if (matriz == null || a == null || mc.f_91073_ == null) return;
        // Only times 0 <= t <= dur are drawn.
        if (t < 0 || t > dur) return;
        Mat mat = material(variante, cor);
        preparar(mc, olho, a, t);
        // u is normalised progress; dividing by at least 1 avoids division by zero, so t 0 and dur
        // 0 give u 0.
        float u = Mth.m_14036_(t / Math.max(1f, dur), 0f, 1f); // 0 = comeco, 1 = fim
        // The int seed is widened and multiplied by a large odd constant, so neighbouring seeds
        // start SplittableRandom streams that are far apart.
        long sem = semente * 2685821657736338717L + 0x51ED;
        // Piece count is clamped to 1..32, which also bounds the per-piece arrays in junta and the
        // loops in espalha.
        n = Math.max(1, Math.min(32, n));
        // Any mode other than junta or espalha, including null, draws the single mass.
        switch (modo == null ? "" : modo) {
            case "junta" -> junta(a, raio, raio2, n, t, dur, u, mat, sem);
            case "espalha" -> espalha(a, raio, raio2, n, t, dur, mat, sem);
            default -> bolha(a, raio, raio2, t, u, mat, sem);
        }
    }

    /**
     * Um pedaco solto da gosma. Raio em blocos, cor RGB em 0..1, tempo em
     * ticks.
     */
    public static void pedaco(Minecraft mc, Vec3 p, Vec3 olho, double r, double[] cor, double semente,
                              String variante, float tempo) {
        if (matriz == null || p == null || mc.f_91073_ == null) return;
        // Each channel is clamped to 0..1 and rounded to a byte; for example {1, 0.5, 0} gives
        // 0xFF8000, which shares the material cache with gosma's int colours.
        int rgb = ((int) Math.round(Mth.m_14008_(cor[0], 0, 1) * 255) << 16)
                | ((int) Math.round(Mth.m_14008_(cor[1], 0, 1) * 255) << 8)
                | (int) Math.round(Mth.m_14008_(cor[2], 0, 1) * 255);
        Mat mat = material(variante, rgb);
        // The piece's own position is the anchor for the ground search.
        preparar(mc, olho, p, tempo);
        // Drawn at rest with drips, bubbles, skin and rim all enabled. The seed comes from the
        // bits of the double, so fractional seeds still give different shapes.
        corpo(p.f_82479_, p.f_82480_, p.f_82481_, r, 1, 1, 1, 0, 0, 0, 0, 0, 1.0, mat,
                Double.doubleToLongBits(semente) * 31L + 7L, 0xF);
    }

    /**
     * A massa: cresce com impulso elastico nos primeiros 10 ticks e respira.
     * Com carne, uma membrana envolve a carne e se rasga no fim.
     */
    private static double membranaAlfa = 0.6;

    private static void bolha(Vec3 a, double raio, double raio2, float t, float u, Mat mat, long sem) {
        // Grows from raio to raio2 over the whole duration, eased by FightCamera.smooth.
        double base = raio + (raio2 - raio) * FightCamera.smooth(u);  // do raio inicial ao final
        // Impulso nos primeiros 10 ticks, depois respira
        double form = t >= 10 ? 1 : elastico(t / 10.0);
        // batida gives two beats per unit of its argument, so the pulse repeats every 1/ritmo
        // seconds.
        double hb = batida(tau * mat.ritmo) * mov;
        // Example at t 0: form = elastico(0) = 0, so the radius starts at 30% of base and
        // overshoots past full size before settling.
        double r = base * (0.30 + 0.70 * form) * (1 + 0.035 * hb);
        double sy = 1 + (form - 1) * 0.85 + 0.03 * Math.sin(tau * 2.3 + (sem & 7)) * mov - 0.02 * hb;
        // sxz = 1/sqrt(sy) keeps sxz*sxz*sy = 1, so squashing preserves volume; the 0.35 floor
        // limits how wide a very flat frame gets (about 1.69 times).
        double sxz = 1 / Math.sqrt(Math.max(0.35, sy));
        
        // Two-layer path: the inner mass grows over u 0.03..0.83 while the membrane tears over u
        // 0.74..0.88.
        if (mat.carne != null) {
            
            double cresce = FightCamera.smooth(Mth.m_14036_((u - 0.03F) / 0.80F, 0f, 1f));
            // The inner radius goes from 26% to 102% of r, so at the end it slightly exceeds the
            // membrane's starting size.
            double ri = r * (0.26 + 0.76 * cresce);
            double rasgo = Mth.m_14008_((u - 0.74) / 0.14, 0.0, 1.0);
            
            // Lobes are exaggerated by up to 1.6 while the mass is small; drips turn on once the
            // tear is past halfway.
            corpo(a.f_82479_, a.f_82480_, a.f_82481_, ri, sxz, sy, sxz, 0, 0, 0, 0, 0, 1.0 + 0.6 * (1 - cresce), mat,
                    sem, 0xC | (rasgo > 0.5 ? 1 : 0));
            
            if (rasgo < 1.0) {
                // A membrana por fora estica e some
                membranaAlfa = 0.60 * (1 - rasgo);
                // The membrane swells by up to 14% as it tears and keeps its skin only while rasgo
                // is below 0.35.
                corpo(a.f_82479_, a.f_82480_, a.f_82481_, r * (1.0 + 0.14 * rasgo), sxz, sy, sxz, 0, 0, 0, 0, 0, 0.7,
                        mat.carne, sem + 1, 0x10 | (rasgo < 0.35 ? 4 : 0));
            }
            if (rasgo > 0) {
                
                rasgar(a, r, rasgo, mat, sem);
            }
            return;
        }
        corpo(a.f_82479_, a.f_82480_, a.f_82481_, r, sxz, sy, sxz, 0, 0, 0, 0, 0, 1.0, mat, sem, 0xF);
    }

    /**
     * O rasgo: fios de carne que esticam e partem, e gotas que voam da
     * membrana.
     */
    private static void rasgar(Vec3 a, double r, double q, Mat mat, long sem) {
        // XOR with a constant keeps these strand draws apart from the stream semear uses for the
        // same seed.
        SplittableRandom R = new SplittableRandom(sem ^ 0x7EA2L);
        for (int i = 0; i < 6; i++) {
            double[] d = unit(R);
            double fora = r * (1.10 + 0.25 * q);
            
            // Each strand snaps at its own tear progress between 0.45 and 0.85. After that,
            // fioPartido receives the progress past the snap rescaled to 0..1; for example quebra
            // 0.6 and q 0.8 give 0.5.
            double quebra = 0.45 + 0.40 * R.nextDouble(); 
            double ax = a.f_82479_ + d[0] * r * 0.9, ay = a.f_82480_ + d[1] * r * 0.9, az = a.f_82481_ + d[2] * r * 0.9;
            // Outer ends drop by q*q*0.6*r, so the strands sag faster as the tear finishes.
            double bx = a.f_82479_ + d[0] * fora, by = a.f_82480_ + d[1] * fora - q * q * r * 0.6, bz = a.f_82481_ + d[2] * fora;
            if (q < quebra) {
                fio(ax, ay, az, bx, by, bz, r * 0.06, r * 0.09, 0.75, r * 0.15 * q, mat.carne, sem + i);
            } else {
                
                fioPartido(ax, ay, az, bx, by, bz, r * 0.06, r * 0.09, (q - quebra) / (1.0 - quebra), mat.carne, sem + i);
            }
        }
        
        // Drops are staggered by 1.2 ticks each; a negative time makes gotaVoo skip a drop until
        // its turn.
        for (int i = 0; i < 5; i++) {
            double[] d = unit(R);
            gotaVoo(a.f_82479_ + d[0] * r * 1.05, a.f_82480_ + Math.abs(d[1]) * r * 0.6, a.f_82481_ + d[2] * r * 1.05,
                    d[0] * 0.05, 0.06, d[2] * 0.05, r * 0.07, q * 14 - i * 1.2, chao, 14, mat.carne, sem + 40 + i);
        }
    }

    /**
     * O juntar. Cada pedaco mora num anel ao redor do ponto, no chao ou no ar:
     * treme, voa em arco ate o centro preso por um fio e engorda a massa.
     */
    private static void junta(Vec3 a, double raio, double raio2, int n, float t, float dur,
                              float u, Mat mat, long sem) {
        // Every per-piece value is drawn up front in a fixed order, so both passes below see the
        // same pieces.
        SplittableRandom R = new SplittableRandom(sem);
        
        double[] ang = new double[n], dist = new double[n], alt = new double[n], atraso = new double[n], rp = new double[n];
        boolean[] noChao = new boolean[n];
        for (int i = 0; i < n; i++) {
            ang[i] = R.nextDouble() * Math.PI * 2;
            // Pieces start 45-100% of raio2 from the centre; about 65% rest on the ground and the
            // rest hover 0.1 to 2.5 blocks above the anchor.
            dist[i] = raio2 * (0.45 + 0.55 * R.nextDouble());
            noChao[i] = R.nextDouble() < 0.65;  
            alt[i] = 0.6 + R.nextDouble() * 2.4;
            // Start delays of up to 0.32 of progress stagger the pieces; each trembles for 0.12
            // and flies for 0.40, arriving by u 0.94 at the latest.
            atraso[i] = R.nextDouble() * 0.32;
            rp[i] = raio * (0.24 + 0.16 * R.nextDouble());
        }
        
        // The first pass counts the pieces already arrived and sums a decaying wobble from each
        // arrival, scaled by piece size, which jolts the mass's height.
        int chegaram = 0;
        double tranco = 0;
        for (int i = 0; i < n; i++) {
            double uChega = Math.min(0.94, atraso[i] + 0.12 + 0.40);
            if (u >= uChega) {
                chegaram++;
                double ta = (u - uChega) * dur;
                
                // Example: a piece of relative size 0.3 that arrived ta ticks ago adds
                // 0.105*e^(-0.22ta)*sin(0.95ta).
                tranco += 0.35 * Math.exp(-ta * 0.22) * Math.sin(ta * 0.95) * (rp[i] / Math.max(0.05, raio));
            }
        }
        
        double form = t >= 8 ? 1 : elastico(t / 8.0);
        double frac = (double) chegaram / n;
        // The mass grows with the cube root of the arrived fraction, as volume would; 1 of 8
        // arrived gives 0.34 + 0.66*0.5 = 0.67 of raio before the form factor.
        double rc = raio * (0.34 + 0.66 * Math.cbrt(frac)) * (0.55 + 0.45 * form);
        double sy = 1 + tranco * mov + (form - 1) * 0.6;
        double sxz = 1 / Math.sqrt(Math.max(0.35, sy));
        // Bubbles are enabled for materials that have them, and drips once more than 60% of the
        // pieces have arrived.
        corpo(a.f_82479_, a.f_82480_, a.f_82481_, rc, sxz, sy, sxz, 0, 0, 0, 0, 0, 1.0 + 0.5 * (1 - frac),
                mat, sem, 0xC | (frac > 0.6 ? 1 : 0) | (mat.bolhas > 0 ? 2 : 0));
        for (int i = 0; i < n; i++) {
            double uAnt = atraso[i];
            double uSai = uAnt + 0.12;
            double uChega = Math.min(0.94, uSai + 0.40);
            if (u >= uChega) continue;                // ja chegou na massa
            // A per-piece seed keeps each piece's lobes and drips stable from frame to frame.
            long ps = sem + 7919L * (i + 1);
            double cx = Math.cos(ang[i]), cz = Math.sin(ang[i]);
            double r0 = rp[i];
            double x0 = a.f_82479_ + cx * dist[i], z0 = a.f_82481_ + cz * dist[i];
            // Ground pieces use the ground height found under the anchor, not under the piece.
            double y0 = noChao[i] ? chao + r0 * 0.30 : a.f_82480_ + alt[i] - 0.5;
            // Ponto da massa onde o fio nasce
            double sxC = a.f_82479_ + cx * rc * 0.85;
            // The strand leaves the upper or the lower part of the mass, depending on which side
            // of the anchor the piece starts.
            double syC = a.f_82480_ + (y0 > a.f_82480_ ? 0.25 : -0.20) * rc;
            double szC = a.f_82481_ + cz * rc * 0.85;

            if (u < uSai) { 
                // Trembling phase: q is 0 before the piece's delay and rises to 1 while it shakes
                // and gathers itself.
                double q = u < uAnt ? 0 : (u - uAnt) / (uSai - uAnt);
                double tre = 0.05 * r0 * q * Math.sin(t * 2.9 + i) * mov;
                if (noChao[i]) {
                    
                    // A ground piece starts fully flattened (ach 1 at q 0) and pulls up to ach 0.2
                    // by q 1 while shrinking from 1.2 to 1.0 of its radius.
                    double ach = 1.0 - 0.80 * q, syP = 1.0 - 0.30 * q;
                    double rr = r0 * (1.2 - 0.2 * q);
                    // 0x4C adds skin, rim and the ground clamp, so the puddle never sinks below
                    // the ground.
                    corpo(x0 + tre, chao + rr * (0.08 + 0.7 * (1 - ach)) * syP, z0, rr, 1 + 0.15 * q, syP, 1 + 0.15 * q, 0, 0, 0, 0, ach, 1.0 + q, mat, ps, 0x4C);
                } else {
                    
                    // Airborne pieces also get drips (0xD) and squash slightly as they gather.
                    corpo(x0 + tre, y0 - 0.1 * q * r0, z0, r0, 1 + 0.2 * q, 1 - 0.3 * q, 1 + 0.2 * q, 0, 0, 0, 0, 0, 1.0 + q, mat, ps, 0xD);
                }
                // The strand reaches from the mass toward the piece as q eases in, and its sag
                // fades as it extends.
                if (mat.fios > 0 && q > 0) {
                    
                    double k = FightCamera.smooth((float) q);
                    fio(sxC, syC, szC, sxC + (x0 - sxC) * k, syC + (y0 - syC) * k, szC + (z0 - szC) * k,
                            rc * 0.12 * mat.fios, r0 * 0.35 * mat.fios, mat.fioFino, 0.15 * dist[i] * (1 - k), mat, ps);
                }
                continue;
            }
            
            // Flight phase: kd is the flight duration in ticks, k is flight progress and e eases k
            // so the piece starts slowly.
            double kd = (uChega - uSai) * dur;
            double k = (u - uSai) / (uChega - uSai);
            double e = Math.pow(k, 1.7);
            double mx = (x0 + a.f_82479_) * 0.5, mz = (z0 + a.f_82481_) * 0.5;
            // The arc's control point lies midway, above the higher end by 0.35 of the start
            // distance plus 0.6 blocks.
            double my = Math.max(y0, a.f_82480_) + dist[i] * 0.35 + 0.6;
            double px = bez(x0, mx, a.f_82479_, e), py = bez(y0, my, a.f_82480_, e), pz = bez(z0, mz, a.f_82481_, e);
            // Velocity is a forward difference over 0.02 of flight progress converted to ticks; it
            // only stretches the piece along its path.
            double e2 = Math.pow(Math.min(1.0, k + 0.02), 1.7), dk = 0.02 * kd;
            double vx = (bez(x0, mx, a.f_82479_, e2) - px) / dk;
            double vy = (bez(y0, my, a.f_82480_, e2) - py) / dk;
            double vz = (bez(z0, mz, a.f_82481_, e2) - pz) / dk;
            double rk = r0 * (1.0 - 0.3 * e);
            // Stretch peaks mid-flight through sin(pi k), is scaled by elasticity and is capped at
            // 0.9.
            double est = Math.min(0.9, (0.2 + 0.7 * Math.sin(Math.PI * k)) * mat.elastico + 0.1);
            corpo(px, py, pz, rk, 1, 1, 1, vx, vy, vz, est, 0, 1.2, mat, ps, 0xC);
            if (mat.fios > 0) {
                
                fio(sxC, syC, szC, px, py, pz, rc * 0.14 * mat.fios + rk * 0.10, rk * 0.45,
                        mat.fioFino * (1 - 0.5 * k), dist[i] * 0.12 * (1 - k), mat, ps);
            }
            
            // After 35% of the flight a drop is shed from the arc point at progress 0.35 with half
            // the local speed, so it falls behind and lands as an 18-tick puddle.
            if (k > 0.35) {
                double ed = Math.pow(0.35, 1.7), ed2 = Math.pow(0.37, 1.7);
                double gx = bez(x0, mx, a.f_82479_, ed), gy = bez(y0, my, a.f_82480_, ed), gz = bez(z0, mz, a.f_82481_, ed);
                double gvx = (bez(x0, mx, a.f_82479_, ed2) - gx) / dk * 0.5;
                double gvy = (bez(y0, my, a.f_82480_, ed2) - gy) / dk * 0.5;
                double gvz = (bez(z0, mz, a.f_82481_, ed2) - gz) / dk * 0.5;
                gotaVoo(gx, gy, gz, gvx, gvy, gvz, r0 * 0.28, (k - 0.35) * kd, chao, 18, mat, ps + 1);
            }
        }
    }

    /**
     * O explode: a massa incha, estoura e os pedacos voam em parabola, caem e
     * viram poca; respingos voam em volta.
     */
    private static void espalha(Vec3 a, double raio, double raio2, int n, float t, float dur, Mat mat, long sem) {
        // The swell lasts 12% of dur, at most 3 ticks. fim fades puddles and splashes to zero over
        // the last 28% of dur and is 0 when dur is 0.
        float tb = Math.min(3f, dur * 0.12f); 
        double fim = dur > 0 ? Mth.m_14008_((dur - t) / (dur * 0.28), 0, 1) : 0;
        if (t < tb) {
            
            // The mass swells by up to 34%, squashes by 14% and its lobes grow to 3.4 times as it
            // nears the burst.
            double q = t / tb;
            double sy = 1 - 0.14 * q + 0.05 * Math.sin(t * 3.1) * q * mov;
            double sxz = 1 / Math.sqrt(sy);
            corpo(a.f_82479_, a.f_82480_, a.f_82481_, raio * (1.0 + 0.34 * q * q), sxz, sy, sxz, 0, 0, 0, 0, 0, 1.0 + 2.4 * q, mat, sem, 0xC);
        } else if (t < tb + 5f) {
            // Estouro: o que resta da massa encolhe
            double q = (t - tb) / 5f;
            // For 5 ticks after the swell, the remnant shrinks from half the radius to nothing
            // following (1-q)^1.5.
            corpo(a.f_82479_, a.f_82480_, a.f_82481_, raio * 0.50 * Math.pow(1 - q, 1.5), 1, 1, 1, 0, 0, 0, 0, 0, 2.0, mat, sem, 0x8);
        }
        // O voo: cada pedaco sobe, cai e vira poca no chao
        double te = t - tb;
        if (te < 0) return;
        // Each piece consumes exactly six draws in order, so piece i keeps the same trajectory for
        // any n above i.
        SplittableRandom R = new SplittableRandom(sem);
        for (int i = 0; i < n; i++) {
            double ang = R.nextDouble() * Math.PI * 2;
            double D1 = raio2 * (0.4 + 0.6 * R.nextDouble());
            
            // h is the apex height above the launch point.
            double h = 0.35 + R.nextDouble() * 1.2 + raio2 * 0.05; 
            double rp = raio * (0.30 + 0.22 * R.nextDouble());
            double quebra = mat.quebra * (0.7 + 0.6 * R.nextDouble());
            boolean comFio = R.nextDouble() < 0.45;
            long ps = sem + 104729L * (i + 1);
            double cx = Math.cos(ang), cz = Math.sin(ang);
            double x0 = a.f_82479_ + cx * raio * 0.8, y0 = a.f_82480_ + 0.2 * raio, z0 = a.f_82481_ + cz * raio * 0.8;
            
            double yc = chao + rp * 0.08;
            // vy0 = sqrt(0.16h) puts the apex exactly h above y0 under gravity 0.08 per tick
            // squared, since vy0^2/(2*0.08) = h.
            double vy0 = Math.sqrt(0.16 * h); 
            // Landing time at yc. Example: h 1 and y0 - yc = 1 give vy0 0.4 and T = (0.4 +
            // sqrt(0.16 + 0.16)) / 0.08, about 12.1 ticks.
            double T = (vy0 + Math.sqrt(vy0 * vy0 + 0.16 * Math.max(0, y0 - yc))) / 0.08;
            // Horizontal speed is chosen so a piece launched 0.8 raio out lands D1 from the
            // anchor.
            double vh = Math.max(0, D1 - raio * 0.8) / T;
            if (te < T) { 
                double px = x0 + cx * vh * te, py = y0 + vy0 * te - 0.04 * te * te, pz = z0 + cz * vh * te;
                double vx = cx * vh, vy = vy0 - 0.08 * te, vz = cz * vh;
                double vel = Math.sqrt(vx * vx + vy * vy + vz * vz);
                // Stretch follows speed; speed 0.2 with elasticity 0.5 gives 0.2*2.4*0.7 = 0.336.
                double est = Math.min(0.85, vel * 2.4 * (0.4 + 0.6 * mat.elastico));
                // Pieces start at 40% of their size and reach full size after 1.2 ticks.
                double rr = rp * Math.min(1.0, 0.4 + te / 2.0); 
                corpo(px, py, pz, rr, 1, 1, 1, vx, vy, vz, est, 0, 1.3, mat, ps, 0xC);
                if (comFio && mat.fios > 0) {
                    // About 45% of pieces trail a strand to the anchor; it snaps at a per-piece
                    // time of 0.7 to 1.3 times mat.quebra, and the stubs retract over 5 ticks.
                    if (te < quebra) {
                        fio(a.f_82479_, a.f_82480_, a.f_82481_, px, py, pz, raio * 0.12 * mat.fios, rr * 0.4,
                                mat.fioFino, 0.1 * te * vh, mat, ps);
                    } else if (te < quebra + 5.0) {
                        
                        fioPartido(a.f_82479_, a.f_82480_, a.f_82481_, px, py, pz, raio * 0.12 * mat.fios, rr * 0.4,
                                (te - quebra) / 5.0, mat, ps);
                    }
                }
                
            } else {
                // Landed: the puddle spreads elastically over 6 ticks while its flattening rises
                // from 0.35 to 1.
                double tl = te - T;
                double px = x0 + cx * vh * T, pz = z0 + cz * vh * T;
                double esp = elastico(Math.min(1, tl / 6.0));
                double ach = Math.min(1.0, 0.35 + 0.65 * esp);
                double rr = rp * (1 + 0.35 * esp) * fim;
                corpo(px, chao + rr * 0.1, pz, rr, 1, 1, 1, 0, 0, 0, 0, ach, 1.0, mat, ps, 0x4C);
                if (tl < 12) {
                    
                    // For 12 ticks after landing, four splash drops leave at right angles, turned
                    // 0.4 radians from the piece's heading.
                    for (int j = 0; j < 4; j++) {
                        double aj = ang + j * (Math.PI / 2) + 0.4, vj = 0.07;
                        gotaVoo(px, chao + 0.05, pz, Math.cos(aj) * vj, 0.16, Math.sin(aj) * vj,
                                rp * 0.16, tl, chao, 8, mat, ps + j);
                    }
                }
            }
        }
        // Respingos em volta
        SplittableRandom S = new SplittableRandom(sem ^ 0x5B1A5L);
        // The spray has its own seed, so it does not shift the piece stream; directions below -0.2
        // are mirrored upward at half strength.
        for (int j = 0; j < n * 2; j++) {
            double[] d = unit(S);
            if (d[1] < -0.2) d[1] = -d[1] * 0.5;
            double v = 0.12 + 0.18 * S.nextDouble(), rg = raio * (0.05 + 0.04 * S.nextDouble());
            gotaVoo(a.f_82479_ + d[0] * raio * 0.9, a.f_82480_ + d[1] * raio * 0.9, a.f_82481_ + d[2] * raio * 0.9,
                    d[0] * v, d[1] * v + 0.08, d[2] * v, rg * fim, te, chao, 16, mat, sem + 500 + j);
        }
    }

    /**
     * Gota em voo balistico (gravidade 0.08 por tick ao quadrado) ou, ja no
     * chao, virando poca que some depois de 'vidaPoca' ticks.
     */
    private static void gotaVoo(double x0, double y0, double z0, double vx, double vy, double vz,
                                double rg, double te, double yc, double vidaPoca, Mat mat, long sem) {
        // A negative time means the drop is not yet released, and radii below the mesh minimum are
        // not drawn.
        if (te < 0 || rg < 0.012) return;
        // Same landing-time formula as espalha, with positive vy meaning upward.
        double T = (vy + Math.sqrt(vy * vy + 0.16 * Math.max(0, y0 - yc))) / 0.08;
        if (te < T) {
            double wy = vy - 0.08 * te;
            double v = Math.sqrt(vx * vx + wy * wy + vz * vz);
            // Flying drops are simple bodies stretched along their velocity; speed 0.2 gives
            // stretch 0.7, capped at 1.1.
            corpo(x0 + vx * te, y0 + vy * te - 0.04 * te * te, z0 + vz * te, rg, 1, 1, 1,
                    vx, wy, vz, Math.min(1.1, v * 3.5), 0, 0, mat, sem, 0x20);
        } else if (vidaPoca > 0) {
            double tl = te - T;
            if (tl > vidaPoca) return;
            double esp = elastico(Math.min(1, tl / 4.0));
            // The puddle shrinks smoothly to nothing between 45% of its life and its end; for a
            // life of 10 ticks, from tick 4.5 to tick 10.
            double some = 1.0f - FightCamera.smooth((float) Math.max(0, (tl - vidaPoca * 0.45) / (vidaPoca * 0.55)));
            double rr = rg * (0.6 + 0.9 * esp) * some;
            // Puddles are fully flattened and clamped to the ground (0x60 is simple plus clamp).
            corpo(x0 + vx * T, yc + rr * 0.05, z0 + vz * T, rr, 1, 1, 1, 0, 0, 0, 0, 1, 0, mat, sem, 0x60);
        }
    }

    // Dois aneis do fio (o anterior e o atual)
    private static final double[] AX = new double[12], AY = new double[12], AZ = new double[12];
    /**
     * Positions and UVs of the previous and current strand rings; index (s & 1)*K + j alternates
     * between the two, so only two rings are kept.
     */
    private static final float[] AU = new float[12], AV = new float[12];

    /**
     * O fio: tubo de 6 lados ao longo de uma bezier quadratica que cede no meio
     * e afina no centro ('fino').
     */
    private static void fio(double ax, double ay, double az, double bx, double by, double bz,
                            double ra, double rb, double fino, double cede, Mat mat, long sem) {
        if (matriz == null) return;
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Strands shorter than 0.001 are skipped, since their tangent and side vector would be
        // undefined.
        if (len < 1e-3) return;
        
        // The side vector is horizontal and perpendicular to the strand and drives the sway; a
        // vertical strand falls back to the x axis.
        double sx = dz, sz = -dx, sl = Math.sqrt(sx * sx + sz * sz);
        if (sl < 1e-6) {
            sx = 1;
            sz = 0;
        } else {
            sx /= sl;
            sz /= sl;
        }
        // Sway reaches up to 4% of the length, with its phase shifted by the seed's low four bits.
        double w = Math.sin(tau * 3.1 + (sem & 0xF)) * 0.04 * len * mov;
        // The midpoint becomes the quadratic Bezier control point, swayed sideways and lowered by
        // cede.
        double mx = (ax + bx) * 0.5 + sx * w, my = (ay + by) * 0.5 - cede, mz = (az + bz) * 0.5 + sz * w;
        // Strands longer than 3 blocks get 12 segments instead of 8; every ring has 6 sides.
        int S = len > 3 ? 12 : 8, K = 6;
        // One light sample near the middle serves the whole strand.
        luzAtual = TransformacaoFxDraw.luz(mundo, mx, my + 0.2, mz); // luz do meio

        for (int s = 0; s <= S; s++) {
            double k = (double) s / S, k1 = 1 - k;
            double cx = k1 * k1 * ax + 2 * k1 * k * mx + k * k * bx;
            double cy = k1 * k1 * ay + 2 * k1 * k * my + k * k * by;
            double cz = k1 * k1 * az + 2 * k1 * k * mz + k * k * bz;
            double tx = 2 * k1 * (mx - ax) + 2 * k * (bx - mx);
            double ty = 2 * k1 * (my - ay) + 2 * k * (by - my);
            double tz = 2 * k1 * (mz - az) + 2 * k * (bz - mz);
            double tl = Math.max(1e-9, Math.sqrt(tx * tx + ty * ty + tz * tz));
            tx /= tl;
            ty /= tl;
            tz /= tl;
            
            // The reference axis is world up unless the tangent is nearly vertical, then x; n1 = t
            // x ref and n2 = t x n1 frame the ring around the tangent.
            double rfx = Math.abs(ty) < 0.9 ? 0 : 1, rfy = Math.abs(ty) < 0.9 ? 1 : 0;
            double n1x = ty * 0 - tz * rfy, n1y = tz * rfx - tx * 0, n1z = tx * rfy - ty * rfx;
            double n1l = Math.max(1e-9, Math.sqrt(n1x * n1x + n1y * n1y + n1z * n1z));
            n1x /= n1l;
            n1y /= n1l;
            n1z /= n1l;
            double n2x = ty * n1z - tz * n1y, n2y = tz * n1x - tx * n1z, n2z = tx * n1y - ty * n1x;

            // The radius blends from ra to rb and is pinched by fino at the middle, floored at
            // 0.012. Example: ra 0.1, rb 0.2 and fino 0.5 give 0.15*0.5 = 0.075 at the centre.
            double raio = Math.max(0.012, (ra + (rb - ra) * k) * (1 - fino * Math.sin(Math.PI * k)));
            for (int j = 0; j < K; j++) {
                double th = Math.PI * 2 * j / K, c = Math.cos(th), sn = Math.sin(th);
                double qx = n1x * c + n2x * sn, qy = n1y * c + n2y * sn, qz = n1z * c + n2z * sn;
                // Positions are eye-relative before shading, because sombra takes the view
                // direction from them.
                double px = cx + qx * raio - olhoX, py = cy + qy * raio - olhoY, pz = cz + qz * raio - olhoZ;
                sombra(px, py, pz, qx, qy, qz, mat);
                int o = (s & 1) * K + j;
                AX[o] = px;
                AY[o] = py;
                AZ[o] = pz;
                AU[o] = oU;
                AV[o] = oV;
            }
            if (s > 0) {
                
                // p is the previous ring and c0 the current one; each pair of sides becomes one
                // quad in the opaque body builder.
                int p = (s - 1 & 1) * K, c0 = (s & 1) * K;
                for (int j = 0; j < K; j++) {
                    int j1 = (j + 1) % K;
                    vtx(CORPO, AX[p + j], AY[p + j], AZ[p + j], 1, 1, 1, 1, AU[p + j], AV[p + j]);
                    vtx(CORPO, AX[p + j1], AY[p + j1], AZ[p + j1], 1, 1, 1, 1, AU[p + j1], AV[p + j1]);
                    vtx(CORPO, AX[c0 + j1], AY[c0 + j1], AZ[c0 + j1], 1, 1, 1, 1, AU[c0 + j1], AV[c0 + j1]);
                    vtx(CORPO, AX[c0 + j], AY[c0 + j], AZ[c0 + j], 1, 1, 1, 1, AU[c0 + j], AV[c0 + j]);
                }
                // Counted once per segment; desenhar only checks that the count is non-zero.
                nCorpo++;
            }
        }
    }

    /**
     * O fio partido: dois cotos que recolhem para as pontas, uma gota em cada
     * ponta partida e uma que cai do meio.
     */
    private static void fioPartido(double ax, double ay, double az, double bx, double by, double bz,
                                   double ra, double rb, double q, Mat mat, long sem) {
        // Progress is clamped to 0..1.
        q = Mth.m_14008_(q, 0, 1);
        // Quanto de cada coto ainda resta (encolhe com q, com um leve tremor)
        double k = Math.max(0.02, 0.5 * (1 - q) * (1 - q) + 0.06 * Math.sin(q * 11) * (1 - q));
        double m1x = ax + (bx - ax) * k, m1y = ay + (by - ay) * k - 0.10 * q, m1z = az + (bz - az) * k;
        double m2x = bx + (ax - bx) * k, m2y = by + (ay - by) * k - 0.10 * q, m2z = bz + (az - bz) * k;
        // Stubs pinch less (fino 0.30) than an intact strand, and their sag fades as they retract.
        fio(ax, ay, az, m1x, m1y, m1z, ra, ra * 0.60, 0.30, 0.05 * (1 - q), mat, sem);
        fio(bx, by, bz, m2x, m2y, m2z, rb, rb * 0.60, 0.30, 0.05 * (1 - q), mat, sem + 1);
        // Gotas nas pontas partidas e uma que cai do meio
        corpo(m1x, m1y, m1z, ra * 0.90 * (1 - 0.30 * q), 1, 1, 1, 0, 0, 0, 0, 0, 0, mat, sem + 2, 0x20);
        corpo(m2x, m2y, m2z, rb * 0.90 * (1 - 0.30 * q), 1, 1, 1, 0, 0, 0, 0, 0, 0, mat, sem + 3, 0x20);
        // A drop falls from the midpoint; it is released at q 0 and advances 8 ticks over the
        // retraction.
        gotaVoo((ax + bx) * 0.5, (ay + by) * 0.5, (az + bz) * 0.5, 0, -0.02, 0,
                Math.min(ra, rb) * 0.9, q * 8, chao, 10, mat, sem + 4);
    }

    // Um corpo de gosma: isosfera deformada (lobos, ondas, sag, pingos,
    // achatamento no chao e estica na direcao do movimento)
    private static void corpo(double cx, double cy, double cz, double r,
                              double sx, double sy, double sz,
                              double ex, double ey, double ez, double est,
                              double ach, double lob, Mat mat, long sem, int flags) {
        // Draws one body: choose a mesh by apparent size, seed its features, displace every
        // unit-sphere vertex, compute normals and shading, then emit each triangle as a quad. Flag
        // bits: 1 drips, 2 bubbles, 4 skin, 8 rim, 0x10 membrane into the veil instead of the
        // body, 0x20 simple, 0x40 ground clamp; 0x4C means skin, rim and clamp.
        if (matriz == null || r < 0.012) return;
        double rx = cx - olhoX, ry = cy - olhoY, rz = cz - olhoZ;
        double dist = Math.sqrt(rx * rx + ry * ry + rz * rz);
        // Apparent size is the radius over the distance, with the distance floored at 0.3 so
        // bodies at the eye still resolve to a finite level.
        double tela = r / Math.max(0.3, dist);
        // Simples (0x20): sem lobos, pingos nem bolhas, lod baixo
        boolean simples = (flags & 0x20) != 0;
        // Example: r 1 at 5 blocks gives 0.2 and lod 3 (642 vertices); r 0.1 at 10 blocks gives
        // 0.01 and lod 0 (12 vertices).
        int lod = tela > 0.16 ? 3 : tela > 0.05 ? 2 : tela > 0.012 ? 1 : 0;
        if (simples) lod = Math.min(lod, 1);
        Malha M = ICO[lod];
        // semear refills the shared feature arrays for this seed; simple bodies skip it, so they
        // must not read lobes, drips or bubbles.
        if (!simples) semear(sem, mat);
        luzAtual = TransformacaoFxDraw.luz(mundo, cx, cy + 0.2, cz);

        // STRETCH: estica no eixo do movimento, mantem o volume
        double el = Math.sqrt(ex * ex + ey * ey + ez * ez);
        boolean estica = est > 0.001 && el > 1e-6;
        if (estica) {
            ex /= el;
            ey /= el;
            ez /= el;
        }
        // kE lengthens the body along its motion and kP = 1/sqrt(kE) narrows it across; est 0.5
        // gives kE 1.5 and kP about 0.816.
        double kE = 1 + est, kP = 1 / Math.sqrt(kE);
        double tm = tau * mov; // o tempo que mexe a forma

        boolean pinga = !simples && (flags & 1) != 0;
        if (!simples) {
            // Lobos girando em torno do eixo Y e pulsando
            for (int j = 0; j < nL; j++) {
                // Each lobe direction spins around Y at its own signed rate, and its amplitude
                // pulses between 10% and 100% of LA*lob at full motion.
                double g = tau * LS[j] * mov, c = Math.cos(g), s = Math.sin(g);
                LX[j] = LC[3 * j] * c - LC[3 * j + 2] * s;
                LY[j] = LC[3 * j + 1];
                LZ[j] = LC[3 * j] * s + LC[3 * j + 2] * c;
                LQ[j] = LA[j] * lob * (0.55 + 0.45 * mov * Math.sin(LW[j] * tau + LP[j]));
            }
            
            if (pinga) {
                for (int j = 0; j < nD; j++) {
                    // The phase matches gotasDasBordas: a drip grows over 72% of its cycle,
                    // accelerating with power 2.2, then snaps back with a damped rebound of at
                    // most 22% while its drop falls.
                    double ph = tau / DP[j] + DOF[j];
                    ph -= Math.floor(ph);
                    if (ph < 0.72) {
                        DC[j] = DL[j] * Math.pow(ph / 0.72, 2.2); // gravidade acelerando
                    } else {
                        double q = (ph - 0.72) / 0.28;
                        DC[j] = DL[j] * 0.22 * Math.exp(-q * 5) * Math.cos(q * 9);
                    }
                }
            }
        }
        
        // Fases tiradas da semente
        double f0 = (sem & 0x3FF) * 0.0061, f1 = ((sem >> 10) & 0x3FF) * 0.0061;
        // Ground height in eye-relative coordinates, used by the 0x40 clamp.
        double chaoRel = chao - olhoY;
        for (int v = 0; v < M.nv; v++) {
            double dx = M.d[3 * v], dy = M.d[3 * v + 1], dz = M.d[3 * v + 2];
            double k = 1.0;
            if (!simples) {
                // Each lobe adds a bump centred on its direction: exp((cos - 1)*5.5) is 1 there
                // and about 0.004 at 90 degrees.
                for (int j = 0; j < nL; j++)
                    k += LQ[j] * Math.exp((dx * LX[j] + dy * LY[j] + dz * LZ[j] - 1) * 5.5);
                // Products of travelling sines give slowly moving ripples scaled by mat.ondas,
                // with phases from semear.
                k += mat.ondas * (Math.sin(3.1 * dx + 1.7 * tm + W[0]) * Math.sin(2.7 * dy - 1.3 * tm + W[1]) * Math.sin(3.3 * dz + 1.1 * tm + W[2])
                        + 0.5 * Math.sin(5.3 * dx - 2.1 * tm + W[3]) * Math.sin(4.9 * dz + 1.9 * tm + W[4]));
            } else {
                // Simple bodies only get a 5% wobble whose phases come from the seed's low bits.
                k += 0.05 * Math.sin(4.0 * dx + 2.3 * tm + f0) * Math.sin(3.7 * dz - 1.9 * tm + f1);
            }
            double qx = dx * k, qy = dy * k, qz = dz * k;
            
            // Sag: the lower half widens by up to 22%*sag at the bottom and is squashed by
            // 12%*sag, while the top half is squashed by 6%*sag.
            if (qy < 0) {
                double w = 1.0 + mat.sag * 0.22 * -dy;
                qx *= w;
                qz *= w;
                qy *= 1.0 - mat.sag * 0.12;
            } else {
                qy *= 1.0 - mat.sag * 0.06;
            }
            
            if (pinga) {
                for (int j = 0; j < nD; j++) {
                    double dd = dx * DS[3 * j] + dy * DS[3 * j + 1] + dz * DS[3 * j + 2];
                    // Only directions within about 53 degrees of a drip (dot above 0.6) are pulled
                    // down, with a sharp exp((dd - 1)*16) falloff.
                    if (dd > 0.6) qy -= DC[j] * Math.exp((dd - 1.0) * 16.0);
                }
            }
            if (ach > 0) {
                
                // Flattening uses longitude to give the splat an uneven 5- and 9-fold outline,
                // widens it by up to 50% and cuts its height by 72% at ach 1.
                double an = M.lon[v] * (Math.PI * 2);
                double abre = (1.0 + ach * (0.16 * Math.sin(5.0 * an + f0 * 7) + 0.08 * Math.sin(9.0 * an - f1 * 5 + 0.6 * tm))) * (1 + 0.5 * ach);
                qx *= abre;
                qz *= abre;
                qy *= 1 - 0.72 * ach; // achata no chao
            }
            qx *= sx;
            qy *= sy;
            qz *= sz;
            if (estica) {
                
                // The offset is split into parts along and across the motion. The trailing half
                // stretches by 1.2*kE and the leading half only by 0.75 + 0.25*kE; est 0.5 gives
                // 1.8 behind and 1.125 ahead, a teardrop.
                double al = qx * ex + qy * ey + qz * ez, px = qx - al * ex, py = qy - al * ey, pz = qz - al * ez;
                double an = al < 0 ? al * kE * 1.2 : al * (0.75 + 0.25 * kE);
                qx = px * kP + an * ex;
                qy = py * kP + an * ey;
                qz = pz * kP + an * ez;
            }
            double X = rx + r * qx, Y = ry + r * qy, Z = rz + r * qz;
            // The clamp keeps puddle vertices 0.004 above the ground surface.
            if ((flags & 0x40) != 0 && Y < chaoRel + 0.004) Y = chaoRel + 0.004;
            PX[v] = X;
            PY[v] = Y;
            PZ[v] = Z;
        }
        // Normals are taken from the deformed positions, so shading follows the lobes and drips.
        normais(M);
        for (int v = 0; v < M.nv; v++) {
            sombra(PX[v], PY[v], PZ[v], NX[v], NY[v], NZ[v], mat);
            SU[v] = oU;
            SV[v] = oV;
            // Fresnel and light step are kept per vertex for the membrane alpha, rim alpha and
            // skin tint below.
            SF[v] = oF;
            SL[v] = oL;
        }
        int[] T = M.t;
        if ((flags & 0x10) != 0) {
            // Membrana: so as faces de frente, no veu translucido
            for (int i = 0; i + 2 < T.length; i += 3) {
                if (frente(T[i], T[i + 1], T[i + 2])) {
                    // Triangles go into QUADS builders by repeating the third vertex: j = 0, 1, 2,
                    // 3 picks corners 0, 1, 2, 2.
                    for (int j = 0; j < 4; j++) {
                        int w = T[i + Math.min(j, 2)];
                        float al = (float) Math.min(0.92, membranaAlfa * (0.75 + 0.5 * SF[w]));
                        vtx(VEU, PX[w], PY[w], PZ[w], 1, 1, 1, al, SU[w], SV[w]);
                    }
                    nVeu++;
                }
            }
        } else {
            for (int i = 0; i + 2 < T.length; i += 3) {
                for (int j = 0; j < 4; j++) {
                    int w = T[i + Math.min(j, 2)];
                    vtx(CORPO, PX[w], PY[w], PZ[w], 1, 1, 1, 1, SU[w], SV[w]);
                }
                nCorpo++;
            }
        }
        // Skin and rim need lod 2 or higher, so small or distant bodies show only the ramp
        // shading; the rim is not added over a membrane.
        if ((flags & 0x4) != 0 && mat.pele >= 0 && lod >= 2) pele(M, mat, r, sem);
        if ((flags & 0x8) != 0 && (flags & 0x10) == 0 && mat.borda > 0 && lod >= 2) borda(M, mat, r);
        // Gotas e bolhas so no corpo completo
        if (simples) return;
        if (pinga) gotasDasBordas(cx, cy, cz, r, sx, sy, sz, mat, sem);
        if ((flags & 0x2) != 0 && mat.bolhas > 0) bolhas(cx, cy, cz, r, sx, sy, sz, mat, sem);
    }

    /**
     * Gotas que se soltam das pontas dos pingos, uma por ciclo; a gota do ciclo
     * anterior ainda cai enquanto a nova se forma.
     */
    private static void gotasDasBordas(double cx, double cy, double cz, double r,
                                       double sx, double sy, double sz, Mat mat, long sem) {
        // Converts seconds back to ticks so release times match the drip phase in corpo.
        double t = tau * 20.0; // em ticks
        for (int j = 0; j < nD; j++) {
            double per = DP[j] * 20.0;
            double ciclo = Math.floor(t / per + DOF[j]);
            // ponta do pingo
            double tipX = cx + DS[3 * j] * r * sx;
            // The tip sits on the drip direction scaled like the body and lowered by the drip's
            // full length DL*r, the length a drip reaches at release.
            double tipY = cy + DS[3 * j + 1] * r * sy * (1 - 0.12 * mat.sag) - DL[j] * r;
            double tipZ = cz + DS[3 * j + 2] * r * sz;
            // Longer drips shed bigger drops.
            double rg = r * 0.09 * (0.7 + DL[j]);
            for (int c = 0; c < 2; c++) { // a gota do ciclo anterior ainda cai
                // Release happens at phase 0.72 of a cycle. c 0 is this cycle and c 1 the previous
                // one, so a drop still falling while the next tip forms is kept; releases in the
                // future or before time 0 are skipped.
                double solta = (ciclo - c + 0.72 - DOF[j]) * per;
                if (solta < 0 || t < solta) continue;
                // Each cycle's drop gets its own seed and leaves a 22-tick puddle.
                gotaVoo(tipX, tipY, tipZ, 0, -0.01, 0, rg, t - solta, chao, 22, mat,
                        sem + 31L * j + (long) (ciclo - c));
            }
        }
    }

    /**
     * Bolhas que incham na superficie e estouram em respingos.
     */
    private static void bolhas(double cx, double cy, double cz, double r,
                               double sx, double sy, double sz, Mat mat, long sem) {
        for (int j = 0; j < nB; j++) {
            // Each bubble cycles every BP seconds: it swells for 80% of the cycle and then bursts.
            double ph0 = tau / BP[j] + BO[j], ciclo = Math.floor(ph0), ph = ph0 - ciclo;
            double dX = BS[3 * j], dY = BS[3 * j + 1], dZ = BS[3 * j + 2];
            // Bubbles are anchored 8% inside the scaled surface, so they emerge from it.
            double bx = cx + dX * r * sx * 0.92, by = cy + dY * r * sy * 0.92 * (1 - 0.06 * mat.sag), bz = cz + dZ * r * sz * 0.92;
            if (ph < 0.80) { // incha
                double g = ph / 0.80;
                // no fim incha mais antes de estourar
                double tensao = g > 0.82 ? (g - 0.82) / 0.18 : 0;
                // Size reaches full at 1/1.4, about 71% of the swell, eased by FightCamera.smooth.
                double rb = r * BR[j] * FightCamera.smooth((float) Math.min(1.0, g * 1.4)) * (1 + 0.22 * tensao);
                // wob and 1/wob trade width for height, so the bubble jiggles.
                double wob = 1.0 + 0.06 * Math.sin(tau * 9 + j) * mov;
                corpo(bx + dX * rb * 0.35, by + dY * rb * 0.35, bz + dZ * rb * 0.35, rb, wob, 1 / wob, wob, 0, 0, 0, 0, 0, 0, mat, sem + 977L * j, 0x20);
            } else { // estourou: respingos
                // Burst time in ticks; splashes last 10 ticks, and nothing is drawn after that
                // until the next cycle.
                double te = (ph - 0.80) * BP[j] * 20.0;
                if (te > 10) continue;
                // Seeding by cycle makes every burst throw different droplets.
                long cs = sem + 977L * j + (long) ciclo;
                SplittableRandom R = new SplittableRandom(cs);
                for (int k = 0; k < 5; k++) {
                    double[] d = unit(R);
                    // Five droplets spray outward along the bubble's direction with an upward bias
                    // and vanish on landing (vidaPoca 0).
                    gotaVoo(bx, by, bz, (dX + d[0] * 0.7) * 0.06, (dY + Math.abs(d[1]) * 0.7) * 0.06 + 0.05, (dZ + d[2] * 0.7) * 0.06,
                            r * BR[j] * 0.22, te, chao, 0, mat, cs + k);
                }
                // A flat film shrinks away over the first 5 ticks after the burst.
                if (te < 5) corpo(bx, by, bz, r * BR[j] * 0.60 * (1 - te / 5.0), 1.4, 0.35, 1.4, 0, 0, 0, 0, 0, 0, mat, cs + 9, 0x20);
            }
        }
    }

    // Lobos (direcao, amplitude, frequencia, fase, giro), pingos e bolhas sorteados
    private static final double[] LC = new double[24], LA = new double[8], LW = new double[8], LP = new double[8],
            LS = new double[8], LX = new double[8], LY = new double[8], LZ = new double[8], LQ = new double[8];
    /**
     * Drip directions (three values per drip), lengths, periods, phase offsets and current
     * extensions DC; at most eight drips.
     */
    private static final double[] DS = new double[24], DL = new double[8], DP = new double[8], DOF = new double[8],
            DC = new double[8];
    /**
     * Bubble directions, periods, phase offsets and radii relative to the body.
     */
    private static final double[] BS = new double[24], BP = new double[8], BO = new double[8], BR = new double[8];
    /**
     * Phases of the five ripple terms.
     */
    private static final double[] W = new double[5];
    /**
     * Counts seeded for the current body; entries past these counts hold values from earlier
     * bodies.
     */
    private static int nL, nD, nB;

    /**
     * Sorteia pela semente os lobos, as fases das ondas, os pingos e as
     * bolhas.
     */
    private static void semear(long sem, Mat mat) {
        // The draw order is fixed (lobes, ripples, drips, bubbles), so one seed and material
        // always give the same shape; changing a count shifts every draw after it.
        SplittableRandom R = new SplittableRandom(sem);
        nL = Math.min(8, mat.nLobos);
        for (int j = 0; j < nL; j++) {
            // Uniform y with a uniform angle gives directions spread evenly over the sphere.
            double y = 2.0 * R.nextDouble() - 1, a = R.nextDouble() * Math.PI * 2, s = Math.sqrt(Math.max(0, 1 - y * y));
            LC[3 * j] = Math.cos(a) * s;
            LC[3 * j + 1] = y;
            LC[3 * j + 2] = Math.sin(a) * s;
            LA[j] = mat.lobos * (0.6 + 0.8 * R.nextDouble());
            LW[j] = (1.6 + 1.8 * R.nextDouble()) * mat.ritmo;
            LP[j] = R.nextDouble() * Math.PI * 2;
            // Random spin direction, at 0.12 to 0.37 radians per second.
            LS[j] = (R.nextBoolean() ? 1 : -1) * (0.12 + 0.25 * R.nextDouble());
        }
        for (int w = 0; w < W.length; w++) W[w] = R.nextDouble() * Math.PI * 2;
        nD = Math.min(8, mat.gotas);
        for (int j = 0; j < nD; j++) {
            // Drips point below the equator, with y from -0.30 to -0.80.
            double y = -(0.30 + 0.50 * R.nextDouble()), a = R.nextDouble() * Math.PI * 2, s = Math.sqrt(1 - y * y);
            DS[3 * j] = Math.cos(a) * s;
            DS[3 * j + 1] = y;
            DS[3 * j + 2] = Math.sin(a) * s; // y negativo: pingo embaixo
            DL[j] = mat.gotaLen * (0.6 + 0.7 * R.nextDouble());
            DP[j] = mat.gotaPer * (0.7 + 0.6 * R.nextDouble());
            DOF[j] = R.nextDouble();
        }
        nB = Math.min(8, mat.bolhas);
        for (int j = 0; j < nB; j++) {
            // Bubbles sit above the equator, with y from 0.05 to 0.85.
            double y = 0.05 + 0.80 * R.nextDouble(), a = R.nextDouble() * Math.PI * 2, s = Math.sqrt(1 - y * y);
            BS[3 * j] = Math.cos(a) * s;
            BS[3 * j + 1] = y;
            BS[3 * j + 2] = Math.sin(a) * s;
            BP[j] = 1.5 + 1.8 * R.nextDouble();
            BO[j] = R.nextDouble();
            BR[j] = 0.10 + 0.08 * R.nextDouble();
        }
    }

    // fresnel e luz do ultimo vertice sombreado
    private static float oF, oL;

    /**
     * Sombreamento em rampa: difusa, ricochete e brilho escolhem a coluna (U),
     * o fresnel escolhe a linha (V) da demao do material na atlas.
     */
    private static void sombra(double px, double py, double pz, double qx, double qy, double qz, Mat mat) {
        // p is the eye-relative position, so its negation normalised is the view direction; q is
        // the unit normal.
        double vl = Math.max(1e-6, Math.sqrt(px * px + py * py + pz * pz));
        double vx = -px / vl, vy = -py / vl, vz = -pz / vl;
        // Difusa envolvente (0.42): o lado de costas ainda recebe luz
        double dif = Mth.m_14008_((qx * luzX + qy * luzY + qz * luzZ + 0.42) / 1.42, 0.0, 1.0);
        // Shade starts at 0.03 and adds 0.84 of the diffuse, weighted 0.8 on downward normals up
        // to 1 on upward ones.
        double s = 0.03 + 0.84 * dif * (0.8 + 0.2 * (0.5 + 0.5 * qy));

        // Ricochete: clareia o lado virado para a luz de baixo
        if (qx * rimX + qy * rimY + qz * rimZ > 0.62 && s < mat.ricochete) s = mat.ricochete;
        // Brilho em duas faixas
        double hx = luzX + vx, hy = luzY + vy, hz = luzZ + vz;
        double hl = Math.max(1e-6, Math.sqrt(hx * hx + hy * hy + hz * hz));
        // Half-vector highlight: above 0.62 forces the top band and above 0.30 at least the next
        // one, giving two hard highlight steps.
        double sp = Math.pow(Math.max(0, (qx * hx + qy * hy + qz * hz) / hl), mat.brilhoExp);
        if (sp > 0.62) s = 0.955;
        else if (sp > 0.30) s = Math.max(s, 0.885);

        // Fresnel escolhe a linha da atlas
        double fr = 1.0 - Math.abs(qx * vx + qy * vy + qz * vz);
        // Fresnel 1 - |n·v| picks the row, 0 facing and 3 grazing; n·v 0.5 gives 0.5 and row 1.
        int row = fr < 0.42 ? 0 : fr < 0.66 ? 1 : fr < 0.84 ? 2 : 3;
        // U stays half a texel inside the atlas edges (1/64 of a 32-column width).
        oU = (float) Mth.m_14008_(s, 1.0 / 64, 1.0 - 1.0 / 64);
        // V is the centre of the row inside the material's four-row slot; slot 2 row 1 gives
        // 9.5/64.
        oV = (mat.slot * 4 + row + 0.5f) / (float) (4 * SLOTS);
        oF = (float) fr;
        // Light is quantised to three steps, used later to tint the skin.
        oL = dif > 0.6 ? 1.0f : dif > 0.3 ? 0.82f : 0.64f;
    }

    private static float oU, oV;

    // ---- a malha: icosaedro subdividido, um por lod ----
    private static final class Malha {
        /**
         * Unit-sphere vertex directions, three doubles per vertex.
         */
        final double[] d;
        /**
         * Triangle index triples, all wound to face outward.
         */
        final int[] t;
        /**
         * Texture longitude 0..1 from atan2, and latitude from 0 at +y to 1 at -y.
         */
        final float[] lon, lat;
        final int nv;

        Malha(double[] d, int[] t, float[] lon, float[] lat) {
            this.d = d;
            this.t = t;
            this.lon = lon;
            this.lat = lat;
            nv = d.length / 3;
        }
    }

    /**
     * Four detail levels with 0 to 3 subdivisions: 12, 42, 162 and 642 vertices.
     */
    private static final Malha[] ICO = {gerar(0), gerar(1), gerar(2), gerar(3)};
    /**
     * Size of the per-vertex scratch arrays; it must be declared before NX and PX so it is set
     * when they are allocated.
     */
    private static final int MAXV = ICO[3].nv;

    private static Malha gerar(int niveis) {
        // The golden ratio gives the 12 icosahedron corners, which are then normalised onto the
        // unit sphere.
        double tt = (1 + Math.sqrt(5)) / 2;
        List<double[]> vs = new ArrayList<>();
        double[][] base = {{-1, tt, 0}, {1, tt, 0}, {-1, -tt, 0}, {1, -tt, 0}, {0, -1, tt}, {0, 1, tt}, {0, -1, -tt},
                {0, 1, -tt}, {tt, 0, -1}, {tt, 0, 1}, {-tt, 0, -1}, {-tt, 0, 1}};
        for (double[] b : base) vs.add(unitario(b[0], b[1], b[2]));
        int[][] fs = {{0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11}, {1, 5, 9}, {5, 11, 4}, {11, 10, 2},
                {10, 7, 6}, {7, 1, 8}, {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9}, {4, 9, 5}, {2, 4, 11},
                {6, 2, 10}, {8, 6, 7}, {9, 8, 1}};
        List<int[]> faces = new ArrayList<>(Arrays.asList(fs));
        for (int s = 0; s < niveis; s++) {
            // Each level splits every triangle into four. Midpoints are shared through an edge
            // key, so neighbouring faces reuse one vertex and the mesh stays closed.
            Map<Long, Integer> meio = new HashMap<>();
            List<int[]> novas = new ArrayList<>();
            for (int[] f : faces) {
                int[] mm = new int[3];
                for (int e = 0; e < 3; e++) {
                    int a = f[e], b = f[(e + 1) % 3];
                    // The key min*100000 + max is unique while indices stay below 100000, far
                    // above the 642 vertices of the finest level.
                    long ch = (long) Math.min(a, b) * 100000 + Math.max(a, b);
                    Integer idx = meio.get(ch);
                    if (idx == null) {
                        double[] p = vs.get(a), q = vs.get(b);
                        vs.add(unitario(p[0] + q[0], p[1] + q[1], p[2] + q[2]));
                        idx = vs.size() - 1;
                        meio.put(ch, idx);
                    }
                    mm[e] = idx;
                }
                // The three corner triangles and the middle one keep the winding of their parent.
                novas.add(new int[]{f[0], mm[0], mm[2]});
                novas.add(new int[]{f[1], mm[1], mm[0]});
                novas.add(new int[]{f[2], mm[2], mm[1]});
                novas.add(mm);
            }
            faces = novas;
        }
        int nv = vs.size();
        double[] d = new double[nv * 3];
        float[] lon = new float[nv], lat = new float[nv];
        for (int i = 0; i < nv; i++) {
            double[] p = vs.get(i);
            d[3 * i] = p[0];
            d[3 * i + 1] = p[1];
            d[3 * i + 2] = p[2];
            lon[i] = (float) (Math.atan2(p[2], p[0]) / (2 * Math.PI) + 0.5);
            lat[i] = (float) (Math.acos(Math.max(-1, Math.min(1, p[1]))) / Math.PI);
        }
        // Ordem dos vertices: a primeira face decide se todas precisam inverter
        // para as normais apontarem para fora
        int[] f0 = faces.get(0);
        // If the first face's normal points toward the centre every face is flipped; this relies
        // on all faces sharing one winding.
        double[] a = vs.get(f0[0]), b = vs.get(f0[1]), c = vs.get(f0[2]);
        double e1x = b[0] - a[0], e1y = b[1] - a[1], e1z = b[2] - a[2];
        double e2x = c[0] - a[0], e2y = c[1] - a[1], e2z = c[2] - a[2];
        double nxx = e1y * e2z - e1z * e2y, nyy = e1z * e2x - e1x * e2z, nzz = e1x * e2y - e1y * e2x;
        boolean inverte = nxx * (a[0] + b[0] + c[0]) + nyy * (a[1] + b[1] + c[1]) + nzz * (a[2] + b[2] + c[2]) < 0;
        int[] t = new int[faces.size() * 3];
        for (int i = 0; i < faces.size(); i++) {
            int[] f = faces.get(i);
            t[3 * i] = f[0];
            t[3 * i + 1] = inverte ? f[2] : f[1];
            t[3 * i + 2] = inverte ? f[1] : f[2];
        }
        return new Malha(d, t, lon, lat);
    }

    /**
     * Normais por vertice: soma das normais das faces dele, depois da
     * deformacao.
     */
    private static final double[] NX = new double[MAXV], NY = new double[MAXV],
            NZ = new double[MAXV];

    /**
     * Cross products are summed before normalising, so each face counts in proportion to its area.
     */
    private static void normais(Malha M) {
        int nv = M.nv;
        Arrays.fill(NX, 0, nv, 0.0);
        Arrays.fill(NY, 0, nv, 0.0);
        Arrays.fill(NZ, 0, nv, 0.0);
        int[] T = M.t;
        for (int i = 0; i + 2 < T.length; i += 3) {
            int a = T[i], b = T[i + 1], c = T[i + 2];
            double e1x = PX[b] - PX[a], e1y = PY[b] - PY[a], e1z = PZ[b] - PZ[a];
            double e2x = PX[c] - PX[a], e2y = PY[c] - PY[a], e2z = PZ[c] - PZ[a];
            double qx = e1y * e2z - e1z * e2y, qy = e1z * e2x - e1x * e2z, qz = e1x * e2y - e1y * e2x;
            NX[a] += qx;
            NY[a] += qy;
            NZ[a] += qz;
            NX[b] += qx;
            NY[b] += qy;
            NZ[b] += qz;
            NX[c] += qx;
            NY[c] += qy;
            NZ[c] += qz;
        }
        for (int v = 0; v < nv; v++) {
            double l = Math.sqrt(NX[v] * NX[v] + NY[v] * NY[v] + NZ[v] * NZ[v]);
            if (l < 1e-12) {
                // normal degenerada: usa a da esfera
                NX[v] = M.d[3 * v];
                NY[v] = M.d[3 * v + 1];
                NZ[v] = M.d[3 * v + 2];
            } else {
                NX[v] /= l;
                NY[v] /= l;
                NZ[v] /= l;
            }
        }
    }

    /** Triangulo de frente para a camera, pelas normais dos vertices */
    private static boolean frente(int a, int b, int c) {
        // Sums n·(-p) over the three vertices; since p is eye-relative, a positive sum means the
        // normals face the eye on average.
        double s = -(NX[a] * PX[a] + NY[a] * PY[a] + NZ[a] * PZ[a])
                - (NX[b] * PX[b] + NY[b] * PY[b] + NZ[b] * PZ[b])
                - (NX[c] * PX[c] + NY[c] * PY[c] + NZ[c] * PZ[c]);
        return s > 0; // posicoes relativas ao olho
    }

    // Posicoes e sombreamento por vertice
    private static final double[] PX = new double[MAXV], PY = new double[MAXV], PZ = new double[MAXV];
    /**
     * Per-vertex results copied from sombra's outputs: U, V, fresnel and light step.
     */
    private static final float[] SU = new float[MAXV], SV = new float[MAXV], SF = new float[MAXV],
            SL = new float[MAXV];

    /**
     * A pele: textura em longitude/latitude por cima do corpo, afastada um
     * pouco pela normal, tingida pela tinta e pela luz do vertice.
     */
    private static void pele(Malha M, Mat mat, double r, long sem) {
        // Writes into the builder of the material's skin texture.
        BufferBuilder b = BUF_PELE[mat.pele];
        // The skin is pushed out along the normal by 1.2% of the radius plus 0.004, so it sits
        // above the body.
        double off = r * 0.012 + 0.004;
        // A per-instance U shift from seed bits 7-16 moves the pattern differently on each body of
        // one material.
        float uo = (float) ((sem >>> 7) & 0x3FF) / 1024f; // deslocamento por instancia
        // With fluxo the texture scrolls down; fluxo 0.07 completes one cycle in about 14.3
        // seconds.
        float vo = mat.fluxo > 0 ? (float) ((tau * mat.fluxo) % 1.0) : 0f; // rolamento vertical
        float tr = ((mat.tinta >> 16) & 0xFF) / 255f, tg = ((mat.tinta >> 8) & 0xFF) / 255f, tb = (mat.tinta & 0xFF) / 255f;
        int[] T = M.t;
        float[] uu = new float[3], vv = new float[3];
        for (int i = 0; i + 2 < T.length; i += 3) {
            for (int j = 0; j < 3; j++) {
                int w = T[i + j];
                uu[j] = M.lon[w];
                float v = M.lat[w] - vo;
                // V is wrapped into 0..1 only while scrolling, because unscrolled latitude is
                // already in that range.
                vv[j] = vo == 0 ? v : v - (float) Math.floor(v);
            }
            // costura repairs triangles that cross the longitude seam, and the V seam while
            // scrolling.
            costura(uu);
            if (vo != 0) costura(vv);

            for (int j = 0; j < 4; j++) {
                int k = Math.min(j, 2), w = T[i + k];
                // The tint is multiplied by the vertex's light step, so the skin darkens with the
                // ramp shading.
                float l = SL[w]; // luz do vertice
                vtx(b, PX[w] + NX[w] * off, PY[w] + NY[w] * off, PZ[w] + NZ[w] * off,
                        tr * l, tg * l, tb * l, 1, uu[k] + uo, vv[k]);
            }
            nPele[mat.pele]++;
        }
    }

    private static void costura(float[] w) {
        // If the three coordinates span more than half the texture, the small ones move up by 1;
        // 0.95, 0.02, 0.98 become 0.95, 1.02, 0.98.
        float mx = Math.max(w[0], Math.max(w[1], w[2])), mn = Math.min(w[0], Math.min(w[1], w[2]));
        if (mx - mn > 0.5f) {
            for (int j = 0; j < 3; j++) if (w[j] < 0.5f) w[j] += 1f;
        }
    }

    /**
     * A borda: faces de frente, um pouco afastadas, com alfa que cresce com o
     * fresnel, na linha de borda da atlas.
     */
    private static void borda(Malha M, Mat mat, double r) {
        // The rim shell sits 3.5% of the radius out along the normal.
        double off = r * 0.035;
        // Samples the slot's last row, which holds the grazing-angle tones.
        float vRim = (mat.slot * 4 + 3 + 0.5f) / (float) (4 * SLOTS);
        int[] T = M.t;
        for (int i = 0; i + 2 < T.length; i += 3) {
            int a = T[i], b = T[i + 1], c = T[i + 2];
            if (!frente(a, b, c)) continue;
            float aa = alfaBorda(mat, SF[a]), ab = alfaBorda(mat, SF[b]), ac = alfaBorda(mat, SF[c]);
            // Triangles whose three alphas are all under 0.02 are skipped.
            if (aa < 0.02f && ab < 0.02f && ac < 0.02f) continue;
            for (int j = 0; j < 4; j++) {
                int w = T[i + Math.min(j, 2)];
                float al = w == a ? aa : w == b ? ab : ac;
                // U is at least 0.45, column 14.4, so the rim uses band 2 or brighter.
                vtx(VEU, PX[w] + NX[w] * off, PY[w] + NY[w] * off, PZ[w] + NZ[w] * off,
                        1, 1, 1, al, Math.max(SU[w], 0.45f), vRim);
            }
            nVeu++;
        }
    }

    private static float alfaBorda(Mat mat, float fr) {
        // Alpha ramps from 0 at fresnel 0.32 to borda at fresnel 1 with power 1.6; fresnel 0.66
        // and borda 0.30 give 0.30*0.5^1.6, about 0.099.
        double k = Mth.m_14008_((fr - 0.32) / 0.68, 0.0, 1.0);
        return (float) (mat.borda * Math.pow(k, 1.6));
    }

    private static void vtx(BufferBuilder b, double x, double y, double z,
                            float r, float g, float bl, float a, float u, float v) {
        // Each vertex carries the position transformed by matriz, the colour, the UV, the overlay,
        // the current luzAtual and the constant cima vector.
        b.m_252986_(matriz, (float) x, (float) y, (float) z).m_85950_(r, g, bl, a).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(luzAtual)
                .m_5601_(cimaX, cimaY, cimaZ).m_5752_();
    }

    // ---- curvas ----
    private static double elastico(double x) {
        // Damped spring from 0 to 1: it overshoots to about 1.15 near x 0.31 and ends within 0.3%
        // of 1 at x 1.
        return 1 - Math.exp(-6 * x) * Math.cos(10 * x);
    }

    private static double batida(double s) {
        double f = s - Math.floor(s);
        // Two Gaussian beats per unit: a full one at 0.08 of the cycle and a 0.6 one at 0.30, near
        // zero elsewhere.
        return Math.exp(-Math.pow((f - 0.08) / 0.05, 2)) + 0.6 * Math.exp(-Math.pow((f - 0.30) / 0.06, 2));
    }

    private static double bez(double a, double mm, double b, double k) {
        double k1 = 1 - k;
        // Quadratic Bezier for one coordinate, a at k 0 and b at k 1.
        return k1 * k1 * a + 2 * k1 * k * mm + k * k * b;
    }

    private static double[] unitario(double x, double y, double z) {
        // Expects a non-zero vector; callers pass icosahedron corners and sums of neighbouring
        // unit vectors.
        double l = Math.sqrt(x * x + y * y + z * z);
        return new double[]{x / l, y / l, z / l};
    }

    /** Uniforme na esfera (nao amontoa nos polos) */
    private static double[] unit(SplittableRandom R) {
        // Uniform y with a uniform angle spreads directions evenly over the sphere by equal-area
        // slices.
        double y = 2.0 * R.nextDouble() - 1, a = R.nextDouble() * Math.PI * 2, s = Math.sqrt(Math.max(0, 1 - y * y));
        return new double[]{Math.cos(a) * s, y, Math.sin(a) * s};
    }

    /**
     * Altura do topo do primeiro bloco com colisao abaixo do ponto (ate 40
     * blocos); sem bloco, 1.5 abaixo.
     */
    private static double chaoSob(Level lv, double x, double y, double z) {
        // Without a level, the ground is taken as 1.5 blocks below the point.
        if (lv == null) return y - 1.5;
        // Starts at the block containing the point and steps down one block at a time.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
        for (int i = 0; i < 40; i++) {
            BlockState b = lv.m_8055_(p);
            if (!b.m_60795_()) {
                VoxelShape forma = b.m_60812_(lv, p);
                // Returns the block base plus the top of its collision shape; a full block at y 63
                // gives 64 and a bottom slab there gives 63.5.
                if (!forma.m_83281_()) return p.m_123342_() + forma.m_83297_(Direction.Axis.Y);
            }
            p.m_122184_(0, -1, 0);
        }
        return y - 1.5;
    }

    // Cores: HSV, mistura e formato ABGR
    private static double[] hsv(int rgb) {
        // RGB to HSV with hue in 0..360 and saturation and value in 0..1; greys get hue 0 and
        // black gets saturation 0.
        double r = ((rgb >> 16) & 0xFF) / 255.0, g = ((rgb >> 8) & 0xFF) / 255.0, b = (rgb & 0xFF) / 255.0;
        double mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b)), d = mx - mn, h;
        if (d < 1e-9) {
            h = 0;
        } else if (mx == r) {
            // % 6 can go negative here; the h < 0 step below brings it back into range.
            h = 60 * (((g - b) / d) % 6);
        } else if (mx == g) {
            h = 60 * ((b - r) / d + 2);
        } else {
            h = 60 * ((r - g) / d + 4);
        }
        if (h < 0) h += 360;
        return new double[]{h, mx < 1e-9 ? 0 : d / mx, mx};
    }

    private static int rgb(double h, double s, double v) {
        // Hue is wrapped into 0..360 and s, v are clamped, so shifted hues and scaled saturations
        // can be passed as they are.
        h = ((h % 360) + 360) % 360;
        s = Math.max(0, Math.min(1, s));
        v = Math.max(0, Math.min(1, v));
        double c = v * s, x = c * (1 - Math.abs((h / 60) % 2 - 1)), mm = v - c, r = 0, g = 0, b = 0;
        // Sector 0..5 of the colour wheel picks which channels get c and x.
        int i = (int) (h / 60);
        if (i == 0) {
            r = c;
            g = x;
        } else if (i == 1) {
            r = x;
            g = c;
        } else if (i == 2) {
            g = c;
            b = x;
        } else if (i == 3) {
            g = x;
            b = c;
        } else if (i == 4) {
            r = x;
            b = c;
        } else {
            r = c;
            b = x;
        }
        return ((int) Math.round((r + mm) * 255) << 16) | ((int) Math.round((g + mm) * 255) << 8) | (int) Math.round((b + mm) * 255);
    }

    /** Gira o matiz rumo ao alvo, no maximo 'passo' graus, pelo caminho mais curto */
    private static double rumo(double h, double alvo, double passo) {
        // Signed shortest hue difference in -180..180. Example: h 100, target 250, step 20 gives d
        // = 150, so the result is 120.
        double d = (((alvo - h + 540) % 360) - 180);
        return (h + Math.signum(d) * Math.min(Math.abs(d), passo) + 360) % 360;
    }

    private static int mix(int a, int b, double t) {
        // Channel-wise linear blend; t 0 gives a and t 1 gives b.
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) Math.round(((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    private static int abgr(int rgb, int a) {
        // Swaps red and blue and puts alpha in the top byte; 0x112233 with alpha 0xFF gives
        // 0xFF332211.
        return (a << 24) | ((rgb & 0xFF) << 16) | (rgb & 0xFF00) | ((rgb >> 16) & 0xFF);
    }

    /** Rampa de seis tons a partir da cor: sombras puxam o matiz para o azul, luzes para o amarelo ({@link #rumo}). */
    private static int[] rampaDe(int cor) {
        double[] c = hsv(cor);
        // Saturation has a 0.12 floor and value is remapped to 0.6..1.0, so even black yields
        // tinted tones with value of at least 0.18.
        double h = c[0], s = Math.max(c[1], 0.12), vb = 0.60 + 0.40 * c[2];
        double[] V = {0.30, 0.50, 0.70, 0.88, 1.00};
        double[] S = {1.00, 1.06, 1.00, 0.86, 0.62};
        double[] H = {-20, -11, -4, 5, 11}; // arco do matiz, frio na sombra / quente na luz
        int[] r = new int[6];
        for (int k = 0; k < 5; k++) {
            // Tone k shifts the hue up to |H[k]| degrees toward 250 for shadows or 55 for lights;
            // hue 0 becomes 340 for the darkest tone.
            r[k] = rgb(rumo(h, H[k] < 0 ? 250 : 55, Math.abs(H[k])), s * S[k], vb * V[k]);
        }
        // Tone 5, the highlight, is a desaturated near-white shifted 16 degrees toward 55.
        r[5] = rgb(rumo(h, 55, 16), Math.max(0.12, s * 0.32), Math.min(0.98, vb + 0.06));
        return r;
    }

    /** Tons das linhas de borda: mais saturados, claros e quentes a cada linha. */
    private static int linhaDaBorda(int cor, int j, int k) {
        double[] c = hsv(cor);
        // Row j shifts the hue 3.5*j degrees toward 45 and raises saturation by 8% per row; value
        // rises 7.5% per row in the three darkest bands and 2.5% in the others.
        return rgb(rumo(c[0], 45, 3.5 * j), Math.min(1, c[1] * (1 + 0.08 * j)), Math.min(1, c[2] * (1 + (k < 3 ? 0.075 : 0.025) * j)));
    }

    /** Escreve as quatro linhas do slot na atlas */
    private static void escreverRampa(int slot, int[] rampa) {
        // Row 0 is the plain ramp and rows 1-3 are linhaDaBorda variants for rising fresnel. Band
        // 5 keeps the highlight tone on every row, and row 3 lifts its darkest band to the second
        // tone.
        for (int j = 0; j < 4; j++) {
            for (int c = 0; c < RW; c++) {
                int k = BANDA[c];
                int cor = k == 5 ? rampa[5]
                        : j == 0 ? rampa[k] : linhaDaBorda(j == 3 && k == 0 ? rampa[1] : rampa[k], j, k);
                // Row index slot*4 + j matches the V chosen by sombra and borda.
                RAMPA_PX[(slot * 4 + j) * RW + c] = abgr(cor, 0xFF);
            }
        }
        rampaSuja = true;
    }

    // ---- texturas (nascem uma vez) ----

    private static void garantirTexturas() {
        if (texturas) return;
        texturas = true;
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        // The image is filled from RAMPA_PX, which already holds every slot written so far, so
        // nothing is left to upload afterwards.
        NativeImage img = new NativeImage(RW, RH, true);
        for (int y = 0; y < RH; y++) for (int x = 0; x < RW; x++) img.m_84988_(x, y, RAMPA_PX[y * RW + x]);
        rampaTex = new DynamicTexture(img);
        tm.m_118495_(RAMPA, rampaTex);
        rampaSuja = false;
        // Skin textures come from fixed seeds, so they are the same on every run.
        tm.m_118495_(PELE_ID[P_CELL], new DynamicTexture(imagem(manchasCell())));
        tm.m_118495_(PELE_ID[P_CARNE], new DynamicTexture(imagem(veias(0x7E2F57, 0xE07E9C, 0xC311L))));
        tm.m_118495_(PELE_ID[P_LODO], new DynamicTexture(imagem(lodo())));
        // The vein skin is white with no outline, so Mat.tinta alone gives it colour.
        tm.m_118495_(PELE_ID[P_VEIA], new DynamicTexture(imagem(veias(0xFFFFFF, -1, 0x7E1AL))));
    }

    /** Cria a atlas e as texturas de pele antes do primeiro desenho. */
    public static void aquecer() {
        // Calling this early moves texture creation out of the first frame that draws slime.
        garantirTexturas();
    }

    private static NativeImage imagem(int[] px) {
        NativeImage img = new NativeImage(PW, PW, true);
        for (int y = 0; y < PW; y++) for (int x = 0; x < PW; x++) {
            int c = px[y * PW + x];
            // -1 pixels become fully transparent 0; every other pixel is opaque.
            img.m_84988_(x, y, c < 0 ? 0 : abgr(c, 0xFF));
        }
        return img;
    }

    // Texturas de pele: -1 = transparente
    private static int[] vazio() {
        int[] p = new int[PW * PW];
        // Every pixel starts as -1, transparent.
        Arrays.fill(p, -1);
        return p;
    }

    private static void por(int[] p, int x, int y, int cor) {
        // x wraps like longitude; y is clipped because latitude does not wrap.
        if (y < 0 || y >= PW) return;
        p[y * PW + Math.floorMod(x, PW)] = cor;
    }

    private static int em(int[] p, int x, int y) {
        // Reads with the same wrapping and clipping, giving -1 outside the rows.
        if (y < 0 || y >= PW) return -1;
        return p[y * PW + Math.floorMod(x, PW)];
    }

    /** Manchas da pele do Cell, em grupos e sem se encostar */
    private static int[] manchasCell() {
        int[] p = vazio();
        // A fixed seed makes the pattern identical on every run.
        SplittableRandom r = new SplittableRandom(0xCE11L);
        List<double[]> pos = new ArrayList<>();
        for (int g = 0; g < 11; g++) {
            // Groups stay 12 pixels from the top and bottom and hold 2 to 6 spots; a group stops
            // after 60 tries.
            double gx = r.nextDouble() * PW, gy = 12 + r.nextDouble() * (PW - 24), gr = 4 + r.nextDouble() * 6;
            int n = 2 + r.nextInt(5);
            for (int k = 0, tent = 0; k < n && tent < 60; tent++) {
                double a = r.nextDouble() * Math.PI * 2, d = Math.sqrt(r.nextDouble()) * gr;
                double cx = gx + Math.cos(a) * d, cy = gy + Math.sin(a) * d * 1.6;
                // Spot radii favour small spots, through a uniform draw raised to 1.8.
                double rw = 0.9 + Math.pow(r.nextDouble(), 1.8) * 2.7;
                // Spots within 9 pixels of the top or bottom, or touching an earlier spot within a
                // 0.5 margin, are rejected.
                if (cy < 9 || cy > PW - 9 || !livre(pos, cx, cy, rw, 0.5)) continue;
                pos.add(new double[]{cx, cy, rw});
                mancha(p, cx, cy, rw);
                // Spots wider than 1.5 get one or two smaller satellite blobs that merge into
                // them.
                int lobos = rw > 1.5 ? 1 + r.nextInt(2) : 0;
                for (int l = 0; l < lobos; l++) {
                    double b = r.nextDouble() * Math.PI * 2, o = rw * (0.5 + r.nextDouble() * 0.35);
                    mancha(p, cx + Math.cos(b) * o, cy + Math.sin(b) * o * 2.0, rw * (0.55 + r.nextDouble() * 0.25));
                }
                k++;
            }
        }
        return p;
    }

    private static boolean livre(List<double[]> pos, double cx, double cy, double rw) {
        // Overload with the default margin of 1.2.
        return livre(pos, cx, cy, rw, 1.2);
    }

    private static boolean livre(List<double[]> pos, double cx, double cy, double rw, double folga) {
        // Distances are measured as on the sphere. Horizontal gaps wrap and shrink by the cosine
        // of latitude (floored at 0.35), and vertical gaps are halved because a pixel row spans
        // half the angle of a pixel column.
        double cl = Math.max(0.35, Math.cos((cy / PW - 0.5) * Math.PI));
        for (double[] q : pos) {
            double dx = Math.abs(cx - q[0]);
            dx = Math.min(dx, PW - dx) * cl;
            double dy = (cy - q[1]) / 2.0;
            if (Math.sqrt(dx * dx + dy * dy) < rw + q[2] + folga) return false;
        }
        return true;
    }

    private static void mancha(int[] p, double cx, double cy, double rw) {
        double cl = Math.max(0.35, Math.cos((cy / PW - 0.5) * Math.PI));
        // The same mapping in reverse: width grows by 1/cl and height doubles, so the spot looks
        // round on the sphere.
        double rx = rw / cl, ry = rw * 2.0;
        for (int y = (int) Math.floor(cy - ry - 1); y <= Math.ceil(cy + ry + 1); y++) {
            for (int x = (int) Math.floor(cx - rx - 1); x <= Math.ceil(cx + rx + 1); x++) {
                double ex = (x + 0.5 - cx) / rx, ey = (y + 0.5 - cy) / ry;
                if (ex * ex + ey * ey > 1) continue;
                // anel mais claro num lado das manchas grandes
                double ex2 = (x + 0.5 - cx) / Math.max(0.6, rx - 1.0), ey2 = (y + 0.5 - cy) / Math.max(0.6, ry - 1.4);
                // Spots wider than 1.6 get a lighter crescent on the edge where x and y both
                // increase.
                boolean aba = rw > 1.6 && ex2 * ex2 + ey2 * ey2 > 1.0 && ex + ey > 0.25;
                por(p, x, y, aba ? 0x2B3A21 : 0x131A10);
            }
        }
    }

    /** Veias ramificadas; com luz >= 0, um contorno claro ao lado delas */
    private static int[] veias(int miolo, int luz, long semente) {
        int[] p = vazio();
        SplittableRandom r = new SplittableRandom(semente);
        // Nine trunks start away from the poles with a random heading and a length of 16 to 33
        // steps.
        for (int i = 0; i < 9; i++) {
            veia(p, r, r.nextDouble() * PW, 9 + r.nextDouble() * (PW - 18),
                    r.nextDouble() * Math.PI * 2, 16 + r.nextInt(18), true, miolo);
        }
        // Contorno: pixel vazio com veia abaixo ou a direita
        if (luz >= 0) {
            // The outline test reads a copy, so newly written outline pixels do not produce more
            // outline.
            int[] q = p.clone();
            for (int y = 0; y < PW; y++) for (int x = 0; x < PW; x++) {
                if (q[y * PW + x] < 0 && (em(q, x, y + 1) == miolo || em(q, x + 1, y) == miolo)) p[y * PW + x] = luz;
            }
        }
        return p;
    }

    private static void veia(int[] p, SplittableRandom r, double x0, double y0, double a0,
                             int len, boolean tronco, int cor) {
        double x = x0, y = y0, a = a0;
        for (int s = 0; s < len; s++) {
            // The heading wanders by up to ±0.275 radians per step, and vertical steps are 1.6
            // times longer.
            a += (r.nextDouble() - 0.5) * 0.55;
            double nx2 = x + Math.cos(a), ny2 = y + Math.sin(a) * 1.6;
            if (ny2 < 7 || ny2 > PW - 8) {
                a = -a;
                ny2 = y;
            } // rebate perto do topo e do fundo
            linha(p, (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(nx2), (int) Math.floor(ny2),
                    cor, tronco && s < len * 0.30);
            x = nx2;
            y = ny2;
            // Trunks branch at one and two thirds of their length when more than 6 steps remain; a
            // branch takes half the remaining length, turns by ±0.8 radians and does not branch
            // again.
            if (tronco && (s == len / 3 || s == 2 * len / 3) && len - s > 6)
                veia(p, r, x, y, a + (r.nextBoolean() ? 0.8 : -0.8), (len - s) / 2, false, cor);
        }
    }

    private static void linha(int[] p, int x0, int y0, int x1, int y1, int cor, boolean grosso) {
        // Bresenham line over the wrapping canvas, optionally doubled one pixel down for
        // thickness.
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0), sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1, err = dx + dy;
        while (true) {
            por(p, x0, y0, cor);
            if (grosso) por(p, x0, y0 + 1, cor);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    private static int[] lodo() {
        int[] p = vazio();
        // A fixed seed makes the pattern identical on every run.
        SplittableRandom r = new SplittableRandom(0xB10L);
        int escuro = 0x2E160F, meio = 0x5E2D16, brilho = 0xCB8634;
        // Sixteen wavy downward streaks that wrap top to bottom, 1 or 2 pixels wide, with a
        // highlight on the left of their first half and a dark tip.
        for (int s = 0; s < 16; s++) {
            int x0 = r.nextInt(PW), y0 = r.nextInt(PW), len = 6 + r.nextInt(14), larg = r.nextInt(3) == 0 ? 2 : 1;
            double ph = r.nextDouble() * Math.PI * 2;
            int x = x0;
            for (int k = 0; k <= len; k++) {
                int y = Math.floorMod(y0 + k, PW);
                x = x0 + (int) Math.round(Math.sin((k + ph) * 0.33) * 0.9);
                for (int w = 0; w < larg; w++) p[y * PW + Math.floorMod(x + w, PW)] = meio;
                if (k > 0 && k < len * 0.5 && p[y * PW + Math.floorMod(x - 1, PW)] < 0)
                    p[y * PW + Math.floorMod(x - 1, PW)] = brilho; // cresta de luz
            }
            int yf = Math.floorMod(y0 + len + 1, PW); // ponta escura no final
            for (int w = 0; w < larg; w++) p[yf * PW + Math.floorMod(x + w, PW)] = escuro;
            p[Math.floorMod(yf + 1, PW) * PW + Math.floorMod(x, PW)] = escuro;
        }
        // Twelve small dark dots, each with a mid-tone cross and a highlight at its upper left.
        for (int s = 0; s < 12; s++) {
            int cx = r.nextInt(PW), cy = r.nextInt(PW);
            p[Math.floorMod(cy, PW) * PW + Math.floorMod(cx, PW)] = escuro;
            int[][] cruz = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] c : cruz) p[Math.floorMod(cy + c[1], PW) * PW + Math.floorMod(cx + c[0], PW)] = meio;
            p[Math.floorMod(cy - 1, PW) * PW + Math.floorMod(cx - 1, PW)] = brilho;
        }
        return p;
    }

    // =====================================================================
    // O caminho legado: pedacos desenhados por TransformacaoFxDraw.gosma
    // =====================================================================
    public static void legado(Minecraft mc, Vec3 a, Vec3 olho, String modo,
                              float t, float dur, float raio, float raio2, int n, int semente, int cor) {
        if (t < 0 || t > dur || a == null || mc.f_91073_ == null) return;
        // Unlike gosma, dur 0 gives u 0 directly instead of dividing by 1.
        float u = dur > 0 ? Mth.m_14036_(t / dur, 0f, 1f) : 0f;
        double[] c = {((cor >> 16) & 0xFF) / 255.0, ((cor >> 8) & 0xFF) / 255.0, (cor & 0xFF) / 255.0};
        // java.util.Random with the raw seed; the draw order for each piece decides its values.
        Random sorte = new Random(semente);
        switch (modo == null ? "bolha" : modo) {
            case "junta" -> {
                // The centre reaches full size by u 0.8.
                float cresce = FightCamera.smooth(Math.min(1f, u * 1.25f));
                if (cresce > 0.02f) pedacoLegado(mc, a, olho, raio * cresce, c, semente);
                for (int i = 0; i < n; i++) {
                    double ang = sorte.nextDouble() * Math.PI * 2, alt = 0.5 + sorte.nextDouble() * 3.5;
                    double atraso = sorte.nextDouble() * 0.35;
                    // Each piece moves in over 70% of the progress, starting after half its delay;
                    // k = 1 - v^2 is the fraction of its distance and height still left.
                    float v = Mth.m_14036_((u - (float) atraso * 0.5f) / 0.7f, 0f, 1f);
                    double k = 1f - v * v;
                    // Pieces closer than 8% of their start distance are dropped. The size is
                    // drawn first, so later pieces keep their values.
                    double tam = sorte.nextDouble();
                    if (k < 0.08) continue;
                    Vec3 p = a.m_82520_(Math.cos(ang) * raio2 * k, alt * k, Math.sin(ang) * raio2 * k);
                    pedacoLegado(mc, p, olho, raio * (0.22 + 0.12 * tam) * (0.6 + 0.4 * k),
                            c, semente + i);
                }
            }
            case "espalha" -> {
                // The centre collapses over the first 15% of progress.
                if (u < 0.15f) pedacoLegado(mc, a, olho, raio * (1f - u / 0.15f), c, semente);
                for (int i = 0; i < n; i++) {
                    double ang = sorte.nextDouble() * Math.PI * 2, sobe = 0.4 + sorte.nextDouble() * 0.8,
                            longe = 0.5 + sorte.nextDouble() * 0.5;
                    // Horizontal travel eases out, and height follows a parabola; sobe 1 peaks
                    // 0.64 blocks up at u 0.4.
                    float v = 1f - (1f - u) * (1f - u);
                    double y = sobe * 3.2 * u - 4.0 * u * u;
                    // Height is floored 0.3 below the bottom of the anchor's block.
                    Vec3 p = a.m_82520_(Math.cos(ang) * raio2 * longe * v,
                            Math.max(-a.f_82480_ + Math.floor(a.f_82480_) - 0.3, y),
                            Math.sin(ang) * raio2 * longe * v);
                    // Pieces shrink to 25% of their size by the end.
                    pedacoLegado(mc, p, olho, raio * (0.5 + 0.3 * sorte.nextDouble()) * (1.0 - 0.75 * u), c, semente + i);
                }
            }
            default -> {
                // Default: the radius moves from raio to raio2 with a periodic 6% wobble.
                float r = raio + (raio2 - raio) * FightCamera.smooth(u);
                r *= 1.0f + 0.06f * Mth.m_14031_(t * 0.9f);
                pedacoLegado(mc, a, olho, r, c, semente);
            }
        }
    }

    /** Um pedaco legado: caixa centrada no ponto, relativa ao olho */
    private static void pedacoLegado(Minecraft mc, Vec3 p, Vec3 olho, double r, double[] cor, double semente) {
        // Radii below 0.02 are not drawn.
        if (r < 0.02) return;
        double[] c = {p.f_82479_ - olho.f_82479_, p.f_82480_ - olho.f_82480_, p.f_82481_ - olho.f_82481_};
        // The box is 2r wide and deep and 1.84r tall, centred on the eye-relative point.
        TfRegras.Caixa q = new TfRegras.Caixa(c, new double[]{2.0 * r, 0, 0}, new double[]{0, 1.84 * r, 0}, new double[]{0, 0, 2.0 * r});
        int luz = TransformacaoFxDraw.luz(mc.f_91073_, p.f_82479_, p.f_82480_ + 0.2, p.f_82481_);
        TransformacaoFxDraw.gosma(q, cor, 1.0, luz, semente);
    }
}
