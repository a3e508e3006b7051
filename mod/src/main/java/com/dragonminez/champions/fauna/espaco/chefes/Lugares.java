package com.dragonminez.champions.fauna.espaco.chefes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Calcula onde e com que yaw um chefe nasce em relação a um corpo celeste. */
public final class Lugares {
    private Lugares() {}

    public static final double PROFUNDEZAS_TOPO = -1500;
    public static final double PROFUNDEZAS_FUNDO = -9000;

    public record Corpo(String id, V3 centro, double raio, double entrada) {}

    public record Lugar(String id, String chefe, String corpo, V3 pos, double yaw, V3 centroAnel) {}

    /**
     * O lugar do chefe segundo o modo de {@code l}: "distancia", "anel", "abaixo" ou, por padrão, "fora" do corpo.
     * {@code sol} é a posição do sol, usada no ângulo "sol" e no yaw do modo "distancia".
     */
    public static Lugar calcular(String chefe, JsonObject l, Corpo corpo, V3 sol) {
        // The id defaults to the chefe name.
        String id = txt(l, "id", chefe);
        String modo = txt(l, "modo", "fora");
        V3 c = corpo.centro();
        double ang = angulo(l, c, sol);
        // Direção horizontal do ângulo.
        V3 dir = new V3(Math.cos(Math.toRadians(ang)), 0, Math.sin(Math.toRadians(ang)));
        double altura = num(l, "altura", 0);
        V3 pos;
        V3 anel = null;
        switch (modo) {
            case "distancia":
                // The distance is at least entrada + 64. With raio 200 and entrada 300, that gives
                // max(364, 600) = 600.
                pos = c.mais(dir.vezes(Math.max(corpo.entrada() + 64, num(l, "distancia", corpo.raio() * 3.0))))
                        .mais(new V3(0, altura, 0));
                break;
            case "anel":
                // The default is 1.55 × raio. With raio 200 and entrada 300 that is 310, which is
                // raised to 364.
                pos = c.mais(dir.vezes(Math.max(corpo.entrada() + 64, num(l, "raioRel", 1.55) * corpo.raio())))
                        .mais(new V3(0, altura, 0));
                anel = c;
                break;
            case "abaixo":
                // Abaixo do corpo, com o y limitado a [-8800, -1700].
                double y = Math.min(num(l, "y", -3200), c.y() - corpo.entrada() - num(l, "afastamento", 600));
                y = Math.max(-8800, Math.min(-1700, y));
                pos = new V3(c.x(), y, c.z());
                break;
            default: {
                // A negative afastamento counts as 0, so the chefe never sits inside entrada.
                pos = c.mais(dir.vezes(corpo.entrada() + Math.max(0, num(l, "afastamento", 800))))
                        .mais(new V3(0, altura, 0));
            }
        }
        // No anel o chefe olha na tangente; em "distancia" olha para o sol; nos demais, para fora do corpo.
        double yaw;
        if (anel != null) {
            // The tangent is CIMA crossed with the horizontal radius.
            yaw = V3.yawDe(V3.CIMA.cruz(pos.menos(c).horizontal()).norm());
        } else if ("distancia".equals(modo)) {
            yaw = V3.yawDe(sol.menos(pos).horizontal());
        } else {
            yaw = V3.yawDe(c.menos(pos).horizontal().vezes(-1.0));
        }
        return new Lugar(id, chefe, corpo.id(), pos, yaw, anel);
    }

    static double angulo(JsonObject l, V3 c, V3 sol) {
        JsonElement e = l == null ? null : l.get("angulo");
        if (e != null && e.isJsonPrimitive() && "sol".equals(e.getAsString())) {
            // Degrees in the x-z plane, matching the cos/sin pair that builds dir.
            return Math.toDegrees(Math.atan2(sol.z() - c.z(), sol.x() - c.x()));
        }
        return num(l, "angulo", 0);
    }

    static String txt(JsonObject o, String k, String padrao) {
        JsonElement e = o == null ? null : o.get(k);
        // Any primitive is read as text, numbers included.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : padrao;
    }

    static double num(JsonObject o, String k, double padrao) {
        JsonElement e = o == null ? null : o.get(k);
        // Non-numeric values, NaN and infinities fall back to padrao.
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            double v = e.getAsDouble();
            return Double.isFinite(v) ? v : padrao;
        }
        return padrao;
    }

}
