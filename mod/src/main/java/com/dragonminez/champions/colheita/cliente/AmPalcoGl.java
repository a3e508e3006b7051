/*
 * Drives the stage's own OpenGL drawing: it registers five shaders into static fields, sets blend
 * modes, builds quad meshes on the CPU and uploads them to VBOs, and paints textures pixel by
 * pixel or with Graphics2D before uploading them with mipmaps. Meshes go from MalhaB's vertex
 * calls through enviar into a Malha, which desenhar or desenharInst draws with a shader prepared
 * by opaco, alfa, premult or aditivo. Textures can be requested early with pedir or pedirJava2D,
 * which paint on a background executor, and are collected later by textura or texturaJava2D on the
 * render thread. Uploaded meshes and textures stay in static collections until soltarMalhas and
 * soltarTexturas release them together.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.IntToDoubleFunction;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

/**
 * Render GL proprio do palco: shaders, malhas em VBO e texturas pintadas em CPU.
 */
@SuppressWarnings("removal")
public final class AmPalcoGl {

    /**
     * Only static members and nested types; never instantiated.
     */
    private AmPalcoGl() {
    }

    /**
     * Namespace for the shader locations and for the texture locations built in enviarTextura.
     */
    public static final String MOD = "dragonminez";

    /**
     * Filled by the registration callbacks and null when a shader failed to load; u, desenhar and
     * desenharInst return early on a null shader, so a missing shader skips its piece instead of
     * failing.
     */
    public static volatile ShaderInstance CEU;
    public static volatile ShaderInstance SOLIDO;
    public static volatile ShaderInstance NUVEM;
    public static volatile ShaderInstance VEU;
    public static volatile ShaderInstance SPRITE;

    /** Se um shader nao carrega, o alvo recebe null e o erro vai para o log. */
    public static void registrar(RegisterShadersEvent e, String nome, VertexFormat formato, Consumer<ShaderInstance> alvo) {
        // Both building the ShaderInstance and registering it sit inside the try, so a failure in
        // either step ends in the catch.
        try {
            e.registerShader(new ShaderInstance(e.getResourceProvider(), new ResourceLocation(MOD, nome), formato), alvo);
        } catch (IOException | RuntimeException falha) {
            // Setting null matters on a reload: a previously loaded instance is not left in the
            // field after its replacement failed.
            alvo.accept(null);
            AmCliente.LOG.error("[Amanhecer] palco: o shader {} não carregou (a peça fica de fora): {}", nome, falha.toString());
        }
    }

    /**
     * Listens on the mod event bus, on the client side only.
     */
    @Mod.EventBusSubscriber(modid = MOD, bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {

        private Shaders() {
        }

        @SubscribeEvent
        public static void registrarAmPalcoGl(RegisterShadersEvent e) {
            // The first three shaders use the same vertex format that enviar writes into every
            // VBO, so they can draw Malha meshes directly.
            registrar(e, "am_palco_ceu", DefaultVertexFormat.f_85811_, s -> CEU = s);
            registrar(e, "am_palco_solido", DefaultVertexFormat.f_85811_, s -> SOLIDO = s);
            registrar(e, "am_palco_nuvem", DefaultVertexFormat.f_85811_, s -> NUVEM = s);
            registrar(e, "am_palco_veu", DefaultVertexFormat.f_85817_, s -> VEU = s);
            registrar(e, "am_palco_sprite", DefaultVertexFormat.f_85818_, s -> SPRITE = s);
            // Runs once all five registration calls have returned, whatever their outcome.
            AmPalco.recarregou();
        }
    }

    /** Seta um uniform do shader por nome. Sem shader, nada acontece. */
    public static void u(ShaderInstance s, String nome, float... v) {
        if (s == null) return;
        AbstractUniform x = s.m_173356_(nome);
        // Only 1 to 4 values set anything; any other count leaves the uniform untouched. For
        // example, u(s, "Cor", 1, 0, 0) sets a three-component value.
        switch (v.length) {
            case 1 -> x.m_5985_(v[0]);
            case 2 -> x.m_7971_(v[0], v[1]);
            case 3 -> x.m_5889_(v[0], v[1], v[2]);
            case 4 -> x.m_5805_(v[0], v[1], v[2], v[3]);
            default -> { }
        }
    }

    /**
     * Reads the first three entries only and narrows each double to float.
     */
    public static void u(ShaderInstance s, String nome, double[] v3) {
        u(s, nome, (float) v3[0], (float) v3[1], (float) v3[2]);
    }

    public static void u(ShaderInstance s, String nome, Matrix4f m) {
        if (s != null) s.m_173356_(nome).m_5679_(m);
    }

    /**
     * The blend state is set after the prime call, so it is what stays in force when the returned
     * shader draws.
     */
    public static ShaderInstance opaco(ShaderInstance s) {
        ShaderInstance x = ChampionsBlend.prime(() -> s);
        RenderSystem.disableBlend();
        return x;
    }

    /**
     * Straight alpha blending for colour; the alpha channel accumulates as srcA + dstA*(1-srcA).
     */
    public static ShaderInstance alfa(ShaderInstance s) {
        ShaderInstance x = ChampionsBlend.prime(() -> s);
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        return x;
    }

    /** Blend para cor pre-multiplicada pelo alfa. */
    public static ShaderInstance premult(ShaderInstance s) {
        ShaderInstance x = ChampionsBlend.prime(() -> s);
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        return x;
    }

    /**
     * Colour is added onto the target scaled by source alpha, while the ZERO/ONE alpha factors
     * leave the target's alpha unchanged.
     */
    public static ShaderInstance aditivo(ShaderInstance s) {
        ShaderInstance x = ChampionsBlend.prime(() -> s);
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ZERO,
                GlStateManager.DestFactor.ONE);
        return x;
    }

