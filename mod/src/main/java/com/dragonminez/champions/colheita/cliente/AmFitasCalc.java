/*
 * Computes camera-facing strip vertices for up to NF ribbons and NC column strands: position,
 * alpha and UV, plus colour for ribbons. Results go into public flat arrays that the renderer
 * reads after each calcular call. Each ribbon follows a cubic Bézier from its owner's chest, up
 * over the centre, to near the portal, with a helical offset added. The column is one Bézier from
 * the centre to the portal, with six strands spiralling around it. Vertices 2k and 2k+1 are the
 * two edges of sample k, and position arrays hold three doubles per vertex.
 */
package com.dragonminez.champions.colheita.cliente;

public final class AmFitasCalc {
    public static final int NF = 25, SEGS = 56, NC = 6, SEGS_C = 40;
    /**
     * 25*57*2 = 2850 ribbon vertices and 6*41*2 = 492 column vertices.
     */
    public static final int VF = NF * (SEGS + 1) * 2, VC = NC * (SEGS_C + 1) * 2;

    public final double[] pos = new double[VF * 3], a = new double[VF], cor = new double[VF * 3];
    public final double[] u = new double[VF], v = new double[VF];
    public final double[] cPos = new double[VC * 3], cA = new double[VC], cU = new double[VC], cV = new double[VC];
    /**
     * Count of non-null members seen by the last calcular call.
     */
    public int usadas;

    /**
     * Bézier control points for the ribbon being built; set before its sample loop and read by
     * bez.
     */
    private final double[] P0 = new double[3], P1 = new double[3], P2 = new double[3], P3 = new double[3];
    private final double[] Q = new double[3], Qn = new double[3], tg = new double[3], ax = new double[3], bx = new double[3], lado = new double[3], camV = new double[3];

