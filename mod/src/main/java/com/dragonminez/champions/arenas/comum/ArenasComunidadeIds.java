/*
 * Shared constants for the community-arena feature: byte ids for each requested action, size
 * limits, and translation-style keys for each refusal reason. Every refusal key is built on the
 * same prefix. txt clamps free text to a given length.
 */
package com.dragonminez.champions.arenas.comum;

/**
 * Ids das ações e chaves de recusa das Arenas da Comunidade.
 */
public final class ArenasComunidadeIds {

    /**
     * Action ids run from 0 to 17 and then from 20 to 26. Each is a distinct byte, so adding an
     * action means choosing a value not already taken here.
     */
    public static final byte AR_PEDIR_MINHAS = 0;
    public static final byte AR_NOVO = 1;
    public static final byte AR_KIT = 2;
    public static final byte AR_CANTO = 3;
    public static final byte AR_PISO_ADICIONAR = 4;
    public static final byte AR_PISO_REMOVER = 5;
    public static final byte AR_LIMITES_PADRAO = 6;
    public static final byte AR_MARCAR = 7;
    public static final byte AR_DESMARCAR = 8;
    public static final byte AR_FORMATOS = 9;
    public static final byte AR_NOME = 10;
    public static final byte AR_ENVIAR = 11;
    public static final byte AR_DESCARTAR = 12;
    public static final byte AR_RETIRAR = 13;
    public static final byte AR_EDITAR = 14;
    public static final byte AR_APAGAR = 15;
    public static final byte AR_TESTAR = 16;
    public static final byte AR_SAIR_TESTE = 17;
    public static final byte AR_PEDIR_REVISAO = 20;
    public static final byte AR_APROVAR = 21;
    public static final byte AR_REJEITAR = 22;
    public static final byte AR_VER_COPIA = 23;
    public static final byte AR_IR_ORIGEM = 24;
    public static final byte AR_DESPUBLICAR = 25;
    public static final byte AR_DESPUBLICAR_FORCADO = 26;

    /**
     * Numeric caps on ids, names, texts, argument counts and list sizes. Their units and where
     * they are enforced are not defined in this class.
     */
    public static final int MAX_ID = 32;
    public static final int MAX_NOME = 64;
    public static final int MAX_TXT = 256;
    public static final int MAX_ARGS = 4;
    public static final int MAX_MENSAGENS = 32;
    public static final int MAX_MINHAS = 32;
    public static final int MAX_FILA = 128;
    public static final int MAX_MARCADORES = 64;
    public static final int MAX_USOS = 8;
    public static final int MAX_MOTIVOS = 16;

    /**
     * "arenas.comunidade.recusa." equals ArenasIds.chave("comunidade.recusa."), so refusal keys
     * sit under the same "arenas." namespace.
     */
    public static final String RECUSA = "arenas.comunidade.recusa.";
    /**
     * Each refusal key is the prefix plus a lowercase suffix, for example
     * "arenas.comunidade.recusa.fila_cheia".
     */
    public static final String R_DESLIGADO = RECUSA + "desligado";
    public static final String R_SAGA = RECUSA + "saga";
    public static final String R_MISSAO = RECUSA + "missao";
    public static final String R_TEMPO_DE_JOGO = RECUSA + "tempo_de_jogo";
    public static final String R_PERMISSAO = RECUSA + "permissao";
    public static final String R_DIMENSAO = RECUSA + "dimensao";
    public static final String R_PENDENTES = RECUSA + "pendentes";
    public static final String R_TOTAL = RECUSA + "total";
    public static final String R_ESPERA = RECUSA + "espera";
    public static final String R_FILA_CHEIA = RECUSA + "fila_cheia";
    public static final String R_SEM_RASCUNHO = RECUSA + "sem_rascunho";
    public static final String R_NAO_DONO = RECUSA + "nao_dono";
    public static final String R_NAO_ENCONTRADA = RECUSA + "nao_encontrada";
    public static final String R_EM_USO = RECUSA + "em_uso";
    public static final String R_NOME_CURTO = RECUSA + "nome_curto";
    public static final String R_NOME_LONGO = RECUSA + "nome_longo";
    public static final String R_NOME_CARACTERES = RECUSA + "nome_caracteres";
    public static final String R_NOME_BLOQUEADO = RECUSA + "nome_bloqueado";
    public static final String R_MARCADOR = RECUSA + "marcador";
    public static final String R_FORMATO = RECUSA + "formato";
    public static final String R_TESTE_ESPERA = RECUSA + "teste_espera";
    public static final String R_TESTE_SEM_VAGA = RECUSA + "teste_sem_vaga";
    public static final String R_TESTE_DESLIGADO = RECUSA + "teste_desligado";
    public static final String R_MOTIVO = RECUSA + "motivo";
    public static final String R_SO_STAFF = RECUSA + "so_staff";
    public static final String R_JA_TEM_RASCUNHO = RECUSA + "ja_tem_rascunho";
    public static final String R_NAO_PENDENTE = RECUSA + "nao_pendente";
    public static final String R_NAO_PUBLICADA = RECUSA + "nao_publicada";
    public static final String R_EM_USO_AGORA = RECUSA + "em_uso_agora";
    public static final String R_EM_LUTA = RECUSA + "em_luta";
    public static final String R_JA_EM_ARENA = RECUSA + "ja_em_arena";
    public static final String R_FORA_DO_TESTE = RECUSA + "fora_do_teste";
    public static final String R_TENTATIVA = RECUSA + "tentativa";
    public static final String R_OCUPADO = RECUSA + "ocupado";
    public static final String R_DEVAGAR = RECUSA + "devagar";
    public static final String R_OUTRO_MUNDO = RECUSA + "outro_mundo";
    public static final String R_MUDOU = RECUSA + "mudou";
    public static final String R_SEM_ORIGEM = RECUSA + "sem_origem";
    public static final String R_ERRO = RECUSA + "erro";

    private ArenasComunidadeIds() {
    }

    /**
     * Null becomes "". Strings longer than max are cut to their first max chars, so "abcdef" with
     * max 4 becomes "abcd". max must not be negative: any string would then fail the length check
     * and the substring call would throw.
     */
    public static String txt(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }
}
