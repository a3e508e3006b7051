package com.dragonminez.champions.bosses.comum.anim;

/**
 * Trilha por tempo: guarda as últimas amostras (t, x, y, z, yaw) e responde onde o ponto estava
 * num instante, com um atraso que acompanha o intervalo medido entre amostras.
 *
 * Entre amostras interpola por Hermite; depois da última, extrapola por um tempo limitado
 * ({@code extrapolaMax}) com a velocidade amortecida. Um salto maior que {@code saltoDist}
 * reinicia a trilha. O buffer é um array fixo reaproveitado, sem alocar por amostra.
 */
public final class TrilhaTempo {
    private static final int N = 16;
    private static final int X = 0, Y = 1, Z = 2, YAW = 3;

    public final double saltoDist; // distância acima da qual a amostra reinicia a trilha
    public final double extrapolaMax; // tempo máximo de extrapolação
    private final double atrasoMin, atrasoMax;

    /** Meia-vida da mola crítica que suaviza a saída de cada canal. */
    public double meiaVida = 0.05;

    private final double[] tempos = new double[N];
    private double[][] pontos = new double[N][4];
    private int n;

    // intervalo médio medido entre amostras: define o atraso
    private double dtMedio = 0.05;
    private double alvoAnt = Double.NaN;

    private final MolaCritica[] mola = {
        new MolaCritica(), new MolaCritica(), new MolaCritica(), new MolaCritica()
    };
    private final double[] tmp = new double[4];
    private boolean descontinuidade;

    public TrilhaTempo() {
        this(24.0, 0.25, 0.08, 0.45);
    }

    public TrilhaTempo(double saltoDist, double extrapolaMax, double atrasoMin, double atrasoMax) {
        this.saltoDist = saltoDist;
        this.extrapolaMax = extrapolaMax;
        this.atrasoMin = atrasoMin;
        this.atrasoMax = atrasoMax;
    }

    /** Atraso da leitura: 1,6 intervalos médios + 0,02 s, limitado a [atrasoMin, atrasoMax]. */
    public double atraso() {
        // Example: dtMedio 0.05 gives 0.1 s, within the default range [0.08, 0.45].
        return AnimMat.limitar(dtMedio * 1.6 + 0.02, atrasoMin, atrasoMax);
    }

    public int pontos() {
        return n;
    }

    /** Empurra o ponto do instante t (yaw em graus, desenrolado em relação à amostra anterior). */
    public void amostra(double t, double x, double y, double z, double yawGraus) {
        // The sum is non-finite if any term is NaN or infinite, or if the sum overflows.
        if (!Double.isFinite(t + x + y + z + yawGraus)) return; // valor não finito não entra
        if (n > 0) {
            double[] ult = pontos[n - 1];
            double dx = x - ult[X], dy = y - ult[Y], dz = z - ult[Z];
            // Squared distances are compared to avoid a sqrt. The default limit is 24 units.
            if (dx * dx + dy * dy + dz * dz > saltoDist * saltoDist) {
                n = 0; // salto grande: recomeça a trilha
                descontinuidade = true;
            } else if (t - tempos[n - 1] < 1e-4) { // mesmo instante: substitui o ponto e alinha o yaw
                ult[X] = x;
                ult[Y] = y;
                ult[Z] = z;
                ult[YAW] = ult[YAW] + AnimMat.deltaGraus(ult[YAW], yawGraus);
                return;
            } else {
                // só intervalos abaixo de 1 s entram na média; o yaw segue o caminho curto
                double dtAm = t - tempos[n - 1];
                // Moving average with weight 0.06. Example: dtMedio 0.05 and dtAm 0.1 give 0.053.
                if (dtAm < 1.0) dtMedio += (dtAm - dtMedio) * 0.06;
                // Yaw is stored unwrapped, so Hermite and the springs never cross ±180 the long
                // way. Stored values may grow past ±180.
                yawGraus = ult[YAW] + AnimMat.deltaGraus(ult[YAW], yawGraus);
            }
        }
        // Rows are rotated by reference, and the oldest row is reused for the new sample.
        if (n == N) { // buffer cheio: desloca e reaproveita o slot mais velho
            final double[] velho = pontos[0];
            for (int i = 1; i < N; i++) {
                tempos[i - 1] = tempos[i];
                pontos[i - 1] = pontos[i];
            }
            pontos[N - 1] = velho;
            n--;
        }
        tempos[n] = t;
        final double[] p = pontos[n];
        p[X] = x;
        p[Y] = y;
        p[Z] = z;
        p[YAW] = yawGraus;
        n++;
    }

