/*
 * Holds the tuning numbers for the seven-star challenge and parses them from a JSON section. `de`
 * reads each field, clamps it to a range and falls back to the `PADRAO` or `GENKI_PADRAO` value
 * when the field is absent. Fields given in seconds in JSON are stored as ticks through `seg`: the
 * carrier timings, the rise time and the genki hold, delay and travel. `daOnda` then maps a wave
 * number to the dragon configured for it.
 */
package com.dragonminez.champions.desafios.tematicas.ls.estrelas;

import com.dragonminez.champions.desafios.servidor.dados.DsJson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public record EstrelasNumeros(
        boolean ativo,
        List<Dragao> dragoes,
        double portadorEm,
        int portadorMinimo, int portadorAviso,
        double portadorDistMin,
        int subida,
        double alturaFenda,
        double raioPegar,
        int pontosPegar,
        int pontosLutaLimpa,
        int tetoPorFase,
        Genki genki
) {
    /**
     * One dragon per wave; stars are clamped to 1–7 when parsed, and the other strings are passed
     * on unchecked.
     */
    public record Dragao(int onda, String id, int estrelas, String perigo, String tecnica, String grupo, boolean lutaLimpa) {
    }

    public record Genki(boolean ativo, int minimo, int segurar, double raio, int atraso, int viagem, int pontos) {
    }

    /**
     * Waves 4 and 8 have no dragon, each star count from 1 to 7 appears once, and only "neo" is
     * marked as a clean fight.
     */
    public static final List<Dragao> DRAGOES_PADRAO = List.of(
            new Dragao(1, "haze", 2, "estrela_veneno", "tecnica_haze", "eliteDe", false),
            new Dragao(2, "rage", 5, "estrela_raio", "tecnica_rage", "eliteDe", false),
            new Dragao(3, "oceanus", 6, "estrela_tornado", "tecnica_oceanus", "eliteDe", false),
            new Dragao(5, "naturon", 7, "estrela_tremor", "tecnica_naturon", "eliteDe", false),
            new Dragao(6, "neo", 4, "estrela_fogo", "tecnica_neo", "forte", true),
            new Dragao(7, "eis", 3, "estrela_gelo", "tecnica_eis", "massa", false),
            new Dragao(9, "syn", 1, "estrela_sombra", "tecnica_syn", "eliteDe", false)
    );

    /**
     * Tick values: segurar 60 = 3 s, atraso 160 = 8 s, viagem 24 = 1.2 s; four stars are needed
     * and a launch scores 300.
     */
    public static final Genki GENKI_PADRAO = new Genki(true, 4, 60, 6.0D, 160, 24, 300);

    public static final EstrelasNumeros PADRAO = new EstrelasNumeros(
            true, DRAGOES_PADRAO, 0.5D, 160, 30, 10.0D, 160, 22.0D, 1.8D, 200, 150, 4, GENKI_PADRAO
    );

    /**
     * Same numbers as PADRAO but inactive and with no dragons, so daOnda always returns null.
     */
    public static final EstrelasNumeros DESLIGADO = new EstrelasNumeros(
            false, List.of(), 0.5D, 160, 30, 10.0D, 160, 22.0D, 1.8D, 200, 150, 4, GENKI_PADRAO
    );

    // Reads a value in seconds, clamps it and converts it to ticks.
    static int seg(JsonObject j, String chave, double padrao, double min, double max) {
        // Seconds are clamped before the ×20, e.g. 10 with max 5 gives 5 s → 100 ticks, and 1.2 s
        // gives 24 ticks.
        return (int) Math.round(DsJson.faixa(DsJson.d(j, chave, padrao), min, max) * 20D);
    }

    public static EstrelasNumeros de(JsonObject o) {
        // A missing or empty section disables the feature, while a non-empty object without
        // "ativo" is active.
        if (o == null || o.size() == 0) {
            return DESLIGADO;
        }

        boolean ativo = DsJson.b(o, "ativo", true);

        List<Dragao> dragoes = new ArrayList<>();
        for (JsonElement e : DsJson.arr(o, "dragoes")) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject d = e.getAsJsonObject();
            int onda = DsJson.i(d, "onda", -1);
            String id = DsJson.str(d, "id", "").trim();
            // Entries with a wave outside 1–99 or a blank id are dropped; two entries for one wave
            // are both kept, but daOnda returns the first.
            if (onda < 1 || onda > 99 || id.isEmpty()) {
                continue;
            }
            // A known id inherits that dragon's defaults; an unknown id gets 1 star, empty perigo
            // and tecnica, group "eliteDe" and no clean fight.
            Dragao base = padrao(id);
            int estrelas = DsJson.faixa(DsJson.i(d, "estrelas", base == null ? 1 : base.estrelas()), 1, 7);
            dragoes.add(new Dragao(onda, id, estrelas,
                    DsJson.str(d, "perigo", base == null ? "" : base.perigo()),
                    DsJson.str(d, "tecnica", base == null ? "" : base.tecnica()),
                    DsJson.str(d, "grupo", base == null ? "eliteDe" : base.grupo()),
                    DsJson.b(d, "lutaLimpa", base != null && base.lutaLimpa())));
        }
        // The default list is used only when DsJson.tem reports no "dragoes" key; a present but
        // empty or all-invalid array leaves the list empty.
        if (dragoes.isEmpty() && !DsJson.tem(o, "dragoes")) {
            dragoes.addAll(DRAGOES_PADRAO);
        }

        // Tick defaults are divided by 20 so seg can convert them back, e.g. 60 → 3.0 s → 60
        // ticks.
        JsonObject gj = DsJson.obj(o, "genki");
        Genki genki = new Genki(
                DsJson.b(gj, "ativo", GENKI_PADRAO.ativo()),
                DsJson.faixa(DsJson.i(gj, "minimo", GENKI_PADRAO.minimo()), 1, 7),
                seg(gj, "segurar", GENKI_PADRAO.segurar() / 20D, 0.5D, 30D),
                DsJson.faixa(DsJson.d(gj, "raio", GENKI_PADRAO.raio()), 2.0D, 20.0D),
                seg(gj, "atraso", GENKI_PADRAO.atraso() / 20D, 0.0D, 120D),
                seg(gj, "viagem", GENKI_PADRAO.viagem() / 20D, 0.25D, 5D),
                DsJson.faixa(DsJson.i(gj, "pontos", GENKI_PADRAO.pontos()), 0, 100000)
        );

        // List.copyOf gives an unmodifiable list; portadorEm stays within 0.05–0.95 and
        // tetoPorFase within 0–7.
        return new EstrelasNumeros(ativo, List.copyOf(dragoes),
                DsJson.faixa(DsJson.d(o, "portadorEm", PADRAO.portadorEm()), 0.05D, 0.95D),
                seg(o, "portadorMinimo", PADRAO.portadorMinimo() / 20D, 0.0D, 120D),
                seg(o, "portadorAviso", PADRAO.portadorAviso() / 20D, 0.0D, 10D),
                DsJson.faixa(DsJson.d(o, "portadorDistMin", PADRAO.portadorDistMin()), 0.0D, 40.0D),
                seg(o, "subida", PADRAO.subida() / 20D, 2.0D, 60D),
                DsJson.faixa(DsJson.d(o, "alturaFenda", PADRAO.alturaFenda()), 6.0D, 80.0D),
                DsJson.faixa(DsJson.d(o, "raioPegar", PADRAO.raioPegar()), 0.8D, 6.0D),
                DsJson.faixa(DsJson.i(o, "pontosPegar", PADRAO.pontosPegar()), 0, 100000),
                DsJson.faixa(DsJson.i(o, "pontosLutaLimpa", PADRAO.pontosLutaLimpa()), 0, 100000),
                DsJson.faixa(DsJson.i(o, "tetoPorFase", PADRAO.tetoPorFase()), 0, 7),
                genki
        );
    }

    /**
     * Linear search by exact id; null when the id is not a default dragon.
     */
    private static Dragao padrao(String id) {
        for (Dragao d : DRAGOES_PADRAO) {
            if (d.id().equals(id)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Returns null when inactive or when no dragon has that wave, e.g. wave 4 with the defaults.
     */
    public Dragao daOnda(int onda) {
        if (!ativo) {
            return null;
        }
        for (Dragao d : dragoes) {
            if (d.onda() == onda) {
                return d;
            }
        }
        return null;
    }
}
