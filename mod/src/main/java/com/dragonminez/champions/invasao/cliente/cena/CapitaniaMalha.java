package com.dragonminez.champions.invasao.cliente.cena;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.slf4j.LoggerFactory;

/**
 * Malha da Capitânia: um casco de revolução desenhado com shader próprio.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CapitaniaMalha {

    private static final double RAIO = 56.0;
    private static final int SETORES = 64;

    //? Perfil de baixo para cima: {fração do RAIO na horizontal, altura em frações do RAIO}.
    private static final double[][] PERFIL = {
        {0.00, -0.280},
        {0.25, -0.270},
        {0.50, -0.220},
        {0.72, -0.140},
        {0.88, -0.060},
        {0.97, -0.025},
        {1.045, -0.020},
        {1.045, 0.065},
        {0.980, 0.075},
        {0.950, 0.150},
        {0.880, 0.260},
        {0.760, 0.370},
        {0.600, 0.460},
        {0.420, 0.520},
        {0.220, 0.555},
        {0.000, 0.565}
    };

    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("dragonminez", "invasao_capitania");
    //? Camuflado do casco (slot 0).
    private static final ResourceLocation CASCO = ResourceLocation.fromNamespaceAndPath(
        "dragonminez", "textures/invasao/capitania.png");
    //? Textura de luz (slot 1).
    private static final ResourceLocation LUZ = ResourceLocation.fromNamespaceAndPath(
        "dragonminez", "textures/invasao/capitania_luz.png");

    //? Direção do sol.
    private static final Vec3 SOL = new Vec3(-0.9780762255597134, 0.15643446504023087, 0.13745964914272613);

    /** Programa registrado, ou null se o registro do shader falhou. */
    private static ShaderInstance programa;

    /** A malha vai numa VertexBuffer, criada na primeira pintura. */
    private static VertexBuffer malha;

    private CapitaniaMalha() {
    }

    @SubscribeEvent
    public static void registrarCapitania(RegisterShadersEvent evento) {
        // This is cleared before registering, so a failed reload leaves null and desenhar draws
        // nothing.
        programa = null;
        try {
            evento.registerShader(
                new ShaderInstance(evento.getResourceProvider(), ID, DefaultVertexFormat.f_85818_),
                instancia -> programa = instancia);
        } catch (IOException | RuntimeException erro) {
            LoggerFactory.getLogger("DMZ/Invasao").error("Capitânia: falha ao registrar o shader", erro);
        }
    }

    /**
     * Pinta a casca com o programa próprio, se ele foi registrado, ou não pinta nada. "NavModel" e
     * "NavRot" levam a rotação do casco; "NavPlano" recebe um plano relativo ao centro.
     */
    static void desenhar(Vec3 cam, Matrix4f vista, Matrix4f projecao, Vec3 centro,
                          double tempo, double tilt, double tiltZ, double giro,
                          double abre, double dano, Vec3 fogo, Vec3 plano, Vec3 normal) {
        // A local copy is taken because a shader reload can replace programa.
        ShaderInstance shader = programa;
        if (shader == null) {
            return;
        }
        if (malha == null) {
            malha = criarMalha();
        }

        // The translation is centro minus the camera, computed in double before the cast to float.
        Vec3 rel = centro.m_82546_(cam);
        Matrix4f rotacao = new Matrix4f().rotationXYZ((float) tilt, (float) giro, (float) tiltZ);
        // The rotation is applied in model space first, then the translation.
        Matrix4f modelo = new Matrix4f().translation((float) rel.f_82479_, (float) rel.f_82480_, (float) rel.f_82481_).mul(rotacao);
        Vec3 origem = plano.m_82546_(centro);

        shader.m_173356_("NavModel").m_5679_(modelo);
        shader.m_173356_("NavRot").m_5679_(rotacao);
        shader.m_173356_("NavSol").m_5889_((float) SOL.f_82479_, (float) SOL.f_82480_, (float) SOL.f_82481_);
        shader.m_173356_("NavFogo").m_5889_((float) fogo.f_82479_, (float) fogo.f_82480_, (float) fogo.f_82481_);
        // One vec4 packs open, damage, time and radius. The component order is what the shader
        // reads.
        shader.m_173356_("NavEstado").m_5805_((float) abre, (float) dano, (float) tempo, (float) RAIO);
        // Plane as (n, w) with w = -dot(plano - centro, n), relative to centro. For example, n =
        // (0, 1, 0) with plano 10 above centro gives w = -10, so a point at y = 10 yields 0.
        shader.m_173356_("NavPlano").m_5805_((float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_,
            (float) -origem.m_82526_(normal));

        // The previous textures are saved here and put back in the finally block, even if drawing
        // throws.
        int texturaAnterior0 = RenderSystem.getShaderTexture(0);
        int texturaAnterior1 = RenderSystem.getShaderTexture(1);
        RenderSystem.setShaderTexture(0, CASCO);
        RenderSystem.setShaderTexture(1, LUZ);

        //? Profundidade normal, testando e escrevendo; a função anterior volta no fim.
        int testeProfundidade = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);

        RenderSystem.disableBlend();
        // Culling is off so both faces are drawn. The finally block re-enables culling afterwards.
        RenderSystem.disableCull();
        try {
            malha.m_85921_();
            malha.m_253207_(vista, projecao, shader);
        } finally {
            VertexBuffer.m_85931_();
            RenderSystem.depthFunc(testeProfundidade);
            RenderSystem.enableCull();
            RenderSystem.setShaderTexture(0, texturaAnterior0);
            RenderSystem.setShaderTexture(1, texturaAnterior1);
        }
    }

    /**
     * Monta o casco por revolução do perfil. As posições vão em relação ao centro da malha. As
     * normais saem do produto vetorial das arestas e vão codificadas na cor. Um disco embaixo
     * fecha o casco.
     */
    private static VertexBuffer criarMalha() {
        //? Comprimentos acumulados ao longo do perfil: são eles que a textura usa no eixo vertical,
        //? para o camuflado não esticar nos trechos curvos.
        double[] arco = new double[PERFIL.length];
        for (int i = 1; i < PERFIL.length; i++) {
            arco[i] = arco[i - 1]
                + Math.hypot(PERFIL[i][0] - PERFIL[i - 1][0], PERFIL[i][1] - PERFIL[i - 1][1]);
        }
        double total = arco[arco.length - 1];

        BufferBuilder buf = Tesselator.m_85913_().m_85915_();
        buf.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85818_);

        //? A textura repete quatro vezes ao redor do casco.
        final float UMAX = 4.0f;

        for (int i = 0; i + 1 < PERFIL.length; i++) {
            // v is arc length divided by the total, so it runs 0 at the bottom point to 1 at the
            // top. PERFIL must not have all points equal, or total is 0 and v becomes NaN.
            float v0 = (float) (arco[i] / total);
            float v1 = (float) (arco[i + 1] / total);
            for (int n = 0; n < SETORES; n++) {
                double a = n * Math.PI * 2 / SETORES;
                double b = (n + 1) * Math.PI * 2 / SETORES;
                // u = n*4/64, so u reaches 1.0 at sector 16, and the texture repeats every quarter
                // turn.
                float u0 = n * UMAX / SETORES;
                float u1 = (n + 1) * UMAX / SETORES;
                Vec3 p00 = ponto(PERFIL[i], a);
                Vec3 p01 = ponto(PERFIL[i], b);
                Vec3 p10 = ponto(PERFIL[i + 1], a);
                Vec3 p11 = ponto(PERFIL[i + 1], b);
                // Normal = (p11 − p00) × (p10 − p00). On segment 0 the bottom row has radius 0, so
                // p00 equals p01 and the second triangle has zero area. On the last segment p10
                // equals p11.
                Vec3 normal = p11.m_82546_(p00).m_82537_(p10.m_82546_(p00)).m_82541_();
                //? Nos seis primeiros trechos do perfil (a barriga), normais para cima viram para baixo.
                if (normal.f_82480_ > 0 && i < 6) {
                    normal = normal.m_82490_(-1);
                }
                vertice(buf, p00, normal, u0, v0);
                vertice(buf, p11, normal, u1, v1);
                vertice(buf, p10, normal, u0, v1);
                vertice(buf, p00, normal, u0, v0);
                vertice(buf, p01, normal, u1, v0);
                vertice(buf, p11, normal, u1, v1);
            }
        }

        //? Disco horizontal em leque a partir do centro, em 32 fatias, com normal nula.
        Vec3 miolo = new Vec3(0, -9.120000000000001, 0);
        // The disc radius and height are absolute values, not fractions of RAIO, so changing RAIO
        // does not move the disc.
        double r = 7.28;
        for (int i = 0; i < 32; i++) {
            double a = i * Math.PI / 16.0;
            double b = (i + 1) * Math.PI / 16.0;
            vertice(buf, miolo, Vec3.f_82478_, 0, -1);
            vertice(buf, miolo.m_82520_(Math.cos(a) * r, 0, Math.sin(a) * r), Vec3.f_82478_, 0, -1);
            vertice(buf, miolo.m_82520_(Math.cos(b) * r, 0, Math.sin(b) * r), Vec3.f_82478_, 0, -1);
        }

        VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
        vbo.m_85921_();
        try {
            // The upload happens while the buffer is bound. The finally block unbinds it even if
            // the upload throws.
            vbo.m_231221_(buf.m_231175_());
        } finally {
            VertexBuffer.m_85931_();
        }
        return vbo;
    }

    private static Vec3 ponto(double[] p, double a) {
        return new Vec3(Math.cos(a) * p[0] * RAIO, p[1] * RAIO, Math.sin(a) * p[0] * RAIO);
    }

    private static void vertice(BufferBuilder b, Vec3 p, Vec3 n, float u, float v) {
        b.m_5483_(p.f_82479_, p.f_82480_, p.f_82481_)
            .m_85950_((float) (n.f_82479_ * 0.5 + 0.5), (float) (n.f_82480_ * 0.5 + 0.5),
                (float) (n.f_82481_ * 0.5 + 0.5), 1.0f)
            .m_7421_(u, v)
            .m_5752_();
    }
}
