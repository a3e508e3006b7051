package com.dragonminez.champions.bosses.cliente.fx.abismo;

import com.dragonminez.champions.bosses.fenda.RevelacaoDados;
import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.LoggerFactory;

/**
 * O portal da revelação ({@code PortalCena}).
 *
 * <p>Desenha, nas fases de revelação e devolução, o portal à frente do boss e
 * as três lâminas com os fios de luz entre elas. O portal abre, fica aberto e
 * fecha conforme os instantes de {@link RevelacaoDados.PortalDecl}. Desenha por
 * lista de triângulos, sem {@code ModelPart}.</p>
 */
@Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT)
public final class PortalCena {

    private PortalCena() {}

    /**
     * One buffer shared by every frame, created on first use with an initial size of 65536.
     */
    private static BufferBuilder pincel;
    /**
     * Keeps a failing frame from writing a warning every frame. Only the first failure is logged.
     */
    private static boolean avisou;

    /**
     * Colors are 0xRRGGBB. Alpha is not read, and vertice always writes 1.
     */
    private static float r(int c) { return ((c >> 16) & 0xFF) / 255f; }
    private static float g(int c) { return ((c >> 8) & 0xFF) / 255f; }
    private static float b(int c) { return (c & 0xFF) / 255f; }

    private static final int CLARO = 0xE2DAFF;
    private static final int AURA = 0xA78BFF;
    private static final int FUNDO = 0x05030C;
    private static final int ACO = 0x14132A;
    private static final int ACO_CLARO = 0x3E3A66;

    /** Abertura 0→1 em {@code t}. */
    public static double abertura(RevelacaoDados.PortalDecl p, double t) {
        double a = ChegadaLinha.ss(p.abreEm(), p.abreEm() + 0.60, t);
        double f = ChegadaLinha.ss(p.fechaEm(), p.fechaEm() + 0.50, t);
        // Open ramp times (1 - close ramp). visivel keeps drawing until 0.55 past fechaEm, just
        // after this 0.50 closing window.
        return a * (1 - f);
    }

    /** Visível entre o instante em que ele nasce e o em que já se fechou. */
    public static boolean visivel(RevelacaoDados.PortalDecl p, double t) {
        return p != null && t >= p.riscoEm() && t < p.fechaEm() + 0.55;
    }

    /** Meia-largura do portal na altitude {@code hh}, em arco, escalada pela abertura {@code ab}. */
    public static double meiaLargura(RevelacaoDados.PortalDecl p, double hh, double ab) {
        // Height is clamped to 0..altura. The sine profile is zero at the base and the top and
        // widest halfway up. The 0.07 floor means the width is never zero. Example: largura 4,
        // half height, ab 1 gives 2.07.
        double u = Math.max(0, Math.min(1, hh / p.altura()));
        return 0.07 + p.largura() * 0.5 * Math.pow(Math.sin(Math.PI * u), 0.8) * ab;
    }

    /** Onde a lente do portal fica, à frente do boss — ela recua a partir de {@code saiEm}. */
    public static double frente(RevelacaoDados.PortalDecl p, double t) {
        // Starts 2.5 in front of the body and ends at 2.5 - 6 = -3.5, behind it.
        return 2.5 - 6.0 * ChegadaLinha.ss(p.saiEm(), p.saiEm() + 0.70, t);
    }

    /**
     * Onde a lâmina {@code i} surge, como {@code {frente, lado}} relativos ao
     * corpo do boss: três ângulos espalhados ao redor do raio do portal.
     */
    public static double[] lamina(RevelacaoDados.PortalDecl p, int i) {
        double[] deg = {0, 125, -125};
        double ra = Math.toRadians(deg[i % 3]);
        // The +2.5 centres the blades on the lens's starting spot. Example: raio 3, i=0 gives
        // {5.5, 0}.
        return new double[]{p.raio() * Math.cos(ra) + 2.5, p.raio() * Math.sin(ra)};
    }

