package com.dragonminez.champions.realidades.salas;

import com.dragonminez.champions.realidades.comum.TipoSala;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mapa da estrutura de uma realidade: um JSON com a entrada, spawns, portas e chefe de cada sala,
 * tudo em coordenadas relativas a uma origem. Para a sala que o mapa nao traz, a escala montada
 * funciona sozinha (spawn num anel, portas dos lados leste/oeste, chefe no centro).
 */
public final class Marcadores {

    /** Um ponto no mundo. */
    public record Ponto(double x, double y, double z) {
        /**
         * Squared distance, so callers can compare against a squared radius without a square root.
         * Points 3 apart on x and 4 apart on z give 25.
         */
        public double dist2(Ponto o) {
            double dx = x - o.x, dy = y - o.y, dz = z - o.z;
            return dx * dx + dy * dy + dz * dz;
        }
        /**
         * Same as dist2 but ignoring y, so only the horizontal spread counts.
         */
        public double dist2Plano(Ponto o) {
            double dx = x - o.x, dz = z - o.z;
            return dx * dx + dz * dz;
        }
        public Ponto mais(double mx, double my, double mz) {
            return new Ponto(x + mx, y + my, z + mz);
        }
        public double[] arr() {
            return new double[]{x, y, z};
        }
    }

    /** Dados de uma sala (coordenadas absolutas, ja somadas com a origem). */
    public static final class Sala {
        public final String chave;
        public Ponto centro;
        /**
         * Default 18 matches the default ler uses when "raio" is absent. completar derives the
         * spawn ring and the arrival distance from it.
         */
        public double raio = 18;
        public final List<Ponto> spawns = new ArrayList<>();
        public Ponto estavel;
        public Ponto instavel;
        /** Ponto do chefe na sala. */
        public Ponto chefe;
        /** Base onde o jogador nasce ao entrar. */
        public Ponto chegada;
        public float guinadaChegada;
        /** true quando a chegada veio do mapa, nao montada por padrao. */
        public boolean chegadaPropria;

        /**
         * Rooms are created only by ler or by sala.
         */
        Sala(String chave) { this.chave = chave; }
    }

    /** Um ponto de regra (fabrica, esfera, fraco ou foco) de uma sala. */
    public record PontoRegra(String tipo, String id, Ponto ponto, double raio) {}

    public final String nome;
    public final String tipo;
    public final String rota;
    public final Ponto origem;
    public final Ponto entrada;
    public final float olharEntrada;
    public final double quedaY;
    public final boolean vazio;
    private final Map<String, Sala> salas = new LinkedHashMap<>();
    private final Map<String, List<PontoRegra>> regra = new LinkedHashMap<>();

    private Marcadores(String nome, String tipo, String rota, Ponto origem, Ponto entrada,
                       float olharEntrada, double quedaY, boolean vazio) {
        this.nome = nome; this.tipo = tipo; this.rota = rota;
        this.origem = origem; this.entrada = entrada;
        this.olharEntrada = olharEntrada; this.quedaY = quedaY; this.vazio = vazio;
    }

    /** Como a arena chama a sala pelo tipo + indice do sorteio. */
    public static String chaveSala(TipoSala tipo, int idx) {
        // Only three keys come out of here: "chefe", "s1" and "s2". idx is clamped, so 0 or a
        // negative gives "s1" and 3 or more gives "s2".
        if (tipo == TipoSala.CHEFE) return "chefe";
        return "s" + Math.max(1, Math.min(2, idx));
    }

    /** A sala pedida; se o mapa nao a traz (ou esta vazio), devolve a escala montada na hora. */
    public Sala sala(String chave) {
        Sala s = salas.get(chave);
        if (s != null) return s;
        s = new Sala(chave);
        // Fallback rooms line up along +z from the entry: s2 sits 20 blocks away, chefe 40, and
        // any other key at the entry itself.
        double dz = "chefe".equals(chave) ? 40 : ("s2".equals(chave) ? 20 : 0);
        s.centro = entrada.mais(0, 0, dz);
        completar(s, entrada);
        // Cached, so repeated calls return the same object and temSala reports true afterwards.
        salas.put(chave, s);
        return s;
    }

    public boolean temSala(String chave) { return salas.containsKey(chave); }

    public List<PontoRegra> pontosRegra(String chave) {
        List<PontoRegra> l = regra.get(chave);
        // Read-only view. A room without rule points gets an empty list.
        return l == null ? List.of() : Collections.unmodifiableList(l);
    }

