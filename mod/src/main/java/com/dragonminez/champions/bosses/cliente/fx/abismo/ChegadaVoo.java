package com.dragonminez.champions.bosses.cliente.fx.abismo;

/** Trajetoria e pose da chegada em voo pela fenda. */
public final class ChegadaVoo {

    private ChegadaVoo() {}

    /**
     * {@code -Ddmz.cenas.vooAntigo=true} liga o voo antigo.
     * Lido uma vez no carregamento da classe.
     */
    static boolean antigo = Boolean.getBoolean("dmz.cenas.vooAntigo");

    public static final double D = 3.15;
    public static final double ENROLA = 0.24;
    public static final double DERIVA = 0.07;
    public static final double TAU = 0.1;
    public static final double FREIA_DE = 1.95;
    public static final double PARA = 2.8;
    public static final double ALTO = 1.8;
    public static final double RECUO = 0.8;
    public static final double ARCO = 5.0;
    public static final double CURVA = 6.0;
    public static final double DEITA = 1.5;
    public static final double DEITA_DUR = 0.12;
    public static final double DE_PE = 55.0;
    public static final double DE_PE_CEDE = 15.0;
    public static final double FREIO_CLIPE = 2.25;
    public static final double ERGUE_DE = 2.2;
    public static final double ERGUE_ATE = 2.45;
    public static final double VIRA_DE = 2.45;
    public static final double VIRA_ATE = 3.05;
    public static final double POUSO_ANTES = 0.03;
    public static final double ROLA_MAX = 30.0;
    public static final double G = 34.0;
    public static final double EMPURRA = 1.3;
    private static final int N = 1400;
    private static final double H = 0.02;

    public static boolean novo() {
        return !antigo;
    }

    static double sat(double x) {
        return Math.max(0, Math.min(1, x));
    }

    static double ss(double e0, double e1, double x) {
        // e0 must differ from e1.
        double t = sat((x - e0) / (e1 - e0));
        return t * t * (3 - 2 * t);
    }

    static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    static double vel(double t) {
        if (t <= 0 || t >= 2.80) return 0;
        // Speed drifts at 0.07 over the first 0.24 s, then rises toward 1 with a 0.10 s time
        // constant. It eases to zero from 1.95 to 2.80 and is zero outside (0, 2.80).
        double arranque = 0.07 * ss(0, 0.24, t) + (1 - 0.07) * (1 - Math.exp(-Math.max(0, t - 0.24) / 0.10));
        return arranque * (1 - ss(1.95, 2.80, t));
    }

    private static final double[] S;
    /** Pico de ds/dt, com o progresso s normalizado de 0 a 1. */
    static final double PICO;
    static {
        // Normalized progress table: trapezoid integral of vel over 1400 steps of 0.002 s, divided
        // by the total so the flight always runs from fenda to pouso whatever the speed curve.
        double[] acc = new double[N + 1];
        double h = 2.80 / N, total = 0, pico = 0;
        acc[0] = 0;
        for (int i = 1; i <= N; i++) {
            total += 0.5 * (vel((i - 1) * h) + vel(i * h)) * h;
            acc[i] = total;
            pico = Math.max(pico, vel(i * h));
        }
        for (int i = 1; i <= N; i++) acc[i] /= total;
        // Forced to 1 so rounding in the division cannot leave the end of the flight a hair short
        // of pouso.
        acc[N] = 1;
        S = acc;
        // The peak speed divided by the integral is the peak of ds/dt. Multiplied by a distance,
        // it gives peak blocks per second.
        PICO = pico / total;
    }

    /** Progresso do voo em funcao do tempo (0 no inicio, 1 na chegada). */
    public static double s(double t) {
        if (t <= 0) return 0;
        if (t >= 2.80) return 1;
        double pos = (t / 2.80) * 1400;
        int i = (int) pos;
        // Guards S[i + 1], since rounding in pos can reach index 1400 just below t = 2.80.
        if (i >= 1400) return 1;
        return S[i] + (S[i + 1] - S[i]) * (pos - i);
    }