    /**
     * Altura da lâmina {@code i} em {@code t}: {@code NaN} fora do intervalo em
     * que ela aparece, {@code 0} enquanto está pousada, e acima de zero enquanto
     * desce ou sobe.
     */
    public static double alturaDaLamina(RevelacaoDados.PortalDecl p, int i, double t) {
        // When fewer than three impact times are declared, the missing blades are never drawn.
        if (i >= p.laminas().length) return Double.NaN;
        double hit = p.laminas()[i];
        // a lâmina desce logo antes do impacto e sobe depois de somemEm
        if (t < hit - 0.18 || t > p.somemEm() + 0.45) return Double.NaN;
        double seSalta = 34.0;
        double dorme = 30.0;
        // Linear fall from 34 to 0 over the 0.18 before impact. At hit-0.09 the height is 17.
        if (t < hit) return seSalta * (1.0 - ((t - (hit - 0.18)) / 0.18));
        if (t > p.somemEm()) {
            double w = (t - p.somemEm()) / 0.45;
            // Quadratic rise, reaching 30 at somemEm+0.45.
            return dorme * w * w;
        }
        return 0.0;
    }

    @SubscribeEvent
    public static void desenhar(RenderLevelStageEvent evento) {
        ChegadaCena.Sessao s = ChegadaCena.sessao();
        if (s == null || s.palco == null || s.dados == null || s.dados.portal == null) return;
        if (s.fase != ChegadaApi.Fase.REVELACAO && s.fase != ChegadaApi.Fase.DEVOLUCAO) return;

        boolean sombras;
        try {
            // Nothing is drawn in the shadow pass. Any failure in the compatibility check is
            // treated as no shader pack.
            if (IrisCompat.isRenderingShadowPass()) return;
            sombras = IrisCompat.isShaderPackInUse();
        } catch (RuntimeException | LinkageError ignorado) {
            sombras = false;
        }
        // Exactly one stage is accepted per frame, so the portal is drawn once. With a shader pack
        // it is drawn after particles.
        RenderLevelStageEvent.Stage onde = sombras
                ? RenderLevelStageEvent.Stage.AFTER_PARTICLES
                : RenderLevelStageEvent.Stage.AFTER_ENTITIES;
        if (evento.getStage() != onde) return;

        RevelacaoDados.PortalDecl p = s.dados.portal;
        double t = s.tRevela();
        // A NaN time means there is no revelation clock to follow.
        if (Double.isNaN(t)) return;

        try {
            Vec3 cam = evento.getCamera().m_90583_();
            // The matrix holds only the view rotation. Translation comes from subtracting the
            // camera position in vertice.
            Matrix4f pose = new Matrix4f().set(new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).invert());
            if (pincel == null) pincel = new BufferBuilder(65536);
            BufferBuilder b = pincel;
            if (b.m_85732_()) b.m_231175_().m_231200_();
            b.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            Palco pc = s.palco;

            if (visivel(p, t)) lente(b, pose, pc, cam, p, t);
            for (int i = 0; i < 3; i++) laminaEFios(b, pose, pc, cam, p, t, i);

            ShaderInstance shader = GameRenderer.m_172811_();
            RenderSystem.setShader(() -> shader);
            if (shader != null) shader.m_173363_();
            // Drawn opaque and depth-tested. Culling is off so faces show from either side, and it
            // is turned back on after upload.
            RenderSystem.disableBlend();
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.disableCull();
            BufferUploader.m_231202_(b.m_231175_());
            RenderSystem.enableCull();
        } catch (RuntimeException falha) {
            if (!avisou) {
                avisou = true;
                LoggerFactory.getLogger("DMZ/Bosses/Cenas").warn("[Cenas] portal da revelação: {}", falha.toString());
            }
        }
    }

    private static void vertice(BufferBuilder b, Matrix4f pose, double[] ponto, Vec3 cam, int cor) {
        // Camera-relative coordinates keep float precision far from the world origin.
        b.m_252986_(pose, (float) (ponto[0] - cam.f_82479_), (float) (ponto[1] - cam.f_82480_), (float) (ponto[2] - cam.f_82481_))
                .m_85950_(r(cor), g(cor), b(cor), 1f).m_5752_();
    }

    private static void quad(BufferBuilder b, Matrix4f pose, Vec3 cam, double[] a, double[] c, double[] d, double[] e,
                             int ca, int cc, int cd, int ce) {
        // Two triangles, a-c-d and a-d-e. Passing the same point for d and e leaves the second
        // triangle degenerate, which draws a single triangle.
        vertice(b, pose, a, cam, ca); vertice(b, pose, c, cam, cc); vertice(b, pose, d, cam, cd);
        vertice(b, pose, a, cam, ca); vertice(b, pose, d, cam, cd); vertice(b, pose, e, cam, ce);
    }

    /** Mistura as cores {@code a}→{@code b} pela fração {@code k} (limitada a 0..1). */
    private static int misturaCor(int a, int b, double k) {
        k = Math.max(0, Math.min(1, k));
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        // Each channel is rounded separately. Mixing 0x000000 and 0xFFFFFF at 0.5 gives 0x808080.
        return (int) Math.round(ar + (br - ar) * k) << 16
                | (int) Math.round(ag + (bg - ag) * k) << 8
                | (int) Math.round(ab + (bb - ab) * k);
    }

    /** Valor pseudoaleatório fixo em [0, 1) para cada índice. */
    private static double hash(int i) {
        // Deterministic per index, so sparks keep their place and size pattern from frame to
        // frame.
        double s = Math.sin(i * 127.1 + 311.7) * 43758.5453;
        return s - Math.floor(s);
    }

    /**
     * A lente: uma boca escura emoldurada por luz, que sobe a partir de
     * {@code riscoEm}, abre conforme a abertura e mostra faíscas por dentro.
     */
    private static void lente(BufferBuilder b, Matrix4f pose, Palco pc, Vec3 cam, RevelacaoDados.PortalDecl p, double t) {
        double ab = abertura(p, t);
        double fc = frente(p, t);
        double clps = ChegadaLinha.ss(p.riscoEm(), p.riscoEm() + 0.35, t);
        // While rising, the column stretches up to 26 above altura. A full opening shrinks the
        // extra to 26 * 0.4 = 10.4.
        double altura = p.altura() + 26.0 * clps * (1.0 - ab * 0.60);
        double yIni = -1.5;
        int qt = 28;
        // The mix factor stays within 0.4..0.8.
        int pulso = misturaCor(AURA, CLARO, 0.6 + 0.4 * Math.sin(t * 9.0) * 0.5);
        int escuro = misturaCor(FUNDO, AURA, 0.10 * ab);

        for (int i = 0; i < qt; i++) {
            // 28 slices from yIni to the top, scaled by clps so the column grows upward.
            double y0 = yIni + (altura - yIni) * i / qt * clps;
            double y1 = yIni + (altura - yIni) * (i + 1) / qt * clps;
            // Above altura the width tapers linearly, never below a quarter of it.
            double w0 = meiaLargura(p, y0, ab) * (y0 > p.altura() ? Math.max(0.25, 1.0 - (y0 - p.altura()) / 26.0) : 1.0);
            double w1 = meiaLargura(p, y1, ab) * (y1 > p.altura() ? Math.max(0.25, 1.0 - (y1 - p.altura()) / 26.0) : 1.0);
            // The frame thickness is capped at the half-width so the inner edges never cross the
            // centre.
            double dap0 = Math.min(w0, 0.10 + 0.32 * ab);
            double dap1 = Math.min(w1, 0.10 + 0.32 * ab);

            // The dark mouth appears only after the portal has opened a little.
            if (ab > 0.02) {
                double[] eEsq0 = pc.c(fc, y0, -w0 + dap0);
                double[] eDir0 = pc.c(fc, y0, w0 - dap0);
                double[] eDir1 = pc.c(fc, y1, w1 - dap1);
                double[] eEsq1 = pc.c(fc, y1, -w1 + dap1);
                quad(b, pose, cam, eEsq0, eDir0, eDir1, eEsq1, escuro, escuro, escuro, escuro);
            }
            // a moldura de luz, logo à frente da boca
            double off = 0.02;
            double[] oE0 = pc.c(fc + off, y0, -w0);
            double[] oE0i = pc.c(fc + off, y0, -w0 + dap0);
            double[] oE1i = pc.c(fc + off, y1, -w1 + dap1);
            double[] oE1 = pc.c(fc + off, y1, -w1);
            quad(b, pose, cam, oE0, oE0i, oE1i, oE1, pulso, AURA, AURA, pulso);
            double[] oD0i = pc.c(fc + off, y0, w0 - dap0);
            double[] oD0 = pc.c(fc + off, y0, w0);
            double[] oD1 = pc.c(fc + off, y1, w1);
            double[] oD1i = pc.c(fc + off, y1, w1 - dap1);
            quad(b, pose, cam, oD0i, oD0, oD1, oD1i, AURA, pulso, pulso, AURA);
        }
        // faíscas dentro da boca aberta
        if (ab > 0.25) {
            int faisc = 70;
            for (int j = 0; j < faisc; j++) {
                double hy = p.altura() * (0.08 + 0.84 * hash(j * 3 + 1));
                // The 0.5 margin keeps sparks inside the frame. Sparks are skipped where the mouth
                // is too narrow.
                double hab = meiaLargura(p, hy, ab) - 0.5;
                double hx = (hash(j * 3 + 2) * 2 - 1) * Math.max(0, hab);
                // The offsets j*3+1..3 give each spark separate values for height, side and size.
                double tam = (0.05 + 0.11 * hash(j * 3 + 3)) * (0.6 + 0.4 * Math.sin(t * (1.5 + 3.0 * hash(j)) + j));
                if (hab <= 0.1 || tam < 0.03) continue;
                int brilho = misturaCor(AURA, 0xFFFFFF, 0.4 + 0.6 * hash(j * 7));
                // At 0.04 the sparks sit in front of both the mouth and the 0.02 frame.
                double[] fc0 = pc.c(fc + 0.04, hy - tam, hx);
                double[] fc1 = pc.c(fc + 0.04, hy, hx + tam);
                double[] fc2 = pc.c(fc + 0.04, hy + tam, hx);
                double[] fc3 = pc.c(fc + 0.04, hy, hx - tam);
                quad(b, pose, cam, fc0, fc1, fc2, fc3, brilho, brilho, brilho, brilho);
            }
        }
    }

    /**
     * A lâmina {@code i} e, quando ela e a seguinte estão pousadas, o fio de luz
     * que liga as duas.
     */
    private static void laminaEFios(BufferBuilder b, Matrix4f pose, Palco pc, Vec3 cam,
                                    RevelacaoDados.PortalDecl p, double t, int i) {
        double s = alturaDaLamina(p, i, t);
        if (Double.isNaN(s)) return;
        double[] lp = lamina(p, i);
        double alt = 11.0;
        double apo = 0.5;
        // Lean by blade: -0.6, 0, 0.6.
        double desl = (i - 1) * 0.60;
        double[] labS = pc.c(lp[0], s - 1.0, lp[1]);
        double[] labL = pc.c(lp[0] + desl * 0.3, s + 2.2, lp[1] - apo);
        double[] labR = pc.c(lp[0] + desl * 0.3, s + 2.2, lp[1] + apo);
        double[] labTopL = pc.c(lp[0] + desl, s + alt, lp[1] - apo * 0.55);
        double[] labTopR = pc.c(lp[0] + desl, s + alt, lp[1] + apo * 0.55);
        double[] labPonta = pc.c(lp[0] + desl * 1.15, s + alt + 2.4, lp[1]);

        quad(b, pose, cam, labS, labL, labTopL, labTopR, ACO_CLARO, ACO, ACO, ACO);
        // Repeated points make these quads single triangles.
        quad(b, pose, cam, labS, labTopR, labR, labR, ACO_CLARO, ACO, CLARO, CLARO);
        quad(b, pose, cam, labTopL, labTopR, labPonta, labPonta, ACO, ACO, AURA, AURA);

        int prox = (i + 1) % 3;
        double outro = alturaDaLamina(p, prox, t);
        // The exact 0 check works because a resting blade returns a literal 0.0. Blade 2 links
        // back to blade 0, closing the ring.
        if (s == 0 && outro == 0 && t < p.somemEm()) {
            double[] proxPos = pc.c(lp[0] + desl * 0.7, 7.0, lp[1]);
            double[] daqui = lamina(p, prox);
            // Repeats the next blade's lean times 0.7 so the thread ends at that blade's own
            // anchor.
            double[] lpProx = pc.c(daqui[0] + (prox - 1) * 0.60 * 0.7, 7.0, daqui[1]);
            int fioCor = misturaCor(AURA, CLARO, 0.5 + 0.5 * Math.sin(t * 14.0 + i));
            double[] eA0 = new double[]{proxPos[0], proxPos[1] - 0.05, proxPos[2]};
            double[] eA1 = new double[]{proxPos[0], proxPos[1] + 0.05, proxPos[2]};
            double[] eB0 = new double[]{lpProx[0], lpProx[1] + 0.05, lpProx[2]};
            double[] eB1 = new double[]{lpProx[0], lpProx[1] - 0.05, lpProx[2]};
            quad(b, pose, cam, eA0, eA1, eB0, eB1, fioCor, fioCor, fioCor, fioCor);
        }
    }

}
