package com.dragonminez.champions.colheita.amanhecer;

/**
 * Matemática pura e sem estado do combate final (AMANHECER). Tudo que depende só do
 * tempo (+ variação por índice) mora aqui. Não toca em mc.* nem em java.* de IO.
 */
public final class AmSugaCalc {

    public static final double CRESCE = 0.6;
    public static final double FECHA = 0.18;
    public static final double GIRO_BASE = 0.55;
    public static final double GIRO_SUGA = 2.4;

    // layout do buffer de saída de pedra()/lanterna()
    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;
    public static final int LADO = 3;
    public static final int ALTO = 4;
    public static final int GX = 5;
    public static final int GY = 6;
    public static final int GZ = 7;
    public static final int U = 8;
    public static final int E = 9;
    public static final int RX = 10;
    public static final int RY = 11;
    public static final int RZ = 12;
    /**
     * Output buffers for pedra()/lanterna() need at least this many slots.
     */
    public static final int CAMPOS = 13;

    /** atraso (em u) da posição anterior usada para o rastro. */
    public static final double RABO = 0.07;

    private AmSugaCalc() {
    }


    /** clamp escalar. */
    static double clamp(double v, double a, double b) {
        return v < a ? a : (v > b ? b : v);
    }

    /** smoothstep cúbico clássico. Clampa x em [0,1]. */
    public static double ss(double x) {
        x = clamp(x, 0, 1);
        return x * x * (3 - 2 * x);
    }

    /** ease-out cúbico: abrir rápido e travar. Clampa em [0,1]. */
    public static double eout(double x) {
        x = clamp(x, 0, 1);
        return 1 - (1 - x) * (1 - x) * (1 - x);
    }

    /** ease-in cúbico: fechar acelerando. Clampa em [0,1]. */
    public static double ein(double x) {
        x = clamp(x, 0, 1);
        return x * x * x;
    }


    /** fração positiva ∈ [0,1). */
    static double frac(double v) {
        // Negative inputs stay in [0,1), for example frac(−0.25) = 0.75.
        return v - Math.floor(v);
    }


    /**
     * abertura: antes do pico sobe suavemente (ss) de 0 até 0.18 a partir do início;
     * a partir do pico segue eout ao longo de 0.5.
     *
     * @param t      tempo
     * @param inicio início da abertura
     * @param pico   instante do pico
     */
    public static double abertura(double t, double inicio, double pico) {
        return t >= pico
                ? eout((t - pico) / 0.5)
                : 0.18 * ss((t - inicio) / Math.max(0.5, pico - inicio));
    }

    /**
     * curva de ESCALA global: 0 fora de (bote, cut), cresce (eout) a partir do BOTE e
     * some nos últimos 0.18 antes do CUT.
     */
    public static double escala(double t, double bote, double cut) {
        if (t <= bote || t >= cut) {
            return 0;
        }
        // cresce rápido, mantém, some nos últimos 0.18
        return eout((t - bote) / 0.6) * (1 - ss((t - (cut - 0.18)) / 0.18));
    }

    /**
     * tamanhos dos CLARÕES: {@code [bloco, névoa]}; o size e o mul multiplicam.
     */
    public static void raios(double size, double pre, double mul, double[] out) {
        out[0] = size * 1.55 * mul;
        // Névoa spans 0.12–0.82 of size depending on pre, while bloco ignores pre.
        out[1] = size * (0.12 + 0.7 * clamp(pre, 0, 1)) * mul;
    }


    /**
     * rampa de subida da sucção: 0.6 do intervalo, no mínimo 0.3.
     */
    static double rampa(double s, double a) {
        return Math.max(0.3, (a - s) * 0.6);
    }

