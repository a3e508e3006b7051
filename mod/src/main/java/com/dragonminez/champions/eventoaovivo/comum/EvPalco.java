package com.dragonminez.champions.eventoaovivo.comum;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

/**
 * Geometria do palco do evento, em coordenadas relativas a {@link EvIds#ORIGEM} (y para cima,
 * chão do palco em 0): a multidão e as vagas, a pista de dança, as almas, a serpente e os
 * anéis, o voto, o dragão e os leques, a bola do genki e os limites de cada trecho de jogo.
 * Servidor e cliente usam as mesmas contas, então o que um vê o outro confere.
 */
public final class EvPalco {

    /** Centro da multidão (onde ficam as vagas). */
    public static final double[] MULTIDAO = {0.0, 0.0, 8.0};
    /** Ponto da praça que corresponde à origem do palco no mundo real. */
    public static final double[] PRACA = {0.0, 0.0, 0.0};
    /** Cabeça do dragão em repouso, atrás do palco. */
    public static final double[] DRAGAO_CABECA = {0.0, 40.0, -70.0};
    /** Centro da pista de dança (grade 9×9 de lajes a 2,4 blocos). */
    public static final double[] PISTA_CENTRO = {0.0, 0.0, -6.0};
    /** Lua antes de abrir a boca. */
    public static final double[] LUA_POS = {-60.0, 90.0, -160.0};
    /** Centro do anel do reino. */
    public static final double[] ANEL_C = {0.0, 16.0, -12.0};
    /** Tipos das ondas de almas, pela ordem do índice. */
    public static final String[] ONDAS = {"leves", "rapidas", "enxame", "grande"};
    /** Se o anel k já é do jogador local (o cliente liga a {@code EvEntrada}). */
    public static IntPredicate ANEL_MEU = k -> false;

    static final double LAJE = 2.4;
    static final int VAGAS_POR_FILA = 8;
    static final double VAGA_PASSO = 2.5;

    private EvPalco() {}

    // ─── vagas ────────────────────────────────────────────────────────────

    /** A vaga k da formação. */
    public record Vaga(int k, double[] pos) {}

    /** Vagas em filas de 8, a 2,5 blocos, a partir da frente da multidão. */
    public static Vaga vaga(int k) {
        int c = k % VAGAS_POR_FILA, f = k / VAGAS_POR_FILA;
        return new Vaga(k, new double[]{MULTIDAO[0] + (c - (VAGAS_POR_FILA - 1) / 2.0) * VAGA_PASSO, 0.0,
                MULTIDAO[2] + f * VAGA_PASSO});
    }

    // ─── pista de dança ───────────────────────────────────────────────────

    /** Os passos: antes da virada um a cada duas batidas, depois dela toda batida. */
    public static double[] passosDanca(double[] batidas, double de, double virada, double ate) {
        List<Double> l = new ArrayList<>();
        int n = 0;
        if (batidas != null) for (double b : batidas) {
            if (b < de - 1e-6 || b >= ate - 1e-6) continue;
            if (b >= virada - 1e-6 || n % 2 == 0) l.add(b);
            n++;
        }
        return l.stream().mapToDouble(Double::doubleValue).toArray();
    }

    /** O passo em curso em t (o primeiro que ainda não passou, preso no último); com o demo
     *  ligado ({@code tlDemo} não NaN), os oito primeiros em laço, meio segundo cada; -1 sem passos. */
    public static int passoDaPista(double[] batidas, double de, double virada, double ate, double t, double tlDemo) {
        double[] p = passosDanca(batidas, de, virada, ate);
        if (p.length == 0) return -1;
        if (!Double.isNaN(tlDemo)) return (int) Math.floor(Math.max(0, tlDemo) / 0.5) % Math.min(8, p.length);
        int n = 0;
        while (n < p.length && p[n] < t) n++;
        return Math.min(n, p.length - 1);
    }

    /** As 81 lajes (fila a fila) do passo n: 1 acesa, 0 apagada. */
    public static int[] pista(int n) {
        int[] l = new int[81];
        for (int j = 0; j < 9; j++)
            for (int i = 0; i < 9; i++)
                if ((i + j + n) % 3 == 0) l[j * 9 + i] = 1;
        return l;
    }

    /** Centro da laje da coluna i e fila j (0..8). */
    public static double[] laje(int i, int j) {
        return new double[]{PISTA_CENTRO[0] + (i - 4) * LAJE, PISTA_CENTRO[1], PISTA_CENTRO[2] + (j - 4) * LAJE};
    }

