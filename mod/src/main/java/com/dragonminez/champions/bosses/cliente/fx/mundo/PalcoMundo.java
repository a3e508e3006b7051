package com.dragonminez.champions.bosses.cliente.fx.mundo;

/**
 * O palco de um evento de mundo: o ponto de impacto, a curva da estrela que cai nele e o piso ao
 * redor. Cada parte do evento (estrela, queda, cratera, rastro) desenha por aqui, pelo pincel.
 * Posições e tempos são calculados aqui; o desenho é do pincel.
 */
public final class PalcoMundo {

    /** Escala da estrela no céu durante a espera (presságio). */
    public static final double ESC_W1 = 1.0;
    /** Brilho do vazio (rachaduras, poeira cósmica). */
    public static final double[] VAZIO_BRILHO = {0.62, 0.42, 1.00};
    /** Tom claro do vazio. */
    public static final double[] VAZIO_CLARO = {0.92, 0.88, 1.00};

    /** Raio da cratera, em blocos. */
    static final double RAIO_CRATERA = 12.42;
    /** Quantas lascas cercam a cratera. */
    private static final int LASCAS = 48;

    /** Ponto de impacto {x, y, z}. */
    public final double[] I;
    /** O piso do mundo. */
    public final TerrenoFx T;
    /** Trajetória da estrela até o impacto. */
    public final EstrelaCurva curva;
    /** Giro do palco, em graus. */
    public final double yaw;
    private final double[][] lascas;

    public PalcoMundo(double x, double y, double z, double yaw, TerrenoFx terreno) {
        this.I = new double[]{x, y, z};
        this.T = terreno;
        this.yaw = yaw;
        this.curva = new EstrelaCurva(x, y, z, yaw);
        // Shards on a ring just past the crater rim, from a fixed seed so every client agrees.
        FxMat.Sorteio s = new FxMat.Sorteio(7717);
        this.lascas = new double[LASCAS][];
        for (int i = 0; i < LASCAS; i++) {
            double a = s.r() * Math.PI * 2.0;
            double d = RAIO_CRATERA * (0.85 + s.r() * 0.9);
            double lx = x + Math.cos(a) * d, lz = z + Math.sin(a) * d;
            double[] eixo = FxMat.norm(s.r() - 0.5, s.r() - 0.5, s.r() - 0.5);
            this.lascas[i] = new double[]{lx, piso(lx, lz), lz, 0.4 + s.r() * 1.3,
                    eixo[0], eixo[1], eixo[2], s.r() * Math.PI * 2.0, s.r()};
        }
    }

    private double piso(double x, double z) {
        return this.T == null ? this.I[1] : this.T.piso(x, z);
    }

    /**
     * Raio da frente de choque {@code idade} segundos depois do impacto: sobe depressa e segue
     * devagar. Example: 0 at 0, about 177 at 1 s, about 290 at 3 s.
     */
    public static double raioOnda(double idade) {
        if (idade <= 0.0) return 0.0;
        return 260.0 * (1.0 - Math.exp(-idade / 0.9)) + 12.0 * idade;
    }

    /** O halo em volta da estrela em {@code pos}. */
    public void haloEstrela(PincelFx fx, double[] pos, double tam, double r, double g, double b) {
        if (tam <= 0.0) return;
        double d = Math.max(1.0, FxMat.dist(pos, fx.olho()));
        // Keeps a minimum on-screen size: at least 40 px wide, whatever the distance.
        double lado = Math.max(d * 0.06, 40.0 * fx.porPx() * d) * tam;
        fx.sprite(pos[0], pos[1], pos[2], lado, lado, 0.0, r, g, b, 0.8);
        fx.halo(pos[0], pos[1], pos[2], 0.12 * tam, r, g, b, 0.5);
    }

    /** A estrela no ponto {@code tau} da curva, sem escala de espera. */
    public void estrela(PincelFx fx, double tau, double aparece, double esc, double tempoS) {
        estrela(fx, tau, aparece, esc, ESC_W1, tempoS);
    }

    /** A estrela no ponto {@code tau} da curva, com a cauda ao longo da trajetória. */
    public void estrela(PincelFx fx, double tau, double aparece, double esc, double escW, double tempoS) {
        if (aparece <= 0.0) return;
        double[] p = this.curva.em(tau);
        double d = Math.max(1.0, FxMat.dist(p, fx.olho()));
        double lado = Math.max(d * 0.025, 14.0 * fx.porPx() * d) * esc * escW;
        double pisca = 0.85 + 0.15 * Math.sin(tempoS * 7.3);
        fx.estrela(p[0], p[1], p[2], lado, lado, tempoS * 0.3, 1.0, 0.86, 0.62, aparece * pisca);
        fx.ponto(p[0], p[1], p[2], 1.0, 0.97, 0.9, lado * 0.35, aparece);
        // Tail: eight points back along the curve, each 0.08 tau earlier.
        double[][] cauda = new double[8][];
        for (int i = 0; i < cauda.length; i++) cauda[i] = this.curva.em(tau - 0.08 * i);
        fx.glow(cauda, cauda.length, q -> lado * 0.5 * (1.0 - q / 8.0), q -> 0.5 * aparece * (1.0 - q / 8.0),
                1.0, 0.55, 0.22, true);
    }

