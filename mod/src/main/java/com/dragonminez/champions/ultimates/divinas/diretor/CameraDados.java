/*
 * Loads camera plans from a JSON resource, checks them, and keeps them as ordered time spans of
 * samples. Each sample holds eye position, target position, field of view, roll and a near value.
 * Parsing in de fills in missing sample values, clamps field of view and near, and attaches
 * per-sample anchors and trapaca entries to each Trecho. At play time Trecho.em turns a tick time
 * into one sample: it shifts the four neighbouring samples by the bone positions of their anchors,
 * taken from Ponto.Contexto, then blends them with a Catmull-Rom spline. plano(indice) hands this
 * object and an index to Plano.amostras.
 */
package com.dragonminez.champions.ultimates.divinas.diretor;

import com.dragonminez.champions.ultimates.divinas.diretor.modelo.Recursos;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.phys.Vec3;

public final class CameraDados {
    /**
     * The only value accepted in the "formato" field; any other value, or none, makes de throw.
     */
    public static final int FORMATO = 1;
    /**
     * Upper bound for porTick; the lower bound is 1.
     */
    public static final int MAX_POR_TICK = 8;
    /**
     * Range that each sample's near value (index 8) is clamped to; PERTO is also the near value
     * given to samples with fewer than 9 numbers.
     */
    public static final double PERTO_MIN = 0.01;
    public static final double PERTO = 0.05;

    // Ponto de referencia de olho ou alvo: o mundo ou um osso do atacante ou da vitima
    record Ancora(Quem quem, Osso osso) {
        /**
         * Has no side, so soma skips it and the eye or target numbers stay world coordinates.
         */
        static final Ancora MUNDO = new Ancora(null, null);

        /**
         * Null, blank or "MUNDO" in any case give the world anchor; otherwise exactly one colon
         * must separate side and bone, upper-cased with the root locale, so "a:peito" becomes
         * ATACANTE with bone PEITO. Any other side throws IllegalArgumentException.
         */
        static Ancora de(String texto) {
            if (texto == null || texto.isBlank() || texto.equalsIgnoreCase("MUNDO")) return MUNDO;
            String[] partes = texto.trim().toUpperCase(Locale.ROOT).split(":");
            if (partes.length != 2) throw new IllegalArgumentException("âncora: MUNDO, A:OSSO ou V:OSSO (" + texto + ")");
            Quem quem = switch (partes[0]) {
                case "A", "ATACANTE" -> Quem.ATACANTE;
                case "V", "VITIMA" -> Quem.VITIMA;
                default -> throw new IllegalArgumentException("âncora: A ou V (" + texto + ")");
            };
            return new Ancora(quem, Osso.valueOf(partes[1]));
        }
    }

    /**
     * One camera plan over ticks de to ate, with samples stored flat at nine doubles each and
     * porTick samples per tick, plus one eye anchor and one target anchor per sample.
     */
    static final class Trecho {
        final int de;
        final int ate;
        final int porTick;
        // Amostra de trecho: {olhoX,Y,Z, alvoX,Y,Z, fov graus, giro graus, perto}
        final double[] dados;
        final Ancora[] olho;
        final Ancora[] alvo;
        final int n;
        /**
         * Filled by de after construction, with one entry per object in the plan's "trapaca"
         * array.
         */
        final List<Plano.Trapaca> trapacas = new ArrayList<>();

        Trecho(int de, int ate, int porTick, double[] dados, Ancora[] olho, Ancora[] alvo) {
            this.de = de;
            this.ate = ate;
            this.porTick = porTick;
            this.dados = dados;
            this.olho = olho;
            this.alvo = alvo;
            this.n = dados.length / 9;
        }

        // Amostra interpolada no tempo t.
        double[] em(double t, Ponto.Contexto corpos) {
            double posicao = Math.max(0.0, Math.min(n - 1, (t - de) * porTick));
            int base = Math.min(n - 1, (int) Math.floor(posicao));
            double frac = posicao - base;
            // Shared by the four pronta calls so that a bone anchored by several samples is looked
            // up once per call of em.
            Ancora[] cache = new Ancora[4];
            Vec3[] vecs = new Vec3[4];
            double[][] cp = new double[4][];
            cp[0] = pronta(Math.max(0, base - 1), t, corpos, cache, vecs);
            cp[1] = pronta(base, t, corpos, cache, vecs);
            cp[2] = pronta(Math.min(n - 1, base + 1), t, corpos, cache, vecs);
            cp[3] = pronta(Math.min(n - 1, base + 2), t, corpos, cache, vecs);

            // Interpola cada componente com Catmull-Rom. Ancoras ja chegam somadas
            double[] saida = new double[9];
            for (int k = 0; k < 9; k++) {
                double p0 = cp[0][k];
                double p1 = cp[1][k];
                double p2 = cp[2][k];
                double p3 = cp[3][k];
                // Nas bordas o vizinho ausente e extrapolado em linha reta
                if (base == 0) p0 = 2 * p1 - p2;
                if (base >= n - 2) p3 = 2 * p2 - p1;
                // On the last sample there is no next one, so that sample is returned as is;
                // otherwise the cubic gives p1 at frac 0 and p2 at frac 1.
                saida[k] = base >= n - 1 ? p1 : 0.5 * (2 * p1 + (p2 - p0) * frac
                        + (2 * p0 - 5 * p1 + 4 * p2 - p3) * frac * frac
                        + (3 * p1 - p0 - 3 * p2 + p3) * frac * frac * frac);
            }
            return saida;
        }

