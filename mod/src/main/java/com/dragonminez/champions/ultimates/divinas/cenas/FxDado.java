/*
 * Holds one effect entry parsed from scene JSON: the effect name, a frame window [de, ate) clipped
 * to the scene duration, and where it plays. Every other key is converted once into a typed value
 * in campos. The getters then read those values, falling back to a default when the type does not
 * fit. tri() evaluates numeric keyframe lists.
 */
package com.dragonminez.champions.ultimates.divinas.cenas;

import com.dragonminez.champions.ultimates.divinas.diretor.Curva;
import com.dragonminez.champions.ultimates.divinas.diretor.Osso;
import com.dragonminez.champions.ultimates.divinas.diretor.Ponto;
import com.dragonminez.champions.ultimates.divinas.diretor.Quem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public final class FxDado {

    /**
     * When "onde" is absent, the entry uses AMBOS.
     */
    public enum Onde { AMBOS, CENA, MUNDO }

    public final String f;
    public final int de;
    public final int ate;
    public final Onde onde;

    /**
     * Values are Double, Integer (hex colour), String, Ponto, Ponto[] or double[], as chosen by
     * campo().
     */
    private final Map<String, Object> campos = new HashMap<>();

    private FxDado(String f, int de, int ate, Onde onde) {
        this.f = f;
        this.de = de;
        this.ate = ate;
        this.onde = onde;
    }

    /**
     * The end is clipped before validation. With duracao 40, de 10 and ate 60, ate becomes 40.
     * With de 40, ate also becomes 40 and the entry throws. An unknown effect or "onde" value also
     * throws.
     */
    public static FxDado de(JsonObject o, int duracao) {
        String f = o.get("f").getAsString();
        if (!FxLib.existe(f)) throw new IllegalArgumentException("efeito desconhecido: " + f);
        int de = o.get("de").getAsInt();
        int ate = Math.min(duracao, o.get("ate").getAsInt());
        if (de < 0 || ate <= de) throw new IllegalArgumentException(f + ": [" + de + ", " + ate + ")");
        Onde onde = o.has("onde") ? Onde.valueOf(o.get("onde").getAsString().toUpperCase(Locale.ROOT)) : Onde.AMBOS;
        FxDado dado = new FxDado(f, de, ate, onde);
        for (Map.Entry<String, ?> entry : o.entrySet()) {
            String chave = entry.getKey();
            if (chave.equals("f") || chave.equals("de") || chave.equals("ate") || chave.equals("onde")) continue;
            dado.campos.put(chave, campo(chave, (JsonElement) entry.getValue(), f));
        }
        return dado;
    }

    /**
     * The first element decides what an array becomes. Text like "A:MAO" becomes a bone point,
     * while an array of arrays becomes a Ponto[] path. Any other array becomes a double[], and an
     * empty one gives an empty double[]. "#FF8000" becomes the int 0xFF8000, and other text stays
     * a String.
     */
    private static Object campo(String chave, JsonElement v, String f) {
        if (v.isJsonPrimitive()) {
            if (v.getAsJsonPrimitive().isNumber()) return v.getAsDouble();
            String texto = v.getAsString();
            if (texto.startsWith("#")) return Integer.parseInt(texto.substring(1), 16);
            if (texto.matches("[AV]:[A-Z_]+")) return ponto(v);
            return texto;
        }
        if (v.isJsonObject()) return ponto(v);
        JsonArray a = v.getAsJsonArray();
        if (a.size() > 0 && a.get(0).isJsonPrimitive() && !a.get(0).getAsJsonPrimitive().isNumber()) {
            if (a.get(0).getAsString().matches("[AV]:[A-Z_]+")) return ponto(v);
            throw new IllegalArgumentException(f + "." + chave + ": lista de texto");
        }
        if (a.size() > 0 && a.get(0).isJsonArray()) {
            Ponto[] curva = new Ponto[a.size()];
            for (int i = 0; i < curva.length; i++) curva[i] = ponto(a.get(i));
            return curva;
        }
        double[] n = new double[a.size()];
        for (int i = 0; i < n.length; i++) n[i] = a.get(i).getAsDouble();
        return n;
    }

    /**
     * A leading number means a fixed point from the first three numbers. A bone name followed by
     * three numbers is offset by them. An object may hold "cam" (a linear path), "entre" (two
     * points and a fraction) or "peca" (bone defaults to "").
     */
    public static Ponto ponto(JsonElement v) {
        if (v.isJsonPrimitive()) return osso(v.getAsString());
        if (v.isJsonArray()) {
            JsonArray a = v.getAsJsonArray();
            if (a.get(0).isJsonPrimitive() && a.get(0).getAsJsonPrimitive().isNumber()) {
                return Ponto.em(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
            }
            Ponto base = osso(a.get(0).getAsString());
            return a.size() > 3
                    ? base.mais(a.get(1).getAsDouble(), a.get(2).getAsDouble(), a.get(3).getAsDouble())
                    : base;
        }
        JsonObject o = v.getAsJsonObject();
        if (o.has("cam")) {
            JsonArray coord = o.getAsJsonArray("cam");
            double[] n = new double[coord.size()];
            for (int i = 0; i < n.length; i++) n[i] = coord.get(i).getAsDouble();
            return Ponto.caminho(Curva.LINEAR, n);
        }
        if (o.has("entre")) {
            JsonArray lado = o.getAsJsonArray("entre");
            return Ponto.entre(ponto(lado.get(0)), ponto(lado.get(1)), lado.get(2).getAsDouble());
        }
        if (o.has("peca")) {
            return Ponto.peca(o.get("peca").getAsString(), o.has("osso") ? o.get("osso").getAsString() : "");
        }
        throw new IllegalArgumentException("ponto: " + v);
    }

    /**
     * Any text starting with "A" means the attacker and anything else the victim. The name after
     * the first colon must be an Osso constant or valueOf throws.
     */
    private static Ponto osso(String texto) {
        int doisPontos = texto.indexOf(':');
        return Ponto.osso(texto.startsWith("A") ? Quem.ATACANTE : Quem.VITIMA, Osso.valueOf(texto.substring(doisPontos + 1)));
    }

    public boolean tem(String chave) {
        return campos.containsKey(chave);
    }

    /**
     * A number is returned as is and a list is treated as a tri() curve at s. Anything else, a
     * colour Integer included, yields padrao.
     */
    public double n(String chave, double padrao, double s) {
        Object v = campos.get(chave);
        if (v instanceof Double d) return d;
        if (v instanceof double[] curva) return tri(curva, s);
        return padrao;
    }

    /**
     * Only a list of exactly three numbers counts; otherwise the result is null.
     */
    public Vec3 v(String chave) {
        return campos.get(chave) instanceof double[] n && n.length == 3 ? new Vec3(n[0], n[1], n[2]) : null;
    }

    public double[] lista(String chave) {
        return campos.get(chave) instanceof double[] n ? n : null;
    }

    public String s(String chave, String padrao) {
        return campos.get(chave) instanceof String s2 ? s2 : padrao;
    }

    /**
     * For example, 0xFF8000 gives {1.0, 0.502, 0.0}, each channel divided by 255.
     */
    public float[] cor(String chave, int padrao) {
        int hex = campos.get(chave) instanceof Integer h ? h : padrao;
        return new float[] { ((hex >> 16) & 255) / 255f, ((hex >> 8) & 255) / 255f, (hex & 255) / 255f };
    }

    /**
     * A plain three-number list is accepted too, as a fixed point.
     */
    public Ponto p(String chave) {
        Object v = campos.get(chave);
        if (v instanceof Ponto p) return p;
        if (v instanceof double[] n && n.length == 3) return Ponto.em(n[0], n[1], n[2]);
        return null;
    }

    /**
     * The result is never null, so callers can loop without checking.
     */
    public Ponto[] pontos(String chave) {
        return campos.get(chave) instanceof Ponto[] a ? a : new Ponto[0];
    }

    /**
     * The curve is flat pairs [s0, v0, s1, v1, ...]. Before s0 it gives v0, past the last key it
     * gives the last value, and in between it eases with smoothstep. With [0, 0, 10, 1] and s =
     * 2.5, t = 0.25 and u = 0.15625, giving 0.15625.
     */
    public static double tri(double[] curva, double s) {
        if (s <= curva[0]) return curva[1];
        for (int i = 2; i < curva.length; i += 2) {
            if (s <= curva[i]) {
                // The 1e-6 floor keeps two keys at the same s from dividing by zero.
                double t = (s - curva[i - 2]) / Math.max(1e-6, curva[i] - curva[i - 2]);
                double u = t < 0 ? 0 : t > 1 ? 1 : t;
                u = u * u * (3 - 2 * u);
                return curva[i - 1] + (curva[i + 1] - curva[i - 1]) * u;
            }
        }
        return curva[curva.length - 1];
    }
}
