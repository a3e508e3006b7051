package com.dragonminez.champions.planetabills.cenario;

/**
 * Conta pura do cenário do Planeta Bills: paletas do céu (pôr-do-sol e noite),
 * fase do ciclo dia/noite, direções do sol e dos astros, cor do céu, da névoa e
 * da luz das faces. Cores 0xRRGGBB; direções normalizadas (y = alto).
 */
public final class CenarioBillsCalc {

    /** Dimensão do Planeta Bills. */
    public static final String DIMENSAO = "dragonminez:planeta_bills";
    /** Número de astros somados. */
    public static final int ASTROS = 5;
    /** Graus → radianos. */
    static final float GRAU = 0.017453292f;

    private CenarioBillsCalc() {}

    /** Paleta do céu + luz do sol, tinta 0xRRGGBB → floats. */
    public static final class Paleta {
        public final float[] zenite = new float[3];
        public final float[] alto = new float[3];
        public final float[] meio = new float[3];
        public final float[] baixo = new float[3];
        public final float[] horizonte = new float[3];  // faixa do horizonte
        public final float[] chao = new float[3];       // abaixo do horizonte
        public final float[] banda = new float[3];      // banda virada pro sol, perto do horizonte
        public float bandaForca;
        public final float[] anti = new float[3];       // brilho contra-solar
        public float antiForca;
        public final float[] sol = new float[3];        // halo do sol
        public float solTamanho;
        public float solElevacao;                        // graus acima do horizonte
        public final float[] nuvemLuz = new float[3];   // nuvem iluminada
        public float nuvemCobertura;
        public final float[] nuvemSombra = new float[3];// nuvem na sombra
        public float nuvemOpacidade;
        public final float[] astroLuz = new float[3];
        public float astroNevoa;
        public float estrelas;                            // ganho das estrelas do céu noturno
        public final float[] luz = new float[3];        // luz das faces
        public final float[] sombra = new float[3];     // sombra das faces
        public float luzCeu;
    }

    static void cor(float[] d, int rgb) {
        d[0] = ((rgb >> 16) & 0xFF) / 255f; d[1] = ((rgb >> 8) & 0xFF) / 255f; d[2] = (rgb & 0xFF) / 255f;
    }

    /** Pôr-do-sol quente. */
    public static Paleta porDoSol() {
        Paleta p = new Paleta();
        cor(p.zenite, 0x7A2E86);
        cor(p.alto, 0xB8448F);
        cor(p.meio, 0xE96B8A);
        cor(p.baixo, 0xFF9A62);
        cor(p.horizonte, 0xFFD07A);
        cor(p.chao, 0xC9708A);
        cor(p.banda, 0xFFB050);
        p.bandaForca = 0.35f;
        cor(p.anti, 0xC77BB8);
        p.antiForca = 0.18f;
        cor(p.sol, 0xFFF0C8);
        p.solTamanho = 0.029670598f;
        p.solElevacao = 5f;               // perto do horizonte
        cor(p.nuvemLuz, 0xFFC79A);
        p.nuvemCobertura = 0.55f;
        cor(p.nuvemSombra, 0xB0608E);
        p.nuvemOpacidade = 0.92f;
        cor(p.astroLuz, 0xF0A0B0);
        p.astroNevoa = 0.35f;
        p.estrelas = 0.0f;          // sem estrelas
        cor(p.luz, 0xFFD6C0);
        cor(p.sombra, 0x9C8AD8);
        p.luzCeu = 1.0f;
        return p;
    }

    /** Noite: céu escuro, estrelas, luz fria. */
    public static Paleta noite() {
        Paleta p = new Paleta();
        cor(p.zenite, 0x150A26);
        cor(p.alto, 0x2C1240);
        cor(p.meio, 0x521C58);
        cor(p.baixo, 0x8A2C66);
        cor(p.horizonte, 0xC24E72);
        cor(p.chao, 0x3A1A44);
        cor(p.banda, 0xE0607A);
        p.bandaForca = 0.25f;
        cor(p.anti, 0x4A2A70);
        p.antiForca = 0.10f;
        cor(p.sol, 0xFFD8B0);
        p.solTamanho = 0.029670598f;
        p.solElevacao = -9f;       // abaixo do horizonte
        cor(p.nuvemLuz, 0xC25A86);
        p.nuvemCobertura = 0.50f;
        cor(p.nuvemSombra, 0x3C1E4E);
        p.nuvemOpacidade = 0.90f;
        cor(p.astroLuz, 0x6A3C8A);
        p.astroNevoa = 0.15f;
        p.estrelas = 1.0f;
        cor(p.luz, 0xB8A0E8);
        cor(p.sombra, 0x5A4AA0);
        p.luzCeu = 0.62f;
        return p;
    }

