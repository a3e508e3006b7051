/*
 * Extends a JSON title index at runtime with ranked-season titles and League Shop titles.
 * complementar does nothing unless the root holds a "titulos" array and RanqServico reports ranked
 * play active. It then gathers the ids already present and appends one entry per season for each
 * tier from OURO through CELESTIAL, followed by the LOJA rows. base builds each entry's shared
 * fields, and lingua builds its four-language text.
 */
package com.dragonminez.champions.ranqueada.servidor;

import com.dragonminez.champions.ranqueada.nucleo.Elo;
import com.dragonminez.champions.ranqueada.nucleo.Temporadas;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Títulos oficiais do sistema de temporadas. */
public final class RanqTitulos {

    private RanqTitulos() {}

    /**
     * Returns the names in Portuguese, English, Spanish, French order, which matches lingua's
     * parameter order; the switch expression must cover every Elo constant.
     */
    static String[] nomes(Elo elo) {
        return switch (elo) {
            case BRONZE -> new String[]{"Bronze", "Bronze", "Bronce", "Bronze"};
            case PRATA -> new String[]{"Prata", "Silver", "Plata", "Argent"};
            case OURO -> new String[]{"Ouro", "Gold", "Oro", "Or"};
            case PLATINA -> new String[]{"Platina", "Platinum", "Platino", "Platine"};
            case DIAMANTE -> new String[]{"Diamante", "Diamond", "Diamante", "Diamant"};
            case ASTRAL -> new String[]{"Astral", "Astral", "Astral", "Astral"};
            case CELESTIAL -> new String[]{"Celestial", "Celestial", "Celestial", "Céleste"};
        };
    }

    /** Títulos vendidos na Loja da Liga. Não pertencem a nenhuma temporada. */
    static final String[][] LOJA = {
            {"ranq_loja_desafiante", "1", "Desafiante", "Challenger", "Retador", "Challenger"},
            {"ranq_loja_gladiador", "1", "Gladiador da Liga", "League Gladiator", "Gladiador de la Liga", "Gladiateur de la Ligue"},
            {"ranq_loja_imparavel", "2", "Imparável", "Unstoppable", "Imparable", "Inarrêtable"},
            {"ranq_loja_lenda", "3", "Lenda da Liga", "League Legend", "Leyenda de la Liga", "Légende de la Ligue"}
    };

