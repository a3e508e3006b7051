package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmNoiteVolumeCalc;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.util.KeyBinds;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.EffectInstance;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * A BOLHA da noite: um passe de pos-processamento que desenha a bolha sobre o quadro do jogo.
 *
 * A conta fica em {@link AmNoiteVolumeCalc}; este arquivo LE o motor, passa os uniformes e desenha.
 * Quando o passe nao esta disponivel (falha, reserva forcada ou shaderpack), a RESERVA desenha um
 * florescer na tela no lugar dele.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AmNoiteVolume {

    private AmNoiteVolume() {}

    // ---- a mao da peca ----

    static final String P = "dragonminez.champions.amanhecer.v4.bolha";
    /** a JVM desliga a peca inteira com -D...bolha=false. */
    public static final boolean LIGADO = !"false".equalsIgnoreCase(System.getProperty(P, "true"));
    /** partes desligadas pela auditoria, um bit cada: 1 passe, 2 reserva, 4 eclipse, 0x08 boca,
     *  0x10 guarda, 0x20 simples, 0x40 velas. */
    public static volatile int auditDesligar = 0;

    /** A SECAO desta peca no estadoV4 (`bolha`), ou null. */
    static JsonObject secao() {
        JsonObject v4 = AmV4Cliente.estadoV4();
        return v4 != null && v4.has("bolha") && v4.get("bolha").isJsonObject()
                ? v4.getAsJsonObject("bolha") : null;
    }

    /** Chave booleana da peca: a propriedade da JVM vence a secao; sem nenhuma, o padrao. */
    static boolean chave(String campo, String jvm, boolean padrao) {
        String s = System.getProperty(P + "." + jvm);
        // Any JVM value other than "false" (trimmed, case ignored) counts as true, including an
        // empty one.
        if (s != null) return !"false".equalsIgnoreCase(s.trim());
        JsonObject o = secao();
        if (o != null && o.has(campo) && o.get(campo).isJsonPrimitive()) {
            try { return o.get(campo).getAsBoolean(); } catch (RuntimeException ig) { return padrao; }
        }
        return padrao;
    }

    /** Numero da peca (mesma regra de {@link #chave}), travado em [min,max]. */
    static double numero(String campo, String jvm, double padrao, double min, double max) {
        double v = padrao;
        JsonObject o = secao();
        if (o != null && o.has(campo) && o.get(campo).isJsonPrimitive()) {
            try { v = o.get(campo).getAsDouble(); } catch (RuntimeException ig) { /* fica o padrao */ }
        }
        String s = System.getProperty(P + "." + jvm);
        if (s != null) {
            try { v = Double.parseDouble(s.trim()); } catch (NumberFormatException ig) { /* fica o valor anterior */ }
        }
        if (!Double.isFinite(v)) return padrao;
        // The JVM property is read last, so it overrides the section. A non-finite result, such as
        // a parsed "NaN", returns the default unclamped. Finite values are clamped; for example,
        // "2" for dens, range [0, 1.5], gives 1.5.
        return Math.max(min, Math.min(max, v));
    }

    /** A peca ligada: a JVM explicita (`.ativo`) vence; sem ela, decide a peca `bolha` do v4. */
    public static boolean ligado() {
        // LIGADO, fixed when the class loads, overrides both .ativo and the v4 section.
        if (!LIGADO) return false;
        String s = System.getProperty(P + ".ativo");
        if (s != null) return !"false".equalsIgnoreCase(s.trim());
        return AmV4Cliente.peca("bolha");
    }

    /** Reserva forcada pela mao da peca, sem tentar o passe. */
    static boolean reservaForcada() {
        return chave("res", "reserva", false);
    }

    /** Modo simples: forcado pela chave, pela auditoria, por quadros lentos ou graficos FAST. */
    static boolean simples() {
        if (chave("simp", "simples", false)) return true;
        if ((auditDesligar & 0x20) != 0) return true;
        // An average frame time above the threshold (default 34, clamped to [16, 100]) forces
        // simple mode.
        if (AmMundo.msMedio > numero("simpMs", "simplesMs", 34.0, 16.0, 100.0)) return true;
        try {
            return Minecraft.m_91087_().f_91066_.m_232060_().m_231551_() == GraphicsStatus.FAST;
        } catch (RuntimeException | LinkageError g) {
            return false;
        }
    }

    /** Eclipse posto por ESTA peca. */
    static boolean eclipseLigado() {
        return LIGADO && ligado() && chave("ecl", "eclipse", true) && (auditDesligar & 4) == 0;
    }

    // ---- o fio entre a conta (pura) e o jogo ----

    /** A bolha do quadro, lida uma vez por AmMundo.quadros. */
    static AmNoiteVolumeCalc.Bolha bolha;
    static long quadroBolha = Long.MIN_VALUE;
    /** O ultimo quadro em que o passe desenhou. */
    static long quadroPasse = Long.MIN_VALUE;
    static double tau;
    static int avisos;

    static final AmNoiteVolumeCalc.Fonte FONTE = new AmNoiteVolumeCalc.Fonte() {
        @Override public double curva(String n, double p) { return AmCliente.curva(n, p); }
        @Override public boolean temCurva(String n) { return AmCliente.temCurva(n); }
        @Override public String estado(String n) { return AmCliente.estadoTexto(n); }
        @Override public double[] vetor(String n) { return AmCliente.vetor(n); }
        @Override public double[] ator(String id) {
            // os estados sobrepostos primeiro (o mais recente vence), depois o estado principal
            List<AmMotor.Estado> sob = AmCliente.sobrepostos();
            // The list is walked from the end, so the most recent overlay wins over earlier ones
            // and over the main state.
            for (int i = sob.size() - 1; i >= 0; i--) {
                AmMotor.AtorS a = sob.get(i).atores.get(id);
                if (a != null) return a.pos;
            }
            AmMotor.Estado s = AmCliente.estado();
            AmMotor.AtorS a = s == null ? null : s.atores.get(id);
            return a == null ? null : a.pos;
        }
        @Override public double[] ancora(String n) { return AmCliente.ancora(n); }
        @Override public boolean palco() { return AmCliente.palco() != null; }
    };

    /** A conta da bolha no quadro. NULL = sem bolha. */
    static AmNoiteVolumeCalc.Bolha bolha() {
        // Per-frame cache. quadroBolha is stamped before the work starts. A frame whose
        // calculation throws therefore returns null to every later caller in that frame (passe,
        // reserva) instead of recomputing and warning again.
        if (quadroBolha == AmMundo.quadros) return bolha;
        quadroBolha = AmMundo.quadros;
        bolha = null;
        if (!(ligado() && AmCliente.ativo())) return null;
        try {
            // a BOCA segue o osso da mandibula do rei
            double[] boca = null;
            double[] w = new double[3];
            if (AmMundoRei.osso("mandibula", w)) boca = AmCliente.show(w[0], w[1], w[2]);
            AmNoiteVolumeCalc.Bolha B = AmNoiteVolumeCalc.ler(FONTE, frenteQj(), boca);
            if (B != null) {
                // a densidade da peca escala a conta, com teto de 0.85; quase zero some
                double k = numero("dens", "densidade", 1.0, 0.0, 1.5);
                // Density is scaled by the section factor, then capped at 0.85. For example, 0.7
                // with k = 1.5 gives 1.05, which is capped to 0.85. Below 0.002 the bubble is
                // dropped entirely, so neither the pass nor the fallback draws.
                B.dens = Math.min(0.85, B.dens * k);
                if (B.dens < 0.002) B = null;
            }
            if (B != null && B.fora && AmCliente.temCurva("noite.bolha.empurra")) aoVivo(B);
            AmMotor.Estado s = AmCliente.estado();
            // Without a main state, tau falls back to tBloco.
            tau = s == null ? AmCliente.tBloco() : s.tau;
            bolha = B;
        } catch (RuntimeException | LinkageError f) {
            // A single counter is shared by every warning site. One in every 600 failures is
            // logged.
            if (avisos++ % 600 == 0) AmCliente.LOG.warn("[Amanhecer/bolha] a conta da noite falhou: {}", f.toString());
        }
        return bolha;
    }

    // ---- o AO VIVO (a corrida mandando na bolha) ----

    private static Method mDesde, mForca, mTrilho;
    private static boolean corridaTentou;

    /** A bolha responde a corrida (lida por reflexao em AmCorrida): a curva `noite.bolha.empurra`
     *  e a forca mexem no raio, e um acerto recente acende ouro e borda. Sem a classe, nada muda. */
    static void aoVivo(AmNoiteVolumeCalc.Bolha B) {
        double k = numero("resp", "respira", 1.0, 0.0, 2.0);
        if (k <= 0.0) return;
        // The reflective lookup is tried once. If it fails, or any later invoke throws, mDesde
        // becomes null and the live response stays off for the rest of the session.
        if (!corridaTentou) {
            corridaTentou = true;
            try {
                Class<?> c = Class.forName("com.dragonminez.champions.colheita.cliente.AmCorrida");
                mDesde = c.getMethod("desdeAcerto");
                mForca = c.getMethod("forca");
                mTrilho = c.getMethod("trilho");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { mDesde = null; }
        }
        if (mDesde == null) return;
        try {
            if (!(Boolean) mTrilho.invoke(null)) return;
            double desde = (Double) mDesde.invoke(null);
            double forca = (Double) mForca.invoke(null);
            // decaimento exponencial desde o ultimo acerto
            double eu = Double.isFinite(desde) && desde >= 0.0 ? Math.exp(-desde / 0.25) : 0.0;
            double empurra = AmCliente.curva("noite.bolha.empurra", 0.0);
            // Per call, R shifts by k * (empurra * (0.8 * forca - 0.4) + 2.4 * eu). With empurra 1
            // and no recent hit, forca 0.5 leaves R unchanged, forca 1 adds 0.4 and forca 0
            // removes 0.4. R never drops below 0.01.
            B.R = Math.max(0.01, B.R + k * (empurra * AmNoiteVolumeCalc.clamp01(forca) * 0.8 - empurra * 0.4
                    + 2.4 * eu));
            // A hit can only raise ouro and borda above what the calculation gave, never lower
            // them.
            B.ouro = Math.max(B.ouro, Math.min(1.0, 0.95 * eu * k));
            B.borda = Math.max(B.borda, Math.min(1.0, 0.5 * eu * k));
        } catch (ReflectiveOperationException | RuntimeException e) { mDesde = null; }
    }

    // ---- a frente do feixe da corrida ----

    private static Field fTem, fQuadro, fFrente;
    private static boolean qjTentou;

    /** A frente do feixe (AmCorridaFeixes, por reflexao), convertida por AmCliente.show.
     *  NULL = sem frente neste quadro ou no anterior, ou sem a classe. */
    static double[] frenteQj() {
        if (!qjTentou) {
            qjTentou = true;
            try {
                Class<?> c = Class.forName("com.dragonminez.champions.colheita.cliente.AmCorridaFeixes");
                fTem = c.getDeclaredField("temFrente");
                fQuadro = c.getDeclaredField("quadroFrente");
                fFrente = c.getDeclaredField("FRENTE_MUNDO");
                fTem.setAccessible(true);
                fQuadro.setAccessible(true);
                fFrente.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) { fTem = null; }
        }
        if (fTem == null) return null;
        try {
            // A front stamped in the previous frame still counts, which tolerates one frame of lag
            // between the beam and this pass.
            if (!fTem.getBoolean(null) || fQuadro.getLong(null) < AmMundo.quadros - 1) return null;
            double[] w = (double[]) fFrente.get(null);
            return AmCliente.show(w[0], w[1], w[2]);
        } catch (ReflectiveOperationException | RuntimeException e) { return null; }
    }

    // ---- o passe e a RESERVA ----

    static String porQue = "-";

    /** O passe roda sem falha anterior, sem reserva forcada, sem a auditoria cortar e sem shaderpack. */
    static boolean passeDisponivel() {
        // Every condition that makes the pass unavailable also lets reserva draw.
        if (falhou || reservaForcada() || (auditDesligar & 1) != 0) return false;
        // If the shaderpack check itself fails, the pass is assumed usable.
        try { return !IrisCompat.isShaderPackInUse(); } catch (RuntimeException | LinkageError g) { return true; }
    }

    /** Desenha as velas do Salao e, havendo bolha e passe disponivel, o passe da noite.
     *  Uma falha do passe o desliga ate a proxima recarga de shaders. */
    public static void passe(Minecraft mc, RenderLevelStageEvent e) {
        if (ligado() && chave("velas", "velas", true) && (auditDesligar & 0x40) == 0) {
            try { AmNoiteVelas.desenhar(mc); } catch (RuntimeException | LinkageError f) {
                if (avisos++ % 600 == 0) AmCliente.LOG.warn("[Amanhecer/bolha] as velas do Salão falharam: {}", f.toString());
            }
        }
        try {
            AmNoiteVolumeCalc.Bolha B = bolha();
            if (B == null) { porQue = "sem bolha"; return; }
            // The charge key is sampled only on frames that have a bubble. voce(".vazio")
            // therefore sees only presses made while one exists.
            amostrarC();
            if (!passeDisponivel()) { porQue = falhou ? "falhou (reserva)" : "reserva"; return; }
            desenhar(mc, e, B);
        } catch (RuntimeException | LinkageError f) {
            // Any exception here disables the pass until recarregar. The fallback bloom then takes
            // over, because passeDisponivel returns false.
            falhou = true;
            AmCliente.LOG.error("[Amanhecer/bolha] o passe da noite falhou e desligou até o próximo recarregamento (a reserva desenha): {}", f.toString());
        }
    }

    // ---- o maquinario do passe ----

    static PostPass passe;
    static RenderTarget alvo;
    static int W, H;
    static boolean falhou;

    /** Programa + alvo, (re)criados no tamanho do framebuffer principal. */
    static boolean preparar(Minecraft mc) {
        RenderTarget main = mc.m_91385_();
        // The program and target are rebuilt only when the main framebuffer size changes. fechar
        // zeroes W and H and nulls passe, so a closed pass always counts as stale.
        if (passe != null && main.f_83915_ == W && main.f_83916_ == H) return true;
        try {
            fechar();
            W = main.f_83915_;
            H = main.f_83916_;
            // Math.max(1, ...) keeps the texture creatable when the main framebuffer reports a
            // width or height of 0.
            TextureTarget t = new TextureTarget(Math.max(1, W), Math.max(1, H), false, Minecraft.f_91002_);
            t.m_83936_(GL11.GL_NEAREST);
            alvo = t;
            passe = new PostPass(mc.m_91098_(), "dragonminez:amanhecer_bolha", main, alvo);
            // projecao ortografica em pixels do alvo
            passe.m_253214_(new Matrix4f().setOrtho(0.0F, W, 0.0F, H, 0.1F, 1000.0F));
            return true;
        } catch (Exception x) {
            // falhou stays set until recarregar runs on the next shader reload, so a broken
            // program is not rebuilt every frame.
            falhou = true;
            AmCliente.LOG.error("[Amanhecer/bolha] o programa da noite não carregou (a reserva desenha): {}", x.toString());
            fechar();
            return false;
        }
    }

    static void fechar() {
        if (passe != null) try { passe.close(); } catch (RuntimeException ig) { /* ignora */ }
        if (alvo != null) alvo.m_83930_();
        passe = null;
        alvo = null;
        H = W = 0;
    }

    /** Recarga de shaders: programa fechado e nova tentativa permitida. */
    @SubscribeEvent
    public static void recarregar(RegisterShadersEvent e) {
        fechar();
        falhou = false;
    }

    // ---- os uniformes e o desenho ----

    static float f(double v) {
        // NaN or infinite values reach the shader as 0.
        return Double.isNaN(v) || Double.isInfinite(v) ? 0.0F : (float) v;
    }

    /** Roda o passe no alvo e copia o resultado de volta ao framebuffer principal,
     *  restaurando framebuffers, viewport e estado de mistura no fim. */
    static void desenhar(Minecraft mc, RenderLevelStageEvent e, AmNoiteVolumeCalc.Bolha B) {
        if (!preparar(mc)) return;
        RenderTarget main = mc.m_91385_();
        // Both framebuffer bindings and the viewport are saved before the PostPass binds its own.
        // The finally block restores them, so a throw mid-pass still leaves the previous targets
        // bound.
        int fbAntes = GL11.glGetInteger(36006); // GL_DRAW_FRAMEBUFFER_BINDING
        int lerAntes = GL11.glGetInteger(36010); // GL_READ_FRAMEBUFFER_BINDING
        int[] vp = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, vp);
        try {
            EffectInstance ef = passe.m_110074_();
            uniformes(ef, mc, e, B);
            ef.m_108954_("ProfSampler", main::m_83980_);
            // Blend is off so the pass output replaces the target rather than mixing with it.
            // Depth test and depth writes are off so the full-screen quad is not rejected and the
            // depth buffer is left untouched.
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            passe.m_110065_(0.0F);
            // The pass renders into alvo. A nearest-filtered blit then copies it back over the
            // main color buffer.
            GlStateManager._glBindFramebuffer(36008, alvo.f_83920_); // GL_READ_FRAMEBUFFER
            GlStateManager._glBindFramebuffer(36009, main.f_83920_); // GL_DRAW_FRAMEBUFFER
            GlStateManager._glBlitFrameBuffer(0, 0, alvo.f_83915_, alvo.f_83916_, 0, 0, main.f_83915_, main.f_83916_,
                    GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            // Stamped only after a successful blit. reserva reads this to skip the bloom on frames
            // the pass covered.
            quadroPasse = AmMundo.quadros;
            porQue = "passe";
        } finally {
            GlStateManager._glBindFramebuffer(36008, lerAntes);
            GlStateManager._glBindFramebuffer(36009, fbAntes);
            RenderSystem.viewport(vp[0], vp[1], vp[2], vp[3]);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /** Inversa de projecao * vista, reaproveitada a cada quadro. */
    static final Matrix4f INV = new Matrix4f();
    /** Se a classe AmDragao esta no jar (lido uma vez). */
    private static Boolean dragaoNoJar;

    static void uniformes(EffectInstance ef, Minecraft mc, RenderLevelStageEvent e, AmNoiteVolumeCalc.Bolha B) {
        Vec3 cam = e.getCamera().m_90583_();
        Matrix4f vp = new Matrix4f(e.getProjectionMatrix()).mul(ColheitaDraw.vista);
        INV.set(vp).invert();
        ef.m_108960_("InvVP").m_5679_(INV);

        // centro relativo a camera
        Vec3 C = AmCliente.mundo(B.C);
        // vp is applied to camera-relative positions, as the mouth code below shows, so the centre
        // is sent the same way. This also keeps float precision at large world coordinates.
        ef.m_108960_("Centro").m_5889_(
                f(C.f_82479_ - cam.f_82479_), f(C.f_82480_ - cam.f_82480_), f(C.f_82481_ - cam.f_82481_));
        ef.m_108960_("Raio").m_5985_(f(B.R));
        ef.m_108960_("Dens").m_5985_(f(B.dens));
        ef.m_108960_("Borda").m_5985_(f(B.borda));
        ef.m_108960_("Racha").m_5985_(f(B.racha));
        ef.m_108960_("Ouro").m_5985_(f(B.ouro));
        ef.m_108960_("Fora").m_5985_(B.fora ? 1.0F : 0.0F);
        ef.m_108960_("Estr").m_5985_(f(B.estrelas));
        ef.m_108960_("Ceu").m_5985_(f(B.ceu));
        ef.m_108960_("Luz").m_5985_(f(B.luz));
        ef.m_108960_("Tau").m_5985_(f(tau));
        ef.m_108960_("K").m_5985_(f(B.K()));

        double[] a = AmNoiteVolumeCalc.cor(B.paleta, 0), b = AmNoiteVolumeCalc.cor(B.paleta, 1),
                s = AmNoiteVolumeCalc.cor(B.paleta, 2);
        ef.m_108960_("CorA").m_5889_(f(a[0]), f(a[1]), f(a[2]));
        ef.m_108960_("CorB").m_5889_(f(b[0]), f(b[1]), f(b[2]));
        ef.m_108960_("CorE").m_5889_(f(s[0]), f(s[1]), f(s[2]));
        float[] ecl = AmMundoCeu.ECL; // a mesma lua do eclipse do ceu
        ef.m_108960_("Lua").m_5889_(ecl[0], ecl[1], ecl[2]);
        // sem o eclipse desta peca, a lua do passe fica zerada
        double[] lua = eclipseLigado() ? AmNoiteVolumeCalc.lua(FONTE) : new double[]{0, 0};
        ef.m_108960_("LuaR").m_5985_(f(lua[0]));
        ef.m_108960_("LuaK").m_5985_(f(lua[1]));
        ef.m_108960_("Frente").m_5889_(ColheitaDraw.frente.x(), ColheitaDraw.frente.y(), ColheitaDraw.frente.z());
        // max(1, H) avoids a division by zero.
        ef.m_108960_("Aspecto").m_5985_(f((double) W / Math.max(1, H)));
        ef.m_108960_("Exposicao").m_5985_(f(numero("exp", "exposicao", 1.75, 0.5, 3.0)));
        ef.m_108960_("Halo").m_5985_(f(numero("halo", "halo", 1.0, 0.0, 2.0)));
        ef.m_108960_("Simples").m_5985_(simples() ? 1.0F : 0.0F);
        // a guarda: forca (zerada pela auditoria) e limiar
        double Gq = (auditDesligar & 0x10) != 0 ? 0.0 : numero("gu", "guarda", 1.0, 0.0, 1.0);
        double Gqlim = numero("guLim", "guardaLimiar", 0.8, 0.5, 0.99);
        float gq = f(Gq), gqlim = f(Gqlim);
        ef.m_108960_("Guarda").m_7971_(gq, gqlim);

        // a BOCA so abre (e so e medida) com a bolha pedindo e um rosto na frente da camera
        float bocaK = 0.0F;
        double[] w = new double[3];
        if (B.boca > 0.001 && (auditDesligar & 8) == 0 && (AmMundoRei.boca(w) || AmMundoRei.osso("mandibula", w))) {
            double dx = w[0] - cam.f_82479_, dy = w[1] - cam.f_82480_, dz = w[2] - cam.f_82481_;
            // This is depth along the view direction, not straight-line distance.
            double dist = dx * ColheitaDraw.frente.x() + dy * ColheitaDraw.frente.y() + dz * ColheitaDraw.frente.z();
            Vector4f v = new Vector4f((float) dx, (float) dy, (float) dz, 1.0F);
            vp.transform(v);
            // A positive w and a positive distance along the view direction reject points behind
            // the camera, which the perspective divide would otherwise mirror onto the screen. The
            // divide maps clip coordinates from [-1, 1] to [0, 1].
            if (v.w() > 1.0e-4F && dist > 0.0) {
                ef.m_108960_("Boca").m_5889_(
                        v.x() / v.w() * 0.5F + 0.5F,
                        v.y() / v.w() * 0.5F + 0.5F,
                        f(AmNoiteVolumeCalc.raioBoca(dist)));
                ef.m_108960_("BocaZ").m_5985_(f(dist));
                bocaK = f(B.boca * AmNoiteVolumeCalc.pisca(tau));
            }
        }
        // Boca and BocaZ keep their last values when no face is found. Only BocaK at 0 switches
        // the mouth off.
        ef.m_108960_("BocaK").m_5985_(bocaK);
    }

    // ---- a tela (curvas de pos e a reserva) ----

    /** Curvas de pos-processamento da tela e, se preciso, a reserva. */
    public static void tela(AmTela.Params P) {
        if (P == null) return;
        try {
            P.parado = AmNoiteVolumeCalc.clamp01(AmCliente.curva("pos.parado", 0.0));
            P.paradoOuro = AmNoiteVolumeCalc.clamp01(AmCliente.curva("pos.parado.ouro", 1.0));
            P.pretoPoupa = AmNoiteVolumeCalc.clamp01(AmCliente.curva("pos.preto.poupa", 0.0));
        } catch (RuntimeException | LinkageError e) { /* ficam os valores anteriores */ }
        reserva(P);
    }

    /** Sem passe neste quadro, a bolha vira um florescer na tela, no ponto do centro dela. */
    static void reserva(AmTela.Params P) {
        if (P == null || (auditDesligar & 2) != 0) return;
        try {
            if (!AmMundo.assume() || AmPalco.cobrindo()) return;
            AmNoiteVolumeCalc.Bolha B = bolha();
            // The fallback runs only when the pass neither drew this frame nor could draw.
            // Otherwise the bubble and the bloom would stack.
            if (B == null || quadroPasse == AmMundo.quadros || passeDisponivel()) return;
            // The 0.85 cap from bolha() keeps k in [0, 1]. The bloom only replaces a weaker one
            // already in P, and is set to 72% of k. For example, dens 0.85 gives fl 0.72.
            double k = B.dens / 0.85;
            if (k * 0.72 > P.fl) {
                P.fl = k * 0.72;
                double[] c = AmTela.naTela(AmCliente.mundo(B.C));
                // An off-screen centre (null) falls back to the middle of the screen.
                P.flC = c == null ? new double[]{0.5, 0.5} : c;
                P.flCor = new float[]{0.61F, 0.35F, 1.0F};
                P.flRaio = 0.3;
                porQue = "reserva (florescer)";
            }
        } catch (RuntimeException | LinkageError f) {
            if (avisos++ % 600 == 0) AmCliente.LOG.warn("[Amanhecer/bolha] a reserva falhou: {}", f.toString());
        }
    }

    // ---- o eclipse ----

    /** Escala do eclipse pela curva `ceu.eclipse.escala`, travada em [0.2, 12]. Fica 1 com AmDragao
     *  no jar, com o eclipse desligado ou sem a curva. */
    public static double eclipseEscala() {
        try {
            if (dragaoNoJar == null) {
                boolean tem;
                try {
                    // With initialize false, this checks that the class is present without running
                    // its static initialisers. The answer is cached in dragaoNoJar.
                    Class.forName("com.dragonminez.champions.colheita.cliente.AmDragao", false,
                            AmNoiteVolume.class.getClassLoader());
                    tem = true;
                } catch (ClassNotFoundException | LinkageError j) { tem = false; }
                dragaoNoJar = tem;
            }
            if (dragaoNoJar || !eclipseLigado() || !AmMundo.tem("ceu.eclipse.escala")) return 1.0;
            double v = AmMundo.cv("ceu.eclipse.escala");
            return Double.isFinite(v) ? Math.max(0.2, Math.min(12.0, v)) : 1.0;
        } catch (RuntimeException | LinkageError e) {
            return 1.0;
        }
    }

    /** Desce a lua do eclipse pela curva `ceu.eclipse.desce`. */
    public static void eclipse(float[] ecl) {
        try {
            if (!eclipseLigado() || !AmMundo.tem("ceu.eclipse.desce")) return;
            AmNoiteVolumeCalc.desce(ecl, AmMundo.cv("ceu.eclipse.desce"));
        } catch (RuntimeException | LinkageError e) { /* a lua fica onde esta */ }
    }

    // ---- o VAZIO (tecla de carga) e a salva ----

    /** Ultimo instante (ms) em que a tecla de carga estava apertada; -1e18 = nunca. */
    static double ultimoCMs = -1e18;

    /** Amostra a tecla de carga no quadro. */
    static void amostrarC() {
        try {
            if (KeyBinds.isPhysicallyDown(KeyBinds.KI_CHARGE)) ultimoCMs = AmCliente.agoraMsD();
        } catch (RuntimeException | LinkageError e) { /* sem amostra */ }
    }

    /** `.vazio`: a carga apertada nos ultimos 1.5 s; o resto: a propria salva terminada sem falha
     *  nos ultimos 2.5 s. */
    public static boolean voce(String chave) {
        try {
            double agora = AmCliente.agoraMsD();
            // With ultimoCMs at -1e18 the difference is enormous, so a key that was never pressed
            // never counts.
            if (chave.endsWith(".vazio")) return agora - ultimoCMs <= 1500.0;
            AmCombateCliente.Salva s = AmCombateCliente.salva;
            return s != null && s.meu && s.fim && !s.falhou && agora - s.fimMs <= 2500.0;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Estado da peca para a auditoria: a bolha do quadro, por onde passou e o programa. */
    public static String auditInfo() {
        // Reads the cached field instead of calling bolha(), so reporting never triggers or resets
        // the frame's calculation.
        AmNoiteVolumeCalc.Bolha B = bolha;
        return String.format(Locale.ROOT,
                "bolha: %s %s%s passe=%s falhou=%s simples=%s velas=%d",
                ligado() ? "on" : "off",
                B == null ? "sem" : (B.fora ? "fora" : "dentro") + String.format(Locale.ROOT, " dens %.2f R %.1f", B.dens, B.R),
                B == null ? "" : " " + AmNoiteVolumeCalc.PALETAS[B.paleta],
                porQue, falhou, simples(), AmNoiteVelas.desenhadas);
    }
}