    /** Pôr-do-sol e noite, mesclados pelo ciclo dia/noite. */
    public static final Paleta POR_DO_SOL = porDoSol();
    public static final Paleta NOITE = noite();

    /** Fração do ciclo ocupada por cada transição dia↔noite. */
    public static final float TRANSICAO = 0.07f;

    // Sol sempre no mesmo azimute; só a elevação muda.
    public static final float SOL_AZIMUTE = 290f;

    static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    static void misturaCor(float[] a, float[] b, float t, float[] d) {
        d[0] = lerp(a[0], b[0], t); d[1] = lerp(a[1], b[1], t); d[2] = lerp(a[2], b[2], t);
    }

    /** Mistura cores e forças de duas paletas (t=0→a, t=1→b) em {@code no}, que é devolvida. */
    public static Paleta mistura(Paleta a, Paleta b, float t, Paleta no) {
        // Each component is read before it is written, so no may be a or b. Passing POR_DO_SOL or
        // NOITE as no overwrites those shared palettes. A new Paleta field must be mixed here or
        // it keeps what no held.
        t = Math.max(0f, Math.min(1f, t));
        misturaCor(a.zenite, b.zenite, t, no.zenite); misturaCor(a.alto, b.alto, t, no.alto);
        misturaCor(a.meio, b.meio, t, no.meio); misturaCor(a.baixo, b.baixo, t, no.baixo);
        misturaCor(a.horizonte, b.horizonte, t, no.horizonte);
        misturaCor(a.chao, b.chao, t, no.chao); misturaCor(a.banda, b.banda, t, no.banda);
        misturaCor(a.anti, b.anti, t, no.anti); misturaCor(a.sol, b.sol, t, no.sol);
        misturaCor(a.nuvemLuz, b.nuvemLuz, t, no.nuvemLuz);
        misturaCor(a.nuvemSombra, b.nuvemSombra, t, no.nuvemSombra);
        misturaCor(a.astroLuz, b.astroLuz, t, no.astroLuz);
        misturaCor(a.luz, b.luz, t, no.luz); misturaCor(a.sombra, b.sombra, t, no.sombra);
        no.bandaForca = lerp(a.bandaForca, b.bandaForca, t);
        no.antiForca = lerp(a.antiForca, b.antiForca, t);
        no.solTamanho = lerp(a.solTamanho, b.solTamanho, t);
        no.solElevacao = lerp(a.solElevacao, b.solElevacao, t);
        no.nuvemCobertura = lerp(a.nuvemCobertura, b.nuvemCobertura, t);
        no.nuvemOpacidade = lerp(a.nuvemOpacidade, b.nuvemOpacidade, t);
        no.astroNevoa = lerp(a.astroNevoa, b.astroNevoa, t);
        no.estrelas = lerp(a.estrelas, b.estrelas, t);
        no.luzCeu = lerp(a.luzCeu, b.luzCeu, t);
        return no;
    }

    public static float suave(float a, float b, float x) {
        float c = Math.max(0f, Math.min(1f, (x - a) / (b - a)));
        return c * c * (3f - 2f * c);
    }

    /** Fase 0..1 (0 = dia, 1 = noite) a partir do tick. Ciclo = cicloMinutos×1200
     *  ticks (no mínimo 2 minutos); parteNoite (até 0.8) = fração do ciclo em noite
     *  plena. Sem noite ({@code comNoite} false ou parteNoite ≤ 0) a fase fica em 0. */
    public static float fase(long tick, float tempoParcial, float cicloMinutos,
                             float parteNoite, boolean comNoite) {
        // This returns before the cycle length is used, so cicloMinutos has no effect when there
        // is no night.
        if (!comNoite || parteNoite <= 0f) return 0f;
        double ciclo = Math.max(2.0, cicloMinutos) * 1200.0;
        // Taking the tick modulo the cycle before the double conversion keeps precision for large
        // ticks. The floor folds a negative remainder, or a tempoParcial that pushes p past 1,
        // back into 0..1.
        double p = (((double) (tick % (long) ciclo) + tempoParcial) / ciclo);
        p -= Math.floor(p);
        // dia, transição, noite plena, transição de volta
        float noitePlena = Math.min(0.80f, parteNoite);
        // The 0.14 is two transitions of TRANSICAO. Example: cicloMinutos 20 gives 24000 ticks,
        // and parteNoite 0.24 gives day 0..0.62, dusk to 0.69, full night to 0.93 and dawn to 1.
        float parteDia = Math.max(0f, 1f - noitePlena - 0.14f);
        if ((float) p < parteDia) return 0f;
        if ((float) p < parteDia + TRANSICAO) return suave(parteDia, parteDia + TRANSICAO, (float) p);
        if ((float) p < parteDia + TRANSICAO + noitePlena) return 1f;
        // The return transition always spans the last 0.07 and reaches 0 at p = 1, so it joins the
        // next cycle's day with no jump.
        return 1f - suave(parteDia + TRANSICAO + noitePlena, 1f, (float) p);
    }

