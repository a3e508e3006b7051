/*
 * Base for effect drawers. Geometry helpers write points into the shared scratch buffers pts and
 * pts2 and return how many they wrote, capped at N, and the result is then passed to PincelFx
 * calls such as glow, nucleo and veu. Since helpers overwrite these buffers, a caller must draw
 * one buffer before the next helper fills it. discoVeu and rachadurasChao fill pts themselves,
 * cacos and flor fill pts2, and flor also overwrites base. The particle helpers take per-index
 * pseudo-random values from FxMat.hash1 with seed offsets, so the layout stays the same from frame
 * to frame, and they step by fx.passo() to thin the count.
 */
package com.dragonminez.champions.herdeiro.cliente.fx;

import com.dragonminez.champions.bosses.cliente.fx.mundo.FxMat;
import com.dragonminez.champions.bosses.cliente.fx.mundo.PincelFx;

public abstract class HerdeiroFxBase {

    /**
     * Cap on points per generated path; any request above 64 is cut to 64.
     */
    protected static final int N = 64;

    protected final double[][] pts = new double[N][3];
    protected final double[][] pts2 = new double[N][3];

    protected final double[] origem = new double[3];
    protected final double[] base = new double[3];
    protected final double[] alvo = new double[3];

    /**
     * Scales point colors down; ROXO becomes about 0.26, 0.076, 0.42.
     */
    protected static final double K_PONTO = 0.42;

    /**
     * Skips points at or below 0.003 intensity and clamps intensity to 1; the color is scaled by
     * K_PONTO.
     */
    protected static void pt(PincelFx fx, double x, double y, double z, double[] cor, double i, double e) {
        if (i <= 0.003) return;
        fx.ponto(x, y, z, cor[0] * K_PONTO, cor[1] * K_PONTO, cor[2] * K_PONTO, Math.min(1, i), e);
    }
    /**
     * The sprite is 2e wide and tall, so e acts as the halo radius.
     */
    protected static void halo(PincelFx fx, double[] c, double e, double[] cor, double i) {
        if (i <= 0.003 || e <= 0.005) return;
        fx.sprite(c[0], c[1], c[2], e * 2, e * 2, 0, cor[0], cor[1], cor[2], i);
    }

    /**
     * Fractional part, also for negatives: fr(-0.25) is 0.75.
     */
    protected static double fr(double v) { return v - Math.floor(v); }

    protected int anelTela(PincelFx fx, double[] c, double r, int n) {
        return anelTela(fx, c, r, n, 0, pts);
    }

    // Ring facing the camera, built on the screen's right/up axes.
    protected int anelTela(PincelFx fx, double[] c, double r, int n, double rot, double[][] out) {
        double[] dirX = fx.dirX(), dirY = fx.dirY();
        double rx0 = dirX[0], rx1 = dirX[1], rx2 = dirX[2];
        double ux0 = dirY[0], ux1 = dirY[1], ux2 = dirY[2];
        int nn = Math.min(n, N);
        for (int i = 0; i < nn; i++) {
            double a = rot + i * (Math.PI * 2) / nn;
            double ca = Math.cos(a) * r, cb = Math.sin(a) * r;
            out[i][0] = c[0] + rx0 * ca + ux0 * cb;
            out[i][1] = c[1] + rx1 * ca + ux1 * cb;
            out[i][2] = c[2] + rx2 * ca + ux2 * cb;
        }
        return nn;
    }

    protected int anelMundo(double cx, double cy, double cz, double r, double yaw, double rot, int n) {
        return anelMundo(cx, cy, cz, r, yaw, 0, rot, n, pts);
    }

    /**
     * The ring starts flat in XZ. yaw then tilts it about the X axis, so y = dz·sin(yaw) and z =
     * dz·cos(yaw), and pitch turns the result about Y. With yaw 0 and pitch 0 it lies level at
     * height cy, and with yaw π/2 it stands in the XY plane.
     */
    protected int anelMundo(double cx, double cy, double cz, double r,
                            double yaw, double pitch, double rot, int n, double[][] out) {
        int nn = Math.min(n, N);
        double cy2 = Math.cos(yaw), sy = Math.sin(yaw), cp = Math.cos(pitch), sp = Math.sin(pitch);
        for (int i = 0; i < nn; i++) {
            double a = rot + i * (Math.PI * 2) / nn;
            double dx = Math.cos(a) * r, dz = Math.sin(a) * r, dy = 0;
            double dy2 = dy * cy2 + dz * sy, dz2 = dy * sy + dz * cy2;
            double dx2 = dx * cp + dz2 * sp, dz3 = -dx * sp + dz2 * cp;
            out[i][0] = cx + dx2;
            out[i][1] = cy + dy2;
            out[i][2] = cz + dz3;
        }
        return nn;
    }

