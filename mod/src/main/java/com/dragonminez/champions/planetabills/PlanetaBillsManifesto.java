package com.dragonminez.champions.planetabills;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * O manifesto do cenário, entregue dentro do jar: as regiões da construção, o ponto de chegada,
 * os NPCs, os blocos a conferir e os limites.
 */
public record PlanetaBillsManifesto(String versao, java.util.List<String> regioes, double[] chegada,
                                    java.util.List<Npc> npcs, java.util.List<Conferir> conferir, int[] limites, long blocos) {

    /** Um NPC do cenário: a {@code chave} e a posição em que fica. */
    public record Npc(String chave, double x, double y, double z, float yaw) {}

    /** Um bloco que o cenário deve ter em {@code x/y/z}, com o id {@code bloco}. */
    public record Conferir(int x, int y, int z, String bloco) {}

    private static final java.util.regex.Pattern REGIAO =
            java.util.regex.Pattern.compile("r\\.-?\\d+\\.-?\\d+\\.mca");
    /**
     * Lowercase only: uppercase hex is rejected.
     */
    private static final java.util.regex.Pattern HASH_SHA256 = java.util.regex.Pattern.compile("[0-9a-f]{8,64}");

    /**
     * Throws IllegalArgumentException for any bad input. Region names must look like
     * r.<int>.<int>.mca, so they carry no path separators.
     */
    public static PlanetaBillsManifesto ler(String json) {
        try {
            JsonObject raiz = JsonParser.parseString(json).getAsJsonObject();
            java.util.List<String> regioes = new java.util.ArrayList<>();
            for (JsonElement e : raiz.getAsJsonArray("regioes")) {
                String r = e.getAsString();
                if (!REGIAO.matcher(r).matches()) {
                    throw new IllegalArgumentException("região com nome torto: " + r);
                }
                regioes.add(r);
            }
            JsonArray ch = raiz.getAsJsonArray("chegada");
            // chegada needs at least three numbers; the fourth and fifth default to 0.0. Fewer
            // than three throws and is reported as manifesto torto.
            double[] chegada = {ch.get(0).getAsDouble(), ch.get(1).getAsDouble(), ch.get(2).getAsDouble(),
                    ch.size() > 3 ? ch.get(3).getAsDouble() : 0.0, ch.size() > 4 ? ch.get(4).getAsDouble() : 0.0};
            java.util.List<Npc> npcs = new java.util.ArrayList<>();
            // npcs and conferir may be missing, and then they are empty lists.
            if (raiz.has("npcs")) {
                for (JsonElement e : raiz.getAsJsonArray("npcs")) {
                    JsonObject n = e.getAsJsonObject();
                    npcs.add(new Npc(n.get("chave").getAsString(), n.get("x").getAsDouble(),
                            n.get("y").getAsDouble(), n.get("z").getAsDouble(), n.get("yaw").getAsFloat()));
                }
            }
            java.util.List<Conferir> conferir = new java.util.ArrayList<>();
            if (raiz.has("conferir")) {
                for (JsonElement e : raiz.getAsJsonArray("conferir")) {
                    JsonObject c = e.getAsJsonObject();
                    JsonArray p = c.getAsJsonArray("pos");
                    conferir.add(new Conferir(p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt(),
                            c.get("bloco").getAsString()));
                }
            }
            JsonArray li = raiz.getAsJsonArray("limites");
            // The order is minX, minZ, maxX, maxZ, as dentro reads it.
            int[] limites = {li.get(0).getAsInt(), li.get(1).getAsInt(), li.get(2).getAsInt(), li.get(3).getAsInt()};
            String versao = raiz.get("versao").getAsString();
            // A versão tem de ser hex minúsculo de 8 a 64 dígitos.
            if (!HASH_SHA256.matcher(versao).matches()) {
                throw new IllegalArgumentException("versão torta: " + versao);
            }
            // blocos is optional and defaults to 0.
            return new PlanetaBillsManifesto(versao, java.util.Collections.unmodifiableList(regioes),
                    chegada, java.util.Collections.unmodifiableList(npcs),
                    java.util.Collections.unmodifiableList(conferir), limites,
                    raiz.has("blocos") ? raiz.get("blocos").getAsLong() : 0L);
        } catch (IllegalArgumentException mensagemRuim) {
            // Já tem o recado: não embrulha de novo.
            throw mensagemRuim;
        } catch (RuntimeException tipoErrado) {
            // Campo ausente ou de tipo errado: vira exceção com assunto.
            throw new IllegalArgumentException("manifesto torto: " + tipoErrado, tipoErrado);
        }
    }

    /**
     * O manifesto do JAR, ou {@code null} se ele não está no jar ou não se lê.
     */
    public static PlanetaBillsManifesto doJar() {
        // Any read or parse failure is logged and returns null, the same as a missing manifest.
        try (java.io.InputStream in = PlanetaBillsManifesto.class.getClassLoader()
                .getResourceAsStream(PlanetaBillsIds.MANIFESTO)) {
            if (in == null) {
                return null;
            }
            return ler(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception jarTorto) {
            PlanetaBillsConfig.LOG.warn("{} manifesto do jar ilegível: {}",
                    PlanetaBillsIds.LOG, jarTorto.toString());
            return null;
        }
    }

    /** Dentro dos limites? O {@code max} é a última coluna que ainda cabe. */
    public boolean dentro(double x, double z) {
        // Max is inclusive by column, so the edge runs to max + 1. Example: limites {0, 0, 15, 15}
        // accepts x = 16.0 and rejects x = 16.01 and x = -0.5.
        return x >= limites[0] && x <= limites[2] + 1
                && z >= limites[1] && z <= limites[3] + 1;
    }
}
