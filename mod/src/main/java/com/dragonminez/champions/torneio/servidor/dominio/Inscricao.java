/*
 * Holds one mutable tournament registration: identity, check-in, clan, power, seeding and
 * elimination status. paraJson and deJson save and load it as a Gson object, and deJson rejects
 * any entry that lacks a readable uuid.
 */
package com.dragonminez.champions.torneio.servidor.dominio;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.UUID;

/**
 * Uma inscrição no torneio.
 */
public final class Inscricao {

    public UUID uuid;
    public String nome = "";
    public long quandoMs;
    public boolean confirmado;
    public long confirmadoMs;

    /** Hash do IP; vazio por padrão. */
    public String ipHash = "";
    /** Clã do inscrito; vazio = sem clã. */
    public String cla = "";
    public String claTag = "";

    /** Poder do inscrito. */
    public BigInteger poder = BigInteger.ZERO;
    /** Semente; 0 = não semeado. */
    public int semente;

    public boolean desistiu;
    public boolean falso;
    /** -1 = sobrevivente. Senão: rodada em que caiu. */
    public int eliminadoNaRodada = -1;
    /** Rótulo da posição; vazio = sem colocação. */
    public String colocacao = "";
    /** Parceiro da inscrição; {@code null} = nenhum. */
    public UUID parceiro;
    public boolean desclassificado;
    public boolean convidou;

    public Inscricao() {}

    public Inscricao(UUID uuid, String nome, long quandoMs) {
        this.uuid = uuid;
        // A null name is stored as an empty string, matching the field default.
        this.nome = nome == null ? "" : nome;
        this.quandoMs = quandoMs;
    }

    /** Caiu em alguma rodada. */
    public boolean eliminado() {
        // Any value of 0 or more counts as eliminated, including a fall in round 0; the default -1
        // means still in the tournament.
        return eliminadoNaRodada >= 0;
    }

    public JsonObject paraJson() {
        JsonObject o = new JsonObject();
        // A null uuid is written as an empty string, which deJson then rejects, returning null for
        // the whole entry.
        o.addProperty("uuid", uuid == null ? "" : uuid.toString());
        o.addProperty("nome", nome);
        o.addProperty("quando", quandoMs);
        o.addProperty("confirmado", confirmado);
        // confirmadoMs and ipHash are stored under the keys confirmadoEm and ip, which differ from
        // the field names; deJson reads the same keys.
        o.addProperty("confirmadoEm", confirmadoMs);
        o.addProperty("ip", ipHash);
        o.addProperty("cla", cla);
        o.addProperty("claTag", claTag);
        // A null poder is written as the string "0".
        o.addProperty("poder", poder == null ? "0" : poder.toString());
        o.addProperty("semente", semente);
        o.addProperty("desistiu", desistiu);
        // falso, desclassificado and convidou are written only when true, and parceiro only when
        // set; deJson reads their absence as false or null.
        if (falso) o.addProperty("falso", true);
        o.addProperty("eliminadoNaRodada", eliminadoNaRodada);
        o.addProperty("colocacao", colocacao);
        if (parceiro != null) o.addProperty("parceiro", parceiro.toString());
        if (desclassificado) o.addProperty("desclassificado", true);
        if (convidou) o.addProperty("convidou", true);
        return o;
    }

    public static Inscricao deJson(JsonObject o) {
        Inscricao i = new Inscricao();
        i.uuid = Json.uuid(o, "uuid");
        if (i.uuid == null) return null;
        i.nome = Json.str(o, "nome", "");
        i.quandoMs = Json.longo(o, "quando", 0L);
        i.confirmado = Json.bool(o, "confirmado", false);
        i.confirmadoMs = Json.longo(o, "confirmadoEm", 0L);
        i.ipHash = Json.str(o, "ip", "");
        i.cla = Json.str(o, "cla", "");
        i.claTag = Json.str(o, "claTag", "");
        i.poder = Json.grande(o, "poder");
        i.semente = Json.inteiro(o, "semente", 0);
        i.desistiu = Json.bool(o, "desistiu", false);
        i.falso = Json.bool(o, "falso", false);
        // A missing key reads as -1, so an entry without it loads as a survivor.
        i.eliminadoNaRodada = Json.inteiro(o, "eliminadoNaRodada", -1);
        i.colocacao = Json.str(o, "colocacao", "");
        i.parceiro = Json.uuid(o, "parceiro");
        i.desclassificado = Json.bool(o, "desclassificado", false);
        i.convidou = Json.bool(o, "convidou", false);
        return i;
    }
}