    /**
     * giro: giro base desde {@code inicio} + integral da aceleração da sucção
     * (acelera ao longo da rampa, constante depois).
     */
    public static double giro(double t, double inicio, double s, double a) {
        double sobre = Math.max(0, t - inicio);
        // giro() and succao() use the same rampa(), so speed reaches its maximum exactly when
        // succao reaches 1.
        double rampa = rampa(s, a);
        double wup = t - s;
        // This is the integral of a spin speed that rises linearly over the ramp and then stays
        // constant. wup²/(2·rampa) and rampa/2 + (wup − rampa) meet at wup = rampa, so the angle
        // has no jump. For example, with s=10 and a=12, rampa=1.2, and at t=10.6 the suction part
        // is 2.4·0.36/2.4 = 0.36.
        return 0.55 * sobre + 2.4 * (wup <= 0 ? 0 : (wup < rampa ? wup * wup / (2 * rampa) : rampa / 2 + (wup - rampa)));
    }

    /**
     * SUCÇÃO: sobe de 0 a 1 ao longo da mesma rampa do giro.
     */
    public static double succao(double t, double s, double a) {
        return clamp((t - s) / rampa(s, a), 0, 1);
    }

    /**
     * batida da música; bpm padrão 140 quando não positivo.
     */
    public static double batida(double c, double bpm) {
        // sin^6 with the negative half clamped gives one sharp peak every 120/bpm units of c. At
        // 140 that is about 0.857.
        return Math.pow(Math.max(0, Math.sin(c * Math.PI * (bpm <= 0 ? 140 : bpm) / 60)), 6);
    }


    /**
     * canto de um quadrado girado.
     *
     * @param i quadrante (0,0)(1,0)(1,1)(0,1) relativo ao centro
     * @param r raio
     * @param a ângulo de giro
     */
    public static void canto(int i, double r, double a, double[] out) {
        double sx = i == 1 || i == 2 ? 1 : -1;
        double sy = i >= 2 ? 1 : -1;
        double ca = Math.cos(a);
        double sa = Math.sin(a);
        // Corners lie at r·√2 from the centre, and i=0..3 goes around counter-clockwise. For
        // example, i=2, r=1, a=0 gives (1,1).
        out[0] = r * (sx * ca - sy * sa);
        out[1] = r * (sx * sa + sy * ca);
    }


    /**
     * vórtice: roseta + espirais em coordenadas logarítmicas, limitado a um anel
     * interno do disco unitário.
     *
     * @param x coordenada normalizada
     * @param y coordenada normalizada
     * @return ∈ [0,1]; 0 fora do disco unitário
     */
    public static double vortice(double x, double y) {
        double w = Math.hypot(x, y);
        if (w >= 1.0) {
            return 0;
        }
        double ang = Math.atan2(y, x);
        // The +0.08 keeps the log finite at the centre, where w=0 gives log 0.08.
        double rr = Math.log(w + 0.08);
        double rose = 0.5 + 0.5 * Math.cos(4 * (ang + rr * 2.2));      // ROSETA
        double espiral = 0.5 + 0.5 * Math.cos(9 * (ang - rr * 1.3));   // ESPIRAIS
        // This window rises over w 0.05–0.30 and fades over 0.58–1.0.
        double dentro = ss((w - 0.05) / 0.25) * (1 - ss((w - 0.58) / 0.42));
        return clamp(dentro * (0.8 * Math.pow(rose, 2.2) + 0.2 * Math.pow(espiral, 3.0) * ss((w - 0.2) / 0.25)), 0, 1);
    }

    /**
     * anel perto da borda (raio 0.86), modulado pelo ângulo, que some na borda.
     */
    public static double anel(double x, double y) {
        double w = Math.hypot(x, y);
        if (w >= 1.0) {
            return 0;
        }
        double ang = Math.atan2(y, x);
        double d = (w - 0.86) / 0.05;
        double heat = (0.55 + 0.45 * Math.cos(5 * ang + 1.3) * Math.cos(3 * ang - 0.4));
        double c = Math.exp(-d * d) * heat + 0.30 * Math.exp(-((w - 0.86) / 0.16) * ((w - 0.86) / 0.16));
        return clamp(c * (1 - ss((w - 0.93) / 0.07)), 0, 1);
    }

    /**
     * garganta: 1 no centro, cai suavemente a partir de metade do raio até 0 na borda.
     */
    public static double garganta(double x, double y) {
        double dist = Math.hypot(x, y);
        return dist >= 1.0 ? 0 : 1 - ss((dist - 0.5) / 0.5);
    }


