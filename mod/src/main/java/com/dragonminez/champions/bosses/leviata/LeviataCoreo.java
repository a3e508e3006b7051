package com.dragonminez.champions.bosses.leviata;

/**
 * Coreografia do Leviatã: dado o programa em curso (o golpe ou a transição), o relógio da
 * coreografia e a mira, diz onde o corpo está, para onde olha, que clipe toca e quanto a boca abre.
 * O servidor e os clientes rodam a mesma conta com os mesmos números (o servidor manda o programa;
 * o cliente o repete contra o relógio suavizado), então as caixas de golpe e o desenho concordam.
 *
 * <p>Programas: 0 parado, 1 feixe, 2 varredura, 3 mão, 4 grito, 5 mergulho (estação 0 → 1), 6 bote,
 * 7 cauda, 8 chuva, 9 subida (estação 1 → 2), 10 sopro, 11 presas, 12 guarda aberta, 13 chegada,
 * 14 golpe conjunto. Tempos em segundos a partir de {@code t0}; {@code aviso} é quando o golpe sai,
 * {@code fica} quanto ele segura e {@code tf} quanto dura a mistura a partir da pose anterior.
 *
 * <p>Tudo é no espaço do rig (antes do {@link LeviataMapa}): x para leste, z para o sul, y para cima,
 * o chão da arena em y = 4.
 */
public final class LeviataCoreo {

    /** Centro da arena (o olhar volta para cá sem alvo). */
    public static final double[] CENTRO = {0.0, 4.0, 0.0};
    /** Onde o corpo se assenta na estação 0: a borda norte, saindo do abismo. */
    public static final double[] CHEFE = {-5.0, 36.0, -72.0};
    /** Para onde o corpo olha sem alvo. */
    public static final double[] OLHA = {0.0, 10.0, 0.0};
    /** Estação 1: a borda leste (o bote sai daqui). */
    public static final double[] LESTE = {96.0, 30.0, 2.0};
    /** Estação 2: o alto da borda norte (o bote sai daqui). */
    public static final double[] TOPO_F3 = {-5.0, 64.0, -88.0};
    /** Pivô da varrida da cauda (o arco de 62 a 124 blocos gira em volta dele). */
    public static final double[] PIV_CAUDA = {77.0, 4.0, -46.0};

    /** Duração da chegada (programa 13), do mergulho (5) e da subida (9). */
    public static final double CHEGADA_S = 15.2;
    public static final double MERGULHO_S = 7.48;
    public static final double SUBIDA_S = 3.96;
    /** No mergulho: quando o corpo bate na água, quando some e quando volta a aparecer no leste. */
    public static final double MERGULHO_BATE = 2.2;
    public static final double MERGULHO_SOME = 2.6;
    public static final double MERGULHO_VOLTA = 5.0;
    /** Na chegada: o corpo fica escondido até aqui e termina de subir aqui. */
    public static final double CHEGADA_APARECE = 1.0;
    public static final double CHEGADA_SOBE = 9.0;
    /** No golpe conjunto: carga de 7,7 s mais o voo da lança de 1,16 s, e então o corpo estoura. */
    public static final double CONJUNTO_ESTOURO = 7.7 + 1.16;
    /** Bote: o avanço leva 0,7 s e a volta 1,2 s. */
    public static final double BOTE_AVANCO = 0.7;
    public static final double BOTE_VOLTA = 1.2;
    /** Profundidade do mergulho. */
    private static final double FUNDO = 70.0;

    /** A saída de uma avaliação. */
    public static final class Saida {
        /** Posição da base do corpo e direção (unitária) para onde ele aponta. */
        public double x, y, z;
        public double fx, fy = 0.0, fz = 1.0;
        /** Clipe: 0 ameaçar, 1 revelar; e o tempo dentro dele. */
        public int clipe;
        public double tClipe = LeviataRig.V1;
        /** Mistura rumo à pose de ataque (0..1). */
        public double boca;
        /** Abertura das mandíbulas (-1..1) e tremor (0..1). */
        public double abre, treme;
        /** Quanto a vida ociosa é contida por um movimento especial (0..1). */
        public double kEsp;
        /** Relógio visual contínuo e máscara da vida ociosa (0..1). */
        public double tv, vida = 1.0;
        /** Corpo fora de cena. */
        public boolean oculto;
        /** Segundos desde o estouro; negativo sem estouro. */
        public double quebra = -1.0;
        /** Programa avaliado e tempo dentro dele. */
        public int programa;
        public double t;
    }

