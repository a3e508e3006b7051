/*
 * Draws a glass dome effect on the client, plus a sky layer around it, all driven by named curves
 * that are read from k on each call. ceu fills a far sky shell, shadow wedges and glowing strokes
 * placed around k.cam. mundo builds the dome glass, the rising rim ring, reflection arcs, a gold
 * base band, falling flakes, crack branches from timed impact events, and shards while
 * "nt.globo.estoura" runs. Each entry point clears its batches, refills them and then draws them
 * with depth writes and culling off. The scratch vectors C, P, Q0–Q3, D, E1 and E2 are shared by
 * the helpers, so calls must follow the order the callers use.
 */
package com.dragonminez.champions.natal.show.cliente.mundo;

import com.dragonminez.champions.colheita.amanhecer.AmMotor;
import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.dragonminez.champions.colheita.cliente.AmPalcoGl;
import com.dragonminez.champions.colheita.cliente.AmPalcoLote;
import com.dragonminez.champions.colheita.cliente.AmPalcoQuadro;
import com.dragonminez.champions.colheita.cliente.AmPalcoRuido;
import com.dragonminez.champions.natal.show.cliente.NsChaves;
import com.dragonminez.champions.natal.show.cliente.NsQualidade;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.joml.Matrix4f;

public final class NsGlobo implements NsMundo.Extra {

    /**
     * Returns CHAVE, the same key both entry points pass to NsChaves.ligado before they draw
     * anything.
     */
    public String nome() { return CHAVE; }
    public static final String CHAVE = "globo";

    /**
     * Sphere radius in world units; pontoVidro, naEsfera, polar, anelVidro and cacos all scale
     * unit directions by it.
     */
    public static final double R = 160D;

    /**
     * Only used when no "nt.globo.centro" vector exists: (0, CENTRO_Y, 0) is passed through
     * k.doShow to get the centre.
     */
    public static final double CENTRO_Y = -20D;

    /**
     * Colour triples may have components above 1. corVidro clamps its result to 0..1, but the
     * values handed to traco and sprite are passed on without clamping.
     */
    static final double[] VIDRO = {0.62, 0.86, 1.00};
    static final double[] IRI_A = {0.40, 1.00, 0.95};
    static final double[] IRI_B = {1.00, 0.55, 1.00};
    static final double[] BRANCO = {1.30, 1.45, 1.60};
    static final double[] FRATURA = {0.80, 1.20, 1.60};
    static final double[] OURO = {1.60, 1.05, 0.38};
    static final double[] AUR_V = {0.15, 1.30, 0.80};
    static final double[] AUR_X = {0.70, 0.42, 1.50};
    /**
     * Very dark tint for the sky shell quads, which are drawn with alpha blending so they dim what
     * lies behind them.
     */
    static final double[] SALAO = {0.010, 0.018, 0.045};

    /**
     * vidro holds dome and shard quads and is drawn additively; salao holds the sky shell and is
     * drawn with alpha.
     */
    private final LoteV vidro = new LoteV();
    private final LoteV salao = new LoteV();

    /**
     * Every AmPalcoLote has its texture set again right after it is cleared on each call.
     */
    private final AmPalcoLote lFeixe = new AmPalcoLote("ns_globo_feixe", AmPalcoLote.Mistura.ADITIVO);
    private final AmPalcoLote lBrilho = new AmPalcoLote("ns_globo_brilho", AmPalcoLote.Mistura.ADITIVO);
    private final AmPalcoLote lFaisca = new AmPalcoLote("ns_globo_faisca", AmPalcoLote.Mistura.ADITIVO);
    private final AmPalcoLote lAnel = new AmPalcoLote("ns_globo_anel", AmPalcoLote.Mistura.ADITIVO);
    private final AmPalcoLote lCeu = new AmPalcoLote("ns_globo_ceu", AmPalcoLote.Mistura.ADITIVO);
    /**
     * The only alpha-blended AmPalcoLote; ceu draws it before lCeu so the glows add on top of the
     * dark wedges.
     */
    private final AmPalcoLote lSombra = new AmPalcoLote("ns_globo_sombra", AmPalcoLote.Mistura.ALFA);

    /**
     * C is the globe centre, written at the start of mundo and read by pontoVidro, naEsfera, polar
     * and corVidro. The other arrays are overwritten by whichever helper runs next, so a value is
     * only valid until the next helper call.
     */
    private final double[] C = new double[3];
    private final double[] P = new double[3];
    private final double[] P2 = new double[3];
    private final double[] Q0 = new double[3];
    private final double[] Q1 = new double[3];
    private final double[] Q2 = new double[3];
    private final double[] Q3 = new double[3];
    private final double[] D = new double[3];
    private final double[] E1 = new double[3];
    private final double[] E2 = new double[3];

