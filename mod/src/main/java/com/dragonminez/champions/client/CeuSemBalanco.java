package com.dragonminez.champions.client;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Tira da vista e da projeção a translação de compensação resolvida por
 * {@link CeuSemBalancoCalc} a partir da matriz de pose, e monta a base corrigida.
 */
public final class CeuSemBalanco {
    /** Resultado da última resolução: [0..2] translação, [3..11] a inversa 3×3. */
    private static final double[] R = new double[12];
    /**
     * Reused output of projecao. The next call overwrites it, so callers must copy it to keep a
     * result.
     */
    private static final Matrix4f PROJ = new Matrix4f();

    private CeuSemBalanco() { }

    /** Resolve a compensação da matriz dada para {@link #R}. */
    private static boolean resolver(Matrix4f m) {
        return CeuSemBalancoCalc.resolver(
                m.m00(), m.m10(), m.m20(), m.m30(),
                m.m01(), m.m11(), m.m21(), m.m31(),
                m.m03(), m.m13(), m.m23(), m.m33(), R);
    }

    /** Se a última resolução deu alguma translação. */
    private static boolean temDesvio() {
        // Only the translation counts. A resolved inverse with zero translation leaves the
        // matrices alone.
        return R[0] != 0.0 || R[1] != 0.0 || R[2] != 0.0;
    }

    /**
     * Aplica a compensação resolvida da {@code pose} à matriz {@code vista}, transladando-a
     * pelo lado local. Sem desvio, devolve {@code vista} intacta.
     */
    public static Matrix4f vista(Matrix4f pose, Matrix4f vista) {
        if (pose == null || vista == null || !resolver(pose) || !temDesvio()) return vista;
        // translateLocal changes vista itself and returns it, so the argument is mutated, unlike
        // in projecao.
        return vista.translateLocal((float) R[0], (float) R[1], (float) R[2]);
    }

    /**
     * Projeção compensada. Copia para uma matriz própria antes de transladar, sem alterar a recebida.
     */
    public static Matrix4f projecao(Matrix4f m) {
        if (m == null || !resolver(m) || !temDesvio()) return m;
        return PROJ.set(m).translate((float) R[0], (float) R[1], (float) R[2]);
    }

    // Base da cena após a inversão; sem resolução, é a base recebida.
    public static final Vector3f DIREITA = new Vector3f(), CIMA = new Vector3f(),
            FRENTE = new Vector3f();

    /**
     * Monta em {@link #DIREITA}, {@link #CIMA} e {@link #FRENTE} a base dada transformada pela
     * inversa resolvida de {@code m}, escalada pelos arrastos. O eixo Z entra com sinal trocado.
     */
    public static void base(Matrix4f m, float arrastoDireita, float arrastoCima,
                            Vector3f xW, Vector3f yW, Vector3f zW) {
        double xx = xW.x, xy = xW.y, xz = xW.z;
        double yx = yW.x, yy = yW.y, yz = yW.z;
        double zx = zW.x, zy = zW.y, zz = zW.z;

        // Por padrão, a base fica como veio.
        DIREITA.set((float) xx, (float) xy, (float) xz);
        CIMA.set((float) yx, (float) yy, (float) yz);
        FRENTE.set((float) zx, (float) zy, (float) zz);

        // Escala nula ou matriz sem inversa: a base fica como veio.
        float sc = arrastoDireita * arrastoCima;
        // The negated comparisons also reject NaN. On a failed resolution the neutral values in R
        // are never read.
        if (m == null || !(Math.abs(sc) > 1e-6f) || !(Math.abs(arrastoDireita) > 1e-6f) || !resolver(m)) return;

        // The first row is divided by both drags, the second by the right drag only, and the third
        // is unscaled. Example: drags 2 and 0.5 give sc = 1, so the first row is unchanged and the
        // second is halved.
        double dx = R[3] / sc, dy = R[4] / sc, dz = R[5] / sc;
        // Each Z term is subtracted, which flips the Z axis.
        DIREITA.set((float) (dx * xx + dy * yx - dz * zx), (float) (dx * xy + dy * yy - dz * zy),
                (float) (dx * xz + dy * yz - dz * zz));
        double cx = R[6] / arrastoDireita, cy = R[7] / arrastoDireita, cz = R[8] / arrastoDireita;
        CIMA.set((float) (cx * xx + cy * yx - cz * zx), (float) (cx * xy + cy * yy - cz * zy),
                (float) (cx * xz + cy * yz - cz * zz));
        double fx = R[9], fy = R[10], fz = R[11];
        FRENTE.set((float) (fx * xx + fy * yx - fz * zx), (float) (fx * xy + fy * yy - fz * zy),
                (float) (fx * xz + fy * yz - fz * zz));
    }
}
