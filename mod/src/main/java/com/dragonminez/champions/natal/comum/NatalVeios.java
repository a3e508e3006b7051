package com.dragonminez.champions.natal.comum;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Os veios de cristal da zona vermelha: quem colhe, o pacote da lista para o cliente e as contas que os
 * dois lados dividem (alcance, reserva, progresso da colheita e as curvas de brilho por distância).
 */
public final class NatalVeios {
    private NatalVeios() {}

    /** Folga (blocos) para manter uma colheita já começada. */
    public static final double FOLGA_MANTER = 1.5;

    /** Uma colheita em curso: jogador (uuid em texto), veio e janela em ms do servidor. */
    public record Colheita(String uuid, String veio, long ini, long fim) {}

    /**
     * Um veio no pacote: posição, quando fica pronto de novo, a colheita em curso (ini/fim, 0 sem),
     * se ela é de quem recebe e o ponto "de pé" apontado (null sem).
     */
    public record Veio(String id, double x, double y, double z, long pronto, long ci, long cf, boolean meu,
                       double[] dePe) {}

    /** O pacote 11: estado geral e a lista dos veios. */
    public static String json(long agora, boolean ligado, double alcance, long cristais, long recargaVeioMs,
                              long euProntoEm, long recargaJogadorMs, List<Veio> veios) {
        JsonObject o = new JsonObject();
        o.addProperty("t", agora);
        o.addProperty("on", ligado);
        o.addProperty("alc", alcance);
        o.addProperty("q", cristais);
        o.addProperty("rec", recargaVeioMs);
        o.addProperty("eu", euProntoEm);
        o.addProperty("recEu", recargaJogadorMs);
        JsonArray a = new JsonArray();
        if (ligado) {
            for (Veio v : veios) {
                JsonObject j = new JsonObject();
                j.addProperty("id", v.id());
                j.addProperty("x", v.x());
                j.addProperty("y", v.y());
                j.addProperty("z", v.z());
                j.addProperty("p", v.pronto());
                j.addProperty("ci", v.ci());
                j.addProperty("cf", v.cf());
                j.addProperty("m", v.meu());
                if (v.dePe() != null && v.dePe().length == 3) {
                    JsonArray dp = new JsonArray();
                    for (double d : v.dePe()) dp.add(d);
                    j.add("dp", dp);
                }
                a.add(j);
            }
        }
        o.add("v", a);
        return o.toString();
    }

    /** Dentro do alcance do veio: distância horizontal até {@code alcance} e até 3 blocos de altura. */
    public static boolean perto(double px, double py, double pz, double vx, double vy, double vz, double alcance) {
        double dx = px - vx, dz = pz - vz;
        return dx * dx + dz * dz <= alcance * alcance && Math.abs(py - vy) <= 3.0;
    }

    /** O mesmo, com folga, para não cortar a colheita por um passo. */
    public static boolean pertoParaManter(double px, double py, double pz, double vx, double vy, double vz,
                                          double alcance) {
        return perto(px, py, pz, vx, vy, vz, alcance + FOLGA_MANTER);
    }

    /** Reserva do veio (0 esgotado .. 1 cheio), a partir de quando ele fica pronto. */
    public static double retorno(long pronto, long recarga, long agora) {
        if (pronto <= agora) return 1.0;
        if (recarga <= 0) return 0.0;
        return Math.max(0.0, Math.min(1.0, 1.0 - (pronto - agora) / (double) recarga));
    }

    /** Progresso da colheita (0..1). */
    public static double progresso(long ini, long fim, long agora) {
        if (fim <= ini) return agora >= fim ? 1.0 : 0.0;
        return Math.max(0.0, Math.min(1.0, (agora - ini) / (double) (fim - ini)));
    }

    /** Tempo legível ("12s", "1:05"). */
    public static String tempo(long ms) {
        return NatalCoracao.tempo(ms);
    }

    public static double suave(double a, double b, double x) {
        return NatalCoracao.suave(a, b, x);
    }

    public static double aproxima(double atual, double alvo, double dt, double metade) {
        return NatalCoracao.aproxima(atual, alvo, dt, metade);
    }

    /** Detalhes de perto: cheios até 6 blocos, somem até 14. */
    public static double alfaPerto(double dist) {
        return 1.0 - suave(6, 14, dist);
    }

    /** O feixe vertical aparece mais de longe. */
    public static double alfaFeixe(double dist) {
        return NatalCoracao.alfaFeixe(dist);
    }

    /** Faíscas: cheias de perto, somem entre 10 e 24 blocos. */
    public static double alfaFaisca(double dist) {
        return 1.0 - suave(10, 24, dist);
    }
}
