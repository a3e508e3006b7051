/*
 * Turns a marker JSON into a Mapa placed in world coordinates. ler parses the text, then walks
 * each marker array and converts every local coordinate through mundo, using the given origin and
 * a rotation snapped to a multiple of 90 degrees. Problems are collected rather than thrown:
 * entries in erros make valido() false, while avisos are only informational. A parse failure
 * yields vazio carrying one error. The resulting Mapa answers spatial queries with linear scans
 * over its lists, and zone lookups return the first match in priority order.
 */
package com.dragonminez.champions.natal.comum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/// Lê o mapa do evento Natal a partir de um JSON de marcadores e o coloca no
/// mundo pela origem e rotação dadas.
public final class NatalMarcadores {

    /**
     * The JSON "formato" value must equal this exactly, or ler records an error; the map is still
     * built.
     */
    public static final String FORMATO = "natal-marcadores/1";

    private NatalMarcadores() {}

    /**
     * risco runs from 0 to 3. It breaks priority ties when zones are sorted and supplies the
     * default tier in zona.
     */
    public enum Tipo {
        SEGURA(0), VERDE(1), AMBAR(2), VERMELHA(3);

        public final int risco;

        Tipo(int risco) {
            this.risco = risco;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * The match is trimmed and case-insensitive, and accepts both spellings of ambar. Null or
         * unknown text gives null, which ler treats as an error and skips the zone.
         */
        public static Tipo de(String valor) {
            if (valor == null) return null;
            return switch (valor.trim().toLowerCase(Locale.ROOT)) {
                case "segura" -> SEGURA;
                case "verde" -> VERDE;
                case "ambar", "âmbar" -> AMBAR;
                case "vermelha" -> VERMELHA;
                default -> null;
            };
        }
    }

    /// Zona já em coordenadas de mundo. Caixa ou polígono vertical.
    public record Zona(String id, Tipo tipo, int prioridade, int tier, String nome,
                double x0, double y0, double z0, double x1, double y1, double z1,
                /// Vértices (x,z) do polígono, null se a zona for caixa.
                double[] xs, double[] zs) {

        /// Se este ponto está dentro da zona.
        public boolean contem(double x, double y, double z) {
            // The bounding box is checked first, with inclusive bounds on both ends; a caixa needs
            // nothing more.
            if (x < x0 || x > x1 || y < y0 || y > y1 || z < z0 || z > z1) return false;
            if (xs == null) return true;
            boolean dentro = false;
            // This is an even-odd ray cast in the X/Z plane. j trails i, so the first pass pairs
            // the last vertex with the first and closes the polygon.
            for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
                // An edge counts only if it straddles z and its crossing lies to the right of x;
                // straddling guarantees zs[i] != zs[j], so the division is defined. Example:
                // square (0,0),(10,0),(10,10),(0,10) and point (5,5) cross only the x=10 edge, so
                // the point is inside.
                boolean cruza = (zs[i] > z) != (zs[j] > z)
                        && x < (xs[j] - xs[i]) * (z - zs[i]) / (zs[j] - zs[i]) + xs[i];
                if (cruza) dentro = !dentro;
            }
            return dentro;
        }

        /// Distância (blocos, no plano) até a caixa da zona; 0 = dentro.
        public double distancia(double x, double z) {
            // Uses only the box, ignoring Y and any polygon shape. Example: a box from 0 to 10 on
            // X and Z with the point (13,14) gives dx 3, dz 4, distance 5.
            double dx = Math.max(0, Math.max(x0 - x, x - x1));
            double dz = Math.max(0, Math.max(z0 - z, z - z1));
            return Math.hypot(dx, dz);
        }
    }

    public record Ponto(String id, double x, double y, double z, float yaw) {}

    public record Fogueira(String id, double x, double y, double z, double raio,
                boolean deposito, String nome) {
        public boolean perto(double px, double py, double pz) {
            double dx = px - x, dz = pz - z;
            // The test is a horizontal circle of raio with a vertical tolerance of at least 4.
            // Raio 2 allows 4 blocks up or down, and raio 6 allows 6.
            return dx * dx + dz * dz <= raio * raio && Math.abs(py - y) <= Math.max(4, raio);
        }
    }