    /**
     * Arc at fixed height cy from a0 to a1 with both ends included; a0 0, a1 π and n 3 give angles
     * 0, π/2 and π. A single point sits at a0.
     */
    protected int arcoChao(double cx, double cy, double cz, double r, double a0, double a1, int n, double[][] out) {
        int nn = Math.min(n, N);
        for (int i = 0; i < nn; i++) {
            double s = nn == 1 ? 0 : i / (double) (nn - 1), ang = FxMat.lerp(a0, a1, s);
            out[i][0] = cx + Math.cos(ang) * r;
            out[i][1] = cy;
            out[i][2] = cz + Math.sin(ang) * r;
        }
        return nn;
    }

    /**
     * Six nested rings facing the camera, with radii 0.06r to 0.91r in steps of 0.17r and 10 to 40
     * points. Each ring is drawn as a closed veil whose innermost band is thinner and whose
     * outermost band is fainter.
     */
    protected void discoVeu(PincelFx fx, double[] c, double r, double vis, double[] cor) {
        if (vis <= 0.003 || r <= 0.005) return;
        for (int j = 0; j < 6; j++) {
            int nj = anelTela(fx, c, r * (0.06 + j * 0.17), Math.max(8, 10 + j * 6));
            // Repeats the first point at index nj to close the loop; the largest ring uses 41
            // slots, within N.
            System.arraycopy(pts[0], 0, pts[nj], 0, 3);
            double rr = r * (j == 0 ? 0.20 : 0.26), vv = vis * (j == 5 ? 0.85 : 0.97);
            fx.veu(pts, nj + 1, k -> rr, k -> vv, cor[0], cor[1], cor[2]);
        }
    }

    protected void aro(PincelFx fx, double[][] anel, int n, double raioGlow, double raioNucleo,
                       double vis, double[] cor, double[] corNucleo, boolean suave) {
        // Fewer than two points cannot form a path. The core pass runs only when raioNucleo is
        // positive.
        if (vis <= 0.003 || n < 2) return;
        double v0 = vis;
        fx.glow(anel, n, k -> raioGlow, k -> 0.80 * v0, cor[0], cor[1], cor[2], suave);
        if (raioNucleo > 0)
            fx.nucleo(anel, n, k -> raioNucleo, k -> 0.95 * v0, corNucleo[0], corNucleo[1], corNucleo[2], suave, false);
    }

    protected int linha(double[] p0, double[] p1, int n, double[][] out) {
        // Always 2 to N evenly spaced points with both ends included; n 5 gives s = 0, 0.25, 0.5,
        // 0.75, 1.
        int nn = Math.min(Math.max(2, n), N);
        for (int i = 0; i < nn; i++) {
            double s = i / (double) (nn - 1);
            out[i][0] = FxMat.lerp(p0[0], p1[0], s);
            out[i][1] = FxMat.lerp(p0[1], p1[1], s);
            out[i][2] = FxMat.lerp(p0[2], p1[2], s);
        }
        return nn;
    }

    /**
     * seg cracks spread from c, each a 7-point polyline lifted 0.03 above c and wobbling by hash
     * noise, with a random base angle and step length. ext controls how far they grow.
     */
    protected void rachadurasChao(PincelFx fx, double[] c, int seg, double raio,
                                  double ext, double vis, int seed,
                                  double[] corGlow, double[] corNucleo, double[] corVeu) {
        if (vis <= 0.003 || ext <= 0.003) return;
        int st = Math.max(1, fx.passo());
        for (int i = 0; i < seg; i += st) {
            double ang0 = i * Math.PI * 2 / seg + (FxMat.hash1(i, seed) - 0.5) * 0.7;
            int k = 7;
            double x = c[0], z = c[2], y = c[1] + 0.03;
            double L = raio * (0.75 + 0.5 * FxMat.hash1(i, seed + 3)) / (k - 1);
            for (int j = 0; j < k; j++) {
                // Step after point j is cut to ext·6/j of full length, and the first step is
                // always full. With ext 0.5, steps 1 to 3 are full, step 4 is 0.75 and step 5 is
                // 0.6.
                double f = Math.min(1, ext * (k - 1) / Math.max(1e-6, j == 0 ? 1e-6 : (double) j));
                pts[j][0] = x; pts[j][1] = y; pts[j][2] = z;
                double wob = (FxMat.hash1(j * 7 + i, seed + 11) - 0.5) * 0.9;
                double a = ang0 + wob;
                x += Math.cos(a) * L * Math.min(1, f);
                z += Math.sin(a) * L * Math.min(1, f);
            }
            // Only the first ceil(7·ext) points are drawn, at least 2; ext 0.5 draws 4.
            int ktip = Math.max(2, (int) Math.ceil(k * Math.min(1, ext)));
            double v0 = vis;
            fx.veu(pts, ktip, j -> 0.10 * (1 - j / (double) k) + 0.03, j -> 0.55 * v0,
                    corVeu[0], corVeu[1], corVeu[2]);
            fx.glow(pts, ktip, j -> 0.06 * (1 - j / (double) k) + 0.02,
                    j -> 0.75 * v0 * (1 - 0.6 * j / k), corGlow[0], corGlow[1], corGlow[2], false);
            fx.nucleo(pts, ktip, j -> 0.012, j -> 0.80 * v0 * (1 - j / (double) k),
                    corNucleo[0], corNucleo[1], corNucleo[2], false, false);
        }
    }

