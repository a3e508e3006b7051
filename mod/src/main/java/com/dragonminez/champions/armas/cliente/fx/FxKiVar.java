/*
 * Turns FxKiCalc geometry into matrices and draw calls for the scythe and lance. The root matrix
 * comes either from an item transform, with the display transform undone and the bone basis
 * applied, or from a free matrix. desenhar offsets that root for the shaft, arc, tip and claws.
 * All scratch matrices and arrays are static and reused by every call, so overlapping calls
 * overwrite each other.
 */
package com.dragonminez.champions.armas.cliente.fx;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class FxKiVar {
    private FxKiVar() {}

    /**
     * JOML applies these steps in reverse: it re-centres the 16-unit model, scales, rotates, then
     * lifts.
     */
    public static final Matrix4f EXIBE = new Matrix4f()
            .translate(0, 4, 0.5f)
            .rotateXYZ(0, (float) Math.toRadians(-90), (float) Math.toRadians(55))
            .scale(0.85f)
            .translate(-8, -8, -8);

    public static final Matrix4f INV_EXIBE = new Matrix4f(EXIBE).invert();

    private static final Matrix4f BASE = new Matrix4f();

    private static final Matrix4f RAIZ = new Matrix4f();

    private static final Matrix4f P = new Matrix4f();
    private static final Matrix4f T = new Matrix4f();

    /**
     * Columns S, B, S×B and translation H. The result is the shared BASE, which the next call
     * overwrites.
     */
    static Matrix4f base() {
        double[] s = FxKiCalc.OSSO_S, b = FxKiCalc.OSSO_B, h = FxKiCalc.OSSO_H;
        double nx = s[1] * b[2] - s[2] * b[1], ny = s[2] * b[0] - s[0] * b[2], nz = s[0] * b[1] - s[1] * b[0];
        return BASE.set(
                (float) s[0], (float) s[1], (float) s[2], 0,
                (float) b[0], (float) b[1], (float) b[2], 0,
                (float) nx, (float) ny, (float) nz, 0,
                (float) h[0], (float) h[1], (float) h[2], 1);
    }

    /**
     * Computes item16 × inverse display × bone basis, then a uniform scale.
     */
    static Matrix4f raizNaMao(Matrix4f item16, double escala, Matrix4f out) {
        return out.set(item16).mul(INV_EXIBE).mul(base()).scale((float) escala);
    }

    static Matrix4f raizLivre(Matrix4f livre, double escala, Matrix4f out) {
        return out.set(livre).scale((float) escala);
    }

    /**
     * Each part resets the scratch matrix from raiz, so the part transforms never accumulate.
     */
    static void desenhar(int tipo, Matrix4f raiz, FxKi.Cores c, float t, double fator,
                         double intens, double dissolve,
                         double erup, double esfera,
                         double movY, double movZ, double surto) {
        boolean ceifa = tipo == FxKiCalc.TIPO_CEIFA;
        FxKiCalc.Geo g = ceifa ? FxKiCalc.CEIFA : FxKiCalc.LANCA;
        var P = FxKiVar.P.set(raiz).translate((float) g.tras, 0, 0);
        FxKi.desenharLamina(P, c, t, FxKiCalc.hasteComp(tipo, fator), g.haste,
                intens, dissolve, 1, surto,
                0, 0, erup, esfera, 0.15, 30,
                0.2, 1.7, 1.0, FxKi.RAIOS_PADRAO, 8, true);

        if (ceifa) {
            FxKiCalc.foice(fator, F);
            double bx = F[0], by = F[1], ux = F[2], uy = F[3];
            // Sign of the 2D cross b×u, keeping the z axis consistent with the plane basis.
            double z = bx * uy - by * ux;
            T.set(
                    (float) bx, (float) by, 0, 0,
                    (float) ux, (float) uy, 0, 0,
                    0, 0, (float) z, 0,
                    (float) F[4], (float) F[5], 0, 1);
            P = FxKiVar.P.set(raiz).mul(T);
            // Width grows with √fator, so fator 4 gives 2×5.6=11.2.
            crescente(P, c, t, F[6], g.foiceLarg * Math.sqrt(fator),
                    g.foiceAbertura, intens, dissolve, 0.16, 0, 0, 1.0, g.foiceEsp);
        } else {
            double cab = g.cabeca * fator;
            P = FxKiVar.P.set(raiz).translate((float) (cab - 1.2), 0, 0);
            // The tip is ponteiraComp long at fator 1 and gains 2.7 per unit of fator above that
            // (9×0.3).
            FxKi.desenharLamina(P, c, t, g.ponteiraComp + (g.pontaS - g.cabeca) * (fator - 1) * 0.3,
                    g.ponteiraLarg, intens, dissolve, 0.0, surto, movY, movZ,
                    0, 0, 0.30, 26, 0.16, -1.0, 1.0,
                    FxKi.RAIOS_PADRAO, 8, false);

            for (int i = 0; i < 2; i++) {
                // i=0 gives the -36° claw at y -0.9, and i=1 the +36° claw at y +0.9.
                double sg = i == 1 ? 1 : -1;
                double a = Math.toRadians(sg * g.garraAng), ca = Math.cos(a), sa = Math.sin(a);
                T.set(
                        (float) ca, (float) sa, 0, 0,
                        (float) -sa, (float) ca, 0, 0,
                        0, 0, 1, 0,
                        (float) (cab - 0.8), (float) (sg * 0.9), 0, 1);
                P = FxKiVar.P.set(raiz).mul(T);
                FxKi.desenharLamina(P, c, t, g.garraComp, g.garraLarg,
                        intens, dissolve, 0.0, -1, 0, 0, 0, 0, 0.25, 26,
                        0.16, -1.0, 1.0, FxKi.RAIOS_PADRAO, 4, false);
            }
        }
    }

    private static final double[] F = new double[7];
    private static final double[] SEG = new double[4];

    private static final Vector3f V = new Vector3f();

    /**
     * Writes the start xyz to o[0..2] and the end xyz to o[3..5], both offset by (cx, cy, cz).
     */
    static void segmentoMundo(int tipo, double fator, Matrix4f raizMundo, double cx, double cy, double cz, double[] o) {
        FxKiCalc.segmentoVar(tipo, fator, SEG);
        raizMundo.transformPosition(V.set((float) SEG[0], (float) SEG[1], 0));
        o[0] = V.x + cx;
        o[1] = V.y + cy;
        o[2] = V.z + cz;
        raizMundo.transformPosition(V.set((float) SEG[2], (float) SEG[3], 0));
        o[3] = V.x + cx;
        o[4] = V.y + cy;
        o[5] = V.z + cz;
    }

    static Matrix4f hasteMundo(int tipo, Matrix4f raizMundo, Matrix4f out) {
        FxKiCalc.Geo g = tipo == FxKiCalc.TIPO_CEIFA ? FxKiCalc.CEIFA : FxKiCalc.LANCA;
        return out.set(raizMundo).translate((float) g.tras, 0, 0);
    }

    private static final Vector3f CL = new Vector3f();
    private static final Matrix4f INV = new Matrix4f();

    /**
     * Returns early when FxGl.pronto(5) is false or intensity is at most 0.003. Inverting mv maps
     * the view origin into the arc's local space, and that point selects the last draw argument.
     */
    static void crescente(Matrix4f mv, FxKi.Cores c, float t, double raio, double largura, double abertura,
                          double intens, double dissolve, double linguas, double esteira, double curva,
                          double foice, double espessura) {
        final int pr = 5;
        if (!FxGl.pronto(pr) || intens <= 0.003) return;
        mv.invert(INV);
        INV.transformPosition(CL.set(0, 0, 0));
        FxGl.u1(pr, 0, t);
        FxGl.u4(pr, 14, (float) raio, (float) largura, (float) abertura, (float) intens);
        FxGl.u4(pr, 15, (float) espessura, (float) linguas, 5.0F, (float) dissolve);
        FxGl.u4(pr, 16, (float) esteira, 0.55F, (float) curva, (float) foice);
        FxGl.u3(pr, 4, CL.x, CL.y, CL.z);
        FxGl.uM(pr, 5, c.rampa);
        FxGl.uM(pr, 6, c.brilho);
        FxGl.u1(pr, 7, 10.0F);
        // Legacy mode tests a sphere of radius 1.6R+W; otherwise the local box test is used with a
        // margin of a quarter of the width.
        boolean dentro = FxKi.AUDITORIA_LEGADO
                ? CL.lengthSquared() < (raio * 1.6 + largura) * (raio * 1.6 + largura)
                : FxKiCalc.dentroCaixaCres(CL.x, CL.y, CL.z, raio, largura, abertura, esteira, curva, espessura, linguas, largura * 0.25);
        FxGl.desenhar(0, pr, mv, dentro ? 2 : 1, false);
    }
}
