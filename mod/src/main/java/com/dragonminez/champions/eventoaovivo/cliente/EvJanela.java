package com.dragonminez.champions.eventoaovivo.cliente;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.dragonminez.champions.eventoaovivo.comum.EvCenarios;
import com.dragonminez.champions.eventoaovivo.comum.EvCeu;
import com.dragonminez.champions.eventoaovivo.comum.EvFenda;
import com.dragonminez.champions.eventoaovivo.comum.EvFx;
import com.dragonminez.champions.eventoaovivo.comum.EvFxBase;
import com.dragonminez.champions.eventoaovivo.comum.EvMotor;
import com.dragonminez.champions.eventoaovivo.comum.EvRoteiro;
import com.dragonminez.champions.galactic.cinematic.client.GalacticDraw;
import com.dragonminez.champions.transformation.motor.TfBase;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/* Janela para o destino da fenda: o destino e desenhado num alvo proprio e recortado pela mascara da membrana. */
public final class EvJanela {
    /* Gancho opcional que desenha os blocos do destino dentro da janela. */
    public volatile static Desenhista DESENHISTA;
    public interface Desenhista {
        void desenhar(String destino, EvMotor.Amostra S, EvFxBase.Ctx c, double[] cam, Matrix4f vista, float pt);
    }
    /* Gancho opcional que fornece as pecas do cartao do destino na forma do buraco. */
    public volatile static java.util.function.BiFunction<String, EvFenda.Mascara, List<EvCenarios.Peca>> CARTAO;

    private static TextureTarget janela, mascara;
    private static boolean temJanela;
    private static EvFenda.Mascara mascaraAgora;
    private static Vec3 origemAgora;
    private static double[] centroTela;
    private EvJanela() {}

    public static boolean temJanela() { return temJanela && janela != null; }

    public static RenderTarget janela() { return janela; }

    /**
     * Returns 0 while the mask has not been created yet.
     */
    public static int mascaraId() { return mascara == null ? 0 : mascara.m_83975_(); }

    /** Centro do buraco na tela, ou null quando nao ha fenda no quadro. */
    public static double[] centroNaTela() { return centroTela; }
    /* Destino da fenda no quadro atual. */
    private static String destinoAgora;

    static String destinoDe(EvMotor.Amostra S) {
        // Returns "salao" when the current frame has no rift destination.
        return destinoAgora != null ? destinoAgora : "salao";
    }

    static String destinoDe(EvFenda.F f) {
        String d = f.destino;
        // Group 2 gets "ossos" and every other group gets "doces".
        if ("escolhido".equals(d)) d = EvCliente.grupo == 2 ? "ossos" : "doces";
        return d;
    }

    /* A f_ceu usa a origem do quadro PRE; as demais, a do quadro EVENTO. */
    static Vec3 origemDa(EvFenda.F f) {
        return "f_ceu".equals(f.id) ? EvVisual.origem(EvVisual.Quadro.PRE)
                : EvVisual.origem(EvVisual.Quadro.EVENTO);
    }
    /* Janela so com pos-processamento ativo e qualidade acima de LOW. */
    static boolean podeJanela(EvFxBase.Ctx c) {
        return EvPos.ativo() && !"LOW".equals(c.qualidade);
    }

