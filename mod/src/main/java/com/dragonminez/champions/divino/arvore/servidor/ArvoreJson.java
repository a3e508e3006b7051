/*
 * Builds the JSON snapshot of one player's Tree from the stored state, the config and the computed
 * requirements: flags, pd balance, rings, every node of the race's tree with cost, state, missing
 * items and slot, plus the equipment, sets, Doctrine and the extras known at the edge. montar
 * sizes the output by building the object at most twice, once full and once reduced to native
 * nodes. objeto only reads the state, and it uses ramoSe so a branch is never created as a side
 * effect.
 */
package com.dragonminez.champions.divino.arvore.servidor;

import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.Anel;
import com.dragonminez.champions.divino.arvore.ArvoreDivinaIds;
import com.dragonminez.champions.divino.arvore.EstadoNo;
import com.dragonminez.champions.divino.arvore.NoDivino;
import com.dragonminez.champions.divino.arvore.TipoNo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * O JSON da Árvore: anéis, nós com estado/custo/vaga, equipamento, conjuntos, doutrina e os extras
 * da borda, numa só montagem.
 */
public final class ArvoreJson {

    private ArvoreJson() {}

    /** A versão do JSON. */
    public static final int VERSAO = 1;

    /** O GSON da montagem, sem escape de HTML. */
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** O que não vem do registro, mas a borda sabe. */
    public record Extra(String demoNo, int esperaS, boolean naSala, int ultimaAcao, String ultimoNo, String ultimoMotivo, boolean abrir) {
        /**
         * The neutral extras used when the caller passes null: empty strings, zeros and false, so
         * the demo, room and last-action blocks still appear with their keys.
         */
        public static final Extra NADA = new Extra("", 0, false, 0, "", "", false);
    }

    /**
     * A montagem dentro do teto {@code capacidade}: cabendo, manda a árvore inteira; senão, só os nós
     * nativos com {@code "cortado"}; se nem assim cabe, devolve {@code ""}.
     */
    public static String montar(ArvoreEstado estado, ArvoreConfig config, ArvoreRegras.Requisitos req,
                                Extra extra, int capacidade) {
        // Tries the full tree first. For example, with a capacity of 2000 and a full string of
        // 2500 characters, it falls through to the reduced build. If that build is 1800 characters
        // it is returned, and if it is 2100 the result is "".
        String cheio = GSON.toJson(objeto(estado, config, req, extra, true));
        if (cheio.length() <= capacidade) return cheio;
        JsonObject cortado = objeto(estado, config, req, extra, false);
        // The flag lets the reader know that non-native nodes were left out, rather than missing.
        cortado.addProperty("cortado", true);
        String socorro = GSON.toJson(cortado);
        return socorro.length() <= capacidade ? socorro : "";
    }

