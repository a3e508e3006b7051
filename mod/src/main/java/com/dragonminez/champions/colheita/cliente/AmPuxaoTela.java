/*
 * Draws a full-screen post-process pass over the finished level on the client, fed by state
 * gathered from every live AmPuxao entry. estagio runs after the level is drawn, checks
 * disponivel, builds a Params snapshot with parametros, and hands it to desenhar. desenhar copies
 * the main framebuffer into cena, can render average luminance into the 1x1 media target, then
 * composites back into main with the AmJanela.TELA shader. The static targets, W/H, falhou and the
 * slow-machine latch persist across frames. Any exception in a frame sets falhou, which keeps the
 * pass off until recarregou.
 */
package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.amanhecer.AmPuxaoCalc;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class AmPuxaoTela {
    private AmPuxaoTela() {
    }

    //bit 1 desliga a tela (auditoria)
    public static volatile int auditDesligar = 0;

    //guarda > 0 fica fixa; 0 mede a luminancia media a cada quadro
    static final double GUARDA_FIXA = lerGuarda();
    /**
     * Uploaded unchanged as the "Luz" vec3 uniform in uniformes.
     */
    static final float[] LUZ = {1f, 0.95f, 0.8f};
    //tempo medio de quadro (ms) acima do qual a passagem fica so na cortina
    static final double LENTO_MS = lerDouble("dragonminez.champions.amanhecer.v4.puxao.telaLentaMs", 34.0);

    /**
     * Latch set by disponivel while a passage is live, so the slow/fast choice is made once per
     * passage, not every frame.
     */
    private static boolean decidido;
    private static boolean lentoNaPorta;

    /**
     * Returns the default for an absent or empty property and for any parse failure, since
     * NumberFormatException is a RuntimeException.
     */
    static double lerDouble(String k, double padrao) {
        try {
            String s = System.getProperty(k, "");
            return s.isEmpty() ? padrao : Double.parseDouble(s);
        } catch (RuntimeException e) {
            return padrao;
        }
    }

    static double lerGuarda() {
        try {
            String s = System.getProperty("dragonminez.champions.amanhecer.v4.puxao.guarda", "");
            return s.isEmpty() ? 0.0 : Math.max(0.0, Double.parseDouble(s));
        } catch (RuntimeException e) {
            return 0.0;
        }
    }

    /**
     * The parameters are not used; errors, including LinkageError from a missing class, are
     * reported as unavailable instead of propagating.
     */
    public static boolean tela(AmTela.Params p) {
        try {
            return disponivel();
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * Calling this runs disponivel, so it can also latch the slow-machine decision as a side
     * effect.
     */
    public static String auditInfo() {
        return "tela quadros=" + quadros + (falhou ? " FALHOU" : "")
                + (lentoNaPorta ? " (máquina lenta: cortina)" : "")
                + (disponivel() ? "" : " (reserva)");
    }

    /**
     * Cheap global switches go first; while no passage is live the result is true and the latch is
     * cleared. Example: msMedio 40 with LENTO_MS 34 latches lentoNaPorta, and the pass stays off
     * until the passage ends.
     */
    static boolean disponivel() {
        if (!AmPuxao.ligado() || (auditDesligar & 1) != 0 || AmJanela.TELA == null || falhou
                || !AmTelaPos.ativo() || AmJanela.shaderPack()) {
            return false;
        }
        if (!AmPuxao.ativo()) {
            decidido = false;
            return true; //sem passagem viva, a decisao de maquina lenta e refeita na proxima
        }
        if (!decidido) {
            decidido = true;
            lentoNaPorta = LENTO_MS > 0 && AmPalco.msMedio > LENTO_MS;
        }
        return !lentoNaPorta;
    }

    /**
     * Set only by estagio's catch and cleared only by recarregou; while true, disponivel returns
     * false.
     */
    static boolean falhou;
    static RenderTarget cena;   //copia da cena
    static RenderTarget media;  //1x1 com a luminancia media
    /**
     * Size cena was built with; preparar compares it with the main target to detect a resize.
     */
    static int W;
    static int H;
    /**
     * Counts frames where desenhar finished both passes; shown by auditInfo.
     */
    static long quadros;

    //apos recarregar, tenta a tela de novo
    static void recarregou() {
        // Releasing the targets as well makes preparar rebuild them on the next drawn frame.
        falhou = false;
        fechar();
    }

    static void fechar() {
        // Errors on one target are ignored so the other is still released; zeroing W and H
        // guarantees preparar recreates both.
        for (RenderTarget t : new RenderTarget[] {cena, media}) {
            if (t != null) {
                try {
                    t.m_83930_();
                } catch (RuntimeException e) {
                    //ok
                }
            }
        }
        cena = null;
        media = null;
        W = H = 0;
    }

    /**
     * One frame's merged inputs for the shader; temN and temA use a 0.003 threshold to decide
     * whether drawing is worth it.
     */
    static final class Params {
        double tr;
        double vaza;     //so com entrada fenda
        double suc;
        double anel;
        double sai;
        double t;
        double sem;
        double escD = 1.1;
        double[] C = {0.5, 0.5}; //centro na tela
        double[] cor = {1.0, 0.7, 0.4};
        AmJanela.Cartao cartao;

        //talhos da garra na tela, 3x {x1,y1,x2,y2}
        double[][] tal;

        boolean temN() {
            return tr > 0.003 || vaza > 0.003;
        }

        boolean temA() {
            return suc > 0.003 || anel > 0;
        }
    }

    static double clamp(double v, double a, double b) {
        return AmPuxaoCalc.clamp(v, a, b);
    }

    //ponto do mundo (origem relativa AmCliente) -> tela
    static double[] naTela(double[] show) {
        return AmTela.naTela(AmCliente.mundo(show));
    }

    //null sem puxao viva
    static Params parametros(double asp) {
        List<AmPuxao.Viva> vivas = AmPuxao.vivas();
        if (vivas.isEmpty()) {
            return null;
        }
        Params T = new Params();
        boolean red = AmPuxao.reduzido();
        for (AmPuxao.Viva vv : vivas) {
            AmPuxaoCalc.St st = vv.st();
            AmPuxaoCalc.Fenda f = st.f;
            double t = vv.t();
            //garra: talhos na tela antes de t
            if (t < f.t && !f.entradaFalse() && "fenda".equals(f.entrada) && "garra".equals(f.forma)
                    && st.du >= 0 && st.du < 1) {
                double[] sp = naTela(st.F);
                // The garra anchor is clamped to [-0.2, 1.2] like C, or falls back to mid-screen
                // when F does not project.
                T.tal = talhosNaTela(st, t, red, sp != null ? new double[] {clamp(sp[0], -0.2, 1.2), clamp(sp[1], -0.2, 1.2)} : new double[] {0.5, 0.5}, asp);
            }
            //centro: F antes de t, depois X (ou F sem X)
            double[] sp = naTela(t < f.t ? st.F : (st.X != null ? st.X : st.F));
            if (sp != null) {
                T.C = new double[] {clamp(sp[0], -0.2, 1.2), clamp(sp[1], -0.2, 1.2)};
            }
            // For a non-negative seed this gives 0 to 88 divided by 8.9, just under 10; for
            // example, a seed of 100 gives 11 / 8.9, about 1.24.
            T.sem = f.semente % 89 / 8.9;
            //vazadura cresce do nasce ao abre
            if (t < f.abre && t >= f.nasce) {
                // The denominator is floored at 0.5 so a very short or inverted nasce-to-abre span
                // cannot divide by zero; the 0 factor removes vazadura for entries that do not
                // enter through "fenda".
                T.vaza = Math.max(T.vaza, 0.22 * AmPuxaoCalc.ease((t - f.nasce) / Math.max(0.5, f.abre - f.nasce))
                        * ("fenda".equals(f.entrada) ? 1 : 0));
            }
            //anel cresce durante o dentro, ate t
            if (f.temPuxao() && !f.entradaFalse() && !"garra".equals(f.forma)) {
                // Dividing by dentro + 0.5 keeps a below 1 at t = f.t; for example, dentro 2 gives
                // 2 / 2.5 = 0.8 there.
                double a = (t - (f.t - f.dentro)) / (f.dentro + 0.5);
                if (a > 0 && a < 1) {
                    T.anel = Math.max(T.anel, a);
                }
            }
            if (t >= f.t) {
                T.sai = 1;
            }
            T.cor = st.destino.cor();
            T.cartao = AmJanela.cartao(st);
            T.t = t;
        }
        AmPuxaoCalc.Derivadas d = AmPuxao.derivadas();
        if (d != null) {
            T.tr = d.travessia;
            // Reduced mode keeps 40% of the succao.
            T.suc = red ? d.succao * 0.4 : d.succao;
            if (d.cor != null) {
                T.cor = d.cor;
            }
        }
        // Reduced mode also caps tr at 0.8 and switches the ring off entirely.
        if (red) {
            T.tr = Math.min(T.tr, 0.8);
            T.anel = 0;
        }
        //escala pela projecao
        try {
            float m11 = AmTela.proj.m11();
            if (Math.abs(m11) > 1e-4) {
                // Equals 1.6 / m11; for example, m11 = 2 gives 0.8. Near-zero m11 keeps the
                // default 1.1.
                T.escD = 2.0 * (1f / m11) * 0.8;
            }
        } catch (RuntimeException e) {
            //ok
        }
        //sem cartao: um padrao a partir da cor
        if (T.cartao == null) {
            // The dark colour is 12% of each channel of the current colour.
            T.cartao = new AmJanela.Cartao(0, T.cor, new double[] {T.cor[0] * 0.12, T.cor[1] * 0.12, T.cor[2] * 0.12});
        }
        return T;
    }

    //os 3 talhos da garra na tela, do meio as pontas, relativos a C
    static double[][] talhosNaTela(AmPuxaoCalc.St st, double t, boolean red, double[] C, double asp) {
        AmRasgo.QuadroV Q = AmRasgo.quadroDe(st, null, null, 0);
        AmPuxaoCalc.Talho[] G = AmPuxaoCalc.garra(st, t, red);
        double[][] out = new double[3][];
        for (int i = 0; i < 3; i++) {
            AmPuxaoCalc.Talho tal = G[i];
            double si = Math.sin(tal.inc()), co = Math.cos(tal.inc());
            // The slash middle sits on the plane at its offset; this projected point anchors both
            // ends.
            double[] meio = proj(AmRasgo.noPlano(Q, new double[] {tal.off(), 0}, 0), C, asp);
            if (meio == null) {
                out[i] = new double[] {40, 40, 40, 41};
                continue;
            }
            double[] a = ponta(Q, tal, si, co, -1, meio, C, asp);
            double[] b = ponta(Q, tal, si, co, 1, meio, C, asp);
            out[i] = new double[] {clamp(a[0], -60, 60), clamp(a[1], -60, 60),
                    clamp(b[0], -60, 60), clamp(b[1], -60, 60)};
        }
        return out;
    }

    /**
     * Multiplying x by the aspect ratio puts horizontal and vertical offsets in the same units.
     */
    static double[] proj(double[] p, double[] C, double asp) {
        double[] s = naTela(p);
        return s == null ? null : new double[] {(s[0] - C[0]) * asp, s[1] - C[1]};
    }

    /**
     * Walks distance y along a slash tilted by inc, starting from its offset.
     */
    static double[] ponto3(AmRasgo.QuadroV Q, AmPuxaoCalc.Talho tal, double si, double co, double y) {
        return AmRasgo.noPlano(Q, new double[] {tal.off() + y * si, y * co}, 0);
    }

    //projeta a ponta; se nao projeta, encurta e a poe a 40 do meio na mesma direcao
    static double[] ponta(AmRasgo.QuadroV Q, AmPuxaoCalc.Talho tal, double si, double co, double sg, double[] meio, double[] C, double asp) {
        double k = 1.0;
        double[] s = proj(ponto3(Q, tal, si, co, sg * tal.L()), C, asp);
        while (s == null && k > 0.06) {
            k *= 0.6;
            s = proj(ponto3(Q, tal, si, co, sg * tal.L() * k), C, asp);
        }
        if (s == null) {
            // With no projectable point at all, the tip goes straight up or down from the middle.
            return new double[] {meio[0], meio[1] + sg * 40};
        }
        if (k < 1.0) {
            double dx = s[0] - meio[0], dy = s[1] - meio[1];
            double l = Math.hypot(dx, dy);
            // Guards the normalisation when the shortened tip lands exactly on meio.
            if (l == 0) {
                l = 1;
            }
            return new double[] {meio[0] + dx / l * 40, meio[1] + dy / l * 40};
        }
        return s;
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void estagio(RenderLevelStageEvent e) {
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        try {
            if (!disponivel() || (AmPuxao.auditDesligar & 8) != 0 || !AmCliente.ativo() || !AmPuxao.ativo()) {
                return;
            }
            try {
                // Skipped during an Iris shadow pass; if Iris is absent, the lookup error is
                // ignored.
                if (IrisCompat.isRenderingShadowPass()) {
                    return;
                }
            } catch (RuntimeException | LinkageError ok) {
                //sem Iris segue normalmente
            }
            RenderTarget main = mc.m_91385_();
            // Height is floored at 1 to avoid division by zero on a collapsed window.
            double asp = (double) main.f_83915_ / Math.max(1, main.f_83916_);
            Params T = parametros(asp);
            if (T == null || !(T.temN() || T.temA())) {
                return;
            }
            desenhar(main, T, asp);
        } catch (RuntimeException | LinkageError f) {
            falhou = true;
            AmCliente.LOG.warn("[Amanhecer] puxão: a tela da travessia falhou e voltou para a cortina antiga até o próximo recarregamento: {}", f.toString());
            // Rebinds the main target so later rendering does not stay on cena or media after a
            // failure mid-draw.
            mc.m_91385_().m_83947_(true);
        }
    }

    /**
     * Colour-only target with linear filtering; sizes are floored at 1.
     */
    static RenderTarget alvo(int w, int h) {
        TextureTarget t = new TextureTarget(Math.max(1, w), Math.max(1, h), false, Minecraft.f_91002_);
        t.m_83936_(GL11.GL_LINEAR);
        return t;
    }

    /**
     * Both targets are rebuilt together whenever the main size changes, so media always exists
     * whenever cena does.
     */
    static void preparar(int w, int h) {
        if (cena != null && w == W && h == H) {
            return;
        }
        fechar();
        W = w;
        H = h;
        cena = alvo(w, h);
        media = alvo(1, 1);
    }

    /**
     * NaN or infinite values become 0 so the shader never receives them.
     */
    static float segura(double v) {
        return Double.isNaN(v) || Double.isInfinite(v) ? 0f : (float) v;
    }

    /**
     * Each channel goes through AmPuxao.lin and segura before it is uploaded as a vec3.
     */
    static void cor(net.minecraft.client.renderer.ShaderInstance s, String n, double[] srgb) {
        s.m_173356_(n).m_5889_(segura(AmPuxao.lin(srgb[0])), segura(AmPuxao.lin(srgb[1])), segura(AmPuxao.lin(srgb[2])));
    }

    static void uniformes(net.minecraft.client.renderer.ShaderInstance s, Params T, double asp) {
        s.m_173356_("Tr").m_5985_(segura(T.tr));
        s.m_173356_("Sai").m_5985_(segura(T.sai));
        s.m_173356_("Tempo").m_5985_(segura(T.t));
        s.m_173356_("Semente").m_5985_(segura(T.sem));
        s.m_173356_("Aspecto").m_5985_(segura(asp));
        s.m_173356_("Vaza").m_5985_(segura(T.vaza));
        // "Dest" is bound to the scene copy and "TemDest" is always 0.
        s.m_173356_("TemDest").m_5985_(0f);
        s.m_173356_("Estilo").m_5985_(T.cartao.estilo());
        s.m_173356_("Garra").m_5985_(T.tal != null ? 1f : 0f);
        s.m_173356_("EscD").m_5985_(segura(T.escD));
        s.m_173356_("Suc").m_5985_(segura(T.suc));
        // The ring uniform is nonzero only while anel is strictly between 0 and 1.
        s.m_173356_("Anel").m_5985_(segura(T.anel > 0 && T.anel < 1 ? T.anel : 0));
        s.m_173356_("Exposicao").m_5985_(segura(AmJanela.exposicao()));
        String[] nomes = {"Tal0", "Tal1", "Tal2"};
        for (int i = 0; i < 3; i++) {
            double[] q = T.tal != null ? T.tal[i] : new double[] {40, 40, 40, 41}; //desativada
            s.m_173356_(nomes[i]).m_5805_(segura(q[0]), segura(q[1]), segura(q[2]), segura(q[3]));
        }
        s.m_173356_("Centro").m_7971_(segura(T.C[0]), segura(T.C[1]));
        cor(s, "Cor", T.cor);
        //so vazadura: luz do cartao, ou laranja se ela for muito clara
        double[] corN = T.cor;
        // Applies only when vazadura shows without travessia. Example: a light colour of {1,1,1}
        // has luminance 1.0 > 0.62 (Rec. 709 weights), so orange is used instead.
        if (T.vaza > 0.003 && T.tr < 0.003) {
            double[] c1 = T.cartao.luz();
            double lu = 0.2126 * c1[0] + 0.7152 * c1[1] + 0.0722 * c1[2];
            corN = lu > 0.62 ? new double[] {1.0, 0.72, 0.30} : c1;
        }
        cor(s, "CorN", corN);
        cor(s, "C1", T.cartao.luz());
        cor(s, "C2", T.cartao.escuro());
        s.m_173356_("Luz").m_5889_(LUZ[0], LUZ[1], LUZ[2]);
    }

    /**
     * State is restored in finally even when a pass throws, so estagio's catch still leaves depth,
     * cull, viewport and blend cache in their normal state.
     */
    static void desenhar(RenderTarget main, Params T, double asp) {
        ShaderInstance s = AmJanela.TELA;
        if (s == null) {
            return;
        }
        try {
            preparar(main.f_83915_, main.f_83916_);
            // The copy must come first, because the composite writes into main while sampling the
            // scene.
            AmTelaPos.copiar(main, cena);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            uniformes(s, T, asp);
            int idCena = cena.m_83975_();
            s.m_173350_("Cena", idCena);
            s.m_173350_("Dest", idCena);
            //passe 1: luminancia media no alvo 1x1 (so sem guarda fixa)
            boolean medir = GUARDA_FIXA <= 0.0;
            // With a fixed guard, media is not redrawn; it is still bound for pass 2 and the fixed
            // value goes to "Guarda".
            if (medir) {
                media.m_83947_(true);
                s.m_173350_("Media", idCena);
                s.m_173356_("Modo").m_5985_(1f);
                s.m_173356_("Guarda").m_5985_(0f);
                quad(s);
            }
            //passe 2: composicao no main
            main.m_83947_(true);
            s.m_173350_("Media", media.m_83975_());
            s.m_173356_("Modo").m_5985_(0f);
            s.m_173356_("Guarda").m_5985_(medir ? 0f : (float) GUARDA_FIXA);
            quad(s);
            // Counted only after both passes are issued without an exception.
            quadros++;
        } finally {
            main.m_83947_(true);
            RenderSystem.viewport(0, 0, main.f_83915_, main.f_83916_);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            try {
                ChampionsBlend.restoreVanillaCache();
            } catch (RuntimeException | LinkageError ok2) {
                //ok
            }
        }
    }

    /**
     * Draws nothing if AmPalcoGl.opaco returns null; otherwise the four corners at ±1 cover the
     * whole viewport in clip coordinates.
     */
    static void quad(ShaderInstance s) {
        ShaderInstance x = AmPalcoGl.opaco(s);
        if (x == null) {
            return;
        }
        RenderSystem.setShader(() -> x);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        b.m_5483_(-1, -1, 0).m_5752_();
        b.m_5483_(1, -1, 0).m_5752_();
        b.m_5483_(1, 1, 0).m_5752_();
        b.m_5483_(-1, 1, 0).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
    }

}