    /**
     * Acrescenta em runtime os títulos de temporada e da loja ao índice carregado do JSON,
     * sem duplicar ids já presentes. Só age com a Ranqueada ativa.
     */
    public static void complementar(JsonObject raiz) {
        // Without a titulos array there is nothing to extend, so the root is left untouched.
        if (raiz == null || !raiz.has("titulos") || !raiz.get("titulos").isJsonArray()) return;
        boolean ativo;
        // Any failure while querying the service, including a class that cannot load, counts as
        // inactive, so this method does not throw from here.
        try {
            ativo = RanqServico.ativa();
        } catch (RuntimeException | LinkageError ignorado) {
            ativo = false;
        }
        if (!ativo) return;
        JsonArray titulos = raiz.getAsJsonArray("titulos");
        Set<String> ids = new HashSet<>();
        for (JsonElement elemento : titulos) {
            if (!elemento.isJsonObject()) continue;
            JsonElement id = elemento.getAsJsonObject().get("id");
            // Existing ids are trimmed and lowercased with Locale.ROOT; generated ids are then
            // skipped whenever ids.add finds them already stored.
            if (id != null && id.isJsonPrimitive()) ids.add(id.getAsString().trim().toLowerCase(Locale.ROOT));
        }
        int temporadaAtual = 1;
        try {
            // The season is the larger of the global and configured numbers, and at least 1; if a
            // lookup fails it stays 1, so only season-one titles appear.
            temporadaAtual = Math.max(1, Math.max(RanqServico.global.temporada, RanqConfig.get().temporada.numero));
        } catch (RuntimeException | LinkageError ignorado) {}
        // The counter advances before the duplicate check, so each slot keeps a fixed order even
        // when skipped. With season 2, season 1 takes 901 to 905, season 2 takes 906 to 910 and
        // the shop rows take 911 to 914.
        int ordem = 900;
        for (int numero = 1; numero <= Math.min(temporadaAtual, 99); numero++) {
            for (Elo elo : new Elo[]{Elo.OURO, Elo.PLATINA, Elo.DIAMANTE, Elo.ASTRAL, Elo.CELESTIAL}) {
                String id = Temporadas.tituloId(numero, elo);
                ordem++;
                if (!ids.add(id)) continue;
                String[] nomes = RanqTitulos.nomes(elo);
                // Rarity is 3 for CELESTIAL, 2 for any tier whose ordinal is at or above DIAMANTE,
                // and 1 otherwise.
                JsonObject titulo = base(id, elo == Elo.CELESTIAL ? 3 : elo.ordinal() >= Elo.DIAMANTE.ordinal() ? 2 : 1, elo.cor(), ordem);
                // Portuguese and Spanish use a "T" suffix and English and French use "S", giving
                // for example "Ouro · T3" and "Gold · S3".
                titulo.add("nomes", lingua(nomes[0] + " · T" + numero, nomes[1] + " · S" + numero,
                        nomes[2] + " · T" + numero, nomes[3] + " · S" + numero));
                titulo.add("comoObter", lingua(
                        "Chegue a " + nomes[0] + " na Ranqueada Solo na temporada " + numero + ".",
                        "Reach " + nomes[1] + " in Solo Ranked during season " + numero + ".",
                        "Llega a " + nomes[2] + " en la Clasificatoria Solo en la temporada " + numero + ".",
                        "Atteins " + nomes[3] + " en Classé Solo pendant la saison " + numero + "."));
                titulos.add(titulo);
            }
        }
        for (String[] linha : LOJA) {
            ordem++;
            if (!ids.add(linha[0])) continue;
            // A LOJA row holds the id, a rarity string parsed here as a decimal number, and the
            // four names; every shop title shares one colour.
            JsonObject titulo = base(linha[0], Integer.parseInt(linha[1]), 0xFFE8C35A, ordem);
            titulo.add("nomes", lingua(linha[2], linha[3], linha[4], linha[5]));
            titulo.add("comoObter", lingua(
                    "Loja da Liga (Louros da Ranqueada).",
                    "League Shop (Ranked Laurels).",
                    "Tienda de la Liga (Laureles de la Clasificatoria).",
                    "Boutique de la Ligue (Lauriers du Classé)."));
            titulos.add(titulo);
        }
    }

    private static JsonObject base(String id, int raridade, int cor, int ordem) {
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("categoria", "torneios");
        t.addProperty("raridade", raridade);
        // Only the low 24 bits are written, so 0xFFE8C35A becomes "#E8C35A" and the alpha is
        // dropped.
        t.addProperty("cor", String.format(Locale.ROOT, "#%06X", cor & 0xFFFFFF));
        t.addProperty("ordem", ordem);
        t.addProperty("listado", false);
        t.addProperty("secreto", false);
        t.addProperty("concedidoPor", "Ranqueada [R1-RANQ]");
        return t;
    }

    private static JsonObject lingua(String pt, String en, String es, String fr) {
        JsonObject o = new JsonObject();
        o.addProperty("pt_br", pt);
        o.addProperty("en_us", en);
        o.addProperty("es_es", es);
        o.addProperty("fr_fr", fr);
        return o;
    }

    /** @return se o título é vendido pela Loja da Liga. */
    static boolean daLoja(String id) {
        // Matches exactly and case-sensitively against the first column of LOJA.
        for (String[] linha : LOJA) if (linha[0].equals(id)) return true;
        return false;
    }
}
