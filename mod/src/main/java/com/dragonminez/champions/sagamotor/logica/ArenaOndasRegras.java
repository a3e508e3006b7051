package com.dragonminez.champions.sagamotor.logica;

/**
 * Regras de ONDA de arena, puras (sem Minecraft) = testáveis no JUnit.
 */
public final class ArenaOndasRegras {

    private ArenaOndasRegras() {}

    /** Espera base pela chegada do chefe. */
    public static final long ESPERA_CHEFE_MS = 20_000L;

    /** Teto da espera ENTRE ondas. */
    public static final long ENTRE_ONDAS_MAX_MS = 60_000L;

    /** Espera de chegada: a base, mais 2s por repetição (até 600) quando há
     *  chefe na onda. */
    public static long esperaChegadaMs(boolean temChefeEmOnda, int quantasRepeticoes) {
        if (!temChefeEmOnda) return ESPERA_CHEFE_MS;
        // Repetitions are clamped to 0..600, so the longest wait is 20 s + 1200 s. Three
        // repetitions give 26 000 ms.
        int jogadores = Math.max(0, Math.min(quantasRepeticoes, 600));
        return ESPERA_CHEFE_MS + 2_000L * jogadores;
    }

    /** Segura entre ondas só se há onda, o campo está limpo e o motivo é
     *  "chefe_sumiu". */
    public static boolean seguraEntreOndas(boolean haOnda, boolean campoLimpo, String motivo) {
        if (!haOnda || !campoLimpo) return false;
        // Putting the constant first makes a null motivo return false.
        return "chefe_sumiu".equals(motivo);
    }

    /** Progresso do laço entre ondas: sai se a arena foi cancelada, se o chefe
     *  sumiu sem vencer a contagem, ou se passou do teto. */
    public enum Passo { SEGUE, SAI }

    public static Passo entreOndas(boolean arenaCancelada, boolean chefeSumiu,
                                   boolean venceuContagem, long inicioMs, long agoraMs) {
        if (arenaCancelada) return Passo.SAI;
        // A boss that vanished after winning the count keeps the loop going until the ceiling.
        if (chefeSumiu && !venceuContagem) return Passo.SAI;
        // The comparison is strict: at exactly 60 s the loop still returns SEGUE.
        if (agoraMs - inicioMs > ENTRE_ONDAS_MAX_MS) return Passo.SAI; // nunca espera sem fim
        return Passo.SEGUE;
    }
}
