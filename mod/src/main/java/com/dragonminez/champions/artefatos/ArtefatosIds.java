/*
 * Defines the byte codes for artifact actions, signals, results and phases, plus tag names and the
 * id pattern. resultado and codigo convert between a result byte and its name by position in
 * RESULTADOS, so each RES_ constant must equal its name's index there.
 */
package com.dragonminez.champions.artefatos;

import java.util.List;
import java.util.Locale;

/** Codigos pequenos do protocolo de Artefatos. */
public final class ArtefatosIds {

    public static final byte ACAO_SYNC = 0;
    public static final byte ACAO_EQUIPAR = 1;
    public static final byte ACAO_DESEQUIPAR = 2;
    public static final byte ACAO_EVOLUIR = 3;
    public static final byte ACAO_REVELAR = 4;
    public static final byte ACAO_REROLAR = 5;
    public static final byte ACAO_DESMONTAR = 6;
    public static final byte ACAO_BLOQUEAR = 7;
    public static final byte ACAO_DEPOSITAR = 8;
    public static final byte ACAO_RETIRAR = 9;
    public static final byte ACAO_PREFERENCIA_DUELO = 10;
    /**
     * Alias: both names send code 10.
     */
    public static final byte ACAO_PREFERENCIA_RECOMPENSA = ACAO_PREFERENCIA_DUELO;
    /**
     * Counts codes 0 through 10; the alias adds none.
     */
    public static final int ACOES = 11;

    public static final byte SINAL_DROP = 100;
    public static final byte SINAL_ESCOLHA = 101;

    public static final byte RES_OK = 0;
    public static final byte RES_INVALIDO = 1;
    public static final byte RES_NAO_ENCONTRADA = 2;
    public static final byte RES_SLOT_INCOMPATIVEL = 3;
    public static final byte RES_NIVEL_MAXIMO = 4;
    public static final byte RES_SEM_REVELACAO = 5;
    public static final byte RES_SEM_FRAGMENTOS = 6;
    public static final byte RES_SEM_SALDO = 7;
    public static final byte RES_ECONOMIA_INDISPONIVEL = 8;
    public static final byte RES_BOLSA_CHEIA = 9;
    public static final byte RES_INVENTARIO_CHEIO = 10;
    public static final byte RES_BLOQUEADA = 11;
    public static final byte RES_EM_COMBATE = 12;
    public static final byte RES_DESATIVADO = 13;
    public static final byte RES_DUPLICADA = 14;
    public static final byte RES_OBSOLETO = 15;
    public static final byte RES_REEMBOLSADO = 16;
    public static final byte RES_LIMITE = 17;
    public static final byte RES_EQUIPADA = 18;
    public static final byte RES_SEM_PERMISSAO = 19;
    /**
     * The index of each name is its result code, so "bloqueada" at index 11 matches RES_BLOQUEADA.
     */
    private static final List<String> RESULTADOS = List.of("ok", "invalido", "nao_encontrada",
            "slot_incompativel", "nivel_maximo", "sem_revelacao", "sem_fragmentos", "sem_saldo",
            "economia_indisponivel", "bolsa_cheia", "inventario_cheio", "bloqueada", "em_combate",
            "desativado", "duplicada", "obsoleto", "reembolsado", "limite", "equipada", "sem_permissao");

    public static final byte FASE_ATIVOU = 0;
    public static final byte FASE_CONSUMIU = 1;
    public static final byte FASE_EXPIROU = 2;
    public static final byte FASE_PRONTO = 3;

    public static final String TAG_PECA = "dmz_artefato";
    public static final String TAG_CONTA = "dmz_artefatos";
    public static final String BONUS = "champions_artifacts";
    public static final String FRAGMENTOS = "fragmentos";
    public static final String ID = "[a-z0-9_]{1,48}";

    private ArtefatosIds() {}

    public static String resultado(byte codigo) {
        // Negative bytes and codes from 20 upward map to "invalido".
        return codigo < 0 || codigo >= RESULTADOS.size() ? "invalido" : RESULTADOS.get(codigo);
    }

    public static byte codigo(String resultado) {
        // Trimmed and lower-cased first, so " OK " gives 0; null or unknown names give
        // RES_INVALIDO.
        int indice = resultado == null ? -1 : RESULTADOS.indexOf(resultado.trim().toLowerCase(Locale.ROOT));
        return indice < 0 ? RES_INVALIDO : (byte) indice;
    }

    public static String id(String id) {
        if (id == null) return null;
        // " Anel_1 " returns "anel_1"; an empty result, more than 48 characters, or an inner space
        // or hyphen returns null.
        String limpo = id.trim().toLowerCase(Locale.ROOT);
        return limpo.matches(ID) ? limpo : null;
    }
}