    /** Calcula posições, cores, alfas e UVs das fitas e da coluna. Membros null zeram o alfa
     *  da sua fita; cam é o olho, no mesmo espaço. */
    public void calcular(AmFormacao.Membro[] quem, double[][] p3, double[] yaw, double[][] cores,
                         double[] c0, double[] portal, double[] cam, double tau, double fxk, double auroraFeixe) {
        double fx = AmFormacao.clamp(fxk, 0.0, 1.6);
        // Progress along the curves is capped at 1, so values between 1 and 1.6 only thicken
        // ribbons; e.g. fx 1.5 gives grossa 2.1.
        double ate = AmFormacao.clamp(fx, 0.0, 1.0);          // progresso das curvas (satura > 1)
        double grossa = fx > 1.0 ? 1.0 + (fx - 1.0) * 2.2 : 1.0;
        // Dims every strip as the aurora beam rises; e.g. auroraFeixe 1 multiplies alpha by 0.55.
        double heroi = 1.0 - 0.45 * AmFormacao.clamp(auroraFeixe, 0.0, 1.0);
        double apx = portal[0], apy = portal[1] - 2.0, apz = -portal[2] + 1.5; // portal: z espelhado, 2 abaixo
        double cwx = c0[0], cwy = c0[1], cwz = -c0[2];        // centro, z espelhado
        usadas = 0;
        for (int f = 0; f < NF; f++) {
            // A quem array shorter than NF leaves the remaining ribbons treated as empty.
            AmFormacao.Membro m = f < quem.length ? quem[f] : null;
            int base = f * (SEGS + 1) * 2;
            // Only alpha is zeroed; positions keep old values, so the renderer must skip or cull
            // these by alpha.
            if (m == null) { for (int s = 0; s <= SEGS; s++) { a[base + s * 2] = 0; a[base + s * 2 + 1] = 0; } continue; }
            usadas++;
            double[] AU = cores[f];
            double ph = m.fase * 2.3;
            double sy = Math.sin(yaw[f]), cy = Math.cos(yaw[f]);
            // The chest point is 1.45 up and 0.45 backward along the yaw direction.
            P0[0] = p3[f][0] - 0.45 * sy; P0[1] = p3[f][1] + 1.45; P0[2] = p3[f][2] - 0.45 * cy; // origem = peito
            // controle 1: o afastamento do centro, girado com o tempo e encolhido, bem acima do centro
            double rx = P0[0] - cwx, rz = P0[2] - cwz;
            double g = 1.35 + tau * 0.25, cg = Math.cos(g), sg = Math.sin(g);
            // The offset from the centre is rotated by an angle that grows 0.25 rad per unit of
            // tau, then shrunk to 55 %, so the first bend sweeps slowly around the centre.
            double gx = rx * cg + rz * sg, gz = -rx * sg + rz * cg;
            P1[0] = cwx + gx * 0.55; P1[1] = cwy + 9 + m.rb * 4; P1[2] = cwz + gz * 0.55;
            // fim perto do portal; controle 2 sobe acima do caminho até ele
            P3[0] = apx + Math.sin(m.fase * 7) * 1.0; P3[1] = apy + Math.cos(m.fase * 5) * 1.0; P3[2] = apz;
            P2[0] = cwx + (P3[0] - cwx) * 0.35 + Math.cos(ph) * 2; P2[1] = cwy + (P3[1] - cwy) * 0.35 + 24 + m.rc * 5;
            P2[2] = cwz + (P3[2] - cwz) * 0.35 + Math.sin(ph) * 2;
            for (int s = 0; s <= SEGS; s++) {
                // uu0 spans the full strip for UVs, while uu scales by progress; at fx 0.5,
                // ribbons end halfway along their curve with the texture still spread over them.
                double uu0 = (double) s / SEGS, uu = uu0 * ate;
                bez(uu, Q);
                // Tangent comes from a finite difference; at uu 1 both points coincide and norm
                // leaves the tangent at zero.
                bez(Math.min(1, uu + 0.01), Qn);
                sub(Qn, Q, tg); norm(tg);
                // Helix radius is zero at both ends; e.g. at uu 0.5, 0.7·sin(0.65π)·0.5 ≈ 0.31.
                double rr = 0.7 * Math.sin(Math.PI * Math.min(1, uu * 1.3)) * (1 - uu);
                double ang = uu * 6.5 + ph + tau * 1.2;
                // A horizontal axis perpendicular to the tangent; it is zero if the tangent is
                // vertical.
                ax[0] = tg[2]; ax[1] = 0; ax[2] = -tg[0]; norm(ax);
                cross(tg, ax, bx); norm(bx);
                double ca = Math.cos(ang) * rr, sa = Math.sin(ang) * rr;
                Q[0] += ax[0] * ca + bx[0] * sa; Q[1] += ax[1] * ca + bx[1] * sa; Q[2] += ax[2] * ca + bx[2] * sa;
                camV[0] = cam[0] - Q[0]; camV[1] = cam[1] - Q[1]; camV[2] = cam[2] - Q[2]; norm(camV);
                // Perpendicular to both tangent and view direction, so each strip turns its face
                // to the camera.
                cross(tg, camV, lado); norm(lado);
                // Half-width is 0.35 at the chest and peaks at 1.6 near uu 0.43, times grossa.
                double w = (0.35 + 1.25 * Math.sin(Math.PI * Math.min(1, uu * 1.15))) * grossa;
                lado[0] *= w; lado[1] *= w; lado[2] *= w;
                int j = base + s * 2;
                pos[j * 3] = Q[0] + lado[0]; pos[j * 3 + 1] = Q[1] + lado[1]; pos[j * 3 + 2] = Q[2] + lado[2];
                pos[j * 3 + 3] = Q[0] - lado[0]; pos[j * 3 + 4] = Q[1] - lado[1]; pos[j * 3 + 5] = Q[2] - lado[2];
                u[j] = uu0; u[j + 1] = uu0; v[j] = 0; v[j + 1] = 1;
                double d = Math.sqrt(sq(Q[0] - cam[0]) + sq(Q[1] - cam[1]) + sq(Q[2] - cam[2]));
                // The first slot is 20 % brighter, and perto fades samples close to the camera;
                // later members (higher atraso) need more fx before reaching full alpha.
                double al = 0.6 * Math.min(1.0, fx) * (0.55 + 0.45 * AmFormacao.ss((fx - m.atraso * 0.4) * 2.0))
                        * (f == 0 ? 1.2 : 1.0) * heroi * perto(d);
                a[j] = al; a[j + 1] = al;
                for (int jj = j; jj <= j + 1; jj++) {
                    // cor da aura clareada para o brilho
                    cor[jj * 3] = 1.2 + AU[0] * 0.8;
                    cor[jj * 3 + 1] = 0.75 + AU[1] * 0.45;
                    cor[jj * 3 + 2] = 0.45 + AU[2] * 0.5;
                }
            }
        }
        // coluna: seis fios em espiral em volta de uma curva do centro ao portal; o alfa cai
        // com o fx baixando e perto da câmera
        double b0x = cwx, b0y = cwy + 1, b0z = cwz;
        double c1x = b0x, c1y = b0y + 12, c1z = b0z;
        double c2x = b0x + (apx - b0x) * .35, c2y = b0y + (apy - b0y) * .35 + 24, c2z = b0z + (apz - b0z) * .35;
        // One tangent, base to portal, serves every column sample and strand.
        tg[0] = apx - b0x; tg[1] = apy - b0y; tg[2] = apz - b0z; norm(tg);
        for (int f = 0; f < NC; f++) for (int s = 0; s <= SEGS_C; s++) {
            double uc = (double) s / SEGS_C * ate;
            // Strands are offset by π/3, six evenly spaced around the curve.
            double ang = uc * 6.0 + f * Math.PI / 3 + tau * 0.9;
            // Radius is 9 at the base and falls to zero at the portal, scaled by a factor between
            // 0.2 and 1.0.
            double raio = 9.0 * (1 - uc) * (0.6 + 0.4 * Math.sin(uc * 7 + f));
            double a1 = 1 - uc;
            Q[0] = a1*a1*a1*b0x + 3*a1*a1*uc*c1x + 3*a1*uc*uc*c2x + uc*uc*uc*apx;
            Q[1] = a1*a1*a1*b0y + 3*a1*a1*uc*c1y + 3*a1*uc*uc*c2y + uc*uc*uc*apy;
            Q[2] = a1*a1*a1*b0z + 3*a1*a1*uc*c1z + 3*a1*uc*uc*c2z + uc*uc*uc*apz;
            Q[0] += Math.cos(ang) * raio; Q[2] += Math.sin(ang) * raio;
            camV[0] = cam[0] - Q[0]; camV[1] = cam[1] - Q[1]; camV[2] = cam[2] - Q[2]; norm(camV);
            cross(tg, camV, lado); norm(lado);
            double w = 1.2 + 1.8 * (1 - uc);
            int j = (f * (SEGS_C + 1) + s) * 2;
            cPos[j*3]=Q[0]+lado[0]*w; cPos[j*3+1]=Q[1]+lado[1]*w; cPos[j*3+2]=Q[2]+lado[2]*w;
            cPos[j*3+3]=Q[0]-lado[0]*w; cPos[j*3+4]=Q[1]-lado[1]*w; cPos[j*3+5]=Q[2]-lado[2]*w;
            cU[j]=s/(double)SEGS_C; cU[j+1]=s/(double)SEGS_C; cV[j]=0; cV[j+1]=1;
            double d = Math.sqrt(sq(Q[0]-cam[0])+sq(Q[1]-cam[1])+sq(Q[2]-cam[2]));
            // Column alpha peaks at 0.32, with the same strength, beam and closeness factors as
            // the ribbons.
            cA[j]=cA[j+1]=0.32*Math.min(1.0,fx)*heroi*perto(d);
        }
    }

