/*
 * Shared constants for community tournaments: byte codes that name form fields, numeric caps, and
 * string keys for refusal reasons, blocks and motives. Every R_ key is built by appending a suffix
 * to RECUSA, so all refusals share one prefix. The B_ keys use torneio.bloqueio. instead, and the
 * MOTIVO_ values are bare words. The class holds only static constants, and its private
 * constructor stops instances from being created.
 */
package com.dragonminez.champions.torneio.comum;

public final class ComunidadeIds {

    // Campos
    public static final byte CAMPO_GERAL = 0;
    /**
     * Field codes run from CAMPO_GERAL = 0 through 9 here, and continue with CAMPO_PREMIO 10,
     * CAMPO_TAXA 11 and CAMPO_DIVISAO 12 further down; each code is distinct.
     */
    public static final byte CAMPO_NOME = 1;
    public static final byte CAMPO_FORMATO = 2;
    public static final byte CAMPO_CHAVE = 3;
    public static final byte CAMPO_VAGAS = 4;
    public static final byte CAMPO_MINIMO = 5;
    public static final byte CAMPO_INICIO = 6;
    public static final byte CAMPO_ARENA = 7;
    public static final byte CAMPO_REGRAS = 8;
    public static final byte CAMPO_PARTIDA = 9;

    // Limites
    public static final int MAX_REGRAS_JSON = 4096;
    /**
     * MAX_REGRAS_JSON above is 4096, the same figure BaseComunidade uses for regrasJson both in
     * its constructor and on the wire.
     */
    public static final int MAX_PROBLEMAS = 32;
    public static final int MAX_HABILIDADES = 512;
    public static final int MAX_ARENAS = 96;
    public static final int MAX_BASES = 16;
    public static final int MAX_INSCRITOS = 128;
    public static final int MAX_REGISTRO = 20;
    public static final int MAX_ARGS = 4;
    public static final int MAX_OPCOES = 32;

    // Causas de recusa
    public static final String RECUSA = "torneio.comunidade.recusa.";

    // Servidor e permissao
    public static final String R_DESLIGADO = RECUSA + "desligado";
    public static final String R_SAGA = RECUSA + "saga";
    public static final String R_MISSAO = RECUSA + "missao";
    public static final String R_TEMPO_DE_JOGO = RECUSA + "tempo_de_jogo";
    public static final String R_PERMISSAO = RECUSA + "permissao";
    public static final String R_LIMITE_GLOBAL = RECUSA + "limite_global";
    public static final String R_LIMITE_ANFITRIAO = RECUSA + "limite_anfitriao";
    public static final String R_COOLDOWN = RECUSA + "cooldown";
    public static final String R_LIMITE_DIARIO = RECUSA + "limite_diario";

    // Nome, formato e vagas
    public static final String R_NOME_CURTO = RECUSA + "nome_curto";
    /**
     * The name refusals give separate keys for too short, too long, bad characters, blocked,
     * reserved and repeated names, so each case can carry its own message.
     */
    public static final String R_NOME_LONGO = RECUSA + "nome_longo";
    public static final String R_NOME_CARACTERES = RECUSA + "nome_caracteres";
    public static final String R_NOME_BLOQUEADO = RECUSA + "nome_bloqueado";
    public static final String R_NOME_RESERVADO = RECUSA + "nome_reservado";
    public static final String R_NOME_REPETIDO = RECUSA + "nome_repetido";
    public static final String R_FORMATO = RECUSA + "formato";
    public static final String R_CHAVE = RECUSA + "chave";
    public static final String R_VAGAS = RECUSA + "vagas";
    /**
     * R_VAGAS and R_VAGAS_PARES are separate keys from R_MINIMO, so problems with the slot count
     * and with the minimum are reported under different keys.
     */
    public static final String R_VAGAS_PARES = RECUSA + "vagas_pares";
    public static final String R_MINIMO = RECUSA + "minimo";

    // Agenda
    public static final String R_INICIO_CEDO = RECUSA + "inicio_cedo";
    public static final String R_INICIO_TARDE = RECUSA + "inicio_tarde";
    public static final String R_INICIO_OFICIAL = RECUSA + "inicio_oficial";

    // Arena, base e regras
    public static final String R_ARENA = RECUSA + "arena";
    /**
     * The arena refusals keep R_ARENA, R_ARENA_INDISPONIVEL, R_ARENA_FORMATO and R_ARENA_FFA
     * apart, the last two matching ArenaOpcao's formatos list and lutadoresFfa field by name only.
     */
    public static final String R_ARENA_INDISPONIVEL = RECUSA + "arena_indisponivel";
    public static final String R_ARENA_FORMATO = RECUSA + "arena_formato";
    public static final String R_ARENA_FFA = RECUSA + "arena_ffa";
    public static final String R_BASE = RECUSA + "base";
    public static final String R_REGRAS_OPCAO = RECUSA + "regras_opcao";
    public static final String R_REGRAS_BANIDAS_DEMAIS = RECUSA + "regras_banidas_demais";
    public static final String R_REGRAS_BANIDA_DESCONHECIDA = RECUSA + "regras_banida_desconhecida";
    public static final String R_REGRAS_TETO = RECUSA + "regras_teto";
    public static final String R_PARTIDA_OPCAO = RECUSA + "partida_opcao";

