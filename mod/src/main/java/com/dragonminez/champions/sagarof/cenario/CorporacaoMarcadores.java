/*
 * Turns the Corporation paste's marker JSON (format dmz-colagem/1) into immutable records of named
 * points relative to the paste's minimum corner, and merges those points with per-config
 * overrides. The bundled resource flows through doJar into ler, which checks each field through
 * numero and texto and builds the point map with lerPontos before assembling a Colagem. The doJar,
 * lidoDoJar and erroDoJar fields form a shared cache that is filled once, and esquecerJar clears
 * it so the next doJar reads again. lerSchem reuses lerPontosJson for markers embedded in a
 * .schem's metadata.
 */
package com.dragonminez.champions.sagarof.cenario;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

/**
 * <b>As marcas da colagem da Corporacao</b> (formato {@code dmz-colagem/1}): os pontos nomeados, relativos ao
 * canto minimo do {@code rof_corporacao.schem}, lidos do jar ou do proprio {@code .schem}. [sf7]
 */
public final class CorporacaoMarcadores {

    /**
     * Must match exactly. A missing formato comes back from texto as "" and is rejected like any
     * other value.
     */
    public static final String FORMATO = "dmz-colagem/1";

    private CorporacaoMarcadores() {
    }

    /** Um ponto relativo ao canto minimo da colagem. */
    public record Ponto(double x, double y, double z, float yaw, float pitch) {
        /** O ponto no mundo, dada a ancora {@code X Y Z}. */
        public double[] somar(double[] ancora) {
            // Only the first three anchor entries are read, and yaw and pitch are dropped.
            // Example: anchor [100, 64, -20] plus point (3, 1, 5) gives [103, 65, -15].
            return new double[]{ancora[0] + x, ancora[1] + y, ancora[2] + z};
        }
    }

    /** A colagem, lida e validada. */
    public record Colagem(String formato, String id, String nome, String dimensao, String schem,
                          int[] tamanho, int yChao, String hashSchem, Map<String, Ponto> pontos,
                          Set<String> noAr, Map<String, String> paraQue) {
        public Ponto ponto(String nome) {
            return nome == null ? null : pontos.get(nome);
        }

        public boolean noAr(String item) {
            return item != null && noAr.contains(item);
        }
    }