        /**
         * Copies the sample so that adding anchor positions never changes dados, then turns the
         * eye (values 0..2) and the target (3..5) into world coordinates.
         */
        private double[] pronta(int indice, double t, Ponto.Contexto corpos, Ancora[] cache, Vec3[] vecs) {
            double[] amostra = java.util.Arrays.copyOfRange(dados, indice * 9, indice * 9 + 9);
            soma(amostra, 0, olho[indice], t, corpos, cache, vecs);
            soma(amostra, 3, alvo[indice], t, corpos, cache, vecs);
            return amostra;
        }

        /**
         * Treats the three numbers at offset as an offset from the anchor bone, scaled by the
         * body's escala: a bone at (5, 5, 5), an offset of (0, 1, 2) and escala 2 give (5, 7, 9).
         */
        private static void soma(double[] amostra, int offset, Ancora ancora, double t, Ponto.Contexto corpos,
                Ancora[] cache, Vec3[] vecs) {
            if (ancora.quem == null) return;
            Vec3 pos = null;
            for (int i = 0; i < cache.length; i++) {
                if (cache[i] == null) {
                    cache[i] = ancora;
                    vecs[i] = pos = corpos.corpos().osso(ancora.quem, ancora.osso, t);
                    break;
                }
                if (cache[i].equals(ancora)) {
                    pos = vecs[i];
                    break;
                }
            }
            // Reached only when all four cache slots hold other anchors.
            if (pos == null) pos = corpos.corpos().osso(ancora.quem, ancora.osso, t);
            double s = corpos.corpos().escala(ancora.quem);
            amostra[offset] = pos.f_82479_ + amostra[offset] * s;
            amostra[offset + 1] = pos.f_82480_ + amostra[offset + 1] * s;
            amostra[offset + 2] = pos.f_82481_ + amostra[offset + 2] * s;
        }
    }

    /**
     * Immutable copy, kept in file order, which de ensures is sorted by start tick.
     */
    private final List<Trecho> planos;

    private CameraDados(List<Trecho> planos) {
        this.planos = List.copyOf(planos);
    }

    List<Trecho> planos() {
        return planos;
    }

    public int quantos() {
        return planos.size();
    }

    public Plano plano(int indice) {
        return Plano.amostras(this, indice);
    }

    /**
     * The pattern allows only lower-case letters, digits, underscores and slashes, so the name can
     * hold no dots.
     */
    public static CameraDados ler(String nome) {
        if (nome == null || !nome.matches("[a-z0-9_/]{1,96}")) {
            throw new IllegalArgumentException("câmera: o nome (" + nome + ")");
        }
        return de(Recursos.texto("diretor/camera/" + nome + ".json"), nome);
    }

