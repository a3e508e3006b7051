package com.dragonminez.champions.colheita.cliente;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.champions.colheita.amanhecer.AmCorridaFeixesCalc;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * Luzes pontuais da corrida: pedidas por quadro em coordenadas de mundo e
 * aplicadas num passe de tela cheia sobre o framebuffer principal, usando uma
 * cópia da profundidade da cena.
 */
public final class AmCorridaLuzes {

    private AmCorridaLuzes() {}

    /** Kill-switch da JVM (-D…amanhecer.v4.corrida.luzes=false), lido no load. */
    static final boolean LUZES_JVM = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.amanhecer.v4.corrida.luzes", "true"));

    /** Auditoria: com o bit 1 ligado as luzes ficam desligadas. */
    public static volatile int auditDesligar = 0;

    /** Shader das luzes; null = sem luzes. */
    static volatile ShaderInstance LUZ;

    /**
     * Registered only on the client, on the MOD bus. If the shader never loads, LUZ stays null and
     * no pass runs.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Shaders {
        private Shaders() {}

        @SubscribeEvent
        public static void registrarAmCorridaLuzes(RegisterShadersEvent e) {
            AmPalcoGl.registrar(e, "am_cr_luz", DefaultVertexFormat.f_85814_, s -> AmCorridaLuzes.LUZ = s);
        }
    }

    /** Luzes pedidas no quadro: posição mundo(3) + cor(3) + força + raio. */
    static final int MAX = 24;
    static final int USADAS = 6;
    private static final double[][] pedidos = new double[MAX][8];
    private static int pedidas;
    private static long quadro = -1;

    /** Auditoria: quantas luzes o último passe acendeu. */
    static int ultimoN;

    /** Reseta a lista quando o quadro virou. */
    static void novoQuadro() {
        // The reset is lazy: the list is cleared by the first request or check in a new frame.
        if (quadro != AmMundo.quadros) {
            quadro = AmMundo.quadros;
            pedidas = 0;
        }
    }

    /**
     * Pede uma luz pontual (coords de MUNDO). Força ou raio baixos são
     * ignorados; além de {@link #MAX} por quadro o pedido é descartado.
     */
    public static void pedir(double x, double y, double z, double r, double g, double b, double forca, double raio) {
        novoQuadro();
        // The cap is checked after the reset, so last frame's count never blocks new requests.
        if (forca <= 0.002 || raio <= 0.1 || pedidas >= MAX) return;
        double[] u = pedidos[pedidas++];
        u[0] = x; u[1] = y; u[2] = z; u[3] = r; u[4] = g; u[5] = b; u[6] = forca; u[7] = raio;
    }

    /** Ponto da vista (z invertido) → mundo; luz = r, g, b, força, raio. */
    static void pedir3(double[] p3, double[] luz) {
        // The view z axis points backward, so z is negated before converting to world coordinates.
        Vec3 w = AmCliente.mundo(p3[0], p3[1], -p3[2]);
        pedir(w.f_82479_, w.f_82480_, w.f_82481_, luz[0], luz[1], luz[2], luz[3], luz[4]);
    }

    /** Liga = JVM ∧ corrida ∧ cfg ∧ bit de auditoria. */
    static boolean ligado() {
        return LUZES_JVM
                && AmCorrida.LIGADO
                && AmCorrida.cfg().ativo()
                && AmCorrida.cfg().luzes()
                && (auditDesligar & 1) == 0;
    }

    /** Copia até max luzes pedidas para out; devolve quantas. */
    static int copiar(double[][] out, int max) {
        // Clamped to both max and out.length; a negative max copies nothing.
        int k = Math.max(0, Math.min(Math.min(pedidas, max), out.length));
        for (int i = 0; i < k; i++) System.arraycopy(pedidos[i], 0, out[i], 0, 8);
        return k;
    }

    /** Cor BASE RGB do ambiente, a partir das curvas do mundo e do céu. */
    static void base(float[] out) {
        double[] b = AmCorridaFeixesCalc.baseCeu(
                AmCliente.curva("mundo.luz", 0), AmCliente.curva("ceu.estilhaco", 0),
                AmCliente.curva("ceu.aurora", 0), AmCliente.curva("ceu.eclipse", 0));
        out[0] = (float) b[0]; out[1] = (float) b[1]; out[2] = (float) b[2];
    }

    /**
     * Aplica as luzes pedidas neste quadro sobre a cena no framebuffer
     * principal. Devolve quantas foram acesas; falhas são registradas com
     * pouca frequência e não propagam.
     */
    static int desenhar() {
        int acendeu = 0;
        try {
            // Requests left from an earlier frame are never drawn.
            if (quadro != AmMundo.quadros || pedidas == 0) return 0;
            if (!ligado() || LUZ == null || AmPalco.shaderPack()) return 0;
            acendeu = passe(Minecraft.m_91087_());
        } catch (RuntimeException | LinkageError e) {
            // Failures are logged only on frames where quadros%600 == 1; all others are silent.
            if (AmMundo.quadros % 600L == 1L)
                AmCliente.LOG.warn("[Amanhecer/corrida] as luzes falharam: {}", e.toString());
            return acendeu;
        } finally {
            ultimoN = acendeu;
        }
        return acendeu;
    }

