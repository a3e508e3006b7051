/*
 * Normalizes and serializes tournament presets: each constructor path ends in the canonical
 * constructor, which replaces nulls with defaults and clamps the numeric fields. deJson reads a
 * preset object, rejects a bad id or an unsupported format and bracket combination by adding a
 * message to the caller's error list and returning null, and otherwise builds the record through
 * that constructor. paraJson writes the same keys deJson reads, so a saved preset reloads with the
 * same values.
 */
package com.dragonminez.champions.torneio.servidor.dados;

import com.dragonminez.champions.regras.RegrasDeCombate;
import com.dragonminez.champions.torneio.servidor.dominio.Json;
import com.dragonminez.champions.torneio.servidor.dominio.RegrasFfa;
import com.dragonminez.champions.torneio.servidor.dominio.RegrasPartida;
import com.dragonminez.champions.torneio.servidor.dominio.Torneio;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

public record PresetDef(String id, String chaveLang, String nome, byte formato, byte tipoChave,
                        RegrasDeCombate regras, RegrasPartida partida, int vagas, int minimo,
                        List<String> arenas, String premios, boolean sementePorPoder, String sagaExigida,
                        RegrasFfa ffa, Boolean resetFinal, long taxa, String divisao) {

    // Canônico: ajusta, faz cópias defensivas e limita os valores à faixa válida.
    public PresetDef {
        // A blank or missing language key falls back to one built from the id, e.g. id "copa"
        // gives "torneio.preset.copa".
        chaveLang = chaveLang == null || chaveLang.isBlank() ? "torneio.preset." + id : chaveLang;
        nome = nome == null ? "" : nome;
        regras = regras == null ? RegrasDeCombate.LIVRE : regras;
        partida = partida == null ? RegrasPartida.PADRAO : partida;
        // Slots are clamped to 2..128 first because the minimum is then clamped against them:
        // vagas 200 becomes 128, and with vagas 32 a minimo of 50 becomes 32 while a minimo of 1
        // becomes 2.
        vagas = Math.max(2, Math.min(128, vagas));
        minimo = Math.max(2, Math.min(vagas, minimo));
        arenas = arenas == null ? List.of() : List.copyOf(arenas);
        premios = premios == null ? "" : premios;
        sagaExigida = sagaExigida == null ? "" : sagaExigida;
        ffa = ffa == null ? RegrasFfa.PADRAO : ffa;
        // The fee is held to 0..1,000,000,000, so a negative value becomes 0.
        taxa = Math.max(0L, Math.min(1_000_000_000L, taxa));
        // The division is trimmed and lower-cased with the root locale, so " Ouro " is stored as
        // "ouro" whatever the server locale.
        divisao = divisao == null ? "" : divisao.trim().toLowerCase(Locale.ROOT);
    }

    // Construtor sem 'taxa' e 'divisao': taxa 0 e divisão vazia.
    public PresetDef(String id, String chaveLang, String nome, byte formato, byte tipoChave,
                     RegrasDeCombate regras, RegrasPartida partida, int vagas, int minimo,
                     List<String> arenas, String premios, boolean sementePorPoder, String sagaExigida,
                     RegrasFfa ffa, Boolean resetFinal) {
        // Chains with fee 0 and an empty division, which the canonical constructor keeps as they
        // are.
        this(id, chaveLang, nome, formato, tipoChave, regras, partida, vagas, minimo, arenas, premios,
                sementePorPoder, sagaExigida, ffa, resetFinal, 0L, "");
    }

    // Construtor sem 'ffa' nem 'resetFinal': regras FFA padrão e nenhum override de reset.
    public PresetDef(String id, String chaveLang, String nome, byte formato, byte tipoChave,
                     RegrasDeCombate regras, RegrasPartida partida, int vagas, int minimo,
                     List<String> arenas, String premios, boolean sementePorPoder, String sagaExigida) {
        // The null FFA rules become RegrasFfa.PADRAO in the canonical constructor, while the null
        // reset stays null, meaning no override.
        this(id, chaveLang, nome, formato, tipoChave, regras, partida, vagas, minimo, arenas, premios,
                sementePorPoder, sagaExigida, null, null);
    }

    /** Lê um preset do JSON; o {@code id} do JSON (ou {@code idArquivo}) identifica. Inválido = null e erro anotado. */
    public static PresetDef deJson(String idArquivo, JsonObject o, List<String> erros) {
        String id = Json.str(o, "id", idArquivo).trim();
        // The id must be 1 to 32 characters drawn from lowercase ASCII letters, digits and
        // underscore, so "Copa-1" is rejected.
        if (!id.matches("[a-z0-9_]{1,32}")) { erros.add("preset " + idArquivo + ": id inválido"); return null; }
        byte formato = Torneio.formatoPorNome(Json.str(o, "formato", "1v1"));
        // Format code 2 defaults to the "baterias" bracket and every other format to
        // "eliminacao_simples" when the JSON has no "chave".
        String chavePadrao = formato == 2 ? "baterias" : "eliminacao_simples";
        byte tipoChave = Torneio.tipoChavePorNome(Json.str(o, "chave", chavePadrao));
        // A negative code from either name lookup is treated as unknown.
        if (formato < 0 || tipoChave < 0) { erros.add("preset " + id + ": formato ou chave desconhecido"); return null; }
        // Reaproveita o validador do Torneio.
        String suporte = Torneio.suporte(formato, tipoChave);
        // A non-empty message from Torneio.suporte means the pair is unsupported, and that message
        // becomes the error text.
        if (!suporte.isEmpty()) { erros.add("preset " + id + ": " + suporte); return null; }
        List<String> arenas = Json.textos(o, "arenas");
        if (arenas.isEmpty()) arenas = Json.textos(o, "arena");     // aceita 'arena' ou 'arenas'
        // Blank arena names are dropped, so ["", "a"] keeps only "a".
        arenas.removeIf(String::isBlank);
        // resetFinal é override opcional: só é lido se o campo existir no JSON; ausente = null.
        Boolean reset = o.has("resetFinal") ? Json.bool(o, "resetFinal", true) : null;
        return new PresetDef(
                id, Json.str(o, "chaveLang", ""), Json.str(o, "nome", ""),
                formato, tipoChave,
                RegrasDeCombate.deJson(Json.obj(o, "regras")),
                RegrasPartida.deJson(Json.obj(o, "partida"), RegrasPartida.PADRAO),
                Json.inteiro(o, "vagas", 32), Json.inteiro(o, "minimo", 4),
                arenas, Json.str(o, "premios", ""), Json.bool(o, "sementePorPoder", false),
                Json.str(o, "sagaExigida", "").trim(),
                RegrasFfa.deJson(Json.obj(o, "ffa"), RegrasFfa.PADRAO),
                reset,
                Math.max(0L, Json.longo(o, "taxa", 0L)),            // ausente = taxa 0
                Json.str(o, "divisao", ""));
    }

    public JsonObject paraJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("chaveLang", chaveLang);
        o.addProperty("nome", nome);
        o.addProperty("formato", Torneio.nomeFormato(formato));
        o.addProperty("chave", Torneio.nomeTipoChave(tipoChave));
        o.add("regras", regras.paraJson());
        o.add("partida", partida.paraJson());
        // The FFA rules are written only for format 2.
        if (formato == 2) o.add("ffa", ffa.paraJson());
        // Leaving the key out when the override is null lets deJson see it as absent and read null
        // again.
        if (resetFinal != null) o.addProperty("resetFinal", resetFinal);     // override; só quando definido
        o.addProperty("vagas", vagas);
        o.addProperty("minimo", minimo);
        o.add("arenas", Json.lista(arenas));
        o.addProperty("premios", premios);
        o.addProperty("sementePorPoder", sementePorPoder);
        o.addProperty("sagaExigida", sagaExigida);
        o.addProperty("taxa", taxa);
        o.addProperty("divisao", divisao);
        return o;
    }

    public byte tipo() {
        // Always 0 for this record.
        return 0;
    }
}
