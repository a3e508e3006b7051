package com.dragonminez.champions.torneio.servidor.dominio;

import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.UUID;

/** Um competidor numa casa: um jogador (uuid gravado, com nome e semente) ou um bye. */
public record Lado(byte tipo, UUID uuid, String nome, int semente) {

    /** Casa ainda não definida - não tem jogador ainda. */
    public static final Lado A_DEFINIR = new Lado((byte) 0, null, "", 0);

    /** Bye/passe: a casa que avança de graça. */
    public static final Lado PASSE = new Lado((byte) 2, null, "", 0);

    /**
     * Only tipo 1 carries a uuid. Any other tipo drops it, so ehJogador and de(UUID) can never
     * match a bye or an undefined slot.
     */
    public Lado {
        nome = nome == null ? "" : nome;
        if (tipo != 1) {
            uuid = null;
        }
    }

    public static Lado jogador(Inscricao i) {
        return new Lado((byte) 1, i.uuid, i.nome, i.semente);
    }

    /** Lado de uma unidade numa casa: o id da unidade, com o nome que ela tem. */
    public static Lado de(Unidade u, int semente) {
        return new Lado((byte) 1, u.id(), u.nome(), semente);
    }

    /** É um disputante de verdade (jogador com uuid conhecido). */
    public boolean ehJogador() {
        // A tipo 1 built with a null uuid does not count as a player.
        return tipo == 1 && uuid != null;
    }

    public boolean ehPasse() {
        return tipo == 2;
    }

    public boolean aDefinir() {
        return tipo == 0;
    }

    public boolean de(UUID jogador) {
        return ehJogador() && Objects.equals(uuid, jogador);
    }

    /**
     * Empty fields are omitted, and deJson reads them back with the same defaults.
     */
    public JsonObject paraJson() {
        JsonObject o = new JsonObject();
        o.addProperty("tipo", tipo);
        if (uuid != null) {
            o.addProperty("uuid", uuid.toString());
        }
        if (!nome.isEmpty()) {
            o.addProperty("nome", nome);
        }
        if (semente != 0) {
            o.addProperty("semente", semente);
        }
        return o;
    }

    public static Lado deJson(JsonObject o) {
        if (o == null) {
            return A_DEFINIR;
        }
        // The int is cast to byte, so out-of-range values wrap: 258 becomes 2 and reads as PASSE.
        // An unknown tipo, or tipo 1 without a readable uuid, becomes A_DEFINIR.
        byte tipo = (byte) Json.inteiro(o, "tipo", 0);
        if (tipo == 2) {
            return PASSE;
        }
        if (tipo != 1) {
            return A_DEFINIR;
        }
        UUID u = Json.uuid(o, "uuid");
        if (u == null) {
            return A_DEFINIR;
        }
        return new Lado(tipo, u, Json.str(o, "nome", ""), Json.inteiro(o, "semente", 0));
    }
}