    /**
     * Each particle's progress is y0 minus an offset from yEnd, altura and its hash, divided by a
     * lifetime from 0.75 to 1.2. Only progress strictly between 0 and 1 is drawn, so particles
     * appear and expire in a staggered order as y0 grows. With sy 0, yEnd 0, altura 1 and life
     * 0.75, a y0 of 0.465 gives progress 0.5.
     */
    protected void poSubindo(PincelFx fx, double[] c, double spread, double raioXZ, double y0,
                             double yEnd, double altura, int n, int seed,
                             double[] cBase, double[] cMeio, double[] cBrilho, double[] cFaisca, double i) {
        int st = Math.max(1, fx.passo());
        for (int k = 0; k < n; k += st) {
            double sy = FxMat.hash1(k, seed + 1), a = FxMat.hash1(k, seed + 2) - 0.5, b = FxMat.hash1(k, seed + 3) - 0.5;
            double tb = y0 - (yEnd + altura * (0.15 + 0.85 * sy) * 0.60);
            double life = 0.75 + FxMat.hash1(k, seed + 5) * 0.45, prog = tb / life;
            if (prog <= 0 || prog >= 1) continue;
            double rise = FxMat.eout(prog) * i * (0.55 + FxMat.hash1(k, seed + 6) * 0.60);
            double rot = prog * 2.4 + k;
            double px = c[0] + a * raioXZ * (1 + 0.9 * prog) + Math.cos(rot) * 0.14 * prog;
            double py = c[1] + spread * sy + rise;
            double pz = c[2] + b * raioXZ * (1 + 0.9 * prog) + Math.sin(rot) * 0.14 * prog;
            // Fades in over the first 7% of progress and out as (1-prog)^1.4.
            double a2 = Math.pow(1 - prog, 1.4) * FxMat.ss(0, 0.07, prog);
            double s = 0.135 * (1 - 0.70 * prog) + 0.024;
            double cl = FxMat.hash1(k, seed + 7);
            // Hash above 0.82 picks the bright color, above 0.45 the middle one, and otherwise the
            // base one. Below 0.22 a spark sprite is also drawn when cFaisca is not null.
            double[] cc = cl > 0.82 ? cBrilho : (cl > 0.45 ? cMeio : cBase);
            pt(fx, px, py, pz, cc, a2, s);
            if (cFaisca != null && cl < 0.22) {
                double hs = s * 2.4;
                fx.spriteVeu(px, py - 0.04, pz, hs, hs, cFaisca[0], cFaisca[1], cFaisca[2], 0.42 * a2);
            }
        }
    }

