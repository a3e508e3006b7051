package com.dragonminez.champions.bosses.luta;

import com.dragonminez.champions.bosses.comum.BossesRegras;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A álgebra pura do encontro, sem acesso ao mundo: coleira, levas de fases por limiar de
 * vida, fatores do modo de lag, cota de capangas, passo de aproximação e checagens do diretor.
 */
final class EncontroCalculo {

    private EncontroCalculo() {}

    /** A coleira: fora do raio o monstro volta; voltando, só solta abaixo de 60% do raio
     *  (histerese). {@code raio <= 0} desliga. */
    static boolean coleira(double dist, double raio, boolean voltando) {
        // A non-positive radius disables the leash.
        if (raio <= 0) return false;
        // For example, with radius 20 the leash triggers past 20, and while returning it holds
        // until the distance drops to 12 or less.
        return voltando ? dist > raio * 0.6 : dist > raio;
    }

    /** Os índices de limiar que a fração de vida atravessou e ainda não tinham disparado
     *  (são adicionados a {@code saidas}). */
    static List<Integer> levasAgora(List<Double> limiares, Set<Integer> saidas,
                                    double fracao) {
        List<Integer> levas = new ArrayList<>();
        for (int j = 0; j < limiares.size(); j++) {
            // The add runs only for crossed thresholds and succeeds once per index, so each wave
            // fires once. A large drop can fire several at once: with thresholds 0.75 and 0.5, a
            // fraction of 0.4 returns both.
            if (fracao <= limiares.get(j) && saidas.add(j)) levas.add(j);
        }
        return levas;
    }

    /** O fator de ritmo do modo de lag nos intervalos do encontro. Nulo → normal. */
    static double fatorIntervalo(BossesRegras.ModoLag modo) {
        if (modo == null) return 1.0;
        return switch (modo) {
            case NORMAL -> 1.0;
            case REDUZIDO -> 1.25;
            case MINIMO -> 1.5;
        };
    }

    /** O fator do intervalo de aviso: só o modo mínimo estica. */
    static double fatorAviso(BossesRegras.ModoLag modo) {
        return modo == BossesRegras.ModoLag.MINIMO ? 1.5 : 1.0;
    }

    /** O aviso mínimo: 8 no modo mínimo, nenhum nos demais. */
    static int avisoMinimo(BossesRegras.ModoLag modo) {
        return modo == BossesRegras.ModoLag.MINIMO ? 8 : 0;
    }

    /** A cota de capangas sob lag: completa no normal, metade (arredondada para cima) no
     *  reduzido, nenhum no mínimo. */
    static int capangasSobLag(int alvo, BossesRegras.ModoLag modo) {
        if (modo == null || modo == BossesRegras.ModoLag.NORMAL) return Math.max(0, alvo);
        // Negative targets become 0. For example, a target of 5 under reduced mode gives 3.
        if (modo == BossesRegras.ModoLag.REDUZIDO) return (int) Math.ceil(Math.max(0, alvo) * 0.5);
        return 0;
    }

    /** O passo de aproximação no plano XZ em direção ao jogador, sem passar dele; nulo se já
     *  estiver perto o bastante. */
    static double[] passoDeAproximacao(
            double demonioX,
            double demonioZ,
            double jogadorX,
            double jogadorZ,
            double distanciaAtual,
            double distanciaAlvo,
            double velocidade) {
        // A NaN distance fails the comparison. A distance of Double.MAX_VALUE never produces a
        // step.
        if (!(distanciaAtual > distanciaAlvo) || distanciaAtual == Double.MAX_VALUE) { return null; }
        double dx = jogadorX - demonioX;
        double dz = jogadorZ - demonioZ;
        double norma = Math.sqrt(dx * dx + dz * dz);
        // Coincident positions would divide by a near-zero norm.
        if (norma < 1e-4) { return null; }
        // Capping the step at the norm keeps it from passing the player.
        double passo = Math.min(velocidade, norma);
        return new double[]{(dx / norma) * passo, (dz / norma) * passo};
    }

    /** Fora do modo exato todo corpo é aceito; dentro dele, só o corpo com vida exata. */
    static boolean corpoAceito(boolean modoExact, boolean corpoExato) {
        return !modoExact || corpoExato;
    }

    /** O diretor sumiu quando, fora da saída e com limite positivo, o último passo ficou
     *  mais antigo que o limite. */
    static boolean diretorSumiu(long agoraMs, long ultimoPassoMs, long esperadoMs, boolean corpoSumiu) {
        // A vanished body is handled elsewhere, not reported as a lost director.
        if (corpoSumiu) return false;
        // A non-positive limit disables the check. For example, with a 5000 ms limit, a step taken
        // 6000 ms ago counts as lost.
        return esperadoMs > 0 && agoraMs - ultimoPassoMs > esperadoMs;
    }
}
