/*
 * Builds three triangle meshes in a frame tied to the dive direction (a tapered tail tube, a
 * paraboloid shock shell and a small facing quad) and draws them additively with the PLASMA
 * shader. Registro fills PLASMA when shaders are registered. Each frame, desenhar turns camera
 * distance, the fire envelope and the trip colour into shader inputs, then uploads and draws one
 * mesh per pass. The shared static state is PLASMA, falhou, the warning counter and one reused
 * buffer. A RuntimeException while drawing sets falhou, and from then on usar returns false and
 * desenhar returns at once, until the next shader registration clears it.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.cosmos.travessia.TravessiaPalco;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Bainha de plasma da travessia desenhada por shader ({@code cosmos_tr_plasma},
 * registrado via {@link Registro}). São três malhas — cauda, casca de choque e miolo —
 * desenhadas com mistura aditiva, nos estados 1, 0 e 2 do shader.</p>
 *
 * <p>Se o shader falhar, {@code falhou} fica ligado e a bainha de hoje continua.</p>
 */
public final class TravessiaPlasmaV2 {
    private TravessiaPlasmaV2() {}

    private static final Logger LOG = LoggerFactory.getLogger("DMZ/TravessiaV2");
    /** null enquanto não registrado ou se o carregamento falhou. */
    static volatile ShaderInstance PLASMA;
    /**
     * Set by desenhar on any RuntimeException and cleared only in Registro.shaders, so one failure
     * disables the plasma until shaders reload.
     */
    private static boolean falhou;
    /**
     * Counts failures so that only the 1st, 201st, 401st and so on are logged, which keeps a
     * failure that repeats every frame out of the log.
     */
    private static int avisos;
    /**
     * Created lazily and shared by all three passes of every frame, so drawing must stay on a
     * single thread.
     */
    private static BufferBuilder bb;

    // Geometria das malhas no espaço local do eixo do mergulho.
    static final double RAIO_CHOQUE = 1.5;
    /**
     * Local z points opposite the dive (see eixos), so a negative z puts the shell's tip slightly
     * ahead of the mesh origin.
     */
    static final double NARIZ = -0.45;
    static final int ANEIS_CHOQUE = 12;
    static final int ANEIS_CAUDA = 28;
    static final int LADOS = 40;
    /** Fator de raio da cauda e do casco. */
    static final double FAIXA = 2.6;

    private static BufferBuilder bb() {
        if (bb == null) bb = new BufferBuilder(32 * 1024);
        return bb;
    }

    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {
        private Registro() {}

        @SubscribeEvent
        public static void shaders(RegisterShadersEvent event) {
            // Cleared first so that a reload does not keep a stale instance; PLASMA is set again
            // only by the registration callback.
            PLASMA = null;
            falhou = false;
            try {
                event.registerShader(
                        new ShaderInstance(event.getResourceProvider(),
                                ResourceLocation.fromNamespaceAndPath("dragonminez", "cosmos_tr_plasma"),
                                DefaultVertexFormat.f_85814_),
                        instance -> PLASMA = instance);
            } catch (Exception e) {
                // PLASMA stays null here, so usar and desenhar skip the plasma.
                LOG.error("[TravessiaV2] o shader cosmos_tr_plasma não carregou "
                        + "(a bainha de hoje continua): {}", e.toString());
            }
        }
    }

    /** Só liga com as duas chaves em "true" (ausente conta como "true"). */
    static boolean chave(String v2, String cenas) {
        // A null value counts as on; otherwise the value is trimmed and compared ignoring case.
        // For example " TRUE " enables it, while "false", "1" or "" disable it.
        return "true".equalsIgnoreCase(v2 == null ? "true" : v2.trim())
                && "true".equalsIgnoreCase(cenas == null ? "true" : cenas.trim());
    }

    static boolean ligado() {
        // Both properties are read on every call, so changing them at runtime takes effect on the
        // next frame.
        return chave(System.getProperty("dragonminez.cosmos.v2"),
                System.getProperty("dragonminez.cosmos.cenas"));
    }

    /** Pode desenhar este quadro? */
    static boolean usar(TravessiaPalcoB.Quadro q) {
        return PLASMA != null && !falhou && ligado()
                && q != null && !q.saida() && !q.vacuo();
    }

