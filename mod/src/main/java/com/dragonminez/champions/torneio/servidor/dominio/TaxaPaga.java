/*
 * Holds one player's paid fee: the payer, the amount, the transaction and generation it belongs
 * to, its state and its timestamps. It converts to and from a Gson JsonObject. paraJson writes
 * every field, but leaves out motivo when it is empty and mudou when it is not positive. deJson
 * reads the fields back with defaults and rejects a record that lacks a player or transaction id.
 */
package com.dragonminez.champions.torneio.servidor.dominio;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.UUID;

/** Registro de uma taxa paga por um jogador. */
public final class TaxaPaga {
    public UUID uuid;

    /**
     * Estado da taxa. {@link #PAGA} e {@link #NO_POTE} contam no pote; {@link #DEVOLVIDA} e
     * {@link #DEVOLUCAO_PENDENTE} ficam fora dele.
     */
    public enum Estado {
        PAGA, NO_POTE, DEVOLVIDA, DEVOLUCAO_PENDENTE;

        public String id() { return name().toLowerCase(Locale.ROOT); }

        public static Estado porId(String s) {
            if (s == null) return null;
            // Matching ignores surrounding spaces and letter case, so " Paga " resolves to PAGA;
            // an unknown id returns null.
            for (Estado e : values()) if (e.id().equals(s.trim().toLowerCase(Locale.ROOT))) return e;
            return null;
        }

        /** Conta no pote. */
        public boolean noPote() {
            return this == PAGA || this == NO_POTE;
        }
    }

    public String nome = "";     // último nome conhecido
    public long valor;           // quanto ele pagou
    public UUID transacao;       // identificador do lançamento da taxa
    public Estado estado = Estado.PAGA;
    public int geracao;
    public long quandoMs;
    public String motivo = "";
    public long mudouMs;         // quando o estado mudou

    public TaxaPaga() {}

    public TaxaPaga(UUID uuid, String nome, long valor, UUID transacao, int geracao, long quandoMs) {
        this.uuid = uuid;
        this.nome = nome == null ? "" : nome;
        // Negative amounts are clamped to zero, so -50 is stored as 0.
        this.valor = Math.max(0L, valor);
        this.transacao = transacao;
        this.geracao = geracao;
        this.quandoMs = quandoMs;
    }

    public JsonObject paraJson() {
        JsonObject o = new JsonObject();
        // A null UUID is written as an empty string, so the key is always present.
        o.addProperty("uuid", uuid == null ? "" : uuid.toString());
        o.addProperty("nome", nome);
        o.addProperty("valor", valor);
        o.addProperty("transacao", transacao == null ? "" : transacao.toString());
        o.addProperty("estado", estado.id());
        o.addProperty("geracao", geracao);
        o.addProperty("quando", quandoMs);
        if (!motivo.isEmpty()) o.addProperty("motivo", motivo);
        if (mudouMs > 0) o.addProperty("mudou", mudouMs);
        return o;
    }

    public static TaxaPaga deJson(JsonObject o) {
        if (o == null) return null;
        TaxaPaga t = new TaxaPaga();
        t.uuid = Json.uuid(o, "uuid");
        t.transacao = Json.uuid(o, "transacao");
        // When either the player uuid or the transaction comes back null, the whole record is
        // discarded as null instead of being built partly.
        if (t.uuid == null || t.transacao == null) return null;
        t.nome = Json.str(o, "nome", "");
        t.valor = Math.max(0L, Json.longo(o, "valor", 0L));
        Estado e = Estado.porId(Json.str(o, "estado", "paga"));
        // An absent or unrecognized state falls back to PAGA, which counts in the pot.
        t.estado = e == null ? Estado.PAGA : e;
        // A negative generation read from JSON becomes 0.
        t.geracao = Math.max(0, Json.inteiro(o, "geracao", 0));
        t.quandoMs = Json.longo(o, "quando", 0L);
        t.motivo = Json.str(o, "motivo", "");
        t.mudouMs = Json.longo(o, "mudou", 0L);
        return t;
    }
}