    /**
     * brasas: giram em espiral rumo ao centro, afinam e morrem.
     * {@code out} = x, y, brilho, tamanho.
     *
     * @param i     índice
     * @param time  tempo seg.
     * @param drive tensão
     */
    public static void brasa(int i, double time, double drive, double[] out) {
        drive = clamp(drive, 0, 1);
        // frações estáveis por brasa
        double f0 = hash(i, 11);
        double f1 = hash(i, 12);
        double f2 = hash(i, 13);
        double f3 = hash(i, 14);
        // The period spans 1.33–2.47 at drive 0 and 0.7–1.3 at drive 1.
        double ciclo = (1.9 - 0.9 * drive) * (0.7 + 0.6 * f0);        // brasas mais rápidas com a tensão
        double ph = frac(time / ciclo + f1);
        // The radius goes from 1 at ph=0 down to 0.02 as ph→1, so each brasa spirals almost into
        // the centre.
        double vida = 1 - 0.9 * ein(ph) - 0.08 * ph;
        double esp = f2 * 3.141592653589793 * 2 + ph * (1.6 + 2.2 * drive);
        out[0] = Math.cos(esp) * vida;
        out[1] = Math.sin(esp) * vida;
        // sin(π·ph) is 0 at both ends of the cycle, so the jump when frac() wraps cannot be seen.
        out[2] = Math.sin(3.141592653589793 * ph) * (0.6 + 0.4 * Math.sin(time * (15 + 9 * f3) + i));   // afina e morre
        out[3] = 0.012 + 0.02 * f3;
    }

    /**
     * hash determinístico por par, sem estado: 0 ≤ h < 1.
     */
    public static double hash(int k, int salt) {
        // Java int multiplication wraps on overflow, and `*` binds tighter than `^`, so this is
        // ((k+1)·C1) ^ ((salt+7)·C2). The same (k, salt) always gives the same value.
        int x = (k + 1) * 668265263 ^ (salt + 7) * 1274126177;
        x = (x ^ x >>> 13) * 1274126177;
        x = x ^ x >>> 16;
        // The mask reads x as unsigned 0..2³²−1, and dividing by 2³² keeps the result in [0,1),
        // never 1.
        return (x & 0xFFFFFFFFL) / 4294967296.0;
    }


    /** razão do PUXÃO para a câmera: (d − pull)/d, com pull limitado a metade de d. */
    public static double puxarParaCamera(double d, double puxar) {
        // The result is never below 0.5. For example, d=10 with puxar=3 gives 0.7, and puxar=8
        // gives 0.5.
        return d <= 0.001 || puxar <= 0 ? 1 : 1 - Math.min(puxar, d * 0.5) / d;
    }


    /** 1 sobre [0,0.85], caindo até 0 em t=1. */
    public static double some(double t) {
        // At t=0.925 the value is 0.5.
        return 1 - ss((t - 0.85) / 0.15);
    }

    /** posição de uma pedra no instante u: espalhada em volta, converge ao bloco. */
    static void pedraEm(int i, double u, double[] bl, double[] q, int o) {
        AmAboboraCalc.Sorte s = new AmAboboraCalc.Sorte(45248L + i * 7L);
        // os dois primeiros sorteios são o atraso e a duração, usados em pedra()
        s.next();
        s.next();
        double ang = s.next() * 6.283;                // ângulo de espalhar fixo por pedra
        double raio = 16 + s.next() * 54;
        double ad = Math.pow(u, 2.3);                                // parte devagar e ACELERA
        double spin = ang + u * (6 + s.next() * 3);
        double mag = raio * (1 - ad) * (1 - 0.15 * u);                // espalha e depois afunila
        q[o + 0] = Math.cos(spin) * mag + bl[0] * ad;
        // x and z reach bl exactly at u=1, while y keeps the sin(5)·2.2 wobble.
        q[o + 1] = 0.5 + (bl[1] - 0.5) * ad + Math.sin(u * 5) * 2.2;
        q[o + 2] = 32 + Math.sin(spin) * mag * 0.9 + (bl[2] - 32) * ad;
    }

