/*
 * Draws the showcase's effects: a pulsing sun, glowing cracks, flying shards, a ground ring with
 * rising spikes, fire around the camera and a swaying support rope. Each public method is static
 * and stateless, and returns early when its strength input is too small to show. Flat figures are
 * laid out in a plane built from two camera axes by face, with positions made through na and
 * raioEm. Radii, offsets and per-index strengths come from VitrineBRegras. Geometry is sent as
 * quads, triangles, ribbons (fita), glows (brilho), rings and discs through Pincel objects, each
 * bound to a DsDesenho mode such as luz, veu or chaoLuz.
 */
package com.dragonminez.champions.vitrines.cliente;

import com.dragonminez.champions.desafios.visual.fx.DsDesenho;
import com.dragonminez.champions.desafios.visual.fx.DsDesenho.Pincel;
import com.dragonminez.champions.vitrines.logica.VitrineBRegras;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Vector3f;

/**
 * Desenhos da vitrine feitos com DsDesenho: sol, rachas, estilhaços, anel de chão,
 * fogo e corda de apoio. As figuras planas ficam de frente para a câmera.
 */
@OnlyIn(Dist.CLIENT)
public final class VitrineSol {
    /**
     * Segment count for the full circles of the halo and body bands; 72 segments makes each sector
     * 2π/72, or 5 degrees.
     */
    private static final int SEG = 72;

    private VitrineSol() {}

    private static final Vec3 CIMA = new Vec3(0, 1, 0);

    /**
     * Index 0 is the camera's first vector negated and index 1 is the second unchanged. na and
     * raioEm use them as the r and s directions, so every flat figure depends on this order.
     */
    private static Vec3[] face(Camera camera) {
        Vector3f leftG = camera.m_252775_();
        Vector3f upG = camera.m_253028_();
        return new Vec3[]{
                new Vec3(-leftG.x(), -leftG.y(), -leftG.z()),
                new Vec3(upG.x(), upG.y(), upG.z())
        };
    }

    /**
     * Computes centro + eixos[0]·r + eixos[1]·s; for example r = 2, s = 0 lands two units along
     * the first axis.
     */
    private static Vec3 na(Vec3 centro, Vec3[] eixos, double r, double s) {
        return centro.m_82549_(eixos[0].m_82490_(r)).m_82549_(eixos[1].m_82490_(s));
    }

    // ---- sol --------------------------------------------------------------------

