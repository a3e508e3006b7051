package com.dragonminez.champions.bosses.coro.cliente;

import java.util.ArrayList;
import java.util.List;

public final class CoroFxCalc {

    private CoroFxCalc() {
    }

    /**
     * NaN passes through, since both comparisons are false.
     */
    public static float sat(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

    /**
     * Smoothstep; a > b gives a falling curve, a == b divides by zero.
     */
    public static float ss(float a, float b, float v) {
        float x = sat((v - a) / (b - a));
        return x * x * (3f - 2f * x);
    }

    public static float eout(float t) {
        float u = 1f - sat(t);
        return 1f - u * u * u;
    }

    /**
     * Sobe em 0,5s depois do início e cai a zero nos últimos 0,05s antes do fim.
     */
    public static float silencio(long agoraMs, long inicioMs, long fimMs) {
        if (fimMs > inicioMs && agoraMs >= inicioMs) {
            float t = (agoraMs - inicioMs) / 1000f;
            float f = (fimMs - agoraMs) / 1000f;
            // Reversed bounds: the second factor is 1 until 0.05 s remain and 0 at the end.
            return ss(0f, 0.5f, t) * (1f - ss(0.05f, 0f, f));
        }
        return 0f;
    }

    /**
     * Fração do intervalo [inicio, fim] já passada.
     */
    public static float voz(long agoraMs, long inicioMs, long fimMs) {
        // An empty or reversed interval gives 0 instead of dividing by zero.
        return fimMs <= inicioMs ? 0f : sat((float) (agoraMs - inicioMs) / (fimMs - inicioMs));
    }

    public static float alfaGrito(float t) {
        return ss(0f, 0.1f, t) * (1f - ss(1.1f, 1.5f, t));
    }

    public static float alfaOuvido(float t, float dur) {
        return ss(0f, 0.1f, t) * (1f - ss(dur - 0.25f, dur, t));
    }

    /* ------------------------ ouvir --------------------------------------- */
    public static final double OUVIR_AZIMUTE = -79.0;

    /**
     * Distância ao olho dentro da qual a janela acende.
     */
    public static final float OLHO = 6.1875f;
    /**
     * Distância ao sino dentro da qual a janela acende.
     */
    public static final float SINO = 11f;

    public static final float SINO_CENTRO_PX = -180f;

    /* ======================== janelas ===================================== */
    /**
     * Modos de acender as janelas.
     */
    public static final int JANELAS_TODAS = 0;
    public static final int JANELAS_VESPERAS = 1;
    public static final int JANELAS_REQUIEM = 2;

    /**
     * Se a janela acende no modo dado: até {@code labioY}, ou perto do olho ou do sino.
     */
    public static boolean acende(int modo, float winY0, float labioY,
                                 float olhoY, float sinoY) {
        // Unknown modes light every window, like JANELAS_TODAS.
        return switch (modo) {
            case JANELAS_VESPERAS -> winY0 <= labioY;
            case JANELAS_REQUIEM -> olhoY <= OLHO || sinoY <= SINO;
            default -> true;
        };
    }

    /**
     * Corte do "aceso" entre [min,max] pela fração acesa.
     */
    public static float corte(float acesas, float labioMinY, float labioMaxY) {
        return labioMinY + (labioMaxY - labioMinY) * sat(acesas);
    }

    /**
     * Raio do anel: de 2 a 16 em 0,4s.
     */
    public static float anelRaio(float t) {
        // Worked: t = 0.2 gives eout(0.5) = 0.875, radius 14.25; from 0.4 s on it stays 16.
        return 2f + 14f * eout(t / 0.4f);
    }

    public static float anelAlfa(float t) {
        return 1f - ss(0.35f, 0.85f, t);
    }

    /* ------------------------ trinca --------------------------------------- */
    /**
     * RNG da trinca, separado à parte.
     */
    public static final class Sorteio {
        private int estado;

        public Sorteio(int semente) {
            this.estado = semente;
        }

        /**
         * Result in [0, 1): the unsigned 32-bit value over 2^32. The same seed always gives the
         * same sequence.
         */
        public float proximo() {
            estado += 0x6D2B79F5;
            int t = estado;
            t = (t ^ (t >>> 15)) * (t | 1);
            t ^= t + (t ^ (t >>> 7)) * (t | 61);
            return (float) (Integer.toUnsignedLong(t ^ (t >>> 14)) / 4294967296.0);
        }
    }

    /**
     * Centros da trinca: {lado, cima, profundidade, semente, peso}.
     */
    public static final float[][] CENTROS_TRINCA = {
            {0f, 104f, -214f, 51, 1.0f},
            {-90f, 64f, -204f, 52, 0.8f},
            {120f, 144f, -224f, 53, 0.8f},
    };

    /**
     * Dezesseis ramos sorteados a partir de (cLado, cCima); cada ponto leva o quanto o
     * ramo já cresceu em {@code k}. Ramos ainda não nascidos ficam de fora.
     */
    public static List<float[][]> trinca(float cLado, float cCima, float k, int semente) {
        List<float[][]> ramos = new ArrayList<>(16);
        Sorteio r = new Sorteio(semente);
        // Each branch takes 12 draws even when unborn, so later branches do not shift with k.
        for (int i = 0; i < 16; i++) {
            float ang0 = r.proximo() * 6.283f;
            float comp = 40f + r.proximo() * 110f;
            // A branch grows from k = ini to full at k = 1; ini 0.25 and k 0.625 give cresce 0.5.
            float ini = r.proximo() * 0.5f;
            float cresce = sat((k - ini) / (1f - ini));
            float[][] pts = new float[9][];
            float x = cLado;
            float y = cCima;
            float ang = ang0;
            for (int j = 0; j <= 8; j++) {
                pts[j] = new float[]{x, y, cresce};
                float passo = comp / 8f * cresce;
                x += (float) Math.cos(ang) * passo;
                y += (float) Math.sin(ang) * passo;
                ang += (r.proximo() - 0.5f) * 0.9f;
            }
            if (cresce > 0f) ramos.add(pts);
        }
        return ramos;
    }

    /* ---------------------------- cascas ----------------------------------- */

    /**
     * Pontos do anel cortado pelo vão, em pedaços. Quando o ângulo 0 fica fora do vão,
     * o último pedaço e o primeiro se juntam num só.
     */
    public static List<float[][]> anel(float raio, float t, float vao, float largura, int seg) {
        List<float[][]> paginas = new ArrayList<>(2);
        // A point is in the gap when |sin((a - vao)/2)| < corteMeia; a limit of 0 or less leaves
        // no gap.
        float corteMeia = (float) Math.sin(largura * 0.25f);  // limite do vão
        List<float[]> pag = new ArrayList<>(seg + 1);
        float primeiroA = 0f;
        for (int i = 0; i <= seg; i++) {
            float a = i / (float) seg * (float) (Math.PI * 2);
            float s = (float) Math.sin((a - vao) * 0.5f);
            boolean dentro = Math.abs(s) < corteMeia;
            if (!dentro) {
                // Height is flattened to 0.6, and the forward offset grows with |sin| and by 22
                // per second of t.
                float c = (float) Math.cos(a);
                float sn = (float) Math.sin(a);
                // (lado, cima, frente)
                pag.add(new float[]{c * raio, sn * raio * 0.6f, Math.abs(sn) * 16f + t * 22f});
            } else if (pag.size() > 2) {
                // A run closes at the gap; runs of two points or fewer are discarded.
                paginas.add(pag.toArray(new float[0][]));
                pag = new ArrayList<>(seg + 1);
            } else pag.clear();
        }
        if (pag.size() > 2) paginas.add(pag.toArray(new float[0][]));
        // junta o último pedaço ao primeiro
        if (paginas.size() >= 2 && Math.abs((float) Math.sin((primeiroA - vao) * 0.5f)) >= corteMeia) {
            // Joined only when angle 0 lies outside the gap, and only with two or more runs.
            float[][] fim = paginas.remove(paginas.size() - 1);
            float[][] ini = paginas.remove(0);
            float[][] costura = new float[fim.length + ini.length - 1][];
            System.arraycopy(fim, 0, costura, 0, fim.length);
            // ini[0] is the seam point and is skipped.
            System.arraycopy(ini, 1, costura, fim.length, ini.length - 1);
            paginas.add(costura);
        }
        return paginas;
    }

    /**
     * Nome do tubo: "e" nos 7 primeiros de cada 14, "d" nos outros, mais o índice de 0 a 6.
     */
    public static String tubo(int i) {
        // floorMod keeps negatives in range: 9 gives "d2", -1 gives "d6".
        return ((Math.floorMod(i, 14) < 7) ? "e" : "d") + Math.floorMod(i, 7);
    }

    /* ---------------------------------------------------------------- tubos -
     * Giro do tubo pelo ângulo até o alvo, dividido pelo azimute de ouvir e
     * limitado a [-1.2, 1.2]. Sem direção, gira 1.
     */
    public static float giroDoTubo(double ladoEsq, double frente) {
        if (Math.abs(ladoEsq) + Math.abs(frente) < 1e-6) return 1f;
        // Worked: ladoEsq = frente = 1 is 45°, about -0.57; the clamp applies beyond about ±95°.
        double g = Math.toDegrees(Math.atan2(ladoEsq, frente)) / OUVIR_AZIMUTE;
        return (float) Math.max(-1.2, Math.min(1.2, g));
    }
}