    public static final double[] COR_COLUNA = { 1.7, 1.0, 0.55 };

    /**
     * Its argument runs from 0 at 5 units from the camera to 1 at 18 units.
     */
    public static double perto(double d) { return AmFormacao.ss((d - 5) / 13.0); }
    void bez(double t, double[] o) {
        double a = 1 - t;
        for (int c = 0; c < 3; c++) o[c] = a * a * a * P0[c] + 3 * a * a * t * P1[c] + 3 * a * t * t * P2[c] + t * t * t * P3[c];
    }
    static void sub(double[] a, double[] b, double[] o) { o[0]=a[0]-b[0]; o[1]=a[1]-b[1]; o[2]=a[2]-b[2]; }
    static void cross(double[] a, double[] b, double[] o) {
        double x=a[1]*b[2]-a[2]*b[1], y=a[2]*b[0]-a[0]*b[2], z=a[0]*b[1]-a[1]*b[0];
        o[0]=x; o[1]=y; o[2]=z;
    }
    /**
     * A zero-length vector is left at zero instead of dividing by zero.
     */
    static void norm(double[] o) { double l=Math.sqrt(o[0]*o[0]+o[1]*o[1]+o[2]*o[2]); if (l==0) l=1; o[0]/=l; o[1]/=l; o[2]/=l; }
    static double sq(double x) { return x * x; }
}
