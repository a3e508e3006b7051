/*
 * Holds the shared byte and int codes for a tournament's type, format, bracket kind, state,
 * entrant situation, match state, result reason, fight phase, actions, screens and scenes, plus
 * size caps and one helper that trims text to a cap. Values are distinct within one group, but
 * separate groups reuse the same numbers, so a byte only has meaning next to the field it is read
 * for. The AC_ codes are spread over several blocks yet form one sequence from 0 to 23, as TELA_
 * runs from 0 to 5 and CENA_ from 0 to 8. A new code in these groups must take the next free
 * number instead of starting again at 0.
 */
package com.dragonminez.champions.torneio.comum;

public final class TorneioIds {
    private TorneioIds() {}

    public static final byte TIPO_OFICIAL = 0;
    public static final byte TIPO_COMUNIDADE = 1;

    public static final byte FORMATO_1V1 = 0;
    public static final byte FORMATO_2V2 = 1;
    public static final byte FORMATO_FFA = 2;

    public static final byte CHAVE_ELIMINACAO_SIMPLES = 0;
    public static final byte CHAVE_DUPLA_ELIMINACAO = 1;
    public static final byte CHAVE_GRUPOS = 2;
    public static final byte CHAVE_TRES_LUTAS = 3;
    public static final byte CHAVE_BATERIAS = 4;

    public static final byte EST_RASCUNHO = 0;
    public static final byte EST_INSCRICOES = 1;
    public static final byte EST_CHECKIN = 2;
    public static final byte EST_SORTEIO = 3;
    public static final byte EST_EM_ANDAMENTO = 4;
    public static final byte EST_PAUSADO = 5;
    public static final byte EST_FINALIZADO = 6;
    public static final byte EST_CANCELADO = 7;

    public static final byte SIT_NADA = 0;
    public static final byte SIT_INSCRITO = 1;
    public static final byte SIT_CONFIRMADO = 2;
    public static final byte SIT_JOGANDO = 3;
    public static final byte SIT_ELIMINADO = 4;
    public static final byte SIT_CAMPEAO = 5;

    public static final byte CONF_PENDENTE = 0;
    public static final byte CONF_AGENDADO = 1;
    public static final byte CONF_AO_VIVO = 2;
    public static final byte CONF_CONCLUIDO = 3;

    public static final byte MOT_NENHUM = 0;
    public static final byte MOT_KO = 1;
    public static final byte MOT_RINGOUT = 2;
    public static final byte MOT_TEMPO = 3;
    public static final byte MOT_WO = 4;
    public static final byte MOT_DESISTENCIA = 5;
    public static final byte MOT_EMPATE = 6;
    public static final byte MOT_PASSE = 7;

    public static final byte FASE_CHAMADA = 0;
    public static final byte FASE_INTRO = 1;
    public static final byte FASE_CONTAGEM = 2;
    public static final byte FASE_LUTA = 3;
    public static final byte FASE_INTERVALO = 4;
    public static final byte FASE_PAUSA = 5;
    public static final byte FASE_FIM = 6;

    public static final byte ENT_A_DEFINIR = 0;
    public static final byte ENT_JOGADOR = 1;
    public static final byte ENT_PASSE = 2;

    public static final byte CHIP_NEUTRO = 0;
    public static final byte CHIP_LIGADO = 1;
    public static final byte CHIP_BLOQUEADO = 2;

    public static final byte AC_PEDIR_LISTA = 0;
    public static final byte AC_INSCREVER = 1;
    public static final byte AC_SAIR = 2;
    public static final byte AC_CONFIRMAR = 3;
    public static final byte AC_PEDIR_CHAVE = 4;
    public static final byte AC_PULAR_INTRO = 5;
    public static final byte AC_DESISTIR = 6;
    public static final byte AC_ASSISTIR = 7;
    public static final byte AC_PULAR_TRANSICAO = 8;

