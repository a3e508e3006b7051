package com.dragonminez.champions.sagarof.cena.logica;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * O cenário de uma cena: um modelo onde os pontos importantes têm nome.
 *
 * <p>O cenário trabalha com MARCADORES. O roteiro não sabe quantos lugares existem, sabe os
 * nomes dos que importam.</p>
 */
public final class Cenario {

    public final String id;
    public final int largura, altura, comprimento;

    private final Map<String, Marca> marcas;

    private Cenario(String id, int[] tamanho, Map<String, Marca> marcas) {
        this.id = id;
        this.largura = tamanho[0];
        this.altura = tamanho[1];
        this.comprimento = tamanho[2];
        // The map is kept as given. marcas() hands out a read-only view.
        this.marcas = marcas;
    }

    private static final Map<String, Cenario> CACHE = new ConcurrentHashMap<>();

    /** O modelo de uma sala do editor. */
    public static String caminho(String sala, String arquivo) {
        return "/data/dragonminez/salas/modelos/" + sala + "/" + arquivo;
    }

    /** Palco PRÓPRIO da cena. */
    public static String proprio(String sala, String arquivo) {
        return "/data/dragonminez/rof_cena/palcos/" + sala + "/" + arquivo;
    }

    /** Uma colagem do sagarof. */
    public static String colagem(String id, String sufixo) {
        return "/data/dragonminez/sagarof/" + id + sufixo;
    }

    /** O cenário vazio: sem peça nenhuma, só o marcador "centro". */
    public static final Cenario VAZIO = new Cenario("vazio", new int[] {0, 0, 0},
            Map.of("centro", new Marca("centro", new Vec3(0, 64, 0), 0, 0)));

    public boolean vazio() { return this == VAZIO; }

    /**
     * Uma peça de cenário pelo id: procura o modelo da sala, o palco próprio e a colagem, nessa
     * ordem. O formato do .json decide como ele é lido.
     */
    public static Cenario de(String id) {
        // A bad id gives null rather than an exception. The pattern also keeps slashes and dots
        // out of the resource path.
        if (id == null || !id.matches("[a-z0-9_]{1,64}")) return null;
        Cenario salvo = CACHE.get(id);
        if (salvo != null) return salvo;
        // The first path that exists wins: room model, then own stage, then collage. Later paths
        // are not looked at.
        for (String via : new String[] { caminho(id, "modelo.json"), proprio(id, "modelo.json"), colagem(id, ".json") }) {
            try (InputStream entrada = Cenario.class.getResourceAsStream(via)) {
                if (entrada == null) continue;
                JsonObject json = JsonParser.parseReader(
                        new InputStreamReader(entrada, StandardCharsets.UTF_8)).getAsJsonObject();
                // The "pontos" key decides the format. Without it, "marcadores" is required.
                Cenario cenario = json.has("pontos") ? pontos(id, json) : ler(id, json);
                // Only successful reads are cached. A missing or broken id is read again on every
                // call.
                CACHE.put(id, cenario);
                return cenario;
            } catch (Exception e) {
                // json estragado: sem cenário
                return null;
            }
        }
        return null;
    }

    /** O formato com "pontos": cada ponto é [x, y, z, yaw?, pitch?]. */
    private static Cenario pontos(String id, JsonObject json) {
        Map<String, Marca> marcas = new LinkedHashMap<>();
        for (var entrada : json.getAsJsonObject("pontos").entrySet()) {
            JsonArray p = entrada.getValue().getAsJsonArray();
            marcas.put(entrada.getKey(), new Marca(entrada.getKey(),
                    new Vec3(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble()),
                    p.size() > 3 ? p.get(3).getAsDouble() : 0,
                    p.size() > 4 ? p.get(4).getAsDouble() : 0));
        }
        return new Cenario(id, tamanho(json), marcas);
    }

    private static int[] tamanho(JsonObject json) {
        JsonArray t = json.getAsJsonArray("tamanho");
        // "tamanho" is required in both formats. If it is absent, the exception ends up as null in
        // de().
        return new int[] { t.get(0).getAsInt(), t.get(1).getAsInt(), t.get(2).getAsInt() };
    }

    /** Solta o cache. */
    public static void limpar() { CACHE.clear(); }

    static Cenario ler(String id, JsonObject json) {
        Map<String, Marca> marcas = new LinkedHashMap<>();
        for (var entrada : json.getAsJsonObject("marcadores").entrySet()) {
            JsonArray lista = entrada.getValue().getAsJsonArray();
            // Markers with an empty list are skipped, and only the first entry of each list is
            // read.
            if (lista.isEmpty()) continue;
            JsonObject p = lista.get(0).getAsJsonObject();
            marcas.put(entrada.getKey(), new Marca(entrada.getKey(),
                    new Vec3(p.get("x").getAsDouble(), p.get("y").getAsDouble(), p.get("z").getAsDouble()),
                    p.has("yaw") ? p.get("yaw").getAsDouble() : 0,
                    p.has("pitch") ? p.get("pitch").getAsDouble() : 0));
        }
        return new Cenario(id, tamanho(json), marcas);
    }

    public boolean tem(String nome) { return marcas.containsKey(nome); }

    /** O marcador pelo nome. Marcador inexistente é erro — não volta `null`. */
    public Marca marca(String nome) {
        Marca marca = marcas.get(nome);
        if (marca == null)
            throw new IllegalStateException("cenario " + id + ": sem a marca " + nome);
        return marca;
    }

    public Map<String, Marca> marcas() { return Collections.unmodifiableMap(marcas); }

}