    /**
     * Builds the far sky layer around k.cam. The shell, rays and strokes are all scaled by the
     * "nt.globo.fora" curve and use NsQualidade.grau to choose how many pieces to make.
     */
    public void ceu(AmPalcoQuadro k, boolean visivel, MultiBufferSource.BufferSource infinito) {
        if (!visivel || !NsChaves.ligado(CHAVE)) {
            return;
        }
        double fora = cl(k.curva("nt.globo.fora", 0), 0, 1);
        double estoura = cl(k.curva("nt.globo.estoura", 0), 0, 1);
        // Returns before clearing the batches, which is harmless because nothing is drawn on this
        // path.
        if (fora <= 0.003) {
            return;
        }

        double ang = Math.toRadians(k.curva("nt.globo.giro", 0));
        double sgn = NsMundo.relogio();
        int grau = NsQualidade.grau();

        salao.limpar();
        lCeu.limpar();
        lSombra.limpar();
        lCeu.textura(AmPalcoLote.FEIXE());
        lSombra.textura(AmPalcoLote.branco());

        // Grid size depends on quality: grau 2 or more gives 48 azimuth cells by 10 bands (480
        // quads), grau 1 gives 32 by 7, and grau 0 gives 20 by 5.
        int nAz = grau >= 2 ? 48 : (grau == 1 ? 32 : 20);
        int nAlt = grau >= 2 ? 10 : (grau == 1 ? 7 : 5);
        double dist = 1200D;
        for (int lat = 0; lat < nAlt; lat++) {
            // Bands run from -12° up to -12+102 = 90°. With nAlt = 10, band 0 spans -12° to -1.8°.
            double ea = Math.toRadians(-12D + 102D * lat / nAlt);
            double eb = Math.toRadians(-12D + 102D * (lat + 1) / nAlt);
            for (int lon = 0; lon < nAz; lon++) {
                double aa = 2 * Math.PI * lon / nAz;
                double ab = 2 * Math.PI * (lon + 1) / nAz;
                ceuPt(k, aa, ea, dist, Q0);
                ceuPt(k, ab, ea, dist, Q1);
                ceuPt(k, ab, eb, dist, Q2);
                ceuPt(k, aa, eb, dist, Q3);
                // The lower corners take their alpha from elevation ea and the upper corners from
                // eb, so the fade follows elevation smoothly across each band.
                salao.quad(k, Q0, Q1, Q2, Q3, SALAO,
                        alfaSalao(ea, fora), alfaSalao(ea, fora), alfaSalao(eb, fora), alfaSalao(eb, fora), false);
            }
        }

        // Each ray gets a hash-jittered azimuth slot (up to half a slot), a top elevation of
        // 48–74° and a width of 2.6–5°, all derived from j, so the layout repeats from frame to
        // frame.
        int nRaios = grau >= 2 ? 12 : (grau == 1 ? 8 : 5);
        for (int j = 0; j < nRaios; j++) {
            double ar = 2 * Math.PI * (j + 0.5 * h(j, 3)) / nRaios;
            double er = Math.toRadians(48D + 26D * h(j, 5));
            double larg = Math.toRadians(2.6 + 2.4 * h(j, 7));
            double L = 900D;
            // Unlike ceuPt, salaoDir applies the "nt.globo.giro" roll, so rays and strokes turn
            // with that curve while the shell grid stays fixed. The bottom corners sit at -6° and
            // are wider than the top corners (±0.5 versus ±0.35 of the width).
            double[] na = salaoDir(ar - larg / 2, Math.toRadians(-6D), ang, new double[3]);
            double[] nb = salaoDir(ar + larg / 2, Math.toRadians(-6D), ang, new double[3]);
            double[] nc = salaoDir(ar - larg * 0.35, er, ang, new double[3]);
            double[] nd = salaoDir(ar + larg * 0.35, er, ang, new double[3]);
            // Turns the unit directions into points 900 units from k.cam, in place; this works
            // because each array was freshly allocated above.
            for (double[] p : new double[][]{na, nb, nc, nd}) {
                p[0] = k.cam[0] + p[0] * L;
                p[1] = k.cam[1] + p[1] * L;
                p[2] = k.cam[2] + p[2] * L;
            }
            // Corner order na, nb, nd, nc walks the base edge and then the top edge back, so the
            // wedge quad does not self-intersect.
            lSombra.quad(k, na, nb, nd, nc, 0.004, 0.006, 0.012, 0.88 * fora);
            // Pulse stays between 0.75 and 1.0 of 0.42·fora, with each ray's phase offset by its
            // index.
            double pul = 0.42 * fora * (0.75 + 0.25 * Math.sin(sgn * 0.7 + j));
            // A wide bright stroke runs along the nb→nd edge and a thinner one at 0.45 strength
            // along na→nc.
            lCeu.traco(k, nb[0], nb[1], nb[2], nd[0], nd[1], nd[2], L * 0.010, L * 0.004, 0.35, 0.95, 1.25, pul);
            lCeu.traco(k, na[0], na[1], na[2], nc[0], nc[1], nc[2], L * 0.006, L * 0.002, 0.25, 0.55, 1.10, pul * 0.45);
        }

        // Aurora-like strokes: 14, 9 or 5 depending on grau.
        int nAur = grau >= 2 ? 14 : (grau == 1 ? 9 : 5);
        for (int j = 0; j < nAur; j++) {
            // Each stroke sits 0.3–0.7 of the way into its azimuth slot and sways by ±0.035 rad
            // over time; its top end sways separately by ±0.02 rad.
            double aa = 2 * Math.PI * (j + 0.3 + 0.4 * h(j, 11)) / nAur
                    + 0.035 * Math.sin(sgn * 0.21 + j * 1.7);
            double er = Math.toRadians(58D + 24D * h(j, 13));
            double[] na = salaoDir(aa, Math.toRadians(-8D), ang, new double[3]);
            double[] nb = salaoDir(aa + 0.020 * Math.sin(sgn * 0.3 + j), er, ang, new double[3]);
            double L = 1000D;
            double ax = k.cam[0] + na[0] * L, ay = k.cam[1] + na[1] * L, az = k.cam[2] + na[2] * L;
            double bx = k.cam[0] + nb[0] * L, by = k.cam[1] + nb[1] * L, bz = k.cam[2] + nb[2] * L;
            double mm = h(j, 17);
            double puls = 0.65 + 0.35 * Math.sin(sgn * (0.45 + 0.3 * h(j, 19)) + j * 2.3);
            double pur = (0.30 + 0.25 * h(j, 23)) * fora * puls;
            // Colour blends AUR_V into AUR_X by mm. For example, mm = 0.5 gives (0.425, 0.86,
            // 1.15).
            double ar = lerp(AUR_V[0], AUR_X[0], mm), ag = lerp(AUR_V[1], AUR_X[1], mm),
                    ab2 = lerp(AUR_V[2], AUR_X[2], mm);
            // A broad tinted pass is followed by a thin, nearly white core at 0.55 of its strength
            // along the same line.
            lCeu.traco(k, ax, ay, az, bx, by, bz, L * 0.055, L * 0.020, ar, ag, ab2, pur);
            lCeu.traco(k, ax, ay, az, bx, by, bz, L * 0.012, L * 0.004, 1.1, 1.3, 1.4, pur * 0.55);
        }
        // Depth testing and depth writes are off, so the sky layers draw without regard to the
        // depth buffer. They are drawn in order: shell, shadows, glows. Only culling is turned
        // back on at the end.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        salao.desenhar(k, AmPalcoLote.Mistura.ALFA);
        lSombra.desenhar(k);
        lCeu.desenhar(k);
        RenderSystem.enableCull();
    }

    /**
     * Maps elevation from -12°..68° onto 0..1, squares it, and returns fora·(0.62..0.92). Example:
     * alt = 28° gives sub 0.5 and fora·0.695.
     */
    static double alfaSalao(double alt, double fora) {
        double sub = cl((Math.toDegrees(alt) + 12D) / 80D, 0, 1);
        return fora * (0.62 + 0.30 * sub * sub);
    }

    /**
     * Angles are in radians. ang 0 points along -z and ang π/2 along +x, while alt raises y.
     * Example: ang 0, alt 0 gives k.cam + (0, 0, -dist).
     */
    static double[] ceuPt(AmPalcoQuadro k, double ang, double alt, double dist, double[] out) {
        double ca = Math.cos(alt);
        out[0] = k.cam[0] + Math.sin(ang) * ca * dist;
        out[1] = k.cam[1] + Math.sin(alt) * dist;
        out[2] = k.cam[2] - Math.cos(ang) * ca * dist;
        return out;
    }

    /**
     * Uses the same axis convention as ceuPt, then rotates x and y by -giro about the z axis
     * before negating z. Example: with giro 90°, straight up (0, 1, 0) becomes (1, 0, 0).
     */
    static double[] salaoDir(double az, double el, double giro, double[] out) {
        double ca = Math.cos(el), x = Math.sin(az) * ca, y = Math.sin(el), z = Math.cos(az) * ca;
        double cg = Math.cos(-giro), sg = Math.sin(-giro);
        double rx = x * cg - y * sg, ry = x * sg + y * cg;
        out[0] = rx;
        out[1] = ry;
        out[2] = -z;
        return out;
    }

    /**
     * Builds the dome and everything on it around centre C, using the strength curves forca, fora,
     * racha and estoura, all clamped to 0..1.
     */
    public void mundo(AmPalcoQuadro k, boolean visivel, MultiBufferSource.BufferSource infinito) {
        if (!visivel || !NsChaves.ligado(CHAVE)) {
            return;
        }
        double forca = cl(k.curva("nt.globo", 0), 0, 1);
        double fora = cl(k.curva("nt.globo.fora", 0), 0, 1);
        double racha = cl(k.curva("nt.globo.racha", 0), 0, 1);
        double estoura = cl(k.curva("nt.globo.estoura", 0), 0, 1);
        // Skips work unless the dome has strength or the burst is partway through; an estoura of
        // 0.999 or more counts as finished.
        if (forca <= 0.003 && (estoura <= 0.003 || estoura >= 0.999)) {
            return;
        }

        double[] cv = k.vetor("nt.globo.centro");
        if (cv != null) {
            C[0] = cv[0];
            C[1] = cv[1];
            C[2] = cv[2];
        } else {
            // k.doShow is given a fresh array on each frame that has no explicit centre vector.
            double[] off = k.doShow(new double[]{0, CENTRO_Y, 0});
            C[0] = off[0];
            C[1] = off[1];
            C[2] = off[2];
        }

        double ang = Math.toRadians(k.curva("nt.globo.giro", 0));
        double sgn = NsMundo.relogio();
        int grau = NsQualidade.grau();

        // Fog strength uses max(forca, 1 − estoura) so it lasts while the dome fades, as long as
        // the burst is not done. Example: fora 1, forca 0, estoura 0.4 gives 0.9·0.6 = 0.54.
        if (fora > 0.010) {
            NsMundo.pedirNevoa(163.2, 0.90 * fora * Math.max(forca, 1.0 - estoura),
                    0.020F, 0.035F, 0.080F);
        }

        vidro.limpar();
        lFeixe.limpar();
        lBrilho.limpar();
        lFaisca.limpar();
        lAnel.limpar();
        lFeixe.textura(AmPalcoLote.FEIXE());
        lBrilho.textura(AmPalcoLote.BRILHO());
        lFaisca.textura(AmPalcoLote.FAISCA());
        lAnel.textura(AmPalcoLote.ANEL());

        // Local show time, used as the clock for flakes and for the age of each crack impact.
        double tl = tLocal(k);
        if (forca > 0.003) {
            // All of these helpers depend on C being set above; base here is the instance overload
            // that draws the gold band.
            vidroDomo(k, forca, ang, grau, sgn);
            anelSubida(k, forca);
            reflexos(k, forca, ang, grau, sgn);
            base(k, forca, grau);
            flocos(k, forca, grau, tl);
            rachaduras(k, forca, racha, grau, tl);
        }
        // Shards are drawn only while estoura is strictly between 0.003 and 0.999, the same window
        // the early return above uses.
        if (estoura > 0.003 && estoura < 0.999) {
            cacos(k, estoura, grau);
        }

        // Depth testing is on but writes are off, so solid world geometry hides the dome while the
        // additive dome layers never hide each other.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        vidro.desenhar(k, AmPalcoLote.Mistura.ADITIVO);
        lAnel.desenhar(k);
        lFeixe.desenhar(k);
        lBrilho.desenhar(k);
        lFaisca.desenhar(k);
        RenderSystem.enableCull();
    }