    /**
     * Troca os planos perto/longe da projecao. Sem termo de perspectiva, monta uma nova projecao
     * pelo FOV lido e pela proporcao da janela.
     */
    public static Matrix4f comPlanos(Matrix4f proj, float perto, float longe) {
        // These are the depth-row terms of an OpenGL perspective: (f+n)/(n-f) and 2fn/(n-f). With
        // perto 0.05 and longe 1000, a is about -1.0001 and b about -0.1.
        float a = (longe + perto) / (perto - longe);
        float b = 2f * longe * perto / (perto - longe);
        // The three w-row entries are all near zero when the matrix has no perspective divide, so
        // the depth terms cannot be rescaled from them.
        if (Math.abs(proj.m03()) + Math.abs(proj.m13()) + Math.abs(proj.m23()) < 1e-4f) {
            // The aspect is width over height, with the height floored at 1 so a zero-height
            // window does not divide by zero.
            Window janela = Minecraft.m_91087_().m_91268_();
            return new Matrix4f().setPerspective((float) Math.toRadians(fovDe(proj)),
                    (float) janela.m_85441_() / Math.max(1, janela.m_85442_()), perto, longe);
        }
        // Keeps the x and y rows and rewrites the depth row as -a times the w row plus b in the
        // last column. For a plain perspective (m23 = -1, m33 = 0) this yields m22 = a and m32 =
        // b; determineProperties then recomputes the cached flags after the direct element writes.
        return new Matrix4f(proj).m02(-a * proj.m03()).m12(-a * proj.m13()).m22(-a * proj.m23())
                .m32(-a * proj.m33() + b).determineProperties();
    }

    /** Campo de visao vertical, em graus, lido da projecao (70 se ela for degenerada). */
    public static double fovDe(Matrix4f proj) {
        // Length of the first three entries of the second row, which equals 1/tan(fov/2) for a
        // perspective and does not change when a rotation is multiplied in on the right. For m11 =
        // 1.428, atan(0.700) is 35 degrees, giving 70.
        double b = Math.sqrt((double) proj.m01() * proj.m01() + (double) proj.m11() * proj.m11()
                + (double) proj.m21() * proj.m21());
        return b > 1e-6 ? Math.toDegrees(2 * Math.atan(1.0 / b)) : 70;
    }

    /** Malha ja enviada a um VBO; {@link #vertices} e quantos vertices ela desenha. */
    public static final class Malha {
        /**
         * Owned by this Malha and closed by fechar.
         */
        public final VertexBuffer vbo;
        /**
         * At least 4, because enviar uploads a degenerate quad for an empty builder.
         */
        public final int vertices;
        public final String nome;

        Malha(String nome, VertexBuffer vbo, int vertices) {
            this.nome = nome;
            this.vbo = vbo;
            this.vertices = vertices;
        }

        /**
         * A RuntimeException on close is swallowed so soltarMalhas can go on closing the remaining
         * meshes.
         */
        public void fechar() {
            try {
                vbo.close();
            } catch (RuntimeException ignorado) {
            }
        }
    }

    /** Malhas enviadas, fechadas juntas em {@code soltarMalhas}. */
    private static final List<Malha> MALHAS = new ArrayList<>();

    /**
     * Closes every mesh enviar has produced since the last call; any Malha still referenced
     * elsewhere is closed afterwards and must not be drawn.
     */
    static void soltarMalhas() {
        for (Malha m : MALHAS) m.fechar();
        MALHAS.clear();
    }

    /**
     * Montador de malha por quads: cada vertice guarda posicao, cor, UV, modo/instancia e normal,
     * e {@link #enviar} sobe tudo para um VertexBuffer.
     */
    public static final class MalhaB {
        /**
         * Twelve floats per vertex: position 0-2, colour 3-6, UV 7-8, normal 9-11; the initial
         * size holds 1024 vertices.
         */
        float[] f = new float[12 * 1024];
        /**
         * Two ints per vertex, modo then inst, kept parallel to f.
         */
        int[] m = new int[2 * 1024];
        int n;
        /** Modo e instancia gravados nos proximos vertices. */
        public int modo, inst;
        /**
         * The current colour, opaque white by default, is copied into every vertex added
         * afterwards.
         */
        public float r = 1, g = 1, b = 1, a = 1;

        public MalhaB cor(double r, double g, double b, double a) {
            this.r = (float) r;
            this.g = (float) g;
            this.b = (float) b;
            this.a = (float) a;
            return this;
        }

        /**
         * A three-entry array gets alpha 1.
         */
        public MalhaB cor(double[] c) {
            return cor(c[0], c[1], c[2], c.length > 3 ? c[3] : 1);
        }

        public int vertices() {
            return n;
        }

        /** Um vertice; a normal e normalizada aqui (normal nula vira +Y). */
        public MalhaB v(double x, double y, double z, double u, double vv, double nx, double ny, double nz) {
            // Both arrays double together so they keep the 12-to-2 ratio; the 1025th vertex grows
            // f to 24576 floats and m to 4096 ints.
            if ((n + 1) * 12 > f.length) {
                f = Arrays.copyOf(f, f.length * 2);
                m = Arrays.copyOf(m, m.length * 2);
            }
            int i = n * 12;
            double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (l < 1e-9) {
                nx = 0;
                ny = 1;
                nz = 0;
                l = 1;
            }
            f[i] = (float) x;
            f[i + 1] = (float) y;
            f[i + 2] = (float) z;
            f[i + 3] = r;
            f[i + 4] = g;
            f[i + 5] = b;
            f[i + 6] = a;
            f[i + 7] = (float) u;
            f[i + 8] = (float) vv;
            f[i + 9] = (float) (nx / l);
            f[i + 10] = (float) (ny / l);
            f[i + 11] = (float) (nz / l);
            // modo and inst are captured as they stand at this call, so changing them later only
            // affects later vertices.
            m[n * 2] = modo;
            m[n * 2 + 1] = inst;
            n++;
            return this;
        }

