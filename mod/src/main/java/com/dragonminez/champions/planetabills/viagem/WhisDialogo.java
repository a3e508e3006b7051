/*
 * Encodes and decodes the JSON option used when talking to Whis. sentido decides whether a return
 * or outbound trip is offered, mensagem writes it, and ler turns it back into an Estado valid for
 * 30 s after reading.
 */
package com.dragonminez.champions.planetabills.viagem;

import com.google.gson.JsonObject;

public final class WhisDialogo {

    public static final String OP = "opcao";

    public static final String NPC = "whis";

    public static final long VALIDADE_MS = 30_000L;

    private WhisDialogo() {
    }

    public static ViagemRegras.Sentido sentido(boolean whis, boolean podeVoltar, boolean podeIr) {

        // Return takes priority when both trips are possible; null means no offer.
        if (!whis) return null;
        if (podeVoltar) return ViagemRegras.Sentido.VOLTA;
        return podeIr ? ViagemRegras.Sentido.IDA : null;
    }

    public static String comando(ViagemRegras.Sentido sentido) {
        // Any value but VOLTA, null included, maps to the ir variant; the two key methods below
        // follow the same rule.
        return sentido == ViagemRegras.Sentido.VOLTA ? "planetabills voltar" : "planetabills ir";
    }

    public static String chaveTexto(ViagemRegras.Sentido sentido) {
        return sentido == ViagemRegras.Sentido.VOLTA
                ? "viagembills.dialogo.voltar" : "viagembills.dialogo.ir";
    }

    public static String chaveDica(ViagemRegras.Sentido sentido) {
        return sentido == ViagemRegras.Sentido.VOLTA
                ? "planetabills.oferta.voltar.dica" : "planetabills.oferta.ir.dica";
    }

    public record Estado(int ent, ViagemRegras.Sentido sentido, long ateMs) {

        /**
         * Requires the fixed NPC id and the same entity; the deadline is inclusive.
         */
        public boolean vale(String npcId, int entidade, long agora) {
            return NPC.equals(npcId) && entidade == this.ent && agora <= this.ateMs;
        }
    }

    public static JsonObject mensagem(int ent, ViagemRegras.Sentido sentido) {
        JsonObject p = new JsonObject();
        p.addProperty("op", OP);
        p.addProperty("ent", ent);
        p.addProperty("sentido", sentido == ViagemRegras.Sentido.VOLTA ? "voltar" : "ir");
        return p;
    }

    public static Estado ler(JsonObject parametros, long agora) {
        try {
            // A missing field makes get return null and the next call throw, and non-string values
            // throw too; the catch turns every such failure into null.
            if (parametros == null || !OP.equals(parametros.get("op").getAsString())) return null;
            String s = parametros.get("sentido").getAsString();
            ViagemRegras.Sentido sentido = "voltar".equals(s) ? ViagemRegras.Sentido.VOLTA
                    : "ir".equals(s) ? ViagemRegras.Sentido.IDA : null;
            if (sentido == null) return null;
            // The deadline counts from the read time: agora 1000 gives ateMs 31000.
            return new Estado(parametros.get("ent").getAsInt(), sentido, agora + VALIDADE_MS);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