    public static void sol(PoseStack ms, Camera camera, Vec3 centro, double escala,
                           int corCentro, int corBorda, int corAnel, int corParticula,
                           double agora, double fase, float forca) {
        if (forca <= 0.01f || escala <= 0.02) return;
        Vec3[] eixos = face(camera);
        // Base radius that every ring below multiplies; it pulses with fase and agora through
        // pulso.
        double R = escala * VitrineBRegras.pulso(fase, agora);
        Pincel luz = new Pincel(ms, camera, DsDesenho.luz());

        // --- halo aditivo em faixas ao redor do corpo ---------------------------------
        double[] bandas = {1.0, 1.5, 2.3};
        // Consecutive pairs of band multipliers form the annuli, so three values give two: R to
        // 1.5R and 1.5R to 2.3R. The outer colour is sampled 1e-6 below the next band's multiplier
        // rather than at it.
        for (int b = 0; b + 1 < bandas.length; b++) {
            int inner = DsDesenho.argb(forca * (float) VitrineBRegras.forcaDoHalo(bandas[b]), corParticula);
            int outer = DsDesenho.argb(forca * (float) VitrineBRegras.forcaDoHalo(bandas[b + 1] - 1.0e-6), corParticula);
            for (int i = 0; i < SEG; i++) {
                double a0 = Math.PI * 2 * i / SEG;
                double a1 = Math.PI * 2 * (i + 1) / SEG;
                // Vertices run inner-a0, outer-a0, outer-a1, inner-a1, so each sector fades
                // radially from the inner colour to the outer one.
                luz.quad(raioEm(centro, eixos, R * bandas[b], a0), raioEm(centro, eixos, R * bandas[b + 1], a0),
                        raioEm(centro, eixos, R * bandas[b + 1], a1), raioEm(centro, eixos, R * bandas[b], a1),
                        inner, outer, outer, inner);
            }
        }

        // --- coroa animada em volta da borda ------------------------------------------
        int AN = 144;
        // The corona uses 144 sectors of 2.5 degrees. coroa gives a height c at each edge angle,
        // and each sector gets two quads. The first runs from R to R(1 + c/2), going from doNucleo
        // to doHalo. The second runs to R(1 + c) and fades to zero alpha. With c = 0.4 the layers
        // reach 1.2R and 1.4R. Evaluating cn at a1 lets neighbouring sectors share edges.
        for (int i = 0; i < AN; i++) {
            double a0 = Math.PI * 2 * i / AN;
            double a1 = Math.PI * 2 * (i + 1) / AN;
            double c = VitrineBRegras.coroa(a0, fase);
            double cn = VitrineBRegras.coroa(a1, fase);
            int doNucleo = DsDesenho.argb(forca * 0.6f, corAnel);
            // The halo colour is an even mix of the ring and centre colours at a quarter of the
            // core's strength factor.
            int doHalo = DsDesenho.argb(forca * 0.15f, DsDesenho.mix(corAnel, corCentro, 0.5f));
            int nada = DsDesenho.argb(0f, corCentro);
            luz.quad(raioEm(centro, eixos, R, a0), raioEm(centro, eixos, R * (1 + c * 0.5), a0),
                    raioEm(centro, eixos, R * (1 + cn * 0.5), a1), raioEm(centro, eixos, R, a1),
                    doNucleo, doHalo, doHalo, doNucleo);
            luz.quad(raioEm(centro, eixos, R * (1 + c * 0.5), a0), raioEm(centro, eixos, R * (1 + c), a0),
                    raioEm(centro, eixos, R * (1 + cn), a1), raioEm(centro, eixos, R * (1 + cn * 0.5), a1),
                    doHalo, nada, nada, doHalo);
        }

        // --- corpo: faixas do perfil radial no véu -------------------------------------
        double[] perfil = VitrineBRegras.PERFIL_R;
        Pincel veu = new Pincel(ms, camera, DsDesenho.veu());
        // PERFIL_R holds radius multipliers, and each consecutive pair becomes one band drawn in
        // veu mode. Alpha and colour are looked up per profile index, so colour blends across each
        // band.
        for (int b = 0; b + 1 < perfil.length; b++) {
            int inner = DsDesenho.argb(forca * (float) VitrineBRegras.alfaDoPerfil(b),
                    VitrineBRegras.corDoPerfil(b, corCentro, corBorda, corAnel));
            int outer = DsDesenho.argb(forca * (float) VitrineBRegras.alfaDoPerfil(b + 1),
                    VitrineBRegras.corDoPerfil(b + 1, corCentro, corBorda, corAnel));
            for (int i = 0; i < SEG; i++) {
                double a0 = Math.PI * 2 * i / SEG;
                double a1 = Math.PI * 2 * (i + 1) / SEG;
                veu.quad(raioEm(centro, eixos, R * perfil[b], a0), raioEm(centro, eixos, R * perfil[b + 1], a0),
                        raioEm(centro, eixos, R * perfil[b + 1], a1), raioEm(centro, eixos, R * perfil[b], a1),
                        inner, outer, outer, inner);
            }
        }

        // --- grãos: discos claros de frente para a câmera, puxados um pouco até ela --
        Pincel claro = new Pincel(ms, camera, DsDesenho.luz());
        Vec3 paraCam = camera.m_90583_().m_82546_(centro);
        // When the camera sits at the centre, the zero-length direction is not normalised and the
        // offset is zero. Otherwise the offset length is min(0.5, escala·0.02): escala 10 gives
        // 0.2, and escala 40 is capped at 0.5.
        Vec3 empurrao = paraCam.m_82556_() < 1.0e-6 ? Vec3.f_82478_
                : paraCam.m_82541_().m_82490_(Math.min(0.5, escala * 0.02));
        for (int g = 0; g < 5; g++) {
            // grao returns, in order, the plane offsets and radius as fractions of R, then an
            // alpha factor.
            double[] p = VitrineBRegras.grao(g, fase);
            Vec3 c = na(centro, eixos, p[0] * R, p[1] * R).m_82549_(empurrao);
            discoNaFace(claro, c, eixos, p[2] * R,
                    DsDesenho.argb(forca * (float) p[3], corBorda), DsDesenho.argb(0f, corBorda), 20);
        }
    }