    /** Onde o corpo "para" em relacao ao alvo: um pouco antes do boss, um pouco acima. */
    public static double[] pairar(double[] fenda, double[] boss) {
        // With fenda directly above or below boss there is no horizontal heading, and horizontal
        // falls back to -z, so pouso sits 0.8 blocks toward +z.
        double[] rumo = horizontal(boss[0] - fenda[0], boss[2] - fenda[2]);
        return new double[]{boss[0] - rumo[0] * RECUO, boss[1] + ALTO, boss[2] - rumo[2] * RECUO};
    }

    static double[] direita(double[] fenda, double[] boss) {
        double[] rumo = horizontal(boss[0] - fenda[0], boss[2] - fenda[2]);
        return new double[]{-rumo[2], 0, rumo[0]};
    }

    static double[] horizontal(double x, double z) {
        double n = Math.hypot(x, z);
        // Fallback heading of -z. The result is always unit length.
        if (n < 1.0e-6) return new double[]{0, 0, -1};
        return new double[]{x / n, 0, z / n};
    }

    /** Posicao do corpo no mundo. */
    public static double[] caminho(double[] fenda, double[] boss, double tempoVivo) {
        // The flight starts 1.9 s into the scene, and every method here subtracts the same offset.
        double t = tempoVivo - 1.9;
        if (t <= 0) return fenda.clone();
        if (t >= D) return boss.clone();
        double[] pouso = pairar(fenda, boss);

        // Over the last 0.35 s the body settles from pouso onto boss with k^2.2, which starts
        // slowly. At k = 0.5 only about 22% of the drop is done.
        if (t >= 2.80) {
            double k = (t - 2.80) / (D - 2.80);
            double cedo = Math.pow(k, 2.2);
            return new double[]{lerp(pouso[0], boss[0], cedo), lerp(pouso[1], boss[1], cedo),
                    lerp(pouso[2], boss[2], cedo)};
        }

        double u = s(t);
        // sin(pi u) is zero at u = 0 and u = 1, so the bulge vanishes at both ends and the path
        // meets fenda and pouso exactly. At u = 0.5 it peaks 6 blocks opposite to direita and 5
        // blocks up.
        double a = Math.sin(Math.PI * u);
        double lado = -CURVA * a;
        double sobe = ARCO * a;
        double[] d = direita(fenda, boss);
        return new double[]{lerp(fenda[0], pouso[0], u) + d[0] * lado,
                lerp(fenda[1], pouso[1], u) + sobe,
                lerp(fenda[2], pouso[2], u) + d[2] * lado};
    }

    /** Velocidade em blocos por segundo no mundo, por diferencas centrais. */
    public static double[] velocidade(double[] fenda, double[] boss, double t) {
        double[] a = caminho(fenda, boss, t - H);
        double[] b = caminho(fenda, boss, t + H);
        return new double[]{(b[0] - a[0]) / (2 * H), (b[1] - a[1]) / (2 * H), (b[2] - a[2]) / (2 * H)};
    }