    public static final byte TELA_HUB = 0;
    public static final byte TELA_CHAVE = 1;
    /**
     * CHAVE_PARA_TELA and CHAVE_PARA_QUADRO reuse 0 and 1 under the same CHAVE_ prefix as the
     * bracket kinds above, so the two groups must not be mixed when reading a byte.
     */
    public static final byte CHAVE_PARA_TELA = 0;
    public static final byte CHAVE_PARA_QUADRO = 1;
    public static final byte CENA_INTRO = 0;
    public static final byte CENA_ROUND = 1;
    public static final byte CENA_CONTAGEM = 2;
    public static final byte CENA_LUTEM = 3;
    public static final byte CENA_CARIMBO = 4;
    public static final byte CENA_CAMPEAO = 5;
    public static final byte CENA_FIM = 6;
    public static final byte CENA_PULAR = 7;

    public static final byte SECAO_PRINCIPAL = 0;
    public static final byte SECAO_INFERIOR = 1;
    public static final byte SECAO_GRANDE_FINAL = 2;
    public static final byte SECAO_REINICIO = 3;
    public static final byte SECAO_GRUPO = 4;

    /**
     * Continues the action sequence after AC_PULAR_TRANSICAO at 8, so these codes never collide
     * with the first nine actions.
     */
    public static final byte AC_CONVIDAR = 9;
    public static final byte AC_ACEITAR_CONVITE = 10;
    public static final byte AC_RECUSAR_CONVITE = 11;
    public static final byte AC_SAIR_ASSISTIR = 12;

    public static final byte AC_CAMERA_ESPECTADOR = 13;
    public static final byte AC_DESFAZER_DUPLA = 14;

    public static final byte CAM_LIVRE = 0;
    public static final byte CAM_SEGUIR = 1;
    public static final byte CAM_TRANSMISSAO = 2;

    /**
     * Takes 8, the number after CENA_PULAR, so it stays distinct from the other scene codes.
     */
    public static final byte CENA_CERIMONIA = 8;

    public static final int MAX_GRUPOS = 16;
    public static final int MAX_BATERIAS = 64;
    public static final int MAX_LADOS = 8;

    public static final byte AC_PEDIR_CRIACAO = 15;

    public static final byte AC_PEDIR_PAINEL = 16;
    public static final byte AC_CANCELAR_COMUNIDADE = 17;
    public static final byte AC_DIVULGAR = 18;

    /**
     * Continues the screen numbering after TELA_HUB and TELA_CHAVE at 0 and 1.
     */
    public static final byte TELA_CRIAR = 2;
    public static final byte TELA_PAINEL = 3;
    public static final byte TELA_ARENAS = 4;
    public static final byte TELA_REVISAO = 5;

    public static final byte AC_ANF_PAUSAR = 19;
    public static final byte AC_ANF_RETOMAR = 20;
    public static final byte AC_ANF_EXPULSAR = 21;
    public static final byte AC_ANF_ADIAR = 22;
    public static final byte AC_ANF_AVISO = 23;

    public static final int MAX_AVISO_ANFITRIAO = 120;

    public static final int MAX_ARG_ACAO = 256;

    /**
     * TorneioResumo caps its name fields with the literal 64 and its preset and bloqueio fields
     * with the literal 96, not with MAX_NOME and MAX_CHAVE_LANG, so changing these constants alone
     * leaves those caps as they are.
     */
    public static final int MAX_NOME = 64;
    public static final int MAX_CHAVE_LANG = 96;
    public static final int MAX_TEXTO = 256;
    public static final int MAX_LISTA = 128;
    public static final int MAX_CONFRONTOS = 512;
    /**
     * TorneioResumo applies MAX_CHIPS and MAX_PREMIOS both when it builds a record and when it
     * reads one, so lowering either cuts lists on both paths.
     */
    public static final int MAX_CHIPS = 32;
    public static final int MAX_PREMIOS = 16;
    public static final int MAX_PISO = 16;

    /**
     * Returns an empty string for null, otherwise the first max characters, and leaves shorter
     * text unchanged: txt("abcdef", 3) gives "abc" and txt("ab", 3) gives "ab". With a negative
     * max the length test fails and substring throws StringIndexOutOfBoundsException.
     */
    public static String txt(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }
}