    /**
     * Converts polar coordinates to the camera plane: angle 0 points along the first axis and π/2
     * along the second.
     */
    private static Vec3 raioEm(Vec3 centro, Vec3[] eixos, double raio, double ang) {
        return na(centro, eixos, Math.cos(ang) * raio, Math.sin(ang) * raio);
    }

    /**
     * Triangle fan of segs triangles, with corCentro at the hub and corBorda on the rim.
     */
    private static void discoNaFace(Pincel pincel, Vec3 centro, Vec3[] eixos, double raio,
                                    int corCentro, int corBorda, int segs) {
        for (int i = 0; i < segs; i++) {
            double a0 = Math.PI * 2 * i / segs;
            double a1 = Math.PI * 2 * (i + 1) / segs;
            pincel.tri(centro, raioEm(centro, eixos, raio, a0), raioEm(centro, eixos, raio, a1), corCentro, corBorda, corBorda);
        }
    }

    // ---- rachas -----------------------------------------------------------------

    public static void rachas(PoseStack ms, Camera camera, Vec3 centro, double escala,
                              double quebra, int folhas, int corNucleo, int corCalor, float forca) {
        if (forca <= 0.01f || quebra <= 0.001 || escala <= 0.02) return;
        Vec3[] eixos = face(camera);
        Vec3 paraCam = camera.m_90583_().m_82546_(centro);
        // Uses the same zero-distance guard as the sun grains, but the push toward the camera is
        // escala·0.03, capped at 0.8.
        Vec3 origem = paraCam.m_82556_() < 1.0e-6 ? centro
                : centro.m_82549_(paraCam.m_82541_().m_82490_(Math.min(0.8, escala * 0.03)));
        Pincel luz = new Pincel(ms, camera, DsDesenho.luz());
        Pincel veu = new Pincel(ms, camera, DsDesenho.veu());

        int pontos = 8;
        // Draws at least one leaf even when folhas is zero or negative, while racha still receives
        // the raw folhas.
        for (int fo = 0; fo < Math.max(1, folhas); fo++) {
            double[][] p = VitrineBRegras.racha(fo, folhas, quebra);
            Vec3[] p3 = new Vec3[pontos];
            float[] pescura = new float[pontos];
            float[] pnucleo = new float[pontos];
            int[] cescura = new int[pontos];
            int[] cnucleo = new int[pontos];
            for (int i = 0; i < pontos; i++) {
                // racha supplies eight 2D points in escala units. Width comes from larguraDaRacha
                // per point index.
                p3[i] = na(origem, eixos, p[i][0] * escala, p[i][1] * escala);
                double raio = VitrineBRegras.larguraDaRacha(i) * escala;
                // The glow ribbon is 3.2 times the core width. Alpha falls linearly from 1 at the
                // first point to 0.45 at the last.
                pescura[i] = (float) (raio * 3.2);
                pnucleo[i] = (float) raio;
                float alfa = 1f - 0.55f * i / (pontos - 1);
                cescura[i] = DsDesenho.argb(forca * 0.55f * alfa, corCalor);
                cnucleo[i] = DsDesenho.argb(forca * alfa, corNucleo);
            }
            // The wide additive glow is drawn before the thin veu core of the same path.
            luz.fita(p3, pescura, cescura, true);
            veu.fita(p3, pnucleo, cnucleo, true);
        }
        // Hot spot offset by (0.10, −0.06)·escala. Its radius is escala·(0.08 + 0.15·su(quebra)),
        // so it grows as quebra rises.
        discoNaFace(luz, na(origem, eixos, escala * 0.10, -escala * 0.06), eixos,
                escala * (0.08 + 0.15 * VitrineBRegras.su(quebra)),
                DsDesenho.argb(forca * 0.85f, corNucleo), DsDesenho.argb(0f, corCalor), 20);
    }

