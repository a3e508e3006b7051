package com.dragonminez.champions.fauna.espaco.movimento;

/**
 * Evitação de obstáculos esféricos do contexto.
 *
 * <p>Duas camadas:
 * <ul>
 *   <li>{@link #desviar}: olha <strong>adiante</strong> ao longo da frente do corpo, acha o obstáculo atingido mais cedo (ou aquele
 *       em que o corpo já está mais fundo) e compõe na direção desejada uma força lateral de desvio.</li>
 *   <li>{@link #projetarFora}: quem <strong>já está dentro</strong> de uma esfera é reposicionado na superfície e perde a
 *       componente da frente que aponta para dentro.</li>
 * </ul></p>
 */
public final class Desvio {

    private Desvio() {}

    /**
     * Compõe, na direção desejada {@code des}, uma força lateral para o obstáculo mais urgente à frente. {@code des} é sobrescrito
     * com a direção composta. {@code antecipacaoPassos} escala o alcance da verificação e a urgência. Retorna o índice da esfera
     * achada, ou −1.
     */
    public static int desviar(Corpo c, Contexto ctx, double antecipacaoPassos, double[] des, int ignorar) {
        Esferas e = ctx.esferas;
        int n = e.tamanho();
        if (n == 0) return -1;

        double px = c.x, py = c.y, pz = c.z;
        double fx = c.fx, fy = c.fy, fz = c.fz;
        // The 0.05 floor on speed keeps the entry-time division finite and the reach positive.
        double v = Math.max(c.v, 0.05);
        // Example: raio 0.5, v 0.2, antecipacaoPassos 10 gives max(2.0, 2.0) = 2.0.
        double alcance = Math.max(c.raio * 4.0, v * Math.max(1.0, antecipacaoPassos));

        int pior = -1;
        double piorTempo = Double.POSITIVE_INFINITY;
        double lx = 0, ly = 0, lz = 0; // lateral de desvio (unitária)
        double forca = 0;

        for (int i = 0; i < n; i++) {
            if (i == ignorar) continue;
            // The body is treated as a point against a sphere grown by the body radius and the
            // margin.
            double R = e.raio(i) + c.raio + ctx.margem(i);
            double wx = e.x(i) - px, wy = e.y(i) - py, wz = e.z(i) - pz; // corpo → centro da esfera
            double d2 = wx*wx + wy*wy + wz*wz;

            if (d2 < R * R) { // já dentro: tempo negativo, proporcional à penetração
                double d = Math.sqrt(d2);
                // Negative times rank every inside case ahead of any sphere that is only ahead.
                // Deeper penetration ranks first.
                double tempo = -(R - d);
                if (tempo < piorTempo) {
                    piorTempo = tempo; pior = i;
                    if (d < 1e-9) { lx = 0; ly = 1; lz = 0; } else { lx = -wx / d; ly = -wy / d; lz = -wz / d; }
                    // Force grows from 1.5 at the surface to 4.5 at the centre.
                    forca = 1.5 + 3.0 * ( (R - d) / R );
                }
                continue;
            }

            // t and perp2 are true distances only when the frente is a unit vector.
            double t = wx*fx + wy*fy + wz*fz; // projeção do centro sobre a frente
            if (t <= 0 || t > alcance + R) continue;

            double perp2 = d2 - t * t; // distância² do centro à reta da frente
            if (perp2 >= R * R) continue; // não atrapalha

            // The time runs until entry: the projection minus the half-chord, divided by speed.
            // Example: t=5, R=2, perp2=0 gives 3/v.
            double tempo = (t - Math.sqrt(R * R - Math.max(0, perp2))) / v; // até a entrada na esfera
            if (tempo >= piorTempo) continue;
            piorTempo = tempo; pior = i;

            // lateral: do centro da esfera ao ponto mais próximo na reta da frente. Se coincidente, usa a direção desejada
            // sem a componente da frente, ou o eixo vertical.
            double qx = px + fx * t - e.x(i), qy = py + fy * t - e.y(i), qz = pz + fz * t - e.z(i);
            double ql = Math.sqrt(qx*qx + qy*qy + qz*qz);
            if (ql < 1e-6) {
                double dl = Math.sqrt(des[0]*des[0] + des[1]*des[1] + des[2]*des[2]);
                double dot = dl < 1e-9 ? 0 : (des[0]*fx + des[1]*fy + des[2]*fz) / dl;
                qx = dl < 1e-9 ? 0 : des[0] / dl - dot * fx;
                qy = dl < 1e-9 ? 0 : des[1] / dl - dot * fy;
                qz = dl < 1e-9 ? 0 : des[2] / dl - dot * fz;
                ql = Math.sqrt(qx*qx + qy*qy + qz*qz);
                if (ql < 1e-6) {
                    // The last-resort lateral is the vertical axis with its forward component
                    // removed, (0,1,0) − fy·f.
                    qx = -fy * fx; qy = 1 - fy * fy; qz = -fy * fz;
                    ql = Math.sqrt(qx*qx + qy*qy + qz*qz);
                    if (ql < 1e-6) { qx = 1; qy = 0; qz = 0; ql = 1; }
                }
            }
            lx = qx / ql; ly = qy / ql; lz = qz / ql;
            double fundo = (R - Math.sqrt(Math.max(0, perp2))) / R;
            // urgencia is 1 at tempo 0 and falls to 0 once tempo reaches max(1,
            // antecipacaoPassos).
            double urgencia = 1.0 - Math.min(1.0, Math.max(0.0, tempo) / Math.max(1.0, antecipacaoPassos));
            // forca ranges from 0.6 to 3.0. Example: fundo 0.5, urgencia 0 gives 0.6+2.4·0.5·0.35
            // = 1.02.
            forca = 0.6 + 2.4 * fundo * (0.35 + 0.65 * urgencia);
        }

        if (pior < 0) return -1;

        // direção desejada unitária (ou a frente se vazia).
        double dl = Math.sqrt(des[0]*des[0] + des[1]*des[1] + des[2]*des[2]);
        double bx = dl < 1e-9 ? fx : des[0] / dl, by = dl < 1e-9 ? fy : des[1] / dl, bz = dl < 1e-9 ? fz : des[2] / dl;

        if (piorTempo < 0) { // já dentro: prevalece a fuga para fora, com pouco da direção desejada
            // The composed direction is not normalised; callers get its length along with it.
            des[0] = 0.25 * bx + lx * forca; des[1] = 0.25 * by + ly * forca; des[2] = 0.25 * bz + lz * forca;
        } else {
            // remove da direção desejada a componente que aponta para o obstáculo: pode tangenciá-lo, mas não afundar nele.
            double cx = e.x(pior) - px, cy = e.y(pior) - py, cz = e.z(pior) - pz;
            double cl = Math.sqrt(cx*cx + cy*cy + cz*cz);
            if (cl > 1e-9) {
                cx /= cl; cy /= cl; cz /= cl;
                double entra = bx*cx + by*cy + bz*cz;
                if (entra > 0) {
                    bx -= entra * cx; by -= entra * cy; bz -= entra * cz;
                }
            }
            des[0] = bx + lx * forca; des[1] = by + ly * forca; des[2] = bz + lz * forca;
        }
        return pior;
    }

