/*
 * Server-wide challenge settings, parsed from JSON into one record per section. Each factory reads
 * its sub-object through DsJson.obj, so an absent section takes its defaults. Vidas, Reviver,
 * Tetos and reconexao are clamped, while Orcamento, Diretor, Agenda and Cenas keep their values as
 * given. tempos is a free map of named integers read through tempo. The static tiersAltos helper
 * is separate from the record and does not touch its fields.
 */
package com.dragonminez.champions.desafios.servidor.dados;

import com.dragonminez.champions.desafios.comum.DsTempos;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public record DsGeral(
        boolean ativo,
        boolean debug,

        Map<String, Integer> tempos,
        Orcamento orcamento,
        Vidas vidas,
        Reviver reviver,
        int reconexao,
        Tetos tetos,
        Diretor diretor,
        Agenda agenda,
        Cenas cenas,
        JsonObject bruto
) {

    /**
     * Every field is read as a rounded integer with no range check.
     */
    public record Orcamento(
            int cartaoIntervalo, int filaCartoes, int palavraIntervalo,
            int avisosMax, int avisosPerigoMax, int portaisMax, int marcadoresMax,
            int claroesPorSegundo, int claroesSomaMax, int claroesJanela,
            int quadrosImpactoMax, int quadrosImpactoIntervalo,
            int particulasMax, int particulasReduzido, int particulasPorAviso,
            int particulasPorPortal, int particulasAmbiente,
            int stingerIntervalo, int musicaTrocaIntervalo, int deixasPorSegundo
    ) {
        static Orcamento de(JsonObject o) {
            return new Orcamento(
                    DsJson.i(o, "cartaoIntervalo", 120), DsJson.i(o, "filaCartoes", 2),
                    DsJson.i(o, "palavraIntervalo", 40),
                    DsJson.i(o, "avisosMax", 3), DsJson.i(o, "avisosPerigoMax", 2),
                    DsJson.i(o, "portaisMax", 3), DsJson.i(o, "marcadoresMax", 4),
                    DsJson.i(o, "claroesPorSegundo", 3), DsJson.i(o, "claroesSomaMax", 40),
                    DsJson.i(o, "claroesJanela", 200),
                    DsJson.i(o, "quadrosImpactoMax", 2), DsJson.i(o, "quadrosImpactoIntervalo", 7),
                    DsJson.i(o, "particulasMax", 600), DsJson.i(o, "particulasReduzido", 240),
                    DsJson.i(o, "particulasPorAviso", 60), DsJson.i(o, "particulasPorPortal", 40),
                    DsJson.i(o, "particulasAmbiente", 120),
                    DsJson.i(o, "stingerIntervalo", 80),
                    DsJson.i(o, "musicaTrocaIntervalo", 400), DsJson.i(o, "deixasPorSegundo", 20));
        }
    }

    /**
     * Each life count is clamped to 1..9 on its own; no relation between them is enforced.
     */
    public record Vidas(int rift, int lastStand, int maximo) {
        static Vidas de(JsonObject o) {
            return new Vidas(DsJson.faixa(DsJson.i(o, "rift", 3), 1, 9),
                    DsJson.faixa(DsJson.i(o, "lastStand", 2), 1, 9),
                    DsJson.faixa(DsJson.i(o, "maximo", 4), 1, 9));
        }
    }

    /**
     * The clamps are: radius 1..16, ticks 5..400, health fraction 0.05..1.0, downed time 20..1200
     * and protection 0..1200.
     */
    public record Reviver(double raio, int ticks, double vida, int derrubado, int protecao) {
        static Reviver de(JsonObject o) {
            return new Reviver(DsJson.faixa(DsJson.d(o, "raio", 3.0), 1, 16),
                    DsJson.faixa(DsJson.i(o, "ticks", 50), 5, 400),
                    DsJson.faixa(DsJson.d(o, "vida", 0.35), 0.05, 1.0),
                    DsJson.faixa(DsJson.i(o, "derrubado", 200), 20, 1200),
                    DsJson.faixa(DsJson.i(o, "protecao", 60), 0, 1200));
        }
    }

    /**
     * The clamps are: entity cap 4..128, both time caps 1200..144000, low-TPS threshold 1..20 and
     * low-TPS ceiling 0.1..1.
     */
    public record Tetos(int entidades, int tempoRift, int tempoLs, double tpsBaixo, double tetoTpsBaixo) {
        static Tetos de(JsonObject o) {
            return new Tetos(DsJson.faixa(DsJson.i(o, "entidades", 24), 4, 128),
                    DsJson.faixa(DsJson.i(o, "tempoRift", 36000), 1200, 144000),
                    DsJson.faixa(DsJson.i(o, "tempoLs", 24000), 1200, 144000),
                    DsJson.faixa(DsJson.d(o, "tpsBaixo", 18.0), 1, 20),
                    DsJson.faixa(DsJson.d(o, "tetoTpsBaixo", 0.75), 0.1, 1));
        }
    }

    /**
     * Nothing here is clamped. The four default weights sum to 1.0 (0.45 + 0.30 + 0.15 + 0.10),
     * but the code does not enforce that sum on configured values.
     */
    public record Diretor(
            double tau,
            double pesoAmeaca, double pesoVida, double pesoPerigo, double pesoElite,
            double picoEntra, int picoSegura, int picoMin, int picoMax, double picoSai,

            int alivioMin, int alivioMax, double alivioSpawn,

            double subidaDe, double subidaAte, double orbeAlivio
    ) {
        static Diretor de(JsonObject o) {
            return new Diretor(DsJson.d(o, "tau", 60.0),
                    DsJson.d(o, "pesoAmeaca", 0.45), DsJson.d(o, "pesoVida", 0.30),
                    DsJson.d(o, "pesoPerigo", 0.15), DsJson.d(o, "pesoElite", 0.10),
                    DsJson.d(o, "picoEntra", 70.0), DsJson.i(o, "picoSegura", 120),
                    DsJson.i(o, "picoMin", 200), DsJson.i(o, "picoMax", 500),
                    DsJson.d(o, "picoSai", 45.0),
                    DsJson.i(o, "alivioMin", 120), DsJson.i(o, "alivioMax", 200),
                    DsJson.d(o, "alivioSpawn", 0.30),
                    DsJson.d(o, "subidaDe", 0.60), DsJson.d(o, "subidaAte", 1.40),
                    DsJson.d(o, "orbeAlivio", 2.0));
        }
    }

    /**
     * Values are taken as given, and nothing checks that batidaMin is no greater than batidaMax.
     */
    public record Agenda(int batidaMin, int batidaMax, double intensidadeMax, int intervaloMin,
                         int retentarCada, int retentarAte) {
        static Agenda de(JsonObject o) {
            return new Agenda(DsJson.i(o, "batidaMin", 400), DsJson.i(o, "batidaMax", 800),
                    DsJson.d(o, "intensidadeMax", 65.0), DsJson.i(o, "intervaloMin", 300),
                    DsJson.i(o, "retentarCada", 60), DsJson.i(o, "retentarAte", 300));
        }
    }

    public record Cenas(int riftPrimeira, int riftDepois, int lsPrimeira, int lsDepois) {
        static Cenas de(JsonObject o) {
            return new Cenas(DsJson.i(o, "riftPrimeira", 600), DsJson.i(o, "riftDepois", 280),
                    DsJson.i(o, "lsPrimeira", 400), DsJson.i(o, "lsDepois", 180));
        }
    }

    public static final DsGeral PADRAO = de(new JsonObject());

    public static DsGeral de(JsonObject o) {
        Map<String, Integer> tempos = new LinkedHashMap<>();
        // The LinkedHashMap keeps the keys in the order the JSON lists them.
        for (Map.Entry<String, JsonElement> e : DsJson.obj(o, "tempos").entrySet()) {
            try {
                // Values are rounded, so 12.6 becomes 13. Any value Gson cannot read as a number
                // throws and that entry is skipped, leaving the remaining entries intact.
                tempos.put(e.getKey(), (int) Math.round(e.getValue().getAsDouble()));
            } catch (RuntimeException ignorado) {
            }
        }
        // The system is active by default, and the reconnect window defaults to 1200, clamped to
        // 0..12000.
        return new DsGeral(DsJson.b(o, "ativo", true), DsJson.b(o, "debug", false),
                Collections.unmodifiableMap(tempos),
                Orcamento.de(DsJson.obj(o, "orcamento")), Vidas.de(DsJson.obj(o, "vidas")),
                Reviver.de(DsJson.obj(o, "reviver")), DsJson.faixa(DsJson.i(o, "reconexao", 1200), 0, 12000),
                Tetos.de(DsJson.obj(o, "tetos")), Diretor.de(DsJson.obj(o, "diretor")),
                Agenda.de(DsJson.obj(o, "agenda")), Cenas.de(DsJson.obj(o, "cenas")), DsJson.copia(o));
    }

    /**
     * A missing or negative stored value yields the default, while zero is kept. For example,
     * {"x": -1} makes tempo("x", 40) return 40.
     */
    public int tempo(String chave, int padrao) {
        Integer v = tempos.get(chave);
        return v == null || v < 0 ? padrao : v;
    }

    // Lê os tiers "6", "7" e "8"; posições sem valor ficam em -1.
    public static Map<String, int[]> tiersAltos(JsonObject o) {
        Map<String, int[]> mapa = new LinkedHashMap<>();
        JsonObject tiers = DsJson.obj(o, "tiersAltos");
        // Slot i stands for tier 6 + i, which is why each array has exactly three slots.
        final int altos = 3;
        for (int i = 0; i < altos; i++) {
            JsonObject no = DsJson.obj(tiers, Integer.toString(6 + i));
            for (String plano : DsTempos.TABELAS_ALTAS) {
                // Entries that are missing, JSON null or not primitive are skipped. Strings and
                // booleans pass this check, but their read then throws and is caught below.
                if (!DsJson.tem(no, plano) || !no.get(plano).isJsonPrimitive()) continue;
                double valor;
                try {
                    valor = no.get(plano).getAsDouble();
                } catch (RuntimeException ignorado) {
                    continue;
                }
                // A value that parses to NaN or infinity is dropped rather than stored.
                if (!Double.isFinite(valor)) continue;
                // The array for a table name is created on its first valid value with -1 in every
                // slot, and later tiers fill their own slot. For example, a listed name t set only
                // under "7" to 12.4 becomes [-1, 12, -1]. Names valid in no tier are left out of
                // the map entirely.
                mapa.computeIfAbsent(plano, k -> {
                    int[] f = {-1, -1, -1};
                    return f;
                })[i] = (int) Math.round(valor);
            }
        }
        return mapa;
    }
}
