/*
 * Draws a background scene: an opaque sky sphere textured with a nebula image, three layers of
 * star billboards, a ground quad, mirrored copies of the stars below it, free sprites and a
 * separate pass of floating motes. Meshes and the nebula texture live in static fields and are
 * built lazily by garantir, which every public entry point calls first; the nebula is baked on
 * another thread and picked up on a later call once it is done. Per-frame parameters go through
 * the shared ESTADO object, which callers fill and the draw methods copy into shader uniforms. A
 * data version change from TmDadosVisuais frees and rebuilds everything, a new seed rebuilds only
 * the stars, and any RuntimeException during setup latches falhou until liberar resets it.
 */
package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Has only static members and a private constructor, so every caller shares the same meshes,
 * texture and ESTADO.
 */
public final class TmVazio {

    private TmVazio() {}

    /**
     * largura and altura are half-extents, since sprites multiplies them by corner offsets of -1
     * and 1; forca below 0.002 skips the sprite, and alpha is min(1, forca / 2), so forca 1 gives
     * 0.5 and any forca of 2 or more gives 1.
     */
    public record Sprite(double x, double y, double z, float largura, float altura,
                         float r, float g, float b, float forca) {}

    /** Estado mutável do ambiente, repassado aos shaders como uniformes. */
    public static final class Estado {

        /**
         * Only the x and z entries are read here, each minus the camera position, to centre the
         * ground quad, the star Origem uniform and the motes.
         */
        public final double[] origem = new double[3];
        public double yaw;
        /** Altura do chão; usada pelo chão, pelas estrelas e pelas motas. */
        public double chaoY = 64.0;
        /**
         * Each row is one vec4 uniform for the ground shader: row i goes out as Poca{i},
         * PocaCor{i}, PocaLut{i} and PocaTinta{i}, so the row count must match the loop bound of 4
         * in chao.
         */
        public final float[][] poca = new float[4][4];
        public final float[][] pocaCor = new float[4][4];
        public final float[][] pocaLut = new float[4][4];
        public final float[][] pocaTinta = new float[4][4];
        /**
         * Rows become Onda0 to Onda7; chao loops over exactly 8.
         */
        public final float[][] onda = new float[8][4];
        /**
         * Two beams: row i of feixeA, feixeB and feixeCor become FeixeA{i}, FeixeB{i} and
         * FeixeCor{i}.
         */
        public final float[][] feixeA = new float[2][4];
        public final float[][] feixeB = new float[2][4];
        public final float[][] feixeCor = new float[2][4];
        public String eco = "";
        public float ecoForca;
        /**
         * Sent together with pulsoAng as one vec4 Pulso to the sky and star shaders; the default
         * points straight up.
         */
        public final float[] pulsoDir = {0.0f, 1.0f, 0.0f};
        public float pulsoAng;
        public float pulsoForca;
        /**
         * Star strength is scaled by (1 - apaga), so apaga 1 gives strength 0 and estrela skips
         * every star draw; the value also goes raw to the sky, ground and mote shaders.
         */
        public float apaga;
        public float clarao;
        /**
         * Multiplier on star strength: with estrelas 1 and apaga 0.25 the direct stars get 0.75
         * and the reflections, at the default damping of 0.22, get 0.165.
         */
        public float estrelas = 1.0f;
        /**
         * xyz is a world point made camera-relative in desenharMotas; the fourth entry is passed
         * through unchanged.
         */
        public final float[] atrai = new float[4];
        public final float[] ondaCor = {0.75f, 0.82f, 1.0f};
        /**
         * Both lists are drawn by sprites after the star reflections, reflexos first, under the
         * additive blend left on at that point.
         */
        public final List<Sprite> reflexos = new ArrayList<>();
        public final List<Sprite> contraluz = new ArrayList<>();
        /**
         * Both draw methods return at once while this is false, and limpar clears it.
         */
        public boolean ativo;

        /**
         * Resets everything except origem, yaw, chaoY and pulsoDir, which keep their last values;
         * the matrices are gathered into one array so a single loop zeroes every row.
         */
        public void limpar() {
            for (float[][] m : new float[][][] {poca, pocaCor, pocaLut, pocaTinta, onda,
                    feixeA, feixeB, feixeCor}) {
                for (float[] r : m) Arrays.fill(r, 0f);
            }
            eco = "";
            ecoForca = 0f;
            pulsoForca = 0f;
            pulsoAng = 0f;
            apaga = 0f;
            clarao = 0f;
            estrelas = 1f;
            Arrays.fill(atrai, 0f);
            ondaCor[0] = 0.75f;
            ondaCor[1] = 0.82f;
            ondaCor[2] = 1.0f;
            reflexos.clear();
            contraluz.clear();
            ativo = false;
        }
    }

    /**
     * The single shared state; callers change its fields and the next desenharFundo or
     * desenharMotas call reads them.
     */
    public static final Estado ESTADO = new Estado();