    private long seq = -1L;
    private int programa;
    private int estacao;
    private int param;
    private double t0;
    private double aviso = 1.0;
    private double fica;
    private double miraX = CENTRO[0], miraY = CENTRO[1], miraZ = CENTRO[2];
    private double tf;

    private double olharX = CENTRO[0], olharY = CENTRO[1], olharZ = CENTRO[2], olharK;

    private int programaAnterior;
    private double t0Anterior = Double.NEGATIVE_INFINITY;
    private double avisoAnterior = 1.0;
    private double miraXAnterior = CENTRO[0], miraYAnterior = CENTRO[1], miraZAnterior = CENTRO[2];

    private double ultimoRelogio = Double.NaN;
    /** Última pose avaliada, e a pose de onde o programa atual parte (a mistura de tf). */
    private final double[] ultima = new double[6];
    private final double[] partida = new double[6];
    private boolean temUltima, temPartida;

    // --- contas -----------------------------------------------------------------------------

    public static double sat(double u) {
        return u < 0.0 ? 0.0 : u > 1.0 ? 1.0 : u;
    }

    /** Smoothstep de 0 a 1. */
    public static double su(double u) {
        u = sat(u);
        return u * u * (3.0 - 2.0 * u);
    }

    /** Smoothstep entre a0 e a1 (a0 != a1). */
    public static double ss(double a0, double a1, double x) {
        return su((x - a0) / (a1 - a0));
    }

    public static double lerp(double a, double b, double k) {
        return a + (b - a) * k;
    }

    /** Ease-in cúbica. */
    public static double ein(double u) {
        u = sat(u);
        return u * u * u;
    }

    private static double eout(double u) {
        double q = 1.0 - sat(u);
        return 1.0 - q * q * q;
    }

    /**
     * Quando o bote acaba: o avanço, a espera na ponta (fica além do primeiro segundo) e a volta.
     * Example: aviso 1.5 and fica 2 give 1.5 + 0.7 + 1 + 1.2 = 4.4.
     */
    public static double fimBote(double aviso, double fica) {
        return aviso + BOTE_AVANCO + Math.max(0.0, fica - 1.0) + BOTE_VOLTA;
    }

    /** A saída pede o rig (mão e cauda mexem ossos além do clipe). */
    public static boolean usaRig(Saida s) {
        return (s.programa == 3 || s.programa == 7) && !s.oculto && s.quebra < 0.0 && s.kEsp > 0.0;
    }

    // --- estado -----------------------------------------------------------------------------

    /**
     * Põe um programa. Um {@code seq} novo guarda o anterior (os efeitos dele terminam sozinhos) e
     * parte da última pose avaliada; o mesmo {@code seq} só ajusta aviso, fica e mira.
     */
    public void definir(long seq, int programa, int estacao, int param, double t0, double aviso, double fica,
                        double x, double y, double z, double tf) {
        if (seq != this.seq) {
            this.programaAnterior = this.programa;
            this.t0Anterior = this.t0;
            this.avisoAnterior = this.aviso;
            this.miraXAnterior = this.miraX;
            this.miraYAnterior = this.miraY;
            this.miraZAnterior = this.miraZ;
            this.temPartida = this.temUltima;
            System.arraycopy(this.ultima, 0, this.partida, 0, 6);
            this.tf = Math.max(0.0, tf);
        }
        this.seq = seq;
        this.programa = programa;
        this.estacao = Math.max(0, Math.min(2, estacao));
        this.param = param;
        this.t0 = t0;
        this.aviso = aviso;
        this.fica = fica;
        this.miraX = x;
        this.miraY = y;
        this.miraZ = z;
    }

