package com.dragonminez.champions.microdash.client;

import com.dragonminez.champions.fight.client.FightAnimator;
import com.dragonminez.champions.fight.client.FightClock;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * A inclinação do corpo durante o passo, como curva aditiva.
 * Cada passo registra a própria curva, que expira sozinha.
 */
public final class MicroDashCorpo {

    private MicroDashCorpo() {}

    static final String[] OSSOS = {"waist", "head", "right_arm", "left_arm"};

    /** Tempos (ticks) da curva da inclinação e peso do tronco em cada um. */
    static final float[] T = {0f, 1.5f, 3.5f, 6f, 9f};
    static final float[] TRONCO = {0f, 1f, 0.6f, -0.14f, 0f};
    /** Peso dos braços em cada tempo. */
    static final float[] BRACOS = {0f, 0.35f, 1f, 0.15f, 0f};

    /** Inclinação máxima, em graus. */
    static final float FRENTE = 17f;      // tronco no passo para frente
    static final float TRAS = 15f;        // tronco no passo para trás
    static final float LADO_DOBRA = 16f;  // dobra lateral do tronco
    static final float LADO_GIRO = 11f;   // giro do tronco no passo lateral
    static final float BRACO = 26f;       // braços na direção frente/trás
    static final float BRACO_LADO = 15f;  // braços abrindo para o lado

    /**
     * Curvas por entidade, no máximo 3 por vez.
     * Cada passo tem o próprio slot pela sequência (0-255); a mesma sequência não registra de novo.
     * Curvas canceladas ou com tempo no futuro são zeradas.
     */
    static final class Curvas {

        private record Curva(int seq, float em, float[][] keys) {}

        private final Map<Integer, ArrayDeque<Curva>> porEntidade = new HashMap<>();

        /** Reduz a escala do novo passo enquanto o tronco do passo anterior ainda está inclinado. */
        float escala(int entidade, float agora) {
            podar(agora);
            ArrayDeque<Curva> curvas = porEntidade.get(entidade);
            if (curvas == null || curvas.isEmpty()) return 1f;
            float idade = agora - curvas.peekLast().em();
            // 9 ticks is the last time in T, where the previous curve has returned to zero.
            return idade <= 0f || idade >= 9f ? 1f
                    : Math.max(0.7f, 1f - 0.5f * Math.abs(peso(TRONCO, idade)));
        }

        boolean registrar(int entidade, int seq, float agora, float[][] keys) {
            podar(agora);
            ArrayDeque<Curva> curvas =
                    porEntidade.computeIfAbsent(entidade, id -> new ArrayDeque<>());
            // The sequence is reduced to 0-255, so 0 and 256 share a slot. A repeat within the
            // 3-curve window is refused.
            int normalizada = seq & 0xFF;
            if (curvas.stream().anyMatch(curva -> curva.seq() == normalizada)) return false;
            while (curvas.size() >= 3) curvas.removeFirst();
            curvas.addLast(new Curva(normalizada, agora, keys));
            return true;
        }

        void cancelar(int entidade, int seq) {
            ArrayDeque<Curva> curvas = porEntidade.get(entidade);
            if (curvas == null) return;
            curvas.removeIf(curva -> {
                if (curva.seq() != (seq & 0xFF)) return false;
                zerar(curva.keys());
                return true;
            });
            // Empty entries are removed so quantidade returns 0 and the map does not grow.
            if (curvas.isEmpty()) porEntidade.remove(entidade);
        }

        void cancelarEntidade(int entidade) {
            ArrayDeque<Curva> curvas = porEntidade.remove(entidade);
            if (curvas != null) curvas.forEach(curva -> zerar(curva.keys()));
        }

        void limpar() {
            porEntidade.values().forEach(curvas -> curvas.forEach(curva -> zerar(curva.keys())));
            porEntidade.clear();
        }