    /** Se (x, z) está sobre uma laje acesa do passo n, com a folga dada além da meia laje. */
    public static boolean naLajeAcesa(int n, double x, double z, double folga) {
        int[] l = pista(n);
        double meia = LAJE / 2 + folga;
        for (int k = 0; k < 81; k++) {
            if (l[k] == 0) continue;
            double[] c = laje(k % 9, k / 9);
            if (Math.abs(x - c[0]) <= meia && Math.abs(z - c[2]) <= meia) return true;
        }
        return false;
    }

    // ─── almas ────────────────────────────────────────────────────────────

    /** Índice do tipo de onda em {@link #ONDAS}; -1 se desconhecido. */
    public static int indiceOnda(String tipo) {
        for (int i = 0; i < ONDAS.length; i++) if (ONDAS[i].equals(tipo)) return i;
        return -1;
    }

    /** Posição da alma i da onda, tl segundos depois de nascer; {@code fase} é a fase da batida (0..1). */
    public static double[] alma(int i, String onda, double tl, double fase) {
        if ("grande".equals(onda)) {
            // a grande sobe do fundo do palco nos primeiros 4 s e depois pulsa com a batida
            double y = 6 + Math.min(Math.max(tl, 0), 4) * 2 + 0.5 * Math.sin(fase * 2 * Math.PI);
            return new double[]{MULTIDAO[0], y, MULTIDAO[2] - 14};
        }
        int w = Math.max(0, indiceOnda(onda));
        double raio = 8 + 3 * w, vel = w == 1 ? 0.9 : w == 2 ? 0.5 : 0.3, alt = 2 + 3 * w;
        double a = i * 2.399963 + tl * vel; // ângulo áureo espalha as almas
        return new double[]{MULTIDAO[0] + raio * Math.cos(a),
                alt + (i % 3) + 0.4 * Math.sin((fase + i * 0.13) * 2 * Math.PI),
                MULTIDAO[2] + raio * Math.sin(a)};
    }

    /** Posição da alma i na geração g (cada renascimento em outro ponto do círculo). */
    public static double[] almaPos(int i, String onda, int g, double tl, double fase) {
        return alma(i + 37 * g, onda, tl, fase);
    }

    // ─── serpente ─────────────────────────────────────────────────────────

    /** Centro da serpente em t; na virada ({@code fim}) ela inverte o giro. */
    public static double[] serpente(double t, double fim) {
        double u = t <= fim ? t : 2 * fim - t;
        return new double[]{MULTIDAO[0] + 12 * Math.sin(0.6 * u), 16 + 3 * Math.sin(1.1 * u), MULTIDAO[2] - 4};
    }

    /** O anel k, deixado pela serpente na batida tk, derivando para a multidão depois dela. */
    public static double[] anelSerpente(int k, double tk, double t, double fim) {
        double[] c = serpente(tk, fim);
        double lado = k % 2 == 0 ? -2 : 2;
        return new double[]{c[0] + lado, c[1], c[2] + Math.max(0, t - tk) * 2.0};
    }

    // ─── voto ─────────────────────────────────────────────────────────────

    /** Lado do voto pela distância em x ao centro: 1 doces (x < -3), 2 ossos (x > 3), 0 no meio. */
    public static int ladoVoto(double dx) {
        return dx < -3 ? 1 : dx > 3 ? 2 : 0;
    }

    // ─── dragão e leques ──────────────────────────────────────────────────

    /** Ponto do corpo do dragão a {@code s} blocos da cabeça (0 = cabeça), com a subida (0..1)
     *  e o balanço da cabeça das curvas do roteiro. */
    public static double[] dragao(double s, double t, double sobe, double cabeca) {
        return new double[]{DRAGAO_CABECA[0] + 8 * cabeca * Math.sin(0.7 * t),
                DRAGAO_CABECA[1] - 40 * (1 - sobe) - 0.8 * s,
                DRAGAO_CABECA[2] - 1.5 * s};
    }

    /** Tempos do leque k: {aviso, disparo}; um leque por compasso a partir do início do trecho. */
    public static double[] lequeTempos(int k, double de, double barra) {
        double disparo = de + barra * (k + 1);
        return new double[]{disparo - barra / 2, disparo};
    }

    /** Um leque: plano que sai da cabeça e corta a multidão no alvo; {@code n} é a normal. */
    public record Leque(double[] origem, double[] alvo, double[] n, double espessura) {}

