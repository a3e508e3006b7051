package com.dragonminez.champions.desafios.servidor.dados;

import com.dragonminez.champions.desafios.comum.DsTempos;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Um desafio de Rift: uma cadeia de salas, cada uma com seu papel. As pools por
 * papel ficam no topo ({@code pools}); sem elas vale o padrao embutido desta classe.
 */
public record DsRiftDef(
        String id,
        String arena,
        String titulo,
        String subtitulo,
        int tier,
        DsTemaDef tema,
        int tempoPar,
        int tempoLimite,
        Map<String, Map<String, Integer>> pools,
        List<Sala> salas,
        Map<String, List<String>> unidades,
        String perigo,
        Map<String, Integer> eventos,
        DsSorteioDef mutadores,
        JsonObject bruto
) {

    public static final String ABERTURA = "abertura";

    public static final String MEIO = "meio";

    public static final String GUARDIAO = "guardiao";

    public static final String CHEFE = "chefe";

    /**
     * Uma candidata de uma sala, com seu peso. Pode trazer um chefe ({@code chefe})
     * ou varios ({@code chefes}); papel e torcao ausentes herdam os da sala.
     */
    public record Opcao(int peso, String papel, Map<String, Integer> pool, List<DsChefeRef> chefes,
                        Map<String, Integer> torcao, List<String> apos) {

        /**
         * papel and torcao inherit from the sala, but pool does not. An empty pool is resolved
         * later by pool(Opcao) through the papel. The chefes list wins over the single chefe form.
         */
        static Opcao de(JsonObject j, Sala sala) {
            List<DsChefeRef> chefes = new ArrayList<>();
            for (JsonElement el : DsJson.arr(j, "chefes"))
                if (el.isJsonObject()) chefes.add(DsChefeRef.de(el.getAsJsonObject()));
            if (chefes.isEmpty() && DsJson.tem(j, "chefe")) chefes.add(DsChefeRef.de(j));
            // Sem torcao propria, a opcao herda a da sala
            Map<String, Integer> torcao = DsJson.pesos(j, "torcao");
            Map<String, Integer> pool = DsJson.pesos(j, "pool");
            // peso is not clamped.
            return new Opcao(DsJson.i(j, "peso", 1), DsJson.str(j, "papel", sala.papel()),
                    pool, List.copyOf(chefes), torcao.isEmpty() ? sala.torcao() : torcao, DsJson.strs(j, "apos"));
        }
    }

    /** A pool efetiva de uma opcao: a dela, a do seu papel, ou o padrao pelo papel. */
    public Map<String, Integer> pool(Opcao op) {
        // The order is the option's own pool, then the file pool for its papel, then the built-in
        // one. A papel other than abertura or meio with nothing set gives an empty map.
        if (op == null) return Map.of();
        if (!op.pool().isEmpty()) return op.pool();
        Map<String, Integer> p = pools.get(op.papel());
        // An empty file pool counts as missing.
        return p == null || p.isEmpty() ? poolPadrao(op.papel(), salas.size()) : p;
    }

    /**
     * Uma sala da cadeia. {@code altarDepois} pede o altar depois de a sala cair.
     */
    public record Sala(int etapa, String papel, Map<String, Integer> pool,
                       List<DsChefeRef> chefes, Map<String, Integer> torcao, boolean altarDepois,
                       JsonObject bruto) {

        /**
         * etapa is clamped to 1..16, and papel defaults to meio.
         */
        public static Sala de(JsonObject j) {
            List<DsChefeRef> chefes = new ArrayList<>();
            for (JsonElement el : DsJson.arr(j, "chefes"))
                if (el.isJsonObject()) chefes.add(DsChefeRef.de(el.getAsJsonObject()));
            // A forma de um chefe so ("chefe") quando nao ha lista
            if (chefes.isEmpty() && DsJson.tem(j, "chefe")) chefes.add(DsChefeRef.de(j));
            return new Sala(DsJson.faixa(DsJson.i(j, "etapa", 1), 1, 16),
                    DsJson.str(j, "papel", MEIO),
                    DsJson.pesos(j, "pool"), List.copyOf(chefes),
                    DsJson.pesos(j, "torcao"), DsJson.b(j, "altarDepois", false),
                    DsJson.copia(j));
        }

        public boolean temChefe() {
            return !chefes.isEmpty();
        }

        /** O id do primeiro chefe da sala, ou vazio. */
        public String chefe() {
            // Only the first boss is returned; dupla() tells when there are more.
            return chefes.isEmpty() ? "" : chefes.get(0).chefe();
        }

        public String nomeClone() {
            return chefes.isEmpty() ? "" : chefes.get(0).nomeClone();
        }

        public boolean dupla() {
            return chefes.size() > 1;
        }

        /** As candidatas desta sala, lidas de {@code opcoes}. */
        public List<Opcao> opcoes() {
            // Re-read on every call, passing this sala so the options inherit papel and torcao.
            List<Opcao> out = new ArrayList<>();
            for (JsonElement el : DsJson.arr(bruto, "opcoes"))
                if (el.isJsonObject()) out.add(Opcao.de(el.getAsJsonObject(), this));
            return out;
        }

        /** Todo chefe possivel (base + opcoes). */
        public List<DsChefeRef> todosChefes() {
            List<DsChefeRef> out = new ArrayList<>(chefes);
            for (Opcao op : opcoes()) out.addAll(op.chefes());
            return out;
        }
    }

    /** A pool de uma sala: a dela, a do seu papel, ou o padrao embutido ({@link #poolPadrao}). */
    public Map<String, Integer> pool(Sala sala) {
        if (sala == null) return Map.of();
        if (!sala.pool().isEmpty()) return sala.pool();
        Map<String, Integer> lida = pools.get(sala.papel());
        return lida == null || lida.isEmpty() ? poolPadrao(sala.papel(), salas.size()) : lida;
    }

    /**
     * O padrao embutido por papel. Na abertura, os pilares so entram quando a cadeia
     * tem 4 salas. Outros papeis ficam sem pool.
     */
    public static Map<String, Integer> poolPadrao(String papel, int totalSalas) {
        Map<String, Integer> m = new LinkedHashMap<>();
        // The literals match ABERTURA and MEIO. GUARDIAO, CHEFE and any other papel get an empty
        // map.
        if ("abertura".equals(papel)) {
            m.put("combate", 50);
            m.put("emboscada", 25);
            m.put("cacada", 25);
            // Abertura weights sum to 100, or 120 with pilares. Meio weights sum to 100.
            if (totalSalas == 4) m.put("pilares", 20);
        } else if ("meio".equals(papel)) {
            m.put("pilares", 25);
            m.put("escolta", 20);
            m.put("perigo", 20);
            m.put("cacada", 15);
            m.put("elite", 20);
        }
        return Collections.unmodifiableMap(m);
    }

    public static DsRiftDef de(String id, JsonObject j) {
        int tier = DsJson.faixa(DsJson.i(j, "tier", 1), 1, 8);
        List<Sala> salas = new ArrayList<>();
        // Non-object entries are skipped. There is no default chain, so salas can be empty.
        for (JsonElement el : DsJson.arr(j, "salas"))
            if (el.isJsonObject()) salas.add(Sala.de(el.getAsJsonObject()));
        // As pools por papel; vazio e valido e cai no padrao embutido
        Map<String, Map<String, Integer>> pools = new LinkedHashMap<>();
        JsonObject jp = DsJson.obj(j, "pools");
        // Every key under pools becomes an entry, even with no weights; pool() treats such empty
        // maps as missing.
        for (String papel : jp.keySet()) pools.put(papel, DsJson.pesos(jp, papel));
        return new DsRiftDef(id,
                DsJson.str(j, "arena", id),
                DsJson.str(j, "titulo", "dsc.rift." + id),
                DsJson.str(j, "subtitulo", ""),
                tier,
                DsTemaDef.de(DsJson.obj(j, "tema"), tier),
                // Em segundos: par de 30s a 60min, limite de 1min a 2h
                DsJson.faixa(DsJson.i(j, "tempoPar", 600), 30, 3600),
                DsJson.faixa(DsJson.i(j, "tempoLimite", 1800), 60, 7200),
                Collections.unmodifiableMap(pools),
                List.copyOf(salas),
                DsJson.listas(j, "unidades"),
                DsJson.str(j, "perigo", ""),
                DsJson.pesos(j, "eventos"),
                DsSorteioDef.de(DsJson.obj(j, "mutadores"), DsTempos.mutadores(tier)),
                DsJson.copia(j));
    }

    /**
     * Seconds at 20 ticks per second.
     */
    public int tempoParTicks() {
        return tempoPar * 20;
    }

    public int tempoLimiteTicks() {
        return tempoLimite * 20;
    }

    public List<String> unidades(String chaveForja) {
        return unidades.getOrDefault(chaveForja, List.of());
    }
}