    /**
     * Sky sphere of radius 100, drawn with the ceu shader and the nebula texture.
     */
    private static VertexBuffer mCeu;
    /**
     * mFar holds the "domo" stars, mNear the "fortes" stars and mMid the "meio" stars; garantir
     * checks only mFar, so the three are always freed and rebuilt together.
     */
    private static VertexBuffer mFar;
    private static VertexBuffer mMid;
    private static VertexBuffer mNear;
    private static VertexBuffer mMotes;
    /**
     * Built from the image in cozida once that future completes; while it is null the sky uses the
     * missing-texture sprite instead.
     */
    private static DynamicTexture nebulosa;
    private static CompletableFuture<NativeImage> cozida;
    /**
     * The TmDadosVisuais.versao() value the resources were built for; -1 after liberar means no
     * build has been recorded.
     */
    private static int versaoMalhas = -1;
    /**
     * Long.MIN_VALUE as the starting value means the first call to semente with any other seed
     * frees the star meshes.
     */
    private static long semente = Long.MIN_VALUE;
    /**
     * Once set, garantir returns false on every call and nothing is rebuilt until liberar clears
     * it.
     */
    private static boolean falhou;

    /** Uma semente nova refaz só as malhas de estrelas. */
    public static void semente(long semente) {
        // Returning on an equal seed lets callers pass the seed every frame without rebuilding the
        // stars each time; a different seed frees only the star meshes, which the next garantir
        // rebuilds.
        if (semente == TmVazio.semente) return;
        TmVazio.semente = semente;
        liberarEstrelas();
    }

    public static void liberar() {
        liberarEstrelas();
        // A bake still running is not cancelled: thenAccept closes its image once it finishes, and
        // clearing cozida lets the next garantir start a fresh bake.
        for (VertexBuffer b : new VertexBuffer[] {mCeu, mMotes}) {
            if (b != null) b.close();
        }
        mMotes = null;
        mCeu = null;
        if (nebulosa != null) nebulosa.close();
        nebulosa = null;
        if (cozida != null) {
            cozida.thenAccept(img -> {
                if (img != null) img.close();
            });
        }
        cozida = null;
        versaoMalhas = -1;
        // Clearing falhou here is the only way to retry after a failed setup.
        falhou = false;
    }

    /** Monta os recursos com antecedência, ignorando falhas. */
    public static void aquecer() {
        // garantir already turns a RuntimeException into falhou; this outer catch also covers
        // LinkageError, such as a class failing to load.
        try {
            garantir();
        } catch (RuntimeException | LinkageError ignorado) {
            // Falhas no aquecimento são ignoradas.
        }
    }

    /** Pronto quando a nebulosa já foi assada ou quando a montagem falhou. */
    public static boolean pronto() {
        // A failed setup counts as ready so a caller polling this does not wait for a texture that
        // will never arrive; each call also advances setup by starting a bake or adopting a
        // finished one.
        if (falhou) return true;
        if (!garantir()) return true;
        return nebulosa != null;
    }

    private static void liberarEstrelas() {
        // Fields are nulled after closing so garantir sees mFar as null and builds all three
        // layers again.
        for (VertexBuffer b : new VertexBuffer[] {mFar, mNear, mMid}) {
            if (b != null) b.close();
        }
        mMid = null;
        mNear = null;
        mFar = null;
    }

    /**
     * Steps run in order: version check, sky, stars, motes, bake start, bake pickup. It returns
     * true while the nebula is still baking, so callers must cope with a null texture.
     */
    private static boolean garantir() {
        if (falhou) return false;
        if (versaoMalhas != TmDadosVisuais.versao()) {
            liberar();
            versaoMalhas = TmDadosVisuais.versao();
        }
        try {
            JsonObject amb = TmDadosVisuais.ambiente();
            if (mCeu == null) {
                mCeu = esfera(100f, 32, 16);
            }
            if (mFar == null) {
                // Folds the 64-bit seed to an int by xoring its halves; for 0x0000000100000002 the
                // low half 2 xor the high half 1 gives 3.
                int seed = (int) (semente ^ (semente >>> 32));
                mFar = estrelas(TmJson.obj(amb, "estrelas.domo"), "domo", seed);
                mNear = estrelas(TmJson.obj(amb, "estrelas.fortes"), "fortes", seed);
                mMid = estrelas(TmJson.obj(amb, "estrelas.meio"), "meio", seed);
            }
            if (mMotes == null) {
                mMotes = motas(TmJson.obj(amb, "motas"));
            }
            // A bake starts only when there is neither a texture nor a pending future; 1024 by 512
            // gives the 2:1 shape of an equirectangular map.
            if (nebulosa == null && cozida == null) {
                JsonObject neb = TmJson.obj(amb, "ceu.nebulosa");
                // assarNebulosa runs on the executor Util.m_183991_() returns, with neb read
                // before the task is queued.
                cozida = CompletableFuture.supplyAsync(
                        () -> assarNebulosa(neb, 1024, 512), Util.m_183991_());
            }
            // getNow throws if the bake itself threw, and the catch below turns that into falhou;
            // a null image leaves both fields null, so the next call starts a new bake.
            if (nebulosa == null && cozida != null && cozida.isDone()) {
                NativeImage img = cozida.getNow(null);
                cozida = null;
                if (img != null) {
                    nebulosa = new DynamicTexture(img);
                    nebulosa.m_117960_(true, false);
                }
            }
            return true;
        } catch (RuntimeException e) {
            falhou = true;
            LogUtils.getLogger().warn("[TreinoMental] o vazio não montou: {}", e.toString());
            return false;
        }
    }