    /** Direção de um ponto no céu a partir de azimute (graus) e elevação
     *  (graus acima do horizonte) → [x,y,z] normalizado (y=alto). */
    public static void direcao(float azDeg, float elevDeg, float[] d) {
        double a = azDeg * Math.PI / 180.0, e = elevDeg * Math.PI / 180.0;
        d[0] = (float) (Math.sin(a) * Math.cos(e));
        d[1] = (float) Math.sin(e);
        d[2] = (float) (-Math.cos(a) * Math.cos(e));
    }

    /** Direção do sol: azimute fixo, elevação da paleta. */
    public static void solDir(Paleta p, float[] d) { direcao(SOL_AZIMUTE, p.solElevacao, d); }

    // Astros em órbita: [azimute, elevação, tamanho (graus), cor 0xRRGGBB, índice da cor].
    static final float[][] ASTRO = {
        { 350f,  18f, 4.2f, 0xF08A3C, 0f },
        {  20f,  31f, 1.6f, 0xC8402E, 1f },
        {  72f,  17f, 2.7f, 0xE8D2A8, 2f },
        {   2f,  40f, 1.1f, 0xB89AE0, 3f },
        { 122f,   9f, 6.5f, 0xF2DCA0, 3f },
    };
    public static final float GIRO = 0.02f;           // velocidade (graus/tick)

    /** Direções (xyz + tamanho angular em rad) e cores (rgb + índice) dos 5 astros no tempo {@code time}. */
    public static void astros(double time, float[][] outDir, float[][] outCor) {
        // The modulo keeps the angle small so float precision holds for large times. At 0.02
        // degrees per tick, a full turn takes 18000 ticks. All astros share rot, so their layout
        // never changes.
        float rot = (float)(time * GIRO % 360.0);   // todos giram com a mesma velocidade
        // outDir and outCor need ASTROS rows, each of length 4 or more.
        for (int i = 0; i < ASTROS; i++) {
            float[] c = ASTRO[i];
            float az = c[0] + rot;
            direcao(az, c[1], outDir[i]);
            outDir[i][3] = c[2] * GRAU;            // tamanho angular
            // Every 24-bit value fits a float exactly, so this cast recovers the int stored in
            // ASTRO.
            int rgb = (int) c[3];
            outCor[i][0] = ((rgb >> 16) & 0xFF) / 255f;
            outCor[i][1] = ((rgb >> 8) & 0xFF) / 255f;
            outCor[i][2] = (rgb & 0xFF) / 255f;
            outCor[i][3] = c[4];                    // índice da cor do astro
        }
    }

    public static final float NEVOA_ALTURA = 0.02f;   // perto do horizonte
    public static final float NEVOA_BRILHO = 0.40f;   // peso do halo do sol na névoa
    public static final float NEVOA_PERTO = 0.72f;

    /** Gradiente do horizonte até o zênite (y ≥ 0) ou até o chão (y < 0). d = RGB 0..1. */
    public static void degrade(Paleta p, float y, float[] d) {
        if (y >= 0f) {
            // Each range starts before the previous one ends, so the bands blend. At y ≥ 1 the
            // colour is pure zenite.
            float t0 = suave(0f, 0.06f, y);
            float t1 = suave(0.05f, 0.18f, y);
            float t2 = suave(0.16f, 0.45f, y);
            float t3 = suave(0.42f, 1f, y);
            for (int i = 0; i < 3; i++)
                d[i] = lerp(lerp(lerp(lerp(p.horizonte[i], p.baixo[i], t0), p.meio[i], t1), p.alto[i], t2),
                        p.zenite[i], t3);
        } else {
            float t = suave(0f, 0.32f, -y);
            for (int i = 0; i < 3; i++)
                d[i] = lerp(p.horizonte[i], p.chao[i], t);
        }
    }

    /** Cor da névoa: o céu logo acima do horizonte na direção horizontal (dx, dz),
     *  com o halo do sol atenuado. */
    public static void corNevoa(Paleta p, float[] sol, float dx, float dz, float[] d) {
        float n = (float) Math.sqrt(dx * dx + dz * dz);
        // A direction with no horizontal part falls back to -z, which is azimuth 0 in direcao.
        if (n < 1e-5f) { dx = 0f; dz = -1f; n = 1f; }
        // h makes (dx/n·h, NEVOA_ALTURA, dz/n·h) unit length, as corCeu expects.
        float h = (float) Math.sqrt(1f - NEVOA_ALTURA * NEVOA_ALTURA);
        corCeu(p, sol, (dx / n) * h, NEVOA_ALTURA, (dz / n) * h, NEVOA_BRILHO, d);
    }