    // ---- estilhaços (rastros ao longo de uma direção) ---------------------------

    public static void estilhacos(PoseStack ms, Camera camera, Vec3 centro, double escala,
                                  double tempo, int quantos, Vec3 direcao,
                                  int corCalor, int corNucleo, float forca) {
        if (forca <= 0.01f || escala <= 0.02) return;
        Vec3[] eixos = face(camera);
        // A zero direction falls back to a fixed downward-tilted unit vector, which avoids
        // normalising a zero vector.
        Vec3 dir = direcao.m_82556_() < 1.0e-8 ? new Vec3(0.3, -1, 0.15).m_82541_() : direcao.m_82541_();
        Pincel luz = new Pincel(ms, camera, DsDesenho.luz());
        for (int i = 0; i < Math.max(1, quantos); i++) {
            // Six values per shard: two plane offsets, a distance along dir, a tail length, a
            // strength factor and a width, all but the strength in escala units.
            double[] c = VitrineBRegras.estilhaco(i, quantos, tempo);
            float k = forca * (float) c[4];
            // Skips shards too faint to see.
            if (k <= 0.02f) continue;
            Vec3 cabeca = na(centro, eixos, c[0] * escala, c[1] * escala).m_82549_(dir.m_82490_(c[2] * escala));
            Vec3 cauda = cabeca.m_82546_(dir.m_82490_(c[3] * escala));
            Vec3 meio = cabeca.m_82549_(cauda).m_82490_(0.5);
            float w = (float) (c[5] * escala);
            // Ribbon runs tail, middle, head, with widths 0.25w, 0.7w and w. Colour goes from
            // transparent heat to 0.6k heat to full-core colour, so the head is brightest.
            luz.fita(new Vec3[]{cauda, meio, cabeca}, new float[]{w * 0.25f, w * 0.7f, w},
                    new int[]{DsDesenho.argb(0f, corCalor), DsDesenho.argb(k * 0.6f, corCalor),
                            DsDesenho.argb(k, corNucleo)}, true);
            luz.brilho(cabeca, w * 1.6, DsDesenho.argb(k * 0.9f, corNucleo));
        }
    }

    // ---- anel de chão com estacas -----------------------------------------------
    //
    // Três faixas concêntricas no canal aditivo de chão, estacas de energia subindo
    // do anel e um brilho acima do centro.