    /* Cria ou redimensiona os alvos: janela em meia resolucao, mascara em resolucao cheia. */
    static void preparar(Minecraft mc) {
        RenderTarget main = mc.m_91385_();
        // Half the screen size, at least 16 pixels. Example: 1920x1080 gives 960x540.
        int w = Math.max(16, main.f_83915_ / 2), h = Math.max(16, main.f_83916_ / 2);

        // The window has a depth buffer for blocks and actors. Linear filtering smooths it when it
        // is stretched to full size.
        if (janela == null) { janela = new TextureTarget(w, h, true, Minecraft.f_91002_); janela.m_83936_(GL11.GL_LINEAR); }
        else if (janela.f_83915_ != w || janela.f_83916_ != h) { janela.m_83941_(w, h, Minecraft.f_91002_); janela.m_83936_(GL11.GL_LINEAR); }

        // The mask has no depth buffer and matches the main target pixel for pixel.
        if (mascara == null) { mascara = new TextureTarget(main.f_83915_, main.f_83916_, false, Minecraft.f_91002_); mascara.m_83936_(GL11.GL_LINEAR); }
        else if (mascara.f_83915_ != main.f_83915_ || mascara.f_83916_ != main.f_83916_)
            { mascara.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_); mascara.m_83936_(GL11.GL_LINEAR); }
    }

    /** Cria os alvos antecipadamente e volta ao alvo principal. */
    public static void aquecer() {
        // Only runtime failures are ignored, and the main target is rebound either way.
        try { preparar(Minecraft.m_91087_()); }
        catch (RuntimeException ignored) { /* falha no aquecimento e ignorada */ }
        finally { Minecraft.m_91087_().m_91385_().m_83947_(true); }
    }

    /* Depois do mundo: preenche a mascara da fenda e desenha o destino na janela. */
    static void depoisDoMundo(Minecraft mc, EvMotor.Amostra S, float pt) {
        // State is cleared every frame, so the accessors report nothing when this frame has no
        // rift or returns early.
        temJanela = false; centroTela = null; destinoAgora = null;
        mascaraAgora = null; origemAgora = null;

        EvRoteiro R = EvCliente.roteiro();
        EvFxBase.Ctx c = EvVisual.ctx(S, pt);
        EvFenda.Mascara M = EvFenda.mascaraFenda(R, S, c);
        if (M == null || !EvPos.ativo()) return;
        /* Com um palco cobrindo, a f_reino nao abre janela. */
        if ("f_reino".equals(M.f().id) && EvPalcos.cobrindo()) return;

        destinoAgora = destinoDe(M.f());
        Vec3 o = origemDa(M.f());
        double[] ct = EvVisual.naTela(o.m_82520_(M.centro()[0], M.centro()[1], M.centro()[2]));
        centroTela = ct; mascaraAgora = M; origemAgora = o;

        preparar(mc);

        /* Mascara: branca se a fenda ja cobre tudo; senao preta, com a membrana desenhada em branco. */
        mascara.m_83931_(M.cheia() ? 1f : 0f, M.cheia() ? 1f : 0f, M.cheia() ? 1f : 0f, 1f);
        mascara.m_83954_(Minecraft.f_91002_);

        // A fan needs at least three points to form a triangle.
        if (!M.cheia() && M.pts().length >= 3) {
            mascara.m_83947_(true);
            membrana(mc, M, o);
            try { EvAtoresRender.recortarMaos(mc, S, c, pt); }
            catch (RuntimeException f) { EvFxRender.falhou("recorte das m\u00e3os", f); }
        }

        if (!M.cheia() && podeJanela(c)) {
            // temJanela becomes true only when the destination drew without throwing.
            try { desenharDestino(mc, S, c, destinoAgora, pt); temJanela = true; }
            catch (RuntimeException f) { EvFxRender.falhou("janela", f); }
        }

        mc.m_91385_().m_83947_(true); // volta ao alvo principal
    }

    /* Membrana opaca e branca, em leque de triangulos a partir do centro da fenda. */
    static void membrana(Minecraft mc, EvFenda.Mascara M, Vec3 o) {
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        Matrix4f m = EvVisual.vista;

        // The mask target has no depth buffer, and the membrane must be visible from either side.
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.disableBlend(); // alpha 1 no vertice: opaco
        RenderSystem.setShader(GameRenderer::m_172811_);

        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        double[] c = M.centro();
        double[][] p = M.pts();
        for (int i = 0; i < p.length; i++) {
            // The index wraps so the last point connects back to the first, closing the fan.
            double[] a = p[i], z = p[(i + 1) % p.length];
            v(b, m, o, cam, c); v(b, m, o, cam, a); v(b, m, o, cam, z);
        }

        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
    }

    private static void v(BufferBuilder b, Matrix4f m, Vec3 o, Vec3 cam, double[] p) {
        // Positions become camera-relative before the cast to float, keeping precision far from
        // the world origin.
        b.m_252986_(m, (float) (o.f_82479_ + p[0] - cam.f_82479_),
                (float) (o.f_82480_ + p[1] - cam.f_82480_),
                (float) (o.f_82481_ + p[2] - cam.f_82481_)).m_85950_(1f, 1f, 1f, 1f).m_5752_();
    }

    /* Desenha o destino na janela: ceu com a paleta do destino, blocos, atores e efeitos. */
    static void desenharDestino(Minecraft mc, EvMotor.Amostra S, EvFxBase.Ctx c, String destino, float pt) {
        EvRoteiro R = EvCliente.roteiro();

        /* Limpa a janela com a cor da paleta do destino. */
        double[][] pal = EvCeuRender.PALETA.apply(destino);
        janela.m_83931_((float) pal[1][0], (float) pal[1][1], (float) pal[1][2], 1f);
        janela.m_83954_(Minecraft.f_91002_);
        janela.m_83947_(true);

        // Projection and vertex sorting are restored in the finally block, including after the
        // early return taken for the vortex.
        Matrix4f projAntes = new Matrix4f(RenderSystem.getProjectionMatrix());
        com.mojang.blaze3d.vertex.VertexSorting ordem = RenderSystem.getVertexSorting();
        try {
            /* O vortice usa a camera do proprio palco. */
            if ("vortice".equals(destino)) { vorticeNaJanela(mc, S, c, pt); return; }

            RenderSystem.setProjectionMatrix(new Matrix4f(EvVisual.proj), VertexSorting.f_276450_);

            // The sky dome is drawn without depth writes so the blocks and actors drawn after it
            // are never hidden by it.
            RenderSystem.depthMask(false); RenderSystem.disableDepthTest();
            EvCeuRender.domo(EvVisual.vista, new EvCeu.Domo(pal[0], pal[1], pal[2], null));
            RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);

            /* Amostra clonada com o cenario do destino. */
            EvMotor.Amostra SB = comCenario(S, destino);
            // The context is copied so the window flag does not reach the caller's context.
            EvFxBase.Ctx cj = c.copia(); cj.janela = true;

            /* Camera relativa a origem do quadro do evento. */
            Vec3 o = EvVisual.origem(EvVisual.Quadro.EVENTO);
            Vec3 camW = mc.f_91063_.m_109153_().m_90583_();
            double[] cam = { camW.f_82479_ - o.f_82479_, camW.f_82480_ - o.f_82480_, camW.f_82481_ - o.f_82481_ };
            Desenhista d = DESENHISTA;
            if (d != null) d.desenhar(destino, SB, cj, cam, EvVisual.vista, pt);
            EvAtoresRender.desenhar(mc, SB, cj, pt, destino, null);
            List<TravessiaFx.Prim> l = new ArrayList<>(EvFx.mundo(R, SB, cj).mundo());
            // Pixel size is doubled because the window is half resolution.
            EvFxRender.desenhar(mc, l, cam, camW, EvVisual.vista, EvVisual.porPx() * 2.0, true);
        } finally {
            GalacticDraw.restaurar();
            RenderSystem.setProjectionMatrix(projAntes, ordem);
        }
    }

    /* Vortice: camera do palco, com a projecao deslocada e escalada para enquadrar o buraco na tela. */
    static void vorticeNaJanela(Minecraft mc, EvMotor.Amostra S, EvFxBase.Ctx c, float pt) {
        EvRoteiro R = EvCliente.roteiro();
        EvRoteiro.Beat b02 = R == null ? null : EvFxBase.tempos(R).beats.get("B02");
        // Falls back to 1.6 when there is no script or no beat B02.
        double tl = S.t - (b02 != null ? b02.de() : 1.6); // tempo local relativo ao vortice

        EvFx.CameraPalco cp = EvFx.cameraPalco("vortice", tl);
        double[] d = TfBase.V.norm(TfBase.V.sub(cp.alvo(), cp.pos()));
        double[] up = cp.cima();
        Matrix4f vista = new Matrix4f().lookAlong((float) d[0], (float) d[1], (float) d[2],
                (float) up[0], (float) up[1], (float) up[2]);

        /* Extensao do buraco na tela, medida pelos pontos da membrana em torno do centro. */
        double[] ct = centroTela; double ex = 0.12, ey = 0.12;
        EvFenda.Mascara M = mascaraAgora;
        if (ct != null && M != null && origemAgora != null) {
            for (double[] p : M.pts()) {
                double[] q = EvVisual.naTela(origemAgora.m_82520_(p[0], p[1], p[2]));
                // A single point without a projection makes the measured extent meaningless, so
                // the whole screen is used.
                if (q == null) { ex = ey = 1.0; break; } // ponto sem projecao: usa a tela toda
                // Twice the distance from the centre approximates the full span of the hole, in
                // the same units as the clip-space scale k.
                ex = Math.max(ex, Math.abs(q[0] - ct[0]) * 2.0);
                ey = Math.max(ey, Math.abs(q[1] - ct[1]) * 2.0);
            }
        } else { ct = new double[]{0.5, 0.5}; ex = ey = 1.0; }
        // Adds an 8% margin and keeps the scale between 0.12 and 1. Example: ex 0.4 and ey 0.3
        // give k = 0.432.
        float k = (float) TfBase.clamp(Math.max(ex, ey) * 1.08, 0.12, 1.0);

        RenderTarget main = mc.m_91385_();
        // The aspect ratio guards against a zero height.
        Matrix4f persp = new Matrix4f().setPerspective((float) Math.toRadians(cp.fov()),
                (float) main.f_83915_ / Math.max(1, main.f_83916_), 0.05f, 1024f);
        // Maps the hole centre from screen units 0..1 to clip space -1..1, then shrinks the whole
        // stage image by k around it. Example: ct of (0.75, 0.5) shifts x by 0.5. The translation
        // is applied in clip space, so after the divide it moves the image by exactly that amount.
        Matrix4f proj = new Matrix4f().translation((float) (ct[0] * 2.0 - 1.0), (float) (ct[1] * 2.0 - 1.0), 0f)
                .scale(k, k, 1f).mul(persp);
        RenderSystem.setProjectionMatrix(proj, VertexSorting.f_276450_);

        double[][] pal = EvPalcos.paletaDo(EvPalcos.Palco.VORTICE);
        RenderSystem.depthMask(false); RenderSystem.disableDepthTest();
        EvCeuRender.domo(vista, new EvCeu.Domo(pal[0], pal[1], pal[2], null));
        RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);

        EvFxBase.Ctx cj = c.copia(); cj.janela = true;
        EvFx.Palco P = EvFx.palco("vortice", tl, cj);
        // Pixel size for effects under the squeezed projection, doubled because the window is half
        // resolution. Example: m11 of 1.5 and a 1080 pixel tall window give 2/(1.5*1080) ≈
        // 0.00123, then 0.00247.
        double porPx = 2.0 / (Math.max(0.001, proj.m11()) * Math.max(1, mc.m_91268_().m_85442_())) * 2.0;
        List<TravessiaFx.Prim> l = new ArrayList<>(P.prims());
        /* Clarao inicial a frente da camera, que se apaga com o tempo. */
        double branco = 1.0 - TfBase.ease(TfBase.clamp((tl - 0.35) / 0.85, 0, 1));
        if (branco > 0.01) {
            double[] eixo = TfBase.V.add(cp.pos(), TfBase.V.mul(d, 40));
            l.add(new TravessiaFx.Sprite(TravessiaFx.Lote.ESTRELA, eixo, 90, new double[]{1, 0.97, 0.90}, 0.95 * branco));
            l.add(new TravessiaFx.Sprite(TravessiaFx.Lote.BRILHO, eixo, 150, new double[]{1, .78, .50}, 0.85 * branco));
            l.add(new TravessiaFx.Sprite(TravessiaFx.Lote.BRILHO, eixo, 60, new double[]{1, 1, 1}, branco));
        }
        EvFxRender.desenhar(mc, l, cp.pos(), mc.f_91063_.m_109153_().m_90583_(), vista, porPx, true);
    }

    /* Copia da amostra com outro cenario. */
    static EvMotor.Amostra comCenario(EvMotor.Amostra S, String cen) {
        EvMotor.Amostra o = new EvMotor.Amostra();
        o.t = S.t; o.tv = S.tv; o.secao = S.secao; o.cenario = cen;
        o.beat = S.beat; o.camera = S.camera; o.transicao = S.transicao;
        o.mundo = S.mundo; o.hud = S.hud; o.corpo = S.corpo; o.inter = S.inter;
        o.musica = S.musica; o.fendas.addAll(S.fendas); o.setups.addAll(S.setups);
        o.antecipa = S.antecipa;
        return o;
    }

    /** Sem janela, desenha no mundo um cartao do destino dentro do buraco da fenda. */
    static void cartaoNoMundo(List<TravessiaFx.Prim> l, List<EvCenarios.Peca> pecas, EvMotor.Amostra S, EvFxBase.Ctx c) {
        if (podeJanela(c)) return; // com a janela ativa, o destino ja aparece nela

        EvRoteiro R = EvCliente.roteiro();
        EvFenda.Mascara M = EvFenda.mascaraFenda(R, S, c);
        if (M == null || M.cheia() || "f_ceu".equals(M.f().id) || M.pts().length < 3) return;
        String dest = destinoDe(M.f());

        /* Pecas externas, quando o gancho as fornece, substituem o cartao padrao. */
        java.util.function.BiFunction<String, EvFenda.Mascara, List<EvCenarios.Peca>> ext = CARTAO;
        if (ext != null && pecas != null) {
            List<EvCenarios.Peca> x = ext.apply(dest, M);
            // A null or empty result from the hook falls back to the default card, and a null
            // pecas list skips the hook.
            if (x != null && !x.isEmpty()) { pecas.addAll(x); return; }
        }

        double[] centro = M.centro();
        double raio = 0;
        for (double[] p : M.pts()) raio += TfBase.V.len(TfBase.V.sub(p, centro));
        // At least three points were required above, so this never divides by zero.
        raio /= M.pts().length; // raio medio da membrana
        double[] n = EvFenda.quadroSalto(M.f()).n;
        double[] cor = EvFenda.COR_DESTINO.getOrDefault(dest, new double[]{0.6, 0.5, 0.9});
        double[][] pal = EvCeuRender.PALETA.apply(dest);

        /* Fundo com a cor da paleta do destino. */
        l.add(new TravessiaFx.Disco(TravessiaFx.Lote.DISCO,
                TfBase.V.sub(centro, TfBase.V.mul(n, 6.0)), n, raio * 1.3, pal[1], 0.95));
        /* Camada intermediaria na cor do destino. */
        l.add(new TravessiaFx.Disco(TravessiaFx.Lote.DISCO,
                TfBase.V.sub(centro, TfBase.V.mul(n, 3.0)), n, raio * 1.1, TfBase.V.mul(cor, 0.55), 0.9));
        /* Camada frontal, mistura da cor do destino com a paleta. */
        l.add(new TravessiaFx.Disco(TravessiaFx.Lote.DISCO,
                TfBase.V.sub(centro, TfBase.V.mul(n, 0.4)), n, raio * 0.98, TfBase.V.lerp(cor, pal[0], 0.5), 0.85));

        /* Brilhos em espiral dentro da fenda. */
        double[][] b = baseDe(n);
        for (int i = 0; i < 14; i++) {
            // Golden-angle steps with radius growing as sqrt((i+0.5)/14) spread the 14 sprites
            // evenly over the disc area. Depths of 4.5, 3.5 and 2.5 place them among the disc
            // layers.
            double a = i * 2.39996 + S.tv * 0.2;
            double r = raio * 0.85 * Math.sqrt((i + 0.5) / 14.0);
            double[] p = TfBase.V.add(TfBase.V.sub(centro, TfBase.V.mul(n, 4.5 - (i % 3))),
                    TfBase.V.add(TfBase.V.mul(b[0], Math.cos(a) * r), TfBase.V.mul(b[1], Math.sin(a) * r)));
            l.add(new TravessiaFx.Sprite(TravessiaFx.Lote.BRILHO, p, raio * 0.12, (i % 2 == 0) ? cor : pal[2], 0.6));
        }
    }

    /* Base ortogonal do plano do buraco. */
    static double[][] baseDe(double[] n) {
        // The reference axis is switched when n is nearly vertical, because a cross product with a
        // parallel axis is near zero. The second vector is unit length only when n is.
        double[] a = TfBase.V.norm(Math.abs(n[1]) > 0.9 ? TfBase.V.cross(n, new double[]{1, 0, 0})
                : TfBase.V.cross(n, new double[]{0, 1, 0}));
        return new double[][]{ a, TfBase.V.cross(n, a) };
    }
}
