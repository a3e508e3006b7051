/*
 * Computes the boss's geometry as pure functions of time. It places the sweeping beam center and
 * the ring spots from a Farol's accumulated phase, and places orbiting debris from VigiliaPose.hs
 * values keyed by id and eye. It also runs hit tests for spots, beams, cones, lines, z bands and
 * segment-versus-sphere shadows. Farol holds the only mutable state: a phase that grows linearly
 * between rate switches, with trocar changing the rate without a jump. Results go into
 * caller-supplied arrays (three slots for centro, four for mancha and destroco, the fourth being a
 * radius), so one buffer can be reused.
 */
package com.dragonminez.champions.bosses.vigilia;

public final class VigiliaOlhar {

    private VigiliaOlhar() {
    }

    static final double DOIS_PI = 2.0 * Math.PI;

    /**
     * Mutable beam settings plus its phase clock. ax and az are the sweep amplitudes in x and z,
     * tx and tz their periods in phase units, and oz a z offset. r0, r1 and tr are the base, swing
     * and period of the ring radius that mancha uses.
     */
    public static final class Farol {
        public double ax = 30.0, az = 22.0, oz = -2.0;
        public double tx = 19.0, tz = 13.0;
        public double r0 = 13.0, r1 = 7.0, tr = 11.0;

        /**
         * Per-ring rate and spot radius tables, read through clamped accessors, so an index below
         * 0 uses the first entry and one past the end uses the last.
         */
        public double[] ritmo = { 1.0, 1.25, 1.5 };
        public double[] raio = { 4.2, 4.0, 3.6 };
        public double raioOlho = 1.2;
        public double alturaMancha = 3.0;

        /** Quando o ritmo acaba de trocar, e até onde a fase havia chegado. */
        public double tTroca = 0.0;
        public double tau0 = 0.0;
        /** Ritmo em vigor desde a última troca. */
        public double ritmoAgora = 1.0;

        /**
         * Clamps anel into the table: with {1.0, 1.25, 1.5}, anel -1 gives 1.0 and anel 7 gives
         * 1.5.
         */
        public double ritmo(int anel) {
            return ritmo[Math.max(0, Math.min(ritmo.length - 1, anel))];
        }

        /** Fase acumulada do farol no instante dado. */
        public double tau(double t) {
            // Linear in t since the last switch: with tau0 0, tTroca 0 and rate 1, t = 10 gives
            // 10.
            return tau0 + (t - tTroca) * ritmoAgora;
        }

        /** Marca a troca de velocidade sem saltar a fase. */
        public void trocar(int anel, double agora) {
            // The phase at agora must be taken with the old rate before tTroca and ritmoAgora
            // change. For example, switching to 1.25 at t = 10 keeps tau(10) = 10 and then gives
            // tau(14) = 15.
            tau0 = tau(agora);
            tTroca = agora;
            ritmoAgora = ritmo(anel);
        }

        /** Cópia do que importa para posar o farol num instante, sem depender do que já passou. */
        public Farol copia(int fase) {
            // tau0 and tTroca stay at 0 in the copy, so its phase is t times the rate for fase,
            // independent of earlier switches. The arrays are cloned, so edits to one Farol don't
            // reach the other.
            Farol copia = new Farol();
            copia.ax = ax; copia.az = az; copia.oz = oz;
            copia.tx = tx; copia.tz = tz;
            copia.r0 = r0; copia.r1 = r1; copia.tr = tr;
            copia.ritmo = ritmo.clone();
            copia.raio = raio.clone();
            copia.raioOlho = raioOlho;
            copia.alturaMancha = alturaMancha;
            copia.ritmoAgora = copia.ritmo(fase);
            return copia;
        }

        public double raio(int fase) {
            return raio[Math.max(0, Math.min(raio.length - 1, fase))];
        }
    }

    public static final class Orbita {
        public double raio0 = 16.0, raio1 = 24.0;
        public double alt0 = 8.0, alt1 = 16.0;
        public double vel0 = 4.0, vel1 = 5.0;
        public double sombra0 = 3.2, sombra1 = 1.4;

        public static final Orbita PADRAO = new Orbita();
    }

