/*
 * Draws up to four queued dragon states per frame by building a mesh from the loaded geometry
 * model, placing it in the world through each state's Rel frame, and painting it with a tinted
 * colour texture and mask derived from the base PNG. Callers must run comecar with the view
 * matrix, queue states with fila, then call desenhar, which loads the model and texture lazily and
 * clears the queue afterwards. With the custom shader and no shader pack, each mesh goes into one
 * dynamic VertexBuffer and is drawn twice, once opaque and once additive. Otherwise the CPU culls
 * quads and bakes banded lighting into the vertex colours. A shader registration marks everything
 * for release and reload.
 */
package com.dragonminez.champions.transformation.client.dragao;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.client.TravessiaFxDraw;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.champions.transformation.motor.TfDragao;
import com.dragonminez.client.render.util.IrisCompat;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Dragão Nameku: malha geo via TfDragao.malha, tingida por serpente (tinta + máscara).
 * <ul>
 *   <li><b>Com shader próprio, sem Iris</b>: passe opaco + passe aditivo inflado
 *       via VertexBuffer dinâmico.</li>
 *   <li><b>Sem shader (fallback/Iris)</b>: cel-shade por LUZ, com o corte do
 *       dissolve e o recorte feitos por quad na CPU.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TfDragaoDraw {
    /**
     * Set by the registration callback and read on the draw path; null means every draw uses the
     * CPU fallback.
     */
    public static volatile ShaderInstance SHADER;

    private TfDragaoDraw() {
    }

    @SubscribeEvent
    public static void registrar(RegisterShadersEvent e) {
        // Cleared first so a failed registration leaves the fallback active rather than a stale
        // instance.
        SHADER = null;
        try {
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("dragonminez", "tf_dragao"),
                    DefaultVertexFormat.f_85812_), s -> SHADER = s);
        } catch (Exception | LinkageError falha) {
            LogUtil.error(Env.CLIENT, "Namek dragon shader unavailable (fallback draw): {}", falha.toString());
        }
        // Set even when registration fails, so the next carregar releases old textures, buffer and
        // model and reads them again.
        recarregou = true;
    }

    /**
     * Unit light direction: 0.35² + 0.9² + 0.45² = 1.135, so dividing by its square root
     * normalises the vector.
     */
    private static final double[] LUZ;

    static {
        double l = Math.sqrt(1.135);
        LUZ = new double[]{0.35 / l, 0.9 / l, 0.45 / l};
    }

    /**
     * Tinted texture pairs kept at once; tinta evicts beyond this.
     */
    private static final int MAX_TINTAS = 6;
    /**
     * Queue capacity per frame; fila drops further states.
     */
    private static final int MAX = 4;

    private record Tinta(ResourceLocation cor, ResourceLocation mascara,
                         double[][] pal) {
    }

    /**
     * Access-ordered map (third argument true), so each get moves an entry to the tail and the
     * head is always the least recently used tint.
     */
    private static final LinkedHashMap<String, Tinta> TINTAS = new LinkedHashMap<>(8, 0.75f, true);
    private static volatile boolean recarregou = true;
    private static TfDragao.Geo geo;
    /**
     * Red and alpha bytes of the base texture per pixel, row-major (index y * texW + x), used as
     * the input that TfDragao.tingir recolours.
     */
    private static int[] idxR, idxA;
    private static int texW, texH;
    /**
     * pronto and falhou both stay set until the next reload, so a missing asset is logged once
     * instead of every frame.
     */
    private static boolean pronto, falhou;
    /**
     * Grows with each new tint so texture locations never collide, even after eviction.
     */
    private static int seq;

    /**
     * Undoes everything carregar and tinta built, leaving the next carregar to start from scratch.
     */
    private static void soltarTudo() {
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        for (Tinta t : TINTAS.values()) {
            tm.m_118513_(t.cor());
            tm.m_118513_(t.mascara());
        }
        TINTAS.clear();
        if (vbo != null) {
            try {
                vbo.close();
            } catch (RuntimeException e) {
                // buffer já inválido após o recarregamento; só descarta
            }
            vbo = null;
        }
        geo = null;
        idxR = null;
        idxA = null;
        pronto = false;
        falhou = false;
    }

    /**
     * Returns true once the model and texture are in memory; after a failure it keeps returning
     * false without retrying until recarregou is set again.
     */
    private static boolean carregar() {
        if (recarregou) {
            recarregou = false;
            soltarTudo();
        }
        if (pronto) return true;
        if (falhou) return false;
        try {
            ResourceManager rm = Minecraft.m_91087_().m_91098_();
            try (InputStream in = rm.m_215595_(ResourceLocation.fromNamespaceAndPath("dragonminez",
                    "geo/entity/fx/namek_dragao.geo.json"))) {
                geo = TfDragao.lerGeo(JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            }
            try (InputStream in = rm.m_215595_(ResourceLocation.fromNamespaceAndPath("dragonminez",
                    "textures/entity/fx/namek_dragao.png")); NativeImage img = NativeImage.m_85058_(in)) {
                // Both index arrays are sized from the image, so tinting and texture creation
                // follow whatever resolution the PNG has.
                texW = img.m_84982_();
                texH = img.m_85084_();
                idxR = new int[texW * texH];
                idxA = new int[texW * texH];
                for (int y = 0; y < texH; y++)
                    for (int x = 0; x < texW; x++) {
                        int abgr = img.m_84985_(x, y);
                        // NativeImage pixels are ABGR ints, so the low byte is red and the top
                        // byte is alpha.
                        idxR[y * texW + x] = abgr & 0xFF;
                        idxA[y * texW + x] = (abgr >>> 24) & 0xFF;
                    }
            }
            pronto = true;
        } catch (Exception | LinkageError falha) {
            falhou = true;
            LogUtil.error(Env.CLIENT, "Namek dragon model/texture unavailable: {}", falha.toString());
        }
        return pronto;
    }

    /**
     * Returns the cached tint for this body and eye colour, or builds a colour and mask texture
     * pair from the index arrays and registers both under new locations.
     */
    private static Tinta tinta(double[] cor, double[] olhos) {
        // Rounding to three decimals means colours that differ by less than 0.0005 per channel
        // share one cache entry.
        String k = String.format(Locale.ROOT, "%.3f,%.3f,%.3f|%.3f,%.3f,%.3f",
                cor[0], cor[1], cor[2], olhos[0], olhos[1], olhos[2]);
        Tinta t = TINTAS.get(k);
        if (t != null) return t;
        double[][] pal = TfDragao.paleta(cor, olhos);
        int n = texW * texH;
        int[] c = new int[n], m = new int[n];
        TfDragao.tingir(idxR, idxA, pal, c, m);
        NativeImage ic = new NativeImage(texW, texH, false);
        NativeImage im = new NativeImage(texW, texH, false);
        for (int y = 0; y < texH; y++)
            for (int x = 0; x < texW; x++) {
                int i = y * texW + x;
                ic.m_84988_(x, y, argbParaAbgr(c[i]));
                im.m_84988_(x, y, argbParaAbgr(m[i]));
            }
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        int id = seq++;
        ResourceLocation rc = ResourceLocation.fromNamespaceAndPath("dragonminez", "tf_dragao/tinta_" + id);
        ResourceLocation rm = ResourceLocation.fromNamespaceAndPath("dragonminez", "tf_dragao/mascara_" + id);
        DynamicTexture dc = new DynamicTexture(ic);
        DynamicTexture dm = new DynamicTexture(im);
        dc.m_117960_(false, false); // sem blur nem mipmap
        dm.m_117960_(false, false);
        tm.m_118495_(rc, dc);
        tm.m_118495_(rm, dm);
        t = new Tinta(rc, rm, pal);
        TINTAS.put(k, t);
        // cache em ordem de acesso: solta a tinta usada há mais tempo
        if (TINTAS.size() > MAX_TINTAS) {
            Iterator<Map.Entry<String, Tinta>> it = TINTAS.entrySet().iterator();
            Map.Entry<String, Tinta> velha = it.next();
            // After a put the new entry sits at the tail, so with more than six entries the head
            // is an older tint, whose textures are freed before removal.
            if (velha.getValue() != t) {
                tm.m_118513_(velha.getValue().cor());
                tm.m_118513_(velha.getValue().mascara());
                it.remove();
            }
        }
        return t;
    }

    /**
     * Swaps the red and blue bytes for NativeImage; for example, 0xFF102030 becomes 0xFF302010.
     */
    private static int argbParaAbgr(int argb) {
        int a = argb >>> 24;
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return (a << 24) | (b << 16) | (g << 8) | r;
    }

    /**
     * Parallel arrays: slot i of FILA and RELS belong to the same queued draw.
     */
    private static final TfDragao.Estado[] FILA = new TfDragao.Estado[MAX];
    private static final TravessiaFxDraw.Rel[] RELS = new TravessiaFxDraw.Rel[MAX];
    private static int nFila;
    private static Matrix4f vista;

    /**
     * Must be called each frame before fila, since desenhar sets vista back to null when it
     * finishes.
     */
    public static void comecar(Matrix4f m) {
        vista = m;
        nFila = 0;
    }

    public static void fila(TfDragao.Estado st, TravessiaFxDraw.Rel rel) {
        // Ignores the state when comecar has not run this frame or all four slots are full.
        if (vista == null || st == null || nFila >= MAX) return;
        FILA[nFila] = st;
        RELS[nFila] = rel;
        nFila++;
    }

    // ===== desenho =====
    private static final TfDragao.Malha MALHA = new TfDragao.Malha();
    /**
     * One shared builder and scratch arrays; each um call overwrites A, T and NV.
     */
    private static final BufferBuilder BB = new BufferBuilder(262144);
    private static VertexBuffer vbo;
    private static final double[] A = new double[9], T = new double[3];
    private static final Vector3f NV = new Vector3f();

    /**
     * Consumes the queue in order; the finally clears slots and vista even if loading or drawing
     * throws.
     */
    public static void desenhar() {
        int n = nFila;
        nFila = 0;
        // Clearing still runs here so an unused frame does not keep references to old states.
        if (n == 0 || vista == null) {
            limparFila(n);
            return;
        }
        try {
            if (!carregar()) return;
            // Chosen once per frame, so all queued dragons use the same path.
            boolean proprio = SHADER != null && !IrisCompat.isShaderPackInUse();
            for (int i = 0; i < n; i++) um(FILA[i], RELS[i], proprio);
        } finally {
            limparFila(n);
            vista = null;
        }
    }

    private static void limparFila(int n) {
        for (int i = 0; i < Math.min(n, MAX); i++) {
            FILA[i] = null;
            RELS[i] = null;
        }
    }

    /**
     * Fills A column by column with the images of the X, Y and Z axes and T with the image of the
     * origin, so a local point p maps to A·p + T.
     */
    private static void lerRel(TravessiaFxDraw.Rel rel) {
        double[] x = rel.dir(new double[]{1, 0, 0});
        double[] y = rel.dir(new double[]{0, 1, 0});
        double[] z = rel.dir(new double[]{0, 0, 1});
        double[] t = rel.ponto(new double[]{0, 0, 0});
        System.arraycopy(x, 0, A, 0, 3);
        System.arraycopy(y, 0, A, 3, 3);
        System.arraycopy(z, 0, A, 6, 3);
        System.arraycopy(t, 0, T, 0, 3);
    }

    /**
     * Builds one state's mesh, tints it and submits it through the shader path or the fallback
     * path chosen by proprio.
     */
    private static void um(TfDragao.Estado st, TravessiaFxDraw.Rel rel, boolean proprio) {
        int n = TfDragao.malha(st, geo, MALHA);
        if (n == 0) return;
        lerRel(rel);
        Tinta t = tinta(st.cor(), st.olhos());
        double[][] pal = t.pal();
        float[] P = MALHA.pos, N = MALHA.nor, UV = MALHA.uv;
        float[] K = MALHA.k;
        Matrix4f m = vista;
        Vector3f cima = m.transformDirection(new Vector3f(0.0F, 1.0F, 0.0F));
        // With dissolve 0.3 the cutoff is 0.7; with no dissolve it is 2.0.
        double corte = st.dissolve() > 0 ? (1.0 - st.dissolve()) : 2.0;
        double[] rec = st.rec();
        // An earlier build left open, for example by an exception, is ended and released so begin
        // can run.
        if (BB.m_85732_()) BB.m_231175_().m_231200_();
        BB.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        int quads = 0;
        for (int q = 0; q < n; q += 4) {
            // sem shader próprio, o dissolve e o recorte descartam o quad inteiro na CPU
            if (!proprio && K[q] > corte && K[q + 2] > corte) continue;
            // A quad is dropped only when all four corners lie inside the cut-out volume.
            if (!proprio && rec != null && dentroRec(rec, P, q) && dentroRec(rec, P, q + 1)
                    && dentroRec(rec, P, q + 2) && dentroRec(rec, P, q + 3)) continue;
            for (int v = q; v < q + 4; v++) {
                double px = P[v * 3], py = P[v * 3 + 1], pz = P[v * 3 + 2];
                double nx = N[v * 3], ny = N[v * 3 + 1], nz = N[v * 3 + 2];
                // Positions use A and T, while normals below use A only, because directions ignore
                // translation.
                float wx = (float) (A[0] * px + A[3] * py + A[6] * pz + T[0]);
                float wy = (float) (A[1] * px + A[4] * py + A[7] * pz + T[1]);
                float wz = (float) (A[2] * px + A[5] * py + A[8] * pz + T[2]);
                NV.set((float) (A[0] * nx + A[3] * ny + A[6] * nz),
                        (float) (A[1] * nx + A[4] * ny + A[7] * nz),
                        (float) (A[2] * nx + A[5] * ny + A[8] * nz));
                m.transformDirection(NV);
                // Packs the per-vertex dissolve key as an integer for the shader: K = 0.5 gives
                // round(0.55 × 10000) = 5500, and K = 0 gives 500.
                int kInt = (int) Math.round((K[v] + 0.05) * 10000.0);
                if (proprio) BB.m_252986_(m, wx, wy, wz).m_85950_(1, 1, 1, 1).m_7421_(UV[v * 2], UV[v * 2 + 1])
                        .m_7122_(kInt, 0).m_85969_(15728880).m_5601_(NV.x, NV.y, NV.z).m_5752_();
                else {
                    // Maps the light dot product from [-1, 1] to [0, 1].
                    double nl = (NV.x * LUZ[0] + NV.y * LUZ[1] + NV.z * LUZ[2]) * 0.5 + 0.5;
                    // Three cel bands: a normal along LUZ gives nl = 1 and full brightness, and a
                    // perpendicular normal gives nl = 0.5, which falls in the 0.82 band.
                    double d = nl > 0.72 ? 1.0 : (nl > 0.42 ? 0.82 : 0.66);
                    // Glow adds 0.16 per unit of brilho, capped at 1; the darkest band with brilho
                    // 1 gives 0.82.
                    float k = (float) Math.min(1.0, d + 0.16 * st.brilho());
                    // Every vertex gets the same view-space up normal, since the shading is
                    // already in the vertex colour.
                    BB.m_252986_(m, wx, wy, wz).m_85950_(k, k, k, 1).m_7421_(UV[v * 2], UV[v * 2 + 1])
                            .m_86008_(OverlayTexture.f_118083_).m_85969_(15728880)
                            .m_5601_(cima.x, cima.y, cima.z).m_5752_();
                }
            }
            quads++;
        }

        // The builder must still be ended so the next um can begin; nothing is drawn.
        if (quads == 0) {
            BB.m_231175_().m_231200_();
            return;
        }
        // The fallback hands the buffer to a render type keyed to the tinted colour texture.
        if (!proprio) {
            RenderType.m_110458_(t.cor()).m_276775_(BB, VertexSorting.f_276450_);
            return;
        }
        BufferBuilder.RenderedBuffer buf = BB.m_231175_();
        // Created on first use and closed by soltarTudo; each dragon re-uploads its mesh into it.
        if (vbo == null) vbo = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
        vbo.m_85921_();
        vbo.m_231221_(buf);
        ShaderInstance s = SHADER;
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        // Sampler 0 gets the tinted colour and sampler 1 gets the mask.
        RenderSystem.setShaderTexture(0, tm.m_118506_(t.cor()).m_117963_());
        RenderSystem.setShaderTexture(1, tm.m_118506_(t.mascara()).m_117963_());
        Matrix4f mv = RenderSystem.getModelViewMatrix();
        Matrix4f proj = RenderSystem.getProjectionMatrix();
        try {
            u3(s, "Luz", LUZ);
            u3(s, "Borda", pal[6]);
            u3(s, "Faixa", pal[6]);
            u1(s, "Forca", st.brilho());
            u1(s, "Tempo", st.tempo());
            u1(s, "Dissolve", st.dissolve());
            if (rec != null) {
                // recorte levado ao espaço da vista
                Vector3f rc = m.transformPosition(new Vector3f(
                        (float) (A[0] * rec[0] + A[3] * rec[1] + A[6] * rec[2] + T[0]),
                        (float) (A[1] * rec[0] + A[4] * rec[1] + A[7] * rec[2] + T[1]),
                        (float) (A[2] * rec[0] + A[5] * rec[1] + A[8] * rec[2] + T[2])));
                Vector3f rd = m.transformDirection(new Vector3f(
                        (float) (A[0] * rec[3] + A[3] * rec[4] + A[6] * rec[5]),
                        (float) (A[1] * rec[3] + A[4] * rec[4] + A[7] * rec[5]),
                        (float) (A[2] * rec[3] + A[5] * rec[4] + A[8] * rec[5])));
                s.m_173356_("RecCentro").m_5889_(rc.x, rc.y, rc.z);
                s.m_173356_("RecDir").m_5889_(rd.x, rd.y, rd.z);
                s.m_173356_("RecParam").m_5805_((float) rec[6], (float) rec[7], (float) rec[8], (float) rec[9]);
            } else {
                // A fourth component of 1 with zero sizes is what the shader receives when there
                // is no cut-out.
                s.m_173356_("RecParam").m_5805_(0.0F, 0.0F, 0.0F, 1.0F);
            }
            RenderSystem.enableDepthTest();
            RenderSystem.disableCull();
            // passe opaco
            ChampionsBlend.prime(() -> s);
            RenderSystem.disableBlend();
            RenderSystem.depthMask(true);
            u1(s, "Modo", 0.0);
            u1(s, "Infla", 0.0);
            vbo.m_253207_(mv, proj, s);
            // passe aditivo, levemente inflado
            ChampionsBlend.additive(() -> s);
            RenderSystem.depthMask(false);
            u1(s, "Modo", 2.0);
            u1(s, "Infla", 0.03);
            u3(s, "CorPasse", pal[5]);
            u1(s, "Forca", 0.5 * st.brilho());
            vbo.m_253207_(mv, proj, s);
        } finally {
            // Restores depth writes, unbinds the buffer and resets the blend state even if a
            // uniform lookup throws.
            RenderSystem.depthMask(true);
            VertexBuffer.m_85931_();
            GalacticDraw.restaurar();
            ChampionsBlend.restoreVanillaCache();
            RenderSystem.blendFunc(770, 771);
            RenderSystem.disableBlend();
        }
    }

    /** esfera (rec[8] == 2) ou cilindro ao longo de rec[3..5] com altura rec[7] e raio rec[6]. */
    private static boolean dentroRec(double[] rec, float[] P, int v) {
        // Offsets the vertex from the volume centre rec[0..2].
        double x = P[v * 3] - rec[0], y = P[v * 3 + 1] - rec[1], z = P[v * 3 + 2] - rec[2];
        if (rec[8] == 2) return x * x + y * y + z * z < rec[6] * rec[6];
        // h is the distance along the axis only when rec[3..5] has unit length; with centre 0,
        // axis (0,1,0), height 2 and radius 1, the point (0.5, 1, 0) gives h = 1 and a squared
        // radial distance of 0.25, so it is inside.
        double h = x * rec[3] + y * rec[4] + z * rec[5];
        double rx = x - h * rec[3], ry = y - h * rec[4], rz = z - h * rec[5];
        return h >= 0 && h < rec[7] && rx * rx + ry * ry + rz * rz < rec[6] * rec[6];
    }

    /**
     * Sets a float uniform by name; every uniform name used here must exist in the shader.
     */
    private static void u1(ShaderInstance s, String nome, double v) {
        s.m_173356_(nome).m_5985_((float) v);
    }

    /**
     * Sets a three-component uniform from the first three entries of v.
     */
    private static void u3(ShaderInstance s, String nome, double[] v) {
        s.m_173356_(nome).m_5889_((float) v[0], (float) v[1], (float) v[2]);
    }
}
