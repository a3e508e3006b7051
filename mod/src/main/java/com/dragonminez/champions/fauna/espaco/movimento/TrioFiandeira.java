package com.dragonminez.champions.fauna.espaco.movimento;

/**
 * As três esferas da Fiandeira: cada uma é um {@link Corpo} que persegue o seu ponto sobre o
 * triângulo girante, costurando de um vértice ao outro sem parar nos cantos (a pausa na ponta vem
 * da forma do percurso, não de uma parada).
 *
 * <p>É um agrupador ({@link Movimento.Grupo}): não vira entidade, só devolve o {@link Movimento} de
 * cada esfera. Uma esfera pode sair da costura numa estocada ({@link Predador}) e voltar a ela, ou
 * ser removida de vez.
 */
public final class TrioFiandeira implements Movimento.Grupo {

    /** Estados de cada esfera. */
    private static final byte COSTURA = 0;
    private static final byte ESTOCADA = 1;
    private static final byte FORA = 2;

    /** Perfil do movimento das esferas. */
    public static final class Param {
        /** Raio do triângulo onde correm as esferas. */
        public double raioTriangulo = 12.0;
        /** Inclinação do plano do triângulo em relação à vertical, em graus. */
        public double inclinacaoGraus = 55.0;
        /** Período da varredura da normal do plano, em segundos. */
        public double periodoVarreduraS = 30.0;
        /** Período do giro do triângulo ao redor do centro, em segundos. */
        public double periodoGiroS = 60.0;
        /** Duração de um ponto da costura, em segundos. */
        public double pontoS = 1.4;
        /** Quanto o ponto vai e volta ao longo da tangente, em blocos. */
        public double comprimentoPonto = 6.0;
        /** Quão alto o ponto sobe e desce ao longo da normal, em blocos. */
        public double alturaPonto = 2.5;
        /** Velocidade máxima da esfera (limitada a 1.5). */
        public double velMax = 1.0;
        /** Teto da velocidade angular do rumo, em graus por segundo. */
        public double giroGrausS = 240.0;
        /** Teto da aceleração linear, em blocos por segundo por segundo. */
        public double aceleracaoBps2 = 14.0;
        /** Rédea da aproximação ao ponto, passada à perseguição. */
        public double ganho = 0.25;
        /** Tamanho físico da esfera. */
        public double raioCorpo = 1.2;

        public Param copia() {
            Param c = new Param();
            c.raioTriangulo = raioTriangulo;
            c.inclinacaoGraus = inclinacaoGraus;
            c.periodoVarreduraS = periodoVarreduraS;
            c.periodoGiroS = periodoGiroS;
            c.pontoS = pontoS;
            c.comprimentoPonto = comprimentoPonto;
            c.alturaPonto = alturaPonto;
            c.velMax = velMax;
            c.giroGrausS = giroGrausS;
            c.aceleracaoBps2 = aceleracaoBps2;
            c.ganho = ganho;
            c.raioCorpo = raioCorpo;
            return c;
        }
    }

    /** Piso da velocidade do alvo na costura: abaixo disto a esfera pararia no vértice. */
    public static final double VEL_MIN_COSTURA = 0.12;

    private Param p;
    private Limites lim;
    /** Fase inicial sorteada da semente: cada trio gira numa posição do ciclo. */
    private final double fase0;
    /** Sentido do giro do triângulo (+1 ou -1), sorteado da semente. */
    private final double sentido;
    private double cx;
    private double cy;
    private double cz;

    private final Corpo[] corpos = new Corpo[3];
    private final Movimento[] membros = new Movimento[3];
    /** Estado de cada esfera: costurando, em estocada ou fora. */
    private final byte[] estado = new byte[3];
    /** Predador de cada esfera, criado na primeira estocada. */
    private final Predador[] estocada = new Predador[3];
    private ParamPredador paramEstocada = ParamPredador.estocadaFiandeira();

    /** O ponto que a esfera segue. */
    private final double[] s = new double[3];
    /** Segunda amostra do ponto, num instante vizinho: dá a velocidade do alvo. */
    private final double[] s2 = new double[3];

    public TrioFiandeira(Param param, long semente, double x, double y, double z) {
        // Multiplying and folding the high bits spreads the seed over all 64 bits before the phase
        // and the direction are taken from it.
        long h = semente * -4417276706812531889L;
        h ^= h >>> 29;
        // The top 53 bits times 2^-53 give a value in [0, 1), so fase0 is always in [0, 2π).
        this.fase0 = (h >>> 11) * (1.0 / (1L << 53)) * 2.0 * Math.PI;
        // Bit 1 of the mixed seed picks the turning direction.
        this.sentido = ((h & 2L) == 0L) ? 1.0 : -1.0;
        // Parameters and centre must be set before ponto is sampled below, because ponto reads p
        // and the centre.
        parametros(param);
        centro(x, y, z);
        for (int k = 0; k < 3; k++) {
            ponto(k, 0.0, s);
            Corpo c = new Corpo(s[0], s[1], s[2]);
            c.raio = param.raioCorpo;
            // O corpo nasce já indo para onde o ponto o leva.
            ponto(k, 0.05, s2);
            c.colocar(s[0], s[1], s[2], s2[0] - s[0], s2[1] - s[1], s2[2] - s[2], 0.0);
            corpos[k] = c;
            membros[k] = new Membro(k);
        }
    }

