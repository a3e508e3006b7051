package com.dragonminez.champions.armas.cliente;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.keyframe.AnimationPoint;
import software.bernie.geckolib.core.keyframe.BoneAnimation;
import software.bernie.geckolib.core.keyframe.BoneAnimationQueue;
import software.bernie.geckolib.core.state.BoneSnapshot;

/**
 * Memória da base de voo: guarda, para os ossos do corpo, a pose avaliada dos
 * clipes "base.fly_*". Na troca de clipe, se o novo não anima a posição da raiz,
 * a posição anterior da raiz decai até zero ao longo da transição.
 */
public final class ArmasVooBase {

    /**
     * Indices into ArmasPorteClipes.OSSOS. Index 0 is handled as the root. Only these four bones
     * are captured or copied.
     */
    private static final int[] CORPO = {0, 1, 5, 6};

    private final Map<String, BoneSnapshot> memoria = new HashMap<>();
    private final Map<String, BoneSnapshot> mistura = new HashMap<>();
    /**
     * One row per bone: 0-2 are rotation in degrees and 3-5 are position. X position is stored
     * negated.
     */
    private final double[][] pose = new double[ArmasPorteClipes.OSSOS.length][6];
    private String clipe;
    private double inicio;
    private final double[] raizAnterior = new double[3];
    private boolean valida;

    public void limpar() {
        memoria.clear(); mistura.clear();
        clipe = null; valida = false;
    }

    /**
     * Os instantâneos do modelo com os da memória por cima. Sem voo ativo,
     * devolve o mapa do modelo intacto.
     */
    public Map<String, BoneSnapshot> instantaneos(Map<String, BoneSnapshot> atuais) {
        // When valid, the same map instance is cleared and refilled on every call, so an earlier
        // result is overwritten. Memory entries win over the model's entries.
        if (!valida) return atuais;
        mistura.clear();
        mistura.putAll(atuais);
        mistura.putAll(memoria);
        return mistura;
    }

    /**
     * Copia a pose do corpo da base (graus/unidades) para [out]. Devolve false
     * sem voo ativo.
     */
    public boolean copiar(double[][] out) {
        if (!valida) return false;
        for (int b : CORPO) System.arraycopy(pose[b], 0, out[b], 0, 6);
        return true;
    }

    /**
     * Avalia a base do voo no [agora] e guarda o corpo. Fora de um clipe de voo
     * descarta a memória. [transicao] é o tempo em que a posição anterior da raiz
     * decai quando o novo clipe não anima essa posição.
     */
    public void capturar(Animation animation, Map<String, CoreGeoBone> bones,
                         Map<String, BoneAnimationQueue> filas,
                         EasingType easing, double agora, double transicao) {
        if (animation == null || !animation.name().startsWith("base.fly_")) {
            limpar();
            return;
        }
        boolean mudou = !animation.name().equals(clipe);
        if (mudou) {
            // Saves the previous clip's root position before the loop below overwrites pose[0].
            // After limpar the leftover value is not used, because volta is 0 while not valid.
            System.arraycopy(pose[0], 3, raizAnterior, 0, 3); // posição anterior da raiz
            inicio = agora;
            clipe = animation.name();
        }
        boolean raizComPosicao = false;
        for (BoneAnimation a : animation.boneAnimations()) {
            if (a.boneName().equals(ArmasPorteClipes.OSSOS[0])) {
                // The root counts as animated in position only if it has X position keyframes. If
                // several entries match, the last one wins.
                raizComPosicao = !a.positionKeyFrames().xKeyframes().isEmpty();
            }
        }
        for (int b : CORPO) {
            CoreGeoBone bone = bones.get(ArmasPorteClipes.OSSOS[b]);
            if (bone == null) continue;
            BoneAnimationQueue q = filas.get(ArmasPorteClipes.OSSOS[b]);
            BoneSnapshot rest = bone.getInitialSnapshot();
            double[] p = pose[b];
            p[0] = Math.toDegrees(valor(q == null ? null : q.rotationXQueue().peekLast(), easing));
            p[1] = Math.toDegrees(valor(q == null ? null : q.rotationYQueue().peekLast(), easing));
            p[2] = Math.toDegrees(valor(q == null ? null : q.rotationZQueue().peekLast(), easing));
            // X is negated here and negated again in updateOffset, so the snapshot receives the
            // animated value unchanged.
            p[3] = -valor(q == null ? null : q.positionXQueue().peekLast(), easing);
            p[4] = valor(q == null ? null : q.positionYQueue().peekLast(), easing);
            p[5] = valor(q == null ? null : q.positionZQueue().peekLast(), easing);
            if (b == 0 && !raizComPosicao) {
                // Fraction of the previous root position still applied, falling from 1 to 0.
                // Example: transicao 10 with 4 elapsed gives 0.6. It is 0 on the first capture or
                // when transicao is 0 or less.
                double volta = valida && transicao > 0
                        ? 1 - Math.min(1, Math.max(0, (agora - inicio) / transicao)) : 0;
                for (int c = 0; c < 3; c++) p[3 + c] = raizAnterior[c] * volta;
            }
            BoneSnapshot own = memoria.get(ArmasPorteClipes.OSSOS[b]);
            // Rebuilds the snapshot from rest when the stored one belongs to another bone object.
            if (own == null || own.getBone() != bone) {
                own = BoneSnapshot.copy(rest);
                memoria.put(ArmasPorteClipes.OSSOS[b], own);
            }
            // Rotation is rest plus animated, in radians. The offset gets no rest added.
            own.updateRotation((float) Math.toRadians(p[0]) + rest.getRotX(),
                    (float) Math.toRadians(p[1]) + rest.getRotY(),
                    (float) Math.toRadians(p[2]) + rest.getRotZ());
            own.updateOffset((float) -p[3], (float) p[4], (float) p[5]);
        }
        valida = true;
    }

    private static double valor(AnimationPoint point, EasingType easing) {
        // No keyframe point means 0.
        return point == null ? 0 : EasingType.lerpWithOverride(point, easing);
    }
}