    /** Para onde olhar quando parado; {@code ok} 0 volta ao centro, 1 olha de todo. */
    public void olhar(double ox, double oy, double oz, double ok) {
        this.olharX = ox;
        this.olharY = oy;
        this.olharZ = oz;
        this.olharK = sat(ok);
    }

    public long seq() { return seq; }
    public int programa() { return programa; }
    public int estacao() { return estacao; }
    public int param() { return param; }
    public double t0() { return t0; }
    public double aviso() { return aviso; }
    public double fica() { return fica; }
    public double miraX() { return miraX; }
    public double miraY() { return miraY; }
    public double miraZ() { return miraZ; }
    public double olharX() { return olharX; }
    public double olharY() { return olharY; }
    public double olharZ() { return olharZ; }
    public double olharK() { return olharK; }
    public int programaAnterior() { return programaAnterior; }
    public double t0Anterior() { return t0Anterior; }
    public double avisoAnterior() { return avisoAnterior; }
    public double miraXAnterior() { return miraXAnterior; }
    public double miraYAnterior() { return miraYAnterior; }
    public double miraZAnterior() { return miraZAnterior; }
    /** Relógio da última avaliação; NaN antes da primeira. */
    public double ultimoRelogio() { return ultimoRelogio; }

    private static double[] base(int estacao) {
        return estacao == 1 ? LESTE : estacao == 2 ? TOPO_F3 : CHEFE;
    }

    // --- avaliação ----------------------------------------------------------------------------

