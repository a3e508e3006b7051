package com.dragonminez.champions.linhagem.client.momentos.tela;

public final class TelaContas {
    public static final float ROLETA_GIRO = 12f;
    public static final float ROLETA_PASSO = 18f;

    private TelaContas() {}

    public static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }

    /**
     * Input is clamped to 0..1, so the curve starts fast and flattens out. For example, 0.5 gives
     * 1 - 0.125 = 0.875.
     */
    public static float cubicOut(float x) { float t = 1f - clamp(x, 0f, 1f); return 1f - t * t * t; }

    public static float smooth(float x) { x = clamp(x, 0f, 1f); return x * x * (3f - 2f * x); }

    /**
     * Any alpha already in c is dropped and replaced. For example, a = 0.5 gives round(127.5) =
     * 128 in the top byte.
     */
    public static int alpha(int c, float a) { return (Math.round(clamp(a, 0f, 1f) * 255f) << 24) | (c & 0xFFFFFF); }

    public static int mix(int a, int b, float t) {
        t = clamp(t, 0f, 1f);
        int r = 0;
        // Each of the four bytes, alpha included, is blended on its own. A result never exceeds
        // 255, so no byte spills into the next.
        for (int s = 0; s < 32; s += 8) {
            r |= Math.round(((a >>> s) & 0xFF) * (1f - t) + ((b >>> s) & 0xFF) * t) << s;
        }
        return r;
    }

    public static int clarear(int c, float k) {
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // Each channel moves toward 255 by fraction k, and the result is always opaque. For
        // example, 100 with k = 0.5 gives 178.
        return 0xFF000000 | (Math.round(r + (255 - r) * k) << 16)
                | (Math.round(g + (255 - g) * k) << 8) | Math.round(b + (255 - b) * k);
    }

    public static int escurecer(int c, float k) {
        return 0xFF000000 | (Math.round(((c >> 16) & 0xFF) * k) << 16)
                | (Math.round(((c >> 8) & 0xFF) * k) << 8) | Math.round((c & 0xFF) * k);
    }

    /** Alfa do selo, em ticks desde a aparição: entra rápido, sustenta e some. */
    public static float seloAlfa(float t) {
        float ps = t / 18f;
        // The window is 18 ticks. Fade-in ends near tick 3 (0.17 × 18), and a linear fade-out runs
        // from about tick 11.2 to 18.
        if (ps < 0f || ps >= 1f) return 0f;
        return ps < 0.17f ? cubicOut(ps / 0.17f) : ps > 0.62f ? 1f - (ps - 0.62f) / 0.38f : 1f;
    }

    /** Posição da faixa na roleta: gira até o benefício sorteado ({@code beneficioIdx} 1..4),
     *  parando num múltiplo exato de {@link #ROLETA_PASSO}, que {@link #roletaIcone} decodifica. */
    public static float roletaPos(float t, int beneficioIdx, boolean reduzido) {
        // The strip passes eight steps (two laps of four icons) before landing on the chosen one.
        // For example, beneficioIdx 3 gives 10 × 18 = 180, and roletaIcone(180) returns 3.
        float dest = (8 + (beneficioIdx - 1)) * ROLETA_PASSO;
        return reduzido ? dest : dest * cubicOut(t / ROLETA_GIRO);
    }

    /** Símbolo central decodificado da posição da faixa, 1..4. */
    public static int roletaIcone(float rollPos) {
        // Adding 0.5 before the floor rounds to the nearest step, so positions between steps show
        // the closer icon. floorMod keeps the result in 1..4 even for negative positions.
        int idx = (int) Math.floor(rollPos / ROLETA_PASSO + 0.5f);
        return Math.floorMod(idx, 4) + 1;
    }

    /** Alfa da roleta: entra e some no fecho (26-34 ticks). */
    public static float roletaAlfa(float t, boolean reduzido) {
        if (t < 0f || t >= 34f) return 0f;
        float fecho = t > 26f ? 1f - smooth((t - 26f) / 8f) : 1f;
        return fecho * (reduzido ? smooth(t / 3f) : smooth(t / 2f));
    }

    /** Anel: número de slots (12 a 18) e alfa. */
    public static float[] anelCompleto(float t, boolean reduzido) {
        float prog = clamp((t - 6f) / 18f, 0f, 1f);
        float alfa = t < 6f ? 1f : 1f - smooth(prog);
        // Goes from 12 to 18 slots. For example, at t = 15 the progress is 0.5 and smooth gives
        // 0.5, so n is 15.
        int n = reduzido ? 12 : 12 + Math.round(6f * smooth(prog));
        return new float[] { n, alfa };
    }

    /** Progresso do crescimento do último segmento aceso do anel. */
    public static float segmentoAceso(int seg, int nAceso, int nAnt, float t, float crescMudou, int crescDur) {
        if (seg >= nAceso) return 0f;
        if (seg == nAceso - 1 && nAceso > nAnt && t - crescMudou < crescDur) {
            return smooth((t - crescMudou) / (crescDur - 1f));
        }
        return 1f;
    }

    /** Dessaturação do overlay na entrada: plena até {@code d-2}, some em 3 ticks. */
    public static float dessatura(float t, float d) {
        if (t < 0f || t >= 24f) return 0f;
        return Math.max(0f, t < d - 2f ? 1f : 1f - smooth((t - (d - 2f)) / 3f));
    }

    /** Força da vinheta: dois pulsos que somem entre 10 e 24 ticks. */
    public static float vinheta(float t, boolean reduzido) {
        // Two Gaussian pulses, centred at ticks 1.5 and 5.5. The result never drops below 0.18 and
        // peaks near 0.51 at tick 1.5.
        float b1 = (float) Math.exp(-Math.pow((t - 1.5) / 1.6, 2));
        float b2 = (float) Math.exp(-Math.pow((t - 5.5) / 1.6, 2));
        float env = (0.55f * b1 + 0.38f * b2) * (1f - smooth((t - 10f) / 14f)) * (reduzido ? 0.6f : 1f);
        return 0.18f + 0.6f * env;
    }

    /** Patamares do scouter: [0, poder, poder × 1,62, 99999]. */
    public static int[] scouterValores(int poderLocal) {
        return new int[] { 0, poderLocal, Math.round(poderLocal * 1.62f), 99999 };
    }

    /** Número no instante: contagem cúbica até o patamar; a terceira leitura passa reto a 99999. */
    public static float scouterNumero(float t, int upIndex, int poderLocal, boolean reduzido) {
        int[] v = scouterValores(poderLocal);
        boolean saturado = upIndex == 3;
        if (saturado && t >= 6f) return 99999f;
        float p = reduzido ? 1f : cubicOut(t / (saturado ? 8f : 10f));
        // upIndex must be 1..3, because v[upIndex - 1] and v[upIndex] are both read.
        return v[upIndex - 1] + (v[upIndex] - v[upIndex - 1]) * p;
    }

    /** Formatação com pontos a cada 3 dígitos. */
    public static String numero(float n) {
        // Negatives print as 0. For example, 1234567 becomes "1.234.567".
        String s = String.valueOf(Math.max(0, Math.round(n)));
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) b.append('.');
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    /**
     * Interseção da borda da tela (menos a margem) com a direção {@code (dx, dy)} a partir do centro.
     * Devolve {@code {x, y, lado, ux, uy}}; o lado é 0=esquerda, 1=direita, 2=topo, 3=base.
     */
    public static float[] borda(float dx, float dy, float largura, float altura, float margem) {
        float mx = largura / 2f - margem, my = altura / 2f - margem;
        float m = (float) Math.hypot(dx * largura, dy * altura);
        // A zero direction leaves ux = uy = 0, so the centre is returned with lado 3.
        if (m < 1e-6f) m = 1f;
        float ux = dx * largura / m, uy = dy * altura / m;
        // k is the distance to the nearer inset edge. An axis with an almost-zero component gets
        // 1e9 so it never limits k.
        float k = Math.min(Math.abs(ux) < 1e-6f ? 1e9f : mx / Math.abs(ux),
                Math.abs(uy) < 1e-6f ? 1e9f : my / Math.abs(uy));
        float x = largura / 2f + ux * k, y = altura / 2f + uy * k;
        int lado = Math.abs(x - margem) < 0.5f ? 0
                : Math.abs(x - (largura - margem)) < 0.5f ? 1 : y < altura / 2f ? 2 : 3;
        return new float[] { x, y, lado, ux, uy };
    }

    /** Fração de enchimento de uma célula. */
    public static float celulaEnche(int i, int nSeg, int nAnt, float t, float crescMudou, float consumoGasto) {
        float e = i < nSeg ? 1f : 0f;
        if (i == nSeg - 1 && nSeg > nAnt && t - crescMudou < 6f) {
            e = smooth((t - crescMudou) / 6f);
        }
        // Only applies when nSeg <= nAnt. The cell just past the count empties over 6 ticks, then
        // stays at 0 until tick 8.
        if (i == nSeg && t - consumoGasto < 8f && nSeg < nAnt + 1) {
            e = 1f - smooth((t - consumoGasto) / 6f);
        }
        return e;
    }

    /** Patas ainda visíveis: das 9, somem uma a uma ao longo de 12 ticks. */
    public static boolean pataNoGasto(int i, float t) {
        // For example, at t = 6, floor(4.5) = 4 paws are gone, so i < 5 stay visible. From t = 12
        // no paw is shown.
        return i < 9 - (int) Math.floor(t / 12f * 9f);
    }

    /** Hélices: das 5, apagam-se em cascata ao longo de 10 ticks. */
    public static boolean heliceApagada(int i, float t) {
        // Lamps go out from the highest index down. At t = 4 only 3 and 4 are off, and at t = 10
        // all are off.
        return i >= 5f - t / 10f * 5f;
    }

    /** Envelope de entrada, sustentação e saída; {@code duracao < 0} não sai. */
    public static float entradaSaida(float t, float entradaTicks, float duracao, float saidaTicks) {
        return smooth(t / entradaTicks) * (duracao < 0f ? 1f : 1f - smooth((t - duracao) / saidaTicks));
    }
}