        void podar(float agora) {
            porEntidade.entrySet().removeIf(entry -> {
                entry.getValue().removeIf(curva -> {
                    float idade = agora - curva.em();
                    // A curve stamped in the future (the clock went back) is zeroed as well as
                    // removed.
                    if (idade < 0f) zerar(curva.keys());
                    return idade < 0f || idade >= 9f;
                });
                return entry.getValue().isEmpty();
            });
        }

        int quantidade(int entidade) {
            ArrayDeque<Curva> curvas = porEntidade.get(entidade);
            return curvas == null ? 0 : curvas.size();
        }

        private static void zerar(float[][] keys) {
            for (float[] key : keys) {
                for (int i = 1; i < key.length; i++) key[i] = 0f;
            }
        }
    }

    private static final Curvas CURVAS = new Curvas();

    public static void cancelar(int entidade, int seq) { CURVAS.cancelar(entidade, seq); }

    public static void cancelarEntidade(int entidade) { CURVAS.cancelarEntidade(entidade); }

    public static void limpar() { CURVAS.limpar(); }

    /** Remove as curvas expiradas no tempo atual. */
    public static void podar() { CURVAS.podar(FightClock.now()); }

    /**
     * Inclina o corpo na direção do passo.
     * {@code dx,dz} é o vetor do passo no plano, em coordenadas do mundo;
     * é decomposto em frente e lateral conforme a rotação do corpo.
     */
    public static void inclinar(Entity e, double dx, double dz, int seq) {
        if (e == null) return;
        float yaw = e instanceof LivingEntity l ? l.f_20883_ : e.m_146908_();
        // 0.017453292 converts degrees to radians. (fx, fz) is the body's forward direction and
        // (-fz, fx) its side direction.
        double fx = -Mth.m_14031_(yaw * 0.017453292F);
        double fz = Mth.m_14089_(yaw * 0.017453292F);
        float frente = (float) (dx * fx + dz * fz);
        float lateral = (float) (dx * (-fz) + dz * fx);
        float agora = FightClock.now();
        float escala = CURVAS.escala(e.m_19879_(), agora);
        // Proporcional à entrada: um tapinha dobra só um pouco.
        float tx = frente >= 0f ? -FRENTE * frente : -TRAS * frente;
        float tz = -LADO_DOBRA * lateral;
        float ty = -LADO_GIRO * lateral;
        float[][] keys = new float[T.length][1 + OSSOS.length * 3];
        for (int i = 0; i < T.length; i++) {
            float[] k = keys[i];
            float tronco = TRONCO[i];
            float bracos = BRACOS[i];
            k[0] = T[i];
            // waist inclina; head compensa no sentido oposto
            k[1] = tx * tronco; k[2] = ty * tronco; k[3] = tz * tronco;
            // The head counters the waist at 70% on x and z and 85% on y.
            k[4] = -tx * tronco * 0.7f; k[5] = -ty * tronco * 0.85f; k[6] = -tz * tronco * 0.7f;
            float bx = -BRACO * frente * bracos;
            float bz = BRACO_LADO * lateral * bracos;
            // Indices 7 and 9 are right_arm x and z; 10 and 12 are left_arm x and z. Both arms
            // move alike, and their y stays 0.
            k[7] = bx; k[9] = bz;
            k[10] = bx; k[12] = bz;
        }
        // The additive plays only when registration succeeds, so a repeated sequence does not
        // stack a second tilt.
        if (CURVAS.registrar(e.m_19879_(), seq, agora, keys))
            FightAnimator.additive(e.m_19879_(), agora,
                    new FightAnimator.Additive(OSSOS, keys), escala);
    }

    /** Peso da curva no tempo (interpolação linear); 0 depois do último tempo. */
    static float peso(float[] pesos, float tempo) {
        for (int i = 0; i < T.length - 1; i++) {
            // This assumes pesos has one entry per T time. Past the last time, the weight is 0.
            if (tempo <= T[i + 1])
                return pesos[i] + (pesos[i + 1] - pesos[i]) * (tempo - T[i]) / (T[i + 1] - T[i]);
        }
        return 0f;
    }
}