    /** Partículas de ar em volta do ponto de impacto, subindo devagar. */
    public void ar(PincelFx fx, int n, double raio, double[] cor, double alfa, double tempoS) {
        if (alfa <= 0.002) return;
        for (int i = 0; i < n; i += fx.passo()) {
            double a = FxMat.hash1(i, 11) * Math.PI * 2.0;
            double d = Math.sqrt(FxMat.hash1(i, 12)) * raio;
            double sobe = (tempoS * (0.3 + FxMat.hash1(i, 13) * 0.5) + FxMat.hash1(i, 14)) % 1.0;
            double x = this.I[0] + Math.cos(a) * d, z = this.I[2] + Math.sin(a) * d;
            fx.ponto(x, piso(x, z) + 0.5 + sobe * raio * 0.4, z, cor[0], cor[1], cor[2],
                    0.08 + FxMat.hash1(i, 15) * 0.12, alfa * Math.sin(sobe * Math.PI));
        }
    }

    /** A estrela caindo: corpo em fogo ao longo da curva até o impacto ({@code tau} 0). */
    public void queda(PincelFx fx, double tau, double idade, double tempoS, double fora) {
        if (idade > 0.0 || fora <= 0.0) return;
        double[] p = this.curva.em(tau);
        double[] atras = this.curva.direcaoAtras(tau);
        double raio = 3.0 + 5.0 * FxMat.ss(-1.8, 0.0, tau);
        fx.nucleoFogo(0, p[0], p[1], p[2], atras, raio, raio * 6.0, tempoS, 1.0, fora,
                new double[]{1.0, 0.92, 0.7}, new double[]{1.0, 0.45, 0.12}, new double[]{0.3, 0.08, 0.03});
        double[][] rastro = new double[12][];
        for (int i = 0; i < rastro.length; i++) {
            rastro[i] = new double[]{p[0] + atras[0] * raio * i * 1.6, p[1] + atras[1] * raio * i * 1.6,
                    p[2] + atras[2] * raio * i * 1.6};
        }
        fx.glow(rastro, rastro.length, q -> raio * (1.2 - q / 12.0), q -> 0.6 * fora * (1.0 - q / 12.0),
                1.0, 0.5, 0.15, true);
    }

    /** A bola de fogo do impacto: cresce em 0.4 s e some até 3 s. */
    public void explosao(PincelFx fx, double idade, double tempoS, double fora) {
        if (idade <= 0.0 || idade > 3.0 || fora <= 0.0) return;
        double cresce = FxMat.eout(FxMat.sat(idade / 0.4));
        double some = 1.0 - FxMat.ss(0.8, 3.0, idade);
        double raio = 6.0 + 34.0 * cresce;
        fx.nucleoFogo(1, this.I[0], this.I[1] + raio * 0.4, this.I[2], new double[]{0, 1, 0}, raio, raio,
                tempoS, 1.0 - 0.6 * FxMat.sat(idade / 3.0), some * fora,
                new double[]{1.0, 0.95, 0.8}, new double[]{1.0, 0.5, 0.15}, new double[]{0.25, 0.1, 0.06});
        fx.halo(this.I[0], this.I[1] + raio * 0.4, this.I[2], 0.6 * cresce, 1.0, 0.62, 0.3, 0.7 * some * fora);
    }

    /** O anel de choque no chão, no raio {@link #raioOnda}. */
    public void onda(PincelFx fx, double idade, double tempoS) {
        double raio = raioOnda(idade);
        double a = 1.0 - FxMat.ss(0.5, 4.0, idade);
        if (raio <= 0.0 || a <= 0.0) return;
        int n = 48;
        double[][] anel = new double[n + 1][];
        for (int i = 0; i <= n; i++) {
            double ang = Math.PI * 2.0 * i / n;
            double x = this.I[0] + Math.cos(ang) * raio, z = this.I[2] + Math.sin(ang) * raio;
            anel[i] = new double[]{x, piso(x, z) + 1.0, z};
        }
        fx.veu(anel, n + 1, q -> 6.0 + raio * 0.04, q -> 0.45 * a, 1.0, 0.72, 0.45);
    }

    /** Detritos lançados do impacto em parábola (gravidade 20), do escuro ao quente. */
    public void detritos(PincelFx fx, double idade, double[] frio, double[] quente) {
        if (idade <= 0.0 || idade > 6.0) return;
        for (int i = 0; i < 90; i += fx.passo()) {
            double a = FxMat.hash1(i, 21) * Math.PI * 2.0;
            double v = 12.0 + FxMat.hash1(i, 22) * 30.0;
            double sobe = 10.0 + FxMat.hash1(i, 23) * 26.0;
            double x = this.I[0] + Math.cos(a) * v * idade;
            double z = this.I[2] + Math.sin(a) * v * idade;
            double y = this.I[1] + sobe * idade - 10.0 * idade * idade;
            double chao = piso(x, z);
            if (y < chao) continue;
            double k = FxMat.sat(idade / 2.5);
            fx.ponto(x, y, z, FxMat.lerp(quente[0], frio[0], k), FxMat.lerp(quente[1], frio[1], k),
                    FxMat.lerp(quente[2], frio[2], k), 0.3 + FxMat.hash1(i, 24) * 0.7, 1.0 - FxMat.ss(3.0, 6.0, idade));
        }
    }