    /** Textura equirretangular da nebulosa, feita com fBm e apagada perto dos polos. */
    static NativeImage assarNebulosa(JsonObject neb, int w, int h) {
        // Missing keys fall back to the given defaults; c1 and c2 are the two tints the second
        // noise blends between.
        float[] c1 = TmJson.cor(neb, "cor1", 0.20f, 0.07f, 0.42f);
        float[] c2 = TmJson.cor(neb, "cor2", 0.05f, 0.10f, 0.36f);
        double escala = TmJson.num(neb, "escala", 1.7);
        double[] lim = TmJson.nums(neb, "limiar");
        // limiar is used only when it has at least two values; otherwise both ends take the
        // defaults 0.54 and 0.90.
        double l0 = lim != null && lim.length > 1 ? lim[0] : 0.54;
        double l1 = lim != null && lim.length > 1 ? lim[1] : 0.90;
        int seed = TmJson.i(neb, "semente", 1207);

        NativeImage img = new NativeImage(NativeImage.Format.RGBA, w, h, false);
        for (int y = 0; y < h; y++) {
            // Latitude at pixel centres, from near -pi/2 at the top row to near +pi/2 at the
            // bottom; with h 512, row 0 gives about -1.5677.
            double lat = ((y + 0.5) / h - 0.5) * Math.PI;
            double cl = Math.cos(lat);
            double sl = Math.sin(lat);
            for (int x = 0; x < w; x++) {
                // Longitude at pixel centres from near -pi to near +pi.
                double lon = ((x + 0.5) / w - 0.5) * 2.0 * Math.PI;
                // Noise is sampled at the point on the unit sphere, (px, sl, pz), so the image has
                // no seam where longitude wraps and no pinching at the poles.
                double px = cl * Math.cos(lon);
                double pz = cl * Math.sin(lon);
                // The vertical axis is stretched by 1.6 and fixed offsets shift the sample; 4
                // octaves with the configured seed.
                double n = TmCurvas.fbm3(px * escala + 11.3, sl * escala * 1.6 + 3.1,
                        pz * escala - 7.7, 4, seed);
                // n is mapped so l0 gives 0 and l1 gives 1 before smooth; with the defaults, n
                // 0.72 gives (0.72 - 0.54) / 0.36 = 0.5.
                double alfa = TmCurvas.smooth((n - l0) / (l1 - l0));
                // Polar fade: the factor starts dropping once |sin lat| passes 0.10 and its smooth
                // input reaches 1 at 0.65.
                alfa *= 1.0 - TmCurvas.smooth((Math.abs(sl) - 0.10) / 0.55);
                // A second field at 2.1 times the scale, seed + 1 and 3 octaves chooses between c1
                // and c2, its input going from 0 at 0.35 to 1 at 0.65.
                double troca = TmCurvas.smooth((TmCurvas.fbm3(px * escala * 2.1 + 5.2,
                        sl * escala * 2.1, pz * escala * 2.1 - 1.9, 3, seed + 1) - 0.35) / 0.30);
                // Colour is multiplied by alfa and clamped to 0..1 before scaling to 0..255, so
                // coverage is carried in the RGB values.
                int r = (int) Math.round(255 * TmCurvas.clamp(TmCurvas.lerp(c1[0], c2[0], troca) * alfa, 0, 1));
                int g = (int) Math.round(255 * TmCurvas.clamp(TmCurvas.lerp(c1[1], c2[1], troca) * alfa, 0, 1));
                int b = (int) Math.round(255 * TmCurvas.clamp(TmCurvas.lerp(c1[2], c2[2], troca) * alfa, 0, 1));
                // Alpha is always 0xFF and red sits in the low byte, blue in bits 16 to 23; pure
                // red gives 0xFF0000FF.
                img.m_84988_(x, y, 0xFF000000 | (b << 16) | (g << 8) | r);
            }
        }
        return img;
    }

    /** Esfera de triângulos só com posição. */
    private static VertexBuffer esfera(float raio, int fatias, int pilhas) {
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
        // Stacks run from -pi/2 to +pi/2; each cell becomes two triangles, so 32 slices by 16
        // stacks give 512 cells and 3072 vertices.
        for (int y = 0; y < pilhas; y++) {
            double lat0 = Math.PI * y / pilhas - Math.PI / 2;
            double lat1 = Math.PI * (y + 1) / pilhas - Math.PI / 2;
            for (int x = 0; x < fatias; x++) {
                double lon0 = 2 * Math.PI * x / fatias;
                double lon1 = 2 * Math.PI * (x + 1) / fatias;
                float[] p00 = ponto(raio, lat0, lon0);
                float[] p01 = ponto(raio, lat0, lon1);
                float[] p10 = ponto(raio, lat1, lon0);
                float[] p11 = ponto(raio, lat1, lon1);
                // Triangles p00-p01-p11 and p00-p11-p10; desenharFundo disables culling, so
                // winding does not hide any face.
                for (float[] v : new float[][] {p00, p01, p11, p00, p11, p10}) {
                    bb.m_5483_(v[0], v[1], v[2]).m_5752_();
                }
            }
        }
        return enviar(bb);
    }

    /**
     * Spherical to Cartesian with y up: latitude 0 lies on the horizon, +pi/2 at the top.
     */
    private static float[] ponto(float raio, double lat, double lon) {
        return new float[] {
                (float) (raio * Math.cos(lat) * Math.cos(lon)),
                (float) (raio * Math.sin(lat)),
                (float) (raio * Math.cos(lat) * Math.sin(lon)),
        };
    }

    // O alfa da cor leva o brilho; UV2 leva o tamanho (x64) e a duração da cintilação (ms).
    private static VertexBuffer estrelas(JsonObject cfg, String nome, int baseSeed) {
        // n defaults to 0, which uploads an empty mesh rather than failing.
        int n = TmJson.i(cfg, "n", 0);
        // Each star's draws come from this seed at indices built from i * 9 plus a small offset,
        // so the same seed and config give the same sky.
        int seed = TmJson.i(cfg, "semente", 1) + baseSeed;

        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85820_);