    /** Base ({@code [lateral, cima, -dir]}) do eixo do mergulho. */
    static double[][] eixos(double[] dir) {
        // The helper axis switches to x when dir is nearly vertical, so the cross product with dir
        // never becomes near zero.
        double[] aux = Math.abs(dir[1]) > 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0};
        double[] lateral = norm(cross(dir, aux));
        // Already perpendicular to dir and lateral; it has unit length whenever dir does.
        double[] cima = cross(dir, lateral);
        return new double[][]{lateral, cima, {-dir[0], -dir[1], -dir[2]}};
    }

    // [raio, raio limitado, curvatura do choque, comprimento da cauda, parâmetros do miolo (4)]
    static double[] medidas(double dist, double envelope) {
        // Example for dist 40 and envelope 1: raio = 2, raioAtual = 2, eng = 1.0, tail length 52,
        // core params (1.2, 0.9, 1.2, 0.6). When dist is 200, raio is 10 but raioAtual is capped
        // at 4, which caps the tail length at 104.
        double raio = Math.max(1.0, dist / 20.0);
        double raioAtual = Math.min(raio, 4.0);
        double eng = raio > RAIO_CHOQUE ? raio * 0.5 : 1.0;
        return new double[]{
                raio,
                raioAtual,
                0.5 + 0.15 * envelope,
                26.0 * raioAtual,
                (0.6 + 0.6 * envelope) * eng,
                0.45 * Math.min(raio, 3.0),
                0.6 * raio,
                raio > 1.5 ? 0.6 : 0.0};
    }

    /** {@code [plasma, miolo, brilho]}. */
    static double[][] cores(double[] viagem, double enc) {
        // vivo stays 0 until enc reaches about 0.143 and is 1 from about 0.857, easing in between.
        double vivo = ease(enc * 1.4 - 0.2);
        double[] plasma = mix(mix(viagem, new double[]{1, 1, 1}, 0.3), new double[]{1.0, 0.55, 0.18}, vivo);
        double[] miolo = mix(plasma, new double[]{1, 0.95, 0.8}, 0.6);
        double[] brilho = mix(viagem, new double[]{1.0, 0.6, 0.25}, enc);
        return new double[][]{plasma, miolo, brilho};
    }

    // ── malhas (espaço local do eixo: x = lateral, y = cima, z = -dir) ──

    /** Casca de choque: paraboloide z = NARIZ + comp·r², de raio RAIO_CHOQUE, em ANEIS_CHOQUE anéis. */
    static float[] choque(double comp) {
        // Each quad takes 18 floats (two triangles of three xyz vertices), so 12 rings × 40 sides
        // × 18 gives 8640.
        float[] v = new float[18 * LADOS * ANEIS_CHOQUE];
        int i = 0;
        for (int k = 0; k < ANEIS_CHOQUE; k++) {
            // The innermost ring starts at radius 0, so its quads collapse into a fan around the
            // tip.
            double ri = RAIO_CHOQUE * k / ANEIS_CHOQUE;
            double ro = RAIO_CHOQUE * (k + 1) / ANEIS_CHOQUE;
            double zi = NARIZ + comp * ri * ri;
            double zo = NARIZ + comp * ro * ro;
            for (int s = 0; s < LADOS; s++)
                i = quad(v, i, ri, ro, zi, zo,
                        2 * Math.PI * s / LADOS, 2 * Math.PI * (s + 1) / LADOS);
        }
        return v;
    }

    /** Raio da cauda na altura z: afunila de 1,05·base no início até 0,15·base em z = comp. */
    static double raioCauda(double base, double comp, double z) {
        // z is clamped to 0..comp, so beyond comp the radius stays at 0.15·base. At z = comp/2 the
        // value is base·(0.9·0.5^0.6 + 0.15), about 0.74·base.
        return base * (0.9 * Math.pow(1.0 - Math.max(0.0, Math.min(1.0, z / comp)), 0.6) + 0.15);
    }

    /** Cauda: tubo afunilado de z = 0,3 até z = comp, com tampas nas duas pontas. */
    static float[] cauda(double base, double comp) {
        double z0 = 0.3, zt = comp;
        double r0 = FAIXA * raioCauda(base, comp, z0);
        double r1 = FAIXA * raioCauda(base, comp, zt);
        int anel = ANEIS_CAUDA;
        // The extra 18·LADOS floats hold the caps: one triangle per side at each end.
        float[] v = new float[18 * LADOS * anel + 18 * LADOS];
        int i = 0;
        for (int k = 0; k < anel; k++) {
            // anéis mais juntos perto do início
            double fa = Math.pow((double) k / anel, 1.5);
            // Example with 28 rings: k = 14 gives fb ≈ 0.354, so half of the rings cover the first
            // third of the tail.
            double fb = Math.pow((double) (k + 1) / anel, 1.5);
            double za = z0 + (zt - z0) * fa;
            double zb1 = z0 + (zt - z0) * fb;
            double ra = FAIXA * raioCauda(base, comp, za);
            double rb = FAIXA * raioCauda(base, comp, zb1);
            for (int s = 0; s < LADOS; s++)
                i = quad(v, i, ra, rb, za, zb1,
                        2 * Math.PI * s / LADOS, 2 * Math.PI * (s + 1) / LADOS);
        }
        // tampas nas duas pontas
        for (int s = 0; s < LADOS; s++) {
            double ta = 2 * Math.PI * s / LADOS;
            double tb = 2 * Math.PI * (s + 1) / LADOS;
            // The vertex order of the far cap is the reverse of the near one, so the two caps face
            // in opposite directions.
            double[][] tamp = {
                    {0, 0, z0}, {r0 * Math.cos(ta), r0 * Math.sin(ta), z0}, {r0 * Math.cos(tb), r0 * Math.sin(tb), z0},
                    {0, 0, zt}, {r1 * Math.cos(tb), r1 * Math.sin(tb), zt}, {r1 * Math.cos(ta), r1 * Math.sin(ta), zt}
            };
            for (double[] p : tamp) {
                v[i++] = (float) p[0];
                v[i++] = (float) p[1];
                v[i++] = (float) p[2];
            }
        }
        return v;
    }

    /** Quadrado de meia largura {@code meia} em z = 1, alinhado a {@code lat} e {@code cima}. */
    static float[] miolo(double[] lat, double[] cima, double meia) {
        // In desenhar, lat and cima are the view's screen directions expressed in local space, so
        // the quad lies across the line of sight, centred at local (0, 0, 1).
        double[] look = {0, 0, 1};
        double[][] c = new double[4][];
        int[][] s = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (int k = 0; k < 4; k++)
            c[k] = add(look, add(mul(lat, s[k][0] * meia), mul(cima, s[k][1] * meia)));
        float[] v = new float[6 * 3];
        int i = 0;
        for (int j : new int[]{0, 1, 2, 0, 2, 3}) {
            v[i++] = (float) c[j][0];
            v[i++] = (float) c[j][1];
            v[i++] = (float) c[j][2];
        }
        return v;
    }

    /**
     * Writes exactly 18 floats from index i and returns the next free index; callers must size the
     * array for every quad.
     */
    private static int quad(float[] v, int i, double ri, double ro, double zi, double zo,
                            double a0, double a1) {
        double c0i = Math.cos(a0), s0i = Math.sin(a0), c0o = Math.cos(a1), s0o = Math.sin(a1);
        double[][] p = {
                {ri * c0i, ri * s0i, zi}, {ro * c0i, ro * s0i, zo},
                {ro * c0o, ro * s0o, zo}, {ri * c0o, ri * s0o, zi}
        };
        for (int j : new int[]{0, 1, 2, 0, 2, 3}) {
            v[i++] = (float) p[j][0];
            v[i++] = (float) p[j][1];
            v[i++] = (float) p[j][2];
        }
        return i;
    }

    // ── desenho ────────────────────────────────────────────────────────────────────────────

    static void desenhar(Matrix4f poseHud, TravessiaPalcoB.Quadro q) {
        ShaderInstance sh = PLASMA;
        if (sh == null || falhou || q == null) return;
        boolean desenhou = false;
        try {
            // Returning here happens before any render state is touched, so desenhou stays false
            // and the finally block changes nothing.
            double env = Math.max(0.0, Math.min(1.0, q.fogo()));
            if (env <= 0.01) return;
            double[] dir = TravessiaPalco.DIR_MERGULHO;
            double[] p0 = q.jogador();
            double[] alvo = add(p0, mul(dir, 0.9));
            double[] cab = add(p0, mul(dir, 1.9)); // origem das malhas
            double[][] eix = eixos(dir);
            // Distance from the camera to a point 0.9 along the dive from the player; medidas
            // scales every mesh from it.
            double d = len(sub(q.cam(), alvo));
            double[] m = medidas(d, env);

            // matriz do espaço local do eixo para o da câmera
            double[] rl = TravessiaPalcoB.rel(q, eix[0], null, true);
            double[] ru = TravessiaPalcoB.rel(q, eix[1], null, true);
            double[] rd = TravessiaPalcoB.rel(q, eix[2], null, true);
            double[] orig = TravessiaPalcoB.rel(q, cab, q.cam(), false);
            // JOML's 16-float constructor is column-major, so the three local axes and the
            // camera-relative origin become the matrix columns, composed after the HUD pose.
            Matrix4f view = new Matrix4f(poseHud).mul(new Matrix4f(
                    (float) rl[0], (float) rl[1], (float) rl[2], 0f,
                    (float) ru[0], (float) ru[1], (float) ru[2], 0f,
                    (float) rd[0], (float) rd[1], (float) rd[2], 0f,
                    (float) orig[0], (float) orig[1], (float) orig[2], 1f));

            double[] cl = sub(q.cam(), cab); // câmera no espaço local do eixo
            // Camera position projected onto the local axes, passed to the shader as CamL.
            double[] camL = {dot(cl, eix[0]), dot(cl, eix[1]), dot(cl, eix[2])};

            // The first two rows of view's upper 3×3, normalized, used as the axes for the core
            // quad.
            var vz = norm(new double[]{view.m00(), view.m10(), view.m20()}); // direções de tela no espaço local
            var vy = norm(new double[]{view.m01(), view.m11(), view.m21()});

            var vis = q.visual();
            double[] viag = vis == null ? new double[]{0.6, 0.8, 1.0}
                    : new double[]{vis.atmosphereColor().red(), vis.atmosphereColor().green(),
                    vis.atmosphereColor().blue()};
            var cor = cores(viag, env);

            var Quadro = sh.m_173356_("Quadro");
            Quadro.m_5679_(view);
            // Forma: x = curvatura do choque, y = nariz, z = comprimento da cauda, w = raio do choque.
            sh.m_173356_("Forma").m_5805_((float) m[2], (float) NARIZ, (float) m[3], (float) RAIO_CHOQUE);
            sh.m_173356_("Miolo").m_5805_((float) m[4], (float) m[5], (float) m[6], (float) m[7]);
            sh.m_173356_("CamL").m_5889_((float) camL[0], (float) camL[1], (float) camL[2]);
            sh.m_173356_("Casco").m_5805_((float) FAIXA, 0f, 0f, 0f);
            sh.m_173356_("CorPlasma").m_5889_((float) cor[0][0], (float) cor[0][1], (float) cor[0][2]);
            sh.m_173356_("CorMiolo").m_5889_((float) cor[1][0], (float) cor[1][1], (float) cor[1][2]);
            sh.m_173356_("CorBrilho").m_5889_((float) cor[2][0], (float) cor[2][1], (float) cor[2][2]);

            // Four times the largest core parameter, where m[6] counts only when m[7] is non-zero.
            // Example for dist 40 and envelope 1: max(1.2, 0.9, 1.2) gives meia = 4.8.
            double meia = 4.0 * Math.max(m[4], Math.max(m[5], m[6] * (m[7] > 0 ? 1 : 0)));
            // ordem de desenho: cauda, choque, miolo
            float[][] geo = {cauda(m[1], m[3]), choque(m[2]), miolo(vz, vy, meia)};
            // Shader state per pass, in drawing order: tail 1, shock 0, core 2.
            int[] estadoDe = {1, 0, 2};
            for (int p = 0; p < 3; p++) {
                BufferBuilder b = bb();
                if (b.m_85732_()) b.m_231175_().m_231200_();
                b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85814_);
                var g = geo[p];
                for (int i = 0; i < g.length; i += 3) b.m_5483_(g[i], g[i + 1], g[i + 2]).m_5752_();
                // Time wraps at 1000 so the float sent to the shader stays small.
                sh.m_173356_("Estado").m_5805_(estadoDe[p], (float) env, (float) (q.t() % 1000.0),
                        (float) m[1]);

                RenderSystem.setShader(() -> sh);
                sh.m_173363_();
                // Set before the render state changes, so the finally block restores it even when
                // a later pass throws.
                desenhou = true;
                RenderSystem.enableBlend();
                // aditivo: a energia se soma à cena
                RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE);
                // Depth writes are off while the depth test stays on, so scene geometry still
                // hides the plasma but the additive layers do not hide each other.
                RenderSystem.depthMask(false);
                RenderSystem.enableDepthTest();
                RenderSystem.disableCull();
                BufferUploader.m_231202_(b.m_231175_());
            }
        } catch (RuntimeException ex) {
            if (avisos++ % 200 == 0)
                LOG.warn("[TravessiaV2] a bainha de plasma falhou (a de hoje volta nesta sessão): {}", ex.toString());
            falhou = true;
        } finally {
            // Depth writes, culling and blending are restored only if a pass changed them; the
            // depth test stays enabled.
            if (desenhou) {
                RenderSystem.depthMask(true);
                RenderSystem.enableCull();
                RenderSystem.defaultBlendFunc();
                RenderSystem.disableBlend();
            }
        }
    }

    // ── vetores (puros, sem MC) ─────────────────────────────────────────────────────────────────

    static double ease(double x) { // smoothstep
        double t = Math.max(0, Math.min(1, x));
        return t * t * (3 - 2 * t);
    }

    static double[] add(double[] a, double[] b) { return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]}; }
    static double[] sub(double[] a, double[] b) { return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }
    static double[] mul(double[] a, double s) { return new double[]{a[0] * s, a[1] * s, a[2] * s}; }
    static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
    static double len(double[] a) { return Math.sqrt(dot(a, a)); }

    static double[] norm(double[] a) {
        double l = len(a);
        // Near-zero vectors map to (0, 1, 0) instead of dividing by almost zero.
        return l < 1e-9 ? new double[]{0, 1, 0} : mul(a, 1.0 / l);
    }

    static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    static double[] mix(double[] a, double[] b, double t) {
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }
}
