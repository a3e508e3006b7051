/*
 * Records a refund still owed to a player for a tournament, keyed by the transacao UUID and
 * carrying a retry counter. The compact constructor normalizes the fields, tentou makes the copy
 * for the next attempt, and paraJson and deJson save and load it through Gson.
 */
package com.dragonminez.champions.torneio.servidor.dominio;

import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * Devolução pendente de um torneio, identificada pela {@code transacao} e repetida até o crédito
 * confirmar ({@code tentativas} conta as tentativas).
 */
public record DevolucaoPendente(int torneioId, String torneioNome, UUID uuid, String nome, long valor,
                                UUID transacao, String recurso, String motivo, long criadoMs, int tentativas) {

    public DevolucaoPendente {
        torneioNome = torneioNome == null ? "" : torneioNome;
        nome = nome == null ? "" : nome;
        // A null or blank recurso falls back to "lumens", the same default deJson uses when the
        // key is missing.
        recurso = recurso == null || recurso.isBlank() ? "lumens" : recurso;
        motivo = motivo == null ? "" : motivo;
        // Negative amounts and counts are clamped to 0, so a valor of -10 becomes 0.
        valor = Math.max(0L, valor);
        tentativas = Math.max(0, tentativas);
    }

    /** Nova tentativa (o crédito não confirmou). */
    public DevolucaoPendente tentou() {
        // Records are immutable, so this returns a copy with tentativas raised by one; the caller
        // has to store the copy in place of the old entry.
        return new DevolucaoPendente(torneioId, torneioNome, uuid, nome, valor, transacao, recurso, motivo,
                criadoMs, tentativas + 1);
    }

    public JsonObject paraJson() {
        JsonObject o = new JsonObject();
        o.addProperty("torneio", torneioId);
        o.addProperty("torneioNome", torneioNome);
        // uuid and transacao must be non-null here, because toString is called on both.
        o.addProperty("uuid", uuid.toString());
        o.addProperty("nome", nome);
        o.addProperty("valor", valor);
        o.addProperty("transacao", transacao.toString());
        o.addProperty("recurso", recurso);
        o.addProperty("motivo", motivo);
        o.addProperty("criado", criadoMs);
        o.addProperty("tentativas", tentativas);
        return o;
    }

    public static DevolucaoPendente deJson(JsonObject o) {
        if (o == null) return null;
        UUID u = Json.uuid(o, "uuid");
        UUID tx = Json.uuid(o, "transacao");
        // Returns null for a null object or for an entry missing either UUID.
        if (u == null || tx == null) return null;
        return new DevolucaoPendente(Json.inteiro(o, "torneio", 0), Json.str(o, "torneioNome", ""), u,
                Json.str(o, "nome", ""), Json.longo(o, "valor", 0L), tx,
                Json.str(o, "recurso", "lumens"), Json.str(o, "motivo", ""),
                Json.longo(o, "criado", 0L), Json.inteiro(o, "tentativas", 0));
    }
}