    /**
     * Projeta o corpo para fora de toda esfera em que já esteja dentro, reposicionando-o na superfície, e remove a componente da
     * frente que aponta para dentro. Retorna se houve contato.
     */
    public static boolean projetarFora(Corpo c, Esferas e, int ignorar) {
        boolean empurrou = false;
        int n = e.tamanho();
        // Spheres are handled once, in index order, each using the position left by the earlier
        // ones.
        for (int i = 0; i < n; i++) {
            if (i == ignorar) continue;
            double wx = c.x - e.x(i), wy = c.y - e.y(i), wz = c.z - e.z(i);
            double env = e.raio(i) + c.raio;
            double d2 = wx*wx + wy*wy + wz*wz;
            // This is a coarse test on raio(i) before the direction-dependent raioNa is asked.
            if (d2 >= env * env) continue; // descarta a esfera fora da envoltória

            double rs = e.raioNa(i, wx, wy, wz) + c.raio; // raio efetivo na direção do corpo, mais o raio do corpo
            if (d2 >= rs * rs) continue;

            double d = Math.sqrt(d2);
            double nx, ny, nz;
            // When the centres coincide, the body is pushed straight up, with the radius taken in
            // that direction.
            if (d < 1e-9) { nx = 0; ny = 1; nz = 0; rs = e.raioNa(i, 0, 1, 0) + c.raio; }
            else { nx = wx / d; ny = wy / d; nz = wz / d; }

            // reposiciona na superfície.
            c.x = e.x(i) + nx * rs; c.y = e.y(i) + ny * rs; c.z = e.z(i) + nz * rs;

            // remove a componente da frente que aponta para dentro.
            double entra = c.fx*nx + c.fy*ny + c.fz*nz;
            // Only an inward frente is changed. One pointing straight inward becomes the outward
            // normal.
            if (entra < 0) {
                double fx2 = c.fx - entra * nx, fy2 = c.fy - entra * ny, fz2 = c.fz - entra * nz;
                double l = Math.sqrt(fx2*fx2 + fy2*fy2 + fz2*fz2);
                if (l > 1e-6) { c.fx = fx2 / l; c.fy = fy2 / l; c.fz = fz2 / l; }
                else { c.fx = nx; c.fy = ny; c.fz = nz; }
            }
            empurrou = true;
        }
        return empurrou;
    }

    /**
     * Retorna o índice da esfera que contém o ponto ({@code px,py,pz}), com a folga dada, ignorando {@code ignorarA} e
     * {@code ignorarB}; ou −1. Só consulta.
     */
    public static int dentro(Esferas e, double px, double py, double pz, double folga, int ignorarA, int ignorarB) {
        int n = e.tamanho();
        for (int i = 0; i < n; i++) {
            if (i == ignorarA || i == ignorarB) continue;
            double wx = px - e.x(i), wy = py - e.y(i), wz = pz - e.z(i);
            double env = e.raio(i) + folga;
            double d2 = wx*wx + wy*wy + wz*wz;
            if (d2 >= env * env) continue;
            double rs = e.raioNa(i, wx, wy, wz) + folga;
            // The first containing sphere in index order is returned, not the nearest.
            if (d2 < rs * rs) return i;
        }
        return -1;
    }
}
