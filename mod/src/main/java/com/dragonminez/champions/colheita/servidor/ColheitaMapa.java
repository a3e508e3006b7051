package com.dragonminez.champions.colheita.servidor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * O campo de farm lido do {@code MARKERS.json} (rotação 0/90/180/270, zonas cilindro/caixa)
 * e projetado sobre a âncora de {@link ColheitaConfig.Mapa}.
 *
 * Quando o mapa está desligado, ausente ou inválido, {@link #embutido} devolve a fazenda
 * codificada; ausência ou erro de leitura ficam registrados em {@link Estado#erro()}.
 */
public final class ColheitaMapa {

    private ColheitaMapa() {}

    /** Ponto em coordenadas de mundo, com yaw e escala. */
    public record Ponto(double x, double y, double z, float yaw, double escala) {}

    /**
     * Uma zona de farm já em coordenadas de mundo: cilindro (distância radial + banda
     * vertical, o campo embutido todo é cilindro) ou caixa, com seu tier e música.
     */
    public record Zona(String id, int tier, boolean cilindro,
                       double x, double y, double z, double raio, double abaixo, double acima,
                       double x0, double y0, double z0, double x1, double y1, double z1,
                       String musica) {

        public boolean contem(double px, double py, double pz) {
            if (cilindro) {
                double dx = px - x;
                double dz = pz - z;
                // Radial test allows 1.5 blocks beyond the radius; with raio 30 a point 31.5
                // blocks from the centre still counts. The vertical band is exclusive at both
                // ends.
                return dx * dx + dz * dz <= (raio + 1.5) * (raio + 1.5)
                    && py > y - abaixo && py < y + acima;
            }
            // Inclusive on every face. ler has already added 1 to the max corner, so the far side
            // of the last marked block is inside.
            return px >= x0 && px <= x1 && py >= y0 && py <= y1
                && pz >= z0 && pz <= z1;
        }

        /** Centro (x, z) e raio efetivo. */
        public double cx() { return cilindro ? x : (x0 + x1) / 2.0; }
        public double cz() { return cilindro ? z : (z0 + z1) / 2.0; }
        public double rMax() {
            // For a box this is half the plan diagonal: a 10 by 20 box gives hypot(10, 20) / 2 ≈
            // 11.18.
            return cilindro ? raio : Math.hypot(x1 - x0, z1 - z0) / 2.0;
        }
        /** Base da faixa vertical. */
        public double base() { return cilindro ? y : y0; }
    }

    /** Ponto de spawn de criatura amarrado a uma zona do mapa. */
    public record Spawn(String zona, double x, double y, double z) {}

    /** Cabine com a aba que ela abre, em coordenadas de mundo. */
    public record Cabine(String id, String aba, double x, double y, double z) {}

    /**
     * Área de música (MARKERS.json: "musica.areas"): a planta vira polígono em
     * coordenadas de mundo, com uma banda vertical.
     */
    public record AreaMusica(String id, String trilha, int prioridade,
                             double[] xs, double[] zs, double y0, double y1) {

        /** Ray casting no plano da planta + banda vertical (prisma de polígono). */
        public boolean contem(double x, double y, double z) {
            // The vertical band is inclusive here, unlike Zona and naArea.
            if (y < y0 || y > y1) return false;
            boolean dentro = false;
            // j trails i, so every edge (j, i) is tested, including the closing edge from the last
            // vertex back to the first. An odd number of crossings means inside.
            for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
                // The division only runs when the two z comparisons differ, so zs[j] - zs[i] is
                // never zero there.
                if (((zs[i] > z) != (zs[j] > z))
                        && x < (xs[j] - xs[i]) * (z - zs[i]) / (zs[j] - zs[i]) + xs[i]) {
                    dentro = !dentro;
                }
            }
            return dentro;
        }
    }

    /** Arena de combate: centro e raio, já em coordenadas de mundo. */
    public record Arena(String id, String zona, double x, double y, double z, double raio) {}

    /** Personagem estático da cena (MARKERS.json: "npcs"), já em coordenadas de mundo. */
    public record Npc(String id, double x, double y, double z, float yaw) {}

    /** Região WorldGuard do MARKERS.json ("regioes_wg"), com as flags como "chave=valor,...". */
    public record Regiao(String id, int x0, int y0, int z0, int x1, int y1, int z1, String flags) {}

    /**
     * O estado do campo em coordenadas de mundo.
     * Imutável: um reload troca o registro inteiro.
     */
    public record Estado(
        String origem,                   // "mapa" (MARKERS.json) | "embutido" (fallback)
        String dimensao,
        Ponto chegada,
        Ponto retorno,
        Ponto portal,
        Ponto rei,
        Ponto monumento,
        Ponto saida,
        List<Zona> zonas,                // zonas de farm (tier 1..9)
        List<Spawn> spawns,              // spawns de criatura amarrados às zonas
        List<Cabine> cabines,
        Ponto estagios,                  // âncora dos estágios
        String estagiosSchem,            // pode vir vazia do mapa
        List<Regiao> regioes,
        double cx, double cy, double cz, double raio, // área ocupada pelo campo
        String erro,
        List<AreaMusica> musica,         // ordenadas por prioridade, maior primeiro
        List<Arena> arenas,
        List<Npc> npcs
    ) {
        /** O ponto está na área do campo (círculo + banda vertical). */
        public boolean naArea(double px, double py, double pz) {
            double dx = px - cx;
            double dz = pz - cz;
            // The band runs from 64 below to 128 above cy, both ends exclusive.
            return dx * dx + dz * dz <= raio * raio
                && py > cy - 64 && py < cy + 128;
        }
    }

    // ── estado global ────────────────────────────────────────────────────────
    private static volatile Estado atual;

    /**
     * Reads the volatile field once so the caller keeps one consistent state. If nothing is loaded
     * yet, the first call loads it.
     */
    public static Estado get() {
        Estado e = atual;
        if (e == null) e = carregar();
        return e;
    }

    // ── leitura do arquivo ───────────────────────────────────────────────────

    /** Caminho efetivo: o do config ou config/dragonminez/colheita/MARKERS.json. */
    public static Path arquivo() {
        String caminho = ColheitaConfig.get().mapa.arquivo;
        Path base = FMLPaths.CONFIGDIR.get().resolve("dragonminez");
        // A blank or null path falls back to the default file. A relative path resolves under
        // config/dragonminez. An absolute one replaces the base, as Path.resolve does.
        if (caminho == null || caminho.isBlank()) return base.resolve("colheita").resolve("MARKERS.json");
        return base.resolve(caminho);
    }

    /** Lê o MARKERS.json e monta o estado; qualquer erro vira fallback com a razão no log. */
    public static synchronized Estado carregar() {
        ColheitaConfig.Mapa m = ColheitaConfig.get().mapa;
        Estado e = null;
        if (m.usar) {
            try {
                Path p = arquivo();
                if (!Files.exists(p)) {
                    e = embutido("MARKERS.json não encontrado em " + p);
                } else {
                    // A root that is not a JSON object throws here and ends up in the fallback
                    // below.
                    e = ler(JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject(), m);
                }
            } catch (RuntimeException | IOException x) {
                ColheitaConfig.LOG.error("[Colheita] MARKERS.json unreadable: the built-in farm is used", x);
                e = embutido("MARKERS.json inválido: " + x.getMessage());
            }
        }
        // With the map disabled, the fallback carries an empty erro, which status treats as no
        // problem.
        if (e == null) e = embutido("");
        // The field is published only after the whole state is built, so readers see either the
        // old state or the new one.
        atual = e;
        return e;
    }

    /**
     * A fazenda embutida: o campo do config como cilindro (40 blocos abaixo e 70
     * acima) e as âncoras derivadas do portal do config. Serve só quando o mapa
     * não está.
     */
    static Estado embutido(String erro) {
        ColheitaConfig c = ColheitaConfig.get();
        ColheitaConfig.Campo campo = c.campo;
        ColheitaConfig.Portal po = c.portal;

        // direção do portal; o rei fica atrás dele
        double yaw = Math.toRadians(po.yaw);
        // Facing vector for the yaw. Yaw 0 gives (0, 1). Subtracting it times reiAtras puts the
        // king behind the portal, e.g. reiAtras 10 at yaw 0 means z - 10.
        double nx = -Math.sin(yaw);
        double nz = Math.cos(yaw);

        Ponto portal = new Ponto(po.x, po.y, po.z, (float) po.yaw, po.escala);
        Ponto rei = new Ponto(
            po.x - nx * po.reiAtras, po.y + po.reiAcima, po.z - nz * po.reiAtras,
            (float) po.yaw, po.reiEscala);

        // a fazenda embutida nasce em z 1600
        double px = 0.5;
        double pz = 1600.5;
        int chao = 64;
        Ponto chegada = new Ponto(px, chao, pz + 24, 180.0F, 1.0);
        Ponto retorno = new Ponto(campo.voltaX, campo.voltaY, campo.voltaZ, 180.0F, 1.0);
        Ponto monumento = new Ponto(px, chao + 0, pz + 30, 180.0F, 1.0);

        List<Zona> zonas = List.of(new Zona("campo", 1, true,
            campo.x, campo.y, campo.z, campo.raio, 40, 70, 0, 0, 0, 0, 0, 0, ""));
        List<Cabine> cabines = List.of(new Cabine("roleta", "caldeirao", px - 7, chao, pz + 27),
            new Cabine("marcos", "marcos", px + 7, chao, pz + 27),
            new Cabine("comunidade", "comunidade", px, chao, pz + 30));

        // área cobre portal, rei e campo com folga
        double cx = (px + campo.x) / 2.0;
        // The centre spans from the nearer of the portal and the spot 40 blocks before pz to the
        // far edge of the field. The radius covers both ends plus 24 blocks of slack.
        double cz = (Math.min(po.z, pz - 40) + campo.z + campo.raio) / 2.0;
        double r = Math.max(campo.raio + Math.abs(campo.z - cz),
            Math.abs(cz - Math.min(rei.z(), pz - 40))) + 24.0;

        // as duas arenas ficam a 35% do raio, uma de cada lado do centro do campo
        List<Arena> arenas = List.of(
            new Arena("clareira_do_ceifador", "campo", campo.x, campo.y, campo.z - campo.raio * 0.35, 9.0),
            new Arena("pista_do_baile", "campo", campo.x, campo.y, campo.z + campo.raio * 0.35, 10.0));

        return new Estado("embutido", campo.dimensao, chegada, retorno, portal, rei, monumento,
            new Ponto(po.saidaX, po.saidaY, po.saidaZ, 180.0F, 1.0),
            zonas, List.of(), cabines, portal, "", List.of(), cx, campo.y, cz, r, erro, List.of(),
            arenas, List.of());
    }

    /** Projeta o MARKERS.json sobre a âncora. */
    static Estado ler(JsonObject j, ColheitaConfig.Mapa m) {
        // Snaps the rotation to the nearest quarter turn and keeps it in 0..270. For example, 100
        // becomes 90, 135 becomes 180 and -90 becomes 270.
        int rot = Math.floorMod(Math.round(m.rotacao / 90.0F) * 90, 360);

        JsonObject a = j.has("ancoras") ? j.getAsJsonObject("ancoras") : new JsonObject();
        Ponto chegada = ponto(a, "chegada", m, rot, null);
        // With no arrival anchor, arrival is the centre of the block just above the anchor.
        if (chegada == null) chegada = new Ponto(m.x + 0.5, m.y + 1, m.z + 0.5, 0f, 1.0);
        Ponto portal = ponto(a, "portal", m, rot, null);
        // The portal is the one required anchor. The exception makes carregar use the built-in
        // farm.
        if (portal == null) throw new IllegalArgumentException("ancoras.portal ausente");
        Ponto retorno = ponto(a, "retorno", m, rot, chegada);
        Ponto rei = ponto(a, "rei", m, rot, null);
        if (rei == null) {
            // sem âncora do rei: 24 blocos atrás do portal, 15 abaixo
            double yaw = Math.toRadians(portal.yaw());
            // Same offset as the built-in farm: sin/cos here match the facing vector there with
            // the signs folded in. Scale 3.6.
            rei = new Ponto(portal.x() + Math.sin(yaw) * 24, portal.y() - 15,
                portal.z() - Math.cos(yaw) * 24, portal.yaw(), 3.6);
        }
        Ponto monumento = ponto(a, "monumento", m, rot, chegada);
        ColheitaConfig.Portal po = ColheitaConfig.get().portal;
        Ponto saida = ponto(a, "saida", m, rot, null);

        List<Zona> zonas = new ArrayList<>();
        for (JsonElement el : arr(j, "zonas")) {
            JsonObject z = el.getAsJsonObject();
            String id = str(z, "id", "zona" + zonas.size());
            // Tier is clamped to 1..9: 12 becomes 9 and 0 becomes 1. A non-numeric tier reads as
            // 1.
            int tier = Math.max(1, Math.min(9, (int) num(z, "tier", 1)));
            // Any "min" key makes the zone a box, whatever "forma" says. A box missing min or max
            // throws in vec, and the whole map falls back.
            if ("caixa".equals(str(z, "forma", "cilindro")) || z.has("min")) {
                double[] pMin = mundo(vec(z, "min"), m, rot);
                double[] pMax = mundo(vec(z, "max"), m, rot);
                // o cubo marcado CONTÉM os blocos marcados
                zonas.add(new Zona(id, tier, false,
                    0, 0, 0, 0, 0, 0,
                    Math.min(pMin[0], pMax[0]), Math.min(pMin[1], pMax[1]), Math.min(pMin[2], pMax[2]),
                    Math.max(pMin[0], pMax[0]) + 1, Math.max(pMin[1], pMax[1]) + 1, Math.max(pMin[2], pMax[2]) + 1,
                    str(z, "musica", "")));
            } else {
                double[] c = mundo(new double[]{num(z, "x", 0), num(z, "y", 0), num(z, "z", 0)}, m, rot);
                // The +0.5 centres the point on its block in x and z. The y coordinate stays on
                // the block's base.
                zonas.add(new Zona(id, tier, true, c[0] + 0.5, c[1], c[2] + 0.5,
                    num(z, "raio", 30), num(z, "abaixo", 20), num(z, "acima", 50),
                    0, 0, 0, 0, 0, 0, str(z, "musica", "")));
            }
        }
        // A map with no farm zone is rejected, which also guarantees the bounding box below has at
        // least one point.
        if (zonas.isEmpty()) throw new IllegalArgumentException("nenhuma zona de farm em \"zonas\"");

        List<Spawn> spawns = new ArrayList<>();
        for (JsonElement el : arr(j, "spawns")) {
            JsonObject s = el.getAsJsonObject();
            double[] p = mundo(new double[]{num(s, "x", 0), num(s, "y", 0), num(s, "z", 0)}, m, rot);
            spawns.add(new Spawn(str(s, "zona", ""), p[0] + 0.5, p[1], p[2] + 0.5));
        }
        List<Cabine> cabines = new ArrayList<>();
        for (JsonElement el : arr(j, "cabines")) {
            JsonObject s = el.getAsJsonObject();
            double[] p = mundo(new double[]{num(s, "x", 0), num(s, "y", 0), num(s, "z", 0)}, m, rot);
            cabines.add(new Cabine(str(s, "id", "cabine"), str(s, "aba", "marcos"),
                p[0] + 0.5, p[1], p[2] + 0.5));
        }

        // estágios: âncora + schem opcional no bloco "estagios" do mapa
        Ponto estagios = portal;
        String schem = "";
        if (j.has("estagios") && j.get("estagios").isJsonObject()) {
            JsonObject e = j.getAsJsonObject("estagios");
            Ponto p = ponto(e, "ancora", m, rot, portal);
            if (p != null) estagios = p;
            schem = str(e, "schem", "");
        }

        // regiões WG: min/max viram uma caixa de blocos inteiros
        List<Regiao> regioes = new ArrayList<>();
        for (JsonElement el : arr(j, "regioes_wg")) {
            JsonObject r = el.getAsJsonObject();
            double[] pMin = mundo(vec(r, "min"), m, rot);
            double[] pMax = mundo(vec(r, "max"), m, rot);
            StringBuilder fl = new StringBuilder();
            if (r.has("flags") && r.get("flags").isJsonObject()) {
                for (Map.Entry<String, JsonElement> f : r.getAsJsonObject("flags").entrySet()) {
                    if (fl.length() > 0) fl.append(',');
                    // A flag value Gson cannot read as a string throws, and the whole map falls
                    // back.
                    fl.append(f.getKey()).append('=').append(f.getValue().getAsString());
                }
            }
            regioes.add(new Regiao(str(r, "id", "colheita_" + regioes.size()),
                (int) Math.floor(Math.min(pMin[0], pMax[0])), (int) Math.floor(Math.min(pMin[1], pMax[1])),
                (int) Math.floor(Math.min(pMin[2], pMax[2])), (int) Math.floor(Math.max(pMin[0], pMax[0])),
                (int) Math.floor(Math.max(pMin[1], pMax[1])), (int) Math.floor(Math.max(pMin[2], pMax[2])),
                fl.toString()));
        }

        // arenas de combate
        List<Arena> arenas = new ArrayList<>();
        for (JsonElement el : arr(j, "arenas")) {
            JsonObject ao = el.getAsJsonObject();
            double[] p = mundo(new double[]{num(ao, "x", 0), num(ao, "y", 0), num(ao, "z", 0)}, m, rot);
            arenas.add(new Arena(str(ao, "id", "arena" + arenas.size()),
                str(ao, "zona", ""),
                p[0] + 0.5, p[1], p[2] + 0.5, num(ao, "raio", 9)));
        }

        // npcs da cena ("npcs"): o yaw ganha a rotação do mapa
        List<Npc> npcs = new ArrayList<>();
        for (JsonElement el : arr(j, "npcs")) {
            JsonObject no = el.getAsJsonObject();
            double[] p = mundo(new double[]{num(no, "x", 0), num(no, "y", 0), num(no, "z", 0)}, m, rot);
            npcs.add(new Npc(str(no, "id", "npc" + npcs.size()),
                p[0] + 0.5, p[1], p[2] + 0.5, (float) (num(no, "yaw", 0) + rot)));
        }

        // áreas de música: planta + faixa de altura relativa à âncora, com a mesma rotação
        List<AreaMusica> musica = new ArrayList<>();
        if (j.has("musica") && j.get("musica").isJsonObject()) {
            for (JsonElement el : arr(j.getAsJsonObject("musica"), "areas")) {
                JsonObject ar = el.getAsJsonObject();
                JsonArray pts = arr(ar, "pontos");
                // Fewer than three vertices encloses no area. Such an entry is skipped; a vertex
                // with fewer than two numbers throws instead.
                if (pts.size() < 3) continue; // polígono degenerado (planta sem área alguma)
                double[] xs = new double[pts.size()];
                double[] zs = new double[pts.size()];
                for (int i = 0; i < pts.size(); i++) {
                    JsonArray p = pts.get(i).getAsJsonArray();
                    // Only the plan is rotated. The y_min/y_max heights are offsets from the
                    // anchor y and ignore rotation.
                    double[] w = mundo(new double[]{p.get(0).getAsDouble(), 0,
                        p.get(1).getAsDouble()}, m, rot);
                    xs[i] = w[0];
                    zs[i] = w[2];
                }
                musica.add(new AreaMusica(str(ar, "id", "area" + musica.size()),
                    str(ar, "trilha", ""), (int) num(ar, "prioridade", 0), xs, zs,
                    m.y + num(ar, "y_min", -64), m.y + num(ar, "y_max", 128)));
            }
            // maior prioridade primeiro
            musica.sort((x, y) -> Integer.compare(y.prioridade(), x.prioridade()));
        }

        // área = bounding box de todos os pontos, com 24 de folga
        List<double[]> pts = new ArrayList<>();
        for (Ponto p : new Ponto[]{chegada, retorno, portal, rei, monumento}) {
            // Each anchor reserves 12 blocks times its scale, never less than 12. The king at
            // scale 3.6 reserves 43.2.
            if (p != null) pts.add(new double[]{p.x(), p.z(), 12.0 * Math.max(1.0, p.escala())});
        }
        for (Zona z : zonas) pts.add(new double[]{z.cx(), z.cz(), z.rMax()});
        // zonas is never empty here, so these bounds always end finite.
        double x0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE;
        double z0 = Double.MAX_VALUE;
        double z1 = -Double.MAX_VALUE;
        for (double[] p : pts) {
            x0 = Math.min(x0, p[0] - p[2]);
            x1 = Math.max(x1, p[0] + p[2]);
            z0 = Math.min(z0, p[1] - p[2]);
            z1 = Math.max(z1, p[1] + p[2]);
        }
        double cx = (x0 + x1) / 2.0;
        double cz = (z0 + z1) / 2.0;
        // Half the box diagonal plus 24. A 100 by 60 box gives about 58.3 + 24 = 82.3.
        double raio = Math.hypot(x1 - x0, z1 - z0) / 2.0 + 24.0;

        ColheitaConfig.LOG.info("[Colheita] map '{}' anchored at {} {} {} {} (rot {}): {} zones, {} spawns, {} booths",
            str(j, "nome", "?"), m.dimensao, m.x, m.y, m.z, rot, zonas.size(), spawns.size(), cabines.size());
        // The area's cy is the anchor y, not a mean of the points.
        return new Estado("mapa", m.dimensao, chegada, retorno == null ? chegada : retorno, portal,
            rei, monumento == null ? chegada : monumento,
            saida == null ? new Ponto(po.saidaX, po.saidaY, po.saidaZ, 180f, 1.0) : saida,
            List.copyOf(zonas), List.copyOf(spawns), List.copyOf(cabines),
            estagios, schem, List.copyOf(regioes), cx, m.y, cz, raio, "", List.copyOf(musica),
            List.copyOf(arenas), List.copyOf(npcs));
    }

    // ── projeção relativo -> mundo ───────────────────────────────────────────

    /** Ponto relativo -> mundo: rotação em torno da âncora e translação. */
    static double[] mundo(double[] rel, ColheitaConfig.Mapa m, int rot) {
        double x = rel[0];
        double z = rel[2];
        double rx;
        double rz;
        switch (rot) {
            // Quarter turns about the anchor: at 90, +x goes to +z and +z goes to -x. That matches
            // adding 90 to a Minecraft yaw, where yaw 0 faces +z and 90 faces -x.
            case 90 -> { rx = -z; rz = x; }
            case 180 -> { rx = -x; rz = -z; }
            case 270 -> { rx = z; rz = -x; }
            // rot is always 0, 90, 180 or 270 after ler's snap, so this branch means no rotation.
            default -> { rx = x; rz = z; }
        }
        return new double[]{m.x + rx, m.y + rel[1], m.z + rz};
    }

    static Ponto ponto(JsonObject ancoras, String chave, ColheitaConfig.Mapa m, int rot, Ponto padrao) {
        if (!ancoras.has(chave) || !ancoras.get(chave).isJsonObject()) return padrao;
        JsonObject o = ancoras.getAsJsonObject(chave);
        double[] p = mundo(new double[]{num(o, "x", 0), num(o, "y", 0), num(o, "z", 0)}, m, rot);
        // Wrapped into [0, 360): a yaw of 180 with rotation 270 gives 90.
        float yaw = (float) (((num(o, "yaw", 0) + rot) % 360 + 360) % 360);
        return new Ponto(p[0] + 0.5, p[1], p[2] + 0.5, yaw, num(o, "escala", 1.0));
    }

    static double[] vec(JsonObject o, String chave) {
        // A missing key, a non-array value or fewer than three entries throws, and carregar falls
        // back.
        JsonArray a = o.getAsJsonArray(chave);
        return new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
    }

    static JsonArray arr(JsonObject o, String chave) {
        // A missing or non-array section reads as empty, so its loop does nothing.
        return o.has(chave) && o.get(chave).isJsonArray() ? o.getAsJsonArray(chave) : new JsonArray();
    }

    static double num(JsonObject o, String chave, double d) {
        // Any read error returns the default, so a bad value silently becomes the default rather
        // than failing the load.
        try { return o.has(chave) ? o.get(chave).getAsDouble() : d; } catch (RuntimeException e) { return d; }
    }

    static String str(JsonObject o, String chave, String d) {
        try { return o.has(chave) ? o.get(chave).getAsString() : d; } catch (RuntimeException e) { return d; }
    }

    // ── consultas de área ────────────────────────────────────────────────────

    /**
     * A primeira área de música (a lista vem ordenada por prioridade) que contém
     * o ponto na dimensão do mapa; null = fora de todas.
     */
    public static AreaMusica areaMusica(String dimensao, double x, double y, double z) {
        Estado e = get();
        // Outside the map's dimension nothing matches, even at matching coordinates.
        if (dimensao == null || !dimensao.equals(e.dimensao())) return null;
        for (AreaMusica a : e.musica()) {
            if (a.contem(x, y, z)) return a;
        }
        return null;
    }

    /** Zona de farm que contém o ponto (null = fora de todas). */
    public static Zona zonaEm(String dimensao, double x, double y, double z) {
        Estado e = get();
        if (dimensao == null || !dimensao.equals(e.dimensao())) return null;
        // On overlap the first zone in file order wins.
        for (Zona zo : e.zonas()) {
            if (zo.contem(x, y, z)) return zo;
        }
        return null;
    }

    /** A arena pelo id, ou null. */
    public static Arena arena(String id) {
        for (Arena a : get().arenas()) {
            if (a.id().equals(id)) return a;
        }
        return null;
    }

    /** O NPC da cena pelo id, ou null. */
    public static Npc npc(String id) {
        for (Npc no : get().npcs()) {
            if (no.id().equals(id)) return no;
        }
        return null;
    }

    /** Zona de farm pelo id, ou null. */
    public static Zona zona(String id) {
        for (Zona z : get().zonas()) {
            if (z.id().equals(id)) return z;
        }
        return null;
    }

    /** Resumo do mapa carregado, com uma linha por zona. */
    public static String status() {
        Estado e = get();
        ColheitaConfig.Mapa m = ColheitaConfig.get().mapa;
        // Shows the configured rotation as written, not the snapped value ler used.
        StringBuilder sb = new StringBuilder("mapa: ").append(e.origem().equals("mapa")
            ? "MARKERS.json ancorado em " + m.dimensao + " " + m.x + " " + m.y + " " + m.z
                + " (rot " + m.rotacao + ")"
            : "campo embutido (" + e.dimensao() + ")");
        if (!e.erro().isEmpty()) sb.append(" | ⚠ ").append(e.erro());
        sb.append(String.format(Locale.ROOT, " | %d zona(s), %d spawn(s), %d cabine(s), %d região(ões) WG | portal %.0f %.0f %.0f | área r%.0f",
            e.zonas().size(), e.spawns().size(), e.cabines().size(), e.regioes().size(), e.portal().x(), e.portal().y(), e.portal().z(), e.raio()));
        for (Zona z : e.zonas()) {
            sb.append(String.format(Locale.ROOT, "\n  zona %s tier %d %s %.0f %.0f %.0f",
                z.id(), z.tier(), z.cilindro() ? "cilindro r" + (int) z.raio() : "caixa",
                z.cx(), z.base(), z.cz()));
        }
        return sb.toString();
    }
}