    public record Coracao(double x, double y, double z, double raio) {
        /**
         * The vertical tolerance is supplied by the caller as altura, not derived from raio.
         */
        public boolean dentro(double px, double py, double pz, double altura) {
            double dx = px - x, dz = pz - z;
            return dx * dx + dz * dz <= raio * raio && Math.abs(py - y) <= altura;
        }
    }

    /**
     * zona may be empty or name a zone that does not exist; ler only warns about the latter.
     */
    public record Spawn(String zona, double x, double y, double z) {}

    public record Arena(String id, String zona, double x, double y, double z,
            double raio) {}

    /**
     * ler passes copied lists, except for pontos, erros and avisos, which stay the builders'
     * mutable collections; ler keeps appending avisos after building the Mapa.
     */
    public record Mapa(String nome, int versao,
                List<Zona> zonas, Map<String, Ponto> pontos,
                List<Fogueira> fogueiras, Coracao coracao,
                List<Ponto> veios,
                /// Portões: zonas sempre do tipo vermelha.
                List<Zona> portoes,
                List<Spawn> spawns,
                List<Arena> arenas,
                /// Erros tornam o mapa inválido; avisos não.
                List<String> erros, List<String> avisos) {

        public boolean valido() {
            return erros.isEmpty();
        }

        /**
         * Because ler sorts zonas, the first hit is the highest-priority zone, with the lowest
         * risco winning ties. Portões are not searched here.
         */
        public Zona zonaEm(double x, double y, double z) {
            for (Zona zona : zonas) {
                if (zona.contem(x, y, z)) return zona;
            }
            return null;
        }

        public Tipo tipoEm(double x, double y, double z) {
            Zona zona = zonaEm(x, y, z);
            return zona == null ? null : zona.tipo();
        }

        public Ponto ponto(String id) {
            return pontos.get(id);
        }

        /**
         * Returns the first deposit Fogueira in JSON order whose perto test passes.
         */
        public Fogueira fogueiraDeDeposito(double x, double y, double z) {
            for (Fogueira fogueira : fogueiras) {
                if (fogueira.deposito() && fogueira.perto(x, y, z)) return fogueira;
            }
            return null;
        }

        /// O veio mais perto dentro do raio, ou null.
        public Ponto veioPerto(double x, double y, double z, double raio) {
            Ponto melhor = null;
            // Starting at raio squared means only veios within raio (inclusive) qualify. This test
            // uses full 3D squared distance. Because of <=, an equally distant later veio replaces
            // the earlier one.
            double menorDist = raio * raio;
            for (Ponto veio : veios) {
                double dist = (veio.x() - x) * (veio.x() - x)
                        + (veio.y() - y) * (veio.y() - y)
                        + (veio.z() - z) * (veio.z() - z);
                if (dist <= menorDist) {
                    menorDist = dist;
                    melhor = veio;
                }
            }
            return melhor;
        }

        public Zona portaoEm(double x, double y, double z) {
            for (Zona portao : portoes) {
                if (portao.contem(x, y, z)) return portao;
            }
            return null;
        }

        /// Perto de alguma zona: 8 blocos de folga na horizontal, 48 abaixo e 64
        /// acima.
        public boolean naArea(double x, double y, double z) {
            // Polygon zones count by their bounding box. Example: a zone spanning y 60 to 100
            // accepts y from 12 to 164.
            for (Zona zona : zonas) {
                if (x >= zona.x0() - 8 && x <= zona.x1() + 8
                        && z >= zona.z0() - 8 && z <= zona.z1() + 8
                        && y >= zona.y0() - 48 && y <= zona.y1() + 64) {
                    return true;
                }
            }
            return false;
        }
    }

    public static Mapa vazio(String mensagem) {
        // Gives null coracao and empty lists. A null or empty message adds no error, so that map
        // would still be valido.
        return new Mapa("", 0, List.of(), Map.of(), List.of(), null,
                List.of(), List.of(), List.of(), List.of(),
                mensagem == null || mensagem.isEmpty() ? List.of() : List.of(mensagem),
                List.of());
    }

