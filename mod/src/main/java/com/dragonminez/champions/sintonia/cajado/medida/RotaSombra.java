/*
 * Computes positions on the horizontal x/z plane for shadow movement. Each Rota has a movement
 * radius, lugar gives a start slot per column, and alvo turns a route, a tick count and the
 * involved points into the next target. All of it is pure, so the same arguments always give the
 * same point.
 */
package com.dragonminez.champions.sintonia.cajado.medida;

import java.util.Locale;

public final class RotaSombra {
    private RotaSombra() { }

    public enum Rota {
        LIVRE,
        ATRAVESSA,
        EM_VOLTA,
        FOGEM;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Rota porId(String id) {
            if (id == null || id.isEmpty()) return LIVRE;
            // Ids are the lowercase enum names, so "em_volta" resolves to EM_VOLTA. A null or
            // empty id means LIVRE, while any unknown id gives null.
            for (Rota rota : values()) if (rota.id().equals(id)) return rota;
            return null;
        }
    }

    public record Ponto(double x, double z) {
        public double ate(Ponto outro) {
            return Math.hypot(x - outro.x, z - outro.z);
        }
    }

    /** Raio de movimento de cada rota; LIVRE nao se move. */
    public static double raio(Rota rota) {
        return switch (rota) {
            case ATRAVESSA -> 7.0D;
            case EM_VOLTA -> 5.0D;
            case FOGEM -> 9.0D;
            case LIVRE -> 0.0D;
        };
    }

    public static final int MAX = 8;

    /** Angulo em graus de cada coluna; as colunas 1 e 2 tem lugar fixo. */
    private static final double[] ANGULO = { 0.0D, 0.0D, 100.0D, -100.0D, 140.0D, -140.0D, 180.0D, 28.0D };

    /** Um lugar por coluna: 1 e 2 fixos, as demais num circulo de raio 8. */
    public static double[] lugar(int coluna) {
        if (coluna == 1) return new double[] { 4.0D, 7.0D };
        if (coluna == 2) return new double[] { 4.0D, -7.0D };
        // Columns are clamped to 3..MAX before indexing, so 0, negatives and values above 8 reuse
        // columns 3 or 8. Column 3 reads ANGULO[2] = 100 degrees and lands near (-1.39, 7.88).
        double angulo = Math.toRadians(ANGULO[Math.max(3, Math.min(MAX, coluna)) - 1]);
        double raio = 8.0D;
        return new double[] { raio * Math.cos(angulo), raio * Math.sin(angulo) };
    }

    /** Destino conforme a rota; deterministico para os mesmos argumentos. */
    public static Ponto alvo(Rota rota, int tick, int passos, int semente, Ponto inimigo, Ponto alvo, Ponto dono, double centro) {
        switch (rota) {
            case ATRAVESSA -> {
                // The phase runs from 0 to PI as tick goes from 0 to passos, tracing a half circle
                // of radius centro around the enemy. Seed parity picks which half, and passos
                // below 1 counts as 1.
                double fase = Math.PI * tick / Math.max(1, passos);
                double lado = (semente & 1) == 0 ? centro : -centro;
                return new Ponto(inimigo.x() + lado * Math.cos(fase), inimigo.z() + lado * Math.sin(fase));
            }
            case EM_VOLTA -> {
                double fase = Math.PI * 2.0D * tick / Math.max(1, passos);
                return new Ponto(inimigo.x() + centro * Math.cos(fase), inimigo.z() + centro * Math.sin(fase));
            }
            case FOGEM -> {
                double longeX = alvo.x() - dono.x();
                double longeZ = alvo.z() - dono.z();
                double longe = Math.hypot(longeX, longeZ);
                // When alvo sits almost on dono there is no usable direction, so a unit vector
                // that turns with tick is used instead.
                if (longe < 0.25D) {
                    double fase = Math.PI * 2.0D * tick / Math.max(1, passos);
                    longeX = Math.cos(fase);
                    longeZ = Math.sin(fase);
                    longe = 1.0D;
                }
                double indoX = alvo.x() + longeX * 6.0D / longe - inimigo.x();
                double indoZ = alvo.z() + longeZ * 6.0D / longe - inimigo.z();
                double indo = Math.hypot(indoX, indoZ);
                // Example: dono (0,0), alvo (3,4), inimigo (0,0), centro 5 gives longe 5 and an
                // aim point of (6.6, 8.8). The step from inimigo has length 11, so it is scaled
                // down to (3, 4).
                if (indo > centro) {
                    indoX *= centro / indo;
                    indoZ *= centro / indo;
                }

                return new Ponto(inimigo.x() + indoX, inimigo.z() + indoZ);
            }
            default -> {
                return alvo;
            }
        }
    }
}