    static double norma(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    /** Rapidez em blocos por segundo. */
    public static double rapidez(double[] fenda, double[] boss, double t) {
        return norma(velocidade(fenda, boss, t));
    }

    /**
     * Velocidade de cruzeiro em blocos por segundo, nunca abaixo de 1. E a escala com que o
     * rastro, as faiscas e o Molang pesam a rapidez.
     */
    public static double cruzeiro(double[] fenda, double[] boss) {
        double[] pouso = pairar(fenda, boss);
        // Straight-line distance, so the arc is ignored. The floor of 1 keeps the speed ratios
        // elsewhere finite when fenda and pouso nearly meet.
        return Math.max(1, PICO * norma(new double[]{pouso[0] - fenda[0], pouso[1] - fenda[1], pouso[2] - fenda[2]}));
    }

    /** Direcao da tangente de {@link #caminho}, sem a escala de ds/dt; define pra onde o corpo aponta. */
    static double[] tangente(double[] fenda, double[] boss, double tempoVivo) {
        double t = tempoVivo - 1.9;
        double[] pouso = pairar(fenda, boss);
        if (t >= 2.80) {
            return new double[]{boss[0] - pouso[0], boss[1] - pouso[1], boss[2] - pouso[2]};
        }
        double u = s(Math.max(0, t));
        // Derivative of caminho with respect to u. The pi cos(pi u) term comes from the sin(pi u)
        // bulge.
        double d = Math.PI * Math.cos(Math.PI * u);
        double[] lado = direita(fenda, boss);
        return new double[]{pouso[0] - fenda[0] - lado[0] * CURVA * d, pouso[1] - fenda[1] + ARCO * d,
                pouso[2] - fenda[2] - lado[2] * CURVA * d};
    }

    /** Rumo do traco no plano: a cabeca gira so em torno da vertical. */
    static double[] rumoH(double[] fenda, double[] boss, double tempoVivo) {
        double[] r = tangente(fenda, boss, tempoVivo);
        return horizontal(r[0], r[2]);
    }

    /** Inclinacao do rumo, positiva pra cima. */
    static double pitchDoRumo(double[] fenda, double[] boss, double tempoVivo) {
        double[] r = tangente(fenda, boss, tempoVivo);
        return Math.toDegrees(Math.atan2(r[1], Math.hypot(r[0], r[2])));
    }

    static double angulo(double[] fenda, double[] boss, double tempoVivo) {
        double s = tempoVivo - 1.9;
        // Rises to 55 degrees over 0.24 to 0.36, then gives back 15 over 0.60 to 1.40, settling at
        // 40.
        double a = DE_PE * ss(0.24, 0.36, s) - DE_PE_CEDE * ss(0.60, 1.40, s);
        if (s < DEITA) return a;
        // Past DEITA the pitch blends over 0.12 s to the path's own pitch. That pitch is sampled
        // no later than s = 2.2 (ERGUE_DE), so the steep drop from pouso to boss never shows while
        // the body levels out.
        double c = lerp(a, pitchDoRumo(fenda, boss, Math.min(tempoVivo, 4.1)), ss(DEITA, 1.62, s));
        return lerp(c, 0, ss(ERGUE_DE, ERGUE_ATE, s));
    }

    /** Direcao do corpo: rumo da trajetoria, ate mirar o alvo no fim. */
    public static double[] direcao(double[] fenda, double[] boss, double tempoVivo, double[] alvo) {
        double s = tempoVivo - 1.9;
        if (s < 0 || s >= D) return null;

        // The heading stops following the path near s = 2.55, while the turn toward alvo runs from
        // 2.45 to 3.05.
        double[] rumo = rumoH(fenda, boss, Math.min(tempoVivo, 4.449999999999999));

        if (alvo != null) {
            // Only x and z of alvo are used, as a direction, not a point.
            double[] namira = horizontal(alvo[0], alvo[2]);
            double j = ss(VIRA_DE, VIRA_ATE, s);
            rumo = horizontal(lerp(rumo[0], namira[0], j), lerp(rumo[2], namira[2], j));
            if (Math.hypot(rumo[0], rumo[2]) < 1.0e-6) rumo = namira;
        }

        double r = Math.toRadians(angulo(fenda, boss, tempoVivo));
        double cp = Math.cos(r);
        return new double[]{rumo[0] * cp, Math.sin(r), rumo[2] * cp};
    }

    /**
     * Roll em graus pela aceleracao lateral do {@link #caminho}, medida por diferencas
     * centrais e comparada com a gravidade {@link #G}.
     */
    static double rolagemCrua(double[] fenda, double[] boss, double tempoVivo) {
        double[] a = caminho(fenda, boss, tempoVivo - H);
        double[] m = caminho(fenda, boss, tempoVivo);
        double[] b = caminho(fenda, boss, tempoVivo + H);
        double[] v = {(b[0] - a[0]) / (2 * H), (b[1] - a[1]) / (2 * H), (b[2] - a[2]) / (2 * H)};
        double[] ac = {(b[0] - 2 * m[0] + a[0]) / (H * H),
                (b[1] - 2 * m[1] + a[1]) / (H * H),
                (b[2] - 2 * m[2] + a[2]) / (H * H)};
        double rapidez = norma(v);
        // Below 1 block/s no roll is produced.
        if (rapidez < 1.0) return 0;
        // Horizontal perpendicular to the velocity. Its length shrinks as the flight turns
        // vertical, hence the check below.
        double ex = -v[2] / rapidez, ez = v[0] / rapidez;
        double lat = Math.hypot(ex, ez);
        if (lat < 1.0e-3) return 0;
        double ay = (ac[0] * ex + ac[2] * ez) / lat;
        // Bank of a coordinated turn. A lateral acceleration of 34 blocks/s², equal to G, gives 45
        // degrees.
        return Math.toDegrees(Math.atan2(ay, G));
    }

    /**
     * Inclinacao lateral do corpo: media de cinco amostras de {@link #rolagemCrua}, limitada
     * a {@link #ROLA_MAX} e esmaecida no inicio e no fim do voo.
     */
    public static double rolagem(double[] fenda, double[] boss, double tempoVivo) {
        double s = tempoVivo - 1.9;
        if (s <= 0 || s >= 2.80) return 0;
        double graus = 0;
        for (int i = 0; i < 5; i++) {
            // Five samples 0.04 s apart, from -0.08 to +0.08 s, are averaged to smooth the second
            // difference.
            graus += rolagemCrua(fenda, boss, tempoVivo + (i - 2) * 0.04);
        }
        graus /= 5;
        graus = Math.max(-ROLA_MAX, Math.min(ROLA_MAX, graus));
        // Roll fades in over 0.24 to 0.59 and out over 1.95 to 2.45.
        return graus * ss(0.24, 0.59, s) * (1 - ss(1.95, 2.45, s));
    }

    /** Eixo unitario do traco, resultado de #velocidade; null quando quase parado. */
    public static double[] eixo(double[] fenda, double[] boss, double tempoVivo) {
        double[] v = velocidade(fenda, boss, tempoVivo);
        double n = norma(v);
        if (n < 1.0e-3) return null;
        return new double[]{v[0] / n, v[1] / n, v[2] / n};
    }

    public static final String FREIO = "voo.pouso#freio";
    public static final String TOQUE = "voo.pouso#toque";
    public static final double RASTRO_RECUO = 0.9;

    /** Clipe do modelo pedido no tempo da cena. */
    public static String clipe(double tempoVivo) {
        double s = tempoVivo - 1.9;
        if (s < -0.15) return "voo.p.investida";
        if (s < ENROLA)   return "voo.asc.prep";
        if (s < 0.69)     return "voo.ign.investida";
        if (s < DEITA)    return "voo.p.investida";
        if (s < FREIO_CLIPE) return "voo.p.super_flecha";
        if (s < 3.12)     return FREIO;
        if (s < 3.7)      return TOQUE;
        return "duelo.pose_flutua_d";                 // flutua parado, virado pro alvo
    }

    /** Nome do clipe sem o sufixo que vem depois de '#'. */
    public static String nome(String clipe) {
        int i = clipe.indexOf('#');
        return i < 0 ? clipe : clipe.substring(0, i);
    }

    /** O clipe repete? Os p. e os de duelo repetem ate a cena trocar o nome. */
    public static boolean repete(String nomeDoClipe) {
        String base = nome(nomeDoClipe);
        return base.startsWith("voo.p.") || base.startsWith("duelo.");
    }

    /** Blend do clipe NOVO ao vir da pose que ja tinha. */
    public static int transicao(String clipeNovo) {
        return switch (clipeNovo) {
            case "voo.ign.investida" -> 1;
            // Matches the full name with its suffix. FREIO and TOQUE share the name voo.pouso and
            // differ only by suffix.
            case "voo.asc.prep", TOQUE -> 2;
            case FREIO -> 6;
            default -> 3;
        };
    }

    // Preenche os dez slots de molang do voo: rolagem (direita, esquerda, com sinal), fluxo,
    // aceleracao, freio, arranque, intensidade e dois slots zerados.
    public static void molang(double[] fenda, double[] boss, double tempoVivo, double[] dst) {
        // dst needs at least ten slots, and all ten are written on every call.
        double t = tempoVivo - 1.9;
        double forca = cruzeiro(fenda, boss);
        double v0 = rapidez(fenda, boss, tempoVivo - 0.03);
        double v1 = rapidez(fenda, boss, tempoVivo + 0.03);
        double rapidez = 0.5 * (v0 + v1);
        // Both acceleration ratios below are scaled by cruzeiro, so the effects look alike on long
        // and short flights.
        double aceleraca = (v1 - v0) / 0.06;

        double rola = Math.max(-1, Math.min(1, rolagem(fenda, boss, tempoVivo) / ROLA_MAX));
        double fluxo = ss(0.30, 0.90, rapidez / forca);
        // Saturates at an acceleration of 4 cruzeiros per second. Braking saturates at 2.
        double acelera = sat(aceleraca / (4.0 * forca));
        double freia = sat(-aceleraca / (2.0 * forca));
        double atmosfera = ss(0.24, 0.32, t) * (1 - ss(0.42, 0.84, t));
        // Teto suave (tanh) em 0.45.
        double intens = 0.45 * Math.tanh((0.25 * fluxo + 0.30 * acelera + 0.30 * atmosfera) / 0.45);

        // Splits roll into two non-negative halves, at most one of them nonzero. With all three
        // intensity inputs at 1, intens is 0.45 tanh(0.85/0.45), about 0.43.
        dst[0] = Math.max(0, rola);
        dst[1] = Math.max(0, -rola);
        dst[2] = rola;
        dst[3] = fluxo;
        dst[4] = acelera;
        dst[5] = freia;
        dst[6] = atmosfera;
        dst[7] = intens;
        dst[8] = 0;
        dst[9] = 0;
    }

    public static double[] rastro(double[] fenda, double[] boss, double tempoVivo) {
        double r = rapidez(fenda, boss, tempoVivo);
        double forca = cruzeiro(fenda, boss);
        double peso = ss(0.08, 0.35, r / forca);
        double abertura = 0.55 + 0.35 * ss(0.40, 0.90, r / forca);
        return new double[]{peso, abertura};
    }

    /** Ponto do rastro: o corpo erguido e recuado ao longo do eixo do traco. */
    public static double[] pontoDoRastro(double[] fenda, double[] boss, double tempoVivo, double tempoCaminho) {
        double[] corpo = caminho(fenda, boss, tempoCaminho);
        double[] eixo = eixo(fenda, boss, tempoVivo);
        // With no axis the point is only raised, not pulled back.
        double anda = eixo == null ? 0 : RASTRO_RECUO;
        return new double[]{corpo[0] - (eixo == null ? 0 : eixo[0]) * anda,
                corpo[1] + RASTRO_RECUO - (eixo == null ? 0 : eixo[1]) * anda,
                corpo[2] - (eixo == null ? 0 : eixo[2]) * anda};
    }

    public static boolean faisca(double[] fenda, double[] boss, double tempoVivo) {
        return rapidez(fenda, boss, tempoVivo) > 0.20 * cruzeiro(fenda, boss);
    }

    public static double empurra(double tempoVivo) {
        double t = tempoVivo - 1.9;
        // Peaks at 1.3 between 0.36 and 0.49, then falls to zero by 1.14.
        return EMPURRA * ss(0.24, 0.36, t) * (1 - ss(0.49, 1.1400000000000001, t));
    }

    /** Tremor em blocos: um pulso curto na arrancada e outro no toque do pouso. */
    public static double tremor(double tempoVivo) {
        double t = tempoVivo - 1.9;
        // Two pulses: 0.35 blocks peaking at 0.29 and gone by 0.64, and 0.9 blocks peaking at D =
        // 3.15 and gone by 3.6.
        return 0.35 * ss(0.24, 0.29, t) * (1 - ss(0.29, 0.64, t))
                + 0.9 * ss(3.13, D, t) * (1 - ss(D, 3.6, t));
    }
}