        // par needs at least two numbers under the key; otherwise the given defaults are used.
        double[] rmm = par(cfg, "tam", 1.0, 2.0);
        double[] rbril = par(cfg, "brilho", 0.2, 0.9);
        double[] rtwin = par(cfg, "cintila", 0.3, 1.2);
        // With a "cor" key every star shares that colour and the random tints below are skipped.
        float[] cFixa = cfg.has("cor") ? TmJson.cor(cfg, "cor", 1, 1, 1) : null;
        double probAzul = TmJson.num(cfg, "azul", 0.0);
        double probViolet = TmJson.num(cfg, "violeta", 0.0);

        for (int i = 0; i < n; i++) {
            double vx;
            double vy;
            double vz;
            double esticar = 1.0;
            // Mid-layer stars are real offsets, not directions: the radius runs 45 to 110 and the
            // height 1.5 to 60 by default; sqrt spreads them evenly over the ring's area and the
            // 1.6 power favours low heights.
            if ("meio".equals(nome)) {
                double[] ra = par(cfg, "raio", 45, 110);
                double[] ra2 = par(cfg, "alto", 1.5, 60);
                double rr = TmCurvas.lerp(ra[0], ra[1], Math.sqrt(aleatorio(seed, i * 9 + 1)));
                double ang = aleatorio(seed, i * 9 + 2) * Math.PI * 2;
                vx = Math.cos(ang) * rr;
                vz = Math.sin(ang) * rr;
                vy = TmCurvas.lerp(ra2[0], ra2[1], Math.pow(aleatorio(seed, i * 9 + 3), 1.6));
            } else {
                double ang = aleatorio(seed, i * 9 + 2) * Math.PI * 2;
                // Only the dome layer has bands; by default a 0.55 share of its stars join one of
                // faixas bands.
                boolean naFaixa = "domo".equals(nome)
                        && aleatorio(seed, i * 9 + 1) < TmJson.num(cfg, "faixaParte", 0.55);
                double elev;
                if (naFaixa) {
                    int ni = (int) Math.floor(aleatorio(seed, i * 9 + 3) * TmJson.i(cfg, "faixas", 3));
                    double ondula = Math.sin(ang + TmCurvas.semente(seed + 2, ni) * Math.PI * 2);
                    // Band elevation is a per-band amplitude times a sine of the angle with a
                    // per-band phase, plus jitter of up to plus or minus faixaLargura and a 0.12
                    // rad lift; an amplitude draw of 0.8 gives a peak of 0.3 * 0.9 = 0.27 rad.
                    elev = (TmCurvas.semente(seed + 1, ni) - 0.5) * 0.9 * ondula
                            + (aleatorio(seed, i * 9 + 4) - 0.5)
                            * TmJson.num(cfg, "faixaLargura", 0.10) * 2.0
                            + 0.12;
                    // Band stars are stretched sideways by a factor from 1 up to estica, 2.6 by
                    // default.
                    esticar = 1.0 + aleatorio(seed, i * 9 + 5)
                            * (TmJson.num(cfg, "estica", 2.6) - 1.0);
                } else {
                    // Taking the 0.85 power before asin: a draw of 0.5 becomes about 0.555 and an
                    // elevation of about 0.588 rad; the "fortes" layer then scales by 0.7 and adds
                    // 0.08, giving about 0.49.
                    elev = Math.asin(Math.pow(aleatorio(seed, i * 9 + 4), 0.85));
                    elev *= "fortes".equals(nome) ? 0.7 : 1.0;
                    elev += "fortes".equals(nome) ? 0.08 : 0.0;
                }
                // Keeps every star between just above the horizon and 1.45 rad, short of the
                // zenith at about 1.571.
                elev = TmCurvas.clamp(elev, 0.015, 1.45);
                vx = Math.cos(ang) * Math.cos(elev);
                vz = Math.sin(ang) * Math.cos(elev);
                vy = Math.sin(elev);
            }

            // The 2.2 power makes most stars small and the 1.8 power most of them dim; the twinkle
            // duration is drawn evenly across its range.
            double tam = TmCurvas.lerp(rmm[0], rmm[1], Math.pow(aleatorio(seed, i * 9 + 6), 2.2));
            double brilho = TmCurvas.lerp(rbril[0], rbril[1],
                    Math.pow(aleatorio(seed, i * 9 + 7), 1.8));
            double duracao = TmCurvas.lerp(rtwin[0], rtwin[1], aleatorio(seed, i * 9 + 8));

            float[] cor = {1, 1, 1};
            if (cFixa != null) {
                cor = cFixa;
            } else {
                // Without a fixed colour: blue when the draw is below azul, violet below azul plus
                // violeta, warm above 0.94, else white; with both at the default 0 only draws
                // above 0.94, about 6 percent, are tinted.
                double raio = aleatorio(seed, i * 9 + 10);
                if (raio < probAzul) {
                    cor = new float[] {0.70f, 0.80f, 1.00f};
                } else if (raio < probAzul + probViolet) {
                    cor = new float[] {0.82f, 0.68f, 1.00f};
                } else if (raio > 0.94) {
                    cor = new float[] {1.00f, 0.92f, 0.80f};
                }
            }

            // Size 1.5 becomes 96 and a duration of 0.8 becomes 800, both rounded to integers.
            int cordaVx8 = (int) Math.round(tam * 64.0);
            int duracaoMs = (int) Math.round(duracao * 1000.0);
            for (float[] c : new float[][] {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
                bb.m_5483_(vx, vy, vz)
                        .m_85950_(cor[0], cor[1], cor[2], (float) brilho)
                        .m_7421_((float) (c[0] * esticar), c[1])
                        .m_7120_(cordaVx8, duracaoMs)
                        .m_5752_();
            }
        }
        return enviar(bb);
    }