    /** Véus de poeira em volta do olho. */
    public void veus(PincelFx fx, int n, double alfa, double larg, double alto, double[] cor, double tempoS) {
        if (alfa <= 0.001) return;
        double[] o = fx.olho();
        for (int i = 0; i < n; i += fx.passo()) {
            double a = FxMat.hash1(i, 31) * Math.PI * 2.0 + tempoS * 0.05;
            double d = 4.0 + FxMat.hash1(i, 32) * 20.0;
            double lado = alto * (0.6 + FxMat.hash1(i, 33) * 0.8);
            fx.spriteVeu(o[0] + Math.cos(a) * d, o[1] + (FxMat.hash1(i, 34) - 0.4) * alto, o[2] + Math.sin(a) * d,
                    lado * larg, lado, cor[0], cor[1], cor[2], alfa);
        }
    }

    /** As lascas em volta da cratera, com a luz de ambiente, brasa e fogo dadas. */
    public void lascasVisiveis(PincelFx fx, double[] amb, double[] brasa, double[] fogo, double lasca, double nasce) {
        if (nasce <= 0.0) return;
        fx.luzLascas(amb, brasa, null, fogo, new double[]{this.I[0], this.I[1] + 2.0, this.I[2], 1.0}, lasca);
        for (double[] l : this.lascas) {
            fx.lasca(l[0], l[1] + 0.2, l[2], l[3] * nasce, l[4], l[5], l[6], l[7], 1.0, 0.7, 1.0, l[8], false);
        }
    }

    /** O fundo da cratera com brasas que pulsam. */
    public void cratera(PincelFx fx, double brasa, double fundo, double tempoS) {
        if (brasa <= 0.001) return;
        for (int i = 0; i < 40; i += fx.passo()) {
            double a = FxMat.hash1(i, 41) * Math.PI * 2.0;
            double d = Math.sqrt(FxMat.hash1(i, 42)) * RAIO_CRATERA * 0.9;
            double x = this.I[0] + Math.cos(a) * d, z = this.I[2] + Math.sin(a) * d;
            double pulsa = 0.6 + 0.4 * Math.sin(tempoS * 1.7 + FxMat.hash1(i, 43) * 6.28);
            fx.ponto(x, piso(x, z) - fundo * (1.0 - d / RAIO_CRATERA) + 0.15, z, 1.0, 0.42, 0.1,
                    0.25 + 0.35 * FxMat.hash1(i, 44), brasa * pulsa);
        }
    }

    /** Raios de luz do sol atravessando a poeira sobre o impacto. */
    public void raios(PincelFx fx, double k, double[] solDir, double tempoS) {
        if (k <= 0.002) return;
        double[] s = FxMat.norm(solDir[0], solDir[1], solDir[2]);
        for (int i = 0; i < 6; i++) {
            double a = i * 1.047 + FxMat.hash1(i, 51);
            double ox = this.I[0] + Math.cos(a) * 14.0, oz = this.I[2] + Math.sin(a) * 14.0;
            double oy = piso(ox, oz);
            double[][] raio = {{ox, oy, oz}, {ox + s[0] * 90.0, oy + s[1] * 90.0, oz + s[2] * 90.0}};
            double vai = 0.7 + 0.3 * Math.sin(tempoS * 0.6 + i);
            fx.veu(raio, 2, q -> 7.0, q -> q == 0 ? 0.25 * k * vai : 0.0, 1.0, 0.9, 0.7);
        }
    }

    /** Um feixe vertical num ponto coletável, sem o tom do espaço. */
    public void feixe(PincelFx fx, double x, double y, double z, double alto, double alfa, int i, double tempoS) {
        feixe(fx, x, y, z, alto, alfa, i, tempoS, false);
    }

    /** Um feixe vertical de altura {@code alto} num ponto coletável; no espaço, em tom de vazio. */
    public void feixe(PincelFx fx, double x, double y, double z, double alto, double alfa, int i, double tempoS,
                      boolean espaco) {
        if (alto <= 0.0 || alfa <= 0.0) return;
        double[] c = espaco ? VAZIO_BRILHO : new double[]{1.0, 0.78, 0.44};
        double h = 40.0 * alto;
        double pulsa = 0.8 + 0.2 * Math.sin(tempoS * 3.0 + i * 1.3);
        double[][] linha = {{x, y, z}, {x, y + h * 0.5, z}, {x, y + h, z}};
        fx.glow(linha, 3, q -> 1.4, q -> q == 2 ? 0.0 : 0.5 * alfa * pulsa, c[0], c[1], c[2], false);
        fx.nucleo(linha, 3, q -> 0.3, q -> q == 2 ? 0.0 : 0.9 * alfa, 1.0, 0.97, 0.9, false, true);
    }
}
