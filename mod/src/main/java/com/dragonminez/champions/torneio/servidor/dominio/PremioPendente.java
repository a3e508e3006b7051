package com.dragonminez.champions.torneio.servidor.dominio;

import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Um prêmio de campeonato esperando ser entregue.
 *
 * <p>A chave é determinística - {@code torneio-{id}-{lugar}-{uuid}-{índice}} - para o mesmo
 * prêmio não ser gerado duas vezes.
 */
public record PremioPendente(String chave, UUID uuid, String nome, Premio premio,
                             int torneioId, String posicao, long criadoMs) {

    /** A chave determinística do prêmio. */
    public static String chave(int torneioId, String posicao, UUID uuid, int indice) {
        // The place part is what Colocacao.numero returns for posicao, not the raw text.
        return "torneio-" + torneioId + "-" + Colocacao.numero(posicao)
                + "-" + uuid + "-" + indice;
    }

    public com.google.gson.JsonObject paraJson() {
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("chave", chave);
        // uuid and premio are dereferenced, so both must be non-null.
        o.addProperty("uuid", uuid.toString());
        o.addProperty("nome", nome == null ? "" : nome);
        o.add("premio", premio.paraJson());
        o.addProperty("torneio", torneioId);
        o.addProperty("posicao", posicao == null ? "" : posicao);
        o.addProperty("criado", criadoMs);
        return o;
    }

    /** Null quando o objeto não é um prêmio inteiro. */
    public static PremioPendente deJson(com.google.gson.JsonObject o) {
        // Key, uuid and a premio that passes criar are required. Its reason is discarded because
        // erro is null. The other fields fall back to defaults.
        UUID u = Json.uuid(o, "uuid");
        Premio p = Premio.deJson(Json.obj(o, "premio"), null);
        String chave = Json.str(o, "chave", "");
        if (u == null || p == null || chave.isEmpty()) {
            return null;
        }
        return new PremioPendente(chave, u, Json.str(o, "nome", ""), p,
                Json.inteiro(o, "torneio", 0), Json.str(o, "posicao", ""), Json.longo(o, "criado", 0L));
    }
}