    /**
     * Fills vidro with the dome shell as a grid of lat/long quads; each corner is coloured
     * separately by corVidro.
     */
    private void vidroDomo(AmPalcoQuadro k, double forca, double ang, int grau, double sgn) {
        int nAz = grau >= 2 ? 72 : (grau == 1 ? 48 : 32);
        int nAlt = grau >= 2 ? 18 : (grau == 1 ? 12 : 8);
        // topo is the latitude of the rising edge, and anelSubida computes it the same way so its
        // ring sits on that edge. corteL matches anelSubida's corte, so the rim glow fades as the
        // ring does.
        double topo = 7D + 83D * AmPalcoRuido.ss(forca);
        double subida = AmPalcoRuido.sss(0.70, 0.92, forca);
        double corteL = 1.0 - subida;
        float[] c0 = new float[4], c1 = new float[4], c2 = new float[4], c3 = new float[4];

        for (int ai = 0; ai < nAlt; ai++) {
            // Bands cover 5° to 90°. For example, nAlt 12 gives bands of about 7.08°.
            double al0 = 5D + 85D * ai / nAlt;
            double al1 = 5D + 85D * (ai + 1) / nAlt;
            for (int az = 0; az < nAz; az++) {
                double aa = 360D * az / nAz;
                double ab = 360D * (az + 1) / nAz;
                pontoVidro(aa, al0, 1.0, Q0);
                pontoVidro(ab, al0, 1.0, Q1);
                pontoVidro(ab, al1, 1.0, Q2);
                pontoVidro(aa, al1, 1.0, Q3);
                corVidro(k, aa, al0, Q0, topo, corteL, ang, sgn, c0);
                corVidro(k, ab, al0, Q1, topo, corteL, ang, sgn, c1);
                corVidro(k, ab, al1, Q2, topo, corteL, ang, sgn, c2);
                corVidro(k, aa, al1, Q3, topo, corteL, ang, sgn, c3);
                
                // Quads whose four intensities add up to almost nothing are skipped. quadCores
                // only keeps the rgb, which already holds the intensity, because vidro is drawn
                // additively with alpha fixed at 1.
                if (c0[3] + c1[3] + c2[3] + c3[3] < 0.002F) {
                    continue;
                }
                vidro.quadCores(k, Q0, Q1, Q2, Q3, c0, c1, c2, c3);
            }
        }
    }

    /**
     * lon and lat are in degrees and escala scales the radius. Example: lon 90, lat 0, escala 1
     * gives C + (R, 0, 0).
     */
    private void pontoVidro(double lon, double lat, double escala, double[] out) {
        double lo = Math.toRadians(lon), la = Math.toRadians(lat);
        double cl = Math.cos(la);
        out[0] = C[0] + Math.sin(lo) * cl * R * escala;
        out[1] = C[1] + Math.sin(la) * R * escala;
        out[2] = C[2] - Math.cos(lo) * cl * R * escala;
    }

    private void corVidro(AmPalcoQuadro k, double lon, double lat, double[] p,
                          double topo, double corteL, double ang, double sgn, float[] out) {
        // (p − C)/R is a unit normal only because the callers built p with escala 1.
        double nx = (p[0] - C[0]) / R, ny = (p[1] - C[1]) / R, nz = (p[2] - C[2]) / R;
        double vx = p[0] - k.cam[0], vy = p[1] - k.cam[1], vz = p[2] - k.cam[2];
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-6;
        double cosv = (vx * nx + vy * ny + vz * nz) / vl;
        // fr is 0 where the view ray hits the surface head-on and 1 at grazing angles. Cubing it
        // keeps the glow near the silhouette; for example, |cosv| 0.5 gives 0.125.
        double fr = Math.pow(1.0 - Math.abs(cosv), 3);
        // Gaussian band that peaks at 8° latitude and falls to e^-1 at 3.5° and 12.5°.
        double olho = Math.exp(-Math.pow((lat - 8D) / 4.5, 2));
        double malha = AmPalcoRuido.ss((34D - lat) / 26D) * (0.35 + 0.65 * ruido(lon * 0.09, lat * 0.12, sgn * 0.05));
        // emerge fades the shell out above about topo + 3°, so the glass appears to rise with
        // topo.
        double emerge = AmPalcoRuido.ss((topo + 3D - lat) / 6D);
        // Extra glow centred 5° below topo, scaled by corteL so it disappears once the dome has
        // fully risen.
        double anelTopo = 0.45 * Math.exp(-Math.pow((lat - topo + 5D) / 7D, 2)) * corteL;
        double iri = 0.5 + 0.5 * Math.sin(Math.toRadians(lon * 3 + lat * 5) + sgn * 0.4
                + ang * 2);
        double base = emerge * ((0.13 + 0.35 * olho + 0.20 * malha + 0.34 * fr)
                * (0.55 + 0.90 * ruido(lon * 0.045 + 11, lat * 0.060 + 3, 0)));
        double inten = base + 1.10 * anelTopo;

        double mix = 0.35 * fr + 0.20 * anelTopo;
        double cr = lerp(VIDRO[0], lerp(IRI_A[0], IRI_B[0], iri), mix);
        double cg = lerp(VIDRO[1], lerp(IRI_A[1], IRI_B[1], iri), mix);
        double cb = lerp(VIDRO[2], lerp(IRI_A[2], IRI_B[2], iri), mix);
        // face brightens areas with a strong malha value. The rgb is multiplied by 0.55 and
        // clamped, while out[3] keeps the unclamped intensity and is used only by the skip test in
        // vidroDomo.
        double face = 1.0 + 0.60 * malha * emerge;
        out[0] = (float) cl(cr * inten * face * 0.55, 0, 1);
        out[1] = (float) cl(cg * inten * face * 0.55, 0, 1);
        out[2] = (float) cl(cb * inten * face * 0.55, 0, 1);
        out[3] = (float) inten;
    }

    /**
     * Columns in each row, as reflexos reads them: arc axis azimuth and elevation in degrees,
     * start and end angles around that axis in degrees, strip width in degrees, brightness
     * amplitude, and an offset angle in degrees that tilts the arc toward (positive) or away from
     * (negative) the axis. At grau 0, rows 2, 5 and 10 are skipped.
     */
    static final double[][] REFLEXOS = {
            {100, 6, 20, 66, 2.4, 0.64, 10},
            {100, 6, 20, 66, 2.4, 0.64, 19},
            {100, 6, 22, 64, 8.0, 0.48, 14.5},
            {0, 90, 152, 174, 2.0, 0.58, 42},
            {230, 50, 30, 200, 2.0, 0.55, 52},
            {300, 28, 18, 160, 16.0, 0.26, 0},
            {110, 58, 190, 330, 1.8, 0.52, 60},
            {0, 90, 200, 330, 2.6, 0.38, 26},
            {270, 6, 28, 54, 1.2, 0.55, -11},
            {270, 6, 28, 54, 1.2, 0.55, -18},
            {270, 6, 29, 53, 6.0, 0.22, -14.5},
    };

