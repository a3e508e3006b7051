/*
 * Collects the effect primitives of one frame through the PincelFx methods and draws them with
 * OpenGL when the frame closes. comecar must run first: it captures the eye position, a
 * rotation-only view matrix, the projection and the per-pixel scale, and clears every batch. The
 * primitive methods then append to per-kind batches, pulling far positions in to a distance limit
 * and scaling sizes to match. terminar draws all batches in a fixed order and restores render
 * state. Ribbons and camera-facing sprites go through GalacticDraw batches; smoke puffs, two-color
 * ribbons, fire cores, rock shards, crater decals and solid meshes are built here, and the sphere,
 * decal mesh, depth copy and background-generated textures are static and shared.
 */
package com.dragonminez.champions.bosses.cliente.fx.mundo;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.client.GlPixels;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Implementação do {@link PincelFx} sobre OpenGL: acumula as primitivas do frame em lotes e os
 * desenha em {@link #terminar()}.
 */
final class PincelGl implements PincelFx {

    /** Capacidade fixa do lote dos sopros por frame. */
    private static final int CAP_SOPROS = 2400;

    /**
     * olho is the camera position in world space; dirX and dirY are the camera's right and up axes
     * in world space, filled in comecar from the inverse view rotation.
     */
    private final double[] olho = new double[3], dirX = new double[3], dirY = new double[3];
    private final Vector3f vDirX = new Vector3f(), vDirY = new Vector3f();
    /**
     * vista holds only the view rotation, with no translation, because every position given to it
     * is first made relative to olho; proj is this frame's copy of the projection matrix.
     */
    private Matrix4f vista = new Matrix4f(), proj = new Matrix4f();
    /**
     * World units covered by one screen pixel at distance 1 from the eye, so one pixel at distance
     * d spans porPx * d.
     */
    private double porPx;
    /**
     * Distance beyond which puxa pulls points toward the eye; desenharDecal also skips craters
     * farther than this horizontally.
     */
    private double lim = 400.0;
    private int passo = 1;
    private double tempo;
    /**
     * Sun direction used by luzLascas when it receives null; comecar overwrites it whenever it
     * gets a non-null solDir.
     */
    private final double[] solPadrao = {0.5, 0.6, 0.3};

    /**
     * Ribbon batches for glow, core and veil, restarted in comecar with the view matrix, eye and
     * pixel scale.
     */
    private final GalacticDraw.Fitas glow = new GalacticDraw.Fitas();
    private final GalacticDraw.Fitas nuc = new GalacticDraw.Fitas();
    private final GalacticDraw.Fitas veu = new GalacticDraw.Fitas();
    /**
     * Camera-facing quad batches for points, bright sprites, stars, veil sprites and halos,
     * restarted in comecar with the view matrix and camera axes.
     */
    private final GalacticDraw.Quads pontos = new GalacticDraw.Quads();
    private final GalacticDraw.Quads sprites = new GalacticDraw.Quads();
    private final GalacticDraw.Quads estrelas = new GalacticDraw.Quads();
    private final GalacticDraw.Quads spritesVeu = new GalacticDraw.Quads();
    private final GalacticDraw.Quads halos = new GalacticDraw.Quads();

    /** Buffers reutilizados entre chamadas. */
    private final Map<Integer, double[][]> rels = new HashMap<>();
    /**
     * rels keeps one n-by-3 array per point count, so calls with the same n reuse and overwrite
     * the same relative positions; ks holds the per-point pull factors.
     */
    private double[] ks = new double[256];
    /**
     * Scratch outputs of puxa and tom for single-point calls; their contents last only until the
     * next call.
     */
    private final double[] q3 = new double[3];
    private final float[] cor = new float[3];

    // ---- sopros: SoA ordenada por distância e desenhada num único lote ----
    private final float[] sx = new float[CAP_SOPROS], sy = new float[CAP_SOPROS], sz = new float[CAP_SOPROS];
    /**
     * Parallel per-puff arrays filled by sopro and read by desenharSopros: view-space center, half
     * size, gamma color and alpha, emissive color, rotation, brightness, soft-edge width, atlas
     * cell and sort key.
     */
    private final float[] st = new float[CAP_SOPROS];
    private final float[] sr = new float[CAP_SOPROS], sg = new float[CAP_SOPROS], sb = new float[CAP_SOPROS];
    private final float[] sa = new float[CAP_SOPROS];
    private final float[] ser = new float[CAP_SOPROS], seg = new float[CAP_SOPROS], seb = new float[CAP_SOPROS];
    private final float[] srot = new float[CAP_SOPROS], sluz = new float[CAP_SOPROS], ssua = new float[CAP_SOPROS];
    private final byte[] scel = new byte[CAP_SOPROS];
    private final long[] sordem = new long[CAP_SOPROS];
    /**
     * Puffs stored this frame; reset in comecar and never above CAP_SOPROS.
     */
    private int nSopros;
    /**
     * Reused vertex builders, one per batch built here; the number is the initial byte capacity.
     */
    private final BufferBuilder bSopro = new BufferBuilder(256 * 1024);
    private final BufferBuilder bDupla = new BufferBuilder(64 * 1024);
    private final BufferBuilder bPedra = new BufferBuilder(128 * 1024);
    private final BufferBuilder bVeia = new BufferBuilder(32 * 1024);
    private final BufferBuilder bMalha = new BufferBuilder(32 * 1024);
    /**
     * True once bMalha has been begun this frame; desenharMalhas ends it and clears the flag.
     */
    private boolean malhaAberta;
    /**
     * Vertex counts per batch; a batch that was begun but has count zero is ended and released
     * without drawing.
     */
    private int nDupla, nPedra, nVeia;
    /**
     * Open flags for the two-color ribbon, stone and vein builders; each builder opened during the
     * frame is ended in terminar.
     */
    private boolean duplaAberta, pedraAberta, veiaAberta;
    /**
     * Time sent as UT to the two-color ribbon shader; the last fitaDupla call of the frame sets
     * it.
     */
    private double tempoDupla;

    /**
     * One fire core: its full model-view matrix (view rotation, eye-relative translation,
     * orientation, scale) plus the per-core shader uniforms.
     */
    private record Nucleo(Matrix4f mv, float tempo, float densidade, float energia,
                          float[] a, float[] b, float[] c) {}

    private final List<Nucleo> nucleos = new ArrayList<>();
    /**
     * Unit sphere mesh, built on first use and shared by every instance.
     */
    private static VertexBuffer esfera;

    /**
     * Crater to draw this frame; the last decal call with enough intensity wins, and comecar
     * clears it.
     */
    private Decal decal;
    /**
     * Decal mesh state shared across instances: the buffer, the key of the center it was built
     * for, the time after which the terrain is sampled again, and a hash of the sampled heights.
     */
    private static VertexBuffer decalVb;
    private static long decalChave, decalAte, decalHash;
    private TerrenoFx terreno;
    /**
     * Texture ids for smoke, stone and veins, zero until garantirTexturas uploads them; prof is
     * the copy of the main depth buffer read by soft-edged puffs.
     */
    private static int texFumo, texPedra, texVeia;
    private static TextureTarget prof;

    private record Decal(double cx, double cy, double cz, double raio, float intensidade, float brasa,
                         float tempo) {}

    /**
     * Shard lighting set by luzLascas: ambient, sun color and direction, fire color, and fire
     * position with its range in the fourth slot; comecar does not reset these, so they carry over
     * between frames.
     */
    private double[] lAmb = {0.4, 0.3, 0.3};
    private double[] lSol = {0.5, 0.22, 0.09};
    private double[] lSolDir = {0.5, 0.6, 0.3};
    private double[] lFogo = {0, 0, 0};
    private double[] lFogoP = {0, 0, 0, 1};
    private double lBrasa = 1;

    /** Fator de alfa do glow. */
    static final double K_GLOW = 0.72;

    @Override public double[] olho() { return olho; }
    @Override public double[] dirX() { return dirX; }
    @Override public double[] dirY() { return dirY; }
    @Override public double porPx() { return porPx; }
    /**
     * With a perspective projection m11 is the cotangent of half the vertical field of view, so
     * this is the view height at distance 1; a 70 degree view gives 2 * tan(35°) ≈ 1.40. The 0.001
     * floor avoids division by zero.
     */
    @Override public double porTela() { return 2.0 / Math.max(0.001, proj.m11()); }
    @Override public int passo() { return passo; }

    /** Prepara o frame de desenho a partir da câmera e das matrizes atuais do GL. */
    void comecar(Vec3 pos, int passo, double tempo, double[] solDir, TerrenoFx terreno) {
        // Clears any tint left by earlier draws so it does not reach these batches.
        RenderSystem.setShaderColor(1, 1, 1, 1);

        olho[0] = pos.f_82479_;
        olho[1] = pos.f_82480_;
        olho[2] = pos.f_82481_;
        // The inverse view rotation maps camera axes to world axes; inverting it again gives the
        // rotation-only view matrix. Transforming unit x and y by it yields the camera's right and
        // up directions, copied into dirX and dirY.
        Matrix3f inv = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        vista = new Matrix4f().set(new Matrix3f(inv).invert());
        proj = new Matrix4f(RenderSystem.getProjectionMatrix());
        inv.transform(vDirX.set(1, 0, 0));
        inv.transform(vDirY.set(0, 1, 0));
        dirX[0] = vDirX.x;
        dirX[1] = vDirX.y;
        dirX[2] = vDirX.z;
        dirY[0] = vDirY.x;
        dirY[1] = vDirY.y;
        dirY[2] = vDirY.z;

        Minecraft mc = Minecraft.m_91087_();
        // Example: m11 ≈ 1.43 (about a 70 degree view) and a 1080-pixel window give porPx = 2 /
        // (1.43 * 1080) ≈ 0.0013. The height is floored at 1 to avoid division by zero.
        int altura = Math.max(1, mc.m_91268_().m_85442_());
        porPx = 2.0 / (Math.max(0.001, proj.m11()) * altura);
        // 80% of the value read from the game renderer, the same value later sent as the second
        // component of UPlanos, but never below 64.
        lim = Math.max(64.0, mc.f_91063_.m_172790_() * 0.8);
        this.passo = Math.max(1, passo);
        this.tempo = tempo;
        tempoDupla = tempo;
        this.terreno = terreno;
        if (solDir != null) {
            solPadrao[0] = solDir[0];
            solPadrao[1] = solDir[1];
            solPadrao[2] = solDir[2];
        }
        // Clears every per-frame batch; the vein color returns to its default, so corVeias must
        // come after comecar in any frame that wants another color.
        nSopros = 0;
        nDupla = 0;
        nPedra = 0;
        nVeia = 0;
        nucleos.clear();
        decal = null;
        veiaR = 1;
        veiaG = 0.45f;
        veiaB = 0.1f;
        veiaAberta = pedraAberta = duplaAberta = false;

        // These batches are restarted with the new view and eye, so comecar must precede every
        // primitive call of the frame.
        glow.comecar(vista, olho, porPx);
        nuc.comecar(vista, olho, porPx);
        veu.comecar(vista, olho, porPx);
        pontos.comecar(vista, vDirX, vDirY);
        sprites.comecar(vista, vDirX, vDirY);
        estrelas.comecar(vista, vDirX, vDirY);
        spritesVeu.comecar(vista, vDirX, vDirY);
        halos.comecar(vista, vDirX, vDirY);
    }

    /**
     * Writes the eye-relative offset of (x, y, z) to out and returns the factor applied. Within
     * lim it is 1; beyond it the point moves along its own direction to distance lim. Example: lim
     * 400 and a point 1000 away give t = 0.4, landing it 400 away; callers multiply sizes by t,
     * and 0.4 * size at 400 looks the same as size at 1000.
     */
    private double puxa(double x, double y, double z, double[] out) {
        double dx = x - olho[0], dy = y - olho[1], dz = z - olho[2];
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double t = d > lim ? lim / d : 1.0;
        out[0] = dx * t;
        out[1] = dy * t;
        out[2] = dz * t;
        return t;
    }

    /**
     * Returns the cached n-by-3 array for this n, creating it on first request.
     */
    private double[][] rel(int n) {
        return rels.computeIfAbsent(n, k -> new double[k][3]);
    }

    /**
     * When the buffer is shorter than n it is replaced by one of size 2n, so growth is rare; the
     * returned array can be longer than n.
     */
    private double[] kBuf(int n) {
        if (ks.length < n) ks = new double[n * 2];
        return ks;
    }

    /** Escala a cor, limita o maior canal a 1 e aplica a gama. */
    private void tom(double r, double g, double b, double k, float[] out) {
        // Example: r 0.5, g 0.3, b 0.1 with k 2.4 give 1.2, 0.72, 0.24; the largest channel
        // exceeds 1, so all three are divided by 1.2, giving 1, 0.6, 0.2 before FxMat.gama.
        // Dividing by the maximum keeps the hue instead of clipping channels separately.
        double sr = r * k, sg = g * k, sb = b * k;
        double m = Math.max(sr, Math.max(sg, sb));
        if (m > 1.0) {
            sr /= m;
            sg /= m;
            sb /= m;
        }
        out[0] = FxMat.gama(sr);
        out[1] = FxMat.gama(sg);
        out[2] = FxMat.gama(sb);
    }

    private void fita(GalacticDraw.Fitas f, double[][] pon, int n, F larg, F alfa,
                      double r, double g, double b, double ganho, boolean aIni, boolean aFim) {
        // Shared path for the three ribbon kinds: fewer than two points draw nothing; each point
        // is pulled by puxa and its width multiplied by that point's pull factor, so far ribbons
        // keep their apparent width; the color goes through tom with the given gain.
        if (n < 2) return;
        double[][] rel = rel(n);
        double[] kk = kBuf(n);
        for (int i = 0; i < n; i++)
            kk[i] = puxa(pon[i][0], pon[i][1], pon[i][2], rel[i]);
        tom(r, g, b, ganho, cor);
        f.fita(rel, t -> larg.em(t) * kk[t], alfa::em, cor[0], cor[1], cor[2], aIni, aFim);
    }

    @Override
    public void glow(double[][] pon, int n, F larg, F alfa,
                     double r, double g, double b, boolean aIni) {
        // Glow ribbons use gain 1.25 and alpha scaled by K_GLOW; the end flag is always false.
        fita(glow, pon, n, larg, t -> alfa.em(t) * K_GLOW, r, g, b, 1.25, aIni, false);
    }

    @Override
    public void nucleo(double[][] pon, int n, F larg, F alfa, double r, double g, double b,
                       boolean aIni, boolean aFim) {
        // Core ribbons use gain 2.4, so their colors reach the channel limit in tom sooner than
        // glow or veil.
        fita(nuc, pon, n, larg, alfa, r, g, b, 2.4, aIni, aFim);
    }

    @Override
    public void veu(double[][] pon, int n, F larg, F alfa, double r, double g, double b) {
        // Veil ribbons use unit gain, with the start flag false and the end flag true.
        fita(veu, pon, n, larg, alfa, r, g, b, 1.0, false, true);
    }

    @Override
    public void ponto(double x, double y, double z, double r, double g, double b, double tam, double alfa) {
        // Points of size 0.002 or less are skipped; the size is passed without the pull factor
        // while alpha is multiplied by it, so pulled points fade with distance.
        if (tam <= 0.002) return;
        double t = puxa(x, y, z, q3);
        tom(r, g, b, 2.4, cor);
        pontos.ponto(q3, cor[0], cor[1], cor[2], (float) tam, alfa * t);
    }

    @Override
    public void sprite(double x, double y, double z, double ox, double oy, double rot,
                       double r, double g, double b, double alfa) {
        // The offsets are scaled by the pull factor, the color gain is 1.8, and alpha is scaled by
        // 0.72, the same value as K_GLOW.
        if (alfa <= 0.002) return;
        double t = puxa(x, y, z, q3);
        tom(r, g, b, 1.8, cor);
        sprites.sprite(q3, ox * t, oy * t, (float) rot, cor[0], cor[1], cor[2], (float) (alfa * 0.72));
    }

    @Override
    public void spriteVeu(double x, double y, double z, double ox, double oy,
                          double r, double g, double b, double alfa) {
        if (alfa <= 0.002) return;
        // Veil sprites use unit gain and no rotation.
        double t = puxa(x, y, z, q3);
        tom(r, g, b, 1.0, cor);
        spritesVeu.sprite(q3, ox * t, oy * t, 0f, cor[0], cor[1], cor[2], (float) alfa);
    }

    @Override
    public void estrela(double x, double y, double z, double hx, double hy, double rot,
                        double r, double g, double b, double alfa) {
        if (alfa <= 0.002) return;
        // Stars use gain 3.0, the strongest of the sprite kinds.
        double t = puxa(x, y, z, q3);
        tom(r, g, b, 3.0, cor);
        estrelas.sprite(q3, hx * t, hy * t, (float) rot, cor[0], cor[1], cor[2], (float) alfa);
    }

    @Override
    public void halo(double x, double y, double z, double fov, double r, double g, double b, double alfa) {
        if (alfa <= 0.002) return;
        // The pull factor is ignored; the radius comes from the pulled distance so the halo spans
        // a fixed angle: raio = 2 * tan(fov) * dist with fov capped at 70 degrees. Example: fov 30
        // at pulled distance 100 gives 2 * 0.577 * 100 ≈ 115.
        puxa(x, y, z, q3);
        double dist = FxMat.len(q3[0], q3[1], q3[2]);
        double raio = 2.0 * Math.tan(Math.toRadians(Math.min(70.0, fov))) * dist;
        tom(r, g, b, 1.0, cor);
        halos.sprite(q3, raio, raio, 0f, cor[0], cor[1], cor[2], (float) alfa);
    }

    // ---------------- sopros ----------------

    @Override
    public void sopro(double x, double y, double z, double tam, double r, double g, double b,
                      double alfa, double emR, double emG, double emB, int cel,
                      double rot, double brilho, double doca) {
        // A puff counts as emissive when any emission channel exceeds 0.002. Puffs with neither
        // visible alpha nor emission are skipped, and once CAP_SOPROS puffs are stored the rest of
        // the frame's puffs are dropped.
        boolean emissivo = emR > 0.002 || emG > 0.002 || emB > 0.002;
        if ((alfa <= 0.002 && !emissivo) || nSopros >= CAP_SOPROS) return;
        int i = nSopros++;
        double k = puxa(x, y, z, q3);
        // The center is moved into view space here, so desenharSopros builds camera-facing quads
        // by offsetting only x and y.
        Vector3f v = vista.transformPosition((float) q3[0], (float) q3[1], (float) q3[2], new Vector3f());
        sx[i] = v.x;
        sy[i] = v.y;
        sz[i] = v.z;
        // Half size, scaled by the pull factor like the soft-edge width below.
        st[i] = (float) (tam * k * 0.5);
        sr[i] = FxMat.gama(r);
        sg[i] = FxMat.gama(g);
        sb[i] = FxMat.gama(b);
        sa[i] = (float) Math.min(1.0, alfa);
        if (emissivo) {
            // tom normalizes the emission color, and FxMat.fatorEmissao of the strongest channel
            // then scales it.
            tom(emR, emG, emB, 1.0, cor);
            float fat = (float) FxMat.fatorEmissao(Math.max(emR, Math.max(emG, emB)));
            ser[i] = cor[0] * fat;
            seg[i] = cor[1] * fat;
            seb[i] = cor[2] * fat;
        } else {
            ser[i] = seg[i] = seb[i] = 0;
        }
        srot[i] = (float) rot;
        sluz[i] = (float) brilho;
        ssua[i] = (float) (doca * k);
        // Only the low 4 bits are kept: one of 16 cells in the 4 by 4 atlas.
        scel[i] = (byte) (cel & 0xF);

        // Chave de ordenação: distância invertida nos bits altos, índice nos 12 bits baixos.
        double dOlho = FxMat.len(x - olho[0], y - olho[1], z - olho[2]);
        // Distance uses the unpulled position, capped at 100000. Example: at distance 10 the high
        // part is (100000 - 10) * 1024 = 102389760; nearer puffs get larger keys, so the ascending
        // sort draws far to near. The index fits in 12 bits because CAP_SOPROS is below 4096.
        sordem[i] = ((long) ((100000.0 - Math.min(100000.0, dOlho)) * 1024)) << 12 | i;
    }

    private void desenharSopros() {
        ShaderInstance sh = MundoShaders.sopro;
        int n = nSopros;
        // With no shader or textures still generating, nothing is drawn and this frame's puffs are
        // lost, since comecar resets the count.
        if (n == 0 || sh == null || !garantirTexturas()) return;

        // Only the first n keys are sorted; each puff index is read back from the low 12 bits.
        Arrays.sort(sordem, 0, n);

        BufferBuilder b = bSopro;
        b.m_166779_(VertexFormat.Mode.QUADS, MundoShaders.F_SOPRO);
        // Width of one atlas cell in UV units.
        final float C = 0.25f;
        for (int k = 0; k < n; k++) {
            int i = (int) (sordem[k] & 0xFFF);
            float cs = (float) Math.cos(srot[i]), sn = (float) Math.sin(srot[i]);
            float hs = st[i];
            float cx = sx[i], cy = sy[i], cz = sz[i];
            int c = scel[i] & 0xF;
            // Example: cell 6 gives u0 = (6 % 4) * 0.25 = 0.5 and v0 = (6 / 4) * 0.25 = 0.25.
            float u0 = (c % 4) * C, v0 = (c / 4) * C;

            int cr = (int) (sr[i] * 255), cg = (int) (sg[i] * 255), cb = (int) (sb[i] * 255);
            int ca = (int) (sa[i] * 255);
            int er = (int) (ser[i] * 255), eg = (int) (seg[i] * 255), eb = (int) (seb[i] * 255);
            // The brightness rides in the alpha of the second color.
            int luz = (int) (sluz[i] * 255);
            // Corners in order (-1,-1), (1,-1), (1,1), (-1,1) form one quad per puff.
            canto(b, cx, cy, cz, hs, cs, sn, -1, -1, u0, v0, C, cr, cg, cb, ca, er, eg, eb, luz, ssua[i]);
            canto(b, cx, cy, cz, hs, cs, sn, 1, -1, u0, v0, C, cr, cg, cb, ca, er, eg, eb, luz, ssua[i]);
            canto(b, cx, cy, cz, hs, cs, sn, 1, 1, u0, v0, C, cr, cg, cb, ca, er, eg, eb, luz, ssua[i]);
            canto(b, cx, cy, cz, hs, cs, sn, -1, 1, u0, v0, C, cr, cg, cb, ca, er, eg, eb, luz, ssua[i]);
        }

        Minecraft mc = Minecraft.m_91087_();
        // Com um pacote de shader ativo a profundidade não é copiada; o sopro perde só a
        // suavização da borda.
        boolean soft;
        // Any runtime or linkage error from the compatibility check or the copy turns soft edges
        // off instead of aborting the frame.
        try {
            soft = !IrisCompat.isShaderPackInUse()
                    && copiarProfundidade(mc.m_91385_());
        } catch (RuntimeException | LinkageError ignorado) {
            soft = false;
        }

        RenderSystem.setShader(() -> sh);
        RenderSystem.setShaderTexture(0, texFumo);
        // Texture unit 1 gets the depth copy only when soft edges are on, otherwise 0.
        RenderSystem.setShaderTexture(1, soft ? prof.m_83980_() : 0);
        RenderTarget alvo = mc.m_91385_();

        // Uniforms: main target size, the near value 0.05 with the renderer value also used for
        // lim, and the soft flag.
        sh.m_173356_("UResolucao").m_7971_(alvo.f_83915_, alvo.f_83916_);
        sh.m_173356_("UPlanos").m_7971_(0.05f, mc.f_91063_.m_172790_());
        sh.m_173356_("USoft").m_5985_(soft ? 1f : 0f);

        // Depth is tested but not written, so solid geometry hides puffs while puffs do not hide
        // each other; the far-to-near sort handles their overlap.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        BufferUploader.m_231202_(b.m_231175_());
        // Não deixa a textura de profundidade atada.
        RenderSystem.setShaderTexture(1, 0);
    }

    private static void canto(BufferBuilder b, float cx, float cy, float cz, float hs,
                              float cs, float sn, int fx, int fy, float u0, float v0, float C,
                              int cr, int cg, int cb, int ca, int er, int eg, int eb, int luz, float suav) {
        // Gira o canto (fx, fy) pelo ângulo e escala pela meia-largura.
        float ox = hs * (cs * fx - sn * fy), oy = hs * (sn * fx + cs * fy);
        // UV maps fx and fy from -1..1 onto the cell: fx = 1 gives u0 + C, fx = -1 gives u0.
        b.m_5483_(cx + ox, cy + oy, cz).m_6122_(cr, cg, cb, ca)
                .m_7421_(u0 + (fx * 0.5f + 0.5f) * C, v0 + (fy * 0.5f + 0.5f) * C)
                .m_6122_(er, eg, eb, luz);
        // The corner signs and soft-edge width are written after the standard attributes, for the
        // F_SOPRO layout.
        b.m_5832_(0, fx);
        b.m_5832_(4, fy);
        b.m_5832_(8, suav);
        b.m_5751_();
        b.m_5752_();
    }

    /** Cópia bruta (blit, sem filtrar) da profundidade para um alvo persistente. */
    private static boolean copiarProfundidade(RenderTarget main) {
        // Guarda o framebuffer de desenho atual para restaurá-lo no fim.
        int estado = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        // The copy target is created on first use and recreated whenever the main target's size
        // changes.
        if (prof == null || prof.f_83915_ != main.f_83915_ || prof.f_83916_ != main.f_83916_) {
            if (prof != null) {
                // Solta os slots que ainda apontam para a textura que vai ser apagada.
                int ult = prof.m_83980_();
                // Twelve shader texture slots are scanned.
                for (int s = 0; s < 12; s++)
                    if (RenderSystem.getShaderTexture(s) == ult) RenderSystem.setShaderTexture(s, 0);
                prof.m_83930_();
            }
            prof = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            // Acompanha o estêncil do alvo para que os formatos de profundidade casem na blitagem.
            if (main.isStencilEnabled()) prof.enableStencil();
        }
        // Only the depth buffer is copied, from main into prof; OpenGL requires NEAREST filtering
        // for depth blits.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prof.f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, prof.f_83915_, prof.f_83916_,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        // Binding to GL_FRAMEBUFFER sets both read and draw bindings back to the saved draw
        // framebuffer.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, estado);
        // Always returns true; failures surface as exceptions caught in desenharSopros.
        return true;
    }

    // ---------------- fita dupla ----------------
    // Cada vértice carrega duas cores e uma alfa; a largura é orientada de frente para o olho.

    /** Buffers reaproveitados para o par de cores de cada vértice. */
    private final float[] cb = new float[3], cm = new float[3];

    @Override
    public void fitaDupla(double[][] pon, int n, F01 larg, F01 alfa, Cor01 c1, Cor01 c2,
                          double fase, double tempo) {
        // Nothing happens without the shader or with fewer than two points.
        if (n < 2 || MundoShaders.fitaDupla == null) return;
        // The builder is begun by the first call of the frame and ended in terminar.
        if (!duplaAberta) {
            bDupla.m_166779_(VertexFormat.Mode.TRIANGLES, MundoShaders.F_DUPLA);
            duplaAberta = true;
        }
        tempoDupla = tempo;
        double[][] rel = rel(n);
        double[] kk = kBuf(n);
        for (int i = 0; i < n; i++) kk[i] = puxa(pon[i][0], pon[i][1], pon[i][2], rel[i]);

        // Bordas da fita por ponto e alfa já limitada.
        double[] pts = new double[n * 6];
        float[] als = new float[n];
        for (int i = 0; i < n; i++) {
            // Tangent by central difference, one-sided at both ends; a zero length is replaced by
            // 1 to avoid dividing by zero.
            double[] a = rel[Math.max(i - 1, 0)], b = rel[Math.min(i + 1, n - 1)], p = rel[i];
            double t = (double) i / (n - 1);
            double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
            double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dl == 0) dl = 1;
            double tx = dx / dl, ty = dy / dl, tz = dz / dl;
            // perpendicular = tangente × direção ao olho, normalizado
            double ct = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
            // ct is the distance to the eye and (rx, ry, rz) the unit direction from the point to
            // it; their cross product with the tangent gives a side vector facing the camera. When
            // the tangent points at the eye the cross is near zero and world up is used.
            double inv = 1.0 / Math.max(1e-6, ct);
            double rx = -p[0] * inv, ry = -p[1] * inv, rz = -p[2] * inv;
            double px = ty * rz - tz * ry, py = tz * rx - tx * rz, pz = tx * ry - ty * rx;
            double pl = Math.sqrt(px * px + py * py + pz * pz);
            if (pl < 1e-5) { px = 0; py = 1; pz = 0; } else { px /= pl; py /= pl; pz /= pl; }
            double w = larg.em(t) * kk[i];
            double a2 = alfa.em(t);
            // Mais fina que o mínimo em pixels: fixa a largura mínima e atenua a alfa na mesma proporção.
            double mn = porPx * ct * 1.2;
            // mn is 1.2 pixels at this distance. Example: porPx 0.0013 at distance 100 gives mn ≈
            // 0.156; a width of 0.078 is widened to 0.156 and alpha halved, keeping the covered
            // amount about the same.
            if (w < mn) {
                a2 *= w / Math.max(1e-6, mn);
                w = mn;
            }
            // Half the width goes to each side of the center line.
            w *= 0.5;
            int o = i * 6;
            pts[o] = p[0] - px * w;
            pts[o + 1] = p[1] - py * w;
            pts[o + 2] = p[2] - pz * w;
            pts[o + 3] = p[0] + px * w;
            pts[o + 4] = p[1] + py * w;
            pts[o + 5] = p[2] + pz * w;
            // Alfa limitada a 0.8.
            als[i] = (float) Math.min(0.80, Math.max(0, a2));
        }

        // Per segment, two triangles (L_i, L_i+1, R_i+1) and (L_i, R_i+1, R_i) add 6 vertices; u =
        // t + fase runs along the ribbon, and the side -1 or +1 is the other UV coordinate.
        for (int i = 0; i < n - 1; i++) {
            int o = i * 6, p = o + 6;
            double t0 = (double) i / (n - 1), t1 = (double) (i + 1) / (n - 1);
            float u0 = (float) (t0 + fase), u1 = (float) (t1 + fase);
            // Both colors are sampled at each end of the segment, so colors interpolate linearly
            // along it.
            c1.em(t0, cb);
            c2.em(t0, cm);
            int r0 = canal(cb[0]), g0 = canal(cb[1]), b0 = canal(cb[2]);
            int s0 = canal(cm[0]), q0 = canal(cm[1]), f0 = canal(cm[2]);
            c1.em(t1, cb);
            c2.em(t1, cm);
            int r1 = canal(cb[0]), g1 = canal(cb[1]), b1 = canal(cb[2]);
            int s1 = canal(cm[0]), q1 = canal(cm[1]), f1 = canal(cm[2]);
            int a0 = (int) (als[i] * 255), a1 = (int) (als[i + 1] * 255);
            // Dois triângulos por segmento, lados -1/+1
            vDupla(pts, o, -1, u0, a0, r0, g0, b0, s0, q0, f0);
            vDupla(pts, p, -1, u1, a1, r1, g1, b1, s1, q1, f1);
            vDupla(pts, p + 3, 1, u1, a1, r1, g1, b1, s1, q1, f1);
            vDupla(pts, o, -1, u0, a0, r0, g0, b0, s0, q0, f0);
            vDupla(pts, p + 3, 1, u1, a1, r1, g1, b1, s1, q1, f1);
            vDupla(pts, o + 3, 1, u0, a0, r0, g0, b0, s0, q0, f0);
            nDupla += 6;
        }
    }

    /** Canal com gama, em 8 bits. */
    private static int canal(float v) {
        // Applies FxMat.gama, then scales to the 0–255 range.
        return (int) (FxMat.gama(v) * 255);
    }

    private void vDupla(double[] pts, int o, int side, float v, int a, int r, int g, int b,
                        int s, int q, int f) {
        // The position is transformed by vista while written; the second color's alpha is fixed at
        // 255.
        bDupla.m_252986_(vista, (float) pts[o], (float) pts[o + 1], (float) pts[o + 2])
                .m_6122_(r, g, b, a)     // cor primária e alfa
                .m_6122_(s, q, f, 255)    // cor secundária
                .m_7421_(side, v)
                .m_5752_();
    }

    // ---------------- núcleos de fogo ----------------
    // Esfera de raio 1 transladada, orientada e escalada por núcleo.

    @Override
    public void nucleoFogo(int tipo, double x, double y, double z, double[] normal, double raio, double comprV,
                           double tempo, double densidade, double energia,
                           double[] a, double[] b, double[] c) {
        if (MundoShaders.nucleo == null) return;
        // The pull factor scales the radius so distant cores keep their apparent size.
        double k = puxa(x, y, z, q3);
        Matrix4f mv = new Matrix4f(vista).translate((float) q3[0], (float) q3[1], (float) q3[2]);
        // rotationTo turns the sphere's +Y axis onto the normal; a null normal leaves it
        // unrotated.
        if (normal != null)
            mv.rotate(new Quaternionf().rotationTo(0, 1, 0,
                    (float) normal[0], (float) normal[1], (float) normal[2]));
        float sx = (float) (raio * k);
        // comprV stretches the core along its local Y axis, the normal direction.
        mv.scale(sx, (float) (sx * comprV), sx);
        nucleos.add(new Nucleo(mv, (float) tempo, (float) densidade, (float) energia,
                f3(a), f3(b), f3(c)));
    }

    private static float[] f3(double[] v) {
        return new float[]{(float) v[0], (float) v[1], (float) v[2]};
    }

    private void desenharNucleos() {
        ShaderInstance sh = MundoShaders.nucleo;
        if (nucleos.isEmpty() || sh == null) return;
        // Built on the first frame that has a core.
        if (esfera == null) esfera = criarEsfera();

        RenderSystem.enableDepthTest();
        // Cores write depth so later translucent batches are hidden behind them; writes are turned
        // off again afterward because the later batches expect them off.
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        RenderSystem.setShader(() -> sh);
        // The sphere is bound once and drawn once per core, each with its own uniforms and matrix.
        esfera.m_85921_();
        for (Nucleo nu : nucleos) {
            sh.m_173356_("UT").m_5985_(nu.tempo());
            sh.m_173356_("UD").m_5985_(nu.densidade());
            sh.m_173356_("UE").m_5985_(nu.energia());
            sh.m_173356_("UA").m_5889_(nu.a()[0], nu.a()[1], nu.a()[2]);
            sh.m_173356_("UB").m_5889_(nu.b()[0], nu.b()[1], nu.b()[2]);
            sh.m_173356_("UC").m_5889_(nu.c()[0], nu.c()[1], nu.c()[2]);
            esfera.m_253207_(nu.mv(), proj, sh);
        }
        VertexBuffer.m_85931_();
        RenderSystem.depthMask(false);
    }

    /** Esfera de raio 1, compartilhada entre todos os núcleos. */
    private static VertexBuffer criarEsfera() {
        // 44 segments around and 30 rings, two triangles per cell: 44 * 30 * 6 = 7920 vertices;
        // the capacity assumes 12 bytes per vertex, three position floats.
        int na = 44, nb = 30;
        BufferBuilder b = new BufferBuilder(na * nb * 6 * 12);
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
        for (int j = 0; j < nb; j++) {
            for (int i = 0; i < na; i++) {
                float[] v00 = esf(i, j, na, nb), v10 = esf(i + 1, j, na, nb),
                        v11 = esf(i + 1, j + 1, na, nb), v01 = esf(i, j + 1, na, nb);
                for (int[] tri : new int[][]{{0, 1, 2}, {0, 2, 3}}) {
                    float[][] vs = {v00, v10, v11, v01};
                    for (int k : tri)
                        b.m_5483_(vs[k][0], vs[k][1], vs[k][2]).m_5752_();
                }
            }
        }
        VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vb.m_85921_();
        vb.m_231221_(b.m_231175_());
        VertexBuffer.m_85931_();
        return vb;
    }

    private static float[] esf(int i, int j, int na, int nb) {
        // th runs from 0 (y = 1) to pi (y = -1) and ph around the axis, giving a unit vector; the
        // first and last rings collapse to the poles, so their triangles are degenerate.
        double th = Math.PI * j / nb, ph = 2 * Math.PI * i / na;
        return new float[]{(float) (Math.sin(th) * Math.cos(ph)), (float) Math.cos(th),
                (float) (Math.sin(th) * Math.sin(ph))};
    }

    // ---------------- lascas de rocha ----------------
    // Cada face do icossaedro é iluminada por face (ambiente, sol e fogo pontual) e texturizada
    // por projeção triplanar; lascas quentes ganham uma segunda passada aditiva de veias.

    /** Icossaedro-base: 12 vértices, 20 triângulos. */
    private static final double PHI = (1 + Math.sqrt(5)) / 2, NI = 1 / Math.sqrt(1 + PHI * PHI);
    /**
     * These vertices have length sqrt(1 + PHI²); multiplying by NI puts them on the unit sphere,
     * and the same arrays serve as vertex normals.
     */
    private static final double[][] ICO_V = {
            {-1, PHI, 0}, {1, PHI, 0}, {-1, -PHI, 0}, {1, -PHI, 0},
            {0, -1, PHI}, {0, 1, PHI}, {0, -1, -PHI}, {0, 1, -PHI},
            {PHI, 0, -1}, {PHI, 0, 1}, {-PHI, 0, -1}, {-PHI, 0, 1}
    };
    private static final int[][] ICO_F = {
            {0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11},
            {1, 5, 9}, {5, 11, 4}, {11, 10, 2}, {10, 7, 6}, {7, 1, 8},
            {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9},
            {4, 9, 5}, {2, 4, 11}, {6, 2, 10}, {8, 6, 7}, {9, 8, 1}
    };
    /**
     * Eye-relative positions of the current shard's 12 vertices, overwritten by every lasca call.
     */
    private final double[][] icoW = new double[12][3];
    private float veiaR = 1, veiaG = 0.45f, veiaB = 0.1f;

    @Override
    public void luzLascas(double[] lAmb, double[] lSol, double[] solDir, double[] lFogo, double[] lFogoP,
                          double lBrasa) {
        // The arrays are kept by reference, not copied.
        this.lAmb = lAmb;
        this.lSol = lSol;
        lSolDir = solDir != null ? solDir : solPadrao;
        this.lFogo = lFogo;
        this.lFogoP = lFogoP;
        this.lBrasa = lBrasa;
    }

    @Override
    public void corVeias(double r, double g, double b) {
        veiaR = (float) r;
        veiaG = (float) g;
        veiaB = (float) b;
    }

    @Override
    public void lasca(double x, double y, double z, double raio, double eixoX, double eixoY, double eixoZ,
                      double giro, double escX, double escY, double escZ, double espessura, boolean tocado) {
        // Shards with radius 0.005 or less are skipped.
        if (raio <= 0.005) return;
        if (!pedraAberta) {
            bPedra.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
            pedraAberta = true;
        }
        // Veias só nas lascas com semente alta e com brasa ativa
        boolean veio = espessura >= 0.56 && lBrasa > 0.02;
        // espessura also acts as a seed: only values of at least 0.56 get veins, and only while
        // the ember level exceeds 0.02; the vein builder is begun on the first veined shard.
        if (veio && !veiaAberta) {
            bVeia.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
            veiaAberta = true;
        }
        // The center is made eye-relative without puxa, so shards are not drawn closer than their
        // real distance.
        double cx = x - olho[0], cy = y - olho[1], cz = z - olho[2];
        for (int i = 0; i < 12; i++) {
            double hx = ICO_V[i][0] * NI * escX * raio, hy = ICO_V[i][1] * NI * escY * raio,
                    hz = ICO_V[i][2] * NI * escZ * raio;
            // Rotação pelo quatérnio (eixo, giro): t = 2·(eixo × v); v' = v + giro·t + eixo × t
            double ax = 2 * (eixoY * hz - eixoZ * hy), ay = 2 * (eixoZ * hx - eixoX * hz),
                    az = 2 * (eixoX * hy - eixoY * hx);
            // With q = (eixoX, eixoY, eixoZ) as the vector part and giro as the scalar part, this
            // is v' = v + giro·t + q × t with t = 2(q × v), a rotation only when the quaternion
            // has unit length. Scaling per axis happens before the rotation.
            icoW[i][0] = cx + hx + giro * ax + (eixoY * az - eixoZ * ay);
            icoW[i][1] = cy + hy + giro * ay + (eixoZ * ax - eixoX * az);
            icoW[i][2] = cz + hz + giro * az + (eixoX * ay - eixoY * ax);
        }
        // Example: espessura 0.6 gives pui 0.3 and des = frac(4.38) * 0.5 = 0.19, shifting the
        // texture patch per shard.
        double pui = espessura * 0.5, des = espessura * 7.3 % 1.0 * 0.5;
        // Tremor do fogo por lasca, defasado pela semente
        double tremor = 0.72 + 0.28 * Math.sin(tempo * 2.4 + espessura * 40.0);
        // The tremor stays between 0.44 and 1 and is phase-shifted per shard by the seed.
        double fogo = lBrasa * tremor * FxMat.ss(0.10, 0.90, espessura + 0.35);
        nLoop:
        for (int[] f : ICO_F) {
            // The face normal comes from the cross product of two edges in winding order; faces
            // collapsed to zero area are skipped.
            double[] p0 = icoW[f[0]], p1 = icoW[f[1]], p2 = icoW[f[2]];
            double[] n0 = ICO_V[f[0]], n1 = ICO_V[f[1]], n2 = ICO_V[f[2]];
            double ux = p1[0] - p0[0], uy = p1[1] - p0[1], uz = p1[2] - p0[2];
            double vx = p2[0] - p0[0], vy = p2[1] - p0[1], vz = p2[2] - p0[2];
            double ex = uy * vz - uz * vy, ey = uz * vx - ux * vz, ez = ux * vy - uy * vx;
            double el = Math.sqrt(ex * ex + ey * ey + ez * ez);
            if (el < 1e-9) continue nLoop; // face degenerada
            ex /= el;
            ey /= el;
            ez /= el;
            // Centróide da face em coordenadas de mundo
            double wx = (p0[0] + p1[0] + p2[0]) / 3 + olho[0], wy = (p0[1] + p1[1] + p2[1]) / 3 + olho[1],
                    wz = (p0[2] + p1[2] + p2[2]) / 3 + olho[2];
            // Sun term is the cosine clamped at zero, with no shadowing.
            double dB = Math.max(0, ex * lSolDir[0] + ey * lSolDir[1] + ez * lSolDir[2]);
            // Luz do fogo: queda quadrática com o alcance, ponderada pelo cosseno
            double fx = lFogoP[0] - wx, fy = lFogoP[1] - wy, fz = lFogoP[2] - wz;
            double dF = Math.sqrt(fx * fx + fy * fy + fz * fz);
            // The range is the fourth fire slot, floored at 0.01. Example: range 10 at distance 5
            // gives fall 0.5, squared 0.25, then multiplied by 0.4 + 0.6·cos, so faces turned away
            // still get 40%.
            double fall = FxMat.clamp(1 - dF / Math.max(lFogoP[3], 0.01), 0, 1);
            double fogoAtt = fall * fall * (0.4 + 0.6 * Math.max(0, (ex * fx + ey * fy + ez * fz)
                    / Math.max(dF, 0.01)));
            // Luz ambiente hemisférica
            double hemi = 0.62 + 0.38 * ey;
            // The hemisphere term goes from 0.24 facing down to 1 facing up; the sum is divided by
            // 3.2 and capped at 1, with the sun weighted 1.4.
            float r = (float) Math.min(1, (lAmb[0] * hemi + lSol[0] * dB * 1.4 + lFogo[0] * fogoAtt) / 3.2);
            float g = (float) Math.min(1, (lAmb[1] * hemi + lSol[1] * dB * 1.4 + lFogo[1] * fogoAtt) / 3.2);
            float b = (float) Math.min(1, (lAmb[2] * hemi + lSol[2] * dB * 1.4 + lFogo[2] * fogoAtt) / 3.2);
            // Eixos da projeção triplanar pela soma das normais da face
            double sx = n0[0] + n1[0] + n2[0], sy = n0[1] + n1[1] + n2[1], sz = n0[2] + n1[2] + n2[2];
            // The dominant axis of the summed vertex normals is left out of the UV: x-dominant
            // faces use y and z, y-dominant use x and z, z-dominant use x and y.
            int da = Math.abs(sx) >= Math.abs(sy) && Math.abs(sx) >= Math.abs(sz) ? 1 : 0;
            int db = Math.abs(sz) >= Math.abs(sy) && da == 0 ? 1 : 2;
            // All three vertices share one lit color, so shading is flat per face.
            emit(bPedra, p0, n0, da, db, pui, des, r, g, b, 1);
            emit(bPedra, p1, n1, da, db, pui, des, r, g, b, 1);
            emit(bPedra, p2, n2, da, db, pui, des, r, g, b, 1);
            nPedra += 3;
            if (veio) {
                // Vein triangles reuse the stone geometry and UVs, with the capped fire level as
                // alpha.
                float a = (float) Math.min(1, fogo);
                emit(bVeia, p0, n0, da, db, pui, des, veiaR, veiaG, veiaB, a);
                emit(bVeia, p1, n1, da, db, pui, des, veiaR, veiaG, veiaB, a);
                emit(bVeia, p2, n2, da, db, pui, des, veiaR, veiaG, veiaB, a);
                nVeia += 3;
            }
        }
    }

    private void emit(BufferBuilder b, double[] p, double[] n, int da, int db, double pui,
                      double des, float r, float g, float bl, float a) {
        // UV triplanar a partir da normal do icossaedro, deslocado pela semente.
        b.m_252986_(vista, (float) p[0], (float) p[1], (float) p[2])
                .m_7421_((float) (pui + 0.3 + n[da] * NI * 0.2), (float) (des + 0.3 + n[db] * NI * 0.2))
                .m_85950_(r, g, bl, a)
                .m_5752_();
    }

    private void desenharLascas() {
        // Skipped when no shard was added this frame.
        if (!pedraAberta) return;
        pedraAberta = false;
        // An opened builder must be ended even when nothing is drawn; the result is then released,
        // and the vein builder likewise.
        BufferBuilder.RenderedBuffer rb = bPedra.m_231175_();
        if (nPedra == 0 || !garantirTexturas()) {
            rb.m_231200_();
            if (veiaAberta) {
                veiaAberta = false;
                bVeia.m_231175_().m_231200_();
            }
            return;
        }
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        ChampionsBlend.translucent(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, texPedra);
        BufferUploader.m_231202_(rb);
        // Depth writes are off again before the vein pass and the later batches.
        RenderSystem.depthMask(false);
        if (veiaAberta) {
            veiaAberta = false;
            BufferBuilder.RenderedBuffer rv = bVeia.m_231175_();
            if (nVeia == 0) {
                rv.m_231200_();
                return;
            }
            // Veins add light on top of the stone just drawn.
            ChampionsBlend.additive(GameRenderer::m_172820_);
            RenderSystem.setShaderTexture(0, texVeia);
            RenderSystem.depthFunc(GL11.GL_LEQUAL); // passa na profundidade que a pedra acabou de escrever
            BufferUploader.m_231202_(rv);
        }
    }

    // ---------------- crateras ----------------
    // Malha do decal sobre o terreno em volta do centro, refeita quando o terreno ou o centro muda.

    @Override
    public void decal(double x, double y, double z, double raio, double k, double brasa, double tempo) {
        // Intensities of 0.003 or less are ignored; otherwise the latest call replaces any earlier
        // crater.
        if (k > 0.003) decal = new Decal(x, y, z, raio, (float) k, (float) brasa, (float) tempo);
    }

    private void desenharDecal() {
        Decal d = decal;
        ShaderInstance sh = MundoShaders.cratera;
        if (d == null || sh == null || terreno == null) return;
        // Only horizontal distance from the eye is checked against lim.
        if (Math.hypot(olho[0] - d.cx(), olho[2] - d.cz()) > lim) return;
        long agora = System.currentTimeMillis();
        // The key combines the bit patterns of the center's x and z; height changes of the center
        // do not alter it.
        long chave = Double.doubleToLongBits(d.cx()) * 31 + Double.doubleToLongBits(d.cz());
        // The timer is reset before refazerDecal, which keeps the old mesh when the sampled
        // heights have not changed.
        if (decalVb == null || chave != decalChave || agora > decalAte) {
            decalAte = agora + 3000; // revisa a malha ao mudar o centro ou a cada 3 s
            refazerDecal(d, chave);
        }
        if (decalVb == null) return;

        // Mesh vertices are relative to the decal center, so the model-view translates by center
        // minus eye.
        Matrix4f mv = new Matrix4f(vista).translate((float) (d.cx() - olho[0]),
                (float) (d.cy() - olho[1]), (float) (d.cz() - olho[2]));
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // The polygon offset pulls the decal toward the camera so it wins the depth test over the
        // terrain it covers.
        RenderSystem.enablePolygonOffset();
        RenderSystem.polygonOffset(-1, -4);
        RenderSystem.setShader(() -> sh);
        sh.m_173356_("UT").m_5985_(d.tempo());
        sh.m_173356_("UK").m_5985_(d.intensidade());
        sh.m_173356_("UBrasa").m_5985_(d.brasa());
        sh.m_173356_("URaio").m_5985_((float) d.raio());
        decalVb.m_85921_();
        decalVb.m_253207_(mv, proj, sh);
        VertexBuffer.m_85931_();
        RenderSystem.polygonOffset(0, 0);
        RenderSystem.disablePolygonOffset();
    }

    /** Topo de cada coluna dentro do raio e paredes onde o vizinho é mais baixo. */
    private void refazerDecal(Decal d, long chave) {
        // Example: raio 5 gives r = ceil(8) = 8, a 17-column side, and a 19 by 19 height grid
        // whose outer ring is read only for wall comparisons.
        int r = (int) Math.ceil(d.raio() * 1.6);
        int lado = 2 * r + 1;
        int cxc = (int) Math.floor(d.cx()), czc = (int) Math.floor(d.cz());
        int[][] alt = new int[lado + 2][lado + 2];
        long hash = 17;
        for (int ax = 0; ax < lado + 2; ax++)
            for (int az = 0; az < lado + 2; az++) {
                // Height is the floor of terreno.piso at each column center; the hash covers the
                // whole grid.
                alt[ax][az] = (int) Math.floor(terreno.piso(cxc - r - 1 + ax + 0.5, czc - r - 1 + az + 0.5));
                hash = hash * 31 + alt[ax][az];
            }
        // Same center and same heights keep the existing mesh.
        if (decalVb != null && chave == decalChave && hash == decalHash) return;
        decalChave = chave;
        decalHash = hash;

        BufferBuilder b = new BufferBuilder(lado * lado * 4 * 24 * 2);
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        // Only columns whose center lies within raio * 1.6 of the decal center get faces.
        double raio2 = d.raio() * 1.6 * (d.raio() * 1.6);
        float dx = (float) d.cx(), dy = (float) d.cy(), dz = (float) d.cz();
        for (int ax = 1; ax <= lado; ax++)
            for (int az = 1; az <= lado; az++) {
                int x = cxc - r - 1 + ax, z = czc - r - 1 + az, h = alt[ax][az];
                double ex = x + 0.5 - dx, ez = z + 0.5 - dz;
                if (ex * ex + ez * ez > raio2) continue;
                // The top face sits 0.02 above the block top, in coordinates relative to the decal
                // center.
                float lx = x - dx, lz = z - dz, y = h - dy + 0.02f;
                quad(b, lx, y, lz, lx, y, lz + 1, lx + 1, y, lz + 1, lx + 1, y, lz, 1);
                // Paredes onde o vizinho é mais baixo
                if (alt[ax + 1][az] < h) {
                    // Each wall runs from this column's top down to the lower neighbour's height,
                    // pushed 0.01 outward; the vertex order differs per side.
                    float yb = alt[ax + 1][az] - dy;
                    quad(b, lx + 1.01f, y, lz, lx + 1.01f, y, lz + 1, lx + 1.01f, yb, lz + 1,
                            lx + 1.01f, yb, lz, 0);
                }
                if (alt[ax - 1][az] < h) {
                    float yb = alt[ax - 1][az] - dy;
                    quad(b, lx - 0.01f, y, lz, lx - 0.01f, yb, lz, lx - 0.01f, yb, lz + 1,
                            lx - 0.01f, y, lz + 1, 0);
                }
                if (alt[ax][az + 1] < h) {
                    float yb = alt[ax][az + 1] - dy;
                    quad(b, lx, y, lz + 1.01f, lx, yb, lz + 1.01f, lx + 1, yb, lz + 1.01f,
                            lx + 1, y, lz + 1.01f, 0);
                }
                if (alt[ax][az - 1] < h) {
                    float yb = alt[ax][az - 1] - dy;
                    quad(b, lx, y, lz - 0.01f, lx + 1, y, lz - 0.01f, lx + 1, yb, lz - 0.01f,
                            lx, yb, lz - 0.01f, 0);
                }
            }
        // The buffer object is created once and refilled on each rebuild.
        if (decalVb == null) decalVb = new VertexBuffer(VertexBuffer.Usage.STATIC);
        decalVb.m_85921_();
        decalVb.m_231221_(b.m_231175_());
        VertexBuffer.m_85931_();
    }

    private static void quad(BufferBuilder b, float x0, float y0, float z0,
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, int topo) {
        // O vermelho marca topo (1) ou parede (0); o UV é o xz local.
        dev(b, x0, y0, z0, topo);
        dev(b, x1, y1, z1, topo);
        dev(b, x2, y2, z2, topo);
        dev(b, x3, y3, z3, topo);
    }

    private static void dev(BufferBuilder b, float x, float y, float z, int topo) {
        // Red is 255 on tops and 0 on walls; UV holds the local x and z.
        b.m_5483_(x, y, z).m_6122_(topo * 255, 0, 0, 255).m_7421_(x, z).m_5752_();
    }

    // ---------------- texturas ----------------

    private static volatile CompletableFuture<byte[][]> preparo;

    /** Gera as texturas em segundo plano. */
    static void aquecer() {
        // Starts generation once; preparo is volatile so the render thread sees the future once it
        // is set.
        if (preparo == null)
            preparo = CompletableFuture.supplyAsync(
                    () -> new byte[][]{AtlasFx.fumaca(), AtlasFx.pedra(), AtlasFx.veias()});
    }

    /** {@code false} enquanto as texturas ainda não estão prontas. */
    private static boolean garantirTexturas() {
        // A nonzero texFumo means all three textures are uploaded.
        if (texFumo != 0) return true;
        aquecer();
        // Returns false each frame until generation ends, so join does not wait here.
        if (!preparo.isDone()) return false;
        byte[][] texs = preparo.join();
        // Smoke is 512 square with mipmaps; stone and veins are 64 square with nearest filtering.
        texFumo = enviar(texs[0], 512, true);
        texPedra = enviar(texs[1], 64, false);
        texVeia = enviar(texs[2], 64, false);
        return true;
    }

    private static int enviar(byte[] rgba, int t, boolean mip) {
        // Uploads a square t by t RGBA8 image from an off-heap copy freed in finally; edges clamp,
        // and mipmaps stop at level 3.
        int id = TextureUtil.generateTextureId();
        ByteBuffer buf = MemoryUtil.memAlloc(rgba.length);
        try {
            buf.put(rgba).flip();
            RenderSystem.bindTexture(id);
            GlPixels.exigir(buf, t, t, 1, 4, 1, 4);
            int empacotamento = GlPixels.desempacotar(4); // ajusta o alinhamento de leitura e o devolve depois
            try {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, t, t, 0,
                        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buf);
            } finally {
                GlPixels.devolverDesempacote(empacotamento);
            }
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            if (mip) {
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 3);
                GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                        GL11.GL_LINEAR_MIPMAP_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            } else {
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            }
            RenderSystem.bindTexture(0);
        } finally {
            MemoryUtil.memFree(buf);
        }
        return id;
    }

    // ---------------- malhas sólidas ----------------
    // Triângulos opacos de cor única, acumulados num lote por frame.

    @Override
    public void malhaSolida(double[][] v, int[] tris, double r, double g, double b) {
        // The builder is begun by the first call of the frame.
        if (!malhaAberta) {
            bMalha.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            malhaAberta = true;
        }
        tom(r, g, b, 1.0, cor);
        // Each index emits one vertex, with positions eye-relative but not pulled by puxa, and all
        // vertices share one color.
        for (int i : tris) {
            double[] p = v[i];
            bMalha.m_252986_(vista, (float) (p[0] - olho[0]), (float) (p[1] - olho[1]),
                            (float) (p[2] - olho[2]))
                    .m_85950_(cor[0], cor[1], cor[2], 1.0f).m_5752_();
        }
    }

    private void desenharMalhas() {
        if (!malhaAberta) return;
        malhaAberta = false;
        // Opacas, sem culling e escrevendo profundidade.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        // Blending is off because these meshes are opaque.
        RenderSystem.setShader(GameRenderer::m_172811_);
        try {
            BufferUploader.m_231202_(bMalha.m_231175_());
        } finally {
            // Depth writes are turned off again even when the upload throws.
            RenderSystem.depthMask(false);
        }
    }

    void terminar() {
        try {
            // Decal, núcleos, malhas e lascas antes dos sopros; fitas e sprites por último.
            desenharDecal();
            desenharNucleos();
            desenharMalhas();
            desenharLascas();
            desenharSopros();
            // Two-color ribbons are ended here: drawn with the last tempo as UT, or released when
            // empty or without a shader.
            if (duplaAberta) {
                duplaAberta = false;
                BufferBuilder.RenderedBuffer rb = bDupla.m_231175_();
                ShaderInstance sh = MundoShaders.fitaDupla;
                if (nDupla == 0 || sh == null) {
                    rb.m_231200_();
                } else {
                    RenderSystem.enableDepthTest();
                    RenderSystem.depthMask(false);
                    RenderSystem.disableCull();
                    RenderSystem.setShader(() -> sh);
                    sh.m_173356_("UT").m_5985_((float) tempoDupla);
                    BufferUploader.m_231202_(rb);
                }
            }
            // GalacticDraw batches are drawn last: halos, veil ribbons and veil sprites with
            // false, then glow, cores, points, sprites and stars with true.
            halos.desenhar(GalacticDraw.PONTO, false);
            veu.desenhar(false);
            spritesVeu.desenhar(GalacticDraw.BRILHO, false);
            glow.desenhar(true);
            nuc.desenhar(true);
            pontos.desenhar(GalacticDraw.PONTO, true);
            sprites.desenhar(GalacticDraw.BRILHO, true);
            estrelas.desenhar(GalacticDraw.ESTRELA, true);
        } finally {
            // Shader color, GalacticDraw state and the blend cache are restored even if a draw
            // throws.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            GalacticDraw.restaurar();
            ChampionsBlend.restoreVanillaCache();
        }
    }
}