        /** Um quad. Sem normal, usa a do plano de a, b, c. */
        public MalhaB quad(double[] a, double[] b, double[] c, double[] d, double[] uv, double[] nrm) {
            // The computed normal is the unnormalized (b-a)x(c-a), so corners listed
            // counterclockwise when seen from the front give a front-facing normal; v normalizes
            // it afterwards.
            double[] nn = nrm != null ? nrm : normal(a, b, c);
            // uv holds eight values, a u,v pair per corner a to d; null gives the corners (0,0),
            // (1,0), (1,1), (0,1).
            v(a[0], a[1], a[2], uv == null ? 0 : uv[0], uv == null ? 0 : uv[1], nn[0], nn[1], nn[2]);
            v(b[0], b[1], b[2], uv == null ? 1 : uv[2], uv == null ? 0 : uv[3], nn[0], nn[1], nn[2]);
            v(c[0], c[1], c[2], uv == null ? 1 : uv[4], uv == null ? 1 : uv[5], nn[0], nn[1], nn[2]);
            v(d[0], d[1], d[2], uv == null ? 0 : uv[6], uv == null ? 1 : uv[7], nn[0], nn[1], nn[2]);
            return this;
        }

        /** Um triangulo, como quad com o ultimo vertice repetido. */
        public MalhaB tri(double[] p0, double[] p1, double[] p2, double[] nrm) {
            double[] nn = nrm != null ? nrm : normal(p0, p1, p2);
            v(p0[0], p0[1], p0[2], 0, 0, nn[0], nn[1], nn[2]);
            v(p1[0], p1[1], p1[2], 1, 0, nn[0], nn[1], nn[2]);
            v(p2[0], p2[1], p2[2], 1, 1, nn[0], nn[1], nn[2]);
            // The repeated vertex keeps the builder in groups of four, which enviar needs because
            // it draws quads and drops any leftover vertices.
            v(p2[0], p2[1], p2[2], 1, 1, nn[0], nn[1], nn[2]);
            return this;
        }

        /**
         * Grade parametrica de nu x nv quads. Normais nulas saem das diferencas entre vizinhos, e cada
         * quad e virado para bater com a normal media dos seus cantos.
         */
        public MalhaB grade(int nu, int nv, Superficie fn) {
            // One slot per grid point, (nu+1)*(nv+1) in all, row by row along j, each laid out as
            // Superficie describes.
            double[][] P = new double[(nu + 1) * (nv + 1)][12];
            for (int j = 0; j <= nv; j++) {
                for (int i = 0; i <= nu; i++) {
                    double[] o = P[j * (nu + 1) + i];
                    Arrays.fill(o, 0);
                    // The NaN markers let grade tell whether the surface function set a colour or
                    // UV; unset ones fall back to the current colour and the grid UV.
                    o[6] = Double.NaN;
                    o[10] = Double.NaN;
                    // The surface is sampled at u = i/nu and v = j/nv, both from 0 to 1 inclusive.
                    fn.em((double) i / nu, (double) j / nv, o);
                }
            }
            for (int j = 0; j <= nv; j++) {
                for (int i = 0; i <= nu; i++) {
                    double[] o = P[j * (nu + 1) + i];
                    // Only points whose normal the surface left at zero get one computed.
                    if (o[3] * o[3] + o[4] * o[4] + o[5] * o[5] > 1e-12) continue;
                    // Neighbours are clamped at the edges, so interior points use a central
                    // difference and border points a one-sided one.
                    double[] a = P[j * (nu + 1) + Math.min(nu, i + 1)];
                    double[] b = P[j * (nu + 1) + Math.max(0, i - 1)];
                    double[] c = P[Math.min(nv, j + 1) * (nu + 1) + i];
                    double[] d = P[Math.max(0, j - 1) * (nu + 1) + i];
                    double ux = a[0] - b[0], uy = a[1] - b[1], uz = a[2] - b[2];
                    double vx = c[0] - d[0], vy = c[1] - d[1], vz = c[2] - d[2];
                    // The normal is the cross product of the u-direction difference with the
                    // v-direction difference.
                    o[3] = uy * vz - uz * vy;
                    o[4] = uz * vx - ux * vz;
                    o[5] = ux * vy - uy * vx;
                }
            }
            // Per-point colours overwrite r, g, b and a inside the loop, so the builder's colour
            // is saved here and restored at the end.
            float r0 = r, g0 = g, b0 = b, a0 = a;
            for (int j = 0; j < nv; j++) {
                for (int i = 0; i < nu; i++) {
                    // Corners (i,j), (i+1,j), (i+1,j+1), (i,j+1), in that order.
                    int[] k = {j * (nu + 1) + i, j * (nu + 1) + i + 1, (j + 1) * (nu + 1) + i + 1, (j + 1) * (nu + 1) + i};
                    double gx = 0, gy = 0, gz = 0, sx = 0, sy = 0, sz = 0;
                    for (int c = 0; c < 4; c++) {
                        double[] pa = P[k[c]], pb = P[k[(c + 1) % 4]];
                        // Newell's method: g sums to the quad's area-weighted normal for this
                        // winding, while s sums the corner normals.
                        gx += (pa[1] - pb[1]) * (pa[2] + pb[2]);
                        gy += (pa[2] - pb[2]) * (pa[0] + pb[0]);
                        gz += (pa[0] - pb[0]) * (pa[1] + pb[1]);
                        sx += pa[3];
                        sy += pa[4];
                        sz += pa[5];
                    }
                    // When the winding's normal points against the corner normals, corners 1 and 3
                    // swap, turning the order 0,1,2,3 into 0,3,2,1 and reversing the face.
                    if (gx * sx + gy * sy + gz * sz < 0) { int x = k[1]; k[1] = k[3]; k[3] = x; }
                    for (int c = 0; c < 4; c++) {
                        double[] o = P[k[c]];
                        // Only o[6] is tested, and o[7] to o[9] are read together with it.
                        if (!Double.isNaN(o[6])) { r = (float) o[6]; g = (float) o[7]; b = (float) o[8]; a = (float) o[9]; }
                        else { r = r0; g = g0; b = b0; a = a0; }
                        // Both grid UVs depend on o[10] alone. The grid UV comes from the index:
                        // with nu = 4 and index 7, i = 7 % 5 = 2 and j = 1, so u = 0.5.
                        double uu = Double.isNaN(o[10]) ? (double) (k[c] % (nu + 1)) / nu : o[10];
                        double vv = Double.isNaN(o[10]) ? (double) (k[c] / (nu + 1)) / nv : o[11];
                        v(o[0], o[1], o[2], uu, vv, o[3], o[4], o[5]);
                    }
                }
            }
            r = r0;
            g = g0;
            b = b0;
            a = a0;
            return this;
        }

