package com.dragonminez.champions.bosses.vigilia.cliente;

import com.dragonminez.champions.bosses.comum.anim.AnimMat;
import com.dragonminez.champions.bosses.comum.anim.MolaCritica;

/**
 * Molas da Vigilia, construídas sobre {@link MolaCritica}.
 */
public final class VigiliaMolas {

    /** Meias-vidas da pálpebra ao fechar e ao abrir. */
    public static final double MEIA_FECHA = 0.032076;
    /**
     * Closing uses the shorter half-life, so a blink shuts faster than it reopens.
     */
    public static final double MEIA_ABRE = 0.07128;

    private VigiliaMolas() {}

    /**
     * Pálpebra: mola com meias-vidas distintas ao fechar e ao abrir.
     */
    public static final class Palpebra {
        private final MolaCritica m = new MolaCritica();
        /** Leva a abertura (0 fechada, 1 aberta) rumo ao alvo e a devolve. */
        public double passo(double alvo, double dt) {
            double a = AnimMat.sat(alvo);
            // The first call jumps straight to the target with no motion.
            if (!m.tem()) { m.por(a); return a; }
            // The half-life is picked by direction. A target below the current value means
            // closing.
            m.passo(a, a < m.x ? MEIA_FECHA : MEIA_ABRE, dt);
            return AnimMat.sat(m.x);
        }
        public double valor() {
            return AnimMat.sat(m.x);
        }

        public double velocidade() {
            return m.v;
        }
        public void por(double v) {
            m.por(AnimMat.sat(v));
        }
        public void esquecer() {
            m.esquecer();
        }
    }

    /**
     * Segue um ângulo que avança a uma taxa conhecida; saltos fora do esperado viram uma sobra
     * que a mola leva de volta a zero.
     */
    public static final class Continuo {
        private final MolaCritica sobra = new MolaCritica(0);
        private double anterior;
        private boolean tem;
        public double meiaVida = 0.35;

        public double passo(double alvo, double modo, double dt) {
            if (!tem) {
                tem = true;
                anterior = alvo;
                sobra.por(0);
                return alvo;
            }
            // Deviation from the expected advance. At 30 degrees per second and dt 0.05 the
            // expected step is +1.5. The tolerance below is then 0.875.
            double giro = alvo - (anterior + modo * dt);
            if (Math.abs(giro) > Math.abs(modo) * dt * 0.25 + 0.5)
                sobra.x = AnimMat.enrolarGraus(sobra.x - giro);
            anterior = alvo;
            sobra.passo(0, meiaVida, dt);
            return alvo + sobra.x;
        }

        public double sobra() {
            return sobra.x;
        }
        public void esquecer() {
            tem = false;
            sobra.por(0);
        }
    }
}
