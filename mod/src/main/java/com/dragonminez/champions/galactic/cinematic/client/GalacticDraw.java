/*
 * Generates soft sprite textures at runtime and draws the galactic effects as camera-facing
 * textured quads (Quads) or width-controlled ribbons (Fitas), with the blend and depth state for
 * both. Shader handles arrive asynchronously through the registration callback and may stay null,
 * so Fitas checks for the ribbon shader at both begin and draw time and falls back to a plain
 * colour shader. Each batcher follows the same order: comecar opens its own buffer, the add
 * methods append geometry and count it, and desenhar finishes, uploads or discards it. Callers
 * reset render state with restaurar afterwards.
 */
package com.dragonminez.champions.galactic.cinematic.client;

import com.dragonminez.Env;
import com.dragonminez.LogUtil;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GalacticDraw {

    private GalacticDraw() {
    }

    @SubscribeEvent
    public static void shaders(RegisterShadersEvent e) {
        // Each shader is created and registered in its own try, so one failing to load is logged
        // and skipped without stopping the others.
        for (String nome : new String[]{"galactic_vortex", "galactic_glass", "galactic_fita"}) {
            try {
                // The glass shader uses a different vertex layout from the other two; the format
                // passed here must match what that shader's program expects.
                VertexFormat fmt = nome.equals("galactic_glass") ? DefaultVertexFormat.f_85820_ : DefaultVertexFormat.f_85818_;
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("dragonminez", nome), fmt),
                        s -> {
                            // The callback stores the loaded instance by name; any name other than
                            // glass or fita ends up in vortex.
                            if (nome.equals("galactic_glass")) glass = s;
                            else if (nome.equals("galactic_fita")) fita = s;
                            else vortex = s;
                        });
            } catch (IOException | RuntimeException falha) {
                LogUtil.error(Env.CLIENT, "Could not register galactic shader {}: {}", nome, falha.toString());
            }
        }
    }

    /**
     * These stay null until registration succeeds, and callers test for null before using them.
     */
    public static ShaderInstance vortex;
    public static ShaderInstance glass;
    public static ShaderInstance fita;

    public static final ResourceLocation PONTO = ResourceLocation.fromNamespaceAndPath("dragonminez", "galactic/ponto");
    public static final ResourceLocation BRILHO = ResourceLocation.fromNamespaceAndPath("dragonminez", "galactic/brilho");
    public static final ResourceLocation RISCO = ResourceLocation.fromNamespaceAndPath("dragonminez", "galactic/risco");
    public static final ResourceLocation ESTRELA = ResourceLocation.fromNamespaceAndPath("dragonminez", "galactic/estrela");
    public static final ResourceLocation VEU = ResourceLocation.fromNamespaceAndPath("dragonminez", "galactic/veu");

    public static final ResourceLocation REDEMOINHO =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/cosmos/invasao_redemoinho.png");

    /**
     * Set before the textures are built, so garantirTexturas creates and registers them at most
     * once.
     */
    private static boolean texturas;
    /**
     * Read by prof every time a blend mode is applied; when true, the effects draw over everything
     * without depth testing.
     */
    public static boolean semProfundidade;

    /**
     * Lets callers build the textures ahead of the first draw instead of during it.
     */
    public static void aquecer() { garantirTexturas(); }

    static void garantirTexturas() {
        if (texturas) return;
        texturas = true;
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        tm.m_118495_(PONTO, linear(radial(32, 0F, 2.2F)));
        tm.m_118495_(BRILHO, linear(brilho(256, 0.06F)));
        tm.m_118495_(RISCO, linear(brilho(256, 0.02F)));
        tm.m_118495_(ESTRELA, linear(estrela(256)));
        tm.m_118495_(VEU, linear(veu(256)));
    }

    /**
     * Wraps the image in a dynamic texture and sets its two filtering flags before it is
     * registered.
     */
    private static DynamicTexture linear(NativeImage img) {
        DynamicTexture t = new DynamicTexture(img);
        t.m_117960_(true, false);
        return t;
    }

    // Alpha with a small per-pixel hash dither to avoid banding in soft gradients.
    private static int alfaPontilhado(double a, int x, int y) {
        // Zero or negative alpha returns 0 with no dither, so fully transparent pixels never pick
        // up stray noise.
        if (a <= 0) return 0;
        int h = x * 374761393 + y * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        // The dither adds an offset in [-0.5, 0.5) before rounding; for a = 0.5 the raw 127.5
        // rounds to either 127 or 128 depending on the pixel, which breaks up banding.
        return (int) Math.max(0L, Math.min(255L, Math.round(a * 255.0 + ((h & 0xFFFF) / 65536.0 - 0.5))));
    }

    private static NativeImage veu(int n) {
        NativeImage img = new NativeImage(n, n, true);
        // The alpha goes in the top byte and the colour bits are all set to white, so tint comes
        // entirely from vertex colour.
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            float dx = (x + 0.5f) / n * 2f - 1f;
            float dy = (y + 0.5f) / n * 2f - 1f;
            float r = (float) Math.sqrt(dx * dx + dy * dy);
            // Radius is normalised so 0 is the centre and 1 the edge midpoint; u runs 0 to 1
            // across the outer band from 0.35 to 1.
            float u = Math.max(0f, Math.min(1f, (r - 0.35f) / 0.65f));
            // An inverted smoothstep: fully opaque inside radius 0.35 and zero at and beyond 1
            // (including corners); r = 0.675 gives u = 0.5 and a = 0.5.
            float a = 1f - (u * u * (3f - 2f * u));
            img.m_84988_(x, y, (alfaPontilhado(a, x, y) << 24) | 0xFFFFFF);
        }
        return img;
    }

    private static NativeImage radial(int n, float nucleo, float exp) {
        NativeImage img = new NativeImage(n, n, true);
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            float dx = (x + .5f) / n * 2f - 1f, dy = (y + .5f) / n * 2f - 1f;
            // This is the squared distance, so the falloff exponent acts on 1 - d².
            float r = dx * dx + dy * dy;
            float a = r >= 1f ? 0f : (float) Math.pow(1f - r, exp);
            float w = r >= 1f ? 0f : (float) Math.pow(1f - r, 8.0);
            // Grey brightness goes from 255 at the centre down to round(191.25) = 191 near the
            // edge, giving the dot a slightly hotter core.
            int v = Math.min(255, Math.round(255f * (0.75f + 0.25f * w)));
            img.m_84988_(x, y, (Math.round(a * 255f) << 24) | (v << 16) | (v << 8) | v);
        }
        return img;
    }

    private static NativeImage brilho(int n, float nucleo) {
        NativeImage img = new NativeImage(n, n, true);
        // Alpha stops given as pairs of distance and alpha; the list has to stay in ascending
        // distance, which holds while nucleo is below 0.25 (the callers pass 0.06 and 0.02).
        float[][] paradas = {{0f, 1f}, {nucleo, 0.85f}, {0.25f, 0.22f}, {0.60f, 0.05f}, {1f, 0f}};
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            float d = (float) Math.hypot((x + .5f) / n * 2f - 1f, (y + .5f) / n * 2f - 1f);
            float a = 0f;
            // Linear interpolation between the first stop whose distance reaches d and the one
            // before it; for nucleo = 0.06 and d = 0.155, u = 0.5 and a = 0.85 + (0.22 - 0.85) *
            // 0.5 = 0.535.
            for (int i = 1; i < paradas.length; i++) {
                if (d <= paradas[i][0]) {
                    float u = (d - paradas[i - 1][0]) / (paradas[i][0] - paradas[i - 1][0]);
                    a = paradas[i - 1][1] + (paradas[i][1] - paradas[i - 1][1]) * u;
                    break;
                }
            }
            // Corner pixels with d > 1 match no stop and keep a = 0.
            img.m_84988_(x, y, (alfaPontilhado(Math.max(0f, Math.min(1f, a)), x, y) << 24) | 0xFFFFFF);
        }
        return img;
    }

    private static NativeImage estrela(int n) {
        NativeImage img = new NativeImage(n, n, true);
        float c = n / 2f;
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            float dx = (x + 0.5f - c) / c, dy = (y + 0.5f - c) / c;
            float d = (float) Math.hypot(dx, dy);
            // Round core: alpha 1 at the centre, falling to 0 at d = 0.35.
            float nucleo = d < 0.35f ? (float) Math.pow(1f - d / 0.35f, 1.6) : 0f;
            // h and v are thin ellipses along the x and y axes, reaching out to |d| < 0.95 with a
            // half-thickness of 0.022, which forms the cross-shaped spikes.
            float h = Math.max(0f, 1f - (dx * dx / 0.9025f + dy * dy / 0.000484f));
            float v = Math.max(0f, 1f - (dx * dx / 0.000484f + dy * dy / 0.9025f));
            // Each spike is thinned across its width by the square root and fades linearly along
            // its length toward the border.
            float esp = (float) (Math.sqrt(h) * (1f - Math.abs(dx)) + Math.sqrt(v) * (1f - Math.abs(dy)));
            // Where core and spikes overlap, the sum is capped at full opacity.
            float a = Math.min(1f, nucleo + esp * 0.95f);
            img.m_84988_(x, y, (Math.round(a * 255f) << 24) | 0xFFFFFF);
        }
        return img;
    }

    /**
     * Packed 0xRRGGBB channel to [0, 1]; for 0xFF8000, r = 1, g ≈ 0.502 and b = 0.
     */
    public static float r(int c) { return ((c >> 16) & 0xFF) / 255f; }
    public static float g(int c) { return ((c >> 8) & 0xFF) / 255f; }
    public static float b(int c) { return (c & 0xFF) / 255f; }

    /**
     * The shader call happens only when one is given; the blend state is set either way.
     */
    static void misturar(ShaderInstance s, boolean aditivoMix) {
        if (s != null) s.m_173363_();
        if (aditivoMix) aditivo();
        else normal();
    }

    public static void aditivo() {
        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE
        RenderSystem.blendFunc(770, 1);
        // Depth writes stay off in both modes, so overlapping translucent layers do not hide one
        // another, and culling is off so quads show from either side.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        prof();
    }

    public static void normal() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        prof();
    }

    static void prof() {
        if (semProfundidade) {
            RenderSystem.disableDepthTest();
            // With the depth test off, only the depth writes matter here, and they stay disabled.
            RenderSystem.depthMask(false);
        } else {
            RenderSystem.enableDepthTest();
        }
    }

    /**
     * Puts blend, depth and culling back to the defaults; call after each group of effect draws.
     */
    public static void restaurar() {
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
    }

    /**
     * Batches billboards: every sprite is a quad built in the plane spanned by the right and up
     * vectors given to comecar.
     */
    public static final class Quads {
        private final BufferBuilder proprio = new BufferBuilder(32768);
        private BufferBuilder b;
        private Matrix4f m;
        private Vector3f dirX, dirY;
        private int n;

        public void comecar(Matrix4f matriz, Vector3f direita, Vector3f cima) {
            // A buffer left building by an earlier batch that was never drawn is ended and
            // discarded, so the new batch starts empty.
            if (proprio.m_85732_()) proprio.m_231175_().m_231200_();
            b = proprio;
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            m = matriz;
            dirX = direita;
            dirY = cima;
            n = 0;
        }

        public void ponto(double[] p, float r, float g, float bl, float a, double tam) {
            sprite(p, tam, tam, 0f, r, g, bl, a);
        }

        public void sprite(double[] p, double w, double h, float rot, float r, float g, float bl, float a) {
            // Nearly invisible sprites are skipped and not counted, so an all-skipped batch leaves
            // n at 0 and desenhar discards it.
            if (a <= 0.002f) return;
            float c = (float) Math.cos(rot), s = (float) Math.sin(rot);
            float hw = (float) w / 2f, hh = (float) h / 2f;
            // Corners go in counter-clockwise order with UV (0,1), (1,1), (1,0), (0,0), so v = 0
            // is at the top edge (+h/2 along up).
            canto(p, -hw, -hh, 0f, 1f, c, s, r, g, bl, a);
            canto(p, hw, -hh, 1f, 1f, c, s, r, g, bl, a);
            canto(p, hw, hh, 1f, 0f, c, s, r, g, bl, a);
            canto(p, -hw, hh, 0f, 0f, c, s, r, g, bl, a);
            n++;
        }

        private void canto(double[] p, float qx, float qy, float u, float v, float c, float s,
                           float r, float g, float bl, float a) {
            // Rotates the offset by rot radians inside the billboard plane; with rot = 0 and w =
            // 2, the corners sit one unit along ±right.
            float x = qx * c - qy * s, y = qx * s + qy * c;
            b.m_252986_(m, (float) p[0] + dirX.x() * x + dirY.x() * y,
                    (float) p[1] + dirX.y() * x + dirY.y() * y,
                    (float) p[2] + dirX.z() * x + dirY.z() * y)
                    .m_7421_(u, v).m_85950_(r, g, bl, Math.min(1f, a)).m_5752_();
        }

        public void desenhar(ResourceLocation textura, boolean aditivoMix) {
            if (b == null) return;
            BufferBuilder.RenderedBuffer buf = b.m_231175_();
            // Clearing b makes a second desenhar a no-op until comecar runs again.
            b = null;
            if (n == 0) {
                buf.m_231200_();
                return;
            }
            // Textures are built lazily here, so a draw is possible without calling aquecer first.
            garantirTexturas();
            RenderSystem.setShader(GameRenderer::m_172820_);
            RenderSystem.setShaderTexture(0, textura);
            misturar(GameRenderer.m_172820_(), aditivoMix);
            BufferUploader.m_231202_(buf);
        }
    }

    /**
     * Batches ribbons along point lists given relative to the camera, which sits at the origin.
     * Each sample is widened sideways to face the viewer.
     */
    public static final class Fitas {
        private final BufferBuilder proprio = new BufferBuilder(65536);
        private BufferBuilder b;
        private Matrix4f m;
        private double[] olho;
        private double porPx;
        private int n;
        private boolean perfil;

        public void comecar(Matrix4f matriz, double[] olho, double porPx) {
            if (proprio.m_85732_()) proprio.m_231175_().m_231200_();
            // The vertex layout depends on whether the ribbon shader exists now; desenhar checks
            // again because it must match when drawing.
            perfil = GalacticDraw.fita != null;
            b = proprio;
            b.m_166779_(VertexFormat.Mode.TRIANGLES,
                    perfil ? DefaultVertexFormat.f_85818_ : DefaultVertexFormat.f_85815_);
            m = matriz;
            this.olho = olho;
            this.porPx = porPx;
            n = 0;
        }

        /**
         * Scratch arrays reused across calls and grown by doubling: six coordinates (left and
         * right edge) and one alpha per sample.
         */
        private double[] lados = new double[96];
        private float[] alfas = new float[16];

        public void fita(double[][] pts, F larg, F alfa, float r, float g, float bl, boolean fechada, boolean dura) {
            int N = pts.length;
            if (N < 2) return;
            // A closed ribbon emits one extra sample that repeats point 0 to close the loop.
            int tot = fechada ? N + 1 : N;
            if (lados.length < tot * 6) lados = new double[Math.max(tot * 6, lados.length * 2)];
            if (alfas.length < tot) alfas = new float[Math.max(tot, alfas.length * 2)];
            double[] L = lados;
            float[] al = alfas;
            for (int k = 0; k < tot; k++) {
                int i = k % N;
                // Neighbours wrap for closed ribbons and clamp at the ends for open ones, so
                // endpoints use a one-sided difference; with N = 4 closed, k = 4 uses pts[3] and
                // pts[1].
                double[] a = pts[fechada ? (i - 1 + N) % N : Math.max(0, i - 1)];
                double[] c = pts[fechada ? (i + 1) % N : Math.min(N - 1, i + 1)];
                double[] p = pts[i];
                double sx = c[0] - a[0], sy = c[1] - a[1], sz = c[2] - a[2];
                double lt = Math.sqrt(sx * sx + sy * sy + sz * sz);
                // Coincident neighbours give a zero tangent; dividing by 1 keeps it zero instead
                // of NaN, which then triggers the fallback side below.
                if (lt == 0) lt = 1;
                double tx = sx / lt, ty = sy / lt, tz = sz / lt;
                // Points are camera-relative, so the negated position is the direction from the
                // point to the eye.
                double vx = p[0] * -1.0, vy = p[1] * -1.0, vz = p[2] * -1.0;
                double dist = Math.sqrt(vx * vx + vy * vy + vz * vz);
                double kv = 1.0 / Math.max(1e-6, dist);
                double ux = vx * kv, uy = vy * kv, uz = vz * kv;
                // Side direction: tangent crossed with the direction to the camera.
                double qx = ty * uz - tz * uy, qy = tz * ux - tx * uz, qz = tx * uy - ty * ux;
                double ls = Math.sqrt(qx * qx + qy * qy + qz * qz);
                // When the tangent points at the camera the cross product vanishes, and world up
                // is used as the side direction.
                if (ls < 1e-5) {
                    qx = 0;
                    qy = 1;
                    qz = 0;
                } else {
                    double ks = 1.0 / ls;
                    qx *= ks;
                    qy *= ks;
                    qz *= ks;
                }
                // Width and alpha come from the callbacks by the original point index, so the
                // closing sample reuses index 0.
                double w = larg.em(i), a0 = alfa.em(i);
                // Keep at least one pixel wide, fading alpha instead of shrinking further.
                double wMin = porPx * dist;
                if (w < wMin && w > 0) {
                    a0 *= w / wMin;
                    w = wMin;
                }
                double h0 = -w * 0.5, h1 = w * 0.5;
                int o = k * 6;
                L[o] = p[0] + qx * h0;
                L[o + 1] = p[1] + qy * h0;
                L[o + 2] = p[2] + qz * h0;
                L[o + 3] = p[0] + qx * h1;
                L[o + 4] = p[1] + qy * h1;
                L[o + 5] = p[2] + qz * h1;
                al[k] = (float) Math.max(0, Math.min(1, a0));
            }
            // With the shader, each segment is two triangles across the full width; UV u carries
            // the side (-1 or 1) and v the hardness flag for the shader to shape the profile.
            if (perfil) {
                float d = dura ? 1f : 0f;
                for (int k = 0; k < tot - 1; k++) {
                    int o = k * 6, o1 = o + 6;
                    vtxL(L[o], L[o + 1], L[o + 2], -1, d, r, g, bl, al[k]);
                    vtxL(L[o1], L[o1 + 1], L[o1 + 2], -1, d, r, g, bl, al[k + 1]);
                    vtxL(L[o1 + 3], L[o1 + 4], L[o1 + 5], 1, d, r, g, bl, al[k + 1]);
                    vtxL(L[o], L[o + 1], L[o + 2], -1, d, r, g, bl, al[k]);
                    vtxL(L[o1 + 3], L[o1 + 4], L[o1 + 5], 1, d, r, g, bl, al[k + 1]);
                    vtxL(L[o + 3], L[o + 4], L[o + 5], 1, d, r, g, bl, al[k]);
                    n += 6;
                }
                return;
            }
            // Without the shader, the profile is built in geometry: alpha is zero at both edges
            // and full on the centre line.
            double[][] esq = new double[tot][], dir = new double[tot][], cen = new double[tot][];
            for (int k = 0; k < tot; k++) {
                int o = k * 6;
                esq[k] = new double[]{L[o], L[o + 1], L[o + 2]};
                dir[k] = new double[]{L[o + 3], L[o + 4], L[o + 5]};
                cen[k] = pts[k % N];
            }
            for (int k = 0; k < tot - 1; k++) {
                if (dura) {
                    // A hard ribbon has a solid core out to 0.55 of each half-width and fades only
                    // in the outer bands; for w = 1 the core spans ±0.275.
                    double[] e0 = GalacticRift.lerp(cen[k], esq[k], 0.55), e1 = GalacticRift.lerp(cen[k + 1], esq[k + 1], 0.55);
                    double[] d0 = GalacticRift.lerp(cen[k], dir[k], 0.55), d1 = GalacticRift.lerp(cen[k + 1], dir[k + 1], 0.55);
                    quad(esq[k], esq[k + 1], e1, e0, 0, 0, al[k + 1], al[k], r, g, bl);
                    quad(e0, e1, d1, d0, al[k], al[k + 1], al[k + 1], al[k], r, g, bl);
                    quad(d0, d1, dir[k + 1], dir[k], al[k], al[k + 1], 0, 0, r, g, bl);
                } else {
                    quad(esq[k], esq[k + 1], cen[k + 1], cen[k], 0, 0, al[k + 1], al[k], r, g, bl);
                    quad(cen[k], cen[k + 1], dir[k + 1], dir[k], al[k], al[k + 1], 0, 0, r, g, bl);
                }
            }
        }

        /**
         * Splits the quad into triangles v0-v1-v2 and v0-v2-v3, since the buffer is in triangle
         * mode.
         */
        private void quad(double[] v0, double[] v1, double[] v2, double[] v3,
                          float a0, float a1, float a2, float a3, float r, float g, float bl) {
            vtx(v0, r, g, bl, a0);
            vtx(v1, r, g, bl, a1);
            vtx(v2, r, g, bl, a2);
            vtx(v0, r, g, bl, a0);
            vtx(v2, r, g, bl, a2);
            vtx(v3, r, g, bl, a3);
            n += 6;
        }

        private void vtx(double[] p, float r, float g, float b, float a) {
            this.b.m_252986_(m, (float) p[0], (float) p[1], (float) p[2]).m_85950_(r, g, b, a).m_5752_();
        }

        private void vtxL(double x, double y, double z, float lado, float dureza,
                          float r, float g, float b, float a) {
            this.b.m_252986_(m, (float) x, (float) y, (float) z).m_85950_(r, g, b, a)
                    .m_7421_(lado, dureza).m_5752_();
        }

        /**
         * Additive blending is the default for ribbons.
         */
        public void desenhar() {
            desenhar(true);
        }

        public void desenhar(boolean aditivoMix) {
            if (b == null) return;
            BufferBuilder.RenderedBuffer buf = b.m_231175_();
            b = null;
            // Discarded when nothing was added, or when the buffer was built for the ribbon shader
            // but that shader is now null, since the other shader's layout would not match.
            if (n == 0 || (perfil && GalacticDraw.fita == null)) {
                buf.m_231200_();
                return;
            }
            ShaderInstance s = perfil ? GalacticDraw.fita : GameRenderer.m_172811_();
            RenderSystem.setShader(() -> s);
            misturar(s, aditivoMix);
            BufferUploader.m_231202_(buf);
        }

        /**
         * Per-sample value lookup, called with the index into the points array.
         */
        public interface F {
            double em(int i);
        }
    }
}