    /** Limpa a trilha e esquece as molas. */
    public void limpar() {
        n = 0;
        dtMedio = 0.05;
        alvoAnt = Double.NaN;
        descontinuidade = false;
        for (MolaCritica m : mola) m.esquecer();
    }

    /**
     * Saída suavizada no instante {@code t}: lê {@link #crua} em (t - atraso) e passa cada canal pela
     * mola crítica. Escreve {@code saida} (x, y, z, yawGraus) e devolve false se não há amostras.
     * Na primeira leitura, após descontinuidade ou com dt negativo ou maior que 1 s, as molas são
     * reassentadas.
     */
    public boolean em(double t, double[] saida) {
        if (n == 0) return false;
        crua(t - atraso(), tmp);
        // dt is measured between calls to em, not between samples.
        double dt = Double.isNaN(alvoAnt) ? 0.0 : t - alvoAnt;
        boolean reset = descontinuidade || Double.isNaN(alvoAnt) || dt < 0.0 || dt > 1.0;
        for (int k = 0; k < 4; k++) {
            // After por, passo toward the same target stays put, so a reset outputs the raw value.
            if (reset) mola[k].por(tmp[k]);
            saida[k] = mola[k].passo(tmp[k], meiaVida, dt);
        }
        descontinuidade = false;
        alvoAnt = t;
        return true;
    }

    /** Posição sem suavização no instante {@code t} (Hermite entre amostras, extrapolação depois). */
    public void crua(double t, double[] saida) {
        if (n == 0) {
            saida[YAW] = 0.0;
            saida[Z] = 0.0;
            saida[Y] = 0.0;
            saida[X] = 0.0; // trilha vazia: saída zerada
            return;
        }
        if (n == 1 || t <= tempos[0]) { // antes do início: primeiro ponto
            System.arraycopy(pontos[0], 0, saida, 0, 4);
            return;
        }
        final int ult = n - 1;
        if (t >= tempos[ult]) { // depois do fim: extrapola
            final double k = Math.min(t - tempos[ult], extrapolaMax);
            // k - k²/(2E) is the distance for a velocity falling linearly from full to 0 over E.
            // It is capped at E/2, so the default allows 0.125 s of travel.
            final double caudal = k - (k * k) / (2.0 * extrapolaMax); // velocidade cai a zero em extrapolaMax
            for (int c = 0; c < 4; c++) saida[c] = pontos[ult][c] + vel(ult, c) * caudal;
            return;
        }
        // i = último ponto com tempos[i] <= t (busca linear)
        int i = 0;
        while (i < ult - 1 && tempos[i + 1] <= t) i++;
        // Here tempos[0] < t < tempos[ult], and the loop stops at ult - 1, so j ≤ ult.
        final int j = i + 1;
        final double h = tempos[j] - tempos[i];
        final double f = h > 1e-9 ? (t - tempos[i]) / h : 0.0;
        for (int c = 0; c < 4; c++)
            saida[c] = AnimMat.hermite(pontos[i][c], vel(i, c), pontos[j][c], vel(j, c), h, f);
    }

    /** Tangente do ponto i no canal c (unidades por segundo). */
    private double vel(int i, int c) {
        if (n < 2) return 0.0;
        if (i == 0) return (pontos[1][c] - pontos[0][c]) / Math.max(1e-6, tempos[1] - tempos[0]);
        if (i == n - 1)
            return (pontos[i][c] - pontos[i - 1][c]) / Math.max(1e-6, tempos[i] - tempos[i - 1]);
        // tangente monótona: zero em extremos locais e limitada a 3x a menor inclinação vizinha
        double mAnt = (pontos[i][c] - pontos[i - 1][c]) / Math.max(1e-6, tempos[i] - tempos[i - 1]);
        double mProx = (pontos[i + 1][c] - pontos[i][c]) / Math.max(1e-6, tempos[i + 1] - tempos[i]);
        // A sign change or a flat neighbor gives zero tangent, so the curve does not overshoot a
        // local peak.
        if (mAnt * mProx <= 0) return 0.0;
        double central = (pontos[i + 1][c] - pontos[i - 1][c]) / Math.max(1e-6,
                tempos[i + 1] - tempos[i - 1]);
        // Example: slopes 1 and 10 cap the central tangent at 3.
        double lim = 3.0 * Math.min(Math.abs(mAnt), Math.abs(mProx));
        return Math.abs(central) > lim ? Math.signum(central) * lim : central;
    }
}
