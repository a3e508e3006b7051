/*
 * Builds a race's stage II scene from JSON: the raw side is read from "ii" over defaults taken
 * from TrocaDef.ler(raca, null), and the polished side is read from "lapidada" over defaults
 * copied from the finished raw side. The three timings come from "momentos", each with a default
 * and bounds passed to VisualArquivos.num. The String overload parses text first, and falls back
 * to the defaults when the text is null, blank, or parsing throws a RuntimeException.
 */
package com.dragonminez.champions.divino.visual.patamar2.logica;

import com.dragonminez.champions.divino.visual.logica.Cor;
import com.dragonminez.champions.divino.visual.logica.VisualArquivos;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/** A cena do patamar II: o lado cru, o lado lapidado e os tempos da troca. */
public final class CenaIIDef {

    public final String raca;
    public final String detalhe;
    public final Lado crua;
    public final Lado lapidada;
    public final int recolheMs;
    public final int claraoMs;
    public final int assentaMs;

    /**
     * As built by ler, cabelo is -1 when there is no hair colour, and pele holds at most four skin
     * tints, empty meaning none.
     */
    public record Lado(String aura, int cor, int borda, int nucleo, int anel, int olhos, int cabelo,
                       int[] pele) {
    }

    private CenaIIDef(String raca, String detalhe, Lado crua, Lado lapidada,
                      int recolheMs, int claraoMs, int assentaMs) {
        this.raca = raca;
        this.detalhe = detalhe;
        this.crua = crua;
        this.lapidada = lapidada;
        this.recolheMs = recolheMs;
        this.claraoMs = claraoMs;
        this.assentaMs = assentaMs;
    }

    public Lado lado(boolean lapidada) {
        return lapidada ? this.lapidada : this.crua;
    }

    /** Sem cena, os lados caem nas cores da TrocaDef da raça, sem cabelo e sem pele. */
    public static CenaIIDef ler(String raca, JsonObject json) {
        TrocaDef base = TrocaDef.ler(raca, null);
        Lado padrao = new Lado("divino2_" + raca, base.cor, base.borda, base.nucleo,
                base.cor, base.nucleo, -1, new int[0]);
        Lado crua = lado(VisualArquivos.obj(json, "ii"), padrao);
        // These defaults copy every raw value after the "ii" overrides, so a scene that sets only
        // "ii" gets the same colours on both sides, with only the aura name gaining the
        // "_lapidada" suffix.
        Lado padraoLapida = new Lado("divino2_" + raca + "_lapidada", crua.cor, crua.borda, crua.nucleo,
                crua.anel, crua.olhos, crua.cabelo, crua.pele);
        Lado lapidada = lado(VisualArquivos.obj(json, "lapidada"), padraoLapida);
        JsonObject mom = VisualArquivos.obj(json, "momentos");
        // Without a "detalhe" entry, the text from the race's TrocaDef is kept.
        return new CenaIIDef(raca, VisualArquivos.texto(json, "detalhe", base.detalhe),
                crua, lapidada,
                (int) VisualArquivos.num(mom, "recolheMs", 900, 100, 10000),
                (int) VisualArquivos.num(mom, "claraoMs", 350, 100, 5000),
                (int) VisualArquivos.num(mom, "assentaMs", 1200, 100, 10000));
    }

    public static CenaIIDef ler(String raca, String bruto) {
        JsonObject obj = null;
        try {
            obj = bruto == null || bruto.isBlank() ? null
                    : VisualArquivos.objeto(new StringReader(bruto), raca + "/cena");
        } catch (RuntimeException ignored) {
            // A cena quebrada cai na padrão.
        }
        return ler(raca, obj);
    }

    private static Lado lado(JsonObject o, Lado padrao) {
        String aura = VisualArquivos.texto(o, "aura", padrao.aura);
        int cabelo = padrao.cabelo;
        // A present but blank "cabelo" clears the hair to -1, while an unparsable colour keeps the
        // default.
        String cab = VisualArquivos.texto(o, "cabelo", null);
        if (cab != null) {
            try {
                cabelo = cab.isBlank() ? -1 : Cor.hex(cab);
            } catch (IllegalArgumentException e) {
                cabelo = padrao.cabelo; // cor quebrada cai na padrão, não derruba o lado
            }
        }
        int[] pele = padrao.pele;
        // A "pele" array replaces the default entirely, even when every entry fails. Bad entries
        // are skipped and reading stops at four good ones, so six entries with the second bad keep
        // entries 1, 3, 4 and 5.
        if (o.has("pele") && o.get("pele").isJsonArray()) {
            JsonArray arr = o.getAsJsonArray("pele");
            List<Integer> cores = new ArrayList<>();
            for (int i = 0; i < arr.size() && cores.size() < 4; i++) {
                try {
                    cores.add(Cor.hex(arr.get(i).getAsString()));
                } catch (RuntimeException ignored) {
                    // tint quebrado não tira os outros
                }
            }
            pele = cores.stream().mapToInt(Integer::intValue).toArray();
        }
        // A blank aura keeps the default name; any other value is trimmed.
        return new Lado(aura == null || aura.isBlank() ? padrao.aura : aura.trim(),
                VisualArquivos.cor(o, "cor", padrao.cor),
                VisualArquivos.cor(o, "borda", padrao.borda),
                VisualArquivos.cor(o, "nucleo", padrao.nucleo),
                VisualArquivos.cor(o, "anel", padrao.anel),
                VisualArquivos.cor(o, "olhos", padrao.olhos),
                cabelo, pele);
    }
}
