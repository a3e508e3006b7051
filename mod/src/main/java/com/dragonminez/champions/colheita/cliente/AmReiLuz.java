/*
 * Lights the king actor with two custom shader programs loaded when shaders are registered. Each
 * frame, preparar derives ambient, directional and up to four point lights, plus glow gains, from
 * world values and uploads them as uniforms. The Tipos render types then draw the body opaque and
 * the glow additively through the HDR hooks. preparar must run before those types are used,
 * because it sets brilhoHdr and the per-bone glow factors that brilho and fatorBrilho read. A
 * failure sets falhou, which turns the path off until shaders are registered again.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.eventoaovivo.cliente.EvAtoresRender;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;
import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

final class AmReiLuz implements EvAtoresRender.LuzAvulsa {

    private AmReiLuz() {}

    static final AmReiLuz LUZ = new AmReiLuz();

    /**
     * On unless the property equals "false" in any letter case; an absent or any other value
     * leaves it on.
     */
    static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.amanhecer.rei.luz", "true"));

    static volatile ShaderInstance CORPO;
    static volatile ShaderInstance BRILHO;
    /**
     * Set by any exception in preparar and cleared only when shaders are registered again.
     */
    static boolean falhou;
    /**
     * One counter throttles both warnings, so a warning is logged when it is 0, 600, 1200 and so
     * on.
     */
    static int avisos;

    static boolean brilhoHdr;

    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void registrarAmReiLuz(RegisterShadersEvent e) {
            AmPalcoGl.registrar(e, "am_rei_luz", DefaultVertexFormat.f_85812_, s -> CORPO = s);
            AmPalcoGl.registrar(e, "am_rei_brilho", DefaultVertexFormat.f_85812_, s -> BRILHO = s);
            // Clearing the failure flag after a shader reload lets preparar try again.
            falhou = false;
        }
    }

    static boolean pronto() {
        // A loaded shader pack also turns this lighting off, even when both programs are present.
        return LIGADO && !falhou && CORPO != null && BRILHO != null && !AmPalco.shaderPack();
    }

    /**
     * Per-part glow multipliers, each the part's gain divided by the largest gain, so the largest
     * is 1 and the rest fall in 0..1.
     */
    static float fCorpo = 1f;
    static float fOlho = 1f;
    static float fCoroa = 1f;

    static boolean hdrAberto;

    /**
     * Point-light candidates; each row holds x, y, z, red, green, blue, strength and radius.
     */
    private static final double[][] CAND = new double[32][8];

    private static final Vector3f DIR = new Vector3f();
    private static final Vector4f POS = new Vector4f();

    static boolean preparar(AmMotor.AtorS ator) {
        if (!pronto() || ator == null) return false;
        try {
            ColheitaDraw.fim();
            ShaderInstance c = CORPO;
            ShaderInstance g = BRILHO;

            double luz = AmMundo.cv("mundo.luz");
            double est = AmMundo.cv("ceu.estilhaco");
            double aur = AmMundo.cv("ceu.aurora");
            double ecl = AmMundo.cv("ceu.eclipse");
            double gelo = AmMundo.cv("ceu.gelo");
            // The shatter term lets the sky count as day even at zero world light: with est well
            // above 1 and aurora 0.2, dia = 1 * 0.5 * 0.4 = 0.2.
            double dia = Math.max(luz, AmMundo.ss(0.0, 1.0, est) * 0.5 * Math.max(aur, 0.4));
            double dc = AmMundo.clamp(dia, 0.0, 1.0);
            double k = 1.0 + 0.5 * ecl;
            double ar = 0.110 * k, ag = 0.075 * k, ab = 0.190 * k;
            // The night ambient is pulled toward a grey day ambient by dc, then toward a pale blue
            // by gelo; with dc = 1 and gelo = 0, red ends at 0.30.
            ar += (0.30 - ar) * dc; ag += (0.25 - ag) * dc; ab += (0.30 - ab) * dc;
            ar += (0.36 - ar) * gelo; ag += (0.44 - ag) * gelo; ab += (0.58 - ab) * gelo;
            double sk = AmMundo.clamp(luz, 0.0, 1.2) * (1.0 - 0.6 * gelo);
            double lk = 0.55 * (1.0 - dia);
            double lr = 0.55 * lk + 2.6 * sk * 0.55;
            double lg = 0.42 * lk + 1.45 * sk * 0.55;
            double lb = 0.85 * lk + 0.62 * sk * 0.55;
            double kA = 2.6, kL = 1.0, kF = 1.0;
            double esc0 = AmMaos.escuro;
            // Darkness dims every term: at esc0 = 1, kA = 2.6 * 0.38 = 0.988, kF = 0.38 and kL =
            // 0.30.
            if (esc0 > 0.001) { kA *= (1.0 - 0.62 * esc0); kF = (1.0 - 0.62 * esc0); kL = (1.0 - 0.70 * esc0); }
            AmPalcoGl.u(c, "Amb", (float) (ar * kA), (float) (ag * kA), (float) (ab * kA));
            AmPalcoGl.u(c, "LuaCor", (float) (lr * kL), (float) (lg * kL), (float) (lb * kL));
            AmPalcoGl.u(c, "FixaCor", (float) (0.175 * kF), (float) (0.140 * kF), (float) (0.225 * kF));
            // Above 0.2 daylight the key light follows the sun, interpolated between SOL0 and SOL1
            // by the smoothed sun value. Otherwise a fixed moon direction is used, turned by the
            // facing.
            if (dia > 0.2) {
                AmMundoCeu.direcoes();
                double s = AmMundo.ss(0.0, 1.0, AmMundo.cv("ceu.sol"));
                float[] s0 = AmMundoCeu.SOL0, s1 = AmMundoCeu.SOL1;
                direcaoVista(c, "LuaDir", s0[0] + (s1[0] - s0[0]) * s, s0[1] + (s1[1] - s0[1]) * s,
                        s0[2] + (s1[2] - s0[2]) * s, false);
            } else {
                direcaoVista(c, "LuaDir", -0.3, 1.0, 0.6, true);
            }
            direcaoVista(c, "FixaDir", 0.4, 0.30, -0.8, true);

            double br = Math.max(0.0, ator.brilho) * AmMundo.clamp(ator.vis, 0.0, 1.0);
            double esc = AmMundoRei.esc;
            // The copy is capped two rows short of the array so the glow light and the chest light
            // always fit.
            int n = AmCorridaLuzes.copiar(CAND, CAND.length - 2);
            if (br > 0.05) {
                // Orange glow light 384 * esc above the king's base, with strength 0.7 * br and
                // radius 60.
                poe(CAND[n++], AmMundoRei.bx, AmMundoRei.by + 480.0 * esc * 0.80, AmMundoRei.bz,
                        1.0, 0.45, 0.15, 0.7 * br, 60.0);
            }
            double fo = AmMundo.tem("rei.forma") ? AmMundo.clamp(AmMundo.cv("rei.forma"), 0.0, 1.0) : 0.0;
            if (fo > 0.02) {
                double[] p = peito();
                // The radius scales with size relative to 0.11: esc = 0.22 gives 80, and esc <= 0
                // falls back to 40.
                poe(CAND[n++], p[0], p[1], p[2], 0.90, 0.30, 1.80, 1.2 * fo, 40.0 * (esc > 0 ? esc : 0.11) / 0.11);
            }
            // Strongest first, so the four shader slots get the brightest lights.
            Arrays.sort(CAND, 0, n, (x, y) -> Double.compare(y[6], x[6]));
            for (int i = 0; i < 4; i++) {
                // Slots without a light that is strong enough (above 0.002) and wide enough
                // (radius above 0.1) are zeroed, including radius, rather than left with last
                // frame's values.
                if (i < n && CAND[i][6] > 0.002 && CAND[i][7] > 0.1) {
                    double[] l = CAND[i];
                    POS.set((float) (l[0] - AmMundo.camX), (float) (l[1] - AmMundo.camY),
                            (float) (l[2] - AmMundo.camZ), 1f);
                    ColheitaDraw.vista.transform(POS);
                    AmPalcoGl.u(c, "P" + i, POS.x(), POS.y(), POS.z(), (float) l[7]);
                    double f = l[6] * 0.80;
                    AmPalcoGl.u(c, "C" + i, (float) (l[3] * f), (float) (l[4] * f), (float) (l[5] * f));
                } else {
                    AmPalcoGl.u(c, "P" + i, 0f, 0f, 0f, 0f);
                    AmPalcoGl.u(c, "C" + i, 0f, 0f, 0f);
                }
            }
            AmPalcoGl.u(c, "Exposicao", new float[]{1.45f});

            double mCorpo = 1.80 * br;
            // With br = 1 and olhos = 0: mCorpo = 1.8, mOlho = 0.45, mCoroa = 2.2, so M = 2.2 and
            // the factors are 0.818, 0.205 and 1. With br = 0, M = 0 and all three factors become
            // 0.
            double mOlho = 1.0 * 1.80 * br * Math.max(0.0, 0.25 + 1.6 * AmMundoRei.olhos);
            double mCoroa = 2.2 * br;
            double M = Math.max(mCorpo, Math.max(mOlho, mCoroa));
            fCorpo = M > 1e-6 ? (float) (mCorpo / M) : 0f;
            fOlho = M > 1e-6 ? (float) (mOlho / M) : 0f;
            fCoroa = M > 1e-6 ? (float) (mCoroa / M) : 0f;
            AmPalcoGl.u(g, "Ganho", new float[]{(float) M});
            AmPalcoGl.u(g, "Exposicao", new float[]{1.45f});
            // The HDR glow is only used when the main render target is the bound framebuffer
            brilhoHdr = AmCorridaHdr.ligado()
                    && GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING)
                    == Minecraft.m_91087_().m_91385_().f_83920_;
            return true;
        } catch (RuntimeException | LinkageError f) {
            // After this, pronto() is false until shaders are registered again.
            falhou = true;
            if ((avisos++ % 600) == 0) {
                AmCliente.LOG.warn(
                        "[Amanhecer] a luz do Rei falhou (o desenho de antes até o próximo recarregamento): {}", f.toString());
            }
            return false;
        }
    }

    static void poe(double[] o, double x, double y, double z, double r, double g, double b,
                    double forca, double raio) {
        o[0] = x; o[1] = y; o[2] = z; o[3] = r; o[4] = g; o[5] = b; o[6] = forca; o[7] = raio;
    }

    static void direcaoVista(ShaderInstance s, String nome, double x, double y, double z,
                             boolean doThree) {
        // With doThree, x and z are turned by the facing from AmMundo: fx = 0, fz = 1 gives (-x,
        // -z), and fx = 1, fz = 0 gives (-z, x). The result is then carried into view space.
        double wx = x, wz = z;
        if (doThree) {
            double fx = AmMundo.fx(), fz = AmMundo.fz();
            wx = -fz * x - fx * z;
            wz = fx * x - fz * z;
        }
        DIR.set((float) wx, (float) y, (float) wz);
        ColheitaDraw.vista.transformDirection(DIR);
        // A zero vector is not normalized, which avoids NaN, and is uploaded as zero.
        if (DIR.lengthSquared() > 1e-12f) DIR.normalize();
        AmPalcoGl.u(s, nome, DIR.x(), DIR.y(), DIR.z());
    }

    private static final double[] PEITO = new double[3];

    /**
     * Returns the chest bone's pivot when its index is valid and the pivot lies near the base,
     * else a point 0.55 of the body height above the base. The same array is returned each call,
     * so callers must read it before calling again.
     */
    static double[] peito() {
        double bx = AmMundoRei.bx, by = AmMundoRei.by, bz = AmMundoRei.bz;
        double h = 557.0 * Math.max(1e-4, AmMundoRei.esc);
        int i = AmMundoRei.iPeito;
        double[] pv = AmMundoRei.pivo;
        if (i >= 0 && pv != null && pv.length >= i * 3 + 3) {
            double x = pv[i * 3], y = pv[i * 3 + 1], z = pv[i * 3 + 2];
            double dx = x - bx, dy = y - by, dz = z - bz;
            // Accepts pivots within about 1.22 body heights of the base (squared distance under
            // 1.5 h²); h = 557 * esc, so esc = 0.11 gives about 61.3.
            if (dx * dx + dy * dy + dz * dz < h * h * 1.5) {
                PEITO[0] = x; PEITO[1] = y; PEITO[2] = z;
                return PEITO;
            }
        }
        PEITO[0] = bx; PEITO[1] = by + 0.55 * h; PEITO[2] = bz;
        return PEITO;
    }

    @Override
    public RenderType corpo(ResourceLocation tex) {
        return Tipos.T_CORPO.apply(tex);
    }

    @Override
    public RenderType brilho(ResourceLocation tex) {
        // Null when the HDR glow was not enabled by the last preparar, so no glow render type is
        // supplied.
        return brilhoHdr ? Tipos.T_BRILHO.apply(tex) : null;
    }

    @Override
    public float fatorBrilho(String osso) {
        // Bone names are matched by prefix: "pupila..." takes the eye factor, "coroa_chama..." the
        // crown factor, and null or any other name the body factor.
        if (osso == null) return fCorpo;
        if (osso.startsWith("pupila")) return fOlho;
        if (osso.startsWith("coroa_chama")) return fCoroa;
        return fCorpo;
    }

    /**
     * Setup for the glow pass. It records whether the HDR target opened, tells the glow shader
     * through its "Hdr" uniform, and sets up additive blending.
     */
    static void abrirHdr() {
        new BlendMode().m_85526_();
        boolean h;
        try { h = AmCorridaHdr.abrir(); } catch (RuntimeException | LinkageError f) { h = false; }
        hdrAberto = h;
        ShaderInstance s = BRILHO;
        if (s != null) s.m_173356_("Hdr").m_5985_(h ? 1f : 0f);
        RenderSystem.enableBlend();
        // Color is added as source plus destination; destination alpha is kept because the source
        // alpha factor is zero.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
    }
    static void fecharHdr() {
        // The HDR target is closed only if abrirHdr opened it; blending is reset either way.
        if (hdrAberto) {
            hdrAberto = false;
            try { AmCorridaHdr.fechar(1.45); }
            catch (RuntimeException | LinkageError f) {
                if ((avisos++ % 600) == 0) {
                    AmCliente.LOG.warn(
                            "[Amanhecer] o brilho do Rei (HDR) falhou: {}", f.toString());
                }
            }
        }
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
    }

    static final class Tipos {
        private Tipos() {}

        /**
         * Body transparency turns blending off and restores nothing afterward.
         */
        static final RenderStateShard.TransparencyStateShard OPACO =
                new RenderStateShard.TransparencyStateShard("dmz_am_rei_luz_opaco",
                        () -> { new BlendMode().m_85526_(); RenderSystem.disableBlend(); }, () -> {});
        static final RenderStateShard.TransparencyStateShard SOMA_HDR =
                new RenderStateShard.TransparencyStateShard("dmz_am_rei_luz_hdr",
                        AmReiLuz::abrirHdr, AmReiLuz::fecharHdr);

        /**
         * Each shard reads the volatile field when it is applied, so reloaded programs are picked
         * up without rebuilding the render types.
         */
        static final RenderStateShard.ShaderStateShard P_CORPO =
                new RenderStateShard.ShaderStateShard(() -> CORPO);
        static final RenderStateShard.ShaderStateShard P_BRILHO =
                new RenderStateShard.ShaderStateShard(() -> BRILHO);

        /**
         * Body type: quads, with face culling off, writing both color and depth.
         */
        static final Function<ResourceLocation, RenderType> T_CORPO =
                Util.m_143827_(t -> RenderType.m_173215_(
                        "dmz_am_rei_luz_corpo", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256,
                        true, false,
                        RenderType.CompositeState.m_110628_()
                                .m_173292_(P_CORPO)
                                .m_173290_(new RenderStateShard.TextureStateShard(t, false, false))
                                .m_110685_(OPACO)
                                .m_110661_(new RenderStateShard.CullStateShard(false))
                                .m_110687_(new RenderStateShard.WriteMaskStateShard(true, true))
                                .m_110691_(false)));

        /**
         * Glow type: writes color but not depth, so additive glow does not hide geometry drawn
         * after it.
         */
        static final Function<ResourceLocation, RenderType> T_BRILHO =
                Util.m_143827_(t -> RenderType.m_173215_(
                        "dmz_am_rei_luz_brilho", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256,
                        false, false,
                        RenderType.CompositeState.m_110628_()
                                .m_173292_(P_BRILHO)
                                .m_173290_(new RenderStateShard.TextureStateShard(t, false, false))
                                .m_110685_(SOMA_HDR)
                                .m_110661_(new RenderStateShard.CullStateShard(false))
                                .m_110687_(new RenderStateShard.WriteMaskStateShard(true, false))
                                .m_110691_(false)));
    }
}