    /**
     * Draws each REFLEXOS arc as a strip of nArc textured quads on the inside of the glass.
     */
    private void reflexos(AmPalcoQuadro k, double forca, double ang, int grau, double sgn) {
        double forte = AmPalcoRuido.sss(0.55, 1.0, forca);
        // rod turns every arc slowly about the vertical through the clock, before salaoDir applies
        // the giro roll.
        double rod = Math.toRadians(sgn * 0.4);
        if (forte <= 0.003) {
            return;
        }
        int nArc = grau >= 2 ? 40 : (grau == 1 ? 26 : 16);
        double[] d = new double[3], u = new double[3], v = new double[3];
        double[] A = new double[3], B = new double[3];
        double[] w1 = new double[3], w2 = new double[3], w3 = new double[3], w4 = new double[3];
        for (int i = 0; i < REFLEXOS.length; i++) {
            if (grau == 0 && (i == 2 || i == 5 || i == 10)) {
                continue;
            }
            double[] rf = REFLEXOS[i];
            salaoDir(Math.toRadians(rf[0]) + rod, Math.toRadians(rf[1]), ang, d);
            // Builds u and v perpendicular to the axis d, so circulo traces a great circle around
            // d.
            base(d, u, v);
            double larg = Math.toRadians(rf[4]);
            double g = Math.toRadians(rf[6]);
            double amp = rf[5] * forte * (0.85 + 0.15 * Math.sin(sgn * 0.6 + i));
            for (int j = 0; j < nArc; j++) {
                double a0 = Math.toRadians(rf[2] + (rf[3] - rf[2]) * j / nArc);
                double a1 = Math.toRadians(rf[2] + (rf[3] - rf[2]) * (j + 1) / nArc);
                circulo(u, v, a0, A);
                circulo(u, v, a1, B);
                // desloca with a positive g pulls the arc toward d, which makes it a smaller
                // circle; a negative g pushes it away.
                if (g != 0) {
                    desloca(A, d, g, P);
                    A[0] = P[0];
                    A[1] = P[1];
                    A[2] = P[2];
                    desloca(B, d, g, P2);
                    B[0] = P2[0];
                    B[1] = P2[1];
                    B[2] = P2[2];
                }
                // A and B are unit vectors, so their y is the sine of their elevation; segments
                // with both ends below 6° are dropped.
                if (A[1] < Math.sin(Math.toRadians(6D)) && B[1] < Math.sin(Math.toRadians(6D))) {
                    continue;
                }
                // The strip edges come from tilting each end ±larg/2 toward d, and 0.997 R keeps
                // the strip just inside the glass.
                desloca(A, d, larg / 2, w1);
                desloca(A, d, -larg / 2, w3);
                desloca(B, d, larg / 2, w2);
                desloca(B, d, -larg / 2, w4);
                naEsfera(w3, 0.997, Q0);
                naEsfera(w4, 0.997, Q1);
                naEsfera(w2, 0.997, Q2);
                naEsfera(w1, 0.997, Q3);
                // v runs from 0 to 1 along the whole arc and u from 0 to 1 across it.
                float vA = (float) j / nArc, vB = (float) (j + 1) / nArc;
                // The average elevation of the segment, in degrees, is fed to AmPalcoRuido.sss(5,
                // 8, …) to dim the strip near the dome's lower edge.
                double bri = amp * (0.70 + 0.30 * Math.sin(a0 * 3 + sgn * 0.3))
                        * AmPalcoRuido.sss(5, 8, Math.toDegrees(Math.asin(cl(
                                (A[1] + B[1]) / 2, -1, 1))));

                lFeixe.quadUv(k, Q0, Q1, Q2, Q3, 0, vA, 1, vB,
                        0.85, 1.00, 1.15, aDe(bri));
                // Only rows wider than 2°, and only above grau 0, get two tinted fringes: IRI_B
                // from 0.48 to 0.62 of the width on one side and IRI_A on the other, each at 0.53
                // of the strip's alpha.
                if (rf[4] > 2 && grau > 0) {
                    desloca(A, d, larg * 0.62, w1);
                    desloca(B, d, larg * 0.62, w2);
                    desloca(A, d, larg * 0.48, w3);
                    desloca(B, d, larg * 0.48, w4);
                    naEsfera(w3, 0.997, Q0);
                    naEsfera(w4, 0.997, Q1);
                    naEsfera(w2, 0.997, Q2);
                    naEsfera(w1, 0.997, Q3);
                    lFeixe.quadUv(k, Q0, Q1, Q2, Q3, 0, vA, 1, vB,
                            IRI_B[0], IRI_B[1], IRI_B[2], aDe(bri) * 0.53);
                    desloca(A, d, -larg * 0.48, w1);
                    desloca(B, d, -larg * 0.48, w2);
                    desloca(A, d, -larg * 0.62, w3);
                    desloca(B, d, -larg * 0.62, w4);
                    naEsfera(w3, 0.997, Q0);
                    naEsfera(w4, 0.997, Q1);
                    naEsfera(w2, 0.997, Q2);
                    naEsfera(w1, 0.997, Q3);
                    lFeixe.quadUv(k, Q0, Q1, Q2, Q3, 0, vA, 1, vB,
                            IRI_A[0], IRI_A[1], IRI_A[2], aDe(bri) * 0.53);
                }
            }
        }
    }

    /**
     * Draws the glowing ring at latitude topo while the dome is still rising; corte uses the same
     * sss(0.70, 0.92) window as vidroDomo.
     */
    private void anelSubida(AmPalcoQuadro k, double forca) {
        double corte = 1.0 - AmPalcoRuido.sss(0.70, 0.92, forca);
        if (corte <= 0.003 || forca <= 0.003) {
            return;
        }
        double topo = 7D + 83D * AmPalcoRuido.ss(forca);
        double ca = Math.toRadians(topo);
        double cca = Math.cos(ca), sca = Math.sin(ca);
        // The ring always has 64 segments, whatever the grau.
        int n = 64;
        double[] ua = new double[3], ub = new double[3], pa = new double[3], pb = new double[3];
        for (int i = 0; i < n; i++) {
            double a0 = 2 * Math.PI * i / n, a1 = 2 * Math.PI * (i + 1) / n;
            // ua and ub are unit directions at latitude topo, using the same axis convention as
            // dirVidro.
            ua[0] = Math.sin(a0) * cca;
            ua[1] = sca;
            ua[2] = -Math.cos(a0) * cca;
            ub[0] = Math.sin(a1) * cca;
            ub[1] = sca;
            ub[2] = -Math.cos(a1) * cca;
            naEsfera(ua, 0.996, pa);
            naEsfera(ub, 0.996, pb);
            lFeixe.traco(k, pa[0], pa[1], pa[2], pb[0], pb[1], pb[2],
                    6.0, 6.0, 0.95, 1.20, 1.45, aDe(0.75 * corte));
            lBrilho.traco(k, pa[0], pa[1], pa[2], pb[0], pb[1], pb[2],
                    26.0, 26.0, 0.55, 0.95, 1.40, aDe(0.30 * corte));
        }
    }

    /**
     * Clamps to 0..1, runs the value through AmPalcoRuido.lin, divides by 1.45 and takes the
     * square root; values of 0 or less return 0 without calling lin.
     */
    static double aDe(double intenHdr) {
        return intenHdr <= 0 ? 0 : Math.sqrt(AmPalcoRuido.lin(cl(intenHdr, 0, 1)) / 1.45);
    }