    /**
     * Phase offset in radians: 2π times VigiliaPose.hs(0, 91, fase). centro passes the eye index
     * here, so each eye's x sweep is shifted.
     */
    public static double phi(int fase) {
        return DOIS_PI * VigiliaPose.hs(0, 91, fase);
    }

    /**
     * x and z follow sines of the same phase with separate periods tx and tz, and y is passed
     * through unchanged.
     */
    public static void centro(Farol farol, int fase, double t, int olho, double cx, double y, double cz, double[] saida) {
        double tau = farol.tau(t);
        saida[0] = cx + farol.ax * Math.sin(DOIS_PI * tau / farol.tx + phi(olho));
        saida[1] = y;
        saida[2] = cz + farol.oz + farol.az * Math.sin(DOIS_PI * tau / farol.tz);
    }

    public static void mancha(Farol farol, int fase, int anel, int indice, double t, int olho,
                              double cx, double y, double cz, double[] saida) {
        // Starts from the beam center, then offsets it around a ring, so saida needs four slots.
        centro(farol, fase, t, olho, cx, y, cz, saida);
        double tau = farol.tau(t);
        // The ring turns at VigiliaForma.ROLO[anel] degrees per unit of t, and its N[anel] spots
        // are evenly spaced: with N = 6, index 2 sits at 120 degrees plus the rotation. anel must
        // be a valid index in both arrays.
        double lado = Math.toRadians(VigiliaForma.ROLO[anel] * t + indice * 360.0 / VigiliaForma.N[anel]);
        // The ring radius swings between r0 - r1 and r0 + r1 (6 to 20 with the defaults) over
        // period tr of the phase.
        double rolo = farol.r0 + farol.r1 * Math.sin(DOIS_PI * tau / farol.tr);
        saida[0] += rolo * Math.cos(lado);
        saida[2] += rolo * Math.sin(lado);
        saida[3] = farol.raio(fase);
    }

