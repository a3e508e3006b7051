/*
 * Exposes the divine tree as static string-based calls. Each call checks its input and then
 * forwards to the tree object from ArvoreDivinaPortas. Player methods first look up the player
 * with ApiServidor.jogador and return ApiPortas.semJogador's code when none is found. They then
 * check ids, operation ids and numeric ranges in a fixed order, returning codes such as
 * "id_invalido", "op_invalido" or "valor_invalido" without touching the tree. Config-level calls
 * (node JSON, values, reload) instead require ApiServidor.naThread and report "fora_da_thread"
 * otherwise. Readers return "" or 0 on bad input, while writers return an error code.
 */
package com.dragonminez.champions.api.arvoredivina;

import com.dragonminez.champions.api.comum.ApiPortas;
import com.dragonminez.champions.api.comum.ApiServidor;
import com.dragonminez.champions.divino.RacaDivina;
import com.dragonminez.champions.divino.arvore.ArvoreDivinaIds;
import com.dragonminez.champions.divino.arvore.ArvoreDivinaPortas;
import com.dragonminez.champions.divino.arvore.NoDivino;
import com.dragonminez.champions.divino.arvore.TipoNo;

import net.minecraft.server.level.ServerPlayer;

public final class ChampionsArvoreDivinaApi {

    private ChampionsArvoreDivinaApi() {
    }

    public static boolean ativo() {
        // The thread check runs first, so the tree is never asked whether it is active from the
        // wrong thread.
        return ApiServidor.naThread() && ArvoreDivinaPortas.arvore().ativo();
    }

    public static String estadoJson(String jogador) {
        ServerPlayer ref = ApiServidor.jogador(jogador);
        return ref == null ? "" : ArvoreDivinaPortas.arvore().estadoJson(ref);
    }

    public static int pontos(String jogador) {
        ServerPlayer ref = ApiServidor.jogador(jogador);
        // Negative point totals from the tree are clamped to 0; an unknown player also reads as 0.
        return ref == null ? 0 : Math.max(0, ArvoreDivinaPortas.arvore().pontos(ref));
    }

    public static String darPontos(String jogador, int quantidade, String rotulo, String operacaoId) {
        ServerPlayer ref = ApiServidor.jogador(jogador);
        if (ref == null) return ApiPortas.semJogador(jogador);
        // Only grants of 1 to 45 points pass. For example, 0 or 46 return "valor_invalido" before
        // the operation id is checked.
        if (quantidade < 1 || quantidade > 45) return "valor_invalido";
        if (!ApiPortas.opValido(operacaoId)) return "op_invalido";
        // The label goes through ApiServidor.quem, and the operation id is trimmed only after
        // opValido has accepted it.
        return ArvoreDivinaPortas.arvore().darPontos(ref, quantidade, ApiServidor.quem(rotulo), operacaoId.trim());
    }

    public static String estadoNo(String jogador, String noId) {
        ServerPlayer ref = ApiServidor.jogador(jogador);
        String id = ApiPortas.id(noId);
        // Unknown player and invalid node id both produce "", so callers cannot tell them apart
        // here.
        return ref == null || id == null ? "" : ArvoreDivinaPortas.arvore().estadoNo(ref, id);
    }

    public static String faltaNo(String jogador, String noId) {
        ServerPlayer ref = ApiServidor.jogador(jogador);
        if (ref == null) return ApiPortas.semJogador(jogador);
        String id = ApiPortas.id(noId);
        return id == null ? "id_invalido" : ArvoreDivinaPortas.arvore().faltaNo(ref, id);
    }

    /**
     * The check order fixes which error wins: missing player, then bad node id, then bad operation
     * id. A call failing all three reports the player.
     */
    public static String comprar(String jogador, String noId, String operacaoId) {
        ServerPlayer ref = ApiServidor.jogador(jogador);
        if (ref == null) return ApiPortas.semJogador(jogador);
        String id = ApiPortas.id(noId);
        if (id == null) return "id_invalido";
        if (!ApiPortas.opValido(operacaoId)) return "op_invalido";
        return ArvoreDivinaPortas.arvore().comprar(ref, id, operacaoId.trim());
    }

    public static String demonstrar(String jogador, String noId) {
        ServerPlayer ref = ApiServidor.jogador(jogador);
        if (ref == null) return ApiPortas.semJogador(jogador);
        String id = ApiPortas.id(noId);
        return id == null ? "id_invalido" : ArvoreDivinaPortas.arvore().demonstrar(ref, id);
    }

    public static String liberar(String jogador, String noId, String operacaoId) {
        ServerPlayer ref = ApiServidor.jogador(jogador);
        if (ref == null) return ApiPortas.semJogador(jogador);
        String id = ApiPortas.id(noId);
        if (id == null) return "id_invalido";
        if (!ApiPortas.opValido(operacaoId)) return "op_invalido";
        return ArvoreDivinaPortas.arvore().liberar(ref, id, operacaoId.trim());
    }