        public MalhaB esfera(double cx, double cy, double cz, double raio, int seg, int aneis) {
            return grade(seg, aneis, (u, vv, o) -> {
                // u spans one full turn of longitude, and v runs latitude from +Y at v = 0 down to
                // -Y at v = 1; each pole row collapses to a single point, leaving degenerate quads
                // there.
                double lon = u * Math.PI * 2, lat = Math.PI / 2 - vv * Math.PI;
                // The unit direction from the centre doubles as the normal, and z is negated so
                // increasing longitude moves from +X toward -Z.
                double x = Math.cos(lat) * Math.cos(lon), y = Math.sin(lat), z = -Math.cos(lat) * Math.sin(lon);
                o[0] = cx + x * raio;
                o[1] = cy + y * raio;
                o[2] = cz + z * raio;
                o[3] = x;
                o[4] = y;
                o[5] = z;
                o[10] = u;
                o[11] = vv;
            });
        }

        /** Solido de revolucao: o perfil (raio, altura) gira em torno do eixo Y; V segue o comprimento do perfil. */
        public MalhaB torno(double cx, double cy, double cz, double[][] perfil, int seg) {
            int np = perfil.length;
            // Cumulative arc length along the profile, so V follows distance along it rather than
            // point count; tot is floored so coincident points do not divide by zero.
            double[] comp = new double[np];
            for (int j = 1; j < np; j++)
                comp[j] = comp[j - 1] + Math.hypot(perfil[j][0] - perfil[j - 1][0], perfil[j][1] - perfil[j - 1][1]);
            double tot = Math.max(1e-9, comp[np - 1]);
            return grade(seg, np - 1, (u, vv, o) -> {
                // Grid row j is sampled at vv = j/(np-1), so rounding recovers the profile index
                // exactly.
                int j1 = (int) Math.round(vv * (np - 1));
                double rr = perfil[j1][0], hh = perfil[j1][1];
                int j0 = Math.max(0, j1 - 1), j11 = Math.min(np - 1, j1 + 1);
                // The profile tangent comes from a central difference, one-sided at the ends, and
                // the normal (dh, -dr) in the radius-height plane is swept around with the angle.
                // For the profile {{1,0},{1,2}}, dr = 0 and dh = 2, giving a normal pointing
                // straight out from the axis.
                double dr = perfil[j11][0] - perfil[j0][0], dh = perfil[j11][1] - perfil[j0][1];
                double a = u * Math.PI * 2, ca = Math.cos(a), sa = Math.sin(a);
                o[0] = cx + ca * rr;
                o[1] = cy + hh;
                o[2] = cz + sa * rr;
                o[3] = ca * dh;
                o[4] = -dr;
                o[5] = sa * dh;
                o[10] = u;
                o[11] = comp[j1] / tot;
            });
        }

        public MalhaB caixa(double cx, double cy, double cz, double hx, double hy, double hz) {
            // hx, hy and hz are half-extents. Each face gets an explicit axis normal and the
            // default UV, with corners counterclockwise as seen from outside, for 24 vertices in
            // all.
            double x0 = cx - hx, x1 = cx + hx, y0 = cy - hy, y1 = cy + hy, z0 = cz - hz, z1 = cz + hz;
            quad(p(x0, y0, z1), p(x1, y0, z1), p(x1, y1, z1), p(x0, y1, z1), null, p(0, 0, 1));
            quad(p(x1, y0, z0), p(x0, y0, z0), p(x0, y1, z0), p(x1, y1, z0), null, p(0, 0, -1));
            quad(p(x1, y0, z1), p(x1, y0, z0), p(x1, y1, z0), p(x1, y1, z1), null, p(1, 0, 0));
            quad(p(x0, y0, z0), p(x0, y0, z1), p(x0, y1, z1), p(x0, y1, z0), null, p(-1, 0, 0));
            quad(p(x0, y1, z1), p(x1, y1, z1), p(x1, y1, z0), p(x0, y1, z0), null, p(0, 1, 0));
            quad(p(x0, y0, z0), p(x1, y0, z0), p(x1, y0, z1), p(x0, y0, z1), null, p(0, -1, 0));
            return this;
        }

