package com.dragonminez.champions.bosses.fenda;

import com.dragonminez.champions.bosses.comum.BossCenarioVisao;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 As peças da arena de um boss: cada peça tem estados, e cada estado lista trocas de blocos e,
 opcionalmente, um efeito e um foco. Lidas de um `<bossId>.json` por boss.
 */
public final class ArenaPecas {

    /** Uma troca de bloco: caixas `[x0,y0,z0,x1,y1,z1]` e runs `[x,y,z,n]` ao longo de x. */
    public record Troca(String bloco, List<int[]> caixas, List<int[]> runs) {
        /** Quantos blocos a troca encosta, contando a expansão das caixas. */
        public long blocos() {
            long n = 0;
            for (int[] c : caixas) {
                // The cast on the first factor makes the product long. A box [0,0,0,9,4,2] counts
                // 10*5*3 = 150.
                n += (long) (Math.abs(c[3] - c[0]) + 1) * (Math.abs(c[4] - c[1]) + 1) * (Math.abs(c[5] - c[2]) + 1);
            }
            // A run with n ≤ 0 counts 0, matching ArenaMotor.delta, which adds nothing for it.
            for (int[] r : runs) n += Math.max(0, r[3]);
            return n;
        }
    }

    /** Um estado da peça: o efeito, a duração, as trocas e, opcionalmente, o ponto de foco. */
    public record EstadoPeca(String fx, int ms, List<Troca> trocas, int[] foco) {}

    /** Uma peça e seus estados; o índice 0 é o estado inicial. */
    public record Peca(String id, List<EstadoPeca> estados) {
        /** Se algum estado troca blocos. */
        public boolean temBlocos() {
            for (EstadoPeca e : estados) if (!e.trocas().isEmpty()) return true;
            return false;
        }
        /** O maior índice de estado. */
        public int maximo() { return Math.max(0, estados.size() - 1); }
    }

    /**
     * Has no pieces and an empty bossId. `carregar` returns it when nothing is found.
     */
    public static final ArenaPecas VAZIO = new ArenaPecas("", Map.of());

    public final String bossId;
    private final Map<String, Peca> pecas;

    public static ArenaPecas fundir(ArenaPecas base, ArenaPecas por) {
        Map<String, Peca> m = new LinkedHashMap<>(base.pecas);
        // For the same id, the piece from `por` replaces the whole piece from `base`, and its
        // states are not merged.
        m.putAll(por.pecas);
        ArenaPecas f = new ArenaPecas(por.bossId.isEmpty() ? base.bossId : por.bossId, m);
        // os ambientes de `por` sobrepõem os de `base`
        f.ambientes.putAll(base.ambientes); f.ambientes.putAll(por.ambientes);
        return f;
    }

    /** As mesmas peças num endereço concreto: as coordenadas locais passam para o mundo e os runs
     viram caixas. */
    public ArenaPecas noMundo(AbismoMapa.Ancora a) {
        Map<String, Peca> m = new LinkedHashMap<>();
        for (Peca p : pecas.values()) {
            List<EstadoPeca> estados = new ArrayList<>();
            for (EstadoPeca e : p.estados()) {
                List<Troca> trocas = new ArrayList<>();
                for (Troca t : e.trocas()) {
                    List<int[]> caixas = new ArrayList<>();
                    for (int[] c : t.caixas()) {
                        caixas.add(caixa(c[0], c[1], c[2], c[3], c[4], c[5], a));
                    }
                    // A run [x,y,z,n] becomes the box x..x+n-1: [4,1,0,3] gives [4,1,0,6,1,0]
                    // before conversion. Runs with n ≤ 0 are dropped.
                    for (int[] r : t.runs()) if (r[3] > 0) {
                        caixas.add(caixa(r[0], r[1], r[2], r[0] + r[3] - 1, r[1], r[2], a));
                    }
                    // Runs are always empty after conversion, since they were folded into boxes.
                    trocas.add(new Troca(t.bloco(), caixas, List.of()));
                }
                int[] foco = null;
                if (e.foco() != null) {
                    double[] w = AbismoMapa.mundo(e.foco()[0], e.foco()[1], e.foco()[2], a);
                    // The (int) cast truncates toward zero.
                    foco = new int[]{(int) w[0], (int) w[1], (int) w[2]};
                }
                estados.add(new EstadoPeca(e.fx(), e.ms(), trocas, foco));
            }
            m.put(p.id(), new Peca(p.id(), estados));
        }
        ArenaPecas f = new ArenaPecas(bossId, m);
        f.ambientes.putAll(ambientes);
        return f;
    }