    public static String equipar(String jogador, String tipoId, int slot, String noId) {
        ServerPlayer ref = ApiServidor.jogador(jogador);
        if (ref == null) return ApiPortas.semJogador(jogador);
        TipoNo tipo = TipoNo.porId(tipoId);
        // Only ability and precept nodes have equip slots; any other or unknown type id is
        // rejected.
        if (tipo != TipoNo.HABILIDADE && tipo != TipoNo.PRECEITO) return "valor_invalido";
        if (slot < 1 || slot > 2) return "valor_invalido";
        // A null or blank node id is passed on as "" instead of being rejected. Any other value
        // must pass ApiPortas.id, or the call returns "id_invalido".
        String id = noId == null || noId.isBlank() ? "" : ApiPortas.id(noId);
        if (id == null) return "id_invalido";
        return ArvoreDivinaPortas.arvore().equipar(ref, tipo, slot, id);
    }

    public static String trocarDoutrina(String jogador, String noId, String operacaoId) {
        ServerPlayer ref = ApiServidor.jogador(jogador);
        if (ref == null) return ApiPortas.semJogador(jogador);
        String id = ApiPortas.id(noId);
        if (id == null) return "id_invalido";
        if (!ApiPortas.opValido(operacaoId)) return "op_invalido";
        return ArvoreDivinaPortas.arvore().trocarDoutrina(ref, id, operacaoId.trim());
    }

    public static String salvarConjunto(String jogador, int slot) {
        ServerPlayer ref = ApiServidor.jogador(jogador);
        if (ref == null) return ApiPortas.semJogador(jogador);
        // Saved loadouts use slots 1 to 3, while equipping above uses slots 1 to 2.
        if (slot < 1 || slot > 3) return "valor_invalido";
        return ArvoreDivinaPortas.arvore().salvarConjunto(ref, slot);
    }

    public static String usarConjunto(String jogador, int slot) {
        ServerPlayer ref = ApiServidor.jogador(jogador);
        if (ref == null) return ApiPortas.semJogador(jogador);
        if (slot < 1 || slot > 3) return "valor_invalido";
        return ArvoreDivinaPortas.arvore().usarConjunto(ref, slot);
    }

    /**
     * Accepts "comum" or a divine race id, resolved through racaOuComum. Any failed check,
     * including being off the thread, yields "".
     */
    public static String noJson(String racaId, String noId) {
        String raca = racaOuComum(racaId);
        String id = ApiPortas.id(noId);
        return ApiServidor.naThread() && raca != null && id != null
                ? ArvoreDivinaPortas.arvore().noJson(raca, id) : "";
    }

    /**
     * The thread check comes first, so an off-thread call reports "fora_da_thread" even when its
     * ids are also bad.
     */
    public static String definirNoJson(String racaId, String noId, String json, boolean substituir) {
        if (!ApiServidor.naThread()) return "fora_da_thread";
        String raca = racaOuComum(racaId);
        String id = ApiPortas.id(noId);
        if (raca == null || id == null) return "id_invalido";
        if (json == null || json.isBlank()) return "valor_invalido";
        return ArvoreDivinaPortas.arvore().definirNoJson(raca, id, json, substituir);
    }

    public static String resetar(String jogador, boolean tudo, String operacaoId) {
        ServerPlayer ref = ApiServidor.jogador(jogador);
        if (ref == null) return ApiPortas.semJogador(jogador);
        if (!ApiPortas.opValido(operacaoId)) return "op_invalido";
        return ArvoreDivinaPortas.arvore().resetar(ref, tudo, operacaoId.trim());
    }

    /**
     * The node's own validar result is returned as-is when non-empty. After that, a node is
     * refused if it is flagged native or its id matches a native id, so external registrations
     * cannot reuse native ids.
     */
    public static String registrarNo(NoDivino no) {
        if (no == null) return "valor_invalido";
        String erro = no.validar();
        if (!erro.isEmpty()) return erro;
        if (no.nativo() || ArvoreDivinaIds.nativo(no.id()) != null) return "id_de_no_nativo";
        return ArvoreDivinaPortas.arvore().registrarNo(no);
    }

    /**
     * The path is trimmed only after ApiPortas.caminhoValido accepts it; failing either check
     * returns "".
     */
    public static String valor(String caminho) {
        return ApiServidor.naThread() && ApiPortas.caminhoValido(caminho)
                ? ArvoreDivinaPortas.arvore().valor(caminho.trim()) : "";
    }

    public static String definirValor(String caminho, String json, boolean substituir) {
        if (!ApiServidor.naThread()) return "fora_da_thread";
        if (!ApiPortas.caminhoValido(caminho)) return "caminho_invalido";
        if (json == null || json.isBlank()) return "valor_invalido";
        return ArvoreDivinaPortas.arvore().definirValor(caminho.trim(), json, substituir);
    }

    public static String recarregar() {
        return ApiServidor.naThread() ? ArvoreDivinaPortas.arvore().recarregar() : "fora_da_thread";
    }

    /**
     * Normalises the id through ApiServidor.id, then lets "comum" through unchanged. Otherwise it
     * returns the id held by the matching RacaDivina entry, or null when no race matches, which
     * callers treat as an invalid id.
     */
    private static String racaOuComum(String racaId) {
        String raca = ApiServidor.id(racaId);
        if ("comum".equals(raca)) return raca;
        RacaDivina divina = RacaDivina.porId(raca);
        return divina == null ? null : divina.id;
    }
}
