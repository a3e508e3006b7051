package com.dragonminez.champions.treinamentomental.comum;

/**
 * Os níveis de dificuldade do treino mental, sem dependência de Minecraft. A ordem define a
 * escala.
 */
public final class TmNiveis {

    private TmNiveis() {}

    /** Níveis em ordem crescente de dificuldade. */
    public static final String[] NIVEIS = {"normal", "dificil", "lendario"};

    /** Índice do nível (sem diferenciar maiúsculas), ou {@code -1} se não existir. */
    public static int indice(String nivel) {
        for (int i = 0; i < NIVEIS.length; i++) {
            // Called on the constant, so a null nivel yields -1 instead of throwing.
            if (NIVEIS[i].equalsIgnoreCase(nivel)) return i;
        }
        return -1;
    }
}
