package com.dragonminez.champions.divino.racas.demonio;

/**
 * A geometria dos selos, pura e sem Forge. O circulo fecha com tres selos de pe:
 * {@link #fechar fechar(a, b, c)} monta o circulo a partir dos tres pontos no chao.
 */
public final class GeometriaCirculo {
    /**
     * No instances; only static helpers and records.
     */
    private GeometriaCirculo() {}

    /** Circulo ativo sobre um plano inclinado. */
    public record Circulo(double cx, double cz, double raio,
                          double ox, double oz, double a, double b,
                          double c, double acima, double abaixo,
                          int forma, double[] vx, double[] vz) {
        /** Altura do plano do circulo na horizontal (x, z). */
        public double alturaPlano(double x, double z) {
            // The plane is anchored at (ox, oz) with height c there; a and b are slopes per block
            // in x and z. Example: a=0.5, b=0, c=64, two blocks east of the origin gives 65.
            return a * (x - ox) + b * (z - oz) + c;
        }

        /** O centro do circulo no plano. */
        public Ponto centro() {
			return new Ponto(cx, alturaPlano(cx, cz), cz);
		}

        /** Dentro da forma na horizontal e na fatia de altura em volta do plano. */
        public boolean dentro(Ponto ponto) {
            return ponto != null && dentro(ponto.x(), ponto.y(), ponto.z());
        }

        public boolean dentro(double x, double y, double z) {
            // Non-finite coordinates are never inside.
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return false;
            if (!dentroNoChao(x, z)) return false;
            double plano = alturaPlano(x, z);
            return y >= plano - abaixo && y <= plano + acima;
        }

        /** Horizontal pura: a forma e o raio, sem olhar a altura. */
        public boolean dentroNoChao(double x, double z) {
            // A triangle form tests the three stored vertices, shifted to the plane origin, and
            // needs three entries in vx and vz; any other form tests the circumradius.
            if (forma == GeometriaCirculo.FORMA_TRIANGULO) {
                return dentroTriangulo(x - ox, z - oz,
                        vx[0] - ox, vz[0] - oz, vx[1] - ox, vz[1] - oz, vx[2] - ox, vz[2] - oz);
            }
            double dx = x - cx;
            double dz = z - cz;
            // The 1e-6 tolerance keeps points lying exactly on the rim inside despite rounding.
            return dx * dx + dz * dz <= raio * raio + 1e-6;
        }
    }

    /** Ponto no chao com a altura do terreno. */
    public record Ponto(double x, double y, double z) {
        /** Distancia so no plano horizontal. */
        public double distH(double outroX, double outroZ) {
            double dx = x - outroX;
            double dz = z - outroZ;
            return Math.sqrt(dx * dx + dz * dz);
        }
        public double distH(Ponto outro) {
            return distH(outro.x, outro.z);
        }

        public boolean finito() {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
        }
    }

    /** Os limites que a geometria usa para recusar o circulo. */
    public record Limites(double ladoMin, double ladoMax, double anguloMinGraus, double desnivelMax) {}

    /** O alvo cai dentro do selo se esta no raio e na fatia de altura em volta do selo. */
    public static boolean dentroSelo(Ponto selo, boolean noAr, Ponto alvo,
                                     double raio, double maisAlto, double maisBaixo) {
        // A zero or negative radius never contains anything.
        if (selo == null || alvo == null || !alvo.finito() || raio <= 0) return false;
        if (selo.distH(alvo.x(), alvo.z()) > raio) return false;
        // Above the seal the allowance is always maisAlto; below it is maisAlto for a seal in the
        // air and maisBaixo for one on the ground.
        double debaixo = noAr ? maisAlto : maisBaixo;
        return alvo.y() >= selo.y() - debaixo && alvo.y() <= selo.y() + maisAlto;
    }

    /** Ponto no triangulo (incluindo aresta e vertice) pelo sinal do produto vetorial. */
    public static boolean dentroTriangulo(double px, double pz,
                                          double ax, double az, double bx, double bz, double cx, double cz) {
        double d1 = sinal(px, pz, ax, az, bx, bz);
        double d2 = sinal(px, pz, bx, bz, cx, cz);
        double d3 = sinal(px, pz, cx, cz, ax, az);
        // Values within 1e-9 count as zero, so points on an edge or vertex are inside. Only mixed
        // signs mean outside, so vertex winding does not matter.
        boolean temNeg = d1 < -1e-9 || d2 < -1e-9 || d3 < -1e-9;
        boolean temPos = d1 > 1e-9 || d2 > 1e-9 || d3 > 1e-9;
        return !(temNeg && temPos);
    }

    private static double sinal(double px, double pz, double ax, double az, double bx, double bz) {
        return (px - bx) * (az - bz) - (ax - bx) * (pz - bz);
    }

    /** Menor angulo do triangulo, em graus, pela lei dos cossenos. */
    public static double menorAngulo(Ponto a, Ponto b, Ponto c) {
        double lado1 = b.distH(c);
        double lado2 = a.distH(c);
        double lado3 = a.distH(b);
        // Coincident points form a degenerate triangle; returning 0 makes it fail any positive
        // minimum angle.
        if (lado1 < 1e-9 || lado2 < 1e-9 || lado3 < 1e-9) return 0;
        double oposto1 = anguloOposto(lado1, lado2, lado3);
        double oposto2 = anguloOposto(lado2, lado1, lado3);
        // The third angle comes from the 180 degree sum, with a clamp at 0 against rounding.
        // Example: sides 3, 4, 5 give 36.87, 53.13 and 90, so the result is 36.87.
        double oposto3 = 180 - oposto1 - oposto2;
        return Math.max(0, Math.min(oposto1, Math.min(oposto2, oposto3)));
    }