    private static int[] caixa(int x0, int y0, int z0, int x1, int y1, int z1, AbismoMapa.Ancora a) {
        double[] ini = AbismoMapa.mundo(x0, y0, z0, a), fim = AbismoMapa.mundo(x1, y1, z1, a);
        // Corner order may change after conversion, which is fine because ArenaMotor.delta takes
        // min and max on each axis.
        return new int[]{(int) ini[0], (int) ini[1], (int) ini[2], (int) fim[0], (int) fim[1], (int) fim[2]};
    }

    private final Map<String, BossCenarioVisao.Ambiente> ambientes = new LinkedHashMap<>();
    /** O ambiente declarado com esta chave no `ambientes` do arquivo. */
    public BossCenarioVisao.Ambiente ambiente(String id) { return ambientes.get(id); }

    private ArenaPecas(String bossId, Map<String, Peca> pecas) {
        this.bossId = bossId; this.pecas = pecas;
    }

    public Peca peca(String id) { return pecas.get(id); }
    public Map<String, Peca> todas() { return pecas; }

    public static ArenaPecas de(JsonObject j) {
        String boss = j.has("bossId") ? j.get("bossId").getAsString() : "";
        Map<String, Peca> mapa = new LinkedHashMap<>();
        if (j.has("pecas") && j.get("pecas").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("pecas").entrySet()) {
                JsonObject po = e.getValue().getAsJsonObject();
                List<EstadoPeca> estados = new ArrayList<>();
                // States keep the array order, so the first entry is state 0.
                if (po.has("estados")) for (JsonElement ee : po.getAsJsonArray("estados")) {
                    JsonObject eo = ee.getAsJsonObject();
                    List<Troca> trocas = new ArrayList<>();
                    if (eo.has("trocas")) for (JsonElement te : eo.getAsJsonArray("trocas")) {
                        JsonObject to = te.getAsJsonObject();
                        // "bloco" is required on every troca.
                        trocas.add(new Troca(to.get("bloco").getAsString(),
                                inteiros(to, "caixas", 6), inteiros(to, "runs", 4)));
                    }
                    int[] foco = null;
                    if (eo.has("foco")) {
                        JsonArray fa = eo.getAsJsonArray("foco");
                        // Only the first three numbers are used.
                        foco = new int[]{fa.get(0).getAsInt(), fa.get(1).getAsInt(), fa.get(2).getAsInt()};
                    }
                    estados.add(new EstadoPeca(
                            eo.has("fx") ? eo.get("fx").getAsString() : "",
                            eo.has("ms") ? eo.get("ms").getAsInt() : 0, trocas, foco));
                }
                // A piece with no states gets one empty state 0, so `maximo` is 0 and state 0 is
                // always valid.
                if (estados.isEmpty()) estados.add(new EstadoPeca("", 0, List.of(), null));
                mapa.put(e.getKey(), new Peca(e.getKey(), estados));
            }
        }
        ArenaPecas f = new ArenaPecas(boss, mapa);
        // Ambientes, se o arquivo os declara.
        if (j.has("ambientes") && j.get("ambientes").isJsonObject()) {
            Gson g = new Gson();
            for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("ambientes").entrySet()) {
                f.ambientes.put(e.getKey(), g.fromJson(e.getValue(),
                        BossCenarioVisao.Ambiente.class));
            }
        }
        return f;
    }

    /** Lê `[x,y,z,x2,y2,z2]` ou `[x,y,z,n]` exigindo `n` números por entrada. */
    private static List<int[]> inteiros(JsonObject o, String campo, int n) {
        List<int[]> l = new ArrayList<>();
        if (!o.has(campo)) return l;
        for (JsonElement e : o.getAsJsonArray(campo)) {
            JsonArray a = e.getAsJsonArray();
            // One malformed entry aborts loading of the whole file.
            if (a.size() != n) throw new IllegalArgumentException(campo + " pede " + n + " números");
            int[] v = new int[n];
            for (int i = 0; i < n; i++) v[i] = a.get(i).getAsInt();
            l.add(v);
        }
        return l;
    }

    /** Lê `<bossId>.json` da pasta de configuração ou, sem ele, dos recursos do mod. Sem nenhum dos dois,
     devolve {@link #VAZIO}. */
    public static ArenaPecas carregar(String bossId, Path pastaConfig) throws IOException {
        if (bossId == null || bossId.isBlank()) return VAZIO;
        if (pastaConfig != null) {
            Path f = pastaConfig.resolve(bossId + ".json");
            // A config file replaces the bundled resource entirely, with no merge. A parse error
            // throws instead of falling back.
            if (Files.isRegularFile(f)) {
                return de(JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        }
        try (InputStream in = ArenaPecas.class.getResourceAsStream(
                "/data/dragonminez/bosses/abismo/pecas/" + bossId + ".json")) {
            // A missing resource gives VAZIO.
            if (in == null) return VAZIO;
            return de(JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        }
    }
}