    public static CameraDados de(String json, String nome) {
        JsonObject raiz = JsonParser.parseString(json).getAsJsonObject();
        if (raiz.get("formato") == null || raiz.get("formato").getAsInt() != FORMATO) {
            throw new IllegalArgumentException(nome + ": formato " + FORMATO);
        }
        // The root porTick defaults to 4 and applies to every plan.
        int porTickPadrao = raiz.has("porTick") ? raiz.get("porTick").getAsInt() : 4;
        if (porTickPadrao < 1 || porTickPadrao > MAX_POR_TICK) {
            throw new IllegalArgumentException(nome + ": porTick 1..." + MAX_POR_TICK);
        }
        List<Trecho> planos = new ArrayList<>();
        int anterior = -1;
        for (JsonElement elemento : raiz.getAsJsonArray("planos")) {
            JsonObject plano = elemento.getAsJsonObject();
            int de = plano.get("de").getAsInt();
            int ate = plano.get("ate").getAsInt();
            int indice = planos.size();
            // Each plan must start at or after the previous plan's end, so plans are ordered and
            // never overlap, though gaps are allowed.
            if (de < 0 || ate <= de || de < anterior) {
                throw new IllegalArgumentException(nome + ": plano " + indice + " [" + de + ", " + ate + ")");
            }
            anterior = ate;
            JsonArray dados = plano.getAsJsonArray("dados");
            int porTick = porTickPadrao;
            // One sample per porTick step plus a closing one: de 0, ate 10 and porTick 4 expect 41
            // samples, and 40 are also accepted, with the last one made up below.
            int esperado = (ate - de) * porTick + 1;
            int atual = dados.size();
            if (atual != esperado && atual != esperado - 1) {
                throw new IllegalArgumentException(nome + ": plano " + indice + " tem " + atual
                        + " amostras (esperado " + esperado + ")");
            }
            double[] suavizado = new double[esperado * 9];
            for (int i = 0; i < atual; i++) {
                JsonArray p = dados.get(i).getAsJsonArray();
                if (p.size() < 7 || p.size() > 9) {
                    throw new IllegalArgumentException(nome + ": plano " + indice + " amostra " + i
                            + " (7 a 9 números)");
                }
                // Amostras curtas recebem giro 0 e perto padrão
                for (int j = 0; j < 9; j++) {
                    suavizado[i * 9 + j] = j < p.size() ? p.get(j).getAsDouble() : j == 8 ? PERTO : 0.0;
                }
            }
            // The missing closing sample extends the last two in a straight line (last * 2 -
            // previous) for the first eight values. The near value, and all values when only one
            // sample was given, are copied from the last sample.
            if (atual == esperado - 1) {
                for (int i = 0; i < 9; i++) {
                    suavizado[(esperado - 1) * 9 + i] = esperado - 1 > 1 && i < 8
                            ? 2 * suavizado[(esperado - 2) * 9 + i] - suavizado[(esperado - 3) * 9 + i]
                            : suavizado[(esperado - 2) * 9 + i];
                }
            }
            // Runs after the extrapolation, so made-up values are checked too.
            for (double v : suavizado) {
                if (!Double.isFinite(v)) {
                    throw new IllegalArgumentException(nome + ": plano " + indice + " com número inválido");
                }
            }
            for (int i = 0; i < esperado; i++) {
                suavizado[i * 9 + 6] = Math.max(8, Math.min(110, suavizado[i * 9 + 6]));
                suavizado[i * 9 + 8] = Math.max(PERTO_MIN, Math.min(PERTO, suavizado[i * 9 + 8]));
            }
            Ancora[] olho = new Ancora[esperado];
            Ancora[] alvo = new Ancora[esperado];
            // Plan-wide anchors come from ancoraOlho and ancoraAlvo, and are the world anchor when
            // absent.
            java.util.Arrays.fill(olho, Ancora.de(texto(plano, "ancoraOlho")));
            java.util.Arrays.fill(alvo, Ancora.de(texto(plano, "ancoraAlvo")));
            // Each [index, eye, target] entry sets both anchors from its clamped index to the last
            // sample, so a later entry overrides earlier ones from its own index on.
            if (plano.has("ancoras")) {
                for (JsonElement item : plano.getAsJsonArray("ancoras")) {
                    JsonArray grupo = item.getAsJsonArray();
                    int i = Math.max(0, Math.min(esperado - 1, grupo.get(0).getAsInt()));
                    java.util.Arrays.fill(olho, i, esperado, Ancora.de(grupo.get(1).getAsString()));
                    java.util.Arrays.fill(alvo, i, esperado, Ancora.de(grupo.get(2).getAsString()));
                }
            }
            Trecho trecho = new Trecho(de, ate, porTick, suavizado, olho, alvo);
            if (plano.has("trapaca")) {
                for (JsonElement item : plano.getAsJsonArray("trapaca")) {
                    JsonObject trapaca = item.getAsJsonObject();
                    // The side is parsed by appending ":CENTRO" so that Ancora.de checks it, and
                    // only its quem is kept; a missing "quem" becomes "null:CENTRO" and throws.
                    // Offsets and giro default to 0, escala to 1.
                    trecho.trapacas.add(new Plano.Trapaca(Ancora.de(texto(trapaca, "quem") + ":CENTRO").quem,
                            num(trapaca, "dx", 0), num(trapaca, "dy", 0), num(trapaca, "dz", 0),
                            num(trapaca, "giro", 0), num(trapaca, "escala", 1)));
                }
            }
            planos.add(trecho);
        }
        // A file whose planos array is empty is rejected.
        if (planos.isEmpty()) throw new IllegalArgumentException(nome + ": sem planos");
        return new CameraDados(planos);
    }

    private static String texto(JsonObject objeto, String campo) {
        return objeto.has(campo) ? objeto.get(campo).getAsString() : null;
    }

    private static double num(JsonObject objeto, String campo, double padrao) {
        return objeto.has(campo) ? objeto.get(campo).getAsDouble() : padrao;
    }
}