    public static void dom(PoseStack ms, Camera camera, Vec3 centro, double escala,
                           double raio, int cor, float forca) {
        // anelDoDom gives a radius factor, a strength factor and a spike height, in that order.
        double[] c = VitrineBRegras.anelDoDom(escala);
        float k = forca * (float) c[1];
        if (k <= 0.01f) return;
        double rebote = raio * c[0];
        // Hot colour is 70% of the way from cor toward white.
        int calor = DsDesenho.mix(cor, 0xFFFFFF, 0.7f);

        // O anel de chão é feito de faixas no canal aditivo (chaoLuz): esmaecendo por
        // dentro, borda quente e esmaecendo por fora.
        Pincel anel = new Pincel(ms, camera, DsDesenho.chaoLuz());
        Vec3 aro = centro.m_82520_(0, 0.05, 0);
        // Inner radii are clamped at zero. For example, rebote 0.5 makes the inner fade span 0 to
        // 0.42 and the hot rim 0.42 to 0.56.
        anel.anel(aro, CIMA, Math.max(0, rebote - 1.1), Math.max(0, rebote - 0.08),
                DsDesenho.argb(0f, cor), DsDesenho.argb(0.28f * k, cor), 64);
        anel.anel(aro, CIMA, Math.max(0, rebote - 0.08), rebote + 0.06,
                DsDesenho.argb(0.95f * k, calor), DsDesenho.argb(0.95f * k, calor), 64);
        anel.anel(aro, CIMA, rebote + 0.06, rebote + 0.8,
                DsDesenho.argb(0.55f * k, cor), DsDesenho.argb(0f, cor), 64);

        // Estacas de energia saindo do anel: cada estaca é uma fita que sobe e some
        // na ponta.
        Pincel feixe = new Pincel(ms, camera, DsDesenho.luz());
        int estacas = 10;
        // Ten spikes at half-step angles: 18°, 54° and so on. Each height is c[2] scaled by 0.7 +
        // 0.3·sorte(i, 5.0).
        for (int i = 0; i < estacas; i++) {
            double u = Math.PI * 2 * (i + 0.5) / estacas;
            Vec3 raiz = aro.m_82520_(Math.cos(u) * rebote, 0, Math.sin(u) * rebote);
            double alt = c[2] * (0.7 + 0.3 * VitrineBRegras.sorte(i, 5.0));
            feixe.fita(new Vec3[]{raiz, raiz.m_82520_(0, alt * 0.45, 0), raiz.m_82520_(0, alt, 0)},
                    new float[]{0.34f, 0.22f, 0.05f},
                    new int[]{DsDesenho.argb(0.75f * k, calor), DsDesenho.argb(0.45f * k, cor),
                              DsDesenho.argb(0f, cor)}, true);
        }
        // Glow 1.1 above the centre, with radius 1 + 1.8·escala.
        feixe.brilho(centro.m_82520_(0, 1.1, 0), 1.0 + 1.8 * escala,
                DsDesenho.argb(0.6f * k, calor));

    }

    // ---- fogo em volta da câmera (línguas de fogo + disco à frente + disco abaixo) --

    public static void fogo(PoseStack ms, Camera camera, double salva, int corFria,
                            int corQuente, double tempo) {
        // salva multiplies every alpha in this method.
        if (salva <= 0.01) return;
        Vec3 boca = camera.m_90583_();
        Pincel luz = new Pincel(ms, camera, DsDesenho.luz());
        int pontos = 8;
        // 28 tongues of eight points each. Point positions are offsets from the camera position,
        // and bd[3] sets the base width.
        for (int b = 0; b < 28; b++) {
            double[] bd = VitrineBRegras.lingua(b);
            Vec3[] cent = new Vec3[pontos];
            float[] pescura = new float[pontos];
            float[] pnucleo = new float[pontos];
            int[] cescura = new int[pontos];
            int[] cnucleo = new int[pontos];
            for (int i = 0; i < pontos; i++) {
                double[] p = VitrineBRegras.pontoDaLingua(b, i, tempo);
                double t = (double) i / (pontos - 1);
                cent[i] = boca.m_82520_(p[0], p[1], p[2]);
                // Width tapers from bd[3] + 0.2 at the root to 0.3·bd[3] + 0.2 at the tip. The
                // core is 42% of that, and the outer colour blends from hot to cold along the
                // tongue.
                double raio = bd[3] * (1.0 - 0.7 * t) + 0.20;
                pescura[i] = (float) raio;
                pnucleo[i] = pescura[i] * 0.42f;
                float alfa = (float) (salva * VitrineBRegras.forcaDaLingua(i));
                cescura[i] = DsDesenho.argb(alfa, DsDesenho.mix(corQuente, corFria, (float) t));
                cnucleo[i] = DsDesenho.argb(alfa * 0.8f, corFria);
            }
            luz.fita(cent, pescura, cescura, true);
            luz.fita(cent, pnucleo, cnucleo, true);
        }
        // The front disc is brighter at its rim (0.75·salva) than at its centre (0.30·salva). The
        // disc three units below fades to transparent at radius 12.
        Vector3f f = camera.m_253058_();
        // Disco voltado para a câmera, um bloco à frente dela.
        discoNaFace(luz, boca.m_82520_(f.x() * 1.0, f.y() * 1.0, f.z() * 1.0), face(camera), 2.6,
                DsDesenho.argb((float) (0.30 * salva), corFria), DsDesenho.argb((float) (0.75 * salva), corQuente), 28);
        luz.disco(boca.m_82520_(0, -3.0, 0), CIMA, 12, DsDesenho.argb((float) (0.5 * salva), corQuente),
                DsDesenho.argb(0f, corQuente), 32);
    }

