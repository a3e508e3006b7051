package com.dragonminez.champions.fauna.espaco.chefes;

import com.dragonminez.champions.bossfight.FormasLivres;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Uma forma de golpe (esfera, cápsula, cone, disco ou plano) com centro {@code c} e direção {@code d}.
 */
public record Forma(
        String tipo,
        V3 c,
        V3 d,
        double raio,
        double comprimento,
        double angulo,
        double largura,
        double altura,
        double espessura
) {
    public static final String ESFERA = "esfera";
    public static final String CAPSULA = "capsula";
    public static final String CONE = "cone";
    public static final String DISCO = "disco";
    public static final String PLANO = "plano";

    /** Margem somada à forma nos testes de {@link #dentro}. */
    public static final double CORPO = 0.3;

    public static Forma esfera(V3 c, double raio) {
        return new Forma(ESFERA, c, V3.CIMA, raio, 0, 0, 0, 0, 0);
    }

    public static Forma capsula(V3 origem, V3 dir, double comprimento, double raio) {
        return new Forma(CAPSULA, origem, dir.norm(), raio, comprimento, 0, 0, 0, 0);
    }

    public static Forma cone(V3 ponta, V3 dir, double comprimento, double aberturaGraus) {
        return new Forma(CONE, ponta, dir.norm(), 0, comprimento, aberturaGraus, 0, 0, 0);
    }

    /** Um cilindro achatado de altura {@code espessura} ao longo da normal. */
    public static Forma disco(V3 c, V3 normal, double raio, double espessura) {
        return new Forma(DISCO, c, normal.norm(V3.CIMA), raio, 0, 0, 0, 0, espessura);
    }

    /** Um plano de {@code comprimento} × {@code altura} × {@code largura} na direção horizontal dada. */
    public static Forma plano(V3 origem, V3 dirHorizontal, double comprimento, double altura, double largura) {
        return new Forma(PLANO, origem, dirHorizontal.horizontal().norm(), 0, comprimento, 0, largura, altura, 0);
    }

    public static boolean tipoValido(String t) {
        return ESFERA.equals(t) || CAPSULA.equals(t) || CONE.equals(t) || DISCO.equals(t) || PLANO.equals(t);
    }

    /** Se o ponto cai dentro da forma, com a margem {@link #CORPO}. */
    public boolean dentro(V3 p) {
        if (p == null || c == null) {
            return false;
        }
        switch (tipo) {
            case ESFERA:
                // Only the sphere tests the point itself. Capsule, cone and disk test one block
                // above it.
                return FormasLivres.esfera(p.x(), p.y(), p.z(), c.x(), c.y(), c.z(), raio + CORPO);
            case PLANO:
                // The plane test gets no CORPO margin and uses only the x and z of d.
                return FormasLivres.plano(p.x(), p.y(), p.z(), c.x(), c.y(), c.z(),
                        d.x(), d.z(), comprimento, altura, largura);
            case CAPSULA: {
                V3 q = p.mais(V3.CIMA); // mede um bloco acima do ponto
                return V3.distSegmento(q, c, c.mais(d.vezes(comprimento))) <= raio + CORPO;
            }
            case CONE: {
                V3 v = p.mais(V3.CIMA).menos(c);
                double ao = v.ponto(d);
                // Along the axis the point may sit up to CORPO behind the tip or past the length.
                if (ao < -CORPO || ao > comprimento + CORPO) {
                    return false;
                }
                double lado = v.menos(d.vezes(ao)).tam();
                // The opening is clamped to [1, 179] degrees. At 90 the allowed side distance
                // equals the axial distance plus 0.3.
                double tan = Math.tan(Math.toRadians(Math.max(1, Math.min(179, angulo)) / 2.0));
                return lado <= Math.max(0, ao) * tan + CORPO;
            }
            case DISCO: {
                V3 v = p.mais(V3.CIMA).menos(c);
                double ao = v.ponto(d);
                // The thickness is centred on c: esp 2 allows |ao| up to 1.3.
                if (Math.abs(ao) > espessura / 2.0 + CORPO) {
                    return false;
                }
                return v.menos(d.vezes(ao)).tam() <= raio + CORPO;
            }
            default:
                return false;
        }
    }

    /** A mesma forma em outro centro e, se dada, outra direção. */
    public Forma em(V3 novoC, V3 novoD) {
        // A null novoD keeps the current direction.
        return new Forma(tipo, novoC, novoD == null ? d : novoD, raio, comprimento, angulo, largura, altura, espessura);
    }

    /** A forma em JSON; medidas zero são omitidas e os valores são arredondados a duas casas. */
    public JsonObject json() {
        JsonObject o = new JsonObject();
        o.addProperty("forma", tipo);
        o.add("c", vec(c));
        o.add("d", vec(d));
        // Zero and negative measures are both left out.
        if (raio > 0) o.addProperty("r", arred(raio));
        if (comprimento > 0) o.addProperty("l", arred(comprimento));
        if (angulo > 0) o.addProperty("ang", arred(angulo));
        if (largura > 0) o.addProperty("larg", arred(largura));
        if (altura > 0) o.addProperty("alt", arred(altura));
        if (espessura > 0) o.addProperty("esp", arred(espessura));
        return o;
    }

    static JsonArray vec(V3 v) {
        JsonArray a = new JsonArray();
        // A null vector is written as zeros.
        V3 w = v == null ? V3.ZERO : v;
        a.add(arred(w.x()));
        a.add(arred(w.y()));
        a.add(arred(w.z()));
        return a;
    }

    static double arred(double v) {
        // Rounds to two decimals: 1.234 gives 1.23.
        return Math.round(v * 100) / 100.0;
    }
}