        /** Disco plano no XZ, do raio {@code r0} ao {@code r1}, com UV radial (centro = 0.5). */
        public MalhaB anel(double cx, double cy, double cz, double r0, double r1, int seg, int aneis) {
            // At least one ring of quads is built. The radius goes linearly from r0 at v = 0 to r1
            // at v = 1, so r0 = 0 gives a full disc.
            return grade(seg, Math.max(1, aneis), (u, vv, o) -> {
                double a = u * Math.PI * 2, rr = r0 + (r1 - r0) * vv;
                o[0] = cx + Math.cos(a) * rr;
                o[1] = cy;
                o[2] = cz - Math.sin(a) * rr;
                o[3] = 0;
                o[4] = 1;
                o[5] = 0;
                // Planar UV scaled so the outer circle touches the edges of the unit square; at
                // angle 0 on the outer edge it is (1, 0.5).
                o[10] = Math.cos(a) * rr / (2 * r1) + 0.5;
                o[11] = -Math.sin(a) * rr / (2 * r1) + 0.5;
            });
        }

        /**
         * Extrusao do perfil ao longo dos pontos de {@code am} (posicao, tangente e distancia em a[6]).
         * U segue o comprimento do perfil; V e a distancia dividida por {@code repete} (8 se nao positivo).
         */
        public MalhaB extrudar(List<double[]> am, double[][] perfil, double repete,
                               IntToDoubleFunction escala,
                               IntToDoubleFunction inclina, boolean inverte) {
            int np = perfil.length, na = am.size();
            double[] perC = new double[np];
            for (int j = 1; j < np; j++) {
                perC[j] = perC[j - 1] + Math.hypot(perfil[j][0] - perfil[j - 1][0], perfil[j][1] - perfil[j - 1][1]);
            }
            // A zero-length profile divides by 1 instead of 0.
            double totP = perC[np - 1] > 0 ? perC[np - 1] : 1;
            // Per point: position 0-2, normal 3-5, U at 6 and V at 7.
            double[][] P = new double[na * np][8];

            for (int i = 0; i < na; i++) {
                double[] a = am.get(i);
                double tx = a[3], ty = a[4], tz = a[5];
                // right = t x (0,1,0) = (-tz, 0, tx); when the tangent is vertical this vanishes
                // and +X is used instead.
                double rx = ty * 0 - tz * 1, ry = tz * 0 - tx * 0, rz = tx * 1 - ty * 0;
                double rl = Math.sqrt(rx * rx + ry * ry + rz * rz);
                if (rl < 1e-6) {
                    rx = 1;
                    ry = 0;
                    rz = 0;
                    rl = 1;
                }
                rx /= rl;
                ry /= rl;
                rz /= rl;
                // up = right x t completes the frame, so profile x follows right and profile y
                // follows up.
                double ux = ry * tz - rz * ty, uy = rz * tx - rx * tz, uz = rx * ty - ry * tx;
                double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
                ux /= ul;
                uy /= ul;
                uz /= ul;
                // inclina gives a roll angle in radians that turns both frame axes about the
                // tangent; girar expects a unit axis, so the tangent in a[3..5] should be
                // normalized for the roll to be a pure rotation.
                double inc = inclina == null ? 0 : inclina.applyAsDouble(i);
                if (inc != 0) {
                    double[] R = girar(new double[]{rx, ry, rz}, new double[]{tx, ty, tz}, inc);
                    double[] U = girar(new double[]{ux, uy, uz}, new double[]{tx, ty, tz}, inc);
                    rx = R[0];
                    ry = R[1];
                    rz = R[2];
                    ux = U[0];
                    uy = U[1];
                    uz = U[2];
                }
                // escala scales the profile at each path point, for example to taper the
                // extrusion.
                double esc = escala == null ? 1 : escala.applyAsDouble(i);
                for (int j = 0; j < np; j++) {
                    double x = perfil[j][0], y = perfil[j][1];
                    double[] o = P[i * np + j];
                    o[0] = a[0] + (rx * x + ux * y) * esc;
                    o[1] = a[1] + (ry * x + uy * y) * esc;
                    o[2] = a[2] + (rz * x + uz * y) * esc;
                    int j0 = Math.max(0, j - 1), j1 = Math.min(np - 1, j + 1);
                    double ddx = perfil[j1][0] - perfil[j0][0], ddy = perfil[j1][1] - perfil[j0][1];
                    // The profile tangent turned by -90 degrees in the profile plane; a segment
                    // from (-1,0) to (1,0) gives (0,-2), so its normal points along -up.
                    double nx = ddy, ny = -ddx;
                    double nl = Math.hypot(nx, ny);
                    if (nl < 1e-9) nl = 1;
                    o[3] = (rx * nx + ux * ny) / nl;
                    o[4] = (ry * nx + uy * ny) / nl;
                    o[5] = (rz * nx + uz * ny) / nl;
                    o[6] = perC[j] / totP;
                    // With a[6] = 20 and repete = 8, V is 2.5, so the texture repeats every 8
                    // units of path.
                    o[7] = a[6] / (repete > 0 ? repete : 8);
                }
            }
            // Each pair of consecutive path points and each profile segment make one quad; the
            // profile is not closed automatically, so a closed tube needs its first point repeated
            // at the end.
            for (int i = 0; i + 1 < na; i++) {
                for (int j = 0; j + 1 < np; j++) {
                    int a0 = i * np + j, b0 = a0 + np;
                    // inverte only reverses the winding; unlike grade, extrudar does no automatic
                    // flip.
                    int[] k = inverte ? new int[]{a0, a0 + 1, b0 + 1, b0} : new int[]{a0, b0, b0 + 1, a0 + 1};
                    for (int c : k) {
                        double[] o = P[c];
                        v(o[0], o[1], o[2], o[6], o[7], o[3], o[4], o[5]);
                    }
                }
            }
            return this;
        }