    /// Lê o JSON e o aponta ao mundo pela origem e rotação dele.
    public static Mapa ler(String polvo, int ox, int oy, int oz, int rotacao) {
        try {
            // Any RuntimeException raised while reading, such as a non-object root or a non-object
            // array element, becomes an empty map carrying the message.
            return ler(JsonParser.parseString(polvo).getAsJsonObject(), ox, oy, oz, rotacao);
        } catch (RuntimeException erro) {
            return vazio("JSON inválido: " + erro.getMessage());
        }
    }

    public static Mapa ler(JsonObject json, int ox, int oy, int oz, int rotacao) {
        // Snaps to the nearest quarter turn in 0..270. 100 gives round(1.11)=1, so 90; -90 gives
        // -90, and floorMod makes it 270; 45 gives round(0.5)=1, so 90.
        int girasNoventa = Math.floorMod(Math.round(rotacao / 90f) * 90, 360);
        List<String> erros = new ArrayList<>();
        List<String> avisos = new ArrayList<>();

        String formato = str(json, "formato", "");
        if (!FORMATO.equals(formato)) {
            erros.add("formato \"" + formato + "\" (esperado " + FORMATO + ")");
        }

        // tamanho is used only for out-of-range warnings and as the default polygon y_max.
        int[] tamanho = {512, 200, 512};
        if (json.has("tamanho") && json.get("tamanho").isJsonArray()
                && json.getAsJsonArray("tamanho").size() == 3) {
            for (int i = 0; i < 3; i++) tamanho[i] = json.getAsJsonArray("tamanho").get(i).getAsInt();
        }

        // Ids já usados, com prefixo por tipo de marcador.
        Set<String> ids = new HashSet<>();

        List<Zona> zonas = new ArrayList<>();
        for (JsonElement elemento : arr(json, "zonas")) {
            if (!elemento.isJsonObject()) {
                erros.add("zona que não é objeto");
                continue;
            }
            JsonObject obj = elemento.getAsJsonObject();
            String id = str(obj, "id", "");
            if (id.isEmpty()) {
                erros.add("zona sem id");
                continue;
            }
            // A repeated id records an error, but the zone is still built and added.
            if (!ids.add("zona:" + id)) erros.add("id repetido: zona " + id);
            Tipo tipo = Tipo.de(str(obj, "tipo", ""));
            if (tipo == null) {
                erros.add("zona " + id + ": tipo \"" + str(obj, "tipo", "") + "\" desconhecido");
                continue;
            }
            Zona zona = zona(obj, id, tipo, ox, oy, oz, girasNoventa, erros, avisos, tamanho);
            if (zona != null) zonas.add(zona);
        }
        // Maior prioridade primeiro; no empate, a de menor risco.
        zonas.sort(Comparator.comparingInt(Zona::prioridade).reversed()
                .thenComparingInt(z -> z.tipo().risco));
        // Only zones that were built successfully count toward these two required types.
        boolean temSegura = zonas.stream().anyMatch(z -> z.tipo() == Tipo.SEGURA);
        boolean temVermelha = zonas.stream().anyMatch(z -> z.tipo() == Tipo.VERMELHA);
        if (!temSegura) erros.add("nenhuma zona \"segura\"");
        if (!temVermelha) erros.add("nenhuma zona \"vermelha\"");

        Map<String, Ponto> pontos = new LinkedHashMap<>();
        for (JsonElement elemento : arr(json, "pontos")) {
            // A non-object element throws here; ler(String) catches that.
            JsonObject obj = elemento.getAsJsonObject();
            String id = str(obj, "id", "");
            if (id.isEmpty()) {
                erros.add("ponto sem id");
                continue;
            }
            // A repeated id records an error, and the later point replaces the earlier one. Points
            // do not use the ids set, so a ponto may share an id with another marker.
            if (pontos.containsKey(id)) erros.add("id repetido: ponto " + id);
            pontos.put(id, ponto(obj, id, ox, oy, oz, girasNoventa, avisos, tamanho));
        }
        // Pontos obrigatórios.
        for (String obrigatorio : new String[]{"chegada", "retorno", "portal_volta"}) {
            if (!pontos.containsKey(obrigatorio)) {
                erros.add("falta o ponto \"" + obrigatorio + "\"");
            }
        }

        List<Fogueira> fogueiras = new ArrayList<>();
        for (JsonElement elemento : arr(json, "fogueiras")) {
            JsonObject obj = elemento.getAsJsonObject();
            String id = str(obj, "id", "");
            // A fogueira with an empty or repeated id is skipped entirely, not just flagged.
            if (id.isEmpty() || !ids.add("fog:" + id)) {
                erros.add("fogueira sem id ou repetida: " + id);
                continue;
            }
            Ponto p = ponto(obj, id, ox, oy, oz, girasNoventa, avisos, tamanho);
            // raio defaults to 4 and is at least 1. deposito defaults to true, so a fogueira is a
            // deposit unless marked otherwise.
            fogueiras.add(new Fogueira(id, p.x(), p.y(), p.z(),
                    Math.max(1, num(obj, "raio", 4)), bool(obj, "deposito", true),
                    str(obj, "nome", "natal.fogueira." + id)));
        }
        if (fogueiras.stream().noneMatch(Fogueira::deposito)) {
            erros.add("nenhuma fogueira com \"deposito\": true");
        }

        Coracao coracao = null;
        if (json.has("coracao") && json.get("coracao").isJsonObject()) {
            JsonObject obj = json.getAsJsonObject("coracao");
            Ponto p = ponto(obj, "coracao", ox, oy, oz, girasNoventa, avisos, tamanho);
            // raio defaults to 8 and is at least 2.
            coracao = new Coracao(p.x(), p.y(), p.z(), Math.max(2, num(obj, "raio", 8)));
        } else {
            erros.add("falta \"coracao\"");
        }

        List<Ponto> veios = new ArrayList<>();
        for (JsonElement elemento : arr(json, "veios")) {
            JsonObject obj = elemento.getAsJsonObject();
            // The default id comes from the count so far (veio0, veio1, and so on). It can clash
            // with an explicit id, which only records an error.
            String id = str(obj, "id", "veio" + veios.size());
            if (!ids.add("veio:" + id)) erros.add("id repetido: veio " + id);
            veios.add(ponto(obj, id, ox, oy, oz, girasNoventa, avisos, tamanho));
            // O ponto de pé do veio vira entrada em pontos["veio:<id>:de_pe"].
            if (obj.has("de_pe") && obj.get("de_pe").isJsonArray()
                    && obj.getAsJsonArray("de_pe").size() == 3) {
                JsonArray dePe = obj.getAsJsonArray("de_pe");
                JsonObject coords = new JsonObject();
                coords.add("x", dePe.get(0));
                coords.add("y", dePe.get(1));
                coords.add("z", dePe.get(2));
                // The de_pe coordinates go through the same origin, rotation and half-block
                // centring as any point, with yaw equal to the rotation. The Ponto's own id is id
                // + ".de_pe".
                pontos.put(dePe(id), ponto(coords, id + ".de_pe",
                        ox, oy, oz, girasNoventa, avisos, tamanho));
            }
        }

        List<Zona> portoes = new ArrayList<>();
        for (JsonElement elemento : arr(json, "portoes")) {
            JsonObject obj = elemento.getAsJsonObject();
            String id = str(obj, "id", "portao" + portoes.size());
            if (!ids.add("portao:" + id)) erros.add("id repetido: portão " + id);
            // Portões are always VERMELHA and kept apart from zonas, so zonaEm, tipoEm and the
            // segura/vermelha checks never see them.
            Zona portao = zona(obj, id, Tipo.VERMELHA, ox, oy, oz, girasNoventa, erros, avisos, tamanho);
            if (portao != null) portoes.add(portao);
        }

        // Ids das zonas, para validar a zona de cada spawn.
        Set<String> idsZonas = new HashSet<>();
        // Built after sorting, from the successfully built zones only; portões are not included.
        for (Zona zona : zonas) idsZonas.add(zona.id());

        List<Spawn> spawns = new ArrayList<>();
        for (JsonElement elemento : arr(json, "spawns")) {
            JsonObject obj = elemento.getAsJsonObject();
            String zona = str(obj, "zona", "");
            // An empty zona passes silently; only a non-empty unknown name warns.
            if (!zona.isEmpty() && !idsZonas.contains(zona)) {
                avisos.add("spawn com zona \"" + zona + "\" que não existe");
            }
            Ponto p = ponto(obj, "spawn", ox, oy, oz, girasNoventa, avisos, tamanho);
            spawns.add(new Spawn(zona, p.x(), p.y(), p.z()));
        }

        List<Arena> arenas = new ArrayList<>();
        for (JsonElement elemento : arr(json, "arenas")) {
            JsonObject obj = elemento.getAsJsonObject();
            String id = str(obj, "id", "arena" + arenas.size());
            if (!ids.add("arena:" + id)) erros.add("id repetido: arena " + id);
            Ponto p = ponto(obj, id, ox, oy, oz, girasNoventa, avisos, tamanho);
            arenas.add(new Arena(id, str(obj, "zona", ""),
                    p.x(), p.y(), p.z(), Math.max(4, num(obj, "raio", 12))));
        }

        // nome defaults to "?", and versao_mapa defaults to 1, truncated to int.
        Mapa mapa = new Mapa(str(json, "nome", "?"), (int) num(json, "versao_mapa", 1),
                List.copyOf(zonas), pontos, List.copyOf(fogueiras), coracao,
                List.copyOf(veios), List.copyOf(portoes), List.copyOf(spawns),
                List.copyOf(arenas), erros, avisos);

        // Marcadores fora da zona esperada só geram avisos.
        for (String id : new String[]{"chegada", "retorno"}) {
            Ponto ponto = pontos.get(id);
            // Sampling y + 0.5 tests the middle of the block the marker stands in, since zone
            // boxes start at block edges.
            if (ponto != null && mapa.tipoEm(ponto.x(), ponto.y() + 0.5, ponto.z()) != Tipo.SEGURA) {
                avisos.add("o ponto \"" + id + "\" não está numa zona segura");
            }
        }
        if (coracao != null && mapa.tipoEm(coracao.x(), coracao.y() + 0.5, coracao.z()) != Tipo.VERMELHA) {
            avisos.add("o coração não está na zona vermelha");
        }
        for (Ponto veio : veios) {
            if (mapa.tipoEm(veio.x(), veio.y() + 0.5, veio.z()) != Tipo.VERMELHA) {
                avisos.add("veio " + veio.id() + " fora da zona vermelha");
            }
        }
        for (Fogueira fogueira : fogueiras) {
            // Only deposit fogueiras are checked.
            if (fogueira.deposito() && mapa.tipoEm(fogueira.x(), fogueira.y() + 0.5, fogueira.z()) != Tipo.VERMELHA) {
                avisos.add("fogueira de depósito " + fogueira.id()
                        + " fora da zona vermelha (não vai funcionar)");
            }
        }
        // Spawn kill: nenhuma zona vermelha pode encostar a uma segura a menos
        // de 16 blocos.
        for (Zona segura : zonas) {
            if (segura.tipo() != Tipo.SEGURA) continue;
            for (Zona vermelha : zonas) {
                if (vermelha.tipo() != Tipo.VERMELHA) continue;
                // Gap between the two boxes on each axis, which is zero when they overlap.
                // Example: segura spanning x 0 to 10 and vermelha spanning x 20 to 30 at the same
                // Z give dx 10, so a warning.
                double dx = Math.max(0, Math.max(segura.x0() - vermelha.x1(), vermelha.x0() - segura.x1()));
                double dz = Math.max(0, Math.max(segura.z0() - vermelha.z1(), vermelha.z0() - segura.z1()));
                if (Math.hypot(dx, dz) < 16) {
                    avisos.add("zona vermelha " + vermelha.id()
                            + " a menos de 16 blocos da segura " + segura.id() + " (spawn kill)");
                }
            }
        }
        return mapa;
    }

