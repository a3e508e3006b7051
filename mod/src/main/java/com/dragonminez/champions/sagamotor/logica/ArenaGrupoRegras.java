package com.dragonminez.champions.sagamotor.logica;

import java.util.Set;
import java.util.UUID;

/**
 * Regras de combate em grupo na arena: quem vai, quem entra depois, onde fica,
 * reposição, abates, crédito e escala da onda.
 *
 * Tudo puro, sem Minecraft = testável no JUnit.
 */
public final class ArenaGrupoRegras {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private ArenaGrupoRegras() {}

    // --- flags (default = ligado; desliga via -D...=false) ---

    /** Desliga com -Ddragonminez.champions.arena.entrarDepois=false. */
    public static final boolean ENTRAR_DEPOIS =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.arena.entrarDepois", "true"));

    /** Desliga com -Ddragonminez.champions.arena.levarMesmoMundo=false. */
    public static final boolean LEVAR_MESMO_MUNDO =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.arena.levarMesmoMundo", "true"));

    /** Quantas vezes repetir. */
    public static final int REPETIR_VEZES = 5;
    /** Intervalo entre repetições. */
    public static final long REPETIR_MS = 2_000L;

    public static enum Vai { VAI, FICA_CAIDO, FICA_OUTRO_MUNDO, FICA_LONGE, FICA_SEM_MISSAO }

    /**
     * Quem vai pra arena. Quem já está lá vai sempre. Ordem das recusas importa
     * (o motivo devolvido é a primeira que falha).
     */
    public static Vai quemVai(boolean jaNaArena, boolean proximo, boolean mesmaDimensao,
                              boolean viva, boolean podeLevar, boolean comMissao) {
        if (jaNaArena) return Vai.VAI;
        // The checks run in a fixed order and the first failure is the reason returned. A dead
        // player in another dimension gets FICA_CAIDO, not FICA_OUTRO_MUNDO.
        if (!viva) return Vai.FICA_CAIDO;
        if (!mesmaDimensao) return Vai.FICA_OUTRO_MUNDO;
        if (!comMissao) return Vai.FICA_SEM_MISSAO;
        // Being far away and not being allowed to be taken both report FICA_LONGE.
        if (proximo && podeLevar) return Vai.VAI;
        return Vai.FICA_LONGE;
    }

    /** Quem entra DURANTE a luta: ligado, é do grupo, tem missão, a luta aceita
     *  e ainda cabe. */
    public enum Depois { ACOLHE, NAO_E_DO_GRUPO, DESLIGADO, SEM_MISSAO, ACABANDO, CHEIA }

    public static Depois acolherDepois(boolean acolhendo, boolean membroDoGrupo,
                                       boolean temMissao, boolean podeEntrarNoLugar,
                                       int naLuta, int vagas) {
        // Group membership is checked before the toggle, so a non-member gets NAO_E_DO_GRUPO even
        // when acolhendo is off.
        if (!membroDoGrupo) return Depois.NAO_E_DO_GRUPO;
        if (!acolhendo)      return Depois.DESLIGADO;
        if (!temMissao)      return Depois.SEM_MISSAO;
        if (!podeEntrarNoLugar) return Depois.ACABANDO;
        // A vagas of zero or below counts as one slot. With vagas 0, naLuta 0 gives ACOLHE and
        // naLuta 1 gives CHEIA.
        if (naLuta >= Math.max(1, vagas)) return Depois.CHEIA;
        return Depois.ACOLHE;
    }

    /** Onde o membro fica. */
    public enum Lugar { SEGUE_DONO, SEGUE_GRUPO, ESPERA, PERDE }

    public static Lugar lugar(boolean donoEscolheuOLugar, boolean prazoAcabou, int grupoNaArena) {
        // The owner's choice wins over group presence. ESPERA and PERDE only apply when nobody
        // from the group is in the arena.
        if (donoEscolheuOLugar)   return Lugar.SEGUE_DONO;
        if (grupoNaArena > 0)     return Lugar.SEGUE_GRUPO; // ainda há alguém do grupo lá
        if (!prazoAcabou)         return Lugar.ESPERA;
        return Lugar.PERDE;
    }

    /** Quantos entram na reposição: todos os necessários, ou -1 se passaria do
     *  teto da arena (2 × vagas). */
    public static int reposicao(int naArena, int necessarios, int vagasPerSquad) {
        if (necessarios <= 0) return 0;
        // Example: vagas 4 gives a ceiling of 8, and naArena 6 plus 3 needed is 9, so -1. There is
        // no partial fill, and callers must treat -1 differently from 0.
        int tetoArena = 2 * Math.max(1, vagasPerSquad);
        if (naArena + necessarios > tetoArena) return -1; // arena cheia: nem o 1º
        return necessarios;
    }

    /** Abate vale pq QUEM MATOU está na onda. Não pq chegou na arena. */
    public enum Abate { PARTICIPANTE, SEM_JOGADOR, DE_FORA }

    public static Abate abateDaOnda(boolean presente, boolean naOnda) {
        if (!presente) return Abate.SEM_JOGADOR;
        return naOnda ? Abate.PARTICIPANTE : Abate.DE_FORA;
    }

    /** Desliga com -Ddragonminez.champions.arena.escalaGrupo=false. */
    public static final boolean ESCALA_GRUPO =
            !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.arena.escalaGrupo", "true"));

    /** Escala da onda: COM grupo escala pelo grupo; SOLO escala pelo solista.
     *  Nunca abaixo de 1. */
    public static int escalaDaOnda(boolean comGrupo, int escalaGrupo, int escalaSolisto) {
        return Math.max(1, comGrupo ? escalaGrupo : escalaSolisto);
    }

    public enum Mudanca { IGUAL, SO_CHEGOU, SAIU }

    /** Mudou só porque alguém chegou, ou alguém saiu? */
    public static Mudanca mudanca(Set<UUID> antes,
                                  Set<UUID> depois) {
        // Set.equals compares contents, whatever the Set type. From {A,B}, the set {A,B,C} gives
        // SO_CHEGOU and {A,C} gives SAIU.
        if (antes.equals(depois)) return Mudanca.IGUAL;
        // saiu ao menos um que estava, não importa quem entrou
        return depois.containsAll(antes) ? Mudanca.SO_CHEGOU : Mudanca.SAIU;
    }

    /** Credita no fim quem participou e, além disso, chegou depois ou está no nó. */
    public static boolean creditaNoFim(boolean participou, boolean chegouDepois, boolean noNo) {
        return participou && (chegouDepois || noNo);
    }
}