        public Malha enviar(String nome) {
            // The GL upload below has to happen on the render thread.
            RenderSystem.assertOnRenderThread();
            // Capacity is the vertex count times the vertex size plus some slack, never below 256
            // bytes.
            BufferBuilder bb = new BufferBuilder(Math.max(256, n * DefaultVertexFormat.f_85811_.m_86020_() + 64));
            bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85811_);
            // Rounds down to whole quads since the buffer draws QUADS; with n = 10, only the first
            // 8 vertices are written.
            int q = n - n % 4;
            for (int k = 0; k < q; k++) {
                int i = k * 12;
                bb.m_5483_(f[i], f[i + 1], f[i + 2])
                        .m_85950_(f[i + 3], f[i + 4], f[i + 5], f[i + 6])
                        .m_7421_(f[i + 7], f[i + 8])
                        .m_7120_(m[k * 2] & 0x7FFF, m[k * 2 + 1] & 0x7FFF)
                        .m_5601_(f[i + 9], f[i + 10], f[i + 11])
                        .m_5752_();
            }
            // Malha vazia vira um quad degenerado transparente.
            if (q == 0)
                for (int k = 0; k < 4; k++)
                    bb.m_5483_(0, 0, 0).m_6122_(0, 0, 0, 0).m_7421_(0, 0).m_7120_(0, 0)
                            .m_5601_(0, 1, 0).m_5752_();