    static Zona zona(JsonObject obj, String id, Tipo tipo, int ox, int oy, int oz,
            int girasNoventa, List<String> erros, List<String> avisos, int[] tamanho) {
        int prioridade = (int) num(obj, "prioridade", 0);
        // Uma zona sem tier herda o risco do tipo (a segura fica com 1), limitado a 1..9.
        int tier = Math.max(1, Math.min(9, (int) num(obj, "tier", tipo.risco == 0 ? 1 : tipo.risco)));
        String nome = str(obj, "nome", "natal.zona." + id);
        // With no forma, a "pontos" key selects poligono, otherwise caixa.
        String forma = str(obj, "forma", obj.has("pontos") ? "poligono" : "caixa");

        if ("caixa".equals(forma)) {
            double[] min = vec3(obj, "min");
            double[] max = vec3(obj, "max");
            if (min == null || max == null) {
                erros.add("zona " + id + ": caixa sem min/max");
                return null;
            }
            // Ordering is checked in local coordinates; after rotation the corners are re-sorted
            // with min/max.
            if (min[0] > max[0] || min[1] > max[1] || min[2] > max[2]) {
                erros.add("zona " + id + ": min > max");
                return null;
            }
            fora(id, min, tamanho, avisos);
            fora(id, max, tamanho, avisos);
            double[] ponta1 = mundo(min, ox, oy, oz, girasNoventa);
            double[] ponta2 = mundo(max, ox, oy, oz, girasNoventa);
            // Example: min [0,0,0], max [9,4,9], origin (100,60,100), rotation 0 give x from 100
            // to 110, covering blocks 100 through 109.
            return new Zona(id, tipo, prioridade, tier, nome,
                    Math.min(ponta1[0], ponta2[0]), Math.min(ponta1[1], ponta2[1]), Math.min(ponta1[2], ponta2[2]),
                    // A caixa cobre o bloco max inteiro.
                    Math.max(ponta1[0], ponta2[0]) + 1, Math.max(ponta1[1], ponta2[1]) + 1,
                    Math.max(ponta1[2], ponta2[2]) + 1,
                    null, null);
        }
        if (!"poligono".equals(forma)) {
            erros.add("zona " + id + ": forma \"" + forma + "\" desconhecida");
            return null;
        }
        JsonArray pontos = arr(obj, "pontos");
        if (pontos.size() < 3) {
            erros.add("zona " + id + ": polígono com menos de 3 pontos");
            return null;
        }
        // y_min and y_max are local heights offset only by oy. Unlike caixa max, y_max gets no +1.
        double yMin = num(obj, "y_min", 0);
        double yMax = num(obj, "y_max", tamanho[1]);
        if (yMin >= yMax) {
            erros.add("zona " + id + ": y_min >= y_max");
            return null;
        }
        double[] xs = new double[pontos.size()];
        double[] zs = new double[pontos.size()];
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (int i = 0; i < pontos.size(); i++) {
            // Each vertex must be an array of at least two numbers, X then Z; otherwise this
            // throws.
            JsonArray xz = pontos.get(i).getAsJsonArray();
            // yMin stands in as the vertex height so fora can check the Y range as well.
            double[] vertice = {xz.get(0).getAsDouble(), yMin, xz.get(1).getAsDouble()};
            fora(id, vertice, tamanho, avisos);
            // Vertices are continuous coordinates, so they turn about the block centre like points
            // and boxes do.
            double[] mapeado = mundo(new double[]{vertice[0] - 0.5, yMin, vertice[2] - 0.5},
                    ox, oy, oz, girasNoventa);
            // Example: vertex (10,5) at rotation 90 with origin 0 shifts to (9.5,4.5), rotates to
            // (-4.5,9.5), then returns to (-4,10). That is a corner of the block whose centre
            // ponto maps to (-3.5,9.5).
            mapeado[0] += 0.5;
            mapeado[2] += 0.5;
            xs[i] = mapeado[0];
            zs[i] = mapeado[2];
            minX = Math.min(minX, mapeado[0]);
            maxX = Math.max(maxX, mapeado[0]);
            minZ = Math.min(minZ, mapeado[2]);
            maxZ = Math.max(maxZ, mapeado[2]);
        }
        // The polygon's box comes from the rotated vertex extents; Y spans oy+yMin to oy+yMax.
        return new Zona(id, tipo, prioridade, tier, nome, minX, oy + yMin, minZ, maxX, oy + yMax, maxZ, xs, zs);
    }