    /** O leque k a partir da cabeça; os de baixo varrem na horizontal, os outros na vertical. */
    public static Leque leque(int k, double[] cab, boolean deBaixo) {
        double[] alvo = {MULTIDAO[0] - 12 + (k * 7 % 5) * 6, deBaixo ? 2 : 16, MULTIDAO[2]};
        double dx = alvo[0] - cab[0], dy = alvo[1] - cab[1], dz = alvo[2] - cab[2];
        double[] n = deBaixo ? new double[]{0, dz, -dy} : new double[]{-dz, 0, dx};
        double m = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
        if (m < 1e-9) n = new double[]{1, 0, 0};
        else n = new double[]{n[0] / m, n[1] / m, n[2] / m};
        return new Leque(cab.clone(), alvo, n, 1.2);
    }

    /** Se o ponto está na espessura do plano do leque. */
    public static boolean atingido(Leque L, double[] p) {
        double d = (p[0] - L.alvo()[0]) * L.n()[0] + (p[1] - L.alvo()[1]) * L.n()[1] + (p[2] - L.alvo()[2]) * L.n()[2];
        return Math.abs(d) <= L.espessura();
    }

    // ─── genki ────────────────────────────────────────────────────────────

    /** A bola do genki: de cima da multidão (0) até as mãos do alvo (1); {@code empurra} a devolve. */
    public static double[] genkiBola(double lancada, double empurra) {
        double u = Math.max(0, Math.min(1, lancada - 0.3 * empurra));
        double[] a = {MULTIDAO[0], 30, MULTIDAO[2]}, b = {DRAGAO_CABECA[0], DRAGAO_CABECA[1], DRAGAO_CABECA[2]};
        return new double[]{a[0] + (b[0] - a[0]) * u, a[1] + (b[1] - a[1]) * u, a[2] + (b[2] - a[2]) * u};
    }

    // ─── limites dos trechos ──────────────────────────────────────────────

    /** O limite do trecho de jogo: "pista", "arena", "serpente", "voto" ou "segura" (fica no
     *  início); null para trecho sem limite. */
    public static String limiteDoTrecho(String trecho) {
        if (trecho == null) return null;
        return switch (trecho) {
            case "danca" -> "pista";
            case "almas", "dragao" -> "arena";
            case "serpente" -> "serpente";
            case "voto" -> "voto";
            case "agarra", "genki" -> "segura";
            default -> null;
        };
    }

    /** O ponto permitido mais perto de {@code p} (x, y, z) e, em [3], quanto p está fora (≤ 0 dentro). */
    public static double[] limite(String lim, double[] p, double t, double virada) {
        double[] q = p.clone();
        switch (lim == null ? "" : lim) {
            case "pista" -> {
                double m = 4.5 * LAJE;
                q[0] = prender(p[0], PISTA_CENTRO[0] - m, PISTA_CENTRO[0] + m);
                q[1] = prender(p[1], PISTA_CENTRO[1], PISTA_CENTRO[1] + 3);
                q[2] = prender(p[2], PISTA_CENTRO[2] - m, PISTA_CENTRO[2] + m);
            }
            case "arena" -> {
                double dx = p[0] - MULTIDAO[0], dz = p[2] - MULTIDAO[2], r = Math.sqrt(dx * dx + dz * dz);
                if (r > 18) { q[0] = MULTIDAO[0] + dx * 18 / r; q[2] = MULTIDAO[2] + dz * 18 / r; }
                q[1] = prender(p[1], 0, 24);
            }
            case "serpente" -> {
                double[] c = serpente(t, virada);
                double dx = p[0] - c[0], dy = p[1] - c[1], dz = p[2] - c[2], r = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (r > 10) q = new double[]{c[0] + dx * 10 / r, c[1] + dy * 10 / r, c[2] + dz * 10 / r};
            }
            case "voto" -> {
                q[0] = prender(p[0], -20, 20);
                q[1] = prender(p[1], 8, 24);
                q[2] = prender(p[2], MULTIDAO[2] - 10, MULTIDAO[2] + 10);
            }
            default -> { }
        }
        double dx = p[0] - q[0], dy = p[1] - q[1], dz = p[2] - q[2];
        return new double[]{q[0], q[1], q[2], Math.sqrt(dx * dx + dy * dy + dz * dz)};
    }

    private static double prender(double v, double a, double b) {
        return v < a ? a : v > b ? b : v;
    }
}