    public void parametros(Param novo) {
        this.p = novo;
        // The speed cap never goes above 1.5. A velMax of 2.0 is passed as 1.5.
        this.lim = Limites.de(0.3, Math.min(1.5, novo.velMax), novo.giroGrausS, novo.aceleracaoBps2);
        for (Corpo c : corpos) {
            // The constructor calls this before the bodies exist, so the entries can still be
            // null.
            if (c != null) c.raio = novo.raioCorpo;
        }
    }

    public void centro(double x, double y, double z) {
        this.cx = x;
        this.cy = y;
        this.cz = z;
    }

    public Movimento membro(int k) { return membros[k]; }
    public Corpo corpo(int k) { return corpos[k]; }

    /** Tira a esfera k do trio de vez. */
    public void remover(int k) {
        if (k >= 0 && k < 3) {
            // Removal is permanent. Nothing sets a removed sphere back, and estocar refuses it. An
            // out-of-range k is ignored.
            estado[k] = FORA;
        }
    }

    public boolean viva(int k) {
        return k >= 0 && k < 3 && estado[k] != FORA;
    }

    /** Se nenhuma das três esferas foi removida. */
    public boolean redeInteira() {
        return estado[0] != FORA && estado[1] != FORA && estado[2] != FORA;
    }

    /**
     * Lança a esfera k numa estocada contra (x, y, z), partindo de onde ela está. Só vale para uma
     * esfera que está costurando, e só se o predador aceitar atacar já.
     */
    public boolean estocar(int k, double x, double y, double z, Contexto ctx) {
        if (k < 0 || k >= 3 || estado[k] != COSTURA) return false;
        // Each sphere's predator is created once and reused on later lunges.
        if (estocada[k] == null) {
            estocada[k] = new Predador(corpos[k], paramEstocada);
        }
        Predador m = estocada[k];
        m.alvo(x, y, z);
        // Home is reset on every lunge to wherever the sphere is now.
        m.casa(corpos[k].x, corpos[k].y, corpos[k].z);
        // On refusal the state stays COSTURA. The target and home just set still remain on the
        // predator.
        if (!m.atacarJa(ctx)) return false;
        estado[k] = ESTOCADA;
        return true;
    }

    public Predador estocada(int k) {
        return k >= 0 && k < 3 ? estocada[k] : null;
    }

    /** Vértice k do triângulo girante no instante t. */
    public void vertice(int k, double t, double[] out3) {
        double[] e = base(t);
        // The vertices sit 120° apart, and the triangle turns once per periodoGiroS (floored at 1
        // s). With 60 s, t = 15 adds a quarter turn. ponto repeats this angle and must stay in
        // step with it.
        double th = (2 * Math.PI * k) / 3.0
                + sentido * (2 * Math.PI * t) / Math.max(1.0, p.periodoGiroS) + fase0;
        double c = Math.cos(th), sn = Math.sin(th);
        out3[0] = cx + p.raioTriangulo * (c * e[0] + sn * e[3]);
        out3[1] = cy + p.raioTriangulo * (c * e[1] + sn * e[4]);
        out3[2] = cz + p.raioTriangulo * (c * e[2] + sn * e[5]);
    }

    /**
     * Ponto da esfera k no instante t: o vértice girante, mais um vai-e-vem ao longo da tangente e
     * um sobe-desce ao longo da normal do plano.
     */
    public void ponto(int k, double t, double[] out3) {
        double[] e = base(t);
        double th = (2 * Math.PI * k) / 3.0
                + sentido * (2 * Math.PI * t) / Math.max(1.0, p.periodoGiroS) + fase0;
        double c = Math.cos(th), sn = Math.sin(th);
        double vx = cx + p.raioTriangulo * (c * e[0] + sn * e[3]);
        double vy = cy + p.raioTriangulo * (c * e[1] + sn * e[4]);
        double vz = cz + p.raioTriangulo * (c * e[2] + sn * e[5]);
        // This is the derivative of the radius direction. Because the base is orthonormal, it is a
        // unit vector in the plane, perpendicular to the radius.
        double dtx = -sn * e[0] + c * e[3];
        double dty = -sn * e[1] + c * e[4];
        double dtz = -sn * e[2] + c * e[5];
        // u counts points elapsed, with pontoS floored at 0.2 s. The k/3 term staggers the three
        // spheres by a third of a point each.
        double u = t / Math.max(0.2, p.pontoS) + k / 3.0;
        // frac is the position within a four-point cycle. It is always in [0, 1), even for
        // negative u.
        double frac = u / 4.0 - Math.floor(u / 4.0);
        // This is a triangle wave from -0.5 to 0.5 and back. frac 0 gives -0.5, 0.25 gives 0, 0.5
        // gives 0.5, and 0.75 gives 0 again. With comprimentoPonto 6 the offset swings ±3 blocks.
        double tri = frac < 0.5 ? -0.5 + 2.0 * frac : 1.5 - 2.0 * frac;
        double ao = p.comprimentoPonto * tri;
        // The sine has a period of two points, so the sphere rises and falls twice per four-point
        // cycle with amplitude alturaPonto.
        double up = p.alturaPonto * Math.sin(Math.PI * u);
        out3[0] = vx + dtx * ao + e[6] * up;
        out3[1] = vy + dty * ao + e[7] * up;
        out3[2] = vz + dtz * ao + e[8] * up;
    }

