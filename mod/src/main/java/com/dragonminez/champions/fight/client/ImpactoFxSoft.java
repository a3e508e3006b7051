package com.dragonminez.champions.fight.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Desenho do impacto-fx-soft: as famílias de efeito ({@code particula}, {@code clash},
 * {@code terra}) montadas em quads de cor num único buffer aditivo por quadro, entre
 * {@link #comecar} e {@link #terminar}.
 * <p>
 * Perfil pela property {@code dragonminez.champions.impactoFxSoft}: {@code ampliado} (padrão, o
 * perfil soft com os efeitos desenhados por este módulo), {@code soft} (só o perfil soft) ou
 * {@code desligado}.
 */
public final class ImpactoFxSoft {

    private static final String PERFIL = System.getProperty(
            "dragonminez.champions.impactoFxSoft", "ampliado").trim().toLowerCase(Locale.ROOT);

    private static final int SEG = 24;
    private static final BufferBuilder BUF = new BufferBuilder(32768);

    private static Matrix4f matriz;
    private static Vec3 cam = Vec3.f_82478_;
    // Screen axes of the camera, for the flat pieces that face it.
    private static Vec3 dx = new Vec3(1, 0, 0), dy = new Vec3(0, 1, 0);
    private static int quads;

    private ImpactoFxSoft() {}

    /** Perfil soft ativo (também no ampliado). */
    public static boolean ativo() {
        return "soft".equals(PERFIL) || "ampliado".equals(PERFIL);
    }

    /** Efeitos desenhados por este módulo (perfil ampliado). */
    public static boolean ampliado() {
        return "ampliado".equals(PERFIL);
    }

    /** Abre o buffer do quadro com a matriz da pose e a câmera do estágio. */
    public static void comecar(Matrix4f pose, Camera camera) {
        if (BUF.m_85732_()) BUF.m_231175_().m_231200_();
        BUF.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        matriz = pose;
        cam = camera.m_90583_();
        Vector3f esq = camera.m_252775_();
        Vector3f cima = camera.m_253028_();
        dx = new Vec3(-esq.x(), -esq.y(), -esq.z());
        dy = new Vec3(cima.x(), cima.y(), cima.z());
        quads = 0;
    }

    /** Fecha o quadro: desenha o que foi acumulado em modo aditivo, sem escrever profundidade. */
    public static void terminar() {
        if (!BUF.m_85732_()) return;
        BufferBuilder.RenderedBuffer feito = BUF.m_231175_();
        matriz = null;
        if (quads == 0) {
            feito.m_231200_();
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);
        BufferUploader.m_231202_(feito);
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        quads = 0;
    }

    /**
     * Um efeito da família no tempo {@code u} (ticks desde o início). {@code dur} NaN usa a duração
     * própria da família; {@code forca} NaN vale 1; {@code tinta} -1 usa a cor da família.
     */
    public static void desenharFamilia(String fam, String anim, float u, Vec3 at, Vec3 dir, double escala,
                                       float alfa, float forca, int sem, float dur, int tinta) {
        if (matriz == null || fam == null || at == null || alfa <= 0f) return;
        String a = anim == null ? "" : anim;
        float d = Float.isFinite(dur) && dur > 0f ? dur : duracao(fam, a);
        float k = Float.isFinite(forca) ? Math.max(0f, forca) : 1f;
        // p runs 0..1 over the life of the effect; past the end nothing is drawn.
        double p = Math.max(0.0, Math.min(1.0, u / d));
        if (u < 0f || u > d) return;
        double fade = alfa * k * (1.0 - p) * Math.min(1.0, p * 6.0 + 0.2);
        if (fade <= 0.004) return;
        int cor = tinta >= 0 ? tinta : cor(fam, a);
        double e = escala > 0 && Double.isFinite(escala) ? escala : 1.0;
        Vec3 frente = dir == null || dir.m_82556_() < 1e-8 ? at.m_82546_(cam) : dir;
        frente = frente.m_82556_() < 1e-8 ? new Vec3(0, 0, 1) : frente.m_82541_();
        switch (fam) {
            case "terra" -> terra(a, at, frente, e, p, fade, cor);
            case "clash" -> clash(at, frente, e, p, fade, cor, sem);
            default -> particula(a, at, e, p, fade, cor, sem);
        }
    }

    /** Duração padrão (ticks) de cada família/animação. */
    static float duracao(String fam, String anim) {
        return switch (fam) {
            case "terra" -> 40f;
            case "clash" -> 12f;
            default -> switch (anim) {
                case "faisca" -> 8f;
                case "bloqueio", "guarda" -> 7f;
                case "quebra" -> 16f;
                default -> 10f;
            };
        };
    }

    private static int cor(String fam, String anim) {
        if ("terra".equals(fam)) return 0xB89A72;
        if ("clash".equals(fam)) return 0xFFF1C8;
        return switch (anim) {
            case "bloqueio", "guarda" -> 0x8FD3FF;
            case "quebra" -> 0xFFB05A;
            default -> 0xFFFFFF;
        };
    }

    // ---- famílias ----

    /** Faíscas em leque e um anel de choque de frente para a câmera. */
    private static void particula(String anim, Vec3 at, double e, double p, double fade, int cor, int sem) {
        double r = e * (0.25 + 0.9 * Math.sqrt(p));
        anelTela(at, r, r + 0.12 * e, fade, cor);
        int n = "quebra".equals(anim) ? 10 : 6;
        for (int i = 0; i < n; i++) {
            double ang = 2 * Math.PI * (i + sorte(sem, i)) / n;
            double len = e * (0.3 + 0.6 * sorte(sem, i + 31)) * (0.3 + p);
            Vec3 ponta = at.m_82549_(dx.m_82490_(Math.cos(ang) * len)).m_82549_(dy.m_82490_(Math.sin(ang) * len));
            raio(at.m_82549_(ponta.m_82546_(at).m_82490_(0.35)), ponta, 0.05 * e, fade, cor);
        }
    }

    /** Choque do encontro de dois golpes: dois anéis perpendiculares à direção e um clarão. */
    private static void clash(Vec3 at, Vec3 frente, double e, double p, double fade, int cor, int sem) {
        Vec3[] base = base(frente);
        double r = e * (0.4 + 1.6 * p);
        anel(at, base[0], base[1], r, r + 0.25 * e, fade, cor);
        anel(at, base[0], base[1], r * 0.55, r * 0.55 + 0.12 * e, fade * 0.7, cor);
        double gira = sorte(sem, 7) * Math.PI;
        double c = e * 0.9 * (1.0 - p);
        raio(at.m_82549_(dx.m_82490_(-c * Math.cos(gira))).m_82549_(dy.m_82490_(-c * Math.sin(gira))),
                at.m_82549_(dx.m_82490_(c * Math.cos(gira))).m_82549_(dy.m_82490_(c * Math.sin(gira))),
                0.12 * e, fade, cor);
    }

    /** Cratera no chão (anel horizontal) ou marca na parede (anel no plano da parede). */
    private static void terra(String anim, Vec3 at, Vec3 frente, double e, double p, double fade, int cor) {
        double r = e * (0.8 + 0.8 * Math.min(1.0, p * 4.0));
        if ("parede".equals(anim)) {
            Vec3[] base = base(frente);
            anel(at.m_82546_(frente.m_82490_(0.02)), base[0], base[1], r * 0.3, r, fade * 0.6, cor);
        } else {
            anel(at, new Vec3(1, 0, 0), new Vec3(0, 0, 1), r * 0.3, r, fade * 0.6, cor);
        }
    }

    // ---- primitivas ----

    /** Dois eixos ortonormais perpendiculares a {@code n}. */
    private static Vec3[] base(Vec3 n) {
        Vec3 ref = Math.abs(n.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 a = n.m_82537_(ref).m_82541_();
        Vec3 b = n.m_82537_(a).m_82541_();
        return new Vec3[]{a, b};
    }

    private static void anelTela(Vec3 c, double r0, double r1, double a, int cor) {
        anel(c, dx, dy, r0, r1, a, cor);
    }

    /** Anel entre r0 e r1 no plano (ea, eb): borda interna acesa, externa apagada. */
    private static void anel(Vec3 c, Vec3 ea, Vec3 eb, double r0, double r1, double a, int cor) {
        for (int i = 0; i < SEG; i++) {
            double a0 = 2 * Math.PI * i / SEG, a1 = 2 * Math.PI * (i + 1) / SEG;
            quad(no(c, ea, eb, r0, a0), no(c, ea, eb, r1, a0), no(c, ea, eb, r1, a1), no(c, ea, eb, r0, a1),
                    a, 0.0, 0.0, a, cor);
        }
    }

    private static Vec3 no(Vec3 c, Vec3 ea, Vec3 eb, double r, double ang) {
        return c.m_82549_(ea.m_82490_(Math.cos(ang) * r)).m_82549_(eb.m_82490_(Math.sin(ang) * r));
    }

    /** Traço de {@code de} a {@code ate} com largura {@code w}, virado para a câmera. */
    private static void raio(Vec3 de, Vec3 ate, double w, double a, int cor) {
        Vec3 eixo = ate.m_82546_(de);
        Vec3 lado = eixo.m_82537_(de.m_82546_(cam));
        if (lado.m_82556_() < 1e-10) return;
        lado = lado.m_82541_().m_82490_(w * 0.5);
        quad(de.m_82549_(lado), ate.m_82549_(lado), ate.m_82546_(lado), de.m_82546_(lado), a * 0.3, a, a, a * 0.3, cor);
    }

    private static void quad(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double a0, double a1, double a2, double a3, int cor) {
        v(p0, a0, cor);
        v(p1, a1, cor);
        v(p2, a2, cor);
        v(p3, a3, cor);
        quads++;
    }

    private static void v(Vec3 p, double a, int cor) {
        // Vertices are relative to the camera, like the stage's pose matrix expects.
        BUF.m_252986_(matriz, (float) (p.f_82479_ - cam.f_82479_), (float) (p.f_82480_ - cam.f_82480_),
                        (float) (p.f_82481_ - cam.f_82481_))
                .m_6122_(cor >> 16 & 255, cor >> 8 & 255, cor & 255, (int) Math.round(Math.max(0, Math.min(1, a)) * 255))
                .m_5752_();
    }

    /** Hash determinístico em [0, 1) por semente e canal. */
    static double sorte(int sem, int canal) {
        int h = sem * 0x045d9f3b + canal * 0x27d4eb2d;
        h = (h ^ (h >>> 15)) * 0x2c1b3c6d;
        h ^= h >>> 13;
        return (h & 0xFFFFFF) / (double) 0x1000000;
    }
}