    /** O objeto da Árvore. {@code completo} leva também os nós não nativos. */
    static JsonObject objeto(ArvoreEstado estado, ArvoreConfig config, ArvoreRegras.Requisitos req,
                             Extra extra, boolean completo) {
        // A null state becomes a fresh default, with zero pd and no branches, so every later field
        // still has a value.
        ArvoreEstado est = estado == null ? new ArvoreEstado() : estado;
        Extra ex = extra == null ? Extra.NADA : extra;
        // Without requirements there is no race. The node list then stays empty, and the
        // equipment, sets and Doctrine come out blank.
        RacaDivina raca = req == null ? null : req.raca();
        JsonObject o = new JsonObject();
        o.addProperty("v", VERSAO);
        o.addProperty("ativa", config.ativa);
        o.addProperty("habilidades", config.habilidadesAtivo);
        o.addProperty("raca", raca == null ? "" : raca.id);
        o.addProperty("pd", est.pd);
        o.addProperty("ganhos", est.ganhos);
        o.addProperty("possiveis", 45);
        o.addProperty("arvoreInteira", 43);
        o.addProperty("rito", req != null && req.rito());
        JsonArray aneis = new JsonArray();
        for (Anel a : Anel.values()) {
            JsonObject jo = new JsonObject();
            jo.addProperty("n", a.numero);
            jo.addProperty("id", a.id());
            jo.addProperty("req", a.requisito);
            jo.addProperty("aberto", ArvoreRegras.anelAberto(a, req));
            aneis.add(jo);
        }
        o.add("aneis", aneis);
        // ramoSe returns null for a race with no branch yet. Every use of ramo below handles that
        // null.
        ArvoreEstado.Ramo ramo = raca == null ? null : est.ramoSe(raca);
        JsonArray nos = new JsonArray();
        if (raca != null) {
            for (NoDivino n : ArvoreCatalogo.arvoreDe(raca)) {
                if (!completo && !n.nativo()) continue;
                JsonObject jo = new JsonObject();
                jo.addProperty("id", n.id());
                jo.addProperty("tipo", n.tipo().id());
                jo.addProperty("anel", n.anel().numero);
                jo.addProperty("pos", n.posicao());
                jo.addProperty("custo", config.custo(n));
                EstadoNo estadoNo = ArvoreRegras.estado(est, config, req, n);
                jo.addProperty("estado", estadoNo == null ? "" : estadoNo.id());
                jo.addProperty("ativo", config.noAtivo(n));
                // Ultimate nodes carry no pvp key at all. They carry "ult" instead.
                if (n.tipo() != TipoNo.ULTIMATE) jo.addProperty("pvp", config.noPvpAtivo(n));
                JsonArray falta = new JsonArray();
                // The missing list is computed only for locked or available nodes. Other states
                // send an empty array.
                if (estadoNo == EstadoNo.TRANCADO || estadoNo == EstadoNo.DISPONIVEL) {
                    for (String f : ArvoreRegras.falta(est, config, req, n)) falta.add(f);
                }
                jo.add("falta", falta);
                jo.addProperty("eq", vagaDe(ramo, n));
                jo.addProperty("demo", ramo != null && ramo.demonstrou(n.id()));
                if (n.tipo() == TipoNo.ULTIMATE) {
                    String chave = config.ultimateDe(n);
                    jo.addProperty("ult", chave == null ? "" : chave);
                }
                nos.add(jo);
            }
        }
        o.add("nos", nos);
        JsonObject equip = new JsonObject();
        equip.add("hab", par(ramo == null ? null : ramo.hab));
        equip.add("prec", par(ramo == null ? null : ramo.prec));
        equip.addProperty("doutrina", ramo == null ? "" : ramo.doutrina);
        o.add("equip", equip);
        JsonArray conjuntos = new JsonArray();
        // The number of set slots follows the config, not the stored array. An empty or absent
        // slot is sent as JSON null so the positions stay aligned.
        for (int i = 0; i < config.conjuntos; i++) {
            ArvoreEstado.Conjunto c = ramo == null ? null : ramo.conjuntos[i];
            if (c == null) {
                conjuntos.add(JsonNull.INSTANCE);
            } else {
                JsonObject jo = new JsonObject();
                jo.add("hab", par(c.hab));
                jo.add("prec", par(c.prec));
                conjuntos.add(jo);
            }
        }
        o.add("conjuntos", conjuntos);
        JsonObject dout = new JsonObject();
        dout.addProperty("trocas", ramo == null ? 0 : ramo.trocasDoutrina);
        dout.addProperty("proximaZeni", ArvoreRegras.custoTroca(config, ramo));
        // O "mestre da Doutrina" conta os nós DOUTRINA do ramo já demonstrados (≥ 2).
        dout.addProperty("mestre", mestreDoutrina(ramo, raca));
        o.add("doutrina", dout);
        JsonObject demo = new JsonObject();
        demo.addProperty("no", ex.demoNo() == null ? "" : ex.demoNo());
        // A negative wait is sent as 0.
        demo.addProperty("esperaS", Math.max(0, ex.esperaS()));
        o.add("demo", demo);
        o.addProperty("sala", ex.naSala());
        JsonObject ultimo = new JsonObject();
        ultimo.addProperty("acao", ex.ultimaAcao());
        ultimo.addProperty("no", ex.ultimoNo() == null ? "" : ex.ultimoNo());
        ultimo.addProperty("r", ex.ultimoMotivo() == null ? "" : ex.ultimoMotivo());
        o.add("ultimo", ultimo);
        o.addProperty("abrir", ex.abrir());
        return o;
    }

    /** O "mestre da Doutrina": DOIS ou mais nós da Doutrina demonstrados. */
    public static boolean mestreDoutrina(ArvoreEstado.Ramo ramo, RacaDivina raca) {
        // The count runs over the race's branch nodes from ArvoreDivinaIds. Only DOUTRINA nodes
        // whose Demonstration is recorded in the branch are counted. For example, three such nodes
        // with two demonstrated gives true.
        if (ramo == null || raca == null) return false;
        int contagem = 0;
        for (NoDivino n : ArvoreDivinaIds.ramoDe(raca)) {
            if (n.tipo() == TipoNo.DOUTRINA && ramo.demonstrou(n.id())) contagem++;
        }
        return contagem >= 2;
    }

    /** Em qual vaga do ramo o nó está equipado (0/1/2). */
    private static int vagaDe(ArvoreEstado.Ramo ramo, NoDivino n) {
        if (ramo == null || n == null) return 0;
        // Slot 1 is checked before slot 2, so a node equipped in both reports 1. A Doctrine node
        // has only one possible slot, and other node types always report 0.
        if (n.tipo() == TipoNo.HABILIDADE) return n.id().equals(ramo.hab[0]) ? 1 : n.id().equals(ramo.hab[1]) ? 2 : 0;
        if (n.tipo() == TipoNo.PRECEITO) return n.id().equals(ramo.prec[0]) ? 1 : n.id().equals(ramo.prec[1]) ? 2 : 0;
        if (n.tipo() == TipoNo.DOUTRINA) return n.id().equals(ramo.doutrina) ? 1 : 0;
        return 0;
    }

    /**
     * Sends exactly two entries and expects at least two in a non-null array, which reparar's
     * normalisation of hab and prec provides. A null pair becomes two empty strings.
     */
    private static JsonArray par(String[] v) {
        JsonArray a = new JsonArray();
        a.add(v == null ? "" : v[0]);
        a.add(v == null ? "" : v[1]);
        return a;
    }

}