    /**
     * Picks a helper vector, (0, 1, 0) unless |d.y| ≥ 0.9 and then (1, 0, 0). u is helper × d
     * normalised and v is d × u. Example: d = (0, 0, −1) gives u = (−1, 0, 0) and v = (0, 1, 0).
     */
    static void base(double[] d, double[] u, double[] v) {
        double ux = Math.abs(d[1]) < 0.9 ? 0 : 1;
        double uy = Math.abs(d[1]) < 0.9 ? 1 : 0, uz = 0;
        u[0] = uy * d[2] - uz * d[1];
        u[1] = uz * d[0] - ux * d[2];
        u[2] = ux * d[1] - uy * d[0];
        double l = Math.sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]) + 1e-9;
        u[0] /= l;
        u[1] /= l;
        u[2] /= l;
        v[0] = d[1] * u[2] - d[2] * u[1];
        v[1] = d[2] * u[0] - d[0] * u[2];
        v[2] = d[0] * u[1] - d[1] * u[0];
    }

    static void circulo(double[] u, double[] v, double ang, double[] out) {
        double ca = Math.cos(ang), sa = Math.sin(ang);
        out[0] = u[0] * ca + v[0] * sa;
        out[1] = u[1] * ca + v[1] * sa;
        out[2] = u[2] * ca + v[2] * sa;
    }

    /**
     * Rotates p toward q by ang, which is an exact rotation when p and q are perpendicular unit
     * vectors, then normalises the result so it stays unit either way.
     */
    static void desloca(double[] p, double[] q, double ang, double[] out) {
        double ca = Math.cos(ang), sa = Math.sin(ang);
        out[0] = p[0] * ca + q[0] * sa;
        out[1] = p[1] * ca + q[1] * sa;
        out[2] = p[2] * ca + q[2] * sa;
        double l = Math.sqrt(out[0] * out[0] + out[1] * out[1] + out[2] * out[2]) + 1e-9;
        out[0] /= l;
        out[1] /= l;
        out[2] /= l;
    }

    private void naEsfera(double[] d, double escala, double[] out) {
        out[0] = C[0] + d[0] * R * escala;
        out[1] = C[1] + d[1] * R * escala;
        out[2] = C[2] + d[2] * R * escala;
    }

    /**
     * Draws a gold band at 7.4° latitude, slightly outside the glass (1.004 R), plus a thin cool
     * line at 9.6°. Both fade in through sss(0.05, 0.35, forca).
     */
    private void base(AmPalcoQuadro k, double forca, int grau) {
        double aro = AmPalcoRuido.sss(0.05, 0.35, forca);
        if (aro <= 0.003) {
            return;
        }
        // Segment counts: 96, 64 or 40 depending on grau.
        int n = grau >= 2 ? 96 : (grau == 1 ? 64 : 40);
        double lat = Math.toRadians(7.2);
        for (int i = 0; i < n; i++) {
            double lon0 = 360D * i / n, lon1 = 360D * (i + 1) / n;
            pontoVidro(lon0, 7.4, 1.004, Q0);
            pontoVidro(lon1, 7.4, 1.004, Q1);
            lFeixe.traco(k, Q0[0], Q0[1], Q0[2], Q1[0], Q1[1], Q1[2],
                    1.6, 1.6, OURO[0], OURO[1], OURO[2], 0.55 * aro);
            lBrilho.traco(k, Q0[0], Q0[1], Q0[2], Q1[0], Q1[1], Q1[2],
                    7.0, 7.0, OURO[0], OURO[1] * 0.9, OURO[2], 0.16 * aro);
            pontoVidro(lon0, 9.6, 1.002, Q2);
            pontoVidro(lon1, 9.6, 1.002, Q3);
            lFeixe.traco(k, Q2[0], Q2[1], Q2[2], Q3[0], Q3[1], Q3[2],
                    0.9, 0.9, 0.9, 1.2, 1.5, 0.30 * aro);

        }
    }

    /**
     * Each flake keeps a fixed longitude and a cycle of 9–16 time units and falls 70° per cycle.
     * The window sss(0.40, 1, forca) fades them all together.
     */
    private void flocos(AmPalcoQuadro k, double forca, int grau, double tl) {
        double janela = AmPalcoRuido.sss(0.40, 1.0, forca);
        if (janela <= 0.003) {
            return;
        }
        int n = grau >= 2 ? 70 : (grau == 1 ? 35 : 12);
        for (int i = 0; i < n; i++) {
            double lon = 360D * h(i, 31);
            double ciclo = 9D + 7D * h(i, 37);
            double vel = 70D / ciclo;
            // Double modulo keeps the phase in [0, ciclo) even when tl is negative. Example: ciclo
            // 10 and a sum of −3 gives −3 % 10 = −3, then (−3 + 10) % 10 = 7.
            double f = ((tl + ciclo * h(i, 41)) % ciclo + ciclo) % ciclo;
            // Example: ciclo 10 (speed 7), phase 5 and a zero hash give 82 − 35 = 47°. Flakes
            // below 10° are skipped.
            double lat = 82D - vel * f - 18D * h(i, 43);
            if (lat < 10D) {
                continue;
            }
            // Fades in during the first 0.8 of each cycle and out as the flake nears 10°.
            double ameniza = AmPalcoRuido.ss(f / 0.8) * AmPalcoRuido.ss((lat - 10D) / 8D);
            double aF = ameniza * janela;

            pontoVidro(lon, lat, 0.995, Q0);
            // The tail point sits 2.2° above the flake with a small longitude wobble, and a sprite
            // is placed at the head.
            pontoVidro(lon + 0.6 * Math.sin(i + tl), lat + 2.2, 0.995, Q1);
            lBrilho.traco(k, Q1[0], Q1[1], Q1[2], Q0[0], Q0[1], Q0[2],
                    0.7, 1.3, 0.90, 1.15, 1.40, 0.45 * aF);
            lBrilho.sprite(k, Q0[0], Q0[1], Q0[2], 1.8, 1.1, 1.3, 1.5, 0.55 * aF);
        }
    }

    /**
     * Draws cracks for each impact that has happened by time tl, using the impactos list. Each
     * impact gets a flash, a ring, jagged branches and, at grau 2, concentric arcs.
     */
    private void rachaduras(AmPalcoQuadro k, double forca, double rachaMestre, int grau, double tl) {
        List<double[]> imp = impactos(k);
        if (imp.isEmpty()) {
            return;
        }
        double vida = AmPalcoRuido.sss(0.30, 0.80, forca);
        int ramosBase = grau >= 2 ? 8 : (grau == 1 ? 5 : 3);

        for (int i = 0; i < imp.size(); i++) {
            double[] im = imp.get(i);
            // Each entry holds time, longitude, latitude and strength; impacts still in the future
            // are skipped.
            double idade = tl - im[0];
            if (idade < 0) {
                continue;
            }
            double shock = AmPalcoRuido.eout(idade / 0.35);
            // 0.42 of the reach comes from the shock alone, and 0.58 scales with rachaMestre, with
            // each later impact needing 0.03 more. Example: shock 1, rachaMestre 0.5, i 0 gives
            // 0.42 + 0.58·0.55 ≈ 0.739.
            double raio = 0.42 * shock + 0.58 * cl(rachaMestre * 1.1 - 0.03 * i, 0, 1) * shock;
            raio = cl(raio, 0, 1);
            double forcaImp = im[3];

            dirVidro(im[1], im[2], D);
            // E1 and E2 must be set before anelVidro, which reads those fields directly rather
            // than taking them as arguments.
            tangentes(D, E1, E2);

            // The flash decays with time constant 0.45 and stops once below 0.01, about 2.07 units
            // after impact; meanwhile the ring grows from 2° to 11°.
            double estaPauso = Math.exp(-idade / 0.45);
            if (estaPauso > 0.01) {
                naEsfera(D, 0.990, P);
                lBrilho.sprite(k, P[0], P[1], P[2], 26.0 * forcaImp, 1.2, 1.35, 1.6, 0.90 * estaPauso * vida);
                lFaisca.sprite(k, P[0], P[1], P[2], 34.0 * forcaImp, 1.0, 1.25, 1.6, 1.00 * estaPauso * vida);
                anelVidro(k, D, Math.toRadians(2D + 9D * (1.0 - estaPauso)), 0.70 * estaPauso * vida);
            }

            // Extra branches are added only at grau 2. Example: ramosBase 8 with floor(3·h) = 2
            // gives 10 branches.
            int nRamos = ramosBase + (int) Math.floor(3 * h(i, 51)) * (grau >= 2 ? 1 : 0);
            double vao = Math.toRadians((15D + 22D * h(i, 53)) * (0.7 + 0.5 * forcaImp));
            for (int b = 0; b < nRamos; b++) {
                double az = 2 * Math.PI * (b + 0.35 * h(i * 31 + b, 57)) / nRamos;
                double vaoB = vao * (0.55 + 0.45 * h(i * 31 + b, 59));
                double passo = 0.0;
                double azc = az;
                // Starts each branch 0.004 rad from the impact point rather than exactly on it.
                polar(D, E1, E2, 0.004, azc, P);
                int passos = grau >= 1 ? 6 : 4;
                // Walks the branch in fixed steps, capped at alcanc = raio·vaoB. Example: vaoB
                // 0.4, raio 0.5, 6 steps gives alcanc 0.2; step 3 reaches it exactly and step 4
                // breaks.
                for (int s = 1; s <= passos; s++) {
                    double fr = (double) s / passos;
                    double seg = vaoB * fr;
                    // Each step aims at the branch azimuth ±7°. azp moves from azc toward that aim
                    // in proportion to the part of the step that was actually taken.
                    double azn = az + Math.toRadians((h(i * 97 + b * 13 + s, 61) - 0.5) * 14.0);
                    double alcanc = raio * vaoB;
                    if (passo >= alcanc) {
                        break;
                    }
                    double r1 = Math.min(seg, alcanc);
                    double azp = azc + (azn - azc) * ((r1 - passo) / Math.max(1e-6, seg - passo));
                    polar(D, E1, E2, r1, azp, P2);
                    // Width and strength taper toward the tip of the branch.
                    fratura(k, P, P2, (1.15 - 0.60 * fr) * (0.80 + 0.40 * forcaImp), vida * (1.0 - 0.35 * fr));

                    // A side twig can fork at step 2 or 3 (chosen by h), passes the h test about
                    // 65% of the time, and only forks after a step that reached its full planned
                    // length.
                    if (grau >= 1 && s == 2 + (int) (2 * h(i, b)) && h(i * 7 + b, 63) < 0.65
                            && r1 >= seg - 1e-9) {
                        double azt = azp + (h(i * 5 + b, 67) < 0.5 ? -1 : 1) * Math.toRadians(28D + 18D * h(i, b + 3));
                        double vaoT = vaoB * 0.38 * cl(raio * 1.4 - 0.4, 0, 1);
                        if (vaoT > 0.001) {
                            double[] tip = P2.clone();
                            polar(D, E1, E2, r1 + vaoT * 0.5, azt, Q0);
                            fratura(k, tip, Q0, 0.6, vida * 0.8);
                        }
                    }
                    // The segment end becomes the next start, and passo and azc carry the progress
                    // forward.
                    P[0] = P2[0];
                    P[1] = P2[1];
                    P[2] = P2[2];
                    passo = r1;
                    azc = azp;
                }
            }

            // Up to two rings at 0.34 and 0.66 of vao, drawn once the crack reach passes 1.05
            // times the ring radius. Segments whose h exceeds 0.72 are left out to make gaps.
            if (grau >= 2) {
                for (int anel = 1; anel <= 2; anel++) {
                    double rAro = vao * (anel == 1 ? 0.34 : 0.66);
                    if (raio * vao < rAro * 1.05) {
                        continue;
                    }
                    for (int s = 0; s < nRamos; s++) {
                        if (h(i * 13 + s, 71 + anel) > 0.72) {
                            continue;
                        }
                        double a0 = 2 * Math.PI * s / nRamos;
                        double a1 = 2 * Math.PI * (s + 1) / nRamos;
                        polar(D, E1, E2, rAro * (0.92 + 0.12 * h(i, s + anel)), a0 + 0.08, Q0);
                        polar(D, E1, E2, rAro * 0.86, (a0 + a1) / 2, Q1);
                        polar(D, E1, E2, rAro * (0.92 + 0.12 * h(i, s + anel + 9)), a1 - 0.08, Q2);
                        fratura(k, Q0, Q1, 0.55, vida * 0.75);
                        fratura(k, Q1, Q2, 0.55, vida * 0.75);
                    }
                }
            }
        }
    }

    /**
     * Two strokes per crack segment: a faint wide glow and a thin bright core. prox dims both when
     * close to the camera; it is clamped to 0.45 up to 52 units away and is 1 from 85 units.
     * Example: 55 units gives 0.5.
     */
    private void fratura(AmPalcoQuadro k, double[] a, double[] b, double forcaEsc, double forca) {
        if (forca <= 0.003) {
            return;
        }
        double dist = Math.min(dist(k, a), dist(k, b));
        double prox = cl((dist - 25.0) / 60.0, 0.45, 1.0);
        lBrilho.traco(k, a[0], a[1], a[2], b[0], b[1], b[2],
                6.0 * forcaEsc, 6.0 * forcaEsc, 0.60 * FRATURA[0], 0.80 * FRATURA[1], FRATURA[2],
                0.30 * forca * prox);
        lFeixe.traco(k, a[0], a[1], a[2], b[0], b[1], b[2],
                1.4 * forcaEsc, 1.4 * forcaEsc, 1.25, 1.40, 1.55, 0.95 * forca * (0.5 + 0.5 * prox));
    }

    static double dist(AmPalcoQuadro k, double[] a) {
        double dx = a[0] - k.cam[0], dy = a[1] - k.cam[1], dz = a[2] - k.cam[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Places a square lAnel quad on the sphere at d (0.990 R), spanning E1 and E2 with half-side
     * tan(rAng)·R/0.82. Example: rAng 2° gives about 6.8 units.
     */
    private void anelVidro(AmPalcoQuadro k, double[] d, double rAng, double forca) {
        if (forca <= 0.003) {
            return;
        }
        double lin = Math.tan(rAng) * R / 0.82;
        double[] cc = new double[3];
        naEsfera(d, 0.990, cc);
        for (int i = 0; i < 3; i++) {
            Q0[i] = cc[i] - E1[i] * lin - E2[i] * lin;
            Q1[i] = cc[i] + E1[i] * lin - E2[i] * lin;
            Q2[i] = cc[i] + E1[i] * lin + E2[i] * lin;
            Q3[i] = cc[i] - E1[i] * lin + E2[i] * lin;
        }
        lAnel.quad(k, Q0, Q1, Q2, Q3, 1.0, 1.25, 1.6, forca);
    }

    /**
     * Unit direction with the same convention as pontoVidro, so naEsfera(dirVidro(lon, lat))
     * matches pontoVidro at that scale.
     */
    static void dirVidro(double lon, double lat, double[] out) {
        double lo = Math.toRadians(lon), la = Math.toRadians(lat);
        double cl = Math.cos(la);
        out[0] = Math.sin(lo) * cl;
        out[1] = Math.sin(la);
        out[2] = -Math.cos(lo) * cl;
    }

    /**
     * t1 is (0, 1, 0) × d, normalised, falling back to (1, 0, 0) when d is vertical, and t2 = d ×
     * t1. Example: d = (0, 0, −1) gives t1 = (−1, 0, 0) and t2 = (0, 1, 0).
     */
    static void tangentes(double[] d, double[] t1, double[] t2) {
        double ux = 0, uy = 1, uz = 0;
        t1[0] = uy * d[2] - uz * d[1];
        t1[1] = uz * d[0] - ux * d[2];
        t1[2] = ux * d[1] - uy * d[0];
        double l = Math.sqrt(t1[0] * t1[0] + t1[1] * t1[1] + t1[2] * t1[2]);
        if (l < 1e-6) {
            t1[0] = 1;
            t1[1] = 0;
            t1[2] = 0;
            l = 1;
        }
        t1[0] /= l;
        t1[1] /= l;
        t1[2] /= l;
        t2[0] = d[1] * t1[2] - d[2] * t1[1];
        t2[1] = d[2] * t1[0] - d[0] * t1[2];
        t2[2] = d[0] * t1[1] - d[1] * t1[0];
    }

    /**
     * Tilts d by the angle raio (in radians) toward the tangent direction az, then places the
     * point at 0.995 R from C, just inside the glass.
     */
    private void polar(double[] d, double[] t1, double[] t2, double raio, double az, double[] out) {
        double cr = Math.cos(raio), sr = Math.sin(raio);
        double ca = Math.cos(az), sa = Math.sin(az);
        double x = d[0] * cr + (t1[0] * ca + t2[0] * sa) * sr;
        double y = d[1] * cr + (t1[1] * ca + t2[1] * sa) * sr;
        double z = d[2] * cr + (t1[2] * ca + t2[2] * sa) * sr;
        out[0] = C[0] + x * R * 0.995;
        out[1] = C[1] + y * R * 0.995;
        out[2] = C[2] + z * R * 0.995;
    }

    /**
     * Flings shards outward from the dome as estoura runs. s = 7·estoura acts as elapsed time, and
     * sumir fades everything out from estoura 0.72.
     */
    private void cacos(AmPalcoQuadro k, double estoura, int grau) {
        int n = grau >= 2 ? 48 : (grau == 1 ? 28 : 14);
        double s = estoura * 7.0;
        double sumir = 1.0 - AmPalcoRuido.sss(0.72, 1.0, estoura);
        double g = 26.0;

        double[] CG = new double[3], eCG = new double[3];

        // The initial flash of 16 sprites 22.5° apart decays as exp(−s/0.25) and stops below 0.01,
        // at s ≈ 1.15, which is estoura ≈ 0.164.
        double clar = Math.exp(-s / 0.25);
        if (clar > 0.01) {
            for (int i = 0; i < 16; i++) {
                dirVidro(22.5 * i, 40D + 20D * h(i, 81), D);
                naEsfera(D, 0.99, P);
                lBrilho.sprite(k, P[0], P[1], P[2], 70.0, 1.2, 1.35, 1.6, 0.35 * clar);
            }
        }

        for (int i = 0; i < n; i++) {
            // Longitude wraps three times around the circle, so neighbouring indices end up spread
            // out.
            double lon = (360D * (i + 0.5 * h(i, 83)) / n) * 3.0 % 360D;
            double lat = 14D + 70D * h(i, 89);

            double disp = Math.toRadians(6D + 7D * h(i, 97));
            dirVidro(lon, lat, D);
            tangentes(D, E1, E2);

            double vDist = 24D + 34D * h(i, 101);
            // The shard centre moves outward at vDist per unit of s and drops by ½·g·s². Example:
            // at s 1 that is 24–58 units out and 13 down.
            double raioCG = R + vDist * s;
            double queda = 0.5 * g * s * s;
            double vRotI = 70.0 + 160.0 * h(i, 103);
            double ang = Math.toRadians(vRotI * s);

            for (int a = 0; a < 3; a++) {
                CG[a] = C[a] + D[a] * raioCG;
            }
            CG[1] -= queda;

            // Three hash values centred on 0 and normalised give each shard a fixed spin axis.
            double ex = h(i, 107) - 0.5, ey = h(i, 109) - 0.5, ez = h(i, 113) - 0.5;
            double el = Math.sqrt(ex * ex + ey * ey + ez * ez) + 1e-6;
            eCG[0] = ex / el;
            eCG[1] = ey / el;
            eCG[2] = ez / el;

            double[][] pe = new double[4][3];
            for (int p = 0; p < 4; p++) {
                double az = p * (Math.PI / 2) + 0.5 * (h(i * 4 + p, 127) - 0.5);
                double raioC = disp * (0.65 + 0.55 * h(i * 4 + p, 131));
                double cr = Math.cos(raioC), sr = Math.sin(raioC);
                double ca = Math.cos(az), sa = Math.sin(az);

                double[] ponto = new double[3];
                for (int a = 0; a < 3; a++) {
                    // Each corner is an offset from the undisplaced sphere point D·R, so the
                    // rotation below spins the shard about its own centre CG.
                    ponto[a] = (D[a] * cr + (E1[a] * ca + E2[a] * sa) * sr) * R - D[a] * R;
                }
                double[] rot = new double[3];
                rodrigues(ponto, eCG, ang, rot);
                for (int a = 0; a < 3; a++) {
                    pe[p][a] = CG[a] + rot[a];
                }
            }

            double[] nRot = new double[3];
            // The normal is rotated the same way, and fres = |cos|^14 makes a glint only when the
            // normal is nearly parallel to the line of sight. Example: 0.9 gives about 0.23.
            rodrigues(D, eCG, ang, nRot);
            double ddx = CG[0] - k.cam[0], ddy = CG[1] - k.cam[1], ddz = CG[2] - k.cam[2];
            double ddl = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz) + 1e-6;
            double cAng = Math.abs((ddx * nRot[0] + ddy * nRot[1] + ddz * nRot[2]) / ddl);
            double fres = Math.pow(cAng, 14);
            double expo = sumir * (0.55 + 0.45 * (1.0 - AmPalcoRuido.sss(0.3, 1.0, estoura)));

            // quadCor skips the shard face when its amount is 0.002 or less; its edges and any
            // glint are still drawn.
            vidro.quadCor(k, pe[0], pe[1], pe[2], pe[3], VIDRO, 0.12 * expo + 0.45 * fres * expo);
            for (int p = 0; p < 4; p++) {
                double[] e0 = pe[p], e1 = pe[(p + 1) % 4];
                lFeixe.traco(k, e0[0], e0[1], e0[2], e1[0], e1[1], e1[2],
                        1.6, 1.6, 1.05, 1.30, 1.55, 0.70 * expo);
            }
            if (fres > 0.05) {
                lFaisca.sprite(k, pe[0][0], pe[0][1], pe[0][2], 14.0, 1.2, 1.35, 1.6, fres * expo);
            }
        }
    }

    /**
     * Rodrigues rotation of p about eixo by ang; the result is a true rotation only when eixo is a
     * unit vector, which cacos ensures.
     */
    static void rodrigues(double[] p, double[] eixo, double ang, double[] out) {
        double c = Math.cos(ang), s = Math.sin(ang);
        double dot = eixo[0] * p[0] + eixo[1] * p[1] + eixo[2] * p[2];
        double cx = eixo[1] * p[2] - eixo[2] * p[1];
        double cy = eixo[2] * p[0] - eixo[0] * p[2];
        double cz = eixo[0] * p[1] - eixo[1] * p[0];
        out[0] = p[0] * c + cx * s + eixo[0] * dot * (1 - c);
        out[1] = p[1] * c + cy * s + eixo[1] * dot * (1 - c);
        out[2] = p[2] * c + cz * s + eixo[2] * dot * (1 - c);
    }

    /**
     * Impacts are cached under a key built from show hash, block and part; limpar resets both
     * fields.
     */
    private java.util.List<double[]> impCache = new java.util.ArrayList<>();
    private String impDe = "";

    /**
     * Gathers "nt_globo_impacto" events from the current block and part, storing time, "ang",
     * "alt" (default 45) and "forca" (clamped to 0.2..1.5), sorted by time. Later calls return the
     * same cached list object until the key changes.
     */
    private java.util.List<double[]> impactos(AmPalcoQuadro k) {
        AmShow show = AmShow.get();
        if (show == null || k.est == null) {
            return List.of();
        }
        String parte = k.est.parte == null ? null : k.est.parte.id();
        String chave = show.hash + "|" + k.est.bloco + "|" + parte;
        if (chave.equals(impDe)) {
            return impCache;
        }
        java.util.List<double[]> lista = new java.util.ArrayList<>();
        String[] nomes = {k.est.bloco, parte};
        for (String nome : nomes) {
            AmShow.Bloco b = show.bloco(nome);
            if (b == null) {
                continue;
            }
            for (AmShow.Evento e : b.eventos) {
                if (!"nt_globo_impacto".equals(e.tipo)) {
                    continue;
                }
                double ang = e.num("ang", 0);
                double alt = e.num("alt", 45);
                lista.add(new double[]{e.t, ang, alt, cl(e.num("forca", 0.7), 0.2, 1.5)});
            }
        }
        lista.sort((x, y) -> Double.compare(x[0], y[0]));
        impCache = lista;
        impDe = chave;
        return lista;
    }

    /**
     * Uses the part's time when there is a part, the block state's time otherwise, and k.t when
     * there is no state.
     */
    static double tLocal(AmPalcoQuadro k) {
        if (k.est == null) {
            return k.t;
        }
        return k.est.parte != null ? k.est.parte.t() : k.est.t;
    }

    public void limpar() {
        impCache = new java.util.ArrayList<>();
        impDe = "";
    }

    static double cl(double x, double a, double b) { return x < a ? a : (x > b ? b : x); }
    static double lerp(double a, double b, double t) { return a + (b - a) * t; }
    /**
     * Shifts the index by 1 and the salt by 7 and adds the fixed third argument, so each (i, salt)
     * pair passes the same arguments to AmPalcoRuido.hash on every frame.
     */
    static double h(int i, int salt) { return AmPalcoRuido.hash(i + 1, salt + 7, 25008); }

    /**
     * s lies within ±1.35, so 0.5 + 0.5·s can reach 1.175 or −0.175, and the clamp keeps the
     * result in 0..1.
     */
    static double ruido(double x, double y, double z) {
        double s = Math.sin(x * 2.1 + Math.sin(y * 1.7 + z)) * Math.cos(y * 1.3 - x * 0.7 + z * 0.6)
                + 0.35 * Math.sin(x * 5.3 + y * 3.1 - z);
        return cl(0.5 + 0.5 * s, 0, 1);
    }

    /**
     * Growable float array of view-space quads with per-vertex colour, drawn with a single shader
     * call in desenhar.
     */
    static final class LoteV {
        // 9 floats per vertex: position (3), unused uv (2), rgba (4)
        private float[] v = new float[9216];
        /**
         * Counts vertices, not quads; each quad method adds exactly 4.
         */
        private int n;
        private final float[] pv = new float[3];
        private final float[] cor = new float[3];

        void limpar() { n = 0; }
        int quads() { return n / 4; }

        /**
         * The argument counts vertices; capacity doubles until (n + count)·9 floats fit. Example:
         * n 1022 plus 4 needs 9234 > 9216, so the array grows to 18432.
         */
        private void garantir(int quadros) {
            int preciso = (n + quadros) * 9;
            if (preciso <= v.length) {
                return;
            }
            int cap = v.length;
            while (cap < preciso) {
                cap *= 2;
            }
            v = java.util.Arrays.copyOf(v, cap);
        }

        /**
         * Turns the world point into view space through k.naVista before storing it, which is why
         * desenhar resets the model-view matrix.
         */
        private void vt(AmPalcoQuadro k, double[] p, float r, float g, float b, float a) {
            k.naVista(p[0], p[1], p[2], pv);
            int o = n * 9;
            v[o] = pv[0];
            v[o + 1] = pv[1];
            v[o + 2] = pv[2];
            v[o + 3] = 0;
            v[o + 4] = 0;
            v[o + 5] = r;
            v[o + 6] = g;
            v[o + 7] = b;
            v[o + 8] = a;
            n++;
        }

        /**
         * Alpha is always 1; with additive blending the rgb alone sets the brightness.
         */
        void quadCores(AmPalcoQuadro k, double[] p0, double[] p1, double[] p2, double[] p3,
                       float[] c0, float[] c1, float[] c2, float[] c3) {
            garantir(4);
            vt(k, p0, c0[0], c0[1], c0[2], 1.0F);
            vt(k, p1, c1[0], c1[1], c1[2], 1.0F);
            vt(k, p2, c2[0], c2[1], c2[2], 1.0F);
            vt(k, p3, c3[0], c3[1], c3[2], 1.0F);
        }

        /**
         * The tint times aditivo is converted through k.tela into cor; alpha is 1.
         */
        void quadCor(AmPalcoQuadro k, double[] p0, double[] p1, double[] p2, double[] p3,
                     double[] tom, double aditivo) {
            if (aditivo <= 0.002) {
                return;
            }
            k.tela(tom[0] * aditivo, tom[1] * aditivo, tom[2] * aditivo, cor);
            garantir(4);
            vt(k, p0, cor[0], cor[1], cor[2], 1.0F);
            vt(k, p1, cor[0], cor[1], cor[2], 1.0F);
            vt(k, p2, cor[0], cor[1], cor[2], 1.0F);
            vt(k, p3, cor[0], cor[1], cor[2], 1.0F);
        }

        /**
         * Per-corner alpha; skipped when the four add up to 0.004 or less.
         */
        void quad(AmPalcoQuadro k, double[] p0, double[] p1, double[] p2, double[] p3,
                  double[] tom, double a0, double a1, double a2, double a3, boolean aditiva) {
            if (a0 + a1 + a2 + a3 <= 0.004) {
                return;
            }
            k.tela(tom[0], tom[1], tom[2], cor);
            garantir(4);
            vt(k, p0, cor[0], cor[1], cor[2], (float) a0);
            vt(k, p1, cor[0], cor[1], cor[2], (float) a1);
            vt(k, p2, cor[0], cor[1], cor[2], (float) a2);
            vt(k, p3, cor[0], cor[1], cor[2], (float) a3);
        }

        /**
         * Needs at least one full quad. Uses AmPalcoGl.SPRITE when set, otherwise a GameRenderer
         * shader, wrapped in the blend variant chosen by mistura; if that returns null, nothing is
         * drawn.
         */
        void desenhar(AmPalcoQuadro k, AmPalcoLote.Mistura mistura) {
            if (n < 4) {
                return;
            }
            ShaderInstance base = AmPalcoGl.SPRITE != null ? AmPalcoGl.SPRITE : GameRenderer.m_172814_();
            ShaderInstance s = mistura == AmPalcoLote.Mistura.ADITIVO
                    ? AmPalcoGl.aditivo(base) : AmPalcoGl.alfa(base);
            if (s == null) {
                return;
            }
            RenderSystem.setShader(() -> s);
            AmPalcoGl.u(s, "Modo", new float[]{0F});
            RenderSystem.setShaderTexture(0, AmPalcoLote.branco().id());
            RenderSystem.depthMask(false);

            // The current projection and sorting are saved so the finally block can restore them;
            // k.proj is used while the batch uploads.
            Matrix4f projSalva = new Matrix4f(RenderSystem.getProjectionMatrix());
            VertexSorting separS = RenderSystem.getVertexSorting();
            PoseStack pm = RenderSystem.getModelViewStack();
            pm.m_85836_();
            pm.m_166856_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(k.proj, separS);
            try {
                BufferBuilder bb = Tesselator.m_85913_().m_85915_();
                bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
                // Trims to a multiple of 4 so a QUADS buffer never ends with a partial quad.
                int qtd = n - (n % 4);
                for (int i = 0; i < qtd; i++) {
                    int o = i * 9;
                    // A constant uv of 0.5 is written instead of the stored uv slots.
                    bb.m_5483_(v[o], v[o + 1], v[o + 2]).m_85950_(v[o + 5], v[o + 6], v[o + 7], v[o + 8])
                            .m_7421_(0.5F, 0.5F).m_5752_();
                }
                BufferUploader.m_231202_(bb.m_231175_());
            } finally {
                pm.m_85849_();
                RenderSystem.applyModelViewMatrix();
                RenderSystem.setProjectionMatrix(projSalva, separS);
            }
        }
    }

    /**
     * Registers one NsGlobo with NsMundo during client setup on the mod event bus.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void setupNsGlobo(FMLClientSetupEvent event) {
            NsMundo.registrar(new NsGlobo());
        }
    }

    /**
     * Counts the "nt_globo_impacto" entries in k.eventos(), unlike impactos, which reads the
     * show's block events.
     */
    static int impactosAtivos(AmPalcoQuadro k) {
        int n = 0;
        for (AmMotor.EventoS eS : k.eventos()) {
            if ("nt_globo_impacto".equals(eS.e().tipo)) {
                n++;
            }
        }
        return n;
    }
}
