/*
 * Builds a scene's named markers from a MARKERS.json resource bundled with the mod. doJar opens
 * the file for a scenario and passes the parsed object to de. de reads each known section and
 * stores every point as the anchor plus its relative offset, with a facing angle as a fourth
 * value. Callers then query markers by key through ponto or tem, and dentro tests positions
 * against the anchor-relative limits. ancoraPeloJogador returns a candidate anchor, but the
 * markers already stored keep the anchor they were built with.
 */
package com.dragonminez.champions.realidades.cliente.cena;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class PalcoMarcadores implements Palco {

    /**
     * Resource folder inside the jar; doJar appends the scenario name and /MARKERS.json to it.
     */
    public static final String RAIZ = "/data/dragonminez/realidades/mapa/";

    /**
     * Scenario order sets the default anchors: ancoraPadrao spaces them 2048 apart on x by index.
     */
    public static final String[] GRADE = {
            "lab_nexo", "cidade_fabrica", "entranhas_gete", "oeste_ruinas", "colmeia", "maquina_roubada",
            "capital_conquistada", "vale_nevoa", "templo_chamas", "cidade_goma", "dentro_boo",
            "lua_conquista", "cupulas_imperio", "planeta_pedacos", "terra_envenenada", "sistema_apagado",
            "lab_realidade9", "planicie_nave", "ringue_mar", "sala_gigante"
    };

    public final String cenario;
    public final double[] ancora;
    /**
     * Bounds are relative to the anchor and filled from limites. They stay all zero when limites
     * or one of its vectors is absent, and dentro then accepts only points within folga of the
     * anchor.
     */
    public final double[] min = new double[3];
    public final double[] max = new double[3];
    /**
     * Radii read from the lab anel and the anelNegro sections; they stay 0 when their section is
     * not processed.
     */
    public double raioLivre;
    public double raioEstator;
    public double raioAnelNegro;

    /**
     * Maps a marker key to a world point {x, y, z, facing}; a later put with the same key replaces
     * the earlier one.
     */
    private final Map<String, double[]> pontos = new HashMap<>();

    private PalcoMarcadores(String cenario, double[] ancora) {
        this.cenario = cenario;
        // The anchor is cloned so later changes to the caller's array do not change this
        // instance's anchor.
        this.ancora = ancora.clone();
    }

    public static double[] ancoraPadrao(String cenario) {
        for (int i = 0; i < GRADE.length; i++) {
            // Example: lab_nexo at index 0 gives {2048, 64, 0}, and sala_gigante at index 19 gives
            // {40960, 64, 0}. Unknown names return null.
            if (GRADE[i].equals(cenario)) return new double[]{(i + 1) * 2048.0, 64, 0};
        }
        return null;
    }

    public static PalcoMarcadores doJar(String cenario, double[] ancora) {
        // Returns null when the resource is missing, and also when reading, parsing or building
        // throws, so a caller cannot tell a missing file from a malformed one.
        try (InputStream in = PalcoMarcadores.class.getResourceAsStream(RAIZ + cenario + "/MARKERS.json")) {
            if (in == null) return null;
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            return de(cenario, json, ancora);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sections are read in a fixed order, and a marker key written twice keeps the later value.
     * Boss-room cameras are numbered from cam1 while lab cameras start at cam0, so a lab cam1
     * replaces a boss-room cam1.
     */
    public static PalcoMarcadores de(String cenario, JsonObject j, double[] ancora) {
        PalcoMarcadores p = new PalcoMarcadores(cenario, ancora);

        if (j.has("limites")) {
            JsonObject lim = j.getAsJsonObject("limites");
            p.vec(lim, "min", p.min);
            p.vec(lim, "max", p.max);
        }

        // 180 is passed to Roteiro.num as the default entrance facing.
        double olharEntrada = Roteiro.num(j, "olharEntrada", 180);
        double[] entrada = p.rel(j.get("entrada"));
        if (entrada != null) p.por("entrada", entrada, olharEntrada);

        JsonObject salas = j.has("salas") ? j.getAsJsonObject("salas") : new JsonObject();
        // Only s1, s2 and chefe are read; other room names in salas are ignored.
        for (String sala : new String[]{"s1", "s2", "chefe"}) {
            if (!salas.has(sala)) continue;
            JsonObject s = salas.getAsJsonObject(sala);
            double[] centro = p.rel(s.get("centro"));
            if (centro == null) continue;

            // Room facing is Palco.guinada of the room centre and the entrance, both in relative
            // coordinates; without an entrance it is 180.
            double olhar = entrada != null
                    ? Palco.guinada(centro[0], centro[2], entrada[0], entrada[2]) : 180;
            // The chefe room's centre is stored as centro, which leaves the chefe key free for the
            // boss point itself.
            p.por("chefe".equals(sala) ? "centro" : sala, centro, olhar);

            if ("chefe".equals(sala)) {
                double[] chefeP = p.rel(s.get("chefe"));
                if (chefeP != null) p.por("chefe", chefeP,
                        entrada != null
                                ? Palco.guinada(chefeP[0], chefeP[2], entrada[0], entrada[2])
                                : olhar);
                // A camera value that is not an array yields no cameras. Cameras are numbered from
                // cam1 and face the boss point, or use the room facing when that point is missing.
                JsonArray cams = s.has("camera") && s.get("camera").isJsonArray()
                        ? s.getAsJsonArray("camera") : new JsonArray();
                for (int i = 0; i < cams.size(); i++) {
                    double[] c = p.rel(cams.get(i));
                    if (c != null) p.por("cam" + (i + 1), c,
                            chefeP != null
                                    ? Palco.guinada(c[0], c[2], chefeP[0], chefeP[2])
                                    : olhar);
                }
            }
        }

        if (j.has("chegada") && j.get("chegada").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("chegada").entrySet()) {
                if (!e.getValue().isJsonArray()) continue;
                JsonArray a = e.getValue().getAsJsonArray();
                if (a.size() < 3) continue;
                // The keys chegada and chefe both map to chegada, so when both exist the one
                // iterated later wins; other keys become chegada_ plus the key. An optional fourth
                // entry sets the facing, with a default of 180.
                p.por("chegada".equals(e.getKey()) || "chefe".equals(e.getKey())
                                ? "chegada" : "chegada_" + e.getKey(),
                        new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()},
                        a.size() > 3 ? a.get(3).getAsDouble() : 180);
            }
        }

        if (j.has("lab") && j.get("lab").isJsonObject()) {
            JsonObject lab = j.getAsJsonObject("lab");

            if (lab.has("anel")) {
                JsonObject anel = lab.getAsJsonObject("anel");
                double[] centro = p.rel(anel.get("centro"));
                if (centro != null) {
                    double[] normal = p.rel(anel.get("normal"));
                    // Half a unit is added to the ring centre on each axis. The facing comes from
                    // the normal's x and z, or is 0 without a normal.
                    double olharAnel = normal == null ? 0 : Palco.guinada(0, 0, normal[0], normal[2]);
                    p.por("anel", new double[]{centro[0] + 0.5, centro[1] + 0.5, centro[2] + 0.5}, olharAnel);
                    // The radii are set only when the ring centre is present.
                    p.raioLivre = Roteiro.num(anel, "raioLivre", 5);
                    p.raioEstator = Roteiro.num(anel, "raioEstator", 8.7);
                }
            }
            p.pontoComGuinada(lab, "jogador", "jogador");
            p.pontoComGuinada(lab, "bulma", "bulma");

            if (lab.has("dupla") && lab.get("dupla").isJsonArray()) {
                JsonArray dupla = lab.getAsJsonArray("dupla");
                for (int i = 0; i < dupla.size(); i++) {
                    // Each dupla entry must be an array of at least three numbers; otherwise an
                    // exception is thrown, and doJar turns it into null.
                    JsonArray d = dupla.get(i).getAsJsonArray();
                    p.por("dupla" + i,
                            new double[]{d.get(0).getAsDouble(), d.get(1).getAsDouble(), d.get(2).getAsDouble()},
                            d.size() > 3 ? d.get(3).getAsDouble() : 180);
                }
            }

            // This is read after the anel marker is stored, so the panel and lab cameras can face
            // the ring. The stored point is in world space, so the anchor is subtracted to compare
            // it with their relative coordinates.
            double[] anelPos = p.pontos.get("anel");
            double[] painel = p.rel(lab.get("painel"));
            // Without a ring the panel facing is 0.
            if (painel != null) p.por("painel", painel, anelPos == null ? 0
                    : Palco.guinada(painel[0], painel[2],
                    anelPos[0] - p.ancora[0], anelPos[2] - p.ancora[2]));

            if (lab.has("orbita")) {
                double[] o = p.rel(lab.getAsJsonObject("orbita").get("centro"));
                // Only x and z get the half-unit offset here, unlike the ring.
                if (o != null) p.por("orbita", new double[]{o[0] + 0.5, o[1], o[2] + 0.5}, 0);
            }
            double[] maquina = p.rel(lab.get("maquinaDoTempo"));
            if (maquina != null) p.por("maquina", maquina, 90);
            double[] radar = p.rel(lab.get("radar"));
            if (radar != null) p.por("radar", radar, -90);

            if (lab.has("cameras") && lab.get("cameras").isJsonArray()) {
                JsonArray cams = lab.getAsJsonArray("cameras");
                for (int i = 0; i < cams.size(); i++) {
                    double[] c = p.rel(cams.get(i));
                    // Lab cameras are numbered from cam0 and face the ring, or use 180 when there
                    // is no ring.
                    if (c != null) p.por("cam" + i, c, anelPos == null ? 180
                            : Palco.guinada(c[0], c[2], anelPos[0] - p.ancora[0], anelPos[2] - p.ancora[2]));
                }
            }

            if (lab.has("placas") && lab.get("placas").isJsonArray()) {
                for (JsonElement pe : lab.getAsJsonArray("placas")) {
                    JsonObject placa = pe.getAsJsonObject();
                    double[] c = p.rel(placa.get("centro"));
                    double[] n = p.rel(placa.get("normal"));
                    // Plate keys are placa_ plus the id, or placa_? when id is absent, so plates
                    // without ids share one key.
                    if (c != null) p.por("placa_" + Roteiro.str(placa, "id", "?"), c,
                            n == null ? 180 : Palco.guinada(0, 0, n[0], n[2]));
                }
            }
        }

        if (j.has("pontos") && j.get("pontos").isJsonObject()) {
            JsonObject pontos = j.getAsJsonObject("pontos");
            double[] anelNexo = p.rel(pontos.get("anelDoNexo"));
            if (anelNexo != null) p.por("anelNexo", anelNexo, 0);
            double[] larva = p.rel(pontos.get("cascaDaLarva"));
            if (larva != null) p.por("larva", larva, 0);
            if (pontos.has("saltos") && pontos.get("saltos").isJsonArray()) {
                JsonArray saltos = pontos.getAsJsonArray("saltos");
                for (int i = 0; i < saltos.size(); i++) {
                    double[] s = p.rel(saltos.get(i));
                    // Jump points are keyed salto plus their array index, and all face 180.
                    if (s != null) p.por("salto" + i, s, 180);
                }
            }
        }

        if (j.has("anelNegro") && j.get("anelNegro").isJsonObject()) {
            JsonObject a = j.getAsJsonObject("anelNegro");
            double[] c = p.rel(a.get("centro"));
            double[] n = p.rel(a.get("normal"));
            if (c != null) p.por("anelNegro", c, n == null ? 0 : Palco.guinada(0, 0, n[0], n[2]));
            // The radius defaults to 7.0 and is set whenever anelNegro is an object, even without
            // a valid centre.
            p.raioAnelNegro = Roteiro.num(a, "raio", 7.0);
        }

        if (j.has("casulos") && j.get("casulos").isJsonArray()) {
            for (JsonElement ce : j.getAsJsonArray("casulos")) {
                JsonObject cz = ce.getAsJsonObject();
                // pos is preferred over centro, and cocoons with neither are skipped. Ids get the
                // casulo_ prefix unless they already start with it, so dabura becomes
                // casulo_dabura.
                double[] c = p.rel(cz.get("pos"));
                if (c == null) c = p.rel(cz.get("centro"));
                if (c == null) continue;
                String id = Roteiro.str(cz, "id", "?");
                p.por(id.startsWith("casulo_") ? id : "casulo_" + id, c, 0);
            }
        }

        return p;
    }


    @Override
    public boolean ponto(String chave, double[] destino) {
        double[] salvo = pontos.get(chave);
        if (salvo == null) return false;
        // Copies x, y, z and facing, so destino needs at least four slots. A missing key leaves
        // destino untouched and returns false.
        System.arraycopy(salvo, 0, destino, 0, 4);
        return true;
    }

    public boolean tem(String chave) {
        return pontos.containsKey(chave);
    }

    // Moves the anchor so the "entrada" marker lands on the player, unless that shift is small or too far vertically.
    public double[] ancoraPeloJogador(double px, double py, double pz) {
        double[] entrada = pontos.get("entrada");
        // Without an entrance marker the current anchor is returned unchanged, as a copy.
        if (entrada == null) return ancora.clone();
        // The candidate anchor is the player position minus the entrance offset. Example: anchor
        // {2048, 64, 0} and entrance offset {0, 0, 5}, with the player at (2100, 70, 10), give
        // {2100, 70, 5}. The squared horizontal shift is 52² + 5² = 2729 > 9 and the vertical
        // shift is 6 < 256, so this anchor is returned rounded.
        double lx = px - (entrada[0] - ancora[0]);
        double ly = py - (entrada[1] - ancora[1]);
        double lz = pz - (entrada[2] - ancora[2]);
        if ((lx - ancora[0]) * (lx - ancora[0]) + (lz - ancora[2]) * (lz - ancora[2]) > 3 * 3
                && Math.abs(ly - ancora[1]) < 256) {
            return new double[]{Math.round(lx), Math.round(ly), Math.round(lz)};
        }
        // A copy is returned so callers cannot change this instance's anchor.
        return ancora.clone();
    }

    public boolean dentro(double x, double y, double z, double folga) {
        // Limits are relative to the anchor. folga widens every side equally, and a negative folga
        // narrows them.
        double lx = x - ancora[0], ly = y - ancora[1], lz = z - ancora[2];
        return lx >= min[0] - folga && lx <= max[0] + folga
                && ly >= min[1] - folga && ly <= max[1] + folga
                && lz >= min[2] - folga && lz <= max[2] + folga;
    }

    private void por(String chave, double[] rel, double guinada) {
        pontos.put(chave, new double[]{ancora[0] + rel[0], ancora[1] + rel[1], ancora[2] + rel[2], guinada});
    }

    /**
     * chave names the JSON field and nome the marker key. Arrays shorter than three are ignored,
     * and a fourth entry sets the facing, with a default of 180.
     */
    private void pontoComGuinada(JsonObject j, String chave, String nome) {
        if (!j.has(chave) || !j.get(chave).isJsonArray()) return;
        JsonArray a = j.getAsJsonArray(chave);
        if (a.size() < 3) return;
        por(nome, new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()},
                a.size() > 3 ? a.get(3).getAsDouble() : 180);
    }

    private double[] rel(JsonElement e) {
        if (e == null || !e.isJsonArray()) return null;
        JsonArray a = e.getAsJsonArray();
        if (a.size() < 3) return null;
        // Missing, non-array or short values give null; entries past the third are ignored.
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
    }

    private void vec(JsonObject j, String chave, double[] destino) {
        double[] v = rel(j.get(chave));
        // An invalid vector leaves destino unchanged.
        if (v != null) System.arraycopy(v, 0, destino, 0, 3);
    }
}