    /**
     * instante de uma pedra: retorna true se está ativa (escreve em q) ou false fora
     * do seu intervalo. q[0..2]=pos, q[3]=lado, q[4]=alto, q[5..7]=giro,
     * q[8]=u, q[9]=ad, q[10..12]=posição anterior (rastro).
     */
    public static boolean pedra(int i, double now, double[] bl, double[] q) {
        // Same seed as pedraEm(), so the order of next() calls is shared. Draws 1–2 are delay and
        // duration, 3–5 belong to pedraEm(), and 6–10 are lado, three spin rates and alto. Adding
        // a draw in pedraEm() shifts every draw after it here.
        AmAboboraCalc.Sorte s = new AmAboboraCalc.Sorte(45248L + i * 7L);
        double delay = 16.7 + s.next() * 2.5;
        double u = (now - delay) / (1.1 + s.next() * 1.5);                      // espalhadas, uma por uma
        // Both ends are excluded. The duration is at least 1.1, so the division is never by zero.
        if (u <= 0 || u >= 1) {
            return false;
        }
        // sorteios consumidos por pedraEm()
        s.next();
        s.next();
        s.next();
        double ad = Math.pow(u, 2.3);                                              // parte devagar e ACELERA
        double pulsoo = some(u);
        double lado = (0.5 + s.next() * 1.5) * (1 - 0.6 * ad) * pulsoo;
        pedraEm(i, u, bl, q, 0);
        q[3] = lado;
        q[5] = now * (2.0 + s.next() * 4.0);
        q[6] = now * (1.5 + s.next() * 3.0) + i;
        q[7] = now * (2.0 + s.next() * 2.0);
        // altura como FRAÇÃO do lado, sorteada por pedra
        q[4] = lado * (0.6 + s.next() * 0.7);
        q[8] = u;
        q[9] = ad;
        // This is the trail point, 0.07 earlier (the value of RABO), clamped at u=0. It writes
        // q[10..12] using the same draws, so it follows the same path.
        pedraEm(i, Math.max(0, u - 0.07), bl, q, 10);
        return true;
    }

    /** posição de uma lanterna no instante u; retorna o ângulo de espalhar. */
    static double lanternaEm(int i, double u, double[] bl, double[] q, int o) {
        AmAboboraCalc.Sorte s = new AmAboboraCalc.Sorte(45504L + i * 11L);
        // os dois primeiros sorteios são o atraso e a duração, usados em lanterna()
        s.next();
        s.next();
        double ph = s.next() * 6.283;
        double raio = 22 + s.next() * 44;
        double v = u * u;                                          // SOBE devagar e ACELERA
        double spin = ph + u * (5 + s.next() * 3);
        double mag = raio * (1 - v);
        q[o + 0] = Math.cos(spin) * mag + bl[0] * v;
        // At u=1 the height is bl[1] − 3 plus 0–16 drawn per lanterna.
        q[o + 1] = 9 + s.next() * 16 + (bl[1] - 12) * v;
        q[o + 2] = 32 + Math.sin(spin) * mag + (bl[2] - 32) * v;
        return spin;
    }

    /** instante de uma lanterna: retorna true se está ativa (escreve em q). */
    public static boolean lanterna(int i, double now, double[] bl, double[] q) {
        AmAboboraCalc.Sorte s = new AmAboboraCalc.Sorte(45504L + i * 11L);
        double delay = 16.6 + s.next() * 2.6;
        double u = (now - delay) / (1.3 + s.next() * 1.2);
        if (u <= 0 || u >= 1) {
            return false;
        }
        double v = u * u;
        double pulsoo = 0.95 * (1 - 0.5 * v) * some(u);
        // For lanternas, the GY slot holds the spread angle from lanternaEm(). q[5] and q[7] hold
        // sway, not spin rates.
        q[6] = lanternaEm(i, u, bl, q, 0);
        q[3] = pulsoo;
        q[4] = pulsoo;
        q[5] = Math.sin(now * 3.0 + i) * 0.6;
        q[7] = Math.cos(now * 2.4 + i) * 0.6;
        q[8] = u;
        q[9] = v;
        lanternaEm(i, Math.max(0, u - 0.07), bl, q, 10);
        return true;
    }