    /** Avalia a coreografia no relógio {@code agora} (segundos) e escreve em {@code s}. */
    public void avaliar(double agora, Saida s) {
        this.ultimoRelogio = agora;
        double t = agora - this.t0;
        s.programa = this.programa;
        s.t = t;
        s.tv = agora;
        s.clipe = 0;
        s.tClipe = LeviataRig.V1;
        s.boca = 0.0;
        s.abre = 0.0;
        s.treme = 0.0;
        s.kEsp = 0.0;
        s.vida = 1.0;
        s.oculto = false;
        s.quebra = -1.0;

        double[] b = base(this.estacao);
        double px = b[0], py = b[1], pz = b[2];
        // O olhar parado mistura o centro com o alvo dado.
        double lx = lerp(OLHA[0], this.olharX, this.olharK);
        double ly = lerp(OLHA[1], this.olharY, this.olharK);
        double lz = lerp(OLHA[2], this.olharZ, this.olharK);
        // Respiração: a base balança devagar.
        py += Math.sin(agora * 0.62) * 1.2;
        px += Math.sin(agora * 0.23) * 1.5;

        double a = Math.max(0.05, this.aviso);
        double fim = a + Math.max(0.0, this.fica);
        // Direção horizontal da base para a mira (para avanços e recuos).
        double mx = this.miraX - b[0], mz = this.miraZ - b[2];
        double ml = Math.max(1e-6, Math.hypot(mx, mz));
        mx /= ml;
        mz /= ml;
        boolean mira = false;

        switch (this.programa) {
            case 1, 2, 8, 10 -> {
                // Feixe, varredura, chuva e sopro: recua e ergue durante o aviso, abre a boca,
                // segura e volta.
                double junta = ss(0.0, a, t);
                double solta = 1.0 - ss(fim, fim + 0.9, t);
                double k = junta * solta;
                px -= mx * 6.0 * k;
                pz -= mz * 6.0 * k;
                py += (this.programa == 8 ? 8.0 : 4.0) * k;
                s.boca = k;
                s.abre = ss(0.1, a, t) * (1.0 - ss(fim + 0.2, fim + 0.8, t));
                s.treme = this.programa == 10 ? k : 0.4 * k;
                s.tClipe = LeviataRig.V1 + junta * 1.2;
                mira = true;
                if (this.programa == 2 && t >= a) {
                    // A varredura gira a cabeça pela mira: de um lado a outro durante o fica.
                    double g = lerp(-0.6, 0.6, su((t - a) / Math.max(0.2, this.fica)));
                    double c = Math.cos(g), sn = Math.sin(g);
                    double rx = mx * c - mz * sn, rz = mx * sn + mz * c;
                    lx = b[0] + rx * ml;
                    lz = b[2] + rz * ml;
                    ly = this.miraY;
                    mira = false;
                }
            }
            case 3 -> {
                // Mão: inclina rumo à mira; o braço é o rig quem leva.
                double k = ss(a - 0.6, a, t) * (1.0 - ss(fim + 0.2, fim + 0.9, t));
                px += mx * 8.0 * k;
                pz += mz * 8.0 * k;
                py -= 4.0 * k;
                s.boca = 0.5 * k;
                s.kEsp = k;
                mira = true;
            }
            case 4 -> {
                // Grito: ergue no aviso, boca toda aberta e tremendo por 1,9 s depois dele.
                double k = ss(0.0, a, t) * (1.0 - ss(a + 1.9, a + 2.5, t));
                py += 7.0 * k;
                s.boca = k;
                s.abre = ss(a - 0.2, a, t) * (1.0 - ss(a + 1.9, a + 2.4, t));
                s.treme = s.abre;
                mira = true;
            }
            case 5 -> {
                // Mergulho: afunda até bater, some, e volta a subir na estação 1.
                if (t < MERGULHO_BATE) {
                    double u = ein(t / MERGULHO_BATE);
                    py -= FUNDO * u;
                    px += mx * 10.0 * u;
                    pz += mz * 10.0 * u;
                } else if (t < MERGULHO_VOLTA) {
                    py -= FUNDO;
                    s.oculto = t >= MERGULHO_SOME;
                } else {
                    double[] l = LESTE;
                    double u = eout((t - MERGULHO_VOLTA) / (MERGULHO_S - MERGULHO_VOLTA));
                    px = l[0];
                    pz = l[2];
                    py = l[1] - FUNDO * (1.0 - u);
                }
                s.kEsp = 1.0;
            }
            case 6 -> {
                // Bote: recua no aviso, avança até a mira, segura e volta.
                double volta = a + BOTE_AVANCO + Math.max(0.0, this.fica - 1.0);
                double recua = ss(0.0, a, t) * (1.0 - ss(a, a + 0.15, t));
                double vai = eout((t - a) / BOTE_AVANCO) * (1.0 - ss(volta, volta + BOTE_VOLTA, t));
                px = lerp(px - mx * 8.0 * recua, this.miraX, vai * 0.85);
                py = lerp(py + 3.0 * recua, this.miraY + 6.0, vai * 0.85);
                pz = lerp(pz - mz * 8.0 * recua, this.miraZ, vai * 0.85);
                s.boca = Math.max(recua, vai);
                s.abre = vai;
                s.kEsp = 0.6 * vai;
                mira = true;
            }
            case 7 -> {
                // Cauda: o corpo gira para o lado contrário da varrida; o rig varre a cauda.
                double k = ss(a - 0.5, a, t) * (1.0 - ss(fim, fim + 1.5, t));
                py -= 2.0 * k;
                s.kEsp = k;
                s.boca = 0.3 * k;
            }
            case 9 -> {
                // Subida: do leste ao alto norte num arco.
                double u = su(t / SUBIDA_S);
                px = lerp(LESTE[0], TOPO_F3[0], u);
                pz = lerp(LESTE[2], TOPO_F3[2], u);
                py = lerp(LESTE[1], TOPO_F3[1], u) + 20.0 * Math.sin(Math.PI * u);
                s.kEsp = 1.0;
            }
            case 11 -> {
                // Presas: avança curto na mira e fecha a boca no aviso.
                double vai = ss(a - 0.25, a, t) * (1.0 - ss(fim, fim + 0.6, t));
                px += mx * 14.0 * vai;
                pz += mz * 14.0 * vai;
                s.abre = ss(0.0, a - 0.1, t) * (1.0 - ss(a - 0.05, a + 0.05, t)) - 0.3 * ss(a, a + 0.1, t) * vai;
                s.boca = vai;
                mira = true;
            }
            case 12 -> {
                // Guarda aberta: o corpo tomba, treme e a vida ociosa quase para.
                double k = ss(0.3, 1.32, t) * (this.fica > 0.0 ? 1.0 - ss(this.fica, this.fica + 1.0, t) : 1.0);
                py -= 12.0 * k;
                ly = py - 30.0;
                s.treme = ss(0.0, 0.3, t) * (1.0 - 0.6 * k);
                s.vida = 1.0 - 0.7 * k;
                s.abre = 0.5 * k;
            }
            case 13 -> {
                // Chegada: espera escondida (t0 no futuro), sobe do abismo e se revela.
                if (t < CHEGADA_APARECE) s.oculto = true;
                double u = eout((t - CHEGADA_APARECE) / (CHEGADA_SOBE - CHEGADA_APARECE));
                py -= FUNDO * (1.0 - u);
                s.clipe = 1;
                s.tClipe = Math.max(0.0, t);
                s.kEsp = 1.0 - ss(CHEGADA_SOBE, CHEGADA_S, t);
            }
            case 14 -> {
                // Golpe conjunto: segura, treme cada vez mais, e estoura quando a lança chega.
                s.treme = ss(0.0, CONJUNTO_ESTOURO, t);
                s.abre = 0.6 * s.treme;
                s.vida = 1.0 - s.treme;
                if (t >= CONJUNTO_ESTOURO) s.quebra = t - CONJUNTO_ESTOURO;
            }
            default -> {
            }
        }
        if (mira) {
            lx = this.miraX;
            ly = this.miraY;
            lz = this.miraZ;
        }
        double dx = lx - px, dy = (ly - py) * 0.5, dz = lz - pz;
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dl < 1e-6) {
            dx = 0.0;
            dy = 0.0;
            dz = 1.0;
            dl = 1.0;
        }
        dx /= dl;
        dy /= dl;
        dz /= dl;

