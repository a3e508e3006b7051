package com.dragonminez.champions.linhagem.client.momentos.energia;

import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Desenha os primitivos de energia colhidos no quadro, no estágio {@code AFTER_PARTICLES}.
 * Os vértices levam o ponto relativo ao olho, e a pose do evento aplica o resto.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
@SuppressWarnings("null")
public final class LinhagemEnergiaDraw {

    private LinhagemEnergiaDraw() {
    }

    /** Atlas único das células de energia, em grade 4×4. */
    public static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/entity/linhagem/energia_atlas.png");

    /** Nomes das células do atlas e sua posição na grade. */
    private static final String[] CELS = {"ponto", "brilho", "estrela", "floco",
            "chama", "fumaca", "mancha", "queimado", "anel"};
    /**
     * Each row here must stay at the same index as its name in CELS.
     */
    private static final int[][] CEL_XY = {
            {0, 0}, {1, 0}, {2, 0}, {3, 0}, {0, 1}, {1, 1}, {2, 1}, {3, 1}, {0, 2}};

    /** Cantos de um quad: sinais de cada canto nos dois eixos do quad. */
    private static final int[][] CANTOS = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};

    /** Primitivos colhidos para o quadro atual. */
    private static final List<LinhagemEnergiaFx.Prim> QUADRO = new ArrayList<>();

    /** Buffer reusado por todos os lotes. */
    private static final BufferBuilder BUF = new BufferBuilder(65536);

    private static boolean aquecido;

    // ---- entrada --------------------------------------------------------

    /** Recolhe os primitivos, exceto modelos, para o próximo desenho. */
    public static void juntar(List<LinhagemEnergiaFx.Prim> prims) {
        for (LinhagemEnergiaFx.Prim p : prims) {
            // Modelo primitives are not drawn here. Repeated calls within one frame add up until
            // the next draw.
            if (!(p instanceof LinhagemEnergiaFx.Modelo)) {
                QUADRO.add(p);
            }
        }
    }

    /** UV da célula no atlas 4×4, com uma margem contra vazamento. */
    static float[] uv(String cel) {
        for (int i = 0; i < CELS.length; i++) {
            if (CELS[i].equals(cel)) {
                // The margin is 1/256 of the atlas on every side. For example, "estrela" at (2,0)
                // gets u from 0.50390625 to 0.74609375.
                float m = 1f / 256f;
                return new float[]{CEL_XY[i][0] * 0.25f + m, CEL_XY[i][1] * 0.25f + m,
                        (CEL_XY[i][0] + 1) * 0.25f - m, (CEL_XY[i][1] + 1) * 0.25f - m};
            }
        }
        // An unknown cell name falls back to the whole first cell, with no margin.
        return new float[]{0, 0, 0.25f, 0.25f};
    }

    /**
     * Carrega a textura do atlas de antemão; se falhar, tenta de novo na próxima chamada.
     */
    public static void aquecer() {
        if (aquecido) {
            return;
        }
        // The flag is set before the load and reset only when a RuntimeException escapes, so a
        // failed load is retried on the next call.
        aquecido = true;
        try {
            Minecraft.m_91087_().m_91097_().m_118506_(ATLAS).m_117960_(true, false);
        } catch (RuntimeException ignored) {
            aquecido = false;
        }
    }

    @SubscribeEvent
    public static void onEntrar(ClientPlayerNetworkEvent.LoggingIn e) {
        aquecer();
    }

    // ---- o hook ---------------------------------------------------------

    /**
     * Desenha o quadro colhido depois das partículas e o esvazia.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onStage(RenderLevelStageEvent e) {
        // Other stages return without clearing, so the collected primitives wait for
        // AFTER_PARTICLES.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || QUADRO.isEmpty()) {
            return;
        }
        try {
            desenhar(e);
        } finally {
            // Um quadro que falha não pode entupir o próximo.
            QUADRO.clear();
        }
    }

    private static void desenhar(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        // With no level loaded nothing is drawn, but the caller's finally still empties QUADRO.
        if (mc.f_91073_ == null) {
            return;
        }
        aquecer();

        // câmera à mão, em double — vértice leva ponto relativo ao olho, não o absoluto.
        Vec3 o = e.getCamera().m_90583_();
        double[] olho = {o.f_82479_, o.f_82480_, o.f_82481_};
        Vector3f esq = e.getCamera().m_252775_();
        Vector3f cima = e.getCamera().m_253028_(); // cam_up
        double[] dirC = {-esq.x(), -esq.y(), -esq.z()};
        double[] cimaC = {cima.x(), cima.y(), cima.z()};

        Matrix4f m = e.getPoseStack().m_85850_().m_252922_();

        // tamanho de um pixel da tela por unidade de distância.
        double porPx = 2.0f / (Math.abs(e.getProjectionMatrix().m11()) * Math.max(1, mc.m_91268_().m_85442_()));

        // separa por tipo (fita ou quad) e por blend.
        List<LinhagemEnergiaFx.Fita> fNorm = new ArrayList<>();
        List<LinhagemEnergiaFx.Fita> fAd = new ArrayList<>();
        List<LinhagemEnergiaFx.Prim> qLuz = new ArrayList<>();
        List<LinhagemEnergiaFx.Prim> qAd = new ArrayList<>();
        for (LinhagemEnergiaFx.Prim p : QUADRO) {
            LinhagemEnergiaFx.Lote L = lote(p);
            if (L == null) {
                continue; // um id que o catálogo não conhece não pinta.
            }
            if (p instanceof LinhagemEnergiaFx.Fita f) {
                (L.aditivo() ? fAd : fNorm).add(f);
            } else {
                (L.aditivo() ? qAd : qLuz).add(p);
            }
        }

        try {
            // matéria e fitas normais primeiro, aditivos por cima.
            if (!qLuz.isEmpty()) {
                quads(m, olho, dirC, cimaC, qLuz, /*materia*/true);
            }
            if (!fNorm.isEmpty()) {
                fitas(m, olho, porPx, fNorm, /*aditivo*/false);
            }
            if (!qAd.isEmpty()) {
                quads(m, olho, dirC, cimaC, qAd, /*materia*/false);
            }
            if (!fAd.isEmpty()) {
                fitas(m, olho, porPx, fAd, /*aditivo*/true);
            }
        } finally {
            // This runs even if a batch throws, so the blend state is always restored after this
            // stage.
            GalacticDraw.restaurar(); // o blend vai limpo para o vanilla.
        }
    }

    /** O lote do primitivo, ou {@code null} se o nome não está no catálogo. */
    private static LinhagemEnergiaFx.Lote lote(LinhagemEnergiaFx.Prim p) {
        // Only Fita, Sprite and Disco carry a lote. Any other type yields null and is skipped, so
        // quads() only ever sees Disco or Sprite.
        String n = p instanceof LinhagemEnergiaFx.Fita f ? f.lote()
                : p instanceof LinhagemEnergiaFx.Sprite s ? s.lote()
                : p instanceof LinhagemEnergiaFx.Disco d ? d.lote() : null;
        int i = n == null ? -1 : LinhagemEnergiaFx.lote(n);
        return i < 0 ? null : LinhagemEnergiaFx.LOTES.get(i);
    }

    // ---- faixas ---------------------------------------------------------

    /**
     * As fitas da lista em <b>um</b> {@code draw}: cada fita é uma polilinha, e cada
     * ponto leva a sua largura e alfa. A faixa se volta para a câmera, ou para o plano
     * da normal {@code n} quando há uma.
     */
    private static void fitas(Matrix4f m, double[] olho, double porPx,
                              List<LinhagemEnergiaFx.Fita> lista, boolean aditivo) {
        ShaderInstance s = GalacticDraw.fita;
        // Without the ribbon shader the list is dropped and the buffer is left untouched.
        if (s == null) {
            return;
        }
        // A batch left open by an earlier failure is ended and released here, so the new batch
        // starts empty.
        if (BUF.m_85732_()) {
            BUF.m_231175_().m_231200_();
        }
        BUF.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85818_);
        int nv = 0;
        for (LinhagemEnergiaFx.Fita f : lista) {
            double[][] pts = f.pts();
            int n = pts.length;
            // A closed ribbon repeats its first point at the end, so q = n maps back to i = 0 and
            // the last segment returns to the start. With n = 4 there are 5 edge pairs and 4
            // segments.
            int tot = f.fechada() ? n + 1 : n;
            float du = (float) LinhagemEnergiaFx.LOTES.get(LinhagemEnergiaFx.lote(f.lote())).dureza();
            // duas arestas (lado -1 / +1) por ponto.
            double[][] esq = new double[tot][];
            double[][] dir = new double[tot][];
            float[] al = new float[tot];
            for (int q = 0; q < tot; q++) {
                int i = q % n;
                // At the open ends the neighbour index is clamped, so the first and last tangents
                // come from a one-sided difference.
                double[] a = pts[f.fechada() ? (i - 1 + n) % n : Math.max(0, i - 1)];
                double[] b = pts[f.fechada() ? (i + 1) % n : Math.min(n - 1, i + 1)];
                double[] p = pts[i];
                double[] tg = LinhagemEnergiaFx.norm(LinhagemEnergiaFx.sub(b, a));
                double[] rel = LinhagemEnergiaFx.sub(p, olho);
                double d = LinhagemEnergiaFx.len(rel);
                // sem normal, o lado é perpendicular ao eixo e à direção da câmera.
                double[] lado = f.n() != null
                        ? LinhagemEnergiaFx.cross(tg, f.n())
                        : LinhagemEnergiaFx.cross(tg, LinhagemEnergiaFx.mul(rel, -1));
                double ls = LinhagemEnergiaFx.len(lado);
                // When the tangent is parallel to the normal or to the view ray, the cross product
                // vanishes and world up is used as the side.
                lado = ls < 1e-6 ? new double[]{0, 1, 0} : LinhagemEnergiaFx.mul(lado, 1.0 / ls);
                // Width and alpha arrays shorter than the points reuse their last entry. Alpha is
                // clamped to 0..1.
                double w = f.larg()[Math.min(i, f.larg().length - 1)];
                double a0 = Math.max(0, Math.min(1, f.alfa()[Math.min(i, f.alfa().length - 1)]));
                // piso de ~1px: abaixo dele, a largura que falta vira transparência.
                double wm = porPx * d;
                if (w < wm && w > 0) {
                    a0 *= w / wm;
                    w = wm;
                }
                esq[q] = LinhagemEnergiaFx.mad(rel, lado, -w * 0.5);
                dir[q] = LinhagemEnergiaFx.mad(rel, lado, w * 0.5);
                al[q] = (float) a0;
            }
            // UV.x: o lado (-1 = esquerda, +1 = direita); UV.y: a dureza do lote.
            float r = (float) f.cor()[0], g = (float) f.cor()[1], bl = (float) f.cor()[2];
            // Each segment between points q and q+1 becomes two triangles of 6 vertices.
            for (int q = 0; q < tot - 1; q++) {
                vf(m, esq[q], -1, du, r, g, bl, al[q]);
                vf(m, dir[q], +1, du, r, g, bl, al[q]);
                vf(m, esq[q + 1], -1, du, r, g, bl, al[q + 1]);
                vf(m, dir[q], +1, du, r, g, bl, al[q]);
                vf(m, dir[q + 1], +1, du, r, g, bl, al[q + 1]);
                vf(m, esq[q + 1], -1, du, r, g, bl, al[q + 1]);
                nv += 6;
            }
        }
        BufferBuilder.RenderedBuffer buf = BUF.m_231175_();
        // An empty batch is released without binding a shader or changing the blend.
        if (nv == 0) {
            buf.m_231200_();
            return;
        }
        RenderSystem.setShader(() -> s);
        s.m_173363_();
        if (aditivo) {
            GalacticDraw.aditivo();
        } else {
            GalacticDraw.normal();
        }
        BufferUploader.m_231202_(buf);
    }

    private static void vf(Matrix4f m, double[] p, float lado, float dureza,
                           float r, float g, float b, float a) {
        BUF.m_252986_(m, (float) p[0], (float) p[1], (float) p[2])
                .m_85950_(r, g, b, a).m_7421_(lado, dureza).m_5752_();
    }

    // ---- quads & discos -------------------------------------------------

    /**
     * Todos os discos e sprites da lista como quads, em <b>um</b> {@code draw}.
     * Na matéria, cada quad recebe a luz do bloco sob o centro; os outros saem aditivos.
     */
    private static void quads(Matrix4f m, double[] olho, double[] dirC, double[] cimaC,
                              List<LinhagemEnergiaFx.Prim> lista, boolean materia) {
        Minecraft mc = Minecraft.m_91087_();
        // Same as in fitas: a leftover batch is ended and released before the new begin.
        if (BUF.m_85732_()) {
            BUF.m_231175_().m_231200_();
        }
        BUF.m_166779_(VertexFormat.Mode.QUADS,
                materia ? DefaultVertexFormat.f_85813_ : DefaultVertexFormat.f_85819_);
        int n = 0;
        for (LinhagemEnergiaFx.Prim p : lista) {
            double[] ax;
            double[] ay;
            double[] c;
            float[] cor;
            float[] r;
            if (p instanceof LinhagemEnergiaFx.Disco d) {
                // The disc's two plane axes are rotated by rot and scaled by the radius, so the
                // corners sit at c ± ax ± ay.
                double[][] ee = LinhagemEnergiaFx.eixosPlano(d.n());
                double co = Math.cos(d.rot()), si = Math.sin(d.rot());
                ax = LinhagemEnergiaFx.mul(LinhagemEnergiaFx.add(LinhagemEnergiaFx.mul(ee[0], co),
                        LinhagemEnergiaFx.mul(ee[1], si)), d.raio());
                ay = LinhagemEnergiaFx.mul(LinhagemEnergiaFx.add(LinhagemEnergiaFx.mul(ee[0], -si),
                        LinhagemEnergiaFx.mul(ee[1], co)), d.raio());
                c = d.c();
                cor = new float[]{(float) d.cor()[0], (float) d.cor()[1], (float) d.cor()[2], (float) d.alfa()};
                r = uv(LinhagemEnergiaFx.LOTES.get(LinhagemEnergiaFx.lote(d.lote())).cel());
            } else {
                LinhagemEnergiaFx.Sprite s = (LinhagemEnergiaFx.Sprite) p;
                double mx = s.tam() / 2.0, my = s.alt() / 2.0;
                c = s.p();
                if (s.eixo() != null) {
                    // com eixo: o sprite fica preso a ele e gira em torno dele para a câmera.
                    double[] up = LinhagemEnergiaFx.norm(s.eixo());
                    double[] lado = LinhagemEnergiaFx.cross(up,
                            LinhagemEnergiaFx.norm(LinhagemEnergiaFx.sub(olho, c)));
                    double l = LinhagemEnergiaFx.len(lado);
                    // When the axis points straight at the eye, the cross product is near zero and
                    // the screen axis dirC is used instead.
                    lado = l < 1e-5 ? dirC : LinhagemEnergiaFx.mul(lado, 1.0 / l);
                    ax = LinhagemEnergiaFx.mul(lado, mx);
                    ay = LinhagemEnergiaFx.mul(up, my);
                } else {
                    // sem eixo: alinhado à tela e girado por rot.
                    double co = Math.cos(s.rot()), si = Math.sin(s.rot());
                    ax = LinhagemEnergiaFx.add(LinhagemEnergiaFx.mul(dirC, co * mx),
                            LinhagemEnergiaFx.mul(cimaC, si * mx));
                    ay = LinhagemEnergiaFx.add(LinhagemEnergiaFx.mul(dirC, -si * my),
                            LinhagemEnergiaFx.mul(cimaC, co * my));
                }
                cor = new float[]{(float) s.cor()[0], (float) s.cor()[1], (float) s.cor()[2], (float) s.alfa()};
                r = uv(LinhagemEnergiaFx.LOTES.get(LinhagemEnergiaFx.lote(s.lote())).cel());
            }
            int luz = 0;
            if (materia) {
                // a luz do bloco sob o centro.
                luz = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(c[0], c[1], c[2]));
            }
            // a alfa sai limitada a 1.
            for (int[] k : CANTOS) {
                // The corners are computed in double relative to the eye before the float cast,
                // which keeps precision far from the origin.
                float x = (float) (c[0] + ax[0] * k[0] + ay[0] * k[1] - olho[0]);
                float y = (float) (c[1] + ax[1] * k[0] + ay[1] * k[1] - olho[1]);
                float z = (float) (c[2] + ax[2] * k[0] + ay[2] * k[1] - olho[2]);
                // v runs from r[3] at k[1] = -1 to r[1] at k[1] = +1, so the cell's first row
                // lands on the +ay side.
                float u = r[0] + (r[2] - r[0]) * (k[0] * 0.5f + 0.5f);
                float v = r[3] + (r[1] - r[3]) * (k[1] * 0.5f + 0.5f);
                VertexConsumer vc = BUF.m_252986_(m, x, y, z).m_7421_(u, v)
                        .m_85950_(cor[0], cor[1], cor[2], Math.min(1f, cor[3]));
                if (materia) {
                    vc.m_85969_(luz);
                }
                vc.m_5752_();
            }
            n++;
        }
        BufferBuilder.RenderedBuffer buf = BUF.m_231175_();
        if (n == 0) {
            buf.m_231200_();
            return;
        }
        ShaderInstance s = materia ? GameRenderer.m_172829_() : GameRenderer.m_172820_();
        RenderSystem.setShader(() -> s);
        RenderSystem.setShaderTexture(0, ATLAS);
        // The lightmap is turned on here and turned off again after the upload, only for matéria.
        // Keep both calls in step.
        if (materia) {
            // a matéria usa o lightmap.
            mc.f_91063_.m_109154_().m_109896_();
        }
        // The shader may be null. In that case the upload still happens, but nothing is applied to
        // it.
        if (s != null) {
            s.m_173363_();
        }
        if (materia) {
            GalacticDraw.normal();
        } else {
            GalacticDraw.aditivo();
        }
        BufferUploader.m_231202_(buf);
        if (materia) {
            mc.f_91063_.m_109154_().m_109891_();
        }
    }
}