    /** Le e valida a colagem de um JSON; erros saem como {@link IllegalArgumentException}. */
    public static Colagem ler(String json) {
        JsonObject obj;
        try {
            JsonElement raiz = JsonParser.parseString(json == null ? "" : json);
            if (raiz == null || !raiz.isJsonObject())
                throw new IllegalArgumentException("a colagem precisa ser um objeto json");
            obj = raiz.getAsJsonObject();
        } catch (RuntimeException nadaHonrado) {
            // The not-an-object error is thrown inside the try, so it is rethrown unchanged. Other
            // parser exceptions are wrapped as "json ilegivel" with the cause kept.
            if (nadaHonrado instanceof IllegalArgumentException ia) throw ia;
            throw new IllegalArgumentException("json ilegivel: " + nadaHonrado.getMessage(), nadaHonrado);
        }
        String formato = texto(obj, "formato");
        if (!FORMATO.equals(formato))
            throw new IllegalArgumentException("formato: esperado " + FORMATO + ", veio '" + formato + "'");
        String id = texto(obj, "id");
        // Only 1 to 32 characters of lowercase letters, digits or underscore pass. A missing id
        // becomes "" and fails.
        if (!id.matches("[a-z0-9_]{1,32}"))
            throw new IllegalArgumentException("id invalido: '" + id + "'");
        int[] tamanho = new int[3];
        JsonArray t = obj.has("tamanho") && obj.get("tamanho").isJsonArray() ? obj.getAsJsonArray("tamanho") : null;
        if (t == null || t.size() != 3)
            throw new IllegalArgumentException("tamanho: precisa de [x, y, z]");
        for (int i = 0; i < 3; i++) {
            // intValue truncates, and the range check runs after truncation. For example, 12.9
            // becomes 12 and passes, while 0.5 becomes 0 and fails.
            tamanho[i] = numero(t.get(i), "tamanho[" + i + "]").intValue();
            if (tamanho[i] < 1 || tamanho[i] > 4096)
                throw new IllegalArgumentException("tamanho[" + i + "] fora da faixa: " + tamanho[i]);
        }
        // ausente = 0
        int yChao = obj.has("yChao") ? numero(obj.get("yChao"), "yChao").intValue() : 0;
        // The points object is mandatory, since a missing or non-object value leads to the throw
        // below. An empty object passes with no points.
        Map<String, Ponto> pontos = obj.has("pontos") && obj.get("pontos").isJsonObject()
                ? lerPontos(obj.getAsJsonObject("pontos"))
                : null;
        if (pontos == null)
            throw new IllegalArgumentException("pontos: precisa ser um objeto nome -> [x, y, z, yaw, pitch]");
        Set<String> noAr = new LinkedHashSet<>();
        // noAr and paraQue are optional. Entries that are not primitives are skipped silently
        // instead of failing the whole paste.
        if (obj.has("noAr") && obj.get("noAr").isJsonArray())
            for (JsonElement e : obj.getAsJsonArray("noAr"))
                if (e.isJsonPrimitive()) noAr.add(e.getAsString());
        Map<String, String> paraQue = new LinkedHashMap<>();
        if (obj.has("paraQue") && obj.get("paraQue").isJsonObject())
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("paraQue").entrySet())
                if (e.getValue().isJsonPrimitive()) paraQue.put(e.getKey(), e.getValue().getAsString());
        // nome, schem and hashSchem fall back to "" when absent, and dimensao is completed through
        // RofCenarios.dimensaoCompleta. The maps and set are wrapped unmodifiable, but the tamanho
        // array is handed over as is.
        return new Colagem(formato, id, texto(obj, "nome"), RofCenarios.dimensaoCompleta(texto(obj, "dimensao")),
                texto(obj, "schem"), tamanho, yChao, texto(obj, "hashSchem"),
                Collections.unmodifiableMap(pontos), Collections.unmodifiableSet(noAr),
                Collections.unmodifiableMap(paraQue));
    }

    /** Le so um mapa {@code pontos} de um JSON. */
    public static Map<String, Ponto> lerPontosJson(String json) {
        JsonElement raiz;
        try {
            raiz = JsonParser.parseString(json == null ? "" : json);
        } catch (RuntimeException nadaHonrado) {
            throw new IllegalArgumentException("pontos: json ilegivel: " + nadaHonrado.getMessage(), nadaHonrado);
        }
        // Here the object check sits outside the try, so non-object JSON fails with the points
        // message rather than a parse message.
        if (raiz != null && raiz.isJsonObject()) return lerPontos(raiz.getAsJsonObject());
        throw new IllegalArgumentException("pontos: precisa ser um objeto nome -> [x, y, z, yaw, pitch]");
    }

    /** O mapa {@code nome -> [x, y, z, yaw, pitch]}; yaw e pitch ausentes valem 0. */
    static Map<String, Ponto> lerPontos(JsonObject obj) {
        Map<String, Ponto> pontos = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            String nome = e.getKey();
            if (nome == null || nome.isBlank())
                throw new IllegalArgumentException("pontos: nome vazio");
            JsonElement v = e.getValue();
            // Between 3 and 5 values are accepted, meaning x, y, z with optional yaw and pitch.
            if (!v.isJsonArray() || v.getAsJsonArray().size() < 3 || v.getAsJsonArray().size() > 5)
                throw new IllegalArgumentException("pontos." + nome + ": precisa de [x, y, z, yaw, pitch]");
            JsonArray arr = v.getAsJsonArray();
            // The array always has five slots initialised to zero, so missing trailing values stay
            // 0. For example, [1, 2, 3] yields yaw 0 and pitch 0.
            double[] c = new double[5];
            for (int i = 0; i < arr.size(); i++) {
                c[i] = numero(arr.get(i), "pontos." + nome + "[" + i + "]").doubleValue();
                if (!Double.isFinite(c[i]))
                    throw new IllegalArgumentException("pontos." + nome + "[" + i + "]: nao e um numero finito");
            }
            // yaw and pitch are narrowed to float, while the coordinates stay double.
            pontos.put(nome, new Ponto(c[0], c[1], c[2], (float) c[3], (float) c[4]));
        }
        return pontos;
    }

    private static Number numero(JsonElement e, String onde) {
        // Only JSON numbers count, so a string such as "5" is rejected even though it holds
        // digits.
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsNumber();
        throw new IllegalArgumentException(onde + ": precisa ser numero");
    }

    private static String texto(JsonObject obj, String chave) {
        JsonElement e = obj.get(chave);
        // Non-string primitives such as numbers or booleans come back as their text. Objects,
        // arrays, JSON null and missing keys all become "".
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    /**
     * O ponto {@code nome}: o de {@code override}, quando valido, manda (sem yaw, herda o da colagem; o pitch vem
     * sempre da colagem); senao o da colagem.
     *
     * @param colagem a colagem, ou {@code null} quando so o {@code override} vale
     */
    public static Ponto ponto(String nome, Colagem colagem, Map<String, double[]> override) {
        if (nome == null) return null;
        Ponto padrao = colagem == null ? null : colagem.ponto(nome);
        if (override != null) {
            double[] c = override.get(nome);
            // An override only needs three or more finite values, and a fifth value is ignored.
            // With a paste point of yaw 90 and pitch 10, [1, 2, 3] gives (1, 2, 3, 90, 10) and [1,
            // 2, 3, 45] gives (1, 2, 3, 45, 10). A malformed override silently falls back to the
            // paste point.
            if (c != null && c.length >= 3 && finitos(c))
                return new Ponto(c[0], c[1], c[2], c.length >= 4 ? (float) c[3] : padrao == null ? 0 : padrao.yaw(),
                        padrao == null ? 0 : padrao.pitch());
        }
        // The result is null when the name exists in neither the overrides nor the paste.
        return padrao;
    }

    static boolean finitos(double[] c) {
        for (double d : c)
            if (!Double.isFinite(d)) return false;
        return true;
    }

    private static volatile Colagem doJar;
    /**
     * This flag separates "not read yet" from "read and failed", because doJar is null in both
     * cases.
     */
    private static volatile boolean lidoDoJar;
    private static volatile String erroDoJar = "";

    /**
     * A colagem empacotada no jar, lida uma vez so. {@code null} quando falta ou e invalida; o motivo fica em
     * {@link #erroDoJar()}.
     */
    public static Colagem doJar() {
        // Double-checked locking on volatile fields. lidoDoJar is set only after doJar and
        // erroDoJar, so a thread that sees true also sees both results.
        if (!lidoDoJar) {
            synchronized (CorporacaoMarcadores.class) {
                if (!lidoDoJar) {
                    try (InputStream lida = CorporacaoMarcadores.class.getClassLoader()
                            .getResourceAsStream("data/dragonminez/sagarof/rof_corporacao.json")) {
                        if (lida == null) {
                            doJar = null;
                            erroDoJar = "falta data/dragonminez/sagarof/rof_corporacao.json no jar";
                        } else {
                            doJar = ler(new String(lida.readAllBytes(), StandardCharsets.UTF_8));
                            erroDoJar = "";
                        }
                    } catch (IOException | RuntimeException lidoMal) {
                        // Both I/O errors and validation errors from ler end up here. The failure
                        // stays cached until esquecerJar.
                        doJar = null;
                        erroDoJar = "data/dragonminez/sagarof/rof_corporacao.json: " + lidoMal.getMessage();
                    }
                    lidoDoJar = true;
                }
            }
        }
        return doJar;
    }

    /** O erro da leitura do jar, ou {@code ""}. */
    public static String erroDoJar() {
        // garante que a leitura ja aconteceu
        doJar();
        return erroDoJar;
    }

    /** Faz {@link #doJar()} ler de novo. */
    public static synchronized void esquecerJar() {
        // It uses the same class monitor as the block in doJar, so a reset cannot interleave with
        // a read that is in progress.
        lidoDoJar = false;
        doJar = null;
        erroDoJar = "";
    }

    /** O cabecalho de um {@code .schem} e os marcadores gravados nos metadados. */
    public record Schem(int largura, int altura, int comprimento, int blockEntities, int dataVersion, int versao,
                        String dmzId, String nome, int[] weOffset, Map<String, Ponto> marcadores,
                        boolean temDmzMarcadores) {
    }

    /** Le o cabecalho de um {@code .schem} (NBT comprimido) e, se houver, {@code Metadata.DmzMarcadores}. */
    public static Schem lerSchem(InputStream in) throws IOException {
        CompoundTag raiz = NbtIo.m_128939_(in);
        // 9 = lista, 8 = texto
        int be = raiz.m_128425_("BlockEntities", 9) ? ((ListTag) raiz.m_128423_("BlockEntities")).size() : 0;
        CompoundTag meta = raiz.m_128469_("Metadata");
        // The markers tag is optional. Without it the map is empty and the flag is false, so
        // callers can tell a missing tag from an empty one. Malformed marker JSON escapes as
        // IllegalArgumentException rather than IOException.
        boolean temMarcadores = meta.m_128425_("DmzMarcadores", 8);
        Map<String, Ponto> marcadores = temMarcadores
                ? Collections.unmodifiableMap(lerPontosJson(meta.m_128461_("DmzMarcadores")))
                : Map.of();
        return new Schem(raiz.m_128451_("Width"), raiz.m_128451_("Height"), raiz.m_128451_("Length"),
                be, raiz.m_128451_("DataVersion"), raiz.m_128451_("Version"),
                meta.m_128461_("DmzId"), meta.m_128461_("Name"),
                new int[]{meta.m_128451_("WEOffsetX"), meta.m_128451_("WEOffsetY"), meta.m_128451_("WEOffsetZ")},
                marcadores, temMarcadores);
    }
}