        // Mistura a partir da pose de onde o programa partiu.
        if (this.temPartida && this.tf > 0.0 && t < this.tf) {
            double w = ss(0.0, this.tf, t);
            px = lerp(this.partida[0], px, w);
            py = lerp(this.partida[1], py, w);
            pz = lerp(this.partida[2], pz, w);
            dx = lerp(this.partida[3], dx, w);
            dy = lerp(this.partida[4], dy, w);
            dz = lerp(this.partida[5], dz, w);
            double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (n > 1e-6) {
                dx /= n;
                dy /= n;
                dz /= n;
            }
        }
        s.x = px;
        s.y = py;
        s.z = pz;
        s.fx = dx;
        s.fy = dy;
        s.fz = dz;
        if (s.oculto || s.quebra >= 0.0) s.vida = 0.0;
        this.ultima[0] = px;
        this.ultima[1] = py;
        this.ultima[2] = pz;
        this.ultima[3] = dx;
        this.ultima[4] = dy;
        this.ultima[5] = dz;
        this.temUltima = true;
    }

    /**
     * Aplica ao rig o que o clipe não faz: na mão (3) o braço {@code param} vai por IK até a mira;
     * na cauda (7) as vértebras giram de um lado ao outro da varrida.
     */
    public void aplicar(LeviataRig rig, Saida s) {
        double a = Math.max(0.05, this.aviso);
        double fim = a + Math.max(0.0, this.fica);
        double t = s.t;
        if (s.programa == 3) {
            int membro = Math.max(0, Math.min(3, this.param));
            double forca = ss(a - 0.6, a - 0.1, t) * (1.0 - ss(fim + 0.2, fim + 0.9, t));
            // Antes do aviso a mão sobe 12 acima da mira; no aviso ela bate.
            double sobe = 12.0 * (1.0 - ss(a - 0.35, a, t));
            rig.ik(membro, this.miraX, this.miraY + sobe, this.miraZ, 0.0, 1.0, 0.0, forca, true);
            for (int m = 0; m < 4; m++) if (m != membro) rig.dobrar(m, 0.3 * forca);
        } else if (s.programa == 7) {
            double k = s.kEsp;
            double u = sat((t - a) / Math.max(0.3, this.fica));
            double giro = lerp(-0.9, 0.9, su(u)) * k;
            for (int i = 1; i <= LeviataRig.VERTEBRAS; i++) {
                // A ponta da cauda gira mais que a raiz.
                rig.somarEuler(i, 0.0, giro * 0.02 * (0.5 + i / (double) LeviataRig.VERTEBRAS), 0.0);
            }
        }
    }
}
