package com.dragonminez.champions.divino.patamar2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.Set;

/**
 * Recorte da divino_patamar2.json que desce para o cliente.
 */
public final class ConfigIICliente {

    private ConfigIICliente() {
    }

    /// Só as chaves do topo que o cliente enxerga.
    public static final Set<String> TOPO = Set.of("ativo", "versao", "troca", "folgaPing", "cliente");

    /// Devolve o json recortado pro cliente: `{}` para entrada vazia e vazio para json ilegível,
    /// que não é objeto ou que passa do teto.
    public static String recortar(String jsonServidor) {
        // Null or blank input yields `{}`, which is distinct from the empty string returned for
        // rejected input.
        if (jsonServidor == null || jsonServidor.isBlank()) return "{}";
        JsonElement raiz;
        try {
            raiz = JsonParser.parseString(jsonServidor);
        } catch (RuntimeException malformado) {
            return "";
        }
        if (!raiz.isJsonObject()) return "";
        JsonObject origem = raiz.getAsJsonObject();
        JsonObject recorte = new JsonObject();
        for (Map.Entry<String, JsonElement> campo : origem.entrySet()) {
            // Values are deep-copied, so the cut-down tree shares no nodes with the parsed source.
            if (TOPO.contains(campo.getKey())) recorte.add(campo.getKey(), campo.getValue().deepCopy());
        }

        JsonElement racas = origem.get("racas");
        if (racas != null && racas.isJsonObject()) {
            JsonObject racasCliente = new JsonObject();
            for (Map.Entry<String, JsonElement> raca : racas.getAsJsonObject().entrySet()) {
                // Race entries that are not objects, or that lack "cliente", are dropped. Each
                // kept race carries only its "cliente" child.
                if (!raca.getValue().isJsonObject()) continue;
                JsonElement cliente = raca.getValue().getAsJsonObject().get("cliente");
                if (cliente == null) continue;
                JsonObject soCliente = new JsonObject();
                soCliente.add("cliente", cliente.deepCopy());
                racasCliente.add(raca.getKey(), soCliente);
            }
            // "racas" is added even when no race survives, which gives an empty object.
            recorte.add("racas", racasCliente);
        }
        // The limit is checked against String.length(), which counts UTF-16 chars, not bytes.
        String saida = recorte.toString();
        // Saída acima do teto é rejeitada inteira em vez de cortada.
        return saida.length() > Patamar2.MAX_CONFIG_CLIENTE ? "" : saida;
    }
}