    static int passe(Minecraft mc) {
        // as mais fortes primeiro
        Arrays.sort(pedidos, 0, pedidas, (x, y) -> Double.compare(y[6], x[6]));
        int k = Math.min(USADAS, pedidas);

        RenderTarget main = mc.m_91385_();
        int w = main.f_83915_, h = main.f_83916_;
        // The depth-copy target follows the main target's size and gains stencil if the main
        // target has it.
        if (prof == null) prof = new TextureTarget(w, h, true, Minecraft.f_91002_);
        else if (prof.f_83915_ != w || prof.f_83916_ != h) prof.m_83941_(w, h, Minecraft.f_91002_);
        if (main.isStencilEnabled() && !prof.isStencilEnabled()) prof.enableStencil();
        // fecha o lote pendente antes de mexer nos framebuffers
        ColheitaDraw.fim();
        // This binding is restored on every exit from passe, including the null-shader return.
        int antes = GL11.glGetInteger(36006); // GL_FRAMEBUFFER_BINDING

        // cópia da profundidade da cena
        prof.m_83945_(main);
        main.m_83947_(false);

        // This also enables the multiplicative blend. If it returns null, the depth copy has
        // already been made.
        ShaderInstance s = ChampionsBlendPrime.multiplicar(LUZ);
        if (s == null) {
            GlStateManager._glBindFramebuffer(36160, antes); // GL_FRAMEBUFFER
            return 0;
        }
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
        // The inverse projection lets the shader rebuild view-space positions from the copied
        // depth.
        AmPalcoGl.u(s, "ProjInv", new Matrix4f(proj).invert());
        Vector4f v = new Vector4f();
        double ganho = AmCorrida.cfg().luzGanho();
        for (int i = 0; i < USADAS; i++) {
            if (i < k) {
                double[] u = pedidos[i];
                // The camera offset is subtracted in double before narrowing to float, keeping
                // precision at large world coordinates.
                v.set((float) (u[0] - AmMundo.camX), (float) (u[1] - AmMundo.camY), (float) (u[2] - AmMundo.camZ), 1f);
                ColheitaDraw.vista.transform(v);
                // The w component carries the radius, not a homogeneous 1.
                AmPalcoGl.u(s, "Luz" + i, v.x, v.y, v.z, (float) u[7]);
                // a cor já chega ponderada pela força
                AmPalcoGl.u(s, "Cor" + i, (float) (u[3] * u[6]), (float) (u[4] * u[6]), (float) (u[5] * u[6]));
            } else {
                // slot vazio: posição fora de alcance e cor nula
                AmPalcoGl.u(s, "Luz" + i, 0f, -99999f, 0f, 1f);
                AmPalcoGl.u(s, "Cor" + i, 0f, 0f, 0f);
            }
        }
        float[] b = new float[3];
        base(b);
        AmPalcoGl.u(s, "Base", b[0], b[1], b[2]);
        AmPalcoGl.u(s, "Ganho", new float[]{(float) ganho});
        AmPalcoGl.u(s, "Teto", new float[]{(float) AmCorrida.cfg().luzTeto()});

        RenderSystem.setShaderTexture(0, prof.m_83980_());
        RenderSystem.setShader(() -> s);
        // The full-screen quad must not be depth-tested. Scene depth comes from the texture
        // instead.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        PoseStack mvs = RenderSystem.getModelViewStack();
        mvs.m_85836_();
        mvs.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // duas etapas de tela cheia; o shader distingue pela uniform "Etapa"
            for (int etapa = 0; etapa < 2; etapa++) {
                AmPalcoGl.u(s, "Etapa", new float[]{etapa});
                BufferBuilder bb = Tesselator.m_85913_().m_85915_();
                bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
                bb.m_5483_(-1, -1, 0.0D).m_5752_();
                bb.m_5483_(1, -1, 0.0D).m_5752_();
                bb.m_5483_(1, 1, 0.0D).m_5752_();
                bb.m_5483_(-1, 1, 0.0D).m_5752_();
                BufferUploader.m_231202_(bb.m_231175_());
            }
        } finally {
            // The finally block leaves fixed state rather than the prior state: depth test with
            // LEQUAL, no depth writes, no culling, default blending enabled.
            mvs.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(515); // GL_LEQUAL
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.enableBlend();
            GlStateManager._glBindFramebuffer(36160, antes); // GL_FRAMEBUFFER
        }
        return k;
    }

    private static TextureTarget prof;

    /** Prepara o shader e liga o blend multiplicativo (dst·src, alfa do destino mantido). */
    static final class ChampionsBlendPrime {
        private ChampionsBlendPrime() {}

        static ShaderInstance multiplicar(ShaderInstance s0) {
            if (s0 == null) {
                return null;
            }
            ShaderInstance x = ChampionsBlend.prime(() -> s0);
            RenderSystem.enableBlend();
            // GL_DST_COLOR, GL_ONE, GL_ZERO, GL_ONE
            RenderSystem.blendFuncSeparate(774, 1, 0, 1);
            return x;
        }
    }

    /** Resumo do estado das luzes para auditoria. */
    static String auditInfo() {
        // pedidas may still hold the previous frame's count until the next reset.
        return "luzes " + (ligado() ? "on" : "off") + " pedidas=" + pedidas
                + " acesas=" + ultimoN + (LUZ == null ? " (sem shader)" : "");
    }
}
