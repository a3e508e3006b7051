package com.dragonminez.champions.mundo.cliente.cena;

import com.dragonminez.champions.client.ChampionsBlend;
import com.dragonminez.client.render.shader.KiBloomRenderer;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.dragonminez.client.render.util.ScopedModelView;
import com.dragonminez.client.render.util.ScopedRenderState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Efeitos da cena do legado no mundo: a tinta de crepúsculo e a silhueta de
 * impacto em tela cheia, e as fitas, anéis, rajadas, auréola, cristal e numeral
 * desenhados em volta do jogador.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class LegadoCenaFx {

    /** Tons do crepúsculo, de cima para baixo. */
    static final int TINTA_CIMA = 0xFF8C80C8;
    static final int TINTA_MEIO = 0xFFCC9AB4;
    static final int TINTA_BAIXO = 0xFF6A6186;

    // Contador de quadros de render, avançado no início de cada quadro.
    private static int quadro;
    /** Último quadro em que a tela no mundo foi tratada. */
    private static int quadroMundo = -1;
    private static int quadroImpacto = -1;
    private static boolean impactoOk;

    private LegadoCenaFx() {
    }

    @SubscribeEvent
    public static void comecoDoQuadro(TickEvent.RenderTickEvent e) {
        if (e.phase == TickEvent.Phase.START) {
            // quadro is only ever compared for equality, so it marks "this frame" rather than
            // counting time.
            quadro++;
        }
    }

    /** Se a tela no mundo foi tratada neste quadro. */
    static boolean mundoDesenhou() {
        return quadroMundo == quadro;
    }

    /**
     * Se o impacto está liberado, consultado em {@link LegadoCenaTela} uma única
     * vez por quadro.
     */
    static boolean impactoPermitido() {
        // LegadoCenaTela.impactoLiberado is evaluated at most once per frame. Both telaNoMundo and
        // telaSemMundo get the same answer until quadro advances.
        if (quadroImpacto != quadro) {
            quadroImpacto = quadro;
            impactoOk = LegadoCenaTela.impactoLiberado();
        }
        return impactoOk;
    }

    // --- a tela cheia ---

    /**
     * Os efeitos entram depois das entidades e a tela depois das partículas;
     * nada é desenhado no passe de sombra dos shaders.
     */
    @SubscribeEvent
    public static void palco(RenderLevelStageEvent e) {
        try {
            if (IrisCompat.isRenderingShadowPass()) {
                return;
            }
        } catch (RuntimeException | LinkageError ignorado) {
            // sem a integração, segue como se não houvesse passe de sombra
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }

        if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            efeitos(e, mc);
        } else if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            telaNoMundo(e, mc);
        }
    }

    /**
     * Tela cheia da sessão ativa: crepúsculo pela trilha TINTA e silhueta pela
     * trilha IMPACTO. Com impacto, a silhueta recebe a profundidade de um plano
     * logo atrás do peito do jogador. Omitida com pacote de shaders em uso.
     */
    private static void telaNoMundo(RenderLevelStageEvent e, Minecraft mc) {
        if (!LegadoCenaCliente.presenting()) {
            return;
        }
        try {
            if (IrisCompat.isShaderPackInUse()) {
                return;
            }
        } catch (RuntimeException | LinkageError ignorado) {
            // sem a integração, segue como se não houvesse shaders
        }
        LegadoCenaCliente.Sessao s = LegadoCenaCliente.ativa;
        float t = s.t();
        float tinta = LegadoCenaRoteiro.trilha(LegadoCenaRoteiro.TINTA, t);
        boolean impacto = LegadoCenaRoteiro.trilha(LegadoCenaRoteiro.IMPACTO, t) > 0.5F && impactoPermitido();
        // Tint at or below 0.004 counts as none. The frame is still marked as handled, so
        // mundoDesenhou reports true even when nothing is drawn.
        if (tinta <= 0.004F && !impacto) {
            quadroMundo = quadro;
            return;
        }
        // Profundidade do plano da silhueta; NaN quando o peito fica atrás da câmera.
        float zPlano = Float.NaN;
        if (impacto) {
            float k = LegadoCenaCliente.escala(mc.f_91073_.m_6815_(s.playerId));
            // o peito em espaço de mundo, levado para o espaço de vista
            Vec3 peito = LegadoCenaCamera.mundo(s.pes, s.yaw, 0, 1.1 * k, 0);
            Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
            Vector4f v = e.getPoseStack().m_85850_().m_252922_().transform(
                    new Vector4f((float) (peito.f_82479_ - cam.f_82479_), (float) (peito.f_82480_ - cam.f_82480_),
                    (float) (peito.f_82481_ - cam.f_82481_), 1f));
            // In view space the camera looks down negative z, so the chest must sit at least 0.05
            // in front of it. The plane goes 0.9·k further away: with k = 1 and the chest at z =
            // -5, the plane is at z = -5.9.
            if (v.z() < -0.05f) {
                Vector4f c = e.getProjectionMatrix().transform(
                        new Vector4f(0, 0, v.z() - 0.9f * k, 1f));
                // Perspective w is positive only for points in front of the camera. The check also
                // keeps the division below away from a near-zero w; otherwise zPlano stays NaN and
                // the silhouette is drawn without depth.
                if (c.w() > 1e-4f) {
                    // profundidade em coordenadas normalizadas, presa a [-1, 1]
                    zPlano = Math.max(-1f, Math.min(1f, c.z() / c.w()));
                }
            }
        }
        // The lambda needs an effectively final copy of zPlano.
        final float z = zPlano;
        telaCheia(() -> {
            if (tinta > 0.004F) {
                crepusculo(tinta);
            }
            if (impacto) {
                silhueta(s.cor, z);
            }
        });
        // This is only marked after the draw, so mundoDesenhou stays false for any frame that
        // returned earlier.
        quadroMundo = quadro;
    }

    /**
     * A mesma tela cheia para quando não há mundo desenhado; a silhueta vai sem
     * profundidade.
     */
    static void telaSemMundo(LegadoCenaCliente.Sessao s, float t) {
        float tinta = LegadoCenaRoteiro.trilha(LegadoCenaRoteiro.TINTA, t);
        boolean impacto = LegadoCenaRoteiro.trilha(LegadoCenaRoteiro.IMPACTO, t) > 0.5F && impactoPermitido();
        if (tinta <= 0.004F && !impacto) {
            return;
        }
        telaCheia(() -> {
            if (tinta > 0.004F) {
                crepusculo(tinta);
            }
            if (impacto) {
                silhueta(s.cor, Float.NaN);
            }
        });
    }

    /**
     * A tela cheia: a projeção e a model-view viram a identidade, de modo que os
     * vértices já chegam em coordenadas normalizadas e o quad de -1 a 1 cobre o
     * quadro inteiro. As duas matrizes são restauradas ao sair, mesmo em erro.
     */
    private static void telaCheia(Runnable desenhar) {
        // The projection is copied before it is replaced, because the finally block needs the old
        // value back.
        Matrix4f projecao = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordem = RenderSystem.getVertexSorting();
        PoseStack mv = RenderSystem.getModelViewStack();
        RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.f_276633_);
        // The stack is pushed before it is set to identity, so the pop in finally brings back
        // exactly the previous model-view.
        mv.m_85836_();
        mv.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try (ScopedRenderState estado = new ScopedRenderState()) {
            RenderSystem.disableCull();
            // The quads write no depth, so later geometry still tests against the world's depth.
            RenderSystem.depthMask(false);
            desenhar.run();
        } catch (RuntimeException | LinkageError ignorado) {
            // falha de compatibilidade: a tela deste quadro é omitida
        } finally {
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projecao, ordem);
            // This runs after every path, including errors, because crepusculo and silhueta change
            // blend state through ChampionsBlend.
            ChampionsBlend.restoreVanillaCache();
        }
    }

    /**
     * Multiplica a tela por um degradê vertical de três tons, misturados ao
     * branco conforme {@code k}.
     */
    private static void crepusculo(float k) {
        RenderSystem.disableDepthTest();
        ChampionsBlend.prime(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        // DST_COLOR, ZERO, ZERO, ONE: multiplica a cor da tela e preserva o alfa
        RenderSystem.blendFuncSeparate(774, 0, 0, 1);
        int cima = LegadoCenaRoteiro.mistura(0xFFFFFFFF, TINTA_CIMA, k);
        int meio = LegadoCenaRoteiro.mistura(0xFFFFFFFF, TINTA_MEIO, k);
        int baixo = LegadoCenaRoteiro.mistura(0xFFFFFFFF, TINTA_BAIXO, k);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // The seam sits at y = -0.1, just below the middle. The upper band spans 1.1 of the 2-unit
        // height and the lower band spans 0.9.
        faixa(b, 1f, -0.1f, cima, meio, 0f);
        faixa(b, -0.1f, -1f, meio, baixo, 0f);
        BufferUploader.m_231202_(b.m_231175_());
    }

    /**
     * Escurece a tela com um tom escuro da cor e, num segundo desenho, cobre com
     * a cor: com {@code z} finito, opaca e testada contra a profundidade nesse
     * plano; com NaN, translúcida sobre tudo.
     */
    private static void silhueta(int cor, float z) {
        RenderSystem.disableDepthTest();
        ChampionsBlend.prime(GameRenderer::m_172811_);
        RenderSystem.enableBlend();
        RenderSystem.blendFuncSeparate(774, 0, 0, 1);
        int escuro = LegadoCenaRoteiro.matiz(cor, -18, 0.09);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // The first pass multiplies the whole screen by the dark tone. Depth testing is off here,
        // so it covers everything.
        faixa(b, 1f, -1f, escuro, escuro, 0f);
        BufferUploader.m_231202_(b.m_231175_());

        ChampionsBlend.prime(GameRenderer::m_172811_);
        boolean comProfundidade = !Float.isNaN(z);
        if (comProfundidade) {
            RenderSystem.enableDepthTest();
            // GL_LEQUAL
            RenderSystem.depthFunc(515);
            RenderSystem.disableBlend();
        } else {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
        }
        // With depth, the color is forced fully opaque. Without depth, alpha is 0xD9 (217/255,
        // about 0.85), so the scene still shows through slightly.
        int fundo = comProfundidade ? cor | 0xFF000000 : (cor & 0x00FFFFFF) | 0xD9000000;
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // With GL_LEQUAL against the depth buffer at plane z, the colored quad only covers pixels
        // whose stored depth is at or beyond the plane. Anything closer than the plane, such as
        // the player, keeps the darkened tone from the first draw.
        faixa(b, 1f, -1f, fundo, fundo, comProfundidade ? z : 0f);
        BufferUploader.m_231202_(b.m_231175_());
    }

    /** Um quad de largura total, da linha {@code y0} (cor de cima) até {@code y1}. */
    private static void faixa(BufferBuilder b, float y0, float y1, int corCima, int corBaixo, float z) {
        cor(b.m_5483_(-1, y0, z), corCima).m_5752_();
        cor(b.m_5483_(-1, y1, z), corBaixo).m_5752_();
        cor(b.m_5483_(1, y1, z), corBaixo).m_5752_();
        cor(b.m_5483_(1, y0, z), corCima).m_5752_();
    }

    private static VertexConsumer cor(VertexConsumer v, int cor) {
        // The color is packed ARGB. The unsigned shift keeps the alpha in 0..255 even when the top
        // bit is set.
        return v.m_6122_((cor >> 16) & 0xFF, (cor >> 8) & 0xFF, cor & 0xFF, cor >>> 24);
    }

    // --- os efeitos em volta do jogador ---

    /**
     * Estado de uma sessão capturado no palco para o desenho adiado: posição,
     * giro, escala, tempo, cores, câmera e a matriz de pose do quadro.
     */
    private record Quadro(Vec3 pes, float yaw, float k, float t, int cor, int estagio,
                          int[] fitas, Vec3 cam, Matrix4f pose) {
    }

    /**
     * Enfileira o desenho de cada sessão que tem algo no mundo e está a até 128
     * blocos da câmera.
     */
    private static void efeitos(RenderLevelStageEvent e, Minecraft mc) {
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        for (LegadoCenaCliente.Sessao s : LegadoCenaCliente.sessoes()) {
            float t = s.t();
            // 16384 is 128 squared. Comparing squared distance skips a square root.
            if (!algoNoMundo(t) || s.pes.m_82557_(cam) > 16384) {
                continue;
            }
            float k = LegadoCenaCliente.escala(mc.f_91073_.m_6815_(s.playerId));
            // The pose matrix is copied because the event's pose stack keeps changing after this
            // call, while the queued draw runs later.
            Quadro q = new Quadro(s.pes, s.yaw, k, t, s.cor, s.estagio, s.fitas, cam,
                    new Matrix4f(e.getPoseStack().m_85850_().m_252922_()));
            // a vista de agora, restaurada quando a fila desenhar
            Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix());
            PlayerEffectQueue.addCinematicKiAttack(
                    s.pes.m_82557_(cam),
                    (vista, projecao) -> {
                        try (ScopedRenderState estado = new ScopedRenderState();
                                ScopedModelView mat = new ScopedModelView(view)) {
                            // The bloom flag is read when the queue draws, not when the frame is
                            // captured, so the same Quadro can serve both passes.
                            desenhar(q, KiBloomRenderer.isRendering());
                        } catch (RuntimeException | LinkageError ignorado) {
                            // falha de compatibilidade: os efeitos deste quadro são omitidos
                        } finally {
                            ChampionsBlend.restoreVanillaCache();
                        }
                    });
        }
    }

    /**
     * t in [84, 116) counts as something in the world even when none of the script queries return
     * a value.
     */
    private static boolean algoNoMundo(double t) {
        return LegadoCenaRoteiro.fitasVisiveis(t) || LegadoCenaRoteiro.selo(t) != null
                || LegadoCenaRoteiro.anelPeito(t) != null || (t >= 84 && t < 116);
    }

    /** Um ponto do jogador (pés+yaw, em unidades do corpo) para o mundo, relativo à câmera. */
    private static float[] p(Quadro q, double f, double u, double r) {
        Vec3 w = LegadoCenaCamera.mundo(q.pes, q.yaw, f * q.k, u * q.k, r * q.k);
        return new float[]{(float) (w.f_82479_ - q.cam.f_82479_), (float) (w.f_82480_ - q.cam.f_82480_),
                (float) (w.f_82481_ - q.cam.f_82481_)};
    }

    private static void desenhar(Quadro q, boolean bloom) {
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();

        // Fitas, anéis e auréola num único lote aditivo.
        ChampionsBlend.additive(GameRenderer::m_172811_);
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        int n = 0;
        n += fitas(b, q);
        n += aneis(b, q);
        n += halo(b, q, bloom);
        // lote vazio é descartado sem desenhar
        if (n > 0) {
            BufferUploader.m_231202_(b.m_231175_());
        } else {
            b.m_231175_().m_231200_();
        }

        // Cristal e numeral translúcidos; no passe de bloom o cristal vai mais
        // fraco e o numeral fica de fora.
        double[] s = LegadoCenaRoteiro.selo(q.t);
        if (s != null) {
            ChampionsBlend.translucent(GameRenderer::m_172811_);
            b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            cristal(b, q, s, bloom ? 0.55f : 0.93f);
            if (!bloom) {
                numeral(b, q, s);
            }
            BufferUploader.m_231202_(b.m_231175_());
        }
    }

    /** Pontos (x, y, z, alfa) de uma fita, reaproveitados a cada fita. */
    private static final double[][] PTS = new double[40][4];

    private static int fitas(BufferBuilder b, Quadro q) {
        if (!LegadoCenaRoteiro.fitasVisiveis(q.t)) {
            return 0;
        }
        int n = q.fitas.length;
        int quads = 0;
        // This holds 40 entries to match PTS, since fita writes at most that many points.
        float[][] w = new float[40][];
        for (int i = 0; i < n; i++) {
            int k = LegadoCenaRoteiro.fita(i, n, q.t, PTS);
            // Fewer than two points cannot form a segment.
            if (k < 2) {
                continue;
            }
            for (int j = 0; j < k; j++) {
                w[j] = p(q, PTS[j][0], PTS[j][1], PTS[j][2]);
            }
            int col = q.fitas[i];
            int nucleo = LegadoCenaRoteiro.matiz(col, 8, 1.06);
            int brilho = LegadoCenaRoteiro.matiz(col, -8, 0.8);
            // um brilho largo e fraco e um núcleo fino e forte
            quads += tira(b, q, w, PTS, k, 0.13f * q.k, brilho, 0.22f);
            quads += tira(b, q, w, PTS, k, 0.035f * q.k, nucleo, 0.85f);
        }
        return quads;
    }

    /**
     * Costura uma polilinha em quads virados para a câmera, com largura fixa. O
     * alfa de cada vértice é {@code pts[j][3]} vezes {@code alfa}. Devolve o
     * número de quads.
     */
    private static int tira(BufferBuilder b, Quadro q, float[][] w, double[][] pts, int k, float largura, int cor, float alfa) {
        float[] ladoA = null;
        float[] ladoB = null;
        int quads = 0;
        for (int j = 0; j < k; j++) {
            // At either end the tangent uses a one-sided difference. At j = 0 it is w[1] - w[0].
            float[] a = w[Math.max(0, j - 1)];
            float[] c = w[Math.min(k - 1, j + 1)];
            float[] pj = w[j];
            float tx = c[0] - a[0], ty = c[1] - a[1], tz = c[2] - a[2];
            // perpendicular à tangente e à direção até a câmera: a fita sempre de frente
            float sx = ty * -pj[2] - tz * -pj[1];
            float sy = tz * -pj[0] - tx * -pj[2];
            float sz = tx * -pj[1] - ty * -pj[0];
            float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            // When the tangent points straight at the camera, or two points coincide, this point
            // is skipped. The strip then joins the previous valid point to the next one.
            if (len < 1e-6f) {
                continue;
            }
            // h scales the side vector to half the width. For example, largura 0.13 with len 2
            // gives h = 0.0325.
            float h = largura / 2f / len;
            float[] l0 = {pj[0] + sx * h, pj[1] + sy * h, pj[2] + sz * h};
            float[] l1 = {pj[0] - sx * h, pj[1] - sy * h, pj[2] - sz * h};
            float al = (float) pts[j][3] * alfa;
            // The first valid point only records its edges. A strip with m valid points gives m -
            // 1 quads.
            if (ladoA != null) {
                float alA = ladoA[3];
                // The order is previous l0, previous l1, current l1, current l0. This goes round
                // the quad without crossing.
                v(b, q, ladoA[0], ladoA[1], ladoA[2], cor, alA);
                v(b, q, ladoB[0], ladoB[1], ladoB[2], cor, alA);
                v(b, q, l1[0], l1[1], l1[2], cor, al);
                v(b, q, l0[0], l0[1], l0[2], cor, al);
                quads++;
            }
            // The fourth slot carries the previous point's alpha into the next quad.
            ladoA = new float[]{l0[0], l0[1], l0[2], al};
            ladoB = l1;
        }
        return quads;
    }

    /**
     * Os três anéis do chão (faixa interna, faixa externa e parede), o anel do
     * peito e até vinte rajadas.
     */
    private static int aneis(BufferBuilder b, Quadro q) {
        int quads = 0;
        // do centro mais claro para fora mais escuro, no tom da cor
        int dentro = LegadoCenaRoteiro.matiz(q.cor, 15, 1.3);
        int fora = LegadoCenaRoteiro.matiz(q.cor, -20, 0.75);
        for (int j = 0; j < 3; j++) {
            double[] a = LegadoCenaRoteiro.anel(j, q.t);
            if (a == null) {
                continue;
            }
            // As used here, a[0] is the ring radius, a[1] its width, a[2] its alpha and a[3] the
            // wall height. Alpha peaks at 0.95·a[2] on the center radius and fades toward both
            // edges, reaching zero only at the outer one.
            quads += faixaChao(b, q, a[0] - a[1] / 2, a[0], 0.04, dentro, a[2] * 0.25, q.cor, a[2] * 0.95);
            quads += faixaChao(b, q, a[0], a[0] + a[1] / 2, 0.04, q.cor, a[2] * 0.95, fora, 0);
            quads += parede(b, q, a[0], a[3], q.cor, a[2] * 0.45);
        }
        // o anel na altura do peito, sem parede
        double[] ap = LegadoCenaRoteiro.anelPeito(q.t);
        if (ap != null) {
            // The chest ring spans 0.8 to 1.0 of ap[0]. Its alpha fades from ap[1] on the inside
            // to zero on the outside.
            quads += faixaChao(b, q, ap[0] * 0.8, ap[0], LegadoCenaRoteiro.PEITO[1], dentro, ap[1], q.cor, 0);
        }
        // As rajadas: segmentos radiais na direção r[0], de r[1] a r[1] + r[3],
        // na altura r[2].
        int ar = LegadoCenaRoteiro.matiz(q.cor, 10, 1.2);
        float[][] w = new float[2][];
        // Only slot 3 of each row is read by tira, as the per-point alpha.
        double[][] alfa = {{0, 0, 0, 1}, {0, 0, 0, 1}};
        for (int k = 0; k < 20; k++) {
            double[] r = LegadoCenaRoteiro.rajada(k, q.t);
            if (r == null) {
                continue;
            }
            // r[0] is an angle in radians in the forward/right plane that p uses.
            double c = Math.cos(r[0]), s = Math.sin(r[0]);
            w[0] = p(q, c * r[1], r[2], s * r[1]);
            w[1] = p(q, c * (r[1] + r[3]), r[2], s * (r[1] + r[3]));
            // invisível na base, crescendo até o alfa da rajada na ponta
            alfa[0][3] = 0;
            alfa[1][3] = r[4] * 0.6;
            quads += tira(b, q, w, alfa, 2, 0.035f * q.k, ar, 1.0f);
        }
        return quads;
    }

    /**
     * Coroa circular horizontal entre o raio {@code r0} (cor {@code c0}, alfa
     * {@code a0}) e o raio {@code r1} (cor {@code c1}, alfa {@code a1}), na
     * altura {@code y}, em 72 segmentos.
     */
    private static int faixaChao(BufferBuilder b, Quadro q, double r0, double r1, double y, int c0, double a0, int c1, double a1) {
        int seg = 72;
        for (int i = 0; i < seg; i++) {
            // 72 segments of 5 degrees each.
            double t0 = i * 2 * Math.PI / seg, t1 = (i + 1) * 2 * Math.PI / seg;
            float[] p0 = p(q, Math.cos(t0) * r0, y, Math.sin(t0) * r0);
            float[] p1 = p(q, Math.cos(t1) * r0, y, Math.sin(t1) * r0);
            float[] q0 = p(q, Math.cos(t0) * r1, y, Math.sin(t0) * r1);
            float[] q1 = p(q, Math.cos(t1) * r1, y, Math.sin(t1) * r1);
            v(b, q, p0, c0, (float) a0);
            v(b, q, p1, c0, (float) a0);
            v(b, q, q1, c1, (float) a1);
            v(b, q, q0, c1, (float) a1);
        }
        return seg;
    }

    /** Parede cilíndrica de raio {@code r} e altura {@code h}, com alfa {@code a} no pé e sumindo no topo. */
    private static int parede(BufferBuilder b, Quadro q, double r, double h, int cor, double a) {
        int seg = 72;
        for (int i = 0; i < seg; i++) {
            double t0 = i * 2 * Math.PI / seg, t1 = (i + 1) * 2 * Math.PI / seg;
            float[] p0 = p(q, Math.cos(t0) * r, 0.02, Math.sin(t0) * r);
            float[] p1 = p(q, Math.cos(t1) * r, 0.02, Math.sin(t1) * r);
            float[] q0 = p(q, Math.cos(t0) * r, h, Math.sin(t0) * r);
            float[] q1 = p(q, Math.cos(t1) * r, h, Math.sin(t1) * r);
            v(b, q, p0, cor, (float) a);
            v(b, q, p1, cor, (float) a);
            v(b, q, q1, cor, 0);
            v(b, q, q0, cor, 0);
        }
        return seg;
    }

    /**
     * A auréola do selo: um leque virado para a câmera, com o alfa cheio no
     * centro e zero na borda.
     */
    private static int halo(BufferBuilder b, Quadro q, boolean bloom) {
        double[] s = LegadoCenaRoteiro.selo(q.t);
        if (s == null) {
            return 0;
        }
        float[] c = p(q, s[0], s[1], s[2]);
        float[][] base = base(c);
        float raio = (float) (s[3] * 2.6 * q.k);
        // mais forte no passe de bloom
        float a = (float) ((0.45 + 0.4 * s[6]) * (bloom ? 1.0 : 0.6));
        int seg = 24;
        for (int i = 0; i < seg; i++) {
            double t0 = i * 2 * Math.PI / seg, t1 = (i + 1) * 2 * Math.PI / seg;
            float[] e0 = soma(c, base, Math.cos(t0) * raio, Math.sin(t0) * raio);
            float[] e1 = soma(c, base, Math.cos(t1) * raio, Math.sin(t1) * raio);
            // Each segment is a quad with two vertices on the center, so the fan fits the QUADS
            // batch used by fitas and aneis.
            v(b, q, c, q.cor, a);
            v(b, q, c, q.cor, a);
            v(b, q, e1, q.cor, 0);
            v(b, q, e0, q.cor, 0);
        }
        return seg;
    }

    /** Base (direita, cima) perpendicular à direção até a câmera. */
    private static float[][] base(float[] c) {
        float fx = -c[0], fy = -c[1], fz = -c[2];
        float n = (float) Math.sqrt(fx * fx + fy * fy + fz * fz);
        fx /= n; fy /= n; fz /= n;
        // This is a horizontal right vector perpendicular to the view direction. When the view is
        // almost vertical it has no length, so the world x axis is used instead.
        float rx = fz, ry = 0, rz = -fx;
        float rn = (float) Math.sqrt(rx * rx + rz * rz);
        if (rn < 1e-5f) {
            rx = 1; rn = 1;
        }
        rx /= rn; rz /= rn;
        // up = forward × right, which makes it perpendicular to both.
        float ux = fy * rz - fz * ry;
        float uy = fz * rx - fx * rz;
        float uz = fx * ry - fy * rx;
        return new float[][]{{rx, ry, rz}, {ux, uy, uz}};
    }

    private static float[] soma(float[] c, float[][] base, double x, double y) {
        return new float[]{(float) (c[0] + base[0][0] * x + base[1][0] * y),
                (float) (c[1] + base[0][1] * x + base[1][1] * y),
                (float) (c[2] + base[0][2] * x + base[1][2] * y)};
    }

    /**
     * O cristal: dois cones, um para cima e outro para baixo, presos a uma cinta
     * hexagonal que gira com {@code s[4]} e o yaw. Cada face é sombreada por uma
     * luz fixa.
     */
    private static void cristal(BufferBuilder b, Quadro q, double[] s, float alfa) {
        double h = s[3];
        // The belt turns with both s[4] and the player's yaw.
        double giro = s[4] + Math.toRadians(-q.yaw);
        float[] c = p(q, s[0], s[1], s[2]);
        // The lower cone is slightly longer (1.05·h against 1.00·h), and the belt sits at 0.12·h
        // above the center with a radius of 0.62·h.
        float[] topo = p(q, s[0], s[1] + 1.00 * h, s[2]);
        float[] fundo = p(q, s[0], s[1] + -1.05 * h, s[2]);
        float[][] cinta = new float[6][];
        for (int i = 0; i < 6; i++) {
            double a = giro + i * 2 * Math.PI / 6;
            cinta[i] = p(q, s[0] + Math.cos(a) * 0.62 * h, s[1] + 0.12 * h, s[2] + Math.sin(a) * 0.62 * h);
        }
        // direção da luz, normalizada abaixo
        double lx = 0.45, ly = 0.85, lz = 0.30;
        double ln = Math.sqrt(lx * lx + ly * ly + lz * lz);
        for (int i = 0; i < 6; i++) {
            float[] g0 = cinta[i];
            float[] g1 = cinta[(i + 1) % 6];
            face(b, q, c, topo, g0, g1, s[6], alfa, lx / ln, ly / ln, lz / ln);
            // The reversed order does not matter for shading, since face reorients every normal
            // away from the center.
            face(b, q, c, fundo, g1, g0, s[6], alfa, lx / ln, ly / ln, lz / ln);
        }
    }

    /**
     * Um triângulo do cristal: a normal é orientada para fora do centro, a face é
     * descartada se não estiver virada para a câmera e a cor vem da luz que bate
     * na normal.
     */
    private static void face(BufferBuilder b, Quadro q, float[] centro, float[] a, float[] b1, float[] b2, double brilho, float alfa, double lx, double ly, double lz) {
        float ux = b1[0] - a[0], uy = b1[1] - a[1], uz = b1[2] - a[2];
        float vx = b2[0] - a[0], vy = b2[1] - a[1], vz = b2[2] - a[2];
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float mx = (a[0] + b1[0] + b2[0]) / 3, my = (a[1] + b1[1] + b2[1]) / 3, mz = (a[2] + b1[2] + b2[2]) / 3;
        // The normal is flipped when it points toward the center. This makes it independent of
        // vertex order.
        if (nx * (mx - centro[0]) + ny * (my - centro[1]) + nz * (mz - centro[2]) < 0) {
            nx = -nx;
            ny = -ny;
            nz = -nz;
        }
        // a câmera está na origem: faces de costas para ela não são desenhadas
        if (nx * -mx + ny * -my + nz * -mz <= 0) {
            return;
        }

        float n = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // After dividing by the normal's length (the light is already normalized), l is the cosine
        // between normal and light, in [-1, 1].
        double l = (nx * lx + ny * ly + nz * lz) / n;
        int fundo = rampa(q.cor, l, brilho);
        v(b, q, a, fundo, alfa);
        v(b, q, b1, fundo, alfa);
        v(b, q, b2, fundo, alfa);
    }

    /**
     * Quatro patamares de tom conforme a luz {@code l}; com {@code brilho}
     * positivo, o tom sobe um passo.
     */
    static int rampa(int cor, double l, double brilho) {
        int c;
        if (l > 0.62) {
            c = LegadoCenaRoteiro.mistura(LegadoCenaRoteiro.matiz(cor, 20, 1.4), 0xFFFFF2D8, 0.22);
        } else if (l > 0.25) {
            c = LegadoCenaRoteiro.matiz(cor, 10, 1.15);
        } else if (l > -0.20) {
            c = cor;
        } else {
            c = LegadoCenaRoteiro.matiz(cor, -24, 0.62);
        }
        return brilho > 0 ? LegadoCenaRoteiro.matiz(c, 6, 1.15) : c;
    }

    /**
     * O numeral do estágio, em quads no plano do selo virado para a câmera,
     * reduzido para caber quando é largo demais.
     */
    private static void numeral(BufferBuilder b, Quadro q, double[] s) {
        float[] c = p(q, s[0], s[1], s[2]);
        float[][] base = base(c);
        // Widths up to 0.9 keep the full size, and wider numerals shrink in proportion. A width of
        // 1.8 halves the scale.
        double esc = s[3] * q.k * 0.62 / Math.max(1.0, LegadoCenaRoteiro.larguraNumeral(q.estagio) / 0.9);
        int cor = LegadoCenaRoteiro.matiz(q.cor, -12, 0.2);
        float a = 0.95f;
        for (double[] t : LegadoCenaRoteiro.numeral(q.estagio)) {
            float[] p0 = soma(c, base, t[0] * esc, t[1] * esc);
            float[] p1 = soma(c, base, t[2] * esc, t[3] * esc);
            float[] p2 = soma(c, base, t[4] * esc, t[5] * esc);
            float[] p3 = soma(c, base, t[6] * esc, t[7] * esc);
            // Each quad is split into the triangles p0-p1-p2 and p0-p2-p3 for the TRIANGLES batch.
            v(b, q, p0, cor, a);
            v(b, q, p1, cor, a);
            v(b, q, p2, cor, a);
            v(b, q, p0, cor, a);
            v(b, q, p2, cor, a);
            v(b, q, p3, cor, a);
        }
    }

    private static void v(BufferBuilder b, Quadro q, float[] p, int cor, float a) {
        v(b, q, p[0], p[1], p[2], cor, a);
    }

    private static void v(BufferBuilder b, Quadro q, float x, float y, float z, int cor, float a) {
        // Alpha is rounded and clamped to 0..255, so values outside [0, 1] cannot wrap. For
        // example, 0.93 becomes 237.
        int al = Math.max(0, Math.min(255, Math.round(a * 255)));
        b.m_252986_(q.pose, x, y, z)
                .m_6122_((cor >> 16) & 0xFF, (cor >> 8) & 0xFF, cor & 0xFF, al)
                .m_5752_();
    }
}
