/*
 * Describes a closed elliptical loop that is traversed in time, with an oscillation along the
 * plane's normal. The constructor builds an orthonormal basis (n, a, b) once. The methods posicao,
 * frente and velocidade all map t to θ = ω·t + fase and evaluate p(θ) or its derivative over that
 * basis. parametros and de round-trip the state as 16 numbers.
 */
package com.dragonminez.champions.fauna.espaco.movimento;

/** Laço elíptico num plano de normal n, com oscilação ao longo da normal: p(θ)=c+ra·cosθ·a+rb·sinθ·b+altura·sin(kθ+faseVertical)·n. <strong>Imutável.</strong> */
public final class CurvaLaco implements Curva {

    // Base ortonormal: n (normal do plano) e a (eixo "0"), b = n×a.
    private final double cx, cy, cz;
    private final double ax, ay, az;
    private final double bx, by, bz;
    private final double nx, ny, nz;
    private final double ra, rb, altura, periodo, fase, k, faseVertical;

    public CurvaLaco(double[] centro, double[] normal, double[] dir0,
                     double ra, double rb, double altura, double periodoS, double fase, double k, double faseVertical) {
        this.cx = centro[0]; this.cy = centro[1]; this.cz = centro[2];
        double[] n = unit(normal, 0, 1, 0);
        // a = dir0 projetado no plano perpendicular à normal.
        double d = dir0[0]*n[0] + dir0[1]*n[1] + dir0[2]*n[2];
        // A NaN fallback marks a projection of length zero, which happens when dir0 is zero or
        // parallel to the normal.
        double[] a = unit(new double[]{dir0[0]-d*n[0], dir0[1]-d*n[1], dir0[2]-d*n[2]}, Double.NaN, 0, 0);
        if (Double.isNaN(a[0])) {
            // Picks the x axis unless the normal lies close to it, so the projection below cannot
            // vanish. For example, normal (0,1,0) with dir0 (0,5,0) gives a = (1,0,0).
            double[] t0 = Math.abs(n[0]) < 0.9 ? new double[]{1,0,0} : new double[]{0,0,1};
            double dd = t0[0]*n[0]+t0[1]*n[1]+t0[2]*n[2];
            a = unit(new double[]{t0[0]-dd*n[0], t0[1]-dd*n[1], t0[2]-dd*n[2]}, 1, 0, 0);
        }
        this.nx = n[0]; this.ny = n[1]; this.nz = n[2];
        this.ax = a[0]; this.ay = a[1]; this.az = a[2];
        this.bx = ny*az - nz*ay; this.by = nz*ax - nx*az; this.bz = nx*ay - ny*ax; // n×a (já unitário)
        this.ra = ra; this.rb = rb; this.altura = altura;
        // Clamping the period keeps omega() finite when periodoS is zero or negative.
        this.periodo = periodoS > 1e-6 ? periodoS : 1e-6;
        this.fase = fase; this.k = k; this.faseVertical = faseVertical;
    }

    private static double[] unit(double[] v, double fx, double fy, double fz) {
        double l = Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]);
        if (l < 1e-12) return new double[]{fx, fy, fz};
        return new double[]{v[0]/l, v[1]/l, v[2]/l};
    }

    /** Fallback parado no ponto. */
    public static CurvaLaco parado(double x, double y, double z) {
        // With zero radii and zero altura, posicao always returns the point. velocidade is 0, and
        // frente falls back to the axis a = (1,0,0).
        return new CurvaLaco(new double[]{x,y,z}, new double[]{0,1,0}, new double[]{1,0,0},
                0, 0, 0, 1.0, 0, 0, 0);
    }

    private double omega() { return (2.0 * Math.PI) / periodo; }

    @Override
    public void posicao(double t, double[] out3) {
        double th = omega() * t + fase;
        // StrictMath gives bit-identical results on every JVM, so equal t and parameters yield the
        // same position everywhere.
        double c = StrictMath.cos(th), s = StrictMath.sin(th);
        double v = altura * StrictMath.sin(k * th + faseVertical);
        out3[0] = cx + ra*c*ax + rb*s*bx + v*nx;
        out3[1] = cy + ra*c*ay + rb*s*by + v*ny;
        out3[2] = cz + ra*c*az + rb*s*bz + v*nz;
    }

    @Override
    public void frente(double t, double[] out3) {
        double w = omega();
        double th = w*t + fase, c = StrictMath.cos(th), s = StrictMath.sin(th);
        double dv = altura * k * StrictMath.cos(k*th + faseVertical); // dp_h/dθ
        double dx = -ra*s*ax + rb*c*bx + dv*nx;
        double dy = -ra*s*ay + rb*c*by + dv*ny;
        double dz = -ra*s*az + rb*c*bz + dv*nz;
        double l = Math.sqrt(dx*dx+dy*dy+dz*dz);
        // Reached when the derivative vanishes, as in parado.
        if (l < 1e-12) { out3[0]=ax; out3[1]=ay; out3[2]=az; return; } // tangente degenerada: eixo seguro
        out3[0]=dx/l; out3[1]=dy/l; out3[2]=dz/l;
    }

    @Override
    public double velocidade(double t) {
        double w = omega();
        double th = w*t + fase, c = StrictMath.cos(th), s = StrictMath.sin(th);
        double dv = altura * k * StrictMath.cos(k*th + faseVertical);
        double dx = -ra*s*ax + rb*c*bx + dv*nx;
        double dy = -ra*s*ay + rb*c*by + dv*ny;
        double dz = -ra*s*az + rb*c*bz + dv*nz;
        // The chain rule gives dp/dt = ω·dp/dθ. For example, ra = rb = 2, altura = 0 and periodo =
        // π give ω = 2 and speed 4.
        return w * Math.sqrt(dx*dx+dy*dy+dz*dz);
    }

    /** Limite superior da velocidade: |p'| ≤ ω·(max(|ra|,|rb|)+|altura·k|). */
    public double velocidadeMaxima() {
        return omega() * (Math.max(Math.abs(ra), Math.abs(rb)) + Math.abs(altura * k));
    }

    public double periodo() { return periodo; }

    /**
     * The order matches the indices read by de. The axis a goes in the dir0 slot; it is already
     * perpendicular to n, so de rebuilds the same basis.
     */
    public double[] parametros() { return new double[]{cx,cy,cz, nx,ny,nz, ax,ay,az, ra, rb, altura, periodo, fase, k, faseVertical}; }

    public static CurvaLaco de(double[] p) {
        // Entries past index 15 are ignored.
        if (p == null || p.length < 16) throw new IllegalArgumentException("CurvaLaco: 16 parâmetros");
        return new CurvaLaco(new double[]{p[0],p[1],p[2]}, new double[]{p[3],p[4],p[5]}, new double[]{p[6],p[7],p[8]},
                p[9], p[10], p[11], p[12], p[13], p[14], p[15]);
    }
}