    /** Base ortonormal do plano: e[0..2] e e[3..5] no plano, e[6..8] = normal. */
    private double[] base(double t) {
        double[] n = new double[3];
        normal(t, n);
        // This removes the normal's part from the x axis. al equals sqrt(1 - n[0]²) and is zero
        // only when the normal lies along x, which normal() can reach only at 90° inclination.
        double ax = 1 - n[0] * n[0], ay = -n[0] * n[1], az = -n[0] * n[2];
        double al = Math.sqrt(ax * ax + ay * ay + az * az);
        ax /= al; ay /= al; az /= al;
        // The cross product normal × a is a unit vector perpendicular to both, which completes the
        // base.
        double bx = n[1] * az - n[2] * ay;
        double by = n[2] * ax - n[0] * az;
        double bz = n[0] * ay - n[1] * ax;
        return new double[] { ax, ay, az, bx, by, bz, n[0], n[1], n[2] };
    }

    /** O alvo anda com o ponto no tempo e a esfera o persegue; a estocada segue o seu predador. */
    @Override
    public void passo(Contexto ctx) {
        // Time is in seconds at 20 steps per second, so dt is one step.
        double t = ctx.passo / 20.0;
        double dt = 0.05;
        for (int k = 0; k < 3; k++) {
            // A removed sphere is no longer moved, and its body stays as it last was.
            if (estado[k] == FORA) continue;
            Corpo c = corpos[k];
            if (estado[k] == ESTOCADA) {
                // Ao voltar, rondar ou espreitar, a estocada acabou e a esfera volta à costura.
                Predador m = estocada[k];
                m.passo(ctx);
                Predador.Estado e = m.estado();
                // Any of these three states ends the lunge. semAlvo clears the target before the
                // sphere rejoins the seam.
                if (e == Predador.Estado.VOLTA || e == Predador.Estado.RONDA || e == Predador.Estado.ESPREITA) {
                    m.semAlvo();
                    estado[k] = COSTURA;
                }
                // A lunging sphere is never pulled toward its seam point in the same step,
                // including the step that ends the lunge.
                continue;
            }
            // Two samples one step apart give the target's speed in blocks per step.
            ponto(k, t + dt, s);
            ponto(k, t, s2);
            double vAlvo = Math.sqrt((s[0]-s2[0])*(s[0]-s2[0]) + (s[1]-s2[1])*(s[1]-s2[1]) + (s[2]-s2[2])*(s[2]-s2[2]));
            // O piso na velocidade do alvo evita que a esfera pouse no vértice.
            c.perseguir(s[0], s[1], s[2], Math.max(vAlvo, VEL_MIN_COSTURA), p.ganho, lim, ctx);
        }
    }

    /** Normal do plano: um vetor inclinado que varre um cone com o tempo. */
    public void normal(double t, double[] o) {
        double a = Math.toRadians(p.inclinacaoGraus);
        // The normal sweeps a cone of half-angle inclinacaoGraus around the vertical, once per
        // periodoVarreduraS (floored at 1 s). At 55° its vertical component is cos 55° ≈ 0.57.
        double b = (2 * Math.PI * t) / Math.max(1.0, p.periodoVarreduraS) + fase0;
        o[0] = Math.sin(a) * Math.cos(b);
        o[1] = Math.cos(a);
        o[2] = Math.sin(a) * Math.sin(b);
    }

    /** Uma esfera do trio, vista como {@link Movimento}. */
    private final class Membro implements Movimento {
        private final int k;

        Membro(int k) {
            this.k = k;
        }

        @Override
        public void passo(Contexto ctx) {
            /* o grupo a move; a esfera sozinha não faz nada */
        }

        @Override
        public Corpo corpo() {
            return corpos[k];
        }

        @Override
        public Movimento.Grupo grupo() {
            return TrioFiandeira.this;
        }
    }
}