    private static double anguloOposto(double oposto, double adj1, double adj2) {
        double cosseno = (adj1 * adj1 + adj2 * adj2 - oposto * oposto) / (2 * adj1 * adj2);
        // Rounding on nearly collinear points can push the cosine slightly past 1 or -1, and acos
        // would then return NaN.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosseno))));
    }

    /** Motivos de recusa do circulo. */
    public static final int OK = 0;
	public static final int LADO_CURTO = 1;
    public static final int LADO_LONGO = 2;
    public static final int ANGULO = 3;
    public static final int DESNIVEL = 4;
    public static final int PROTEGIDO = 5;
    public static final int INCOMPLETO = 6;
    /**
     * Form values reuse 0 and 1, the same numbers as OK and LADO_CURTO; keep the two sets apart.
     */
    public static final int FORMA_CIRCULO = 0;
    public static final int FORMA_TRIANGULO = 1;

    /**
     * Inscreve o circulo nos tres selos: circuncirculo na horizontal, plano inclinado
     * ajustado aos tres pontos na vertical.
     */
    public static Fecho fechar(Ponto a, Ponto b, Ponto c, boolean noAr, Limites limites,
                               double maisAlto, double maisBaixo, int forma) {
        if (a == null || b == null || c == null || !a.finito() || !b.finito() || !c.finito()) {
            return new Fecho(null, INCOMPLETO);
        }
        double l1 = a.distH(b);
        double l2 = b.distH(c);
        double l3 = c.distH(a);
        double menorLado = Math.min(l1, Math.min(l2, l3));
        double maiorLado = Math.max(l1, Math.max(l2, l3));
        // Checks run in a fixed order and only the first failure is reported: short side, long
        // side, angle, then height difference.
        if (menorLado < limites.ladoMin()) return new Fecho(null, LADO_CURTO);
        if (maiorLado > limites.ladoMax()) return new Fecho(null, LADO_LONGO);
        if (menorAngulo(a, b, c) < limites.anguloMinGraus()) return new Fecho(null, ANGULO);
        double menorY = Math.min(a.y(), Math.min(b.y(), c.y()));
        double maiorY = Math.max(a.y(), Math.max(b.y(), c.y()));
        if (maiorY - menorY > limites.desnivelMax()) return new Fecho(null, DESNIVEL);

        // Circuncirculo classico pelas tres coordenadas.
        double ax = a.x();
        double az = a.z();
        double bx = b.x() - ax;
        double bz = b.z() - az;
        double cx = c.x() - ax;
        double cz = c.z() - az;
        // With A moved to the origin this is 2 * (bx * cz - cx * bz), twice the signed area. Zero
        // means collinear points, reported as ANGULO.
        double determinante = 2 * (0 * (bz - cz) + bx * (cz - 0) + cx * (0 - bz));
        if (Math.abs(determinante) < 1e-9) return new Fecho(null, ANGULO);
        double a2 = 0 * 0 + 0 * 0;
        double b2 = bx * bx + bz * bz;
        double c2 = cx * cx + cz * cz;
        double centroLx = (a2 * (bz - cz) + b2 * (cz - 0) + c2 * (0 - bz)) / determinante;
        double centroLz = (a2 * (cx - bx) + b2 * (0 - cx) + c2 * (bx - 0)) / determinante;
        // The radius is the distance from the local center to A at the origin. Example: A(0,0),
        // B(4,0), C(0,4) give determinante 32, center (2,2) and radius about 2.83.
        double raio = Math.sqrt((centroLx - 0) * (centroLx - 0) + (centroLz - 0) * (centroLz - 0));

        // Plano: y = y1 + fx * (x - ax) + fz * (z - az) (origem em A).
        double y1 = a.y();
        double y2 = b.y();
        double y3 = c.y();
        // det is half of determinante, which was already checked against zero, so the divisions
        // below cannot divide by zero.
        double det = bx * cz - cx * bz;
        double fx = ((y2 - y1) * cz - (y3 - y1) * bz) / det;
        // Example: A at y=64, B=(4,0) at y=66, C=(0,4) at y=64 give det 16, fx=0.5 and fz=0.
        double fz = (bx * (y3 - y1) - cx * (y2 - y1)) / det;

        // Acima do plano vale sempre maisAlto; abaixo depende de estar no ar.
        double paredeEmA = noAr ? maisAlto : maisBaixo;
        // The center goes back to world coordinates by adding A, while the plane stays anchored at
        // A with height y1. Negative walls are clamped to 0, and any form other than the triangle
        // becomes a circle.
        Circulo circulo = new Circulo(ax + centroLx, az + centroLz, raio,
                ax, az, fx, fz, y1,
                Math.max(0, maisAlto), Math.max(0, paredeEmA),
                forma == FORMA_TRIANGULO ? GeometriaCirculo.FORMA_TRIANGULO : GeometriaCirculo.FORMA_CIRCULO,
                new double[]{a.x(), b.x(), c.x()}, new double[]{a.z(), b.z(), c.z()});
        return new Fecho(circulo, OK);
    }

    /** Resultado do fechamento: o circulo (quando fecha) e o motivo (quando nao). */
    public record Fecho(Circulo circulo, int motivo) {
        public boolean fechou() {
			return circulo != null;
		}
    }
}
