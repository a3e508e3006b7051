package com.dragonminez.champions.natal.show.comum;

import com.dragonminez.champions.colheita.amanhecer.AmShow;
import com.google.gson.JsonObject;

import java.util.function.Predicate;

/**
 * O CÁLCULO PURO da música do show: achar o DONO da cadeia de música de um bloco e a música-reserva.
 */
public final class NsMusicaCalc {

    private NsMusicaCalc() {}

    /**
     * A cadeia de música de um bloco: {@code dono} = o bloco com música própria mais próximo (para trás),
     * {@code som} = a música dele, {@code desloc} = o tempo somado do início da cadeia até o bloco, e
     * {@code exato} = false se algum bloco no caminho é elástico ou sem duração (aí {@code desloc} recomeça).
     */
    public record Cadeia(String dono, String som, double desloc, boolean exato) {}

    /** O "musica" PRÓPRIO do bloco, ou {@code null}. */
    static String somDe(AmShow show, String blocoId) {
        AmShow.Bloco b = show == null ? null : show.bloco(blocoId);
        return (b == null || b.musica == null || b.musica.isEmpty()) ? null : b.musica;
    }

    /**
     * A cadeia do ALVO: o dono é o primeiro bloco, do alvo para trás, com música própria; a cadeia começa no
     * bloco mais antigo que ainda toca o mesmo som sem outra música no meio. Fora da ordem {@code ids}, o
     * próprio bloco é o dono (desloc 0).
     */
    public static Cadeia cadeia(AmShow show, String[] ids, String blocoId) {
        if (show == null || ids == null || blocoId == null) return null;
        int alvo = -1;
        // If an id repeats in ids, the first occurrence is the target.
        for (int i = 0; i < ids.length; i++) if (blocoId.equals(ids[i])) { alvo = i; break; }
        if (alvo < 0) {
            // Outside the order, a block only has a chain if it has music of its own.
            String s = somDe(show, blocoId);
            return s == null ? null : new Cadeia(blocoId, s, 0.0, true);
        }
        // Walks back from the target, including the target itself, to the nearest block with its
        // own music.
        int dono = alvo;
        while (dono >= 0 && somDe(show, ids[dono]) == null) dono--;
        if (dono < 0) return null; // ninguém dona a música
        String som = somDe(show, ids[dono]);
        // início da cadeia: recua enquanto os blocos com música própria tocam o mesmo som
        int inicio = dono;
        // Blocks with no music do not break the chain. It stops at the first block with a
        // different music.
        for (int i = dono - 1; i >= 0; i--) {
            String outro = somDe(show, ids[i]);
            if (outro == null) continue;
            if (!outro.equals(som)) break;
            inicio = i;
        }
        double desloc = 0.0;
        boolean exato = true;
        for (int i = inicio; i < alvo; i++) {
            AmShow.Bloco b = show.bloco(ids[i]);
            if (b == null) continue;
            // An elastic or zero-duration block resets the offset, so only blocks after the last
            // reset count. Example: durations 10 and 5 before the target give desloc 15.
            if (!b.elastico() && b.dur > 0.0) desloc += b.dur;
            else { desloc = 0.0; exato = false; }
        }
        return new Cadeia(ids[dono], som, desloc, exato);
    }

    /** A música-reserva lida do objeto "musica" do cru do bloco, ou {@code null}. */
    public static String reservaDaMusica(AmShow.Bloco b) {
        if (b != null && b.cru != null && b.cru.has("musica") && b.cru.get("musica").isJsonObject())
            return reserva(b.cru.getAsJsonObject("musica"));
        return null;
    }

    /** O "reserva" do objeto musica, ou {@code null} se ausente, não primitivo ou em branco. */
    public static String reserva(JsonObject mObj) {
        if (mObj != null && mObj.has("reserva") && mObj.get("reserva").isJsonPrimitive()) {
            // getAsString also accepts a number or boolean and returns its text.
            String s = mObj.get("reserva").getAsString();
            return (s == null || s.isBlank()) ? null : s;
        }
        return null;
    }

    /**
     * A primeira opção não vazia aceita por {@code livre}: {@code displayRegistrado} antes de
     * {@code reservaPrimario}; {@code null} se nenhuma.
     */
    public static String escolher(String displayRegistrado, String reservaPrimario,
                                  Predicate<String> livre) {
        // livre is never called with null or an empty string. It must be non-null whenever either
        // option is non-empty.
        if (displayRegistrado != null && !displayRegistrado.isEmpty() && livre.test(displayRegistrado))
            return displayRegistrado;
        if (reservaPrimario != null && !reservaPrimario.isEmpty() && livre.test(reservaPrimario))
            return reservaPrimario;
        return null;
    }
}