    static void fora(String id, double[] p, int[] tamanho, List<String> avisos) {
        // Checks local, unrotated coordinates, inclusive of tamanho on every axis.
        if (p[0] < 0 || p[2] < 0 || p[0] > tamanho[0] || p[2] > tamanho[2]
                || p[1] < 0 || p[1] > tamanho[1]) {
            avisos.add(id + ": coordenada fora do tamanho do mapa ("
                    + (int) p[0] + "," + (int) p[1] + "," + (int) p[2] + ")");
        }
    }

    /// Id do ponto de pé de um veio dentro de pontos[].
    public static String dePe(String idDoVeio) {
        return "veio:" + idDoVeio + ":de_pe";
    }

    static Ponto ponto(JsonObject obj, String id, int ox, int oy, int oz,
            int girasNoventa, List<String> avisos, int[] tamanho) {
        // A missing or non-numeric coordinate becomes 0 through num.
        double[] p = {num(obj, "x", 0), num(obj, "y", 0), num(obj, "z", 0)};
        fora(id, p, tamanho, avisos);
        double[] mundo = mundo(p, ox, oy, oz, girasNoventa);
        // O yaw gira com o mundo.
        float yaw = (float) (((num(obj, "yaw", 0) + girasNoventa) % 360 + 360) % 360);
        // O +0,5 centra o ponto no bloco em X e Z.
        return new Ponto(id, mundo[0] + 0.5, mundo[1], mundo[2] + 0.5, yaw);
    }