    protected void cacos(PincelFx fx, double[] bateu, double espalhamento, double osc, int fn, int seed,
                         double[] corBrilho, double[] nucleo, double i) {
        // osc is burst progress, and only the open range 0 to 1 draws.
        if (osc <= 0.0 || osc >= 1.0 || i <= 0.003) return;
        int st = Math.max(1, fx.passo());
        for (int k = 0; k < fn; k += st) {
            double h1 = FxMat.hash1(k, seed), h2 = FxMat.hash1(k, seed + 1), h3 = FxMat.hash1(k, seed + 2);
            // The elevation al spans about -0.63 to 1.17 rad, so more fragments fly up than down.
            double ang = h1 * 6.283, al = (h2 - 0.35) * 1.8;
            double espec = 0.6 + 0.8 * h3, r = espalhamento * (0.35 + 1.6 * FxMat.eout(osc) * espec);
            double px = bateu[0] + Math.cos(ang) * Math.cos(al) * r;
            // The sideways spread grows with eout(osc), while 1.6·osc² pulls fragments down.
            double py = bateu[1] + Math.sin(al) * r - 1.6 * osc * osc;
            double pz = bateu[2] + Math.sin(ang) * Math.cos(al) * r;
            double spin = osc * 9.0 * (FxMat.hash1(k, seed + 3) - 0.5) + k;
            double ai = 0.05 + 0.07 * FxMat.hash1(k, seed + 4);
            // Each fragment is a short two-point stick that turns with osc, with a half-length
            // from 0.05 to 0.12.
            pts2[0][0] = px - Math.cos(spin) * ai; pts2[0][1] = py - Math.sin(spin) * ai * 0.7; pts2[0][2] = pz + Math.sin(spin) * ai * 0.4;
            pts2[1][0] = px + Math.cos(spin) * ai; pts2[1][1] = py + Math.sin(spin) * ai * 0.7; pts2[1][2] = pz - Math.sin(spin) * ai * 0.4;
            // Full brightness until osc 0.55, then a smooth fade to zero at 1.
            double a = i * (1 - FxMat.ss(0.55, 1, osc));
            fx.glow(pts2, 2, k2 -> 0.035, k2 -> 0.70 * a, corBrilho[0], corBrilho[1], corBrilho[2], false);
            fx.nucleo(pts2, 2, k2 -> 0.012, k2 -> 0.90 * a, nucleo[0], nucleo[1], nucleo[2], false, false);
        }
    }

    protected void flor(PincelFx fx, double[] c, double r, int petalas, double flor, double rot,
                        double levantar, double i, double[] petalaCor, double[] nucleo) {
        if (flor <= 0.003 || i <= 0.003) return;
        // seg is a double, so the loop and the casts below treat 7 points as a count.
        double ef = FxMat.eout(flor), seg = 7;
        for (int p = 0; p < petalas; p++) {
            double a = rot + p * Math.PI * 2 / petalas;
            for (int j = 0; j < seg; j++) {
                // Along a petal, u runs 0 to 1: length grows with r·eout(flor), the sideways bend
                // w grows as u², and the lift follows a sine arch scaled by levantar.
                double u = j / (seg - 1), rr = r * ef * u, w = 0.18 * r * ef * u * u;
                double yy = levantar * r * ef * Math.sin(Math.PI * u * 0.85);
                pts2[j][0] = c[0] + Math.cos(a) * rr - Math.sin(a) * w;
                pts2[j][1] = c[1] + 0.02 + yy;
                pts2[j][2] = c[2] + Math.sin(a) * rr + Math.cos(a) * w;
            }
            double v0 = i;
            fx.glow(pts2, (int) seg,
                    k -> 0.24 * r * Math.sin(Math.PI * Math.min(1, 0.08 + k / (seg - 1) * 0.9)) + 0.012,
                    k -> 0.80 * v0, petalaCor[0], petalaCor[1], petalaCor[2], false);
            fx.nucleo(pts2, (int) seg, k -> 0.016 * r + 0.003,
                    k -> 0.45 * v0 * Math.sin(Math.PI * k / (seg - 1)), nucleo[0], nucleo[1], nucleo[2], false, false);
        }
        // Overwrites the shared base field to place the center halo, raised in proportion to
        // levantar.
        base[0] = c[0]; base[1] = c[1] + 0.05 + levantar * r * 0.20 * ef; base[2] = c[2];
        halo(fx, base, r * 0.70 * ef, petalaCor, 0.25 * i);
    }

    protected int helice(double[] c, double rA, double rB, double alt, double voltas,
                         double ang, double y0, int n, double[][] out) {
        int nn = Math.min(n, N);
        for (int i = 0; i < nn; i++) {
            // Angle advances voltas full turns across the points, while radius blends rA to rB and
            // height climbs alt above c's height plus y0. With voltas 2 and n 33, each step turns
            // π/8.
            double u = i / (double) (nn - 1), a = ang + u * voltas * Math.PI * 2;
            double r = FxMat.lerp(rA, rB, u);
            out[i][0] = c[0] + Math.cos(a) * r;
            out[i][1] = c[1] + y0 + alt * u;
            out[i][2] = c[2] + Math.sin(a) * r;
        }
        return nn;
    }
}