            // A STATIC buffer, uploaded once and then only drawn.
            VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
            // Bind, upload and unbind happen in this order so no VBO stays bound afterwards.
            vb.m_85921_();
            vb.m_231221_(bb.m_231175_());
            VertexBuffer.m_85931_();
            Malha mm = new Malha(nome, vb, Math.max(4, q));
            // Recorded so soltarMalhas can close it later.
            MALHAS.add(mm);
            return mm;
        }
    }

    /**
     * Ponto de uma superficie parametrica. {@code o}: 0-2 posicao, 3-5 normal (nula = calculada),
     * 6-9 cor (NaN = a atual), 10-11 UV (NaN = o da grade).
     */
    public interface Superficie {
        void em(double u, double v, double[] o);
    }

    public static double[] p(double x, double y, double z) {
        return new double[]{x, y, z};
    }

    /**
     * Unnormalized (b-a)x(c-a), whose length is twice the triangle's area; collinear points give
     * zero, which v turns into +Y.
     */
    static double[] normal(double[] a, double[] b, double[] c) {
        double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
        return new double[]{uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx};
    }

    /** Rotacao por eixo-ângulo (Rodrigues); o eixo deve vir normalizado. */
    public static double[] girar(double[] v, double[] k, double ang) {
        // Computes v*cos + (k x v)*sin + k*(k.v)*(1-cos). Turning (1,0,0) about (0,1,0) by pi/2
        // gives (0,0,-1).
        double c = Math.cos(ang), s = Math.sin(ang);
        double d = v[0] * k[0] + v[1] * k[1] + v[2] * k[2];
        double cx = k[1] * v[2] - k[2] * v[1], cy = k[2] * v[0] - k[0] * v[2], cz = k[0] * v[1] - k[1] * v[0];
        return new double[]{v[0] * c + cx * s + k[0] * d * (1 - c),
                v[1] * c + cy * s + k[1] * d * (1 - c),
                v[2] * c + cz * s + k[2] * d * (1 - c)};
    }

    /** Desenha a malha do VBO com o shader dado. */
    public static void desenhar(Malha m, ShaderInstance s, Matrix4f mv, Matrix4f proj) {
        if (m == null || s == null) return;
        // Binds the VBO, draws it with the given matrices and shader, then unbinds so later draws
        // start unbound.
        m.vbo.m_85921_();
        m.vbo.m_253207_(mv, proj, s);
        VertexBuffer.m_85931_();
    }

    /** Desenha a malha passando {@code dados} como array de vec4 no uniform {@code nome}. */
    public static void desenharInst(Malha m, ShaderInstance s, Matrix4f mv, Matrix4f proj,
                                    String nome, float[] dados, int n) {
        // n only guards against drawing; the whole dados array is uploaded, dados.length/4 vec4
        // values.
        if (m == null || s == null || n <= 0) return;
        // Copies the twelve currently set shader textures into the samplers named Sampler0 to
        // Sampler11.
        for (int i = 0; i < 12; i++) s.m_173350_("Sampler" + i, RenderSystem.getShaderTexture(i));
        // Uniforms are filled only when the shader has them: mv, proj and the current shader
        // colour.
        if (s.f_173308_ != null) s.f_173308_.m_5679_(mv);
        if (s.f_173309_ != null) s.f_173309_.m_5679_(proj);
        if (s.f_173312_ != null) s.f_173312_.m_5941_(RenderSystem.getShaderColor());
        // Applied before the raw glUniform4fv call, because that call writes to whichever program
        // is current.
        s.m_173363_();
        try (MemoryStack st = MemoryStack.stackPush()) {
            // A location of -1 means the program has no such active uniform, so the upload is
            // skipped.
            int loc = GL20.glGetUniformLocation(s.m_108943_(), nome);
            if (loc >= 0) {
                // The FloatBuffer lives on the thread's MemoryStack and is freed when the try
                // block ends.
                FloatBuffer fb = st.mallocFloat(dados.length);
                fb.put(dados).flip();
                GL20.glUniform4fv(loc, fb);
            }
        }
        m.vbo.m_85921_();
        // Draws with the program applied above rather than passing a shader to the buffer's draw
        // call, so the raw uniform upload stays in effect.
        m.vbo.m_166882_();
        VertexBuffer.m_85931_();
        // Undoes the apply once the draw is done.
        s.m_173362_();
    }

    /**
     * Texture location, GL id and pixel size.
     */
    public record Tex(ResourceLocation rl, int id, int w, int h) {
    }

    /**
     * Cache by name, read and written from textura, texturaJava2D and soltarTexturas on the render
     * thread; a name already cached is returned as is, whatever size or painter is passed later.
     */
    private static final Map<String, Tex> TEXTURAS = new HashMap<>();

    public static Tex textura(String nome, int w, int h, boolean mip, boolean repete, Pintura p) {
        Tex t = TEXTURAS.get(nome);
        if (t != null) return t;
        RenderSystem.assertOnRenderThread();
        // Removing the request means each background result is consumed once; join waits if
        // painting has not finished, and with no request the pixels are painted right here.
        CompletableFuture<int[]> f = PEDIDOS.remove(nome);
        int[] px = f != null ? f.join() : pintar(w, h, p);
        t = enviarTextura(nome, px, w, h, mip, repete);
        TEXTURAS.put(nome, t);
        return t;
    }

    /**
     * Concurrent, since the futures are created by requests and later removed on the render
     * thread.
     */
    private static final Map<String, CompletableFuture<int[]>> PEDIDOS = new ConcurrentHashMap<>();

    /** Encomenda a pintura em CPU de um sprite numa thread de fundo. */
    public static void pedir(String nome, int w, int h, Pintura p) {
        // Repeated requests for a name already cached or pending are ignored.
        if (TEXTURAS.containsKey(nome) || PEDIDOS.containsKey(nome)) return;
        // Painting runs on the background executor from Util.
        PEDIDOS.put(nome, CompletableFuture.supplyAsync(() -> pintar(w, h, p), Util.m_183991_()));
    }

    /** Se a textura ja existe ou a sua encomenda ja terminou. */
    public static boolean pronta(String nome) {
        // True when textura can upload without painting or waiting.
        if (TEXTURAS.containsKey(nome)) return true;
        CompletableFuture<int[]> f = PEDIDOS.get(nome);
        return f != null && f.isDone();
    }

    /** Como {@code pedir}, mas pintando com Graphics2D (antialias ligado). */
    public static void pedirJava2D(String nome, int w, int h, boolean luz, Consumer<Graphics2D> desenho) {
        if (TEXTURAS.containsKey(nome) || PEDIDOS.containsKey(nome)) return;
        PEDIDOS.put(nome, CompletableFuture.supplyAsync(() -> pintarJava2D(w, h, luz, desenho), Util.m_183991_()));
    }

    static int[] pintar(int w, int h, Pintura p) {
        int[] px = new int[w * h];
        double[] o = new double[4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each pixel starts as opaque black, so a painter that only sets colour leaves
                // alpha at 1.
                o[0] = 0;
                o[1] = 0;
                o[2] = 0;
                o[3] = 1;
                // Sampled at pixel centres; with w = 4, x = 0 gives u = 0.125.
                p.px(x, y, (x + 0.5) / w, (y + 0.5) / h, o);
                // Packed with red in the low byte and alpha in the high byte, the layout
                // enviarTextura takes; (1, 0.5, 0, 1) becomes 0xFF0080FF.
                px[y * w + x] = b(o[0]) | b(o[1]) << 8 | b(o[2]) << 16 | b(o[3]) << 24;
            }
        }
        return px;
    }

    /** Pinta um pixel: {@code rgba} de 0 a 1, comecando em preto opaco. */
    public interface Pintura {
        void px(int x, int y, double u, double v, double[] rgba);
    }

    /** Como {@code textura}, mas pintando com Graphics2D. */
    public static Tex texturaJava2D(String nome, int w, int h, boolean mip, boolean repete,
                                    boolean luz, Consumer<Graphics2D> desenho) {
        Tex t = TEXTURAS.get(nome);
        if (t != null) return t;
        RenderSystem.assertOnRenderThread();
        CompletableFuture<int[]> f = PEDIDOS.remove(nome);
        // Same flow as textura: a finished or pending request is consumed, otherwise painting
        // happens synchronously here.
        int[] abgr = f != null ? f.join() : pintarJava2D(w, h, luz, desenho);
        t = enviarTextura(nome, abgr, w, h, mip, repete);
        TEXTURAS.put(nome, t);
        return t;
    }

    /**
     * Pinta com Graphics2D e troca ARGB por ABGR. Com {@code luz}, o alfa passa por
     * {@code AmPalcoLote.sr} antes.
     */
    static int[] pintarJava2D(int w, int h, boolean luz, Consumer<Graphics2D> desenho) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // The graphics context is disposed even if the drawing code throws.
        try {
            desenho.accept(g);
        } finally {
            g.dispose();
        }
        // getRGB returns ARGB with alpha in the top byte.
        int[] argb = img.getRGB(0, 0, w, h, null, 0, w);
        int[] abgr = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            if (luz) {
                int a = c >>> 24;
                // The result of AmPalcoLote.sr goes through b, so it is clamped to 0-1 before
                // becoming the new alpha byte.
                c = (c & 0x00FFFFFF) | b(AmPalcoLote.sr(a / 255.0)) << 24;
            }
            // Keeps alpha and green and swaps red with blue; 0xFF112233 becomes 0xFF332211.
            abgr[i] = (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
        }
        return abgr;
    }

    /** Sobe o ABGR como textura do mod, com ate 7 niveis de mipmap, e registra. Preso no render-thread. */
    public static Tex enviarTextura(String nome, int[] abgr, int w, int h, boolean mip, boolean repete) {
        int niveis = 0;
        // Counts halvings of the smaller side, up to 7; a 256x64 texture gets 6 levels, from 64
        // down to 2.
        if (mip) for (int s = Math.min(w, h); s > 1 && niveis < 7; s >>= 1) niveis++;
        NativeImage[] img = new NativeImage[niveis + 1];
        img[0] = new NativeImage(NativeImage.Format.RGBA, w, h, false);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img[0].m_84988_(x, y, abgr[y * w + x]);
        for (int l = 1; l <= niveis; l++) {
            NativeImage a = img[l - 1];
            // Each level is half the previous one in each direction, never below 1.
            int W = Math.max(1, a.m_84982_() / 2), H = Math.max(1, a.m_85084_() / 2);
            NativeImage bimg = new NativeImage(NativeImage.Format.RGBA, W, H, false);
            for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
                // A 2x2 box filter; on an odd size the right or bottom sample is clamped to the
                // last column or row.
                int c0 = a.m_84985_(2 * x, 2 * y),
                        c1 = a.m_84985_(Math.min(a.m_84982_() - 1, 2 * x + 1), 2 * y),
                        c2 = a.m_84985_(2 * x, Math.min(a.m_85084_() - 1, 2 * y + 1)),
                        c3 = a.m_84985_(Math.min(a.m_84982_() - 1, 2 * x + 1), Math.min(a.m_85084_() - 1, 2 * y + 1));
                int r = 0;
                // Each byte, alpha included, is averaged on its own with +2 for rounding, without
                // premultiplying; 10, 11, 11, 11 gives (43+2)/4 = 11.
                for (int s = 0; s < 32; s += 8)
                    r |= (((c0 >>> s & 0xFF) + (c1 >>> s & 0xFF) + (c2 >>> s & 0xFF) + (c3 >>> s & 0xFF) + 2) / 4) << s;
                bimg.m_84988_(x, y, r);
            }
            img[l] = bimg;
        }
        // The constructor uploads every level at once.
        Textura tx = new Textura(img, niveis, repete);
        ResourceLocation rl = new ResourceLocation(MOD, "am_palco/" + nome);
        // Registered with the texture manager so texturaMod and soltarTexturas can find it by
        // location.
        Minecraft.m_91087_().m_91097_().m_118495_(rl, tx);
        return new Tex(rl, tx.m_117963_(), w, h);
    }

    static int b(double v) {
        // Clamps to 0-1 and rounds to 0-255; 0.5 gives 128, and NaN gives 0.
        return (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
    }

    /** Liga e devolve o id GL de uma textura ja registrada. */
    public static int texturaMod(ResourceLocation rl) {
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        // Binding the texture is a side effect callers rely on, besides the returned id.
        int id = tm.m_118506_(rl).m_117963_();
        RenderSystem.bindTexture(id);
        return id;
    }

    static final class Textura extends AbstractTexture {
        /**
         * The CPU images of every level are kept until close.
         */
        private NativeImage[] img;
        private final int niveis;
        private final boolean repete;

        Textura(NativeImage[] img, int niveis, boolean repete) {
            this.img = img;
            this.niveis = niveis;
            this.repete = repete;
            subir();
        }

        void subir() {
            int w = img[0].m_84982_(), h = img[0].m_85084_();
            // Allocates storage for niveis+1 levels on this texture's id before each level is
            // uploaded.
            TextureUtil.prepareImage(NativeImage.InternalGlFormat.RGBA, m_117963_(), niveis, w, h);
            for (int l = 0; l <= niveis; l++)
                img[l].m_85013_(l, 0, 0, 0, 0, img[l].m_84982_(), img[l].m_85084_(), false, false, niveis > 0, false);
            GlStateManager._texParameter(3553, 10241, niveis > 0 ? 9987 : 9729); // MIN: mip trilinear / linear
            GlStateManager._texParameter(3553, 10240, 9729);                     // MAG: linear
            GlStateManager._texParameter(3553, 10242, repete ? 10497 : 33071);
            GlStateManager._texParameter(3553, 10243, repete ? 10497 : 33071);
            GlStateManager._texParameter(3553, 33085, niveis); // GL_TEXTURE_MAX_LEVEL
            GlStateManager._texParameter(3553, 34049, 0);      // GL_TEXTURE_LOD_BIAS = 0
        }

        /**
         * Does nothing on a resource reload; the pixels come only from the painted images.
         */
        @Override
        public void m_6704_(ResourceManager rm) {
        }

        @Override
        public void close() {
            // Frees the native images of every level and nulls the array so a second close does
            // nothing.
            if (img != null) {
                for (NativeImage i : img) if (i != null) i.close();
                img = null;
            }
            super.close();
        }
    }

    /** Solta as texturas registradas e limpa o cache e as encomendas. */
    static void soltarTexturas() {
        TextureManager tm = Minecraft.m_91087_().m_91097_();
        for (Tex t : TEXTURAS.values()) {
            // Clears any shader texture slot still holding this id, so no slot keeps a released
            // id.
            for (int i = 0; i < 12; i++)
                if (RenderSystem.getShaderTexture(i) == t.id())
                    RenderSystem.setShaderTexture(i, 0);
            tm.m_118513_(t.rl());
        }
        TEXTURAS.clear();
        // Pending futures are dropped from the map, not cancelled; whatever they paint is never
        // uploaded.
        PEDIDOS.clear();
    }
}
