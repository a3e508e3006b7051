/*
 * Derives and smooths head-turn angles. wrap and limitar normalise and clamp angles, alvo turns a
 * raw offset into a clamped, signed target, and Estado eases a stored yaw and pitch toward such
 * targets over time. Soma and escrever add an offset onto a value that other code may also set,
 * and remember what they wrote so deltas never pile up on their own output.
 */
package com.dragonminez.champions.npc.olhar;

public final class OlharCabeca {

    public static final float YAW_MAX_PADRAO = 75f;
    public static final float PITCH_MAX_PADRAO = 40f;

    private OlharCabeca() {
    }

    /**
     * Maps finite angles into [-180, 180): 270 gives -90 and -190 gives 170, while NaN or infinity
     * gives 0.
     */
    public static float wrap(float angulo) {
        if (!Float.isFinite(angulo)) return 0f;
        float a = angulo % 360f;
        if (a >= 180f) a -= 360f;
        if (a < -180f) a += 360f;
        return a;
    }

    public static float limitar(float valor, float minimo, float maximo) {
        return valor < minimo ? minimo : Math.min(valor, maximo);
    }

    public static float alvo(float angulo, float max, float direcao) {
        return limitar(wrap(angulo), -max, max) * direcao;
    }

    public static final class Estado {

        public float yaw;
        public float pitch;
        public double t = Double.NaN;

        public void seguir(float yAlvo, float pAlvo, double tempo, float meiaVida, float vMax) {
            // Snaps to the target on the first call, when time runs backwards, when it jumps by
            // more than 40, or when it is not finite.
            if (Double.isNaN(t) || tempo < t || tempo - t > 40 || !Double.isFinite(tempo)) {
                yaw = yAlvo;
                pitch = pAlvo;
                t = tempo;
                return;
            }
            float dt = (float) (tempo - t);
            t = tempo;
            if (dt <= 0f) return;
            // The eased move is 1 - e^(-dt/meiaVida) of the gap, then capped at vMax*dt. For
            // example, dt 1, meiaVida 2 and a 90 degree gap give a move of about 35, cut to 10
            // when vMax is 10. A meiaVida of 0 or less takes the whole gap, still under the cap.
            float acao = meiaVida <= 0f ? 1f : (float) (1 - Math.exp(-dt / meiaVida));
            float passo = vMax * dt;
            yaw = aproximar(yaw, yAlvo, acao, passo);
            pitch = aproximar(pitch, pAlvo, acao, passo);
        }

        static float aproximar(float atual, float alvo, float acao, float passo) {
            return wrap(atual + limitar(wrap(alvo - atual) * acao, -passo, passo));
        }
    }

    public static final class Soma {

        private float ultimoEscrito = Float.NaN;

        public float base(float atual, float anterior) {
            return Float.compare(atual, ultimoEscrito) == 0 ? anterior : atual;
        }

        public float aplicar(float atual, float delta, float anterior) {
            // Own means the value still holds this writer's last output, so anterior is the base.
            // After writing 15 over a base of 10, a new delta of 6 gives 16, not 21. A delta of 0
            // forgets and returns anterior to restore the base, or NaN so escrever leaves the
            // value alone.
            boolean propria = Float.compare(atual, ultimoEscrito) == 0;
            if (delta == 0f) {
                ultimoEscrito = Float.NaN;
                return propria ? anterior : Float.NaN;
            }
            float escrito = (propria ? anterior : atual) + delta;
            ultimoEscrito = escrito;
            return escrito;
        }

        public void esquecer() {
            ultimoEscrito = Float.NaN;
        }
    }

    public interface Escrever {
        void set(float valor);
    }

    public static void escrever(Soma soma, float atual, float delta, float anterior, Escrever aoEscrever) {
        float valor = soma.aplicar(atual, delta, anterior);
        if (!Float.isNaN(valor)) aoEscrever.set(valor);
    }
}
