package com.dragonminez.champions.ranqueada.nucleo;

/** Constantes e conversões do sistema ranqueado (canais de rede, ids de partida/evento/tipo). Puro — sem Minecraft. */
public final class Ids {
    /**
     * Weight keys (P_) and event keys (E_) share strings such as "sequencia" and "zebra". They are
     * separate namespaces and are not interchangeable.
     */
    private Ids() {}

    // -------- Filas --------
    public static final int SOLO = 0, TIMES = 1;
    /**
     * Every value other than TIMES names the solo queue.
     */
    public static String filaId(int f) { return f == TIMES ? "times" : "solo"; }
    /**
     * Anything other than "times", ignoring case and surrounding spaces, falls back to SOLO. This
     * includes null.
     */
    public static int fila(String id) { return "times".equalsIgnoreCase(id == null ? "" : id.trim()) ? TIMES : SOLO; }

    /** Id reservado para corrida de torneio. */
    public static final int TORNEIO_ID = -77;

    // -------- Estado (servidor -> cliente) --------
    public static final byte S_ESTADO = 0, S_TABELA = 1, S_FILA = 2, S_ENCONTRADA = 3, S_RESULTADO = 4, S_MOMENTO = 5, S_DESLIGADA = 6, S_ASSISTIR = 7, S_AO_VIVO = 8;

    // -------- Comandos (cliente -> servidor) --------
    public static final byte C_PEDIR_ESTADO = 0, C_ENTRAR = 1, C_SAIR = 2, C_ACEITAR = 3, C_RECUSAR = 4, C_PEDIR_TABELA = 5;
    /**
     * Server and client codes reuse the same numbers, and only the direction tells them apart.
     * Both sides must keep these values in step.
     */
    public static final byte C_DISTANTE = 6, C_VISTO = 7, C_COMPRAR = 8, C_ASSISTIR = 9, C_SAIR_ASSISTIR = 10, C_PEDIR_AO_VIVO = 11;

    // -------- Pesos --------
    public static final String P_VITORIA = "vitoria", P_DERROTA = "derrota", P_SEQUENCIA = "sequencia", P_QUEBRA = "quebra", P_ZEBRA = "zebra",
            P_DISTANTE = "distante", P_MESMO_PAR = "mesmo_par", P_WO = "wo", P_FUGA = "fuga", P_PROTECAO = "protecao",
            P_COLOCACAO = "colocacao", P_PROVA = "prova", P_AFK = "afk";

    // -------- Eventos de evolução --------
    public static final String E_SUBIU_DIVISAO = "subiu_divisao", E_SUBIU_ELO = "subiu_elo", E_CAIU_DIVISAO = "caiu_divisao", E_CAIU_ELO = "caiu_elo",
            E_PROVA_INICIO = "prova_inicio", E_PROVA_PASSO = "prova_passo", E_PROVA_VENCEU = "prova_venceu", E_PROVA_PERDEU = "prova_perdeu", E_PROTEGIDO = "protegido",
            // Marcos de partida: colocação, sequência, quebra, zebra e elo novo.
            E_COLOCACAO = "colocacao", E_COLOCADO = "colocado", E_SEQUENCIA = "sequencia", E_QUEBRA = "quebra", E_ZEBRA = "zebra", E_ELO_NOVO = "elo_novo";

    // -------- Método da partida: como a luta acabou --------
    public static final String M_KO = "ko", M_RINGOUT = "ringout", M_TEMPO = "tempo", M_WO = "wo", M_DESISTENCIA = "desistencia", M_ANULADA = "anulada";
}
