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
 * Um desafio de Last Stand. As ondas sao o eixo: cada uma diz o que vem, por quanto
 * tempo e com quanto orcamento.
 */
public record DsLastStandDef(
        String id,
        String arena,
        String titulo,
        String subtitulo,
        int tier,
        DsTemaDef tema,
        int tempoPar,
        int tempoLimite,
        Map<String, List<String>> unidades,
        /** Os chefes-base, referidos pelo indice {@code chefe} de cada onda. */
        List<DsChefeRef> chefes,
        List<Onda> ondas,
        String perigo,
        Map<String, Integer> eventos,
        DsSorteioDef mutadores,
        JsonObject bruto
) {

    /** Uma onda do gabarito — {@code tipo} vazio com pool = variavel (sorteada pelo pool). */
    public record Onda(
            int n,
            int ato,
            String tipo,
            Map<String, Integer> pool,
            double orcamento,
            int peso,
            int duracao,
            int diferenteDe,
            /** Indice do chefe-base que esta onda traz (-1 nao traz). */
            int chefe,
            JsonObject bruto
    ) {
        /**
         * n defaults to the wave's position among object entries. diferenteDe and chefe are kept
         * as read; chefe(Onda) treats an index outside the chefes list as no boss.
         */
        public static Onda de(JsonObject j, int nPadrao) {
            return new Onda(
                    DsJson.faixa(DsJson.i(j, "n", nPadrao), 1, 99),
                    DsJson.faixa(DsJson.i(j, "ato", 1), 1, 3),
                    DsJson.str(j, "tipo", ""),
                    DsJson.pesos(j, "pool"),
                    DsJson.faixa(DsJson.d(j, "orcamento", 10.0), 0.0, 200.0),
                    DsJson.faixa(DsJson.i(j, "peso", 1), 0, 1000),
                    DsJson.faixa(DsJson.i(j, "duracao", 30), 5, 600),
                    DsJson.i(j, "diferenteDe", 0),
                    DsJson.i(j, "chefe", -1),
                    DsJson.copia(j)
            );
        }

        /**
         * A blank tipo with an empty pool is not variable.
         */
        public boolean variavel() {
            return tipo.isBlank() && !pool.isEmpty();
        }

        /**
         * Os chefes para escolher nesta onda, cada opcao com seu peso. Uma opcao pode
         * trazer um chefe ({@code chefe}) ou varios ({@code chefes}).
         */
        public List<OpcaoChefe> opcoes() {
            List<OpcaoChefe> out = new ArrayList<>();
            // Re-read from the raw JSON on every call. Non-object entries are skipped.
            for (JsonElement el : DsJson.arr(bruto, "opcoes")) {
                if (!el.isJsonObject()) continue;
                JsonObject op = el.getAsJsonObject();
                List<DsChefeRef> dupla = new ArrayList<>();
                for (JsonElement c : DsJson.arr(op, "chefes"))
                    if (c.isJsonObject()) dupla.add(DsChefeRef.de(c.getAsJsonObject()));
                // The chefes list wins; the single form reads the boss from the option object
                // itself.
                if (dupla.isEmpty() && DsJson.tem(op, "chefe")) dupla.add(DsChefeRef.de(op));
                // An option with neither form still enters, with an empty boss list. Its peso is
                // not clamped.
                out.add(new OpcaoChefe(DsJson.i(op, "peso", 1), List.copyOf(dupla)));
            }
            return out;
        }
    }

    /** Uma escolha de chefe de uma onda, com seu peso. */
    public record OpcaoChefe(int peso, List<DsChefeRef> chefes) {}

    /** Todo chefe possivel (base + opcoes das ondas). */
    public List<DsChefeRef> todosChefes() {
        // Base bosses come first, then option bosses in wave order. Duplicates are kept.
        List<DsChefeRef> out = new ArrayList<>(chefes);
        for (Onda o : ondas)
            for (OpcaoChefe op : o.opcoes()) out.addAll(op.chefes());
        return out;
    }

    public static DsLastStandDef de(String id, JsonObject j) {
        int tier = DsJson.faixa(DsJson.i(j, "tier", 1), 1, 8);
        List<DsChefeRef> chefes = new ArrayList<>();
        for (JsonElement el : DsJson.arr(j, "chefes"))
            if (el.isJsonObject()) chefes.add(DsChefeRef.de(el.getAsJsonObject()));
        List<Onda> ondas = new ArrayList<>();
        // n counts only object entries, so [{..}, 5, {..}] numbers the two waves 1 and 2.
        int n = 0;
        for (JsonElement el : DsJson.arr(j, "ondas"))
            if (el.isJsonObject()) ondas.add(Onda.de(el.getAsJsonObject(), ++n));
        // With no "ondas", or none usable, the default ten waves are used. Their chefe indices 0,
        // 1 and 2 resolve only if that many base bosses exist.
        if (ondas.isEmpty()) ondas.addAll(gabaritoPadrao());
        return new DsLastStandDef(id,
                DsJson.str(j, "arena", id),
                DsJson.str(j, "titulo", "dsc.ls." + id),
                DsJson.str(j, "subtitulo", ""),
                tier,
                DsTemaDef.de(DsJson.obj(j, "tema"), tier),
                // Em segundos: par de 30s a 60min, limite de 1min a 2h
                DsJson.faixa(DsJson.i(j, "tempoPar", 510), 30, 3600),
                DsJson.faixa(DsJson.i(j, "tempoLimite", 1200), 60, 7200),
                DsJson.listas(j, "unidades"),
                List.copyOf(chefes),
                List.copyOf(ondas),
                DsJson.str(j, "perigo", ""),
                DsJson.pesos(j, "eventos"),
                DsSorteioDef.de(DsJson.obj(j, "mutadores"), DsTempos.mutadores(tier)),
                DsJson.copia(j));
    }

    /**
     * O gabarito padrao de 10 ondas, usado quando o arquivo nao traz ondas. Os chefes
     * entram nas ondas 4, 8 e 10.
     */
    public static List<Onda> gabaritoPadrao() {
        // The arrays are read by the same index, and each needs ten entries.
        String[] tipo = {"horda", "", "", "minichefe", "", "elite", "", "minichefe", "tempestade", "ultimo"};
        double[] orc = {10, 10, 15, 13.6, 12, 12.8, 16, 18.8, 13.6, 28.8};
        int[] peso = {4, 5, 7, 12, 6, 8, 8, 14, 8, 28};
        int[] dur = {25, 30, 40, 45, 30, 35, 40, 50, 35, 80};
        int[] ato = {1, 1, 1, 1, 2, 2, 2, 2, 3, 3};
        // diferenteDe: numero de uma onda anterior; 0 = sem regra
        int[] diferente = {0, 0, 0, 0, 2, 0, 3, 0, 0, 0};
        int[] chefe = {-1, -1, -1, 0, -1, -1, -1, 1, -1, 2};
        List<Onda> out = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            Map<String, Integer> pool = new LinkedHashMap<>();
            if (tipo[i].isEmpty()) {
                // As ondas variaveis 2 e 5 sorteiam de um pool; as demais, de outro
                if (i == 1 || i == 4) {
                    pool.put("portais", 1); pool.put("dourados", 1); pool.put("enxame", 1);
                } else {
                    pool.put("defesa", 1); pool.put("zonas", 1); pool.put("geradores", 1);
                }
            }
            // The empty raw object leaves opcoes() empty for these waves.
            out.add(new Onda(i + 1, ato[i], tipo[i], Collections.unmodifiableMap(pool), orc[i], peso[i], dur[i], diferente[i], chefe[i], new JsonObject()));
        }
        return List.copyOf(out);
    }

    public int tempoParTicks() {
        // Seconds at 20 ticks per second. The 7200 s cap gives at most 144000 ticks.
        return tempoPar * 20;
    }

    public int tempoLimiteTicks() {
        return tempoLimite * 20;
    }

    public List<String> unidades(String chaveForja) {
        // An unknown key gives an empty list.
        return unidades.getOrDefault(chaveForja, List.of());
    }

    /** O chefe que a onda traz — null quando nao traz. */
    public DsChefeRef chefe(Onda o) {
        // A null wave, or an index outside the base list, gives null.
        return o != null && o.chefe() >= 0 && o.chefe() < chefes.size() ? chefes.get(o.chefe()) : null;
    }
}