    // Cada mota guarda quatro sorteios: três na posição e um no vermelho da cor.
    private static VertexBuffer motas(JsonObject cfg) {
        // The vertex position carries three seeded draws rather than a world point, and the red
        // channel carries a fourth; where each mote appears depends on the uniforms set in
        // desenharMotas.
        int n = TmJson.i(cfg, "n", 0);
        int seed = TmJson.i(cfg, "semente", 31);
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        for (int i = 0; i < n; i++) {
            float u = (float) TmCurvas.semente(seed, i * 4);
            float v = (float) TmCurvas.semente(seed, i * 4 + 1);
            float r = (float) TmCurvas.semente(seed, i * 4 + 2);
            float g = (float) TmCurvas.semente(seed, i * 4 + 3);
            for (float[] c : new float[][] {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
                bb.m_5483_(u, v, r).m_85950_(g, 0, 0, 1).m_7421_(c[0], c[1]).m_5752_();
            }
        }
        return enviar(bb);
    }

    /**
     * The returned buffer is owned by the static field it is stored in and is closed by liberar or
     * liberarEstrelas.
     */
    private static VertexBuffer enviar(BufferBuilder bb) {
        BufferBuilder.RenderedBuffer malha = bb.m_231175_();
        VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vbo.m_85921_();
        vbo.m_231221_(malha);
        VertexBuffer.m_85931_();
        return vbo;
    }

    private static double aleatorio(int seed, int idx) {
        return TmCurvas.semente(seed, idx);
    }

    /**
     * Arrays longer than two are returned whole, but callers read only the first two entries.
     */
    private static double[] par(JsonObject cfg, String chave, double a, double b) {
        double[] v = TmJson.nums(cfg, chave);
        return v != null && v.length >= 2 ? v : new double[] {a, b};
    }

    /**
     * Desenha céu, estrelas, chão, reflexos das estrelas e sprites, devolvendo o estado de GL
     * que encontrou.
     */
    public static void desenharFundo(Matrix4f modelView, Matrix4f projecao, Vec3 camPos,
                                     double tempo, boolean incluirCeu) {
        // Does nothing while the state is inactive or setup has failed; a bake still running does
        // not block drawing.
        Estado e = ESTADO;
        if (!e.ativo) return;
        if (!garantir()) return;
        JsonObject amb = TmDadosVisuais.ambiente();
        Minecraft mc = Minecraft.m_91087_();
        float tw = mc.m_91268_().m_85441_();
        float th = mc.m_91268_().m_85442_();

        // Blend, depth test and depth write are saved before any change so the finally block can
        // put them back.
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        try {
            // No depth is written in any step, so the sky, stars, ground and sprites never hide
            // geometry drawn afterwards.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            // With incluirCeu the background is depth-tested at LEQUAL; without it the depth test
            // is off and everything here draws over existing pixels.
            if (incluirCeu) {
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
            } else {
                RenderSystem.disableDepthTest();
            }

            ShaderInstance ceu = TmShaders.ceu;
            if (ceu != null && mCeu != null) {
                // The sky is drawn first and opaque, so it replaces what was in the frame before
                // the additive stars land on it.
                RenderSystem.disableBlend();
                ceuUniformes(ceu, amb, e, tempo, incluirCeu);
                RenderSystem.setShaderTexture(0, nebulosa != null
                        ? nebulosa.m_117963_()
                        : mc.m_91097_().m_118506_(MissingTextureAtlasSprite.m_118071_()).m_117963_());
                mCeu.m_85921_();
                mCeu.m_253207_(modelView, projecao, ceu);
                VertexBuffer.m_85931_();
            }

            // Stars add their colour to the sky with ONE, ONE blending.
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            float amortecer = TmJson.f(amb, "estrelas.reflexo", 0.22);
            float forca = e.estrelas * (1f - e.apaga);
            Matrix4f estrelasMv = new Matrix4f(modelView);
            // Arguments in order: dome flag 1 for the far and near layers and 0 for the mid layer,
            // Tipo 1 only for the near layer, radius 380 far and 300 near, while the mid layer's 0
            // is replaced by 380 inside estrela.
            estrela(mFar, estrelasMv, projecao, camPos, e, tempo, tw, th, 1, 0, false, forca, 380f, 0);
            estrela(mNear, estrelasMv, projecao, camPos, e, tempo, tw, th, 1, 1, false, forca, 300f, 0);
            estrela(mMid, estrelasMv, projecao, camPos, e, tempo, tw, th, 0, 0, false, forca, 0f, 0);
            // chao switches to alpha blending, so additive blending has to be set again before the
            // reflections.
            chao(amb, e, estrelasMv, projecao, camPos, incluirCeu);

            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            // Mirrored pass with strength scaled by estrelas.reflexo, 0.22 by default, drawn after
            // the ground so it adds on top of it.
            estrela(mFar, estrelasMv, projecao, camPos, e, tempo, tw, th, 1, 0, true, forca * amortecer, 380f, 0);
            estrela(mNear, estrelasMv, projecao, camPos, e, tempo, tw, th, 1, 1, true, forca * amortecer, 300f, 0);
            estrela(mMid, estrelasMv, projecao, camPos, e, tempo, tw, th, 0, 0, true, forca * amortecer, 0f, 0);
            // sprites leaves the blend mode alone, so reflexos and contraluz are also drawn
            // additively.
            sprites(e.reflexos, estrelasMv, projecao, camPos);
            sprites(e.contraluz, estrelasMv, projecao, camPos);
        } finally {
            // The blend function always returns to the default, the depth function to LEQUAL and
            // culling to enabled, whatever they were before the call.
            VertexBuffer.m_85931_();
            RenderSystem.defaultBlendFunc();
            if (blend) RenderSystem.enableBlend();
            else RenderSystem.disableBlend();
            if (depth) RenderSystem.enableDepthTest();
            else RenderSystem.disableDepthTest();
            RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.depthMask(mask);
            RenderSystem.enableCull();
        }
    }

    private static void ceuUniformes(ShaderInstance ceu, JsonObject amb, Estado e,
                                     double tempo, boolean incluirSol) {
        float[] topo = TmJson.cor(amb, "ceu.topo", 0.004f, 0.004f, 0.012f);
        float[] horizonte = TmJson.cor(amb, "ceu.horizonte", 0.020f, 0.016f, 0.050f);
        float[] base = TmJson.cor(amb, "chao.base", 0.006f, 0.006f, 0.016f);
        float[] brilhoHorizonte = TmJson.cor4(amb, "ceu.brilhoHorizonte", 0.07f, 0.05f, 0.18f, 0.42f);
        float[] corPulso = TmJson.cor(amb, "ceu.pulso.cor", 0.42f, 0.48f, 0.85f);
        // Breathing factor between 0.64 and 1.00 with a period of ceu.nebulosa.respiro units of
        // tempo, 11 by default; with the default strength 0.55, NebForca swings from 0.352 to
        // 0.55.
        double respiro = 0.82 + 0.18 * Math.sin(
                tempo * 2.0 * Math.PI / TmJson.num(amb, "ceu.nebulosa.respiro", 11.0));
        TmShaders.set(ceu, "Topo", topo);
        TmShaders.set(ceu, "Horizonte", horizonte);
        TmShaders.set(ceu, "Baixo", base);
        TmShaders.set(ceu, "AltGrad", TmJson.f(amb, "ceu.alturaGradiente", 0.42));
        TmShaders.set(ceu, "BrilhoHor", brilhoHorizonte);
        TmShaders.set(ceu, "LargHor", TmJson.f(amb, "ceu.larguraHorizonte", 5.0));
        TmShaders.set(ceu, "NebForca", (float) (TmJson.num(amb, "ceu.nebulosa.forca", 0.55) * respiro));
        TmShaders.set(ceu, "PulsoCor", corPulso);
        TmShaders.set(ceu, "Pulso", e.pulsoDir[0], e.pulsoDir[1], e.pulsoDir[2], e.pulsoAng);
        TmShaders.set(ceu, "PulsoForca", e.pulsoForca);
        TmShaders.set(ceu, "Clarao", e.clarao);
        TmShaders.set(ceu, "Apaga", e.apaga);
        TmShaders.set(ceu, "Tempo", (float) tempo);
        // Receives the incluirCeu value from desenharFundo and passes it on as 1 or 0.
        TmShaders.set(ceu, "Fundo", incluirSol ? 1f : 0f);
        TmEcos.uniformesCeu(ceu, e);
    }

    private static void estrela(VertexBuffer buf, Matrix4f mv, Matrix4f proj, Vec3 camPos, Estado e,
                                double tempo, float tw, float th, int domo, int nivel,
                                boolean reflexo, float forca, float raio, int cabecaFixa) {
        ShaderInstance prog = TmShaders.estrela;
        // No shader, no mesh or strength at or below 0.001 skips the draw, which is how apaga 1
        // hides every layer.
        if (prog == null || buf == null || forca <= 0.001f) return;
        // Ground height relative to the camera: chaoY 64 with the camera at y 70 gives -6; it also
        // serves as the y of Origem in place of origem[1].
        float fixa = (float) (e.chaoY - camPos.f_82480_);
        TmShaders.set(prog, "Domo", domo);
        TmShaders.set(prog, "Raio", raio > 0 ? raio : 380f);
        TmShaders.set(prog, "Espelho", reflexo ? 1f : 0f);
        TmShaders.set(prog, "ChaoRel", fixa);
        TmShaders.set(prog, "Origem", (float) (e.origem[0] - camPos.f_82479_), fixa,
                (float) (e.origem[2] - camPos.f_82481_));
        TmShaders.set(prog, "Tempo", (float) tempo);
        TmShaders.set(prog, "Forca", forca);
        TmShaders.set(prog, "Tela", tw, th);
        TmShaders.set(prog, "Pulso", e.pulsoDir[0], e.pulsoDir[1], e.pulsoDir[2], e.pulsoAng);
        // Reflections get half of the pulse strength.
        TmShaders.set(prog, "PulsoForca", reflexo ? e.pulsoForca * 0.5f : e.pulsoForca);
        TmShaders.set(prog, "Tipo", nivel);
        buf.m_85921_();
        buf.m_253207_(mv, proj, prog);
        VertexBuffer.m_85931_();
    }

    private static void chao(JsonObject amb, Estado e, Matrix4f mv, Matrix4f proj, Vec3 camPos,
                             boolean incluirSol) {
        ShaderInstance chao = TmShaders.chao;
        if (chao == null) return;
        // Half-width of the ground square; the default 260 makes a quad 520 blocks across.
        float raio = TmJson.f(amb, "chao.raio", 260.0);
        TmShaders.set(chao, "Cam", (float) camPos.f_82479_, (float) camPos.f_82480_,
                (float) camPos.f_82481_);
        TmShaders.set(chao, "Base", TmJson.cor(amb, "chao.base", 0.006f, 0.006f, 0.016f));
        TmShaders.set(chao, "Horizonte", TmJson.cor(amb, "ceu.horizonte", 0.020f, 0.016f, 0.050f));
        // The colour defaults match those ceuUniformes uses for the same keys, so sky and ground
        // agree when the config leaves them out.
        TmShaders.set(chao, "Fresnel", TmJson.cor4(amb, "chao.fresnel", 0.035f, 0.030f, 0.090f, 5f));
        TmShaders.set(chao, "Raio", raio);
        TmShaders.set(chao, "ChaoY", (float) e.chaoY);
        double[] halo = TmJson.nums(amb, "pocas.halo");
        // halo needs at least two numbers, otherwise both default; nucleo, borda and the two halo
        // values are packed into one vec4.
        TmShaders.set(chao, "PocaForma", TmJson.f(amb, "pocas.nucleo", 0.78),
                TmJson.f(amb, "pocas.borda", 0.22),
                halo != null && halo.length > 1 ? (float) halo[0] : 2.3f,
                halo != null && halo.length > 1 ? (float) halo[1] : 0.14f);
        for (int i = 0; i < 4; i++) {
            TmShaders.set(chao, "Poca" + i, e.poca[i]);
            TmShaders.set(chao, "PocaCor" + i, e.pocaCor[i]);
            TmShaders.set(chao, "PocaLut" + i, e.pocaLut[i]);
            TmShaders.set(chao, "PocaTinta" + i, e.pocaTinta[i]);
        }
        for (int i = 0; i < 8; i++) TmShaders.set(chao, "Onda" + i, e.onda[i]);
        TmShaders.set(chao, "OndaCor", e.ondaCor);
        TmShaders.set(chao, "OndaLarg", TmJson.f(amb, "ondas.largura", 0.28));
        for (int i = 0; i < 2; i++) {
            TmShaders.set(chao, "FeixeA" + i, e.feixeA[i]);
            TmShaders.set(chao, "FeixeB" + i, e.feixeB[i]);
            TmShaders.set(chao, "FeixeCor" + i, e.feixeCor[i]);
        }
        TmEcos.uniformesChao(chao, e);
        TmShaders.set(chao, "BrilhoHor", TmJson.cor4(amb, "ceu.brilhoHorizonte", 0.07f, 0.05f, 0.18f, 0.42f));
        TmShaders.set(chao, "Apaga", e.apaga);
        TmShaders.set(chao, "Clarao", e.clarao);

        RenderSystem.enableBlend();
        // Colour uses standard alpha blending while alpha uses ONE and ONE_MINUS_SRC_ALPHA.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(() -> chao);
        // mv is applied through the model-view stack for this one draw and the finally block
        // undoes that change and reapplies it.
        RenderSystem.getModelViewStack().m_85836_();
        try {
            RenderSystem.getModelViewStack().m_166856_();
            RenderSystem.getModelViewStack().m_252931_(mv);
            RenderSystem.applyModelViewMatrix();
            // The current projection is copied so it can be put back after the quad is drawn with
            // proj.
            Matrix4f projAntiga = new Matrix4f(RenderSystem.getProjectionMatrix());
            RenderSystem.setProjectionMatrix(proj, VertexSorting.f_276450_);
            BufferBuilder bb = Tesselator.m_85913_().m_85915_();
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
            // Corners are camera-relative, matching the mv passed in, with the square centred on
            // the x and z of origem at ground height.
            float cx = (float) (e.origem[0] - camPos.f_82479_);
            float cy = (float) (e.chaoY - camPos.f_82480_);
            float cz = (float) (e.origem[2] - camPos.f_82481_);
            bb.m_5483_(cx - raio, cy, cz - raio).m_5752_();
            bb.m_5483_(cx - raio, cy, cz + raio).m_5752_();
            bb.m_5483_(cx + raio, cy, cz + raio).m_5752_();
            bb.m_5483_(cx + raio, cy, cz - raio).m_5752_();
            BufferUploader.m_231202_(bb.m_231175_());
            RenderSystem.setProjectionMatrix(projAntiga, VertexSorting.f_276450_);
        } finally {
            RenderSystem.getModelViewStack().m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Each sprite faces the camera by turning only around the vertical axis; its height stays
     * upright.
     */
    static void sprites(List<Sprite> itens, Matrix4f mv, Matrix4f proj, Vec3 camPos) {
        ShaderInstance prog = TmShaders.brilho;
        if (prog == null || itens.isEmpty()) return;
        BufferBuilder bb = Tesselator.m_85913_().m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85820_);
        int usados = 0;
        for (Sprite s : itens) {
            if (s.forca() <= 0.002f) continue;
            double fx = camPos.f_82479_ - s.x();
            double fz = camPos.f_82481_ - s.z();
            // The 1.0e-4 floor avoids dividing by zero when the camera is straight above or below
            // the sprite.
            double norma = Math.max(1.0e-4, Math.sqrt(fx * fx + fz * fz));
            // The width axis is perpendicular to the horizontal line to the camera: with the
            // camera along +x, fx is positive and fz 0, so rx is 0, rz is 1 and the width runs
            // along z.
            float rx = (float) (-fz / norma);
            float rz = (float) (fx / norma);
            float cx = (float) (s.x() - camPos.f_82479_);
            float cy = (float) (s.y() - camPos.f_82480_);
            float cz = (float) (s.z() - camPos.f_82481_);
            float larg = s.largura();
            float alt = s.altura();
            float[][] cantos = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
            float alfa = Math.min(1f, s.forca() / 2f);
            for (float[] c : cantos) {
                bb.m_5483_(cx + rx * larg * c[0],
                                cy + alt * c[1],
                                cz + rz * larg * c[0])
                        .m_85950_(Math.min(1f, s.r()), Math.min(1f, s.g()),
                                Math.min(1f, s.b()), alfa)
                        .m_7421_(c[0], c[1])
                        .m_7120_(0, 0)
                        .m_5752_();
            }
            usados++;
        }
        // When every sprite was skipped nothing is drawn, but the builder begun above is still
        // closed out here.
        if (usados == 0) {
            bb.m_231175_().m_231200_();
            return;
        }
        desenhar(bb, prog, mv, proj);
    }

    /**
     * Projection and model-view are restored in finally, so a failed upload does not leave the
     * caller's matrices changed.
     */
    static void desenhar(BufferBuilder bb, ShaderInstance prog,
                         Matrix4f mv, Matrix4f proj) {
        RenderSystem.setShader(() -> prog);
        RenderSystem.getModelViewStack().m_85836_();
        Matrix4f projAntiga = new Matrix4f(RenderSystem.getProjectionMatrix());
        try {
            RenderSystem.getModelViewStack().m_166856_();
            RenderSystem.getModelViewStack().m_252931_(mv);
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(proj, VertexSorting.f_276450_);
            BufferUploader.m_231202_(bb.m_231175_());
        } finally {
            RenderSystem.setProjectionMatrix(projAntiga, VertexSorting.f_276450_);
            RenderSystem.getModelViewStack().m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** Desenha as motas em volta da origem com mistura aditiva, sem escrever profundidade. */
    public static void desenharMotas(Matrix4f mv, Matrix4f proj, Vec3 camPos, double tempo) {
        Estado e = ESTADO;
        ShaderInstance prog = TmShaders.mota;
        // garantir runs only when the state is active and the mote shader exists; a null mote mesh
        // also skips the draw.
        if (!e.ativo || prog == null || !garantir() || mMotes == null) return;
        JsonObject cfg = TmJson.obj(TmDadosVisuais.ambiente(), "motas");
        Minecraft mc = Minecraft.m_91087_();
        double[] alto = TmJson.nums(cfg, "alto");
        double[] tam = TmJson.nums(cfg, "tam");
        // Motes are placed around the ground centre, given camera-relative like the star and
        // ground origins.
        TmShaders.set(prog, "Origem", (float) (e.origem[0] - camPos.f_82479_),
                (float) (e.chaoY - camPos.f_82480_), (float) (e.origem[2] - camPos.f_82481_));
        TmShaders.set(prog, "Tempo", (float) tempo);
        TmShaders.set(prog, "Raio", TmJson.f(cfg, "raio", 15.0));
        // Height and size ranges are read from index 0 and index 1, with fixed defaults when the
        // key is missing or has fewer than two values.
        TmShaders.set(prog, "Alt0", alto != null && alto.length > 1 ? (float) alto[0] : 0.1f);
        TmShaders.set(prog, "Alt1", alto != null && alto.length > 1 ? (float) alto[1] : 9.0f);
        TmShaders.set(prog, "Sobe", TmJson.f(cfg, "sobe", 0.22));
        TmShaders.set(prog, "Giro", TmJson.f(cfg, "giro", 0.05));
        TmShaders.set(prog, "Tam0", tam != null && tam.length > 1 ? (float) tam[0] : 0.045f);
        TmShaders.set(prog, "Tam1", tam != null && tam.length > 1 ? (float) tam[1] : 0.10f);
        TmShaders.set(prog, "Tela", mc.m_91268_().m_85441_(), mc.m_91268_().m_85442_());
        TmShaders.set(prog, "Cor", TmJson.cor(cfg, "cor", 0.78f, 0.85f, 1.00f));
        TmShaders.set(prog, "Brilho", TmJson.f(cfg, "brilho", 0.95));
        TmShaders.set(prog, "Apaga", e.apaga);
        TmShaders.set(prog, "Atrai", (float) (e.atrai[0] - camPos.f_82479_),
                (float) (e.atrai[1] - camPos.f_82480_),
                (float) (e.atrai[2] - camPos.f_82481_), e.atrai[3]);

        // Only blend and depth write are saved; the depth test is switched on and left on, so
        // motes are hidden behind nearer geometry while writing no depth.
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean mask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        try {
            RenderSystem.enableBlend();
            // Additive blending, so overlapping motes brighten rather than cover each other.
            RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(false);
            mMotes.m_85921_();
            mMotes.m_253207_(mv, proj, prog);
        } finally {
            VertexBuffer.m_85931_();
            RenderSystem.defaultBlendFunc();
            if (blend) RenderSystem.enableBlend();
            else RenderSystem.disableBlend();
            RenderSystem.depthMask(mask);
        }
    }
}