    // Gestao do anfitriao
    public static final String R_SERVIDOR = RECUSA + "servidor";
    public static final String R_NAO_ENCONTRADO = RECUSA + "nao_encontrado";
    public static final String R_NAO_ANFITRIAO = RECUSA + "nao_anfitriao";
    public static final String R_JA_COMECOU = RECUSA + "ja_comecou";
    public static final String R_DIVULGAR_ESPERA = RECUSA + "divulgar_espera";
    public static final String R_DIVULGAR_LIMITE = RECUSA + "divulgar_limite";
    public static final String R_SO_STAFF = RECUSA + "so_staff";
    /**
     * B_ keys sit under torneio.bloqueio. rather than RECUSA, so they fall outside the refusal
     * prefix; B_IP_ANFITRIAO shares that same prefix.
     */
    public static final String B_ANFITRIAO = "torneio.bloqueio.anfitriao";
    public static final String B_IP_ANFITRIAO = "torneio.bloqueio.ip_anfitriao";
    /**
     * MOTIVO_ values are plain words with no dotted prefix, unlike the R_ and B_ keys.
     */
    public static final String MOTIVO_ANFITRIAO = "anfitriao";
    public static final String MOTIVO_ARENA_RETIRADA = "arena_retirada";

    // Staff
    public static final String R_BLOQUEADO = RECUSA + "bloqueado";
    public static final String R_REGRAS_NAO_BANIVEL = RECUSA + "regras_nao_banivel";
    public static final String R_DIVULGAR_FECHADO = RECUSA + "divulgar_fechado";
    public static final String MOTIVO_STAFF = "staff";

    // Prefixo das opcoes
    public static final String OPCAO = "torneio.comunidade.opcao.";

    // Premio e gestao durante a partida
    public static final byte CAMPO_PREMIO = 10;
    public static final String R_PACOTE = RECUSA + "pacote";
    public static final String R_PODER_DESLIGADO = RECUSA + "poder_desligado";
    /**
     * The pause, expel, postpone and notice refusals each come in pairs, such as a state or target
     * key and a limit key, so callers can report which condition failed.
     */
    public static final String R_PAUSA_ESTADO = RECUSA + "pausa_estado";
    public static final String R_PAUSA_JA = RECUSA + "pausa_ja";
    public static final String R_PAUSA_LIMITE = RECUSA + "pausa_limite";
    public static final String R_NAO_PAUSADO = RECUSA + "nao_pausado";
    public static final String R_EXPULSAR_ALVO = RECUSA + "expulsar_alvo";
    public static final String R_EXPULSAR_LIMITE = RECUSA + "expulsar_limite";
    public static final String R_MOTIVO = RECUSA + "motivo";
    public static final String R_ADIAR_ESTADO = RECUSA + "adiar_estado";
    public static final String R_ADIAR_LIMITE = RECUSA + "adiar_limite";
    public static final String R_AVISO_TEXTO = RECUSA + "aviso_texto";
    public static final String R_AVISO_BLOQUEADO = RECUSA + "aviso_bloqueado";
    public static final String R_AVISO_ESPERA = RECUSA + "aviso_espera";
    public static final String R_AVISO_LIMITE = RECUSA + "aviso_limite";

    // Taxa de entrada e divisao do premio
    public static final byte CAMPO_TAXA = 11;
    /**
     * CAMPO_DIVISAO is 12, following CAMPO_TAXA 11, which makes 0 through 12 the field codes in
     * use.
     */
    public static final byte CAMPO_DIVISAO = 12;
    public static final String R_TAXA_DESLIGADA = RECUSA + "taxa_desligada";
    public static final String R_TAXA_FAIXA = RECUSA + "taxa_faixa";
    public static final String R_TAXA_PASSO = RECUSA + "taxa_passo";
    public static final String R_DIVISAO_DESCONHECIDA = RECUSA + "divisao_desconhecida";
    public static final String R_DIVISAO_LIVRE = RECUSA + "divisao_livre";
    public static final String R_DIVISAO_VALOR = RECUSA + "divisao_valor";
    public static final String R_DIVISAO_SOMA = RECUSA + "divisao_soma";
    public static final String R_DIVISAO_ORDEM = RECUSA + "divisao_ordem";
    public static final String R_DIVISAO_PRIMEIRO = RECUSA + "divisao_primeiro";
    public static final String R_DIVISAO_COLOCACOES = RECUSA + "divisao_colocacoes";
    public static final String R_DIVISAO_FORMATO = RECUSA + "divisao_formato";
    /**
     * B_TAXA_SALDO and B_TAXA_INDISPONIVEL use the bloqueio prefix, like B_ANFITRIAO and
     * B_IP_ANFITRIAO.
     */
    public static final String B_TAXA_SALDO = "torneio.bloqueio.taxa_saldo";
    public static final String B_TAXA_INDISPONIVEL = "torneio.bloqueio.taxa_indisponivel";
    /**
     * With this one there are four MOTIVO_ values: anfitriao, arena_retirada, staff and
     * pote_minimo.
     */
    public static final String MOTIVO_POTE_MINIMO = "pote_minimo";

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private ComunidadeIds() {
    }
}
