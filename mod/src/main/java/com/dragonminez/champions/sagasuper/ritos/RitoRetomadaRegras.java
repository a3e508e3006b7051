package com.dragonminez.champions.sagasuper.ritos;

import java.util.List;

/**
 * Regras PURAS do 'tentar de novo' dos ritos, sem Forge nem Minecraft: testavel so com o JDK.
 */
public final class RitoRetomadaRegras {
    private RitoRetomadaRegras() {}

    /** Progresso -> vetor de PASSOS feitos, com a ordem dos objetivos sequenciais. */
    public static boolean[] guardar(boolean objetivosParalelos, int[] progresso, int[] alvo) {
        int n = Math.min(progresso.length, alvo.length);
        boolean[] feitos = new boolean[n];
        for (int i = 0; i < n; i++) {
            boolean concluido = alvo[i] > 0 && progresso[i] >= alvo[i];
            // In sequential mode the first unfinished objective stops the scan. With progress
            // [5,2,4] and targets [5,3,4] the result is [true,false,false], while parallel mode
            // would give [true,false,true]. A target of 0 never counts as done.
            if (!concluido && !objetivosParalelos) break;   // sequencial: passo so conta se os anteriores fecharam
            feitos[i] = concluido;
        }
        return feitos;
    }

    public static int passos(boolean[] feitos) {
        int n = 0;
        if (feitos != null) for (boolean f : feitos) if (f) n++;
        return n;
    }

    public static int mascara(boolean[] feitos) {
        int m = 0;
        // Only bits 0 to 30 are used, so the mask never reaches the sign bit. [true,true,false]
        // gives m = 3 with n = 3.
        if (feitos != null) for (int i = 0; i < feitos.length && i < 31; i++) {
            if (feitos[i]) m |= 1 << i;
        }
        return m;
    }

    public static boolean[] deMascara(int mascara, int tamanho) {
        // The length is clamped to 0..31, so a negative or oversized saved n cannot index past the
        // mask.
        boolean[] feitos = new boolean[Math.max(0, Math.min(31, tamanho))];
        for (int i = 0; i < feitos.length; i++) feitos[i] = ((mascara >>> i) & 1) == 1;
        return feitos;
    }

    /**
     * So devolve a retomada a um progresso NOVO: do tamanho que guardou e todo zerado. Se o
     * jogador ja progrediu o rito, nada se desfaz.
     */
    public static boolean podeAplicar(int[] progresso, int tamanhoGuardado) {
        if (progresso == null || progresso.length != tamanhoGuardado) return false;
        for (int p : progresso) if (p != 0) return false;
        return true;
    }

    public static boolean vale(String questKey, List<String> prefixos, List<String> exatas) {
        if (questKey == null || questKey.isEmpty()) return false;
        // An exact key in the list counts even when no prefix matches. Null or empty prefixes are
        // ignored.
        if (exatas != null && exatas.contains(questKey)) return true;
        if (prefixos != null) for (String p : prefixos) {
            if (p != null && !p.isEmpty() && questKey.startsWith(p)) return true;
        }
        return false;
    }
}
