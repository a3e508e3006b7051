package com.dragonminez.champions.bosses.vigilia;

import com.dragonminez.champions.bosses.comum.anim.AnimMat;
import com.dragonminez.champions.bosses.comum.anim.MolaCritica;

import java.util.UUID;

/** Giro da cabeça da Vigília: velocidade limitada e escolha de qual jogador olhar. */
public final class VigiliaGiro {

    private VigiliaGiro() {}

    public static final class Regras {
        public boolean ligado = true;
        public boolean praca = false;
        public double grausSeg = 30.0;
        public double meiaVidaSeg = 0.6;
        public double focoMinSeg = 4.0;      // não troca de alvo antes disto...
        public double margemGraus = 20.0;    // ...nem se o novo exigir girar até a margem

        public Regras() {}

        public Regras(boolean ligado, boolean praca, double grausSeg, double meiaVidaSeg,
                      double focoMinSeg, double margemGraus) {
            this.ligado = ligado;
            this.praca = praca;
            this.grausSeg = grausSeg;
            this.meiaVidaSeg = meiaVidaSeg;
            this.focoMinSeg = focoMinSeg;
            this.margemGraus = margemGraus;
        }

        /**
         * A negative focoMinSeg counts as zero. For example, 4.0 s gives 4000 ms and 0.0015 s
         * rounds to 2 ms.
         */
        public long focoMinMs() { return Math.round(Math.max(0, focoMinSeg) * 1000.0); }

        @Override
        public String toString() {
            return ligado
                    ? (praca ? "praca" : "alvo") + " " + grausSeg + "°/s meiaVida=" + meiaVidaSeg
                    + "s foco≥" + focoMinSeg + "s margem=" + margemGraus + "°"
                    : "antigo";
        }
    }

    public static final class Estado {
        /** A nuca é uma mola: a partida sai de onde o boss estava virado. */
        final MolaCritica mola = new MolaCritica();
        UUID foco;
        long focoDesdeMs;
        public int trocas;

        public UUID foco() { return foco; }

        public void esquecer() {
            mola.esquecer();
            foco = null;
            focoDesdeMs = 0L;
        }
    }

    /**
     * Escolhe o alvo que a cabeça olha. O foco some na hora se deixar de estar visível;
     * a troca para outro alvo só acontece depois de {@code focoMinSeg} e se o giro
     * necessário passar da margem.
     */
    public static UUID foco(Estado estado, Regras regras, UUID quemMaisOlhou, boolean visivel,
                            double yawAtual, double yawDeOndeVem, long agoraMs) {
        // Visibility is checked before anything else, so a focus that is no longer visible is
        // dropped even when no new candidate comes in. In that case the method returns null.
        if (estado.foco != null && !visivel) estado.foco = null;
        if (quemMaisOlhou == null || quemMaisOlhou.equals(estado.foco)) return estado.foco;
        // With no current focus there is no hold time and no margin. The candidate is taken at
        // once and counts as a switch.
        if (estado.foco == null) return trocar(estado, quemMaisOlhou, agoraMs);
        if (agoraMs - estado.focoDesdeMs < regras.focoMinMs()) return estado.foco;
        // Exactly at the margin the focus is kept. With margemGraus 20, a 20° turn keeps the
        // current target and a 21° turn switches.
        if (Math.abs(AnimMat.deltaGraus(yawAtual, yawDeOndeVem)) <= regras.margemGraus) return estado.foco;
        return trocar(estado, quemMaisOlhou, agoraMs);
    }

    private static UUID trocar(Estado estado, UUID novo, long agoraMs) {
        estado.foco = novo;
        estado.focoDesdeMs = agoraMs;
        estado.trocas++;
        return novo;
    }

    /**
     * Um tique de giro: a mola leva a cabeça até {@code alvoGraus}, limitada a
     * {@code grausSeg}.
     */
    public static double passo(Estado estado, Regras regras, double yawAtual, double alvoGraus, double dtSeg) {
        // When the spring has nothing yet, it is seeded from the current yaw. The first turn then
        // starts from where the boss is already facing.
        if (!estado.mola.tem()) estado.mola.por(yawAtual);
        // Alvo NaN: mantém a cabeça onde a mola já está
        double alvoEfetivo = Double.isNaN(alvoGraus) ? estado.mola.x : alvoGraus;
        // Negative half-life, speed or dt are clamped to zero before they reach the spring.
        return estado.mola.passoGraus(alvoEfetivo, Math.max(0, regras.meiaVidaSeg), Math.max(0, dtSeg), Math.max(0, regras.grausSeg));
    }

    public static double yawPara(double x, double z, double tx, double tz) {
        return VigiliaForma.yawPara(x, z, tx, tz);
    }
}