    /**
     * Le o JSON dos marcadores. {@code originArr} e a origem somada a todas as coordenadas; sem 3
     * valores usa (0, 64, 0). JSON vazio ou invalido devolve marcadores vazios.
     */
    public static Marcadores ler(String json, double[] originArr) {
        // Extra values beyond the third are ignored.
        Ponto origem = (originArr != null && originArr.length >= 3)
                ? new Ponto(originArr[0], originArr[1], originArr[2]) : new Ponto(0, 64, 0);
        JsonObject raiz = null;
        if (json != null && !json.isBlank()) {
            try {
                JsonElement e = JsonParser.parseString(json);
                if (e.isJsonObject()) raiz = e.getAsJsonObject();
            } catch (RuntimeException ignored) { }
        }
        // A parse error or a root that is not an object, such as an array, both end up here.
        if (raiz == null) {
            // Sem marcador: ponto de entrada padrao, um bloco acima da origem.
            return new Marcadores("", "", "", origem, origem.mais(0.5, 1, 0.5), 0f, origem.y - 20, true);
        }

        Ponto entrada = ponto(raiz.get("entrada"), origem, origem.mais(0, 1, 0));
        float olhar = num(raiz, "olharEntrada", 0f).floatValue();
        // Queda: por padrao 20 blocos abaixo da origem; o JSON pode dar o y relativo.
        double quedaY = origem.y - 20;
        if (raiz.has("queda") && raiz.get("queda").isJsonObject() && raiz.getAsJsonObject("queda").has("y")) {
            // The value is relative to the origin: origin y 64 with queda.y -30 gives 34. A
            // non-numeric y falls back to -20.
            quedaY = origem.y + num(raiz.getAsJsonObject("queda"), "y", -20).doubleValue();
        }
        Marcadores m = new Marcadores(str(raiz, "nome"), str(raiz, "tipo"), str(raiz, "rota"),
                origem, entrada, olhar, quedaY, false);

        JsonObject chegada = obj(raiz, "chegada");
        JsonObject salas = obj(raiz, "salas");
        if (salas != null) {
            for (Map.Entry<String, JsonElement> en : salas.entrySet()) {
                if (!en.getValue().isJsonObject()) continue;
                JsonObject so = en.getValue().getAsJsonObject();
                Sala s = new Sala(en.getKey());
                s.centro = ponto(so.get("centro"), origem, null);
                if (s.centro == null) s.centro = entrada;       // sem centro no JSON, usa a entrada
                // Floor of 4, so raio 1 or a negative value becomes 4.
                s.raio = Math.max(4, num(so, "raio", 18).doubleValue());
                JsonArray spawns = arr(so, "spawns");
                if (spawns != null) for (JsonElement se : spawns) {
                    Ponto p = ponto(se, origem, null);
                    if (p != null) s.spawns.add(p);
                }
                JsonObject portas = obj(so, "portas");
                if (portas != null) {
                    s.estavel = ponto(portas.get("estavel"), origem, null);
                    s.instavel = ponto(portas.get("instavel"), origem, null);
                }
                s.chefe = ponto(so.get("chefe"), origem, null);
                // Arrival points live in a separate top-level "chegada" object keyed by room name,
                // not inside the room.
                if (chegada != null && chegada.has(en.getKey()) && chegada.get(en.getKey()).isJsonArray()) {
                    JsonArray ca = chegada.getAsJsonArray(en.getKey());
                    Ponto cp = ponto(ca, origem, null);
                    if (cp != null) {
                        s.chegada = cp;
                        // A fourth element is the yaw. With only three elements the yaw is 0.
                        s.guinadaChegada = ca.size() >= 4 ? ca.get(3).getAsFloat() : 0f;
                        s.chegadaPropria = true;
                    }
                }
                // Runs after every JSON field is read, so only the missing ones get defaults.
                completar(s, entrada);
                m.salas.put(en.getKey(), s);
            }
        }

        JsonObject regra = obj(raiz, "regra");
        if (regra != null) {
            attRegra(m, regra, "fabricas", "nucleo", origem);
            attRegra(m, regra, "esferas", "pos", origem);
            attRegra(m, regra, "fracos", "pos", origem);
            attRegra(m, regra, "focos", "pos", origem);
        }
        return m;
    }

