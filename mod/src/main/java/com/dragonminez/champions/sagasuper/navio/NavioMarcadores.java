/*
 * Defines default marker offsets relative to the ship anchor, keyed by names such as "chefe",
 * "esfera.navio.N" or "npc.<id>". ponto resolves a key against an optional override map before
 * falling back to these defaults. distCaixaH measures how far a point lies horizontally outside
 * the ship box, and the guide and stage code use that distance as a range check.
 */
package com.dragonminez.champions.sagasuper.navio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NavioMarcadores {

    private NavioMarcadores() {}

    public record Ponto(double x, double y, double z, float yaw) {
        /**
         * Yaw is ignored and ancora needs at least three elements, e.g. anchor (100,64,-20) plus
         * (1.5,2,3.5) gives (101.5,66,-16.5).
         */
        public double[] somar(double[] ancora) {
            return new double[] {ancora[0] + x, ancora[1] + y, ancora[2] + z};
        }
    }

    /**
     * Box extents from the anchor; distCaixaH uses the first and third as the x and z widths.
     */
    public static final int[] CAIXA = {304, 69, 128};

    public static final double[] CENTRO = {152.0, 34.5, 64.0};

    public static final Ponto CHEFE = new Ponto(92.5, 29.0, 60.5, -90f);

    public static final String MODO_S1 = "navio_princesa_bulma";

    private static final Map<String, Ponto> PADRAO;

    static {
        // LinkedHashMap keeps insertion order, so chavesNpc lists NPC ids in the order they are
        // registered below.
        Map<String, Ponto> m = new LinkedHashMap<>();

        m.put("chefe", CHEFE);
        m.put("chegada", new Ponto(230.5, 31.0, 59.5, 85.2f));
        m.put("heliponto", new Ponto(232.5, 31.0, 63.5, -135f));
        m.put("pontao", new Ponto(116.5, 19.0, 82.5, -180f));
        m.put("palco.conves", new Ponto(99.5, 29.0, 60.5, 90f));
        m.put("palco.conves.chefe", new Ponto(92.5, 29.0, 60.5, -90f));
        m.put("palco.ceu", new Ponto(99.5, 65.0, 60.5, 90f));
        m.put("palco.ceu.chefe", new Ponto(87.5, 69.0, 60.5, -90f));
        m.put("shenlong", new Ponto(48.5, 29.0, 60.5, -90f));
        m.put("ritual.centro", new Ponto(48.5, 29.0, 60.5, -90f));

        m.put("esfera.navio.1", new Ponto(206.5, 49.0, 63.5, -146.3f));
        m.put("esfera.navio.2", new Ponto(88.5, 15.0, 72.5, 90f));
        m.put("esfera.navio.3", new Ponto(245.5, 31.0, 60.5, -90f));
        m.put("esfera.navio.4", new Ponto(112.5, 24.0, 62.5, -59f));

        m.put("mar.esfera.1", new Ponto(80.5, 13.0, 14.5, -90f));
        m.put("mar.esfera.2", new Ponto(205.5, 14.0, 110.5, 90f));
        m.put("mar.esfera.3", new Ponto(16.5, 13.0, 88.5, -90f));

        npc(m, "whis", 81.5, 29.0, 44.5, 0f);
        npc(m, "beerus", 79.5, 29.0, 44.5, 0f);
        npc(m, "goku", 81.5, 29.0, 68.5, 180f);
        npc(m, "gohan", 100.5, 29.0, 42.5, 0f);
        npc(m, "vegeta", 115.5, 29.0, 69.5, 90f);
        npc(m, "piccolo", 50.5, 29.0, 50.5, -90f);
        npc(m, "krillin", 80.5, 29.0, 71.5, 0f);
        npc(m, "roshi", 68.5, 29.0, 72.5, 180f);
        npc(m, "trunks", 86.5, 29.0, 45.5, 180f);
        npc(m, "karin", 161.5, 29.0, 55.5, 90f);
        npc(m, "popo", 161.5, 29.0, 61.5, 90f);
        npc(m, "kingkai", 161.5, 29.0, 65.5, 90f);
        npc(m, "bulma", 115.5, 29.0, 51.5, 90f);
        npc(m, "videl", 102.5, 29.0, 42.5, 0f);
        npc(m, "goten", 88.5, 29.0, 45.5, 180f);
        npc(m, "boo", 80.5, 29.0, 51.5, 0f);
        npc(m, "penetra_1", 97.5, 24.0, 74.5, 180f);
        npc(m, "penetra_2", 114.5, 24.0, 64.5, 90f);
        npc(m, "penetra_3", 84.5, 15.0, 47.5, 0f);
        npc(m, "circulo_ritual", 48.5, 29.0, 60.5, -90f);
        npc(m, "reator_divino", 96.5, 19.0, 60.5, -90f);
        npc(m, "casulo_gero", 97.5, 24.0, 63.5, -90f);

        // Read-only, so changed positions must come through the override map passed to ponto.
        PADRAO = Collections.unmodifiableMap(m);
    }

    private static void npc(Map<String, Ponto> m, String id, double x, double y, double z, float yaw) {
        m.put("npc." + id, new Ponto(x, y, z, yaw));
    }

    public static Map<String, Ponto> padrao() { return PADRAO; }

    /**
     * Strips the "npc." prefix, e.g. "npc.goku" becomes "goku", building a new list on each call.
     */
    public static List<String> chavesNpc() {
        List<String> r = new ArrayList<>();
        for (String c : PADRAO.keySet()) if (c.startsWith("npc.")) r.add(c.substring(4));
        return r;
    }

    public static Ponto ponto(String chave, Map<String, double[]> sobrescritos) {
        if (chave == null) return null;
        if (sobrescritos != null) {
            double[] s = sobrescritos.get(chave);
            // An override needs at least three finite numbers, otherwise the default is used. A
            // fourth number supplies yaw, so {1,2,3} for "npc.goku" keeps its default yaw of 180.
            if (s != null && s.length >= 3 && finitos(s)) {
                float yaw = s.length >= 4 ? (float) s[3] : yawPadrao(chave);
                return new Ponto(s[0], s[1], s[2], yaw);
            }
        }
        // Null for an unknown key with no usable override.
        return PADRAO.get(chave);
    }

    /**
     * Keys without a default get yaw 0.
     */
    private static float yawPadrao(String chave) {
        Ponto p = PADRAO.get(chave);
        return p == null ? 0f : p.yaw();
    }

    static boolean finitos(double[] v) {
        for (double d : v) if (!Double.isFinite(d)) return false;
        return true;
    }

    /**
     * Distance from (px,pz) to the box footprint that starts at the anchor, zero inside or on the
     * edge. Anchor x=0,z=0 and point (310,50): dx=310-304=6, dz=0, result 6.
     */
    public static double distCaixaH(double[] a, double px, double pz) {
        double dx = Math.max(Math.max(a[0] - px, 0D), px - (a[0] + CAIXA[0]));
        double dz = Math.max(Math.max(a[2] - pz, 0D), pz - (a[2] + CAIXA[2]));
        return Math.hypot(dx, dz);
    }
}
