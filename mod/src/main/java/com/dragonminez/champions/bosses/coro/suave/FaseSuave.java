package com.dragonminez.champions.bosses.coro.suave;

import com.dragonminez.champions.bosses.comum.anim.AnimMat;

/**
 * A entrada suave de uma fase: o grau nasce em 0, espera a graca e cresce ate 1 ao longo
 * de {@code dura} segundos, e zera de volta quando a fase some.
 */
public final class FaseSuave {
    public final double graca;
    public final double dura;

    private double k;
    private double espera;
    private boolean viuClipe;
    private boolean decidiu;

    public FaseSuave(double graca, double dura) {
        this.graca = graca;
        this.dura = dura;
    }

    /**
     * Avanca um quadro.
     *
     * @param ativo a fase esta aberta
     * @param clipe ha clipe rodando por cima da base
     * @param jaTerminou na primeira borda ativa, abre a fase de vez em vez de crescer
     * @param dt segundos desde o quadro anterior
     * @return o grau da fase neste quadro, 0..1
     */
    public double passo(boolean ativo, boolean clipe, boolean jaTerminou, double dt) {
        // A running clip wins over everything. The degree is 0 whatever ativo or jaTerminou say.
        if (clipe) {
            // Viu o clipe: fica decidido e o grau volta a zero.
            viuClipe = true;
            decidiu = true;
            k = 0;
            espera = 0;
            return 0;
        }
        // viuClipe stays set until esquecer(). Until then every frame without a clip returns 1,
        // even with ativo false.
        if (viuClipe) {
            // Depois de um clipe, a fase fica aberta por inteiro.
            k = 1;
            return 1;
        }
        if (!ativo) {
            // Sem clipe e sem fase: tudo volta ao inicio.
            k = 0;
            espera = 0;
            decidiu = false;
            return 0;
        }
        if (!decidiu) {
            // A decisao se toma uma vez, na primeira borda, e nao se repete por quadro.
            decidiu = true;
            if (jaTerminou) {
                k = 1;
            }
        }
        // Once full, the wait and the easing are skipped.
        if (k >= 1) return 1;
        if (dt > 0) {
            espera += dt;
            // Growth starts only after graca seconds of summed dt. With graca 0.2, dura 0.5 and dt
            // 0.1, k becomes 0.2 on the second frame and 1 on the sixth.
            if (espera >= graca) {
                // The 1e-3 floor keeps a zero dura from dividing by zero, so any dt of at least
                // 1e-3 fills k in one frame.
                k = Math.min(1, k + dt / Math.max(1e-3, dura));
            }
        }
        // Returns the eased value, not k. completo() tests the raw k.
        return AnimMat.su5(k);
    }

    /** Fim de ciclo: limpa o grau, a espera e a decisao. */
    public void esquecer() {
        k = 0;
        espera = 0;
        viuClipe = false;
        decidiu = false;
    }

    /** A fase fechou por inteiro, ou ja viu um clipe. */
    public boolean completo() {
        return k >= 1 || viuClipe;
    }
}