    private static void attRegra(Marcadores m, JsonObject regra, String lista, String chavePonto, Ponto origem) {
        JsonArray a = arr(regra, lista);
        if (a == null) return;
        // o indice conta so as entradas validas
        int i = 0;
        for (JsonElement e : a) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            Ponto p = ponto(o.get(chavePonto), origem, null);
            if (p == null) continue;
            String sala = str(o, "sala");
            // Rule points with no room belong to the boss room.
            if (sala.isEmpty()) sala = "chefe";
            String id = o.has("id") ? str(o, "id")
                    : (o.has("n") ? lista + num(o, "n", i).intValue() : lista + i);
            m.regra.computeIfAbsent(sala, k -> new ArrayList<>())
                    .add(new PontoRegra(lista, id, p, num(o, "raio", 2.5).doubleValue()));
            // Only advances for entries that produced a point, so skipped entries leave no gaps in
            // the counter.
            i++;
        }
    }

    /** Preenche o que o JSON nao trouxe com a escala montada na hora, olhando a entrada. */
    static void completar(Sala s, Ponto entrada) {
        if (s.spawns.isEmpty()) {
            // Ring radius is half the room radius, clamped to 4..10. raio 18 gives 9, and raio 30
            // gives 10.
            double sr = Math.max(4, Math.min(10, s.raio * 0.5));
            for (int i = 0; i < 6; i++) {
                // Six spawns, 60 degrees apart.
                double a = Math.PI * 2 * i / 6;
                s.spawns.add(s.centro.mais(Math.cos(a) * sr, 0, Math.sin(a) * sr));
            }
        }
        // Default doors sit 6 blocks to -x (stable) and +x (unstable) of the centre.
        if (s.estavel == null) s.estavel = s.centro.mais(-6, 0, 0);
        if (s.instavel == null) s.instavel = s.centro.mais(6, 0, 0);
        if (s.chefe == null) s.chefe = s.centro;
        if (s.chegada == null) {
            // Ponto da sala voltado para a entrada, entre o centro e por onde o jogador vem,
            // olhando para o centro.
            double ex = entrada.x() - s.centro.x(), ez = entrada.z() - s.centro.z();
            double dist = Math.sqrt(ex * ex + ez * ez);
            // Arrival stays 3 blocks inside the edge but at least 2 from the centre. raio 18 gives
            // 15.
            double metade = Math.max(2, s.raio - 3);
            if (dist < 0.001) { ex = 0; ez = -1; dist = 1; }   // sem direcao: aponta para -z
            // Also capped at the entry distance, so it never passes the entry. With the entry 8
            // away and raio 18, it lands at the entry's x/z, at the centre's height.
            s.chegada = s.centro.mais(ex / dist * Math.min(metade, dist), 0, ez / dist * Math.min(metade, dist));
            // Yaw toward the centre: 0 when facing +z, 90 when facing -x. The -z fallback above
            // therefore gives 0.
            s.guinadaChegada = (float) Math.toDegrees(Math.atan2(-(s.centro.x() - s.chegada.x()), s.centro.z() - s.chegada.z()));
        }
    }

    // --- leituras tolerantes (nunca jogam, nem com JSON torto) ---

    static Ponto ponto(JsonElement e, Ponto origem, Ponto padrao) {
        // Missing, short or non-numeric arrays all yield padrao. Only the first three elements are
        // read.
        if (e == null || !e.isJsonArray()) return padrao;
        JsonArray a = e.getAsJsonArray();
        if (a.size() < 3) return padrao;
        try {
            return new Ponto(origem.x + a.get(0).getAsDouble(),
                    origem.y + a.get(1).getAsDouble(),
                    origem.z + a.get(2).getAsDouble());
        } catch (RuntimeException re) {
            return padrao;
        }
    }

    static JsonObject obj(JsonObject raiz, String chave) {
        return raiz != null && raiz.has(chave) && raiz.get(chave).isJsonObject()
                ? raiz.getAsJsonObject(chave) : null;
    }

    static JsonArray arr(JsonObject raiz, String chave) {
        return raiz != null && raiz.has(chave) && raiz.get(chave).isJsonArray()
                ? raiz.getAsJsonArray(chave) : null;
    }

    static String str(JsonObject raiz, String chave) {
        try {
            return raiz != null && raiz.has(chave) && raiz.get(chave).isJsonPrimitive()
                    ? raiz.get(chave).getAsString() : "";
        } catch (RuntimeException re) {
            return "";
        }
    }

    static Number num(JsonObject raiz, String chave, Number padrao) {
        try {
            // Yields a Double whenever the key is numeric, whatever type padrao has.
            return raiz != null && raiz.has(chave) && raiz.get(chave).isJsonPrimitive()
                    ? Double.valueOf(raiz.get(chave).getAsDouble()) : padrao;
        } catch (RuntimeException re) {
            return padrao;
        }
    }
}