    /** {@link #corCeu(Paleta, float[], float, float, float, float, float[])} com o halo do sol inteiro. */
    public static void corCeu(Paleta p, float[] sun, float x, float y, float z, float[] d) {
        corCeu(p, sun, x, y, z, 1f, d);
    }

    /** Cor do céu na direção (x, y, z): degradê + banda virada pro sol + brilho
     *  contra-solar + halo do sol (peso {@code intenSolWeb}). d = RGB 0..1.
     *  {@code sun} normalizado (y=alto). */
    public static void corCeu(Paleta p, float[] sun, float x, float y, float z, float intenSolWeb, float[] d) {
        degrade(p, y, d);
        // quanto a direção aponta pro sol no plano horizontal
        float horiz = (float) Math.sqrt(x * x + z * z) + 1e-6f;
        float shor = (float) Math.sqrt(sun[0] * sun[0] + sun[2] * sun[2]) + 1e-6f;
        float toward = 0.5f + 0.5f * (x / horiz * (sun[0] / shor) + z / horiz * (sun[2] / shor)); // 0..1
        float ca = Math.abs(y);
        // banda perto do horizonte, virada pro sol
        float cual = p.bandaForca * (float) Math.exp(-ca / 0.075f) * toward * toward * toward;
        // brilho contra-solar
        float antiM = p.antiForca * (float) Math.exp(-ca / 0.20f) * (1f - toward) * (1f - toward);
        // halo do sol
        float dot = Math.max(0f, x * sun[0] + y * sun[1] + z * sun[2]);
        // The halo fades between sun heights -0.12 and 0.02. NOITE's -9 degrees gives about
        // -0.156, so there is no halo; POR_DO_SOL's 5 degrees gives about 0.087, so there is a
        // full halo.
        float alt = suave(-0.12f, 0.02f, sun[1]);                       // apaga abaixo do horizonte
        // The power-5 term is a wide glow and the power-40 term a tight core. Looking straight at
        // the sun, the peak is 0.38 times alt times the weight.
        float sunG = (float) (0.08 * Math.pow(dot, 5.0) + 0.30 * Math.pow(dot, 40.0))
                * alt * intenSolWeb;
        for (int i = 0; i < 3; i++)
            d[i] = Math.min(1f, d[i] + p.banda[i] * cual + p.anti[i] * antiM + p.sol[i] * sunG);
    }

    /** Soma em {@code d} a troca da luz neutra pela luz da paleta (sombra↔luz pelo
     *  brilho {@code posZ}), na força {@code global} (até 1). Nada com global ≤ 0 ou sem paleta. */
    public static void luz(Paleta p, float global, float pol, float posZ, float[] d) {
        if (!(global > 0f) || p == null) return;
        // pol 0 gives 0.35 and pol 1 gives 1. Blue ignores m and uses 1.
        float m = pol + (1f - pol) * 0.35f;
        float tHigh = suave(0.12f, 0.80f, posZ);
        float aluz = Math.min(1f, global);
        for (int i = 0; i < 3; i++) {
            float tw = (i < 2 ? m : 1f) * posZ * 0.96f;
            float tc = lerp(p.sombra[i], p.luz[i], tHigh) * p.luzCeu * posZ * 0.96f; // sombra↔luz
            // This adds a difference, so d must already hold the light being replaced. Example:
            // with global 1, posZ 1 and pol 0, it removes 0.336 from red and green and 0.96 from
            // blue, then adds the palette term.
            d[i] += (tc - tw) * aluz;
        }
    }

    /** Sombreamento de uma face pela normal (x, y, z): topo 1.0, base 0.5, lados
     *  0.8/0.6, mais claro virado pro sol fixo (azimute 290, elevação 5); no máximo 1.1. */
    public static float sombraFace(float x, float y, float z) {
        float[] solDir = new float[3];
        // These literals equal SOL_AZIMUTE and POR_DO_SOL's elevation, so changing those does not
        // move this sun.
        direcao(290, 5, solDir);                  // não depende da fase do dia
        float sky = y > 0.5f ? 1f : (y < -0.5f ? 0.5f : (Math.abs(z) > Math.abs(x) ? 0.8f : 0.6f));
        float toward = Math.max(0f, x * solDir[0] + z * solDir[2]);
        // Only the horizontal sun components count, about 0.996 long at 5 degrees. A face turned
        // to the sun reaches about 1.158 and is capped at 1.1.
        return Math.min(1.1f, sky * (0.78f + 0.38f * toward));
    }
}