    /**
     * escolhe um tipo entre {@code base}: {@code ⌊t · base⌋}, limitado ao último.
     *
     * @param t    ∈ [0,1]
     * @param base quantidade de tipos
     * @return tipo ∈ [0, base − 1], ou 0 se base ≤ 0
     */
    public static int tipo(double t, int base) {
        // t=1 would floor to base, so it is capped. With base=4, t=0.5 gives 2 and t=1 gives 3.
        return base <= 0 ? 0 : (int) Math.min(base - 1, Math.floor(clamp(t, 0, 1) * base));
    }


    /** matriz de rotação Rx·Ry·Rz (linha a linha em out[0..8]). */
    public static void euler(double ax, double ay, double az, double[] out) {
        double cx = Math.cos(ax);
        double sx = Math.sin(ax);
        double cy = Math.cos(ay);
        double sy = Math.sin(ay);
        double cz = Math.cos(az);
        double sz = Math.sin(az);
        double a = cx * cz;
        double b = cx * sz;
        double c = sx * cz;
        double e = sx * sz;
        double m00 = cy * cz;
        double m01 = -cy * sz;
        double m02 = sy;
        double m10 = b + c * sy;
        double m11 = a - e * sy;
        double m12 = -sx * cy;
        double m20 = e - a * sy;
        double m21 = c + b * sy;
        double m22 = cx * cy;
        out[0] = m00;
        out[1] = m01;
        out[2] = m02;
        out[3] = m10;
        out[4] = m11;
        out[5] = m12;
        out[6] = m20;
        out[7] = m21;
        out[8] = m22;
    }


    /**
     * leva a base [right][up][dir] para o mundo: nega dir e gira right/dir no plano
     * horizontal por (x, y). Muta {@code v} in-place.
     */
    public static void paraMundo(final double[] v, final double x, final double y) {
        for (int i = 0; i < 3; i++) {
            final double r = v[0 + i];
            final double u = v[3 + i];
            // dir (negada)
            final double d = -v[6 + i];
            // Each i reads r, u and d before writing, so updating v in place is correct. Computing
            // a row from an already overwritten row would mix old and new values.
            v[0 + i] = -y * r + x * d;
            v[3 + i] = u;
            v[6 + i] = x * r + y * d;
        }
    }

    /**
     * luz direcional fixa por face: {@code min(1, 0.4 + 0.6·(max(0,N̂·L1) + max(0,N̂·L2)))},
     * L1=normalize(0.2,1,−0.7), L2=normalize(−0.2,1,0.7).
     */
    public static double luzFace(double x, double y, double z) {
        final double ln = Math.sqrt(x * x + y * y + z * z);
        if (ln < 1.0e-9) {
            // A degenerate normal receives only the ambient term.
            return 0.4;
        }
        final double nx = x / ln;
        final double ny = y / ln;
        final double nz = z / ln;
        // 1.53 = 0.2² + 1² + 0.7² is the squared length of both light vectors. A normal pointing
        // straight up gives 0.4 + 0.6·1.62, which clamps to 1.
        final double s = 1.0 / Math.sqrt(1.53);
        final double d1 = Math.max(0.0, (0.2 * nx + 1.0 * ny + -0.7 * nz) * s);
        final double d2 = Math.max(0.0, (-0.2 * nx + 1.0 * ny + 0.7 * nz) * s);
        return Math.min(1.0, 0.4 + 0.6 * (d1 + d2));
    }

    /** cull: a face de normal (nx,ny,nz) é visível se aponta pra câmera, ou seja (n·v<0). */
    public static boolean faceVisivel(double vx, double vy, double vz, double nx, double ny, double nz) {
        // A dot product of 0 (edge-on) counts as hidden.
        return vx * nx + vy * ny + vz * nz < 0;
    }


    /** fator de lente: {@code ss((t−start)/width)}. */
    public static double fatorLente(double t, double start, double width) {
        // A width ≤ 0 turns this into a step at start instead of dividing by zero.
        return ss((t - start) / Math.max(1.0e-6, width));
    }
}