    /**
     * Returns the clamped parameter of p's projection onto segment a-b, 0 at a and 1 at b. A
     * segment with squared length under 1e-12 returns 0 instead of dividing by zero. Example: a
     * (0,0,0), b (10,0,0) and p (3,5,0) give 30/100 = 0.3, and p at x = -2 gives 0.
     */
    public static double fracaoNoSegmento(double ax, double ay, double az,
                                          double bx, double by, double bz,
                                          double px, double py, double pz) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double quadrado = dx * dx + dy * dy + dz * dz;
        if (quadrado < 1.0e-12) {
            return 0.0;
        }
        double t = ((px - ax) * dx + (py - ay) * dy + (pz - az) * dz) / quadrado;
        return t < 0.0 ? 0.0 : (t > 1.0 ? 1.0 : t);
    }

    /**
     * Measures from p to the segment point at the clamped fraction; in the example above that
     * point is (3,0,0) and the distance is 5.
     */
    public static double distSegmento(double ax, double ay, double az,
                                      double bx, double by, double bz,
                                      double px, double py, double pz) {
        double t = fracaoNoSegmento(ax, ay, az, bx, by, bz, px, py, pz);
        double dx = ax + (bx - ax) * t - px, dy = ay + (by - ay) * t - py, dz = az + (bz - az) * t - pz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * A point is hit either inside the spot or inside the beam. The spot is a vertical cylinder of
     * radius raio around the spot center, from 1 below cy to alturaMancha + 1 above it. The beam
     * is a tapered tube from eye o to the spot center.
     */
    public static boolean noFacho(Farol farol, double ox, double oy, double oz,
                                  double cx, double cy, double cz, double raio,
                                  double px, double py, double pz) {
        double dx = px - cx, dz = pz - cz;
        boolean naMancha = dx * dx + dz * dz <= raio * raio
                && py - cy >= -1.0 && py - cy <= farol.alturaMancha + 1.0;
        if (naMancha) {
            return true;
        }
        double t = fracaoNoSegmento(ox, oy, oz, cx, cy, cz, px, py, pz);
        double ax = ox + (cx - ox) * t - px, ay = oy + (cy - oy) * t - py, az = oz + (cz - oz) * t - pz;
        // Thickness grows linearly from raioOlho at the eye to raio at the spot: with 1.2 and 4.2,
        // halfway along gives 2.7.
        double grossura = farol.raioOlho + (raio - farol.raioOlho) * t;
        return ax * ax + ay * ay + az * az <= grossura * grossura;
    }

    /**
     * Cone with apex o pointing toward a, half-angle angulo in degrees and length altura. A
     * non-positive angle or height, or a within 1e-6 of o, yields false.
     */
    public static boolean noCone(double ox, double oy, double oz, double ax, double ay, double az,
                                 double angulo, double altura, double raioFundo, double px, double py, double pz) {
        if (angulo <= 0.0 || altura <= 0.0) {
            return false;
        }
        double vx = ax - ox, vy = ay - oy, vz = az - oz;
        double modulo = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (modulo < 1.0e-6) {
            return false;
        }
        vx /= modulo; vy /= modulo; vz /= modulo;
        double rx = px - ox, ry = py - oy, rz = pz - oz;
        double distancia = rx * vx + ry * vy + rz * vz;
        if (distancia < 0.0 || distancia > altura) {
            return false;
        }
        double lx = rx - vx * distancia, ly = ry - vy * distancia, lz = rz - vz * distancia;
        // Radius is depth times tan of the angle, capped at 89 degrees so tan stays finite, but
        // never below raioFundo: at 45 degrees and depth 4 it is 4.
        double raio = Math.max(raioFundo, distancia * Math.tan(Math.toRadians(Math.min(89.0, angulo))));
        return lx * lx + ly * ly + lz * lz <= raio * raio;
    }

    /**
     * Coordinates are relative to the reference point. Horizontally the point must be within
     * seuAlcance; vertically from -max(seuAlcance, recuo) up to +seuAlcance. With reach 3 and
     * recuo 5, y may range from -5 to 3.
     */
    public static boolean pertoParaSoltar(double minhaX, double minhaY, double minhaZ,
                                          double seuAlcance, double recuo) {
        double teto = Math.max(seuAlcance, recuo);
        return minhaX * minhaX + minhaZ * minhaZ <= seuAlcance * seuAlcance
                && minhaY >= -teto && minhaY <= seuAlcance;
    }

    /**
     * Clamps vida to the table length: padrao {2,4,6} gives 2 for vida 1 and 6 for vida 5. Zero or
     * negative vida, or a null or empty padrao, gives 0.
     */
    public static int quantosDestrocos(int[] padrao, int vida) {
        if (vida <= 0 || padrao == null || padrao.length == 0) {
            return 0;
        }
        return padrao[Math.min(padrao.length, vida) - 1];
    }

    public static void destroco(Orbita orbita, int id, double t, int olho,
                                double cx, double y, double cz, double[] saida) {
        // Six values keyed by id, a distinct salt 1 to 6, and the eye; each scales the second
        // bound of its pair in Orbita, so the same id and eye always give the same orbit shape.
        double qRaio = VigiliaPose.hs(id, 1, olho);
        double qAltura = VigiliaPose.hs(id, 2, olho);
        double qVel = VigiliaPose.hs(id, 3, olho);
        double qFase = VigiliaPose.hs(id, 4, olho);
        double qSombra = VigiliaPose.hs(id, 5, olho);
        double qSentido = VigiliaPose.hs(id, 6, olho);

        double raio = orbita.raio0 + orbita.raio1 * qRaio;
        // Below 0.5 the angle decreases with t; otherwise it grows.
        double sentido = qSentido < 0.5 ? -1 : 1;
        double velocidade = orbita.vel0 + orbita.vel1 * qVel;
        // Velocity is in degrees per unit of t, and qFase sets the starting angle.
        double angulo = Math.toRadians(360.0 * qFase + sentido * velocidade * t);

        saida[0] = cx + raio * Math.cos(angulo);
        saida[1] = y + orbita.alt0 + orbita.alt1 * qAltura;
        saida[2] = cz + raio * Math.sin(angulo);
        // The fourth slot is the sphere radius that naSombra tests against.
        saida[3] = orbita.sombra0 + orbita.sombra1 * qSombra;
    }

    public static void destroco(int id, double t, int olho, double cx, double y,
                                double cz, double[] saida) {
        destroco(Orbita.PADRAO, id, t, olho, cx, y, cz, saida);
    }

    /**
     * Endpoints count: the segment is blocked when its nearest point is at distance raio or less.
     */
    public static boolean cruzaEsfera(double ax, double ay, double az, double bx, double by, double bz,
                                      double cx, double cy, double cz, double raio) {
        return distSegmento(ax, ay, az, bx, by, bz, cx, cy, cz) <= raio;
    }

    /**
     * Checks debris ids 0 to vida-1 and stops at the first sphere the segment j-s crosses. atalho
     * is overwritten as four-slot scratch, and vida 0 or less gives false.
     */
    public static boolean naSombra(Orbita orbita, int vida, double t, int olho,
                                   double cx, double y, double cz,
                                   double jx, double jy, double jz,
                                   double sx, double sy, double sz,
                                   double[] atalho) {
        for (int i = 0; i < vida; i++) {
            destroco(orbita, i, t, olho, cx, y, cz, atalho);
            if (cruzaEsfera(jx, jy, jz, sx, sy, sz, atalho[0], atalho[1], atalho[2], atalho[3])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Yaw 0, pitch 0 gives (0,0,1); yaw 90 gives (-1,0,0); positive pitch points down. The result
     * has length 1.
     */
    public static void visao(double yaw, double pitch, double[] saida) {
        double p = Math.toRadians(pitch);
        double y = Math.toRadians(-yaw);
        double c = Math.cos(p);
        saida[0] = Math.sin(y) * c;
        saida[1] = -Math.sin(p);
        saida[2] = Math.cos(y) * c;
    }

    /**
     * Angle from 0 to 180 degrees. A zero-length input returns 0. The cosine is clamped because
     * rounding can push it past ±1, which would make acos return NaN.
     */
    public static double anguloPara(double vx, double vy, double vz,
                                    double ox, double oy, double oz,
                                    double px, double py, double pz) {
        double dx = px - ox, dy = py - oy, dz = pz - oz;
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double vm = Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (d < 1.0e-9 || vm < 1.0e-9) {
            return 0.0;
        }
        double cos = (vx * dx + vy * dy + vz * dz) / (vm * d);
        cos = Math.max(-1.0, Math.min(1.0, cos));
        return Math.toDegrees(Math.acos(cos));
    }

    /**
     * Strictly less than the tolerance; since degenerate input yields 0, any positive tolerance
     * counts it as facing.
     */
    public static boolean encara(double vx, double vy, double vz,
                                 double ox, double oy, double oz,
                                 double px, double py, double pz, double toleranciaGraus) {
        return anguloPara(vx, vy, vz, ox, oy, oz, px, py, pz) < toleranciaGraus;
    }

    /**
     * Exact negation, so an angle equal to anguloGraus counts as turned away.
     */
    public static boolean desvia(double vx, double vy, double vz,
                                 double ox, double oy, double oz,
                                 double px, double py, double pz, double anguloGraus) {
        return !encara(vx, vy, vz, ox, oy, oz, px, py, pz, anguloGraus);
    }

    /**
     * sobre is the distance along (dx, dz) from o and lado the perpendicular distance; both are in
     * world units only when (dx, dz) has length 1. Vertically the strip spans from 2 below oy to
     * alturaAlvo above it.
     */
    public static boolean naLinha(double px, double py, double pz,
                                  double ox, double oy, double oz,
                                  double dx, double dz, double largura, double comprimento,
                                  double alturaAlvo) {
        double rx = px - ox, rz = pz - oz;
        double sobre = rx * dx + rz * dz;
        double lado = Math.abs(rx * dz - rz * dx);
        return sobre >= 0.0 && sobre <= comprimento
                && lado <= largura * 0.5
                && py >= oy - 2.0 && py <= oy + alturaAlvo;
    }

    /**
     * Covers both endpoints, widened by half of largura on each side: z0 5, z1 2 and largura 2
     * accept 1 to 6.
     */
    public static boolean varrido(double pz, double z0, double z1, double largura) {
        double menor = Math.min(z0, z1) - largura * 0.5;
        double maior = Math.max(z0, z1) + largura * 0.5;
        return pz >= menor && pz <= maior;
    }
}