    /// Gira X/Z pelos giros de 90° possíveis.
    public static double[] mundo(double[] p, int ox, int oy, int oz, int girasNoventa) {
        // Rotation 90 maps (x,z) to (-z,x). Example: (3,y,5) becomes (-5,y,3) before the origin is
        // added. Any value other than 90, 180 or 270 leaves X/Z unrotated.
        double nx = p[0], nz = p[2];
        switch (girasNoventa) {
            case 90 -> { nx = -p[2]; nz = p[0]; }
            case 180 -> { nx = -p[0]; nz = -p[2]; }
            case 270 -> { nx = p[2]; nz = -p[0]; }
            default -> {}
        }
        return new double[]{ox + nx, oy + p[1], oz + nz};
    }

    static double[] vec3(JsonObject o, String chave) {
        // Returns null unless the key holds an array of exactly three elements. Non-numeric
        // elements throw.
        if (!o.has(chave) || !o.get(chave).isJsonArray()) return null;
        JsonArray a = o.getAsJsonArray(chave);
        return a.size() == 3 ? new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(),
                a.get(2).getAsDouble()} : null;
    }

    static JsonArray arr(JsonObject o, String chave) {
        // A missing or non-array key yields an empty array, so the loops in ler simply do nothing.
        return o.has(chave) && o.get(chave).isJsonArray() ? o.getAsJsonArray(chave) : new JsonArray();
    }

    /**
     * A value that can't be read as a number, such as an object or JSON null, falls back instead
     * of throwing.
     */
    static double num(JsonObject o, String chave, double fallback) {
        try {
            return o.has(chave) ? o.get(chave).getAsDouble() : fallback;
        } catch (RuntimeException erro) {
            return fallback;
        }
    }

    /**
     * A primitive such as a number returns its text; anything else falls back.
     */
    static String str(JsonObject o, String chave, String fallback) {
        try {
            return o.has(chave) ? o.get(chave).getAsString() : fallback;
        } catch (RuntimeException erro) {
            return fallback;
        }
    }

    /**
     * A value that can't be read as a boolean returns the fallback.
     */
    static boolean bool(JsonObject o, String chave, boolean fallback) {
        try {
            return o.has(chave) ? o.get(chave).getAsBoolean() : fallback;
        } catch (RuntimeException erro) {
            return fallback;
        }
    }
}