    // ---- corda de apoio ---------------------------------------------------------
    //
    // Um cabo de energia entre dois pontos que ondula de lado com o tempo; cresce
    // conforme a participação e tem um brilho em cada ponta.

    public static void apoio(PoseStack ms, Camera camera, Vec3 deMago, Vec3 paraAlvo,
                             float folga, int corFria, int corQuente, float forca,
                             double participacao, double agora) {
        if (forca <= 0.01f || participacao <= 0.01) return;
        Pincel luz = new Pincel(ms, camera, DsDesenho.luz());
        int pontos = 12;
        // Capped at 1, participacao sets how far along the segment the rope reaches; at 0.5 it
        // stops halfway.
        double comprimento = Math.min(1.0, participacao);
        Vec3 seta = paraAlvo.m_82546_(deMago);
        Vec3 ladoB = seta.m_82537_(CIMA);
        // Side axis for the sway, from seta and CIMA; it falls back to (1, 0, 0) when near zero.
        Vec3 ambaw = ladoB.m_82556_() < 1.0e-8 ? new Vec3(1, 0, 0) : ladoB.m_82541_();
        Vec3[] c = new Vec3[pontos];
        float[] pescura = new float[pontos];
        float[] pnucleo = new float[pontos];
        int[] cescura = new int[pontos];
        int[] cnucleo = new int[pontos];
        for (int i = 0; i < pontos; i++) {
            double t = comprimento * i / (pontos - 1);
            // Sway amplitude is folga·0.1, tapered by sin(πt), so the start never moves. The far
            // end only settles at full length. The phase advances 9 per unit of agora and 1.9 per
            // point.
            double embalo = Math.sin(agora * 9.0 + i * 1.9) * folga * 0.10 * Math.sin(Math.PI * t);
            c[i] = deMago.m_82549_(seta.m_82490_(t)).m_82549_(ambaw.m_82490_(embalo));
            // Width varies between 0.55 and 1 times folga along a sine. Alpha ramps from 0.35 to
            // full strength by t = 0.25.
            pescura[i] = folga * (0.55f + 0.45f * (float) Math.sin(Math.PI * Math.min(1.0, t * 1.2 + 0.1)));
            pnucleo[i] = pescura[i] * 0.38f;
            float alfa = forca * (0.35f + 0.65f * (float) Math.min(1.0, t * 4.0));
            cescura[i] = DsDesenho.argb(alfa * 0.7f, corFria);
            cnucleo[i] = DsDesenho.argb(alfa, corQuente);
        }
        luz.fita(c, pescura, cescura, true);
        luz.fita(c, pnucleo, cnucleo, true);
        // The growing end gets a larger hot glow, and the start a smaller cold one.
        luz.brilho(c[pontos - 1], folga * 1.6, DsDesenho.argb(forca * 0.8f, corQuente));
        luz.brilho(c[0], folga * 0.9, DsDesenho.argb(forca * 0.6f, corFria));
    }
}
