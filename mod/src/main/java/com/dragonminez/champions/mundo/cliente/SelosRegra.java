package com.dragonminez.champions.mundo.cliente;

/**
 * A regra dos selos do cartao, separada da tela pra poder ser testada sem
 * abrir uma instancia do Minecraft: so conhece larguras.
 *
 * Modos de um selo: 0 = completo, 1 = compacto, 2 = escondido.
 */
public final class SelosRegra {

    /**
     * Pure width arithmetic with no game objects. The three arrays passed to arranjo and soma are
     * read by the same index, so they must be at least as long as textW.
     */
    private SelosRegra() {}

    /** Altura de uma linha de selos. */
    public static final int ALTURA = 13;

    public static final int ESPACO = 3;

    /**
     * Largura de um selo, na mesma conta do desenho. {@code numero} e a largura do
     * rotulo (ignorada no modo compacto) e {@code glifos} a largura extra do selo.
     */
    public static int largura(int numero, boolean compacto, int glifos) {
        if (compacto) return 15 + glifos;
        // Full seal is 12 + glifos + 4 + label + 6; compact is 15 + glifos. With label 20 and
        // glifos 5, that is 47 full versus 20 compact.
        return 12 + glifos + 4 + numero + 6;
    }

    /**
     * Decide o modo de cada selo, comecando por todos completos e recuando em fases
     * enquanto a soma nao cabe em {@code disponivel}: primeiro compacta os que nao
     * sao cheios, depois compacta todos, depois esconde os que nao sao cheios. Se
     * ainda nao couber, esconde selos a partir do ultimo.
     */
    public static int[] arranjo(int[] textW, int[] glifos, boolean[] cheio, int disponivel) {
        final int compacto = 1, escondido = 2;
        int n = textW.length;
        int[] modo = new int[n];
        // Mode changes carry over between phases, and each phase runs only after the previous one
        // still overflows. Phase 3 only re-checks the result of phase 2.
        for (int fase = 0; fase <= 3; fase++) {
            if (soma(textW, glifos, modo) <= disponivel) return modo;
            for (int i = 0; i < n; i++) {
                if (fase == 0 && !cheio[i]) modo[i] = compacto;
                else if (fase == 1) modo[i] = Math.max(modo[i], compacto);
                else if (fase == 2 && !cheio[i]) modo[i] = escondido;
            }
        }
        // Muito estreito: esconde do fim pro comeco ate caber.
        for (int i = n - 1; i >= 0 && soma(textW, glifos, modo) > disponivel; i--) modo[i] = escondido;
        // If disponivel is negative, every seal ends hidden.
        return modo;
    }

    public static int soma(int[] textW, int[] glifos, int[] modo) {
        final int escondido = 2;
        int total = 0, visiveis = 0;
        for (int i = 0; i < textW.length; i++) {
            if (modo[i] >= escondido) continue;
            total += largura(textW[i], modo[i] == 1, glifos[i]);
            visiveis++;
        }
        // The gap is counted only between visible seals. Three visible seals add 2 * 3 = 6; none
        // visible gives 0.
        return total + Math.max(0, visiveis - 1) * ESPACO;
    }
}
