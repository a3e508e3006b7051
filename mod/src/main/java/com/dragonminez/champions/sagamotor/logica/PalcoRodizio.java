package com.dragonminez.champions.sagamotor.logica;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 Rodízio de palcos por limiar de interesse: os palcos ficam ordenados pelo limiar e o índice só sobe.
 Lido de um array de {interesse | vida, marcador, cena}.
 */
public final class PalcoRodizio {

    public record Palco(double limiar, String marcador, String cena) {}

    private final List<Palco> palcos;
    /**
     * Index 0 is current from the start, whatever its threshold.
     */
    private int atual;

    public PalcoRodizio(List<Palco> palcos) {
        List<Palco> ord = new ArrayList<>(palcos == null ? List.of() : palcos);
        // List.sort is stable, so equal thresholds keep their input order.
        ord.sort((a, b) -> Double.compare(a.limiar(), b.limiar()));
        this.palcos = List.copyOf(ord);
    }

    public static PalcoRodizio ler(JsonArray json) {
        List<Palco> lidos = new ArrayList<>();
        if (json != null) for (JsonElement e : json) {
            if (!e.isJsonObject()) continue;
            JsonObject o = e.getAsJsonObject();
            String marcador = o.has("marcador") ? o.get("marcador").getAsString() : "";
            // Entries without a marcador are dropped.
            if (marcador.isEmpty()) continue;
            // interesse wins over vida. vida v maps to 1 - v, so 0.3 becomes 0.7. With neither,
            // the threshold is 0.
            double limiar = o.has("interesse") ? o.get("interesse").getAsDouble()
                    : o.has("vida") ? 1.0 - o.get("vida").getAsDouble() : 0;
            lidos.add(new Palco(Math.max(0, Math.min(1, limiar)), marcador,
                    o.has("cena") ? o.get("cena").getAsString() : ""));
        }
        // No valid entry gives null, not an empty rotation.
        return lidos.isEmpty() ? null : new PalcoRodizio(lidos);
    }

    /** Avança com o maior limiar de interesse atingido. Devolve o palco novo só quando o índice sobe. */
    public Palco avancar(double interesseMax) {
        int alvo = atual;
        // One call can skip several stages and returns only the last one reached. The index never
        // goes back.
        for (int i = atual + 1; i < palcos.size(); i++) {
            if (interesseMax >= palcos.get(i).limiar()) alvo = i;
        }
        if (alvo == atual) return null;
        atual = alvo;
        return palcos.get(atual);
    }

    public Palco atual() { return palcos.isEmpty() ? null : palcos.get(atual); }
    public int indice() { return atual; }
    public List<Palco> palcos() { return palcos; }
}
