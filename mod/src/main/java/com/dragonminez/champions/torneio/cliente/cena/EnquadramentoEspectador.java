/*
 * Turns either a broadcast shot description or a single followed target into a camera placement
 * for a spectator view. transmissao resolves the shot's target ids to positions and takes their
 * midpoint. It takes a horizontal axis through them and steps the eye sideways along that axis's
 * perpendicular, far enough for the lens to fit the group. seguir puts the eye behind one target,
 * facing its nearest neighbour. The helpers return new arrays and leave their inputs unchanged.
 */
package com.dragonminez.champions.torneio.cliente.cena;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class EnquadramentoEspectador {

    private EnquadramentoEspectador() {}

    public static IntroPlanos.Plano transmissao(DiretorTransmissao.Plano p, Map<UUID, double[]> pos,
                                                List<double[]> marcadores, IntroPlanos.Lente lente) {
        if (p == null) return null;
        double[][] alvos = pontos(p.alvos(), pos);
        // If none of the shot's ids has a position, every known position is framed instead; if the
        // map is empty as well, no shot is produced.
        if (alvos.length == 0) alvos = pos.values().toArray(new double[0][]);
        if (alvos.length == 0) return null;

        double[] c = IntroGeo.meio(alvos);
        double[] eixo = eixo(alvos, c, pos);
        // s is the axis turned a quarter turn horizontally, (-z, 0, x), times lado; for example,
        // axis (1,0,0) with lado 1 gives (0,0,1), so the sign of lado picks which side of the line
        // the camera stands on.
        double[] s = {-eixo[2] * p.lado(), 0, eixo[0] * p.lado()};
        double extensao = Math.max(2.5, IntroGeo.extensao(alvos));

        switch (p.tipo()) {
            case ABERTO: {
                double d = Math.max(7.0, lente.cabe(alvos, c, s, 1.0, 2.5));
                return new IntroPlanos.Plano(soma(cima(c, 3.6), s, d), cima(c, 1.0), 1.0, p.corte(), 0, 0);
            }
            case DUPLA: {
                double d = Math.max(4.0, lente.cabe(alvos, c, s, 0.95, 1.6));
                return new IntroPlanos.Plano(soma(cima(c, 1.9), s, d), cima(c, 1.2), 0.95, p.corte(), 0, 0);
            }
            case CLOSE: {
                double[] a = alvos[0];
                // CLOSE frames only the first resolved target, from the side toward its nearest
                // other position, shifted sideways by 1.4.
                double[] f = paraOMaisPerto(a, pos);
                double[] lado = {-f[2] * p.lado(), 0, f[0] * p.lado()};
                double[] olho = soma(soma(cima(a, 1.45), f, 2.4), lado, 1.4);
                return new IntroPlanos.Plano(olho, cima(a, 1.5), 0.9, p.corte(), 0, 0);
            }
            case MARCADOR: {
                if (marcadores != null && !marcadores.isEmpty() && p.marcador() >= 0) {
                    // The index wraps by the list size, so marker 5 with 3 markers picks index 2;
                    // the eye is cloned so the marker itself is never moved by later edits.
                    double[] m = marcadores.get(p.marcador() % marcadores.size());
                    return new IntroPlanos.Plano(m.clone(), cima(c, 1.0), 1.0, p.corte(), 0, 0);
                }
                // Without a usable marker this falls back to the same framing as ABERTO.
                double d = Math.max(7.0, lente.cabe(alvos, c, s, 1.0, 2.5));
                return new IntroPlanos.Plano(soma(cima(c, 3.6), s, d), cima(c, 1.0), 1.0, p.corte(), 0, 0);
            }
            default:
                return null;
        }
    }

    public static IntroPlanos.Plano seguir(double[] alvo, float yawAlvo, Map<UUID, double[]> outros, int plano) {
        if (alvo == null) return null;

        double[] f = paraOMaisPerto(alvo, outros);
        if (f == null || (f[0] == 0 && f[2] == 0)) f = IntroGeo.direcao(yawAlvo);
        double[] lado = {-f[2], 0, f[0]};

        // The eye sits 4.2 behind the target, opposite the facing, 2 up and 0.8 to the side,
        // looking at a point 2 ahead and 1.2 up.
        double[] olho = soma(soma(cima(alvo, 2.0), f, -4.2), lado, 0.8);
        double[] foco = soma(cima(alvo, 1.2), f, 2.0);
        return new IntroPlanos.Plano(olho, foco, 1.0, plano, 0, 0);
    }

    /**
     * Picks the pair with the greatest horizontal distance; with one target there are no pairs, so
     * it uses the direction to the nearest other position.
     */
    private static double[] eixo(double[][] alvos, double[] c, Map<UUID, double[]> pos) {
        double melhor = -1;
        double[] u = null;
        for (int i = 0; i < alvos.length; i++) {
            for (int j = i + 1; j < alvos.length; j++) {
                double d = IntroGeo.distH(alvos[i], alvos[j]);
                if (d > melhor) {
                    melhor = d;
                    u = IntroGeo.horizontal(IntroGeo.sub(alvos[j], alvos[i]));
                }
            }
        }
        if (u == null) u = paraOMaisPerto(alvos[0], pos);
        return u == null ? new double[]{0, 0, 1} : u;
    }

    /**
     * Skips the same array instance and positions within 0.25 horizontally, keeping the direction
     * to the closest remaining one; returns +Z when none qualifies.
     */
    static double[] paraOMaisPerto(double[] a, Map<UUID, double[]> pos) {
        double melhor = Double.MAX_VALUE;
        double[] u = null;
        if (pos != null) {
            for (double[] b : pos.values()) {
                if (b == null || b == a) continue;
                double d = IntroGeo.distH(a, b);
                if (d < 0.25 || d >= melhor) continue;
                double[] h = IntroGeo.horizontal(IntroGeo.sub(b, a));
                if (h != null) { melhor = d; u = h; }
            }
        }
        return u == null ? new double[]{0, 0, 1} : u;
    }

    private static double[][] pontos(List<UUID> ids, Map<UUID, double[]> pos) {
        // Ids missing from the map are dropped while list order is kept, so alvos[0] is the first
        // listed id that has a position.
        return ids.stream().map(pos::get).filter(Objects::nonNull).toArray(double[][]::new);
    }

    private static double[] soma(double[] p, double[] d, double k) {
        return new double[]{p[0] + d[0] * k, p[1] + d[1] * k, p[2] + d[2] * k};
    }

    private static double[] cima(double[] p, double h) {
        return new double[]{p[0], p[1] + h, p[2]};
    }
}
